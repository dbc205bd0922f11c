package com.inet.report.validation;

/**
 * Character constants.
 */
public class ValidationChars
{
    /**
     * The char 'n'.
     */
    public static final int CHAR_N = (int) 'n';

    /**
     * The char 'F'.
     */
    public static final int CHAR_F = (int) 'F';

    /**
     * Space char.
     */
    public static final int CHAR_SPACE = (int) ' ';

    /**
     * New Line.
     */
    public static final int CHAR_NEWLINE = 0x0A;
}
