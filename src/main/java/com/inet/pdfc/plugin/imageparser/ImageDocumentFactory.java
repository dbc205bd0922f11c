/*
 * Decides whether a path and its content can be read as a single image or as a ZIP of images, and
 * builds the matching document. Both canRead variants first require a png, jpg, jpeg, gif, bmp or
 * zip suffix, then probe the content. The file variant tries ZIP first and falls back to asking
 * ImageIO for a reader; the byte variant asks ImageIO first and then scans the ZIP entries.
 * readDocument counts image entries. With none it returns an ImageDocument when ImageIO finds a
 * reader, otherwise a ZipImageDocument with that count, and content that fails to open or read as
 * a ZIP becomes an ImageDocument. isImageEntry judges entries by extension only.
 */
package com.inet.pdfc.plugin.imageparser;

import com.inet.classloader.I18nMessages;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Document factory for single image files and ZIP archives of images.
 */
public class ImageDocumentFactory implements DocumentFactory
{

    /**
     * Message bundle used only for the localized document type name.
     */
    private static final I18nMessages messages = new I18nMessages( "com.inet.pdfc.plugin.imageparser.structure.i18n.LanguageRessources",
                                                                   ImageParserPlugin.class );

    /**
     * Lower-case extensions that count as images, for both top-level paths and ZIP entries; "zip"
     * is absent here, so a nested archive never counts as an image entry.
     */
    private static final Set<String> imageExtensions = new HashSet<String>()
    {{
            addAll( Arrays.asList( new String[]{ "png", "jpg", "jpeg", "gif", "bmp" } ) );
        }};

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getSupportedFileExtensions()
    {
        // Builds a new set on each call, so callers cannot change imageExtensions through it;
        // "zip" is added only here.
        return new HashSet<String>()
        {{
                addAll( imageExtensions );
                add( "zip" ); //zip will be detected as summarized image files.
            }};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRead( String path, File file )
    {
        boolean valid = false;
        for( String extension : getSupportedFileExtensions() )
        {
            // Case-insensitive suffix match: "Scan.JPG" matches "jpg", while "photo.jpg.txt"
            // matches nothing and is rejected.
            if( path.toLowerCase().endsWith( "." + extension ) )
            {
                valid = true;
                break;
            }
        }
        if( !valid )
        {
            return false;
        }

        // Opening the file as a ZIP doubles as the format test: non-ZIP content throws and reaches
        // the image probe in the catch. A ZIP with no image-named entry returns false.
        try(ZipFile z = new ZipFile( file )) //zip file will be summarized images
        {

            Enumeration<? extends ZipEntry> entries = z.entries();
            while( entries.hasMoreElements() )
            {
                ZipEntry entry = entries.nextElement();
                if( isImageEntry( entry ) )
                {
                    return true;
                }
            }
            return false;
        }
        catch( IOException e )
        {
            try(FileImageInputStream is = new FileImageInputStream( file ))
            {//it is no ZIP file, check for images
                // Any registered reader for the stream's format is enough; the image itself is not
                // decoded.
                for( Iterator<ImageReader> it = ImageIO.getImageReaders( is ); it.hasNext(); )
                {
                    it.next();
                    return true; // only check if there is a reader
                }
                return false;
            }
            catch( IOException x )
            {
                return false;
            }

        }
    }

    /**
     * @param entry zip file entry to test
     * @return true if the given entry is an image that can be handled by this plugin.
     */
    public static boolean isImageEntry( ZipEntry entry )
    {
        String name = entry.getName();
        // A name without a dot is rejected; "dir/a.PNG" yields "png" and matches, while "a.tar.gz"
        // yields "gz" and does not.
        int extPos = name.lastIndexOf( '.' );
        if( extPos < 0 )
        {
            return false;
        }

        String extension = name.substring( extPos + 1 ).toLowerCase();
        return imageExtensions.contains( extension );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRead( String path, byte[] contentBuffer )
    {
        boolean valid = false;
        for( String extension : getSupportedFileExtensions() )
        {
            if( path.toLowerCase().endsWith( "." + extension ) )
            {
                valid = true;
                break;
            }
        }
        if( !valid )
        {
            return false;
        }

        // The byte variant probes for an image reader first and scans for ZIP entries only when no
        // reader matches; an IOException here returns false without trying the ZIP scan.
        try(MemoryCacheImageInputStream is = new MemoryCacheImageInputStream( new ByteArrayInputStream( contentBuffer ) ))
        {
            for( Iterator<ImageReader> it = ImageIO.getImageReaders( is ); it.hasNext(); )
            {
                it.next();
                return true; // only check if there is a reader
            }
        }
        catch( IOException e )
        {
            return false;
        }
        // Entries are read one after another, and the first image-named entry is enough.
        try(ZipInputStream z = new ZipInputStream( new ByteArrayInputStream( contentBuffer ) ))
        {//zip file will be summarized images
            ZipEntry entry;
            while( ( entry = z.getNextEntry() ) != null )
            {
                if( isImageEntry( entry ) )
                {
                    return true;
                }
                z.closeEntry();
            }
        }
        catch( IOException e )
        {
            return false;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document readDocument( String path, File docFile, String password ) throws PdfcException
    {
        // A failure to open the file as a ZIP lands in the outer catch, which treats the file as a
        // single image.
        try(ZipFile zipFile = new ZipFile( docFile ))
        {
            int imageCount = 0;
            for( Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); )
            {
                ZipEntry zipEntry = entries.nextElement();
                if( isImageEntry( zipEntry ) )
                {
                    imageCount++;
                }
            }
            // A ZIP-readable file with no image entries is still treated as a single image if
            // ImageIO recognises it. Otherwise control falls through to a ZipImageDocument with a
            // count of zero.
            if( imageCount == 0 )
            {
                try(ImageInputStream input = new FileImageInputStream( docFile ))
                {
                    for( Iterator<ImageReader> it = ImageIO.getImageReaders( input ); it.hasNext(); )
                    {
                        it.next();
                        return new ImageDocument( docFile );
                    }
                }
            }

            try
            {
                // A second ZipFile is opened because the first is closed by try-with-resources on
                // return; the new one is handed to ZipImageDocument.
                return new ZipImageDocument( new ZipFile( docFile ), imageCount );
            }
            catch( IOException e )
            {
                throw PdfcException.create( e );
            }
        }
        catch( IOException e )
        {
            return new ImageDocument( docFile );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document readDocument( byte[] docFile, String path, String password ) throws PdfcException
    {
        try(ZipInputStream zipFile = new ZipInputStream( new ByteArrayInputStream( docFile ) ))
        {
            int imageCount = 0;
            ZipEntry entry;
            while( ( entry = zipFile.getNextEntry() ) != null )
            {
                if( isImageEntry( entry ) )
                {
                    imageCount++;
                }
                zipFile.closeEntry();
            }
            if( imageCount == 0 )
            {
                MemoryCacheImageInputStream input = new MemoryCacheImageInputStream( new ByteArrayInputStream( docFile ) );
                for( Iterator<ImageReader> it = ImageIO.getImageReaders( input ); it.hasNext(); )
                {
                    it.next();
                    return new ImageDocument( docFile );
                }
            }

            // A fresh ZipInputStream is needed because the counting pass has already consumed the
            // first one.
            return new ZipImageDocument( new ZipInputStream( new ByteArrayInputStream( docFile ) ), imageCount );
        }
        catch( IOException e )
        {
            // Any IOException while scanning the bytes leads to the whole array being treated as
            // one image.
            return new ImageDocument( docFile );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDocumentTypeName( Locale locale )
    {
        // Looks up the localized name under the "plugin.image.docname" key.
        return messages.getMsg( locale, "plugin.image.docname" );
    }
}
