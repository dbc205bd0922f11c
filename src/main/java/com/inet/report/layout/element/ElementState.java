package com.inet.report.layout.element;

import com.inet.report.AbstractSection;
import com.inet.report.ReportContainer;
import com.inet.report.html.render2.Box2;

import javax.annotation.Nullable;

/**
 * A record for one Executable element. The record contains state information of the executable element like a pointer
 * to the element and the change flags derived from its container and section types.
 */
public class ElementState {

    /**
     * The element to execute
     */
    private final AbstractSection element;

    /**
     * The execution order position, -1 if not set.
     */
    private int position;

    /**
     * The depth of this element.
     */
    private int depth;

    /**
     * Page change flag.
     */
    private boolean pageChanged;

    /**
     * Section change flag.
     */
    private boolean sectionChanged;

    /**
     * Group change flag.
     */
    private boolean groupChanged;

    /**
     * The specification that describes pushing this element on the Box2 tree.
     */
    private Box2 sourceSpec;

    /**
     * Creates a new instance of this class.
     *
     * @param theElement The element
     */
    public ElementState(AbstractSection theElement) {
        // The parent must be a ReportContainer and the parent ref must be non-null, or the
        // constructor throws.
        super();
        element = theElement;
        // -1 marks a position not yet assigned.
        position = -1;
        int sectionType = ((ReportContainer)theElement.getParent()).getType();
        int refType = theElement.getParentRef().getType();
        // Equal types set no flag. At most one flag is set, chosen by the section type first, then
        // the reference type.
        if (sectionType != refType) {
            switch (sectionType) {
                // Section type 0: ref 1 sets nothing, 3 a section change, 4 a page change, any
                // other a group change.
                case 0:
                    switch (refType) {
                        case 1:
                            break;
                        case 3:
                            sectionChanged = true;
                            break;
                        case 4:
                            pageChanged = true;
                            break;
                        default:
                            groupChanged = true;
                            break;
                    }
                    break;
                // Section type 1: ref 3 sets nothing, 4 a page change, any other a group change.
                case 1:
                    switch (refType) {
                        case 3:
                            break;
                        case 4:
                            pageChanged = true;
                            break;
                        default:
                            groupChanged = true;
                            break;
                    }
                    break;
                // Any other section type reacts only to ref 4, with a page change.
                default:
                    switch (refType) {
                        case 4:
                            pageChanged = true;
                            break;
                        default:
                            break;
                    }
                    break;

            }
        }
    }

    /**
     * Returns the enclosed element.
     *
     * @return Returns the enclosed element.
     */
    public AbstractSection getElement() {
        return element;
    }

    /**
     * Sets the execution order position of this element.
     *
     * @param position the position
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Gets the position.
     *
     * @return Returns the position.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Sets the depth of this element.
     *
     * @param depth The depth of this element.
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * Gets the depth of this element.
     *
     * @return The depth of this element.
     */
    public int getDepth() {
        return depth;
    }

    /**
     * Gets the group change flag.
     *
     * @return <code>true</code> if the group change flag is set.
     */
    public boolean isGroupChanged() {
        return groupChanged;
    }

    /**
     * Gets the page change flag.
     *
     * @return <code>true</code> if the page change flag is set.
     */
    public boolean isPageChanged() {
        return pageChanged;
    }

    /**
     * Gets the section change flag.
     *
     * @return <code>true</code> if the section change flag is set.
     */
    public boolean isSectionChanged() {
        return sectionChanged;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only the element, so two states of one element are equal whatever their
        // position, depth, flags or spec.
        if (obj instanceof ElementState) {
            return ((ElementState)obj).getElement().equals(getElement());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: depends only on the element.
        return getElement().hashCode();
    }

    /**
     * Set the group change flag of the element.
     *
     * @param change the change flag.
     */
    public void setGroupChanged(boolean change) {
        groupChanged = change;
    }

    /**
     * Set the page change flag of the element.
     *
     * @param change the change flag.
     */
    public void setPageChanged(boolean change) {
        pageChanged = change;
    }

    /**
     * Sets the sourceSpec.
     *
     * @param sourceSpec the sourceSpec value.
     */
    public void setSourceSpec(Box2 sourceSpec) {
        this.sourceSpec = sourceSpec;
    }

    /**
     * The specification that describes pushing this element on the Box2 tree.
     * 
     * @return the specification value, or <code>null</code> if not set.
     */
    @Nullable
    public Box2 getSourceSpec() {
        return sourceSpec;
    }
}
