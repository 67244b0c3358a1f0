// Stand-in for com.zalnoren.mgui.Recycler (maker's mgui GUI toolkit): per-class pools of reusable objects.
package com.zalnoren.mgui;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class Recycler {

    private static final Map<Class, Integer> CAPACITIES = new HashMap<Class, Integer>();
    private static final Map<Class, LinkedList<Recyclable>> POOLS = new HashMap<Class, LinkedList<Recyclable>>();

    private Recycler() {
    }

    /** Sets how many objects of the class the pool keeps; objects beyond it are dropped. */
    public static synchronized void setClassCapacity(Class clazz, int capacity) {
        CAPACITIES.put(clazz, Integer.valueOf(capacity));
    }

    /** Returns a pooled object of the class, or null if the pool is empty. */
    public static synchronized Object getRecycled(Class clazz) {
        LinkedList<Recyclable> pool = POOLS.get(clazz);
        if (pool == null || pool.isEmpty()) {
            return null;
        }
        Recyclable r = pool.removeFirst();
        r.initCycle();
        return r;
    }

    /** Clears the object and keeps it for reuse if its class pool has room. */
    public static synchronized void recycle(Recyclable r) {
        if (r == null || r.disableRecycle()) {
            return;
        }
        r.recycle();
        Integer capacity = CAPACITIES.get(r.getClass());
        LinkedList<Recyclable> pool = POOLS.get(r.getClass());
        if (pool == null) {
            pool = new LinkedList<Recyclable>();
            POOLS.put(r.getClass(), pool);
        }
        if (capacity != null && pool.size() < capacity.intValue() && !pool.contains(r)) {
            pool.add(r);
        }
    }
}
