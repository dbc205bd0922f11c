package com.inet.lib.ui.model;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model with values.
 */
public class ValuedComboBoxModel extends DefaultComboBoxModel {

    /**
     * values[i] is the value of the element at index i.
     */
    private int[] values;

    /**
     * @param data an array of Objects used as display content.
     * @param values an array of values actually used in the model.
     */
    public ValuedComboBoxModel( Object[] data, int[] values ) {
        // Labels and values are matched by index, so the lengths must be equal.
        if( data.length != values.length ) {
            throw new IllegalArgumentException();
        }
        this.values = new int[values.length];
        // Copied, so later changes to the caller's array do not reach the model.
        System.arraycopy( values, 0, this.values, 0, values.length );
        for( int i = 0; i < values.length; i++ ) {
            super.addElement( data[i] );
        }
    }

    /**
     * @param data an array of Objects containing displays and values.
     */
    public ValuedComboBoxModel( Object[] data ) {
        super();
        // data alternates label and Integer value: {"Low", 1, "High", 2} gives labels Low and High
        // with values 1 and 2. An odd length throws, and a non-Integer value throws
        // ClassCastException.
        if( (data.length % 2) != 0 ) {
            throw new IllegalArgumentException();
        }
        values = new int[data.length / 2];
        for( int i = 0; i < data.length; i += 2 ) {
            super.addElement( data[i + 0] );
            values[i / 2] = ((Integer)data[i + 1]).intValue();
        }
    }

    /**
     * Returns the value of an item in the model.
     * 
     * @param index of an item in the model.
     * @return value.
     */
    public int getValueAt( int index ) {
        // An out-of-range index throws IllegalArgumentException.
        if( (index >= 0) && (index < values.length) ) {
            return values[index];
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns the label of an item in the model.
     * 
     * @param index of an item in the model.
     * @return label.
     */
    public String getLabelAt( int index ) {
        // A null element is rendered as "null".
        return String.valueOf( super.getElementAt( index ) );
    }

    /**
     * Returns the index to a value in the model.
     * 
     * @param value of an item in the model.
     * @return index.
     */
    public int getIndex( int value ) {
        // With duplicate values the first index wins; -1 means not found.
        for( int i = 0; i < values.length; i++ ) {
            if( values[i] == value ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the label of an item in the model identified by its value.
     * 
     * @param value of an item in the model.
     * @return label.
     */
    public String getLabelForValue( int value ) {
        int index = getIndex( value );
        if( index != -1 ) {
            return getLabelAt( index );
        }
        // An unknown value yields an empty label.
        return "";
    }
}
