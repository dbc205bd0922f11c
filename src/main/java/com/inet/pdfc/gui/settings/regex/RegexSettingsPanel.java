/*
 * Builds the settings screen that edits the profile's filter patterns. It has a header with back
 * and add links, a scrollable grid with one collapsible PatternRow per PatternDefinition, and a
 * collapsible preview text area that highlights what the selected row's pattern matches. Edits
 * flow from a row's text area into a pending pattern, which previewRefresher validates into the
 * definition and highlights in the preview; savePatterns then writes all definitions from the
 * shared patterns list into the profile and persists it. Most follow-up work is scheduled on
 * configUpdater with a delay rather than run inside the listeners. The state shared across rows is
 * the patterns list, which every PatternRow constructor appends to, and activeRow, the row whose
 * pattern the preview shows.
 */
package com.inet.pdfc.gui.settings.regex;

import com.inet.pdfc.Startup;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.regex.RegexFilter;
import com.inet.pdfc.filter.regex.RegexFilter.PATTERNTYPE;
import com.inet.pdfc.filter.regex.RegexFilter.PatternDefinition;
import com.inet.pdfc.filter.regex.RegexFilter.RemoveRange;
import com.inet.pdfc.filter.regex.RegexPlugin;
import com.inet.pdfc.gui.CheckBoxPanel;
import com.inet.pdfc.gui.CollapsiblePanel;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.gui.TooltipPopup;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.gui.settings.ProfileManagerPanel;
import com.inet.pdfc.gui.settings.ProfileSettingsGrid;
import com.inet.pdfc.gui.settings.SettingsComponent;
import com.inet.pdfc.gui.settings.SettingsHost;
import com.inet.pdfc.gui.util.TextContextMenu;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.ui.MouseClickedListener;
import com.inet.pdfc.ui.PDFCLink;
import com.inet.pdfc.ui.PDFCTextAreaUI;
import com.inet.pdfc.ui.PDFCTiledBorder;
import com.inet.pdfc.ui.listener.UnderlineOnHoverListener;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.bounds.SizeAnimation;
import de.anormalmedia.vividswinganimations.interpolation.DecelerateInterpolator;
import de.anormalmedia.vividswinganimations.panels.AlphaPanel;
import de.anormalmedia.vividswinganimations.panels.AlphaPanelAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import info.clearthought.layout.TableLayout;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.Highlighter.Highlight;
import javax.swing.text.Highlighter.HighlightPainter;

/**
 * Panel to set up regular expressions.
 */
public class RegexSettingsPanel extends SettingsComponent {

    /**
     * Painter for plain-text matches, shared by every row. clearHighlights compares painters by
     * identity, so these static instances let one painter's highlights be removed without touching
     * the others.
     */
    private static final TranslucentHighlightPainter plainHighlight = new TranslucentHighlightPainter(Palette.successGreen);

    /**
     * Painter for matches of regular expression definitions; highlightMatches picks between this
     * and plainHighlight by the definition's isRegEx.
     */
    private static final TranslucentHighlightPainter regexHighlight = new TranslucentHighlightPainter(Palette.warningOrange);

    /**
     * Marks the position of a syntax error inside a row's own pattern area; it is never used on
     * the preview area.
     */
    private static final DashedUnderlinePainter errorHighlight = new DashedUnderlinePainter(Color.RED);

    /**
     * Used both by the error marker in a row's header and by the label inside the error tooltip.
     */
    private static final ImageIcon errorIcon = GUIUtils.getImageIcon("error_14.png");

    /** the small preview area at the bottom */
    private JTextArea previewArea = new JTextArea();

    /** all configured pattern definitions */
    private List<RegexFilter.PatternDefinition> patterns = new ArrayList<RegexFilter.PatternDefinition>();

    /** handles update request with a delay */
    private DelayedRunner configUpdater = new DelayedRunner();

    /**
     * Root component handed out by createComponent; the constructor fills its north, center and
     * south slots.
     */
    private JPanel panel = new JPanel(new BorderLayout());

    /** the panel that holds the pattern settings */
    private ProfileSettingsGrid patternList;

    /** currently selected pattern editor row */
    private PatternRow activeRow = null;

    /** the preview panel at the bottom */
    private CheckBoxPanel previewPanel;

    /** updates the preview after a user input */
    private Runnable previewRefresher = new Runnable() {

        @Override
        public void run() {
            // Only the row stored in activeRow is previewed. Its queued text is validated into the
            // definition first, so the highlight and the title show the pattern as just typed.
            if (activeRow != null) {
                activeRow.applyPendingPattern();
                highlightMatches(activeRow.definition);
                previewPanel.setTitle(getSettingsText("Regex.Preview", activeRow.definition.getPlainPattern()));
            }
        }
    };

    /** updates the highlight of the preview area */
    private Runnable highlightUpdater = () -> {
        // Re-highlights without re-validating; used when only the preview text or the preview
        // panel's state changed.
        if (activeRow != null) {
            highlightMatches(activeRow.definition);
        }
    };

    /** saves the preview area content */
    private Runnable previewSaver = () -> {
        // Stored in the settings under regex.preview, which createPreviewPanel reads back when the
        // panel is built; a failed save is only logged.
        ProfileManager.getSettings().setProperty("regex.preview", previewArea.getText());
        try {
            ProfileManager.saveSettings();
        } catch (IOException e) {
            Startup.LOGGER_GUI.error(e);
        }
    };

