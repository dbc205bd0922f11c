package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.report.ReportEngine;
import com.inet.report.ReportField;
import com.inet.report.ReportDatabase;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.SummaryField;

import java.util.LinkedList;
import java.util.List;

/**
 * This rule is executed for a definable list of fields. Field types are Formula, Parameter, SQL Field and Summary.
 */
public abstract class FieldRule implements ProblemRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Problem> findProblems( final ReportEngine engine ) {
        // A null engine gives an empty list. Null is returned only when the thread is interrupted.
        List<Problem> problems = new LinkedList<Problem>();
        if( engine == null )
            return problems;
        try {
            ReportDatabase fields = engine.getFields();
            // Each kind is scanned only if its bit is set in getTargetKinds. Example: 15 is
            // 1|2|4|8 and selects all four kinds.
            if( ( getTargetKinds() & 1 ) > 0 ) {
                for( int i = 0; i < fields.getFormulaFieldCount(); i++ ) {
                    Problem problem = checkField( engine, fields.getFormulaField( i ) );
                    if( problem != null )
                        problems.add( problem );
                    // Interruption is checked after every field and discards all results.
                    if( Thread.currentThread().isInterrupted() )
                        return null;
                }
            }
            // Kinds run in the order formula, summary, SQL, prompt, which is also the order of the
            // result. Summary fields marked included are skipped.
            if( ( getTargetKinds() & 4 ) > 0 ) {
                for( int i = 0; i < fields.getSummaryFieldCount(); i++ ) {
                    SummaryField field = fields.getSummaryField( i );
                    if( field.isIncluded() )
                        continue;
                    Problem problem = checkField( engine, field );
                    if( problem != null )
                        problems.add( problem );
                    if( Thread.currentThread().isInterrupted() )
                        return null;
                }
            }
            if( ( getTargetKinds() & 2 ) > 0 ) {
                for( int i = 0; i < fields.getSqlFieldCount(); i++ ) {
                    Problem problem = checkField( engine, fields.getSqlField( i ) );
                    if( problem != null )
                        problems.add( problem );
                    if( Thread.currentThread().isInterrupted() )
                        return null;
                }
            }
            if( ( getTargetKinds() & 8 ) > 0 ) {
                for( int i = 0; i < fields.getPromptFieldCount(); i++ ) {
                    Problem problem = checkField( engine, fields.getPromptField( i ) );
                    if( problem != null )
                        problems.add( problem );
                    if( Thread.currentThread().isInterrupted() )
                        return null;
                }
            }
        } catch( ReportException2 e ) {
            // A read failure stops the scan and returns the problems found so far.
            if( ReportHelper.isDebug() )
                ReportHelper.debug( e );
        }
        return problems;
    }

    /**
     * Called for every field to test.
     * 
     * @param field the field.
     * @param engine the report.
     * @return null or the found problem.
     */
    protected abstract Problem checkField( ReportEngine engine, ReportField field );

    /**
     * This method can be used to filter the tested field.
     * 
     * @return a bit mask of the field kinds to test: 1 formula fields, 2 SQL fields, 4 summary fields, 8 prompt
     *         fields.
     */
    public int getTargetKinds() {
        // -1 has every bit set, so by default all four field kinds are tested.
        return -1;
    }
}
