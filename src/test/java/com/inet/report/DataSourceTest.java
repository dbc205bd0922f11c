package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.beandatasource.BeanDataSourceManager;
import com.inet.report.output.DocumentOutputStream;
import com.inet.servlet.filter.RequestContext;

/**
 * The data sources of the reporting engine: each job gets a report made for it with the engine's API, saved, loaded
 * and rendered to CSV, which is read back. The database servers are PostgreSQL and MariaDB on the host of the system
 * properties ds.pg.host / ds.maria.host (default localhost) with user, password and database "ds", "ds", "dstest".
 */
public class DataSourceTest {

    @TempDir
    static Path dir;

    static final int USER = DataSourceConfigurationManager.SCOPE_APPLICATION;

    @BeforeAll
    static void setUp() {
        System.setProperty( "user.home", dir.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
        ReportEnvironment.initialize();
    }

    /** A data source configuration saved in the user scope. */
    static DataSourceConfig config( String name, String databaseClass, String driver, String url ) {
        DataSourceConfig dc = DataSourceConfigurationManager.createConfiguration( name, USER );
        if( databaseClass != null ) {
            dc.setDatabaseClassName( databaseClass );
        }
        if( driver != null ) {
            dc.setDriverClassName( driver );
            dc.setUrl( url );
            dc.setUser( "ds" );
            dc.setPassword( "ds" );
            dc.setSavePassword( true );
        }
        DataSourceConfigurationManager.save( dc, USER );
        return dc;
    }

    /** A report with one detail line of the given fields, saved, loaded and rendered to CSV with the prompts name=value. */
    static String render( ReportEngine e, String table, String[] columns, String... prompts ) throws Exception {
        ReportDatabase fields = e.getFields();
        for( int i = 0; i < columns.length; i++ ) {
            e.getArea( 2 ).getSection( 0 ).createDataField( fields.findDatabaseField( columns[i].indexOf( '.' ) < 0 ? table + '.' + columns[i] : columns[i] ), i * 3000, 0, 3000, 240 );
        }
        File rpt = Files.createTempFile( dir, "report", ".rpt" ).toFile();
        ReportFactory.saveReport( rpt, e );
        Engine engine = new Engine( "csv" );
        engine.setReportFile( rpt.toURI().toURL() );
        engine.setLocale( Locale.US );
        for( int i = 0; i < prompts.length; i += 2 ) {
            engine.setPrompt( prompts[i], prompts[i + 1] );
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.setDocumentOutput( new DocumentOutputStream( out, false ) );
        engine.execute();
        engine.getPageCount();
        return new String( out.toByteArray(), StandardCharsets.UTF_8 ).trim().replace( "\r", "" );
    }

    static boolean reachable( String host, int port ) {
        try( Socket s = new Socket() ) {
            s.connect( new InetSocketAddress( host, port ), 2000 );
            return true;
        } catch( Exception e ) {
            return false;
        }
    }

    /**
     * Fills the table ds_items of a database server, then reads it into a report by table and by a query with two
     * prompts; the prompt values reach the database as parameters, so a quote in a value is just a character.
     */
    static void jdbc( String name, String driver, String url ) throws Exception {
        try( Connection con = DriverManager.getConnection( url, "ds", "ds" ); Statement st = con.createStatement() ) {
            st.execute( "DROP TABLE IF EXISTS ds_items" );
            st.execute( "CREATE TABLE ds_items (name VARCHAR(40), qty INTEGER)" );
            try( PreparedStatement insert = con.prepareStatement( "INSERT INTO ds_items VALUES (?, ?)" ) ) {
                for( Object[] row : new Object[][] { { "apple", 3 }, { "it's", 5 }, { "pear", 7 }, { "plum", 9 } } ) {
                    insert.setString( 1, (String)row[0] );
                    insert.setInt( 2, (Integer)row[1] );
                    insert.executeUpdate();
                }
            }
            st.execute( "DROP TABLE IF EXISTS ds_kinds" );
            st.execute( "CREATE TABLE ds_kinds (name VARCHAR(40), title VARCHAR(40))" );
            st.execute( "INSERT INTO ds_kinds VALUES ('pear', 'Pome'), ('plum', 'Drupe')" );
        }
        config( name, null, driver, url );

        ReportEngine e = ReportFactory.createReport( "csv" );
        TableSource table = e.getDataSources().getOrCreateConnection( name ).addTableWithAlias( "ds_items", "items" );
        table.refresh();
        assertEquals( Arrays.asList( "name", "qty" ), Arrays.asList( e.getDataSources().getColumnNames( "items" ) ) );
        assertEquals( "\"apple\",\"3.00\"\n\"it's\",\"5.00\"\n\"pear\",\"7.00\"\n\"plum\",\"9.00\"", render( e, "items", new String[] { "name", "qty" } ) );

        e = ReportFactory.createReport( "csv" );
        e.getFields().addPromptField( "MinQty", "MinQty", ReportField.NUMBER );
        e.getFields().addPromptField( "Skip", "Skip", ReportField.STRING );
        e.getDataSources().getOrCreateConnection( name ).addSqlTable( "q", "SELECT name, qty * 2 AS doubled FROM ds_items WHERE qty > {?MinQty} AND name <> {?Skip} ORDER BY name" );
        assertEquals( "\"pear\",\"14.00\"\n\"plum\",\"18.00\"", render( e, "q", new String[] { "name", "doubled" }, "MinQty", "4", "Skip", "it's" ) );

        // two tables joined: the SQL names each column once with its alias
        e = ReportFactory.createReport( "csv" );
        Datasource source = e.getDataSources().getOrCreateConnection( name );
        source.addTableWithAlias( "ds_items", "items" ).refresh();
        source.addTableWithAlias( "ds_kinds", "b" ).refresh();
        e.getDataSources().addJoin( "items", "name", "b", "name", DatabaseTables.JOINTYPE_INNER, DatabaseTables.LINK_TYPE_EQ );
        assertEquals( "\"pear\",\"7.00\",\"Pome\"\n\"plum\",\"9.00\",\"Drupe\"", render( e, "items", new String[] { "name", "qty", "b.title" } ) );
    }

    @Test
    void postgresql() throws Exception {
        String host = System.getProperty( "ds.pg.host", "localhost" );
        assumeTrue( reachable( host, 5432 ), "PostgreSQL not reachable on " + host );
        jdbc( "pg", "org.postgresql.Driver", "jdbc:postgresql://" + host + ":5432/dstest" );

        // the same table in a process on the README's class path, which holds no test scope
        Path fresh = Files.createDirectories( dir.resolve( "readme" ) );
        Process p = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-cp",
                        "target/test-classes" + File.pathSeparator + "target/classes" + File.pathSeparator + "target/lib/*", DataSourceTest.class.getName(),
                        fresh.toString(), "jdbc:postgresql://" + host + ":5432/dstest" ).redirectErrorStream( true ).start();
        String out = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).replace( "\r", "" );
        assertEquals( 0, p.waitFor() );
        assertTrue( out.contains( "\n\"apple\",\"3.00\"\n\"it's\",\"5.00\"\n\"pear\",\"7.00\"\n\"plum\",\"9.00\"\n" ), out );
    }

