/*
 * Reports PDF signature fields that cannot take effect: any signature field in a subreport engine,
 * or any signature after the first in a main report. findProblems overrides ElementRule's scan so
 * that it resets the remembered first signature before each run and stops at the first problem, so
 * at most one problem is returned. checkElement relies on that state: it stores the first
 * signature field it sees and lets it pass, and it reports the next one.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.Problem.Severity;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.PdfSignatureField;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportContainer;

import java.util.LinkedList;
import java.util.List;

/**
 * This rule detects PDF signatures which have no effect: a further signature after the first one, or a signature in
 * a subreport.
 */
public class SignatureRule extends ElementRule {

    /**
     * Set by checkElement to the first signature met during a run. It is reset only in
     * findProblems, so calling checkElement directly keeps the state left by the previous run.
     */
    private PdfSignatureField firstSignature = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Problem> findProblems( final ReportEngine engine ) {
        List<Problem> problems = new LinkedList<Problem>();
        if( engine == null )
            return problems;
        // Cleared before scanning; otherwise a signature remembered from an earlier report would
        // make the first signature here count as a second one.
        firstSignature = null;
        try {
            List<ReportContainer> list = engine.reportData.getReportElements();
            // A null section list gives an empty result.
            if( list != null ) {
                for( ReportContainer section : list ) {
                    ReportElement[] elements = section.getElements();
                    for( ReportElement element : elements ) {
                        Problem problem = checkElement( engine, element );
                        if( problem != null ) {
                            problems.add( problem );
                            // Returning at the first problem limits the result to one entry.
                            return problems;
                        }
                        if( Thread.currentThread().isInterrupted() )
                            return null;
                    }
                }
            }
        } catch( ReportException2 e ) {
            if( ReportHelper.isDebug() )
                ReportHelper.debug( e );
        }
        return problems;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return ReportMessages.getMsg( "ProblemFinder.Rule.Signatures.label" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Problem checkElement( final ReportEngine engine, final ReportElement element ) {
        try {
            if( !( element instanceof PdfSignatureField ) )
                return null;
            // In a subreport even the first signature field is reported, and firstSignature is
            // never set.
            if( engine.isSubreport() ) {
                String msg = ReportMessages.getMsg( "ProblemFinder.Rule.SignatureInSubEngine.warn" );
                return new ProblemImpl( element, Severity.ERROR, this, msg, msg );
            }
            if( firstSignature == null ) {
                firstSignature = (PdfSignatureField)element;
                return null;
            }
            String msg = ReportMessages.getMsg( "ProblemFinder.Rule.Signatures.warn" );
            return new ProblemImpl( element, Severity.ERROR, this, msg, msg );
        } catch( ReportException2 e ) {
            // ignore
        }
        // Also reached after a ReportException2, which is swallowed without logging.
        return null;
    }

}
