/*
 * Connects the gateway, the OSGi service registry and the control frames to a settings GUI. The
 * object registers itself as a gateway listener in its constructor, and it registers a settings
 * entry only while the gateway reports a configuration. Device update callbacks go to the GUI's
 * panel, and they are dropped when no GUI or panel exists. Each added control frame's application
 * context is kept so it can be found later, either to list the frames or to run long jobs with a
 * wait dialog. Calling close() unregisters both services.
 */
package com.zennotec.cp.impl.gui.mielecf.settings;

import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.mielecf.MieleControlFrame;
import com.zennotec.cp.app.mielecf.MieleControlFrameListener;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.MieleGateway;
import com.zennotec.cp.sys.mielegw.MieleListener;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class MieleSettingsProvider implements MieleListener, MieleControlFrameListener {

	static final String[] MIELE_TYPE = new String[] {"CP-MIELE"};

	private BundleContext bc;
	private ServiceRegistration settingsReg;
	private ServiceRegistration listenerReg;
	/**
	 * Holds an ApplicationContext for each call to addMieleControlFrame, in the order they were
	 * added. Nothing prevents the same context from being added twice.
	 */
	private List appliances;
	private MieleSettingsGUI gui;

	MieleGateway mieleGateway;
	SystemNotifications sysNotifications;

	public MieleSettingsProvider( BundleContext bc ) {
		this.bc = bc;
		appliances = new ArrayList();
		// Registering in the constructor means the gateway can call back as soon as the object
		// exists.
		listenerReg = bc.registerService( MieleListener.class.getName(), this, null );
	}

	public void close() {
		removeSettingsProvider();
		if (listenerReg != null) {
			listenerReg.unregister();
			listenerReg = null;
		}
	}

	/**
	 * A null gateway, or one without a configuration, takes the settings entry away. Otherwise the
	 * entry is registered if it is not already.
	 */
	public void setMieleGateway( MieleGateway mieleGateway ) {
		this.mieleGateway = mieleGateway;
		setGatewayConfiguration( mieleGateway != null && mieleGateway.hasGatewayConfiguration() );
	}
	public void setSystemNotifications( SystemNotifications sysNotifications ) {
		this.sysNotifications = sysNotifications;
	}

	/**
	 * Checking settingsReg first turns repeat calls into no-ops, so at most one GUI is registered
	 * at a time.
	 */
	private void addSettingsProvider() {
		if (settingsReg == null) {
			gui = new MieleSettingsGUI( this );
			settingsReg = bc.registerService( SingleEntry.class.getName(), gui, null );
		}
	}
	/**
	 * Clearing gui means later device updates are dropped instead of reaching a panel that is no
	 * longer registered.
	 */
	private void removeSettingsProvider() {
		if (settingsReg != null) {
			settingsReg.unregister();
			settingsReg = null;
			gui = null;
		}
	}

	public void addMieleControlFrame( ApplicationContext appCtx ) {
		appliances.add( appCtx );

		((MieleControlFrame)appCtx.getApplicationService()).addListener( this );
	}

	public void removeMieleControlFrame( ApplicationContext appCtx ) {
		((MieleControlFrame)appCtx.getApplicationService()).removeListener( this );

		appliances.remove( appCtx );
	}

	/**
	 * With no frames this returns null rather than an empty array, so callers must check for it.
	 * Otherwise the order follows the order in which the frames were added.
	 */
	public MieleControlFrame[] getMieleControlFrames() {
		if (appliances.size() > 0) {
			ApplicationContext[] ctx = new ApplicationContext[ appliances.size() ];
			ctx = (ApplicationContext[])appliances.toArray(ctx);
			MieleControlFrame[] result = new MieleControlFrame[ ctx.length ];

			for (int i=0; i<result.length; i++)
				result[i] = (MieleControlFrame)(ctx[i].getApplicationService());

			return result;
		}

		return null;
	}

	public void setEnabled( CFControlFrame cf, boolean value ) {
		// do nothing
	}

	public void deviceUpdated( MieleControlFrame appliance, HomebusDevice device ) {
		// Updates are ignored until a GUI exists and its panel has been set.
		MieleSettingsPanel panel = gui != null ? gui.panel : null;
		if (panel != null)
			panel.handleDeviceUpdated( appliance, device );
	}

	public void devicesUpdated( HomebusDevice[] devices ) {
		MieleSettingsPanel panel = gui != null ? gui.panel : null;
		if (panel != null)
			panel.handleDevicesUpdated( devices );
	}

	public void deviceUpdated( HomebusDevice device ) {
		MieleSettingsPanel panel = gui != null ? gui.panel : null;
		if (panel != null)
			panel.handleDeviceUpdated( device );
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.sys.mielegw.MieleListener#setGatewayConfiguration(boolean)
	 */
	public void setGatewayConfiguration( boolean isConfigured ) {
		// Called both by the gateway and by setMieleGateway, so either path can add or remove the
		// settings entry.
		if (isConfigured) {
			addSettingsProvider();
		} else {
			removeSettingsProvider();
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.sys.mielegw.MieleListener#populateError(java.lang.String)
	 */
	public void populateError( String errorMsg ) {

	}

	/**
	 * Returns false without showing any dialog when cf was never added through
	 * addMieleControlFrame.
	 */
	boolean executeLongJob( MieleControlFrame cf, InterruptableJob job, String msg, KComponent comp ) {
		ApplicationContext appContext = getApplicationContext( cf );

		if (appContext == null) return false;

		appContext.jobWaitDialog( job, -1, msg, null, comp );

		return true;
	}

	private ApplicationContext getApplicationContext( MieleControlFrame cf ) {
		// Frames are matched by object identity. Because the search runs from the end, a frame
		// that was added twice matches its most recent context.
		for (int i=appliances.size()-1; i>=0; i--) {
			ApplicationContext ctx = (ApplicationContext)appliances.get( i );
			if (ctx.getApplicationService() == cf)
				return ctx;
		}

		return null;
	}
}
