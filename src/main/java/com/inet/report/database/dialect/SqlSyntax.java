/*
 * Declares the operations a database dialect supplies for building SQL text. These cover quoting,
 * escaping and trimming identifiers and values, composing concatenation, substring, replace and
 * contains expressions, and formatting literals, patterns, combinations and type conversions. Nine
 * methods may throw ReportException2; the last five declare no checked exception.
 */
package com.inet.report.database.dialect;

import com.inet.report.DatabaseTables;
import com.inet.report.ReportException2;

/**
 * Interface for the SQL syntax of a database.
 */
public interface SqlSyntax
{
    String quoteName( String name) throws ReportException2;

    String quoteValue( String value) throws ReportException2;
    
    String escapeName( String name) throws ReportException2;

    String escapeValue( String value) throws ReportException2;

    String trimName( String columnName) throws ReportException2;

    String concatSql( String source, String start, String end) throws ReportException2;
    
    String substringSql( String source, String start, String end) throws ReportException2;

    /**
     * Every argument, including the case and regex flags, is passed as a String.
     */
    String replaceSql( String source, String match, String replacement, String matchCase, String regex, String escapeChar) throws ReportException2;

    String containsSql( String source, String pattern) throws ReportException2;

    String formatLiteral( String value, boolean isString);

    String booleanLiteral( boolean value);

    String formatPattern( String value, boolean isString);

    String combineSql( Object left, Object right);

    String convertType( DatabaseTables table, String value);
}
