package com.inet.report.config.condition;

import java.io.Serializable;

/**
 * Interface for definition of conditions to check whether an object is needed/available or not.
 */
public interface Condition extends Serializable
    {
    /**
     * This method checks the condition and returns true or false if the condition is accomplished or not.
     *
     * @return <tt>true</tt> condition is accomplished,<br> <tt>false</tt> otherwise
     */
    public boolean check();

    }
