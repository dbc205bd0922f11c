/*
 * Builds the viewer's single toolbar from six borderless sub-toolbars, filled with buttons made
 * from ViewerActions looked up by numeric id, and keeps those controls in step with the current
 * report panel. setItemVisible only flips visibility flags; rebuildLayout adds back the visible
 * bars and buttons in a fixed order, so anything hidden at the last rebuild reappears only after
 * the next one. viewerChanged moves the property listeners from the old panel and its page view to
 * the new one. propertyChange then updates the page navigator, view buttons and zoom box on the
 * event thread.
 */
package com.inet.viewer;

import com.inet.ui.controls.DropDownToolBar;
import com.inet.ui.controls.PageNavigator;
import com.inet.ui.controls.ZoomComboBox;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * implementation of the tool bar includes help controls like the navigation buttons,
 * page navigator and some selectors for example.<br>
 * this is the one big tool bar conterol for the viewer.
 *
 *
 * @see com.inet.ui.controls.PageNavigator
 */
public class ViewerToolBar extends JToolBar implements ToolBarHost, PropertyChangeListener {
	/**
	 * Must be a ReportViewer: initComponents, setItemVisible, isItemVisible and viewerChanged all
	 * cast it to reach its ViewerActions.
	 */
	private ViewerContainer viewer;
	/**
	 * The panel whose property changes this toolbar follows; when it is null, the page and zoom
	 * controls are disabled.
	 */
	private ReportViewer2 report;
	
	/**
	 * page navigator
	 */
	private PageNavigator pageNavigator;
   
	
	/**
	 * zoom mode selector
	 */
	private ZoomComboBox zoomBox;
	
    
	private JToolBar zoomBar;
	private JToolBar viewBar;
	private JToolBar navigationBar;
	private JToolBar generalBar;
	private JToolBar reportBar;
	/**
	 * Holds the navigation selector and the print button; ITEM_REPORT hides it together with
	 * reportBar.
	 */
	private JToolBar report2Bar;
	
	//-----------------------------------------------
	private JButton printButton;
	private JButton exportButton;
	private JButton searchButton;
	
	private JToggleButton singlePageButton;
	private JToggleButton continuousButton;
	private JToggleButton facingButton;
	private JToggleButton twoPageButton;
	
	private JButton settingsButton;
	//-------------------------------------------------
	
	/**
	 * control to select the display mode (normal or display page limit reached)
	 */
	private DropDownToolBar modeSelector;
	private DropDownToolBar navigationSelector;
    
	private ViewerToolBar() {};
	
    ////////////////////////////////////////////////
    ////  构造函数 
    ////////////////////////////////////////////////
	
    
	public ViewerToolBar(final ViewerContainer viewer) {
		setFloatable(false);
		this.viewer = viewer;
		// The initial panel is taken here, but listeners are registered only in viewerChanged.
		this.report = this.viewer.getCurrentViewer();
		viewer.addViewerListener(this);
		pageNavigator = new PageNavigator(viewer);
		// Both controls start disabled; refresh enables them once a panel has a current page or
		// allows zooming.
		pageNavigator.setEnabled(false);
		zoomBox = new ZoomComboBox();
		zoomBox.setName("Vcobo_Zoombox");
		zoomBox.setEnabled(false);
		initComponents();
	}

