package com.inet.pdfc.comparisonapi.utils;

import java.io.IOException;

/**
 * Builds the answer of a request on a comparison.
 *
 * @param <T> the input, the comparison
 * @param <R> the answer
 */
@FunctionalInterface
public interface ComparisonCallback<T, R>
{
    /**
     * @param input the input
     * @return the answer or null if it is sent already
     * @throws IOException if reading or writing fails
     */
    R accept( T input ) throws IOException;
}
