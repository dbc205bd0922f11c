// Stand-in for the platform's class com.inet.plugin.help.HelpPage (the maker's platform is not served by any registry).
package com.inet.plugin.help;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the help with its child pages.
 */
public class HelpPage {

    private final String key;

    private final String title;

    private final List<HelpPage> childPages = new ArrayList<>();

    private final List<String> alternativeKeys = new ArrayList<>();

    private boolean showInToc = true;

    /**
     * @param key the key of the page
     * @param title the title
     */
    public HelpPage( String key, String title ) {
        this.key = key;
        this.title = title;
    }

    /**
     * @return the key of the page
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the child pages, can be changed
     */
    public List<HelpPage> getChildPages() {
        return childPages;
    }

    /**
     * @return further keys under which the page is found, can be changed
     */
    public List<String> getAlternativeKeys() {
        return alternativeKeys;
    }

    /**
     * @param showInToc false to leave the page out of the table of contents
     */
    public void setShowInToc( boolean showInToc ) {
        this.showInToc = showInToc;
    }

    /**
     * @return true if the page is shown in the table of contents
     */
    public boolean isShowInToc() {
        return showInToc;
    }
}
