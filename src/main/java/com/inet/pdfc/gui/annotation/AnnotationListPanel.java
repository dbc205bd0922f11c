/*
 * Builds a side panel that lists the comparison's annotations by page, with a text filter, filter
 * menus for author, review state and marked state, and a checkbox that turns annotation
 * highlighting on or off. A persistence observer reacts to highlight, reset, progress and settings
 * events by calling rebuildList. rebuildList reads the current ResultModel and walks the pages,
 * alternating between left and right. It records every tree entry in a highlight-to-entry map and
 * an author set, then fills the JList with signed page-number markers and the entries that pass
 * matchesFilter. Selecting an entry scrolls the compare view to the annotation, while
 * selectHighlight selects a row from outside and uses the ignoreSelection flag to suppress that
 * scroll. Text typed in the filter field is debounced by a background timer thread before it
 * reaches setFilterText.
 */
package com.inet.pdfc.gui.annotation;

import com.inet.pdfc.Startup;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.contextmenu.TranslucentPopupMenu;
import com.inet.pdfc.gui.diffgroupdetail.HighlightUtils;
import com.inet.pdfc.gui.diffgroupdetail.ListModelAdapter;
import com.inet.pdfc.gui.settings.AbstractSettingsPanel;
import com.inet.pdfc.gui.settings.ProfileSettingsGrid;
import com.inet.pdfc.gui.settings.SettingsHost;
import com.inet.pdfc.gui.TooltipPopup;
import com.inet.pdfc.gui.textselection.search.SearchPanel;
import com.inet.pdfc.gui.util.EventDispatchObserver;
import com.inet.pdfc.generator.filter.AnnotationHighlightData;
import com.inet.pdfc.generator.filter.AnnotationTreeEntry;
import com.inet.pdfc.generator.message.AnnotationHighlight;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.HighlightData.Highlight;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.AnnotationElement.STATE;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.EventType;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.ui.PDFCButtonUI;
import com.inet.pdfc.ui.PDFCTiledBorder;
import com.inet.swing.image.RetinaImageIcon;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Settings panel whose visible content is built once in the constructor and handed out unchanged
 * by createComponent. All list state lives in the fields below and is refreshed only through
 * rebuildList.
 */
public class AnnotationListPanel extends AbstractSettingsPanel
{
    /**
     * Base font for every line of an entry. Bold, italic and smaller variants are derived from it
     * when the lines are built and painted.
     */
    private static final Font annotationFont = PageNumberRenderer.labelFont.deriveFont( 11f );

    /**
     * Minimum row height used by getPreferredSize. It keeps 25 until the static loader thread
     * below replaces it.
     */
    private static int rowHeight = 25;

    /**
     * Measures the font off the calling thread, setting the row height to 2.1 times the line
     * height of "M". For example, a line height of 13.0 gives ceil(27.3) = 28. The thread is a
     * daemon, so it never holds up shutdown.
     */
    static
    {
        Thread thread = new Thread( () -> {
            rowHeight = (int)Math.ceil( annotationFont.getLineMetrics( "M",
                                                                       new FontRenderContext( new AffineTransform(), true,
                                                                                              true ) ).getHeight() * 2.1 );
        }, "Font loader" );
        thread.setDaemon( true );
        thread.start();
    }

    private static final RetinaImageIcon checkedIcon = GUIUtils.getImageIcon( "../../ui/images/checkbox/checked_16.png" );

    private static final RetinaImageIcon uncheckedIcon = GUIUtils.getImageIcon( "../../ui/images/checkbox/unchecked_16.png" );

    private static final RetinaImageIcon filterIcon = GUIUtils.getImageIcon( "annotate_btn_black.png" );

    /**
     * Icon per review or marked state, with Marked and Unmarked reusing the checkbox images. A
     * state that has no icon here, such as None, gets a null lookup, and paintComponent then draws
     * no icon.
     */
    private static final Map<STATE, RetinaImageIcon> stateIcons = new HashMap<STATE, RetinaImageIcon>()
    {
        {
            put( STATE.Accepted, GUIUtils.getImageIcon( "accepted.png" ) );
            put( STATE.Cancelled, GUIUtils.getImageIcon( "cancelled.png" ) );
            put( STATE.Completed, GUIUtils.getImageIcon( "completed.png" ) );
            put( STATE.Rejected, GUIUtils.getImageIcon( "rejected.png" ) );
            put( STATE.Marked, checkedIcon );
            put( STATE.Unmarked, uncheckedIcon );
        }
    };

    /**
     * Holds a mix of Integer page markers and AnnotationTreeEntry rows, in the order rebuildList
     * adds them.
     */
    private JList<Object> entryList;

    /**
     * Maps each highlight to its tree entry, children included, so selectHighlight can find the
     * row. Every rebuild clears and refills it from all entries, including those the filter hides.
     */
    private Map<Highlight, AnnotationTreeEntry> highlightEntries = new HashMap<HighlightData.Highlight, AnnotationTreeEntry>();

    private JComponent listPanel;

    /**
     * True only while selectHighlight changes the selection, so the selection listener does not
     * scroll the compare view back to the entry.
     */
    private boolean ignoreSelection = false;

    private JPopupMenu popupMenu;

    /**
     * Copies the caption of the selected row to the system clipboard. It is shared by the context
     * menu item and the list's keyboard binding.
     */
    private Action copyAction = new AbstractAction( Msg.getMsg( "Contextmenu.copy" ) )
    {

        {
            putValue( MNEMONIC_KEY, (int)'C' );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // A selected page marker is an Integer, so the instanceof check turns copy into a
            // no-op for it.
            Object selectedObject = entryList.getSelectedValue();
            if( selectedObject instanceof AnnotationTreeEntry )
            {
                Toolkit.getDefaultToolkit()
                       .getSystemClipboard()
                       .setContents( new StringSelection( ((AnnotationTreeEntry)selectedObject).getCaption() ),
                                     null );
            }
        }
    };

