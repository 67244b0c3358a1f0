/*
 * Gates a runnable on an access level: checkAccess queues it via QCoreApplication.invokeLater when
 * the level is within getCurrentLevel, otherwise passes it to the static instance's enterLevel,
 * and throws if no instance is set.
 */
package com.zennotec.cp.app.gui;

import com.zennotec.cp.app.gui.util.AccessControlRunnable;
import com.trolltech.qt.core.QCoreApplication;

public class AccessControl {
    protected static AccessControl instance = null;
    
    protected AccessControl() {
        
    }
    
    protected void setInstance(AccessControl _instance) {
        instance = _instance;
    }
    
    protected void enterLevel(int level, AccessControlRunnable runnable) {
        
    }
    
    protected int getLevel() {
        return 0;
    }
    
    public static void checkAccess(int level, AccessControlRunnable runnable) {
        if (runnable == null) return;
        
        if (level <= getCurrentLevel()) {
            QCoreApplication.invokeLater(runnable);
        } else if (instance != null) {
            instance.enterLevel(level, runnable);
        } else {
            throw new IllegalStateException("No Access Control!");
        }
    }
    
    public static int getCurrentLevel() {
        if (instance != null) return instance.getLevel();
        
        // With no instance, the level comes from a system property that defaults to 0; a
        // non-numeric value makes parseInt throw.
        return Integer.parseInt(System.getProperty("bje.cp.access.level", "0"));
    }
}
