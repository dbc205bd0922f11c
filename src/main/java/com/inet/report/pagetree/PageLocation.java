/*
 * Pairs a page identifier with the section key generated by LevelTreeBuilder.buildKey; each tree
 * node carries one. The private no-argument constructor leaves both fields null.
 */
package com.inet.report.pagetree;

public class PageLocation
{

    private String page ;

    private String section ;

    private PageLocation()
    {
        super() ;
    }

    PageLocation( String page, String section )
    {
        super() ;
        this.page = page ;
        this.section = section ;
    }

    public void setPage( String page )
    {
        this.page = page ;
    }
    
    public String getPage()
    {
        return page ;
    }
    
    public void setSection( String section )
    {
        this.section = section ;
    }
    
    public String getSection()
    {
        return section ;
    }

}
