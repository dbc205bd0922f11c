/*
 * Adapts a PDF parser to the Document interface. The constructor opens a PDFFile and gives it two
 * helpers: a cache adapter for fonts and images, and one PageContentListener. The parser reports
 * text, shapes, images, annotations and controls to that listener, which builds a PdfPageView.
 * getPage fetches a page from the file, checks that the listener holds the same page, attaches
 * parse errors, flushes held-back text and returns the view. Text with right-to-left or Arabic
 * characters is held as a pending element, merged with other text on the same line, then reordered
 * into word elements when flushed. setProfile chooses whether text is grouped into paragraph
 * structure elements.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.annotations.InternalApi;
import com.inet.cache.image.SerializableImage;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.bidi.BidiSortFilter;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.rendercache.SerializableImageCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DocumentProgressListener;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.FontInfo;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.LocationUtils;
import com.inet.shared.bidi.BidiString;
import com.inet.thread.SessionLocator;
import com.sun.pdfview.CacheAccess;
import com.sun.pdfview.IDataBuffer;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFParser;
import com.sun.pdfview.ParserListener;
import com.sun.pdfview.control.ControlData;
import com.sun.pdfview.decrypt.PDFDecrypter;
import com.sun.pdfview.error.PDFParseException;
import com.sun.pdfview.font.FontGenerationListener;
import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.font.otf.OTFFactory;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Document implementation based on the PDF parser.
 */
@InternalApi
public class PDFDocument implements Document {

    /**
     * Parsed document, created once in the constructor and used for every page request, the page
     * count and closing.
     */
    private PDFFile pdfFile;

    /**
     * One font info cache shared by the listener and the cache adapter, so both work against the
     * same font data and export flag.
     */
    private FontInfoCache fontInfoCache = new FontInfoCache(true);

    /**
     * A single listener serves the whole document, so its state always describes the page it last
     * started; getPage relies on this when it checks the page index.
     */
    private PageContentListener pageListener = new PageContentListener(fontInfoCache);

    /**
     * Nothing in this class assigns this field again, so getTextOrientation reports left-to-right
     * even when the listener treats text as right-to-left.
     */
    private TextOrientation textOrientation = TextOrientation.LEFTTORIGHT;

    /**
     * Creates a new PDF document from a data buffer.
     * 
     * @param reader the data source of the document
     * @param documentId the file name of the document
     * @param password is used to decrypt the PDF document, null when not
     *            required
     * @param fontListener the listener for generated fonts, may be null
     */
    public PDFDocument( IDataBuffer reader, String documentId, String password,
                        FontGenerationListener fontListener )
            throws PDFParseException {

        // The listener and adapter are handed to the file here. The image cache comes from the
        // current session and is null outside a PdfcSession, in which case the adapter stores no
        // images.
        pdfFile = new PDFFile( reader, documentId, password, new CacheAccessAdapter( fontListener, fontInfoCache,
                                                                                     sessionStoreMap() ),
                               pageListener );
        // The session property must be exactly the string "true". Any other value, or no session
        // at all, leaves down scaling at the PDFFile's own setting.
        if (PdfcSession.hasSession()
            && "true".equals( PdfcSession.getSession().getSessionProperties().getProperty( "ocr.active" ) ))
        {
            // OCR requires a better image resolution
            pdfFile.setDownScaling( false );
        }
        // The export flag can only be read once the file exists, but the font cache was created
        // earlier as a field, so it is copied over here.
        fontInfoCache.setCrystalReportsExport( pdfFile.isCrystalReportExport() );
    }

    /**
     * Access the images for this session
     * 
     * @return null, if the session is not a pdf session
     */
    private static SerializableImageCache sessionStoreMap() {
        // The casts through Object allow the instanceof test and cast to PdfcSession whatever
        // static type getCurrent declares. Without a locator, or with another kind of session, the
        // result is null.
        if( SessionLocator.exists() && (Object)SessionLocator.getCurrent() instanceof PdfcSession ) {
            return ((PdfcSession)(Object)SessionLocator.getCurrent()).getStoreMap();
        }
        return null;
    }

    @Override
    public TextOrientation getTextOrientation() {
        return textOrientation;
    }

    @Override
    public void setProfile( IProfile profile ) {

        // The font pool, obtained through getInstance rather than per document, is initialised
        // only when at least one configured path is non-blank, or when the system defaults below
        // apply.
        if( profile.getBool( ParserProperties.FONT_PATH_LOOKUP ) ) {

            // Entries are separated by semicolons. For "a; ;b" the array holds "a", " " and "b";
            // the blank entry is still passed to init unchanged, and "a" alone is enough to set
            // isSet.
            String[] paths = profile.getString( ParserProperties.FONT_PATHS ).split( ";" );

            // Stays false when every entry is blank. An empty setting splits into a single empty
            // string, which also leaves it false.
            boolean isSet = false;

            for( String path : paths ) {
                if( !path.trim().isEmpty() ) {
                    isSet = true;
                    break;
                }
            }

            // Default font folders on Mac OS X
            if( !isSet && System.getProperty( "os.name" ).toLowerCase().contains( "os x" ) ) {
                // The configured list is replaced by exactly two folders, the system one and the
                // one under the user's home directory taken from user.home.
                paths = new String[2];
                paths[0] = "/Library/Fonts";

                String userDir = System.getProperty( "user.home" );
                paths[1] = userDir + "/Library/Fonts";

                isSet = true;
            }

            // On other systems with no usable path the pool is left as it was.
            if( isSet )
                OTFFactory.getInstance().getPool().init( paths );
        }

        // The filter setting is searched by substring, so a value such as "X,ORIGINALORDER" turns
        // on paragraph grouping. Without the key the flag is set back to false, so a later profile
        // can switch it off again.
        String filters = profile.getString( PDFCProperty.FILTERS );

        if( filters.contains( (ORIGINALORDER_FILTER_KEY) ) )
            pageListener.originalOrder = true;
        else
            pageListener.originalOrder = false;
    }

