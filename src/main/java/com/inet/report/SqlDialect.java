/*
 * Base SQL dialect of the engine: it reads syntax capabilities from the JDBC connection, lists
 * tables, columns and procedures through DatabaseMetaData, quotes names and values, writes
 * standard SQL for formula functions and assembles the SELECT of a report. Database dialects
 * override the protected hooks and SqlSyntax methods where their syntax differs. In createSql,
 * buildJoinClause writes the FROM part and fills joinedTables and chainJoined, which
 * appendJoinConditions then relies on. Procedure descriptions are cached per source and name in
 * the shared static resultCache unless cacheEnabled is off for the thread.
 */
package com.inet.report;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.inet.report.biff.TimerCache;
import com.inet.report.cache3.NamedList;
import com.inet.report.cache3.ElementList;
import com.inet.report.cache3.ElementList2;
import com.inet.report.database.DataFactory;
import com.inet.report.database.StatementHelper;
import com.inet.report.database.dialect.SqlSyntax;
import com.inet.report.formula.CompileResult;
import com.inet.report.formula.FieldFilter;
import com.inet.report.h.cache.CacheKey;
import com.inet.report.h.cache.CacheResult;

/**
 * A data source that reads its data with SQL over JDBC. It builds the SQL of a report from its tables, joins and
 * record selection, and turns formula parts into SQL. Database specific dialects override the parts that differ.
 */
public class SqlDialect extends DataFactory implements SqlSyntax {

    private static final long serialVersionUID = 1L;

    /**
     * Holds connections for a time; stopped when the environment shuts down.
     */
    static final TimerCache connectionMonitor = new TimerCache();

    /** Whether the procedure descriptions of the current thread are cached. */
    static final ThreadLocal<Boolean> cacheEnabled = ThreadLocal.withInitial( () -> Boolean.TRUE );

    /** The cached procedure descriptions. */
    static final Map<CacheKey, CacheResult> resultCache = Collections.synchronizedMap( new HashMap<CacheKey, CacheResult>() );

    /**
     * Stored in upper case; isReservedWord upper-cases the word before looking it up, and
     * needsQuotes quotes every name found here.
     */
    private static final Set<String> RESERVED_WORDS = new HashSet<String>( Arrays.asList( "ALL", "AND", "ANY", "AS", "ASC",
                    "BETWEEN", "BY", "CASE", "CAST", "CHECK", "COLUMN", "CREATE", "CROSS", "CURRENT", "DATE", "DEFAULT", "DELETE",
                    "DESC", "DISTINCT", "DROP", "ELSE", "END", "EXISTS", "FALSE", "FOR", "FOREIGN", "FROM", "FULL", "GRANT",
                    "GROUP", "HAVING", "IN", "INNER", "INSERT", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE", "NOT", "NULL", "ON",
                    "OR", "ORDER", "OUTER", "PRIMARY", "REFERENCES", "RIGHT", "SELECT", "SET", "TABLE", "THEN", "TIME",
                    "TIMESTAMP", "TO", "TRUE", "UNION", "UNIQUE", "UPDATE", "USER", "VALUES", "VIEW", "WHEN", "WHERE", "WITH" ) );

    /** Whether an error of a formula evaluated for the rows is still to be logged. */
    boolean logErrors = true;

    /** The tables that {@link #buildJoinClause} reached over the joins. */
    transient Set<TableSource> joinedTables = new HashSet<TableSource>();

    /** Whether the joins that {@link #buildJoinClause} analyzed form one chain. */
    transient boolean chainJoined;

    /**
     * Set by setDatabaseTables, which createSql calls first; buildTableName and convertType read
     * it. Being transient, it is null again after deserialization until set anew.
     */
    private transient DatabaseTables tables;

    /**
     * Set by applyDatasource; createSql prefers it and otherwise uses the first connection of the
     * report tables.
     */
    private transient Datasource datasource;

    // ----------------------------- data source ---------------------------------

    /**
     * Binds this dialect to its data source and reads what the database tells about its syntax.
     *
     * @param source the data source
     * @throws ReportException2 if the connection fails
     */
    public void applyDatasource( Datasource source ) throws ReportException2 {
        // The source is stored before connecting, so it is kept even when reading the metadata
        // fails.
        this.datasource = source;
        try {
            Connection con = source.getConnection();
            // Without a connection neither the metadata is read nor initialize is called.
            if( con != null ) {
                readMetaData( con.getMetaData(), true, true );
                initialize( source );
            }
        } catch( SQLException e ) {
            throw ReportExceptions.wrap( e );
        }
    }

    /**
     * Takes what the database tells about its syntax into the capabilities of this dialect.
     *
     * @param meta the meta data of the connection
     * @param quote true to take the identifier quote string, if none is set yet
     * @param caseSensitive true to take whether names of mixed case are kept
     * @throws SQLException if the database can not be asked
     */
    protected void readMetaData( DatabaseMetaData meta, boolean quote, boolean caseSensitive ) throws SQLException {
        // A quote string already set, for example by a subclass, wins over what the driver
        // reports. JDBC answers a single space when quoting is not supported, so a blank or null
        // answer is stored as "", which turns quoting off in needsQuotes.
        if( quote && getCapabilities().getIdentifierQuoteString() == null ) {
            String token = meta.getIdentifierQuoteString();
            getCapabilities().setIdentifierQuoteString( token == null || token.trim().length() == 0 ? "" : token.trim(), false );
        }
        if( caseSensitive ) {
            // Mixed-case support is taken from the driver on each call, replacing any earlier
            // value.
            getCapabilities().setCaseSensitive( meta.supportsMixedCaseIdentifiers() );
        }
    }

    /**
     * Called once the data source of this dialect is connected.
     *
     * @param source the data source
     * @throws SQLException if the database can not be asked
     * @throws ReportException2 if the data source fails
     */
    protected void initialize( Datasource source ) throws SQLException, ReportException2 {
        // the default dialect needs nothing more
    }

    /**
     * Sets the tables of the report this dialect works for.
     *
     * @param tables the tables
     */
    public void setDatabaseTables( DatabaseTables tables ) {
        this.tables = tables;
    }

    /**
     * Returns the string that quotes identifiers, an empty string if identifiers are not quoted.
     *
     * @return the quote string
     */
    public String getIdentifierQuoteString() {
        String quote = getCapabilities().getIdentifierQuoteString();
        // Null is reported as "", so callers can always append the result and test its length.
        return quote == null ? "" : quote;
    }

    /**
     * Returns whether the rows of this data source are read with SQL over its connection.
     *
     * @return true, the tables are read with SQL
     */
    public boolean usesSql() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<com.inet.report.database.ColumnInfo> getColumns( Datasource source, String catalog, String schema, String table, int type ) throws ReportException2 {
        ArrayList<com.inet.report.database.ColumnInfo> columns = new ArrayList<com.inet.report.database.ColumnInfo>();
        try {
            ResultSet rs;
            // Procedure columns come from getProcedureColumns, whose layout differs: COLUMN_TYPE
            // is column 5, DATA_TYPE 6 and SCALE 10, while getColumns has DATA_TYPE at 5 and
            // DECIMAL_DIGITS at 9.
            boolean procedure = type == TableSource.TYPE_PROCEDURE;
            if( procedure ) {
                rs = queryProcedureColumns( source, catalog, table, schema );
            } else {
                rs = queryColumns( source, catalog, schema, table );
            }
            try {
                while( rs.next() ) {
                    String name = rs.getString( 4 );
                    int sqlType = procedure ? rs.getInt( 6 ) : rs.getInt( 5 );
                    // Binary types bypass the JDBC type mapping and get one fixed type; other
                    // types first pass through getDefaultType so a dialect can remap a driver's
                    // type before mapJdbcType.
                    int dataType = isBinaryType( sqlType ) ? 14 : DatabaseTables.mapJdbcType( getDefaultType( sqlType ) );
                    // Plain table columns all get the same fixed column type, while procedure
                    // columns keep the kind the database reports.
                    int columnType = procedure ? rs.getInt( 5 ) : 3;
                    int scale = procedure ? rs.getInt( 10 ) : rs.getInt( 9 );
                    columns.add( new com.inet.report.database.ColumnInfo( name, dataType, columnType, sqlType, scale ) );
                }
            } finally {
                // The result set is closed in finally, also when reading a row fails.
                rs.close();
            }
        } catch( SQLException e ) {
            throw ReportExceptions.wrap( e );
        }
        return columns;
    }

