/*
 * Converts a binary report template into the engine's report model by running an external Windows
 * converter and parsing what it produces. openTemplate first makes sure a file on disk holds the
 * template: the base URL's local file if it exists, otherwise a temporary copy. It then finds a
 * converter through system properties or ReportFileLocator and chooses between a long-running
 * reader service and a one-shot classic reportreader process. The service returns either a zip
 * package, parsed by ReportParser, or UTF-8 XML, parsed by ReportXmlReader; the classic process
 * streams XML on stdout. A static flag shared by all instances moves every later call to the
 * classic process once the service is found dead, and temporary copies are deleted in finally
 * blocks.
 */
package com.inet.report;

import com.inet.lib.core.OS;
import com.inet.lib.util.StreamConsumer;
import com.inet.lib.layout2.IoUtils;
import com.inet.lib.layout2.TextUtils;
import com.inet.report.biff.ReportFileLocator;
import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.converter.ReportConverter;
import com.inet.report.error.ErrorCode;
import com.inet.report.export.ReportParser;
import com.inet.report.export.ReportTag;
import com.inet.report.export.ZipReportFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * This is a wrapper for the old reportreader.exe and its successor -
 * reportreaderstart.exe.
 */
public class CrystalTemplateReader
{
    /**
     * Marker that translateError looks for; the text after it, up to the next double quote,
     * becomes the short user message.
     */
    private static final String errorMessagePrefix = "Error message=\"";
    private static final boolean enableDebugOutput = false;
    /**
     * Engine wrapper the template is read into; openTemplate reads its baseUrl and fills its
     * metadata, meta properties and report content.
     */
    private ReportEngine2 report;
    /**
     * Converter service, null until startReader opens one through ReportStoreProvider; the
     * shutdown hook stops whatever instance this field holds when the JVM exits.
     */
    private ReportConverter readerService = null;
    /**
     * Static, so once any instance sees the service crash, later reads in the JVM skip the locator
     * lookup of ReportReaderStart.exe; a path given by the exe.reportreaderstart property is still
     * honoured.
     */
    private static boolean readerStartDisabled = false;

    /**
     * Creates a wrapper for the report reader.
     * 
     * @param report the ReportEngine which is the owner of this instance
     * @param client the reader service, may be null
     */
    public CrystalTemplateReader( ReportEngine2 report,
            ReportConverter client )
    {
        this.report = report;
        readerService = client;
    }

