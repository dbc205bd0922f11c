/*
 * Turns a PDF file into the document model used by the comparison, page by page. The constructor
 * opens a PDFFile and gives it an ElementCollector as parser listener and a FontCacheAccess for
 * fonts and images. The parser reports text runs, shapes, images, annotations, form controls and
 * structure tags to the collector, which builds a PdfPageView for the current page. getPage asks
 * the PDFFile for a page, turns read errors into exceptions, checks that the collector now holds
 * that page and calls finishPage to flush pending text before returning the view. setProfile
 * should run before pages are read, because it sets the collector's original-order and structure
 * flags.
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
import com.inet.pdfc.model.ElementID;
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
import com.sun.pdfview.structure.StructureType;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A document built by the filter from the PDF file
 */
@InternalApi
public class PDFDocument implements Document
{

    /**
     * 
     * Internal collector for structure types of PDF parser
     *
     */
    private static class StructureEntry
    {
        /**
         * Structure type exactly as the parser reported it; kept so finishPage can close open
         * entries by their own type.
         */
        private StructureType type;

        /**
         * Element opened for this tag, or null when the type has no mapping or when the enclosing
         * structure already has the same element type and is reused; null entries never change
         * currentStructure when they are closed.
         */
        private StructureElement element;

        /**
         * @param type the structure type from the PDF
         * @param element the structure element created for it, or null
         */
        public StructureEntry( StructureType type, StructureElement element )
        {
            this.type = type;
            this.element = element;
        }

        @Override
        public String toString()
        {
            return "(" + type + ", " + element + ")";
        }

    }

    /**
     * Tag types that open a structure element; every heading level becomes a Paragraph, like P.
     * Any tag missing from this map still gets pushed on the stack, but it opens no element.
     */
    private static final Map<StructureType, ElementType> structureTypeMap = new HashMap<>();

    /**
     * Searched for as a substring of the profile's filter string; when found, text is grouped into
     * paragraphs in reading order instead of being added as loose elements.
     */
    public static final String ORIGINALORDER_FILTER_KEY = "ORIGINALORDER";

    static
    {
        structureTypeMap.put( StructureType.P, ElementType.Paragraph );
        structureTypeMap.put( StructureType.H, ElementType.Paragraph );
        structureTypeMap.put( StructureType.H1, ElementType.Paragraph );
        structureTypeMap.put( StructureType.H2, ElementType.Paragraph );
        structureTypeMap.put( StructureType.H3, ElementType.Paragraph );
        structureTypeMap.put( StructureType.H4, ElementType.Paragraph );
        structureTypeMap.put( StructureType.H5, ElementType.Paragraph );
        structureTypeMap.put( StructureType.H6, ElementType.Paragraph );
        structureTypeMap.put( StructureType.Div, ElementType.Block );
        structureTypeMap.put( StructureType.Figure, ElementType.LayoutGroup );
        structureTypeMap.put( StructureType.L, ElementType.LayoutGroup );
        structureTypeMap.put( StructureType.Table, ElementType.Table );
        structureTypeMap.put( StructureType.TD, ElementType.TableCell );
    }

    private PDFFile pdfFile;

    /**
     * One cache shared by the collector (font info for each text run) and FontCacheAccess (font
     * derivation).
     */
    private FontInfoCache fontInfoCache = new FontInfoCache( true );

    private ElementCollector collector;

    /**
     * Only assigned here, so getTextOrientation reports left to right for every document.
     */
    private TextOrientation textOrientation = TextOrientation.LEFTTORIGHT;

    /**
     * Create an instance.
     *
     * @param buf buffered data of the PDF file
     * @param filename name of the PDF file
     * @param password password to decrypt the data
     * @param fontGenerationListener listener notified about generated fonts, can be null
     * @param requiredFeatures a list FEATURE, if null all documents features are required
     * @throws PDFParseException if the PDF can not be read
     */
    public PDFDocument( IDataBuffer buf, String filename, String password, FontGenerationListener fontGenerationListener, DocumentFactory.FEATURE... requiredFeatures )
        throws PDFParseException
    {
        // The collector has to exist before the PDFFile, because it is passed to the file as the
        // listener for all parsed elements; the feature list decides which element kinds doRead
        // lets the parser produce.
        collector = new ElementCollector( fontInfoCache, requiredFeatures );
        // The image cache may be null when no PDFC session is active; in that case FontCacheAccess
        // stores nothing and returns null references.
        pdfFile = new PDFFile( buf, filename, password, new FontCacheAccess( fontGenerationListener, fontInfoCache, getSessionImageCache() ), collector );
        // Reads the session property "ocr.active"; only the exact string "true" turns image
        // downscaling off, and without a session the file's default stays.
        if( PdfcSession.hasSession() && "true".equals( PdfcSession.getSession().getSessionProperties().getProperty( "ocr.active" ) ) )
        {
            // do not downscale image if ocr is active.
            pdfFile.setDownScaling( false );
        }
        // Copies the export flag that the opened file reports into the font info cache, so font
        // info lookups from here on take it into account.
        fontInfoCache.setCrystalReportsExport( pdfFile.isCrystalReportExport() );
    }

