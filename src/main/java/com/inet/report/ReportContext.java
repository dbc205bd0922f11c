/*
 * Adapts the generic SQL dialect to a database that uses `||` for concatenation, the `to_date`,
 * `to_char` and `mod` functions, upper-case identifiers and, when SQL92 syntax is off, `(+)`
 * outer-join markers in the where clause. The constructor turns SQL92 syntax off. detectVersion,
 * called lazily from buildJoinClause and appendJoinConditions, reads the server version once per
 * instance and turns SQL92 syntax on for versions above 8. Identifier casing flows through
 * splitIdentifier, formatName and buildTableName, which upper-case names through toUpperIdentifier
 * unless the quote-lower-case capability is set. Procedure metadata is read through JDBC
 * DatabaseMetaData calls, and resolveProcedure memoizes its outcome in the inherited result cache.
 */
package com.inet.report;

import com.inet.report.cache3.ElementList2;
import com.inet.report.database.AbstractResultSet;
import com.inet.report.database.StatementHelper;
import com.inet.report.h.cache.CacheKey;
import com.inet.report.h.cache.CacheResult;
import com.inet.report.error.ErrorCode;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 *  A Database dialect that generates Oracle style SQL
 */
public class ReportContext extends SqlDialect {
    public static final int CODE_NO_LIMIT = -101;
    public static final int CODE_ALL_ROWS = -102;

    private static final long serialVersionUID = 1035861489006748612L;

    /**
     * Set to true on the first detectVersion call, before any work is done, so the version is
     * probed at most once per dialect instance; a failed probe is not retried and leaves the SQL92
     * setting as it was.
     */
    private boolean versionChecked = false;

    /**
     * Starts with SQL92 syntax off, so appendJoinConditions produces the (+) form until
     * detectVersion has seen a version above 8.
     */
    public ReportContext() {
        getCapabilities().setUseSQL92syntax( false, false, false );
    }

    @Override
    public List<com.inet.report.database.ColumnInfo> getColumns( Datasource source, String ownerName, String procName, String schemaName, int type ) throws ReportException2 {
        // Only type 2 is answered here from the procedure-column metadata; every other type goes
        // to the superclass implementation.
        switch( type ) {
            case 2:
                try {
                    // read procedure columns
                    ArrayList<com.inet.report.database.ColumnInfo> cd = new ArrayList<com.inet.report.database.ColumnInfo>();
                    ResultSet rs = queryProcedureColumns( source, ownerName, procName, schemaName );
                    while( rs.next() ) {
                        String owner = rs.getString( 1 );
                        // Keeps rows whose first result column is null or equals ownerName exactly
                        // (case-sensitive); other rows are skipped.
                        if( owner == null || owner.equals( ownerName ) ) {
                            String name = rs.getString( 4 );
                            // Values are read by position (columns 4, 5, 6 and 10 of the layout
                            // listed in queryProcedureColumns), and the JDBC type from column 6 is
                            // mapped by DatabaseTables.mapJdbcType.
                            int type2 = rs.getInt( 5 );
                            int sqlType = rs.getInt( 6 );
                            int nullable = rs.getInt( 10 );
                            int javatype = DatabaseTables.mapJdbcType( sqlType );
                            cd.add( new com.inet.report.database.ColumnInfo( name, javatype, type2, sqlType, nullable ) );
                        }
                    }
                    rs.close();
                    return cd;
                } catch( SQLException e ) {
                    // Any SQLException from the metadata call or from reading rows is rethrown
                    // wrapped as the report exception type.
                    throw ReportExceptions.wrap( e );
                }
            default:
                // nothing to do
        }
        return super.getColumns( source, ownerName, procName, schemaName, type );
    }

    @Override
    protected String formatName( DatabaseTables ds, String name, boolean allowSpecial ) {
        // With quote-lower-case on, the name keeps its case; otherwise it is upper-cased first,
        // e.g. "straße" becomes "STRAßE" (see toUpperIdentifier), before the superclass formats
        // it.
        if( getCapabilities().isUseQuoteLowerCase() ) {
            return super.formatName( ds, name, allowSpecial );
        }
        return super.formatName( ds, toUpperIdentifier( name ), allowSpecial );
    }

