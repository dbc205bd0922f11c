/*
 * Rewrites Thai text for a given font by running each character through a state machine.
 * ShapeClass.lookup picks an action and a next state from the current state and the character's
 * ShapeUtil class. Depending on the action, a vowel or mark is swapped for a form chosen by script
 * level from the lookup tables, the preceding consonant is replaced by an alternate form, or a
 * dotted circle is inserted before the character. shape also remembers the last consonant, so that
 * a SARA_AM after it and its marks is replayed as NIKHAHIT, the marks, then SARA_AA.
 * getScriptLevel picks the level from which code points the font can display.
 */
package com.inet.report.pdf.thai;

import com.inet.report.config.font2.TrueTypeSubsetWriter;

/**
 * This class can do shaping for Thai.
 */
public class ThaiShaper {

    private static final char YAMAKKAN = (char)0x0e4e;

    private static final char MAI_HAN_AKAT = (char)0x0e31;
    
    private static final char SARA_AA = (char)0x0e32;

    private static final char SARA_AM = (char)0x0e33;

    private static final char SARA_UE = (char)0x0e37;

    private static final char MAITAIKHU = (char)0x0e47;

    private static final char NIKHAHIT = (char)0x0e4d;

    private static final char SARA_U = (char)0x0e38;

    private static final char PHINTHU = (char)0x0e3a;

    private static final char YO_YING = (char)0x0e0d;

    private static final char THO_THAN = (char)0x0e10;

    private static final char DOTTED_CIRCLE = (char)0x25cc;

    private static final char[][] MAI_HAN_AKAT_FORMS = {};

    private static final char[][] TONE_MARK_FORMS_E = {};

    private static final char[][] TONE_MARK_FORMS_F = {};

    private static final char[][] TONE_MARK_FORMS_G = {};

    private static final char[][] UPPER_MARK_FORMS = {};

    private static final char[][] CONSONANT_FORMS = {};

    /**
     * Appends c, possibly replaced, to buffer and returns the next state; some actions first
     * insert a dotted circle or rewrite the last buffered character.
     */
    private static byte shapeChar(char c, byte state, byte newScriptLevel, StringBuilder buffer) {
        ShapeClass sclass = ShapeClass.lookup(state, ShapeUtil.forChar(c));

        switch (sclass.getAction()) {

            case D:
                // if it's mai_han_akat, dosth based on its level
                if ((c >= MAI_HAN_AKAT) && (c <= (SARA_UE))) {
                    c = MAI_HAN_AKAT_FORMS[newScriptLevel][c - MAI_HAN_AKAT];
                }
                else if (c == YAMAKKAN && newScriptLevel == 0) {
                    c = 0x0e7e;
                }
                break;

            case E:
                // Marks from MAITAIKHU to NIKHAHIT use column c - MAITAIKHU; any other character
                // keeps its value.
                if ((c >= MAITAIKHU) && (c <= NIKHAHIT)) {
                    c = TONE_MARK_FORMS_E[newScriptLevel][c - MAITAIKHU];
                }
                break;

            case F:
                if ((c >= MAITAIKHU) && (c <= NIKHAHIT)) {
                    c = TONE_MARK_FORMS_F[newScriptLevel][c - MAITAIKHU];
                }
                break;

            case G:
                if ((c >= MAITAIKHU) && (c <= NIKHAHIT)) {
                    c = TONE_MARK_FORMS_G[newScriptLevel][c - MAITAIKHU];
                }
                break;

            case H: {
                // Reads the last buffered character, so this action needs a non-empty buffer.
                char lastc = buffer.charAt(buffer.length() - 1);
                char lastNewChar = lastc;
                // Only consonants from YO_YING to THO_THAN have alternate forms, at column lastc -
                // YO_YING.
                if ((lastNewChar >= YO_YING) && (lastNewChar <= THO_THAN)) {
                    lastNewChar = CONSONANT_FORMS[newScriptLevel][lastc - YO_YING];
                }
                if (lastc != lastNewChar) {
                    buffer.setCharAt(buffer.length() - 1, lastNewChar);
                    buffer.append(c);
                }
                else if ((c >= SARA_U) && (c <= PHINTHU)) {
                    c = UPPER_MARK_FORMS[newScriptLevel][c - SARA_U];
                }
                break;
            }

            case R:
                // The dotted circle goes in before c, which is still appended after the switch.
                buffer.append(DOTTED_CIRCLE);
                break;

            case S:
                // In this action only SARA_AM gets a dotted circle in front.
                if (c == SARA_AM) {
                    buffer.append(DOTTED_CIRCLE);
                }
                break;
        }

        // Every action ends here, appending the possibly replaced character.
        buffer.append(c);
        return sclass.getNextState();
    }

    public static String shape(String text, byte newScriptLevel) {
        // -1 means no consonant seen yet, which disables the SARA_AM replay below.
        byte lastValidConsonantState = -1;
        int lastValidConsonantPos = -1;
        int lastValidConsonantEndPos = -1;

        byte state = 0;
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            ShapeUtil shapeUtil = ShapeUtil.forChar(c);

            // Example: consonant K, tone mark T, then SARA_AM. The buffer is cut back to just
            // after K, NIKHAHIT is shaped from K's state, T is shaped again, and AM goes on as
            // SARA_AA, giving K, NIKHAHIT, T, SARA_AA.
            if (c == SARA_AM && lastValidConsonantState != -1) {
                ShapeClass sclass = ShapeClass.lookup(state, ShapeUtil.forChar(c));

                switch (sclass.getAction()) {

                    case C:
                    case A:
                    case H:
                    case G:
                    case F:
                    case E:
                    case D:
                        // Drops whatever the characters after the consonant produced, so they can
                        // be redone after the NIKHAHIT.
                        buffer.setLength(lastValidConsonantEndPos);

                        // It's >AM, so handle it as a >NIKHAHIT followed by a
                        // >AA followed
                        // by whatever mark
                        state = shapeChar(NIKHAHIT, lastValidConsonantState, newScriptLevel, buffer);

                        // Skip over original >AM
                        for (int j = lastValidConsonantPos + 1; j < i; j++) {
                            state = shapeChar(text.charAt(j), state, newScriptLevel, buffer);
                        }

                        // The AM itself continues as SARA_AA through the shapeChar call below.
                        c = SARA_AA;

                        break;
                }
            }

            state = shapeChar(c, state, newScriptLevel, buffer);

            // Consonant classes lie from CON to COD; state and buffer end are recorded after the
            // consonant is shaped, for a later SARA_AM replay.
            if (shapeUtil.getValue() >= ShapeUtil.CON.getValue() && shapeUtil.getValue() <= ShapeUtil.COD.getValue()) {
                lastValidConsonantState = state;
                lastValidConsonantPos = i;
                lastValidConsonantEndPos = buffer.length();
            }
        }

        return buffer.toString();
    }

    /**
     * Returns -1 if the font lacks 0x0e01, otherwise 0, 1 or 2 for the first of 0x0e64, 0xf701 and
     * 0xf885 it can display, checked in that order, and -1 when it can display none.
     */
    public static byte getScriptLevel(TrueTypeSubsetWriter font) {
        if (!font.canDisplay((char)0x0e01)) {
            return -1;
        }
        if (font.canDisplay((char)0x0e64)) {
            return 0;
        }
        if (font.canDisplay((char)0xf701)) {
            return 1;
        }
        if (font.canDisplay((char)0xf885)) {
            return 2;
        }
        return -1;
    }
}
