package com.inet.report;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A small helper class that counts the references to SectionItems.
 * <p>
 * Every referenced <code>SectionItem</code> is stored with the number of its references.
 */
public class ReferenceCounter implements SectionContainer, Serializable
{
    /**
     * The number of references per section item.
     */
    private transient HashMap<SectionItem, Counter> counts = new HashMap<SectionItem, Counter>();

    /**
     *  The parent container that created this counter
     */
    private SectionContainer owner;

    private HashMap<SectionItem, Counter> getCounts()
    {
        // counts is transient, so after deserialization it is null and is recreated empty here.
        // Reference counts are not kept across serialization.
        if (counts == null)
            counts = new HashMap<SectionItem, Counter>();
        return counts;
    }

    /**
     * building a new reference counter.
     * <p>
     * @param parent The required point in the design tree.
     */
    public ReferenceCounter(final SectionContainer parent)
    {
        owner = parent;
    }

    /**
     * Adds the item to the list with count 1 or increments its counter.
     */
    @Override
    public void addChild(final SectionItem container)
    {
        // The first reference of an item starts at 1; later ones increment the same counter.
        Counter tmpCount = getCounts().get(container);

        if (tmpCount == null)
            getCounts().put(container, new Counter(1));
        else
            tmpCount.increment();
    }

    /**
     * Decrements the counter and removes the <code>SectionItem</code> from the list when it reaches 0.
     */
    @Override
    public void removeChild(final SectionItem container)
    {
        Counter tmpCount = getCounts().get(container);
        // Removing an item that is not tracked does nothing. An entry is dropped as soon as it
        // reaches 0, so getChildCount only counts items that are still referenced.
        if (tmpCount != null)
        {
            if ((tmpCount).decrement() == 0)
                getCounts().remove(container);
        }
    }

    /**
     * Does nothing.
     */
    @Override
    public void enter()
    {
    }

    /**
     * Removes the owner as parent from every referenced <code>SectionItem</code> until no reference is left.
     */
    @Override
    public void exit()
    {
        // getChildren returns a copy of the keys, so entries may be removed while this loop runs.
        SectionItem[] children = getChildren();
        for (int i = 0; i < children.length; i++)
        {
            // removeParent is called as long as the item still has an entry, which means once per
            // remaining reference.
            while (getCounts().get(children[i]) != null)
                children[i].removeParent(owner);
        }
    }

    /**
     * Returns the number of different referenced items.
     */
    @Override
    public int getChildCount()
    {
        return getCounts().size();
    }

    /**
     * Returns the sum of the reference counts of all items.
     */
    @Override
    public int getLevel()
    {
        int level = 0;
        SectionItem[] children = getChildren();
        for (int i = 0; i < children.length; i++)
        {
            // Example: an item added twice and another added once give a level of 3 but a child
            // count of 2.
            level += getCounts().get(children[i]).getValue();
        }
        return level;
    }

    /**
     * Returns the list of contained references in an array.
     */
    @Override
    public SectionItem[] getChildren()
    {
        return getCounts().keySet().toArray(new SectionItem[0]);
    }
}
