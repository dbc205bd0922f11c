/*
 * Base type for the running aggregations in this package: a caller feeds rows through accumulate,
 * reads result, and falls back to emptyResult when result is null, as
 * SummaryFunctions.evaluateSummary does, with reset starting a new run. The static create maps an
 * integer function code to a subclass, choosing BigNumber-based versions when BigNumber is
 * activated and, via spreadSheet, between alternative median, percentile and frequency
 * implementations.
 */
package com.inet.report.summary;

import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.formula.numeric.BigNumber;
import com.inet.report.error.ErrorCode;

import java.util.Comparator;

abstract class Summary {
    /**
     * data2 is the second operand for paired summaries such as CorrelationSummary and
     * CovarianceSummary; single-argument summaries ignore it.
     */
    abstract void accumulate( Object data1, Object data2 );

    abstract void reset();

    abstract Object result();

    /**
     * Used when result is null; subclasses with numeric results override it with a zero.
     */
    Object emptyResult() {
        return null;
    }

    /**
     * Codes 0 to 20 each give a summary, a new instance except where an out-of-range topN gives
     * the shared EmptySummary for codes 14, 15, 16 and 18; any other code throws ReportException2
     * with UnknownSumOperation.
     */
    static Summary create( int function, int topN, int size, boolean spreadSheet, boolean deterministic, Comparator<?> comparator ) throws ReportException2 {
        switch( function ) {
            case 0:
                // For codes 0 and 1 the BigNumber setting picks the decimal or double
                // implementation; for code 1, spreadSheet becomes DecimalSummary's average flag.
                if( BigNumber.isActivated() ) {
                    return new NumberSummaryFunction( spreadSheet );
                } else {
                    return new SumSummary();
                }
            case 1:
                if( BigNumber.isActivated() ) {
                    return new DecimalSummary( spreadSheet );
                } else {
                    return new AverageSummary();
                }
            case 2:
                return new StandardDeviationSummary( false);
            case 3:
                return new StandardDeviationSummary( true);
            case 4:
                return new MaxSummary( comparator );

            case 5:
                return new MinSummary( comparator );

            case 6:
                return new CountSummary();

            case 7:
                return new DeviationSummary( false);
            case 8:
                return new DeviationSummary( true);
            case 9:
                return new DistinctCountSummary( comparator );

            case 10:
                return new CorrelationSummary();

            case 11:
                return new CovarianceSummary();

            case 12:
                return new CovarianceSummaryFunction();
            case 13:
                // MedianSummary sorts lazily at result time, while SortedMedianSummary keeps its
                // list sorted on insert.
                return spreadSheet ? new MedianSummary( comparator ) : new SortedMedianSummary( comparator );

            case 14:
                // topN must lie in 0 through 100 as PercentileSummary requires, so an out-of-range
                // value yields EmptySummary instead of the constructor's exception.
                return topN < 0 || topN > 100 ? EmptySummary.getInstance() : spreadSheet ? new PercentileSummary( topN, comparator ) : new SortedPercentileSummary( topN, comparator );
            case 15:
                return topN < 1 ? EmptySummary.getInstance() : new NthSmallestSummary( topN, comparator );
            case 16:
                return topN < 1 ? EmptySummary.getInstance() : new NthLargestSummary( topN, comparator );
            case 17:
                // Code 17 is code 18 with n fixed at 1.
                return spreadSheet ? new NthFrequentSummary( 1, comparator ) : new NthFrequencyRankSummary( 1, comparator );
            case 18:
                return topN < 1 ? EmptySummary.getInstance() : spreadSheet ? new NthFrequentSummary( topN, comparator ) : new NthFrequencyRankSummary( topN, comparator );
            case 19:
                // size becomes the constant; SummaryFunctions passes the length of the range, or 1
                // when the range is empty.
                return new ConstantSummary( size );
            case 20:
                return new FirstSummary();
            default:
                throw ReportExceptions.create(ErrorCode.UnknownSumOperation , function);
        }
    }

}
