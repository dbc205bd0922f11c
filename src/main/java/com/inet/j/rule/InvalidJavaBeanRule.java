package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.JavaBeanElement;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.beans.ErrorJavaBean;

import java.util.Properties;

/**
 * Finds JavaBeanElement objects that contain the class <code>com.inet.report.beans.ErrorJavaBean</code>. Creates a
 * problem message that shows the original class name that was configured for the bean.
 */
public class InvalidJavaBeanRule extends ElementRule {

    @Override
    public String getTitle()
    {
        return ReportMessages.getMsg( "ProblemFinder.Rule.InvalidJavaBean.label" );
    }

    @Override
    protected Problem checkElement( ReportEngine report, ReportElement element )
    {
        // Only beans whose class name equals ErrorJavaBean give a problem. The original name is
        // read from the "properties" value and is null when that key is missing.
        if( element instanceof JavaBeanElement ) {
            JavaBeanElement jbe = (JavaBeanElement)element;
            try {
                if( jbe.getBeanClassName().equals( ErrorJavaBean.class.getName() ) ) {
                    Properties p = (Properties)jbe.getPropertyValue( "properties" );
                    String javaBeanClassName = p.getProperty( "ErrorJavaBean.originalClassName" );
                    return new ProblemImpl( element, Problem.Severity.WARNING, this,
                        ReportMessages.getMsg( "ProblemFinder.Rule.InvalidJavaBean.warn", javaBeanClassName ),
                        ReportMessages.describeElement( element ) );
                }
                // bean is no error bean so we will skip actions
                return null;
            } catch( ReportException2 e ) {
                // something really wrong with report
                if( ReportHelper.isError() ) {
                    ReportHelper.error( e );
                }
            }
        }
        // Reached for elements that are not beans and after a logged report error; both cases give
        // no problem.
        return null;
    }
}
