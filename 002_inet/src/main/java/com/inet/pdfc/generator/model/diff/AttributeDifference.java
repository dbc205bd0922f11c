package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.i18n.Msg;

import java.io.Serializable;

/**
 * abstraction for comparable differences which are describable by a message
 * 
 * @param <T> value type
 */
@JsonData
@PublicApi
public abstract class AttributeDifference<T> implements Comparable<AttributeDifference<?>>, Serializable
{

    /**
     * These raw values are transient, so a deserialized instance holds null here and only the
     * string descriptors below carry the values across.
     */
    private transient T oldValue;

    private transient T newValue;

    private TYPE instanceType;

    private String messageKey;

    private String oldValueDescriptor;

    private String newValueDescriptor;

    private AttributeDifference()
    {
    }

    private AttributeDifference( T oldValAt, T newValAt )
    {
        this.oldValue = oldValAt;
        this.newValue = newValAt;
        // The descriptors are built at once, while the raw values exist, because they are the only
        // form of the values that survives serialization. An override of formatValue runs before
        // any subclass constructor body, so it may rely only on its argument.
        this.oldValueDescriptor = formatValue( oldValAt );
        this.newValueDescriptor = formatValue( newValAt );
    }

    /**
     * Creates a new instance with the given parameterS.
     * 
     * @param instanceType the type of attribute difference
     * @param oldVal the old value
     * @param newVal the new value
     * @param msgKey the key to message which describes this difference
     */
    public AttributeDifference( TYPE instanceType, T oldVal, T newVal, String msgKey )
    {
        this( oldVal, newVal );
        this.instanceType = instanceType;
        this.messageKey = msgKey;
    }

    /**
     * overrideable method which formats the value into readable formatting for an message. Autoboxing is not prevented.
     * 
     * @param rawValue which represents the value.
     * @return a descriptor which represents the value
     */
    String formatValue( T rawValue )
    {
        // String.valueOf turns null into the text "null", so a descriptor is never null.
        return String.valueOf( rawValue );
    }

    /**
     * returns the message key
     * 
     * @return the messageKey
     */
    String getMessageKey()
    {
        return this.messageKey;
    }

