package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigHub;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.plugin.PluginDescriptor;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.PluginManager;
import com.inet.problemfinder.Problem;
import com.inet.problemfinder.ProblemFinder;
import com.inet.report.jsonrpc.JsonRequest;
import com.inet.report.jsonrpc.JsonResponse;
import com.inet.report.jsonrpc.JsonRpcCommand;
import com.inet.report.jsonrpc.JsonRpcHandler;
import com.inet.report.permission.AccessCheckedReport;
import com.inet.report.permission.ReportLocationValidator;
import com.inet.report.plugin.ReportPlugin;

/**
 * The server side of the reporting: the plug-in loader, the configuration tools, the report servlets, the design
 * checks and the small generators, each from its own start.
 */
public class ReportServerSideTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void ownHome() {
        System.setProperty( "user.home", home.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", home.resolve( "prefs" ).toString() );
    }

    /** The output and exit code of one run. */
    record Run( int exit, String out ) {
    }

    /** Runs a main class in the folder, with its own home and preferences there. */
    static Run run( Path dir, boolean headless, String main, String... args ) throws Exception {
        List<String> cmd = new ArrayList<>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(),
                        "-Djava.awt.headless=" + headless, "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ),
                        "-cp", System.getProperty( "java.class.path" ), main ) );
        cmd.addAll( List.of( args ) );
        Process p = new ProcessBuilder( cmd ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        String out = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertTrue( p.waitFor( 60, TimeUnit.SECONDS ), main + " did not end" );
        return new Run( p.exitValue(), out );
    }

    /** The entry point of the plug-in zips the loader test makes. */
    @PluginInfo( id = "demo", version = "1" )
    public static class Demo implements PluginEntryPoint {
        @Override
        public void addListener( PluginManager manager ) {
            manager.addExtension( Runnable.class, () -> System.out.println( "extension of demo ran" ) );
        }

        @Override
        public void removeListener( PluginManager manager ) {
            manager.getExtensions( Runnable.class ).forEach( Runnable::run );
        }

        @Override
        public void reset() {
        }

        @Override
        public void restart() {
        }
    }

    static void pluginZip( Path zip, String properties ) throws Exception {
        String cls = Demo.class.getName().replace( '.', '/' ) + ".class";
        try( ZipOutputStream out = new ZipOutputStream( Files.newOutputStream( zip ) ) ) {
            out.putNextEntry( new ZipEntry( "plugin.properties" ) );
            out.write( ( properties + "\nentrypoint=" + Demo.class.getName() + '\n' ).getBytes( StandardCharsets.ISO_8859_1 ) );
            out.putNextEntry( new ZipEntry( "server.jar" ) );
            java.io.ByteArrayOutputStream jar = new java.io.ByteArrayOutputStream();
            try( ZipOutputStream jarOut = new ZipOutputStream( jar ); InputStream in = Demo.class.getClassLoader().getResourceAsStream( cls ) ) {
                jarOut.putNextEntry( new ZipEntry( cls ) );
                in.transferTo( jarOut );
            }
            out.write( jar.toByteArray() );
        }
    }

    /** com.inet.Main loads the plug-in zips of ./plugins: one it accepts, one needing a newer server, one lacking a dependency. */
    @Test
    void mainLoadsPluginsFolder( @TempDir Path dir ) throws Exception {
        Files.createDirectory( dir.resolve( "plugins" ) );
        pluginZip( dir.resolve( "plugins/demo.zip" ), "id=demo\nversion=1\nrequiredServerVersion=14" );
        pluginZip( dir.resolve( "plugins/future.zip" ), "id=future\nversion=1\nrequiredServerVersion=15" );
        pluginZip( dir.resolve( "plugins/needy.zip" ), "id=needy\nversion=1\ndependencies=absent" );
        Run run = run( dir, true, "com.inet.Main" );
        assertEquals( 0, run.exit(), run.out() );
        assertTrue( run.out().contains( "Plugin 'future' can not be used since it requires at leaste server version 15" ), run.out() );
        assertTrue( run.out().contains( "Plugin 'needy' can not be used due to missing dependency: 'absent'" ), run.out() );
        assertTrue( run.out().contains( "extension of demo ran" ), run.out() );
        assertTrue( run.out().contains( "1 plugin available." ), run.out() );
    }

    /** The design checks report an empty formula, an element out of its section and a font higher than its element. */
    @Test
    void designChecks() throws Exception {
        ReportEngine engine = ReportFactory.createReport( "pdf" );
        engine.getFields().addFormulaField( "empty", "", 0 );
        ReportContainer header = engine.getArea( 0 ).getSection( 0 );
        header.setHeight( 1000 );
        header.createSignatureBlock( 9000, 0, 5000, 300 ).addParagraph().addText( "wide" ).setFontSizeTwips( 200 );
        header.createSignatureBlock( 0, 400, 2000, 20 ).addParagraph().addText( "low" ).setFontSizeTwips( 240 );
        TextElement2 fine = header.createSignatureBlock( 0, 600, 2000, 300 );
        fine.addParagraph().addText( "fine" ).setFontSizeTwips( 200 );
        ReportContainer hidden = engine.getArea( 1 ).getSection( 0 );
        hidden.setAutoSize( true );
        hidden.createSignatureBlock( 9000, 0, 5000, 300 ).addParagraph().addText( "hidden" ).setFontSizeTwips( 200 );

        ProblemFinder finder = ProblemFinder.getInstance();
        finder.clearAll();
        assertTrue( finder.check( engine, ProblemFinder.FLAG_ALL ) );
        Map<String, List<String>> found = finder.getWarningList().stream().collect( Collectors.groupingBy(
                        p -> p.getRule().getClass().getSimpleName(), Collectors.mapping( p -> p.getSeverity() + " " + p.getMessage(), Collectors.toList() ) ) );
        assertEquals( List.of( "warning The formula field empty is empty." ), found.get( "FormulaEmptyRule" ), found.toString() );
        assertEquals( List.of( "info Text \"hidden\" reaches out of its section.", "warning Text \"wide\" reaches out of its section." ),
                      found.get( "OutOfSectionRule" ).stream().sorted().toList(), found.toString() );
        assertEquals( List.of( "warning The font of Text \"low\" is higher than the element." ), found.get( "FontHeightRule" ), found.toString() );
        for( Problem problem : finder.getWarningList() ) {
            assertFalse( problem.getSource() == fine, problem.getMessage() );
        }
    }

    /** StandaloneConfigLauncher on the command line: import, list, export, a refused and a forced import, a data source. */
    @Test
    void configLauncherCommandLine( @TempDir Path dir ) throws Exception {
        Files.writeString( dir.resolve( "in.properties" ), "listener.port=9123\n" );
        Run first = run( dir, true, "com.inet.report.StandaloneConfigLauncher", "-importConfig", "User/cfg", "in.properties", "-listConfigurations",
                         "-exportConfig", "User/cfg", "out.properties" );
        assertTrue( first.out().contains( "The configuration \"cfg\" was successfully imported into the scope \"User\"" ), first.out() );
        assertTrue( first.out().matches( "(?s).*User Scope\\s+-+\\s+cfg\\s.*" ), first.out() );
        assertTrue( Files.readString( dir.resolve( "out.properties" ) ).contains( "listener.port=9123" ) );

        Files.writeString( dir.resolve( "ds.xml" ), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DataSourceConfigurations>\n"
                        + "  <DataSourceConfiguration name=\"sales\">\n    <property name=\"url\" value=\"jdbc:h2:mem:sales\"/>\n"
                        + "    <property name=\"driverClassName\" value=\"org.h2.Driver\"/>\n  </DataSourceConfiguration>\n</DataSourceConfigurations>\n" );
        Files.writeString( dir.resolve( "in.properties" ), "listener.port=9124\n" );
        Run second = run( dir, true, "com.inet.report.StandaloneConfigLauncher", "-importConfig", "User/cfg", "in.properties", "-forceImportConfig",
                          "User/cfg", "in.properties", "-importDatasource", "User", "ds.xml", "-exportConfig", "User/cfg", "out.properties", "-importConfig", "Nowhere/x", "in.properties" );
        assertTrue( second.out().contains( "A configuration with the name \"cfg\" already exists" ), second.out() );
        assertTrue( second.out().contains( "Deleting old configuration at User/cfg" ), second.out() );
        assertTrue( second.out().contains( "Only the import to scope \"User\" or \"System\" is possible." ), second.out() );
        assertTrue( Files.readString( dir.resolve( "out.properties" ) ).contains( "listener.port=9124" ) );
    }

    /** A JSON-RPC command that answers with its parameter. */
    static class Echo extends JsonRpcHandler {
        Echo() {
            super( new JsonTypeResolver() );
        }

        @Override
        public String getCommand() {
            return "echo";
        }

        @Override
        protected JsonResponse process( HttpServletRequest req, JsonRequest jsonIn ) {
            return jsonIn.success( jsonIn.getParams() );
        }
    }

    /** The reporting plug-in with a JSON-RPC command beside it. */
    @PluginInfo( id = "reporting", version = "14" )
    public static class Reporting extends ReportPlugin {
        @Override
        public void addListener( PluginManager manager ) {
            super.addListener( manager );
            manager.addExtension( JsonRpcCommand.class, new Echo() );
        }
    }

    /** The servlets of the reporting plug-in in the report server's listener on localhost. */
    @Test
    void reportServletsOnLocalhost( @TempDir Path dir ) throws Exception {
        Files.writeString( dir.resolve( "index.html" ), "<html><head></head><body>Reports</body></html>" );
        Files.writeString( dir.resolve( "style.css" ), "body { color: navy; }" );
        ReportEngine e = ReportFactory.createReport( "pdf" );
        TextElement2 text = e.getArea( 0 ).getSection( 0 ).createSignatureBlock( 0, 0, 8000, 1500 );
        text.addParagraph().addText( "Hello over HTTP" );
        String wrapped = "a paragraph long enough to wrap into a second line of the text element, which is eight thousand twips wide, in any font";
        text.addParagraph().addText( wrapped );
        text.addParagraph().addText( "Bye" );
        Path rpt = dir.resolve( "hello.rpt" );
        ReportFactory.saveReport( rpt.toFile(), e );
        ConfigHub.getInstance().getCurrent().put( "startpage.location", dir.toString() );
        PluginManager.getInstance().init( 14, PluginDescriptor.createDescriptor( new Reporting(), null ) );
        ReportListener listener = new ReportListener( new ConnectorSettings( true, true, "127.0.0.1" ) );
        try {
            String base = "http://127.0.0.1:" + listener.getPort();
            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<String> page = client.send( HttpRequest.newBuilder( URI.create( base + "/" ) ).build(), HttpResponse.BodyHandlers.ofString() );
            assertEquals( 200, page.statusCode() );
            assertTrue( page.body().contains( "<base href='" + base + "/startpage/'>" ) && page.body().contains( "Reports" ), page.body() );
            assertEquals( 404, client.send( HttpRequest.newBuilder( URI.create( base + "/client/none.js" ) ).build(), HttpResponse.BodyHandlers.ofString() ).statusCode() );
            HttpResponse<String> css = client.send( HttpRequest.newBuilder( URI.create( base + "/startpage/style.css" ) ).build(), HttpResponse.BodyHandlers.ofString() );
            assertEquals( "body { color: navy; }", css.body() );
            assertEquals( "text/css", css.headers().firstValue( "Content-Type" ).orElse( "" ) );
            HttpResponse<byte[]> pdf = client.send( HttpRequest.newBuilder( URI.create( base + "/?report=" + rpt.toUri() + "&export_fmt=pdf" ) ).build(), HttpResponse.BodyHandlers.ofByteArray() );
            assertEquals( "application/pdf", pdf.headers().firstValue( "Content-Type" ).orElse( "" ) );
            assertTrue( new String( pdf.body(), StandardCharsets.ISO_8859_1 ).startsWith( "%PDF-" ) && pdf.body().length > 1000, pdf.body().length + " bytes" );
            HttpResponse<String> viewer = client.send( HttpRequest.newBuilder( URI.create( base + "/?report=" + rpt.toUri() ) ).build(), HttpResponse.BodyHandlers.ofString() );
            assertTrue( viewer.body().contains( "<iframe id=\"page\"" ), viewer.body() );
            HttpResponse<String> html = client.send( HttpRequest.newBuilder( URI.create( base + "/?report=" + rpt.toUri() + "&page=1.html" ) ).build(), HttpResponse.BodyHandlers.ofString() );
            // each line in a paragraph of its own, in order: no <br> before or between them
            String lines = html.body().replaceAll( "<span[^>]*>|</span>|<p [^>]*>|\\R", "" ).replace( "</p>", " " );
            assertTrue( lines.contains( "\">Hello over HTTP " + wrapped + " Bye </div>" ), html.body() );
            HttpResponse<String> svg = client.send( HttpRequest.newBuilder( URI.create( base + "/?report=" + rpt.toUri() + "&export_fmt=svg" ) ).build(), HttpResponse.BodyHandlers.ofString() );
            assertEquals( "image/svg+xml", svg.headers().firstValue( "Content-Type" ).orElse( "" ) );
            assertTrue( svg.body().contains( ">Hello over HTTP</text>" ), svg.body() );

            Json json = new Json();
            HttpResponse<String> rpc = client.send( HttpRequest.newBuilder( URI.create( base + "/jsonrpc/echo" ) )
                            .POST( HttpRequest.BodyPublishers.ofString( json.toJson( new JsonRequest( "echo", "hello" ) ) ) ).build(), HttpResponse.BodyHandlers.ofString() );
            assertEquals( "hello", json.fromJson( new StringReader( rpc.body() ), JsonResponse.class, new JsonTypeResolver() ).getResult(), rpc.body() );
            HttpResponse<String> unknown = client.send( HttpRequest.newBuilder( URI.create( base + "/jsonrpc/none" ) ).POST( HttpRequest.BodyPublishers.ofString( "{}" ) ).build(),
                                                        HttpResponse.BodyHandlers.ofString() );
            assertEquals( "{\"error\":\"The command cannot be found: none\"}", unknown.body().trim() );

            HttpResponse<String> login = client.send( HttpRequest.newBuilder( URI.create( base + "/formlogin" ) ).build(), HttpResponse.BodyHandlers.ofString() );
            assertTrue( login.body().contains( "Do not call this URL directly." ), login.body() );
            login = client.send( HttpRequest.newBuilder( URI.create( base + "/formlogin?RequestPage=/" ) ).build(), HttpResponse.BodyHandlers.ofString() );
            assertTrue( login.body().contains( "Session lost." ), login.body() );
        } finally {
            listener.stop();
        }
    }

    /** A report location is accepted inside a repository entry only: no ".." leads out of it, and no longer host or folder name matches it. */
    @Test
    void reportLocationInRepository() throws Exception {
        ConfigHub.getInstance().getCurrent().put( "filelocation.enabled", "false" );
        ConfigHub.getInstance().getCurrent().put( "localhost.enabled", "false" );
        ConfigHub.getInstance().getCurrent().put( "repository", "http://reports.example/rpt;http://intranet.example" );
        try {
            ReportLocationValidator.checkLocation( new URL( "http://reports.example/rpt/a.rpt" ) );
            ReportLocationValidator.checkLocation( new URL( "http://intranet.example/b/c.rpt" ) );
            for( String outside : new String[] { "http://reports.example/rpt/../secret.rpt", "http://reports.example/rpt2/a.rpt", "http://intranet.example.other.net/c.rpt" } ) {
                assertThrows( AccessCheckedReport.class, () -> ReportLocationValidator.checkLocation( new URL( outside ) ), outside );
            }
        } finally {
            ConfigHub.getInstance().getCurrent().put( "filelocation.enabled", "true" );
            ConfigHub.getInstance().getCurrent().put( "localhost.enabled", "true" );
            ConfigHub.getInstance().getCurrent().put( "repository", "" );
        }
    }

    /** The AssemblyInfo generators write one file a known name and stop at an unknown one. */
    @Test
    void assemblyInfoGenerators( @TempDir Path dir ) throws Exception {
        Run run = run( dir, true, "unnamed.AssemblyInfoGenerator", "pdfc", "jbig2" );
        assertEquals( 0, run.exit(), run.out() );
        assertTrue( Files.readString( dir.resolve( "assemblyinfos/pdfc/AssemblyInfo.java" ) ).contains( "AssemblyTitleAttribute.Annotation(\"Acme Publisher - PDFC\")" ) );
        assertTrue( Files.readString( dir.resolve( "assemblyinfos/jbig2/AssemblyInfo.java" ) ).contains( "Acme Publisher - jbig2" ) );
        run = run( dir, true, "unnamed.AssemblyInfoFactory", "pdfparser", "nothing" );
        assertTrue( run.exit() != 0 && run.out().contains( "Dll Name unknown: nothing" ), run.out() );
        assertTrue( Files.readString( dir.resolve( "assemblyinfos/pdfparser/AssemblyInfo.java" ) ).contains( "Acme Publisher - PDFParser" ) );
        assertEquals( "", Files.readString( dir.resolve( "assemblyinfos/nothing/AssemblyInfo.java" ) ) );
    }

    /** ImageCaptioner.main opens its window (needs a display). */
    @Test
    void imageCaptionerWindow( @TempDir Path dir ) throws Exception {
        assumeTrue( System.getenv( "DISPLAY" ) != null, "no display" );
        Process p = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-cp", System.getProperty( "java.class.path" ),
                                        "com.inet.lib.caption.ImageCaptioner" ).directory( dir.toFile() ).redirectErrorStream( true )
                        .redirectOutput( dir.resolve( "out.txt" ).toFile() ).start();
        try {
            assertFalse( p.waitFor( 5, TimeUnit.SECONDS ), () -> "ended: " + dir.resolve( "out.txt" ) );
        } finally {
            p.destroy();
        }
        assertEquals( "", Files.readString( dir.resolve( "out.txt" ) ) );
    }
}
