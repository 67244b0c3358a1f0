/*
 * Built and run on the Qt thread by the StatusBarPlugin constructor, this fills in the plugin's
 * components. It builds two centred labels at status bar button size, the main icon and the timer
 * pixmap. Inside the timer label it places a small right-aligned text label for the countdown
 * digits. If incoming calls are already blocked, it also sets the blocked icon straight away.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.des.DESApplication;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;

class StatusBarPluginCreateLabels extends QTRunnable
{
    private final StatusBarPlugin plugin;
    private final ApplicationService appServ;
    
    StatusBarPluginCreateLabels(StatusBarPlugin plugin, ApplicationService service) {
        this.plugin = plugin;
        this.appServ = service;
    }
    
    /**
     * Assigns the plugin's fields directly, and they must all be set before any updateSBIcon0 call
     * reads them.
     */
    @Override
    public void safeRun() {
        this.plugin.mainComp = new KLabel();
        this.plugin.mainComp.setSize(GUIConstants.getStatusbarButtonSize());
        this.plugin.mainComp.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
        this.plugin.mainComp.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
        this.plugin.timerComp = new KLabel(this.plugin.timer);
        this.plugin.timerComp.setSize(GUIConstants.getStatusbarButtonSize());
        this.plugin.timerComp.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
        this.plugin.timerComp.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
        this.plugin.timerLabel = new KLabel();
        this.plugin.timerLabel.setHorizontalAlignment(KComponent.ALIGNMENT_RIGHT);
        this.plugin.timerLabel.setVerticalAlignment(KComponent.ALIGNMENT_TOP);
        this.plugin.timerLabel.setFontSize(10);
        // The text sits above the bottom inset: y is the component height minus BOTTOM_INSET minus
        // the text height. For example, 80 - 32 - 12 gives 36. x centres a box the width of the
        // timer pixmap.
        final int tHeight = (int)this.plugin.timerLabel.getFontMetrics().height();
        final int labHeight = (int)this.plugin.timerComp.getHeight() - this.plugin.BOTTOM_INSET - tHeight;
        ((KScrollableComponent)this.plugin.timerLabel).setBounds((this.plugin.timerComp.getWidth() - this.plugin.timer.width()) / 2.0, labHeight, this.plugin.timer.width(), this.plugin.timer.height());
        this.plugin.timerComp.add(this.plugin.timerLabel);
        if (((DESApplication)this.appServ).areIncomingCallsBlocked()) {
            // The value 2 is BLOCKED_STATE. updateSBIcon0 is called directly because this code
            // already runs on the Qt thread.
            this.plugin.addMainState(2);
            this.plugin.updateSBIcon0();
        }
    }
}
