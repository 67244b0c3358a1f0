/*
 * Drives a KNX audio device through indexed data points. For each feature (play, mute, volume,
 * on/off, sources), configuration decides whether it exists and whether its commands are sent as a
 * Boolean switch value or as an integer. extractConfigProperties fills these settings first.
 * getValuesFromDataPoints then seeds title, artist, album, volume, power and mute from current
 * data point values, and handleRequest0 applies later incoming values and notifies
 * CFKNXAudioControlListener listeners. The public control methods turn a stored 1/0 or integer
 * into a request with getControlValue and send it on the matching index. Power and mute are also
 * set locally, so their getters reflect a command before any reply arrives.
 */
package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.cf.CFControlFrameListener;
import com.zennotec.cp.app.cf.CFKNXAudioControl;
import com.zennotec.cp.app.cf.CFKNXAudioControlListener;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPDimming;

import java.util.LinkedList;
import java.util.List;

/**
 * KNX audio control frame implementation.
 */
public class CFKNXAudioControlImpl extends CFControlFrameImpl implements CFKNXAudioControl
{
    /** DP used for displaying title information */
    private static final int DP_TITLE = 0;
    /** DP used for displaying artist information */
    private static final int DP_ARTIST = 1;
    /** DP used for displaying album information */
    private static final int DP_ALBUM = 2;

    /** DP used for play control */
    private static final int DP_PLAY = 3;
    /** DP used for pause control */
    private static final int DP_PAUSE = 4;
    /** DP used for stop control */
    private static final int DP_STOP = 5;
    /** DP used to select next track */
    private static final int DP_NEXT = 6;
    /** DP used to select previous track */
    private static final int DP_PREVIOUS = 7;

    /** DP for mute handling */
    private static final int DP_MUTE = 8;
    /** DP to increase the volume */
    private static final int DP_VOLUME_UP = 9;
    /** DP to decrease the volume */
    private static final int DP_VOLUME_DOWN = 10;
    /** DP to set the volume directly */
    private static final int DP_VOLUME = 11;

    /** DP used for on/off (power) handling */
    private static final int DP_ONOFF = 12;
    /** DP for enabling/disabling audio control */
    private static final int DP_ENABLE = 13;

    /** DPs used when source selector with selection of 8  */
    private static final int DP_SOURCE1 = 14;
    /**
     * Configured source n (SOURCE1 to SOURCE8) is sent on index 13 + n, so SOURCE3 goes to 16;
     * getSourceDP performs this mapping.
     */
    private static final int DP_SOURCE2 = 15;
    private static final int DP_SOURCE3 = 16;
    private static final int DP_SOURCE4 = 17;
    private static final int DP_SOURCE5 = 18;
    private static final int DP_SOURCE6 = 19;
    private static final int DP_SOURCE7 = 20;
    private static final int DP_SOURCE8 = 21;

    /** Is audio device on? Default value */
    private boolean isOn = true;

    /** Is audio device muted? Default value */
    private boolean isMute = false;

    // Controls information
    /** Title of music, talk show, ... */
    private String title;
    /** Album title */
    private String album;
    /** Artists */
    private String artist;

    /** What audio sources are available */
    private Source[] sources;
    /** currently selected source */
    private int currentSource;

    /**
     * Play settings. When the type is 1, each value below holds 1 or 0 standing for a Boolean;
     * otherwise it holds the raw integer to send. They stay 0 when play control is unavailable,
     * and the play methods then send nothing.
     */
    private boolean hasPlayControl;
    private int playControlType;
    private int playValue;
    private int pauseValue;
    private int stopValue;
    private int selectPreviousValue;
    private int selectNextValue;

    /**
     * Mute settings, encoded like the play values. unmuteValue also decides how an incoming
     * integer mute value is read, since anything other than it counts as muted.
     */
    private boolean hasMuteControl;
    private int muteControlType;
    private int muteValue;
    private int unmuteValue;

