/*
 * Maps a report chart style to a 3D plot style by the text of the style, with the two connected
 * area styles mapped by hand.
 */
package com.inet.chart3d;

/**
 * Maps the 3D styles of the report charts to the styles of the 3D plot.
 */
public final class Chart3DStyles {

    private Chart3DStyles() {
    }

    /**
     * @param style a style of the report chart, such as Chart3DStyle.BAR
     * @return the style of the 3D plot, the default for an unknown style
     */
    public static ChartStyle fromChartStyle( com.inet.report.chart.style.ChartStyle style ) {
        String name = String.valueOf( style );
        // Keeps the text after the first dot, so Chart3DStyle.BAR becomes BAR; text without a dot,
        // including "null" for a null style, is kept whole.
        name = name.substring( name.indexOf( '.' ) + 1 );
        if( name.equals( "AREA_CONNECTED_SERIES" ) ) {
            return ChartStyle.CONNECT_SERIES;
        }
        if( name.equals( "AREA_CONNECTED_GROUPS" ) ) {
            return ChartStyle.CONNECT_GROUP;
        }
        // Any other name needs a ChartStyle whose text is the name plus _STYLE, such as BAR_STYLE;
        // no match gives DEFAULT.
        for( ChartStyle s : ChartStyle.values() ) {
            if( s.toString().equals( name + "_STYLE" ) ) {
                return s;
            }
        }
        return ChartStyle.DEFAULT;
    }
}
