package ftp_client;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Class for all the functionalities of the form (the thread which updates the
 * transferts for example).
 */
public class FormFuncs {

	/**
	 * Milliseconds between each update of the view.
	 */
	public static int SLEEP_TIME = 500;

	/**
	 * Collection of all the TransfertItem needing to be updated.
	 */
	public static ArrayList<TransfertItem> TItoUpdate = new ArrayList<TransfertItem>();

	/**
	 * Updates the transferts in the list, in the background. If no transfert
	 * are given, doesn't do anything. This lasts until the given shell's
	 * disposed.
	 * 
	 * @param shell
	 * @param table
	 */
	public static void updateAllTransferts(final Shell shell,
			final Table table) {

		if (shell.isDisposed()) return;

		// verification before even starting the filth
		if (TItoUpdate.size() == 0) return;

		new Thread() {
			public void run() {
				// while the list of TI to update is not empty and the shell
				// still exists
				while (!shell.isDisposed() && TItoUpdate.size() > 0) {
					try {
						// Widgets may only be touched on the UI thread, so this thread only queues
						// the refresh and sleeps; updateProgress runs in the display's event loop.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								try {
									// Iterates over a copy, so items added to or removed from
									// TItoUpdate during the pass cause no
									// ConcurrentModificationException.
									for (TransfertItem ti : new ArrayList<TransfertItem>(TItoUpdate)) {
										// if an exception is thrown at this
										// moment (if a ti gets disposed), it
										// will be dealt with
										if (!ti.isDisposed()) ti.updateProgress();
									}
								} catch (Exception e) {
									// waiting again and relaunching
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e1) {}
								}
							}
						});
						// normal sleeping
						Thread.sleep(SLEEP_TIME);
					} catch (InterruptedException e) {}
				}
			}
		}.start();
	}

	/**
	 * Adds the given files to the given widget, either a Tree or a TreeItem, in
	 * a specific manner for LocalClient.
	 * 
	 * @param shell
	 * @param tree
	 * @param filePath
	 */
	public static void addFilesToTree(Shell shell, Widget tree, String filePath) {
		// Any exception while listing clears the widget and leaves a single error row instead of a
		// partial list.
		try {
			// A null or empty path means the top level, so the filesystem roots are listed instead
			// of a folder.
			boolean root = filePath == null || filePath.isEmpty();

			// listFiles returns null when the path is not a readable directory; that case falls
			// into the "no files" branch below.
			File[] listeFichiers = root ? File.listRoots() : new File(
					filePath).listFiles();
			// deleting all items from the widget
			if (tree instanceof Tree) ((Tree) tree).removeAll();
			else if (tree instanceof TreeItem) ((TreeItem) tree).removeAll();

			// if there are no files
			if (listeFichiers == null || listeFichiers.length == 0) {
				if (tree instanceof Tree) {
					new FileTreeItem(shell, (Tree) tree, new String[] {
							"Aucun fichier", "(vide)" });
				} else if (tree instanceof TreeItem) {
					new FileTreeItem(shell, (TreeItem) tree, new String[] {
							"Aucun fichier", "(vide)" });
				}
				return;
			}

			// for each file, put first every folder
			for (File f : listeFichiers) {
				// Folders go first, then plain files. Each folder gets a placeholder child so the
				// tree shows it as expandable before its contents are listed.
				if (f.isDirectory()) {
					TreeItem ti = null;
					// creating file (taking care of (not)root)
					if (tree instanceof Tree) {
						ti = new FileTreeItem(shell, (Tree) tree, f, root);
					} else if (tree instanceof TreeItem) {
						ti = new FileTreeItem(shell, (TreeItem) tree, f);
					}
					// creating dummy element
					new FileTreeItem(shell, ti, new String[] { "Chargement..." });
				}
			}

			// At the root level only roots that are directories are shown, and the pass for plain
			// files is skipped.
			if (root) return;

			// for each file, put second every file
			for (File f : listeFichiers) {
				if (!f.isDirectory()) {
					if (tree instanceof Tree) {
						new FileTreeItem(shell, (Tree) tree, f);
					} else if (tree instanceof TreeItem) {
						new FileTreeItem(shell, (TreeItem) tree, f);
					}
				}
			}
		} catch (Exception e) {
			// cleaning
			if (tree instanceof Tree) {
				((Tree) tree).removeAll();
			} else if (tree instanceof TreeItem) {
				((TreeItem) tree).removeAll();
			}
			// no files to display; putting dummy element
			if (tree instanceof Tree) {
				new FileTreeItem(shell, (Tree) tree, new String[] {
						"Impossible de lister les fichiers", "(erreur)" });
			} else if (tree instanceof TreeItem) {
				new FileTreeItem(shell, (TreeItem) tree, new String[] {
						"Impossible de lister les fichiers", "(erreur)" });
			}
		}
	}

	/**
	 * Adds all the FTPFiles to the given Widget (tree or treeItem).
	 * 
	 * @param shell
	 * @param tree
	 * @param files
	 */
	public static void addFTPFilesToTree(Shell shell, Widget tree,
			ArrayList<FTPFile> files) {
		// deleting all items from the widget
		if (tree instanceof Tree) ((Tree) tree).removeAll();
		else if (tree instanceof TreeItem) ((TreeItem) tree).removeAll();

		// if there are no files
		if (files == null || files.isEmpty()) {
			// putting dummy element
			if (tree instanceof Tree) {
				new FileTreeItem(shell, (Tree) tree, new String[] {
						"Aucun fichier", "(vide)" });
			} else if (tree instanceof TreeItem) {
				new FileTreeItem(shell, (TreeItem) tree, new String[] {
						"Aucun fichier", "(vide)" });
			}
			return;
		}

		// for each file, put first every folder
		for (FTPFile f : files) {
			// Same order as for local files: folders with a loading child first, then files.
			// Unlike addFilesToTree, exceptions here reach the caller.
			if (f.isDirectory()) {
				TreeItem ti = null;

				if (tree instanceof Tree) {
					ti = new FileTreeItem(shell, (Tree) tree, f);
				} else if (tree instanceof TreeItem) {
					ti = new FileTreeItem(shell, (TreeItem) tree, f);
				}

				// creating dummy element
				new FileTreeItem(shell, ti, new String[] { "Chargement..." });
			}
		}

		// for each file, put second every file
		for (FTPFile f : files) {
			if (!f.isDirectory()) {

				if (tree instanceof Tree) {
					new FileTreeItem(shell, (Tree) tree, f);
				} else if (tree instanceof TreeItem) {
					new FileTreeItem(shell, (TreeItem) tree, f);
				}

			}
		}
	}
}
