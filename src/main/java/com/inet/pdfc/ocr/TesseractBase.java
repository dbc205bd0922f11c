/*
 * Runs Tesseract OCR on a rendered page and locates its language data. getWords(Page) draws the
 * page from the session render cache into an image at up to 300 dpi and hands it to the subclass's
 * getWords(BufferedImage). It then scales the word rectangles back to page units with the y axis
 * flipped. Language data comes from a configured path, or else from lang/tessdata folders found by
 * walking parent folders; the chosen language falls back to the client's language and then to
 * English. The static helpers locate the tesseract executable, split a command line on quotes and
 * run it as a process, reporting failures as MissingTesseractException.
 */
package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;
import com.inet.classloader.BaseLocator;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.http.servlet.ClientLocale;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.LanguageValues;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.rendercache.RenderCacheBufferedGraphics;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Base Implementation that uses Tesseract for optical character recognition.
 */
@InternalApi
public abstract class TesseractBase implements OcrUsage
{

    /**
     * The name/id of the logger.
     */
    public static final String LOGGER_NAME = "OCRExtension";

    /**
     * Default paths for several OS environments.
     */
    public TesseractBase()
    {
        // The set is static and shared by every instance, so adding the same two paths on each
        // construction leaves it unchanged. getTesseractCommand probes these paths on non-Windows
        // systems.
        defaultPaths.add( "/usr/bin/tesseract" );
        defaultPaths.add( "/usr/local/bin/tesseract" );
    }

    /**
     * 
     * Manage the message of the OcrUsage
     */
    public final static Logger LOGGER = LogManager.getLogger( LOGGER_NAME );

    /**
     * Language to use is initialized to english.
     */
    protected String language = "eng";

    /**
     * Display names of languages whose fallback was already logged. The set is shared across
     * instances, so each missing language is reported only once per JVM.
     */
    private static Set<String> reportedLanguages = new HashSet<>();

    private static final HashSet<String> defaultPaths = new HashSet<>();

    /**
     * Sets the used language for the OCR
     * 
     * @see com.inet.pdfc.ocr.OcrUsage#setLanguage(com.inet.pdfc.ocr.Language)
     */
    @Override
    public void setLanguage( Language language )
    {
        // A null language is only logged, and the previous value (initially eng) stays in use.
        if( language == null )
        {
            LOGGER.debug( Msg.getMsg( "pdfc.ocr.tesseract.notSupported", language ) );
            return;
        }
        this.language = language.getTesseract();
    }

    /*
     * Returns the configured language folder, or else all "lang/tessdata" folders found in the parent folders
     * of the working directory and of the base directory's "lang" folder.
     */
    private List<File> findTessdataFolders()
    {
        List<File> dirs = new ArrayList<>();
        // An empty configured path makes this File resolve against the working directory, which is
        // where the first search below starts.
        File configPlace = new File( OcrUsage.PATHLANGUAGEVALUE.get() );
        // collect the needed paths
        if( !OcrUsage.PATHLANGUAGEVALUE.get().isEmpty() )
        {
            dirs.add( configPlace );
            return dirs;
        }

        // search the parent folders of the working directory
        Path pTessdataDir = Paths.get( configPlace.getAbsolutePath() );
        // Walks from the folder up to the file system root, so nearer folders come first. For
        // /opt/app it checks /opt/app/lang/tessdata, then /opt/lang/tessdata, then /lang/tessdata.
        while( pTessdataDir != null )
        {
            File tessLang = new File( new File( pTessdataDir.toFile().getAbsolutePath(), "lang" ), "tessdata" );

            // The contains check skips folders already found, because the second walk can cover
            // the same ancestors as the first.
            if( tessLang.exists() && !dirs.contains( tessLang ) )
            {
                dirs.add( tessLang );
            }
            pTessdataDir = pTessdataDir.getParent();
        }

        // search the parent folders of the base directory's lang folder
        Path languagePath = new File( BaseLocator.getBaseDirectory().createChild( "lang" ).getPath() ).toPath();
        // The walk starts at the base directory's lang folder itself. Its first candidate is
        // therefore lang/lang/tessdata, and the base directory's own lang/tessdata comes next.
        pTessdataDir = Paths.get( languagePath.toFile().getAbsolutePath() );
        while( pTessdataDir != null )
        {
            File tessLang = new File( new File( pTessdataDir.toFile().getAbsolutePath(), "lang" ), "tessdata" );
            if( tessLang.exists() && !dirs.contains( tessLang ) )
            {
                dirs.add( tessLang );
            }

            pTessdataDir = pTessdataDir.getParent();
        }

        return dirs;
    }

