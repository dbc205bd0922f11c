package com.inet.lib.search;

import com.inet.lib.swing.CompletionPopup;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * SearchPopup is an extension of CompletionPopup which shows the list of search entries
 */
public class SearchPopup extends CompletionPopup {

    private com.inet.lib.search.SearchToolBar toolBar;

    public SearchPopup(com.inet.lib.search.SearchToolBar toolBar, javax.swing.text.JTextComponent field) {
        super(SwingUtilities.getWindowAncestor(toolBar), field);
        this.toolBar = toolBar;
        getList().setName("SearchPopuplist");
        getList().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Repaint the whole popup whenever the list selection changes.
                SearchPopup.this.repaint();
            }
        });        
    }

    /**
     * When a match is accepted, the handler will be called for the internal swing events and the action handlers of
     * the link field. After that the selected entry will be set as text in the searchfield
     */
    @Override
    public void acceptSelection() {
        // Nothing happens unless a SearchEntry is selected.
        Object selected = getList().getSelectedValue();
        if (selected != null && selected instanceof SearchEntry) {
            final SearchEntry entry = (SearchEntry)selected;
            // Must come before setText, so the text replacement does not start a new search.
            toolBar.suppressNextUpdate(true);
            // Deferred, so entry.show runs first; actions that themselves use invokeLater are
            // queued after this text update.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    getEditor().setText(entry.getDisplayName());
                }
            });
            entry.show();
        }
    }
}
