/*
 * Puts an application's screen on the shell. It first selects the application's navigation link,
 * then either adds the new UI directly or hands the change to a transition animation. With no
 * current component (child null), the new UI goes at the origin of the scene's content pane when
 * fullscreen, or of the application area otherwise. If child is set, an animation is built from
 * child, the new UI, the lock and a mode derived from the old and new fullscreen flags. It is
 * stored in shell.animation, where KShellGUITransitionAnimationEnd later destroys it.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.additional.ApplicationTransitionAnimation;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.sys.config.CPState;

class KShellGUIApplicationScreenShow extends QTRunnable {
    private final KShellGUI shell;
    private final boolean isNewFullscreen;
    private final Object lock;
    private final ApplicationGUI applicationGUI;
    private final KComponent child;
    private final KComponent applicationUI;
    private final boolean isOldFullscreen;

    KShellGUIApplicationScreenShow(KShellGUI gui, ApplicationGUI gui1, KComponent component,
            KComponent component1, boolean z, Object o, boolean z1) {
        this.shell = gui;
        this.applicationGUI = gui1;
        this.child = component;
        this.applicationUI = component1;
        this.isNewFullscreen = z;
        this.lock = o;
        this.isOldFullscreen = z1;
    }

    @Override
    public void safeRun() {
        // The ApplicationGUI must also be a CPState, or this cast throws ClassCastException; its
        // type and instance id pick the link.
        shell.selectNavigationLink(((CPState) applicationGUI).getType(),
                ((CPState) applicationGUI).getInstanceId());

        if (child == null) {
            // Reset to the origin so the UI sits at the top-left of whichever container receives
            // it.
            applicationUI.setLocation(0.0, 0.0);
            if (isNewFullscreen) {
                shell.scene.getContentPane().add(applicationUI);
            } else {
                shell.applicationArea.add(applicationUI);
            }
        } else {
            shell.animation = new ApplicationTransitionAnimation(
                    shell.applicationArea, child, applicationUI, lock, true,
                    shell.getFullscreenMode(isOldFullscreen, isNewFullscreen));
            shell.animation.start();
        }
    }
}
