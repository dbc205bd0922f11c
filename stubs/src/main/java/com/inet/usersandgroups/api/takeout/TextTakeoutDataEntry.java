// Stand-in for the platform's class com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.takeout;

/**
 * An entry with a text.
 */
public class TextTakeoutDataEntry implements TakeoutDataEntry {

    private final String title;

    private final String text;

    /**
     * @param title the title
     * @param text the text
     */
    public TextTakeoutDataEntry( String title, String text ) {
        this.title = title;
        this.text = text;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }
}
