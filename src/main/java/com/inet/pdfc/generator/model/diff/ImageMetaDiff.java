package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.ImageMetaData;

/**
 * {@link ImageMetaData} is different
 * 
 */
public class ImageMetaDiff extends AttributeDifference<Object>
{

    /**
     * create a image metadata diff
     * 
     * @param key which part is different
     * @param oldValue old value
     * @param newValue new value
     */
    public ImageMetaDiff( ImageMetaData.KEY key, Object oldValue, Object newValue )
    {
        // The key suffix is the KEY name in lower case, so key must not be null.
        super( TYPE.IMG_META, oldValue, newValue, "module.image.diff.meta." + key.name().toLowerCase() );
    }

    @Override
    public String getMessage()
    {
        // Always passes the raw values, even when both are null, instead of falling back to the
        // descriptors.
        return Msg.getMsg( getMessageKey(), getOldValue(), getNewValue() );
    }

}
