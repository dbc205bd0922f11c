package com.inet.pdfc.generator.continuous;

import com.inet.pdfc.model.DrawableElement;

/**
 * A comparator for equivalence of two PDF elements.
 */
public interface ElementEquivalence
{

    /**
     * Check the equality of two {@link DrawableElement}.
     *
     * @param left
     * @param right
     * @return true, if the element represent similar elements in each document.
     */
    boolean isEqual( DrawableElement left, DrawableElement right );
}
