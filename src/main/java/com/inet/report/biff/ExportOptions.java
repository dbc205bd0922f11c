package com.inet.report.biff;

/**
 * This class encapsulates the options provided for an export.
 */
public class ExportOptions
{
    /**
     * Add this text to a header
     */
    public String header = null;

    /**
     * Add this text to a footer
     */
    public String footer = null;

    /**
     * Add this text to a title row
     */
    public String title = null;

    /**
     * The type of the values to export.
     */
    public Class valueType;

    /**
     * Is used to get the values in this order.
     */
    public String[] keys = null;

    /**
     * These keys are not used.
     */
    public String[] excludes = null;

    /**
     * The messages used for translations.
     */
    public MessageBundle messages = null;
}