	private void initComponents() {
		ViewerActions actions = ((ReportViewer) viewer).getActions();
		setLayout(new WrapFlowLayout());
		
		generalBar = SwingUtil.createToolBar();
		generalBar.setName("Vtoba_general");
		
		navigationBar = SwingUtil.createToolBar();
		navigationBar.setName("Vtoba_navigation");
		
		viewBar = SwingUtil.createToolBar();
		viewBar.setName("Vtoba_view");
		
		zoomBar = SwingUtil.createToolBar();
		zoomBar.setName("Vtoba_zoom");
		
		reportBar = SwingUtil.createToolBar();
		reportBar.setName("Vtoba_report");
		
		report2Bar = SwingUtil.createToolBar();
		report2Bar.setName("Vtoba_report2");
		
		// 1 创建组件
		modeSelector = SwingUtil.createSelector(actions.getActionsByType(0), actions.getActionById(0));
		modeSelector.setCompactMode(true);
		ArrayList list = new ArrayList();
		// Actions 18 and 19 in this selector are the ones ITEM_SCROLL_OPTION and ITEM_ZOOM_OPTION
		// hide through their HIDE value.
		list.add(actions.getActionById(14));
		list.add(actions.getActionById(18));
		list.add(actions.getActionById(19));
		navigationSelector = SwingUtil.createSelector(list, actions.getActionById(14));
		navigationSelector.setCompactMode(true);
		
		ArrayList navActions = actions.getActionsByType(1);
		for (int i = 0; i < navActions.size(); i++) {
			navigationBar.add(SwingUtil.createToolButton((ViewerAction) navActions.get(i)));
		}
		navigationBar.add(pageNavigator);
		
		// The ButtonGroup keeps exactly one view mode selected, so updateViewModeButtons only has
		// to select the right button; single page is the initial choice.
		ButtonGroup group = new ButtonGroup();
		singlePageButton = SwingUtil.createToggleButton(actions.getActionById(9));
		group.add(singlePageButton);
		viewBar.add(singlePageButton);
		singlePageButton.setSelected(true);
		continuousButton = SwingUtil.createToggleButton(actions.getActionById(10));
		group.add(continuousButton);
		viewBar.add(continuousButton);
		facingButton = SwingUtil.createToggleButton(actions.getActionById(11));
		group.add(facingButton);
		viewBar.add(facingButton);
		twoPageButton = SwingUtil.createToggleButton(actions.getActionById(12));
		group.add(twoPageButton);
		viewBar.add(twoPageButton);
		
		// The zoom bar holds action 8, then the zoom box, then action 7.
		zoomBar.add(SwingUtil.createToolButton(actions.getActionById(8)));
		zoomBar.add(zoomBox);
		zoomBar.add(SwingUtil.createToolButton(actions.getActionById(7)));
		
		searchButton  = SwingUtil.createToolButton(actions.getActionById(16));
		printButton   = SwingUtil.createToolButton(actions.getActionById(13));
		printButton.setName("Vbtn_print");
		exportButton  = SwingUtil.createToolButton(actions.getActionById(15));
		settingsButton= SwingUtil.createToolButton(actions.getActionById(17));

		// 2 按照需求加入到主面板上上
		rebuildLayout();
	}
	/** 在上一步添加完全选项后，比如加入到特定面板上 或者去除 一些选项将最终在这里体现出来 */
	void rebuildLayout() {
		// Everything is removed first so repeated calls add no duplicates. Only report2Bar,
		// generalBar and reportBar are refilled; the navigation, view and zoom bars keep the items
		// added once in initComponents.
		removeAll();
		report2Bar.removeAll();
		if (navigationSelector.isVisible()) {
			report2Bar.add(navigationSelector);
		}
		if (printButton.isVisible()) {
			report2Bar.add(printButton);
		}
		generalBar.removeAll();
		generalBar.add(modeSelector);
		reportBar.removeAll();
		if (searchButton.isVisible()) {
			reportBar.add(searchButton);
		}
		if (exportButton.isVisible()) {
			reportBar.add(exportButton);
		}
		if (settingsButton.isVisible()) {
			reportBar.add(settingsButton);
		}
		
		// 这里哪里添加， 就从哪里显示。哪个面板哪个位置最终有没有按钮，是否可见。 
		// 由  setItemVisible   控制
		if (report2Bar.isVisible()) {
			// The add order fixes the on-screen order: report2, general, navigation, view, zoom,
			// report.
			add(report2Bar);
		}
		if (generalBar.isVisible()) {
			add(generalBar);
		}
		if (navigationBar.isVisible()) {
			add(navigationBar);
		}
		if (viewBar.isVisible()) {
			add(viewBar);
		}
		if (zoomBar.isVisible()) {
			add(zoomBar);
		}
		if (reportBar.isVisible()) {
			add(reportBar);
		}
	}
	
