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
 * Ein Basis-Dialog mit den Buttons OK und Abbrechen.
 */
public class OkCancelDialog extends BaseDialog {

	/**
	 * These must match the order of the array from createButtons and of the key strokes.
	 */
	private final static int OK_INDEX = 0;
	private final static int CANCEL_INDEX = 1;
	
	/**
	 * Standard-Konstruktor.
	 * @param title Titel des Dialoges
	 * @param owner <code>Frame</code>-Objekt, von dem der neue Dialog abhängt
	 */
	public OkCancelDialog(String title, Frame owner, Icon defaultIcon) {
		super(title, owner, defaultIcon);
		// This dialog type hides the title header.
		setHeaderVisible(false);
	}
	
	/**
	 * Standard-Konstruktor.
	 * @param title Titel des Dialoges
	 * @param owner <code>Frame</code>-Objekt, von dem der neue Dialog abhängt
	 * @param name logischer Name des Dialogs
	 */
	public OkCancelDialog(String title, Frame owner, String name, Icon defaultIcon) {
		super(title, owner, name, defaultIcon);
		setHeaderVisible(false);
	}

	/**
	 * Standard-Konstruktor.
	 * @param title Titel des Dialoges
	 * @param owner <code>Dialog</code>-Objekt, von dem der neue Dialog abhängt
	 */
	public OkCancelDialog(String title, Dialog owner, Icon defaultIcon) {
		super(title, owner, defaultIcon);
		setHeaderVisible(false);
	}
	
	/**
	 * Standard-Konstruktor.
	 * @param title Titel des Dialoges
	 * @param owner <code>Dialog</code>-Objekt, von dem der neue Dialog abhängt
	 * @param name logischer Name des Dialogs
	 */
	public OkCancelDialog(String title, Dialog owner, String name, Icon defaultIcon) {
		super(title, owner, name, defaultIcon);
		setHeaderVisible(false);
	}
	
	// von BaseDialog
	protected KeyStroke[] createKeyStrokes() {
		// Shift+Enter triggers OK and Escape triggers Cancel. The positions must match OK_INDEX
		// and CANCEL_INDEX.
		return new KeyStroke[] { KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK),
								 KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0) };
	}

	// von BaseDialog
	protected final JButton[] createButtons() {
		JButton buttonOk = new JButton(ResourceManager.getInstance().getMessage("inet.lib.ok"));
		JButton buttonCancel = new JButton(ResourceManager.getInstance().getMessage("inet.lib.cancel"));
		
		buttonOk.setName("inet.lib.ok");
		buttonCancel.setName("inet.lib.cancel");
		
		return new JButton[] { buttonOk, buttonCancel };
	}

	// von BaseDialog
	protected final void onButtonPressed(int index) {
		// OK and Cancel each run their hook and then dispose the dialog. Any other index is
		// ignored.
		switch (index) {
			case OK_INDEX:
				ok();
				dispose();
				break;

			case CANCEL_INDEX:
				cancel();
				dispose();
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
		// Disabling OK also blocks Shift+Enter, since key strokes for disabled buttons are
		// dropped.
		getButton(OK_INDEX).setEnabled(enabled);
	}
}
