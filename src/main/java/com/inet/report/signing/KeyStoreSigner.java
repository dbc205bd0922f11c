/*
 * Checks keystore signing parameters, opens the keystore once per parameter set and keeps a
 * SignatureProcessor built from its private key and certificates. getInstance checks the required
 * values and fills in defaults for the key password and digest. It then looks the signer up in a
 * static cache keyed by a hash of all six values. On a miss it decodes both passwords with
 * ReportHelper.decodeHexString, builds the signer and runs initKeyStore before caching it. Callers
 * then get a per-digest processor from withDigest, and getCertificate exposes the loaded
 * certificate. Failures while creating a signer reach the caller as an IllegalArgumentException
 * prefixed with "sign pdf failed: ".
 */
package com.inet.report.signing;

import com.inet.report.ReportHelper;
import com.inet.report.SigningCredentials;

import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * KeyStore signer entity.
 *
 */
public class KeyStoreSigner {

    /**
     * Used when the digest name is null or empty; SignatureProcessor turns it into an algorithm
     * name such as SHA256withRSA.
     */
    private static final String DEFAULT_DIGEST = "SHA256";

    private String keyStoreType;

    private String keyStorePath;

    private String keyStorePassword;

    private String keyAlias;

    private String keyPassword;

    private String digestName;

    /**
     * Stays null when initKeyStore finds a key length of zero; withDigest then throws
     * IllegalStateException and getCertificate returns null.
     */
    private SignatureProcessor processor;

    /**
     * Static cache shared by all callers, keyed by computeCacheKey over the parameters as passed
     * in, before decoding. A signer is stored only after initKeyStore succeeded, so a failed
     * parameter set is tried again on the next call.
     */
    private static HashMap<Integer, KeyStoreSigner> instances = new HashMap<Integer, KeyStoreSigner>();

    private KeyStoreSigner( String keyStoreType, String keyStorePath, String keyStorePassword, String keyAlias,
            String keyPassword, String digestName ) {
        super();
        this.keyStoreType = keyStoreType;
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        this.keyAlias = keyAlias;
        this.keyPassword = keyPassword;
        this.digestName = digestName;
    }

