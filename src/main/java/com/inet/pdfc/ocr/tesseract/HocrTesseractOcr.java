package com.inet.pdfc.ocr.tesseract;

import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.ocr.OcrWord;
import com.inet.pdfc.ocr.TesseractBase;
import com.inet.pdfc.parser.HocrHelper;
import com.inet.pdfc.parser.HocrReader;
import com.inet.pdfc.parser.HocrWord;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Implementation for Tesseract OCR that uses the commands installed on the host system.
 */
public class HocrTesseractOcr extends TesseractBase
{

  /**
   * Whether Tesseract is called with the LSTM engine option " --oem 1".
   */
  private static boolean useLstm = false;

  /**
   * Returns null instead of throwing when the version cannot be read; the cause is only logged.
   */
  @Override
  public String getOcrName()
  {
    String ocrName = null;
    try
    {
      ocrName = getVersion();
    }
    catch( Exception e )
    {
      LOGGER.error( e );
    }
    return ocrName;
  }

  /**
   * Returns the Tesseract command together with the tessdata directory option.
   *
   * @return the command
   */
  public String getTessdataCommand()
  {
    String tdc = super.getTesseractCommand();
    // The path is quoted so a language folder whose path contains spaces stays one argument.
    return tdc + identity( " --tessdata-dir \"" + getLanguageFolder().getAbsolutePath() + "\"" );
  }

