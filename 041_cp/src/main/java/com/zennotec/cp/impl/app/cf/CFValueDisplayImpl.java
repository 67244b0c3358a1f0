package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFControlFrameListener;
import com.zennotec.cp.app.cf.CFValueDisplay;
import com.zennotec.cp.app.cf.CFValueDisplayListener;
import com.zennotec.cp.sys.config.ConfigNode;

/**
 * A <i>ControlFrame-ValueDisplay</i> impl class.
 * 
 */
public class CFValueDisplayImpl extends CFControlFrameImpl implements CFValueDisplay {

    /**
     * The type of dataPoint display: this is either linear (single data point) or range (3 data points).
     */
    private byte displayType;

    /**
     * The number of areas.
     */
    private byte areas;

    /**
     * The values for the areas.
     */
    private Object[] values;

    /**
     * Constructor.
     * 
     * @param appType the appType
     * @param appId the appId
     * @param factory the app factory which created this app
     */
    public CFValueDisplayImpl(String appType, int appId, ApplicationFactory factory) {
        super(appType, appId, factory);
    }

    /**
     * @see com.zennotec.cp.impl.app.cf.CFControlFrameImpl#extractConfigProperties()
     */
    protected void extractConfigProperties() {
        // Any display type other than 1 is treated as a range display with three areas; a missing
        // DISPLAY_TYPE defaults to the single-area linear display.
        this.displayType = getByte("DISPLAY_TYPE", (byte) 1);

        // depending on type, check how many dp's there are...
        if (this.displayType == 1) {
            this.areas = 1;
        } else {
            this.areas = 3;
        }

        // The array is sized to the area count, so a linear display holds one slot and a range
        // display holds three (index 0 = min, 1 = current, 2 = max).
        this.values = new Object[this.areas];

        // Only range displays have fixed bounds; they are read from the first config child node
        // and fill slots 0 and 2, leaving slot 1 for the live value.
        if (this.displayType != 1) {
            // XXX problem if first node is SystemNode (ie., clock control frame)?
            ConfigNode dp0node = root.getChildAt(0);

            // set defaults for min/max display
            Number min = (Number) getObject(dp0node, "$DP1_DISPLAY_MIN", null);
            // A configured display minimum takes precedence; otherwise the minimum of the data
            // point's data type is used.
            if (min == null) {
                min = (Number) ApplicationService.getDataTypeMin(dp0node, 1, 5);
            }

            Number max = (Number) getObject(dp0node, "$DP1_DISPLAY_MAX", null);
            // Same fallback as the minimum: without a configured maximum, the data type's maximum
            // becomes the upper bound.
            if (max == null) {
                max = (Number) ApplicationService.getDataTypeMax(dp0node, 1, 5);
            }

            this.values[0] = min;
            this.values[2] = max;
        }
    }

    /**
     * @see CFControlFrameImpl#getValuesFromDataPoints()
     */
    protected void getValuesFromDataPoints() {
        // set the defaults
        if (this.displayType == 1) {
            for (int i = 0; i < this.areas; i++) {
                // TODO use actual data type
                this.values[i] = this.getDataPointValue(i, "");
            }
        } else {
            // In a range display only the current value (slot 1) comes from a data point, and the
            // minimum in slot 0 is passed as its default.
            this.values[1] = getDataPointValue(1, this.values[0]);
        }
    }

    /**
     * @see com.zennotec.cp.impl.app.cf.CFControlFrameImpl#handleRequest0(int,java.lang.Object)
     */
    protected void handleRequest0(int dp, Object value) {
        int area = -1;

        // A linear display maps data point n straight to area n; a range display only reacts to
        // data point 1, because the bounds never change at runtime.
        if (this.displayType == 1 && dp < this.areas) {
            area = dp;
        } else if (this.displayType != 1 && dp == 1) {
            area = 1;
        }

        // Requests on data points that map to no area are dropped without notifying listeners.
        if (area != -1) {
            try {
                // Listener failures are logged rather than propagated, so one faulty listener does
                // not break request handling.
                this.fireValueUpdated(area, value);
            } catch (Exception e) {
                error(e);
            }
        }
    }

    /**
     * @see CFValueDisplay#getDisplayType()
     */
    public byte getDisplayType() {
        return this.displayType;
    }

    /**
     * @see CFValueDisplay#getAreas()
     */
    public byte getAreas() {
        return this.areas;
    }

    /**
     * @see CFValueDisplay#getValue(int)
     */
    public Object getValue(int area) {
        return this.values[area];
    }

    /**
     * Fires the <i>valueUpdated</i> event for all registered listeners.
     * 
     * @param area the area
     * @param value the value
     */
    private void fireValueUpdated(int area, Object value) {
        // The value is stored before listeners are notified, so a listener calling getValue sees
        // the new value.
        this.values[area] = value;

        // notify listeners that the value has changed
        if (this.listeners != null) {
            final int size = this.listeners.size();

            for (int i = 0; i < size; i++) {
                ((CFValueDisplayListener) this.listeners.get(i)).valueUpdated(this, area, value);
            }
        }
    }

    /**
     * @see CFControlFrameImpl#isListenerOk(CFControlFrameListener)
     */
    protected boolean isListenerOk(CFControlFrameListener listener) {
        return listener instanceof CFControlFrameListener;
    }

    /**
     * @see com.zennotec.cp.impl.app.cf.CFControlFrameImpl#getMaxDataPointsForState()
     */
    protected int getMaxDataPointsForState() {
        return 4;
    }

    /**
     * @see com.zennotec.cp.impl.app.cf.CFControlFrameImpl#needsDataPointForState(int)
     */
    protected boolean needsDataPointForState(int i) {
        // A range display needs only data point 1. A linear display with one area needs data point
        // 0 and, in this check, every index from 3 up.
        if (this.displayType == 1 || i == 1) {
            // linear display can use only the first data point
            // if there are only two areas, don't need the third data point either
            if ((i == 1 && this.areas == 1)
                || (i == 2 && this.areas < 3)) {
                // only if only one display area do we not need a feedback data point
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * @see com.zennotec.cp.impl.app.cf.CFControlFrameImpl#getEnabledFlag()
     */
    protected int getEnabledFlag() {
        // TODO implement
        return -1;
    }
}