    /**
     * Returns the description of the difference by using the assigned message.
     * 
     * @return the description.
     */
    public String getMessage()
    {
        // Both values null means either a deserialized instance or a difference created with two
        // nulls; the message is then built from the stored descriptors, which read "null" in the
        // second case.
        if( getOldValue() == null && getNewValue() == null )
        {
            return Msg.getMsg( getMessageKey(), getOldValueDescriptor(), getNewValueDescriptor() );
        }
        return Msg.getMsg( getMessageKey(), getOldValue(), getNewValue() );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this.getClass() != obj.getClass() )
        {
            return false;
        }
        @SuppressWarnings( "unchecked" )
        AttributeDifference<T> other = ( (AttributeDifference<T>)obj );
        // Only the class and the raw values take part; instanceType and messageKey are ignored.
        // Two deserialized instances of one class have null raw values and so compare equal.
        return isEqual( other.getOldValue(), this.getOldValue() ) && isEqual( other.getNewValue(), this.getNewValue() );
    }

    /**
     * Two nulls count as equal; a null never equals a non-null value.
     */
    private boolean isEqual( Object a, Object b )
    {
        if( a == null )
        {
            return b == null;
        }

        return a.equals( b );
    }

    @Override
    public int compareTo( AttributeDifference<?> dif )
    {
        // Orders by class name only, so sorting groups differences of one class together; within a
        // class every pair compares as 0 and keeps its input order under a stable sort.
        if( this.getClass() != dif.getClass() )
        {
            return this.getClass().getName().compareTo( dif.getClass().getName() );
        }
        return 0;
    }

    /**
     * returns the old value
     * 
     * @return the old value
     */
    public T getOldValue()
    {
        return this.oldValue;
    }

    /**
     * returns the new value
     * 
     * @return the new value
     */
    public T getNewValue()
    {
        return this.newValue;
    }

    /**
     * returns type of attribute difference
     * 
     * @return the type of attribute difference
     */
    public TYPE getInstanceType()
    {
        return this.instanceType;
    }

    /**
     * returns descriptor of old value
     * 
     * @return the descriptor of old value
     */
    public String getOldValueDescriptor()
    {
        return this.oldValueDescriptor;
    }

    /**
     * returns descriptor of new value
     * 
     * @return the descriptor of new value
     */
    public String getNewValueDescriptor()
    {
        return this.newValueDescriptor;
    }

    /**
     * type of attribute difference
     */
    @PublicApi
    public enum TYPE
    {
        /**
         * any difference of a color on any non shape object
         */
        ABSTRACT_COLOR,

        /**
         * any difference of a color on ShapeObject. (Background)
         */
        SHAPEFILL,

        /**
         * any difference on checked state on ChoiceRadioButtonGroups
         */
        CHECKED,

        /**
         * any difference on a curve point
         */
        CURVE_POINT,

        /**
         * any difference on a curve type
         */
        CURVE_TYPE,

        /**
         * any difference on a font family
         */
        FONT_FAMILY,

        /**
         * any difference on a font style
         */
        FONT_STYLE,

        /**
         * any difference on a font size
         */
        FONT_SIZE,

        /**
         * any difference on a font color or opacity
         */
        FONT_COLOR,

        /**
         * any difference on the content of an Image
         */
        IMG_CONTENT,

        /**
         * any difference on the part content of an Image
         */
        IMG_PARTCONTENT,

        /**
         * any difference on size of an Image
         */
        IMG_SIZE,

        /**
         * any difference on start and end of an PathGObject
         */
        LINE_SIZE,

        /**
         * any difference on Dasharray of an Polyline
         */
        LINE_STYLE,

        /**
         * any difference on any dimension of a PathGObject
         */
        LINE_THICKNESS,

        /**
         * any difference on the color of a Line
         */
        LINE_COLOR,

        /**
         * any difference on parameter {@link PDFSettings#MINIFIED_PDFS}
         */
        MINIFIED,

        /**
         * any difference on aspect ratio
         */
        ASPECT_RATIO,

        /**
         * any difference on attribute
         * {@link com.inet.pdfc.specificator.attributes.CacheAttribute#BOUNDBOX}
         */
        PAGE_BOX_BOUNDS,

        /**
         * any difference on height or width of attribute
         * {@link com.inet.pdfc.specificator.attributes.CacheAttribute#BOUNDBOX}
         */
        PAGE_BOX_SIZE,

        /**
         * any difference on the x or y positioning of attribute
         * {@link com.inet.pdfc.specificator.attributes.CacheAttribute#BOUNDBOX}
         */
        PAGE_BOX_LOC,

        /**
         * any difference on
         * {@link com.inet.pdfc.specificator.attributes.CacheAttribute#MARGIN}. Values consisting of top, bottom, left
         * or right. The values can be escaped by PDFBox.
         */
        PAGE_MARGIN,

        /**
         * any difference on {@link com.inet.pdfc.specificator.attributes.CacheAttribute#ROTATION}
         */
        PAGE_ROTATION,

        /**
         * any difference on the text of a TextControl
         */
        TEXT_CONTROL,

        /**
         * any difference on a coordinates of the PDFText
         */
        TEXT_LOC,

        /**
         * any difference on TextStyle RotationDegree
         */
        TEXT_ROTATION,

        /**
         * any difference on TextDecoration of LINE_THROUGH and no underlying change on text
         */
        UNDERLINE,

        /**
         * any difference of length on TextDecoration of LINE_THROUGH
         */
        UNDERLINE_LENGTH,

        /**
         * any difference on Language when language isn't supported
         */
        LANG_UNSUPPORTED,

        /**
         * any difference on Language when language is both supported
         */
        LANG_DIFFERENT,

        /**
         * any difference which doesn't fall into the other types
         */
        MISC,

        /**
         * any difference on spacing between characters or blocks
         */
        SPACING,
    }

}