    /**
     * Bound for getPage, for the enumeration and for getEstimatedPageNum.
     */
    private int pageCount() {
        return pdfFile.getNumPages();
    }

    @Override
    public Page getPage( int pagenum ) throws DocumentFactory.PasswordException {

        // Indices outside 0 to pageCount-1, negative ones included, return null instead of
        // throwing.
        if( pagenum >= 0 && pagenum < pageCount() ) {
            // get the page
            PDFPage page = pdfFile.getPage( pagenum );
            // The listener records a fresh view at each startPage. If its index is not the
            // requested one, its elements belong to another page, so the call fails rather than
            // return wrong content.
            if( pagenum != pageListener.currentPage.getPageIndex() )
                throw new IllegalStateException( "Inconsistent page: requested " + pagenum + ", got "
                                                 + pageListener.currentPage.getPageIndex() );
            // Parse errors are kept on the page instead of being thrown. A decryption failure
            // becomes a PasswordException carrying its cause, the file name and whether a password
            // was used. Any other error is attached to the returned view.
            Exception recentError = page.getRecentError();
            if( recentError != null ) {
                if( recentError instanceof PDFDecrypter.DecryptionExcpetion ) {
                    PDFDecrypter.DecryptionExcpetion e = (PDFDecrypter.DecryptionExcpetion)recentError;

                    throw new DocumentFactory.PasswordException( e.getCause(), e.getFilename(),
                                                                 e.wasUsingPassword() );

                }
                pageListener.currentPage.setRecentError( recentError );
            }

            // Must run before returning. Otherwise text still pending at the end of the page would
            // be missing and the last paragraph's bounds would not be joined.
            pageListener.finishPage();
            return pageListener.currentPage;
        }
        return null;
    }

    @Override
    public EnumerationProgress getPages( DocumentProgressListener progressListener, int startIndex )
            throws RuntimeException {

        // Each call makes its own enumeration, but all of them read pages through the one shared
        // listener.
        return new PageEnumeration( progressListener, startIndex );
    }

    @Override
    public void close() {
        pdfFile.close();
    }

    @Override
    protected void finalize() throws Throwable {
        // close may already have run. Only IllegalStateException is swallowed here; any other
        // exception propagates out of finalize.
        try {
            pdfFile.close();
        } catch( IllegalStateException ex ) {
            // dann wurde es schon geschlossen
        }
    }

    /**
     * Returns the exact page count of the parsed file, not an estimate.
     */
    public int getEstimatedPageNum() {
        return pageCount();
    }

    /**
     * Enumeration of the pages of the document providing progress information
     * 
     */
    private class PageEnumeration implements EnumerationProgress {

        /**
         * May be null, in which case nextElement reports no progress.
         */
        private DocumentProgressListener listener;
        /**
         * Index of the page nextElement returns next, set from the constructor's start index.
         */
        private int nextIndex = 0;

        /**
         * Creates a enumeration of the pages of the document
         * 
         * @param listener the listener for the progress, may be null
         * @param startIndex the index of the page to be returned next
         */
        public PageEnumeration( DocumentProgressListener listener, int startIndex ) {
            this.listener = listener;
            nextIndex = startIndex;
        }

        @Override
        public boolean hasMoreElements() {
            // A start index at or beyond the page count makes the enumeration empty from the
            // start.
            return (nextIndex < pageCount());
        }

        @Override
        public Page nextElement() throws PdfcException {
            // signal the progress
            if( listener != null ) {
                listener.progress( (1.0 * pageCount()) / (nextIndex + 1) );
            }

            // The post-increment runs before getPage, so the index moves on even when getPage
            // throws a PasswordException, and a retry would continue with the following page.
            return getPage( nextIndex++ );
        }

        @Override
        public double getProgress() {
            // Share of pages already handed out, for example nextIndex 3 of 12 pages gives 0.25.
            return (1.0 * nextIndex) / pageCount();
        }
    }

    /**
     * Parser listener that collects the content of the current page.
     * 
     */
    public static class PageContentListener implements ParserListener {

        /**
         * Replaced at every startPage. Every add method writes into it, so no add call may come
         * before the first startPage.
         */
        private PdfPageView currentPage;

        /**
         * Text containing right-to-left or Arabic characters that is still gathering other text
         * from its line; null when nothing is waiting.
         */
        private TextElement pendingText = null;

