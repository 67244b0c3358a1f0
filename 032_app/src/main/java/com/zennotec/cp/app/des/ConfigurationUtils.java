/*
 * Reads and writes the door-entry configuration held in the application's ConfigNode tree.
 * getStations walks the numbered OUTDOOR_STATION children and derives each station's flags from
 * its TYPE and ID. It then attaches cameras, resolving each CAMn number into a CAMERAn child of
 * the separate CP-CAM application fetched through Activator. The timer getters choose a config key
 * and default from a station's type. The setters either save through the wrapper or write a byte
 * straight into the config node.
 */
package com.zennotec.cp.app.des;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.des.data.Camera;
import com.zennotec.cp.app.des.data.OutdoorStation;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.LinkedList;
import java.util.List;

public class ConfigurationUtils {
	/**
	 * Stations are looked up as OUTDOOR_STATION1 through OUTDOOR_STATION10, and each station may
	 * list up to three cameras as CAM1 to CAM3.
	 */
	public static final int MAX_OUTDOOR_STATIONS = 10;
	public static final int MAX_CAMERAS_PER_STATION = 3;
	/**
	 * A CAMn value of 0 marks the slot as unused.
	 */
	public static final int NO_CAMERA = 0;
	public static final int GENERIC_STATION_TYPE = 1;
	public static final int MOBOTIX_T24_STATION_TYPE = 2;
	public static final int YANGTZE_ADAPTER_STATION_TYPE = 3;
	public static final int ALLEGRO_ADAPTER_STATION_TYPE = 4;
	public static final boolean DEFAULT_SHOW_ELEVATOR_BUTTON = false;
	public static final boolean DEFAULT_SHOW_BUSY_SCREEN = false;
	public static final boolean DEFAULT_SHOW_FULL_SCREEN_ON_RINGING = true;
	public static final int DEFAULT_CAMERA_PORT = 80;

	/**
	 * Per-type timeout defaults; the get...Timer methods pair each one with the config key for the
	 * same station type.
	 */
	public static final int DEFAULT_GENERIC_CAMERA_LONG_RESET_TIMEOUT = 30;
	public static final int DEFAULT_T24_CAMERA_LONG_RESET_TIMEOUT = 30;
	public static final int DEFAULT_YANGTZE_CAMERA_LONG_RESET_TIMEOUT = 15;
	public static final int DEFAULT_ALLEGRO_CAMERA_LONG_RESET_TIMEOUT = 15;

	public static final int DEFAULT_GENERIC_CAMERA_EXTRA_LONG_RESET_TIMEOUT = 120;
	public static final int DEFAULT_T24_CAMERA_EXTRA_LONG_RESET_TIMEOUT = 120;
	public static final int DEFAULT_YANGTZE_CAMERA_EXTRA_LONG_RESET_TIMEOUT = 120;
	public static final int DEFAULT_ALLEGRO_CAMERA_EXTRA_LONG_RESET_TIMEOUT = 120;

	public static final int DEFAULT_GENERIC_CAMERA_RINGING_TIMEOUT = 20;
	public static final int DEFAULT_T24_CAMERA_RINGING_TIMEOUT = 20;
	public static final int DEFAULT_YANGTZE_CAMERA_RINGING_TIMEOUT = 30;
	public static final int DEFAULT_ALLEGRO_CAMERA_RINGING_TIMEOUT = 30;

	public static String getRingtone(KApplication application) {
		return application.getString("RINGTONE", null);
	}

	public static int getRingtoneVolume(KApplication application) {
		// Volume is read with 0 and 100 as the limits passed to getInt and 100 as the default.
		return application.getInt("RINGTONE_VOLUME", 0, 100, 100);
	}

	public static int getCameraVolume(KApplication application) {
		return application.getInt("CALL_VOLUME", 0, 100, 100);
	}

	public static boolean isStandby(KApplication application) {
		return application.getBoolean("STANDBY", true);
	}

