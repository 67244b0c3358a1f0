/*
 * Lists wireless networks by running a scan command and parsing its text output. scan splits the
 * bje.cp.wlanscan system property on spaces into a command, checks that the first output line is
 * the expected completion header, then groups the following lines into Cell objects, starting a
 * new one whenever Cell.parseCellID recognizes a header line. Each finished cell is converted with
 * toWlan and kept only if non-null. An unset property, a wrong header or any exception yields an
 * empty or partial array instead of an error; main prints one scan for manual use.
 */
package com.zennotec.cp.impl.sys.net;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.net.WLAN;
import com.zennotec.cp.sys.net.WLANScanner;
import com.zalnoren.util.process.MonitoredProcess;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class WLANScannerImpl implements WLANScanner {

  public WLANScannerImpl() {
  }

  public static void main(String[] args) {
    WLANScannerImpl sc = new WLANScannerImpl();
    WLAN[] wlans = sc.scan();
    System.out.println("----- Scanned WLANs ------");
    for (int i = 0; i < wlans.length; i++) {
      System.out.println(wlans[i]);
    }
  }

  public WLAN[] scan() {
    // Starts with room for one entry and grows by five at a time.
    Vector wlans = new Vector(1, 5);
    try {
      String command = System.getProperty("bje.cp.wlanscan");
      if (command == null) {
        return new WLAN[0];
      }

      // Plain space split, so no single argument can contain a space.
      StringTokenizer sTok = new StringTokenizer(command, " ");
      String[] cmd = new String[sTok.countTokens()];
      for (int i = 0; i < cmd.length; i++) {
        cmd[i] = sTok.nextToken();
      }

      MonitoredProcess mp = new MonitoredProcess(cmd, null, 1000, false, null);
      InputStream in = mp.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(in));

      String t = br.readLine();
      // The header must match exactly, including the spacing and the interface name.
      if (!"wlan0     Scan completed :".equals(t)) {
        Logger.error(9, "Wlan scan results are invalid! line: '" + t + "'");
        in.close();
        return new WLAN[0];
      }

      Cell cell = null;
      String cellID;
      while (true) {
        String line = br.readLine();
        if (line == null) {
          // End of stream
          if (cell != null) {
            WLAN wlan = cell.toWlan();
            if (wlan != null) {
              wlans.addElement(wlan);
            }
          }
          in.close();
          break;
        }
        line = line.trim();
        // Unknown IE lines are dropped before cell detection.
        if (line.startsWith("IE: Unknown")) {
          continue;
        }

        cellID = Cell.parseCellID(line);
        if (cellID != null) {
          // new cell found
          if (cell != null) {
            WLAN wlan = cell.toWlan();
            if (wlan != null) {
              wlans.addElement(wlan);
            }
          }
          cell = new Cell(cellID);
        }
        // The header line itself is also passed to the new cell.
        cell.parseLine(line);
      }
    } catch (Exception ex) {
      Logger.error(9, "Error while scannig for wlan.", ex);
    }

    WLAN[] res = new WLAN[wlans.size()];
    wlans.copyInto(res);
    return res;
  }
}