    /**
     * Sorted set of every author found in the last rebuild, filtered-out entries included. It
     * supplies the items of the reviewer menu.
     */
    private Set<String> authors = new TreeSet<>();

    /**
     * Null means no text filter. Otherwise this is a case-insensitive literal pattern built by
     * setFilterText.
     */
    private Pattern filterPattern = null;

    /**
     * For this set and the two state sets below, an empty set places no restriction on that
     * criterion.
     */
    private Set<String> selectedAuthors = new HashSet<>();

    private Set<STATE> selectedReviewStates = new HashSet<>();

    private Set<STATE> selectedMarkedStates = new HashSet<>();

    /**
     * The result seen by the previous rebuild. rebuildList compares it by identity to decide
     * whether to repaint the compare view.
     */
    private ResultModel lastResult = null;

    private SearchPanel filterField;

    /**
     * Creating this starts its daemon thread at once, so each panel owns one timer thread.
     */
    private FilterUpdateTimer filterTimer = new FilterUpdateTimer();

    private JToggleButton filterButton;

    private JCheckBox visibilityCheckBox;

    /**
     * createListPanel must run before the observer is added, because the observer's callbacks use
     * entryList, filterButton and visibilityCheckBox, which createListPanel creates.
     */
    public AnnotationListPanel( SettingsHost host, ComparePanel controller )
    {
        super( host, controller );
        listPanel = createListPanel();
        popupMenu = new TranslucentPopupMenu();
        JMenuItem copyMenuItem = new JMenuItem( copyAction );
        copyMenuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_C,
                                                             Toolkit.getDefaultToolkit()
                                                                    .getMenuShortcutKeyMask() ) );
        popupMenu.add( copyMenuItem );

        // One observer handles four event types. Each branch rebuilds the list, then adjusts the
        // enabled state of the panel, the filter field and the filter button.
        host.getPersistence().addObserver( new EventDispatchObserver()
        {

            @Override
            @SuppressWarnings("unchecked")
            public <T> void onEvent( EventType<T> eventType, T data, boolean direct )
            {
                if( eventType == EventType.HIGHLIGHT )
                {
                    // Highlight events for other filter keys are ignored, so only annotation data
                    // triggers a rebuild.
                    if( isAnnotationFilter( (HighlightData)data ) )
                    {
                        rebuildList();
                        setEnabled( true );
                        filterButton.setEnabled( true );
                    }
                }
                // After a reset, the rebuild runs against the new result, and the panel, filter
                // field and filter button are disabled until a later event enables them again.
                if( eventType == EventType.COMPARISON_RESET )
                {

                    rebuildList();
                    setEnabled( false );
                    setFilterEnabled( false );
                    filterButton.setEnabled( false );
                }
                if( eventType == EventType.PROGRESS )
                {
                    ProgressState progressState = (ProgressState)data;
                    // Intermediate progress states are ignored. On FINISHED the panel is enabled
                    // only if the rebuild produced at least one row; an empty list leaves the
                    // enabled state as it was.
                    if( progressState.getId() == State.FINISHED )
                    {
                        rebuildList();
                        if( entryList.getModel().getSize() > 0 )
                        {
                            setEnabled( true );
                            filterButton.setEnabled( true );
                        }
                    }
                }
                if( eventType == EventType.SETTINGS_CHANGED )
                {
                    // Here the event data is a map from setting class to visibility setting. Only
                    // the entry named "ANNOTATION" is synced to the checkbox.
                    for( Map.Entry<Class<? extends VisibilitySetting>, VisibilitySetting> entry : ( ( Map<Class<? extends VisibilitySetting>, VisibilitySetting>)data )
                                                                                                                                                                         .entrySet() )
                    {
                        if( "ANNOTATION".equals( entry.getValue().name() ) )
                        {
                            boolean newState = getSettingsManager().getPersistence()
                                                                   .getSettings()
                                                                   .isEnabled( entry.getValue() );
                            // When the value differs, setSelected fires the checkbox's item
                            // listener, which writes the same value back to the settings and
                            // rebuilds the list.
                            if( newState != visibilityCheckBox.isSelected() )
                            {
                                visibilityCheckBox.setSelected( newState );
                            }
                        }
                    }
                }
            }
        } );
    }

    private boolean isAnnotationFilter( HighlightData highlightData )
    {
        return "ANNOTATION".equals( highlightData.getFilterKey() );
    }

    /**
     * Rebuilds the list model from scratch using the current filters. It is called on persistence
     * events, on every filter change and from the visibility checkbox.
     */
    public void rebuildList()
    {
        ResultModel result;
        try
        {
            result = getSettingsManager().getPersistence().getResult();
        }
        catch( IOException e )
        {
            // If the result cannot be read, the old model and maps are kept and only the filter
            // field is disabled.
            setFilterEnabled( false );
            return;
        }
        // The author set is cleared and refilled on every rebuild, so authors from a previous
        // result do not remain in the reviewer menu.
        highlightEntries.clear();
        authors.clear();
        // A result without annotation data gets an empty model. highlightEntries and authors stay
        // empty because they were already cleared.
        AnnotationHighlightData annotationData = (AnnotationHighlightData)result.getHighlightData( "ANNOTATION" );
        if( annotationData == null )
        {
            entryList.setModel( new ListModelAdapter<>( new ArrayList<>() ) );
            setFilterEnabled( false );
            return;
        }
        // Identity comparison: true only when persistence returns the same ResultModel instance as
        // in the previous call.
        boolean sameResult = (lastResult == result);
        lastResult = result;
        List<Object> elements = new ArrayList<>();
        // Each page has a left and a right slot. For example, 3 left pages and 5 right pages give
        // 10 slots.
        int maxPage = Math.max( result.getPageCount( true ), result.getPageCount( false ) ) * 2;
        int pageIndex = 0;
        for( int pageInfo = 0; pageInfo < maxPage; pageInfo++ )
        {
            // Even slots are left pages and odd slots are right pages. For example, slot 5 is page
            // index 2 on the right side.
            boolean leftPage = pageInfo % 2 == 0;
            pageIndex = pageInfo / 2;
            List<Highlight> highlights = annotationData.getPageHighlights( pageIndex, leftPage );
            if( highlights == null || highlights.size() == 0 )
            {
                continue;
            }
            List<AnnotationTreeEntry> treeEntries = AnnotationTreeEntry.convertHighlights( highlights, pageIndex,
                                                                                           leftPage );
            registerEntries( treeEntries );
            // The marker for a page is added lazily, so a page whose entries all fail the filter
            // gets no header row.
            boolean addedPage = false;
            for( AnnotationTreeEntry entry : treeEntries )
            {
                if( matchesFilter( entry ) )
                {
                    entry.setVisible( true );
                    if( !addedPage )
                    {
                        addedPage = true;
                        // The marker is the 1-based page number, negated for the right side. For
                        // example, page index 2 gives 3 on the left and -3 on the right.
                        elements.add( (pageIndex + 1) * (leftPage ? 1 : -1) );
                    }
                    elements.add( entry );
                    // Each matching entry is followed in the list by the entries returned from
                    // getAncestors, when that result is non-null.
                    List<AnnotationTreeEntry> ancestors = entry.getAncestors();
                    if( ancestors != null )
                    {
                        elements.addAll( ancestors );
                    }
                }
                else
                {
                    // Entries are registered before filtering, so hidden entries still appear in
                    // highlightEntries and their authors in the reviewer menu.
                    entry.setVisible( false );
                }
            }
        }
        ListModelAdapter<Object> listModelAdapter = new ListModelAdapter<>( elements );
        entryList.setModel( listModelAdapter );
        // The selection model is built over the new adapter each time, so it always refers to the
        // current elements.
        entryList.setSelectionModel( new PageNumberRenderer.PageSelectionModel( listModelAdapter ) );
        // The text field is enabled only when at least one row was added.
        setFilterEnabled( !elements.isEmpty() );
        // The compare view is repainted here only when the same result object was rebuilt. The
        // first rebuild for a new result does not repaint here.
        if( sameResult )
        {
            getController().repaint();
        }
    }

    /**
     * Together with registerEntry, walks the entry tree depth first. A null or empty list ends the
     * recursion.
     */
    private void registerEntries( List<AnnotationTreeEntry> treeEntries )
    {
        if( treeEntries == null || treeEntries.isEmpty() )
        {
            return;
        }
        treeEntries.forEach( e -> registerEntry( e ) );
    }

    private void registerEntry( AnnotationTreeEntry entry )
    {
        if( entry == null )
        {
            return;
        }
        // A highlight that appears twice keeps the entry registered last. Null authors are left
        // out of the author set.
        highlightEntries.put( entry.getHighlight(), entry );
        if( entry.getAuthor() != null )
        {
            authors.add( entry.getAuthor() );
        }
        registerEntries( entry.getChildren() );
    }

    /**
     * Every active criterion must pass, so they combine with AND, while within one criterion any
     * selected value is enough. For example, with authors {A} and review states {Accepted,
     * Rejected}, an entry by A with state Rejected passes, but one by B never does.
     */
    private boolean matchesFilter( AnnotationTreeEntry entry )
    {
        // Fast path used when all three sets are empty and there is no text pattern.
        if( selectedAuthors.isEmpty() && selectedMarkedStates.isEmpty() && selectedReviewStates.isEmpty() &&
            filterPattern == null )
        {
            return true;
        }

        String author = entry.getAuthor();
        if( !selectedAuthors.isEmpty() )
        {
            // An entry without an author fails whenever any author is selected.
            if( author == null || !selectedAuthors.contains( author ) )
            {
                return false;
            }
        }
        if( !selectedMarkedStates.isEmpty() )
        {
            // A missing marked state is treated as Unmarked, so selecting Unmarked also keeps
            // entries that have no marked state.
            STATE state = entry.getStateMarked() == null ? STATE.Unmarked : entry.getStateMarked();
            if( !selectedMarkedStates.contains( state ) )
            {
                return false;
            }
        }
        if( !selectedReviewStates.isEmpty() )
        {
            // A missing review state is treated as None.
            STATE state = entry.getStateReviewed() == null ? STATE.None : entry.getStateReviewed();
            if( !selectedReviewStates.contains( state ) )
            {
                return false;
            }
        }
        if( filterPattern != null )
        {
            // The text filter passes if either the author or the caption contains the text. For
            // example, "ann" keeps an entry by "Anna" even when its caption lacks "ann".
            if( ( author == null || !filterPattern.matcher( author ).find() ) &&
                ( entry.getCaption() == null || !filterPattern.matcher( entry.getCaption() ).find() ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Affects only the text field. The filter button is enabled separately by the observer.
     */
    public void setFilterEnabled( boolean visible )
    {
        filterField.setEnabled( visible );
    }

    /**
     * Renders page markers through PageNumberRenderer and entries through one shared
     * AnnotationEntryComponent that is reset for every cell.
     */
    private class AnnotationCellRenderer extends PageNumberRenderer
    {
        private AnnotationEntryComponent entryComponent = new AnnotationEntryComponent();

        public AnnotationCellRenderer()
        {
            super();
            setDefaultRenderer( entryComponent );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Component getListCellRendererComponent( JList<? extends Object> list, Object value, int index,
                                                       boolean isSelected, boolean cellHasFocus )
        {
            Component component = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
            // The superclass returns getPanel() for values it renders itself. The cast below
            // assumes every other value is an AnnotationTreeEntry.
            if( component == getPanel() )
            {
                return component;
            }
            entryComponent.setEntry( (AnnotationTreeEntry)value );
            Border border = BorderFactory.createEmptyBorder( 3, 3, 3, 3 );
            entryComponent.setBorder( border );
            entryComponent.setOpaque( true );
            // The component needs the list width before getPreferredSize is called, so the caption
            // wraps to the visible width.
            entryComponent.width = list.getWidth();

            return entryComponent;
        }
    }

    /**
     * Stamp component for one entry. setEntry turns the entry into attributed lines, layoutText
     * both measures and draws them, and the same layout drives getPreferredSize and
     * paintComponent.
     */
    private class AnnotationEntryComponent extends JComponent
    {
        private AnnotationTreeEntry entry;

        private List<AttributedString> lines;

        private int width;

        /**
         * Builds up to three kinds of lines: an optional author header, one line per caption line,
         * and an optional review-state line.
         */
        private void setEntry( AnnotationTreeEntry entry )
        {
            this.entry = entry;
            String caption = entry.getHighlight().getCaption();
            String text;
            // A null or empty caption shows a localized placeholder in square brackets, so the row
            // is never blank.
            if( caption == null || caption.isEmpty() )
            {
                text = "[" + Msg.getMsg( "Settings.Annotations.NoText" ) + "]";
            }
            else
            {
                text = caption;
            }
            // Splits on single CR or LF characters, so "a\r\nb" gives "a", "", "b". The empty
            // middle part becomes a blank line below.
            String[] lines = text.split( "\n|\r" );
            this.lines = new ArrayList<AttributedString>( lines.length + 1 );
            String author = entry.getHighlight().getAuthor();
            if( author != null && !author.isEmpty() )
            {
                AnnotationTreeEntry parent = entry.getParent();
                AttributedString line;
                // The author is shown alone, in bold, unless the parent has a non-negative indent
                // and an author. In that case the line becomes "author (reply text)".
                if( parent == null || parent.getIndent() < 0 || parent.getAuthor() == null )
                {
                    line = new AttributedString( author );
                    line.addAttribute( TextAttribute.FONT, annotationFont.deriveFont( Font.BOLD ) );
                }
                else
                {
                    String parentAuthor = parent.getAuthor();
                    // Only the author part is bold. The reply text after it is one point smaller,
                    // and the attribute ranges split at author.length().
                    text = author + " (" + Msg.getMsg( "Settings.Annotations.ReplyTo", parentAuthor ) + ")";
                    line = new AttributedString( text );
                    line.addAttribute( TextAttribute.FONT, annotationFont.deriveFont( Font.BOLD ), 0, author.length() );
                    line.addAttribute( TextAttribute.FONT,
                                       annotationFont.deriveFont( annotationFont.getSize2D() - 1f ),
                                       author.length(), text.length() );

                }
                this.lines.add( line );
            }
            for( int i = 0; i < lines.length; i++ )
            {
                text = lines[i];
                // AttributedString cannot take an attribute on empty text, so an empty line is
                // replaced by a single space, which also keeps the blank line's height.
                if( text.isEmpty() )
                {
                    text = " ";
                }
                AttributedString line = new AttributedString( text );
                line.addAttribute( TextAttribute.FONT, annotationFont );
                this.lines.add( line );

            }

            if( entry.getStateReviewed() != null && entry.getStateReviewed() != STATE.None )
            {
                // The leading spaces leave room at the left for the review-state icon that
                // paintComponent draws near the bottom of the text.
                text = "    " + Msg.getMsg( "Settings.Annotations.StateBy",
                                            Msg.getMsg( "Settings.Annotations." + entry.getStateReviewed().name() ),
                                            entry.getReviewAuthor() );
                AttributedString line = new AttributedString( text );
                line.addAttribute( TextAttribute.FONT, annotationFont.deriveFont( Font.ITALIC ) );
                line.addAttribute( TextAttribute.FOREGROUND, Color.DARK_GRAY );
                this.lines.add( line );
            }

        }

        /**
         * Paints, in order: the background from the indent rightward, an 8-pixel color strip at
         * the right edge, the text, the marked-state icon at the top right, the review icon at the
         * left, and the type label at the bottom right.
         */
        @Override
        protected void paintComponent( Graphics g )
        {
            int indent = getIndentWidth();
            int width = getWidth() - indent;
            int height = getHeight();
            g.setColor( getBackground() );
            // The indent area on the left is left unfilled, so the indent level shows as a step in
            // the background.
            g.fillRect( indent, 0, width, height );
            Graphics2D g2d = (Graphics2D)g;
            g.setColor( entry.getColor() );
            Insets insets = getInsets();
            // The strip sits inside the right and vertical insets. For example, a width of 300
            // with a right inset of 3 puts the strip at x = 289.
            g.fillRect( getWidth() - 8 - insets.right, insets.top, 8, getHeight() - insets.top - insets.bottom );
            g.setColor( Color.BLACK );
            int textHeight = layoutText( g2d, width );

            if( entry.getStateMarked() != null )
            {
                RetinaImageIcon stateIcon = stateIcons.get( entry.getStateMarked() );
                if( stateIcon != null )
                {
                    // The x position works out to getWidth() - 8 - iconWidth, just left of the
                    // strip. Coordinates and the 10-pixel size are multiplied by the scale the
                    // icon passes to the callback.
                    stateIcon.paintIcon( g, ( image, scale ) -> g.drawImage( image,
                                                                             scale * ( indent + width - 8 - stateIcon.getIconWidth() ),
                                                                             scale * ( insets.top + 2 ),
                                                                             10 * scale, 10 * scale, null ) );
                }
            }
            if( entry.getStateReviewed() != null && entry.getStateReviewed() != STATE.None )
            {
                RetinaImageIcon stateIcon = stateIcons.get( entry.getStateReviewed() );
                if( stateIcon != null )
                {
                    // Positioned from the text height that layoutText returned, 10 pixels above
                    // the bottom inset.
                    stateIcon.paintIcon( g, ( image, scale ) -> g.drawImage( image, scale * ( indent + insets.left ),
                                                                             scale * ( textHeight - 10 - insets.bottom - 1 ),
                                                                             10 * scale, 10 * scale, null ) );
                }
            }
            g.setColor( Color.DARK_GRAY );
            String typeText = getTypeText();
            g.setFont( annotationFont.deriveFont( Font.ITALIC, 9 ) );
            // Right-aligned 2 pixels left of the strip and placed on the bottom inset. For
            // example, with width 300 and right inset 3, a label of width w ends at x = 287.
            g.drawString( typeText,
                          indent + width - g2d.getFontMetrics().stringWidth( typeText ) - 8 - getInsets().right - 2,
                          height - g2d.getFontMetrics().getDescent() - insets.bottom );
        }

        /**
         * Eight pixels per indent level, so indent 2 gives 16.
         */
        private int getIndentWidth()
        {
            return entry.getIndent() * 8;
        }

        private String getTypeText()
        {
            return Msg.getMsg( "Settings.Annotations.Type." + entry.getHighlight().getType() );
        }

        /**
         * Lays out all lines at the given width and returns the used height. It draws only when
         * g2d is non-null; getPreferredSize passes null to measure with a default render context.
         */
        private int layoutText( Graphics2D g2d, int width )
        {
            Insets insets = getInsets();
            int indent = getIndentWidth();
            FontRenderContext frc = g2d == null ? new FontRenderContext( null, false, false )
                    : g2d.getFontRenderContext();
            float x = insets.left + indent;
            float y = insets.top;
            // The extra 8 keeps text clear of the color strip. For example, width 284 with insets
            // of 3 gives 270.
            int wrappingWidth = width - ( insets.left + insets.right + 8 );

            double lastLineWidth = 0;
            // When the entry has an author, the first wrapped line is shaded. Only that one layout
            // is shaded, even if the author header wraps.
            boolean firstLine = entry.getAuthor() != null;
            for( AttributedString line : lines )
            {
                AttributedCharacterIterator paragraph = line.getIterator();
                int paragraphEnd = paragraph.getEndIndex();
                LineBreakMeasurer lineMeasurer = new LineBreakMeasurer( paragraph, frc );

                // Get lines from lineMeasurer until the entire
                // paragraph has been laid out.
                while( lineMeasurer.getPosition() < paragraphEnd )
                {
                    TextLayout layout = lineMeasurer.nextLayout( wrappingWidth );
                    // The shading uses black at alpha 20 across the full text width, making a
                    // faint bar behind the header.
                    if( firstLine )
                    {
                        if( g2d != null )
                        {
                            g2d.setColor( new Color( 0, 0, 0, 20 ) );
                            g2d.fillRect( indent, insets.top, wrappingWidth + insets.left,
                                          (int)Math.ceil( layout.getAscent() + layout.getDescent() ) );
                            g2d.setColor( Color.BLACK );
                        }
                        firstLine = false;
                    }

                    // Compute pen x position.
                    // If the paragraph is right-to-left,
                    // we want to align the TextLayouts
                    // to the right edge of the panel.
                    /* Move y-coordinate down. */
                    y += layout.getAscent();
                    if( g2d != null )
                    {
                        float dx = layout.isLeftToRight() ? 0 : ( wrappingWidth - layout.getAdvance() );

                        // Draw the TextLayout at (x + dx, y).
                        layout.draw( g2d, x + dx, y );
                    }
                    y += layout.getDescent() + layout.getLeading();
                    // Only the width of the very last layout is kept, for the overlap check below.
                    lastLineWidth = layout.getBounds().getWidth();
                }
            }

            FontMetrics metrics = getFontMetrics( annotationFont );
            // If the last line reaches into the space of the bottom-right type label, one more
            // line height is added. For example, with wrapping width 270 and a label width of 40,
            // any last line wider than 226 adds a line.
            if( lastLineWidth > wrappingWidth - metrics.stringWidth( getTypeText() ) - 4 )
            {
                y += metrics.getHeight();
            }

            // Return the height used by the text.

            return (int)( y + insets.bottom );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension getPreferredSize()
        {
            // Passes the same width that paintComponent uses, so the measured and painted layouts
            // match. The height never goes below rowHeight.
            return new Dimension( width, Math.max( rowHeight, layoutText( null, width - getIndentWidth() ) ) );
        }
    }

    private JComponent createListPanel()
    {
        // The anonymous JList adds width tracking and rich tooltips. The rest of the list setup
        // follows.
        entryList = new JList<Object>()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean getScrollableTracksViewportWidth()
            {
                // Tracking the viewport width makes rows wrap to the visible width, which fits the
                // horizontal scrollbar policy of NEVER.
                return true;
            }

            @Override
            public String getToolTipText( MouseEvent event )
            {
                // locationToIndex returns the nearest row, so -1 occurs only for an empty list,
                // and the space below the last row shows that row's tooltip.
                int row = locationToIndex( event.getPoint() );
                if( row < 0 )
                {
                    return null;
                }
                Object obj = getModel().getElementAt( row );
                // Page markers get no tooltip.
                if( !( obj instanceof AnnotationTreeEntry ) )
                {
                    return null;
                }
                TooltipPopup.TableBuilder builder = new TooltipPopup.TableBuilder();
                AnnotationTreeEntry entry = (AnnotationTreeEntry)obj;
                AnnotationHighlight highlight = entry.getHighlight();
                builder.add( Msg.getMsg( "Settings.Annotations.Annotation" ), "#" + highlight.getId() );
                if( highlight.getAuthor() != null )
                {
                    builder.add( Msg.getMsg( "Settings.Annotations.Author" ), highlight.getAuthor() );
                }
                Date date = highlight.getCreationDate();
                if( date != null )
                {
                    builder.add( Msg.getMsg( "Settings.Annotations.Created" ),
                                 DateFormat.getDateTimeInstance( DateFormat.MEDIUM,
                                                                 DateFormat.MEDIUM ).format( date ) );
                }
                if( entry.getStateReviewed() != null && entry.getStateReviewed() != STATE.None )
                {
                    builder.add( Msg.getMsg( "Settings.Annotations.State" ),
                                 Msg.getMsg( "Settings.Annotations.StateBy",
                                             Msg.getMsg( "Settings.Annotations." +
                                                 entry.getStateReviewed().name() ),
                                             entry.getReviewAuthor() ) );
                    // The review date is added as an unlabelled row directly under the state.
                    date = entry.getReviewDate();
                    if( date != null )
                    {
                        builder.add( "", DateFormat.getDateTimeInstance( DateFormat.MEDIUM,
                                                                         DateFormat.MEDIUM ).format( date ) );
                    }
                }
                builder.add( Msg.getMsg( "Settings.Annotations.Type" ),
                             Msg.getMsg( "Settings.Annotations.Type." + highlight.getType() ) );
                return TooltipPopup.buildHtml( builder );
            }

        };

        JScrollPane scrollPane = new JScrollPane( entryList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        entryList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        entryList.setCellRenderer( new AnnotationCellRenderer() );
        entryList.addListSelectionListener( new ListSelectionListener()
        {

            @Override
            public void valueChanged( ListSelectionEvent e )
            {
                // Set by selectHighlight, so a selection made from outside does not scroll the
                // view back.
                if( ignoreSelection )
                {
                    return;
                }
                // While annotation highlighting is switched off, selecting a row does nothing to
                // the view.
                if( !getController().getSettings().isEnabled( new Painter.HighlightColorSetting( "ANNOTATION" ) ) )
                {
                    return;
                }
                Object data = entryList.getSelectedValue();
                if( data instanceof AnnotationTreeEntry )
                {
                    AnnotationTreeEntry entry = (AnnotationTreeEntry)data;
                    ComparePanel panel = getController();
                    Rectangle2D bounds = entry.getHighlight().getBounds2D();
                    // Moves the annotation from page coordinates into the coordinates of its
                    // column by adding the page offset of that side.
                    bounds.setRect( bounds.getX(),
                                    bounds.getY() + getController().getResultPage( entry.getPageIndex(),
                                                                                   entry.isLeftSide() ).getPageOffset(),
                                    bounds.getWidth(), bounds.getHeight() );
                    // Uniform scaling by the view scale. For example, y 100 on a page with offset
                    // 1700 at scale 0.5 becomes 900.
                    AffineTransform transform = AffineTransform.getScaleInstance( panel.getViewScale(),
                                                                                  panel.getViewScale() );
                    Rectangle transformedBounds = transform.createTransformedShape( bounds ).getBounds();
                    panel.scrollToRect( transformedBounds, entry.isLeftSide() );
                    // After scrolling, the same transformed rectangle is marked in the compare
                    // view through HighlightUtils.
                    HighlightUtils.highlightComponents( panel, Collections.singletonList( HighlightUtils.createHighlight( transformedBounds,
                                                                                                                          entry.getPageIndex(),
                                                                                                                          panel,
                                                                                                                          entry.isLeftSide() ) ) );
                }
            }
        } );

        entryList.addMouseListener( new MouseAdapter()
        {

            @Override
            public void mousePressed( MouseEvent e )
            {
                // The popup trigger is checked on both press and release because platforms differ
                // in which event carries it. The row under the pointer is selected first, so copy
                // acts on it.
                if( e.isPopupTrigger() )
                {
                    entryList.setSelectedIndex( entryList.locationToIndex( e.getPoint() ) );
                    popupMenu.show( entryList, e.getX(), e.getY() );
                }
            }

            @Override
            public void mouseReleased( MouseEvent e )
            {
                if( e.isPopupTrigger() )
                {
                    entryList.setSelectedIndex( entryList.locationToIndex( e.getPoint() ) );
                    popupMenu.show( entryList, e.getX(), e.getY() );
                }
            }


        } );
        // Binds the platform menu shortcut plus C to the same copyAction while the list has focus.
        entryList.getInputMap( JComponent.WHEN_FOCUSED )
                 .put( KeyStroke.getKeyStroke( KeyEvent.VK_C, Toolkit.getDefaultToolkit()
                                                                     .getMenuShortcutKeyMask() ),
                       "copy" );
        entryList.getActionMap().put( "copy", copyAction );

        scrollPane.getViewport().setScrollMode( JViewport.SIMPLE_SCROLL_MODE );
        scrollPane.setBackground( new Color( 0xeeeeee ) );
        JPanel panelPanel = new JPanel( new BorderLayout( 0, 5 ) );
        panelPanel.add( PDFCTiledBorder.wrap( scrollPane ) );

        filterField = new SearchPanel();
        filterField.setHint( "Type here to filter" );
        filterField.setFont( filterField.getFont().deriveFont( 11f ) );
        filterField.addKeyListener( new KeyAdapter()
        {

            @Override
            public void keyPressed( KeyEvent e )
            {
                // Enter applies the filter immediately. It is consumed so it goes no further.
                if( e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    e.consume();
                    // Cancels any pending debounce first, so the timer does not apply the same
                    // text again later.
                    filterTimer.cancelFilter();
                    setFilterText( filterField.getText() );
                }
            }
        } );
        filterField.getDocument().addDocumentListener( new DocumentListener()
        {

            // Every edit restarts the 500 ms delay through the timer instead of rebuilding on each
            // keystroke.
            @Override
            public void removeUpdate( DocumentEvent e )
            {
                // Document was modified, update the filter
                filterTimer.scheduleFilter( filterField.getText() );
            }


            @Override
            public void insertUpdate( DocumentEvent e )
            {
                // Document was modified, update the filter
                filterTimer.scheduleFilter( filterField.getText() );
            }


            @Override
            public void changedUpdate( DocumentEvent e )
            {
                // attribute changes do not affect the filter
            }

        } );

        filterButton = new JToggleButton( filterIcon );
        filterButton.setEnabled( false );
        filterButton.setUI( new PDFCButtonUI() );
        filterButton.setToolTipText( Msg.getMsg( "Settings.Annotations.Filter" ) );
        filterButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The button shows as pressed while the popup is open, and the popup listener
                // clears it when the popup closes or is cancelled.
                filterButton.setSelected( true );
                JPopupMenu menu = new JPopupMenu();
                menu.addPopupMenuListener( new PopupMenuListener()
                {

                    @Override
                    public void popupMenuWillBecomeVisible( PopupMenuEvent e )
                    {
                        filterButton.setSelected( true );
                    }

                    @Override
                    public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
                    {
                        filterButton.setSelected( false );
                    }

                    @Override
                    public void popupMenuCanceled( PopupMenuEvent e )
                    {
                        filterButton.setSelected( false );
                    }
                } );
                // All three submenus are enabled only while the list has at least one row.
                boolean enabled = entryList.getModel().getSize() > 0;
                JMenu reviewerMenu = new JMenu( Msg.getMsg( "Settings.Annotations.Reviewer" ) );
                reviewerMenu.setEnabled( enabled );
                // The "All" item clears the author set and is checked only when no author is
                // selected.
                reviewerMenu.add( createMenuItem( Msg.getMsg( "Settings.Annotations.All" ),
                                                  new ItemListener()
                                                  {
                                                      @Override
                                                      public void itemStateChanged( ItemEvent e )
                                                      {
                                                          selectedAuthors.clear();
                                                          rebuildList();
                                                      }
                                                  },
                                                  selectedAuthors.isEmpty() ) );
                for( String author : authors )
                {
                    // The checked state is captured when the menu is built. The menu is rebuilt on
                    // every click, so this snapshot is current when the item is toggled.
                    boolean selected = selectedAuthors.contains( author );
                    reviewerMenu.add( createMenuItem( author, new ItemListener()
                    {

                        @Override
                        public void itemStateChanged( ItemEvent e )
                        {
                            // Toggles this author in the shared set and rebuilds the list at once.
                            if( selected )
                            {
                                selectedAuthors.remove( author );
                            }
                            else
                            {
                                selectedAuthors.add( author );
                            }
                            rebuildList();
                        }

                    }, selected ) );
                }
                menu.add( reviewerMenu );
                JMenu stateMenu = new JMenu( Msg.getMsg( "Settings.Annotations.State" ) );
                stateMenu.setEnabled( enabled );

                stateMenu.add( createMenuItem( Msg.getMsg( "Settings.Annotations.All" ), new ItemListener()
                {
                    @Override
                    public void itemStateChanged( ItemEvent e )
                    {
                        selectedReviewStates.clear();
                        rebuildList();
                    }
                }, selectedReviewStates.isEmpty() ) );
                // Same pattern as the reviewer menu, over the review states from
                // STATE.getReviewStates.
                for( STATE state : STATE.getReviewStates() )
                {
                    boolean selected = selectedReviewStates.contains( state );
                    stateMenu.add( createMenuItem( Msg.getMsg( "Settings.Annotations." + state.name() ),
                                                   new ItemListener()
                    {
                        @Override
                        public void itemStateChanged( ItemEvent e )
                        {
                            if( selected )
                            {
                                selectedReviewStates.remove( state );
                            }
                            else
                            {
                                selectedReviewStates.add( state );
                            }
                            rebuildList();
                        }
                    }, selected ) );
                }
                menu.add( stateMenu );
                JMenu markedMenu = new JMenu( Msg.getMsg( "Settings.Annotations.MarkedMenu" ) );
                markedMenu.setEnabled( enabled );
                markedMenu.add( createMenuItem( Msg.getMsg( "Settings.Annotations.All" ), new ItemListener()
                {
                    @Override
                    public void itemStateChanged( ItemEvent e )
                    {
                        selectedMarkedStates.clear();
                        rebuildList();
                    }
                }, selectedMarkedStates.isEmpty() ) );
                // Same pattern again, over the marked states. matchesFilter treats a missing state
                // as Unmarked.
                for( STATE state : STATE.getMarkedStates() )
                {
                    boolean selected = selectedMarkedStates.contains( state );
                    markedMenu.add( createMenuItem( Msg.getMsg( "Settings.Annotations." + state.name() ),
                                                    new ItemListener()
                    {
                        @Override
                        public void itemStateChanged( ItemEvent e )
                        {
                            if( selected )
                            {
                                selectedMarkedStates.remove( state );
                            }
                            else
                            {
                                selectedMarkedStates.add( state );
                            }
                            rebuildList();
                        }
                    }, selected ) );
                }
                menu.add( markedMenu );
                // Shows the popup directly below the button.
                menu.show( filterButton, 0, filterButton.getHeight() );
            }
        } );
        filterButton.setPreferredSize( new Dimension( 20, 20 ) );
        // create a panel for the filter field
        JPanel filterPanel = new JPanel( new BorderLayout( 5, 5 ) );
        filterPanel.setOpaque( false );
        filterPanel.add( PDFCTiledBorder.wrap( filterField ), BorderLayout.CENTER );
        filterPanel.add( filterButton, BorderLayout.EAST );
        panelPanel.add( filterPanel, BorderLayout.NORTH );
        panelPanel.setOpaque( false );
        panelPanel.setBorder( BorderFactory.createEmptyBorder( 5, 7, 5, 0 ) );
        JPanel settingsPanel = new ProfileSettingsGrid();
        visibilityCheckBox = new JCheckBox( Msg.getMsg( "Settings.Annotations.Visibility" ) );
        visibilityCheckBox.setToolTipText( Msg.getMsg( "Settings.Annotations.Visibility.tooltip" ) );
        visibilityCheckBox.setBorder( BorderFactory.createEmptyBorder( 5, 0, 5, 10 ) );
        // The initial state comes from the controller's settings. Later changes arrive through the
        // SETTINGS_CHANGED branch of the observer.
        visibilityCheckBox.setSelected( getController().getSettings()
                                                       .isEnabled( new Painter.HighlightColorSetting( "ANNOTATION" ) ) );
        visibilityCheckBox.setOpaque( false );
        // Writes the checkbox value into the persisted settings, stores them, then repaints and
        // rebuilds. Any Throwable is logged, so the event thread keeps running.
        visibilityCheckBox.addItemListener( event -> {
            try
            {
                ComparePersistence persistence = getSettingsManager().getPersistence();
                Settings settings = persistence.getSettings();
                settings.setEnabled( visibilityCheckBox.isSelected(),
                                     new Painter.HighlightColorSetting( "ANNOTATION" ) );
                persistence.setSettings( settings );
                getController().repaint();
                rebuildList();
            }
            catch( Throwable th )
            {
                Startup.LOGGER_GUI.error( th );
            }
        } );
        panelPanel.add( visibilityCheckBox, BorderLayout.SOUTH );
        // One column that fills the width. Row 0 is a fixed 25 pixels for the label, and row 1
        // fills the rest with the list panel.
        settingsPanel.setLayout( new TableLayout( new double[]{ TableLayout.FILL },
                                                  new double[]{ 25, TableLayout.FILL, TableLayout.PREFERRED } ) );
        settingsPanel.setOpaque( false );
        settingsPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 0 ) );
        settingsPanel.add( createLabel( "Annotation.Label" ), "0,0" );
        settingsPanel.add( panelPanel, "0,1" );
        // The text field stays disabled until a rebuild adds rows. This call must follow the
        // creation of filterField.
        setFilterEnabled( false );
        return settingsPanel;

    }

    /**
     * Checked menu item helper. The state is set before the listener is added, so the initial
     * value fires no rebuild.
     */
    private JCheckBoxMenuItem createMenuItem( String text, ItemListener listener, boolean selected )
    {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem( text );
        item.setOpaque( false );
        item.setSelected( selected );
        item.addItemListener( listener );
        return item;
    }

    /**
     * @param text the new filter text
     */
    public void setFilterText( String text )
    {
        // Text must be non-null. Blank or whitespace-only text removes the text filter.
        if( !text.trim().isEmpty() )
        {
            // The untrimmed text is quoted, so it matches literally and case-insensitively. For
            // example, "a.b" matches "A.B" but not "axb", and " foo" keeps its leading space.
            filterPattern = Pattern.compile( Pattern.quote( text ), Pattern.CASE_INSENSITIVE );
        }
        else
        {
            filterPattern = null;
        }
        rebuildList();
    }

    /**
     * Returns the panel built once in the constructor, so repeated calls give the same instance.
     */
    @Override
    public JComponent createComponent()
    {
        return listPanel;
    }

    /**
     * Selects the list entry of the given highlight and scrolls it into view.
     * @param highlight the highlight to select
     */
    public void selectHighlight( Highlight highlight )
    {
        // The flag brackets the call, so the selection listener returns early. A highlight without
        // an entry passes null, which asks JList to clear the selection.
        ignoreSelection = true;
        entryList.setSelectedValue( highlightEntries.get( highlight ), true );
        ignoreSelection = false;
    }

    /**
     * Debounces filter text on a daemon thread. scheduleFilter pushes a deadline forward, run
     * waits until that deadline passes, and cancelFilter drops any pending text; all three share
     * the monitor of this object.
     */
    private class FilterUpdateTimer implements Runnable
    {

        /**
         * Deadline in milliseconds for the pending filter, or -1 when nothing is pending.
         */
        private long lastChangeTime = -1L;

        private long delayMillis = 500L;

        /**
         * Text to apply when the deadline passes. It is set to null by cancelFilter.
         */
        private String pendingFilter;

        /**
         * Create a new updater for the filter
         * 
         */
        public FilterUpdateTimer()
        {
            // The thread starts in the constructor and, being a daemon, does not keep the
            // application alive.
            Thread currentThread = new Thread( this );
            currentThread.setName( "Filter Update Timer" );
            currentThread.setDaemon( true );
            currentThread.start();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            try
            {
                while( true )
                {
                    synchronized( this )
                    {
                        // Sleeps until scheduleFilter has set a pending change. An interrupt
                        // ends the loop and the thread.
                        while( lastChangeTime < 0 )
                        {
                            wait();
                        }
                    }
                    // Each new keystroke moves the deadline further out, so typing continues to
                    // defer the rebuild. For example, changes at t=0 and t=300 apply at about
                    // t=800.
                    while( lastChangeTime > System.currentTimeMillis() )
                    {
                        synchronized( this )
                        {
                            wait( lastChangeTime - System.currentTimeMillis() );
                        }
                    }
                    String filter;
                    synchronized( this )
                    {
                        // If cancelFilter ran during the wait, lastChangeTime is already -1, so
                        // the filter is null and nothing is applied.
                        filter = lastChangeTime >= 0 ? pendingFilter : null;
                        lastChangeTime = -1L;
                    }
                    if( filter != null )
                    {
                        // The list is rebuilt on the event dispatch thread.
                        SwingUtilities.invokeLater( () -> setFilterText( filter ) );
                    }
                }
            }
            catch( InterruptedException e )
            {
                // Exit
            }
        }

        /**
         * Schedule a filter update for the text after a short delay
         * @param textFilter the filter of the text
         */
        public void scheduleFilter( String textFilter )
        {
            synchronized( this )
            {
                pendingFilter = textFilter;
                // Sets the deadline to 500 ms from now, and notify wakes the waiting thread so it
                // picks up the new deadline.
                lastChangeTime = System.currentTimeMillis() + delayMillis;
                notify();
            }
        }

        /**
         * Cancel a pending filter update
         */
        public void cancelFilter()
        {
            // Clearing both fields and notifying makes the timer loop drop the pending text
            // without applying it.
            synchronized( this )
            {
                pendingFilter = null;
                lastChangeTime = -1L;
                notify();
            }
        }
    }
}
