/*
 * Shows a list of completion choices in a popup just below a text component and lets the user pick
 * one with the keyboard or the mouse. A subclass fills the model of getList() and implements
 * acceptSelection() to apply the chosen entry. The shared CompletionListener is registered on both
 * the editor and the list, so Up, Down, Enter and Escape work whichever of them has focus. It also
 * hides the popup when the editor is pressed, hidden, moved or resized. showPopup() opens the
 * popup only when the list has entries. The popup is made non-focusable so typing keeps reaching
 * the editor.
 */
package com.inet.lib.swing;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.text.JTextComponent;

/**
 * An auto completion popup component that can be used together with a textcomponent for example to complete command lines.
 *
 */
public abstract class CompletionPopup extends JPopupMenu
{
    private JTextComponent editor;

    private JList list = new JList();

    /**
     * One listener instance serves as key, mouse and component listener on the editor and as key
     * listener on the list, so both share the same navigation and accept logic.
     */
    private CompletionListener keyHandler = new CompletionListener();

    private MouseListener listMouseListener = new MouseAdapter()
    {

        @Override
        public void mouseClicked( MouseEvent e )
        {
            super.mouseClicked( e );
            // A double click accepts the entry, then hides the popup; consuming the event stops
            // other listeners from acting on the same click.
            if( e.getClickCount() == 2 )
            {
                acceptSelection();
                hidePopup();
                e.consume();
            }
        }

    };

    public CompletionPopup( Window owner, JTextComponent editor )
    {
        super();
        // initialize() runs before the editor field is assigned, so an override that calls
        // getEditor() gets null; the list already exists because field initializers run first.
        initialize();
        setName( "completionPopup" );
        this.editor = editor;
        installListeners();
        list.addMouseListener( getListMouseListener() );
        list.addKeyListener( keyHandler );
    }

    /**
     * Hook-method to initializing and register renderer here.
     */
    protected void initialize()
    {
        // skip initialisation
    }

    public abstract void acceptSelection();

    protected MouseListener getListMouseListener()
    {
        return listMouseListener;
    }

    public JList getList()
    {
        return list;
    }

    private void installListeners()
    {
        editor.addKeyListener( keyHandler );
        editor.addMouseListener( keyHandler );
        editor.addComponentListener( keyHandler );
        JScrollPane scrollPane = new JScrollPane( list );
        add( scrollPane );
        scrollPane.setViewportView( list );
        list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // The list shows 12 rows before the scroll pane starts scrolling; the scroll pane border
        // is removed so the list fills the popup edge to edge.
        list.setVisibleRowCount( 12 );
        scrollPane.setBorder( null );
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension dim = super.getPreferredSize();
        // Only the height comes from the content; the width always equals the editor's current
        // width, so the popup lines up with the text field.
        return new Dimension( editor.getWidth(), dim.height );
    }

    public JTextComponent getEditor()
    {
        return editor;
    }

    public void selectPrevious()
    {
        int selectionIndex = list.getSelectedIndex();
        // With the first row selected (index 0) or nothing selected (index -1), the selection
        // stays as it is.
        if( selectionIndex >= 1 )
        {
            list.setSelectedIndex( selectionIndex - 1 );
            list.ensureIndexIsVisible( selectionIndex - 1 );
        }
        repaint();
    }

    public void selectNext()
    {
        int selectionIndex = list.getSelectedIndex();
        if( selectionIndex <= list.getModel().getSize() )
        {
            list.setSelectedIndex( selectionIndex + 1 );
            list.ensureIndexIsVisible( selectionIndex + 1 );
        }
        repaint();
    }

    protected Point getPopupLocation()
    {
        // The popup is placed at the editor's left edge, directly below its bottom; subclasses can
        // override this to move it, for example to follow the caret.
        return new Point( 0, editor.getHeight() );
    }

    public void showPopup()
    {
        // The editor asks for focus first, and the popup is set non-focusable before show(), so
        // key events keep going to the editor where keyHandler is installed.
        editor.requestFocusInWindow();
        if( list.getModel().getSize() > 0 )
        {
            Point point = getPopupLocation();
            setFocusable( false );
            show( editor, point.x, point.y );
        }
        else
        {
            // An empty model never shows an empty popup; a popup that is already open is closed
            // instead.
            hidePopup();
        }
    }

    public void hidePopup()
    {
        // When the popup is not visible, nothing happens, so focus is not pulled back to the
        // editor on every editor click or resize.
        if( isVisible() )
        {
            setVisible( false );

            // focus the textcomponent after to hide, to give the keyhandler the focus
            if( !editor.isFocusOwner() )
            {
                editor.requestFocusInWindow();
            }
        }
    }

    class CompletionListener extends MouseAdapter implements ComponentListener, KeyListener, MouseListener
    {

        /*
         * (non-Javadoc)
         * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
         */
        @Override
        public void keyReleased( KeyEvent e )
        {
            // skip
        }

        /*
         * (non-Javadoc)
         * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
         */
        @Override
        public void keyTyped( KeyEvent e )
        {
            // skip
        }

        /*
         * (non-Javadoc)
         * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
         */
        @Override
        public void keyPressed( KeyEvent e )
        {
            // While the popup is hidden, keys pass through untouched, so the arrow keys and Enter
            // keep their normal effect in the editor; handled keys are consumed so the editor does
            // not also react to them.
            if( isVisible() )
            {
                if( e.getKeyCode() == KeyEvent.VK_UP )
                {
                    selectPrevious();
                    e.consume();
                }
                else if( e.getKeyCode() == KeyEvent.VK_DOWN )
                {
                    selectNext();
                    e.consume();
                }
                else if( e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    // The selection is applied while the list still holds it; only then is the
                    // popup hidden.
                    acceptSelection();
                    e.consume();
                    hidePopup();
                }
                else if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
                {
                    e.consume();
                    hidePopup();
                }
            }
        }

        @Override
        public void mousePressed( MouseEvent e )
        {
            // A mouse press in the editor closes the popup; hidePopup does nothing when the popup
            // is already hidden.
            hidePopup();
        }

        @Override
        public void componentHidden( ComponentEvent e )
        {
            hidePopup();
        }

        @Override
        public void componentMoved( ComponentEvent e )
        {
            // The popup position is fixed when show() is called, so any later move or resize of
            // the editor closes the popup rather than leaving it out of place.
            hidePopup();
        }

        @Override
        public void componentResized( ComponentEvent e )
        {
            hidePopup();
        }

        @Override
        public void componentShown( ComponentEvent e )
        {
            // skip
        }

    }

}