        /**
         * Position in the current list where pending text is inserted on the left-to-right flush
         * path; -1 when nothing is pending.
         */
        private int pendingIndex = -1;

        /**
         * Two baselines less than 5 units apart count as the same line; a difference of 5 or more
         * starts a new line.
         */
        private final double lineTolerance = 5.0;

        /**
         * Running count of right-to-left characters. It is reset only when finishPage finds
         * pending text, so otherwise it keeps growing across pages.
         */
        private long rightCharCount = 0;

        /**
         * Running count of left-to-right characters, reset together with rightCharCount.
         */
        private long leftCharCount = 0;

        private FontInfoCache fontInfoCache;

        /**
         * Open paragraph in original-order mode. startPage clears it, so a paragraph never spans
         * two pages.
         */
        private StructureElement paragraph = null;

        /**
         * Set from the enclosing document's setProfile. When true, text elements go into paragraph
         * structure elements instead of straight into the page list.
         */
        private boolean originalOrder = false;

        /**
         * Creates a new listener.
         * 
         * @param fontInfoCache the font cache to use for the document
         */
        public PageContentListener( FontInfoCache fontInfoCache ) {
            this.fontInfoCache = fontInfoCache;
        }

        private boolean isRightToLeft() {
            // True only when right-to-left characters strictly outnumber left-to-right ones; 12 of
            // each gives false.
            return rightCharCount - leftCharCount > 0;
        }

        @Override
        public void startPage( PDFPage page ) {
            // when starting to parse a new page then clear old paragraph
            // structure element
            paragraph = null;
            // This fresh view, carrying the page's own index, is what getPage compares against the
            // requested page number.
            currentPage = new PdfPageView( page );
        }

        public PdfPageView getCurrentPage() {
            return currentPage;
        }

