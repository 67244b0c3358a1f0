/*
 * Adapts the IR remote control main panel to the application GUI model: the constructor builds the
 * panel eagerly, windowOpened loads functions into it through a wait-dialog job, and deactivate
 * detaches and destroys it. Both paths go through the shared static Activator.irRemoteControl, and
 * since mainPanel is null after deactivate, no window callback may follow it.
 */
package com.zennotec.cp.gui.impl.irda;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationWindowListener;
import com.zennotec.cp.app.irda.IRFunction;
import com.zennotec.cp.sys.config.StateNode;

import java.util.Dictionary;

/**
 * GUI Model for IR Remote Control Application
 * 
 * @see ApplicationGUI
 */
public class IRRemoteControlGUI implements ApplicationGUI, ApplicationWindowListener {

    private IRRemoteControlMainPanel mainPanel;
    private ApplicationContext ctx;
    
    public IRRemoteControlGUI(ApplicationContext ctx) {
        this.ctx = ctx;
        this.mainPanel = new IRRemoteControlMainPanel(ctx);
    }
    
    public StateNode getState() {
        return null;
    }
    
    /**
     * Same application type string the activator advertises in getApplicationTypes.
     */
    public String getType() {
        return "CP-CONTROL";
    }
    
    public int getInstanceId() {
        return -1;
    }
    
    public KComponent getUI() {
        return mainPanel;
    }
    
    public ApplicationGUI[] getChildren() {
        return null;
    }
    
    public void deactivate() {
        // Detaching the listener first stops callbacks from reaching a panel that is about to be
        // destroyed.
        Activator.irRemoteControl.setListener(null);
        ((KComponent)mainPanel).destroy();
        mainPanel = null;
    }
    
    public void accessLevelChanged(int newLevel) {
    }
    
    public void showApplicationGUI(Dictionary props) {
    }
    
    public void windowOpened() {
        ctx.jobWaitDialog(new InterruptableJob() {
            public void run() {
                // Registering the panel as listener before listing means updates reported while
                // the list loads still reach the panel.
                Activator.irRemoteControl.setListener(mainPanel);
                IRFunction[] irFunctions = Activator.irRemoteControl.listFunctions();
                mainPanel.setFunctions(irFunctions);
            }

            public void interrupt() {
            }
            
        }, 0, "IR functions load job", "Loading IR functions ...", mainPanel.getList());
    }
    
    public void windowClosing() {
    }

    public void windowActivated() {
    }
    
    public void windowDeactivated() {
    }
    
}
