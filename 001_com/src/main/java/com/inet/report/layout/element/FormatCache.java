package com.inet.report.layout.element;

import com.inet.report.ReportField;
import com.inet.report.TextElement;
import com.inet.report.FormulaValueHelper;
import com.inet.report.ReportEngine2;
import com.inet.report.html.render2.PageSlice;
import com.inet.report.graphics.CellFormat;
import com.inet.report.graphics.CellStyle;
import com.inet.report.graphics.IndexedName;
import com.inet.report.graphics.NumberStyle;

import javax.annotation.Nullable;

/**
 * Resolves the effective number format, style, layout and spacing settings of a text element.
 * <p>
 * If none of the settings of a group has a formula, the resolved value is cached. Otherwise the formulas are evaluated
 * on every call.
 */
public class FormatCache extends BaseCell<TextElement> {

    /** Cached number format, resolved from element format settings. */
    private NumberStyle cachedFormat;

    /** Mode of the cached number format: static, computed or unchecked. */
    private int cachedFormatMode;

    /** Cached cell style, resolved from element style settings. */
    private CellStyle cachedStyle;

    /** Mode of cached cell style: static, computed or unchecked. */
    private int cachedStyleMode;

    /** Cached cell layout. */
    private CellFormat cachedLayout;

    /** Mode of cached cell layout: static, computed or unchecked. */
    private int cachedLayoutMode;

    /** Cached indexed name/spacing. */
    private IndexedName cachedSpacing;

    /** Mode of cached indexed name/spacing: static, computed or unchecked. */
    private int cachedSpacingMode;

    /** Page slice set for this element, cleared on reset. */
    private PageSlice activeContext;

    /** Not yet checked whether formulas are set. */
    private static final int FLAG_UNCHECKED = 0;

    /** No formulas are set, the value can be cached. */
    private static final int FLAG_FAST = 1;

    /** Formulas are set, the value must be evaluated each time. */
    private static final int FLAG_SLOW = 2;

    /**
     * Creates a new format cache for the text element.
     *
     * @param running the section layout
     * @param text the text element
     */
    public FormatCache(SectionLayout running, TextElement text) {
        super(running, text);
    }

