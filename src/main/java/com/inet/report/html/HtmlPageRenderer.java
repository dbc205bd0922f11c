/*
 * Lays out the HTML from the decoder's buffer in a Swing JEditorPane and paints it in vertical
 * slices, one per paintImage call, so content can run over several pages. The document is parsed
 * once and the pane built lazily in initPane; each paint clips to the available height, lets the
 * PageClipPainter views report where the first cut block starts, and keeps that position for the
 * next call until the full height is painted.
 */
package com.inet.report.html;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.InetHtmlFactory;
import com.inet.html.views.HtmlRootView;
import com.inet.report.ElementLayout;
import com.inet.report.config.model.units.Unit;
import com.inet.report.image.ImageLayoutDecoder;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Renders HTML content page by page.
 */
public class HtmlPageRenderer extends ImageLayoutDecoder
{
    /**
     * Top of the next slice in unscaled root-view pixels; 0 after reset, then taken from the
     * recorded break or the clip bottom after each paint.
     */
    private transient int yOffset = 0;

    /**
     * Set once a paint reaches the full preferred height; cleared only by reset.
     */
    private transient boolean finished;

    private transient InetHtmlDocument document;

    private transient InetHtmlFactory viewFactory;

    /**
     * Shared by every PageClipPainter made for this pane, so one minimum break covers the whole
     * print pass.
     */
    private transient BreakTrackingFactory painterFactory;

    private transient JEditorPane pane;

    private transient float cachedWidth2;

