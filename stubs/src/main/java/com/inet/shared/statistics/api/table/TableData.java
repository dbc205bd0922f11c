// Stand-in for the platform's class com.inet.shared.statistics.api.table.TableData (the maker's platform is not served by any registry).
package com.inet.shared.statistics.api.table;

/**
 * The data of a table of the statistics.
 */
public class TableData {

    /**
     * A cell: the value to sort by, the text to show and a link.
     */
    public static class TableCell {

        private final Object value;

        private final String text;

        private final String url;

        /**
         * @param value the value to sort by
         * @param text the text to show
         * @param url the link or null
         */
        public TableCell( Object value, String text, String url ) {
            this.value = value;
            this.text = text;
            this.url = url;
        }

        /**
         * @return the text to show
         */
        public String getText() {
            return text;
        }

        /**
         * @return the link or null
         */
        public String getUrl() {
            return url;
        }
    }
}
