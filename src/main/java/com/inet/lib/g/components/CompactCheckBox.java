package com.inet.lib.g.components;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;

/**
 * A checkbox which always hides any empty spaces around the checkbox icon. In the left to right orientation, there is no space between the 
 * left edge of the component and the checkbox icon.
 */
public class CompactCheckBox extends JCheckBox {

	/** *** documented by superclass */
    public CompactCheckBox() {
        super();
    }

	/** *** documented by superclass */
    public CompactCheckBox(Action a) {
        super(a);
    }

	/** *** documented by superclass */
    public CompactCheckBox(Icon icon, boolean selected) {
        super(icon, selected);
    }

	/** *** documented by superclass */
    public CompactCheckBox(Icon icon) {
        super(icon);
    }

	/** *** documented by superclass */
    public CompactCheckBox(String text, boolean selected) {
        super(text, selected);
    }

	/** *** documented by superclass */
    public CompactCheckBox(String text, Icon icon, boolean selected) {
        super(text, icon, selected);
    }

	/** *** documented by superclass */
    public CompactCheckBox(String text, Icon icon) {
        super(text, icon);
    }

	/** *** documented by superclass */
    public CompactCheckBox(String text) {
        super(text);
    }

	/** *** documented by superclass */
    public Insets getInsets() {
        // Only the left inset is dropped, regardless of component orientation. A new Insets is
        // returned instead of changing the one from super.
        Insets insets = super.getInsets();
		if( insets != null ) {
			return new Insets( insets.top, 0, insets.bottom, insets.right );
		} else {
			// A null result from super is passed through.
			return insets;
		}
	}
}
