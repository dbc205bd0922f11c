/*
 * Paints the header background, title and fading slogan, stacks a title bar above the shared
 * ComparePanel, and accepts PDF files dropped onto it. The single field sloganAlpha drives three
 * things together: the slogan's opacity in paintComponent, how far the custom layout lifts the
 * compare panel, and the height reported by getMinimumSize and getPreferredSize. setSloganAlpha
 * only stores the value, so the caller must trigger a new layout and paint before the change
 * shows. Title bar buttons forward their actions to the WindowActionHandler found in the
 * Repository at click time.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.handler.WindowActionHandler;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The application header with the title bar, the window buttons and the compare panel.
 */
public class HeaderPanel extends JPanel implements GuiConstants {

    /** additional height of the header while the slogan is fully visible */
    public static final int BASE_HEIGHT = 60;

    public static final int TITLE_BAR_HEIGHT = 24;

    /** constant for action command to show the "info" panel */
    public static final String VIEW_INFO_KEY = "VIEW_INFO";

    /** constant for action command to show the "progress" panel */
    public static final String VIEW_PROGRESS_KEY = "VIEW_PROGRESS";

    private static final ImageIcon TITLE_ICON = GuiUtils.getImageIcon( "titlePDFC.png" );

    private static final ImageIcon SLOGAN_ICON = GuiUtils.getImageIcon( "titleSlogan.png" );

    /**
     * Slogan opacity from 0 (hidden) to 1 (fully shown); it is read by painting, layout and size
     * calculation, so one value keeps all three in step.
     */
    private double sloganAlpha = 1;

    /**
     * creates a new instance.
     */
    public HeaderPanel() {
        super( new BorderLayout() );
        buildLayout();
    }

