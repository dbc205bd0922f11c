// Stand-in for the platform's class com.inet.dashboard.api.MultiValue (the maker's platform is not served by any registry).
package com.inet.dashboard.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The values of a widget with several values: the names of the columns (the category) and rows of values.
 */
public class MultiValue {

    /**
     * A row: its name, an optional link and its values.
     */
    public static class Row {

        private final String name;

        /** the link as text, as the client reads it */
        private final String link;

        private final List<Object> values;

        Row( String name, URI link, List<Object> values ) {
            this.name = name;
            this.link = link == null ? null : link.toString();
            this.values = values;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @return the values, can be changed
         */
        public List<Object> getValues() {
            return values;
        }
    }

    private final List<String> category = new ArrayList<>();

    private final List<Row> rows = new ArrayList<>();

    private String valueFormat;

    /**
     * Creates values without column names.
     */
    public MultiValue() {
    }

    /**
     * @param category the names of the columns
     */
    public MultiValue( List<String> category ) {
        this.category.addAll( category );
    }

    /**
     * @param name the name of the next column
     */
    public void addName( String name ) {
        category.add( name );
    }

    /**
     * Adds a row; {@link #addValue(Object)} adds its values.
     *
     * @param name the name
     * @param link the link of the row or null
     */
    public void addRow( String name, URI link ) {
        addRow( name, link, new ArrayList<>() );
    }

    /**
     * @param name the name
     * @param link the link of the row or null
     * @param values the values
     */
    public void addRow( String name, URI link, List<Object> values ) {
        rows.add( new Row( name, link, new ArrayList<>( values ) ) );
    }

    /**
     * @param value a value of the last row
     */
    public void addValue( Object value ) {
        rows.get( rows.size() - 1 ).values.add( value );
    }

    /**
     * @return the names of the columns, can be changed
     */
    public List<String> getCategory() {
        return category;
    }

    /**
     * @return the rows
     */
    public List<Row> getRows() {
        return rows;
    }

    /**
     * @param valueFormat the format of the values, "{value}" stands for the value
     */
    public void setValueFormat( String valueFormat ) {
        this.valueFormat = valueFormat;
    }
}
