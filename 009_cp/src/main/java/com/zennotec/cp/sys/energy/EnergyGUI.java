package com.zennotec.cp.sys.energy;

/**
 * The EnergyGUI can be access to get the interface to the energy application. This service
 * provides access to control the energy application by program.
 */
public interface EnergyGUI {

    /**
     * returns the Type of the currently visible energy form.
     * 
     * @return a one of the following values: ENERGY_FORM_ELECTRICITY ENERGY_FORM_CAR ENERGY_FORM_REFLUX
     *         ENERGY_FORM_GAS ENERGY_FORM_WATER_COLD ENERGY_FORM_WATER_WARM ENERGY_FORM_HEATING_OIL
     *         ENERGY_FORM_DISTRICT_HEATING
     */
    int getCurrentEnergyFormType();

    /**
     * returns the currently visible energy form.
     * 
     * @return a string with the energy form values. the values can be: "ENERGY_FORM_ELECTRICITY" "ENERGY_FORM_CAR"
     *         "ENERGY_FORM_REFLUX" "ENERGY_FORM_GAS" "ENERGY_FORM_WATER_COLD" "ENERGY_FORM_WATER_WARM"
     *         "ENERGY_FORM_HEATING_OIL" "ENERGY_FORM_DISTRICT_HEATING"
     */
    String getCurrentEnergyFormName();

    /**
     * returns the currently visible observation period
     * 
     * @return a value between 1 and 4
     */
    int getCurrentObservationPeriod();

    /**
     * Tariff strings displayed in the consumption page. The values will be saved and restored.
     * 
     * @param lineText
     *            the line text The text shown for the first row. Pass null, if you want to clear the text.
     * @param connectionText
     *            the connection fee value This can be the same text as for the lineText.
     * @param energyForm
     *            the energyForm this tariff string is intended for
     */
    void setTariff(String lineText, String connectionText, int energyForm);

    /**
     * Values displayed in the statistics page. The values will be saved and restored. The first label and value row. To
     * clear all the labels on this row, set both ("","").
     * <p>
     * If the same row labels are already used, the previously set values will be cleared.. The consumption or total
     * counts will appear at the second row of the actual bar unter the bar graph.
     * 
     * @param value
     *            the consumption or total count This value will be the displayed value.
     * @param unit
     *            the units of the given values.
     */
    void setActualValues(String value, String unit);

    /**
     * Values displayed in the statistics page. The values will be saved and restored. The first label and value row. To
     * clear all the labels on this row, set both ("","").
     * <p>
     * If the same row labels are already used, the previously set values will be cleared.. The consumption or total
     * counts will appear at the second row of the actual bar unter the bar graph.
     * 
     * @param value
     *            The absolute consumption or total count for the last statistics period..
     * 
     * @param unit
     *            The units of the given values.
     */
    void setTotalValues(String value, String unit);

    /**
     * Values displayed in the statistics page. The values will be saved and restored. The first label and value row. To
     * clear all the labels on this row, set both ("","").
     * <p>
     * If the same row labels are already used, the previously set values will be cleared.. The consumption or total
     * counts will appear at the second row of the actual bar unter the bar graph.
     * 
     * @param name
     *            The statistics name itself (performance, etc)
     * @param value
     *            The absolute consumption or total count for the last statistics period..
     */
    void setStatisticsActual(String name, String value);

    /**
     * Values displayed in the statistics page. The values will be saved and restored. The first label and value row. To
     * clear all the labels on this row, set both ("","").
     * <p>
     * If the same row labels are already used, the previously set values will be cleared.. The consumption or total
     * counts will appear at the second row of the actual bar unter the bar graph.
     * 
     * @param period
     *            The statistics period: 1:Day, 2: Week, 3: Month, 4: Year
     * @param name
     *            The statistics name itself (performance, etc)
     * @param value
     *            The absolute consumption or total count for the last statistics period..
     */
    void setStatisticsPreviousTotal(String period, String name, String value);

    /**
     * Values displayed in the statistics page. The values will be saved and restored. The first label and value row. To
     * clear all the labels on this row, set both ("","").
     * <p>
     * If the same row labels are already used, the previously set values will be cleared.. The consumption or total
     * counts will appear at the second row of the actual bar unter the bar graph.
     * 
     * @param period
     *            The statistics period: 1:Day, 2: Week, 3: Month, 4: Year
     * @param name
     *            The statistics name itself (performance, etc)
     * @param value
     *            The absolute consumption or total count for the last statistics period..
     */
    void setStatisticsPreviousRelative(String period, String name, String value);

    /**
     * Values displayed in the statistics page. The values will be saved and restored. The first label and value row. To
     * clear all the labels on this row, set both ("","").
     * <p>
     * If the same row labels are already used, the previously set values will be cleared.. The consumption or total
     * counts will appear at the second row of the actual bar unter the bar graph.
     * 
     * @param name
     *            The statistics name itself (performance, etc)
     * @param value
     *            The absolute consumption or total count for the last statistics period..
     */
    void setStatisticsSetpointTotal(String name, String value);

    /**
     * Values displayed in the statistics page. The values will be saved and restored. The first label and value row. To
     * clear all the labels on this row, set both ("","").
     * <p>
     * If the same row labels are already used, the previously set values will be cleared.. The consumption or total
     * counts will appear at the second row of the actual bar unter the bar graph.
     * 
     * @param name
     *            The statistics name itself (performance, etc)
     * @param value
     *            the statistics themselves
     */
    void setStatisticsSetpointRelative(String name, String value);

    /**
     * Displays the consumption with a bar graph in the statistics page. It will be saved and restored from.
     * 
     * @param values
     *            the consumption increased values. The bars will be drawn with these values. The minimum visible value
     *            is 0. An array with the length: 0 clears the graphs. The actual (or latest) will be the last array
     *            element. The length of the graph must be less than 30.
     */
    void setStatisticsGraphValues(double[] values);

}
