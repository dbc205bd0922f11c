package com.inet.pdfc.plugin.textparser;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.pdfc.generator.filter.bidi.BidiSortFilter;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.AWTFontInfo;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.shared.bidi.BidiString;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Renderer for PDFCs text parser.
 *
 */
public class PageRenderer {

    /**
     * Shared off-screen graphics used only to obtain FontMetrics. A 1×1 image is enough because
     * nothing is drawn on it, and every renderer measures through this one static instance.
     */
    private static final Graphics2D metricsGraphics = (Graphics2D) new BufferedImage( 1, 1, BufferedImage.TYPE_4BYTE_ABGR ).getGraphics();

    static {
        //set rendering hints so fontmetrics are calculated correctly
        metricsGraphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        metricsGraphics.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
    }

    /**
     * The layout fields are set up lazily by initLayout on the first nextPage call, exactly once.
     */
    private boolean pendingInit = true;

    private final boolean leftToRight;

    private InputStreamReader reader;

    private InputStream input;

    private PdfcRenderCache renderCache;

    private int pageIndex;

    private char[] buffer = new char[8096];

    /**
     * Number of chars the next read asks for. After each page it becomes the count just consumed,
     * so pendingText never holds more than buffer.length chars.
     */
    private int bufferLength = buffer.length;

    /**
     * Decoded text not yet placed on a page; each page consumes it from the front.
     */
    private StringBuilder pendingText;

    private int textWidth;

    private int textHeight;

    private boolean hasMore;

    /**
     * Total of chars consumed by returned pages, counted after invisible chars were removed.
     */
    private long charsRead;

    private PageSettings settings;

    /**
     * @param input the text to render
     * @param settings the page layout
     * @param renderCache the cache that stores the element lists of the pages
     * @param leftToRight true when the text direction is left to right
     */
    public PageRenderer( @Nonnull InputStream input, @Nonnull PageSettings settings, @Nonnull PdfcRenderCache renderCache, boolean leftToRight ) {
        this.input = input;
        this.settings = settings;
        // Four bytes of push-back cover the at most three bytes detectCharset reads and may hand
        // back.
        PushbackInputStream stream = new PushbackInputStream( this.input, 4 );
        // Fallback in case the byte order mark check fails with an IOException.
        Charset charset = Charset.defaultCharset();
        try {
            charset = detectCharset( stream );
        } catch( IOException e ) {
            TextParserPlugin.LOGGER.error( e );
        }

        // A recognised byte order mark stays consumed, so the reader never sees its bytes.
        reader = new InputStreamReader( stream, charset );
        this.renderCache = renderCache;
        this.leftToRight = leftToRight;
        pageIndex = 0;
        hasMore = true;
    }

    /**
     * Measure the width of each character in the given text.
     *
     * @param text the {@link String} whose length will be measured.
     * @param metrics the {@link FontMetrics} to be used.
     * @return an {@code array} holding the width for each char at the corresponding index.
     *
     */
    static double[] measureCharWidths( String text, FontMetrics metrics ) {
        // Empty text gives an empty array and skips the averaging, so there is no division by
        // zero.
        double[] charWidths = new double[text.length()];
        double sum = 0;
        for( int i = 0; i < text.length(); i++ ) {
            charWidths[i] = metrics.charWidth( text.codePointAt( i ) );
            sum += charWidths[i];
        }

        double totalWidth = metrics.stringWidth( text );
        // The tolerance is 5 units. Example: three chars of width 6 sum to 18; if stringWidth is
        // 25 the gap is 7, so each char gets 25 / 3 ≈ 8.33.
        if( Math.abs( sum - metrics.stringWidth( text ) ) > 5 ) { //the single char widths do not add up to the string width, distribute the string width evenly
            for( int i = 0; i < text.length(); i++ ) {
                charWidths[i] = totalWidth / text.length();
            }
        }
        return charWidths;

    }

