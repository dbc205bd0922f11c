package com.inet.report.config.model;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A object that translates a message key and some parameters to a language
 * depending {@link String}.
 *
 */
public interface BundleTranslator {

	/**
	 * Resolves the given message in the given locale.
	 *
	 * @param key The key used to lookup in resource bundle.
	 * @param options Objects that are used to replace placeholders of the
	 *            resolved message.
	 * @param locale The locale resolve to message to.
	 * @return the resolved message, may be <code>null</code>.
	 */
    public String translate( String key, Locale locale, Object... options );

	/**
     * Resolves the given message in the given locale.
     *
     * @param key The key used to lookup in resource bundle.
     * @param locale The locale resolve to message to.
     * @param control the control to load the resource bundle
     * @param options Objects that are used to replace placeholders of the
     *            resolved message.
     * @return the resolved message, may be <code>null</code>.
     */
    public String translate( String key, Locale locale, ResourceBundle.Control control, Object... options );
}
