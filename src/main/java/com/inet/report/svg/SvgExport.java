/*
 * Builds SVG markup by appending prebuilt byte fragments and formatted numbers to an OutputBuffer,
 * and also fills in the HTML viewer page and gathers its images from classpath resources. All
 * drawing methods are static and keep no state between calls. Each one writes a single element, or
 * opens a group or clip and returns the closing bytes, which the caller must write after the
 * nested content so tags stay balanced. A document starts with writeHeader for a whole page, which
 * also defines the blur filter that writeDropShadow refers to, and ends with writeFooter.
 * Coordinates are written unscaled into a viewBox sized to the page, so every drawing call uses
 * the same page units.
 */
package com.inet.report.svg;

import com.inet.lib.layout2.ColorUtils;
import com.inet.lib.layout2.IoUtils;
import com.inet.report.CellLineFormat;
import com.inet.report.ReportHelper;
import com.inet.report.biff.HtmlViewer;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.biff.StreamUtils;
import com.inet.report.biff.XmlUtil;
import com.inet.report.config.font.FontUtils;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.FontKey;
import com.inet.report.font2.TextWidths;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * Exports layouted and formatted pages in SVG format.
 */
public class SvgExport
{

    /**
     * Prebuilt ASCII fragments for element names, attribute prefixes and values. Each attribute
     * prefix carries its leading space, the name, the equals sign and the opening quote, so a
     * writer only has to append the value and a closing quote.
     */
    private static final byte[] boldValue = ReportHelper.getBytes( "bold" );

    private static final byte[] strokeAttr = ReportHelper.getBytes( " stroke" );

    private static final byte[] clipPathAttr = ReportHelper.getBytes( " clip-path=" );

    private static final byte[] clipPathClose = ReportHelper.getBytes( "\n</clipPath>" );

    /**
     * Opens a clip path whose id is appended by writeClipPathWithLink. The evenodd rule decides
     * which regions of overlapping or nested subpaths in the clip shape count as inside.
     */
    private static final byte[] clipPathOpen = ReportHelper.getBytes( "\n<clipPath  clip-rule=\"evenodd\"" );

    private static final byte[] selfClose = ReportHelper.getBytes( "/>" );

    private static final byte[] tagEnd = ReportHelper.getBytes( ">" );

    private static final byte[] closeParen = ReportHelper.getBytes( ")" );

    private static final byte[] unitCm = ReportHelper.getBytes( "cm\"" );

    private static final byte[] comma = ReportHelper.getBytes( "," );

    private static final byte[] curveTo = ReportHelper.getBytes( " C" );

    private static final byte[] cxAttr = ReportHelper.getBytes( " cx=\"" );

    private static final byte[] cyAttr = ReportHelper.getBytes( " cy=\"" );

    /**
     * Dash and gap lengths for line style 3, in page units: 160 drawn, then 80 left empty.
     */
    private static final int[] dashPattern3 = new int[]
    { 20 * 8, 20 * 4 };

    /**
     * Dash and gap lengths for line style 4: 40 drawn and 40 empty, each twice the default line
     * width.
     */
    private static final int[] dashPattern4 = new int[]
    { 20 * 2, 20 * 2 };

    private static final byte[] textDecorationAttr = ReportHelper.getBytes( " text-decoration=\"" );

    private static final byte[] defsClose = ReportHelper.getBytes( "\n</defs>" );

    private static final byte[] defsOpen = ReportHelper.getBytes( "\n<defs>" );

    /**
     * Blur filter referenced by dropShadowAttr. writeHeader places it in the root defs only when
     * it writes a whole page, so shadows need a document started that way.
     */
    private static final byte[] dropShadowDef = ReportHelper.getBytes( "\n<filter id=\"dropShadow\">\n" + "<feGaussianBlur in=\"SourceGraphic\" stdDeviation=\"15\" result=\"shadow\" />\n"
                                                                       + "</filter>" );

    private static final byte[] dropShadowAttr = ReportHelper.getBytes( " filter=\"url(#dropShadow)\" " );

    private static final byte[] ellipseOpen = ReportHelper.getBytes( "\n<ellipse" );

    private static final byte[] equalsSign = ReportHelper.getBytes( "=" );

    private static final byte[] fillAttr = ReportHelper.getBytes( " fill" );

    private static final byte[] fontFamilyAttr = ReportHelper.getBytes( " font-family=\"" );

    private static final byte[] fontSizeAttr = ReportHelper.getBytes( " font-size=\"" );

    private static final byte[] fontStyleAttr = ReportHelper.getBytes( " font-style=\"" );

    private static final byte[] fontWeightAttr = ReportHelper.getBytes( " font-weight=\"" );

    private static final byte[] groupClose = ReportHelper.getBytes( "\n</g>" );

    private static final byte[] groupOpen = ReportHelper.getBytes( "\n<g" );

    private static final byte[] hashSign = ReportHelper.getBytes( "#" );

    private static final byte[] heightAttr = ReportHelper.getBytes( " height=\"" );

    private static final byte[] idAttr = ReportHelper.getBytes( " id=\"" );

    private static final byte[] imageDataAttr = ReportHelper.getBytes( " xlink:href=\"data:image/png;base64," );

    private static final byte[] imageOpen = ReportHelper.getBytes( "\n<image" );

    private static final byte[] italicValue = ReportHelper.getBytes( "italic" );

    private static final byte[] lineOpen = ReportHelper.getBytes( "\n<line" );

    private static final byte[] lineThroughValue = ReportHelper.getBytes( "line-through" );

    private static final byte[] lineToAbs = ReportHelper.getBytes( " L" );

    private static final byte[] lineToRel = ReportHelper.getBytes( " l" );

    private static final byte[] strokeWidthAttr = ReportHelper.getBytes( " stroke-width=\"" );

    /**
     * Stroke width for borders, solid lines and drop shadows when the caller gives none. The
     * writers raise any width below 1 to 1.
     */
    private static final int defaultLineWidth = 20;

    private static final byte[] urlRefStart = ReportHelper.getBytes( "\"url(#" );

    private static final byte[] moveToAbs = ReportHelper.getBytes( " M" );

    private static final byte[] noneValue = ReportHelper.getBytes( "none" );

    /**
     * Appended to the fill or stroke prefix by writeColorAttribute to form fill-opacity or
     * stroke-opacity.
     */
    private static final byte[] opacitySuffix = ReportHelper.getBytes( "-opacity" );

    private static final byte[] svgClose = ReportHelper.getBytes( "\n</svg>\n" );

    /**
     * Root element start without its closing bracket, so writeHeader can add width, height and
     * viewBox before closing the tag.
     */
    private static final byte[] svgHeader = ReportHelper.getBytes( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\""
                                                                   + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"" );

    private static final byte[] closePathSeg = ReportHelper.getBytes( "z" );

    private static final byte[] pathOpen = ReportHelper.getBytes( "\n<path d=\"" );

    private static final byte[] preserveAspectAttr = ReportHelper.getBytes( " preserveAspectRatio=\"" );

    private static final byte[] quadCurveTo = ReportHelper.getBytes( " Q" );

    private static final byte[] quoteChar = ReportHelper.getBytes( "\"" );

    private static final byte[] rectOpen = ReportHelper.getBytes( "\n<rect" );

    private static final byte[] rotateOpen = ReportHelper.getBytes( " rotate(" );

    private static final byte[] rxAttr = ReportHelper.getBytes( " rx=\"" );

    private static final byte[] ryAttr = ReportHelper.getBytes( " ry=\"" );

    private static final byte[] spaceChar = ReportHelper.getBytes( " " );

    private static final byte[] dashArrayAttr = ReportHelper.getBytes( " stroke-dasharray:" );

    private static final byte[] styleAttr = ReportHelper.getBytes( " style=\"" );

    private static final byte[] textClose = ReportHelper.getBytes( "</text>" );

    private static final byte[] textOpen = ReportHelper.getBytes( "\n<text xml:space=\"preserve\"" );

    private static final byte[] transformAttr = ReportHelper.getBytes( " transform=\"" );

    private static final byte[] translateOpen = ReportHelper.getBytes( " translate(" );

    private static final byte[] transparencySuffix = ReportHelper.getBytes( "-transparency" );

    private static final byte[] tspanClose = ReportHelper.getBytes( "</tspan>" );

    private static final byte[] tspanOpen = ReportHelper.getBytes( "<tspan" );

    /**
     * Page units per centimetre, used only for the root width and height: 11907 units become 21.0
     * cm.
     */
    private static final float svgUnitScale = 567.0F;

    private static final byte[] underlineValue = ReportHelper.getBytes( "underline" );

    private static final byte[] widthAttr = ReportHelper.getBytes( " width=\"" );

    private static final byte[] xAttr = ReportHelper.getBytes( " x=\"" );

    private static final byte[] x1Attr = ReportHelper.getBytes( " x1=\"" );

    private static final byte[] x2Attr = ReportHelper.getBytes( " x2=\"" );

