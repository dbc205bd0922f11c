/*
 * Copies the text selected in the given selection layer to the system clipboard as a plain string.
 * The action registers itself as the clipboard owner, and losing that ownership later needs no
 * handling.
 */
package com.inet.pdfc.gui.textselection;

import com.inet.pdfc.i18n.Msg;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CopyAction extends AbstractAction implements ClipboardOwner
{

    private SelectionLayer layer;

    /**
     * @param layer the selection layer which provides the selected text
     */
    public CopyAction( SelectionLayer layer )
    {
        super( Msg.getMsg( "Contextmenu.copy" ) );
        this.layer = layer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {

        String text = layer.getSelectedText();
        // The layer returns null when no selection is painted and can also return an empty string.
        // In both cases the clipboard is left untouched, so an empty copy never replaces what is
        // already there.
        if( text != null && !text.isEmpty() )
        {
            StringSelection stringSel = new StringSelection( text );
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents( stringSel, this );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void lostOwnership( Clipboard clipboard, Transferable contents )
    {
        //nothing needs to be done here
    }
}
