/*
 * Runs an FTP session over one control connection held in an MSocket. connect reads the 220
 * greeting and logs in with USER/PASS, and after that each operation goes through command, which
 * sends one line and returns the first reply line. Listings open a second MSocket with PASV before
 * LIST is sent. Most public methods are synchronized, so one request/reply exchange runs at a
 * time. currentPath caches the directory of the last successful CWD. Success is judged by
 * reply-code prefix, and most helpers turn any failure into false or -1.
 */
package ftp_client;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class FTP
{
	public String user;
	public String password;
	public String host;
	public int port;
	/**
	 * Set to "/" by a successful connect and replaced only by a successful cwd, so it ends with
	 * "/"; getFiles uses it as the parent path when no path is given.
	 */
	public String currentPath;
	
	private MSocket socket = null;
	public MSocket getSocket()
	{
		return socket;
	}
	
	public synchronized void connect(FTP _ftp) throws Exception
	{
		connect(_ftp.host, _ftp.port, _ftp.user, _ftp.password);
	}
	public synchronized void connect(FTPInfo fi) throws Exception
	{
		connect(fi.address, fi.port, fi.user, fi.password);
	}
	
	/**
	 * Fields are assigned only after login succeeds, so reconnect always reuses the last good
	 * settings. On any failure the socket is closed, set to null and the exception rethrown.
	 */
	public synchronized void connect(String host, int port, String user, String pass) throws Exception
	{
		try
		{
			if (socket != null) socket.close();
			socket = new MSocket(host, port);
			String response = socket.readLine();
			if (!response.startsWith("220")) throw new Exception(response);
			// A multi-line greeting such as "220-Hello" then "220 Ready" is read until the first
			// line without the "220-" prefix.
			while(response.startsWith("220-"))
				response = socket.readLine();
			
			// Only 331 is accepted after USER; any other code, 230 included, aborts the login.
			if (!command("USER " + user).startsWith("331")) throw new Exception();
			if (!command("PASS " + pass).startsWith("230")) throw new Exception();
		} catch (Exception e)
		{
			try { socket.close(); } catch (Exception e1) { }
			socket = null;
			throw e;
		}
		
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = pass;
		this.currentPath = "/";
	}
	
	/**
	 * QUIT and close errors are ignored; socket ends null either way.
	 */
	public synchronized void disconnect()
	{
		if (socket == null) return;
		try
		{
			command("QUIT");
			socket.close();
		} catch (Exception e) { }
		socket = null;
	}
	
	/**
	 * Not synchronized itself, but connect is; command calls this while already holding the lock,
	 * which Java monitors allow.
	 */
	public boolean reconnect()
	{
		try
		{
			connect(host, port, user, password);
			return true;
		} catch (Exception e) { return false; }
	}
	
	/**
	 * Target folder: a directory entry's own path, a file's parent, or "/" when file is null. For
	 * a directory "/pub/" + "docs" and name "new", base becomes "/pub/docs/" and MKD
	 * "/pub/docs/new" is sent.
	 */
	public synchronized boolean makeDir(FTPFile file, String name)
	{
		try
		{
			String base = "";
			if (file != null)
			{
				if (file.isDirectory())
					base = file.getAbsolutePath();
				else
					base = file.getParentPath();
			}
			
			if (!base.endsWith("/")) base += "/";
			
			if (!command("MKD \"" + base + name + "\"").startsWith("257")) return false;
			
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Directories are emptied first by listing and deleting each child, whose results are not
	 * checked, then removed with RMD; both RMD and DELE must answer 250.
	 */
	public synchronized boolean delete(FTPFile file)
	{
		try
		{
			if (file.isDirectory())
			{
				ArrayList<FTPFile> files = getFiles(file.toString());
				for(FTPFile f : files)
				{
					delete(f);
				}
				
				if (!command("RMD \"" + file + "\"").startsWith("250")) return false;
				return true;
			}
			else
			{
				if (!command("DELE \"" + file + "\"").startsWith("250")) return false;
			}
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}
	
	public synchronized boolean rename(FTPFile file, String newname)
	{
		try
		{
			// RNFR must answer 350 before RNTO is sent; the in-memory name changes only after RNTO
			// answers 250.
			if (!command("RNFR \"" + file.getAbsolutePath() + "\"").startsWith("350")) return false;
			if (!command("RNTO \"" + file.getParentPath() + newname + "\"").startsWith("250")) return false;
			file.setName(newname);
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}
	
	public boolean fileExists(String path)
	{
		try
		{
			// Existence is tested through SIZE; only a "213 " reply counts.
			return command("SIZE \"" + path + "\"").startsWith("213 ");
		} catch (Exception e) { return false; }
	}
	
	public long fileSize(String path)
	{
		try
		{
			String str = command("SIZE \"" + path + "\"");
			if (!str.startsWith("213 ")) return -1;
			// "213 1024" yields 1024; a non-numeric remainder falls to the catch and gives -1.
			return Long.parseLong(str.substring(str.indexOf(" ") + 1));
		} catch (Exception e) { return -1; }
	}
	
	public synchronized String getCurrentDirectory() throws Exception
	{
		String response = command("PWD");
		if (!response.startsWith("257")) return null;
		
		// A reply like 257 "/home/u" is current yields /home/u; null when there is no closing
		// quote.
		int quote1 = response.indexOf('\"');
		int quote2 = response.indexOf('\"', quote1 + 1);
		if (quote2 > 0)
			return response.substring(quote1 + 1, quote2);
		return null;
	}
	
	public synchronized boolean cwd(String dir)
	{
		// "/a//b" becomes "/a/b/" so it can be compared with currentPath, and no command is sent
		// when it already matches.
		while(dir.contains("//"))
			dir = dir.replace("//", "/");
		
		if (!dir.endsWith("/"))
			dir += "/";
		if (dir.equals(currentPath)) return true;
		try
		{
			if (!command("CWD " + dir).startsWith("250")) return false;
			currentPath = dir;
			return true;
		} catch (Exception e) { return false; }
	}
	
	/**
	 * Reads lines until a 227, a 4xx/5xx reply or end of stream. The tuple (h1,h2,h3,h4,p1,p2)
	 * gives host h1.h2.h3.h4 and port p1*256+p2, e.g. (10,0,0,5,19,136) gives port 19*256+136 =
	 * 5000.
	 */
	public synchronized MSocket PASV() throws Exception
	{
		String response = command("PASV");
		while(response != null && !response.startsWith("227") && !response.startsWith("4") && !response.startsWith("5")) response = readLine();
		if (response == null || !response.startsWith("227")) throw new Exception(response);
		
		String ip = null;
		int port = -1;
		int paren1 = response.indexOf('(');
		int paren2 = response.indexOf(')', paren1 + 1);
		if (paren2 > 0)
		{
			String tmp = response.substring(paren1 + 1, paren2);
			StringTokenizer tk = new StringTokenizer(tmp, ",");
			try
			{
				ip = tk.nextToken() + "." + tk.nextToken() + "." + tk.nextToken() + "." + tk.nextToken();
				port = (Integer.parseInt(tk.nextToken()) * 256) + Integer.parseInt(tk.nextToken());
				return new MSocket(ip, port);
			} catch (Exception e) { throw new Exception(response); }
		}
		return null;
	}
	
	public synchronized ArrayList<FTPFile> getFiles() throws Exception
	{
		return getFiles(null);
	}
	
	/**
	 * The data socket is opened before LIST is sent, and LIST must answer 150. Each data line
	 * becomes an FTPFile whose parent is path or currentPath; lines FTPFile cannot parse are
	 * skipped.
	 */
	public synchronized ArrayList<FTPFile> getFiles(String path) throws Exception
	{
		MSocket dataSocket = PASV();
		String str;
		if (!(str = command("LIST" + (path != null ? " \"" + path + "\"" : ""))).startsWith("150")) { dataSocket.close(); throw new Exception(str); }
		ArrayList<FTPFile> files = new ArrayList<FTPFile>();
		while((str = dataSocket.readLine()) != null)
		{
			try
			{files.add(new FTPFile(this, str, (path == null ? currentPath : path)));}
			catch (Exception e) { }
		}
		dataSocket.close();
		// Reads the transfer-complete reply left on the control connection once the data socket is
		// done.
		readLine();
		return files;
	}
	
	public synchronized boolean bin() throws Exception
	{
		String response = command("TYPE I");
		return response.startsWith("200");
	}
	
	public synchronized boolean ascii() throws Exception
	{
		String response = command("TYPE A");
		return response.startsWith("200");
	}
	
	public synchronized String readLine() throws Exception
	{
		return socket.readLine();
	}
	
	public synchronized String readAllText() throws Exception
	{
		return socket.readAllText();
	}
	
	/**
	 * Pending control text is drained first so a stale reply is not read as this command's answer.
	 * A null reply becomes "". On an exception it waits 2 s, reconnects (resetting currentPath to
	 * "/") and retries, for three attempts in all before throwing.
	 */
	public synchronized String command(String line) throws Exception
	{
		for(int i = 0; i < 3; i++)
		{
			try
			{
				socket.readAllText();
				socket.sendLine(line);
				String rtn = socket.readLine();
				if (rtn != null) return rtn;
				else return "";
			} catch (Exception e)
			{
				try {Thread.sleep(2000);}
				catch (InterruptedException e1) { }
				reconnect();
			}
		}
		throw new Exception();
	}
}
