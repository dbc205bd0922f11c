/*
 * Runs a text search over the displayed report and lists the matches. The search action checks the
 * typed query, records it in a history shared by all panels, stores the option flags and starts a
 * SearchJob, which is given this panel as its controller. Results come in through search(), which
 * only buffers them in pendingResults. highlightMatch() then moves the buffer into results and, on
 * the event thread, updates the status message, the continue button and the list. Choosing a list
 * entry sends that entry's hits to the page view for highlighting. Report reloads and newer
 * timestamps discard the listed results.
 */
package com.inet.viewer;

import com.inet.ui.controls.TitledSeparator;
import com.inet.viewer.messages.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * The panel in which the user can search for terms or phrases in the displayed report.
 */
public class SearchPanel extends JPanel implements SearchController {
    /**
     * Static, so every SearchPanel's combo box uses this one model. It holds at most 50 distinct
     * queries, and the oldest is dropped first.
     */
    private static final DefaultComboBoxModel searchHistory = new DefaultComboBoxModel();

    /**
     * List of SearchResult that is displayed. When a search step has finished, the pending results are added to it.
     */
    private Vector results;
    /**
     * Buffer that search() fills during one search step. highlightMatch() appends it to results.
     * It is cleared when a new search starts or a search continues, but not after it is appended,
     * so that clearing is what keeps entries from being counted twice.
     */
    private Vector pendingResults;

    private ReportTabbedPane host;

    private JPanel inputPanel;
    private JComboBox queryCombo;
    private JPanel optionsPanel;
    private JCheckBox wholeWordBox;
    private JCheckBox regExBox;
    private JCheckBox caseSensitiveBox;
    private JButton searchButton;
    private JScrollPane resultScroll;
    private JList resultList;
    private JPanel navPanel;
    private JButton nextButton;
    private JButton closeButton;
    /**
     * Report timestamp of the last highlightMatch(), or the newer one seen by TimestampListener.
     * Results are only thrown away when a strictly later timestamp arrives.
     */
    private long timestamp;
    /**
     * True only while highlightMatch() is inside reloadIfNewer. If reload() is called in that
     * window, it resets this flag instead of wiping the results.
     */
    private boolean updating;
    /**
     * The list entry under the mouse, but only when its group is positive; otherwise null.
     */
    private SearchResult hoveredResult;

    /**
     * Starts a fresh search: it clears both result lists, cancels any running job, records the
     * query and options, and restarts from the first page.
     */
    private final Action searchAction = new AbstractAction(Messages.getMsg("search.search")) {
        public void actionPerformed(ActionEvent e) {
            String query = (String)queryCombo.getEditor().getItem();
            // An empty query is ignored before anything changes, so a running job and the listed
            // results stay untouched.
            if (query == null || query.length() == 0) {
                return;
            }
            boolean wholeWord = wholeWordBox.isSelected();
            results.clear();
            pendingResults.clear();
            repaint();
            // The old job is cancelled before the new one starts, so only one job is feeding
            // pendingResults at a time.
            if (currentTask != null && !currentTask.isFinished()) {
                currentTask.cancel();
            }
            // Only new queries are appended. A repeated query keeps its place and is not
            // reselected. When the 51st query is added, the first entry (index 0) is removed.
            if (searchHistory.getIndexOf(query) < 0) {
                searchHistory.addElement(query);
                if (searchHistory.getSize() > 50) {
                    searchHistory.removeElementAt(0);
                }
                searchHistory.setSelectedItem(query);
            }
            SearchPanel.this.query = query;
            // currentPage 0 makes startSearch() begin at page 1.
            currentPage = 0;
            SearchPanel.this.wholeWord = wholeWord;
            SearchPanel.this.regEx = regExBox.isSelected();
            SearchPanel.this.caseSensitive = caseSensitiveBox.isSelected();
            // The searching message stays in the navigator until highlightMatch() clears the
            // filter.
            host.getHost().getNavigator().setFilter(Messages.getMsg("search.searching"));
            resultList.clearSelection();
            // and search
            startSearch();
        }
    };