    @Override
    public String formatName( DatabaseTables ds, String name ) {
        // Same casing rule as the three-argument overload.
        if( getCapabilities().isUseQuoteLowerCase() ) {
            return super.formatName( ds, name );
        }
        return super.formatName( ds, toUpperIdentifier( name ) );
    }

    @Override
    protected boolean containsLowerCase( String str ) {
        // Returns true as soon as an ASCII letter a to z is found, but only while quote-lower-case
        // is on; in every other case, including when no such letter is found, the superclass
        // decides.
        if( getCapabilities().isUseQuoteLowerCase() ) {
            char[] id_str = str.toCharArray();
            for( int j = 0; j < id_str.length; j++ ) {
                if( id_str[j] >= 'a' && id_str[j] <= 'z' ) {
                    return true;
                }
            }
        }
        return super.containsLowerCase( str );
    }

    /**
     * Check the database version and set the capabilities "supportsSql92" according to that
     *
     * @param ds the table connector
     */
    private void detectVersion( DatabaseTables ds ) {
        // Runs only once per instance; see versionChecked.
        if( versionChecked ) {
            return;
        }
        versionChecked = true;
        // An explicit SQL92 extra or guard setting takes precedence over detection, so the server
        // is not asked in that case.
        if( getCapabilities().isSql92Extra() || getCapabilities().isSql92Guard() ) {
            return;
        }

        //set default database support version to 8
        int dbVersion = 8;

        String version = null;
        try {
            // prefer the connection that belongs to this dialect
            Connection con = null;
            // With several connections, the one whose getAwFactory() is this dialect is chosen;
            // with exactly one connection, or when none matches, connection 0 is used.
            if( ds.getConnectionCount() != 1 ) {
                for( int c = 0; c < ds.getConnectionCount(); c++ ) {
                    if( this == ds.getConnection( c ).getAwFactory() ) {
                        con = ds.getConnection( c ).getConnection();
                        break;
                    }
                }
            } else {
                con = ds.getConnection( 0 ).getConnection();
            }
            if( con == null ) {
                con = ds.getConnection( 0 ).getConnection();
            }
            version = con.getMetaData().getDatabaseProductVersion();
            StringBuilder buf = new StringBuilder( 2 );
            // Collects the last run of digits before the first '.', resetting on any other
            // character. Example: "Release 10.2.0" holds "10" in buf at the first dot, so version
            // becomes "10" and dbVersion 10, and SQL92 is turned on; "8.1" gives 8 and leaves it
            // off. A string without '.' keeps its full text, which parseInt rejects, so control
            // reaches the catch block.
            for( int i = 0; i < version.length(); i++ ) {
                char c = version.charAt( i );
                if( c == '.' ) {
                    version = buf.toString();
                    break;
                }
                if( c >= '0' && c <= '9' ) {
                    buf.append( c );
                } else {
                    // reset buffer on non digit characters
                    buf.setLength( 0 );
                }
            }
            // convert the version to a number
            dbVersion = Integer.parseInt( version );

            // SQL92 syntax is supported for versions above 8
            getCapabilities().setUseSQL92syntax( dbVersion > 8, false, false );
            if( ReportHelper.isInfoEnabled() ) {
                ReportHelper.info( "set property supportsSQL92syntax = " + getCapabilities().isUseSQL92syntax() + ". Database version : " + version );
            }
        } catch( Exception ex ) {
            // Any failure, such as a null connection or an unparsable version, is only logged; the
            // capabilities keep their previous SQL92 value.
            if( ReportHelper.isWarning() ) {
                ReportHelper.warn( "[DatabaseOracle]parsing database version failed. >" + version + "<" );
            }
        }
    }

    @Override
    protected StringBuilder buildJoinClause( ElementList2 joins, DatabaseTables ds, boolean joinNested, boolean allowOuterJoin, Datasource ref ) throws ReportException2 {
        // detectVersion must run first, because the check below depends on the SQL92 capability it
        // may set.
        detectVersion( ds );

        for( int i = 0; i < joins.size(); i++ ) {
            Join join = joins.getElement( i );

            // Join type 24 is rejected with UnsupportedFOJ while SQL92 syntax is off, before the
            // superclass builds anything.
            if( join.getJoinType() == 24 && !getCapabilities().isUseSQL92syntax() ) {
                throw ReportExceptions.create( ErrorCode.UnsupportedFOJ );
            }
        }
        return super.buildJoinClause( joins, ds, joinNested, allowOuterJoin, ref );
    }

