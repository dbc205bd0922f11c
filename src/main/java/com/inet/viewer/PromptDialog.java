/*
 * Provides a Swing panel, hosted in its own JDialog, where the user enters a value for each report
 * parameter that does not use its default. showPrompts copies the parameters so that cancel can
 * restore them, then builds a tree with one node per editable parameter, nesting each under the
 * node named by its getUserText, and shows the dialog through Log2.invokeAndWait. The tree
 * selection listener commits the current editor before it lets the selection move, clears child
 * values when a parent value changed, and re-runs the report to fetch fresh prompts when a
 * dependent prompt's parent changed. onOk validates every value and disposes the dialog, while
 * cancel restores the copies; prompts, currentPrompt, the two editor fields, nodesByName and
 * valuesByName are the state these paths share.
 */
package com.inet.viewer;

import com.inet.viewer.messages.Messages;
import com.inet.tree.ItemCellRenderer;
import com.inet.ui.controls.TitledSeparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * PromptDialog is a dialog box that prompts the user to enter input for each of the prompts in a report.
 * The Parameter class is used to specify the type of input for each prompt.
 *
 * @see Parameter
 */
public class PromptDialog extends JPanel {

    /**
     * Copies taken in showPrompts before any editing; cancel moves them back into prompts and then
     * clears this field.
     */
    private Parameter[] originalPrompts;
    /**
     * The live parameter array that editors write into; reloadPrompts replaces its entries in
     * place with freshly fetched parameters.
     */
    private Parameter[] prompts;
    /**
     * The parameter whose editor is currently shown; updateInputPanel builds its editor from this,
     * and commits and custom values are stored into it.
     */
    private Parameter currentPrompt;
    private JDialog dialog;
    private Component parentComponent;
    private JTree promptTree;
    private JScrollPane listScrollPane = new JScrollPane();
    private JScrollPane inputScrollPane = new JScrollPane();
    private JPanel inputPanel = new JPanel();
    private JPanel descriptionPanel = new JPanel();
    private JLabel descriptionLabel = new JLabel();
    private JPanel editorContainer = new JPanel( new BorderLayout() );
    /**
     * Built-in editor for currentPrompt; updateInputPanel sets either this or componentEditor and
     * nulls the other, and callers branch on this one being null.
     */
    private ParameterEditor promptEditor;
    /**
     * Custom editor supplied by formComponentSource; used only while promptEditor is null, and its
     * value is stored without a commit step.
     */
    private CustomFunction componentEditor;

    /**
     * Outer empty border around the whole panel.
     */
    static final Insets dialogInsets = new Insets( 10, 10, 10, 10 );
    /**
     * Padding added around the tree's own border.
     */
    static final Insets inputInsets = new Insets( 2, 2, 2, 2 );

    /**
     * Bound to plain Enter, it clicks whichever button setDefaultButton last chose, so Enter moves
     * to the next prompt until the last row, where OK is the default.
     */
    private Action enterAction = new AbstractAction() {

        public void actionPerformed( ActionEvent ev ) {
            getDefaultButton().doClick();
        }
    };

    /**
     * Shared by the OK button and the menu-shortcut+Enter key, so both finish the dialog from any
     * row without stepping through the rest.
     */
    private Action ctrlEnterAction = new AbstractAction() {

        public void actionPerformed( ActionEvent ev ) {
            onOk();
        }
    };

    /**
     * Shared by the Cancel button, the Escape key and the window close handler, all of which end
     * in cancel().
     */
    private Action escapeAction = new AbstractAction() {

        public void actionPerformed( ActionEvent ev ) {
            cancel();
        }
    };

    /**
     * Icon-only action; the button label comes from the image, with no text set.
     */
    private Action nextAction = new AbstractAction( null, Log2.getImageIcon( "arrow_right_16.png" ) ) {

        public void actionPerformed( ActionEvent ev ) {
            selectNextRow();
        }
    };

    private Action previousAction = new AbstractAction( null, Log2.getImageIcon( "arrow_left_16.png" ) ) {

        public void actionPerformed( ActionEvent ev ) {
            selectPreviousRow();
        }
    };

    /**
     * Up and Down arrow bindings reuse the same row-stepping methods as the Previous and Next
     * buttons.
     */
    private Action upAction = new AbstractAction() {

        public void actionPerformed( ActionEvent ev ) {
            selectPreviousRow();
        }
    };

    private Action downAction = new AbstractAction() {

        public void actionPerformed( ActionEvent ev ) {
            selectNextRow();
        }
    };

    private JButton okButton = new JButton( ctrlEnterAction );
    private JButton cancelButton = new JButton( escapeAction );
    private JButton nextButton = new JButton( nextAction );
    private JButton previousButton = new JButton( previousAction );

