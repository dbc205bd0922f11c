/*
 * Builds settings.xml, the document-settings part of the package. The constructor registers
 * namespace declarations as attributes, and writeContent writes them onto the open root element
 * before any child. It then writes a fixed ooo:view-settings set and a fixed
 * ooo:configuration-settings set. The view set holds one view with one table entry and that
 * table's cursor, split and zoom values, followed by view-wide grid, raster and display flags.
 * Every single setting goes through writeConfigItem, which writes a typed, named
 * config:config-item with an optional text value.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.util.Map;

class SettingsPart extends AbstractXmlDocument {

	/**
	 * @param writer
	 */
	SettingsPart(OdsArchive writer) {
		// Passes the part's file name and root element name to the superclass.
		super(writer, "settings.xml", "office:document-settings");

		// These declarations are stored here and only written by the attribute loop in
		// writeContent.
		putAttribute("xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0");
		putAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
		putAttribute("xmlns:config", "urn:oasis:names:tc:opendocument:xmlns:config:1.0");
		putAttribute("xmlns:ooo", "http://openoffice.org/2004/office");
	}

	/**
	 * A null or empty value gives an empty element; PrinterSetup and PrinterName are written this
	 * way.
	 */
	private void writeConfigItem(OdsArchive writer, String name, String type, String value) throws ReportException2 {
		writer.writeStartElement("config:config-item");
		writer.writeAttribute("config:type", type);
		writer.writeAttribute("config:name", name);

		if (value != null && !value.isEmpty()) {
			writer.writeCharacters(value);
		}

		writer.writeEndElement();
	}

	/**
	 * The number is written as decimal text, for example 2258 becomes "2258".
	 */
	private void writeConfigItem(OdsArchive writer, String name, String type, int value) throws ReportException2 {
		writeConfigItem(writer, name, type, String.valueOf(value));
	}

	/**
	 * Gives an item with a type and a name but no content.
	 */
	private void writeConfigItem(OdsArchive writer, String name, String type) throws ReportException2 {
		writeConfigItem(writer, name, type, null);
	}

	/**
	 * @see com.inet.report.odf.style.AbstractXmlDocument#writeContent()
	 */
	@Override
	void writeContent() throws ReportException2 {
		OdsArchive writer = getWriter();

		// Attributes must precede the first writeStartElement, because they attach to the element
		// that is still open, here the root.
		for (Map.Entry<String, String> entry : getAttributes().entrySet()) {
			writer.writeAttribute(entry.getKey(), entry.getValue());
		}

		writer.writeAttribute("office:version", "1.2");
		writer.writeStartElement("office:settings");

		writer.writeStartElement("config:config-item-set");
		writer.writeAttribute("config:name", "ooo:view-settings");

		// The visible area covers 2258 by 451 from the origin.
		writeConfigItem(writer, "VisibleAreaTop", "int", 0);
		writeConfigItem(writer, "VisibleAreaLeft", "int", 0);
		writeConfigItem(writer, "VisibleAreaWidth", "int", 2258);
		writeConfigItem(writer, "VisibleAreaHeight", "int", 451);

		// The indexed map holds one entry, the view named View1.
		writer.writeStartElement("config:config-item-map-indexed");
		writer.writeAttribute("config:name", "Views");

		writer.writeStartElement("config:config-item-map-entry");
		writeConfigItem(writer, "ViewId", "string", "View1");
		// The named map holds the per-table settings, with one entry per table name.
		writer.writeStartElement("config:config-item-map-named");
		writer.writeAttribute("config:name", "Tables");

		writer.writeStartElement("config:config-item-map-entry");
		// This table name must match the ActiveTable item written further down.
		writer.writeAttribute("config:name", "Tabelle1");
		writeConfigItem(writer, "CursorPositionX", "int", 0);
		writeConfigItem(writer, "CursorPositionY", "int", 0);
		writeConfigItem(writer, "HorizontalSplitMode", "short", 0);
		writeConfigItem(writer, "VerticalSplitMode", "short", 0);
		writeConfigItem(writer, "HorizontalSplitPosition", "int", 0);
		writeConfigItem(writer, "VerticalSplitPosition", "int", 0);
		// The value 2 is written as the text "2".
		writeConfigItem(writer, "ActiveSplitRange", "short", 2);
		writeConfigItem(writer, "PositionLeft", "int", 0);
		writeConfigItem(writer, "PositionRight", "int", 0);
		writeConfigItem(writer, "PositionTop", "int", 0);
		writeConfigItem(writer, "PositionBottom", "int", 0);
		writeConfigItem(writer, "ZoomType", "short", 0);
		writeConfigItem(writer, "ZoomValue", "int", 100);
		writeConfigItem(writer, "PageViewZoomValue", "int", 60);
		// Closes the Tabelle1 table entry; the Tables map closes next.
		writer.writeEndElement(); // config:config-item-map-entry

		writer.writeEndElement(); // config:config-item-map-named

		// These items belong to the View1 entry and apply to the whole view, not to one table.
		writeConfigItem(writer, "ActiveTable", "string", "Tabelle1");
		writeConfigItem(writer, "HorizontalScrollbarWidth", "int", 270);
		writeConfigItem(writer, "ZoomType", "short", 0);
		writeConfigItem(writer, "ZoomValue", "int", 100);
		writeConfigItem(writer, "PageViewZoomValue", "int", 60);
		writeConfigItem(writer, "ShowPageBreakPreview", "boolean", "false");
		writeConfigItem(writer, "ShowZeroValues", "boolean", "true");
		writeConfigItem(writer, "ShowNotes", "boolean", "true");
		writeConfigItem(writer, "ShowGrid", "boolean", "true");
		// The int cast and String.valueOf write 0xc0c0c0 as the decimal text "12632256".
		writeConfigItem(writer, "GridColor", "long", (int)0xc0c0c0);
		writeConfigItem(writer, "ShowPageBreaks", "boolean", "true");
		writeConfigItem(writer, "HasColumnRowHeaders", "boolean", "true");
		writeConfigItem(writer, "HasSheetTabs", "boolean", "true");
		writeConfigItem(writer, "IsOutlineSymbolsSet", "boolean", "true");
		writeConfigItem(writer, "IsSnapToRaster", "boolean", "false");
		writeConfigItem(writer, "RasterIsVisible", "boolean", "false");
		writeConfigItem(writer, "RasterResolutionX", "int", 1000);
		writeConfigItem(writer, "RasterResolutionY", "int", 1000);
		writeConfigItem(writer, "RasterSubdivisionX", "int", 1);
		writeConfigItem(writer, "RasterSubdivisionY", "int", 1);
		writeConfigItem(writer, "IsRasterAxisSynchronized", "boolean", "true");

		// Closes the View1 entry, then the Views map and the view-settings set, in the reverse
		// order of opening.
		writer.writeEndElement(); // config:config-item-map-entry
		writer.writeEndElement(); // config:config-item-map-indexed
		writer.writeEndElement(); // config:config-item-set

		// The second set holds application configuration items, some of which repeat view items
		// such as ShowGrid and GridColor.
		writer.writeStartElement("config:config-item-set");
		writer.writeAttribute("config:name", "ooo:configuration-settings");

		writeConfigItem(writer, "IsKernAsianPunctuation", "boolean", "false");
		writeConfigItem(writer, "IsRasterAxisSynchronized", "boolean", "true");
		writeConfigItem(writer, "LinkUpdateMode", "short", 3);
		writeConfigItem(writer, "SaveVersionOnClose", "boolean", "false");
		writeConfigItem(writer, "AllowPrintJobCancel", "boolean", "true");
		writeConfigItem(writer, "HasSheetTabs", "boolean", "true");
		writeConfigItem(writer, "ShowPageBreaks", "boolean", "true");
		writeConfigItem(writer, "RasterResolutionX", "int", 1000);
		// Written with a type only, so the element is empty.
		writeConfigItem(writer, "PrinterSetup", "base64Binary");
		writeConfigItem(writer, "RasterResolutionY", "int", 1000);
		writeConfigItem(writer, "LoadReadonly", "boolean", "false");
		writeConfigItem(writer, "RasterSubdivisionX", "int", 1);
		writeConfigItem(writer, "ShowNotes", "boolean", "true");
		writeConfigItem(writer, "ShowZeroValues", "boolean", "true");
		writeConfigItem(writer, "RasterSubdivisionY", "int", 1);
		writeConfigItem(writer, "ApplyUserData", "boolean", "true");
		writeConfigItem(writer, "GridColor", "long", (int)0xc0c0c0);
		writeConfigItem(writer, "RasterIsVisible", "boolean", "false");
		writeConfigItem(writer, "IsSnapToRaster", "boolean", "false");
		writeConfigItem(writer, "PrinterName", "string");
		writeConfigItem(writer, "ShowGrid", "boolean", "true");
		writeConfigItem(writer, "CharacterCompressionType", "short", 0);
		writeConfigItem(writer, "HasColumnRowHeaders", "boolean", "true");
		writeConfigItem(writer, "IsOutlineSymbolsSet", "boolean", "true");
		writeConfigItem(writer, "AutoCalculate", "boolean", "true");
		writeConfigItem(writer, "IsDocumentShared", "boolean", "false");
		writeConfigItem(writer, "UpdateFromTemplate", "boolean", "true");

		writer.writeEndElement(); // config:config-item-set

		// Closes office:settings only; the root element is left open.
		writer.writeEndElement(); // office:settings
	}
}
