/*
 * Registers a factory that creates HocrTesseractOcr instances and, during init, probes the locally
 * installed Tesseract to report whether it can be used. The single ocrFactory field is shared by
 * the lifecycle methods: registerExtension hands it to tesseractRegisterFinished, and init later
 * hands the same object to tesseractInitFinished together with the result of checkTesseract.
 * checkTesseract runs the bare command, the version query and tryTesseract in that order, and
 * turns any exception into a MissingTesseractException. restart and reset do nothing.
 */
package com.inet.pdfc.ocr.tesseract;

import com.inet.classloader.I18nMessages;
import com.inet.logging.CoreLoggers;
import com.inet.pdfc.ocr.AbstractTesseractPlugin;
import com.inet.pdfc.ocr.MissingTesseractException;
import com.inet.pdfc.ocr.OcrFactory;
import com.inet.pdfc.ocr.OcrUsage;
import com.inet.pdfc.ocr.TesseractBase;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Plugin that provides the OCR functions of a locally installed Tesseract.
 */
@PluginInfo(
    id = "ocr.tesseract.installed", dependencies = "pdfc", optionalDependencies = "pdfcserver;help",
    description = "Provides OCR functions of Tesseract that can be used by other plugins.",
    description_de = "Stellt anderen Plugins Tesseract f\u00FCr OCR-Funktionen zur Verf\u00FCgung.", group = "pdfc.ocr",
    version = "20.10", icon = "com/inet/pdfc/ocr/tesseract/structure/ocr_48.png")
public class TesseractInstalledPlugin extends AbstractTesseractPlugin
{
    /**
     * {@link I18nMessages}
     */
  public static I18nMessages        MSG                 = new I18nMessages( "com.inet.pdfc.ocr.tesseract.i18n.Language", TesseractInstalledPlugin.class );

  /**
   * Each createInstance call returns a new HocrTesseractOcr, so callers never share recognizer
   * objects through this factory; the plugin id and help path identify this plugin to the code
   * that receives the factory.
   */
  private OcrFactory                ocrFactory          = new OcrFactory()
                                                        {
                                                          @Override
                                                          public OcrUsage createInstance()
                                                          {
                                                            return new HocrTesseractOcr();
                                                          }

                                                          /**
                                                           * {@inheritDoc}
                                                           */
                                                          @Override
                                                          public String getPluginID()
                                                          {
                                                            return PLUGINID;
                                                          }

                                                          /**
                                                           * {@inheritDoc}
                                                           */
                                                          @Override
                                                          public String getHelpUrl()
                                                          {
                                                            return "help/Tesseractinstalled";
                                                          }
                                                        };

  /**
   * The plugin id
   */
  public final static String        PLUGINID            = "ocr.tesseract.installed";

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerHelp( HelpProviderContainer helpProviderContainer )
  {
    // Adds an anonymous HelpProviderImpl that declares no members of its own, passing an empty
    // string array as the second argument.
    helpProviderContainer
                         .add(
                               new HelpProviderImpl( "comparison", 2202, null )
                               {


                               },
                               new String[0] );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerExtension( ServerPluginManager serverPluginManager )
  {
    // The "OCRExtension" logger name is added before the factory is registered.
    CoreLoggers.addLoggers( new String[]
    {
        "OCRExtension"
    } );
    tesseractRegisterFinished( ocrFactory, 1 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init( ServerPluginManager serverPluginManager )
  {
    // checkTesseract runs to completion before tesseractInitFinished is called, and its result is
    // either null or the exception that describes the failure.
    tesseractInitFinished( ocrFactory, checkTesseract() );
  }

  /**
   * Checks whether the installed Tesseract can be used.
   *
   * @return null if no exception occurred, otherwise the MissingTesseractException describing the problem.
   */
  private MissingTesseractException checkTesseract()
  {
    TesseractBase.LOGGER.debug( PLUGINID + " try tesseract" );
    try
    {
      // Because the factory is used here, the getVersion and tryTesseract calls below run against
      // a HocrTesseractOcr.
      OcrUsage instance = ocrFactory.createInstance();

      TesseractBase.LOGGER.debug( PLUGINID + " looking for tesseract command" );
      // The boolean from contains is not used, so this step can change the outcome only by
      // throwing, which leads to one of the catch blocks.
      TesseractBase.executeCommad( new HocrTesseractOcr().getTesseractCommand() ).contains( "Command Error" );

      TesseractBase.LOGGER.debug( PLUGINID + " looking for tesseract version" );
      String ocrName = instance.getVersion();
      TesseractBase.LOGGER.debug( PLUGINID + " tesseract version " + ocrName );

      TesseractBase.LOGGER.debug( PLUGINID + " looking for tesseract function" );
      // The boolean is only logged, so a false result still leads to the null return below.
      boolean b = instance.tryTesseract();
      TesseractBase.LOGGER.debug( PLUGINID + " looking for tesseract function " + (b ? "work fine" : "didn't work") );

      return null;
    }
    catch( MissingTesseractException e )
    {
      // A MissingTesseractException from any step is returned unchanged, keeping its own message.
      return e;
    }
    catch( Exception e )
    {
      // Any other exception is wrapped with the localized "tesseract.error" message, so callers
      // only ever receive null or a MissingTesseractException.
      return new MissingTesseractException( MSG.getMsg( "tesseract.error" ), e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void restart()
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset()
  {
  }

}
