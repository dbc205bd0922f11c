/*
 * Collects named constants for fonts, layout, element types and options, plus an enum that pairs
 * value-source kinds with numeric codes. Every field in an interface is implicitly public, static
 * and final. The int and String values are compile-time constants and are inlined into the classes
 * that use them, so changing one needs those classes recompiled. Classes can read them as
 * ReportConstants.X, or unqualified by implementing the interface.
 */
package com.inet.report.biff;

/**
 * This interface contains only constants.
 *
 */
public interface ReportConstants
{
    //
    // Font   Constants

    /**
     * The default font size
     */
    public static final int DEFAULT_FONT_SIZE = 15;

    /**
     * The default large font size
     */
    public static final int DEFAULT_FONT_SIZE_LARGE = 20;

    /**
     * The default zoom factor (in %) for the report.
     */
    public static final int DEFAULT_ZOOM = 75;

    /**
     * The family names are uppercase strings. FONT_FAMILY_NAMES lists them as serif, sans serif,
     * monospaced, not in the order they are declared here.
     */
    public static final String FAMILY_MONOSPACED = "MONOSPACED";

    public static final String FAMILY_SERIF = "SERIF";

    public static final String FAMILY_SANS_SERIF = "SANSSERIF";

    /**
    * The possible styles of a font for our usage
    */
    public static final int FONT_STYLE_PLAIN = 0;

    public static final int FONT_STYLE_BOLD = 1;

    public static final int FONT_STYLE_ITALIC = 2;

    /**
     * The possible font names to choose from
     */
    public static final String[] FONT_FAMILY_NAMES = new String[] {
                                                                   FAMILY_SERIF,
                                                                   FAMILY_SANS_SERIF,
                                                                   FAMILY_MONOSPACED };

    // /////////////////////////////////////////////////////////////////
    //
    // Layout Constants

    /**
     * The default row height.
     */
    public static final int DEFAULT_ROW_HEIGHT = 15;

    /**
     * The maximum number of records.
     */
    public static final int MAX_RECORDS = 100000;

    /**
     * The element types 
     */
    public static final int ELEMENT_TYPE_0 = 0;

    public static final int ELEMENT_TYPE_1 = 2;

    public static final int ELEMENT_TYPE_2 = 1;

    public static final int ELEMENT_TYPE_3 = 2;

    /**
     * From here on, each value is its name suffix minus one, ending with 72 for ELEMENT_TYPE_73.
     */
    public static final int ELEMENT_TYPE_4 = 3;

    public static final int ELEMENT_TYPE_5 = 4;

    public static final int ELEMENT_TYPE_6 = 5;

    public static final int ELEMENT_TYPE_7 = 6;

    public static final int ELEMENT_TYPE_8 = 7;

    public static final int ELEMENT_TYPE_9 = 8;

    public static final int ELEMENT_TYPE_10 = 9;

    public static final int ELEMENT_TYPE_11 = 10;

    public static final int ELEMENT_TYPE_12 = 11;

    public static final int ELEMENT_TYPE_13 = 12;

    public static final int ELEMENT_TYPE_14 = 13;

    public static final int ELEMENT_TYPE_15 = 14;

    public static final int ELEMENT_TYPE_16 = 15;

    public static final int ELEMENT_TYPE_17 = 16;

    public static final int ELEMENT_TYPE_18 = 17;

    public static final int ELEMENT_TYPE_19 = 18;

    public static final int ELEMENT_TYPE_20 = 19;

    public static final int ELEMENT_TYPE_21 = 20;

    public static final int ELEMENT_TYPE_22 = 21;

    public static final int ELEMENT_TYPE_23 = 22;

    public static final int ELEMENT_TYPE_24 = 23;

    public static final int ELEMENT_TYPE_25 = 24;

    public static final int ELEMENT_TYPE_26 = 25;

    public static final int ELEMENT_TYPE_27 = 26;

    public static final int ELEMENT_TYPE_28 = 27;

    public static final int ELEMENT_TYPE_29 = 28;

    public static final int ELEMENT_TYPE_30 = 29;

    public static final int ELEMENT_TYPE_31 = 30;

    public static final int ELEMENT_TYPE_32 = 31;

    public static final int ELEMENT_TYPE_33 = 32;

    public static final int ELEMENT_TYPE_34 = 33;

    public static final int ELEMENT_TYPE_35 = 34;

    public static final int ELEMENT_TYPE_36 = 35;

    public static final int ELEMENT_TYPE_37 = 36;

    public static final int ELEMENT_TYPE_38 = 37;

    public static final int ELEMENT_TYPE_39 = 38;

    public static final int ELEMENT_TYPE_40 = 39;

    public static final int ELEMENT_TYPE_41 = 40;

    public static final int ELEMENT_TYPE_42 = 41;

    public static final int ELEMENT_TYPE_43 = 42;

    public static final int ELEMENT_TYPE_44 = 43;

    public static final int ELEMENT_TYPE_45 = 44;

    public static final int ELEMENT_TYPE_46 = 45;

    public static final int ELEMENT_TYPE_47 = 46;

