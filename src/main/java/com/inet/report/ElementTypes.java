/*
 * Names integer type codes as constants whose names repeat their values, together with
 * rangeBounds, a flat ascending list of inclusive lower and upper bounds where each even index
 * starts a pair and the next odd index ends it. Every TYPE constant declared here falls inside one
 * of those pairs, so membership of a code can be checked by walking rangeBounds two entries at a
 * time.
 */
package com.inet.report;

/**
 * Holds only constants, so classes that implement this interface can use them without qualifying
 * the name.
 */
public interface ElementTypes
{
    /**
     * The values 0 and 1 together make up the first rangeBounds pair, 0..1.
     */
    public static final int TYPE_0 = 0;

    public static final int TYPE_1 = 1;

    /**
     * 3 opens the pair 3..30, which also covers TYPE_4 through TYPE_21, TYPE_25 and TYPE_30.
     */
    public static final int TYPE_3 = 3;

    public static final int TYPE_4 = 4;

    public static final int TYPE_5 = 5;

    public static final int TYPE_6 = 6;

    public static final int TYPE_7 = 7;

    public static final int TYPE_8 = 8;

    public static final int TYPE_9 = 9;

    public static final int TYPE_10 = 10;

    public static final int TYPE_11 = 11;

    public static final int TYPE_12 = 12;

    public static final int TYPE_13 = 13;

    public static final int TYPE_14 = 14;

    public static final int TYPE_15 = 15;

    public static final int TYPE_16 = 16;

    public static final int TYPE_17 = 17;

    public static final int TYPE_18 = 18;

    public static final int TYPE_19 = 19;

    public static final int TYPE_20 = 20;

    public static final int TYPE_21 = 21;

    public static final int TYPE_25 = 25;

    public static final int TYPE_30 = 30;

    /**
     * 34 lies in the pair 33..43, together with TYPE_37 through TYPE_43.
     */
    public static final int TYPE_34 = 34;

    public static final int TYPE_37 = 37;

    public static final int TYPE_38 = 38;

    public static final int TYPE_39 = 39;

    public static final int TYPE_40 = 40;

    public static final int TYPE_41 = 41;

    public static final int TYPE_42 = 42;

    public static final int TYPE_43 = 43;

    public static final int TYPE_49 = 49;

    public static final int TYPE_60 = 60;

    public static final int TYPE_61 = 61;

    public static final int TYPE_62 = 62;

    public static final int TYPE_64 = 64;

    public static final int TYPE_66 = 66;

    public static final int TYPE_67 = 67;

    public static final int TYPE_85 = 85;

    public static final int TYPE_93 = 93;

    public static final int TYPE_95 = 95;

    /**
     * The values 125 through 133 all fall in the single pair 125..137.
     */
    public static final int TYPE_125 = 125;

    public static final int TYPE_126 = 126;

    public static final int TYPE_128 = 128;

    public static final int TYPE_129 = 129;

    public static final int TYPE_130 = 130;

    public static final int TYPE_131 = 131;

    public static final int TYPE_132 = 132;

    public static final int TYPE_133 = 133;

    public static final int TYPE_140 = 140;

    public static final int TYPE_141 = 141;

    public static final int TYPE_146 = 146;

    public static final int TYPE_147 = 147;

    public static final int TYPE_156 = 156;

    /**
     * 161 is the upper bound of the pair 152..161, which also holds TYPE_156.
     */
    public static final int TYPE_161 = 161;

    public static final int TYPE_190 = 190;

    public static final int TYPE_193 = 193;

    public static final int TYPE_215 = 215;

    public static final int TYPE_218 = 218;

    public static final int TYPE_224 = 224;

    public static final int TYPE_225 = 225;

    public static final int TYPE_226 = 226;

    public static final int TYPE_229 = 229;

    public static final int TYPE_235 = 235;

    public static final int TYPE_236 = 236;

    public static final int TYPE_237 = 237;

    public static final int TYPE_252 = 252;

    public static final int TYPE_253 = 253;

    public static final int TYPE_255 = 255;

    /**
     * 317 forms a one-value pair, 317..317, because its lower and upper bounds are equal.
     */
    public static final int TYPE_317 = 317;

    public static final int TYPE_352 = 352;

    public static final int TYPE_353 = 353;

    public static final int TYPE_431 = 431;

    public static final int TYPE_439 = 439;

    public static final int TYPE_440 = 440;

    /**
     * 444 closes the pair 442..444, and the final rangeBounds pair, 2064..2064, has no named
     * constant in this interface.
     */
    public static final int TYPE_444 = 444;

    /**
     * Pairs of inclusive lower and upper bounds.
     */
    public static final int[] rangeBounds = { 0, 1, 3, 30, 33, 43, 47, 47, 49, 49, 51, 51, 54, 54, 60, 62, 64, 67,
            77, 77, 80, 82, 85, 85, 89, 96, 99, 99, 125, 137, 140, 141, 144, 150, 152, 161, 169, 169, 171, 171, 174,
            178, 180, 182, 184, 185, 188, 190, 193, 195, 197, 198, 205, 205, 208, 211, 213, 215, 218, 218, 220, 227,
            229, 229, 234, 237, 240, 242, 246, 249, 251, 253, 255, 256, 259, 259, 290, 290, 317, 317, 352, 354, 421,
            421, 425, 427, 429, 431, 433, 434, 437, 440, 442, 444, 446, 446, 2064, 2064 };

}
