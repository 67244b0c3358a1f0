/*
 * Exposes a media player that plays no stream itself and depends on a VoipService found through an
 * OSGi ServiceTracker. Realize opens the tracker and fails without the service. Prefetch also
 * requires the service and, once a video control has been handed out, a nonzero native window
 * handle from it. The tracker callbacks set and clear voip, and close releases the controls and
 * the tracker. The GUI and video control types share one MGUIVideoControl, and volume goes through
 * a mixer channel named by a system property.
 */
package com.zennotec.cp.sys.linplayer.impl;

import com.zennotec.cp.sys.linphone.VoipService;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;

import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.DataSource;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class PlayerImpl extends AbstractPlayer implements MonolithicPlayer,
	ServiceTrackerCustomizer
{
	/**
	 * Read once when the class loads; while it is null, no volume control is offered.
	 */
	public static String MIXER_CHANNEL = System
			.getProperty("mmedia.linplayer.volume.channel");

	private VolumeControl volumeControl;
	private MGUIVideoControl videoControl;

	private ServiceTracker tracker = null;
	private VoipService voip = null;


	public PlayerImpl() {
		if (log().getDebug()) {
			log().debug("[PlayerImpl] created form", new Throwable("dump"));
		}
	}

	private void initTracker() {
		try {
			String filter = "(objectClass=" + VoipService.class.getName() + ")";
			if (log().getDebug()) log().debug("[LinPlayer] Opening ServiceTracker('"+filter+"')", null);
			// Opening a ServiceTracker calls addingService for matching services that are already
			// registered, so voip can be set before doRealize checks it.
			tracker = new ServiceTracker(bc, bc.createFilter(filter), this);
			tracker.open();
		} catch (InvalidSyntaxException e) {//impossible
		}
	}

	protected void doRealize() throws MediaException {
		log().setDebug(Boolean.getBoolean("mmedia.linplayer.debug"));
		log().setPrintOnConsole(Boolean.getBoolean("mmedia.linplayer.console"));
		if (log().getDebug()) log().debug("[doRealize] Creating linplayer / bc=" + bc, null);
		initTracker();
		if (voip == null) {
			throw new MediaException("linphone backend is not available!");
		}
	}

	protected boolean doPrefetch() throws MediaException {
		// Falls back to the tracker when voip was cleared, for example after a service left and
		// came back.
		if (voip == null && tracker != null) {
			voip = (VoipService) tracker.getService();
		}
		if (voip == null) {
			throw new MediaException("VoipService is not available!");
		}
		int handle = 0;
		// Needed only if a video control was obtained; it must be initialized and use an
		// NComponent, since getHandle returns 0 otherwise.
		if (videoControl != null) {
			handle = videoControl.getHandle();
			if (log().getDebug()) log().debug("[doPrefetch] videoControl.handle=0x"+Integer.toHexString(handle), null);
			if (handle == 0) {
				throw new MediaException("Please SHOW the video control, before realize()");
			}
		}
		try { 
			// An inactive service is only logged, and only in debug mode; prefetch still succeeds.
			if (!voip.isActive() && log().getDebug()) {
				log().error("[doPrefetch] VoipService not activated!!!", null);
			}
		} catch (Exception e) {
			log().error("Failed to set window id to voip service", e);
			throw new MediaException("Failed to activate linphone "+e);
		}
		return true;
	}

	protected void doDeallocate() {
		// Only drops references; the video control is disposed in finally, so it is released even
		// if something fails here.
		try {
			if (volumeControl != null) {
				volumeControl = null;
			}
			if (voip != null) {
				voip = null;
			}
		} catch (Exception ex) {
			log().error("linphone deactivation failed.", ex);
		} finally {
			if (videoControl != null) {
				videoControl.dispose();
				videoControl = null;
			}
		}
	}

	protected void doClose() {
		// Deallocates first if anything is still held, then closes the tracker, which releases the
		// tracked services.
		if (voip != null || videoControl != null) {
			doDeallocate();
		}
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	protected void doStart() throws MediaException {
		// Start and stop only check that the service is active; no other work happens here.
		if (voip == null || !voip.isActive()) {
			throw new MediaException("Native player not running!");
		}
	}

	protected void doStop() throws MediaException {
		if (voip == null || !voip.isActive()) {
			throw new MediaException("Native player not running!");
		}
	}

	protected synchronized Control doGetControl(String type) {
		if (GUIControl.class.getName().equals(type) || VideoControl.class.getName().equals(type)) {
			// video and gui controls are both served by the same videoControl instance
			if (videoControl == null) {
				videoControl = new MGUIVideoControl();
			}
			return videoControl;
		}

		// If the mixer throws, null is returned and volumeControl stays null, so a later call
		// tries again.
		if (MIXER_CHANNEL != null && VolumeControl.class.getName().equals(type)) {
			if (volumeControl == null) {
				try {
					volumeControl = MixerFactory.getVolumeControl(MIXER_CHANNEL);
				} catch (Throwable t) {
					log().warning("Mixer is not available for the current platform", t);
				}
			}
			return volumeControl;
		}

		return null;
	}

	protected long doGetDuration() {
		return TIME_UNKNOWN;
	}

	protected long doGetMediaTime() {
		return TIME_UNKNOWN;
	}

	protected long doSetMediaTime(long now) throws MediaException {
		throw new MediaException("This method is not supported by the player");
	}

	public void setSource(final DataSource source) throws MediaException {
		throw new MediaException("This method is not supported by the player");
	}

	public void setSource(final InputStream stream, final String type) throws MediaException {
		throw new MediaException("This method is not supported by the player");
	}

	public void sendEvent(String evt, Object data) {
		// The state is set before cleanup so a repeated "closed" event does nothing more; the
		// event is forwarded either way.
		if (state != CLOSED && "closed".equals(evt)) {
			state = CLOSED;
			doDeallocate();
			doClose();
		}
		super.sendEvent(evt, data);
	}

	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);
		if (log().getDebug()) log().debug("addingService() got: " + service,null);
		if (service instanceof VoipService) {
			// Returning null for any other service tells the tracker not to track it.
			return voip = (VoipService) service;
		}
		return null;
	}

	public void modifiedService(ServiceReference ref, Object service) {
	}

	public void removedService(ServiceReference ref, Object service) {
		if (log().getDebug()) log().debug("removedService() got: " + service,null);
		// Releases the service obtained in addingService before voip is cleared.
		bc.ungetService(ref);
		if (service instanceof VoipService) {
			voip = null;
		}
	}

}
