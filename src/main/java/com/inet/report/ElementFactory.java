package com.inet.report;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

/**
 * The factory interface to create a <code>com.inet.report.ReportElement</code> and transfer them to the report.
 */
public interface ElementFactory {
    /**
     * Creates a new visible <code>BoxElement</code> and sets its properties to the given value.
     * 
     * @param x the horizontal position of the box
     * @param y the vertical position of the box
     * @param width the width of the box
     * @param height the height of the box
     * @return the new box element
     * @throws IllegalArgumentException if <code>x</code>, <code>y</code>, <code>width</code> or <code>height</code>
     *             negative
     */
    BoxElement createBox( int x, int y, int width, int height );

    /**
     * Creates a new subreport referential element.
     * 
     * @param subreport a subreport
     * @param x the horizontal position of the box
     * @param y the vertical position of the box
     * @param width the width of the box
     * @param height the height of the box
     * @return the new element
     * @throws IllegalArgumentException if <code>x</code>, <code>y</code>, <code>width</code> or <code>height</code> are
     *             negative
     */
    SubreportRef createFieldBox( ReportField subreport, int x, int y, int width, int height );

    /**
     * Creates a new <code>TextElement</code>.
     * 
     * @param field the field to display.
     * @param x the horizontal position of the element
     * @param y the vertical position of the element
     * @param width the width of the element
     * @param height the height of the element
     * @return the new text element
     * @throws NullPointerException if <code>field</code> is null
     * @throws IllegalArgumentException if <code>x</code>, <code>y</code>, <code>width</code> or <code>height</code> are
     *             negative
     * @throws ReportException2 if the field is a binary field
     */
    TextElement createDataField( ReportField field, int x, int y, int width, int height ) throws ReportException2;

    /**
     * Creates a new Java bean referential element.
     * 
     * @param javaBeanClass the Java bean class
     * @param x the horizontal position of the element
     * @param y the vertical position of the element
     * @param width the width of the element
     * @param height the height of the element
     * @return the new Java bean element
     * @throws IllegalArgumentException if <code>x</code>, <code>y</code>, <code>width</code> or <code>height</code> are
     *             negative
     * @throws ReportException2 if the bean class can not be set
     */
    JavaBeanElement createBean( String javaBeanClass, int x, int y, int width, int height ) throws ReportException2;

    /**
     * Creates a new horizontal line element.
     * 
     * @param x the horizontal position of the line
     * @param y the vertical position of the line
     * @param width the width of the line
     * @return the new line element
     * @throws IllegalArgumentException if <code>x</code>, <code>y</code> or <code>width</code> is negative
     */
    LineElement createHorizontalLine( int x, int y, int width );

    /**
     * Creates a new vertical line element.
     * 
     * @param x the horizontal position of the line
     * @param y the vertical position of the line
     * @param height the height of the line
     * @return the new line element
     * @throws IllegalArgumentException if <code>x</code>, <code>y</code> or <code>height</code> is negative
     */
    LineElement createVerticalLine( int x, int y, int height );

    /**
     * Creates a new image element.
     * 
     * @param x the horizontal position of the image
     * @param y the vertical position of the image
     * @param width the width to display the image. If negative the image dimension is used.
     * @param height the height to display the image. If negative the image dimension is used.
     * @param image the image data
     * @return the new image element
     * @throws IllegalArgumentException if <code>x</code> or <code>y</code> negative
     * @throws ReportException2 If <code>image</code> is not a valid image.
     */
    EmbeddedPictureElement createImage( int x, int y, int width, int height, BufferedImage image )
        throws ReportException2;

    /**
     * Creates a new image element from an image file.
     * 
     * @param x the horizontal position of the image
     * @param y the vertical position of the image
     * @param width the width to display the image. If negative the image dimension is used.
     * @param height the height to display the image. If negative the image dimension is used.
     * @param filename  the name of the file containing the image file.
     * @return the new image element
     * @throws IllegalArgumentException if <code>x</code> or <code>y</code> negative
     * @throws ReportException2 If the file can not be read or is not a valid image.
     */
    EmbeddedPictureElement createImage( int x, int y, int width, int height, String filename ) throws ReportException2;

    /**
     * Creates a new image element from the data of an image file.
     * 
     * @param x the horizontal position of the image
     * @param y the vertical position of the image
     * @param width the width to display the image. If negative the image dimension is used.
     * @param height the height to display the image. If negative the image dimension is used.
     * @param image data of the image file
     * @return the new image element
     * @throws IllegalArgumentException if <code>x</code> or <code>y</code> negative
     * @throws ReportException2 If <code>image</code> is not a valid image.
     */
    EmbeddedPictureElement createImage( int x, int y, int width, int height, byte[] image ) throws ReportException2;

    /**
     * Creates a new image element from an image file.
     * 
     * @param x the horizontal position of the image
     * @param y the vertical position of the image
     * @param width the width to display the image. If negative the image dimension is used.
     * @param height the height to display the image. If negative the image dimension is used.
     * @param image the image file
     * @return the new image element
     * @throws IllegalArgumentException if <code>x</code> or <code>y</code> negative
     * @throws ReportException2 If the file can not be read or is not a valid image.
     */
    EmbeddedPictureElement createImage( int x, int y, int width, int height, File image ) throws ReportException2;

    /**
     * Creates a new image element.
     * 
     * @param x the horizontal position of the image
     * @param y the vertical position of the image
     * @param width the width to display the image. If negative the image dimension is used.
     * @param height the height to display the image. If negative the image dimension is used.
     * @param pixels the image data, four bytes per int in big-endian order
     * @return the new image element 
     * @throws IllegalArgumentException if <code>x</code> or <code>y</code> negative
     * @throws ReportException2 If <code>pixels</code> is not a valid image.
     */
    EmbeddedPictureElement createImage( int x, int y, int width, int height, int[] pixels ) throws ReportException2;
    
    /**
     * Creates a new text element for signature texts.
     * 
     * @param x the horizontal position of the element
     * @param y the vertical position of the element
     * @param width the width of the element
     * @param height the height of the element
     * @return the new text element
     * @throws IllegalArgumentException if <code>x</code>, <code>y</code>, <code>width</code> or <code>height</code>
     *             negative.
     */
    TextElement2 createSignatureBlock( int x, int y, int width, int height ) throws IllegalArgumentException;

    /**
     * Returns an array of all created elements (since registration of the factory). Note: If doing modifications to the
     * elements being returned, call this method again for a new array.
     * 
     * @return array of all report elements
     */
    ReportElement[] getElements();

    /**
     * Returns a vector of all created elements (since registration of the factory). Note: If doing modifications to
     * the elements being returned, call this method again for a new vector.
     * 
     * @return vector of report elements
     */
    Vector getElementVector();

    /**
     * Gets a ReportElement at the specified position.
     * 
     * @param pos the position
     * @return ReportElement at position
     */
    ReportElement getElement( int pos );

    /**
     * Gets the number of all created elements.
     * 
     * @return the number of all elements
     */
    int getElementCount();

    /**
     * Removes the specified report element. A null value is not allowed.
     * 
     * @param element the element to remove
     * @throws IllegalArgumentException if <code>element</code> is null or not found
     */
    void removeElement( ReportElement element );
}
