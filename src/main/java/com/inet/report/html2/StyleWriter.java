/*
 * Emits CSS declarations for report HTML output into an OutputBuffer, turning the border, corner
 * rounding, shadow, padding, paragraph, font, size, position and rotation settings of report
 * styles into property lines. Nearly every declaration goes through a few low-level writers
 * (writeProperty, the two writeIntProperty overloads, and the list and pair writers) that emit
 * "name:value;" followed by HtmlExporter.writeNewLine. Color ints are split with ColorUtils and
 * turned into hex, rgb or rgba strings. All methods are static and the class keeps no mutable
 * state; a caller opens a rule with openRule, writes declarations into it and closes it itself,
 * and writeNoWrap is the one writer that emits the closing brace.
 */
package com.inet.report.html2;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;

import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class StyleWriter {
    /**
     * Unit suffix that writeTwips appends when it writes points rather than pixels.
     */
    private static final byte[] ptUnitBytes = ReportHelper.getBytes("pt");

    private static final byte percentChar = '%';

    /**
     * Writes the CSS elliptical corner syntax: all first values of the pairs, then " / ", then all
     * second values, e.g. {{8,4},{8,4},{0,0},{0,0}} with bPx gives "name:8px 8px 0px 0px / 4px 4px
     * 0px 0px;". Each inner array must hold at least two entries.
     */
    static void writeIntPairProperty(String sName, int[][] iA, boolean bPx, OutputBuffer out) {
        out.writeString(sName);
        out.write(':');
        boolean bFirst = true;
        for (int i = 0; i < iA.length; i++) {
            if (!bFirst) {
                out.write(' ');
            }
            out.writeIntAsString(iA[i][0]);
            if (bPx) {
                out.write(Units.PIXEL_SUFFIX);
            }
            bFirst = false;
        }
        // The separator goes between the two value groups even when iA is empty, which gives
        // "name: / ;".
        out.write(' ');
        out.write('/');
        out.write(' ');
        bFirst = true;
        for (int i = 0; i < iA.length; i++) {
            if (!bFirst) {
                out.write(' ');
            }
            out.writeIntAsString(iA[i][1]);
            if (bPx) {
                out.write(Units.PIXEL_SUFFIX);
            }
            bFirst = false;
        }
        out.write(';');
        HtmlExporter.writeNewLine(out);
    }

    public static void writeBorder(Adornment style, OutputBuffer out) {
        // Side style codes index borderStyleNames, so 0 means no style and 2 means double.
        int leftStyle = style.getLeftStyle();
        int rightStyle = style.getRightStyle();
        int topStyle = style.getTopStyle();
        int bottomStyle = style.getBottomStyle();
        writeBorderStyles(leftStyle, rightStyle, topStyle, bottomStyle, style.getBackground(), out);

        // The border color is kept so that the box-shadow further down is drawn in the same color.
        int btColor = style.getResolvedBorderColor();
        writeColor(style.getResolvedBorderColor(), "border-color", out);

        // examine if we must write the constant width or only the double border
        boolean bEqualStyles = ((leftStyle == topStyle) && (topStyle == rightStyle) && (rightStyle == bottomStyle));
        // The width is skipped only when all four sides share style 0, that is, when no side has a
        // border.
        if (!bEqualStyles || (leftStyle != 0)) {
            int width = Units.toPixels(HtmlReportWriter.minBorderWidth(style.getLineWidth(), 1));
            writeIntProperty("border-width", width, true, out, true);
            // Double borders need room for two lines and a gap, so a side of style 2 is widened to
            // three times the base width, e.g. 1px becomes 3px.
            if (leftStyle == 2) {
                writeIntProperty("border-left-width", width * 3, true, out, true);
            }
            if (rightStyle == 2) {
                writeIntProperty("border-right-width", width * 3, true, out, true);
            }
            if (topStyle == 2) {
                writeIntProperty("border-top-width", width * 3, true, out, true);
            }
            if (bottomStyle == 2) {
                writeIntProperty("border-bottom-width", width * 3, true, out, true);
            }
        }

        // Rounding width and height are halved to get the corner radius per axis before conversion
        // to pixels.
        int round_x = style.getRoundingWidth() / 2;
        int round_y = style.getRoundingHeight() / 2;

        int shadowStyle = style.getShadowWidth();

        // Corners are rounded only when the value from getShadowWidth is non-zero and at least one
        // radius is non-zero; that value then chooses the corners: 3 rounds all four, 1 the first
        // two and 2 the last two entries of the border-radius list.
        if (shadowStyle != 0 && (round_x != 0 || round_y != 0)) {
            if (round_x == round_y) {
                round_x = Units.toPixels(round_x);
                // With equal radii and value 3 a single value covers all corners, written both
                // with the -moz- prefix and unprefixed.
                if (shadowStyle == 3) {
                    writeIntProperty("-moz-border-radius", round_x, true, out, true);
                    writeIntProperty("border-radius", round_x, true, out, true);
                } else {
                    // The four entries follow CSS border-radius order (top-left, top-right,
                    // bottom-right, bottom-left); for any value other than 1 or 2 all stay 0.
                    int[] iA = new int[4];
                    switch (shadowStyle) {
                        case 1:
                            iA[0] = iA[1] = round_x; // top
                            break;
                        case 2:
                            iA[2] = iA[3] = round_x; // bottom
                            break;
                    }
                    writeIntListProperty("-moz-border-radius", iA, true, out, false);
                    writeIntListProperty("border-radius", iA, true, out, false);
                }
            } else {
                round_x = Units.toPixels(round_x);
                round_y = Units.toPixels(round_y);
                // With different radii and all corners rounded, the pair is written with a slash,
                // e.g. x=8, y=4 gives "border-radius:8px /4px;".
                if (shadowStyle == 3) {
                    int[] iA = {round_x, round_y};
                    writeIntListProperty("-moz-border-radius", iA, true, out, true);
                    writeIntListProperty("border-radius", iA, true, out, true);
                } else {
                    // Each row holds the horizontal and vertical radius of one corner, in the same
                    // corner order as above; unselected corners stay at 0.
                    int[][] iAA = new int[4][2];
                    switch (shadowStyle) {
                        case 1:
                            iAA[0][0] = iAA[1][0] = round_x; // top
                            iAA[0][1] = iAA[1][1] = round_y; // top
                            break;
                        case 2:
                            iAA[2][0] = iAA[3][0] = round_x; // bottom
                            iAA[2][1] = iAA[3][1] = round_y; // bottom
                            break;
                    }
                    writeIntPairProperty("-moz-border-radius", iAA, true, out);
                    writeIntPairProperty("border-radius", iAA, true, out);
                }
            }
        }
        // A box-shadow is added only for boxes without rounded corners; it is offset 3px/3px with
        // 7px blur, and getShadowStyle flips the offset signs inside writeShadow.
        if (style.hasShadow() && !style.hasRoundedCorners()) {
            writeShadow("box-shadow", 3, 3, 7, -2, rgbaString(btColor), style.getShadowStyle(), out);
        }

        int paddingLeft = style.getPaddingLeft();
        int paddingTop = style.getPaddingTop();
        int paddingRight = style.getPaddingRight();
        int paddingBottom = style.getPaddingBottom();

        // When all four paddings match, one "padding" shorthand is written, and nothing at all
        // when they are all 0; otherwise each non-zero side gets its own property.
        if (paddingLeft == paddingTop && paddingTop == paddingRight && paddingRight == paddingBottom) {
            if (paddingLeft != 0) {
                // Padding values are written as given with the pixel suffix, without going through
                // Units.toPixels.
                writeIntProperty("padding", paddingLeft, true, out, true);
            }
        } else {
            if (paddingLeft != 0) {
                writeIntProperty("padding-left", paddingLeft, true, out, true);
            }
            if (paddingTop != 0) {
                writeIntProperty("padding-top", paddingTop, true, out, true);
            }
            if (paddingRight != 0) {
                writeIntProperty("padding-right", paddingRight, true, out, true);
            }
            if (paddingBottom != 0) {
                writeIntProperty("padding-bottom", paddingBottom, true, out, true);
            }
        }
    }

    /**
     * Unlike the Adornment variant, each side here has its own color and line width, and no
     * rounding, shadow or padding is written.
     */
    public static void writeBorder(Adornment2 style, OutputBuffer out) {
        int leftStyle = style.getLeftStyle();
        int rightStyle = style.getRightStyle();
        int topStyle = style.getTopStyle();
        int bottomStyle = style.getBottomStyle();
        writeBorderStyles(leftStyle, rightStyle, topStyle, bottomStyle, style.getBackground(), out);

        // A color of -1 is written as transparent by writeColor, so all four side colors are
        // always emitted.
        writeColor(style.getLeftBorderColor(), "border-left-color", out);
        writeColor(style.getTopBorderColor(), "border-top-color", out);
        writeColor(style.getRightBorderColor(), "border-right-color", out);
        writeColor(style.getBottomBorderColor(), "border-bottom-color", out);

        // Widths are clamped before conversion, e.g. a left width of 10 is raised to 15, while 0
        // stays 0 and the side then gets no width property.
        writeBorderWidth("border-left-width", clampBorderWidth(style.getLeftLineWidth()), leftStyle, out);
        writeBorderWidth("border-top-width", clampBorderWidth(style.getTopLineWidth()), topStyle, out);
        writeBorderWidth("border-right-width", clampBorderWidth(style.getRightLineWidth()), rightStyle, out);
        writeBorderWidth("border-bottom-width", clampBorderWidth(style.getBottomLineWidth()), bottomStyle, out);
    }

    /**
     * Raises a non-zero border width to at least 15.
     * @param value the border width
     */
    private static int clampBorderWidth(int value) {
        // Example: 5 gives 15, 20 stays 20, and 0 stays 0 so that writeBorderWidth can skip the
        // side.
        return (value != 0 && value < 15 ? 15 : value);
    }

    /**
     * A zero width writes nothing; otherwise the value is converted to pixels and tripled for
     * style 2 (double) so both lines fit.
     */
    private static void writeBorderWidth(String type, int value, int style, OutputBuffer out) {
        if (value != 0) {
            value = Units.toPixels(value);
            if (style == 2) {
                value *= 3;
            }
            writeIntProperty(type, value, true, out, true);
        }
    }

    /**
     * Indexed by border style code: 0 none, 1 solid, 2 double, 3 dashed, 4 dotted.
     */
    private static final String[] borderStyleNames = {"none", "solid", "double", "dashed", "dotted"};

    private static void writeBorderStyles(int leftStyle, int rightStyle, int topStyle, int bottomStyle, int background, OutputBuffer out) {
        // Style 0 and codes past the end of borderStyleNames write nothing for that side, which
        // also avoids an out-of-bounds index.
        if (leftStyle != 0 && leftStyle < borderStyleNames.length) {
            writeProperty("border-left-style", borderStyleNames[leftStyle], out);
        }
        if (rightStyle != 0 && rightStyle < borderStyleNames.length) {
            writeProperty("border-right-style", borderStyleNames[rightStyle], out);
        }
        if (topStyle != 0 && topStyle < borderStyleNames.length) {
            writeProperty("border-top-style", borderStyleNames[topStyle], out);
        }
        if (bottomStyle != 0 && bottomStyle < borderStyleNames.length) {
            writeProperty("border-bottom-style", borderStyleNames[bottomStyle], out);
        }

        // A background of -1 means no background color is written.
        if (background != -1) {
            writeProperty("background-color", toCssColor(background), out);
        }
    }

    /**
     * write the block of a cell/field
     */
    public static void writeBlock(CellSize cs, OutputBuffer out) {
        // Height goes out as min-height so the block can grow with its content, while the width is
        // fixed.
        int blockHeight = Units.toPixels(cs.getHeight());
        int blockWidth = Units.toPixels(cs.getWidth());
        int depth = cs.getDepth();
        writeIntProperty("min-height", blockHeight, true, out, true);
        writeIntProperty("width", blockWidth, true, out, true);
        // A depth of -1 writes no background; any other value is treated as a color int.
        if (depth != -1) {
            writeProperty("background-color", toCssColor(depth), out);
        }
    }

    /**
     * write the size of an element considering it's rotation
     */
    public static void writeSize(ElementStyle style, OutputBuffer out) {
        int width = style.getWidth();
        int height = style.getHeight();
        int rotation = style.getRotation();

        // A rotated element always gets a fixed height with hidden overflow, because
        // writeRotatedDimensions passes false as the min-height flag; an unrotated one uses
        // isVisible to choose min-height (true) or a fixed height (false).
        if (rotation != 0) {
            writeRotatedDimensions(width, height, rotation, out);
        } else {
            writeWidth(width, height, out, style.isVisible());
        }
    }

    /**
     * write the position of an element considering it's rotation
     */
    public static void writeRotatedPosition(ElementKey key, OutputBuffer out) {
        int left = key.getOffsetX();
        int top = key.getOffsetY();
        int rotation = key.getRotation();

        // For rotation the margins are added to the size, so the offset correction in
        // writeRotatedOffset uses the outer box.
        if (rotation != 0) {
            int width = key.getWidth();
            int height = key.getHeight();
            int marginHorizontal = key.getMarginLeft() + key.getMarginRight();
            int marginVertical = key.getMarginTop() + key.getMarginBottom();
            width += marginHorizontal;
            height += marginVertical;
            writeRotatedOffset(left, top, rotation, out, width, height);
        } else {
            writeLeftTop(left, top, out);
        }
    }

    /**
     * writes the size for a rotated element
     *
     * @param width the width in the internal measurement before the rotation of 90 or 270 degrees
     * @param height the height in the internal measurement before the rotation of 90 or 270 degrees
     * @param rotation the rotation in clockwise degrees: allowed values are 90, 180 and 270
     * @param out the output
     */
    private static void writeRotatedDimensions(int width, int height, int rotation, OutputBuffer out) {
        // Fixed to false, so writeMinHeight writes a fixed height plus overflow:hidden for every
        // rotated element.
        boolean useMinHeight = false;
        switch (rotation) {
            case 90:
            case 270:
                // For 90 and 270 degrees width and height swap, e.g. 200x100 becomes width 100 and
                // height 200; control then falls through to the 180 case, which leaves the sizes
                // as they are.
                int tmp = height;
                height = width;
                width = tmp;
            case 180:
                break;
            // Any other angle, including 0 and negative values, throws.
            default:
                throw new IllegalArgumentException("rotation on " + rotation + " degrees is not implemented.");
        }
        writeWidth(width, height, out, useMinHeight);
    }

    /**
     * the offset of an element must be changed when rotation is applied
     *
     * @param width the width in the internal measurement before the rotation of 90 or 270 degrees
     * @param height the height in the internal measurement before the rotation of 90 or 270 degrees
     * @param rotation the rotation in clockwise degrees: allowed values are 90, 180 and 270
     * @param out the output
     */
    private static void writeRotatedOffset(int x, int y, int rotation, OutputBuffer out, int width, int height) {
        // A quarter turn about the center moves the visible box, so the offset is shifted by half
        // the width/height difference; e.g. width 300 and height 100 add 100 to x and subtract 100
        // from y. The 90/270 cases fall through to 180, which needs no shift.
        switch (rotation) {
            case 90:
            case 270:
                x += (width - height) / 2;
                y -= (width - height) / 2;
            case 180:
                break;
            default:
                throw new IllegalArgumentException("rotation on " + rotation + " degrees is not implemented.");
        }
        writeLeftTop(x, y, out);
    }

    private static String toCssColor(int color) {
        int alpha = ColorUtils.getAlpha(color);
        // An opaque color (alpha 0xFF) becomes "#RRGGBB"; any other alpha goes through rgbaColor.
        return alpha == 0xFF ? hexColor(color, alpha) : rgbaColor(color, alpha);
    }

    /**
     * Indexed by the paragraph alignment code; index 0 is never written because writeParagraph
     * skips alignment 0.
     */
    private static final String[] textAlignNames =
        {"none", "left", "center", "right", "justify"};

    /**
     * Every plain declaration has the form "type:value;" followed by a new line.
     */
    private static void writeProperty(String type, String value, OutputBuffer out) {
        out.writeString(type);
        out.write(':');
        out.writeString(value);
        out.write(';');
        HtmlExporter.writeNewLine(out);
    }

    /**
     * The alpha byte is placed before red only when the color is not opaque, giving "#AARRGGBB";
     * for alpha 255 the result is "#RRGGBB".
     */
    private static String hexColor(int color, int alpha) {
        int b = ColorUtils.getBlue(color);
        int g = ColorUtils.getGreen(color);
        int r = ColorUtils.getRed(color);
        StringBuilder builder = new StringBuilder(7);
        builder.append('#');
        if (alpha != 255) {
            appendHexByte(alpha, builder);
        }
        appendHexByte(r, builder);
        appendHexByte(g, builder);
        appendHexByte(b, builder);
        return builder.toString();
    }

    private static String rgbaColor(int color, int alpha) {
        int b = ColorUtils.getBlue(color);
        int g = ColorUtils.getGreen(color);
        int r = ColorUtils.getRed(color);

        StringBuilder builder = new StringBuilder();
        // Alpha 255 gives "rgb(r,g,b)"; otherwise the alpha fraction is added as a fourth
        // component.
        if (alpha == 255) {
            builder.append("rgb(");
        } else {
            builder.append("rgba(");
        }
        builder.append(r);
        builder.append(',');
        builder.append(g);
        builder.append(',');
        builder.append(b);
        if (alpha != 255) {
            // Example: alpha 128 gives 128/255, about 0.502, which the "#.#" pattern rounds to one
            // fraction digit.
            float a = (float) alpha / 255;
            String string = new DecimalFormat("#.#").format(a);
            builder.append(',');
            // DecimalFormat uses the default locale, so a comma decimal separator is turned into
            // the dot CSS needs.
            builder.append(string.replaceAll(",", "."));
        }
        builder.append(')');

        return builder.toString();
    }

    private static void appendHexByte(int value, StringBuilder builder) {
        // Values above 255 are written as "00"; otherwise the high and low nibbles become two
        // uppercase hex digits, e.g. 200 gives "C8".
        if (value > 255) {
            builder.append("00");
        } else {
            int hi = (value >> 4) & 15;
            int lo = value & 15;
            appendHexDigit(hi, builder);
            appendHexDigit(lo, builder);
        }
    }

    private static void appendHexDigit(int hex, StringBuilder builder) {
        char c;
        if (hex < 10) {
            c = (char)('0' + hex);
        } else {
            // Digits 10 to 15 map to 'A' to 'F'.
            c = (char)(hex + 'A' - 10);
        }
        builder.append(c);
    }

    /**
     * The value goes through writeTwips, so bIsEven chooses pixels (divided by 15) or points
     * (divided by 20), and bFlush controls whether a new line follows the semicolon.
     */
    static void writeIntProperty(OutputBuffer out, String sName, int i, int tXDiv, boolean bIsEven, boolean bFlush) {
        out.writeString(sName);
        out.write(':');
        writeTwips(i, tXDiv, bIsEven, out);
        out.write(';');
        if (bFlush) {
            HtmlExporter.writeNewLine(out);
        }
    }

    /**
     * Writes the int unchanged; callers convert to pixels first where needed.
     */
    static void writeIntProperty(String sName, int value, boolean bPx, OutputBuffer out, boolean bFlush) {
        out.writeString(sName);
        out.write(':');
        out.writeIntAsString(value);
        if (bPx) {
            out.write(Units.PIXEL_SUFFIX);
        }
        out.write(';');
        if (bFlush) {
            HtmlExporter.writeNewLine(out);
        }
    }

    /**
     * bSlash puts " /" between values, which is the CSS elliptical radius syntax: {4, 2} with
     * bSlash gives "4px /2px". The line break is always written.
     */
    static void writeIntListProperty(String sName, int[] iA, boolean bPx, OutputBuffer out, boolean bSlash) {
        out.writeString(sName);
        out.write(':');
        boolean bFirst = true;
        for (int i = 0; i < iA.length; i++) {
            if (!bFirst) {
                out.write(' ');
                if (bSlash) {
                    out.write('/');
                }
            }
            out.writeIntAsString(iA[i]);
            if (bPx) {
                out.write(Units.PIXEL_SUFFIX);
            }
            bFirst = false;
        }
        out.write(';');
        HtmlExporter.writeNewLine(out);
    }

    private static void writeTwips(int twips, int tXDiv, boolean px, OutputBuffer out) {
        // Example: 300 with px gives 20.0 followed by the pixel suffix; 240 without px gives 12.0
        // followed by "pt".
        double dPts = twips / (px ? 15. : 20.);
        out.writeDoubleAsString(dPts, tXDiv, true);
        out.write(px ? Units.PIXEL_SUFFIX : ptUnitBytes);
    }

    static void writePercentProperty(OutputBuffer out, String name, double d) {
        out.write(ReportHelper.getBytes(name));
        out.write(':');
        // The fraction is scaled to percent and truncated, e.g. 1.5 gives "150%" and 1.255 gives
        // "125%".
        out.writeIntAsString((int)(d * 100));
        out.write(percentChar);
        out.write(';');
        HtmlExporter.writeNewLine(out);
    }

    private static void writeShadow(String type, int x, int y, int blur, int spread, String color, int shadowStyle, OutputBuffer out) {
        // Style 2 mirrors the offset horizontally, 3 in both directions and 4 vertically; any
        // other value keeps the positive offsets.
        switch (shadowStyle) {
            case 2:
                x = -x;
                break;
            case 3:
                x = -x;
                y = -y;
                break;
            case 4:
                y = -y;
                break;
        }

        out.write(ReportHelper.getBytes(type));
        out.write(':');
        // The value is written as " xpx ypx blurpx color", so the declaration reads e.g.
        // "box-shadow: 3px 3px 7px rgba(0,0,0,1);".
        writeTransform(x, y, blur, color, out);
        out.write(';');
        HtmlExporter.writeNewLine(out);
    }

    private static String rgbaString(int color) {
        int alpha = ColorUtils.getAlpha(color);
        int b = ColorUtils.getBlue(color);
        int g = ColorUtils.getGreen(color);
        int r = ColorUtils.getRed(color);
        StringBuilder sb = new StringBuilder();
        sb.append("rgba(");
        sb.append(String.valueOf(r));
        sb.append(',');
        sb.append(String.valueOf(g));
        sb.append(',');
        sb.append(String.valueOf(b));
        sb.append(',');
        // Locale.US keeps a dot as separator, and at most two fraction digits are kept, e.g. alpha
        // 128 gives "0.5" and alpha 255 gives "1".
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(2);
        sb.append(String.valueOf(format.format((float)alpha / 255F)));
        sb.append(')');
        return sb.toString();
    }

    /**
     * Alpha is ignored; the result is always "rgb(r,g,b)".
     */
    private static String rgbString(int color) {
        int b = ColorUtils.getBlue(color);
        int g = ColorUtils.getGreen(color);
        int r = ColorUtils.getRed(color);
        StringBuilder sb = new StringBuilder();
        sb.append("rgb(");
        sb.append(String.valueOf(r));
        sb.append(',');
        sb.append(String.valueOf(g));
        sb.append(',');
        sb.append(String.valueOf(b));
        sb.append(')');
        return sb.toString();
    }

    public static void writeParagraph(ParagraphStyle style, OutputBuffer out) {
        int firstLineIndent = style.getFirstLineIndent();
        // Each spacing value is written only when non-zero; space before and after go out as left
        // and right padding.
        if (firstLineIndent != 0) {
            writeIntProperty("text-indent", Units.toPixels(firstLineIndent), true, out, true);
        }

        int spaceBefore = style.getSpaceBefore();
        if (spaceBefore != 0) {
            writeIntProperty("padding-left", Units.toPixels(spaceBefore), true, out, true);
        }
        int spaceAfter = style.getSpaceAfter();
        if (spaceAfter != 0) {
            writeIntProperty("padding-right", Units.toPixels(spaceAfter), true, out, true);
        }
        // Type 1 is a line-height factor written as a percentage, type 2 a fixed line height in
        // pixels; other types write no line-height.
        switch (style.getLineSpacingType()) {
            case 1:
                double lineSpacingFactor = style.getLineSpacingFactor();
                // Factors that round to 1 are written as they are, others are scaled by 1.2; e.g.
                // 1.3 gives 130%, while 2.0 becomes 2.4 and gives 240%.
                if (Math.round(lineSpacingFactor) != 1) {
                    lineSpacingFactor = style.getLineSpacingFactor() * 1.2;
                }
                writePercentProperty(out, "line-height", lineSpacingFactor);
                break;
            case 2:
                writeIntProperty("line-height", Units.toPixels(style.getLineSpacing()), true, out, true);
                break;
        }

        int alighment = style.getAlignment();
        if (alighment != 0) {
            // The alignment code indexes textAlignNames, so 1 to 4 give left, center, right and
            // justify.
            writeProperty("text-align", textAlignNames[alighment], out);
        }
    }

    public static void writeNoWrap(OutputBuffer out) {
        writeProperty("white-space", "nowrap", out);
        // Closes the current rule, so this must be the last declaration written into a rule opened
        // with openRule.
        out.write('}');
    }

    public static void writeFont(FontKey fontKey, OutputBuffer out) {
        BaseFont2 font = fontKey.getFont();
        writeProperty("font-family", font.getName(), out);
        // Font size goes through writeTwips as points, so a size of 240 is divided by 20 to give
        // 12 followed by "pt".
        writeIntProperty(out, "font-size", font.getSize(), 1, false, true);
        if (fontKey.isBold()) {
            writeProperty("font-weight", "bold", out);
        }
        if (fontKey.isItalic()) {
            writeProperty("font-style", "italic", out);
        }
        // Underline and strike-through are combined into one text-decoration value because a
        // second declaration would replace the first.
        if (fontKey.isUnderline()) {
            if (fontKey.isStrikethrough()) {
                writeProperty("text-decoration", "underline line-through", out);
            } else {
                writeProperty("text-decoration", "underline", out);
            }
        } else if (fontKey.isStrikethrough()) {
            writeProperty("text-decoration", "line-through", out);
        }
        writeProperty("color", rgbString(fontKey.getSize()), out);
    }

    /**
     * Use CSS to rotate the element with the given value.
     *
     * @param rotation the rotation value in degree.
     * @param out the output
     */
    public static void writeCssRotation(int rotation, OutputBuffer out) {
        if (rotation != 0) {
            String rotate = null;
            // The CSS angle has the opposite sign of the report angle: 270 and -90 become 90deg
            // and 90 becomes -90deg.
            switch (rotation) {
                case -90:
                case 270:
                    rotate = "(90deg)";
                    break;
                case 90:
                    rotate = "(-90deg)";
                    break;
                case 180:
                    rotate = "(180deg)";
                    break;
                default:
                    ReportHelper.warn("the rotation of " + rotation
                        + "degrees is not supported;\n"
                        + "Only 0, 90, 180 and 270 degrees are allowed");
                    break;
            }
            // The same transform is repeated with each vendor prefix, all from the same rotate
            // string.
            writeProperty("transform", "rotate" + rotate, out);
            writeProperty("-webkit-transform", "rotate" + rotate, out);
            writeProperty("-moz-transform", "rotate" + rotate, out);
            writeProperty("-o-transform", "rotate" + rotate, out);
            writeProperty("-ms-transform", "rotate" + rotate, out);
        }
    }

    public static void writeIeRotationFilter(int rotation, OutputBuffer out) {
        if (rotation != 0) {
            String rotate = null;
            // Uses the same angle mapping as writeCssRotation, expressed as BasicImage
            // quarter-turn counts.
            switch (rotation) {
                case -90:
                case 270:
                    rotate = "(rotation=1)";
                    break;
                case 90:
                    rotate = "(rotation=3)";
                    break;
                case 180:
                    rotate = "(rotation=2)";
                    break;
                default:
                    ReportHelper.warn("the rotation of " + rotation
                        + "degrees is not supported;\n"
                        + "Only 0, 90, 180 and 270 degrees are allowed");
                    break;
            }
            // The type includes "filter: progid" so that writeProperty's colon joins it to the
            // filter name, giving "filter:
            // progid:DXImageTransform.Microsoft.BasicImage(rotation=n);".
            writeProperty("filter: progid", "DXImageTransform.Microsoft.BasicImage" + rotate, out);
        }
    }

    public static void writePosition(ElementKey key, OutputBuffer out) {
        // Writes the plain offset with no rotation correction; writeRotatedPosition adjusts it for
        // rotated elements.
        writeLeftTop(key.getOffsetX(), key.getOffsetY(), out);
    }

    /**
     * Height handling is left to writeMinHeight, where bMinHeight chooses a growable or a fixed
     * height.
     */
    static void writeWidth(int width, int height, OutputBuffer out, boolean bMinHeight) {
        writeIntProperty("width", Units.toPixels(width), true, out, true);
        writeMinHeight(height, out, bMinHeight);
    }

    static void writeLeftTop(int left, int top, OutputBuffer out) {
        left = Units.toPixels(left);
        top = Units.toPixels(top);
        // The horizontal offset is written as "left" and the vertical one as "margin-top".
        writeIntProperty("left", left, true, out, true);
        writeIntProperty("margin-top", top, true, out, true);
    }

    private static void writeColor(int color, String style, OutputBuffer out) {
        // -1 marks a missing color and is written as the keyword transparent.
        if (color != -1) {
            writeProperty(style, toCssColor(color), out);
        } else {
            writeProperty(style, "transparent", out);
        }
    }

    public static void writeHeight(int height, OutputBuffer out, boolean visible) {
        // Converts to pixels and writes a fixed height; the visible flag does not change the
        // output.
        writeIntProperty("height", Units.toPixels(height), true, out, true);
    }

    /**
     * Writes an IE gradient filter that uses the same color for start and end.
     */
    public static void writeGradientFilter(int fromColor, int toColor, OutputBuffer out) {
        String from = hexColor(fromColor, toColor);
        // Start and end color use the same string; no new line follows the closing semicolon.
        out.writeString("filter: progid:DXImageTransform.Microsoft.gradient(startColorstr=");
        out.writeString(from);
        out.writeString(",endColorstr=");
        out.writeString(from);
        out.writeString(");");
    }

    public static void writeDimension(Dimension size, OutputBuffer out) {
        // Adding 0.5 before truncating rounds non-negative sizes to the nearest int, e.g. 10.5
        // gives 11 and 10.4 gives 10.
        int width = (int)(size.getWidth() + 0.5);
        int height = (int)(size.getHeight() + 0.5);

        out.writeString("display:inline-block;");
        HtmlExporter.writeNewLine(out);

        writeIntProperty("width", Units.toPixels(width), true, out, true);
        writeIntProperty("height", Units.toPixels(height), true, out, true);
        // No new line follows this last declaration.
        out.writeString("text-align:center;");
    }

    private static void writeTransform(int x, int y, int blur, String color, OutputBuffer out) {
        // Each part is preceded by a space, so the value directly after the property's colon
        // begins with a space.
        out.write(' ');
        out.writeIntAsString(x);
        out.write(Units.PIXEL_SUFFIX);

        out.write(' ');
        out.writeIntAsString(y);
        out.write(Units.PIXEL_SUFFIX);

        out.write(' ');
        out.writeIntAsString(blur);
        out.write(Units.PIXEL_SUFFIX);

        out.write(' ');
        out.writeString(color);
    }

    static void writeMinHeight(int height, OutputBuffer out, boolean bMinHeight) {
        // True lets the element grow past the given height; false fixes the height and hides
        // overflow.
        if (bMinHeight) {
            writeIntProperty("min-height", Units.toPixels(height), true, out, true);
        } else {
            writeIntProperty("height", Units.toPixels(height), true, out, true);
            writeProperty("overflow", "hidden", out);
        }
    }

    /**
     * open a new css rule. Don't forget to close the rule again.
     * e.g.
     * <tt>out.write('}');</tt>
     */
    public static void openRule(String type1, String type2, OutputBuffer out) {
        HtmlExporter.writeNewLine(out);
        // With a null type1 only ".type2{" is written; otherwise the two classes are chained as
        // ".type1.type2{", which matches elements carrying both classes.
        if (type1 != null) {
            out.write('.');
            out.writeString(type1);
        }
        out.write('.');
        out.writeString(type2);
        out.write('{');
        HtmlExporter.writeNewLine(out);
    }

}
