/*
 * Runs the whole client end to end. start launches MainFTP on its own thread against a local
 * FTPServer that serves a temporary folder, and the ordered tests then drive its SWT window, each
 * relying on the state earlier tests left: the connection, listed folders, and files downloaded,
 * renamed or deleted. Every widget access goes through ui, which runs on the program's display
 * thread and carries failures back. until polls there because the client does its FTP work on
 * other threads. Clicks, keys and expansions are simulated by notifying listeners directly, and
 * the popup menu a right-click opens is caught by a display filter.
 */
package ftp_client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ftp_server.FTPServer;

/** Drives the program as MainFTP joins it, against the stand-in server, one test a job of JOBS.md. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainFTPTest {

	static File served, local;
	static FTPServer server;
	static Thread program;
	static Display display;
	static Shell shell;
	static StyledText trace;
	static Tree localTree, remoteTree;
	static Text localText, remoteText;
	static Table table;
	static Menu popup;
	/**
	 * Filled by MSocket's send listener from whatever thread sends a command, while the test
	 * thread clears and reads it, hence a concurrent list.
	 */
	static final List<String> sent = new CopyOnWriteArrayList<String>();
	/**
	 * 64 << 20 is 67,108,864 bytes, large enough that test 9 can pause the download while it is
	 * still under way.
	 */
	static final byte[] data = new byte[64 << 20];

	@BeforeAll
	static void start() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		local = Files.createTempDirectory("local").toFile();
		new File(served, "docs").mkdir();
		Files.write(new File(served, "docs/my notes.txt").toPath(), "notes".getBytes());
		new File(served, "docs/sub").mkdir();
		Files.write(new File(served, "docs/sub/deep.txt").toPath(), "deep".getBytes());
		Files.write(new File(served, "a.txt").toPath(), "hello".getBytes());
		Files.write(new File(local, "l.txt").toPath(), "local".getBytes());
		// A fixed seed makes the content the same on every run, so the downloaded copy can be
		// compared byte for byte.
		new Random(1).nextBytes(data);
		server = new FTPServer(0, "user", "secret", served);
		server.start();
		ArrayList<FTPInfo> comptes = new ArrayList<FTPInfo>();
		comptes.add(new FTPInfo("127.0.0.1", server.getPort(), "user", "secret"));
		ConnectionManager.writeFTPInfos(comptes);
		// read once here, so that the program reads its accounts as quickly as on a warm start
		ConnectionManager.readFTPInfos();
		// Registered before the program starts, so every command it ever sends is recorded.
		MSocket.addSendListener(sent::add);

		program = new Thread(MainFTP::new);
		program.start();
		while ((display = Display.findDisplay(program)) == null) Thread.sleep(50);
		until(() -> shell("Client FTP") != null);
		run(() -> {
			shell = shell("Client FTP");
			shell.setSize(900, 1000);
			// find walks the widget tree depth first in child order, so the get(0)/get(1) indexes
			// pick the local pane before the remote one; a layout change that swaps them breaks
			// every test.
			trace = find(shell, StyledText.class).get(0);
			localTree = find(shell, Tree.class).get(0);
			remoteTree = find(shell, Tree.class).get(1);
			localText = find(shell, Text.class).get(0);
			remoteText = find(shell, Text.class).get(1);
			table = find(shell, Table.class).get(0);
			// The filter sees every menu shown on this display and keeps the last one in popup,
			// which is how rightClick gets hold of the context menu the program builds.
			display.addFilter(SWT.Show, e -> { if (e.widget instanceof Menu) popup = (Menu) e.widget; });
		});
	}

	@AfterAll
	static void clean() throws Exception {
		new File("ftp.data").delete();
		server.close();
	}

	/**
	 * The cast is unchecked; the caller's T must match what the supplier really returns or a
	 * ClassCastException surfaces at the call site.
	 */
	@SuppressWarnings("unchecked")
	static <T> T ui(Supplier<T> s) {
		Object[] r = new Object[2];
		// syncExec blocks until the supplier has run on the UI thread, and the result or throwable
		// is smuggled out through the array because a lambda cannot assign locals.
		display.syncExec(() -> {
			try { r[0] = s.get(); } catch (Throwable t) { r[1] = t; }
		});
		// Errors include failed JUnit assertions, so an assertEquals inside run still fails the
		// test on the test thread; anything else is assumed to be unchecked.
		if (r[1] instanceof Error) throw (Error) r[1];
		if (r[1] != null) throw (RuntimeException) r[1];
		return (T) r[0];
	}

	static void run(Runnable r) {
		ui(() -> { r.run(); return null; });
	}

	/**
	 * Polls up to 400 times with 25 ms pauses, about ten seconds plus the UI time each check
	 * takes, evaluating the condition on the UI thread each time.
	 */
	static void until(Supplier<Boolean> c) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			if (ui(c)) return;
			Thread.sleep(25);
		}
		fail("attente trop longue");
	}

	/**
	 * Pre-order: the control itself first, then each child subtree in getChildren order, so the
	 * result lists matches in on-screen declaration order.
	 */
	static <T> List<T> find(Control c, Class<T> k) {
		List<T> l = new ArrayList<T>();
		if (k.isInstance(c)) l.add(k.cast(c));
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) l.addAll(find(child, k));
		return l;
	}

	/**
	 * Disposed shells are skipped so a window closed by an earlier step is not found again under
	 * the same title.
	 */
	static Shell shell(String title) {
		for (Shell s : display.getShells())
			if (!s.isDisposed() && s.getText().equals(title)) return s;
		return null;
	}

	/**
	 * Matches on a prefix, so entries whose text carries an accelerator or suffix are still found;
	 * the first match wins and null is returned if none, which makes chained calls throw
	 * NullPointerException.
	 */
	static MenuItem item(Menu m, String text) {
		for (MenuItem mi : m.getItems())
			if (mi.getText().startsWith(text)) return mi;
		return null;
	}

	/**
	 * Fires the Selection listeners directly; the widget's own selection state is not changed,
	 * which is why table rows are also selected with select(int) first.
	 */
	static void select(Widget w) {
		w.notifyListeners(SWT.Selection, new Event());
	}

	static void menu(String header, String entry) {
		run(() -> select(item(item(shell.getMenuBar(), header).getMenu(), entry)));
	}

	static void quickConnect() throws InterruptedException {
		// Follows the menu bar: Connexion, then the Connexion rapide submenu, then the entry named
		// after the saved account.
		run(() -> select(item(item(item(shell.getMenuBar(), "Connexion").getMenu(), "Connexion rapide").getMenu(),
				"user@127.0.0.1:" + server.getPort())));
	}

	static void send(Control c, int type, int keyCode, char character, int x, int y) {
		Event e = new Event();
		e.keyCode = keyCode;
		e.character = character;
		// Every simulated event claims button 3, the right button, even key events, where
		// listeners ignore it.
		e.button = 3;
		e.x = x;
		e.y = y;
		c.notifyListeners(type, e);
	}

	/** right-click on a control (on an item, or on the empty area) and choose an entry of its menu */
	static void rightClick(Composite c, Widget at, String entry) throws InterruptedException {
		run(() -> {
			// Scrolls the item into view first so its bounds are inside the client area.
			if (at instanceof TreeItem) ((TreeItem) at).getParent().showItem((TreeItem) at);
			Rectangle r = at instanceof TreeItem ? ((TreeItem) at).getBounds()
					: at instanceof TableItem ? ((TableItem) at).getBounds() : c.getClientArea();
			// Cleared so the wait below only succeeds once this click's menu has been shown, not a
			// menu left from an earlier click.
			popup = null;
			// With no target item, the point is 5 pixels in from the left and 5 above the bottom
			// of the client area, where no row is expected, so the empty-area menu appears.
			send(c, SWT.MouseDown, 0, '\0', r.x + 5, at != null ? r.y + 5 : r.height - 5);
		});
		until(() -> popup != null);
		run(() -> {
			select(item(popup, entry));
			// Hidden by hand because selecting an entry through notifyListeners does not close the
			// menu as a real click would.
			popup.setVisible(false);
		});
	}

	static void key(Tree tree, TreeItem item, int keyCode, char character) {
		run(() -> {
			// Selection is set first because the program's key handlers act on the tree's selected
			// item.
			tree.setSelection(item);
			send(tree, SWT.KeyDown, keyCode, character, 0, 0);
		});
	}

	static TreeItem child(Widget parent, String name) {
		return ui(() -> {
			// Only direct children are searched, by the text of column 0; null when no child has
			// that name.
			for (TreeItem i : parent instanceof Tree ? ((Tree) parent).getItems() : ((TreeItem) parent).getItems())
				if (i.getText(0).equals(name)) return i;
			return null;
		});
	}

	static void expand(Tree tree, TreeItem item) {
		run(() -> {
			Event e = new Event();
			// Sets e.item, the field the Expand listener reads to know which node to list.
			e.item = item;
			tree.notifyListeners(SWT.Expand, e);
		});
	}

	/** answers the AskWindow that a thread of the program opened */
	static void answer(String title, String value) throws InterruptedException {
		// The question window is opened by a program thread, so it may only appear after a delay.
		until(() -> shell(title) != null);
		run(() -> {
			// The answer goes into the first Text of that window and is confirmed with its Valider
			// button.
			find(shell(title), Text.class).get(0).setText(value);
			select(button(shell(title), "Valider"));
		});
	}

	static Button button(Shell s, String text) {
		for (Button b : find(s, Button.class))
			if (b.getText().equals(text)) return b;
		return null;
	}

	/** F2 on an item, then the new name typed in its editor and Enter */
	static void rename(Tree tree, Widget parent, String from, String to) throws InterruptedException {
		// F2 puts the item into edit mode; its FileTreeItem then holds the editor in txt.
		key(tree, child(parent, from), SWT.F2, '\0');
		run(() -> {
			FileTreeItem it = (FileTreeItem) child(parent, from);
			it.txt.setText(to);
			// A KeyDown carrying CR in the editor commits the new name.
			send(it.txt, SWT.KeyDown, SWT.CR, '\r', 0, 0);
		});
		// The item appears under its new name only after the rename has been done on the server or
		// the disk.
		until(() -> child(parent, to) != null);
	}

	/** opens the local tree down to the local test folder, which becomes the download target */
	static TreeItem localDir() throws InterruptedException {
		TreeItem dir = ui(() -> localTree.getItem(0));
		// Splits an absolute path with its leading slash removed, for example "/tmp/local123" into
		// "tmp" and "local123", expanding each level before looking up the next, which needs a
		// single root and "/" separators.
		for (String part : local.getAbsolutePath().substring(1).split("/")) {
			expand(localTree, dir);
			dir = child(dir, part);
		}
		expand(localTree, dir);
		return dir;
	}

	static TransfertItem lastTransfert() {
		// The newest transfer is the last row, which is where a queued task's row is added.
		return ui(() -> (TransfertItem) table.getItem(table.getItemCount() - 1));
	}

	static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	@Order(1)
	void start_showsTheMainWindow() throws Exception {
		// The local tree being filled shows the start-up listing has finished, not just that the
		// window exists.
		until(() -> trace.getText().contains("Bienvenue sur le client FTP") && localTree.getItemCount() > 0);
		run(() -> {
			assertEquals("Connexion", shell.getMenuBar().getItem(0).getText());
			assertEquals("?", shell.getMenuBar().getItem(1).getText());
			assertEquals(File.listRoots()[0].getAbsolutePath(), localTree.getItem(0).getText());
			assertEquals("Aucune connexion", remoteText.getText());
			assertEquals(0, remoteTree.getItemCount());
			assertEquals(0, table.getItemCount());
		});
	}

	@Test
	@Order(2)
	void quickConnect_listsTheRemoteRoot() throws Exception {
		quickConnect();
		until(() -> child(remoteTree, "a.txt") != null);
		assertEquals("/", ui(remoteText::getText));
	}

	@Test
	@Order(3)
	void login_isTracedInColourWithThePasswordMasked() throws Exception {
		run(() -> {
			String[] lines = trace.getText().split("\n");
			// Finding the exact line "PASS *****" checks that the password is masked and gives the
			// index whose background colour is checked.
			int pass = List.of(lines).indexOf("PASS *****");
			assertTrue(pass > 0);
			assertFalse(trace.getText().contains("secret"));
			assertEquals(new RGB(200, 200, 255), trace.getLineBackground(pass).getRGB());
			assertTrue(lines[pass + 1].startsWith("230"));
			assertEquals(new RGB(200, 255, 200), trace.getLineBackground(pass + 1).getRGB());
		});
		// a wrong password, saved through the account manager, which then connects
		menu("Connexion", "Gérer les comptes FTP");
		until(() -> shell("Gestionnaire de connexions") != null);
		run(() -> {
			Shell cf = shell("Gestionnaire de connexions");
			Table accounts = find(cf, Table.class).get(0);
			// Row 1 is the saved account; test 4 shows row 0 acts as the blank entry for a new
			// one.
			accounts.select(1);
			select(accounts);
			// The fourth LabelText is the password field, as the saved password read back below
			// confirms.
			find(cf, LabelText.class).get(3).setText("wrong");
			select(button(cf, "Enregistrer"));
		});
		// Saving the account triggers a new connection, which fails with the wrong password.
		until(() -> trace.getText().endsWith("Impossible de se connecter au serveur.\n"));
		// The trace ends with a newline, so its last line is empty and the error message sits on
		// line count minus two.
		run(() -> assertEquals(new RGB(255, 100, 100), trace.getLineBackground(trace.getLineCount() - 2).getRGB()));
		assertEquals("wrong", ConnectionManager.readFTPInfos().get(0).password);
	}

	@Test
	@Order(4)
	void accounts_areAddedDeletedAndSavedAndConnectOnSave() throws Exception {
		// Kept to show below that the root was listed again: the a.txt item found afterwards must
		// be a different object.
		TreeItem before = child(remoteTree, "a.txt");
		menu("Connexion", "Gérer les comptes FTP");
		until(() -> shell("Gestionnaire de connexions") != null);
		run(() -> {
			Shell cf = shell("Gestionnaire de connexions");
			Table accounts = find(cf, Table.class).get(0);
			assertEquals(2, accounts.getItemCount());
			accounts.select(1);
			select(accounts);
			select(button(cf, "Supprimer"));
			assertEquals(1, accounts.getItemCount());
			// Deleting in the manager writes the file at once, leaving no saved account.
			assertEquals(0, ConnectionManager.readFTPInfos().size());

			accounts.select(0);
			select(accounts);
			List<LabelText> fields = find(cf, LabelText.class);
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText("" + server.getPort());
			fields.get(2).setText("user");
			select(button(cf, "Enregistrer"));
			// With the password field empty, the window stays open and nothing is saved, so all
			// four fields appear to be required.
			assertFalse(cf.isDisposed());
			assertEquals(0, ConnectionManager.readFTPInfos().size());

			fields.get(3).setText("secret");
			select(button(cf, "Enregistrer"));
			assertTrue(cf.isDisposed());
		});
		assertEquals("secret", ConnectionManager.readFTPInfos().get(0).password);
		// A successful save closes the manager and reconnects, which rebuilds the remote root with
		// fresh items.
		until(() -> child(remoteTree, "a.txt") != null && child(remoteTree, "a.txt") != before);
	}

	@Test
	@Order(5)
	void browseRemote_listsFoldersFirstAndRefreshesTheRoot() throws Exception {
		run(() -> {
			// Folders are listed before files, so docs is row 0 even though "a.txt" sorts before
			// "docs" alphabetically.
			TreeItem docs = remoteTree.getItem(0), a = remoteTree.getItem(1);
			assertEquals("docs", docs.getText(0));
			assertEquals("(dossier)", docs.getText(1));
			assertEquals("a.txt", a.getText(0));
			// a.txt holds the five bytes of "hello", shown in the client's "o" unit.
			assertEquals("5 o", a.getText(1));
			assertFalse(a.getText(2).isEmpty());
			assertEquals("owner (group)", a.getText(3));
		});
		expand(remoteTree, child(remoteTree, "docs"));
		until(() -> child(child(remoteTree, "docs"), "my notes.txt") != null);
		assertEquals("/docs", ui(remoteText::getText));
		// the root refreshed twice: its items and their icons are released each time
		rightClick(remoteTree, null, "Rafraîchir");
		until(() -> remoteText.getText().equals("/") && child(remoteTree, "a.txt") != null);
		// Written after the first refresh so the second one can only show z.txt by really listing
		// the folder again.
		Files.write(new File(served, "z.txt").toPath(), "z".getBytes());
		rightClick(remoteTree, null, "Rafraîchir");
		until(() -> child(remoteTree, "z.txt") != null);
		// two folders expanded at once each get their own files, though the first one is slow
		new File(served, "pics").mkdir();
		Files.write(new File(served, "pics/p.txt").toPath(), "p".getBytes());
		rightClick(remoteTree, null, "Rafraîchir");
		until(() -> child(remoteTree, "pics") != null);
		// Holds up the handler of the message reporting the /docs listing by 300 ms, giving the
		// pics listing the chance to finish first.
		Message.MessageListener slow = new Message.MessageListener() {
			public void received(String m) {
				if (m.endsWith("\"/docs\" réussi.")) try { Thread.sleep(300); } catch (InterruptedException e) { }
			}
			public void receivedError(String m) { }
		};
		Message.addMessageListener(slow);
		// Both expansions happen in one UI call, so the second request is made before the first
		// listing has returned.
		run(() -> {
			expand(remoteTree, child(remoteTree, "docs"));
			expand(remoteTree, child(remoteTree, "pics"));
		});
		until(() -> child(child(remoteTree, "docs"), "my notes.txt") != null && child(child(remoteTree, "pics"), "p.txt") != null);
		Message.removeMessageListener(slow);
		rightClick(remoteTree, null, "Rafraîchir");
		until(() -> remoteText.getText().equals("/"));
	}

	@Test
	@Order(6)
	void browseLocal_listsTheFolderAndMakesItTheTarget() throws Exception {
		TreeItem dir = localDir();
		assertNotNull(child(dir, "l.txt"));
		assertEquals(local.getAbsolutePath(), ui(localText::getText));
	}

	@Test
	@Order(7)
	void download_writesTheFileIntoTheLocalTarget() throws Exception {
		key(remoteTree, child(remoteTree, "a.txt"), SWT.CR, '\r');
		// Column 4 holds the transfer state; this is the first transfer, so it is row 0.
		until(() -> table.getItemCount() == 1 && table.getItem(0).getText(4).equals("Terminé"));
		assertEquals("hello", new String(read(new File(local, "a.txt"))));
	}

	@Test
	@Order(8)
	void upload_storesTheFileInTheCurrentRemoteFolder() throws Exception {
		key(localTree, child(localDir(), "l.txt"), SWT.CR, '\r');
		until(() -> table.getItemCount() == 2 && table.getItem(1).getText(4).equals("Terminé"));
		assertEquals("local", new String(read(new File(served, "l.txt"))));
	}

	@Test
	@Order(9)
	void transferQueue_pausesResumesAndDeletes() throws Exception {
		Files.write(new File(served, "big.bin").toPath(), data);
		rightClick(remoteTree, null, "Rafraîchir");
		until(() -> child(remoteTree, "big.bin") != null);
		key(remoteTree, child(remoteTree, "big.bin"), SWT.CR, '\r');
		// Waits until the third transfer has sent some bytes, so the pause below interrupts it
		// part way.
		until(() -> table.getItemCount() == 3 && lastTransfert().tsk.getTotalBytesSent() > 0);
		TransfertItem ti = lastTransfert();
		rightClick(table, ti, "Mettre en pause");
		until(() -> ti.getText(4).equals("Arrêté"));
		// Stopped before the end, the local file is only partly written, and resuming must
		// complete it to the exact bytes.
		assertTrue(ti.tsk.getTotalBytesSent() < data.length);
		rightClick(table, ti, "Reprendre");
		until(() -> ti.getText(4).equals("Terminé"));
		assertArrayEquals(data, read(new File(local, "big.bin")));
		rightClick(table, ti, "Supprimer");
		// Deleting the transfer removes its row, leaving the two earlier transfers.
		assertEquals(2, ui(table::getItemCount));
		// a state change still queued for an item deleted meanwhile
		run(() -> {
			TransfertItem first = (TransfertItem) table.getItem(0);
			// The state change and the disposal happen in the same UI call, so any UI update the
			// change queues runs after the item is gone; the program thread must survive it.
			first.setEtat("Terminé");
			first.dispose();
		});
		// Gives queued UI work time to run before checking that the program is still alive.
		Thread.sleep(500);
		assertTrue(program.isAlive());
		assertEquals(1, ui(table::getItemCount));
	}

	@Test
	@Order(10)
	void newFolder_isMadeRemotelyAndLocally() throws Exception {
		rightClick(remoteTree, null, "Nouveau dossier");
		answer("Nouveau dossier", "made");
		until(() -> child(remoteTree, "made") != null);
		assertTrue(new File(served, "made").isDirectory());

		TreeItem dir = localDir();
		rightClick(localTree, dir, "Nouveau dossier");
		answer("Nouveau dossier", "lmade");
		until(() -> child(dir, "lmade") != null);
		assertTrue(new File(local, "lmade").isDirectory());

		// on the empty area of the local tree, the folder goes to the root
		run(() -> {
			// Collapsing the root clears the local target, so a folder made from the empty area
			// goes to the root.
			Event e = new Event();
			e.item = localTree.getItem(0);
			localTree.notifyListeners(SWT.Collapse, e);
		});
		// A unique name avoids clashing with anything already at the root; since the root may not
		// be writable, the trace error counts as an outcome too.
		String name = "client_ftp_test_" + System.nanoTime();
		File made = new File(File.listRoots()[0], name);
		rightClick(localTree, null, "Nouveau dossier");
		answer("Nouveau dossier", name);
		until(() -> made.isDirectory() || trace.getText().contains("Impossible de créer le dossier \"" + name));
		made.delete();

		// the same question window, asked twice, waits for each answer
		AskWindow aw = new AskWindow("Question", "?", "");
		String[] r = new String[2];
		// Both questions run on one thread, so the second Ask only opens its window after the
		// first answer has been given.
		Thread t = new Thread(() -> { r[0] = aw.Ask(); r[1] = aw.Ask(); });
		t.start();
		answer("Question", "un");
		answer("Question", "deux");
		t.join(5000);
		// Only the second answer is checked; it shows the window was shown again and waited for
		// the new value.
		assertEquals("deux", r[1]);
	}

	@Test
	@Order(11)
	void rename_onTheServerAndOnDisk() throws Exception {
		rename(remoteTree, remoteTree, "z.txt", "y.txt");
		assertTrue(new File(served, "y.txt").isFile());
		assertFalse(new File(served, "z.txt").exists());

		rename(localTree, localDir(), "l.txt", "m.txt");
		assertTrue(new File(local, "m.txt").isFile());
		assertFalse(new File(local, "l.txt").exists());
	}

	@Test
	@Order(12)
	void delete_removesFoldersRecursivelyAndFiles() throws Exception {
		FileTreeItem docs = (FileTreeItem) child(remoteTree, "docs");
		// deleteFile runs on the UI thread and the item is disposed once the deletion has
		// finished; docs is not empty, so it holds a file and a subfolder.
		run(docs::deleteFile);
		until(docs::isDisposed);
		assertFalse(new File(served, "docs").exists());

		FileTreeItem m = (FileTreeItem) child(localDir(), "m.txt");
		run(m::deleteFile);
		until(m::isDisposed);
		assertFalse(new File(local, "m.txt").exists());
	}

	@Test
	@Order(13)
	void about_opensTheAboutWindow() throws Exception {
		menu("?", "À propos");
		until(() -> shell("À propos") != null);
		run(() -> {
			assertEquals("Client FTP", find(shell("À propos"), Label.class).get(0).getText());
			shell("À propos").close();
		});
	}

	@Test
	@Order(14)
	void clearTrace_emptiesIt() throws Exception {
		assertFalse(ui(trace::getText).isEmpty());
		rightClick(trace, null, "Effacer le texte");
		assertEquals("", ui(trace::getText));
	}

	@Test
	@Order(15)
	void disconnect_sendsQuitAndEmptiesTheRemotePane() throws Exception {
		// Cleared so the QUIT found afterwards can only come from this disconnection.
		sent.clear();
		menu("Connexion", "Déconnexion");
		until(() -> remoteText.getText().equals("Aucune connexion") && remoteTree.getItemCount() == 0);
		assertTrue(sent.contains("QUIT"));
		// local folders are still made once disconnected
		rightClick(localTree, localDir(), "Nouveau dossier");
		answer("Nouveau dossier", "after");
		until(() -> new File(local, "after").isDirectory());
	}

	@Test
	@Order(16)
	void quit_disconnectsAndEndsTheProgram() throws Exception {
		quickConnect();
		until(() -> child(remoteTree, "a.txt") != null);
		sent.clear();
		run(shell::close);
		// Closing the main window must stop the whole program thread, waited for up to twenty
		// seconds.
		program.join(20000);
		assertFalse(program.isAlive());
		assertTrue(sent.contains("QUIT"));
	}
}