    public static final int ELEMENT_TYPE_48 = 47;

    public static final int ELEMENT_TYPE_49 = 48;

    public static final int ELEMENT_TYPE_50 = 49;

    public static final int ELEMENT_TYPE_51 = 50;

    public static final int ELEMENT_TYPE_52 = 51;

    public static final int ELEMENT_TYPE_53 = 52;

    public static final int ELEMENT_TYPE_54 = 53;

    public static final int ELEMENT_TYPE_55 = 54;

    public static final int ELEMENT_TYPE_56 = 55;

    public static final int ELEMENT_TYPE_57 = 56;

    public static final int ELEMENT_TYPE_58 = 57;

    public static final int ELEMENT_TYPE_59 = 58;

    public static final int ELEMENT_TYPE_60 = 59;

    public static final int ELEMENT_TYPE_61 = 60;

    public static final int ELEMENT_TYPE_62 = 61;

    public static final int ELEMENT_TYPE_63 = 62;

    public static final int ELEMENT_TYPE_64 = 63;

    public static final int ELEMENT_TYPE_65 = 64;

    public static final int ELEMENT_TYPE_66 = 65;

    public static final int ELEMENT_TYPE_67 = 66;

    public static final int ELEMENT_TYPE_68 = 67;

    public static final int ELEMENT_TYPE_69 = 68;

    public static final int ELEMENT_TYPE_70 = 69;

    public static final int ELEMENT_TYPE_71 = 70;

    public static final int ELEMENT_TYPE_72 = 71;

    public static final int ELEMENT_TYPE_73 = 72;

    /**
     * These three hold the same values as their suffixes: 0, 1 and 2.
     */
    public static final int OPTION_0 = 0;

    public static final int OPTION_1 = 1;

    public static final int OPTION_2 = 2;

    public static final int DEFAULT_ROTATION = 90;

    /**
     * Holds the same 75 as DEFAULT_ZOOM, but as a separate constant, so changing one leaves the
     * other as it is.
     */
    public static final int DEFAULT_PAGE_ZOOM = 75;

    /**
     * java.awt.Color instances are immutable, so every user shares this one value without being
     * able to alter it.
     */
    public static final java.awt.Color DEFAULT_COLOR = java.awt.Color.BLACK;

    /**
     * Declared inside an interface, this enum is implicitly public and static. Each constant's
     * code differs from its ordinal, for example prompt has ordinal 0 but code 6, so stored or
     * compared values must come from getCode rather than ordinal().
     */
    enum ValueSourceType
    {
        /**
         * The codes run 6, 5, 8, 14 in declaration order, so sorting by ordinal and sorting by
         * code give different orders.
         */
        prompt( 6 ),
        sproc( 5 ),
        password( 8 ),
        datasource( 14 ),
        /**
         * The lone semicolon ends the constant list so the field and constructor can follow it;
         * the comma before it is allowed by the language.
         */
        ;

        private final int code;

        /**
         * Enum constructors are implicitly private, so only the four constants above ever create
         * instances.
         */
        private ValueSourceType( int code )
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * Options
     */
    public static final int OPTION_NONE = 0;

    /**
     * OPTION_NONE, OPTION_ONE and OPTION_TWO hold 0, 1 and 2, the same values as OPTION_0 to
     * OPTION_2, so they compare equal to them.
     */
    public static final int OPTION_ONE = 1;

    public static final int OPTION_TWO = 2;

    public static final int OPTION_3 = 3;

    /**
     * OPTION_5A and OPTION_5B both hold 5, as OPTION_1A and OPTION_1B both hold 1, so an int
     * comparison cannot tell either pair apart.
     */
    public static final int OPTION_5A = 5;

    public static final int OPTION_5B = 5;

    public static final int OPTION_1A = 1;

    public static final int OPTION_1B = 1;

    public static final String PROPERTY_CHECKER_NAME = "PropertyChecker";

    public static final int OPTION_6 = 6;

    public static final int OPTION_7 = 7;

    public static final int OPTION_8 = 8;

    public static final int OPTION_9 = 9;

    public static final int OPTION_10 = 10;

    public static final int OPTION_11 = 11;
    
    public static final int OPTION_14 = 14;

    public static final int OPTION_15 = 15;
    
    /**
     * Together with OPTION_MINUS_1 and TYPE_UNKNOWN, one of the three negative values in this
     * interface.
     */
    public static final int OPTION_MINUS_10 = -10;

    /**
     * Holds -1, the same as OPTION_MINUS_1, so the two compare equal.
     */
    public static final int TYPE_UNKNOWN = -1;

    /**
     * Special options
     */
    public static final int OPTION_MINUS_1 = -1;

    /**
     * These special options repeat values declared above: OPTION_8B is 8 like OPTION_8, and
     * OPTION_5C, OPTION_6B, OPTION_14B and OPTION_9B match 5, 6, 14 and 9.
     */
    public static final int OPTION_8B = 8;

    public static final int OPTION_5C = 5;

    public static final int OPTION_6B = 6;

    public static final int OPTION_14B = 14;

    public static final int OPTION_9B = 9;
}
