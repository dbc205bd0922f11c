package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.results.painter.Painter;
import com.inet.plugin.NamedExtension;

import java.awt.Color;
import java.util.MissingResourceException;

/**
 * The visualization object bundles all data and objects which needed for the visualization.
 */
@InternalApi
public class SortFilterVisualization implements NamedExtension {

  private String keyPrefix = "pdfc.filter.visualize.";
  private String filterKey;
  private I18nMessages configMessages;
  private I18nMessages languageMessages;

  private ColorSetting settingsKey;
  private Color defaultHighlightColor;

  /**
   * Creates a visualization object for a filter which will highlight or group the elements
   *
   * @param filterKey    the unique key for the filter will used for create the settings key
   * @param defaultColor the suggested color which will be the default color of the filter
   * @param filterClass  the class whose package is used to find the translations in
   *                     structure.i18n, the keys are pdfc.filter.visualize.filtername and
   *                     pdfc.filter.visualize.filtername.tooltip
   */
  public SortFilterVisualization( String filterKey, Color defaultColor, Class<?> filterClass ) {
    this.filterKey = filterKey;
    defaultHighlightColor = defaultColor;
    // The color setting is derived from filterKey, so visualizations with the same key share one
    // configurable highlight color.
    settingsKey = new Painter.HighlightColorSetting( this.filterKey );
    // This uses the same bundle lookup as the filter factories: structure.i18n below the package
    // of the given class.
    configMessages = new I18nMessages( filterClass.getPackage().getName() + ".structure.i18n.ConfigStructure", filterClass );
    languageMessages = new I18nMessages( filterClass.getPackage().getName() + ".structure.i18n.LanguageResources", filterClass );

    // check if can be found
    try {
      // A missing bundle is detected once here, and the field is set to null so that translate
      // skips it.
      configMessages.getBundle();
    } catch( MissingResourceException e ) {
      configMessages = null;
    }
    try {
      languageMessages.getBundle();
    } catch( MissingResourceException e ) {
      languageMessages = null;
    }
    if( configMessages == null && languageMessages == null ) {
      PDFCCore.LOGGER_CORE.debug( "No translations found for filter '" + filterKey + "', implementation class " + filterClass.getName() );
    }
  }

  /**
   * Get the setting for the highlight color of the visualization
   *
   * @return ColorSetting of the visualization
   */
  public ColorSetting getSettingsKey() {
    return settingsKey;
  }

  /**
   * The suggested color which will be the default color of the filter
   *
   * @return recommended color if not overwritten by the user
   */
  public Color getDefaultHighlightColor() {
    return defaultHighlightColor;
  }

  /**
   * Get the translated name of the filter
   *
   * @return the name of the filter
   */
  public String getVisualizationName() {
    // The key part is lowercased, unlike in SortFilterFactoryBase, so a filterKey of HEADERFOOTER
    // reads pdfc.filter.visualize.headerfooter.
    return translate( keyPrefix + filterKey.toLowerCase() );
  }

  /**
   * Get the translated tooltip of the filter
   *
   * @return the tooltip of the filter
   */
  public String getVisualizationDescription() {
    return translate( keyPrefix + filterKey.toLowerCase() + ".tooltip" );
  }

  /**
   * Whether the highlights of the filter can be shown for a comparison with the profile.
   *
   * @param profile the profile
   * @return true if the profile activates the filter
   */
  public boolean isVisible( IProfile profile ) {
    return profile != null && profile.containsListValue( PDFCProperty.FILTERS, filterKey );
  }

  @Override
  public String getExtensionName() {
    return filterKey;
  }

  /**
   * Translate the key to the corresponding message.
   *
   * @param key the key to translate
   * @return the translated message, if not found the key enclosed in '$'
   */
  private String translate( String key ) {
    // This returns $key$ when neither bundle has the key. When both bundles have it,
    // LanguageResources overrides ConfigStructure.
    String msg = "$" + key + "$";
    if( configMessages != null && configMessages.getBundle().containsKey( key ) ) {
      msg = configMessages.getMsg( key );
    }
    if( languageMessages != null && languageMessages.getBundle().containsKey( key ) ) {
      msg = languageMessages.getMsg( key );
    }
    if( msg.contains( "$" ) ) {
      PDFCCore.LOGGER_CORE.debug( "Class " + filterKey + " doesn't found translate for key => " + key );
    }
    return msg;
  }
}
