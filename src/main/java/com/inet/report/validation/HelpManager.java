package com.inet.report.validation;

import com.inet.lib.layout2.KeyBindings;
import com.inet.report.ReportHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Locale;

import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;
import javax.help.InvalidHelpSetContextException;
import javax.help.Map;
import javax.help.SwingHelpUtilities;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Displays the help for Configuration elements.
 */
public class HelpManager
{
  /**
   * Broker and help set are shared by all windows, so only one help window exists at a time.
   */
  private static transient DefaultHelpBroker helpBroker;

  private static transient HelpSet helpSet;

  /**
   * @param target
   *          name of the help target
   * @param keepCurrentID
   *          if true the help window will keep its current ID if there is one
   *          and fall back to the target if that ID is invalid
   * @param window
   *          the window
   */
  public static void showHelp( String target, boolean keepCurrentID, java.awt.Window window )
  {
    // Initialization is lazy and retried on every call until both fields are set. If it fails, the
    // error is logged and nothing is shown.
    initHelpSet( window );
    if( helpBroker == null )
    {
      return;
    }
    if( helpSet == null )
    {
      return;
    }

    //check if we need to set the activation window
    if( window != null && !window.equals( helpBroker.getWindowPresentation() ) )
    {
      // The help window is hidden before the activation window changes, so it is shown again for
      // the new window further down.
      if( helpBroker.isDisplayed() )
        helpBroker.setDisplayed( false );
      helpBroker.setActivationWindow( window );
    }

    //point the help model to the target
    if( keepCurrentID )
    {
      //check if there is already an ID (meaning the window was opened)
      Map.ID id = helpBroker.getCurrentID();
      // An ID is present only after the help has been shown. Reusing it keeps the current page,
      // and the target is the fallback.
      if( id != null )
      {
        try
        {
          helpBroker.setCurrentID( id );
        }
        catch( InvalidHelpSetContextException ex )
        {
          //try the target as id
          helpBroker.setCurrentID( target );
        }
      }
      else
      {
        helpBroker.setCurrentID( target );
      }
    }
    else
    {
      helpBroker.setCurrentID( target );
    }

    //if it was not displayed yet display it
    if( !helpBroker.isDisplayed() )
    {
      helpBroker.setDisplayed( true );

      // we create an escape action and install to to the help window

      java.awt.Window win = helpBroker.getWindowPresentation().getHelpWindow();
      JRootPane rp = ( (RootPaneContainer)win ).getRootPane();
      if( rp != null )
      {
        ActionMap amap = rp.getActionMap();
        // Checking the action map installs the escape binding only once per root pane, however
        // often help is shown.
        if( amap.get( "escape" ) == null )
        {
          KeyBindings.bindCloseKeys( rp.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ), "escape" );
          amap.put( "escape", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent e )
            {
              helpBroker.setDisplayed( false );
            }
          } );
        }
      }

    }
    else
      SwingUtilities.invokeLater( new Runnable() {
        public void run()
        {
          //set the window to the front
          java.awt.Window win = helpBroker.getWindowPresentation().getHelpWindow();
          // The hide and show cycle runs after pending events and brings the already visible
          // window back to the front with focus.
          win.toFront();
          win.setVisible( false );
          win.setVisible( true );
          win.requestFocus();
        }
      } );
  }

  /**
   * Initializes the help set.
   * 
   * @param comp
   *          a window to use for positioning the help window.
   */
  static void initHelpSet( java.awt.Window comp )
  {
    try
    {
      if( helpSet != null && helpBroker != null )
      {
        return;
      }

      ClassLoader cl = HelpManager.class.getClassLoader();
      URL germanHelpSet = cl.getResource( "help/configuration_de.hs" );
      URL defaultHelpSet = cl.getResource( "help/configuration_en.hs" );

      SwingHelpUtilities.setContentViewerUI( "com.inet.report.configuration.util.ExternalLinkContentViewerUI" );

      //select the default help set depending on the system language
      if( Locale.getDefault().getLanguage().equalsIgnoreCase( Locale.GERMAN.getLanguage() ) )
      {
        helpSet = new HelpSet( cl, germanHelpSet );
      }
      else
      {
        helpSet = new HelpSet( cl, defaultHelpSet );
      }

      helpBroker = (DefaultHelpBroker)helpSet.createHelpBroker( "Config Help" );
      positionHelpWindow( comp );
    }
    catch( Throwable e )
    {
      ReportHelper.error( "Unable to find help files for configuration!" );
      ReportHelper.error( e );
    }
  }

  /**
   * Sizes and positions the help window centered on the usable screen area,
   * leaving a margin of 15 percent on each side.
   * 
   * @param comp
   *          component for reference
   */
  static void positionHelpWindow( Component comp )
  {
    Toolkit toolkit = Toolkit.getDefaultToolkit();

    // get window inset 
    Insets windowInset = toolkit.getScreenInsets( comp.getGraphicsConfiguration() );
    // get the screen resolution and calculate 
    Dimension screenSize = toolkit.getScreenSize();

    // get available screen width/heigth regardless of insets or their position 
    int screenWidth = screenSize.width - windowInset.left - windowInset.right;
    int screenHeight = screenSize.height - windowInset.top - windowInset.bottom;

    // A usable area of 1920x1040 gives margins of 288 and 156, a window of 1344x728, and a
    // position at 288 and 156 past the insets.
    int factorx = new Double( screenWidth * 0.15 ).intValue();
    int factory = new Double( screenHeight * 0.15 ).intValue();

    screenWidth -= 2 * factorx;
    screenHeight -= 2 * factory;
    helpBroker.setSize( new Dimension( screenWidth, screenHeight ) );

    int helpX = windowInset.left + factorx;
    int helpY = windowInset.top + factory;
    helpBroker.setLocation( new Point( helpX, helpY ) );
  }
}