    /**
     * Volume settings. The two up/down values apply only to the 2x1bit type, and volumeStepwidth
     * applies only to the byte type.
     */
    private boolean hasVolumeControl;
    private int volumeControlType;
    private int increaseVolumeValue;
    private int decreaseVolumeValue;
    /**
     * Stepping keeps this in 0 to 255 through updatedVolume. Values from DP_VOLUME are stored as
     * their int part without clamping.
     */
    private float volume;
    /**
     * Stepwidth as floatingpoint value, as number of steps may be more exact than
     * 1 unit. E.g. 11% stepwidth gives 255*0.11 = 28.05 units
     */
    private float volumeStepwidth;

    /**
     * On/off settings, encoded like the play values. An incoming integer counts as on whenever it
     * differs from offValue.
     */
    private boolean hasOnOffControl;
    private int onOffControlType;
    private int onValue;
    private int offValue;

    /**
     * Creates a new instance of CFKNXAudioControlImpl
     */
    public CFKNXAudioControlImpl(String type, int id, ApplicationFactory factory)
    {
        super(type, id, factory);
    }

    /**
     * Each helper fills its own fields, so the call order does not change the result. The
     * has*Control flags set here guard the play, mute, volume and on/off methods.
     */
    protected void extractConfigProperties()
    {
        extractSourcesConfigProperties();
        extractPlayConfigProperties();
        extractMuteConfigProperties();
        extractVolumeConfigProperties();
        extractOnOffConfigPropeties();
    }

    private void extractSourcesConfigProperties()
    {
        List sourcesList = new LinkedList();
        ConfigNode root = getConfig();
        // Probes SOURCE1 up to SOURCEn, where n is the child count, and skips absent numbers, so a
        // source's array index can differ from its number. Example: children SOURCE1, SOURCE3 and
        // one other node give array indices 0 and 1 holding ids 1 and 3.
        for (int i = 0; i < root.getChildrenCount(); i++) {
            ConfigNode sourceNode = root.getChild("SOURCE" + (i+1));

            if (sourceNode != null) {
                // The localizer gets the key <id>.SOURCEn.NAME, the Default.Source key with n as
                // argument, and the literal "<Sourcen>".
                String sourceName = getLocalizer().getLocalizedConfigProperty(
                        id + ".SOURCE" + (i+1) + ".NAME",
                        "Default.Source", new Object[]{new Integer(i+1)},
                        "<Source" + (i+1) + ">");

                // Type 1 means a Boolean source value; a missing or non-numeric TYPE falls back to
                // it.
                int sourceType = 1;
                Object typeObj = sourceNode.getProperty("TYPE");
                if (typeObj instanceof Number) {
                    sourceType = ((Number) typeObj).intValue();
                }

                int sourceValue = 0;
                Object value = sourceNode.getProperty("VALUE");
                // For type 1, a Boolean VALUE becomes 1 or 0 and anything else becomes 1. For
                // other types, a non-Integer VALUE also becomes 1, so a missing VALUE always
                // yields 1.
                if (sourceType == 1) {
                    if (value instanceof Boolean) {
                        sourceValue = ((Boolean) value).booleanValue() ? 1 : 0;
                    } else {
                        sourceValue = 1;
                    }
                } else {
                    if (value instanceof Integer) {
                        sourceValue = ((Integer) value).intValue();
                    } else {
                        sourceValue = 1;
                    }
                }

                // The id kept is the config number i+1, not the array position; getSourceDP maps
                // it to a data point.
                sourcesList.add(new Source(i + 1, sourceName, sourceType, sourceValue));
            }
        }

        // sources holds only the sources found, in ascending number order, and is empty when there
        // are none.
        sources = (Source[]) sourcesList.toArray(new Source[sourcesList.size()]);
    }

    private void extractPlayConfigProperties()
    {
        // Play control defaults to available. Type 1 stores each Boolean as 1 or 0, with every
        // default true, i.e. 1; other types store integers, all defaulting to 1.
        hasPlayControl = getBoolean("PLAY_CONTROL_AVAIL", true);
        if (hasPlayControl) {
            playControlType = getByte("PLAY_CONTROL_TYPE", (byte) 1);
            if (playControlType == 1) {
                playValue = getBoolean("PLAY_VALUE", true) ? 1 : 0;
                pauseValue = getBoolean("PAUSE_VALUE", true) ? 1 : 0;
                stopValue = getBoolean("STOP_VALUE", true) ? 1 : 0;
                selectPreviousValue = getBoolean("SKIP_BCK_VALUE", true) ? 1 : 0;
                selectNextValue = getBoolean("SKIP_FWD_VALUE", true) ? 1 : 0;
            } else {
                playValue = getInt("PLAY_VALUE", 1);
                pauseValue = getInt("PAUSE_VALUE", 1);
                stopValue = getInt("STOP_VALUE", 1);
                selectPreviousValue = getInt("SKIP_BCK_VALUE", 1);
                selectNextValue = getInt("SKIP_FWD_VALUE", 1);
            }
        }
    }