        @Override
        public void addTextElement( PDFFont font, float fontSize, AffineTransform at, String s, Paint fillPaint,
                                    Paint strokePaint, double[] charWidths, double[] kerning, boolean noSpace,
                                    boolean widthFromMap ) {
            // The font is looked up and the characters are counted on every call, including empty
            // strings and text that is dropped or held back further down.
            FontInfo fontInfo = fontInfoCache.getFontInfo( font );
            rightCharCount += BidiString.getNumberOfRightChar( s );
            leftCharCount += BidiString.getNumberOfLeftChar( s );

            // Only non-empty strings with right-to-left or Arabic characters can start pending
            // text. Other text goes on to the plain handling below, although it may still join a
            // pending line there.
            if( !s.isEmpty()
                && (BidiString.hasRightToLeftChars( s ) || BidiString.hasArabicCharacters( s )) )
            {
                // Optional Arabic characters are removed, and their width and kerning entries are
                // marked with -1 in place.
                String processedString = removeArabicOptionalChars( s, charWidths, kerning );

                // A string made up only of optional characters is dropped completely.
                if( processedString.isEmpty() )
                    return;

                if( processedString.length() != s.length() ) {
                    // the widths and kerning arrays have the same length as the
                    // string
                    // and have to be adjusted

                    double[] processedCharWidths = new double[processedString.length()];
                    double[] processedKerning = new double[processedString.length()];
                    // Copies every width not marked -1, in order. For example, widths [4,-1,5] for
                    // a three-character string become [4,5] once one character is removed.
                    for( int i = 0, j = 0; i < processedCharWidths.length; i++ ) {

                        while( charWidths[j] == -1 )
                            j++;

                        processedCharWidths[i] = charWidths[j++];
                    }
                    // Without kerning, the new kerning array stays all zeros and replaces the null
                    // below.
                    if( kerning != null ) {
                        for( int i = 0, j = 0; i < processedKerning.length; i++ ) {

                            while( kerning[j] == -1 )
                                j++;

                            processedKerning[i] = kerning[j++];
                        }
                    }

                    charWidths = processedCharWidths;
                    kerning = processedKerning;
                    s = processedString;
                }

                // A lone character of zero width is given width 1, so the element still has an
                // extent when positions and bounds are compared.
                if( s.length() == 1 && charWidths[0] == 0 )
                    charWidths[0] = 1.0;

                // Pending text from another line is finished first, so a pending element never
                // mixes two lines.
                if( (pendingText != null) && (Math.abs( pendingText.getY() - at.getTranslateY() ) >= lineTolerance) )
                {
                    flushPendingText();
                    pendingText = null;
                    pendingIndex = -1;
                }

                if( pendingText == null ) {
                    // Reads the open paragraph's children, or the page list when there is no
                    // paragraph, the same list addElement writes to.
                    List<DrawableElement> elements = getCurrentElements();

                    pendingText = new TextElement( fontInfo, fontSize, at, s, fillPaint, strokePaint, charWidths,
                                                   kerning, noSpace, widthFromMap );
                    // Taken before merged neighbours are removed, so the index can end up past the
                    // end of the list; the flush then appends instead of inserting.
                    pendingIndex = getCurrentElements().size();

                    // Merge the previous text elements on the same line into
                    // the pending text
                    double y = at.getTranslateY();
                    List<DrawableElement> toDelete = new ArrayList<>();
                    // Searches backwards for earlier text elements on the same line; other element
                    // types are ignored. Order is decided by x plus the first character width. An
                    // element at x=100 with first width 6 against pending text at x=40 with width
                    // 8 gives 106 > 48, so the element is placed after the pending text.
                    for( int i = elements.size() - 1; i >= 0; i-- ) {
                        DrawableElement element = elements.get( i );
                        if( element.getType() == ElementType.Text
                            && Math.abs( element.getY() - y ) < lineTolerance )
                        {
                            boolean left = element.getX() + ((TextElement)element).getCharacterWidths()[0] > //
                            pendingText.getX() + pendingText.getCharacterWidths()[0];
                            pendingText = mergeTextElements( left ? pendingText : (TextElement)element,
                                                             left ? (TextElement)element : pendingText );
                            toDelete.add( element );
                        }
                    }

                    // Delete the merged elements
                    for( DrawableElement e : toDelete ) {
                        // Removal waits until after the loop, so the backward index walk is not
                        // disturbed.
                        elements.remove( e );
                    }

                    return; // the pending text is added when it is flushed
                }
            }

            // Any non-empty text on the pending line joins it, whatever its direction. The order
            // compares x plus the first width times the horizontal scale, entry 0 of the transform
            // matrix.
            if( !s.isEmpty() && pendingText != null
                && Math.abs( pendingText.getY() - at.getTranslateY() ) < lineTolerance )
            {
                TextElement newTextElement = new TextElement( fontInfo, fontSize, at, s, fillPaint, strokePaint,
                                                              charWidths, kerning, noSpace, widthFromMap );

                boolean right = newTextElement.getX()
                                + newTextElement.getCharacterWidths()[0] * newTextElement.getTransformMatrix()[0] > //
                pendingText.getX() + pendingText.getCharacterWidths()[0] * pendingText.getTransformMatrix()[0];
                pendingText = mergeTextElements( right ? pendingText : newTextElement,
                                                 right ? newTextElement : pendingText );
                // Moves the insertion point to the current end of the list.
                pendingIndex = getCurrentElements().size();
                return; // the merged text is not rendered now
            }

            // Reached when the text is on another line or nothing is pending.
            if( !s.isEmpty() ) {

                // Pending text is flushed first so it is placed before this element.
                if( pendingText != null )
                    flushPendingText();

                // A kerning step that moves back by more than half the previous character's width
                // counts as a jump to a new position. With width 10, a kerning of -6 counts and -4
                // does not.
                boolean isMulitLineKerning = false;
                if( kerning != null ) {
                    for( int i = 1; i < kerning.length; i++ ) {
                        if( kerning[i] < -charWidths[i - 1] / 2 ) {
                            isMulitLineKerning = true;
                            break;
                        }
                    }
                }

                if( isMulitLineKerning ) {
                    double mY = 0.0;
                    int mindx = 0;
                    // mY adds up the widths since the last cut. For widths 10 and 10 followed by
                    // kerning -30, the cut gives difY = 20 - 30 = -10, so the next piece's
                    // transform is moved back 10 units.
                    for( int i = 1; i < kerning.length; i++ ) {
                        mY += charWidths[i - 1];
                        // Check if it is a new row
                        if( kerning[i] < -charWidths[i - 1] / 2 ) {

                            // add the text if there is some
                            String t = s.substring( mindx, i );

                            double[] cw = Arrays.copyOfRange( charWidths, mindx, i );
                            double[] k = Arrays.copyOfRange( kerning, mindx, i );
                            // Every piece after the first starts with zero kerning, because its
                            // jump is already in the translated transform.
                            if( mindx > 0 )
                                k[0] = 0;

                            charWidths[i] -= kerning[i];

                            addElement( new TextElement( fontInfo, fontSize, at, t, fillPaint, strokePaint, cw, k,
                                                         noSpace, widthFromMap ) );

                            double difY = mY + kerning[i];

                            // Translating a copy leaves the caller's transform object unchanged.
                            at = new AffineTransform( at );
                            at.translate( difY, 0.0 );
                            mY = 0.0;

                            mindx = i;

                        }
                    }
                    // Adds the last piece, from the final cut to the end; its kerning also starts
                    // at zero.
                    if( mindx < kerning.length ) {
                        String t = s.substring( mindx, kerning.length );
                        double[] cw = Arrays.copyOfRange( charWidths, mindx, kerning.length );
                        double[] k = Arrays.copyOfRange( kerning, mindx, kerning.length );
                        k[0] = 0;
                        addElement( new TextElement( fontInfo, fontSize, at, t, fillPaint, strokePaint, cw, k, noSpace,
                                                     widthFromMap ) );
                    }

                } else {
                    addElement( new TextElement( fontInfo, fontSize, at, s, fillPaint, strokePaint, charWidths, kerning,
                                                 noSpace, widthFromMap ) );
                }
            }
        }

