package com.inet.report.validation;

import com.inet.config.ConfigHub;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import com.inet.report.config.license.LicenseMessages;

/**
 * Helper methods for building the configuration user interface.
 */
public class UiHelper {

  /**
   * Loads an icon from the configuration icon folder.
   *
   * @param img the file name of the icon
   * @return the icon, or null if not found
   */
  public static ImageIcon getIcon( String img ) {
    // The leading slash resolves from the class path root, not this package. A missing file gives
    // null rather than an exception, so callers must check for null.
    URL imgURL = UiHelper.class.getResource( "/com/inet/report/config/icons/" + img );
    if( imgURL != null ) {
      return new ImageIcon( imgURL );
    }
    return null;
  }

  /**
   * Loads an icon from the new configuration icon folder.
   *
   * @param icon the file name of the icon
   * @return the icon, or null if not found
   */
  public static ImageIcon getNewIcon( String icon ) {
    URL imgurl = UiHelper.class.getResource( "/com/inet/report/config/icons/newicons/" + icon );
    if( imgurl != null ) {
      return new ImageIcon( imgurl );
    }
    return null;
  }

  /**
   * Get double column layout
   *
   * @return the layout
   */
  public static LayoutManager twoColumnLayout() {
    // Labels go in the first column, sized to the widest one, and the second column takes the rest
    // of the width. Only one row of preferred height is declared.
    double[][] size = { { TableLayout.PREFERRED, TableLayout.FILL }, { TableLayout.PREFERRED } };
    TableLayout tl = new TableLayout( size );
    tl.setHGap( 10 );
    tl.setVGap( 10 );
    return tl;
  }

  /**
   * Get three column layout
   *
   * @return the layout
   */
  public static LayoutManager threeColumnLayout() {
    double[][] size = { { TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED },
                        { TableLayout.PREFERRED } };
    TableLayout tl = new TableLayout( size );
    tl.setHGap( 10 );
    tl.setVGap( 10 );
    return tl;
  }

  /**
   * Get single column layout
   *
   * @return the layout
   */
  public static LayoutManager oneColumnLayout() {
    double[][] size = { { TableLayout.FILL }, { TableLayout.PREFERRED } };
    TableLayout tl = new TableLayout( size );
    tl.setHGap( 10 );
    tl.setVGap( 10 );
    return tl;
  }

  /**
   * Some default settings within a scrollpane, like no borders, increassed
   * blockIncrement and uintIncrement;
   *
   * @param component
   * @return JScrollPane
   */
  public static JScrollPane wrapInScrollPane( JComponent component ) {
    JScrollPane scroller = new JScrollPane( component );
    // Removing both borders keeps the scroll pane from drawing a frame around the wrapped content.
    scroller.setBorder( null );
    scroller.setViewportBorder( null );
    // Each arrow or wheel step moves 10 pixels and each page step 100. Setting them explicitly
    // takes precedence over increments a Scrollable view would report.
    scroller.getVerticalScrollBar().setUnitIncrement( 10 );
    scroller.getHorizontalScrollBar().setUnitIncrement( 10 );
    scroller.getVerticalScrollBar().setBlockIncrement( 100 );
    scroller.getHorizontalScrollBar().setBlockIncrement( 100 );
    return scroller;
  }

  /**
   * Set the preferred width of all labels to the widest one and align them
   * right.
   *
   * @param labels the labels to adjust
   */
  public static void equalizeLabelWidths( List<JLabel> labels ) {
    // Two passes are needed: every width must be read before any preferred size is changed. An
    // empty list does nothing. Fixing the preferred size means later text changes no longer resize
    // these labels.
    int maxWidth = 0;
    Iterator<JLabel> it = labels.iterator();
    while( it.hasNext() ) {
      JLabel lab = it.next();
      maxWidth = Math.max( maxWidth, lab.getPreferredSize().width );
    }
    it = labels.iterator();
    while( it.hasNext() ) {
      JLabel lab = it.next();
      lab.setPreferredSize( new Dimension( maxWidth, lab.getPreferredSize().height ) );
      lab.setHorizontalAlignment( SwingConstants.RIGHT );
    }
  }

  /**
   * add the border with right weight to the label to appear centered ihn relation to the this text
   * field or combo box.
   *
   * @param label
   * @param component
   */
  public static void alignBaseline( JLabel label, Component component ) {
    int height = label.getPreferredSize().height;
    int width = label.getPreferredSize().width;
    // getBaseline returns -1 when a component has no baseline. A label without one is left
    // untouched.
    int baseline = label.getBaseline( width, height );
    if( baseline >= 0 ) {
      height = component.getPreferredSize().height;
      width = component.getPreferredSize().width;
      int baseline1 = component.getBaseline( width, height );
      // For a component without a baseline, the baseline of a plain text field is used instead.
      // The string only gives it something to measure.
      if( baseline1 == -1 ) {
        JTextField tstf = new JTextField( "testString" );
        baseline1 = tstf.getBaseline( tstf.getPreferredSize().width,
                                      tstf.getPreferredSize().height );
      }
      // If the label baseline is 12 and the field baseline is 15, a 3 pixel top padding lines up
      // the text. Top alignment keeps that padding from being centered away.
      label.setBorder( new EmptyBorder( baseline1 - baseline, 0, 0, 0 ) );
      label.setVerticalAlignment( SwingConstants.TOP );
    }
  }

