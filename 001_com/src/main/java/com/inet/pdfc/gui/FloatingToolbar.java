/*
 * A translucent, rounded toolbar floats over the comparison view with five buttons and a slider
 * panel that slides down below them. Button clicks and slider moves call into the ComparisonView,
 * and its "prop_zoom" changes come back through ZoomChangeListener, which edits fitPageButton and
 * fitPageAllowed. handleMouse fades the toolbar in and out, either from pointer position or from
 * the keepVisible flag that showTemporarily and showTemporarilyAsync set and later clear.
 * onVisibleAreaChanged places the toolbar and stores lastBounds, which animateOverlay reuses as
 * the base for its slide animation.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.i18n.Messages;

import de.anormalmedia.vividswinganimations.bounds.BoundsAnimation;
import de.anormalmedia.vividswinganimations.listener.AnimationListener;
import de.anormalmedia.vividswinganimations.panels.AlphaPanel;
import de.anormalmedia.vividswinganimations.panels.AlphaPanelAnimation;
import de.anormalmedia.vividswinganimations.panels.SlidePanel;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import info.clearthought.layout.TableLayout;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The floating, transparent tool bar
 * 
 */
public class FloatingToolbar extends AlphaPanel implements GuiConstants, MouseEventHandler, VisibleAreaListener {
    /** Single page mode */
    public static final int MODE_SINGLE_PAGE = 1;
    /** Dual page mode */
    public static final int MODE_DOUBLE_PAGE = 2;
    /** Overlay mode */
    public static final int MODE_OVERLAY = 3;

    /**
     * Static, so it is built at class load; it is the label font for every icon from
     * combineIconsWithLabel.
     */
    private static final Font LABEL_FONT = new JLabel().getFont().deriveFont( Font.BOLD, 16 );
    private ImageIcon pageFrameIcon = GuiUtils.getImageIcon( "toolbar/pageFrame.png" );
    private ImageIcon pageFrameDoubleIcon = GuiUtils.getImageIcon( "toolbar/pageFrameDouble.png" );
    private ImageIcon pageSizeIcon = GuiUtils.getImageIcon( "toolbar/pageSize.png" );
    private ImageIcon pageWidthIcon = GuiUtils.getImageIcon( "toolbar/pageWidth.png" );
    private ImageIcon zoomInIcon = GuiUtils.getImageIcon( "toolbar/zoomIn.png" );
    private ImageIcon zoomOutIcon = GuiUtils.getImageIcon( "toolbar/zoomOut.png" );

    /**
     * Field initializers run in declaration order, so these combined icons can use the plain icons
     * above; the overlay variants shift their label 3 px left.
     */
    private ImageIcon overlaySinglePageIcon = combineIconsWithLabel( "1", 0, -3, pageFrameDoubleIcon );
    private ImageIcon overlayDoublePageIcon = combineIconsWithLabel( "2", 0, -3, pageFrameDoubleIcon );
    private ImageIcon singlePageIcon = combineIconsWithLabel( "1", 0, 0, pageFrameIcon );
    private ImageIcon doublePageIcon = combineIconsWithLabel( "2", 0, 0, pageFrameIcon );
    /**
     * Draws the "1" and "2" icons 30 px apart, so the width is the wider icon plus 30 (two 40 px
     * icons give 70 px).
     */
    private ImageIcon dualPageIcon = combineIconsWithLabel( "", 30, 0, singlePageIcon, doublePageIcon );
    /**
     * Package-private because ZoomChangeListener swaps these onto fitPageButton.
     */
    ImageIcon fitPageIcon = combineIconsWithLabel( "", 0, 0, pageFrameIcon, pageSizeIcon );
    ImageIcon fitWidthIcon = combineIconsWithLabel( "", 0, 0, pageFrameIcon, pageWidthIcon );

    /**
     * Crops 5 px from each edge and scales into roughly half size; a 40×40 icon has its 30×30
     * centre drawn into 15×15.
     */
    private ImageIcon sliderLeftIcon = scaleIcon( singlePageIcon, (singlePageIcon.getIconWidth() - 10) / 2,
            (singlePageIcon.getIconHeight() - 10) / 2, new Insets( 5, 5, 5, 5 ) );
    private ImageIcon sliderRightIcon = scaleIcon( doublePageIcon, (doublePageIcon.getIconWidth() - 10) / 2,
            (doublePageIcon.getIconHeight() - 10) / 2, new Insets( 5, 5, 5, 5 ) );