    /**
     * Create a new setting component
     *
     * @param host parent panel that holds this component
     */
    public RegexSettingsPanel( SettingsHost host ) {
        super( host );
        // createPatternList runs reloadPatterns, so the rows for the current profile exist before
        // the panel is shown.
        JScrollPane scrollpane = new JScrollPane(createPatternList());
        styleScrollPane(scrollpane);

        panel.add(createHeaderPanel(), BorderLayout.NORTH);
        panel.add(scrollpane, BorderLayout.CENTER);
        panel.add(createPreviewPanel(), BorderLayout.SOUTH);
        panel.setOpaque(false);

        // configUpdater runs on a thread of its own, started here once per panel instance; every
        // delayed schedule call in this class goes to it.
        final Thread updaterThread = new Thread(configUpdater);
        updaterThread.setName("Configuration Updater");
        updaterThread.start();

        // Any profile change rebuilds the row list from the profile, discarding the current rows.
        ProfileManager.addChangeListener( (PropertyChangeListener) e-> reloadPatterns() );
    }

    /**
     * Create the lower preview panel
     *
     * @return the panel
     */
    private JPanel createPreviewPanel() {
        // The title starts with an empty pattern; previewRefresher fills in the selected row's
        // pattern later.
        previewPanel = new CheckBoxPanel(getSettingsText("Regex.Preview", ""));
        previewPanel.setOpaque(false);
        previewPanel.setHeaderOpaque( false );
        previewPanel.setToolTipText(getSettingsText("Regex.Preview.tooltip"));

        previewArea.setLineWrap(true);
        previewArea.setWrapStyleWord(true);
        // Restores the text last saved by previewSaver.
        String previewString = ProfileManager.getSettings().getProperty("regex.preview", "");
        previewArea.setText(previewString);
        // All three kinds of document change are handled alike: re-highlighting is scheduled with
        // a delay of 500 and saving with 1000 instead of being run inside the listener.
        previewArea.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void removeUpdate( DocumentEvent e ) {
                configUpdater.schedule(highlightUpdater, 500);
                configUpdater.schedule(previewSaver, 1000);
            }

            @Override
            public void insertUpdate( DocumentEvent e ) {
                configUpdater.schedule(highlightUpdater, 500);
                configUpdater.schedule(previewSaver, 1000);
            }

            @Override
            public void changedUpdate( DocumentEvent e ) {
                configUpdater.schedule(highlightUpdater, 500);
                configUpdater.schedule(previewSaver, 1000);
            }
        });
        // Toggling the preview panel re-runs the highlight directly; highlightMatches returns at
        // once while the panel is unchecked.
        previewPanel.addPropertyChangeListener("PROP_SELECTION_CHANGED", e -> {
            highlightUpdater.run();
        });
        JScrollPane pane = new JScrollPane(previewArea);
        pane.setBackground(Color.WHITE);
        // The preferred width of 1 keeps the text area from asking for width of its own; only the
        // height of 100 is requested.
        pane.setPreferredSize(new Dimension(1, 100));

        JComponent tiledPane = PDFCTiledBorder.wrap(pane);
        previewPanel.addContent(tiledPane, 20);
        tiledPane.setBorder(new CompoundBorder(new EmptyBorder(0, 20, 0, 0), new PDFCTiledBorder()));

        // start collapsed
        previewPanel.setSelected(false);

        // Overriding setOpaque makes every setOpaque call, including the one just below, enable
        // mouse events, so the panel receives mouse events even though no mouse listener is added
        // to it.
        JPanel bottomPanel = new JPanel(new BorderLayout()) {

            // enable mouse events on this panel
            @Override
            public void setOpaque( boolean isOpaque ) {
                super.setOpaque(isOpaque);
                enableEvents(AWTEvent.MOUSE_EVENT_MASK);
            }
        };
        bottomPanel.setOpaque(false);
        bottomPanel.add(previewPanel, BorderLayout.CENTER);
        bottomPanel.add(new CollapsiblePanel.SubSettingsBackground(), BorderLayout.NORTH);
        return bottomPanel;
    }

    /**
     * Create the top header panel
     *
     * @return the panel
     */
    private JPanel createHeaderPanel() {
        // One filling column and one preferred row; that first row stays empty because addRow
        // appends each component in a new row after it.
        final JPanel headerPanel = new JPanel(new TableLayout(new double[][]{ {TableLayout.FILL}, {TableLayout.PREFERRED}}));
        headerPanel.setOpaque(false);
        AbstractAction action = new AbstractAction(getSettingsText("Regex.Back")) {

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Switches the settings host back to the profile manager screen.
                getSettingsManager().setPanelClass(ProfileManagerPanel.class);
            }
        };
        action.putValue(Action.SMALL_ICON, GUIUtils.ICON_ARROR_L);
        PDFCLink backButton = new PDFCLink(action);
        backButton.setToolTipText(getSettingsText("Regex.Back.tooltip"));
        backButton.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        JPanel addPanel = new JPanel(new BorderLayout());
        addPanel.setOpaque(false);
        addPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        JLabel label = createLabel("Regex.Expressions");
        // An empty initial pattern makes the add link create a blank row.
        action = new AddExpressionAction("");
        action.putValue(Action.SMALL_ICON, GUIUtils.ICON_PLUS);
        PDFCLink addIcon = new PDFCLink(action);
        addIcon.setToolTipText(getSettingsText("Regex.AddExpression.tooltip"));
        addPanel.add(label, BorderLayout.CENTER);
        addPanel.add(addIcon, BorderLayout.EAST);
        addRow(headerPanel, backButton);
        addRow(headerPanel, addPanel);
        addRow(headerPanel, new CollapsiblePanel.SubSettingsBackground());
        return headerPanel;
    }

    @Override
    public JComponent createComponent() {
        return panel;
    }

    /**
     * Highlight all pattern matches in the preview area.
     *
     * @param definition the pattern definition to preview
     */
    private void highlightMatches( PatternDefinition definition ) {
        // While the preview panel is unchecked nothing is done at all, not even clearing old
        // highlights.
        if (!previewPanel.isChecked()) {
            return;
        }
        // With REGEX_MATCH_WORDS off, each range below is widened to whole words; with it on, the
        // exact match bounds are used.
        boolean matchWords = ProfileManager.getProfile().getBool(RegexPlugin.REGEX_MATCH_WORDS);

        Highlighter highlighter = previewArea.getHighlighter();
        // Only highlights drawn with the two match painters are removed.
        clearHighlights(highlighter, plainHighlight);
        clearHighlights(highlighter, regexHighlight);
        // Old highlights are already cleared at this point, so a null, uncompiled or empty
        // definition leaves the preview without highlights.
        if (definition == null || definition.getPattern() == null || definition.getPlainPattern().length() == 0) {
            return;
        }
        String text = previewArea.getText();
        Matcher matcher = definition.getPattern().matcher(text);
        List<RemoveRange> ranges = null;
        BreakIterator wordBreaker = BreakIterator.getWordInstance();
        wordBreaker.setText(text);
        while (matcher.find()) {
            // A pattern without capture groups highlights the whole match; one with groups
            // highlights only the groups that took part, never group 0.
            if (matcher.groupCount() == 0) {
                // Example of word widening: in "hello world" a match of "ll" spans 2 to 4; neither
                // is a word boundary, so preceding(2) gives 0 and following(4) gives 5, and the
                // range becomes 0 to 5, the whole word "hello".
                int startRange = !matchWords && !wordBreaker.isBoundary(matcher.start()) ? wordBreaker.preceding(matcher.start()) : matcher.start();
                int endRange = !matchWords && !wordBreaker.isBoundary(matcher.end()) ? wordBreaker.following(matcher.end()) : matcher.end();
                // mergeRange keeps the list sorted and joins overlapping or touching ranges, so
                // each highlighted area is added as one highlight.
                ranges = mergeRange(ranges, new RemoveRange(startRange, endRange));
            } else {
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    if (matcher.start(i) < 0) {
                        // this group was not found
                        continue;
                    }
                    int startRange = matcher.start(i);
                    int endRange = matcher.end(i);
                    startRange = !matchWords && !wordBreaker.isBoundary(startRange) ? wordBreaker.preceding(startRange) : startRange;
                    endRange = !matchWords && !wordBreaker.isBoundary(endRange) ? wordBreaker.following(endRange) : endRange;
                    ranges = mergeRange(ranges, new RemoveRange(startRange, endRange));
                }
            }
        }
        if (ranges != null) {
            for (RemoveRange r : ranges) {
                try {
                    // The painter depends only on the definition's type, so every range of one
                    // definition uses the same painter.
                    highlighter.addHighlight(r.getFrom(), r.getTo(), definition.isRegEx() ? regexHighlight : plainHighlight);
                } catch (BadLocationException e) {
                    Startup.LOGGER_GUI.error(e);
                }
            }
        }
        previewArea.repaint();
    }

    /**
     * Remove highlight of a specific painter
     *
     * @param highlighter the highlighter to be cleared
     * @param painter the painter that shall be removed
     */
    private void clearHighlights( Highlighter highlighter, HighlightPainter painter ) {
        // Painters are compared by identity, so only highlights created with this exact painter
        // instance are removed.
        Highlight[] highlights = highlighter.getHighlights();
        if (highlights != null && highlights.length > 0) {
            for (Highlight h : highlights) {
                if (h.getPainter() == painter) {
                    highlighter.removeHighlight(h);
                }
            }
        }
    }

    /**
     * Merge a range into a range list.
     *
     * @param ranges the range list
     * @param range the range to add, it may be extend other ranges or added as new range in the list, null to ignore
     * @return the new list
     */
    private List<RemoveRange> mergeRange( List<RemoveRange> ranges, RemoveRange range ) {
        // Expects ranges sorted by start and non-overlapping, which every list it returns is. The
        // result is a new list and the given list is not changed, but range itself is widened in
        // place when it absorbs existing ranges.
        List<RemoveRange> newRanges = new ArrayList<RemoveRange>(ranges != null ? ranges.size() + 1 : 1);
        if (ranges != null) {
            for (RemoveRange r : ranges) {
                // Ranges ending before the new one starts are copied unchanged; a range ending
                // exactly where the new one starts counts as overlapping and is merged.
                if (range != null && r.getTo() >= range.getFrom()) {
                    if (r.getFrom() > range.getTo()) {
                        // the new range lies before this range
                        newRanges.add(range);
                        // With range set to null, every remaining range is copied as it is and the
                        // final append is skipped.
                        range = null;
                        newRanges.add(r);
                    } else {
                        // overlapping ranges are merged
                        range.setFrom(Math.min(r.getFrom(), range.getFrom()));
                        // Example: merging 4..12 into [0..5, 10..15] first absorbs 0..5 giving
                        // 0..12, then absorbs 10..15 giving 0..15, and the result is [0..15].
                        range.setTo(Math.max(r.getTo(), range.getTo()));
                    }
                } else {
                    newRanges.add(r);
                }
            }
        }
        // A range lying after all existing ones, or one that absorbed the last of them, is
        // appended here.
        if (range != null) {
            newRanges.add(range);
        }
        return newRanges;
    }

    /**
     * Save the current pattern definitions.
     */
    private void savePatterns() {
        // Definitions are joined one per line using PatternDefinition's toString, in the order of
        // the patterns list.
        StringBuilder buffer = new StringBuilder();
        for (PatternDefinition p : patterns) {
            if (buffer.length() > 0) {
                buffer.append('\n');
            }
            buffer.append(p);
        }
        // The joined text replaces the profile's FILTER_PATTERNS value before the profile's owning
        // persistence is saved.
        ProfileManager.getProfile().putValue(PDFCProperty.FILTER_PATTERNS, buffer.toString());

        ProfilePersistence ownerPersistence = ProfileManager.getPersistence();
        ProfilePersistenceManager manager = GUIUtils.getConfigurationManager();
        try {
            // On failure the new value stays in the in-memory profile and only an error dialog is
            // shown.
            manager.save(ownerPersistence, ownerPersistence.getOwnerID());
        } catch (IOException e1) {
            String errMsg = Msg.getMsg("Gui.setting.error.configurationsave.failed");
            new ErrorDialog(null, "Error", errMsg, null, JOptionPane.ERROR_MESSAGE).setVisible(true);
        }
    }

    /**
     * @return a table that contains the regex entries
     */
    private Component createPatternList() {

        patternList = new ProfileSettingsGrid();
        patternList.setOpaque(false);

        // read the current filters from the config
        reloadPatterns();

        return patternList;
    }

    /**
     * Rebuilds every row from the profile. The patterns field is cleared here and refilled by each
     * PatternRow constructor; the local list below shadows it and only supplies the definitions.
     */
    public void reloadPatterns() {
        patternList.removeAll();
        // Replacing the layout resets the row list that addRow extends; removeAll alone only drops
        // the components.
        patternList.setLayout(new TableLayout(new double[][]{ {TableLayout.FILL}, {TableLayout.PREFERRED}}));
        patterns.clear();
        List<PatternDefinition> patterns = RegexFilter.getPatternsFromConfig(ProfileManager.getProfile());
        // A null result leaves the grid empty.
        if (patterns != null) {
            for (PatternDefinition pattern : patterns) {
                addRow( patternList, createRow( pattern ) );
            }
        }
        patternList.repaint();
    }

    /**
     * Create a new editor row.
     *
     * @param pattern the pattern definition
     * @return the row component
     */
    private PatternRow createRow( PatternDefinition pattern ) {
        // The PatternRow constructor registers the definition in the patterns list, so every
        // created row is included by savePatterns.
        return new PatternRow(pattern);
    }

    /**
     * Remove a pattern.
     *
     * @param pd the pattern to remove
     */
    private void removeRow( final PatternDefinition pd ) {
        // Rows are matched by identity of their definition, not by equality.
        PatternRow rowToRemove = null;
        for (int i = 0; i < patternList.getComponentCount(); i++) {
            Component compent = patternList.getComponent(i);
            if (compent instanceof PatternRow) {
                if (((PatternRow) compent).definition == pd) {
                    rowToRemove = (PatternRow) compent;
                    break;
                }
            }
        }
        // Without a matching row the definition is only dropped from the list, and no save is
        // scheduled.
        if (rowToRemove == null) {
            patterns.remove(pd);
        } else {
            final PatternRow row = rowToRemove;
            DefaultAnimationRunner animationRunner = new DefaultAnimationRunner();
            // Shrinks the row over 300 with a decelerating interpolator; copying the current size
            // into the preferred size on each frame makes the grid layout follow the shrinking
            // height.
            AbstractAnimation resizeAnimation = new SizeAnimation(row, row.getWidth(), 0) {

                @Override
                public void animate( long timeProgress ) {
                    super.animate(timeProgress);
                    row.setPreferredSize(row.getSize());
                    row.revalidate();
                }

                @Override
                public void finish() {
                    super.finish();
                    // Removal happens only after the animation ends, and only if the row is still
                    // found in its parent.
                    int removeIndex = -1;
                    Container parent = row.getParent();
                    Component[] components = parent.getComponents();
                    for (int i = 0; i < components.length; i++) {
                        if (components[i] == row) {
                            removeIndex = i;
                            break;
                        }
                    }
                    if (removeIndex >= 0) {
                        LayoutManager layoutManager = parent.getLayout();
                        if (layoutManager instanceof TableLayout) {
                            // The TableLayout row is deleted before the component, so the rows
                            // below move up and no empty row stays in the grid.
                            int row1 = ((TableLayout) layoutManager).getConstraints(row).row1;
                            ((TableLayout) layoutManager).deleteRow(row1);
                        }
                        patterns.remove(row.definition);
                        parent.remove(removeIndex);
                        parent.revalidate();
                        // The list change is saved after a delay of 500.
                        configUpdater.schedule(() -> {
                            savePatterns();
                        }, 500);
                    }
                }

                @Override
                public long getDuration() {
                    return 300L;
                }
            };
            resizeAnimation.setInterpolator(new DecelerateInterpolator());
            animationRunner.addAnimation(resizeAnimation);
            animationRunner.start();
        }
    }

    /**
     * Add a new row to the configuration panel.
     *
     * @param container the container of the pattern panel
     * @param component the pattern component
     */
    private void addRow( Container container, JComponent component ) {
        // Assumes the container uses a TableLayout, otherwise the cast fails. A PREFERRED row is
        // appended at the end and the component goes into column 0 of it through TableLayout's
        // "column,row" string constraint.
        TableLayout layout = (TableLayout) container.getLayout();
        int nextRow = layout.getNumRow();
        layout.insertRow(nextRow, TableLayout.PREFERRED);
        container.add(component, "0," + nextRow);
    }

    /**
     * Appends a row for a fresh definition, expands it and saves. The initial pattern is empty for
     * the header's add link and the looked-up word for selectOrAddPattern.
     */
    private final class AddExpressionAction extends AbstractAction {

        private String initialPattern;

        private AddExpressionAction( String initialPattern ) {
            super(getSettingsText("Regex.AddExpression"));
            this.initialPattern = initialPattern;
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            final PatternRow row = createRow(new PatternDefinition(initialPattern));
            addRow(patternList, row);
            patternList.revalidate();
            // Expanding is deferred to a later event so it follows the add and the revalidate
            // above.
            SwingUtilities.invokeLater(() -> {
                row.select(true);
            });
            // The new definition is already in patterns, added by the PatternRow constructor, so
            // the delayed save includes it.
            configUpdater.schedule(() -> {
                savePatterns();
            }, 500);
        }
    }

    /**
     * Helper to select or add a pattern.
     *
     * @param word the plain text pattern to select or add
     */
    void selectOrAddPattern( String word ) {
        // Only a text-type definition with exactly the same pattern counts; a regex row with the
        // same text is not reused.
        PatternRow correspondingRow = null;
        for (int i = 0; i < patternList.getComponentCount(); i++) {
            Component compent = patternList.getComponent(i);
            if (compent instanceof PatternRow) {
                if (((PatternRow) compent).definition.getType() == PATTERNTYPE.text
                    && ((PatternRow) compent).definition.getPlainPattern().equals(word)) {
                    correspondingRow = (PatternRow) compent;
                    break;
                }
            }
        }
        if (correspondingRow != null) {
            // Selecting the checkbox in code fires no action event, so setActive is called
            // explicitly, which also saves at once.
            correspondingRow.activeCheckBox.setSelected(true);
            correspondingRow.setActive(true);
            correspondingRow.select(true);
        } else {
            // Otherwise a new row with this word is added, expanded and saved through
            // AddExpressionAction.
            new AddExpressionAction(word).actionPerformed(null);
        }

    }

    /**
     * One editable definition: the header shows the active checkbox, the pattern text and the mode
     * badge, and the expandable content holds the text area, the mode switches and the delete
     * icon. Running the row as a Runnable saves all patterns, which lets the row itself be
     * scheduled on configUpdater.
     */
    private class PatternRow extends CollapsiblePanel implements Runnable {

        private PatternDefinition definition;

        /**
         * Expansion flag returned by isExpanded; separate from the definition's own active state.
         */
        private boolean active = false;

        /**
         * These header fields are assigned in createHeaderPanel, which must have run by the end of
         * the super constructor because the constructor uses activeCheckBox and modeToggle right
         * after it; an initializer here would run after super and overwrite them.
         */
        private JLabel textLabel;

        private JLabel errorMarker;

        /**
         * Latest text from the pattern area not yet validated into the definition, or null once
         * applied; access is synchronized on the row.
         */
        private String pendingPattern;

        private JCheckBox activeCheckBox;

        private BadgeLabel modeToggle;

        private JTextArea patternArea;

        /**
         * Last validation error, or null when the current pattern was accepted; it drives the
         * header color, the error marker and the hover tooltip.
         */
        private PatternSyntaxException syntaxError;

        private JLabel errorLabel;

        /**
         * Runner of the help link fade, kept so a running fade can be cancelled.
         */
        private DefaultAnimationRunner animator;

        /**
         * Create a new expression row for a given pattern.
         *
         * @param pattern the pattern to display and edit
         */
        public PatternRow( PatternDefinition pattern ) {
            super(pattern.getPlainPattern());
            definition = pattern;
            // Rows start collapsed; select(false) leaves activeRow unchanged.
            select(false);
            // Each row registers its definition in the shared list that savePatterns writes.
            patterns.add(definition);
            activeCheckBox.setToolTipText(getSettingsText("Regex.Active.tooltip"));
            activeCheckBox.setSelected(definition.isActive());
            modeToggle.applyStyle(definition.isRegEx() ? BadgeLabel.BadgeType.regex : BadgeLabel.BadgeType.plain);
            // Queuing the initial text lets applyPendingPattern below validate it and set the
            // header label, so a stored invalid pattern shows its error marker at once.
            pendingPattern = pattern.getPlainPattern();
            patternArea = new JTextArea(pattern.getPlainPattern());
            TextContextMenu.install(patternArea);
            applyPendingPattern();
            // The editor needs patternArea, so it is built only after the text area exists.
            buildEditor();
        }

        /**
         * Build the editor for a pattern row.
         */
        private void buildEditor() {
            // -1 and -2 are TableLayout's FILL and PREFERRED: one filling column and one preferred
            // row, which stays empty as addRow appends after it.
            TableLayout tableLayout = new TableLayout(new double[][]{ {-1}, {-2}});
            final JPanel expressionPanel = new JPanel(tableLayout);
            expressionPanel.setOpaque(false);
            patternArea.setRows(3);
            patternArea.setUI(new PDFCTextAreaUI());
            patternArea.setLineWrap(true);
            patternArea.setWrapStyleWord(true);

            PDFCTiledBorder border = new PDFCTiledBorder();
            border.setType(definition.isRegEx() ? PDFCTiledBorder.TYPE.ORANGE : PDFCTiledBorder.TYPE.GREEN);
            JPanel expressionWrapperPanel = new JPanel(new BorderLayout());
            expressionWrapperPanel.add(patternArea, BorderLayout.CENTER);
            expressionWrapperPanel.setOpaque(false);
            expressionWrapperPanel.setBorder(border);
            patternArea.setBorder(new EmptyBorder(0, 0, 0, 0));
            // Each edit only queues the text; validation happens when previewRefresher runs after
            // 250, and saving when the row itself runs after 500.
            patternArea.getDocument().addDocumentListener(new DocumentListener() {

                @Override
                public void removeUpdate( DocumentEvent e ) {
                    queuePattern(patternArea.getText());
                    configUpdater.schedule(PatternRow.this, 500);
                    configUpdater.schedule(previewRefresher, 250);
                }

                @Override
                public void insertUpdate( DocumentEvent e ) {
                    queuePattern(patternArea.getText());
                    configUpdater.schedule(PatternRow.this, 500);
                    configUpdater.schedule(previewRefresher, 250);
                }

                @Override
                public void changedUpdate( DocumentEvent e ) {
                    queuePattern(patternArea.getText());
                    configUpdater.schedule(PatternRow.this, 500);
                    configUpdater.schedule(previewRefresher, 250);
                }
            });
            patternArea.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseEntered( MouseEvent e ) {
                    // Hovering an invalid pattern shows the error tooltip again next to the error
                    // position.
                    if (syntaxError != null) {
                        showErrorTooltip();
                    }
                }

                @Override
                public void mouseExited( MouseEvent e ) {
                    TooltipPopup.getInstance().hide();
                }
            });
            JPanel wrapperPanel = new JPanel(new BorderLayout());
            // setup the spacing of rows outside around the panel
            wrapperPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

            wrapperPanel.add(expressionWrapperPanel, BorderLayout.CENTER);
            wrapperPanel.setOpaque(false);
            addRow(expressionPanel, wrapperPanel);
            // On expand the text area takes focus; on both expand and collapse the definition's
            // current pattern is re-applied, which re-validates it and redraws or clears the error
            // underline.
            addPropertyChangeListener("PROP_SELECTION_CHANGED", e -> {
                if (Boolean.TRUE.equals(e.getNewValue())) {
                    patternArea.requestFocus();
                }
                applyPattern(definition.getPlainPattern());
            });
            boolean regEx = definition.isRegEx();
            BadgeLabel plainLabel = new BadgeLabel(BadgeLabel.BadgeType.plain);
            BadgeLabel regExLabel = new BadgeLabel(BadgeLabel.BadgeType.regex);
            final BadgeLabel helpLink = new BadgeLabel(BadgeLabel.BadgeType.help);
            final AlphaPanel helpLinkPanel = new AlphaPanel();
            helpLinkPanel.setLayout(new BorderLayout());
            helpLinkPanel.add(helpLink, BorderLayout.CENTER);
            helpLinkPanel.setOpaque(false);
            // The help link is visible only in regex mode, in step with which badge is enabled.
            helpLinkPanel.setAlpha(regEx ? 1 : 0);
            plainLabel.setEnabled(!regEx);
            regExLabel.setEnabled(regEx);
            helpLink.addMouseListener(new MouseClickedListener() {

                @Override
                public void onClick( MouseEvent e ) {
                    GUIUtils.openHelp("pdfc.gui.regex", SwingUtilities.getWindowAncestor(RegexSettingsPanel.this.createComponent()));
                }
            });

            plainLabel.addMouseListener(new MouseClickedListener() {

                @Override
                public void onClick( MouseEvent e ) {
                    configUpdater.schedule(previewRefresher, 250);
                    setRegexMode(false);
                    animateAlpha(helpLinkPanel, false);
                    plainLabel.setEnabled(true);
                    regExLabel.setEnabled(false);
                    border.setType(PDFCTiledBorder.TYPE.GREEN);
                    // Any text still queued from typing is validated now under the new mode.
                    applyPendingPattern();
                    repaint();
                }
            });
            regExLabel.addMouseListener(new MouseClickedListener() {

                @Override
                public void onClick( MouseEvent e ) {
                    configUpdater.schedule(previewRefresher, 250);
                    setRegexMode(true);
                    animateAlpha(helpLinkPanel, true);
                    plainLabel.setEnabled(false);
                    regExLabel.setEnabled(true);
                    border.setType(PDFCTiledBorder.TYPE.ORANGE);
                    applyPendingPattern();
                    repaint();
                }
            });
            JLabel deleteIcon = new JLabel(GUIUtils.ICON_DELETE);
            deleteIcon.setToolTipText(getSettingsText("Regex.RemoveExpression.tooltip"));
            deleteIcon.setOpaque(false);
            deleteIcon.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            deleteIcon.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            deleteIcon.addMouseListener(new MouseClickedListener() {

                @Override
                public void onClick( MouseEvent e ) {
                    // Deleting goes through RemovePatternAction, which animates the row away and
                    // clears the preview highlight.
                    new RemovePatternAction(definition).actionPerformed(null);
                }
            });

            final int vgap = 3;
            JPanel expressionTypePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            expressionTypePanel.setOpaque(false);
            expressionTypePanel.add(plainLabel);
            expressionTypePanel.add(regExLabel);
            expressionTypePanel.add(helpLinkPanel);

            JPanel regExPanel = new JPanel(new BorderLayout());
            regExPanel.setOpaque(false);
            regExPanel.add(expressionTypePanel, BorderLayout.CENTER);
            regExPanel.add(deleteIcon, BorderLayout.EAST);

            addRow(expressionPanel, regExPanel);
            addContent(expressionPanel, vgap * 2 + 12);
        }

        private void animateAlpha( final AlphaPanel alphaPanel, boolean regEx ) {
            // A running fade is cancelled first so two fades never drive the same panel at once.
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            animator = new DefaultAnimationRunner();
            // Fades to fully visible for regex mode and fully transparent otherwise, over 300.
            AlphaPanelAnimation animation = new AlphaPanelAnimation(alphaPanel, regEx ? 1 : 0);
            animation.setDuration(300);
            animator.addAnimation(animation);
            animator.start();
        }

        @Override
        protected JPanel createHeaderPanel() {
            activeCheckBox = new JCheckBox();
            activeCheckBox.setIconTextGap(0);
            textLabel = new JLabel() {

                @Override
                public void setText( String text ) {
                    // A non-empty pattern is shown as is in its state color; an empty one is
                    // replaced by a gray placeholder with an explanatory tooltip.
                    if (text.length() > 0) {
                        updateTextColor();
                        super.setText(text);
                        setToolTipText(null);
                    } else {
                        super.setText(getSettingsText("Regex.Empty"));
                        setToolTipText(getSettingsText("Regex.Empty.tooltip"));
                        setForeground(Color.GRAY);
                    }
                }
            };
            textLabel.addMouseListener(new UnderlineOnHoverListener());
            textLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            textLabel.setFont(textLabel.getFont().deriveFont(Font.BOLD, 13));
            textLabel.setForeground(Color.GRAY);
            errorMarker = new JLabel(errorIcon);
            errorMarker.setOpaque(false);
            errorMarker.setVisible(false);
            modeToggle = new BadgeLabel(BadgeLabel.BadgeType.plain);
            modeToggle.addMouseListener(new UnderlineOnHoverListener(textLabel));
            JPanel iconPanel = new JPanel(new FlowLayout());
            iconPanel.setOpaque(false);
            iconPanel.add(errorMarker);
            iconPanel.add(modeToggle);
            JPanel headerPanel = new JPanel(new BorderLayout(5, 5));
            headerPanel.setOpaque(false);
            headerPanel.add(activeCheckBox, BorderLayout.WEST);
            headerPanel.add(textLabel, BorderLayout.CENTER);
            headerPanel.add(iconPanel, BorderLayout.EAST);
            return headerPanel;
        }

        /**
         * Set the active state of the pattern definition:
         *
         * @param active the new state
         */
        public void setActive( boolean active ) {
            // Unlike text edits, toggling the active state saves at once instead of through
            // configUpdater.
            definition.setActive(active);
            updateTextColor();
            savePatterns();
        }

        private void updateTextColor() {
            // Black means the pattern is in effect, being active, non-empty and without a syntax
            // error; every other state is gray.
            textLabel.setForeground(definition.isActive() && definition.getPlainPattern() != null && definition.getPlainPattern().length() > 0
                && syntaxError == null ? Color.BLACK : Color.GRAY);
        }

        /**
         * Set the regex mode.
         *
         * @param state the active state
         */
        public void setRegexMode( boolean state ) {
            // Synchronized on the row like queuePattern and applyPendingPattern, so the type
            // change and re-validation do not interleave with applying queued text.
            synchronized (PatternRow.this) {
                definition.setType(state ? PATTERNTYPE.regexp : PATTERNTYPE.text);
                modeToggle.applyStyle(state ? BadgeLabel.BadgeType.regex : BadgeLabel.BadgeType.plain);
                // Re-validates the current text under the new type, updating the error marker and
                // header color.
                applyPattern(definition.getPlainPattern());
            }
            savePatterns();
        }

        @Override
        protected void initComponents() {
            MouseClickedListener listener = new MouseClickedListener() {

                @Override
                public void onClick( MouseEvent e ) {
                    // Clicking the label, the error marker or the badge toggles expansion;
                    // expanding collapses any other expanded row through select.
                    select(!isExpanded());
                }
            };
            textLabel.addMouseListener(listener);
            errorMarker.addMouseListener(listener);
            modeToggle.addMouseListener(listener);
            // The checkbox drives the definition's active flag and saves at once.
            activeCheckBox.addActionListener(e -> setActive(activeCheckBox.isSelected()));
        }

        /**
         * Reports the expansion flag, which select keeps in step with setExpanded.
         */
        public boolean isExpanded() {
            return active;
        }

        /**
         * Queue a pattern for the row to apply to it.
         *
         * @param pattern the pattern
         */
        public void queuePattern( String pattern ) {
            synchronized (PatternRow.this) {
                pendingPattern = pattern;
            }
        }

        /**
         * Run when configUpdater executes the row scheduled by the document listener; it saves all
         * patterns, not just this row's.
         */
        @Override
        public void run() {
            savePatterns();
        }

        /**
         * Show the error tooltip.
         */
        private void showErrorTooltip() {
            // getLocationOnScreen needs the component to be showing, so a hidden row shows no
            // tooltip.
            if (!patternArea.isShowing()) {
                return;
            }
            try {
                // PatternSyntaxException reports -1 when the error position is unknown, so it is
                // clamped to 0. The popup is placed at the right edge of the text area, vertically
                // centered on the line holding the error.
                Rectangle rec = patternArea.getUI().modelToView(patternArea, Math.max(syntaxError.getIndex(), 0));
                Point location = patternArea.getLocationOnScreen();
                TooltipPopup.getInstance().show(location.x + patternArea.getWidth(), location.y + (int) rec.getCenterY(), patternArea, errorLabel,
                    TooltipPopup.Orientation.HORIZONTAL);
            } catch (BadLocationException e1) {
                // ignored
            }
        }

        /**
         * Apply the pending pattern (validate and clear the highlights).
         */
        public void applyPendingPattern() {
            // Consumes the queued text at most once: afterwards pendingPattern is null, so a later
            // call only refreshes the label from the definition.
            synchronized (PatternRow.this) {
                if (pendingPattern != null) {
                    applyPattern(pendingPattern);
                    pendingPattern = null;
                }
            }
            textLabel.setText(definition.getPlainPattern());
        }

        /**
         * Apply a pattern.
         *
         * @param pattern the pattern
         */
        private void applyPattern( String pattern ) {
            // The old error underline is removed first so only the current error stays marked.
            clearHighlights(patternArea.getHighlighter(), errorHighlight);
            try {
                // setPatternString throws PatternSyntaxException for an invalid pattern; otherwise
                // the lines below clear all error state and hide any open tooltip.
                definition.setPatternString(pattern);
                TooltipPopup.getInstance().hide();
                syntaxError = null;
                errorLabel = null;
                errorMarker.setVisible(false);
            } catch (PatternSyntaxException e) {
                try {
                    // Underlines from one before to two after the error index, clamped to the
                    // document. Example: index 5 in a 6-character text underlines 4 to 6; index -1
                    // underlines 0 to at most 1.
                    patternArea.getHighlighter().addHighlight(Math.max(0, e.getIndex() - 1),
                        Math.min(e.getIndex() + 2, patternArea.getDocument().getLength()), errorHighlight);
                } catch (BadLocationException e1) {
                    // ignored
                }
                // The label is kept so hovering the text area can show the tooltip again later.
                errorLabel = new JLabel(e.getDescription(), RegexSettingsPanel.errorIcon, SwingConstants.LEFT);
                errorLabel.setOpaque(false);
                errorLabel.setForeground(Color.WHITE);
                errorMarker.setVisible(true);
                errorMarker.setToolTipText(e.getDescription());
                syntaxError = e;
                showErrorTooltip();
            }
            // Runs on both paths so the header turns gray on an error and back to black once the
            // pattern is valid and active.
            updateTextColor();
        }

        /**
         * Set the expanded state of this row.
         *
         * @param selected true if the row shall be expanded and collapse all other rows, false otherwise
         */
        public void select( boolean selected ) {
            // Expanding collapses the previously active row first, so select keeps at most one row
            // expanded; collapsing leaves activeRow pointing at this row.
            if (selected) {
                if (activeRow != null && activeRow != PatternRow.this) {
                    activeRow.select(false);
                }
            }
            if (selected) {
                activeRow = PatternRow.this;
                // The preview picks up this row's pattern when the refresh runs after 250.
                configUpdater.schedule(previewRefresher, 250);
            }
            active = selected;
            setExpanded(selected);
        }

    }

    /**
     * Action to remove the given pattern definition.
     */
    private class RemovePatternAction extends AbstractAction {

        /**
         * Cleared on first use, so repeated clicks during the removal animation do nothing.
         */
        private PatternDefinition definition;

        /**
         * Create the actions.
         *
         * @param definition the corresponding pattern
         */
        public RemovePatternAction( PatternDefinition definition ) {
            // In this class the action is only invoked directly from the delete icon, so the name
            // "-" is not displayed by that path.
            super("-");
            this.definition = definition;
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            if (this.definition == null) {
                return;
            }
            PatternDefinition pd = definition;
            definition = null;
            removeRow(pd);
            // Passing null clears the preview highlights, provided the preview panel is checked.
            highlightMatches((PatternDefinition) null);
        }
    }

}
