/*
 * Reads a sequence of typed records from a binary report buffer and applies them to a
 * DatabaseTables: tables and aliases of the first data source, joins and their links, column names
 * and types, connection settings, the query file location, row limit and query options, stored
 * procedure prompts and query change strings. parseQueryData walks the buffer with BinaryReader's
 * idx cursor; each record is a type byte, a 0x20 byte, a length read with readShort and a value,
 * and after each record idx jumps to its end. Records depend on earlier ones through local state,
 * and column type arrays are kept per table so that later link records can map stored column
 * indexes.
 */
package com.inet.report;

import com.inet.lib.collections.StringList;
import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.error.ErrorCode;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Parses the query data of a report file and fills the tables, joins and
 * data source settings of the given database tables.
 */
public class QueryParser extends BinaryReader
{

    private static final long serialVersionUID = -8447428886930409595L;

    /** the database tables that are filled */
    private final DatabaseTables context;

    /**
     * First and second alias of a pending join; filled by successive alias records and cleared
     * once a Join has been created from them.
     */
    private String firstAlias = null;

    private String secondAlias = null;

    /**
     * Maps each TableSource to its raw column type array as read, before normalizeType; link
     * records use it to skip columns when mapping indexes.
     */
    private HashMap columnTypeMap = new HashMap();

    /**
     * Creates a query parser which handles the operations on tables, joins and
     * links...
     * 
     * @param tables the database tables to fill
     * @param bindata the binary report data
     * @param startIndex the index in the data where parsing starts
     */
    public QueryParser( DatabaseTables tables, byte[] bindata, int startIndex )
    {
        // buffer and idx are BinaryReader's cursor fields; parsing starts at startIndex.
        this.context = tables;
        this.buffer = bindata;
        this.idx = startIndex;
    }

    /**
     * Returns the index of the last '/' or '\' in s, ignoring the final character so a trailing
     * separator is not found: "C:/reps/a.rpt" gives 7, "dir/" gives -1, and strings of length 0 or
     * 1 give -1.
     */
    static int findPathSeparator( String s )
    {
        if( s.length() <= 1 )
        {
            return -1; // s means a single character
        }
        String dirAndTrimmedChar = s.substring( 0, s.length() - 1 );
        int index1 = dirAndTrimmedChar.lastIndexOf( '/' );
        int index2 = dirAndTrimmedChar.lastIndexOf( '\\' );
        int separatorIndex = -1;
        if( index1 == -1 )
        {
            separatorIndex = index2;
        }
        else if( index2 == -1 )
        {
            separatorIndex = index1;
        }
        else if( index1 == -1 && index2 == -1 )
        {
            separatorIndex = -1;
        }
        else
        {
            // When both kinds of separator occur, the later one wins: "a\b/c" gives 3.
            separatorIndex = index1 < index2 ? index2 : index1;
        }
        return separatorIndex;
    }

    /**
     * An engine with id 0 is its own root; any other id resolves to getParentEngine(), whose base
     * URL and query file URL map are then used.
     */
    private ReportEngine2 getRootContext()
    {
        if( context.getEngine().id == 0 )
        {
            return context.getEngine();
        }
        else
        {
            return context.getEngine().getParentEngine();
        }
    }

