/*
 * Packs one of twelve event codes and its arguments into a Runnable that calls the matching
 * wrapper method when run. Each constructor sets the wrapper and code and fills only the fields
 * that code's handler reads, leaving the rest null, zero or false. Callers must pair a code with a
 * constructor that supplies its arguments, since run chooses fields by code alone.
 */
package com.zennotec.cp.app.intercom.impl.event;

import com.zennotec.cp.app.intercom.impl.IntercomWrapperImpl;
import com.zennotec.cp.app.intercom.impl.PanelsGroup;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zalnoren.mgui.gfx.Image;

public class ToGUIEvent implements Runnable {
	
	/**
	 * Codes matched in run, each leading to exactly one wrapper call; a code outside this set
	 * makes run do nothing, as the switch has no default.
	 */
	public static final byte EVENT_VOLUME = 0x01;
	public static final byte EVENT_SERVER_ABORTED = 0x02;
	public static final byte EVENT_SHOW_CLIENT_CAMERA = 0x03;
	public static final byte EVENT_CLIENT_REJECTED = 0x04;
	public static final byte EVENT_BROADCAST_CLIENT_REJECTED = 0x05;
	public static final byte EVENT_REMOVE_REQUEST = 0x06;
	public static final byte EVENT_RESUME_SOUND = 0x07;
	public static final byte EVENT_PEER_AVAILABLE = 0x08;
	public static final byte EVENT_VIDEO_SUPPRESSED = 0x09;
	public static final byte EVENT_ACTIVE_PANELS = 0x0a;
	public static final byte EVENT_SET_OWN_IMAGE = 0x0b;
	public static final byte EVENT_SHOW_BROADCAST_DP_GUI = 0x0c;
	
	private IntercomWrapperImpl wrapper;
	
	private byte event;
	/**
	 * Read only for EVENT_VOLUME and set only by the int constructor.
	 */
	private int value;
	/**
	 * Read by EVENT_PEER_AVAILABLE and EVENT_VIDEO_SUPPRESSED; stays false unless the
	 * panel-and-boolean constructor is used.
	 */
	private boolean isTrue;
	
	private NetworkCameraControl camera;
	
	/**
	 * Read by the client camera, broadcast rejection, removal, peer and video cases; null for
	 * events built without a panel.
	 */
	private RemoteCP panel;
	private RemoteCP[] panels;
	private Image snapshot;
	private PanelsGroup group;
	
	public ToGUIEvent(IntercomWrapperImpl wrapper, byte event) {
		this.wrapper = wrapper;
		this.event = event;
	}
	
	/**
	 * The int is stored in value whatever the code, but only EVENT_VOLUME reads it.
	 */
	public ToGUIEvent(IntercomWrapperImpl wrapper, byte event, int volume) {
		this(wrapper, event);
		this.value = volume;
	}
	
	/**
	 * Meant for EVENT_SHOW_CLIENT_CAMERA, which hands both panel and camera to the wrapper.
	 */
	public ToGUIEvent(IntercomWrapperImpl wrapper, byte event, RemoteCP panel, NetworkCameraControl camera) {
		this(wrapper, event);
		this.panel = panel;
		this.camera = camera;
	}

	public ToGUIEvent(IntercomWrapperImpl wrapper, byte event, RemoteCP panel) {
		this(wrapper, event);
		this.panel = panel;
	}
	
	public ToGUIEvent(IntercomWrapperImpl wrapper, byte event, RemoteCP panel, boolean isTrue) {
		this(wrapper, event);
		this.panel = panel;
		this.isTrue = isTrue;
	}
	
	public ToGUIEvent(IntercomWrapperImpl wrapper, byte event, RemoteCP[] panels) {
		this(wrapper, event);
		this.panels = panels;
	}
	
	public ToGUIEvent(IntercomWrapperImpl wrapper, byte event, Image snapshot) {
		this(wrapper, event);
		this.snapshot = snapshot;
	}
	
	public ToGUIEvent(IntercomWrapperImpl wrapper, byte event, PanelsGroup group) {
		this(wrapper, event);
		this.group = group;
	}
	
	/**
	 * Dispatches on the stored code; for example, an event built with EVENT_VOLUME and 5 calls
	 * toGUIEventSetVolume(5).
	 */
	public void run() {
		switch(event) {
			case EVENT_VOLUME:
				wrapper.toGUIEventSetVolume(value);
				break;
				
			case EVENT_SERVER_ABORTED:
				wrapper.toGUIEventServerAborted();
				break;
				
			case EVENT_SHOW_CLIENT_CAMERA:
				wrapper.toGUIEventShowClientCamera(panel, camera);
				break;
				
			case EVENT_CLIENT_REJECTED:
				wrapper.toGUIEventClientRejected();
				break;
				
			case EVENT_BROADCAST_CLIENT_REJECTED:
				wrapper.toGUIEventBroadcastClientRejected(panel);
				break;
				
			case EVENT_REMOVE_REQUEST:
				wrapper.toGUIEventRemoveRequest(panel);
				break;
				
			case EVENT_RESUME_SOUND:
				wrapper.toGUIEventResumeSound();
				break;
				
			case EVENT_PEER_AVAILABLE:
				wrapper.toGUIEventPeerAvailable(panel, isTrue);
				break;
				
			case EVENT_VIDEO_SUPPRESSED:
				wrapper.toGUIEventVideoSuppressed(panel, isTrue);
				break;
								
			case EVENT_ACTIVE_PANELS:
				wrapper.toGUIEventActivePanels(panels);
				break;
				
			case EVENT_SET_OWN_IMAGE:
				wrapper.toGUIEventSetOwnImage(snapshot);
				break;
				
			// Last case, so no break is needed; group is null unless the PanelsGroup constructor
			// was used.
			case EVENT_SHOW_BROADCAST_DP_GUI:
				wrapper.showBroadcastDPGUI(group);
		}
	}

}
