/*
 * Shows a rounded, translucent page-number label beside a vertical scroll bar when the bar is
 * pressed or its model value moves far enough, then fades the label out. updateOverlay reads the
 * visible page range of both document sides from the IViewInfoProvider, builds the label text,
 * positions the label panel left of the scroll thumb in the frame's coordinates, installs the
 * glass pane on that frame and calls showOverlay. showOverlay runs animations that raise
 * overlayAlpha to 1, hold it, then lower it to 0 and hide the glass pane. The label panel's paint
 * reads overlayAlpha on every repaint, and the enabled flag stops both methods.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.gui.util.BasePersistenceObserver;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.results.painter.IViewInfoProvider;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * A page number indicator displayed alongside a scrollbar.
 * Shows the current page number while the user is scrolling
 * and fade out after scrolling ends.
 */
public class ScrollPageIndicator {

    private JScrollBar scrollBar;
    private IViewInfoProvider viewInfo;
    private ResultProvider document;

    private JPanel labelPanel;
    private JLabel pageLabel;
    /**
     * Scroll fraction recorded at the last model change that updated the overlay; it is reset to 0
     * when the comparison is reset.
     */
    private float lastScrollRatio = 0.0f;

    /**
     * Current opacity, written by the animations and read in the label panel's paint; it starts at
     * 0, so the first showOverlay fades in.
     */
    private float overlayAlpha;
    /**
     * Transparent panel with no layout manager, so the label panel keeps the absolute location and
     * size set in updateOverlay; it becomes the root frame's glass pane.
     */
    private JPanel glassPane;
    private DefaultAnimationRunner animator;

    private Cursor cursor;
    private boolean enabled = true;

    /**
     * Only mousePressed is overridden, so of the three listener registrations below, only presses
     * on the bar show the overlay.
     */
    private MouseAdapter mouseHandler = new MouseAdapter() {
        @Override
        public void mousePressed( MouseEvent e ) {
            updateOverlay();
        }
    };

