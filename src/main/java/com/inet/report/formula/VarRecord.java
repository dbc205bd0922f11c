/*
 * Mutable node of a singly linked chain that stores one variable's name, result type and value,
 * with plain getters and setters for each.
 */
package com.inet.report.formula;

import java.io.Serializable;

/**
 * Linked record holding a copy of a variable's name, value type and value.
 */
class VarRecord implements Serializable {

    private String name;

    private int valueType;

    private Object value;

    /**
     * Successor record; a chain can be refilled in place by later copies, and a record whose name
     * is null ends the chain when it is read back.
     */
    private VarRecord next;

    void setName( final String name ) {

        this.name = name;
    }

    String getName() {
        return this.name;
    }

    void setValueType( final int valueType ) {
        this.valueType = valueType;
    }

    int getValueType() {
        return this.valueType;
    }

    void setValue( final Object value ) {
        this.value = value;
    }

    Object getValue() {
        return this.value;
    }

    void setNext( final VarRecord next ) {
        this.next = next;
    }

    VarRecord getNext() {
        return this.next;
    }

}
