/*
 * Builds a Swing settings view where filter expressions read from the configuration are listed as
 * collapsible rows and can be tested live against a stored sample text.
 * RegexPatterns.parsePatterns supplies the patterns, and each ExpressionRow adds its FilterPattern
 * to the shared filters list. saveFilters joins that list back into PDFCProperty.FILTER_PATTERNS
 * and writes it to file. Keystrokes are not compiled at once: they are parked in a row's
 * pendingPattern and applied later by tasks handed to the DelayedTaskRunner, whose loop runs on a
 * thread started at the end of the constructor. The expandedRow field ties the rows to the
 * preview, which highlights matches only for that row and only while the preview section is
 * expanded.
 */
package com.inet.pdfc.gui.settings.regex;

import com.inet.pdfc.Startup;
import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.filter.regex.RegexPatterns;
import com.inet.pdfc.generator.filter.regex.RegexPatterns.FilterPattern;
import com.inet.pdfc.generator.filter.regex.RegexPatterns.Mode;
import com.inet.pdfc.generator.filter.regex.RegexPatterns.Range;
import com.inet.pdfc.gui.CheckBoxSection;
import com.inet.pdfc.gui.ComponentPopup;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.CollapsiblePanel;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.gui.GuiUtils;
import com.inet.pdfc.gui.settings.CompareModePanel;
import com.inet.pdfc.gui.settings.SettingsHost;
import com.inet.pdfc.gui.settings.SettingsPanel;
import com.inet.pdfc.gui.settings.SettingsPanel2;
import com.inet.pdfc.gui.util.TextContextMenu;
import com.inet.pdfc.handler.WindowActionHandler;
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
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.Highlighter.Highlight;
import javax.swing.text.Highlighter.HighlightPainter;

/**
 * The settings panel to display the regex settings like the filter expressions.
 */
public class RegexSettingsPanel extends SettingsPanel
{

    /** Delay a highlight action for this long to ensure that multiple calls don't trigger many times. */
    private static final int HIGHLIGHT_DELAY = 500;

    /** Delay before the preview text is saved. */
    private static final int SAVE_DELAY = 1000;

    /** The duration of all animations in the panel. */
    private static final int ANIMATION_DURATION = 300;

    /** The name of the preview text property. */
    private static final String PREVIEW_PROPERTY = "regex.preview";

    /** The highlighter to highlight text that match a plain text expression. */
    private static final BoxHighlightPainter PLAIN_MATCH_PAINTER = new BoxHighlightPainter( GuiConstants.greenAccent );

    /** The highlighter to highlight text that match a regular expression. */
    private static final BoxHighlightPainter REGEX_MATCH_PAINTER = new BoxHighlightPainter( GuiConstants.orangeAccent );

    /** The painter to denote invalid text. */
    private static final UnderlineHighlightPainter ERROR_PAINTER = new UnderlineHighlightPainter( Color.RED );

    /** The error icon. */
    private static final ImageIcon ERROR_ICON = GuiUtils.getImageIcon( "error_14.png" );

    /** The icon to navigate back on the settings panel. */
    private static final ImageIcon BACK_ICON = GuiUtils.getImageIcon( "arrow_l.png" );

    /** The icon to remove a filter from the list of filters. */
    private static final ImageIcon DELETE_ICON = GuiUtils.getImageIcon( "delete.png" );

    /** The icon to add a filter to the list of filters. */
    private static final ImageIcon ADD_ICON = GuiUtils.getImageIcon( "plus.png" );

    /** Default delay in milliseconds. */
    private static final long DEFAULT_DELAY = 500L;

    /**
     * Sample text the expanded row's pattern is matched against. It is created in the constructor,
     * before createPreviewPanel configures it and fills it from the GUI properties.
     */
    private JTextArea previewArea;

    /**
     * Configuration that the patterns are parsed from and that saveFilters writes the joined
     * pattern string into.
     */
    private DefaultConfiguration configuration;

    /** All regex filters. */
    List<FilterPattern> filters;

    /** Instance to run tasks after a delay. */
    DelayedTaskRunner scheduler = new DelayedTaskRunner();

    /**
     * Outer container returned by getContent: header on top, scrollable expression list in the
     * center, preview section at the bottom.
     */
    private JPanel rootPanel = new JPanel( new BorderLayout() );

    /** Panel holding one row per expression. */
    private CompareModePanel expressionList;

    /** A reference to the expression whose content area is expanded. */
    private ExpressionRow expandedRow;

    /**
     * The preview panel.
     */
    private CheckBoxSection previewPanel;

    /** Task to update the preview text background when the pattern changes in the expanded row. */
    private Runnable updatePreviewTask;

    /** Task to refresh the preview highlights for the expanded row. */
    private Runnable refreshHighlightTask;

    /** Task to save the preview text. */
    private Runnable savePreviewTask;

