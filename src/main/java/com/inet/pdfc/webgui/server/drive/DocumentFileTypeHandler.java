/*
 * Adds comparable document types to the drive: it decides which file names it accepts, gives
 * localized type names, renders a PNG thumbnail of the first page, and extracts search text and
 * metadata for each new file. acceptFileTyp goes by the extensions the document reader supports,
 * minus zip, while getFileTypeName only names the fixed set in SUPPORTED_EXTENSIONS. Thumbnails
 * read the drive entry through DriveEntryPdfSource with random access. Indexing reads the stored
 * persistence entry through DocumentEntryHandler, which does all its work in its constructor and
 * then returns the cached results.
 */
package com.inet.pdfc.webgui.server.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.RandomAccess;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.PersistencePdfSource;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.util.TextExtractor;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;
import com.inet.plugin.image.PreviewGenerator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * Drive file type handler for the documents that can be compared: thumbnails, search text and meta data
 * 
 */
public class DocumentFileTypeHandler implements DriveFileTypeHandler
{

    /**
     * Only these extensions have a "filetype.<ext>" message; this set is separate from the
     * reader's list used by acceptFileTyp.
     */
    private final static Set<String> SUPPORTED_EXTENSIONS = new HashSet<>( Arrays.asList( "pdf", "docx", "txt", "jpeg", "jpg", "png" ) );
    