    /**
     * Recognises the UTF-8 (EF BB BF), UTF-16LE (FF FE) and UTF-16BE (FE FF) byte order marks.
     * Without a match, every byte read is pushed back, last read first, so the stream restarts at
     * its original first byte and the platform default charset is used.
     */
    @Nonnull
    private Charset detectCharset( @Nonnull PushbackInputStream stream ) throws IOException {
        int firstByte = stream.read();
        switch( firstByte ) {
            case 0xEF: {
                int secondByte = stream.read();
                if( secondByte == 0xBB ) {
                    int thirdByte = stream.read();
                    if( thirdByte == 0xBF ) {
                        return StandardCharsets.UTF_8;
                    }
                    stream.unread( thirdByte );
                }
                stream.unread( secondByte );
                break;
            }
            case 0xFF: {
                int secondByte = stream.read();
                if( secondByte == 0xFE ) {
                    return StandardCharsets.UTF_16LE;
                }
                stream.unread( secondByte );
                break;
            }
            case 0xFE: {
                int secondByte = stream.read();
                if( secondByte == 0xFF ) {
                    return StandardCharsets.UTF_16BE;
                }
                stream.unread( secondByte );
                break;
            }
            default:
                break;
        }
        // An empty stream reads -1, which is not pushed back.
        if( firstByte != -1 ) {
            stream.unread( firstByte );
        }
        return Charset.defaultCharset();
    }

    /**
     * With the default settings the text area is 600 - 10 - 10 = 580 wide and 800 - 10 - 10 = 780
     * high.
     */
    private void initLayout() {
        if( pendingInit ) {
            pendingText = new StringBuilder();
            textWidth = settings.getPageWidth() - settings.getMarginEast() - settings.getMarginWest();
            textHeight = settings.getPageHeight() - settings.getMarginNorth() - settings.getMarginSouth();
            pendingInit = false;
        }
    }

    /**
     * @return true if the parser did not reach the end of input text
     */
    public boolean hasMorePages() {
        return hasMore;
    }

    /**
     * @return amount of characters that have already been read
     */
    public long getCharsRead() {
        return charsRead;
    }

