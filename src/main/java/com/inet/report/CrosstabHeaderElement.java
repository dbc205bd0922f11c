package com.inet.report;

import java.util.List;

/**
 * CrosstabHeaderElement contains data and special format for report element of the crosstab feature
 * on the report part. It delegates to a {@link CrosstabHeader}.
 */
@Deprecated
public class CrosstabHeaderElement extends ReportElement {

    private final CrosstabHeader header;

    CrosstabHeaderElement(CrosstabHeader header, ReportEngine2<?> engine, ReportContainer container) {
        super(51, engine, container);
        this.header = header;
    }

    CrosstabHeader getHeader() {
        return header;
    }

    /**
     * @return true if a subtotal of the group should be suppressed, false otherwise.
     * @see #setSuppressSubTotal(boolean)
     */
    @Deprecated
    public boolean isSuppressSubTotal() {
        return header.isSuppressSubTotal();
    }

    /**
     * Gets a formula to set the suppress group total property at runtime or null.
     *
     * @return a formula with DataFunction output or null
     */
    @Deprecated
    public PropertyFormula getSubTotalFormula() {
        return header.getSubTotalFormula();
    }

    /**
     * Specify if a subtotal of the group should be shown in export or not.
     *
     * @param suppressSubTotal true to suppress group subtotal, false otherwise.
     */
    @Deprecated
    public void setSuppressSubTotal(boolean suppressSubTotal) {
        header.setSuppressSubTotal(suppressSubTotal);
    }

    /**
     * Sets a formula to set the suppress group total property at runtime.
     *
     * @param formula a formula or null if no property formula is needed
     */
    @Deprecated
    public void setSubTotalFormula(PropertyFormula formula) {
        header.setSubTotalFormula(formula);
    }

    /**
     * @param suppressGroupLabel specifies if a group label should be shown in export or not.
     */
    @Deprecated
    public void setSuppressGroupLabel(boolean suppressGroupLabel) {
        header.setSuppressGroupLabel(suppressGroupLabel);
    }

    /**
     * Sets a formula to set the suppress group label property at runtime.
     *
     * @param formula a formula or null if no property formula is needed
     */
    @Deprecated
    public void setGroupLabelFormula(PropertyFormula formula) {
        header.setGroupLabelFormula(formula);
    }

    /**
     * @return true if a group label should be suppressed, false otherwise.
     * @see #setSuppressGroupLabel(boolean)
     */
    @Deprecated
    public boolean isSuppressGroupLabel() {
        return header.isSuppressGroupLabel();
    }

    /**
     * Gets a formula to set the suppress group label property at runtime or null.
     *
     * @return a formula with DataFunction output or null
     */
    @Deprecated
    public PropertyFormula getGroupLabelFormula() {
        return header.getGroupLabelFormula();
    }

    /**
     * Returns a template for a row/column grouping.
     *
     * @return a group template or null if no data source is set
     */
    @Deprecated
    public AreaPairRenderer getTemplate() {
        return header.getTemplate();
    }

    @Deprecated
    public TextElement2 getTextElement() {
        return header.getTextElement();
    }

    void setTextElement(TextElement2 textElement) {
        header.setTextElement(textElement);
    }

    /**
     * Gets the field element of the header.
     *
     * @return the field element or null
     */
    @Deprecated
    public TextElement getFieldElement() {
        return header.getFieldElement();
    }

    void setFieldElement(TextElement fieldElement) {
        header.setFieldElement(fieldElement);
    }

    /**
     * Position cannot be changed through this element. The calls are ignored, while getX and getY
     * read the header.
     */
    @Override
    public void setX(int x) {
        // not supported
    }

    @Override
    public void setY(int y) {
        // not supported
    }

    @Override
    @Deprecated
    public void setWidth(int width) {
        header.setWidth(width);
    }

    /**
     * Forwards the four values x, y, width, height.
     */
    void setBounds(int... bounds) {
        header.setBounds(bounds);
    }

    @Deprecated
    public void setBackgroundColor(int backgroundColor) {
        header.setBackgroundColor(backgroundColor);
    }

    @Deprecated
    public int getBackgroundColor() {
        return header.getBackgroundColor();
    }

    @Deprecated
    public void setBackgroundColorFormula(PropertyFormula formula) {
        header.setBackgroundColorFormula(formula);
    }

    @Deprecated
    public PropertyFormula getBackgroundColorFormula() {
        return header.getBackgroundColorFormula();
    }

    @Override
    @Deprecated
    public int getX() {
        return header.getX();
    }

    @Override
    @Deprecated
    public int getY() {
        return header.getY();
    }

    @Override
    @Deprecated
    public int getWidth() {
        return header.getWidth();
    }

    @Override
    @Deprecated
    public int getHeight() {
        return header.getHeight();
    }

    @Deprecated
    public ReportField getDataSource() {
        return header.getDataSource();
    }

    @Deprecated
    public void setDataSource(ReportField dataSource) {
        header.setDataSource(dataSource);
    }

    /**
     * Applies a boolean property value given by its symbol id.
     */
    void applyAttribute(int symbolId, String value) {
        // Boolean.valueOf makes anything but "true", ignoring case, false. Other ids are ignored.
        switch (symbolId) {
            case 451:
                setSuppressGroupLabel(Boolean.valueOf(value));
                break;
            case 452:
                setSuppressSubTotal(Boolean.valueOf(value));
                break;
            // default is not supported.
        }
    }

    @Override
    void setFormulaByProperty(PropertyFormula f) {
        // The formula is routed by its mapped property id. The ids match those bound in
        // CrosstabHeader, and all others go to ReportElement.
        switch (f.propertyIndex) {
            case 451:
                header.setGroupLabelFormula(f);
                break;
            case 452:
                header.setSubTotalFormula(f);
                break;
            case 1073:
                header.setBackgroundColorFormula(f);
                break;
            default:
                super.setFormulaByProperty(f);
        }
    }

    @Override
    public List<PropertyFormula> getFormulas() {
        // Only the non-null subtotal and group label formulas are appended to the base list. The
        // background color formula is not appended here.
        List<PropertyFormula> formulas = super.getFormulas();
        if (getSubTotalFormula() != null) {
            formulas.add(getSubTotalFormula());
        }
        if (getGroupLabelFormula() != null) {
            formulas.add(getGroupLabelFormula());
        }
        return formulas;
    }

    /**
     * @return always null, this element has no children
     */
    @Override
    public List<? extends ReportElement2> getChildren2() {
        // Returns null rather than an empty list.
        return null;
    }
}
