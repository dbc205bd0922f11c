package com.inet.pdfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line jobs, each run as a user runs it: {@code java com.inet.pdfc.PDFC ...} in its own process.
 */
public class PDFCCommandLineTest {

    /** The output and exit code of one run. */
    record Run( int exit, String out ) {
    }

    /** Runs PDFC in the folder, with its own home and preferences there, so no run sees what another stored. */
    static Run pdfc( Path dir, String... args ) throws Exception {
        List<String> cmd = new ArrayList<>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=true",
                        "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ), "-cp", System.getProperty( "java.class.path" ),
                        "com.inet.pdfc.PDFC" ) );
        cmd.addAll( List.of( args ) );
        Process p = new ProcessBuilder( cmd ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        String out = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertTrue( p.waitFor( 120, TimeUnit.SECONDS ), "PDFC did not end" );
        return new Run( p.exitValue(), out );
    }

    static File pdf( Path dir, String name, String text ) throws IOException {
        File file = dir.resolve( name ).toFile();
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
            doc.save( file );
        }
        return file;
    }

    @Test
    public void helpWithoutArgumentsAndWithEachHelpFlag( @TempDir Path dir ) throws Exception {
        Run none = pdfc( dir );
        assertEquals( 0, none.exit(), none.out() );
        assertTrue( none.out().contains( "Usage: PDFC" ), none.out() );
        // the help of the plug-ins' own parameters is part of it
        assertTrue( none.out().contains( "-loglevel" ) && none.out().contains( "-json" ), none.out() );
        for( String flag : new String[] { "-h", "-?", "-help" } ) {
            Run run = pdfc( dir, flag );
            assertTrue( run.out().contains( "Usage: PDFC" ), flag + ": " + run.out() );
        }
    }

    @Test
    public void parametersFileAndSystemProperty( @TempDir Path dir ) throws Exception {
        Files.writeString( dir.resolve( "params.txt" ), "-help" );
        Run run = pdfc( dir, "-parameters", "params.txt" );
        assertTrue( run.out().contains( "Usage: PDFC" ), run.out() );
        Run define = pdfc( dir, "-Dpdfc.test=1" );
        assertTrue( define.out().contains( "Usage: PDFC" ) && !define.out().contains( "Unknown or invalid parameter" ), define.out() );
    }

    @Test
    public void unknownOptionGivesTheParameterError( @TempDir Path dir ) throws Exception {
        Run run = pdfc( dir, "-nosuchoption", "a.pdf", "b.pdf" );
        assertTrue( run.out().contains( "Unknown or invalid parameter: nosuchoption" ), run.out() );
    }

    @Test
    public void comparisonOfTwoPdfsStopsAtTheLicenseCheck( @TempDir Path dir ) throws Exception {
        pdf( dir, "a.pdf", "Hello world" );
        pdf( dir, "b.pdf", "Hello there" );
        Run run = pdfc( dir, "a.pdf", "b.pdf", "-r", "out" );
        assertEquals( 2, run.exit(), run.out() );
        assertTrue( run.out().contains( "No valid license" ), run.out() );
    }

    @Test
    public void folderComparisonStopsAtTheLicenseCheck( @TempDir Path dir ) throws Exception {
        Files.createDirectories( dir.resolve( "first" ) );
        Files.createDirectories( dir.resolve( "second" ) );
        pdf( dir, "first/a.pdf", "Hello world" );
        pdf( dir, "second/a.pdf", "Hello there" );
        Run run = pdfc( dir, "first", "second" );
        assertEquals( 2, run.exit(), run.out() );
        assertTrue( run.out().contains( "No valid license" ), run.out() );
    }

    @Test
    public void licenseInfoActivationAndTrialAreRefused( @TempDir Path dir ) throws Exception {
        Run info = pdfc( dir, "-generateinfo" );
        assertTrue( info.out().contains( "Version:" ) && info.out().contains( "License:" ), info.out() );
        Run activate = pdfc( dir, "-activate", "ABCD-1234" );
        assertTrue( activate.out().contains( "The activation key ABCD-1234 is not valid." ), activate.out() );
        Run trial = pdfc( dir, "-triallicense" );
        assertEquals( 2, trial.exit(), trial.out() );
        assertTrue( trial.out().contains( "The license server refused the request." ), trial.out() );
    }
}
