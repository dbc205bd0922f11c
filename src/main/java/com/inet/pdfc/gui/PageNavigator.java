package com.inet.pdfc.gui;

import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.gui.util.EventDispatchObserver;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.results.painter.IViewInfoProvider;
import com.inet.pdfc.results.painter.ScrollController;

import de.anormalmedia.vividswinganimations.listener.AnimationListener;
import de.anormalmedia.vividswinganimations.panels.AlphaPanel;
import de.anormalmedia.vividswinganimations.panels.AlphaPanelAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import info.clearthought.layout.TableLayout;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A component in the ComparePanel that allows the user to navigate from page to page by providing a current page field and
 * forward/backward arrows.
 */
public class PageNavigator extends AlphaPanel implements Placeable, Palette {

    /**
     * The viewer this control bar applies to.
     */
    private final ComparePanel viewer;

    /**
     * Icon denoting a back arrow meaning "previous page"
     */
    private static final ImageIcon pageBackIcon = GUIUtils.getImageIcon( "toolbar/pageBackWithCircle.png" );

    /**
     * Icon denoting a forward arrow meaning "next page"
     */
    private static final ImageIcon pageNextIcon = GUIUtils.getImageIcon( "toolbar/pageNextWithCircle.png" );

    /**
     * Previous page button.
     */
    private NavButton prevButton;

    /**
     * Next page button.
     */
    private NavButton nextButton;

    /**
     * Direction of the current fade: true while fading in, false while fading out.
     */
    private boolean targetVisible;

    /**
     * Forces the navigator to stay shown regardless of the pointer. It is set by flashBriefly and
     * showForDuration, and cleared by their timeouts or when the pointer comes near.
     */
    private boolean hovered;

    /**
     * Ends a showForDuration period. It is replaced on each call.
     */
    private javax.swing.Timer hideTimer;

    /**
     * A panel containing all controls.
     */
    private JPanel controlBar;

    /**
     * The running alpha animation, or null once it has finished.
     */
    private DefaultAnimationRunner fadeRunner;

    /**
     * The page number in the center.
     */
    private PageField pageField;

    /**
     * The total number of pages in the set for the given side.
     */
    private int pageCount;

    /**
     * Selects the document side these controls refer to.
     */
    private boolean rightSide;

    /**
     * The controller of the scrolling of the scroll pane.
     */
    private ScrollController scrollController;

    /**
     * The label displaying the total page count.
     */
    private PageTotalLabel totalPageLabel;

    /**
     * While false, setVisible always hides this panel.
     */
    private boolean enabled = true;

    /**
     * A button that is not animated but can be active or not.
     */
    private class NavButton extends JButton {

        /**
         * Only changes the painted opacity (0.7 or 0.1); the button still reacts to clicks.
         */
        private boolean active = true;

        private NavButton( ImageIcon imageIcon, String msgId ) {
            super( imageIcon );
            setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
            setBorderPainted( false );
            setContentAreaFilled( false );
            setOpaque( false );
            setBackground( null );
            setRolloverEnabled( true );
            setFocusPainted( false );
            if( msgId != null ) {
                setToolTipText( Msg.getMsg( msgId ) );
            }
        }

        public void setActive( boolean active ) {
            this.active = active;
        }

