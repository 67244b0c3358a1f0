/*
 * Builds the settings of one logged data channel from a configuration tree and keeps later edits
 * to them in range. The constructor reads a datatype code, then the channel's name and graph
 * names, and uses the code to pick a numeric range. It then loads decimal places plus value and
 * display limits, each defaulting to that range's bounds. Setters take text input, check it with
 * the range validator, convert it to Long or Double by datatype, and reject a min above its paired
 * max. The isDefault methods tell callers whether a value equals the range default it replaced.
 */
package com.zennotec.cp.impl.app.web.log;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigUtils;

import org.welnetra.services.wgui.validator.DoubleMinMaxValidator;
import org.welnetra.services.wgui.validator.LongMinMaxValidator;
import org.welnetra.services.wgui.validator.Validator;

public class LogChannel {

	/**
	 * Assigned only by initObjectsLong or initObjectsDouble, so it is null for datatype codes the
	 * switch does not list.
	 */
	private Validator validator;
	private String tooltip;
	/**
	 * Decides the number type in createObjectValue: codes 9 and 12 give Double, all others give
	 * Long.
	 */
	private byte dpType;

	private String name;
	
	private Object decPlaces;
	private Object decPlacesDefault;
	
	private Object valueMin;
	private Object valueMinDefault;
	private Object valueMax;
	private Object valueMaxDefault;
	private Object displayMin;
	private Object displayMinDefault;
	private Object displayMax;
	private Object displayMaxDefault;

	/**
	 * Read as a byte with default 1, then widened to int.
	 */
	private int graphCount;

	private String graph1Name;
	private String graph2Name;
	private String graph3Name;
	private String graph4Name;

