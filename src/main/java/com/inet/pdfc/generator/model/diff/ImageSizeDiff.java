/*
 * Reports a changed image size by passing the old and new widths and heights as four separate
 * message arguments.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Msg;

import java.awt.Dimension;

/**
 * An image has a different size in the tested case
 *
 */
public class ImageSizeDiff extends AttributeDifference<Dimension>
{

    /**
     * @param oldValue
     * @param newValue
     */
    public ImageSizeDiff( Dimension oldValue, Dimension newValue )
    {
        super( TYPE.IMG_SIZE, oldValue, newValue, "module.image.diff.WrongImageSize" );
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getMessage()
    {
        // The stored descriptors are used only when both sizes are null, as the inherited values
        // are transient; the arguments otherwise go as old width, old height, new width, new
        // height.
        if( getOldValue() == null && getNewValue() == null )
        {
            return super.getMessage();
        }
        return Msg.getMsg( getMessageKey(), getOldValue().getWidth(), getOldValue().getHeight(), getNewValue()
                                                                                                              .getWidth(),
                           getNewValue().getHeight() );
    }
}