    /**
     * Add the conditions of the list of joins to the where clause with the (+) syntax if SQL92 is not supported.
     *
     * @param joinClause   the StringBuilder with the where clause
     * @param joins        the list of joins
     * @param ds           the table connection
     * @throws ReportException2 if a join can not be expressed
     */
    @Override
    protected void appendJoinConditions( StringBuilder joinClause, ElementList2 joins, DatabaseTables ds ) throws ReportException2 {
        // With SQL92 syntax on, this method leaves joinClause unchanged.
        detectVersion( ds );
        if( getCapabilities().isUseSQL92syntax() ) {
            return;
        }
        // Builds the join conditions in a new buffer sized for the existing clause plus about 40
        // characters per join, then appends the old clause after them.
        StringBuilder builder = new StringBuilder( joinClause.length() + joins.size() * 40 );
        for( int i = 0; i < joins.size(); i++ ) {
            // Conditions of consecutive joins, like those of several links within one join, are
            // joined with " and ".
            if( builder.length() != 0 ) {
                builder.append( " and " );
            }

            Join join = joins.getElement( i );
            int type = join.getJoinType();
            if( type == 24 ) {
                // full outer join can not be expressed with (+)
                throw ReportExceptions.create( ErrorCode.DisabledFOJ );
            }
            for( int j = 0; j < join.getLinkCount(); j++ ) {
                if( j != 0 ) {
                    builder.append( " and " );
                }
                builder.append( join.getSourceAlias() );
                builder.append( '.' );
                builder.append( formatName( ds, join.getSourceColumn( j ), false ) );
                // Each link becomes source alias and column, an operator, then target alias and
                // column. Link type 1 gives '=', 6 '<>', 4 '<', 5 '<=', 2 '>' and 3 '>='; any
                // other value throws UnknownJoin. Only with join type 22 and link type 1 is (+)
                // placed on the source side, giving A.X(+)=B.Y.
                switch( join.getLinkType( j ) ) {
                    case 6:
                        builder.append( "<>" );
                        break;
                    case 1:
                        if( join.getJoinType() == 22 ) {
                            builder.append( '(' ).append( '+' ).append( ')' );
                        }
                        builder.append( '=' );
                        break;
                    case 4:
                        builder.append( '<' );
                        break;
                    case 5:
                        builder.append( "<=" );
                        break;
                    case 2:
                        builder.append( '>' );
                        break;
                    case 3:
                        builder.append( ">=" );
                        break;
                    default:
                        Object[] params = new Object[]{String.valueOf( type ), join.getSourceAlias(), join.getTargetAlias()};
                        throw ReportExceptions.create( ErrorCode.UnknownJoin, params );
                }
                builder.append( join.getTargetAlias() );
                builder.append( '.' );
                builder.append( formatName( ds, join.getTargetColumn( j ), false ) );
                // Join type 23 puts (+) after the target column of every link, e.g. A.X=B.Y(+);
                // other join types add no marker here.
                switch( type ) {
                    case 23:
                        builder.append( "(+)" );
                }
            }
        }
        // Example: an existing clause "A.Z>0" plus one generated link gives "A.X=B.Y(+) and
        // A.Z>0"; the separator is added only when both parts are non-empty.
        if( joinClause.length() > 0 && builder.length() > 0 ) {
            builder.append( " and " );
        }
        builder.append( joinClause );
        // joinClause is cleared and refilled so that the caller's buffer holds the combined
        // result.
        joinClause.setLength( 0 );
        joinClause.append( builder );
    }

    /**
     * Prepare a procedure call
     *
     * @param table the TableSource Object used to read the procedure result
     * @return the PreparedStatement with a procedure call
     * @throws SQLException an error
     */
    @Override
    protected PreparedStatement prepareProcedureCall( TableSource table ) throws SQLException, ReportException2 {
        // The name comes from buildTableName, so it is qualified and upper-cased the same way as
        // table names.
        String name = buildTableName( table, false );
        ParameterSet procDef = table.getTableDef();
        String sql;
        // With two parameters this yields "{?=call NAME(?,?)}" for a function with a return value
        // and "{call NAME(?,?)}" otherwise; zero parameters give "NAME()".
        if( procDef.hasReturnValue() ) { // function with a return value
            sql = "{?=call " + name + '(';
        } else {
            sql = "{call " + name + '(';
        }
        for( int i = 0, size = procDef.getParameterCount(); i < size; i++ ) {
            if( i == 0 ) {
                sql = sql + '?';
            } else {
                sql = sql + ",?";
            }
        }
        sql = sql + ")}";
        if( ReportHelper.isInfoEnabled() ) {
            ReportHelper.info( sql );
        }
        // The call is prepared on the table's own data source connection.
        return table.getSource().getConnection().prepareCall( sql );
    }

