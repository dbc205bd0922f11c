package com.inet.report;

import java.util.ArrayList;

/**
 * Accessor for element internals that are used by a different package.
 */
public class ElementAccessor {
    /**
     * Sets the layout value.
     *
     * @param element of the value.
     * @param value to set.
     */
    public static void setValue( ReportElement element, Object value ) {
        // The value stays in layoutCache until commitValue. Painting reads paintCache, so it sees
        // only committed values.
        element.layoutCache = value;
    }

    /**
     * Returns the layout value.
     *
     * @param element of the value.
     * @return the layout value.
     */
    public static Object getValue( ReportElement element ) {
        return element.layoutCache;
    }

    /**
     * Accepts the calculated value.
     *
     * @param element to update.
     */
    public static void commitValue( ReportElement element ) {
        // The reference is copied, not the object. Later changes to the object show through both
        // caches.
        element.paintCache = element.layoutCache;
    }

    /**
     * Resets the cached lines of the paragraph.
     *
     * @param paragraph The paragraph to reset.
     */
    public static void resetList( Paragraph paragraph ) {
        paragraph.setLines( (ArrayList)null );
    }

    /**
     * Formats the given value with the given format.
     *
     * @param format the format to use.
     * @param engine the engine.
     * @param value to format.
     * @return formatted value.
     */
    public static String formatValue( FormatProperties format, ReportEngine2 engine, Object value ) {
        return format.formatValue( engine, value );
    }

    /**
     * Set element visible.
     *
     * @param element to update.
     * @param visible flag if the layout values are invalidated.
     */
    public static void setVisible( ReportElement element, boolean visible ) {
        // The flag is inverted here: visible=true clears layoutValid, so the layout values get
        // recalculated.
        element.layoutValid = !visible;
    }
}