    /**
     * Lists the columns of a table.
     *
     * @param source the data source
     * @param catalog the catalog or null
     * @param schema the schema or null
     * @param table the table name
     * @return the columns as DatabaseMetaData.getColumns delivers them
     * @throws ReportException2 if the connection fails
     * @throws SQLException if the database fails
     */
    protected ResultSet queryColumns( Datasource source, String catalog, String schema, String table ) throws ReportException2, SQLException {
        // The "%" pattern asks for all columns of the table.
        return source.getConnection().getMetaData().getColumns( catalog, schema, table, "%" );
    }

    /**
     * Lists the tables of the database.
     *
     * @param source the data source
     * @param catalog the catalog or null
     * @return the tables as DatabaseMetaData.getTables delivers them
     * @throws SQLException if the database fails
     * @throws ReportException2 if the connection fails
     */
    protected ResultSet queryTables( Datasource source, String catalog ) throws SQLException, ReportException2 {
        // Null schema and null type list ask for tables of every schema and type.
        return source.getConnection().getMetaData().getTables( catalog, null, "%", null );
    }

    /**
     * Lists the procedures of the database.
     *
     * @param source the data source
     * @param catalog the catalog or null
     * @return the procedures as DatabaseMetaData.getProcedures delivers them
     * @throws SQLException if the database fails
     * @throws ReportException2 if the connection fails
     */
    protected ResultSet queryProcedures( Datasource source, String catalog ) throws SQLException, ReportException2 {
        return source.getConnection().getMetaData().getProcedures( catalog, null, "%" );
    }

    /**
     * Lists the parameters and result columns of a procedure.
     *
     * @param source the data source
     * @param catalog the catalog or null
     * @param name the procedure name
     * @param schema the schema or null
     * @return the columns as DatabaseMetaData.getProcedureColumns delivers them
     * @throws SQLException if the database fails
     * @throws ReportException2 if the connection fails
     */
    protected ResultSet queryProcedureColumns( Datasource source, String catalog, String name, String schema ) throws SQLException, ReportException2 {
        // The method takes the name before the schema, but JDBC expects schema before name;
        // callers such as getColumns and resolveProcedure pass the arguments in the method's own
        // order.
        return source.getConnection().getMetaData().getProcedureColumns( catalog, schema, name, "%" );
    }

    /**
     * Returns whether a type from java.sql.Types holds binary data.
     *
     * @param type the SQL type
     * @return true for binary data
     */
    public boolean isBinaryType( int type ) {
        // BLOB counts as binary together with the three binary string types.
        return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB;
    }

    /**
     * Maps a type the database reports to the type from java.sql.Types the report reads it as.
     *
     * @param type the reported type
     * @return the type to use
     */
    protected int getDefaultType( int type ) {
        // The default keeps the reported type as it is.
        return type;
    }

    /**
     * Called after the columns of a table were read from the database.
     *
     * @param table the table
     */
    public void tableRefreshed( TableSource table ) {
        // Reading labels is left to loadColumnLabels, which dialects override.
        loadColumnLabels( table );
    }

    /**
     * Reads the labels of the columns of a table, if the database has them.
     *
     * @param table the table
     */
    protected void loadColumnLabels( TableSource table ) {
        // the default database has no column labels
    }

    /**
     * Chooses the name of a column that the result set and the meta data name differently.
     *
     * @param resultSetColumnName the name from the result set
     * @param metaDataColumnName the name from the meta data
     * @param driverMajor the major version of the driver, -1 if unknown
     * @param table the table
     * @param columnIndex the index of the column
     * @return the name to use
     */
    public String translateColumnName( String resultSetColumnName, String metaDataColumnName, int driverMajor, TableSource table, int columnIndex ) {
        return resolveColumnName( resultSetColumnName, metaDataColumnName, driverMajor, table, columnIndex );
    }

    /**
     * Chooses the name of a column.
     *
     * @param defaultColumnName the name from the result set
     * @param nextName the name from the meta data
     * @param columncount the major version of the driver or the number of columns
     * @param table the table
     * @param iColumn the index of the column
     * @return the name from the result set if it has one, else the other name
     */
    protected String resolveColumnName( String defaultColumnName, String nextName, int columncount, TableSource table, int iColumn ) {
        // A null or blank result set name falls back to the metadata name; for example " " gives
        // nextName, while "ID" is kept.
        if( defaultColumnName == null || defaultColumnName.trim().length() == 0 ) {
            return nextName;
        }
        return defaultColumnName;
    }

    /**
     * Finds the SQL type of the result of a SQL expression by running it without rows.
     *
     * @param tables the tables of the report
     * @param source the data source
     * @param sql the SQL expression
     * @param con the connection
     * @return the value type of the expression
     * @throws ReportException2 if the expression fails
     */
    public int determineValueType( DatabaseTables tables, Datasource source, String sql, Connection con ) throws ReportException2 {
        // The expression is selected over the joined tables so that column references in it
        // resolve; with no tables of the source, no FROM is written. buildJoinClause also resets
        // joinedTables and chainJoined as a side effect.
        StringBuilder query = new StringBuilder( "SELECT " ).append( sql );
        if( source.getTableCount() > 0 ) {
            query.append( " FROM " ).append( buildJoinClause( tables.getJoins(), tables, false, true, source ) );
        }
        // The statement passes through DatabaseTables.toNoRowsSql before it runs, and only the
        // metadata of column 1 is read; both resources are closed by try-with-resources.
        try( Statement stmt = con.createStatement();
             ResultSet rs = StatementHelper.executeQuery( stmt, DatabaseTables.toNoRowsSql( query.toString() ), null ) ) {
            return DatabaseTables.mapJdbcType( rs.getMetaData().getColumnType( 1 ) );
        } catch( SQLException e ) {
            throw ReportExceptions.wrap( e );
        }
    }

    /**
     * Reads the value of a column from the current row of the query.
     *
     * @param tables the tables of the report
     * @param name the name of the column, may be qualified with the table alias
     * @return the value
     * @throws ReportException2 if no row is read or the column is unknown
     */
    public Object getFieldValue( DatabaseTables tables, String name ) throws ReportException2 {
        try {
            // The value comes from the statement currently kept by the owner of the tables;
            // without a statement or without a result set, the lookup fails with a report
            // exception.
            Statement stmt = tables.getOwner().currentStatement;
            ResultSet rs = stmt == null ? null : stmt.getResultSet();
            if( rs == null ) {
                throw ReportExceptions.create( com.inet.report.error.ErrorCode.Parser_Misc_Warning, "No row read for " + name );
            }
            // Only the part after the last dot is used as column label: "orders.amount" reads
            // "amount", and a name without a dot is used whole because lastIndexOf gives -1 and
            // the substring starts at 0.
            return rs.getObject( name.substring( name.lastIndexOf( '.' ) + 1 ) );
        } catch( SQLException e ) {
            throw ReportExceptions.wrap( e );
        }
    }

    // ----------------------------- names ---------------------------------

    /**
     * @return the maximum length of names, aliases included
     */
    public int getMaxIdentifierLength() {
        return 128;
    }

