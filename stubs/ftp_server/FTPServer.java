/*
 * Stand-in for the user's FTP server, for tests and tries only: it is not part of the program.
 * A small FTP server bound to 127.0.0.1 that serves one folder to one account, with only the
 * commands that Client FTP sends (path arguments may be wrapped in double quotes).
 * Start: FTPServer <port (0 = free port)> <user> <password> <folder>
 */
package ftp_server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Unlike the general FTP standard, this server has no active mode, so PORT gets the 502 reply and
 * every transfer needs PASV first. TYPE is acknowledged but ignored, and bytes always pass
 * unchanged, with no ASCII line-ending conversion. A REST offset is used only by RETR: STOR
 * empties the file and APPE writes at its end, whatever offset was set. LIST prints fixed
 * permissions, owner and group, and 4096 as the size of any folder, rather than the real values.
 */
public class FTPServer extends Thread {

	final ServerSocket server;
	final String user, password;
	final File root;

	public FTPServer(int port, String user, String password, File root) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.user = user;
		this.password = password;
		this.root = root.getCanonicalFile();
		setDaemon(true);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		try {
			while (true) {
				final Socket s = server.accept();
				new Thread() {
					public void run() {
						try { new Session(s).serve(); } catch (Exception e) { }
						try { s.close(); } catch (IOException e) { }
					}
				}.start();
			}
		} catch (IOException e) { }
	}

	public void close() throws IOException {
		server.close();
	}

	class Session {
		final Socket control;
		PrintWriter out;
		String cwd = "/", login, renameFrom;
		boolean logged;
		long rest;
		ServerSocket pasv;
		Socket data;
		Thread transfer;
		volatile boolean aborted;
		boolean storing;

		Session(Socket control) {
			this.control = control;
		}

		synchronized void reply(String line) {
			out.print(line + "\r\n");
			out.flush();
		}

		void serve() throws Exception {
			BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(control.getOutputStream(), true, StandardCharsets.UTF_8);
			reply("220 Stand-in FTP server ready");
			String line;
			while ((line = in.readLine()) != null) {
				int sp = line.indexOf(' ');
				String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.ROOT);
				String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
				if (arg.length() >= 2 && arg.startsWith("\"") && arg.endsWith("\"")) arg = arg.substring(1, arg.length() - 1);
				if (cmd.equals("ABOR")) {
					abort();
					continue;
				}
				endTransfer();
				if (cmd.equals("QUIT")) {
					reply("221 Goodbye");
					return;
				}
				if (cmd.equals("USER")) {
					login = arg;
					logged = false;
					reply("331 Password required");
				} else if (cmd.equals("PASS")) {
					logged = user.equals(login) && password.equals(arg);
					reply(logged ? "230 Logged in" : "530 Login incorrect");
				} else if (!logged) {
					reply("530 Not logged in");
				} else {
					try {
						command(cmd, arg);
					} catch (IOException e) {
						reply("550 " + e.getMessage());
					}
				}
			}
		}

		File resolve(String path) throws IOException {
			String p = path.startsWith("/") ? path : cwd + "/" + path;
			File f = new File(root, p).getCanonicalFile();
			if (!f.toPath().startsWith(root.toPath())) throw new IOException("outside");
			return f;
		}

		String virtual(File f) {
			String p = f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
			return p.isEmpty() ? "/" : p;
		}

		void command(String cmd, String arg) throws Exception {
			File f = arg.isEmpty() ? resolve(cwd) : resolve(arg);
			switch (cmd) {
				case "PWD":
					reply("257 \"" + cwd + "\"");
					break;
				case "CWD":
					if (f.isDirectory()) {
						cwd = virtual(f);
						reply("250 Directory changed");
					} else reply("550 No such directory");
					break;
				case "TYPE":
					reply("200 Type set");
					break;
				case "PASV":
					if (pasv != null) pasv.close();
					pasv = new ServerSocket(0, 1, control.getLocalAddress());
					byte[] a = control.getLocalAddress().getAddress();
					int p = pasv.getLocalPort();
					reply("227 Entering Passive Mode (" + (a[0] & 255) + "," + (a[1] & 255) + "," + (a[2] & 255) + ","
							+ (a[3] & 255) + "," + (p / 256) + "," + (p % 256) + ")");
					break;
				case "SIZE":
					if (f.isFile()) reply("213 " + f.length());
					else reply("550 No such file");
					break;
				case "REST":
					rest = Long.parseLong(arg);
					reply("350 Restarting at " + rest);
					break;
				case "LIST":
					if (!f.exists()) {
						reply("550 No such file or directory");
						break;
					}
					File[] files = f.isDirectory() ? f.listFiles() : new File[] { f };
					openData("150 Listing");
					SimpleDateFormat date = new SimpleDateFormat("MMM d HH:mm", Locale.US);
					PrintWriter w = new PrintWriter(data.getOutputStream(), false, StandardCharsets.UTF_8);
					for (File c : files)
						w.print((c.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--") + " 1 owner group " + (c.isDirectory() ? 4096 : c.length())
								+ " " + date.format(new Date(c.lastModified())) + " " + c.getName() + "\r\n");
					w.flush();
					closeData();
					reply("226 Transfer complete");
					break;
				case "RETR":
					if (!f.isFile()) reply("550 No such file");
					else transfer(f, false, false);
					break;
				case "STOR":
				case "APPE":
					transfer(f, true, cmd.equals("APPE"));
					break;
				case "MKD":
					if (f.mkdir()) reply("257 \"" + virtual(f) + "\" created");
					else reply("550 Cannot create directory");
					break;
				case "RMD":
					if (f.isDirectory() && f.delete()) reply("250 Directory removed");
					else reply("550 Cannot remove directory");
					break;
				case "DELE":
					if (f.isFile() && f.delete()) reply("250 File deleted");
					else reply("550 Cannot delete file");
					break;
				case "RNFR":
					renameFrom = f.exists() ? f.getPath() : null;
					reply(renameFrom != null ? "350 Ready for RNTO" : "550 No such file or directory");
					break;
				case "RNTO":
					if (renameFrom != null && !f.exists() && new File(renameFrom).renameTo(f)) reply("250 Renamed");
					else reply("550 Cannot rename");
					renameFrom = null;
					break;
				default:
					reply("502 Command not implemented");
			}
		}

		void openData(String message) throws IOException {
			if (pasv == null) throw new IOException("no PASV");
			reply(message);
			data = pasv.accept();
			pasv.close();
			pasv = null;
		}

		void closeData() {
			try { data.close(); } catch (IOException e) { }
		}

		void transfer(final File f, final boolean store, final boolean append) throws IOException {
			final long offset = rest;
			rest = 0;
			aborted = false;
			storing = store;
			openData("150 Opening data connection");
			transfer = new Thread() {
				public void run() {
					boolean ok = false;
					try (RandomAccessFile file = new RandomAccessFile(f, store ? "rw" : "r")) {
						byte[] buf = new byte[32768];
						int n;
						if (store) {
							if (append) file.seek(file.length());
							else file.setLength(0);
							InputStream in = data.getInputStream();
							data.setSoTimeout(300);
							while (true) {
								try {
									if ((n = in.read(buf)) == -1) break;
									file.write(buf, 0, n);
								} catch (SocketTimeoutException e) {
									if (aborted) break;
								}
							}
						} else {
							file.seek(offset);
							OutputStream os = data.getOutputStream();
							while ((n = file.read(buf)) != -1) os.write(buf, 0, n);
						}
						ok = !aborted;
					} catch (IOException e) { }
					closeData();
					reply(ok ? "226 Transfer complete" : "426 Transfer aborted");
				}
			};
			transfer.start();
		}

		void abort() throws InterruptedException {
			if (transfer != null && transfer.isAlive()) {
				aborted = true;
				// a download stops at once; an upload first keeps what the client already sent
				if (!storing) closeData();
			}
			endTransfer();
			reply("226 Abort successful");
		}

		void endTransfer() throws InterruptedException {
			if (transfer != null) transfer.join();
			transfer = null;
		}
	}

	public static void main(String[] args) throws Exception {
		FTPServer s = new FTPServer(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
		System.out.println("Serveur FTP de test sur 127.0.0.1:" + s.getPort());
		s.run();
	}
}
