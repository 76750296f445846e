/*
 * Asks the user for one line of text in a small window and hands the answer back to the calling
 * thread. Ask posts window creation to the SWT UI thread, then blocks on a semaphore until the
 * window's close handler releases it. Valider or Enter store the text in rslt, while Annuler,
 * Escape or closing the window leave rslt null. The same semaphore makes a second Ask on this
 * object wait until the first dialog has closed.
 */
package ftp_client;

import java.util.concurrent.Semaphore;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AskWindow {
	String title;
	String message;
	String valeur;
	String rslt;
	/**
	 * Initial text selection range; -1,-1 means select everything.
	 */
	int selectStart,selectEnd;
	private Shell sShell = null;  //  @jve:decl-index=0:visual-constraint="62,55"
	private Label label = null;
	private Text text = null;
	private Composite composite = null;
	private Button button = null;
	private Button button1 = null;
	Semaphore s;
	public AskWindow(String title, String message, String valeur)
	{
		init(title, message, valeur,-1, -1);
	}
	public AskWindow(String title, String message, String valeur,int selectStart, int selectEnd)
	{
		init(title, message, valeur,selectStart, selectEnd);
	}
	private void init(String title, String message, String valeur,int selectStart, int selectEnd)
	{
		// Starts with one permit, which Ask holds as a lock for the whole dialog.
		s = new Semaphore(0);s.release();
		rslt=null;
		this.title=title;
		this.message=message;
		this.valeur=valeur;
		this.selectStart=selectStart;
		this.selectEnd=selectEnd;
	}
	/**
	 * Must run off the SWT UI thread: the second acquire waits for shellClosed, which only the UI
	 * thread can run.
	 */
	public String Ask()
	{
		try { s.acquire(); } catch (InterruptedException e1) { }
		rslt=null;
		Display.getDefault().asyncExec(new Runnable(){public void run(){createSShell();sShell.open();}});
		try { s.acquire(); } catch (InterruptedException e1) { }
		// Gives the permit back so the next Ask can start.
		s.release();
		return rslt;
	}
	
	
	private void createSShell() {
		FillLayout fillLayout = new FillLayout();
		fillLayout.type = SWT.VERTICAL;
		sShell = new Shell(Display.getDefault(),SWT.MIN); 
		sShell.setText(title);
		sShell.setLayout(fillLayout);
		sShell.setSize(new Point(523, 111));
		sShell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				s.release();
			}
		});
		label = new Label(sShell, SWT.NONE);
		label.setText(message);
		text = new Text(sShell, SWT.BORDER);
		text.setText(valeur);
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// rslt is set before close, so it is in place when close wakes Ask.
				if(e.character=='\r')
				{rslt=text.getText();sShell.close();sShell.dispose();}
				else if(e.character==SWT.ESC)
				{sShell.close();sShell.dispose();}
			}
		});
		createComposite();
		// Example: value "notes.txt" with 0,5 selects "notes"; the defaults, or an empty or
		// reversed range, select the whole text.
		if(selectStart>=0&&selectStart<selectEnd)
			text.setSelection(selectStart, selectEnd);
		else text.selectAll();
	}
	private void createComposite() {
		composite = new Composite(sShell, SWT.NONE);
		composite.setLayout(new FillLayout());
		button1 = new Button(composite, SWT.NONE);
		button1.setText("Valider");
		button1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				rslt=text.getText();
				sShell.close();sShell.dispose();
			}
		});
		button = new Button(composite, SWT.NONE);
		button.setText("Annuler");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
					sShell.close();sShell.dispose();
			}
		});
	}

}