    /**
     * Creates a new panel.
     *
     * @param host the host
     */
    public RegexSettingsPanel( SettingsHost host )
    {
        // The three task fields are built before any panel is created, because the document
        // listeners added in createPreviewPanel and buildBody schedule these same instances.
        super( host );
        expandedRow = null;
        previewArea = new JTextArea();
        updatePreviewTask = new Runnable()
        {

            @Override
            public void run()
            {
                // expandedRow stays null until a row is expanded, so before that the task does
                // nothing.
                if( expandedRow != null )
                {
                    // Pending keystrokes are compiled into the filter first, so the highlighting
                    // and the title below use the latest text rather than the previously applied
                    // one.
                    expandedRow.flushPattern();
                    highlightMatches( expandedRow.filter );
                    previewPanel.setTitle( localize( "Regex.Preview", expandedRow.filter.getText() ) );
                }
            }
        };
        // Unlike updatePreviewTask, this only re-runs the matching and leaves any pending pattern
        // text unapplied. It is used when the preview text changes, not the pattern.
        refreshHighlightTask = new Runnable()
        {

            @Override
            public void run()
            {
                if( expandedRow != null )
                {
                    highlightMatches( expandedRow.filter );
                }
            }
        };
        savePreviewTask = new Runnable()
        {

            @Override
            public void run()
            {
                // Persists the whole preview text under PREVIEW_PROPERTY so it is restored the
                // next time the panel is created.
                Repository.get( Repository.GUI_PROPERTIES ).setProperty( PREVIEW_PROPERTY, previewArea.getText() );
                Repository.storeGUIConfigurationToFile();
            }
        };
        // create the content
        configuration = Repository.get( DefaultConfiguration.class );
        // Must exist before createExpressionList runs, because reloadExpressions clears it and
        // every ExpressionRow constructor adds its pattern to it.
        filters = new ArrayList<>();

        JScrollPane scrollPane = new JScrollPane( createExpressionList() );
        styleScrollPane( scrollPane );

        rootPanel.add( createHeaderPanel(), BorderLayout.NORTH );
        rootPanel.add( scrollPane, BorderLayout.CENTER );
        rootPanel.add( createPreviewPanel(), BorderLayout.SOUTH );
        rootPanel.setOpaque( false );

        // The scheduler loop is started last, after every task it may receive and every component
        // those tasks touch have been built.
        Thread t = new Thread( scheduler );
        t.setName( "Configuration Updater" );
        t.start();
    }

