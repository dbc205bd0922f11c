/*
 * Holds what render leaves for the next computeHeight when an HTML section continues: the break
 * offset in report units, the laid-out HtmlBodyView to keep painting, and the full content height.
 */
package com.inet.report.html.render;

import com.inet.report.ElementState;

class HtmlSectionState extends ElementState
{

    private int offset;
    
    private HtmlBodyView view;

    private int maxHeight;
    
    public void setOffset( int offset )
    {
        this.offset = offset;
    }
    
    public int getOffset()
    {
        return offset;
    }

    public void setView( HtmlBodyView view )
    {
        this.view = view;
    }

    public HtmlBodyView getView()
    {
        return view;
    }

    public void setMaxHeight( int height )
    {
        this.maxHeight = height;
        
    }

    public int getMaxHeight()
    {
        return maxHeight;
    }
}
