/*
 * Finds a decoder for raw image or document bytes by matching their header against signatures
 * declared in class-path meta files, and draws fallback images that show error text. The first
 * call to decodeBytes or getSuffixes runs initDecoders, which reads each
 * "META-INF/com.inet.report.encode.Decoder" resource returned by two class loaders; each valid
 * line becomes a DecoderEntry in the shared decoders list, and its suffixes are added to a
 * per-kind list. decodeBytes copies the input, tries the entries in load order and hands the copy
 * to a new instance of the first match, or else returns an ErrorImage. decodeObject unwraps a byte
 * array or a JDBC Blob before calling decodeBytes.
 */
package com.inet.report.image;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.ReportBase;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.biff.ImageUtils;
import com.inet.report.error.ErrorCode;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Factory to create Image decoders. This factory dynamically loads the decoder
 * library.
 */
public abstract class DecoderFactory
{
    /**
     * The types used for decoding.
     */
    public static enum DecoderKind
    {
        /**
         * A meta line whose fourth field is exactly "0" yields IMAGE; any other value yields
         * DOCUMENT.
         */
        IMAGE,
        DOCUMENT;
    }


    /**
     * Kept in file order, and decodeBytes takes the first match, so an earlier line wins when two
     * signatures fit the same data; the list also serves as the lock for initialization.
     */
    private static List<DecoderEntry> decoders = new LinkedList<DecoderEntry>();
    /**
     * After initDecoders this holds one list per kind, each free of duplicate suffixes.
     */
    private static Map<DecoderKind, List<String>> suffixesByKind = new HashMap<DecoderKind, List<String>>();

    private static boolean initialized = false;


    private static void initDecoders()
    {
        synchronized( decoders )
        {
            if( initialized )
            {
                return;
            }
            // Set before loading starts, so loading runs once per class lifetime; a resource that
            // fails to read is not retried on later calls.
            initialized = true;

            // Pre-filling every kind makes getSuffixes return an empty list rather than null for a
            // kind that no decoder declares.
            for( DecoderKind kind : DecoderKind.values() )
            {
                suffixesByKind.put( kind, new ArrayList<String>() );
            }

            // Shared by both loader passes, so a URL visible to both class loaders is parsed once
            // and its entries are not added twice.
            HashSet<URL> processedSet = new HashSet<URL>();
            // The factory's own loader goes first, so its entries sit ahead of the second loader's
            // entries and win in decodeBytes.
            loadDecoderFiles( DecoderFactory.class.getClassLoader(), processedSet );
            loadDecoderFiles( ClassLoaderManager.getClassLoader(), processedSet );
        }
    }


