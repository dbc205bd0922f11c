/*
 * Replaces radio button rendering with fixed icons for four states: checked, unchecked and their
 * disabled forms. The button is made transparent, focus is not painted and it gets a hand cursor.
 * The icons load once when the class is initialized, and a single shared UI instance serves every
 * radio button.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.ui.listener.ComponentPropertyListener;

import java.awt.Cursor;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalRadioButtonUI;

/**
 * RadioButton design
 */
public class PDFCRadioButtonUI extends MetalRadioButtonUI
{

    private static final ImageIcon checkedIcon = UIUtils.getUIIcon( "radio/checked_16.png" );

    /**
     * Disabled icons are derived from the enabled ones, so the enabled fields must come first;
     * static initializers run in textual order.
     */
    private static final ImageIcon disabledCheckedIcon = PDFCCheckBoxUI.createDisabledIcon( checkedIcon );

    private static final ImageIcon uncheckedIcon = UIUtils.getUIIcon( "radio/unchecked_16.png" );

    private static final ImageIcon disabledUncheckedIcon = PDFCCheckBoxUI.createDisabledIcon( uncheckedIcon );

    private static PDFCRadioButtonUI instance = new PDFCRadioButtonUI();

    @Override
    public void installDefaults( AbstractButton b )
    {
        super.installDefaults( b );
        b.setOpaque( false );
        b.setFocusPainted( false );
        b.setIcon( uncheckedIcon );
        b.setSelectedIcon( checkedIcon );
        b.setDisabledIcon( disabledUncheckedIcon );
        b.setDisabledSelectedIcon( disabledCheckedIcon );

        b.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        b.addPropertyChangeListener( new ComponentPropertyListener() );
    }


    /**
     * Create an UI for a component.
     * 
     * @param c the component
     * @return the UI
     */
    public static ComponentUI createUI( JComponent c )
    {
        return instance;
    }

}