	/**
	 * set standby property
	 *
	 * @param appWrapper
	 *            ApplicationWrapper.
	 * @param value
	 *            True to enable standby state, otherwise false. <br>
	 * @see <code> ApplicationWrapper.saveConfigProperty(String[] lockProperties, String propertyName, Object value)</code>
	 */
	public static void setStandby(ApplicationWrapper appWrapper, boolean value) {
		// Passes null lock properties, whereas saveConfigProperty below passes {"CP-DES"}.
		appWrapper.saveConfigProperty(null, "STANDBY", value ? Boolean.TRUE : Boolean.FALSE);
	}

	public static void setRingVolume(ApplicationWrapper appWrapper, int volume) {
		if (appWrapper != null) {
			ConfigNode node = ((DefaultCPConfigurable) appWrapper).getConfig();
			if (node != null) {
				// The int is narrowed to a byte, so values above 127 wrap: 200 is stored as -56.
				// Nothing is written when the wrapper or its config node is null.
				node.setProperty("RINGTONE_VOLUME", new Byte((byte) volume));
			}
		}
	}

	public static void setCallVolume(ApplicationWrapper appWrapper, int volume) {
		if (appWrapper != null) {
			ConfigNode node = ((DefaultCPConfigurable) appWrapper).getConfig();
			if (node != null) {
				node.setProperty("CALL_VOLUME", new Byte((byte) volume));
			}
		}
	}

	public static void saveConfigProperty(ApplicationWrapper appWrapper, String name, Object value) {
		if (appWrapper != null) {
			appWrapper.saveConfigProperty(new String[] { "CP-DES" }, name, value);
		}
	}

	public static OutdoorStation[] getStations(KApplication application) {
		final List stations = new LinkedList();
		// Numbering must be contiguous: the loop ends at the first missing station, so with
		// stations 1, 2 and 4 configured, only 1 and 2 are returned.
		for (int i = 1; i <= MAX_OUTDOOR_STATIONS; i++) {
			if (existingStation(application, i)) {
				String name = getStationName(application, i);
				String ip = getStationIp(application, i);
				// The busy image applies only to Mobotix T24 stations; other types keep false
				// whatever SHOW_BUSY_SCREEN says.
				boolean showBusyImage = false;
				Number typeInt = getStationType(application, i);
				if (typeInt != null && typeInt.intValue() == MOBOTIX_T24_STATION_TYPE) {
					showBusyImage = showBusyScreen(application, i);
				}
				// elevator button is only supported for Yangtze modules
				boolean showRequestElevator = showElevatorButton(application, i) && typeInt != null && typeInt.intValue() == YANGTZE_ADAPTER_STATION_TYPE;
				String openDoorCode = getStationOpenDoorCode(application, i);
				String switchLightCode = getStationSwitchLightCode(application, i);
				boolean immediateTakeCallNeeded = false;
				// For Yangtze and Allegro stations, the decision rests on the first digit of the
				// ID's decimal text: ID 305 or 412 gives true, 205 gives false, and a missing ID
				// leaves it false.
				if (typeInt != null && (typeInt.intValue() == YANGTZE_ADAPTER_STATION_TYPE || typeInt.intValue() == ALLEGRO_ADAPTER_STATION_TYPE)) {
					Number idInt = getStationID(application, i);
					if (idInt != null) {
						String idS = idInt.toString();
						immediateTakeCallNeeded = idS.startsWith("3") || // 3xx
								idS.startsWith("4"); // 4xx
					}
				}
				boolean fullScreenOnRinging = showFullScreenOnRinging(application, i);
				// A missing TYPE is treated as generic.
				int stationType = typeInt != null ? typeInt.intValue() : GENERIC_STATION_TYPE;
				// The door and light actions are enabled only when their code is non-null and not
				// blank after trimming.
				OutdoorStation stationInfo = new OutdoorStation(i, name, ip, stationType, showBusyImage, openDoorCode != null && openDoorCode.trim().length() > 0, switchLightCode != null && switchLightCode.trim().length() > 0, showRequestElevator, immediateTakeCallNeeded, fullScreenOnRinging);
				Camera[] cameras = getCameras(application, i);
				stationInfo.setAdditionalCameras(cameras);
				if (Logger.isDebugOn()) {
					Logger.debug(stationInfo.toString());
				}
				stations.add(stationInfo);
			} else {
				// stop on first non existing station
				break;
			}
		}
		OutdoorStation[] result = new OutdoorStation[stations.size()];
		stations.toArray(result);
		return result;
	}