    /**
     * Collects all known Languagefolder
     * Returns the best language file.
     */
    protected File getLanguageFolder()
    {
        // Makes up to three passes over the same folder list, each returning the first folder that
        // holds <language>.traineddata. The passes try the chosen language, then the client
        // locale's language, then English. Each fallback overwrites the language field, so later
        // OCR calls on this instance use the substitute.
        List<File> tessdataList = findTessdataFolders();

        for( File tessdataDir : tessdataList )
        {
            if( hasLanguageFile( tessdataDir, language ) )
            {
                return tessdataDir;
            }
        }
        // no folder has a language file for the selected language

        // we could not find any language file so look if we have one for the client language
        String languageToSearch = LanguageValues.TESS_MAP.get( language );
        // A code missing from the map, such as one with a suffix after three letters, is retried
        // with its first three characters. With no match at all, the display name falls back to
        // English.
        if( languageToSearch == null && language.length() > 3 )
        {
            languageToSearch = LanguageValues.TESS_MAP.get( language.substring( 0, 3 ) );
        }
        if( languageToSearch == null )
        {
            LOGGER.error( "Language unknow for " + language );
        }
        languageToSearch = languageToSearch == null ? "eng" : languageToSearch;
        Locale localeOfsearch = new Locale( languageToSearch );
        String lanName = localeOfsearch.getDisplayLanguage();

        // The thread's client locale language, mapped to a Tesseract code, becomes the language
        // for the second pass.
        language = LanguageValues.ISO_TO_TESS.get( ClientLocale.getThreadLocale().getLanguage() );

        for( File tessdataDir : tessdataList )
        {
            if( hasLanguageFile( tessdataDir, language ) )
            {
                if( !reportedLanguages.contains( lanName ) )
                {

                    String langTo = LanguageValues.TESS_MAP.get( language );
                    Locale localeTo = new Locale( langTo );
                    String name = localeTo.getDisplayLanguage();

                    LOGGER.error( "There is no language file for " + lanName + " installed in the Tesseract data folder." + " OCR will use the current user language of " + name
                            + " instead." );
                    reportedLanguages.add( lanName );
                }
                return tessdataDir;
            }
        }

        // we could not find any language file so look if we have one for english and report empty
        language = "eng";
        // This last pass uses English. Its warning checks the same reported set, so a language
        // already logged in the second pass is not logged again.
        for( File tessdataDir : tessdataList )
        {
            if( hasLanguageFile( tessdataDir, language ) )
            {
                if( !reportedLanguages.contains( lanName ) )
                {
                    LOGGER.error( "There is no language file for " + lanName + " installed in the Tesseract data folder." + " OCR will use the default language of English instead." );
                    reportedLanguages.add( lanName );
                }
                return tessdataDir;
            }
        }
        // No folder holds any of the three languages. The error names the first candidate folder,
        // or the working directory when no folder was found.
        String path = tessdataList.isEmpty() ? new File( "." ).getAbsolutePath() : tessdataList.get( 0 ).getAbsolutePath();
        throw new RuntimeException( Msg.getMsg( "pdfc.ocr.tesseract.error", language, path ) );
    }

    private boolean hasLanguageFile( File tessdataDir, String language )
    {
        File file = new File( tessdataDir, language + ".traineddata" );
        return file.exists();
    }

