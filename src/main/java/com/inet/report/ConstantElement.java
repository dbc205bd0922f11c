package com.inet.report;

import java.io.PrintWriter;

/**
 * A report field holding a constant value.
 */
public class ConstantElement extends ReportField {

    private Object value;

    /**
     * The name is ignored and no exception is thrown.
     */
    @Override
    public void setName( String name ) throws ReportException2 {
        // nothing to do
    }

    /**
     * This sets the inherited type field directly without validation.
     */
    public void setType(int identifiedType) {
        this.type = identifiedType;
    }

    /**
     * A constant has no content to write, so nothing is written.
     */
    @Override
    protected void writeContent( PrintWriter w, int indent ) {
        // nothing to do
    }

    /**
     * @param value the value to set
     */
    public void setValue( Object value ) {
        this.value = value;
    }

    @Override
    Object getValue() throws ReportException2 {
        return value;
    }

    @Override
    ReportField[] getChildren( int child ) {
        // This returns null, not an empty array, so callers must handle null.
        return null;
    }

}
