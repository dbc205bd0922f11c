/*
 * Resolves font properties of a report element, each through the inherited getForm helpers from a
 * formula, the stored value and the element's section. Every getter casts the FontConstants to
 * ReportElement to reach that section, so the argument must be both. getFontStyle packs bold,
 * italic, underline and strikeout into one bit set. isSameFont compares stored values and formulas
 * field by field without evaluating them.
 */
package com.inet.report.font2;

import com.inet.report.FontConstants;
import com.inet.report.FormulaValueHelper;
import com.inet.report.ReportElement;
import com.inet.report.formula.ValueComparator;

/**
 * static helper with logic and start point if we changed the object model for FontConstants
 *
 */
public class FontAttributes extends FormulaValueHelper {

    public static String getFontNameFor(FontConstants font) {
        return getFormString(font.getFontNameFormula(), font.getFontName(),
          ((ReportElement)font).getSection());
    }

    public static String getFontName(FontConstants font) {
        return getFontNameFor(font);
    }

    public static int getFontSize(FontConstants font) {
        // The stored size is in twips, 20 per point, so 240 twips gives 12; a resolved size below
        // 1 is replaced by that same stored value.
        int size = getFormInteger(font.getFontSizeFormula(), font.getFontSizeTwips() / 20,
          ((ReportElement)font).getSection());
        if (size < 1) {
            size = font.getFontSizeTwips() / 20;
        }
        return size;
    }

    public static int getFontHeight(FontConstants font) {
        // Because 0 is passed in, any result of 0 or below returns the stored twips unchanged; a
        // positive result is multiplied by 20, so 12 gives 240.
        int size = getFormInteger(font.getFontSizeFormula(), 0, ((ReportElement)font).getSection());
        if (size <= 0) {
            return font.getFontSizeTwips();
        } else {
            return size * 20;
        }
    }

    public static int getFontColor(FontConstants font) {
        return getFormInteger(font.getFontColorFormula(), font.getFontColor(), 
          ((ReportElement)font).getSection());
    }

    public static boolean isStrikeout(FontConstants font) {
        return getFormBoolean(font.getStrikeoutFormula(), font.isStrikeout(),
          ((ReportElement)font).getSection());
    }

    /**
     * Resolves the underline formula and flag; getFontStyle turns this result into bit 4.
     */
    public static boolean isBoldOrItalic(FontConstants font) {
        return getFormBoolean(font.getUnderlineFormula(), font.isUnderline(), 
          ((ReportElement)font).getSection());
    }

    /**
     * Example: a style formula giving 7 is cut to 3; with underline off and strikeout on, the
     * result is 3 | 8 = 11.
     */
    public static int getFontStyle(FontConstants font) {
        boolean striketrough = isStrikeout(font);
        boolean condtional = isBoldOrItalic(font);
        // bit 1 is bold, bit 2 is italic
        int style = getFormInteger(font.getFontStyleFormula(), 
          (font.isItalic() ? 2 : 0)
            | (font.isBold() ? 1 : 0),
          ((ReportElement)font).getSection());
        // Keeps only bit 1 (bold) and bit 2 (italic) of the formula result; bit 4 then marks
        // underline and bit 8 strikeout. Example: bold, italic and underline give 3 | 4 = 7.
        style = style & 3;
        return style | (condtional ? 4 : 0) | (striketrough ? 8 : 0);
    }

    /**
     * Check is two formatting interfaces shows the same looking. That depends on some formula configuration.
     * 
     * @param f1 the first format
     * @param f2 the second format
     * @return true if both formats show the same font
     */
    public static boolean isSameFont(FontConstants f1, FontConstants f2) {
        // Formulas are only compared with ValueComparator.sameName and never evaluated, so fonts
        // with different formulas count as different even if they would resolve alike.
        if (f1.getFontColor() != f2.getFontColor()) {
            return false;
        }
        if (!ValueComparator.sameName(f1.getFontColorFormula(), f2.getFontColorFormula())) {
            return false;
        }
        // Two null names count as equal; a null name against a non-null one does not.
        if (f1.getFontName() == null) {
            if (f2.getFontName() != null) {
                return false;
            }
        } else {
            if (f2.getFontName() == null) {
                return false;
            }
            if (f1.getFontName().equals(f2.getFontName()) == false) {
                return false;
            }
        }
        if (!ValueComparator.sameName(f1.getFontNameFormula(), f2.getFontNameFormula())) {
            return false;
        }
        // Raw twips are compared, so 240 and 241 differ even though getFontSize gives 12 for both.
        if (f1.getFontSizeTwips() != f2.getFontSizeTwips()) {
            return false;
        }
        if (!ValueComparator.sameName(f1.getFontSizeFormula(), f2.getFontSizeFormula())) {
            return false;
        }
        if (!ValueComparator.sameName(f1.getFontStyleFormula(), f2.getFontStyleFormula())) {
            return false;
        }
        // The stored bold and italic flags must match even when a style formula is set.
        if (f1.isBold() != f2.isBold() || f1.isItalic() != f2.isItalic()) {
            return false;
        }
        if (!ValueComparator.sameName(f1.getUnderlineFormula(), f2.getUnderlineFormula())) {
            return false;
        }
        if (!ValueComparator.sameName(f1.getStrikeoutFormula(), f2.getStrikeoutFormula())) {
            return false;
        }
        if (f1.isStrikeout() != f2.isStrikeout()) {
            return false;
        }
        if (f1.isUnderline() != f2.isUnderline()) {
            return false;
        }
        return true;
    }
}
