package com.inet.pdfc.plugin.textparser;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.lib.json.Bon;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.filter.bidi.BidiSortFilter;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.TextStyle;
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
import java.awt.Paint;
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
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Renders text pages on demand.
 */
public class PageRenderer {

    /**
     * A 1x1 image used only to get FontMetrics for measuring text; it is static, so every renderer
     * shares it, and the hints below are the same antialiasing hints that renderPage sets before
     * drawing.
     */
    private static final Graphics2D scratchGraphics = (Graphics2D)new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR).getGraphics();

    static {
        scratchGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        scratchGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    private static final Paint blackPaint = Color.BLACK;
    private static final Paint whitePaint = Color.WHITE;

    private final boolean leftToRight;
    private InputStreamReader reader;
    private InputStream input;
    private PdfcRenderCache cache;
    private int pageIndex;
    private boolean needsSetup = true;
    /**
     * Read buffer; each reader call fills at most its 8096 chars.
     */
    private @Nonnull char[] buffer = new char[8096];
    /**
     * Number of chars readChunk asks for before the next layout; it starts at the buffer size and
     * is then set to the number of chars the previous page used.
     */
    private int pendingLength = buffer.length;
    /**
     * Chars read but not yet placed on a page; charPositions holds, for each of these chars at the
     * same index, the reader offset just after it, so the two must always be trimmed together.
     */
    private StringBuilder pendingText;
    private ArrayList<Long> charPositions = new ArrayList<>();
    /**
     * Reader offset after the last dropped char; used as the page end when a page places no chars.
     */
    private long basePosition;
    private int contentWidth;
    private int contentHeight;
    private boolean morePages;
    private long streamPosition;
    /**
     * Counts the chars the reader has delivered or skipped so far, including BOM chars that never
     * reach pendingText; the positions in charPositions are derived from it.
     */
    private long bytesRead; 
    private boolean endOfStream;
    private ParserLayoutSettings settings;
    /**
     * Built once in ensureInitialized; it feeds into the cache key and is compared against the
     * signature stored in each cached page.
     */
    private String settingsSignature;
    private String cacheKeyPrefix;
    /**
     * Cached padding strings, where index i holds tabSize minus i spaces; rebuilt when the tab
     * size changes.
     */
    private String[] tabStrings;

    /**
     * @param inputStream the text to render
     * @param settings the page layout settings
     * @param cache the cache for the rendered pages
     * @param leftToRight true for left to right text
     * @param cacheKeyPrefix prefix of the cache keys
     */
    public PageRenderer(InputStream inputStream, ParserLayoutSettings settings, PdfcRenderCache cache, boolean leftToRight, @Nonnull String cacheKeyPrefix) {
        this.input = inputStream;
        this.settings = settings;
        //for BOM detection a PushbackInputStream is needed
        PushbackInputStream pushbackInputStream = new PushbackInputStream(input, 4);
        // Fallback used only if BOM detection throws.
        Charset charset = Charset.defaultCharset();
        try 
        {
            charset = detectCharset(pushbackInputStream);
        } 
        catch (IOException e) 
        {
            TextParserPlugin.LOGGER.error(e);
        }
        // The reader wraps the pushback stream, so any bytes detectCharset pushed back are decoded
        // as text.
        reader = new InputStreamReader(pushbackInputStream, charset);
        this.cache = cache;
        this.leftToRight = leftToRight;
        // Layout settings are not read here; ensureInitialized reads them on the first nextPage
        // call.
        this.cacheKeyPrefix = sanitize(Objects.requireNonNull(cacheKeyPrefix));
        pageIndex = 0;
        morePages = true;
    }

    private @Nonnull String sanitize(@Nonnull String text) {
        // Every char outside ASCII letters, digits and underscore becomes an underscore, for
        // example "a-b.txt" becomes "a_b_txt".
        return text.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * Calculates char widths of the given string
     * 
     * @param line the text
     * @param metrics the font metrics
     * @return width of chars
     */
    static double[] charWidths(String line, FontMetrics metrics) {
        // The array is indexed by char, not by code point, so callers can pair each char of the
        // string with a width.
        double[] widths = new double[line.length()];
        double totalWidth = 0;
        
        for (int i = 0; i < line.length(); ) {
            int currentChar = line.codePointAt(i);
            int charCount = Character.charCount(currentChar);
            // A surrogate pair's width is split evenly over its two chars; a code point 12 points
            // wide gives 6 and 6.
            double points = metrics.charWidth(currentChar)/(double) charCount;
            for(int f=0; f < charCount && i+f < line.length(); f++)
            {
                widths[i + f] = points;
                totalWidth += widths[i + f];
            }
            i+=charCount;
        }
        final double lineWidth = metrics.stringWidth(line);
        double deviation = 5;
        // If the summed char widths differ from the measured string width by more than 5 points,
        // every char gets the average width instead. For example, a 10 char line with per-char sum
        // 70 and string width 80 gets 8.0 for each char. An empty line returns an empty array.
        if(Math.abs(totalWidth - metrics.stringWidth(line)) > deviation)
        {
            for (int i = 0; i < line.length(); i++) {
                widths[i] = lineWidth/line.length();
            }
        }
        return widths;
    }

    /**
     * Determine byte order from the BOM at the beginning of the stream.
     * Assume UTF-8 if no BOM is present.
     * After returning, the stream will not contain the BOM.
     * 
     * @param pushbackInputStream the stream
     * @return the Charset
     * @throws IOException if reading fails
     */
    static Charset detectCharset(@Nonnull PushbackInputStream pushbackInputStream) throws IOException {
        // Only the UTF-8 (EF BB BF), UTF-16LE (FF FE) and UTF-16BE (FE FF) marks are recognised.
        // On a partial match the bytes are pushed back in reverse order, so the stream again
        // starts with b1. For example, EF BB 41 unreads 41, then BB, then EF, and UTF-8 is
        // returned with nothing consumed.
        int b1 = pushbackInputStream.read();
        switch( b1 ) {
            case 0xEF:
                int b2 = pushbackInputStream.read();
                if( b2 == 0xBB ) {
                    int b3 = pushbackInputStream.read();
                    if( b3 == 0xBF ) {
                        return StandardCharsets.UTF_8;
                    }
                    pushbackInputStream.unread( b3 );
                }
                pushbackInputStream.unread( b2 );
                break;
            case 0xFF:
                int b4 = pushbackInputStream.read();
                if( b4 == 0xFE ) {
                    return StandardCharsets.UTF_16LE;
                }
                pushbackInputStream.unread( b4 );
                break;
            case 0xFE:
                int b5 = pushbackInputStream.read();
                if( b5 == 0xFF ) {
                    return StandardCharsets.UTF_16BE;
                }
                pushbackInputStream.unread( b5 );
                break;
            default:
                break;
        }
        // At end of stream b1 is -1 and nothing is pushed back.
        if (b1 != -1)  {
            pushbackInputStream.unread( b1 );
        }
        return StandardCharsets.UTF_8;
    }
    
    /**
     * Runs once per renderer. The content area is the page minus its margins; for example, width
     * 595 with east and west margins of 50 each gives contentWidth 495.
     */
    private void ensureInitialized() {
        if (!needsSetup) {
            return;
        }
        pendingText = new StringBuilder();
        charPositions.clear();
        basePosition = 0;
        contentWidth = settings.getPageWidth() - settings.getMarginEast() - settings.getMarginWest();
        contentHeight = settings.getPageHeight() - settings.getMarginNorth() - settings.getMarginSouth();
        settingsSignature = buildSettingsSignature();
        needsSetup = false;
    }

    /**
     * @return true if more pages are present
     */
    public boolean hasMorePages() {
        return morePages;
    }
    /**
     * @return where next page can be found
     */
    public long getStreamPosition() {
        return streamPosition;
    }
    /**
     * @return the next page or null if there are no further pages
     * @throws IOException if reading fails
     */
    public Page nextPage() throws IOException {
        ensureInitialized();
        // The key depends on the page index and the settings signature, so a change in layout
        // never finds pages laid out under other settings.
        PersistenceKey key = pageKey(pageIndex);

        Object content = cache.get().getCacheContent(key);
        if (content instanceof ElementListSerializable) {
            ElementListSerializable old = (ElementListSerializable)content;
            // A cached page is reused only if it was built with the same settings signature.
            if (old.getSettingsSignature() == null || !settingsSignature.equals(old.getSettingsSignature())) {
                old = null;
            }
            // For the first page, the start of the input is also compared with the first cached
            // line. This catches input whose text changed while the settings stayed the same.
            // Either string may be a prefix of the other, because the 100 chars read and the
            // cached label differ in length.
            if (old != null && pageIndex == 0 && !old.getList().getList().isEmpty()) 
            {
                // The check never reads beyond where the cached page ended, so seekTo can still
                // discard exactly the chars the page used.
                int toSkip = (int) Math.min(100, old.getStreamPosition());
                if(toSkip > 0 ) 
                {
                    readChunk(toSkip);
                }

                if(pendingText.length() > 0) 
                {
                    String first = pendingText.toString();
                    DrawableElement el = (DrawableElement)old.getList().getList().get( 0 );
                    if(!first.startsWith( el.getLabel() ) && !el.getLabel().startsWith( first )) 
                    {
                        old = null;
                    }
                }
            }
            if (old != null) 
            {  
                // This moves the reader past the cached page's text without laying it out again.
                // The chars read for the check above already count toward the offset, and seekTo
                // drops the pending text up to that offset.
                seekTo( old.getStreamPosition() );
                // Post-increment: the page gets the current index, and its elements are loaded
                // from the cache only when they are used.
                return new RenderedPage(key, pageIndex++);
            }
        }
        
        Font font = settings.getFont();
        // Make sure at least one char is pending, or that endOfStream is set, before deciding
        // whether the input is exhausted.
        if(pendingText.length() == 0)
        {
            fillBuffer( 1 ); //check whether the end of the stream is reached
        }
        if(endOfStream && pendingText.length() == 0)
        {
            // Empty input still yields one blank first page, cached with zero chars and offset 0;
            // any later page returns null.
            if(pageIndex > 0) 
            {
                //no further page
                morePages = false;
                return null;
            }
            cache.get().putData(key, new ElementListSerializable( new ElementList( pageIndex), 0, 0, font.getName(), font.getStyle(), font.getSize(), pageIndex, settingsSignature));
            morePages = false;
            return new RenderedPage(key, pageIndex);
        }
        
        AWTFontInfo fontInfo = new AWTFontInfo(settings.getFont());
        FontMetrics fontMetrics = scratchGraphics.getFontMetrics(settings.getFont());
        // Half a space's width serves as the average char width for estimating chars per line. The
        // font-size fallback keeps it non-zero, for example size 12 gives 7, since nextChunk
        // divides by it.
        int avgCharWidth = fontMetrics.stringWidth(" ")/2;
        if(avgCharWidth == 0) 
        {
            avgCharWidth=settings.getFont().getSize()/2+1;
        }
        // Adds up to pendingLength more chars, capped at the buffer size, on top of whatever is
        // still pending from the previous page.
        if(!readChunk(pendingLength) && pendingText.length() <= 0)
        {
            // There no more to read
            if (input != null)
            {
                input.close();    
                input = null;                
            }
            return null;
        }
        // Line breaking works on this snapshot; pos and consumed are indexes into it and into
        // charPositions.
        String text = pendingText.toString();
        ElementList elementList = new ElementList( pageIndex );
        int left = settings.getMarginWest();
        int right = left + contentWidth;
        int top = settings.getMarginNorth();
        int bottom = top + contentHeight;
        int x = left;
        int y = top;
        // pos advances for every line taken from the text, while consumed counts only the lines
        // that actually fit on the page.
        int pos = 0;
        int consumed = 0;
        
        while (pos < text.length()) 
        {
            String line = nextChunk(text, pos, fontMetrics, right - left, avgCharWidth);
            if (line == null) 
            {
                break;
            }
            pos += line.length();
            // y is the baseline of the new line. With top 50, font height 14 and line distance 2,
            // the first baseline is at 66. A line whose baseline passes bottom is not consumed and
            // starts the next page.
            y += settings.getLineDistance() + fontMetrics.getHeight();
            if (y > bottom) 
            {
                break;
            }
            consumed += line.length();
            // Tabs become spaces only in the displayed text. consumed still counts the original
            // chars, so stream offsets stay correct.
            String display = expandTabs(line);
            if(!leftToRight) 
            {
                // Trailing blanks are dropped for right-to-left lines so that right alignment at
                // the margin is not shifted by blank width.
                while (!display.isEmpty() && display.charAt(display.length()-1) == ' ') 
                {
                    display = display.substring(0, display.length()-1);
                }
            }
            double[] widths = charWidths(display, fontMetrics);
            double[] angles = new double[ widths.length ];

            TextElement element;
            if(leftToRight)
            {
                // The matrix flips the y axis and translates to the line start at the baseline;
                // renderPage flips it back before drawing.
                AffineTransform matrix = new AffineTransform(1, 0, 0, -1, x, y);
                element = new TextElement(fontInfo, settings.getFont().getSize(), matrix, display, blackPaint, whitePaint, widths, angles, false, true, new ElementID(new int[] {pageIndex, elementList.getList().size()}));
                elementList.addDrawableElement(element);
                String nextChar;
                if(text.length() > consumed)
                {
                    // Up to 10 following chars are enough context for the word-break test; at the
                    // end of the text "-" makes splitsWord return false.
                    nextChar = text.substring(consumed, Math.min(consumed + 10, text.length()));
                }
                else
                {
                    nextChar = "-"; //no word continues after the end of the text
                }
                if(!display.contains(" ") && !display.contains("\n") && pos < text.length() && splitsWord(display, nextChar))
                {
                    AffineTransform matrix2 = new AffineTransform(1, 0, 0, -1, x + element.getBounds().getWidth(), y);
                    TextElement endOfLine = new TextElement(fontInfo, settings.getFont().getSize(), matrix2, Character.toString('\uefff'), blackPaint, whitePaint, new double[] {0}, new double[] {0},false, true, new ElementID(new int[] {pageIndex, elementList.getList().size()}));
                    elementList.addDrawableElement(endOfLine);
                }
            }
            else
            {
                // Right-to-left lines end at the right margin, so the start x is the margin minus
                // the line's measured width.
                AffineTransform matrix = new AffineTransform(1, 0, 0, -1, right - fontMetrics.stringWidth(display), y);
                element = new TextElement(fontInfo, settings.getFont().getSize(), matrix, display, blackPaint, whitePaint, widths, angles, false, true, new ElementID(new int[] {pageIndex, elementList.getList().size()}));
                ArrayList<DrawableElement> styledElements = new ArrayList<>();
                ArrayList<DrawableElement> elements = new ArrayList<>();
                elements.add(element);
                boolean hasBreakIterator = false;
                if (PdfcSession.hasSession()) 
                {
                    // The break iterator is used unless the session property is exactly "true";
                    // with no session it stays off.
                    hasBreakIterator = !"true".equals(PdfcSession.getSession().getSessionProperties().getProperty("filter.nobreakiterator")); //$NON-NLS-1$
                }
                // Splits the single line element into word elements, which are collected in
                // styledElements.
                TextModuleUtils.convertText(0, elements, styledElements, new TextModuleUtils.StyleState(), null, hasBreakIterator);
                String spaceBe4Text = "";
                // Each leading whitespace char of the line counts as one space, and the width of
                // those spaces is passed on with the word range below.
                for (int z=0; z < element.getLabel().length() && TextModuleUtils.isWhitespace(element.getLabel().charAt(z)); z++) 
                {
                    spaceBe4Text += " ";
                }
                //recalculate bounds
                double spacesWithinWord = 0;
                if(!spaceBe4Text.isEmpty()) 
                {
                    spacesWithinWord = fontMetrics.stringWidth(spaceBe4Text);
                }
                // Covers every word element of the line, from index 0 to the last.
                BidiSortFilter.swapElementsBounds(0, styledElements.size()-1, styledElements, spacesWithinWord);
                for (DrawableElement styledElement : styledElements) 
                {
                    String text2 = styledElement.getLabel();
                    String noneBidiString = BidiString.removeOptionalCharacters(text2);
                    // the styled elements are word elements, store the label without optional bidi characters
                    WordElement be = (WordElement) styledElement; 
                    be.setWord(noneBidiString, false);
                    be.setStartPointX(new Point2D.Double(styledElement.getX(), styledElement.getY()));
                    // When optional bidi chars were removed, the old total width is spread evenly
                    // over the shorter word. For example, widths 5, 5, 5, 5 with one char removed
                    // become three widths of 20/3 each.
                    if(text2.length() != noneBidiString.length()) 
                    {
                        double[] widthGlyphs = be.getCharWidths();
                        double dGlyphTotal = 0;
                        double[] newAvgWidthGlyphs = new double[noneBidiString.length()];
                        for (double width : widthGlyphs) 
                        {
                            dGlyphTotal += width;
                        }
                        for (int g = 0; g < newAvgWidthGlyphs.length; g++) 
                        {
                            newAvgWidthGlyphs[g] = dGlyphTotal / newAvgWidthGlyphs.length;   
                        }
                        be.setCharWidths(newAvgWidthGlyphs);
                    }
                    // Words left empty after removing the optional bidi chars are not added to the
                    // page.
                    if(!styledElement.getLabel().isEmpty())
                    {
                        elementList.addDrawableElement(styledElement);
                    }
                }
            }
        }
        
        // The page ends at the offset just after its last placed char; if it placed none, the end
        // of the previous page is used. For example, consumed 120 gives charPositions[119].
        long size = consumed > 0 ? charPositions.get(consumed - 1) : basePosition;
        cache.get().putData(key, new ElementListSerializable( elementList, consumed, size, font.getName(), font.getStyle(), font.getSize(), pageIndex, settingsSignature));
        // The next page reads about as many new chars as this page used, which keeps the pending
        // text near one page in length.
        pendingLength = consumed;
        streamPosition = size;
        // Drops the placed chars and their offsets; whatever remains pending starts the next page.
        discardChars(pendingLength);
        if(pendingText.length() == 0) 
        {
            fillBuffer( 1 ); //check if end of stream / file reached
        }
        if(endOfStream && pendingText.length() == 0) 
        {
            morePages = false;
        }
        return new RenderedPage(key, pageIndex++);
    }
    
    /**
     * 
     * @param oldStr the text at the end of the line
     * @param nextChar the text following on the next line
     * @return true if a word continues from oldStr into nextChar
     */
    public static boolean splitsWord( String oldStr, String nextChar )
    {
        // Returning false here also means no marker is added when the next line starts with a
        // hyphen.
        if(nextChar.startsWith( "-" )) 
        {
            //word already splits by hyphen do not copy it
            return false;
        }
        BreakIterator iterator = BreakIterator.getWordInstance();
        String newStr = oldStr + nextChar;
        iterator.setText(newStr);
        int oldIndex = oldStr.length() - 1;
        // following gives the first word boundary after the last char of oldStr. If that boundary
        // is not the end of oldStr, the word runs on. For example, "hel" + "lo wo" gives 5, not 3,
        // so true; "end." + " next" gives 4, equal to 4, so false.
        int wordEnd = iterator.following(oldIndex);
        return wordEnd != oldStr.length();
    }
    
    /**
     * Returns the next line starting at offset. This is the whole newline-ended line when it fits;
     * otherwise the line is cut at a space, or by searching char counts when no usable space is
     * near.
     */
    private String nextChunk(String input, int offset, FontMetrics fontMetrics, int maxWidth, int avgCharWidth) 
    {
        // Estimated chars per line, at least 1. For example, maxWidth 495 with avgCharWidth 3
        // gives 165.
        int expectedChars = Math.max(maxWidth / avgCharWidth, 1);
        int newline = input.indexOf('\n', offset);
        // A newline within three times the estimate is tried first. The line is kept, including
        // its '\n', only if its expanded width is strictly below maxWidth.
        if (newline >= 0 && newline - offset < expectedChars * 3) 
        {
            String line = input.substring(offset, newline + 1);
            if (fontMetrics.stringWidth(expandTabs(line)) < maxWidth) //this call maybe expensive for large files, expandTabs expensive too
            {
                //we already have a line within bounds of the page
                return line;
            }
            // If the newline is nearer than the estimate, later searches start from the newline's
            // distance instead.
            if (newline - offset < expectedChars) 
            {
                expectedChars = newline - offset;
            }
        }
        
        // endIndex is a length relative to offset here, capped by the chars left.
        int endIndex = 0+Math.min(expectedChars, input.length() - offset);
        boolean doCharLoop = false;
        // The search starts at offset+1, so a space at offset itself does not count as a word end.
        int ixNewWord = input.indexOf(' ', offset+1);
        if(ixNewWord < 0)
        {
            doCharLoop = true;
        }
        else if (ixNewWord - offset < expectedChars * 3)
        {
            // The char search is also used when the first word alone is wider than the line.
            if (fontMetrics.stringWidth(expandTabs(input.substring(offset, ixNewWord))) > maxWidth)
            {
                doCharLoop = true;
            }
        }
        else 
        {
            doCharLoop = true;
        }
        if (doCharLoop) 
        {
            // a is the longest length known to fit and b an upper bound. While the guess fits and
            // equals b, the window grows by b minus a until it overflows or reaches the end of the
            // text; after that it is bisected until a and b are adjacent. For example, starting at
            // 10 that fits, the next try is 20; if 20 overflows, the next is 15.
            int a = 0;
            int b = endIndex;
            while (true) 
            {
                String substring = input.substring(offset, offset + endIndex);
                int widthError = maxWidth - fontMetrics.stringWidth(expandTabs(substring));
                if (widthError == 0) 
                {
                    return substring;
                }
                if (widthError > 0) {
                    if (endIndex == b) 
                    {
                        if (endIndex + offset == input.length()) 
                        {
                            return substring;
                        }
                        b = Math.min(endIndex + Math.max(b - a, 1), input.length() - offset);
                        a = endIndex;
                        endIndex = b;
                        continue;
                    }
                    a = endIndex;
                    endIndex = (b + endIndex)/2;
                    if (b - a <= 1) {
                        return input.substring(offset, offset+a);
                    }
                } else {
                    b = endIndex;
                    endIndex = (a + endIndex)/2;
                    if (b - a <= 1) {
                        return input.substring(offset, offset+a);
                    }
                }
            }
        } 
        else
        {
            // endIndex is absolute here. The line grows space by space while it fits, remembering
            // the last fitting end in latestMatch. On overflow the text up to that end is
            // returned, and its following space starts the next line.
            int latestMatch = -1;
            endIndex += offset;
            boolean showThis = false;
            
            while (true) 
            {
                String substring = input.substring(offset, endIndex);
                int widthError = maxWidth - fontMetrics.stringWidth(expandTabs(substring));
                if (widthError < 0) 
                {
                    if (latestMatch > 0) 
                    {
                        return input.substring(offset, latestMatch);
                    }
                    // If even the first try overflows with no fitting end yet, the search steps
                    // back to the previous space, and the first fitting result after that is
                    // returned.
                    endIndex = input.lastIndexOf(' ', endIndex-1);
                    showThis = true;
                }
                else
                {
                    if (showThis) 
                    {
                        return substring;
                    }
                    latestMatch = endIndex;
                    endIndex = input.indexOf(' ', endIndex+1);
                    if(endIndex < 0)
                    {
                        // When no later space exists, the rest of the input is returned as the
                        // line.
                        return input.substring(offset);
                    }
                }
            }
        }
    }
    
    /**
     * Each tab is padded to the next multiple of tabSize, where the column is the tab's index in
     * the unexpanded line. For example, with size 4, "ab\tc" gives "ab" plus two spaces plus "c".
     * A size of 0 or less leaves the line unchanged.
     */
    private String expandTabs(String line) 
    {
        int tab = line.indexOf('\t');
        if (tab < 0) 
        {
            return line;
        }
        int tabSize = settings.getTabSize();
        if (tabSize <= 0) 
        {
            return line;
        }
        if (tabStrings == null || tabStrings.length != tabSize) 
        {
            tabStrings = new String[tabSize];
            for (int i = 0; i < tabSize; i++) 
            {
                char[] chars = new char[tabSize-i];
                Arrays.fill(chars, ' ');
                tabStrings[i] = new String(chars);
            }
        }
        StringBuilder result = new StringBuilder(line.length()+16);
        int pos = 0;
        do  
        {
            result.append(line, pos, tab);
            result.append(tabStrings[tab%tabSize]);
            pos = tab+1;
            tab = line.indexOf('\t', pos);
        } while (tab >= 0);
        result.append(line, pos, line.length());
        return result.toString();
    }

    private void appendChars(char[] buffer, int length) {
        // Positions are the count of chars read up to and including each char. bytesRead is
        // increased only after this call, so it still holds the count before this batch.
        long offset = bytesRead;
        for (int idx = 0; idx < length; idx++) {
            char ch = buffer[idx];
            long position = offset + idx + 1;
            // A BOM char is left out of the text, but its position is still counted, so later
            // offsets stay aligned with the reader.
            if (ch == '\uFEFF') {
                continue;
            }
            pendingText.append(ch);
            charPositions.add(position);
        }
    }

    private void discardChars(int count) {
        if (count <= 0) {
            return;
        }
        // basePosition becomes the offset after the last dropped char, which is where the
        // remaining text starts in the stream.
        basePosition = charPositions.get(count - 1);
        pendingText.delete(0, count);
        charPositions.subList(0, count).clear();
    }

    private boolean fillBuffer(int minChars) throws IOException {
        // Reads only the missing chars, at least 1, until minChars are pending or the stream ends;
        // a batch made only of BOM chars leads to another read.
        while (!endOfStream && pendingText.length() < minChars) {
            int read = reader.read(buffer, 0, Math.min(buffer.length, Math.max(minChars - pendingText.length(), 1)));
            if (read < 0) {
                endOfStream = true;
                break;
            }
            appendChars(buffer, read);
            bytesRead += read;
        }
        return pendingText.length() > 0;
    }

    private boolean readChunk(int maxLen) throws IOException {
        if (!endOfStream) {
            // A single read that may return fewer chars than asked for; the result tells whether
            // any text is pending at all.
            int read = reader.read(buffer, 0, Math.min(buffer.length, Math.max(maxLen, 1)));
            if (read < 0) {
                endOfStream = true;
            } else {
                appendChars(buffer, read);
                bytesRead += read;
            }
        }
        return pendingText.length() > 0;
    }

    private void seekTo(long offset) throws IOException {
        // Uses skip first and falls back to reading into the buffer when skip makes no progress;
        // the loop stops early at end of stream.
        while (bytesRead < offset) {
            long skipped = reader.skip(offset - bytesRead);
            if (skipped <= 0) {
                int read = reader.read(buffer, 0, (int) Math.min(buffer.length, offset - bytesRead));
                if (read < 0) {
                    endOfStream = true;
                    break;
                }
                skipped = read;
            }
            bytesRead += skipped;
        }
        streamPosition = offset;
        int count = 0;
        // Chars already pending from the first-page check whose offset lies within the cached page
        // are dropped. For example, with 100 chars pending and a page end at 60, the first 60 go
        // and 40 stay; with a page end at 2000, all 100 go after skipping 1900.
        while (count < charPositions.size() && charPositions.get(count) <= offset) {
            count++;
        }
        discardChars(count);
        // Set directly because discardChars leaves basePosition untouched when nothing is dropped.
        basePosition = offset;
        // Probes for one char so morePages turns false when the cached page was the last one.
        fillBuffer(1);
        if (endOfStream && pendingText.length() == 0) {
            morePages = false;
        }
    }

    private String buildSettingsSignature() {
        Font font = settings.getFont();
        // Joins every value that affects layout, plus the text direction, with '|'. A change to
        // any of them makes the stored signatures differ, so cached pages are laid out again.
        return settings.getPageWidth() + "|" + settings.getPageHeight() +
                "|" + settings.getMarginNorth() + "|" + settings.getMarginEast() +
                "|" + settings.getMarginSouth() + "|" + settings.getMarginWest() +
                "|" + font.getName() + "|" + font.getStyle() + "|" + font.getSize() +
                "|" + settings.getTabSize() + "|" + settings.getLineDistance() +
                "|" + leftToRight;
    }

    private @Nonnull PersistenceKey pageKey(int pageIndex) {
        // Only the hash goes into the key. Two signatures with the same hash are still told apart
        // by the full signature stored in the page and compared in nextPage.
        String signature = Integer.toHexString(settingsSignature.hashCode());
        return PersistenceKey.create(cacheKeyPrefix + "_" + signature + "_textpage" + pageIndex); //$NON-NLS-1$
    }

    /**
     * Combines list and serializes/deserializes {@link com.inet.pdfc.plugin.textparser.PageRenderer.TextElementReduced}
     */
    @JsonData
    public static class ElementListSerializable implements InetSerializable<ElementListSerializable, ElementListSerializer>, Serializable
    {
        private static final ElementListSerializer SERIALIZER = new ElementListSerializer();
        
        /**
         * Transient; ElementListSerializer writes the elements on their own as TextElementReduced
         * after the header fields and rebuilds the list when reading.
         */
        private transient ElementList list;
        /**
         * Number of pending chars the page used, as opposed to streamPosition, which is the reader
         * offset where the next page starts.
         */
        private long skip;
        private long streamPosition;
        private String fontName;
        private int fontStyle;
        private int fontSize;
        private int pageIndex;
        private String settingsSignature;

        /**
         * @param list the elements of the page
         * @param skip number of characters on the page
         * @param streamPosition where the next page can be found
         * @param fontName the font name
         * @param fontStyle the font style
         * @param fontSize the font size
         * @param pageIndex the page index
         * @param settingsSignature signature of the settings used to build the page
         */
        public ElementListSerializable( ElementList list, long skip, long streamPosition, String fontName, int fontStyle, int fontSize, int pageIndex, String settingsSignature )
        {
            this.list = list;
            this.skip = skip;
            this.streamPosition = streamPosition;
            this.fontName   = fontName;
            this.fontStyle  = fontStyle;
            this.fontSize   = fontSize;
            this.pageIndex  = pageIndex;
            this.settingsSignature = settingsSignature;
        }
        
        /** Internal serialization default constructor*/
        public ElementListSerializable()
        {
        }
        
        /**
         * @return text content
         */
        public ElementList getList()
        {
            return list;
        }

        /**
         * @return number of characters consumed by this page
         */
        public long getSkip()
        {
            return skip;
        }
        
        /**
         * where next page can be found within the inputstream
         * @return stream position
         */
        public long getStreamPosition()
        {
            return streamPosition;
        }

        /**
         * @return signature of settings used to build this page
         */
        public String getSettingsSignature()
        {
            return settingsSignature;
        }

        /**
         * write all very simple...
         * @param stream the output
         * @throws IOException if writing fails
         */
        private void writeObject( ObjectOutputStream stream )  throws IOException
        {
            // The write order here must match readObject field for field.
            stream.writeObject( list );
            stream.writeLong( skip );
            stream.writeLong( streamPosition );
            stream.writeObject( fontName );
            stream.writeInt( fontStyle );
            stream.writeInt( fontSize );
            stream.writeInt( pageIndex );
            stream.writeObject(settingsSignature);
        }

        /**
         * read all very simple...
         * @param stream the input
         * @throws IOException if reading fails
         * @throws ClassNotFoundException if a class is missing
         */
        private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException
        {
            this.list = (ElementList)stream.readObject();
            this.skip = stream.readLong();
            this.streamPosition = stream.readLong();
            this.fontName = (String)stream.readObject();
            this.fontStyle = stream.readInt();
            this.fontSize = stream.readInt();
            this.pageIndex = stream.readInt();
            this.settingsSignature = (String)stream.readObject();
        }

        @Override
        public ElementListSerializer getSerializer()
        {
            return SERIALIZER;
        }
    }
    
    /**
     *  Convert DrawableElements to {@link com.inet.pdfc.plugin.textparser.PageRenderer.TextElementReduced} 
     */
    @JsonData
    public static class ElementListSerializer implements InetSerializer<ElementListSerializable, ElementListSerializer>
    {

        @Override
        public ElementListSerializable read( InputStream inputStream ) throws IOException
        {
            ObjectInputStream stream = new ObjectInputStream(inputStream);
            // Consumes the marker byte that write puts first; its value is not checked.
            stream.readByte();

            Bon bon = new Bon();
            ElementListSerializable elementListSerializable = (ElementListSerializable)bon.fromBinary( stream, ElementListSerializable.class );
            int count = stream.readInt();
            List<DrawableElement> temp = new ArrayList<>(count);
            int pos = 0;
            // Elements are rebuilt with the font and page index stored in the header, and numbered
            // from 0 in read order.
            for(int a=0; a < count; a++)
            {
                Object obj = bon.fromBinary( stream, TextElementReduced.class ); 
                if(obj == null) 
                {
                    // A missing element ends the loop, so a short entry yields a shorter page
                    // instead of an error.
                    break; //too much elements requested, maybe truncated cache entry
                }
                TextElementReduced elem = (TextElementReduced)obj;
                temp.add((DrawableElement)elem.toElement(elementListSerializable.fontName, elementListSerializable.fontStyle, elementListSerializable.fontSize, elementListSerializable.pageIndex, pos++));
            }
            elementListSerializable.list = new ElementList(elementListSerializable.pageIndex);
            elementListSerializable.list.setElements( temp );
            return elementListSerializable;
        }

        @SuppressWarnings( "deprecation" )
        @Override
        public void write( OutputStream outputStream, ElementListSerializable elementListSerializable ) throws IOException
        {
            ObjectOutputStream stream = new ObjectOutputStream(outputStream);
            // Layout is a marker byte, the Bon header fields, the element count, then each reduced
            // element; read expects exactly this order.
            stream.writeByte(1);

            Bon bon = new Bon();
            bon.toBinary( elementListSerializable, stream );
            List<DrawableElement> list = elementListSerializable.getList().getList();
            List<TextElementReduced> temp = new ArrayList<>(list.size());
            for(DrawableElement eld : list) 
            {
                if (eld instanceof TextElement) 
                {
                    temp.add(new TextElementReduced((TextElement)eld));
                } 
                else if (eld instanceof WordElement)
                {
                    temp.add(new TextElementReduced((WordElement)eld));
                }
                else
                {
                    // we only expect text-elements, avoid a crash for invalid cache-entries
                    PDFCCore.LOGGER_CORE.warn( "Skipping non-text element in text parser content: " + eld );
                }
            }
            // The count written is that of the converted elements only, so skipped elements shift
            // the indexes that read assigns.
            stream.writeInt( temp.size() );
            for(TextElementReduced el : temp) 
            {
                bon.toBinary( el, stream );
            }
            stream.flush();
        }
    }
    
    /**
     * Stores positional and string data from {@link com.inet.pdfc.model.TextElement}, 
     * deserialization converts it back to {@link com.inet.pdfc.model.TextElement}<br>
     * No additional data will be stored. The cache depends on the settings of the 
     * {@link com.inet.pdfc.plugin.textparser.ParserLayoutSettings} instance while requesting the page.
     */
    @JsonData
    public static class TextElementReduced
    {
        private double x;
        private double y;
        private double w;
        private double h;
        private @Nonnull double[] cw;
        @Nonnull
        private String t;
        private boolean wordElement;

        /**
         * @param input the text element to store
         */
        public TextElementReduced(@Nonnull TextElement input)
        {
            // Keeps only the bounds, char widths and text; font, colors and transform are rebuilt
            // from the page header in toElement.
            Rectangle2D bounds = input.getBounds();
            x = bounds.getX();
            y = bounds.getY();
            w = bounds.getWidth();
            h = bounds.getHeight();
            cw = input.getCharacterWidths();
            t = input.getText();
            wordElement = false;
        }

        /**
         * @param input the word element to store
         */
        public TextElementReduced(@Nonnull WordElement input)
        {
            Rectangle2D bounds = input.getBounds();
            x = bounds.getX();
            y = bounds.getY();
            w = bounds.getWidth();
            h = bounds.getHeight();
            cw = input.getCharWidths();
            t = input.getLabel();
            // This flag makes toElement rebuild a WordElement instead of a TextElement.
            wordElement = true;
        }

        /**
         * No args constructor for serialization
         */
        public TextElementReduced()
        {
        }
        
        /**
         * @param fontName the font name
         * @param fontStyle the font style
         * @param fontSize the font size
         * @param pageIndex the page index
         * @param elementIndex the index of the element on the page
         * @return the element
         */
        @Nonnull
        public DrawableElement toElement(@Nonnull String fontName, int fontStyle, int fontSize, int pageIndex, int elementIndex)
        {
            // The restored TextElement is translated to the stored bounds origin, and its angles
            // are passed as null.
            Font font = new Font(fontName, fontStyle, fontSize);
            AWTFontInfo info = new AWTFontInfo(font);
            AffineTransform matrix = new AffineTransform(1, 0, 0, -1, x, y);
            if(wordElement) 
            {
                WordElement element = new WordElement(t, new Rectangle2D.Double(x,y,w,h), pageIndex, new TextStyle(0.0, fontSize, info), new ElementID(new int[] {pageIndex, elementIndex}));
                element.setCharWidths(cw);
                element.setStartPointX(new Point2D.Double(x, y));
                return element;
            }
            TextElement textElement = new TextElement(info, fontSize, matrix, t, blackPaint, whitePaint, cw, null, false, new ElementID(new int[] {pageIndex, elementIndex}));
            textElement.setBounds(new Rectangle2D.Double(x,y,w,h));
            // Uses the absolute value so the text height is never negative, even if the stored
            // height was.
            textElement.setTextHeight(Math.abs(h));
            textElement.setPageIndex( pageIndex );
            return textElement;
        }
        
    }
    
    /**
     * Uses the outer renderer's settings and cache, so a page can only be read back while that
     * renderer's cache holds its key.
     */
    private class RenderedPage extends Page
    {

        private PersistenceKey key;
        private ElementList cachedList = null;

        public RenderedPage(PersistenceKey key, int pageIndex) 
        {
            super(pageIndex, settings.getPageWidth(), settings.getPageHeight(), 0);
            this.key = key;
            // Page size comes from the layout settings in the same units, at 72 dpi.
            dpi = 72;
        }

        @Override
        public BufferedImage getImage( int width, int height, java.awt.geom.Rectangle2D clip, boolean drawbg, boolean wait )
        {
            BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
            // Scales page units to the requested pixel size. For example, a 595 wide page drawn at
            // 1190 pixels gives a scale of 2.
            float widthScale = ((float)width)/getWidth();
            float heightScale = ((float)height)/getHeight();
            Graphics2D graph = (Graphics2D)image.getGraphics();
            if (drawbg) {
                graph.setColor( Color.WHITE );
                graph.fillRect(0, 0, width, height);
            }
            graph.setTransform( new AffineTransform( widthScale, 0, 0, heightScale, 0, 0 ) );
            renderPage( graph, new Rectangle( width, height ) );
            return image;
        }
        
        @Override
        public void renderPage( @Nonnull Graphics2D graphicsOutput, java.awt.geom.Rectangle2D imgBounds )
        {
            // Clears the area given by imgBounds to white before anything is drawn.
            graphicsOutput.setColor( Color.WHITE );
            graphicsOutput.fillRect( 0, 0, (int)imgBounds.getWidth(), (int)imgBounds.getHeight() );
            graphicsOutput.setColor( Color.BLACK );

            graphicsOutput.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            graphicsOutput.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            List<DrawableElement> list = loadElementList().getList();
            for( DrawableElement obj : list )
            {
                if( obj.getType() == ElementType.Text )
                {
                    TextElement te = (TextElement)obj;
                    graphicsOutput.setPaint( te.getFillPaint() );
                    AffineTransform matrix = new AffineTransform( te.getTransformMatrix() );
                    // Negating scaleY undoes the flip stored in the element, so drawing at the
                    // origin puts upright text on the line's baseline.
                    AffineTransform transf = new AffineTransform( matrix.getScaleX(), matrix.getShearX(), matrix.getShearY(), matrix.getScaleY() * -1, matrix.getTranslateX(), matrix.getTranslateY() );
                    graphicsOutput.transform( transf );
                    graphicsOutput.setFont( new Font( te.getFontInfo().getFontName(), te.getFontInfo().getStyle(), (int)te.getFontSize() ) );
                    String label = te.getText();
                    if (!label.contains(" ") && label.length() == 1 && label.charAt(0) == '\uEFFF') 
                    {
                        label = label.substring(0, label.length()-1);
                    }
                    if (!label.isEmpty()) {
                        graphicsOutput.drawString( label, 0f , 0f );
                    }
                    try
                    {
                        // The inverse undoes this element's transform, so the next element starts
                        // from the caller's transform.
                        graphicsOutput.transform( transf.createInverse() );
                    }
                    catch( NoninvertibleTransformException e )
                    {
                        TextParserPlugin.LOGGER.error(e);
                    }
                }
                else if( obj.getType() == ElementType.TextWord )
                {
                    WordElement he = (WordElement)obj;

                    Font font = new Font(he.getStyle().getFont().getFontName(), he.getStyle().getFont().getStyle(), (int)he.getStyle().getFontSize());
                    graphicsOutput.setPaint( he.getFillPaint() );
                    graphicsOutput.setFont( font );
                    // Word elements are drawn at their integer coordinates without any element
                    // transform.
                    graphicsOutput.drawString( he.getLabel(), (int)he.getX(), (int)he.getY() );
                }
            }
        }

        private ElementList loadElementList() {
            // Reads the cache on every call; a missing or foreign entry gives an empty list for
            // this page.
            Object json = cache.get().getCacheContent(key);
            if (json instanceof ElementListSerializable) {
                return ((ElementListSerializable)json).getList();
            }
            return new ElementList( getPageIndex() );
        }

        @Override
        public ElementList getElementList()
        {
            if(cachedList != null) {
                return cachedList;
            }
            // A fresh copy is built on each call until some caller calls setElements on one of
            // these lists; from then on that list is returned.
            ElementList list = loadElementList();
            @SuppressWarnings("serial")
            PageElementList pageElementList = new PageElementList(getPageIndex(), new ArrayList<DrawableElement>(list.getList()));
            return pageElementList;
        }

        @Override
        public void releaseResources()
        {
            //nothing to release
        }

        /**
         * List that caches access to the elements
         *
         */
        private class PageElementList extends ElementList
        {
            /**
             * @param pageIndex the page index
             * @param emptyList the elements of the page
             */
            public PageElementList( int pageIndex, @Nonnull List<DrawableElement> emptyList )
            {
                super( pageIndex );
                // Calls the super method directly, so building the list does not make it the
                // cached one.
                super.setElements( emptyList );
            }

            @Override
            public void setElements(List<DrawableElement> elements)
            {
                super.setElements( elements );
                // After this call, getElementList keeps returning this list instead of reloading
                // from the cache.
                cachedList = this;
            }
        }
        

        @Override
        public Exception getRecentError()
        {
            return null;
        }
    }
}