    /**
     * Parses the query data and sets data source properties and table columns.
     */
    final void parseQueryData() throws ReportException2
    {

        // Collects the values of record 36 in order, with blank values stored as null; after the
        // loop they are spread into the query change slots according to the flags of record 35.
        StringList srParams = new StringList();
        String[] tmpColNames = null;
        int[] tmpColTypes = null;
        String path = null;
        String tableAlias = null;
        // Set by record 7 and counted down by name records, which fill the arrays from the end;
        // type record 9 completes the table once it reaches 0.
        int remainingColumns = 0;
        // Next free slot in the current table's parameter name array, filled by record 43.
        int columnIdx = 0;
        Join join = null;
        // Set by record 19; it sizes the link column arrays used by records 15 and 16.
        int colCount = 0;
        int nextIdx = 0;
        Datasource datasource = null;
        TableSource tableSource;
        // Separate cursors over the data source's table list for records 71 and 69; only used when
        // the data source name is pdsmon.dll.
        int pdsmonTableIndex = 0;
        int pdsmonAliasIndex = 0;

        // use the first datasource to store the query data, or create one
        datasource = (context.getDatasourceCount() > 0 ? context.getDatasource( 0 ) : context.createDatasource( null, null, null,
                                                                               null, null, null ));
        // Name and user are reset, so earlier values on a reused data source survive only if
        // records set them again.
        datasource.setDataSourceName( null );
        datasource.setUsername( null );
        // Set by record 17; records 42, 9 and 43 act on the table it holds at that moment.
        tableSource = null;

        // parse query data
        while( idx < buffer.length )
        {
            byte attType = buffer[idx++];
            // The byte after the type must be 0x20; anything else ends parsing without an error
            // and leaves the rest of the buffer unread.
            if( buffer[idx++] != (byte)0x20 )
            {
                return;
            }
            int attValueLen = readShort();
            // Computed before the value is read, so the loop can jump to the next record no matter
            // how many bytes a case consumed.
            int nextAttributeIdx = idx + attValueLen;
            switch( attType )
            {
                case 4:
                    // String values are read with attValueLen - 1, leaving the last value byte
                    // unread; the jump to nextAttributeIdx skips it.
                    path = readString( attValueLen - 1 );
                    break;
                case 6:
                    // Lowercased, so the later comparisons with "pdsmon.dll" match whatever case
                    // the file stores.
                    datasource.setDataSourceName( readString( attValueLen - 1 ).toLowerCase() );
                    break;
                case 14:
                    // An alias record needs a table alias from an earlier record 17, otherwise
                    // parsing fails with IllegalArgumentException.
                    if( tableAlias == null )
                    {
                        throw new IllegalArgumentException( "tableAlias==null" );
                    }
                    tableAlias = readString( attValueLen - 1 );
                    if( firstAlias == null )
                    {
                        firstAlias = tableAlias;
                    }
                    else
                    {
                        secondAlias = tableAlias;
                    }

                    // Two alias records in a row build one Join; both are cleared so the next pair
                    // starts a new one, and join stays set until link record 16 completes it.
                    if( join == null && firstAlias != null && secondAlias != null )
                    {
                        join = new Join( context.getEngine(),
                                21,
                                firstAlias,
                                secondAlias );
                        context.getJoinList().add( join );
                        firstAlias = null;
                        secondAlias = null;
                    }
                    break;
                case 42:
                    // Sizes the table's parameter name array from the stored count; record 43
                    // fills it.
                    tableSource.setParamNames( new String[readShort()] );
                    break;
                case 7:
                    // With a stored count of 3, both arrays get 3 slots and the name records fill
                    // indexes 2, 1 and 0.
                    tmpColNames = new String[remainingColumns = readShort()];
                    tmpColTypes = new int[remainingColumns];
                    break;
                case 8:
                    // the column names are stored in reverse order
                    remainingColumns--;
                    tmpColNames[remainingColumns] = readString( attValueLen - 1 );
                    break;
                case 25:
                    readString( attValueLen - 1 );
                    break;
                case 9:
                    // Uses the index the last name record counted down to, so each type lands
                    // beside its name; when that index is 0 the table's columns are rebuilt.
                    tmpColTypes[remainingColumns] = readInt() & 0xFF;
                    if( remainingColumns == 0 )
                    {
                        // Columns are replaced wholesale; stored procedure parameter columns are
                        // saved before clearColumns and put back with replaceColumn so they are
                        // not lost.
                        columnTypeMap.put( tableSource, tmpColTypes );
                        TableSourceColumn[] sprocParams = tableSource.getSprocParameters();
                        tableSource.clearColumns();
                        for( int i = 0; i < tmpColNames.length; i++ )
                        {
                            tableSource.addColumn(
                                tmpColNames[i],
                                ReportXmlUtil.normalizeType( tmpColTypes[i] ) );
                        }
                        for( int i = 0; i < sprocParams.length; i++ )
                        {
                            tableSource.replaceColumn( sprocParams[i] );
                        }
                    }
                    break;
                case 16:
                    try
                    {
                        // col1 holds the names gathered by records 19 and 15; col2 is resolved
                        // below from column indexes stored for the table with the current alias.
                        String[] col1 = tmpColNames;
                        tmpColNames = new String[colCount];
                        TableSource joinTable = context.getTableSourceByAlias( tableAlias );
                        // Six bytes are skipped before the stored column indexes.
                        idx += 6;
                        for( nextIdx = 0; nextIdx < colCount; nextIdx++ )
                        {
                            int tmpColIdx = readShort();
                            int[] tmpColTypes2 = (int[])columnTypeMap.get( joinTable );

                            // the stored index does not count columns of type 13 and 14
                            for( int j = 0; j <= tmpColIdx; j++ )
                            {
                                if( tmpColTypes2[j] == 13 || tmpColTypes2[j] == 14 )
                                {
                                    tmpColIdx++;
                                }
                            }

                            tmpColNames[nextIdx] = joinTable.getColumnName( tmpColIdx );
                        }

                        String[] col2 = tmpColNames;
                        // The join type sits in the last four bytes of the record, so idx is moved
                        // there and read with readShort.
                        idx = nextAttributeIdx - 4;
                        for( int i = 0; i < col2.length; i++ )
                        {
                            // Links are paired by position, col1[i] to col2[i].
                            join.addLink( col1[i], col2[i], 1 );
                        }
                        join.setJoinType( readShort() );
                        // Cleared so the next alias pair can create a new join.
                        join = null;
                    }
                    catch( ArrayIndexOutOfBoundsException e )
                    {
                        // An index past any of the arrays becomes an InvalidJoin error, which is
                        // logged and then thrown.
                        ReportException2 ex = ReportExceptions.create( ErrorCode.InvalidJoin );
                        ReportHelper.info( ex.getMessage() );
                        ReportHelper.printStackTrace( e );
                        throw ex;
                    }
                    break;
                case 19:
                    colCount = readShort();
                    nextIdx = 0;
                    tmpColNames = new String[colCount];
                    break;
                case 15:
                    // Filled in order up to the count from record 19.
                    tmpColNames[nextIdx++] = readString( attValueLen - 1 );
                    break;
                case 54:
                    // Six bytes are skipped before the row limit and the use-indexes flag.
                    idx += 6;
                    context.setRowLimit( readShort() );
                    context.getEngine().getQueryOptions().setUseIndexes( readShort() == 1 );
                    // longer records also carry the distinct flag
                    if( 110 <= attValueLen )
                    {
                        idx += 98; // skip 98 bytes!
                        context.getEngine().getQueryOptions().setDistinct( readShort() != 0 );
                    }
                    break;
                case 28:
                    datasource.setUsername( readString( attValueLen - 1 ) );
                    break;
                case 33:
                    // An empty value leaves the username from record 28 unchanged.
                    if( attValueLen > 1 )
                    {
                        datasource.setUsername( readString( attValueLen - 1 ) );
                    }
                    break;
                case 26:
                    datasource.setHost( readString( attValueLen - 1 ) );
                    break;
                case 27:
                    datasource.putCatalog( readString( attValueLen - 1 ) );
                    break;
                case 34:
                    path = readString( attValueLen - 1 );
                    break;
                case 29:
                    URL queryURL = null;
                    ReportEngine2 rootContext = getRootContext();
                    // A query URL already registered in the root engine for this engine id takes
                    // precedence; only without one is a path derived and registered.
                    if( rootContext.getReportEngine().queryFileUrls != null )
                    {
                        queryURL = (URL)rootContext.getReportEngine().queryFileUrls.get( new Integer( context.getEngine().id ) );
                    }
                    if( queryURL == null )
                    {
                        // Example: base "file:/c:/reps/sales.rpt" and stored "d:\old\data.qry"
                        // give qryname "data.qry", qrypath "file:/c:/reps" and qryname2
                        // "file:/c:/reps/data.qry", which after stripping and re-adding the
                        // extension becomes the query URL.
                        String rpt = rootContext.baseUrl.toString();
                        String qry = readStringAt( buffer, idx );
                        int rptIndex = findPathSeparator( rpt );
                        int qryIndex = findPathSeparator( qry );

                        String qryname = qryIndex == -1 ? qry : qry.substring( qryIndex + 1 );
                        String qrypath = rptIndex == -1 ? rpt : rpt.substring( 0, rptIndex );
                        // When the base URL has no separator, the base URL itself is used and the
                        // stored file name is ignored.
                        String qryname2 = rptIndex == -1 ? rpt : qrypath + "/" + qryname;

                        int extIdx = qryname2.lastIndexOf( '.' );
                        if( extIdx != -1 )
                        {
                            String ext = qryname2.substring( extIdx + 1 ).toLowerCase();
                            // For dictionary extensions the break leaves the switch at once, so no
                            // query URL is set for this engine.
                            if( ext.equals( "dc5" ) || ext.equals( "dct" ) || ext.equals( "civ" ) )
                            {
                                ReportHelper.info( "Dictionary files (.dc5, .dct or .civ) are currently not supported by i-net Clear Reports. " +
                                        "You could set the report data with an external ResultSet." );
                                break;
                            }
                            // ".qry" at the end!
                            qryname2 = qryname2.substring( 0, extIdx );
                        }
                        try
                        {
                            // Stored in the root engine under this engine's id, so a later parse
                            // of the same engine reuses it.
                            queryURL = new URL( qryname2 + ".qry" );
                            rootContext.getReportEngine().setQueryFileUrl( queryURL, context.getEngine().id );
                        }
                        catch( MalformedURLException mue )
                        {
                            ReportHelper.printStackTrace( mue );
                            // A malformed URL aborts the whole parse with a RuntimeException.
                            throw new RuntimeException( "Query file path is not valid: " + qryname2 );
                        }
                        ReportHelper.info( "query file set to: " + queryURL );
                    }
                    context.setQueryUrl( queryURL );
                    break;
                case 17:
                    tableAlias = readString( attValueLen - 1 );
                    // A table is looked up or added only when a path record came first; the path
                    // is then consumed, and an alias without a new path keeps the previous table.
                    if( path != null )
                    {
                        tableSource = context.getDatasource( 0 ).getOrAddTable(
                            path,
                            tableAlias );
                        tableSource.setIdentifierChecked( path );
                        path = null;
                    }
                    break;
                case 31:
                    String dsName = readString( attValueLen - 1 );
                    DataSourceConfig config = null;
                    // Unknown data source names get a new ODBC configuration pointing at a file
                    // resolved against the root base URL; known names reuse the stored
                    // configuration.
                    if( !DataSourceConfigurationManager.exists( dsName ) )
                    {
                        config = DataSourceConfigurationManager.createConfiguration(
                            dsName,
                            4 );
                        config.setUrl( "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ={file};" );
                        // try to resolve the path to file
                        String fileName;
                        ReportEngine2 rootContext2 = getRootContext();
                        try
                        {
                            // Relative names resolve against the root report's base URL; any
                            // failure falls back to the raw name.
                            fileName = new File( new URL( rootContext2.baseUrl, dsName ).toURI().getSchemeSpecificPart() ).toString();
                        }
                        catch( Throwable t2 )
                        {
                            ReportHelper.printStackTrace( t2 );
                            fileName = dsName;
                        }
                        config.putProperty( "file", fileName );
                        config.setDriver( "sun.jdbc.odbc.JdbcOdbcDriver" );
                        // Takes the username only if record 28 or 33 came before this record.
                        config.setUser( datasource.getUsername() );
                        config.setSavePassword( false );
                        config.setScope( 4 );
                    }
                    else
                    {
                        config = DataSourceConfigurationManager.getConfiguration( dsName, 3 );
                    }
                    datasource.setConfiguration( config );
                    break;
                case 69: // parse table aliases
                    // Records 69, 71 and 80 act only for the pdsmon.dll data source; records
                    // beyond the number of tables are ignored.
                    if( "pdsmon.dll".equals( context.getDatasource( 0 ).getDataSourceName() ) )
                    {
                        ElementList2 list = context.getDatasource( 0 ).getTableList();
                        if( list.size() > pdsmonAliasIndex )
                        {
                            TableSource table = list.get( pdsmonAliasIndex );
                            table.setAliasName( readString( attValueLen - 1 ) );
                            pdsmonAliasIndex++;
                        }
                    }
                    break;
                case 71: // parse table names
                    if( "pdsmon.dll".equals( context.getDatasource( 0 ).getDataSourceName() ) )
                    {
                        ElementList2 list = context.getDatasource( 0 ).getTableList();
                        if( list.size() > pdsmonTableIndex )
                        {
                            // Three bytes are skipped, which is why the name length is attValueLen
                            // - 4.
                            idx += 3;
                            String tableName = readString( attValueLen - 4 );
                            TableSource table = list.get( pdsmonTableIndex );
                            table.setIdentifierChecked( tableName );
                            pdsmonTableIndex++;
                        }
                    }
                    break;
                case 80: // ADO
                    if( "pdsmon.dll".equals( context.getDatasource( 0 ).getDataSourceName() ) )
                    {
                        // Splits "key=value" pairs at ';'; tokens without '=' or with it at
                        // position 0 or 1 are dropped. For "DSN=sales;UID=x" with an unrecognized
                        // provider, the host becomes "sales".
                        String connectionString = readString( attValueLen );
                        StringTokenizer stok = new StringTokenizer( connectionString, ";" );
                        Properties prop = new Properties();
                        while( stok.hasMoreTokens() )
                        {
                            String token = stok.nextToken();
                            int pos = token.indexOf( "=" );
                            if( pos > 1 )
                            {
                                String key = token.substring( 0, pos );
                                String value = token.substring( pos + 1 );
                                prop.put( key, value );
                            }
                        }
                        String providerName = prop.getProperty( "Provider" );
                        // Two providers are rewritten into driver style connection strings; others
                        // use the DSN value, or are only logged.
                        if( "Microsoft.Jet.OLEDB.4.0".equals( providerName ) )
                        {
                            datasource.setHost( "DBQ=" + prop.getProperty( "Data Source" ) + ";" +
                                    "Driver={Microsoft Access Driver (*.mdb)};" +
                                    "DriverId=25;FIL=MS Access" );
                        }
                        else if( "SQLOLEDB".equals( providerName ) )
                        {
                            datasource.setHost( "Server=" + prop.getProperty( "Data Source" ) + ";" +
                                    "Driver=SQL Server;" +
                                    "Database=" + prop.getProperty( "Initial Catalog" ) );
                        }
                        else
                        {
                            String dsn = prop.getProperty( "DSN" );
                            if( dsn != null )
                            {
                                datasource.setHost( dsn );
                            }
                            else
                            {
                                ReportHelper.info( "Unknown ADO OLE Provider. Please send this report file to the i-net Clear Reports Support:\n" + connectionString + '\n' );
                            }
                        }
                        // remove quote characters around the table identifiers
                        ElementList2 list = context.getDatasource( 0 ).getTableList();
                        for( int i = 0; i < list.size(); i++ )
                        {
                            TableSource table = list.get( i );
                            String name = table.getDatabaseIdentifier();
                            // Identifiers of two characters or fewer, or whose first and last
                            // characters differ, stay as they are; "'orders'" becomes "orders".
                            if( name.length() <= 2 )
                            {
                                continue;
                            }
                            if( name.charAt( 0 ) != name.charAt( name.length() - 1 ) )
                            {
                                continue;
                            }
                            char c = name.charAt( 0 );
                            switch( c )
                            {
                                case '\'':
                                case '`':
                                case '\u00B4':
                                case '"':
                                    table.setIdentifierChecked( name.substring( 1, name.length() - 1 ) );
                                    break;
                            }
                        }
                    }
                    break;
                case 35:
                    // Six flags, each read with readShort; they decide below how the record 36
                    // values are assigned.
                    for( int i = 0; i < 6; i++ )
                    {
                        context.getQueryChangeFlags()[i] = (readShort() == 1);
                    }
                    break;
                case 36:
                    String value = readString( attValueLen - 1 );
                    if( value != null )
                    {
                        value = value.trim();
                        if( value.length() == 0 )
                        {
                            value = null;
                        }
                    }
                    srParams.addElement( value );
                    break;
                case 43:
                    String promptFieldName = readString( attValueLen - 1 );
                    // Names beyond the size given by record 42 are not stored in the table, but
                    // they still bind or create prompt fields.
                    if( columnIdx < tableSource.getParamNames().length )
                    {
                        tableSource.getParamNames()[columnIdx++] = promptFieldName;
                    }
                    // set name of parameter
                    ReportFields fields = context.getEngine().getFields();
                    boolean fieldNameFound = false;
                    // A prompt field with the same name is bound to the current table; if none
                    // exists, a new one is added.
                    for( int i = 0; context.getEngine().getPromptFields() != null && i < context.getEngine().getPromptFields().length; i++ )
                    {
                        PromptField field = context.getEngine().getPromptFields()[i];
                        if( field.name.equals( promptFieldName ) )
                        {
                            field.sprocParameterName = promptFieldName;
                            field.tableSource = tableSource;
                            fieldNameFound = true;
                            break;
                        }
                    }
                    if( !fieldNameFound )
                    {
                        PromptField field = fields.addPromptField( promptFieldName, "", 11 );
                        field.sprocParameterName = promptFieldName;
                        field.tableSource = tableSource;
                    }
                    break;
            }
            // Jumps past the whole record, whatever the case read.
            idx = nextAttributeIdx;
        }

        // In designer mode the data source name is derived from its driver.
        if( LicenseManager.getInstance().isDesignerMode() )
        {
            datasource.deriveNameFromDriver();
        }
        // somehow some db types have only integer column formats -
        // replace by corresponding ones
        ElementList2 list = datasource.getTableList();
        // Normalizes every column type of the first data source's tables, including columns not
        // set through record 9.
        for( int i = 0; i < list.size(); i++ )
        {
            TableSource tableSource2 = list.get( i );
            for( int j = 0; j < tableSource2.getColumnCount(); j++ )
            {
                tableSource2.getColumn( j ).setValueType( ReportXmlUtil.normalizeType( tableSource2.getColumnType( j ) ) );
            }
        }

        // Four slots, filled from the collected values according to the six flags.
        context.setQueryChanges( new String[4] );
        int prmPos = 0;
        // Indexes 0 and 3 start groups of three: if such a flag is set, two slots get the same
        // value and the group's other flags are skipped. Flags [F,T,F,T] with values A, B give
        // slots A, null, B, B. The loop also stops once all values are used.
        for( int i = 0, p = 0; i < 6 && prmPos < srParams.size(); i++ )
        {
            if( i % 3 == 0 )
            {
                if( context.getQueryChangeFlags()[i] )
                {
                    context.getQueryChanges()[p++] = srParams.elementAt( prmPos );
                    context.getQueryChanges()[p++] = srParams.elementAt( prmPos++ );
                    i += 2;
                }
            }
            else
            {
                if( context.getQueryChangeFlags()[i] )
                {
                    context.getQueryChanges()[p++] = srParams.elementAt( prmPos++ );
                }
                else
                {
                    context.getQueryChanges()[p++] = null;
                }
            }
        }
    }

}
