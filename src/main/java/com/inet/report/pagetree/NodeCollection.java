/*
 * Lets the root list and the tree nodes both accept children and report their counts.
 */
package com.inet.report.pagetree;

import com.inet.report.ReportAnnotation;

@ReportAnnotation
public interface NodeCollection
{

    TreeNode addChild( String name, String requestPath ) ;

    int size() ;
}
