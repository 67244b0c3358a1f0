/*
 * Links a Sonos audio control service to its KSonosAudioControl widget in both directions.
 * initConfigProperties must run before createKControlFrame, because it sets the control field.
 * createKControlFrame builds the widget once, registers this object for button actions and
 * favorite picks, and fills the widget from the service's current artist, album, title, favorites,
 * mute, shuffle, repeat and volume step time. Service listener callbacks then push later changes
 * into the widget. Button presses, releases and favorite picks become service calls. The favorites
 * map is cached so the playing favorite can be found by matching the service URI.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFSonosAudioControl;
import com.zennotec.cp.app.cf.CFSonosAudioControlListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KSonosAudioControl;
import com.zennotec.cp.app.gui.control.KSonosFavoriteSelectionListener;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.config.StateNode;

import java.util.Iterator;
import java.util.Map;

public class CFSonosAudioControlGUI extends CFControlFrameGUI implements
		CFSonosAudioControlListener, KSonosFavoriteSelectionListener {

	private static final String FAVORITES_PROP = "Favorites.list";
	private CFSonosAudioControl control;
	private KSonosAudioControl component;
	/**
	 * Maps favorite names to URIs, as read in getPlayingFavorite. It is replaced by
	 * applySpecificParams and favoritesUpdated.
	 */
	private Map favorites;

	public CFSonosAudioControlGUI(ApplicationContext appContext,
			CFApplicationGUIFactory factory) {
		super(appContext, factory);
	}

	public void initConfigProperties() {
		super.initConfigProperties();
		control = (CFSonosAudioControl) super.appService;
	}

	public StateNode getState() {
		return null;
	}

	/**
	 * Casts the widget field directly, so a call before createKControlFrame has built it fails
	 * with a NullPointerException.
	 */
	public void setEnabled(CFControlFrame cf, boolean enabled) {
		((KControlFrame) component).setEnabled(enabled);
	}

	protected KControlFrame createKControlFrame() {

		// The widget is built only once. Later calls return the same instance without reapplying
		// any parameters.
		if (component == null) {
				component = new KSonosAudioControl(super.appService
						.getLocalizer().getLocalizedConfigProperty(FAVORITES_PROP, "Favorites"));
			component.addKActionListener(this);
			component.setSonosFavoriteSelectionListener(this);

			applyGeneralParams(component);
			applySpecificParams();

		}
		return component;
	}

	protected void applySpecificParams() {

		component.setArtist(control.getCurrentArtist());
		component.setAlbum(control.getCurrentAlbum());
		component.setSongTitle(control.getCurrentSong());

		favorites = control.getFavorites();
		component.setFavorites(favorites);

		component.setMute(control.isMute());

		component.setShuffle(control.getShuffle());
		component.setRepeat(control.getRepeat());

		// VOLUME_STEPTIME is read in the range 1 to 5 with default 2, then multiplied by 100. The
		// default therefore gives a step time of 200.
		int stepTime = ((ApplicationService)control).getInt("VOLUME_STEPTIME",1,5, 2) * 100;
		component.setStepTime(stepTime);
	}

	/*
	 * Implementation of CFSonosAudioControlListener: update display
	 */

	public void titleUpdated(String title) {
		component.setSongTitle(title);
	}

	public void albumUpdated(String album) {
		component.setAlbum(album);
	}

	public void artistUpdated(String artist) {
		component.setArtist(artist);
	}

	public void muteStateChanged(boolean isMute) {
		component.setMute(isMute);
	}

	public void shuffleStateChanged(boolean shuffle) {
		component.setShuffle(shuffle);
	}

	public void repeatStateChanged(boolean repeat) {
		component.setRepeat(repeat);
	}

	public void favoritesUpdated(Map favorites) {
		this.favorites = favorites;
		component.setFavorites(favorites);
	}

	/**
	 * Works out the selection again from the current URI. When no favorite matches, null is passed
	 * to the widget as is.
	 */
	public void sonosUriChanged() {
		//Update the selected favorite
		String fav = getPlayingFavorite();
		component.setSelectedFavorite(fav);
	}

	/**
	 * Action types 100 and 101 step the volume as soon as the button is pressed. In releasedShort,
	 * types 8 and 11 step it on release instead.
	 */
	public void risingEdge(KAction action) {
		int actionType = action.getActionType();
		switch (actionType) {
		case 100:
			control.stepVolumeDown();
			break;
		case 101:
			control.stepVolumeUp();
			break;
		}
	}

	public void longPress(KAction action) {
	}

	/**
	 * A long release runs exactly the same action as a short one, so every release fires one
	 * command.
	 */
	public void releasedLong(KAction action) {
		//!! No difference for now...
		releasedShort(action);
	}

	/**
	 * Action types not listed here, such as 4, 6 or 7, are ignored.
	 */
	public void releasedShort(KAction action) {

		int actionType = action.getActionType();
		switch (actionType) {
		case 1:
			control.selectPrevious();
			break;
		case 2:
			control.play();
			break;
		case 3:
			control.selectNext();
			break;
		case 5:
			control.pause();
			break;
		case 8:
			control.stepVolumeDown();
			break;
		case 9:
			control.muteVolume();
			break;
		case 10:
			control.unmuteVolume();
			break;
		case 11:
			control.stepVolumeUp();
			break;
		case 12:
			control.setShuffle(true);
			break;
		case 13:
			control.setShuffle(false);
			break;
		case 14:
			control.setRepeat(true);
			break;
		case 15:
			control.setRepeat(false);
			break;
		}
	}

	/*
	 * Implementation of KSonosFavoriteSelectionListener('selectedFavorite'
	 * property changed in GUI) propagate to control
	 */

	public void favoriteSelected(int favorite) {
		control.playFavorite(favorite);
	}

	/**
	 * Returns the first name, in the map's iteration order, whose URI equals the service's current
	 * URI. It returns null when there is no map, no URI or no match. For example, favorites {A=x1,
	 * B=x2} with URI x2 return B.
	 */
	public String getPlayingFavorite() {
		String currentUri = control.getUri();

		if (favorites != null && currentUri != null) {
			Iterator it = favorites.keySet().iterator();
			while (it.hasNext()) {
				String name = (String) it.next();
				String uri = (String) favorites.get(name);

				if (currentUri.equals(uri)) {
					return name;
				}
			}
		}
		return null;
	}
}