        private void addElement( TextElement element ) {
            // In original-order mode each element gets the page index and joins a paragraph;
            // otherwise it goes straight into the page list.
            if( originalOrder ) {

                element.setPageIndex( currentPage.getPageIndex() );

                // get the current paragraph and append the element to his
                // children
                if( paragraph == null ) {
                    // The element's bounds serve only as a starting value; the paragraph's bounds
                    // are recomputed from its children when it is closed.
                    paragraph = new StructureElement( ElementType.Paragraph, element.getBounds(), null,
                                                      currentPage.getPageIndex() );
                }

                // The paragraph is added to the page when it gets its first child, so an empty
                // paragraph is never listed.
                if( paragraph.getChildren().size() == 0 ) {
                    paragraph.getChildren().add( element );
                    currentPage.getElementList().addDrawableElement( paragraph );
                } else {

                    DrawableElement lastElement = paragraph.getChildren().get( paragraph.getChildren().size() - 1 );
                    // A new paragraph starts when the element lies more than the previous
                    // element's height below it. With the previous element at y=700 and height 12,
                    // y=687 starts a new paragraph and y=690 stays in the current one.
                    if( element.getY() < lastElement.getY()
                                         - Math.abs( lastElement.getBounds().getHeight() ) ) {
                        // The old paragraph's bounds are joined from its children before it is
                        // replaced.
                        paragraph.setBounds( LocationUtils.getJoinedBounds( paragraph.getChildren() ) );

                        paragraph = new StructureElement( ElementType.Paragraph, element.getBounds(), null,
                                                          currentPage.getPageIndex() );
                        currentPage.getElementList().addDrawableElement( paragraph );
                    }
                    paragraph.getChildren().add( element );
                }
            } else
                currentPage.getElementList().addDrawableElement( element );

        }

        private List<DrawableElement> getCurrentElements() {
            // Mirrors the target chosen by addElement, so the merge search in addTextElement looks
            // at the list where earlier text was put.
            return (paragraph != null ? paragraph.getChildren() : currentPage.getElementList().getList());
        }

        private void flushPendingText() {

            ArrayList<DrawableElement> processedElements = new ArrayList<>();
            ArrayList<DrawableElement> elementsToProcess = new ArrayList<>();
            ElementList currentElements = currentPage.getElementList();

            // The direction comes from the character counts gathered so far, not from the pending
            // text alone.
            if( isRightToLeft() ) {
                // Prepare the string for text module rendering
                String right = new StringBuilder( pendingText.getText() ).reverse().toString();
                // Widths and kerning are reversed together with the text, so index i still belongs
                // to character i.
                double[] widths = pendingText.getCharacterWidths();
                for( int i = 0; i < widths.length / 2; i++ ) {
                    double mh = widths[i];
                    widths[i] = widths[widths.length - i - 1];
                    widths[widths.length - i - 1] = mh;
                }
                double[] kerning = pendingText.getKerningArray();
                for( int i = 0; i < kerning.length / 2; i++ ) {
                    double mh = kerning[i];
                    kerning[i] = kerning[kerning.length - i - 1];
                    kerning[kerning.length - i - 1] = mh;
                }
                // Shifts the entries from index 2 onward one place right. [a,b,c,d] becomes
                // [a,b,b,c]: the last value is dropped and the first two stay.
                for( int i = kerning.length - 1; i > 1; i-- )
                    kerning[i] = kerning[i - 1];

                // arabic numbers require another reverse
                right = reverseNeutralRuns( right, widths, new double[kerning.length] );
                // Both passes get a fresh zero array as kerning, so they reorder only the text and
                // the widths, not the kerning prepared above.
                right = reverseNumericRuns( right, widths, new double[kerning.length] );

                // remove leading white space
                int removeLeadingSpaces = 0;
                // Whitespace at the start of the reversed string was at the end of the drawn text.
                // Widths and kerning are cut by the same count to stay aligned.
                for( int i = 0; i < right.length() && TextModuleUtils.isWhitespace( right.charAt( i ) ); i++ ) {
                    removeLeadingSpaces++;
                }

                if( removeLeadingSpaces != 0 ) {
                    right = right.substring( removeLeadingSpaces );
                    widths = Arrays.copyOfRange( widths, removeLeadingSpaces, widths.length );
                    kerning = Arrays.copyOfRange( kerning, removeLeadingSpaces, kerning.length );
                }

                // Update the pending text element with the prepared values
                pendingText.setText( right );
                pendingText.setCharWidths( widths );
                pendingText.setKerning( kerning );

                elementsToProcess.add( pendingText );

                // the text modules for right to left
                boolean useBreakIterator = !PdfcSession.hasSession()
                                           || !"true".equals( PdfcSession.getSession().getSessionProperties()
                                                                      .getProperty( "filter.nobreakiterator" ) );
                // The break iterator is used unless the session property filter.nobreakiterator
                // equals "true". The results are cast to WordElement in the loop below.
                TextModuleUtils.convertText( 0, elementsToProcess, processedElements, new TextModuleUtils.StyleState(),
                                             TextOrientation.RIGHTTOLEFT, useBreakIterator );
                // A last element ending at x=310 while the pending text ends at 300 gives an
                // offset of 10.
                DrawableElement lastElement = processedElements.get( processedElements.size() - 1 );
                // width of last element is important for swapping
                double widthOffset = (lastElement.getX() + lastElement.getBounds().getWidth())
                                     - (pendingText.getX() + pendingText.getBounds().getWidth());
                // The bounds are swapped across the whole range, from the first to the last
                // processed element.
                BidiSortFilter.swapElementsBounds( 0, processedElements.size() - 1, processedElements, widthOffset );

                // Each word gets its current position as start point and a new copy of its bounds,
                // and is appended to the page list, not at pendingIndex.
                for( DrawableElement e : processedElements ) {
                    ((WordElement)(Object)e).setStartPointX( new Point2D.Double( e.getX(), e.getY() ) );
                    Rectangle2D cube = e.getBounds();
                    ((WordElement)(Object)e).setBounds( new Rectangle2D.Double( cube.getX(), cube.getY(), cube.getWidth(),
                                                                                cube.getHeight() ) );
                    currentElements.addDrawableElement( e );
                }

            } else {

                // Inserts at the remembered index while it is still inside the list, otherwise
                // appends; index 7 in a list of 5 appends.
                if( pendingIndex >= 0 && pendingIndex < currentElements.getList().size() )
                    currentElements.getList().add( pendingIndex, pendingText );
                else
                    currentElements.addDrawableElement( pendingText );
            }

            // The direction counters are left unchanged here; only finishPage resets them.
            pendingText = null;
            pendingIndex = -1;
        }