    /**
     * @return Next parsed page, or null if no page could be parsed
     * @throws IOException if reading or closing the input fails
     */
    public Page nextPage() throws IOException {
        // Builds one page from pendingText plus at most one further read. Lines that do not fit
        // stay pending for the next call.
        initLayout();

        // reached end of document
        if( !reader.ready() && pendingText.length() == 0 ) {
            PersistenceKey key = renderCache.putData( null, new ElementListSerializable( new ElementList( pageIndex ) ) );
            hasMore = false;
            return new RenderedPage( key, pageIndex );
        }

        // ready() guards the read so this call does not wait for further input.
        int read = reader.ready() ? reader.read( buffer, 0, bufferLength ) : 0;

        // null is returned only when nothing was read and nothing is pending. The stream is closed
        // once and the field cleared, so it is never closed twice.
        if( read <= 0 && pendingText.length() <= 0 ) {
            // No page could be parsed, close the stream
            if( input != null ) {
                input.close();
                input = null;
            }
            return null;
        }
        if( read > 0 ) {
            pendingText.append( buffer, 0, read );
        }
        // Runs over all pending text each time, so the chars are dropped wherever they occur, not
        // only at the start.
        removeInvisibleChars( pendingText );
        String text = pendingText.toString();
        ElementList list = new ElementList( pageIndex );
        AWTFontInfo fontInfo = new AWTFontInfo( settings.getFont() );

        FontMetrics metrics = metricsGraphics.getFontMetrics( settings.getFont() );

        //use width of space char for char width assumption, if not possible use half the size of the font
        int defaultWidth = metricsGraphics.getFontMetrics( settings.getFont() ).stringWidth( " " ) / 2;
        // The fallback keeps the estimate above zero (font size 10 gives 6), because nextLine
        // divides by it.
        if( defaultWidth == 0 ) {
            defaultWidth = (settings.getFont().getSize() / 2) + 1;
        }

        Color black = Color.BLACK;
        Color white = Color.WHITE;

        //set starting x location with margin from layout
        int xStart = settings.getMarginWest();
        int xRightBound = xStart + textWidth;
        int xLocation = xStart;
        //set starting y location with margin
        int yLocation = settings.getMarginNorth();
        //y limit for current page
        int yLimit = yLocation + textHeight;


        // startingIndex and charIndex advance together, and both count raw chars before tab
        // expansion.
        int startingIndex = 0;
        int charIndex = 0;
        while( startingIndex < text.length() ) {
            //create one line of text
            String order = nextLine( text, startingIndex, metrics, xRightBound - xStart, defaultWidth );
            if( order == null ) {
                break;
            }
            int jumpIndex = order.length();
            // y is advanced before the line is placed, so it is that line's baseline. A line that
            // pushes y past yLimit is not consumed and starts the next page.
            yLocation += settings.getLineDistance() + metrics.getHeight();
            if( yLocation > yLimit ) {
                //reached end of current page
                break;
            }
            //progress to next line/full line has been used
            startingIndex += jumpIndex;
            charIndex += jumpIndex;

            // jumpIndex was taken before expansion, so tabs change the drawn width but not the
            // number of consumed chars.
            order = expandTabs( order );
            if( !leftToRight ) {
                // Right-to-left lines are right-aligned, so trailing spaces would move the text
                // away from the right bound.
                while( !order.isEmpty() && order.charAt( order.length() - 1 ) == ' ' ) {
                    order = order.substring( 0, order.length() - 1 );
                }
            }

            double[] charWidths = measureCharWidths( order, metrics );
            TextElement textElement;

            double[] kerning = new double[charWidths.length];
            //text element creation is different on side of reading, so render order is reversed if different from natural order
            if( leftToRight ) { //text elements are in the same direction as text, can be inserted as they are
                // The (1, 0, 0, -1) matrix flips y; renderPage negates the y scale again before
                // drawing.
                textElement = new TextElement( fontInfo, settings.getFont().getSize(),
                        new AffineTransform( 1, 0, 0, -1, xLocation, yLocation ),
                        order, black, white, charWidths, kerning, false, true, new ElementID( new int[] { pageIndex, list.getList().size() } ) );
                list.addDrawableElement( textElement );

                //the text that follows the current line
                String nextChunk = text.length() > charIndex ? text.substring( charIndex, Math.min( charIndex + 10, text.length() ) ) : "-";

                // isWordBreak returns true when the cut falls inside a word.
                if(!order.contains( " " ) && !order.contains( "\n" ) && startingIndex < text.length() && isWordBreak( order, nextChunk )) {
                    //the line ends inside a word, therefore a placeholder element is added at its end
                    // place holder char has value 0xefff and no width
                    textElement = new TextElement( fontInfo, settings.getFont().getSize(),
                            new AffineTransform( 1, 0, 0, -1, xLocation + textElement.getBounds().getWidth(), yLocation ), Character.toString( '\uefff' ),
                            black, white, new double[]{0}, new double[]{0}, false, true, new ElementID( new int[] { pageIndex, list.getList().size() } ) );
                    list.addDrawableElement( textElement );
                }
            } else { //text elements are in reversed order, needs to be reversed and inserted at correct location
                // Brackets are mirrored before the conversion. The element is then right-aligned
                // so that it ends at xRightBound.
                order = flipBrackets( order );
                textElement = new TextElement( fontInfo, settings.getFont().getSize(),
                        new AffineTransform( 1, 0, 0, -1, xRightBound - metrics.stringWidth( order ), yLocation ),
                        order, black, white, charWidths, kerning, false, true, new ElementID( new int[] { pageIndex, list.getList().size() } ) );

                ArrayList<DrawableElement> processed = new ArrayList<>();
                ArrayList<DrawableElement> input = new ArrayList<>();
                input.add( textElement );
                boolean useBreakIterator = false;
                // The break iterator is used unless the session property filter.nobreakiterator is
                // "true"; without a session it stays off.
                if( PdfcSession.hasSession() ) {
                    useBreakIterator = !"true".equals( PdfcSession.getSession().getSessionProperties().getProperty( "filter.nobreakiterator" ) );
                }
                // convertText fills processed with the word elements of this line; each one is
                // cast to WordElement below.
                TextModuleUtils.convertText( 0, input, processed, new TextModuleUtils.StyleState(), null, useBreakIterator );
                String prefix = "";
                int index = 0;
                // Leading whitespace is counted and measured as spaces, and that width is passed
                // to swapElementsBounds.
                while( index < textElement.getLabel().length() && TextModuleUtils.isWhitespace( textElement.getLabel().charAt( index ) ) ) {
                    prefix += " ";
                    index++;
                }
                double space = 0;
                if( !prefix.isEmpty() ) {
                    space = metrics.stringWidth( prefix );
                }
                BidiSortFilter.swapElementsBounds( 0, processed.size() - 1, processed, space );
                for( DrawableElement element : processed ) {
                    String label = element.getLabel();
                    String word = BidiString.removeOptionalCharacters( label );
                    ((WordElement)element).setWord( word, false );
                    ((WordElement)element).setStartPointX( new Point2D.Double( element.getX(), element.getY() ) );
                    // Removing optional chars shortens the word, so its old total width is spread
                    // evenly. Example: widths summing to 30 for a word that drops from 5 chars to
                    // 4 give 7.5 each.
                    if( label.length() != word.length() ) {
                        double[] charWidth = ((WordElement)element).getCharWidths();
                        charWidths = new double[word.length()];
                        double sum = 0;
                        for( double value : charWidth ) {
                            sum += value;
                        }
                        for( int i = 0; i < charWidths.length; i++ ) {
                            charWidths[i] = sum / charWidths.length;
                        }
                        ((WordElement)element).setCharWidths( charWidths );
                    }
                    // Elements with an empty label are not added.
                    if( !element.getLabel().isEmpty() ) {
                        list.addDrawableElement( element );
                    }
                }
            }
        }
        // The list is stored in the render cache; the page keeps only the key.
        PersistenceKey key = renderCache.putData( null, new ElementListSerializable( list ) );
        //remove rendered text from buffer memory
        bufferLength = charIndex;
        charsRead += bufferLength;
        // Only the consumed prefix leaves pendingText; the rest starts the next page.
        pendingText.delete( 0, bufferLength );
        if( !reader.ready() && pendingText.length() == 0 ) {
            hasMore = false;
        }
        // The page index advances only here; the end-of-document page reuses the current value.
        return new RenderedPage( key, pageIndex++ );
    }

