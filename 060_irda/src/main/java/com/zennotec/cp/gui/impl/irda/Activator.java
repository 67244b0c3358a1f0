package com.zennotec.cp.gui.impl.irda;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.app.irda.IRRemoteControl;
import com.zennotec.cp.app.irda.IRRemoteControlStatusbarListener;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.trolltech.qt.core.QCoreApplication;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator implementation. Registers the IR application GUI factory,
 * the IR simulator commands and the IR status bar plugin
 * 
 */
public class Activator implements BundleActivator, ApplicationGUIFactory, IRRemoteControlStatusbarListener {
	
    /**
     * Static so that the GUI model and main panel can reach the service; it is null before
     * applicationServiceCreated and after applicationServiceDeleting.
     */
    protected static IRRemoteControl irRemoteControl;
	
	private ServiceRegistration factoryRegistration;
	private ServiceRegistration pluggableCmdReg;
	
	IrdaSimulator simulator;
	

	private IrStatusbarPlugin statusbarPlugin;
	private ServiceRegistration statusbarPluginReg;
	
	/**
	 * Static copy of the bundle context, used by updateStatusBar to register the plugin after
	 * start has returned.
	 */
	private static BundleContext bc;
	
    /**
     * Returns IR remote control application market names
     */
    public String[] getApplicationTypes() {
        // Must match the type returned by IRRemoteControlGUI.getType.
        return new String[] { "CP-CONTROL" };
    }

    /**
     * Creates and returns application GUI model for IR remote control application market
     * 
     * @param ctx
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx) {
        return createApplicationGUI(ctx, -1);
    }
    
    /**
     * Creates and returns application GUI model for IR remote control application market
     * 
     * @param ctx
     * @param characterType
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int characterType) {
        // characterType is ignored; every call gives a new GUI model bound to ctx.
        return new IRRemoteControlGUI(ctx);
    }

    /**
     * Called if an IR remote control application has been created
     * 
     * @param appCtx [in] Application context
     */
    public void applicationServiceCreated(ApplicationContext appCtx) {
        irRemoteControl = (IRRemoteControl) appCtx.getApplicationService();
        // Register as listener only after the service is stored, since updateStatusBar relies on
        // statusbarPlugin, which is created on the next line.
        irRemoteControl.setStatusbarListener(this);
        statusbarPlugin = new IrStatusbarPlugin();
    }

    /**
     * Called if an IR remote control application has been deleted
     * 
     * @param appCtx [in] Application context
     */
    public void applicationServiceDeleting(ApplicationContext appCtx) {
        // Clear the service first, then unregister the status bar plugin before destroying it, so
        // no registered plugin refers to a destroyed label.
        irRemoteControl = null;
        if(statusbarPluginReg != null) {
        	statusbarPluginReg.unregister();
        	statusbarPluginReg = null;
        }
        if(statusbarPlugin != null) {
        	statusbarPlugin.destroy();
        	statusbarPlugin = null;
        }
    }

	public void start(BundleContext bc) throws Exception {
		Activator.bc = bc;
		factoryRegistration = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);
		// The simulator is built on the Qt thread and start blocks until it exists, so simulator
		// is not null when registered below.
		QCoreApplication.invokeAndWait(new QTRunnable() {

			public void safeRun() {
				simulator = new IrdaSimulator(bc);
			}
			
		});
		// Registers the simulator as pluggable commands; this must follow invokeAndWait or a null
		// service would be registered.
		pluggableCmdReg = bc.registerService(PluggableCommands.class.getName(), simulator, null);
	}

	/**
	 * Registrations are not reset to null here, so stop relies on start running again before any
	 * later stop.
	 */
	public void stop(BundleContext bc) throws Exception {
		if(factoryRegistration != null) {
			factoryRegistration.unregister();
		}

		if(pluggableCmdReg != null) {
			pluggableCmdReg.unregister();
		}
		
		if(simulator != null) {
			simulator.stopSimulator();
			simulator = null;
		}
	}

	/**
	 * Synchronized so concurrent status updates cannot leave two registrations; any old
	 * registration is always removed before a new one is made.
	 */
	public synchronized void updateStatusBar(boolean active) {
		if(statusbarPluginReg != null) {
			statusbarPluginReg.unregister();
			statusbarPluginReg = null;
		}
		if(active) {
			// Registers the plugin created in applicationServiceCreated; if the status fires
			// before that, statusbarPlugin is null.
			statusbarPluginReg = bc.registerService(KStatusBarPlugin.class.getName(), statusbarPlugin, null);
			try {
				// Short pause after registering; an interrupt just ends the wait early.
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
			}
		}
	}
}