    /**
     * Returns a cached or newly created signer for the given parameters.
     *
     * @param keyStoreType type of keystore
     * @param keyStorePath path to keystore
     * @param keyStorePassword keystore password
     * @param keyAlias alias of the key or null if any key is to be used
     * @param keyPassword key password or null to use the keystore password
     * @param digestName used digest algorithm for generating the signatures
     * @return the signer
     * @throws IllegalArgumentException if keyStoreType, keyStorePath or keyStorePassword is null or empty, or if the
     *             signer can not be created.
     */
    public static KeyStoreSigner getInstance( String keyStoreType, String keyStorePath, String keyStorePassword, String keyAlias,
            String keyPassword, String digestName ) throws IllegalArgumentException {
        String err = null;
        // The checks form an else-if chain, so only the first missing value is reported. The key
        // password falls back to the keystore password only when all three required values are
        // present.
        if( keyStoreType == null || keyStoreType.length() == 0 ) {
            err = "keystore type is not defined";
        } else if( keyStorePath == null || keyStorePath.length() == 0 ) {
            err = "keystore file is not defined";
        } else if( keyStorePassword == null || keyStorePassword.length() == 0 ) {
            err = "keystore password is not defined";
        } else if( keyPassword == null || keyPassword.length() == 0 ) {
            keyPassword = keyStorePassword;
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( "key password is not defined: keystore password will be used" );
            }
        }
        if( err != null ) {
            throw new IllegalArgumentException( "sign pdf failed: " + err );
        }
        if( digestName == null || digestName.length() == 0 ) {
            digestName = DEFAULT_DIGEST;
        }
        // The key is computed after the defaults were filled in, so an empty digest and "SHA256"
        // hit the same entry. An empty key password and one equal to the keystore password also
        // share an entry.
        Integer hc = computeCacheKey( keyStoreType, keyStorePath, keyStorePassword, keyAlias, keyPassword, digestName );
        KeyStoreSigner ks = instances.get( hc );
        if( ks == null ) {
            Integer hc2 = null;
            if( keyPassword == null || keyPassword.length() == 0 ) {
                keyPassword = keyStorePassword;
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( "key password is not defined: keystore password will be used" );
                }
                hc2 = computeCacheKey( keyStoreType, keyStorePath, keyStorePassword, keyAlias, keyPassword,
                    digestName );
            }
            try {
                // Passwords are decoded only after the cache key was built. If the decoded key
                // password is empty, the decoded keystore password is used instead.
                keyStorePassword = ReportHelper.decodeHexString( keyStorePassword );
                keyPassword = ReportHelper.decodeHexString( keyPassword );
                if( keyPassword.length() == 0 ) {
                    keyPassword = keyStorePassword;
                }
                ks = new KeyStoreSigner( keyStoreType, keyStorePath, keyStorePassword, keyAlias, keyPassword,
                    digestName );
                // initKeyStore runs before caching. Any exception it throws is wrapped below with
                // its message, e.g. "sign pdf failed: file <path> not found".
                ks.initKeyStore();
                instances.put( hc, ks );
                if( hc2 != null ) {
                    instances.put( hc2, ks );
                }
            } catch( Throwable e ) {
                throw new IllegalArgumentException( "sign pdf failed: " + e.getMessage(), e );
            }
        }
        return ks;
    }

    /**
     * Loads the keystore file at keyStorePath and requires at least one alias. It then asks
     * ReportHelper.loadPrivateKeyEntry for the key and certificates and derives the key size that
     * SignatureProcessor needs.
     */
    @SuppressWarnings({"unused"})
    private void initKeyStore() {
        KeyStore keyStore = null;

        // create keyStore
        try {
            keyStore = KeyStore.getInstance( keyStoreType );
        } catch( java.security.KeyStoreException ex ) {
            throw new RuntimeException( "invalid or unknown type of keyStore: " + keyStoreType, ex );
        }

        // load signing certificate
        try {
            char[] password = keyStorePassword.toCharArray();
            keyStore.load( new java.io.FileInputStream( keyStorePath ), password );
            Enumeration<String> en = keyStore.aliases();
            if( !en.hasMoreElements() ) {
                throw new RuntimeException( "Key store has no entries" );
            }
        } catch( RuntimeException re ) {
            throw re;
        } catch( FileNotFoundException fnfe ) {
            throw new RuntimeException( "file " + keyStorePath + " not found", fnfe );
        } catch( Exception e ) {
            throw new RuntimeException( "key store loading from  " + keyStorePath + " failed:" + e.getMessage(), e );
        }

        SigningCredentials sc;
        try {
            sc = ReportHelper.loadPrivateKeyEntry( keyStore, keyStorePassword, keyAlias, keyPassword, keyStorePath,
                keyStoreType, false );
        } catch( RuntimeException e ) {
            throw e;

        }

        PrivateKey key = sc.getPrivateKey();
        int keyStringLength = 0;
        try {
            String algorithm = key.getAlgorithm();
            // Key size is the modulus bit length for RSA, so a 2048-bit key gives 2048, and the
            // bit length of the prime P for DSA.
            if( "RSA".equals( algorithm ) ) {
                keyStringLength = ((RSAKey)key).getModulus().bitLength();
            } else if( "DSA".equals( algorithm ) ) {
                keyStringLength = ((DSAKey)key).getParams().getP().bitLength();

            } else {
                // This throw is inside the Throwable handler, so the caller sees it wrapped as
                // "Key size can not be determned: Signature encryption with EC is not supported".
                throw new RuntimeException( "Signature encryption with " + algorithm + " is not supported" );
            }

            if( keyStringLength != 0 ) {
                processor = new SignatureProcessor( keyStringLength, key, sc.getCertificate(), sc.getCertificateChain() );
            } else {
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( "key string is empty: no signature will be  set" );
                }
            }
        } catch( Throwable e ) {
            throw new RuntimeException( "Key size can not be determned: " + e.getMessage(), e );
        }
    }

    /**
     * Combines the six values with the usual 31-multiplier hash. A null alias, key password or
     * digest adds 0, while the three required values must not be null.
     */
    private static Integer computeCacheKey( String keyStoreType, String keyStorePath, String keyStorePassword,
            String keyAlias, String keyPassword, String digestName ) {
        if( keyStoreType == null ) {
            throw new IllegalArgumentException( "keyStoreType is null" );
        }
        if( keyStorePath == null ) {
            throw new IllegalArgumentException( "keyStorePath is null" );
        }
        if( keyStorePassword == null ) {
            throw new IllegalArgumentException( "keyStorePassword is null" );
        }
        int prime = 31;
        int result = 1;
        result = prime * result + ((digestName == null) ? 0 : digestName.hashCode());
        result = prime * result + ((keyAlias == null) ? 0 : keyAlias.hashCode());
        result = prime * result + ((keyPassword == null) ? 0 : keyPassword.hashCode());
        result = prime * result + keyStorePassword.hashCode();
        result = prime * result + keyStorePath.hashCode();
        result = prime * result + keyStoreType.hashCode();
        return Integer.valueOf( result );
    }

    /**
     * Creates processor of signature to be manage signature according used hashSpecAlias.
     *
     * @param digestName name of used hash specification
     * @return generated signature processor
     */

    public SignatureProcessor withDigest( String digestName ) {
        if( processor == null ) {
            throw new IllegalStateException( "processor is not initialized" );
        }
        // A null digest uses the configured one, which is "SHA256" when none was given.
        if( digestName == null ) {
            digestName = this.digestName;
        }
        // Returns a new SignatureProcessor with its own initialized Signature and leaves the
        // cached processor untouched, so one signer can serve several digests. The result is null
        // when no matching signature algorithm is available or the key is rejected.
        return processor.withDigest( digestName );
    }

    /**
     * Get the acutal Certificate.
     *
     * @return the certificate or null if not set
     */
    public Certificate getCertificate() {
        if( processor != null ) {
            return processor.getCertificate();
        }
        return null;
    }
}
