package com.inet.pdfc.gui;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Utility class.
 */
public class GuiUtils {

  /**
   * Gets the usable area of the screen the window is on, without the screen insets.
   * 
   * @param window the window to get the size and location relative to.
   * @return a rectangle with the usable area of the screen the window is in.
   */
  public static Rectangle getUsableBounds( Window window ) {
    // The screen holding the window, minus the taskbar or dock insets. A 1920x1080 screen with a
    // 40 px bottom taskbar gives 0,0,1920,1040. Missing insets count as zero.
    GraphicsConfiguration gc = window.getGraphicsConfiguration();

    Rectangle r = gc.getBounds();

    Insets in = Toolkit.getDefaultToolkit().getScreenInsets( gc );

    if( in == null ) {
      in = new Insets( 0, 0, 0, 0 );
    }

    return new Rectangle( //
                          r.x + in.left, //
                          r.y + in.top, //
                          r.width - in.left - in.right, //
                          r.height - in.top - in.bottom );
  }

  /**
   * Ensure the dialog bounds do not flow over the work area.
   * 
   * @param window the dialog or a window that this dialog depends to
   * @param b the dialog bounds that can be manipulated
   */
  public static void clampToScreen( Window window, Rectangle b ) {
    // Changes b in place. It first shifts b left or up so its far edge fits, then pins the near
    // edge and shrinks b if it is larger than the screen. With a usable width of 1920, x 1800 with
    // width 300 becomes x 1620. Width 2000 becomes x 0 with width 1920.
    Rectangle screenBounds = getUsableBounds( window );
    int bWidth = b.x + b.width;
    int sWidth = screenBounds.x + screenBounds.width;
    int bHeight = b.y + b.height;
    int sHeight = screenBounds.y + screenBounds.height;
    if( bWidth > sWidth ) {
      b.x = sWidth - b.width;
    }
    if( bHeight > sHeight ) {
      b.y = sHeight - b.height;
    }
    if( b.x < screenBounds.x ) {
      b.x = screenBounds.x;
      b.width = Math.min( b.width, screenBounds.width );
    }
    if( b.y < screenBounds.y ) {
      b.y = screenBounds.y;
      b.height = Math.min( b.height, screenBounds.height );
    }
  }

  /**
   * Try to open a browser with the given URI to a web page.
   * 
   * @param uri the webpage
   * @throws IOException if the browser could not be launched
   */
  public static void browseUri( URI uri ) throws IOException {
    // Tries the desktop API first, then each command line in order, then a reflective fallback.
    // Any failure of the last step, including a missing class or a relative URI without a scheme,
    // surfaces as IOException.
    try {
      boolean success = false;
      try {
        if( Desktop.isDesktopSupported() ) {
          Desktop.getDesktop().browse( uri );
          success = true;
        }
      } catch( Exception e ) {
        // ignore
      }
      if( !success ) {
        String[] browsers;
        // For mailto links the mail clients are tried before the generic openers.
        if( uri.getScheme().equalsIgnoreCase( "mailto" ) ) {
          browsers = new String[]{ "thunderbird " + uri.toString(), "evolution " + uri.toString(), "gnome-open " + uri.toString(), "kfmclient exec " + uri.toString(), "sensible-browser " + uri.toString(), "x-www-browser " + uri.toString(), "netscape -remote openURL(" + uri.toString() + ")", "netscape " + uri.toString(), "firefox " + uri.toString(), "opera " + uri.toString(), "konqueror " + uri.toString(), "epiphany " + uri.toString(), "mozilla " + uri.toString(), "seamonkey " + uri.toString() };
        } else {
          browsers = new String[]{ "rundll32 url.dll,FileProtocolHandler " + uri.toString(), "open " + uri.toString(), "sensible-browser " + uri.toString(), "x-www-browser " + uri.toString(), "gnome-open " + uri.toString(), "kfmclient exec " + uri.toString(), "netscape -remote openURL(" + uri.toString() + ")", "netscape " + uri.toString(), "firefox " + uri.toString(), "opera " + uri.toString(), "konqueror " + uri.toString(), "epiphany " + uri.toString(), "mozilla " + uri.toString(), "seamonkey " + uri.toString() };
        }
        for( int i = 0; i < browsers.length; i++ ) {
          try {
            Process p = Runtime.getRuntime().exec( browsers[i] );
            // Waits at most one second for the launched process. A process still running then counts
            // as success, and one that has exited moves on to the next candidate unless its exit code is 0.
            if( !p.waitFor( 1, TimeUnit.SECONDS ) || p.exitValue() == 0 ) {
              success = true;
              break;
            }
          } catch( Exception e ) {
            // try the next one
          }
        }
        if( !success ) {
          Class<?> clazz = Class.forName( "com.apple.eio.FileManager" );
          Method method = clazz.getDeclaredMethod( "openURL", new Class[]{ String.class } );
          method.invoke( null, new Object[]{ uri.toString() } );
        }
      }
    } catch( Exception e1 ) {
      throw new IOException( e1 );
    }
  }

