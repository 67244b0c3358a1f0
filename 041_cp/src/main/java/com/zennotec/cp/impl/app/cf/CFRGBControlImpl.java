/*
 * Keeps the state of an RGB plus white light control and mirrors it to numbered data points.
 * Public setters store a value, notify CFRGBControlListener instances and send requests for the
 * matching data points. Incoming data-point values arrive through handleRequest0, which calls
 * private overloads with updateListeners true, so state and listeners follow the device and most
 * outgoing requests are skipped. extractConfigProperties must run before the setters, since
 * controlType, whiteControl, onOffControl and the send flags decide which points are written.
 * getValuesFromDataPoints loads the on/off, RGB and white values from stored data-point values.
 */
package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.cf.CFControlFrameListener;
import com.zennotec.cp.app.cf.CFRGBControl;
import com.zennotec.cp.app.cf.CFRGBControlListener;
import com.zennotec.cp.sys.dpe.DPColor;

import java.util.StringTokenizer;

public class CFRGBControlImpl extends CFControlFrameImpl implements CFRGBControl {

	/**
	 * Data-point indices shared by sendRequest, getDataPointValue and the switch in
	 * handleRequest0; the three channel points and the combined DPColor point are written together
	 * so both forms agree.
	 */
	private static final int DP_RGB_ON = 0;
	private static final int DP_WHITE_ON = 1;
	private static final int DP_RED_CHANNEL = 2;
	private static final int DP_GREEN_CHANNEL = 3;
	private static final int DP_BLUE_CHANNEL = 4;
	private static final int DP_RGB_COLOR = 5;
	private static final int DP_WHITE_CHANNEL_COLD = 6;
	private static final int DP_WHITE_CHANNEL_TEMPERATURE = 7;
	private static final int DP_ENABLE = 8;

	/**
	 * Values of the RGB_WHITE_CONTROL property: separate warm and cold channel points, or one
	 * temperature point plus a brightness on the cold point.
	 */
	private static final int WHITE_CONTROL_SEPARATE_CHANNELS = 1;
	private static final int WHITE_CONTROL_COLOR_TEMPERATURE = 2;

	/**
	 * Values of RGB_ON_OFF_CONTROL; with NO_DPS the RGB on state is derived from the colour and is
	 * on when any channel is non-zero.
	 */
	private static final int ON_OFF_CONTROL_ONE_DP = 1;
	private static final int ON_OFF_CONTROL_SEPARATE_DPS = 2;
	private static final int ON_OFF_CONTROL_NO_DPS = 3;

	/**
	 * Read from RGB_CONTROL_TYPE with default 1; type 1 skips white handling in readWhiteColor and
	 * switchWhiteOnState, and type 2 treats the cold point as a plain brightness.
	 */
	private int controlType;
	private int whiteControl;
	private int onOffControl;
	private boolean sendWithOn;
	private boolean sendWithOff;

	private boolean isRGBOn;
	private boolean isWhiteOn;

	private int red;
	private int green;
	private int blue;
	private int whiteColorTemperature;
	private int whiteColorBrightness;
	/**
	 * Preset colour used by restorePreset and by switching on with sendWithOn; defaults to white
	 * (255, 255, 255).
	 */
	private int presetColorRed;
	private int presetColorGreen;
	private int presetColorBlue;

	public CFRGBControlImpl(String appType, int appId, ApplicationFactory factory) {
		super(appType, appId, factory);
	}

	public int getControlType() {
		return controlType;
	}

	public boolean hasSeparateControlForRGBAndWhite() {
		return onOffControl == ON_OFF_CONTROL_SEPARATE_DPS;
	}

	/**
	 * Packs the preset into an opaque ARGB int, e.g. (255, 128, 0) gives 0xFFFF8000.
	 */
	public int getPresetColor() {
		return getRGBColor(presetColorRed, presetColorGreen, presetColorBlue);
	}