    private final ComparisonView viewer;
    /**
     * Package-private so ZoomChangeListener can change its icon, tooltip and selection.
     */
    JButton fitPageButton;
    private JButton zoomInButton;
    private JButton zoomOutButton;
    /**
     * Direction of the last fade handleMouse started (true for fade in); it decides whether a
     * running fade may be interrupted.
     */
    private boolean wasHovered;
    /**
     * Forces handleMouse to show the toolbar whatever the pointer does, until a hover or the hide
     * timer clears it.
     */
    private boolean keepVisible;
    private JToggleButton overlayButton;
    private JSlider slider;
    private Timer hideTimer;
    /**
     * Toggled by the fit button and passed to viewer.setFitMode: false for fit page, true for fit
     * width.
     */
    private boolean fitWidth = false;
    /** Sometimes the user can't use fit page because the PDF is zoomed */
    boolean fitPageAllowed = true;
    private SlidePanel slidePanel;

    /**
     * Copy of the last visible area, the base rectangle for computeToolbarBounds during overlay
     * animations.
     */
    private Rectangle lastBounds;
    /**
     * While this runs, onVisibleAreaChanged ignores updates so the animated bounds are not
     * overwritten.
     */
    private DefaultAnimationRunner slideRunner;
    private JPanel buttonPanel;
    /**
     * Set to null when its fade finishes, so a non-null running runner means a fade is in
     * progress.
     */
    private DefaultAnimationRunner fadeRunner;

