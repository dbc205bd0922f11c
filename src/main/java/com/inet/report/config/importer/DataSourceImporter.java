/*
 * Imports a named configuration into a ConfigHub scope, optionally from a file, and turns it into
 * data source definitions. Keys ending in ".dll" become driver groups whose comma-separated values
 * are driver names, and each driver takes every key prefixed with its name and a dot. Unless
 * silent, a modal dialog then lists the groups in a table where the user picks one driver and a
 * target scope per group. Accepting checks for existing data sources, asks before overwriting, and
 * saves one data source configuration per chosen row. The first constructor runs the import on a
 * worker thread behind a modal progress dialog, while the second only sets fields so a caller can
 * drive collectDriverGroups itself.
 */
package com.inet.report.config.importer;

import com.inet.config.ConfigHub;
import com.inet.config.Configuration;
import com.inet.lib.swing.LabeledSeparator;
import com.inet.lib.swing.RowMappingTable;
import com.inet.lib.swing.SortableTableModel;
import com.inet.lib.swing.TitlePanel;
import com.inet.lib.swing.UiUtils;
import com.inet.report.ReportHelper;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Acts as the listener for every button and popup menu item it creates, telling them apart by
 * component name, and as the Runnable that the progress dialog starts on a worker thread.
 */
public class DataSourceImporter implements ActionListener, Runnable {

    /**
     * Configuration name passed to every ConfigHub call in importFile.
     */
    private String sourceName;

    private String description;

    /**
     * When null, importFile imports nothing and reads whatever configuration already exists under
     * sourceName.
     */
    private File file = null;

    /**
     * Parent for the dialogs and message boxes; when it is neither a JFrame nor a JDialog, the
     * dialogs are created without an owner.
     */
    private Window owner;

    /**
     * Scope passed to ConfigHub for the import and to DataSourceTableModel as the starting scope
     * of each row.
     */
    private int scope;

    private JDialog progressDialog;

    /**
     * Filled by collectDriverGroups and shared with the table model, the selection listener and
     * the editors; each entry matches one row of the table.
     */
    private ArrayList<DriverGroup> driverGroups = new ArrayList<DriverGroup>();

    /**
     * Shared ConfigHub instance used for importing, reading and saving the source configuration.
     */
    private ConfigHub dataSourceConfigs = ConfigHub.getInstance();

    private JDialog dataSourcesDialog;

    /**
     * Created in showDataSourcesDialog, and read again by actionPerformed, the selection listener,
     * the editors and both scan methods, so it must exist before any of them run.
     */
    private DataSourceTableModel driverTableModel;

    private PropertiesPanel detailsPanel;

    private JSplitPane splitPane;

    private JScrollPane detailsScroll;

    private RowMappingTable driverTable;

    /**
     * Context menu opened by DriverTable on a popup trigger; it holds the driver selection and
     * scope reset items.
     */
    private JPopupMenu popup;

    /**
     * Inserted into message keys as "config" + importPrefix + "..."; the value "creation" selects
     * a second set of texts, including the "do not import" marker that the scan methods compare
     * against.
     */
    private String importPrefix = "import";

    /**
     * When true, assignDriverProperties collects properties but shows no dialog.
     */
    private boolean silent = false;

    private boolean importMode = true;

    /**
     * Keys that end in ".dll" but must not be treated as driver groups.
     */
    private static final List<String> ignoredKeys = new ArrayList<String>();

    static {
        ignoredKeys.add(ConfigProperty.allowParamDll.getKey());
    }

    /**
     * Because showProgressDialog opens a modal dialog, this constructor returns only after run()
     * has disposed it, that is after the import and any data sources dialog have finished.
     */
    public DataSourceImporter(Window owner, int scope, String sourceName, String description, File file,
            boolean importMode) {
        this.owner = owner;
        this.scope = scope;
        this.sourceName = sourceName;
        this.description = description;
        this.file = file;
        this.importMode = importMode;
        // With importMode false, the message keys switch from "configimport..." to
        // "configcreation...".
        if (importMode == false) {
            importPrefix = "creation";
        }
        showProgressDialog();
    }

    /**
     * Creates no dialog and starts no thread; progressDialog stays null, so run() skips disposing
     * it, and owner stays null for any message box.
     */
    public DataSourceImporter(boolean silent, int scope, String sourceName, String description) {
        this.silent = silent;
        this.scope = scope;
        this.sourceName = sourceName;
        this.description = description;
    }

