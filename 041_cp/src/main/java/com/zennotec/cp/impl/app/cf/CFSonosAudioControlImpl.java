/*
 * Bridges one Sonos room to the control-frame listeners. When the room id is read from the config,
 * the frame registers itself as an OSGi event handler for room and generic Sonos events, and it
 * opens a service tracker that picks up the SonosManager and ThreadPoolManager services. Room
 * events update cached track, mute, shuffle, repeat and play-state fields, and these are forwarded
 * to CFSonosAudioControlListener instances. Commands run as string operations on a pool thread, or
 * on a new thread when no pool is tracked. Stopping or deleting the app unregisters the handler
 * and closes the tracker.
 */
package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.cf.CFControlFrameListener;
import com.zennotec.cp.app.cf.CFSonosAudioControl;
import com.zennotec.cp.app.cf.CFSonosAudioControlListener;
import com.zennotec.cp.app.sonos.Room;
import com.zennotec.cp.app.sonos.SonosManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/** 
 * <p>The Control Frame: BJE Audio Control.</p>
 * 
 * <p>
 * The config properties of the CF are:
 * <ul>
 * <li>$ROOM_ID - id of Sonos room that this control frame controls; mandatory</li>
 * </ul>
 */
public class CFSonosAudioControlImpl extends CFControlFrameImpl 
	implements CFSonosAudioControl, EventHandler, ServiceTrackerCustomizer {

	/**
	 * Config key for the 1-based room id; extractConfigProperties accepts only Number values.
	 */
	private static final String ROOM_ID_PROP = "$ROOM_ID";
	
    /**
     * Serves both as the enabled flag and as the maximum data-point count for state, so this frame
     * keeps no data points.
     */
    private static final int DP_ENABLE = 0;
	
    /**
     * Cached room state, written by updateValuesFromSonos and handleEvent, read by the getters and
     * by the failure path of performRoomOperation.
     */
    private boolean mute = false;
    private String title;
    private String album;
    private String artist;
    /**
     * Raw playing state; never forwarded to listeners, and set to -1 when an event carries no
     * value.
     */
    private int state;
	private boolean shuffle = false;
	private boolean repeatAll = false;

	private BundleContext bc;
	/**
	 * Stays -1 when the room property is missing; in that case no handler or tracker is
	 * registered.
	 */
	private int roomId = -1;
	private ServiceRegistration reg = null;
	private ServiceTracker tracker = null;
	private SonosManager sonos = null;
	private ThreadPoolManager tpm = null;
	
	/**
	 * Last room URI seen by handleEvent, kept so that sonosUriChanged fires only on a change.
	 */
	private String uri = null;
	
	public CFSonosAudioControlImpl(
			String controlFrameType, 
			int controlFrameId,  
			ApplicationFactory applicationFactory,
			BundleContext bc) {
		super(controlFrameType, controlFrameId, applicationFactory);
		this.bc = bc;
	}
	
	/**
	 * Registration happens only here, so a frame whose config lacks a numeric room id gets no
	 * events and never finds the SonosManager.
	 */
	protected void extractConfigProperties() {
		Object id = getConfig().getProperty(ROOM_ID_PROP);
		if (id != null && id instanceof Number) {
			roomId = ((Number)id).intValue();
			
			// subscribe for events
			registerListenerTracker();
		} else {
			Logger.error(this, "Room Id is missing!", null);
		}
	}

	private void registerListenerTracker() {
		// register as event handler
		Hashtable props = new Hashtable();
		// Two topics: per-room property events and generic Sonos events.
		props.put("event.topics", new String[] {"com/zennotec/sonos/room/event", "com/zennotec/sonos/event"});
		// Lets through room events for this id, or any event carrying sonos.event.type; room 2
		// gives (|(roomId=2)(sonos.event.type=*)), so handleEvent must still check the room id.
		props.put("event.filter", new StringBuffer()
			.append("(|(").append("roomId").append("=").append(roomId).append(")(")
			.append("sonos.event.type").append("=*))")
			.toString());
		
		// The handler is registered before the tracker opens, so events can arrive while sonos is
		// still null; getUri then returns null.
		reg = bc.registerService(EventHandler.class.getName(), this, props);

		// start tracking sonos service
		String filter = new StringBuffer()
			.append("(|(").append(Constants.OBJECTCLASS).append("=").append(SonosManager.class.getName()).append(")")
			.append("(").append(Constants.OBJECTCLASS).append("=").append(ThreadPoolManager.class.getName()).append("))")
			.toString();
		try {
			// One tracker covers both service classes, and addingService sorts them by type;
			// opening reports already registered services to addingService.
			tracker = new ServiceTracker(bc, bc.createFilter(filter), this);
			tracker.open();
		} catch (Exception e) {
    		// On failure the event handler stays registered, but sonos and tpm stay null, so
    		// commands only log a missing room.
    		Logger.error(this, "Error opening tracker!", e);
		}
	}

	/**
	 * Fields are nulled after release, so a second call, as in stopApp followed by deleteApp, does
	 * nothing.
	 */
	private void unregisterListenerTracker() {
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
		
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	public void stopApp() {
		unregisterListenerTracker();

		super.stopApp();
	}

	public void deleteApp() {
		unregisterListenerTracker();
		
		super.deleteApp();
	}

	protected int getEnabledFlag() {
		return DP_ENABLE;
	}

	protected boolean isListenerOk(CFControlFrameListener listener) {
		return listener instanceof CFSonosAudioControlListener;		
	}

	/**
	 * Notifies listeners in list order; the cast assumes each listener is a
	 * CFSonosAudioControlListener, the type isListenerOk accepts.
	 */
	private final void fireArtistChanged(String artist) {
		if (listeners != null) {
			for (int i=0, size = listeners.size(); i<size; i++) {
				((CFSonosAudioControlListener)listeners.get(i)).artistUpdated(artist);
			}
		}
	}

	private final void fireAlbumChanged(String album) {
		if (listeners != null) {
			for (int i=0, size = listeners.size(); i<size; i++) {
				((CFSonosAudioControlListener)listeners.get(i)).albumUpdated(album);
			}
		}
	}

	private final void fireTitleChanged(String title) {
		if (listeners != null) {
			for (int i=0, size = listeners.size(); i<size; i++) {
				((CFSonosAudioControlListener)listeners.get(i)).titleUpdated(title);
			}
		}
	}

	private final void fireMuteStateChanged(boolean isMute) {
		if (listeners != null) {
			for (int i=0, size = listeners.size(); i<size; i++) {
				((CFSonosAudioControlListener)listeners.get(i)).muteStateChanged(isMute);
			}
		}
	}
	
	private final void fireShuffleStateChanged(boolean shuffle) {
		if (listeners != null) {
			for (int i=0, size = listeners.size(); i<size; i++) {
				((CFSonosAudioControlListener)listeners.get(i)).shuffleStateChanged(shuffle);
			}
		}
	}
	
	private final void fireRepeatStateChanged(boolean repeat) {
		if (listeners != null) {
			for (int i=0, size = listeners.size(); i<size; i++) {
				((CFSonosAudioControlListener)listeners.get(i)).repeatStateChanged(repeat);
			}
		}
	}
	
	/**
	 * favorites is null when no SonosManager is tracked.
	 */
	private final void fireFavoritesChanged(Map favorites) {
		if (listeners != null) {
			for (int i=0, size = listeners.size(); i<size; i++) {
				((CFSonosAudioControlListener)listeners.get(i)).favoritesUpdated(favorites);
			}
		}
	}
	
	/**
	 * Carries no value; listeners read the new one through getUri.
	 */
	private final void fireSonosUriChanged() {
		if (listeners != null) {
			for (int i=0, size = listeners.size(); i<size; i++) {
				((CFSonosAudioControlListener)listeners.get(i)).sonosUriChanged();
			}
		}
	}
	
	protected int getMaxDataPointsForState() {
		return DP_ENABLE;
	}

	/**
	 * No data point carries state here; state comes from Sonos events instead.
	 */
	protected boolean needsDataPointForState(int dpId) {
		return false;
	}
	
	public String getCurrentArtist() {
		return artist;
	}

	public String getCurrentAlbum() {
		return album;
	}

	public String getCurrentSong() {
		return title;
	}

	public boolean isMute() {
		return mute;
	}
    
	public boolean getShuffle() {
		return shuffle;
	}
	
	public boolean getRepeat() {
		return repeatAll;
	}
	
	/**
	 * Returns 0 before any update and -1 after an event without a value.
	 */
	public int getPlayingState() {
		return state;
	}

	/**
	 * Each command returns at once; the cached fields change only when a matching room event or a
	 * fresh tracker pickup arrives.
	 */
	public void selectPrevious() {
		performRoomOperation("previous");
	}

	public void selectNext() {
		performRoomOperation("next");
	}

	public void play() {
		performRoomOperation("play");
	}

	public void stop() {
		performRoomOperation("stop");
	}

	public void pause() {
		performRoomOperation("pause");
	}

	public void stepVolumeUp() {
		performRoomOperation("volumeUp");
	}

	public void stepVolumeDown() {
		performRoomOperation("volumeDown");
	}

	public void muteVolume() {
		performRoomOperation("mute");
	}

	public void unmuteVolume() {
		performRoomOperation("unmute");
	}

	public void setShuffle(boolean shuffle) {
		performRoomOperation(shuffle ? "shuffle_on" : "shuffle_off");
	}

	public void setRepeat(boolean repeat) {
		performRoomOperation(repeat ? "repeat_on" : "repeat_off");
	}

	/**
	 * The task resolves the room when it runs, so a SonosManager lost between the call and the run
	 * is logged as a missing room. An unknown op string does nothing.
	 */
	private void performRoomOperation(final String op) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					if (sonos != null) {
						Room room = sonos.getRoom(roomId-1); // IDs are 1-based, but sonos manager expects 0-based
						
						if (op.equals("play")) {
							room.play();
						} else if (op.equals("pause")) {
							room.pause();
						} else if (op.equals("stop")) {
							room.stop();
						} else if (op.equals("next")) {
							room.next();
						} else if (op.equals("previous")) {
							room.previous();
						} else if (op.equals("mute")) {
							room.setMute(true);
						} else if (op.equals("unmute")) {
							room.setMute(false);
						} else if (op.equals("volumeUp")) {
							// Moves the volume by one unit per call, in either direction.
							room.setVolumeRelative(1);
						} else if (op.equals("volumeDown")) {
							room.setVolumeRelative(-1);
						} else if (op.equals("shuffle_on")) {
							room.setShuffle(true);
						} else if (op.equals("shuffle_off")) {
							room.setShuffle(false);
						} else if (op.equals("repeat_on")) {
							// Mode 2 is the value getRepeat reports as repeat-all; 0 turns repeat
							// off.
							room.setRepeat(2);
						} else if (op.equals("repeat_off")) {
							room.setRepeat(0);
						}
					} else {
			    		Logger.error(
			    			CFSonosAudioControlImpl.this, 
			    			new StringBuffer().append("Room with id ").append(roomId).append(" is missing!").toString(), 
			    			null);
					}
				} catch (Exception e) {
		    		// On failure the cached value is sent again, so listeners fall back to the
		    		// last confirmed state; commands without a toggle state only log.
		    		Logger.error(
		    			CFSonosAudioControlImpl.this, 
		    			new StringBuffer().append("Error '").append(op).append("' on room ").append(roomId).append("!").toString(), 
		    			e);					
		    		
		    		// reset current value (we tried to change it, but failed!)
					if (op.equals("mute") || op.equals("unmute")) {
						fireMuteStateChanged(mute);
					} else if (op.equals("shuffle_on") || op.equals("shuffle_off")) {
						fireShuffleStateChanged(shuffle);
					} else if (op.equals("repeat_on") || op.equals("repeat_off")) {
						fireRepeatStateChanged(repeatAll);
					}
				}
			}
		};
		
		// Falls back to a dedicated thread while no ThreadPoolManager is tracked.
		if (tpm != null) {
			tpm.execute(r, "SonosActionThread");
		} else {
			new Thread(r, "SonosActionThread").start();
		}
	}
	
	protected void getValuesFromDataPoints() {
		// not used for this control frame!
	}	

	protected void handleRequest0(int dpId, Object data) {
		// not used for this control frame!
	}

	/**
	 * Keeps the service if it is either tracked type and releases it otherwise; the returned
	 * object is passed back to removedService later.
	 */
	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);
		boolean unget = true;
		if (service instanceof SonosManager) {
			sonos = (SonosManager)service;
			// Pulls the current room state right away instead of waiting for the next event.
			updateValuesFromSonos();
			unget = false;
		}
		if (service instanceof ThreadPoolManager) {
			tpm = (ThreadPoolManager)service;
			unget = false;
		}
		if (unget) {
			bc.ungetService(ref);
		}
		
		return service;
	}

	public void modifiedService(ServiceReference ref, Object service) {
	}

	/**
	 * Releases only the service kinds that addingService kept, and clears the matching field so
	 * later commands see it as absent.
	 */
	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof SonosManager) {
			sonos = null;
			bc.ungetService(ref);
		}
		if (service instanceof ThreadPoolManager) {
			tpm = null;
			bc.ungetService(ref);
		}
	}

	/**
	 * Expects sonos to be non-null, which addingService ensures. It fires every track and toggle
	 * value even when unchanged, and stores the play state without notifying anyone.
	 */
	private void updateValuesFromSonos() {
		Room room = sonos.getRoom(roomId-1); // IDs are 1-based, but sonos manager expects 0-based

		// update track info
		album = room.getAlbum();
		fireAlbumChanged(album);
		artist = room.getArtist();
		fireArtistChanged(artist);
		title = room.getTitle();
		fireTitleChanged(title);
		
		// update mute state
		mute = room.getMute();
		fireMuteStateChanged(mute);
		
		// update shuffle state
		shuffle = room.getShuffle();
		fireShuffleStateChanged(shuffle);
		
		// update repeat state
		repeatAll = room.getRepeat() == 2;
		fireRepeatStateChanged(repeatAll);

		// remember current playing state
		state = room.getState();
		
		// refresh favorites (if online)
		if (room.isOnline()) {
			updateFavorites();
		}
	}

	/**
	 * Applies at most one room property per event, then handles favorites, then checks the URI on
	 * every delivered event.
	 */
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		if (topic.equals("com/zennotec/sonos/room/event")) {
			Integer roomId = (Integer)event.getProperty("roomId");
			// This check is needed because the registration filter also passes events from other
			// rooms if they carry sonos.event.type.
			if (roomId == null || roomId.intValue() != this.roomId) {
				return;
			}
			
			Integer propId = ((Integer)event.getProperty("roomPropId"));
			if (propId == null) {
				return;
			}
			
			Object value = event.getProperty("value");
			// Property ids not listed here are ignored, but the favorites and URI checks below
			// still run.
			switch (propId.intValue()) {
			case 5:
				album = (String)value;
				fireAlbumChanged(album);
				break;
			case 6: 
				artist = (String)value;
				fireArtistChanged(artist);
				break;
			case 3: 
				// A null value reads as unmuted; the same null-as-false rule applies to shuffle
				// and repeat.
				mute = value == null ? false : ((Boolean)value).booleanValue();
				fireMuteStateChanged(mute);
				break;
			case 1:
				// -1 marks an unknown state.
				state = value == null ? -1 : ((Integer)value).intValue();
				break;
			case 10: 
				shuffle = value == null ? false : ((Boolean)value).booleanValue();
				fireShuffleStateChanged(shuffle);
				break;
			case 11: 
				repeatAll = value == null ? false : ((Number)value).intValue() == 2;
				fireRepeatStateChanged(repeatAll);
				break;
			case 7:
				title = (String)value;
				fireTitleChanged(title);
				break;
			}
		}
		
		// check for generic sonos updates
		if (topic.equals("com/zennotec/sonos/event")) {
			Object eventType = event.getProperty("sonos.event.type");
			if ("favoritesUpdated".equals(eventType)) {
				updateFavorites();
			}
		}
		
		// check for updates of URIs
		String newUri = getUri();
		// Fires on a change from null to a value, from a value to null, or from one text to
		// another. For example, null then "x" fires once, and a later "x" fires nothing.
		if (uri == null && newUri != null || uri != null && newUri == null) {
			uri = newUri;
			fireSonosUriChanged();
		} else if (newUri != null && !newUri.equals(uri)) {
			uri = newUri;
			fireSonosUriChanged();
		}
	}

	/**
	 * Sends null to listeners when no SonosManager is tracked.
	 */
	private void updateFavorites() {
		Map favs = null;
		if (sonos != null) {
			favs = sonos.browseFavorites(3);
		}
		
		// inform listeners
		fireFavoritesChanged(favs);
	}

	/**
	 * Queries Sonos on the caller's thread, unlike the commands, and returns null without a
	 * SonosManager.
	 */
	public Map getFavorites() {
		Map favs = null;
		if (sonos != null) {
			favs = sonos.browseFavorites(3);
		}
		
		return favs;
	}

	/**
	 * The favorite runs asynchronously, like performRoomOperation, and failures are only logged,
	 * with no state to restore.
	 */
	public void playFavorite(final int selectedFavorite) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					if (sonos != null) {
						Room room = sonos.getRoom(roomId - 1); // IDs are 1-based, but sonos manager expects 0-based
						// Maps the 0-based selection to a negative byte: favorite 0 becomes -1 and
						// favorite 2 becomes -3.
						room.playSonosFavorites((byte)-(selectedFavorite + 1));
					} else {
			    		Logger.error(
			    			CFSonosAudioControlImpl.this, 
			    			new StringBuffer().append("Room with id ").append(roomId).append(" is missing!").toString(), 
			    			null);
					}
				} catch (Exception e) {
		    		Logger.error(
		    			CFSonosAudioControlImpl.this, 
		    			new StringBuffer().append("Error 'playFavorite(").append(selectedFavorite).append(")' on room ").append(roomId).append("!").toString(), 
		    			e);					
				}
			}
		};
		
		if (tpm != null) {
			tpm.execute(r, "SonosPlayFavoriteThread");
		} else {
			new Thread(r, "SonosPlayFavoriteThread").start();
		}
	}
	
	/**
	 * Resolves the room at call time; the null returned without a SonosManager counts as a URI
	 * change in handleEvent if a URI was set before.
	 */
	public String getUri() {
		if (sonos != null) {
			Room room = sonos.getRoom(roomId - 1); // IDs are 1-based, but sonos manager expects 0-based
			return room.getUri();
		}
		return null;
	}
}