    /**
     * Returns whether a word is reserved in SQL and can not be used as a plain name.
     *
     * @param word the word
     * @return true if reserved
     */
    public boolean isReservedWord( String word ) {
        // Locale.ROOT keeps the case conversion independent of the default locale, where for
        // example a Turkish locale would upper-case "i" to a dotted capital and miss words like
        // "IN".
        return word != null && RESERVED_WORDS.contains( word.toUpperCase( Locale.ROOT ) );
    }

    /**
     * @return whether names may contain a catalog
     */
    public boolean supportsCatalogs() {
        return getCapabilities().isCatalogSupport();
    }

    /**
     * @return whether names may contain a schema
     */
    public boolean supportsSchemas() {
        return getCapabilities().isSchemaSupport();
    }

    /**
     * Returns whether a schema or table name is a name of temporary objects.
     *
     * @param schema the name
     * @return false, the default database has no temporary names
     */
    protected boolean isTemporaryName( String schema ) {
        return false;
    }

    /**
     * Splits a qualified name into catalog, schema and name.
     *
     * @param fullname the qualified name
     * @return an array of three, missing parts are null
     */
    protected String[] splitIdentifier( String fullname ) {
        return StatementHelper.splitIdentifier( getCapabilities(), fullname );
    }

    /**
     * Quotes a name with the quote string of this dialect.
     *
     * @param name the name
     * @return the quoted name
     */
    private String quote( String name ) {
        String quote = getIdentifierQuoteString();
        // escapeName doubles quote characters inside the name; with the quote " the name a"b
        // becomes "a""b".
        return quote + escapeName( name ) + quote;
    }

    /**
     * Quotes a qualified name with the quote string of the database.
     *
     * @param con the connection
     * @param catalog the catalog or null
     * @param schema the schema or null
     * @param name the name
     * @return the quoted, qualified name
     * @throws SQLException if the database can not be asked
     */
    public String quoteIdentifier( Connection con, String catalog, String schema, String name ) throws SQLException {
        String quote = con.getMetaData().getIdentifierQuoteString();
        quote = quote == null || quote.trim().length() == 0 ? "" : quote.trim();
        StringBuilder builder = new StringBuilder();
        // Catalog and schema are left out when the dialect reports no support for them, even when
        // given.
        if( catalog != null && supportsCatalogs() ) {
            builder.append( quote ).append( catalog ).append( quote ).append( '.' );
        }
        if( schema != null && supportsSchemas() ) {
            builder.append( quote ).append( schema ).append( quote ).append( '.' );
        }
        return builder.append( quote ).append( name ).append( quote ).toString();
    }

    /**
     * Formats a name for SQL. Each dotted part is quoted if it needs it.
     *
     * @param ds the tables of the report, may be null
     * @param name the name, for example "alias.column"
     * @return the name for SQL
     */
    public String formatName( DatabaseTables ds, String name ) {
        return formatName( ds, name, false );
    }

    /**
     * Formats a name for SQL.
     *
     * @param ds the tables of the report, may be null
     * @param name the name, for example "alias.column"
     * @param allowSpecial true if the parts may contain characters other than letters, digits and underscores
     *            without quoting
     * @return the name for SQL
     */
    protected String formatName( DatabaseTables ds, String name, boolean allowSpecial ) {
        // Parts that splitIdentifier leaves null are skipped, and the remaining parts are joined
        // by dots; for example "Orders.order date" becomes Orders."order date" with the quote ".
        String[] parts = StatementHelper.splitIdentifier( getCapabilities(), name );
        StringBuilder sql = new StringBuilder();
        for( String part : parts ) {
            if( part == null ) {
                continue;
            }
            if( sql.length() > 0 ) {
                sql.append( '.' );
            }
            // With allowSpecial, only the general reasons for quoting apply and characters outside
            // letters, digits and underscore no longer force quotes.
            sql.append( ( allowSpecial ? needsQuotes( part, true ) : needsQuotes( part ) ) ? quote( part ) : part );
        }
        return sql.toString();
    }

    /**
     * Returns whether a name must be quoted in SQL: it is a reserved word or holds characters other than letters,
     * digits and underscores.
     *
     * @param col the name, one part of a qualified name
     * @return true if the name is quoted
     */
    protected boolean needsQuotes( String col ) {
        return needsQuotes( col, false );
    }

