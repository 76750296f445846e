/*
 * Builds the FTP client's window, connects its commands and file-tree events to an FTP connection
 * and two transfer schedulers, then runs the SWT event loop until the window is closed. In the
 * constructor, a helper thread creates the schedulers and the FTP object and registers listeners
 * that route Message output, MSocket traffic and tree events into this class. The constructor
 * waits for that thread before loading the saved accounts. Connecting, disconnecting, transfers
 * and the connection manager run on new threads, while trace output and tree refreshes are posted
 * to the display thread with asyncExec. The ftp field is shared by all these threads and is
 * replaced on connect and set to null on disconnect.
 */
package ftp_client;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;

public class MainFTP {

	Scheduler sch_dl, sch_ul;
	FTP ftp;
	MainWindow w;
	ConnectionForm cf;
	ArrayList<FTPInfo> comptes;
	
	/**
	 * Returns only once the window is disposed: after setup it spins the SWT loop, then
	 * disconnects and disposes the display.
	 */
	public MainFTP() {
		ftp = null;
		// The window is created first because every listener below refers to w; the release that
		// follows gives printLock its only permit, without which each queued printMessage runnable
		// would block in acquire.
		w = new MainWindow();
		
		//Pour autoriser l'appel de printMessage
		printLock.release();
		
		w.addFTPCommandsListener(new MainWindow.FTPCommandsListener() {
			@Override
			public ArrayList<FTPFile> getFiles(String path) {
				
				// With no FTP object, the tree gets an empty list rather than null.
				if(ftp==null) return new ArrayList<FTPFile>();
				
				try {
					// A null path is shown as "/" in messages but is passed to ftp.getFiles
					// unchanged.
					Message.send("Récupération de la liste des fichiers du dossier \""+(path==null?"/":path)+"\"...");
					ArrayList<FTPFile> rtn = ftp.getFiles(path);
					Message.send("Liste des fichiers du dossier \""+(path==null?"/":path)+"\" récupérée.");
					return rtn;
				} catch (Exception e){
					// Any failure is reported and turned into an empty listing, so the caller
					// never sees an exception.
					Message.sendError("Impossible de récupérer la liste des fichiers du dossier \""+(path==null?"/":path)+"\".");
					return new ArrayList<FTPFile>();
				}
			}
			@Override
			public boolean makeDir(String path) {
				return makeFTPDir(null, path);
			}
			@Override
			public boolean changeDir(String path) {
				if(ftp==null) return false;
				Message.send("Changement de répertoire courant en \""+(path==null?"/":path)+"\"...");
				if(!ftp.cwd(path)) {
					Message.sendError("Impossible de changer de répertoire courant en \""+(path==null?"/":path)+"\".");
					return false;
				} else {
					Message.send("Changement de répertoire courant en \""+(path==null?"/":path)+"\" réussi.");
					return true;
				}
			}
			@Override
			public void connect(final FTPInfo fi) {
				// Connecting blocks on the network, so it runs on its own thread to keep the SWT
				// loop responsive.
				new Thread() {
					public void run() {
						if(connectFTP(fi)) {
							w.Connected();
						}
					}
				}.start();
			}
			
			@Override
			public void disconnect() {
				new Thread() {
					@Override
					public void run() {
						fullFTPDisconnect();
					}
					
				}.start();
			}
			
			@Override
			public void showConnectionManager() {
				showFTPConnectionManager();
			}
		});
		
		// Setup runs on a separate thread whose handler reports any uncaught exception's message
		// through Message.sendError; the constructor joins it before using the schedulers.
		Thread init = new Thread() {
			public void run() {
				Thread.currentThread().setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
							
					@Override
					public void uncaughtException(Thread t, Throwable e) {
						Message.sendError(e.getMessage());
					}
				});
				sch_dl = new Scheduler();
				sch_dl.autoStart=true;
				
				sch_ul = new Scheduler();
				sch_ul.autoStart=true;
				
				// This FTP object is unconnected, so addDownload and addUpload also check
				// getSocket() before use.
				ftp = new FTP();
				
				// Every Message and every command sent or received on MSocket ends up in the
				// trace, coloured by its kind.
				Message.addMessageListener(new Message.MessageListener() {
					@Override
					public void received(String message) {
						printMessage(message, MESSAGETYPE.INFO);
					}
					@Override
					public void receivedError(String message) {
						printMessage(message, MESSAGETYPE.ERROR);
					}
					
				});
				MSocket.addRecvListener(new MSocket.CommunicationListener() {
					@Override
					public void communicationEvent(String message) {
						printMessage(message, MESSAGETYPE.DN_MSG);
					}
				});
				MSocket.addSendListener(new MSocket.CommunicationListener() {
					@Override
					public void communicationEvent(String message) {
						printMessage(message, MESSAGETYPE.UP_MSG);
					}
				});
				// Each FileTreeItem created gets this listener, so subitem refreshes, transfers,
				// new folders and tree refreshes are dispatched by whether the item wraps a remote
				// FTPFile or a local File.
				FileTreeItem.addItemsAddedListener(new FileTreeItem.AddListener() {
					
					@Override
					public void itemAdded(FileTreeItem sender) {
						sender.addTransfertListener(new FileTreeItem.FileTreeListener() {
							@Override
							public void refreshSubItems(FileTreeItem sender) {
								if(sender.file instanceof FTPFile) {
									w.changeRemoteDirectory(sender, sender.getExpanded());
								} else if (sender.file instanceof File) {
									w.changeLocalDirectory(sender, sender.getExpanded());
								}
							}
							@Override
							public void addTansfert(File file) {
								// The FTPFile check must come first: an FTPFile is also a File, so
								// reversing the order would upload remote files.
								if(file instanceof FTPFile) addDownload((FTPFile)file);
								else if(file instanceof File) addUpload(file);
							}

							@Override
							public boolean newFolder(FileTreeItem sender, String nouveauNom) {
								if(nouveauNom !=null) {
									if(sender.file instanceof FTPFile) {
										return makeFTPDir((FTPFile)sender.file, nouveauNom);
									} else if(sender.file instanceof File) {
										return Misc.makeDir(sender.file, nouveauNom);
									}
								}
								return false;
							}
							
							@Override
							public void refreshTree(final Tree tree) {
								// Rebuilding a tree touches widgets, so it is posted to the
								// display thread; the local tree is recognised by identity with
								// w.getLocalTree(), and any other tree is treated as the remote
								// one.
								Display.getDefault().asyncExec(new Runnable() {
									@Override
									public void run() {
										if(tree==w.getLocalTree()) w.changeLocalDirectory(null, true);
										else w.changeRemoteDirectory(null, true);
									}
								});
							}
						});
						
					}
				});
			}
		};
		init.start();
		// Interruption is ignored, and the constructor then continues even if setup has not
		// finished.
		try { init.join(); } catch (InterruptedException e) { }
		
		comptes = ConnectionManager.readFTPInfos();
		
		// readFTPInfos may return null; an empty list replaces it so the quick menu and connection
		// form always get a list.
		if(comptes==null) comptes = new ArrayList<FTPInfo>();
		
		w.refreshQuickMenu(comptes);
		
		Message.send("Bienvenue sur le client FTP");
		
		// Dispatches pending events and sleeps when there are none; runnables posted with
		// asyncExec run here.
		while(!w.isDisposed()) {
			if(!Display.getDefault().readAndDispatch()) Display.getDefault().sleep();
		}
		
		fullFTPDisconnect();
		Display.getDefault().dispose();
	}
	enum MESSAGETYPE {
		INFO, UP_MSG, DN_MSG, ERROR, NONE
	};
	/**
	 * Background colours per message kind, allocated on the default Display when the object is
	 * created.
	 */
	Color COLOR_DN_MSG = new Color(Display.getDefault(), 200, 255, 200);
	Color COLOR_UP_MSG = new Color(Display.getDefault(), 200, 200, 255);
	Color COLOR_ERROR = new Color(Display.getDefault(), 255, 100, 100);
	Color COLOR_INFO = new Color(Display.getDefault(), 225, 225, 225);
	Color COLOR_NONE = new Color(Display.getDefault(), 255, 255, 255);
	/**
	 * Starts with no permits, so trace writes wait until the constructor releases one; each
	 * printMessage runnable then takes that single permit and returns it around its update.
	 */
	Semaphore printLock = new Semaphore(0);
	public void printMessage(final String texte, final MESSAGETYPE type) {
		// Null text is dropped; the method can be called from any thread because the write itself
		// is posted to the display thread.
		if(texte==null) return;
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
			try {
				printLock.acquire();
				StyledText trace = w.getTrace();
				int lc = trace.getLineCount();
				// Any line starting with "PASS " is masked, so an echoed password command is not
				// written to the trace.
				if(texte.startsWith("PASS ")) trace.append("PASS *****\n");
				else  trace.append(texte+"\n");
				switch(type) {
					case INFO:
						w.getTrace().setLineBackground(lc-1, trace.getLineCount()-lc, COLOR_INFO);
						break;
					case UP_MSG:
						w.getTrace().setLineBackground(lc-1, trace.getLineCount()-lc, COLOR_UP_MSG);
						break;
					case DN_MSG:
						w.getTrace().setLineBackground(lc-1, trace.getLineCount()-lc, COLOR_DN_MSG);
						break;
					case ERROR:
						w.getTrace().setLineBackground(lc-1, trace.getLineCount()-lc, COLOR_ERROR);
						break;
					default:
						w.getTrace().setLineBackground(lc-1, trace.getLineCount()-lc, COLOR_NONE);
						break;
				}
				// Moving the caret to the end and showing it scrolls the trace to the newest line.
				trace.setCaretOffset(trace.getText().length());
				trace.showSelection();
			} catch(Exception e){}
			// The permit is returned outside the try, so a failure while drawing does not lock out
			// later messages.
			printLock.release();
			}
		});
	}
	
	/**
	 * Does nothing without a live connection; the target folder is read on the caller's thread,
	 * and the dialogs and task creation run on a new thread.
	 */
	public void addDownload(final FTPFile file) {
		if(ftp == null || ftp.getSocket()==null) return;
		final String path = Misc.pathBeautifulizer(w.getCurrentLocalDirectory()+"/");
		new Thread() {
			public void run() {
				String dstName = file.getName();
				File f;
				long offset = 0;
				// Loops until the user accepts a name: a partial local file (0 < size < remote
				// size) can be resumed from its length, otherwise the original name can be
				// overwritten, and anything else asks for a new name. Cancelling that prompt
				// abandons the download. Example: remote 1000 bytes, local 400 gives offset 400 if
				// confirmed.
				while((f=new File(path+dstName)).exists()) {
					offset = f.length();
					if(offset > 0 && offset < file.length()) {
						if(Misc.showYesNo(w.getShell(), "Le fichier existe déjà", "Voulez reprendre le téléchargement de \""+dstName+"\" ?")) {
							break;
						} else offset=0;
					}
					if(!(offset != 0 && offset < file.length())) {
						offset = 0;
						// Overwriting is offered only for the original name; a renamed file that
						// also exists goes straight back to the rename prompt.
						if(dstName.equals(file.getName()) && Misc.showYesNo(w.getShell(), "Ecraser le fichier existant", "Le fichier \""+dstName+"\" va être écrasé. Voulez vous vraiment continuer ?")) {
							break;
						}
					}
					AskWindow aw = new AskWindow("Choisir le nom du fichier", "Veuillez indiquer le nouveau nom du fichier :", dstName, 0, dstName.lastIndexOf("."));
					if((dstName=aw.Ask())==null) return;
				}
				try {
					final Task tsk = new DownloadTask(sch_dl, ftp, file.getName(), path+dstName, file.getParentPath(), offset);
					// The task is created on this thread but added to the window on the display
					// thread.
					Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							w.addTransfert(tsk);
						}
					});
					
				} catch (Exception e) {
					Message.sendError("Impossible de downloader \""+file.getName()+"\".");
				}
			}
		}.start();
	}
	
	/**
	 * Works like addDownload with the roles swapped: the conflict check asks the server for the
	 * size of the same name in ftp.currentPath, where -1 ends the loop as a free name.
	 */
	public void addUpload(final File file) {
		if(ftp == null || ftp.getSocket()==null) return;
		new Thread() {
			public void run() {
				long offset = 0;
				String dstName = file.getName();
				while((offset=ftp.fileSize(ftp.currentPath+dstName)) != -1) {
					if(offset > 0 && offset < file.length()) {
						if(Misc.showYesNo(w.getShell(), "Le fichier existe déjà", "Voulez reprendre le téléchargement de \""+dstName+"\" ?")) {
							break;
						} else offset=0;
					}
					if(!(offset != 0 && offset < file.length())) {
						offset = 0;
						if(dstName.equals(file.getName()) && Misc.showYesNo(w.getShell(), "Ecraser le fichier existant", "Le fichier \""+dstName+"\" va être écrasé. Voulez vous vraiment continuer ?")) {
							break;
						}
					}
					AskWindow aw = new AskWindow("Choisir le nom du fichier", "Veuillez indiquer le nouveau nom du fichier :", dstName, 0, dstName.lastIndexOf("."));
					if((dstName=aw.Ask())==null) return;
				}
				try {
					// Uploads from the absolute local path into ftp.currentPath as read at this
					// point, starting at offset if resuming was chosen.
					final Task tsk = new UploadTask(sch_ul, ftp, file.getAbsolutePath(), dstName, ftp.currentPath, offset);
					Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							w.addTransfert(tsk);
						}
					});
					
				} catch (Exception e) {
					Message.sendError("Impossible d'uploader \""+file.getName()+"\".");
				}
			}
		}.start();
	}
	
	public void showFTPConnectionManager() {
		// Only one connection form is open at a time; a second request activates the open form
		// instead.
		if(cf!=null && !cf.isDisposed()) {
			cf.Activate();
			return;
		}
		// Show() blocks until the form closes, so it runs on its own thread; the quick menu is
		// then rebuilt from comptes, which the form was given, and a chosen account is connected
		// on this thread.
		new Thread() {
			public void run() {
				cf= new ConnectionForm(comptes);
				FTPInfo fi = cf.Show();
				cf=null;
				w.refreshQuickMenu(comptes);
				if(fi == null) {
					return;
				} else {
					connectFTP(fi);
				}
			}
		}.start();
		
	}
	
	/**
	 * Reports progress and the result through Message and returns FTP.makeDir's result, or false
	 * when there is no FTP object.
	 */
	public boolean makeFTPDir(FTPFile file, String nom) {
		if(ftp==null) return false;
		Message.send("Création du dossier \""+nom+"\"...");
		if(ftp.makeDir(file, nom)) {
			Message.send("Dossier \""+nom+"\" créé.");
			return true;
		}
		else {
			Message.sendError("Impossible de créer le dossier \""+nom+"\".");
			return false;
		}
	}
	/**
	 * Closes any previous connection and replaces it with a fresh FTP object; on an exception, ftp
	 * stays the new unconnected object and false is returned.
	 */
	public boolean connectFTP(FTPInfo fi) {
		try {
			Message.send("Connexion...");
			if(ftp!=null) ftp.disconnect();
			ftp = new FTP();
			ftp.connect(fi);
			w.Connected();
			w.changeRemoteDirectory(null, true);
			Message.send("Connecté.");
			return true;
		} catch (Exception e) {
			Message.sendError("Impossible de se connecter au serveur.");
			return false;
		}
	}
	
	/**
	 * Clears both schedulers every time but closes the connection only if a socket exists; ftp
	 * then becomes null, so later listing requests return empty lists.
	 */
	public void fullFTPDisconnect() {
		sch_dl.removeAll();
		sch_ul.removeAll();
		if(ftp!= null && ftp.getSocket()!=null) {
			Message.send("Déconnexion...");
			ftp.disconnect();
			ftp=null;
			w.Disconnected();
			Message.send("Déconnecté.");
		}
	}
	
	public static void main(String[] args) {
		// The whole client, including its event loop, runs inside the constructor.
		new MainFTP();
	}

}