    /**
     * Resolves the number format (static or computed). The currency symbol is cleared depending on the format mode of
     * the report.
     *
     * @param report the report engine
     * @return the {@link com.inet.report.graphics.NumberStyle}
     */
    public NumberStyle resolveFormat(ReportEngine2 report) {
        // A non-null cached format is only ever built on the no-formula path, so it is returned
        // without rechecking the element.
        if (cachedFormat != null) {
            return cachedFormat;
        }
        TextElement text = getCell();
        ReportField context = text.getSection();
        // The formula check runs once per instance; formulas added to the element later are not
        // seen.
        if (cachedFormatMode == FLAG_UNCHECKED) {
            // Any non-blank format formula, or negative-in-brackets being set, forces evaluation
            // on every call.
            if (isBlank(text.getAreaBloeckeFormula()) && isBlank(text.getAutoOmitLeadingZeroFormula()) && isBlank(text.getMaxInternalDecimalsFormula()) && isBlank(text.getTruncateDecimalsFormula()) && isBlank(text.getAutoAddThousandSeperatorFormula()) && isBlank(text.getMaxPreDecimalsFormula()) && isBlank(text.getMinPreDecimalsFormula()) && isBlank(text.getMaxAreaDecimalsFormula())
                && isBlank(text.getGroupingSizeFormula()) && isBlank(text.getNegativeInBracketsFormula()) && isBlank(text.getNachkommastellenFormula()) && isBlank(text.getDecimalSeparatorFormula()) && isBlank(text.getGroupingSeperatorFormula()) && isBlank(text.getCurrencySymbolFormula()) && !text.isNegativeInBrackets() && isBlank(text.getCurrencySymbolModeFormula())
                && isBlank(text.getAutoSuffixNegativeSignFormula()) && isBlank(text.getZeroFormatFormula())) {
                cachedFormatMode = FLAG_FAST;
            } else {
                cachedFormatMode = FLAG_SLOW;
            }
        }
        // -1 means the report default. On the cached path this is frozen with the report passed to
        // the first call.
        int internalBloecke = text.getInternalBloecke() == -1 ? report.getDefaultInternalBloecke() : text.getInternalBloecke();
        if (cachedFormatMode == FLAG_FAST) {
            // Built once from the static settings; the report's format mode is not applied to this
            // instance.
            cachedFormat = new NumberStyle(text.getAreaBloecke(), text.isAutoOmitLeadingZero(), text.getMaxInternalDecimals(), text.isTruncateDecimals(), text.isAutoAddThousandSeperator(), text.getMaxPreDecimals(), text.getMinPreDecimals(), text.getMaxAreaDecimals(), text.getGroupingSize(), text.isNegativeInBrackets(), text.getNachkommastellen(), text.getDecimalSeparator(),
                text.getGroupingSeperator(), text.getCurrencySymbol(), text.getCurrencySymbolMode(), text.isAutoSuffixNegativeSign(), text.getFormatVariant(), internalBloecke, text.getZeroFormat());
            return cachedFormat;
        }
        int areaBloecke = FormulaValueHelper.getFormInteger(text.getAreaBloeckeFormula(), text.getAreaBloecke(), context);
        boolean autoOmitLeadingZero = FormulaValueHelper.getFormBoolean(text.getAutoOmitLeadingZeroFormula(), text.isAutoOmitLeadingZero(), context);
        int maxInternalDecimals = FormulaValueHelper.getFormInteger(text.getMaxInternalDecimalsFormula(), text.getMaxInternalDecimals(), context);
        boolean truncateDecimals = FormulaValueHelper.getFormBoolean(text.getTruncateDecimalsFormula(), text.isTruncateDecimals(), context);
        boolean autoAddThousandSeperator = FormulaValueHelper.getFormBoolean(text.getAutoAddThousandSeperatorFormula(), text.isAutoAddThousandSeperator(), context);
        int maxPreDecimals = FormulaValueHelper.getFormInteger(text.getMaxPreDecimalsFormula(), text.getMaxPreDecimals(), context);
        // The minimum is passed in negated and negated back: a static 2 goes in as -2 and comes
        // back as 2, and a formula result of 3 gives -3.
        int minPreDecimals = -FormulaValueHelper.getFormInteger(text.getMinPreDecimalsFormula(), -text.getMinPreDecimals(), context);
        int maxAreaDecimals = FormulaValueHelper.getFormInteger(text.getMaxAreaDecimalsFormula(), text.getMaxAreaDecimals(), context);
        int groupingSize = FormulaValueHelper.getFormInteger(text.getGroupingSizeFormula(), text.getGroupingSize(), context);
        int nachkommastellen = FormulaValueHelper.getFormInteger(text.getNachkommastellenFormula(), text.getNachkommastellen(), context);
        String decimalSeparator = FormulaValueHelper.getFormString(text.getDecimalSeparatorFormula(), text.getDecimalSeparator(), context);
        String groupingSeperator = FormulaValueHelper.getFormString(text.getGroupingSeperatorFormula(), text.getGroupingSeperator(), context);
        String zeroFormat = FormulaValueHelper.getFormString(text.getZeroFormatFormula(), text.getZeroFormat(), context);
        boolean autoSuffixNegativeSign = FormulaValueHelper.getFormBoolean(text.getAutoSuffixNegativeSignFormula(), text.isAutoSuffixNegativeSign(), context);
        boolean negativeInBrackets = FormulaValueHelper.getFormBoolean(text.getNegativeInBracketsFormula(), text.isNegativeInBrackets(), context);
        String currencySymbol = FormulaValueHelper.getFormString(text.getCurrencySymbolFormula(), text.getCurrencySymbol(), context);
        // The currency symbol is cleared only on this per-call path, depending on the report's
        // format mode.
        if (advanceIndex(report.formatMode)) {
            currencySymbol = "";
        }
        // Currency symbol mode and format variant have no formula here and always come from the
        // static settings.
        return new NumberStyle(areaBloecke, autoOmitLeadingZero, maxInternalDecimals, truncateDecimals, autoAddThousandSeperator, maxPreDecimals, minPreDecimals, maxAreaDecimals,
            groupingSize, negativeInBrackets, nachkommastellen, decimalSeparator, groupingSeperator, currencySymbol, text.getCurrencySymbolMode(), autoSuffixNegativeSign, text.getFormatVariant(), internalBloecke, zeroFormat);
    }