    /**
     * Reads a Crystal Reports template by converting it with ReportReaderStart
     * or, as a fallback, with the classic ReportReader.
     * 
     * @param reportData report file data
     * @param debugMode not used
     * @throws ReportException2 if the template can not be read
     */
    public void openTemplate( byte[] reportData, int debugMode ) throws ReportException2
    {
        // Stays null if the base URL gives no existing file and creating the temporary file fails;
        // throwTempFileError then names the path as null.
        File tempReportFile = null;
        // True only when the template bytes were written to a temporary copy; it gates deletion so
        // a file the report was loaded from is never deleted here.
        boolean deleteImages = false;
        // Checked before any file work, because both converters are .exe programs.
        if( !OS.isWindows() )
        {
            throw new ReportException2( "Crystal Reports templates can only be opened on Windows systems.", 0 );
        }
        try
        {
            try
            {
                // When the report was loaded from an existing local file, that file is handed to
                // the converter directly and no copy is written.
                URL aUrl = report.baseUrl;
                if( aUrl.getProtocol().equals( "file" ) )
                {
                    tempReportFile = IoUtils.urlToFile( aUrl );
                    if( !tempReportFile.exists() )
                    {
                        tempReportFile = null;
                    }
                }
                if( tempReportFile == null )
                {
                    // put report template to a temporary directory
                    tempReportFile = createTempReportFile();
                    deleteImages = true;
                    FileOutputStream fos = new FileOutputStream( tempReportFile );
                    fos.write( reportData );
                    fos.close();
                }
            }
            catch( IOException e )
            {
                // IO and security failures both end in the same ReportException2 naming the
                // temporary path.
                ReportHelper.printStackTrace( e );
                throwTempFileError( tempReportFile );
            }
            catch( SecurityException e )
            {
                ReportHelper.printStackTrace( e );
                throwTempFileError( tempReportFile );
            }

            File reportFile = null;
            // a report reader can be given with a system property
            String reportReaderPath = System.getProperty( "exe.reportreader" );
            // An empty property counts as unset, and a path that is not an existing file is
            // ignored without a message, leaving the choice to the locator in runReportReader.
            if( reportReaderPath != null && reportReaderPath.length() > 0 )
            {
                File readerPropertyFile = new File( reportReaderPath );
                if( readerPropertyFile.isFile() )
                {
                    if( ReportHelper.isDebug() )
                    {
                        ReportHelper.debug( "[ReportReader] found using property: " + readerPropertyFile.getAbsolutePath() );
                    }
                    reportFile = readerPropertyFile;
                }
            }

            // find report reader with engine
            File readerStartFile = null;
            // An explicitly configured classic reader suppresses the search for
            // ReportReaderStart.exe; lookup errors are only logged so the classic path can still
            // run.
            if( reportFile == null && !readerStartDisabled )
            {
                try
                {
                    readerStartFile = ReportFileLocator.findReportReader( "ReportReaderStart.exe" );
                }
                catch( ReportException2 re )
                {
                    ReportHelper.error( re.getMessage() );
                }
            }
            // Read even when the service is disabled or a classic reader was configured, so a
            // valid path here overrides both.
            String readerStartPath = System.getProperty( "exe.reportreaderstart" );
            if( readerStartPath != null && readerStartPath.length() > 0 )
            {
                File readerStartPropertyFile = new File( readerStartPath );
                if( readerStartPropertyFile.isFile() )
                {
                    if( ReportHelper.isDebug() )
                    {
                        ReportHelper.debug( "[ReportReaderStart] found using property: " + readerStartPropertyFile.getAbsolutePath() );
                    }
                    readerStartFile = readerStartPropertyFile;
                }
            }

            // The service path needs both an executable and a true result from
            // ReportXmlUtil.hasFrameworkVersion(2); failing either, the one-shot classic process
            // converts the template instead.
            if( readerStartFile == null || !ReportXmlUtil.hasFrameworkVersion( 2 ) )
            {
                runReportReader( tempReportFile, reportFile, deleteImages );
                return;
            }

            // Opens and starts the service on first use; later calls reuse the running instance.
            startReader( readerStartFile );
            byte[] convertedData;
            try
            {
                convertedData = readerService.convert( tempReportFile );
            }
            catch( ReportException2 e )
            {
                // An error from a service that is still running is a problem with this template
                // and is passed on with a shortened message; a dead service instead triggers the
                // permanent fallback below.
                if( readerService.isRunning() )
                {
                    throw translateError( e );
                }
                ReportHelper.error( "ReportReaderStart must have crashed! Using classic ReportReader from now on... caused by exception:" );
                ReportHelper.printStackTrace( e );
                // try classic ReportReader as a fallback
                readerStartDisabled = true;
                runReportReader( tempReportFile, reportFile, deleteImages );
                return;
            }
            // BufferedInputStream supports mark and reset, which the format checks below rely on
            // before the parsers consume the same stream.
            BufferedInputStream bis = new BufferedInputStream( new ByteArrayInputStream( convertedData ) );

            try
            {
                if( IoUtils.hasZipMagic( bis ) )
                {
                    ZipReportFile reader = new ZipReportFile( bis );
                    // This is a prefix test: the package's mime type must be a leading part of the
                    // expected report mime type, otherwise reading stops with an error.
                    if( !"application/crystalclear.report".startsWith( reader.getMimeType() ) )
                    {
                        throw new ReportException2( "unknown mimetype: " + reader.getMimeType(), 0 );
                    }
                    // The base URL is saved before and restored after applyDefaultPageSetup, so
                    // the engine keeps the template's base URL whatever the page setup does.
                    URL url = report.baseUrl;
                    // apply the default page setup but keep the base URL
                    ReportFactory.applyDefaultPageSetup( report.getReportEngine() );
                    report.baseUrl = url;

                    if( reader != null )
                    {
                        reader.fillMetadata( report.getMetadata() );
                        report.getReportEngine().setMetaProperties( reader.getMetaProperties() );
                    }

                    // The zip reader is placed in the parser's parameter map under KEY_RF_READER
                    // next to the content stream it parses.
                    ReportParser parser = ReportParser.create();
                    parser.getParams().put( "KEY_RF_READER", reader );
                    parser.parseReport( report.getReportEngine(), ReportTag.Report, reader.getContent() );
                }
                else
                {
                    // the converter reports errors with a marker followed by the message
                    if( IoUtils.startsWithBytes( bis, IoUtils.errorMarker ) )
                    {
                        // Over a ByteArrayInputStream, available() gives the bytes still unread,
                        // so the rest of the output becomes the message text, decoded with the
                        // platform charset.
                        byte[] errorContent = new byte[bis.available()];
                        bis.read( errorContent );
                        throw ReportExceptions.create( ErrorCode.Parser_Misc_Warning, new String( errorContent ) );
                    }

                    // Output that is neither a zip package nor an error marker is treated as UTF-8
                    // XML and parsed straight into the engine wrapper.
                    ReportXmlReader report2 = new ReportXmlReader();
                    BufferedReader reader = new BufferedReader( new InputStreamReader( bis, TextUtils.UTF8 ) );
                    report2.parseInto( reader, report );
                    bis.close();
                }
            }
            catch( IOException ioExc )
            {
                // In debug mode the raw converter output is dumped; any failure while dumping is
                // ignored, so the original IOException is what gets wrapped.
                if( ReportHelper.isDebug() )
                {
                    try
                    {
                        ReportHelper.debug( "===================\n" + new String( convertedData, "UTF8" ) + "\n===================" );
                    }
                    catch( Exception e )
                    {
                        // ignore
                    }
                }
                throw ReportExceptions.wrap( ioExc );
            }
        }
        finally
        {
            // Also runs after runReportReader has already removed the copy, hence the exists()
            // check.
            if( deleteImages && tempReportFile != null && tempReportFile.exists() )
            {
                // remove the temporary copy of the report
                tempReportFile.delete();
            }
        }
    }

