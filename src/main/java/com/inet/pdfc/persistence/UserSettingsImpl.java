package com.inet.pdfc.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.ObjectSetting;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.Settings.METAOPTION;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.config.SettingsControl.PURPOSE;
import com.inet.pdfc.config.UserSettings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.results.painter.DiffConstants;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * User specific settings of PDFC
 *
 */
@JsonData
@InternalApi
public class UserSettingsImpl implements UserSettings
{

    /**
     * The user field which holds the serialized settings.
     */
    public static final UserField<String> SETTINGS = new UserField<String>("pdfc.setting")
    {
        // The serialized settings are kept out of value change logging.
        @Override
        public boolean isValueChangeLoggable()
        {
            return false;
        }
    };

    private GUID userID;

    /**
     * Settigns default for user defined setting
     */
    private DefaultSetting settings;

    /**
     * Default settings for the UI, used if the user has no specific setting
     */
    private DefaultSetting defaults = new DefaultSetting();

    /**
     * Json serialization constructor
     */
    private UserSettingsImpl()
    {
        // The JSON constructor seeds the same plugin defaults as the public constructor, so
        // deserialized instances also have fallback colors.
        for( SortFilterVisualization sortFilterVisualization : ServerPluginManager.getInstance()
                .get( SortFilterVisualization.class ) )
        {
            defaults.setColor( sortFilterVisualization.getDefaultHighlightColor(), sortFilterVisualization.getSettingsKey() );
        }
    }

    /**
     * Creates a {@link UserSettings} instance from the userfield of the user or the default setting if non are specified.
     *
     * @param userIDs the userID of the user
     */
    public UserSettingsImpl( GUID userIDs )
    {
        // Each registered SortFilterVisualization contributes its default highlight color under
        // its own settings key. The color getters fall back to these defaults when the user has
        // none.
        for( SortFilterVisualization sortFilterVisualization : ServerPluginManager.getInstance()
                .get( SortFilterVisualization.class ) )
        {
            defaults.setColor( sortFilterVisualization.getDefaultHighlightColor(), sortFilterVisualization.getSettingsKey() );
        }
        userID = userIDs;
        try
        {
            // A missing account, a missing field or a null parse result leaves settings null. In
            // that case reset() below creates fresh defaults and stores them.
            UserAccount userAccount = UserManager.getInstance().getUserAccount( userIDs );
            if( userAccount != null )
            {
                String jsonSettings = userAccount.getValue( SETTINGS );
                if( jsonSettings != null )
                {
                    DefaultSetting settings = new Json().fromJson( jsonSettings, DefaultSetting.class );
                    if( settings != null )
                    {
                        // Legacy keys are translated before the object is used, so the getters
                        // only ever see the current format.
                        migration( settings );
                        this.settings = settings;
                    }
                }
            }
        }
        catch( JsonException e )
        {
            // A parse error is logged and settings stays null, so the stored value is replaced by
            // the reset below.
            PDFCCore.LOGGER_CORE.error( Msg.getMsg( "Error.Usersetting.load", String.valueOf( userIDs ) ) );
        }
        if( settings == null )
        {
            try
            {
                // reset() assigns the new DefaultSetting before saving. If saving fails, settings
                // is still non-null and the instance stays usable.
                reset();
            }
            catch( IOException ex )
            {
                PDFCCore.LOGGER_CORE.error( Msg.getMsg( "Error.Usersetting.save", String.valueOf( userIDs ) ) );
            }
        }
    }

