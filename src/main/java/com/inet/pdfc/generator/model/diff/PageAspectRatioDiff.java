package com.inet.pdfc.generator.model.diff;

/**
 * A page has differing aspect ratios between the two versions
 */
public class PageAspectRatioDiff extends AttributeDifference<Float>
{

    /**
     * @param ratio1 aspect of the first page
     * @param ratio2 aspect of the second page
     */
    public PageAspectRatioDiff( float ratio1, float ratio2 )
    {
        // ratio1 is the old value and ratio2 the new one. The message receives the raw Float
        // values.
        super( TYPE.ASPECT_RATIO, ratio1, ratio2, "module.pageproperties.diff.aspectratio" );
    }
}
