package com.zennotec.cp.sys.energy;

/**
 * Datapoint values addressed by integer id. The value arguments accept a double, a Double or a
 * String that parses as a double.
 */
public interface EnergyDatapoints {

    /**
     * Returns the datapoint value previously set with the setter.
     *
     * @param id
     *            The datapoint id.
     *
     * @return The datapoint value previously set with the setter.
     */
    Object getDatapoint(int id);

    /**
     * Set the datapoint with the new value.
     *
     * @param id
     *            The datapoint id.
     *
     * @param value
     *            Must be a value of type double; or a String representing a double; or a Double object.
     */
    void setDatapoint(int id, Object value);

    /**
     * Send the datapoint with the new value.
     *
     * @param id
     *            The datapoint id.
     *
     * @param value
     *            Must be a value of type double; or a String representing a double; or a Double object.
     */
    void sendDatapoint(int id, Object value);

}
