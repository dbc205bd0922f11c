/*
 * One outline entry holding its name, request URL, page location and its own children. As a
 * NodeCollection it adds children to its list, and size reports their count, which
 * LevelTreeBuilder turns into key parts.
 */
package com.inet.report.pagetree;

public class TreeNode implements NodeCollection
{
    private String node ;

    private PageLocation location ;

    private String url ;

    /**
     * Created with the node and never replaced.
     */
    private final NodeList children = new NodeList() ;

    @Override
    public TreeNode addChild( String name, String requestPath )
    {
        return children.addChild( name, requestPath ) ;
    }

    public void setNode( String node )
    {
        this.node = node ;
    }

    public String getNode()
    {
        return node ;
    }

    public void setLocation( PageLocation location )
    {
        this.location = location ;
    }

    public PageLocation getLocation()
    {
        return location ;
    }

    public void setRequestUrl( String url )
    {
        this.url = url ;
    }

    public String getRequestUrl()
    {
        return url ;
    }

    public NodeList getChildren()
    {
        return children ;
    }

    @Override
    public int size()
    {
        return children.size() ;
    }
}
