/*
 * Text document factory that accepts input purely by the extension of the user's file name and
 * builds a TextDocument from a RandomAccessRead, a File or a byte array. Before building, each
 * readDocumentReduced checks the requested features. If any are given but text is not among them,
 * it returns an EmptyDocument with no pages, left to right orientation and an estimate of zero
 * pages. The document type name is looked up in the plugin's language resources for the given
 * locale.
 */
package com.inet.pdfc.plugin.textparser;

import com.inet.classloader.I18nMessages;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DocumentProgressListener;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link DocumentFactory} implementation for text documents.
 */
public class TextDocumentFactory implements DocumentFactory
{
    private static final I18nMessages messages = new I18nMessages( "com.inet.pdfc.plugin.textparser.structure.i18n.LanguageRessources", TextParserPlugin.class );

    /**
     * Supported document extensions.
     */
    private static final Set<String> supportedExtensions = Set.copyOf( Arrays.asList( "txt", "log", "csv", "ini", "properties", "java", "conf" ) );


    @Override
    public @Nonnull Set<String> getSupportedFileExtensions()
    {
        // A fresh modifiable copy is returned, so callers cannot alter the static set, which
        // Set.copyOf makes unmodifiable anyway. Its order follows the unspecified iteration order
        // of that set.
        return new LinkedHashSet<>( supportedExtensions );
    }

    @Override
    public @Nonnull String getDocumentTypeName( Locale locale )
    {
        return messages.getMsg( locale, "plugin.txt.docname" );
    }

    /**
     * Check if the filename has a supported file extension
     * 
     * @param filename filename to check
     * @return true if it has a supported file ending.
     */
    private boolean hasSupportedExtension( @Nullable String filename )
    {
        if( filename == null )
        {
            return false;
        }
        int fileExtensionIndex = filename.lastIndexOf( '.' );
        // Rejects names without a dot and extensions shorter than two characters. For "a.c" the
        // dot is at 1 and 1 >= 3 - 2, so it fails; for "a.txt", 1 < 5 - 2 passes. A bare ".txt"
        // passes too.
        if( fileExtensionIndex < 0 || fileExtensionIndex >= filename.length() - 2 )
        {
            return false;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale, so "NOTES.INI"
        // yields "ini" even under a Turkish locale, where dotted and dotless i would otherwise
        // differ.
        String fileEnding = filename.substring( fileExtensionIndex + 1 ).toLowerCase( Locale.ROOT );
        return supportedExtensions.contains( fileEnding );
    }

    /**
     * The text parser cannot create views or images.
     * 
     * @param features features required
     * @return false if features are required but {@link FEATURE#text} is not among them
     */
    private boolean supportsRequiredFeatures( @Nullable FEATURE... features )
    {
        // Null or an empty array means no requirement. Other features alongside text are accepted.
        return features == null || features.length == 0 || Arrays.asList( features ).contains( FEATURE.text );
    }

    @Override
    public boolean canRead( String userFileName, File file )
    {
        // Only the name is checked; the file content is never opened here, and a null name answers
        // false.
        return hasSupportedExtension( userFileName );
    }

    @Override
    public boolean canRead( String userFileName, byte[] bytes )
    {
        return hasSupportedExtension( userFileName );
    }

    @Override
    public boolean canRead( String userFileName, RandomAccessRead readAccess )
    {
        return hasSupportedExtension( userFileName );
    }

    @Override
    public @Nonnull Document readDocumentReduced( String userFileName, RandomAccessRead readAccess, String password,
                                                  FEATURE... features )
                    throws PasswordException, PdfcException
    {
        if( !supportsRequiredFeatures( features ) )
        {
            // An unsupported feature set yields an empty document instead of an exception.
            return new EmptyDocument();
        }
        // This constructor throws PdfcException when the length of the read access cannot be read.
        return new TextDocument( readAccess, userFileName );
    }

    @Override
    public @Nonnull Document readDocumentReduced( String userFileName, File file, String password, FEATURE... features )
                    throws PasswordException, PdfcException
    {
        if( !supportsRequiredFeatures( features ) )
        {
            return new EmptyDocument();
        }
        // The user file name is not passed on; the constructor throws when the path is not a
        // readable regular file.
        return new TextDocument( file );
    }

    @Override
    public @Nonnull Document readDocumentReduced( byte[] bytes, String userFileName, String password, FEATURE... features )
                    throws PasswordException, PdfcException
    {
        if( !supportsRequiredFeatures( features ) )
        {
            return new EmptyDocument();
        }
        return new TextDocument( bytes, userFileName );
    }

    /**
     * Return an empty document.
     */
    private static class EmptyDocument implements Document
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public TextOrientation getTextOrientation()
        {
            return TextOrientation.LEFTTORIGHT;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setProfile( IProfile profile )
        {
            // do nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull EnumerationProgress getPages( DocumentProgressListener listener, int numberToSkip )
        {
            return new EnumerationProgress()
            {

                @Override
                public double getProgress()
                {
                    return 0;
                }

                @Override
                public Page nextElement() throws PdfcException, NoSuchElementException
                {
                    // hasMoreElements always answers false, so callers that check it first never
                    // reach this null.
                    return null;
                }

                @Override
                public boolean hasMoreElements()
                {
                    return false;
                }
            };
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close()
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getEstimatedPageNum()
        {
            // Zero matches the absence of pages in this document.
            return 0;
        }

    }
}
