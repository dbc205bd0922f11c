package com.inet.report;

import javax.annotation.Nonnull;

/**
 * Accessor for non public report classes.
 */
public class ReportElementUtils {

    /**
     * Set the cross tab panel enabled or disabled.
     * 
     * @param crossTab the cross tab element
     * @param enabled boolean
     */
    public static void setPanelEnabled( CrossTab crossTab, boolean enabled ) {
        crossTab.getListener().setEnabled( enabled );
    }

    /**
     * Enable the panel.
     *
     * @param crossTab the cross tab element
     */
    public static void enablePanel( CrossTab crossTab ) {
        // Unlike setPanelEnabled, this also relayouts in both directions after enabling.
        ReportLayoutListener listener = crossTab.getListener();
        listener.setEnabled( true );
        listener.relayoutHorizontal();
        listener.relayoutVertical();
    }

    /**
     * Returns the element width.
     *
     * @param element to query
     * @return width
     */
    public static int getWidth( ReportElement2 element ) {
        return element.width;
    }

    /**
     * Moves the x position of an element.
     *
     * @param element to update
     * @param delta delta movement
     */
    public static void moveX( ReportElement2 element, int delta ) {
        // Sections also store a right edge. Shifting x and the right edge by the same delta keeps
        // the width. setX writes x alone and leaves the right edge untouched.
        element.x += delta;
        if (element instanceof AbstractSection) {
        	((AbstractSection) element).setRightX(((AbstractSection) element).getRightX() + delta);
        }
    }

    /**
     * Moves the y position of an element.
     *
     * @param element to update
     * @param delta delta movement
     */
    public static void moveY( ReportElement2 element, int delta ) {
        // Same for y and the bottom edge of a section, so its height is kept.
        element.y += delta;
        if (element instanceof AbstractSection) {
        	((AbstractSection) element).setBottomY(((AbstractSection) element).getBottomY() + delta);
        }
    }

    /**
     * Update the x position of an element.
     *
     * @param element to update
     * @param value new position
     */
    public static void setX( ReportElement2 element, int value ) {
        element.x = value;
    }

    /**
     * Update the y position of an element.
     *
     * @param element to update
     * @param value new position
     */
    public static void setY( ReportElement2 element, int value ) {
        element.y = value;
    }

    /**
     * Changes the width of the element.
     *
     * @param element to update
     * @param delta movement
     */
    public static void growWidth( ReportElement2 element, int delta ) {
        // The delta may be negative to shrink the element. No lower bound is enforced.
        element.width += delta;
    }

    /**
     * Changes the height of the element.
     *
     * @param element to update
     * @param delta movement
     */
    public static void growHeight( ReportElement2 element, int delta ) {
        element.height += delta;
    }

    /**
     * Update the enable state.
     *
     * @param field to update
     * @param enabled flag
     */
    public static void setEnabledFlag( SummaryField field, boolean enabled ) {
        // The enable state is stored as the force-include flag of the summary field.
        field.setForceInclude( enabled );
    }

    /**
     * Returns the report engine.
     *
     * @param datasource to query
     * @return report model
     */
    @Nonnull
    public static ReportEngine getReportModel( @Nonnull Datasource datasource ) {
        return datasource.getEngine();
    }

    /**
     * Find a table name in the database tree.
     *
     * @param datasource to query
     * @param table to find
     * @return path to the table
     * @throws ReportException2 if the table can't be found.
     */
    public static String findTable( Datasource datasource, String table ) throws ReportException2 {
        // Both arguments are checked up front so the error names the parameter instead of failing
        // deeper in the lookup.
        if( datasource == null ) {
            throw new IllegalArgumentException( "Parameter 'datasource' is null." );//NONNLS
        }
        if( table == null ) {
            throw new IllegalArgumentException( "Parameter 'tableName' is null." );//NONNLS
        }
        return datasource.getEngine().getDataSources().findTable( table, datasource.getDataFactory() );
    }

    /**
     * Returns the raw type of the table source.
     *
     * @param source to query
     * @return the raw type
     */
    public static int getCount( TableSource source ) {
        return source.getRawType();
    }

    /**
     * Returns if this sub report should be nested also if it does not have a field reference.
     *
     * @param tables to query
     * @return true, if the sub report has force sql
     */
    public static boolean isFlagged( DatabaseTables tables ) {
        // This reads the force sql flag, which decides whether the sub report is nested even
        // without a field reference.
        return tables.isForceSql();
    }

    /**
     * Update the force sql flag.
     *
     * @param tables to update
     * @param value to set
     */
    public static void setFlagged( DatabaseTables tables, boolean value ) {
        tables.setForceSql( value );
    }


    /**
     * Returns the prompt fields of the functions.
     *
     * @param engine to query
     * @return an array of prompt fields
     */
    public static PromptField[] getFunctions( ReportEngine2<?> engine ) {
        return engine.getFunctionPromptFields();
    }
}
