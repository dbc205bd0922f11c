package com.inet.i.action;

/**
 * Action with rich values.
 */
public abstract class RichAction extends BaseAction implements HasIcon {

    /**
     * All values are final and set only in the constructor, so they never change after creation.
     */
    private final String category;

    private final String text;

    private final String iconPath;

    private final String description;

    /**
     * Create a rich action. All values are set as final.
     *
     * @param name the name of the action
     * @param category a general category name
     * @param text the short text
     * @param description a long and full description
     * @param iconPath the relative path for a icon
     */
    public RichAction( String name, String category, String text, String description, String iconPath ) {
        // The parameters text, description and iconPath are all String; swapping them in a call
        // still compiles.
        super( name );
        this.category = category;
        this.text = text;
        this.description = description;
        this.iconPath = iconPath;
    }

    @Override
    public String getIconPath() {
        return iconPath;
    }

    /**
     * Get the category of this action
     *
     * @return the category
     */
    public String getCategory() {
        return category;
    }

    /**
     * Get the short text
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Return the full description
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }
}