    /**
     * Get the concat operator "||"
     */
    @Override
    public String getConcatOperator() {
        return "||";
    }

    /**
     * Concat two arguments with "||" if one of them is a String
     */
    @Override
    public String combineSql( Object arg1, Object arg2 ) {
        // The superclass combines the arguments only when neither is a String; otherwise their
        // string forms are joined, e.g. ("'a'", 5) gives "'a'||5".
        if( !( arg1 instanceof String ) && !( arg2 instanceof String ) ) {
            return super.combineSql( arg1, arg2 );
        }
        return arg1 + "||" + arg2;
    }

    /**
     * Build the qualified name of the table or procedure.
     *
     * @param table the TableSource
     * @param stripped the flag that is passed to formatName
     * @return the table name
     */
    @Override
    protected String buildTableName( TableSource table, boolean stripped ) {
        Datasource source = table.getSource();
        // The connector used for formatting comes from the engine's report data cache, not from
        // the table's own source.
        DatabaseTables connector = source.getEngine().reportData.getCache();
        String[] ids = splitIdentifier( table.getDatabaseIdentifier() );
        StringBuilder name = new StringBuilder();
        // A schema or catalog set on the data source overrides the part split from the database
        // identifier.
        if( source.isSchemaDefined() ) {
            ids[1] = source.getSchema();
        }
        if( source.isCatalogDefined() ) {
            ids[0] = source.getCatalog();
        }
        // Parts are joined schema first, then catalog, then name, and a null or blank schema or
        // catalog is left out. Example: schema HR, catalog PKG and name P give "HR.PKG.P"; with no
        // catalog the result is "HR.P".
        if( ids[1] != null && ids[1].trim().length() != 0 ) {
            name.append( ids[1] );
            if( name.length() > 0 ) {
                name.append( '.' );
            }
        }
        if( ids[0] != null && ids[0].trim().length() != 0 ) {
            name.append( ids[0] );
            if( name.length() > 0 ) {
                name.append( '.' );
            }
        }
        name.append( ids[2] );
        // stripped is passed to formatName as its allowSpecial flag.
        return formatName( connector, name.toString(), stripped );
    }

    /**
     * @see SqlDialect#splitIdentifier(java.lang.String)
     */
    @Override
    protected String[] splitIdentifier( String quotedId ) {
        String[] parts = super.splitIdentifier( quotedId );
        // Expects at least three parts from the superclass, used as catalog, schema and name by
        // buildTableName and resolveProcedure; each is upper-cased in place unless
        // quote-lower-case is on.
        if( !getCapabilities().isUseQuoteLowerCase() ) {
            parts[0] = toUpperIdentifier( parts[0] );
            parts[1] = toUpperIdentifier( parts[1] );
            parts[2] = toUpperIdentifier( parts[2] );
        }
        return parts;
    }

