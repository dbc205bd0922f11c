/*
 * An undecorated Swing frame that switches between a compact state showing only the header and an
 * expanded state that adds a layered content pane with the comparison view, the result banner and
 * the status slide panel. expand and collapse set the animating flag and resize the window, either
 * at once or through a SlideAnimation that positions basePanel under a null layout and reshapes
 * the window on each frame; they then clear the flag and restore the BorderLayout. While the flag
 * is set, child painting, shape updates on resize and forwarding of mouse events to the page
 * overlay are suppressed. Window state and focus listeners keep the rounded shape, border colour,
 * slogan alpha and status bar placement in step when the window is iconified, maximized or
 * restored. Shared components are fetched from Repository rather than created here.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.handler.WindowResizer;
import com.inet.pdfc.ui.PDFCLayeredPane;
import com.inet.pdfc.ui.UIUtils;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.listener.AnimationAdapter;
import de.anormalmedia.vividswinganimations.listener.AnimationListener;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowStateListener;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * A frame with an integrated header and status bar and the ability of animation.
 */
@SuppressWarnings("serial")
public class AnimatedFrame extends JFrame {

    /**
     * True while the content layered pane is meant to be visible; it decides where updateStatusBar
     * attaches the slide panel and which minimum size getMinimumSize reports.
     */
    private boolean expanded = false;

    private ResultBanner contentView;

    /**
     * The Mac OS application object, or null if not available.
     */
    private static Object dockApplication = getDockApplication();

    /**
     * Holds the header at NORTH and, once getContentLayeredPane has run, the layered pane at
     * CENTER; during a slide animation it is re-added under a null layout and positioned directly
     * by setBounds.
     */
    private JPanel basePanel;

    /**
     * Created lazily by getContentLayeredPane; the focus listener and updateStatusBar dereference
     * it, and the constructor's final call to initialize creates it.
     */
    private JLayeredPane layeredPane = null;

    /**
     * Set at the start of expand and collapse and cleared in their finish runnables; read by
     * painting, the resize listener and the global mouse listener.
     */
    private AtomicBoolean animating = new AtomicBoolean( false );

    /**
     * Lower bound for the expanded size and the target of resizeOnRestore; collapse overwrites it
     * with the bounds the frame had just before collapsing, so the next expand returns to that
     * size.
     */
    private Dimension defaultSize = new Dimension( 980, 600 );

    /**
     * Set by setExpanded when expanding while maximized, so the next restore to NORMAL grows the
     * window to at least defaultSize; cleared at the start of every setExpanded call and after
     * use.
     */
    private boolean resizeOnRestore;

