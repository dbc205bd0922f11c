/*
 * Gives the report engine one KeyStoreSigner, built once from the signing entries of a
 * Configuration when the provider is constructed.
 */
package com.inet.report.signing;

import com.inet.config.Configuration;
import com.inet.report.ReportEngine;
import com.inet.report.config.d.b.defaults.ConfigProperty;

/**
 * {@link SignerProvider2} implementation.
 *
 */
public class SignerProvider implements SignerProvider2 {

    /**
     * Optional digest setting; when it is absent or empty, getInstance falls back to SHA256.
     */
    private final static String digestNameKey = "sign.digest.name";

    private final KeyStoreSigner signer;

    /**
     * Creates a signer provider based on the current configuration.
     *
     * @param config configuration to use
     */
    public SignerProvider( Configuration config ) {
        // Only the keystore type has a default. A missing keystore file or password makes
        // getInstance throw IllegalArgumentException out of this constructor.
        signer = KeyStoreSigner.getInstance(
            config.get( ConfigProperty.signKeystoreType.getKey(), ConfigProperty.signKeystoreType.getDefault() ),
            config.get( ConfigProperty.signKeystoreFile.getKey() ),
            config.get( ConfigProperty.signKeystorePassword.getKey() ),
            config.get( ConfigProperty.signKeyName.getKey() ),
            config.get( ConfigProperty.signKeyPassword.getKey() ), config.get( digestNameKey ) );
    }

    @Override
    public KeyStoreSigner getSigner( ReportEngine engine ) {
        // Returns the same signer whatever engine is passed in.
        return signer;
    }

}
