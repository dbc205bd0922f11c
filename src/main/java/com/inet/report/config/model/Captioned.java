package com.inet.report.config.model;

/**
 * An object with a caption (which might be its name, its title or subtitle).
 *
 */
public interface Captioned {

    /**
     * Sets the caption of this object.
     * @param caption the caption
     */
    public void setCaption(String caption);

    /**
     * Returns the caption of this object.
     * @return the caption
     */
    public String getCaption();
}
