/*
 * Pairs an int id with a data object; two tasks are equal when both ids match and their data
 * objects are equal.
 */
package com.zennotec.cp.app.player.impl;

public class DPTask {
    int dpId;
    Object data;

    DPTask(int dp, Object obj) {
        dpId=dp;
        data=obj;
    }
    
    public boolean equals(Object obj) {
        if(obj instanceof DPTask)
        {
            DPTask comp=(DPTask)obj;
            if(dpId == comp.dpId && data.equals(comp.data)) return true;
        }
        return false;
    }
}
