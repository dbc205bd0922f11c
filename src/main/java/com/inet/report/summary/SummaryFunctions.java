package com.inet.report.summary;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.formula.ValueComparator;

import java.util.Comparator;

/**
 * This class can evaluate a summary function inline on an array of values
 *
 */
public class SummaryFunctions {

    // default comparator
    private static Comparator<Object> DEFAULT_COMPARATOR = new Comparator<Object>() {

        @Override
        public int compare( Object o1, Object o2 ) {
            return ValueComparator.compareValues( o1, o2 );
        }
    };

    /**
     * Inline evaluation of a summary function
     * 
     * @param function the id of the function
     * @param values the values to work with
     * @param params the 2. param array for binary functions
     * @param from start index
     * @param to stop index (exclusiv)
     * @param topN the N for functions like topn, nthlargest, nthsmallest or percentile
     * @return the result or null if an error occurs
     */
    public Object evaluate( int function, Object[] values, Object[] params, int from, int to, int topN ) {
        return evaluateSummary( function, values, params, from, to, topN );
    }

    /**
     * Inline evaluation of a summary function
     * 
     * @param function the id of the function
     * @param values the values to work with
     * @param params the 2. param array for binary functions
     * @param from start index
     * @param to stop index (exclusiv)
     * @param topN the N for functions like topn, nthlargest, nthsmallest or percentile
     * @return the result or null if an error occurs
     */
    public static Object evaluateSummary( int function, Object[] values, Object[] params, int from, int to, int topN ) {
        try {
            // The size argument is the number of elements in the range, or 1 when the range is
            // empty: from 2 and to 5 give 3. Passing true selects the variants that sort only when
            // the result is taken.
            Summary func = Summary.create( function, topN, to > from ? to - from : 1, true, false, DEFAULT_COMPARATOR );
            if( func == null ) {
                return null;
            }
            // A null array or an empty range accumulates nothing and returns the empty result.
            if( to > from && values != null ) {
                for( int i = from; i < to; i++ ) {
                    // An index outside values or params passes null, so each summary applies its
                    // own null handling. A params array shorter than values gives null second
                    // arguments.
                    func.accumulate( i >= 0 && i < values.length ? values[i] : null, params == null || i < 0 || i >= params.length ? null : params[i] );
                }
                Object res = func.result();
                // A null result falls back to emptyResult, so an average over only nulls returns 0
                // rather than null.
                return res != null ? res : func.emptyResult();
            }
            return func.emptyResult();
        } catch( ReportException2 e ) {
            if( ReportHelper.isWarning() ) {
                ReportHelper.warn( "Unkown summary function constant: " + function );
            }
        }
        return null;
    }
}