	public Component getComponent() {
		return this;
	}
	
	public void setItemVisible(int item, boolean visible) {
		// Groups map to whole sub-toolbars and single buttons to themselves; unknown item values
		// are ignored. No case here rebuilds the layout.
		ViewerActions actions = ((ReportViewer) viewer).getActions();
		switch (item) {
		case ITEM_GENERAL:
			generalBar.setVisible(visible);
			break;
		case ITEM_NAVIGATION:
			navigationBar.setVisible(visible);
			break;
		case ITEM_VIEW:
			viewBar.setVisible(visible);
			break;
		case ITEM_ZOOM:
			zoomBar.setVisible(visible);
			break;
			
		case ITEM_REPORT:
			// ITEM_REPORT hides both report bars, while isItemVisible reads only reportBar.
			reportBar.setVisible(visible);
			report2Bar.setVisible(visible);
			break;
			
		case ITEM_PRINT:
			printButton.setVisible(visible);
			break;
		case ITEM_SEARCH:
			searchButton.setVisible(visible);
			break;
			
		case ITEM_PAGE_MODE:
			navigationSelector.setVisible(visible);
			break;
			
		case ITEM_EXPORT:
			exportButton.setVisible(visible);
			break;
		case ITEM_SETTINGS:
			settingsButton.setVisible(visible);
			break;
			
		case ITEM_SCROLL_OPTION:
			// The scroll and zoom options are not components. They are hidden by storing a HIDE
			// flag on actions 18 and 19 and then rebuilding the selector's popup menu.
			actions.getActionById(18).putValue("HIDE", !visible);
			navigationSelector.rebuildPopupMenu();
			break;
		case ITEM_ZOOM_OPTION:
			actions.getActionById(19).putValue("HIDE", !visible);
			navigationSelector.rebuildPopupMenu();
			break;
		}
	}

	public boolean isItemVisible(int item) {
		ViewerActions actions = ((ReportViewer) viewer).getActions();
		switch (item) {
		case ITEM_GENERAL:
			return generalBar.isVisible();

		case ITEM_NAVIGATION:
			return navigationBar.isVisible();
			
		case ITEM_VIEW:
			return viewBar.isVisible();
			
		case ITEM_ZOOM:
			return zoomBar.isVisible();
			
		case ITEM_REPORT:
			return reportBar.isVisible();
			
		case ITEM_PRINT:
			return printButton.isVisible();
			
		case ITEM_SEARCH:
			return searchButton.isVisible();
			
		case ITEM_PAGE_MODE:
			return navigationSelector.isVisible();

		case ITEM_EXPORT:
			return exportButton.isVisible();
			
		case ITEM_SETTINGS:
			return settingsButton.isVisible();
			
		case ITEM_SCROLL_OPTION: {
		    // A HIDE value that was never set counts as visible, matching the documented default
		    // of true.
		    Boolean hide = (Boolean) actions.getActionById(18).getValue("HIDE");
		    if (hide == null) return true;
		    return !hide;
		} 
		case ITEM_ZOOM_OPTION: {
		    Boolean hide = (Boolean) actions.getActionById(19).getValue("HIDE");
		    if (hide == null) return true;
		    return !hide;
		} 
		}
		// Any item value not listed above reports false.
		return false;
	}

	/**
	 * set the current viewer component reference and register needed property listener
	 */
	@Override
	public void viewerChanged(ReportViewer2 newViewer) {
		ViewerActions actions = ((ReportViewer) viewer).getActions();
		// Listeners leave the old panel and its page view before the field is replaced, so the
		// toolbar and zoom box stop receiving that panel's events.
		if (report != null) {
		    ((ReportPanel) report).getPageView().removePropertyChangeListener(this);
		    ((ReportPanel) report).getPageView().removePropertyChangeListener(zoomBox);
			((ReportPanel) report).removePropertyChangeListener(this);
			((ReportPanel) report).removePropertyChangeListener(zoomBox);
		}
		report = newViewer;
		if (report != null) {
			ReportScrollPane scrollPane = (ReportScrollPane) ((ReportPanel) report).getPageView();
			scrollPane.addPropertyChangeListener(this);
			scrollPane.addPropertyChangeListener(zoomBox);
			
			((ReportPanel) report).addPropertyChangeListener(this);
			((ReportPanel) report).addPropertyChangeListener(zoomBox);
			updateViewModeButtons();
			ViewerAction action;
			// Display mode 2 selects action 1, mode 3 selects action 2, and every other mode
			// selects action 0.
			switch (report.getDisplayMode()) {
			case 2:
				action = actions.getActionById(1);
				break;
			case 3:
				action = actions.getActionById(2);
				break;
			default:
				action = actions.getActionById(0);
				break;
			}
			modeSelector.setMainAction(action);
		}
		// Runs even when newViewer is null, so an empty viewer leaves the navigator and zoom box
		// disabled.
		refresh();
	}

