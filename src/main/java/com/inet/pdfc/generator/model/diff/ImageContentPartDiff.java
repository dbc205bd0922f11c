package com.inet.pdfc.generator.model.diff;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * a subset of image parts is not identical.
 *
 */
public class ImageContentPartDiff extends AttributeDifference<List<Rectangle2D.Double>>
{

    /**
     * Create a difference for the image parts that are not identical.
     *
     * @param oldValue
     * @param newValue
     */
    public ImageContentPartDiff( List<Rectangle2D.Double> oldValue, List<Rectangle2D.Double> newValue )
    {
        // Uses the same message key as ImageContentDiff. The rectangle lists reach the message as
        // raw values.
        super( TYPE.IMG_PARTCONTENT, oldValue, newValue, "module.image.diff.Content" );
    }

}
