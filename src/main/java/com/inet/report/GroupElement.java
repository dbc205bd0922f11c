package com.inet.report;

import java.util.List;

/**
 * Represents one row of a crosstab by delegating to a {@link CrossTabCell}.
 */
@Deprecated
public class GroupElement extends ReportElement {

    /**
     * The containing crosstab.
     */
    private final CrossTab container;

    /**
     * Every bound reported by this element comes from this cell, and the position setters of this
     * element are ignored.
     */
    private final CrossTabCell rowItem;

    /**
     * Creates a new instance of <code>GroupElement</code>.
     *
     * @param crossTabCell The attached {@link CrossTabCell}.
     * @param engine the report engine
     * @param parent the ReportContainer that owns this row
     * @param container the CrossTab that owns this row
     */
    GroupElement( CrossTabCell crossTabCell, ReportEngine2 engine, ReportContainer parent, CrossTab container ) {
        super( 50, engine, parent );
        this.container = container;
        rowItem = crossTabCell;
    }

    /**
     * Creates a new row with a new {@link CrossTabCell}.
     *
     * @param engine the report engine
     * @param parent the ReportContainer that owns this row
     * @param container the CrossTab that owns this row
     */
    GroupElement( ReportEngine2 engine, ReportContainer parent, CrossTab container ) {
        super( 50, engine, parent );
        this.container = container;
        // A row created this way gets its own new cell, bound to the container.
        rowItem = new CrossTabCell( container, null, null );
    }

    /**
     * Add a new TextElement to the row.
     *
     * @param x the x position in pixel
     * @param y the y position in pixel
     * @param width the width in pixel
     * @param height the height in pixel
     * @param field the SummaryField given to the TextElement
     * @return the new TextElement
     */
    TextElement addCell( int x, int y, int width, int height, SummaryField field ) {
        TextElement element = rowItem.addCell( field );
        // The fields are assigned directly, bypassing the setters that this class overrides to
        // ignore position.
        element.x = x;
        element.y = y;
        element.width = width;
        element.height = height;
        element.copySource = this;
        element.measured = true;
        return element;
    }

    /**
     * Returns the element of the column header that the cell of this row belongs to.
     *
     * @return the element or null
     */
    ReportElement getSectionElement() {
        CrosstabHeader column = rowItem.getSecondaryStyle();
        return column == null ? null : column.getOrCreateElement();
    }

    /**
     * Get the number of TextElement attached to the CrossTabCell.
     *
     * @return the number of attached TextElement.
     */
    @Deprecated
    public int getCellCount() {
        return rowItem.getCellCount();
    }

    /**
     * Get the TextElement at the specific position.
     *
     * @param index the index
     * @return the TextElement
     * @apiNote This method is deprecated. Please use
     * {@link CrossTabCell#getCell(int)} instead.
     */
    @Deprecated
    public TextElement getCell( int index ) {
        return rowItem.getCell( index );
    }

    /**
     * {@inheritDoc}
     *
     * @apiNote This method is ignored, the value is always equals with the
     * value of it references CrossTabCell.
     */
    @Override
    public void setX( int x ) {
        // ignore for this fake row element
    }

    /**
     * {@inheritDoc}
     *
     * @apiNote This method is ignored, the value is always equals with the
     * value of it references CrossTabCell.
     */
    @Override
    public void setY( int y ) {
        // ignore for this fake row element
    }

    /**
     * Passes the given bounds to the attached {@link CrossTabCell}.
     *
     * @param x the bounds in pixel
     */
    void setBounds( int... x ) {
        // The varargs array is passed on as given.
        rowItem.setBounds( x );
    }

    /**
     * {@inheritDoc}
     *
     * @apiNote This method is deprecated. Please use
     * {@link CrossTabCell#getX()} instead.
     */
    @Override
    @Deprecated
    public int getX() {
        return rowItem.getX();
    }

    /**
     * {@inheritDoc}
     *
     * @apiNote This method is deprecated. Please use
     * {@link CrossTabCell#getY()} instead.
     */
    @Override
    @Deprecated
    public int getY() {
        return rowItem.getY();
    }

