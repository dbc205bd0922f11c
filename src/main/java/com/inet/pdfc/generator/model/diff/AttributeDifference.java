package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.i18n.Msg;

import java.io.Serializable;

/**
 * Base class for attribute differences between two pages. Concrete classes have to provide a message and a type.
 *
 *
 * @param <T> the type of the attributes
 */
@PublicApi
@JsonData
public abstract class AttributeDifference<T> implements Serializable, Comparable<AttributeDifference<?>>
{
    /**
     * the old value, not serialized
     */
    private transient T oldValue;

    /**
     * the new value, not serialized
     */
    private transient T newValue;

    /**
     * The type of the diff
     *
     */
    @PublicApi
    public enum TYPE
    {
        /**
         * The difference has a color
         */
        ABSTRACT_COLOR,

        /**
         * The fillcolor of geometric shape is different.
         *
         */
        SHAPEFILL,

        /**
         * Checked/Unchecked diff of checkboxes
         *
         */
        CHECKED,

        /**
         * Any point of a bezier curve is different
         */
        CURVE_POINT,

        /**
         * Whether the bezier curves are cubic or quadratic
         */
        CURVE_TYPE,

        /**
         * The font family differs between two AnnotatedText objects.
         */
        FONT_FAMILY,

        /**
         * The font style (plain, italic, underlined, ...) differs between two AnnotatedText objects.
         */
        FONT_STYLE,

        /**
         * Differences in the font size
         */
        FONT_SIZE,

        /**
         * The font color differs
         *
         */
        FONT_COLOR,

        /**
         * the image content is different
         */
        IMG_CONTENT,

        /**
         * the image meta data is different
         */
        IMG_META,

        /**
         * the partial image content is different
         */
        IMG_PARTCONTENT,

        /**
         * the image has a different size
         */
        IMG_SIZE,

        /**
         * Lines differ in the width
         */
        LINE_SIZE,

        /**
         * Lines differ in the style (e.g. solid/dashed/dotted)
         */
        LINE_STYLE,

        /**
         * Lines differ in thickness.
         */
        LINE_THICKNESS,

        /**
         * Lines differ in color
         */
        LINE_COLOR,

        /**
         * Pages aren't the same, but with a miniature view the difference is hard to spot
         *
         */
        MINIFIED,

        /**
         * Page has a different aspect ratio
         */
        ASPECT_RATIO,

        /**
         * Page has a different PageBoundaries bounds
         */
        PAGE_BOX_BOUNDS,


        /**
         * Page has a different PageBoundaries size
         */
        PAGE_BOX_SIZE,

        /**
         * Page has a different PageBoundaries location
         */
        PAGE_BOX_LOC,

        /**
         * Page margins differ
         */
        PAGE_MARGIN,

        /**
         * Page has a different rotation
         */
        PAGE_ROTATION,

        /**
         * The content of text controls are different
         */
        TEXT_CONTROL,

        /**
         * The location of the text is different
         */
        TEXT_LOC,

        /**
         * The rotation of the text is different
         */
        TEXT_ROTATION,

        /**
         * Underline length and/or position is different
         */
        UNDERLINE,

        /**
         * Only an Underline is different
         */
        UNDERLINE_LENGTH,


        /**
         * The text contains symbols that were tested as not displayed correctly by the used font.
         */
        LANG_UNSUPPORTED,
        
        /**
         * The languages in the text differ from another instance
         */
        LANG_DIFFERENT,

        /**
         * Difference was found by a separate compare module.
         */
        MISC,

        /**
         * the spacing between two TextItems is different
         */
        SPACING,

        /**
         * Different position of an image
         */
        IMAGE_LOC
    }

    /**
     * type of the diff
     */
    private TYPE instanceType;

    /**
     * Handed to Msg.getMsg; subclasses that build their own message arguments read it through
     * getMessageKey.
     */
    private String messageKey;

    /**
     * textual descriptions of the old and new value
     */
    private String oldValueDescriptor;

