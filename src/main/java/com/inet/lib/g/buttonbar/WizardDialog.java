package com.inet.lib.g.buttonbar;

import com.inet.lib.search.SearchEngine;
import com.inet.lib.search.Searchable;
import com.inet.lib.swing.UiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Dialog that shows the pages of a controller with a title bar at the top, a
 * button and status bar at the bottom and an optional navigation bar.
 */
public class WizardDialog extends JDialog implements PropertyChangeListener {

  /**
   * Property for the page component which should establish a scroll pane.
   */
  public static final String SCROLLABLE_KEY = "CONTROL_SCROLLABLE";
  /**
   * Property for a component which is shown below the title bar.
   */
  public static final String CLIENT_BAR_KEY = "CLIENT_BAR_COMPONENT";

  /**
   * Property to disable the header.
   */
  public static final String TITLE_BAR_HIDE_KEY = "TITLE_BAR_HIDE";

  private HeaderUpdater titleBar;
  private StatusLabel buttonBar;
  private ButtonBar header;
  private PageView sidebar;
  private CardContainer cardPanel;
  private String position;
  private WizardController controller;

  /**
   * constructor
   *
   * @param controller
   *            the controller, source for Page
   * @param parent
   *            parentDialog
   * @param title
   *            the window title
   */
  private WizardDialog( WizardController controller, Dialog parent,
          String title, Properties props ) {
    this( controller, parent, title, props, "West" );
  }

  /**
   * constructor
   *
   * @param controller
   *            the controller, source for Page
   * @param parent
   *            parent frame
   * @param title
   *            the window title
   */
  private WizardDialog( WizardController controller, Frame parent,
          String title, Properties props ) {
    this( controller, parent, title, props, "West" );
  }

  /**
   * constructor
   *
   * @param controller
   *            the controller, source for Page
   * @param parent
   *            parentDialog
   * @param title
   *            the window title
   * @param position_
   *            one of North,South,West,East
   */
  private WizardDialog( WizardController controller, Dialog parent,
          String title, Properties props, String position_ ) {
    super( parent, title, true );
    // Any value other than the four sides falls back to West. position_ must not be null.
    if( position_.equalsIgnoreCase( "West" )
            || position_.equalsIgnoreCase( "East" )
            || position_.equalsIgnoreCase( "South" )
            || position_.equalsIgnoreCase( "North" ) ) {
      position = position_;
    } else {
      position = "West";
    }
    setup( controller, props );
  }

  /**
   * constructor
   *
   * @param controller
   *            the controller, source for Page
   * @param parent
   *            parent frame
   * @param title
   *            the window title
   * @param position_
   *            on of North, South, West, East
   */
  private WizardDialog( WizardController controller, Frame parent,
          String title, Properties props, String position_ ) {
    super( parent, title, true );
    if( position_.equalsIgnoreCase( "West" )
            || position_.equalsIgnoreCase( "East" )
            || position_.equalsIgnoreCase( "South" )
            || position_.equalsIgnoreCase( "North" ) ) {
      position = position_;
    } else {
      position = "West";
    }
    setup( controller, props );
  }

