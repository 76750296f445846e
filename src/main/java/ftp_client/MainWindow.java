/*
 * Builds and runs the SWT main window of an FTP client. It has a menu bar, a read-only trace pane,
 * local and remote file trees side by side, and a table of transfers. User actions on these
 * widgets are forwarded to every registered FTPCommandsListener, which does the actual FTP work.
 * Local directory changes run directly on the UI thread. Remote ones run on a background thread,
 * locked on the window, and their results are applied back on the UI thread through asyncExec. The
 * fields lastLclCurrent and lastRmtCurrent record which tree item is the highlighted working
 * directory; the collapse handlers and the directory-change methods read and update them.
 */
package ftp_client;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class MainWindow {
	/**
	 * Top-level shell that owns every widget built here; isDisposed and getShell both go through
	 * it.
	 */
	private Shell sShell = null;

	public Shell getShell() {
		return sShell;
	}

	/**
	 * Vertical splitter stacking, in creation order, the trace pane, the local/remote splitter and
	 * the transfer table.
	 */
	private SashForm sashForm = null;
	/**
	 * Horizontal splitter holding the local view on the left and the remote view on the right, in
	 * creation order.
	 */
	private SashForm sashForm1 = null;

	private StyledText traceText = null;

	public StyledText getTrace() {
		return traceText;
	}

	private Tree localTree = null;

	public Tree getLocalTree() {
		return localTree;
	}

	private Tree remoteTree = null;

	public Tree getRemoteTree() {
		return remoteTree;
	}

	private Tree localFilesTree = null;

	public Tree getLocalFilesTree() {
		return localFilesTree;
	}

	private Tree remoteFilesTree = null;

	public Tree getRemoteFilesTree() {
		return remoteFilesTree;
	}

	private Composite composite = null;

	private Composite composite2 = null;
	/**
	 * Read-only box showing the current local path; it holds "" at the local root, because
	 * changeLocalDirectory(null, ...) writes an empty path.
	 */
	private Text TBlocal = null;

	public String getCurrentLocalDirectory() {
		return TBlocal.getText();
	}

	/**
	 * Read-only box showing "Aucune connexion", "/" after connecting, or the current remote path;
	 * the F5 handler compares against its text.
	 */
	private Text TBremote = null;
	/**
	 * Transfer list; every row is created as a TransfertItem by addTransfert, which is why the
	 * listeners cast rows to that type.
	 */
	private Table table = null;

	/**
	 * Kept so the About menu can tell whether a box is already open and not create a second one.
	 */
	AboutBox form_about;

	/*
	 * Menu
	 */
	Menu menuBar;
	Menu connectionMenu;
	Menu quickMenu;
	Menu aboutMenu;

	MenuItem connectionMenuHeader;
	MenuItem quickMenuHeader;
	MenuItem aboutMenuHeader;

	MenuItem connectionManagerItem;
	MenuItem disconnectionItem;

	MenuItem quickItem;

	MenuItem aboutItem;

	/**
	 * Order matters: createShell creates the widgets that createListener attaches to, and
	 * initControls returns early unless the remote widgets exist.
	 */
	public MainWindow() {
		createShell();
		createListener();
		initControls();

		sShell.setSize(new org.eclipse.swt.graphics.Point(800, 600));

		// Posted to the event loop, so the first local listing runs on a later pass of the loop,
		// after open has been called below.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				changeLocalDirectory(null, true);
			}
		});

		sShell.open();
	}

	public boolean isDisposed() {
		return sShell.isDisposed();
	}

	/**
	 * Can be called from any thread, as Disconnected does, so the widget changes are posted to the
	 * UI thread and each widget is checked for disposal in case the window closed first.
	 */
	public void initControls() {
		if (remoteTree == null || TBremote == null)
			return;

		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (!remoteTree.isDisposed())
					remoteTree.removeAll();

				if (!TBremote.isDisposed())
					TBremote.setText("Aucune connexion");
			}
		});
	}

	/**
	 * This method initializes sShell
	 */
	private void createShell() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;

		// The shell uses a FillLayout, so the single vertical splitter created in createMainView
		// fills the whole window.
		sShell = new Shell(Display.getDefault(), SWT.MIN | SWT.MAX | SWT.RESIZE);
		createMenu();
		sShell.setLayout(new FillLayout());
		createMainView();
		sShell.setText("Client FTP");
	}

	private void createMenu() {
		// Each drop-down menu is created on the shell and then attached to its cascade item; the
		// finished bar is installed last with setMenuBar.
		menuBar = new Menu(sShell, SWT.BAR);

		// menu connection
		connectionMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		connectionMenuHeader.setText("Connexion");

		connectionMenu = new Menu(sShell, SWT.DROP_DOWN);
		connectionMenuHeader.setMenu(connectionMenu);

		// sous menu "Connexion rapide"
		quickItem = new MenuItem(connectionMenu, SWT.CASCADE);
		quickItem.setText("Connexion rapide");

		quickMenu = new Menu(sShell, SWT.DROP_DOWN);
		quickItem.setMenu(quickMenu);

		// options menu connexion
		connectionManagerItem = new MenuItem(connectionMenu, SWT.PUSH);
		connectionManagerItem.setText("Gérer les comptes FTP");
		connectionManagerItem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				fireShowConnectionManagerListener();
			}
		});

		disconnectionItem = new MenuItem(connectionMenu, SWT.PUSH);
		disconnectionItem.setText("Déconnexion");
		disconnectionItem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				fireDisconnectListener();
			}
		});

		// menu A propos
		aboutMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		aboutMenuHeader.setText("?");

		aboutMenu = new Menu(sShell, SWT.DROP_DOWN);
		aboutMenuHeader.setMenu(aboutMenu);

		// options menu a propos
		aboutItem = new MenuItem(aboutMenu, SWT.PUSH);
		aboutItem.setText("À propos");
		aboutItem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (form_about != null && !form_about.isDisposed())
					return; // about window déjà ouverte

				form_about = new AboutBox();
			}
		});

		sShell.setMenuBar(menuBar);
	}

	/**
	 * Rebuilds the quick-connect submenu on the UI thread, so it can be called from other threads;
	 * the existing entries are disposed first, so repeated calls do not pile up items.
	 */
	public void refreshQuickMenu(final ArrayList<FTPInfo> ftps) {
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				for (MenuItem mi : quickMenu.getItems())
					mi.dispose();

				// An empty list gets a single placeholder entry with no listener, so choosing it
				// does nothing.
				if (ftps.size() == 0) {
					MenuItem mi = new MenuItem(quickMenu, SWT.PUSH);
					mi.setText("Aucune connexion enregistrée");
				} else {
					for (final FTPInfo fi : ftps) {
						MenuItem mi = new MenuItem(quickMenu, SWT.PUSH);
						mi.setText(fi.user + "@" + fi.address + ":" + fi.port);

						mi.addSelectionListener(new SelectionListener() {

							@Override
							public void widgetDefaultSelected(SelectionEvent e) {
							}

							@Override
							public void widgetSelected(SelectionEvent e) {
								fireConnectListener(fi);
							}
						});
					}
				}
			}

		});
	}

	private void createMainView() {
		sashForm = new SashForm(sShell, SWT.VERTICAL);

		traceText = new StyledText(sashForm, SWT.MULTI | SWT.WRAP
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		traceText.setEditable(false);
		traceText.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				// Only the right button (3) opens the menu; a fresh menu is built on every such
				// click.
				if (e.button != 3)
					return;

				Menu mn = new Menu(traceText);

				MenuItem mi = new MenuItem(mn, SWT.PUSH);
				mi.setText("Effacer le texte");
				mi.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						traceText.setText("");
					}
				});

				// Menus are placed in display coordinates, so the click point, which is relative
				// to the widget, is converted first.
				org.eclipse.swt.graphics.Point pt = new Point(e.x, e.y);
				pt = traceText.toDisplay(pt);
				mn.setLocation(pt.x, pt.y);
				mn.setVisible(true);
			}
		});

		createLocalRemoteView();

		table = new Table(sashForm, SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(false);

		for (int i = 0; i < 6; i++)
			new TableColumn(table, SWT.NONE);

		table.getColumn(0).setText("Fichier");
		table.getColumn(1).setText("<>");
		table.getColumn(2).setText("Destination");
		table.getColumn(3).setText("Vitesse");
		table.getColumn(4).setText("Progression");
		table.getColumn(5).setText("Transfert");

		// All six columns get 175 first and three are then narrowed, giving widths 175, 40, 175,
		// 100, 150, 175.
		for (int i = 0; i < 6; i++)
			table.getColumn(i).setWidth(175);

		table.getColumn(1).setWidth(40);
		table.getColumn(3).setWidth(100);
		table.getColumn(4).setWidth(150);

		// Key presses are handed to the selected transfer row, so each TransfertItem handles its
		// own keys.
		table.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (table.getSelectionCount() == 0)
					return;

				((TransfertItem) table.getSelection()[0]).keyDown(e);
			}
		});
	}

	private void createLocalRemoteView() {
		sashForm1 = new SashForm(sashForm, SWT.HORIZONTAL);

		createLocalView();
		createRemoteView();
	}

	private void createRemoteView() {
		composite2 = new Composite(sashForm1, SWT.NONE);
		composite2.setLayout(null);

		TBremote = new Text(composite2, SWT.NONE);
		TBremote.setEditable(false);
		// setLocation and setSize replace these bounds, leaving the box at (2,2) with height 20;
		// its width is kept equal to the composite's by the resize listener added in
		// createListener.
		TBremote.setBounds(new Rectangle(19, 50, 367, 79));
		TBremote.setLocation(2, 2);
		TBremote.setSize(composite2.getSize().x, 20);

		remoteTree = new Tree(composite2, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION);
		// Placed one pixel under the path box: y = 2 + 20 + 1 = 23; its size is set only by the
		// resize listener.
		remoteTree.setLocation(TBremote.getLocation().x, TBremote.getLocation().y + TBremote.getSize().y + 1);
		remoteTree.setHeaderVisible(true);

		TreeColumn column1 = new TreeColumn(remoteTree, SWT.LEFT);
		column1.setText("Nom");
		column1.setWidth(200);
		TreeColumn column2 = new TreeColumn(remoteTree, SWT.LEFT);
		column2.setText("Taille");
		column2.setWidth(70);
		
		TreeColumn column3=new TreeColumn (remoteTree,SWT.LEFT);
		column3.setText("Date de modification");
		column3.setWidth(100);
		
		TreeColumn column4=new TreeColumn (remoteTree,SWT.LEFT);
		column4.setText("Utilisateur (groupe)");
		column4.setWidth(100);
		
	}

	private void createLocalView() {
		composite = new Composite(sashForm1, SWT.NONE);
		composite.setLayout(null);

		TBlocal = new Text(composite, SWT.NONE);
		TBlocal.setEditable(false);
		TBlocal.setBounds(new Rectangle(19, 50, 367, 79));
		TBlocal.setLocation(2, 2);
		TBlocal.setSize(composite.getSize().x, 20);

		localTree = new Tree(composite, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL
		| SWT.V_SCROLL | SWT.FULL_SELECTION);
		localTree.setLocation(TBlocal.getLocation().x, TBlocal.getLocation().y + TBlocal.getSize().y + 1);
		localTree.setHeaderVisible(true);

		TreeColumn column1 = new TreeColumn(localTree, SWT.LEFT);
		column1.setText("Nom");
		column1.setWidth(200);
		TreeColumn column2 = new TreeColumn(localTree, SWT.LEFT);
		column2.setText("Taille");
		column2.setWidth(70);
		
		TreeColumn column3=new TreeColumn (localTree,SWT.LEFT);
		column3.setText("Date de modification");
		column3.setWidth(100);
	}

	/**
	 * Tree items currently highlighted as working directory; null means the tree root.
	 */
	FileTreeItem lastRmtCurrent = null;
	FileTreeItem lastLclCurrent = null;

	void createListener() {
		table.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				// getItem returns null when the click lands on empty space, hence the check below.
				TransfertItem ee = (TransfertItem) ((Table) e.getSource())
						.getItem(new Point(e.x, e.y));

				if (ee == null)
					return;

				if (e.button == 3)
					ee.rightClick(e);
			}
		});

		// Expanding a remote node makes it the working directory and reloads its listing.
		remoteTree.addTreeListener(new TreeAdapter() {

			@Override
			public void treeExpanded(TreeEvent e) {
				FileTreeItem ee = (FileTreeItem) e.item;
				changeRemoteDirectory(ee, true);
			}

			@Override
			public void treeCollapsed(TreeEvent e) {
				// Collapsing swaps the children for a "Chargement..." placeholder, so the node
				// keeps its expand arrow and is reloaded on the next expand.
				FileTreeItem ee = (FileTreeItem) e.item;

				ee.removeAll();
				new FileTreeItem(sShell, ee, new String[] { "Chargement..." });

				// Stops when the root is current or another still-live item is current. Otherwise
				// the current item was this one, or a child just disposed by removeAll, and the
				// working directory moves up to this node's parent without relisting.
				if (lastRmtCurrent == null
						|| (lastRmtCurrent != ee && !lastRmtCurrent.isDisposed())) {
					// nouveau fichier sélectionné
					return;
				}

				if (ee.getParentItem() != null)
					changeRemoteDirectory(
							(FileTreeItem) ee.getParentItem(), false);
				else
					changeRemoteDirectory(null, false);
			}
		});

		remoteTree.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				// Remote clicks are ignored until Connected has set the flag.
				if (!connected)
					return;

				FileTreeItem ee = (FileTreeItem) ((Tree) e.getSource())
						.getItem(new Point(e.x, e.y));

				// A click on empty space: only a right click there opens the Refresh / New folder
				// menu.
				if (ee == null) {
					if (e.button != 3)
						return;

					Menu mn = new Menu(((Tree) e.getSource()));

					MenuItem mi = new MenuItem(mn, SWT.PUSH);
					mi.setText("Rafraîchir");
					mi.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent event) {
							changeRemoteDirectory(null, true);
						}
					});

					mi = new MenuItem(mn, SWT.PUSH);
					mi.setText("Nouveau dossier");
					mi.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent event) {
							// The prompt and the listener calls run on a separate thread; the tree
							// refresh is posted back through asyncExec because widgets may only be
							// touched on the UI thread.
							new Thread() {

								@Override
								public void run() {
									AskWindow aw = new AskWindow(
											"Nouveau dossier",
											"Veuillez indiquer le nom du nouveau dossier :",
											"Nouveau Dossier");
									String name = aw.Ask();

									// A null answer stops here without calling any listener.
									if (name == null)
										return;

									final boolean isOk = fireMakeDirListener(name);
									Display.getDefault().asyncExec(
											new Runnable() {

												@Override
												public void run() {
													// The root is relisted only when every listener
													// reported success.
													if(isOk)
														changeRemoteDirectory(
																null, true);
												}

											});
								}

							}.start();

						}
					});

					org.eclipse.swt.graphics.Point pt = new Point(e.x, e.y);
					pt = remoteTree.toDisplay(pt);
					mn.setLocation(pt.x, pt.y);
					mn.setVisible(true);
				} else if (e.button == 1 && e.count == 2)
					ee.dbleClick();
				else if (e.button == 3)
					ee.rightClick(MainWindow.this, e);
			}
		});

		remoteTree.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (!connected)
					return;

				// F5 reloads from the root only while the remote path is "/"; in every other case
				// the key goes to the selected item.
				if (e.keyCode == SWT.F5
						&& TBremote.getText().equals("/")) {
					changeRemoteDirectory(null, true);
					return;
				}

				if (remoteTree.getSelectionCount() == 0)
					return;

				((FileTreeItem) remoteTree.getSelection()[0]).keyDown(
						MainWindow.this, e);
			}
		});

		localTree.addTreeListener(new TreeAdapter() {

			@Override
			public void treeCollapsed(TreeEvent e) {
				FileTreeItem ee = (FileTreeItem) e.item;

				ee.removeAll();
				new FileTreeItem(sShell, ee, new String[] { "Chargement..." });

				// Unlike the remote handler, a null current item also leads to moving up. It moves
				// up when this item was current, no item was current, or the current item was a
				// child disposed by removeAll.
				if (lastLclCurrent == ee || lastLclCurrent == null
						|| lastLclCurrent.isDisposed()) {
					if (ee.getParentItem() != null)
						changeLocalDirectory(
								(FileTreeItem) ee.getParentItem(), false);
					else
						changeLocalDirectory(null, false);
				}
			}

			@Override
			public void treeExpanded(TreeEvent e) {
				FileTreeItem ee = (FileTreeItem) e.item;
				changeLocalDirectory(ee, true);
			}
		});

		localTree.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				FileTreeItem ee = (FileTreeItem) ((Tree) e.getSource())
						.getItem(new Point(e.x, e.y));

				if (ee == null) {
					if (e.button != 3)
						return;

					Menu mn = new Menu(((Tree) e.getSource()));

					MenuItem mi = new MenuItem(mn, SWT.PUSH);
					mi.setText("Rafraichir");
					mi.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent event) {
							Display.getDefault().asyncExec(new Runnable() {

								@Override
								public void run() {
									changeLocalDirectory(null, true);
								}

							});
						}
					});

					mi = new MenuItem(mn, SWT.PUSH);
					mi.setText("Nouveau dossier");
					mi.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent event) {
							new Thread() {

								@Override
								public void run() {
									AskWindow aw = new AskWindow(
											"Nouveau dossier",
											"Veuillez indiquer le nom du nouveau dossier :",
											"Nouveau Dossier");
									String name = aw.Ask();

									if (name == null)
										return;

									// The result decides whether the local root is relisted
									// afterwards.
									final boolean isOk = Misc.makeDir(
											null, name);
									Display.getDefault().asyncExec(
											new Runnable() {

												@Override
												public void run() {
													if(isOk)
														changeLocalDirectory(
																null, true);
												}

											});
								}

							}.start();
						}
					});

					org.eclipse.swt.graphics.Point pt = new Point(e.x, e.y);
					pt = localTree.toDisplay(pt);
					mn.setLocation(pt.x, pt.y);
					mn.setVisible(true);
				} else if (e.button == 1 && e.count == 2)
					ee.dbleClick();
				else if (e.button == 3)
					ee.rightClick(MainWindow.this, e);
			}
		});

		localTree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The local root can read either "" or "/", so both count for the F5 reload.
				if (e.keyCode == SWT.F5
						&& (TBlocal.getText().equals("/") || TBlocal.getText().equals(""))) {
					changeLocalDirectory(null, true);
					return;
				}

				if (localTree.getSelectionCount() == 0)
					return;

				((FileTreeItem) localTree.getSelection()[0]).keyDown(
						MainWindow.this, e);
			}
		});

		// The composites have no layout, so on each resize the path box is stretched to the full
		// width and the tree fills the height left below it; exceptions are only printed.
		composite.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				try {
					TBlocal.setSize(composite.getSize().x, TBlocal
							.getSize().y);
					localTree.setSize(composite.getSize().x,
							composite.getSize().y
									- localTree.getLocation().y);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		composite2.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				try {
					TBremote.setSize(composite2.getSize().x,
							TBremote.getSize().y);
					remoteTree.setSize(composite2.getSize().x,
							composite2.getSize().y
									- remoteTree.getLocation().y);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Runs on the UI thread and touches widgets directly. A null item means the local root (path
	 * ""). With refresh, the listing is loaded into the item or the whole tree; then the old
	 * highlight is cleared to white, the new item is tinted light blue (220,220,255) and
	 * remembered. Expansion comes last, so the node opens on freshly loaded children.
	 */
	public void changeLocalDirectory(FileTreeItem ee, boolean refresh) {
		String fullpath = "";

		if (ee != null)
			fullpath = ee.getPath(true);

		TBlocal.setText(fullpath);

		if (refresh) {
			if (ee != null && !ee.isDisposed())
				FormFuncs.addFilesToTree(sShell, ee, fullpath);

			if (ee == null)
				FormFuncs.addFilesToTree(sShell, localTree, fullpath);
		}

		if (lastLclCurrent != null && !lastLclCurrent.isDisposed())
			lastLclCurrent.setGlobalBackground(Display.getDefault()
					.getSystemColor(SWT.COLOR_WHITE));

		if (ee != null && !ee.isDisposed())
			ee
					.setGlobalBackground(new Color(Display.getDefault(), 220,
							220, 255));

		lastLclCurrent = ee;

		if (refresh && ee != null && !ee.isDisposed())
			ee.setExpanded(true);
	}

	/**
	 * A null item means the remote root "/". The FTP calls run on a new thread and all widget
	 * updates are posted back to the UI thread, so this may be called from any thread. In the UI
	 * update, a refresh loads the listing into the item or the whole tree; the old highlight is
	 * cleared, the new one tinted and recorded, and the node expanded.
	 */
	public void changeRemoteDirectory(final FileTreeItem ee,
			final boolean refresh) {
		String fullpath = "/";

		if (ee != null)
			fullpath = ee.getPath(true);

		final String ffullpath = fullpath;

		new Thread() {

			public void run() {
				try {
					ArrayList<FTPFile> fes = null;
					
					// Locking on the window keeps the change-directory and listing pair of one
					// call from interleaving with another call's pair, since the listing (null
					// path) refers to the directory just entered.
					synchronized (MainWindow.this) {
						// Any listener failing throws, so control goes to the catch branch below.
						if (!fireChangeDirListener(ffullpath))
							throw new Exception("Impossible de changer de dossier");
						
						if (refresh)
							fes = fireGetFilesListener(null);
					}

					final ArrayList<FTPFile> ffes = fes;
					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							TBremote.setText(ffullpath);

							if (refresh) {
								if (ee != null && !ee.isDisposed())
									FormFuncs.addFTPFilesToTree(sShell, ee,
											ffes);

								if (ee == null)
									FormFuncs.addFTPFilesToTree(sShell,
											remoteTree, ffes);
							}

							if (lastRmtCurrent != null
									&& !lastRmtCurrent.isDisposed())
								lastRmtCurrent.setGlobalBackground(Display
										.getDefault().getSystemColor(
												SWT.COLOR_WHITE));

							if (ee != null && !ee.isDisposed())
								ee
										.setGlobalBackground(new Color(Display
												.getDefault(), 220, 220, 255));

							lastRmtCurrent = ee;

							if (refresh && ee != null && !ee.isDisposed())
								ee.setExpanded(true);
						}

					});
				} catch (Exception ex) {
					// On failure the path box and the highlight stay as they were; the item or the
					// tree is handed a null list and the item is expanded.
					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							if (ee != null && !ee.isDisposed()) {
								FormFuncs.addFTPFilesToTree(sShell, ee, null);
								ee.setExpanded(true);
							}

							if (ee == null)
								FormFuncs.addFTPFilesToTree(sShell, remoteTree,
										null);
						}

					});
				}
			}
		}.start();
	}

	/**
	 * Wraps a task in a new table row and registers it for progress updates. The dispose listener
	 * drops the row from FormFuncs.TItoUpdate, so disposed rows are no longer updated.
	 * setAuto(true) is called last, once the listeners are in place.
	 */
	void addTransfert(Task tsk) {
		final TransfertItem ti = new TransfertItem(table, tsk);
		ti.addUpdateTransfertItemListener(updateTransfertListener);

		ti.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				FormFuncs.TItoUpdate.remove(ti);
			}
		});

		tsk.setAuto(true);
	}

	/**
	 * Shared by every row. A "yes" adds the row once, and only a new addition triggers
	 * updateAllTransferts. A "no" removes it.
	 */
	TransfertItem.UpdateTransfertItemListener updateTransfertListener = new TransfertItem.UpdateTransfertItemListener() {

		public void wantToBeUpdated(TransfertItem sender, boolean yes) {
			if (yes) {
				if (!FormFuncs.TItoUpdate.contains(sender)) {
					FormFuncs.TItoUpdate.add(sender);
					FormFuncs.updateAllTransferts(sShell, table);
				}
			} else
				FormFuncs.TItoUpdate.remove(sender);
		}
	};

	/**
	 * Gates mouse and key handling on the remote tree; set by Connected and cleared by
	 * Disconnected.
	 */
	boolean connected;

	/**
	 * Only marks the window connected and shows "/"; no remote listing is loaded here.
	 */
	public void Connected() {
		connected = true;

		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				TBremote.setText("/");
			}
		});
	}

	/**
	 * Clears the flag, then initControls empties the remote tree and shows "Aucune connexion".
	 */
	public void Disconnected() {
		connected = false;
		initControls();
	}

	/**
	 * Re-enters the renamed item so the path box and highlight use its new path. The listing is
	 * reloaded only if the item is expanded, and the type of its file picks the remote or the
	 * local side.
	 */
	public void directoryRenamed(final FileTreeItem me) {
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				if (me.file instanceof FTPFile)
					changeRemoteDirectory(me, me.getExpanded());
				else if(me.file instanceof File)
					changeLocalDirectory(me, me.getExpanded());
			}

		});
	}
	
	/*
	 * evenement
	 */
	
	private final Collection<FTPCommandsListener> ftpCommandsListeners = new ArrayList<FTPCommandsListener>();

	/**
	 * Receivers for every FTP action the window triggers; each fire method calls them in insertion
	 * order.
	 */
	public void addFTPCommandsListener(FTPCommandsListener listener) {
		ftpCommandsListeners.add(listener);
	}

	public void removeFTPCommandsListener(FTPCommandsListener listener) {
		ftpCommandsListeners.remove(listener);
	}
	
	/**
	 * Every listener is called even after one fails; the result is true only if all succeed, and
	 * true when none are registered.
	 */
	protected boolean fireChangeDirListener(String path) {
		boolean allOk = true;
		for (FTPCommandsListener listener : ftpCommandsListeners)
			if (!listener.changeDir(path))
				allOk = false;
		
		return allOk;
	}
	
	protected boolean fireMakeDirListener(String path) {
		boolean allOk = true;
		for (FTPCommandsListener listener : ftpCommandsListeners)
			if (!listener.makeDir(path))
				allOk = false;
		
		return allOk;
	}
	
	protected void fireShowConnectionManagerListener() {
		for (FTPCommandsListener listener : ftpCommandsListeners)
			listener.showConnectionManager();
	}
	
	protected void fireConnectListener(FTPInfo fi) {
		for (FTPCommandsListener listener : ftpCommandsListeners)
			listener.connect(fi);
	}
	
	protected void fireDisconnectListener() {
		for (FTPCommandsListener listener : ftpCommandsListeners)
			listener.disconnect();
	}
	
	/**
	 * Concatenates every listener's listing; with no listeners the result is an empty list.
	 */
	protected ArrayList<FTPFile> fireGetFilesListener(String path) {
		ArrayList<FTPFile> files = new ArrayList<FTPFile>();
		for (FTPCommandsListener listener : ftpCommandsListeners)
			files.addAll(listener.getFiles(path));
		
		return files;
	}
	
	/**
	 * Operations the window needs from the FTP side; the boolean results report success.
	 */
	public interface FTPCommandsListener {
		void showConnectionManager();
		void connect(FTPInfo fi);
		void disconnect();
		boolean changeDir(String path);
		boolean makeDir(String path);
		ArrayList<FTPFile> getFiles(String path);
	}
}
