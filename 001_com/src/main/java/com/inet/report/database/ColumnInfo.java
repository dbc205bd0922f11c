package com.inet.report.database;

/**
 * Describes one column of a table of a data source.
 */
public class ColumnInfo {
}
