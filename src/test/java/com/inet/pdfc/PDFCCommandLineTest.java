/*
 * Tests PDFC's command line in two ways. Most tests start PDFC's main in a fresh JVM, with home
 * and preference folders under the test's temporary folder, and check the merged output and the
 * exit code. The comparison tests instead build the ComparisonParameters a command line would make
 * and drive a CompareRunner in this JVM. For these, runner registers, once per JVM, a comparator
 * factory under the mode BEHINDTHECHECK whose comparator hands its sources and listener to
 * BehindTheCheck. It then selects that mode through the profile, so the presenters receive a full
 * result. One-page PDFs written by pdf feed both kinds of test.
 */
package com.inet.pdfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.pdfc.PDFC.ConsoleOption;
import com.inet.pdfc.config.DirectoryPdfSource;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.XMLProfile;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.GeneratorProgressListener;
import com.inet.pdfc.generator.InvalidLicenseException;
import com.inet.pdfc.generator.PageDataGenerator;
import com.inet.pdfc.generator.ProfileDataGenerator;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.CommandLineParameter;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.ConsolePresenter;
import com.inet.pdfc.server.BehindTheCheck;
import com.inet.plugin.ServerPluginManager;

/**
 * The command line jobs, each run as a user runs it: {@code java com.inet.pdfc.PDFC ...} in its own process. The jobs
 * behind the licence check start with the parameters and presenters that PDFC hands to its comparer.
 */
public class PDFCCommandLineTest {

    /** The output and exit code of one run. */
    record Run( int exit, String out ) {
    }

    /** Runs PDFC in the folder, with its own home and preferences there, so no run sees what another stored. */
    static Run pdfc( Path dir, String... args ) throws Exception {
        // Delegates to java with PDFC as the main class, so every option arrives as a plain
        // program argument.
        return java( dir, PDFC.class, args );
    }

