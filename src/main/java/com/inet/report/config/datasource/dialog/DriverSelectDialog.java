/*
 * Modal dialog that lists the available drivers in a four-column table (name, class name, company,
 * version) and, once one is picked, opens the matching data source dialog. The table is filled
 * from DriverListBuilder when the dialog is built, and again after a classpath search in
 * reloadDrivers; the overridden addRow keeps rows sorted by name and drops duplicate class-only
 * rows. OK or a left double-click calls ok, which passes the selected class name to selectDriver;
 * that closes this dialog and stores the follow-up dialog's outcome in result, which showDialog
 * returns.
 */
package com.inet.report.config.datasource.dialog;

import com.inet.lib.swing.RowMappingTable;
import com.inet.lib.swing.UiUtils;
import com.inet.report.biff.ClassFinder;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DriverListBuilder;
import com.inet.report.config.datasource.driver.DriverDescriptor;
import com.inet.report.config.datasource.driver.DriverRegistry;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Driver selection dialog.
 */
public class DriverSelectDialog extends JDialog implements ActionListener {

	private DialogMessages messages = DialogMessages.getInstance(Locale.getDefault());

	// Constants
	private static final String ESCAPE_KEY = "escape";

	// Table models
	private DefaultTableModel tableModel = new DefaultTableModel(0, 4) {
		// Add item in a always sorted order according to the name.
		@Override
		public void addRow(Object[] item) {
			// Rows whose name differs from the class name are descriptor rows or the user-defined
			// row; rows whose name equals the class name come from discovered driver classes.
			String name = item[0].toString();
			boolean isSysDNS = !name.equals(item[1].toString());
			if (!isSysDNS) {
				// Name equals class name - check if the class is already in the list
				int rows = getRowCount();
				// A class-only row is dropped if any existing row, descriptor rows included,
				// already has the same class name in column 1.
				for (int i = 0; i < rows; i++) {
					if (item[1].toString().equals(getValueAt(i, 1).toString())) {
						return;
					}
				}
				// Example: "org.example.FooDriver" is shown as "FooDriver".
				if (name.indexOf('.') != -1) {
					name = name.substring(name.lastIndexOf('.') + 1, name.length());
				}
				item[0] = name;
			}
			// Insertion by case-insensitive name: the row goes before the first row that sorts
			// after it, so with "Alpha" and "Zed" present, "foo" lands at index 1; if none sorts
			// after it, it is appended.
			int rows = getRowCount();
			for (int i = 0; i < rows; i++) {
				if (getValueAt(i, 0).toString().compareToIgnoreCase(name) > 0) {
					super.insertRow(i, item);
					return;
				}
			}
			super.addRow(item);
		}

		// Cell are never editable
		@Override
		public boolean isCellEditable(int row, int coloumn) {
			return false;
		}
	};

	/**
	 * Stays null unless selectDriver runs, so cancel, Escape or closing the window make showDialog
	 * return null.
	 */
	private DataSourceConfig result;
	private HashMap driverNames = new HashMap(); // display name => class name

	// Swing controls
	private JTable table = new RowMappingTable(tableModel);
	private JScrollPane scrollPane;
	private JButton okButton = new JButton(messages.getMsg("ok"));
	private JButton cancelButton = new JButton(messages.getMsg("cancel"));
	private JButton helpButton = new JButton(messages.getMsg("help"));
	private JButton searchButton = new JButton(messages.getMsg("dl.searchInClasspath"));

	private int scope;

	/**
	 * The constructor
	 * 
	 * @param parent
	 *            Frame
	 * @param scope
	 *            int
	 */
	public DriverSelectDialog(Frame parent, int scope) {
		super(parent, true);
		init(scope);
	}

	/**
	 * The constructor
	 * 
	 * @param parent
	 *            Dialog
	 * @param scope
	 *            int
	 */
	public DriverSelectDialog(Dialog parent, int scope) {
		super(parent, true);
		init(scope);
	}

	private void init(int scope) {
		this.scope = scope;
		setName("dldialog");
		jbInit();
	}

	// Searches for drivers and refills the table
	void reloadDrivers() {
		// The finder is handed to ProgressDialog before the table is rebuilt; collectDrivers then
		// reads ClassFinder.getFoundDrivers as its last source.
		ClassFinder finder = ClassFinder.create();
		ProgressDialog.show((Window) getParent(), finder);
		driverNames.clear();
		// All rows are removed first, because addRow skips duplicates only for class-only rows and
		// would add descriptor rows a second time.
		tableModel.setRowCount(0);
		List<Object[]> items = new ArrayList<Object[]>();
		HashMap localDriverNames = new HashMap();
		DriverListBuilder.getInstance(Locale.getDefault()).collectDrivers(items, localDriverNames);
		for (Object[] o : items) {
			tableModel.addRow(o);
		}
		driverNames.putAll(localDriverNames);
	}

