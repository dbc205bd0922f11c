package com.inet.pdfc.model.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Access to the resource bundle with the resolving messages.
 */
public class Messages {

	/**
	 * The bundle is looked up on every call. A missing bundle gives null, and the resulting
	 * failure in getMsg is caught there.
	 */
	private static ResourceBundle loadBundle() {
		ResourceBundle rb;
		try {
			rb = ResourceBundle.getBundle(Messages.class.getPackage().getName()+".LanguageResources");
		} catch (MissingResourceException e) {
			rb =null;
		}
		return rb;
	}

	/**
	 * Generate the Translated msg with the given {@code msgID}
	 * @param msgID the message ID string to search for in the msg file
	 * @param msgParameter Optional parameter that get inserted in the message. Parameter are numbered from 0 to n
	 * @return the Translated msg or at least the {@code msgID} in '$...$' when the msgID is not found.
	 */
	public static String getMsg(String msgID, Object... msgParameter) {
	    String sMsg;
	    try {
	        // Any failure here, including a null bundle or a missing key, falls through to a
	        // placeholder.
	        sMsg = loadBundle().getString(msgID);
	    } catch (Throwable t) {
	        StringBuffer sb = new StringBuffer();
	        sb.append(msgID);
	        sb.append('(');
	        for (int i = 0; i < msgParameter.length; i++) {
	            if (i > 0) {
	                sb.append(',');
	            }
	            sb.append('{');
	            sb.append(i);
	            sb.append('}');
	        }
	        sb.append(')');
	        // With no entry, getMsg("X", 5, 7) yields "$X(5,7)$". The second formatting pass below
	        // leaves this text unchanged.
	        sMsg = "$" + MessageFormat.format(sb.toString(), msgParameter) + "$";
	    }
	    try {
	        // MessageFormat treats single quotes as escapes, so bundle texts need '' for a literal
	        // apostrophe.
	        sMsg = MessageFormat.format(sMsg, msgParameter);
	    } catch (Throwable t) {
	        StringBuffer sb = new StringBuffer();
	        // A formatting error returns "$<exception>_<key>(params)$" instead of throwing.
	        sb.append('$').append(t.toString()).append('_').append(msgID).append('(');
	        for (int i = 0; i < msgParameter.length; i++) {
	            if (i > 0) {
	                sb.append(',');
	            }
	            sb.append(msgParameter[i]);
	        }
	        sb.append(')').append('$');
	        sMsg = sb.toString();
	    }
	    return sMsg;
	}


	/**
	 * Get a translated resource with one parameter.
	 * @param key the message ID
	 * @param aKey additional parameter
	 * @return translated resource, the key in '$...$' if key has no entry in resourceBundle
	 */
	public static String translate( String key, Object aKey )
	{
	  return getMsg(key, aKey);
	}
}