    /**
     * Creates the temporary file for the report data. Subclasses may override this.
     * 
     * @return the file.
     * @throws IOException when the temp can not be created
     */
    protected File createTempReportFile() throws IOException
    {
        // Named designer*.rpt in the default temporary directory; an override must return a
        // writable file, since openTemplate writes the template bytes into it and deletes it
        // afterwards.
        return File.createTempFile( "designer", ".rpt" );
    }

    /**
     * Convert the internal error from the reader service to an exception that
     * is better usable for the user.
     * 
     * @param error the error of the reader service
     * @return a copy with a better message or the error itself
     */
    ReportException2 translateError( ReportException2 error )
    {
        // When the message is null or holds no marker, the same exception object is returned.
        ReportException2 result = error;
        String message = error.getMessage();
        int pos = message != null ? message.indexOf( errorMessagePrefix ) : -1;
        if( pos != -1 )
        {
            // Without a closing quote the message runs to the end; for 'Failed: Error
            // message="file locked" code=5' the short message is 'file locked'.
            int endPos = message.indexOf( "\"", pos + errorMessagePrefix.length() );
            if( endPos == -1 )
            {
                endPos = message.length();
            }
            String shortMessage = message.substring( pos + errorMessagePrefix.length(), endPos );
            // When the print engine library could not be loaded, a hint that the report authoring
            // application must be installed is appended.
            if( shortMessage.contains( "couldn't load Crystal Reports Print Engine" ) )
            {
                shortMessage += " - in order to read Crystal Reports templates, Crystal Reports must be installed on your system.";
            }

            // The error code is kept and the original exception is attached as the cause.
            result = new ReportException2( shortMessage, error.getErrorCode() ).withCause( error );
        }
        return result;
    }

    /**
     * Always throws; canonical path failures are swallowed, leaving null in the message.
     */
    private void throwTempFileError( File tempFile ) throws ReportException2
    {
        String path = null;
        if( tempFile != null )
        {
            try
            {
                path = tempFile.getCanonicalPath();
            }
            catch( IOException e )
            {
                // ignore
            }
            catch( SecurityException se )
            {
                // ignore
            }
        }
        throw new ReportException2( "[ReportReader] Error creating temporary file " + path + ".", 0 );
    }

