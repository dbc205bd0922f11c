/*
 * Holds the key store signer of a signed document; the reference is fixed at construction, is not
 * checked for null and is handed out as it is.
 */
package com.inet.report.certificate;

import com.inet.report.signing.KeyStoreSigner;

/**
 * The certificate that a document is signed with.
 */
public class CertificateInfo {

    private final KeyStoreSigner signer;

    /**
     * Creates the information for a signer.
     * @param signer the key store entry that signs
     */
    public CertificateInfo( KeyStoreSigner signer ) {
        this.signer = signer;
    }

    /**
     * @return the key store entry that signs
     */
    public KeyStoreSigner getSigner() {
        return signer;
    }
}
