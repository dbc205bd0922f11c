package com.inet.pdfc.ui.listener;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JComponent;

/**
 * {@link java.awt.event.MouseListener} which underline the text when hovered over a component. It also checks if the
 * component is {@link Component#isEnabled()} to apply actions
 *
 */
public class UnderlineOnHoverListener extends MouseAdapter {

    private Font originalFont;

    private JComponent component;

    /**
     * Empty constructor. The component is fetched as the source from {@link MouseEvent#getComponent()} which is checked
     * whether it supports {@link Component#isEnabled()}. The component needs to be non-null
     */
    public UnderlineOnHoverListener() {
    }

    /**
     * Constructor
     *
     * @param component the component which is not null. This component is checked if it supports
     *            {@link Component#isEnabled()}
     */
    public UnderlineOnHoverListener(JComponent component) {
        this.component = component;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // A component passed to the constructor takes precedence over the event source.
        Component c = component != null ? component : e.getComponent();
        if (!c.isEnabled()) {
            return;
        }

        // Kept so mouseExited can put back exactly the font that was set before hovering.
        originalFont = c.getFont();
        Map attributes = originalFont.getAttributes();
        // The underline goes into the attribute map, and deriveFont builds a new font from it, so
        // originalFont stays as it was.
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        c.setFont(originalFont.deriveFont(attributes));
    }

    @Override
    public void mouseExited(MouseEvent e) {
        Component c = component != null ? component : e.getComponent();
        if (!c.isEnabled()) {
            return;
        }

        // Restores the font saved by the last enabled mouseEntered.
        c.setFont(originalFont);
    }
}