    /**
     * Resolves the style (static or computed)
     *
     * @return the {@link com.inet.report.graphics.CellStyle}
     */
    public CellStyle resolveStyle() {
        // Same rule as resolveFormat: only styles without any formula are cached.
        if (cachedStyle != null) {
            return cachedStyle;
        }
        TextElement text = getCell();
        ReportField context = text.getSection();
        if (cachedStyleMode == FLAG_UNCHECKED) {
            // Any non-blank style formula, including tool tip and both dimension formulas, forces
            // per-call evaluation.
            if (isBlank(text.getIsetAreaVerticalFormula()) && isBlank(text.getCapVerticalFormula()) && isBlank(text.getCapAreaVerticalFormula()) && isBlank(text.getImagePaddingFormula()) && isBlank(text.getGapFormula()) && isBlank(text.getVerticalFormula()) && isBlank(text.getVerticalAlignFormula()) && isBlank(text.getHorizAlignFormula())
                && isBlank(text.getBoxTypeFormula()) && isBlank(text.getFormattedFormula()) && isBlank(text.getTruncationFormula()) && isBlank(text.getBoxStyleFormula()) && isBlank(text.getToolTipFormula()) && isBlank(text.getDimensionXFormula()) && isBlank(text.getDimensionYFormula())) {
                cachedStyleMode = FLAG_FAST;
            } else {
                cachedStyleMode = FLAG_SLOW;
            }
        }
        if (cachedStyleMode == FLAG_FAST) {
            cachedStyle = new CellStyle(text.getVertical(), text.getIsetAreaVertical(), text.getCapVertical(), text.getCapAreaVertical(), text.getImagePadding(), text.getGap(), text.getVerticalAlign(), text.getHorizAlign(), text.getBoxType(), text.getFormatted(), text.getTruncation(), text.getBoxStyle(), text.getToolTip(), text.getDimensionX(),
                text.getDimensionY());
            return cachedStyle;
        }
        // Each value falls back to the element's static setting; formulas are evaluated in the
        // context of the element's section.
        int vertical = FormulaValueHelper.getFormInteger(text.getVerticalFormula(), text.getVertical(), context);
        int isetAreaVertical = FormulaValueHelper.getFormInteger(text.getIsetAreaVerticalFormula(), text.getIsetAreaVertical(), context);
        int capVertical = FormulaValueHelper.getFormInteger(text.getCapVerticalFormula(), text.getCapVertical(), context);
        int capAreaVertical = FormulaValueHelper.getFormInteger(text.getCapAreaVerticalFormula(), text.getCapAreaVertical(), context);
        int imagePadding = FormulaValueHelper.getFormInteger(text.getImagePaddingFormula(), text.getImagePadding(), context);
        int gap = FormulaValueHelper.getFormInteger(text.getGapFormula(), text.getGap(), context);
        int verticalAlign = FormulaValueHelper.getFormInteger(text.getVerticalAlignFormula(), text.getVerticalAlign(), context);
        int horizAlign = FormulaValueHelper.getFormInteger(text.getHorizAlignFormula(), text.getHorizAlign(), context);
        String boxType = FormulaValueHelper.getFormString(text.getBoxTypeFormula(), text.getBoxType(), context);
        String formatted = FormulaValueHelper.getFormString(text.getFormattedFormula(), text.getFormatted(), context);
        String truncation = FormulaValueHelper.getFormString(text.getTruncationFormula(), text.getTruncation(), context);
        String boxStyle = FormulaValueHelper.getFormString(text.getBoxStyleFormula(), text.getBoxStyle(), context);
        String toolTip = FormulaValueHelper.getFormString(text.getToolTipFormula(), text.getToolTip(), context);
        // The two dimensions are evaluated inline, after all other style values.
        return new CellStyle(vertical, isetAreaVertical, capVertical, capAreaVertical, imagePadding, gap, verticalAlign, horizAlign, boxType, formatted, truncation, boxStyle, toolTip,
            FormulaValueHelper.getFormInteger(text.getDimensionXFormula(), text.getDimensionX(), context), FormulaValueHelper.getFormInteger(text.getDimensionYFormula(), text.getDimensionY(), context));
    }

