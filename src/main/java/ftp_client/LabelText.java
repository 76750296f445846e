/*
 * Text field that shows a grey placeholder while empty and unfocused. The grey foreground doubles
 * as the flag that the placeholder is on screen, so getText then returns "". The focus listener
 * swaps the placeholder out and back through the raw super_ helpers.
 */
package ftp_client;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Class modeling a text field which shows a message (the creation text,
 * colorized) when not active (and without content), which disappears when
 * active.
 */
public class LabelText extends Text {

	private String texte;

	/**
	 * Both colors come from the current display, so construct this on the UI thread.
	 */
	private Color colorA = new Color(Display.getCurrent(), 0, 0, 0), // black
			colorB = new Color(Display.getCurrent(), 150, 150, 150); // grey

	public LabelText(Composite parent, String txt) {
		super(parent, SWT.BORDER);
		init(parent, txt);
	}

	public LabelText(Composite parent, String txt, boolean isPassword) {
		super(parent, SWT.BORDER | (isPassword ? SWT.PASSWORD : 0));
		init(parent, txt);
	}

	@SuppressWarnings("javadoc")
	private void init(Composite parent, String txt) {
		texte = txt;

		this.setText(texte);
		this.setForeground(colorB);

		this.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (LabelText.this.super_getText().length() == 0) {
					LabelText.this.setForeground(colorB);
					LabelText.this.super_setText(texte);
				}
			}

			public void focusGained(FocusEvent e) {
				if (LabelText.this.getForeground().equals(colorB)) {
					LabelText.this.setForeground(colorA);
					// Calls the raw setter, since the overridden setText("") would put the
					// placeholder straight back.
					LabelText.this.super_setText("");
				}
			}
		});
	}

	/**
	 * SWT rejects subclasses of Text unless this check is overridden.
	 */
	@Override
	protected void checkSubclass() {
		// just to disable the error checking
	}

	@Override
	public String getText() {
		// A field showing placeholder "Host" in grey reports "" here, not "Host".
		if (this.getForeground().equals(colorB)) return "";
		else return super.getText();
	}

	@Override
	public void setText(String text) {
		// only disabling if the result is empty
		if (text == null || text.isEmpty()) {
			this.setForeground(colorB);
			super.setText(texte);
		} else {
			this.setForeground(colorA);
			super.setText(text);
		}

	}

	private String super_getText() {
		return super.getText();
	}

	private void super_setText(String text) {
		super.setText(text);
	}

}
