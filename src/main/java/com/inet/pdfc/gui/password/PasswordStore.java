/*
 * Keeps user passwords for PDF sources in memory, keyed by the source path or by its name when it
 * has no path, and can also persist them in this package's user preferences node. The constructor
 * loads every preference entry by Base64-decoding it and then RC4-decrypting it with the fixed
 * key; storePassword runs the reverse steps when persisting. readFirstPage and applyPasswords look
 * up the stored value and hand it to a single source or to both documents of a comparison. The
 * cipher state changes with every byte, so each value is processed with a freshly initialised key
 * schedule.
 */
package com.inet.pdfc.gui.password;

import com.inet.pdfc.util.PreferencesUtils;
import com.inet.pdfc.Startup;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Stores user provided passwords for PdfSources. Persisted passwords are obfuscated with an RC4 stream cipher.
 */
public class PasswordStore {

    private static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * RC4 is symmetric, so this one key is used both to encrypt in storePassword and to decrypt in
     * the constructor.
     */
    private static final byte[] key = "iS2rrNTESLnOPCjewZD1IqE6c0Tmhtl1zANSagORZ9gbEYUQgaquJLPp0aG03yL7".getBytes( UTF8 );

    /**
     * Holds plain-text passwords; ConcurrentHashMap rejects null values, so a missing password is
     * represented by removing the entry.
     */
    private Map<String, String> passwords = new ConcurrentHashMap<String, String>();

    /**
     * The store can persistently store the users passwords for later usage.
     * <p>
     * Persisted passwords are only loaded if the user preferences are readable.
     */
    public PasswordStore() {
        // When the preferences are unreadable, the store starts empty and holds only passwords set
        // during this session.
        if( !PreferencesUtils.isUserReadable( "com" ) ) {
            return;
        }
        Preferences prefs = Preferences.userNodeForPackage( getClass() );
        if( prefs != null ) {
            // The persisted passwords are obfuscated so they are not readable in plain text.
            // This is not secure; everyone with access to the computer can decode the passwords.
            Rc4Cipher rc4 = new Rc4Cipher();
            try {
                // Every key in the node is taken as a source path or name.
                String[] keys = prefs.keys();
                for( String key : keys ) {
                    String pasword = prefs.get( key, null );
                    // A malformed entry, such as invalid Base64, throws a RuntimeException that is
                    // only logged, so that entry is skipped and loading continues.
                    try {
                        if( pasword != null ) {
                            byte[] base64Decoded = Base64.getDecoder().decode( pasword.getBytes( UTF8 ) );
                            // init rebuilds the S-box from the key each time, so reusing one
                            // cipher object still gives every entry the keystream it was encrypted
                            // with.
                            byte[] pwdBytes = rc4.init( PasswordStore.key ).crypt( base64Decoded );
                            pasword = new String( pwdBytes, UTF8 );
                        }
                        passwords.put( key, pasword );
                    } catch( RuntimeException ex ) {
                        Startup.LOGGER_GUI.warn( ex );
                    }
                }
            } catch( BackingStoreException ex ) {
                Startup.LOGGER_GUI.warn( ex );
            }
        }
    }

    /**
     * Read the first page of the provided source, using the stored password
     * 
     * @param source the data source of the file to read
     * @return first {@link Page} of the PDF document with the stored password
     * @throws DocumentFactory.PasswordException is thrown if the stored password is invalid for the document
     */
    public Page readFirstPage( PdfSource source ) throws DocumentFactory.PasswordException {
        // Set even when nothing is stored, in which case the document is read with a null
        // password.
        source.setPassword( getStoredPassword( source ) );
        try (Document doc = DocumentReader.getInstance().readDocument( source )) {
            // Only the first page is taken; try-with-resources closes the document after the page
            // has been fetched.
            return doc.getPages( null, 0 ).nextElement();
        } catch( DocumentFactory.PasswordException ex ) {
            // A wrong stored password reaches the caller, while any other PdfcException yields
            // null.
            throw ex;
        } catch( PdfcException ex ) {
            // error with this document => return null
            return null;
        }
    }

    /**
     * fetches stored passwords for both documents
     * 
     * @param pers the {@link ComparePersistence} to work on
     * @throws IOException
     */
    public void applyPasswords( ComparePersistence pers ) throws IOException {
        String pwdRef = getStoredPassword( pers.getDocument( true ) );
        String pwdComp = getStoredPassword( pers.getDocument( false ) );
        // A missing password becomes an empty array, never null.
        pers.setPassword( true, pwdRef != null ? pwdRef.toCharArray() : new char[0] );
        pers.setPassword( false, pwdComp != null ? pwdComp.toCharArray() : new char[0] );
    }

