package com.inet.viewer;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The input field of a prompt editor: a combo box with the values of the prompt that also takes own input and can
 * select several values, or a text field, for passwords a password field. The input is checked against the format
 * of the prompt type.
 */
class FieldEditor extends JPanel {

    private final MultiSelectComboBox combo;

    private final int type;

    private final JTextComponent text;

    /**
     * @param showList true to offer the values of the prompt in a list
     * @param password true for a password input
     * @param type the type of the prompt
     * @param allowStrings true if input beside the listed values is taken as text
     * @param readOnly true if the input can not be changed
     */
    FieldEditor( boolean showList, boolean password, int type, boolean allowStrings, boolean readOnly ) {
        super( new BorderLayout() );
        this.type = type;
        if( showList && !password ) {
            combo = new MultiSelectComboBox();
            text = combo.getTextField();
            add( combo, BorderLayout.CENTER );
        } else {
            combo = null;
            text = password ? new JPasswordField() : new JTextField();
            add( text, BorderLayout.CENTER );
        }
        text.setEditable( !readOnly );
        if( !allowStrings ) {
            new FormatValidator( text, null, type, false );
        }
    }

    /**
     * @param columns the count of columns of the text field
     */
    void setColumns( int columns ) {
        if( text instanceof JTextField ) {
            ( (JTextField)text ).setColumns( columns );
        }
    }

    /**
     * @param editable whether own input can be entered
     */
    void setEditable( boolean editable ) {
        text.setEditable( editable );
    }

    /**
     * @return the component that takes the input
     */
    JComponent getInputComponent() {
        return combo != null ? combo : text;
    }

    @Override
    public void setToolTipText( String toolTip ) {
        super.setToolTipText( toolTip );
        getInputComponent().setToolTipText( toolTip );
    }

    @Override
    public boolean requestFocusInWindow() {
        return getInputComponent().requestFocusInWindow();
    }

    /**
     * Adds a value to the list.
     * @param value the value
     */
    void addSuggestion( TypedValue value ) {
        if( combo != null ) {
            combo.addItem( value );
        }
    }

    /**
     * Adds a value to the list.
     * @param value the value
     */
    void addValue( TypedValue value ) {
        addSuggestion( value );
    }

    /**
     * Shows a value, selecting it in the list if it is listed.
     * @param value the value or null
     */
    void setSelectedValue( TypedValue value ) {
        String shown = value == null ? "" : value.getValueString();
        if( combo != null ) {
            ListModel<?> model = combo.list.getModel();
            for( int i = 0; i < model.getSize(); i++ ) {
                MultiSelectComboBox.Item item = (MultiSelectComboBox.Item)model.getElementAt( i );
                item.selected = value != null && item.toString().equals( value.toString() );
                if( item.selected ) {
                    shown = item.toString();
                }
            }
        }
        text.setText( shown );
    }

    /**
     * Shows a value.
     * @param value the value or null
     */
    void setValue( TypedValue value ) {
        setSelectedValue( value );
    }

    /**
     * @return the selected value of the list, an ArrayValue of several selected values, else the input text, or null
     *         without input
     */
    Object getValue() {
        if( combo != null ) {
            Object[] selected = combo.getSelectedItems();
            if( selected.length > 1 ) {
                return new ArrayValue( new Vector<Object>( Arrays.asList( selected ) ), "", type );
            }
            return selected.length == 0 ? null : selected[0];
        }
        String input = text.getText();
        return input.length() == 0 ? null : input;
    }

    /**
     * @return true if the input field is the field of a list
     */
    boolean hasInputField() {
        return combo != null;
    }

    /**
     * @return the input field of the list
     */
    JTextComponent getInputField() {
        return text;
    }

    /**
     * @return the input text
     */
    String getText() {
        return text.getText();
    }

    /**
     * @param listener to notify on a change of the input text
     */
    void addDocumentListener( DocumentListener listener ) {
        text.getDocument().addDocumentListener( listener );
    }
}