	public LogChannel(ConfigNode root, int channelIndex) {
		init(root, channelIndex);
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public int getGraphCount() {
		return graphCount;
	}

	public String getGraph1Name() {
		return graph1Name;
	}

	public void setGraph1Name(String graph1Name) {
		this.graph1Name = graph1Name;
	}

	public String getGraph2Name() {
		return graph2Name;
	}

	public void setGraph2Name(String graph2Name) {
		this.graph2Name = graph2Name;
	}

	public String getGraph3Name() {
		return graph3Name;
	}

	public void setGraph3Name(String graph3Name) {
		this.graph3Name = graph3Name;
	}

	public String getGraph4Name() {
		return graph4Name;
	}

	public void setGraph4Name(String graph4Name) {
		this.graph4Name = graph4Name;
	}
	
	/**
	 * Accepts only a String (anything else fails the cast) and keeps 0 to 3, so "4" throws
	 * "Invalid range." and "x" throws NumberFormatException.
	 */
	public void setDecPlaces(Object decPlaces) throws Exception {
		byte value = Byte.parseByte((String) decPlaces);
		if (value < 0 || value > 3) {
			throw new Exception("Invalid range.");
		}
		this.decPlaces = new Byte(value);
	}

	/**
	 * Validates the raw text against the datatype range, converts it, then checks it against the
	 * current max; the field changes only if all three steps pass, e.g. with max 100, "150" is
	 * rejected.
	 */
	public void setValueMin(Object valueMin) throws Exception {
		validator.validate(valueMin);

		Object newValueMin = createObjectValue(valueMin);
		validateMinMax(newValueMin, this.valueMax);

		this.valueMin = newValueMin;
	}

	public void setValueMax(Object valueMax) throws Exception {
		validator.validate(valueMax);

		Object newValueMax = createObjectValue(valueMax);
		validateMinMax(this.valueMin, newValueMax);

		this.valueMax = newValueMax;
	}

	/**
	 * Display limits are checked against each other only, not against the value limits.
	 */
	public void setDisplayMin(Object displayMin) throws Exception {
		validator.validate(displayMin);

		Object newDisplayMin = createObjectValue(displayMin);
		validateMinMax(newDisplayMin, this.displayMax);

		this.displayMin = newDisplayMin;
	}

	public void setDisplayMax(Object displayMax) throws Exception {
		validator.validate(displayMax);

		Object newDisplayMax = createObjectValue(displayMax);
		validateMinMax(this.displayMin, newDisplayMax);

		this.displayMax = newDisplayMax;
	}

	public String getName() {
		return name;
	}

	public Object getDecPlaces() {
		return decPlaces;
	}

	public Object getValueMax() {
		return valueMax;
	}

	public Object getValueMin() {
		return valueMin;
	}

	public Object getDisplayMin() {
		return displayMin;
	}

	public Object getDisplayMax() {
		return displayMax;
	}
	
	public String getTooltip() {
		return tooltip;
	}
	
	/**
	 * Calls equals on the argument, so a null argument throws, and the boxed type must match the
	 * default: Long 5 never equals Double 5.0.
	 */
	public boolean isDefaultDecPlaces(Object decPlaces) {
		return decPlaces.equals(decPlacesDefault);
	}

	public boolean isDefaultValueMin(Object valueMin) {
		return valueMin.equals(valueMinDefault);
	}
	
	public boolean isDefaultValueMax(Object valueMax) {
		return valueMax.equals(valueMaxDefault);
	}

	public boolean isDefaultDisplayMin(Object displayMin) {
		return displayMin.equals(displayMinDefault);
	}
	
	public boolean isDefaultDisplayMax(Object displayMax) {
		return displayMax.equals(displayMaxDefault);
	}
	
	private void init(ConfigNode root, int channelIndex) {
		// For channel 0 the key is "$DP0_DATATYPE"; a missing property gives code 9.
		dpType = getConfigByteValue(root, new StringBuffer().append("$DP").
				append(channelIndex).append("_DATATYPE").toString(), (byte) 9);

		// Child names count from 1, so channel 0 reads "CHANNEL1"; a null child still works
		// because getConfigObjectValue then returns defaults.
		ConfigNode channelNode = root.getChild(new StringBuffer().append("CHANNEL").
				append(channelIndex + 1).toString());
		name = (String) getConfigObjectValue(channelNode, "CH_NAME", null);
		graphCount = getConfigByteValue(channelNode, "GRAPH_COUNT", (byte) 1);

		graph1Name = (String) getConfigObjectValue(channelNode, "GRAPH_NAME1", null);
		graph2Name = (String) getConfigObjectValue(channelNode, "GRAPH_NAME2", null);
		graph3Name = (String) getConfigObjectValue(channelNode, "GRAPH_NAME3", null);
		graph4Name = (String) getConfigObjectValue(channelNode, "GRAPH_NAME4", null);
		
		// the datatype code selects the value range of the channel
		switch (dpType) {
		// Each integer case passes its own bounds, e.g. case 7 allows -32768 to 32767, and case 11
		// needs long because 4294967295 exceeds int.
		case 4:
			long min = -128L;
			long max = 127L;

			initObjectsLong(root, channelIndex, min, max);
			break;
		case 7:
			min = -32768L;
			max = 32767L;

			initObjectsLong(root, channelIndex, min, max);
			break;
		case 10:
			min = Integer.MIN_VALUE;
			max = Integer.MAX_VALUE;

			initObjectsLong(root, channelIndex, min, max);
			break;
		case 8:
			min = 0L;
			max = 65535L;

			initObjectsLong(root, channelIndex, min, max);
			break;
		case 11:
			min = 0L;
			max = 4294967295L;

			initObjectsLong(root, channelIndex, min, max);
			break;
		// The value format (default 2) sets the upper bound: 1 gives 255, 2 gives 100, 3 gives
		// 360, and any other format leaves the range at 0 to 0.
		case 5:
			byte valueFormat = getConfigByteValue(root, new StringBuffer().append("$DP").
					append(channelIndex).append("_VALUE_FORMAT").toString(), (byte) 2);

			min = 0L;
			max = 0L;

			if (valueFormat == 1) {
				max = 255L;
			} else if (valueFormat == 2) {
				max = 100L;
			} else if (valueFormat == 3) {
				max = 360L;
			}
			initObjectsLong(root, channelIndex, min, max);
			break;
		case 12:
			// A symmetric floating range whose bound is the largest finite float value, held as a
			// double.
			double fmax = 3.4028234663852886E38;
			double fmin = -3.4028234663852886E38;

			initObjectsDouble(root, channelIndex, fmin, fmax);
			break;
		case 9:
			fmax = 670760.96;
			fmin = -671088.64;

			initObjectsDouble(root, channelIndex, fmin, fmax);
			break;
		// Only codes stored in config reach here, since a missing code defaults to 9; tooltip,
		// validator and all defaults then stay null.
		default:
			name = null;
			decPlaces = null;
			valueMin = null;
			valueMax = null;
			displayMin = null;
			displayMax = null;
		}
	}

	/**
	 * Strings are parsed by datatype, so "12.5" becomes Double 12.5 under code 9 but throws
	 * NumberFormatException under code 4; non-String values pass through unchanged.
	 */
	private Object createObjectValue(Object value) throws Exception {
		if (value instanceof String) {
			if ((dpType == 9) || (dpType == 12)) {
				return new Double(Double.parseDouble((String) value));
			} else {
				return new Long(Long.parseLong((String) value));
			}
		}
		return value;
	}

	private void initObjectsLong(ConfigNode root, int channelIndex, long min, long max) {
		validator = new LongMinMaxValidator(min, max);

		decPlacesDefault = new Byte((byte) 2);
		// The stored property must be a Byte, or the cast fails.
		decPlaces = (Byte) getConfigObjectValue(root, new StringBuffer().
				append("$DP").append(channelIndex).append("_DEC_PLACES").toString(), decPlacesDefault);

		valueMinDefault = new Long(min);
		// Any stored Number is normalised to Long, so an Integer 50 in config becomes Long 50 and
		// later equals checks against Long defaults work.
		valueMin = new Long(((Number) getConfigObjectValue(root, new StringBuffer().
				append("$DP").append(channelIndex).append("_VALUE_MIN").toString(), valueMinDefault)).
				longValue());
		valueMaxDefault = new Long(max);
		valueMax = new Long(((Number) getConfigObjectValue(root, new StringBuffer().
				append("$DP").append(channelIndex).append("_VALUE_MAX").toString(), valueMaxDefault)).
				longValue());

		displayMinDefault = new Long(min);
		displayMin = new Long(((Number) getConfigObjectValue(root, new StringBuffer().
				append("$DP").append(channelIndex).append("_DISPLAY_MIN").toString(), displayMinDefault)).
				longValue());
		displayMaxDefault = new Long(max);
		displayMax = new Long(((Number) getConfigObjectValue(root, new StringBuffer().
				append("$DP").append(channelIndex).append("_DISPLAY_MAX").toString(), displayMaxDefault)).
				longValue());

		// E.g. case 7 gives "[-32768..32767]".
		tooltip = new StringBuffer().append("[").append(min).append("..").append(max).append("]").toString();
	}

	private void initObjectsDouble (ConfigNode root, int channelIndex, double min, double max) {
		validator = new DoubleMinMaxValidator(min, max);

		decPlacesDefault = new Byte((byte) 2);
		decPlaces = (Byte) getConfigObjectValue(root, new StringBuffer().
				append("$DP").append(channelIndex).append("_DEC_PLACES").toString(), decPlacesDefault);

		valueMinDefault = new Double(min);
		// Unlike the long path, the stored value is cast directly, so it must already be a Double.
		valueMin = (Double) getConfigObjectValue(root, new StringBuffer().
				append("$DP").append(channelIndex).append("_VALUE_MIN").toString(), valueMinDefault);
		valueMaxDefault = new Double(max);
		valueMax = (Double) getConfigObjectValue(root, new StringBuffer().
				append("$DP").append(channelIndex).append("_VALUE_MAX").toString(), valueMaxDefault);

		displayMinDefault = new Double(min);
		displayMin = (Double) getConfigObjectValue(root, new StringBuffer().
				append("$DP").append(channelIndex).append("_DISPLAY_MIN").toString(), displayMinDefault);
		displayMaxDefault = new Double(max);
		displayMax = (Double) getConfigObjectValue(root, new StringBuffer().
				append("$DP").append(channelIndex).append("_DISPLAY_MAX").toString(), displayMaxDefault);

		// Doubles print via Double.toString, e.g. case 9 gives "[-671088.64..670760.96]".
		tooltip = new StringBuffer().append("[").append(min).append("..").append(max).append("]").toString();
	}

	private static Object getConfigObjectValue(ConfigNode configNode, String propety, Object defaultValue) {
		// The default goes through ConfigUtils.fromPool first, and whatever that returns is what
		// both fallback paths hand back.
		defaultValue = ConfigUtils.fromPool(defaultValue);

		if (configNode == null) {
			return defaultValue;
		}

		// A null property means absent and falls back to the default; any non-null value is
		// returned as stored, without type checks.
		Object value = configNode.getProperty(propety);

		if (value == null) {
			return defaultValue;
		}

		return value;
	}

	private static byte getConfigByteValue(ConfigNode configNode, String propety, byte defaultValue) {
		// The property must hold a Byte or be absent; another stored type fails the cast.
		Byte value = (Byte) getConfigObjectValue(configNode, propety, new Byte(defaultValue));

		return value.byteValue();
	}
	
	/**
	 * The type of min picks the comparison and max is cast to match; equal bounds pass, e.g. min
	 * 10 with max 5 throws but 5 and 5 is allowed.
	 */
	private void validateMinMax(Object min, Object max) throws Exception {
		if (min instanceof Double) {
			if (((Double) min).doubleValue() > ((Double) max).doubleValue()) {
				throw new Exception("Invalid range.");
			}
		} else {
			if (((Long) min).longValue() > ((Long) max).longValue()) {
				throw new Exception("Invalid range.");
			}
		}
	}

}
