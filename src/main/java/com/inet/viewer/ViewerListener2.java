/*
 * Single-method callback that receives a ReportViewer2 through viewerChanged.
 */
package com.inet.viewer;

public interface ViewerListener2 {

    public void viewerChanged(ReportViewer2 viewer);
    
}
