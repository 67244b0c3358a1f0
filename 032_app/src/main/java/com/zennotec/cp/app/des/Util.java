/*
 * Static helpers for the DES screens. The mixer wrappers cover the microphone, PCM and speaker
 * channels. The formatters turn a DESHistoryEvent into localized activity and direction labels, a
 * snapshot image, a date-time value and a log string. The mixer calls catch every Throwable and
 * log it, so mixer failures are logged rather than thrown. The label helpers pass resource keys to
 * a Localizator, whose built-in defaults cover these keys.
 */
package com.zennotec.cp.app.des;

import com.zennotec.cp.sys.des.DESHistoryEvent;
import com.zennotec.cp.sys.utils.DateTimeString;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Image;

import javax.microedition.media.control.VolumeControl;

public class Util {

    /**
     * Mixer channel name read once from a system property when the class loads; when it is unset,
     * setSpeakersMute does nothing.
     */
    public static String MIXER_CHANNEL = System.getProperty("mmedia.linplayer.volume.channel");

    private static final String RESOURCE_CONNECT = "Label.Connect";
    private static final String RESOURCE_DISMISS = "Label.Dismiss";
    private static final String RESOURCE_OPEN_DOOR = "Label.OpenDoor";
    private static final String RESOURCE_SWITCH_LIGHT = "Label.SwitchLight";
    private static final String RESOURCE_NONE = "Label.None";
    private static final String RESOURCE_DIRECTION_IN_LONG = "Label.In.Long";
    private static final String RESOURCE_DIRECTION_IN_SHORT = "Label.In.Short";
    private static final String RESOURCE_DIRECTION_OUT_LONG = "Label.Out.Long";
    private static final String RESOURCE_DIRECTION_OUT_SHORT = "Label.Out.Short";

    public static void setMicrofoneMute(boolean mute) {
        try {
            // The mixer control is fetched anew on each call; any failure, including a missing
            // control, is logged and the call returns normally.
            AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
            mixerControl.setMute("Capture", mute); //$NON-NLS-1$
            if (Logger.isDebugOn()) {
                Logger.debug(new StringBuffer().append("set mic mute: ").append(mute).toString());
            }
        } catch (Throwable t) {
            Logger.error("Can't get mic control", t);
        }
    }

    public static void setMicrofoneLevel(int level) {
        try {
            AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
            mixerControl.setVolume("Capture", level); //$NON-NLS-1$
            if (Logger.isDebugOn()) {
                Logger.debug(new StringBuffer().append("set mic level: ").append(level).toString());
            }
        } catch (Throwable t) {
            Logger.error("Can't get mic control", t);
        }
    }

    public static void setPCMMute(boolean mute) {
        try {
            AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
            mixerControl.setMute("PCM", mute);
            if (Logger.isDebugOn()) {
                Logger.debug(new StringBuffer().append("set pcm mute: ").append(mute).toString());
            }
        } catch (Throwable t) {
            Logger.error("Can't get pcm control", t);
        }
    }

    /**
     * Returns false when the control cannot be read, so RingManager then sets PCM to unmuted after
     * ringing.
     */
    public static boolean isPCMMuted() {
        try {
            AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
            return mixerControl.isMuted("PCM");
        } catch (Throwable t) {
            Logger.error("Can't get pcm control", t);
        }
        return false;
    }

    public static void setSpeakersMute(boolean mute) {
        if (MIXER_CHANNEL != null) {
            try {
                VolumeControl volumeControl = MixerFactory.getVolumeControl(MIXER_CHANNEL);
                volumeControl.setMute(mute);
                if (Logger.isDebugOn()) {
                    Logger.debug(new StringBuffer().append("set speakers mute: ").append(mute).toString());
                }
            } catch (Throwable t) {
                Logger.error("Can't get volume control", t);
            }
        }
    }

