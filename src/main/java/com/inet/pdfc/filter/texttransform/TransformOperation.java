package com.inet.pdfc.filter.texttransform;

/**
 * The transformation operation that should be used.
 */
public enum TransformOperation {

    /**
     * Replace characters by their decomposed form - whitespaces will be removed too.
     */
    REPLACE_IDENTICAL,

    /**
     * Replace characters that look similar.
     */
    REPLACE_CONFUSABLES,

}
