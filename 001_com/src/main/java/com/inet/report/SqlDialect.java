package com.inet.report;

import com.inet.report.database.DataFactory;
import com.inet.report.database.dialect.SqlSyntax;

/**
 * A data source that reads its data with SQL over JDBC.
 */
public class SqlDialect extends DataFactory implements SqlSyntax {

    public static class ParameterSet {
    }

    public static class ColumnInfo {
    }

    public static class ProcedureInfo {
    }
}
