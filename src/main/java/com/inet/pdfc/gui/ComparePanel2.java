/*
 * Lets the user pick two PDF files, one per side, with a pair of file buttons (click to open a
 * chooser, or drag and drop), and places a round start/stop button between them. The panel's state
 * is a TitleBarAction kept as the stop button's "propCommand" client property, and that state sets
 * the button's icon and tooltip and whether the file buttons are enabled. When a button gets a
 * PDF, it rebuilds its label from the path, reads and shows the first page through the persistence
 * layer's execute call (asking for a password when needed), and registers the document with
 * persistence. Each file change fires "PROPERTY_SET_FOLDER_FILE", which the panel's own listener
 * uses to move to PLAY once both files are set, or back to START_INACTIVE when one is missing.
 * Progress passed to setCurrentProgress redraws the ring on the stop button and is forwarded to
 * the slide panel and the taskbar.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.gui.animation.HighlightLayerUI;
import com.inet.pdfc.gui.password.PasswordDialog;
import com.inet.pdfc.gui.password.PasswordStore;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.ui.PDFCButtonUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

public class ComparePanel2 extends JPanel implements ProgressDisplayer, FileSelectionPanel {

    /**
     * Inner and outer ring images handed to HighlightLayerUI.paintDualRing while the state is
     * STOP; being static, they are loaded once and shared by every panel.
     */
    private final static ImageIcon stopRingInnerIcon = GUIUtils.getImageIcon("progress_ring_stop_inner.png");

    private final static ImageIcon stopRingIcon = GUIUtils.getImageIcon("progress_ring_stop.png");

    private FileButton leftButton;

    private FileButton rightButton;

    private JButton stopButton;

    /**
     * Last value passed to setCurrentProgress, read by the stop button's painter when it draws the
     * ring.
     */
    private float progress;

    private PasswordStore passwordLoader;

    private ProgressSlidePanel playbackControl;

    private MainWindow windowHost;

    private ComparePersistence comparePersistence;

    /**
     * Wraps the stop button so HighlightLayerUI can paint over it; the layout positions this
     * layer, not the bare button.
     */
    private JLayer<JButton> stopLayer;

    /**
     * Always assigned the same value as progress in setCurrentProgress, and passed as the angle
     * argument of paintDualRing.
     */
    private float progressAngle;

    /**
     * @param passwordLoader the password loader component
     * @param playbackControl the progress slider component
     * @param windowHost the host window component
     * @param comparePersistence the persistence component
     */
    public ComparePanel2( PasswordStore passwordLoader, ProgressSlidePanel playbackControl, MainWindow windowHost,
                          ComparePersistence comparePersistence ) {
        // The fields must be set before initButtons, because its setState call already uses
        // playbackControl and windowHost.
        this.passwordLoader = passwordLoader;
        this.playbackControl = playbackControl;
        this.windowHost = windowHost;
        this.comparePersistence = comparePersistence;

        setLayout( createLayout() );
        GUIUtils.getPanel( this );

        // add compare file button
        initButtons();

        // Runs after initButtons because it attaches listeners to leftButton and rightButton,
        // which are still null before that.
        registerListeners();
    }

    /**
     * Create the layout for this panel
     * 
     * @return the layout
     */
    private LayoutManager createLayout() {
        // The grid's rows and columns never decide placement, since all three layout methods below
        // are overridden and layoutContainer sets each child's bounds itself.
        return new GridLayout( 2, 3 ) {
            @SuppressWarnings("synthetic-access")
            @Override
            public Dimension preferredLayoutSize( Container parent ) {
                synchronized( parent.getTreeLock() ) {
                    int width = 0;
                    for( Component component : parent.getComponents() ) {
                        width = Math.max( width, component.getPreferredSize().width );
                    }
                    // Width is twice the widest child plus the 68-pixel gap that layoutContainer
                    // leaves between the file buttons; height is 95 plus the slide panel's
                    // preferred height. If the widest child is a 200-pixel file button, the width
                    // is 2*200+68 = 468.
                    return new Dimension( width * 2 + 68, (int)( 95 + playbackControl.getPreferredSize().getHeight() ) );
                }
            }

            @Override
            public Dimension minimumLayoutSize( Container parent ) {
                return preferredLayoutSize( parent );
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void layoutContainer( Container parent ) {
                synchronized( parent.getTreeLock() ) {
                    int parentWidth = parent.getWidth();
                    int parentHeight = parent.getHeight();
                    // Both file buttons take the left button's preferred size, so the two always
                    // have the same dimensions.
                    int width = leftButton.getPreferredSize().width;
                    int height = leftButton.getPreferredSize().height;
                    // The left button ends 34 pixels left of the center and the right one starts
                    // 34 pixels right of it, and both are centered vertically. For a 600x150
                    // parent and 200x52 buttons, left x = 300-34-200 = 66, right x = (600+68)/2 =
                    // 334, and y = (150-52)/2 = 49.
                    leftButton.setBounds( parentWidth / 2 - 34 - width, ( parentHeight - height ) / 2, width, height );
                    rightButton.setBounds( ( parentWidth + 68 ) / 2, ( parentHeight - height ) / 2, width, height );
                    int padding = 83;
                    // The 83-pixel square is centered and is wider than the 68-pixel gap, so it
                    // overlaps each button's inner edge by about 7 pixels; this is why initButtons
                    // moves the layer to the top of the z-order.
                    stopLayer.setBounds( ( parentWidth - padding ) / 2, ( parentHeight - padding ) / 2, padding, padding );
                }
            }
        };
    }

    /**
     * initialize the file selection buttons
     */
    private void initButtons() {
        // The field is assigned inside the add call, so leftButton exists before the layout and
        // registerListeners use it.
        add( leftButton = new FileButton( buildLabelHtml( true ), true ) );

        stopButton = new JButton() {
            @Override
            public void paintComponent( Graphics g ) {
                super.paintComponent( g );

                // The ring is drawn only while the state is STOP. It uses the progress and
                // progressAngle fields that setCurrentProgress updates just before it repaints the
                // layer.
                if( TitleBarAction.STOP == stopButton.getClientProperty( "propCommand" ) ) {
                    HighlightLayerUI.paintDualRing( g, stopButton,
                                                    progressAngle, progress,
                                                    stopRingIcon, stopRingInnerIcon );
                }
            }
        };
        // The UI receives a function that returns true only when the wrapped button's
        // "propCommand" is STOP, the same test paintComponent uses, so the highlight and the ring
        // appear together.
        stopLayer = new JLayer<JButton>( stopButton, new HighlightLayerUI( layer -> {
            JLayer<?> jLayer = (JLayer<?>)layer;
            JButton button = (JButton)jLayer.getView();
            Object action = button.getClientProperty( "propCommand" );
            return TitleBarAction.STOP == action;
        } ) );
        add( stopLayer );

        add( rightButton = new FileButton( buildLabelHtml( false ), false ) );

        leftButton.setFocusable( false );
        rightButton.setFocusable( false );

        // Because getState is still null here, this call is not skipped: it sets the first icon
        // and tooltip, makes the button visible and enables both file buttons. The settings that
        // follow strip the default button look so that only the icon and the ring show.
        setState( TitleBarAction.START_INACTIVE );
        stopButton.setOpaque( false );
        stopButton.setBorder( null );
        stopButton.setContentAreaFilled( false );
        stopButton.setBorderPainted( false );
        stopButton.setFocusPainted( false );

        // make sure the layer is on top
        setComponentZOrder( stopLayer, 0 );
    }

    /**
     * register the main listeners
     */
    private void registerListeners() {
        // Shared by both file buttons. When both files are present it switches to PLAY and fires
        // the pair upward. When either file is missing, it falls back to START_INACTIVE only from
        // PLAY, RESTART or STOP, so other states are left alone. Example: clearing the right file
        // while in PLAY gives START_INACTIVE.
        PropertyChangeListener propertyChangeListener = event -> {
            if( getInputFile() != null && getOutputFile() != null ) {
                setState( TitleBarAction.PLAY );
                // The panel re-fires the event with the input file as the old value and the output
                // file as the new one. Swing suppresses the event when the two values are equal
                // and not null.
                firePropertyChange( "PROPERTY_SET_FOLDER_FILE", getInputFile(), getOutputFile() );
            }
            if( ( getInputFile() == null || getOutputFile() == null )
                && ( getState() == TitleBarAction.PLAY || getState() == TitleBarAction.RESTART || getState() == TitleBarAction.STOP ) ) {
                setState( TitleBarAction.START_INACTIVE );
            }
        };

        leftButton.addPropertyChangeListener( "PROPERTY_SET_FOLDER_FILE", propertyChangeListener );
        rightButton.addPropertyChangeListener( "PROPERTY_SET_FOLDER_FILE", propertyChangeListener );

        // One listener serves both buttons; the event source tells the chooser which side to fill.
        ActionListener fileChooserListener = event -> {
            FileChooserOpener fileOpener = new FileChooserOpener( ComparePanel2.this );
            fileOpener.openFileChooser( event.getSource() == leftButton );
        };
        leftButton.addActionListener( fileChooserListener );
        rightButton.addActionListener( fileChooserListener );
    }

    /**
     * Switches back to the play state if the current state is restart
     */
    public void resumeFromRestart() {
        if( getState() == TitleBarAction.RESTART ) {
            setState( TitleBarAction.PLAY );
        }
    }

    /**
     * Update the state of this component, enable/disable file selections buttons based on this state.
     * 
     * @param newState the new state
     */
    public void setState( TitleBarAction newState ) {
        // Returning early when the state is unchanged keeps side effects such as
        // playbackControl.reset() and taskbar updates from running twice.
        TitleBarAction state = getState();
        if( state == newState ) {
            return;
        }

        if( newState != null ) {
            ImageIcon icon = newState.getIcon();
            // A state without an icon keeps the previous icons; the pressed look uses a copy
            // darkened by darkenIcon.
            if( icon != null ) {
                stopButton.setIcon( icon );
                stopButton.setSelectedIcon( darkenIcon( icon.getImage() ) );
            }
            stopButton.putClientProperty( "propCommand", newState );
            stopButton.setVisible( true );
            stopButton.setToolTipText( newState.getToolTip() );

            switch( newState ) {
                // While STOP is set, both file buttons are disabled so the files cannot change,
                // and the taskbar shows indeterminate progress.
                case STOP:
                    leftButton.setEnabled( false );
                    rightButton.setEnabled( false );
                    playbackControl.reset();
                    GUIUtils.setProgressToTaskbar( windowHost, -1, State.INDETERMINATE );
                    break;
                case RESTART:
                    leftButton.setEnabled( true );
                    rightButton.setEnabled( true );
                    GUIUtils.setProgressToTaskbar( windowHost, -1, State.OFF );
                    playbackControl.hideIfShown();
                    break;
                case PLAY:
                case START_INACTIVE:
                    leftButton.setEnabled( true );
                    rightButton.setEnabled( true );
                    GUIUtils.setProgressToTaskbar( windowHost, -1, State.OFF );
                    playbackControl.hideIfShown();
                    break;
                default:
                    break;
            }
        }
        else {
            // A null state clears the command and icons and hides the button; getState then
            // returns null.
            stopButton.setIcon( null );
            stopButton.setSelectedIcon( null );
            stopButton.putClientProperty( "propCommand", null );
            stopButton.setVisible( false );
            stopButton.setToolTipText( null );
        }
    }

    /**
     * @return the main button that starts/stops playback
     */
    public JButton getStopButton() {
        return stopButton;
    }

    /**
     * @return the current state
     */
    public TitleBarAction getState() {
        // Returns null before the first setState or after setState(null).
        return (TitleBarAction)stopButton.getClientProperty( "propCommand" );
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public File getInputFile() {
        return leftButton.getFile();
    }

    @Override
    public File getOutputFile() {
        return rightButton.getFile();
    }

    @Override
    public void setInputFile( File file ) {
        leftButton.setFile( file );
    }

    @Override
    public void setOutputFile( File file ) {
        rightButton.setFile( file );
    }

    /**
     * Verifies that the file can be opened, handles password if needed, and if so sets it in the page view component.
     * 
     * @param file the pdf file
     */
    private void checkPasswordAndCompare( File file, boolean firstDoc ) {
        // The task's document argument is not used. Files are compared by reference with both
        // buttons, so the page is still shown if the file now sits on either side, and skipped if
        // a different file was chosen meanwhile.
        comparePersistence.execute( ( document ) -> {
            Thread.currentThread().setName( "PDF password check" );
            // meanwhile a other file was selected
            if( file != leftButton.getFile() && file != rightButton.getFile() ) {
                return;
            }
            FilePdfSource fileSource = new FilePdfSource( file );
            try {
                // If the first read throws PasswordException, a PasswordDialog for the same source
                // is opened and the read is tried once more. A second failure is caught and
                // ignored, so no page is shown for that side. firstDoc is true for the left
                // button.
                Page page = passwordLoader.readFirstPage( fileSource );
                windowHost.showPage( page, firstDoc );
            }
            catch( DocumentFactory.PasswordException exc ) {
                // meanwhile a other file was selected
                if( file != leftButton.getFile() && file != rightButton.getFile() ) {
                    return;
                }
                Window parent = SwingUtilities.getWindowAncestor( this );

                new PasswordDialog( parent, passwordLoader, fileSource ).setVisible( true );
                try {
                    Page page = passwordLoader.readFirstPage( fileSource );
                    windowHost.showPage( page, firstDoc );
                }
                catch( DocumentFactory.PasswordException exc2 ) {
                    // still no valid password
                }
            }
        }, true );
    }

    /**
     * Build the label string (html) for the text should be displayed inside the compare file buttons
     * 
     * @param left <code>true</code> if left button, else right button
     * @return the html string
     */
    static String buildLabelHtml( boolean left ) {
        // Builds the placeholder label: a bold line such as "file 1 - compare from" over a small
        // drag-and-drop hint. It is used when a button is created and when setFile(null) resets
        // it.
        StringBuilder result = new StringBuilder( "<html><center><nobr>" );
        result.append( "<span style=\"font-face:Tahoma;" );
        result.append( "color:#0C3CAA;" );
        result.append( "font-size:10px;" );
        result.append( "font-weight:bold;\">" );
        result.append( Msg.getMsg( left ? "Label.File1" : "Label.File2" ) );
        result.append( " - " );
        result.append( Msg.getMsg( left ? "Label.CompareFrom" : "Label.CompareTo" ) );
        result.append( "<br>" );
        result.append( "</span>" );
        result.append( "<span style=\"font-face:Tahoma;" );
        result.append( "color:#041439;" );
        result.append( "font-size:7px;\">" );
        result.append( Msg.getMsg( "Label.DragAndDrop" ) );
        result.append( "</span>" );
        result.append( "</nobr></center></html>" );

        return result.toString();
    }

    /**
     * Lowers each channel by 25 percent with integer arithmetic and keeps the alpha byte. For
     * example, red 200 becomes 200 - 200*25/100 = 150, and 255 becomes 255 - 63 = 192.
     */
    static ImageIcon darkenIcon( Image source ) {

        Image selectedImage = Toolkit.getDefaultToolkit().createImage( new FilteredImageSource( source.getSource(), new RGBImageFilter() {
            private int reductionPercentage = 25;

            @Override
            public int filterRGB( int x, int y, int rgb ) {
                int red = ( rgb >> 16 & 0xFF );
                int green = ( rgb >> 8 & 0xFF );
                int blue = ( rgb & 0xFF );

                red = ( red - ( red * reductionPercentage / 100 ) );
                green = ( green - ( green * reductionPercentage / 100 ) );
                blue = ( blue - ( blue * reductionPercentage / 100 ) );

                if( red < 0 ) {
                    red = 0;
                }
                if( green < 0 ) {
                    green = 0;
                }
                if( blue < 0 ) {
                    blue = 0;
                }
                return ( rgb & 0xFF000000 | red << 16 | green << 8 | blue << 0 );
            }
        } ) );
        return new ImageIcon( selectedImage );
    }

    /**
     * Check if file is PDF file
     */
    protected static boolean isPdfFile( File file ) {
        // Checks for null first, so GUIUtils.isPDFFile never receives null.
        return file != null && GUIUtils.isPDFFile( file );
    }

    /**
     * The button to select the file
     */
    public class FileButton extends JButton {

        /**
         * The selected PDF; null while the button shows the placeholder label.
         */
        private File file;

        /**
         * Chooses the placeholder text, the side passed to showPage and setDocument, and the
         * shortcut digit shown in the tooltip.
         */
        private boolean left;

        /**
         * @param text the button text. the text can of course be empty
         * @param left is left source file chooser button?
         */
        public FileButton( String text, boolean left ) {
            super( text );
            this.left = left;
            PDFCButtonUI ui = new PDFCButtonUI();
            ui.setArcSize( 18 );
            setUI( ui );
            setupButton();
        }

        @Override
        public String getToolTipText() {
            // The tooltip lists the file name, the parent directory path if there is one, and the
            // shortcut for this side. It returns null when no file is set, so no tooltip appears.
            return file == null ? null
                                : "<html>" + file.getName() + "<br>"
                                                           + ( file.getParentFile() == null ? "" : file.getParentFile().getAbsolutePath() )
                                                           + "<br>"
                                                           + "Shortcut: (STRG + " + ( left ? "1" : "2" ) + ")";
        }

        /**
         * Do the setup for this button
         */
        void setupButton() {
            setOpaque( false );
            // The 200-pixel preferred width is the same limit fitText uses when it shortens
            // labels.
            setPreferredSize( new Dimension( 200, 52 ) );
            // The tooltip text comes only from the overridden getToolTipText and never from
            // setToolTipText, so the button must be registered with the ToolTipManager explicitly.
            ToolTipManager.sharedInstance().registerComponent( this );
            // The first dropped file must be a PDF or the whole drop is refused. It goes to this
            // button, and a second PDF, if present, goes to the other button. Any further files
            // are ignored.
            setTransferHandler( new FileDropHandler( windowHost ) {
                @SuppressWarnings("synthetic-access")
                @Override
                protected boolean importFiles( List<File> files, Point location ) {
                    File file = files.get( 0 );
                    if( isPdfFile( file ) ) {
                        setFile( file );
                        if( files.size() > 1 ) {
                            File file2 = files.get( 1 );
                            if( isPdfFile( file2 ) ) {
                                FileButton other = leftButton == FileButton.this ? rightButton : leftButton;
                                other.setFile( file2 );
                            }
                        }
                        return true;
                    }
                    return false;
                }
            } );
        }

        /**
         * set the file for this panel and show in the button text the name and the path
         * 
         * @param file may be null, this resets text of the button
         */
        public void setFile( File file ) {
            // With null the label is reset and the file cleared. Since isPdfFile(null) is false,
            // the method stops there. A non-PDF file that is not null changes nothing, and the
            // previous file stays.
            if( file == null ) {
                setText( buildLabelHtml( left ) );
                this.file = null;
                firePropertyChange( "PROPERTY_SET_FOLDER_FILE", this.file, null );
            }
            if( isPdfFile( file ) ) {
                this.file = file;
                setText( buildFileLabel( file ) );

                // this.file is set before the task starts, so the task's reference check sees this
                // file as current.
                checkPasswordAndCompare( file, left );

                // Fired after the file is stored, so the panel's listener reads the new value
                // through getInputFile/getOutputFile.
                firePropertyChange( "PROPERTY_SET_FOLDER_FILE", null, file );

                try {
                    // If persistence fails with a quota or IO error, the error is shown in a
                    // dialog, but the file stays selected and the label stays updated.
                    comparePersistence.setDocument( file.toURI().toURL(), left, false );
                }
                catch( QuotaExceededException | IOException e ) {
                    ErrorDialog.showError( e, FileButton.this );
                }
            }
        }

        /**
         * Build label for the file button
         * 
         * @return the text displayed for a compare file button
         */
        protected String buildFileLabel( File file ) {
            String details = file.getAbsolutePath();
            // Both separator kinds become hair-space, backslash, hair-space, which gives long
            // paths break points, and "<" is escaped for the HTML label. For example,
            // C:\docs\Report.PDF gives the name "Report" (the extension check ignores case) and
            // the directory part C:, docs with hair-spaced backslashes.
            details = details.replaceAll( "\\\\", "\u200A" + "\\\\" + "\u200A" );
            details = details.replaceAll( "/", "\u200A" + "\\\\" + "\u200A" );
            details = details.replaceAll( "<", "&lt;" );

            // file name
            String name = details.substring( details.lastIndexOf( "\u200A" ) + 1 );
            if( name.toLowerCase().endsWith( ".pdf" ) ) {
                name = name.substring( 0, name.length() - 4 );
            }
            name = fitText( name, new Font( "Tahoma", Font.BOLD, 14 ) );

            // file path / directory location
            int pos = details.lastIndexOf( "\u200A" + "\\" + "\u200A" );
            details = details.substring( 0, pos );
            // on Unix the folder should be shown correctly, in windows we can use "\".
            if( File.separatorChar != '\\' ) {
                details = details.replaceAll( "\u200A" + "\\\\" + "\u200A", "\u200A" + "/" + "\u200A" );
            }
            details = fitText( details, new Font( "Tahoma", Font.PLAIN, 10 ) );

            // first: the file name, second: the location
            StringBuilder result = new StringBuilder( "<html><center>" );

            result.append( "<span style=\"font-face:Tahoma;" );
            result.append( "color:#0C3CAA;" );
            result.append( "font-size:10px;" );
            result.append( "font-weight:bold;\">" );
            result.append( name );
            result.append( "</span><br>" );
            result.append( "<span style=\"font-face:Tahoma;" );
            result.append( "color:#041439;" );
            result.append( "font-size:7px;\">" );
            result.append( details );
            result.append( "</span>" );
            result.append( "</center></html>" );

            return result.toString();
        }

        /**
         * Try to cut the text before its last characters and insert "..." instead
         */
        private String fitText( String text, Font font ) {
            // Each pass measures text plus "..." and, if that is wider than 200 pixels minus the
            // border insets, removes the eighth character from the end, always keeping the last
            // seven. Afterwards "..." is put before those seven. Example: "abcdefghijklmnopqrstu"
            // losing two characters becomes "abcdefghijk...opqrstu".
            boolean reducedText = false;
            // A null transform means identity, so the measured width does not depend on any screen
            // scaling.
            FontRenderContext frc = new FontRenderContext( null, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT, RenderingHints.VALUE_FRACTIONALMETRICS_ON );

            while( true ) {
                TextLayout layout = new TextLayout( text + "...", font, frc );
                Rectangle2D bounds = layout.getBounds();
                // consider border
                Insets borderInsets = getBorder().getBorderInsets( this );
                if( bounds.getWidth() > 200 - borderInsets.left - borderInsets.right ) {
                    reducedText = true;
                    text = text.substring( 0, text.length() - 8 ) + text.substring( text.length() - 7 );
                }
                else {
                    break;
                }
            }

            if( reducedText ) {
                text = text.substring( 0, text.length() - 7 ) + "..." + text.substring( text.length() - 7 );
            }
            return text;
        }

        /**
         * @return the pdf file used as a source in pdf compare.
         */
        public File getFile() {
            return file;
        }

        /**
         * Prevents layouts from shrinking the button below its 200x52 preferred size.
         */
        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }
    }

    @Override
    public void setCurrentProgress( float progress, State state ) {
        // Both ring fields get the same value. The layer is repainted so the ring is redrawn, and
        // the value is then passed on to the slide panel and the taskbar.
        this.progress = this.progressAngle = progress;
        this.stopLayer.repaint();
        playbackControl.setCurrentProgress( progress, state );
        GUIUtils.setProgressToTaskbar( windowHost, progress, state );
    }
}
