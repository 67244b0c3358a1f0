package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.control.KControlFrameGUI;
import com.zennotec.cp.app.gui.control.KTextDisplay;
import com.zennotec.cp.app.gui.control.KValueDisplay;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.NumberUtils;
import com.zalnoren.mgui.PComponent;

/**
 * Generic format for a 1 to 3-area display.
 */
public class CFValueDisplay extends CFControlFrame implements KActionListener {

	/** Show each value as plain text. */
	private static final byte TEXT_DISPLAY = 1;

	/** Show the middle value as a gauge. */
	private static final byte GAUGE_DISPLAY = 2;

	/** Show the middle value as a wind display. */
	private static final byte WIND_DISPLAY = 3;

	/** Number of display areas. */
	private byte areas;

	/** Value for each of the display areas. */
	private Object[] values;

	/** The units text for each area. */
	private String[] units;

	/**
	 * The number of decimal places to use for the values (if numeric). 0 or
	 * greater
	 */
	private byte[] decimals;

	/** If the display values should use thousands separators. */
	private boolean[] thousands;

	/** Type of display. */
	private byte displayType;

	/** Number of areas if graphic. */
	private byte areasGFX = 1;

	/**
	 * Create a new instance of this class.
	 * 
	 * @param appType
	 *            the type of this app
	 * @param appId
	 *            the ID of this app
	 */
	public CFValueDisplay(String appType, int appId) {
		super(appType, appId);
	}

	/**
	 * Initialise the application.
	 */
	public void init() {
		super.init();
	}

	/**
	 * Create and return the GUI object to be displayed for this application.
	 * 
	 * @return the display component
	 */
	public PComponent createUIInstance() {
		setCurrentNode(root);

		// create the GUI
		displayType = getByte("DISPLAY_TYPE", TEXT_DISPLAY);
		KTextDisplay display;
		if (displayType == TEXT_DISPLAY) {
			// text display
			areas = getByte("DSP_AREAS", 1, 3, (byte) 1);
			if (isDebugOn()) {
				debug("text display with areas: " + areas);
			}
			display = new KTextDisplay(frameSize, areas);
		} else {
			// graphical display
			areasGFX = getByte("DSP_AREAS", 1, 2, (byte) 1);
			// Graphical displays always hold three values (min, current, max) whatever DSP_AREAS
			// says; areasGFX only decides whether min and max text are shown.
			areas = 3;
			if (isDebugOn()) {
				debug("gfx display with areas: " + areasGFX);
			}
			display = new KValueDisplay(frameSize, areas);
			if (displayType == GAUGE_DISPLAY) {
				((KValueDisplay) display).setType(1);
			} else {
				((KValueDisplay) display).setType(0);
			}
		}
		uiCrossRefs.addElement(display);
		applyGeneralParams(display);

		values = new Object[areas];
		units = new String[areas];
		decimals = new byte[areas];
		thousands = new boolean[areas];
		// load values into GUI
		ConfigNode node = root.getChildAt(0);
		setCurrentNode(node);
		if (displayType == TEXT_DISPLAY) {
			// Index i is zero based for data points and arrays, while a is one based for the AREAn
			// config keys; area 0 reads AREA1_UNIT but $DP0_DEC_PLACES.
			for (int i = 0, a = 1; i < areas; i++, a++) {
				values[i] = getDataPointValue(i, "");
				units[i] = getString("AREA" + a + "_UNIT", "");
				decimals[i] = getByte("$DP" + i + "_DEC_PLACES", 0, 3,
						(byte) 0);
				thousands[i] = getBoolean("AREA" + a + "_1000_SEP", false);
				updateGUI(i, display);
			}
		} else {
			// load basic values
			Number minValue = (Number) getObject("$DP1_DISPLAY_MIN", null);
			if (minValue == null) {
				minValue = (Number) getDataTypeMin(currentNode, 1, 5);
			}
			Number maxValue = (Number) getObject("$DP1_DISPLAY_MAX", null);
			if (maxValue == null) {
				maxValue = (Number) getDataTypeMax(currentNode, 1, 5);
			}
			values[0] = minValue;
			values[2] = maxValue;
			// Until data point 1 reports, the gauge shows the minimum, so setValue in updateGUI
			// gets a Number rather than null.
			values[1] = getDataPointValue(1, minValue);
			KValueDisplay valueDisplay = (KValueDisplay) display;
			// A zero maximum is taken as an unset data-type maximum, so the control keeps its own
			// range; a real range of, say, -10 to 0 is also skipped.
			if (((Number) values[2]).intValue() != 0) {
				// check for empty DTM maximum
				valueDisplay.setRange(((Number) values[0]).doubleValue(),
						((Number) values[2]).doubleValue());
			}

			// load areas
			String unit = getString("AREA2_UNIT", "");
			boolean thousandSep = getBoolean("AREA2_1000_SEP", false);
			byte decimalPlaces = getByte("$DP1_DEC_PLACES", 0, 3, (byte) 0);
			// All three graphical areas share the AREA2 unit, separator and the decimal places of
			// data point 1, so min, max and value format alike.
			for (int i = 0; i < 3; i++) {
				thousands[i] = thousandSep;
				decimals[i] = decimalPlaces;
				units[i] = unit;
				// The current value (index 1) is always written; min and max text are written only
				// when areasGFX is 2, so a one-area gauge leaves the side labels unset.
				if ((i == 1) || areasGFX == 2) {
					updateGUI(i, display);
				}
			}
		}

		return display;
	}

