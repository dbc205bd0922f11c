package com.inet.pdfc.generator.model.diff;

/**
 * A page has different rotations between the two versions
 */
public class PageRotationDiff extends AttributeDifference<Integer>
{
    /**
     * @param rot1 the rotation degrees of the first page
     * @param rot2 the rotation degrees of the second page
     */
    public PageRotationDiff( int rot1, int rot2 )
    {
        // Degrees are boxed to Integer, and the message receives those raw values.
        super( TYPE.PAGE_ROTATION, rot1, rot2, "module.pageproperties.diff.rotation" );
    }
}
