/*
 * Resolves a text element's number, date, time and date-time-order settings into NumberStyle,
 * CellStyle, CellFormat and IndexedName values. Each of the four resolvers decides once, on its
 * first call, whether any formula of its group is set. If none is, it builds the value from the
 * element's static getters and returns that same object on every later call. If any is, it
 * evaluates every formula against the element's section on each call and returns a new object. A
 * page slice can be attached alongside, and reset() drops only that slice.
 */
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
        // The resolvers get this text element back through getCell().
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
        // The cache is only filled in FAST mode, so after the first such call the same object
        // comes back each time; in SLOW mode it stays null and every call falls through to formula
        // evaluation.
        if (cachedFormat != null) {
            return cachedFormat;
        }
        TextElement text = getCell();
        ReportField context = text.getSection();
        // The mode field starts at 0 (FLAG_UNCHECKED) and is never set back, so a formula added to
        // the element after the first call is not noticed.
        if (cachedFormatMode == FLAG_UNCHECKED) {
            // FAST needs every listed formula blank and also the static
            // one-currency-symbol-per-page flag off; with that flag on, the slow path runs on each
            // call so the advanceIndex check below can blank the currency symbol per call.
            if (isBlank(text.getSystemDefaultNumberTypeFormula()) && isBlank(text.getSuppressIfZeroFormula()) && isBlank(text.getNegativeTypeFormula()) && isBlank(text.getUseThousandSeparatorsFormula()) && isBlank(text.getUseLeadingZeroFormula()) && isBlank(text.getNDecimalPlacesFormula()) && isBlank(text.getRoundingTypeFormula()) && isBlank(text.getRoundingModeFormula())
                && isBlank(text.getCurrencySymbolTypeFormula()) && isBlank(text.getUseOneCurrencySymbolPerPageFormula()) && isBlank(text.getCurrencyPositionFormula()) && isBlank(text.getThousandSeparatorsSymbolFormula()) && isBlank(text.getDecimalSeparatorsSymbolFormula()) && isBlank(text.getCurrencySymbolFormula()) && !text.isUseOneCurrencySymbolPerPage() && isBlank(text.getAllowFieldClippingFormula())
                && isBlank(text.getUseReverseSignForDisplayFormula()) && isBlank(text.getCurrencySeparatorFormula())) {
                cachedFormatMode = FLAG_FAST;
            } else {
                cachedFormatMode = FLAG_SLOW;
            }
        }
        // An element value of -1 defers to the report: element -1 with report 3 gives 3, element 5
        // gives 5. In FAST mode the value of the first call is frozen into the cached format.
        int internalBloecke = text.getNumeralLanguage() == -1 ? report.getNumeralLanguage() : text.getNumeralLanguage();
        if (cachedFormatMode == FLAG_FAST) {
            // This argument order defines the NumberStyle slots; the slow-path constructor below
            // passes its locals in the same order, so a change to one must be made in both.
            cachedFormat = new NumberStyle(text.getSystemDefaultNumberType(), text.isSuppressIfZero(), text.getNegativeType(), text.isUseThousandSeparators(), text.isUseLeadingZero(), text.getNDecimalPlaces(), text.getRoundingType(), text.getRoundingMode(), text.getCurrencySymbolType(), text.isUseOneCurrencySymbolPerPage(), text.getCurrencyPosition(), text.getThousandSeparatorsSymbol(),
                text.getDecimalSeparatorsSymbol(), text.getCurrencySymbol(), text.isAllowFieldClipping(), text.isUseReverseSignForDisplay(), text.getZeroValueString(), internalBloecke, text.getCurrencySeparator());
            return cachedFormat;
        }
        // Each helper call pairs a formula with its static fallback and evaluates it in the
        // element's section. The local names do not follow the getters they are read from, so
        // trace a slot by its getter, not by its local name.
        int areaBloecke = FormulaValueHelper.getFormInteger(text.getSystemDefaultNumberTypeFormula(), text.getSystemDefaultNumberType(), context);
        boolean autoOmitLeadingZero = FormulaValueHelper.getFormBoolean(text.getSuppressIfZeroFormula(), text.isSuppressIfZero(), context);
        int maxInternalDecimals = FormulaValueHelper.getFormInteger(text.getNegativeTypeFormula(), text.getNegativeType(), context);
        boolean truncateDecimals = FormulaValueHelper.getFormBoolean(text.getUseThousandSeparatorsFormula(), text.isUseThousandSeparators(), context);
        boolean autoAddThousandSeperator = FormulaValueHelper.getFormBoolean(text.getUseLeadingZeroFormula(), text.isUseLeadingZero(), context);
        int maxPreDecimals = FormulaValueHelper.getFormInteger(text.getNDecimalPlacesFormula(), text.getNDecimalPlaces(), context);
        // The fallback is negated going in and the result negated coming out: with rounding type 2
        // the fallback is -2, and if the helper returns it unchanged the slot gets 2 again, while
        // a formula's result ends up with its sign flipped.
        int minPreDecimals = -FormulaValueHelper.getFormInteger(text.getRoundingTypeFormula(), -text.getRoundingType(), context);
        int maxAreaDecimals = FormulaValueHelper.getFormInteger(text.getRoundingModeFormula(), text.getRoundingMode(), context);
        int groupingSize = FormulaValueHelper.getFormInteger(text.getCurrencySymbolTypeFormula(), text.getCurrencySymbolType(), context);
        int nachkommastellen = FormulaValueHelper.getFormInteger(text.getCurrencyPositionFormula(), text.getCurrencyPosition(), context);
        String decimalSeparator = FormulaValueHelper.getFormString(text.getThousandSeparatorsSymbolFormula(), text.getThousandSeparatorsSymbol(), context);
        String groupingSeperator = FormulaValueHelper.getFormString(text.getDecimalSeparatorsSymbolFormula(), text.getDecimalSeparatorsSymbol(), context);
        String zeroFormat = FormulaValueHelper.getFormString(text.getCurrencySeparatorFormula(), text.getCurrencySeparator(), context);
        boolean autoSuffixNegativeSign = FormulaValueHelper.getFormBoolean(text.getUseReverseSignForDisplayFormula(), text.isUseReverseSignForDisplay(), context);
        boolean negativeInBrackets = FormulaValueHelper.getFormBoolean(text.getUseOneCurrencySymbolPerPageFormula(), text.isUseOneCurrencySymbolPerPage(), context);
        String currencySymbol = FormulaValueHelper.getFormString(text.getCurrencySymbolFormula(), text.getCurrencySymbol(), context);
        // Called only on the slow path, with the report's page width; when it returns true, the
        // format built by this call has an empty currency symbol.
        if (advanceIndex(report.pageWidth)) {
            currencySymbol = "";
        }
        // A new NumberStyle is built on each slow call; the clipping flag and zero value string
        // come from static getters here even though the clipping formula took part in the mode
        // check.
        return new NumberStyle(areaBloecke, autoOmitLeadingZero, maxInternalDecimals, truncateDecimals, autoAddThousandSeperator, maxPreDecimals, minPreDecimals, maxAreaDecimals,
            groupingSize, negativeInBrackets, nachkommastellen, decimalSeparator, groupingSeperator, currencySymbol, text.isAllowFieldClipping(), autoSuffixNegativeSign, text.getZeroValueString(), internalBloecke, zeroFormat);
    }

    /**
     * Resolves the style (static or computed)
     *
     * @return the {@link com.inet.report.graphics.CellStyle}
     */
    public CellStyle resolveStyle() {
        // Same caching scheme as resolveFormat: a non-null value means FAST mode was chosen
        // earlier.
        if (cachedStyle != null) {
            return cachedStyle;
        }
        TextElement text = getCell();
        ReportField context = text.getSection();
        // Fifteen formulas decide the mode here; unlike the number format, no static flag forces
        // SLOW.
        if (cachedStyleMode == FLAG_UNCHECKED) {
            if (isBlank(text.getDateOrderFormula()) && isBlank(text.getYearTypeFormula()) && isBlank(text.getMonthTypeFormula()) && isBlank(text.getDayTypeFormula()) && isBlank(text.getDayOfWeekTypeFormula()) && isBlank(text.getDateWindowsDefaultTypeFormula()) && isBlank(text.getDateEraTypeFormula()) && isBlank(text.getDateCalendarTypeFormula())
                && isBlank(text.getDateZeroSeparatorFormula()) && isBlank(text.getDateFirstSeparatorFormula()) && isBlank(text.getDateSecondSeparatorFormula()) && isBlank(text.getDateThirdSeparatorFormula()) && isBlank(text.getDayOfWeekSeparatorFormula()) && isBlank(text.getDayOfWeekPositionFormula()) && isBlank(text.getDayOfWeekEnclosureFormula())) {
                cachedStyleMode = FLAG_FAST;
            } else {
                cachedStyleMode = FLAG_SLOW;
            }
        }
        if (cachedStyleMode == FLAG_FAST) {
            // This slot order must match the slow-path CellStyle constructor below, which passes
            // the date-windows-default type first and the date order second.
            cachedStyle = new CellStyle(text.getDateWindowsDefaultType(), text.getDateOrder(), text.getYearType(), text.getMonthType(), text.getDayType(), text.getDayOfWeekType(), text.getDateEraType(), text.getDateCalendarType(), text.getDateZeroSeparator(), text.getDateFirstSeparator(), text.getDateSecondSeparator(), text.getDateThirdSeparator(), text.getDayOfWeekSeparator(), text.getDayOfWeekPosition(),
                text.getDayOfWeekEnclosure());
            return cachedStyle;
        }
        // The local names do not follow the date getters they read; each one fills the constructor
        // slot that the fast path fills from the same getter.
        int vertical = FormulaValueHelper.getFormInteger(text.getDateWindowsDefaultTypeFormula(), text.getDateWindowsDefaultType(), context);
        int isetAreaVertical = FormulaValueHelper.getFormInteger(text.getDateOrderFormula(), text.getDateOrder(), context);
        int capVertical = FormulaValueHelper.getFormInteger(text.getYearTypeFormula(), text.getYearType(), context);
        int capAreaVertical = FormulaValueHelper.getFormInteger(text.getMonthTypeFormula(), text.getMonthType(), context);
        int imagePadding = FormulaValueHelper.getFormInteger(text.getDayTypeFormula(), text.getDayType(), context);
        int gap = FormulaValueHelper.getFormInteger(text.getDayOfWeekTypeFormula(), text.getDayOfWeekType(), context);
        int verticalAlign = FormulaValueHelper.getFormInteger(text.getDateEraTypeFormula(), text.getDateEraType(), context);
        int horizAlign = FormulaValueHelper.getFormInteger(text.getDateCalendarTypeFormula(), text.getDateCalendarType(), context);
        String boxType = FormulaValueHelper.getFormString(text.getDateZeroSeparatorFormula(), text.getDateZeroSeparator(), context);
        String formatted = FormulaValueHelper.getFormString(text.getDateFirstSeparatorFormula(), text.getDateFirstSeparator(), context);
        String truncation = FormulaValueHelper.getFormString(text.getDateSecondSeparatorFormula(), text.getDateSecondSeparator(), context);
        String boxStyle = FormulaValueHelper.getFormString(text.getDateThirdSeparatorFormula(), text.getDateThirdSeparator(), context);
        String toolTip = FormulaValueHelper.getFormString(text.getDayOfWeekSeparatorFormula(), text.getDayOfWeekSeparator(), context);
        // The last two slots, day-of-week position and enclosure, are evaluated inline rather than
        // through locals.
        return new CellStyle(vertical, isetAreaVertical, capVertical, capAreaVertical, imagePadding, gap, verticalAlign, horizAlign, boxType, formatted, truncation, boxStyle, toolTip,
            FormulaValueHelper.getFormInteger(text.getDayOfWeekPositionFormula(), text.getDayOfWeekPosition(), context), FormulaValueHelper.getFormInteger(text.getDayOfWeekEnclosureFormula(), text.getDayOfWeekEnclosure(), context));
    }

    /**
     * Resolves the layout
     *
     * @return the {@link com.inet.report.graphics.CellFormat}
     */
    public CellFormat resolveLayout() {
        // Same caching scheme: a cached CellFormat exists only after FAST mode was chosen.
        if (cachedLayout != null) {
            return cachedLayout;
        }
        TextElement text = getCell();
        ReportField context = text.getSection();
        // Ten time formulas decide the mode; any one set makes every later call evaluate all ten.
        if (cachedLayoutMode == FLAG_UNCHECKED) {
            if (isBlank(text.getTimeBaseFormula()) && isBlank(text.getAmPmOrderFormula()) && isBlank(text.getHourTypeFormula()) && isBlank(text.getMinuteTypeFormula()) && isBlank(text.getSecondTypeFormula()) && isBlank(text.getHourMinuteSeparatorFormula()) && isBlank(text.getMinuteSecondSeparatorFormula()) && isBlank(text.getAmStringFormula())
                && isBlank(text.getPmStringFormula()) && isBlank(text.getSystemDefaultTimeTypeFormula())) {
                cachedLayoutMode = FLAG_FAST;
            } else {
                cachedLayoutMode = FLAG_SLOW;
            }
        }
        if (cachedLayoutMode == FLAG_FAST) {
            // The system-default time type goes into the first slot, ahead of the time base,
            // matching the slow path below.
            cachedLayout = new CellFormat(text.getSystemDefaultTimeType(), text.getTimeBase(), text.getAmPmOrder(), text.getHourType(), text.getMinuteType(), text.getSecondType(), text.getHourMinuteSeparator(), text.getMinuteSecondSeparator(), text.getAmString(), text.getPmString());
            return cachedLayout;
        }
        // The local names do not match the time getters they read; the slot order follows the
        // fast-path call above.
        int sectionid = FormulaValueHelper.getFormInteger(text.getSystemDefaultTimeTypeFormula(), text.getSystemDefaultTimeType(), context);
        int breiteAreaid = FormulaValueHelper.getFormInteger(text.getTimeBaseFormula(), text.getTimeBase(), context);
        int hoeheAreaid = FormulaValueHelper.getFormInteger(text.getAmPmOrderFormula(), text.getAmPmOrder(), context);
        int xAreaid = FormulaValueHelper.getFormInteger(text.getHourTypeFormula(), text.getHourType(), context);
        int yAreaid = FormulaValueHelper.getFormInteger(text.getMinuteTypeFormula(), text.getMinuteType(), context);
        int angle100 = FormulaValueHelper.getFormInteger(text.getSecondTypeFormula(), text.getSecondType(), context);
        String fontname = FormulaValueHelper.getFormString(text.getHourMinuteSeparatorFormula(), text.getHourMinuteSeparator(), context);
        String colorname = FormulaValueHelper.getFormString(text.getMinuteSecondSeparatorFormula(), text.getMinuteSecondSeparator(), context);
        String name = FormulaValueHelper.getFormString(text.getAmStringFormula(), text.getAmString(), context);
        String areaGridName = FormulaValueHelper.getFormString(text.getPmStringFormula(), text.getPmString(), context);
        // A new CellFormat is built each time, so callers cannot rely on object identity between
        // SLOW-mode calls.
        return new CellFormat(sectionid, breiteAreaid, hoeheAreaid, xAreaid, yAreaid, angle100, fontname, colorname, name, areaGridName);
    }

    /**
     * Resolves indexed name
     *
     * @return the {@link com.inet.report.graphics.IndexedName}
     */
    public IndexedName resolveSpacing() {
        // Same caching scheme, here with only two formulas in the group.
        if (cachedSpacing != null) {
            return cachedSpacing;
        }
        TextElement text = getCell();
        ReportField context = text.getSection();
        if (cachedSpacingMode == FLAG_UNCHECKED) {
            // If either the order formula or the separator formula is set, the mode is SLOW.
            if (isBlank(text.getDateTimeOrderFormula()) && isBlank(text.getDateTimeSeparatorFormula())) {
                cachedSpacingMode = FLAG_FAST;
            } else {
                cachedSpacingMode = FLAG_SLOW;
            }
        }
        if (cachedSpacingMode == FLAG_FAST) {
            cachedSpacing = new IndexedName(text.getDateTimeOrder(), text.getDateTimeSeparator());
            return cachedSpacing;
        }
        // Order and separator are evaluated on each call against the element's section.
        int index = FormulaValueHelper.getFormInteger(text.getDateTimeOrderFormula(), text.getDateTimeOrder(), context);
        String prefix = FormulaValueHelper.getFormString(text.getDateTimeSeparatorFormula(), text.getDateTimeSeparator(), context);
        return new IndexedName(index, prefix);
    }

    /**
     * Clears the active page slice and resets the base state.
     */
    @Override
    public void reset() {
        // Only the page slice is cleared. The cached values and mode flags are private to this
        // class, so super.reset() cannot touch them and they survive a reset.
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
        // Returns null before any slice is set and after reset().
        return activeContext;
    }

    /**
     * Sets the page slice for this element.
     *
     * @param activeContext the active page slice, or {@code null}
     */
    public void setActiveContext(@Nullable PageSlice activeContext) {
        // Null is accepted, which has the same effect on this field as reset().
        this.activeContext = activeContext;
    }
}
