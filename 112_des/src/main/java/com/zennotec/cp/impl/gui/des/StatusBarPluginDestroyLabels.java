/*
 * Destroys the plugin's two status bar components on the Qt thread. StatusBarPlugin.release()
 * queues it only after both services are withdrawn.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;

class StatusBarPluginDestroyLabels extends QTRunnable
{
    private final StatusBarPlugin plugin;
    
    StatusBarPluginDestroyLabels(StatusBarPlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public void safeRun() {
        this.plugin.mainComp.destroy();
        this.plugin.timerComp.destroy();
    }
}