    /**
     * Start the reader service if it is not running yet.
     * 
     * @param readerFile the executable used to create the reader service if none exists yet
     * @throws ReportException2 error
     */
    void startReader( File readerFile ) throws ReportException2
    {
        // Opened lazily from the given executable and registered with
        // ReportStoreProvider.setStore; a service passed to the constructor is used as it is.
        if( readerService == null )
        {
            readerService = ReportStoreProvider.openStore( readerFile );
            ReportStoreProvider.setStore( readerService );
        }
        try
        {
            // An IllegalStateException from start() skips hook registration and is ignored; one
            // from isRunning() is only logged by the outer catch.
            if( !readerService.isRunning() )
            {
                try
                {
                    readerService.start();
                    // One hook is added for each successful start; at JVM exit it stops the
                    // service this instance's field holds at that moment.
                    Runtime.getRuntime().addShutdownHook( new Thread()
                    {
                        @Override
                        public void run()
                        {
                            if( readerService != null )
                            {
                                readerService.stop();
                            }
                        }

                    } );
                }
                catch( IllegalStateException e )
                {
                    // the reader is already started
                }
            }
        }
        catch( IllegalStateException e )
        {
            ReportHelper.error( e.getMessage() );
        }
        catch( IOException e )
        {
            // IO failures while starting the service become ReportException2 for the caller.
            throw ReportExceptions.wrap( e );
        }
    }

    /**
     * One-shot classic conversion; like openTemplate, it deletes the temporary copy itself when
     * deleteImages is set.
     */
    private void runReportReader( File tempReportFile, File reportReader, boolean deleteImages ) throws ReportException2
    {
        Process process = null;
        if( reportReader == null )
        {
            // A reader configured by property in openTemplate wins; otherwise the locator is
            // asked, and a null result yields the message "null is not a valid file".
            reportReader = ReportFileLocator.findReportReader( "reportreader.exe" );
        }
        if( null == reportReader || !reportReader.isFile() )
        {
            throw new ReportException2( reportReader + " is not a valid file", 0 );
        }
        else
        {
            try
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( reportReader + " -c " + tempReportFile.toString() );
                }
                // read report data using ReportReader (output goes to stdout)
                process = Runtime.getRuntime().exec(
                    new String[]
                    {
                            reportReader.getAbsolutePath(),
                            "-c", tempReportFile.toString()
                    } );
                // we have to read the error stream
                StreamConsumer errorConsumer = new StreamConsumer( process.getErrorStream(), 0, "OldReportReaderStreamConsumer" );
                // Draining stderr on its own thread keeps the child process from blocking on a
                // full error pipe while stdout is being parsed.
                errorConsumer.start();
                // the converted report is read from stdout as UTF-8
                BufferedInputStream bis = new BufferedInputStream( process.getInputStream() );
                String tmp = null;
                BufferedReader isr = new BufferedReader( new InputStreamReader( bis, "UTF8" ) );
                try
                {
                    // parse the XML output into the report
                    ReportXmlReader report = new ReportXmlReader();
                    // Stdout is parsed before waitFor, so the output is consumed while the process
                    // is still producing it.
                    report.parseInto( isr, this.report );
                    isr.close();
                    tmp = errorConsumer.getOutput();
                    // Any text on stderr counts as a failure, even if the exit code would be 0.
                    if( tmp.length() > 0 )
                    {
                        throw new ReportException2( "[ReportReader] Error executing reportreader: " + tmp, 0 );
                    }
                    // Only exit code 0 is accepted; any other code is logged and thrown.
                    switch( process.waitFor() )
                    {
                        case 0:
                            break;
                        default:
                        {
                            ReportHelper.error( "exitcode=" + process.exitValue() );
                            throw new ReportException2( "[ReportReader] Error executing reportreader: " +
                                    "ExitCode=" + process.exitValue(), 0 );
                        }
                    }
                }
                catch( RuntimeException rte )
                {
                    throw rte;
                }
            }
            catch( Exception e )
            {
                // Checked and runtime exceptions from the block above all end up wrapped here,
                // with the original as the cause.
                throw new ReportException2( "[ReportReader] Error executing reportreader: " + e.getMessage(), 0 ).withCause( e );
            }
            finally
            {
                if( process != null )
                {
                    // Destroyed in finally, so a failed parse does not leave the converter process
                    // running.
                    process.destroy();
                }
                if( deleteImages && tempReportFile != null && tempReportFile.exists() )
                {
                    // remove the temporary copy of the report
                    tempReportFile.delete();
                }
            }
        }
    }

    /**
     * Set this to true, if you want to prevent using ReportReaderStart.
     * ReportReader will be used instead.
     * 
     * @param readerStartDisabled to report reader fallback.
     */
    static void setReaderStartDisabled( boolean readerStartDisabled )
    {
        // Static, so it affects every instance; a path given by the exe.reportreaderstart property
        // still overrides it.
        CrystalTemplateReader.readerStartDisabled = readerStartDisabled;
    }
}
