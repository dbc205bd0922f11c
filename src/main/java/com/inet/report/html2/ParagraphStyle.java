package com.inet.report.html2;

/**
 * Paragraph style definition.
 *
 */
public class ParagraphStyle {

    /** line spacing is not defined. */
    public static final int TYPE_NONE = 0;

    /** line spacing is proportional by a factor. */
    public static final int TYPE_PROPORTIONAL = 1;

    /** lines should have a constant height. */
    public static final int TYPE_FIXED = 2;

    /** The default proportional factor. */
    public static final double DEFAULT_FACTOR = 1.0;

    /** Factor tolerance. */
    public static final double FACTOR_TOLERANCE = 0.05;

    /** Marker for a line spacing type that is not yet computed. */
    private static final int NOT_DEFINED = -1;

    /** The name to identify this style. */
    private String name;

    /** The spacing before this paragraph. */
    private final int spaceBefore;

    /** The spacing after the current paragraph. */
    private final int spaceAfter;

    /** The indent of the first line. */
    private final int firstLineIndent;

    /** The height of a line. */
    private final int lineSpacing;

    /** The factor to compute the inter line spacing by the line height of the current line. */
    private final double lineSpacingFactor;

    /** The alignment. */
    private final int alignment;

    /** A flag, if line spacing is considered as proportional or fixed. */
    private int lineSpacingType;

    /**
     * Creates a new instance.
     *
     * @param name unique name for this style id
     * @param lineSpacingType type of line spacing {@link #TYPE_NONE}, {@link #TYPE_PROPORTIONAL} or {@link #TYPE_FIXED}
     * @param spaceBefore int
     * @param spaceAfter int
     * @param firstLineIndent int
     * @param lineSpacing int
     * @param lineSpacingFactor double
     * @param alignment int
     */
    public ParagraphStyle( String name, int lineSpacingType, int spaceBefore, int spaceAfter, int firstLineIndent, int lineSpacing,
                           double lineSpacingFactor, int alignment ) {
        this.name = name;
        this.lineSpacingType = lineSpacingType;
        this.spaceBefore = spaceBefore;
        this.spaceAfter = spaceAfter;
        this.firstLineIndent = firstLineIndent;
        this.lineSpacing = lineSpacing;
        this.lineSpacingFactor = lineSpacingFactor;
        this.alignment = alignment;
    }

    /**
     * Get {@link #firstLineIndent}.
     *
     * @return int
     */
    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    /**
     * Get {@link #spaceBefore}.
     *
     * @return int
     */
    public int getSpaceBefore() {
        return spaceBefore;
    }

    /**
     * Get {@link #lineSpacing}.
     *
     * @return int
     */
    public int getLineSpacing() {
        return lineSpacing;
    }

    /**
     * Get {@link #lineSpacingFactor}.
     *
     * @return double
     */
    public double getLineSpacingFactor() {
        return lineSpacingFactor;
    }

    /**
     * Get {@link #spaceAfter}.
     *
     * @return int
     */
    public int getSpaceAfter() {
        return spaceAfter;
    }

    /**
     * Test, if the attributes matches these styles.
     *
     * @param lineSpacingType int
     * @param spaceBefore int
     * @param spaceAfter int
     * @param firstLineIndent int
     * @param lineSpacing int
     * @param lineSpacingFactor double
     * @param alignment int
     * @return boolean
     */
    public boolean matches( int lineSpacingType, int spaceBefore, int spaceAfter, int firstLineIndent, int lineSpacing,
                            double lineSpacingFactor, int alignment ) {
        // Alignment, spacings, indent and the stored type must all match exactly. The stored type
        // is resolved first, so a style created with NOT_DEFINED compares by its computed type.
        if( this.alignment != alignment || this.spaceBefore != spaceBefore || this.spaceAfter != spaceAfter
            || this.firstLineIndent != firstLineIndent || getLineSpacingType() != lineSpacingType ) {
            return false;
        }
        // The type decides which spacing value counts. Proportional compares factors within
        // FACTOR_TOLERANCE, so 1.50 matches 1.53 but not 1.56. Fixed compares lineSpacing exactly,
        // and none ignores both values.
        switch( lineSpacingType ) {
            case ParagraphStyle.TYPE_PROPORTIONAL:
                double diff = Math.abs( this.lineSpacingFactor - lineSpacingFactor );
                if( diff > FACTOR_TOLERANCE ) {
                    return false;
                }
                break;
            case ParagraphStyle.TYPE_FIXED:
                if( this.lineSpacing != lineSpacing ) {
                    return false;
                }
                break;
            case ParagraphStyle.TYPE_NONE:
            default:
                break;
        }
        return true;
    }

    /**
     * Get {@link #name}.
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Get {@link #alignment}.
     *
     * @return int
     */
    public int getAlignment() {
        return alignment;
    }

    /**
     * Compute the lineSpacing type based on overwritten model settings.
     *
     * @param lineSpacing int, {@link Integer#MIN_VALUE} if not set
     * @param lineSpacingFactor double
     * @return int
     */
    public static int computeLineSpacingType( int lineSpacing, double lineSpacingFactor ) {
        int mode = TYPE_NONE;
        // Integer.MIN_VALUE means no fixed spacing is set. A factor within 0.05 of 1.0, such as
        // 1.04, then counts as no spacing, while 1.2 counts as proportional. Any other
        // lineSpacing, including 0 or a negative value, makes the type fixed.
        if( lineSpacing == Integer.MIN_VALUE ) {
            double diff = Math.abs( lineSpacingFactor - DEFAULT_FACTOR );
            if( diff > FACTOR_TOLERANCE ) {
                mode = TYPE_PROPORTIONAL;
            }
        } else {
            mode = TYPE_FIXED;
        }
        return mode;
    }

    /**
     * Get the computed lineSpacingType.
     *
     * @return int
     * @see #computeLineSpacingType(int, double)
     */
    public int getLineSpacingType() {
        // A type of -1 passed to the constructor is resolved on the first call and kept in the
        // field for later calls.
        if( lineSpacingType == NOT_DEFINED ) {
            lineSpacingType = computeLineSpacingType( lineSpacing, lineSpacingFactor );
        }
        return lineSpacingType;
    }
}
