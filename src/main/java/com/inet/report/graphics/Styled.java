package com.inet.report.graphics;

/**
 * Marker interface for cell styles.
 *
 */
public interface Styled {
}
