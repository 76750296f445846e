/*
 * Represents one remote entry parsed from a LIST line as a java.io.File. Name, path, size and
 * directory flag come from the parsed text instead of the local disk, and delete and renameTo are
 * forwarded to the owning FTP session. The superclass gets a fixed placeholder path.
 */
package ftp_client;

import java.io.File;

public class FTPFile extends File
{
	private static final long serialVersionUID = 1L;

	private boolean _isDirectory;
	@Override
	public boolean isDirectory()
	{
		return _isDirectory;
	}
	
	private String name;
	@Override
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	private String path;
	@Override
	public String getAbsolutePath()
	{
		// Relies on the constructor leaving path with a trailing "/", e.g. "/pub/" + "a.txt".
		return path + name;
	}
	public String getParentPath()
	{
		return path;
	}
	
	private long size;
	
	@Override
	public long length()
	{
		return size;
	}
	
	public String links;
	private String date;
	public String getDate()
	{
		return date;
	}
	
	public Permission permission;
	private String owner;
	private String group;
	
	public String getOwnerGroup()
	{
		return owner + " (" + group + ")";
	}
	
	FTP ftp;
	
	/**
	 * Tokens are read in order: type plus permissions, links, owner, group, size, three date
	 * tokens, then the name from getRemainingText. For "drwxr-xr-x 2 o g 4096 d1 d2 d3 docs" this
	 * gives a directory of size 4096 named "docs". Any parse error is rethrown as one generic
	 * exception.
	 */
	public FTPFile(FTP ftp, String ftp_list_string, String path) throws Exception
	{
		super("virtual_ftp_file");
		try
		{
			this.ftp = ftp;
			this.path = path;
			
			if (this.path != null)
			{
				while(this.path.contains("//")) this.path = this.path.replace("//", "/");
				if (!this.path.endsWith("/")) this.path += "/";
			}
	
			MStringTokenizer tk = new MStringTokenizer(ftp_list_string, " ");
			String tmp = tk.nextToken();
			_isDirectory = tmp.charAt(0) == 'd';
			permission = new Permission(tmp.substring(1));
			links = tk.nextToken();
			owner = tk.nextToken();
			group = tk.nextToken();
			size = Long.parseLong(tk.nextToken());
			date = tk.nextToken() + " " + tk.nextToken() + " " + tk.nextToken();
			name = tk.getRemainingText();
			// Slashes and double quotes are stripped because the name is later joined into paths
			// and quoted commands.
			name = name.replace("/", "").replace("\"", "");
		} catch (Exception e)
		{
			throw new Exception("LIST - Erreur de parsing");
		}
	}
	
	@Override
	public boolean delete()
	{
		return ftp.delete(this);
	}
	
	@Override
	public boolean renameTo(File filedest)
	{
		return ftp.rename(this, filedest.getName());
	}
	
	public String toString()
	{
		return (path != null ? path : "") + name;
	}
}