    private void parseDocument()
    {
        document = new InetHtmlDocument();
        document.getDocumentProperties().put( "IgnoreCharsetDirective", Boolean.TRUE );
        try
        {
            // Without a charset the reader decodes with the platform default; any parse failure is
            // rethrown unchecked.
            document.parse( new InputStreamReader( new ByteArrayInputStream( getBuffer() ) ), 0 );
        }
        catch( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    private void initPane()
    {
        if( document == null )
        {
            parseDocument();
            // A freshly parsed document needs a new pane, so force the rebuild below.
            pane = null;
        }
        if( pane != null )
        {
            return;
        }
        painterFactory = new BreakTrackingFactory();
        viewFactory = new InetHtmlFactory( painterFactory, new InetHtmlFactory.DefaultFontFactory() )
        {
            @Override
            public View create( Element elem )
            {
                View view = super.create( elem );
                if( view instanceof HtmlRootView )
                {
                    ( (HtmlRootView)view ).setFraction( true );
                }
                return view;
            }
        };
        InetHtmlEditorKit editorKit = new InetHtmlEditorKit()
        {
            @Override
            public ViewFactory getViewFactory()
            {
                return HtmlPageRenderer.this.viewFactory;
            }

            @Override
            public Document createDefaultDocument()
            {
                InetHtmlDocument document = (InetHtmlDocument)super.createDefaultDocument();
                // A negative priority makes Swing load the document synchronously, so the views
                // exist before measuring.
                document.setAsynchronousLoadPriority( -1 );
                document.setDocumentProperty( InetHtmlDocument.PROPERTY_MEDIA, "print" );
                return document;
            }
        };
        pane = new JEditorPane();
        pane.setEditorKit( editorKit );
        pane.setDocument( document );
        pane.setOpaque( false );
        pane.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );

    }

    @Override
    public boolean isFinished()
    {
        return finished;
    }

    @Override
    public void reset()
    {
        yOffset = 0;
        finished = false;
        pane = null;
    }

    @Override
    public Point paintImage( Graphics2D g2d, ElementLayout layout, int parentOffset, int cursorOffset )
    {
        initPane();
        int widthPx = (int)Unit.PIXEL.fromTwips( layout.getWidth() );

        View rootView = pane.getUI().getRootView( pane );
        // Fixing the width and using height 1 makes the preferred height the wrapped height at
        // this layout width.
        rootView.setSize( widthPx, 1f );
        int heightPx = (int)rootView.getPreferredSpan( View.Y_AXIS );
        int actualWidth2 = (int)rootView.getPreferredSpan( View.X_AXIS );

        Point2D.Double scale = computeScale( layout, Unit.PIXEL.toTwips( actualWidth2 ), Unit.PIXEL.toTwips( heightPx ) );

        // Value is in twips: the remaining content below the slice start, scaled; computeHeight
        // then limits it to what fits.
        int scaledHeightPx = (int)Math.ceil( Unit.PIXEL.toTwips( ( heightPx - yOffset ) * scale.y ) );
        int maxHeightPx = computeHeight( layout, scaledHeightPx, cursorOffset );
        int height = (int)Math.ceil( Unit.PIXEL.fromTwips( maxHeightPx ) );

        int scaledWidthPx = (int)( Unit.PIXEL.toTwips( actualWidth2 ) * scale.x );
        int maxWidthPx = computeWidth( layout, scaledWidthPx, parentOffset );
        int width = (int)Unit.PIXEL.fromTwips( maxWidthPx );

        Point offset = computeOffset( layout, scaledWidthPx, Math.min( maxHeightPx, scaledHeightPx ), parentOffset, cursorOffset );
        int xOffset = (int)Unit.PIXEL.fromTwips( offset.x );
        int yOffset = (int)Unit.PIXEL.fromTwips( offset.y );
        pane.setSize( actualWidth2, heightPx );
        // translate to where we want to start
        Graphics2D clippedGr = (Graphics2D)g2d.create( xOffset, yOffset + (int)( -this.yOffset * scale.y ), width - xOffset, (int)( this.yOffset * scale.y + height ) );
        // The graphics was shifted up by the scaled slice start so content at this.yOffset lands
        // at the top; the clip is set in unscaled units from there down by the available height.
        clippedGr.transform( AffineTransform.getScaleInstance( scale.x, scale.y ) );
        clippedGr.setClip( 0, this.yOffset, (int)( ( width - xOffset ) / scale.x ), (int)( ( height / scale.y ) ) );

        // Clear old breaks before printing so getMinY reflects only this pass.
        painterFactory.reset();
        pane.print( clippedGr );
        // Example: the clip covers rows 0 to 300 and a paragraph from 280 to 320 crosses the
        // bottom, so 280 is recorded and the next call starts there.
        this.yOffset = painterFactory.getMinY();
        if( this.yOffset == Integer.MAX_VALUE )
        {
            // No block was cut: if the clip bottom reaches the preferred height all content is
            // shown, otherwise continue from the clip bottom.
            int usedHeight = (int)clippedGr.getClipBounds().getMaxY();
            if( usedHeight >= (int)rootView.getPreferredSpan( View.Y_AXIS ) ) // no clipping, this is the end
            {
                finished = true;
            }
            else
            {
                this.yOffset = usedHeight;
            }
        }
        return new Point( maxWidthPx, maxHeightPx );
    }

    @Override
    public int getHeight()
    {
        // Uses cachedWidth2 stored by getWidth; before any getWidth call it is 0.
        initPane();

        View rootView = pane.getUI().getRootView( pane );
        rootView.setSize( cachedWidth2, 1f );
        return Unit.PIXEL.toTwips( rootView.getPreferredSpan( View.Y_AXIS ) );
    }

    @Override
    public int getWidth()
    {
        initPane();

        View rootView = pane.getUI().getRootView( pane );
        // With a 1 by 1 size the preferred X span gives the width the content asks for, kept for
        // getHeight.
        rootView.setSize( 1f, 1f );
        cachedWidth2 = rootView.getPreferredSpan( View.X_AXIS );
        return Unit.PIXEL.toTwips( cachedWidth2 );
    }

    /**
     * @return always <code>true</code>
     */
    @Override
    public boolean isTransparent()
    {
        return true;
    }
}
