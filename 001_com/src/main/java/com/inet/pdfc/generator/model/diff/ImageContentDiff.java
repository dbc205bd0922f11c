/*
 * Flags that an image's content differs without carrying values: both values are null, so any two
 * instances are equal, and the message takes no arguments.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Messages;

import java.io.Serializable;

public class ImageContentDiff extends AttributeDifference<Serializable>
{

    public ImageContentDiff()
    {
        super( null, null );
    }

    @Override
    public String getMessage()
    {
        return Messages.getMsg( getMessageKey() );
    }

    @Override
    protected String getMessageKey()
    {
        return "module.image.diff.Content";
    }
}
