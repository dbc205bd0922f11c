/*
 * Runs a bundled Tesseract executable on an image and turns its hOCR output into OcrWord objects.
 * On first use, or when the extracted executable has disappeared, the plugin's tesseract.zip is
 * unpacked into a new temp directory and the path to tesseract.exe is cached in the instance. Each
 * call writes the image to a PNG temp file, starts the process with hOCR and font info enabled,
 * polls until it exits, then parses the resulting .hocr file. The resolution Tesseract prints on
 * its error stream is used to scale font sizes to points. An IllegalArgumentException while
 * reading the result triggers one retry with "--oem 1"; I/O, interruption and XML errors are
 * logged and yield an empty list.
 */
package com.inet.pdfc.ocr.tesseract;

import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.ocr.OcrWord;
import com.inet.pdfc.ocr.TesseractBase;
import com.inet.pdfc.parser.HocrHelper;
import com.inet.pdfc.parser.HocrReader;
import com.inet.pdfc.parser.HocrWord;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class provides OCR words from an image using a local Windows based
 * Tesseract 4 version.<br>
 * The instance extracts a ZIP file in a folder and execute this Tesseract files
 * to read the HOCR output. This output will be used to read the OCR words.
 *
 */
public class TesseractAVXOcr extends TesseractBase
{
    /**
     * Cached path to the extracted tesseract.exe; it stays null until an extraction finds that
     * entry, and is extracted again when the file no longer exists on disk.
     */
    private File executable = null;

    @Override
    public String getOcrName()
    {
        return "Tesseract 4.0.0 (AVX)";
    }

    @Override
    public List<OcrWord> getWords( BufferedImage image )
    {
        // The empty parameter marks the first attempt; runOcr uses that emptiness to decide
        // whether a retry with another engine mode is still allowed.
        return runOcr( image, "" );
    }