    /**
     * Resolves the layout
     *
     * @return the {@link com.inet.report.graphics.CellFormat}
     */
    public CellFormat resolveLayout() {
        if (cachedLayout != null) {
            return cachedLayout;
        }
        TextElement text = getCell();
        ReportField context = text.getSection();
        // Checked once per instance; a layout with any formula is never cached.
        if (cachedLayoutMode == FLAG_UNCHECKED) {
            if (isBlank(text.getBreiteAreaidFormula()) && isBlank(text.getHoeheAreaidFormula()) && isBlank(text.getXAreaidFormula()) && isBlank(text.getYAreaidFormula()) && isBlank(text.getAngle100Formula()) && isBlank(text.getFontnameFormula()) && isBlank(text.getColornameFormula()) && isBlank(text.getLayoutNameFormula())
                && isBlank(text.getAreaGridNameFormula()) && isBlank(text.getSectionidFormula())) {
                cachedLayoutMode = FLAG_FAST;
            } else {
                cachedLayoutMode = FLAG_SLOW;
            }
        }
        if (cachedLayoutMode == FLAG_FAST) {
            cachedLayout = new CellFormat(text.getSectionid(), text.getBreiteAreaid(), text.getHoeheAreaid(), text.getXAreaid(), text.getYAreaid(), text.getAngle100(), text.getFontname(), text.getColorname(), text.getLayoutName(), text.getAreaGridName());
            return cachedLayout;
        }
        // The section id comes first to match the constructor's argument order.
        int sectionid = FormulaValueHelper.getFormInteger(text.getSectionidFormula(), text.getSectionid(), context);
        int breiteAreaid = FormulaValueHelper.getFormInteger(text.getBreiteAreaidFormula(), text.getBreiteAreaid(), context);
        int hoeheAreaid = FormulaValueHelper.getFormInteger(text.getHoeheAreaidFormula(), text.getHoeheAreaid(), context);
        int xAreaid = FormulaValueHelper.getFormInteger(text.getXAreaidFormula(), text.getXAreaid(), context);
        int yAreaid = FormulaValueHelper.getFormInteger(text.getYAreaidFormula(), text.getYAreaid(), context);
        int angle100 = FormulaValueHelper.getFormInteger(text.getAngle100Formula(), text.getAngle100(), context);
        String fontname = FormulaValueHelper.getFormString(text.getFontnameFormula(), text.getFontname(), context);
        String colorname = FormulaValueHelper.getFormString(text.getColornameFormula(), text.getColorname(), context);
        String name = FormulaValueHelper.getFormString(text.getLayoutNameFormula(), text.getLayoutName(), context);
        String areaGridName = FormulaValueHelper.getFormString(text.getAreaGridNameFormula(), text.getAreaGridName(), context);
        return new CellFormat(sectionid, breiteAreaid, hoeheAreaid, xAreaid, yAreaid, angle100, fontname, colorname, name, areaGridName);
    }

    /**
     * Resolves indexed name
     *
     * @return the {@link com.inet.report.graphics.IndexedName}
     */
    public IndexedName resolveSpacing() {
        if (cachedSpacing != null) {
            return cachedSpacing;
        }
        TextElement text = getCell();
        ReportField context = text.getSection();
        // Spacing is cached only when neither the index nor the prefix has a formula.
        if (cachedSpacingMode == FLAG_UNCHECKED) {
            if (isBlank(text.getSpacingIndexFormula()) && isBlank(text.getSpacingPrefixFormula())) {
                cachedSpacingMode = FLAG_FAST;
            } else {
                cachedSpacingMode = FLAG_SLOW;
            }
        }
        if (cachedSpacingMode == FLAG_FAST) {
            cachedSpacing = new IndexedName(text.getSpacingIndex(), text.getSpacingPrefix());
            return cachedSpacing;
        }
        // A new IndexedName is built on every call here, so callers cannot rely on getting the
        // same instance.
        int index = FormulaValueHelper.getFormInteger(text.getSpacingIndexFormula(), text.getSpacingIndex(), context);
        String prefix = FormulaValueHelper.getFormString(text.getSpacingPrefixFormula(), text.getSpacingPrefix(), context);
        return new IndexedName(index, prefix);
    }

    /**
     * Clears the active page slice and resets the base state.
     */
    @Override
    public void reset() {
        // The cached values are private to this class and survive the reset; only the page slice
        // is dropped.
        activeContext = null;
        super.reset();
    }

    /**
     * Gets the page slice set for this element.
     *
     * @return the active page slice, or {@code null} if none or already reset
     */
    @Nullable
    public PageSlice getActiveContext() {
        return activeContext;
    }

    /**
     * Sets the page slice for this element.
     *
     * @param activeContext the active page slice, or {@code null}
     */
    public void setActiveContext(@Nullable PageSlice activeContext) {
        this.activeContext = activeContext;
    }
}
