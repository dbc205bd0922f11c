/*
 * Shows the configurations of one scope as a single-column table, with the scope's name in a label
 * to the left. When ConfigHub allows reading the scope, the table becomes a drag source and drop
 * target. The dragged string has the form "scopeName::configName", and drops coming from the same
 * scope are refused. handleDrop copies the dropped configuration into this scope through
 * ConfigHub, inserts it at the top and fires a "ConfigurationChanges" property change for
 * listeners. ConfigCellRenderer draws each name and can mark the active configuration.
 * ConfigCellEditor turns an edited name into a copy under the new name within the same scope.
 */
package com.inet.report.config.ui;

import com.inet.config.Configuration;
import com.inet.config.ConfigHub;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.validation.UiHelper;
import com.inet.report.validation.UniqueNames;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.util.prefs.BackingStoreException;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * List component showing configurations as a table. Supports drag and drop to
 * copy configurations to another scope and cell editing to rename or copy the
 * configurations.
 * 
 */
public class DragDropList extends JPanel {

	private static final long serialVersionUID = 1L;

	
	/**
	 * Scope number that all ConfigHub lookups, copies and drop checks of this list use.
	 */
	private final int scope;

	private JTable table;

	private DefaultTableModel model;

	private Border defaultBorder;

	/**
	 * When true, the renderer shows the active configuration in bold with an extra label.
	 */
	private final boolean highlightActive;

	private JLabel scopeLabel;

	/**
	 * Shown around the table while a drag is over it; replaced by defaultBorder on exit or drop.
	 */
	private LineBorder dragOverBorder = new LineBorder(new Color(44, 91, 247), 1);