    protected String getAvailableLanguage()
    {
        String allLanguages = "";
        File languageFolder = getLanguageFolder();
        if( languageFolder == null )
        {
            return "no language available";
        }
        for( String foundFiles : Objects.requireNonNull( languageFolder.list() ) )
        {
            // Each matching name becomes its prefix plus a comma, so eng.traineddata and
            // deu.traineddata give "eng,deu,". The trailing comma is cut below, and the order
            // follows File.list.
            if( foundFiles.contains( ".traineddata" ) )
            {
                allLanguages += new File( foundFiles ).getName().replace( ".traineddata", "," );
            }
        }
        if( allLanguages.endsWith( "," ) )
        {
            allLanguages = allLanguages.substring( 0, allLanguages.length() - 1 );
        }
        return allLanguages;
    }

    /**
     * Gives a list of areas where is something written/painted in the given form.
     */
    @Override
    public List<OcrWord> getWords( Page pPage, GraphicsFilter pFilter, boolean first ) throws IOException
    {
        Page page = pPage;
        if( page == null )
        {
            return new ArrayList<>();
        }
        // Renders at 300 dpi relative to the page's own DPI. A 612-unit wide page at 72 dpi gives
        // a scale of about 4.17 and an image about 2550 pixels wide.
        final double resolution = 300d;
        double dpiScale = resolution / page.getDPI();
        int imageWidth = (int)Math.ceil( pPage.getWidth() * dpiScale );
        int imageHeight = (int)Math.ceil( pPage.getHeight() * dpiScale );

        // correct the image size.
        while( imageWidth > 10000 || imageHeight > 10000 )
        {
            // Shrinks the scale by 1% per pass until both sides are at most 10000 pixels. A side
            // of 12500 pixels needs 23 passes (0.99^23 ≈ 0.794) to come down to about 9920.
            dpiScale *= 0.99;
            imageWidth = (int)Math.ceil( pPage.getWidth() * dpiScale );
            imageHeight = (int)Math.ceil( pPage.getHeight() * dpiScale );
        }

        BufferedImage bim = new BufferedImage( imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB );

        PdfcRenderCache pdfcHighCache = PdfcSession.getSession().getStoreMap();

        // The session render cache holds page graphics keyed by page index and by first or second
        // document. On a miss the page is rendered into the cache and then read again.
        RenderCacheBufferedGraphics graphCache = pdfcHighCache.getPageGraphics( page.getPageIndex(), first );

        if( graphCache == null )
        {
            pdfcHighCache.putPage( page, first );
            graphCache = pdfcHighCache.getPageGraphics( page.getPageIndex(), first );
        }

        Graphics2D graphic = (Graphics2D)bim.getGraphics();

        // Scaling the graphics lets the cached page draw in page units while filling the enlarged
        // image. scaleWords undoes the same factor on the results.
        graphic.scale( dpiScale, dpiScale );
        graphCache.drawTo( graphic, pFilter );
        try
        {
            List<OcrWord> words = getWords( bim );
            scaleWords( words, dpiScale );
            return words;
        }
        catch( java.lang.Error err )
        {
            // An Error whose message mentions invalid memory access, matched case-insensitively,
            // becomes a RuntimeException naming the first or second document. Any other Error
            // propagates unchanged.
            if( err.getMessage().toLowerCase().contains( "Invalid memory access".toLowerCase() ) )
            {
                String pageType = first ? Msg.getMsg( "pdfc.first" ) : Msg.getMsg( "pdfc.second" );
                throw new RuntimeException( Msg.getMsg( "pdfc.ocr.tesseract.error.invalidMemory", pageType ) );
            }
            throw err;
        }

    }

    /**
     * Return Words recognized in <code>image</code>.
     * 
     * @param image
     * @return List<OcrWord> found words
     */
    public abstract List<OcrWord> getWords( BufferedImage image );

    private void scaleWords( List<OcrWord> wordsList, double scale )
    {
        for( OcrWord ocrWord : wordsList )
        {
            scaleWord( ocrWord, scale );
        }
    }

    private void scaleWord( OcrWord ocrWord, double scale )
    {
        Rectangle rectangle = ocrWord.getArea();
        // Converts from image pixels back to page units and flips the box vertically. With scale
        // 2, (100, 40, 60, 20) becomes x 50, y 30, width 30, height -10, so y marks the lower edge
        // and the height is negative.
        double x = rectangle.x / scale;
        double y = rectangle.y / scale;
        double width = rectangle.width / scale;
        double height = rectangle.height / scale;
        // y reverse !!!!
        ocrWord.getArea().setBounds( (int)x, (int)( y + height ), (int)width, (int)-height );
    }