    /**
     * Load files "META-INF/com.inet.report.encode.Decoder" from the classloader service.
     *
     * @param classLoader the classLoader for the search
     * @param processedSet a set with already loaded files
     */
    private static void loadDecoderFiles( ClassLoader classLoader, HashSet<URL> processedSet )
    {
        try
        {
            Enumeration<URL> urls = classLoader.getResources( "META-INF/com.inet.report.encode.Decoder" );
            while( urls.hasMoreElements() )
            {
                URL url = urls.nextElement();
                if( processedSet.contains( url ) )
                {
                    continue;
                }
                processedSet.add( url );
                ReportHelper.info( "Decoder meta file URL: " + url );
                try
                {
                    BufferedReader reader = new BufferedReader( new InputStreamReader( url.openStream() ) );
                    while( reader.ready() )
                    {
                        // Each line has four fields split by single spaces: class name,
                        // comma-separated suffixes or "_" for none, one or two comma-separated
                        // signatures, and the kind code; "x.Dec abc,def %0aZ,QQ 0" registers x.Dec
                        // for suffixes abc and def as IMAGE.
                        String line = reader.readLine().trim();
                        if( line.isEmpty() || line.startsWith( "#" ) )
                        {
                            continue;
                        }
                        // Only single spaces separate fields, so a doubled space creates an empty
                        // field, the count is no longer 4 and the line is logged and skipped.
                        String[] parts = line.split( " " );
                        if( parts.length != 4 )
                        {
                            ReportHelper.error( "DecoderFactory: " + url + " invalid line: " + line );
                        }
                        else
                        {
                            String className = parts[0];
                            String[] suffixes = parts[1].equals( "_" ) ? new String[0] : parts[1].split( "," );
                            String[] signatures = parts[2].split( "," );
                            DecoderKind kind;
                            if( "0".equals( parts[3] ) )
                            {
                                // type code 0 marks an image decoder
                                kind = DecoderKind.IMAGE;
                            }
                            else
                            {
                                kind = DecoderKind.DOCUMENT;
                            }
                            Collection<DecoderEntry.ByteSignature> signatureList = new LinkedList<DecoderEntry.ByteSignature>();
                            // The first signature must start exactly at the beginning of the data;
                            // the optional second may start anywhere from offset 0 to 1024, and
                            // DecoderEntry.matches requires both to match. A third or later
                            // signature is ignored.
                            signatureList.add( new DecoderEntry.ByteSignature( 0, 0, hexToBytes( signatures[0] ) ) );
                            if( signatures.length > 1 )
                            {
                                signatureList.add( new DecoderEntry.ByteSignature( 0, 1024, hexToBytes( signatures[1] ) ) );
                            }
                            // Only the class name is stored; the class is loaded in newDecoder at
                            // decode time, so a bad name shows up there as an ErrorImage.
                            decoders.add( new DecoderEntry( className, signatureList ) );
                            List<String> list = suffixesByKind.get( kind );
                            if( list == null )
                            {
                                list = new LinkedList<String>();
                                suffixesByKind.put( kind, list );
                            }
                            for( String one : suffixes )
                            {
                                // Two decoders that list the same suffix under one kind produce a
                                // single list element.
                                if( !list.contains( one ) )
                                {
                                    list.add( one );
                                }
                            }

                            ReportHelper.info( "Decoder added: " + className + " Suffixes: " + Arrays.asList( suffixes ) );
                        }
                    }
                }
                catch( IOException ex )
                {
                    // A read failure ends only this file; lines already read from it stay
                    // registered and the next URL is still processed.
                    ReportHelper.error( ex );
                }
            }
        }
        catch( IOException ex )
        {
            ReportHelper.error( ex );
        }
        // decoders keeps entries from earlier calls, so it is empty only if no loader so far
        // supplied a valid line.
        if( decoders.isEmpty() )
        {
            ReportHelper.error( "No decoders founds" );
        }
    }


    /**
     * Converts a signature string to bytes; "%xx" sequences are read as hexadecimal byte values.
     */
    private static byte[] hexToBytes( String str )
    {
        int len = str.length();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for( int i = 0; i < len; i++ )
        {
            char c = str.charAt( i );
            // A '%' needs two characters after it to count as an escape; "%0aZ" yields bytes 10
            // and 90, while a '%' among the last two characters is written as a literal.
            if( c == '%' && i + 2 < len )
            {
                result.write( Integer.parseInt( str.substring( i + 1, i + 3 ), 16 ) );
                i += 2;
            }
            else
            {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so a character above 255
                // loses its high bits.
                result.write( (int)c );
            }
        }
        return result.toByteArray();
    }


    /**
     * @return the tracker host as a Component
     */
    public static Component getRenderComponent()
    {
        // Used as the MediaTracker component by ImageIODecoder and JpegEncoder.
        return ImageUtils.trackerHost;
    }