    /** Runs the main class in the folder, with its own home and preferences there. */
    static Run java( Path dir, Class<?> main, String... args ) throws Exception {
        // The child runs with the same java binary and class path as this JVM, headless. Its
        // user.home and preferences root point into dir, so stored settings or licence state from
        // one run cannot reach another. The main class name comes last here, and the arguments are
        // appended after it.
        List<String> cmd = new ArrayList<>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=true",
                        "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ), "-cp", System.getProperty( "java.class.path" ),
                        main.getName() ) );
        cmd.addAll( List.of( args ) );
        // Standard error is merged into standard output, so one stream holds everything printed.
        // The working directory is dir, which is why relative names such as a.pdf, params.txt and
        // out resolve there.
        Process p = new ProcessBuilder( cmd ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        // Reading the stream to its end blocks until the child closes it. Reading before waitFor
        // also keeps the child from stalling on a full pipe buffer.
        String out = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        // Waits at most 120 seconds; if the child is still running the assertion fails, so
        // exitValue is only called on a process that has ended.
        assertTrue( p.waitFor( 120, TimeUnit.SECONDS ), "PDFC did not end" );
        return new Run( p.exitValue(), out );
    }

    /**
     * Writes a one-page PDF named name into dir with one Helvetica 12 point line per entry of
     * lines and returns the file; a name such as first/a.pdf needs the folder to exist already.
     */
    static File pdf( Path dir, String name, String... lines ) throws IOException {
        File file = dir.resolve( name ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                for( int i = 0; i < lines.length; i++ ) {
                    cs.beginText();
                    cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 12 );
                    // Each line starts 72 points from the left and 100 points below the one before
                    // it: the first at y 700, the third at y 500.
                    cs.newLineAtOffset( 72, 700 - 100 * i );
                    cs.showText( lines[i] );
                    cs.endText();
                }
            }
            doc.save( file );
        }
        return file;
    }

    @Test
    public void helpWithoutArgumentsAndWithEachHelpFlag( @TempDir Path dir ) throws Exception {
        // With no arguments PDFC prints its usage and exits with 0, unlike the refused comparisons
        // below, which exit with 2.
        Run none = pdfc( dir );
        assertEquals( 0, none.exit(), none.out() );
        assertTrue( none.out().contains( "Usage: PDFC" ), none.out() );
        // the help of the plug-ins' own parameters is part of it
        assertTrue( none.out().contains( "-loglevel" ) && none.out().contains( "-json" ), none.out() );
        // Each of the three help flags must print the same usage; their exit codes are not
        // checked.
        for( String flag : new String[] { "-h", "-?", "-help" } ) {
            Run run = pdfc( dir, flag );
            assertTrue( run.out().contains( "Usage: PDFC" ), flag + ": " + run.out() );
        }
    }

    @Test
    public void helpNamesTheOptionsAsTheyAreRead( @TempDir Path dir ) throws Exception {
        String help = pdfc( dir, "-help" ).out();
        List<String> keys = new ArrayList<>();
        // Collects every name the help may show: key and shortcut of each built-in ConsoleOption
        // and of each CommandLineParameter plug-in found in this JVM.
        for( CommandLineParameter param : ConsoleOption.values() ) {
            // Keys are lowercased because each option found in the help is lowercased before it is
            // looked up.
            keys.add( String.valueOf( param.getKey() ).toLowerCase() );
            keys.add( String.valueOf( param.getShortcut() ) );
        }
        for( CommandLineParameter param : PluginManager.get( CommandLineParameter.class ) ) {
            keys.add( param.getKey().toLowerCase() );
            keys.add( String.valueOf( param.getShortcut() ) );
        }
        // main reads the help flags, -parameters and -D itself
        keys.addAll( List.of( "?", "h", "help", "parameters", "d" ) );
        int options = 0;
        // Splits on any line break sequence, so both \n and \r\n output work.
        for( String line : help.split( "\\R" ) ) {
            if( line.trim().startsWith( "-" ) ) {
                // Only the text before the first run of two or more spaces is searched, the column
                // where option names stand, so a dash inside a description is not taken as an
                // option. For example, "-l, -logmaxerror <count>   Stops..." yields l and
                // logmaxerror. The character class admits ? so that -? is matched too.
                Matcher option = Pattern.compile( "-([\\w?]+)" ).matcher( line.trim().split( "\\s{2,}" )[0] );
                while( option.find() ) {
                    assertTrue( keys.contains( option.group( 1 ).toLowerCase() ), option.group() + " in: " + line );
                    options++;
                }
            }
        }
        // More than 30 matched names shows the plug-in options are listed as well, and
        // -logmaxerror must show its placeholder <count>.
        assertTrue( options > 30 && help.contains( "-logmaxerror <count>" ), help );
        // A number option given without its value prints this message instead of running a
        // comparison.
        assertTrue( pdfc( dir, "-logmaxerror" ).out().contains( "The option -logmaxerror needs a number." ) );
        // the formats that the report presenter writes
        assertTrue( help.contains( "Format of the report: pdf, xls, xlsx, ods, rtf or html." ), help );
    }

    @Test
    public void parametersFileAndSystemProperty( @TempDir Path dir ) throws Exception {
        // The file holds further arguments; params.txt is resolved against the child's working
        // directory, dir.
        Files.writeString( dir.resolve( "params.txt" ), "-help" );
        Run run = pdfc( dir, "-parameters", "params.txt" );
        assertTrue( run.out().contains( "Usage: PDFC" ), run.out() );
        // A -D argument is taken as a system property, not as an unknown parameter; with nothing
        // else given PDFC falls back to the usage text.
        Run define = pdfc( dir, "-Dpdfc.test=1" );
        assertTrue( define.out().contains( "Usage: PDFC" ) && !define.out().contains( "Unknown or invalid parameter" ), define.out() );
    }

    @Test
    public void unknownOptionGivesTheParameterError( @TempDir Path dir ) throws Exception {
        // The rejected option is reported without its leading dash.
        Run run = pdfc( dir, "-nosuchoption", "a.pdf", "b.pdf" );
        assertTrue( run.out().contains( "Unknown or invalid parameter: nosuchoption" ), run.out() );
    }

    @Test
    public void comparisonOfTwoPdfsStopsAtTheLicenseCheck( @TempDir Path dir ) throws Exception {
        // The two files differ in one word. With -r out the run gets past option parsing into the
        // comparison, where the licence check ends it with exit code 2.
        pdf( dir, "a.pdf", "Hello world" );
        pdf( dir, "b.pdf", "Hello there" );
        Run run = pdfc( dir, "a.pdf", "b.pdf", "-r", "out" );
        assertEquals( 2, run.exit(), run.out() );
        assertTrue( run.out().contains( "No valid license" ), run.out() );
    }

    @Test
    public void folderComparisonStopsAtTheLicenseCheck( @TempDir Path dir ) throws Exception {
        // Two folder arguments make a folder comparison; a.pdf exists in both folders so there is
        // a pair to compare.
        Files.createDirectories( dir.resolve( "first" ) );
        Files.createDirectories( dir.resolve( "second" ) );
        pdf( dir, "first/a.pdf", "Hello world" );
        pdf( dir, "second/a.pdf", "Hello there" );
        Run run = pdfc( dir, "first", "second" );
        assertEquals( 2, run.exit(), run.out() );
        assertTrue( run.out().contains( "No valid license" ), run.out() );
    }

    /** Logs numbered messages and exits at once, as the licence check does. */
    public static class LogAndExit {
        /**
         * Logs 300 fatal messages through the core logger, then exits with 2 at once. The test
         * passes only if all of them are written out before the JVM ends.
         */
        public static void main( String[] args ) {
            for( int i = 0; i < 300; i++ ) {
                PDFCCore.LOGGER_CORE.fatal( "message " + i + "." );
            }
            System.exit( 2 );
        }
    }

    @Test
    public void everyMessageLoggedBeforeTheExitIsPrinted( @TempDir Path dir ) throws Exception {
        Run run = java( dir, LogAndExit.class );
        assertEquals( 2, run.exit(), run.out() );
        // Every one of the 300 messages must appear, so output lost anywhere, early or late, fails
        // the test.
        for( int i = 0; i < 300; i++ ) {
            assertTrue( run.out().contains( "message " + i + "." ), i + ": " + run.out() );
        }
    }

    /** The compare mode whose comparator hands on what {@link BehindTheCheck} reads and finds, as the comparator does after its licence check. */
    static final String BEHIND_THE_CHECK = "BEHINDTHECHECK";

    /**
     * The parameters of a command line as PDFC.createComparer makes them: the console presenter, then the options given
     * as key and value.
     */
    static PDFC.ComparisonParameters parameters( Path dir, String... options ) throws Exception {
        // The constructor takes a PDFC, a profile and the output folder; setAccessible lets the
        // test call it whatever its access modifier.
        Constructor<PDFC.ComparisonParameters> create = PDFC.ComparisonParameters.class.getDeclaredConstructor( PDFC.class, IProfile.class, File.class );
        create.setAccessible( true );
        // The output folder is dir/out, where the JSON test later looks for its summary.
        PDFC.ComparisonParameters parameters = create.newInstance( new PDFC( null, null, null ), new XMLProfile( (File)null ), dir.resolve( "out" ).toFile() );
        // The console presenter is added before the options run, so an option such as logmaxerror
        // can find it and set it up.
        parameters.addPresenter( new ConsolePresenter() );
        // options is a flat list of key and value pairs, for example "logmaxerror", "1". Each key
        // must equal a plug-in parameter's key exactly, or orElseThrow fails with
        // NoSuchElementException; an odd count fails on options[i + 1].
        for( int i = 0; i < options.length; i += 2 ) {
            String key = options[i];
            PluginManager.get( CommandLineParameter.class ).stream().filter( p -> key.equals( p.getKey() ) ).findFirst().orElseThrow().execute( parameters, options[i + 1] );
        }
        return parameters;
    }

    /**
     * The compare runner of PDFComparer with the presenters configured as PDFC's configureComparer does; its comparator
     * starts behind the licence check, which is in PDFComparer's constructor and the comparator.
     */
    static CompareRunner runner( PDFC.ComparisonParameters parameters ) {
        // Registration is skipped when a factory of that name is already known, so calls to runner
        // from several tests in one JVM register it only once.
        if( PluginManager.get( ComparatorFactory.class ).stream().noneMatch( f -> f.getExtensionName().equals( BEHIND_THE_CHECK ) ) ) {
            ServerPluginManager.getInstance().register( ComparatorFactory.class, new ComparatorFactory() {
                @Override
                public String getExtensionName() {
                    return BEHIND_THE_CHECK;
                }

                @Override
                public AbstractComparator createComparator( IProfile profile ) {
                    return new AbstractComparator( profile ) {
                        // prepare stores these and runCompare reads them, so the runner must call
                        // prepare first.
                        private PdfSource first, second;

                        private DataGeneratorListener listener;

                        @Override
                        public void prepare( PdfSource first, PdfSource second, DataGeneratorListener listener ) {
                            this.first = first;
                            this.second = second;
                            this.listener = listener;
                        }

                        @Override
                        public void runCompare() throws Exception {
                            // Each run uses a new BehindTheCheck with this comparator's profile
                            // and the runner's listener, so its results reach the presenters.
                            // get() blocks until the comparison ends and rethrows a failure
                            // wrapped in ExecutionException.
                            BehindTheCheck behind = new BehindTheCheck();
                            behind.setProfile( getProfile() );
                            behind.overrideDataGeneratorListener( listener );
                            behind.compare( first, second ).get();
                        }

                        @Override
                        protected PageDataGenerator createComparer( DataGeneratorListener listener, GeneratorProgressListener tracker, PdfcRenderCache storeMap ) {
                            return null;
                        }

                        @Override
                        protected void reInitComparer( ProfileDataGenerator<Page> comparer, DataGeneratorListener listener, GeneratorProgressListener tracker,
                                                       PdfcRenderCache storeMap ) {
                        }
                    };
                }
            } );
        }
        // Each presenter is configured with the profile before the runner takes the list, as
        // configureComparer does.
        for( BasePresenter presenter : parameters.getPresenters() ) {
            presenter.configure( parameters.getProfile() );
        }
        // Setting CONTINUOUS_COMPARE to the mode name selects the comparator registered above.
        parameters.getProfile().putValue( PDFCProperty.CONTINUOUS_COMPARE, BEHIND_THE_CHECK );
        CompareRunner runner = CompareRunnerFactory.createRunner();
        runner.setSettings( parameters.getSettings() );
        runner.setProfile( parameters.getProfile() );
        // The runner gets its own copy of the presenter list.
        runner.setPresenters( new ArrayList<>( parameters.getPresenters() ) );
        return runner;
    }

    @Test
    public void logMaxErrorLimitsThePrintedDifferences( @TempDir Path dir ) throws Exception {
        // With logmaxerror 1 the console presenter prints only the first difference and sums up
        // the rest.
        PDFC.ComparisonParameters parameters = parameters( dir, "logmaxerror", "1" );
        ConsolePresenter console = parameters.getPresenter( ConsolePresenter.class );
        StringWriter out = new StringWriter();
        // The console log goes to a StringWriter so the test can count the printed lines.
        console.setLogWriter( new PrintWriter( out ) );
        File a = pdf( dir, "a.pdf", "Hello world", "The first line", "Another line" );
        runner( parameters ).compare( new FilePdfSource( a ), new FilePdfSource( pdf( dir, "b.pdf", "Goodbye world", "The first line", "Other words here" ) ) ).get();
        // split with limit -1 gives n + 1 parts for n occurrences, so the expression counts
        // exactly the lines starting with "a.pdf, page 1: ". The documents differ in their first
        // and third lines. Of the four differences found, one is printed and three are summed up.
        assertEquals( 1, out.toString().split( "a.pdf, page 1: ", -1 ).length - 1, out.toString() );
        assertTrue( out.toString().contains( "... and 3 more differences" ), out.toString() );
        // a comparison that stops at the licence check: the presenter learns of no file and fails on none
        CompareRunner refused = CompareRunnerFactory.createRunner();
        refused.setPresenters( List.of( console ) );
        ExecutionException failed = assertThrows( ExecutionException.class, () -> refused.compare( new FilePdfSource( a ), new FilePdfSource( a ) ).get() );
        assertInstanceOf( InvalidLicenseException.class, failed.getCause() );
        // The console presenter records no exception of its own from the refused run.
        assertNull( console.getLastPresenterException() );
    }

    @Test
    public void jsonSummaryOfAFolderComparisonHoldsEveryPair( @TempDir Path dir ) throws Exception {
        Files.createDirectories( dir.resolve( "first" ) );
        Files.createDirectories( dir.resolve( "second" ) );
        pdf( dir, "first/a.pdf", "Hello world" );
        pdf( dir, "second/a.pdf", "Hello there" );
        pdf( dir, "first/b.pdf", "Same text" );
        pdf( dir, "second/b.pdf", "Same text" );
        // json true adds the JSON presenter. batchCompare pairs the files of the two folders by
        // name: a.pdf differs and b.pdf is equal.
        runner( parameters( dir, "json", "true" ) ).batchCompare( new DirectoryPdfSource( dir.resolve( "first" ).toFile() ),
                                                                 new DirectoryPdfSource( dir.resolve( "second" ).toFile() ) );
        File[] files = dir.resolve( "out" ).toFile().listFiles();
        // Only the batch summary is written to out, named after the two folders.
        assertEquals( 1, files.length, Arrays.toString( files ) );
        assertTrue( files[0].getName().endsWith( "batch_differences_first_second.json" ), files[0].getName() );
        String text = Files.readString( files[0].toPath() );
        // Two pairs, one of them different. Each side has two one-page documents, so two pages on
        // each side.
        assertTrue( text.contains( "\"numberOfComparisons\":2,\"numberOfDifferentDocuments\":1," ), text );
        assertTrue( text.contains( "\"pagesFirst\":2,\"pagesSecond\":2,\"pagesTotal\":2," ), text );
        assertTrue( text.contains( "\"firstName\":\"a.pdf\"" ) && text.contains( "\"firstName\":\"b.pdf\"" ), text );
    }

    @Test
    public void licenseInfoActivationAndTrialAreRefused( @TempDir Path dir ) throws Exception {
        // -generateinfo prints the version and licence lines even without a licence.
        Run info = pdfc( dir, "-generateinfo" );
        assertTrue( info.out().contains( "Version:" ) && info.out().contains( "License:" ), info.out() );
        // An activation key that is not valid is rejected with this message.
        Run activate = pdfc( dir, "-activate", "ABCD-1234" );
        assertTrue( activate.out().contains( "The activation key ABCD-1234 is not valid." ), activate.out() );
        // The request for a trial licence is refused, and the run exits with 2.
        Run trial = pdfc( dir, "-triallicense" );
        assertEquals( 2, trial.exit(), trial.out() );
        assertTrue( trial.out().contains( "The license server refused the request." ), trial.out() );
    }
}
