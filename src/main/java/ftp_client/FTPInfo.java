/*
 * Serializable record of host, port and login used to open an FTP connection.
 */
package ftp_client;

import java.io.Serializable;

public class FTPInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String user;
	public String password;
	public String address;
	public int port;
	
	public FTPInfo(String address, int port, String user, String password)
	{
		// The host is lowercased here, so equals, which compares all four fields exactly, ignores
		// host case.
		this.address = address.toLowerCase();
		this.port = port;
		this.user = user;
		this.password = password;
	}
	
	@Override
	public boolean equals(Object e)
	{
		if (!(e instanceof FTPInfo)) return false;
		FTPInfo fi = (FTPInfo) e;
		if (address.equals(fi.address) && port == fi.port && user.equals(fi.user) && password.equals(fi.password)) return true;
		return false;
	}
	
	@Override
	public String toString()
	{
		return address + ", " + port + ", " + user + ", " + password;
	}
}
