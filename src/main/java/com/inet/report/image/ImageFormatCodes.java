/*
 * Holds 121 public static final int type codes named TYPE_CODE_n, each with the value n. Because
 * they are compile-time constants, Java copies their values into the class files of code that uses
 * them, so a changed value takes effect there only after that code is recompiled.
 */
package com.inet.report.image;

/**
 * Numeric type code constants.
 */
public class ImageFormatCodes
{

    /**
     * The numbering starts at 1; no constant here has the value 0.
     */
    public final static int TYPE_CODE_1 = 1;

    public final static int TYPE_CODE_2 = 2;

    public final static int TYPE_CODE_3 = 3;

    public final static int TYPE_CODE_4 = 4;

    public final static int TYPE_CODE_5 = 5;

    public final static int TYPE_CODE_6 = 6;

    public final static int TYPE_CODE_7 = 7;

    public final static int TYPE_CODE_8 = 8;

    public final static int TYPE_CODE_9 = 9;

    public final static int TYPE_CODE_10 = 10;

    public final static int TYPE_CODE_11 = 11;

    public final static int TYPE_CODE_12 = 12;

    public final static int TYPE_CODE_13 = 13;

    public final static int TYPE_CODE_14 = 14;

    public final static int TYPE_CODE_15 = 15;

    public final static int TYPE_CODE_16 = 16;

    public final static int TYPE_CODE_17 = 17;

    public final static int TYPE_CODE_18 = 18;

    public final static int TYPE_CODE_19 = 19;

    public final static int TYPE_CODE_20 = 20;

    public final static int TYPE_CODE_21 = 21;

    public final static int TYPE_CODE_22 = 22;

    public final static int TYPE_CODE_23 = 23;

    public final static int TYPE_CODE_24 = 24;

    public final static int TYPE_CODE_25 = 25;

    public final static int TYPE_CODE_26 = 26;

    public final static int TYPE_CODE_27 = 27;

    public final static int TYPE_CODE_28 = 28;

    public final static int TYPE_CODE_29 = 29;

    public final static int TYPE_CODE_30 = 30;

    public final static int TYPE_CODE_31 = 31;

    public final static int TYPE_CODE_32 = 32;

    public final static int TYPE_CODE_33 = 33;

    public final static int TYPE_CODE_34 = 34;

    public final static int TYPE_CODE_35 = 35;

    public final static int TYPE_CODE_36 = 36;

    public final static int TYPE_CODE_37 = 37;

    public final static int TYPE_CODE_38 = 38;

    public final static int TYPE_CODE_39 = 39;

    public final static int TYPE_CODE_40 = 40;

    public final static int TYPE_CODE_41 = 41;

    public final static int TYPE_CODE_42 = 42;

    public final static int TYPE_CODE_43 = 43;

    public final static int TYPE_CODE_44 = 44;

    public final static int TYPE_CODE_45 = 45;

    public final static int TYPE_CODE_46 = 46;

    public final static int TYPE_CODE_47 = 47;

    public final static int TYPE_CODE_48 = 48;

    public final static int TYPE_CODE_49 = 49;

    public final static int TYPE_CODE_50 = 50;

    public final static int TYPE_CODE_51 = 51;

    public final static int TYPE_CODE_52 = 52;

    public final static int TYPE_CODE_53 = 53;

    public final static int TYPE_CODE_54 = 54;

    public final static int TYPE_CODE_55 = 55;

    public final static int TYPE_CODE_56 = 56;

    public final static int TYPE_CODE_57 = 57;

    public final static int TYPE_CODE_58 = 58;

    public final static int TYPE_CODE_59 = 59;

    public final static int TYPE_CODE_60 = 60;

    public final static int TYPE_CODE_61 = 61;

    public final static int TYPE_CODE_62 = 62;

    public final static int TYPE_CODE_63 = 63;

    public final static int TYPE_CODE_64 = 64;

    public final static int TYPE_CODE_65 = 65;

    public final static int TYPE_CODE_66 = 66;

    public final static int TYPE_CODE_67 = 67;

    /**
     * TYPE_CODE_68 is followed directly by TYPE_CODE_70; no constant in this class has the value
     * 69.
     */
    public final static int TYPE_CODE_68 = 68;

    public final static int TYPE_CODE_70 = 70;

    public final static int TYPE_CODE_71 = 71;

    public final static int TYPE_CODE_72 = 72;

    public final static int TYPE_CODE_73 = 73;

    public final static int TYPE_CODE_74 = 74;

    public final static int TYPE_CODE_75 = 75;

    public final static int TYPE_CODE_76 = 76;

    public final static int TYPE_CODE_77 = 77;

    public final static int TYPE_CODE_78 = 78;

    public final static int TYPE_CODE_79 = 79;

    public final static int TYPE_CODE_80 = 80;

    public final static int TYPE_CODE_81 = 81;

    public final static int TYPE_CODE_82 = 82;

    public final static int TYPE_CODE_83 = 83;

    public final static int TYPE_CODE_84 = 84;

    public final static int TYPE_CODE_85 = 85;

    public final static int TYPE_CODE_86 = 86;

    public final static int TYPE_CODE_87 = 87;

    public final static int TYPE_CODE_88 = 88;

    public final static int TYPE_CODE_89 = 89;

    public final static int TYPE_CODE_90 = 90;

    public final static int TYPE_CODE_91 = 91;

    public final static int TYPE_CODE_92 = 92;

    public final static int TYPE_CODE_93 = 93;

    public final static int TYPE_CODE_94 = 94;

    public final static int TYPE_CODE_95 = 95;

    public final static int TYPE_CODE_96 = 96;

    public final static int TYPE_CODE_97 = 97;

    public final static int TYPE_CODE_98 = 98;

    public final static int TYPE_CODE_99 = 99;

    public final static int TYPE_CODE_100 = 100;

    public final static int TYPE_CODE_101 = 101;

    public final static int TYPE_CODE_102 = 102;

    public final static int TYPE_CODE_103 = 103;

    public final static int TYPE_CODE_104 = 104;

    public final static int TYPE_CODE_105 = 105;

    public final static int TYPE_CODE_106 = 106;

    public final static int TYPE_CODE_107 = 107;

    public final static int TYPE_CODE_108 = 108;

    public final static int TYPE_CODE_109 = 109;

    public final static int TYPE_CODE_110 = 110;

    public final static int TYPE_CODE_111 = 111;

    public final static int TYPE_CODE_112 = 112;

    public final static int TYPE_CODE_113 = 113;

    public final static int TYPE_CODE_114 = 114;

    public final static int TYPE_CODE_115 = 115;

    public final static int TYPE_CODE_116 = 116;

    public final static int TYPE_CODE_117 = 117;

    public final static int TYPE_CODE_118 = 118;

    public final static int TYPE_CODE_119 = 119;

    public final static int TYPE_CODE_120 = 120;

    public final static int TYPE_CODE_121 = 121;

    /**
     * 122 is the largest value, so the constants cover 1 to 122 without 69, which makes 121 in
     * total.
     */
    public final static int TYPE_CODE_122 = 122;
}
