/*
 * Tells the comparison framework which files this parser accepts and wraps them into DocxDocument
 * instances. Acceptance rests only on a case-insensitive .docx suffix of the user-supplied name,
 * never on the content. Neither read method parses; parsing waits until pages are requested.
 */
package com.inet.pdfc.plugin.docxparser;

import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Factory for creating a {@link Document} out of different input parameter.
 */
public class DocxDocumentFactory implements DocumentFactory
{

    @Override
    public String getDocumentTypeName( Locale locale )
    {
        return "Microsoft Word";
    }

    @Override
    public Set<String> getSupportedFileExtensions()
    {
        // A new set is built on every call, so callers may change it without affecting later
        // calls.
        return new HashSet<String>()
        {
            {
                add( "docx" );
            }
        };
    }

    @Override
    public boolean canRead( String userFileName, byte[] file )
    {
        // no other check possible
        String nameLow = userFileName.toLowerCase();
        for( String sup : getSupportedFileExtensions() )
        {
            // Report.DOCX lowercases to report.docx and matches .docx, but mydocx lacks the dot
            // and is rejected.
            if( nameLow.endsWith( '.' + sup ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canRead( String userFileName, File localFile )
    {
        // A missing local file is refused before the name is checked.
        if( localFile == null )
        {
            return false;
        }

        String nameLow = userFileName.toLowerCase();
        for( String sup : getSupportedFileExtensions() )
        {
            if( nameLow.endsWith( '.' + sup ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Document readDocumentReduced( byte[] file, String userFileName, String password, FEATURE... requiredFeatures )
            throws PasswordException,
            PdfcException
    {
        return new DocxDocument( file, userFileName, password );
    }

    @Override
    public Document readDocumentReduced( String userFileName, File file, String password, FEATURE... requiredFeatures )
            throws PasswordException,
            PdfcException
    {
        // userFileName is not passed on; this constructor throws PdfcException if the file is not
        // a readable regular file.
        return new DocxDocument( file, password );
    }

}
