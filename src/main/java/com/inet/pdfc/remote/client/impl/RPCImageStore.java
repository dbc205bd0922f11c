/*
 * Caches page images as files in a folder of its own and keeps page metadata in memory, serving
 * both to a page renderer. Images arrive through storeImage as byte buffers under string keys, and
 * metadata arrives through storePageData. getPageImage rebuilds the key from the page index and
 * the document side, reads the file back and rescales it from the stored scale of 2. clear removes
 * the files and then the folder itself.
 */
package com.inet.pdfc.remote.client.impl;

import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.remote.client.RPCClient;
import com.inet.pdfc.rpc.model.PageKey;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * Render cache that stores the page images in a temporary folder
 */
public class RPCImageStore implements PageImageCache {

    private Path root;

    /**
     * Keyed by page index plus whether the page belongs to the first document; hasPage consults
     * only this map, not the image files.
     */
    private Map<PageKey, PageData> pageData = new HashMap<>();

    /**
     * Creates a new Instance and a new temp folder to store the images
     */
    public RPCImageStore()
    {
        try
        {
            // "PDFCRPC" is only a prefix; the system adds a unique suffix and places the folder in
            // the default temp location.
            root = Files.createTempDirectory( "PDFCRPC" );
        }
        catch( IOException e )
        {
            try
            {
                // The fallback is a new folder in the working directory with a random UUID suffix,
                // so that separate instances do not collide.
                root = Files.createDirectory( new File( "PDFCRPC"+UUID.randomUUID() ).toPath() );
                RPCClient.getLogger().warn( "Unable to use a temp folder, using local folder "+root+" instead." );
            }
            catch( IOException ex )
            {
                RPCClient.getLogger().error( e );
            }
        }
    }

    @Override
    public void clear()
    {
        try
        {
            // Entries are deleted one by one, and each failure is logged so the remaining entries
            // are still attempted; the root is deleted last because it must be empty first.
            Files.list( root ).forEach( p -> {
                try
                {
                    Files.delete( p );
                }
                catch( Exception e )
                {
                    RPCClient.getLogger().error( e );
                }
            } );
            Files.delete( root );
        }
        catch( IOException e )
        {
            RPCClient.getLogger().error( e );
        }
    }

    public void storePageData( @Nonnull PageData data )
    {
        boolean first = data.isFirst();
        PageKey key = new PageKey( data.getPageIndex(), first );
        pageData.put( key, data );
    }

    public void storeImage( @Nonnull String key, @Nonnull ByteBuffer data )
    {
        // resolveKey rejects keys that leave the folder before any file is opened; an existing
        // file under the same key is overwritten.
        try (OutputStream out = Files.newOutputStream( resolveKey( key ) ))
        {
            out.write( data.array() );
        }
        catch( IOException e )
        {
            RPCClient.getLogger().error( e );
        }
    }

    @Override
    public boolean hasPage( boolean first, int pageIndex )
    {
        PageData data = pageData.get( new PageKey( pageIndex, first ) );
        return data != null;
    }

    @Override
    public BufferedImage getPageImage( boolean first, int pageIndex, double scaleX, double scaleY )
    {
        String key = new PageKey( pageIndex, first ).getStringKey();
        return getImageForKey( key, scaleX, scaleY );
    }

    public BufferedImage getImageForKey( String key, double scaleX, double scaleY )
    {
        // Returns null if the key is rejected or the file is missing or unreadable.
        try (InputStream in = Files.newInputStream( resolveKey( key ) ))
        {
            BufferedImage img = ImageIO.read( in );
            // stored images are rendered at scale 2
            if( scaleX != 2 || scaleY != 2 )
            {
                // Scaling is relative to the stored 2x rendering and rounds up; for example, 1001
                // px wide at scaleX 1 gives ceil(500.5) = 501 px.
                int width = (int)Math.ceil( img.getWidth()*(scaleX/2) );
                int height = (int)Math.ceil( img.getHeight()*(scaleY/2) );
                int type = img.getType();
                // Type 0 is TYPE_CUSTOM, which this BufferedImage constructor does not accept, so
                // ARGB is used in that case.
                BufferedImage output = new BufferedImage( width, height, (type == 0 ? BufferedImage.TYPE_INT_ARGB : type) );
                output.getGraphics().drawImage( img, 0, 0, width, height, null );
                return output;
            }
            return img;
        }
        catch( IOException e )
        {
            RPCClient.getLogger().error( e );
        }
        return null;
    }

    private Path resolveKey( String key ) throws IOException
    {
        Path base = root.toAbsolutePath().normalize();
        // Normalizing after resolving collapses "..", so a key such as "../x" ends up outside base
        // and is refused, as is a key that names the folder itself, such as ".".
        Path child = base.resolve( key ).normalize();
        if( !child.startsWith( base ) || child.equals( base ) )
        {
            throw new IOException( "Invalid image key: " + key );
        }
        return child;
    }

    @Override
    public void renderPage( boolean first, int pageIndex, double scale, Graphics2D g )
    {
        // Uses the same factor for both axes and draws the image at the graphics origin.
        g.drawImage( getPageImage( first, pageIndex, scale, scale ), 0, 0, null );
    }

    @Override
    public void renderPage( Object key, Graphics2D g2 )
    {
    }
}
