package com.zennotec.cp.app.sonos;

/**
 * This interface is an abstraction of a single Sonos room.
 */
public interface Room {

    /**
     * Property for receiving update of {@link #getState()}.
     */
    public static final int STATE = 1;

    /**
     * Property for receiving update of {@link #getVolume()}.
     */
    public static final int VOLUME = 2;

    /**
     * Property for receiving update of {@link #getMute()}.
     */
    public static final int MUTE = 3;

    /**
     * Property for receiving update of {@link #getDuration()}.
     */
    public static final int DURATION = 4;

    /**
     * Property for receiving update of {@link #getAlbum()}.
     */
    public static final int ALBUM = 5;

    /**
     * Property for receiving update of {@link #getArtist()}.
     */
    public static final int ARTIST = 6;

    /**
     * Property for receiving update of {@link #getTitle()}.
     */
    public static final int TITLE = 7;

    /**
     * Property for receiving update of the room status (online/offline).
     */
    public static final int STATUS = 8;

    /**
     * Property for receiving update of {@link #getPosition()}.
     */
    public static final int POSITION = 9;

    /**
     * Property for receiving update of {@link #getShuffle()}.
     */
    public static final int SHUFFLE = 10;

    /**
     * Property for receiving update of {@link #getRepeat()}.
     */
    public static final int REPEAT = 11;

    /**
     * In case of {@link #STATE} update, possible value.
     */
    public static final int STATE_PLAYING = 1;

    /**
     * In case of {@link #STATE} update, possible value.
     */
    public static final int STATE_PAUSED = 2;

    /**
     * In case of {@link #STATE} update, possible value.
     */
    public static final int STATE_STOPPED = 3;

    /**
     * In case of {@link #STATE} update, possible value.
     */
    public static final int STATE_TRANSITIONING = 4;

    /**
     * Get the room name.
     *
     * @return the room name
     */
    public String getName();

    /**
     * Get the ip address on which the room is discovered.
     *
     * @return the ip address
     */
    public String getIpAddress();

    /**
     * Check if the room is online.
     *
     * @return <code>true</code> if the room is online, <code>false</code>
     *         otherwise
     */
    public boolean isOnline();

    /**
     * Get the state of this room.
     *
     * @return the state of this room
     */
    public int getState();

    /**
     * Order the active Sonos room to play.
     *
     * @throws Exception
     */
    public void play() throws Exception;

    /**
     * Order the active Sonos room to pause.
     *
     * @throws Exception
     */
    public void pause() throws Exception;

    /**
     * Order the active Sonos room to stop.
     *
     * @throws Exception
     */
    public void stop() throws Exception;

    /**
     * Order the active Sonos room to jump to next track.
     *
     * @throws Exception
     */
    public void next() throws Exception;

    /**
     * Order the active Sonos room to jump back to previous track.
     *
     * @throws Exception
     */
    public void previous() throws Exception;

    /**
     * Get this room volume.
     *
     * @return the volume of this room
     */
    public int getVolume();

    /**
     * Update the volume of this room using an absolute value.
     *
     * @param volume the new room volume
     * @throws Exception
     */
    public void setVolume(int volume) throws Exception;

    /**
     * Update the volume of this room using a +/- value to the current
     * room volume.
     *
     * @param delta value by which to increment (positive) or decrement
     *              (negative) the volume
     * @throws Exception
     */
    public void setVolumeRelative(int delta) throws Exception;

    /**
     * Update the mute status of the room.
     *
     * @param mute <code>true</code> to mute the room, <code>false</code>
     *             to unmute
     * @throws Exception
     */
    public void setMute(boolean mute) throws Exception;

    /**
     * Get the current mute status of the room.
     *
     * @return the current mute status of the room
     */
    public boolean getMute();

    /**
     * Get the current album of the track playing in this room.
     *
     * @return the current album playing on this room
     */
    public String getAlbum();

    /**
     * Get the current artist of the track playing in this room.
     *
     * @return the current artist playing on this room
     */
    public String getArtist();

    /**
     * Get the current title of the track playing in this room.
     *
     * @return the current title playing on this room
     */
    public String getTitle();

    /**
     * Get the duration of the current track playing in this room.
     *
     * @return the current track duration
     */
    public int getDuration();

    /**
     * Get the position in the current track playing in this room.
     *
     * @return the current track position
     */
    public int getPosition();

    /**
     * Is this room in shuffle mode ?
     *
     * @return <code>true</code> if the room is shuffling, <code>false</code>
     *         otherwise.
     */
    public boolean getShuffle();

    /**
     * Set shuffling of this room on or off.
     *
     * @param shuffle <code>true</code> to set shuffling on
     * @throws Exception
     */
    public void setShuffle(boolean shuffle) throws Exception;

    /**
     * Get the repeat mode of this room.
     *
     * @return the current repeat mode of this room
     */
    public int getRepeat();

    /**
     * Get the URI of the currently playing track in this room.
     *
     * @return the current play uri of this room
     */
    public String getUri();

    /**
     * Set the repeat mode for this room.
     *
     * @param repeat the desired repeat mode of this room
     * @throws Exception
     */
    public void setRepeat(int repeat) throws Exception;

    /**
     * Selects the favorite radio station with the given index.
     *
     * @param index station index to select
     * @throws Exception
     */
    public void selectFavoriteRadioStation(byte index) throws Exception;

    /**
     * Play the favorite radio station with the given index.
     *
     * @param index station index to play
     * @throws Exception
     */
    public void playFavoriteRadioStation(byte index) throws Exception;

    /**
     * Selects the favorite radio show with the given index.
     *
     * @param index show index to select
     * @throws Exception
     */
    public void selectFavoriteRadioShow(byte index) throws Exception;

    /**
     * Play the favorite radio show with the given index.
     *
     * @param index the index of the show to play
     * @throws Exception
     */
    public void playFavoriteRadioShow(byte index) throws Exception;

    /**
     * Selects the Sonos favorite with the given index.
     *
     * @param index favorite index to select
     * @throws Exception
     */
    public void selectSonosFavorites(byte index) throws Exception;

    /**
     * Play the Sonos favorite with the given index.
     *
     * @param index the index of the favorite to play
     * @throws Exception
     */
    public void playSonosFavorites(byte index) throws Exception;

    /**
     * Selects the Sonos playlist with the given index.
     *
     * @param index the index of the playlist to select
     * @throws Exception
     */
    public void selectSonosPlaylists(byte index) throws Exception;

    /**
     * Play the playlist with the given index.
     *
     * @param index the index of the playlist to play
     * @throws Exception
     */
    public void playSonosPlaylists(byte index) throws Exception;

    /**
     * Play the ringtone at the given uri.
     *
     * @param uri the uri of the ringtone
     * @throws Exception
     */
    public void playRingtone(String uri) throws Exception;
}