    /**
      * {@inheritDoc}
      */
     @Override
     public String getExtensionName()
     {
         return "pdfc.drive.documenthandler";
     }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptFileTyp( String displayName )
    {
        // A null name, or a name without a dot, is never accepted.
        if( displayName == null )
        {
            return false;
        }
        int p = displayName.lastIndexOf( '.' );
        if( p < 0 )
        {
            return false;
        }
        // The text after the last dot is taken in lower case, so "Q3.final.PDF" gives "pdf".
        String ext = displayName.substring( p + 1 ).toLowerCase();
        Set<String> supportedFileExtensions = DocumentReader.getInstance().getSupportedFileExtensions();
        // Zip is excluded, so archives are never accepted, even though the reader lists them.
        supportedFileExtensions.remove( "zip" );
        return supportedFileExtensions.contains( ext );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileTypeName( DriveEntry entry )
    {
        if( entry == null )
        {
            return null;
        }
        String name = entry.getName();
        int p = name.lastIndexOf( '.' );
        if( p < 0 )
        {
            return null;
        }
        // Same rule as in acceptFileTyp: the lower-cased text after the last dot.
        String ext = name.substring( p + 1 ).toLowerCase();
        if( SUPPORTED_EXTENSIONS.contains( ext ) )
        {
            // Example: "scan.PNG" yields the message for key "filetype.png"; extensions outside
            // the set give null.
            return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( "filetype." + ext );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileTypeDriveEntryHandler getFileTypeHandler( PersistenceEntry pe, DriveEntry newFile )
    {
        // A new handler is built for each file, and its constructor reads the document right away.
        return new DocumentEntryHandler( pe, newFile );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PreviewGenerator.ImagePreview getThumbnail( DriveEntry entry, Thumbnail.Size size, boolean forCompare ) throws IOException
    {
        // Thumbnails need random access to the content; entries without it get no thumbnail.
        if( !entry.hasFeature( RandomAccess.class ) )
        {
            return null;
        }
        DriveEntryPdfSource pdfSource = new DriveEntryPdfSource( entry );
        // The document is closed when the block ends, but the rendered image stays usable
        // afterwards.
        try (Document document = DocumentReader.getInstance().readDocument( pdfSource ))
        {
            // Only the first page is rendered.
            Page page = document.getPages( null, 0 ).nextElement();
            if( page == null )
            {
                return null;
            }
            float width = page.getWidth();
            float height = page.getHeight();
            int imageSize = size.getSize();
            int tWidth = (int)width;
            int tHeight = (int)height;
            // The page is scaled down only when a side exceeds the target, never up; the longer
            // side sets the factor. Example: a 595x842 page and size 200 give the factor 200/842,
            // about 0.2375, so the result is 141x200.
            if( width > imageSize || height > imageSize )
            {// do not upscale an image
                double factor = width > height ? (double)(imageSize / width) : (imageSize / height);
                tWidth = (int)(width * factor);
                tHeight = (int)(height * factor);
            }
            // The image is rendered at twice the computed size, so the 141x200 case gives a
            // 282x400 image, and those are the dimensions reported in the preview.
            BufferedImage baseImage = page.getImage( tWidth * 2, tHeight * 2, null, true, true );
            // The PNG is encoded only when the preview is read, and again on each call to getData
            // or writeTo.
            return new PreviewGenerator.ImagePreview( baseImage.getWidth(), baseImage.getHeight(), "png", new ByteArrayOutputStream() )
            {

                @Override
                public byte[] getData()
                {
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    try
                    {
                        ImageIO.write( baseImage, "png", bao );
                    }
                    catch( IOException e )
                    {
                        // Here an encoding failure yields null, while writeTo throws.
                        return null;
                    }
                    return bao.toByteArray();
                }

                @Override
                public void writeTo( OutputStream out ) throws IOException
                {
                    ImageIO.write( baseImage, "png", out );
                }
            };
        }
        catch( PdfcException e )
        {
            // Reader failures reach the drive as IOException, the only checked exception this
            // method declares.
            throw new IOException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getFileSpecificDiff( DriveEntry driveEntry, DriveEntry compareEntry )
    {
       // No file-specific difference is provided for these types.
       return null;
    }

    private static class DocumentEntryHandler implements FileTypeDriveEntryHandler
    {

        /**
         * Files whose names have no dot keep the type "pdf".
         */
        private String type = "pdf";

        private String content;

        private Map<String, String> metaData;

        public DocumentEntryHandler( @Nonnull PersistenceEntry pe, @Nonnull DriveEntry newFile )
        {
            String name = newFile.getName();
            int p = name.lastIndexOf( '.' );
            if( p >= 0 )
            {
                type = name.substring( p + 1 ).toLowerCase();
            }
            // Only the text feature is requested, because the rest of the document is not needed
            // for indexing.
            try (Document document = DocumentReader.getInstance()
                    .readDocumentReduced( new PersistencePdfSource( pe ), new DocumentFactory.FEATURE[]{ DocumentFactory.FEATURE.text } ))
            {
                EnumerationProgress pages = document.getPages( null, 0 );
                StringBuilder text = new StringBuilder();
                // The filter and the extractor both use a fresh default profile, so the indexed
                // text does not depend on user settings.
                ConvertFilter filter = new ConvertFilter( new DefaultProfile(), null );
                TextExtractor extractor = new TextExtractor( new DefaultProfile() );
                while( pages.hasMoreElements() )
                {
                    Page page = pages.nextElement();
                    // Each page's elements are sorted or filtered, turned into a text description,
                    // and appended in page order.
                    text.append( extractor.createPageDescription( filter.sortOrFilterPage( page.getPageIndex(), page.getElementList().getList(), true, null ) ).getContent() );
                    // Reading stops once more than 1,000,000 characters have been collected; the
                    // check runs after each page is appended, so the text can end up a little
                    // longer than that.
                    if( text.length() > 1_000_000 )
                    {
                        break;
                    }
                }
                // content and metaData are set only when the whole read succeeds; after a
                // PdfcException both stay null and canRead reports false.
                content = text.toString();
                metaData = document.getMetaData();
            }
            catch( PdfcException e )
            {
                PDFCCore.LOGGER_CORE.error( pe );
            }

        }
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canRead()
        {
            // Reports whether text extraction in the constructor succeeded.
            return content != null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getTextForSearch()
        {
            return content;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Map<MetaKey<?>, Object> getMetaData()
        {
            // The file type is always present; title, author and producer are copied only when the
            // document supplied them.
            Map<MetaKey<?>, Object> md = new HashMap<>();
            md.put( MetaData.FILETYPE, type );
            if( metaData != null )
            {
                if( metaData.containsKey( "title" ) )
                {
                    md.put( MetaData.TITLE, metaData.get( "title" ) );
                }
                if( metaData.containsKey( "author" ) )
                {
                    md.put( MetaData.AUTHOR, metaData.get( "author" ) );
                }
                if( metaData.containsKey( "producer" ) )
                {
                    md.put( MetaData.PRODUCER, metaData.get( "producer" ) );
                }
            }
            return md;
        }

    }

    private static class DriveEntryPdfSource extends PdfSource
    {

        private DriveEntry entry;

        public DriveEntryPdfSource( DriveEntry entry )
        {
            // Name, path, modification time and size are taken from the entry; the size comes from
            // its Content feature.
            super( entry.getName(), entry.getPath(), entry.getLastModified(), entry.getFeature( Content.class ).getSize() );
            this.entry = entry;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public RandomAccessRead getContent() throws IOException
        {
            // Each call opens a new random-access reader on the entry.
            return entry.getFeature( RandomAccess.class ).getRandomAccess();
        }


    }
}
