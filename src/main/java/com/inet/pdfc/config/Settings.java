package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.print.ColorProvider;

import java.awt.Color;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This classes contains the information to store the configurations of settings.<br>
 * First, the marker colors, here the colors can be set by the actioncontent and the changetypes (see {@link ColorSetting}).<br>
 * Second, export options, here the options can be enabled and disabled like the header (see {@link VisibilitySetting}).<br>
 * Third, special setting which requires a string can be define with this class
 * ({@link #setSetting(Object, String)}).<br>
 *
 *
 */
@PublicApi
public interface Settings extends ColorProvider
{

    /**
     * Allow to write meta properties from the configuration to the export modules.
     */
    ObjectSetting<Integer> MAX_ERRORS_PER_FILE = new DefaultObjectSetting<Integer>( "MAX_ERRORS_PER_FILE" )
    {
        @Override
        public Integer getObject( String value )
        {
            // A null value reads back as null. Text that is not an integer throws
            // NumberFormatException.
            return value == null ? null : Integer.valueOf( value );
        }

        @Override
        public String getAsString( Integer value )
        {
            // -1 is the lowest accepted value and there is no upper limit, matching
            // PDFCProperty.MAX_ERRORS_PER_FILE. Null is rejected on writing even though getObject
            // returns it.
            if( value == null || value < -1 )
            {
                throw new IllegalArgumentException( name() + " exceed the range -1 to unlimited. The value was " + value );
            }
            return Integer.toString( value );
        }
    };

    /**
     * Allow to write meta properties from the configuration to the export modules.
     */
    ObjectSetting<Double> IMAGE_SCALE_FACTOR = new DefaultObjectSetting<Double>( "IMAGE_SCALE_FACTOR" )
    {
        @Override
        public Double getObject( String value )
        {
            // A null value reads back as null. Text that is not a number throws
            // NumberFormatException.
            return value == null ? null : Double.valueOf( value );
        }

        @Override
        public String getAsString( Double value )
        {
            // Both ends are inclusive and match PDFCProperty.IMAGE_SCALE_FACTOR. Null is rejected
            // here even though getObject can return it.
            if( value == null || value < 0.1 || value > 100.0 )
            {
                throw new IllegalArgumentException( name() + " exceed the range 0.1 to 100.0 . The value was " + value );
            }
            return Double.toString( value );
        }
    };

    /**
     * A list with all defined special settings which requires a string
     */
    public List<ObjectSetting<?>> getAllObjectSettingNames();

    /**
     * set the color for a markertype. The color is used to define the color of the marker when they are generate inside the edit-file or the comments.
     *
     * @param color the color of the marker
     * @param groupType the markertype to define the color
     */
    public void setMarkerColor(Color color, DiffGroup.GroupType groupType);

    /**
     * set a color for a {@link ColorSetting} change.
     *
     * @param color the color
     * @param setting the color-setting to define the color
     */
    public void setColor(Color color, ColorSetting setting);

    /**
     * Set some {@link VisibilitySetting} inside this configuration.
     *
     * @param enabled when true then the export module should export the with the setting, when false it should not export this option
     * @param types a list of settings
     */
    public void setEnabled(boolean enabled, VisibilitySetting... types);

    /**
     * Check is a {@link VisibilitySetting} is enabled
     *
     * @param setting the setting to check
     * @return true when it is enabled
     */
    public boolean isEnabled(VisibilitySetting setting);

    /**
     * Get the color for a {@link ColorSetting} This will return the color which is configured with {@link #setColor(Color, ColorSetting)}.
     *
     * @param setting The setting to evaluate
     * @return The color or null if this color was not set or the default color
     * @see com.inet.pdfc.print.ColorProvider#getMarkerColor(com.inet.pdfc.generator.model.DiffGroup.GroupType)
     */
    public Color getColor(ColorSetting setting);

    /**
     * Allow to add some settings. These setting needs an object from a speciic type and they will be saved together with the result.
     *
     * @param value the value for the given {@code key}
     * @param key the key for this setting, this key need to be part of {@link #getAllObjectSettingNames()}
     * @throws IllegalArgumentException when the passt object is not able to convert to a String
     */
    public void setSetting(@Nullable Object value, String key) throws IllegalArgumentException;

    /**
     * Allows the export modules to read an setting. Read the value for a given key
     * 
     * @param key the key to search for. The key must be part of {@link #getAllObjectSettingNames()}
     * @return the value
     */
    @Nullable
    public Object getSetting(String key);

    /**
     * This method return a copy of this settings. It returns a interface so the copy can only read the settings
     * 
     * @return the copy
     */
    @Nonnull
    public Settings copy();

    /**
     * The type of {@link VisibilitySetting} which is used inside this interface
     */
    @PublicApi
    enum OPTION implements VisibilitySetting
    {
        ONLYPAGESWITHDIFFS,
        @Deprecated HEADERFOOTER;

        @Override
        public String getTyp()
        {
            // FILTER reports this same type, so enum options and filter settings are told apart
            // only by name().
            return "OPTION";
        }


    }

    /**
     * The type of {@link VisibilitySetting} which is used inside this interface
     *
     */
    @PublicApi
    class FILTER implements VisibilitySetting
    {
        /**
         * Return the {@link VisibilitySetting} for a filter
         * @param filterKey the filter key
         * @return the setting
         */
        public static VisibilitySetting forKey(String filterKey)
        {
            // Each call creates a new object, and FILTER keeps Object's identity equality. Two
            // settings for the same key match only by comparing name() and getTyp().
            return new FILTER(filterKey);
        }

        private String name;

        private FILTER( String name )
        {
            this.name = name;
        }

        /**
         * Enum constants get name() from Enum; FILTER supplies it so both kinds are handled alike.
         */
        @Override
        public String name()
        {
            return name;
        }

        @Override
        public String getTyp()
        {
            return "OPTION";
        }

    }

    /**
     * The type of {@link ColorSetting} which is used inside this interface
     */
    @PublicApi
    enum METAOPTION implements ColorSetting
    {
        ALLOUTLINEMARKER;

        @Override
        public String getTyp()
        {
            return "METAOPTION";
        }

    }

    /**
     * The type of {@link VisibilitySetting} that this interface allows to configure
     */
    @PublicApi
    enum EXPORT implements VisibilitySetting
    {
        /** True to create text-notes or ink-markers in the output. */
        COMMENTS,
        /** True to create a header on every page of the output. */
        HEADER,
        /** True to create a footer on every page of the output. */
        FOOTER,
        /** True to scale the rendered pages down to the page height. */
        SCALETOPAGEHEIGHT,
        /** True to not render pages which do not have detected differences. */
        ONLY_ON_DIFFERENCES,
        /** True to create difference images for the first file. */
        CREATE_DIFFIMAGES_FIRST,
        /** same as {@link #CREATE_DIFFIMAGES_FIRST} but for the second file. */
        CREATE_DIFFIMAGES_SECOND,
        /** True to create xor images of both pages. */
        CREATE_XORIMAGES,
        /** True to create images of the original pages. */
        CREATE_ORIGIMAGES,
        /** True to size each output page after the compared pages instead of a fixed paper size. */
        AUTOPAGESSIZE;

        @Override
        public String getTyp()
        {
            return "EXPORT";
        }

    }

}
