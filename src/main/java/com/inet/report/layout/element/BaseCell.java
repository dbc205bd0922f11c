package com.inet.report.layout.element;

import com.inet.report.BaseFontElement;
import com.inet.report.ElementAccessor;
import com.inet.report.PropertyFormula;
import com.inet.report.ReportElement;
import com.inet.report.font.FontKey;

import javax.annotation.Nullable;

/**
 * Elements. Elements of a line (section) pending because of group or area logic
 */
public class BaseCell<T extends ReportElement> {

    private final T cell;

    private final SectionLayout owner;

    /**
     * Starts at -1 so that index 0 counts as an advance on the first call.
     */
    private int lastIndex = -1;

    private FontKey cellStyle;

    BaseCell(SectionLayout owner, T cell ) {
        this.owner = owner;
        this.cell = cell;
    }

    /**
     * The line or section.
     * 
     * @return section
     */
    SectionLayout getOwner() {
        return owner;
    }

    /**
     * The cell.
     * 
     * @return cell
     */
    public T getCell() {
        return cell;
    }

    /**
     * Advance. Is the element index higher than the previous one?
     * 
     * @param index numbering
     * @return false, if the index is higher than the previous one; else true
     */
    public boolean advanceIndex(int index) {
        // The result is inverted: false means the index is new. For example, advanceIndex(0) gives
        // false, then advanceIndex(0) gives true, then advanceIndex(2) gives false. Equal or lower
        // indexes never change lastIndex.
        if( index > lastIndex ) {
            lastIndex = index;
            return false;
        }
        return true;
    }

    /**
     * Forward a value to the cell.
     * 
     * @param object value
     */
    public void setValue( Object object ) {
        ElementAccessor.setValue( cell, object );
    }

    @SuppressWarnings("javadoc")
    public Object getLastValue() {
        return ElementAccessor.getValue( cell );
    }

    /**
     * Delete Values. After that, this cell is treated like an empty cell.
     */
    public void clearValue() {
        // Clearing is done by committing the value through ElementAccessor.
        ElementAccessor.commitValue( cell );
    }

    /**
     * Empty hook that subclasses override.
     */
    public void reset() {
    }

    protected boolean isBlank( PropertyFormula f ) {
        return f == null || f.isEmpty();
    }

    /**
     * Cell style of the element.
     * 
     * @return style or null
     */
    @Nullable
    public FontKey getCellStyle() {
        return cellStyle;
    }

    /**
     * Set cell style.
     * 
     * @param cellStyle style or null
     */
    public void setCellStyle( FontKey cellStyle ) {
        // The cell must be a BaseFontElement, otherwise the cast throws ClassCastException. The
        // style is stored only when none of the six font formulas is set, so formula-driven fonts
        // keep the previous style, which is null at first.
        if( isBlank( ((BaseFontElement)cell).getFontColorFormula() ) && isBlank( ((BaseFontElement)cell).getFontNameFormula() )
            && isBlank( ((BaseFontElement)cell).getFontSizeFormula() ) && isBlank( ((BaseFontElement)cell).getFontStyleFormula() )
            && isBlank( ((BaseFontElement)cell).getUnderlineFormula() ) && isBlank( ((BaseFontElement)cell).getStrikeoutFormula() ) ) {
            this.cellStyle = cellStyle;
        }
    }

}