        /**
         * Reverses each run of neutral characters (except ',', '.', ' ', '/'
         * and '"') together with the corresponding widths and kerning values.
         * 
         * @param text the text string to analyse
         * @param c the character widths
         * @param c2 the kerning values
         * @return the text with reversed runs
         */
        private String reverseNeutralRuns( String text, double[] c, double[] c2 ) {

            // Covers the whole string.
            return reverseNeutralRunsInRange( text, c, c2, 0, text.length() );
        }

        /**
         * Scans start inclusive to end exclusive and reverses each maximal run of neutral
         * characters, leaving ',', '.', ' ', '/' and '"' out of runs. A run of one character stays
         * as it is.
         */
        private String reverseNeutralRunsInRange( String text, double[] c, double[] c2, int start, int end ) {

            char[] texts = text.toCharArray();

            int startn = -1;
            int endn = -1;
            for( int i = start; i < end; i++ ) {

                if( BidiString.isNeutralType( texts[i] ) && texts[i] != ',' && texts[i] != '.' && texts[i] != ' '
                    && texts[i] != '/' && texts[i] != '"' )
                {

                    // it is a neutral character

                    if( startn == -1 )
                        startn = i;
                    endn = i;

                } else {

                    // Any non-neutral or excluded character closes the current run, which is
                    // reversed at once.
                    if( startn != -1 ) {
                        swapRange( texts, startn, endn, c, c2 );
                        startn = -1;
                        endn = -1;
                    }

                }
            }
            // A run reaching the end of the range is reversed after the loop.
            if( startn != -1 )
                swapRange( texts, startn, endn, c, c2 );

            return new String( texts );
        }

        /**
         * Reverses each run of digits, '/' and '.' together with the
         * corresponding widths and kerning values, then reverses the neutral
         * runs inside it again.
         * 
         * @param text the text string to analyse
         * @param c the character widths
         * @param c2 the kerning values
         * @return the text with reversed runs
         */
        private String reverseNumericRuns( String text, double[] c, double[] c2 ) {

            // Reverses runs of digits, '/' and '.', then reverses the neutral runs inside each run
            // back again. The run "03/21" becomes "12/30".
            char[] texts = text.toCharArray();

            int startn = -1;
            int endn = -1;
            for( int i = 0; i < texts.length; i++ ) {

                if( !Character.isDigit( texts[i] ) && texts[i] != '/' && texts[i] != '.' ) {

                    if( startn != -1 ) {
                        swapRange( texts, startn, endn, c, c2 );
                        // The neutral pass works on a String, so the array is rebuilt and
                        // converted back. Widths and kerning are changed in place by both steps.
                        texts = reverseNeutralRunsInRange( new String( texts ), c, c2, startn, endn + 1 ).toCharArray();
                        startn = -1;
                        endn = -1;
                    }

                } else {

                    if( startn == -1 )
                        startn = i;
                    endn = i;

                }
            }
            // A run reaching the end of the text is handled the same way after the loop.
            if( startn != -1 ) {
                swapRange( texts, startn, endn, c, c2 );
                texts = reverseNeutralRunsInRange( new String( texts ), c, c2, startn, endn + 1 ).toCharArray();
            }

            return new String( texts );
        }

        /**
         * Reverses the characters between start and end (both inclusive)
         * together with the corresponding widths and kerning values.
         * 
         * @param text the characters
         * @param c the character widths
         * @param c2 the kerning values
         * @param start first index of the range
         * @param end last index of the range
         */
        private void swapRange( char[] text, int start, int end, double[] c, double[] c2 ) {

            // Stops at one or no element. For indices 2 to 5 it swaps 2 with 5, then 3 with 4,
            // then stops at 4 to 3, so the recursion depth is about half the range length.
            if( start >= end ) {
                return;
            }

            char temp = text[start];
            text[start] = text[end];
            text[end] = temp;

            double temp2 = c[start];
            c[start] = c[end];
            c[end] = temp2;

            double temp3 = c2[start];
            c2[start] = c2[end];
            c2[end] = temp3;

            swapRange( text, start + 1, end - 1, c, c2 );

        }

