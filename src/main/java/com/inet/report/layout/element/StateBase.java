package com.inet.report.layout.element;

import com.inet.report.AbstractSection;
import com.inet.report.formula.VariablePair;
import com.inet.report.html.render2.Box2;

import java.io.Serializable;

/**
 * A base model of the current running report state.
 */
public class StateBase implements Serializable {

    /**
     * True if a section is started.
     */
    public boolean sectionStarted;

    /**
     * The depth of the current group.
     */
    public int groupDepth;

    /**
     * The group number.
     */
    public int groupNo;

    /**
     * The number of details already written.
     */
    public int detailsWritten;

    /**
     * The number of the current group.
     */
    public int currentGroupNumber;

    /**
     * The level of the current group.
     */
    public int groupLevel;

    /**
     * The number of group header sections written.
     */
    public int headerWritten;

    /**
     * The number of group footer sections written.
     */
    public int footerWritten;

    /**
     * True if a break is pending.
     */
    public boolean pendingBreak;

    /**
     * The number of the current page.
     */
    public int pageNumber;

    /**
     * The group elements, indexed by their depth.
     */
    public AbstractSection[] groupElements;

    /**
     * The start indexes, indexed by depth.
     */
    public int[] groupStartIndexes;

    /**
     * The end indexes, indexed by depth.
     */
    public int[] groupEndIndexes;

    /**
     * The box specs, indexed by depth.
     */
    public Box2[] groupSpecs;

    /**
     * Suppressed flag.
     */
    public boolean suppressed;

    /**
     * Reprinted flag.
     */
    public boolean reprinted;

    /**
     * The row count.
     */
    public int rowCount;

    /**
     * The formula state.
     */
    public final VariablePair formulaState;

    /**
     * Initialize a new instance.
     */
    public StateBase() {
        // Final, so one formula state lives for the whole life of this object.
        formulaState = new VariablePair();
        // Fixed capacity of 20 depths; indexes must stay below 20 since the arrays are not grown
        // here.
        groupElements = new AbstractSection[20];
        groupStartIndexes = new int[20];
        groupEndIndexes = new int[20];
        groupSpecs = new Box2[20];
    }

    /**
     * Only the group number, details written and current group number are included.
     */
    public String paramString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getName());
        buffer.append('[');
        buffer.append("groupNo=");
        buffer.append(groupNo);
        buffer.append(" detailsWritten=");
        buffer.append(detailsWritten);
        buffer.append(" currentGroupNumber=");
        buffer.append(currentGroupNumber);
        buffer.append(']');
        return buffer.toString();
    }
}