	// The UI initialization
	private void jbInit() {
		ActionListener listener = new ActionListener() {
			// Button actions
			@Override
			public void actionPerformed(ActionEvent e) {
				Object button = e.getSource();
				if (button == okButton) {
					ok();
				} else if (button == cancelButton) {
					dispose();
				} else if (button == helpButton) {
					HelpDialog.showTopic(DriverSelectDialog.this, "DriverList");
				} else if (button == searchButton) {
					driverNames.clear();
					reloadDrivers();
				}
			}
		};
		cancelButton.addActionListener(listener);
		helpButton.addActionListener(listener);
		okButton.addActionListener(listener);
		searchButton.addActionListener(listener);

		cancelButton.setName("inet.lib.cancel");
		helpButton.setName("inet.lib.help");
		okButton.setName("inet.lib.ok");
		searchButton.setName("dldialog.search");

		// The first fill collects drivers the same way as reloadDrivers but runs no classpath
		// search.
		driverNames.clear();

		List<Object[]> items = new ArrayList<Object[]>();
		HashMap localDriverNames = new HashMap();
		DriverListBuilder.getInstance(Locale.getDefault()).collectDrivers(items, localDriverNames);
		for (Object[] o : items) {
			tableModel.addRow(o);
		}
		driverNames.putAll(localDriverNames);

		scrollPane = new JScrollPane(table);

		// Driver table setup
		table.setDefaultRenderer(Object.class, new NoFocusCellRenderer());
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double-click selects; with no row selected, ok does nothing.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
					ok();
				}
			}
		});
		table.setName("dldialog.table");
		table.setShowVerticalLines(false);
		table.setShowHorizontalLines(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setPreferredScrollableViewportSize(new Dimension(400, 260));
		tableModel.setColumnIdentifiers(new Object[] {messages.getMsg("driver"), messages.getMsg("dl.className"),
				messages.getMsg("dl.driverCompany"), messages.getMsg("dl.driverVersion")});

		TableColumnModel columnModel = table.getColumnModel();
		columnModel.getColumn(0).setPreferredWidth(150);
		columnModel.getColumn(1).setPreferredWidth(130);
		columnModel.getColumn(2).setPreferredWidth(130);
		columnModel.getColumn(3).setPreferredWidth(50);

		// Dialog layout
		setTitle(messages.getMsg("dl.title"));
		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());
		contentPane.add(UiUtils.createDialog(messages.getMsg("dl.subtitle"), messages.getMsg("dl.description"),
				messages.getIcon("defaultDriver.png")),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
						0));

		// The scroll pane
		scrollPane.getViewport().setBackground(table.getBackground());
		scrollPane.setMinimumSize(new Dimension(300, 200));
		contentPane.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
				10, 10, 10, 10), 0, 0));

		// The button line
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		buttonPanel.setBorder(UiUtils.createBorder(1));
		buttonPanel.add(searchButton);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(helpButton);
		contentPane.add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Escape anywhere in the window sends ESCAPE_KEY to this dialog's actionPerformed, which
		// clicks cancel and so disposes the dialog.
		buttonPanel.registerKeyboardAction(this, ESCAPE_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		UiUtils.centerWindow(this);
	}

	// A static creation and start method
	static DataSourceConfig showDialog(Window window, int scope) {
		DriverSelectDialog dialog;
		// Any window that is not a Dialog is cast to Frame to pick the constructor.
		if (window instanceof Dialog) {
			dialog = new DriverSelectDialog((Dialog) window, scope);
		} else {
			dialog = new DriverSelectDialog((Frame) window, scope);
		}
		// The dialog is modal, so setVisible blocks until it is disposed, and only then is result
		// read.
		dialog.setVisible(true);
		return dialog.result;
	}

	// Pushes on the OK button
	void ok() {
		// Without a selection nothing happens and the dialog stays open.
		if (table.getSelectedRow() != -1) {
			selectDriver(tableModel.getValueAt(table.getSelectedRow(), 1).toString());
		}
	}

	/**
	 * Selects the driver and shows the driver dialog. Handles both registered driver
	 * descriptors and other drivers to create an appropriate data source
	 * configuration object.
	 * 
	 * @param className class name of the selected driver
	 */
	void selectDriver(String className) {
		// Disposed first, yet the table model and selection are still read below, and getOwner
		// parents the follow-up dialog.
		dispose();
		String name = tableModel.getValueAt(table.getSelectedRow(), 0).toString();
		DriverRegistry pool = DriverRegistry.getInstance(Locale.getDefault());
		// Lookup uses the display name in column 0; class-only rows hold the shortened class name
		// there, so they reach the second branch unless a descriptor has that same name.
		DriverDescriptor descriptor = pool.findDriverByName(name);

		// A known descriptor gives a configuration filled from its template and the customized
		// dialog; anything else gets a configuration with only the class name and the generic
		// dialog.
		if (descriptor != null) {
			DataSourceConfig dsc = new DataSourceConfig("", descriptor.getDriverClassName());
			dsc.applyTemplate(descriptor);
			result = CustomizedDataSourceDialog.showDialog(getOwner(), dsc, scope, descriptor, true);
		} else {
			DataSourceConfig dsc = new DataSourceConfig("", className);
			result = DataSourceDialog.showDialog(getOwner(), dsc, scope, true);
		}
	}

	// Handles ESCAPE key event
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(ESCAPE_KEY)) {
			cancelButton.doClick();
		}
	}

}
