/*
 * Looks up localized strings in the LanguageResources bundle and fills them in with MessageFormat.
 * On a missing bundle, missing key or formatting failure, no exception escapes; the methods
 * instead return fallback text wrapped in '$' signs. The bundle is requested again on every call.
 * formatMessageWithArg wraps a single value in an array and delegates to formatMessage.
 */
package com.inet.viewer.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------

	private static ResourceBundle getResourceBundle() {
		ResourceBundle resourceBundle;

		try {
			resourceBundle = ResourceBundle.getBundle( "com.inet.viewer.i18n.LanguageResources" );
		} catch( MissingResourceException mre ) {
			// A null bundle makes the callers' getString call fail, which their catch of Throwable
			// turns into fallback text.
			resourceBundle = null;
		}

		return resourceBundle;
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------

	public static String getMsg( String argKey ) {
		try {
			return getResourceBundle().getString( argKey );
		} catch( Throwable t ) {/* nop */}

		// For example, key "a.b" with no resource yields "$a.b$".
		String result = '$' + argKey + '$';

		return result;
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------

	public static String formatMessage( String argKey, Object argValues[] ) {
		String pattern;

		try {
			pattern = getResourceBundle().getString( argKey );
		} catch( Throwable t ) {
			// The fallback lists the key with all values. For example, key "k" with values 3 and
			// "x" becomes the pattern "k({0},{1})" and the text "$k(3,x)$".
			StringBuffer sb = new StringBuffer();

			sb.append( argKey );
			sb.append( '(' );
			// argValues must not be null, since both fallbacks read its length.
			for( int i = 0; i < argValues.length; i++ ) {
				if( i > 0 ) {
					sb.append( ',' );
				}
				sb.append( '{' );
				sb.append( i );
				sb.append( '}' );
			}
			sb.append( ')' );

			pattern = '$' + MessageFormat.format( sb.toString(), argValues ) + '$';
		}

		String result;

		try {
			result = MessageFormat.format( pattern, argValues );
		} catch( Throwable t ) {
			// On a formatting failure the result is '$', the exception text, '_', the key, the
			// comma-separated values in parentheses, and '$'.
			StringBuffer sb = new StringBuffer();

			sb.append( '$' ).append( t.toString() ).append( '_' ).append( argKey ).append( '(' );
			for( int i = 0; i < argValues.length; i++ ) {
				if( i > 0 ) {
					sb.append( ',' );
				}
				sb.append( argValues[i] );
			}
			sb.append( ')' ).append( '$' );

			result = sb.toString();
		}

		return result;
	}

	//--------------------------------------------------------------------------

	/**
	 * Formats a message that has only one argument value.
	 */
	public static String formatMessageWithArg( String argKey, Object argValue ) {
		// A single value still goes through the array form, so the same fallbacks apply.
		Object[] values = new Object[]{ argValue };
		return formatMessage( argKey, values );
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------

}
