/*
 * Builds the scrollable body of a settings dialog from a list of properties. Each property's
 * editor comes from RendererFactory and becomes either its own row or a row inside a shared group
 * panel, stacked in a one-column TableLayout. When the panel shows the writable "category.other"
 * category, a final row lets the user type a new item name. Adding that item puts a
 * CustomStringProperty into the category and calls refresh, which rebuilds the whole centre
 * component. refresh only works for panels built from a Category, because only that constructor
 * stores the category and installs the borderLayout field as the layout.
 */
package com.inet.report.config.ui;

import com.inet.lib.swing.ButtonFactory;
import com.inet.lib.swing.UiUtils;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.model.Category;
import com.inet.report.config.model.PropertySet;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.d.b.property.CustomStringProperty;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.d.b.property.PropertyMarker;
import com.inet.report.editor.images.Icons;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;
import com.inet.report.validation.UiHelper;
import com.inet.report.validation.ValidationField;
import com.inet.report.validation.Validator;
import com.inet.report.editor.widgets.RendererFactory;
import com.inet.report.editor.widgets.ValueRenderer;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CategoryDialogContentPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	private CategoryPresenter presenter;
	private Category category;
	/**
	 * Copy of the panel's background colour, taken when the field is initialised (before the
	 * constructor body runs). It is the base colour from which every row shade is derived.
	 */
	private Color bgColor = new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue());
	private BorderLayout borderLayout = new BorderLayout();
	
	/**
	 * Set once the add-item row has been built. getPreferredSize then reserves extra height for
	 * it.
	 */
	private boolean otherOptionShown = false;
	
	/**
	 * Pixels added to the preferred height while the add-item row is shown.
	 */
	protected static final int EXTRA_HEIGHT = 80;
	
	/**
	 * Uses the borderLayout field as the layout so that refresh can later find and replace the
	 * CENTER component through it.
	 */
	public CategoryDialogContentPanel(Category category, CategoryPresenter presenter) {
		this.category = category;
		this.presenter = presenter;
		
		setLayout(borderLayout);
		JPanel pnlProperties = createCategoryPanel(category);
		pnlProperties.setName("CategorieDialogContentPanel_compCategorieDialogContent");
		add(UiHelper.wrapInScrollPane(pnlProperties), BorderLayout.CENTER);
	}

	/**
	 * Leaves category null, so no add-item row is built and refresh does nothing for this panel.
	 */
	public CategoryDialogContentPanel(PropertySet pset, CategoryPresenter presenter) {
		setLayout(new BorderLayout());
		this.presenter = presenter;
		JComponent pnlProperties = createGroupPanel(pset);
		pnlProperties.setName("CategorieDialogContentPanel_compCategorieDialogContent");
		add(UiHelper.wrapInScrollPane(pnlProperties), BorderLayout.CENTER);
	}

	private JPanel createCategoryPanel(Category category) {
		JPanel panel = new JPanel();
		panel.setName("CategorieDialogContentPanel_pnlContentProperties");
		// Starts with one FILL column and one PREFERRED row; addProperties inserts a further row
		// for each component it adds.
		panel.setLayout(new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED },}));
		addProperties(category.getProperties(), panel);
		return panel;
	}

	private JComponent createGroupPanel(PropertySet pset) {
		JPanel panel = new JPanel();
		panel.setName("CategorieDialogContentPanel_pnlContentProperties");
		// addProperties casts this layout to TableLayout, so oneColumnLayout has to return one.
		panel.setLayout(UiHelper.oneColumnLayout());
		addProperties(pset.getPropertyList(), panel);
		return panel;
	}
	
	/**
	 * Walks the properties in order. Consecutive non-standalone properties share one group panel,
	 * and a PropertyMarker ends the current group and gets its own row. Each top-level row is
	 * shaded by its index, and every row but the first also gets a line border. All renderer
	 * labels are equalized in width at the end.
	 */
	private void addProperties(List<Property<?>> propertyList, JPanel panel) {
		List<JLabel> allLabels = new ArrayList<>();
		JPanel groupPanel = null;
		JComponent lastItem = null;
		for (Property<?> option : propertyList) {
			ValueRenderer valueRenderer = RendererFactory.createRenderer(option, presenter);
			if (!valueRenderer.isReadOnly()) {
				continue;
			}
			if (option instanceof PropertyMarker) {
				if (groupPanel != null) {
					// close the current group, this option is shown on its own
					groupPanel = null;
				}
			} else if (groupPanel == null) {
				// create a new group
				groupPanel = new JPanel();
				groupPanel.setName("CategorieDialogContentPanel_pnlContentProperties");
				groupPanel.setLayout(UiHelper.oneColumnLayout());
				// The shade is taken from the index the new row is about to occupy, which is the
				// current component count.
				groupPanel.setBackground(UiHelper.alternateShade(panel.getComponentCount(), bgColor));
				if (panel.getComponentCount()>0) {
					groupPanel.setBorder(BorderFactory.createCompoundBorder(UiUtils.createBorder(1), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
				} else {
					groupPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				}
				TableLayout layout = (TableLayout) panel.getLayout();
				// The row is inserted before the add, so both calls see the same count. With two
				// rows already present, the new row goes in at index 2 and is placed with the
				// constraint "0,2".
				layout.insertRow(panel.getComponentCount(), TableLayout.PREFERRED);
				panel.add(groupPanel, "0," + panel.getComponentCount());
				lastItem = groupPanel;
			}
			if (valueRenderer != null) {
				if (groupPanel == null) {
					JComponent editor = valueRenderer.getEditor();
					// Path for a standalone property (a marker, or any property once the group has
					// been closed): its editor becomes a top-level row with its own shade and
					// border.
					editor.setBackground(UiHelper.alternateShade(panel.getComponentCount(), bgColor));
					if (panel.getComponentCount()>0) {
						editor.setBorder(BorderFactory.createCompoundBorder(UiUtils.createBorder(1), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
					} else {
						editor.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
					}
					TableLayout layout = (TableLayout) panel.getLayout();
					layout.insertRow(panel.getComponentCount(), TableLayout.PREFERRED);
					panel.add(editor, "0," + panel.getComponentCount());
					// Without this, the shade set above would not be painted.
					editor.setOpaque(true);
					lastItem = editor;
				} else {
					// Inside a group the editor only gets a new row in the group panel; shading
					// and border come from the group. A null editor adds nothing.
					JComponent editor = valueRenderer.getEditor();
					if (editor != null) {
						TableLayout layout = (TableLayout) groupPanel.getLayout();
						layout.insertRow(groupPanel.getComponentCount(), TableLayout.PREFERRED);
						groupPanel.add(editor, "0," + groupPanel.getComponentCount());
					}
				}
				// Labels from every renderer are collected so that their widths can be aligned
				// once all rows exist.
				allLabels.addAll(valueRenderer.getLabels());
			}
		}
		// Only a Category-based panel whose category is writable and has the key "category.other"
		// gets the add-item row.
		if (category != null && !category.isReadonly() && category.getKey().equals("category.other")) {
			otherOptionShown = true;
			
			// add option to add other items
			JPanel otherPanel = new JPanel();
			otherPanel.setName("CategorieDialogContentPanel_pnlContentProperties");
			otherPanel.setLayout(UiHelper.threeColumnLayout());
			otherPanel.setBackground(UiHelper.alternateShade(panel.getComponentCount(), bgColor));
			otherPanel.setBorder(BorderFactory.createCompoundBorder(UiUtils.createBorder(1), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
			
			// label and text field
			JLabel lblDescripton = new JLabel(LicenseMessages.getInstance().getMsg("config.otheroption.add.label"));
			final ValidationField textField  = new ValidationField();
			
			// add button
			final AbstractAction addAction = new AbstractAction("", Icons.getIcon("button_add_16.png")) {
				public void actionPerformed(ActionEvent e) {
					// The text is trimmed, so input of only spaces counts as empty and shows the
					// empty-name error instead of adding anything.
					String newItem = textField.getText().trim();
					if (newItem.isEmpty()) {
						textField.showError(LicenseMessages.getInstance().getMsg("config.otheroption.add.emptyname"));
						return;		
					}
					if (textField.isInputValid()) {
						// add items to category
						CustomStringProperty newOption = new CustomStringProperty(new ConfigProperty(newItem));
						newOption.setLabel(newItem);
						// refresh then rebuilds the whole panel, so the new item appears as a row
						// and a fresh, empty text field replaces this one.
						category.addProperty(newOption);
						
						// refresh
						refresh();
					}
				}
			};
				
			// validator
			textField.setValidator(new Validator() {

				@Override
				public String getErrorMessage(String input) {
					// A name is rejected if ConfigProperty already knows the key or the category
					// already holds a property with it; otherwise it must be at most 80
					// characters.
					if (ConfigProperty.findByKey(input) != null || category.findProperty(input) != null) {
						return LicenseMessages.getInstance().getMsg("config.otheroption.add.already_exists");
					} else if (input.length()>80) {
						return LicenseMessages.getInstance().getMsg("config.otheroption.add.toolong");
					}
					return null;
				}
			});
			
			otherPanel.add(lblDescripton, "0,0");
			otherPanel.add(textField, "1,0");
			// button
			final JButton addButton = ButtonFactory.createActionButton(addAction);
			addButton.setToolTipText(LicenseMessages.getInstance().getMsg("config.otheroption.add.label"));
			
			// Pressing Enter in the field runs the same add action as the button.
			textField.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					addAction.actionPerformed(arg0);
				}
			});
			
			// The button starts disabled. The listener below enables it whenever the untrimmed
			// text is non-empty, so "  " enables it, and the action then reports an empty name.
			addButton.setEnabled(false);
			textField.addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					if (textField.getText()!=null) {
						addButton.setEnabled(!textField.getText().isEmpty());
					}
				}
				public void removeUpdate(DocumentEvent e) {
					if (textField.getText()!=null) {
						addButton.setEnabled(!textField.getText().isEmpty());
					}
				}
				public void insertUpdate(DocumentEvent e) {
					if (textField.getText()!=null) {
						addButton.setEnabled(!textField.getText().isEmpty());
					}
				}
			});
			
			otherPanel.add(addButton, "2,0");
			allLabels.add(lblDescripton);
			
			TableLayout panelLayout = (TableLayout) panel.getLayout();
			panelLayout.insertRow(panel.getComponentCount(), TableLayout.PREFERRED);
			panel.add(otherPanel, "0," + panel.getComponentCount());
			
			lastItem = otherPanel;
		}
		if (lastItem != null) {
			// The outer panel takes the last row's colour so the space below the last row blends
			// with it.
			panel.setBackground(lastItem.getBackground());
			panel.setOpaque(true);
		}
		// Runs after the add-item row, so its description label is aligned with the property
		// labels.
		UiHelper.equalizeLabelWidths(allLabels);
	}

	/**
	 * Replaces the CENTER component with a panel rebuilt from the category's current properties,
	 * then revalidates and repaints so the change becomes visible.
	 */
	public void refresh() {
		if (category != null) {
			remove(borderLayout.getLayoutComponent(BorderLayout.CENTER));
			JComponent pnlProperties = createCategoryPanel(category);
			pnlProperties.setName("CategorieDialogContentPanel_compCategorieDialogContent");
			add(UiHelper.wrapInScrollPane(pnlProperties), BorderLayout.CENTER);
			revalidate();
			repaint();
		}
	}
	
	@Override
	public Dimension getPreferredSize() {
		// The added height is reserved on top of the computed preferred size whenever the add-item
		// row has been built.
		if (otherOptionShown) {
			Dimension size = super.getPreferredSize();
			return new Dimension(size.width, size.height + EXTRA_HEIGHT);
		} else {
			return super.getPreferredSize();
		}
	}
	
	public Category getCategory() {
		return category;
	}

}
