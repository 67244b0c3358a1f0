/*
 * Collects the fields of one scanned wireless cell from text lines and turns them into a WLAN.
 * parseCellID extracts the id from a cell's header line, parseLine then applies each following
 * line by prefix, and toWlan validates the result, returning null for incomplete or non-Master
 * cells. Encryption is coded 1 off, 2 WEP, 3 WPA and 4 WPA2, and the cipher 0 none, 1 TKIP and 2
 * AES. Channel, encryption and alg all start at -1, meaning not yet seen.
 */
package com.zennotec.cp.impl.sys.net;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.net.WLAN;

public class Cell {

    protected String id;

    protected String ssid;
    protected int channel = -1;
    protected byte encryption = -1;
    protected byte alg = -1;
    protected String mode;

    protected String pass;

    /**
     * Debug level passed to every Logger check and call in this class.
     */
    static final int level = 9;

    public Cell(String id) {
        this.id = id;
    }

    /**
     * Returns the text between "Cell " and the first " - " after it, so "Cell 03 - Address: x"
     * gives "03". It returns null when either the prefix or the separator is missing.
     */
    static String parseCellID(String line) {
        if (!line.startsWith("Cell ")) {
            return null;
        }
        int st = "Cell ".length();
        int ind = line.indexOf(" - ", st);
        if (ind == -1) {
            return null;
        }
        return line.substring(st, ind);
    }

    /**
     * Applies one line to this cell by its prefix, so lines must arrive without leading
     * whitespace. It returns false only when a Channel, ESSID or Pairwise Ciphers value cannot be
     * parsed; unrecognised lines return true and change nothing.
     */
    public boolean parseLine(String line) {

        if (line.startsWith("Channel:")) {
            String t = line.substring("Channel:".length());
            try {
                channel = Integer.parseInt(t);
                if (Logger.isDebugOn(level)) {
                    Logger.debug(level, "line: " + line + "  Channel -> " + channel);
                }
                return true;
            } catch (NumberFormatException ne) {
                if (Logger.isDebugOn(level)) {
                    Logger.debug(level, "Failed to parse Channel: from '" + line + "'", ne);
                }

                return false;
            }
        }

        if (line.startsWith("ESSID:")) {
            String t = line.substring("ESSID:".length());

            if (Logger.isDebugOn(level)) {
                Logger.debug(level, "line: " + line + "  ESSID -> " + t);
            }

            // Requires quotes around at least one character: ESSID:"home" gives home, while an
            // empty quoted or an unquoted ESSID leaves ssid unchanged and returns false.
            if (t.length() > 2 && t.charAt(0) == '"' && t.charAt(t.length() - 1) == '"') {
                ssid = t.substring(1, t.length() - 1);
                return true;
            }

            if (Logger.isDebugOn(level)) {
                Logger.error(level, "Failed to parse ESSID: from '" + line + "'");
            }
            return false;
        }

        if (line.startsWith("Mode:")) {
            String t = line.substring("Mode:".length());

            if (Logger.isDebugOn(level)) {
                Logger.debug(level, "parsed Mode: " + line + " -> " + t + "");
            }

            mode = t;
            return true;
        }

        if (line.startsWith("IE: IEEE 802.11i")) {
            // WPA2 detected!
            if (Logger.isDebugOn(level)) {
                Logger.debug(level, "line: " + line + " -> [enc=WPA2]");
            }
            // Set regardless of what came before, and the WPA Version branch below never lowers it
            // to 3.
            encryption = 4; // WPA2
            return true;
        }

        if (line.startsWith("Encryption key:")) {
            String t = line.substring("Encryption key:".length());

            // Only "off", in any case, clears encryption; any other value counts as WEP. Because
            // this branch sets 2 unconditionally, an Encryption key line arriving after a WPA or
            // WPA2 line lowers the value again.
            if ("off".equalsIgnoreCase(t)) {
                if (Logger.isDebugOn(level)) {
                    Logger.debug(level, "Encryption key:Off -> [enc=OFF, alg=NONE]");
                }
                encryption = 1; // off
                alg = 0; // none
            } else {
                if (Logger.isDebugOn(level)) {
                    Logger.debug(level, "Encryption key:" + t + " -> [enc=WEP, alg=NONE]");
                }
                encryption = 2; // WEP
            }

            return true;
        }

        if (line.startsWith("IE: WPA Version ")) {

            if (encryption != 4) {
                if (Logger.isDebugOn(level)) {
                    Logger.debug(level, "line: " + line + " -> [enc=WPA]");
                }
                encryption = 3; // WPA
            }

            return true;
        }

        if (line.startsWith("Pairwise Ciphers (")) {

            if (encryption == 4 && alg != -1) {
                // keep the cipher already parsed for WPA2
                return true;
            }

            int ind = line.indexOf(") : ");
            // The ") : " separator must lie past the 18-character prefix. "Pairwise Ciphers (2) :
            // CCMP TKIP" has it at 19 and yields "CCMP TKIP", where CCMP is checked first, so alg
            // becomes AES. Without the separator the line is accepted but alg is untouched.
            if (ind > 17) {
                String t = line.substring(ind + ") : ".length(), line.length());
                String algs = t;

                if (algs.indexOf("CCMP") != -1) {
                    if (Logger.isDebugOn(level)) {
                        Logger.debug(level, "parsed: " + line + " -> [alg=AES]");
                    }
                    alg = 2; // AES
                } else if (algs.indexOf("TKIP") != -1) {
                    if (Logger.isDebugOn(level)) {
                        Logger.debug(level, "parsed: " + line + " -> [alg=TKIP]");
                    }
                    alg = 1; // TKIP
                } else {

                    if (Logger.isDebugOn(level)) {
                        Logger.error(level, "WARNING: 'Pairwise Ciphers' parsing failed! line: " + line + "");
                    }

                    return false;

                }
            }

            return true;
        }

        if (line.startsWith("Authentication Suites (")) {

            // Only the single-suite form is stored: "Authentication Suites (1) : PSK" sets pass to
            // "PSK". Other counts are accepted and ignored.
            if (line.startsWith("Authentication Suites (1) : ")) {
                pass = line.substring("Authentication Suites (1) : ".length());
                if (Logger.isDebugOn(level)) {
                    Logger.debug(level, "line: " + line + " -> [pass='" + pass + "']");
                }
            }

            return true;
        }

        return true;
    }

