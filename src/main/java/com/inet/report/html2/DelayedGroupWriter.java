/*
 * Writes the nested div wrappers of report groups into HTML output and carries them across a
 * break. Open blocks live on a stack with the innermost on top. closeOpenGroups pops them, writes
 * a closing tag for each and queues their groups. writeDelayedGroupHeaders later reopens that
 * queue as freshly created nested blocks and pushes them back onto the stack. The queue is kept
 * outermost first, so reopening nests the divs in their previous order.
 */
package com.inet.report.html2;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pagetree.BlockGroup;
import com.inet.report.pagetree.LayoutBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.annotation.Nullable;

public class DelayedGroupWriter {

    /**
     * Stack containing all open groups
     */
    private Stack<LayoutBlock> openGroups = new Stack<LayoutBlock>();

    /**
     * A List containing all BlockGroups previously closed for a new page.
     */
    private List<BlockGroup> delayedGroups = new ArrayList<BlockGroup>();

    void pushOpenGroup(LayoutBlock block) {
        openGroups.push(block);
    }

    @Nullable
    BlockGroup pollDelayedGroup() {
        // Removes from the end of the list, which after closeOpenGroups holds the innermost closed
        // group, and returns null when nothing is queued.
        BlockGroup group = null;
        int size = delayedGroups.size();
        if (size != 0) {
            group = delayedGroups.remove(size - 1);
        }
        return group;
    }

    /**
     * Removes and returns the deepest open group or null if there is none
     */
    @Nullable
    LayoutBlock popOpenGroup() {
        return openGroups.isEmpty() ? null : openGroups.pop();
    }

    /**
     * Returns the deepest open group or null if there is none
     */
    @Nullable
    LayoutBlock peekOpenGroup() {
        return openGroups.isEmpty() ? null : openGroups.peek();
    }

    /**
     * Closes the open groups and adds their groups to the front of the delayed groups.
     * @param out the output to write the closing tags to
     * @param css receives the style of breakable groups, may be null
     * @param force close the group no matter it is open or closed element/block
     */
    void closeOpenGroups( OutputBuffer out, PageCssBuilder css, boolean force ) {
        if (openGroups.size() == 0) {
            return;
        }
        LayoutBlock openGroup;
        // Blocks are popped innermost first, and each closed group is inserted at the front, so
        // closing stack A,B,C (C on top) yields the list A,B,C again. Without force, the first
        // block that is not open is pushed back and ends the loop, leaving it and everything below
        // it open.
        while ((openGroup = popOpenGroup()) != null) {
            if (!force && !openGroup.isOpen()) {
                pushOpenGroup(openGroup);
                break;
            } else {
                if (css != null && openGroup.isBreakable()) {
                    css.addGroupStyle(openGroup);
                }
                out.write(" </div>");
                addDelayedGroup(openGroup.getGroup(), true);
            }
        }
    }

    void addDelayedGroup( BlockGroup group, boolean front ) {
        if (front) {
            delayedGroups.add(0, group);
        } else {
            delayedGroups.add(group);
        }
    }

    void writeDelayedGroupHeaders( OutputBuffer out, boolean rewrite ) {
        LayoutBlock parent = peekOpenGroup();
        for (BlockGroup group : delayedGroups) {
            // Each new block gets the previously opened one as its parent, starting from the
            // current top of the stack, so the list is rebuilt as a chain from outermost to
            // innermost.
            LayoutBlock block = group.createBlock(rewrite, parent);
            out.write("<div class=\"" + block.getUniqueName() + "\" style=\"position:relative\">");
            HtmlExporter.writeNewLine(out);
            out.write("<a name='");
            out.writeEncoded(group.getName());
            out.write("'>");
            out.write("</a>");
            HtmlExporter.writeNewLine(out);
            pushOpenGroup(block);
            HtmlExporter.trace("writeDelayedGroupHeaders", "open " + block.getUniqueName() + "; rewrite: "
                               + block.isOpen());
            parent = block;
        }
        // Clearing the list keeps the same groups from being reopened a second time.
        delayedGroups.clear();
    }

}