    /**
     * When Tesseract in installd it delivers a list of istalled lkanguages
     */
    @Override
    public List<String> getInstalledLanguageFiles()
    {
        String installedLanguages = getAvailableLanguage();
        // An empty string would split into one empty entry, so it is mapped to an empty list
        // explicitly.
        if( installedLanguages.isEmpty() )
        {
            return new ArrayList<String>();
        }
        return new ArrayList<String>( Arrays.asList( installedLanguages.split( "," ) ) );
    }

    public static String readErrorProcess( Process proc )
    {

        return readLines( new BufferedReader( new InputStreamReader( proc.getErrorStream() ) ) );
    }

    public static String readProcess( Process proc )
    {
        return readLines( new BufferedReader( new InputStreamReader( proc.getInputStream() ) ) );
    }

    private static String readLines( BufferedReader stdInput )
    {
        String s = "";
        try
        {
            // read the output from the command
            String line;
            // Every line, the last included, is followed by a newline. On an IOException the text
            // read so far is logged and still returned.
            while( ( line = stdInput.readLine() ) != null )
            {
                s += line + "\n";
            }
        }
        catch( IOException e )
        {
            LOGGER.warn( "Programm error cann't be read '" + s + "'\n" + e );
        }

        return s;
    }

    public static boolean isWindows()
    {
        final String OS = System.getProperty( "os.name" );
        return OS != null && OS.toLowerCase().contains( "windows" );
    }

    /**
     * Returns the command that tessaract is found - the plugin installer have knoe this.
     * 
     * @return the command
     */
    public String getTesseractCommand()
    {
        String command = OcrUsage.PATHTESSERACTVALUE.get();

        if( isWindows() )
        {
            // The quotes let splittCommand keep a path with spaces as one argument.
            return "\"" + command + "\"";

        }
        // for other systems we do some further searches
        else if( command.equals( OcrUsage.PATHTESSERACT.getDefault() ) )
        {
            for( String path : defaultPaths )
            {
                try
                {
                    if( new File( path ).exists() )
                    {
                        return path;
                    }
                }
                catch( Throwable e )
                {
                    LOGGER.warn( "No check for " + path );
                }
            }
            return command;
        }
        return command;
    }

    /**
     * Executes the tesseract version command at OS level.
     */
    @Override
    public String getVersion()
    {
        String version = "Tesseract not found by version check.";
        // Returns the first output line, or the fixed not-found text when the output contains the
        // word Command. Failures inside executeCommad surface as MissingTesseractException
        // instead.
        String realVersion = executeCommad( getTesseractCommand() + " --version" );
        if( realVersion.contains( "Command" ) )
        {
            return version;
        }
        else
        {
            return realVersion.split( "\n" )[0];
        }
    }

