package com.inet.report.odf.util;

/**
 * This class contains various constants used during spreadsheet generation.
 */
public final class OdfConstants
{
    /**
     * NUMBER_TAG is a prefix of NUMBER_UNIT_TAG, so a prefix test with "N" also matches "NU";
     * compare whole tags when telling them apart.
     */
    public static final String NUMBER_TAG = "N";

    public static final String POSITION_TAG = "PO";

    public static final String NUMBER_UNIT_TAG = "NU";

    /**
     * String representing a centimetre in OpenDocument spreadsheet.
     */
    public static final String CENTIMETER_UNIT = "cm";

    /**
     * String representing a percentage in OpenDocument spreadsheet.
     */
    public static final String PERCENT_UNIT = "%";

    /**
     * String representing a point in OpenDocument spreadsheet.
     */
    public static final String POINT_UNIT = "pt";

    /**
     * The entry marks are kept as plain ints, and ENTRY_MARK_LOW is smaller than ENTRY_MARK_HIGH.
     */
    public static final int ENTRY_MARK_LOW = 257;

    public static final int ENTRY_MARK_HIGH = 1285;

    /**
     * The filled bullet character.
     */
    public static final String BULLET_FILLED = "\u25CF";

    /**
     * The hollow bullet character.
     */
    public static final String BULLET_HOLLOW = "\u25CB";

    /**
     * The square bullet character.
     */
    public static final String BULLET_SQUARE = "\u25A0";

    /**
     * An em space.
     */
    public static final String EM_SPACE = "\u2003";

    /**
     * A gradient style name used as a fill style.
     */
    public static final String GRADIENT_STYLE_NAME = "an_gr1";

    /** 
     * A paragraph style name.
     */
    public static final String PARAGRAPH_STYLE_NAME = "an_p1";
}
