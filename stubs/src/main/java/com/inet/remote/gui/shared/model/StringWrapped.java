// Stand-in for the platform's class com.inet.remote.gui.shared.model.StringWrapped (the maker's platform is not served by any registry).
package com.inet.remote.gui.shared.model;

/**
 * A text sent as the JSON data of a call: {"data": "..."}.
 */
public class StringWrapped {

    private String data;

    /**
     * @return the text
     */
    public String getData() {
        return data;
    }
}