    /**
     * Document set through setModel and returned by getReportData; nothing else in this panel
     * reads it.
     */
    private ReportDocument callback;
    /**
     * The query, flags and page of the last search started. continueAction reuses them, and
     * reload() or clearSearch() reset them.
     */
    private String query = "";
    private boolean wholeWord = false;
    private boolean regEx = false;
    private boolean caseSensitive = false;
    /**
     * Page where the last step stopped, as reported to highlightMatch(). The next step starts one
     * page later.
     */
    private int currentPage;

    /**
     * Continues the last search after currentPage with the same query and flags, keeping the
     * listed results. The button stays disabled until highlightMatch() reports a step that did not
     * finish the report.
     */
    private final Action continueAction = new AbstractAction(Messages.getMsg("search.continue")) {
        public void actionPerformed(ActionEvent e) {
            nextButton.setEnabled(false);
            nextButton.repaint();
            pendingResults.clear();
            host.getHost().getNavigator().setFilter(Messages.getMsg("search.searching"));
            startSearch();
        }
    };

    /**
     * The job started last; a new search or closing the panel cancels it.
     */
    private SearchJob currentTask;

    private final KeyListener keyListener = new KeyAdapter() {
        public void keyPressed( KeyEvent e ) {
            // the navigation keys only reach the list while the page view allows key navigation
            if( (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN
                || e.getKeyCode() == KeyEvent.VK_PAGE_UP
                || e.getKeyCode() == KeyEvent.VK_DOWN
                || e.getKeyCode() == KeyEvent.VK_UP)
                && host.getHost().getPageView().isPageListLocked() ) {
                // Consuming the event in a key listener stops the list's own key bindings from
                // moving the selection.
                e.consume();
            } else {
                super.keyPressed(e);
            }
        }
    };

