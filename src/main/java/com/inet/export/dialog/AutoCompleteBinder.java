/*
 * Makes a combo box editable and attaches an AutoCompleteListener to its text-field editor's
 * document, so typed text completes against its items.
 */
package com.inet.export.dialog;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Helper for auto completion of a {@link JComboBox}.
 *
 */
public class AutoCompleteBinder {

  AutoCompleteBinder( JComboBox comboBox ) {
    comboBox.setEditable( true );
    JTextField textField = (JTextField)comboBox.getEditor().getEditorComponent();
    textField.getDocument().addDocumentListener( new AutoCompleteListener( this, textField, comboBox ) );
  }
}
