/*
 * Builds an SWT tree row for a local File or an FTPFile, showing name, size or folder label, date,
 * owner and icon. It handles double-click, key presses, a context menu and in-place renaming.
 * Transfers, refreshes and folder creation are passed to the FileTreeListener objects registered
 * on each item. The creation of each item is announced to the static AddListener list. Deletes,
 * renames and the new-folder prompt run on background threads, and their UI updates go back
 * through Display.asyncExec.
 */
package ftp_client;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class FileTreeItem extends TreeItem
{
	public File file = null;
	/**
	 * Rename editor; non-null only while editing, which stops a second editor from opening.
	 */
	Text txt = null;
	Shell shell;
	/**
	 * Root rows show the absolute path and offer no rename or delete.
	 */
	boolean isRoot = false;
	Image icon = null;

	public FileTreeItem(Shell shell, TreeItem parent, String[] texts) {
		super(parent, SWT.NONE);
		setText(texts);

		this.shell = shell;
		init();
	}
	
	public FileTreeItem(Shell shell, Tree parent, String[] texts) {
		super(parent, SWT.NONE);
		setText(texts);

		this.shell = shell;
		init();
	}
	
	public FileTreeItem(Shell shell, TreeItem parent, File file) {
		super(parent, SWT.NONE);
		this.file = file;
		setText(file.getName());
		this.shell = shell;
		init();
	}
	
	public FileTreeItem(Shell shell, Tree parent, File file) {
		super(parent, SWT.NONE);
		this.file = file;
		setText(file.getName());
		this.shell = shell;
		init();
	}
	public FileTreeItem(Shell shell, Tree parent, File file, boolean isroot) {
		super(parent, SWT.NONE);
		this.file = file;
		isRoot = isroot;
		if (isroot) setText(file.getAbsolutePath());
		else setText(file.getName());
		this.shell = shell;
		init();
	}
	
	void init()
	{
		// Items are announced here, after their text is set but before icons are loaded.
		fireItemsAddedListener(this);
		
		addDisposeListener(new DisposeListener() {			
			public void widgetDisposed(DisposeEvent e) {
				if (txt != null) { txt.dispose(); txt = null; }
				if (icon != null) icon.dispose();
				// Drops this item's listeners so a disposed row holds no callbacks.
				fileTreeListeners.clear();
			}
		});
		
		if (getParentItem() != null)
			setBackground(getParentItem().getBackground());
		
		updateIcon();
	}
	
	void updateIcon()
	{
		if (file == null) return;
		
		if (file.isDirectory())
		{
			// Directories show a folder label in the size column; files show their formatted
			// length.
			setText(new String[] {(isRoot ? file.getAbsolutePath() : file.getName()), "(dossier)", Misc.getDate(file), Misc.getOwner(file)});
			Image img = Misc.getSystemImageFromFile(file);
			// Directories without their own icon fall back to the icon of ".".
			if (img == null) img = Misc.getSystemImageFromFile(new File("."));
			// The previous image is disposed before it is replaced, because this item owns it.
			if (getImage() != null) getImage().dispose();
			setImage(icon = img);
		}
		else
		{
			setText(new String[] {file.getName(), Misc.sizeToString(file.length()), Misc.getDate(file), Misc.getOwner(file)});
			if (getImage() != null) getImage().dispose();
			setImage(icon = Misc.getIconFromName(isRoot ? file.getName() : file.getAbsolutePath()));
		}
	}
	
	
	void dbleClick()
	{
		if (file == null) return;
		// Only files start a transfer; directories do nothing here.
		if (!file.isDirectory())
		{
			fireTransfertListener(file);
		}
	}
	
	void rightClick(final MainWindow sender, MouseEvent e)
	{
		if (file == null) return;
		
		Menu mn = new Menu(getParent());
		MenuItem mi;
		
		// Directories refresh their own children. Files refresh their parent row, or the whole
		// tree when they sit at top level.
		if (file.isDirectory())
		{
			mi = new MenuItem(mn, SWT.PUSH);
			mi.setText("Selectionner (Rafra\u00eechir)");
			mi.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					fireRefreshSubItemsListener();
				}
			});
		}
		else
		{
			mi = new MenuItem(mn, SWT.PUSH);
			mi.setText("Transferer");
			mi.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					fireTransfertListener(file);
				}
			});
			
			mi = new MenuItem(mn, SWT.PUSH);
			mi.setText("Selectionner (Rafra\u00eechir)");
			mi.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					if (getParentItem() != null)
						((FileTreeItem)getParentItem()).fireRefreshSubItemsListener();
					else
						fireRefreshTreeListener(getParent());
				}
			});
		}
		mi = new MenuItem(mn, SWT.PUSH);
		mi.setText("Nouveau dossier");
		mi.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				
				// The prompt and the listener calls run off the UI thread; the tree refresh is
				// posted back with asyncExec.
				new Thread()
				{
					public void run()
					{
						AskWindow aw = new AskWindow("Nouveau dossier", "Veuillez indiquer le nom du nouveau dossier :", "Nouveau Dossier");
						
						String name = aw.Ask();
						if (name == null) return;
						
						if (fireNewFolderListener(name))
						{
							Display.getDefault().asyncExec(new Runnable() {
								public void run()
								{
									// An expanded directory is reloaded; for a file the containing
									// row is refreshed instead.
									if (file.isDirectory())
									{
										if (getExpanded())
											fireRefreshSubItemsListener();
									}
									else
									{
										if (getParentItem() != null)
											((FileTreeItem)getParentItem()).fireRefreshSubItemsListener();
										else
											fireRefreshTreeListener(getParent());
									}
								}
							});
						}
					}
				}.start();
			}			
		});
		
		if (!isRoot)
		{
			mi = new MenuItem(mn, SWT.PUSH);
			mi.setText("Renommer");
			mi.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					renameProcess(sender);
				}			
			});
			
			mi = new MenuItem(mn, SWT.PUSH);
			mi.setText("Effacer");
			mi.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					deleteProcess();
				}
			});
		}
		Point pt = new Point(e.x, e.y);
		// Mouse coordinates are relative to the tree and are converted to screen coordinates for
		// the menu.
		pt = getParent().toDisplay(pt);
		mn.setLocation(pt.x, pt.y);
		mn.setVisible(true);
	}
	
	public void keyDown(MainWindow sender, KeyEvent e) {

		switch (e.keyCode)
		{
			case SWT.CR:
				dbleClick();
				break;
			case SWT.DEL:		
				deleteProcess();
				break;
			case SWT.F2:
				renameProcess(sender);
				break;
			case SWT.F5:
				// F5 reloads only expanded items.
				if (getExpanded())
					fireRefreshSubItemsListener();
				break;
		}
	}
	
	void deleteProcess()
	{
		if (isRoot) return;
		
		// Asks for confirmation; nothing is deleted if the user says no.
		if (Misc.showYesNo(shell, "Effacer un \u00e9l\u00e9ment", "\u00cates-vous sur de vouloir effacer \"" + file.getName() + "\" ?"))
		{
			deleteFile();
		}
	}
	
	public void deleteFile()
	{
		new Thread()
		{
			public void run()
			{
				Message.send("Suppression de \"" + (isRoot ? file.getName() : file.getAbsolutePath()) + "\"...");
				
				// For an FTPFile this runs the remote delete through FTP; for a local File,
				// java.io.File.delete.
				boolean ok = file.delete();
				
				Display.getDefault().asyncExec(new Runnable() {
					public void run()
					{
						if (ok)
						{
							// The row is removed only after the delete succeeds, and on the UI
							// thread.
							dispose();
							Message.send("Fichier \"" + (isRoot ? file.getName() : file.getAbsolutePath()) + "\" supprim\u00e9.");
						}
						else
							Message.sendError("Impossible de supprimer \"" + (isRoot ? file.getName() : file.getAbsolutePath()) + "\".");
					}
				});
			}
		}.start();
	}
	
	void renameProcess(final MainWindow sender)
	{
		if (isRoot) return;
		if (txt != null) return;
		txt = new Text(getParent(), SWT.NONE);
		final TreeEditor te = new TreeEditor(getParent());
		
		te.grabVertical = true;
		te.grabHorizontal = true;
		
		txt.setText(getText());
		// Disposing the text box also disposes the TreeEditor.
		txt.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				te.dispose();
			}
		});
		
		int lastdot = -1;
		// Leaf items preselect the part before the last dot, e.g. "report.txt" selects "report"
		// (0..6); items with children, or names with no dot, select everything.
		if (getItemCount() == 0) lastdot = getText().lastIndexOf(".");
		
		if (lastdot == -1) txt.selectAll();
		else txt.setSelection(0, lastdot);
		txt.setFocus();
		
		txt.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.character == '\r')
				{
					// Enter commits and Esc cancels; doit = false stops the key from reaching the
					// text box.
					e.doit = false;
					renameFile(sender, txt.getText());
					
					txt.dispose();
					txt = null;
				}
				else if (e.character == SWT.ESC)
				{
					e.doit = false;
					txt.dispose();
					txt = null;
				}
			}
		});
		
		txt.addFocusListener(new FocusAdapter() {
			// Losing focus also commits the current text.
			public void focusLost(FocusEvent e) {
				renameFile(sender, txt.getText());
				txt.dispose();
				txt = null;
			}
		});
		
		te.setEditor(txt, this);
	}
	
	public void renameFile(final MainWindow sender, final String newname)
	{
		new Thread()
		{
			public void run()
			{
				boolean isok = false;
				String oldname = file.getName();
				Message.send("Renommage de \"" + oldname + "\" en \"" + newname + "\"...");
				
				try
				{
					// An FTPFile uses only the destination's name; a local File is moved to this
					// sibling path.
					File nf = new File(Misc.getParentPath(file) + File.separator + newname);
					isok = file.renameTo(nf);
					// An FTPFile already took the new name inside FTP.rename and is kept. A local
					// File keeps its old name, so it is replaced by nf.
					if (isok && !file.getName().equals(nf.getName()))
					{
						file = nf;
					}
				} catch (SecurityException e) {}
				
				// Called for directories before the result is shown, whether or not the rename
				// worked.
				if (file.isDirectory()) sender.directoryRenamed(FileTreeItem.this);
				
				final boolean ok = isok;
				
				Display.getDefault().asyncExec(new Runnable() {
					public void run()
					{
						if (ok)
						{
							setText(0, newname);
							updateIcon();
							Message.send("Fichier \"" + oldname + "\" renomm\u00e9 en \"" + newname + "\".");
						}
						else
							Message.sendError("Impossible de renommer \"" + file.getName() + "\" en \"" + newname + "\".");
					}
				});
				
			}
		}.start();
	}
	
	public void setGlobalBackground(Color clr)
	{
		setBackground(clr);
		for (TreeItem ti : getItems())
			ti.setBackground(clr);
	}
	
	public String getPath(boolean FullPath)
	{
        // Returns the full path when FullPath is true, otherwise the parent path; "" when there is
        // no file.
        if (file == null)
            return "";

        if (FullPath)
            return file.getAbsolutePath();
        else
            return Misc.getParentPath(file);
    }
	
	private final Collection<FileTreeListener> fileTreeListeners = new ArrayList<FileTreeListener>();
	
	/**
	 * True only if every listener agrees; with no listeners it returns true.
	 */
	protected boolean fireNewFolderListener(String name)
	{
		boolean allOk = true;
		for (FileTreeListener listener : fileTreeListeners)
		{
			if (!listener.newFolder(this, name)) allOk = false;
		}
		return allOk;
	}
	
	protected void fireTransfertListener(File file)
	{
		for(FileTreeListener listener : fileTreeListeners)
		{
			listener.addTansfert(file);
		}
	}
	
	public void fireRefreshTreeListener(Tree tree)
	{
		for (FileTreeListener listener : fileTreeListeners)
		{
			listener.refreshTree(tree);
		}
	}
	
	public void fireRefreshSubItemsListener()
	{
		for (FileTreeListener listener : fileTreeListeners)
		{
			listener.refreshSubItems(this);
		}
	}
	
	public void addTransfertListener(FileTreeListener listener)
	{
		fileTreeListeners.add(listener);
	}
	
	public void removeTransfertListener(FileTreeListener listener)
	{
		fileTreeListeners.remove(listener);
	}
	
	public static interface FileTreeListener
	{
		void addTansfert(File file);
		void refreshSubItems(FileTreeItem item);
		void refreshTree(Tree tree);
		boolean newFolder(FileTreeItem sender, String name);
	}
	
	/**
	 * Shared by all items and kept until removed, unlike the per-item list cleared on dispose.
	 */
	private static final Collection<AddListener> addListeners = new ArrayList<AddListener>();
	
	protected static void fireItemsAddedListener(FileTreeItem me)
	{
		for(AddListener listener : addListeners)
		{
			listener.itemAdded(me);
		}
	}
	
	public static void addItemsAddedListener(AddListener listener)
	{
		addListeners.add(listener);
	}
	
	public static void removeItemsAddedListener(AddListener listener)
	{
		addListeners.remove(listener);
	}
	
	public static interface AddListener
	{
		void itemAdded(FileTreeItem me);
	}
	
	/**
	 * SWT forbids subclassing its widgets by default; this empty override allows FileTreeItem to
	 * extend TreeItem.
	 */
	protected void checkSubclass() {};
	
}
