/*
 * Writes one table:table-cell of an ODF spreadsheet in two steps. writeOpeningTag starts the
 * element with its style name and optional span attributes. writeClosingTag writes the children (a
 * text paragraph, the shapes and a hidden annotation) and ends the element. Subclasses add their
 * value attributes at the start of writeClosingTag, before calling this one, because attributes
 * can only follow the start tag until the first child is written. Spans, shapes and annotation are
 * set beforehand and read at writing time, and every constructed cell is counted on the shared
 * writer.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * A cell in an OpenOffice.org table.
 */
class TableCellElement extends StyledElement {
    private int columnSpan; //Number of columns this cell expands to
    private int rowSpan; //Number of rows this cell expands to
    private boolean covered = false; //Determines if the cell is covered by another cell
    /**
     * Starts empty, so a cell without shapes writes none. setObjects replaces the list.
     */
    private List<GroupShape> objects = new ArrayList<>(); // The content of this cell
    private final String displayText; //The string that is displayed
    private DataStyle format;
    private TextStyle textStyle;
    /**
     * Null or empty means no note is written.
     */
    private String annotation;
    
    /**
     * Constructor
     * @param writer used to write the cell's content.
     * @param style the cell can have
     * @param displayText of the new cell
     */
    TableCellElement(OdsArchive writer, Style style, String displayText) {
        super(writer, style);
        // Every cell constructed increments the writer's table count.
        writer.incrementTableCount();
        this.displayText = displayText;
    }

    /**
     * Constructor
     * @param writer used to write the cell's content.
     * @param style the cell can have
     */
    TableCellElement(OdsArchive writer, Style style) {
        // A null display text means the cell writes no text paragraph.
        this(writer, style, null);
    }
    
    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
        OdsArchive writer = getWriter();
        Style style = getStyle();
        writer.writeStartElement("table:table-cell");
        // A cell needs a style, because its name is written without a null check.
        writer.writeAttribute("table:style-name", style.getName());
        // Both span attributes are written together, and only when either span exceeds 1. The
        // unset default of 0 writes neither. A 2×1 span writes columns 2 and rows 1.
        if (columnSpan > 1 || rowSpan > 1) {
            // Callers set both spans, because when only the column span exceeds 1, the unset row
            // span of 0 is written as it stands.
            writer.writeAttribute("table:number-columns-spanned", OdfUnits.getValue(columnSpan));
            writer.writeAttribute("table:number-rows-spanned", OdfUnits.getValue(rowSpan));
        }
    }

    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2 {
        OdsArchive writer = getWriter();
        // Null text writes no paragraph; an empty string writes an empty paragraph.
        if (displayText != null) {
            // The paragraph takes its text from getDisplay, which returns the stored display text.
            writer.writeStartElement("text:p");
            writer.writeCharacters(getDisplay());
            writer.writeEndElement();
        }
        // Shapes follow the text inside the same cell element.
        for (GroupShape object : objects) {
            // Each shape writes itself to the same writer, so it ends up nested inside this cell.
            object.write();
        }
        
        // An empty annotation is skipped here, while writeAnnotation itself checks only for null.
        if (annotation != null && !annotation.isEmpty()) {
            writeAnnotation(writer);
        }

        // This closes the table-cell element opened in writeOpeningTag, so the text, shapes and
        // annotation become its children.
        writer.writeEndElement();
    }
    
    private void writeAnnotation(OdsArchive writer) throws ReportException2 {
        if (annotation == null) {
            return;
        }
        
        // The annotation element wraps a single paragraph. The two end calls below close them in
        // reverse order, paragraph first and then the annotation.
        writer.writeStartElement("office:annotation");
        // The note is hidden and refers to its drawing, text and paragraph styles by fixed names.
        writer.writeAttribute("office:display", "false");
        writer.writeAttribute("draw:style-name", "an_gr1");
        writer.writeAttribute("draw:text-style-name", "an_p1");
        
        writer.writeStartElement("text:p");
        writer.writeAttribute("text:style-name", "P1");
        writer.writeCharacters(annotation);
        writer.writeEndElement();
        
        writer.writeEndElement();
    }
    
    /**
     * Returns the number of cells this cell expands to (over x-Axis)
     * 
     * @return columnSpan
     */
    int getColumnSpan() {
        return columnSpan;
    }
    
    /**
     * Sets the number of cells this cell expands to (over x-Axis)
     * @param colSpan the column span to set.
     */
    void setColumnSpan(int colSpan) {
        // Values of 0 and 1 both mean no span, because only values above 1 trigger the span
        // attributes.
        this.columnSpan = colSpan;
    }

    /**
     * Returns the number of cells this cell expands over (over y-Axis)
     * 
     * @return rowSpan
     */
    int getRowSpan() {
        return rowSpan;
    }
    
    /**
     * Sets the number of cells this cell expands over (over y-Axis)
     * @param rowSpan the row span to set.
     */
    void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    /**
     * Returns whether this cell is covered.
     * 
     * @return true, if covered
     */
    boolean isCovered() {
        return covered;
    }
    
    /**
     * Sets whether this cell is covered.
     * @param covered true, if covered
     */
    void setCovered(boolean covered) {
        this.covered = covered;
    }

    /**
     * Returns the objects that are located in the cell.
     * @return the shapes
     */
    List<GroupShape> getObjects() {
        // Returns the stored list itself, so shapes added to it are written with the cell.
        return objects;
    }

    /**
     * Sets this cell's objects.
     * @param shapes The shapes to set.
     */
    void setObjects(List<GroupShape> shapes) {
        // The list is stored as given, not copied; finish() passes a fresh list per cell.
        this.objects = shapes;
    }

    /**
     * The string that's displayed by this cell.
     * @return the string
     */
    String getDisplay() {
        return displayText;
    }

    /**
     * @param format the format to set
     */
    void setFormat(DataStyle format) {
        this.format = format;
    }

    /**
     * @return the format
     */
    DataStyle getFormat() {
        return format;
    }

    /**
     * @param textStyle the textStyle to set
     */
    void setTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
    }

    /**
     * @return the textStyle
     */
    TextStyle getTextStyle() {
        return textStyle;
    }

    /**
     * @return the annotation
     */
    String getAnnotation() {
        return annotation;
    }

    /**
     * @param annotation the annotation to set
     */
    void setAnnotation(String annotation) {
        // Any call, even with null or an empty string, enables grouping on the writer.
        this.getWriter().setGroupingEnabled(true);
        this.annotation = annotation;
    }

}
