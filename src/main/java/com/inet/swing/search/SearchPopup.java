/*
 * Suggestion popup for a SearchPanel that lists SearchEntry results. A single click applies a
 * suggestion, and applying one runs that entry's show steps to reveal its component.
 */
package com.inet.swing.search;

import com.inet.swing.SuggestionPopup;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * The auto complete popup
 */
public class SearchPopup extends SuggestionPopup {

  private SearchPanel searchPanel;

  /**
   * Creates the popup for the given search panel.
   *
   * @param owner panel containing popup
   * @param textEditor view component
   */
  public SearchPopup( SearchPanel owner, JTextComponent textEditor ) {
    super( SwingUtilities.getWindowAncestor( owner ), textEditor );
    setClickCount( 1 );
    searchPanel = owner;

    getList().setName( "SearchPopuplist" );
    getList().getSelectionModel().addListSelectionListener( new ListSelectionListener() {

      @Override
      public void valueChanged( ListSelectionEvent e ) {
        repaint();
      }
    } );

    // The list is not focusable, so clicking in it does not take keyboard focus.
    getList().setFocusable( false );
  }

  @Override
  public void applySuggestion() {
    Object selectedValue = getList().getSelectedValue();
    // List values that are not SearchEntry objects are ignored.
    if( selectedValue != null && selectedValue instanceof SearchEntry ) {
      SearchEntry entry = (SearchEntry)selectedValue;
      entry.show();
    }
  }

}
