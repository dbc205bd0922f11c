package com.inet.pdfc.generator.model.diff;

public class UnderlineLengthDiff extends AttributeDifference<Double> {

    /**
     * @param left the underline length on the left side
     * @param right the underline length on the right side
     */
    public UnderlineLengthDiff(double left, double right) {
        // One fixed message key serves every pair of lengths, unlike UnderlineDiff.
        super(TYPE.UNDERLINE_LENGTH, left, right, "module.lines.diff.underlineLength");
    }

}