    private void extractMuteConfigProperties()
    {
        // Defaults are mute true (1) and unmute false (0) for type 1, and 1 and 0 for the integer
        // type.
        hasMuteControl = getBoolean("MUTE_CONTROL_AVAIL", true);
        if (hasMuteControl) {
            muteControlType = getByte("MUTE_CONTROL_TYPE", (byte) 1);
            if (muteControlType == 1) {
                muteValue = getBoolean("MUTE_VALUE", true) ? 1 : 0;
                unmuteValue = getBoolean("UNMUTE_VALUE", false) ? 1 : 0;
            } else {
                muteValue = getInt("MUTE_VALUE", 1);
                unmuteValue = getInt("UNMUTE_VALUE", 0);
            }
        }
    }

    private void extractVolumeConfigProperties()
    {
        hasVolumeControl = getBoolean("VOLUME_CONTROL_AVAIL", true);
        if (hasVolumeControl) {
            // The type is read with 1 and 3 passed besides the default 1. A type matching none of
            // the three branches in the step methods makes them send nothing.
            volumeControlType = getByte("VOLUME_CONTROL_TYPE",
                    1,
                    3,
                    (byte) 1);
            if (volumeControlType == VOLUME_CONTROL_TYPE_2X1BIT) {
                increaseVolumeValue = getBoolean("VOLUME_UP_VALUE", true) ? 1 : 0;
                decreaseVolumeValue = getBoolean("VOLUME_DOWN_VALUE", false) ? 1 : 0;
            } else if (volumeControlType == VOLUME_CONTROL_TYPE_BYTE) {
                // Turns the stepwidth percentage into units of 255. The default 5 gives 5 * 255 =
                // 1275, and 1275 / 100.0f = 12.75 units per step.
                volumeStepwidth = getInt("VOLUME_STEPWIDTH", 5) * 255 / 100.0f;
            }
        }
    }

    private void extractOnOffConfigPropeties()
    {
        // Defaults are on true (1) and off false (0) for type 1, and 1 and 0 for the integer type.
        hasOnOffControl = getBoolean("ON_OFF_CONTROL_AVAIL", true);
        if (hasOnOffControl) {
            onOffControlType = getByte("ON_OFF_CONTROL_TYPE", (byte) 1);
            if (onOffControlType == 1) {
                onValue = getBoolean("ON_VALUE", true) ? 1 : 0;
                offValue = getBoolean("OFF_VALUE", false) ? 1 : 0;
            } else {
                onValue = getInt("ON_VALUE", 1);
                offValue = getInt("OFF_VALUE", 0);
            }
        }
    }


    protected void getValuesFromDataPoints()
    {
        // Title, artist and album are cast to String, with "" passed as the default.
        title = (String) getDataPointValue(DP_TITLE, "");
        artist = (String) getDataPointValue(DP_ARTIST, "");
        album = (String) getDataPointValue(DP_ALBUM, "");
        // Any Number is taken as the volume; other values, such as a dimming value, leave 0.
        Object volumeObj = getDataPointValue(DP_VOLUME, new Integer(0));
        volume = (volumeObj instanceof Number) ? ((Number) volumeObj).intValue() : 0;

        // Power and mute are decoded by the same helpers handleRequest0 uses, but no listener is
        // notified here.
        updateOnOffState(getDataPointValue(DP_ONOFF));
        updateMuteStateFromDP(getDataPointValue(DP_MUTE));
    }