    /**
     * Creates a new instance of this class.
     */
    public AnimatedFrame() {
        super();
        // The frame draws its own header and may carry a custom shape; the resize listener only
        // applies the rounded shape while the frame is undecorated.
        setUndecorated( true );
        JPanel contentPane = (JPanel)getContentPane();
        contentPane.setLayout( new BorderLayout() );
        basePanel = new JPanel();
        basePanel.setLayout( new BorderLayout() );
        basePanel.add( Repository.get( HeaderPanel.class ), BorderLayout.NORTH );
        contentPane.add( basePanel, BorderLayout.CENTER );
        setBackground( GuiConstants.darkestGray );

        addWindowFocusListener( new WindowFocusListener() {

            @Override
            public void windowLostFocus( WindowEvent e ) {
                // The 10 pixel border around the content turns lighter when the frame loses focus;
                // windowGainedFocus switches it back to the dark colour that getContentLayeredPane
                // sets at creation.
                layeredPane.setBorder( new LineBorder( GuiConstants.gray61, 10 ) );
                repaint();
            }

            @Override
            public void windowGainedFocus( WindowEvent e ) {
                layeredPane.setBorder( new LineBorder( GuiConstants.darkestGray, 10 ) );
                repaint();
            }
        } );

        addComponentListener( new ComponentAdapter() {

            @Override
            public void componentResized( ComponentEvent e ) {
                super.componentResized( e );
                // Skipped while animating because SlideAnimation sets the shape itself on each
                // frame; a maximized window keeps the null shape set by the state listener.
                if( !isAnimating() ) {
                    if( isUndecorated() && ( getExtendedState() & Frame.MAXIMIZED_BOTH ) != Frame.MAXIMIZED_BOTH ) {
                        setShape( createRoundedShape( new Rectangle( 0, 0, getWidth(), getHeight() ) ) );
                    }
                }
            }
        } );

        addWindowStateListener( new WindowStateListener() {

            @Override
            public void windowStateChanged( WindowEvent e ) {
                // Leaving the iconified state: re-applying the current bounds runs the overridden
                // setBounds, which resizes the layered pane and the slide panel area, and the
                // rounded shape is rebuilt at the origin for the current size.
                if( (e.getOldState() & Frame.ICONIFIED) == Frame.ICONIFIED
                    && (e.getNewState() & Frame.ICONIFIED) != Frame.ICONIFIED ) {
                    Rectangle bounds = getBounds();
                    setBounds( bounds );
                    setShape( createRoundedShape( new Rectangle( bounds.getSize() ) ) );
                    revalidate();
                }
                // Entering the fully maximized state: the slogan is hidden, the shape is removed
                // so the window fills its maximized bounds, and the status bar moves into the
                // layered pane; a compact frame shows its content as if expanded, without setting
                // the expanded flag.
                if( (e.getOldState() & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) != (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)
                    && (e.getNewState() & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) == (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT) ) {
                    Repository.get( HeaderPanel.class ).setSloganAlpha( 0 );
                    setShape( null );
                    updateStatusBar();
                    if( !isExpanded() ) {
                        onShown();
                        showContent();
                        Repository.get( ComparisonView.class ).getPageOverlay().refresh();
                    }
                }
                // Going from maximized to exactly NORMAL: a compact frame hides its content again
                // and shows the slogan, while an expanded frame keeps the slogan hidden; other
                // transitions out of the maximized state are not handled here.
                if( (e.getOldState() & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) == (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)
                    && (e.getNewState() == Frame.NORMAL) ) {
                    if( !isExpanded() ) {
                        Repository.get( HeaderPanel.class ).setSloganAlpha( 1 );
                        onHidden();
                        hideContent();
                    } else {
                        Repository.get( HeaderPanel.class ).setSloganAlpha( 0 );
                    }
                    updateStatusBar();
                }
            }
        } );
        // Runs last, after all listeners are registered; it creates the layered pane that the
        // focus listener and updateStatusBar rely on.
        initialize();
    }

    /**
     * On maximize the maximized bounds are capped to the screen minus its insets, and the content
     * pane is shown. Example: a 1920x1080 screen with a 40 pixel bottom inset gives maximized
     * bounds (0, 0, 1920, 1040).
     */
    @Override
    public void setExtendedState( int state ) {
        // limit the maximized bounds to the usable area of the screen
        if( ( state & Frame.MAXIMIZED_BOTH ) == Frame.MAXIMIZED_BOTH ) {
            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets( getGraphicsConfiguration() );
            Dimension size = getGraphicsConfiguration().getBounds().getSize();
            setMaximizedBounds( new Rectangle( screenInsets.left, screenInsets.top, size.width - screenInsets.left - screenInsets.right,
                                               size.height - screenInsets.top - screenInsets.bottom ) );
            getContentLayeredPane().setVisible( true );
        }

        super.setExtendedState( state );
        // On restore to NORMAL the content pane visibility follows the expanded flag, and a
        // pending resizeOnRestore grows the window around its centre to at least defaultSize.
        if( state == Frame.NORMAL ) {
            getContentLayeredPane().setVisible( expanded );
            if( resizeOnRestore ) {
                resizeOnRestore = false;
                Rectangle bounds = getBounds();
                // Example: bounds (100, 50, 600, 400) with defaultSize 980x600 give width 980 and
                // height 600, x = 100 - 380 / 2 = -90 and y = 50 - 200 / 2 = -50; with a usable
                // area starting at (0, 0), the clamps below move the window to (0, 0).
                if( bounds.width < defaultSize.width || bounds.height < defaultSize.height ) {
                    Rectangle newBounds = new Rectangle();
                    newBounds.width = Math.max( bounds.width, defaultSize.width );
                    newBounds.height = Math.max( bounds.height, defaultSize.height );
                    newBounds.x = bounds.x - ( newBounds.width - bounds.width ) / 2;
                    newBounds.y = bounds.y - ( newBounds.height - bounds.height ) / 2;

                    Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets( getGraphicsConfiguration() );
                    Rectangle screenBounds = getGraphicsConfiguration().getBounds();
                    Rectangle availableBounds = new Rectangle( screenBounds.x + screenInsets.left, screenBounds.y + screenInsets.top,
                                                               screenBounds.width - screenInsets.left - screenInsets.right,
                                                               screenBounds.height - screenInsets.top - screenInsets.bottom );
                    // The right and bottom edges are clamped before the left and top edges, so a
                    // window larger than the usable area ends up aligned to its left and top
                    // edges.
                    if( newBounds.x + newBounds.width > availableBounds.x + availableBounds.width ) {
                        newBounds.x = availableBounds.x + availableBounds.width - newBounds.width;
                    }
                    if( newBounds.x < availableBounds.x ) {
                        newBounds.x = availableBounds.x;
                    }
                    if( newBounds.y + newBounds.height > availableBounds.y + availableBounds.height ) {
                        newBounds.y = availableBounds.y + availableBounds.height - newBounds.height;
                    }
                    if( newBounds.y < availableBounds.y ) {
                        newBounds.y = availableBounds.y;
                    }

                    setBounds( newBounds );
                }
            }
        }
    }

