package com.inet.pdfc.plugin;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementation of {@link DocumentFactory} that uses all providers found by {@link PluginManager#get(Class)} to implement all
 * functions.
 */
@InternalApi
public class DocumentReader implements DocumentFactory {

    /**
     * Created eagerly; the instance holds no state, since factories are looked up on every call.
     */
    private static final DocumentReader instance = new DocumentReader();

    /**
     * Returns the shared instance of this reader.
     *
     * @return the shared instance
     */
    public static DocumentReader getInstance() {
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getSupportedFileExtensions() {
        // Case-insensitive ordering merges "PDF" and "pdf" into one entry. Factories returning
        // null are skipped.
        TreeSet<String> result = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );
        for( DocumentFactory reader : getReaderFactories() ) {
            Set<String> extensions = reader.getSupportedFileExtensions();
            if( extensions != null ) {
                result.addAll( extensions );
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDocumentTypeName( Locale locale ) {
        return PDFCCorePlugin.MSG.getMsg( locale, "documentreader.type.allsupported" );
    }

    /**
     * Checks whether any factory can read the given document.
     *
     * @param documentData the document to check
     * @return true if the document can be read, false otherwise or if the content could not be accessed
     */
    public boolean canRead( PdfSource documentData ) {
        // The content is closed after the check. Any IOException, including one from opening or
        // closing, yields false.
        try( RandomAccessRead ba = documentData.getContent() ) {
            return canRead( documentData.getName(), ba );
        } catch( IOException e ) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRead( String userFileName, byte[] document ) {
        // The first factory that accepts wins; with no factories the result is false.
        for( DocumentFactory reader : getReaderFactories() ) {
            if( reader.canRead( userFileName, document ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return {@link List} of {@link DocumentFactory} to query for representation generation. This method is a customization point
     *         for the test and can be overwritten to test certain providers.
     */
    protected List<DocumentFactory> getReaderFactories() {
        // The plugin manager is queried anew on every call, which includes each extension lookup.
        return PluginManager.get( DocumentFactory.class );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRead( String userFileName, File document ) {
        for( DocumentFactory reader : getReaderFactories() ) {
            if( reader.canRead( userFileName, document ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRead( String userFileName, RandomAccessRead document ) {
        for( DocumentFactory reader : getReaderFactories() ) {
            if( reader.canRead( userFileName, document ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document readDocumentReduced( String userFileName, RandomAccessRead document, String password, FEATURE... feature )
            throws PasswordException, PdfcException {
        // The list is fetched once, so the factory count in the error matches the list that was
        // tried.
        List<DocumentFactory> readerFactories = getReaderFactories();
        // query if a factory can read before query parsing interface
        for( DocumentFactory reader : readerFactories ) {
            try {
                // Each factory starts from position 0, because a previous canRead may have moved
                // the stream. Streams that cannot seek are tried as they are.
                document.seek( 0 );
            } catch (IOException e) {
                // no rethrow if stream does not sipport seekking
            }
            // Throwable is caught around both canRead and the read itself. A factory that accepts
            // but then fails lets the next factory and the extension fallback try.
            try {
                if( reader.canRead( userFileName, document ) ) {
                    // the canRead could have moved the stream, rewind it
                    document.seek( 0 );
                    return reader.readDocumentReduced( userFileName, document, password, feature );
                }
            } catch( PasswordException e ) {
                // the document needs a password: no other factory reads it, and the stream may be closed now
                throw e;
            } catch( Throwable t ) {
                // ignore errors and try the next factory
            }
        }

        // The fallback picks a factory by file extension even though no factory accepted the
        // content.
        DocumentFactory reader = findFactoryByExtension( userFileName );
        if( reader != null ) {
            try {
                return reader.readDocumentReduced( userFileName, document, password, feature );
            } catch (RuntimeException | Error | PdfcException e) {
                try {
                    document.close();
                } catch (IOException ex1) {
                    PDFCCore.LOGGER_CORE.debug( ex1 ); // closing of source failed, this can be ignored
                }
                throw e;
            }
        }
        
        // When no factory applies, the stream is closed here before the error is thrown.
        try {
            document.close();
        } catch (IOException e) {
            PDFCCore.LOGGER_CORE.debug( e ); // closing of source failed, this can be ignored
        }
        throwNoParserError( userFileName, readerFactories.size() );
        // This is never reached, because throwNoParserError always throws; the return only
        // satisfies the compiler.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document readDocumentReduced( String userFileName, File document, String password, FEATURE... feature )
            throws PasswordException, PdfcException {
        List<DocumentFactory> readerFactories = getReaderFactories();
        // query if a factory can read before query parsing interface
        for( DocumentFactory reader : readerFactories ) {
            try {
                if( reader.canRead( userFileName, document ) ) {
                    return reader.readDocumentReduced( userFileName, document, password, feature );
                }
            } catch( Throwable t ) {
                // ignore errors and try the next factory
            }
        }

        // The extension and the error message use the File name here, not userFileName.
        DocumentFactory reader = findFactoryByExtension( document.getName() );
        if( reader != null ) {
            return reader.readDocumentReduced( userFileName, document, password, feature );
        }
        
        throwNoParserError( document.getName(), readerFactories.size() );
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document readDocumentReduced( byte[] document, String userFileName, String password, FEATURE... feature )
            throws PasswordException, PdfcException {
        List<DocumentFactory> readerFactories = getReaderFactories();
        // query if a factory can read before query parsing interface
        for( DocumentFactory reader : readerFactories ) {
            try {
                if( reader.canRead( userFileName, document ) ) {
                    return reader.readDocumentReduced( document, userFileName, password, feature );
                }
            } catch( Throwable t ) {
                // ignore errors and try the next factory
            }
        }

        DocumentFactory reader = findFactoryByExtension( userFileName );
        if( reader != null ) {
            return reader.readDocumentReduced( document, userFileName, password, feature );
        }
        
        throwNoParserError( userFileName, readerFactories.size() );
        return null;
    }

    /**
     * Reads the given document with all features.
     *
     * @param documentData the document to read
     * @return the read document
     * @throws PdfcException if the document could not be read
     */
    public Document readDocument( PdfSource documentData ) throws PdfcException {
        // A null FEATURE array requests a read with all features.
        return readDocumentReduced( documentData, (FEATURE[])null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document readDocument( byte[] document, String userFileName, String password )
            throws PasswordException, PdfcException {
        return readDocumentReduced( document, userFileName, password, (FEATURE[])null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document readDocument( String userFileName, File document, String password )
            throws PasswordException, PdfcException {
        return readDocumentReduced( userFileName, document, password, (FEATURE[])null );
    }

    /**
     * Reads the given document with the required features.
     *
     * @param documentData the document to read
     * @param feature the required features
     * @return the read document
     * @throws PdfcException if the document could not be read or its content could not be accessed
     */
    public Document readDocumentReduced( PdfSource documentData, FEATURE... feature ) throws PdfcException {
        try {
            // The opened content is handed on. The stream overload closes it when no factory can
            // read it or reading fails.
            return readDocumentReduced( documentData.getName(), documentData.getContent(), documentData.getPassword(),
                    feature );
        } catch( IOException e ) {
            throw PdfcException.create( e );
        }
    }

    /**
     * Find the plugin that is usually responsible for the given file extension
     * 
     * @param filename filename with extension to find the plugin for
     * @return DocumentReaderPlugin or null if no plugin is available for the given extension
     */
    private DocumentFactory findFactoryByExtension( String filename ) {
        if( filename == null ) {
            return null;
        }
        int pos = filename.lastIndexOf( '.' );
        // At least two characters must follow the last dot. For example, "a.ab" is accepted, while
        // "a.b" and "name." give null.
        if( pos < 0 || pos >= filename.length() - 2 ) {
            return null;
        }
        // The extension is lowercased, and contains() runs on each factory's own set, so a factory
        // must list the lowercase form.
        final String extension = filename.substring( pos + 1 ).toLowerCase();
        for( DocumentFactory reader : getReaderFactories() ) {
            if( reader.getSupportedFileExtensions().contains( extension ) ) {
                return reader;
            }
        }
        return null;
    }

    /**
     * If no factory could read the document, this will be called.
     * @param userFileName used for the error message
     * @param factorySize the number of factories, if zero the error message is different
     * @throws PdfcException the exception from the error
     */
    private void throwNoParserError( String userFileName, int factorySize ) throws PdfcException {
        // Zero factories gives noParserAtAll; otherwise the error is noParserForFile.
        throw PdfcException.create( factorySize == 0 ? PdfcErrorCode.noParserAtAll : PdfcErrorCode.noParserForFile, userFileName );
    }
}