        /**
         * Removes the arabic optional characters in the string.
         * 
         * @param s the input string
         * @param charWidths the corresponding widths
         * @param kerning the corresponding kerning
         * @return the string without arabic optional characters; the positions
         *         of the removed characters are set to -1 in the widths and
         *         kerning arrays
         */
        private String removeArabicOptionalChars( String s, double[] charWidths, double[] kerning ) {

            // Only strings with Arabic characters change. Otherwise the string is returned as is
            // and the arrays stay untouched, even for other right-to-left text.
            if( BidiString.hasArabicCharacters( s ) ) {

                HashSet<Character> delete = new HashSet<>();

                // find about what characters to delete
                for( int i = 0; i < s.length(); i++ ) {

                    // Every position holding an optional character is marked -1 in the widths and,
                    // when present, in the kerning; addTextElement skips these marks when
                    // compacting.
                    if( BidiString.isArabicOptionalCharacter( s.charAt( i ) ) ) {

                        Character put = s.charAt( i );

                        delete.add( put );
                        charWidths[i] = -1;
                        if( kerning != null )
                            kerning[i] = -1;
                    }
                }

                // The set holds each distinct character once, and one bracket pattern removes all
                // its occurrences in a single call.
                for( Character key : delete ) {
                    // each of this characters may occur several times
                    s = s.replaceAll( "[" + key + "]", "" );
                }

            }

            return s;
        }

        /**
         * Joins two text elements if they are on the same line
         * 
         * @param elementFirst the first element in timeline
         * @param elementNew the element following the first
         * @return Merged Text Element
         */
        private TextElement mergeTextElements( TextElement elementFirst, TextElement elementNew ) {

            // Font, size and paints come from the first element; the text is the first label
            // followed by the second.
            FontInfo fontInfo = elementFirst.getFontInfo();
            float fontSize = elementFirst.getFontSize();
            String text = elementFirst.getLabel();
            String newText = elementNew.getLabel();
            String finalText = text + newText;

            // merging different transform matrices not implemented yet
            double[] t = (elementFirst.getX() < elementNew.getX()) ? elementFirst.getTransformMatrix()
                                                                   : elementNew.getTransformMatrix();
            AffineTransform transform = new AffineTransform( (elementFirst.getX() < elementNew.getX()) ? elementFirst.getTransformMatrix()
                                                                                                      : elementNew.getTransformMatrix() );
            // Keeps only the vertical sign and the translation of the element with the smaller x.
            // Matrix [2,0,0,-3,50,700] becomes [1,0,0,-1,50,700].
            transform = new AffineTransform( 1.0, 0, 0, (t[3] < 0.0 ? -1 : 1), t[4], t[5] );

            Paint fillPaint = elementFirst.getFillPaint();
            Paint strokePaint = elementFirst.getStrokePaint();
            double[] charWidths = elementFirst.getCharacterWidths();
            double[] charWidthsNew = elementNew.getCharacterWidths();
            // With horizontal scale set to 1 above, widths are multiplied by each element's own
            // scale; widths [5,5] at scale 2 become [10,10].
            if( elementFirst.getTransformMatrix()[0] != 1 ) {
                for( int i = 0; i < charWidths.length; i++ )
                    charWidths[i] *= elementFirst.getTransformMatrix()[0];
            }
            if( elementNew.getTransformMatrix()[0] != 1 ) {
                for( int i = 0; i < charWidthsNew.length; i++ )
                    charWidthsNew[i] *= elementNew.getTransformMatrix()[0];
            }
            charWidths = concatArrays( charWidths, charWidthsNew );

            double[] kerning = null;
            double[] kerning1 = elementFirst.getKerningArray();
            double[] kerning2 = elementNew.getKerningArray();
            // Kerning is built only when at least one side has it, and a missing side stays zeros.
            // The first part is copied using the first element's width count.
            if( kerning1 != null || kerning2 != null ) {
                kerning = new double[elementFirst.getCharacterWidths().length + elementNew.getCharacterWidths().length];
                if( kerning1 != null )
                    System.arraycopy( kerning1, 0, kerning, 0, elementFirst.getCharacterWidths().length );
                if( kerning2 != null )
                    System.arraycopy( kerning2, 0, kerning, elementFirst.getCharacterWidths().length, kerning2.length );
            }

            boolean noSpace = false; // the merged text may contain spaces

            // The merged element is built without a width-from-map flag.
            TextElement modifiedTextElement = new TextElement( fontInfo, fontSize, transform, finalText, fillPaint,
                                                               strokePaint, charWidths, kerning, noSpace );
            return modifiedTextElement;
        }

        private double[] concatArrays( double[] first, double[] last ) {
            // Result has the first array's values followed by the last's, for example [1,2] and
            // [3] give [1,2,3].
            double[] sum = new double[first.length + last.length];
            System.arraycopy( first, 0, sum, 0, first.length );
            System.arraycopy( last, 0, sum, first.length, last.length );
            return sum;
        }

