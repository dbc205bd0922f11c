/*
 * Shows one page of a WizardController at a time in a CardLayout, with each card keyed by the
 * page's name. The constructor adds every page in controller order, and propertyChange then keeps
 * the cards in step with the controller's selected, add and remove events. Pages carrying the
 * scrollable client property are wrapped in a borderless scroll pane, so removal looks both for
 * the page itself and for a scroll pane whose view is the page.
 */
package com.inet.lib.g.buttonbar;

import java.awt.CardLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Container to hold a list of JComponents as one panel
 */
public class CardContainer extends JPanel implements Configurable {

  private CardLayout cardLayout;

  /**
   * constructor
   * @param controller
   *            the controller, source of the page list
   */
  public CardContainer( WizardController controller ) {
    cardLayout = new CardLayout();
    buildPages( controller );
  }

  /**
   * The layout must be set before adding, so each card is registered with the CardLayout under its
   * name constraint.
   */
  private void buildPages( WizardController controller ) {
    setLayout( cardLayout );
    for( int i = 0; i < controller.getPageCount(); i++ ) {
      Page page = controller.getPage( i );
      addPage( page );
    }
  }

  private void addPage( Page page ) {
    // The page goes after the last component, so with no components yet it goes to position 0.
    addPageAt( page, getComponentCount() );
  }

  /**
   * Every Page must be a JComponent here, or the cast throws ClassCastException.
   */
  private void addPageAt( Page page, int index ) {
    JComponent comp = (JComponent) page;
    if( Boolean.TRUE.equals( comp.getClientProperty( WizardDialog.SCROLLABLE_KEY ) ) ) {
      JScrollPane newComp = new JScrollPane( comp );
      newComp.setBorder( null );
      newComp.getVerticalScrollBar().setUnitIncrement( 10 );
      comp = newComp;
    }
    // The page name is the key that cardLayout.show uses when a page is selected.
    add( comp, page.getName(), index );
  }

  private void removePage( Page page ) {
    for( int i = 0; i < getComponentCount(); i++ ) {
      Component comp = getComponent( i );
      if( comp == page ) {
        remove( comp );
      } else if( comp instanceof JScrollPane ) {
        if( ((JScrollPane)comp).getViewport().getView() == page ) {
          remove( comp );
        }
      }
    }
  }

  /**
   * on a controller event
   */
  @Override
  public void propertyChange( PropertyChangeEvent e ) {
    if( e.getPropertyName().equals( WizardController.PROP_SELECTED ) ) {
      Page page = (Page) e.getNewValue();
      cardLayout.show( this, page.getName() );
    }

    if( e.getPropertyName().equals( WizardController.PROP_ADD ) ) {
      Page page = (Page) e.getNewValue();
      // The controller sends the insertion index as the old value of an add event; null means
      // append at the end.
      Integer index = (Integer) e.getOldValue();
      if( index == null ) {
        addPage( page );
      } else {
        addPageAt( page, index.intValue() );
      }
    }

    if( e.getPropertyName().equals( WizardController.PROP_REMOVE ) ) {
      Page page = (Page) e.getNewValue();
      removePage( page );
    }
  }

  /**
   * @see Configurable#configure(Properties)
   */
  @Override
  public void configure( Properties props ) {
    // not used
  }

}
