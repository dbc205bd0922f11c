/*
 * Shows one toggle button per control, stacked in a vertical box inside a white panel with a
 * 10-pixel border. The buttons follow a control manager's controls through the ADD, REMOVE and
 * SELECTED property changes handled in propertyChange. NavigationModel holds the box, a list of
 * entries in the same order, a one-at-a-time button group and the selected index. Its add and
 * remove keep that index on the same entry. LocalBehaviour turns a button click into a SELECTED
 * change carrying the control's name. Button widths are kept between a configurable minimum and a
 * fixed maximum.
 */
package com.inet.swing.control;

import com.inet.swing.border.GlassButtonBorder;
import com.inet.swing.search.Searchable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class SideNavigationBar extends SideBar implements NavigationBar {

	/**
	 * Read by setBarProperties; the value must parse as an int, otherwise Integer.valueOf throws
	 * NumberFormatException.
	 */
	public static final String PROPERTY_MIN_WIDTH = "NavigationBar.MinWidth";

	/**
	 * Client property key for the control name stored on each button; used to find entries on
	 * select and remove, and to resolve clicks.
	 */
	private static final String PROPERTY_NAME = "CONTROL_NAME";

	/**
	 * The box holds the panel, not the button, so removal needs the panel to find the box
	 * position.
	 */
	static class NavigationEntry {
		private JPanel pnlEntry;
		private JToggleButton btnEntry;
	}

	private SideNavigationBar.LocalBehaviour mMonitor;

	private NavigationModel model;

	/**
	 * Width bounds in pixels. The size getters read these fields on every call, so a later
	 * setBarProperties change takes effect at the next layout.
	 */
	private int minimumWidth = 100;

	private int maximumWidth = 250;

	/**
	 * Construct the initial navigation bar from a control manager.
	 *
	 * @param manager
	 *            The control manager.
	 */
	public SideNavigationBar(ControlManager manager) {
		mMonitor = new LocalBehaviour();
		setupGUI(manager);
	}

	/**
	 * Returns the needed width inside this NavigationBar for the name of this control
	 * 
	 * @param control
	 *            the control to needed with
	 * @return the needed width
	 */
	public static int getWidthForControl(Control control) {
		// Uses the same alignment, text and icon as create, so this is the unclamped minimum width
		// a real entry would have.
		JToggleButton btnEntry = new JToggleButton();
		btnEntry.setHorizontalAlignment(JToggleButton.LEFT);
		btnEntry.setHorizontalTextPosition(JToggleButton.RIGHT);
		btnEntry.setText(control.getName());
		btnEntry.setIcon(control.getIcon());
		return btnEntry.getMinimumSize().width;
	}

	private JToggleButton create(Control control, boolean multi) {
		JToggleButton btnEntry = new JToggleButton() {

			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				Dimension s = super.getPreferredSize();
				// Clamps the preferred width to [minimumWidth, maximumWidth]: with 100 and 250, a
				// natural 80 becomes 100, 300 becomes 250 and 180 stays 180; if the minimum is set
				// above 250, the maximum still wins.
				return new Dimension(Math.min(maximumWidth, Math.max(minimumWidth, s.width)), s.height);
			}

			@Override
			public Dimension getMinimumSize() {
				Dimension s = super.getMinimumSize();
				return new Dimension(Math.max(minimumWidth, s.width), s.height);
			}

			@Override
			public Dimension getMaximumSize() {
				Dimension s = super.getMaximumSize();
				return new Dimension(Math.min(maximumWidth, s.width), s.height);
			}
		};
		// multi is true only if the manager had more than one control when the model was built;
		// only then are Searchable controls given their button as the object to activate.
		if (multi && control instanceof Searchable) {
			((Searchable)control).setActivateObjects(btnEntry);
		}

		btnEntry.setHorizontalAlignment(JToggleButton.LEFT);
		btnEntry.setHorizontalTextPosition(JToggleButton.RIGHT);
		btnEntry.setText(control.getName());
		btnEntry.setIcon(control.getIcon());
		btnEntry.setName("com.inet.lib.navigationbar." + control.getName());
		btnEntry.putClientProperty(PROPERTY_NAME, control.getName());
		return btnEntry;
	}

	private void setupGUI(ControlManager manager) {
		JPanel content = new JPanel();
		content.setBackground(Color.WHITE);
		content.setOpaque(true);
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		model = new NavigationModel(content, manager);
		super.setContent(content);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// selected
		if (evt.getPropertyName().equals("SELECTED")) {
			// The incoming SELECTED event carries a Control as its new value.
			Control control = (Control)evt.getNewValue();
			String controlName = control.getName();

			// Finds the button whose stored name equals the control's name, records its index and
			// scrolls it into view; if no name matches, the previous selected index is kept.
			for (int i = 0; i < model.entries.size(); i++) {
				JToggleButton entry = ((NavigationEntry)model.entries.get(i)).btnEntry;
				if (entry.getClientProperty(PROPERTY_NAME).equals(controlName)) {
					model.selected = i;
					// make it visible if needed
					Point point = SwingUtilities.convertPoint(entry, entry.getLocation(), this);
					entry.scrollRectToVisible(new Rectangle(point));
					break;
				}
			}

			JToggleButton entrySelected = ((NavigationEntry)model.entries.get(model.selected)).btnEntry;
			// Selecting through the shared button group deselects the previously selected button.
			entrySelected.setSelected(true);
		}
		// add
		if (evt.getPropertyName().equals("ADD")) {
			Control control = (Control)evt.getNewValue();

			// The old value may carry an insert position; null appends at the end.
			Integer index = (Integer)evt.getOldValue();
			if (index == null) {
				model.add(control);
			} else {
				model.add(control, index);
			}

			revalidate();
		}
		// remove
		if (evt.getPropertyName().equals("REMOVE")) {
			Control control = (Control)evt.getNewValue();
			model.remove(control);

			revalidate();
		}
	}

	@Override
	public void setBarProperties(Properties properties) {
		if (properties.containsKey(PROPERTY_MIN_WIDTH)) {
			minimumWidth = Integer.valueOf(properties.getProperty(PROPERTY_MIN_WIDTH));
		}
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	class LocalBehaviour implements ActionListener {

		/**
		 * Walks up the parent chain until a component has a non-blank stored name; returns null if
		 * the chain reaches a non-JComponent or its top without finding one.
		 */
		private String getControlName(JComponent component) {
			String controlName = (String)component.getClientProperty(PROPERTY_NAME);
			if (controlName != null && controlName.trim().length() > 0) {
				return controlName;
			}
			Container c = component.getParent();
			if (c != null && c instanceof JComponent) {
				return getControlName((JComponent)c);
			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() instanceof JComponent) {
				JComponent source = (JComponent)e.getSource();

				String controlName = getControlName(source);

				if (controlName != null && controlName.trim().length() > 0) {
					// Fires a name String as the new value, unlike the Control that propertyChange
					// receives.
					firePropertyChange("SELECTED", null, controlName);
				}
			}
		}
	}

	class NavigationModel {
		private Box box;

		private int selected;

		private ArrayList<NavigationEntry> entries;

		private ButtonGroup buttonGroup;

		private boolean multi;

		NavigationModel(JPanel parent, ControlManager manager) {
			box = Box.createVerticalBox();
			selected = 0;
			entries = new ArrayList<NavigationEntry>();
			buttonGroup = new ButtonGroup();

			parent.add(box);

			// Fixed when the model is built; controls added later are created with this same
			// value.
			multi = manager.getControlCount() > 1;
			// add all items
			for (int i = 0; i < manager.getControlCount(); i++) {
				add(manager.getControl(i));
			}

			// Registered after the first controls are added, so checkSize runs only for later
			// additions and removals.
			box.addContainerListener(new ContainerAdapter() {
				@Override
				public void componentAdded(ContainerEvent e) {
					checkSize();
				}

				@Override
				public void componentRemoved(ContainerEvent e) {
					checkSize();
				}
			});
		}

		void add(Control control) {
			add(control, entries.size());
		}

		/**
		 * The box always holds panel, strut, panel, …, with 10-pixel struts between panels, and
		 * entries lists the panels in the same order. Inserting at controlIndex puts the new panel
		 * where the current entry at that index sits, with a strut after it: entries [A,B] with C
		 * inserted at 1 turn box [A,s,B] into [A,s,C,s,B].
		 */
		void add(Control control, int controlIndex) {
			NavigationEntry entry = new NavigationEntry();
			entry.btnEntry = create(control, multi);
			buttonGroup.add(entry.btnEntry);
			entry.btnEntry.setUI(new GlassButtonUI(entry.btnEntry));
			entry.btnEntry.setBorder(new GlassButtonBorder(new Insets(3, 6, 3, 6)));
			entry.btnEntry.setRolloverEnabled(true);
			entry.btnEntry.addActionListener(mMonitor);
			entry.pnlEntry = createPanel(entry.btnEntry);

			if (entries.size() == 0) {
				box.add(entry.pnlEntry);
				entries.add(0, entry);
			} else {
				// Add at correct index if given
				if (controlIndex != entries.size()) {
					JPanel old = (entries.get(controlIndex)).pnlEntry;
					int index = -1;
					for (int i = 0; i < box.getComponentCount(); i++) {
						if (old == box.getComponent(i)) {
							index = i;
							break;
						}
					}
					// A panel not found in the box makes the new entry go to the end of the box.
					if (index == -1) {
						index = box.getComponentCount();
					}

					// Moves the selected index forward when inserting at or before it, so it still
					// points at the same entry.
					if (selected >= controlIndex) {
						selected++;
					}
					box.add(entry.pnlEntry, index);
					box.add(Box.createVerticalStrut(10), index + 1);

					entries.add(controlIndex, entry);
				} else {
					// Appending puts the strut before the new panel, which keeps struts between
					// panels only.
					box.add(Box.createVerticalStrut(10));
					box.add(entry.pnlEntry);
					entries.add(entry);
				}
			}
		}

		private JPanel createPanel(JToggleButton entry) {
			JPanel pnlButton = new JPanel(new BorderLayout());
			pnlButton.add(entry, BorderLayout.CENTER);
			return pnlButton;
		}

		/**
		 * Finds the entry by its stored control name; a name with no entry is ignored.
		 */
		void remove(Control control) {
			int controlIndex = -1;
			for (int i = 0; i < entries.size(); i++) {
				NavigationEntry entry = entries.get(i);

				if (entry.btnEntry.getClientProperty(PROPERTY_NAME).equals(control.getName())) {
					controlIndex = i;
					break;
				}
			}

			if (controlIndex == -1) {
				return;
			}

			NavigationEntry entry = entries.get(controlIndex);
			entry.btnEntry.removeActionListener(mMonitor);

			buttonGroup.remove(entry.btnEntry);

			int index = -1;
			for (int i = 0; i < box.getComponentCount(); i++) {
				if (entry.pnlEntry == box.getComponent(i)) {
					index = i;
					break;
				}
			}
			// remove also the strut
			if (index < box.getComponentCount() - 1) {
				box.remove(index + 1);
			}
			box.remove(index);

			// Keeps the selection on the same entry: with [A,B,C], selected 2 and B removed, it
			// becomes 1 and still means C. If the selected entry itself is removed, the index is
			// clamped to the new last index and SELECTED fires for the entry now there; removing C
			// from that list selects B. When the list becomes empty, selected becomes -1 and
			// nothing fires.
			boolean changeSelection = (selected == controlIndex);
			if (selected > controlIndex) {
				selected--;
			}
			entries.remove(entry);
			if (selected >= entries.size()) {
				selected = entries.size() - 1;
			}

			if (changeSelection && selected >= 0) { // the control was selected so change it
				entry = entries.get(selected);

				String controlName = (String)entry.btnEntry.getClientProperty(PROPERTY_NAME);
				if (controlName != null && controlName.trim().length() > 0) {
					firePropertyChange("SELECTED", null, controlName);
				}
			}

		}
	}
}
