/*
 * A queue item that pairs a payload with an integer priority and orders items ascending by
 * priority, both as a Comparable and as a Comparator. The public constructor tags items as Data.
 * The static initializer builds a single sentinel with the protected constructor, so it has
 * priority 0 and no payload or kind, and getSentinel always returns that same instance.
 */
package com.drametix.token.migration;

import java.util.Comparator;

//////////////////////////////////////////////////////////////////////////////
class PriorityItem implements Comparable, Comparator
{
    /////////////////////////////////////////////////////////////////////////////////////////
    // private and protected data.
    /////////////////////////////////////////////////////////////////////////////////////////
    protected Object payload = null;
    protected int priority = 0;
    protected ItemKind kind = null;

    /////////////////////////////////////////////////////////////////////////////////////////
    // constructor
    /////////////////////////////////////////////////////////////////////////////////////////
    protected PriorityItem()
    {
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // constructor
    /////////////////////////////////////////////////////////////////////////////////////////
    public PriorityItem(int priority, Object payload)
    {
        this.priority = priority;
        this.payload = payload;
        this.kind = ItemKind.Data;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Public methods.
    /////////////////////////////////////////////////////////////////////////////////////////
    public int comparePriority(PriorityItem tmpItem)
    {
        // Lower priority sorts first; equal priorities compare as 0, so ties have no order of
        // their own.
        if (priority < tmpItem.priority)
        {
            return -1;
        }
        else if (priority > tmpItem.priority)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    public int compareItems(PriorityItem item1, PriorityItem item2)
    {
        return item1.comparePriority(item2);
    }

    public static PriorityItem getSentinel()
    {
        return sentinel;
    }

    public int getPriority()
    {
        return priority;
    }

    public Object getPayload()
    {
        return payload;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Private static data.
    /////////////////////////////////////////////////////////////////////////////////////////
    private static PriorityItem sentinel = null;

    static
    {
        PriorityItem.sentinel = new PriorityItem();
    }

    @Override
    public int compareTo(Object o)
    {
        // A ClassCastException is thrown here and in compare for anything other than a
        // PriorityItem.
        return comparePriority((PriorityItem)o);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        return compareItems((PriorityItem)o1, (PriorityItem)o2);
    }

}
