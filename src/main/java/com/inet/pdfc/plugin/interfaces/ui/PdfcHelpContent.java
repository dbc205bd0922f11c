/*
 * Holds one help text and can load it from the plug-in's messages, giving null instead of a help
 * object when the messages hold no real text for the key.
 */
package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A help text shown next to a field of the profile user interface.
 */
@InternalApi
public class PdfcHelpContent {

    private final String text;

    /**
     * @param text the help text
     */
    public PdfcHelpContent( @Nonnull String text ) {
        this.text = text;
    }

    /**
     * @return the help text
     */
    public String getText() {
        return text;
    }

    /**
     * @param messages the messages of the plug-in
     * @param key the key of the help text
     * @return the help, or null if the messages have no such key
     */
    @Nullable
    public static PdfcHelpContent fromMessages( @Nonnull I18nMessages messages, @Nonnull String key ) {
        String text = messages.getMsg( key );
        // A null result, or a result equal to the key itself, counts as no text. For example, a
        // lookup of "X" that returns "X" yields null, while one that returns a sentence yields a
        // help.
        return text == null || text.equals( key ) ? null : new PdfcHelpContent( text );
    }
}
