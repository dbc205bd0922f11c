/*
 * Immutable description of one column of a data source, holding its name, report value type,
 * column kind, java.sql.Types code and scale. All values are fixed in the constructor and only
 * read back through the getters. The two-argument constructor is a shortcut for plain result
 * columns.
 */
package com.inet.report.database;

/**
 * Describes one column of a table, view or procedure of a data source.
 */
public class ColumnInfo {

    private final String name;

    private final int dataType;

    /**
     * Holds one of the COLUMN_TYPE codes 1 to 5; the constructor stores any int without checking
     * the range.
     */
    private final int columnType;

    private final int sqlType;

    private final int scale;

    /**
     * Creates the description of a result column.
     *
     * @param name the column name
     * @param dataType the report value type of the column
     */
    public ColumnInfo( String name, int dataType ) {
        // Defaults for a plain result column: kind 3 marks a result column, java.sql.Types.OTHER
        // leaves the SQL type open, and scale 0 means no fraction digits.
        this( name, dataType, 3, java.sql.Types.OTHER, 0 );
    }

    /**
     * Creates a column description.
     *
     * @param name the column name
     * @param dataType the report value type of the column
     * @param columnType the kind of the column, as the COLUMN_TYPE of DatabaseMetaData.getProcedureColumns: 1 input,
     *            2 input and output, 3 result, 4 output, 5 return value
     * @param sqlType the type from java.sql.Types
     * @param scale the number of fraction digits
     */
    public ColumnInfo( String name, int dataType, int columnType, int sqlType, int scale ) {
        this.name = name;
        this.dataType = dataType;
        this.columnType = columnType;
        this.sqlType = sqlType;
        this.scale = scale;
    }

    /**
     * @return the column name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the report value type of the column
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * @return the kind of the column: 1 input, 2 input and output, 3 result, 4 output, 5 return value
     */
    public int getColumnType() {
        return columnType;
    }

    /**
     * @return the type from java.sql.Types
     */
    public int getSqlType() {
        return sqlType;
    }

    /**
     * @return the number of fraction digits
     */
    public int getScale() {
        return scale;
    }
}