        @Override
        protected void paintComponent( Graphics g ) {
            // The background is filled at full composite first, then the icon is drawn dimmed
            // unless the button is pressed or selected.
            Graphics2D g2d = (Graphics2D)g;
            g2d.setColor( translucentBlack );
            g2d.fillRect( 0, 0, getWidth(), getHeight() );

            if( getModel().isPressed() || isSelected() ) {
                // no transparency
                super.paintComponent( g );
                return;
            }
            // scale down the alpha of the given composite
            Composite bcomp = g2d.getComposite();
            g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, active ? 0.7f : 0.1f ) );
            super.paintComponent( g );
            // The previous composite is restored so later painting on this graphics is not dimmed.
            g2d.setComposite( bcomp );
        }
    }

    /**
     * The overlaying field display the current page.
     */
    private class PageField extends JTextField {

        private PageField( String initialText ) {
            super( initialText, 3 );
            setForeground( Color.WHITE );
            setCaretColor( Color.WHITE );
            // A fully transparent background lets the panel's translucent fill show through.
            setBackground( new Color( 0, 0, 0, 0 ) );
            setSelectionColor( Color.WHITE );
            setHorizontalAlignment( CENTER );
            setBorder( BorderFactory.createEmptyBorder() );

            setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );

            addKeyListener( new KeyAdapter() {
                @Override
                public void keyTyped( KeyEvent e ) {
                    // Acts only on Enter. Text that is not all digits (signs, blanks, empty) is
                    // replaced by the current page. Valid numbers are clamped to 1..pageCount;
                    // with pageCount 0 anything above 1 becomes 0, and goToPage ignores it. The
                    // field text itself is refreshed by the scroll bar listener, not here.
                    if( e.getKeyChar() == '\n' ) {
                        String s = getText();
                        if( !s.matches( "\\d+" ) ) {
                            // interpret to number failed
                            setText( Integer.toString( currentPage() ) );
                        } else {
                            int i = Integer.parseInt( s );
                            // force the i to be in the range [1;pageCount]
                            if( i < 1 ) {
                                i = 1;
                            } else if( i > pageCount ) {
                                i = pageCount;
                            }
                            goToPage( i );
                        }
                    }
                }
            } );
        }
    }

    /**
     * Panel wrapping the page field with a translucent background.
     */
    private class PageFieldPanel extends JPanel {

        public PageFieldPanel() {
            super();

            setLayout( new BorderLayout( 2, 0 ) );
            setBorder( BorderFactory.createEmptyBorder( 10, 0, 10, 0 ) );
            setOpaque( false );
            setBackground( null );
            add( pageField );
            pageField.addMouseListener( new MouseAdapter() {
                @Override
                public void mouseClicked( MouseEvent e ) {
                    // Selecting everything on click lets the user type a new number over the old
                    // one.
                    pageField.selectAll();
                }
            } );
        }

        @Override
        protected void paintComponent( Graphics g ) {
            Graphics2D g2d = (Graphics2D)g;
            g2d.setColor( translucentBlack );
            g2d.fillRect( 0, 0, getWidth(), getHeight() );

            // scale down the alpha of the given composite
            Composite bcomp = g2d.getComposite();
            g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.3f ) );
            super.paintComponent( g );
            g2d.setComposite( bcomp );
        }
    }

    /**
     * A label with translucent background, used for the total page count and the separator.
     */
    private class PageTotalLabel extends JPanel {

        private JLabel label = null;

        private PageTotalLabel( String initialText ) {
            super();

            setLayout( new BorderLayout( 2, 0 ) );
            setBorder( BorderFactory.createEmptyBorder( 10, 0, 10, 10 ) );
            setOpaque( false );
            setBackground( null );
            label = new JLabel( initialText );
            label.setForeground( Color.WHITE );
            add( label );
        }

        private void setText( String text ) {
            label.setText( text );
        }

        @Override
        protected void paintComponent( Graphics g ) {
            Graphics2D g2d = (Graphics2D)g;
            g2d.setColor( translucentBlack );
            g2d.fillRect( 0, 0, getWidth(), getHeight() );

            // scale down the alpha of the given composite
            Composite bcomp = g2d.getComposite();
            g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.3f ) );
            super.paintComponent( g );
            g2d.setComposite( bcomp );
        }
    }

    /**
     * Create a new navigator panel.
     * 
     * @param viewer the parent viewing component
     * @param rightSide selects the document side this control refers to
     * @param scrollController the scroll controller to place the window at the correct location
     */
    public PageNavigator( ComparePanel viewer, boolean rightSide, ScrollController scrollController ) {
        this.viewer = viewer;
        this.rightSide = rightSide;
        this.scrollController = scrollController;

        setOpaque( false );
        setLayout( new BorderLayout( 1, 1 ) );

        controlBar = new JPanel() {
            @Override
            public void setVisible( boolean aFlag ) {
                // The bar stays hidden while no pages are known, whatever flag is requested.
                if( pageCount == 0 ) {
                    super.setVisible( false );
                } else {
                    super.setVisible( aFlag );
                }
            }
        };
        controlBar.setOpaque( false );
        controlBar.setVisible( false );
        // Preferred-width columns alternate with zero-width spacers, so the components sit in
        // columns 0, 2, 4, 6 and 8.
        controlBar.setLayout(
            new TableLayout( new double[] { TableLayout.PREFERRED, 0.0, TableLayout.PREFERRED, 0.0, TableLayout.PREFERRED, 0.0, TableLayout.PREFERRED, 0.0, TableLayout.PREFERRED, 0.0 }, new double[] { TableLayout.PREFERRED } ) );

        nextButton = new NavButton( pageNextIcon, "Tooltip.Floating.PageNext" );
        prevButton = new NavButton( pageBackIcon, "Tooltip.Floating.PagePrev" );
        pageField = new PageField( "1" );
        totalPageLabel = new PageTotalLabel( "0" );
        PageFieldPanel pageFiedLabel = new PageFieldPanel();
        controlBar.add( prevButton, "0,0" );
        controlBar.add( pageFiedLabel, "2,0" );
        controlBar.add( new PageTotalLabel( "/" ), "4,0" );
        controlBar.add( totalPageLabel, "6,0" );
        controlBar.add( nextButton, "8,0" );

        add( controlBar, BorderLayout.NORTH );

        // Steps relative to the number in the field, not the computed current page.
        prevButton.addActionListener( e -> {
            if( currentPage() - 1 > 0 ) {
                goToPage( Integer.parseInt( pageField.getText() ) - 1 );
            }
        } );
        nextButton.addActionListener( e -> {
            if( currentPage() < pageCount ) {
                goToPage( Integer.parseInt( pageField.getText() ) + 1 );
            }
        } );

        // Updates on every scroll: the field never shows less than 1, and the arrows are dimmed at
        // the first and last page.
        viewer.getScrollPane( false ).getVerticalScrollBar().addAdjustmentListener( e -> {
            int pageNumber = currentPage();
            pageField.setText( "" + Math.max( 1, pageNumber ) );
            prevButton.setActive( pageNumber > 1 );
            nextButton.setActive( pageNumber < pageCount );
        } );

        viewer.getPersistence().addObserver( new EventDispatchObserver() {

            @Override
            public <T> void onEvent( PersistenceObserver.EventType<T> type, T eventData, boolean isPassive ) {
                // During loading the total grows as pages arrive. A reset sets it to 0, which
                // hides the bar, and scrolls back to the top.
                if( type == PersistenceObserver.EventType.PROGRESS ) {
                    int pagesLoaded = viewer.getPageCount( rightSide );
                    totalPageLabel.setText( "" + pagesLoaded );
                    setPageCount( pagesLoaded );
                } else if( type == PersistenceObserver.EventType.COMPARISON_RESET ) {
                    setPageCount( 0 );
                    goToPage( 1 );
                }
            }
        } );

        // hide the controls while the overlap state is active
        viewer.addPropertyChangeListener( "prop_overlapstate", e -> {
            // Deferred to the event queue. A true overlap state hides the bar.
            SwingUtilities.invokeLater( () -> {
                controlBar.setVisible( !(boolean)e.getNewValue() );
            } );
        } );
    }

    /**
     * Called when the total page count was changed.
     * 
     * @param pageCount the number of pages on that side
     */
    private void setPageCount( int pageCount ) {
        this.pageCount = pageCount;
        // Becomes visible only if pageCount is above 0, through the controlBar override.
        controlBar.setVisible( true );
        totalPageLabel.setText( "" + this.pageCount );

        // Only turns the next arrow on; the scroll listener turns it off again.
        if( (currentPage()) < pageCount ) {
            nextButton.setActive( true );
        }
    }

    /**
     * Move the view to a given page number.
     * 
     * @param pageNumber the page to go to
     */
    private void goToPage( int pageNumber ) {
        // Page 1 always scrolls exactly to the top and skips the offset calculation.
        if( pageNumber == 1 ) {
            viewer.getScrollPane( false ).getVerticalScrollBar().getModel().setValue( 0 );
            return;
        }
        if( pageNumber > 0 && pageNumber <= pageCount ) {
            // The page's draw offset is shifted by a third of the bottom height (in unscaled
            // units) before conversion to a scroll position. The shift is then removed, the result
            // is scaled, and one unit is added.
            int offsetY = (int)(viewer.getBottomHeight() / 3 / viewer.getViewScale());
            JScrollBar scrollbar = viewer.getScrollPane( false ).getVerticalScrollBar();
            int y = viewer.getResultPage( pageNumber - 1, rightSide ).getPageOffset();
            scrollbar.getModel().setValue( 1 + (int)((scrollController.getScrollPositionForDrawPosition( (y + offsetY), ScrollController.Column.get( rightSide ) ) - offsetY)
                * viewer.getViewScale()) );
        }
    }

    /**
     * @return the page that is currently scrolled by the scroll bar.
     */
    private int currentPage() {
        IViewInfoProvider.ViewInfo viewInfo = viewer.computeCurrentViewPosition( rightSide );
        // Midpoint of the visible page range, truncated. A result of 0 is reported as page 1.
        int currentPage = (int)((viewInfo.getFromPage() + viewInfo.getToPage()) / 2.0f);
        if( currentPage == 0 ) {
            return 1;
        }
        return currentPage;
    }

    /**
     * Flash and hide the control for a brief period of time in order for a user to know whether it exists a tool bar or not.
     */
    public void flashBriefly() {
        // The lock is on this Runnable, which nothing else can reach, so the waits act as plain
        // timed pauses: 1 s before showing, then 3 s shown.
        new Thread( new Runnable() {
            @Override
            public void run() {
                synchronized( this ) {
                    try {
                        wait( 1000 );
                        hovered = true;
                        updateVisibility( null );
                        wait( 3000 );
                    } catch( InterruptedException e ) {
                        // do nothing
                    } finally {
                        // Also runs after an interrupt, so a forced show is always ended.
                        if( hovered ) {
                            hovered = false;
                            updateVisibility( null );
                        }
                    }
                }
            }
        } ).start();
    }

    /**
     * Manually requesting a show/hide for the next few seconds of the action.
     */
    public void showForDuration() {
        // Stops the earlier timer so it cannot end the new period early. The timer repeats every 3
        // s until replaced, but after the first firing it acts only if hovered was set again.
        if( hideTimer != null ) {
            hideTimer.stop();
        }
        hovered = true;
        updateVisibility( null );
        hideTimer = new javax.swing.Timer( 3000, e -> {
            if( hovered ) {
                hovered = false;
                updateVisibility( null );
            }
        } );
        hideTimer.start();
    }

    /**
     * Update the display depending on whether the bounds of this toolbar contains the mouse position.
     * 
     * @param e the mouse event or {@code null}
     */
    public void updateVisibility( MouseEvent e ) {
        // getLocationOnScreen throws for a component that is not showing, so those cases return
        // early.
        if( getParent() == null || !getParent().isShowing() ) {
            return;
        }
        // get the bounds on screen
        Rectangle bounds = getBounds();
        Point parentLocation = getParent().getLocationOnScreen();
        bounds.translate( parentLocation.x, parentLocation.y );
        // Enlarges the hot area by 100 px left and right and 50 px above and below. For example,
        // 200x40 at (10,10) becomes 400x140 at (-90,-40).
        bounds.grow( 100, 50 );
        Point pointerPosition;
        if( e == null ) {
            // Without an event the pointer test always fails, so only hovered decides.
            pointerPosition = new Point( 0, 0 );
        } else {
            pointerPosition = e.getLocationOnScreen();
        }
        boolean onViewer = false;
        if( e != null ) {
            Component comp = e.getComponent();
            if( comp != null ) {
                onViewer = SwingUtilities.isDescendingFrom( comp, viewer ) | SwingUtilities.isDescendingFrom( comp, PageNavigator.this );
            }
        }
        // A real pointer nearby clears the forced flag, so leaving later fades out normally.
        if( bounds.contains( pointerPosition ) && onViewer ) {
            hovered = false;
        }

        boolean shouldShow = bounds.contains( pointerPosition ) && onViewer || hovered;
        synchronized( this ) {
            boolean isRunning = (fadeRunner != null && fadeRunner.isRunning());
            // Acts when a show is needed while hidden or fading out, or when a hide is needed
            // while visible.
            if( (shouldShow && (!isVisible() || (isRunning && !targetVisible))) || (!shouldShow && isVisible()) ) {
                // A running fade-in is left to finish, and so is a fade-out when hiding is wanted.
                if( isRunning && (targetVisible || (!targetVisible && !shouldShow)) ) return;
                if( fadeRunner != null ) {
                    fadeRunner.cancel();
                }
                fadeRunner = new DefaultAnimationRunner();
                int targetAlpha;
                if( shouldShow ) {
                    if( getAlpha() == 1 && isVisible() ) {
                        return;
                    }
                    targetAlpha = 1;
                } else {
                    targetAlpha = 0;
                }
                targetVisible = shouldShow;
                AlphaPanelAnimation alphaAnimation = new AlphaPanelAnimation( this, targetAlpha );
                if( !shouldShow ) {
                    // Fading out waits 1 s first.
                    alphaAnimation.setStartOffset( 1000 );
                }
                alphaAnimation.addAnimationListener( new AnimationListener() {
                    @Override
                    public void animationStarted() {
                        // do nothing
                    }

                    @Override
                    public void animationFinished() {
                        if( !shouldShow ) {
                            setVisible( false );
                        }
                        synchronized( PageNavigator.class ) {
                            // Clearing the runner lets the next call see that no fade is running.
                            fadeRunner = null;
                        }
                    }
                } );
                fadeRunner.addAnimation( alphaAnimation );
                fadeRunner.start();
            }
        }
        // Made visible after the fade-in is started, so the animation is seen from its first
        // frame.
        if( shouldShow ) {
            setVisible( true );
        }
    }

    @Override
    public void layoutIn( Rectangle bounds ) {
        setBounds( computeBounds( bounds.getBounds() ) );
    }

    /**
     * Find reasonable bounds for this window considering the space alotted in <code>bounds</code>.
     * 
     * @param bounds the bounds of the usable area
     * @return reasonable bounds
     */
    private Rectangle computeBounds( Rectangle bounds ) {
        Dimension prefSize = controlBar.getPreferredSize();

        // we expect to have about 50% of the space in each area, then center horizontally in that size
        int sideSize = (int)((bounds.getWidth() - 30 - 20) / 2.0);
        int centerX = (int)((sideSize - prefSize.getWidth()) / 2.0);
        int x;
        if( rightSide ) {
            x = bounds.x + centerX;
        } else {
            x = bounds.x + 20 + sideSize + centerX;
        }

        // restrict the position so that it does not overlap the toolbar
        if( rightSide ) {
            // The right side's bar must end before the toolbar begins; the left side's must start
            // after the toolbar ends.
            int maxX = viewer.getToolbar().getContentX();
            if( x + prefSize.getWidth() > maxX ) {
                x = (int)(maxX - prefSize.getWidth());
            }
        } else {
            int minX = (int)(viewer.getToolbar().getContentX() + viewer.getToolbar().getPreferredSize().getWidth());
            if( minX > x ) {
                x = minX;
            }
        }

        // place it level with the toolbar
        int y;
        // The bar's bottom edge is level with the bottom of the toolbar's button row.
        y = (int)(viewer.getToolbar().getContentBottom() - prefSize.getHeight());
        return new Rectangle( x, y, prefSize.width, prefSize.height );
    }

    @Override
    public void paint( Graphics g ) {
        // The 18 px rounded clip is set before create() so the copy inherits it; antialiasing is
        // enabled on the copy only.
        g.setClip( new RoundRectangle2D.Double( 0, 0, getWidth() - 1, getHeight() - 1, 18.0, 18.0 ) );
        Graphics g2 = g.create();
        ((Graphics2D)g2).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        super.paint( g2 );
        g2.dispose();
    }

    @Override
    public void setVisible( boolean visibility ) {
        if( enabled ) {
            super.setVisible( visibility );
        } else {
            super.setVisible( false );
        }
    }

    public void setOverlayEnabled( boolean enable ) {
        enabled = enable;
        // Enabling shows the panel at once; disabling hides it through the setVisible override.
        this.setVisible( true );
    }
}
