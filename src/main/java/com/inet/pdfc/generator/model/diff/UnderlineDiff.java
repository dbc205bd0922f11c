package com.inet.pdfc.generator.model.diff;

public class UnderlineDiff extends AttributeDifference<Boolean> {


    /**
     * 
     * @param left whether the left element is underlined
     * @param right whether the right element is underlined
     */
    public UnderlineDiff(boolean left, boolean right) {
        // Left underlined means the underline was removed; otherwise it counts as new.
        super(TYPE.UNDERLINE, left, right, left ? "PostDiff.UnderlineRemoved" : "PostDiff.UnderlineNew");
    }



}
