/*
 * Declares topic and property names for peak-level events, plus controls for starting, stopping,
 * threshold and update period.
 */
package com.zennotec.cp.sys.snd;

public interface SoundMonitor {

    String EVENT_TOPIC = "com/zennotec/sound/peak";

    String PEAK_LEVEL_PROP = "level";

    String CONTEXT = "Context";

    public boolean startMonitoring();

    public boolean isMonitoring();

    public void stopMonitoring();

    public void setThreshold(int threshold);

    public void setUpdatePeriod(long period);
}
