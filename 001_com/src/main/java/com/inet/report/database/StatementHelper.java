package com.inet.report.database;

/**
 * Helpers to run statements on data sources.
 */
public final class StatementHelper {
}
