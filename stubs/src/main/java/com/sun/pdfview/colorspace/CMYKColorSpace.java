// Stand-in for the PDF library's class com.sun.pdfview.colorspace.CMYKColorSpace; the conversion is handed on to Apache PDFBox.
package com.sun.pdfview.colorspace;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;

/**
 * The DeviceCMYK color space.
 */
public class CMYKColorSpace
{
    /**
     * @param cmyk the four components, 0 to 1
     * @return the red, green and blue components, 0 to 1
     */
    public float[] toRGB( float[] cmyk )
    {
        try
        {
            return PDDeviceCMYK.INSTANCE.toRGB( cmyk );
        }
        catch( IOException ex )
        {
            // without the color profile: the plain formula
            float k = 1 - cmyk[3];
            return new float[] { ( 1 - cmyk[0] ) * k, ( 1 - cmyk[1] ) * k, ( 1 - cmyk[2] ) * k };
        }
    }
}