    /**
     * Create a new instance
     * 
     * @param comparisonView the comparison view
     */
    public FloatingToolbar( ComparisonView comparisonView ) {
        viewer = comparisonView;

        setOpaque( false );

        setLayout( new BorderLayout( 1, 1 ) );
        buttonPanel = new JPanel();
        buttonPanel.setOpaque( false );
        // Five preferred-size columns separated by 1 px gap columns; the buttons go into the even
        // columns 0, 2, 4, 6 and 8.
        final double gap = 1;
        final double pref = TableLayout.PREFERRED;
        double[] column = new double[] { pref, gap, pref, gap, pref, gap, pref, gap, pref };
        double[] row = new double[] { pref };
        buttonPanel.setLayout( new TableLayout( column, row ) );

        JToggleButton dualButton = new ToolbarToggleButton( dualPageIcon, "Tooltip.Floating.Dual" );
        overlayButton = new ToolbarToggleButton( overlaySinglePageIcon, "Tooltip.Floating.Overlay" );
        fitPageButton = new ToolbarButton( fitPageIcon, "Tooltip.Floating.FitPage" );
        zoomOutButton = new ToolbarButton( zoomOutIcon, "Tooltip.Floating.ZoomOut" );
        zoomInButton = new ToolbarButton( zoomInIcon, "Tooltip.Floating.ZoomIn" );

        // The group makes dual and overlay mutually exclusive; dual starts selected, matching the
        // hidden slider panel.
        dualButton.setSelected( true );
        ButtonGroup group = new ButtonGroup();
        group.add( dualButton );
        group.add( overlayButton );

        // Selection only affects painting here, since ToolbarButton draws a selected button at
        // full opacity.
        fitPageButton.setSelected( true );
        // The panel is not opaque, so it fills an 0xcc-alpha black background itself before
        // painting its children.
        slidePanel = new SlidePanel( SlidePanel.DIRECTION.fromTop ) {
            @Override
            public void paint( Graphics graphics ) {
                Graphics2D g2 = (Graphics2D)graphics;
                g2.setColor( new Color( 0, 0, 0, 0xcc ) );
                g2.fillRect( 0, 0, getWidth(), getHeight() );
                super.paint( graphics );
            }
        };
        slidePanel.setLayout( new BorderLayout( 10, 0 ) );
        slidePanel.setBorder( BorderFactory.createEmptyBorder( 5, 10, 5, 10 ) );
        slidePanel.setToolTipText( Messages.getMsg( "Tooltip.Floating.Slider" ) );
        // animateOverlay makes it visible before sliding in and hides it again after sliding out.
        slidePanel.setVisible( false );
        slidePanel.setOpaque( false );
        slider = new JSlider( 0, 100 );
        slider.setValue( 0 );
        slider.setPaintLabels( false );
        slider.setToolTipText( Messages.getMsg( "Tooltip.Floating.Slider" ) );
        slider.setOpaque( false );
        slider.setBorder( BorderFactory.createEmptyBorder( 2, 0, 0, 0 ) );
        // Shrunken "1" and "2" page icons sit at either end of the slider.
        JLabel sliderLeftLabel = new JLabel( sliderLeftIcon );
        sliderLeftLabel.setBorder( null );
        JLabel sliderRightLabel = new JLabel( sliderRightIcon );
        sliderRightLabel.setBorder( null );
        slidePanel.add( slider, BorderLayout.CENTER );
        slidePanel.add( sliderLeftLabel, BorderLayout.WEST );
        slidePanel.add( sliderRightLabel, BorderLayout.EAST );

        buttonPanel.add( dualButton, "0,0" );
        buttonPanel.add( overlayButton, "2,0" );
        buttonPanel.add( fitPageButton, "4,0" );
        buttonPanel.add( zoomOutButton, "6,0" );
        buttonPanel.add( zoomInButton, "8,0" );

        // The button row stays fixed at the top, and the slider panel grows below it as the
        // toolbar's bounds expand.
        add( buttonPanel, BorderLayout.NORTH );
        add( slidePanel, BorderLayout.CENTER );

        // An item listener fires on any selection change, including the deselection the group
        // causes; only the change to selected collapses the overlay.
        dualButton.addItemListener( new ItemListener() {

            @Override
            public void itemStateChanged( ItemEvent event ) {
                if( ((JToggleButton)event.getSource()).isSelected() ) {
                    animateOverlay( false );
                }
            }
        } );
        // Clicking an already selected overlay button leaves it selected in the group and restarts
        // the slide-in animation.
        overlayButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent event ) {
                if( ((JToggleButton)event.getSource()).isSelected() ) {
                    animateOverlay( true );
                }
            }
        } );
        // When a manual zoom has cleared fitPageAllowed, a click reapplies the current fit mode
        // instead of toggling it. Example: fitWidth is true and the user zooms, so one click
        // restores fit width, and only the next click switches to fit page.
        fitPageButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent event ) {
                if( fitPageAllowed ) {
                    fitWidth = !fitWidth;
                }
                viewer.setFitMode( fitWidth );
                fitPageAllowed = true;
            }

        } );
        // Keeps the fit button's icon, selection and fitPageAllowed in step with the view's zoom.
        comparisonView.addPropertyChangeListener( "prop_zoom", new ZoomChangeListener( this ) );

        zoomInButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent event ) {
                viewer.zoomBy( true, false );
            }
        } );
        zoomOutButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent event ) {
                viewer.zoomBy( false, false );
            }
        } );

        // Also fires when setZoomFraction moves the slider, which is why that method skips
        // unchanged values.
        slider.addChangeListener( new ChangeListener() {

            @Override
            public void stateChanged( ChangeEvent event ) {
                viewer.setZoomPercent( ((JSlider)event.getSource()).getValue() );
            }
        } );
    }

    /**
     * Animates the overlay mode on or off
     * 
     * @param visible true to show the overlay slider
     */
    private void animateOverlay( final boolean visible ) {
        // Tells the view first; the rest only animates the toolbar.
        viewer.setOverlapActive( visible );
        if( visible ) {
            // Made visible before bounds are computed: BorderLayout ignores invisible children, so
            // only a visible panel adds to the preferred size.
            slidePanel.setVisible( visible );
        }
        // Cancelling lets a reversal start at once, and because the new run begins from the
        // current slide value, the motion continues from where it stopped.
        if( slideRunner != null && slideRunner.isRunning() ) {
            slideRunner.cancel();
        }
        slideRunner = new DefaultAnimationRunner();

        // When hiding, the target is the size of the button row alone; when showing, it is the
        // full preferred size, including the slider panel.
        final Rectangle rectangle = computeToolbarBounds( lastBounds, !visible );
        final float startValue = slidePanel.getSlideValue();
        final float endValue = visible ? 1 : 0;
        BoundsAnimation animation = new BoundsAnimation( this, rectangle ) {

            @Override
            public void animate( long elapsed ) {
                super.animate( elapsed );
                revalidate();
                // Linear interpolation: from 0 to 1 at half the duration gives 0.5, and a reversal
                // from 0.6 gives 0.3 at the halfway point. revalidate lets each new size reach the
                // layout.
                slidePanel.setSlideValue( startValue + (endValue - startValue) * elapsed / getDuration() );
            }
        };
        animation.addAnimationListener( new AnimationListener() {

            @Override
            public void animationStarted() {

            }

            @Override
            public void animationFinished() {
                // Hidden only after the slide-out has finished, so the panel stays visible while
                // it shrinks away.
                if( !visible ) {
                    slidePanel.setVisible( visible );
                }
            }
        } );
        slideRunner.addAnimation( animation );
        slideRunner.start();
    }

    /**
     * Show this specific tool bar asynchronously
     */
    public void showTemporarilyAsync() {
        // A background thread waits 1 s, shows the toolbar on the event thread, waits 3 s more and
        // then schedules the hide.
        new Thread( new Runnable() {

            @Override
            public void run() {
                // The lock is on the Runnable itself, which wait requires; nothing else notifies
                // it, so the waits run their full time unless the thread is interrupted.
                synchronized( this ) {
                    try {
                        this.wait( 1000 );
                        SwingUtilities.invokeLater( new Runnable() {

                            @Override
                            public void run() {
                                keepVisible = true;
                                handleMouse( null );
                            }
                        } );
                        this.wait( 3000 );
                    } catch( InterruptedException ie ) {
                    } finally {
                        // In finally, so an interrupt still schedules the hide rather than leaving
                        // keepVisible set.
                        SwingUtilities.invokeLater( new Runnable() {

                            @Override
                            public void run() {
                                // Skipped if a hover has already cleared keepVisible, leaving
                                // visibility to the pointer.
                                if( keepVisible ) {
                                    keepVisible = false;
                                    handleMouse( null );
                                }
                            }
                        } );
                    }
                }
            }
        } ).start();
    }

    /**
     * Show this tool bar and hide again if not interacted
     */
    public void showTemporarily() {
        // Stopping the previous timer leaves only the newest one pending, so repeated calls extend
        // the visible period.
        if( hideTimer != null ) {
            hideTimer.stop();
        }
        keepVisible = true;
        handleMouse( null );
        // A Swing Timer repeats every 3 s until stopped by the next call, but its action only does
        // anything while keepVisible is still set.
        hideTimer = new Timer( 3000, new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent event ) {
                if( keepVisible ) {
                    keepVisible = false;
                    handleMouse( null );
                }
            }
        } );
        hideTimer.start();
    }

    /**
     * Sets the zoom level
     * 
     * @param zoom the zoom as fraction
     */
    public void setZoomFraction( float zoom ) {
        // Truncates, so 0.999 becomes 99 and 0.37 becomes 37.
        int percent = (int)(zoom * 100);
        // Setting the slider fires its listener and calls viewer.setZoomPercent again, so equal
        // values are skipped.
        if( percent != slider.getValue() ) {
            slider.setValue( percent );
        }
        // The overlay button shows "1" below 0.5 and "2" from 0.5 up.
        if( zoom < .5 ) {
            overlayButton.setIcon( overlaySinglePageIcon );
        } else {
            overlayButton.setIcon( overlayDoublePageIcon );
        }
    }

    /**
     * Checks if the toolbar should be shown
     * 
     * @param event mouse event or null
     */
    @Override
    public void handleMouse( MouseEvent event ) {
        // getLocationOnScreen throws if the parent is not showing, so the method stops early.
        if( getParent() == null || !getParent().isShowing() ) {
            return;
        }
        // Hover zone in screen coordinates, widened by 100 px on each side and 50 px above and
        // below. A 300×60 toolbar at (500,800) gives a zone at (400,750) of size 500×160.
        Rectangle bounds = getBounds();
        Point parentPoint = getParent().getLocationOnScreen();
        bounds.translate( parentPoint.x, parentPoint.y );
        bounds.grow( 100, 50 );

        // A null event never counts as hovering, so show then depends on keepVisible alone.
        Point loc = (event == null ? new Point( 0, 0 ) : event.getLocationOnScreen());
        boolean mouseOverPage = false;
        if( event != null ) {
            Object source = event.getComponent();
            if( source instanceof Component ) {
                Component comp = (Component)source;
                // The pointer must be over the comparison view or the toolbar, not just inside the
                // zone, so windows covering the area don't trigger it.
                mouseOverPage |= SwingUtilities.isDescendingFrom( comp, Repository.get( ComparisonView.class ) );
                mouseOverPage |= SwingUtilities.isDescendingFrom( comp, this );
            }
        }
        if( bounds.contains( loc ) && mouseOverPage ) {
            // Hovering takes over from a temporary show, so the pending timed hide will not fire
            // later.
            keepVisible = false;
        }
        final boolean show = (bounds.contains( loc ) && mouseOverPage) || keepVisible;
        final boolean isRunning = fadeRunner != null && fadeRunner.isRunning();
        // Acts only when something must change: showing while hidden, showing while a fade-out
        // runs, or hiding while visible.
        if( (show && (!isVisible() || (isRunning && !wasHovered))) || (!show && isVisible()) ) {
            // A running fade-in is never interrupted, nor is a running fade-out when hiding is
            // still wanted; only a fade-out is reversed when the toolbar should show.
            if( isRunning && (wasHovered || (!wasHovered && !show)) ) {
                return;
            }
            if( fadeRunner != null ) {
                fadeRunner.cancel();
            }
            fadeRunner = new DefaultAnimationRunner();

            int alpha = show ? 1 : 0;
            if( show ) {
                // Already fully shown: nothing needs to start.
                if( getAlpha() == 1f && isVisible() ) {
                    return;
                }
            }
            wasHovered = show;
            AlphaPanelAnimation animation = new AlphaPanelAnimation( this, alpha );
            if( !show ) {
                // The fade-out begins after a start offset of 1000, so a pointer that returns in
                // that time reverses it through the branch above.
                animation.setStartOffset( 1000 );
            }
            animation.addAnimationListener( new AnimationListener() {

                @Override
                public void animationStarted() {

                }

                @Override
                public void animationFinished() {
                    // Fully faded out, so it is hidden for real; clearing the runner marks that no
                    // fade is running.
                    if( !show ) {
                        setVisible( false );
                    }
                    fadeRunner = null;
                }
            } );
            fadeRunner.addAnimation( animation );

            fadeRunner.start();
        }
        // Made visible even when no new fade started, so a fade-in is drawn on a showing panel.
        if( show ) {
            setVisible( true );
        }
    }

    /**
     * Draws the source area, inset by src on each side, into a newWidth×newHeight ARGB image with
     * bicubic interpolation.
     */
    private static ImageIcon scaleIcon( ImageIcon icon, int newWidth, int newHeight, Insets src ) {
        BufferedImage img = new BufferedImage( newWidth, newHeight, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = (Graphics2D)img.getGraphics();
        g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
        Image image = icon.getImage();
        int oldWidth = icon.getIconWidth();
        int oldHeight = icon.getIconHeight();
        g.drawImage( image, 0, 0, newWidth, newHeight, src.left, src.top, oldWidth - src.right, oldHeight - src.bottom,
                null );
        return new ImageIcon( img );
    }

    /**
     * Draws the given icons side by side and renders a centered white label over them.
     */
    private static ImageIcon combineIconsWithLabel( String label, int xPerIcon, int xOffset, ImageIcon... in ) {
        // The canvas is as tall as the tallest icon and as wide as the widest icon plus xPerIcon
        // for each icon after the first.
        int width = 0;
        int height = 0;
        for( ImageIcon img : in ) {
            width = Math.max( width, img.getIconWidth() );
            height = Math.max( height, img.getIconHeight() );
        }
        width += xPerIcon * (in.length - 1);

        // create empty image
        BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = (Graphics2D)img.getGraphics();

        // put image into
        int i = 0;
        for( ImageIcon img0 : in ) {
            // Icon i is drawn top-aligned at x = i × xPerIcon, so with xPerIcon 0 all icons are
            // stacked on top of each other.
            g.drawImage( img0.getImage(), (i++) * xPerIcon, 0, null );
        }

        // put label into
        g.setFont( LABEL_FONT );
        Rectangle2D bounds = g.getFontMetrics( LABEL_FONT ).getStringBounds( label, g );
        // getY of the string bounds is minus the ascent, so charAbove is the ascent.
        double charAbove = Math.abs( bounds.getY() );
        double height2 = Math.abs( bounds.getHeight() );
        int x = (int)Math.round( (img.getWidth() - Math.abs( bounds.getWidth() )) / 2 ) + xOffset;
        // Baseline that centres the text vertically: with a 40 px image, an ascent of 15 and a
        // height of 20, y = 20 + 15 − 10 = 25, so the text spans 10 to 30.
        int y = (int)Math.round( (img.getHeight() / 2.0) + ((charAbove) - (height2 / 2)) );
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g.setColor( Color.WHITE );
        g.drawString( label, x, y );

        return new ImageIcon( img );
    }

    @Override
    public void onVisibleAreaChanged( Rectangle bounds ) {
        // During a slide, the update is dropped entirely, so lastBounds keeps the base the
        // animation is using.
        if( slideRunner != null && slideRunner.isRunning() ) {
            return;
        }
        // getBounds returns a new Rectangle, so later changes to the caller's rectangle don't move
        // the toolbar.
        this.lastBounds = bounds.getBounds();
        setBounds( computeToolbarBounds( lastBounds, false ) );
    }

    private Rectangle computeToolbarBounds( Rectangle bounds, boolean panel ) {
        Dimension size = (panel ? buttonPanel.getPreferredSize() : this.getPreferredSize());
        Dimension prf = buttonPanel.getPreferredSize();

        // Centred in the area minus 30 px. The top is set by the button row's height, so the row
        // sits at the same place whether or not the slider shows, and the slider extends below it.
        // An area of (0,0,1000,700) with size 300×60 and a 40 px row gives x 335 and y 620.
        int x = bounds.x + (bounds.width - 30 - size.width) / 2;
        int y = bounds.y + bounds.height - prf.height - 40;

        return new Rectangle( x, y, size.width, size.height );
    }

    @Override
    public void paint( Graphics g ) {
        ((Graphics2D)g).setClip( new RoundRectangle2D.Double( 0, 0, getWidth() - 1, getHeight() - 1, 18, 18 ) );
        // The copy inherits the rounded clip; antialiasing is set on the copy, and the copy is
        // disposed after painting.
        Graphics g2 = g.create();
        ((Graphics2D)g2).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        super.paint( g2 );
        g2.dispose();
    }

    /** Renders a toolbar button */
    private static class ToolbarButton extends JButton {

        /**
         * Creates a new instance.
         * 
         * @param icon the image
         * @param tooltip message key for tooltip or null
         */
        public ToolbarButton( ImageIcon icon, String tooltip ) {
            // With no border painting and no content fill, only the fill in paintComponent shows
            // behind the icon.
            super( icon );
            setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
            setBorderPainted( false );
            setContentAreaFilled( false );
            setOpaque( false );
            setBackground( null );
            setRolloverEnabled( true );
            setFocusPainted( false );
            if( tooltip != null ) {
                setToolTipText( Messages.getMsg( tooltip ) );
            }
        }

        @Override
        protected void paintComponent( Graphics graphics ) {
            Graphics2D g2 = (Graphics2D)graphics;
            // translucentBlack is drawn behind every button, so the row reads as one dark strip.
            g2.setColor( translucentBlack );
            g2.fillRect( 0, 0, getWidth(), getHeight() );
            // Full opacity when pressed or selected; otherwise 0.7 on rollover and 0.3 at rest.
            // The old composite is restored so later painting is unaffected.
            if( getModel().isPressed() || isSelected() ) {
                super.paintComponent( graphics );
            } else {
                Composite oldComposite = g2.getComposite();
                g2.setComposite(
                        AlphaComposite.getInstance( AlphaComposite.SRC_OVER, getModel().isRollover() ? 0.7f : 0.3f ) );
                super.paintComponent( graphics );
                g2.setComposite( oldComposite );
            }
        }
    }

    /** Renders a toolbar toggle button */
    private static class ToolbarToggleButton extends JToggleButton {

        /**
         * Creates a new instance.
         * 
         * @param icon the image
         * @param tooltip message key for tooltip or null
         */
        public ToolbarToggleButton( ImageIcon icon, String tooltip ) {
            super( icon );
            setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
            setBorderPainted( false );
            setContentAreaFilled( false );
            setOpaque( false );
            setBackground( null );
            setRolloverEnabled( true );
            if( tooltip != null ) {
                setToolTipText( Messages.getMsg( tooltip ) );
            }
        }

        @Override
        protected void paintComponent( Graphics graphics ) {
            Graphics2D g2 = (Graphics2D)graphics;
            g2.setColor( translucentBlack );
            g2.fillRect( 0, 0, getWidth(), getHeight() );
            // Unlike ToolbarButton, only selection gives full opacity, since a toggle stays
            // selected after the press.
            if( isSelected() ) {
                super.paintComponent( graphics );
            } else {
                Composite oldComposite = g2.getComposite();
                g2.setComposite(
                        AlphaComposite.getInstance( AlphaComposite.SRC_OVER, getModel().isRollover() ? 0.7f : 0.3f ) );
                super.paintComponent( graphics );
                g2.setComposite( oldComposite );
            }
        }
    }

}
