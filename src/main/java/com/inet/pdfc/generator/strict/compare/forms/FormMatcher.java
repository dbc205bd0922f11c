package com.inet.pdfc.generator.strict.compare.forms;

import com.inet.pdfc.config.CompareType;

import com.inet.pdfc.model.DrawableElement;

/**
 * Interface for helper to figure out if 2 forms should be compared.
 */
public interface FormMatcher<T extends DrawableElement>
{

    /**
     * @return the used compare type
     */
    public CompareType getCompareType();

    /**
     * @param one
     *            first element
     * @param two
     *            second element
     * @return true if elements should be compared, false otherwise
     */
    public boolean matches(T one, T two);
}
