package com.zennotec.cp.app.sonos;

import java.util.List;
import java.util.Map;

/**
 * Contract for the Sonos application service: exposes the discovered rooms by index, activation
 * with room configurations, and favorites per configuration key. Room updates arrive as events on
 * TOPIC_ROOM_EVENT carrying PROPERTY_ROOM_ID, PROPERTY_ROOM_PROP_ID (one of the Room property
 * constants) and PROPERTY_VALUE. Favorites changes arrive on TOPIC_SONOS_EVENT with
 * PROPERTY_SONOS_EVENT_TYPE set to PROPERTY_SONOS_EVENT_FAVORITES_UPDATED. The keyNumber arguments
 * index into the RoomConfiguration array given to activate.
 */
public interface SonosManager {

    /**
     * Topic for room updates.
     * Related notification:
     * <li> {@link Room#STATE}
     * <li> {@link Room#VOLUME}
     * <li> {@link Room#MUTE}
     * <li> {@link Room#DURATION}
     * <li> {@link Room#ALBUM}
     * <li> {@link Room#ARTIST}
     * <li> {@link Room#TITLE}
     * <li> {@link Room#STATUS}
     */
    public static final String TOPIC_ROOM_EVENT = "com/zennotec/sonos/room/event";

    /**
     * On this topic, we receive some Sonos related events.
     */
    public static final String TOPIC_SONOS_EVENT = "com/zennotec/sonos/event";

    /**
     * Property contains room id of the current update.
     */
    public static final String PROPERTY_ROOM_ID = "roomId";

    /**
     * Property contains room property id of the current update.
     */
    public static final String PROPERTY_ROOM_PROP_ID = "roomPropId";

    /**
     * Property contains value of the current update.
     */
    public static final String PROPERTY_VALUE = "value";

    /**
     * Property contains the type of the Sonos event message posted on
     * {@link #TOPIC_SONOS_EVENT}.
     */
    public static final String PROPERTY_SONOS_EVENT_TYPE = "sonos.event.type";

    /**
     * Value of the type property for Sonos event message when the favorites
     * are updated.
     */
    public static final String PROPERTY_SONOS_EVENT_FAVORITES_UPDATED = "favoritesUpdated";

    /**
     * Get the number of room discovered.
     *
     * @return the room count
     */
    public int getRoomCount();

    /**
     * Get the room at the given index.
     *
     * @param index the room index
     * @return the room
     */
    public Room getRoom(int index);

    /**
     * Check if this sonos manager is active.
     *
     * @return <code>true</code> if active, <code>false</code> otherwise
     */
    public boolean isActive();

    /**
     * Activate this sonos manager with the given room configurations.
     *
     * @param keys the array of {@link RoomConfiguration}
     */
    public void activate(RoomConfiguration[] keys);

    /**
     * Deactivate this sonos manager.
     */
    public void deactivate();

    /**
     * Get the configured favorites.
     *
     * @param keyNumber index of the RoomConfiguration key to use.
     * @return the list of configured favorites
     */
    public List getConfiguredFavorites(int keyNumber);

    /**
     * Set the configured favorites.
     *
     * @param keyNumber       index of the RoomConfiguration key to use.
     * @param assignFavorites the current assigned favorites
     */
    public void setConfiguredFavorites(int keyNumber, List assignFavorites);

    /**
     * Get all the available favorites.
     *
     * @param keyNumber index of the RoomConfiguration key to use.
     * @return Map with all available favorites
     */
    public Map browseFavorites(int keyNumber);
}
