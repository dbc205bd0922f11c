/*
 * Builds a Swing panel that shows configurations in three scope tables and lets the user create,
 * duplicate, delete, activate, import and export them through ConfigurationManager.
 * fillConfigLists sorts configurations by scope into the three DragDropList tables. A shared
 * selection listener clears the other tables when one gains a selection and re-evaluates which
 * toolbar buttons are enabled. Plain toolbar buttons are handled in actionPerformed, while each
 * popup button carries one CreateConfigurationAction per scope that is readable and writeable, and
 * that action imports, creates or duplicates into its scope. After each change reloadTable
 * notifies the table models and fires a reloadConfigTable property change on the panel; setParent
 * must be called before Escape or the close button are used, since both dispose the parent dialog.
 */
package com.inet.swing.configuration.view;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.help.swing.HelpManager;
import com.inet.swing.LaF;
import com.inet.swing.SwingFunctions;
import com.inet.swing.configuration.icons.ConfigIcons;
import com.inet.swing.configuration.util.ConfigUtils;
import com.inet.swing.configuration.util.GUIUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * This class is the gui to manage the configuration
 * <ul>
 * <li>Create temporary config as a copy from selected one or an empty one</li>
 * <li>Create user config as a copy from selected one or an empty one</li>
 * <li>Activate the selected configuration</li>
 * <li>Delete configuration</li>
 * <li>Export config to File</li>
 * <li>Import configuration from File</li>
 * </ul>
 */
