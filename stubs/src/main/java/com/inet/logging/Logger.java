// Stand-in for the platform's logger type com.inet.logging.Logger (the maker's platform is not served by any registry).
package com.inet.logging;

/**
 * A named logger. The loggers of {@link LogManager} implement it.
 */
public interface Logger extends Logger2 {
}
