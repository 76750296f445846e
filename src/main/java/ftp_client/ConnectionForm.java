/*
 * Lets the user pick, edit, delete or add saved FTP connections and returns the chosen one to the
 * calling thread. Show builds the window on the SWT UI thread and blocks on a semaphore that the
 * close handler releases. Row 0 of the table is a "<Nouveau>" placeholder, so table row i stands
 * for ftps entry i-1. Selecting a row fills the four fields through refreshValues, and validate or
 * delete change ftps and write the whole list back through ConnectionManager.
 */
package ftp_client;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ConnectionForm {

    /**
     * Holds one permit while no dialog is shown; Show keeps it for the dialog's lifetime.
     */
    private Semaphore s;
    /**
     * Stays null unless the dialog closes through validate with "Se connecter en quittant" ticked.
     */
    private FTPInfo DialogResult;

    /**
     * The caller's own list is kept, so changes made here are seen by the caller.
     */
    ArrayList<FTPInfo> ftps;

	private Shell sShell = null;//  @jve:decl-index=0:visual-constraint="107,43"
	private Group group = null;
	private Group group1 = null;
	private LabelText TBaddress =  null;
	private LabelText TBport = null;
	private LabelText TBuser = null;
	private LabelText TBpassword = null;
	private Table table = null;
	private Button button = null;
	private Button button1 = null;
	private Button checkBox = null;
	private Button checkBox1 = null;
	private Button checkBox2 = null;
	
	public ConnectionForm(ArrayList<FTPInfo> ftps) {
        s = new Semaphore(0);s.release();
        if(null!=ftps) this.ftps=ftps;
        else this.ftps=new ArrayList<FTPInfo>();
	}

    public boolean isDisposed()
    {
        if(sShell==null || sShell.isDisposed())return true;
        return false;
    }

    /**
     * Returns null when the window is closed without validating. It blocks, so it must not be
     * called on the UI thread.
     */
    public FTPInfo Show()
    {
        DialogResult=null;
        try { s.acquire();
            Display.getDefault().asyncExec(new Runnable(){public void run(){
                createSShell();
                refreshList();
                sShell.open();
            }});
            s.acquire();
        } catch (InterruptedException e1) { }
        s.release();
        return DialogResult;
    }
	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		sShell = new Shell(Display.getDefault(),SWT.MIN);
        sShell.setText("Gestionnaire de connexions");

        createGroup();
		createGroup1();

		sShell.setLayout(null);
		sShell.setSize(new Point(423, 315));
		sShell.addShellListener(new ShellAdapter() {
		public void shellClosed(ShellEvent e) {
			s.release();
		}});
	}

	/**
	 * This method initializes group	
	 *
	 */
	private void createGroup() {
		group = new Group(sShell, SWT.NONE);
		group.setText("Connexions enregistrées");
		group.setBounds(new Rectangle(0, 0, 234, 287));
		group.setLayout(null);

		table = new Table(group, SWT.NONE);
		table.setHeaderVisible(true);
		table.setLinesVisible(false);
		table.setBounds(new Rectangle(3, 15, 226, 235));
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(0==table.getSelectionCount())return;
				refreshValues();
			}
		});

		for(int i=0;i<2;++i)new TableColumn(table,SWT.NONE);
		table.getColumn(0).setText("Serveur");
		table.getColumn(1).setText("Utilisateur");
		// Each of the two columns gets half the table's 226-pixel width, 113 pixels.
		for(int i=0;i<2;++i)
			table.getColumn(i).setWidth(table.getSize().x/2);


		// Enter validates the current field values and always closes; Delete removes the selected
		// saved connection.
		table.addKeyListener(new KeyAdapter() {
			@Override public void keyPressed(KeyEvent e) {
				if(0==table.getSelectionCount())return;
				if(e.character=='\r')
				{
					validate(true);
				}
				else if(e.character==SWT.DEL)
				{	
					delete();
				}
			}
		});


		button1 = new Button(group, SWT.NONE);
		button1.setText("Supprimer");
		button1.setBounds(new Rectangle(4, 252, 225, 31));
		button1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
                delete();
            }
		});
	}

	/**
	 * This method initializes group1	
	 *
	 */
	private void createGroup1() {
		group1 = new Group(sShell, SWT.NONE);
		group1.setText("Nouvelle connexion");
		group1.setBounds(new Rectangle(238, 0, 177, 287));
		group1.setLayout(null);
		TBaddress = new LabelText(group1, "Adresse du serveur");
		TBaddress.setBounds(new Rectangle(3, 50, 171, 24));
		TBaddress.addModifyListener(verifIfItsOk);
		TBaddress.addKeyListener(keyValidate);
		TBport = new LabelText(group1, "Port du serveur (21 par défaut)");
		TBport.setBounds(new Rectangle(3, 75, 171, 24));
		TBport.addKeyListener(keyValidate);
		TBuser = new LabelText(group1, "Nom d'utilisateur");
		TBuser.setBounds(new Rectangle(3, 115, 171, 24));
		TBuser.addModifyListener(verifIfItsOk);
		TBuser.addKeyListener(keyValidate);
		TBpassword = new LabelText(group1, "Mot de passe",true);
		TBpassword.setBounds(new Rectangle(3, 140, 171, 24));
		TBpassword.addModifyListener(verifIfItsOk);
		TBpassword.addKeyListener(keyValidate);

        // The save and connect boxes start ticked but disabled. verifIfItsOk enables them once
        // address, user and password are all filled; the port is optional.
        checkBox = new Button(group1, SWT.CHECK);
        checkBox.setText("Enregistrer les données");
        checkBox.setBounds(new Rectangle(4, 180, 171, 20));
        checkBox.setSelection(true);
        checkBox.setEnabled(false);
        
        checkBox2 = new Button(group1, SWT.CHECK);
        checkBox2.setBounds(new Rectangle(4, 200, 150, 20));
        checkBox2.setText("Ne pas quitter en validant");
        
        checkBox1 = new Button(group1, SWT.CHECK);
        checkBox1.setText("Se connecter en quittant");
        checkBox1.setBounds(new Rectangle(4, 220, 171, 20));
        checkBox1.setSelection(true);
        checkBox1.setEnabled(false);

        button = new Button(group1, SWT.NONE);
        button.setText("Enregistrer");
        button.setBounds(new Rectangle(4, 252, 171, 31));
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                validate(false);
            }
        });
	}

	/**
	 * Runs on every edit of the three required fields; the connect box mirrors the save box's
	 * enabled state.
	 */
	ModifyListener verifIfItsOk = new ModifyListener(){
		public void modifyText(ModifyEvent e){
			checkBox.setEnabled(TBuser.getText().length()>0 && 
                    TBpassword.getText().length()>0 && 
                    TBaddress.getText().length()>0);
			checkBox1.setEnabled(checkBox.isEnabled());
		}
	};
	KeyAdapter keyValidate = new KeyAdapter(){
		@Override public void keyPressed(KeyEvent e) {
            if(e.character=='\r')
                validate(true);
		}
	};
	void refreshList()
	{
		table.removeAll();
		TableItem ti = new TableItem(table,SWT.NONE);
		ti.setText(new String[]{"<Nouveau>"});
		// Stripes rows by the count after adding: the first row gives count 1, which is odd, so it
		// is tinted; the second gives 2, which is white.
		ti.setBackground(table.getItemCount()%2==1?
			new Color(Display.getCurrent(),245,245,255):
			new Color(Display.getCurrent(),255,255,255));
		for(FTPInfo fi: ftps)
		{
			ti  = new TableItem(table,SWT.NONE);
			ti.setText(new String[]{fi.address+":"+fi.port,fi.user});
			ti.setBackground(table.getItemCount()%2==1?new Color(Display.getCurrent(),245,245,255):new Color(Display.getCurrent(),255,255,255));
			
		}
	}
	/**
	 * forcequit closes even when "Ne pas quitter en validant" is ticked, as Enter does. The
	 * Enregistrer button passes false, so the window can stay open.
	 */
	public void validate(boolean forcequit)
	{
		if(TBaddress.getText().length()==0 || TBuser.getText().length()==0 || TBpassword.getText().length()==0)return;
		// An empty or non-numeric port falls back to 21; "" and "abc" both give 21.
		int port=21;
		try {port=Integer.parseInt(TBport.getText());}
		catch (Exception e) {}
		FTPInfo fi = new FTPInfo(TBaddress.getText(),port,TBuser.getText(), TBpassword.getText());
		// No selection (-1) or the placeholder row adds a new entry, skipped if an equal one
		// exists. A saved row is replaced at index-1.
		if(checkBox.getSelection()&& table.getSelectionIndex()<1)
			ConnectionManager.addFTPInfo(ftps,fi);
		else if(checkBox.getSelection() && table.getSelectionIndex()>=1)
			ConnectionManager.changeFTPInfo(ftps,table.getSelectionIndex()-1,fi);
		
		
		// The list is written even when nothing was added or replaced.
		ConnectionManager.writeFTPInfos(ftps);
		
		if(forcequit||!checkBox2.getSelection())
		{
			// Closing fires shellClosed, which releases the semaphore so Show returns
			// DialogResult.
			if(this.checkBox1.getSelection())this.DialogResult=fi;
			sShell.close();
			this.sShell.dispose();
		}
		else		
			refreshList();
			
	}

	void delete() {
		if(0==table.getSelectionCount())return;
		int idx = table.getSelectionIndex();
		// Row 0 is the placeholder and has no ftps entry.
		if(idx==0)return;
		table.remove(idx);
		// Row idx and entry idx-1 are removed together to keep the offset of one.
		ftps.remove(idx-1);
		ConnectionManager.writeFTPInfos(ftps);
		// The placeholder always remains, so this asks for row 1, the first saved connection.
		// refreshValues then fills or clears the fields to match the selection.
		table.select(Math.min(table.getItemCount(),1));
		this.refreshValues();
	}
	void refreshValues()
	{
		int idx = table.getSelectionIndex();
		// Both -1 (no selection) and 0 (placeholder) clear the fields for a new connection.
		if(idx<=0)
		{
			TBaddress.setText("");
			TBport.setText("");
			TBuser.setText("");
			TBpassword.setText("");
		}
		else
		{
			FTPInfo fi = ftps.get(idx-1);
			this.TBaddress.setText(fi.address);
			TBport.setText(""+fi.port);
			TBuser.setText(fi.user);
			TBpassword.setText(fi.password);
		}
	}
	/**
	 * Does nothing before the window exists or after it is closed.
	 */
	public void Activate()
	{
        if(sShell!=null&&!sShell.isDisposed())
		sShell.setActive();
	}
}  //  @jve:decl-index=0:visual-constraint="10,10"