    /**
     * Change the brackets symbols so they are in depicted on reversed order, similarly to how a reader needs to change his perspective on them.
     *
     * @param text the text to change
     * @return a new String same but with flipped brackets symbols i.e "([{" -> ")]}"
     */
    private String flipBrackets( String text ) {
        // Only ASCII round, square and curly brackets are swapped; all other chars and the length
        // stay the same.
        char[] array = text.toCharArray();
        for( int i = 0; i < text.length(); i++ ) {
            switch( array[i] ) {
                case '[':
                    array[i] = ']';
                    break;
                case ']':
                    array[i] = '[';
                    break;
                case '(':
                    array[i] = ')';
                    break;
                case ')':
                    array[i] = '(';
                    break;
                case '{':
                    array[i] = '}';
                    break;
                case '}':
                    array[i] = '{';
                    break;
            }
        }
        return new String( array );
    }

    /**
     * @param currentLine Current line contents to check for future continuation.
     * @param nextToken Possible continuation for current line.
     * @return True if there is no word break between the end of currentLine and the start of nextToken.
     */
    public static boolean isWordBreak( @Nonnull String currentLine, @Nonnull String nextToken ) {
        if( nextToken.startsWith( "-" ) ) { //a continuation starting with a hyphen is never treated as part of the word
            return false;
        }
        // currentLine must not be empty, since following(-1) throws IllegalArgumentException.
        BreakIterator wordIterator = BreakIterator.getWordInstance();
        wordIterator.setText( currentLine + nextToken );
        // following gives the first boundary after the last char of currentLine, and a boundary
        // exactly at its end means the word ends there. Example: in "hel" + "lo" the next boundary
        // is 5, not 3, so the result is true.
        int breakIndex = wordIterator.following( currentLine.length() - 1 );
        return breakIndex != currentLine.length();
    }

