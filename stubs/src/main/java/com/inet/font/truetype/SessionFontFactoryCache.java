// Stand-in for the platform's class com.inet.font.truetype.SessionFontFactoryCache (the maker's platform is not served by any registry).
package com.inet.font.truetype;

import com.inet.thread.SessionLocator;

import java.awt.Font;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

/**
 * Holds the fonts that were created while the current session ran (for example embedded fonts of a document), with
 * their font file data, so that an export in the session can embed them.
 */
public class SessionFontFactoryCache {

    private static final Map<Object, Map<Font, TempFont>> SESSIONS = Collections.synchronizedMap( new WeakHashMap<>() );

    /**
     * A font file and its character map.
     */
    private static class TempFont {

        private final byte[] fontFile;

        private final Map<Character, char[]> cmap;

        TempFont( byte[] fontFile, Map<Character, char[]> cmap ) {
            this.fontFile = fontFile;
            this.cmap = cmap;
        }
    }

    /**
     * Start the font cache of the current session.
     */
    public static void startForCurrentSession() {
        SESSIONS.computeIfAbsent( currentSession(), s -> Collections.synchronizedMap( new HashMap<>() ) );
    }

    /**
     * Drop the fonts of the current session.
     */
    public static void cleanupForCurrentSession() {
        if( SessionLocator.exists() ) {
            SESSIONS.remove( SessionLocator.getCurrent() );
        }
    }

    /**
     * Add a font of the current session.
     * @param font the font
     * @param fontFile the data of its font file
     * @throws IOException if the font file data is missing
     * @throws IllegalStateException if there is no session
     */
    public static void addTempFont( Font font, byte[] fontFile ) throws IOException {
        addTempFont( font, fontFile, null );
    }

    /**
     * Add a font of the current session.
     * @param font the font
     * @param fontFile the data of its font file
     * @param cmap the characters each character of the font stands for, or null
     * @throws IOException if the font file data is missing
     * @throws IllegalStateException if there is no session
     */
    public static void addTempFont( Font font, byte[] fontFile, @Nullable Map<Character, char[]> cmap ) throws IOException {
        if( fontFile == null ) {
            throw new IOException( "No font file data for " + font.getFontName() );
        }
        SESSIONS.computeIfAbsent( currentSession(), s -> Collections.synchronizedMap( new HashMap<>() ) ).put( font, new TempFont( fontFile, cmap ) );
    }

    private static Object currentSession() {
        if( !SessionLocator.exists() ) {
            throw new IllegalStateException( "Missing session in current thread" );
        }
        return SessionLocator.getCurrent();
    }
}
