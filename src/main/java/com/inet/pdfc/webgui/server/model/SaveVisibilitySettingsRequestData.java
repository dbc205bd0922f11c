package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;

/**
 * Class holding the data which is send in order to save visibility settings
 */
@JsonData
public class SaveVisibilitySettingsRequestData {
	private GUID guid;

	private ArrayList<VisibilitySetting> differenceVisibilities;

	private ArrayList<VisibilitySetting> filterVisibilities;

	/**
	 * The only constructor is private, so other classes cannot create instances with new, and all
	 * three fields start null.
	 */
	private SaveVisibilitySettingsRequestData() {
	}

	/**
	 * Get the GUID
	 *
	 * @return the GUID
	 */
	public GUID getGuid() {
		return guid;
	}

	/**
	 * Get all difference-visibility settings
	 *
	 * @return the difference-visibility settings
	 */
	public ArrayList<VisibilitySetting> getDifferenceVisibilities() {
		return differenceVisibilities;
	}

	/**
	 * Get all filter-visibility settings
	 *
	 * @return the filter-visibility settings
	 */
	public ArrayList<VisibilitySetting> getFilterVisibilities() {
		return filterVisibilities;
	}
}
