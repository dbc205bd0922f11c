/*
 * Describes SimpleCalendar to JavaBeans introspection: a bean descriptor with name and texts,
 * descriptors for seven properties with display names, and a 16x16 color icon loaded from the
 * class's package.
 */
package com.inet.report.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * Extends SimpleBeanInfo, so BeanInfo methods not overridden here return its defaults.
 */
public class SimpleCalendarBeanInfo extends SimpleBeanInfo {

    /**
     * Class to get information of.
     */
    private static Class beanClass = SimpleCalendar.class;

    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor beanDescriptor = new BeanDescriptor( beanClass );
        beanDescriptor.setName( "com.inet.report.beans.SimpleCalendar" );
        beanDescriptor.setDisplayName( "Example calendar bean" );
        beanDescriptor.setShortDescription( "A simple calendar showing one month with highlighted date" );
        return beanDescriptor;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Each descriptor finds the property's getter and setter by naming convention, e.g.
            // getCellFontSize and setCellFontSize; if one is renamed or missing, the constructor
            // throws IntrospectionException.
            PropertyDescriptor date = new PropertyDescriptor( "date", beanClass );
            date.setDisplayName( "Date to show" );

            PropertyDescriptor titleBg = new PropertyDescriptor( "titleBackground", beanClass );
            titleBg.setDisplayName( "Background color of title" );

            PropertyDescriptor titleFontColor = new PropertyDescriptor( "titleFontColor", beanClass );
            titleFontColor.setDisplayName( "Font color of title" );

            PropertyDescriptor selectFontColor = new PropertyDescriptor( "selectedFontColor", beanClass );
            selectFontColor.setDisplayName( "Font color of the highlighted day" );

            PropertyDescriptor selectBg = new PropertyDescriptor( "selectedBackground", beanClass );
            selectBg.setDisplayName( "Background color of the highlighted day" );

            PropertyDescriptor cellFontSize = new PropertyDescriptor( "cellFontSize", beanClass );
            cellFontSize.setDisplayName( "Font size in pixels of the cells (days)" );

            PropertyDescriptor grid = new PropertyDescriptor( "drawGrid", beanClass );
            grid.setDisplayName( "Draw the grid" );

            PropertyDescriptor[] rv =
                new PropertyDescriptor[] {date, titleBg, titleFontColor, selectFontColor, selectBg, cellFontSize, grid};

            return rv;
        } catch( IntrospectionException ex ) {
            // The checked IntrospectionException is turned into an Error, so an accessor mismatch
            // fails the whole introspection instead of yielding a partial property list.
            throw new Error( ex.toString() );
        }
    }


    @Override
    public Image getIcon( int iconKind ) {
        // Only the 16x16 color kind has an icon, calendar.gif resolved next to SimpleCalendar's
        // class; every other kind returns null, which BeanInfo treats as no icon available.
        switch( iconKind ) {
            case BeanInfo.ICON_COLOR_16x16:
                return new ImageIcon( beanClass.getResource( "calendar.gif" ) ).getImage();
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_16x16:
            case BeanInfo.ICON_MONO_32x32:
            default:
                return null;
        }
    }
}
