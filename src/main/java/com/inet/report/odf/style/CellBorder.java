package com.inet.report.odf.style;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains the internal styling information for the borders of a table cell.
 * 
 * It is immutable
 */
class CellBorder {

    // CHECKOFF: MISSINGJAVADOC
    static class BorderSide {

        private final LineStyle style;

        private final int offset;

        private final int lineWidth;

        /**
         * Shared side with no line; getSize() returns 0 for it.
         */
        static final BorderSide EMPTY = new BorderSide( LineStyle.NONE, 0, 0 );

        // CHECKOFF: UNNECESSARYJAVADOC
        BorderSide(LineStyle style, int offset, int lineWidth) {
            super();
            this.style = style;
            this.offset = offset;
            this.lineWidth = lineWidth;
        }

        /**
         * Gets the real width of the border completed
         *
         * @return The real width of the border
         */
        int getSize() {
            // NONE and a null style fall through to 0, and the offset never contributes. Example:
            // with lineWidth 2, SINGLE gives 2 and DOUBLE gives 6.
            int size = 0;
            if( style == LineStyle.SINGLE || style == LineStyle.DOTTED || style == LineStyle.DASHED ) {
                size = lineWidth;
            } else if( style == LineStyle.DOUBLE ) {
                // line, full gap, line
                size = 3 * lineWidth;
            }
            return size;
        }

        // CHECKOFF: UNNECESSARYJAVADOC
        LineStyle getStyle() {
            return style;
        }

        // CHECKOFF: UNNECESSARYJAVADOC
        int getOffset() {
            return offset;
        }

        // CHECKOFF: UNNECESSARYJAVADOC
        int getLineWidth() {
            return lineWidth;
        }

        // CHECKOFF: UNNECESSARYJAVADOC
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + offset;
            // A null style hashes to 0, matching equals, where two null styles compare equal by
            // identity.
            result = prime * result + ( ( style == null ) ? 0 : style.hashCode() );
            result = prime * result + lineWidth;
            return result;
        }

