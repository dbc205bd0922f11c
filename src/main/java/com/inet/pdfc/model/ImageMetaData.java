package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.util.PdfcImageIO;
import com.inet.shared.utils.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Properties;

/**
 * Stores some MetaInfos for a PDF Image
 */
@InternalApi
public class ImageMetaData extends Properties {
    
    /**
     * All possible KEY for using ImageMetaData
     */
    @InternalApi
    public static enum KEY {
        /**
         * DpiInfo for pixel images
         */
        DPI,
        /**
         * Horizontal Resolution in dpi for the image. <b>Note: Does not exist in all formats.</b>
         */
        DPI_X,
        /**
         * Vertical Resolution in dpi for the image. <b>Note: Does not exist in all formats.</b>
         */
        DPI_Y,
        /**
         * Format of the pixels for pixel images
         */
        FORMAT,
        /**
         * Colortype for pixel iamges. E.g.: RGB, CMYK
         */
        COLORMODEL,
        /**
         * Has this image a AlphaMask
         */
        ALPHAMASK,      

    }

    /**
     * Every alpha type is also in the RGB list, so those images get both COLORMODEL RGB and
     * ALPHAMASK true.
     */
    private static int[] rgbImageTypes = { BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_4BYTE_ABGR,
                                    BufferedImage.TYPE_4BYTE_ABGR_PRE, BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_INT_ARGB_PRE,
                                    BufferedImage.TYPE_INT_BGR, BufferedImage.TYPE_USHORT_555_RGB, BufferedImage.TYPE_USHORT_565_RGB };

    private static int[] alphaImageTypes = { BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_4BYTE_ABGR_PRE, BufferedImage.TYPE_INT_ARGB,
                                        BufferedImage.TYPE_INT_ARGB_PRE };

    private static int[] grayImageTypes = { BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY, BufferedImage.TYPE_BYTE_BINARY };
    