    /**
     * Returns null unless the current session is a PdfcSession. FontCacheAccess then neither
     * stores nor returns images.
     */
    private static com.inet.pdfc.generator.rendercache.SerializableImageCache getSessionImageCache()
    {
        if( !SessionLocator.exists() || ! ( SessionLocator.getCurrent() instanceof PdfcSession ) )
        {
            return null;
        }
        return ( (PdfcSession)SessionLocator.getCurrent() ).getStoreMap();
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document.TextOrientation getTextOrientation()
    {
        return textOrientation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProfile( IProfile profile )
    {
        //
        // Init font paths
        //
        if( profile.getBool( FontPathSettings.FONT_PATHS_ENABLED ) )
        {
            // Paths are separated by semicolons. Blank entries count as absent, so a value such as
            // ";; " adds no path of its own.
            String[] fontPaths = profile.getString( FontPathSettings.FONT_PATHS ).split( ";" );
            boolean pathAdded = false;
            for( String fontPath : fontPaths )
            {
                if( !fontPath.trim().isEmpty() )
                {
                    pathAdded = true;
                    break;
                }
            }
            // Only when every entry is blank and the os.name property contains "os x" do the
            // system and user font folders act as the fallback; on other systems nothing is
            // registered.
            if( !pathAdded && System.getProperty( "os.name" ).toLowerCase().contains( "os x" ) )
            {
                fontPaths = new String[]{"/Library/Fonts", System.getProperty( "user.home" ) + "/Library/Fonts"};
                pathAdded = true;
            }
            if( pathAdded )
            {
                // The whole split array goes to the pool, blank entries included, once at least
                // one entry is non-blank.
                OTFFactory.getInstance().getPool().init( fontPaths );
            }
        }

        //
        // Init reader
        //
        String string = profile.getString( PDFCProperty.FILTERS );
        // For example, a filter string "ORIGINALORDER;OTHER" turns original order on.
        collector.originalOrder = string.contains( ORIGINALORDER_FILTER_KEY );
        // Structure tags are honoured only when USE_PDF_STRUCTURE is set and original order is on;
        // otherwise startStructureElement and endStructureElement return at once.
        collector.useStructure = profile.getBool( "USE_PDF_STRUCTURE" ) && collector.originalOrder;
    }

    /**
     * Get the number of pages.
     * 
     * @return the number of pages
     */
    private int getPageCount()
    {
        return pdfFile.getNumPages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Page getPage( int pageIndex ) throws DocumentFactory.PasswordException
    {
        // An out-of-range index yields null rather than an exception, which also ends the
        // enumeration quietly if it overruns.
        if( pageIndex < 0 || pageIndex >= getPageCount() )
        {
            return null;
        }

        // The error is read from the page object PDFFile returns. A decryption failure becomes a
        // PasswordException that carries the cause, the file name and whether a password was used.
        Exception detectedException = pdfFile.getPage( pageIndex ).getRecentError();
        if( detectedException != null )
        {
            if( detectedException instanceof PDFDecrypter.DecryptionExcpetion )
            {
                PDFDecrypter.DecryptionExcpetion cause = (PDFDecrypter.DecryptionExcpetion)detectedException;
                throw new DocumentFactory.PasswordException( cause.getCause(), cause.getFilename(), cause.wasUsingPassword() );
            }
            // Any other error is recorded on the page view and does not stop this call, as long as
            // the collector holds the requested page.
            collector.pageContext.setRecentError( detectedException );
        }
        
        
        
        // The collector's view must belong to the requested page. For example, asking for index 4
        // while the view holds index 3 reports "requested 5, got 4", since both numbers are shown
        // 1-based.
        if( pageIndex != collector.pageContext.getPageIndex() )
        {
            if( detectedException != null )
            {
                // the page was not accessible due to an exception.
                // here the page number should be included, as the localized message of the exception may hide it
                throw new IllegalStateException( "Cannot read page #" + ( pageIndex + 1 ) + " due to an error: " + detectedException.getMessage(), detectedException );
            }
            throw new IllegalStateException( "Inconsistent page: requested " + ( pageIndex + 1 ) + ", got " + ( collector.pageContext.getPageIndex() + 1 ) );
        }
        // Must run before the view is handed out: it writes the pending text, sets the final
        // paragraph bounds and closes any structure tags still open.
        collector.finishPage();
        return collector.pageContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnumerationProgress getPages( DocumentProgressListener listener, int startPage ) throws RuntimeException
    {
        // The enumeration starts at startPage and shares this document's collector, so its pages
        // come back in the same way as through getPage.
        return new PageEnumeration( listener, startPage );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        pdfFile.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Releases the file if close was never called; an IllegalStateException thrown by close
        // here is swallowed.
        try
        {
            pdfFile.close();
        }
        catch( IllegalStateException e )
        {
            //ignore exception
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEstimatedPageNum()
    {
        // The estimate is the exact page count from the parsed file.
        return getPageCount();
    }

    /**
     * 
     * Enumeration over all pages of PDF
     *
     */
    private class PageEnumeration implements EnumerationProgress
    {

        private DocumentProgressListener listener;

        /**
         * Index of the page the next call to nextElement returns; it starts at the value given to
         * the constructor.
         */
        private int nextIndex = 0;

        public PageEnumeration( DocumentProgressListener listener, int nextIndex )
        {
            this.listener = listener;
            this.nextIndex = nextIndex;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasMoreElements()
        {
            return nextIndex < getPageCount();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Page nextElement() throws PdfcException
        {
            if( listener != null )
            {
                // Progress is reported before the page is read, with the page count divided by the
                // 1-based number of that page.
                listener.progress( (double)getPageCount() / ( nextIndex + 1 ) );
            }
            // The post-increment moves the index forward even when getPage throws, so a failing
            // page is not retried by the next call.
            return getPage( nextIndex++ );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double getProgress()
        {
            // Share of the pages handed out so far; for example, 3 of 10 pages gives 0.3 when the
            // enumeration started at 0.
            return 1.0 * nextIndex / getPageCount();
        }
    }

    /**
     * Consturct all {@link DrawableElement} from the parser.
     */
    public static class ElementCollector implements ParserListener
    {

        /**
         * View of the page being built. startPage replaces it, so a view returned by getPage is
         * not filled again by later pages.
         */
        private PdfPageView pageContext;

        /** One single text element. bidirectional text */
        private TextElement currentText = null;

        /** The index in the pageElements list, where currentText should be inserted. */
        private int insertIndex = -1;

        /** Tolerance for the line y coordinates in case double values are certain not be be equal. */
        private final double lineTolerance = 5;

        // counters for right-to-left and left-to-right chars of the strings coming from the PDF,
        // used to decide whether the pending text needs to be reordered as right-to-left text
        private long rtlCharCount = 0;

        /**
         * Direction counters add up over every string passed in and are reset only in finishPage,
         * and only when text was still pending there.
         */
        private long ltrCharCount = 0;

        private FontInfoCache fontInfoCache;

        /**
         * Paragraph that is filling up in original-order mode without structure tags; it is
         * already in the page list while children are added.
         */
        private StructureElement currentParagraph = null;

        /**
         * Set by setProfile; selects paragraph grouping in addTextOrParagraph.
         */
        private boolean originalOrder = false;

        /**
         * Set by setProfile, and only true together with originalOrder; gates all structure
         * handling.
         */
        private boolean useStructure = false;

        /**
         * Open structure tags, innermost last. It is null until the first tag on a page and is
         * reset by startPage; once it exists, texts skip paragraph grouping.
         */
        private LinkedList<StructureEntry> structureStack;

        /**
         * Innermost open structure element; addElement puts new elements into its children instead
         * of the page list.
         */
        private StructureElement currentStructure = null;

        private int pageIndex;

        /**
         * Id the next element gets; all ids on a page are descendants of the page's own id and
         * follow one another in order.
         */
        private ElementID nextId;

        /**
         * These flags answer doRead; all are true unless the constructor receives a feature list.
         */
        private boolean textEnabled = true;

        private boolean shapesEnabled = true;

        private boolean imagesEnabled = true;

        private boolean metaEnabled = true;

        private boolean structureEnabled = true;

        /**
         * Only textNoCharMapping switches this off; it stays on even when a feature list is given.
         */
        private boolean charMappingEnabled = true;

        /**
         * Create new instance.
         * @param fontInfoCache cache for the font information of the texts
         * @param requiredFeatures a list FEATURE, if null all documents features are required
         */
        public ElementCollector( FontInfoCache fontInfoCache, DocumentFactory.FEATURE... requiredFeatures )
        {
            // A non-null list first turns every kind off and then only the listed kinds back on.
            // Calling with no features gives an empty array, which disables everything. For
            // example, {text} reads text only, and character mapping stays on.
            if( requiredFeatures != null )
            {
                textEnabled = false;
                shapesEnabled = false;
                imagesEnabled = false;
                metaEnabled = false;
                structureEnabled = false;
                for( DocumentFactory.FEATURE f : requiredFeatures )
                {
                    switch( f )
                    {
                        case text:
                            textEnabled = true;
                            break;
                        case shapes:
                            shapesEnabled = true;
                            break;
                        case images:
                            imagesEnabled = true;
                            break;
                        case meta:
                            metaEnabled = true;
                            break;
                        case structure:
                            structureEnabled = true;
                            break;
                        case textNoCharMapping:
                            charMappingEnabled = false;
                            break;
                        default:
                            break;
                    }
                }
            }
            this.fontInfoCache = fontInfoCache;
        }

        /**
         * Called by the parser to ask whether a kind of element should be produced; kinds not
         * handled here are always read.
         */
        @Override
        public boolean doRead( ELEMENT_TYPE type )
        {
            switch( type )
            {
                case text:
                    return textEnabled;
                case shape:
                    return shapesEnabled;
                case image:
                    return imagesEnabled;
                case annotation:
                    return metaEnabled;
                case structure:
                    return structureEnabled;
                case charMapping:
                    return charMappingEnabled;
                default:
                    return true;
            }
        }

        /**
         * Has right-to-left text more than left-to-right chars?
         *
         * @return true, if right-to-left text more than left-to-right chars
         */
        private boolean hasRightToLeftText()
        {
            // Only a strict majority of right-to-left characters counts; equal counts are treated
            // as left to right.
            return rtlCharCount - ltrCharCount > 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void startPage( PDFPage page )
        {
            // The pending paragraph and structure stack belong to the previous page and are
            // dropped; the id sequence restarts below the new page's id.
            currentParagraph = null;
            structureStack = null;
            pageContext = new PdfPageView( page );
            pageIndex = page.getPageIndex();
            nextId = new ElementID( pageIndex ).getDescendant();
        }

        /**
         * create the next id.
         * 
         * @return next id
         */
        private ElementID nextElementId()
        {
            // Returns the current id and moves to the next one, so every call gives a new id on
            // this page.
            ElementID id = nextId;
            nextId = nextId.getNext();
            return id;
        }

        /**
         * Get the context of the current page.
         * 
         * @return the page context
         */
        public PdfPageView getPageContext()
        {
            return pageContext;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addTextElement( PDFFont font, float fontSizePt, AffineTransform transform, String pdf_string, Paint fillPaint, Paint strokePaint, double[] charWidths, double[] kerning, boolean replaceZeroChar, boolean hasUnicodemapping )
        {
            // Font info is resolved once and used for every element this call creates.
            FontInfo fontInfo = fontInfoCache.getFontInfo( font );
            // Counts are taken from the raw string before Arabic marks are stripped; flushText
            // later uses the totals to decide whether to reorder.
            rtlCharCount += BidiString.getNumberOfRightChar( pdf_string );
            ltrCharCount += BidiString.getNumberOfLeftChar( pdf_string );
            // Strings with right-to-left or Arabic characters are not added at once: they are
            // collected into currentText together with all texts on the same line and written by
            // flushText.
            if( !pdf_string.isEmpty() && ( BidiString.hasRightToLeftChars( pdf_string ) || BidiString.hasArabicCharacters( pdf_string ) ) )
            {
                // Marks each position of an optional Arabic character with -1 in the caller's
                // width and kerning arrays, and returns the string without those characters.
                String pdf_string_stripped = stripArabicOptional( pdf_string, charWidths, kerning );
                // A string made only of optional marks adds nothing.
                if( pdf_string_stripped.isEmpty() )
                {
                    return;
                }
                // Compacts both arrays by skipping the -1 entries, so they line up with the
                // stripped string again. For example, widths [5, -1, 6] for three characters
                // become [5, 6].
                if( pdf_string_stripped.length() != pdf_string.length() )
                {
                    double[] strippedCharWidth = new double[pdf_string_stripped.length()];
                    double[] strippedKerning = new double[pdf_string_stripped.length()];
                    int srcWidthArrayIndex = 0;
                    for( int i = 0; i < strippedCharWidth.length; i++ )
                    {
                        while( charWidths[srcWidthArrayIndex] == -1 )
                        {
                            srcWidthArrayIndex++;
                        }
                        strippedCharWidth[i] = charWidths[srcWidthArrayIndex++];
                    }
                    if( kerning != null )
                    {
                        srcWidthArrayIndex = 0;
                        for( int i = 0; i < strippedKerning.length; i++ )
                        {
                            while( kerning[srcWidthArrayIndex] == -1 )
                            {
                                srcWidthArrayIndex++;
                            }
                            strippedKerning[i] = kerning[srcWidthArrayIndex++];
                        }
                    }
                    charWidths = strippedCharWidth;
                    // After stripping, kerning is never null: it is a zero-filled array when the
                    // input had no kerning.
                    kerning = strippedKerning;
                    pdf_string = pdf_string_stripped;
                }
                // A lone character of zero width gets width 1, so the element has a non-zero
                // width.
                if( pdf_string.length() == 1 && charWidths[0] == 0 )
                {
                    charWidths[0] = 1;
                }

                // Pending text whose y differs by at least the 5-unit tolerance is on another line
                // and is written first; for example, y 100 against 106 flushes it.
                if( currentText != null && Math.abs( currentText.getY() - transform.getTranslateY() ) >= lineTolerance )
                {
                    flushText();
                    currentText = null;
                    insertIndex = -1;
                }
                // Starting a new right-to-left run: it remembers the end of the target list as the
                // insert position, then scans that list backwards and absorbs every Text element
                // within the line tolerance of this y.
                if( currentText == null )
                {
                    List<DrawableElement> list = getTargetList();
                    currentText = new TextElement( fontInfo, fontSizePt, transform, pdf_string, fillPaint, strokePaint, charWidths, kerning, replaceZeroChar, hasUnicodemapping, nextElementId() );
                    insertIndex = getTargetList().size();
                    double y = transform.getTranslateY();
                    List<DrawableElement> removeList = new ArrayList<>();
                    // join again with all following texts if real overlapping appear
                    // all texts are appended at the end of the list. search backwards to find all in the same line
                    for( int i = list.size() - 1; i >= 0; i-- )
                    {
                        DrawableElement element = list.get( i );
                        if( element.getType() == ElementType.Text )
                        {
                            if( Math.abs( element.getY() - y ) < lineTolerance )
                            {
                                // Of the two texts, the one whose x plus first character width is
                                // smaller is passed as the left argument of mergeText.
                                boolean elementOnLeft = element.getX() + ( (TextElement)element ).getCharacterWidths()[0] > currentText.getX() + currentText.getCharacterWidths()[0];
                                currentText = mergeText( elementOnLeft ? currentText : (TextElement)element, elementOnLeft ? (TextElement)element : currentText );
                                removeList.add( element );
                            }
                        }
                    }
                    // Absorbed elements are removed only after the scan, so the indices of the
                    // backward loop stay valid. The list may then be shorter than insertIndex, and
                    // flushText then appends instead of inserting.
                    for( DrawableElement element : removeList )
                    {
                        list.remove( element );
                    }
                    // The new run stays pending. A later right-to-left string on the same line
                    // skips this block and is merged in the step below.
                    return;
                }
            }

            // Empty strings add nothing; the right-to-left branch above only runs for non-empty
            // ones.
            if( pdf_string.isEmpty() )
            {
                return;
            }

            // Any string, left-to-right ones included, that lies within the tolerance of the
            // pending text's line is merged into it, so the whole line is written together by
            // flushText.
            if( currentText != null && Math.abs( currentText.getY() - transform.getTranslateY() ) < lineTolerance )
            {
                TextElement newText = new TextElement( fontInfo, fontSizePt, transform, pdf_string, fillPaint, strokePaint, charWidths, kerning, replaceZeroChar, hasUnicodemapping, nextElementId() );
                // Here the first character widths are scaled by each element's horizontal matrix
                // entry before the x positions are compared.
                boolean newTextLeft = newText.getX() + newText.getCharacterWidths()[0]*newText.getTransformMatrix()[0] > currentText.getX() + currentText.getCharacterWidths()[0]*currentText.getTransformMatrix()[0];
                currentText = mergeText( newTextLeft ? currentText : newText, newTextLeft ? newText : currentText );
                insertIndex = getTargetList().size();
                return;
            }
            else if( currentText != null )
            {
                // Pending text on another line is written before the new text is added, which
                // keeps the order of the page list.
                flushText();
            }

            // A text is split where the kerning before a character is below minus half the width
            // of the previous character. With widths [6, 6, 6] and kerning [0, 0, -4], index 2
            // splits because -4 < -3.
            boolean splitText = false;
            if( kerning != null )
            {
                for( int i = 1; i < kerning.length; i++ )
                {
                    if( kerning[i] < -charWidths[i - 1] / 2 )
                    {
                        splitText = true;
                        break;
                    }
                }
            }
            if( splitText )
            {
                double startx = 0;
                int lastSplitIndex = 0;
                for( int i = 1; i < kerning.length; i++ )
                {
                    // startx adds up the widths since the last split; the translate below applies
                    // it in the text's own unscaled space.
                    startx += charWidths[i - 1];
                    if( kerning[i] < -charWidths[i - 1] / 2 )
                    {
                        // Characters from the last split up to, but not including, i become one
                        // element at the current transform.
                        String subString = pdf_string.substring( lastSplitIndex, i );
                        double[] charWidthsSplit = Arrays.copyOfRange( charWidths, lastSplitIndex, i );
                        double[] kerningSplit = Arrays.copyOfRange( kerning, lastSplitIndex, i );
                        // Chunks after the first get zero leading kerning, because their gap is
                        // already part of the translation.
                        if( lastSplitIndex > 0 )
                        {
                            kerningSplit[0] = 0;
                        }
                        // Changes the caller's width array in place. In the example above: startx
                        // is 12, "ab" becomes an element, the width of 'c' grows from 6 to 10, and
                        // the next origin moves by 12 + (-4) = 8.
                        charWidths[i] -= kerning[i];
                        addTextOrParagraph( new TextElement( fontInfo, fontSizePt, transform, subString, fillPaint, strokePaint, charWidthsSplit, kerningSplit, replaceZeroChar, hasUnicodemapping, nextElementId() ) );
                        startx += kerning[i];
                        // A new transform is built for each chunk, so the translate does not alter
                        // the transform object passed to the previous chunk's constructor.
                        transform = new AffineTransform( transform );
                        transform.translate( startx, 0 );
                        startx = 0;
                        lastSplitIndex = i;
                    }
                }
                // The rest after the last split becomes the final element. Its range ends at
                // kerning.length, so kerning and widths are expected to be as long as the string.
                if( lastSplitIndex < kerning.length )
                {
                    String subString = pdf_string.substring( lastSplitIndex, kerning.length );
                    double[] charWidthsSplit = Arrays.copyOfRange( charWidths, lastSplitIndex, kerning.length );
                    double[] kerningSplit = Arrays.copyOfRange( kerning, lastSplitIndex, kerning.length );
                    kerningSplit[0] = 0;
                    addTextOrParagraph( new TextElement( fontInfo, fontSizePt, transform, subString, fillPaint, strokePaint, charWidthsSplit, kerningSplit, replaceZeroChar, hasUnicodemapping, nextElementId() ) );
                }
            }
            else
            {
                addTextOrParagraph( new TextElement( fontInfo, fontSizePt, transform, pdf_string, fillPaint, strokePaint, charWidths, kerning, replaceZeroChar, hasUnicodemapping, nextElementId() ) );
            }
        }

        /**
         * Elements go through addElement in normal mode or when structure tags are in use. Only
         * original order without structure groups texts into paragraphs.
         */
        private void addTextOrParagraph( TextElement text )
        {
            if( !originalOrder || structureStack != null || useStructure )
            {
                text.setPageIndex( pageContext.getPageIndex() );
                addElement( text );
            }
            else
            {
                text.setPageIndex( pageContext.getPageIndex() );
                if( currentParagraph == null )
                {
                    // A new paragraph starts with the first text's bounds; updateBounds or
                    // finishPage widen them later.
                    currentParagraph = new StructureElement( ElementType.Paragraph, text.getBounds(), null, pageContext.getPageIndex(), nextElementId() );
                }
                if( currentParagraph.getChildren().size() == 0 )
                {
                    currentParagraph.getChildren().add( text );
                    // The paragraph joins the page list as soon as it has one child; later
                    // children appear through the same object.
                    pageContext.getElementList().addDrawableElement( currentParagraph );
                }
                else
                {
                    DrawableElement lastChild = currentParagraph.getChildren().get( currentParagraph.getChildren().size() - 1 );
                    // A new paragraph starts when the text lies below the last child's y by more
                    // than that child's height. For example, with y 700 and height 12, a text at y
                    // 680 (< 688) opens a new paragraph.
                    if( text.getY() < lastChild.getY() - Math.abs( lastChild.getBounds().getHeight() ) )
                    {
                        // The finished paragraph gets bounds from its children before the new one
                        // replaces it.
                        updateBounds( currentParagraph );
                        currentParagraph = new StructureElement( ElementType.Paragraph, text.getBounds(), null, pageContext.getPageIndex(), nextElementId() );
                        pageContext.getElementList().addDrawableElement( currentParagraph );
                    }
                    currentParagraph.getChildren().add( text );
                }
            }
        }

        private List<DrawableElement> getTargetList()
        {
            // With a paragraph open, same-line merging looks among its children; otherwise it
            // looks in the page list.
            return currentParagraph != null ? currentParagraph.getChildren() : pageContext.getElementList().getList();
        }

        /**
         * Writes currentText to the page. With a right-to-left majority it is reordered and split
         * into words; otherwise it is inserted whole.
         */
        private void flushText()
        {
            ArrayList<DrawableElement> wordElements = new ArrayList<>();
            List<DrawableElement> tempList = new ArrayList<>();
            ElementList elementList = pageContext.getElementList();
            
            if( hasRightToLeftText() )
            {
                // The characters, their widths and the kerning array are reversed together, so
                // each width stays with its character.
                String pdfString = new StringBuilder( currentText.getText() ).reverse().toString();
                double[] charWidths = currentText.getCharacterWidths();
                for( int i=0;i<charWidths.length/2;i++)
                {
                    double sw = charWidths[i];
                    charWidths[i]=charWidths[charWidths.length-i-1];
                    charWidths[charWidths.length-i-1]=sw;
                }
                double[] gapArray = currentText.getKerningArray();
                for( int i=0;i<gapArray.length/2;i++)
                {
                    double sw = gapArray[i];
                    gapArray[i]=gapArray[gapArray.length-i-1];
                    gapArray[gapArray.length-i-1]=sw;
                }
                // Moves kerning entries 2 and up one place to the right and keeps entries 0 and 1.
                // For example, reversed [d, c, b, a] becomes [d, c, c, b].
                for( int i=gapArray.length-1;i>1;i--)
                {
                    gapArray[i]=gapArray[i-1];
                }
                // The neutral and digit reorders receive fresh zero arrays as gap arrays, so their
                // swaps move widths but leave the shifted kerning as it is.
                pdfString = reorderNeutral( pdfString, charWidths, new double[gapArray.length] );
                pdfString = reorderDigits( pdfString, charWidths, new double[gapArray.length] );
                
                int spacesCount = 0;
                for( int i=0; i<pdfString.length(); i++ )
                {
                    if( TextModuleUtils.isWhitespace( pdfString.charAt( i ) ) )
                    {
                        spacesCount++;
                    }
                    else
                    {
                        break;
                    }
                }
                // Leading whitespace left by the reversal is cut off, and widths and kerning are
                // trimmed by the same count so they stay aligned.
                if( spacesCount != 0 )
                {
                    // Delete spaces in the beginning and cut arrays
                    pdfString = pdfString.substring( spacesCount );
                    charWidths = Arrays.copyOfRange( charWidths, spacesCount, charWidths.length );
                    gapArray = Arrays.copyOfRange( gapArray, spacesCount,gapArray.length  );
                }
                
                currentText.setText( pdfString );
                currentText.setCharWidths( charWidths );
                currentText.setKerning( gapArray );

                tempList.add( currentText );
                boolean filterBreakIterator = true;
                if( PdfcSession.hasSession() )
                {
                    // The break iterator is used unless the session property
                    // "filter.nobreakiterator" is exactly "true"; without a session it is always
                    // used.
                    filterBreakIterator = !"true".equals( PdfcSession.getSession().getSessionProperties().getProperty( "filter.nobreakiterator" ) ); //$NON-NLS-1$ //$NON-NLS-2$
                }

                // Splits the reordered text into word elements, which then go into wordElements.
                TextModuleUtils.convertText( 0, tempList, wordElements, new TextModuleUtils.StyleState(), null, filterBreakIterator );

                DrawableElement currentElem = wordElements.get( wordElements.size() - 1 );
                // Difference between the right edge of the last word and the right edge of the
                // whole text; it is passed to BidiSortFilter.swapElementsBounds along with the
                // words.
                double diff = currentElem.getX() + currentElem.getBounds().getWidth() - ( currentText.getX() + currentText.getBounds().getWidth() );

                BidiSortFilter.swapElementsBounds( 0, wordElements.size() - 1, wordElements, diff );
                
                // Each word gets a start point at its current position and its own copy of its
                // bounds, and is then appended to the page list; the paragraph and insertIndex are
                // not used on this path.
                for( DrawableElement elem : wordElements )
                {
                    ( (WordElement)elem ).setStartPointX( new Point2D.Double( elem.getX(), elem.getY() ) );
                    Rectangle2D oldBounds = elem.getBounds();
                    Rectangle2D.Double bounds = new Rectangle2D.Double( oldBounds.getX(), oldBounds.getY(), oldBounds.getWidth(), oldBounds.getHeight() );
                    ( (WordElement)elem ).setBounds( bounds );
                    elementList.addDrawableElement( elem );
                }
            }
            else
            {
                // Left-to-right text goes back to the position where its run began, if that index
                // is still inside the page list; otherwise it is appended.
                if( insertIndex >= 0 && insertIndex < elementList.getList().size() )
                {
                    elementList.getList().add( insertIndex, currentText );
                }
                else
                {
                    elementList.addDrawableElement( currentText );
                }
            }
            // Clearing both fields marks that no text is pending; callers test currentText for
            // null.
            currentText = null;
            insertIndex = -1;
            
        }
        
        private String reorderNeutral( String pdfString, double[] charWidthsSwap, double[] gapArraySwap)
        {
            // Covers the whole string.
            return reorderNeutralRange( pdfString, charWidthsSwap, gapArraySwap, 0, pdfString.length() );
        }
        
        /**
         * Reverses each longest run of neutral characters within [start, end), leaving comma,
         * period, space, slash and double quote out of the runs. Widths and gaps move with their
         * characters.
         */
        private String reorderNeutralRange( String pdfString, double[] charWidthsSwap, double[] gapArraySwap, int start, int end)
        {
            char[] pdfArr = pdfString.toCharArray();
            int rangeStart = -1;
            int rangeEnd = -1;
            for( int i=start; i < end; i++ )
            {
                if(  BidiString.isNeutralType( pdfArr[i] ) && pdfArr[i] != ',' 
                  && pdfArr[i] != '.' && pdfArr[i] != ' ' && pdfArr[i] != '/' 
                  && pdfArr[i] != '\"' )
                {
                    if( rangeStart == -1 ) 
                    {
                        rangeStart = i;
                    }
                    rangeEnd = i;
                }
                else if( rangeStart != -1 )
                {
                    reverseRange( pdfArr, rangeStart, rangeEnd, charWidthsSwap, gapArraySwap );
                    rangeStart = -1;
                    rangeEnd = -1;
                }
            }
            if( rangeStart != -1 ) 
            {
                reverseRange( pdfArr, rangeStart, rangeEnd, charWidthsSwap, gapArraySwap );
            }
            return new String( pdfArr );
        }
        
        /**
         * Reverses each longest run of digits, '/' and '.' back into reading order; then neutral
         * runs inside it are reordered again. For example, "12.5", reversed to "5.21" by
         * flushText, comes back as "12.5".
         */
        private String reorderDigits( String pdfString, double[] charWidthsSwap, double[] gapArraySwap)
        {
            char[] pdfArr = pdfString.toCharArray();
            int rangeStart = -1;
            int rangeEnd = -1;
            for( int i=0; i < pdfArr.length; i++ )
            {
                if( Character.isDigit( pdfArr[i] ) || pdfArr[i] == '/' || pdfArr[i] == '.' )
                {
                    if( rangeStart == -1 ) 
                    {
                        rangeStart = i;
                    }
                    rangeEnd = i;
                }
                else if( rangeStart != -1 )
                {
                    reverseRange( pdfArr, rangeStart, rangeEnd,charWidthsSwap, gapArraySwap );
                    pdfArr = reorderNeutralRange( new String( pdfArr ), charWidthsSwap, gapArraySwap, rangeStart, rangeEnd + 1 ).toCharArray();
                    rangeStart = -1;
                    rangeEnd = -1;
                }
            }
            if( rangeStart != -1 ) 
            {
                reverseRange( pdfArr, rangeStart, rangeEnd,charWidthsSwap, gapArraySwap );
                pdfArr = reorderNeutralRange( new String( pdfArr ), charWidthsSwap, gapArraySwap, rangeStart, rangeEnd + 1 ).toCharArray();
            }
            return new String( pdfArr );
        }
        
        /**
         * Swaps the outer pair and recurses inward, so the recursion depth is about half the run
         * length; a range of one character or an empty range is left as it is.
         */
        private void reverseRange( char[] pdfArray, int start, int end, double[] charWidthsSwap, double[] gapArraySwap )
        {
            if( start >= end )
            {
                return;
            }
            char swap = pdfArray[start];
            pdfArray[start] = pdfArray[end];
            pdfArray[end] = swap;
            double t=charWidthsSwap[start];
            charWidthsSwap[start] = charWidthsSwap[end];
            charWidthsSwap[end] = t;
            double temp = gapArraySwap[start];
            gapArraySwap[start] = gapArraySwap[end];
            gapArraySwap[end] = temp;
            reverseRange( pdfArray, start + 1, end - 1,charWidthsSwap, gapArraySwap );
        }
        
        /**
         * Only strings with Arabic characters are changed; other right-to-left strings come back
         * unchanged, with their arrays untouched.
         */
        private String stripArabicOptional( String pdf_string, double[] charWidths, double[] gapArray )
        {
            if( BidiString.hasArabicCharacters( pdf_string ) )
            {
                HashSet<Character> arabicChar = new HashSet<>();
                for( int i = 0; i < pdf_string.length(); i++ )
                {
                    if( BidiString.isArabicOptionalCharacter( pdf_string.charAt( i ) ) )
                    {
                        arabicChar.add( pdf_string.charAt( i ) );
                        // The -1 entries are markers that addTextElement skips when it compacts
                        // the arrays.
                        charWidths[i] = -1;
                        if( gapArray != null )
                        {
                            gapArray[i] = -1;
                        }
                    }
                }
                String strippedString = pdf_string;
                for( Character rm : arabicChar )
                {
                    // Each distinct optional character is removed everywhere in the string with a
                    // one-character regex class.
                    strippedString = strippedString.replaceAll( "["+rm+"]", "" );
                }
                return strippedString;
            }
            return pdf_string;
        }

        /**
         * Joins two texts of one line into a new element with the left one's font, size and
         * paints, and with label left followed by right.
         */
        private TextElement mergeText( TextElement left, TextElement right )
        {
            FontInfo fontInfo = left.getFontInfo();
            float fontSize = left.getFontSize();
            String s1 = left.getLabel();
            String s2 = right.getLabel();
            String label = s1 + s2;
            double[] matrix;
            matrix = left.getX() < right.getX() ? left.getTransformMatrix() : right.getTransformMatrix();
            AffineTransform transform = new AffineTransform( left.getX() < right.getX() ? left.getTransformMatrix() : right.getTransformMatrix() );
            // Of the two parts, the transform of the one with the smaller x is used, reduced to
            // its translation and the sign of its vertical scale; any horizontal scale is dropped.
            transform = new AffineTransform( 1, 0, 0, matrix[3] < 0.0 ? -1 : 1, matrix[4], matrix[5] );
            Paint fillPaint = left.getFillPaint();
            Paint strokePaint = left.getStrokePaint();
            double[] charWidths1 = left.getCharacterWidths();
            double[] charWidths2 = right.getCharacterWidths();
            // Because the scale is dropped, each part's widths are multiplied by its own
            // horizontal scale entry. For example, left widths [5, 5] at scale 2 and right [4] at
            // scale 1 give [10, 10, 4].
            if(left.getTransformMatrix()[0] != 1)
            {
                double scalar = left.getTransformMatrix()[0];
                for(int i=0;i<charWidths1.length;i++)
                {
                    charWidths1[i] *= scalar;
                }
            }
            if(right.getTransformMatrix()[0] != 1)
            {
                double scalar = right.getTransformMatrix()[0];
                for(int i=0;i<charWidths2.length;i++)
                {
                    charWidths2[i] *= scalar;
                }
            }
            double[] charWidths = concatArrays( charWidths1, charWidths2 );
            double[] kerning = null;
            double[] kerning1 = left.getKerningArray();
            double[] kerning2 = right.getKerningArray();
            // Kerning exists only if one side has it; the side without kerning gets zeros, and the
            // right part starts right after the left part's character count.
            if(kerning1!=null || kerning2!=null)
            {
                kerning = new double[left.getCharacterWidths().length+right.getCharacterWidths().length];
                if(kerning1!=null)
                    System.arraycopy( kerning1, 0, kerning, 0, left.getCharacterWidths().length );
                if(kerning2!=null)
                    System.arraycopy( kerning2, 0, kerning, left.getCharacterWidths().length,kerning2.length );
            }
            return new TextElement( fontInfo, fontSize, transform, label, fillPaint, strokePaint, charWidths, kerning, false, nextElementId() );
        }

        private double[] concatArrays( double[] arr1, double[] arr2 )
        {
            double[] arr = new double[arr1.length + arr2.length];
            System.arraycopy( arr1, 0, arr, 0, arr1.length );
            System.arraycopy( arr2, 0, arr, arr1.length, arr2.length );
            return arr;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addShapeElement( boolean isClip, int pageIndex, Point2D offset, Shape shape, BasicStroke stroke, Paint strokePaint, Paint fillPaint )
        {
            // Shapes honour the current structure through addElement, like images, annotations and
            // controls.
            addElement( new ShapeElement( isClip, pageIndex, offset, shape, stroke, strokePaint, fillPaint, nextElementId() ) );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addImageElement( SerializableImage image, AffineTransform bt, Shape clip, int pageIndex, boolean isType3Glyph )
        {
            // Inside a PDFC session the image is also put in the session store, and the element
            // gets the returned reference; otherwise the reference stays null.
            Object imageRef = null;
            if( SessionLocator.exists() && ( SessionLocator.getCurrent() instanceof PdfcSession ) )
            {
                imageRef = PdfcSession.getStoreMapFromSession().putImage( image );
            }
            ImageElement element = new ImageElement( image, imageRef, bt, clip, pageIndex, isType3Glyph, nextElementId() );
            // Images are marked as y-inverted.
            element.setyInverted( true );
            addElement( element );
        }

        /**
         * Add the element to the current structure or, if there is none, to the page.
         * 
         * @param newElement the element to add
         */
        private void addElement( DrawableElement newElement )
        {
            // Texts in paragraph mode do not pass through here; they are put into the page list or
            // into paragraphs directly.
            if( currentStructure != null )
            {
                currentStructure.getChildren().add( newElement );
            }
            else
            {
                pageContext.getElementList().addDrawableElement( newElement );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addAnnotationElement( PDFObject annotationObj, PDFPage page, PDFDecrypter decrypter, CacheAccess cacheAccess )
        {
            // A broken annotation is logged as a warning and skipped, so the rest of the page
            // still loads.
            try
            {
                addElement( new PdfAnnotation( annotationObj, page, decrypter, cacheAccess, this, fontInfoCache, nextElementId() ) );
            }
            catch( PDFParseException ex )
            {
                PDFParser.LOGGER.warn( "Could not add AnnotationElement '" + ex + "'" );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addControl( ControlData data )
        {
            // Control data the factory cannot handle yields null and is ignored.
            ControlElement element = ControlFactory.create( data, nextElementId() );
            if( element == null )
            {
                return;
            }
            // The y axis is flipped: the page height minus the control's bottom edge. For example,
            // a page of height 842 with a control at y 100 and height 20 gives y 722.
            element.setY( pageContext.getBounds().getHeight() - element.getBounds().getY() - element.getBounds().getHeight() );
            addElement( element );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setCrystalReportsExport( boolean crystalReports )
        {
            fontInfoCache.setCrystalReportsExport( crystalReports );
        }

        /**
         * Flush the pending text and close the open paragraph and structures of the current page.
         */
        public void finishPage()
        {
            // Direction counters are reset only here, so they count over the whole page up to this
            // flush.
            if( currentText != null )
            {
                flushText();
                rtlCharCount = 0;
                ltrCharCount = 0;
            }
            if(currentParagraph != null)
            {
                // The last paragraph gets bounds joined from all its children.
                currentParagraph.setBounds( LocationUtils.getJoinedBounds( currentParagraph.getChildren() ) );
                currentParagraph = null;
            }
            if(structureStack != null)
            {
                // Each call removes the innermost entry, so the loop closes every open tag from
                // inside out and then ends.
                while( !structureStack.isEmpty() )
                {
                    endStructureElement( structureStack.peekLast().type );
                }
            }
        }

        @Override
        public void startStructureElement( StructureType structureType )
        {
            // The stack stays null in this mode, which also keeps finishPage and
            // endStructureElement inert.
            if( !useStructure )
            {
                return; // structure is only used if filters are set to original order
            }
            // An open paragraph is closed: the page list is serialized through a temporary Block
            // with a dummy id, and the list contents are replaced by the result.
            if( currentParagraph != null )
            {
                updateBounds( currentParagraph );
                List<DrawableElement> elements = pageContext.getElementList().getList();
                ArrayList<DrawableElement> newList = new ArrayList<>( elements.size() );
                new StructureElement( ElementType.Block, null, elements, pageIndex, ElementID.DUMMY ).serialize( newList );
                elements.clear();
                elements.addAll( newList );
                currentParagraph = null;
            }
            if( structureStack == null )
            {
                structureStack = new LinkedList<>();
            }
            ElementType elementType = structureTypeMap.get( structureType );
            StructureElement element = null;
            if( elementType != null )
            {
                // A nested tag of the same element type does not open a new element, so a P inside
                // a Div-less H1 adds its children to the H1's Paragraph and gets a null entry.
                if( currentStructure == null || currentStructure.getType() != elementType )
                {
                    // start a new structure unless the current one has the same type
                    currentStructure = new StructureElement( elementType, null, new ArrayList<>(), pageIndex, nextElementId() );
                    element = currentStructure;
                }
            }
            // Every start pushes exactly one entry, mapped or not, so starts and ends stay paired
            // on the stack.
            structureStack.add( new StructureEntry( structureType, element ) );
        }

        @Override
        public void endStructureElement( StructureType structureType )
        {
            if( structureStack == null || !useStructure )
            {
                return;
            }
            // Always removes the innermost entry; the type passed in is not compared with it.
            StructureEntry entry = structureStack.pollLast();
            if( entry == null || entry.element == null )
            {
                return;
            }
            // find the previous structure element to continue the children
            Iterator<StructureEntry> it = structureStack.descendingIterator();
            StructureElement current = null;
            while( it.hasNext() )
            {
                StructureEntry structureEntry = it.next();
                if( structureEntry.element != null )
                {
                    current = structureEntry.element;
                    break;
                }
            }
            currentStructure = current;
            // the element is complete
            if( entry.element.getChildren().size() > 0 )
            {
                updateBounds( entry.element );
                addElement( entry.element );
            }
        }

        /**
         * Update the bounds for this structure element.
         * 
         * @param element element to update bounds of
         */
        private void updateBounds( StructureElement element )
        {
            // Tries getJoinedBounds with the true flag first; if that gives null and there are
            // children, it falls back to the plain join. If both give null, the old bounds stay.
            List<DrawableElement> list = element.getChildren();
            Rectangle2D bounds = LocationUtils.getJoinedBounds( list, true );
            if( bounds == null )
            {
                if( list.size() > 0 )
                {
                    bounds = LocationUtils.getJoinedBounds( list );
                }
            }
            if( bounds != null )
            {
                element.setBounds( bounds );
            }
        }
    }

    /**
     * Cache access that forwards generated fonts, stores images in the image cache and derives fonts.
     *
     */
    private static class FontCacheAccess implements CacheAccess
    {

        private FontGenerationListener fontListener;

        private FontInfoCache fontInfoCache;

        private SerializableImageCache imageCache;

        /**
         * Maps a content-based key to the reference the image cache returned, so equal images of
         * this document are stored only once.
         */
        private Map<ImageCacheKey, Object> imageKeys = new HashMap<>();

        /**
         * @param fontListener listener notified about generated fonts, can be null
         * @param fontInfoCache cache used to derive fonts
         * @param imageCache cache to store images in, can be null
         */
        public FontCacheAccess( FontGenerationListener fontListener, FontInfoCache fontInfoCache, SerializableImageCache imageCache )
        {
            this.fontListener = fontListener;
            this.fontInfoCache = fontInfoCache;
            this.imageCache = imageCache;
        }

        @Override
        public void fontGenerated( Font font, byte[] fontData, Map<Character, char[]> cmap )
        {
            if( fontListener != null )
            {
                fontListener.fontGenerated( font, fontData, cmap );
            }
        }

        @Override
        public Object putImage( SerializableImage image )
        {
            if( imageCache != null )
            {
                // The lookup key keeps its image, so equals can compare pixels against a stored
                // entry, which only has its cache reference.
                ImageCacheKey key = new ImageCacheKey( image, imageCache );
                Object imageRef = imageKeys.get( key );
                if( imageRef == null )
                {
                    // Stored only on a miss; the key then drops its image and keeps the reference.
                    imageRef = imageCache.putImage( image );
                    key.setStoredKey( imageRef );
                    imageKeys.put( key, imageRef );
                }
                return imageRef;
            }
            // With no image cache, images are not stored and the reference is null.
            return null;
        }

        @Override
        public SerializableImage getImage( Object imageRef )
        {
            if( imageCache != null )
            {
                return imageCache.getImage( imageRef );
            }
            return null;
        }

        @Override
        public Font deriveFont( Font font, HashMap<TextAttribute, Object> map )
        {
            return fontInfoCache.deriveFont( font, map );
        }
    }

    /**
     * Implements a key for image cache look up.
     *
     */
    public static class ImageCacheKey
    {

        /**
         * Raster buffer and sample model classes are recorded only when the raster has no parent.
         */
        private Class<? extends DataBuffer> rasterBufferClass;

        private Class<? extends SampleModel> sampleModelClass;

        private ColorModel colorModel;

        private int width;

        private int height;

        private int hash;

        /**
         * Three pixels on the diagonal at a quarter, a half and three quarters. For example, a
         * 100x50 raster samples (25,12), (50,25) and (75,37).
         */
        private int[] samplePixel1;

        private int[] samplePixel2;

        private int[] samplePixel3;

        /**
         * Reference returned by the image cache; set after storing, and then the image field is
         * dropped.
         */
        private Object storedKey;

        private SerializableImageCache imageCache;

        private SerializableImage image;

        /**
         * 
         * @param image image to create key for
         * @param imageCache If the key contains a reference to a stored image in the cache, this cache is used to get
         *            the image for full comparisson. If no stored key is set the image is needed.
         */
        public ImageCacheKey( SerializableImage image, SerializableImageCache imageCache )
        {
            this.image = image;
            this.imageCache = imageCache;
            Image img = image.getImage();
            if( img instanceof BufferedImage )
            {
                BufferedImage bimage = (BufferedImage)img;
                WritableRaster raster = bimage.getRaster();
                if( raster.getParent() == null )
                {
                    rasterBufferClass = raster.getDataBuffer().getClass();
                    sampleModelClass = raster.getSampleModel().getClass();
                }
                colorModel = bimage.getColorModel();

                int w = raster.getWidth();
                int h = raster.getHeight();
                samplePixel1 = raster.getPixel( w / 4, h / 4, (int[])null );
                samplePixel2 = raster.getPixel( w / 2, h / 2, (int[])null );
                samplePixel3 = raster.getPixel( w * 3 / 4, h * 3 / 4, (int[])null );

                // Only buffered images contribute pixel samples; for other images, the hash rests
                // on size alone.
                hash += Arrays.hashCode( samplePixel1 ) + Arrays.hashCode( samplePixel2 ) + Arrays.hashCode( samplePixel3 );
            }
            width = image.getWidth();
            height = image.getHeight();
            // Combines size, raster classes and color model; int overflow in the size term only
            // wraps the hash value.
            hash += ( width << 16 ) * height + ( rasterBufferClass != null ? rasterBufferClass.hashCode() : 0 ) + ( sampleModelClass != null ? sampleModelClass.hashCode() : 0 ) + ( colorModel != null ? colorModel.hashCode() : 0 );
        }

        /**
         * set stored key and release image to reduce memory consumption.
         * 
         * @param key key from image cache
         */
        public void setStoredKey( Object key )
        {
            this.storedKey = key;
            // After this, equals gets this key's image from the cache through the stored
            // reference.
            image = null;
        }

        @Override
        public int hashCode()
        {
            return hash;
        }

        @Override
        public boolean equals( Object other )
        {
            if( !( other instanceof ImageCacheKey ) )
            {
                return false;
            }
            ImageCacheKey usedImageKey = (ImageCacheKey)other;
            // Cheap checks come first: size, raster classes, color model and the three samples,
            // before any raw data is loaded.
            if( width != usedImageKey.width || height != usedImageKey.height )
            {
                return false;
            }
            if( !Objects.equals( rasterBufferClass, usedImageKey.rasterBufferClass ) || !Objects.equals( sampleModelClass, usedImageKey.sampleModelClass ) || !Objects.equals( colorModel, usedImageKey.colorModel ) )
            {
                return false;
            }
            if( !Objects.deepEquals( samplePixel1, usedImageKey.samplePixel1 ) || !Objects.deepEquals( samplePixel2, usedImageKey.samplePixel2 ) || !Objects.deepEquals( samplePixel3, usedImageKey.samplePixel3 ) )
            {
                return false;
            }
            // The other key must carry a stored reference, because its image is always loaded from
            // the cache; this key uses its own image if it still holds one.
            SerializableImage image1 = image != null ? image : imageCache.getImage( storedKey );
            SerializableImage image2 = imageCache.getImage( usedImageKey.storedKey );
            if( image1 == null || image2 == null )
            {
                // Without both images, the keys count as different, so the image gets stored again
                // instead of being wrongly reused.
                return false;// assume not equal if data is unknown.
            }
            byte[] data1 = image1.getRawData();
            byte[] data2 = image2.getRawData();
            if( data1.length != data2.length )
            {
                return false;
            }
            // Equal only when the raw byte arrays have the same length and content.
            return Arrays.equals( data1, data2 );
        }
    }
}
