package com.inet.viewer;

import java.awt.Component;

/**
 * the ToolBarHost extends the ViewerListener2 interface to get informed if the viewer has changes<br>
 * and has methods to set the visible state of the tool bar item groups.
 * <br>
 * The viewer can hold several toolbars. The toolbar elements are combined into groups:
 *<ul>
 *<li>ITEM_GENERAL (Mode):<br>
 *Normal, dizplay page limit reached.</li>
 *
 *<li>ITEM_NAVIGATION:<br>
 *Navigation buttons and the page navigator.</li>
 *
 *<li>ITEM_VIEW (Page view):<br>
 *Single page, Continuous page, Facing page, Two pages.</li>
 *
 *<li>ITEM_ZOOM:<br>
 *Zoom out, zoom box, Zoom in.</li>
 *
 *<li>ITEM_REPORT:<br>
 *Search, Print, Export, Settings.</li>
 *
 *<li>ITEM_PRINT</li>
 *<li>ITEM_SEARCH</li>
 *<li>ITEM_PAGE_MODE:<br>
 *Activate the menu for page view.<br>
 * This item includes ITEM_SCROLL_OPTION and ITEM_ZOOM_OPTION items.<br>
* </li>
 *<li>ITEM_EXPORT</li>
 * <li>ITEM_SETTINGS</li>
  *
 *<li>ITEM_SCROLL_OPTION:<br>
 *Disable the Page view -&gt; Continuous item in the menu of the Page View panel.</li>
 *
 *<li>ITEM_ZOOM_OPTION</li>
 *</ul> 
 */
public interface ToolBarHost extends ViewerListener2 {

	/** General means normal, report limit or datanavigator mode. */
	public static final int ITEM_GENERAL = 0;
	/** Navigation items are all toolbar items that navigate between the pages. */
	public static final int ITEM_NAVIGATION = 1;
	/** With the view item the view can be changed to scroll or facing pages mode. */
	public static final int ITEM_VIEW = 2;
	/** With the zoom item to zoom in- or out. */
	public static final int ITEM_ZOOM = 3;
	/** With the report item the search opens or prints the document or export or the settings. */
	public static final int ITEM_REPORT = 4;
	/** The print button. */
	public static final int ITEM_PRINT = 5;
	
	/** The search button. */
	public static final int ITEM_SEARCH = 6;
	/**
	 * With the item to activate to menu for the page view.<br>
	 * This item includes ITEM_SCROLL_OPTION and ITEM_ZOOM_OPTION items.
	 */
	public static final int ITEM_PAGE_MODE = 7;
	
	/** The export button. */
	public static final int ITEM_EXPORT = 8;
	/** The settings button. */
	public static final int ITEM_SETTINGS = 9;

	/** With the scroll option 'Disable the Page view -&gt; Continuous' in the menu of the Page View panel. */
	public static final int ITEM_SCROLL_OPTION = 10;
	/** An option in the menu of the Page View panel. */
	public static final int ITEM_ZOOM_OPTION = 11;

	/**
	 * show or hide a tool bar item group.<br>
	 * items that includes others can have an effect in contained items like setting visible false to a parent
	 *
	 * @param item to constant as defined in the interface specification (see above)
	 * @param visible to true, to show the items in the toolbar
	 */
	public void setItemVisible(int item, boolean visible);


	/**
	 * returns true if the items group visible property is set.<br>
	 * Note: default is true.
	 *
	 * @param item to the group of items
	 * @return true if the items are be visible
	 */
	public boolean isItemVisible(int item);

	/**
	 * sets the whole toolbars visibility
	 *
	 * @param visible to flag if the toolbar is visible or not
	 */
	public void setVisible(boolean visible);

	/**
	 * returns true if the toolbar is visible
	 *
	 * @return true if the toolbar is visible
	 */
	public boolean isVisible();

	/**
	 * returns itself cast to object instance.<br>
	 * This method shall be implemented for specific frameworks like Swing that have special childs for toolbars.
	 *
	 * @return the toolbar object
	 */
	public Component getComponent();
}
