package com.inet.report;

/**
 * Interface for classes that can have a formula field as ValueField.
 */
public interface FormulaFieldOwner
{

    /**
     * Display modes for getDisplayMode and setDisplayMode. The values 0 to 4 equal those in
     * ValueModeConstants and must stay equal to them. MODE_DEFAULT shows text in all groups and a
     * running summary for numbers.
     */
    int MODE_DEFAULT = 0;
    /**
     * Shown only for the first element of a group; the first number is shown as a static value.
     */
    int MODE_FIRST = 1;
    /**
     * Shown only for the last element of a group; the last number is shown as a static value.
     */
    int MODE_LAST = 2;
    /**
     * Shown as a normal field.
     */
    int MODE_ALL = 3;
    /**
     * The value is not shown.
     */
    int MODE_NONE = 4;

    /**
     * Set to true if the display of the formula should be hidden.
     * @param hidden true if hidden
     * @see #isHidden()
     */
    void setHidden( boolean hidden );


    /**
     * Return true if the display of the formula should is hidden.
     * @return true if hidden
     * @see #setHidden(boolean)
     */
    boolean isHidden();

    /**
     * The formula as value or null.
     * @param formula the formula of a attribute or null
     * @see #getFormulaValue()
     */
    void setFormulaValue(PropertyFormula formula);

    /**
     * The formula as value or null.
     * @return a Formula or null
     * @see #setFormulaValue(Formula)
     */
    PropertyFormula getFormulaValue();

    /**
     * Get the display mode for the first, the last or all values.
     * @return the display mode like {@link #MODE_DEFAULT}
     * @see #setDisplayMode(int)
     */
    int getDisplayMode();

    /**
     * Sets the display mode for the first, the last or all values.
     * @param mode unknow values are ignored
     * @see #getDisplayMode()
     */
    void setDisplayMode(int mode);

    /**
     * Gets the default value for an empty value, <code>null</code> if not set.
     * @return a formula as the default or <code>null</code>
     * @see #setDefaultFormula(Formula)
     */
    PropertyFormula getDefaultFormula();

   /**
    * Sets the default value for an empty value.
    * @param formula a formula as default or <code>null</code>
    * @see #getDefaultFormula()
    */
    void setDefaultFormula(PropertyFormula formula);

    /**
     * Sets the aligment of the HTML-Element
     * @param align the align
     * @see #getAlignment()
     */
    public void setAlignment(int align);

    /**
     * Returns the aligment of the HTML-Element
     * @return the align
     * @see #setAlignment(int)
     */
    public int getAlignment();

    /**
     * Get the suppressIfDuplicate property.
     * @return the suppressIfDuplicate
     */
    public boolean isSuppressIfDuplicate();


    /**
     * Sets suppressIfDuplicate
     * @param suppressIfDuplicate The suppressIfDuplicate to set.
     */
    @SuppressWarnings("javadoc")
    public void setSuppressIfDuplicate( boolean suppressIfDuplicate );


    /**
     * returns the Formula that aggregate the value of this field of different sections or <code>null</code> if not
     * needed.
     * @return a formula or <code>null</code>
     * @see #setSummaryFormula(Formula)
     */
    public PropertyFormula getSummaryFormula();

    /**
     * Sets the formula that aggregate the value of this field of different sections.
     * @param formula the formula or <code>null</code>
     * @see #getSummaryFormula()
     */
    public void setSummaryFormula( PropertyFormula formula );

    /**
     * Get the growable property.
     * @return true if the field is growable
     */
    public boolean isCanGrow();

    /**
     * Sets the growable property.
     * @param canGrow true if the field is growable
     */
    public void setCanGrow( boolean canGrow );


    /**
     * Set the close formula for <code>onClose()</code> events.
     * @see #getCloseFormula()
     */
    public void setCloseFormula( PropertyFormula formula );


    /**
     * Gets the close formula for <code>onClose()</code> events.
     * @see #setCloseFormula(Formula)
     */
    public PropertyFormula getCloseFormula();

    /**
     * Set the autosize property.
     * @param autoSize true if the field is autosized
     */
    public void setAutoSize( boolean autoSize );


    /**
     * Get the autosize property.
     * @return true if the field is autosized
     */
    public boolean isAutoSize();

    /**
     * Sets the sort Formula for this Element. This is an alternative to the Element name.
     *
     * @param sortFormula the sort Formula
     */
    public void setSortFormula(PropertyFormula sortFormula);

    /**
     * Gets the sort Formula for this Element.
     *
     * @return the sortFormula
     * @see #setSortFormula(Formula)
     */
    public PropertyFormula getSortFormula();

    /**
     * Get the label that should be placed befor the value.
     * @return the field label or an empty string.
     * @see #setLabel(String)
     */
    public String getLabel();

    /**
     * Set the label that should be placed befor the value.
     * @param fieldLabel the field label
     * @see #getLabel()
     */
    public void setLabel( String fieldLabel );

    /**
     * Gets the related Formula or null
     * @return a Formula or null
     * @see #setHelpFormula(Formula)
     */
    @SuppressWarnings("javadoc")
    public PropertyFormula getHelpFormula();

    /**
     * Set a Formula
     * @param formula the formula or null
     * @see #getHelpFormula()
     */
    void setHelpFormula(final PropertyFormula formula);

}