    /**
     * Unlike the values, both descriptors are serialized, so getMessage can still produce text
     * when the transient values are gone.
     */
    private String newValueDescriptor;

    /**
     * Private constructor without parameters
     *
     */
    private AttributeDifference()
    {
    }

    /**
     * Create an new instance of an AttributeDifference and describe both values.
     *
     * @param oldValue
     *            the old value
     * @param newValue
     *            the new value
     */
    private AttributeDifference( T oldValue, T newValue )
    {
        this.oldValue = oldValue;
        this.newValue = newValue;
        // The values are assigned first, and the descriptors are computed while the subclass
        // constructor has not run yet, so overrides see only their argument.
        oldValueDescriptor = formatValue( oldValue );
        newValueDescriptor = formatValue( newValue );
    }

    /**
     * Create an new instance
     *
     * @param instanceType
     *            the type
     * @param oldValue
     *            the old value
     * @param newValue
     *            the new value
     * @param messageKey
     *            the message key to localize message
     */
    public AttributeDifference( TYPE instanceType, T oldValue, T newValue, String messageKey )
    {
        // Chains to the private constructor so the descriptors exist before the type and key are
        // set.
        this( oldValue, newValue );
        this.instanceType = instanceType;
        this.messageKey = messageKey;
    }

    /**
     * Produce a short textual description of a value.
     *
     * @param value value
     * @return a description of the value
     */
    String formatValue( T value )
    {
        // A null value gives the text "null".
        return String.valueOf( value );
    }

    /**
     * the key of the localized message
     *
     * @return the message key
     */
    String getMessageKey()
    {
        return messageKey;
    }

    /**
     * get the full translated difference representation
     *
     * @return a message for the pane
     */
    public String getMessage()
    {
        // With both values null, they were either never given or dropped as transient, so the
        // stored descriptors are used. If only one is null, the raw values are still passed.
        if( getOldValue() == null && getNewValue() == null )
        {
            return Msg.getMsg( getMessageKey(), getOldValueDescriptor(), getNewValueDescriptor() );
        }
        return Msg.getMsg( getMessageKey(), getOldValue(), getNewValue() );
    }

    /**
     * @param obj other
     * @return isEquals
     */
    @Override
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public boolean equals( Object obj )
    {
        // Exact class match: two different subclasses holding equal values are never equal. The
        // instance type and message key are not compared.
        if( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        AttributeDifference<T> diff = (AttributeDifference<T>)obj;
        return isEqual( diff.getOldValue(), getOldValue() ) && isEqual( diff.getNewValue(), getNewValue() );
    }

    /**
     * Null-safe equality: two nulls are equal, null and non-null are not.
     */
    private boolean isEqual( Object value, Object oldValue )
    {
        if( value == null )
        {
            return oldValue == null;
        }
        return value.equals( oldValue );
    }

    /**
     * @param o other
     * @return -1 0 1
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public int compareTo( AttributeDifference<?> o )
    {
        // Orders by fully qualified class name only. Two instances of the same class compare as 0
        // whatever their values, and subclasses may break that tie.
        if( getClass() != o.getClass() )
        {
            return getClass().getName().compareTo( o.getClass().getName() );
        }
        return 0;
    }

    /**
     * Get old value
     *
     * @return old value
     */
    public T getOldValue()
    {
        return oldValue;
    }

    /**
     * Get new value
     *
     * @return new value
     */
    public T getNewValue()
    {
        return newValue;
    }

    /**
     * Get instance type
     *
     * @return type
     */
    public TYPE getInstanceType()
    {
        return instanceType;
    }

    /**
     * Describes the old value for Serializable values.
     *
     * @return a description of the old value
     */
    public String getOldValueDescriptor()
    {
        // Computed once at construction by formatValue and kept across serialization.
        return oldValueDescriptor;
    }

    /**
     * Describes the new value for Serializable values.
     *
     * @return a description of the new value
     */
    public String getNewValueDescriptor()
    {
        return newValueDescriptor;
    }
}