    /**
     * Parse the next line from given text. Returned string can be empty when reached end of input.
     *
     * @param text text to render
     * @param offset offset to start rendering text
     * @param metrics metrics of the current font for text widths and line height
     * @param maxWidth maximum width of the line
     * @param defaultCharWidth estimated/average character width for initial layout calculations
     * @return the next line
     */
    private String nextLine( String text, int offset, FontMetrics metrics, int maxWidth, int defaultCharWidth ) {

        // Estimated chars per line, at least 1. Example: 580 / 3 gives 193.
        int startLength = Math.max( maxWidth / defaultCharWidth, 1 );

        // first check for newline
        int maxLength = text.indexOf( '\n', offset );
        // A newline within three times the estimate ends the line if that piece fits; the returned
        // line keeps its '\n'.
        if( maxLength >= 0 && maxLength - offset < startLength * 3 ) {
            String line = text.substring( offset, maxLength + 1 );
            if( metrics.stringWidth( expandTabs( line ) ) < maxWidth ) {
                return line;
            }
            // A newline that is closer than the estimate caps it, so the search below stays before
            // it.
            if( maxLength - offset < startLength ) {
                startLength = maxLength - offset;
            }
        }
        // guess start length textWidth known
        int length = Math.min( startLength, text.length() - offset );
        boolean lastExceeded = false;

        // Searching from offset + 1 lets a leading space belong to the first word. Word mode is
        // used only if the first space is within three times the estimate and the text up to it
        // fits.
        maxLength = text.indexOf( ' ', offset + 1 ); // force at least one character
        if( maxLength < 0 ) {
            lastExceeded = true;
        } else if( maxLength - offset < startLength * 3 ) {
            lastExceeded = metrics.stringWidth( expandTabs( text.substring( offset, maxLength ) ) ) > maxWidth;
        } else {
            lastExceeded = true;
        }

        int newLength;
        if( lastExceeded ) {
            //no usable space nearby: search the longest fitting prefix by bisection
            int bottomLine = 0;
            // Invariant: bottomLine chars fit and topLine is the upper bound. The search ends when
            // the two differ by at most one. If not even one char fits, an empty string is
            // returned.
            int topLine = length;
            while( true ) {
                String line = text.substring( offset, offset + length );
                int diff = maxWidth - metrics.stringWidth( expandTabs( line ) );
                if( diff == 0 ) {
                    return line;
                } else if( diff > 0 ) { // line to small
                    // A fitting length at the upper bound shifts the window up by its width.
                    // Example: 0..193 fits, so the next window is 193..386. The search grows until
                    // a length is too wide or the text ends.
                    if( length == topLine ) {
                        if( length + offset == text.length() ) {
                            // complete text fits for line
                            return line;
                        }
                        newLength = topLine - bottomLine;
                        bottomLine = length;
                        topLine = Math.min( length + Math.max( newLength, 1 ), text.length() - offset );
                        length = topLine;
                        continue;
                    } else {
                        bottomLine = length;
                        newLength = (topLine + length) / 2;
                    }
                } else { // line to long
                    topLine = length;
                    newLength = (bottomLine + length) / 2;
                }
                if( topLine - bottomLine <= 1 ) {
                    return text.substring( offset, offset + bottomLine );
                }
                length = newLength;
            }
        } else {
            // In word mode length is an absolute end index, and maxLength is the last end index
            // that fit.
            maxLength = -1;
            length += offset;
            boolean lengthValid = false;
            while( true ) {
                String line = text.substring( offset, length );
                boolean max2Big = metrics.stringWidth( expandTabs( line ) ) > maxWidth;
                if( max2Big ) {
                    if( maxLength > 0 ) {
                        // we found a fitting textWidth already
                        return text.substring( offset, maxLength );
                    }
                    // The first guess was too wide: step back to the previous space and accept
                    // that shorter line.
                    length = text.lastIndexOf( ' ', length - 1 );
                    // the shortened line is taken if it fits
                    lengthValid = true;
                } else {
                    // length fit
                    if( lengthValid ) {
                        return line;
                    }
                    // The line fits: remember this end and try the next space. Lines end just
                    // before a space, which then starts the next line.
                    maxLength = length;
                    length = text.indexOf( ' ', length + 1 );
                    if( length < 0 ) {
                        // no further space, take the rest of the text
                        return text.substring( offset );
                    }
                }
            }
        }
    }

    private static final String TAB_BREAK = "\t"; //$NON-NLS-1$

    /**
     * Each tab becomes spaces up to the next multiple of the tab size, counted in the partly
     * expanded line. With size 4, "ab\tc" becomes "ab  c", and a tab at column 4 takes four
     * spaces. Tab size is a divisor here, so zero fails.
     */
    private String expandTabs( String line ) {
        StringBuilder builder;
        for( int index = line.indexOf( '\t' ); index != -1; index = line.indexOf( '\t' ) ) {
            builder = new StringBuilder();
            for( int i = 0; i < settings.getTabSize() - index % settings.getTabSize(); i++ ) {
                builder.append( " " ); //$NON-NLS-1$
            }
            line = line.replaceFirst( TAB_BREAK, builder.toString() );
        }
        return line;
    }

