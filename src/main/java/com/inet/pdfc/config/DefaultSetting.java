/*
 * Keeps all display and export settings as strings in one Properties map, with keys built by
 * SettingsControl.getKey from a setting and its purpose. Colors are stored as ARGB integers,
 * visibility flags as "true" or "false", and object settings as the string produced by the
 * registered ObjectSetting of that name. The ObjectSetting registry is static and shared by every
 * instance; a DefaultObjectSetting adds itself when constructed.
 */
package com.inet.pdfc.config;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.config.SettingsControl.PURPOSE;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.print.DefaultColorProvider;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A container for the {@link Settings}.
 *
 * Default {@link Settings}.<br>
 * To change the {@link Settings}, use the setter. <br>
 * To get the {@link Settings}, use the getter.<br>
 * To create a Copy: {@link DefaultSetting#copy()}.<br>
 *
 */
@JsonData
@PublicApi
public class DefaultSetting implements Settings {

    /**
     * {@link Properties} to save the Settings
     */
    private Properties settings = new Properties();

    /**
     * A listing of eligible {@link ObjectSetting} -> used in {@link #setSetting(Object, String)} {@link #getSetting(String)}
     */
    private static List<ObjectSetting<?>> OBJECT_SETTINGS = new ArrayList<>();

    /**
     * Synchronized on the class; called from the DefaultObjectSetting constructor.
     */
    static synchronized void addObjectSetting( ObjectSetting<?> objectSetting ) {
        OBJECT_SETTINGS.add( objectSetting );
    }

    /**
     * Initial creation of the DefaultSetting
     */
    public DefaultSetting() {
        // Defaults apply in order: all export flags off first, then header, footer and comments
        // back on. Visible group types get the provider's marker and outline colors and are
        // enabled, and every option starts disabled.
        DefaultColorProvider color = new DefaultColorProvider();
        for( GroupType content : DiffGroup.GroupType.valuesVisible() ) {
            setMarkerColor( color.getMarkerColor( content ), content );
            setColor( color.getOutlineColor( content ), content );
        }
        setColor( Color.blue, METAOPTION.ALLOUTLINEMARKER );
        setEnabled( false, Settings.EXPORT.values() );
        setEnabled( true, Settings.EXPORT.HEADER, Settings.EXPORT.FOOTER, Settings.EXPORT.COMMENTS );
        setEnabled( true, GroupType.valuesVisible() );
        setEnabled( false, Settings.OPTION.values() );
    }

    @Override
    public synchronized List<ObjectSetting<?>> getAllObjectSettingNames() {
        // Returns a snapshot, so lookups iterate over a stable list even if more settings register
        // meanwhile.
        return new ArrayList<>( DefaultSetting.OBJECT_SETTINGS );
    }

    @Override
    public void setMarkerColor( @Nonnull Color marker, @Nonnull GroupType type ) {
        String key = SettingsControl.getKey( type, PURPOSE.marker );
        if( marker != null ) {
            // getRGB keeps the alpha channel and the getters rebuild with alpha enabled, so
            // transparency survives the round trip; a null color removes the key.
            settings.put( key, Integer.toString( marker.getRGB() ) );
        } else {
            settings.remove( key );
        }
    }

    @Override
    public void setColor( Color outline, @Nonnull ColorSetting content ) {
        String key = SettingsControl.getKey( content, PURPOSE.color );
        if( outline != null ) {
            settings.put( key, Integer.toString( outline.getRGB() ) );
        } else {
            settings.remove( key );
        }
    }

    @Override
    public void setEnabled( boolean isEnabled, @Nonnull VisibilitySetting... content ) {
        for( VisibilitySetting eachObject : content ) {
            settings.put( SettingsControl.getKey( eachObject, PURPOSE.visibility ), Boolean.toString( isEnabled ) );
        }
    }

    @Override
    public boolean isEnabled( VisibilitySetting content ) {
        String type = content.getTyp();
        String key = SettingsControl.getKey( content, PURPOSE.visibility );
        // Without a stored flag, entries of type "OPTION" default to false and all others to true.
        return settings.getProperty( key, "" + !type.equals( "OPTION" ) ).equalsIgnoreCase( "true" );
    }

    @Override
    @Nonnull
    public Color getMarkerColor( @Nonnull GroupType content ) {
        String key = SettingsControl.getKey( content, PURPOSE.marker );
        // A missing marker yields 0, which with alpha enabled is fully transparent black.
        return new Color( Integer.parseInt( settings.getProperty( key, "0" ) ), true );
    }

    @Override
    public Color getColor( @Nonnull ColorSetting colorSetting ) {
        String key =SettingsControl.getKey( colorSetting, PURPOSE.color );
        String value = settings.getProperty( key );
        // Unlike the marker getter, a missing color gives null.
        return value == null ? null : new Color( Integer.parseInt( value ), true );
    }

    @Override
    @Nullable
    public Object getSetting( String name ) {
        // Names match ignoring case. When the current key is empty, a value under the legacy key
        // of type plus name moves to the current key, so migration happens on first read. The raw
        // string, possibly null, goes to the setting's getObject; an unknown name throws
        // IllegalArgumentException.
        for( ObjectSetting<?> setting : getAllObjectSettingNames() ) {
            if( setting.name().equalsIgnoreCase( name ) ) {
                String key = SettingsControl.getKey( setting, PURPOSE.object );
                String obj = settings.getProperty(key);
                if (obj == null) {
                    String oldKey = setting.getTyp()+setting.name();
                    obj = settings.getProperty(oldKey);
                    if (obj != null) {
                        settings.remove(oldKey);
                        settings.setProperty(key, obj);
                    }
                }
                return setting.getObject(obj);
            }
        }
        throw new IllegalArgumentException( "Missing Plugins or invalid Setting" );
    }

    @Override
    public void setSetting( @Nullable Object value, String name ) {
        // The raw ObjectSetting type lets any value reach getAsString; a value of the wrong type
        // fails there with ClassCastException, rethrown as IllegalArgumentException. A null value
        // deletes both the legacy and the current key.
        for( ObjectSetting sett : getAllObjectSettingNames() )
            try {
                if( sett.name().equalsIgnoreCase( name ) ) {
                    String key = SettingsControl.getKey( sett, PURPOSE.object );

                    if( value == null ) {
                        settings.remove(sett.getTyp()+sett.name());// remove old setting
                        settings.remove( key );
                    } else {
                        settings.put( key, sett.getAsString( value ) );
                    }

                    return;
                }
            } catch( ClassCastException e ) {
                // not valid Setting -> illegalArgument
                throw new IllegalArgumentException( e.getMessage() );
            }
        throw new IllegalArgumentException( "Missing Plugins or invalid Setting. Current setting = " + name );

    }

    @Override
    @Nonnull
    public Settings copy() {
        // The new instance first applies the constructor defaults, then every stored entry of this
        // one overwrites them.
        DefaultSetting copy = new DefaultSetting();
        copy.settings.putAll( this.settings );
        return copy;
    }

    /**
     * Returns the outline color of the given group.
     *
     * @param group the group type
     * @return color
     */
    @Override
    @Nonnull
    public Color getOutlineColor( GroupType group ) {
        return getColor( group );
    }

    Properties getSettings() {
        return settings;
    }
}
