/*
 * Builds the top area of the main window: a gradient background with a logo and a slogan, a title
 * bar with configuration, help and info buttons on the left and minimize, maximize and close
 * buttons on the right, the file selection component in the middle, and a bottom panel with a
 * single config button. Each button is set up through GUIUtils.setCommand with a listener that
 * forwards to the WindowActionHandler, which also receives the maximize button. A zoom factor set
 * from outside changes the preferred height, the icon opacity and the side margins, and shifts the
 * middle content up. PDF files dropped on the middle area go to the input or the output side
 * depending on how many are dropped and where.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.handler.WindowActionHandler;
import info.clearthought.layout.TableLayout;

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
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class HeaderPanel extends JPanel implements Palette {

    private final static ImageIcon headerIcon = GUIUtils.getImageIcon( "Logo_18_sw.png" );

    private final static ImageIcon sloganIcon = GUIUtils.getImageIcon( "slogan8.png" );

    private final static ImageIcon expandedIcon = GUIUtils.getImageIcon( "expanded.png" );

    private FileSelectionPanel fileTarget;

    private WindowActionHandler commandHandler;

    /**
     * 1.0 by default. The setter only stores the value and does not repaint or revalidate.
     */
    private double zoomFactor = 1.0;

    /**
     * Starts at Integer.MAX_VALUE so the first paint sets it; after that it can only shrink, so
     * the icon margins follow the narrowest width painted so far.
     */
    private int minWidth = Integer.MAX_VALUE;

    private ProgressDisplayer progressDisplayer;

    private JButton configButton;

    private MainWindow windowHost;

    private JPanel bottomPanel;

    private JPanel centerPanel;

    /**
     * @param fileTarget the file selection component
     * @param commandHandler the command handler
     * @param progressDisplayer the component showing the progress
     * @param windowHost the main window component
     */
    public HeaderPanel( FileSelectionPanel fileTarget, WindowActionHandler commandHandler, ProgressDisplayer progressDisplayer, MainWindow windowHost ) {
        super( new BorderLayout() );
        this.fileTarget = fileTarget;
        this.commandHandler = commandHandler;
        this.progressDisplayer = progressDisplayer;
        this.windowHost = windowHost;
        configButton = new TitleBarCloseButton();

        ActionListener commandActionListener = ( el ) -> {
            commandHandler.actionPerformed( el );
        };

        GUIUtils.setCommand( configButton, TitleBarAction.CONFIG, commandActionListener );
        configButton.setIcon( expandedIcon );
        configButton.setOpaque( false );
        // The 120-pixel empty top border adds space above the config icon inside its cell.
        configButton.setBorder( BorderFactory.createEmptyBorder( 120, 0, 0, 0 ) );

        // The two FILL columns around one PREFERRED column center the config button horizontally,
        // in cell "1,0".
        bottomPanel = new JPanel( new TableLayout( new double[][]{ { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL },
                                                                   { TableLayout.PREFERRED } } ) );
        bottomPanel.setOpaque( false );
        bottomPanel.add( configButton, "1,0" );

        // Runs after bottomPanel exists, because initLayout adds it to the center panel.
        initLayout();
    }

    @Override
    protected void paintComponent( Graphics g ) {
        // Works on a copy of the Graphics, so the paint and composite changes do not reach later
        // painting.
        Graphics2D g2d = (Graphics2D)g.create();

        int width = getWidth();
        // only the smallest width seen so far is used for the icon positions
        minWidth = Math.min( width, minWidth );

        int height = getHeight();

        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        // get the draw gradient
        if( SwingUtilities.getWindowAncestor( this ).isFocused() ) {
            g2d.setPaint( new GradientPaint( 0, 0, deepGrey, 0, height, nearBlack ) );
        }
        else {
            g2d.setPaint( new GradientPaint( 0, 0, coalGrey, 0, height, graphite ) );
        }
        g2d.fillRect( 0, 0, width, height );

        // Combined width of the logo and the slogan plus a 6-pixel gap.
        int amountOfIconPixel = headerIcon.getIconWidth() + sloganIcon.getIconWidth() + 6;

        // the side spaces shrink with a smaller zoom factor
        int widthSides = (int)( ( minWidth - amountOfIconPixel ) / 2 - ( 24 * ( 1.0 - zoomFactor ) ) );
        int xLogoLeft = widthSides;
        int yLogoLeft = 3;

        Composite originalComposite = g2d.getComposite();
        // Icon opacity is 0.4 + 0.35*zoom, that is 0.75 at zoom 1.0 and 0.4 at zoom 0.
        g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.4f + 0.35f * (float)zoomFactor ) );

        // draw the logo
        headerIcon.paintIcon( this, g2d, xLogoLeft, yLogoLeft );

        // on the right side we draw the slogan icon
        int xRightside = width - widthSides - sloganIcon.getIconWidth();
        // Places the slogan's bottom 2 pixels above the logo's bottom edge.
        int yPos = yLogoLeft + ( ( headerIcon.getIconHeight() - sloganIcon.getIconHeight() ) - 2 );
        sloganIcon.paintIcon( this, g2d, xRightside, yPos );

        g2d.setComposite( originalComposite );
    }

    /**
     * The layout for the center panel on this panel
     * 
     * @return the layout
     */
    private BorderLayout createCenterLayout() {
        // After the normal BorderLayout pass, the center child is moved up by round(5*(1-zoom))
        // pixels. For zoom 0.5, round(2.5) = 3.
        return new BorderLayout() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void layoutContainer( Container target ) {
                super.layoutContainer( target );
                Component center = getLayoutComponent( BorderLayout.CENTER );

                Rectangle bounds = center.getBounds();
                bounds.y -= Math.round( 5 * ( 1.0 - zoomFactor ) );
                center.setBounds( bounds.x, bounds.y, bounds.width, bounds.height );
            }
        };
    }

    @Override
    public Dimension getMinimumSize() {
        // The width is fixed at 500 and the height is 105 + round(60*zoom): 165 at zoom 1.0 and
        // 135 at zoom 0.5. The preferred size returns the same value.
        return new Dimension( 500, 105 + (int)Math.round( 60 * zoomFactor ) );
    }

    @Override
    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    /**
     * The zoom to the content
     * 
     * @param zoomFactor the zoom factor
     */
    public void setZoomFactor( double zoomFactor ) {
        this.zoomFactor = zoomFactor;
    }

    /**
     * Init the main layout of this panel
     */
    private void initLayout() {
        centerPanel = new JPanel( createCenterLayout() );
        centerPanel.setOpaque( false );
        centerPanel.add( createTitleBar(), BorderLayout.NORTH );
        centerPanel.add( fileTarget.getComponent(), BorderLayout.CENTER );
        centerPanel.add( bottomPanel, BorderLayout.SOUTH );
        add( centerPanel, BorderLayout.CENTER );

        setOpaque( false );

        // For a single PDF, the file goes to the output side when an input exists and either no
        // output is set or the drop lands on the right half; otherwise it goes to the input. With
        // both sides empty the file becomes the input; with only an input set, it becomes the
        // output wherever it is dropped.
        centerPanel.setTransferHandler( new FileDropHandler( windowHost ) {
            @SuppressWarnings("synthetic-access")
            @Override
            protected boolean importFiles( List<File> files, Point location ) {
                if( files.size() == 1 ) {
                    File file = files.get( 0 );
                    if( ComparePanel2.isPdfFile( file ) ) {
                        File targetInput;
                        if( fileTarget.getInputFile() != null
                            && ( fileTarget.getOutputFile() == null || location.x >= HeaderPanel.this.getWidth() / 2 ) ) {
                            targetInput = file;
                            fileTarget.setOutputFile( targetInput );
                        }
                        else {
                            targetInput = file;
                            fileTarget.setInputFile( targetInput );
                        }
                        return true;
                    }
                }
                else if( files.size() == 2 ) {
                    boolean success = false;
                    File file = files.get( 1 );
                    if( ComparePanel2.isPdfFile( file ) ) {
                        success = true;
                        fileTarget.setInputFile( file );
                    }
                    file = files.get( 0 );
                    if( ComparePanel2.isPdfFile( file ) ) {
                        success = true;
                        fileTarget.setOutputFile( file );
                    }
                    return success;
                }
                return false;
            }
        } );
    }

    /**
     * The title bar for this panel
     * 
     * @return the component for the title bar
     */
    private JPanel createTitleBar() {
        JPanel titlePanel = new JPanel( new BorderLayout( 0, 0 ) );
        titlePanel.setOpaque( false );
        // left buttons: configuration, help, info
        JPanel leftButtons = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        leftButtons.setOpaque( false );

        ActionListener commandActionListener = ( el ) -> {
            commandHandler.actionPerformed( el );
        };

        // Configuration, help and info on the left, each one a TitleBarCloseButton bound to its
        // action.
        for( TitleBarAction action : new TitleBarAction[]{ TitleBarAction.CONFIGURATION, TitleBarAction.HELP, TitleBarAction.INFO } ) {
            TitleBarCloseButton sideButton = GUIUtils.setCommand( new TitleBarCloseButton(), action, commandActionListener );
            leftButtons.add( sideButton );
        }

        JPanel rightButtons = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
        rightButtons.setOpaque( false );

        for( TitleBarAction action : new TitleBarAction[]{ TitleBarAction.MINIMIZE, TitleBarAction.MAXIMIZE, TitleBarAction.CLOSE } ) {
            TitleBarCloseButton button = new TitleBarCloseButton();
            rightButtons.add( GUIUtils.setCommand( button, action, commandActionListener ) );
            // The handler keeps the maximize button so it can refer to it later.
            if( action == TitleBarAction.MAXIMIZE ) {
                commandHandler.setMaximizeButton( button );
            }
        }

        titlePanel.add( leftButtons, BorderLayout.WEST );

        JLabel centerLabel = new JLabel( GUIUtils.getImageIcon( "title.png" ), SwingConstants.LEFT );
        centerLabel.setBorder( BorderFactory.createEmptyBorder( 9, 22, 0, 0 ) );

        titlePanel.add( centerLabel, BorderLayout.CENTER );
        titlePanel.add( rightButtons, BorderLayout.EAST );
        return titlePanel;
    }

    /**
     * Reset the progress view
     */
    public void resetProgress() {
        // Sends zero progress with state OFF to the progress displayer.
        progressDisplayer.setCurrentProgress( 0.0f, ProgressDisplayer.State.OFF );
    }

    /**
     * @param show set false to show bottom content
     */
    public void setBottomVisible( boolean show ) {
        // true removes the bottom panel. false removes it and adds it again at SOUTH, so it is
        // never added twice.
        if( show ) {
            centerPanel.remove( bottomPanel );
        }
        else {
            centerPanel.remove( bottomPanel );
            centerPanel.add( bottomPanel, BorderLayout.SOUTH );
        }
    }
}