    /**
     * Static method calling {@link #decodeBytes(byte[], int, int)}.
     *
     * @param bytes a byte array or a Blob to decode
     * @return decoded image
     */
    public static ImageData decodeObject( Object bytes ) throws ReportException2
    {
        if( bytes == null )
        {
            // Null input gives null, not an ErrorImage.
            return null;
        }
        if( bytes instanceof byte[] )
        {
            return decodeBytes( (byte[])bytes, 0, ( (byte[])bytes ).length );
        }
        else if( bytes instanceof Blob )
        {
            Blob blob = (Blob)bytes;
            try
            {
                // Blob positions start at 1, so this reads the whole blob from its first byte.
                byte[] imageData = blob.getBytes( 1, (int)blob.length() );
                return decodeBytes( imageData, 0, imageData.length );
            }
            catch( SQLException ex )
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( ex.getMessage() );
                }
                // A failed blob read becomes an ErrorImage that carries only the message and no
                // bytes.
                return new ErrorImage( ex.getMessage() );
            }
        }
        // Any type other than byte[] or Blob is reported as an exception instead of an image.
        throw ReportExceptions.create( ErrorCode.UnknownBlobType, bytes.getClass().getName() );
    }


    /**
     * Decode the array into an image.
     *
     * @param source
     *            bytes to decode
     * @param offset
     *            start offset
     * @param length
     *            length of byte array
     * @return decoded image
     */
    public static ImageData decodeBytes( byte[] source, int offset, int length )
    {
        // Empty input gives null, matching the null case in decodeObject.
        if( length == 0 )
            return null;

        // The decoder keeps its own copy starting at index 0, so later changes to the caller's
        // array or offset do not reach it.
        final byte[] bytes = new byte[length];
        System.arraycopy( source, offset, bytes, 0, length );

        initDecoders();

        try
        {
            for( DecoderEntry entry : decoders )
            {
                if( entry.matches( bytes, 0, length ) )
                {
                    // A new instance per call, so decoded images never share decoder state.
                    EncodedImage result = entry.newDecoder();
                    result.setData( bytes, 0, length );
                    return result;
                }
            }
        }
        catch( Exception e )
        {
            ReportHelper.printStackTrace( e );
            // Failures while loading the class, instantiating it or setting its data become an
            // ErrorImage that keeps the bytes and the exception text.
            return new ErrorImage( bytes, 0, length, e.toString() );
        }

        // Reached when no entry matched, including the case where no decoders were loaded.
        return new ErrorImage( bytes, 0, length, ErrorCode.UnknownImage );
    }


    /**
     * Create an {@link Image} showing the parameter
     *
     * @param text to display in image
     * @return error image
     */
    public static Image createErrorImage( String text )
    {
        // String.valueOf turns null into the text "null", so drawing never fails on a null
        // argument.
        text = String.valueOf( text ); // no one should give me a null;
        // A 1x1 scratch image supplies font metrics before the final size is known.
        FontMetrics fm = ImageUtils.createTransparentImage( 1, 1 ).getGraphics().getFontMetrics();
        // Two extra pixels in each dimension leave a 1-pixel margin; text 50 pixels wide gives an
        // image 52 pixels wide, drawn from x=1 with its baseline at the ascent.
        Image img = ImageUtils.createTransparentImage( fm.stringWidth( text ) + 2, fm.getHeight() + 2 );
        Graphics g = img.getGraphics();
        g.setColor( Color.red );
        g.drawString( text, 1, fm.getAscent() );
        return img;
    }


    /**
     * Create an {@link Image} showing the parameter in a wrapped text box
     *
     * @param text
     *            to display in image
     * @param width
     *            image width
     * @param height
     *            image height
     * @return error image
     */
    public static Image createWrappedTextImage( String text, int width, int height )
    {
        text = String.valueOf( text ); // no one should give me a null;
        Image img = ImageUtils.createTransparentImage( width, height );
        FontMetrics fm = img.getGraphics().getFontMetrics();
        // wrapText inserts '\n' breaks so that each line fits the width; the loop below draws one
        // line per break.
        String wrappedText = ReportBase.wrapText( text, fm, width );
        Graphics g = img.getGraphics();
        g.setColor( Color.lightGray );
        // A light gray frame with both diagonals marks the image area behind the red text.
        g.drawRect( 0, 0, width - 1, height - 1 );
        g.drawLine( 0, 0, width, height );
        g.drawLine( width, 0, 0, height );
        g.setColor( Color.red );
        int y = fm.getAscent();
        int lastpos = 0;
        int pos = wrappedText.indexOf( '\n', lastpos );
        // Each line is drawn one font height below the previous one; "ab\ncd" draws "ab" at the
        // ascent and "cd" one font height lower.
        while( pos >= 0 )
        {
            g.drawString( wrappedText.substring( lastpos, pos ), 1, y );
            y += fm.getHeight();
            lastpos = pos + 1;
            pos = wrappedText.indexOf( '\n', lastpos );
        }
        // Draws the text after the last break, or the whole text when there is no break.
        g.drawString( wrappedText.substring( lastpos ), 1, y );
        return img;
    }


    /**
     * Get all suffixes that can be decoded with the decoder.
     * 
     * @param kind extract suffixes for the given data type image or document.
     * @return all supported suffixes
     */
    public static List<String> getSuffixes( DecoderKind kind )
    {
        initDecoders();
        // The caller receives the internal list itself, not a copy, so changes to it alter later
        // results.
        return suffixesByKind.get( kind );
    }
}
