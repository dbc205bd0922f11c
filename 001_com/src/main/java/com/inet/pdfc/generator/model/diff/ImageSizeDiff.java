/*
 * Reports changed image dimensions. The message receives old width, old height, new width and new
 * height in that order, and because Dimension returns doubles, 640 arrives as 640.0.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Messages;

import java.awt.Dimension;

public class ImageSizeDiff extends AttributeDifference<Dimension>
{

    /**
     * @param oldValue the valueOld
     * @param newValue the valueNew
     */
    public ImageSizeDiff( Dimension oldValue, Dimension newValue )
    {
        super( oldValue, newValue );
    }

    @Override
    public String getMessage()
    {
        return Messages.getMsg( getMessageKey(), getOldValue().getWidth(), getOldValue().getHeight(),
                                getNewValue().getWidth(), getNewValue().getHeight() );
    }

    @Override
    protected String getMessageKey()
    {
        return "module.image.diff.WrongImageSize";
    }
}
