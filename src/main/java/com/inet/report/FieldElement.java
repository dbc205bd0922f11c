package com.inet.report;

/**
 * A text element that shows the value of a field; adds no behaviour of its own beyond the TextElement constructor.
 */
public class FieldElement extends TextElement {

	public FieldElement(ReportEngine2 re, ReportContainer callingSection)
	{
		super(re, callingSection);
	}
	
}
