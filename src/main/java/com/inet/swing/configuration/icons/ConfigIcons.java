package com.inet.swing.configuration.icons;

import java.net.URL;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * ConfigIcons containing all icon constants for the configuration library. To get an icon call {@link #getIcon(String)}.
 *
 */
public class ConfigIcons {

  /**
   * Cache of loaded icons keyed by resource name. Hashtable accepts no null key, so getIcon(null)
   * throws a NullPointerException.
   */
  private static final Hashtable<String, Icon> ICONS = new Hashtable<String, Icon>();

  /** Name of the button for adding in tables **/
  public static final String BUTTON_ADD_16 = "button_add_16.png";
  /** Name of the button for remove in tables **/
  public static final String BUTTON_REMOVE_16 = "button_remove_16.png";
  /** Name of the button for selecting input files **/
  public static final String BUTTON_FOLDER_16 = "button_folder_16.png";
  
  /** Name of the button to set a configuration active **/
  public static final String CONFIG_ACTIVATE_16 = "config_activate_16.png";
  /** Name of the button to delete a configuration **/
  public static final String CONFIG_DELETE_16 = "config_delete_16.png";
  /** Name of the button to duplicate a configuration **/
  public static final String CONFIG_DUPLICATE_16 = "config_duplicate_16.png";
  /** Name of the button to export a configuration **/
  public static final String CONFIG_EXPORT_16 = "config_export_16.png";
  /** Name of the button to import export button for configurations **/
  public static final String CONFIG_IMEXPORT_16 = "config_imexport_16.png";
  /** Name of the button to import a configuration **/
  public static final String CONFIG_IMPORT_16 = "config_import_16.png";
  /** Name of the button for new configuration **/
  public static final String CONFIG_NEW_16 = "config_new_16.png";
  /** Name of the button to show system configuration **/
  public static final String CONFIG_SYSTEM_16 = "config_system_16.png";
  /** Name of the button to show current user configuration **/
  public static final String CONFIG_USER_16 = "config_user_16.png";
  /** Name of the button made temporary changes configuration **/
  public static final String CONFIG_TEMP_16 = "config_temp_16.png";

  /** Name of the Collapsed icon **/
  public static final String CONFIG_TREE_COLLAPSED_16 = "tree-collapsed_invert.png";
  /** Name of the Expanded icon **/
  public static final String CONFIG_TREE_EXPANDED_16 = "tree-expanded_invert.png";

  /**
   * Returns the cached icon, or loads and caches it. A name that doesn't resolve gets a new empty
   * ImageIcon on every call, and nothing is cached, so each later call looks it up again.
   */
  public static Icon getIcon( String name ) {
    Icon icon = ICONS.get( name );
    if( icon == null ) {
      URL location = getResource( name );
      icon = location != null ? new ImageIcon( location ) : null;
      if( icon == null ) {
        return new ImageIcon();
      }
      ICONS.put( name, icon );
    }
    return icon;
  }

  /**
   * A relative name resolves against this class's package, so the icon files sit beside this
   * class. A leading "/" resolves from the classpath root.
   */
  public static URL getResource( String name ) {
    return ConfigIcons.class.getResource( name );
  }
}
