/*
 * Adds two pixels to the left and right insets a titled border reports, so content inside sits
 * slightly farther from its side edges.
 */
package com.inet.lib.swing;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.border.TitledBorder;

/**
 * The titled border with margins
 */
public class PaddedTitledBorder extends TitledBorder {

    /**
     * Constructor
     *
     * @param title String title of the border
     */
    public PaddedTitledBorder(String title) {
        super(title);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        Insets i = super.getBorderInsets(c);
        i.left += 2;
        i.right += 2;
        return i;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets newInsets) {
        Insets i = super.getBorderInsets(c, newInsets);
        // Both overloads add the same padding, so layouts get the same insets whichever one Swing
        // calls; for example, an inherited left inset of 5 becomes 7.
        i.left += 2;
        i.right += 2;
        return i;
    }

}