	/**
	 * Cameras come from the CP-CAM application, not this one: the station's CAMj value is the
	 * number n of a CAMERAn node there. Slots that are absent, 0, or point to a missing node are
	 * skipped, so the result may hold fewer than three cameras or be empty.
	 */
	private static Camera[] getCameras(KApplication application, int i) {
		List cameras = new LinkedList();
		KApplication cameraApplication = getCameraApplication();
		for (int j = 1; j <= MAX_CAMERAS_PER_STATION; j++) {
			Number cameraNumber = getStationCamera(application, i, j);
			if (cameraNumber != null && cameraNumber.intValue() != NO_CAMERA) {
				int number = cameraNumber.intValue();
				if (existingCamera(cameraApplication, number)) {
					Camera camera = new Camera(getCameraType(cameraApplication, number).intValue(), getCameraName(cameraApplication, number), getCameraAddress(cameraApplication, number), getCameraPort(cameraApplication, number).intValue(), getCameraUsername(cameraApplication, number), getCameraPassword(cameraApplication, number));
					cameras.add(camera);
				}
			}
		}
		Camera[] result = new Camera[cameras.size()];
		cameras.toArray(result);
		return result;
	}

	private static KApplication getCameraApplication() {
		return Activator.getApplication("CP-CAM", -1);
	}

	private static boolean existingCamera(KApplication application, int number) {
		return getCameraNode(application, number) != null;
	}

	private static Number getCameraType(KApplication application, int number) {
		return (Number) getCameraNode(application, number).getProperty("TYPE");
	}

	private static String getCameraName(KApplication application, int number) {
		// Fallback name, such as "<Camera2>" for camera 2, used when no localized NAME is found.
		String defValue = new StringBuffer().append("<Camera").append(number).append(">").toString();
		return application.getLocalizedConfigProperty(new StringBuffer().append("CAMERA").append(number).append(".NAME").toString(), "Default", new Object[] { new Integer(number) }, defValue);
	}

	private static String getCameraAddress(KApplication application, int number) {
		return (String) getCameraNode(application, number).getProperty("ADDRESS");
	}

	private static Number getCameraPort(KApplication application, int number) {
		Number port = (Number) getCameraNode(application, number).getProperty("$PORT");
		// A camera without $PORT uses port 80.
		return port != null ? port : new Integer(DEFAULT_CAMERA_PORT);
	}

	private static String getCameraUsername(KApplication application, int number) {
		return (String) getCameraNode(application, number).getProperty("$USERNAME");
	}

	private static String getCameraPassword(KApplication application, int number) {
		return (String) getCameraNode(application, number).getProperty("$PASSWORD");
	}

	private static ConfigNode getCameraNode(KApplication application, int number) {
		// Requires the application to be a DefaultCPConfigurable; the child name is CAMERA
		// followed by the number, such as CAMERA2.
		return ((DefaultCPConfigurable) application).getConfig().getChild(new StringBuffer().append("CAMERA").append(number).toString());
	}

	private static String getStationName(KApplication application, int number) {
		String defValue = new StringBuffer().append("<Station").append(number).append(">").toString();
		return application.getLocalizedConfigProperty(new StringBuffer().append("OUTDOOR_STATION").append(number).append(".NAME").toString(), "Default", new Object[] { new Integer(number) }, defValue);
	}

	private static boolean existingStation(KApplication application, int number) {
		return getOutdoorStationNode(application, number) != null;
	}

