/*
 * Static Swing helpers shared by the viewer. They build borderless toolbars and fixed-size 26×26
 * action buttons, pick a parameter editor from a Parameter's flags and type, find an owner window
 * and build modal dialogs on it, order dialog buttons by platform convention, and turn a string
 * into a hex-encoded XOR form. The methods share no mutable state. encodeValue relies on
 * toUtf8Bytes and toHex, and createDialog relies on findWindow, which falls back to Log2's hidden
 * frame.
 */
package com.inet.viewer;

import com.inet.ui.controls.DropDownToolBar;
import com.inet.viewer.messages.Messages;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * this class includes some swing helper methods
 */
public class SwingUtil extends Log2 {
	/**
	 * Number of hex digits.
	 */
	public static final int HEX_RADIX_UNUSED_LENGTH = 16;

	/**
	 * Hex digits.
	 */
	private final static String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

	/**
	 * Version prefix.
	 */
	public final static String VERSION_PREFIX = "00";

	/**
	 * Creates a new button with the given action (and set value)
	 * @param action the action to be set
	 * @return s button with the configured action settings
	 */
	public static JButton createToolButton(Action action) {
		// The JButton constructor takes its icon, tooltip and similar properties from the action;
		// configureButton then clears the text and fixes the size.
		JButton b = new JButton(action);
		configureButton(b, action);
		return b;
	}

	/**
	 * Creates a new toggle button with the given action (and set value)
	 * @param action the action to be set
	 * @return s toggle button with the configured action settings
	 */
	public static JToggleButton createToggleButton(Action action) {
		JToggleButton b = new JToggleButton(action);
		configureButton(b, action);
		return b;
	}

	/**
	 * General button configurations, including sizes, name and text
	 * @param butt the button to be configured
	 * @param action the action to be set
	 */
	private static void configureButton(AbstractButton butt, Action action) {
		// The component name comes from the action's command key. The cast fails with
		// ClassCastException if that value is not a String, and a missing key leaves the name
		// null.
		butt.setName((String) action.getValue(Action.ACTION_COMMAND_KEY));
		// Clearing the text after construction overrides the action's name, so the button shows
		// only its icon.
		butt.setText("");
		butt.setRolloverEnabled(true);
		// Preferred, minimum and maximum sizes are all 26×26, so toolbar layouts can neither
		// stretch nor shrink the button.
		butt.setPreferredSize(new Dimension(26, 26));
		butt.setMinimumSize(new Dimension(26, 26));
		butt.setMaximumSize(new Dimension(26, 26));
	}

	/**
	 * it creates a DropDownToolBar with the given items and sets the given main item from the list as the current selected one<br>
	 * a main item is used to show the three parts in the DropDownToolbar
	 *
	 * @param items to the list of items<br>
	 * 			    of type: javax.swing.Action
	 * @param mainItem to the item that is selected (must be one of the list)
	 *
	 * @return the DropDown Toolbar
	 *
	 * @see com.inet.ui.controls.DropDownToolBar
	 */
	static DropDownToolBar createSelector(ArrayList items, Action mainItem) {
		return new DropDownToolBar(items, mainItem);
	}

	/**
	 * helper to create the general toolbar. The toolbar does not have a border, is not floatable and supports rollover buttons
	 *
	 * @return a new tool bar
	 */
	static JToolBar createToolBar() {
		// Every sub-toolbar of the viewer is made here so they share one look: fixed in place,
		// rollover effects on buttons, a transparent background and no border of their own.
		final JToolBar newToolBar = new JToolBar();
		newToolBar.setFloatable(false);
		newToolBar.setRollover(true);
		newToolBar.setOpaque(false);
		newToolBar.setBorderPainted(false);
		newToolBar.setBorder(null);
		return newToolBar;
	}

