/*
 * Shows two file buttons, for the "from" and "to" PDFs, on either side of a central action button
 * wrapped in a JLayer, and places all three with a custom centering layout. Choosing or dropping a
 * PDF on either button fires FILE_PROPERTY. Once both buttons hold a file, the panel switches the
 * command to PLAY and fires FILE_PROPERTY again with both files. The current command is stored as
 * a client property on the action button. setCommand uses it to enable or disable the file
 * buttons, swap the frame icons and show or hide the progress panel. Zoom and overlap callbacks
 * store percentages that the action button draws as two pie-clipped rings while the command is
 * STOP.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.ui.PDFCButtonUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

/**
 * Panel with the two major buttons and importantly support for drag & drop.
 */
public class ComparePanel extends JPanel implements ZoomListener {

  /**
   * The event that is fired whenever the fromFile or toFile changes.
   */
  public static final String FILE_PROPERTY = "PROPERTY_SET_FOLDER_FILE";

  /**
   * Ring images are drawn unscaled at the button origin under a pie clip while STOP is shown,
   * inner for innerProgress and outer for outerProgress.
   */
  private static final ImageIcon innerRingIcon = GuiUtils.getImageIcon( "progress_ring_inner.png" );

  private static final ImageIcon outerRingIcon = GuiUtils.getImageIcon( "progress_ring.png" );

  /**
   * The property that holds the command. This can be used by readers.
   */
  public static final String COMMAND_PROPERTY = "propCommand";

  /**
   * All sizes are in pixels and are used only by the custom layout and the file buttons' preferred
   * size.
   */
  private static final int progressLabelWidth = 83;// progressLabelHeight x progressLabelWidth is the size of the action layer
  private static final int progressLabelHeight = 83;
  private static final int labelsGapWidth = 68;// size of the gap between the "from" and "to" FileDropButton
  private static final int fileLabelWidth = 200;// this includes the border
  private static final int fileLabelHeight = 52;// this includes the border
  /**
   * Is 87 and adds to the preferred height of the panel, not to any component's bounds.
   */
  private static final int labelHeight = progressLabelHeight + 4;

  private static final String HEADER_COLOR = "#0C3CAA";
  private static final String DETAIL_COLOR = "#041439";

  private FileDropButton fromButton;
  private FileDropButton toButton;

  private JButton actionButton;
  private float outerProgress;
  private float innerProgress;

  private JLayer<JButton> actionLayer;

  /**
   * Creates the panel.
   */
  public ComparePanel() {
    setLayout( createLayout() );
    GuiUtils.makeTransparent( this );
    initComponents();
    initListeners();
  }

  private LayoutManager createLayout() {
    // The 2x3 grid only provides a base class, because all three size and placement methods are
    // overridden.
    return new GridLayout( 2, 3 ) {
      @Override
      public Dimension preferredLayoutSize( Container parent ) {
        synchronized( parent.getTreeLock() ) {
          int w = 0;
          Component[] children = parent.getComponents();
          for( Component comp : children ) {
            w = Math.max( w, comp.getPreferredSize().width );
          }
          // Width is the widest child twice plus the gap, so with 200-wide file buttons it is
          // 200*2+68 = 468. Height needs a ProgressSlidePanel registered in Repository.
          return new Dimension( w * 2 + labelsGapWidth,
                                (int)( labelHeight + 8 + Repository.get( ProgressSlidePanel.class ).getPreferredSize().getHeight() ) );
        }
      }

      @Override
      public Dimension minimumLayoutSize( Container parent ) {
        return preferredLayoutSize( parent );
      }

      @Override
      public void layoutContainer( Container parent ) {
        synchronized( parent.getTreeLock() ) {
          int containerWidth = parent.getWidth();
          int containerHeight = parent.getHeight();
          int labelWidth = fromButton.getPreferredSize().width;
          int labelHeight2 = fromButton.getPreferredSize().height;
          // For a 600-wide panel the from button runs from 300-34-200 = 66 to 266, and the to
          // button starts at (600+68)/2 = 334. The 83-wide action layer spans 258 to 341, so it
          // overlaps each button by 8 pixels.
          fromButton.setBounds( containerWidth / 2 - labelsGapWidth / 2 - labelWidth, ( containerHeight - labelHeight2 ) / 2, labelWidth, labelHeight2 );
          toButton.setBounds( ( containerWidth + labelsGapWidth ) / 2, ( containerHeight - labelHeight2 ) / 2, labelWidth, labelHeight2 );
          actionLayer.setBounds( ( containerWidth - progressLabelWidth ) / 2, ( containerHeight - progressLabelHeight ) / 2, progressLabelWidth,
                                 progressLabelHeight );
        }
      }
    };
  }

