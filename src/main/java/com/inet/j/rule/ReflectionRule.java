package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.report.PropertyFormula;
import com.inet.report.ReportElement2;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This rule checks the formulas of all report areas, sort fields and groups. The formulas of sort fields and groups
 * are found by reflection.
 */
public abstract class ReflectionRule implements ProblemRule {
    /**
     * Collects formulas passed to checkMember. It lives on the instance and is cleared at the
     * start of each findProblems run.
     */
    private Set<PropertyFormula> visited = new HashSet<PropertyFormula>();

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Problem> findProblems( final ReportEngine engine ) {
        visited.clear();
        List<Problem> problems = new LinkedList<Problem>();
        if( engine == null )
            return problems;
        try {
            // Areas come first, then sort fields, then group area pairs, and problems appear in
            // that order.
            for( int i = 0; i < engine.getAreaCount(); i++ ) {
                ReportElement2 object = engine.getArea( i );
                // scanGroup never checks for interruption; only the sort field and group passes
                // can return null.
                scanGroup( engine, problems, object );
            }
            for( int i = 0; i < engine.getFields().getSortFieldCount(); i++ ) {
                Object object = engine.getFields().getSortField( i );
                List<Problem> list = checkObject( engine, object );
                if( list == null )
                    return null;
                problems.addAll( list );
            }
            // Group indices run from 1 to getGroupCount inclusive.
            for( int i = 1; i <= engine.getGroupCount(); i++ ) {
                Object object = engine.getAreaPair( i );
                List<Problem> list = checkObject( engine, object );
                if( list == null )
                    return null;
                problems.addAll( list );
            }
        } catch( ReportException2 e ) {
            if( ReportHelper.isDebug() )
                ReportHelper.debug( e );
        }
        return problems;
    }

    /**
     * Walks the element tree depth-first, checking all children before the element's own formulas.
     */
    private void scanGroup( final ReportEngine engine, final List<Problem> problems, final ReportElement2 object ) {
        if( object == null )
            return;
        List<? extends ReportElement2> children = object.getChildren2();
        if( children != null ) {
            for( ReportElement2 rec : children ) {
                scanGroup( engine, problems, rec );
            }
        }
        List<PropertyFormula> formulas = object.getFormulas();
        for( PropertyFormula formula : formulas ) {
            // An exception from one formula is logged in debug mode and does not stop the
            // remaining formulas.
            try {
                Problem problem = checkMember( engine, formula, object );
                visited.add( formula );
                if( problem != null )
                    problems.add( problem );
            } catch( Exception e ) {
                if( ReportHelper.isDebug() )
                    ReportHelper.debug( e );
            }
        }
    }

    /**
     * Test the object for found formulas. This runs as reflection process to find possibly formulas.
     * 
     * @param object the object to scan.
     * @return the found problems, or null if the thread was interrupted.
     */
    private List<Problem> checkObject( final ReportEngine engine, final Object object ) {
        List<Problem> problems = new LinkedList<Problem>();
        if( object == null )
            return problems;
        // getMethods returns public methods only, including inherited ones.
        Method[] methods = object.getClass().getMethods();
        for( Method method : methods ) {
            // A candidate returns exactly Formula, takes no arguments and is not marked
            // Deprecated. A method declared to return a subtype of Formula does not match.
            if( method.getReturnType() == PropertyFormula.class && method.getParameterTypes().length == 0
                            && method.getAnnotation( Deprecated.class ) == null ) {
                try {
                    // Any exception from the call, including one thrown inside the getter, skips
                    // just this method.
                    PropertyFormula formula = (PropertyFormula)method.invoke( object, (Object[])null );
                    if( formula != null ) {
                        visited.add( formula );
                        Problem problem = checkMember( engine, formula, object );
                        if( problem != null )
                            problems.add( problem );
                    }
                } catch( Exception e ) {
                    if( ReportHelper.isDebug() )
                        ReportHelper.debug( e );
                }
            }
            // Checked once per method, whether or not the method matched.
            if( Thread.currentThread().isInterrupted() )
                return null;
        }
        return problems;
    }

    /**
     * Called for each detected formula.
     * 
     * @param engine the report.
     * @param formula the detect formula.
     * @param object the object which contains the formula.
     * @return null or the detected problem.
     */
    protected abstract Problem checkMember( ReportEngine engine, PropertyFormula formula, Object object );
}
