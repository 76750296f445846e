/*
 * Shows one queued file transfer as a row of a table, with source path, a direction arrow,
 * destination, speed, state text and a progress bar held in column 4 by a TableEditor. The row
 * listens to its Task: each state callback sets the state text and background through the UI
 * thread and then tells this row's update listeners whether it wants rapid refreshes. Enter,
 * Delete and a right-click menu stop, start, unblock or remove the task, running scheduler calls
 * on new threads. Disposing a row frees its widgets, disposes the task on a new thread and
 * notifies all other rows so their editors re-place themselves.
 */
package ftp_client;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class TransfertItem extends TableItem
{
	// tâche associée au transfert
	Task tsk;
	
	enum TYPE
	{
		NONE, DOWNLOAD, UPLOAD 
	}
		
	TYPE type;
	/**
	 * Time in milliseconds of the last speed sample; it starts at 0, so the first updateProgress
	 * call always takes a sample.
	 */
	long otime;
	/**
	 * Bytes sent at the last speed sample; the constructor seeds it with the task's starting count
	 * so bytes already sent before a resume are not counted as speed.
	 */
	long obytesSent;
	double speed;
	long oFileSize = -1;
	String sFileSize = "-";
	
	TableEditor editor;
	ProgressBar pb;
	
	public TransfertItem(Table parent, Task tk)
	{				
		super(parent, SWT.NONE);

		tsk = tk;

		type = TYPE.NONE;
		
		if (tsk instanceof DownloadTask)
			type = TYPE.DOWNLOAD;
		else if (tsk instanceof UploadTask)
			type = TYPE.UPLOAD;
		
		// The bar covers 0..100, the percent of progress; setEtat shows it only while the state is
		// "En transfert".
		pb = new ProgressBar(parent, SWT.NONE);
		pb.setMinimum(0);
        pb.setMaximum(100);
        pb.setSelection(0);
        
        editor = new TableEditor(parent);
        editor.grabVertical = editor.grabHorizontal = true;
        editor.setEditor(pb, this, 4);
		
		// The remote path prefixes the source for downloads and the destination for uploads, since
		// that side is the remote one.
		setText( new String[] {
				(type == TYPE.DOWNLOAD ? tsk.rmtPath : "") + tsk.srcFile,
				"",
				(type == TYPE.UPLOAD ? tsk.rmtPath : "") + tsk.dstFile,
				"",
				"-"
			});

		// Two arrows mean manual start and three mean automatic start; "--" or "---" is used when
		// the task is neither a download nor an upload.
		if (tsk.getAuto())
			setText(1, type == TYPE.DOWNLOAD
			? "<<<"
			: type == TYPE.UPLOAD
			? ">>>"
			: "---");
		else
			setText(1, type == TYPE.DOWNLOAD
			? "<<"
			: type == TYPE.UPLOAD
			? ">>"
			: "--");
		
		obytesSent = tsk.bytesSent;
		
		// Every row joins the static disposal list so that it can re-place its editor whenever any
		// row is removed.
		TransfertItem.addTransfertItemListener(til);		
		tsk.addTaskListener(taskListener);
		
		addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e) 
			{
				// pb doubles as the flag that the progress bar and editor still exist, so they are
				// disposed once.
				if (pb != null)
				{
					pb.dispose();
					pb = null;
					editor.dispose();
					editor = null;
				}
				
				TransfertItem.removeTransfertItemListener(til);
				
				if (tsk != null)
				{
					// Listener removal and task disposal run on a new thread, off the UI thread
					// that is disposing the row.
					new Thread()
					{
						public void run()
						{
							tsk.removeTaskListener(taskListener);
							tsk.Dispose();
							tsk = null;
						}
					}.start();
				}
				
				// signaler que le transfert a été détruit
				fireTransfertItemDisposed();
			}
		});
	}

	/**
	 * Runs when any row is disposed; setting the column again makes the TableEditor recompute its
	 * bounds so the progress bar follows its row after rows shift up.
	 */
	TransfertItemListener til = new TransfertItemListener()
	{		
		@Override
		public void TransfertItemDisposed()
		{
			editor.setColumn(4);
		}
	};
	
	/**
	 * Maps each task state change to a state text and colour; only Started asks for rapid updates.
	 */
	Task.TaskListener taskListener = new Task.TaskListener()
	{
		@Override
		public void Disposed(Task who)
		{
			fireWantToBeUpdate(TransfertItem.this, false);
		}
		
		@Override
		public void Started(Task who)
		{
			setEtat("En transfert", new Color(Display.getDefault(), 220,220,255));
			fireWantToBeUpdate(TransfertItem.this, true);
		}

		@Override
		public void Stopped(Task who)
		{
			// An aborted task also reports Stopped; returning here keeps the "Annulé" state set by
			// Aborted.
			if (who.isAborted())
				return;
			
			setEtat("Arrêté", new Color(Display.getDefault(), 220,220,220));
			fireWantToBeUpdate(TransfertItem.this, false);
		}

		@Override
		public void Stopping(Task who)
		{
			setEtat("En arrêt", new Color(Display.getDefault(), 150,150,150));
			fireWantToBeUpdate(TransfertItem.this, false);
		}

		@Override
		public void Finished(Task who)
		{		
			setEtat("Terminé", new Color(Display.getDefault(), 200,255,200));
			fireWantToBeUpdate(TransfertItem.this, false);
		}

		@Override
		public void Aborted(Task who)
		{
			setEtat("Annulé", new Color(Display.getDefault(), 255,200,200));
			fireWantToBeUpdate(TransfertItem.this, false);
		}
		
		@Override
		public void Unaborted(Task who)
		{
			// devient en attente !
			setEtat("En attente");
			fireWantToBeUpdate(TransfertItem.this, false);
		}
		
		@Override
		public void Automatic(Task who, final boolean yes)
		{
			// Task callbacks may come from worker threads, so widget changes go through asyncExec,
			// and the row may be disposed by the time the runnable runs.
			Display.getDefault().asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					if (isDisposed())
						return;
					
					if (yes)
						setText(1, type == TYPE.DOWNLOAD
								? "<<<"
								: type == TYPE.UPLOAD
								? ">>>"
								: "---");
					else
						setText(1, type == TYPE.DOWNLOAD
								? "<<"
								: type == TYPE.UPLOAD
								? ">>"
								: "--");
				}
			});
		}
	};

	public void setEtat(String etat)
	{
		setEtat(etat, new Color(Display.getDefault(), 255, 255, 255));
	}
	
	public void setEtat(final String etat, final Color clr)
	{
		// Runs later on the UI thread; the isDisposed check covers rows removed in between.
		Display.getDefault().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				if (isDisposed())
					return;
				
				// Any state other than "En transfert" hides the bar, refreshes progress one last
				// time and clears the speed column.
				boolean enTransfert = etat.equals("En transfert");
				
				if (pb != null)
					pb.setVisible(enTransfert);
				
				if (!enTransfert)
				{
					updateProgress();
					setText(3, "");					
				}
				
				setText(4, etat);
				setBackground(clr);
			}
		});				
	}
	
	public void updateProgress()
	{
		// sFileSize holds the formatted total size shown in the size info.
		if (oFileSize != tsk.getFileSize())
		{
			sFileSize = Misc.sizeToString(tsk.getFileSize());
		}
		
		long bytesSent = tsk.getTotalBytesSent();		
		long time = Calendar.getInstance().getTimeInMillis();
		
		// Speed is sampled at most every 2 seconds; e.g. 6,000,000 bytes in 3000 ms gives
		// 6,000,000 × (1000/3000) = 2,000,000 bytes per second.
		if (time - otime > 2000)
		{
			speed = (bytesSent-obytesSent) * (1000.0/ (time - otime));

			obytesSent = bytesSent;
			otime = time;
			
			setText(3, Misc.sizeToString(speed) + "/s");		
		}
						
		// The bar is moved only while bytes remain and the size is known to be nonzero.
		if (bytesSent < tsk.getFileSize()
		&&  tsk.getFileSize() != 0)
			pb.setSelection((int)(tsk.getProgress() * 100));
						
		String sizeInfo = "";
		
		// While incomplete it shows "(sent/total)", otherwise just "(total)".
		if (bytesSent < tsk.getFileSize())
			sizeInfo = "(" + Misc.sizeToString(tsk.getTotalBytesSent()) + "/" + sFileSize + ")";
		else
			sizeInfo = "(" + sFileSize + ")";
		
		setText(5, percent(tsk.getProgress()) + "% " + sizeInfo);			
	}
	
	static float percent(double ratio)
	{
		// Truncates to one decimal place: 0.12345 becomes 123.45, then 123, then 12.3.
		return ((int)(ratio * 1000.0))/10f;
	}
	
	
	void keyDown(KeyEvent e)
	{		
		switch (e.keyCode)
		{
			// Enter toggles the task: a working task is stopped, a stopped one not aborted is
			// restarted, and an aborted one is unaborted and restarted with false passed to
			// startTask.
			case SWT.CR:
				if (tsk == null
				||	tsk.isDisposed())
					break;
				
				if (tsk.isWorking())
					new Thread()
					{
						public void run()
						{
							Scheduler.stopTask(tsk);
						}
					}.start();
				else if (!tsk.isAborted()
					&& tsk.hasStopped())
					new Thread()
					{
						public void run()
						{
							tsk.getScheduler().startTask(tsk);
						}
					}.start();
				else if (tsk.aborted)
				{
					new Thread()
					{
						public void run()
						{
							tsk.unAbort();
							tsk.getScheduler().startTask(tsk,  false);
						}
					}.start();
				}
				
				break;
				
			// touche Suppr
			case SWT.DEL:
				// Delete removes the row, which triggers the dispose listener set in the
				// constructor.
				dispose();
				break;
		}
	}
	
	void rightClick(MouseEvent e)
	{
		// The menu offers the same stop, resume and unblock actions as Enter, an automatic or
		// manual start toggle unless the task is finished or disposed, and always a delete entry.
		Menu mn = new Menu(getParent());

		if (tsk != null)
		{	
			if (!tsk.isDisposed())
			{
				if (tsk.isWorking())
				{
					MenuItem mi = new MenuItem(mn, SWT.PUSH);
					mi.setText("Mettre en pause");
					mi.addSelectionListener(new SelectionAdapter()
					{
						public void widgetSelected(SelectionEvent event)
						{
							if (tsk == null
								|| tsk.isDisposed())
								return;
							
							new Thread()
							{
								public void run()
								{
									if (tsk != null) 
										Scheduler.stopTask(tsk);
								}
							}.start();
						}
					});
				}
				else
				{
					if (!tsk.isAborted()
					&& tsk.hasStopped())
					{
						MenuItem mi = new MenuItem(mn, SWT.PUSH);
						mi.setText("Reprendre");
						mi.addSelectionListener(new SelectionAdapter()
						{
							public void widgetSelected(SelectionEvent event)
							{
								if (tsk == null
									|| tsk.isDisposed())
									return;
								
								new Thread()
								{
									public void run()
									{
										if (tsk != null) 
											tsk.getScheduler().startTask(tsk);
									}
								}.start();
							}
						});
					}
					else if (tsk.aborted)
					{
						MenuItem mi = new MenuItem(mn, SWT.PUSH);
						mi.setText("Débloquer");
						mi.addSelectionListener(new SelectionAdapter()
						{
							public void widgetSelected(SelectionEvent event)
							{
								if (tsk == null
									|| tsk.isDisposed())
									return;
								
								new Thread()
								{
									public void run()
									{
										tsk.unAbort();
										tsk.getScheduler().startTask(tsk,  false);
									}
								}.start();
							}
						});
					}
				}
			}

			if (!tsk.isFinished()
			&& !tsk.isDisposed())
			{
				if (!tsk.getAuto())
				{
					MenuItem mi = new MenuItem(mn, SWT.PUSH);
					mi.setText("Démarrage automatique");
					mi.addSelectionListener(new SelectionAdapter()
					{
						public void widgetSelected(SelectionEvent event)
						{
							if (tsk != null) tsk.setAuto(true);
						}
					});
				}
				else
				{
					MenuItem mi = new MenuItem(mn, SWT.PUSH);
					mi.setText("Démarrage manuel");

					mi.addSelectionListener(new SelectionAdapter()
					{
						public void widgetSelected(SelectionEvent event)
						{
							if (tsk != null) tsk.setAuto(false);
						}
					});
				}
			}
		}

		MenuItem mi = new MenuItem(mn, SWT.PUSH);
		mi.setText("Supprimer");
		
		mi.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				dispose();
			}
		});

		Point pt = new Point(e.x, e.y);

		// The mouse position is relative to the table, so it is converted to display coordinates
		// for the popup menu.
		pt = getParent().toDisplay(pt);
		mn.setLocation(pt.x, pt.y);
		mn.setVisible(true);
	}
	
	// liste des objets pour signaler la destruction de l'objet TransfertItem
    public static interface TransfertItemListener {
        void TransfertItemDisposed();
    }

    /**
     * SWT rejects subclasses of its widgets by default; an empty override lets this TableItem
     * subclass be created.
     */
    protected void checkSubclass () {}
    
    /**
     * Shared by all rows; adds, removes and fires all happen through UI-thread code paths in this
     * class.
     */
    private final static Collection<TransfertItemListener> transfertItemListener =
        new ArrayList<TransfertItemListener>();

    public static void fireTransfertItemDisposed()
    {
    	// Listeners run later on the UI thread, after the current dispose handler has returned.
    	Display.getDefault().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				for (TransfertItemListener listener: transfertItemListener) {
		            listener.TransfertItemDisposed();
		        }
			}
		});        
    }

    public static void addTransfertItemListener (TransfertItemListener listener) {
    	transfertItemListener.add(listener);
    }

    public static void removeTransfertItemListener (TransfertItemListener listener) {
    	transfertItemListener.remove(listener);
    }
    
    // liste des objets à prévenir si tâche à changé d'état (démarrage/arrêt...)
    public static interface UpdateTransfertItemListener {
        void wantToBeUpdated(TransfertItem ti, boolean rapid);
    }

    /**
     * Per-row listeners told when the row's task changes state; rapid is true only when the task
     * starts.
     */
    private final Collection<UpdateTransfertItemListener> updateTransfertItemListener =
        new ArrayList<UpdateTransfertItemListener>();

    public void fireWantToBeUpdate(TransfertItem ti, boolean rapid)
    {
    	// Each listener receives this row, whatever row is passed in.
    	for (UpdateTransfertItemListener listener: updateTransfertItemListener) 
            listener.wantToBeUpdated(this, rapid);        
    }

    public void addUpdateTransfertItemListener (UpdateTransfertItemListener listener) {
    	updateTransfertItemListener.add(listener);
    }

    public void removeUpdateTransfertItemListener (UpdateTransfertItemListener listener) {
    	updateTransfertItemListener.remove(listener);
    }
}