    /**
     * Translate old settings into the new format
     * 
     * @param defaults the DefaultSetting used for translation
     */
    private void migration( DefaultSetting defaults )
    {
        // Legacy keys are a prefix plus typ plus name. Marker keys join two prefixes, giving
        // ".color..marker." with a doubled dot.
        Properties settings = SettingsControl.getRawSettings( defaults );
        final String markerKey = ".marker.";
        final String visibleKey = ".visible.";
        final String colorKey = ".color.";
        for( VisibilitySetting setting : SettingUtil.getAvailableVisibilitySetting() )
        {
            String visibleProperty = visibleKey + setting.getTyp() + setting.name();
            if( settings.getProperty( visibleProperty ) != null )
            {
                // Only keys that are present reach this point. The value "true" in any case
                // enables the setting; any other value disables it.
                defaults.setEnabled( settings
                        .getProperty( visibleProperty, String.valueOf( !setting.getTyp().equals( "OPTION" ) ) )
                        .equalsIgnoreCase( "true" ), setting );
                settings.remove( visibleProperty );
            }
        }
        for( GroupType setting : GroupType.values() )
        {
            String markerProperty = colorKey + markerKey + setting.getTyp() + setting.name();
            if( settings.getProperty( markerProperty ) != null )
            {
                // The stored number is an ARGB int with alpha kept. For example, -16777216
                // (0xFF000000) becomes opaque black.
                defaults.setMarkerColor( new Color( Integer.parseInt( settings.getProperty( markerProperty, "0" ) ), true ),
                        setting );
                settings.remove( markerProperty );
            }
        }
        for( ColorSetting setting : SettingUtil.getAvailableColorSetting() )
        {
            String colorProperty = colorKey + setting.getTyp() + setting.name();
            if( settings.getProperty( colorProperty ) != null )
            {
                int color = Integer.parseInt( settings.getProperty( colorProperty, "-1" ) );
                // A value of -1 counts as no color and leaves the setting unchanged, but the key
                // is still removed below.
                if( color != -1 )
                {
                    defaults.setColor( new Color( color, true ), setting );
                }
                settings.remove( colorProperty );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws IOException
    {
        // This replaces all user overrides with an empty DefaultSetting and persists that at once.
        settings = new DefaultSetting();
        save();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save() throws IOException
    {
        try
        {
            MutableUserData userData = new MutableUserData();
            // The whole settings object is stored as one JSON string in the SETTINGS field; no
            // other user field is touched.
            userData.put( SETTINGS, new Json().toJson( settings ) );
            UserManager.getInstance().updateUserData( userID, userData );
        }
        catch( IllegalArgumentException ux )
        {
            // Rejected updates are only logged at debug level. The caller gets no exception and
            // the in-memory settings stay as they are.
            PDFCCore.LOGGER_CORE.debug( Msg.getMsg( "Error.Usersetting.store", String.valueOf( userID ), ux.getMessage() ) );
        }
    }

    /**
     * Gets all setting names which are not advanced settings with their typ and class.
     *
     * @return list of all setting names excluding advanced settings
     */
    @Override
    public List<ObjectSetting<?>> getAllObjectSettingNames()
    {
        return settings.getAllObjectSettingNames();
    }

    /**
     * Sets the color for the specific key. Can be null.
     * <p>
     * When set to null the default color for that setting will be used.
     * </p>
     * 
     * @param color for the groupType,null defaults the selected colors
     * @param groupType Typ to be changed
     */
    @Override
    public void setMarkerColor( Color color, GroupType groupType )
    {
        settings.setMarkerColor( color, groupType );
    }

    /**
     * Sets the color for the specific key. Can be null.
     * <p>
     * When set to null the default color for that setting will be used.
     * </p>
     * 
     * @param color for the ColorSetting,null defaults the default colors
     * @param typ Typ to be changed
     */
    @Override
    public void setColor( Color color, ColorSetting typ )
    {
        settings.setColor( color, typ );
    }

    /**
     * Changes the visibilty of some visibilty settings
     *
     * @param isVisible if set to true the VisibilitySetting will be set to true if false they will be set to false
     * @param typ Typ to be changed
     */
    @Override
    public void setEnabled( boolean isVisible, VisibilitySetting... typ )
    {
        settings.setEnabled( isVisible, typ );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled( VisibilitySetting type )
    {
        return settings.isEnabled( type );
    }

    @Override
    public String toString()
    {
        return userID + ":" + settings.toString();
    }

    /**
     * Gets the color of the key specified, or the default if none was set.
     * 
     * @param typ to get
     * @return color to use
     */
    @Override
    @Nonnull
    public Color getMarkerColor( GroupType typ )
    {
        // The user's value is used only when SettingsControl reports one for the marker purpose;
        // otherwise the plugin-seeded default is returned.
        if( SettingsControl.hasSetting( typ, PURPOSE.marker, settings ) )
        {
            return settings.getMarkerColor( typ );
        }
        else
        {
            return defaults.getMarkerColor( typ );
        }
    }

    /**
     * Gets the color of the key specified, or the default if none was set.
     * 
     * @param typ to get
     * @return color to use
     */
    @Override
    @Nonnull
    public Color getColor( ColorSetting typ )
    {
        // The same fallback rule applies as for marker colors, checked under the color purpose.
        if( SettingsControl.hasSetting( typ, PURPOSE.color, settings ) )
        {
            return settings.getColor( typ );
        }
        else
        {
            return defaults.getColor( typ );
        }
    }

    /**
     * Sets the value of the setting object key that will be returned by {@link UserSettings#getSetting(String)}.
     * 
     * @param setting the new setting to use for a key, null resets
     * @param key to get
     * @throws IllegalArgumentException if the object is not the type of the setting
     */
    @Override
    public void setSetting( @Nullable Object setting, String key ) throws IllegalArgumentException
    {
        settings.setSetting( setting, key );
    }

    /**
     * Gets a setting for a key.
     * 
     * @param key to get
     * @return the setting to use
     */
    @Override
    @Nullable
    public Object getSetting( String key )
    {
        return settings.getSetting( key );
    }

    /**
     * Returns the user specific settings.
     *
     * @return the user specific settings
     */
    public DefaultSetting getSettingsOverride()
    {
        // This returns the live object, so changes to it act directly on this user's settings
        // until saved.
        return this.settings;
    }

    /**
     * Creates a new copy instance of this settings instance.
     */
    @Override
    @Nonnull
    public Settings copy()
    {
        // Only the user overrides are copied; the plugin-seeded defaults are not part of the copy.
        return settings.copy();
    }

    /**
     * Gets the Outline color of the key specified, or the default if none was set.
     * 
     * @param type to get
     * @return color to use
     */
    @Override
    @Nonnull
    public Color getOutlineColor( GroupType type )
    {
        // The same fallback rule applies, checked under the outline purpose.
        if( SettingsControl.hasSetting( type, PURPOSE.outline, settings ) )
        {
            return settings.getOutlineColor( type );
        }
        else
        {
            return defaults.getOutlineColor( type );
        }
    }

    /**
     * Sets the marker color with the default alpha for every visible group if the setting is ALLOUTLINEMARKER
     * 
     * @param color set the color for every group
     * @param settings to apply the setting
     * @param typ which must be ALLOUTLINEMARKER for execution
     */
    public static void setAllOutlineMarker( Color color, Settings settings, ColorSetting typ )
    {
        // Identity comparison: any other typ makes this a no-op.
        if( typ == METAOPTION.ALLOUTLINEMARKER )
        {
            // Only visible groups are changed; hidden groups keep their marker colors.
            for( GroupType group : GroupType.valuesVisible() )
            {
                // RGB comes from the given color and alpha from the built-in marker color. For
                // example, red (255,0,0) with a default alpha of 64 gives (255,0,0,64).
                Color outlineColor = DiffConstants.getMarkerColor( group );
                settings.setMarkerColor(
                        new Color( color.getRed(), color.getGreen(), color.getBlue(), outlineColor.getAlpha() ), group );
            }
        }
    }

}
