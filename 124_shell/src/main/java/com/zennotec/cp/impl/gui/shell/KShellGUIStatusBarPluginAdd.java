/*
 * Registers a status bar plugin in shell.statusBarPlugins, the map from each plugin to its status
 * component. When a status bar exists, the plugin's component is created at once, recorded, and
 * added to the bar at the plugin's own position. Otherwise the plugin is recorded against
 * KShellGUI.EMPTY_OBJECT as a placeholder until a component can be made.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;

class KShellGUIStatusBarPluginAdd extends QTRunnable {
    private final KShellGUI shell;
    private final KStatusBarPlugin plugin;

    KShellGUIStatusBarPluginAdd(KShellGUI gui, KStatusBarPlugin plugin) {
        this.shell = gui;
        this.plugin = plugin;
    }

    @Override
    public void safeRun() {
        if (Logger.isDebugOn()) {
            Logger.debug("add status bar plugin: " + plugin);
        }
        // manage plugin accordingly
        if (shell.statusBar != null) { // we already have a status bar displayed
            if (Logger.isDebugOn()) {
                Logger.debug("call create status component");
            }
            // The component is created before the lock is taken, so the plugin's own code never
            // runs while statusBarPlugins is held.
            KComponent statusComponent = plugin.createStatusComponent();
            // The map is locked on itself; other code that reads or changes statusBarPlugins has
            // to synchronize on the same object.
            synchronized (shell.statusBarPlugins) {
                shell.statusBarPlugins.put(plugin, statusComponent);
            }
            if (Logger.isDebugOn()) {
                Logger.debug("status bar is created so add it directly");
            }
            shell.statusBar.addPlugin(statusComponent,
                    plugin.getStatusbarPosition());
        }
        // no status bar, we wait
        else {
            if (Logger.isDebugOn()) {
                Logger.debug("status bar is not created so add empty");
            }
            synchronized (shell.statusBarPlugins) {
                // Because of EMPTY_OBJECT, a plugin is always present as a key even when it has no
                // real component yet.
                shell.statusBarPlugins.put(plugin, KShellGUI.EMPTY_OBJECT);
            }
        }
    }
}
