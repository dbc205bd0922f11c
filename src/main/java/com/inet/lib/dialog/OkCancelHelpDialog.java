package com.inet.lib.dialog;

import com.inet.lib.core.ResourceManager;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * Ein Dialog mit den Buttons "OK", "Abbrechen" und "Hilfe".
 */
public class OkCancelHelpDialog extends BaseDialog {

	/**
	 * These must match the order of the array from createButtons and of createKeyStrokes.
	 */
	protected final static int OK_INDEX = 0;
	protected final static int CANCEL_INDEX = 1;
	protected final static int HELP_INDEX = 2;

	/**
	 * Standard-Konstruktor.
	 * @param title Titel des Dialoges
	 * @param owner <code>Frame</code>-Objekt, von dem der neue Dialog abhängt
	 */
	public OkCancelHelpDialog(String title, Frame owner, Icon defaultIcon) {
		// Unlike OkCancelDialog, the title header stays visible.
		super(title, owner, defaultIcon);
	}
	
	/**
	 * Standard-Konstruktor.
	 * @param title Titel des Dialoges
	 * @param owner <code>Frame</code>-Objekt, von dem der neue Dialog abhängt
	 * @param name logischer Name des Dialogs
	 */
	public OkCancelHelpDialog(String title, Frame owner, String name, Icon defaultIcon) {
		super(title, owner, name, defaultIcon);
	}

	/**
	 * Standard-Konstruktor.
	 * @param title Titel des Dialoges
	 * @param owner <code>Dialog</code>-Objekt, von dem der neue Dialog abhängt
	 */
	public OkCancelHelpDialog(String title, Dialog owner, Icon defaultIcon) {
		super(title, owner, defaultIcon);
	}
	
	/**
	 * Standard-Konstruktor.
	 * @param title Titel des Dialoges
	 * @param owner <code>Dialog</code>-Objekt, von dem der neue Dialog abhängt
	 * @param name logischer Name des Dialogs
	 */
	public OkCancelHelpDialog(String title, Dialog owner, String name, Icon defaultIcon) {
		super(title, owner, name, defaultIcon);
	}
	
	// von BaseDialog
	protected KeyStroke[] createKeyStrokes() {
		// Shift+Enter triggers OK, Escape triggers Cancel, and F1 triggers Help, in button index
		// order.
		return new KeyStroke[] {
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0) };
	}

	// von BaseDialog
	protected final JButton[] createButtons() {
		JButton buttonOk = new JButton(ResourceManager.getInstance().getMessage("inet.lib.ok"));
		JButton buttonCancel = new JButton(ResourceManager.getInstance().getMessage("inet.lib.cancel"));
		JButton buttonHelp = new JButton(ResourceManager.getInstance().getMessage("inet.lib.help"));
		
		buttonOk.setName("inet.lib.ok");
		buttonCancel.setName("inet.lib.cancel");
		buttonHelp.setName("inet.lib.help");
		
		return new JButton[] { buttonOk, buttonCancel, buttonHelp };
	}

	// von BaseDialog
	protected final void onButtonPressed(int index) {
		switch (index) {
			case OK_INDEX:
				ok();
				dispose();
				break;

			case CANCEL_INDEX:
				cancel();
				dispose();
				break;
				
			// Help leaves the dialog open. Only OK and Cancel dispose it.
			case HELP_INDEX:
				help();
				break;
		}
	}

	/**
	 * Wird ausgeführt, wenn der Dialog mit OK verlassen wird.
	 */
	protected void ok() {}

	/**
	 * Wird ausgeführt, wenn der Dialog abgebrochen wird.
	 */
	protected void cancel() {}
	
	/**
	 * Wird ausgeführt, wenn die Hilfe aufgerufen wird.
	 */
	protected void help() {}
	
	// von BaseDialog
	protected final void shutdown() {
		// Closing the window runs only the cancel hook. This override never calls dispose.
		cancel();
	}

	/**
	 * Aktiviert/deaktiviert den Button "OK"
	 * @param enabled true: Button aktivieren
	 */
	protected void setOkEnabled(boolean enabled) {
		getButton(OK_INDEX).setEnabled(enabled);
	}

	/**
	 * Aktiviert/deaktiviert den Button "Hilfe"
	 * @param enabled true: Button aktivieren
	 */
	protected void setHelpEnabled(boolean enabled) {
		// Disabling Help also blocks F1.
		getButton(HELP_INDEX).setEnabled(enabled);
	}
}
