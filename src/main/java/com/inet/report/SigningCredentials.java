package com.inet.report;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the key, certificate and optional chain used for signing. The fields are set only in the
 * constructor, and the chain array is stored and returned as given, not copied.
 */
public class SigningCredentials {

    private PrivateKey privateKey;
    private Certificate certificate;
    private Certificate[] certificateChain;

    /**
     * Creates a new instance of {@link SigningCredentials}
     *
     * @param privateKey
     *        the private key to sign with
     * @param certificate
     *        the certificate attached to the signature
     * @param certificateChain
     *        the optional certificate chain
     */
    SigningCredentials( @Nonnull PrivateKey privateKey, @Nonnull Certificate certificate, @Nullable Certificate[] certificateChain ) {
        // The @Nonnull annotations are not checked here, so null arguments are stored as passed.
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
    }

    /**
     * Returns the provided private key
     *
     * @return the provided private key
     */
    @Nonnull
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Returns the provided main certificate
     *
     * @return the provided main certificate
     */
    @Nonnull
    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns the provided certificate chain
     *
     * @return  the provided certificate chain or <code>null</code> if none
     */
    @Nullable
    public Certificate[] getCertificateChain() {
        // Returns the same array instance that was passed in, so changes made by a caller are
        // visible to every later reader.
        return certificateChain;
    }
}
