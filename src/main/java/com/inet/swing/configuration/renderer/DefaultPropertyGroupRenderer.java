/*
 * Shows the display name of a property group as a bold heading two points larger than the label
 * font, so 12 becomes 14.
 */
package com.inet.swing.configuration.renderer;

import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.swing.configuration.util.DataFactory;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * The heading of a property group; a group without a display name shows nothing.
 */
public class DefaultPropertyGroupRenderer extends JLabel {

    /**
     * @param propertyGroup the group
     * @param dataFactory the data of the category
     */
    public DefaultPropertyGroupRenderer( ConfigPropertyGroup propertyGroup, DataFactory dataFactory ) {
        String name = propertyGroup.getDisplayName();
        setText( name );
        setFont( getFont().deriveFont( Font.BOLD, getFont().getSize2D() + 2 ) );
        // Only a non-empty name gets the 10 pixel space above and the 5 pixel space below, so a
        // nameless group adds no spacing.
        setBorder( name == null || name.isEmpty() ? null : BorderFactory.createEmptyBorder( 10, 0, 5, 0 ) );
    }
}
