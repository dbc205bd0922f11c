/*
 * Holds a list of parameter values in a Vector and turns it into text in two ways: getValueString
 * joins each element's toString, and formatValue joins each element's formatValue. Elements are
 * cast to ParamValue when read, so the vector may hold only ParamValue objects or nulls. getValue
 * hands out the vector itself, while getRawValue gives null.
 */
package com.inet.viewer;

import java.util.Iterator;
import java.util.Vector;

class ArrayValue extends ParamValue {
    private Vector values = new Vector();

    /** Creates an empty array value. */
    public ArrayValue(int syntax) {
        super(syntax);
    }

    /**
     * Constructor for static parameter class
     * @param staticValues java.util.Vector
     * @param lbl java.lang.String
     * @param syntax int
     */
    public ArrayValue(Vector staticValues, String lbl, int syntax) {
        super(lbl, syntax);
        // The given vector is kept by reference, so later changes to it show up in this value.
        values = staticValues;
    }

    /**
     * @return java.lang.String
     */
    public String toString() {
        
        String default_str="";
        // isBalanced comes from the superclass; when it is false the elements themselves are
        // shown, otherwise the description.
        if(!isBalanced()) {
            default_str=getValueString();
        } else  {
            if (default_str.length()>0) {
                default_str+=" - ";
            }
            
            default_str=getDescription();
        }
        
        return default_str; 
    }
    
    /**
     * @return java.lang.String
     */
    public String getValueString() {
        StringBuffer str = new StringBuffer("[");

        // Null elements are skipped, and every element, the last one included, is followed by a
        // comma, so two values a and b give "[a,b,]".
        for (Object element : getValues()) {
            if (element != null) {
                str.append( ((ParamValue)element).toString() );
                str.append(",");
            }
        }

        str.append("]");
        return str.toString();
    }

    @Override
    public Object getValue() {
        return getValues();
    }

    @Override
	void init() {
    }

    @Override
    public String formatValue() {
        Iterator iterator = getValues().iterator();
        StringBuffer buffer = new StringBuffer("[");
        while (iterator.hasNext()) {
            ParamValue p = (ParamValue)iterator.next();
            if (p != null) {
                buffer.append(p.formatValue());
            } else {
                // Null elements show as "null" here, unlike getValueString, which skips them.
                buffer.append("null");
            }
            buffer.append(",");            
        }

        // With no elements only the opening bracket is in the buffer, so an empty vector gives
        // "[]" and no bracket is overwritten.
        if (buffer.length()==1) {
            return "[]";
        }

        // Das letzte ',' mit ']' ersetzen
        buffer.setCharAt(buffer.length() - 1, ']');

        return buffer.toString();
    }

    @Override
    public Object getRawValue() {
        return null;
    }
    
    Vector getValues() {
        return values;
    }
}
