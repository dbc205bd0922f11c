/*
 * Shows a modal OK/Cancel prompt with a password field, titled with the data source name, and
 * returns the typed text only on OK.
 */
package com.inet.report.config.datasource.dialog;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks the user for the password of a data source.
 */
public class PasswordDialog {

	/**
	 * Not instantiable; only the static method is used.
	 */
	private PasswordDialog() {
	}

	/**
	 * Shows a modal dialog that asks for the password of a data source.
	 *
	 * @param parent the parent window, may be null
	 * @param dataSourceName the name of the data source
	 * @return the entered password, or null if the user cancelled
	 */
	public static String askPassword( Component parent, String dataSourceName ) {
		DialogMessages messages = DialogMessages.getInstance( Locale.getDefault() );
		JPasswordField field = new JPasswordField( 20 );
		int result = JOptionPane.showConfirmDialog( parent, new Object[] { messages.getMsg( "password" ), field }, dataSourceName,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE );
		// Cancel or closing the window gives null, while OK with an empty field gives an empty
		// string, not null.
		return result == JOptionPane.OK_OPTION ? new String( field.getPassword() ) : null;
	}
}