    /**
     * returns the stored password to the document source. The stored password can be wrong or null
     * 
     * @param source the data source of the file to read
     * @return the decrypted password or null
     */
    private String getStoredPassword( PdfSource source ) {
        if( source == null ) {
            return null;
        }
        // Same path-or-name rule as storePassword, so lookups hit the entries stored there.
        String path = source.getPath() == null ? source.getName() : source.getPath();
        return passwords.get( path );
    }

    /**
     * stores the provided password, optionally persistently on the system
     * 
     * @param source the used source
     * @param pwd the unencrypted password
     * @param persist if true store the password persistently on disk
     */
    public void storePassword( PdfSource source, String pwd, boolean persist ) {
        // An empty password counts as none: it clears the entry in memory and, when persisting, in
        // the preferences too.
        if( pwd != null && pwd.isEmpty() ) {
            pwd = null;
        }
        source.setPassword( pwd );
        String path = source.getPath() == null ? source.getName() : source.getPath();

        if( pwd != null ) {
            passwords.put( path, pwd );
        } else {
            passwords.remove( path );
        }
        if( persist ) {
            try {
                // Persistence is skipped when the preferences cannot be read or written; the
                // in-memory change above still stands.
                if( !PreferencesUtils.isUserReadable( "com" ) || !PreferencesUtils.isUserWritable( "com" ) ) {
                    return;
                }
                Preferences prefs = Preferences.userNodeForPackage( getClass() );
                if( pwd != null ) {
                    Rc4Cipher rc4 = new Rc4Cipher();
                    // The password is encrypted and then Base64-encoded so the binary result fits
                    // in a preference string; the constructor undoes these steps in reverse order.
                    byte[] pwdBytes = rc4.init( key ).crypt( pwd.getBytes( UTF8 ) );
                    prefs.put( path, new String( Base64.getEncoder().encode( pwdBytes ), UTF8 ) );
                } else {
                    prefs.remove( path );
                }
                // Writes the change to the backing store at once.
                prefs.flush();
            } catch( RuntimeException ex ) {
                Startup.LOGGER_GUI.debug( ex );
            } catch( BackingStoreException e ) {
                Startup.LOGGER_GUI.error( e );
            }
        }
    }

    /**
     * very simple RC4 implementation to encipher the passwords persistently on disk. It is not secure but at least some thing.
     */
    private static class Rc4Cipher {

        /**
         * The RC4 permutation; init must run before crypt, and each crypt call keeps permuting it.
         */
        private byte[] sBox = new byte[256];

        public byte[] crypt( byte[] buf ) {
            return crypt( buf, buf.length );
        }

        /**
         * XORs l keystream bytes into the first l bytes of buf; buf1 is the same array, so the
         * input is overwritten and returned. The counters i and j restart at 0 on each call, but
         * sBox keeps its state from earlier calls.
         */
        public byte[] crypt( byte[] buf, int l ) {
            // works in place on the given buffer
            int i = 0, j = 0;
            byte[] buf1 = buf;
            for( int k = 0; k < l; k++ ) {
                i = (i + 1) & 0xff;
                // Java bytes are signed, so (byte)200 reads as -56; because + binds tighter than
                // &, the sum is masked afterwards and gives the unsigned result mod 256, e.g. -56
                // + 100 = 44, which is the same as (200 + 100) & 0xff.
                j = sBox[i] + j & 0xff;
                byte temp = sBox[i];
                sBox[i] = sBox[j];
                sBox[j] = temp;
                // The masked sum (S[i] + S[j]) mod 256 is always a valid index from 0 to 255.
                byte c = sBox[sBox[i] + sBox[j] & 0xff];
                buf1[k] = (byte)(buf[k] ^ c);
            }
            return buf1;
        }

        /**
         * RC4 key scheduling: the identity permutation followed by 256 key-driven swaps, with key
         * bytes repeating through i % key.length, so the key must not be empty. It returns this so
         * that crypt can be chained.
         */
        public Rc4Cipher init( byte[] key ) {
            int j = 0;
            for( int i = 0; i < 256; i++ ) {
                sBox[i] = (byte)i;
            }
            for( int i = 0; i < 256; i++ ) {

                // Increment j based on the current iteration of sBox,
                // its current contents, and the key data.
                j = j + sBox[i] + key[i % key.length] & 0xff;

                // Swap values of sBox[i] and sBox[j]
                byte temp = sBox[i];
                sBox[i] = sBox[j];
                sBox[j] = temp;
            }
            return this;
        }
    }
}