    /**
     * Remembers the button last passed to setDefaultButton; enterAction reads this field rather
     * than the root pane, whose update is deferred.
     */
    private JButton defaultButton = okButton;
    /**
     * Set by cancel and reset at the start of each showPrompts run, so a reused instance reports
     * only its latest session.
     */
    private boolean cancelled;

    private TreeSelectionListener selectionListener = new TreeSelectionListener() {

        // Set when this listener reverts the selection after a failed commit, so that the nested
        // selection event it causes is skipped once instead of committing again.
        private boolean ignoreSelection = false;

        public void valueChanged( TreeSelectionEvent evt ) {
            if (ignoreSelection) {
                ignoreSelection = false;
                return;
            }
            // A null old path maps to row -1 through getRowForPath, which is the case right after
            // the first selection.
            TreePath oldSel = evt.getOldLeadSelectionPath();
            int oldRow = promptTree.getRowForPath( oldSel );

            // validate it before leaving
            if (promptEditor != null) {
                // commit returns null on success or an error message; on failure the selection is
                // forced back to the old row so the invalid value cannot be left behind.
                String errorMessage = promptEditor.commit();
                if (errorMessage != null) {
                    JOptionPane.showMessageDialog( PromptDialog.this, errorMessage, Messages.getMsg( "prompt.invalid_value" ), JOptionPane.ERROR_MESSAGE );
                    ignoreSelection = true;
                    promptTree.setSelectionRow( oldRow );
                    return;
                }
            } else {
                // This is a custom component editor
                currentPrompt.setValueObject( componentEditor.getValue() );
            }
            ignoreSelection = false;

            int[] selectedRows = promptTree.getSelectionRows();
            // Row is -1 when the selection is empty, which disables Previous and stops processing
            // at the check below.
            int row = selectedRows != null && selectedRows.length > 0 ? selectedRows[0] : -1;

            // With 3 rows, selecting row 2 disables Next and makes OK the default button; row 0
            // disables Previous and keeps Next as default.
            previousButton.setEnabled( row > 0 );
            nextButton.setEnabled( row < promptTree.getRowCount() - 1 );
            if (row >= promptTree.getRowCount() - 1) {
                setDefaultButton( okButton );
            } else {
                setDefaultButton( nextButton );
            }

            // Re-selecting the same row, such as after a revert, or clearing the selection leaves
            // the current editor in place.
            if (row == oldRow || row < 0) {
                return;
            } else {
                // we've successfully changed rows
                Parameter oldPrompt = null;
                DefaultMutableTreeNode oldNode = null;
                // save its value
                if (oldSel != null) {
                    // The prompt being left gets its children cleared if its value no longer
                    // matches the cached value in valuesByName.
                    oldNode = (DefaultMutableTreeNode) oldSel.getLastPathComponent();
                    oldPrompt = (Parameter) oldNode.getUserObject();
                    ParamValue value = oldPrompt.getCurrentValue();
                    refreshNodeValue( oldPrompt, value, oldNode );
                }

                // choose the new prompt
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) promptTree.getSelectionPath().getLastPathComponent();
                currentPrompt = (Parameter) node.getUserObject();

                // reload all the prompts if the value of the parent prompt has changed
                DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) nodesByName.get( currentPrompt.getUserText() );
                if (parentNode != null) {
                    Parameter parentPrompt = (Parameter) parentNode.getUserObject();
                    ParamValue oldParentValue = parentPrompt.getCurrentValue();
                    Object newParentValue = valuesByName.get( parentPrompt.getName() );
                    // A reload happens when the parent's value differs from the cached value (null
                    // and non-null count as different) or when no cached value exists yet, as on
                    // the first visit to this child.
                    if (oldParentValue != null && !oldParentValue.equals( newParentValue ) || oldParentValue == null
                        && newParentValue != null || !valuesByName.containsKey( parentPrompt.getName() )) {
                        // reloadPrompts relies on the current prompt being in the array, so an
                        // unknown prompt is logged and the selection change stops here.
                        if (indexOfPrompt( currentPrompt ) < 0) {
                            Log2.error( "Prompt not found: " + currentPrompt.getName() );
                            return;
                        }
                        // Re-runs the report; afterwards prompts holds new parameter objects
                        // carrying the old values.
                        reloadPrompts( currentPrompt );

                        // A new model is built only as a source of user objects; they are copied
                        // into the displayed tree's existing nodes so its structure and selection
                        // stay put, and copyUserObjects throws if the shape differs.
                        TreeModel oldTree = promptTree.getModel();
                        DefaultTreeModel newTree = buildTreeModel();
                        copyUserObjects( oldTree.getRoot(), newTree.getRoot(), oldTree, newTree );

                        // The selected node now holds a new parameter object, so currentPrompt
                        // must be read again from it.
                        node = (DefaultMutableTreeNode) promptTree.getSelectionPath().getLastPathComponent();
                        currentPrompt = (Parameter) node.getUserObject();
                        // Caching the parent's value here means the next visit to a child reloads
                        // only if the parent's value changes again.
                        valuesByName.put( parentPrompt.getName(), oldParentValue );
                        updateInputPanel();
                    }
                }
                if (oldPrompt != null) {
                    // Maps the prompt just left to the node that is actually displayed.
                    nodesByName.put( oldPrompt.getName(), oldNode );
                }
            }
            // Rebuilds the editor for whatever currentPrompt ended up as, including after a
            // reload.
            updateInputPanel();
        }
    };

    /**
     * Preferred size of the editor chosen by createInitialEditor; every later editor is given this
     * size, so switching prompts keeps the dialog from changing size.
     */
    private Dimension editorSize;
    /**
     * Maps a prompt name to its tree node; buildTreeModel clears and refills it, and
     * nestChildNodes uses it to find parents.
     */
    private Map nodesByName = new HashMap();
    /**
     * Maps a parent prompt name to the value it had when a reload was last triggered; it is
     * compared against current values to detect changes.
     */
    private Map valuesByName = new HashMap();
    /**
     * The report that reloadPrompts writes properties into and re-runs when dependent prompts
     * change.
     */
    private ReportDocument reportWriter;
    /**
     * Source of custom editor components; null means every prompt uses a built-in editor.
     */
    private ReportViewer formComponentSource;

    /**
     * Compare the new prompt value with the cached value, clearing all children if needed.
     */
    private void refreshNodeValue( Parameter oldPrompt, ParamValue oldValue, DefaultMutableTreeNode oldNode ) {
        // Unchanged means equals holds or both values are null; any other case clears every
        // descendant's value.
        Object newValue = valuesByName.get( oldPrompt.getName() );
        if (oldValue != null && !oldValue.equals( newValue ) || oldValue == null && newValue != null) {
            clearNodeValues( oldNode );
        }
    }

    /**
     * Recurses depth-first and resets the values of all descendants, but never the value of the
     * node passed in.
     */
    private void clearNodeValues( DefaultMutableTreeNode node ) {
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt( i );
            if (child.getChildCount() > 0) {
                clearNodeValues( child );
            }
            ( (Parameter) child.getUserObject() ).setValue( null );
        }
    }

    /**
     * Read-only prompts are written under positional names counted only among read-only ones, and
     * their name-based property is cleared; for example, read-only A, editable B and read-only C
     * become sproc0, promptB and sproc1. A missing value is written as "[]" for no-value prompts
     * and as "formula:null" otherwise.
     */
    static void writePromptProperties( ReportDocument doc, Parameter[] prompts ) {
        int nextProcPrompt = 0;
        for (int i = 0; i < prompts.length; i++) {
            String propName;
            if (prompts[i].readOnly) {
                propName = "sproc" + Integer.toString( nextProcPrompt );
                doc.setReportProperty( "prompt" + prompts[i].getName(), null );
                nextProcPrompt++;
            } else {
                propName = "prompt" + prompts[i].getName();
            }

            ParamValue value = prompts[i].getCurrentValue();
            if (value != null) {
                String formattedValue = value.formatValue();
                doc.setReportProperty( propName, "formula:" + formattedValue );
            } else {
                doc.setReportProperty( propName, prompts[i].noValue ? "[]" : "formula:null" );
            }
        }
    }

    /**
     * Repeats the numbering of writePromptProperties so the same property name comes back;
     * matching is by identity, and a prompt not in the array yields "".
     */
    private String findPropertyName(Parameter prompt) {
        int nextProcPrompt = 0;
        for (int i = 0; i < prompts.length; i++) {
            if (prompts[i].readOnly) {
                if (prompt == prompts[i]) {
                    return "sproc" + Integer.toString( nextProcPrompt );
                }
                nextProcPrompt++;
            } else if( prompt == prompts[i] ) {
                return "prompt" + prompts[i].getName();
            }
        }
        return "";
    }

    /**
     * Writes all current values, then clears the given prompt's property so the re-run report has
     * to ask for it. Only a prompt-required ReportException from getPageData updates the array:
     * new prompts are paired with old ones by position and take their values, except the given
     * prompt; any other outcome leaves prompts unchanged.
     */
    private void reloadPrompts( Parameter parent ) {
        // Re-run the report so that the prompts are fetched again
        writePromptProperties( reportWriter, prompts );
        reportWriter.setReportProperty( findPropertyName( parent ), null );

        try {
            reportWriter.getPageData( 1 );
        } catch (ReportException re) {
            if (re.isPromptRequired()) {
                // update our new prompts with their old values
                Parameter[] newPrompts = re.getPrompts();
                for( int i = 0; i < newPrompts.length; i++ ) {
                    Parameter newPrompt = newPrompts[i];
                    if (prompts[i] != parent) {
                        newPrompt.setValue( prompts[i].getCurrentValue() );
                    }
                    prompts[i] = newPrompt;
                }
            }
        }
    }

    /**
     * Identity search, since the selection listener holds the exact object from the array.
     */
    private int indexOfPrompt( Parameter prompt ) {
        for (int i = 0; i < prompts.length; i++) {
            if (prompts[i] == prompt) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks both models in parallel and throws at the first level where the child counts differ;
     * each old node gets the new node's user object, with children handled before their parent.
     */
    private void copyUserObjects( Object oldRoot, Object newRoot, TreeModel oldMod, TreeModel newMod ) {
        int count = oldMod.getChildCount( oldRoot );
        if (count != newMod.getChildCount( newRoot )) {
            throw new ReportException( "prompts came back different than expected!" );
        }
        for (int i = 0; i < count; i++) {
            DefaultMutableTreeNode oldChild = (DefaultMutableTreeNode) oldMod.getChild( oldRoot, i );
            DefaultMutableTreeNode newChild = (DefaultMutableTreeNode) newMod.getChild( newRoot, i );
            if (oldMod.getChildCount( oldChild ) > 0) {
                copyUserObjects( oldChild, newChild, oldMod, newMod );
            }
            oldChild.setUserObject( newChild.getUserObject() );
        }
    }

    /**
     * Builds a new array of Parameter copies through its copy constructor, so edits to the live
     * prompts do not reach these.
     */
    private static Parameter[] copyPrompts( Parameter[] prompts ) {
        Parameter[] cloned = new Parameter[prompts.length];
        for (int i = 0; i < prompts.length; i++) {
            Parameter p = prompts[i];
            cloned[i] = new Parameter( p );
        }
        return cloned;
    }

    /**
     * Shows all the prompts in a report and for each prompt lets you enter an input value.
     *
     * @param parent to center this dialog on.
     * @param prompts the prompts to be entered by the user.
     * @param reportWriter the report to re-run when dependent prompts change.
     */
    public void showPrompts( Component parent, Parameter[] prompts, ReportDocument reportWriter ) {
        // Same as the four-argument form with no custom editor source, so only built-in editors
        // are used.
        showPrompts( null, parent, prompts, reportWriter );
    }

    /**
     * Shows all the prompts in a report and for each prompt lets you enter an input value.
     *
     * @param parent2 the source of custom editor components, may be null.
     * @param parent to center this dialog on.
     * @param prompts2 the prompts to be entered by the user.
     * @param reportWriter2 the report to re-run when dependent prompts change.
     */
    public void showPrompts( ReportViewer parent2, final Component parent, final Parameter[] prompts2,
            final ReportDocument reportWriter2 ) {
        // These two fields are set on the calling thread; everything else is set on the event
        // thread inside the runnable.
        this.formComponentSource = parent2;
        this.reportWriter = reportWriter2;
        try {
            // Runs the setup on the event thread and waits until the runnable returns; both
            // checked exceptions are only logged.
            Log2.invokeAndWait( new Runnable() {
                public void run() {
                    try {
                        prompts = prompts2;
                        // The copy is taken before any editor exists, so cancel always restores
                        // the values as they were passed in.
                        originalPrompts = copyPrompts( prompts );
                        parentComponent = parent;

                        // make sure there is at least one prompt (the editable kind)
                        if (!hasEditablePrompt()) {
                            return;
                        }

                        initDialog();

                        cancelled = false; // for reusing the dialog
                        Dimension d = dialog.getSize();
                        d.height++;
                        dialog.setSize( d );
                        dialog.setVisible( true );
                    } catch (ReportException re) {
                        // A ReportException thrown during setup is logged and the dialog is not
                        // shown.
                        Log2.printStackTrace( re );
                    }
                }

                // True as soon as one prompt does not use its default; an empty array yields
                // false.
                private boolean hasEditablePrompt() {
                    for (int i = 0; i < prompts.length; i++) {
                        if (!prompts[i].usesDefault) {
                            return true;
                        }
                    }
                    return false;
                }
            } );
        } catch (InterruptedException e) {
            Log2.printStackTrace( e );
        } catch (InvocationTargetException e) {
            Log2.printStackTrace( e );
        }
    }

    /**
     * Returns whether the user cancelled this dialog without entering a full set of prompts.
     *
     * @return the flag.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Determines whether the prompt dialog box is open.
     *
     * @return True if the prompt dialog box is open.
     */
    public boolean isOpen() {
        // False before the first showPrompts call, because dialog is still null then.
        return dialog != null && dialog.isVisible();
    }

    /**
     * Clears nodesByName and adds a root-level node for each prompt that does not use its default,
     * in array order, then lets nestChildNodes move dependent nodes under their parents.
     */
    private DefaultTreeModel buildTreeModel() {
        nodesByName.clear();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        DefaultTreeModel treeModel = new DefaultTreeModel( root );
        for (int i = 0; i < prompts.length; i++) {
            if (!prompts[i].usesDefault) {
                DefaultMutableTreeNode node = new DefaultMutableTreeNode( prompts[i] );
                nodesByName.put( prompts[i].name, node );
                root.add( node );
            }
        }
        nestChildNodes( treeModel );
        return treeModel;
    }

    /**
     * Creates the dialog and adds all the GUI components.
     */
    private void initDialog() {
        // Clears components left from a previous showing, since the same panel instance may be
        // reused.
        removeAll(); // within our content pane for the dialog
        dialog = SwingUtil.createDialog( parentComponent, Messages.getMsg( "prompt.enter_prompts" ) );
        dialog.addWindowListener( new WindowAdapter() {

            @Override
            public void windowClosing( WindowEvent evt ) {
                cancel();
            }
        } );
        dialog.setResizable( true );
        dialog.getContentPane().add( this );
        setLayout( new GridBagLayout() );

        // set up the editable tree
        promptTree = new JTree();
        DefaultTreeModel treeModel = buildTreeModel();
        // The first top-level prompt becomes current; the hasEditablePrompt check guarantees the
        // root has at least one child.
        currentPrompt = (Parameter) ( (DefaultMutableTreeNode) treeModel
            .getChild( treeModel.getRoot(), 0 ) ).getUserObject();

        promptTree.setModel( treeModel );
        promptTree.setRootVisible( false );
        promptTree.setShowsRootHandles( true );
        TreeCellRenderer renderer = new ItemCellRenderer();
        Class cl = this.getClass();
        LoaderHolder loaderHolder = new LoaderHolder( cl.getClassLoader() );
        renderer = (TreeCellRenderer) loaderHolder.patch( renderer, promptTree.getCellRenderer() );
        promptTree.setCellRenderer( renderer );
        promptTree.addTreeSelectionListener( selectionListener );
        promptTree.setVisibleRowCount( 8 );
        // Expanding rows and selecting the first one is deferred to a later event-thread turn, and
        // the listener is detached meanwhile so this selection does not run commit and reload
        // logic.
        SwingUtilities.invokeLater( new Runnable() {

            public void run() {
                // temporarily remove the event listener so we don't clear out the prompted values
                promptTree.removeTreeSelectionListener( selectionListener );

                // expand all the prompts and select the first one
                for (int i = 0; i < promptTree.getRowCount(); i++) {
                    promptTree.expandRow( i );
                }

                promptTree.setSelectionRow( 0 );
                promptTree.addTreeSelectionListener( selectionListener );
            }
        } );

        // set up the editors for the popup panels for the specific row
        createInitialEditor();
        // The initial editor's preferred size becomes the fixed size used for all editors.
        editorSize = ( (JPanel) promptEditor ).getPreferredSize();

        listScrollPane = new JScrollPane( promptTree );
        // The tree's width is kept between 100 and 250 before 10 is added; for example, a
        // preferred width of 300 becomes 260 and one of 60 becomes 110.
        int preferredWidth = listScrollPane.getPreferredSize().width;
        if (preferredWidth < 100) {
            preferredWidth = 100;
        } else if (preferredWidth > 250) {
            preferredWidth = 250;
        }
        listScrollPane.setName( "PromptDialog.listScrollPane" );
        listScrollPane.setPreferredSize( new Dimension( preferredWidth + 10, 150 ) );
        int y = 0;

        JPanel dialogButtonPanel = new JPanel( new GridBagLayout() );

        nextButton.setName( "NextPrompt" );
        previousButton.setName( "PrevPrompt" );
        okButton.setText( Messages.getMsg( "ok" ) );
        okButton.setName( "promptDialog.OK" );
        cancelButton.setText( Messages.getMsg( "cancel" ) );
        JButton[] buttons = new JButton[] { nextButton, previousButton, okButton, cancelButton };
        // The array is reordered in place, and the buttons are laid out by array position; the
        // first slot alone gets horizontal weight, which pushes the others to the right.
        SwingUtil.sortButtons( buttons );
        // setting up the separator
        dialogButtonPanel.add( new TitledSeparator(), new GridBagConstraints( 0, y++, 4, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

        // setting up the buttons
        int x = 0;
        dialogButtonPanel.add( buttons[0], new GridBagConstraints( x++, y, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
        dialogButtonPanel.add( buttons[1], new GridBagConstraints( x++, y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
        dialogButtonPanel.add( buttons[2], new GridBagConstraints( x++, y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
        dialogButtonPanel.add( buttons[3], new GridBagConstraints( x++, y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 10, 10, 0, 0 ), 0, 0 ) );

        // with at most one prompt the OK button is the default button
        if (promptTree.getRowCount() <= 1) {
            setDefaultButton( okButton );
        } else {
            setDefaultButton( nextButton );
        }
        // Next is usable only when there is more than one row; Previous starts disabled because
        // row 0 is selected first.
        nextButton.setEnabled( promptTree.getRowCount() > 1 );
        previousButton.setEnabled( false );

        // Row counter restarts for the input panel: the editor container goes first, the
        // description panel below it.
        y = 1;
        descriptionPanel.setLayout( new GridBagLayout() );
        int z = 1;
        descriptionPanel.add( new TitledSeparator( Messages.getMsg( "description" ) ), new GridBagConstraints( 0, z++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        descriptionPanel.add( descriptionLabel, new GridBagConstraints( 0, z++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        EmptyBorder zeroBorder = new EmptyBorder( inputInsets );
        inputPanel.setLayout( new GridBagLayout() );
        inputPanel.setName( "PromptDialog.inputPanel" );
        inputPanel.add( editorContainer, new GridBagConstraints( 0, y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets( 0, 10, 0, 0 ), 0, 0 ) );
        inputPanel.add( descriptionPanel, new GridBagConstraints( 0, y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
        inputScrollPane.setViewportView( inputPanel );

        promptTree.setBorder( new CompoundBorder( zeroBorder, promptTree.getBorder() ) );
        setBorder( new CompoundBorder( new EmptyBorder( dialogInsets ), promptTree.getBorder() ) );

        JPanel aPanel = new JPanel();
        aPanel.setLayout( new BorderLayout() );
        inputScrollPane.setBorder( null );
        aPanel.add( listScrollPane, BorderLayout.WEST );
        aPanel.add( inputScrollPane, BorderLayout.CENTER );
        aPanel.add( dialogButtonPanel, BorderLayout.SOUTH );

        add( aPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // Measured once from the longest description at the editor's width; the label is hidden
        // when no prompt has a description.
        int descriptionHeight = computeDescriptionHeight( (int) editorSize.getWidth() );
        if (descriptionHeight <= 0) {
            descriptionLabel.setVisible( false );
        } else {
            descriptionLabel.setPreferredSize( new Dimension( (int) editorSize.getWidth(), descriptionHeight ) );
        }
        Dimension descriptionSize = descriptionPanel.getPreferredSize();
        // Width is the larger of the description and the editor plus 20; height is the sum of both
        // plus 20.
        inputScrollPane.setPreferredSize( new Dimension( Math.max( descriptionSize.width, editorSize.width + 20 ),
            descriptionSize.height + editorSize.height + 20 ) );

        KeyStroke enter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
        KeyStroke ctrlEnter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, Log2.getMenuShortcutKeyMask() );
        KeyStroke escape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        KeyStroke upArrow = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );
        KeyStroke downArrow = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );
        // Bindings in this map fire while focus is anywhere inside the panel, but the focused
        // component's own bindings are processed first, so an editor that consumes Enter or the
        // arrow keys keeps them.
        InputMap im = this.getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        im.put( enter, "enter" );
        im.put( ctrlEnter, "ctrlEnter" );
        im.put( escape, "escape" );
        im.put( upArrow, "up" );
        im.put( downArrow, "down" );
        this.getActionMap().put( "enter", enterAction );
        this.getActionMap().put( "ctrlEnter", ctrlEnterAction );
        this.getActionMap().put( "escape", escapeAction );
        this.getActionMap().put( "up", upAction );
        this.getActionMap().put( "down", downAction );

        // Replaces the initial editor with the one for currentPrompt before pack, so the packed
        // size still comes from the sizes set above.
        updateInputPanel();
        dialog.pack();

        dialog.setLocationRelativeTo( parentComponent );
    }

    /**
     * Root children are copied into a list first because removing nodes while indexing the root
     * would shift the indexes. Each node whose prompt names a parent is moved under that parent's
     * node; when nothing moves, the indents are set to zero so the tree reads as a flat list.
     */
    private void nestChildNodes( DefaultTreeModel treeModel ) {
        // look over each root-level tree node to see if it should be a child of another node
        boolean hasChildNodes = false;
        Object root = treeModel.getRoot();
        int count = treeModel.getChildCount( root );
        List childList = new ArrayList();
        for (int i = 0; i < count; i++) {
            childList.add( treeModel.getChild( root, i ) );
        }
        for (int i = 0; i < childList.size(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) childList.get( i );
            String parentName = ( (Parameter) node.getUserObject() ).getUserText();
            if (parentName != null) {
                DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) nodesByName.get( parentName );
                treeModel.removeNodeFromParent( node );
                parentNode.add( node );
                hasChildNodes = true;
            }
        }
        if (!hasChildNodes) {
            ( (BasicTreeUI) promptTree.getUI() ).setLeftChildIndent( 0 );
            ( (BasicTreeUI) promptTree.getUI() ).setRightChildIndent( 0 );
        }
    }

    /**
     * A custom component wins whenever formComponentSource finds a function for the prompt's name
     * and type; otherwise a built-in editor is created for currentPrompt.
     */
    private void updateInputPanel() {
        editorContainer.removeAll();
        if (formComponentSource != null && formComponentSource.findFunction( currentPrompt.getName(), currentPrompt.type ) != null) {
            promptEditor = null;
            componentEditor = formComponentSource.findFunction( currentPrompt.getName(), currentPrompt.type );
            Component editorComponent = componentEditor.getComponent();
            if (editorComponent instanceof JComponent) {
                ( (JComponent) editorComponent ).setPreferredSize( editorSize );
            }
            editorContainer.add( editorComponent, BorderLayout.NORTH );
        } else {
            componentEditor = null;
            promptEditor = SwingUtil.createParameterEditor( dialog, currentPrompt );
            ( (JPanel) promptEditor ).setPreferredSize( editorSize );
            // InputPanel editors sit at the top of the container; other editors fill the center.
            String position = promptEditor instanceof InputPanel ? BorderLayout.NORTH : BorderLayout.CENTER;
            editorContainer.add( (JPanel) promptEditor, position );
        }

        // take the description of the highlighted prompt and put it in a label at the bottom of the dialog
        descriptionPanel.setVisible( currentPrompt.getDescription().length() > 0 );
        if (currentPrompt.getDescription().length() > 0) {
            String description = currentPrompt.getDescription();
            descriptionLabel.setText( description );
            if (promptEditor != null) {
                // The built-in editor is shrunk by the description height, but not below the
                // list's height less that description and 10; for example, a 100-high editor with
                // a 40-high description and a 150-high list becomes 60, and since 60+40 is below
                // 150 it becomes 100.
                Dimension maxEditorSize = (Dimension) editorSize.clone();
                int descHeight = descriptionPanel.getPreferredSize().height;
                maxEditorSize.height -= descHeight;
                int listScrollHeight = listScrollPane.getPreferredSize().height;
                if (maxEditorSize.height + descHeight < listScrollHeight) {
                    maxEditorSize.height = listScrollHeight - descHeight - 10;
                }
                ( (JPanel) promptEditor ).setPreferredSize( maxEditorSize );
            }
        }
        editorContainer.revalidate();
        repaint();
    }

    /**
     * Procedure called when the OK Button is clicked.
     */
    void onOk() {
        // The editor still open on screen is committed first, because its value is only stored
        // when the selection changes or here.
        if (promptEditor != null) {
            String errorMessage = promptEditor.commit();
            if (errorMessage != null) {
                JOptionPane.showMessageDialog( this, errorMessage, Messages.getMsg( "prompt.invalid_value" ), JOptionPane.ERROR_MESSAGE );
                return;
            }
        } else {
            // A failing custom editor shows the error and stores null, then validation continues.
            try {
                Object value = componentEditor.getValue();
                currentPrompt.setValueObject( value );
            } catch (Throwable t) {
                ErrorDialog.show( this, t );
                currentPrompt.setValueObject( null );
            }
        }

        // The prompt on screen may have changed, so its dependent children are cleared if needed,
        // the same way as when the row is left.
        DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) promptTree.getLeadSelectionPath()
            .getLastPathComponent();
        Parameter prompt = (Parameter) dmtn.getUserObject();
        ParamValue value = prompt.getCurrentValue();
        refreshNodeValue( prompt, value, dmtn );

        // check each prompt for a valid value
        int ignoredPrompts = 0;
        if (prompts != null) {
            for (int i = 0; i < prompts.length; i++) {
                if (!prompts[i].usesDefault) {
                    if (!prompts[i].accepts( prompts[i].currentValue )) {
                        JOptionPane.showMessageDialog( this,
                            Messages.getMsg( "prompt.isnt_within_limits" ) + prompts[i].describeRange(),
                            Messages.getMsg( "prompt.invalid_value" ), JOptionPane.ERROR_MESSAGE );

                        // adjust for the ignored prompt that isn't part of the list
                        promptTree.setSelectionRow( i - ignoredPrompts );
                        return;
                    }
                } else {
                    ignoredPrompts++;
                }
            }
        }
        // Disposal happens only after every editable prompt passed accepts; prompts keeps the
        // entered values.
        removeComponentListeners();
        dialog.dispose();
    }

    /**
     * Scores each editable prompt with bit flags so a higher flag always outranks any mix of lower
     * ones: date or datetime range 16, no-value 8, range 4, single 2, datetime 1. For example, a
     * datetime range scores 21 and beats a single no-value prompt at 10. Ties keep the earlier
     * prompt because the comparison is strict.
     */
    private void createInitialEditor() {
        // create a prompt panel initial component based on the prompt with the highest priority
        int highPriority = 0;
        int priorityPrompt = 0;
        for (int i = 0; i < prompts.length; i++) {
            if (!prompts[i].usesDefault) {
                int promptPriority = 0;
                if (prompts[i].isRange()
                    && ( prompts[i].getType() == Parameter.DATETIME || prompts[i].getType() == Parameter.DATE )) {
                    promptPriority |= 1 << 4;
                }

                if (prompts[i].isNoValue()) {
                    promptPriority |= 1 << 3;
                }

                if (prompts[i].isRange()) {
                    promptPriority |= 1 << 2;
                }

                if (prompts[i].isSingle()) {
                    promptPriority |= 1 << 1;
                }

                if (prompts[i].getType() == Parameter.DATETIME) {
                    promptPriority |= 1;
                }

                if (highPriority < promptPriority) {
                    highPriority = promptPriority;
                    priorityPrompt = i;
                }
            }
        }
        promptEditor = SwingUtil.createParameterEditor( dialog, prompts[priorityPrompt] );
        // This editor exists only to set editorSize; initDialog replaces it through
        // updateInputPanel before the dialog is packed.
        editorContainer.add( promptEditor.getPanel() );
    }

    /**
     * Determine the height you'd need to paint the longest description of the prompts in this dialog.
     */
    private int computeDescriptionHeight( int maxWidth ) {
        // find the longest description using the string length as a quick estimate
        String longestDescription = "";
        for (int i = 0; i < prompts.length; i++) {
            if (!prompts[i].usesDefault && prompts[i].getDescription() != null) {
                if (longestDescription.length() < prompts[i].getDescription().length()) {
                    longestDescription = prompts[i].getDescription();
                }
            }
        }

        JLabel fakeDescriptionLabel = new JLabel();
        fakeDescriptionLabel.setText( "<html><div style='" + "width=" + maxWidth + "' " + "width='" + maxWidth + "'>" + longestDescription
            + "</div></html>" );
        Dimension fakeDescriptionSize = fakeDescriptionLabel.getUI().getPreferredSize( fakeDescriptionLabel );

        if (longestDescription.length() <= 0) {
            return 0;
        } else {
            fakeDescriptionLabel.setText( "" );
            return fakeDescriptionSize.height;
        }
    }

    /**
     * Puts back the copies taken in showPrompts, so edits made in the dialog are dropped;
     * isCancelled then returns true.
     */
    private void cancel() {
        cancelled = true;
        prompts = originalPrompts;
        originalPrompts = null;
        removeComponentListeners();
        dialog.dispose();
    }

    // removes all component listeners from the dialog
    private void removeComponentListeners() {
        // Listeners are collected into an array first, so removing them does not disturb the
        // iteration.
        ComponentListener[] listenerList = dialog.getComponentListeners();
        for (int i = 0; i < listenerList.length; i++) {
            dialog.removeComponentListener( listenerList[i] );
        }
    }

    /**
     * Moves the selection up one row and scrolls it into view; the selection listener then commits
     * the current editor and may move the selection back.
     */
    private void selectPreviousRow() {
        int[] rows = promptTree.getSelectionRows();
        if (rows != null && rows.length > 0) {
            int row = rows[0];
            if (row > 0) {
                row--;
                promptTree.setSelectionRow( row );
                promptTree.scrollRowToVisible( row );
            }
        }
    }

    /**
     * Moves the selection down one row and scrolls it into view; on the last row nothing happens,
     * and with no selection nothing happens either.
     */
    private void selectNextRow() {
        int[] rows = promptTree.getSelectionRows();
        if (rows != null && rows.length > 0) {
            int row = rows[0];
            if (row < promptTree.getRowCount() - 1) {
                row++;
                promptTree.setSelectionRow( row );
                promptTree.scrollRowToVisible( row );
            }
        }
    }

    /**
     * Sets the button that requests focus when the PromptDialog is being shown.
     *
     * @param button the button that should have the initial focus and will be clicked when Enter is hit.
     */
    public void setDefaultButton( final JButton button ) {
        // The root pane changes run later on the event thread, while the field below updates at
        // once, so getDefaultButton reflects the new button before the root pane does.
        SwingUtilities.invokeLater( new Runnable() {

            public void run() {
                // The button is stored under both client property keys and also set as the root
                // pane's default, then asked for focus.
                getRootPane().putClientProperty( "initialDefaultButton", button );
                getRootPane().putClientProperty( "temporaryDefaultButton", button );
                getRootPane().setDefaultButton( button );
                button.requestFocusInWindow();
            }
        } );
        defaultButton = button;
    }

    /**
     * Gets the button that focus should return to when the dialog is shown.
     *
     * @return button the button that should have the initial focus
     */
    public JButton getDefaultButton() {
        return defaultButton;
    }
}
