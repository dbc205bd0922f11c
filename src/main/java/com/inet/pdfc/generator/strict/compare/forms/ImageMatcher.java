package com.inet.pdfc.generator.strict.compare.forms;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.forms.ImageElement;

import inet.elements.DrawableElement;

import java.awt.Rectangle;

/**
 * Equality check for images. They match if their positions are not farther apart than the configured tolerance.
 */
public class ImageMatcher implements FormMatcher
{

    private double tolerance;

    /**
     * Create new matcher for images.
     * 
     * @param config
     *            configuration to read tolerance from
     */
    public ImageMatcher( IConfiguration config )
    {
        this.tolerance = config.getDouble( PDFCProperty.TOLERANCE_IMAGE_DISTANCE );
    }

    @Override
    public CompareType getCompareType()
    {
        return CompareType.IMAGE;
    }

    public boolean matchesImage( ImageElement one, ImageElement two )
    {
        Rectangle boundsOne = one.getBounds();
        Rectangle boundsTwo = two.getBounds();
        int dx = boundsTwo.x - boundsOne.x;
        int dy = boundsTwo.y - boundsOne.y;
        // Only the top-left corners are compared; size is ignored. For example, dx 3 and dy 4 give
        // a distance of 5, which matches a tolerance of 5.
        return Math.sqrt( dx * dx + dy * dy ) <= tolerance;
    }

    @Override
    public boolean matches( DrawableElement one, DrawableElement two )
    {
        // Both elements must be ImageElement; any other type fails the cast.
        return matchesImage( (ImageElement)one, (ImageElement)two );
    }
}
