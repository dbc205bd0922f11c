/*
 * Defines how a document reader plugs in: it names its file extensions and type name, answers
 * whether it can read a given name and content, and turns the content into a Document. The default
 * methods route the three input forms toward two paths: content from a RandomAccessRead is copied
 * into a byte array and handed to the byte-array path, while files keep their own path. For bytes
 * and for files, readDocument and readDocumentReduced each default to the other, so a factory has
 * to override at least one method of each pair it is used with, or the calls never end. A missing
 * or wrong password is reported with PasswordException.
 */
package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.persistence.RandomAccessRead;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;

/**
 * Extension that reads documents of some file types, e.g. a PDF parser.
 */
@PublicApi
public interface DocumentFactory {

    /**
     * The parts of a document that a reader can be asked for. Reading fewer parts can be faster.
     */
    public static enum FEATURE {
        /** the text */
        text,
        /** the text without mapping the characters of the fonts to unicode */
        textNoCharMapping,
        /** lines and shapes */
        shapes,
        /** the images */
        images,
        /** meta data like annotations */
        meta,
        /** the logical structure of the document */
        structure
    }

    /**
     * Thrown if a document requires a password or the given password is wrong.
     */
    public static class PasswordException extends PdfcException {

        private final String filename;

        /**
         * Kept besides the error code so callers can ask directly whether a wrong password or no
         * password was the cause.
         */
        private final boolean usingPassword;

        /**
         * Create a new exception.
         * @param cause the cause
         * @param filename the name of the document
         * @param usingPassword true if a password was given, which was wrong
         */
        public PasswordException( Throwable cause, String filename, boolean usingPassword ) {
            // The error code follows usingPassword: true gives incorrectPassword, false gives
            // requiresPassword; the file name is passed on for the message.
            super( usingPassword ? PdfcErrorCode.incorrectPassword : PdfcErrorCode.requiresPassword, filename, cause );
            this.filename = filename;
            this.usingPassword = usingPassword;
        }

        /**
         * @return the name of the document
         */
        public String getFilename() {
            return filename;
        }

        /**
         * @return true if a password was given, which was wrong; false if none was given
         */
        public boolean wasUsingPassword() {
            return usingPassword;
        }
    }

    /**
     * The file extensions that this factory reads, e.g. "pdf".
     * @return the extensions
     */
    public Set<String> getSupportedFileExtensions();

    /**
     * The name of the document type that this factory reads, e.g. for a file chooser.
     * @param locale the locale of the name
     * @return the name
     */
    public String getDocumentTypeName( Locale locale );

    /**
     * Whether this factory can read the document.
     * @param userFileName the name of the document
     * @param document the content of the document
     * @return true if it can read it
     */
    public boolean canRead( String userFileName, byte[] document );

    /**
     * Whether this factory can read the document.
     * @param userFileName the name of the document
     * @param document the document
     * @return true if it can read it
     */
    public boolean canRead( String userFileName, File document );

    /**
     * Whether this factory can read the document. By default this reads the content and calls {@link #canRead(String, byte[])}.
     * @param userFileName the name of the document
     * @param document the content of the document
     * @return true if it can read it
     */
    public default boolean canRead( String userFileName, RandomAccessRead document ) {
        // Unlike readDocumentReduced below, this does not close the document, so the caller keeps
        // ownership of it.
        try {
            // The whole content is copied into memory before the check, which costs the full
            // document size here.
            return canRead( userFileName, readAll( document ) );
        } catch( IOException e ) {
            // A read failure answers false instead of throwing.
            return false;
        }
    }

    /**
     * Reads the document. By default this reads the content and calls {@link #readDocumentReduced(byte[], String, String, FEATURE...)}.
     * @param userFileName the name of the document
     * @param document the content of the document; it is closed after reading
     * @param password the password or null
     * @param features the required features, null for all
     * @return the document
     * @throws PasswordException if the password is missing or wrong
     * @throws PdfcException if the document can not be read
     */
    public default Document readDocumentReduced( String userFileName, RandomAccessRead document, String password, FEATURE... features )
        throws PasswordException, PdfcException {
        byte[] data;
        // The try-with-resources closes the document after reading, also when reading fails; an
        // IOException from reading or from closing becomes a cannotReadDocument error.
        try( RandomAccessRead read = document ) {
            data = readAll( read );
        } catch( IOException e ) {
            throw PdfcException.create( PdfcErrorCode.cannotReadDocument, userFileName, e );
        }
        // The features are passed on unchanged, so the byte-array overload decides which parts to
        // read.
        return readDocumentReduced( data, userFileName, password, features );
    }

    /**
     * Reads the document. By default this calls {@link #readDocument(String, File, String)}.
     * @param userFileName the name of the document
     * @param document the document
     * @param password the password or null
     * @param features the required features, null for all
     * @return the document
     * @throws PasswordException if the password is missing or wrong
     * @throws PdfcException if the document can not be read
     */
    public default Document readDocumentReduced( String userFileName, File document, String password, FEATURE... features )
        throws PasswordException, PdfcException {
        // This default drops the features and reads everything; a factory that can read fewer
        // parts of a file has to override it.
        return readDocument( userFileName, document, password );
    }

    /**
     * Reads the document. By default this calls {@link #readDocument(byte[], String, String)}.
     * @param document the content of the document
     * @param userFileName the name of the document
     * @param password the password or null
     * @param features the required features, null for all
     * @return the document
     * @throws PasswordException if the password is missing or wrong
     * @throws PdfcException if the document can not be read
     */
    public default Document readDocumentReduced( byte[] document, String userFileName, String password, FEATURE... features )
        throws PasswordException, PdfcException {
        // The features are dropped here too, and readDocument then calls back into the reduced
        // method with all features, so one of the two must be overridden.
        return readDocument( document, userFileName, password );
    }

    /**
     * Reads the document with all features. A factory implements this or {@link #readDocumentReduced(byte[], String, String, FEATURE...)}.
     * @param document the content of the document
     * @param userFileName the name of the document
     * @param password the password or null
     * @return the document
     * @throws PasswordException if the password is missing or wrong
     * @throws PdfcException if the document can not be read
     */
    public default Document readDocument( byte[] document, String userFileName, String password ) throws PasswordException, PdfcException {
        // The cast passes a null array, which means all features, rather than an array holding one
        // null element.
        return readDocumentReduced( document, userFileName, password, (FEATURE[])null );
    }

    /**
     * Reads the document with all features. A factory implements this or {@link #readDocumentReduced(String, File, String, FEATURE...)}.
     * @param userFileName the name of the document
     * @param document the document
     * @param password the password or null
     * @return the document
     * @throws PasswordException if the password is missing or wrong
     * @throws PdfcException if the document can not be read
     */
    public default Document readDocument( String userFileName, File document, String password ) throws PasswordException, PdfcException {
        // The same null array stands for all features; this method and the file overload of
        // readDocumentReduced call each other.
        return readDocumentReduced( userFileName, document, password, (FEATURE[])null );
    }

    /**
     * Reads the rest of the content.
     * @param read the content
     * @return the bytes
     * @throws IOException if reading fails
     */
    private static byte[] readAll( RandomAccessRead read ) throws IOException {
        // Grows as needed, so the result holds exactly the bytes read.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads in steps of up to 8192 bytes until read returns 0 or less; for example, 20000
        // bytes arrive as 8192, 8192 and 3616, and then the loop ends.
        while( ( count = read.read( buffer, 0, buffer.length ) ) > 0 ) {
            out.write( buffer, 0, count );
        }
        return out.toByteArray();
    }
}
