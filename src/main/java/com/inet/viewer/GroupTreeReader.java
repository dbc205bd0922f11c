/*
 * Parses a report's binary group tree on a background thread and passes the resulting nodes to a
 * TreeView. start records whether nodes should show expanded and spawns a thread running run. run
 * fetches the bytes from the view's ReportDocument, lets the inherited parse call readTag, and
 * then calls viewer.update even when reading failed. readTag builds the groups array from the
 * group tree tag, and readGroupNode turns each length-prefixed entry into a GroupTreeNode.
 * withSubreport builds a document copy aimed at one node's subreport.
 */
package com.inet.viewer;

import com.inet.viewer.messages.Messages;

/**
 * Can parse the binary group tree from a report document.
 */
class GroupTreeReader extends BinaryResponse implements Runnable
{

    /**
     * Parent application for callback.
     */
    private final TreeView viewer;

    /**
     * Filled by readTag; stays null when there is no data or the group tree tag is missing.
     */
    private GroupTreeNode[] groups;

    private boolean expanded = false;

    /**
     * Constructor for {@link GroupTreeReader}.
     *
     * @param application not used
     * @param viewer the view that receives the parsed nodes
     */
    public GroupTreeReader( ReportViewer2 application, TreeView viewer )
    {
        this.viewer = viewer;
    }

    public void start( boolean expanded )
    {
        this.expanded = expanded;
        // Each call spawns a new thread that executes run.
        new Thread( this ).start();
    }

    @Override
    public void run()
    {
        ReportDocument document = viewer.getTreeModel();
        // Reset so the reader can run again on fresh data.
        offset = 0;
        groups = null;
        try
        {
            data = document.getGroupTree();
            if( data != null )
            {
                parse();
            }
        }
        catch( Exception e )
        {
            // Errors after an interrupt are dropped, so a cancelled load reports nothing.
            if( !Thread.currentThread().isInterrupted() )
            {
                ReportException exc = ReportException.wrapWithMessage( Messages.getMsg( "error.grouptree.data_could_not_be_read" ), e );
                exc.initCause( e );
                viewer.reportError( exc );
            }
        }
        // Called in every case, with null when nothing was parsed.
        viewer.update( groups, expanded );
    }


    /**
     * @see com.inet.viewer.BinaryResponse#readTag(int)
     */
    @Override
    protected boolean readTag( int tag )
    {
        switch( tag )
        {
            case 0x5A: // group tree
                int count = readInt();
                // The count is checked against the remaining bytes before allocating: for example,
                // a count of 50 with 10 bytes left throws.
                if( count < 0 || count > data.length - offset )
                {
                    throw new ReportException( Messages.getMsg( "error.grouptree.data_could_not_be_read" ) );
                }
                groups = new GroupTreeNode[count];
                // Also stops at the end of the data, leaving any remaining array slots null.
                for( int i = 0; i < count && offset < data.length; i++ )
                {
                    // Each node must start with the int 91; otherwise parsing aborts.
                    if( readInt() != 91 )
                    {
                        throw new ReportException( Messages.getMsg( "error.grouptree.grouptreenode_expected" ) );
                    }
                    blockLength = readInt(); // length of GroupTreeNode data, required for skipping to next node.
                    blockStart = offset;
                    readGroupNode( i );
                    // Jumping by the stored length skips any node fields that readGroupNode does
                    // not read.
                    offset = blockStart + blockLength;
                }
                return true;
            default:
                return super.readTag( tag );
        }
    }

    private void readGroupNode( int idx )
    {
        // Read as ints but narrowed to byte, so a value of 200 becomes -56.
        byte leftOfs = (byte)readInt();
        byte rightOfs = (byte)readInt();
        int level = readInt();
        String groupKey = readString();
        String groupName = readString();
        if( groupName.length() == 0 )
        {
            // Empty names are replaced by four spaces.
            groupName = "    ";
        }
        int classificationID = readInt();
        int reportIndex = readInt();
        int instance = readInt();
        int page = readInt();

        GroupTreeNode node = new GroupTreeNode();
        node.setGroupInfo( leftOfs, rightOfs, level, groupKey, groupName );
        node.setPosition( classificationID, reportIndex, instance, page );
        groups[idx] = node;
    }

    public static ReportDocument withSubreport( GroupTreeNode g, ReportDocument doc )
    {
        // Works on the copy from getCopy. It adds a subreport property made from the node's
        // subreport index followed directly by its instance id, and uses the group name as the
        // title.
        ReportDocument reship = doc.getCopy();
        reship.setReportProperty( "subreport", "type=3&instance=" + g.getSubreportIndex() + g.getInstanceId() );
        reship.setReportTitle( g.getGroupName() );
        return reship;
    }

}
