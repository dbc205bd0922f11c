package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.report.ReportEngine;

import java.util.List;

/**
 * This defines a rule to check against a report instance.
 */
public interface ProblemRule {

    /**
     * Execute the test.
     * 
     * @param engine the current report.
     * @return the detected problems, or null if the thread was interrupted.
     */
    List<Problem> findProblems( final ReportEngine engine );

    /**
     * Returns the title of this rule.
     * 
     * @return the title.
     */
    String getTitle();

}
