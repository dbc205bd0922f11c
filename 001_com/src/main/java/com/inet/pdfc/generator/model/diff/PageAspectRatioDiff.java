package com.inet.pdfc.generator.model.diff;

public class PageAspectRatioDiff extends AttributeDifference<Float>
{

    /**
     * @param oldAspectRatio the old aspect ratio
     * @param newAspectRatio the new aspect ratio
     */
    public PageAspectRatioDiff( float oldAspectRatio, float newAspectRatio )
    {
        // Ratios are boxed as Float; equality uses Float.equals on both values.
        super( oldAspectRatio, newAspectRatio );
    }

    @Override
    protected String getMessageKey()
    {
        return "module.pageproperties.diff.aspectratio";
    }

}