    /**
     * Removes non-printable characters. For example the BOM character ( code 65279 ) which can be seen here: <a
     * href="https://en.wikipedia.org/wiki/Byte_order_mark#UTF-8">https://en.wikipedia.org/wiki/Byte_order_mark#UTF-8</a>
     *
     * @param string input chars
     */
    private void removeInvisibleChars( StringBuilder string ) {
        // Only U+FEFF and U+200C are removed.
        LinkedList<Integer> indexesToDelete = new LinkedList<>();
        for( int i = 0; i < string.length(); i++ ) {
            char c = string.charAt( i );
            if( c == 0xFEFF || c == 0x200C ) {
                indexesToDelete.add( i );
            }
        }

        //iterate from highest to lowest index, so earlier deletions don't alter indexes of chars to delete
        Integer index = indexesToDelete.pollLast();
        while( index != null ) {
            string.deleteCharAt( index );
            index = indexesToDelete.pollLast();
        }
    }

    /**
     * A page whose elements live in the render cache under cacheKey and are loaded again on each
     * use.
     */
    private class RenderedPage extends Page {
        private PersistenceKey cacheKey;

        private ElementList customList = null;

        public RenderedPage( PersistenceKey cacheKey, int pageIndex ) {
            super( pageIndex, settings.getPageWidth(), settings.getPageHeight(), 0 );
            this.cacheKey = cacheKey;
            // At 72 dpi one page unit is one point, the unit of the page settings.
            dpi = 72;
        }

        @Override
        public BufferedImage getImage( int absWidth, int absHeight, Rectangle2D area, boolean drawCanvas, boolean isHighTime ) {
            BufferedImage result = new BufferedImage( absWidth, absHeight, BufferedImage.TYPE_INT_ARGB );
            // Scales from page units to the requested pixel size.
            float scalex = absWidth / (getWidth());
            float scaley = absHeight / (getHeight());
            Graphics2D gr = (Graphics2D)result.getGraphics();
            if( drawCanvas ) {
                gr.setColor( Color.WHITE );
                gr.fillRect( 0, 0, absWidth, absHeight );
            }
            gr.setTransform( new AffineTransform( scalex, 0, 0, scaley, 0, 0 ) );
            renderPage( gr, new Rectangle( absWidth, absHeight ) );
            return result;
        }

        @Override
        public void renderPage( @Nonnull Graphics2D graphicsOutput, Rectangle2D imgBounds ) {
            graphicsOutput.setColor( Color.WHITE );
            graphicsOutput.fillRect( 0, 0, (int)imgBounds.getWidth(), (int)imgBounds.getHeight() );
            graphicsOutput.setColor( Color.BLACK );
            graphicsOutput.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            graphicsOutput.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            for( DrawableElement element : loadElements().getList() ) {
                if( element.getType() == ElementType.Text ) {

                    TextElement textElement = (TextElement)element;
                    graphicsOutput.setPaint( textElement.getFillPaint() );

                    // Negating the y scale again draws the glyphs upright at the element's origin.
                    // Example: (1, 0, 0, -1, 10, 25) becomes (1, 0, 0, 1, 10, 25).
                    AffineTransform full = new AffineTransform( textElement.getTransformMatrix() );
                    AffineTransform flipVertical = new AffineTransform( full.getScaleX(), full.getShearX(), full.getShearY(), full.getScaleY() * -1,
                                    full
                                                    .getTranslateX(),
                                    full.getTranslateY() );
                    graphicsOutput.transform( flipVertical );

                    graphicsOutput.setFont( new Font( textElement.getFontInfo().getFontName(), textElement.getFontInfo().getStyle(), (int)textElement.getFontSize() ) );
                    String log = textElement.getText();
                    // The placeholder is emptied so it draws nothing; its single width entry then
                    // goes unused.
                    if( !log.contains( " " ) && log.length() == 1 && log.charAt(0) == '\uefff' ) {
                        //remove the placeholder char
                        log = log.substring( 0, log.length() - 1 );
                    }
                    char[] str = log.toCharArray();
                    double[] chWidths = textElement.getCharacterWidths();
                    double[] donorKernings = textElement.getKerningArray();
                    double xLocation = 0;
                    // Each char is drawn on its own at the sum of the earlier widths plus its own
                    // kerning. The stored widths, not the font's advances, decide the spacing.
                    for( int i = 0; i < str.length; i++ ) {
                        double kerning = donorKernings[i];
                        double xX = xLocation + kerning;

                        graphicsOutput.drawString( "" + str[i], (float)xX, 0 );

                        double width = chWidths[i];
                        xLocation = xX + width;
                    }
                    try {
                        // Undoes only this element's transform, so the next element starts from
                        // the same state.
                        graphicsOutput.transform( flipVertical.createInverse() ); //restore previous state
                    } catch( NoninvertibleTransformException e ) {
                        TextParserPlugin.LOGGER.error( e );
                    }
                } else if( element.getType() == ElementType.TextWord ) {
                    WordElement textElement = (WordElement)element;
                    Font drawFont = new Font( textElement.getStyle().getFont().getFontName(), textElement.getStyle().getFont().getStyle(),
                            (int)textElement.getStyle().getFontSize() );
                    graphicsOutput.setPaint( textElement.getFillPaint() );
                    graphicsOutput.setFont( drawFont );
                    graphicsOutput.drawString( textElement.getLabel(), (int)textElement.getX(), (int)textElement.getY() );
                }
            }
        }