    /**
     * Executes a tesseract external terminal command.
     * 
     * @param command is the given command to terminal.
     * @return the result message of this sommand.
     */
    public static String executeCommad( String command )
    {
        String answer = "Command error '" + command + "'";
        try
        {
            LOGGER.debug( "Execute = " + Arrays.toString( splittCommand( command ) ) );
            ProcessBuilder pb = new ProcessBuilder( splittCommand( command ) );

            if( !isWindows() )
            {
                pb.environment().putIfAbsent( "SHELL", "/bin/sh" );
            }
            Process p = pb.start();
            int time = 0;
            // Polls every 100 ms for up to 6000 rounds, about 10 minutes. After that only an error
            // is logged, and the output is read anyway.
            int maxtimeout = 6000;
            while( p.isAlive() && time < maxtimeout )
            {
                Thread.sleep( 100 );
                time++;
            }

            if( time == maxtimeout )
            {
                LOGGER.error( Msg.getMsg( "pdfc.ocr.tesseract.configuration.error", command ) );
            }

            answer = readProcess( p );
            // When standard output is empty, the answer comes from the error stream. Lines
            // matching the three known informational patterns become the answer, while any other
            // non-blank line makes the command fail with MissingTesseractException.
            if( answer.isEmpty() )
            {
                String errorPattern = "";
                String allErrors = "";

                // this is the error channel - try to interpret
                String error = readErrorProcess( p );
                for( String oneErrorLine : error.split( "\n" ) )
                {
                    if( !oneErrorLine.trim().isEmpty() )
                    {
                        if( oneErrorLine.endsWith( "with Leptonica" ) || oneErrorLine.startsWith( "Warning: Invalid resolution" ) || oneErrorLine.startsWith( "Estimating resolution" ) )
                        {
                            errorPattern += oneErrorLine + "\n";
                        }
                        else
                        {
                            allErrors += oneErrorLine + "\n";
                        }
                    }
                }
                LOGGER.debug( "Error filtered '" + errorPattern + "'" );
                if( !allErrors.isEmpty() )
                {
                    LOGGER.debug( "Process Error channel '" + allErrors + "'" );
                    throw new MissingTesseractException( Msg.getMsg( "tesseract.error.unexpected", allErrors ) );
                }
                else
                {
                    answer = errorPattern;
                }
            }

            return answer;
        }
        catch( IOException | InterruptedException e )
        {
            // output information if an exception occurs.
            LOGGER.warn( answer + "'\n" + e );
            // I/O and interrupt failures, such as a missing executable, are logged with the
            // default answer text and rethrown as MissingTesseractException.
            throw new MissingTesseractException( Msg.getMsg( "tesseract.error.notesseract", e ) );
        }
    }

    /**
     * Splits one commad in a parmeter array.
     * 
     * @param command
     * @return the parameter
     */
    public static String[] splittCommand( String command )
    {
        List<String> parameters = new ArrayList<>();
        // Splitting on quotes yields segments that alternate between outside and inside quotes,
        // tracked by the flag. Outside segments are split on spaces and inside segments stay
        // whole. For "/opt/my tools/tesseract" --version the parts are an empty segment, the path
        // and " --version", giving [/opt/my tools/tesseract, --version].
        String[] splittedCommand = command.split( "\"" );
        boolean insideGanzesStueck = false;
        for( String part : splittedCommand )
        {
            part = part.trim();
            if( insideGanzesStueck )
            {
                if( !part.isEmpty() )
                {
                    parameters.add( part );
                }
            }
            else
            {
                for( String p2 : part.split( " " ) )
                {
                    if( !p2.trim().isEmpty() )
                    {
                        parameters.add( p2.trim() );
                    }
                }
            }
            insideGanzesStueck = !insideGanzesStueck;
        }
        return parameters.toArray( new String[0] );
    }

    @Override
    public boolean tryTesseract()
    {
        try
        {
            // Runs OCR on a generated image with known text. An empty result throws
            // MissingTesseractException, and an Error raised during recognition is wrapped into
            // one.
            List<OcrWord> word = getWords( createTestImage() );
            for( OcrWord ocrWord : word )
            {
                LOGGER.debug( "Testresult " + ocrWord );
            }
            if( word.isEmpty() )
            {
                // that is unexpected
                throw new MissingTesseractException( Msg.getMsg( "pdfc.ocr.tesseract.disable" ) );
            }
            else
            {
                return true;
            }
        }
        catch( java.lang.Error e )
        {
            throw new MissingTesseractException( Msg.getMsg( "pdfc.ocr.tesseract.critical", e ), e );
        }

    }

    /**
     * @return a demo picture that conatins the word "TEST"
     */
    protected BufferedImage createTestImage()
    {
        // A 1000 by 1000 one-bit image with the text drawn in a 50 point bold font at baseline
        // position (200, 200).
        BufferedImage image = new BufferedImage( 1000, 1000, BufferedImage.TYPE_BYTE_BINARY );
        Graphics2D graphic = (Graphics2D)image.getGraphics();
        graphic.setFont( new Font( "monospace", Font.BOLD, 50 ) );
        String testPassage = "That is a TEST!";
        graphic.drawString( testPassage, 200, 200 );
        return image;
    }

}
