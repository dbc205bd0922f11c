/*
 * Records, for each report group, the row and Y position where it starts and ends during
 * rendering, in a fixed-length array of GroupNode. validSize counts the nodes started in the
 * current pass. startNode must be called at exactly that position and finishNode only after it,
 * while truncate moves the count back. toBytes first compacts the tree, dropping skipped groups
 * with their sub groups unless the tree is frozen. It then writes a header record and a node
 * record followed by a checksum.
 */
package com.inet.report;

import com.inet.report.biff.OutputBuffer;

import java.util.ArrayList;

public class GroupTree
{

    /**
     * Marker for a position that is not set.
     */
    static final int NOT_STARTED = -1;

    /**
     * Node type of groups that are skipped with their sub groups when the tree is compacted.
     */
    static final int FLAG_SKIP = 0x3;

    /**
     * When true, compact leaves every node in place. The constructor sets it true, and create can
     * override it.
     */
    private boolean frozen;

    private GroupNode[] nodes;

    /**
     * Size of group fragments list, which is valid in current rendering pass.
     */
    private int validSize;

    private GroupTree( final int length )
    {
        nodes = new GroupNode[length];
        frozen = true;
    }

    byte[] toBytes()
    {
        compact();
        OutputBuffer w = new OutputBuffer();
        ReportRendererJava2.writeMagic( w );
        // Record 0 holds the version of the engine and of the data format.
        w.writeNumber( 0 );
        int startPos = w.size();
        w.writeUTF( ReportEngine.getVersion() );
        w.writeUTF( "2.1" );
        // The length of the record is inserted in front of its content once that content is
        // complete; record 90 follows the same order.
        w.insertLength( startPos, w.size() - startPos );

        // Record 90 holds the node count and then the nodes.
        w.writeNumber( 90 );
        startPos = w.size();
        // The count is written after compact has run, so it matches the reduced array.
        w.writeNumber( nodes.length );
        writeNodes( w );
        w.insertLength( startPos, w.size() - startPos );

        ReportRendererJava2.appendChecksum( w );
        return w.toByteArray();
    }

    static public byte[] createErrorTree()
    {
        // This tree is frozen by the private constructor, so compact keeps its single node.
        GroupTree tree = new GroupTree( 1 );
        GroupNode node = new GroupNode( new ReportEngine().reportData, "Error" );
        tree.setNode( 0, node );
        return tree.toBytes();
    }

    static GroupTree create( int length, boolean frozen )
    {
        GroupTree tree = new GroupTree( length );
        tree.frozen = frozen;
        return tree;
    }

    /**
     * Number of members of this Array.
     * 
     * @return length of the array
     */
    public int getLength()
    {
        return nodes.length;
    }

    void setNode( int pos, GroupNode node )
    {
        // checkIndex only tests the upper bound; a negative position fails at the array access
        // itself.
        checkIndex( pos, "set" );
        nodes[pos] = node;
        node.update( pos );
    }

    GroupNode getNode( int groupIndex )
    {
        checkIndex( groupIndex, "get" );
        return nodes[groupIndex];
    }

    void truncate( final int i )
    {
        // Nodes from i up to validSize are marked not started. For example, with validSize 5,
        // truncate(2) resets nodes 2, 3 and 4, and the next startNode must use position 2.
        if( i > validSize )
        {
            throw new IllegalStateException( "Wrong valid size in group tree: " + i + ", expected: <=" + validSize );
        }
        // delete not longer visible groups
        for( int n = i; n < validSize && n < nodes.length; n++ )
        {
            nodes[n].fromY = NOT_STARTED;
        }
        // change number of visible groups
        validSize = i;
    }

    void finishNode( int pos, int Row, int Y )
    {
        checkIndex( pos, "finish" );
        GroupNode n = nodes[pos];
        // A node can only be finished after startNode has set its fromY.
        if( n.fromY == NOT_STARTED )
        {
            throw new IllegalStateException( "Finish before start in group tree: " + pos + ", next start: "
                + validSize );
        }
        n.toRow = Row;
        n.toY = Y;
        // When the group ends on the row where it started, the end Y is also passed to
        // setYToCurrentPage.
        if( Row == n.fromRow )
        {
            n.setYToCurrentPage( Y );
        }
    }

    boolean isInvalid( int name )
    {
        checkIndex( name, "isInvalid" );
        return nodes[name].fromY == NOT_STARTED;
    }

    private void checkIndex( int position, String mode )
    {
        if( position >= nodes.length )
        {
            throw new ArrayIndexOutOfBoundsException( "[GroupTree] tree out of bounds: " + position + "/"
                + nodes.length + " " + mode );
        }
    }

    void startNode( int position, int Row, int Y, int toY )
    {
        checkIndex( position, "start" );
        // Nodes must be started strictly in order, each at the current validSize.
        if( position != validSize )
        {
            throw new IllegalStateException( "Wrong write position in group tree: " + position + ", expected: "
                + validSize );
        }
        GroupNode n = nodes[position];
        n.fromRow = Row;
        n.fromY = Y;
        n.toRow = Row;
        // The end Y stays NOT_STARTED until finishNode sets it, while the end row starts equal to
        // the start row.
        n.toY = NOT_STARTED;
        n.setYToCurrentPage( toY );
        validSize++;
    }

    int getValidSize()
    {
        return validSize;
    }

    private void writeNodes( OutputBuffer buffer )
    {
        for( int i = 0; i < nodes.length; i++ )
        {
            GroupNode node = nodes[i];
            // Writing stops at the first empty slot, and no later node is written.
            if( node == null )
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "[GroupTree] GroupTreeNode was null: " + i );
                }
                return;
            }
            node.writeTo( buffer );
        }
    }

    /**
     * Removes the skipped nodes together with their sub groups, unless the tree is frozen.
     */
    private void compact()
    {
        if( frozen )
        {
            return;
        }
        ArrayList<GroupNode> array = new ArrayList<GroupNode>( nodes.length );
        for( int i = 0; i < nodes.length; i++ )
        {
            GroupNode n = nodes[i];
            // An empty slot ends compaction early, and the nodes array is left unchanged.
            if( n == null )
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "[GroupTree] GroupTreeNode was null: " + i );
                }
                return;
            }
            // The first node is always kept, even when its type is FLAG_SKIP.
            if( i == 0 || n.getType() != FLAG_SKIP )
            {
                array.add( n );
            }
            else
            {
                // skip potentially long group
                int j = i + 1;
                // Scans ahead to the first node whose level is not deeper than the skipped node.
                // With levels 0,1,2,2,1 and a skip at index 1, j stops at 4 and i becomes 3. The
                // loop's increment then resumes at 4, so nodes 1 to 3 are dropped.
                for( ; j < nodes.length; j++ )
                {
                    if( nodes[j].getLevel() <= n.getLevel() )
                    {
                        break;
                    }
                }
                i = j - 1;
                if( i == nodes.length - 1 )
                {
                    // the skipped group reaches to the end of the tree
                    break;
                }
            }
        }
        nodes = new GroupNode[array.size()];
        array.toArray( nodes );
    }
}