  private void initComponents() {
    add( fromButton = new FileDropButton( buildLabel( true ) ) );

    actionButton = new JButton() {
      @Override
      public void paintComponent( Graphics g ) {
        super.paintComponent( g );
        // Rings are painted only for STOP. Other commands show just the icon that
        // super.paintComponent draws.
        if( ToolbarIcon.STOP == actionButton.getClientProperty( COMMAND_PROPERTY ) ) {
          Graphics2D g2 = (Graphics2D)g.create();
          g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
          g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
          g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
          // Starts at 90 degrees (twelve o'clock), and a negative extent sweeps clockwise. For
          // example, innerProgress 25 gives -(int)(0.25*360) = -90, which is a quarter ring. The
          // int cast truncates fractional degrees.
          Shape clip = new Arc2D.Double(
                                         new Rectangle2D.Double( 0, 0, actionButton.getWidth(), actionButton.getHeight() ),
                                         90, -(int)( innerProgress / 100 * 360 ), Arc2D.PIE );
          g2.setClip( clip );
          g2.drawImage( innerRingIcon.getImage(), 0, 0, null );
          clip = new Arc2D.Double(
                                   new Rectangle2D.Double( 0, 0, actionButton.getWidth(), actionButton.getHeight() ),
                                   90, -(int)( outerProgress / 100 * 360 ), Arc2D.PIE );
          g2.setClip( clip );
          g2.drawImage( outerRingIcon.getImage(), 0, 0, null );
          g2.dispose();
        }
      }
    };

    // The layer UI receives this panel, so it can read the panel's state when decorating the
    // button.
    actionLayer = new JLayer<>( actionButton, new ProgressLayerUI( this ) );
    add( actionLayer );
    add( toButton = new FileDropButton( buildLabel( false ) ) );

    // Works on first call because getCommand() is still null. If no AnimatedFrame is registered
    // yet, only the button itself is updated.
    setCommand( ToolbarIcon.START_INACTIVE );
    // reset the button borders
    actionButton.setBorder( null );
    actionButton.setContentAreaFilled( false );
    actionButton.setBorderPainted( false );

    // Index 0 paints the action layer last, on top of the 8-pixel overlaps with both file buttons
    // computed in layoutContainer.
    setComponentZOrder( actionLayer, 0 );
  }

  private void initListeners() {
    PropertyChangeListener activateListener = new PropertyChangeListener() {
      @Override
      public void propertyChange( PropertyChangeEvent evt ) {
        // Runs on a change to either button and does nothing until both hold a file. The old and
        // new values carry the from and to files, and PropertyChangeSupport fires nothing when
        // they are equal and non-null.
        if( getFromFile() != null && getToFile() != null ) {
          setCommand( ToolbarIcon.PLAY );
          firePropertyChange( FILE_PROPERTY, getFromFile(), getToFile() );
        }
      }
    };
    fromButton.addPropertyChangeListener( FILE_PROPERTY, activateListener );
    toButton.addPropertyChangeListener( FILE_PROPERTY, activateListener );

    ActionListener openListener = new ActionListener() {
      @SuppressWarnings( "synthetic-access" )
      @Override
      public void actionPerformed( ActionEvent event ) {
        // true asks the chooser for the left side, since the shared listener tells the buttons
        // apart only by event source.
        FileOpenAction action = new FileOpenAction();
        action.chooseFiles( event.getSource() == fromButton );
      }
    };
    fromButton.addActionListener( openListener );
    toButton.addActionListener( openListener );
  }

  /**
   * Switches back to the play command when the restart command is currently showing.
   */
  public void resumeIfRestart() {
    // Every other command is left untouched.
    if( getCommand() == ToolbarIcon.RESTART ) {
      setCommand( ToolbarIcon.PLAY );
    }
  }

