package com.zennotec.cp.app.gui.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility Class for calculating hash code based on several values.
 * String based values are evaluated character by character.
 * <br>
 * Instances can be reused through {@link #getDataHasher()} and
 * {@link #recycle(DataHasher)} to avoid creating new DataHasher objects.
 */
public class DataHasher {

    /**
     * Shared pool of recycled hashers, holding at most 50 instances. It is only touched inside the
     * class-synchronized static methods.
     */
    private static List pool = new ArrayList(50);
    protected int hashCode;
    private static final int SHIFT = 31;


    /**
     * Get a hasher instance from the pool or create a new one.
     *
     * @return
     */
    public static synchronized DataHasher getDataHasher() {
        int s = pool.size();
        if (s == 0) {
            return new DataHasher();
        }
        // Taking from the end of the list means no other elements have to shift.
        return (DataHasher) pool.remove(s - 1);

    }

    /**
     * Notify that this hasher instance can be reused.
     *
     * @param inst
     */
    public static synchronized void recycle(DataHasher inst) {
        // Once the pool is full, extra instances are dropped for the garbage collector. Clearing
        // them first makes a reused hasher start again from hash 0.
        if (pool.size() < 50) {
            inst.clear();
            pool.add(inst);
        }
    }


    public void initCycle() {
    }


    public void recycle() {
        hashCode = 0;
    }


    public boolean disableRecycle() {
        return false;
    }


    /**
     * Set main key.
     *
     * @param prefix
     * @param suffix
     * @return
     */
    public Object setData(String prefix, String suffix) {
        // Resetting first makes setData start a new key, whatever was added before.
        hashCode = 0;
        addData(prefix);
        addData(suffix);
        return this;
    }

    /**
     * Set main key - 3 values.
     *
     * @param prefix
     * @param i
     * @param j
     * @return
     */
    public Object setData(String prefix, int i, int j) {
        hashCode = 0;
        addData(prefix);
        addData(i);
        addData(j);
        return this;
    }

    /**
     * Add data to be included - String.
     *
     * @param s string
     * @return
     */
    public Object addData(String s) {
        if (s == null){
            return this;
        }
        for (int i = 0; i < s.length(); i++) {
            // This is the same polynomial as String.hashCode. For example, "ab" gives 31*97 + 98 =
            // 3105.
            hashCode = SHIFT * hashCode + s.charAt(i);
        }
        return this;
    }

    /**
     * Add data to be included - Object.
     *
     * @param o value
     * @return
     */
    public Object addData(Object o) {
        if (o == null){
            return this;
        }
        addData(o.hashCode());
        return this;
    }

    /**
     * Add data to be included.
     *
     * @param i value
     * @return
     */
    public Object addData(int i) {
        // A zero value still shifts the hash, so its position among the values counts.
        if (i == 0){
            hashCode = SHIFT * hashCode;
            return this;
        }
        hashCode = SHIFT * hashCode + i;
        return this;
    }


    public int hashCode() {
        return hashCode;
    }


    public void clear() {
        hashCode = 0;
    }


    public boolean equals(Object obj) {
        // Equality compares only hash codes, so any object whose hashCode matches is treated as
        // equal, even one of another type.
        return ((obj == this) ||
                (obj != null && obj.hashCode() == hashCode()));
    }

    /**
     * Gives the same result as addData(String) on a cleared hasher. A null string gives 0.
     */
    public static int hashCode(String s) {
        int h = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                h = SHIFT * h + s.charAt(i);
            }
        }
        return h;
    }


}
