/*
 * Builds a nested outline from a flat sequence of level, page and name entries, and returns a key
 * such as G2-1 for each entry. levels works as a stack: entry 0 is the root list and entry i is
 * the newest node at depth i. Each addNode trims the stack to its depth, adds the node under the
 * entry above and pushes it.
 */
package com.inet.report.pagetree;

import com.inet.lib.json.Json;

import java.util.ArrayList;

public class LevelTreeBuilder implements TreeBuilder
{

    private static final String PREFIX = "G" ;

    private static final String EMPTY_STRING = "" ;

    /**
     * Fixed by the first addNode; later levels are measured relative to it.
     */
    private int baseLevel = -1 ;

    private final ArrayList<NodeCollection> levels = new ArrayList<NodeCollection>() ;

    public LevelTreeBuilder()
    {
        this.levels.add( new NodeList() ) ;
    }

    @Override
    public String addNode( int level, String page, String node, String clientPath )
    {
        if( level <= 0 )
        {
            throw new IllegalArgumentException( "invalid node level: " + level ) ;
        }
        if( this.baseLevel == -1 )
        {
            this.baseLevel = level ;
        }
        if( clientPath == null )
        {
            clientPath = EMPTY_STRING ;
        }
        // Makes the first level depth 1: with base 3, level 4 becomes 2 and attaches under the
        // newest depth-1 node.
        level -= this.baseLevel ;
        level++ ;
        truncate( level ) ;
        TreeNode treeNode = this.levels.get( level - 1 ).addChild( node, clientPath ) ;
        this.levels.add( treeNode ) ;
        String key = buildKey( level ) ;
        treeNode.setLocation( new PageLocation( page, key ) ) ;
        return key ;
    }

    /**
     * create the key for the tree node,
     *
     * @param level the level to add
     * @return the created key.
     */
    private String buildKey( int level )
    {
        StringBuilder key = new StringBuilder( PREFIX ) ;
        for( int i = 0 ; i < level ; i++ )
        {
            if( i != 0 )
            {
                key.append( '-' ) ;
            }
            // Each part is an ancestor's child count, which is the one-based position of the
            // newest child: nodes at depths 1, 2, 1 get G1, G1-1, G2.
            int size = this.levels.get( i ).size() ;
            key.append( size ) ;
        }
        return key.toString() ;
    }

    @Override
    public String toJson2()
    {
        StringBuilder buffer = new StringBuilder() ;
        Json json = new Json() ;
        json.toJson( this.levels.get( 0 ), buffer ) ;
        return buffer.toString() ;
    }

    /**
     * Remove all levels from the given level on.
     *
     * @param level the number of levels to keep
     */
    private void truncate( int level )
    {
        for( int i = levels.size() - 1 ; i >= level ; i-- )
        {
            this.levels.remove( i ) ;
        }
    }
}
