package com.inet.report.config.model;

import java.util.Locale;

/**
 * {@link MessageLookup} implementation that looks up messages for
 * the given {@link Locale}
 *
 */
public class LocaleMessages implements MessageLookup
{

    private Locale locale;

    /**
     * new Instance
     *
     * @param locale to lookup messages to
     */
    public LocaleMessages( Locale locale )
    {
        this.locale = locale;
    }

    @Override
    public String getMessage( String key, Object... objects )
    {
        // Uses the locale fixed at construction, possibly null, for every lookup through the
        // LicenseMessages singleton.
        return com.inet.report.config.license.LicenseMessages.getInstance().getMessage( key, locale, objects );
    }

}
