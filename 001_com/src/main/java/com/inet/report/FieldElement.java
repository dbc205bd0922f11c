package com.inet.report;

/**
 * Adds no behaviour of its own beyond the AreaPairRenderer constructor.
 */
public class FieldElement extends AreaPairRenderer {

	public FieldElement(ReportEngine2 re, SectionContainer callingSection)
	{
		super(re, callingSection);
	}
	
}