	/**
	 * creates the component
	 * 
	 * @param scope the scope of this list
	 * @param highlightActive set to <code>true</code> if the active configuration in this scope should be highlighted 
	 */
	public DragDropList(int scope, boolean highlightActive) {
		this.highlightActive = highlightActive;
		
		setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		JPanel tablePanel = new JPanel();
		tablePanel.setOpaque(false);
		this.setLayout(new BorderLayout(10,0));
		this.add(tablePanel,BorderLayout.CENTER);

		// The scope name is built from the scope and the current operating-system user name.
		scopeLabel = new JLabel(UiHelper.scopeName(scope, System.getProperty("user.name")));
		scopeLabel.setName("DragDropList_scopeLabel");
		scopeLabel.setOpaque(false);
		scopeLabel.setVerticalAlignment(SwingConstants.TOP);
		this.add(scopeLabel, BorderLayout.WEST);
		this.scope = scope;
		// Cells are editable only while ConfigHub allows reading this scope; otherwise the default
		// rule of DefaultTableModel applies.
		this.model = new DefaultTableModel(new String[] { UiHelper.scopeName(scope, System.getProperty("user.name")) }, 0) {
			public boolean isCellEditable(int row, int column) {
				if (!ConfigHub.canRead(scope)) {
					return false;
				}
				return super.isCellEditable(row, column);
			};
		};
		table = new JTable(model) {

			private static final long serialVersionUID = 1L;

			// Message painted across the table when it has no rows.
			private String emptyText = LicenseMessages.getInstance().getMsg("config.noConfigInCurrentScope");
			
			
			@Override
			public Dimension getPreferredSize() {
				Dimension retval = super.getPreferredSize();
				// Keeps at least one row of height (20 pixels, set below), so an empty table still
				// has room for the empty-scope message.
				retval.height = Math.max(retval.height, table.getRowHeight());
				return retval;
			}
			@Override
			public void paint(Graphics g) {
				super.paint(g);
				if(getModel().getRowCount() == 0 ){
					Graphics2D g2d = (Graphics2D) g;
					g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
							RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
							RenderingHints.VALUE_RENDER_QUALITY);
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					
					g.setColor(this.getGridColor());
					g.setFont(g.getFont().deriveFont(Font.ITALIC));
					FontMetrics fontMetrics = g.getFontMetrics();
					// The baseline centres the text vertically. For a height of 20, a font height
					// of 16 and an ascent of 12, y = 10 - 8 + 12 = 14.
					g.drawString(emptyText, 5, getHeight() / 2 - fontMetrics.getHeight()/2 + fontMetrics.getAscent());
				}
			}
		};
		table.setName("DragDropList_dataTable");
		table.setRowHeight(20);
		table.setAutoscrolls(true);
		table.setOpaque(false);
		// Built from the grid colour so the outline matches the grid; kept so it can be restored
		// after a drag.
		defaultBorder = new LineBorder(table.getGridColor(), 1);
		table.setBorder(defaultBorder);
		// Every cell goes through ConfigCellRenderer; only column 0 exists, and it is edited by
		// ConfigCellEditor.
		table.setDefaultRenderer(Object.class, new ConfigCellRenderer());
		table.getColumnModel().getColumn(0).setCellEditor(new ConfigCellEditor());
		tablePanel.setLayout(new BorderLayout());
		tablePanel.add(table, BorderLayout.CENTER);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setResizingAllowed(false);
		table.getTableHeader().setReorderingAllowed(false);
		if (ConfigHub.canRead(scope)) {
			// drop only if operator has rights to use scope
			model.addTableModelListener(new TableModelListener() {

				@Override
				public void tableChanged(TableModelEvent e) {
					// show the move cursor only while there are entries to drag
					if (model.getRowCount() == 0) {
						table.setCursor(Cursor.getDefaultCursor());
					} else {
						table.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					}
				}
			});
			
			table.setDragEnabled(true);
			// Drops may land on a row or between rows, but handleDrop always inserts at the top.
			table.setDropMode(DropMode.ON_OR_INSERT_ROWS);
			DropTargetListener dropTargetListener = new DropTargetListener() {

				public void dropActionChanged(DropTargetDragEvent e) {
					// Redraws all rows when the user changes the drop action during a drag.
					model.fireTableDataChanged();
				}

				public void drop(DropTargetDropEvent e) {
					// The highlight is removed before the payload is examined, so it also
					// disappears for rejected drops.
					table.setBorder(defaultBorder);
					try {
						Transferable transferable = e.getTransferable();
						Object data = transferable.getTransferData(DataFlavor.stringFlavor);
						if (!isFromOtherScope((String) data)){
							e.rejectDrop();
						} else {
							handleDrop(e);
						}
					} catch (UnsupportedFlavorException ex) {
						ex.printStackTrace();
						e.rejectDrop();
					} catch (IOException ex) {
						ex.printStackTrace();
						e.rejectDrop();
					}
				}

				private boolean isFromOtherScope(String data) {
					// The payload must split on "::" into exactly two parts. For example,
					// "name::foo" gives a scope name and "foo"; a string without "::" is not
					// accepted.
					String[] splittedData = data.split("::");
					if (splittedData.length == 2) {
						// data of first column is expected
						String scope = splittedData[0];
						int oldScope = 4;
						if (scope.equals(ConfigHub.scopeName(1))) {
							oldScope = 1;
						} else if (scope.equals(ConfigHub.scopeName(2))) {
							oldScope = 2;
						}
						// A scope name matching neither scopeName(1) nor scopeName(2) maps to 4.
						// The drop counts as foreign only when the mapped scope differs from this
						// list's scope.
						return oldScope!=DragDropList.this.scope;
					}
					return false;
				}
				
				public void dragOver(DropTargetDragEvent e) {
					try {
						Transferable transferable = e.getTransferable();
						Object data = transferable.getTransferData(DataFlavor.stringFlavor);
						if (!isFromOtherScope((String) data)){
							// prevent drop copy to same scope
							e.rejectDrag();
						}
					} catch (UnsupportedFlavorException ex) {
						ex.printStackTrace();
						e.rejectDrag();
					} catch (IOException ex) {
						ex.printStackTrace();
						e.rejectDrag();
					}

				}

				public void dragExit(DropTargetEvent dte) {
					table.setBorder(defaultBorder);
				}

				public void dragEnter(DropTargetDragEvent e) {
					// The highlight is set before the check, so it also appears for a refused
					// drag; dragExit or drop removes it again.
					table.setBorder(dragOverBorder);
					try {
						Transferable transferable = e.getTransferable();
						Object data = transferable.getTransferData(DataFlavor.stringFlavor);
						if (!isFromOtherScope((String) data)){
							// prevent drop copy to same scope
							e.rejectDrag();
						}
					} catch (UnsupportedFlavorException ex) {
						ex.printStackTrace();
						e.rejectDrag();
					} catch (IOException ex) {
						ex.printStackTrace();
						e.rejectDrag();
					}
				}
			};
			// Registered only inside the canRead branch, so lists for unreadable scopes accept no
			// drops.
			this.setDropTarget(new DropTarget(table, dropTargetListener));
		}
	}

	/**
	 * provides access to the label containing the name of the scope this list is associated with
	 * 
	 * @return label containing the scope name 
	 */
	public JLabel getScopeLabel() {
		return scopeLabel;
	}

	/**
	 * provides access to the table displaying the configuration items
	 * 
	 * @return configuration item table
	 */
	public JTable getTable() {
		return table;
	}

	/**
	 * provides access to the table model of the internal table
	 * 
	 * @return table model
	 */
	public DefaultTableModel getTableModel() {
		return (DefaultTableModel) table.getModel();
	}

	private void fireConfigurationChanged() {
		// Listeners watch the "ConfigurationChanges" property; since the old value is false and
		// the new value is true, every call fires.
		this.firePropertyChange("ConfigurationChanges", false, true);
	}

	/**
	 * clears the configuration list
	 */
	public void clearList() {
		  if (getTableModel().getRowCount() > 0) {
		      // Rows are removed from last to first so the indices of the rows not yet removed do
		      // not shift.
		      for (int i = getTableModel().getRowCount() - 1; i >= 0; i--) {
		    	  getTableModel().removeRow(i);
		    	  getTableModel().fireTableRowsDeleted(i, i);
		      }
		    }
		  getTableModel().fireTableDataChanged();
	}

	/**
	 * Reads the source scope from the payload the same way as isFromOtherScope, copies the
	 * configuration through ConfigHub, flushes it and puts it in row 0. Once the payload has been
	 * read, the table refresh and the change event run whether or not the copy succeeded.
	 */
	private void handleDrop(DropTargetDropEvent dtde) throws SecurityException, HeadlessException {
		Transferable transferable = dtde.getTransferable();
		try {
			Object data = transferable.getTransferData(DataFlavor.stringFlavor);
			String[] splittedData = ((String) data).split("::");
			if (splittedData.length == 2) {
				// data of first column is expected
				String scope = splittedData[0];
				int oldScope = 4;
				if (scope.equals(ConfigHub.scopeName(1))) {
					oldScope = 1;
				} else if (scope.equals(ConfigHub.scopeName(2))) {
					oldScope = 2;
				}
				String configName = splittedData[1];
				// If this scope has no configuration with the dragged name, the copy keeps that
				// name.
				try {
					// prevent name conflicts;
					if (ConfigHub.getInstance().getConfiguration(this.scope, configName) == null) {
						// no naming issues
						ConfigHub.getInstance().copy(oldScope, configName, this.scope, configName);
						Configuration config = ConfigHub.getInstance().getConfiguration(this.scope, configName);
						config.flush();
						model.insertRow(0, new Object[]{config});
					} else {
						// we have to rename
						String newName = UniqueNames.uniqueName(this.scope, configName);
						// On a name clash, UniqueNames picks a free name in this scope, so
						// dropping "foo" into a scope that already has "foo" creates a copy under
						// a different name.
						ConfigHub.getInstance().copy(oldScope, configName, this.scope, newName);
						Configuration config = ConfigHub.getInstance().getConfiguration(this.scope, newName);
						config.flush();
						model.insertRow(0, new Object[]{config});
					}
					// A copy into the temp scope also shows an information message.
					if (this.scope == Configuration.SCOPE_TEMP) {
						JOptionPane.showMessageDialog(this,
								LicenseMessages.getInstance().getMsg("config.edit.create.temp.designer"));
					}
					// The drop is reported as successful only after the copy, the flush, the row
					// insert and any temp-scope message.
					dtde.dropComplete(true);
				} catch (SecurityException sex) {
					sex.printStackTrace();
					// insufficent rights for target scope
					dtde.dropComplete(false);
				} catch (BackingStoreException bex) {
					bex.printStackTrace();
					// problem reading or writing datastore for source scope
					dtde.dropComplete(false);
				}
			} else {
				// A payload that does not split into exactly two parts ends the drop as failed,
				// but the refresh below still runs.
				dtde.dropComplete(false);
			}
			// we refresh all configuration items...
			model.fireTableDataChanged();
			// we refresh all components depending from the current configuration 
			fireConfigurationChanged();
		} catch (UnsupportedFlavorException ufex) {
			ufex.printStackTrace();
			// transferred data are no strings
			dtde.dropComplete(false);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			dtde.dropComplete(false);
		}
	}

	/**
	 * renderer for the first culumn of the table displaying the configuration items
	 * 
	 */
	public class ConfigCellRenderer extends JPanel implements TableCellRenderer {

		private static final long serialVersionUID = 1L;

		private DefaultTableCellRenderer rendererDelegate;

		public ConfigCellRenderer() {
			rendererDelegate = new DefaultTableCellRenderer();
			this.setOpaque(true);
			this.setLayout(new BorderLayout());
			this.setBorder(BorderFactory.createEmptyBorder());
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// One panel instance is reused for every cell, so the children from the previous cell
			// must be cleared first.
			removeAll();
			// The default renderer is used only to compute the selection and focus colours and
			// font, which are copied onto the fresh name label.
			JLabel renderer = (JLabel) rendererDelegate.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			renderer.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
			JLabel lblConfigName = new JLabel(value == null ? "" : value.toString());			
			UiHelper.copyLabelStyle(renderer, lblConfigName);
			add(lblConfigName, BorderLayout.CENTER);
			if (value instanceof Configuration) {
				Configuration config = (Configuration) value;
				lblConfigName.setText(config.getName());
				// Compared with equals against ConfigHub's active configuration. While the row is
				// not selected, its background is also tinted; the row also gets a label on the
				// right.
				if (highlightActive && ConfigHub.getInstance().getActiveConfiguration().equals(config)) {
					lblConfigName.setFont(lblConfigName.getFont().deriveFont(Font.BOLD));
					if (!isSelected) {
						lblConfigName.setBackground(UniqueNames.validColor);
					}
					JLabel lblActiveConfig = new JLabel(LicenseMessages.getInstance().getMsg("config_select.activeConf"));
					UiHelper.copyLabelStyle(lblConfigName, lblActiveConfig);
					add(lblActiveConfig, BorderLayout.EAST);
				}
			}
			return this;
		}

	}

	/**
	 * provides rename and copy posibilty for configurations
	 *
	 */
	public class ConfigCellEditor extends DefaultCellEditor implements FocusListener {

		private static final long serialVersionUID = 1L;

		public ConfigCellEditor() {
			super(new JTextField());
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// The edited Configuration is stored on the text field so that getCellEditorValue can
			// read it back when the edit ends.
			if (value instanceof Configuration) {
				((JTextField) this.editorComponent).setText(((Configuration) value).getName());
				((JTextField) this.editorComponent).putClientProperty("config", value);
			} else {
				((JTextField) this.editorComponent).setText("");			
			}
			// Added on each edit start and removed in stopCellEditing. Losing focus therefore
			// commits the edit, and listeners do not pile up across edits.
			editorComponent.addFocusListener(this);
			return editorComponent;
		}

		@Override
		public void focusLost(FocusEvent e) {
			stopCellEditing();
		}

		@Override
		public void focusGained(FocusEvent e) {
			// no action needed
		}

		@Override
		public boolean stopCellEditing() {
			// The listener must be removed before stopping, because a focus change caused by
			// ending the edit would otherwise call stopCellEditing again.
			editorComponent.removeFocusListener(this);
			return  super.stopCellEditing();
		}
		
		@Override
		public Object getCellEditorValue() {
			// The returned object is stored in the model, so the cell shows whichever
			// Configuration this method returns.
			Configuration config = (Configuration) ((JTextField) this.editorComponent).getClientProperty("config");
			// rename
			ConfigHub configHub = ConfigHub.getInstance();
			try {
				String oldName = config.getName();
				String newName = ((JTextField) this.editorComponent).getText();
				// If the original name no longer exists in this scope, nothing is copied and the
				// stored object is returned unchanged.
				if (ConfigHub.getInstance().getConfiguration(scope, oldName)==null){
					// must exist
					return config;
				}
				if (!oldName.equals(newName)) {
					if (ConfigHub.getInstance().getConfiguration(scope, newName) == null) {
						// The new name is created by copying the configuration within this scope,
						// then the copy is flushed and becomes the cell's value.
						configHub.copy(scope, oldName, scope, newName);
						config = configHub.getConfiguration(scope, newName);
						config.flush();
						// The change event is deferred to the event thread's queue, so it fires
						// after the table has finished storing the edited value.
						SwingUtilities.invokeLater(new Runnable() {
							
							@Override
							public void run() {
								DragDropList.this.firePropertyChange("ConfigurationChanges", false, true);		
							}
						});
					} else {
						// The new name is already taken: the cell keeps the original configuration
						// and an error dialog says the name was reverted.
						config = configHub.getConfiguration(scope, oldName);
						JOptionPane.showMessageDialog(
								null,
								config
										+ " "
										+ LicenseMessages.getInstance().getMsg("reverted"),
								LicenseMessages.getInstance().getMsg("error"), JOptionPane.ERROR_MESSAGE);
					}
				}
			} catch (BackingStoreException e) {
				// error while rename
				JOptionPane.showMessageDialog(
						null,
						config
								+ " "
								+ LicenseMessages.getInstance().getMsg("reverted"),
						LicenseMessages.getInstance().getMsg("error"), JOptionPane.ERROR_MESSAGE);
			}
			return config;
		}
	}
}