    /**
     * Acts only on the final, non-adjusting event. It passes the selected entry's hits to the page
     * view, or null when the selection was cleared, which removes the highlights.
     */
    private final ListSelectionListener selectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
                int location = ((JList)e.getSource()).getMinSelectionIndex();
                // An index past the end of the model is ignored instead of reading beyond results.
                if (location >= ((JList)e.getSource()).getModel().getSize()) {
                    return;
                }
                // The entry is read from results, which is the vector the list displays after
                // refreshResultList().
                SearchResult hit = location == -1? null : (SearchResult)results.get(location);
                host.getHost().getPageView().showHighlights(hit == null? null : hit.hits);
            }
        }
    };

    /**
     * Clicking the row that is already selected sends its hits again. The selection listener would
     * not fire, because the selection did not change.
     */
    private final MouseListener mouseListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            int index = resultList.locationToIndex(e.getPoint());
            if( index == -1 ) {
                return;
            }

            if( index == resultList.getSelectedIndex() ) {
                Object obj = resultList.getModel().getElementAt( index );
                if( obj != null && obj instanceof SearchResult ) {
                    SearchResult s = (SearchResult)obj;
                    host.getHost().getPageView().showHighlights(s.hits);
                }
                super.mouseClicked( e );
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // remove the tool tip property, it is only set if actual new values are generated
            resultList.putClientProperty("TOOLTIP_PROPS_KEY", null);
        }
    };

    private final MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
        public void mouseMoved(MouseEvent e) {
            int index = resultList.locationToIndex(e.getPoint());
            if (index > -1) {
                // The cast relies on the model holding only SearchResult entries.
                SearchResult s = (SearchResult)resultList.getModel().getElementAt(index);
                // Entries with a positive group get a tooltip of the page message plus the group
                // number, for example group 3 gives the page text followed by 3. All other cases
                // clear the tooltip.
                if (s.group > 0) {
                    resultList.setToolTipText(Messages.getMsg("search.page") + " " + s.group);
                    if (s != hoveredResult) {
                        hoveredResult = s;
                    }
                    return;
                }
            }
            hoveredResult = null;
            resultList.setToolTipText(null);
        }
    };

    /**
     * Removes this panel's page from the host by name and hides the host when no pages are left.
     * It then cancels any running job, detaches the combo from the static history model so that
     * shared model no longer refers to it, and removes all child components.
     */
    private final Action closeAction = new AbstractAction(Messages.getMsg("search.close")) {
        public void actionPerformed(ActionEvent e) {
            int pageIndex = host.indexOfPage(getName());
            host.removePage(pageIndex);
            if (host.getPageCount() == 0) {
                host.setVisible(false);
            }
            if (currentTask != null ){
                currentTask.cancel();
            }

            searchHistory.removeListDataListener(queryCombo);
            removeAll();
        }
    };

    /**
     * One shared plain 12-point font for every panel's result cells.
     */
    private final static Font resultFont = new Font("Dialog", Font.PLAIN, 12);

    /**
     * Result renderer: top-aligned, opaque, with the shared result font.
     */
    private final ListCellRenderer cellRenderer = new DefaultListCellRenderer() {
        {
            setFont(resultFont);
            setOpaque(true);
            setVerticalAlignment(TOP);
        }
        // Only "text" changes are forwarded, and their old value is replaced by null.
        // PropertyChangeSupport drops events whose old and new values are equal and non-null, so
        // this makes sure a text event is always fired. Every other property change is discarded.
        protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
            if ("text".equals(propertyName)) {
                super.firePropertyChange(propertyName, null, newValue);
            }
        }
    };

    /**
     * Constructor. Builds the UI.
     *
     * @param host the host.
     */
    public SearchPanel(ReportTabbedPane host) {
        this.host = host;
        init();
    }

    /**
     * A new job is created for each step. It starts one page past currentPage, so a search stopped
     * at page 7 continues at page 8.
     */
    private void startSearch() {
        // option flags: 1 = whole word, 2 and 4 = the other two check boxes
        currentTask = new SearchJob(host.getHost(), this, query, currentPage + 1, (wholeWord ? 1 : 0) | (regEx ? 2 : 0) | (caseSensitive ? 4 : 0));
        currentTask.start();
    }

    /**
     * Initializes the search panel and creates its content.
     */
    private void init() {
        // front part of panel
        setRequestFocusEnabled(true);
        setFocusable(true);
        repaint();
        // Both vectors exist before any listener or action can touch them.
        results = new Vector();
        pendingResults = new Vector();
        inputPanel = new JPanel();
        inputPanel.setRequestFocusEnabled(true);
        inputPanel.setFocusable(true);
        inputPanel.setLayout(new GridBagLayout());
        // This one constraints object is reused for every row, with its fields changed between
        // adds. This works because GridBagLayout copies the constraints when a component is added.
        GridBagConstraints gbcTop = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0);
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.LINE_AXIS));
        labelPanel.add(new JLabel(Messages.getMsg("search.word_or_phrase")));
        labelPanel.add(Box.createHorizontalGlue());
        inputPanel.add(labelPanel, gbcTop);

        queryCombo = new JComboBox(searchHistory);
        queryCombo.setEditable(true);
        queryCombo.setName("Vtf_SearchInput");
        queryCombo.setRequestFocusEnabled(true);
        queryCombo.setFocusable(true);
        // The cast assumes the look and feel's combo editor is a text component.
        final JTextComponent queryField = (JTextComponent)queryCombo.getEditor().getEditorComponent();

        queryField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e_) {
                if (e_.getKeyCode() == KeyEvent.VK_ENTER) {
                    searchAction.actionPerformed(new ActionEvent(e_.getSource(), 0, "enter"));
                }
            }
        });
        // The search button is enabled only while the editor text is non-empty. changedUpdate is
        // ignored because attribute changes do not alter the text.
        queryField.getDocument().addDocumentListener(new DocumentListener() {
            public void removeUpdate(DocumentEvent e) {
                String text = queryField.getText();
                searchButton.setEnabled(text != null && text.length() > 0);
            }

            public void insertUpdate(DocumentEvent e){
                String text = queryField.getText();
                searchButton.setEnabled(text != null && text.length() > 0);
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        // The focus request is deferred so that it runs after the panel has been added and shown.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setVisible(true);
                queryCombo.requestFocusInWindow();
            }
        });
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Enter pressed anywhere inside the panel also triggers searchAction.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enter, "enter");
        getActionMap().put("enter", searchAction);
        gbcTop.gridy = 1;
        inputPanel.add(queryCombo, gbcTop);

        optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.PAGE_AXIS));

        wholeWordBox = new JCheckBox();
        wholeWordBox.setName("Vcb_WholeWord");
        wholeWordBox.setIconTextGap(10);
        wholeWordBox.setText(Messages.getMsg("search.whole_word"));

        regExBox = new JCheckBox();
        regExBox.setName("Vcb_RegEx");
        regExBox.setIconTextGap(10);
        regExBox.setText(Messages.getMsg("search.regular_expression"));

        caseSensitiveBox = new JCheckBox();
        caseSensitiveBox.setName("Vcb_CaseSensitive");
        caseSensitiveBox.setIconTextGap(10);
        caseSensitiveBox.setText(Messages.getMsg("search.case_sensitive"));

        searchButton = new JButton();
        searchButton.setHorizontalTextPosition(SwingConstants.LEFT);
        searchButton.setAction(searchAction);
        searchButton.setIcon(Log2.getImageIcon("search.gif"));
        // The initial state comes from the current text, because the document listener only reacts
        // to later edits.
        searchButton.setEnabled(queryField.getText() != null && queryField.getText().length() > 0);

        JPanel p1, p2, p3, p4;
        p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.LINE_AXIS));
        p1.add(wholeWordBox);
        p1.add(Box.createHorizontalGlue());
        p2 = new JPanel();
        p2.setLayout(new BoxLayout(p2, BoxLayout.LINE_AXIS));
        p2.add(regExBox);
        p2.add(Box.createHorizontalGlue());
        p3 = new JPanel();
        p3.setLayout(new BoxLayout(p3, BoxLayout.LINE_AXIS));
        p3.add(caseSensitiveBox);
        p3.add(Box.createHorizontalGlue());
        p4 = new JPanel();
        p4.setLayout(new BoxLayout(p4, BoxLayout.LINE_AXIS));
        p4.add(Box.createHorizontalGlue());
        p4.add(searchButton);
        optionsPanel.add(p1);
        optionsPanel.add(p2);
        optionsPanel.add(p3);
        optionsPanel.add(Box.createRigidArea(new Dimension(1, 5)));
        optionsPanel.add(p4);
        optionsPanel.add(Box.createRigidArea(new Dimension(1, 10)));
        optionsPanel.add(new TitledSeparator());
        gbcTop.gridy = 2;
        inputPanel.add(optionsPanel, gbcTop);

        // The tooltip is placed at the top of the hovered row. It goes 3 pixels right of the
        // pointer, or left of it when it would overflow the right edge. For example, with a width
        // of 300 and a tip width of 100, a pointer at x 250 is past 197, so the tip lands at x
        // 147; a pointer at x 50 puts it at 53.
        resultList = new JList() {
            public Point getToolTipLocation(MouseEvent event) {
                Point p = event.getPoint();
                int row = resultList.locationToIndex(p);
                if (row == -1) {
                    // Outside any row, the cached position is dropped and no location is
                    // suggested.
                    resultList.putClientProperty("TOOLTIP_PROPS_KEY", null);
                    return null;
                }
                int[] props = (int[])resultList.getClientProperty("TOOLTIP_PROPS_KEY");
                // The position is cached per row as [row, x, y], so the tip does not follow the
                // pointer while it stays on the same row.
                if (props != null && props[0] == row) {
                    return new Point(props[1], props[2]);
                }

                Rectangle rect = resultList.getCellBounds(row, row);
                String tooltip = resultList.getToolTipText();
                JToolTip tempTip = new JToolTip();
                tempTip.setTipText(tooltip);
                Dimension size = tempTip.getPreferredSize();

                p.y = rect.y;
                if (p.x > getWidth() - size.width - 3) {
                    p.x -= (size.width + 3);
                } else {
                    p.x += 3;
                }
                resultList.putClientProperty("TOOLTIP_PROPS_KEY", new int[]{row, p.x, p.y});
                return p;
            }
        };
        resultList.setFont(resultList.getFont().deriveFont(Font.PLAIN));
        resultList.setName("Vli_resultList");
        resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        resultList.addListSelectionListener(selectionListener);
        resultList.addKeyListener(keyListener);
        resultList.addMouseListener(mouseListener);
        resultList.addMouseMotionListener(mouseMotionListener);
        resultList.setCellRenderer(cellRenderer);
        // With a prototype value, JList sizes every cell from this one string instead of measuring
        // each entry.
        resultList.setPrototypeCellValue("123-45-6789");

        resultScroll = new JScrollPane(resultList);
        resultScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        navPanel = new JPanel();
        nextButton = new JButton();
        nextButton.setHorizontalTextPosition(SwingConstants.LEFT);
        nextButton.setAction(continueAction);
        nextButton.setIcon(Log2.getImageIcon("next.gif"));
        nextButton.setEnabled(false);
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        closeButton.setIcon(Log2.getImageIcon("delete.gif"));
        navPanel.add(nextButton, BorderLayout.WEST);
        navPanel.add(closeButton, BorderLayout.EAST);

        // Rows of the panel: the input area at the top, the result list in the middle taking all
        // extra height, and the buttons at the bottom.
        setLayout(new GridBagLayout());
        gbcTop.gridy = 0;
        gbcTop.insets = new Insets(10, 10, 0, 10);
        add(inputPanel, gbcTop);
        gbcTop.gridy++;
        gbcTop.weighty = 1.0;
        gbcTop.fill = GridBagConstraints.BOTH;
        gbcTop.insets = new Insets(0, 10, 0, 10);
        add(resultScroll, gbcTop);
        gbcTop.gridy++;
        gbcTop.weighty = 0.0;
        gbcTop.fill = GridBagConstraints.HORIZONTAL;
        gbcTop.insets = new Insets(0, 10, 10, 10);
        add(navPanel, gbcTop);

        // Watches the report panel's properties so that results can be marked out of date by
        // TimestampListener.
        host.getHost().addPropertyChangeListener(new TimestampListener());
    }

    /**
     * Discards the displayed results when the report gets a newer timestamp.
     */
    class TimestampListener implements PropertyChangeListener {
        /**
         * Reacts only to "Timestamp". When the timestamp is strictly newer and results are listed,
         * it clears the results and the query and shows the out-of-date message. Otherwise even
         * the stored timestamp is left unchanged.
         */
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("Timestamp")) {
                // The unboxing assumes the new value is a Long.
                long newTS = (Long)e.getNewValue();
                if (newTS > timestamp && results.size() > 0) {
                    results.clear();
                    refreshResultList();
                    SearchPanel.this.query = "";
                    timestamp = newTS;
                    host.getHost().getNavigator().setFilter(Messages.getMsg("search.search_results_out_of_date"));
                }
            }
        }
    }

    /**
     * Adds the result.
     *
     * @param path
     * @param label
     * @param text
     * @param hits
     */
    public void search(String path, String label, String text, SearchHit[]hits) {
        // Only buffers the result; nothing is shown until highlightMatch() runs.
        pendingResults.add(new SearchResult(path,label,text,hits));
    }

    /**
     * Takes the pending list of results and refreshes the UI with them.
     */
    public void highlightMatch(final int pageNumber, long ts) {
        // Ends a search step. If the page view reloads for a newer timestamp, old results are
        // dropped before the pending ones are added, so the list only holds matches from the
        // reloaded report.
        updating = true;
        try {
            timestamp = ts;
            ReportScrollPane pv = host.getHost().getPageView();
            if (pv.reloadIfNewer(ts)) {
                results.clear();
            }
        } finally {
            updating = false;
        }
        // The results are appended on the caller's thread; the status and list updates are
        // deferred to the event thread.
        results.addAll(pendingResults);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String message;
                // pageNumber -1 means the search has finished, so continuing is disabled. Any
                // other value is stored as the stop page, and Continue is enabled.
                if (pageNumber == -1) {
                    nextButton.setEnabled(false);
                    // The query is HTML-encoded before it is placed in the HTML status message.
                    message = "<html><nobr>"+Messages.getMsg("search.search_finished_for")+" '<b>" + Log2.encodeHtml(query) + "</b>'. "+Messages.getMsg("search.found")+" <b>"+ results.size() + "</b> "+Messages.getMsg("search.results")+".</nobr></html>";
                } else {
                    currentPage = pageNumber;
                    message = "<html><nobr>"+Messages.getMsg("search.search_for")+" '<b>" + Log2.encodeHtml(query)+ "</b>' "+Messages.getMsg("search.stopped_at_page")+" <b>" + currentPage + "</b>. "+Messages.getMsg("search.found")+" <b>"+ results.size() + "</b> "+Messages.getMsg("search.results")+".</nobr></html>";
                    nextButton.setEnabled(true);
                }
                ReportPanel host = SearchPanel.this.host.getHost();
                // Replaces the searching message with the summary sent to the viewer's event
                // listener, then redisplays the list.
                host.getNavigator().clearFilter();
                host.getDocumentManager().getViewerEventListener().onEvent(host, message, false);
                refreshResultList();
            }
        });
    }

    /**
     * Shows results in the list on the event thread. When the list is non-empty, it puts the lead
     * and anchor on row 0 and clears the selection. These steps run inside one adjusting block
     * with lead/anchor notification off, so listeners do not react to the intermediate steps.
     */
    private void refreshResultList() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                resultList.setListData(results);
                if (results.size() > 0) {
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setValueIsAdjusting(true);
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setLeadAnchorNotificationEnabled(false);
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setAnchorSelectionIndex(0);
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setLeadSelectionIndex(0);
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).clearSelection();
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setLeadAnchorNotificationEnabled(true);
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setValueIsAdjusting(false);
                }
                repaint();
            }
        });
    }

    public void reportError( Throwable t ) {
        host.reportError( t );
    }

    /**
     * Returns the callback
     *
     * @return the callback
     */
    public ReportDocument getReportData() {
        return callback;
    }

    /**
     * Sets the callback
     *
     * @param callback the callback to set
     */
    public void setModel(ReportDocument callback) {
        this.callback = callback;
    }

    /**
     * Normally clears results, the buffer and the search parameters and disables Continue. A call
     * made while updating is set only resets that flag, which keeps the results of the current
     * step.
     */
    public void reload() {
        if (!updating) {
            results.clear();
            pendingResults.clear();
            refreshResultList();
            nextButton.setEnabled(false);
            query = "";
            regEx = false;
            caseSensitive = false;
            wholeWord = false;
        } else {
            updating = false;
        }
    }

    /**
     * Resets the search parameters and the navigator filter but leaves the listed results and
     * currentPage as they are.
     */
    public void clearSearch() {
        query = "";
        regEx = false;
        caseSensitive = false;
        wholeWord = false;
        host.getHost().getNavigator().clearFilter();
    }

    public Component getComponent() {
        return this;
    }

    /**
     * @return the current selected search hits. Maybe null.
     */
    SearchHit[] getSelectedHits() {
        // Returns null when no entry is selected.
        SearchResult searchResult = (SearchResult)resultList.getSelectedValue();
        return searchResult == null ? null : searchResult.hits;
    }
}
