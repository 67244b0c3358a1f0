/*
 * Callback taking the index of a data point that is read externally.
 */
package com.zennotec.cp.app.rtc3.lib;

public interface ExternalReadListener {
    void onExternalRead(int dpInd);
}