    /**
     * Create a new page indicator for a given scroll bar and document
     * 
     * @param scrollBar the scroll bar that this indicator refers to
     * @param viewInfo provides information about what is in view
     * @param document the document displayed in the view
     */
    public ScrollPageIndicator( JScrollBar scrollBar, IViewInfoProvider viewInfo, ResultProvider document ) {
        this.scrollBar = scrollBar;
        this.viewInfo = viewInfo;
        this.document = document;

        scrollBar.addMouseListener( mouseHandler );
        scrollBar.addMouseMotionListener( mouseHandler );
        scrollBar.addMouseWheelListener( mouseHandler );

        // Clips to a rounded rectangle and applies overlayAlpha as a composite, so background and
        // text fade together.
        labelPanel = new JPanel() {
            @Override
            public void paint( Graphics g ) {
                Graphics2D d = (Graphics2D)g.create();
                d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
                d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
                d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                d.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
                d.setClip( new RoundRectangle2D.Double( 0, 0, getWidth() - 1, getHeight() - 1, 9.0, 9.0 ) );
                if( overlayAlpha < 1 ) {
                    d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, overlayAlpha ) );
                }
                super.paint( d );
                d.dispose();
            }
        };
        labelPanel.setLayout( new BorderLayout() );
        pageLabel = new JLabel( "Page..." );
        pageLabel.setFont( pageLabel.getFont().deriveFont( Font.BOLD, 16.0f ) );
        pageLabel.setOpaque( false );
        pageLabel.setForeground( Color.WHITE );
        labelPanel.add( pageLabel, BorderLayout.CENTER );
        labelPanel.setBackground( Palette.translucentBlack );
        labelPanel.setOpaque( true );
        labelPanel.setBorder( BorderFactory.createEmptyBorder( 5, 8, 5, 8 ) );
        glassPane = new JPanel();
        glassPane.setOpaque( false );
        glassPane.setLayout( null );
        glassPane.add( labelPanel );

        // Resets the ratio so that after a new comparison, changes are measured from the top
        // again.
        document.getPersistence().addObserver( new BasePersistenceObserver() {
            @Override
            public <T> void changed( PersistenceObserver.EventType<T> type, T eventData, boolean isPassive ) {
                if( type == PersistenceObserver.EventType.COMPARISON_RESET ) {
                    lastScrollRatio = 0.0f;
                }
            }
        } );

        // show the overlay when the scroll position changed by more than a pixel fraction
        scrollBar.getModel().addChangeListener( e -> {
            BoundedRangeModel source = (BoundedRangeModel)e.getSource();
            // Fraction of the scrollable range, e.g. minimum 0, maximum 1000, extent 200, value
            // 400 gives 400 / 800 = 0.5.
            float f = (float)(source.getValue() - source.getMinimum()) / (source.getMaximum() - source.getMinimum() - source.getExtent());
            int max = Math.max( this.document.getPageCount( true ), this.document.getPageCount( false ) );
            // Threshold is one pixel of one page: 10 pages and a 500 px bar give 1 / 5000 =
            // 0.0002. Smaller steps leave lastScrollRatio unchanged, so they add up until one
            // exceeds it; with zero pages the float division yields infinity and nothing is shown.
            if( Math.abs( f - lastScrollRatio ) > 1.0f / (max * this.scrollBar.getHeight()) ) {
                updateOverlay();
                lastScrollRatio = f;
            }
        } );
    }

    /**
     * Set the cursor that should be used while hovering over the page indicator
     *
     * @param cursor a window cursor
     */
    public void setCursor( Cursor cursor ) {
        this.cursor = cursor;
    }

    /**
     * Show the overlay and animate the overlay to fade out after a period of time.
     */
    public void showOverlay() {
        if( enabled == false ) {
            return;
        }
        // Cancels a running animation so a new call restarts the hold instead of letting an
        // earlier fade-out hide the label.
        if( animator != null && animator.isRunning() ) {
            animator.cancel();
        }

        animator = new DefaultAnimationRunner();

        int duration = 0;
        glassPane.setVisible( true );
        glassPane.setCursor( cursor );
        if( overlayAlpha < 1 ) {
            // The fade-in starts from the current alpha: with gb 0.4, after 50 of 100 ms alpha is
            // 0.4 + 0.6 × 0.5 = 0.7.
            final float gb = overlayAlpha;
            AbstractAnimation animationFadeIn = new AbstractAnimation() {
                @Override
                public void animate( final long timeProgress ) {
                    overlayAlpha = gb + ((1.0f - gb) * timeProgress) / getDuration();
                    glassPane.setCursor( cursor );
                    glassPane.repaint();
                }
            };
            animationFadeIn.setDuration( 100 );
            animator.addAnimation( animationFadeIn );
            duration += animationFadeIn.getDuration();
        }

        // then wait for 1 second before hiding
        duration += 1000;

        AbstractAnimation animationHide = new AbstractAnimation() {
            @Override
            public void animate( final long timeProgress ) {
                // Linear fade from 1 to 0 over 500 ms; finish then hides the whole glass pane.
                overlayAlpha = 1 - ((float)timeProgress) / getDuration();
                glassPane.setCursor( cursor );
                glassPane.repaint();
            }

            @Override
            public void finish() {
                glassPane.setVisible( false );
            }
        };
        animationHide.setDuration( 500 );
        animator.addAnimation( animationHide );

        // The hide starts after the optional 100 ms fade-in plus a one-second hold, so at 1100 ms
        // or 1000 ms.
        animationHide.setStartOffset( duration );

        animator.start();
    }

    /**
     * Update the text and position of the overlay and show it.
     */
    public void updateOverlay() {
        // Nothing is shown while neither side has pages or the indicator is disabled.
        if( Math.max( document.getPageCount( true ), document.getPageCount( false ) ) <= 0 || !enabled ) {
            return;
        }

        BoundedRangeModel model = scrollBar.getModel();
        int value = model.getValue();
        int proportion = model.getExtent();

        // obtain the page numbers
        IViewInfoProvider.ViewInfo leftInfo = viewInfo.computeCurrentViewPosition( true );
        IViewInfoProvider.ViewInfo rightInfo = viewInfo.computeCurrentViewPosition( false );

        float leftFrom = leftInfo.getFromPage();
        float leftTo = leftInfo.getToPage();

        float rightFrom = rightInfo.getFromPage();
        float rightTo = rightInfo.getToPage();

        // update the label
        StringBuilder sb = new StringBuilder();
        // A range is shown only when both sides span more than two pages, e.g. 3.0 to 7.5 prints
        // "3-7"; otherwise each side shows its truncated midpoint, e.g. 4.2 and 5.0 give 4.
        if( (leftTo - leftFrom) > 2 && (rightTo - rightFrom) > 2 ) {
            sb.append( (int)leftFrom );
            sb.append( "-" );
            sb.append( (int)leftTo );
            sb.append( " / " );
            sb.append( (int)rightFrom );
            sb.append( "-" );
            sb.append( (int)rightTo );
        } else {
            sb.append( (int)((leftFrom + leftTo) / 2.0f) );
            sb.append( " / " );
            sb.append( (int)((rightFrom + rightTo) / 2.0f) );
        }
        pageLabel.setText( sb.toString() );
        // The size is computed by hand from the label plus the border insets (16 px wider, 10 px
        // taller) because the glass pane has no layout manager.
        Dimension size = pageLabel.getPreferredSize();
        Insets insets = labelPanel.getInsets();
        size.width = size.width + insets.left + insets.right;
        size.height = size.height + insets.top + insets.bottom;
        labelPanel.setSize( size );

        // Maps the model to pixels: with a 500 px bar, maximum 1000, extent 200 and value 400, the
        // thumb is 100 px tall at y 200, so the label is centred on y 250, placed 5 px left of the
        // bar.
        int proportionHeight = (proportion * scrollBar.getHeight()) / model.getMaximum();
        Point pos = new Point( -size.width - 5, ((value * scrollBar.getHeight()) / model.getMaximum()) + proportionHeight / 2 - size.height / 2 );

        // Move the overlay into place and make sure to place it in the same JFrame as the scrollbar
        JFrame rootFrame = (JFrame)SwingUtilities.getWindowAncestor( scrollBar );
        pos = SwingUtilities.convertPoint( scrollBar, pos, rootFrame );
        labelPanel.setLocation( pos );
        // The glass pane is installed only once per frame, replacing whatever that frame showed
        // before.
        if( rootFrame.getGlassPane() != glassPane ) {
            rootFrame.setGlassPane( glassPane );
        }
        // enabled is always true here because of the early return, so the label panel is made
        // visible.
        labelPanel.setVisible( enabled );
        showOverlay();
    }

    /**
     * @param enabled {@code true} to show the indicator
     */
    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }
}