	/**
	 * These readers fetch the station node again without a null check, so they may only be called
	 * for a station that existingStation has confirmed.
	 */
	private static boolean showElevatorButton(KApplication application, int number) {
		ConfigNode node = getOutdoorStationNode(application, number);
		Boolean property = (Boolean) node.getProperty("SHOW_ELEVATOR_BUTTON");
		return (property != null) ? property.booleanValue() : DEFAULT_SHOW_ELEVATOR_BUTTON;
	}

	private static boolean showBusyScreen(KApplication application, int number) {
		ConfigNode node = getOutdoorStationNode(application, number);
		Boolean property = (Boolean) node.getProperty("SHOW_BUSY_SCREEN");
		return (property != null) ? property.booleanValue() : DEFAULT_SHOW_BUSY_SCREEN;
	}

	private static boolean showFullScreenOnRinging(KApplication application, int number) {
		ConfigNode node = getOutdoorStationNode(application, number);
		Boolean property = (Boolean) node.getProperty("FULLSCREEN_ON_RINGING");
		return (property != null) ? property.booleanValue() : DEFAULT_SHOW_FULL_SCREEN_ON_RINGING;
	}

	private static Number getStationCamera(KApplication application, int number, int cameraIndex) {
		return (Number) getOutdoorStationNode(application, number).getProperty(new StringBuffer().append("CAM").append(cameraIndex).toString());
	}

	private static String getStationIp(KApplication application, int number) {
		String prefix = "";
		Number typeInt = getStationType(application, number);
		if (typeInt != null && (typeInt.intValue() == YANGTZE_ADAPTER_STATION_TYPE || typeInt.intValue() == ALLEGRO_ADAPTER_STATION_TYPE)) {
			Number idInt = getStationID(application, number);
			// A missing ID becomes 0, giving the prefix "0@"; ID 12 gives "12@".
			int id = idInt == null ? 0 : idInt.intValue();
			// address form is <id>@<ip>
			prefix = new StringBuffer().append(String.valueOf(id)).append("@").toString();
		}
		// StringBuffer.append of a null IP appends the text "null", so the result is never null.
		return new StringBuffer().append(prefix).append((String) getOutdoorStationNode(application, number).getProperty("IP")).toString();
	}

	private static Number getStationID(KApplication application, int number) {
		return (Number) getOutdoorStationNode(application, number).getProperty("ID");
	}

	private static Number getStationType(KApplication application, int number) {
		return (Number) getOutdoorStationNode(application, number).getProperty("TYPE");
	}

	private static String getStationOpenDoorCode(KApplication application, int number) {
		return (String) getOutdoorStationNode(application, number).getProperty("OPEN_DOOR_CODE");
	}

	private static String getStationSwitchLightCode(KApplication application, int number) {
		return (String) getOutdoorStationNode(application, number).getProperty("SWITCH_LIGHT_CODE");
	}

	private static ConfigNode getOutdoorStationNode(KApplication application, int number) {
		return ((DefaultCPConfigurable) application).getConfig().getChild(new StringBuffer().append("OUTDOOR_STATION").append(number).toString());
	}

	/**
	 * Picks a key and default by station type; any other type leaves the key empty and keeps the
	 * generic default. For example, a Yangtze station reads YANGTZE_LONG_RESET_TIMER with default
	 * 15, passing 15 and 60 as limits.
	 */
	public static int getLongResetTimer(KApplication app, OutdoorStation station) {
		int stationType = station.getStationType();
		String fieldName = "";
		int defaultValue = DEFAULT_GENERIC_CAMERA_LONG_RESET_TIMEOUT;
		switch (stationType) {
		case ConfigurationUtils.GENERIC_STATION_TYPE:
			fieldName = "GENERIC_LONG_RESET_TIMER";
			defaultValue = DEFAULT_GENERIC_CAMERA_LONG_RESET_TIMEOUT;
			break;
		case ConfigurationUtils.MOBOTIX_T24_STATION_TYPE:
			fieldName = "T24_LONG_RESET_TIMER";
			defaultValue = DEFAULT_T24_CAMERA_LONG_RESET_TIMEOUT;
			break;
		case ConfigurationUtils.YANGTZE_ADAPTER_STATION_TYPE:
			fieldName = "YANGTZE_LONG_RESET_TIMER";
			defaultValue = DEFAULT_YANGTZE_CAMERA_LONG_RESET_TIMEOUT;
			break;
		case ConfigurationUtils.ALLEGRO_ADAPTER_STATION_TYPE:
			fieldName = "ALLEGRO_LONG_RESET_TIMER";
			defaultValue = DEFAULT_ALLEGRO_CAMERA_LONG_RESET_TIMEOUT;
			break;
		default:
			break;
		}
		return app.getInt(fieldName, 15, 60, defaultValue);
	}

