package com.inet.report.biff;

/**
 * Converter between the default unit, twips and the legacy unit.
 */
public class UnitConverter {
    /**
     * Converts from the default unit to twips.
     * @param v Value in the default unit.
     * @return Value in twips.
     */
    public static int toTwips(double v) {
        // Multiplies by 20 and truncates toward zero, so 1.99 gives 39, not 40.
        return (int) (v * 20);
    }

    /**
     * Converts from the default unit to the legacy unit.
     * @param v Value in the default unit.
     * @return Value in the legacy unit.
     */
    public static int toLegacyUnits(double v) {
        // Multiplies by 15 and truncates, so 2.5 gives 37.
        return (int) (v * 15);
    }

    /**
     * Converts from twips to the default unit.
     * @param v Value in twips.
     * @return Value in the default unit.
     */
    public static double fromTwips(int v) {
        // Uses floating-point division, so 30 twips gives 1.5.
        return v / 20.;
    }

    /**
     * Converts from the legacy unit to the default unit.
     * @param v Value in the legacy unit.
     * @return Value in the default unit.
     */
    public static double fromLegacyUnits(int v) {
        // Uses floating-point division, so 20 gives about 1.333.
        return v / 15.;
    }
}
