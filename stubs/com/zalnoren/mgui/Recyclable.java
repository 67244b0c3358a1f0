// Stand-in for com.zalnoren.mgui.Recyclable (maker's mgui GUI toolkit): an object the Recycler can reuse.
package com.zalnoren.mgui;

public interface Recyclable {

    /** Called when the object is taken from the pool again. */
    void initCycle();

    /** Called when the object goes back to the pool; clears its references. */
    void recycle();

    /** True if the object must not go back to the pool. */
    boolean disableRecycle();
}