    private boolean needsQuotes( String part, boolean allowSpecial ) {
        // Without a quote string nothing can be quoted, so no name is ever quoted, reserved words
        // included.
        if( getIdentifierQuoteString().length() == 0 ) {
            return false;
        }
        // These reasons apply in both modes: the dialect wants every name quoted, the part is a
        // reserved word, the part is empty, or lower-case letters must be quoted to keep their
        // case.
        if( getCapabilities().isUseEscapeEverything() || isReservedWord( part ) || part.length() == 0
                        || ( getCapabilities().isUseQuoteLowerCase() && containsLowerCase( part ) ) ) {
            return true;
        }
        if( allowSpecial ) {
            return false;
        }
        for( int i = 0; i < part.length(); i++ ) {
            char c = part.charAt( i );
            // Only ASCII letters, digits and underscores may appear unquoted and the first char
            // must not be a digit: "total_1" stays plain, while "2nd" and "größe" are quoted.
            if( !( c < 128 && ( Character.isLetterOrDigit( c ) || c == '_' ) ) || ( i == 0 && Character.isDigit( c ) ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quotes the name of a column for SQL.
     *
     * @param tables the tables of the report, may be null
     * @param name the column name; with usePrefix it begins with the alias of its table and a dot
     * @param usePrefix true if the name holds the alias of its table, false for the column name alone
     * @return the name for SQL
     */
    protected String quoteColumnName( DatabaseTables tables, String name, boolean usePrefix ) {
        if( usePrefix ) {
            // With a prefix, the alias and column are quoted part by part; without one, the whole
            // name is checked as one part.
            return formatName( tables, name );
        }
        return needsQuotes( name ) ? quote( name ) : name;
    }

    /**
     * Returns whether a name contains lower case letters.
     *
     * @param str the name
     * @return true if a lower case letter is found
     */
    protected boolean containsLowerCase( String str ) {
        for( int i = 0; i < str.length(); i++ ) {
            if( Character.isLowerCase( str.charAt( i ) ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the name of a table for SQL.
     *
     * @param table the table
     * @param stripped true for the name without quotes
     * @return the name
     */
    protected String buildTableName( TableSource table, boolean stripped ) {
        // The name is built against the tables stored by setDatabaseTables, not against a
        // parameter.
        return buildSourceName( tables, table.getDatabaseIdentifier(), stripped );
    }

    /**
     * Returns a qualified name of a table for SQL, without the catalog or schema if the database has none.
     *
     * @param reportDef the tables of the report, may be null
     * @param fullname the qualified name
     * @param stripped true for the name without quotes
     * @return the name
     */
    String buildSourceName( DatabaseTables reportDef, String fullname, boolean stripped ) {
        // splitIdentifier gives catalog, schema and name; parts the database does not support are
        // dropped, so "db.dbo.Orders" without catalog support becomes "dbo.Orders".
        String[] parts = splitIdentifier( fullname );
        if( !supportsCatalogs() ) {
            parts[0] = null;
        }
        if( !supportsSchemas() ) {
            parts[1] = null;
        }
        StringBuilder name = new StringBuilder();
        for( String part : parts ) {
            // Empty parts are skipped too, so no stray dots appear.
            if( part == null || part.length() == 0 ) {
                continue;
            }
            if( name.length() > 0 ) {
                name.append( '.' );
            }
            // stripped returns the parts unquoted, even where needsQuotes would quote them.
            name.append( stripped || !needsQuotes( part ) ? part : quote( part ) );
        }
        return name.toString();
    }

    /**
     * Returns the name of a table as it is written in SQL statements.
     *
     * @param table the table
     * @return the name, quoted where needed
     */
    public String getTableName( TableSource table ) {
        return buildTableName( table, false );
    }

    // ----------------------------- SQL syntax ---------------------------------

    /**
     * @return the operator that joins strings
     */
    public String getConcatOperator() {
        // The standard SQL concatenation operator; combineSql and every function built on it use
        // it.
        return "||";
    }

    @Override
    public String quoteName( String name ) throws ReportException2 {
        return quote( name );
    }

    @Override
    public String quoteValue( String value ) throws ReportException2 {
        // Single quotes in the value are doubled, so O'Brien becomes 'O''Brien'.
        return '\'' + escapeValue( value ) + '\'';
    }

    @Override
    public String escapeName( String name ) {
        String quote = getIdentifierQuoteString();
        // An empty quote string leaves the name unchanged; otherwise each quote inside the name is
        // doubled.
        return quote.length() == 0 ? name : name.replace( quote, quote + quote );
    }

    @Override
    public String escapeValue( String value ) {
        return value.replace( "'", "''" );
    }

    @Override
    public String trimName( String columnName ) throws ReportException2 {
        String quote = getIdentifierQuoteString();
        // Every occurrence of the quote string is removed, not only those at the ends.
        return quote.length() == 0 ? columnName.trim() : columnName.trim().replace( quote, "" );
    }

    @Override
    public String concatSql( String source, String start, String end ) throws ReportException2 {
        // Nests two concatenations: ((source || start) || end).
        return combineSql( combineSql( source, start ), end );
    }

    @Override
    public String substringSql( String source, String start, String end ) throws ReportException2 {
        // The third argument is written after FOR, which SQL reads as a length.
        return "SUBSTRING(" + source + " FROM " + start + " FOR " + end + ')';
    }

    @Override
    public String replaceSql( String source, String match, String replacement, String matchCase, String regex, String escapeChar ) throws ReportException2 {
        return "REPLACE(" + source + ", " + match + ", " + replacement + ')';
    }

    @Override
    public String containsSql( String source, String pattern ) throws ReportException2 {
        // The pattern is wrapped in percent signs, giving for a column c and 'ab': (c LIKE (('%'
        // || 'ab') || '%')).
        return '(' + source + " LIKE " + combineSql( combineSql( "'%'", pattern ), "'%'" ) + ')';
    }

    @Override
    public String formatLiteral( String value, boolean isString ) {
        return '\'' + escapeValue( value ) + '\'';
    }

    @Override
    public String booleanLiteral( boolean value ) {
        // Booleans are written as the numbers 1 and 0.
        return value ? "1" : "0";
    }

    @Override
    public String formatPattern( String value, boolean isString ) {
        // A string compares against 0 and anything else against 1: formatPattern("x", true) gives
        // (x = 0) and formatPattern("x", false) gives (x = 1).
        return '(' + value + " = " + booleanLiteral( !isString ) + ')';
    }

    @Override
    public String combineSql( Object left, Object right ) {
        // Each concatenation is wrapped in parentheses, so nested calls keep their grouping
        // whatever operators surround them.
        return "(" + left + ' ' + getConcatOperator() + ' ' + right + ')';
    }

    @Override
    public String convertType( DatabaseTables table, String value ) {
        // Without tables, the ones stored by setDatabaseTables are used.
        return formatName( table != null ? table : tables, value );
    }

    /**
     * Builds the SQL of the remainder of a division.
     *
     * @param x the dividend
     * @param y the divisor
     * @return the SQL
     */
    public String modulo( String x, String y ) {
        return "MOD(" + x + ", " + y + ')';
    }

    /**
     * @param f1 an expression
     * @return the SQL that converts it to a string
     * @throws ReportException2 if the database can not do it
     */
    public String toChar( String f1 ) throws ReportException2 {
        // Strings are cast to a fixed VARCHAR length of 254.
        return "CAST(" + f1 + " AS VARCHAR(254))";
    }

    /**
     * @param f1 an expression
     * @return the SQL that cuts it to an integer
     * @throws ReportException2 if the database can not do it
     */
    public String toInt( String f1 ) throws ReportException2 {
        return "CAST(" + f1 + " AS INTEGER)";
    }

    /**
     * @param f1 an expression
     * @return the SQL that converts it to a floating point number
     * @throws ReportException2 if the database can not do it
     */
    public String toDouble( String f1 ) throws ReportException2 {
        return "CAST(" + f1 + " AS DOUBLE PRECISION)";
    }

    /**
     * @param f1 an expression
     * @return the SQL that converts it to a decimal number
     * @throws ReportException2 if the database can not do it
     */
    public String toDecimal( String f1 ) throws ReportException2 {
        return "CAST(" + f1 + " AS DECIMAL)";
    }

    /**
     * @param str the string
     * @param ind the string to find
     * @param pos the position to start at
     * @return the SQL that finds the position of a string in a string
     * @throws ReportException2 if the database can not do it
     */
    public String instrFunction( String str, String ind, String pos ) throws ReportException2 {
        // Standard SQL POSITION is written with the searched string first and the text after IN.
        return "POSITION(" + ind + " IN " + str + ')';
    }

    /**
     * @return the SQL of a date
     * @param year the year
     * @param month the month
     * @param day the day
     * @throws ReportException2 if the database can not do it
     */
    public String buildDate( String year, String month, String day ) throws ReportException2 {
        // The parts are concatenated with dashes into one string and cast, giving (((((y || '-')
        // || m) || '-') || d)) for y, m and d.
        return "CAST(" + combineSql( combineSql( combineSql( combineSql( year, "'-'" ), month ), "'-'" ), day ) + " AS DATE)";
    }

    /**
     * @return the SQL of a time
     * @param hour the hour
     * @param minute the minute
     * @param second the second
     * @throws ReportException2 if the database can not do it
     */
    public String buildTime( String hour, String minute, String second ) throws ReportException2 {
        return "CAST(" + combineSql( combineSql( combineSql( combineSql( hour, "':'" ), minute ), "':'" ), second ) + " AS TIME)";
    }

    /**
     * @param col an expression of a date and time
     * @return the SQL of its date
     * @throws ReportException2 if the database can not do it
     */
    public String extractDate( String col ) throws ReportException2 {
        return "CAST(" + col + " AS DATE)";
    }

    /**
     * @param col an expression of a date and time
     * @return the SQL of its time
     * @throws ReportException2 if the database can not do it
     */
    public String extractTime( String col ) throws ReportException2 {
        return "CAST(" + col + " AS TIME)";
    }

    /**
     * @return the SQL of a timestamp
     * @param year the year
     * @param month the month
     * @param day the day
     * @param hour the hour
     * @param minute the minute
     * @param second the second
     * @throws ReportException2 if the database can not do it
     */
    public String timestampFunction( String year, String month, String day, String hour, String minute, String second ) throws ReportException2 {
        String date = combineSql( combineSql( combineSql( combineSql( year, "'-'" ), month ), "'-'" ), day );
        String time = combineSql( combineSql( combineSql( combineSql( hour, "':'" ), minute ), "':'" ), second );
        // The date and time strings are joined by a space before the cast to TIMESTAMP.
        return "CAST(" + combineSql( combineSql( date, "' '" ), time ) + " AS TIMESTAMP)";
    }

    /**
     * Returns the SQL that runs a statement inside a formula.
     *
     * @param sql the statement
     * @return the SQL
     * @throws ReportException2 if the database can not do it
     */
    public String executeSql( String sql ) throws ReportException2 {
        // The parentheses let the statement stand as a subquery inside an expression.
        return '(' + sql + ')';
    }

    /**
     * Returns the name of a function as the database calls it in SQL.
     *
     * @param name the name of the function of a formula, in upper case
     * @param parentField the field of the formula, may be null
     * @return the name in SQL, the same name if the database has this function
     * @throws ReportException2 if the database has no such function
     */
    protected String mapFunctionName( String name, ReportField parentField ) throws ReportException2 {
        // The default database is assumed to know every function under its formula name.
        return name;
    }

    // ----------------------------- statements ---------------------------------

    /**
     * Builds the FROM clause of the tables of a data source with their joins. The tables reached over the joins are
     * kept in {@link #joinedTables}; {@link #chainJoined} tells whether the joins form one chain.
     *
     * @param joins the joins
     * @param ds the tables of the report
     * @param joinNested true to put parentheses around each join
     * @param allowOuterJoin false to write all joins as inner joins
     * @param ref the data source whose tables are used, null for all
     * @return the clause without the keyword FROM
     * @throws ReportException2 if a join names an unknown table
     */
    protected StringBuilder buildJoinClause( ElementList2 joins, DatabaseTables ds, boolean joinNested, boolean allowOuterJoin, Datasource ref ) throws ReportException2 {
        // A LinkedHashSet keeps the tables in connection and table order, so the FROM clause is
        // the same on every call; with ref set, only that source's tables are taken.
        LinkedHashSet<TableSource> all = new LinkedHashSet<TableSource>();
        for( int c = 0; c < ds.getConnectionCount(); c++ ) {
            Datasource source = ds.getConnection( c );
            if( ref == null || ref == source ) {
                for( int i = 0; i < source.getTableCount(); i++ ) {
                    all.add( source.getTable( i ) );
                }
            }
        }
        // The set is rebuilt on each call, since tables left over from an earlier call would be
        // skipped below.
        joinedTables = new HashSet<TableSource>();
        HashMap<TableSource, Integer> degree = new HashMap<TableSource, Integer>();
        ArrayList<Join> open = new ArrayList<Join>();
        // Only joins with both ends among the chosen tables are considered; degree counts how many
        // of them touch each table.
        for( int i = 0; joins != null && i < joins.size(); i++ ) {
            Join join = joins.getElement( i );
            if( all.contains( join.getSource() ) && all.contains( join.getTarget() ) ) {
                open.add( join );
                degree.merge( join.getSource(), 1, Integer::sum );
                degree.merge( join.getTarget(), 1, Integer::sum );
            }
        }
        // A chain needs at least three tables, exactly one join fewer than tables and no table in
        // more than two joins: A-B, B-C is a chain, while A-B, A-C, A-D fails because A has degree
        // 3. The size checks ensure at least two joins before Collections.max runs, which would
        // throw on an empty collection.
        chainJoined = all.size() >= 3 && open.size() == all.size() - 1 && Collections.max( degree.values() ) <= 2;
        boolean sql92 = getCapabilities().isUseSQL92syntax();
        StringBuilder from = new StringBuilder();
        // Each table not yet reached starts a new group separated by a comma, and the loop below
        // grows the group over the joins; tables without joins end up as groups of their own.
        for( TableSource table : all ) {
            if( joinedTables.contains( table ) ) {
                continue;
            }
            if( from.length() > 0 ) {
                from.append( ", " );
            }
            // groupStart marks where this group's text begins, so nesting parentheses wrap only
            // this group and not earlier ones.
            int groupStart = from.length();
            appendTable( from, table );
            joinedTables.add( table );
            boolean added = true;
            // Passes repeat until one adds nothing, so joins can be listed in any order: starting
            // from A with joins B-C then A-B, the first pass takes only A-B and the second pass
            // takes B-C.
            while( added ) {
                added = false;
                for( int i = 0; i < open.size(); i++ ) {
                    Join join = open.get( i );
                    boolean source = joinedTables.contains( join.getSource() );
                    boolean target = joinedTables.contains( join.getTarget() );
                    // A join is taken only when exactly one of its ends is already placed; joins
                    // with neither end placed stay open for a later pass or group.
                    if( source == target ) {
                        continue;
                    }
                    // source tells which end was already placed; it also picks the keyword
                    // direction in joinKeyword.
                    TableSource next = source ? join.getTarget() : join.getSource();
                    joinedTables.add( next );
                    if( sql92 ) {
                        StringBuilder part = new StringBuilder();
                        part.append( ' ' ).append( joinKeyword( join.getJoinType(), allowOuterJoin, source ) ).append( ' ' );
                        appendTable( part, next );
                        part.append( " ON " );
                        appendCondition( part, join, ds );
                        if( joinNested && getCapabilities().isUseParenthesiseForJoin() ) {
                            // Each join wraps the whole group so far: "A a" becomes "(A a LEFT
                            // OUTER JOIN B b ON …)" and then "((…) INNER JOIN C c ON …)".
                            from.insert( groupStart, '(' ).append( part ).append( ')' );
                        } else {
                            from.append( part );
                        }
                    } else {
                        // Without SQL-92 syntax the joined tables are only listed with commas;
                        // their conditions go into the WHERE clause through appendJoinConditions.
                        from.append( ", " );
                        appendTable( from, next );
                    }
                    // The join is removed and i stepped back, so the element that moved into index
                    // i is not skipped.
                    open.remove( i-- );
                    added = true;
                }
            }
        }
        return from;
    }

    private void appendTable( StringBuilder sql, TableSource table ) {
        sql.append( getTableName( table ) );
        String token = getCapabilities().getAliasToken();
        // A blank alias token writes "Orders o", otherwise the trimmed token is put between name
        // and alias, as in "Orders AS o".
        sql.append( token == null || token.trim().length() == 0 ? " " : ' ' + token.trim() + ' ' );
        sql.append( formatName( null, table.getAlias() ) );
    }

    private static String joinKeyword( int joinType, boolean allowOuterJoin, boolean sourceFirst ) {
        if( allowOuterJoin ) {
            switch( joinType ) {
                case DatabaseTables.JOINTYPE_LEFT_OUTER:
                    // When the source is already placed, the new table is the target on the right
                    // and a left outer join keeps the source's rows; when the target was placed
                    // first, the source arrives on the right and the direction flips to keep the
                    // same rows.
                    return sourceFirst ? "LEFT OUTER JOIN" : "RIGHT OUTER JOIN";
                case DatabaseTables.JOINTYPE_RIGHT_OUTER:
                    return sourceFirst ? "RIGHT OUTER JOIN" : "LEFT OUTER JOIN";
                case DatabaseTables.JOINTYPE_FULL_OUTER:
                    return "FULL OUTER JOIN";
                default:
            }
        }
        // All other join types, and every join when outer joins are not allowed, become inner
        // joins.
        return "INNER JOIN";
    }

    private void appendCondition( StringBuilder sql, Join join, DatabaseTables ds ) {
        // Several links of one join are joined with AND, each as alias.column operator
        // alias.column; a link of type GE gives for example a.x >= b.y.
        for( int k = 0; k < join.getLinkCount(); k++ ) {
            if( k > 0 ) {
                sql.append( " AND " );
            }
            sql.append( quoteColumnName( ds, join.getSourceAlias() + '.' + join.getSourceColumn( k ), true ) );
            switch( join.getLinkType( k ) ) {
                case DatabaseTables.LINK_TYPE_GT:
                    sql.append( " > " );
                    break;
                case DatabaseTables.LINK_TYPE_GE:
                    sql.append( " >= " );
                    break;
                case DatabaseTables.LINK_TYPE_LT:
                    sql.append( " < " );
                    break;
                case DatabaseTables.LINK_TYPE_LE:
                    sql.append( " <= " );
                    break;
                case DatabaseTables.LINK_TYPE_NE:
                    sql.append( " <> " );
                    break;
                default:
                    // Link types not listed above compare with "=".
                    sql.append( " = " );
            }
            sql.append( quoteColumnName( ds, join.getTargetAlias() + '.' + join.getTargetColumn( k ), true ) );
        }
    }

    /**
     * Appends the conditions of the joins to a WHERE clause, for databases without the JOIN syntax.
     *
     * @param joinClause the WHERE clause so far
     * @param joins the joins
     * @param ds the tables of the report
     * @throws ReportException2 if a join is invalid
     */
    protected void appendJoinConditions( StringBuilder joinClause, ElementList2 joins, DatabaseTables ds ) throws ReportException2 {
        // Only joins whose both tables were placed by the last buildJoinClause are written, so
        // that call must come first.
        for( int i = 0; joins != null && i < joins.size(); i++ ) {
            Join join = joins.getElement( i );
            if( joinedTables.contains( join.getSource() ) && joinedTables.contains( join.getTarget() ) ) {
                if( joinClause.length() > 0 ) {
                    joinClause.append( " AND " );
                }
                appendCondition( joinClause, join, ds );
            }
        }
    }

    /**
     * Builds the SQL statement that reads the rows of the data source of this dialect.
     *
     * @param owner the report
     * @param ds the tables of the report
     * @param options options of the statement, not used by the default database
     * @param subDefinition true if the statement is for a subreport
     * @return the statement
     * @throws ReportException2 if the statement can not be built
     */
    public String createSql( ReportEngine2<?> owner, DatabaseTables ds, NamedList options, boolean subDefinition ) throws ReportException2 {
        // The tables are stored first, because getTableName and the name quoting below read them.
        setDatabaseTables( ds );
        Datasource source = datasource != null ? datasource : ds.getConnection( 0 );
        StringBuilder sql = new StringBuilder( "SELECT " );
        int fieldCount = 0;
        for( int i = 0; i < source.getTableCount(); i++ ) {
            TableSource table = source.getTable( i );
            ElementList columns = table.collectColumns( null, true );
            for( int k = 0; k < columns.size(); k++ ) {
                // fieldCount counts columns across all tables, so a comma goes before every column
                // but the very first.
                if( fieldCount++ > 0 ) {
                    sql.append( ", " );
                }
                sql.append( quoteColumnName( ds, columns.get( k ).getName(), true ) );
            }
        }
        // When no table lists a used column, the statement selects all columns with *.
        if( fieldCount == 0 ) {
            sql.append( '*' );
        }
        // The FROM part nests joins and allows outer joins, limited to the tables of the chosen
        // source; it also fills joinedTables for the join conditions below.
        sql.append( " FROM " ).append( buildJoinClause( ds.getJoins(), ds, true, true, source ) );
        StringBuilder where = new StringBuilder();
        // Without SQL-92 syntax the join conditions become the start of the WHERE clause.
        if( !getCapabilities().isUseSQL92syntax() ) {
            appendJoinConditions( where, ds.getJoins(), ds );
        }
        PropertyFormula selection = owner.getReportHeaderSection();
        // The record selection is translated with this dialect and a field filter for the source,
        // but only when the dialect allows a WHERE clause.
        if( selection != null && getCapabilities().isUseWhereClause() ) {
            try {
                CompileResult result = selection.evaluateToResult( this, new FieldFilter( source ), false );
                // Only a translation with text and without errors is used; it is put in
                // parentheses and joined to the join conditions with AND.
                if( result != null && result.hasText() && !result.hasErrors() ) {
                    if( where.length() > 0 ) {
                        where.append( " AND " );
                    }
                    where.append( '(' ).append( result.getText() ).append( ')' );
                }
            } catch( ReportException2 e ) {
                // the record selection is then applied to the rows instead
                ReportHelper.debug( e );
            }
        }
        // WHERE is written only when join conditions or a selection were collected.
        if( where.length() > 0 ) {
            sql.append( " WHERE " ).append( where );
        }
        return sql.toString();
    }

    /**
     * Collects the qualified names of the used fields of all data sources into the field names of the report tables.
     *
     * @param engine the report
     * @throws ReportException2 if the columns can not be read
     */
    public void collectFields( ReportEngine engine ) throws ReportException2 {
        DatabaseTables ds = engine.getDataSources();
        com.inet.lib.collections.StringList names = ds.getFieldNames();
        // The list of the report tables is reused when present, otherwise a new one is created and
        // stored, so names from every call collect in the same list.
        if( names == null ) {
            names = new com.inet.lib.collections.StringList();
            ds.setFieldNames( names );
        }
        for( int c = 0; c < ds.getConnectionCount(); c++ ) {
            Datasource source = ds.getConnection( c );
            for( int i = 0; i < source.getTableCount(); i++ ) {
                TableSource table = source.getTable( i );
                ElementList columns = table.collectColumns( null, true );
                // The used columns of every table of every connection are appended, regardless of
                // which source this dialect serves.
                for( int k = 0; k < columns.size(); k++ ) {
                    names.addElement( columns.get( k ).getName() );
                }
            }
        }
    }

    /**
     * Replaces the prompt placeholders {?name} of a SQL statement with the values of the prompts.
     *
     * @param sql the statement
     * @param engine the report
     * @param rawValues true to insert the values as they are
     * @param quoteStrings true to write string values as SQL literals
     * @return the statement with the values
     * @throws ReportException2 if a value can not be read
     */
    public String replaceVariables( String sql, ReportEngine2<?> engine, boolean rawValues, boolean quoteStrings ) throws ReportException2 {
        return replaceVariables( sql, engine, rawValues, quoteStrings, null );
    }

    /**
     * Replaces the prompt references <code>{?name}</code> of a statement. With a list for the values, a value that
     * would be written as a literal becomes the placeholder <code>?</code> and is added to the list instead.
     *
     * @param sql the statement
     * @param engine the report
     * @param rawValues true to insert the values as they are
     * @param quoteStrings true to write string values as SQL literals
     * @param parameters receives the values of the placeholders, or null to write literals
     * @return the statement with the values or placeholders
     * @throws ReportException2 if a value can not be read
     */
    public String replaceVariables( String sql, ReportEngine2<?> engine, boolean rawValues, boolean quoteStrings, List<Object> parameters ) throws ReportException2 {
        PromptField[] prompts = engine.getFormulaDefinitions();
        // A null statement or a report without prompts is returned unchanged.
        if( sql == null || prompts == null ) {
            return sql;
        }
        StringBuilder result = new StringBuilder( sql.length() );
        int pos = 0;
        int start;
        // Each "{?" up to the next "}" is a reference; text between references is copied as it is.
        while( ( start = sql.indexOf( "{?", pos ) ) >= 0 ) {
            int end = sql.indexOf( '}', start );
            if( end < 0 ) {
                // An unclosed reference ends the scan, and the rest, "{?" included, is appended
                // unchanged below.
                break;
            }
            result.append( sql, pos, start );
            String name = sql.substring( start + 2, end );
            PromptField prompt = null;
            for( PromptField p : prompts ) {
                // Prompt names match without regard to case, and the first matching prompt wins.
                if( p.name != null && p.name.equalsIgnoreCase( name ) ) {
                    prompt = p;
                    break;
                }
            }
            if( prompt == null ) {
                // An unknown reference is kept verbatim, braces included.
                result.append( sql, start, end + 1 );
            } else {
                Object value = prompt.getValue();
                // With a list given, quoting on and raw values off, every value becomes a
                // placeholder, numbers as well as strings: "id = {?Id}" with 7 gives "id = ?" and
                // adds 7 to the list.
                if( parameters != null && quoteStrings && !rawValues ) {
                    result.append( '?' );
                    parameters.add( value );
                } else if( value instanceof String && quoteStrings && !rawValues ) {
                    // Without a list, strings become quoted literals, so O'Neil is written as
                    // 'O''Neil'.
                    result.append( formatLiteral( (String)value, true ) );
                } else {
                    // Other values are written through StringBuilder.append, so 7 appears as 7 and
                    // a null value as the text null.
                    result.append( value );
                }
            }
            pos = end + 1;
        }
        // The text after the last reference is appended.
        return result.append( sql.substring( pos ) ).toString();
    }

    // ----------------------------- procedures ---------------------------------

    /**
     * Reads the parameters and result columns of a table if it is a procedure.
     *
     * @param table the table
     * @param def receives the parameters
     * @param ignoreResultValue true if a cached description may be used
     * @return true if the table is a procedure
     * @throws ReportException2 if the database fails
     */
    public boolean readProcedureParameters( TableSource table, ParameterSet def, boolean ignoreResultValue ) throws ReportException2 {
        try {
            return resolveProcedure( table, def, ignoreResultValue );
        } catch( SQLException e ) {
            throw ReportExceptions.wrap( e );
        }
    }

    /**
     * Looks a table up as procedure and reads its parameters.
     *
     * @param table the table
     * @param tableDef receives the parameters
     * @param ignoreResultValue true if a cached description may be used
     * @return true if the table is a procedure
     * @throws SQLException if the database fails
     * @throws ReportException2 if the connection fails
     */
    protected boolean resolveProcedure( TableSource table, ParameterSet tableDef, boolean ignoreResultValue ) throws SQLException, ReportException2 {
        Datasource source = table.getSource();
        // The name splits into catalog, schema and procedure name at indexes 0, 1 and 2.
        String[] ids = splitIdentifier( table.getDatabaseIdentifier() );
        CacheKey key = null;
        // The cache is keyed by source, catalog, schema and name; it is consulted only when the
        // thread allows caching.
        if( cacheEnabled.get().booleanValue() ) {
            key = CacheKey.of( source, ids[0], ids[1], ids[2] );
            CacheResult cached = resultCache.get( key );
            // A cached entry is used only when the caller accepts a cached description; otherwise
            // the database is asked again and the entry replaced.
            if( cached != null && ignoreResultValue ) {
                tableDef.setResult( cached.getResult() );
                return cached.isCached();
            }
        }
        // Parameters from an earlier lookup are dropped before reading, so nothing stale remains
        // when the database has none.
        tableDef.clear();
        DatabaseMetaData meta = source.getConnection().getMetaData();
        boolean procedure = false;
        // Procedure columns are only looked up when isReadOnly accepts the table, by default when
        // the database lists no table of this name.
        if( isReadOnly( table, new Context( source, meta, ids ), false ) ) {
            try( ResultSet rs = queryProcedureColumns( source, ids[0], ids[2], ids[1] ) ) {
                procedure = readProcedureColumns( rs, tableDef );
            }
            // A procedure without parameters or result columns is still found if getProcedures
            // lists it; column 3 is PROCEDURE_NAME, compared without regard to case.
            if( !procedure ) {
                try( ResultSet rs = queryProcedures( source, ids[0] ) ) {
                    while( rs.next() ) {
                        if( ids[2].equalsIgnoreCase( rs.getString( 3 ) ) ) {
                            procedure = true;
                            break;
                        }
                    }
                }
            }
        }
        // The hook makes the final decision; by default it returns what the lookup found.
        procedure = isInformixProcedure( table, new ProcedureInfo( ids, tableDef, procedure ), tableDef.hasReturnValue() );
        if( key != null ) {
            // The result is cached even when the table is no procedure, so later lookups for the
            // same name skip the database.
            resultCache.put( key, new CacheResult( procedure, tableDef.getColumnDefs() ) );
        }
        return procedure;
    }

    /**
     * Returns whether a table is only read through a call, as a procedure, and is no table of the database that
     * could also be written.
     *
     * @param table the table
     * @param context the data source, the meta data of its connection and the split name of the table
     * @param write true if the table is to be written, false if it is only read
     * @return true if the database lists no table of this name
     * @throws SQLException if the database fails
     * @throws ReportException2 if the connection fails
     */
    protected boolean isReadOnly( TableSource table, Context context, boolean write ) throws SQLException, ReportException2 {
        // The split name is passed as the catalog, schema and table pattern; any row means the
        // database has such a table.
        try( ResultSet rs = context.meta.getTables( context.ids[0], context.ids[1], context.ids[2], null ) ) {
            return !rs.next();
        }
    }

    /**
     * Decides whether a table is a procedure, after its parameters were looked up.
     *
     * @param table the table
     * @param procedure what the database told about the procedure
     * @param hasReturn whether a return value was found
     * @return true if the table is read as a procedure
     * @throws SQLException if the database fails
     * @throws ReportException2 if the connection fails
     */
    protected boolean isInformixProcedure( TableSource table, ProcedureInfo procedure, boolean hasReturn ) throws SQLException, ReportException2 {
        return procedure.found;
    }

    /**
     * Reads the rows of DatabaseMetaData.getProcedureColumns into a parameter set.
     *
     * @param rs the procedure columns
     * @param def receives the parameters
     * @return true if at least one column was read
     * @throws SQLException if the result can not be read
     */
    protected boolean readProcedureColumns( ResultSet rs, ParameterSet def ) throws SQLException {
        boolean found = false;
        while( rs.next() ) {
            found = true;
            // Column 5 is COLUMN_TYPE, 4 the name, 6 DATA_TYPE, 10 SCALE and 12 NULLABLE, as
            // getProcedureColumns delivers them.
            int columnType = rs.getInt( 5 );
            // Result columns are only counted, while every other kind becomes a parameter.
            if( columnType == DatabaseMetaData.procedureColumnResult ) {
                def.resultLength++;
            } else {
                // A parameter counts as nullable unless the database reports procedureNoNulls, so
                // an unknown answer counts as nullable.
                def.addParameter( new ColumnInfo( rs.getString( 4 ), columnType, rs.getInt( 6 ), rs.getInt( 10 ), rs.getInt( 12 ) != DatabaseMetaData.procedureNoNulls ) );
            }
        }
        return found;
    }

    /**
     * Prepares the call of a procedure.
     *
     * @param table the procedure
     * @return the statement with one placeholder for each parameter
     * @throws SQLException if the database fails
     * @throws ReportException2 if the connection fails
     */
    protected PreparedStatement prepareProcedureCall( TableSource table ) throws SQLException, ReportException2 {
        ParameterSet def = table.getTableDef();
        // JDBC escape syntax is used; a function's return value gets the leading "?=" placeholder,
        // and the remaining parameters go inside the parentheses.
        StringBuilder sql = new StringBuilder( def.hasReturnValue() ? "{?=call " : "{call " );
        sql.append( buildTableName( table, false ) ).append( '(' );
        for( int i = def.hasReturnValue() ? 1 : 0; i < def.getParameterCount(); i++ ) {
            // The first placeholder has no comma: parameters [return, in, in] give "{?=call
            // p(?,?)}", and [in, out] give "{call p(?,?)}".
            sql.append( i > ( def.hasReturnValue() ? 1 : 0 ) ? ",?" : "?" );
        }
        sql.append( ")}" );
        return table.getSource().getConnection().prepareCall( sql.toString() );
    }

    /**
     * Calls a procedure with the values of its parameters.
     *
     * @param context the report
     * @param table the procedure
     * @return the rows the procedure returns
     * @throws ReportException2 if the call fails
     */
    public ResultSet executeProcedure( ReportEngine context, TableSource table ) throws ReportException2 {
        try {
            PreparedStatement stmt = prepareProcedureCall( table );
            // The statement is kept on the report data, so the running call can be reached while
            // the rows are read.
            context.reportData.currentStatement = stmt;
            ParameterSet def = table.getTableDef();
            // Parameter i is bound to JDBC index i + 1, since JDBC counts from 1; with a return
            // value its "?=" placeholder takes index 1.
            for( int i = 0; i < def.getParameterCount(); i++ ) {
                ColumnInfo param = def.getParameter( i );
                if( param.output && stmt instanceof CallableStatement ) {
                    ( (CallableStatement)stmt ).registerOutParameter( i + 1, param.dataType );
                }
                if( param.input ) {
                    // A missing input value is passed as SQL NULL of the declared type.
                    if( param.value == null ) {
                        stmt.setNull( i + 1, param.dataType );
                    } else {
                        stmt.setObject( i + 1, param.value );
                    }
                }
            }
            // execute answers true only when a result set is available; an update count or no
            // result gives null.
            return stmt.execute() ? stmt.getResultSet() : null;
        } catch( SQLException e ) {
            throw ReportExceptions.wrap( e );
        }
    }

    // ----------------------------- fields ---------------------------------

    /**
     * Returns whether a database field is needed by the statement although the report does not show it, because a
     * join links over it.
     *
     * @param field the field
     * @param engine the report
     * @return true if a join uses the field
     */
    static boolean isFieldRequired( DbField field, ReportEngine2<?> engine ) {
        ElementList2 joins = engine.getCache().getJoins();
        for( int i = 0; joins != null && i < joins.size(); i++ ) {
            Join join = joins.getElement( i );
            // A field counts when it is one of the linked fields on either side of any join of the
            // report.
            if( Arrays.asList( join.getSourceFieldArray() ).contains( field ) || Arrays.asList( join.getTargetFieldArray() ).contains( field ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether a database field can be left out of the statement: it is not used and the record selection
     * does not name it.
     *
     * @param field the field
     * @param recordSelection the record selection or null
     * @return true if the field can be left out
     */
    static boolean shouldSkipColumn( DbField field, PropertyFormula recordSelection ) {
        // A used field is always kept.
        if( field.isUsed() ) {
            return false;
        }
        // The name test is a substring match on the selection's identifier, so it errs towards
        // keeping a column: the name "id" also counts as named when the selection contains
        // "order_id".
        return recordSelection == null || recordSelection.getIdentifier().indexOf( field.getName() ) < 0;
    }

    // ----------------------------- procedure description ---------------------------------

    /**
     * One parameter of a procedure.
     */
    public static class ColumnInfo implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        /** The parameter name. */
        public final String columnName;

        /** The kind, as the COLUMN_TYPE of DatabaseMetaData.getProcedureColumns. */
        public final int columnType;

        /** The type from java.sql.Types. */
        public final int dataType;

        /** The number of fraction digits. */
        public final int scale;

        /** Whether a value is passed in. */
        public final boolean input;

        /** Whether a value is returned. */
        public final boolean output;

        /** Whether the parameter is the return value of a function. */
        public final boolean returnValue;

        /** Whether null may be passed. */
        public final boolean nullable;

        /** The value to pass in. */
        public Object value;

        /**
         * Creates a parameter description.
         *
         * @param columnName the parameter name
         * @param columnType the kind, as the COLUMN_TYPE of DatabaseMetaData.getProcedureColumns
         * @param dataType the type from java.sql.Types
         * @param scale the number of fraction digits
         * @param nullable whether null may be passed
         */
        public ColumnInfo( String columnName, int columnType, int dataType, int scale, boolean nullable ) {
            this.columnName = columnName;
            this.columnType = columnType;
            this.dataType = dataType;
            this.scale = scale;
            this.nullable = nullable;
            // The flags follow the column kind: IN gives input, OUT gives output, INOUT gives
            // both, and the return value counts as output and returnValue.
            this.input = columnType == DatabaseMetaData.procedureColumnIn || columnType == DatabaseMetaData.procedureColumnInOut;
            this.output = columnType == DatabaseMetaData.procedureColumnInOut || columnType == DatabaseMetaData.procedureColumnOut
                            || columnType == DatabaseMetaData.procedureColumnReturn;
            this.returnValue = columnType == DatabaseMetaData.procedureColumnReturn;
        }
    }

    /**
     * What a dialect is told when it decides how a table is read.
     */
    public static class Context {

        /** The data source of the table. */
        public final Datasource source;

        /** The meta data of its connection. */
        public final DatabaseMetaData meta;

        /** Catalog, schema and name of the table; missing parts are null. */
        public final String[] ids;

        Context( Datasource source, DatabaseMetaData meta, String[] ids ) {
            this.source = source;
            this.meta = meta;
            this.ids = ids;
        }
    }

    /**
     * What the database told about a procedure.
     */
    public static class ProcedureInfo {

        /** Catalog, schema and name of the procedure; missing parts are null. */
        public final String[] ids;

        /** The parameters that were read. */
        public final ParameterSet parameters;

        /** Whether the database lists the procedure or its columns. */
        public final boolean found;

        ProcedureInfo( String[] ids, ParameterSet parameters, boolean found ) {
            this.ids = ids;
            this.parameters = parameters;
            this.found = found;
        }
    }

    /**
     * A cached description of a procedure: its parameters and the number of its result columns.
     */
    public static class TableMetaData implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        private final ColumnInfo[] parameters;

        private final int resultLength;

        TableMetaData( List<ColumnInfo> parameters, int resultLength ) {
            // The list is copied into an array, so later changes to the parameter list do not
            // alter a cached description.
            this.parameters = parameters.toArray( new ColumnInfo[parameters.size()] );
            this.resultLength = resultLength;
        }
    }

    /**
     * The parameters of a procedure with their values.
     */
    public static class ParameterSet implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        private final ArrayList<ColumnInfo> parameters = new ArrayList<ColumnInfo>();

        /** The number of result columns. */
        public int resultLength;

        /**
         * Adds a parameter.
         *
         * @param parameter the parameter
         */
        public void addParameter( ColumnInfo parameter ) {
            parameters.add( parameter );
        }

        /**
         * @return the number of parameters, the return value included
         */
        public int getParameterCount() {
            return parameters.size();
        }

        /**
         * @param index the index
         * @return the parameter
         */
        public ColumnInfo getParameter( int index ) {
            return parameters.get( index );
        }

        /**
         * @return whether the procedure is a function with a return value
         */
        public boolean hasReturnValue() {
            // Any parameter may be the return value; the scan answers on the first one found.
            for( ColumnInfo parameter : parameters ) {
                if( parameter.returnValue ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @param name the parameter name
         * @return whether the procedure has a parameter of this name
         */
        public boolean containsParameter( String name ) {
            return find( name ) != null;
        }

        /**
         * Sets the value of a parameter.
         *
         * @param name the parameter name
         * @param value the value
         * @throws ReportException2 if the procedure has no such input parameter
         */
        public void setValue( String name, Object value ) throws ReportException2 {
            ColumnInfo parameter = find( name );
            // Unknown names and parameters that are only output are both rejected, since only
            // input values are passed in executeProcedure.
            if( parameter == null || !parameter.input ) {
                throw ReportExceptions.create( com.inet.report.error.ErrorCode.Parser_Misc_Warning, "Unknown procedure parameter " + name );
            }
            parameter.value = value;
        }

        private ColumnInfo find( String name ) {
            for( ColumnInfo parameter : parameters ) {
                // Names match without regard to case, the first match wins and parameters without
                // a name never match.
                if( parameter.columnName != null && parameter.columnName.equalsIgnoreCase( name ) ) {
                    return parameter;
                }
            }
            return null;
        }

        /**
         * Clears the values of all parameters.
         */
        public void clearValues() {
            // Only the values are reset, while the parameter descriptions stay.
            for( ColumnInfo parameter : parameters ) {
                parameter.value = null;
            }
        }

        /**
         * Removes all parameters and result columns.
         */
        public void clear() {
            // Descriptions and the result column count are removed; clearValues keeps them.
            parameters.clear();
            resultLength = 0;
        }

        /**
         * @return the description to cache
         */
        public TableMetaData getColumnDefs() {
            return new TableMetaData( parameters, resultLength );
        }

        /**
         * Takes a cached description.
         *
         * @param result the description
         */
        public void setResult( TableMetaData result ) {
            // A null description leaves the set empty.
            clear();
            if( result != null ) {
                for( ColumnInfo parameter : result.parameters ) {
                    // Each parameter is created anew from the cached one, so values set later are
                    // not written into the shared cached objects; the new parameter starts with a
                    // null value.
                    parameters.add( new ColumnInfo( parameter.columnName, parameter.columnType, parameter.dataType, parameter.scale, parameter.nullable ) );
                }
                resultLength = result.resultLength;
            }
        }
    }
}