	/**
	 * Unpacks only the low three bytes, so the alpha byte of the argument is ignored, then
	 * persists the preset under COLOR_PRESET where extractConfigProperties reads it back.
	 */
	public void overwritePreset(int newPresetColor) {
		int[] rgb = getRGB(newPresetColor);
		if (Logger.isDebugOn())
			Logger.debug(this, "overwrite preset: rgb (" + rgb[0] + ", " + rgb[1]
					+ ", " + rgb[2] + ")");
		presetColorRed = rgb[0];
		presetColorGreen = rgb[1];
		presetColorBlue = rgb[2];
		saveConfigProperty(new String[] {
				"CP-RGB"
		}, "COLOR_PRESET", new DPColor(presetColorRed, presetColorGreen, presetColorBlue));
	}

	/**
	 * Sends the preset without touching red, green, blue or isRGBOn; those fields follow only if
	 * the values come back through handleRequest0.
	 */
	public void restorePreset() {
		sendRequest(DP_RGB_ON, Boolean.TRUE);
		sendRequest(DP_RED_CHANNEL, new Integer(presetColorRed));
		sendRequest(DP_GREEN_CHANNEL, new Integer(presetColorGreen));
		sendRequest(DP_BLUE_CHANNEL, new Integer(presetColorBlue));
		sendRequest(DP_RGB_COLOR, new DPColor(presetColorRed, presetColorGreen, presetColorBlue));
	}

	public boolean isRGBOn() {
		return isRGBOn;
	}

	public void switchRGBOnState(boolean rgbOn) {
		if (Logger.isDebugOn())
			Logger.debug(this, "switch rgb on: " + rgbOn);
		switchRGBOnState(rgbOn, false);
	}

