/*
 * Holds one wireless network's SSID, channel, encryption code and algorithm code, and renders them
 * as a readable line. Values are fixed at construction and only read afterwards.
 */
package com.zennotec.cp.sys.net;

public class WLAN {

    private String ssid;
    private int channel;
    private byte encryption;
    private byte alg;

    /**
     * Encryption codes run from 1 to 4, while the algorithm codes below start at 0.
     */
    public static final byte ENCRYPTION_OFF = 1;

    public static final byte ENCRYPTION_WEP = 2;

    public static final byte ENCRYPTION_WPA = 3;

    public static final byte ENCRYPTION_WPA2 = 4;

    public static final byte ALGORITHM_NONE = 0;

    public static final byte ALGORITHM_TKIP = 1;

    public static final byte ALGORITHM_AES = 2;

    /**
     * Arguments come in the order channel, encryption, ssid, alg, which differs from the field
     * order.
     */
    public WLAN(int channel, byte encryption, String ssid, byte alg) {
        this.channel = channel;
        this.encryption = encryption;
        this.ssid = ssid;
        this.alg = alg;
    }

    public String getSSID() {
        return ssid;
    }

    public int getChannel() {
        return channel;
    }

    public byte getEncryption() {
        return encryption;
    }

    public byte getAlgorithm() {
        return alg;
    }

    public String toString() {
        // Fifty is only the starting capacity; longer text makes the buffer grow.
        StringBuffer sb = new StringBuffer(50);
        sb.append("SSID: ").append(ssid);
        sb.append(" CH: ").append(channel);
        // An encryption value outside the four constants adds nothing after the channel.
        switch (encryption) {
        case ENCRYPTION_OFF:
            sb.append(" ENC: OPEN");
            break;
        case ENCRYPTION_WEP:
            sb.append(" ENC: WEP");
            break;
        case ENCRYPTION_WPA:
            // Any algorithm other than TKIP, including ALGORITHM_NONE, prints as AES. For example,
            // channel 6, WPA2 and AES with SSID "home" give "SSID: home CH: 6 ENC: WPA2 ALG: AES".
            if (alg == ALGORITHM_TKIP) {
                sb.append(" ENC: WPA ALG: TKIP");
            } else {
                sb.append(" ENC: WPA ALG: AES");
            }
            break;
        case ENCRYPTION_WPA2:

            if (alg == ALGORITHM_TKIP) {
                sb.append(" ENC: WPA2 ALG: TKIP");
            } else {
                sb.append(" ENC: WPA2 ALG: AES");
            }
            break;
        }
        return sb.toString();
    }
}