    /**
     * Read the procedure result colums
     */
    @Override
    protected boolean resolveProcedure( TableSource table, ParameterSet tableDef, boolean ignoreResultValue ) throws SQLException, ReportException2 {
        boolean procedureExist = false;
        Datasource source = table.getSource();
        DatabaseTables ds = source.getEngine().getDataSources();
        Object lastKey = null;
        String[] ids = splitIdentifier( table.getTableNameStripped() );
        // Only a data-source schema overrides here; unlike buildTableName, the catalog part is
        // kept from the table name.
        if( source.isSchemaDefined() ) {
            ids[1] = source.getSchema();
        }

        // empty strings instead of null for catalog and schema
        String catalog;
        // Null parts become empty strings, which in JDBC metadata calls match only entries without
        // a catalog or schema, instead of not filtering at all.
        if( ids[0] == null ) {
            catalog = "";
        } else {
            catalog = ids[0];
        }
        String schema;
        if( ids[1] == null ) {
            schema = "";
        } else {
            schema = ids[1];
        }

        if( ReportHelper.isInfoEnabled() ) {
            ReportHelper.info( "catalog, schema, proc:" + catalog + ", " + schema + ", " + ids[2] + "  " + getClass() );
        }

        // use the procedure cache
        CacheResult cacheResult = null;
        CacheKey cacheKey = null;
        // With the cache on, results are keyed by data source and the three name parts. A hit
        // returns early only when ignoreResultValue is set: the cached column definitions go into
        // tableDef and the cached flag is returned. Otherwise the lookup runs again, and the hit
        // only keeps the entry from being replaced.
        if( cacheEnabled.get().booleanValue() ) {
            cacheKey = CacheKey.of( table.getSource(), ids[0], ids[1], ids[2] );
            cacheResult = resultCache.get( cacheKey );

            // get the column definition for the result
            if( cacheResult != null && ignoreResultValue ) {
                tableDef.setResult( cacheResult.getResult() );
                return cacheResult.isCached();
            }
        }

        tableDef.clear();
        DatabaseMetaData dbmeta = source.getConnection().getMetaData();
        // type stays 4 when getTables returns no row or fails; a found row sets it to 2 for VIEW
        // and to 1 for every other table type.
        int type = 4;

        // first check if a table with that name exists
        try {
            ResultSet rst = dbmeta.getTables( catalog, schema, ids[2], null );
            if( rst.next() ) {
                String tabletype = rst.getString( 4 );
                if( tabletype == null ) {
                    type = 1;
                } else if( tabletype.equals( "TABLE" ) ) {
                    type = 1;
                } else if( tabletype.equals( "VIEW" ) ) {
                    type = 2;
                } else if( tabletype.equals( "SYSTEM TABLE" ) ) {
                    type = 1;
                } else {
                    type = 1;
                }
            }
            rst.close();

        } catch( SQLException ex ) {
            // The error message is passed to setFileKey of the owner's document, and type stays 4.
            ds.getOwner().getDocument().setFileKey( ex.getMessage() );
            ReportHelper.printStackTrace( ex );
        }

        // Tables (type 1) skip the procedure lookup and return false with a cleared tableDef.
        if( type > 1 ) {
            try {
                ResultSet rst = dbmeta.getProcedureColumns( catalog, schema, ids[2], null );
                boolean columnsFound = readProcedureColumns( rst, tableDef );
                rst.close();

                // if column where found assume that there are results
                if( ( type == 4 && columnsFound ) || type == 2 && tableDef.resultLength > 0 ) {
                    procedureExist = true;
                    type++;
                } else if( !columnsFound && type == 4 ) {
                    // For a name without columns getProcedures is queried, but either outcome
                    // leaves procedureExist false; only an exception is logged.
                    try {
                        rst = dbmeta.getProcedures( catalog, schema, ids[2] );
                        if( !rst.next() ) {
                            procedureExist = false;
                        }
                        rst.close();
                    } catch( Throwable t ) {
                        ReportHelper.printStackTrace( t );
                    }
                }
            } catch( Throwable ex ) {
                // Errors while reading procedure columns are logged and recorded like the table
                // lookup error.
                if( type == 4 ) {
                    procedureExist = false;
                }
                ds.getOwner().getDocument().setFileKey( ex.getMessage() );
                ReportHelper.printStackTrace( ex );
            }
            // Last fallback for an unresolved name: it counts as existing when all three name
            // parts are non-empty, or when the catalog is non-blank. Example: {null, "HR", "P"}
            // stays false, while {"PKG", "HR", "P"} becomes true.
            if( type == 4 && !procedureExist ) {
                boolean schemaPresent = true;
                for( int i = 0; i < ids.length; i++ ) {
                    String id = ids[i];
                    if( id == null || id.length() == 0 ) {
                        schemaPresent = false;
                        break;
                    }
                }
                if( schemaPresent ) {
                    procedureExist = true;
                } else if( catalog.trim().length() > 0 ) {
                    procedureExist = true;
                }
            }
        }

        // A new entry is stored only when the cache is on and no entry was found, so an existing
        // entry is never refreshed here.
        if( cacheEnabled.get().booleanValue() && cacheResult == null ) {
            cacheResult = new CacheResult( procedureExist, tableDef.getColumnDefs() );
            resultCache.put( cacheKey, cacheResult );
        }
        return procedureExist;
    }

