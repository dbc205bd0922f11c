/*
 * Draws list and combo box entries through the default cell renderer, replacing a LocalizedKey
 * with readable text and passing every other value on unchanged.
 */
package com.inet.swing.configuration.renderer;

import com.inet.config.structure.model.LocalizedKey;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows the display name of a {@link LocalizedKey}, or its key if it has none.
 */
public class LocalizedKeyCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
        Object text = value;
        if( value instanceof LocalizedKey ) {
            LocalizedKey key = (LocalizedKey)value;
            // A key with a null display name shows its raw key instead.
            text = key.getDisplayName() != null ? key.getDisplayName() : key.getKey();
        }
        return super.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
    }
}