        /**
         * @return loaded element list
         */
        @Nonnull
        private ElementList loadElements() {
            // A stored null list is replaced by an empty list for this page.
            ElementList list = ((ElementListSerializable)renderCache.getCacheContent( cacheKey )).getList();
            if( list == null ) {
                list = new ElementList( getPageIndex() );
            }
            return list;
        }

        /**
         * Loads the element list from the render cache. A list whose elements were replaced is kept and returned on
         * later calls.
         */
        @Override
        public ElementList getElementList() {
            // cache element list
            if( customList != null ) {
                return customList;
            }
            ElementList drawableElements = loadElements();
            // Each call returns a new wrapper around freshly loaded elements until setElements is
            // called on one. From then on that instance is returned, and the cache itself is not
            // updated.
            return new FixedElementList( getPageIndex(), drawableElements.getList() );
        }

        /**
         * Element list that is remembered by the page once its elements are replaced.
         */
        private class FixedElementList extends ElementList {

            public FixedElementList( int pageIndex, List<DrawableElement> elements ) {
                super( pageIndex );
                // Calling super.setElements here bypasses the override, so construction alone does
                // not pin the list.
                super.setElements( elements );
            }

            @Override
            public void setElements( List<DrawableElement> elements ) {
                super.setElements( elements );
                customList = this;
            }
        }

        /**
         * no errors for text documents
         */
        @Override
        public Exception getRecentError() {
            return null;
        }

        /**
         * no implementation
         */
        @Override
        public void releaseResources() {
            // no impl
        }
    }

    /**
     * Cache wrapper for one page's ElementList; the single serializer instance holds no state.
     */
    @JsonData
    public static class ElementListSerializable implements InetSerializable<ElementListSerializable, ElementListSerializer>, Serializable {
        private static final ElementListSerializer SERIALIZER = new ElementListSerializer();

        private ElementList list;

        public ElementListSerializable( ElementList list ) {
            this.list = list;
        }

        public ElementList getList() {
            return list;
        }

        @Override
        public ElementListSerializer getSerializer() {
            return SERIALIZER;
        }
    }

    @JsonData
    public static class ElementListSerializer implements InetSerializer<ElementListSerializable, ElementListSerializer> {

        @Override
        public ElementListSerializable read( @Nonnull InputStream is ) throws IOException {
            try {
                // Uses plain Java serialization; a ClassNotFoundException surfaces as an
                // IOException.
                ObjectInputStream ois = new ObjectInputStream( is );
                ElementList obj;
                obj = (ElementList)ois.readObject();
                return new ElementListSerializable( obj );
            } catch( ClassNotFoundException e ) {
                throw new IOException( e );
            }
        }

        @Override
        public void write( @Nonnull OutputStream os, @Nonnull ElementListSerializable obj ) throws IOException {
            // The stream is flushed but not closed, so the caller keeps ownership of os.
            ObjectOutputStream out = new ObjectOutputStream( os );
            out.writeObject( obj.getList() );
            out.flush();
        }
    }
}
