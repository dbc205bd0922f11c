/*
 * Registers a CurrencyLayout for each qualifying text element when a container's afterElement
 * arrives, and on a container's beforeElement reruns layout() for those of its text elements
 * already registered. An element must therefore have passed through afterElement before
 * beforeElement acts on it; unregistered elements are passed over. Layouts stay in one list for
 * the processor's lifetime and are found by a linear identity search.
 */
package com.inet.report.layout.element;

import com.inet.report.ReportContainer;
import com.inet.report.ReportElement;
import com.inet.report.ReportField;
import com.inet.report.ReportFieldFactory;
import com.inet.report.ReportDatabase;
import com.inet.report.TextElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Format "fixed"
 */
public class CurrencyProcessor implements ElementListener {

    /**
     * Grows on every afterElement; a container reported twice registers its elements twice, and
     * findCell then returns the first match.
     */
    private List<CurrencyLayout> cells = new ArrayList<>();

    private final CurrencyCellFactory factory;

    CurrencyProcessor(CurrencyCellFactory factory ) {
        this.factory = factory;
    }

    /**
     * New
     * 
     * @param factory generator of cells
     * @param formulaContext formula provider
     */
    public CurrencyProcessor(ReportFieldFactory factory, ReportDatabase formulaContext ) {
        this( new CurrencyCellFactory( factory, formulaContext ) );
    }

    @Override
    public void beforeElement(ReportContainer result ) {
        // layout currency and alignment of sub elements
        for( ReportElement el : result.getElements() ) {
            if( el instanceof TextElement ) {
                CurrencyLayout cell = findCell( (TextElement)el );
                if( cell != null ) {
                    cell.layout();
                }
            }
        }
    }

    // seek the given element in the existing cells
    private CurrencyLayout findCell(TextElement cell ) {
        for( CurrencyLayout m : cells ) {
            // Compared by reference, so only the exact element instance the layout was built for
            // matches.
            if( m.getCell() == cell ) {
                return m;
            }
        }
        return null;
    }

    @Override
    public void afterElement(ReportContainer result ) {
        for( ReportElement el : result.getElements() ) {
            if( isCurrencyCell( el ) ) {
                CurrencyLayout cell = factory.createCurrencyCell( (TextElement)el, result );
                cells.add( cell );
            }
        }
    }

    /**
     * A text element qualifies when its section field has value type 6 or 7 and its currency
     * symbol type is 1 or its symbol-type formula has a non-empty identifier; the && chain binds
     * tighter than ||, so the formula checks form one unit.
     */
    boolean isCurrencyCell(ReportElement el ) {
        if( el instanceof TextElement ) {
            ReportField field = el.getSection();
            if( field != null && (field.getValueType() == 6 || field.getValueType() == 7) ) {
                TextElement textCell = (TextElement)el;
                if( textCell.getCurrencySymbolType() == 1 || textCell.getCurrencySymbolTypeFormula() != null
                    && textCell.getCurrencySymbolTypeFormula().getIdentifier() != null
                    && textCell.getCurrencySymbolTypeFormula().getIdentifier().length() > 0 ) {
                    return true;
                }
            }
        }
        return false;
    }

}
