/*
 * Callback for data point updates, given index, sender ID, condition and tag.
 */
package com.zennotec.cp.app.rtc3.lib;

public interface DPChangedListener {
    void DPUpdated(int dpInd, byte senderId, boolean condition, long pTag);
}
