package com.inet.report.odf.style;

/**
 * This class represents a gradient style definition in an OpenDocument.
 * 
 */
abstract class GradientStyle extends GenericStyle
{
    /**
     * The gradient's display name.
     */
    private String displayName;

    GradientStyle(OdsArchive xmlWriter)
    {
        super(xmlWriter);
    }

    /**
     * Both names come from the counter, e.g. 3 -> "Gradient_3" and "Gradient 3", so names are
     * unique only if counters are.
     */
    @Override
    void assignName(int counter)
    {
        setName("Gradient_" + counter);
        displayName = "Gradient " + counter;
        setDisplayName(displayName);
    }

    String getDisplayName()
    {
        return displayName;
    }

    void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

}
