// Stand-in for the platform's interface com.inet.lib.io.SupplierWithIOException (the maker's platform is not served by any registry).
package com.inet.lib.io;

import java.io.IOException;

/**
 * Supplies a value and may fail with an IOException.
 *
 * @param <T> the type of the value
 */
@FunctionalInterface
public interface SupplierWithIOException<T> {

    /**
     * @return the value
     * @throws IOException if the value can not be made
     */
    T get() throws IOException;
}
