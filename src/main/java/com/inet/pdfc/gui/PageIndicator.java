package com.inet.pdfc.gui;

import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.PageLayout;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.DiffLayoutMapper;
import com.inet.pdfc.results.painter.ViewLayout;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows a popup with the correct page number while dragging a vertical scroller.
 *
 */
public class PageIndicator
{
    /** The scroll bar  */
    private JScrollBar scrollBar;

    /** The zoom provider */
    private ViewLayout zoomProvider;

    /** The instance to calculate the page dimensions */
    private DiffLayoutMapper pageLayout;

    /** The result model */
    private ResultModel resultModel;

    /** The page label */
    private JLabel pageLabel;

    /** Fallback to last page if nothing found */
    private int lastVerticalPage = -1;

    /** Fallback to last page if nothing found */
    private int lastHorizontalPage = -1;

    /** The panel with the label in it */
    private JPanel popupPanel;

    /**
     * Scroll position as a fraction from 0 at the top to 1 at the bottom, recorded when the popup
     * was last shown. It is reset to 0 when the model is cleared.
     */
    private float lastScrollRatio = 0f;

    /**
     * Popup opacity from 0 to 1, driven by the fade animations. Below 1 it becomes the SRC_OVER
     * composite in paint.
     */
    private float overlayAlpha;

    private MouseAdapter mouseHandler = new MouseAdapter()
    {
        @Override
        public void mouseDragged( MouseEvent e )
        {
        }

        @Override
        public void mouseMoved( MouseEvent e )
        {
        }

        @Override
        public void mouseExited( MouseEvent e )
        {
        }

        @Override
        public void mouseWheelMoved( MouseWheelEvent e )
        {
        }

        // A press on the bar shows the popup even before the value changes.
        @Override
        public void mousePressed( MouseEvent e )
        {
            showPopup();
        }

        @Override
        public void mouseReleased( MouseEvent e )
        {
        }
    };

    /**
     * Transparent container with a null layout, so the absolute location set in showPopup is kept.
     * It becomes the frame's glass pane on the first show.
     */
    private JPanel glassPane;

    /**
     * Replaced on every fade. A running one is cancelled first, so two runners never write
     * overlayAlpha at the same time.
     */
    private DefaultAnimationRunner animationRunner;

