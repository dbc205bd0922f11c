// Stand-in for the PDF library's class com.sun.pdfview.decrypt.PDFDecrypter; PDFBox decrypts the file while it loads it.
package com.sun.pdfview.decrypt;

import com.sun.pdfview.error.PDFParseException;

/**
 * The security handler of an opened document. PDFBox decrypts all strings and streams while it loads the file, so
 * an instance only stands for the document it belongs to.
 */
public class PDFDecrypter
{
    /**
     * The document is encrypted and the given password, or the missing one, does not open it.
     */
    public static class DecryptionExcpetion extends PDFParseException
    {
        private final String filename;

        private final boolean usingPassword;

        /**
         * @param cause the error of PDFBox
         * @param filename the name of the file
         * @param usingPassword true, if a password was given
         */
        public DecryptionExcpetion( Throwable cause, String filename, boolean usingPassword )
        {
            super( "Cannot decrypt " + filename + ( usingPassword ? ": wrong password" : ": a password is needed" ), cause );
            this.filename = filename;
            this.usingPassword = usingPassword;
        }

        /**
         * @return the name of the file
         */
        public String getFilename()
        {
            return filename;
        }

        /**
         * @return true, if a password was given
         */
        public boolean wasUsingPassword()
        {
            return usingPassword;
        }
    }
}
