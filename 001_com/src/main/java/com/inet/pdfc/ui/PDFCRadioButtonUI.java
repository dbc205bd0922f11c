/*
 * Gives radio buttons custom 16-pixel checked and unchecked icons with dimmed variants for the
 * disabled state, no focus ring, a transparent background and a hand cursor. The four icons are
 * loaded once as static fields, and createUI returns one shared instance for every radio button.
 * Because of that sharing, installDefaults works only on the button passed to it and keeps no
 * state of its own.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.ui.listener.HandCursorIfEnabledListener;

import java.awt.Cursor;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalRadioButtonUI;

/**
 * Radio button UI with custom checked and unchecked icons.
 */
public class PDFCRadioButtonUI extends MetalRadioButtonUI {
    
    private static final ImageIcon CHECKED_ICON = UIUtils.getUIIcon("radio/checked_16.png");
    
    /**
     * The disabled variants are made by PDFCCheckBoxUI.createDisabledIcon, so radio buttons and
     * check boxes get their disabled look from the same method.
     */
    private static final ImageIcon DISABLED_CHECKED_ICON = PDFCCheckBoxUI.createDisabledIcon( CHECKED_ICON );

    private static final ImageIcon UNCHECKED_ICON = UIUtils.getUIIcon("radio/unchecked_16.png");
    
    private static final ImageIcon DISABLED_UNCHECKED_ICON = PDFCCheckBoxUI.createDisabledIcon( UNCHECKED_ICON );
    
    /**
     * Static fields initialize in order, so the icons above already exist when this instance is
     * created.
     */
    private static PDFCRadioButtonUI INSTANCE = new PDFCRadioButtonUI();

    /**
     * This UI is shared by all radio buttons, so one instance is enough
     */
    public PDFCRadioButtonUI()
    {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void installDefaults( AbstractButton pButton )
    {
        super.installDefaults( pButton );
        pButton.setOpaque( false );
        pButton.setFocusPainted( false );
        pButton.setIcon( UNCHECKED_ICON );
        pButton.setSelectedIcon( CHECKED_ICON );
        pButton.setDisabledIcon( DISABLED_UNCHECKED_ICON );
        pButton.setDisabledSelectedIcon( DISABLED_CHECKED_ICON );
        // The hand cursor is set up front, and the listener added next is registered again on each
        // call to installDefaults.
        pButton.setCursor(
                Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        pButton.addPropertyChangeListener(
                new HandCursorIfEnabledListener() );
    }

    public static ComponentUI createUI(JComponent jcomponent) {
        // Returns the shared instance whatever component is passed.
        return INSTANCE;
     }

}
