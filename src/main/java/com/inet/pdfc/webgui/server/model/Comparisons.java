/*
 * Wraps a list of Comparison entries as @JsonData; the no-argument constructor leaves the list
 * null.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

@JsonData
public class Comparisons {
	private ArrayList<Comparison> comparisons;

	public Comparisons() {
	}
	
	public Comparisons( ArrayList<Comparison> comparisons ) {
		this.comparisons = comparisons;
	}
}