	/**
	 * The order of checks matters. A no-value parameter always gets a ValueListPanel, even if it
	 * is also a range. A range gets a DateEditor only when its reduced type is DATE or DATETIME
	 * and isFromDefault is true, and a RangeValuePanel otherwise. Everything else falls through to
	 * createEditor with edit set to false.
	 */
	public static ParameterEditor createParameterEditor(JDialog parent, Parameter parameter) {
		if (parameter.isNoValue()) {
			return new ValueListPanel(parent, parameter);
		} else if (parameter.isRange()) {
			// The type is reduced modulo 128 before comparing, so a type of 137 compares as 9; the
			// switch in createEditor uses the unreduced value.
			int type = parameter.getType() % 128;
			if ((type == Parameter.DATE || type == Parameter.DATETIME) && parameter.isFromDefault()) {
				return new DateEditor(parent, parameter);
			}
			return new RangeValuePanel(parent, parameter);
		}
		return createEditor(parent, parameter, false);
	}

	/**
	 * creates the editor for one parameter and returns a ParameterEditor instance. With the help of the parameter type it returns one of:<br>
	 * - DateTimeDialog<br>
	 * - BooleanDialog <br>
	 * - InputPanel
	 * <br>
	 * Attention: This method is AWT specific!
	 *
	 * @param parent to the parent dialog
	 * @param parameter to the parameter to be edited
	 * @param edit to true if the parameter already has a value
	 *
	 * @return the desired ParameterEditor
	 */
	public static InputPanel createEditor(JDialog parent, Parameter parameter, boolean edit) {
		// Types 9, 10 and 15 get a DateTimeDialog and 8 a BooleanDialog; 6, 7 and every other
		// value get a plain InputPanel. Because the return type is InputPanel, BooleanDialog and
		// DateTimeDialog are subclasses of it.
		switch (parameter.getType()) {
			case 6:
			case 7:
				return new InputPanel(parent, parameter, edit);
			case 8:
				return new BooleanDialog(parent, parameter);
			case 9:
				return new DateTimeDialog(parent, parameter, edit);
			case 10:
			case 15:
				return new DateTimeDialog(parent, parameter, edit);
			default:
				return new InputPanel(parent, parameter, edit);
		}
	}

	/**
	 * returns the nearest parent frame
	 * @param component which parent frame is the subject of search
	 * @return the nearest parent frame
	 */
	public static final Window getParentWindow(Component component) {
		// Climbs the parent chain recursively. A component with no Frame or Dialog ancestor ends
		// at null and gets the JOptionPane root frame, so the result is never null. A Window that
		// is neither a Frame nor a Dialog is passed over and its parent is checked.
		if (component == null) {
			return JOptionPane.getRootFrame();
		}
		if ((component instanceof Frame) || (component instanceof Dialog)) {
			return (Window) component;
		}
		return getParentWindow(component.getParent());
	}

	public static JDialog createDialog(Component parent, String title) {
		// findWindow yields a Frame or Dialog ancestor, or Log2's hidden frame; the else branch
		// treats anything that is not a Frame as a Dialog.
		Window w = findWindow(parent);
		final JDialog ret;
		if (w instanceof java.awt.Frame) {
			// The constructor's modal flag is false only when the hidden frame is the owner, but
			// the setModal(true) below makes every returned dialog modal.
			ret = new JDialog((Frame) w, title, w != Log2.hiddenFrame);
		} else {
			ret = new javax.swing.JDialog((Dialog) w, title, true);
		}
		ret.setModal(true);
		return ret;
	}

	/**
	 * Get default parent for dialog - ether the nearest parent frame or dialog or the taskbar window
	 */
	public static Window findWindow( Component parent ) {
		Component win = parent;
		while (win != null ){
			if ((win instanceof java.awt.Frame) || (win instanceof java.awt.Dialog)){
				// The parent itself counts when it is a Frame or Dialog. addNotify creates the
				// native peer of a window that was never shown or packed, so it can serve as an
				// owner.
				if(!win.isDisplayable()){
					win.addNotify();
				}
				return (Window) win;
			}
			win = win.getParent();
		}
		// Reached when there is no Frame or Dialog ancestor, including for a null parent.
		return Log2.getHiddenFrame();
	}
	
