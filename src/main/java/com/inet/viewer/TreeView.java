package com.inet.viewer;

import com.inet.viewer.messages.Messages;

/**
 * Interface to implement by any class used as group tree.
 */
public interface TreeView extends Searchable {

    /**
     * Label of the group tree
     */
	static final String groupTreeLabel = Messages.getMsg("grouptree");

    void reportError(Throwable t);

    ReportDocument getTreeModel();

    /**
     * Receives the new group tree nodes and whether the current report changed.
     */
    void update(GroupTreeNode[] ts, boolean currentReportChanged);
}