    /**
     * Constructor
     *
     * @param scrollBar the scroll bar to get dragged
     * @param zoomProvider the zoom provider  to calculate the mapping
     * @param pageLayout the instance to calculate the page dimensions
     * @param resultModel the model
     */
    public PageIndicator( JScrollBar scrollBar, ViewLayout zoomProvider, DiffLayoutMapper pageLayout,
                          ResultModel resultModel )
    {
        this.scrollBar = scrollBar;
        this.zoomProvider = zoomProvider;
        this.pageLayout = pageLayout;
        this.resultModel = resultModel;

        // register the listener
        scrollBar.addMouseListener( mouseHandler );
        scrollBar.addMouseMotionListener( mouseHandler );
        scrollBar.addMouseWheelListener( mouseHandler );

        // create the panel
        popupPanel = new JPanel()
        {
            @Override
            public void paint( Graphics g )
            {
                // Paints on a copy, so the hints, clip and composite never reach the caller's
                // Graphics. The copy is disposed after painting.
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
                g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,
                                     RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
                // Rounded corners with arc 9. The -1 keeps the outline inside the component
                // bounds.
                g2.setClip( new RoundRectangle2D.Double( 0, 0, getWidth() - 1, getHeight() - 1, 9, 9 ) );
                if( overlayAlpha < 1 )
                    g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, overlayAlpha ) );
                super.paint( g2 );
                g2.dispose();
            }
        };
        popupPanel.setLayout( new BorderLayout() );
        pageLabel = new JLabel( "Page..." );
        pageLabel.setFont( pageLabel.getFont().deriveFont( Font.BOLD, 16f ) );
        pageLabel.setOpaque( false );
        pageLabel.setForeground( Color.WHITE );
        popupPanel.add( pageLabel, BorderLayout.CENTER );
        popupPanel.setBackground( GuiConstants.translucentBlack );
        popupPanel.setOpaque( true );
        popupPanel.setBorder( BorderFactory.createEmptyBorder( 5, 8, 5, 8 ) );

        // put the panel in a glass pane
        glassPane = new JPanel();
        glassPane.setOpaque( false );
        // Null layout: popupPanel keeps the size and location set by showPopup.
        glassPane.setLayout( null );
        glassPane.add( popupPanel );

        // clear up on model change
        resultModel.addChangeListener( new ResultModel.ResultModelChangeListener()
        {
            @Override
            public void modelChanged( ResultModel.ChangeInfo info )
            {
                // Page indexes cached from a previous result must not be reused as fallbacks for a
                // new one.
                if( info.getType() == ResultModel.STATE_CHANGE_TYPE.CLEARED )
                {
                    lastScrollRatio = 0f;
                    lastVerticalPage = -1;
                    lastHorizontalPage = -1;
                }
            }

            @Override
            public void errorOcurred( Throwable error, boolean fatal, BasePresenter.ERROR_SOURCE src )
            {
                // Nothing to do here, ignore
            }
        } );

        // This listener is called on every pixel when dragging it slowly. So check first
        scrollBar.getModel().addChangeListener( new ChangeListener()
        {
            @Override
            public void stateChanged( ChangeEvent e )
            {
                BoundedRangeModel model = (BoundedRangeModel)e.getSource();
                // Example: min 0, max 1000, extent 200, value 400 gives 400 / 800 = 0.5.
                float current = (float)( model.getValue() - model.getMinimum() )
                                / (float)( model.getMaximum() - model.getMinimum() - model.getExtent() );
                float delta = Math.abs( current - lastScrollRatio );
                // Threshold of one pixel per page of bar height. With 10 pages and a 500 px bar,
                // range is 5000 and the ratio must change by more than 0.0002.
                int range = PageIndicator.this.resultModel.getMaxPageCount() * PageIndicator.this.scrollBar.getHeight();
                if( delta > 1f / range )
                {
                    showPopup();
                    // Updated only when the popup is shown, so many small changes add up until
                    // they pass the threshold.
                    lastScrollRatio = current;
                }
            }
        } );
    }

    /**
     * Find the next completed page based on the mapping of offset in the panel to the diffed document
     *
     * @param offset the panel offset
     * @param extend the panel height or width
     * @param vertical the side flag passed on to the page layout and the model
     * @return the page number
     */
    private float computePageNumber( int offset, int extend, boolean vertical )
    {
        // The edge being looked up: offset for the top edge, offset plus extent for the bottom
        // edge.
        int requested = offset + extend;
        int inDocument = pageLayout.mapPosition( requested, vertical, zoomProvider.getZoom() );
        // Converts the gap between the view position and the mapped position into unzoomed units
        // for getPageAt. Example: 1000 - 400 at zoom 2 gives 300.
        int delta = (int)( ( requested - inDocument ) / zoomProvider.getZoom() );
        ResultPage page = resultModel.getPageAt( new Point( 0, delta ), vertical );
        // No page here, or a page without height, is treated as spacer.
        if( page == null || page.getHeight() <= 0 )
        {
            // spacer without result page
            if( requested < resultModel.getPage( 0, vertical ).getPageOffset() )
            {
                // Truncates to 0 in showPopup, so it never reads as page 1.
                return 0.6f; // smaller than page 1
            }
            // A cached last page skips the scan below. Index 4 gives 5.5, halfway after 1-based
            // page 5.
            int lastPageIndex = vertical ? lastVerticalPage : lastHorizontalPage;
            if( lastPageIndex >= 0 )
            {
                return lastPageIndex + 1.5f;
            }

            // everything gone?
            for( int i = resultModel.getMaxPageCount(); i >= 0; i-- )
            {
                ResultPage p = resultModel.getPage( i, vertical );
                if( p != null && p.getHeight() > 0 )
                {
                    if( vertical )
                        lastVerticalPage = i;
                    else
                        lastHorizontalPage = i;
                    return i + 1.5f; // in the middle between i and i+1
                }
            }

            // fall back
            return 1;
        }

        // The fractional part is the position inside the page, capped at 1 so it never reaches the
        // next page's number.
        if( PageLayout.isRealPage( page ) )
        {
            // in the middle of the page
            float scale = Math.min( 1f, ( delta - page.getPageOffset() ) / page.getHeight() );
            return page.getPageIndex() + 1 + scale;
        }

        // the space between the pages
        if( extend == 0 )
        {
            return page.getPageIndex() + 1;
        }

        // either up or down, take bottom
        int index = page.getPageIndex();
        // Walks forward past non-real pages until a real page is found or getPage returns null.
        while( page != null && !PageLayout.isRealPage( page ) )
        {
            index++;
            page = resultModel.getPage( index, vertical );
        }
        return index++;
    }

    /**
     * Shows the glass pane, fades the popup in, keeps it visible for a while and fades it out again.
     */
    public void startFadeAnimation()
    {
        // start overlay animation
        if( animationRunner != null && animationRunner.isRunning() )
            animationRunner.cancel();
        // Each call builds a new runner with a fresh sequence.
        animationRunner = new DefaultAnimationRunner();
        int off = 0;
        glassPane.setVisible( true );
        // Fades in only if not already opaque. It starts from the current alpha, so a restart
        // during fade-out does not flicker. At 0.4 it rises by 0.6 over 100 ms.
        if( overlayAlpha < 1 )
        {
            float alpha = overlayAlpha;
            AbstractAnimation fadeAnimation = new AbstractAnimation() // NOSONAR
            {
                @Override
                public void animate( long passedMilliSeconds )
                {
                    overlayAlpha = alpha + ( 1 - alpha ) * passedMilliSeconds / getDuration();
                    glassPane.repaint();
                }
            };
            fadeAnimation.setDuration( 100 );
            animationRunner.addAnimation( fadeAnimation );
            off += fadeAnimation.getDuration();
        }
        // Hold fully visible for 1000 ms. Fade-out then starts at 1100 ms, or at 1000 ms if no
        // fade-in was needed.
        off += 1000;
        AbstractAnimation // NOSONAR
                                 animation = new AbstractAnimation()
                                 {
                                     @Override
                                     public void animate( long passedMilliSeconds )
                                     {
                                         // Linear fade from 1 to 0 over 500 ms.
                                         overlayAlpha = 1 - (float)passedMilliSeconds / getDuration();
                                         glassPane.repaint();
                                     }

                                     @Override
                                     public void finish()
                                     {
                                         // Hidden once faded out, so the glass pane is no longer
                                         // painted.
                                         glassPane.setVisible( false );
                                     }
                                 };
        animation.setDuration( 500 );
        animationRunner.addAnimation( animation );
        animation.setStartOffset( off );
        animationRunner.start();
    }

    /**
     * Show a popup with the page number next to the dragged slider.
     * <p>
     * Does nothing if no pages are available
     */
    public void showPopup()
    {
        // Without pages there is nothing to look up.
        if( resultModel.getMaxPageCount() <= 0 )
        {
            return;
        }

        // compute the position
        BoundedRangeModel model = scrollBar.getModel();
        int offset = model.getValue();
        int extend = model.getExtent();

        // check the offsets
        float firstVertical = computePageNumber( offset, 0, true );
        float lastVertical = computePageNumber( offset, extend, true );
        float firstHorizontal = computePageNumber( offset, 0, false );
        float lastHorizontal = computePageNumber( offset, extend, false );

        StringBuilder number = new StringBuilder();
        // If either side spans at most 2 pages, each side shows its midpoint as "v / h". Otherwise
        // both sides show a range. Example: 3.5 and 5.2 give 4.35, shown as 4.
        if( lastVertical - firstVertical <= 2 || lastHorizontal - firstHorizontal <= 2 )
        {
            number.append( (int)( ( lastVertical + firstVertical ) / 2 ) );
            number.append( " / " );
            number.append( (int)( ( lastHorizontal + firstHorizontal ) / 2 ) );
        }
        else
        {
            number.append( (int)firstVertical );
            number.append( "-" );
            number.append( (int)lastVertical );
            number.append( " / " );
            number.append( (int)firstHorizontal );
            number.append( "-" );
            number.append( (int)lastHorizontal );
        }

        pageLabel.setText( number.toString() );
        // The label's preferred size plus the panel's insets (5/8 border) gives the popup size.
        Dimension d = pageLabel.getPreferredSize();

        // size = preferred size + insets
        Insets insets = popupPanel.getInsets();
        d.width += insets.left + insets.right;
        d.height += insets.top + insets.bottom;
        popupPanel.setSize( d );

        // the dragged bar position
        int viewWidth = scrollBar.getHeight();
        int sliderWidth = extend * viewWidth / model.getMaximum();
        // Example: max 1000, extent 200, value 400, height 500 give thumb length 100 and middle
        // 200 + 50 = 250.
        int sliderMiddle = offset * viewWidth / model.getMaximum() + sliderWidth / 2;

        // align it on the left
        Point p = new Point( -d.width - 5, sliderMiddle - d.height / 2 );
        JFrame f = (JFrame)SwingUtilities.getWindowAncestor( scrollBar );
        Point target = SwingUtilities.convertPoint( scrollBar, p, f );

        // and show it
        popupPanel.setLocation( target );
        // Installed only once per frame; later calls reuse it.
        if( f.getGlassPane() != glassPane )
        {
            f.setGlassPane( glassPane );
        }
        popupPanel.setVisible( true );
        // Every call restarts the fade, so the popup stays visible while dragging.
        startFadeAnimation();
    }
}
