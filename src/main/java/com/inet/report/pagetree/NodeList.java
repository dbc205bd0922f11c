/*
 * Root-level list of outline nodes; addChild creates a node with its name and request path,
 * appends it and returns it.
 */
package com.inet.report.pagetree;

import java.util.ArrayList;

public class NodeList extends ArrayList<TreeNode> implements NodeCollection
{

    @Override
    public TreeNode addChild( String name, String requestPath )
    {
        TreeNode node = new TreeNode() ;
        node.setNode( name ) ;
        node.setRequestUrl( requestPath ) ;
        super.add( node ) ;
        return node ;
    }
}
