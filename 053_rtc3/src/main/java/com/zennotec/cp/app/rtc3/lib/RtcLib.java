/*
 * Contract for a runtime of RIO_NO_DATA_POINTS data points: it is initialised from an int array,
 * values are read and written with a sender ID, each point's type and logic inversion can be
 * queried, and change and external-read listeners can be registered.
 */
package com.zennotec.cp.app.rtc3.lib;

public interface RtcLib {
    // Sender ID definition
    byte SENDER_ID_INTERNAL     = 0;
    byte SENDER_ID_KNX          = 1;
    byte SENDER_ID_GUI          = 2;
    byte SENDER_ID_INVALID      = -1;

    int RIO_NO_DATA_POINTS = 48;
    int RIO_INVALID_DATA_POINT  = -1;


    // Logic inversion definition
    int RIO_NORMAL = 0x00;
    int RIO_INVERSE = 0x01;


    void rtcInit(int[] param);
    void rtcDeinit();

    void rtcWriteDP(int dataPoint, int value, byte senderId);

    int rtcReadDP(int dataPoint);

    int rtcGetDPType(int dataPoint);

    boolean rtcGetDPLogicInverted(int dp);

    void addDPChangedListener(DPChangedListener listener);
    void addDPExtReadListener(ExternalReadListener listener);


}