    @Override
    protected ResultSet queryTables( Datasource source, String owner ) throws SQLException, ReportException2 {
        // owner is ignored; every schema and name of every table type is listed, with no catalog
        // filter.
        return source.getConnection().getMetaData().getTables( null, "%", "%", null );
    }

    @Override
    protected ResultSet queryProcedures( Datasource source, String owner ) throws SQLException, ReportException2 {
        // owner is ignored here too; all procedures in every schema are listed.
        return source.getConnection().getMetaData().getProcedures( null, "%", "%" );
    }

    /**
     * owner is passed as the catalog argument, and a null schema or name becomes "%"; the columns
     * come back in the order listed below and are read by index in getColumns.
     */
    @Override
    protected ResultSet queryProcedureColumns( Datasource source, String owner, String name, String schema ) throws SQLException, ReportException2 {
        //          - PROCEDURE_CAT
        //          - PROCEDURE_SCHEM
        //          - PROCEDURE_NAME
        //          - COLUMN_NAME
        //          - COLUMN_TYPE           (DatabaseMetaData.procedureColumnIn, procedureColumnInOut, procedureColumnOut)
        //          - DATA_TYPE             (java.sql.Types)
        //          - TYPE_NAME             (DatabaseMetaData)
        //          - COLUMN_SIZE
        //          - BUFFER_LENGTH
        //          - DECIMAL_DIGITS
        //          - NUM_PREC_RADIX
        //          - NULLABLE              (DatabaseMetaData.procedureNoNulls, procedureNullable, procedureNullableUnknown)
        //          - COLUMN_DEF
        //          - SQL_DATA_TYPE
        //          - SQL_DATETIME_SUB
        //          - CHAR_OCTET_LENGTH
        //          - ORDINAL_POSITION
        //          - IS_NULLABLE           (String: "YES", "NO" or "")
        //          - SPECIFIC_NAME

        return source.getConnection().getMetaData().getProcedureColumns( owner, getParameter( schema ), getParameter( name ), "%" );
    }

    /**
     * Replace a missing pattern with "%"
     *
     * @param owner the pattern, can be null
     * @return the pattern or "%" if it is null
     */
    private String getParameter( String owner ) {
        // Example: null gives "%", which matches every schema or name; an empty string is passed
        // through unchanged.
        if( owner == null ) {
            return "%";
        }
        return owner;
    }

    /**
     * Creates a quoted identifier for use in SQL.
     *
     * @param name the identifier
     * @return the quoted identifier
     * @throws SQLException DatabaseMetaData::getIdentifierQuoteString() may throw a SQLException
     */
    @Override
    public String quoteIdentifier( Connection con, String databaseName, String owner, String name ) throws SQLException {
        StringBuilder builder = new StringBuilder();
        // Each part is wrapped in the driver's quote string, in the order owner, databaseName,
        // name, with '.' after every part but the last. Example with a double quote: owner HR, no
        // databaseName and name EMP give "HR"."EMP".
        String quote = con.getMetaData().getIdentifierQuoteString();
        if( owner != null ) {
            builder.append( quote ).append( owner ).append( quote ).append( '.' );
        }
        if( databaseName != null ) {
            builder.append( quote ).append( databaseName ).append( quote ).append( '.' );
        }
        builder.append( quote ).append( name ).append( quote );
        return builder.toString();
    }

    @Override
    public boolean supportsSchemas() {
        return true;
    }

    @Override
    public boolean supportsCatalogs() {
        return true;
    }

    @Override
    public boolean isBinaryType( int type ) {
        return type == -10 || type == Types.OTHER;
    }

    @Override
    protected int getDefaultType( int type ) {
        // Returns -10 whatever type is passed in, the same code that isBinaryType accepts.
        return -10;
    }

    /**
     * Convert an identifier to upper case with Locale.US. A sharp s is kept if the identifier contains no '='.
     *
     * @param identifier the identifier. null is allowed.
     * @return the upper case identifier (null will result in null)
     */
    private String toUpperIdentifier( String identifier ) {
        if( identifier != null ) {
            // Example: "straße" becomes "stra=e", upper-cases to "STRA=E" and is restored to
            // "STRAßE", whereas a plain toUpperCase would turn ß into SS. The '=' placeholder only
            // works when the input has none, so identifiers containing '=' are upper-cased
            // directly.
            if( identifier.indexOf( '=' ) < 0 ) {
                identifier = identifier.replace( '\u00df', '=' ).toUpperCase( Locale.US ).replace( '=', '\u00df' );
            } else {
                identifier = identifier.toUpperCase( Locale.US );
            }
        }
        return identifier;
    }

