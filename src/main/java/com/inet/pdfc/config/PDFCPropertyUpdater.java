package com.inet.pdfc.config;

/**
 * Use for updating available properties of the {@link PDFCProperty} of this plugin.<br>
 * This class is for internal use only and provides functional access to package local methods like
 * {@link PDFCProperty#setDefaultValue(Object)}.
 *
 */
public class PDFCPropertyUpdater
{

    /**
     * Change the value of the property.
     *
     * @param prop the {@link PDFCProperty} to modify value of
     * @param newDefault new default value of the property.
     * @param <T> property value type
     */
    public static <T> void modifyDefault( PDFCProperty<T> prop, T newDefault )
    {
        // No bound or valid-value check is made. The new default applies to every user of the
        // shared constant.
        prop.setDefaultValue( newDefault );
    }

}