    /** {@inheritDoc} */
    @Override
    protected void paintComponent( Graphics g ) {
        final Graphics2D g2D = (Graphics2D)g;
        final int width = getWidth();
        final int height = getHeight();
        g2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        // A focused window gets the darker gradient and an unfocused one the lighter pair, so the
        // header shows whether the window is active.
        if( SwingUtilities.getWindowAncestor( this ).isFocused() ) {
            g2D.setPaint( new GradientPaint( 0, 0, darkerGray, 0, height, darkestGray ) );
        } else {
            g2D.setPaint( new GradientPaint( 0, 0, gray71, 0, height, gray61 ) );
        }
        g2D.fillRect( 0, 0, width, height );
        // The title is drawn at a fixed x of 90 and y of 5; the slogan, when drawn, starts 5
        // pixels right of the title image.
        int x = 90;
        g.drawImage( TITLE_ICON.getImage(), x, 5, this );
        // At alpha 0 the slogan is skipped entirely; otherwise the value goes to
        // AlphaComposite.getInstance, which rejects values outside 0 to 1 with an
        // IllegalArgumentException.
        if( sloganAlpha > 0 ) {
            Composite old = g2D.getComposite();
            g2D.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, (float)sloganAlpha ) );
            x += TITLE_ICON.getIconWidth() + 5;
            g.drawImage( SLOGAN_ICON.getImage(), x, 15, this );
            // The previous composite is restored so that later painting on this Graphics is not
            // translucent.
            g2D.setComposite( old );
        }
    }

    private BorderLayout createHeaderLayout() {
        return new BorderLayout() {
            @Override
            public void layoutContainer( Container target ) {
                super.layoutContainer( target );
                // move the comparePanel up to 5 pixel up as the slogan fades out
                final Component comparePanel = getLayoutComponent( CENTER );
                final Rectangle bounds = comparePanel.getBounds();
                // The lift grows as the slogan fades: alpha 1 gives 0 pixels, alpha 0.5 gives
                // Math.round(2.5) = 3, alpha 0 gives the full 5 pixels.
                bounds.y -= Math.round( 5 * (1 - sloganAlpha) );
                comparePanel.setBounds( bounds.x, bounds.y, bounds.width, bounds.height );
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public Dimension getMinimumSize() {
        // Width is fixed at 500; height is 100 plus the slogan share, for example alpha 1 gives
        // 160, alpha 0.5 gives 130 and alpha 0 gives 100.
        return new Dimension( 500, 100 + (int)Math.round( BASE_HEIGHT * sloganAlpha ) );
    }

    /** {@inheritDoc} */
    @Override
    public Dimension getPreferredSize() {
        // Preferred size equals the minimum, so the header's height follows sloganAlpha rather
        // than its content.
        return getMinimumSize();
    }

    /**
     * @param alpha a double from 0 to 1 default is 1
     */
    public void setSloganAlpha( double alpha ) {
        // No repaint or revalidate happens here; the new alpha only takes effect on the next paint
        // and layout pass.
        this.sloganAlpha = alpha;
    }

    /**
     * build layout
     */
    private void buildLayout() {
        // The root panel uses the fading layout and is transparent, so the gradient painted by
        // this panel shows through it.
        JPanel root = new JPanel( createHeaderLayout() );
        root.setOpaque( false );
        root.add( createTitleBar(), BorderLayout.NORTH );
        final ComparePanel comparePanel = Repository.get( ComparePanel.class );
        root.add( comparePanel, BorderLayout.CENTER);
        add( root, BorderLayout.CENTER );
        setOpaque( false );

        // register the root panel as the drop target for the files to compare
        root.setTransferHandler( new FileDropHandler() {
            @Override
            protected boolean handleFiles( List<File> files, Point location ) {
                // A single valid PDF goes to the "to" slot when a "from" file already exists and
                // either no "to" file is set or the drop lands on the right half; otherwise it
                // replaces "from". Example: with both set, a drop at x 100 on an 800-pixel-wide
                // header replaces "from".
                if( files.size() == 1 ) {
                    File file = files.get( 0 );
                    if( ComparePanel.isValidPdf( file ) ) {
                        if( comparePanel.getFromFile() != null &&
                            (comparePanel.getToFile() == null || location.x >= HeaderPanel.this.getWidth() / 2) ) {
                            comparePanel.setToFile( file );
                        } else {
                            comparePanel.setFromFile( file );
                        }
                        // An invalid single file falls through and the drop is rejected by
                        // returning false.
                        return true;
                    }
                } else if( files.size() == 2 ) {
                    boolean imported = false;
                    // With two files the second becomes "from" and the first becomes "to". Each is
                    // checked on its own, and the drop counts as handled if at least one was
                    // valid; three or more files are always rejected.
                    File fromFile = files.get( 1 );
                    if( ComparePanel.isValidPdf( fromFile ) ) {
                        imported = true;
                        comparePanel.setFromFile( fromFile );
                    }
                    File toFile = files.get( 0 );
                    if( ComparePanel.isValidPdf( toFile ) ) {
                        imported = true;
                        comparePanel.setToFile( toFile );
                    }
                    return imported;
                }
                return false;
            }
        } );
    }

    /**
     * Creates the title bar containing the application title and the system
     * buttons like minimize, maximize and close.
     *
     * @return a Panel with the title bar
     */
    private JPanel createTitleBar() {
        JPanel titleBar = new JPanel( new BorderLayout( 0, 0 ) );
        titleBar.setOpaque( false );

        JPanel lhs = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        lhs.setOpaque( false );
        // The handler is looked up on every click rather than held, so whatever is registered in
        // the Repository at that moment receives the action.
        ActionListener l = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                Repository.get( WindowActionHandler.class ).actionPerformed( e );
            }
        };
        final ToolbarIcon[] icons = { ToolbarIcon.CONFIG, ToolbarIcon.HELP, ToolbarIcon.INFO  };
        for( int i = 0; i < icons.length; i++ ) {
            lhs.add( GuiUtils.bindAction( GuiUtils.createBackgroundButton(), icons[i], l ) );
        }

        JPanel rhs = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
        rhs.setOpaque( false );

        final ToolbarIcon[] icons2 = { ToolbarIcon.MINIMIZE, ToolbarIcon.MAXIMIZE, ToolbarIcon.CLOSE };
        for( int i = 0; i < icons2.length; i++ ) {
            JButton button = GuiUtils.createBackgroundButton();
            rhs.add( GuiUtils.bindAction( button, icons2[i], l ) );
            if( icons2[i] == ToolbarIcon.MAXIMIZE ) {
                // Only the maximize button is stored under this key, so other code can reach it
                // later.
                Repository.put( GuiConstants.maximizeButtonKey, button );
            }
        }

        // place it all together
        titleBar.add( lhs, BorderLayout.WEST );

        JLabel title = new JLabel( GuiUtils.getImageIcon( "title.png" ), JLabel.LEFT );
        // The empty border offsets the title image 9 pixels down and 22 pixels right within the
        // bar.
        title.setBorder( BorderFactory.createEmptyBorder( 9, 22, 0, 0 ) );
        titleBar.add( title, BorderLayout.CENTER );
        titleBar.add( rhs, BorderLayout.EAST );

        return titleBar;
    }


    /**
     * Reset the current view state.
     */
    public void resetViewState() {
        // Both the zoom and the overlap state are reset by passing 0 to the registered
        // ZoomListener.
        Repository.get( ZoomListener.class).onZoomChanged( 0 );
        Repository.get( ZoomListener.class).onOverlapChanged( 0 );
    }

}
