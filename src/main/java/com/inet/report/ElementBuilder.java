package com.inet.report;

import com.inet.report.chart.style.ChartStyle;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;

/**
 * User API for building elements inside a section.
 */
public interface ElementBuilder extends ElementFactory {

    /**
     * Adds a new line to the specified position inside this section and with the specified size.
     *
     * @param x position of the line
     * @param y position of the line
     * @param width width of the line
     * @param topHeight height of the line from top
     * @param bottomHeight height of the line from bottom
     * @param parent the parent reference.
     * @return the line which has been created.
     */
    public BoxElement addLine( int x, int y, int width, int topHeight, int bottomHeight, SectionContainer parent );

    /**
     * Adds a new element with the given style at the described position.
     *
     * @param image the style of the element
     * @param x position of the element relative to the top, left corner of the section.
     * @param y position of the element relative to the top, left corner of the section.
     * @param width the width of the element
     * @param height the height of the element
     * @return the element which has been added.
     * @throws IllegalArgumentException when the specified position is not within the boundaries of the current section.
     */
    public abstract JFreeChartElement addPicture( ChartStyle image, int x, int y, int width, int height ) throws IllegalArgumentException;

    /**
     * Adds a new CrossTab at the described position.
     *
     * @param x position of the CrossTab relative to the top, left corner of the section.
     * @param y position of the CrossTab relative to the top, left corner of the section.
     * @param data the related SummaryField (can be null!)
     * @return the CrossTab element which has been added.
     * @throws IllegalArgumentException when the specified position is not within the boundaries of the current section.
     */
    public abstract CrossTab addCrosstab( int x, int y, SummaryField data ) throws IllegalArgumentException;

    /**
     * Adds a new graphic element to the section at the given position and with the given height and width.
     *
     * @param x position of the element relative to the top, left corner of the section.
     * @param y position of the element relative to the top, left corner of the section.
     * @param width the width of the element
     * @param height the height of the element
     * @return the created element.
     * @throws IllegalArgumentException when the specified position is not within the boundaries of the current section.
     */
    public abstract PdfSignatureField addGraphic( int x, int y, int width, int height ) throws IllegalArgumentException;

    /**
     * Adds a new SubReport reference to the section to the specified position and with the specified size.
     *
     * @param x position of the SubReport relative to the top, left corner of the section.
     * @param y position of the SubReport relative to the top, left corner of the section.
     * @param width the width of the SubReport
     * @param height the height of the SubReport
     * @return the created SubReport
     * @throws IllegalArgumentException when the specified position is not within the boundaries of the current section.
     */
    public ChartGroup addSubReport( int x, int y, int width, int height ) throws IllegalArgumentException;

    /**
     * Adds a new SubReport reference to the section to the specified position and with the specified size for the report specified at the given URL.
     *
     * @param x position of the SubReport relative to the top, left corner of the section.
     * @param y position of the SubReport relative to the top, left corner of the section.
     * @param width the width of the SubReport
     * @param height the height of the SubReport
     * @param url the URL of the target report of the SubReport
     * @return the created SubReport
     * @throws ReportException2 in case the report could not be opened.
     * @throws MalformedURLException in case of illegal file
     * @throws FileNotFoundException in case of file not found
     */
    public ChartGroup addSubReportFromFile( int x, int y, int width, int height, String url ) throws ReportException2, MalformedURLException,
                                                                                             FileNotFoundException;

    /**
     * Adds a new shape to the section to the specified position and with the specified size.
     *
     * @param x position of the element relative to the top, left corner of the section.
     * @param y position of the element relative to the top, left corner of the section.
     * @param width the width of the element
     * @param height the height of the element
     * @return the created element
     */
    public FormField addShape( int x, int y, int width, int height );

    /**
     * Adds a new element for the given field to the section.
     *
     * @param field the field of the element
     * @param x position of the element relative to the top, left corner of the section.
     * @param y position of the element relative to the top, left corner of the section.
     * @param width the width of the element
     * @param height the height of the element
     * @return the created element.
     */
    public ReferenceElement addChart( ReportField field, int x, int y, int width, int height );

    /**
     * Adds a new section group to the section and with the specified size to a specified parent section.
     *
     * @param x position of the group relative to the top, left corner of the section.
     * @param y1 starting y position of the group.
     * @param y2 ending y position of the group.
     * @param parent the parent reference. The parent has to be a section.
     * @return the group which has been created.
     */
    public LineElement addGroup( int x, int y1, int y2, SectionContainer parent );

    /**
     * Paste data from another ElementFactory.
     *
     * @param section the other ElementFactory to paste data from
     */
    public void appendSection( ElementFactory section );

    /**
     * Moves the element to another section.
     *
     * @param element the element to move
     * @param destinationSection the destination section
     * @throws ReportException2 in case of an error
     */
    public void moveElement( ReportElement element, ElementFactory destinationSection ) throws ReportException2;

    /**
     * Pastes an object created only by the copy method from another Element at the current position.
     *
     * @param data the data of the pasted part as defined by the copy method of the Element.
     * @return the pasted element
     * @throws ReportException2 in case of any error.
     */
    public ReportElement paste( Object data ) throws ReportException2;

}