  /**
   * Set the icon command.
   * 
   * @param command the command, e.g. Start or Restart
   */
  public void setCommand( ToolbarIcon command ) {
    // Setting the same command again is a no-op, so icons, frame images and progress panel are not
    // rebuilt.
    if( getCommand() != command ) {
      if( command != null ) {
        ImageIcon icon = command.getIcon();
        actionButton.setIcon( icon );
        // The pressed state shows the same icon darkened by darkenIcon.
        actionButton.setSelectedIcon( darkenIcon( icon.getImage() ) );
        actionButton.putClientProperty( COMMAND_PROPERTY, command );
        actionButton.setVisible( true );
        actionButton.setToolTipText( command.getTooltip() );

        // Frame and progress-panel side effects happen only when an AnimatedFrame is registered.
        // The ProgressSlidePanel is then used without a null check.
        AnimatedFrame frame = Repository.get( AnimatedFrame.class );
        if( frame != null ) {
          ProgressSlidePanel progressLabel = Repository.get( ProgressSlidePanel.class );
          // Only these four commands change enablement, frame icons or progress visibility. Any
          // other command updates just the button.
          switch( command ) {
            case STOP: {
              // File buttons are disabled while a comparison runs and re-enabled by every other
              // handled command.
              fromButton.setEnabled( false );
              toButton.setEnabled( false );
              frame.setIconImages( SpinnerIcons.getIcons( "stop" ) );
              progressLabel.showProgress();
              break;
            }
            case RESTART: {
              fromButton.setEnabled( true );
              toButton.setEnabled( true );
              frame.setIconImages( SpinnerIcons.getIcons( "restart" ) );
              progressLabel.hideProgress();
              break;
            }
            case PLAY:
            case START_INACTIVE: {
              fromButton.setEnabled( true );
              toButton.setEnabled( true );
              frame.setIconImages( SpinnerIcons.getIcons( "start" ) );
              progressLabel.hideProgress();
              break;
            }
          }
        }
      } else {
        // A null command hides the action button and clears its command, so getCommand() returns
        // null afterwards.
        actionButton.setIcon( null );
        actionButton.setSelectedIcon( null );
        actionButton.putClientProperty( COMMAND_PROPERTY, null );
        actionButton.setVisible( false );
        actionButton.setToolTipText( null );
      }
    }
  }

  /**
   * Get the action button
   * 
   * @return the button
   */
  public JButton getActionButton() {
    return actionButton;
  }

  /**
   * Get the command related to the action button.
   * 
   * @return the command
   */
  public ToolbarIcon getCommand() {
    // Returns null before any command is set or after setCommand(null).
    return (ToolbarIcon)actionButton.getClientProperty( COMMAND_PROPERTY );
  }

  /**
   * If one of the set files is a folder this is true.
   * 
   * @return if a folder is set.
   */
  public boolean hasDirectory() {
    // && binds tighter than ||, so each side checks its own file for null before isDirectory.
    return getFromFile() != null && getFromFile().isDirectory() || getToFile() != null && getToFile().isDirectory();
  }

  /**
   * Gets the current folder or file that is set for the left button.
   * 
   * @return folder file
   */
  public File getFromFile() {
    return fromButton.getFile();
  }

  /**
   * Gets the current folder or file that is set for the right button.
   * 
   * @return folder file
   */
  public File getToFile() {
    return toButton.getFile();
  }

  /**
   * Sets the folder or file that is set for the left button.
   * 
   * @param file the left folder or file
   */
  public void setFromFile( File file ) {
    fromButton.setFile( file );
  }

  /**
   * Sets the folder or file that is set for the right button.
   * 
   * @param file the right folder or file
   */
  public void setToFile( File file ) {
    toButton.setFile( file );
  }

  /**
   * Get the html label for the header, e.g. 'File 1', with the drag and drop hint.
   * 
   * @param isFrom if it is the label for the left button
   * @return the html header label
   */
  static String buildLabel( boolean isFrom ) {
    // The nobr tag keeps the header and the hint each on one line. The br inside the first span
    // separates them.
    StringBuilder label = new StringBuilder( "<html><center><nobr>" );
    label.append( "<span style=\"font-face:Tahoma;color:" );
    label.append( HEADER_COLOR );
    label.append( ";font-size:10px;font-weight:bold;\">" );

    // The header reads as "<File1 or File2> - <CompareFrom or CompareTo>", taken from the message
    // bundle.
    label.append( Messages.getMsg( isFrom ? "Label.File1" : "Label.File2" ) );
    label.append( ' ' );
    label.append( '-' );
    label.append( ' ' );
    label.append( Messages.getMsg( isFrom ? "Label.CompareFrom" : "Label.CompareTo" ) );
    label.append( "<br>" );
    label.append( "</span>" );

    label.append( "<span style=\"font-face:Tahoma;color:" );
    label.append( DETAIL_COLOR );
    label.append( ';' );
    label.append( "font-size:7px;\">" );
    label.append( Messages.getMsg( "Label.DragAndDrop" ) );
    label.append( "</span>" );

    label.append( "</nobr></center></html>" );
    return label.toString();
  }

