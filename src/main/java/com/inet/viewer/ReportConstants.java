package com.inet.viewer;

/**
 * these are the contants for the generation exceptions
 */

public interface ReportConstants
{
    /**
     * the constant number
     */
    static final int CODE_0 = 0;

    /**
     * the constant number
     */
    static final int CODE_1 = 1;

    /**
     * the constant number
     */
    static final int CODE_4 = 4;

    /**
     * the constant number
     */
    static final int CODE_5 = 5;

    /**
     * the constant number
     */
    static final int CODE_6 = 6;

    /**
     * the constant number
     */
    static final int CODE_10 = 10;

    /**
     * the constant number
     */
    static final int CODE_12 = 12;

    /**
     * the constant number
     */
    static final int CODE_13 = 13;

    /**
     * the constant number
     */
    static final int CODE_15 = 15;

    /**
     * the constant number
     */
    static final int CODE_16 = 16;

    /**
     * the constant number
     */
    static final int CODE_17 = 17;

    /**
     * the constant number
     */
    static final int CODE_18 = 18;

    /**
     * the constant number
     */
    static final int CODE_19 = 19;

    /**
     * the constant number
     */
    static final int CODE_20 = 20;

    /**
     * the constant number
     */
    static final int CODE_21 = 21;

    /**
     * the constant number
     */
    static final int CODE_28 = 28;

    /**
     * the constant number
     */
    static final int CODE_29 = 29;

    /**
     * the constant number
     */
    static final int CODE_30 = 30;

    /**
     * the constant number
     */
    static final int CODE_31 = 31;

    /**
     * the constant number
     */
    static final int CODE_32 = 32;

    /**
     * the constant number
     */
    static final int CODE_33 = 33;

    /**
     * the constant number
     */
    static final int CODE_34 = 34;

    /**
     * the constant number
     */
    static final int CODE_35 = 35;

    /**
     * the constant number
     */
    static final int CODE_36 = 36;

    /**
     * the constant number
     */
    static final int CODE_37 = 37;

    /**
     * the constant number
     */
    static final int CODE_38 = 38;

    /**
     * the constant number
     */
    static final int CODE_39 = 39;

    /**
     * the constant number
     */
    static final int CODE_40 = 40;

    /**
     * the constant number
     */
    static final int CODE_41 = 41;

    /**
     * the constant number
     */
    static final int CODE_42 = 42;

    /**
     * the constant number
     */
    static final int CODE_43 = 43;

    /**
     * the constant number
     */
    static final int CODE_44 = 44;

    /**
     * the constant number
     */
    static final int CODE_45 = 45;

    /**
     * the constant number
     */
    static final int CODE_46 = 46;

    /**
     * the constant number
     */
    static final int CODE_47 = 47;

    /**
     * the constant number
     */
    static final int CODE_48 = 48;

    /**
     * the constant number
     */
    static final int CODE_50 = 50;

    /**
     * the constant number
     */
    static final int CODE_51 = 51;

    /**
     * the constant number
     */
    static final int CODE_52 = 52;

    /**
     * the constant number
     */
    static final int CODE_53 = 53;

    /**
     * the constant number
     */
    static final int CODE_54 = 54;

    /**
     * the constant number
     */
    static final int CODE_78 = 78;

    /**
     * the constant number
     */
    static final int CODE_80 = 80;

    /**
     * the constant number
     */
    static final int CODE_81 = 81;

    /**
     * the constant number
     */
    static final int CODE_90 = 90;

    /**
     * the constant number
     */
    static final int CODE_91 = 91;

    /**
     * the constant number
     */
    static final int CODE_100 = 100;

    /**
     * the constant number
     */
    static final int CODE_101 = 101;

    /**
     * the constant number
     */
    static final int CODE_102 = 102;

    /**
     * the constant number
     */
    static final int CODE_103 = 103;

    /**
     * the constant number
     */
    static final int CODE_104 = 104;

    /**
     * the constant number
     */
    static final int CODE_105 = 105;

    /**
     * the constant number
     */
    static final int CODE_106 = 106;

    /**
     * the constant number
     */
    static final int CODE_107 = 107;

    /**
     * the constant number
     */
    static final int CODE_108 = 108;

    /**
     * the constant number
     */
    static final int CODE_109 = 109;

    /**
     * the constant number
     */
    static final int CODE_120 = 120;

    /**
     * the constant number
     */
    static final int CODE_121 = 121;

    /**
     * the signature bytes
     */
    static final byte[] signatureBytes = new byte[] { 0x1a, 'X', 'M', 'L' };

    /**
     * the versionstirng of the report version
     */
    static final String versionString = "2.1";

    /**
     * the versionnumbers of the reportversion
     */
    static final double versionNumber = 2.1;
}