  /**
   * Lists the languages reported by the installed Tesseract.
   *
   * @return the language names
   */
  @Override
  public List<String> getInstalledLanguageFiles()
  {
    List<String> result = new ArrayList<String>();

    // Only lines that look like language codes are kept, so the header line of the listing is
    // dropped.
    String list = executeCommad( getTessdataCommand() + " --list-langs" );
    for( String line : list.split( "\n" ) )
    {
      // For example "eng" has length 3.
      if( line.length() == 3 ) // normal Language
      {
        result.add( line );
      }
      else if( line.length() <= 8 && line.indexOf( '_' ) == 3 ) // Language with a special form like fra_old
      {
        result.add( line );
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<OcrWord> getWords( BufferedImage bufferedImage )
  {
    // Once useLstm has been set, every later call on any instance passes " --oem 1", because the
    // flag is static.
    return recognizeImage( bufferedImage, useLstm ? " --oem 1" : "" );
  }

  /**
   * Writes the image to a temporary file and recognizes it. If reading the result fails without additional options,
   * the recognition is repeated with the LSTM option " --oem 1".
   *
   * @param bufferedImage the image to check.
   * @param nextTryExpend additional options appended to the command.
   * @return a list of words and their positions.
   */
  private List<OcrWord> recognizeImage( BufferedImage bufferedImage, final String nextTryExpend )
  {
    File inputFile = null;
    File outputFile = null;
    try
    {
      try
      {
        final long beginTime = System.currentTimeMillis();
        inputFile = File.createTempFile( "tesseract_", ".png" );
        outputFile = File.createTempFile( "hocr_", ".hocr" );

        ImageIO.write( bufferedImage, "png", inputFile );

        // Tesseract appends its own ".hocr" to the output base, so stripping the extension makes
        // it write into outputFile itself.
        final String outputBase = outputFile.getAbsolutePath().replace( ".hocr", "" );
        final String inputAbp = inputFile.getAbsolutePath();

        String command = buildOcrCommand( inputAbp, outputBase ) + " -l " + language;
        // The hOCR output is what HocrReader parses; hocr_font_info adds the font data that
        // toScaledOcrWords reads.
        command += " -c tessedit_create_hocr=1";
        command += " -c hocr_font_info=1";

        command += nextTryExpend;

        String result = "";
        executeCommad( command );
        try
        {
          LOGGER.debug( TesseractInstalledPlugin.MSG.getMsg( "tesseract.readHOCR", outputFile.getAbsolutePath() ) );

          HocrReader reader = new HocrReader( outputFile );

          reader.isInnternalUsage();
          final List<HocrWord> hocrWords = reader.parse();
          final List<HocrWord> ocrWords = HocrHelper.getOcrWords( hocrWords );
          for( final HocrWord ocrWord : ocrWords )
          {
            LOGGER.debug( "ocrWord = " + ocrWord );
          }
          final long time = System.currentTimeMillis() - beginTime;
          LOGGER.debug( Msg.getMsg( "pdfc.ocr.tesseract.timeneeded", time, ocrWords.size() ) );
          final List<OcrWord> scaledOcrWords = toScaledOcrWords( ocrWords, parseResolution( result ) );
          for( final OcrWord ocrWord : scaledOcrWords )
          {
            LOGGER.debug( "ocrWord = " + ocrWord );
          }
          return scaledOcrWords;
        }
        catch( IllegalArgumentException e2 )
        {
          // Only the first attempt, with empty options, retries. A retry that fails again throws
          // here, and the outer catch logs it, so the caller gets an empty list.
          if( nextTryExpend.isEmpty() )
          {
            // try this command again with the additional LSTM option
            useLstm = true;
            LOGGER.debug( TesseractInstalledPlugin.MSG.getMsg( "tesseract.tryLSTM" ) );
            // The recursive call creates and deletes its own temp files; the finally block below
            // still deletes this attempt's files.
            return recognizeImage( bufferedImage, " --oem 1" );
          }
          throw new IllegalArgumentException( TesseractInstalledPlugin.MSG.getMsg( "tesseract.executeError", command, result, e2 ) );
        }
      }
      catch( final Throwable ex )
      {
        LOGGER.error( ex );
      }
    }
    finally
    {
      // Either file may still be null if createTempFile threw, which deleteTempFile tolerates.
      deleteTempFile( inputFile );
      deleteTempFile( outputFile );
    }
    // Reached only after an error was logged; callers get an empty list, never null and never an
    // exception.
    return new ArrayList<>();
  }

  /**
   * Deletes the given temporary file if it is not null.
   * 
   * @param file to delete.
   */
  private void deleteTempFile( File file )
  {
    try
    {
      if( file != null )
      {
        // The boolean result of delete is ignored, so a file that cannot be deleted is not
        // reported.
        file.delete();
      }

    }
    catch( Throwable t )
    {
      LOGGER.warn( TesseractInstalledPlugin.MSG.getMsg( "tesseract.deleteTmpFile", file, t ) );
    }
  }

  /**
   * Interpret the Tesseract output to extract the DPI of the original input image.
   *
   * @param tesseractsOutput The Tesseract output trace.
   * @return the found DPI or 300.
   */
  private static int parseResolution( String tesseractsOutput )
  {
    int dpi = 300;
    // Takes the text after the first marker up to the line end; for "Estimating resolution as
    // 254\n" the result is 254.
    String[] list = tesseractsOutput.split( "Estimating resolution as " );
    if( list.length > 1 )
    {
      String line = list[1].split( "\n" )[0];
      // Only a plain digit string is accepted; any other text keeps the default of 300.
      if( line.matches( "\\d+" ) )
      {
        dpi = Integer.parseInt( line );
        LOGGER.debug( TesseractInstalledPlugin.MSG.getMsg( "tesseract.dpi.recognition", dpi ) );
      }
      else
      {
        LOGGER.warn( TesseractInstalledPlugin.MSG.getMsg( "tesseract.dpi.cannot", line ) );
      }
    }
    else
    {
      LOGGER.warn( TesseractInstalledPlugin.MSG.getMsg( "tesseract.dpi.error", tesseractsOutput ) );
    }
    return dpi;
  }

  /**
   * Scales HocrWords to OcrWords.
   *
   * @param hocrWords the recognized words
   * @param dpi the resolution of the recognized image
   * @return a list of scaled OCR word
   */
  private static List<OcrWord> toScaledOcrWords( List<HocrWord> hocrWords, int dpi )
  {
    List<OcrWord> result = new ArrayList<>();
    for( final HocrWord word : hocrWords )
    {
      String text = word.getText();
      // Words without text are dropped, so the result may be shorter than the input.
      if( text != null )
      {
        Font f = word.getFont();
        // Converts the size from pixels at the given dpi to points. For example, 50 at 300 dpi
        // gives round(50 * 72 / 300) = 12.
        f = f.deriveFont( (float)Math.round( f.getSize() * 72 / (double)dpi ) );
        result.add( new OcrWord( word.getArea(), f, text, 40d ) );
      }
    }
    return result;
  }

  /**
   * In debug mode, logs the results of several test commands and determines whether the LSTM option is needed.
   *
   * @see com.inet.pdfc.ocr.TesseractBase#tryTesseract()
   */
  @Override
  public boolean tryTesseract()
  {
    // The diagnostic runs and the LSTM decision happen only with debug logging on; otherwise only
    // the base check runs.
    if( LOGGER.isDebug() )
    {
      LOGGER.debug( "Tesseract is testing looking for tesseract command" );
      runCommand( "env" );
      runCommand( getTesseractCommand() + "" );

      runCommand( getTesseractCommand() + " --version" );

      runCommand( getTessdataCommand() + " --list-langs" );

      try
      {
        File outputFile = File.createTempFile( "tesseract_trytest_", ".hocr" );
        File inputFile = createTestImageFile();

        // runCommand returns true when the command threw, so a failing plain run switches useLstm
        // on.
        useLstm = runCommand(
                             buildOcrCommand( inputFile.getAbsolutePath(), outputFile.getAbsolutePath().replace( ".hocr", "" ) )
                             + " -c tessedit_create_hocr=1" );
        deleteTempFile( outputFile );
        deleteTempFile( inputFile );
      }
      catch( IOException e )
      {
        // If a temp file cannot be created, the LSTM option is assumed to be needed.
        useLstm = true;
        LOGGER.debug( "Error by Tessimage OCR " + e );
      }

      if( useLstm )
      {

        try
        {
          File outputFile = File.createTempFile( "tesseract_trytest_", ".png" );
          File inputFile = createTestImageFile();

          useLstm = runCommand(
                               buildOcrCommand( inputFile.getAbsolutePath(), outputFile.getAbsolutePath().replace( ".hocr", "" ) )
                               + " -c tessedit_create_hocr=1 --oem 1" );
          deleteTempFile( outputFile );
          deleteTempFile( inputFile );
        }
        catch( IOException e )
        {
          LOGGER.debug( "Error by Tessimage OCR " + e );
        }
      }
    }
    return super.tryTesseract();
  }

  /*
   * Returns the given command part unchanged.
   */
  private String identity( String string )
  {
    return string;
  }

  /*
   * Builds the Tesseract command with the tessdata directory option.
   */
  private String buildBaseCommand()
  {
    String command = getTesseractCommand();
    command += identity( " --tessdata-dir \"" + getLanguageFolder().getAbsolutePath() + "\"" );
    return command;
  }

  /*
   * Builds the OCR command for the given input image and output base path.
   */
  private String buildOcrCommand( final String inputAbp, final String outputBase )
  {
    return buildBaseCommand() + identity( " \"" + inputAbp + "\" \"" + outputBase + "\"" );
  }

  /*
   * Executes the command and logs its result. Returns true if the command failed.
   */
  private boolean runCommand( String command )
  {
    try
    {
      LOGGER.debug( "Execute Command " + command );
      String result = executeCommad( command );
      LOGGER.debug( "The result was " + result );
    }
    catch( Throwable ex )
    {
      LOGGER.debug( "The result was a error " + ex );
      // Only a thrown exception counts as failure; the command's output text is not inspected.
      return true;
    }
    return false;
  }

  /*
   * Writes the test image to a temporary PNG file.
   */
  private File createTestImageFile() throws IOException
  {
    File inputFile = File.createTempFile( "tesseract_", ".png" );
    BufferedImage bufferedImage = createTestImage();

    ImageIO.write( bufferedImage, "png", inputFile );
    return inputFile;
  }

}