        // CHECKOFF: UNNECESSARYJAVADOC
        @Override
        public boolean equals(Object obj) {
            if( this == obj ) {
                return true;
            }
            if( obj == null ) {
                return false;
            }
            if( getClass() != obj.getClass() ) {
                return false;
            }
            BorderSide other = (BorderSide)obj;
            if( !( offset == other.offset ) ) {
                return false;
            }
            // Enum constants are singletons, so comparing by identity is enough.
            if( style != other.style ) {
                return false;
            }
            if( !( lineWidth == other.lineWidth ) ) {
                return false;
            }
            return true;
        }
    }

    // CHECKOFF: MISSINGJAVADOC
    enum LineStyle {
        /**
         * Declaration order differs from the mode numbers in fromBorderMode (DASHED is 3, DOTTED
         * is 4), so ordinal() cannot stand in for a border mode.
         */
        NONE, SINGLE, DOUBLE, DOTTED, DASHED;
    }

    /**
     * The top/bottom pair and the left/right pair reuse the same bit values (TOP == LEFT == 1,
     * BOTTOM == RIGHT == 2). A mask only has meaning together with the axis it refers to, and BOTH
     * is 3 for either axis.
     */
    public static final int TOP = 1;

    public static final int BOTTOM = 1 << 1;

    public static final int LEFT = 1;

    public static final int RIGHT = 1 << 1;

    public static final int BOTH = LEFT | RIGHT;

    private final BorderSide left;

    private final BorderSide top;

    private final BorderSide right;

    private final BorderSide bottom;

    private final boolean shadow;

    private final int shadowColor;

    /**
     * Built with the constructor rather than intern() because INTERN_CACHE is initialised after
     * this field and would still be null here. EMPTY is therefore never in the cache: an all-empty
     * border from of() equals EMPTY without being the same instance.
     */
    static final CellBorder EMPTY = new CellBorder( BorderSide.EMPTY, BorderSide.EMPTY, BorderSide.EMPTY,
            BorderSide.EMPTY, false, 0 );

    /**
     * Values hold only weak references to their own keys. A strong value would keep its key
     * reachable, and the WeakHashMap entry would never be dropped. The synchronized wrapper guards
     * single calls only.
     */
    private static final Map<CellBorder, WeakReference<CellBorder>> INTERN_CACHE =
            Collections.synchronizedMap( new WeakHashMap<CellBorder, WeakReference<CellBorder>>() );

    private CellBorder(BorderSide left, BorderSide top, BorderSide right, BorderSide bottom, boolean shadow,
            int shadowColor) {
        super();
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.shadow = shadow;
        this.shadowColor = shadowColor;
    }

    /**
     * Removes duplicates from the created elements of this class
     *
     * @param border CellBorder to intern
     * @return Cached CellBorder
     */
    @Nonnull
    private static CellBorder intern(@Nonnull CellBorder border) {
        // The lookup finds an equal border, not necessarily this instance. equals and hashCode
        // decide which borders are merged, so any new field must be added to both.
        WeakReference<CellBorder> cachedBorderRef = INTERN_CACHE.get( border );
        if( cachedBorderRef != null ) {
            CellBorder cachedBorder = cachedBorderRef.get();
            // A cleared reference means the cached border was collected; fall through and cache
            // the given border instead.
            if( cachedBorder != null ) {
                return cachedBorder;
            }
        }
        // get and put are separate calls, so concurrent callers can each store and return their
        // own equal instance.
        INTERN_CACHE.put( border, new WeakReference<CellBorder>( border ) );
        return border;
    }

    /**
     * Generates a border with the parameters given
     *
     * @param left left border of the cell
     * @param top top border of the cell
     * @param right right border of the cell
     * @param bottom bottom border of the cell
     * @param shadow boolean that specifies if there is a shadow
     * @param shadowColor color of the shadow
     * @return Generated cell border
     */
    @Nonnull
    static CellBorder of(@Nonnull BorderSide left, @Nonnull BorderSide top, @Nonnull BorderSide right,
            @Nonnull BorderSide bottom, boolean shadow, int shadowColor) {
        return intern( new CellBorder( left, top, right, bottom, shadow, shadowColor ) );
    }

    /**
     * Generate a CellBorder with a new line style on the left side; a null border is treated as an empty border
     *
     * @param border Former Cell Border
     * @param style Line Style of the new border
     * @param offset Offset of the new border
     * @param lineWidth Weight of the new border
     * @return Cell border with added side
     */
    @Nonnull
    static CellBorder withLeft(@Nullable CellBorder border, LineStyle style, int offset, int lineWidth) {
        // A null border starts from four EMPTY sides with no shadow and shadow color 0. Otherwise the
        // other three sides and the shadow settings are carried over unchanged; the other
        // with-methods follow the same rule.
        BorderSide side = new BorderSide( style, offset, lineWidth );
        if( border == null ) {
            return intern( new CellBorder( side, BorderSide.EMPTY, BorderSide.EMPTY, BorderSide.EMPTY, false, 0 ) );
        }
        return intern( new CellBorder( side, border.top, border.right, border.bottom, border.shadow, border.shadowColor ) );
    }

    /**
     * Generate a CellBorder with a new line style on the top side; a null border is treated as an empty border
     *
     * @param border Former Cell Border
     * @param style Line Style of the new border
     * @param offset Offset of the new border
     * @param lineWidth Weight of the new border
     * @return Cell border with altered side
     */
    @Nonnull
    static CellBorder withTop(@Nullable CellBorder border, LineStyle style, int offset, int lineWidth) {
        BorderSide side = new BorderSide( style, offset, lineWidth );
        if( border == null ) {
            return intern( new CellBorder( BorderSide.EMPTY, side, BorderSide.EMPTY, BorderSide.EMPTY, false, 0 ) );
        }
        return intern( new CellBorder( border.left, side, border.right, border.bottom, border.shadow, border.shadowColor ) );
    }

    /**
     * Generate a CellBorder with a new line style on the right side; a null border is treated as an empty border
     *
     * @param border Former Cell Border
     * @param style Line Style of the new border
     * @param offset Offset of the new border
     * @param lineWidth Weight of the new border
     * @return Cell border with altered side
     */
    @Nonnull
    static CellBorder withRight(@Nullable CellBorder border, LineStyle style, int offset, int lineWidth) {
        BorderSide side = new BorderSide( style, offset, lineWidth );
        if( border == null ) {
            return intern( new CellBorder( BorderSide.EMPTY, BorderSide.EMPTY, side, BorderSide.EMPTY, false, 0 ) );
        }
        return intern( new CellBorder( border.left, border.top, side, border.bottom, border.shadow, border.shadowColor ) );
    }

    /**
     * Generate a CellBorder with a new line style on the bottom side; a null border is treated as an empty border
     *
     * @param border Former Cell Border
     * @param style Line Style of the new border
     * @param offset Offset of the new border
     * @param lineWidth Weight of the new border
     * @return Cell border with altered side
     */
    @Nonnull
    static CellBorder withBottom(@Nullable CellBorder border, LineStyle style, int offset, int lineWidth) {
        BorderSide side = new BorderSide( style, offset, lineWidth );
        if( border == null ) {
            return intern( new CellBorder( BorderSide.EMPTY, BorderSide.EMPTY, BorderSide.EMPTY, side, false, 0 ) );
        }
        return intern( new CellBorder( border.left, border.top, border.right, side, border.shadow, border.shadowColor ) );
    }

    /**
     * Generate a CellBorder with the given shadow parameters; a null border is treated as an empty border
     *
     * @param border Former cell border
     * @param shadow Is there a shadow on the cell
     * @param shadowColor Color of the shadow
     * @return Previous cell border changed with given shadow parameters
     */
    @Nonnull
    static CellBorder withShadow(@Nullable CellBorder border, boolean shadow, int shadowColor) {
        // All four sides are kept and only the shadow flag and color are replaced; a null border
        // gets EMPTY sides.
        if( border == null ) {
            return intern( new CellBorder( BorderSide.EMPTY, BorderSide.EMPTY, BorderSide.EMPTY, BorderSide.EMPTY, shadow,
                    shadowColor ) );
        }
        return intern( new CellBorder( border.left, border.top, border.right, border.bottom, shadow, shadowColor ) );
    }

    // CHECKOFF: UNNECESSARYJAVADOC
    BorderSide getLeft() {
        return left;
    }

    // CHECKOFF: UNNECESSARYJAVADOC
    BorderSide getTop() {
        return top;
    }

    // CHECKOFF: UNNECESSARYJAVADOC
    BorderSide getRight() {
        return right;
    }

    // CHECKOFF: UNNECESSARYJAVADOC
    BorderSide getBottom() {
        return bottom;
    }

    // CHECKOFF: UNNECESSARYJAVADOC
    boolean isShadow() {
        return shadow;
    }

    // CHECKOFF: UNNECESSARYJAVADOC
    int getShadowColor() {
        return shadowColor;
    }

    // CHECKOFF: UNNECESSARYJAVADOC
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Covers the same six fields as equals, which the intern cache requires. 1231 and 1237 are
        // the values Boolean.hashCode uses for true and false.
        result = prime * result + ( ( top == null ) ? 0 : top.hashCode() );
        result = prime * result + ( ( right == null ) ? 0 : right.hashCode() );
        result = prime * result + ( ( bottom == null ) ? 0 : bottom.hashCode() );
        result = prime * result + ( shadow ? 1231 : 1237 );
        result = prime * result + ( ( left == null ) ? 0 : left.hashCode() );
        result = prime * result + shadowColor;
        return result;
    }

    // CHECKOFF: UNNECESSARYJAVADOC
    @Override
    public boolean equals(Object obj) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        CellBorder other = (CellBorder)obj;
        if( top == null ) {
            if( other.top != null ) {
                return false;
            }
        } else if( !top.equals( other.top ) ) {
            return false;
        }
        if( right == null ) {
            if( other.right != null ) {
                return false;
            }
        } else if( !right.equals( other.right ) ) {
            return false;
        }
        if( bottom == null ) {
            if( other.bottom != null ) {
                return false;
            }
        } else if( !bottom.equals( other.bottom ) ) {
            return false;
        }
        if( shadow != other.shadow ) {
            return false;
        }
        if( left == null ) {
            if( other.left != null ) {
                return false;
            }
        } else if( !left.equals( other.left ) ) {
            return false;
        }
        if( shadowColor != other.shadowColor ) {
            return false;
        }
        return true;
    }

    /**
     * Transforms the border mode into a Border line style
     *
     * @param mode Given border mode
     * @return Transformed LineStyle
     * @throws IllegalArgumentException The given mode is unknown.
     */
    static LineStyle fromBorderMode(int mode) {
        // Only modes 1 to 4 are accepted. 0 and any other value throw, so NONE is never returned
        // and callers must handle "no border" before calling.
        switch( mode ) {
            case 1:
                return LineStyle.SINGLE;
            case 2:
                return LineStyle.DOUBLE;
            case 3:
                return LineStyle.DASHED;
            case 4:
                return LineStyle.DOTTED;
            default:
                throw new IllegalArgumentException( "Border mode " + mode + " is unknown!" );
        }
    }
}
