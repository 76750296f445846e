/*
 * Uploads one local file to an FTP server, starting at an offset so an interrupted upload can
 * resume with APPE. A static semaphore guards one shared idle connection, which an upload reuses
 * when host, port and user match, and which each finished upload hands back. Data goes through a
 * passive data socket in 32 KiB chunks until the task is asked to stop or the file is fully sent.
 * Failures pause the task, count toward a maximum, and either retry after 3 seconds or mark the
 * task aborted.
 */
package ftp_client;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

public class UploadTask extends Task 
{
	final static int BUFFER_SIZE = 32 * 1024; 	
	
	/**
	 * Permits one thread at a time to take or return free_ftp.
	 */
	private static Semaphore semaphore = new Semaphore(1);
	private static FTP free_ftp = null;
	
	private FTP ftp;
	private FTP oftp;
	
	// définir srcFile, dstFile et rmtPath
	public UploadTask(final Scheduler scheduler, final FTP ftp, final String srcFile, final String dstFile, final String rmtPath, final long offset)
	throws Exception
	{
		super(scheduler);
		
		this.oftp = ftp;
		this.srcFile = srcFile;
		this.dstFile = dstFile;
		this.rmtPath = rmtPath;
		// A negative offset is treated as 0, so the upload starts with STOR; fileSize stays 0
		// until doWork reads the file length.
		this.bytesSent = offset > 0 ? offset : 0;
		this.fileSize = 0;
	}	
		
	@Override
	protected void doWork()
	{		
		BufferedInputStream input = null;
		MSocket ds = null;
		try
		{			
			File file = new File(srcFile);
			
			if (file.isDirectory())
				throw new Exception("Impossible d'uploader un repertoire");
			
			fileSize = file.length();
							
			input = 
			new BufferedInputStream(new FileInputStream(srcFile));
			
			// Skips the bytes already sent so the stream lines up with the remote file for APPE.
			input.skip(bytesSent);
			
			// acquérir droit d'utilisation du FTP
			semaphore.acquire();
				
			try
			{
				// Reuse is allowed only for the same host, port and user; any other case opens and
				// connects a new FTP session.
				if (free_ftp != null && free_ftp.host.equals(oftp.host) && free_ftp.port == oftp.port && free_ftp.user.equals(oftp.user))
				{
					ftp = free_ftp;
					free_ftp = null;
				}
				else
				{
					ftp = new FTP();
					ftp.connect(this.oftp);
				}
			}
			catch (Exception e)
			{
				// libérer droit d'utilisation du FTP
				semaphore.release();
				
				throw e;
			}
			
			// libérer droit d'utilisation du FTP
			semaphore.release();
			
			boolean needToAbort = false;
				
			ftp.cwd(this.rmtPath);
			ftp.bin();
				
			ds = ftp.PASV();
				
			String ret = "";
				
			// Nothing sent yet means a fresh STOR; otherwise APPE appends to the partial remote
			// file.
			if (bytesSent == 0)
				ret = ftp.command("STOR \"" + this.dstFile + "\"");			
			else
				ret = ftp.command("APPE \"" + this.dstFile + "\"");
					
			// 125 and 150 are the FTP replies that a data transfer is starting; any other reply is
			// thrown as the error text.
			if (!(ret.startsWith("125") || ret.startsWith("150")))
			{
				// fin
				throw new Exception(ret);
			}
				
			needToAbort = true;
				
			OutputStream os = ds.getOutputStream();
	
			// buffer read/write
			byte[] buf = new byte[BUFFER_SIZE];				
			int nb = 0;	
			
			// Each pass records in stopped whether a stop was asked, and the loop also ends at the
			// file size or end of stream.
			while (!(stopped = this.hasToStop())
			&& bytesSent < fileSize
			&& (nb = input.read(buf)) != -1)
			{
				os.write(buf, 0, nb);
				bytesSent+=nb;
			}				

			// s'il a quitté prématurément !?
			stopped = bytesSent < file.length(); 
		
			// annuler la commande STOR
			if (stopped && needToAbort)
			{
				ftp.readAllText();
				
				ret = ftp.command("ABOR");
							
				// After ABOR, replies are read until 226 or 225 confirms the data transfer has
				// ended.
				while (!(ret.startsWith("226") || ret.startsWith("225")))
				{
					ret = ftp.readLine();
				}				
			}

			os.flush();
			os.close();
			input.close();
			ds.close();
	
			semaphore.acquire();
			
			free_ftp = ftp;
			ftp = null;
			
			semaphore.release();
		
			// Only an incomplete transfer with no stop request counts as a failure, e.g. the
			// stream ending before the file length is reached.
			if (stopped && !hasToStop())
				throw new Exception("Problème de transfert.");			
		}
		catch (Exception e)
		{
			// mettre en pause
			stopped = true;
			
			try { if (input != null) input.close(); if (ds != null) ds.close(); } catch (Exception ee) { }
			if (ftp != null) ftp.disconnect();
		
			// vérifier si elle a planté trop d'exception
			aborted = ++ExceptionCount == MaxExceptionCount;
			
			if (!aborted)
			{
				// Attempts left; e.g. if MaxExceptionCount were 3 and the count is 1, 2 attempts
				// remain and the message uses the plural.
				int retenue = MaxExceptionCount - ExceptionCount; 
				String pluriel = retenue > 1?"s":"";
				
				// message d'erreur puis pause de 3 s puis recommencer
				Message.sendError("Erreur lors de l'upload de \"" + srcFile + "\".\n" 
						+ e.getMessage() + "\nProchaine tentative dans 3 secondes. (" + retenue + " tentative" + pluriel + " restante" + pluriel + ")");
				
				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException ee)
				{
				}
			}
			else
			{				
				Message.sendError("Impossible d'uploader \"" + srcFile + "\".");				
			}
			
			if (aborted) fireAbortedListener(this);
		}
	}
}
