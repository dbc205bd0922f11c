// Stand-in for the platform's class com.inet.font.FontFamily (the maker's platform is not served by any registry).
package com.inet.font;

/**
 * A font family that is installed, with its name in the locale of the client if that differs.
 */
public class FontFamily {

    private final String name;

    private final String localizedName;

    /**
     * @param name the name of the family
     * @param localizedName the name in the locale of the client, null if it is the same
     */
    FontFamily( String name, String localizedName ) {
        this.name = name;
        this.localizedName = localizedName;
    }

    /**
     * @return the name of the family, as used to create a font
     */
    public String getName() {
        return name;
    }

    /**
     * @return true if the family has another name in the locale of the client
     */
    public boolean hasLocalizedName() {
        return localizedName != null;
    }

    /**
     * @return the name in the locale of the client, null if it is the same as the name
     */
    public String getLocalizedName() {
        return localizedName;
    }
}