    /**
     * XML declaration and DOCTYPE, which writeHeader writes to the separate xmlOut buffer rather
     * than to the main output.
     */
    private static final byte[] svgDoctype = ReportHelper
            .getBytes( "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\n<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\" "
                       + "\"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">\n" );

    private static final byte[] yAttr = ReportHelper.getBytes( " y=\"" );

    private static final byte[] y1Attr = ReportHelper.getBytes( " y1=\"" );

    private static final byte[] y2Attr = ReportHelper.getBytes( " y2=\"" );

    private static final byte[] anchorOpen = ReportHelper.getBytes( "<a xlink:href=\"" );

    private static final byte[] anchorClose = ReportHelper.getBytes( "</a>" );

    private static final byte[] squareCapValue = ReportHelper.getBytes( "square" );

    /**
     * Charset name passed to String.getBytes in toUtf8Bytes.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String utf8Charset = "UTF8";

    // Used to load the viewer resources relative to this class
    private static final Class ownerClass = new SvgExport().getClass();

    /**
     * List with the viewer resources.
     */
    private static final String[] viewerResourceNames = {
        "back.gif",
        "back_disabled.gif",
        "doublecontinous.gif",
        "doublecontinous_disabled.gif",
        "doublepage.gif",
        "doublepage_disabled.gif",
        "dropdown.png",
        "end.gif",
        "end_disabled.gif",
        "lock.gif",
        "next.gif",
        "next_disabled.gif",
        "print.gif",
        "singlepage.gif",
        "start.gif",
        "start_disabled.gif",
        "unlock.gif",
        "zoomin.gif",
        "zoomout.gif"
    };

    /**
     * Marker searched for in the viewer template. It is also the default tag written back when the
     * refresh interval is 0, and its literal 60 is what replaceFirst swaps for a custom interval.
     */
    private static final String metaRefreshTag = "<meta http-equiv=\"refresh\" content=\"60\">";

    /**
     * Client property holding the refresh interval in milliseconds; getAutoRefresh reads it.
     */
    private static final String autoRefreshKey = "autorefresh";

    /**
     * Load the file SVGViewer.htm
     *
     * @return the bytes of the file SVGViewer.htm
     * @throws IOException if an I/O error occurs
     */
    public static byte[] loadViewerTemplate() throws IOException
    {
        // Resolved relative to this class's package on the classpath. A missing resource raises an
        // unchecked RuntimeException, not the declared IOException.
        InputStream in = ownerClass.getResourceAsStream( "SVGViewer.htm" );
        if( in == null )
        {
            throw new RuntimeException( "Resource SVGViewer.htm not found." );
        }
        // The stream is closed in finally, so it is released even when reading fails.
        try
        {
            return IoUtils.readBytes( in );
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Load the viewer resources.
     *
     * @param name the full name of the resource
     * @return the resource as byte array
     * @throws IOException if problems occur while loading or closing the resource stream
     */
    public static byte[] loadResource( String name ) throws IOException
    {
        // Same loading rule as the template: a plain name resolves in this class's package, and a
        // missing resource raises a RuntimeException naming it.
        InputStream in = ownerClass.getResourceAsStream( name );
        if( in == null )
        {
            throw new RuntimeException( "Resource " + name + " not found." );
        }
        try
        {
            return IoUtils.readBytes( in );
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Returns bytes of zip file that is used to display the viewer files as HTML pages.
     *
     * @param localPort      port value inserted into the viewer page
     * @param localhost      localhost flag inserted into the viewer page
     * @param svgSessionHash name of SVG session
     * @param autoRefresh    refresh interval in seconds, 0 for the default interval, negative for no refresh
     * @return bytes of zip file
     * @throws IOException if there were errors loading zip resources
     */
    public static byte[] buildViewerArchive( int localPort, boolean localhost, String svgSessionHash, int autoRefresh ) throws IOException
    {
        // Collects the page and then every viewer image, each one written as a name followed by
        // its bytes through HtmlViewer.writeStringAndBytes.
        ByteArrayOutputStream byout = new ByteArrayOutputStream();
        // Each marker is replaced whole, including its default value, its semicolon and the marker
        // comment, so the replacement text must stand alone at that spot in the script.
        byte[] lpField = "-1;//##LP##".getBytes();
        byte[] lhField = "false;//##LH##".getBytes();
        byte[] ipField = "\"client/svgviewer\";//##IP##".getBytes();
        // The refresh marker is the complete default meta tag, so it can be swapped for a custom
        // tag, kept as it is, or removed.
        byte[] arField = SvgExport.metaRefreshTag.getBytes();

        byte[] result = SvgExport.loadViewerTemplate();
        // Every search runs over the current result, because each earlier replacement shifts later
        // offsets. replaceBytes expects pos to be a real match from this search.
        int pos = SvgExport.indexOfBytes( result, 0, result.length, lpField );
        result = SvgExport.replaceBytes( result, pos, lpField, String.valueOf( localPort ).getBytes() );
        pos = SvgExport.indexOfBytes( result, 0, result.length, lhField );
        result = SvgExport.replaceBytes( result, pos, lhField, String.valueOf( localhost ).getBytes() );
        pos = SvgExport.indexOfBytes( result, 0, result.length, ipField );
        // The session name goes into a quoted JavaScript string, so it is escaped. A null session
        // name becomes the text null through String.valueOf.
        result = SvgExport.replaceBytes( result, pos, ipField, ( "\"" + SvgExport.escapeJsString( String.valueOf( svgSessionHash ) ) + "\"" ).getBytes() );
        pos = SvgExport.indexOfBytes( result, 0, result.length, arField );

        // Empty by default, so a negative interval removes the meta tag and the page does not
        // reload itself.
        String ar = "";
        if( autoRefresh > 0 )
        {
            // Swaps the first 60 in the tag for the requested seconds: an interval of 30 gives
            // content="30".
            ar = SvgExport.metaRefreshTag.replaceFirst( "60", String.valueOf( autoRefresh ) );
        }
        else if( autoRefresh == 0 )
        {
            // Zero keeps the template's own 60-second refresh tag unchanged.
            ar = SvgExport.metaRefreshTag;
        }
        result = SvgExport.replaceBytes( result, pos, arField, ar.getBytes() );
        // The page entry is named after the session, so session abc yields the entry abc.htm.
        HtmlViewer.writeStringAndBytes( byout, svgSessionHash + ".htm", result );

        // Images follow the page in the fixed order of viewerResourceNames. Any missing image
        // aborts the whole build with the exception from loadResource.
        for( int i = 0; i < SvgExport.viewerResourceNames.length; i++ )
        {
            HtmlViewer.writeStringAndBytes( byout, SvgExport.viewerResourceNames[i], SvgExport.loadResource( SvgExport.viewerResourceNames[i] ) );
        }
        return byout.toByteArray();
    }

    /**
     * An HTML document that will make it easy to view the AbstractPages.
     *
     * @param pageRef ref to link
     * @param context context path value in the server
     * @param autoRefresh    refresh interval in seconds, 0 for the default interval, negative for no refresh
     * @return HTML document
     * @throws IOException if template load fails
     */
    public static byte[] buildViewerArchiveForUrl( String pageRef, String context, int autoRefresh ) throws IOException
    {
        // Unlike buildViewerArchive, this returns only the filled-in HTML page, with no named
        // entries and no images.
        byte[] prField = "\"\";//##PR##".getBytes();
        byte[] ipField = "\"client/svgviewer\";//##IP##".getBytes();
        byte[] arField = metaRefreshTag.getBytes();

        byte[] result = loadViewerTemplate();
        // A # would start a URL fragment, so it is percent-encoded: a#b becomes a%23b.
        pageRef = pageRef.replaceAll( "#", "%23" );

        int pos = indexOfBytes( result, 0, result.length, ipField );
        // Builds the quoted viewer path under the escaped server context: context /app gives
        // "/app/client/svgviewer". A null context turns into the text null.
        Object value = new StringBuilder().append( "\"" ).append( escapeJsString( String.valueOf( context ) ) ).append( "/" ).append( "client" ).append( "/" ).append( "svgviewer" ).append( "\"" );
        result = replaceBytes( result, pos, ipField, value.toString().getBytes() );
        pos = indexOfBytes( result, 0, result.length, prField );
        // The page reference replaces the whole marker, including its empty quoted default.
        result = replaceBytes( result, pos, prField, pageRef.getBytes() );
        pos = indexOfBytes( result, 0, result.length, arField );

        // Same refresh rules as buildViewerArchive: a positive value sets the interval, zero keeps
        // 60 seconds, and a negative value removes the tag.
        String ar = "";
        if( autoRefresh > 0 )
        {
            ar = metaRefreshTag.replaceFirst( "60", String.valueOf( autoRefresh ) );
        }
        else if( autoRefresh == 0 )
        {
            ar = metaRefreshTag;
        }
        result = replaceBytes( result, pos, arField, ar.getBytes() );

        return result;
    }

    /**
     * Encodes a text for use inside a quoted JavaScript string literal of an HTML page.
     *
     * @param str the text
     * @return the encoded text
     */
    private static String escapeJsString( String str )
    {
        StringBuilder sb = new StringBuilder( str.length() );
        for( int i = 0; i < str.length(); i++ )
        {
            char c = str.charAt( i );
            if( c < 0x20 || c > 0x7E || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' )
            {
                // Java chars are UTF-16 units, so a character outside the Basic Multilingual Plane
                // yields two escapes, one per surrogate, which JavaScript reads back as one
                // character.
                sb.append( String.format( "\\u%04x", Integer.valueOf( c ) ) );
            }
            else
            {
                sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * encode an int value into a byte array as little endian
     *
     * @param value in int
     * @return the byte array
     */
    private static byte[] toLittleEndianBytes( int value )
    {
        byte[] bytes = new byte[4];
        bytes[3] = (byte)( value >> 24 );
        bytes[2] = (byte)( value >> 16 );
        bytes[1] = (byte)( value >> 8 );
        bytes[0] = (byte)value;
        return bytes;
    }

    /**
     * Returns the index within a byte array of the first occurrence of the specified byte sequence.
     *
     * @param src      the byte array
     * @param from     index from
     * @param maxIndex index to
     * @param find     the byte field that is searched in src
     * @return the index or -1
     */
    private static int indexOfBytes( byte[] src, int from, int maxIndex, byte[] find )
    {
        // The end bound is lowered by the pattern length so that src[index + index2] in the inner
        // comparison stays inside the array.
        maxIndex -= find.length;
        nextIndex: for( int index = from; index < maxIndex; index++ )
        {
            // Checks the first byte before comparing the rest. A mismatch further in resumes the
            // outer loop at the next start index, so overlapping candidates are still tried.
            if( src[index] == find[0] )
            {
                for( int index2 = 1; index2 < find.length; index2++ )
                {
                    if( src[index + index2] != find[index2] )
                    {
                        continue nextIndex;
                    }
                }
                return index;
            }
        }
        // -1 when no match starts inside the searched range.
        return -1;
    }

    /**
     * replace a part of a byte array with another
     *
     * @param src  the byte array
     * @param pos  index from the start of src
     * @param find the byte field that is searched in src
     * @param replace the byte field that will replace find
     * @return new byte array
     */
    private static byte[] replaceBytes( byte[] src, int pos, byte[] find, byte[] replace )
    {
        // The result length is the source minus the replaced run plus the replacement: replacing
        // an 11-byte marker with 4 port digits in a 1000-byte page gives 993 bytes.
        byte[] res = new byte[src.length - find.length + replace.length];
        int resPos = 0;
        // Single pass over the source. Bytes before pos are copied, the replacement is inserted
        // when pos is reached, bytes inside the replaced run are skipped, and everything after the
        // run is copied.
        for( int srcPos = 0; srcPos < src.length; srcPos++ )
        {
            if( srcPos < pos )
            {
                res[resPos] = src[srcPos];
                resPos++;
            }
            if( srcPos == pos )
            {
                for( int i = 0; i < replace.length; i++ )
                {
                    res[resPos] = replace[i];
                    resPos++;
                }
            }
            if( srcPos >= pos + find.length )
            {
                res[resPos] = src[srcPos];
                resPos++;
            }
        }
        return res;
    }

    /**
     * Opens a group that is translated if the position is not the origin.
     *
     * @param out <code>OutputBuffer</code> to write the result to
     * @param x   x translation
     * @param y   y translation
     * @return the closing markup of the group
     */
    public static byte[] writeGroupStart( OutputBuffer out, int x, int y )
    {
        // Opens the group and adds a transform only for a non-zero offset, passing angle 0 so no
        // rotation is written.
        out.write( groupOpen );
        if( x != 0 || y != 0 )
        {
            writeTranslate( out, x, y, 0 );
        }
        out.write( tagEnd );
        // The caller writes these closing bytes after the group's content.
        return groupClose;
    }

    /**
     * Writes a clipped rectangle for an image
     *
     * @param out    <code>SvgOutputBuffer</code> to write the image to
     * @param clip   clip string
     * @param href   href string of the link
     * @param x      X position of the rect
     * @param y      Y position of the rect
     * @param width  Width of the rect
     * @param height Height of the rect
     * @return the control bytes to close the clip, the link and the rect
     */
    public static byte[][] writeClippedRect( OutputBuffer out, String clip, String href, int x, int y, int width, int height )
    {
        // Opens defs and a clip path named by clip. The returned parts close both and then open
        // the optional link and the group clipped to this rectangle.
        byte[][] par = writeClipPathWithLink( out, clip, href );
        // The rectangle written here is the clip shape itself inside the clipPath element, so it
        // carries geometry but no paint.
        out.write( rectOpen );
        writeRectPosition( out, x, y, width, height );
        out.write( selfClose );
        // From here on the output is inside the <a> element, when href is set, and inside the
        // group clipped to the rectangle.
        writeAllParts( out, par );

        byte[][] endElements;
        // Closing order mirrors the opening order. The group was opened inside the link, so
        // groupClose comes first and anchorClose second.
        if( href != null && href.length() > 0 )
        {
            endElements = new byte[2][];
            endElements[1] = anchorClose;
        }
        else
        {
            endElements = new byte[1][];
        }
        endElements[0] = groupClose;

        return endElements;
    }

    /**
     * Writes a rectangle with the drop shadow filter, moved by 75 units to the bottom right.
     *
     * @param out             <code>SvgOutputBuffer</code> to write the result to
     * @param x               X position of the rectangle
     * @param y               Y position of the rectangle
     * @param width           the rectangle width
     * @param height          the rectangle height
     * @param backgroundColor fill color of the rectangle
     * @param rx              x corner radius
     * @param ry              y corner radius
     */
    public static void writeDropShadow( OutputBuffer out, int x, int y, int width, int height, int backgroundColor, int rx, int ry )
    {
        // Wraps the rectangle in a group carrying the blur filter. The filter id dropShadow exists
        // only when writeHeader wrote a whole page.
        out.write( groupOpen );
        out.write( dropShadowAttr );
        out.write( tagEnd );
        final int c2 = 75;
        // Shifts the shadow 75 units right and down: a rectangle at (100,200) is drawn at
        // (175,275). This is the same offset writeRingPath uses for its clip.
        x = x + c2;
        y = y + c2;
        // Solid style 1 with the given fill. writeRectBorder writes nothing when both the border
        // and the fill have zero alpha.
        writeRectBorder( out, x, y, width, height, defaultLineWidth, 1, -1, backgroundColor, rx, ry );
        out.write( groupClose );
    }

    /**
     * Write all parts to the SVG output.
     *
     * @param out       the output
     * @param allBytes the parts to write
     */
    public static void writeAllParts( OutputBuffer out, byte[][] allBytes )
    {
        // Writes the parts in array order, so arrays returned by the opening methods must be
        // passed unchanged to keep tags nested.
        for( int i = 0; i < allBytes.length; i++ )
        {
            out.write( allBytes[i] );
        }
    }

    /**
     * Writes SVG clippath.
     *
     * @param out       <code>OutputBuffer</code> to write the result to
     * @param clipPathId id of the clippath
     * @return the closing markup
     */
    private static byte[][] writeClipPath( OutputBuffer out, String clipPathId )
    {
        // Same as the link variant without an <a> element, which gives 9 parts.
        return writeClipPathWithLink( out, clipPathId, null );
    }

    /**
     * Writes SVG clippath.
     *
     * @param out       <code>OutputBuffer</code> to write the result to
     * @param clipPathId id of the clippath
     * @param href      link target
     * @return the closing markup
     */
    private static byte[][] writeClipPathWithLink( OutputBuffer out, String clipPathId  , String href )
    {
        // The same id bytes go into both the clipPath element and the later url(#id) reference, so
        // the two always match.
        byte[] idBytes = ReportHelper.getBytes( clipPathId );
        out.write( defsOpen );
        out.write( clipPathOpen );
        writeAttribute( out, idAttr, idBytes );
        out.write( tagEnd );

        // An empty href counts as no link, the same as null.
        boolean reference = href != null && href.length() > 0;
        // 9 parts without a link: 2 close defs and 7 open the clipped group. With a link there are
        // 13, the extra 4 forming the <a> start tag.
        byte[][] allBytes = new byte[reference ? 13 : 9][];
        int index = 0;
        allBytes[index++] = clipPathClose;
        allBytes[index++] = defsClose;
        // The link opens before the clipped group, so the group nests inside the link.
        if( reference )
        {
            byte[] utf8bytes = null;
            try
            {
                // toUtf8Bytes passes the target through XmlUtil.escape before UTF-8 encoding. On
                // an encoding exception the error is reported and this part stays null.
                utf8bytes = toUtf8Bytes( href );
            }
            catch( UnsupportedEncodingException e )
            {
                ReportHelper.error( e );
            }
            allBytes[index++] = anchorOpen;
            allBytes[index++] = utf8bytes;
            allBytes[index++] = quoteChar;
            allBytes[index++] = tagEnd;
        }
        // Once the caller writes the parts, this yields <g clip-path="url(#id)">.
        allBytes[index++] = groupOpen;
        allBytes[index++] = clipPathAttr;
        allBytes[index++] = urlRefStart;
        allBytes[index++] = idBytes;
        allBytes[index++] = closeParen;
        allBytes[index++] = quoteChar;
        allBytes[index++] = tagEnd;

        return allBytes;
    }

    /**
     * Writes an Attribute in the form <code>parameter="value"</code>.
     *
     * @param out       <code>OutputBuffer</code> to write the result to
     * @param attribute attribute to write
     * @param color     color value of attribute
     */
    private static void writeColorAttribute( OutputBuffer out, byte[] attribute, int color )
    {
        // Writes for example fill="#rrggbb". The equals sign and quotes are added here, because
        // the fill and stroke constants carry only a space and the name.
        out.write( attribute );
        out.write( equalsSign );
        out.write( quoteChar );
        // Zero alpha means fully transparent and is written as none, so nothing is painted.
        if( ColorUtils.getAlpha( color ) == 0 )
        {
            out.write( noneValue );
        }
        else
        {
            out.write( hashSign );
            // Bytes are written lowest first, so the packed value holds the first hex pair in bits
            // 0-7: bytes 0x12, 0x34 and 0x56 at bits 0, 8 and 16 give #123456.
            out.writeByteAsHexString( color & 0xFF );
            out.writeByteAsHexString( ( color >> 8 ) & 0xFF );
            out.writeByteAsHexString( ( color >> 16 ) & 0xFF );
            int alpha = ColorUtils.getAlpha( color );
            // Partial alpha closes the color value and opens a second attribute, for example
            // fill="#123456" fill-opacity="0.50196…" for alpha 128. The final quote below closes
            // the opacity value.
            if( alpha < 0xFF )
            {
                out.write( quoteChar );
                out.write( attribute );
                out.write( opacitySuffix );
                out.write( equalsSign );
                out.write( quoteChar );
                out.writeFloat( alpha / 255F );
            }
        }
        out.write( quoteChar );
    }

    /**
     * Writes an Attribute in the form <code>parameter="value"</code>.
     *
     * @param out       <code>OutputBuffer</code> to write the result to
     * @param attribute attribute to write
     * @param color     color value of attribute
     */
    private static void writeColorAttribute( OutputBuffer out, byte[] attribute, Color color )
    {
        // Converts the AWT color to the packed int that the int overload decodes.
        int packedColor = ColorUtils.toPackedColor( color );
        writeColorAttribute( out, attribute, packedColor );
    }

    /**
     * Writes a point.
     *
     * @param out       <code>OutputBuffer</code> to write the result to
     * @param xValue    x value of the point
     * @param yValue    y value of the point
     */
    private static void writePoint( OutputBuffer out, float xValue, float yValue )
    {
        // Comma-joined pair as used in SVG path data, x before y.
        out.writeFloat( xValue );
        out.write( comma );
        out.writeFloat( yValue );
    }

    /**
     * Writes a point.
     *
     * @param out       <code>OutputBuffer</code> to write the result to
     * @param x         x value of the point
     * @param y         y value of the point
     */
    private static void writeIntPoint( OutputBuffer out, int x, int y )
    {
        // Comma-joined integer pair used in transforms and dash arrays, for example 160,80.
        out.writeIntAsString( x );
        out.write( comma );
        out.writeIntAsString( y );
    }

    /**
     * Writes the background and the borders of a cell.
     *
     * @param out          <code>SvgOutputBuffer</code> to write the result to
     * @param x            x position of the rect
     * @param y            y position of the rect
     * @param width        width of the rect
     * @param height       height of the rect
     * @param rcf          the cell format to get the borders from
     * @param negativeRect true if clip != neg border
     */
    public static void writeBorders( OutputBuffer out, int x, int y, int width, int height, CellLineFormat rcf, boolean negativeRect )
    {
        // Reads the border color, the four line styles and the background from the cell format in
        // the mapping shown, then draws through writeBorderBox.
        int color = rcf.getRotation();
        int bottom = rcf.getLeftLineStyle();
        int top = rcf.getDiagonalStyle();
        int right = rcf.getFillStyle();
        int left = rcf.getShadowStyle();

        writeBorderBox( out, x, y, width, height, left, right, top, bottom, color, rcf.getTopLineStyle(), negativeRect );
    }

    /**
     * Writes the background and the borders.
     *
     * @param out                <code>OutputBuffer</code> to write the result to
     * @param x                  x position of the rect
     * @param y                  y position of the rect
     * @param width              width of the rect
     * @param height             height of the rect
     * @param left               linestyle of the left border
     * @param right              linestyle of the right border
     * @param top                linestyle of the top border
     * @param bottom             linestyle of the bottom border
     * @param borderColor        color of the border
     * @param backgroundColor    color of the background
     * @param negativeRect       true if clip != neg border
     */
    static void writeBorderBox( OutputBuffer out, int x, int y, int width, int height, int left, int right, int top, int bottom, int borderColor,
                                int backgroundColor, boolean negativeRect )
    {
        // All four borders use the default width of 20 units.
        int lineWidth = defaultLineWidth;
        // Background first, so the border lines drawn afterwards lie on top of it.
        writeRectFill( out, x, y, width, height, -1, backgroundColor );
        // Each edge runs from corner to corner. Style 0 omits that edge and style 2 doubles it in
        // writeLineSegment.
        writeLine( out, x, y, x + width, y, top, lineWidth, borderColor );
        writeLine( out, x, y + height, x + width, y + height, bottom, lineWidth, borderColor );
        writeLine( out, x, y, x, y + height, left, lineWidth, borderColor );
        writeLine( out, x + width, y, x + width, y + height, right, lineWidth, borderColor );
    }

    /**
     * Writes <code>fill</code> and <code>stroke</code> attributes.
     *
     * @param out          <code>OutputBuffer</code> to write the result to
     * @param fillPaint    the fill paint to write
     * @param strokePaint  the stroke paint to write
     */
    private static void writeFillAndStrokePaint( OutputBuffer out, Paint fillPaint, Paint strokePaint )
    {
        // Fill first, then stroke. Each paint may be a Color, null, or a GradientPaint, which is
        // reduced to its first color.
        writePaintAttribute( out, fillAttr, fillPaint );
        writePaintAttribute( out, strokeAttr, strokePaint );
    }

    /**
     * Writes an image element.
     *
     * @param out    <code>OutputBuffer</code> to write the result to
     * @param img    img bytes to write
     * @param href   href of the link
     * @param pos    position of the image (values must be less than Integer.MAX_VALUE)
     */
    public static void writeImage( OutputBuffer out, byte[] img, String href, Rectangle2D pos )
    {
        // The casts truncate toward zero, so 10.9 becomes 10. Callers that need rounding must
        // round before calling.
        writeImage( out, img, href, (int)pos.getX(), (int)pos.getY(), (int)pos.getWidth(), (int)pos.getHeight() );
    }

    /**
     * Writes an image element.
     *
     * @param out    <code>OutputBuffer</code> to write the result to
     * @param img    img bytes to write
     * @param href   href of the link
     * @param x      x position of the image
     * @param y      y position of the image
     * @param width  width of the image
     * @param height height of the image
     */
    public static void writeImage( OutputBuffer out, byte[] img, String href, int x, int y, int width, int height )
    {
        // The clip id is built from the rectangle, for example image10,20,300x200. Images with the
        // same bounds share both the id and the clip shape.
        byte[][] endElements = writeClippedRect( out, "image" + x + "," + y + "," + width + "x" + height, href, x, y, width, height );
        // With null or empty image data, a placeholder is drawn instead: a filled box crossed by
        // its two diagonals.
        if( img == null || img.length <= 0 )
        {
            writeRectFill( out, x, y, width, height, 255, -1 );
            writeSolidLine( out, x, y, x + width, y + height, 255 );
            writeSolidLine( out, x, y + height, x + width, y, 255 );
        }
        else
        {
            out.write( imageOpen );
            // preserveAspectRatio none stretches the image to fill exactly the given width and
            // height.
            writeAttribute( out, preserveAspectAttr, noneValue );
            writeNamedInt( out, xAttr, x );
            writeNamedInt( out, yAttr, y );
            writeNamedInt( out, widthAttr, width );
            writeNamedInt( out, heightAttr, height );
            // The image is embedded inline as a data URI declared as base64 PNG, so no external
            // file is referenced.
            byte[] encodedBytes = StreamUtils.encodeBytesToBytes( img );
            writeAttribute( out, imageDataAttr, encodedBytes );
            out.write( selfClose );
        }
        // Closes the clipped group and, when a link was given, the <a> element.
        writeAllParts( out, endElements );
    }

    /**
     * Writes a named int bounded with quotation marks.
     *
     * @param out            the output to write to
     * @param name           the name of the int value
     * @param intValue       the value
     */
    private static void writeNamedInt( OutputBuffer out, byte[] name, int intValue )
    {
        // The name constants already end with =", so only the value and the closing quote are
        // added: x="15".
        out.write( name );
        out.writeIntAsString( intValue );
        out.write( quoteChar );
    }

    /**
     * Writes a solid line with the default line width.
     *
     * @param out      <code>OutputBuffer</code> to write the result to
     * @param startX   start x value
     * @param startY   start y value
     * @param endX     end x value
     * @param endY     end y value
     * @param color    color of the line
     */
    public static void writeSolidLine( OutputBuffer out, int startX, int startY, int endX, int endY, int color )
    {
        // Style 1 draws a plain solid line. It is used for the diagonals of the missing-image
        // placeholder.
        writeLine( out, startX, startY, endX, endY, 1, defaultLineWidth, color );
    }

    /**
     * Writes a line.
     *
     * @param out      <code>OutputBuffer</code> to write the result to
     * @param startX   start x value
     * @param startY   start y value
     * @param endX     end x value
     * @param endY     end y value
     * @param lineStyle line style
     * @param lineWidth line width
     * @param color    color of the line
     */
    public static void writeLine( OutputBuffer out, int startX, int startY, int endX, int endY, int lineStyle, int lineWidth, int color )
    {
        // Delegates with force set to true.
        writeLineSegment( out, startX, startY, endX, endY, lineStyle, lineWidth, color, true );
    }

    /**
     * Writes a line segment.
     *
     * @param out               <code>OutputBuffer</code> to write the result to
     * @param startX            start x value
     * @param startY            start y value
     * @param endX              end x value
     * @param endY              end y value
     * @param lineStyle         line style
     * @param lineWidth         line width
     * @param borderColor       color of the line
     * @param force             force the output
     */
    static void writeLineSegment( OutputBuffer out, int startX, int startY, int endX, int endY, int lineStyle, int lineWidth, int borderColor, boolean force )
    {
        // Raises a width of 0 or less to 1, since an SVG stroke of width 0 draws nothing.
        if( lineWidth < 1 )
            lineWidth = 1;

        switch( lineStyle )
        {
            case 0:
                // no line
                return;
            case 2:
                // a double line is drawn as two single lines
                if( startX == endX )
                {
                    // Vertical edge: the two copies are shifted left and right by one line width.
                    // x=100 with width 20 gives lines at x=80 and x=120.
                    writeLine( out, startX - lineWidth, startY, endX - lineWidth, endY, 1, lineWidth, borderColor );
                    writeLine( out, startX + lineWidth, startY, endX + lineWidth, endY, 1, lineWidth, borderColor );
                }
                else
                {
                    // Any line that is not vertical is treated as horizontal and shifted up and
                    // down, slanted lines included.
                    writeLine( out, startX, startY - lineWidth, endX, endY - lineWidth, 1, lineWidth, borderColor );
                    writeLine( out, startX, startY + lineWidth, endX, endY + lineWidth, 1, lineWidth, borderColor );
                }
                return;
            default:
                // Style 1 and every style other than 0 and 2 reach here; only 3 and 4 add a dash
                // array.
                out.write( lineOpen );
                writeColorAttribute( out, strokeAttr, borderColor );
                writeLineCoords( out, startX, startY, endX, endY );
                writeNamedInt( out, strokeWidthAttr, lineWidth );
                writeDashStyle( out, lineStyle );
                writeColorAttribute( out, fillAttr, -1 );
                // Square caps extend each end by half the stroke width, so borders meeting at a
                // corner overlap instead of leaving a notch.
                writeAttribute( out, ReportHelper.getBytes(" stroke-linecap=\""), squareCapValue );
                out.write( selfClose );
        }
    }

    /**
     * Writes the coordinates attributes.
     *
     * @param out      <code>OutputBuffer</code> to write the result to
     * @param startX   start x value
     * @param startY   start y value
     * @param endX     end x value
     * @param endY     end y value
     */
    private static void writeLineCoords( OutputBuffer out, int startX, int startY, int endX, int endY )
    {
        writeNamedInt( out, x1Attr, startX );
        writeNamedInt( out, y1Attr, startY );
        writeNamedInt( out, x2Attr, endX );
        writeNamedInt( out, y2Attr, endY );
    }

    /**
     * Write the dash style for a line.
     *
     * @param out      <code>OutputBuffer</code> to write the result to
     * @param lineStyle line style
     */
    private static void writeDashStyle( OutputBuffer out, int lineStyle )
    {
        // Styles other than 3 and 4 write nothing, so those lines stay solid.
        if( lineStyle == 3 )
        {
            writeDashArray( out, dashPattern3[0], dashPattern3[1] );
        }
        else if( lineStyle == 4 )
        {
            writeDashArray( out, dashPattern4[0], dashPattern4[1] );
        }
    }

    /**
     * Writes the dash array with a comma in between.
     *
     * @param out      <code>OutputBuffer</code> to write the result to
     * @param i        dash in the array
     * @param j        gap in the array
     */
    private static void writeDashArray( OutputBuffer out, int i, int j )
    {
        // Produces style=" stroke-dasharray:160,80" for style 3, using the CSS form inside a style
        // attribute.
        out.write( styleAttr );
        out.write( dashArrayAttr );
        writeIntPoint( out, i, j );
        out.write( quoteChar );
    }

    /**
     * Writes a cubic curve path.
     *
     * @param out       <code>OutputBuffer</code> to write the result to
     * @param points    <code>float</code> array of the coordinates for the curve
     */
    private static void writeCubicCurve( OutputBuffer out, float[] points )
    {
        // Absolute C command: two control points and the end point, taken from the six coordinates
        // PathIterator gives for a cubic segment.
        out.write( curveTo );
        writePoint( out, points[0], points[1] );
        out.write( spaceChar );
        writePoint( out, points[2], points[3] );
        out.write( spaceChar );
        writePoint( out, points[4], points[5] );
    }

    /**
     * Writes the filled rectangle.
     *
     * @param out    <code>OutputBuffer</code> to write the result to
     * @param x      x position of the rect
     * @param y      y position of the rect
     * @param Width  width of the rect
     * @param height height of the rect
     * @param color  border color of the rect
     * @param backgroundColor background color of the rect
     */
    public static void writeRectFill( OutputBuffer out, int x, int y, int Width, int height, int color, int backgroundColor )
    {
        // Solid style, default width and square corners. Here color is the stroke and
        // backgroundColor the fill.
        writeRectBorder( out, x, y, Width, height, defaultLineWidth, 1, color, backgroundColor, 0, 0 );
    }

    /**
     * Writes the rectangle with fill color and border color.
     *
     * @param out             <code>OutputBuffer</code> to write the result to
     * @param x          x position of the rect
     * @param y          y position of the rect
     * @param width      width of the rect
     * @param height     height of the rect
     * @param lineWidth              line width
     * @param lineStyle          line style
     * @param borderColor         border color to be used
     * @param backgroundColor       fill color to be used
     * @param rx           x corner radius
     * @param ry           y corner radius
     */
    public static void writeRectBorder( OutputBuffer out, int x, int y, int width, int height, int lineWidth, int lineStyle, int borderColor, int backgroundColor,
                                        int rx, int ry )
    {
        // Nothing is written when both the border and the fill are fully transparent, which keeps
        // invisible rectangles out of the output.
        if( ColorUtils.getAlpha( borderColor ) == 0 && ColorUtils.getAlpha( backgroundColor ) == 0 )
            return;
        if( lineWidth < 1 )
            lineWidth = 1;
        out.write( rectOpen );
        writeNamedInt( out, xAttr, x );
        writeNamedInt( out, yAttr, y );
        writeNamedInt( out, widthAttr, width );
        writeNamedInt( out, heightAttr, height );
        // The stroke width is written even when only the fill is visible; it has no visible effect
        // then.
        writeNamedInt( out, strokeWidthAttr, lineWidth );
        writeDashStyle( out, lineStyle );
        writeFillAndStroke( out, backgroundColor, borderColor );
        // Rounded corners only for positive radii; zero or negative values keep square corners.
        if( rx > 0 )
            writeNamedInt( out, rxAttr, rx );
        if( ry > 0 )
            writeNamedInt( out, ryAttr, ry );
        out.write( selfClose );
    }

    /**
     * Write the position of a rectangle.
     *
     * @param out      <code>OutputBuffer</code> to write the result to
     * @param x        x position of the rect
     * @param y        y position of the rect
     * @param width    width of the rect
     * @param height   height of the rect
     */
    private static void writeRectPosition( OutputBuffer out, int x, int y, int width, int height )
    {
        // Writes only position and size with no paint, as a clip shape needs.
        writeNamedInt( out, xAttr, x );
        writeNamedInt( out, yAttr, y );
        writeNamedInt( out, widthAttr, width );
        writeNamedInt( out, heightAttr, height );
    }

    /**
     * Writes a quadratical curve path.
     *
     * @param out       <code>OutputBuffer</code> to write the result to
     * @param points    <code>float</code> array of the coordinates for the curve
     */
    private static void writeQuadCurve( OutputBuffer out, float[] points )
    {
        // Absolute Q command: one control point and the end point, taken from the first four
        // coordinates.
        out.write( quadCurveTo );
        writePoint( out, points[0], points[1] );
        out.write( spaceChar );
        writePoint( out, points[2], points[3] );
    }

    /**
     * Writes the header.
     *
     * @param out           <code>OutputBuffer</code> to write the result to
     * @param xmlOut        <code>OutputBuffer</code> to write the xml header to
     * @param wholePage     true if an xml header has to be written
     * @param pageWidth     total Width of the page
     * @param pageHeight    total height of the page
     * @param border        the border width and height
     */
    public static void writeHeader( OutputBuffer out, OutputBuffer xmlOut, boolean wholePage, int pageWidth, int pageHeight, int border )
    {
        // A whole page starts a fresh document: out is reset, dropping anything already written,
        // before the root element is written.
        if( wholePage )
        {
            out.reset();
            // The declaration and DOCTYPE go to xmlOut, while the root element and the defs go to
            // out.
            xmlOut.write( svgDoctype );
            out.write( svgHeader );
            out.write( widthAttr );
            // Physical size in centimetres: 11907 by 16839 units gives 21.0 by about 29.7 cm.
            out.writeFloat( pageWidth / svgUnitScale );
            out.write( unitCm );
            out.write( heightAttr );
            out.writeFloat( pageHeight / svgUnitScale );
            out.write( unitCm );
            // The viewBox keeps the raw page units, so every later coordinate is in those units
            // and is scaled to the centimetre size.
            out.writeString( " viewBox=\"0 0 " + pageWidth + " " + pageHeight + "\"" );
            out.write( tagEnd );
            out.write( defsOpen );
            // Defines the dropShadow filter once for all writeDropShadow calls on the page.
            out.write( dropShadowDef );
            out.write( defsClose );
        }
        else
        {
            // For a partial page only an empty group is written to xmlOut, with no root element
            // and no defs.
            xmlOut.write( groupOpen );
            xmlOut.write( tagEnd );
            xmlOut.write( groupClose );
        }
    }

    /**
     * write the footer tag
     *
     * @param out the output
     */
    public static void writeFooter( OutputBuffer out )
    {
        // Closes the root element that writeHeader opens for a whole page.
        out.write( svgClose );
    }

    /**
     * Writes an Attribute in the form <code>parameter="value"</code>.
     *
     * @param out       <code>OutputBuffer</code> to write the result to
     * @param attribute attribute to write
     * @param value     value of attribute
     */
    private static void writeAttribute( OutputBuffer out, byte[] attribute, byte[] value )
    {
        // The attribute constant carries its leading space, name, equals sign and opening quote;
        // the value bytes are written unchanged.
        out.write( attribute );
        out.write( value );
        out.write( quoteChar );
    }

    /**
     * Write the request paint attribute.
     *
     * @param out       <code>OutputBuffer</code> to write the result to
     * @param attribute attribute to write
     * @param paint     paint to write
     */
    private static void writePaintAttribute( OutputBuffer out, byte[] attribute, Paint paint )
    {
        // A null paint also takes this branch and is passed on as a null Color by the cast.
        if( paint == null || paint instanceof Color )
        {
            writeColorAttribute( out, attribute, (Color)paint );
        }
        else if( paint instanceof GradientPaint )
        {
            // A gradient is reduced to its start color; no SVG gradient element is produced.
            writeColorAttribute( out, attribute, ( (GradientPaint)paint ).getColor1() );
        }
        else if( paint instanceof TexturePaint )
        {
            // Texture paints and every other paint type are rejected with an
            // IllegalArgumentException that names the class.
            throw new IllegalArgumentException( "paint:" + paint.getClass().getName() );
        }
        else
        {
            throw new IllegalArgumentException( "paint:" + paint.getClass().getName() );
        }
    }

    /**
     * Writes a path element with fill and stroke.
     *
     * @param out          <code>OutputBuffer</code> to write the result to
     * @param pathIterator path iterator to extract the path
     * @param paintFill    the fill paint
     * @param paintStroke  the stroke paint
     */
    public static void writePath( OutputBuffer out, PathIterator pathIterator, Paint paintFill, Paint paintStroke )
    {
        // Path data goes inside the d attribute, which is closed before fill and stroke are added
        // as separate attributes.
        out.write( pathOpen );
        writePathSegments( out, pathIterator );
        out.write( quoteChar );
        writeFillAndStrokePaint( out, paintFill, paintStroke );
        out.write( selfClose );
    }

    /**
     * Writes a path from <code>Shape</code>.
     *
     * @param out          <code>OutputBuffer</code> to write the result to
     * @param pathIterator       path iterator to extract the path
     */
    private static void writePathSegments( OutputBuffer out, PathIterator pathIterator )
    {
        // One buffer is reused for all segments. Only the first 2, 4 or 6 entries are valid for
        // move or line, quad, and cubic segments.
        float segmentData[] = new float[6];

        while( !pathIterator.isDone() )
        {
            // Reads the segment before advancing the iterator, as the PathIterator contract
            // requires.
            int type = pathIterator.currentSegment( segmentData );
            pathIterator.next();

            // All commands are absolute, so each segment stands on its own. SEG_CLOSE adds z with
            // no coordinates.
            switch( type )
            {
                case PathIterator.SEG_CUBICTO:
                    writeCubicCurve( out, segmentData );
                    break;
                case PathIterator.SEG_LINETO:
                    writeLineTo( out, segmentData[0], segmentData[1] );
                    break;
                case PathIterator.SEG_MOVETO:
                    writeMoveTo( out, segmentData[0], segmentData[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    writeQuadCurve( out, segmentData );
                    break;
                case PathIterator.SEG_CLOSE:
                    out.write( closePathSeg );
                    break;
            }
        }
    }

    /**
     * Writes a text element.
     *
     * @param out     <code>OutputBuffer</code> to write the result to
     * @param text    text to write
     * @param x       x position of the text
     * @param y       y position of the text
     * @param angle   angle of the text
     * @param font    the used font
     * @param fcolor  color of the text
     */
    public static void writeTextFont( OutputBuffer out, String text, int x, int y, int angle, Font font, int fcolor )
    {
        // Takes the name, style bits and point size from the AWT font. Font.BOLD is 1 and
        // Font.ITALIC is 2, which match the bits writeTextStart tests.
        writeTextBlock( out, text, x, y, angle, font.getName(), font.getStyle(), font.getSize(), fcolor );
    }

    /**
     * Writes a text element.
     *
     * @param out     <code>OutputBuffer</code> to write the result to
     * @param text    text to write
     * @param x       x position of the text
     * @param y       y position of the text
     * @param angle   angle of the text
     * @param style   font, style and color of the text
     */
    public static void writeTextWithStyle( OutputBuffer out, String text, int x, int y, int angle, FontKey style )
    {
        int size = style.getSize();
        BaseFont2 font = style.getFont();
        writeTextBlock( out, text, x, y, angle, font.getName(), style.getStyle(), font.getSize(), size );
    }

    /**
     * Writes a textblock.
     *
     * @param out      <code>OutputBuffer</code> to write the result to
     * @param text     text to write
     * @param x        x position of the text
     * @param y        y position of the text
     * @param angle    angle of the text
     * @param fontname font name
     * @param fontstyle font style
     * @param fontsize font size
     * @param fcolor   color of the text
     */
    public static void writeTextBlock( OutputBuffer out, String text, int x, int y, int angle, String fontname, int fontstyle, int fontsize, int fcolor )
    {
        // Opens a translated and rotated group with a styled text element, writes the escaped
        // text, then writes the closing parts returned by writeTextStart.
        byte[][] txe = writeTextStart( out, x, y, angle, fontname, fontstyle, fontsize, fcolor );
        writeUtf8Text( out, text );
        writeAllParts( out, txe );
    }

    /**
     * Writes a clipped ring path around a rectangle, used as shadow frame.
     *
     * @param out             the Svg output
     * @param clip            the clip
     * @param x               x position of the rect
     * @param y               y position of the rect
     * @param width           width of the rect
     * @param height          height of the rect
     * @param rx              rx value of the round rect, if rect is round
     * @param ry              ry value of the round rect, if rect is round
     * @return the closing tags to close the clip
     */
    public static byte[] writeRingPath( OutputBuffer out, String clip, int x, int y, int width, int height, int rx, int ry )
    {
        // Opens defs and a clip path named by clip. The ring path below becomes the clip shape,
        // and the parts written afterwards open the clipped group.
        byte[][] par = writeClipPath( out, clip );

        out.write( pathOpen );
        // c1 moves the first rectangle 15 units up and left, and c2 moves the second 75 units down
        // and right, the same offset writeDropShadow uses.
        final int c1 = 15;
        final int c2 = 75;
        RectangularShape ring;
        RectangularShape puckHole;

        // Rounded shapes only when a radius is positive, so the clip can follow a rounded shadow
        // rectangle.
        if( rx > 0 || ry > 0 )
        {
            ring = new RoundRectangle2D.Float( x - c1, y - c1, width, height, rx, ry );
            puckHole = new RoundRectangle2D.Float( x + c2, y + c2, width, height, rx, ry );
        }
        else
        {
            ring = new Rectangle2D.Float( x - c1, y - c1, width, height );
            puckHole = new Rectangle2D.Float( x + c2, y + c2, width, height );
        }

        // The second rectangle minus the first leaves the part of the shifted rectangle that
        // sticks out to the right and below. For x=0, y=0, 1000 by 500, this is a strip from x=985
        // to 1075 plus a strip from y=485 to 575.
        Area area = new Area( puckHole );
        area.subtract( new Area( ring ) );
        // A null transform yields the area's coordinates unchanged.
        writePathSegments( out, area.getPathIterator( null ) );
        out.write( quoteChar );
        out.write( selfClose );
        // Closes clipPath and defs and opens the group clipped to the ring. The returned
        // groupClose ends that group.
        writeAllParts( out, par );
        return groupClose;
    }

    /**
     * Writes some bytes for text UTF8 encoded.
     *
     * @param out the output
     * @param text the text
     */
    private static void writeUtf8Text( OutputBuffer out, String text )
    {
        // Passes the text through XmlUtil.escape and UTF-8 encoding before writing. If an encoding
        // exception occurs, nothing is written for this text.
        try
        {
            out.write( toUtf8Bytes( text ) );
        }
        catch( UnsupportedEncodingException e1 )
        {
            // can't handle this exception here
        }
    }

    /**
     * Writes a line segment for a path.
     *
     * @param out <code>SvgOutputBuffer</code> to write the result to
     * @param x     x value of the position
     * @param y     y value of the position
     */
    private static void writeLineTo( OutputBuffer out, float x, float y )
    {
        // Absolute L command to the given point.
        out.write( lineToAbs );
        writePoint( out, x, y );
    }

    /**
     * Writes a line segment for a path with integer values.
     *
     * @param out <code>SvgOutputBuffer</code> to write the result to
     * @param x     x value of the position
     * @param y     y value of the position
     */
    private static void writeLineToInt( OutputBuffer out, int x, int y )
    {
        out.write( lineToRel );
        writeIntPoint( out, x, y );
    }

    /**
     * Writes a point for the beginning of a path.
     *
     * @param out <code>SvgOutputBuffer</code> to write the result to
     * @param x     x value of the position
     * @param y     y value of the position
     */
    private static void writeMoveTo( OutputBuffer out, float x, float y )
    {
        // Absolute M command starting a new subpath at the given point.
        out.write( moveToAbs );
        writePoint( out, x, y );
    }

    /**
     * Writes a point for the beginning of a path with integer values.
     *
     * @param out <code>SvgOutputBuffer</code> to write the result to
     * @param x     x value of the position
     * @param y     y value of the position
     */
    private static void writeMoveToInt( OutputBuffer out, int x, int y )
    {
        out.write( moveToAbs );
        writeIntPoint( out, x, y );
    }

    /**
     * Writes the opening markup.
     *
     * @param out      <code>OutputBuffer</code> to write the result to
     * @param x        x position of the text
     * @param y        y position of the text
     * @param rotate   angle of rotation
     * @param fontname font name
     * @param fontstyle font style
     * @param fontsize size of the font
     * @param fcolor   color of the text
     * @return the closing markup
     */
    private static byte[][] writeTextStart( OutputBuffer out, int x, int y, int rotate, String fontname, int fontstyle, int fontsize, int fcolor )
    {
        byte[][] txe = null;

        // Position and rotation go on an enclosing group, so the text element itself sits at the
        // group's origin.
        out.write( groupOpen );
        writeTranslate( out, x, y, rotate );
        out.write( tagEnd );
        out.write( textOpen );

        // A null font name omits font-family and leaves the choice to the viewer.
        if( fontname != null )
        {
            out.write( fontFamilyAttr );
            // for SansSerif only the generic family is written
            if( !fontname.equals( "SansSerif" ) )
            {
                // The actual font name comes first and the generic family follows as a fallback: a
                // font named Book gives Book,serif when FontUtils reports its family as SERIF.
                writeUtf8Text( out, fontname );
                out.write( comma );
            }
            writeUtf8Text( out, fontFamilyName( fontname ) );
            out.write( quoteChar );
        }

        // A negative size omits font-size, so the inherited size applies.
        if( fontsize >= 0 )
            writeNamedInt( out, fontSizeAttr, fontsize );

        // The text color is written as fill, because SVG text is painted by its fill.
        writeColorAttribute( out, fillAttr, fcolor );

        // Style bits: 1 bold, 2 italic, 4 underline and 8 line-through, in any combination; a
        // value of 5 gives bold and underlined text.
        boolean bold = ( fontstyle & 1 ) > 0;
        boolean italic = ( fontstyle & 2 ) > 0;
        boolean underline = ( fontstyle & 4 ) > 0;
        boolean lineThrough = ( fontstyle & 8 ) > 0;

        // Only one text-decoration value is written on the text element, so underline takes
        // precedence there.
        if( underline )
        {
            writeAttribute( out, textDecorationAttr, underlineValue );
        }
        else if( lineThrough )
        {
            writeAttribute( out, textDecorationAttr, lineThroughValue );
        }

        if( bold )
        {
            writeAttribute( out, fontWeightAttr, boldValue );
        }
        if( italic )
        {
            writeAttribute( out, fontStyleAttr, italicValue );
        }

        out.write( tagEnd );

        // With both decorations set, the line-through goes on an inner tspan so that both lines
        // show.
        if( lineThrough && underline )
        {
            out.write( tspanOpen );
            writeAttribute( out, textDecorationAttr, lineThroughValue );
            out.write( tagEnd );
            int index = 0;
            // Closing parts in reverse nesting order: tspan, then text, then group.
            txe = new byte[3][];
            txe[index++] = tspanClose;
            txe[index++] = textClose;
            txe[index++] = groupClose;
        }
        else
        {
            // Without the tspan, only the text and the group need closing.
            txe = new byte[2][];
            int index = 0;
            txe[index++] = textClose;
            txe[index++] = groupClose;
        }
        return txe;
    }

    /**
     * Writes the ellipse
     *
     * @param out        <code>OutputBuffer</code> to write the result to
     * @param x          x position of the ellipse
     * @param y          y position of the ellipse
     * @param Width      Width of the ellipse
     * @param height     height of the ellipse
     * @param stroke     stroke color of the ellipse
     * @param color      fill color of the ellipse
     */
    public static void writeEllipse( OutputBuffer out, int x, int y, int Width, int height, int stroke, int color )
    {
        // Paint first, then geometry. stroke is the border color and color is the fill.
        out.write( ellipseOpen );
        writeFillAndStroke( out, color, stroke );
        writeEllipseAttrs( out, x, y, Width, height );
        out.write( selfClose );
    }

    /**
     * Writes the center, radius and stroke width attributes of an ellipse.
     *
     * @param out        <code>OutputBuffer</code> to write the result to
     * @param x          x position of the ellipse
     * @param y          y position of the ellipse
     * @param Width      Width of the ellipse
     * @param height     height of the ellipse
     */
    private static void writeEllipseAttrs( OutputBuffer out, int x, int y, int Width, int height )
    {
        // Converts the box to a center and radii by integer division: x=0 with width 101 gives
        // rx=50 and cx=50, so the odd unit is dropped.
        int rx = Width / 2;
        int cx = x + rx;
        int ry = height / 2;
        int cy = y + ry;
        writeNamedInt( out, cxAttr, cx );
        writeNamedInt( out, cyAttr, cy );
        writeNamedInt( out, rxAttr, rx );
        writeNamedInt( out, ryAttr, ry );
        // The stroke width is fixed at 10 units, half the default line width.
        writeNamedInt( out, strokeWidthAttr, 10 );
    }

    /**
     * Write <code>fill</code> and <code>stroke</code> attributes.
     *
     * @param out the Svg output
     * @param fill the fill color
     * @param stroke the stroke color
     */
    private static void writeFillAndStroke( OutputBuffer out, int fill, int stroke )
    {
        // Both attributes are always written, with none for a fully transparent color.
        writeColorAttribute( out, fillAttr, fill );
        writeColorAttribute( out, strokeAttr, stroke );
    }

    /**
     * Write the end of a group.
     *
     * @param out the SVG output
     */
    public static void writeGroupEnd( OutputBuffer out )
    {
        // Closes a group opened by writeGroupTransform, which returns no closing bytes itself.
        out.write( groupClose );
    }

    /**
     * Returns the font family (name) that can be used in a CSS style declaration using the
     * <code>font-family</code> property.
     *
     * @param fontname
     *          Java font name ("Dialog", "SansSerif", "Serif", "Monospaced")
     * @return A String representing a font family name that is compatible with browsers.
     */
    private static String fontFamilyName( String fontname )
    {
        // serif is the fallback when FontUtils reports a family other than the three handled
        // below.
        String fontfamily = "serif"; //$NON-NLS-1$

        String genericFamily = FontUtils.getGenericFamily( fontname );

        if( genericFamily.equals( "MONOSPACED" ) )
        {
            fontfamily = "monospace"; //$NON-NLS-1$
        }
        else if( genericFamily.equals( "SANSSERIF" ) )
        {
            fontfamily = "sans-serif"; //$NON-NLS-1$
        }
        else if( genericFamily.equals( "SERIF" ) )
        {
            fontfamily = "serif"; //$NON-NLS-1$
        }

        return fontfamily;
    }

    /**
     * Creates an XML escaped UTF8 byte array from a String.
     * @param str the text to convert
     * @return utf8 byte array from String
     * @throws UnsupportedEncodingException if the charset is not supported
     */
    private static byte[] toUtf8Bytes( String str ) throws UnsupportedEncodingException
    {
        // Escaping runs on the String before encoding, so the escaped entities and the remaining
        // characters are encoded together as UTF-8.
        return XmlUtil.escape( str ).getBytes( utf8Charset );
    }

    /**
     * Get refresh interval for generated SVG.
     *
     * @param properties the properties of the client
     * @return a refresh interval in seconds, or -1 if none is set
     */
    public static int getAutoRefresh( Properties properties )
    {
        // The property is in milliseconds and the result is in whole seconds: 30000 gives 30, and
        // 500 gives 0, which the viewer builders treat as the default 60-second refresh.
        String val = properties.getProperty( autoRefreshKey );
        if( val != null )
        {
            try
            {
                // Integer division truncates toward zero, so -5000 gives -5, which means no
                // refresh.
                return Integer.parseInt( val ) / 1000;
            }
            catch( NumberFormatException e )
            {
                // not a number: no refresh
            }
        }
        // Missing or non-numeric values give -1, which makes the viewer builders remove the
        // refresh tag.
        return -1;
    }

    /**
     * Writes a transform attribute with translation and rotation.
     *
     * @param out        <code>OutputBuffer</code> to write the result to
     * @param x          x position
     * @param y          y position
     * @param angle      rotation (given as opposite angle in degree)
     */
    private static void writeTranslate( OutputBuffer out, int x, int y, int angle )
    {
        // Nothing is written for a zero offset with a zero angle, which leaves the group
        // untransformed.
        if( x != 0 || y != 0 || angle != 0 )
        {
            out.write( transformAttr );
            out.write( translateOpen );
            writeIntPoint( out, x, y );
            out.write( closeParen );

            // The rotation follows the translation in the list, so the element turns around the
            // translated point rather than the page origin.
            if( angle != 0 )
            {
                out.write( rotateOpen );
                // The angle is converted to its opposite: 90 becomes rotate(270). SVG applies that
                // clockwise in its y-down space, so the text turns 90 degrees counterclockwise.
                out.writeIntAsString( 360 - angle );
                out.write( closeParen );
            }

            out.write( quoteChar );
        }
    }

    /**
     * Write the transformation matrix into the output.
     *
     * @param out      the output to write the matrix to
     * @param transform the transformation matrix
     */
    private static void writeTransform( OutputBuffer out, AffineTransform transform )
    {
        // An identity transform writes no attribute at all.
        if( !transform.isIdentity() )
        {
            out.write( transformAttr );
            out.write( "matrix(".getBytes() );
            final double[] matrix = new double[6];
            final int decimals = 6;
            // getMatrix fills m00, m10, m01, m11, m02, m12, which is exactly the a,b,c,d,e,f order
            // of SVG matrix(). A translation by (100,50) gives matrix(1,0,0,1,100,50), with up to
            // 6 decimals.
            transform.getMatrix( matrix );
            out.writeDouble( matrix[0], decimals );
            for( int i = 1; i < matrix.length; i++ )
            {
                final double d = matrix[i];
                out.write( comma );
                out.writeDouble( d, decimals );
            }
            out.write( closeParen );
            out.write( quoteChar );
        }
    }

    /**
     * Write all cell borders
     *
     * @param svgOut        the output to write to
     * @param rcf           the format description object of the cell
     * @param x             x absolut position of the cell
     * @param y             y absolut position of the cell
     * @param contentWidth  width of the cell content
     * @param contentHeight height of the cell content
     * @param lineWidth     width of the border lines
     * @param borderId      id of the clip path of the shadow
     */
    public static void writeCellBorders( OutputBuffer svgOut, CellLineFormat rcf, int x, int y, int contentWidth, int contentHeight, int lineWidth,
                                         String borderId )
    {
        // The background color, the border color and the four styles are read from the format
        // getters in the mapping shown here.
        int backgroundColor = TextWidths.getTopPadding( rcf );
        int bottom = rcf.getLeftLineStyle();
        int top = rcf.getDiagonalStyle();
        int right = rcf.getFillStyle();
        int left = rcf.getShadowStyle();

        int topSpace = 0;
        int rightSpace = 0;
        int bottomSpace = 0;
        int leftSpace = 0;
        // A present line extends half its width beyond its edge, so each side that has a line
        // gains that much space.
        int halfLineWidth = lineWidth / 2;
        int lineWidth2 = lineWidth * 2;

        if( right != 0 )
            rightSpace = halfLineWidth;
        if( top != 0 )
            topSpace = halfLineWidth;
        if( left != 0 )
            leftSpace = halfLineWidth;
        if( bottom != 0 )
            bottomSpace = halfLineWidth;

        //Extra space for double lines
        boolean topDouble = top == 2;
        boolean rightDouble = right == 2;
        boolean bottomDouble = bottom == 2;
        boolean leftDouble = left == 2;
        // A double line needs room for two strokes and the gap, so its side gains two more line
        // widths. With width 20, a double top gives topSpace 10 + 40 = 50, while a single side
        // gets 10.
        if( topDouble )
        {
            topSpace += lineWidth2;
        }
        if( rightDouble )
        {
            rightSpace += lineWidth2;
        }
        if( leftDouble )
        {
            leftSpace += lineWidth2;
        }
        if( bottomDouble )
        {
            bottomSpace += lineWidth2;
        }

        // The outer box is the content plus both side spaces: content 1000 wide with single left
        // and right lines gives 1020.
        int boxWidth = contentWidth + leftSpace + rightSpace;
        int boxHeight = contentHeight + topSpace + bottomSpace;

        //Position and size for the outer rectangle, used for the shadow
        int outX = x - leftSpace;
        int outY = y - topSpace;
        final int outWidth = boxWidth;
        final int outHeight = boxHeight;

        //Position and size for the inner rectangle, used for the spacing
        final int inX = outX + leftSpace;
        final int inY = outY + topSpace;
        final int inWidth = contentWidth;
        final int inHeight = contentHeight;

        // Inner edges are the outer edges moved in by the side space. They are used only for the
        // second stroke of double lines.
        final int outRight = outX + outWidth;
        final int inRight = outRight - rightSpace;
        final int outBottom = outY + outHeight;
        final int inBottom = outBottom - bottomSpace;

        // The background covers the content plus half a line width to the right and below.
        writeRectFill( svgOut, inX, inY, inWidth + halfLineWidth, inHeight + halfLineWidth, -1, backgroundColor );

        // The same color draws the borders. The shadow uses a copy with alpha 128, about half
        // transparent, unless the value is -1, in which case the shadow uses it unchanged.
        int shadowColor = rcf.getRotation();
        int drawColor = shadowColor;
        if( shadowColor != -1 )
        {
            Color col = ColorUtils.fromPacked( shadowColor );
            //1/2 Transparency
            drawColor = ColorUtils.toPackedColor( new Color( col.getRed(), col.getGreen(), col.getBlue(), 128 ) );
        }

        // Non-double sides go through writeLine with their own style, so 0 omits the side and 3 or
        // 4 dash it.
        if( !topDouble )
        {
            writeLine( svgOut, outX, outY, outRight, outY, top, lineWidth, shadowColor );
        }
        else
        {
            // Double sides are drawn as two solid lines, one on the outer edge and one on the
            // inner edge, instead of writeLineSegment's offset pair, so they fit the space
            // reserved above.
            writeLine( svgOut, outX, outY, outRight, outY, 1, lineWidth, shadowColor );
            writeLine( svgOut, inX, inY, inRight, inY, 1, lineWidth, shadowColor );
        }

        if( !leftDouble )
        {
            writeLine( svgOut, outX, outY, outX, outBottom, left, lineWidth, shadowColor );
        }
        else
        {
            writeLine( svgOut, outX, outY, outX, outBottom, 1, lineWidth, shadowColor );
            writeLine( svgOut, inX, inY, inX, inBottom, 1, lineWidth, shadowColor );
        }

        if( !bottomDouble )
            writeLine( svgOut, outX, outBottom, outRight, outBottom, bottom, lineWidth, shadowColor );
        else
        {
            writeLine( svgOut, outX, outBottom, outRight, outBottom, 1, lineWidth, shadowColor );
            writeLine( svgOut, inX, inBottom, inRight, inBottom, 1, lineWidth, shadowColor );
        }

        if( !rightDouble )
            writeLine( svgOut, outRight, outY, outRight, outBottom, right, lineWidth, shadowColor );
        else
        {
            writeLine( svgOut, outRight, outY, outRight, outBottom, 1, lineWidth, shadowColor );
            writeLine( svgOut, inRight, inY, inRight, inBottom, 1, lineWidth, shadowColor );
        }

        // The shadow is drawn only when this format flag is set. writeRingPath clips to the strip
        // outside the box's lower right, the blurred rectangle from writeDropShadow shows only
        // there, and writing the returned bytes closes the clipped group.
        if( rcf.isRightLineVisible() )
        {
            //Shadow: a clipped ring with a semi-transparent rectangle
            byte[] closeRing = writeRingPath( svgOut, borderId, outX, outY, outWidth + halfLineWidth, outHeight + halfLineWidth, 0, 0 );

            // Square shadow corners, matching the square ring clip passed above with radii 0.
            final int radius = 0;
            writeDropShadow( svgOut, outX, outY, outWidth, outHeight, drawColor, radius, radius );
            // close the clip group
            svgOut.write( closeRing );
        }
    }

    /**
     * Write a group transformation.
     *
     * @param out       <code>OutputBuffer</code> to write the result to
     * @param transform transformation matrix
     */
    public static void writeGroupTransform( OutputBuffer out, AffineTransform transform )
    {
        // Opens a group with an optional matrix transform and leaves it open; the caller ends it
        // with writeGroupEnd.
        out.write( groupOpen );
        writeTransform( out, transform );
        out.write( tagEnd );
    }

}
