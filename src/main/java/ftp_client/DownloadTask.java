/*
 * Downloads one remote file over FTP into a local file, resuming from an offset when the server
 * accepts REST. Each run takes the control connection from a static one-connection slot if host,
 * port and user match; otherwise it opens a new connection in binary mode. The connection goes
 * back into that slot afterwards, and a static one-permit semaphore guards the slot. A failure
 * closes everything, reports through Message and waits three seconds, and the failure that reaches
 * MaxExceptionCount marks the task aborted and notifies listeners.
 */
package ftp_client;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

public class DownloadTask extends Task {
	
	static final int BUFFER_SIZE = 32768;
	
	private static Semaphore s=new Semaphore(1);
	/**
	 * Holds at most one idle connection; putting one back replaces any that was held before.
	 */
	private static FTP free_ftp=null;
	/**
	 * oftp only supplies host, port and user for matching and connecting; ftp is the connection
	 * this run uses.
	 */
	private FTP ftp,oftp;
	
	public DownloadTask(Scheduler scheduler, FTP ftp,
			String srcFile, String dstFile, String rmtPath, long offset) throws Exception {
		super(scheduler);
		oftp = ftp;
		
		this.srcFile = srcFile;
		this.dstFile = dstFile;
		this.rmtPath = rmtPath;
		
		// A negative offset is treated as 0, a fresh download.
		bytesSent = offset > 0 ? offset : 0;
		fileSize  = 0;
	}

	@Override
	protected void doWork() {
		FileOutputStream output = null;
		MSocket dataSocket = null;
		try {
			s.acquire();
			try
			{
				if(free_ftp!=null && free_ftp.host.equals(oftp.host) && free_ftp.port==oftp.port && free_ftp.user.equals(oftp.user))
				{
					ftp = free_ftp;
					free_ftp=null;
				}
				else
				{
					ftp = new FTP();
					ftp.connect(oftp);
					ftp.bin();
				}
			}
			catch (Exception e) {s.release();throw e;}
			s.release();
			
			boolean needToAbort=false;
			ftp.cwd(rmtPath);
			dataSocket = ftp.PASV();
			String response="";

			if (fileSize == 0) {
				response = ftp.command("SIZE \"" + srcFile + "\"");
				if (!response.startsWith("213 "))
					throw new Exception();
				// Example: the reply "213 52340" gives fileSize 52340.
				fileSize = Long.parseLong(response.substring(response.indexOf(" ") + 1));
			}
			if (bytesSent > 0) {
				response = ftp.command("REST " + bytesSent);
				if (!response.startsWith("350"))
					bytesSent = 0;
			}
			output = new FileOutputStream(dstFile, bytesSent != 0);

			response = ftp.command("RETR \"" + srcFile + "\"");
			if (!response.startsWith("125") && !response.startsWith("150")&& !response.startsWith("350"))
				throw new Exception(response);
			else
				needToAbort = true;
			
			InputStream input = dataSocket.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead = 0;
			while (!(stopped = hasToStop()) && bytesRead < fileSize && (bytesRead = input.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
				bytesSent += bytesRead;
			}
			// Any shortfall against the SIZE value counts as stopped, whether it came from a stop
			// request or from an early end of stream.
			stopped=bytesSent<fileSize;
			// needToAbort is set only once RETR is accepted. ABOR is then sent, and replies are
			// read until 225 or 226.
			if (stopped && needToAbort) {
				ftp.readAllText();
				response = ftp.command("ABOR");
				while (!response.startsWith("226")&& !response.startsWith("225"))
					response = ftp.readLine();
			}

			input.close();
			output.flush();
			output.close();
			dataSocket.close();
			
			s.acquire();
			free_ftp=ftp;
			ftp=null;
			s.release();
			
			// An incomplete transfer with no stop request is passed to the retry handling below.
			if(stopped && !hasToStop())
				throw new Exception("Problème de transfert.");
		}
		catch (Exception e) {
			this.stopped = true;
			try { if (output != null) output.close(); if (dataSocket != null) dataSocket.close(); } catch (Exception ee) { }
			if (ftp != null) ftp.disconnect();

			aborted = (++ExceptionCount == MaxExceptionCount);
			if (!aborted)
			{
				int remaining = MaxExceptionCount-ExceptionCount;
				// Gives "1 tentative restante" but "2 tentatives restantes".
				String pluriel = remaining>1?"s":"";
				Message.sendError("Erreur lors du download de \"" + srcFile +
						"\".\n" + e.getMessage() +
						"\nProchaine tentative dans 3 secondes. (" + remaining + " tentative"+pluriel+" restante"+pluriel+")");
				try {
					Thread.sleep(3000); }
				catch (InterruptedException ie) { }
			} else {
				Message.sendError("Impossible de downloader \"" + srcFile + "\".");
			}
			
			if (aborted) {
				fireAbortedListener(this);
			}
		}
	}
}
