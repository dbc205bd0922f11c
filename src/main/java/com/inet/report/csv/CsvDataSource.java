package com.inet.report.csv;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.inet.report.Datasource;
import com.inet.report.ReportElementUtils;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.TableName;
import com.inet.report.database.TableResult;
import com.inet.report.error.ErrorCode;

/**
 * Data factory for a CSV file: the file of the configuration property "file" (a path or URL, read with the property
 * "encoding", UTF-8 by default) is one table; delimiter, header row and column types are found by {@link CsvParser}.
 */
public class CsvDataSource extends DataFactory {

    private static final long serialVersionUID = 1L;

    /**
     * Reads the file of the data source.
     */
    private CsvParser parse( Datasource source ) throws ReportException2 {
        DataSourceConfig config = source.getConfiguration();
        String file = config == null ? null : config.getProperty( "file" );
        if( file == null || file.isEmpty() ) {
            throw ReportExceptions.create( ErrorCode.NoDataFile, source.getDataSourceName() );
        }
        String encoding = config.getProperty( "encoding" );
        try( InputStream in = new URL( getFileUrls( source, file ).get( 0 ) ).openStream() ) {
            return new CsvParser( in.readAllBytes(), ReportElementUtils.getReportModel( source ).getLocale(), encoding == null || encoding.isEmpty() ? "UTF-8" : encoding );
        } catch( Exception e ) {
            throw ReportExceptions.wrap( e );
        }
    }

    @Override
    public Map<String, TableName> getTableNames( Datasource source, String catalog ) throws ReportException2 {
        Map<String, TableName> tables = new HashMap<>();
        String file = source.getConfiguration().getProperty( "file" );
        String name = file.substring( Math.max( file.lastIndexOf( '/' ), file.lastIndexOf( '\\' ) ) + 1 );
        tables.put( name, new TableName( null, null, name, 0 ) );
        return tables;
    }

    @Override
    public List<ColumnInfo> getColumns( Datasource source, String catalog, String schema, String table, int type ) throws ReportException2 {
        CsvParser parser = parse( source );
        List<ColumnInfo> columns = new ArrayList<>();
        for( int i = 0; i < parser.getColumnNames().length; i++ ) {
            columns.add( new ColumnInfo( parser.getColumnNames()[i], parser.getColumnTypes()[i] ) );
        }
        return columns;
    }

    @Override
    public TableResult getTableData( TableSource table ) throws ReportException2 {
        CsvParser parser = parse( table.getSource() );
        return new TableResult( parser.getColumnNames(), parser.getRows().toArray( new Object[0][] ) );
    }
}