  /**
   * Darkens the icon, used for the selected state.
   * 
   * @param iconOrg the normal icon
   * @return the darkened icon
   */
  static ImageIcon darkenIcon( Image iconOrg ) {
    // Each RGB channel loses 25% by integer division while alpha is kept. For example, 200 becomes
    // 200-50 = 150, and 3 stays 3 because 3*25/100 is 0.
    Image darkImg =
                  Toolkit.getDefaultToolkit().createImage( new FilteredImageSource( iconOrg.getSource(), new RGBImageFilter() {

                    @Override
                    public int filterRGB( int x, int y, int rgb ) {
                      int r = ( rgb >> 16 ) & 0xFF;
                      int ig = ( rgb >> 8 ) & 0xFF;
                      int b = rgb & 0xFF;
                      r = r - ( r * 25 / 100 );
                      ig = ig - ( ig * 25 / 100 );
                      b = b - ( b * 25 / 100 );
                      r = Math.max( r, 0 );
                      ig = Math.max( ig, 0 );
                      b = Math.max( b, 0 );
                      return ( rgb & 0xFF000000 ) | ( r << 16 ) | ( ig << 8 ) | ( b << 0 );
                    }
                  } ) );
    return new ImageIcon( darkImg );
  }

  /**
   * Verifies if the file is a pdf file.
   * 
   * @param file the pdf file
   * @return if it is a pdf file
   */
  protected static boolean isValidPdf( File file ) {
    // GuiUtils.isPdfFile also needs an existing regular file ending in ".pdf" in any case, so
    // folders fail this check.
    return file != null && GuiUtils.isPdfFile( file );
  }

  public static class FileDropButton extends JButton {

    private File file;

    public FileDropButton( String label ) {
      super( label );
      PDFCButtonUI ui = new PDFCButtonUI();
      // The button UI paints rounded corners with arc size 18.
      ui.setArcSize( 18 );
      setUI( ui );
      configure();
    }

    @Override
    public String getToolTipText() {
      // Without a file there is no tooltip. Otherwise it shows the name, then the parent folder
      // path, or an empty second line for a root-level file.
      return file == null ? null
                          : "<html>" + file.getName() + "<br>" + ( file.getParentFile() == null ? "" : file.getParentFile().getAbsolutePath() );
    }

    void configure() {
      setOpaque( false );
      setPreferredSize( new Dimension( fileLabelWidth, fileLabelHeight ) );
      // Registration is needed because the tooltip comes from the getToolTipText override, not
      // from setToolTipText.
      ToolTipManager.sharedInstance().registerComponent( this );
      setTransferHandler( new FileDropHandler() {
        @Override
        protected boolean handleFiles( List<File> files, Point location ) {
          // Only the first two dropped files are used. If the first is not a valid PDF, the drop
          // is rejected and false is returned.
          File file1 = files.get( 0 );
          if( isValidPdf( file1 ) ) {
            setFile( file1 );
            if( files.size() > 1 ) {
              File file2 = files.get( 1 );
              if( isValidPdf( file2 ) ) {
                ComparePanel comparePanel = Repository.get( ComparePanel.class );
                // The second file goes to the other button of the ComparePanel registered in
                // Repository, whichever side received the drop.
                FileDropButton toSet = comparePanel.fromButton == FileDropButton.this ? comparePanel.toButton : comparePanel.fromButton;
                toSet.setFile( file2 );
              }
            }
            return true;
          }
          return false;
        }
      } );
    }

    /**
     * Set the file, show the file name and fire a property change event.
     */
    public void setFile( File file ) {
      // Anything that is not a valid PDF, including null, is ignored, so the old file and text
      // stay.
      if( isValidPdf( file ) ) {
        this.file = file;
        setText( buildHtml( file ) );
        // The old value is always null, so the event fires even when the same file is set again.
        firePropertyChange( FILE_PROPERTY, null, file );
      }
    }

