/*
 * Resolves the formatting values of a document style by falling back along a chain of styles.
 * Run-level values such as font size, color or bold come from the RunStyle2 held as direct
 * properties and, where that gives null, from the parent style, recursively. Paragraph-level
 * values such as spacing, indentation, tab stops, alignment and frame properties are kept in
 * fields and resolved against the parent in the same way. Among the value lookups, only
 * getParagraphSpacing and getIndent consult the base style. create derives a style from run
 * properties, merge combines two styles into one without a parent, and copy gives a shallow
 * duplicate.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.style;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;

import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ElementStyles;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TabStop;

public class ResolvedStyle implements StyleContainer {

    /**
     * Style this one is based on; it is set only at construction and is passed on unchanged by
     * copy and merge.
     */
    private ResolvedStyle basedOnStyle;

    /**
     * Next style in the fallback chain; most getters return its value when this style's own value
     * is null, so the chain of parents must end, since every lookup recurses through it.
     */
    private ResolvedStyle parentStyle;

    private ResolvedStyle nextStyle;

    /**
     * Run properties this style sets itself; every run-level getter reads it without a null check,
     * so it must not be null.
     */
    private RunStyle2 directProps;

    private String styleId;

    /**
     * Paragraph spacing of this style alone, set by setSpacing; getParagraphSpacing merges it with
     * the parent chain.
     */
    private ParagraphSpacing borders;

    /**
     * Indentation of this style alone, set by setIndent and resolved through getIndent.
     */
    private Indentation shading;

    /**
     * Null means unset, so the parent decides; set and read through the keep setters and getters.
     */
    private Boolean keepNext, keepLines;

    /**
     * Tab stops of this style alone; getTabStops hands out copies of the entries, while copy
     * shares the list itself.
     */
    private List<TabStop> contentElements;

    /**
     * Set only to true by the enable methods; null means unset, and merge stores the combined
     * result of both styles.
     */
    private Boolean boldFlag, italicFlag, underlineFlag;

    private STJc.Enum alignment;

    /**
     * Numbering level stored as given; getTextStyle returns it without asking the parent.
     */
    private NumberingLevel textStyle;

    /**
     * Frame properties of this style alone, merged with the parent's in getFrameProperties.
     */
    private FrameProperties lineRule;

    /**
     * Element styles returned by getBorder, falling back to the parent when null.
     */
    private ElementStyles indentation;

    /**
     * Constructor to set the directProperties
     *
     * @param directProps   direct properties of the style
     * @param basedOnStyle  the style the actual style is based on
     */
    public ResolvedStyle(RunStyle2 directProps, ResolvedStyle basedOnStyle) {
        this.directProps = directProps;
        this.basedOnStyle = basedOnStyle;
    }

    public ResolvedStyle getBaseStyle() {
        return basedOnStyle;
    }

    /**
     * Returns the direct run properties only, without resolving anything through the parent.
     */
    public RunStyle2 getDefaultStyle() {
        return directProps;
    }

    public void setStyleId(String id) {
        styleId = id;
    }

    public String getStyleId() {
        return styleId;
    }

    public void setParentStyle(ResolvedStyle parentStyle) {
        this.parentStyle = parentStyle;
    }

    public void setNextStyle(ResolvedStyle nextStyle) {
        this.nextStyle = nextStyle;
    }

    /**
     * The direct value wins; otherwise the parent chain is walked and the first non-null value is
     * returned, or null when no style in the chain sets it. The other run-level getters in this
     * class follow the same pattern.
     */
    public Float getFontSize() {
        if (directProps.getFontSize() != null) {
            return directProps.getFontSize();
        }
        if (parentStyle != null) {
            return parentStyle.getFontSize();
        }
        return null;
    }

    protected Boolean getBold() {
        if (directProps.getBold() != null) {
            return directProps.getBold();
        }
        if (parentStyle != null) {
            return parentStyle.getBold();
        }
        return null;
    }

    /**
     * An unset bold value counts as not bold, giving 0; bold gives 1.
     */
    private int getBoldBits() {
        Boolean bold = getBold();
        if (bold != null) {
            return bold ? 1 : 0;
        }
        return 0;
    }

    /**
     * Italic contributes 2, so together with getBoldBits the sum ranges from 0 to 3: bold and
     * italic together give 1 + 2 = 3.
     */
    private int getItalicBits() {
        Boolean italic = getItalic();
        if (italic != null) {
            return italic ? 2 : 0;
        }
        return 0;
    }

    protected Boolean getItalic() {
        if (directProps.getItalic() != null) {
            return directProps.getItalic();
        }
        if (parentStyle != null) {
            return parentStyle.getItalic();
        }
        return null;
    }

    /**
     * Returns the style bits: 1 for bold, 2 for italic, combined by addition.
     *
     * @return the style bits
     */
    public int getWeight() {
        return getBoldBits() + getItalicBits();
    }

    public String getFontName() {
        if (directProps.getFontName() != null) {
            return directProps.getFontName();
        }
        if (parentStyle != null) {
            return parentStyle.getFontName();
        }
        return null;
    }

    public Color getColor() {
        if (directProps.getColor() != null) {
            return directProps.getColor();
        }
        if (parentStyle != null) {
            return parentStyle.getColor();
        }
        return null;
    }

    /**
     * Own spacing takes precedence and is merged with the parent's resolved spacing; with no
     * parent and takeBasedOnStyle set, only the base style's own spacing field is used. With
     * neither, the own value, which may be null, is returned. Example: own spacing null, no
     * parent, flag true, base holding spacing S gives S.
     */
    public ParagraphSpacing getParagraphSpacing(boolean takeBasedOnStyle) {
        if (borders == null) {
            if (parentStyle != null) {
                return parentStyle.getParagraphSpacing(takeBasedOnStyle);
            }
            // Reads the base style's field directly, so neither its parents nor its own base are
            // consulted.
            if (takeBasedOnStyle && basedOnStyle != null) {
                return basedOnStyle.borders;
            }
        } else {
            if (parentStyle != null) {
                return ParagraphSpacing.merge(borders, parentStyle.getParagraphSpacing(takeBasedOnStyle));
            }
            if (takeBasedOnStyle && basedOnStyle != null) {
                return ParagraphSpacing.merge(borders, basedOnStyle.borders);
            }
            return borders;
        }
        return borders;
    }

    public Float getSpacing() {
        if (directProps.getSpacing() != null) {
            return directProps.getSpacing();
        }
        if (parentStyle != null) {
            return parentStyle.getSpacing();
        }
        return null;
    }

    public Boolean getCaps() {
        if (directProps.getCaps() != null) {
            return directProps.getCaps();
        }
        if (parentStyle != null) {
            return parentStyle.getCaps();
        }
        return null;
    }

    public Boolean getSmallCaps() {
        if (directProps.getSmallCaps() != null) {
            return directProps.getSmallCaps();
        }
        if (parentStyle != null) {
            return parentStyle.getSmallCaps();
        }
        return null;
    }

    public void setSpacing(ParagraphSpacing b) {
        this.borders = b;
    }

    public void setIndent(Indentation shading) {
        this.shading = shading;
    }

    /**
     * The parent wins over the base style when the own indent is null, and the base style is tried
     * only when there is no parent; unlike spacing, the base lookup recurses through the base
     * style's own chain.
     */
    public Indentation getIndent() {
        if (shading == null && parentStyle != null) {
            return parentStyle.getIndent();
        } else if (shading == null && basedOnStyle != null) {
            return basedOnStyle.getIndent();
        }
        return shading;
    }

    /**
     * This reads the flag set through enableBold, not the direct bold value behind getWeight.
     * With no flag anywhere in the chain it returns false.
     */
    public boolean isBoldEnabled() {
        if ((boldFlag == null) && (parentStyle != null)) {
            return parentStyle.isBoldEnabled();
        } else if (boldFlag != null) {
            return boldFlag;
        }

        return false;
    }

    /**
     * There is no method here to reset the flag, so once it is set the parent chain is no longer
     * consulted for bold.
     */
    public void enableBold() {
        this.boldFlag = true;
    }

    /**
     * Same lookup as isBoldEnabled, applied to the italic flag.
     */
    public boolean isItalicEnabled() {
        if ((italicFlag == null) && (parentStyle != null)) {
            return parentStyle.isItalicEnabled();
        } else if (italicFlag != null) {
            return italicFlag;
        }

        return false;
    }

    public void enableItalic() {
        this.italicFlag = true;
    }

    public boolean isUnderlineEnabled() {
        if ((underlineFlag == null) && (parentStyle != null)) {
            return parentStyle.isUnderlineEnabled();
        } else if (underlineFlag != null) {
            return underlineFlag;
        }

        return false;
    }

    public void enableUnderline() {
        this.underlineFlag = true;
    }

    public BorderSpec getUnderline() {
        if (directProps.getUnderline() != null) {
            return directProps.getUnderline();
        }
        if (parentStyle != null) {
            return parentStyle.getUnderline();
        }
        return null;
    }

    public Boolean getStrike() {
        if (directProps.getStrike() != null) {
            return directProps.getStrike();
        }
        if (parentStyle != null) {
            return parentStyle.getStrike();
        }
        return null;
    }

    public Boolean getHidden() {
        if (directProps.getHidden() != null) {
            return directProps.getHidden();
        }
        if (parentStyle != null) {
            return parentStyle.getHidden();
        }
        return null;
    }

    /**
     * Unlike the enabled flags, this returns null rather than false when no style in the chain
     * sets the value.
     */
    public Boolean getKeepNext() {
        if ((keepNext == null) && (parentStyle != null)) {
            return parentStyle.getKeepNext();
        } else if (keepNext != null) {
            return keepNext;
        }

        return null;
    }

    public void setKeepNext(Boolean value) {
        keepNext = value;
    }

    public Boolean getKeepLines() {
        if ((keepLines == null) && (parentStyle != null)) {
            return parentStyle.getKeepLines();
        } else if (keepLines != null) {
            return keepLines;
        }

        return null;
    }

    public void setKeepLines(Boolean value) {
        keepLines = value;
    }

    /**
     * The own list is returned as a fresh list of copied entries, so callers may change it freely;
     * a parent's list is handed out the same way through recursion. An empty own list stops the
     * lookup and yields an empty list, while null yields null when no style sets tab stops.
     */
    public List<TabStop> getTabStops() {
        if (contentElements != null) {
            ArrayList<TabStop> copy = new ArrayList<>();
            for (TabStop tabStop : contentElements) {
                copy.add((TabStop)tabStop.copy());
            }
            return copy;
        }
        if (parentStyle != null) {
            return parentStyle.getTabStops();
        }
        return null;
    }

    public void setTabStops(List<TabStop> contentElements) {
        this.contentElements = contentElements;
    }

    /**
     * Falls back to the parent only; the base style is not consulted.
     */
    public STJc.Enum getAlignment() {
        if (alignment == null && parentStyle != null) {
            return parentStyle.getAlignment();
        }
        return alignment;
    }

    public ElementStyles getBorder() {
        if (indentation == null && parentStyle != null) {
            return parentStyle.getBorder();
        }
        return indentation;
    }

    public void setBorder(ElementStyles indentation) {
        this.indentation = indentation;
    }

    /**
     * With a parent, FrameProperties.merge is called even when the own value is null; without a
     * parent the own value is returned as is.
     */
    public FrameProperties getFrameProperties() {
        if (parentStyle != null) {
            return FrameProperties.merge(lineRule, parentStyle.getFrameProperties());
        }
        return lineRule;
    }

    public void setFrameProperties(FrameProperties lineRule) {
        this.lineRule = lineRule;
    }

    public void setAlignment(STJc.Enum alignment) {
        this.alignment = alignment;
    }

    public STVerticalAlignRun.Enum getVerticalAlign() {
        if (directProps.getVerticalAlign() != null) {
            return directProps.getVerticalAlign();
        }
        if (parentStyle != null) {
            return parentStyle.getVerticalAlign();
        }
        return null;
    }

    public Float getScale() {
        if (directProps.getScale() != null) {
            return directProps.getScale();
        }
        if (parentStyle != null) {
            return parentStyle.getScale();
        }
        return null;
    }

    public Integer getPosition() {
        if (directProps.getPosition() != null) {
            return directProps.getPosition();
        }
        if (parentStyle != null) {
            return parentStyle.getPosition();
        }
        return null;
    }

    public Color getHighlightColor() {
        if (directProps.getHighlightColor() != null) {
            return directProps.getHighlightColor();
        }
        if (parentStyle != null) {
            return parentStyle.getHighlightColor();
        }
        return null;
    }

    /**
     * Shallow copy: the direct properties, parent, base style and tab stop list are shared with
     * the original, not duplicated.
     */
    public ResolvedStyle copy() {
        ResolvedStyle returnValue = new ResolvedStyle(directProps, basedOnStyle);
        returnValue.parentStyle = parentStyle;
        returnValue.borders = borders;
        returnValue.shading = shading;
        returnValue.keepNext = keepNext;
        returnValue.keepLines = keepLines;
        returnValue.boldFlag = boldFlag;
        returnValue.italicFlag = italicFlag;
        returnValue.underlineFlag = underlineFlag;
        returnValue.contentElements = contentElements;
        returnValue.alignment = alignment;
        returnValue.styleId = styleId;
        returnValue.textStyle = textStyle;
        returnValue.indentation = indentation;
        returnValue.lineRule = lineRule;

        return returnValue;
    }

    /**
     * Only the parent style is exposed to StyleContainer callers, not the base style.
     */
    @Override
    public StyleContainer getParent() {
        return parentStyle;
    }

    public void setTextStyle(NumberingLevel textStyle) {
        this.textStyle = textStyle;
    }

    public NumberingLevel getTextStyle() {
        return textStyle;
    }

    /**
     * Without run properties the given style comes back unchanged. With a style, a copy gets
     * direct properties filled from that style by RunStyle2.withDefaults, and the id gets a
     * suffix: style id Heading1 with styleId 7 gives Heading1-7. Without a style, the document
     * context's current style supplies the base style, indentation and spacing, and the new style
     * has no parent.
     */
    public static ResolvedStyle create(CTRPr runProperties, DocumentContext docContext, ResolvedStyle style, String styleId) {
        if (runProperties != null) {
            RunStyle2 directProperties = RunStyle2.fromRunProps(runProperties, docContext);
            if (style != null) {
                ResolvedStyle newInstance = style.copy();
                newInstance.directProps = RunStyle2.withDefaults(directProperties, style);
                newInstance.setStyleId(newInstance.getStyleId() + "-" + styleId);
                return newInstance;
            }
            // Requires the document context to hold a current style; its resolved indentation is
            // taken, but only its own spacing field.
            ResolvedStyle defaultStyle = docContext.getCurrentStyle();
            ResolvedStyle newInstance = new ResolvedStyle(directProperties, defaultStyle.basedOnStyle);
            newInstance.setStyleId(styleId);
            newInstance.setIndent(defaultStyle.getIndent());
            newInstance.setSpacing(defaultStyle.borders);

            return newInstance;
        }
        return style;
    }

    /**
     * Merges the own style with the other style.
     *
     * @param ownStyle style whose values take precedence
     * @param other style used to fill the values the own style leaves empty
     * @return the merged style, or ownStyle if its id already contains the id of the other style
     */
    public static ResolvedStyle merge(ResolvedStyle ownStyle, ResolvedStyle other) {
        // Merged ids are joined with a dash, so an own id of A-B already contains B, and merging B
        // again returns ownStyle unchanged instead of building A-B-B.
        if (ownStyle.styleId.equals(other.styleId) || ownStyle.styleId.contains(other.styleId)) {
            return ownStyle;
        }

        RunStyle2 directProperties = RunStyle2.combine(ownStyle, other);
        // The merged style has no parent, so every value it needs is resolved or copied here.
        ResolvedStyle returnValue = new ResolvedStyle(directProperties, ownStyle.basedOnStyle);
        // Spacing is resolved on both sides without the base style before the two results are
        // merged.
        returnValue.borders = com.inet.pdfc.plugin.docxparser.document.elements.style.ParagraphSpacing
                .merge(ownStyle != null ? ownStyle.getParagraphSpacing(false) : null, other != null ? other.getParagraphSpacing(false)
                        : null);
        returnValue.shading = ownStyle.getIndent() != null ? ownStyle.getIndent() : other.getIndent();
        // Tab stops come only from the own style's chain, never from other.
        returnValue.contentElements = ownStyle.getTabStops();
        returnValue.setStyleId(ownStyle.getStyleId() + "-" + other.getStyleId());
        // Each flag becomes true if either side is enabled and false otherwise, never null.
        returnValue.boldFlag = ownStyle.isBoldEnabled() || other.isBoldEnabled();
        returnValue.italicFlag = ownStyle.isItalicEnabled() || other.isItalicEnabled();
        returnValue.underlineFlag = ownStyle.isUnderlineEnabled() || other.isUnderlineEnabled();
        // The keep values read the raw fields, so values that either style only inherits through
        // its parents are not carried over.
        returnValue.keepNext = ownStyle.keepNext != null ? ownStyle.keepNext : other.keepNext;
        returnValue.keepLines = ownStyle.keepLines != null ? ownStyle.keepLines : other.keepLines;
        returnValue.alignment = ownStyle.getAlignment() != null ? ownStyle.getAlignment() : other.getAlignment();
        returnValue.textStyle = ownStyle.getTextStyle() != null ? ownStyle.getTextStyle() : other.getTextStyle();
        returnValue.indentation = ownStyle.getBorder() != null ? ownStyle.getBorder() : other.getBorder();
        returnValue.lineRule = FrameProperties.merge(ownStyle.getFrameProperties(), other.getFrameProperties());
        return returnValue;
    }

    /**
     * Delegates to copy instead of Object.clone, so the declared exception is not thrown here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
