package com.inet.report.odf.util;

import static com.inet.report.odf.util.OdfConstants.CENTIMETER_UNIT;
import static com.inet.report.odf.util.OdfConstants.PERCENT_UNIT;
import static com.inet.report.odf.util.OdfConstants.POINT_UNIT;

import com.inet.report.biff.OutputBuffer;

import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * Static helpers that turn pixel values into fifteenth units, centimetre, point and percent
 * strings, and that pack and blend colors with red in the low byte.
 */
public final class OdfUnits
{
    /**
     * Sums s[n1] up to but not including s[n2]. A null or empty array gives 0 whatever the range;
     * otherwise both bounds must lie inside the array. n1 >= n2 gives 0, and large sums wrap
     * around as int.
     */
    public static int sumRange(int[] s, int n1, int n2)
    {
        if ((s == null) || (s.length == 0))
        {
            return 0;
        }
        int sum = 0;
        for (int i = n1; i < n2; i++)
        {
            sum += s[i];
        }
        return sum;
    }

    /**
     * Doubles each apostrophe, then wraps the name in single quotes if it holds a space, dot or
     * apostrophe, e.g. O'Neil Sans -> 'O''Neil Sans'. A name without these is returned as is. A
     * null name throws.
     */
    public static String quoteIfNeeded(String name)
    {
        boolean hasSpaces = false;
        for (int i = name.length() - 1; i >= 0; i--)
        {
            // The apostrophe case falls through on purpose, so it also sets hasSpaces.
            switch (name.charAt(i))
            {
                case '\'':
                    // The scan runs from the end, so the quote inserted at i only shifts
                    // characters that have already been visited.
                    name = name.substring(0, i) + "'" + name.substring(i);
                case ' ':
                case '.':
                    hasSpaces = true;
                default:
                    // nothing to do
            }
        }
        return hasSpaces ? "'" + name + "'" : name;
    }

    /**
     * getMatrix fills scaleX, shearY, shearX, scaleY, translateX, translateY. The first four are
     * written unitless and rounded; the translations are scaled by 15/567 and get "cm", e.g.
     * translateX 567 -> "15.0cm".
     */
    public static String toSvgMatrix(AffineTransform at)
    {
        StringBuilder sb = new StringBuilder();
        double[] m = new double[6];
        at.getMatrix(m);

        for (int i = 0; i < m.length; i++)
        {
            double val = m[i];
            if (i < 4)
            {
                sb.append(formatRounded(val));
            }
            else
            {
                if (val != 0)
                {
                    val = toFifteenthUnit(val);
                }
                sb.append(toCentimeters(val));
            }

            if (i < m.length - 1)
            {
                sb.append(" ");
            }
        }
        return "matrix(" + sb.toString() + ")";
    }

    /**
     * Math.rint sends exact ties to the even neighbour, e.g. 1.23456 -> 1.235.
     */
    public static double roundToThousandth(double value)
    {
        return Math.rint(value * 1000) / 1000;
    }

    public static String getValue(int number)
    {
        return String.valueOf(number);
    }

    /**
    * Rounds the input <code>inValue</code> to three decimal places and returns
    * it as a <code>String</code>. This function should be used everywhere where
    * a <em>float</em> or a <em>double</em> is used when generating the
    * spreadsheet.
    * 
    * @param inValue The value to round.
    * @return The value as <code>String</code>.
    */
    public static String formatRounded(double inValue)
    {
        return String.valueOf(roundToThousandth(inValue));
    }

    /**
     * Rounds the input <code>inValue</code> to three decimal places and returns
     * it as a <code>String</code>. This function should be used everywhere
     * where a <em>float</em> is used when generating the spreadsheet.
     * 
     * @param inValue The value to round.
     * @return The value as <code>String</code>.
     */
    public static String formatRounded(float inValue)
    {
        return formatRounded((double) inValue);
    }

    /**
     * Converts the input <code>inValue</code> to <code>String</code> without
     * any rounding.
     * 
     * @param inValue The value to convert.
     * @return The value as <code>String</code>.
     */
    public static String formatExact(double inValue)
    {
        return String.valueOf(inValue);
    }

    /**
     * Only rounds and appends the unit, with no scaling, e.g. 2.5 -> "2.5cm".
     */
    public static String toCentimeters(double inPixels)
    {
        return formatRounded(inPixels) + CENTIMETER_UNIT;
    }

    public static String toCentimeters(float inPixels)
    {
        return toCentimeters((double) inPixels);
    }

    /**
     * Divides by 567 before rounding, e.g. 1134 -> "2.0cm".
     */
    public static String toCentimeters2(float inUnits)
    {
        inUnits = toBaseUnit(inUnits);
        return roundToThousandth(inUnits) + CENTIMETER_UNIT;
    }