    /**
     * Show the progress dialog.
     */
    private void showProgressDialog() {
        // The owner type decides which JDialog constructor is used; any other owner type falls
        // through to the ownerless dialog below.
        if (owner instanceof JFrame) {
            progressDialog = new JDialog((JFrame) owner);
        }
        if (owner instanceof JDialog) {
            progressDialog = new JDialog((JDialog) owner);
        }
        if (progressDialog == null) {
            progressDialog = new JDialog();
        }
        progressDialog.setModal(true);
        // The user cannot close the progress dialog; only run() disposes it once the import
        // returns.
        progressDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        progressDialog.setTitle(LicenseMessages.getInstance().getMsg("config" + importPrefix + ".import.title"));

        JComponent iface = (JComponent) progressDialog.getContentPane();
        iface.setLayout(new BorderLayout());

        TitlePanel panelTitle = new TitlePanel();
        panelTitle.setTitle(LicenseMessages.getInstance().getMsg("config" + importPrefix + ".import.title"));
        panelTitle.setDescription(LicenseMessages.getInstance().getMsg("config" + importPrefix + ".import.subtitle"));
        panelTitle.setIcon(ConfigImporter.loadIcon("import_32.png"));
        iface.add(panelTitle, BorderLayout.NORTH);

        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        JProgressBar progress = new JProgressBar();
        // The import gives no progress figures, so the bar only animates.
        progress.setIndeterminate(true);
        progressPanel.add(progress, BorderLayout.SOUTH);
        progressPanel.add(new JLabel(LicenseMessages.getInstance().getMsg("config" + importPrefix + ".import.progressinghint")),
                BorderLayout.CENTER);

        iface.add(progressPanel, BorderLayout.CENTER);

        progressDialog.pack();
        progressDialog.setLocationRelativeTo(owner);

        // The worker thread must start before setVisible, because setVisible on a modal dialog
        // blocks this thread until run() disposes the dialog.
        new Thread(this).start();
        progressDialog.setVisible(true);
    }