        public void addShapeElement( boolean clip, int pid,
                                     Point2D offset, Shape shape,
                                     BasicStroke stroke,
                                     Paint strokeCol, Paint fillCol ) {

            ShapeElement element;

            element = new ShapeElement( clip, pid, offset, shape, stroke, strokeCol, fillCol );

            // Shapes, images, annotations and controls go straight into the page list, never into
            // a paragraph or into pending text, in the order the parser reports them.
            currentPage.getElementList().addDrawableElement( element );

        }

        public void addImageElement( SerializableImage img,
                                     AffineTransform at,
                                     Shape clip, int pid,
                                     boolean type3glyph ) {

            Object key = null;
            // The image is stored in the session's store map only inside a PdfcSession; otherwise
            // the key stays null.
            if( SessionLocator.exists() && (Object)SessionLocator.getCurrent() instanceof PdfcSession ) {
                key = PdfcSession.getStoreMapFromSession().putImage( img );
            }
            ImageElement element = new ImageElement( img, key, at, clip, pid, type3glyph );
            currentPage.getElementList().addDrawableElement( element );

        }

        /**
         * Add the annotation element.
         * 
         * @param annobject the annotation object
         * @param pdfPage the page of the annotation
         * @param decrypter the decrypter of the document
         * @param cachefactory the cache access
         */
        public void addAnnotationElement( final PDFObject annobject,
                                          final PDFPage pdfPage,
                                          final PDFDecrypter decrypter,
                                          final CacheAccess cachefactory ) {
            // A parse failure drops only this annotation and logs a warning; the rest of the page
            // is still collected.
            try {
                PdfAnnotation annotation = new PdfAnnotation( annobject, pdfPage, decrypter, cachefactory, this,
                                                              fontInfoCache );
                currentPage.getElementList().addDrawableElement( annotation );
            } catch( PDFParseException ex ) {
                PDFParser.LOGGER.warn( "Could not add AnnotationElement '" + ex + "'" );
            }
        }

        /**
         * Adds a control element to the current page, with its y coordinate
         * flipped to the page coordinates.
         * 
         * @param controldata the data of the control
         */
        public void addControl( ControlData controldata ) {
            ControlElement el = ControlFactory.create( controldata );
            // Control data the factory does not handle gives null and is skipped.
            if( el == null )
                return;

            // Flips the y axis. On a page 842 high, a control at y=100 that is 20 high moves to
            // 722.
            el.setY( currentPage.getBounds().getHeight() - el.getBounds().getY() - el.getBounds().getHeight() );

            currentPage.getElementList().addDrawableElement( el );
        }

        public void setCrystalReportsExport( boolean value ) {
            // Forwards to the font cache shared with the cache adapter.
            fontInfoCache.setCrystalReportsExport( value );
        }

        /**
         * Called before a page is finished, so that the last pending text is
         * acutally added
         */
        public void finishPage() {
            // The direction counters are reset only when text was pending; otherwise they carry
            // over to the next page.
            if( pendingText != null ) {
                flushPendingText();
                rightCharCount = 0;
                leftCharCount = 0;
            }
            if( paragraph != null ) {
                // The paragraph still open at the end of the page gets bounds joined from its
                // children.
                paragraph.setBounds( LocationUtils.getJoinedBounds( paragraph.getChildren() ) );
            }
        }
    }

    /**
     * Cache access that forwards font events to the font listener and images
     * to the image cache of the session.
     */
    private static class CacheAccessAdapter implements CacheAccess {

        /**
         * The font generation listener, is null or give information about the created font.
         */
        private FontGenerationListener fontListener;

        /**
         * The font info cache to use
         */
        private FontInfoCache fontInfoCache;

        /**
         * Null outside a PDF session; putImage and getImage then return null.
         */
        private SerializableImageCache imageCache;

        /**
         * Creates a adapter to link these classes.
         * 
         * @param fontListener the listener for font events
         * @param fontInfoCache the font cache to use
         * @param imageCache the image cache, may be null
         */
        public CacheAccessAdapter( FontGenerationListener fontListener, FontInfoCache fontInfoCache,
                                   SerializableImageCache imageCache ) {
            this.fontListener = fontListener;
            this.fontInfoCache = fontInfoCache;
            this.imageCache = imageCache;
        }

        @Override
        public void fontGenerated( Font font, byte[] ttfont ) {
            // Font events are dropped when no listener was given.
            if( fontListener != null )
                fontListener.fontGenerated( font, ttfont );
        }

        @Override
        public Object putImage( SerializableImage img ) {
            if( imageCache != null )
                return imageCache.putImage( img );
            else
                return null;
        }

        @Override
        public SerializableImage getImage( Object key ) {
            if( imageCache != null )
                return imageCache.getImage( key );
            else
                return null;
        }

        @Override
        public Font deriveFont( Font baseFont, HashMap<TextAttribute, Object> changes ) {
            // Font derivation goes to the shared cache instead of being done here.
            return fontInfoCache.deriveFont( baseFont, changes );
        }

    }

    /**
     * Key looked for by substring in the profile's filter setting in setProfile.
     */
    public static final String ORIGINALORDER_FILTER_KEY = "ORIGINALORDER";
}