  /**
   * Makes the panel transparent.
   * 
   * @param panel transparent panel
   * @return the panel
   */
  public static JPanel makeTransparent( JPanel panel ) {
    panel.setOpaque( false );
    // A fully transparent background as well, so nothing is filled even if something ignores the
    // opaque flag.
    panel.setBackground( new Color( 0, 0, 0, 0 ) );
    return panel;
  }

  /**
   * Loads the icon from the resource images folder.
   * 
   * @param name the file name, not the full path
   * @return the icon or null if not found.
   */
  public static ImageIcon getImageIcon( String name ) {
    // The path is relative to this class's package, in its images folder.
    URL resource = GuiUtils.class.getResource( "images/" + name );
    return resource == null ? null : new ImageIcon( resource );
  }

  /**
   * Creates a button with a background icon, good for custom GUI paint.
   * 
   * @return a button with background icon
   */
  public static JButton createBackgroundButton() {
    JButton button = new JButton() {
      @Override
      protected void paintComponent( Graphics g ) {
        Rectangle size = new Rectangle( getSize() );
        ImageIcon icon = getImageIcon( "background-left.png" );
        icon.paintIcon( this, g, ( size.width - icon.getIconWidth() ) / 2 - 1, ( size.height - icon.getIconHeight() ) / 2 - 1 );
        g.setColor( new Color( 0, 0, 0, 0 ) );
        // Rollover lightens by a white overlay at alpha 30, and disabled darkens by a black
        // overlay at alpha 30. Otherwise the fill is fully transparent.
        if( isEnabled() && getModel().isRollover() ) {
          g.setColor( new Color( 255, 255, 255, 30 ) );
        } else if( !isEnabled() ) {
          g.setColor( new Color( 0, 0, 0, 30 ) );
        }
        g.fillRect( size.x, size.y, size.width - 2, size.height - 2 );
        Icon actionIcon = getIcon();
        if( actionIcon != null ) {
          actionIcon.paintIcon( this, g, ( size.width - actionIcon.getIconWidth() ) / 2 - 1, ( size.height - actionIcon.getIconHeight() ) / 2 - 1 );
        }
      }

      @Override
      protected void paintBorder( Graphics g ) {
        // no border
      }
    };
    button.setPreferredSize( new Dimension( 20, 20 ) );
    button.setOpaque( false );
    return button;
  }

  /**
   * Set the action for the button
   * 
   * @param button the button to configure
   * @param command the icon of the command
   * @param listener the action listener the action performs with
   * @return the given button
   */
  public static JButton bindAction( JButton button, ToolbarIcon command, ActionListener listener ) {
    // The action supplies the icon and uses the enum name as action command.
    button.setAction( new AbstractAction() {
      {
        putValue( Action.ACTION_COMMAND_KEY, command.name() );
        putValue( Action.SMALL_ICON, command.getIcon() );
      }

      @Override
      public void actionPerformed( ActionEvent event ) {
        listener.actionPerformed( event );
      }
    } );
    // Set after setAction, because installing an action resets the tooltip from its empty
    // description.
    button.setToolTipText( command.getTooltip() );
    return button;
  }

  /**
   * is this a file and a pdf document
   * 
   * @param temp the file
   * @return true, if temp is a pdf file
   */
  public static boolean isPdfFile( File temp ) {
    // Requires an existing regular file, so folders and missing paths are rejected. The extension
    // check ignores case.
    return temp != null && temp.isFile() && temp.getName().toLowerCase().endsWith( ".pdf" );
  }
}
