/*
 * Limits how often VoIP is launched by keeping the tick times of the last five launches, oldest at
 * index 0, with -1 marking a free slot.
 */
package com.zennotec.cp.sys.impl.pac;

import com.zalnoren.util.time.Time;

public class VoipDog {
    private final long[] last5Startups;
    private final long minRestartPeriod;

    VoipDog(long minRestartPeriod) {
        this.minRestartPeriod = minRestartPeriod;
        this.last5Startups = new long[] { -1, -1, -1, -1, -1 };
    }


    public void reset() {
        for (int i = 0; i < last5Startups.length; i++) {
            last5Startups[i] = -1;
        }
    }


    public void voipLaunched() {
        // first time slot available in the running buffer
        for (int i = 0; i < last5Startups.length; i++) {
            // Takes the first free slot. Once all five slots are used, the loop below drops the
            // oldest entry and appends the newest at the end.
            if (last5Startups[i] == -1) {
                last5Startups[i] = Time.getTick();
                return;
            }
        }

        // shift the  running buffer
        for (int i = 0; i < last5Startups.length - 1; i++) {
            last5Startups[i] = last5Startups[i + 1];
        }

        last5Startups[last5Startups.length - 1] = Time.getTick();
    }


    public boolean canLaunchVoip() {
        boolean canRestart = false;
        for (int t = 0; t < last5Startups.length; t++) {
            if (last5Startups[t] == -1) {
                canRestart = true;
                break;
            }
        }

        // With all five slots full, a launch is allowed only if the oldest entry is more than
        // minRestartPeriod old. With a period of 100 and launches at ticks 10 to 50, tick 110
        // gives exactly 100 and is refused, while tick 111 is allowed.
        return canRestart ? true : (Time.getTick() - last5Startups[0]) > minRestartPeriod;
    }

}
