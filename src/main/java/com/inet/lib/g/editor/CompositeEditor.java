/*
 * Stacks several Editor components as cards in a CardLayout and acts as one Editor that forwards
 * its descriptive calls to the card currently shown. The editors list, the editorNames list and
 * index are kept in step: index points into both lists and selects the current editor. showEditor
 * changes the current editor and fires EDITOR_CHANGE_PROPERTY with the old and new names. commit
 * and isContentValid cover every editor, and both the editors and the state-change listeners are
 * registered with a single HistoryModel.
 */
package com.inet.lib.g.editor;

import com.inet.lib.state.HistoryModel;
import com.inet.lib.state.StateChangeListener;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * An editor which shows one of several editors in a card layout.
 */
@SuppressWarnings("UnusedDeclaration")
public class CompositeEditor
    extends JPanel
    implements Editor
{

    /**
     * showEditor fires this property name, and EditorDialog listens for it to refresh its header.
     */
    public static final String EDITOR_CHANGE_PROPERTY = "compositeconfigurationeditor.editorchange";

    private HistoryModel changeSupport;

    private CardLayout cardLayout;

    /**
     * Runs parallel to editorNames; an entry at one position in either list belongs to the same
     * editor.
     */
    private List editors;

    private List editorNames;

    /**
     * Position of the shown card in editors and editorNames; descriptive getters read the editor
     * at this position.
     */
    private int index;

    public CompositeEditor( Editor editors )
    {
        this( new Editor[]{editors} );
    }

    public CompositeEditor( Editor[] editors )
    {
        // The CardLayout must be in place before addEditors, which reads it back through
        // getLayout.
        super( new CardLayout() );
        // init creates the lists and the HistoryModel, which addEditor needs, so it must run
        // first.
        init();
        addEditors( editors );
    }

    private void init()
    {
        index = 0;
        changeSupport = new HistoryModel( this );
        editors = new ArrayList();
        editorNames = new ArrayList();
    }

    private void addEditors( Editor[] editors )
    {
        cardLayout = (CardLayout) getLayout();
        for( int i = 0; i < editors.length; i++ )
        {
            Editor c = editors[i];
            addEditor( c );
        }
        // Shows the first editor, since index is still 0; an empty array makes this line throw
        // ArrayIndexOutOfBoundsException.
        cardLayout.show( this, editors[index].getEditorName() );
    }

    public String[] getEditorNames()
    {
        String[] names = new String[editorNames.size()];
        editorNames.toArray( names );
        return names;
    }

    private Editor currentEditor()
    {
        return (Editor) editors.get( index );
    }

    public int getEditorCount()
    {
        return editors.size();
    }

    public Editor getEditor( int i )
    {
        return (Editor) editors.get( i );
    }

    public void addEditor( Editor editor )
    {
        editors.add( editor );
        changeSupport.addStep( editor );
        // Each editor must also be a JComponent, and its editor name serves as the card key used
        // by CardLayout.show.
        add( (JComponent) editor, editor.getEditorName() );
        editorNames.add( editor.getEditorName() );
    }

    public void removeEditor( Editor editor )
    {
        // The position is taken before removal so that index can be shifted to keep pointing at
        // the same editor.
        int pos = editors.indexOf( editor );
        remove( (JComponent) editor );
        changeSupport.removeStep( editor );
        editors.remove( editor );
        editorNames.remove( editor.getEditorName() );
        // Example: with index 2, removing the editor at position 0 moves index to 1, the same
        // editor's new position; with three editors, removing the shown last one leaves index 2
        // against size 2, so index becomes 0.
        if( pos != -1 && pos < index )
        {
            index--;
        }
        else if( index >= editors.size() )
        {
            // the card layout wraps to the first card when the shown last card is removed
            index = 0;
        }
    }

    public void showEditor( String name )
    {
        String oldName = currentEditor().getEditorName();
        // An unknown name changes nothing and fires no event.
        int newIndex = editorNames.indexOf( name );
        if( newIndex != -1 )
        {
            index = newIndex;
            cardLayout.show( this, name );
            // No event reaches listeners when the old and new names are equal, because
            // firePropertyChange skips equal non-null values.
            firePropertyChange( EDITOR_CHANGE_PROPERTY, oldName, name );
        }
    }

    @Override
    public void commit()
    {
        // Every editor is committed, not just the one shown.
        for( int i = 0; i < editors.size(); i++ )
        {
            ( (Editor) editors.get( i ) ).commit();
        }
    }

    public JComponent getComponent()
    {
        return this;
    }

    @Override
    public String getDescription()
    {
        return currentEditor().getDescription();
    }

    @Override
    public String getEditorName()
    {
        return currentEditor().getEditorName();
    }

    @Override
    public String getHelpId()
    {
        return currentEditor().getHelpId();
    }

    @Override
    public Icon getLargeIcon()
    {
        return currentEditor().getLargeIcon();
    }

    @Override
    public Icon getSmallIcon()
    {
        return currentEditor().getSmallIcon();
    }

    @Override
    public void addChangeListener( StateChangeListener listener )
    {
        changeSupport.addStateChangeListener( listener );
    }

    @Override
    public void removeChangeListener( StateChangeListener listener )
    {
        changeSupport.removeStateChangeListener( listener );
    }

    @Override
    public boolean isContentValid()
    {
        // Content counts as valid only when every editor is valid; the first invalid editor ends
        // the check.
        for( int i = 0; i < editors.size(); i++ )
        {
            Editor editor = (Editor) editors.get( i );
            if( !editor.isContentValid() )
            {
                return false;
            }
        }
        return true;
    }

}