    /**
     * Do the file importing in a new thread
     */
    public void run() {
        try {
            // Short pause before importing, so setVisible in showProgressDialog runs before the
            // work starts; an interrupt only shortens the pause.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        // importFile catches its own failures and returns, so the progress dialog below is
        // disposed both on success and on error.
        importFile(sourceName, description, file);
        if (progressDialog != null) {
            progressDialog.dispose();
        }
    }

    /**
     * Call to run the import again without a file.
     */
    public void runImportWithoutFile() {
        // Clears the file so importFile reads the configuration already stored under sourceName,
        // then repeats the whole run on a new thread.
        file = null;
        new Thread(this).start();
    }

    /**
     * Do the file import and collect the drivers
     */
    private void importFile(String name, String desc, File file) {
        FileInputStream in = null;
        try {
            // When the file is null, the import step is skipped, and the configuration is read as
            // it is already stored.
            if (file != null) {
                in = new FileInputStream(file);
                dataSourceConfigs.importConfiguration(scope, name, in);
                in.close();
            }
            // Reads the configuration back under the same scope and name, so the driver scan sees
            // the imported keys.
            Configuration config = dataSourceConfigs.getConfiguration(scope, name);
            // A null or empty description leaves the stored description unchanged and skips the
            // extra save.
            if (desc != null && !desc.equals("")) {
                config.setDescription(desc);
                dataSourceConfigs.saveConfiguration(scope, name, config);
            }
            // collectDriverGroups may open the modal data sources dialog, so flush runs only after
            // that dialog is closed.
            collectDriverGroups(config);
            config.flush();
        } catch (SecurityException e) {
            // Each failure shows a message and returns before collectDriverGroups, so driverGroups
            // stays empty and no data sources dialog appears.
            JOptionPane.showMessageDialog(owner,
                    LicenseMessages.getInstance().getMsg("filechooser.errorImport.MsgAdmin.getInstance()"),
                    LicenseMessages.getInstance().getMsg("filechooser.errorImport.title"), JOptionPane.ERROR_MESSAGE);
            // abort the import, the user has no rights to run this action
            return;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(owner, LicenseMessages.getInstance().getMsg("filechooser.errorImport.msg"),
                    LicenseMessages.getInstance().getMsg("filechooser.errorImport.title"), JOptionPane.ERROR_MESSAGE);
            // abort the import, the input could not be read
            return;
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(owner,
                    LicenseMessages.getInstance().getMsg("filechooser.errorArguments.msg"),
                    LicenseMessages.getInstance().getMsg("filechooser.errorArguments.title"), JOptionPane.ERROR_MESSAGE);
            return;
        } catch (BackingStoreException e) {
            JOptionPane.showMessageDialog(owner, LicenseMessages.getInstance().getMsg("filechooser.errorImport.msg"),
                    LicenseMessages.getInstance().getMsg("filechooser.errorImport.title"), JOptionPane.ERROR_MESSAGE);
            // abort the import, the configuration could not be stored
            return;
        } finally {
            // Ensures the stream is closed when importConfiguration throws before the in-try close
            // is reached.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Collect all the driver groups.
     * 
     * @param config Configuration that contains all data source properties.
     */
    public void collectDriverGroups(Configuration config) {
        // Scans every key; each one ending in ".dll" and not listed in ignoredKeys becomes one
        // group, named after the key.
        Properties properties = config.getProperties();
        for (Object name : properties.keySet()) {
            String key = name.toString();
            if ((key.endsWith(".dll")) && !ignoredKeys.contains(key)) {
                DriverGroup entry = new DriverGroup(key);
                // Splits on a comma plus any following whitespace, and trim removes trailing
                // spaces; for example "a, b ,c" yields "a", "b ", "c", then trimmed to "a", "b",
                // "c", giving three drivers.
                String[] array = properties.get(key).toString().split(",\\s*");
                for (int i = 0; i < array.length; i++) {
                    entry.addDriver(new DriverEntry(array[i].trim()));
                }
                // DriverGroup does not override equals, so the contains check compares references
                // and each new group object is added.
                addDriverGroup(entry);
                // Puts null for the consumed key in the configuration; this happens before
                // config.flush() in importFile.
                config.put(key, null);
            }
        }
        // Without any group, no driver properties are assigned and no dialog is shown.
        if (driverGroups.size() > 0) {
            assignDriverProperties(config);
        }
    }

    /**
     * Collect the properties of the datasource drivers and show the data source dialog if not silent.
     * 
     * @param config Configuration that contains all data source properties
     */
    private void assignDriverProperties(Configuration config) {
        // For each driver of each group, copies every key starting with the driver name and a dot
        // and then puts null for it in the configuration.
        Properties properties = config.getProperties();
        Iterator iterator = driverGroups.iterator();
        while (iterator.hasNext()) {
            DriverGroup g = (DriverGroup) iterator.next();
            for (DriverEntry p : g.getDrivers()) {
                String name = p.getName();
                for (Object key : properties.keySet()) {
                    String entryKey = key.toString();
                    // The dot keeps one driver from taking another driver's keys: driver "ab"
                    // matches "ab.url" but not "abc.url".
                    if (entryKey.startsWith(name + ".")) {
                        p.putProperty(entryKey, properties.getProperty(entryKey));
                        config.put(entryKey, null);
                    }
                }
            }
        }
        // Even in silent mode the groups and their driver properties stay available in
        // driverGroups for a caller.
        if (!silent) {
            showDataSourcesDialog();
        }
    }

    private void addDriverGroup(DriverGroup group) {
        // DriverGroup has no equals override, so only the same group instance counts as already
        // present.
        if (!driverGroups.contains(group)) {
            driverGroups.add(group);
        }
    }

    /**
     * Builds the modal table dialog; setVisible at the end blocks the calling thread until the
     * dialog is disposed by Accept or Cancel.
     */
    private void showDataSourcesDialog() {
        if (owner instanceof JFrame) {
            dataSourcesDialog = new JDialog((JFrame) owner);
        }
        if (owner instanceof JDialog) {
            dataSourcesDialog = new JDialog((JDialog) owner);
        }
        if (dataSourcesDialog == null) {
            dataSourcesDialog = new JDialog();
        }
        dataSourcesDialog.setModal(true);
        dataSourcesDialog.setTitle(LicenseMessages.getInstance().getMsg("config" + importPrefix + ".datasources.title"));

        JComponent iface = (JComponent) dataSourcesDialog.getContentPane();
        iface.setLayout(new BorderLayout());

        TitlePanel panelTitle = new TitlePanel();
        panelTitle.setTitle(LicenseMessages.getInstance().getMsg("config" + importPrefix + ".datasources.title"));
        panelTitle.setDescription(LicenseMessages.getInstance().getMsg("config" + importPrefix + ".datasources.subtitle"));
        panelTitle.setIcon(ConfigImporter.loadIcon("import1_32.png"));
        iface.add(panelTitle, BorderLayout.NORTH);

        JPanel button = new JPanel();
        button.setBorder(UiUtils.createBorder(SwingConstants.TOP));
        button.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        JButton okButton = new JButton(LicenseMessages.getInstance().getMsg("accept"));
        okButton.setName("ok");
        okButton.addActionListener(this);
        button.add(okButton);

        JButton cancel = new JButton(LicenseMessages.getInstance().getMsg("cancel"));
        cancel.setName("cancel");
        cancel.addActionListener(this);
        button.add(cancel);
        iface.add(button, BorderLayout.SOUTH);

        // create table model
        createTableModel();

        // create table
        driverTable = new DriverTable(driverTableModel);
        // The table model keeps a reference to the table it belongs to.
        driverTableModel.setTable(driverTable);
        // The details panel shows one driver at a time.
        driverTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The listener reads driverTableModel and calls showDriverDetails, so the details area
        // must be built before the first selection event arrives.
        driverTable.getSelectionModel().addListSelectionListener(new DriverSelectionListener(driverTable));
        driverTable.setColumnSelectionAllowed(false);
        ((SortableTableModel) driverTable.getModel()).addSortColumn(0, 1);

        // create context menu
        popup = new JPopupMenu();
        // The three items map to selectSourceValues 0, 1 and 2 in actionPerformed.
        JMenu menuTypes = new JMenu(LicenseMessages.getInstance().getMsg("configimport.datasources.driver"));
        JMenuItem itemD = new JMenuItem(
                LicenseMessages.getInstance().getMsg("configimport.datasources.deselectAllDrivers"));
        itemD.setName("deselect");
        itemD.addActionListener(
                this);
        menuTypes.add(itemD);
        JMenuItem itemF = new JMenuItem(
                LicenseMessages.getInstance().getMsg("configimport.datasources.selectFirstDrivers"));
        itemF.setName("selectfirst");
        itemF.addActionListener(
                this);
        menuTypes.add(itemF);
        JMenuItem itemL = new JMenuItem(
                LicenseMessages.getInstance().getMsg("configimport.datasources.selectLoadableDrivers"));
        itemL.setName("selectloadable");
        itemL.addActionListener(
                this);
        menuTypes.add(itemL);
        popup.add(menuTypes);

        JMenu menuScope = new JMenu(LicenseMessages.getInstance().getMsg("configimport.datasources.scope"));
        // Each scope is offered in both the combo and the popup menu only when
        // DataSourceConfigurationManager reports it writable; scope 1 uses the system label and
        // scope 2 the user label plus the login name.
        JComboBox scopeCombo = new JComboBox();
        if (DataSourceConfigurationManager.canWrite(1)) {
            scopeCombo.addItem(new ScopeItem(LicenseMessages.getInstance().getMsg("config_select.system"),
                    1));
            JMenuItem item = new JMenuItem(LicenseMessages.getInstance().getMsg("config_select.system"));
            item.setName("scope_system");
            item.addActionListener(this);
            menuScope.add(item);
        }
        if (DataSourceConfigurationManager.canWrite(2)) {
            scopeCombo.addItem(
                    new ScopeItem(LicenseMessages.getInstance().getMsg("config_select.user") + " ("
                            + System.getProperty("user.name") + ")",
                            2));
            JMenuItem item = new JMenuItem(LicenseMessages.getInstance().getMsg("config_select.user")
                    + " (" + System.getProperty("user.name") + ")");
            item.setName("scope_user");
            item.addActionListener(this);
            menuScope.add(item);
        }
        popup.add(menuScope);

        // Column 2 holds the scope and column 1 the driver; the identifiers set here are what
        // ColumnCellRenderer checks to decide how to render a cell.
        TableColumn scopeCol = driverTable.getColumnModel().getColumn(2);
        scopeCol.setIdentifier("scope");
        // ScopeEditor copies the combo's items in its constructor, so the combo must be filled
        // before this line.
        scopeCol.setCellEditor(new ScopeEditor(scopeCombo));
        scopeCol.setCellRenderer(new ColumnCellRenderer());

        TableColumn driverCol = driverTable.getColumnModel().getColumn(1);
        driverCol.setIdentifier("driver");
        driverCol.setCellEditor(new DriverEditor());
        driverCol.setCellRenderer(new ColumnCellRenderer());
        JScrollPane tablePane = new JScrollPane(driverTable);
        tablePane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        tablePane.setPreferredSize(new Dimension(200, 400));
        tablePane.setMinimumSize(new Dimension(200, 300));

        // splitPane must exist before showDriverDetails, which calls splitPane.validate().
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.add(tablePane);
        splitPane.setOneTouchExpandable(true);
        splitPane.setBorder(new EmptyBorder(10, 10, 10, 10));
        detailsScroll = new JScrollPane();
        detailsScroll.setPreferredSize(new Dimension(200, 140));
        // Starts with the hint panel, since no row is selected yet.
        showDriverDetails(null);
        splitPane.add(detailsScroll);
        iface.add(splitPane, BorderLayout.CENTER);

        dataSourcesDialog.pack();
        dataSourcesDialog.setLocationRelativeTo(owner);
        dataSourcesDialog.setVisible(true);
    }

    /**
     * Replaces the details view with a new panel each time; a null entry shows the hint text
     * instead of properties.
     */
    private void showDriverDetails(DriverEntry entry) {
        detailsPanel = new PropertiesPanel(entry);
        detailsScroll.setViewportView(detailsPanel);
        splitPane.validate();
    }

    /**
     * Dispatches on the component name set when the buttons and menu items were created.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof JButton) {
            JButton source = (JButton) e.getSource();
            // Cancel only closes the dialog; nothing is imported and the driver groups stay in
            // memory.
            if (source.getName().equals("cancel")) {
                dataSourcesDialog.dispose();
            }
            if (source.getName().equals("ok")) {
                // are there DataSources that exists?
                String[] dataSources = findExistingDataSources();
                // Stays true when no chosen data source already exists, so import runs without
                // asking.
                boolean importDS = true;
                // if so, ask to overwrite existing data sources
                if (dataSources.length > 0) {
                    importDS = false;
                    // The text is HTML so each existing name can sit on its own line after the
                    // message.
                    StringBuffer message = new StringBuffer("<html>");
                    message.append(LicenseMessages.getInstance().getMsg("configimport.datasources.dsExists.msg"));
                    message.append("<br><br>");
                    for (String name : dataSources) {
                        message.append(name);
                        message.append("<br>");
                    }
                    int answer = JOptionPane.showConfirmDialog(dataSourcesDialog, message,
                            LicenseMessages.getInstance().getMsg("configimport.datasources.dsExists.title"),
                            JOptionPane.YES_NO_OPTION);
                    // "No" or closing the confirmation leaves the data sources dialog open with
                    // nothing imported.
                    if (answer == JOptionPane.YES_OPTION) {
                        importDS = true;
                    }
                }
                // importSelectedDataSources runs after dispose, so the dialog is already gone
                // while data sources are saved.
                if (importDS) {
                    dataSourcesDialog.dispose();
                    importSelectedDataSources();
                }
            }
        }
        if (e.getSource() instanceof JMenuItem) {
            JMenuItem source = (JMenuItem) e.getSource();
            // Each menu action rewrites every row through the table model: 0 for deselect all, 1
            // for select first, 2 for select loadable, matching the menu labels.
            if (source.getName().equals("deselect")) {
                driverTableModel.selectSourceValues(0);
            }
            if (source.getName().equals("selectfirst")) {
                driverTableModel.selectSourceValues(1);
            }
            if (source.getName().equals("selectloadable")) {
                driverTableModel.selectSourceValues(2);
            }
            // Resets every row to the chosen scope number.
            if (source.getName().equals("scope_system")) {
                driverTableModel.resetScopes(1);
            }
            if (source.getName().equals("scope_user")) {
                driverTableModel.resetScopes(2);
            }
            if (source.getName().equals("scope_temp")) {
                driverTableModel.resetScopes(4);
            }
        }
    }

    /**
     * Lists the names of rows that would replace a data source already present in the row's chosen
     * scope; rows whose driver cell shows the "do not import" text are skipped.
     */
    private String[] findExistingDataSources() {
        ArrayList<String> list = new ArrayList<String>();
        for (int row = 0; row < driverTableModel.getRowCount(); row++) {
            Object dataSourceVal;
            String nameStr = null, driverStr = null;
            Integer scopeInt = null;
            // Column 0 holds the name, 1 the driver text and 2 the scope as an Integer; the switch
            // ignores any further columns.
            for (int col = 0; col < driverTableModel.getColumnCount(); col++) {
                dataSourceVal = driverTableModel.getValueAt(row, col);
                switch (col) {
                    case 0:
                        nameStr = dataSourceVal.toString();
                        break;
                    case 1:
                        driverStr = dataSourceVal.toString();
                        break;
                    case 2:
                        scopeInt = (Integer) dataSourceVal;
                        break;
                }
            }
            // check if the data source exists
            if ((nameStr != null) && (driverStr != null) && (scopeInt != null)) {
                // The driver cell holds either a driver name or the localized "do not import" text
                // that DriverEditor offers as the first combo item.
                if (!driverStr
                        .equals(LicenseMessages.getInstance().getMsg("config" + importPrefix + ".datasources.doNotImport"))) {
                    if (DataSourceConfigurationManager.getConfiguration(nameStr, scopeInt) != null) {
                        list.add(nameStr);
                    }
                }
            }

        }
        // An empty array means nothing would be overwritten, and actionPerformed imports without
        // asking.
        return list.toArray(new String[list.size()]);
    }

    /**
     * Create the table model for the collected driver groups.
     * 
     * @return the new table model
     */
    public DataSourceTableModel createTableModel() {
        // Replaces any earlier model; showDataSourcesDialog calls this before building the table,
        // which needs the model.
        driverTableModel = new DataSourceTableModel(scope, driverGroups, importMode);
        return driverTableModel;
    }

    /**
     * Import every data source with a selected driver into its selected scope. Existing data sources are replaced.
     */
    public void importSelectedDataSources() {
        // Reads each row like findExistingDataSources, and also fetches the group and the chosen
        // DriverEntry through the table model.
        for (int row = 0; row < driverTableModel.getRowCount(); row++) {
            Object dataSourceVal;
            String nameStr = null, driverStr = null;
            DriverGroup group = null;
            DriverEntry driver = null;
            Integer scopeInt = null;
            for (int col = 0; col < driverTableModel.getColumnCount(); col++) {
                dataSourceVal = driverTableModel.getValueAt(row, col);
                switch (col) {
                    case 0:
                        nameStr = dataSourceVal.toString();
                        group = driverTableModel.getConfigAt(row);
                        break;
                    case 1:
                        driverStr = dataSourceVal.toString();
                        driver = driverTableModel.getPropertyAt(row);
                        break;
                    case 2:
                        scopeInt = (Integer) dataSourceVal;
                        break;
                }
            }
            // Every row value must be present and the driver must not be the "do not import" text,
            // otherwise the row is skipped.
            if ((nameStr != null) && (group != null) && (driverStr != null) && (driver != null) && (scopeInt != null)
                    && !driverStr
                            .equals(LicenseMessages.getInstance().getMsg("config" + importPrefix + ".datasources.doNotImport"))) {
                // remove an existing data source first
                if (DataSourceConfigurationManager.getConfiguration(nameStr, scopeInt) != null) {
                    // Removing first means the new configuration holds only the properties written
                    // below.
                    DataSourceConfigurationManager.remove(nameStr, scopeInt);
                }
                DataSourceConfig dsConfig = DataSourceConfigurationManager.createConfiguration(nameStr, scopeInt);
                HashMap<String, String> map = driver.getProperties();
                for (String key : map.keySet()) {
                    String value = map.get(key);
                    // Maps each "<driver>.<suffix>" key to a data source property; for driver
                    // "mssql", key "mssql.url" becomes "url" and "mssql.driver" becomes
                    // "driverClassName". Keys with other suffixes are not copied.
                    if (key.equals(driverStr + "." + "driver")) {
                        dsConfig.setProperty("driverClassName", value);
                    } else if (key.equals(driverStr + "." + "driverLibrary")) {
                        dsConfig.setProperty("driverLibrary", value);
                    } else if (key.equals(driverStr + "." + "url")) {
                        dsConfig.setProperty("url", value);
                    } else if (key.equals(driverStr + "." + "class")) {
                        // The class name is not copied when its trimmed value equals
                        // "com.inet.report.DatabaseOdbc".
                        if (!value.trim().equals("com.inet.report.DatabaseOdbc")) {
                            dsConfig.setProperty("databaseClassName", value);
                        }
                    } else if (key.equals(driverStr + "." + "alias")) {
                        dsConfig.setProperty("aliasToken", value);
                    } else if (key.equals(driverStr + "." + "supportsSQL92syntax")) {
                        dsConfig.setProperty("supportsSQL92", value);
                    } else if (key.equals(driverStr + "." + "supportsParenthesiseInJoin")) {
                        dsConfig.setProperty("supportsParenthesesForJoin", value);
                    } else if (key.equals(driverStr + "." + "supportsWhere")) {
                        dsConfig.setProperty("supportsWhere", value);
                    } else if (key.equals(driverStr + "." + "supportsOrderBy")) {
                        dsConfig.setProperty("supportsOrderBy", value);
                    } else if (key.equals(driverStr + "." + "quoteLowerCase")) {
                        dsConfig.setProperty("quotesLowerCase", value);
                    } else if (key.equals(driverStr + "." + "identifierQuoteString")) {
                        dsConfig.setProperty("identifierQuoteString", value);
                    } else if (key.equals(driverStr + "." + "escapeEverything")) {
                        dsConfig.setProperty("escapeEverything", value);
                    } else if (key.equals(driverStr + "." + "user")) {
                        dsConfig.setProperty("user", value);
                    } else if (key.equals(driverStr + "." + "password")) {
                        dsConfig.setProperty("password", value);
                    } else if (key.equals(driverStr + "." + "properties")) {
                        // the properties are separated with '&'
                        String props = value.replaceAll("&", "\n");
                        // After the '&' to newline replacement, "a=1&b=2" loads as the two
                        // properties a=1 and b=2.
                        ByteArrayInputStream stream = new ByteArrayInputStream(props.getBytes());
                        Properties properties = new Properties();
                        try {
                            // A read failure is only logged, and whatever was loaded is still set
                            // on the data source.
                            properties.load(stream);
                        } catch (IOException e) {
                            ReportHelper.printStackTrace(e);
                        }
                        dsConfig.setProperties(properties);
                    }
                }
                // Saved in the scope picked for this row, which may differ from the scope used for
                // importing.
                DataSourceConfigurationManager.save(dsConfig, scopeInt.intValue());
            }
        }
    }

    /**
     * One driver named in a ".dll" value, with the full prefixed keys it took from the
     * configuration, such as "mssql.url".
     */
    public static class DriverEntry {

        private String name;

        /**
         * Keys keep the driver prefix; importSelectedDataSources relies on that when it compares
         * them with "<driver>.<suffix>".
         */
        private HashMap<String, String> properties = new HashMap<String, String>();

        public DriverEntry(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void putProperty(String key, String value) {
            properties.put(key, value);
        }

        /**
         * Returns the live map, so callers see and change the entry's own properties.
         */
        public HashMap<String, String> getProperties() {
            return properties;
        }

        /**
         * The name is what the driver editor combo lists and what the table shows as the driver
         * value.
         */
        @Override
        public String toString() {
            return name;
        }

        /**
         * Returns null when the key is absent.
         */
        public String getProperty(String key) {
            if (!properties.containsKey(key)) {
                return null;
            }
            return properties.get(key);
        }

    }

    /**
     * One ".dll" key of the configuration, with the drivers from its comma-separated value in
     * their listed order.
     */
    public static class DriverGroup {

        private String name;

        private ArrayList<DriverEntry> driverList = new ArrayList<DriverEntry>();

        public DriverGroup(String name) {
            this.name = name;
        }

        public void addDriver(DriverEntry driver) {
            driverList.add(driver);
        }

        /**
         * Returns the live list; DriverEditor indexes it to fill its combo.
         */
        public ArrayList<DriverEntry> getDrivers() {
            return driverList;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Lays out a driver's properties in two grid columns, key label on the left and value on the
     * right, under a separator that spans both columns.
     */
    private static class PropertiesPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        public PropertiesPanel(DriverEntry entry) {
            super(new GridBagLayout());
            setBorder(new EmptyBorder(10, 10, 10, 10));
            // Grid row counter, advanced after the separator and after each property row.
            int row = 0;

            JLabel label = null;
            if (entry != null) {
                add(new LabeledSeparator(entry.getName()), new GridBagConstraints(0, row, 2, 1, 1, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                row++;
            }

            // With no entry, a disabled hint label takes the value column.
            if (entry == null) {
                label = new JLabel(
                        LicenseMessages.getInstance().getMsg("configimport.datasources.selectDriverForProperties"));
                label.setEnabled(false);
                add(label, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                row++;
            } else {
                HashMap<String, String> map = entry.getProperties();
                // Rows follow HashMap iteration order, not the order of the keys in the
                // configuration.
                for (String key : map.keySet()) {
                    add(new JLabel(key + ":"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10),
                            0, 0));
                    label = new JLabel(map.get(key));
                    add(label,
                            new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
                    row++;
                }
            }
            // at the last position, add an empty panel
            JPanel empty = new JPanel();
            // The filler takes all vertical weight, so the property rows stay at the top of the
            // scroll view.
            add(empty, new GridBagConstraints(1, row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }

    }

    /**
     * Class to handle selection of items in the list.
     */
    public class DriverSelectionListener implements ListSelectionListener {

        private JTable table;

        DriverSelectionListener(JTable table) {
            this.table = table;
        }

        /**
         * Adjusting events are ignored so the details panel is rebuilt once per finished selection
         * change.
         */
        public void valueChanged(ListSelectionEvent event) {
            if (!event.getValueIsAdjusting()) {
                // fetch current row selection
                int row = table.getSelectedRow();
                // A row of -1 means the selection was cleared, which shows the hint panel.
                if (row >= 0) {
                    // show the properties of the selected driver
                    DriverEntry entry = driverTableModel.getPropertyAt(row);
                    showDriverDetails(entry);
                } else {
                    // no data source selected
                    showDriverDetails(null);
                }
            }
        }
    }

    /**
     * Renderer that shows the cell entry in a combo box with a basic UI.
     */
    private static class ColumnCellRenderer extends JComboBox implements TableCellRenderer {

        private static final long serialVersionUID = 1L;

        /**
         * One instance is reused for every cell; each call empties it and adds the single value to
         * show.
         */
        public ColumnCellRenderer() {
            setUI(new BasicComboBoxUI());
            setOpaque(false);
        }

        /**
         * Set the foreground, background and text. 
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {

            if (isSelected) {
                this.setBackground(table.getSelectionBackground());
                this.setForeground(table.getSelectionForeground());
            } else {
                this.setBackground(table.getBackground());
                this.setForeground(table.getForeground());
            }
            // The column identifiers set in showDataSourcesDialog decide the text: column "scope"
            // shows the name for the scope number, column "driver" the value's text.
            removeAllItems();
            if (table.getColumnModel().getColumn(column).getIdentifier().equals("scope")) {
                addItem(ScopeItem.getNameForNumber((Integer) value));
            }
            if (table.getColumnModel().getColumn(column).getIdentifier().equals("driver")) {
                addItem(value.toString());
            }
            return this;
        }
    }

    /**
     * The table that handles mouse events for the popup menu and passes the rest of the mouse events to the 
     * RowMappingTable.
     */
    private class DriverTable extends RowMappingTable {

        private static final long serialVersionUID = 1L;

        /**
         * Constructor for the table
         * 
         * @param dm The data model for the table.
         */
        public DriverTable(TableModel dm) {
            super(dm);
        }

        /**
         * Show the PopupMenu. Otherwise do the default action.
         */
        protected void processMouseEvent(MouseEvent event) {
            // Popup triggers open the context menu at the mouse position; all other mouse events
            // go to RowMappingTable so that selection and editing keep working.
            if (event.isPopupTrigger()) {
                popup.show((JComponent) event.getSource(), event.getX(), event.getY());
            } else {
                super.processMouseEvent(event);
            }
        }
    }

    /**
     * Cell editor to edit the scopes.
     */
    private static class ScopeEditor extends AbstractCellEditor implements ItemListener, TableCellEditor {

        private static final long serialVersionUID = 1L;

        /**
         * Assigned a new combo on each edit; the constructor argument is not kept, only its items.
         */
        private JComboBox scopeCombo;

        /**
         * Snapshot of the scope choices taken at construction, shared by every combo this editor
         * builds.
         */
        private ScopeItem[] items;

        public ScopeEditor(JComboBox scopeCombo) {
            items = new ScopeItem[scopeCombo.getItemCount()];
            for (int i = 0; i < scopeCombo.getItemCount(); i++) {
                items[i] = (ScopeItem) scopeCombo.getItemAt(i);
            }
        }

        /**
         * Show the combo box with all possible scope options.
         */
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Builds a new combo for each edit and preselects the item matching the cell's scope
            // number.
            this.scopeCombo = new JComboBox(items);
            this.scopeCombo.addItemListener(this);
            this.scopeCombo.setSelectedItem(ScopeItem.getItemForNumber((Integer) value));
            return this.scopeCombo;
        }

        /**
         * Get the value in the cell.
         */
        public Object getCellEditorValue() {
            // Returns the selected ScopeItem object, not an Integer.
            return scopeCombo.getSelectedItem();
        }

        public void itemStateChanged(ItemEvent item) {
            // stop editing as soon as an item was chosen
            fireEditingStopped();
        }
    }

    /**
     * Cell editor to edit the data sources.
     */
    private class DriverEditor extends AbstractCellEditor implements ItemListener, TableCellEditor {

        private static final long serialVersionUID = 1L;

        /**
         * Rebuilt on every edit, since each row offers its own group's drivers.
         */
        private JComboBox driverCombo;

        /**
         * Non-static because getTableCellEditorComponent reads driverTableModel and importPrefix
         * from the outer instance.
         */
        public DriverEditor() {
        }

        /**
         * Fill Combo box with all possible driver entries. These are extracted from the config groups with the row
         * index.
         */
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            this.driverCombo = new JComboBox();
            this.driverCombo.addItemListener(this);
            // The view row is converted to a model row, so sorting does not make a row show
            // another group's drivers.
            int rowIndex = ((SortableTableModel) table.getModel()).convertRowIndexToModel(row);
            ArrayList<DriverEntry> drivers = driverTableModel.getConfigAt(rowIndex).getDrivers();
            // The "do not import" text always comes first; for a group with drivers a and b the
            // combo holds that text, a and b.
            this.driverCombo.addItem(LicenseMessages.getInstance()
                    .getMsg("config" + importPrefix + ".datasources.doNotImport"));
            for (int i = 0; i < drivers.size(); i++) {
                this.driverCombo.addItem(drivers.get(i).toString());
            }
            // Preselects the cell's current text, which matches either the first item or a driver
            // name.
            this.driverCombo.setSelectedItem(value);

            if (isSelected) {
                this.driverCombo.setForeground(table.getSelectionForeground());
                this.driverCombo.setBackground(table.getSelectionBackground());
            } else {
                this.driverCombo.setForeground(table.getForeground());
                this.driverCombo.setBackground(table.getBackground());
            }
            return this.driverCombo;
        }

        /**
         * Get value of the selected entry.
         */
        public Object getCellEditorValue() {
            // Returns the selected text, either a driver name or the "do not import" text.
            return this.driverCombo.getSelectedItem();
        }

        public void itemStateChanged(ItemEvent item) {
            // stop editing as soon as an item was chosen
            fireEditingStopped();
        }
    }
}
