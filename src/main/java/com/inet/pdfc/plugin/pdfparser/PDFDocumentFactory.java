/*
 * Connects the PDF parser to the document-reading framework: it recognises PDF input by scanning
 * for the header and builds PDFDocument objects from byte arrays or files. Parser exceptions are
 * turned into PasswordException or PdfcException. Fonts generated while parsing are passed on to
 * every DocumentFontListener registered with the PluginManager.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.interfaces.DocumentFontListener;
import com.sun.pdfview.ArrayBuffer;
import com.sun.pdfview.FileBuffer;
import com.sun.pdfview.decrypt.PDFDecrypter;
import com.sun.pdfview.error.PDFParseException;
import com.sun.pdfview.font.FontGenerationListener;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The {@link DocumentFactory} to create new {@link PDFDocument} instances.
 * 
 */
@InternalApi
public class PDFDocumentFactory implements DocumentFactory
{
    private static final I18nMessages messages = new I18nMessages( "com.inet.pdfc.plugin.pdfparser.structure.i18n.ConfigStructure",
                                                                   PDFParserPlugin.class );

    /** {@inheritDoc} */
    @Override
    public Set<String> getSupportedFileExtensions()
    {
        // Returns a new set on each call, so callers may change it without affecting later calls.
        return new HashSet<String>()
        {
            {
                add( "pdf" );
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public String getDocumentTypeName( Locale local )
    {
        return messages.getMsg( local, "plugin.pdf.docname" );
    }

    /** {@inheritDoc} */
    @Override
    public boolean canRead( String name, byte[] documentBuffer )
    {
        // Inputs shorter than 8 bytes are rejected before the header scan.
        if( documentBuffer == null || documentBuffer.length < 8 )
        {
            return false;
        }
        // The name check runs before any content check, so a name containing "toimage" in any case
        // is rejected even with a valid header.
        if( name.toLowerCase().contains( "toimage" ) )
        {
            return false;
        }
        // The scan stops 4 bytes before the end so that i + 4 stays inside the array. Example:
        // with 10 bytes, start positions 0 to 5 are tried, and with large inputs only the first
        // 0x4000 positions.
        int maxI = Math.min( documentBuffer.length - 4, 0x4000 );

        for( int i = 0; i < maxI; i++ )
        {
            if( documentBuffer[i] == '%' && documentBuffer[i + 1] == 'P' && documentBuffer[i + 2] == 'D'
                            && documentBuffer[i + 3] == 'F' && documentBuffer[i + 4] == '-' )
            {
                return true;
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean canRead( String name, File file )
    {
        if( file == null || !file.isFile() )
        {
            return false;
        }
        if( file.length() < 8 )
        {
            return false;
        }
        if( name.toLowerCase().contains( "toimage" ) )
        {
            return false;
        }
        try( InputStream in = new FileInputStream( file ) )
        {
            byte[] documentBuffer = new byte[0x4000];
            // A file shorter than the buffer leaves the rest of the array zero, and zero bytes
            // cannot form the "%PDF-" header.
            in.read( documentBuffer );
            // The file's own name is checked again here, in addition to the name passed in.
            return canRead( file.getName(), documentBuffer );
        }
        catch( IOException ex )
        {
            PDFCCore.LOGGER_CORE.debug( ex );
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public Document readDocumentReduced( byte[] data, String userFileName, String password, FEATURE... series )
        throws PasswordException, PdfcException
    {
        try
        {
            return new PDFDocument( ArrayBuffer.wrap( data ), userFileName, password, getFontGenerationListener(),
                                    series );
        }
        catch( PDFDecrypter.DecryptionExcpetion ex )
        {
            // A decryption failure becomes a PasswordException that carries the cause, the file
            // name and whether a password was used.
            throw new PasswordException( ex.getCause(), ex.getFilename(), ex.wasUsingPassword() );
        }
        catch( PDFParseException ex )
        {
            throw PdfcException.create( ex );
        }
    }

    /** {@inheritDoc} */
    @Override
    public Document readDocumentReduced( String fileName, File file, String password, FEATURE... series )
        throws PasswordException, PdfcException
    {
        // The FileBuffer is closed when this block ends, right after the PDFDocument has been
        // built.
        try( FileBuffer buffer = new FileBuffer( file ) )
        {
            return new PDFDocument( buffer, fileName, password, getFontGenerationListener(), series );
        }
        catch( PDFDecrypter.DecryptionExcpetion ex )
        {
            throw new PasswordException( ex.getCause(), fileName, ex.wasUsingPassword() );
        }
        catch( PDFParseException ex )
        {
            throw PdfcException.create( ex );
        }
        catch( IOException ex )
        {
            // Plain I/O failures, such as opening the file, map to cannotReadDocument.
            throw PdfcException.create( PdfcErrorCode.cannotReadDocument, ex );
        }

    }

    /**
     * @return a {@link FontGenerationListener} that delegate to all {@link DocumentFontListener} instances or null if no
     *         listeners exist
     */
    public FontGenerationListener getFontGenerationListener()
    {
        // Stays null when no DocumentFontListener is registered, so PDFDocument receives no
        // listener at all.
        DocumentFontGenerationListener documentFontGenerationListener = null;
        List<DocumentFontListener> fontListener = PluginManager.get( DocumentFontListener.class );
        if( fontListener.size() > 0 )
        {
            documentFontGenerationListener = new DocumentFontGenerationListener( fontListener );
        }

        return documentFontGenerationListener;
    }

    /**
     * delegate for {@link DocumentFontListener} instances
     */
    private class DocumentFontGenerationListener implements FontGenerationListener
    {
        /**
         * A copy of the listener list taken at construction; plugins registered later are not
         * added.
         */
        private List<DocumentFontListener> listeners = new ArrayList<>();

        public DocumentFontGenerationListener( List<DocumentFontListener> fontListener )
        {
            if( fontListener != null )
            {
                listeners.addAll( fontListener );
            }
        }

        @Override
        public void fontGenerated( Font newFont, byte[] fontData, Map<Character, char[]> cmap )
        {
            for( DocumentFontListener documentFontListener : listeners )
            {
                // Every listener receives the same font, data and cmap in list order; an exception
                // from one stops the remaining ones.
                documentFontListener.fontGenerated( newFont, fontData, cmap );
            }
        }
    }

}