    @Test
    void mariadb() throws Exception {
        String host = System.getProperty( "ds.maria.host", "localhost" );
        assumeTrue( reachable( host, 3306 ), "MariaDB not reachable on " + host );
        jdbc( "maria", "org.mariadb.jdbc.Driver", "jdbc:mariadb://" + host + ":3306/dstest" );
    }

    /**
     * The dialects that the database factory loads by the product name of the database write the SQL of a report on
     * two joined tables with a record selection, each in its own syntax; the connection is one to PostgreSQL that
     * names another product.
     */
    @Test
    void dialects() throws Exception {
        String host = System.getProperty( "ds.pg.host", "localhost" );
        assumeTrue( reachable( host, 5432 ), "PostgreSQL not reachable on " + host );
        config( "Dialects", null, "org.postgresql.Driver", "jdbc:postgresql://" + host + ":5432/dstest" ).setSupportsSQL92( false );
        String where = " WHERE items.name=b.name(+) AND ((((items.name || '-') || b.title) = 'pear-Pome'))";
        Map<String, String> expected = Map.of( "Oracle", "OuterJoinDialect: SELECT items.name, items.qty, b.title, b.name FROM shop.items items, shop.kinds b" + where,
                        "Informix Dynamic Server", "InformixDialect: SELECT items.name, items.qty, b.title, b.name FROM items items, kinds b WHERE items.name = b.name AND ((items.name||'-'||b.title = 'pear-Pome'))",
                        "Microsoft SQL Server", "SqlServerDialect: SELECT items.name, items.qty, b.title, b.name FROM shop.items items, shop.kinds b WHERE items.name = b.name AND ((((items.name || N'-') || b.title) = N'pear-Pome'))",
                        "DB2/LINUXX8664", "Db2SqlDialect: SELECT items.name, items.qty, b.title, b.name FROM shop.items items, shop.kinds b WHERE items.name = b.name AND ((items.name concat '-' concat b.title = 'pear-Pome'))" );
        for( Map.Entry<String, String> product : expected.entrySet() ) {
            Connection pg = DriverManager.getConnection( "jdbc:postgresql://" + host + ":5432/dstest", "ds", "ds" );
            DatabaseMetaData meta = (DatabaseMetaData)Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
                            ( p, m, args ) -> m.getName().equals( "getDatabaseProductName" ) ? product.getKey() : m.invoke( pg.getMetaData(), args ) );
            Connection con = (Connection)Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { Connection.class },
                            ( p, m, args ) -> m.getName().equals( "getMetaData" ) ? meta : m.invoke( pg, args ) );
            ReportEngine e = ReportFactory.createReport( "csv" );
            Datasource ds = e.getDataSources().getOrCreateConnection( "Dialects" );
            TableSource items = ds.addTableWithAlias( "shop.items", "items" );
            items.addColumn( "name", ReportField.STRING );
            items.addColumn( "qty", ReportField.NUMBER );
            TableSource kinds = ds.addTableWithAlias( "shop.kinds", "b" );
            kinds.addColumn( "name", ReportField.STRING );
            kinds.addColumn( "title", ReportField.STRING );
            e.getDataSources().addJoin( "items", "name", "b", "name", DatabaseTables.JOINTYPE_LEFT_OUTER, DatabaseTables.LINK_TYPE_EQ );
            for( String field : new String[] { "items.name", "items.qty", "b.title" } ) {
                e.getArea( 2 ).getSection( 0 ).createDataField( e.getFields().findDatabaseField( field ), 0, 0, 3000, 240 );
            }
            e.setRecordSelection( "{items.name} + '-' + {b.title} = 'pear-Pome'" );
            ds.setConnection( con );
            assertEquals( product.getValue(), ds.getDataFactory().getClass().getSimpleName() + ": " + ds.toSql( true ) );
        }
    }

    /** A link removed from a join whose source column also takes part in an earlier link leaves the other links as they were. */
    @Test
    void removedJoinLink() throws Exception {
        String host = System.getProperty( "ds.pg.host", "localhost" );
        assumeTrue( reachable( host, 5432 ), "PostgreSQL not reachable on " + host );
        config( "Links", null, "org.postgresql.Driver", "jdbc:postgresql://" + host + ":5432/dstest" );
        ReportEngine e = ReportFactory.createReport( "csv" );
        Datasource ds = e.getDataSources().getOrCreateConnection( "Links" );
        TableSource items = ds.addTableWithAlias( "ds_items", "items" );
        items.addColumn( "name", ReportField.STRING );
        items.addColumn( "qty", ReportField.NUMBER );
        TableSource kinds = ds.addTableWithAlias( "ds_kinds", "b" );
        kinds.addColumn( "name", ReportField.STRING );
        kinds.addColumn( "title", ReportField.STRING );
        Join join = e.getDataSources().addJoin( "items", "name", "b", "name", DatabaseTables.JOINTYPE_INNER, DatabaseTables.LINK_TYPE_EQ );
        join.addLink( "qty", "title", DatabaseTables.LINK_TYPE_EQ );
        join.addLink( "name", "title", DatabaseTables.LINK_TYPE_EQ );
        join.removeLink( 2 );
        e.getArea( 2 ).getSection( 0 ).createDataField( e.getFields().findDatabaseField( "b.title" ), 0, 0, 3000, 240 );
        assertEquals( "SELECT items.name, items.qty, b.title, b.name FROM (ds_items items INNER JOIN ds_kinds b ON items.name = b.name AND items.qty = b.title)", ds.toSql( true ) );
    }

    /** A table linked to none stands before the parenthesised join of two linked tables, outside its parentheses. */
    @Test
    void unlinkedTableBesideJoin() throws Exception {
        String host = System.getProperty( "ds.pg.host", "localhost" );
        assumeTrue( reachable( host, 5432 ), "PostgreSQL not reachable on " + host );
        config( "Unlinked", null, "org.postgresql.Driver", "jdbc:postgresql://" + host + ":5432/dstest" );
        ReportEngine e = ReportFactory.createReport( "csv" );
        Datasource ds = e.getDataSources().getOrCreateConnection( "Unlinked" );
        ds.addTableWithAlias( "ds_kinds", "k" ).addColumn( "title", ReportField.STRING );
        ds.addTableWithAlias( "ds_items", "items" ).addColumn( "name", ReportField.STRING );
        ds.addTableWithAlias( "ds_kinds", "b" ).addColumn( "name", ReportField.STRING );
        e.getDataSources().addJoin( "items", "name", "b", "name", DatabaseTables.JOINTYPE_INNER, DatabaseTables.LINK_TYPE_EQ );
        e.getArea( 2 ).getSection( 0 ).createDataField( e.getFields().findDatabaseField( "k.title" ), 0, 0, 3000, 240 );
        assertEquals( "SELECT k.title, items.name, b.name FROM ds_kinds k, (ds_items items INNER JOIN ds_kinds b ON items.name = b.name)", ds.toSql( true ) );
    }

    /**
     * A configuration is created, saved, exported and loaded again by name; its connection test passes, and fails
     * with a wrong password; a report names a configuration that does not exist is an error.
     */
    @Test
    void configurationByName() throws Exception {
        String host = System.getProperty( "ds.pg.host", "localhost" );
        DataSourceConfig dc = config( "Sales", null, "org.postgresql.Driver", "jdbc:postgresql://" + host + ":5432/dstest" );
        assertEquals( "Sales (1)", DataSourceConfigurationManager.createConfiguration( "Sales", USER ).getConfigurationName() );
        File xml = dir.resolve( "datasources.xml" ).toFile();
        DataSourceConfigurationManager.exportConfigurations( new DataSourceConfig[] { dc }, xml );
        DataSourceConfigurationManager.remove( "Sales", USER );
        assertFalse( DataSourceConfigurationManager.exists( "Sales" ) );
        DataSourceConfigurationManager.loadConfigurations( USER, xml );
        DataSourceConfig loaded = DataSourceConfigurationManager.getConfiguration( "Sales", USER );
        assertEquals( dc.getUrl(), loaded.getUrl() );
        assertEquals( "ds", loaded.getUser() );
        assertThrows( ReportException.class, () -> ReportFactory.createReport( "csv" ).getDataSources().getOrCreateConnection( "NoSuchSource" ) );
        assumeTrue( reachable( host, 5432 ), "PostgreSQL not reachable on " + host );
        loaded.validate();
        loaded.setPassword( "wrong" );
        assertThrows( SQLException.class, loaded::validate );
    }

    /** A bean of the data source of Java beans: its properties are the columns. */
    public static class Item implements Serializable {
        private final String name;

        private final int qty;

        public Item( String name, int qty ) {
            this.name = name;
            this.qty = qty;
        }

        public String getName() {
            return name;
        }

        public int getQty() {
            return qty;
        }
    }

    /** The manager of the beans, called by the bean data source in this process. */
    public static class Items implements BeanDataSourceManager {
        @Override
        public String[] getClassNames( String user, String password ) {
            return new String[] { Item.class.getName() };
        }

        @Override
        public List getBeanData( String beanClassName, String user, String password ) {
            return Arrays.asList( new Item( "nut", 2 ), new Item( "bolt", 4 ) );
        }

        @Override
        public List getBeanDataWithParameter( String beanClassName, String beanParameter, String user, String password ) {
            return getBeanData( beanClassName, user, password );
        }

        @Override
        public void destroy() {
        }
    }

    @Test
    void javaBeans() throws Exception {
        DataSourceConfig dc = config( "Beans", "com.inet.report.BeanDataSource", null, null );
        dc.setProperty( BeanDataSourceManager.SERVLET_PATH, "-" );
        dc.setProperty( BeanDataSourceManager.BEAN_DATA_SOURCE_MANAGER, Items.class.getName() );
        DataSourceConfigurationManager.save( dc, USER );
        ReportEngine e = ReportFactory.createReport( "csv" );
        TableSource table = e.getDataSources().getOrCreateConnection( "Beans" ).addTableWithAlias( Item.class.getName(), "item" );
        table.addColumn( "name", ReportField.STRING );
        table.addColumn( "qty", ReportField.NUMBER );
        assertEquals( "\"nut\",\"2.00\"\n\"bolt\",\"4.00\"", render( e, "item", new String[] { "name", "qty" } ) );
    }

    /** A column that the loaded report only sorts on is read as well, so the beans come sorted by it: qty 4 before 2. */
    @Test
    void javaBeansSortedByUnprintedColumn() throws Exception {
        DataSourceConfig dc = config( "SortedBeans", "com.inet.report.BeanDataSource", null, null );
        dc.setProperty( BeanDataSourceManager.SERVLET_PATH, "-" );
        dc.setProperty( BeanDataSourceManager.BEAN_DATA_SOURCE_MANAGER, Items.class.getName() );
        DataSourceConfigurationManager.save( dc, USER );
        ReportEngine e = ReportFactory.createReport( "csv" );
        TableSource table = e.getDataSources().getOrCreateConnection( "SortedBeans" ).addTableWithAlias( Item.class.getName(), "item" );
        table.addColumn( "name", ReportField.STRING );
        table.addColumn( "qty", ReportField.NUMBER );
        e.getFields().addSortField( e.getFields().findDatabaseField( "item.qty" ), 1 );
        assertEquals( "\"bolt\"\n\"nut\"", render( e, "item", new String[] { "name" } ) );
    }

    /** A manager on the server only: made outside a request of the TransferServlet, it refuses. Its rows are the password and the URL it got. */
    public static class ServedItems extends Items {
        public ServedItems() throws InstantiationException {
            if( RequestContext.getHttpServletRequest() == null ) {
                throw new InstantiationException( "served by the TransferServlet only" );
            }
        }

        @Override
        public List getBeanData( String beanClassName, String user, String password ) {
            return Arrays.asList( new Item( password, 1 ), new Item( RequestContext.getHttpServletRequest().getQueryString(), 2 ) );
        }
    }

    /** The beans of a manager that the TransferServlet of the report server serves: the password reaches it, and not by the URL. */
    @Test
    void javaBeansByServlet() throws Exception {
        ReportListener listener = new ReportListener( new ConnectorSettings( true, true, "127.0.0.1" ) );
        try {
            DataSourceConfig dc = config( "ServedBeans", "com.inet.report.BeanDataSource", null, null );
            dc.setProperty( BeanDataSourceManager.SERVLET_PATH, "http://127.0.0.1:" + listener.getPort() + "/TransferServlet" );
            dc.setProperty( BeanDataSourceManager.BEAN_DATA_SOURCE_MANAGER, ServedItems.class.getName() );
            dc.setUser( "ds" );
            dc.setPassword( "pass word" );
            dc.setSavePassword( true );
            DataSourceConfigurationManager.save( dc, USER );
            ReportEngine e = ReportFactory.createReport( "csv" );
            TableSource table = e.getDataSources().getOrCreateConnection( "ServedBeans" ).addTableWithAlias( Item.class.getName(), "item" );
            table.addColumn( "name", ReportField.STRING );
            table.addColumn( "qty", ReportField.NUMBER );
            String rows = render( e, "item", new String[] { "name", "qty" } );
            assertTrue( rows.startsWith( "\"pass word\",\"1.00\"\n\"" ) && rows.contains( "method_name=" ), rows );
            assertFalse( rows.contains( "pass+word" ) || rows.contains( "password" ), rows );
        } finally {
            listener.stop();
        }
    }

    /** The rows of an IIS log file: the columns of its #Fields line, one row a line. */
    @Test
    void iisLogFile() throws Exception {
        Path logs = Files.createDirectories( dir.resolve( "logs" ) );
        Files.writeString( logs.resolve( "ex1.log" ), "#Software: Microsoft Internet Information Services 10.0\n#Version: 1.0\n"
                        + "#Fields: time c-ip cs-method cs-uri-stem sc-status\n00:14:23 127.0.0.1 GET /index.html 200\n"
                        + "00:14:25 127.0.0.1 GET /missing.gif 404\n" );
        DataSourceConfig dc = config( "Logs", "com.inet.report.LogFileSource", null, null );
        dc.setCatalog( logs.toString() );
        DataSourceConfigurationManager.save( dc, USER );
        ReportEngine e = ReportFactory.createReport( "csv" );
        TableSource table = e.getDataSources().getOrCreateConnection( "Logs" ).addTableWithAlias( "ex1.log", "log" );
        table.addColumn( "cs-uri-stem", ReportField.STRING );
        table.addColumn( "sc-status", ReportField.STRING );
        assertEquals( "\"/index.html\",\"200\"\n\"/missing.gif\",\"404\"", render( e, "log", new String[] { "cs-uri-stem", "sc-status" } ) );
    }

    /** The SQL of a data source read from a core file, asked for before the run, leaves the run to load the file's rows. */
    @Test
    void coreFileAfterSql() throws Exception {
        config( "Core", "com.inet.report.PropertyCacheSupport", null, null );
        ReportEngine e = ReportFactory.createReport( "csv" );
        e.getDataSources().getOrCreateConnection( "Core" );
        File rpt = dir.resolve( "sql.rpt" ).toFile();
        ReportFactory.saveReport( rpt, e );
        try( DataOutputStream out = new DataOutputStream( new FileOutputStream( dir.resolve( "0.rsql.rpt" ).toFile() ) ) ) {
            out.writeInt( 1 ); // names, then rows of one value each
            out.writeUTF( "word" );
            out.writeInt( 2 );
            out.writeInt( 1 );
            for( String word : new String[] { "one", "two" } ) {
                out.write( 8 );
                out.writeUTF( word );
            }
            out.writeInt( 0 );
        }
        Engine engine = new Engine( "csv" );
        engine.setReportFile( rpt.toURI().toURL() );
        assertEquals( "", engine.getDataSources().getConnection( 0 ).toSql( false ) );
        engine.execute();
        engine.getPageCount();
        assertEquals( "[[one], [two]]", Arrays.deepToString( engine.getDataRows() ) );
    }

    /** A report on one table of a file data source, with the columns the data source reads from the file. */
    static String fileReport( String name, String databaseClass, String file, String table ) throws Exception {
        DataSourceConfig dc = config( name, databaseClass, null, null );
        dc.setProperty( "file", file );
        DataSourceConfigurationManager.save( dc, USER );
        ReportEngine e = ReportFactory.createReport( "csv" );
        Datasource ds = e.getDataSources().getOrCreateConnection( name );
        Map<String, ?> tables = ds.getDataFactory().getTableNames( ds, null );
        assertTrue( tables.containsKey( table ), tables.toString() );
        ds.addTableWithAlias( table, "t" ).refresh();
        String[] columns = e.getDataSources().getColumnNames( "t" );
        return Arrays.toString( columns ) + Arrays.toString( e.getDataSources().getColumnTypes( "t" ) ) + '\n' + render( e, "t", columns );
    }

    /** XML from a file and JSON from a server on localhost: the nodes with values are the tables, their values typed columns. */
    @Test
    void xmlAndJsonByUrl() throws Exception {
        Path xml = dir.resolve( "shop.xml" );
        Files.writeString( xml, "<?xml version=\"1.0\"?><shop><item><name>apple</name><qty>3</qty><day>2024-03-05</day></item>"
                        + "<item><name>pear</name><qty>5.5</qty><day>2024-04-01</day></item></shop>" );
        assertEquals( "[name, qty, day][11, 6, 9]\n\"apple\",\"3.00\",\"3/5/24\"\n\"pear\",\"5.50\",\"4/1/24\"",
                        fileReport( "Xml", "com.inet.report.h.source.UrlXmlReaderFactory", xml.toUri().toString(), "shop.item" ) );

        HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        server.createContext( "/shop.json", exchange -> {
            byte[] body = "{\"item\":[{\"name\":\"Äpfel\",\"qty\":3},{\"name\":\"pear\",\"qty\":5.5}]}".getBytes( StandardCharsets.ISO_8859_1 );
            exchange.getResponseHeaders().add( "Content-Type", "application/json; charset=\"ISO-8859-1\"" );
            exchange.sendResponseHeaders( 200, body.length );
            try( OutputStream out = exchange.getResponseBody() ) {
                out.write( body );
            }
        } );
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/shop.json";
            assertEquals( "[name, qty][11, 6]\n\"Äpfel\",\"3.00\"\n\"pear\",\"5.50\"", fileReport( "Json", "com.inet.report.h.source.UrlParserFactory", url, "json.item" ) );
        } finally {
            server.stop( 0 );
        }
    }

    /** A CSV file: its delimiter and header row are found, the column types come from the values (a decimal comma too). */
    @Test
    void csvFile() throws Exception {
        Path csv = dir.resolve( "items.csv" );
        Files.writeString( csv, "name;qty;day\napple;3;2024-03-05\n\"pear; ripe\";5,5;2024-04-01\n" );
        assertEquals( "[name, qty, day][11, 6, 9]\n\"apple\",\"3.00\",\"3/5/24\"\n\"pear; ripe\",\"5.50\",\"4/1/24\"",
                        fileReport( "Csv", "com.inet.report.csv.CsvDataSource", csv.toString(), "items.csv" ) );
    }

    /** A CSV file with a doubled quote inside a quoted field and an empty quoted field. */
    @Test
    void csvFileQuotes() throws Exception {
        Path csv = dir.resolve( "quotes.csv" );
        Files.writeString( csv, "name;note\n\"12\"\" pipe\";\"\"\nnut;x\n" );
        assertEquals( "[name, note][11, 11]\n\"12\"\" pipe\",\"\"\n\"nut\",\"x\"",
                        fileReport( "CsvQuotes", "com.inet.report.csv.CsvDataSource", csv.toString(), "quotes.csv" ) );
    }

    /** A CSV file of text only whose first row is data, as its first value occurs again further down its column. */
    @Test
    void csvFileTextFirstRowRepeated() throws Exception {
        Path csv = dir.resolve( "fruits.csv" );
        Files.writeString( csv, "fruit;color\nfig;green\nfruit;yellow\n" );
        assertEquals( "[String, String2][11, 11]\n\"fruit\",\"color\"\n\"fig\",\"green\"\n\"fruit\",\"yellow\"",
                        fileReport( "CsvFruits", "com.inet.report.csv.CsvDataSource", csv.toString(), "fruits.csv" ) );
    }

    /** A CSV file in a process that has run no report yet: the data source has its file data factory. */
    @Test
    void csvFileInNewProcess() throws Exception {
        Path csv = Files.createDirectories( dir.resolve( "fresh" ) ).resolve( "items.csv" );
        Files.writeString( csv, "name;qty\napple;3\n" );
        Process p = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-cp", System.getProperty( "java.class.path" ),
                        DataSourceTest.class.getName(), csv.getParent().toString(), csv.toString() ).redirectErrorStream( true ).start();
        String out = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).replace( "\r", "" );
        assertEquals( 0, p.waitFor() );
        assertTrue( out.contains( "\n[name, qty][11, 6]\n\"apple\",\"3.00\"\n" ), out );
    }

    /**
     * The reports of {@link #csvFileInNewProcess()} and {@link #postgresql()} in a new process: its only start of the
     * engine is the data source's.
     *
     * @param args the folder of the process, then the CSV file or the JDBC URL of PostgreSQL
     */
    public static void main( String[] args ) throws Exception {
        dir = Path.of( args[0] );
        System.setProperty( "user.home", dir.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
        if( args[1].startsWith( "jdbc:" ) ) {
            config( "pg", null, "org.postgresql.Driver", args[1] );
            ReportEngine e = ReportFactory.createReport( "csv" );
            e.getDataSources().getOrCreateConnection( "pg" ).addTableWithAlias( "ds_items", "items" ).refresh();
            System.out.println( render( e, "items", new String[] { "name", "qty" } ) );
        } else {
            System.out.println( fileReport( "Csv", "com.inet.report.csv.CsvDataSource", args[1], "items.csv" ) );
        }
        System.exit( 0 );
    }

    /** Data set by the program replaces the rows of the report's data source. */
    @Test
    void inMemoryData() throws Exception {
        ReportEngine e = ReportFactory.createReport( "csv" );
        config( "Memory", "com.inet.report.LogFileSource", null, null );
        TableSource table = e.getDataSources().getOrCreateConnection( "Memory" ).addTableWithAlias( "none.log", "m" );
        table.addColumn( "word", ReportField.STRING );
        table.addColumn( "count", ReportField.NUMBER );
        File rpt = dir.resolve( "memory.rpt" ).toFile();
        e.getArea( 2 ).getSection( 0 ).createDataField( e.getFields().findDatabaseField( "m.word" ), 0, 0, 3000, 240 );
        e.getArea( 2 ).getSection( 0 ).createDataField( e.getFields().findDatabaseField( "m.count" ), 3000, 0, 3000, 240 );
        ReportFactory.saveReport( rpt, e );
        Engine engine = new Engine( "csv" );
        engine.setReportFile( rpt.toURI().toURL() );
        engine.setLocale( Locale.US );
        engine.setData( new String[] { "word", "count" }, new Object[][] { { "one", 1 }, { "two", 2 } } );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.setDocumentOutput( new DocumentOutputStream( out, false ) );
        engine.execute();
        engine.getPageCount();
        assertEquals( "\"one\",\"1.00\"\n\"two\",\"2.00\"", new String( out.toByteArray(), StandardCharsets.UTF_8 ).trim().replace( "\r", "" ) );
    }
}