	public static void sortButtons(JButton[] buttons) {
		// Sorts in place. Prev ranks 1, Next ranks 2, and OK and Cancel take 3 and 4; on a Mac, or
		// when the look and feel sets OptionPane.isYesLast, OK moves after Cancel. Example: [OK,
		// Cancel, Next] sorts to [Next, OK, Cancel] without isYesLast and to [Next, Cancel, OK] on
		// a Mac.
		Arrays.sort(buttons, new Comparator() {
			private boolean isMac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");
			private final boolean yesIsLast = isMac || UIManager.getBoolean("OptionPane.isYesLast");
			private final String okText = Messages.getMsg("ok");
			private final String cancelText = Messages.getMsg("cancel");
			private final String NEXT_PROMPT = "NextPrompt";
			private final String PREV_PROMPT = "PrevPrompt";

			private int buttonOrder(JButton button) {
				String text = button.getText();
				// OK and Cancel are recognised by their localized label text, Next and Prev by the
				// component name.
				if (okText.equals(text)) {
					return yesIsLast ? 4 : 3;
				}
				if (cancelText.equals(text)) {
					return yesIsLast ? 3 : 4;
				}
				if (NEXT_PROMPT.equals(button.getName())) {
					return 2;
				}
				if (PREV_PROMPT.equals(button.getName())) {
					return 1;
				}
				return -1;
			}

			public int compare(Object o1, Object o2) {
				int order1 = buttonOrder((JButton) o1);
				int order2 = buttonOrder((JButton) o2);
				// A button with no rank (-1) compares equal to every other button.
				if (order1 == -1 || order2 == -1) {
					return 0;
				}
				// Ranks lie between 1 and 4, so the subtraction cannot overflow.
				return order1 - order2;
			}
		});
	}

	 /**
     * This method encrypts a string with a random XOR key and returns the
     * prefix, the key and the encrypted text as a hex string.
     * 
     * @param text string
     *            to the text to encrypt
     * @return string
     */
	public static String encodeValue(String text) {
		// A null text encodes to the empty string, not to a prefixed value.
		if (text == null) {
			return "";
		}

		int keylen = 15;
		byte[] key = new byte[keylen + 1];
		// A fresh Random per call means the same text encodes differently each time.
		Random r = new Random();
		r.nextBytes(key);
		// round the text length plus the 2 byte length header up to a multiple of 16
		byte[] toDecrypt = toUtf8Bytes(text);
		// Example: a 5-byte UTF-8 text needs 7 bytes with the header; 7 + 14 = 21, and masking off
		// the low four bits gives a 16-byte buffer.
		byte[] text2 = new byte[((toDecrypt.length + 2 + (keylen - 1)) & 0x7ffffff0)];
		// Filling the whole buffer first leaves random padding after the copied text.
		r.nextBytes(text2);
		for (int i = 0; i < 2; i++) {
			// Bytes 0 and 1 hold the text length, low byte first, so a length of 300 is stored as
			// 44 and then 1.
			text2[i] = (byte) (toDecrypt.length >> (i * 8));
		}
		System.arraycopy(toDecrypt, 0, text2, 2, toDecrypt.length);
		// XOR-encrypt text
		byte block = 0;
		for (int i = 0; i < text2.length; i++) {
			byte tmp = text2[i];
			// Each output byte is the plaintext byte XOR the previous plaintext byte (0 for the
			// first) XOR a key byte. tmp keeps the plaintext so that the chain uses original
			// values, not encoded ones.
			text2[i] = (byte) ( text2[i] ^ block ^ key[i%keylen]);
			block = tmp;
		}
		// The result is the two-character prefix, 32 hex characters of key, then two hex
		// characters per buffer byte; a 5-byte text gives 2 + 32 + 32 = 66 characters.
		return VERSION_PREFIX + toHex(key) + toHex(text2);
	}

	/**
	 * Returns the byte array as a hex string.
	 * 
	 * @param bytes byte array.
	 * @return a hex string.
	 */
	private static String toHex(final byte[] bytes) {
		StringBuffer temp = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 15 after the shift drops the sign bits Java spreads on negative bytes.
			// Byte -1 shifts to -1, masks to 15 and becomes "F", so it prints as "FF".
			temp.append(HEX_DIGITS[(bytes[i] >> 4) & (HEX_RADIX_UNUSED_LENGTH - 1)]);
			temp.append(HEX_DIGITS[bytes[i] & (HEX_RADIX_UNUSED_LENGTH - 1)]);
		}
		return temp.toString();
	}
	public static byte[] toUtf8Bytes(String text) {
		if (text == null) {
			return null;
		}
		try {
			// A null text returns null. If the UTF8 charset name is rejected, the platform default
			// charset is used instead.
			return text.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}





}
