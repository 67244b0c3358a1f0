// Stand-in for com.zalnoren.mgui.event.HierarchyListener (maker's mgui GUI toolkit): receives hierarchy changes.
package com.zalnoren.mgui.event;

public interface HierarchyListener {

    void hierarchyChanged(HierarchyEvent e);
}
