package com.inet.report;

/**
 * Defines the form field types
 */
public interface FormFieldTypeConstants
{

    /**
     * The field type {@link FormField#setFieldType(int)} for text input element.
     *
     * @see FormField
     * @see FormField#setFieldType(int)
     * @see FormField#getFieldType()
     */
    public static final int TEXT = 0;

    /**
     * The field type {@link FormField#setFieldType(int)} for buttons.
     *
     * @see FormField
     * @see FormField#setFieldType(int)
     * @see FormField#getFieldType()
     */
    public static final int BUTTON = 1;

    /**
     * The field type {@link FormField#setFieldType(int)} for checkbox.
     *
     * @see FormField
     * @see FormField#setFieldType(int)
     * @see FormField#getFieldType()
     */
    public static final int CHECK_BOX = 2;

    /**
     * The field type {@link FormField#setFieldType(int)} for radio buttons.
     *
     * @see FormField
     * @see FormField#setFieldType(int)
     * @see FormField#getFieldType()
     */
    public static final int RADIO_BUTTONS = 3;

    /**
     * The field type {@link FormField#setFieldType(int)} for lists.
     *
     * @see FormField
     * @see FormField#setFieldType(int)
     * @see FormField#getFieldType()
     */
    public static final int LIST = 4;

    /**
     * The field type {@link FormField#setFieldType(int)} for combobox.
     *
     * @see FormField
     * @see FormField#setFieldType(int)
     * @see FormField#getFieldType()
     */
    public static final int COMBO_BOX = 5;
}
