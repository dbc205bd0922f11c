/*
 * Totals Number arguments as BigNumber and divides the total by the count in result; non-Numbers
 * are skipped. Arithmetic errors are printed and give null, as does an empty run, while
 * emptyResult supplies the ConstantNode zero.
 */
package com.inet.report.summary;

import com.inet.report.ReportHelper;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.node.ConstantNode;
import com.inet.report.formula.numeric.BigNumber;

public class DecimalSummary extends Summary {

    private int count = 0;
    private BigNumber decimal;

    private final boolean average;

    public DecimalSummary( boolean average ) {
        this.average = average;
    }

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 instanceof Number ) {
            // The first Number seeds the total, via copy() for a BigNumber and BigNumber.valueOf
            // otherwise; later ones replace it with the result of add.
            if( decimal == null ) {
                if( data1 instanceof BigNumber ) {
                    decimal = ( (BigNumber)data1 ).copy();
                } else {
                    decimal = BigNumber.valueOf( (Number)data1 );
                }
            } else {
                decimal = decimal.add( (Number)data1 );
            }
            count++;
        }
    }

    @Override
    Object result() {
        try {
            if( count == 0 ) {
                return null;
            }
            // Both branches divide by count; the flag only chooses divideScaled over divide.
            if( average ) {
                return decimal.divideScaled( count );
            }
            return decimal.divide( count );
        } catch( FormulaException e ) {
            ReportHelper.printStackTrace( e );
        }
        return null;
    }

    @Override
    void reset() {
        count = 0;
        decimal = null;
    }

    @Override
    Object emptyResult() {
        // must be a number
        return ConstantNode.NUMBER_ZERO_FALSE;
    }

}
