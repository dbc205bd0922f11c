/*
 * Holds the resolved look of a table cell: a run style plus shading color, borders, margins and
 * vertical alignment. getColor and getBorders fall back to the parent TableStyle when their own
 * field is null. getBorders falls back to CellBorders.EMPTY when there is no parent either. merge
 * combines two resolved styles field by field, and the first argument wins wherever it is set.
 * copy duplicates the run style through its own copy but assigns the color, margins, borders and
 * alignment references as they are.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.style;

import java.awt.Color;
import java.awt.Insets;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

public class ResolvedStyle {

    /**
     * Fallback source for color and borders while those fields are null; it may itself be null.
     */
    private TableStyle parent;

    private StyleDefinition runStyle;

    private Color color;

    private CellBorders borders;

    private Insets margins;

    private STVerticalJc.Enum verticalAlign;

    /**
     * Kept as the negation of hidden by setVisible, so the two flags never disagree.
     */
    private boolean visible = true;

    @SuppressWarnings("unused")
    private boolean enabled = true;

    private boolean hidden = false;

    public ResolvedStyle(StyleDefinition runStyle, TableStyle parent) {
        this.runStyle = runStyle;
        this.parent = parent;
    }

    protected void setParent(TableStyle parent) {
        this.parent = parent;
    }

    public StyleDefinition getRunStyle() {
        return runStyle;
    }
    
    public void setRunStyle(StyleDefinition runStyle) {
        this.runStyle = runStyle;
    }

    /**
     * Own color first, then the parent's shading; returns null when the color is unset and there
     * is no parent.
     */
    public Color getColor() {
        if (color == null && parent != null) {
            return parent.getShading();
        }
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Without a parent, an unset value yields the shared CellBorders.EMPTY instance rather than
     * null.
     */
    public CellBorders getBorders() {
        if (borders == null && parent == null) {
            return CellBorders.EMPTY;
        }
        if (borders == null && parent != null) {
            return parent.getCellBorders();
        }
        return borders;
    }

    public void setBorders(CellBorders borders) {
        this.borders = borders;
    }

    public STVerticalJc.Enum getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(STVerticalJc.Enum verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public Insets getMargins() {
        return margins;
    }

    public void setMargins(Insets margins) {
        this.margins = margins;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            hidden = false;
        } else {
            hidden = true;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The copy is built through the constructor, so it starts visible and not hidden whatever this
     * instance holds.
     */
    public ResolvedStyle copy() {
        ResolvedStyle result = new ResolvedStyle(runStyle != null ? runStyle.copy() : null, parent);
        result.color = color;
        result.margins = margins;
        result.borders = borders;
        result.verticalAlign = verticalAlign;
        return result;
    }

    /**
     * When either argument is null, the other is returned as the same instance, not a copy;
     * otherwise a new style is built that keeps paramStyle's parent.
     */
    public static ResolvedStyle merge(ResolvedStyle paramStyle, ResolvedStyle tableStyle) {
        if (tableStyle == null) {
            return paramStyle;
        }
        if (paramStyle == null) {
            return tableStyle;
        }
        StyleDefinition runStyle;
        if (paramStyle.getRunStyle() == null) {
            runStyle = tableStyle.getRunStyle();
        } else {
            if (tableStyle.getRunStyle() == null) {
                runStyle = paramStyle.getRunStyle();
            } else {
                runStyle = StyleDefinition.merge(paramStyle.getRunStyle(), tableStyle.getRunStyle());
            }
        }
        ResolvedStyle result = new ResolvedStyle(runStyle, paramStyle.parent);
        // Own colors are checked before any parent fallback. If paramStyle has no color,
        // tableStyle's own color beats paramStyle's parent shading. Only when both are unset does
        // paramStyle.getColor() fall through to that parent shading.
        result.color = (paramStyle.color != null) ? paramStyle.color : (tableStyle.color != null) ? tableStyle.color
                : paramStyle.getColor();
        // Reads the raw borders fields rather than getBorders(), so no parent or EMPTY fallback
        // applies. CellBorders.merge is only called when both are set, because it reads their sides.
        result.borders = (paramStyle.borders == null) ? tableStyle.borders : (tableStyle.borders == null)
                ? paramStyle.borders : CellBorders.merge(paramStyle.borders, tableStyle.borders);
        // Margins and vertical alignment take the first non-null value, and there is no parent
        // fallback for either.
        result.margins = paramStyle.getMargins() != null ? paramStyle.getMargins() : tableStyle.getMargins();
        result.verticalAlign = paramStyle.getVerticalAlign() != null ? paramStyle.getVerticalAlign()
                : tableStyle.getVerticalAlign();
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
