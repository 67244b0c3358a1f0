/*
 * Callbacks for energy GUI events: window showing or closing, page switches, and energy form or
 * observation period changes.
 */
package com.zennotec.cp.sys.energy;

public interface EnergyGUIListener {

    void applicationGUIShowing();

    void applicationGUIClosing();

    void pageConsumptionShowing();

    void pageStatisticsShowing();

    void energyFormChanged(String energyForm, int energyFormType, String pageName);

    void observationPeriodChanged(int observationPeriod);

}
