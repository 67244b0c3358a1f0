// Stand-in for com.zalnoren.mgui.event.HierarchyEvent (maker's mgui GUI toolkit): the parents of a component changed.
package com.zalnoren.mgui.event;

public class HierarchyEvent extends Event {

    public HierarchyEvent(Object source) {
        super(source);
    }

    /** A parent was changed, shown or hidden (HIERARCHY_CHANGED); the bounds events are 1401 and 1402. */
    public static final int HIERARCHY_CHANGED = 1400;

    private int id = HIERARCHY_CHANGED;
    private long changeFlags;

    public HierarchyEvent(Object source, int id, long changeFlags) {
        super(source);
        this.id = id;
        this.changeFlags = changeFlags;
    }

    public int getID() {
        return id;
    }

    /** What changed: 1 parent, 2 displayability, 4 showing. */
    public long getChangeFlags() {
        return changeFlags;
    }
}