    /**
     * Every bounds change also resizes the root's layered pane and tells the slide panel its
     * visible area: the content area inside the layered pane insets when expanded or maximized,
     * otherwise a strip of the panel's preferred height along the bottom of the window. Example: a
     * compact 600x120 window with a 30 pixel panel gives (0, 90, 600, 30).
     */
    @Override
    public void setBounds( int x, int y, int width, int height ) {
        super.setBounds( x, y, width, height );
        // Guards against calls that arrive while the root pane is not set.
        if( super.getRootPane() != null ) {
            super.getLayeredPane().setBounds( 0, 0, width, height );
        }
        ProgressSlidePanel usageSlide = Repository.get( ProgressSlidePanel.class );
        int slidePanelHeight = usageSlide.getPreferredSize().height;
        if( expanded || (getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH ) {
            Insets insets = getContentLayeredPane().getInsets();
            usageSlide.onVisibleAreaChanged( new Rectangle( insets.left, insets.top, width - insets.left - insets.right, height - insets.top
                                                                                                                         - insets.bottom ) );
        } else {
            usageSlide.onVisibleAreaChanged( new Rectangle( 0, height - slidePanelHeight, width, slidePanelHeight ) );
        }
    }

    /**
     * Detaches the slide panel from whatever parent holds it and re-adds it at layer 41: inside
     * the content layered pane when expanded or maximized, otherwise into the frame's own layered
     * pane, made non-opaque first. The closing setBounds(getBounds()) recomputes the panel's
     * visible area for its new parent.
     */
    private void updateStatusBar() {
        ProgressSlidePanel usageSlide = Repository.get( ProgressSlidePanel.class );
        if( usageSlide.getParent() != null ) {
            usageSlide.getParent().remove( usageSlide );
        }
        if( expanded || (getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH ) {
            layeredPane.add( usageSlide, Integer.valueOf( 41 ) );
        } else {
            super.getLayeredPane().setOpaque( false );
            super.getLayeredPane().add( usageSlide, Integer.valueOf( 41 ) );
        }
        setBounds( getBounds() );
    }

    /**
     * Sets all the properties for this frame.
     */
    protected void initialize() {
        List<Image> icons = SpinnerIcons.getIcons( "start" );
        // Goes through the overridden setIconImages, which on Mac OS also sets the dock icon from
        // the fourth entry.
        setIconImages( icons );
        setTitle( "PDFC Comparator" );
        setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        // The page overlay starts hidden; the maximize branch of the state listener refreshes it
        // when content appears there.
        Repository.get( ComparisonView.class ).getPageOverlay().setVisible( false );
        contentView = Repository.get( ResultBanner.class );
        // Called for its side effect of creating the layered pane and adding it to basePanel
        // before updateStatusBar may add the slide panel to it.
        getContentLayeredPane();
        updateStatusBar();
    }

    /**
     * Hook method, which will be called when the content is shown.
     */
    public void onShown() {
    }

    /**
     * Adds the content view to the layered pane if it is not already there.
     */
    public void showContent() {
        // The identity check over the current children keeps the banner from being added twice
        // when both the state listener and setExpanded show the content.
        for( Component component : layeredPane.getComponents() ) {
            if( component == contentView ) {
                return;
            }
        }
        layeredPane.add( contentView, Integer.valueOf( 40 ) );
    }

    public void hideContent() {
        // The banner is hidden before it is taken out of the layered pane; Container.remove does
        // nothing if the banner is not a child.
        contentView.hideBanner();
        layeredPane.remove( contentView );
    }

    /**
     * Returns the Mac OS application object.
     * 
     * @return the application object or null if not available
     */
    private static Object getDockApplication() {
        // Looks up the Mac OS application object by reflection so the class loads on any platform;
        // any failure, including a missing class, leaves the result null. The result is kept in
        // the static field, which is also initialized through this method.
        if( dockApplication == null ) {
            try {
                Class<?> appl = Class.forName( "com.apple.eawt.Application" );
                dockApplication = appl.getMethod( "getApplication" ).invoke( appl );
            } catch( Throwable th ) {
                // no mac
            }
        }
        return dockApplication;
    }

    /**
     * Set dock image for MAC OS
     * 
     * @param icon the icon
     */
    public static void setDockIconImage( Image icon ) {
        // Invoked by reflection; on platforms without that class, or if the call fails, the
        // exception is swallowed and nothing happens.
        try {
            Class<?> appl = Class.forName( "com.apple.eawt.Application" );
            appl.getMethod( "setDockIconImage", Image.class ).invoke( getDockApplication(), icon );
        } catch( Throwable th ) {
            // no mac
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setIconImages( List<? extends Image> icons ) {
        // Only when the dock object was found and the list holds at least four icons; index 3
        // selects the fourth entry.
        if( dockApplication != null && icons != null && icons.size() > 3 ) {
            setDockIconImage( icons.get( 3 ) );
        }
        super.setIconImages( icons );
    }

    /**
     * Centers this frame on the screen where the return value of {@link #getPreferredSize()} is the main criteria.
     */
    public void centerOnScreen() {
        // Centres horizontally and puts the vertical centre at 38 percent of the usable height.
        // Example: usable bounds (0, 0, 1920, 1040) and preferred size 980x600 give x = 960 - 490
        // = 470 and y = floor(395.2) - 300 = 95.
        Rectangle screenBounds = GuiUtils.getUsableBounds( this );
        Dimension prefSize = getPreferredSize();
        setLocation( screenBounds.width / 2 - prefSize.width / 2 + screenBounds.x,
                     (int)Math.floor( screenBounds.height * 0.38 ) - prefSize.height / 2 + screenBounds.y );
    }

    /**
     * Hook method, which will be called when the content is hidden.
     */
    public void onHidden() {
    }

    /**
     * Creates the shape of the window with rounded bottom corners for the given bounds.
     * 
     * @param bounds the bounds of the shape
     * @return the Shape of the Window
     */
    public Shape createRoundedShape( Rectangle bounds ) {
        // The rounded rectangle is joined with a square-cornered strip of height 19 along the top
        // edge, which covers the top arcs, so only the bottom corners stay rounded. Example: for
        // (0, 0, 980, 600) the strip is (0, 0, 980, 19).
        int radius = 19;
        Shape roundedRectangle = new RoundRectangle2D.Double( bounds.x, bounds.y, bounds.width, bounds.height, radius, radius );
        Area area = new Area( roundedRectangle );
        Area rectangle = new Area( new Rectangle( bounds.x, bounds.y, bounds.width, radius ) );
        area.add( rectangle );
        return area;
    }

    /**
     * Returns the layered pane with the {@link ComparisonView}, creating it on first call.
     * 
     * @return the layered pane
     */
    public JLayeredPane getContentLayeredPane() {
        // Built once: a 10 pixel inset pane with a matching 10 pixel border, registered with a
        // global mouse listener and placed in basePanel.
        if( layeredPane == null ) {
            ComparisonView comparison = Repository.get( ComparisonView.class );
            layeredPane = new PDFCLayeredPane( new Insets( 10, 10, 10, 10 ) ) {

                @Override
                protected void paintChildren( Graphics g ) {
                    // While animating, children are not painted, so the content does not render
                    // while the window slides.
                    if( isAnimating() ) {
                        return;
                    }
                    super.paintChildren( g );
                }
            };
            // The comparison view sits at the default layer (0) and the focus border panel at the
            // palette layer (100); the banner at 40 and the slide panel at 41, added later, fall
            // between them.
            layeredPane.add( comparison, JLayeredPane.DEFAULT_LAYER );
            layeredPane.add( new FocusBorderPanel(), JLayeredPane.PALETTE_LAYER );
            layeredPane.setBorder( new LineBorder( GuiConstants.darkestGray, 10 ) );
            // Hidden until setExpanded(true) or a maximize makes it visible.
            layeredPane.setVisible( false );

            // Application-wide listener for mouse and mouse motion events; it forwards only events
            // whose source lies inside this layered pane to the page overlay, and drops every
            // event while animating or while the window resizer is busy. The event mask limits the
            // events to MouseEvent, which makes the cast hold.
            Toolkit.getDefaultToolkit().addAWTEventListener( new AWTEventListener() {

                @Override
                public void eventDispatched( AWTEvent event ) {
                    if( isAnimating() || isHandlerBusy() ) {
                        return;
                    }
                    MouseEvent mouseEvent = (MouseEvent)event;
                    Object src = mouseEvent.getSource();
                    if( !(src instanceof Component) ) {
                        return;
                    }
                    if( !SwingUtilities.isDescendingFrom( (Component)src, layeredPane ) ) {
                        return;
                    }

                    comparison.getPageOverlay().handleMouseEvent( mouseEvent );
                }
            }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK );
            basePanel.add( layeredPane, BorderLayout.CENTER );
        }
        return layeredPane;
    }

    /**
     * Checks if a window animation is running.
     * 
     * @return true, if animating
     */
    public boolean isAnimating() {
        return animating.get();
    }

    /**
     * Checks if the window resizer is busy.
     * 
     * @return true, if busy
     */
    public boolean isHandlerBusy() {
        // Also true during slide animations, whose listeners set the resizer's resizing flag for
        // their duration.
        return Repository.get( WindowResizer.class ).isResizing();
    }

    /**
     * Checks if the frame is currently expanded.
     * 
     * @return true, if expanded
     */
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Change the expanded mode.
     * 
     * @param expanded true if this frame should be in expanded mode.
     */
    public void setExpanded( boolean expanded ) {
        // Each call resets the pending restore resize; it is set again only when expanding while
        // maximized. updateStatusBar runs even when the mode does not change.
        resizeOnRestore = false;
        if( this.expanded != expanded ) {
            this.expanded = expanded;
            getContentLayeredPane().setVisible( expanded );
            if( expanded ) {
                if( (getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH ) {
                    resizeOnRestore = true;
                }
                onShown();
                showContent();
            } else {
                onHidden();
                hideContent();
            }
        }
        updateStatusBar();
    }

    @Override
    public Dimension getMinimumSize() {
        // A compact frame reports the header's minimum size, so the window may shrink to the
        // header; an expanded one uses the default frame minimum.
        Dimension headerSize = Repository.get( HeaderPanel.class ).getMinimumSize();
        if( !expanded ) {
            return headerSize;
        }
        return super.getMinimumSize();
    }

    @Override
    public void setShape( Shape shape ) {
        // Shapes are applied only where shaped windows are supported; the repaint happens in every
        // case.
        if( UIUtils.isShapedWindowSupported() ) {
            super.setShape( shape );
        }
        repaint();
    }

    /**
     * Update the shape of the current window to the current window bounds or the given ones. This is not applied in maximized mode.
     * 
     * @param windowBounds null or the bounds of the window. If null, then the bounds are taken from the current window bounds.
     */
    private void applyShape( Rectangle windowBounds ) {
        // Window shapes use window coordinates, so only the size of windowBounds is used and the
        // shape starts at the origin.
        Repository.get( HeaderPanel.class ).revalidate();
        boolean fullScreen = (getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
        if( fullScreen ) {
            return;
        }
        if( windowBounds == null ) {
            windowBounds = getBounds().getBounds();
        }
        setShape( createRoundedShape( new Rectangle( windowBounds.getSize() ) ) );
    }

    /**
     * Expand this animated frame with an eased animation.
     * 
     * @param control to attach to the expand animation. may be null
     */
    public void expand( final SettingsAwareControl control ) {
        // The flag is set before setExpanded shows the layered pane, so its children are not
        // painted and the mouse forwarding stays off until the animation has finished.
        animating.set( true );

        if( control != null ) {
            control.onAttach();
        }
        setExpanded( true );
        Rectangle bounds = getBounds();
        final Dimension size = getMinimumSize();
        final Rectangle targetBounds =
            computeBounds( bounds, new Dimension( Math.max( size.width, defaultSize.width ), Math.max( size.height - 60, defaultSize.height ) ) );
        GuiUtils.clampToScreen( this, targetBounds );
        // Runs once the window has reached its target: clears the flag, applies the rounded shape
        // for the target size and detaches the control.
        final Runnable finish = new Runnable() {

            @Override
            public void run() {
                animating.set( false );
                applyShape( targetBounds );
                if( control != null ) {
                    control.onDetach();
                }
            }
        };

        // Without shaped window support, or while iconified, the frame jumps straight to the
        // target bounds with the slogan hidden.
        if( !UIUtils.isShapedWindowSupported() || (getExtendedState() & Frame.ICONIFIED) == Frame.ICONIFIED ) {
            Repository.get( HeaderPanel.class ).setSloganAlpha( 0 );
            setBounds( targetBounds );
            finish.run();
        } else {
            DefaultAnimationRunner runner = new DefaultAnimationRunner();
            SlideAnimation slideAnimation = new SlideAnimation( targetBounds, true );
            slideAnimation.addAnimationListener( new AnimationAdapter() {

                @Override
                public void animationFinished() {
                }
            } );
            // Marks the window resizer busy for the whole slide, which also blocks mouse
            // forwarding through isHandlerBusy.
            slideAnimation.addAnimationListener( new AnimationAdapter() {

                @Override
                public void animationStarted() {
                    Repository.get( WindowResizer.class ).setResizing( true );
                }

                @Override
                public void animationFinished() {
                    Repository.get( WindowResizer.class ).setResizing( false );
                    finish.run();
                }
            } );
            slideAnimation.setDuration( ANIMATION_DURATION );
            runner.addAnimation( slideAnimation );
            runner.start();
        }
    }

    /**
     * Duration handed to each SlideAnimation through setDuration.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * Replace this animated frame with an eased animation.
     * 
     * @param control to attached during the collapse animation. may be null
     */
    public void collapse( final SettingsAwareControl control ) {
        animating.set( true );
        if( control != null ) {
            control.onAttach();
        }
        Rectangle bounds = getBounds();
        // Remembers the current expanded size so the next expand returns to it.
        defaultSize = bounds.getSize();
        HeaderPanel headerPanel = Repository.get( HeaderPanel.class );
        // The minimum size is read while the slogan alpha is 1; the alpha then returns to 0, the
        // value the slide starts from.
        headerPanel.setSloganAlpha( 1 );
        Dimension size = getMinimumSize();
        headerPanel.setSloganAlpha( 0 );
        // A maximized frame keeps its full width, so only the height shrinks.
        if( (getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH ) {
            size.width = getWidth();
        }
        final Runnable finish = new Runnable() {

            @Override
            public void run() {
                setExpanded( false );
                animating.set( false );
                if( control != null ) {
                    control.onDetach();
                }
            }
        };
        final Rectangle targetBounds = computeBounds( bounds, size );
        GuiUtils.clampToScreen( this, targetBounds );

        // Without shaped windows, finish runs first, which leaves expanded mode and hides the
        // content pane, and only then are the compact bounds set and the slogan shown.
        if( !UIUtils.isShapedWindowSupported() ) {
            finish.run();
            setBounds( targetBounds );
            headerPanel.setSloganAlpha( 1 );
        } else {
            // Keeps the frame in expanded mode while the slide runs; finish switches it to compact
            // once the animation ends.
            setExpanded( true );

            DefaultAnimationRunner runner = new DefaultAnimationRunner();
            SlideAnimation slideAnimation = new SlideAnimation( targetBounds, false );
            slideAnimation.addAnimationListener( new AnimationAdapter() {

                @Override
                public void animationStarted() {
                    Repository.get( WindowResizer.class ).setResizing( true );
                }

                @Override
                public void animationFinished() {
                    Repository.get( WindowResizer.class ).setResizing( false );
                    finish.run();
                    setExpanded( false );
                }
            } );
            slideAnimation.setDuration( ANIMATION_DURATION );
            runner.addAnimation( slideAnimation );
            runner.start();
        }
    }

    /**
     * Keeps the top edge and the horizontal centre, using integer division. Example: current (100,
     * 50, 980, 600) and target 600x120 give (290, 50, 600, 120).
     */
    private Rectangle computeBounds( Rectangle currentBounds, Dimension targetSize ) {
        return new Rectangle( currentBounds.x + (currentBounds.width - targetSize.width) / 2, currentBounds.y, targetSize.width, targetSize.height );
    }

    /**
     * Animates basePanel inside the frame instead of moving the window. When opening, the window
     * takes the target bounds at the start and the panel grows from the old position, expressed
     * relative to the target; when closing, the window stays put, the panel shrinks toward the
     * target relative to the current bounds, and the window takes the target bounds at the end.
     */
    private class SlideAnimation extends AbstractAnimation {

        private final Rectangle targetBounds;

        private Rectangle startBounds;

        private final boolean open;

        private HeaderPanel header;

        /**
         * Create a new instance.
         */
        public SlideAnimation( final Rectangle targetBounds, boolean open ) {
            super();
            this.open = open;
            // Component.getBounds returns a new Rectangle, so shifting startBounds below does not
            // move the window.
            startBounds = AnimatedFrame.this.getBounds();
            this.targetBounds = targetBounds.getBounds();
            // Example when opening: start (290, 50, 600, 120) and target (100, 50, 980, 600)
            // become start (190, 0, 600, 120) and target (0, 0, 980, 600).
            if( open ) {
                // positions relative to the target bounds
                startBounds.x = startBounds.x - targetBounds.x;
                startBounds.y = startBounds.y - targetBounds.y;

                this.targetBounds.x = 0;
                this.targetBounds.y = 0;
            } else {
                // positions relative to the current bounds
                this.targetBounds.x = targetBounds.x - startBounds.x;
                this.targetBounds.y = targetBounds.y - startBounds.y;
                this.startBounds.x = 0;
                this.startBounds.y = 0;
            }

            header = Repository.get( HeaderPanel.class );
            addAnimationListener( new AnimationListener() {

                @Override
                public void animationStarted() {
                    // basePanel is re-added under a null layout so animate can set its bounds
                    // directly; animationFinished restores the BorderLayout.
                    AnimatedFrame.this.remove( basePanel );
                    AnimatedFrame.this.setLayout( null );
                    AnimatedFrame.this.add( basePanel );
                    // When opening, the window is given its full target size at once, but the
                    // shape clips it to the start rectangle, so it still looks like the old size.
                    if( open ) {
                        Shape shape = createRoundedShape( startBounds );
                        AnimatedFrame.this.setBounds( targetBounds );
                        AnimatedFrame.this.setShape( shape );
                    }
                    header.setSloganAlpha( open ? 1 : 0 );
                }

                @Override
                public void animationFinished() {
                    header.setSloganAlpha( open ? 0 : 1 );
                    // When closing, the window shrinks only here, at the end; the shape is rebuilt
                    // at the origin because it is in window coordinates.
                    if( !open ) {
                        Rectangle rectBounds = targetBounds.getBounds();
                        rectBounds.x = 0;
                        rectBounds.y = 0;
                        Shape shape = createRoundedShape( rectBounds );
                        AnimatedFrame.this.setBounds( targetBounds );
                        AnimatedFrame.this.setShape( shape );
                    }
                    AnimatedFrame.this.remove( basePanel );
                    AnimatedFrame.this.setLayout( new BorderLayout() );
                    AnimatedFrame.this.add( basePanel, BorderLayout.CENTER );
                    AnimatedFrame.this.revalidate();
                }
            } );
        }

        /**
         * Interpolates each bound linearly by fraction over the duration, and fades the slogan
         * from 1 to 0 when opening and from 0 to 1 when closing. Example: width 600 to 980 with
         * duration 300 and fraction 150 gives 380 * 150 / 300 + 600 = 790.
         */
        @Override
        public void animate( long fraction ) {
            long duration = getDuration();
            header.setSloganAlpha( open ? 1.0 - ((double)fraction / duration) : ((double)fraction / duration) );
            int x = Math.round( ( targetBounds.x - startBounds.x ) * fraction / duration ) + startBounds.x;
            int y = Math.round( ( targetBounds.y - startBounds.y ) * fraction / duration ) + startBounds.y;
            int width = Math.round( ( targetBounds.width - startBounds.width ) * fraction / duration ) + startBounds.width;
            int height = Math.round( ( targetBounds.height - startBounds.height ) * fraction / duration ) + startBounds.height;
            Rectangle rect = new Rectangle( x, y, width, height );
            basePanel.setBounds( rect );
            // The shape follows the panel on every frame, since the resize listener leaves the
            // shape alone while animating.
            AnimatedFrame.this.setShape( createRoundedShape( rect ) );
            AnimatedFrame.this.revalidate();
        }
    }
}
