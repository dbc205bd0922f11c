/*
 * Lays out HTML text for a report element and paints it one section at a time. computeHeight
 * either parses the HTML and builds a view tree whose views use ClipPainters and report-engine
 * fonts, or, when a previous render left the element dirty, restores the view, offset and total
 * height from HtmlSectionState. render paints the slice that starts at yOffset, registers link
 * areas and asks HtmlBodyView where the first cut-off view begins. If content remains and the
 * element has isSuppressIfDuplicate set, render saves that break in HtmlSectionState.
 * computeHeight must run before render on the same instance; sizes are in report units and are
 * drawn divided by 15.
 */
package com.inet.report.html.render;

import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlFactory;
import com.inet.html.InetHtmlFontFactory;
import com.inet.html.PainterFactory;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.Styles;
import com.inet.html.parser.CssParser;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.views.HtmlRootView;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.BaseFontElement;
import com.inet.report.ElementState;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportHelper;
import com.inet.report.RichTextLayouter;
import com.inet.report.ReportContainer;
import com.inet.report.TextElement;
import com.inet.report.TextInterpretationUtil;
import com.inet.report.TextOrientable;
import com.inet.report.font.GraphicsRenderer;
import com.inet.report.font2.FontAttributes;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class HtmlSection implements SectionRenderer
{

    private static final int UNKNOWN = -1;

    /**
     * Stripped from link targets before they are resolved.
     */
    private static final String BLOCKED_PREFIX = "blocked:";

    /**
     * -1 until computeHeight has run; render refuses to work in that state.
     */
    private int computedHeight = -1;

    /**
     * Freshly built by computeHeight or restored from HtmlSectionState; render paints it.
     */
    private HtmlBodyView bodyView;

    /**
     * Report-unit y where the current slice begins; 0 for a fresh layout.
     */
    private int yOffset;

    /**
     * Full content height in report units, after it is raised to the element height or capped.
     */
    private int totalHeight;

    /**
     * Static and built once on first use, then shared by every instance.
     */
    private static Styles baseStyles;

    private InetHtmlDocument document;

    private HtmlRootView rootView;

    /**
     * Base for resolving relative link targets in addLinkArea.
     */
    private String baseUrl;

    static
    {
        JEditorPane.registerEditorKitForContentType( "text/html", "com.inet.html.InetHtmlEditorKit" ); //$NON-NLS-1$ //$NON-NLS-2$
        // access AttributeValue so that its class is initialized early
        AttributeValue inherit = AttributeValue.INHERIT;
        LengthUnit.setSystemDPI( 96 );
    }

    @Override
    @SuppressWarnings("resource")
    public int computeHeight( TextElement element, String html, int availableHeight, ReportEngine2<?> reportEngine )
    {
        // A fresh layout is built unless the last render left the element dirty with a saved
        // HtmlSectionState. In that case the laid-out view is reused and layout continues from the
        // saved offset.
        if( !RichTextLayouter.isLayoutDirty( element ) || !( RichTextLayouter.getLayoutState( element ) instanceof HtmlSectionState ) )
        {

            document = loadDocument( element, html );
            final Element rootElement = document.getDefaultRootElement();

            final ViewFactory viewFactory = createViewFactory( reportEngine );
            // The cast assumes the factory builds an HtmlRootView for the root element.
            rootView = (HtmlRootView)viewFactory.create( rootElement );
            rootView.setFraction( true );
            rootView.setPublishExceptions( true );
            bodyView = createBodyView( viewFactory, rootView, rootElement, element.getWidth() );
            // Swing views look up their view factory through their parent, so the root view finds
            // the factory through HtmlBodyView.getViewFactory.
            rootView.setParent( bodyView );

            rootView.getRenderContext().setFraction( reportEngine.supportsPaging() );

            yOffset = 0;
            int width = element.getWidth() / 15;
            int rotation = element.getTextRotation();
            boolean suppressIfDuplicate = element.isSuppressIfDuplicate();
            // For 90 or 270 degree text the element height becomes the layout width and
            // continuation is turned off, so the full element height is used.
            if( rotation == 90 || rotation == 270 )
            {
                width = element.getHeight() / 15;
                suppressIfDuplicate = false;
            }
            // The height is at least one pixel, e.g. availableHeight 10 gives 10 / 15 = 0, which
            // is raised to 1.
            rootView.setSize( width, Math.max( 1, availableHeight / 15 ) );
            // The preferred height is truncated before scaling, e.g. 33.7 pixels gives 33 * 15 =
            // 495.
            totalHeight = (int)rootView.getPreferredSpan( View.Y_AXIS ) * 15;

            // Content shorter than the element, or any element without isSuppressIfDuplicate, gets
            // exactly the element height.
            if( totalHeight < element.getHeight() || !suppressIfDuplicate )
            {
                totalHeight = element.getHeight();
            }

            // fix fixed-growth-factor to fixed height if available
            if( element.getDisplayMode() > 0 && suppressIfDuplicate )
            {
                // E.g. a font height of 14 and display mode 3 give (14 - 2) * 15 * 3 + 30 = 570.
                int minHeight = ( reportEngine.getFontMetrics( element ).getHeight() - 2 ) * 15 * element.getDisplayMode() + 30;

                if( totalHeight > minHeight )
                {
                    totalHeight = minHeight;
                }
            }
        }
        else
        {
            // The saved state supplies the offset, view and height; document and rootView keep the
            // values from this instance's last fresh layout.
            baseUrl = TextInterpretationUtil.computeInterpretation( element );
            HtmlSectionState state = (HtmlSectionState)RichTextLayouter.getLayoutState( element );
            yOffset = state.getOffset();
            bodyView = state.getView();
            totalHeight = state.getMaxHeight();
        }
        // E.g. a total of 3000 and an offset of 1200 give 1500 when availableHeight is 1500, but
        // 1800 when it is 2000.
        computedHeight = Math.min( totalHeight - yOffset, availableHeight );

        return computedHeight;
    }

    public int getTotalHeight()
    {
        return totalHeight;
    }

    /**
     * Loads and parses the current content of text element into text document.
     *
     * @param element the text element
     * @param text element content
     * @return the parsed document
     */
    @Nonnull
    public InetHtmlDocument loadDocument( TextElement element, String text )
    {
        // Kept so render can resolve relative link targets.
        baseUrl = TextInterpretationUtil.computeInterpretation( element );
        InetHtmlDocument doc = createStyledDocument( baseUrl, element );
        doc.setDocumentProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig() );

        doc.setDocumentProperty( InetHtmlDocument.PROPERTY_BREAK_MODE, InetHtmlDocument.BREAK_MODE_WORDBREAK );
        try
        {
            // A null text parses as empty content.
            doc.parse( new StringReader( text != null ? text : new String() ), 0 );
        }
        catch (Exception e)
        {
            if( ReportHelper.isError() )
            {
                ReportHelper.error( e );
            }
            // On a parse failure the partly filled document is replaced by a fresh empty one with
            // the same defaults.
            doc = createStyledDocument( baseUrl, element );

        }
        return doc;
    }

    HtmlBodyView createBodyView( ViewFactory viewFactory, HtmlRootView rootView, Element root, int width )
    {
        return new HtmlBodyView( viewFactory, rootView, root, width );
    }

    ViewFactory createViewFactory( ReportEngine2<?> reportEngine )
    {
        // A replacement createPainterFactory must still return ClipPainters, because HtmlBodyView
        // casts every BoxView painter to one.
        InetHtmlFactory factory = new InetHtmlFactory( createPainterFactory(), createFontFactory( reportEngine ) );
        factory.setAutoScaleImages( true );
        return factory;
    }

    PainterFactory createPainterFactory()
    {
        return new HtmlPainterFactory();
    }

    InetHtmlFontFactory createFontFactory( ReportEngine2<?> reportEngine )
    {
        return new HtmlFontFactory( this, reportEngine );
    }

    private Styles createBaseStyles()
    {
        if( baseStyles != null )
        {
            return baseStyles;
        }
        baseStyles = new Styles( "CC_BASE" ); //$NON-NLS-1$
        // Sets the body margin to zero for every document.
        final CssParser parser = new CssParser( "BODY {margin:0px;};", baseStyles, null, true, true ); //$NON-NLS-1$
        try
        {
            parser.parse();
        }
        catch (IOException e)
        {
            ReportHelper.error( e );
        }
        return baseStyles;
    }

    InetHtmlDocument createStyledDocument( String baseURL, BaseFontElement element )
    {
        InetHtmlDocument doc = new InetHtmlDocument();

        // A negative priority means no asynchronous loading.
        doc.setAsynchronousLoadPriority( -1 );
        doc.setPreservesUnknownTags( false );
        doc.setTokenThreshold( 100000 );

        doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE ); //$NON-NLS-1$

        MutableAttributeSet def = new SimpleAttributeSet();
        // The element's font size, family, style, decoration and color form the document's default
        // font.
        int size = FontAttributes.getFontSize( element );
        def.addAttribute( CSS.Attribute.FONT_SIZE, new FontSize( size ) );
        CSS.setFontFamily( def, FontAttributes.getFontNameFor( element ) );

        int style = FontAttributes.getFontStyle( element );
        CSS.setFontWeight( def, ( style & Font.BOLD ) != 0 );
        CSS.setFontStyle( def, ( style & Font.ITALIC ) != 0 );

        // Underline adds 1 and strikethrough adds 4 to the decoration value, so both together give
        // 5.
        int css = 0;
        // underline
        if( ( style & 4 ) != 0 )
        {
            css++;
        }
        // strikethrough
        if( ( style & 8 ) != 0 )
        {
            css += 4;
        }
        if( css != 0 )
        {
            CSS.setTextDecoration( def, css );
        }

        int color = FontAttributes.getFontColor( element );
        Color fontColor = new Color( ColorUtils.getRed( color ), ColorUtils.getGreen( color ), ColorUtils.getBlue( color ) );
        CSS.setTextColor( def, fontColor );
        doc.putProperty( InetHtmlDocument.PROPERTY_DEFAULT_FONT, def );

        doc.putProperty( InetHtmlDocument.PROPERTY_PERSISTENT_STYLES, createBaseStyles() );

        doc.putProperty( InetHtmlDocument.PROPERTY_MEDIA, "print" ); //$NON-NLS-1$

        // A non-blank base URL becomes the document's stream description property; a malformed one
        // is logged and left out.
        if( baseURL != null && baseURL.trim().length() > 0 )
        {
            try
            {
                doc.putProperty( "stream", new URL( baseURL ) ); //$NON-NLS-1$
            }
            catch (MalformedURLException e)
            {
                ReportHelper.error( e );
            }

        }

        try
        {
            // remove the initial content of the empty document
            doc.remove( 0, 1 );
        }
        catch (BadLocationException e)
        {
            ReportHelper.printStackTrace( e );
        }
        return doc;
    }

    @Override
    public void render( ReportElement element, GraphicsRenderer graphics )
    {
        if( computedHeight == -1 )
        {
            throw new IllegalStateException( "must call computeHeight before calling this method!" ); //$NON-NLS-1$
        }
        Graphics2D g = graphics.createGraphics( element, computedHeight );

        int width = element.getWidth() / 15;

        int rotation = ( (TextOrientable)element ).getTextRotation();
        int height = computedHeight / 15;

        // Rotated text lays out along the element height and gets Integer.MAX_VALUE / 2 as its
        // height, which leaves room to add the y offset without int overflow.
        if( rotation == 90 || rotation == 270 )
        {
            width = element.getHeight() / 15;
            height = Integer.MAX_VALUE / 2;
        }

        // Shifting up by the offset and clipping to the slice makes only the slice visible, and
        // the ClipPainters record views cut by the clip bottom, e.g. yOffset 1500 shifts by -100
        // and clips from y 100.
        g.translate( 0, -yOffset / 15 );
        g.setClip( 0, yOffset / 15, width, height );
        bodyView.paint( g, new Rectangle( 0, yOffset / 15, width, height ) );

        // This second shift adds the parent container's y and the offset again before link areas
        // are mapped through the transform.
        g.translate( 0, -( (ReportContainer)element.getParent() ).getY() / 15 - yOffset / 15 );
        paintViewTree( graphics, g, rootView );

        // Read after painting, because the painters set their break state during bodyView.paint.
        int breakY = bodyView.computeBreakY() * 15;
        g.dispose();

        // use the end of the painted area if the break position is outside of it
        if( breakY <= yOffset || breakY > yOffset + computedHeight || yOffset + computedHeight >= totalHeight )
        {
            // E.g. with yOffset 0 and computedHeight 1500, a break at 1200 is kept, while one at 0
            // or 1600 becomes 1500, as does any break once the slice reaches totalHeight.
            breakY = yOffset + computedHeight;
        }

        // More content remains, so the element is marked dirty and the break, view and total
        // height are saved for the next computeHeight to resume from. Otherwise the dirty flag is
        // cleared and the next call lays out afresh.
        if( breakY < totalHeight && element.isSuppressIfDuplicate() )
        {
            RichTextLayouter.setLayoutDirty( element, true );
            ElementState state = RichTextLayouter.getLayoutState( element );

            HtmlSectionState state2;
            // An existing state object is reused; otherwise a new one is registered for the
            // element.
            if( state instanceof HtmlSectionState )
            {
                state2 = (HtmlSectionState)state;
            }
            else
            {
                state2 = new HtmlSectionState();
                RichTextLayouter.setLayoutState( element, state2 );
            }
            state2.setOffset( breakY );
            state2.setView( bodyView );
            state2.setMaxHeight( totalHeight );
            return;
        }
        RichTextLayouter.setLayoutDirty( element, false );
    }

    /**
     * Visits children before their parent and adds link areas for every view in the tree.
     */
    private void paintViewTree( final GraphicsRenderer graphics, Graphics2D g, View view )
    {
        for( int i = 0; i < view.getViewCount(); i++ )
        {
            View child = view.getView( i );
            paintViewTree( graphics, g, child );
        }
        addLinkArea( view, graphics, g, view.getElement() );
    }

    /**
     * Recursion reaches the root element first, so matching anchors are handled from outermost to
     * innermost. Each anchor with an href marks the whole view span from its start offset to its
     * end offset.
     */
    private void addLinkArea( View view, final GraphicsRenderer graphics, Graphics2D g, Element elem )
    {
        if( elem.getParentElement() != null )
        {
            addLinkArea( view, graphics, g, elem.getParentElement() );
        }
        AttributeSet attr = elem.getAttributes();
        Object name = attr.getAttribute( StyleConstants.NameAttribute );
        if( name == HTML.Tag.A && attr.getAttribute( HTML.Attribute.HREF ) != null )
        {
            String url = attr.getAttribute( HTML.Attribute.HREF ).toString();

            // remove the prefix for blocked images if necessary
            if( url != null && url.toLowerCase().startsWith( BLOCKED_PREFIX ) )
            {
                url = url.substring( BLOCKED_PREFIX.length() );
            }

            int start = view.getStartOffset();
            int end = view.getEndOffset();
            try
            {

                Shape s = g.getClip();
                // Without a clip, a very large rectangle serves as the allocation for modelToView.
                if( s == null )
                {
                    s = new Rectangle( 100000000, 100000000 );
                }

                Shape v1 = rootView.modelToView( start, s, Position.Bias.Forward );
                Shape v2 = rootView.modelToView( end, s, Position.Bias.Forward );

                // The link area spans from the start position's bounds to the end position's
                // bounds.
                Rectangle2D rec2 = v1.getBounds().createUnion( v2.getBounds2D() );

                // map the link area into device coordinates
                Rectangle rec = g.getTransform().createTransformedShape( rec2 ).getBounds();

                String fullUrl;
                // Relative targets resolve against baseUrl; without it the target must be
                // absolute, and a URL that fails to parse is logged at debug level and gets no
                // link.
                if( baseUrl != null && baseUrl.length() != 0 )
                {
                    URL base = new URL( baseUrl );
                    fullUrl = new URL( base, url ).toURI().toString();
                }
                else
                {
                    fullUrl = new URL( url ).toURI().toString();
                }

                graphics.drawText( rec.x, rec.y, rec.width, rec.height, fullUrl, fullUrl );

            }
            catch (BadLocationException e)
            {
                // A position outside the document is logged as a warning and leaves this view
                // without a link.
                if( ReportHelper.isWarning() )
                {
                    ReportHelper.warn( "Could not set hyperlink clip:" ); //$NON-NLS-1$
                    ReportHelper.warn( e );
                }
            }
            catch (MalformedURLException e)
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "Could not set hyperlink clip:" ); //$NON-NLS-1$
                    ReportHelper.debug( e.getMessage() );
                }
            }
            catch (URISyntaxException e)
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "Could not set hyperlink clip:" ); //$NON-NLS-1$
                    ReportHelper.debug( e.getMessage() );
                }
            }

        }
    }

    /**
     * Returns the last loaded document.
     */
    public InetHtmlDocument getDocument()
    {
        return document;
    }
}