	public static int getExtraLongResetTimer(KApplication app, OutdoorStation station) {
		int stationType = station.getStationType();
		String fieldName = "";
		int defaultValue = DEFAULT_GENERIC_CAMERA_EXTRA_LONG_RESET_TIMEOUT;
		switch (stationType) {
		case ConfigurationUtils.GENERIC_STATION_TYPE:
			fieldName = "GENERIC_EXTRA_LONG_RESET_TIMER";
			defaultValue = DEFAULT_GENERIC_CAMERA_EXTRA_LONG_RESET_TIMEOUT;
			break;
		case ConfigurationUtils.MOBOTIX_T24_STATION_TYPE:
			fieldName = "T24_EXTRA_LONG_RESET_TIMER";
			defaultValue = DEFAULT_T24_CAMERA_EXTRA_LONG_RESET_TIMEOUT;
			break;
		case ConfigurationUtils.YANGTZE_ADAPTER_STATION_TYPE:
			fieldName = "YANGTZE_EXTRA_LONG_RESET_TIMER";
			defaultValue = DEFAULT_YANGTZE_CAMERA_EXTRA_LONG_RESET_TIMEOUT;
			break;
		case ConfigurationUtils.ALLEGRO_ADAPTER_STATION_TYPE:
			fieldName = "ALLEGRO_EXTRA_LONG_RESET_TIMER";
			defaultValue = DEFAULT_ALLEGRO_CAMERA_EXTRA_LONG_RESET_TIMEOUT;
			break;
		default:
			break;
		}
		// The extra-long timer passes 30 and 300 as the limits to getInt.
		return app.getInt(fieldName, 30, 300, defaultValue);
	}

	public static int getRingingTimer(KApplication app, OutdoorStation station) {
		int stationType = station.getStationType();
		String fieldName = "";
		int defaultValue = DEFAULT_GENERIC_CAMERA_RINGING_TIMEOUT;
		switch (stationType) {
		case ConfigurationUtils.GENERIC_STATION_TYPE:
			fieldName = "GENERIC_RINGING_TIMER";
			defaultValue = DEFAULT_GENERIC_CAMERA_RINGING_TIMEOUT;
			break;
		case ConfigurationUtils.MOBOTIX_T24_STATION_TYPE:
			fieldName = "T24_RINGING_TIMER";
			defaultValue = DEFAULT_T24_CAMERA_RINGING_TIMEOUT;
			break;
		case ConfigurationUtils.YANGTZE_ADAPTER_STATION_TYPE:
			fieldName = "YANGTZE_RINGING_TIMER";
			defaultValue = DEFAULT_YANGTZE_CAMERA_RINGING_TIMEOUT;
			break;
		case ConfigurationUtils.ALLEGRO_ADAPTER_STATION_TYPE:
			fieldName = "ALLEGRO_RINGING_TIMER";
			defaultValue = DEFAULT_ALLEGRO_CAMERA_RINGING_TIMEOUT;
			break;
		default:
			break;
		}
		// One second is taken off as a margin: a Yangtze station with no configured value gets 30
		// - 1 = 29.
		return app.getInt(fieldName, 10, 120, defaultValue) - 1; // seconds - margin
	}

	public static int getYangtzeLevelButtonResetTimer(KApplication app) {
		// Uses the two-argument getInt, so no limits are passed; the default is 5.
		return app.getInt("YANGTZE_LEVELBUTTON_RESET_TIMER", 5);
	}

}
