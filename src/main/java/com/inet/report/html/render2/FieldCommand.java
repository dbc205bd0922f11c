/*
 * Writes a bookmark for a group node to a TableWriter, using the node's name, its level plus level
 * offset, and its URL parameters.
 */
package com.inet.report.html.render2;

import com.inet.report.GroupNode;
import com.inet.report.ReportException2;
import com.inet.report.graphics.TableWriter;

/**
 * A write command for a field.
 */
class FieldCommand extends ReportElement {

    private final GroupNode field;

    /**
     * @param field the group node
     */
    FieldCommand(GroupNode field) {
        this.field = field;
    }

    /** {@inheritDoc} */
    @Override
    void write(TableWriter writer) throws ReportException2 {
        // The instance prefix is added only when there are parameters: for example, group 3 with
        // "&x=1" gives "instance=3&x=1".
        String params = field.getUrlParams();
        if (!params.isEmpty()) {
            params = "instance=" + field.getGroupNumber() + params;
        }
        writer.addBookmark(field.getLevel() + field.getLevelOffset(), field.getName(), params);

    }
}