  private void setup( WizardController controller, Properties props ) {
    // Document-modal is used only when the parent is showing and the toolkit supports it;
    // otherwise the dialog stays modal as passed to super.
    if( getParent().isVisible() && Toolkit.getDefaultToolkit().isModalityTypeSupported( ModalityType.DOCUMENT_MODAL ) ) {
        setModalityType( ModalityType.DOCUMENT_MODAL );
    }
    this.controller = controller;
    titleBar = new HeaderUpdater();
    titleBar.configure( props );
    buttonBar = new StatusLabel();
    buttonBar.configure( props );
    // The bars listen to the controller and report back to it, so every user action goes through
    // the controller.
    buttonBar.addPropertyChangeListener( controller );
    header = new ButtonBar( controller );
    header.configure( props );
    header.installKeyBindings( getRootPane() );
    cardPanel = new CardContainer( controller );
    cardPanel.configure( props );
    // A navigation bar is built only for more than one page; otherwise sidebar stays null, even if
    // pages are added later.
    if( controller.getPageCount() > 1 ) {
      if( position.equalsIgnoreCase( "West" ) ) {
        sidebar = new NavigationBar2( controller );
        sidebar.setBorder( UiUtils.createBorder( 10 ) );
      } else if( position.equalsIgnoreCase( "East" ) ) {
        sidebar = new NavigationBar2( controller );
        sidebar.setBorder( UiUtils.createBorder( 6 ) );
      } else if( position.equalsIgnoreCase( "North" ) ) {
        sidebar = new NavigationBar( controller );
        sidebar.setBorder( UiUtils.createBorder( 2 ) );
      } else if( position.equalsIgnoreCase( "South" ) ) {
        sidebar = new NavigationBar( controller );
        sidebar.setBorder( UiUtils.createBorder( 1 ) );
      }
      sidebar.configure( props );
      controller.addPropertyChangeListener( sidebar );
      sidebar.addPropertyChangeListener( controller );
    }
    
    controller.addPropertyChangeListener( titleBar );
    controller.addPropertyChangeListener( buttonBar );
    controller.addPropertyChangeListener( cardPanel );
    controller.addPropertyChangeListener( header );
    header.addPropertyChangeListener( controller );
    controller.addPropertyChangeListener( this );
    // The dialog's own events, such as the rollback request from windowClosing, reach the
    // controller through this listener.
    addPropertyChangeListener( controller );

    JPanel controlBar = new JPanel();
    controlBar.setLayout( new BorderLayout() );
    controlBar.add( header, BorderLayout.NORTH );
    controlBar.add( buttonBar, BorderLayout.SOUTH );

    getContentPane().setLayout( new BorderLayout() );

    // CLIENT_BAR_KEY must hold a JComponent, or this cast throws ClassCastException.
    JComponent comp = (JComponent) props.get( CLIENT_BAR_KEY );
    JPanel top = new JPanel(new BorderLayout());

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout( new BorderLayout( 0, 0 ) );
    
    // This is an identity check, so only the Boolean.TRUE instance hides the title bar; a String
    // "true" does not.
    if( props.get( TITLE_BAR_HIDE_KEY ) != Boolean.TRUE) {
        top.add( titleBar, BorderLayout.CENTER );
    }

    if (comp != null) {
        top.add( comp, BorderLayout.SOUTH );
    }
    getContentPane().add( top, BorderLayout.NORTH );

    mainPanel.add( cardPanel, BorderLayout.CENTER );
    getContentPane().add( controlBar, BorderLayout.SOUTH );
    if( sidebar != null ) {
      mainPanel.add( sidebar.getComponent(), Character.toUpperCase( position.charAt( 0 ) ) + position.substring( 1 ).toLowerCase() );
    }
    getContentPane().add( mainPanel, BorderLayout.CENTER );
    cardPanel.setBorder( UiUtils.createBorder( 2 ) );
    header.setBorder( UiUtils.createBorder( 2 ) );
    // Closing the window only asks the controller to roll back. The dialog is disposed only if
    // canRollback allows it and PROP_CLOSE comes back.
    setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
    addWindowListener( new WindowAdapter() {

      @Override
      public void windowClosing( WindowEvent e ) {
        firePropertyChange( WizardController.PROP_ROLLBACK, null,
                WizardController.PROP_FIRE );
      }
    } );

    // Selecting the page again fires PROP_SELECTED now that all listeners are attached, so the
    // card panel and bars show the current page.
    if (controller.getSelectedPage() != null) {
        controller.selectPage( controller.getSelectedPage() );
    }
    pack();
    
    // The packed size is clamped to the usable screen area, for example 1400x900 on a 1280x1000
    // area becomes 1280x900.
    Rectangle maxWindowBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    if( getWidth() > maxWindowBounds.width ) {
      setSize( maxWindowBounds.width, getHeight() );
    }
    if( getHeight() > maxWindowBounds.height ) {
      setSize( getWidth(), maxWindowBounds.height );
    }
    // Centering runs after clamping so it uses the final size.
    setLocationRelativeTo( getOwner() );
  }

