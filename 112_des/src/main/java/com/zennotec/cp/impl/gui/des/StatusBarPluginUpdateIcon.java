/*
 * Lets updateSBIcon0 run on the Qt thread when StatusBarPlugin.updateSBIcon posts it with
 * invokeLater.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.gui.util.QTRunnable;

class StatusBarPluginUpdateIcon extends QTRunnable
{
    private final StatusBarPlugin plugin;
    
    StatusBarPluginUpdateIcon(StatusBarPlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public void safeRun() {
        this.plugin.updateSBIcon0();
    }
}