public class ConfigEditPanel extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;

    /**
     * One table per scope: fillConfigLists puts scope 1 into listSystem, scope 2 into listUser and
     * scope 4 into listTemp, the same values passed to their constructors.
     */
    private DragDropList listSystem;
    private DragDropList listUser;
    private DragDropList listTemp;

    /**
     * Popup buttons; createToolbarRow gives each its own per-scope CreateConfigurationAction
     * entries, and those actions compare their invoker against these fields to decide what to do.
     */
    private PopupButton btnNew = new PopupButton(ConfigIcons.getIcon("config_new_16.png"));
    private PopupButton btnDuplicate = new PopupButton(ConfigIcons.getIcon("config_duplicate_16.png"));
    private PopupButton btnImport = new PopupButton(ConfigIcons.getIcon("config_import_16.png"));
    /**
     * Plain buttons handled by this panel's actionPerformed, which tells them apart by event
     * source.
     */
    private JButton btnDelete = LaF.BUTTONFACTORY.createPlainButton(ConfigIcons.getIcon("config_delete_16.png"));
    private JButton btnActivate = LaF.BUTTONFACTORY.createPlainButton(ConfigIcons.getIcon("config_activate_16.png"));
    private JButton btnExport = LaF.BUTTONFACTORY.createPlainButton(ConfigIcons.getIcon("config_export_16.png"));

    /**
     * Close button; setParent also makes it the dialog's default button.
     */
    private JButton btnFinish = LaF.BUTTONFACTORY.createPlainButton(GUIUtils.MSG.getMsg("close")); //$NON-NLS-1$
    private JButton btnHelp = LaF.BUTTONFACTORY.createPlainButton(GUIUtils.MSG.getMsg("help")); //$NON-NLS-1$

    /**
     * Shared by all three selection models so that it can clear the selection of the tables other
     * than the one that changed.
     */
    private ListSelectionListener listSelectionListener = new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events while the user is still dragging the selection are skipped; only
            // the final event updates state.
            if (e.getValueIsAdjusting()) {
                return;
            }

            // Buttons are refreshed before the early return below, so a table losing its selection
            // also updates the selection-dependent buttons.
            checkButtonsActive();

            Object source = e.getSource();

            if (source instanceof ListSelectionModel) {
                ListSelectionModel lsModel = (ListSelectionModel)source;

                // An empty selection means this event came from a cleared table, including the
                // clears done just below, so nothing else is cleared; this stops the clearing from
                // cascading back and forth.
                if (lsModel.getMinSelectionIndex() == -1) {
                    return;
                }

                // Clears every table except the one whose model fired, so only the table just
                // clicked keeps a selection.
                checkSelectionAndClearIfNeccessary(listSystem.getTable().getSelectionModel(), lsModel);
                checkSelectionAndClearIfNeccessary(listUser.getTable().getSelectionModel(), lsModel);
                checkSelectionAndClearIfNeccessary(listTemp.getTable().getSelectionModel(), lsModel);
            }
        }

        private void checkSelectionAndClearIfNeccessary(ListSelectionModel model, ListSelectionModel source) {
            if (!model.equals(source)) {
                model.clearSelection();
            }
        }
    };

    /**
     * Registered in bind for the ConfigurationChanges property of each table, so any change a
     * table reports triggers reloadTable.
     */
    private PropertyChangeListener pcl = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            reloadTable();
        }
    };

    /**
     * Dialog hosting this panel; set through setParent, used as owner of the confirm and error
     * dialogs, and disposed by Escape and the close button.
     */
    private JDialog parentWindow;
    /**
     * Status label in the bottom row that shows short messages after export and import.
     */
    private ToastLabel lblToast;

    /**
     * Construct a ConfigEditPanel
     */
    public ConfigEditPanel() {
        // Created first because createExitButtonRow adds this label to the button row.
        lblToast = new ToastLabel();
        setLayout(new BorderLayout());

        // The int given to each table matches the scope values used by fillConfigLists and
        // createScopeActions.
        listSystem = new DragDropList(1, true);
        listUser = new DragDropList(2, true);
        listTemp = new DragDropList(4, true);

        listSystem.setName("DragDropList.System");
        listUser.setName("DragDropList.User");
        listTemp.setName("DragDropList.temp");

        btnNew.setToolTipText(GUIUtils.MSG.getMsg("config.edit.create.tooltip")); //$NON-NLS-1$
        btnDuplicate.setToolTipText(GUIUtils.MSG.getMsg("config.edit.copy.tooltip")); //$NON-NLS-1$
        btnExport.setToolTipText(GUIUtils.MSG.getMsg("config.edit.export.tooltip")); //$NON-NLS-1$
        btnImport.setToolTipText(GUIUtils.MSG.getMsg("config.edit.import.tooltip")); //$NON-NLS-1$
        btnDelete.setToolTipText(GUIUtils.MSG.getMsg("config.edit.delete.tooltip")); //$NON-NLS-1$
        btnActivate.setToolTipText(GUIUtils.MSG.getMsg("config.edit.activate.tooltip")); //$NON-NLS-1$

        // createToolbarRow must run before checkButtonsActive, because it installs the popup
        // actions that hasPopupActions tests; bind needs the tables, which exist by now.
        add(createToolbarRow(), BorderLayout.NORTH);
        add(createContentRow(), BorderLayout.CENTER);
        add(createExitButtonRow(), BorderLayout.SOUTH);
        bind();
        // Sets the initial enabled state of the selection-dependent buttons.
        checkButtonsActive();
    }

    /**
     * Set the parent Window. Necessary to dismiss the dialog after pressing escape or the finish button.
     * @param parentWindow the window
     */
    public void setParent(JDialog parentWindow) {
        this.parentWindow = parentWindow;
        // With btnFinish as default button, Enter in the dialog closes it through actionPerformed.
        this.parentWindow.getRootPane().setDefaultButton(btnFinish);
    }

    /**
     * Bind all actions and listeners.
     */
    private void bind() {
        // All three selection models get the same listener so it can clear the others.
        listSystem.getTable().getSelectionModel().addListSelectionListener(listSelectionListener);
        listUser.getTable().getSelectionModel().addListSelectionListener(listSelectionListener);
        listTemp.getTable().getSelectionModel().addListSelectionListener(listSelectionListener);
        // Only the ConfigurationChanges property is observed; other property changes of the tables
        // do not reload.
        listSystem.addPropertyChangeListener("ConfigurationChanges", pcl);
        listUser.addPropertyChangeListener("ConfigurationChanges", pcl);
        listTemp.addPropertyChangeListener("ConfigurationChanges", pcl);

        // ESCAPE Action
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape"); //$NON-NLS-1$

        // WHEN_IN_FOCUSED_WINDOW lets Escape work wherever focus is inside the dialog; this
        // disposes parentWindow directly, without the closeDialog property change the close button
        // fires.
        getActionMap().put("escape", new AbstractAction() { //$NON-NLS-1$
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                parentWindow.dispose();
            }
        });

        // F1 Action
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "help"); //$NON-NLS-1$

        // F1 opens the same help topic as the Help button.
        getActionMap().put("help", new AbstractAction() { //$NON-NLS-1$
            @Override
            public void actionPerformed(ActionEvent e) {
                HelpManager.showHelp("manage-configurations", parentWindow);
            }
        });
    }

    /** reload table */
    private void reloadTable() {
        // Old and new values differ, so the reloadConfigTable event is always delivered to outside
        // listeners; then each table model reports a full data change so its table repaints.
        firePropertyChange("reloadConfigTable", false, true);
        listSystem.getModel().fireTableDataChanged();
        listUser.getModel().fireTableDataChanged();
        listTemp.getModel().fireTableDataChanged();
    }

    /**
     * This method will return the Configuration that is selected
     * @return the selected Configuration object
     */
    public Configuration getSelectedConfiguration() {
        // Column 0 of each table holds the Configuration object added by fillConfigLists.
        Object selectedTemp = getItemFromTable(listTemp.getTable(), 0);
        Object selectedUser = getItemFromTable(listUser.getTable(), 0);
        Object selectedSystem = getItemFromTable(listSystem.getTable(), 0);

        // If more than one table has a selection, temp wins over user and user over system; the
        // selection listener normally leaves only one.
        if (selectedTemp != null && selectedTemp instanceof Configuration) {
            return (Configuration)selectedTemp;
        } else if (selectedUser != null && selectedUser instanceof Configuration) {
            return (Configuration)selectedUser;
        } else if (selectedSystem != null && selectedSystem instanceof Configuration) {
            return (Configuration)selectedSystem;
        }
        // Null when no table has a selected row or the selected cell is not a Configuration.
        return null;
    }

    /**
     * Get an Object from an table column at current selected row
     * @param table table to get the item from
     * @param col column index
     * @return the value as Object
     */
    private Object getItemFromTable(JTable table, int col) {
        // getSelectedRow is -1 when nothing is selected, which yields null.
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0) {
            return table.getModel().getValueAt(selectedRow, col);
        }
        return null;
    }

    /**
     * Check current selected item is the active config.
     * And disable/enable certain buttons.
     */
    private void checkButtonsActive() {
        Configuration selectedConfiguration = getSelectedConfiguration();

        if (selectedConfiguration != null) {
            // Activate is disabled when the selection equals the manager's current configuration.
            boolean active = ConfigurationManager.getInstance().getCurrent().equals(selectedConfiguration);
            btnActivate.setEnabled(!active);
            // Delete needs a writeable scope, duplicate needs at least one popup target plus a
            // readable source scope, and export only needs a selection.
            btnDelete.setEnabled(ConfigurationManager.isWriteable(selectedConfiguration.getScope()));
            btnDuplicate.setEnabled(btnDuplicate.hasPopupActions()
                    && ConfigurationManager.isReadable(selectedConfiguration.getScope()));
            btnExport.setEnabled(true);
        } else {
            btnActivate.setEnabled(false);
            btnDelete.setEnabled(false);
            btnDuplicate.setEnabled(false);
            btnExport.setEnabled(false);
        }
    }

    /**
     * This method will setup configurations by scope into the lists.
     *
     * @param configs list of Configurations to group in lists
     */
    public void fillConfigLists(List<Configuration> configs) {
        // All tables are emptied first, so repeated calls replace the content rather than append
        // to it.
        listSystem.removeTableContent();
        listUser.removeTableContent();
        listTemp.removeTableContent();
        for (Configuration configuration : configs) {
            // Example: configurations with scopes 2, 4 and 2 give two rows in listUser and one in
            // listTemp; any other scope value matches no case and is skipped.
            switch (configuration.getScope()) {
                case 1: {
                    listSystem.getModel().addRow(new Object[] {configuration});
                    listSystem.getModel().fireTableDataChanged();
                    break;
                }
                case 2: {
                    listUser.getModel().addRow(new Object[] {configuration});
                    listUser.getModel().fireTableDataChanged();
                    break;
                }
                case 4: {
                    listTemp.getModel().addRow(new Object[] {configuration});
                    listTemp.getModel().fireTableDataChanged();
                    break;
                }
            }
        }
        // Refreshes the buttons to match whatever selection remains after the rebuild.
        checkButtonsActive();
    }

    /**
     * Create the lower buttons row
     *
     * @return the lower button row panel
     */
    private JComponent createExitButtonRow() {
        JPanel pnlButtonbar = new JPanel();
        pnlButtonbar.setBorder(
                BorderFactory.createCompoundBorder(LaF.getBorder(1), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        // Column 0 fills the spare width and holds the toast label; columns 1 and 2 hold the two
        // buttons at their preferred width.
        TableLayout mgr = new TableLayout(new double[][] {{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED},
                {TableLayout.PREFERRED}});

        mgr.setHGap(10);
        mgr.setVGap(10);
        pnlButtonbar.setLayout(mgr);

        btnHelp.setName("inet.lib.help");
        btnHelp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                HelpManager.showHelp("manage-configurations", parentWindow);
            }
        });

        btnFinish.setName("inet.lib.ok");
        // Close goes through actionPerformed, which fires closeDialog before disposing the dialog.
        btnFinish.addActionListener(this);

        pnlButtonbar.add(lblToast, "0,0"); //$NON-NLS-1$

        ArrayList<JButton> buttonsForI18N = new ArrayList<>();
        buttonsForI18N.add(btnFinish);
        buttonsForI18N.add(btnHelp);
        JButton[] buttonsI18N = buttonsForI18N.toArray(new JButton[buttonsForI18N.size()]);
        // sortButtons decides the order of close and help; the loop then puts the i-th button into
        // column i + 1.
        SwingFunctions.sortButtons(buttonsI18N);
        for (int i = 0; i < buttonsI18N.length; i++) {
            pnlButtonbar.add(buttonsI18N[i], (i + 1) + ",0"); //$NON-NLS-1$
        }

        return pnlButtonbar;
    }

    /**
     * Create the content
     *
     * @return the content panel
     */
    private JComponent createContentRow() {
        JPanel pnlContent = new JPanel();
        pnlContent.setOpaque(true);
        Color background = pnlContent.getBackground();
        // Fallback so GUIUtils.getBackgroundColor always gets a non-null base colour.
        if (background == null) {
            background = new JDialog().getBackground();
        }
        pnlContent.setBackground(GUIUtils.getBackgroundColor(0, background));
        ArrayList<JLabel> compList = new ArrayList<>();
        // Three PREFERRED rows for the tables and a FILL row for a spacer panel that takes the
        // leftover height.
        pnlContent.setLayout(new TableLayout(new double[][] {{TableLayout.FILL}, // Columns
                {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL}})); // Rows

        // A table is shown only if its scope is readable; its scope label joins compList so
        // formatLabels can format all shown labels together.
        if (ConfigurationManager.isReadable(1)) {
            pnlContent.add(listSystem, "0,0"); //$NON-NLS-1$
            compList.add(listSystem.getScopeLabel());
        }
        if (ConfigurationManager.isReadable(2)) {
            pnlContent.add(listUser, "0,1"); //$NON-NLS-1$
            compList.add(listUser.getScopeLabel());
        }
        if (ConfigurationManager.isReadable(4)) {
            pnlContent.add(listTemp, "0,2"); //$NON-NLS-1$
            pnlContent.add(new JPanel(), "0,3"); //$NON-NLS-1$
            compList.add(listTemp.getScopeLabel());
        } else {
            // Without the temp table the spacer goes into row 2 and row 3 stays empty.
            pnlContent.add(new JPanel(), "0,2"); //$NON-NLS-1$
        }

        GUIUtils.formatLabels(compList);
        // The whole content scrolls when the tables need more height than is available.
        JScrollPane scollPanel = GUIUtils.createScollPanel(pnlContent);

        return scollPanel;
    }

    /**
     * Create the toolbar row
     *
     * @return the Toolbar
     */
    private JComponent createToolbarRow() {
        JPanel pnlToolbar = new JPanel();
        pnlToolbar.setBorder(
                BorderFactory.createCompoundBorder(LaF.getBorder(2), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        // Column 4 is FILL and pushes import and export to the right edge, apart from the four
        // editing buttons in columns 0 to 3.
        TableLayout mgr = new TableLayout(new double[][] {
                {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
                    TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED},
                {TableLayout.PREFERRED}});
        mgr.setHGap(10);
        mgr.setVGap(10);
        pnlToolbar.setLayout(mgr);

        btnNew.setName("ConfigSelectionPanel_btnNew"); //$NON-NLS-1$
        // Each popup button gets its own action instances bound to it as invoker, so the same
        // action class can create, duplicate or import.
        List<AbstractAction> createNewActions = createScopeActions(btnNew);
        btnNew.addPopupActions(createNewActions);
        // A popup button stays disabled when no scope is both readable and writeable.
        btnNew.setEnabled(createNewActions.size() > 0);

        btnDuplicate.setName("ConfigSelectionPanel_btnDuplicate"); //$NON-NLS-1$
        List<AbstractAction> createDuplicateActions = createScopeActions(btnDuplicate);
        btnDuplicate.addPopupActions(createDuplicateActions);
        // For duplicate this state is later replaced by checkButtonsActive, which also requires a
        // selection.
        btnDuplicate.setEnabled(createDuplicateActions.size() > 0);

        btnDelete.setName("ConfigSelectionPanel_btnDelete"); //$NON-NLS-1$
        btnDelete.addActionListener(this);

        btnActivate.setName("ConfigSelectionPanel_btnActivate"); //$NON-NLS-1$
        btnActivate.addActionListener(this);

        btnImport.setName("ConfigSelectionPanel_btnImport"); //$NON-NLS-1$
        List<AbstractAction> createImportActions = createScopeActions(btnImport);
        btnImport.addPopupActions(createImportActions);
        btnImport.setEnabled(createImportActions.size() > 0);

        btnExport.setName("ConfigEditPanel_btnExport"); //$NON-NLS-1$
        btnExport.addActionListener(this);

        pnlToolbar.add(btnNew, "0,0"); //$NON-NLS-1$
        pnlToolbar.add(btnDuplicate, "1,0"); //$NON-NLS-1$
        pnlToolbar.add(btnDelete, "2,0"); //$NON-NLS-1$
        pnlToolbar.add(btnActivate, "3,0"); //$NON-NLS-1$

        pnlToolbar.add(btnImport, "5,0"); //$NON-NLS-1$
        pnlToolbar.add(btnExport, "6,0"); //$NON-NLS-1$

        return pnlToolbar;
    }

    /**
     * Create a list of add popup button actions for the given scopes.
     *
     * @param invoker Button the action will belong to
     * @return the list of available actions
     */
    private List<AbstractAction> createScopeActions(Object invoker) {
        // Adds one action per scope that is both readable and writeable, in the order 1, 2, 4; the
        // list is empty if none qualifies.
        List<AbstractAction> actions = new ArrayList<>();
        if (ConfigurationManager.isReadable(1)
                && ConfigurationManager.isWriteable(1)) {
            actions.add(new CreateConfigurationAction(1, invoker,
                    ConfigIcons.getIcon("config_system_16.png"))); //$NON-NLS-1$
        }
        if (ConfigurationManager.isReadable(2)
                && ConfigurationManager.isWriteable(2)) {
            actions.add(new CreateConfigurationAction(2, invoker,
                    ConfigIcons.getIcon("config_user_16.png"))); //$NON-NLS-1$
        }
        if (ConfigurationManager.isReadable(4)
                && ConfigurationManager.isWriteable(4)) {
            actions.add(new CreateConfigurationAction(4, invoker,
                    ConfigIcons.getIcon("config_temp_16.png"))); //$NON-NLS-1$
        }

        return actions;
    }

    /**
     * Perform all UI actions
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        // The event source picks the branch; it is one of the buttons this listener was added to.
        if (source.equals(btnDelete)) {
            Configuration selectedConfiguration = getSelectedConfiguration();

            if (selectedConfiguration != null) {
                int selectedRow;

                String messageTitle = GUIUtils.MSG.getMsg("config.edit.delete.title");
                String messageText = GUIUtils.MSG.getMsg("config.edit.delete.message",
                        new Object[] {selectedConfiguration.getName()});

                // Deleting the current configuration uses a separate title and message, both with
                // the configuration name filled in.
                if (selectedConfiguration.equals(ConfigurationManager.getInstance().getCurrent())) {
                    messageTitle = GUIUtils.MSG.getMsg("config.edit.deleteActive.title");
                    messageText = GUIUtils.MSG.getMsg("config.edit.deleteActive.message",
                            new Object[] {selectedConfiguration.getName()});
                }

                // Only YES proceeds; any other answer leaves tables and manager unchanged.
                if (LaF.DIALOGFACTORY.showConfirmDialog(parentWindow, messageText, messageTitle,
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    // The selected row is removed from whichever table has one before the manager
                    // deletes the configuration.
                    selectedRow = listTemp.getTable().getSelectedRow();
                    if (selectedRow != -1) {
                        listTemp.getModel().removeRow(selectedRow);
                    }
                    selectedRow = listSystem.getTable().getSelectedRow();
                    if (selectedRow != -1) {
                        listSystem.getModel().removeRow(selectedRow);
                    }
                    selectedRow = listUser.getTable().getSelectedRow();
                    if (selectedRow != -1) {
                        listUser.getModel().removeRow(selectedRow);
                    }

                    ConfigurationManager.getInstance().delete(selectedConfiguration);
                    reloadTable();
                }
            }

        } else if (source.equals(btnActivate)) {
            Configuration selectedConfiguration = getSelectedConfiguration();
            if (selectedConfiguration != null) {
                // reloadTable lets the tables and outside listeners pick up the new current
                // configuration.
                ConfigurationManager.getInstance().setCurrent(selectedConfiguration);
                reloadTable();
            }
        } else if (source.equals(btnFinish)) {
            // closeDialog lets outside listeners react before the dialog is disposed.
            firePropertyChange("closeDialog", false, true);
            parentWindow.dispose();
        } else if (source.equals(btnExport)) {
            final Configuration selectedConfig = getSelectedConfiguration();
            if (selectedConfig != null) {
                final JFileChooser chooser = new JFileChooser();
                // Pre-fills the save dialog with the configuration name as file name.
                chooser.setSelectedFile(new File(selectedConfig.getName()));

                FileNameExtensionFilter fileFilter = new FileNameExtensionFilter("Configuration files (*.properties)",
                        "properties");
                chooser.setFileFilter(fileFilter);

                int returnVal = chooser.showSaveDialog(this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    FileOutputStream fileOutputStream = null;
                    boolean exported = false;
                    try {
                        File selectedFile = chooser.getSelectedFile();
                        if (selectedFile != null) {
                            // A name without any dot gets .properties appended, so "office"
                            // becomes "office.properties", while "office.txt" is kept as it is.
                            if (selectedFile.getName().indexOf(".") == -1) {
                                selectedFile = new File(selectedFile.getAbsolutePath() + ".properties");
                            }
                            boolean canwrite = true;
                            // An existing file is overwritten only after the user answers YES;
                            // otherwise nothing is written and exported stays false.
                            if (selectedFile.exists()) {
                                int choice = LaF.DIALOGFACTORY
                                        .showConfirmDialog(
                                            parentWindow, GUIUtils.MSG
                                            .getMsg("filechooser.fileExistsOverwrite.question"),
                                            GUIUtils.MSG.getMsg("filechooser.fileExistsOverwrite.title"),
                                            JOptionPane.YES_NO_OPTION);
                                if (choice != JOptionPane.YES_OPTION) {
                                    canwrite = false;
                                }
                            }
                            if (canwrite) {
                                // Wait cursor during the write; it is reset after the try block on
                                // both the success and error paths.
                                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                                fileOutputStream = new FileOutputStream(selectedFile);
                                // Exports by the selected configuration's scope and name into the
                                // stream, which the finally block closes.
                                ConfigurationManager.getInstance().exportToStream(selectedConfig.getScope(),
                                        selectedConfig.getName(), fileOutputStream);
                                exported = true;
                            }
                        }
                    } catch (SecurityException ex) {
                        // Each failure kind gets its own message key under one shared title;
                        // exported stays false, so no toast appears.
                        LaF.DIALOGFACTORY.showErrorMessageDialog(parentWindow,
                                GUIUtils.MSG.getMsg("filechooser.errorExport.S.msg"),
                                GUIUtils.MSG.getMsg("filechooser.errorExport.title"), JOptionPane.ERROR_MESSAGE,
                                ex);
                    } catch (FileNotFoundException ex) {
                        LaF.DIALOGFACTORY.showErrorMessageDialog(parentWindow,
                                GUIUtils.MSG.getMsg("filechooser.errorExport.FNF.msg"),
                                GUIUtils.MSG.getMsg("filechooser.errorExport.title"), JOptionPane.ERROR_MESSAGE,
                                ex);
                    } catch (IOException ex) {
                        LaF.DIALOGFACTORY.showErrorMessageDialog(parentWindow,
                                GUIUtils.MSG.getMsg("filechooser.errorExport.IOE.msg"),
                                GUIUtils.MSG.getMsg("filechooser.errorExport.title"), JOptionPane.ERROR_MESSAGE,
                                ex);
                    } finally {
                        // Closes the stream on every path; an error on close is ignored because
                        // the outcome was already reported.
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException ex) {
                                // Nothing to do
                            }
                        }
                    }

                    // The success toast shows only when the write completed.
                    if (exported) {
                        lblToast.startToastMessage(
                                GUIUtils.MSG.getMsg("config.edit.export.ok", new Object[] {selectedConfig.getName()}));
                    }
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            }
        }
    }

    /**
     * Action to create a {@link Configuration} depending on {@link Configuration} scope
     *
     */
    private class CreateConfigurationAction extends AbstractAction {

        /** The default. */
        private static final long serialVersionUID = 1L;

        /** type of the scope is created by this action */
        private final int scope;

        /** Save the button the action will belong to */
        private final Object invoker;

        /**
         * Construct a CreateConfigurationAction for given scope
         *
         * @param scope the scope to create the new Configuration on
         * @param invoker the button the action will belong to
         * @param icon the icon of the action
         */
        public CreateConfigurationAction(int scope, Object invoker, Icon icon) {
            this.scope = scope;
            this.invoker = invoker;
            // Stays empty unless the scope matches a case below.
            String desc = ""; //$NON-NLS-1$

            // Picks the label and tooltip text for the scope; the icon comes from
            // createScopeActions.
            switch (scope) {
                case 1: {
                    setName(GUIUtils.MSG.getMsg("config.edit.create.system")); //$NON-NLS-1$
                    desc = GUIUtils.MSG.getMsg("config.edit.scope.system.tooltip"); //$NON-NLS-1$
                    break;
                }
                case 2: {
                    setName(GUIUtils.MSG.getMsg("config.edit.create.user")); //$NON-NLS-1$
                    desc = GUIUtils.MSG.getMsg("config.edit.scope.user.tooltip"); //$NON-NLS-1$
                    break;
                }
                case 4: {
                    setName(GUIUtils.MSG.getMsg("config.edit.create.temp")); //$NON-NLS-1$
                    desc = GUIUtils.MSG.getMsg("config.edit.scope.temp.tooltip"); //$NON-NLS-1$
                    break;
                }
                default:
                    break;
            }

            // The same icon is stored under both small and large keys, so menu items and buttons
            // can show it at either size.
            putValue(Action.NAME, getName());
            putValue(Action.LARGE_ICON_KEY, icon);
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.SHORT_DESCRIPTION, desc);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            ConfigurationManager instance = ConfigurationManager.getInstance();

            // The invoker decides the operation: import from a file into this scope, or create or
            // duplicate into it.
            if (invoker.equals(btnImport)) {
                // For scope 4 an information dialog is shown first, after which the import
                // continues.
                if (scope == 4) {
                    LaF.DIALOGFACTORY.showErrorMessageDialog(ConfigEditPanel.this.parentWindow,
                            GUIUtils.MSG.getMsg("config.edit.create.temp.designer"), "Title",
                            JOptionPane.INFORMATION_MESSAGE, null);
                }

                // Stays empty when no file is chosen.
                String availableConfigName = ""; //$NON-NLS-1$

                JFileChooser chooser = new JFileChooser();
                FileNameExtensionFilter fileFilter = new FileNameExtensionFilter("Configuration files (*.properties)",
                        "properties");
                chooser.setFileFilter(fileFilter);

                int returnVal = chooser.showOpenDialog(ConfigEditPanel.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    FileInputStream fileInputStream = null;
                    try {
                        File selectedFile = chooser.getSelectedFile();
                        if (selectedFile != null) {
                            String fileName = selectedFile.getName();
                            // Strips the last extension to get the base name, e.g.
                            // "prod.v2.properties" becomes "prod.v2"; a name without a dot is used
                            // whole.
                            if (fileName.indexOf(".") > -1) { //$NON-NLS-1$
                                fileName = fileName.substring(0, fileName.lastIndexOf(".")); //$NON-NLS-1$
                            }

                            setCursor(new Cursor(Cursor.WAIT_CURSOR));
                            // Asks ConfigUtils for the name to import under in this scope,
                            // starting from the file's base name.
                            availableConfigName = ConfigUtils.getAvailableConfigName(scope, fileName);
                            fileInputStream = new FileInputStream(selectedFile);
                            ConfigurationManager.getInstance().importFromStream(scope, availableConfigName,
                                    fileInputStream);
                        }
                    } catch (SecurityException ex) {
                        LaF.DIALOGFACTORY.showErrorMessageDialog(ConfigEditPanel.this.parentWindow,
                                GUIUtils.MSG.getMsg("filechooser.errorImport.S.msg"),
                                GUIUtils.MSG.getMsg("config.edit.import.error.title"), JOptionPane.ERROR_MESSAGE,
                                ex);
                    } catch (FileNotFoundException ex) {
                        LaF.DIALOGFACTORY.showErrorMessageDialog(ConfigEditPanel.this.parentWindow,
                                GUIUtils.MSG.getMsg("filechooser.errorImport.FNF.msg"),
                                GUIUtils.MSG.getMsg("config.edit.import.error.title"), JOptionPane.ERROR_MESSAGE,
                                ex);
                    } catch (IOException ex) {
                        LaF.DIALOGFACTORY.showErrorMessageDialog(ConfigEditPanel.this.parentWindow,
                                GUIUtils.MSG.getMsg("filechooser.errorImport.IOE.msg"),
                                GUIUtils.MSG.getMsg("config.edit.import.error.title"), JOptionPane.ERROR_MESSAGE,
                                ex);
                    } catch (IllegalArgumentException ex) {
                        // IllegalArgumentException from the import gets its own message under the
                        // import error title.
                        LaF.DIALOGFACTORY.showErrorMessageDialog(ConfigEditPanel.this.parentWindow,
                                GUIUtils.MSG.getMsg("filechooser.errorExport.IAE.msg"),
                                GUIUtils.MSG.getMsg("config.edit.import.error.title"), JOptionPane.ERROR_MESSAGE,
                                ex);
                    } finally {
                        if (fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException ex) {
                                // Nothing to do
                            }
                        }
                    }

                    lblToast.startToastMessage(
                            GUIUtils.MSG.getMsg("config.edit.import.ok", new Object[] {availableConfigName})); //$NON-NLS-1$
                    // Resets the wait cursor set before the import on both success and error
                    // paths.
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }

                // Reload runs whether or not a file was imported, including after a cancelled
                // chooser.
                reloadTable();
            } else if (invoker.equals(btnNew) || invoker.equals(btnDuplicate)) {
                // As with import, scope 4 shows a notice before creating.
                if (scope == 4) {
                    JOptionPane.showMessageDialog(ConfigEditPanel.this,
                            GUIUtils.MSG.getMsg("config.edit.create.temp.designer"));
                }

                Configuration create = null;

                // Duplicate copies the selected configuration into this scope and creates nothing
                // without a selection; New creates one whose name ConfigUtils derives from
                // "Default" for this scope.
                if (invoker.equals(btnDuplicate)) {
                    Configuration selectedConfiguration = getSelectedConfiguration();
                    if (selectedConfiguration != null) {
                        create = ConfigUtils.duplicateConfig(scope, selectedConfiguration);
                    }
                } else {
                    create = instance.create(scope, ConfigUtils.getAvailableConfigName(scope, "Default")); //$NON-NLS-1$
                }

                if (create != null) {
                    try {
                        // flush persists the new configuration; a BackingStoreException is only
                        // printed and the UI still refreshes.
                        create.flush();
                    } catch (BackingStoreException ex) {
                        ex.printStackTrace();
                    }
                    reloadTable();
                    DragDropList ddList = null;

                    // Maps the scope to the table that shows it, matching fillConfigLists.
                    switch (scope) {
                        case 1: {
                            ddList = listSystem;
                            break;
                        }
                        case 2: {
                            ddList = listUser;
                            break;
                        }
                        case 4: {
                            ddList = listTemp;
                            break;
                        }
                        default:
                    }

                    if (ddList != null) {
                        DefaultTableModel model = ddList.getModel();
                        // Searches column 0 for the new configuration by equals; selecting it
                        // fires the shared listener, which clears the other tables and updates the
                        // buttons, and the row is scrolled into view.
                        for (int row = 0; row < model.getRowCount(); row++) {
                            if (model.getValueAt(row, 0).equals(create)) {
                                JTable table = ddList.getTable();
                                table.getSelectionModel().setSelectionInterval(row, row);
                                table.scrollRectToVisible(table.getCellRect(row, 0, true));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Request the focus on the finish button after the dialog is open.
     */
    public void onPreOpenDialog() {
        // invokeLater defers the focus request until the events already queued, such as showing
        // the dialog, have run, so the close button can actually take the focus.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                btnFinish.requestFocus();
            }
        });
    }
}