    /**
     * Returns a String of the value of <code>inUnits</code> with unit type
     * centimeter. The input <code>inUnits</code> should be in fifteenth units.
     */
    public static String toCentimetersFromUnits(double inUnits)
    {
        // Scales by 15/567, e.g. 567 -> "15.0cm".
        inUnits = toFifteenthUnit(inUnits);
        return roundToThousandth(inUnits) + CENTIMETER_UNIT;
    }

    /**
     * Returns a String of the value of <code>inUnits</code> with unit type
     * centimeter. The input <code>inUnits</code> should be in fifteenth units.
     */
    public static String toCentimetersFromUnits(float inUnits)
    {
        return toCentimetersFromUnits((double) inUnits);
    }

    public static float roundToThousandth(float value)
    {
        return (float) roundToThousandth((double) value);
    }

    /**
     * Rounds after scaling by 1000, then the cast truncates toward zero, e.g. 1.2347 -> "1234".
     * Values past the int range saturate at Integer.MAX_VALUE or MIN_VALUE.
     */
    public static String toThousandthsInt(double inValue)
    {
        inValue = roundToThousandth(inValue * 1000);
        return String.valueOf((int) inValue);
    }

    public static String toPoints(float inValue)
    {
        // Whole values drop the ".0", e.g. 12f -> "12pt" while 10.5f -> "10.5pt".
        if (inValue == (int) inValue)
        {
            return ((int) inValue) + POINT_UNIT;
        }
        return inValue + POINT_UNIT;
    }

    public static String toPercent(int inValue)
    {
        return String.valueOf(inValue) + PERCENT_UNIT;
    }

    /**
     * Returns the value with the percent unit appended.
     * 
     * @param inValue The percentage value to be converted.
     * @return The value converted as a percent unit.
     */
    public static String toPercent(float inValue)
    {
        return String.valueOf(inValue) + PERCENT_UNIT;
    }

    /**
     * Converts a color value to its hexadecimal representation. The lowest byte
     * is written first.
     * 
     * @param color Color value with red in the lowest byte.
     * @return The color in hexadecimal format (e.g. 0x0000FF returns #FF0000).
     */
    public static String toHexColor(int color)
    {
        int b = (color & 0xff);
        int g = (color & 0xff00) >> 8;
        int r = (color & 0xff0000) >> 16;
        // Seven bytes: '#' plus two hex digits for each channel. Bits above the lowest 24, such as
        // alpha, are ignored.
        OutputBuffer buff = new OutputBuffer(7);
        buff.writeByte('#');
        buff.writeByteAsHexString(b);
        buff.writeByteAsHexString(g);
        buff.writeByteAsHexString(r);
        // This String constructor maps each byte to one char with a zero high byte, which is
        // enough for the ASCII written here.
        return new String(buff.toByteArray(), 0);
    }

    /**
     * Packs red into the low byte and blue into bits 16-23, the layout read by toHexColor and
     * blendColors. Alpha is dropped, e.g. pure red -> 0xFF.
     */
    public static int toRgbInt(Color color)
    {
        int b = color.getBlue();
        int g = color.getGreen();
        int r = color.getRed();
        return r + (g << 8) + (b << 16);
    }

    /**
     * Returns the opacity of a given color value whose highest byte holds the
     * transparency of the color.
     * 
     * @param color Color value with the transparency in the highest byte.
     * @return The color's opacity between 0 and 1.
     */
    public static float alphaFraction(int color)
    {
        // The high byte holds transparency, so it is inverted: 0x00 gives 1.0 (opaque) and 0xFF
        // gives 0.0. The mask removes the sign extension of the shift.
        return ((~(color >> 24)) & 0xff) / 255f;
    }

    /**
     * Combines two colors passed in <em>ARGB</em> format (e.g. standard color
     * and a color with opacity) and returns the <em>ARGB</em> value that
     * represents the result.
     * 
     * @param underColor Bottom color value passed in <em>ARGB</em> format.
     * @param overColor Color value passed in <em>ARGB</em> format.
     * @return The resulting color value.
     */
    public static int blendColors(int underColor, int overColor)
    {
        // 0xffffffff counts as fully transparent, so the other color is returned unchanged.
        // Otherwise each channel is composited "over" and weighted by both opacities.
        if (overColor == 0xffffffff)
        {
            return underColor;
        }
        if (underColor == 0xffffffff)
        {
            return overColor;
        }

        float alpha1 = alphaFraction(underColor);
        float alpha2 = alphaFraction(overColor);
        float alpha = alpha2 + alpha1 * (1 - alpha2);

        int red = Math.round(((overColor & 0xff) * alpha2 + (underColor & 0xff)
                * alpha1 * (1 - alpha2))
                / alpha);
        int green =
                Math.round((((overColor & 0xff00) >> 8) * alpha2
                        + ((underColor & 0xff00) >> 8) * alpha1 * (1 - alpha2))
                        / alpha);
        int blue =
                Math.round((((overColor & 0xff0000) >> 16) * alpha2
                        + ((underColor & 0xff0000) >> 16) * alpha1
                        * (1 - alpha2))
                        / alpha);
        // Converts the combined opacity back to transparency for the high byte, e.g. alpha 1.0 ->
        // 0.
        int av = Math.round((1 - alpha) * 255);

        return red + (green << 8) + (blue << 16) + (av << 24);
    }

