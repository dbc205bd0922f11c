package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.DiffGroup;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds some constants, containing simple colors.
 */
@InternalApi
public class DiffConstants
{
    /**
     * Color set per group type: a marker color, an outline color and a scroll bar color.
     */
    private static class ColorStyle
    {

        private Color markerColor;

        private Color outlineColor;

        private Color scrollBarColor;

        /**
         * @param baseColor The base color for the marker, outline and scroll bar color.
         * @param markerAlpha The alpha value of the marker color.
         * @param outlineAlpha The alpha value of the outline color.
         */
        public ColorStyle( Color baseColor, int markerAlpha, int outlineAlpha )
        {
            // The marker color uses the base color with its own alpha. The base color also drives
            // the outline and the scroll bar.
            markerColor = new Color( baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), markerAlpha );
            outlineColor = new Color( baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), outlineAlpha );
            scrollBarColor = baseColor;
        }

    }

    private static final Map<DiffGroup.GroupType, ColorStyle> styles = new HashMap<>();

    static
    {
        // Red
        styles.put( DiffGroup.GroupType.AddedOrRemoved, new ColorStyle( Color.RED, 30, 40 ) );
        // Yellow.
        styles.put( DiffGroup.GroupType.Replaced, new ColorStyle( new Color( 255, 170, 0 ), 22, 80 ) );
        // Green
        styles.put( DiffGroup.GroupType.Modified, new ColorStyle( new Color( 0, 153, 60 ), 17, 100 ) );

        // Sync is fully transparent, so painting it leaves nothing visible.
        Color trans = new Color( 0, 255, 0, 0 ); //transparent color
        styles.put( DiffGroup.GroupType.Sync, new ColorStyle( trans, 0, 0 ) );

        // light Blue
        styles.put( DiffGroup.GroupType.MetadataChanged, new ColorStyle( new Color( 0, 128, 196, 255 ), 10, 40 ) );
        styles.put( DiffGroup.GroupType.ValidationError, new ColorStyle( new Color( 128, 128, 196, 255 ), 10, 40 ) );

        // Properties that allow to change the difference colors
        Properties props = new Properties();
        try
        {
            // Looked up relative to the working directory. Without the file the defaults above
            // stay.
            File fProperties = new File( "DifferenceColors.properties" );
            if( fProperties.exists() )
            {
                try( FileInputStream in = new FileInputStream( fProperties ) )
                {
                    props.load( in );
                }
                for( DiffGroup.GroupType gt : DiffGroup.GroupType.values() )
                {
                    try
                    {
                        String stateDiffColor = props.getProperty( "Diff." + gt.name() );
                        if( stateDiffColor != null )
                        {
                            // RGB and alpha
                            Color newColor = new Color( (int)Long.parseLong( stateDiffColor, 16 ), true );
                            // Only the outline color changes. Marker and scroll bar colors keep
                            // their defaults.
                            changeColoring( gt, newColor );
                        }
                    }
                    catch( NumberFormatException e )
                    {
                        // A malformed entry skips only that type, and the remaining types are
                        // still read.
                        System.out.println( "Invalid color for Diff." + gt.name()
                                            + ", must be a ARGB value in hexadecimal form like FFFFAA00" );
                    }
                }
            }
        }
        catch( Throwable ex )
        {
            // Any other failure is only printed, so class initialization never fails and the
            // defaults already set remain.
            ex.printStackTrace( System.err );
        }
    }

    /**
     * Gets the color for marking a modification.
     * 
     * @param t Type of the diff group.
     * @return The marker color.
     */
    public static Color getMarkerColor( DiffGroup.GroupType t )
    {
        // A type missing from styles makes this and the two getters below throw
        // NullPointerException.
        return styles.get( t ).markerColor;
    }

    /**
     * Gets the color to outline a modification.
     * 
     * @param t Type of the diff group.
     * @return The outline color.
     */
    public static Color getOutlineColor( DiffGroup.GroupType t )
    {
        return styles.get( t ).outlineColor;
    }

    /**
     * Gets the color for marking a modification on the scroll bar.
     * 
     * @param t The type of the diff group.
     * @return The color.
     */
    public static Color getScrollBarMarkerColor( DiffGroup.GroupType t )
    {
        return styles.get( t ).scrollBarColor;
    }

    /**
     * Changes the given color to another alpha value.
     *
     * @param baseColor The color whose alpha value should be changed.
     * @param addAlpha The value to add to the alpha value (negative values allowed).
     * @return Returns the new color, with the resulting alpha value limited to the range 0 to 255.
     */
    public static Color changeAlpha( Color baseColor, int addAlpha )
    {
        // Example: alpha 40 plus 240 gives 280 and is clamped to 255, while 40 minus 60 is clamped
        // to 0.
        int newAlpha = baseColor.getAlpha() + addAlpha;
        if( newAlpha > 255 )
        {
            newAlpha = 255;
        }
        else if( newAlpha < 0 )
        {
            newAlpha = 0;
        }
        return new Color( baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), newAlpha );
    }

    /**
     * Changes the outline color of the given group type.
     * 
     * @param groupType The difference type to be changed
     * @param color The new outline color for the given group
     */
    public static void changeColoring( DiffGroup.GroupType groupType, Color color )
    {
        final ColorStyle colorStyle = styles.get( groupType );
        // Types without a style are ignored.
        if( colorStyle != null )
        {
            colorStyle.outlineColor = color;
        }
    }

}
