package com.inet.report.config.license;

import com.inet.report.config.model.BundleTranslator;
import com.inet.report.config.model.MessageBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Translator for the config messages.
 */
public class LicenseMessages {

    /**
     * Providers are asked in insertion order and the first non-null translation wins. The
     * constructor order is ConfigMessages, tooltips, client, then server.
     */
    private List<BundleTranslator> providers = new ArrayList<BundleTranslator>(8);

    private static LicenseMessages instance;

    /**
     * Package-private, so outside code obtains the shared instance through getInstance.
     */
    LicenseMessages() {
        ClassLoader classLoader = getClass().getClassLoader();
        addProvider(new MessageBundle("com.inet.report.config.structure.i18n.ConfigMessages", classLoader) ); //$NON-NLS-1$
        addProvider(new MessageBundle("com.inet.report.config.structure.i18n.ConfigMessagesTooltips", classLoader) ); //$NON-NLS-1$
        addProvider(new MessageBundle("com.inet.report.config.structure.i18n.ConfigClientMessages", classLoader) ); //$NON-NLS-1$
        addProvider(new MessageBundle("com.inet.report.config.structure.i18n.ConfigServerMessages", classLoader) ); //$NON-NLS-1$
    }

    /**
     * Translates the message.
     *
     * @param msgKey key
     * @param locale locale
     * @param params parameters
     * @return the translated msg, if no entry found a hint will be messed by $ sign
     */
    public synchronized String getMessage(String msgKey, Locale locale, Object... params) {
        String message = null;
        for (BundleTranslator p: providers)
        {
            message = p.translate(msgKey, locale, params);
            if (message != null)
            {
                return message;
            }
        }
        // A key no provider knows comes back wrapped in dollar signs, e.g. "license.noKeyEntered"
        // gives "$license.noKeyEntered$".
        return "$" + msgKey + "$"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Translates the message with a control.
     *
     * @param msgKey key
     * @param locale locale
     * @param control control
     * @param params parameters
     * @return the translated msg, if no entry found a hint will be messed by $ sign
     */
    public synchronized String getMessageWithControl(String msgKey, Locale locale, ResourceBundle.Control control,
                                                     Object... params) {
        String message = null;
        for (BundleTranslator p: providers)
        {
            message = p.translate(msgKey, locale, control, params);
            if (message != null)
            {
                return message;
            }
        }
        return "$" + msgKey + "$"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Translates the message using the default Locale.
     *
     * @param msgKey key
     * @param params parameters
     * @return the translated msg, if no entry found a hint will be messed by $ sign
     */
    public synchronized String getMsg(String msgKey, Object... params) {
        String message = null;
        for (BundleTranslator p: providers)
        {
            // The default locale is read on every call, so a later change of it takes effect at
            // once.
            message = p.translate(msgKey, Locale.getDefault(), params);
            if (message != null)
            {
                return message;
            }
        }
        return "$" + msgKey + "$"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Appends a new Provider.
     *
     * @param provider provider
     */
    public synchronized void addProvider(BundleTranslator provider) {
        // Null is rejected with NullPointerException. Adding the same provider twice keeps both,
        // and removeProvider drops only the first.
        if (provider == null)
        {
            throw new NullPointerException("MessageProvider cannot be null!"); //$NON-NLS-1$
        }
        providers.add(provider);
    }

    /**
     * Removes a Provider.
     *
     * @param provider provider
     */
    public synchronized void removeProvider(BundleTranslator provider) {
        if (provider == null)
        {
            throw new NullPointerException("MessageProvider cannot be null!"); //$NON-NLS-1$
        }
        providers.remove(provider);
    }

    /**
     * @return the single instance of this provider
     */
    public static synchronized LicenseMessages getInstance() {
        // Synchronized, so concurrent first calls share one instance.
        if (instance == null) {
            instance = new LicenseMessages();
        }
        return instance;
    }

    /**
     * @return a clone of all currently available providers.
     */
    protected List<BundleTranslator> getProviders() {
        // A copy is returned, so changing it does not alter the providers used for translation.
        return new ArrayList<BundleTranslator>(providers);
    }
}
