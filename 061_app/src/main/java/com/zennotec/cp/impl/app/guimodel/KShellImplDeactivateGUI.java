/*
 * Deactivates a root application GUI and then each of its children as a QTRunnable task. For each
 * GUI it may record a CP state status and a debug line. It then calls deactivate, looks up the
 * matching ApplicationContextImpl by type and instance id through the shell's guiManager, and
 * clears that context's GUI and activation properties. The children array is fetched before the
 * root is deactivated, so the child list used is the one the root held beforehand.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.sys.config.CPState;

class KShellImplDeactivateGUI extends QTRunnable {
    private final KShellImpl shell;
    private final ApplicationGUI appGUI;
    private final String stateInfo;

    KShellImplDeactivateGUI( final KShellImpl shell, final ApplicationGUI appGUI,
            final String stateInfo ) {
        this.shell = shell;
        this.appGUI = appGUI;
        this.stateInfo = stateInfo;
    }

    public void safeRun() {
        ApplicationContextImpl ctx = null;
        final ApplicationGUI [] children = appGUI.getChildren();
        // The root GUI must also implement CPState, because its type and instance id are the key
        // for the context lookup below.
        String type = ((CPState)appGUI).getType();
        int id = ((CPState)appGUI).getInstanceId();
        // Deactivate root GUI
        if( shell.cpStateInfoEnabled ) shell.setCurrentCPStateStatus( 
                stateInfo + ".deactivate root" );
        if( shell.isDebugOn() ){
            shell.debug( "Deactivate root (" + type + ", " + id + ")" 
                    + "\t" +
                    appGUI.getClass().getName() );
        }
        appGUI.deactivate();
        // Clear context data
        ctx = shell.guiManager.getApplicationContext( type, id );
        if( ctx != null ){
            ctx.setApplicationGUI( null );
            ctx.setActivationProperties (null, false );
        }

        // Deactivate children
        ApplicationGUI child = null;
        // Children are handled in array order after the root, and each is keyed by its own CPState
        // type and id.
        if( children != null && children.length > 0 ){
            for( int i = 0 ; i < children.length ; i++ ){
                child = children[i];
                // Null entries in the children array are skipped.
                if( child != null ){
                    type = ((CPState)child).getType();
                    id = ((CPState)child).getInstanceId();
                    // Deactivate child
                    if( shell.cpStateInfoEnabled ) shell.setCurrentCPStateStatus( 
                            stateInfo + ".deactivate child"
                            + "(" + type + ", " + id + ")" );
                    if( shell.isDebugOn() ){
                        shell.debug( "Deactivate child (" + type + ", " + id + ")" 
                                + "\t" +
                                appGUI.getClass().getName() );
                    }
                    children[i].deactivate();
                    // Clear context data
                    ctx = shell.guiManager.getApplicationContext( type, id );
                    if( ctx != null ){
                        ctx.setApplicationGUI( null );
                        ctx.setActivationProperties( null, false );
                    }
                }
            }
        }
    }
}