	/**
	 * updateListeners true means the value came from a data point via handleRequest0: state is
	 * stored and listeners fired, but no request is sent back. Listeners hear the requested state
	 * first and may be told again below when NO_DPS derives a different state from the colour.
	 */
	private void switchRGBOnState(boolean rgbOn, boolean updateListeners) {
		isRGBOn = rgbOn;
		fireRGBOnStateUpdated(rgbOn);
		if (rgbOn) {
			if (sendWithOn) {
				if (!updateListeners) {
					sendRequest(DP_RGB_ON, Boolean.TRUE);
					// Switching on with sendWithOn replaces the current colour with the preset,
					// assigning each channel field inline as it is sent.
					sendRequest(DP_RED_CHANNEL, new Integer(red = presetColorRed));
					sendRequest(DP_GREEN_CHANNEL, new Integer(green = presetColorGreen));
					sendRequest(DP_BLUE_CHANNEL, new Integer(blue = presetColorBlue));
					sendRequest(DP_RGB_COLOR, new DPColor(red, green, blue));
					if (onOffControl == ON_OFF_CONTROL_NO_DPS) {
						isRGBOn = red != 0 || green != 0 || blue != 0;
						fireRGBOnStateUpdated(isRGBOn);
					}
					fireColorUpdated(getRGBColor(red, green, blue));
				}
			} else {
				// Without sendWithOn and with the state taken from the colour, switching on while
				// the colour is (0, 0, 0) reverts the state to off; this also applies to incoming
				// values.
				if (onOffControl == ON_OFF_CONTROL_NO_DPS
						&& isColorBlack(getRGBColor(red, green, blue))) {
					isRGBOn = false;
					fireRGBOnStateUpdated(false);
				} else if (!updateListeners)
					sendRequest(DP_RGB_ON, Boolean.TRUE);
			}
		} else if (!rgbOn && sendWithOff) {
			// Switching off with sendWithOff zeroes the colour before the off request so the
			// channels go dark.
			if (!updateListeners) {
				red = 0;
				sendRequest(DP_RED_CHANNEL, new Integer(0));
				green = 0;
				sendRequest(DP_GREEN_CHANNEL, new Integer(0));
				blue = 0;
				sendRequest(DP_BLUE_CHANNEL, new Integer(0));
				sendRequest(DP_RGB_COLOR, new DPColor(0, 0, 0));
				sendRequest(DP_RGB_ON, Boolean.FALSE);
				fireColorUpdated(getRGBColor(0, 0, 0));
			}
		} else if (!updateListeners) {
			sendRequest(DP_RGB_ON, rgbOn ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	public boolean isWhiteOn() {
		return isWhiteOn;
	}

	public void switchWhiteOnState(boolean whiteOn) {
		if (Logger.isDebugOn())
			Logger.debug(this, "switch white on");
		switchWhiteOnState(whiteOn, false);
	}

	/**
	 * Sends the white on/off point; in NO_DPS mode with a control type other than 1 the white
	 * channels carry the on state too, so the stored temperature and brightness are sent when on
	 * and zeros when off.
	 */
	private void switchWhiteOnState(boolean whiteOn, boolean updateListeners) {
		isWhiteOn = whiteOn;
		fireWhiteOnStateUpdated(whiteOn);
		if (!updateListeners) {
			sendRequest(DP_WHITE_ON, whiteOn ? Boolean.TRUE : Boolean.FALSE);
			if (onOffControl == ON_OFF_CONTROL_NO_DPS && controlType != 1) {
				if (whiteOn) {
					sendRequest(DP_WHITE_CHANNEL_TEMPERATURE, new Integer(whiteColorTemperature));
					sendRequest(DP_WHITE_CHANNEL_COLD, new Integer(whiteColorBrightness));
				} else {
					sendRequest(DP_WHITE_CHANNEL_TEMPERATURE, new Integer(0));
					sendRequest(DP_WHITE_CHANNEL_COLD, new Integer(0));
				}
			}
		}
	}

	public int getRed() {
		return red;
	}

	public void setRed(int red) {
		if (Logger.isDebugOn())
			Logger.debug(this, "set red: " + red);
		setRed(red, false);
	}

	/**
	 * Same pattern for each channel setter: store, derive the on state in NO_DPS mode, fire the
	 * packed colour, then send. DP_RGB_COLOR is sent with the full colour regardless of
	 * updateListeners.
	 */
	private void setRed(int red, boolean updateListeners) {
		this.red = red;
		if (onOffControl == ON_OFF_CONTROL_NO_DPS) {
			isRGBOn = red != 0 || green != 0 || blue != 0;
			fireRGBOnStateUpdated(isRGBOn);
		}
		fireColorUpdated(getRGBColor(red, green, blue));
		if (!updateListeners)
			sendRequest(DP_RED_CHANNEL, new Integer(red));
		sendRequest(DP_RGB_COLOR, new DPColor(red, green, blue));
	}

	public int getGreen() {
		return green;
	}

	public void setGreen(int green) {
		if (Logger.isDebugOn())
			Logger.debug(this, "set green: " + green);
		setGreen(green, false);
	}

	private void setGreen(int green, boolean updateListeners) {
		this.green = green;
		if (onOffControl == ON_OFF_CONTROL_NO_DPS) {
			isRGBOn = red != 0 || green != 0 || blue != 0;
			fireRGBOnStateUpdated(isRGBOn);
		}
		fireColorUpdated(getRGBColor(red, green, blue));
		if (!updateListeners)
			sendRequest(DP_GREEN_CHANNEL, new Integer(green));
		sendRequest(DP_RGB_COLOR, new DPColor(red, green, blue));
	}

	public int getBlue() {
		return blue;
	}

	public void setBlue(int blue) {
		if (Logger.isDebugOn())
			Logger.debug(this, "set blue: " + blue);
		setBlue(blue, false);
	}

	private void setBlue(int blue, boolean updateListeners) {
		this.blue = blue;
		if (onOffControl == ON_OFF_CONTROL_NO_DPS) {
			isRGBOn = red != 0 || green != 0 || blue != 0;
			fireRGBOnStateUpdated(isRGBOn);
		}
		fireColorUpdated(getRGBColor(red, green, blue));
		if (!updateListeners)
			sendRequest(DP_BLUE_CHANNEL, new Integer(blue));
		sendRequest(DP_RGB_COLOR, new DPColor(red, green, blue));
	}

	public void setRGB(int red, int green, int blue) {
		if (Logger.isDebugOn())
			Logger.debug(this, "set rgb: " + red + ", " + green + ", " + blue);
		setRGB(red, green, blue, false);
	}

	/**
	 * Sets all three channels at once so listeners are fired once, not three times; sends the
	 * combined point first, then each channel.
	 */
	private void setRGB(int red, int green, int blue, boolean updateListeners) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		if (onOffControl == ON_OFF_CONTROL_NO_DPS) {
			isRGBOn = red != 0 || green != 0 || blue != 0;
			fireRGBOnStateUpdated(isRGBOn);
		}
		fireColorUpdated(getRGBColor(red, green, blue));
		if (!updateListeners) {
			sendRequest(DP_RGB_COLOR, new DPColor(red, green, blue));
			sendRequest(DP_RED_CHANNEL, new Integer(red));
			sendRequest(DP_GREEN_CHANNEL, new Integer(green));
			sendRequest(DP_BLUE_CHANNEL, new Integer(blue));
		}
	}

	public int getWhiteColorTemperature() {
		return whiteColorTemperature;
	}

	public void setWhiteColorTemperature(int whiteColorTemperature) {
		if (Logger.isDebugOn())
			Logger.debug(this, "set color temperature: " + whiteColorTemperature);
		setWhiteColorTemperature(whiteColorTemperature, false);
	}

	/**
	 * With separate channels an incoming value is the raw warm channel; it is paired with the
	 * stored cold point (default 1) to derive brightness and temperature. Example: warm 100 and
	 * cold 100 give brightness 200 and temperature 255 - round(127.5) = 127.
	 */
	private void setWhiteColorTemperature(int whiteColorTemperature, boolean updateListeners) {
		this.whiteColorTemperature = whiteColorTemperature;
		if (updateListeners) {
			if (whiteControl == WHITE_CONTROL_SEPARATE_CHANNELS) {
				int dpWCWT = whiteColorTemperature;
				int dpWCC = ((Number) getDataPointValue(DP_WHITE_CHANNEL_COLD, new Integer(1)))
						.intValue();
				fireWhiteColorBrightnessUpdated(whiteColorBrightness = getWhiteColorBrightness(
						dpWCWT, dpWCC));
				fireWhiteColorTemperatureUpdated(this.whiteColorTemperature = getWhiteColorTemperature(
						dpWCWT, dpWCC));
			} else {
				fireWhiteColorTemperatureUpdated(whiteColorTemperature);
			}
		} else {
			fireWhiteColorTemperatureUpdated(whiteColorTemperature);
			if (whiteControl == WHITE_CONTROL_COLOR_TEMPERATURE)
				sendRequest(DP_WHITE_CHANNEL_TEMPERATURE, new Integer(whiteColorTemperature));
			else if (whiteControl == WHITE_CONTROL_SEPARATE_CHANNELS) {
				// Converts temperature and brightness back to channel levels; e.g. temperature 255
				// and brightness 200 give warm 0 and cold 200.
				sendRequest(DP_WHITE_CHANNEL_TEMPERATURE, new Integer(getDPWCWT(
						whiteColorTemperature, whiteColorBrightness)));
				sendRequest(DP_WHITE_CHANNEL_COLD, new Integer(getDPWCC(whiteColorTemperature,
						whiteColorBrightness)));
			}
		}
	}

	public int getWhiteColorBrightness() {
		return whiteColorBrightness;
	}

	public void setWhiteColorBrightness(int whiteColorBrightness) {
		if (Logger.isDebugOn())
			Logger.debug(this, "set white color brightness: " + whiteColorBrightness);
		setWhiteColorBrightness(whiteColorBrightness, false);
	}

	private void setWhiteColorBrightness(int whiteColorBrightness, boolean updateListeners) {
		this.whiteColorBrightness = whiteColorBrightness;
		// Mirror of setWhiteColorTemperature: an incoming value is the raw cold channel, paired
		// with the stored warm point (default 1).
		if (updateListeners) {
			if (whiteControl == WHITE_CONTROL_SEPARATE_CHANNELS) {
				int dpWCWT = ((Number) getDataPointValue(DP_WHITE_CHANNEL_TEMPERATURE, new Integer(
						1))).intValue();
				int dpWCC = whiteColorBrightness;
				fireWhiteColorBrightnessUpdated(this.whiteColorBrightness = getWhiteColorBrightness(
						dpWCWT, dpWCC));
				fireWhiteColorTemperatureUpdated(whiteColorTemperature = getWhiteColorTemperature(
						dpWCWT, dpWCC));
			} else
				fireWhiteColorBrightnessUpdated(whiteColorBrightness);
		} else {
			fireWhiteColorBrightnessUpdated(whiteColorBrightness);
			// Control type 2 and temperature mode both carry brightness directly on the cold
			// point; only separate-channel mode splits it across both points.
			if (controlType == 2 || whiteControl == WHITE_CONTROL_COLOR_TEMPERATURE)
				sendRequest(DP_WHITE_CHANNEL_COLD, new Integer(whiteColorBrightness));
			else if (whiteControl == WHITE_CONTROL_SEPARATE_CHANNELS) {
				sendRequest(DP_WHITE_CHANNEL_TEMPERATURE, new Integer(getDPWCWT(
						whiteColorTemperature, whiteColorBrightness)));
				sendRequest(DP_WHITE_CHANNEL_COLD, new Integer(getDPWCC(whiteColorTemperature,
						whiteColorBrightness)));
			}
		}
	}

	/**
	 * whiteControl is read only for types 3 and 4, the send flags only when the type is not 4, and
	 * for types 1 and 4 SEPARATE_DPS falls back to NO_DPS.
	 */
	protected void extractConfigProperties() {
		controlType = getInt("RGB_CONTROL_TYPE", 1);
		if (controlType == 3 || controlType == 4)
			whiteControl = getInt("RGB_WHITE_CONTROL", WHITE_CONTROL_SEPARATE_CHANNELS);
		if (controlType != 4) {
			sendWithOn = getBoolean("RGB_SEND_WITH_ON", false);
			sendWithOff = getBoolean("RGB_SEND_WITH_OFF", false);
		}
		onOffControl = getInt("RGB_ON_OFF_CONTROL", ON_OFF_CONTROL_ONE_DP);
		if ((controlType == 1 || controlType == 4)
				&& onOffControl == ON_OFF_CONTROL_SEPARATE_DPS)
			onOffControl = ON_OFF_CONTROL_NO_DPS;
		Object presetColor = getObject("COLOR_PRESET", new DPColor(255, 255, 255));
		if (presetColor instanceof DPColor) {
			DPColor color = (DPColor) presetColor;
			presetColorRed = color.getRed();
			presetColorGreen = color.getGreen();
			presetColorBlue = color.getBlue();
		} else if (presetColor instanceof String) {
			// A string preset is parsed as "r,g,b" with spaces trimmed, e.g. "10, 20, 30"; a
			// non-numeric part resets all three to 255.
			StringTokenizer tokenizer = new StringTokenizer((String) presetColor, ",");
			try {
				presetColorRed = Integer.parseInt(tokenizer.nextToken().trim());
				presetColorGreen = Integer.parseInt(tokenizer.nextToken().trim());
				presetColorBlue = Integer.parseInt(tokenizer.nextToken().trim());
			} catch (NumberFormatException e) {
				Logger.error(this, "", e);
				presetColorRed = presetColorGreen = presetColorBlue = 255;
			}
		}
	}

	protected void getValuesFromDataPoints() {
		readOnOffState();
		readRGBColor();
		readWhiteColor();
	}

	/**
	 * Missing on/off points default to on.
	 */
	private void readOnOffState() {
		isRGBOn = ((Boolean) getDataPointValue(DP_RGB_ON, Boolean.TRUE)).booleanValue();
		isWhiteOn = ((Boolean) getDataPointValue(DP_WHITE_ON, Boolean.TRUE)).booleanValue();
	}

	/**
	 * Prefers the combined colour point; otherwise each channel point that is present overrides
	 * its field and missing ones keep the current value.
	 */
	private void readRGBColor() {
		DPColor value = (DPColor) getDataPointValue(DP_RGB_COLOR, null);
		if (value != null) {
			red = value.getRed();
			green = value.getGreen();
			blue = value.getBlue();
		} else {
			Number red = (Number) getDataPointValue(DP_RED_CHANNEL, null);
			if (red != null)
				this.red = red.intValue();
			Number green = (Number) getDataPointValue(DP_GREEN_CHANNEL, null);
			if (green != null)
				this.green = green.intValue();
			Number blue = (Number) getDataPointValue(DP_BLUE_CHANNEL, null);
			if (blue != null)
				this.blue = blue.intValue();
		}
	}

	/**
	 * Missing white points default to 1 each, which in separate-channel mode gives brightness 2
	 * and temperature 255 - round(127.5) = 127.
	 */
	private void readWhiteColor() {
		int dpWCWT = ((Number) getDataPointValue(DP_WHITE_CHANNEL_TEMPERATURE, new Integer(
				1))).intValue();
		int dpWCC = ((Number) getDataPointValue(DP_WHITE_CHANNEL_COLD, new Integer(1)))
				.intValue();
		if (controlType != 1) {
			if (controlType == 2)
				whiteColorBrightness = dpWCC;
			else if (whiteControl == WHITE_CONTROL_COLOR_TEMPERATURE) {
				whiteColorBrightness = dpWCC;
				whiteColorTemperature = dpWCWT;
			} else if (whiteControl == WHITE_CONTROL_SEPARATE_CHANNELS) {
				whiteColorBrightness = getWhiteColorBrightness(dpWCWT, dpWCC);
				whiteColorTemperature = getWhiteColorTemperature(dpWCWT, dpWCC);
			}
		}
	}

	/**
	 * Reports DP_ENABLE as the data point holding the enabled flag.
	 */
	protected int getEnabledFlag() {
		return DP_ENABLE;
	}

	/**
	 * No data point is required for state, matching the zero returned by getMaxDataPointsForState.
	 */
	protected boolean needsDataPointForState(int dpId) {
		return false;
	}

	protected int getMaxDataPointsForState() {
		return 0;
	}

	/**
	 * Accepts only CFRGBControlListener instances, the type each fire method casts listeners to.
	 */
	protected boolean isListenerOk(CFControlFrameListener listener) {
		return listener instanceof CFRGBControlListener;
	}

	/**
	 * Dispatches an incoming value to the matching private setter with updateListeners true; a
	 * value of the wrong type or any other index, including DP_ENABLE, throws
	 * IllegalArgumentException.
	 */
	protected void handleRequest0(int dpId, Object data) {
		if (Logger.isDebugOn())
			Logger.debug(this, "handle request: " + dpId + ":" + data);
		switch (dpId) {
			case DP_RGB_ON:
				if (data instanceof Boolean)
					switchRGBOnState(((Boolean) data).booleanValue(), true);
				else
					throw new IllegalArgumentException();
				break;
			case DP_WHITE_ON:
				if (data instanceof Boolean)
					switchWhiteOnState(((Boolean) data).booleanValue(), true);
				else
					throw new IllegalArgumentException();
				break;
			case DP_RED_CHANNEL:
				if (data instanceof Number)
					setRed(((Number) data).intValue(), true);
				else
					throw new IllegalArgumentException();
				break;
			case DP_GREEN_CHANNEL:
				if (data instanceof Number)
					setGreen(((Number) data).intValue(), true);
				else
					throw new IllegalArgumentException();
				break;
			case DP_BLUE_CHANNEL:
				if (data instanceof Number)
					setBlue(((Number) data).intValue(), true);
				else
					throw new IllegalArgumentException();
				break;
			case DP_RGB_COLOR:
				if (data instanceof DPColor) {
					DPColor color = (DPColor) data;
					setRGB(color.getRed(), color.getGreen(), color.getBlue(), true);
				} else
					throw new IllegalArgumentException();
				break;
			case DP_WHITE_CHANNEL_COLD:
				if (data instanceof Number)
					setWhiteColorBrightness(((Number) data).intValue(), true);
				else
					throw new IllegalArgumentException();
				break;
			case DP_WHITE_CHANNEL_TEMPERATURE:
				if (data instanceof Number)
					setWhiteColorTemperature(((Number) data).intValue(), true);
				else
					throw new IllegalArgumentException();
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Each fire method does nothing while listeners is null and reads the size once before
	 * iterating.
	 */
	protected final void fireRGBOnStateUpdated(boolean on) {
		if (listeners != null) {
			int size = listeners.size();
			for (int i = 0; i < size; i++)
				((CFRGBControlListener) listeners.get(i)).rgbOnStateChanged(on);
		}
	}

	protected final void fireWhiteOnStateUpdated(boolean on) {
		if (listeners != null) {
			int size = listeners.size();
			for (int i = 0; i < size; i++)
				((CFRGBControlListener) listeners.get(i)).whiteOnStateChanged(on);
		}
	}

	protected final void fireColorUpdated(int color) {
		if (listeners != null) {
			int size = listeners.size();
			for (int i = 0; i < size; i++)
				((CFRGBControlListener) listeners.get(i)).colorChanged(color);
		}
	}

	protected final void fireWhiteColorTemperatureUpdated(int whiteColorTemperature) {
		if (listeners != null) {
			int size = listeners.size();
			for (int i = 0; i < size; i++)
				((CFRGBControlListener) listeners.get(i)).whiteColorTemperatureChanged(whiteColorTemperature);
		}
	}

	protected final void fireWhiteColorBrightnessUpdated(int whiteColorBrightness) {
		if (listeners != null) {
			int size = listeners.size();
			for (int i = 0; i < size; i++)
				((CFRGBControlListener) listeners.get(i)).colorBrightnessChanged(whiteColorBrightness);
		}
	}

	/**
	 * Packs channels into an opaque ARGB int with alpha 0xff, so black is 0xff000000, the value
	 * isColorBlack compares against.
	 */
	private static int getRGBColor(int red, int green, int blue) {
		return 0xff000000 | (red << 16) | (green << 8) | blue;
	}

	private static int[] getRGB(int color) {
		return new int[] {
				(color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff
		};
	}

	private static boolean isColorBlack(int color) {
		return color == 0xff000000;
	}

	/**
	 * Temperature is 255 minus the warm share scaled to 255: warm 50 and cold 150 give 255 -
	 * round(63.75) = 191. If both are 0 the float division yields NaN, Math.round gives 0 and the
	 * result is 255.
	 */
	private static int getWhiteColorTemperature(int dpWCWT, int dpWCC) {
		return 255 - (Math.round(255f * dpWCWT / (dpWCWT + dpWCC)));
	}

	/**
	 * Brightness is the sum of both channel levels.
	 */
	private static int getWhiteColorBrightness(int dpWCWT, int dpWCC) {
		return dpWCWT + dpWCC;
	}

	/**
	 * Warm level is brightness scaled by (255 - temperature)/255: temperature 191 and brightness
	 * 200 give round(50.2) = 50.
	 */
	private static int getDPWCWT(int whiteColorTemperature, int whiteColorBrightness) {
		whiteColorTemperature = 255 - whiteColorTemperature;
		return Math.round(whiteColorBrightness * whiteColorTemperature / 255f);
	}

	/**
	 * After the two inversions the cold level is brightness scaled by temperature/255: temperature
	 * 191 and brightness 200 give round(149.8) = 150, so the pair round-trips to warm 50 and cold
	 * 150.
	 */
	private static int getDPWCC(int whiteColorTemperature, int whiteColorBrightness) {
		whiteColorTemperature = 255 - whiteColorTemperature;
		return Math.round(whiteColorBrightness * (255 - whiteColorTemperature) / 255f);
	}
}
