/*
 * Reads the whole resource into memory, then checks for an icon header with reserved word 0 and
 * type 1. Anything else goes to ImageIO as one image and fails if ImageIO cannot read it. In an
 * icon file each 16-byte directory entry after the 6-byte header gives the size and offset of one
 * image. PNG data is read as it is, BMP data first gets a file header, and entries ImageIO cannot
 * read are skipped.
 */
package com.inet.lib.swing.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Loads the images of an icon file (*.ico) with images in PNG or BMP form; another image file gives its one image.
 */
public class ImageLoader {

    /**
     * Loads all images of an icon file.
     * @param url the icon file
     * @return the images
     * @throws IOException if the file can not be read
     */
    public static List<BufferedImage> loadImages( URL url ) throws IOException {
        byte[] data;
        try( InputStream in = url.openStream() ) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo( out );
            data = out.toByteArray();
        }
        List<BufferedImage> images = new ArrayList<BufferedImage>();
        ByteBuffer ico = ByteBuffer.wrap( data ).order( ByteOrder.LITTLE_ENDIAN );
        if( data.length < 6 || ico.getShort( 0 ) != 0 || ico.getShort( 2 ) != 1 ) {
            BufferedImage image = ImageIO.read( new ByteArrayInputStream( data ) );
            if( image == null ) {
                throw new IOException( "No image: " + url );
            }
            images.add( image );
            return images;
        }
        int count = ico.getShort( 4 ) & 0xFFFF;
        for( int i = 0; i < count; i++ ) {
            int entry = 6 + 16 * i;
            int size = ico.getInt( entry + 8 );
            int offset = ico.getInt( entry + 12 );
            byte[] image = new byte[size];
            System.arraycopy( data, offset, image, 0, size );
            // PNG data begins with 0x89; anything else is taken as a BMP info header.
            if( image[0] != (byte)0x89 ) {
                // a BMP without file header, with the height of image and mask
                ByteBuffer dib = ByteBuffer.wrap( image ).order( ByteOrder.LITTLE_ENDIAN );
                // The stored height covers the color rows and the mask rows, so it is halved; the
                // buffer wraps image, so this edits it in place.
                dib.putInt( 8, dib.getInt( 8 ) / 2 );
                ByteBuffer bmp = ByteBuffer.allocate( 14 + size ).order( ByteOrder.LITTLE_ENDIAN );
                int bits = dib.getShort( 14 );
                int colors = bits <= 8 ? 1 << bits : 0;
                // Pixel offset = file header + info header size + palette: a 32-bit image with a
                // 40-byte header gives 54, and an 8-bit one adds 256 four-byte entries for 1078.
                bmp.put( (byte)'B' ).put( (byte)'M' ).putInt( 14 + size ).putInt( 0 ).putInt( 14 + dib.getInt( 0 ) + 4 * colors );
                bmp.put( image );
                image = bmp.array();
            }
            BufferedImage img = ImageIO.read( new ByteArrayInputStream( image ) );
            if( img != null ) {
                images.add( img );
            }
        }
        return images;
    }
}
