package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.InternalApi;

/**
 * AnnotatedText has different rotations on two pages. Reported values are degrees.
 */
@InternalApi
public class TextRotationDiff extends AttributeDifference<Integer>
{
    /**
     * @param oldDeg
     * @param newDeg
     */
    public TextRotationDiff( int oldDeg, int newDeg )
    {
        super( TYPE.TEXT_ROTATION, oldDeg, newDeg, "PostDiff.TextRotation" );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof TextRotationDiff ) )
        {
            return false; // different classes => different diff
        }

        TextRotationDiff diff = ( TextRotationDiff )obj;
        // Unlike the location diffs, both absolute degree values must match exactly. A 0 to 90
        // change is not equal to a 90 to 180 change.
        return diff.getOldValue().equals( getOldValue() ) && diff.getNewValue().equals( getNewValue() );
    }
}