	/**
	 * Update the GUI using the data in this app.
	 * 
	 * @param area
	 *            the area to update
	 * @param control
	 *            the control to display
	 */
	private void updateGUI(int area, KTextDisplay control) {
		String valueStr;
		Object valueObj = values[area];
		if (valueObj instanceof Number) {
			valueStr = NumberUtils.toString((Number) valueObj,
					thousands[area], decimals[area]);
		} else {
			valueStr = String.valueOf(valueObj);
		}
		String text = valueStr + units[area];

		// With one area the single value goes in the centre; with two, area 1 goes right; with
		// three, left, centre and right are used.
		if (area == 0) {
			// left text
			if (areas > 1) {
				control.setLeftText(text);
			} else {
				control.setText(text);
			}
		} else if (area == 1) {
			// middle text
			if (areas == 3) {
				// middle text
				control.setText(text);
			} else {
				control.setRightText(text);
			}
		} else if (area == 2) {
			// right text
			control.setRightText(text);
		}
		// Only graphical displays are built as KValueDisplay, so the cast is valid only under this
		// check; the value must be a Number or the cast fails.
		if (area == 1 && displayType != TEXT_DISPLAY) {
			// update the value display
			KValueDisplay valueDisplay = (KValueDisplay) control;
			Number value = (Number) values[area];
			valueDisplay.setValue(value.doubleValue());
		}
	}

	/**
	 * Causes this application to stop.
	 */
	public void dispose() {
		super.dispose();
	}

	/**
	 * Handle a request from a data point.
	 * 
	 * @param dpId
	 *            the index of the data point that made this request
	 * @param data
	 *            the object passed in the request
	 */
	public void handleRequest(int dpId, Object data) {
		if (isDebugOn()) {
			debug("Handle request DP: " + dpId + "=" + data);
		}
		// get the display area
		int area = -1;
		// Text displays map data point n straight to area n and ignore ids at or above the area
		// count; graphical displays react only to data point 1, as min and max are fixed at
		// creation.
		if (displayType == TEXT_DISPLAY && dpId < areas) {
			// text
			area = dpId;
		} else if (displayType != TEXT_DISPLAY && dpId == 1) {
			// GFX
			area = 1;
		}
		if (area != -1) {
			try {
				values[area] = data;
				// Every registered control gets the new value; a failure in any of them is
				// reported through error and stops the remaining updates.
				for (int i = uiCrossRefs.size() - 1; i >= 0; i--) {
					KTextDisplay control = (KTextDisplay) uiCrossRefs
							.elementAt(i);
					updateGUI(area, control);
				}
			} catch (Exception e) {
				error(e);
			}
		}
	}

	public void longPress(KAction action) {
	}

	public void releasedLong(KAction action) {
	}

	public void releasedShort(KAction action) {
	}

	public void risingEdge(KAction action) {
	}

	/**
	 * Get the text from the display.
	 * 
	 * @param area
	 *            the required display area
	 * @param control
	 *            the control to retrieve the text from
	 * @return the text value for this display area or "" if not in use
	 */
	private String getAreaText(int area, KTextDisplay control) {
		// Mirrors the placement in updateGUI, so the text read back matches the slot each area was
		// written to; unused areas give "".
		if (area == 0) {
			if (areas > 1) {
				return control.getLeftText();
			}
			return control.getText();
		} else if (area == 1) {
			if (areas == 3) {
				return control.getText();
			} else if (areas == 2) {
				return control.getRightText();
			}
		} else if (area == 2) {
			if (areas == 3) {
				return control.getRightText();
			}
		}
		return "";
	}

	/**
	 * Create a state node representing the current state of this application.
	 * 
	 * @return the state of this app as a state node
	 */
	public StateNode getState() {
		// State is read from the first registered control, so createUIInstance must have run
		// before this is called.
		KTextDisplay control = (KTextDisplay) uiCrossRefs.elementAt(0);

		StateNode rootNode = new StateNode();
		rootNode.setName("CP-VALTXT");

		StateNode plainNode = new StateNode();
		rootNode.addChild(plainNode);
		plainNode.setProperty("@DS_HEADLINE_TEXT",
				((KControlFrameGUI) control).getHeadlineText());
		if (displayType == TEXT_DISPLAY) {
			// plain
			plainNode.setName("PLAIN");
			plainNode.setProperty("@DS_AREA1_TEXT", getAreaText(0, control));
			plainNode.setProperty("@DS_AREA2_TEXT", getAreaText(1, control));
			plainNode.setProperty("@DS_AREA3_TEXT", getAreaText(2, control));
		} else {
			// type specific
			plainNode.setName("GFX");
			plainNode.setProperty("@DS_AREA1_MIN_TEXT", getAreaText(0, control));
			plainNode.setProperty("@DS_AREA2_TEXT", getAreaText(1, control));
			plainNode.setProperty("@DS_AREA3_MAX_TEXT", getAreaText(2, control));
		}
		// data points
		StateNode dp = new StateNode();
		dp.setName("DATA_POINTS");
		plainNode.addChild(dp);
		// Data points 0 to 3 are scanned; graphical displays report only point 1, and text
		// displays skip points with no area, so a two-area display reports 0 and 1.
		for (int i = 0; i < 4; i++) {
			if (displayType == TEXT_DISPLAY || i == 1) {
				if (i == 1 && areas == 1) {
					// middle DP of 1-area display
				} else if (i == 2 && areas < 3) {
					// 3-areas if required
				} else {
					byte[] dpValue = getDataPointRawValue(i);
					// A data point with no raw value is left out of the state rather than stored
					// as empty.
					if (dpValue != null) {
						dp.setProperty("@DS_VALUE" + i, dpValue);
					}
				}
			}
		}
		return rootNode;
	}

}
