/*
 * Exercises an RtcWrapper data-point runtime from the console: main builds two wrappers, registers
 * a TestLib printer on each, initialises both with one RtcParams config, then probes the type,
 * logic inversion and value of every data point. The static test methods fill the shared DP_TYPE,
 * DP_LOGIC and DP_VAL arrays, so each run overwrites the previous wrapper's results. testReadDP
 * needs testGetType to have run first because it sizes its loop from DP_TYPE. Each probe also
 * calls with -1 and RIO_NO_DATA_POINTS and reports to stderr if such an out-of-range call returns
 * instead of throwing.
 */
package com.zennotec.cp.app.rtc3.impl.lib;

import com.zennotec.cp.app.rtc3.lib.DPChangedListener;
import com.zennotec.cp.app.rtc3.lib.RtcLib;

public class TestLib implements DPChangedListener {
    private RtcWrapper rtc;
    private String name;

    /**
     * Registers itself on the wrapper while being constructed, so notifications start at once;
     * main does this before rtcInit, so updates raised during startup are printed too.
     */
    public TestLib(RtcWrapper rtc, String name) {
        this.rtc = rtc;
        this.name = name;
        rtc.addDPChangedListener(this);
    }

    @Override
    public void DPUpdated(int dpInd, byte senderId, boolean condition, long pTag) {
        // Only the index from the callback is used; the value shown is whatever the wrapper
        // returns when it is read back here.
        int val = rtc.rtcReadDP(dpInd);

        System.out.println("#####[" + name + "]##### DP changed:" + dpInd + ", val:" + val
                + " | "
                + rtc
        );
    }



    /**
     * Shared results with one slot per data point, written by the test methods and dumped by main.
     */
    static int[] DP_TYPE;
    static int[] DP_VAL;
    static int[] DP_LOGIC;

    public static void testGetType(RtcWrapper rtc) {
        // RIO_NO_DATA_POINTS	48
        System.out.println("[testGetType] Started...");
        DP_TYPE = new int[RtcLib.RIO_NO_DATA_POINTS] ;
        DP_TYPE[0] = RtcLib.RIO_INVALID_DATA_POINT;
        // If the call for an index throws, its slot keeps its earlier value: -1 for index 0, 0 for
        // every other index.
        for(int i=0; i<DP_TYPE.length;i++) {
            try {
                DP_TYPE[i] = rtc.rtcGetDPType(i);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        try {
            int t = rtc.rtcGetDPType(-1);
            System.err.println("[testGetType] Negative case failed: rtcGetDPType(0) -> " + t);
        } catch (Throwable t) {
            ;
        }
        try {
            int t = rtc.rtcGetDPType(RtcLib.RIO_NO_DATA_POINTS);
            System.err.println("[testGetType] Negative case failed: rtcGetDPType(RIO_NO_DATA_POINTS) -> " + t);
        } catch (Throwable t) {
            ;
        }
        System.out.println("[testGetType] DP_TYPE = " + dumpArr(DP_TYPE));
    }

    public static void testGetDPLogic(RtcWrapper rtc) {
        System.out.println("[testGetDPLogic] Started...");
        DP_LOGIC = new int[RtcLib.RIO_NO_DATA_POINTS] ;
        DP_LOGIC[0] = RtcLib.RIO_INVALID_DATA_POINT;

        for(int i=0; i<DP_LOGIC.length;i++) {
            try {
                // Stored as 1 for inverted logic and 0 for normal, so the result can be printed
                // with dumpArr.
                DP_LOGIC[i] = (rtc.rtcGetDPLogicInverted(i)) ? 1 : 0;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        try {
            boolean t = rtc.rtcGetDPLogicInverted(-1);
            System.err.println("[testGetDPLogic] Negative case failed: rtcGetDPLogicInverted(0) -> " + t);
        } catch (Throwable t) {
            ;
        }
        try {
            boolean t = rtc.rtcGetDPLogicInverted(RtcLib.RIO_NO_DATA_POINTS);
            System.err.println("[testGetDPLogic] Negative case failed: rtcGetDPLogicInverted(RIO_NO_DATA_POINTS) -> " + t);
        } catch (Throwable t) {
            ;
        }
        System.out.println("[testGetDPLogic] DP_LOGIC = " + dumpArr(DP_LOGIC));
    }

    public static void testReadDP(RtcWrapper rtc) {
        System.out.println("[testReadDP] Started...");
        DP_VAL = new int[RtcLib.RIO_NO_DATA_POINTS] ;
        DP_VAL[0] = RtcLib.RIO_INVALID_DATA_POINT;

        // Starts at 1, so slot 0 keeps -1; DP_TYPE must already be non-null here.
        for(int i=1; i<DP_TYPE.length;i++) {
            try {
                int dp = Integer.MIN_VALUE;
                DP_VAL[i] = rtc.rtcReadDP(i);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        try {
            int t = rtc.rtcReadDP(-1);
            System.err.println("[rtcReadDP] Negative case failed: rtcReadDP(0) -> " + t);
        } catch (Throwable t) {
            ;
        }
        try {
            int t = rtc.rtcReadDP(RtcLib.RIO_NO_DATA_POINTS);
            System.err.println("[rtcReadDP] Negative case failed: rtcReadDP(RIO_NO_DATA_POINTS) -> " + t);
        } catch (Throwable t) {
            ;
        }
        System.out.println("[rtcReadDP] DP_VAL = " + dumpArr(DP_VAL));
    }

    public static String dumpArr(int[] arr) {
        return dumpArr(0,arr);
    }

    /**
     * Example: dumpArr(1, {-1, 3, 5}) gives "[3, 5]"; a null array, or an ofs at or past the end,
     * gives "[]".
     */
    public static String dumpArr(int ofs, int[] arr) {
        String s = "[";
        for(int i=ofs;arr!=null && i<arr.length;i++) {
            s+=arr[i];
            if (i<(arr.length-1)) {
                s+=", ";
            }
        }
        s+="]";
        return s;
    }

    public static void main(String[] args) throws Exception {
        final RtcParams params = new RtcParams();

        RtcWrapper rtc = new RtcWrapper(null);
        new TestLib(rtc, "Rtc1");
        RtcWrapper rtc2 = new RtcWrapper(null);
        new TestLib(rtc2, "Rtc2");


        rtc.rtcInit( params.getConfig());
        rtc2.rtcInit( params.getConfig());

        // Waits 1.5 s after both inits before the probes begin.
        Thread.sleep(1500);

        testGetType(rtc);
        testGetDPLogic(rtc);
        testReadDP(rtc2);

        // These calls overwrite the arrays filled for rtc, so the dumps below show rtc2's results.
        testGetType(rtc2);
        testGetDPLogic(rtc2);
        testReadDP(rtc2);


        rtc.rtcDeinit();
        rtc2.rtcDeinit();

        // Offset 1 leaves out slot 0.
        System.out.println("[---] DP_TYPE  = " + dumpArr(1, DP_TYPE));
        System.out.println("[---] DP_LOGIC = " + dumpArr(1, DP_LOGIC));
        System.out.println("[---] DP_VAL   = " + dumpArr(1, DP_VAL));


        for(int i=0;i<-10;i++) {
            try {
                System.out.println("### RTC Test ireration: " + i);

                // Each pass initialises rtc, holds it for 1000 s, then deinitialises it and pauses
                // for one second.
                rtc.rtcInit( params.getConfig());

                Thread.sleep(1000000);

                rtc.rtcDeinit();

                Thread.sleep(1000);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }


}
