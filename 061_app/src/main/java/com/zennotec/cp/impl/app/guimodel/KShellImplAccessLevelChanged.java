/*
 * Carries an access level through an application GUI tree as a QTRunnable task. safeRun passes it
 * to each child returned by getChildren first, and then to the parent GUI itself.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationGUI;

class KShellImplAccessLevelChanged extends QTRunnable {
    private final KShellImpl shell;
    private final ApplicationGUI appGUI;
    private final int level;

    KShellImplAccessLevelChanged( final KShellImpl shell,
            final ApplicationGUI appGUI, final int level ) {
        this.shell = shell;
        this.appGUI = appGUI;
        this.level = level;
    }

    public void safeRun() {
        // Inform children
        ApplicationGUI [] children = appGUI.getChildren();
        // When getChildren returns null, the loop is skipped and only the parent GUI receives the
        // level.
        if( children != null ){
            for( int i = 0 ; i < children.length ; i++ ){
                children[i].accessLevelChanged( level );
            }
        }
        // Inform the GUI itself
        appGUI.accessLevelChanged( level );
    }
}
