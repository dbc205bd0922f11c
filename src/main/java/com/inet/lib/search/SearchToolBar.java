/*
 * Toolbar that hosts a SearchTextField and a SearchPopup and connects them to a SearchEngine. Each
 * insertion into or removal from the field's text calls startSearch on the engine, or hides the
 * popup when the text is empty. The engine reports back through property changes: a non-empty
 * ListModel under the name "match" fills the popup, selects its first entry and shows it.
 * setSearcher must be called before the first edit, or search throws.
 */
package com.inet.lib.search;

import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A {@link SearchToolBar} is an extended SwingToolBar containing the search field
 *
 */
public class SearchToolBar extends javax.swing.JToolBar implements PropertyChangeListener {

    private SearchTextField searchField = new SearchTextField();
    private SearchPopup popup;  
    private SearchEngine searcher;
    /**
     * One-shot flags set by suppressNextUpdate. Each document listener skips one search if its
     * flag is set, then clears the flag whether or not it was set.
     */
    private boolean suppressInsert = false;
    private boolean suppressRemove = false;
    
    
    /** Creates new form SearchToolBar */
    public SearchToolBar() {
        super();
        setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 20));
        setAlignmentY(JComponent.CENTER_ALIGNMENT);
        setFloatable(false);
        setBorderPainted(false);
        setOpaque(false);
        initComponents();
    }

    /**
     * Although declared after the constructor, these listener fields are initialised before the
     * constructor body runs, so they already exist when initComponents registers them.
     */
    private DocumentListener documentListener = new DocumentListener() {
        public void removeUpdate(DocumentEvent e) {
            if (!suppressRemove) {
                search();
            }
            suppressRemove = false;
        }

        public void insertUpdate(DocumentEvent e) {
            if (!suppressInsert) {
                search();
            }
            suppressInsert = false;
        }

        public void changedUpdate(DocumentEvent e) {
            // not used
        }
    };

    private KeyListener keyListener = new KeyListener() {
        public void keyTyped(KeyEvent e) {
            // do nothing
        }
        public void keyReleased(KeyEvent e) {
            // do nothing
        }
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // Consuming the press keeps the field's own Enter key binding from running;
                // SearchTextField reacts on release instead.
                e.consume();
            }
        }
    };

    private void search() {
        if (searcher == null) {
            throw new IllegalStateException("No Searcher initalized");
        }
        if (searchField.getText().length() > 0) {
            searcher.startSearch(searchField.getText());
        } else {
            popup.hidePopup();
        }
    }
    
    /**
     *donot call the next search on popup insert or remove the entry
     * @param nextSuppress prevent next update
     */
    public void suppressNextUpdate(boolean nextSuppress){
        // SearchPopup sets both flags before writing the chosen entry's name into the field, so
        // the resulting removal and insertion do not start a new search.
        this.suppressInsert = nextSuppress;
        suppressRemove = nextSuppress;
    }
    
    private void initComponents() {
        popup = new SearchPopup(this, searchField);
        searchField.getDocument().addDocumentListener(documentListener);
        searchField.addKeyListener(keyListener);
        searchField.setColumns(35);
        searchField.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        add(searchField);
        setOpaque(false);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                searchField.requestFocus();
            }
        });
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        Object o = pce.getNewValue();
        if (o instanceof ListModel) {
            // Any other ListModel, whether empty or sent under another property name, hides the
            // popup.
            if (((ListModel)o).getSize() > 0 && pce.getPropertyName().equals("match")) {
                popup.getList().setModel((ListModel)o);
                popup.getList().setSelectedIndex(0);
                popup.showPopup();
            } else {
                popup.hidePopup();
            }
        }
    }

    /**
     * Register a new search engine to this toolbar
     * 
     * @param searcher matching engine
     */
    public void setSearcher(SearchEngine searcher) {
        this.searcher = searcher;
        this.searcher.addPropertyChangeListener(this);
    }    
    
}