    /**
     * Decodes an on/off value, with null counting as on. For type 1 the Boolean is used as is when
     * onValue is 1 and inverted otherwise. For integers, any value other than offValue is on:
     * offValue 0 and input 3 give on. The value must be a Boolean for type 1 and a Number
     * otherwise, or the cast throws ClassCastException.
     */
    private void updateOnOffState(Object dpValue)
    {
        if (dpValue == null) {
            isOn = true;
        } else if (onOffControlType == 1) {
            boolean onOff = ((Boolean) dpValue).booleanValue();
            isOn = (onValue == 1) ? onOff : !onOff;
        } else {
            int dp = ((Number) dpValue).intValue();
            isOn = (dp != offValue);
        }
    }

    /**
     * Mirrors updateOnOffState for mute. Null counts as unmuted, and a Boolean is inverted when
     * muteValue is 0. An integer means muted unless it equals unmuteValue: unmuteValue 0 and input
     * 2 give muted.
     */
    private void updateMuteStateFromDP(Object dpValue)
    {
        if (dpValue == null) {
            isMute = false;
        } else if (muteControlType == 1) {
            boolean mute = ((Boolean) dpValue).booleanValue();
            isMute = (muteValue == 1) ? mute : !mute;
        } else {
            int dp = ((Number) dpValue).intValue();
            isMute = (dp != unmuteValue);
        }
    }

    /**
     * Returns enabled datapoint.
     * @return DP_ENABLE
     */
    protected int getEnabledFlag()
    {
        return DP_ENABLE;
    }

    protected boolean isListenerOk(CFControlFrameListener listener)
    {
        // Only CFKNXAudioControlListener instances pass, matching the cast in each fire method.
        return listener instanceof CFKNXAudioControlListener;
    }

    /**
     * Applies one incoming value. Mute and on/off are decoded and always reported, even when
     * unchanged. Artist, album and title are stored and reported. Volume is stored only when it is
     * a Number and notifies nobody. Other indices, such as play, source and enable, are ignored.
     */
    protected void handleRequest0(int dpIndex, Object dpRawValue)
    {
        switch (dpIndex) {
          case DP_MUTE:
            updateMuteStateFromDP(dpRawValue);
            fireMuteStateChanged(isMute);
            break;

          case DP_ONOFF:
            updateOnOffState(dpRawValue);
            fireOnOffStateChanged(isOn);
            break;

          case DP_ARTIST:
            updateArtist((String) dpRawValue);
            break;

          case DP_ALBUM:
            updateAlbum((String) dpRawValue);
            break;

          case DP_TITLE:
              updateTitle((String) dpRawValue);
              break;

          case DP_VOLUME:
            if (dpRawValue instanceof Number) {
                volume = ((Number) dpRawValue).intValue();
            }
            break;
        }
    }

    private void updateArtist(String newArtist)
    {
        artist = newArtist;
        fireArtistChanged(newArtist);
    }

    private void updateAlbum(String newAlbum)
    {
        album = newAlbum;
        fireAlbumChanged(newAlbum);
    }

    private void updateTitle(String newTitle)
    {
        title = newTitle;
        fireTitleChanged(newTitle);
    }

    protected final void fireArtistChanged(String artist)
    {
        // Each fire method walks listeners in order and casts every entry to
        // CFKNXAudioControlListener; nothing happens while listeners is null.
        if (listeners != null) {
            int ix;
            int max = listeners.size();
            for (ix = 0; ix < max; ix++) {
                ((CFKNXAudioControlListener) listeners.get(ix)).artistUpdated(artist);
            }
        }
    }

    protected final void fireAlbumChanged(String album)
    {
        if (listeners != null) {
            int ix;
            int max = listeners.size();
            for (ix = 0; ix < max; ix++) {
                ((CFKNXAudioControlListener) listeners.get(ix)).albumUpdated(album);
            }
        }
    }

    protected final void fireTitleChanged(String title)
    {
        if (listeners != null) {
            int ix;
            int max = listeners.size();
            for (ix = 0; ix < max; ix++) {
                ((CFKNXAudioControlListener) listeners.get(ix)).titleUpdated(title);
            }
        }
    }

    protected final void fireMuteStateChanged(boolean isMute)
    {
        // Listeners receive the decoded mute state, not the raw data point value.
        if (listeners != null) {
            int ix;
            int max = listeners.size();
            for (ix = 0; ix < max; ix++) {
                ((CFKNXAudioControlListener) listeners.get(ix)).muteStateChanged(isMute);
            }
        }
    }

