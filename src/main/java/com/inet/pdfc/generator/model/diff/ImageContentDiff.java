package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Msg;

import java.io.Serializable;

/**
 * diff information when two images have a different content
 */
public class ImageContentDiff extends AttributeDifference<Serializable>
{

    /**
     * create image content diff
     * 
     */
    public ImageContentDiff()
    {
        // Carries no values, so both descriptors are "null" and equals treats all instances as
        // equal.
        super( TYPE.IMG_CONTENT, null, null, "module.image.diff.Content" );
    }

    /**
     * a generic message without description
     * 
     * @inheritDoc
     */
    @Override
    public String getMessage()
    {
        // The key takes no arguments, unlike the base message, which would pass the descriptors.
        return Msg.getMsg( getMessageKey() );
    }
}
