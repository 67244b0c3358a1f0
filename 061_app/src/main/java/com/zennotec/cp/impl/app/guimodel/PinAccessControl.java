package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.util.AccessControlRunnable;

/**
* Pin access control.
*/
public class PinAccessControl extends AccessControl {
    
    /**
     * Declared but not referenced in this class.
     */
    private static final int LOG_LEVEL = 2;
    
    private InternalAccessControl iControl = null;
    private KShellImpl shell = null;
    
    /** Constructor.
     *  @param shell Shell implementation.
     *  @param iControl Internal access control.
     */
    public PinAccessControl( KShellImpl shell, InternalAccessControl iControl ) {
        this.shell = shell;
        this.iControl = iControl;
        // Registers this object as the shared AccessControl instance; close() clears it.
        this.setInstance (this);
    }
    
    /** Call to close this object. */
    protected void close() {
        // After close, enterLevel and getLevel throw NullPointerException because both references
        // are null.
        shell = null;
        iControl = null;
        // Unregisters the shared instance so it no longer points at a closed object.
        this.setInstance (null);
    }
    
    /** Enter the specified access control level.
     *  @param level Access control level.
     *  @param runnable Runnable passed to the shell.
     *
     */
    protected void enterLevel( int level, AccessControlRunnable runnable ) {
        // The level change and its runnable are handed to the shell's PIN handling.
        shell.pinControlOperation (level, runnable);
    }
    
    /** Get current access level.
     *  @return Current access level.
     *
     */
    protected int getLevel() {
        // The current level comes from the internal access control, not from this object.
        return iControl.getCurrentLevel();
    }
}