  /**
   * @see java.beans.PropertyChangeListener#propertyChange(PropertyChangeEvent)
   */
  @Override
  public void propertyChange( PropertyChangeEvent e ) {
    // PROP_CLOSE is fired by the controller after a successful commit or an allowed rollback.
    if( e.getPropertyName().equals( WizardController.PROP_CLOSE ) ) {
      dispose();
    }
  }

  /**
   * @see java.awt.Component#removeNotify()
   */
  @Override
  public void removeNotify() {
    // This drops every listener on the dialog, including the controller link. Afterwards
    // getController returns null, and setTheme would fail.
    super.removeNotify();
    PropertyChangeListener[] listeners = getPropertyChangeListeners();
    for( PropertyChangeListener listener : listeners ) {
      removePropertyChangeListener( listener );
    }
    controller = null;
  }
  
  /**
   * @return the controller
   */
  public WizardController getController() {
      return controller;
  }

  /**
   * sets a theme for the Pages
   *
   * @param theme
   *            a theme
   */
  public void setTheme( SearchEngine theme ) {
    if( theme != null ) {
      theme.setRoot( this.getRootPane() );
      // Only a NavigationBar, used for North and South, receives the theme component.
      if(sidebar instanceof NavigationBar) {
        ((NavigationBar)sidebar).addEastComponent( theme );
      }

      // Every page must implement Searchable, or this cast throws ClassCastException.
      for( int i = 0; i < controller.getPageCount(); i++ ) {
        ((Searchable)controller.getPage( i )).attach( theme );
      }
    }
  }

  /**
   * static method to create a Dialog
   *
   * @param controller
   *            a controller
   * @param c
   *            the root component
   * @param title
   *            the window title
   * @return the dialog
   */
  public static WizardDialog showDialog( WizardController controller,
          Component c, final String title ) {
    return showDialog( controller, c, title, new Properties() );
  }

  /**
   * static method to create a Dialog
   *
   * @param controller
   *            a controller
   * @param c
   *            the root component
   * @param title
   *            the window title
   * @param props
   *            Properties FOR the configuration of the dialog
   * @return the dialog
   */
  public static WizardDialog showDialog( WizardController controller,
                                         Component c,
                                         final String title,
                                         Properties props ) {

    // A non-window component is replaced by its window ancestor. When there is none, or c is null,
    // the Frame constructor gets null.
    if( c != null && !(c instanceof Dialog) && !(c instanceof Frame) ) {
      c = SwingUtilities.getWindowAncestor( c );
    }
    WizardDialog dialog;
    if( c instanceof Dialog ) {
      dialog = new WizardDialog( controller, (Dialog)c, title, props );
    } else {
      dialog = new WizardDialog( controller, (Frame)c, title, props );
    }
    // The dialog is only built here, not made visible; the caller must show it.
    return dialog;
  }

  /**
   * static method to create a Dialog
   *
   * @param controller
   *            a controller
   * @param c
   *            the root component
   * @param title
   *            the window title
   * @param position
   *            on of North, South, West, East
   * @return the dialog
   */
  public static WizardDialog showDialog( WizardController controller,
          Component c, final String title, final String position ) {
    return showDialog( controller, c, title, new Properties(), position );
  }

  /**
   * static method to create a Dialog
   *
   * @param controller
   *            a controller
   * @param c
   *            the root component
   * @param title
   *            the window title
   * @param props
   *            Properties FOR the configuration of the dialog
   * @param position
   *            on of North, South, West, East
   * @return the dialog
   */
  public static WizardDialog showDialog( WizardController controller,
                                         Component c,
                                         final String title,
                                         Properties props,
                                         final String position ) {

    if( c != null && !(c instanceof Dialog) && !(c instanceof Frame) ) {
      c = SwingUtilities.getWindowAncestor( c );
    }
    WizardDialog dialog;
    if( c instanceof Dialog ) {
      dialog = new WizardDialog( controller, (Dialog)c, title, props, position );
    } else {
      dialog = new WizardDialog( controller, (Frame)c, title, props, position );
    }
    return dialog;
  }
}