    /**
     * Converts <code>pixels</code> to an equivalent value in base unit.
     * 
     * @param pixels Value in pixels.
     * @return The value converted.
     */
    public static double toBaseUnit(double pixels)
    {
        // 567 pixels make one base unit.
        return pixels / 567.0;
    }

    /**
     * Converts <code>pixels</code> to an equivalent value in base unit.
     * 
     * @param pixels Value in pixels.
     * @return The value converted.
     */
    public static float toBaseUnit(float pixels)
    {
        return (float) toBaseUnit((double) pixels);
    }

    /**
     * Converts <code>pixels</code> to an equivalent value in fifteenth units.
     * 
     * @param pixels Value in pixels.
     * @return The value converted.
     */
    public static double toFifteenthUnit(double pixels)
    {
        return pixels * 15.0 / 567.0;
    }

    /**
     * Converts <code>pixels</code> to an equivalent value in fifteenth units.
     * 
     * @param pixels Value in pixels.
     * @return The value converted.
     */
    public static float toFifteenthUnit(float pixels)
    {
        return (float) toFifteenthUnit((double) pixels);
    }

    /**
     * Converts <code>fifteenthUnits</code> to their equivalent value in pixels.
     * 
     * @param fifteenthUnits The value to convert.
     * @return Value in pixels.
     */
    public static double fromFifteenthUnit(double fifteenthUnits)
    {
        return fifteenthUnits * 567.0 / 15.0;
    }

    /**
     * Converts <code>fifteenthUnits</code> to their equivalent value in pixels.
     * 
     * @param fifteenthUnits The value to convert.
     * @return Value in pixels.
     */
    public static float fromFifteenthUnit(float fifteenthUnits)
    {
        return (float) fromFifteenthUnit((double) fifteenthUnits);
    }

    /**
     * Adding 0.5 before truncating rounds half up for non-negative inputs only; negative results
     * truncate toward zero. Example: 1.0 -> 567.
     */
    public static int toRoundedUnits(double inValue)
    {
        inValue = inValue * 567 + 0.5;
        return (int) inValue;
    }

    public static int toRoundedUnits(float inValue)
    {
        return toRoundedUnits((double) inValue);
    }

    public static double pointsToCentimeters(double inValue)
    {
        // 72 points per inch and 2.54 cm per inch, e.g. 72 -> 2.54.
        return inValue * 2.54 / 72;
    }

    public static double fifteenthsToTwentieths(double inFifteenths)
    {
        // Multiplies by 0.75, e.g. 20 -> 15.
        return inFifteenths * 15.0 / 20.0;
    }

    public static float fifteenthsToTwentieths(float inFifteenths)
    {
        return (float) fifteenthsToTwentieths((double) inFifteenths);
    }

    public static float pointsToCentimeters(float inValue)
    {
        return (float) pointsToCentimeters((double) inValue);
    }

    /**
     * Same as <code>toCentimeters2(float inUnits)</code>.
     */
    public static String toCentimeters3(float inUnits)
    {
        inUnits = toBaseUnit(inUnits);
        return roundToThousandth(inUnits) + CENTIMETER_UNIT;
    }

    /**
     * Divides <code>value</code> by 15.
     * 
     * @param value The value to divide
     * @return <code>value/15</code>
     */
    public static float divideByFifteen(float value)
    {
        return value / 15f;
    }

    /**
     * Converts pixels to an equivalent value in fifteenth units.
     * 
     * @param pxls Number of pixels.
     * @return The value converted to integer.
     */
    public static int toFifteenths(double pxls)
    {
        // Truncates toward zero, e.g. 1.5 -> 22.
        return (int) (pxls * 15);
    }

    /**
     * Converts pixels to an equivalent value in fifteenth units.
     * 
     * @param pxls Number of pixels.
     * @return The value converted to integer.
     */
    public static int toFifteenths(float pxls)
    {
        return toFifteenths((double) pxls);
    }

}