    protected final void fireOnOffStateChanged(boolean isOn)
    {
        if (listeners != null) {
            int ix;
            int max = listeners.size();
            for (ix = 0; ix < max; ix++) {
                ((CFKNXAudioControlListener) listeners.get(ix)).onOffStateChanged(isOn);
            }
        }
    }

    protected int getMaxDataPointsForState()
    {
        // No data points count as state, and needsDataPointForState answers false for every index.
        return 0;
    }

    protected boolean needsDataPointForState(int ix)
    {
        return false;
    }

    /* API implementation (CFKNXAudioControl) */

    public String getCurrentArtist()
    {
        return artist;
    }

    public String getCurrentAlbum()
    {
        return album;
    }

    public String getCurrentSong()
    {
        return title;
    }

    public String[] getSources()
    {
        // Names follow the order of the sources array, so a name's index here is the index
        // changeSource expects.
        String[] result = new String[sources.length];
        for (int ix = 0; ix < result.length; ix++) {
            result[ix] = sources[ix].name;
        }
        return result;
    }

    public int getCurrentSource()
    {
        // The array index last passed to changeSource, 0 before any change; incoming data never
        // updates it.
        return currentSource;
    }

    public boolean isOn()
    {
        return isOn;
    }

    public boolean isMute()
    {
        return isMute;
    }

    public boolean hasOnOffControl()
    {
        return hasOnOffControl;
    }

    public boolean hasMuteControl()
    {
        return hasMuteControl;
    }

    public boolean hasVolumeControl()
    {
        return hasVolumeControl;
    }

    public boolean hasPlayControl()
    {
        return hasPlayControl;
    }

    public void selectPrevious()
    {
        // Each play method does nothing without play control. Otherwise getControlValue turns the
        // stored 1/0 or integer into a Boolean or Integer for the matching data point.
        if (hasPlayControl) {
            Object value = getControlValue(playControlType, selectPreviousValue);
            sendRequest(DP_PREVIOUS, value);
        }
    }

    public void selectNext()
    {
        if (hasPlayControl) {
            Object value = getControlValue(playControlType, selectNextValue);
            sendRequest(DP_NEXT, value);
        }
    }

    public void play()
    {
        if (hasPlayControl) {
            Object value = getControlValue(playControlType, playValue);
            sendRequest(DP_PLAY, value);
        }
    }

    public void stop()
    {
        if (hasPlayControl) {
            Object value = getControlValue(playControlType, stopValue);
            sendRequest(DP_STOP, value);
        }
    }

    public void pause()
    {
        if (hasPlayControl) {
            Object value = getControlValue(playControlType, pauseValue);
            sendRequest(DP_PAUSE, value);
        }
    }

    public void turnOn()
    {
        if (hasOnOffControl) {
            // State is set locally before the device confirms it
            isOn = true;
            Object value = getControlValue(onOffControlType, onValue);
            sendRequest(DP_ONOFF, value);
        }
    }

    public void turnOff()
    {
        if (hasOnOffControl) {
            // State is set locally before the device confirms it
            isOn = false;
            Object value = getControlValue(onOffControlType, offValue);
            sendRequest(DP_ONOFF, value);
        }
    }

    public void stepVolumeUp(int stepBehavior)
    {
        if (hasVolumeControl) {
            // For switch type only STEP_RELEASE sends a command; other step values do nothing.
            if (volumeControlType == VOLUME_CONTROL_TYPE_2X1BIT) {
                if (stepBehavior == STEP_RELEASE) {
                    sendRequest(DP_VOLUME_UP,
                            (increaseVolumeValue == 1) ? Boolean.TRUE : Boolean.FALSE);
                }
            } else if (volumeControlType == VOLUME_CONTROL_TYPE_4BITS) {
                // For the 4-bit type, the dimming value carries the direction and the step code
                // from getVolumeDimmingValue.
                sendRequest(DP_VOLUME, getVolumeDimmingValue(true, stepBehavior));
            } else if (volumeControlType == VOLUME_CONTROL_TYPE_BYTE) {
                // STEP_PRESS is ignored here; any other value moves by one stepwidth, e.g. 128 +
                // 12.75 = 140.75, sent as 141.
                if (stepBehavior != STEP_PRESS) {
                    volume = updatedVolume(volume + volumeStepwidth);
                    sendRequest(DP_VOLUME, new Integer(Math.round(volume)));
                }
            }
        }
    }

