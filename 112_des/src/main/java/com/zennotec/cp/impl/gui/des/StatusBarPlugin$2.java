package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.gui.util.QTRunnable;

/**
 * Runs the deferred icon update on the Qt thread for updateSBIcon.
 */
class StatusBarPlugin$2 extends QTRunnable
{
    private final StatusBarPlugin plugin;
    
    StatusBarPlugin$2(StatusBarPlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public void safeRun() {
        this.plugin.updateSBIcon0();
    }
}
