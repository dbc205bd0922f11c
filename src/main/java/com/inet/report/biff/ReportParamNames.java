/*
 * Holds lowercase parameter names as string constants; the class is abstract and only groups them.
 */
package com.inet.report.biff;

public abstract class ReportParamNames {

	public static final String VIEWER = "viewer";
	
	public static final String JAVA2 = "java2";
	
	public static final String PROMPT_ON_REFRESH = "promptonrefresh";
	
	public static final String REORDER = "reorder";
	
	public static final String STOP_AFTER_PAGE = "stopafterpage";

	public static final String EXPORT_FORMAT = "export_fmt";
	
	public static final String REPORT = "report";
	
	public static final String REPORTS = "reports";
}
