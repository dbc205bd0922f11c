/*
 * Unchecked exception with no members of its own; only the implicit no-argument constructor
 * exists, so no message or cause can be passed.
 */
package com.inet.report;

public class ReportRuntimeException extends RuntimeException {
}
