package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.generator.postcompare.GeomShapeComparator;
import com.inet.pdfc.i18n.Msg;

import java.awt.Paint;
import java.io.Serializable;

/**
 * Base for paint differences. Paints are described through GeomShapeComparator.describe instead of
 * toString, both for the stored descriptors and for the message.
 */
public abstract class AbstractColorDiff extends AttributeDifference<Paint>
{
    private transient Paint oldPaint;

    private transient Paint newPaint;

    private transient String oldPaintDescriptor;

    private transient String newPaintDescriptor;

    public AbstractColorDiff( TYPE instanceType, Paint oldValue, Paint newValue, String messageKey )
    {
        // The super constructor calls the formatValue override before this constructor body runs,
        // so formatValue must not rely on any field of this class.
        super( instanceType, oldValue, newValue, messageKey );
        // serializable paints are kept as they are, all others are only kept as a description
        oldPaint = oldValue;
        newPaint = newValue;
        if( !( oldValue instanceof Serializable ) )
        {
            oldPaintDescriptor = GeomShapeComparator.describe( oldValue );
        }
        if( !( newValue instanceof Serializable ) )
        {
            newPaintDescriptor = GeomShapeComparator.describe( newValue );
        }
    }

    @Override
    protected String formatValue( Paint value )
    {
        return GeomShapeComparator.describe( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Paint getNewValue()
    {
        return newPaint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Paint getOldValue()
    {
        return oldPaint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage()
    {
        // Local copies shadow the fields, so describing on demand never writes back into the
        // instance.
        String oldPaintDescriptor = this.oldPaintDescriptor;
        if( oldPaintDescriptor == null )
        {
            // no description stored, so describe the paint itself; after deserialization only the
            // value descriptor of the superclass is left
            oldPaintDescriptor = oldPaint != null ? GeomShapeComparator.describe( oldPaint ) : getOldValueDescriptor();
        }

        String newPaintDescriptor = this.newPaintDescriptor;
        if( newPaintDescriptor == null )
        {
            // no description stored, so describe the paint itself; after deserialization only the
            // value descriptor of the superclass is left
            newPaintDescriptor = newPaint != null ? GeomShapeComparator.describe( newPaint ) : getNewValueDescriptor();
        }

        // The old description is passed before the new one.
        return Msg.getMsg( getMessageKey(), oldPaintDescriptor, newPaintDescriptor );
    }
}