  /**
   * Return an alternating shade for zebra striped tables. Will compute if
   * choosing alternate color or not.
   *
   * @param num
   *          the row number
   * @param color
   *          the color to use
   * @return the color
   */
  public static Color alternateShade( int num, Color color ) {
    float[] hsb = new float[3];
    Color.RGBtoHSB( color.getRed(), color.getGreen(), color.getBlue(), hsb );
    float value = hsb[2];
    // Hue and saturation are kept and only brightness moves. Even rows shift by 0.05 and odd rows
    // by 0.1. Colors above 0.9 are darkened instead, so 0.95 becomes 0.90 or 0.85, while 0.5
    // becomes 0.55 or 0.60.
    if( num % 2 == 0 ) {
      if( value > .9f ) {
        value = value - 0.05f;
      } else {
        value += 0.05f;
      }
    } else {
      if( value > .9f ) {
        value = value - 0.1f;
      } else {
        value += 0.1f;
      }
    }
    hsb[2] = value;
    return new Color( Color.HSBtoRGB( hsb[0], hsb[1], hsb[2] ) );
  }

  /**
   * Adjust the brightness of a Color.
   *
   * @param percent
   *          the amount to increase/decrease by
   * @param color
   *          the Color to adjust
   * @return the adjusted Color.
   */
  public static Color adjustBrightness( float percent, Color color ) {
    float[] hsb = new float[3];
    Color.RGBtoHSB( color.getRed(), color.getGreen(), color.getBlue(), hsb );
    float value = hsb[2];

    // percent is an absolute brightness delta on the 0 to 1 scale. Darker colors are brightened
    // and others darkened: with 0.3, brightness 0.2 becomes 0.5 and 0.8 becomes 0.5.
    if( value < percent ) {
      value = value + percent;
    } else {
      value = value - percent;
    }
    hsb[2] = value;
    return new Color( Color.HSBtoRGB( hsb[0], hsb[1], hsb[2] ) );
  }

  /**
   * Returns a human readable scope name.
   *
   * @param scope
   *          Scope to convert
   * @param user
   *          Current user name
   * @return User readable scope name
   */
  public static String scopeName( int scope, String user ) {
    // Only scopes 1, 2 and 4 get localized text. Every other value falls back to ConfigHub. The
    // user name is appended in parentheses only when it is not null.
    switch( scope ) {
      case 1: // system scope
        return LicenseMessages.getInstance().getMsg( "scopeSystem" );

      case 2: // user scope
        return LicenseMessages.getInstance().getMsg( "scopeUser" ) + ( ( user == null ) ? "" : " (" + user + ')' );

      case 4: // temporary scope
        return LicenseMessages.getInstance().getMsg( "scopeTemp" );
    }
    return ConfigHub.scopeName( scope );
  }

  /**
   * Copies border, colors, opacity and font from one label to another.
   *
   * @param lab1 the label to copy from
   * @param lab2 the label to copy to
   */
  public static void copyLabelStyle( JLabel lab1, JLabel lab2 ) {
    lab2.setBorder( lab1.getBorder() );
    lab2.setForeground( lab1.getForeground() );
    lab2.setBackground( lab1.getBackground() );
    lab2.setOpaque( lab1.isOpaque() );
    lab2.setFont( lab1.getFont() );
  }

  /**
   * Loads an image as ImageIcon.
   *
   * @param resource Either a URL, the class path relative to class loader, or the file system path.
   * @return The loaded image, null if not found, or a transparent 32x32 pixel image if resource is null.
   */
  public static ImageIcon loadIcon( String resource ) {
    if( resource != null ) {
      try {
        // The string is tried as a URL first; a MalformedURLException means there is no protocol.
        // The class loader path is then taken relative to the class path root, and finally the
        // file system is checked.
        return new ImageIcon( new URL( resource ) );
      } catch( MalformedURLException e ) {
        // not a URL, fall back to the class path and the file system
      }
      // try to load the icon using the path
      ClassLoader cl = UiHelper.class.getClassLoader();
      URL url = cl.getResource( resource );
      if( url != null ) {
        return new ImageIcon( url );
      }
      File fl = new File( resource );
      if( fl.exists() ) {
        return new ImageIcon( fl.getAbsolutePath() );
      }
      return null;
    }
    // A null resource gives a blank transparent 32x32 placeholder, while an unresolvable one gives
    // null.
    BufferedImage img = new BufferedImage( 32, 32, BufferedImage.TYPE_INT_ARGB );
    return new ImageIcon( img.getScaledInstance( 32, 32, BufferedImage.TYPE_INT_ARGB ) );
  }

}
