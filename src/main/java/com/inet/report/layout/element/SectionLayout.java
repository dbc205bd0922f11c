/*
 * Wraps a ReportContainer for layout. The constructor builds one cell for each contained
 * ReportElement through createElement, which chooses the cell class by element type code,
 * registers each cell with the current RenderSession and flags the section as deferred for certain
 * types. Callers set the state flags for index, reset, lock, visibility and expansion. Gap and
 * range queries evaluate the container's formula-backed properties through FormulaValueHelper and
 * combine them with the owning group, and clearCells wipes values stored on text-type elements.
 */
package com.inet.report.layout.element;

import com.inet.report.CrossTab;
import com.inet.report.ElementAccessor;
import com.inet.report.PropertyFormula;
import com.inet.report.FormulaValueHelper;
import com.inet.report.Paragraph;
import com.inet.report.PictureElement;
import com.inet.report.ReferenceElement;
import com.inet.report.ReportContainer;
import com.inet.report.ReportElement;
import com.inet.report.TextElement;
import com.inet.report.TextElement2;
import com.inet.report.render.session.RenderSession;
import com.inet.report.render.session.RenderSessionContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SectionLayout extends CellBase {

    /**
     * The owning group; its cell count and range take part in hasRowRange.
     */
    private final CellGroup grid;

    private final ReportContainer reportElement;

    /**
     * Same order and length as the container's elements at construction; it is not rebuilt
     * afterwards.
     */
    private final BaseCell<? extends ReportElement>[] elements;

    private boolean reset;

    private boolean locked;

    private int index;

    private boolean hidden;

    /**
     * Set only through markDeferred while cells are created, and never cleared.
     */
    private boolean deferred;

    private boolean expanded;

    public SectionLayout( CellGroup grid, ReportContainer reportElement ) {
        super( reportElement );
        this.grid = grid;
        this.reportElement = reportElement;
        ReportElement[] items = reportElement.getElements();
        // Generic arrays cannot be created directly, so a raw array is used here.
        this.elements = new BaseCell[items.length];

        // The render session is looked up only when there are elements to create.
        if( elements.length > 0 ) {

            RenderSession session = RenderSessionContext.current();
            for( int i = 0; i < items.length; i++ ) {
                ReportElement element = items[i];
                // Passing this lets createElement flag this section as deferred.
                elements[i] = createElement( session, this, element );
            }
        }
    }

    /**
     * Static so it can be called without a section; with a null owner no deferred flag is set. Any
     * type code not listed throws IllegalStateException before registration, so a new element type
     * needs its own case here.
     */
    @Nonnull
    public static BaseCell<? extends ReportElement> createElement( @Nonnull RenderSession session,
            @Nullable SectionLayout owner, @Nonnull ReportElement element ) {
        BaseCell<? extends ReportElement> cell;
        switch( element.getType() ) {
        case 49:
            cell = new DisplayCell( owner, (CrossTab)element );
            markDeferred( owner );
            break;
        // Falls through, so both codes get the same cell class and only this one marks the section
        // deferred.
        case 48:
            markDeferred( owner );
            //$FALL-THROUGH$
        case 46:
            cell = new RowSource( owner, (PictureElement)element );
            break;
        case 35: {
            cell = new TableElement( owner, (TextElement2)element );
            TextElement2 textElement2 = (TextElement2)element;
            for( int index = 0; index < textElement2.getParagraphCount(); index++ ) {
                Paragraph paragraph = textElement2.getParagraph( index );
                for( int partIndex = 0; partIndex < paragraph.getPartCount(); partIndex++ ) {
                    // The break leaves only the part loop and the paragraph loop goes on scanning,
                    // which does no harm because marking is idempotent.
                    if( paragraph.getPart( partIndex ).getType() == 60 ) {
                        markDeferred( owner );
                        break;
                    }
                }
            }
            break;
        }
        case 36:
            cell = new FormatCache( owner, (TextElement)element );
            markDeferred( owner );
            break;
        case 37:
        case 38:
        case 70:
        case 71:
            cell = new BaseCell<>( owner, element );
            break;
        // Same cell class as the previous group of codes, differing only in marking the section
        // deferred.
        case 39:
        case 42:
        case 68:
            cell = new BaseCell<>( owner, element );
            markDeferred( owner );
            break;
        case 72:
            cell = new SortKeyBuilder( owner, (ReferenceElement)element );
            break;
        default:
            throw new IllegalStateException( "Unknown elment type: " + element.getType() );
        }
        // Each cell is registered with the session under its report element.
        session.register( element, cell );
        return cell;
    }

    private static void markDeferred( @Nullable SectionLayout owner ) {
        if( owner != null ) {
            owner.deferred = true;
        }
    }

    /**
     * @return the corresponding row.
     */
    CellGroup getGrid() {
        return grid;
    }

    public ReportContainer getReportElement() {
        return reportElement;
    }

    public BaseCell<? extends ReportElement> getElement( int index ) {
        return elements[index];
    }

    public int getElementCount() {
        return elements.length;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex( int index ) {
        this.index = index;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset( boolean reset ) {
        this.reset = reset;
    }

    public boolean hasLeadingGap() {
        // True only when the formula or flag evaluates to true and this section has no row range;
        // evaluated on every call.
        return FormulaValueHelper.getFormBoolean( reportElement.getSuppressEmptySectionFormula(), reportElement.isSuppressEmptySection(), null )
                && !hasRowRange();
    }

    public boolean hasTrailingGap() {
        return FormulaValueHelper.getFormBoolean( reportElement.getUnderlayFollowingSectionFormula(), reportElement.isUnderlayFollowingSection(), null );
    }

    public int getGapSize() {
        return FormulaValueHelper.getFormInteger( reportElement.getTopLineColor(), reportElement.getTopLineStyle(), null );
    }

    /**
     * Combines the own range with the range of the owning group.
     */
    @Override
    public boolean hasRowRange() {
        // With its own range the section reports one unless the group has several cells and a
        // range of its own. Example: own range, group of 3 cells with a range gives false. Without
        // its own range it takes the group's range only when it is the group's single cell.
        if( super.hasRowRange() ) {
            if( grid.cellCount() > 1 && grid.hasRowRange() ) {
                return false;
            } else {
                return true;
            }
        }
        return grid.cellCount() == 1 && grid.hasRowRange();
    }

    public void setHidden( boolean isHidden ) {
        this.hidden = isHidden;
    }

    @Deprecated
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Negation of the deprecated isHidden.
     */
    public boolean isVisible() {
        return !hidden;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public void setLocked( boolean isLocked ) {
        this.locked = isLocked;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Elements of code 35 get every paragraph part's value set to null; other codes are left alone
     * except 36, whose own value is cleared.
     */
    void clearCells() {
        for( BaseCell<? extends ReportElement> element : elements ) {
            ReportElement el = element.getCell();
            switch( el.getType() ) {
            case 35:
                TextElement2 table = (TextElement2)el;
                PropertyFormula f = table.getFormulaValue();
                // Paragraph lists are also reset when the element is hidden or carries a non-empty
                // formula value.
                boolean resetParagraphs = table.isHidden() || ( f != null && !f.isEmpty() );
                for( int j = 0; j < table.getParagraphCount(); j++ ) {
                    Paragraph p = table.getParagraph( j );
                    for( int i = 0; i < p.getPartCount(); i++ ) {
                        ElementAccessor.setValue( p.getPart( i ), null );
                    }
                    if( resetParagraphs ) {
                        ElementAccessor.resetList( p );
                    }
                }
                break;
            case 36:
                ElementAccessor.setValue( el, null );
                break;
            default:
                break;
            }
        }
    }

    public void setExpanded( boolean expanded ) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

}
