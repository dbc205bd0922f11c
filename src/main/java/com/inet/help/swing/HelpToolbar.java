/*
 * Builds the help window's toolbar: back and forward buttons over a page history, and a search
 * field that drives HelpWindowCtrl.searchTextChanged. history and historyIndex form a
 * browser-style stack. addHistoryStep appends after the current position, while the back and
 * forward actions only move the index and call historyNavigated, which adds no step. Edits to the
 * search field restart a one-second timer in SearchExecutor, while Enter or an empty field
 * searches at once.
 */
package com.inet.help.swing;

import com.inet.lib.search.SearchTextField;
import com.inet.lib.swing.ButtonFactory;
import com.inet.swing.layout.ToolBarLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Top tool bar with navigation action
 */
public class HelpToolbar extends JToolBar
{

    /**
     * Help window ctrl object
     */
    private HelpWindowCtrl ctrl;

    /**
     * Simple history of the opened pages
     */
    private List<String> history = new ArrayList<>();

    /**
     * The current index in the history
     */
    private int historyIndex = -1;

    /**
     * History back button
     */
    private JButton btnBack;

    /**
     * History forward button
     */
    private JButton btnForward;

    /**
     * Action for the history back button
     */
    private AbstractAction backAction;

    /**
     * Action for the history forward button
     */
    private AbstractAction forwardAction;

    /**
     * Search text field
     */
    private SearchTextField searchField;

    /**
     * Execute a search on the {@link #searchField}
     */
    private SearchExecutor searchExecuter = new SearchExecutor();

    /**
     * Create the tool bar
     * @param ctrl help window ctrl
     */
    public HelpToolbar( HelpWindowCtrl ctrl )
    {
        super( JToolBar.HORIZONTAL );
        this.ctrl = ctrl;
        initGUI();
    }

    private void initGUI()
    {
        setLayout( new ToolBarLayout() );
        setFloatable( false );
        setRollover( true );

        // Steps one entry back; forward becomes possible because an entry now lies after the
        // index, and back stays enabled only while earlier entries remain.
        backAction = new AbstractAction( "back", HelpWindowCtrl.getUndoIcon() )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                if( historyIndex > 0 )
                {
                    historyIndex--;
                    btnForward.setEnabled( true );
                    btnBack.setEnabled( historyIndex > 0 );
                    ctrl.historyNavigated( history.get( historyIndex ) );
                }
            }
        };
        this.backAction.putValue( AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, 0, false ) );
        btnBack = ButtonFactory.createFlatActionButton( backAction, HelpWindowCtrl.MSG.getMsg( ctrl.getLanguage(), "Back" ) );
        // Both buttons start disabled because the history is empty and historyIndex is -1.
        btnBack.setEnabled( false );
        add( btnBack );

        forwardAction = new AbstractAction( "forward", HelpWindowCtrl.getRedoIcon() )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Mirror of back: moves one entry forward while one exists and disables forward at
                // the last entry.
                if( historyIndex < (history.size() - 1) )
                {
                    historyIndex++;
                    btnBack.setEnabled( true );
                    btnForward.setEnabled( historyIndex < (history.size() - 1) );
                    ctrl.historyNavigated( history.get( historyIndex ) );
                }
            }
        };
        this.forwardAction.putValue( AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_DOWN_MASK, false ) );
        btnForward = ButtonFactory.createFlatActionButton( forwardAction, HelpWindowCtrl.MSG.getMsg( ctrl.getLanguage(), "Forward" ) );
        btnForward.setEnabled( false );
        add( btnForward );
        add( Box.createHorizontalStrut( 3 ) );

        searchField = createSearchTextField();
        add( searchField );
    }

    private SearchTextField createSearchTextField()
    {
        SearchTextField field = new SearchTextField();

        for( KeyListener keyListener : field.getKeyListeners() )
        {
            // remove the default key listeners
            field.removeKeyListener( keyListener );
        }

        // Enter runs the search immediately, which also cancels any pending delayed search.
        field.addKeyListener( new KeyListener()
        {

            @Override
            public void keyTyped( KeyEvent e )
            {
            }

            @Override
            public void keyReleased( KeyEvent e )
            {
                if( e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    searchExecuter.instantSearch();
                }
            }

            @Override
            public void keyPressed( KeyEvent e )
            {
            }
        } );
        field.setColumns( 50 );
        // The minimum size is pinned to the 50-column preferred size so the toolbar layout does
        // not shrink the field.
        field.setMinimumSize( field.getPreferredSize() );
        // Every edit reaches search(). For example, typing "abc" quickly restarts the timer three
        // times and yields one search a second after the last key, while clearing the field
        // searches at once so the controller restores the normal tree.
        field.getDocument().addDocumentListener( new DocumentListener()
        {

            @Override
            public void removeUpdate( DocumentEvent e )
            {
                search();
            }

            @Override
            public void insertUpdate( DocumentEvent e )
            {
                search();
            }

            @Override
            public void changedUpdate( DocumentEvent e )
            {
                search();
            }

            private void search()
            {
                if( searchField.getText().isEmpty() )
                {
                    searchExecuter.instantSearch();
                }
                else
                {
                    searchExecuter.delayedSearch();
                }
            }
        } );

        return field;
    }

    /**
     * Encapsulates execution of the searching
     */
    class SearchExecutor
    {
        private Timer searchInputTimer;

        /**
         * Cancels a pending delayed search before running, so one edit never triggers two
         * searches.
         */
        public void instantSearch()
        {
            stopTimer();
            searchInputTimer = null;
            ctrl.searchTextChanged( searchField.getText() );
        }

        /**
         * Each call replaces the timer, so the search runs once, 1000 ms after the latest call;
         * setRepeats(false) keeps it from firing again.
         */
        public void delayedSearch()
        {
            stopTimer();
            searchInputTimer = new Timer( 1000, new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Reads the field when the timer fires, not when it was scheduled, so it
                    // searches the latest text.
                    ctrl.searchTextChanged( searchField.getText() );
                }
            } );
            searchInputTimer.setRepeats( false );
            searchInputTimer.start();
        }

        private void stopTimer()
        {
            if( searchInputTimer != null )
            {
                searchInputTimer.stop();
            }
        }
    }

    /**
     * Save a history step
     * @param key 
     */
    public void addHistoryStep( String key )
    {
        // Entries after the current index are discarded first: with [A,B,C] at index 0, adding D
        // drops C and B, giving [A,D] at index 1. Keys are not deduplicated, so revisiting a page
        // adds another entry.
        while( historyIndex < history.size() - 1 )
        {
            history.remove( history.size() - 1 );
        }
        history.add( key );
        historyIndex++;
        btnBack.setEnabled( historyIndex > 0 );
        // Forward is disabled since the new entry is now last.
        btnForward.setEnabled( false );
    }

    /**
     * Clear text input for search, trigger search and create tree with all help pages (without search).
     * 
     */
    public void clearSearchFieldAndRunInstantSearch()
    {
        // The explicit search makes sure it runs even when the field was already empty and
        // clearing it fires no document event.
        searchField.setText( "" );
        searchExecuter.instantSearch();
    }

    AbstractAction getForwardAction()
    {
        return forwardAction;
    }

    AbstractAction getBackAction()
    {
        return backAction;
    }

}
