package com.inet.report;

import com.inet.report.layout.element.ElementState;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.layout.element.StateBase;
import com.inet.report.html.render2.Box2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A list of the layout items of sections. Each section has at most one item in this list.
 */

public class ItemList {
    private final ArrayList<ElementState> items = new ArrayList<ElementState>();

    /**
     * One iterator instance is shared by iteratorFor and getIterator. Each call resets it, so
     * starting a second iteration during another one restarts the first one's position and filter.
     */
    private final ItemIterator iterator = new ItemIterator();

    /**
     * The lookup uses ElementState.equals through indexOf. The probe item is kept only when no equal
     * item exists; otherwise it is dropped and the stored item is returned.
     */
    public ElementState findOrAdd(AbstractSection section) {
        ElementState searchItem = new ElementState(section);
        int idx = items.indexOf(searchItem);
        if (idx < 0) {
            items.add(searchItem);
            return searchItem;
        }
        return items.get(idx);
    }

    public ElementState getItem(int idx) {
        return items.get(idx);
    }

    public int size() {
        return items.size();
    }

    /**
     * Write the data to cache
     * @param s
     *            the cache
     */
    public void writeTo(StateBase s) {
        int n = items.size();
        s.groupDepth = n;
        // Only the length of groupElements is checked, so the four arrays must always be grown
        // together. Example: 12 items with arrays of length 8 give new arrays of length 22. Slots
        // past groupDepth may keep older entries.
        if (n > s.groupElements.length) {
            int capacity = n + 10;
            s.groupElements = new AbstractSection[capacity];
            s.groupStartIndexes = new int[capacity];
            s.groupEndIndexes = new int[capacity];
            s.groupSpecs = new Box2[capacity];
        }
        for (int i = 0; i < n; ++i) {
            ElementState item = items.get(i);
            s.groupElements[i] = item.getElement();
            s.groupStartIndexes[i] = item.getPosition();
            s.groupEndIndexes[i] = item.getDepth();
            s.groupSpecs[i] = item.getSourceSpec();
        }
    }

    /**
     * Restore from StateBase
     * @param s
     *            the cached state
     */
    public void readFrom(StateBase s) {
        // Items are rebuilt as new objects from only the first groupDepth slots.
        items.clear();
        int n = s.groupDepth;
        for (int i = 0; i < n;++i) {
            ElementState item = new ElementState(s.groupElements[i]);
            item.setPosition(s.groupStartIndexes[i]);
            item.setDepth(s.groupEndIndexes[i]);
            item.setSourceSpec(s.groupSpecs[i]);
            items.add(item);
        }
    }

    public Iterator<ElementState> iteratorFor(ReportContainer container) {
        iterator.reset(container);
        return iterator;
    }

    public Iterator<ElementState> getIterator() {
        iterator.reset(null);
        return iterator;
    }

    public void pruneUnused(SectionLayout layout) {
        ReportContainer container = layout.getReportElement();
        boolean hidden = layout.isHidden();
        Iterator<ElementState> it = this.iteratorFor(container);
        while (it.hasNext()) {
            ElementState item = it.next();
            AbstractSection section = item.getElement();
            // Items that are neither used nor pending are dropped, except selectable sections
            // while the layout is hidden. Pending items stay but lose their position.
            if (!item.isSectionChanged() && !item.isPageChanged() &&
                !(hidden && section.isSelectable()))
            {
                it.remove();
            } else if (item.isPageChanged()) {
                item.setPosition(-1);
            }
        }
    }

    /**
     * Remove the items of the layout's report element whose section is selectable
     * @param layout  the section
     */
    public void removeHidden(SectionLayout layout){
        Iterator<ElementState> it = this.iteratorFor(layout.getReportElement());
        while (it.hasNext()) {
            ElementState item = it.next();
            if (item.getElement().isSelectable()) {
                it.remove();
            }
        }
    }

    private class ItemIterator implements Iterator {

        private int idx;

        private ReportContainer filter;

        private ElementState pending;

        private void reset(ReportContainer filter) {
            this.filter = filter;
            this.idx = 0;
            this.pending = null;
        }

        public boolean hasNext() {
            // A found item is held in pending, so repeated hasNext calls do not skip it.
            if (pending != null) {
                return true;
            }
            findNext();
            return (pending != null);
        }

        private void findNext() {
            while (idx < items.size()) {
                // idx is left one past the item just examined, which remove relies on.
                ElementState item = items.get(idx++);
                if (filter == null || filter == item.getElement().getParentRef()) {
                    pending = item;
                    return;
                }
            }
        }

        public ElementState nextItem() {
            if (hasNext()) {
                ElementState item = pending;
                pending = null;
                return item;
            }
            throw new NoSuchElementException();
        }

        /**
         * Deletes the item at idx-1 and steps idx back, so the item that shifted into that slot is
         * still scanned. This must directly follow next(), because a hasNext call in between moves
         * idx past another item. The removed section's visited flag is cleared.
         */
        public void remove() {
            items.remove(--idx).
                getElement().setVisited(false);
        }

        public Object next() {
            return nextItem();
        }

    }

}