    /**
     * Set more Infos by reading meta information from a BufferedImage
     * @param image BufferedImage with some infos
     * @param metaInfoImage Meta infos from the BufferedImage
     */
    public void setMeta( BufferedImage image, Properties metaInfoImage ){
        //Get the Format
        final String[] formats = { "TIFF", "PNG", "JPG" };
        // Each block only fills a missing entry, so a value set earlier wins. An example is the
        // format taken from the header in setFormat.
        if( get( KEY.FORMAT ) == null  ) {
            for( String f : formats ) {
                // Among TIFF, PNG and JPG, the first whose native metadata node name is present is
                // stored.
                if( metaInfoImage.get( "javax_imageio_"+f.toLowerCase()+"_image" ) != null ){
                    put(  KEY.FORMAT, f );
                    break;
                }
            }
        }
        
        //Replace ColorModel by BufferedImage.Type
        if( get( KEY.COLORMODEL ) == null ) {
            // Types in none of the lists, such as custom or indexed images, leave COLORMODEL
            // unset. ALPHAMASK is decided only on this branch and defaults to false.
            for( int i : rgbImageTypes ) {
                if( image.getType() == i ) {
                    put( KEY.COLORMODEL, "RGB" );
                }
            }
            for( int i : grayImageTypes ) {
                if( image.getType() == i ) {
                    put( KEY.COLORMODEL, "GRAY" );
                }
            }
            for( int i : alphaImageTypes ) {
                if( image.getType() == i ) {
                    put( KEY.ALPHAMASK, true );
                }
            }
            if( get( KEY.ALPHAMASK ) == null ) {
                put( KEY.ALPHAMASK, false );
            }
        }
        
        //Only write X Resolution if "javax_imageio_1.0.HorizontalPixelSize" or "javax_imageio_1.0.Dimension.HorizontalPixelSize" is present
        if( get( KEY.DPI_X ) == null ) {
            Object horizontalPixelSize = metaInfoImage.get( "javax_imageio_1.0.HorizontalPixelSize" );
            if( horizontalPixelSize != null ) {
                // The standard metadata gives pixel size in millimetres, and an inch is 25.4 mm.
                // Example: 0.3528 mm per pixel gives round(72.0) = 72. A value that is not a
                // numeric String throws here.
                put( KEY.DPI_X, Math.round( 25.4f/Float.parseFloat( (String)horizontalPixelSize ) ) );
            } else {
                horizontalPixelSize = metaInfoImage.get( "javax_imageio_1.0.Dimension.HorizontalPixelSize" );
                if( horizontalPixelSize != null ) {
                    put( KEY.DPI_X, Math.round( 25.4f/Float.parseFloat( (String)horizontalPixelSize ) ) ); 
                }
            }
        }
        
        //Only write Y Resolution if "javax_imageio_1.0.VerticalPixelSize" or "javax_imageio_1.0.Dimension.VerticalPixelSize" is present
        if( get( KEY.DPI_Y ) == null ) {
            Object verticalPixelSize = metaInfoImage.get( "javax_imageio_1.0.VerticalPixelSize" );
            if( verticalPixelSize != null ) {
                put( KEY.DPI_Y, Math.round( 25.4f/Float.parseFloat( (String)verticalPixelSize ) ) );
            } else {
                verticalPixelSize = metaInfoImage.get( "javax_imageio_1.0.Dimension.VerticalPixelSize" );
                if( verticalPixelSize != null ) {
                    put( KEY.DPI_Y, Math.round( 25.4f/Float.parseFloat( (String)verticalPixelSize ) ) );
                }
            }
        }
        
        // DPI is derived only when both axes are known.
        if( get( KEY.DPI_X ) == null || get( KEY.DPI_Y ) == null ) 
            return;
        
        // The entries written above are Integers from Math.round(float), so the unboxing cast
        // holds for them.
        int x_dpi = (int)get( KEY.DPI_X );
        int y_dpi = (int)get( KEY.DPI_Y );
        
        // Averages the two resolutions when both are positive, or takes the single positive one;
        // -1 is stored when neither is positive. Example: 72 and 96 give 84. Integer division
        // truncates, so 72 and 73 give 72.
        int min_res = -1;
        if ( x_dpi > 0 ){
            if ( y_dpi > 0 ){
                min_res = ( x_dpi + y_dpi ) / 2;
            } else {
                min_res = x_dpi;
            }
        } else {
            if ( y_dpi > 0 ){
                min_res = y_dpi;
            }
        }
        
        put( KEY.DPI, min_res );
    }
    
    /**
     * Set the DPI or Resolution
     * @param dpi the resolution/dpi as int
     */
    public void setDPI( int dpi ) {
        // Keys are enum constants and values are Integers or Booleans, so read them with get.
        // getProperty only finds String values stored under String keys.
        put( KEY.DPI, dpi );
    }
    
    /**
     * Set the decent Format for a pixel image. see {@link #detectImageFormat}
     * @param headerbuffer the bytes of a picture; its header is used to detect the format, the whole data to read further meta infos.
     */
    public void setFormat( byte[] headerbuffer ) {
        // The format from the header is set first, so setMeta keeps it instead of taking one from
        // metadata.
        put( KEY.FORMAT, ImageMetaData.detectImageFormat( headerbuffer ) );
        
        // Any decoding or parsing failure is swallowed. Entries already written, including those
        // from a partial setMeta, remain.
        try {
            PdfcImageIO.ImageWithMeta imageAndMeta = PdfcImageIO.readImage( new ByteArrayInputStream( headerbuffer ) );
            if( imageAndMeta != null ) {
                setMeta( imageAndMeta.getImage(), imageAndMeta.getMeta() );
            }
        } catch(Exception e) {
            //it failed, no worry
        }
    }
    
    /**
     * Have a look in the header of a byte array to detect the image format
     * @param headerbuffer the Start of a byte array of a picture, usually 20 bytes shall be sufficient.
     * @return String which describes the image format
     */
    public static String detectImageFormat( byte[] headerbuffer ) {
        String format = ImageUtils.detectImageFormat( headerbuffer );
        // An unrecognised header is reported as "unknow" and replaced by a localized message.
        if ( format.equals( "unknow" ) ) {
            return Msg.getMsg( "ImageElement.Meta.Unknown" );
        }
        return format;
    }

}
