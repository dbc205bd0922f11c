/*
 * Records a change of paint between an old and a new element and keeps each paint in a form that
 * survives serialization. The live paints sit in transient fields. Alongside each one, the
 * constructor stores either the paint itself, when it is Serializable, or a text description made
 * right away. The getters and getMessage try the live paint first and fall back to these stored
 * forms. Subclasses supply only the message key. The base class gets nulls, so its own value
 * fields stay empty, and its equals compares paints through the overridden getters.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.generator.postcompare.LineComparator;
import com.inet.pdfc.i18n.Messages;

import java.awt.Paint;
import java.io.Serializable;

public abstract class AbstractColorDiff extends AttributeDifference<Paint>
{

    /**
     * Transient, so this is null after deserialization; only paintNewSerializable or paintNewText
     * carries the new paint across.
     */
    private transient Paint paintNew;

    private transient Paint paintOld;

    private String paintNewText;

    private String paintOldText;

    private Serializable paintNewSerializable;

    private Serializable paintOldSerializable;

    /**
     * @param paintOld the old paint
     * @param paintNew the new paint
     */
    public AbstractColorDiff( Paint paintOld, Paint paintNew )
    {
        super( null, null );
        this.paintNew = paintNew;
        this.paintOld = paintOld;
        if( paintOld instanceof Serializable )
        {
            this.paintOldSerializable = (Serializable)paintOld;
        }
        else
        {
            // A non-Serializable paint cannot be restored after deserialization, so its
            // description is built now while the paint is still available. A null paint also lands
            // here, because null is never an instance of Serializable.
            this.paintOldText = LineComparator.describe( paintOld );
        }
        if( paintNew instanceof Serializable )
        {
            this.paintNewSerializable = (Serializable)paintNew;
        }
        else
        {
            this.paintNewText = LineComparator.describe( paintNew );
        }
    }

    /**
     * The new paint
     * @return The new paint
     */
    @Override
    public Paint getNewValue()
    {
        // After deserialization this returns the Serializable copy, or null if the paint was
        // described as text instead.
        return paintNew != null ? paintNew : (Paint)paintNewSerializable;
    }

    /**
     * The old paint
     * @return The old paint
     */
    @Override
    public Paint getOldValue()
    {
        return paintOld != null ? paintOld : (Paint)paintOldSerializable;
    }

    @Override
    public String getMessage()
    {
        String newDescription = paintNewText;
        // The text is null only when the paint was Serializable, so describe runs on the live
        // paint or on its deserialized copy.
        if( newDescription == null )
        {
            newDescription = LineComparator.describe( paintNew != null ? paintNew : (Paint)paintNewSerializable );
        }
        String oldDescription = paintOldText;
        if( oldDescription == null )
        {
            oldDescription = LineComparator.describe( paintOld != null ? paintOld : (Paint)paintOldSerializable );
        }
        return Messages.getMsg( getMessageKey(), oldDescription, newDescription );
    }
}