    /**
     * Build the overlay html
     *
     * @param file the selected file or folder
     * @return the html
     */
    protected String buildHtml( File file ) {
      String name1 = file.getAbsolutePath()//
                         .replaceAll( "\\\\", "\u200A" + "\\\\" + "\u200A" )//
                         .replaceAll( "/", "\u200A" + "\\\\" + "\u200A" )//
                         .replaceAll( "<", "&lt;" );
      // Takes the text after the last hair space, "report.pdf" in the example, then drops the
      // four-character ".pdf" suffix to get "report".
      String name = name1.substring( name1.lastIndexOf( "\u200A" ) + 1 );
      if( name.toLowerCase().endsWith( ".pdf" ) ) {
        name = name.substring( 0, name.length() - 4 );
      }
      String name2 = fitText( name, new Font( "Tahoma", Font.BOLD, 14 ) );
      String name3 = name1.substring( 0, name1.lastIndexOf( "\u200A" + "\\" + "\u200A" ) );
      // On systems whose separator is not a backslash, the markers are shown as slashes again,
      // with the hair spaces kept as break points.
      if( File.separatorChar != '\\' ) {
        name3 = name3.replaceAll( "\u200A" + "\\\\" + "\u200A", "\u200A" + "/" + "\u200A" );
      }
      StringBuilder label = new StringBuilder( "<html><center>" );
      label.append( "<span style=\"font-face:Tahoma;color:" );
      label.append( HEADER_COLOR );
      label.append( ';' );
      label.append( "font-size:10px;font-weight:bold;\">" );
      label.append( name2 );
      label.append( "</span>" );

      label.append( "<br>" );
      label.append( "<span style=\"font-face:Tahoma;color:" );
      label.append( DETAIL_COLOR );
      label.append( ';' );
      label.append( "font-size:7px;\">" );
      label.append( fitText( name3, new Font( "Tahoma", Font.PLAIN, 10 ) ) );
      label.append( "</span>" );

      label.append( "</center></html>" );
      return label.toString();
    }

    /**
     * Measures the text with "..." appended against 200 minus this button's border insets. While
     * the text is too wide, it removes the character just before the last seven. Once it fits, a
     * shortened text gets "..." before those seven, so a long name ends up as prefix + "..." + its
     * last seven characters.
     */
    private String fitText( String text, Font font ) {
      FontRenderContext fontRenderContext = new FontRenderContext( null, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT,
                                                                   RenderingHints.VALUE_FRACTIONALMETRICS_ON );
      boolean wasCut = false;
      while( true ) {
        TextLayout layout = new TextLayout( text + "...", font, fontRenderContext );
        double width = layout.getBounds().getWidth();
        Insets borderInsets = getBorder().getBorderInsets( this );
        if( width > fileLabelWidth - borderInsets.left - borderInsets.right ) {
          wasCut = true;
          text = text.substring( 0, text.length() - 8 ) + text.substring( text.length() - 7 );
        } else {
          if( wasCut ) {
            text = text.substring( 0, text.length() - 7 ) + "..." + text.substring( text.length() - 7 );
          }
          return text;
        }
      }
    }

    /**
     * Get the file
     * 
     * @return the file
     */
    public File getFile() {
      return file;
    }

    @Override
    public Dimension getMinimumSize() {
      // Minimum equals preferred, so layouts never shrink a file button below 200x52.
      return getPreferredSize();
    }
  }

  @Override
  public void onZoomChanged( float overlap ) {
    // Stored as a percentage for the outer ring, and the repaint redraws the action button through
    // its layer.
    this.outerProgress = overlap;
    actionLayer.repaint();
  }

  @Override
  public void onOverlapChanged( float overlap ) {
    // Stored as a percentage for the inner ring.
    innerProgress = overlap;
    actionLayer.repaint();

    // While a comparison runs, the frame icons are rebuilt from the current progress on every
    // call.
    if( ToolbarIcon.STOP == getCommand() ) {
      if( Repository.get( AnimatedFrame.class ) != null ) {
        Repository.get( AnimatedFrame.class ).setIconImages( SpinnerIcons.createProgressIcons( overlap ) );
      }
    }
    // Always forwarded, even when not in STOP, so a ProgressSlidePanel must be registered.
    Repository.get( ProgressSlidePanel.class ).onOverlapChanged( overlap );
  }
}
