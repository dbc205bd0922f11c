package com.inet.report.config.datasource.dialog;

import com.inet.report.ReportHelper;
import com.inet.viewer.ErrorDialog;

import java.awt.Component;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Provides internationalized messages for the dialogs. Object arrays can be passed as parameters for text
 * fields. The results are created by using the java.text.MessageFormat class
 */
public class DialogMessages {

	/**
	 * One instance per language. Later locales with the same language reuse the first bundle.
	 */
	private static final Map<String, DialogMessages> cache = new HashMap<String, DialogMessages>(); // language => instance
	private final ResourceBundle bundle;

	private DialogMessages(Locale locale) {
		ResourceBundle bd = null;
		try {
			// The base name is this package plus ".DialogResources", loaded with this class's
			// loader. A missing bundle leaves bundle null.
			bd = ResourceBundle.getBundle(getClass().getPackage().getName() + '.' + "DialogResources", locale,
					getClass().getClassLoader());
		} catch (MissingResourceException e) {
			ReportHelper.printStackTrace(e);
		}
		bundle = bd;
	}

	/**
	 * Get the instance object for the specified locale (static constructor). One instance
	 * is cached per language.
	 * 
	 * @param locale
	 *            the Locale object for the UI
	 * @return DialogMessages the messages for the specified locale
	 */
	public static DialogMessages getInstance(Locale locale) {
		if (cache.get(locale.getLanguage()) == null) {
			cache.put(locale.getLanguage(), new DialogMessages(locale));
		}
		return cache.get(locale.getLanguage());
	}

	/**
	 * Get the message for the specified message key. The text to display can have fields,
	 * that are defined in the MessageFormat class from the java.text package. All occurrances
	 * of these fields are substituted with the information of the arg parameter.
	 * 
	 * @param key
	 *            the message key
	 * @param args
	 *            the text to replace fields
	 * @return String
	 */
	public String getMsg(String key, Object... args) {
		String message;
		try {
			// Any failure, including a null bundle or an unknown key, makes the key itself the
			// message.
			message = bundle.getString(key);
		} catch (Throwable t) {
			message = key;
		}

		try {
			// MessageFormat treats quotes and braces specially. For example, "it''s {0}" with "x"
			// gives "it's x". A malformed pattern leaves the text unformatted.
			message = MessageFormat.format(message, args);

		} catch (Exception ex) {
			// keep the unformatted message
		}
		return message;
	}

	/**
	 * Load an Icon, given a file name and file context.
	 * 
	 * @param name
	 *            name of a PNG or GIF image containing an icon
	 * @return an Icon object, or null if the icon could not be loaded
	 */
	public Icon getIcon(String name) {
		// Resolved relative to this class's package, under images/.
		URL imgURL = getClass().getResource("images/" + name);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			return null;
		}
	}

	/**
	 * Show an information message.
	 * 
	 * @param parent
	 *            a component for placing the message
	 * @param msg
	 *            message key
	 * @param args
	 *            arguments for the message
	 */
	public void showMessage(Component parent, String msg, Object... args) {
		String text = getMsg(msg, args);
		JOptionPane.showMessageDialog(parent, text, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Show an exception information dialog.
	 * 
	 * @param parent
	 *            a component for placing the exception
	 * @param e
	 *            the exception
	 */
	public void showError(Component parent, Throwable e) {
		// Logged before the dialog opens, so the trace is recorded even if the dialog blocks.
		ReportHelper.printStackTrace(e);
		ErrorDialog.show(parent, e);
	}
}
