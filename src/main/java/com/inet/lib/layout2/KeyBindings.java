package com.inet.lib.layout2;

import com.inet.lib.core.OS;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;

public class KeyBindings {

    /**
     * Binds Escape and, on Mac, the menu shortcut W to the given action key.
     */
    public static void bindCloseKeys( InputMap inputMap, String id ) {
        // Both strokes map to the same action key. Only Mac also gets the menu shortcut plus W.
        if( OS.isMac() ) {
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_W, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask() ), id );
        }
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), id );
    }
}
