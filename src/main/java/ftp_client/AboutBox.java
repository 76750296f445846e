/*
 * Shows a fixed-size "À propos" window with a large centered title and a text block below it,
 * placed with absolute bounds. The constructor builds and opens the window at once, and isDisposed
 * tells callers whether it is still on screen.
 */
package ftp_client;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AboutBox {

	private Shell sShell = null;  //  @jve:decl-index=0:visual-constraint="166,110"
	private Label label = null;
	private Label label1 = null;

	public AboutBox() {
		createSShell();
		sShell.open();
		
		
	}

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		sShell = new Shell(Display.getDefault(),SWT.MIN);
		sShell.setText("À propos");
		sShell.setLayout(null);
		sShell.setSize(new Point(368, 177));
		label1 = new Label(sShell, SWT.CENTER);
		label1.setText("Client FTP");
		label1.setBounds(new Rectangle(0, 0, 362, 74));
		// The font is created for this label alone, so the dispose listener below can free it when
		// the label goes away.
		final Font font = new Font(null,"TAHOMA",50,SWT.NONE);
		label1.setFont(font);
		label1.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
			}
		});
		label = new Label(sShell, SWT.NONE);
		label.setText("Projet JAVA de licence 3 CDA\nVersion	: 1.0\nAuteur	: Jean Dupont\nContact	: jdupont@mail.example");
		label.setBounds(new Rectangle(90, 78, 207, 65));
	}

	public boolean isDisposed()
	{
		// Also true before the window has been created.
		if(sShell==null || sShell.isDisposed())return true;
		return false;
	}

}  //  @jve:decl-index=0:visual-constraint="10,10"