    @Override
    public int getMaxIdentifierLength() {
        return 30;
    }

    @Override
    public String buildDate( String year, String month, String day ) {
        // Example: buildDate("Y", "M", "D") gives to_date(Y||'/'||M||'/'||D,'YYYY/mm/dd'); the
        // arguments are SQL expressions joined with '/' and parsed by the format mask.
        return "to_date(" + year + "||'/'||" + month + "||'/'||" + day + ",'YYYY/mm/dd')";
    }

    @Override
    public String executeSql( String sql ) throws ReportException2 {
        // Always fails with code -150, whatever SQL is passed in.
        throw new ReportException2( "Not Executable on Database.", -150 );
    }

    @Override
    public String buildTime( String hour, String minute, String second ) {
        // The time is parsed onto a fixed day, so only the hour, minute and second vary; the parts
        // are joined with '/' to match the HH24/MI/SS mask.
        return "to_date('1970-01-01 '||" + hour + "||'/'||" + minute + "||'/'||" + second + ",'yyyy-mm-dd HH24/MI/SS')";
    }

    @Override
    public String timestampFunction( String year, String month, String day, String hour, String minute, String second ) {
        // The parts are joined as year/month/day, a space, then hour/minute/second, matching the
        // mask 'YYYY/mm/dd HH24/MI/SS'.
        return "to_date(" + year + "||'/'||" + month + "||'/'||" + day + "|| ' ' || " + hour + "||'/'||" + minute + "||'/'||" + second + ",'YYYY/mm/dd HH24/MI/SS')";
    }

    @Override
    public String toChar( String expr ) throws ReportException2 {
        return "to_char(" + expr + ")";
    }

    @Override
    public String modulo( String x, String y ) {
        // Example: modulo("a", "b") gives mod(a,b).
        return "mod(" + x + ',' + y + ')';
    }

    /*
     * Read the column comments of a table and set them as column labels.
     */
    @Override
    protected void loadColumnLabels( TableSource ts ) {
        try {
            if( ts.getType() != 1 ) { // stored procedures etc. can be skipped
                return;
            }
            Connection con = ts.getSource().getConnection();
            // A dotted identifier is split at its first and last '.', so "A.B.C" gives owner A and
            // table C; without a dot, the data source user name is the owner.
            String table = ts.getDatabaseIdentifier();
            String owner = "";

            if( table.indexOf( '.' ) != -1 ) {
                owner = table.substring( 0, table.indexOf( '.' ) );
                table = table.substring( table.lastIndexOf( '.' ) + 1, table.length() );
            }
            if( owner.length() == 0 ) {
                owner = ts.getSource().getUsername();
            }

            Statement stmt = con.createStatement();
            try {
            // Single quotes in the table name are doubled before it goes into the SQL literal; the
            // owner is filtered in Java, not in the query.
            ResultSet rst = StatementHelper.executeQuery( stmt, "SELECT OWNER, COLUMN_NAME, COMMENTS from ALL_COL_COMMENTS where TABLE_NAME = '"
                    + table.replace( "'", "''" ) + "'", null );
            rst = new AbstractResultSet( rst );

            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( "search column labels OWNER\t\tCOLUMN_NAME\t\tCOMMENTS" );
            }

            while( rst.next() ) {

                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( rst.getString( 1 ) + "\t\t" + rst.getString( 2 ) + "\t\t" + rst.getString( 3 ) );
                }
                // find the columnname and write the label
                if( rst.getString( 1 ).equalsIgnoreCase( owner ) ) {
                    // The owner comparison ignores case; a comment whose column is not found on
                    // the table source is skipped.
                    DbField col = ts.findColumn( rst.getString( 2 ) );
                    if( col != null ) {
                        col.setColumnLabel( rst.getString( 3 ) );
                    }
                }
            }
            } finally {
                // The statement is closed even when reading the rows fails.
                stmt.close();
            }

        } catch( Exception e ) {
            // Every failure is swallowed and logged only at debug level, so the labels simply stay
            // unset.
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( e );
            }
        }

    }

}
