package com.inet.pdfc.plugin.textparser;

import com.inet.classloader.I18nMessages;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The factory to read the Document.
 */
public class TextDocumentFactory implements DocumentFactory
{
    private static final I18nMessages messages = new I18nMessages( "com.inet.pdfc.plugin.textparser.structure.i18n.LanguageRessources", TextParserPlugin.class );

    @Override
    public Set<String> getSupportedFileExtensions()
    {
        // A new set is built on every call. Entries are lower case because callers lower-case the
        // extension before lookup.
        return new HashSet<String>(){{ add( "txt" );add( "log" );add( "csv" );add( "ini" ); add( "properties" );add( "java" );add( "conf" ); }};
    }
    

    public String getDocumentTypeName( Locale locale )
    {
        // The display name is looked up per locale under the key plugin.txt.docname.
        return messages.getMsg( locale, "plugin.txt.docname" );
    }

    /**
     * Test the supported file name.
     * @param sourceFileName the file name
     * @return true if this name is ok.
     */
    private boolean isSupportedFileName( String sourceFileName )
    {
        if( sourceFileName == null )
        {
            return false; 
        }
        int pos = sourceFileName.lastIndexOf( "." );
        // At least two characters must follow the last dot. "a.txt" passes (1 < 3), while "x.c"
        // fails (1 < 1 is false). A name like ".ini" passes with pos 0.
        if( pos >= 0 && pos < sourceFileName.length()-2 )
        {
            String end = sourceFileName.substring( pos + 1 );
            // Matching is case-insensitive, so "README.LOG" is accepted.
            return getSupportedFileExtensions().contains( end.toLowerCase() );
        }
        return false; 
    }

    /**
     * Tests if the file can be "read" by this plugin. Usually this is controlled by the extension of the format.
     *
     * @param sourceFileName the name of the file to read.
     * @param directory the file to read
     * @return <code>true</code> if the file can be parsed by this plugin.
     */
    @Override
    public boolean canRead( String sourceFileName, File directory )
    {
        // Only the name decides, and the file itself is never opened here.
        return isSupportedFileName( sourceFileName );
    }

    /**
     * Tests if the given file can be "read" by this plugin. Usually this is controlled by the extension of the format.
     *
     * @param sourceFileName the name of the file.
     * @param fileStart the content of the file
     * @return <code>true</code> if the file can be parsed by this plugin.
     */
    @Override
    public boolean canRead( String sourceFileName, byte[] fileStart )
    {
        // The leading bytes are not inspected, only the name.
        return isSupportedFileName( sourceFileName );
    }

    /**
     * Creates the document for the given object.
     *
     * @param sourceSystemName The file name or null if no file name is known
     * @param file The file object to read the data
     * @param password the password if server side and a password is asked for
     * @return The document
     * @throws PdfcException see PdfcException
     * @throws PasswordException if a password is needed
     */
    @Override
    public Document readDocument( String sourceSystemName, File file, String password ) throws PdfcException, PasswordException
    {
        // The password and name are ignored. The constructor throws PdfcException if the file is
        // missing or unreadable.
        return new TextDocument( file );
    }

    /**
     * Creates the document for the given data array.
     *
     * @param barr the data
     * @param sourceSystemName the name of the document
     * @param password the password if server side and a password is asked for
     * @return the document
     * @throws PdfcException see PdfcException
     * @throws PasswordException if a password is needed if server side
     */
    @Override
    public Document readDocument( byte[] barr, String sourceSystemName, String password ) throws PdfcException, PasswordException
    {
        // The password is ignored. Byte content is never rejected, because no readability check
        // applies.
        return new TextDocument( barr, sourceSystemName );
    }
}
