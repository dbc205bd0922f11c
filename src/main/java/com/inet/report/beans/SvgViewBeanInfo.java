/*
 * Describes SvgView to JavaBeans introspection with a bean descriptor, four property descriptors
 * with display names, and a 16x16 color icon.
 */
package com.inet.report.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

public class SvgViewBeanInfo extends SimpleBeanInfo {

    /**
     * Class to get information of.
     */
    private static Class beanClass = SvgView.class;

    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor beanDescriptor = new BeanDescriptor( beanClass );
        // The descriptor's name is set to com.inet.report.beans.SVG, not to the class's full name.
        beanDescriptor.setName( "com.inet.report.beans.SVG" );
        beanDescriptor.setDisplayName( "Example bean for rendering an SVG from an URL" );
        beanDescriptor.setShortDescription( "An element for rendering an SVG from an URL" );
        return beanDescriptor;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // pathOrUrl accepts a URL or a file path; the display name shows one example of each,
            // matching SvgView's fallback from URL parsing to a file path.
            PropertyDescriptor urlToSVG = new PropertyDescriptor( "pathOrUrl", beanClass );
            urlToSVG.setDisplayName( "URL to SVG or a path to the SVG (e.g. 'file:c:/picture.svg' or 'C:/picture.svg')" );
            PropertyDescriptor drawAntialiased = new PropertyDescriptor( "drawAntialiased", beanClass );
            drawAntialiased.setDisplayName( "Sets the property for antialiased drawing." );
            PropertyDescriptor originalSize = new PropertyDescriptor( "originalSize", beanClass );
            originalSize.setDisplayName( "Drawing in original size." );

            PropertyDescriptor keepRatio = new PropertyDescriptor( "keepRatio", beanClass );
            keepRatio.setDisplayName( "Keep aspect ratio." );

            PropertyDescriptor[] rv =
                new PropertyDescriptor[] {urlToSVG, drawAntialiased, originalSize, keepRatio};

            return rv;
        } catch( IntrospectionException ex ) {
            // Any accessor mismatch, e.g. a renamed getKeepRatio, surfaces as an Error rather than
            // a checked exception.
            throw new Error( ex.toString() );
        }
    }


    @Override
    public Image getIcon( int iconKind ) {
        // Only ICON_COLOR_16x16 yields an image, svg.gif resolved relative to SvgView's package;
        // the other kinds return null.
        switch( iconKind ) {
            case BeanInfo.ICON_COLOR_16x16:
                return new ImageIcon( beanClass.getResource( "svg.gif" ) ).getImage();
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_16x16:
            case BeanInfo.ICON_MONO_32x32:
            default:
                return null;
        }
    }
}
