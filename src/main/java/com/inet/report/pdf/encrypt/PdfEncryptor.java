package com.inet.report.pdf.encrypt;

import com.inet.report.biff.OutputBuffer;

/**
 * Defines the contract for PDF stream encryption and encryption dictionary
 * writing.
 */
public interface PdfEncryptor {

    /**
     * Algorithm identifier: The default RC4 encryption algorithm
     */
    public static final String DEFAULT_ALGORITHM = "DEFAULT_ALG";

    /**
     * Algorithm identifier: The RC4 encryption algorithm
     */
    public static final String RC4_ALGORITHM = "ARC4";

    /**
     * Algorithm identifier: The AES-128 encryption algorithm
     */
    public static final String AES128_ALGORITHM = "aes-128";

    /**
     * Algorithm identifier: The AES-256 encryption algorithm
     */
    public static final String AES256_ALGORITHM = "aes-256";

    /**
     * Algorithm identifier: The AES cipher used for AES-128 and AES-256
     */
    public static final String AES_ALGORITHM = "AES";
    
    /**
     * Computes the keys and fills the dictionary. It must run before encrypt or writeTo; the
     * factory calls it.
     */
    public void init();
    
    OutputBuffer encrypt( byte[] data );

    /**
     * Selects the object whose key encrypts the following data. The AES-256 encryptor ignores
     * these ids.
     */
    void setObjectIds( int objectNumber, int generation );

    void writeTo( OutputBuffer buf );
}