    /**
     * Mirrors stepVolumeUp towards lower volume. With the byte type, 5 - 12.75 = -7.75 is clamped
     * to 0 by updatedVolume and sent as 0.
     */
    public void stepVolumeDown(int stepBehavior)
    {
        if (hasVolumeControl) {
            if (volumeControlType == VOLUME_CONTROL_TYPE_2X1BIT) {
                if (stepBehavior == STEP_RELEASE) {
                    sendRequest(DP_VOLUME_DOWN,
                            (decreaseVolumeValue == 1) ? Boolean.TRUE : Boolean.FALSE);
                }
            } else if (volumeControlType == VOLUME_CONTROL_TYPE_4BITS) {
                sendRequest(DP_VOLUME, getVolumeDimmingValue(false, stepBehavior));
            } else if (volumeControlType == VOLUME_CONTROL_TYPE_BYTE) {
                if (stepBehavior != STEP_PRESS) {
                    volume = updatedVolume(volume - volumeStepwidth);
                    sendRequest(DP_VOLUME, new Integer(Math.round(volume)));
                }
            }
        }
    }

    public void muteVolume()
    {
        if (hasMuteControl) {
            // State is set locally before the device confirms it
            isMute = true;
            Object value = getControlValue(muteControlType, muteValue);
            sendRequest(DP_MUTE, value);
        }
    }

    public void unmuteVolume()
    {
        if (hasMuteControl) {
            // State is set locally before the device confirms it
            isMute = false;
            Object value = getControlValue(muteControlType, unmuteValue);
            sendRequest(DP_MUTE, value);
        }
    }

    public void changeSource(int sourceIx)
    {
        // sourceIx is an index into sources, not a source number. An index outside the array
        // throws ArrayIndexOutOfBoundsException, and a source numbered above 8 makes getSourceDP
        // throw IllegalArgumentException. currentSource changes only after sendRequest returns.
        Source source = sources[sourceIx];
        int dp = getSourceDP(source);
        Object value = getControlValue(source.type, source.value);
        sendRequest(dp, value);
        currentSource = sourceIx;
    }

    private static Object getControlValue(int dataType, int value)
    {
        Object result;
        // Type 1 yields TRUE only for exactly 1, so 0 or 2 give FALSE; any other type wraps the
        // value in an Integer.
        if (dataType == 1) {
            result = (value == 1) ? Boolean.TRUE : Boolean.FALSE;
        } else {
            result = new Integer(value);
        }
        return result;
    }

    private static DPDimming getVolumeDimmingValue(boolean increase, int stepBehavior)
    {
        // Dimming step code 7 is sent for STEP_PRESS and 0 for all other values.
        byte stepsVolume = (byte) ((stepBehavior == STEP_PRESS) ? 7 : 0);
        // increase selects the direction of the dimming step.
        return new DPDimming(increase, stepsVolume);
    }

    private static float updatedVolume(float newVolume)
    {
        float result;
        // Clamps to 0..255: 268.75 becomes 255 and -7.75 becomes 0.
        if (newVolume < 0) {
            result = 0;
        } else if (newVolume > 255) {
            result = 255;
        } else {
            result = newVolume;
        }
        return result;
    }

    private static int getSourceDP(Source source)
    {
        // Only source numbers 1 to 8 are accepted, mapped onto DP_SOURCE1 to DP_SOURCE8.
        switch (source.id) {
            case 1: return DP_SOURCE1;
            case 2: return DP_SOURCE2;
            case 3: return DP_SOURCE3;
            case 4: return DP_SOURCE4;
            case 5: return DP_SOURCE5;
            case 6: return DP_SOURCE6;
            case 7: return DP_SOURCE7;
            case 8: return DP_SOURCE8;
            default:
                throw new IllegalArgumentException("Incorrect source id");
        }
    }

    /**
     * One configured source: its config number, display name, type (1 for Boolean) and the value
     * sent when it is selected.
     */
    private static class Source {
        private final int id;
        private final String name;
        private final int type;
        private final int value;

        public Source(int id, String name, int type, int value) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.value = value;
        }
    }
}