    private List<OcrWord> runOcr( BufferedImage image, String optinalParameter )
    {
        File imageFile = null, outputFile = null;
        try
        {
            if( executable == null || !executable.exists() )
            {
                executable = extractTesseract();
                // Extraction returns null when the archive has no entry named exactly
                // tesseract.exe or reading it failed, so recognition gives up with an empty list.
                if( executable == null )
                {
                    LOGGER.error( "Tesseract couln't be extract!" );
                    return new ArrayList<>();
                }
            }

            long startMillis = System.currentTimeMillis();
            imageFile = File.createTempFile( "tesseract_", ".png" );
            // Tesseract appends ".hocr" to the output name it is given, so this empty-suffix temp
            // file only supplies a base path; the actual result file is derived from it after the
            // process ends.
            outputFile = File.createTempFile( "hocr_", "" );
            ImageIO.write( image, "png", imageFile );

            final String exe = executable.getAbsolutePath();
            final String language = getLanguageFolder().getAbsolutePath();
            final String lang = this.language;
            final String file = imageFile.getAbsolutePath();
            final String output = outputFile.getAbsolutePath();
            final String parameter = optinalParameter;

            // Paths are wrapped in quotes because temp and install paths may contain spaces;
            // tessedit_create_hocr selects hOCR output and hocr_font_info adds the font data that
            // convertWords rescales.
            String command = "\"" + exe + "\""
                    + " --tessdata-dir \"" + language + "\""
                    + " \"" + file + "\" \"" + output + "\""
                    + " -l " + lang
                    + " -c tessedit_create_hocr=1"
                    + " -c hocr_font_info=1"
                    + " " + parameter;
            LOGGER.debug( "Command => '" + command + "'" );

            final Process process = Runtime.getRuntime().exec( command );

            // wait until the process has finished
            while( process.isAlive() )
            {
                // Polls every 100 ms without a time limit; an interrupt surfaces as
                // InterruptedException, which the outer catch logs before returning an empty list.
                Thread.sleep( 100 );
            }

            try
            {
                // Reassigning outputFile makes the finally block schedule the .hocr result for
                // deletion instead of the empty base file.
                outputFile = new File( outputFile.getParent(), outputFile.getName() + ".hocr" );
                LOGGER.debug( "Read HOCR File => " + outputFile.getAbsolutePath() );
                HocrReader reader = new HocrReader( outputFile );
                List<HocrWord> ocrWords = HocrHelper.getOcrWords( reader.parse() );
                for( HocrWord ocrWord : ocrWords )
                {
                    LOGGER.debug( "ocrWord = " + ocrWord );
                }

                long durationMilllis = System.currentTimeMillis() - startMillis;
                LOGGER.debug( Msg.getMsg( "pdfc.ocr.tesseract.timeneeded", durationMilllis, ocrWords.size() ) );

                // The resolution is taken from the process's error output after parsing, since
                // Tesseract only reports its estimate there.
                int dpi = readDpi( process );
                List<OcrWord> convertWords = convertWords( ocrWords, dpi );
                for( OcrWord ocrWord : convertWords )
                {
                    LOGGER.debug( "ocrWord = " + ocrWord );
                }
                return convertWords;

            }
            catch( IllegalArgumentException ex )
            {
                // The retry passes "--oem 1", which is non-empty, so a second failure falls
                // through to the exception below and recursion is at most one level deep.
                if( optinalParameter.isEmpty() )
                {
                    // retry with the LSTM engine only
                    LOGGER.debug( "Tesseract with both engine didn't work, it will be try with only LSTM" );
                    return runOcr( image, "--oem 1" );
                }

                // The message carries the full command plus both process outputs so the failing
                // call can be reproduced by hand.
                throw new IllegalArgumentException( "Check the tesseract help page for informationen. " +
                        "This special win implementation didn't work correctly. " +
                        "Maybe it is missing some additional programms.\n" +
                        "Try the following command in the command line interface for debugging the problem "
                        + command + ".\n" +
                        "The error output is " + readErrorProcess( process ) + "\n" +
                        "The normal output is " + readProcess( process ) + "\n" +
                        "The exception is " + ex );
            }
        }
        catch( IOException | InterruptedException | SAXException | ParserConfigurationException ex )
        {
            LOGGER.error( ex );
        }
        finally
        {
            // deleteOnExit only removes the files when the JVM ends, so temp files from each call
            // remain until then.
            if( imageFile != null )
            {
                imageFile.deleteOnExit();
            }
            if( outputFile != null )
            {
                outputFile.deleteOnExit();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Creates a fresh temp directory on every call and writes each archive entry into it under its
     * entry name; returns the file for the tesseract.exe entry, or null if there was none or an
     * IOException occurred.
     */
    private static File extractTesseract()
    {
        File executable = null;
        try
        {
            LOGGER.debug( "Extract Tesseract program files:" );
            ResourceFile pluginFile = ServerPluginManager.getInstance().getPluginFile( TesseractAVXPlugin.PLUGINID, "tesseract.zip" );
            ZipInputStream zipStream = new ZipInputStream( pluginFile.getInputStream() );
            Path tempDir = Files.createTempDirectory( "tesseract" );
            File file;
            ZipEntry nextEntry = zipStream.getNextEntry();
            byte[] buffer = new byte[1024];
            int count = 0;
            while( nextEntry != null )
            {
                count++;
                String name = nextEntry.getName();
                file = new File( tempDir.toFile(), name );
                if( name.equals( "tesseract.exe" ) )
                {
                    executable = file;
                }
                // createNewFile returns false when the file already exists; this is only logged
                // because the stream opened below overwrites the file anyway.
                if( !file.createNewFile() )
                {
                    LOGGER.debug( "Could'n create the temporary file " + file.getAbsolutePath() );
                }

                FileOutputStream fos = new FileOutputStream( file );
                int binaryInputStream;
                // Copies the current entry in chunks of up to 1024 bytes; the stream's read
                // returns -1 at the entry's end, which ends the loop.
                while( ( binaryInputStream = zipStream.read( buffer ) ) > 0 )
                {
                    fos.write( buffer, 0, binaryInputStream );
                }
                fos.close();
                nextEntry = zipStream.getNextEntry();
            }
            zipStream.closeEntry();
            zipStream.close();
            LOGGER.debug( "Extract " + count + " files finished." );
        }
        catch( IOException ex )
        {
            LOGGER.error( ex );
        }
        return executable;
    }

    /**
     * Takes the text after "Estimating resolution as " up to the next newline, e.g. "Estimating
     * resolution as 150" gives 150. Falls back to 300 when the phrase is missing or the rest is
     * not only digits, which also covers a trailing carriage return.
     */
    private static int readDpi( final Process process )
    {
        int dpi = 300;
        String str = readErrorProcess( process );
        String[] split = str.split( "Estimating resolution as " );
        if( split.length > 1 )
        {
            String split2 = split[1].split( "\n" )[0];
            if( split2.matches( "\\d+" ) )
            {
                dpi = Integer.parseInt( split2 );
                LOGGER.debug( "Tesseract recognize " + dpi + " dpi" );
            }
            else
            {
                LOGGER.warn( "The DPI can't be recognition. An unexpected output was produced. '" + split2 + "'" );
            }
        }
        else
        {
            LOGGER.warn( "The DPI can't be recognition. '" + str + "'" );
        }
        return dpi;
    }

    private static List<OcrWord> convertWords( List<HocrWord> ocrWords, int dpi )
    {
        List<OcrWord> words = new ArrayList<>();
        for( HocrWord ocrWord : ocrWords )
        {
            // Words without text are dropped, so the result can be shorter than the hOCR word
            // list.
            if( ocrWord.getText() != null )
            {
                Font font = ocrWord.getFont();
                // Converts the pixel-based font size to points at the reported resolution and
                // rounds to whole points, e.g. 42 px at 300 dpi gives 42 * 72 / 300 = 10.08, so
                // 10.
                long size = Math.round( font.getSize() * 72.0 / dpi );
                font = font.deriveFont( (float)size );

                words.add( new OcrWord( ocrWord.getArea(), font, ocrWord.getText(), 40 ) );
            }
        }
        return words;
    }

}
