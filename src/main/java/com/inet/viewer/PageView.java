/*
 * Displays one report page as a Swing component. setContent parses the page data with a Painter
 * that has no graphics, collecting the settings, text runs and link or tooltip clips. RefreshTask
 * later parses the same data again with a graphics, rendering an image at the current zoom on the
 * owner's paint worker. Page coordinates are twips, with 15 twips to a pixel at zoom 1. pageData,
 * textContent and image are volatile because the worker uses them off the event thread. setContent
 * wakes waiters on this view once the text runs exist.
 */
package com.inet.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Shows one page of a report document. It loads the page data, collects the text runs for selection and search and
 * the links of the page, and renders the page for the current zoom factor into an image on the paint worker.
 */
class PageView extends JComponent implements Comparable<PageView> {

    /** The cursor over a link while text is selected. */
    static final Cursor SELECTION_CURSOR = Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR );

    /**
     * Blue at 30 percent opacity, so highlighted text stays readable underneath.
     */
    private static final Color HIGHLIGHT_COLOR = new Color( 0f, 0f, 0.6f, 0.3f );

    private final ReportScrollPane owner;

    private final ReportDocument document;

    private final int pageNumber;

    /**
     * Null until the page is loaded and again after setContent(null); the paint worker reads it,
     * so it is volatile.
     */
    private volatile byte[] pageData;

    private volatile PageDetails textContent;

    private ViewerSettings settings;

    /**
     * Replaced as a whole list on each setContent rather than edited in place; findClip reads the
     * reference once and walks that list.
     */
    private List<PageClip> clips = new ArrayList<PageClip>();

    private final List<TextRun> selectedRuns = new ArrayList<TextRun>();

    private final List<TextRun> highlightedRuns = new ArrayList<TextRun>();

    private volatile BufferedImage image;

    /**
     * The zoom factor the current image was rendered for; updateView renders again when it differs
     * from the owner's zoom.
     */
    private float imageZoom;

    /**
     * Gate for startRendering: a page not marked as required is never loaded or rendered by it.
     */
    private volatile boolean required;

    /**
     * True until setLoadingVisible(false); while there is no image, it makes paintComponent show
     * the loading text.
     */
    private boolean loadingVisible = true;

    private boolean hyperlinksEnabled;

    /**
     * Renders the page image for the current zoom factor; runs on the paint worker.
     */
    class RefreshTask implements Runnable {
        @Override
        public void run() {
            // The volatile data is read once, so a concurrent setContent(null) cannot null it in
            // the middle of painting.
            byte[] data = pageData;
            // The zoom is captured at the start; if it changes during rendering, imageZoom will
            // not match, and the next updateView renders again.
            float zoom = owner.getZoomFactor();
            // The settings come from the first parse in setContent. Without them the page size is
            // unknown, so nothing is rendered.
            if( data == null || settings == null ) {
                return;
            }
            // Twips to pixels: a page 12000 twips wide at zoom 1.5 gives 12000 * 1.5 / 15 = 1200
            // pixels. The floor of 1 keeps BufferedImage from rejecting a zero size.
            int width = Math.max( 1, (int)( pageWidth( settings ) * zoom / 15 ) );
            int height = Math.max( 1, (int)( pageHeight( settings ) * zoom / 15 ) );
            BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
            Graphics2D g = img.createGraphics();
            g.setColor( Color.WHITE );
            g.fillRect( 0, 0, width, height );
            // Uses the same factor as the image size, so the Painter can draw in twips and fill
            // the image exactly.
            g.scale( zoom / 15, zoom / 15 );
            try {
                new Painter( document, g ).paint( data );
            } catch( Throwable t ) {
                Log2.printStackTrace( t );
            } finally {
                g.dispose();
            }
            // The image is published only after drawing has finished, so paintComponent never
            // shows a half-drawn image; repaint may be called from the worker thread.
            image = img;
            imageZoom = zoom;
            repaint();
        }
    }

    /**
     * Creates the view of a page.
     * @param owner the scroll pane that shows the page
     * @param document the report document
     * @param pageNumber the page number, starting with 1
     */
    PageView( ReportScrollPane owner, ReportDocument document, int pageNumber ) {
        this.owner = owner;
        this.document = document;
        this.pageNumber = pageNumber;
        setOpaque( false );
        // Without a display size from the owner, the view keeps Swing's default sizes until
        // updateView sets one.
        if( owner.getDisplayPageSize() != null ) {
            setPreferredSize( owner.getDisplayPageSize() );
            setMinimumSize( owner.getDisplayPageSize() );
            setMaximumSize( owner.getDisplayPageSize() );
        }
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed( MouseEvent e ) {
                // Presses, releases and drags are converted to the canvas, so the owner's
                // listeners see positions in one coordinate space whichever page the mouse is
                // over.
                owner.getMouseListener().mousePressed( toCanvas( e ) );
            }

            @Override
            public void mouseReleased( MouseEvent e ) {
                owner.getMouseListener().mouseReleased( toCanvas( e ) );
            }

            @Override
            public void mouseClicked( MouseEvent e ) {
                // A click on an enabled link opens it and is not forwarded; any other click goes
                // to the owner's listener.
                PageClip clip = findLink( e );
                if( clip != null ) {
                    openLink( clip );
                } else {
                    owner.getMouseListener().mouseClicked( toCanvas( e ) );
                }
            }

            @Override
            public void mouseDragged( MouseEvent e ) {
                owner.getDragListener().mouseDragged( toCanvas( e ) );
            }

            @Override
            public void mouseMoved( MouseEvent e ) {
                PageClip clip = findClip( e );
                // The tooltip comes from whatever clip is under the mouse, whether or not
                // hyperlinks are enabled. The hand cursor shows only over a link that can be
                // clicked; otherwise the owner's mode decides the cursor.
                setToolTipText( clip == null ? null : clip.toolTip );
                setCursor( findLink( e ) != null ? Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) : owner.getCursorForMode() );
            }
        };
        addMouseListener( mouse );
        addMouseMotionListener( mouse );
    }

    /**
     * Converts a mouse event of this view into the coordinates of the canvas of the scroll pane.
     */
    private MouseEvent toCanvas( MouseEvent e ) {
        return SwingUtilities.convertMouseEvent( this, e, owner.getCanvas() );
    }

    /**
     * @return the clip under the mouse, or null
     */
    private PageClip findClip( MouseEvent e ) {
        float zoom = owner.getZoomFactor();
        // The 1 pixel offset undoes the border at which paintComponent draws the page: at zoom 2,
        // a mouse at (101, 51) maps to (750, 375) twips.
        int x = (int)( ( e.getX() - 1 ) * 15 / zoom );
        int y = (int)( ( e.getY() - 1 ) * 15 / zoom );
        List<PageClip> list = clips;
        // Searched from the last clip back, so where clips overlap, the one read later from the
        // page data wins.
        for( int i = list.size() - 1; i >= 0; i-- ) {
            if( list.get( i ).contains( x, y ) ) {
                return list.get( i );
            }
        }
        return null;
    }

    /**
     * @return the hyperlink under the mouse if hyperlinks are enabled, or null
     */
    private PageClip findLink( MouseEvent e ) {
        PageClip clip = findClip( e );
        // Only clips with a URL count as links, and none count while hyperlinks are disabled.
        return hyperlinksEnabled && clip != null && clip.url != null ? clip : null;
    }

    /**
     * Opens the URL of a link with the viewer listener.
     */
    private void openLink( PageClip clip ) {
        try {
            // Errors from the listener are handed to the owner instead of escaping the mouse
            // handler.
            owner.getReportViewer().getHost().getViewerEventListener().openUrl( clip.url.toExternalForm(), null );
        } catch( Exception ex ) {
            owner.handleError( ex );
        }
    }

    /**
     * @return the page number, starting with 1
     */
    int getPageNumber() {
        return pageNumber;
    }

    /**
     * @return the loaded page data, or null
     */
    byte[] getPageData() {
        return pageData;
    }

    /**
     * Sets the page data. The text runs, links and page settings are read from it; null clears the page.
     * @param data the page data or null
     */
    void setContent( byte[] data ) {
        // Dropping the image first means the view never shows a rendering of older data once new
        // data arrives.
        image = null;
        if( data == null ) {
            pageData = null;
            textContent = null;
            clips = new ArrayList<PageClip>();
            return;
        }
        // A Painter without graphics only reads the records: it collects the settings, clips and
        // text runs for this page number without drawing anything.
        Painter painter = new Painter( document, null );
        painter.page = pageNumber;
        painter.paint( data );
        // The fields are set together under the view's lock, and waiters in waitForTextRuns are
        // woken. pageData is written after settings, so a worker that reads pageData first also
        // sees the settings.
        synchronized( this ) {
            settings = painter.settings;
            clips = painter.clips;
            pageData = data;
            textContent = painter.details;
            notifyAll();
        }
        // A page without a settings record leaves the owner's page size unchanged and is not
        // rendered from here.
        if( settings != null ) {
            final Dimension size = new Dimension( pageWidth( settings ) / 15, pageHeight( settings ) / 15 );
            // The owner's page size and this view's size are Swing state, so they are updated on
            // the event dispatch thread, which then asks for rendering at the current zoom.
            SwingUtilities.invokeLater( new Runnable() {
                @Override
                public void run() {
                    owner.setPageSize( size );
                    updateView( false );
                }
            } );
        }
    }

    /**
     * @param required whether the page has to be rendered
     */
    void setRequired( boolean required ) {
        this.required = required;
    }

    /**
     * Loads the page data if the page is required and has none yet, and renders it.
     * @param refresh true to request the data of the refreshed report
     */
    void startRendering( boolean refresh ) {
        if( !required ) {
            return;
        }
        // refresh forces a new load even when data exists. The load runs on the calling thread,
        // and its errors go to the owner's handler.
        if( pageData == null || refresh ) {
            load( refresh );
        }
        // Rendering is queued only when loading produced data; a failed load leaves the page
        // blank.
        if( pageData != null ) {
            owner.getPaintWorker().enqueue( new RefreshTask() );
        }
    }

    /**
     * Stops the rendering of this page.
     * @param clear true to drop the page data too
     */
    void stopRendering( boolean clear ) {
        // Clearing required makes later startRendering calls do nothing until setRequired(true) is
        // called.
        required = false;
        if( clear ) {
            setContent( null );
        }
    }

    /**
     * Loads the page data from the document.
     * @param refresh true to request the data of the refreshed report
     */
    void load( boolean refresh ) {
        try {
            // A ReportException leaves the previous content as it was, because setContent is never
            // reached.
            setContent( refresh ? document.refreshPageData( pageNumber ) : document.getPageData( pageNumber ) );
        } catch( ReportException e ) {
            owner.handleError( e );
        }
    }

    /**
     * Shows or hides the loading state of this page. Hiding it loads the page data first if there is none yet.
     * @param visible true while the page is loading
     */
    void setLoadingVisible( boolean visible ) {
        // Hiding the loading state loads the page and queues its rendering when it has no data
        // yet; page numbers below 1 are skipped.
        if( !visible && pageData == null && pageNumber > 0 ) {
            load( false );
            if( pageData != null ) {
                owner.getPaintWorker().enqueue( new RefreshTask() );
            }
        }
        loadingVisible = visible;
        repaint();
    }

    /**
     * Updates the size of this view and renders the page again if its image does not fit the zoom factor.
     * @param load true if the page may be rendered now
     */
    void updateView( boolean load ) {
        Dimension size = owner.getDisplayPageSize();
        if( size != null ) {
            setPreferredSize( size );
            setMinimumSize( size );
            setMaximumSize( size );
            setSize( size );
        }
        // Rendering is queued when there is data and the image is missing or was made for another
        // zoom; while the owner has no paint worker, nothing is queued.
        if( pageData != null && ( image == null || imageZoom != owner.getZoomFactor() ) && owner.getPaintWorker() != null ) {
            owner.getPaintWorker().enqueue( new RefreshTask() );
        }
        repaint();
    }

    /**
     * Applies a new zoom factor.
     * @param zoom the zoom factor
     */
    void setZoomFactor( float zoom ) {
        // updateView reads the new zoom from the owner and queues rendering when the image's zoom
        // no longer matches.
        updateView( false );
    }

    /**
     * Drops the rendered image, for example after the page size has changed.
     */
    void releaseImage() {
        // Without an image, the next updateView queues a new rendering; until then, paintComponent
        // shows the loading text or a blank page.
        image = null;
    }

    /**
     * Paints the highlights again.
     */
    void refreshHighlights() {
        repaint();
    }

    /**
     * @return the text runs of the page, or null if the page is not loaded
     */
    PageDetails getTextContent() {
        return textContent;
    }

    /**
     * @return the text runs selected with the mouse
     */
    List<TextRun> getSelectedRuns() {
        return selectedRuns;
    }

    /**
     * @return the text runs of the current search hit
     */
    List<TextRun> getHighlightedRuns() {
        return highlightedRuns;
    }

    /**
     * Waits until the text runs of the page are read, loading the page data if it has not been loaded.
     * @throws InterruptedException if the thread was interrupted
     */
    void waitForTextRuns() throws InterruptedException {
        // Loading happens on the calling thread outside the lock, so setContent can take the lock
        // and notify.
        if( pageData == null ) {
            load( false );
        }
        synchronized( this ) {
            // The 500 ms timeout rechecks the owner's stop and cancel flags, so a page whose load
            // failed blocks only until rendering is stopped or loading is canceled.
            while( textContent == null && !owner.isRenderingStopped() && !owner.isLoadingCanceled() ) {
                wait( 500 );
            }
        }
    }

    /**
     * @return the page settings of the report, or null if the page is not loaded
     */
    ViewerSettings getPageSettings() {
        return settings;
    }

    /**
     * @return the page margins in twips
     */
    Insets getPageInsets() {
        ViewerSettings s = settings;
        if( s == null ) {
            return new Insets( 0, 0, 0, 0 );
        }
        // Insets takes top, left, bottom and right, in that order.
        return new Insets( s.getTopMargin(), s.getLeftMargin(), s.getBottomMargin(), s.getRightMargin() );
    }

    /**
     * @param enabled whether links can be clicked
     */
    void setHyperlinksEnabled( boolean enabled ) {
        hyperlinksEnabled = enabled;
    }

    @Override
    public int compareTo( PageView other ) {
        // Orders views by page number; Integer.compare avoids the overflow a subtraction could
        // cause.
        return Integer.compare( pageNumber, other.pageNumber );
    }

    @Override
    protected void paintComponent( Graphics graphics ) {
        // Works on a copy, so the translate, scale and color changes stay out of the caller's
        // graphics.
        Graphics2D g = (Graphics2D)graphics.create();
        // 3 pixels are kept for the gray shadow at the right and bottom; the white page starts at
        // (1, 1), inside the dark border drawn later.
        int width = getWidth() - 3;
        int height = getHeight() - 3;
        g.setColor( Color.GRAY );
        g.fillRect( 3, 3, width, height );
        g.setColor( Color.WHITE );
        g.fillRect( 1, 1, width, height );
        BufferedImage img = image;
        if( img != null ) {
            // The image is stretched to the current size, so after a zoom change the old image is
            // shown scaled until the new one is ready.
            g.drawImage( img, 1, 1, width, height, null );
        } else if( loadingVisible ) {
            g.setColor( Color.GRAY );
            g.drawString( com.inet.viewer.messages.Messages.getMsg( "loading" ), 10, 20 );
        }
        g.setColor( Color.DARK_GRAY );
        // Drawn after the page, so the border lies over the page edge.
        g.drawRect( 0, 0, width + 1, height + 1 );
        Area highlight = owner.getHighlight( pageNumber );
        if( !highlight.isEmpty() ) {
            // The highlight area is moved to the page origin at (1, 1) and scaled by 1/15 before
            // it is filled, with the translucent color over the page content.
            g.translate( 1, 1 );
            g.scale( 1 / 15.0, 1 / 15.0 );
            g.setColor( HIGHLIGHT_COLOR );
            g.fill( highlight );
        }
        g.dispose();
    }

    /**
     * @return the page width in twips
     */
    static int pageWidth( ViewerSettings s ) {
        // Printable width plus both margins: 9000 + 1440 + 1440 gives 11880 twips, which is 792
        // pixels at zoom 1.
        return s.getPrintableWidth() + s.getLeftMargin() + s.getRightMargin();
    }

    /**
     * @return the page height in twips
     */
    static int pageHeight( ViewerSettings s ) {
        return s.getPrintableHeight() + s.getTopMargin() + s.getBottomMargin();
    }

    /**
     * Reads the records of a page and paints them on a graphics in twips, if there is one. It also collects the
     * text runs, the links and the page settings of the page.
     */
    static class Painter extends BinaryResponse {

        private final ReportDocument document;

        private final Graphics2D g;

        /**
         * Anti-aliased with fractional metrics, matching the hints set on the graphics, so
         * measured advances match the drawn text.
         */
        private final FontRenderContext frc = new FontRenderContext( null, true, true );

        /**
         * Passed to Log2.loadCachedFont for each embedded font.
         */
        private final ArrayList<FontSpec> embedded = new ArrayList<FontSpec>();

        /**
         * Filled by font records in the order they are read; font selection records index into
         * this list.
         */
        private final ArrayList<Font> fonts = new ArrayList<Font>();

        private final ArrayList<Adornment> styles = new ArrayList<Adornment>();

        /**
         * Used until a font selection record picks one from fonts; sizes are in twips, like all
         * coordinates here.
         */
        private Font font = new Font( "SansSerif", Font.PLAIN, 200 );

        private Color fill = Color.BLACK;

        private Color stroke = Color.BLACK;

        private Adornment style = new Adornment();

        /**
         * The default line width for boxes whose style gives none; the line width record changes
         * it.
         */
        private int lineWidth = 15;

        /**
         * The page number stored in each text run; setContent sets it before parsing, and
         * RefreshTask leaves it at 0.
         */
        int page;

        /**
         * Null until a settings record has been read.
         */
        ViewerSettings settings;

        ArrayList<PageClip> clips = new ArrayList<PageClip>();

        PageDetails details = new PageDetails();

        /**
         * @param document the document to read embedded fonts from
         * @param g the graphics to paint on in twips, or null to only read the page
         */
        Painter( ReportDocument document, Graphics2D g ) {
            this.document = document;
            this.g = g;
            // Hints are set only when painting; a Painter that only reads has no graphics.
            if( g != null ) {
                g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
                g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
            }
        }

        /**
         * Reads and paints the page data.
         * @param pageData the data of the page
         */
        void paint( byte[] pageData ) {
            // The base class's parse reads the bytes stored in data; readTag below handles the
            // tags this class knows and passes the rest on.
            data = pageData;
            parse();
        }

        @Override
        protected boolean readTag( int tag ) {
            // The end of the current record's block, which the list records use to stop reading
            // entries.
            int end = blockStart + blockLength;
            switch( tag ) {
                // Settings record: page number, printable size, the four margins, orientation and
                // timestamp, in that order.
                case 6:
                    settings = new ViewerSettings();
                    settings.setPageNumber( readInt() );
                    settings.setPrintableWidth( readInt() );
                    settings.setPrintableHeight( readInt() );
                    settings.setLeftMargin( readInt() );
                    settings.setRightMargin( readInt() );
                    settings.setTopMargin( readInt() );
                    settings.setBottomMargin( readInt() );
                    settings.setOrientation( readInt() );
                    settings.setTimestamp( readLong() );
                    return true;
                case 10:
                    // Each entry starts with its type and a length. next is computed after the
                    // length is read, so the length counts from that point. Jumping to next skips
                    // entries other than type 13, and any fields that readFont does not read.
                    while( offset < end ) {
                        int type = readInt();
                        int next = readInt() + offset;
                        if( type == 13 ) {
                            readFont();
                        }
                        offset = next;
                    }
                    return true;
                case 12:
                    while( offset < end ) {
                        readInt();
                        int next = readInt() + offset;
                        // The int before the length is skipped; the eight ints become one style,
                        // kept in record order for the style selection index.
                        styles.add( new Adornment( readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt() ) );
                        offset = next;
                    }
                    return true;
                case 16:
                    int index = readInt();
                    // An index outside the list keeps the current font.
                    if( index >= 0 && index < fonts.size() ) {
                        font = fonts.get( index );
                    }
                    return true;
                case 17:
                    // The int is taken as ARGB with alpha, so a value with alpha 0 paints nothing.
                    fill = new Color( readFixedInt(), true );
                    return true;
                case 18:
                    stroke = new Color( readFixedInt(), true );
                    return true;
                case 19:
                    int styleIndex = readInt();
                    // An invalid index resets to a default style instead of keeping the current
                    // one, unlike the font selection.
                    style = styleIndex >= 0 && styleIndex < styles.size() ? styles.get( styleIndex ) : new Adornment();
                    return true;
                case 102:
                    lineWidth = readInt();
                    return true;
                case 29:
                    readLink();
                    return true;
                case 30:
                    int x = readInt(), y = readInt(), width = readInt(), height = readInt();
                    String toolTip = readString();
                    // Tooltip areas without text are not kept, so no clip from this record has an
                    // empty tooltip.
                    if( toolTip != null && toolTip.length() > 0 ) {
                        clips.add( new PageClip( x, y, width, height, toolTip ) );
                    }
                    return true;
                case 31:
                    readText();
                    return true;
                case 34:
                    drawBox( readInt(), readInt(), readInt(), readInt() );
                    return true;
                case 35:
                case 48:
                    // These rectangles are filled with the stroke color, not the fill color.
                    if( g != null ) {
                        g.setColor( stroke );
                        g.fill( new Rectangle2D.Float( readInt(), readInt(), readInt(), readInt() ) );
                    }
                    return true;
                case 47:
                    if( g != null ) {
                        int ix = readInt(), iy = readInt(), iw = readInt(), ih = readInt();
                        // One int between the bounds and the image bytes is read and not used.
                        readInt();
                        try {
                            g.drawImage( javax.imageio.ImageIO.read( new java.io.ByteArrayInputStream( readByteArray() ) ), ix, iy, iw, ih, null );
                        } catch( java.io.IOException e ) {
                            // A broken image ends the paint with an unchecked exception, which
                            // RefreshTask catches and logs.
                            throw new RuntimeException( e );
                        }
                    }
                    return true;
                case 45:
                    if( g != null ) {
                        Line2D line = new Line2D.Float( readInt(), readInt(), readInt(), readInt() );
                        int lineStyle = readInt();
                        // Style 0 means no line; for any other style, the next int is the width.
                        if( lineStyle != 0 ) {
                            g.setColor( fill );
                            // Lines use the fill color, while box borders use the stroke color.
                            g.setStroke( createStroke( lineStyle, readInt() ) );
                            g.draw( line );
                        }
                    }
                    return true;
                default:
                    return super.readTag( tag );
            }
        }

        /**
         * Reads a font record 13: name, style, size in twips, id of the embedded font and its glyph count.
         */
        private void readFont() {
            String name = readString();
            int fontStyle = readInt();
            int size = readInt();
            int id = readInt();
            int glyphs = readInt();
            Font base = null;
            // Only positive ids load an embedded font; a failure is logged and falls back to a
            // system font of the given name.
            if( id > 0 && document != null ) {
                try {
                    base = Log2.loadCachedFont( embedded, id, glyphs, document );
                } catch( Throwable t ) {
                    Log2.printStackTrace( t );
                }
            }
            if( base == null ) {
                // Size 1 is a placeholder; deriveFont below sets the real size and style.
                base = new Font( name, Font.PLAIN, 1 );
            }
            // Bit 1 sets bold and bit 2 sets italic: a fontStyle of 3 gives BOLD | ITALIC, and
            // other bits are ignored.
            int awtStyle = ( ( fontStyle & 1 ) != 0 ? Font.BOLD : 0 ) | ( ( fontStyle & 2 ) != 0 ? Font.ITALIC : 0 );
            // Sizes below 1 become 1.
            fonts.add( base.deriveFont( awtStyle, Math.max( 1, size ) ) );
        }

        /**
         * Reads a link record 29: bounds, link type, text and name.
         */
        private void readLink() {
            int x = readInt(), y = readInt(), width = readInt(), height = readInt();
            int linkType = readInt();
            String text = readString();
            String name = readString();
            // Type 1 with text that parses as a URL becomes a clickable URL clip; a malformed URL
            // or any other type keeps the name and text instead.
            if( linkType == 1 && text != null ) {
                try {
                    clips.add( new PageClip( x, y, width, height, linkType, new URL( text ) ) );
                    return;
                } catch( Exception e ) {
                    // no URL, kept as named link
                }
            }
            clips.add( new PageClip( x, y, width, height, linkType, name, text ) );
        }

        /**
         * Reads a text record 31: position of the baseline, alignment, rotation with the baseline mode, the advance,
         * the width of the box and the text. The text is stretched to its advance.
         */
        private void readText() {
            int x = readInt();
            int y = readInt();
            readInt(); // alignment
            int rotationField = readInt();
            int advance = readInt();
            readInt(); // width of the box
            String text = readString();
            // Empty text adds no run and draws nothing, but its fields have still been consumed.
            if( text == null || text.length() == 0 ) {
                return;
            }
            // Only the remainder modulo 512 is used as the angle in degrees: 602 gives 90, and a
            // negative field gives a negative angle.
            int rotation = rotationField % 512;
            TextLayout layout = new TextLayout( text, font, frc );
            // The layout is stretched to the advance from the data: 3000 twips against a measured
            // 2500 gives 1.2; a zero on either side leaves it unstretched.
            float scaleX = advance > 0 && layout.getAdvance() > 0 ? advance / layout.getAdvance() : 1;
            AffineTransform at = new AffineTransform();
            // The angle is negated because y grows downward, so a positive angle turns the text
            // counterclockwise on screen.
            at.rotate( -Math.toRadians( rotation ) );
            at.scale( scaleX, 1 );
            // The run transform adds the same 1/15 scale as twips to pixels at zoom 1, so
            // selection and search measure runs in those units.
            AffineTransform runTransform = AffineTransform.getScaleInstance( 1 / 15.0, 1 / 15.0 );
            runTransform.concatenate( at );
            details.runs.add( new TextRun( layout, runTransform, x, y, page, text, rotation, 0 ) );
            if( g != null ) {
                AffineTransform old = g.getTransform();
                // Translating to the baseline point first makes the rotation and stretch happen
                // around it; the old transform is restored so later records are unaffected.
                g.translate( x, y );
                g.transform( at );
                g.setColor( fill );
                layout.draw( g, 0, 0 );
                g.setTransform( old );
            }
        }

        /**
         * Draws a box record 34 with the fill color, the stroke color and the current border style.
         */
        private void drawBox( int x, int y, int width, int height ) {
            if( g == null ) {
                return;
            }
            // An ellipse width or height above 0 gives a rounded box.
            Shape box = style.ellipseWidth > 0 || style.ellipseHeight > 0
                            ? new RoundRectangle2D.Float( x, y, width, height, style.ellipseWidth, style.ellipseHeight )
                            : new Rectangle2D.Float( x, y, width, height );
            g.setColor( fill );
            g.fill( box );
            // A style's own line width wins over the current line width.
            int w = style.lineWidth > 0 ? style.lineWidth : lineWidth;
            g.setColor( stroke );
            // A rounded box is outlined in one go with the left style only; the other side styles
            // apply only to square boxes.
            if( box instanceof RoundRectangle2D ) {
                if( style.leftStyle != 0 ) {
                    g.setStroke( createStroke( style.leftStyle, w ) );
                    g.draw( box );
                }
                return;
            }
            // Each side is a separate line, so every side can have its own style, and style 0
            // leaves that side out.
            drawSide( style.leftStyle, w, x, y, x, y + height );
            drawSide( style.rightStyle, w, x + width, y, x + width, y + height );
            drawSide( style.topStyle, w, x, y, x + width, y );
            drawSide( style.bottomStyle, w, x, y + height, x + width, y + height );
        }

        /**
         * Draws one side of a box if its style is not 0.
         */
        private void drawSide( int sideStyle, int width, int x1, int y1, int x2, int y2 ) {
            if( sideStyle != 0 ) {
                g.setStroke( createStroke( sideStyle, width ) );
                g.draw( new Line2D.Float( x1, y1, x2, y2 ) );
            }
        }

        /**
         * Creates the stroke of a line style: 3 dashed, 4 dotted, others solid.
         */
        private static BasicStroke createStroke( int lineStyle, int width ) {
            // Widths below 1 become 1, and the dash lengths scale with the width: dashed at width
            // 20 gives 100 on and 100 off, and dotted gives 20 on and 20 off.
            float w = Math.max( 1, width );
            switch( lineStyle ) {
                case 3:
                    return new BasicStroke( w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 5 * w, 5 * w }, 0f );
                case 4:
                    return new BasicStroke( w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { w }, 0f );
                default:
                    return new BasicStroke( w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
            }
        }
    }
}
