/*
 * Declares a TableWriter subtype with no added members, so implementers supply all TableWriter and
 * GraphicsProvider methods.
 */
package com.inet.report.graphics;

public interface RtfBorderWriter extends TableWriter {
}
