// Stand-in for com.zalnoren.mgui.event.HierarchyEvent (maker's mgui GUI toolkit): the parents of a component changed.
package com.zalnoren.mgui.event;

public class HierarchyEvent extends Event {

    public HierarchyEvent(Object source) {
        super(source);
    }
}
