/*
 * Wraps the formatted text of a modification in HTML font tags so that a list cell can show it in
 * color. The whole message is shown in grey and its newlines become <BR> tags. The content and
 * attribute-difference fragments are escaped and shown in white.
 */
package com.inet.pdfc.gui.diffgroupdetail;

import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.ModificationFormatterGUI;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.model.PagedElement;

import java.util.List;

/**
 * Format a modification as colored text to read it in a JList.
 */
public class ColoredFormatter extends ModificationFormatterGUI {

	private int textColor = 0xcccccc;
	
	private int contentColor = 0xffffff;

	public ColoredFormatter(boolean aLineBreaksToBlanks) {
		super(aLineBreaksToBlanks);
	}
	
	@Override
	public String format(Modification aModification) {
		String html = super.format(aModification);
		html = "<font color=\"#" + Integer.toHexString(textColor) + "\">" + html
				+ "</font>";
		html = html.replace("\n", "<BR>");
		return html;
	}

	@Override
	protected String getContent(List<PagedElement> aContent, boolean aText) {
		String html = super.getContent(aContent, aText);
		// Escaping '<' keeps fragment text from being parsed as tags by the HTML renderer. An
		// empty fragment is returned without a wrapper, so no empty font tags are produced.
		html = html.replace("<", "&lt;");
		if (html.length() > 0) {
			html = "<font color=\"#" + Integer.toHexString(contentColor) + "\">"
					+ html + "</font>";
		}
		return html;

	}

	@Override
	protected String getModifications(List<AttributeDifference<?>> aAttDiffs) {
		String html = super.getModifications(aAttDiffs);
		html = html.replace("<", "&lt;");
		if (html.length() > 0) {
			html = "<font color=\"#" + Integer.toHexString(contentColor) + "\">"
					+ html + "</font>";
		}
		return html;
	}

}