    /**
     * Maps activity code 1 to the Dismiss label, 2 to Connect, 3 to Switch Light, 4 to Open Door
     * and any other code to None.
     */
    public static String getLastActivity(DESHistoryEvent event, Localizator localizator) {
        switch (event.getActivity()) {
            case 1:
                return localizator.getLocalizationText(RESOURCE_DISMISS);
            case 2:
                return localizator.getLocalizationText(RESOURCE_CONNECT);
            case 3:
                return localizator.getLocalizationText(RESOURCE_SWITCH_LIGHT);
            case 4:
                return localizator.getLocalizationText(RESOURCE_OPEN_DOOR);
            default:
                return localizator.getLocalizationText(RESOURCE_NONE);
        }
    }

    /**
     * Loads the event's first snapshot file as an image; a null path or a load failure yields
     * null, with the failure logged.
     */
    public static Image getImage(DESHistoryEvent event) {
        String snapshot = event.getFirstSnapshot();
        if (Logger.isDebugOn()) {
            Logger.debug(new StringBuffer().append("create image for event from file: ").append(snapshot).toString());
        }
        Image img = null;
        try {
            img = snapshot != null ? Env.getShared().createImage(snapshot) : null;
        } catch (Throwable t) {
            Logger.error(new StringBuffer().append("Error trying to create image: ").append(snapshot).toString(), t);
        }
        return img;
    }

    /**
     * snapshotNumber must be a valid index into getAllSnapshots, since the array is read before
     * the try; a null entry or a load exception yields null without logging.
     */
    public static Image getImage(DESHistoryEvent event, int snapshotNumber) {
        String snapshot = event.getAllSnapshots()[snapshotNumber];
        Image img = null;
        try {
            img = snapshot != null ? Env.getShared().createImage(snapshot) : null;
        } catch (Exception ex) {
        }
        return img;
    }

    public static DateTimeString getDateTime(DESHistoryEvent event) {
        return DateUtils.getDateTimeString(event.getTimestamp());
    }

    /**
     * Any direction other than -1 counts as outgoing. longDirection chooses between the long and
     * short labels, such as Incoming Call versus IN with the built-in defaults.
     */
    public static String getDirection(DESHistoryEvent event, Localizator localizator, boolean longDirection) {
        // direction -1 marks an incoming call
        return (event.getDirection() == -1) ?
            (longDirection ? localizator.getLocalizationText(RESOURCE_DIRECTION_IN_LONG) :
            localizator.getLocalizationText(RESOURCE_DIRECTION_IN_SHORT)) :
            (longDirection ? localizator.getLocalizationText(RESOURCE_DIRECTION_OUT_LONG) :
            localizator.getLocalizationText(RESOURCE_DIRECTION_OUT_SHORT));
    }

    /**
     * Builds a one-line description for logs from the date-time, the short direction label, the
     * activity label, the station and the isNew flag.
     */
    public static String eventToString(DESHistoryEvent event, Localizator localizator) {
        return new StringBuffer().append("DESHistoryEvent [time=").append(Util.getDateTime(event)).append(", direction=").append(Util.getDirection(event, localizator, false)).append(", activity=").append(Util.getLastActivity(event, localizator)).append(", station=").append(event.getStation()).append(", isNew=").append(event.isNew()).append("]").toString();
    }

    /**
     * Uses the same codes as history activities: 4 is Open door, 3 is Switch light, and anything
     * else is N/A.
     */
    public static String actionToString(int action) {
        if (action == 4) {
            return "Open door";
        }

        if (action == 3) {
            return "Switch light";
        }

        return "N/A";
    }

    /**
     * Maps station type codes 1 to 4 to display names and any other code to N/A.
     */
    public static String stationTypeToString(int type) {
        switch (type) {
            case 1:
                return "Generic";
            case 2:
                return "Mobotix T24";
            case 3:
                return "Yangtze";
            case 4:
                return "Allegro";
            default:
                return "N/A";
        }
    }

}
