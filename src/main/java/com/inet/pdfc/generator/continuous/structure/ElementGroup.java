package com.inet.pdfc.generator.continuous.structure;

import com.inet.pdfc.i18n.Messages;

import inet.elements.DrawableElement;
import inet.elements.DrawableElementXY;
import inet.elements.ElementType;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A drawable element that stands for a set of child elements. Its position and bounds come from
 * the rectangle given to the constructor, not from the children.
 */
public class ElementGroup extends DrawableElementXY {

    private ElementType type;
    private final Rectangle2D bounds;
    private final List<DrawableElement> children;

    /**
     * @param type the type of the group
     * @param bounds the bounds as visual rectangle of all children
     * @param children the children
     * @param pageIndex the page index
     */
    public ElementGroup(ElementType type, Rectangle2D bounds, List<DrawableElement> children, int pageIndex) {
        super(pageIndex);
        this.type = type;
        this.bounds = bounds;
        // A null child list becomes an empty mutable list, so getChildren and collectLeaves never
        // see null.
        this.children = children != null ? children : new ArrayList<>();
    }

    @Override
    public double getX() {
        return bounds.getMinX();
    }

    @Override
    public double getY() {
        return bounds.getMinY();
    }

    @Override
    public Rectangle2D getBounds() {
        return bounds;
    }

    @Override
    public int getCompareHash() {
        // Every group returns the same compare hash, whatever its children are.
        return 7;
    }

    /**
     * @return the children of the group.
     */
    public List<DrawableElement> getChildren() {
        return children;
    }

    /**
     * Collect the children that are not groups.
     *
     * @param list that will be filled with the elements.
     */
    public void collectLeaves(List<DrawableElement> list) {
        // Nested groups are walked depth-first, so leaves are appended in child order. The list is
        // only appended to and is never cleared.
        for (DrawableElement child : children) {
            if (child instanceof ElementGroup) {
                ((ElementGroup)child).collectLeaves(list);
            } else {
                list.add(child);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + children.size() + " children";
    }

    @Override
    public String getLabel() {
        return Messages.getMsg("ElementType." + getType());
    }

    @Override
    public ElementType getType() {
        return type;
    }
}
