package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Class holding the data which is send back in response to loading visibility
 * settings
 */
@JsonData
public class LoadVisibilitySettingsResponse {
	private ArrayList<VisibilitySetting> differenceVisibilities;

	private ArrayList<VisibilitySetting> filterVisibilities;

	private boolean annotationColor;

	/**
	 * This private constructor leaves both lists null, so other classes must use the two-list
	 * constructor.
	 */
	private LoadVisibilitySettingsResponse() {
	}

	public LoadVisibilitySettingsResponse( ArrayList<VisibilitySetting> differenceVisibilities,
										   ArrayList<VisibilitySetting> filterVisibilities ) {
		this.differenceVisibilities = differenceVisibilities;
		this.filterVisibilities = filterVisibilities;
	}

	/**
	 * @param differenceVisibilities the difference-visibility settings
	 * @param filterVisibilities the filter-visibility settings
	 * @param annotationColor whether annotations are highlighted in their own color
	 */
	public LoadVisibilitySettingsResponse( ArrayList<VisibilitySetting> differenceVisibilities,
										   ArrayList<VisibilitySetting> filterVisibilities, boolean annotationColor ) {
		this( differenceVisibilities, filterVisibilities );
		this.annotationColor = annotationColor;
	}

	/**
	 * Get all difference-visibility settings
	 *
	 * @return the difference-visibility settings
	 */
	public ArrayList<VisibilitySetting> getDifferenceVisibilities() {
		// Returns the stored list itself, so changes made by a caller show up in this response.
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
