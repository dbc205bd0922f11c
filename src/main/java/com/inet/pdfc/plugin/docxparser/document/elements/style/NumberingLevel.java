/*
 * Models one level of a list numbering definition: level text with %n placeholders, number format,
 * justification, start value, style, indentation and tabs. The constructor reads these from a
 * CTLvl. applyOverride returns either a copy marked as override with a new start, or a level
 * rebuilt from a replacement definition. next, rewind and reset drive a counter. format builds a
 * label by walking from the given level down to level 0, filling each placeholder from that
 * level's counter through NumberFormatter.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.style;

import java.util.ArrayList;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TabStop;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.document.utilities.NumberFormatter;

public class NumberingLevel {

    private String text;

    private STJc.Enum justification = STJc.LEFT;

    private STNumberFormat.Enum numberFormat;

    /**
     * Counter value; before the first advance it equals start.
     */
    private int current;

    /**
     * Stored as one less than the first number to show, so the first advance of the counter yields
     * the configured start.
     */
    private int start;

    private ResolvedStyle runStyle;

    private int numId;

    private int level;

    private Indentation indent;

    /**
     * reset walks this chain, resetting each level's counter in turn.
     */
    private NumberingLevel parent;

    private ArrayList<TabStop> tabs;

    /*
     * Marks the numbering level as an override with respect to the numbering ID.
     */
    private boolean override = false;

    /**
     * The numbering id is narrowed from long to int.
     */
    private NumberingLevel(long numId, int level) {
        this.numId = (int) numId;
        this.level = level;
    }

    /**
     * Sets the numbering ID; only applied to overrides.
     * 
     * @param numId
     */
    public void setNumId(long numId) {
        // Calls on non-override levels are ignored, so shared definitions keep their id.
        if (!isOverride()) {
            return;
        }
        this.numId = (int) numId;
    }

    public NumberingLevel(CTLvl lvl, DocumentContext context, long numId, int level) {
        this(numId, level);
        // Without a start element, start is 0 and the first number shown is 1.
        start = 0;
        if (lvl.isSetStart()) {
            start = DocxConversionUtils.valueOrDefault(lvl.getStart().getVal(), 0);
            // Example: a start value of 1 becomes 0 here, and the first next() then returns 1.
            start--;
        }
        current = start;
        if (lvl.isSetLvlText()) {
            text = lvl.getLvlText().getVal();
        }
        if (lvl.isSetNumFmt()) {
            numberFormat = lvl.getNumFmt().getVal();
        }
        if (lvl.isSetLvlJc()) {
            // An unreadable justification value is swallowed, and the level keeps LEFT.
            try {
                justification = lvl.getLvlJc().getVal();
            } catch (Exception e) {
                // ignore
            }
        }
        if (lvl.isSetPStyle()) {
            runStyle = context.getParagraphStyle(lvl.getPStyle().getVal());
            runStyle.setTextStyle(this);
        }
        if (lvl.isSetRPr()) {
            if (runStyle == null) {
                this.runStyle = new ResolvedStyle(RunStyle2.fromRunProps(lvl.getRPr(), context), context.getNormalStyle());
                this.runStyle.setStyleId("numbering_" + numId + "_" + level);
            } else {
                this.runStyle = ResolvedStyle.create(lvl.getRPr(), context, runStyle, "numbering_" + numId + "_" + level);
            }
        }
        if (lvl.isSetPPr()) {
            CTPPrGeneral pPr = lvl.getPPr();
            if (pPr.isSetInd()) {
                this.indent = DocxConversionUtils.applyIndent(pPr.getInd(), new Indentation(null, null, null, null));
            }
            // Tab stops are built only when the paragraph properties contain a tabs element;
            // otherwise tabs stays null.
            CTTabs tabs = pPr.getTabs();
            if (tabs != null) {
                this.tabs = DocxConversionUtils.createTabStops(tabs, (runStyle != null && runStyle.getDefaultStyle() != null) ? runStyle.getDefaultStyle().resolve(context) : null);
            }
        }
    }

    public void setParent(NumberingLevel parent) {
        this.parent = parent;
    }

    public int getNumId() {
        return numId;
    }

    public int getLevel() {
        return level;
    }

    public Indentation getIndent() {
        return indent;
    }

    public ArrayList<TabStop> getTabs() {
        return tabs;
    }

    public ResolvedStyle getRunStyle() {
        return runStyle;
    }

    public String getText() {
        return text;
    }

    public STNumberFormat.Enum getNumberFormat() {
        return numberFormat;
    }

    /**
     * Without reset, the counter advances only from its initial state. Example with start 0:
     * next(false) returns 1, and a second next(false) still returns 1. next(true) returns 2 and
     * resets every level up the parent chain.
     */
    public int next(boolean reset) {
        if (reset || current == start) {
            current++;
            if (reset && parent != null) {
                parent.reset();
            }
        }
        return current;
    }

    /**
     * Steps the counter back by one with no lower bound, undoing a previous advance.
     */
    public void rewind() {
        current--;
    }

    private void reset() {
        current = start;
        if (parent != null) {
            parent.reset();
        }
    }

    public boolean isOverride() {
        return override;
    }

    /**
     * @return Returns a copy of this object that is marked as override.
     */
    public NumberingLevel copy() {
        // runStyle, indent and tabs references are shared with the original. parent is not carried
        // over, so the copy has none until setParent is called.
        NumberingLevel result = new NumberingLevel(numId, level);
        result.text = text;
        result.justification = justification;
        result.numberFormat = numberFormat;
        result.start = start;
        result.current = current;
        result.runStyle = runStyle;
        result.indent = indent;
        result.tabs = tabs;
        result.override = true;
        return result;
    }

    public NumberingLevel applyOverride(CTNumLvl lvl, DocumentContext context) {
        final CTDecimalNumber startOverride = lvl.getStartOverride();
        final CTLvl override = lvl.getLvl();

        // A start override takes precedence over a replacement definition. Example: startOverride
        // 5 sets start to 4, so the next advance yields 5.
        if (startOverride != null) {
            NumberingLevel result = copy();
            result.start = startOverride.getVal().intValue() - 1;
            result.current = result.start;
            return result;
        } else if (override != null) {
            // Rebuilt from the replacement definition with the same numId and level; the new level
            // has no parent.
            NumberingLevel result = new NumberingLevel(override, context, numId, level);
            result.override = true;
            return result;
        } else {
            // With neither override present, this same instance is returned and override stays
            // unset.
            return this;
        }
    }

    /**
     * A bullet level returns its own text and leaves the counter untouched. Example: "%1.%2." at
     * level 1 with counters 2 and 3 becomes "%1.2." first, and the recursive call at level 0 turns
     * that into "3.2.".
     */
    public static String format(String levelText, DocumentContext context, int numId, int level) {
        NumberingLevel numberingLevel = context.getNumberingLevel(numId, level);
        if (STNumberFormat.BULLET.equals(numberingLevel.getNumberFormat())) {
            return numberingLevel.getText();
        }
        int number = numberingLevel.next(false);
        String result = replacePlaceholder(levelText, level,
                NumberFormatter.formatNumber(numberingLevel.getNumberFormat(), number));
        if (level > 0) {
            return format(result, context, numId, level - 1);
        } else {
            return result;
        }
    }

    private static String replacePlaceholder(String levelText, int level, String replacement) {
        // placeholders in the level text are 1-based: %1, %2, ...
        String placeholder = "%" + (level + 1);
        if (levelText.contains(placeholder)) {
            // Replaces every occurrence of the placeholder, and text without it comes back
            // unchanged.
            return levelText.replace(placeholder, replacement);
        }
        return levelText;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
