package com.inet.pdfc.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.pdfc.server.PDFCServerTest;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCServer;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.taskplanner.job.ComparisonJobBuilder;
import com.inet.pdfc.taskplanner.job.CrossProductPairing;
import com.inet.pdfc.taskplanner.job.FileMatcher;
import com.inet.pdfc.taskplanner.job.PatternPairing;
import com.inet.pdfc.taskplanner.job.SortingBatchDataCollector;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The comparison jobs of the task planner on a server started as {@code java com.inet.pdfc.PDFCServer} in its own
 * process; the comparisons stop at the license check, which stays in force. The pairing of the files of two folders.
 */
public class TaskPlannerJobsTest {

    @TempDir
    static Path dir;

    /** What the server printed while it ran the jobs. */
    static String out;

    @BeforeAll
    static void runJobsOnServer() throws Exception {
        int port;
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            port = socket.getLocalPort();
        }
        StringBuilder cp = new StringBuilder( System.getProperty( "java.class.path" ) );
        if( TaskPlannerJobsTest.class.getClassLoader() instanceof URLClassLoader loader ) {
            for( URL url : loader.getURLs() ) {
                cp.append( File.pathSeparatorChar ).append( Path.of( url.toURI() ) );
            }
        }
        Process p = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=true",
                        "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ),
                        "-Djava.util.prefs.systemRoot=" + dir.resolve( "sysprefs" ), "-Dpersistence.path=" + dir.resolve( "data" ), "-cp", cp.toString(),
                        Launcher.class.getName(), String.valueOf( port ), dir.toString() ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        p.getOutputStream().close();
        byte[] bytes = p.getInputStream().readAllBytes();
        assertTrue( p.waitFor( 120, TimeUnit.SECONDS ) );
        out = new String( bytes, StandardCharsets.UTF_8 );
    }

    /** The line that the server printed after the word. */
    static String line( String word ) {
        int i = out.indexOf( word + " " );
        assertTrue( i >= 0, out );
        return out.substring( i + word.length() + 1 ).split( "\\R" )[0];
    }

    @Test
    public void comparisonJobStopsAtTheLicenseCheckAndNeedsTheConfigurationPermissionForPaths() {
        // the task runs, its comparison stops at the license check, and the comparison of the stopped run is removed
        assertTrue( line( "SINGLE" ).startsWith( "com.inet.pdfc.generator.InvalidLicenseException: No valid license." ), out );
        assertEquals( "0", line( "SINGLE_LEFT" ), out );
        // a user without the configuration permission can not name files of the server
        assertTrue( line( "REFUSED" ).contains( "Only users with the configuration permission may use files of the server." ), out );
        assertThrows( IllegalArgumentException.class, () -> ComparisonJobBuilder.singleComparison( new File( "a" ), new File( "b" ) ).withExportFormat( "xls" ) );
    }

    @Test
    public void batchJobComparesThePairsAddsTheSummaryAndKeepsTheComparisons() {
        // v2~r2 and v10~r10 are compared (alphanumerically paired), v11 is only in the first folder
        String summary = line( "SUMMARY" );
        assertTrue( summary.contains( "v2.pdf - r2.pdf" ) && summary.contains( "v10.pdf - r10.pdf" ), out );
        assertTrue( summary.matches( ".*v11\\.pdf +\\| only in the first folder.*" ), out );
        assertEquals( "2 folder1=one folder2=two differences=0", line( "BATCH" ), out );
        // result.pdfc.permanently keeps both comparisons under its title; each stopped with an error at the license check
        assertEquals( "[Kept ERROR, Kept ERROR]", line( "KEPT" ), out );
        assertTrue( out.substring( 0, out.indexOf( "BATCH" ) ).split( "\\] No valid license\\." ).length > 3, out );
    }

    @Test
    public void batchTaskWithUnmetConditionRunsNoActionAndRemovesItsComparisons() {
        // more than 0 differences are asked for, none were found: the action does not run, the comparisons go
        assertEquals( "false 2", line( "CONDITION" ), out );
    }

    @Test
    public void cleanupOfAnEarlierRunRemovesItsOwnComparisons() {
        // the two comparisons of each run are gone, the two kept ones stay
        assertEquals( "2", line( "RERUN" ), out );
    }

    /** The names of the pairs: first~second, "-" for a missing file. */
    static List<String> pairs( FileMatcher matcher, Path first, Path second ) throws IOException {
        return matcher.setFolder1( first.toFile() ).setFolder2( second.toFile() ).matchFiles().stream()
                        .map( pair -> name( pair, true ) + "~" + name( pair, false ) ).collect( Collectors.toList() );
    }

    static String name( Pair<File> pair, boolean first ) {
        return pair.get( first ) == null ? "-" : pair.get( first ).getName();
    }

    static Path file( Path folder, String name, long modified ) throws IOException {
        Path file = folder.resolve( name );
        Files.createDirectories( file.getParent() );
        Files.writeString( file, name );
        Files.setLastModifiedTime( file, FileTime.fromMillis( modified ) );
        return file;
    }

    @Test
    public void chronologicalPairsTheNewestFirstAndTheRestAlone( @TempDir Path tmp ) throws IOException {
        Path first = tmp.resolve( "first" ), second = tmp.resolve( "second" );
        file( first, "x.pdf", 3000 );
        file( first, "y.pdf", 1000 );
        file( first, "z.pdf", 2000 );
        file( second, "old.pdf", 1000 );
        file( second, "new.pdf", 5000 );
        assertEquals( List.of( "x.pdf~new.pdf", "z.pdf~old.pdf", "y.pdf~-" ),
                      pairs( new SortingBatchDataCollector( FileMatcher.MatchType.chronological, false ), first, second ) );
        assertThrows( IllegalArgumentException.class, () -> new SortingBatchDataCollector( FileMatcher.MatchType.pattern, false ) );
    }

    @Test
    public void filesArePairedInTheSameSubFolderOnlyAndHiddenFilesAreLeftOut( @TempDir Path tmp ) throws IOException {
        Path first = tmp.resolve( "first" ), second = tmp.resolve( "second" );
        file( first, "a.pdf", 0 );
        file( first, ".hidden.pdf", 0 );
        file( first, "sub/b.pdf", 0 );
        file( first, "gone/c.pdf", 0 );
        file( second, "a.pdf", 0 );
        file( second, "sub/b.pdf", 0 );
        file( second, "other/b.pdf", 0 );
        Set<String> pattern = Set.copyOf( pairs( new PatternPairing( false ), first, second ) );
        assertEquals( Set.of( "a.pdf~a.pdf", "b.pdf~b.pdf", "c.pdf~-", "-~b.pdf" ), pattern );
        assertEquals( pattern, Set.copyOf( pairs( new CrossProductPairing( false ), first, second ) ) );
        // flat: all files of a folder tree are one group, so the cross product pairs each with each
        assertEquals( 9, pairs( new CrossProductPairing( true ), first, second ).size() );
    }

    /** Starts the server with its port set in its configuration and runs the jobs. */
    public static class Launcher {

        public static void main( String[] args ) throws Exception {
            PDFCServerTest.startServer( args[0] );
            try {
                run( Path.of( args[1] ) );
            } catch( Throwable th ) {
                th.printStackTrace();
                System.exit( 1 );
            }
            System.exit( 0 );
        }

        static void run( Path dir ) throws Exception {
            Path one = dir.resolve( "one" ), two = dir.resolve( "two" );
            for( String name : new String[] { "v10", "v2", "v11" } ) {
                pdf( one.resolve( name + ".pdf" ), "The quick fox " + name );
            }
            for( String name : new String[] { "r2", "r10" } ) {
                pdf( two.resolve( name + ".pdf" ), "The slow fox " + name );
            }
            TaskPlanner planner = TaskPlanner.getInstance();
            PersistenceFactory persistences = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
            List<ResultActionDefinition> keep = List.of( new ResultActionDefinition( "result.pdfc.permanently", Map.of( "comparison.title", "Kept" ) ) );
            UserAccount bob;
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                bob = UserManager.getInstance().createUserAccount( "bob" );
                UserManager.getInstance().updateUserPermissions( bob.getID(), Set.of( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS, TaskPlanner.PERMISSION_TASKPLANNER ), Set.of() );
            }
            try( UserAccountScope scope = UserAccountScope.create( bob.getID() ) ) {
                planner.addTask( ComparisonJobBuilder.singleComparison( one.resolve( "v2.pdf" ).toFile(), two.resolve( "r2.pdf" ).toFile() ).create(), null, keep );
            } catch( ValidationException ex ) {
                System.out.println( "REFUSED " + ex.getMessage() );
            }
            try( UserAccountScope scope = UserAccountScope.create( UserManager.ADMINISTRATOR_ID ) ) {
                JobDefinition single = ComparisonJobBuilder.singleComparison( one.resolve( "v2.pdf" ).toFile(), two.resolve( "r2.pdf" ).toFile() )
                                .withExportFormat( "PDF" ).create();
                try {
                    planner.executeTask( planner.addTask( single, null, keep ) );
                } catch( TaskExecutionException ex ) {
                    System.out.println( "SINGLE " + ex.getCause() );
                }
                System.out.println( "SINGLE_LEFT " + guids( persistences ).size() );

                // the batch job as the task planner runs it, then the action fed with its results
                JobDefinition batch = ComparisonJobBuilder.batchComparison( one.toFile(), two.toFile() ).withExportFormat( "text" ).create();
                batch.getProperties().put( "files.match", "alphanumeric" );
                JobResultContainer results = ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, "job.pdfc.batch", true )
                                .createInstanceFrom( batch, null ).execute();
                for( Result result : results.getResults( ResultFlavor.TEXT ) ) {
                    if( !(result instanceof com.inet.pdfc.taskplanner.result.DifferencesTextResult) ) {
                        System.out.println( "SUMMARY " + new String( ((TextResult)result).getTextContent().readAllBytes(), StandardCharsets.UTF_8 ).replace( '\n', ' ' ) );
                    }
                }
                Map<String, String> props = results.getProperties();
                System.out.println( "BATCH " + results.getResults( new ResultFlavor( "pdfc.guid" ) ).size() + " folder1=" + props.get( "comparison.folder1" ) + " folder2="
                                + props.get( "comparison.folder2" ) + " differences=" + props.get( "comparison.differences" ) );
                ResultActionFactory<?> action = ServerPluginManager.getInstance().getSingleInstanceByName( ResultActionFactory.class, "result.pdfc.permanently", true );
                action.createAction( keep.get( 0 ) ).execute( List.of( results ) );
                results.cleanup();
                List<String> kept = new ArrayList<>();
                for( GUID guid : guids( persistences ) ) {
                    ComparePersistence persistence = persistences.getPersistence( guid );
                    kept.add( persistence.getMetaProperty( "title" ) + " " + persistence.getCompareState().getState() );
                }
                System.out.println( "KEPT " + kept );

                // a task whose condition is not met
                JobDefinition unmet = ComparisonJobBuilder.batchComparison( one.toFile(), two.toFile() ).create();
                unmet.setCondition( new ConditionDefinition( Map.of( "comparison.differences", "0" ) ) );
                boolean met = planner.executeTask( planner.addTask( unmet, null, List.of( new ResultActionDefinition( "result.pdfc.permanently", Map.of( "comparison.title", "Never" ) ) ) ) );
                System.out.println( "CONDITION " + met + " " + guids( persistences ).size() );

                // one job run twice: each result removes the comparisons of its own run when it is cleaned up
                JobDefinition pdf = ComparisonJobBuilder.batchComparison( one.toFile(), two.toFile() ).create();
                pdf.getProperties().put( "files.match", "alphanumeric" );
                Job twice = ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, "job.pdfc.batch", true ).createInstanceFrom( pdf, null );
                JobResultContainer first = twice.execute();
                JobResultContainer second = twice.execute();
                first.cleanup();
                second.cleanup();
                System.out.println( "RERUN " + guids( persistences ).size() );
            }
        }

        static List<GUID> guids( PersistenceFactory persistences ) throws IOException {
            List<GUID> guids = new ArrayList<>();
            persistences.forEachGUID( guids::add );
            return guids;
        }

        static void pdf( Path file, String text ) throws IOException {
            Files.createDirectories( file.getParent() );
            try( PDDocument doc = new PDDocument() ) {
                PDPage page = new PDPage();
                doc.addPage( page );
                try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                    cs.beginText();
                    cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 12 );
                    cs.newLineAtOffset( 72, 700 );
                    cs.showText( text );
                    cs.endText();
                }
                doc.save( file.toFile() );
            }
        }
    }
}
