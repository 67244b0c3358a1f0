// Stand-in for com.zalnoren.mgui.event.HierarchyBoundsListener (maker's mgui GUI toolkit): receives bounds changes of the ancestors.
package com.zalnoren.mgui.event;

public interface HierarchyBoundsListener {

    void hierarchyBoundsChanged(HierarchyEvent e);
}