    /**
     * @return the panel to modify and view the preview text.
     */
    private JPanel createPreviewPanel()
    {
        // The empty argument gives an untitled preview heading. updatePreviewTask later fills in
        // the expanded row's pattern text.
        previewPanel = new CheckBoxSection( localize( "Regex.Preview", "" ) );
        previewPanel.setOpaque( false );
        previewPanel.setShowFooter( false );
        previewPanel.setToolTipText( localize( "Regex.Preview.tooltip" ) );

        previewArea.setLineWrap( true );
        previewArea.setWrapStyleWord( true );
        // The stored text is set before the document listener is attached, so restoring it does
        // not schedule a save or a highlight refresh.
        previewArea.setText( Repository.get( Repository.GUI_PROPERTIES ).getProperty( PREVIEW_PROPERTY, "" ) );
        previewArea.getDocument().addDocumentListener( new DocumentListener()
        {

            @Override
            public void removeUpdate( DocumentEvent e )
            {
                // Every edit of the sample text reschedules both tasks: matches are refreshed
                // after 500 ms and the text is stored after 1000 ms.
                scheduler.schedule( refreshHighlightTask, HIGHLIGHT_DELAY );
                scheduler.schedule( savePreviewTask, SAVE_DELAY );
            }

            @Override
            public void insertUpdate( DocumentEvent e )
            {
                scheduler.schedule( refreshHighlightTask, HIGHLIGHT_DELAY );
                scheduler.schedule( savePreviewTask, SAVE_DELAY );
            }

            @Override
            public void changedUpdate( DocumentEvent e )
            {
                scheduler.schedule( refreshHighlightTask, HIGHLIGHT_DELAY );
                scheduler.schedule( savePreviewTask, SAVE_DELAY );
            }
        } );

        // Expanding or collapsing the preview reruns the matching right away. Since
        // highlightMatches returns early while the preview is collapsed, only expanding has a
        // visible effect.
        previewPanel.addPropertyChangeListener( "PROP_SELECTION_CHANGED", new PropertyChangeListener()
        {

            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                refreshHighlightTask.run();
            }
        } );
        JScrollPane scrollPane = new JScrollPane( previewArea );
        scrollPane.setBackground( Color.WHITE );
        // A width of 1 leaves the width to the BorderLayout, while the height of 100 fixes how
        // tall the text area's viewport asks to be.
        scrollPane.setPreferredSize( new Dimension( 1, 100 ) );
        previewPanel.setContent( scrollPane, 20 );
        scrollPane.setBorder( new PDFCTiledBorder() );
        // Starting collapsed means no matching work is done until the user opens the preview.
        previewPanel.setExpanded( false );
        // This local panel shadows the rootPanel field. Enabling the mouse event mask whenever
        // opacity is set makes the panel a mouse event target even though it has no mouse
        // listeners.
        JPanel rootPanel = new JPanel( new BorderLayout() )
        {

            @Override
            public void setOpaque( boolean arg0 )
            {
                super.setOpaque( arg0 );

                enableEvents( AWTEvent.MOUSE_EVENT_MASK );
            }
        };
        rootPanel.setOpaque( false );
        rootPanel.add( previewPanel, BorderLayout.CENTER );
        // The footer bar sits above the preview section and separates it from the scrolling
        // expression list.
        rootPanel.add( new CollapsiblePanel.FooterBar(), BorderLayout.NORTH );
        return rootPanel;
    }

    /**
     * @return a header with an action to back navigate
     */
    private JPanel createHeaderPanel()
    {
        // The layout starts with one empty PREFERRED row. appendRow always inserts after it, so
        // the three header components land in rows 1 to 3 and row 0 stays empty with no height.
        JPanel headerPanel = new JPanel( new TableLayout( new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED } } ) );
        headerPanel.setOpaque( false );

        Action backAction = new AbstractAction( localize( "Regex.Back" ) )
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Going back replaces this panel in the host with the general settings panel.
                getHost().addPanel( SettingsPanel2.class );
            }
        };
        backAction.putValue( Action.SMALL_ICON, BACK_ICON );
        PDFCLink backLink = new PDFCLink( backAction );
        backLink.setToolTipText( localize( "Regex.Back.tooltip" ) );
        backLink.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );

        JPanel sectionHeader = new JPanel( new BorderLayout() );
        sectionHeader.setOpaque( false );
        sectionHeader.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
        JLabel titleLabel = createLabel( "Regex.Expressions" );
        // An empty initial pattern, so each click adds a blank row that AddAction then expands for
        // editing.
        Action addAction = new AddAction( "" );
        addAction.putValue( Action.SMALL_ICON, ADD_ICON );
        PDFCLink addLink = new PDFCLink( addAction );
        addLink.setToolTipText( localize( "Regex.AddExpression.tooltip" ) );
        sectionHeader.add( titleLabel, BorderLayout.CENTER );
        sectionHeader.add( addLink, BorderLayout.EAST );

        appendRow( headerPanel, backLink );
        appendRow( headerPanel, sectionHeader );
        appendRow( headerPanel, new CollapsiblePanel.FooterBar() );
        return headerPanel;
    }

    /**
     * Returns the complete content as (shared) component
     *
     * @return the content
     */
    @Override
    public JComponent getContent()
    {
        return rootPanel;
    }

    /**
     * Highlight the text matched by this pattern.
     *
     * @param pattern the pattern
     */
    private void highlightMatches( FilterPattern pattern )
    {
        // Matching is skipped entirely while the preview is collapsed, so no highlights are added
        // or removed then.
        if( previewPanel.isExpanded() )
        {

            Highlighter highlighter = previewArea.getHighlighter();
            // Only highlights drawn with these two painters are removed, so other highlights in
            // the preview, such as the text selection, stay in place.
            clearHighlights( highlighter, PLAIN_MATCH_PAINTER );
            clearHighlights( highlighter, REGEX_MATCH_PAINTER );

            // A missing compiled pattern or an empty text clears the old highlights without adding
            // new ones. RemoveAction relies on this when it passes null.
            if( pattern != null && pattern.getPattern() != null && pattern.getText().length() != 0 )
            {
                String text = previewArea.getText();
                Matcher matcher = pattern.getPattern().matcher( text );
                List<Range> ranges = null;

                // Word boundaries widen every match to whole words, so a partial match marks the
                // entire word it falls in.
                BreakIterator wordIterator = BreakIterator.getWordInstance();
                wordIterator.setText( text );

                while( matcher.find() )
                {
                    // Without capturing groups the whole match is marked. For example, "ell" found
                    // at 1..4 in "hello world" is widened to 0..5 (preceding(1)=0,
                    // following(4)=5), which covers "hello".
                    if( matcher.groupCount() == 0 )
                    {
                        int from = wordIterator.isBoundary( matcher.start() ) ? matcher.start() : wordIterator.preceding( matcher.start() );
                        int to = wordIterator.isBoundary( matcher.end() ) ? matcher.end() : wordIterator.following( matcher.end() );
                        // Ranges are folded into one sorted list as they are found, so overlapping
                        // or touching matches become a single highlight.
                        ranges = mergeRange( ranges, new Range( from, to ) );
                    }
                    else
                    {
                        // With capturing groups only the groups are marked, not the full match.
                        // Group indexes start at 1 because group 0 is the whole match.
                        for( int group = 1; group <= matcher.groupCount(); group++ )
                        {
                            // A group that took no part in this match reports start -1 and is
                            // skipped.
                            if( matcher.start( group ) >= 0 )
                            {
                                int fromOrig = matcher.start( group );
                                int toOrig = matcher.end( group );
                                int from = wordIterator.isBoundary( fromOrig ) ? fromOrig : wordIterator.preceding( fromOrig );
                                int to = wordIterator.isBoundary( toOrig ) ? toOrig : wordIterator.following( toOrig );
                                ranges = mergeRange( ranges, new Range( from, to ) );
                            }
                        }
                    }
                }
                if( ranges != null )
                {
                    for( Range range : ranges )
                    {
                        try
                        {
                            // The color tells the mode apart: orange boxes for regular
                            // expressions, green for plain text.
                            highlighter.addHighlight( range.getFrom(), range.getTo(), pattern.isRegexp() ? REGEX_MATCH_PAINTER : PLAIN_MATCH_PAINTER );
                        }
                        catch( BadLocationException e )
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // An explicit repaint makes the changed highlights show at once.
                previewArea.repaint();
            }
        }
    }

    /**
     * Clear all highlights of the type painter from the highlighter.
     *
     * @param highlighter the highlighter
     * @param painter the painter identifying the highlights
     */
    private void clearHighlights( Highlighter highlighter, HighlightPainter painter )
    {
        Highlight[] highlights = highlighter.getHighlights();
        if( highlights != null && highlights.length > 0 )
        {
            for( Highlight highlight : highlights )
            {
                // Highlights are compared by painter identity, which is why the painters are
                // shared static instances.
                if( highlight.getPainter() == painter )
                {
                    highlighter.removeHighlight( highlight );
                }
            }
        }
    }

    /**
     * Merge a new range into a list of ordered ranges. If the new range overlaps an existing range they both are merged
     * into one.
     *
     * @param ranges the ordered list of ranges or null
     * @param newRange the new range to insert, can be null
     * @return a new sorted list with the added range
     */
    private List<Range> mergeRange( List<Range> ranges, Range newRange )
    {
        // A fresh list is returned every time and the input list is never modified. newRange
        // itself, however, may have its bounds changed.
        List<Range> mergedList = new ArrayList<>( ranges != null ? ranges.size() + 1 : 1 );
        if( ranges != null )
        {
            for( Range r : ranges )
            {
                // Touching ranges merge, because this test is strict. For example, (0,5) and a new
                // (5,8) are joined into (0,8).
                if( newRange == null || r.getTo() < newRange.getFrom() ) // if the new range was already added or both ranges do not overlap 
                {
                    mergedList.add( r );
                    continue;
                }
                else if( r.getFrom() <= newRange.getTo() ) //both ranges overlap
                {
                    // The new range absorbs r and continues the loop, so it can absorb further
                    // ranges. For example, [(0,5),(10,15)] with new (4,12) first becomes (0,12),
                    // then (0,15), giving [(0,15)].
                    newRange.setFrom( Math.min( r.getFrom(), newRange.getFrom() ) );
                    newRange.setTo( Math.max( r.getTo(), newRange.getTo() ) );
                    //newRange will be added below now
                }
                else // r.getFrom() > newRange.getTo() // the new range can be added before the current one
                {
                    // Once newRange is placed ahead of a later range, setting it to null makes
                    // every remaining range take the first branch and be copied unchanged.
                    mergedList.add( newRange );
                    newRange = null; // null so that we don't add it twice
                    mergedList.add( r );
                }
            }
        }
        if( newRange != null ) // we did not yet add the new range since all existing ranges end before the new one starts
        {
            mergedList.add( newRange );
        }

        return mergedList;
    }

    /**
     * Saves the filters to the configuration.
     */
    final void saveFilters()
    {
        // This runs before the new pattern string is written.
        Repository.get( ComparePanel.class ).resumeIfRestart();

        StringBuilder regexFilter = new StringBuilder();
        // Patterns are written one per line in list order, using each FilterPattern's string form.
        // An empty list stores an empty string.
        for( FilterPattern p : filters )
        {
            if( regexFilter.length() > 0 )
            {
                regexFilter.append( '\n' );
            }
            regexFilter.append( p );
        }
        configuration.putObject( PDFCProperty.FILTER_PATTERNS, regexFilter.toString() );
        Repository.storeConfigurationToFile( configuration );
    }

    /**
     * Create a list of expressions.
     */
    private Component createExpressionList()
    {
        expressionList = new CompareModePanel();
        expressionList.setOpaque( false );
        reloadExpressions();
        return expressionList;
    }

    /**
     * Reload the expressions from the configuration.
     */
    public void reloadExpressions()
    {
        // A fresh single-row TableLayout replaces the old one, so rows deleted or inserted earlier
        // cannot leave stale slots behind.
        expressionList.removeAll();
        expressionList.setLayout( new TableLayout( new double[][] { { TableLayout.FILL}, {TableLayout.PREFERRED } } ) );

        // Cleared here because each ExpressionRow constructor adds its own pattern, which keeps
        // filters in the same order as the rows.
        filters.clear();

        List<FilterPattern> parsedFilters = RegexPatterns.parsePatterns( configuration );
        // If parsing returns null, the list and the filters stay empty.
        if( parsedFilters != null )
        {
            for( FilterPattern f : parsedFilters )
            {
                appendRow( expressionList, createRow( f ) );
            }
        }
    }

    /**
     * @param p the pattern
     * @return a expression row
     */
    private ExpressionRow createRow( FilterPattern p )
    {
        // Building the row also adds its pattern to filters, through the ExpressionRow
        // constructor.
        ExpressionRow row = new ExpressionRow( p );

        return row;
    }

    /**
     * Remove the row from the list of filters.
     *
     * @param filter to remove
     */
    public void removeRow( FilterPattern filter )
    {
        // Rows are matched by FilterPattern identity, not by equal text, so two rows with the same
        // expression stay distinct.
        ExpressionRow rowToRemove = null;
        for( int i = 0; i < expressionList.getComponentCount(); i++ )
        {
            Component c = expressionList.getComponent( i );
            if( c instanceof ExpressionRow && ((ExpressionRow)c).filter == filter )
            {
                rowToRemove = (ExpressionRow)c;
                break;
            }
        }

        // Without a visible row the filter is only dropped from the list, and saveFilters is not
        // scheduled on this path.
        if( rowToRemove == null ) // no row shows this filter
        {
            filters.remove( filter );
            return;
        }

        final ExpressionRow target = rowToRemove;

        DefaultAnimationRunner runner = new DefaultAnimationRunner();
        // The size animation targets the row's current width and 0, shrinking the row over
        // ANIMATION_DURATION with a decelerating curve before it is removed.
        AbstractAnimation sizeAnimation = new SizeAnimation( target, target.getWidth(), 0 )
        {

            @Override
            public void animate( long timestamp )
            {
                super.animate( timestamp );
                // TableLayout sizes PREFERRED rows by preferred size, so the animated size is
                // copied into it on each frame for the row to shrink visibly.
                target.setPreferredSize( target.getSize() );
                target.revalidate();
            }

            @Override
            public void finish()
            {
                super.finish();

                // now remove the component from the parent + the filter.
                int index = -1;
                Container parent = target.getParent();
                Component[] children = parent.getComponents();
                for( int i = 0; i < children.length; i++ )
                {
                    if( children[i] == target )
                    {
                        index = i;
                        break;
                    }
                }
                // If the row has already left its parent, nothing is removed and nothing is saved.
                if( index >= 0 )
                {
                    // remove from layout and component list 
                    LayoutManager layout = parent.getLayout();
                    // The table row is deleted while the component is still in the container,
                    // because its constraints are read from the layout. Leaving the row would keep
                    // an empty slot in the layout.
                    if( layout instanceof TableLayout )
                    {
                        int row = ((TableLayout)layout).getConstraints( target ).row1;
                        ((TableLayout)layout).deleteRow( row );
                    }
                    // The filter leaves the list together with its row, so the delayed save below
                    // writes the list without it.
                    filters.remove( target.filter );
                    parent.remove( index );
                    parent.revalidate();
                    // store
                    scheduler.schedule( new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            saveFilters();
                        }
                    }, HIGHLIGHT_DELAY );
                }
            }

            @Override
            public long getDuration()
            {
                return ANIMATION_DURATION;
            }
        };
        sizeAnimation.setInterpolator( new DecelerateInterpolator() );
        runner.addAnimation( sizeAnimation );
        runner.start();
    }

    /**
     * Appends a new row to the table layout of the panel.
     *
     * @param panel to append a row
     * @param component to add
     */
    private void appendRow( Container panel, JComponent component )
    {
        TableLayout layout = (TableLayout)panel.getLayout();
        int rows = layout.getNumRow();
        layout.insertRow( rows, TableLayout.PREFERRED );
        // TableLayout constraint "column,row": the component goes in column 0 of the row just
        // inserted at the end. For example, with 1 existing row it is inserted as row 1 at "0,1".
        panel.add( component, "0," + rows );
    }

    /**
     * Adds a new expression row with the given pattern.
     */
    private final class AddAction extends AbstractAction
    {

        /**
         * Initial text of the row this action adds: empty from the header link, the searched text
         * from selectExpression.
         */
        private String pattern;

        private AddAction( String pattern )
        {
            super( localize( "Regex.AddExpression" ) );
            this.pattern = pattern;
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // The new row adds its pattern to filters and is placed after all existing rows.
            final ExpressionRow row = createRow( new FilterPattern( pattern ) );
            appendRow( expressionList, row );
            expressionList.revalidate();
            // Expansion is deferred to a later event so the revalidated layout has sized the new
            // row before it opens. Expanding also collapses any other open row.
            SwingUtilities.invokeLater( new Runnable()
            {

                @Override
                public void run()
                {
                    row.setExpanded( true );
                }
            } );
            // The new, possibly empty, pattern is stored after the delay through saveFilters.
            scheduler.schedule( new Runnable()
            {

                @Override
                public void run()
                {
                    saveFilters();
                }
            }, HIGHLIGHT_DELAY );
        }
    }

    /**
     * Select or add an expression.
     *
     * @param filter to select
     */
    public void selectExpression( String filter )
    {
        ExpressionRow exprRow = null;
        for( int i = 0; i < expressionList.getComponentCount(); i++ )
        {
            Component c = expressionList.getComponent( i );
            // Only rows in plain text mode whose text equals the argument exactly count as a
            // match. A regex row with the same text does not.
            if( c instanceof ExpressionRow && ((ExpressionRow)c).filter.getMode() == Mode.text && ((ExpressionRow)c).filter.getText().equals( filter ) )
            {
                exprRow = (ExpressionRow)c;
                break;
            }
        }
        if( exprRow != null )
        {
            // The checkbox is set by hand because setActive does not update it. setActive also
            // saves the filters at once.
            exprRow.activeBox.setSelected( true );
            exprRow.setActive( true );
            exprRow.setExpanded( true );
        }
        else
        {
            // With no matching row a new one is added with this text. The event argument is unused
            // by AddAction, so null is passed.
            new AddAction( filter ).actionPerformed( null );
        }
    }


    /**
     * A collapsible row showing one expression.
     */
    class ExpressionRow extends CollapsiblePanel implements Runnable
    {
        /**
         * Own expansion flag, set in setExpanded and returned by isExpanded.
         */
        private boolean expanded;

        /**
         * Package-visible so the outer panel can find rows by identity in removeRow and read the
         * mode and text in selectExpression.
         */
        FilterPattern filter;

        /**
         * Assigned inside createHeader during the super constructor. This field and the other
         * header fields therefore have no initializers, since an initializer would run afterwards
         * and overwrite them with null.
         */
        private JLabel textLabel;

        private JLabel errorIcon;

        /**
         * Text typed but not yet compiled into the filter. Null means nothing is pending. Guarded
         * by this row's monitor.
         */
        private String pendingPattern;

        private JCheckBox activeBox;

        /**
         * Header badge showing whether the filter runs in plain or regex mode.
         */
        private RegexBadgeLabel modeToggle;

        private JTextArea patternArea;

        /**
         * Non-null while the filter's current text failed to compile. It drives the label color,
         * the hover popup and the caret position of the error tip.
         */
        private PatternSyntaxException syntaxError;

        /**
         * Content of the hover popup, rebuilt for each new syntax error and cleared once the
         * pattern compiles.
         */
        private JLabel errorLabel;

        /**
         * Runner of the last help badge fade, kept so a new fade can cancel one still running.
         */
        private DefaultAnimationRunner animationRunner;

        /**
         * Creates a row for the given pattern.
         *
         * @param pattern the pattern
         */
        public ExpressionRow( FilterPattern pattern )
        {
            // activeBox and modeToggle are created by createHeader, so the super constructor must
            // already have called it by the time the lines below use them.
            super( pattern.getText() );
            expanded = false;
            this.filter = pattern;
            // Collapses the content area up front. patternArea does not exist yet, but
            // setExpanded(false) does not use it.
            setExpanded( false );
            filters.add( pattern );
            activeBox.setToolTipText( localize( "Regex.Active.tooltip" ) );
            activeBox.setSelected( filter.isActive() );
            modeToggle.applyKind( filter.isRegexp() ? RegexBadgeLabel.BadgeKind.regex : RegexBadgeLabel.BadgeKind.plain );
            pendingPattern = filter.getText();
            // patternArea must exist before flushPattern, because applyPattern reads its
            // highlighter to mark syntax errors.
            patternArea = new JTextArea( pattern.getText() );
            TextContextMenu.install( patternArea );
            // Compiling the initial text here sets the header label and shows any syntax error of
            // the stored pattern right away.
            flushPattern();
            // The document listener is attached in buildBody, after the text was set, so creating
            // a row schedules neither a save nor a preview refresh.
            buildBody();
        }

        private void buildBody()
        {
            TableLayout tableLayout = new TableLayout( new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED } } );
            JPanel body = new JPanel( tableLayout );
            body.setOpaque( false );

            patternArea.setRows( 3 );
            patternArea.setUI( new PDFCTextAreaUI() );
            patternArea.setLineWrap( true );
            patternArea.setWrapStyleWord( true );
            final PDFCTiledBorder border = new PDFCTiledBorder();
            border.setTileType( filter.isRegexp() ? PDFCTiledBorder.TYPE.ORANGE : PDFCTiledBorder.TYPE.GREEN );
            patternArea.setBorder( border );
            patternArea.getDocument().addDocumentListener( new DocumentListener()
            {

                @Override
                public void removeUpdate( DocumentEvent e )
                {
                    // The edit is only recorded here. The preview task is scheduled at 250 ms and
                    // compiles the pending text, so it normally lands before the row's own save at
                    // 500 ms, which writes the updated filter.
                    setPattern( patternArea.getText() );
                    scheduler.schedule( ExpressionRow.this, HIGHLIGHT_DELAY );
                    scheduler.schedule( updatePreviewTask, HIGHLIGHT_DELAY / 2 );
                }

                @Override
                public void insertUpdate( DocumentEvent e )
                {
                    setPattern( patternArea.getText() );
                    scheduler.schedule( ExpressionRow.this, HIGHLIGHT_DELAY );
                    scheduler.schedule( updatePreviewTask, HIGHLIGHT_DELAY / 2 );
                }

                @Override
                public void changedUpdate( DocumentEvent e )
                {
                    setPattern( patternArea.getText() );
                    scheduler.schedule( ExpressionRow.this, HIGHLIGHT_DELAY );
                    scheduler.schedule( updatePreviewTask, HIGHLIGHT_DELAY / 2 );
                }
            } );
            patternArea.addMouseListener( new MouseAdapter()
            {

                @Override
                public void mouseEntered( MouseEvent e )
                {
                    // The error popup opens on hover only while the current text has a syntax
                    // error. Leaving the area always hides it.
                    if( syntaxError != null )
                    {
                        showErrorTip();
                    }
                }

                @Override
                public void mouseExited( MouseEvent e )
                {
                    ComponentPopup.getInstance().hide();
                }
            } );

            JPanel textAreaPanel = new JPanel( new BorderLayout() );
            textAreaPanel.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
            textAreaPanel.add( patternArea, BorderLayout.CENTER );
            textAreaPanel.setOpaque( false );
            // body starts with an empty row 0, so the text area takes row 1 and the button row row
            // 2.
            appendRow( body, textAreaPanel );

            addPropertyChangeListener( "PROP_SELECTION_CHANGED", new PropertyChangeListener()
            {

                @Override
                public void propertyChange( PropertyChangeEvent evt )
                {
                    // Focus moves to the pattern only when the new value is TRUE. In every case
                    // the filter's current text is compiled again, which refreshes the error marks
                    // and popup.
                    if( Boolean.TRUE.equals( evt.getNewValue() ) )
                    {
                        patternArea.requestFocus();
                    }
                    applyPattern( filter.getText() );
                }
            } );

            boolean isRegex = filter.isRegexp();
            final RegexBadgeLabel plainLabel = new RegexBadgeLabel( RegexBadgeLabel.BadgeKind.plain );
            final RegexBadgeLabel regexpLabel = new RegexBadgeLabel( RegexBadgeLabel.BadgeKind.regex );
            final RegexBadgeLabel helpLabel = new RegexBadgeLabel( RegexBadgeLabel.BadgeKind.help );

            final AlphaPanel alphaPanel = new AlphaPanel();
            alphaPanel.setLayout( new BorderLayout() );
            alphaPanel.add( helpLabel, BorderLayout.CENTER );
            alphaPanel.setOpaque( false );
            // The help badge is fully visible only in regex mode and otherwise fully transparent.
            alphaPanel.setAlpha( isRegex ? 1f : 0f );
            plainLabel.setEnabled( !isRegex );
            regexpLabel.setEnabled( isRegex );

            helpLabel.addMouseListener( new MouseClickedListener()
            {

                @Override
                public void onClick( MouseEvent e )
                {
                    try
                    {
                        // The installed help file is used when it exists. On macOS its URI is
                        // opened even when it is missing. Elsewhere the copy bundled on the
                        // classpath is used.
                        String docFile = WindowActionHandler.resolveDocumentPath( "regex.html" );
                        File file = new File( docFile );
                        if( file.exists() )
                        {
                            GuiUtils.browseUri( file.toURI() );
                        }
                        else
                        {
                            if( Startup.isMac() )
                            {
                                GuiUtils.browseUri( file.toURI() );
                            }
                            else
                            {
                                URL u = WindowActionHandler.class.getResource( "/documentation/gui/regex.html" ); //$NON-NLS-1$
                                if( u == null )
                                {
                                    // A missing bundled help file ends up in the catch below, like
                                    // any other failure, and is reported in an error dialog.
                                    throw new IllegalArgumentException( "Missing help file 'regex.html'" ); //$NON-NLS-1$
                                }
                                GuiUtils.browseUri( u.toURI() );
                            }
                        }
                    }
                    catch( Throwable ex )
                    {
                        new ErrorDialog( SwingUtilities.getWindowAncestor( RegexSettingsPanel.this.getContent() ), "Error", ex.getMessage(), ex,
                                               0 ).setVisible( true );
                    }

                }
            } );

            plainLabel.addMouseListener( new MouseClickedListener()
            {

                @Override
                public void onClick( MouseEvent arg0 )
                {
                    scheduler.schedule( updatePreviewTask, HIGHLIGHT_DELAY / 2 );
                    // setRegexMode switches the mode, recompiles the filter's current text in that
                    // mode and saves at once. The pending text is flushed only afterwards.
                    setRegexMode( false );
                    animateHelp( alphaPanel, false );
                    plainLabel.setEnabled( true );
                    regexpLabel.setEnabled( false );
                    border.setTileType( PDFCTiledBorder.TYPE.GREEN );
                    // Applies any text still pending from typing, compiled under the mode just
                    // set, and refreshes the header label.
                    ExpressionRow.this.flushPattern(); // flush the pattern so that our mode change will take affect. 
                    ExpressionRow.this.repaint();
                }
            } );
            regexpLabel.addMouseListener( new MouseClickedListener()
            {

                @Override
                public void onClick( MouseEvent arg0 )
                {
                    scheduler.schedule( updatePreviewTask, HIGHLIGHT_DELAY / 2 );
                    setRegexMode( true );
                    animateHelp( alphaPanel, true );
                    plainLabel.setEnabled( false );
                    regexpLabel.setEnabled( true );
                    border.setTileType( PDFCTiledBorder.TYPE.ORANGE );
                    ExpressionRow.this.flushPattern(); // flush the pattern so that our mode change will take affect. 
                    ExpressionRow.this.repaint();
                }
            } );

            final JLabel deleteLabel = new JLabel( DELETE_ICON );
            deleteLabel.setToolTipText( localize( "Regex.RemoveExpression.tooltip" ) );
            deleteLabel.setOpaque( false );
            deleteLabel.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
            deleteLabel.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );

            deleteLabel.addMouseListener( new MouseClickedListener()
            {

                @Override
                public void onClick( MouseEvent e )
                {
                    // A new RemoveAction is built per click, so its one-shot guard only stops
                    // repeats within that instance.
                    new RemoveAction( filter ).actionPerformed( null );
                }
            } );

            JPanel rightPanel = new JPanel( new FlowLayout( FlowLayout.LEADING ) );
            rightPanel.setOpaque( false );
            rightPanel.add( plainLabel );
            rightPanel.add( regexpLabel );
            rightPanel.add( alphaPanel );
            JPanel infoButtonPanel = new JPanel( new BorderLayout() );
            infoButtonPanel.setOpaque( false );
            infoButtonPanel.add( rightPanel, BorderLayout.CENTER );
            infoButtonPanel.add( deleteLabel, BorderLayout.EAST );

            appendRow( body, infoButtonPanel );

            setContent( body, 18 );
        }

        private void animateHelp( AlphaPanel alphaPanel, boolean show )
        {
            // A fade still running is cancelled so two fades do not fight over the panel's alpha.
            if( animationRunner != null && animationRunner.isRunning() )
            {
                animationRunner.cancel();
            }
            animationRunner = new DefaultAnimationRunner();
            AlphaPanelAnimation animation = new AlphaPanelAnimation( alphaPanel, show ? 1f : 0f );
            animation.setDuration( ANIMATION_DURATION );
            animationRunner.addAnimation( animation );
            animationRunner.start();
        }

        /**
         * @return the active checkbox and the label.
         */
        @Override
        protected JPanel createHeader()
        {
            activeBox = new JCheckBox();
            activeBox.setIconTextGap( 0 );

            textLabel = new JLabel()
            {

                @Override
                public void setText( String text )
                {
                    // A non-empty text also updates the color. An empty text shows a gray
                    // placeholder with an explanatory tooltip instead of a blank label.
                    if( text.length() > 0 )
                    {
                        updateLabelColor();
                        super.setText( text );
                        setToolTipText( null );
                    }
                    else
                    {
                        super.setText( localize( "Regex.Empty" ) );
                        setToolTipText( localize( "Regex.Empty.tooltip" ) );
                        setForeground( Color.GRAY );
                    }
                }
            };
            textLabel.addMouseListener( new UnderlineOnHoverListener() );
            textLabel.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            textLabel.setFont( textLabel.getFont().deriveFont( Font.BOLD, 13.0F ) );
            // Gray until flushPattern sets the real text and updateLabelColor decides the color.
            textLabel.setForeground( Color.GRAY );

            errorIcon = new JLabel( ERROR_ICON );
            errorIcon.setOpaque( false );
            errorIcon.setVisible( false );

            modeToggle = new RegexBadgeLabel( RegexBadgeLabel.BadgeKind.plain );
            // The hover listener gets textLabel, so hovering the badge affects the title label,
            // which is clickable like the badge.
            modeToggle.addMouseListener( new UnderlineOnHoverListener( textLabel ) );

            JPanel labelErrorPanel = new JPanel( new FlowLayout() );
            labelErrorPanel.setOpaque( false );
            labelErrorPanel.add( errorIcon );
            labelErrorPanel.add( modeToggle );

            JPanel panel = new JPanel( new BorderLayout( 5, 5 ) );
            panel.setOpaque( false );
            panel.add( activeBox, BorderLayout.WEST );
            panel.add( textLabel, BorderLayout.CENTER );
            panel.add( labelErrorPanel, BorderLayout.EAST );
            return panel;
        }

        /**
         * @param active flag
         */
        public void setActive( boolean active )
        {
            filter.setActive( active );
            updateLabelColor();
            // Activation is saved immediately rather than through the scheduler.
            saveFilters();
        }

        /**
         * Update the color of the label in dependence of the filter state and a possible syntax error.
         */
        private void updateLabelColor()
        {
            // Black only for an active, non-empty filter whose text compiled. Inactive, empty or
            // invalid filters are gray.
            textLabel.setForeground( filter.isActive() && filter.getText() != null && filter.getText().length() > 0 && syntaxError == null ? Color.BLACK : Color.GRAY );
        }

        /**
         * @param regexp flag
         */
        public void setRegexMode( boolean regexp )
        {
            // Same monitor as setPattern and flushPattern, so a mode switch and a flush of pending
            // text never interleave.
            synchronized( this )
            {
                filter.setMode( regexp ? Mode.regexp : Mode.text );
                modeToggle.applyKind( regexp ? RegexBadgeLabel.BadgeKind.regex : RegexBadgeLabel.BadgeKind.plain );
                // The existing text is recompiled in the new mode, so an expression that is valid
                // only as plain text shows its syntax error as soon as regex mode is chosen.
                applyPattern( filter.getText() );
            }
            saveFilters();
        }

        /**
         * Create the listeners.
         */
        @Override
        protected void initListeners()
        {
            MouseClickedListener onExpand = new MouseClickedListener()
            {

                @Override
                public void onClick( MouseEvent arg0 )
                {
                    // Clicking the title, the error icon or the badge toggles the content area.
                    // Opening it collapses any other open row through setExpanded.
                    setExpanded( !isExpanded() );
                }
            };
            textLabel.addMouseListener( onExpand );
            errorIcon.addMouseListener( onExpand );
            modeToggle.addMouseListener( onExpand );
            activeBox.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent arg0 )
                {
                    setActive( activeBox.isSelected() );
                }
            } );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isExpanded()
        {
            return expanded;
        }

        /**
         * Set the pattern of this expression.
         * 
         * @param pattern The Pattern.
         */
        public void setPattern( String pattern )
        {
            // Compiling is deferred to flushPattern, so a fast typist does not recompile the
            // pattern on every keystroke.
            synchronized( this )
            {
                pendingPattern = pattern;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            // The scheduler calls this after an edit delay, so the row is saved once for a burst
            // of typing.
            saveFilters();
        }

        /**
         * Make sure that the tooltip is visible.
         */
        private void showErrorTip()
        {
            // getLocationOnScreen throws for a component that is not showing, so the tip is only
            // placed for a visible area.
            if( !patternArea.isShowing() )
            {
                return;
            }
            try
            {
                // The error index can be -1 when unknown, so it is clamped to 0. The tip is placed
                // at the right edge of the area, level with the line holding the error.
                Rectangle r = patternArea.getUI().modelToView( patternArea, Math.max( syntaxError.getIndex(), 0 ) );
                Point p = patternArea.getLocationOnScreen();
                ComponentPopup.getInstance().showComponent( p.x + patternArea.getWidth(), p.y + (int)r.getCenterY(), patternArea, errorLabel,
                                                            ComponentPopup.Orientation.HORIZONTAL );
            }
            catch( BadLocationException e )
            {
                // no tip if the position is not in the document
            }
        }

        /**
         * Apply the pattern stored by {@link #setPattern(String)} and update the label text.
         */
        public void flushPattern()
        {
            synchronized( this )
            {
                // Both the pending text and its reset happen under the lock, so text recorded by
                // setPattern during a flush is not lost.
                if( pendingPattern != null )
                {
                    applyPattern( pendingPattern );
                    pendingPattern = null;
                }
            }
            // Runs on every flush, even with nothing pending, so the header always shows the
            // filter's current text.
            textLabel.setText( filter.getText() );
        }

        /**
         * Apply the pattern by settings a new pattern in the {@link #filter}.
         * 
         * @param pattern to apply
         */
        private void applyPattern( String pattern )
        {
            Highlighter h = patternArea.getHighlighter();
            // Old error marks are removed first, so only the result of this compile remains
            // marked.
            clearHighlights( h, ERROR_PAINTER );
            try
            {
                // Throws PatternSyntaxException when the text does not compile. The lines below
                // then clear the previous error state only on success.
                filter.setText( pattern );

                ComponentPopup.getInstance().hide();
                syntaxError = null;
                errorLabel = null;
                errorIcon.setVisible( false );
            }
            catch( PatternSyntaxException e )
            {
                try
                {
                    // Marks the error index with one character on either side, clamped to the
                    // document. For example, index 5 in a 6-character text underlines 4..6.
                    h.addHighlight( Math.max( 0, e.getIndex() - 1 ),
                                    Math.min( e.getIndex() + 2, patternArea.getDocument().getLength() ), ERROR_PAINTER );
                }
                catch( BadLocationException e1 )
                {
                    // no error highlight if the position is not in the document
                }
                errorLabel = new JLabel( e.getDescription(), ERROR_ICON, JLabel.LEFT );
                errorLabel.setOpaque( false );
                // White text on the error icon's label, used as the content of the hover popup.
                errorLabel.setForeground( Color.WHITE );

                errorIcon.setVisible( true );
                errorIcon.setToolTipText( e.getDescription() );
                syntaxError = e;
                // The popup appears at once only if the area is showing. Otherwise it waits for
                // the next hover.
                showErrorTip();
            }
            updateLabelColor();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setExpanded( boolean expanded )
        {
            // Only one row is open at a time: expanding this row first collapses the previously
            // expanded one.
            if( expanded && expandedRow != null && expandedRow != this )
            {
                expandedRow.setExpanded( false );
            }
            if( expanded )
            {
                expandedRow = this;
                // Expanding schedules a preview update for this row. Collapsing leaves expandedRow
                // unchanged, so the preview keeps following the last opened row.
                scheduler.schedule( updatePreviewTask, HIGHLIGHT_DELAY / 2 );
            }
            this.expanded = expanded;
            animateContent( expanded );
        }
    }

    /**
     * To remove the filter from the list of regex filters.
     */
    private class RemoveAction extends AbstractAction
    {

        private FilterPattern filter;

        /**
         * @param filter the filter to remove
         */
        public RemoveAction( FilterPattern filter )
        {
            super( "-" );
            this.filter = filter;
        }

        /**
         * Remove the filter from the list of filters.
         *
         * @param e {@link ActionEvent}
         */
        @Override
        public void actionPerformed( ActionEvent e )
        {
            if( filter == null )
            {
                return;
            }

            final FilterPattern filterToRemove = filter;
            // The reference is cleared before removal, so running this action instance again
            // returns at the null check.
            filter = null;
            removeRow( filterToRemove );
            // Passing null clears the preview's match highlights while the preview is expanded and
            // adds none.
            highlightMatches( (FilterPattern)null );
        }
    }
}