	/**
	 * 刷新按钮的状态已显示面板的动作<br>
	 */
	void refresh() {
		updatePageControls();
		updateZoomBox();
		if (report != null) {
			updateViewModeButtons();
		}
	}

	/**
	 * 更新前一个/下一个按钮 
	 */
	private void updatePageControls() {
		boolean hasPage = false;
		// Copied into a local so that both null checks and the later calls use the same panel.
		ReportViewer2 report = this.report;
		if (report != null) {
			// A current page of 0 or less counts as no page and disables the navigator.
			hasPage = report.getCurrentPage() > 0;
		}
		pageNavigator.setEnabled(hasPage);
		if (report != null) {
			int totalPages = report.getTotalPages();
			boolean more = false;
			if (totalPages != Integer.MAX_VALUE) { // Integer.MAX_VALUE: total page count not yet known
				try {
					// Asked only once the total is known. If the call throws, the error is logged
					// and more stays false.
					more = report.isPageLimitExceeded();
				} catch (ReportException e) {
					Log2.printStackTrace(e);
				}
			}
			pageNavigator.setTotalPages(totalPages, more);
			pageNavigator.setCurrentPage(report.getCurrentPage());
		}
	}

	/**
	 * 更新放大镜  动作
	 *
	 */
	private void updateZoomBox() {
		// Zoom is disabled without a panel or when the group level is 1; in the first case
		// setViewer receives null.
		boolean isEnabled = report != null && report.getGroupLevel() != 1;
		
		
		zoomBox.setViewer(report);
		zoomBox.setEnabled(isEnabled);
		
	}

	/** 更新翻页模式的控制按钮  */
	private void updateViewModeButtons() {
		// Expects a non-null report, which callers check first. View modes 1, 2, 4 and 8 select
		// the single, facing, continuous and two-page buttons; any other value leaves the
		// selection as is. The isSelected checks skip redundant calls, and the ButtonGroup clears
		// the previous button.
		switch (report.getViewMode()) {
		case 1:
			if (!singlePageButton.isSelected()) {
				singlePageButton.setSelected(true);
			}
			break;
		case 2:
			if (!facingButton.isSelected()) {
				facingButton.setSelected(true);
			}
			break;
		case 4:
			if (!continuousButton.isSelected()) {
				continuousButton.setSelected(true);
			}
			break;
		case 8:
			if (!twoPageButton.isSelected()) {
				twoPageButton.setSelected(true);
			}
		}
	}

	public void propertyChange(final java.beans.PropertyChangeEvent property) {
		// Events may arrive on any thread, so handling moves to the event thread. The report is
		// checked for null there because viewerChanged may have cleared it in between.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { 
				if(ViewerToolBar.this.report == null)
					return;
				// CurrentPage and TotalPageCount refresh the navigator, ViewMode the toggle
				// buttons, and LoadingStatus the zoom box; other property names are ignored.
				if (property.getPropertyName().equals("CurrentPage") || property.getPropertyName().equals("TotalPageCount")) {
					updatePageControls();
				}
				if (property.getPropertyName().equals("ViewMode")) {
					updateViewModeButtons();
				}
				if (property.getPropertyName().equals("LoadingStatus")) {
					updateZoomBox();
				}
			}
		});
	}
}
