/*
 * Completes typed text in an editable combo box. After each insertion, it schedules a search for
 * the first item whose text starts with the typed text, ignoring case. It then selects that item,
 * fills the field and highlights the added suffix.
 */
package com.inet.export.dialog;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This {@link DocumentListener} should be added to a {@link JTextField} within a comboBox to show auto completion.
 *
 */
class AutoCompleteListener implements DocumentListener {
  /**
   * Set while a completion is pending or running, so the insertion caused by setText inside it
   * schedules no further completion.
   */
  private boolean updating;

  final JTextField textField;

  final JComboBox comboBox;

  final AutoCompleteBinder binder;

  AutoCompleteListener( AutoCompleteBinder binder, JTextField textField, JComboBox comboBox ) {
    this.binder = binder;
    this.textField = textField;
    this.comboBox = comboBox;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void changedUpdate( DocumentEvent e ) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void insertUpdate( DocumentEvent e ) {
    if( updating ) {
      return;
    }
    updating = true;

    // Deferred because a document may not be changed from inside its own listener notification.
    SwingUtilities.invokeLater( new Runnable() {

      @Override
      public void run() {
        String text = textField.getText().toLowerCase();
        for( int i = 0; i < comboBox.getItemCount(); i++ ) {
          Object item = comboBox.getItemAt( i );
          String itemText = String.valueOf( item );
          if( itemText.toLowerCase().startsWith( text ) ) {
            comboBox.setSelectedItem( item );
            textField.setText( itemText );
            // Example: typed "ap" and item "Apple" give a field showing "Apple" with "ple"
            // selected, so further typing replaces the suggestion.
            textField.select( text.length(), itemText.length() );
            break;
          }
        }
        updating = false;
      }
    } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeUpdate( DocumentEvent e ) {
  }
}
