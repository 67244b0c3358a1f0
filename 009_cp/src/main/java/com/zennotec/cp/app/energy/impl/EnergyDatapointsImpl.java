package com.zennotec.cp.app.energy.impl;

import com.zennotec.cp.sys.energy.EnergyDatapoints;

/**
 * Energy datapoint wrapping Energy Datapoints -> KNX dataponts.
 *
 */
public class EnergyDatapointsImpl implements EnergyDatapoints {
    private final EnergyWrapper wrapper;
    /**
     * creates the datapoints implementation.
     * @param wrapper the energy wrapper
     */
    public EnergyDatapointsImpl(EnergyWrapper wrapper) {
        this.wrapper = wrapper;
    }


    /**
     * Gets the value of the given data-point. The returned data
     * type must be appropriate according to the properties of the
     * KNX data-point.
     *
     * @param dpId  The identifier of the data-point
     * @return data  the value of the data-point
     * @see EnergyDatapoints
     */
    public Object getDatapoint(int dpId) {
        // Range checks and value conversion for dpId are left to the application service.
        return wrapper.getDataPointValue(dpId);
    }


    /**
     * Sends the data to the given KNX data-point. The data
     * must be appropriate according to the properties of the KNX
     * data-point.
     *
     * @param dpId  The identifier of the data-point
     * @param data  the data that will be handled for the data-point.
     * @see EnergyDatapoints
     */
    public void sendDatapoint(int dpId, Object data) {
        wrapper.sendRequest(dpId, data);
    }

    /**
     * Sets the value of the KNX data-point and does not send the data
     * via KNX bus. The data
     * must be appropriate according to the properties of the KNX
     * data-point.
     *
     * @param dpId  The identifier of the data-point
     * @param data  the data that will be handled for the data-point.
     * @see EnergyDatapoints
     */
    public void setDatapoint(int dpId, Object data) {
        wrapper.setRequest(dpId, data);
    }
}