    /**
     * {@inheritDoc}
     *
     * @apiNote This method is deprecated. Please use
     * {@link CrossTabCell#getWidth()} instead.
     */
    @Override
    @Deprecated
    public int getWidth() {
        return rowItem.getWidth();
    }

    /**
     * {@inheritDoc}
     *
     * @apiNote This method is deprecated. Please use
     * {@link CrossTabCell#getHeight()} instead.
     */
    @Override
    @Deprecated
    public int getHeight() {
        return rowItem.getHeight();
    }

    /**
     * Removes the cell at the given index from the row.
     *
     * @param element the index of the cell to remove
     * @apiNote This method is deprecated. Please use
     * {@link CrossTabCell#remove(int)} instead.
     */
    @Deprecated
    void removeCell( int element ) {
        rowItem.remove( element );
    }

    /**
     * Adds a new TextElement to the row.
     *
     * @param element the TextElement
     * @apiNote This method is deprecated. Please use
     * {@link CrossTabCell#attachCell(TextElement)} instead.
     */
    @Deprecated
    void attachCell( TextElement element ) {
        rowItem.addCell( element );
    }

    /**
     * Returns the {@link CrosstabHeaderElement} object representing the primary
     * style.
     *
     * @return the CrosstabHeaderElement
     *
     */
    @Deprecated
    CrosstabHeaderElement getPrimaryElement() {
        return (CrosstabHeaderElement)rowItem.getPrimaryStyle().getOrCreateElement();
    }

    /**
     * Returns the {@link CrosstabSectionElement} object representing the secondary
     * style.
     *
     * @return the CrosstabSectionElement
     *
     */
    @Deprecated
    CrosstabSectionElement getSecondaryElement() {
        return (CrosstabSectionElement)rowItem.getSecondaryStyle().getOrCreateElement();
    }

    /**
     * Get the horizontal padding of the crosstab.
     *
     * @return the horizontal padding in pixel
     */
    int horizontalPadding() {
        // The settings are shared by all rows of the crosstab, so every row reports the same
        // value.
        return container.getSettings().getPaddingX();
    }

    /**
     * Get the vertical padding of the crosstab.
     *
     * @return the vertical padding in pixel
     */
    int verticalPadding() {
        return container.getSettings().getPaddingY();
    }

    /**
     * Changes the horizontal padding of the crosstab. The padding is changed
     * only when this row is the builder of the first cell group.
     *
     * @param padding the new horizontal padding in pixel
     */
    void setLeadingPaddingX( int padding ) {
        // Padding lives in the crosstab's shared settings, so only the builder of the first cell
        // group changes it. Calls from any other row are dropped silently.
        if( container.getCells().getCellGroup( 0 ).getBuilder() == this ) {
            container.getSettings().setPaddingX( padding );
        }
    }

    /**
     * Changes the vertical padding of the crosstab. The padding is changed
     * only when this row is the builder of the first cell group.
     *
     * @param padding the new vertical padding in pixel
     */
    void setLeadingPaddingY( int padding ) {
        if( container.getCells().getCellGroup( 0 ).getBuilder() == this ) {
            container.getSettings().setPaddingY( padding );
        }
    }

    /**
     * Applies a property value. Only the padding properties are handled.
     *
     * @param key property key
     * @param value the value
     */
    void applyProperty( int key, String value ) {
        switch( key ) {
            case 460:
                // The value must parse as an int. Otherwise Integer.parseInt throws
                // NumberFormatException and the padding is left unchanged.
                setLeadingPaddingX( Integer.parseInt( value ) );
                break;
            case 461:
                setLeadingPaddingY( Integer.parseInt( value ) );
                break;
            default:
                // ignore other properties
        }
    }

    /**
     * @return {@code null}
     * @see com.inet.report.ReportElement#getChildren2()
     */
    @Override
    public List<? extends ReportElement2> getChildren2() {
        // Callers must handle null here. The cells are reached through the attached CrossTabCell
        // instead.
        return null;
    }

}