    /**
     * Builds a WLAN from the gathered fields. It returns null when ssid, channel, encryption or
     * alg is still unset, or when the mode is not exactly "Master".
     */
    public WLAN toWlan() {
        // WEP uses no separate algorithm
        if (encryption == 2) {
            // Forces alg to 0 for WEP so the unset check below passes even without a cipher line;
            // the field keeps this value afterwards.
            alg = 0;
        }

        if (ssid == null || channel < 0 || encryption < 0 || alg < 0) {
            Logger.error(level, "Ignoring partially parsed Cell(SSID:'" + ssid + "', ch:" + channel + ", enc:" + encryption + ", alg:" + alg + ")", null);
            return null;
        }

        if (!"Master".equals(mode)) {
            if (Logger.isDebugOn(level)) {
                Logger.debug(level, "Cell (" + getId() + ") -> ignored, mode: " + mode);
            }
            return null;
        }

        boolean valid = true;
        for (int i = 0; i < ssid.length(); i++) {
            char c = ssid.charAt(i);
            if (c < 0x20 || c > 0x7E) {
                // ssid contains invalid characters
                valid = false;
                break;
            }
        }

        if (!valid) {
            if (Logger.isDebugOn(level)) {
                Logger.debug(level, "Cell (" + getId() + ") -> ignored, SSID:'" + ssid + "' is invalid!");
            }
        }

        // WPA and WPA2 require AES or TKIP
        if (encryption == 3 || encryption == 4) {
            // Negative alg values were already rejected, so this throws only for alg 0. That
            // happens, for example, when an "Encryption key:off" line is followed by a WPA Version
            // line and no usable cipher line.
            if (alg != 2 && alg != 1) {
                throw new IllegalArgumentException("Cell " + getId() + " wpa(2) alg invalid: " + alg);
            }
        }

        WLAN w = new WLAN(channel, encryption, ssid, alg);

        if (Logger.isDebugOn(level)) {
            Logger.debug(level, "Cell (" + getId() + ") -> WLAN [" + w.toString() + "]");
        }
        return w;
    }

    public String getId() {
        return id;
    }

}
