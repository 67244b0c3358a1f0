/*
 * Keeps the system network settings in the configuration tree and mirrors them to a shell-style
 * key=value network file. On construction, when no tree exists yet, loadDefaults fills root with
 * built-in values if the file is absent, or translates the file's LAN_ and WLAN_ keys into the
 * tree's codes. When the configuration changes, configurationUpdated converts root back into file
 * keys, rewrites the file, stops the UPnP bundle and runs the update command named by a system
 * property. Both directions use the same codes: WLAN_LAN 1 none, 2 LAN, 3 WLAN; DHCP 1 static, 2
 * DHCP, 3 auto IP; WLAN_ENCRYPTION 1 open to 4 WPA2.
 */
package com.zennotec.cp.impl.sys.net;

import com.zennotec.cp.impl.sys.activator.Activator;
import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.utils.IPAddress;
import com.zennotec.cp.sys.utils.Netmask;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class NetworkConfiguration extends DefaultCPConfigurable {
  public static final String APP_TYPE = "CP-SYS-NET";
  public static final Integer APP_ID = new Integer(-1);

  /**
   * An unset property gives etc/sysconfig/network in the run folder; while that file does not
   * exist, loading falls back to defaults and updates are not written.
   */
  private static final String NET_FILE = System.getProperty("bje.cp.netfile", Activator.rootPath("/etc/sysconfig/network"));
  /**
   * Optional log setting copied into the written file as NETWORK_LOG; when the property is unset
   * the key is left out of the file.
   */
  private static final String NET_LOG = System.getProperty("bje.cp.netlog");
  /**
   * Single-element command array handed to the process runner; when the property is unset the
   * string is empty and no update command runs after the file is written.
   */
  private String[] NET_UPDATE = new String[]{System.getProperty("bje.cp.netupdate", "")};
  /**
   * Whether this file exists decides both reading it in loadDefaults and writing it in
   * configurationUpdated.
   */
  private File netFile = new File(NET_FILE);
  /**
   * Used only by stopUPNP to find the UPnP bundle.
   */
  private BundleContext bc;

  public NetworkConfiguration(BundleContext bc) {
    super(APP_TYPE, -1);
    this.bc = bc;
    // Defaults are built only when the superclass constructor left root null; otherwise the
    // existing tree is kept unchanged.
    if (root == null) {
      root = new ConfigNode();
      root.setName(APP_TYPE);
      loadDefaults();
    }
  }

  /**
   * Fills root either from built-in values or from the network file; keys not set here stay absent
   * and fall back to the defaults given in the later getProperty calls.
   */
  private void loadDefaults() {
    root.setProperty("WLAN_KEY", "key.txt");

    if (!netFile.exists()) {
      root.setProperty("DHCP", new Byte((byte) 1));
      byte[] addr = new byte[]{0, 0, 0, 0};
      try {
        addr = InetAddress.getLocalHost().getAddress();
      } catch (UnknownHostException e) {
        // ok
      }
      // Masks each byte with 0xFF because Java bytes are signed, so byte -64 prints as 192 rather
      // than -64.
      root.setProperty("IP_ADDR", (addr[0] & 0xFF) + "." + (addr[1] & 0xFF) + "." +
                          (addr[2] & 0xFF) + "." + (addr[3] & 0xFF));
      root.setProperty("SUBNETMASK", "255.255.0.0");
      root.setProperty("GATEWAY", "172.22.200.21");
      root.setProperty("PRIM_DNS", "172.22.200.4");
      root.setProperty("WLAN_LAN", new Byte((byte) 2));
    } else {
      // A read error is only logged, and props may then be empty or partly loaded; with both START
      // keys missing they default to "0" and the early return below applies.
      Properties props = new Properties();
      InputStream in = null;
      try {
        in = new FileInputStream(netFile);
        props.load(in);
      } catch (IOException e) {
        Logger.error(9, "Error while reading network configuration.", e);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (Exception e) {
          }
        }
      }

      for (Enumeration en = props.keys(); en.hasMoreElements(); ) {
        String key = (String) en.nextElement();
        String val = props.getProperty(key);
        if (val.length() > 1 && val.charAt(0) == '"') {
          val = val.substring(0, val.length() - 1);
        }
      }

      String slan = props.getProperty("LAN_START", "0").trim();
      String swlan = props.getProperty("WLAN_START", "0").trim();
      // If neither interface is enabled, as with an unreadable file, the tree is marked as no
      // network and the address keys stay unset.
      if (!slan.equals("1") && !swlan.equals("1")) {
        root.setProperty("WLAN_LAN", new Byte((byte) 1));
        return; // leave defaults for localhost
      }

      String sdns = props.getProperty("DNS");
      if (sdns != null) {
        sdns = sdns.trim();
        // Values shorter than three characters count as no DNS, since two quotes plus at least one
        // character are expected.
        if (sdns.length() < 3) {
          sdns = null;
        }
      }

      if (sdns != null) {
        sdns = sdns.substring(1, sdns.length() - 1);
        StringTokenizer stok = new StringTokenizer(sdns, " ");
        root.setProperty("PRIM_DNS", stok.nextToken());
        if (stok.hasMoreTokens()) {
          root.setProperty("SEC_DNS", stok.nextToken());
        }
      }

      // LAN takes precedence when both START flags are 1.
      if (slan.equals("1")) {
        root.setProperty("WLAN_LAN", new Byte((byte) 2));
        byte dhcp = 0;
        try {
          // A missing or non-numeric flag leaves dhcp at 0, which is read as static.
          dhcp = Byte.parseByte(props.getProperty("LAN_DHCP", "0").trim());
        } catch (Exception e) {
        }

        byte realDhcp = 0;
        // Maps the file flag plus DNS presence to the tree code: flag 0 gives 1 (static), flag set
        // with DNS gives 2, flag set without DNS gives 3 (auto IP). configurationUpdated writes
        // DNS only for codes other than 3, so this reading gets back the code that was written.
        if (dhcp == 0) { // no dhcp
          realDhcp = 1;
        } else if (sdns == null) { // auto ip
          realDhcp = 3;
        } else {
          realDhcp = 2; // dhcp
        }

        root.setProperty("DHCP", new Byte(realDhcp));
        // Trimmed file values are copied without checks; addresses are validated only when
        // writing.
        root.setProperty("IP_ADDR", props.getProperty("LAN_IP", "10.0.0.1").trim());
        root.setProperty("SUBNETMASK", props.getProperty("LAN_NETMASK", "255.255.0.0").trim());
        root.setProperty("GATEWAY", props.getProperty("LAN_GW", "").trim());
      } else if (swlan.equals("1")) {
        root.setProperty("WLAN_LAN", new Byte((byte) 3));
        byte dhcp = 0;
        try {
          dhcp = Byte.parseByte(props.getProperty("WLAN_DHCP", "0").trim());
        } catch (Exception e) {
        }

        byte realDhcp = 0;
        if (dhcp == 0) { // no dhcp
          realDhcp = 1;
        } else if (sdns == null) { // auto ip
          realDhcp = 3;
        } else {
          realDhcp = 2; // dhcp
        }

        root.setProperty("DHCP", new Byte(realDhcp));
        root.setProperty("IP_ADDR", props.getProperty("WLAN_IP", "10.0.0.1").trim());
        root.setProperty("SUBNETMASK", props.getProperty("WLAN_NETMASK", "255.255.0.0").trim());
        root.setProperty("GATEWAY", props.getProperty("WLAN_GW", "").trim());

        String ssid = props.getProperty("WLAN_ESSID", "").trim();
        ssid = removeQuotes(ssid);
        root.setProperty("WLAN_SSID", ssid);

        String alg = props.getProperty("WLAN_ENCTYPE", "TKIP").trim();
        // Any cipher other than TKIP maps to 2, which configurationUpdated writes back as AES.
        byte algB = alg.equals("TKIP") ? (byte) 1 : (byte) 2;

        String sauth = props.getProperty("WLAN_AUTH", "OPEN").trim();
        // Any auth value other than WEP, WPAPSK or WPA2PSK, including OPEN, maps to 1 (open) and
        // sets no key.
        if (sauth.equals("WEP")) {
          root.setProperty("WLAN_ENCRYPTION", new Byte((byte) 2));
          // The $-prefixed key holds the pre-shared key; setConfig keeps it when an incoming tree
          // leaves it out.
          root.setProperty("$WLAN_PSK", removeQuotes(props.getProperty("WLAN_PSK", "")).trim());
        } else if (sauth.equals("WPAPSK")) {
          root.setProperty("WLAN_ENCRYPTION", new Byte((byte) 3));
          root.setProperty("$WLAN_PSK", removeQuotes(props.getProperty("WLAN_PSK", "")).trim());
          root.setProperty("WLAN_ALG", new Byte(algB));
        } else if (sauth.equals("WPA2PSK")) {
          root.setProperty("WLAN_ENCRYPTION", new Byte((byte) 4));
          root.setProperty("$WLAN_PSK", removeQuotes(props.getProperty("WLAN_PSK", "")).trim());
          root.setProperty("WLAN_ALG", new Byte(algB));
        } else {
          root.setProperty("WLAN_ENCRYPTION", new Byte((byte) 1));
        }
      }
    }
  }

  /**
   * Strips at most one quote from each end, each end checked on its own: a leading quote followed
   * by abc gives abc.
   */
  private String removeQuotes(String in) {
    if (in.startsWith("\"")) {
      in = in.substring(1);
    }

    if (in.endsWith("\"")) {
      in = in.substring(0, in.length() - 1);
    }
    return in;
  }

  /**
   * Copies the stored pre-shared key into an incoming node that lacks one, so a tree sent without
   * the secret does not erase it; a null node is ignored entirely.
   */
  public void setConfig(ConfigNode node) {
    if (node != null) {
      if (node.getProperty("$WLAN_PSK") == null && root != null &&
              root.getProperty("$WLAN_PSK") != null) {
        node.setProperty("$WLAN_PSK", root.getProperty("$WLAN_PSK"));
      }
      super.setConfig(node);
    }
  }

  /**
   * Builds a fresh Properties from root without merging what the file held before, writes it over
   * the file and then runs the update command.
   */
  protected void configurationUpdated() {
    if (root.getProperty("WLAN_KEY") == null) {
      root.setProperty("WLAN_KEY", "key.txt");
    }

    // Without an existing file nothing is written or executed, matching the read side in
    // loadDefaults.
    if (!netFile.exists()) {
      return;
    }

    Properties props = new Properties();
    props.setProperty("HOSTNAME", "BJE-CP1");

    if (NET_LOG != null) {
      props.setProperty("NETWORK_LOG", NET_LOG); // if null use default log
    }

    // A missing DHCP code defaults to 3 (auto IP), which suppresses the DNS line.
    byte dhcp = ((Byte) getProperty("DHCP", new Byte((byte) 3))).byteValue();
    StringBuffer dns = new StringBuffer(20);
    if (dhcp != 3) { // not auto ip
      String dns1 = (String) getProperty("PRIM_DNS", "");
      String dns2 = (String) getProperty("SEC_DNS", "");
      if (dns1.length() != 0 || dns2.length() != 0) {
        dns.append('"');
      }

      if (dns1.length() != 0) {
        dns.append(dns1);
        if (dns2.length() != 0) {
          dns.append(' ');
        }
      }

      if (dns2.length() != 0) {
        dns.append(dns2);
      }

      if (dns1.length() != 0 || dns2.length() != 0) {
        dns.append('"');
      }

      if (dns.length() > 0) {
        props.put("DNS", dns.toString());
      }
    }

    // Only code 1 means static; codes 2 and 3 both write the DHCP flag as 1.
    byte netdhcp = dhcp == 1 ? (byte) 0 : (byte) 1; // 0 no dhcp | 1 dhcp

    // 1 = no network, 2 = LAN, 3 = WLAN
    byte net = ((Byte) getProperty("WLAN_LAN", new Byte((byte) 2))).byteValue();
    switch (net) {
      case 1:
        props.put("LAN_START", "0");
        props.put("WLAN_START", "0");
        break;
      case 2: // dhcp or static
        props.put("LAN_START", "1");
        props.put("WLAN_START", "0");
        props.put("LAN_DHCP", String.valueOf(netdhcp));

        if (netdhcp == 0) { // if static ip
          String ip = (String) getProperty("IP_ADDR", "10.0.0.1");
          String mask = (String) getProperty("SUBNETMASK", "255.255.0.0");
          String gw = (String) getProperty("GATEWAY", "");
          // Invalid static settings are replaced together by fixed fallback values, and an empty
          // gateway leaves LAN_GW out.
          if (!validateAddresses(ip, mask, gw)) {
            ip = "10.0.0.1";
            mask = "255.255.0.0";
            gw = "";
          }

          props.put("LAN_IP", ip);
          props.put("LAN_NETMASK", mask);
          if (gw.length() != 0) {
            props.put("LAN_GW", gw);
          }
        }
        break;
      case 3:
        props.put("WLAN_MODE", "managed");
        props.put("LAN_START", "0");
        props.put("WLAN_START", "1");
        props.put("WLAN_DHCP", String.valueOf(netdhcp));

        if (netdhcp == 0) { // if static ip
          String ip = (String) getProperty("IP_ADDR", "10.0.0.1");
          String mask = (String) getProperty("SUBNETMASK", "255.255.0.0");
          String gw = (String) getProperty("GATEWAY", "");
          // Same fallback as the LAN branch, applied to the WLAN keys.
          if (!validateAddresses(ip, mask, gw)) {
            ip = "10.0.0.1";
            mask = "255.255.0.0";
            gw = "";
          }

          props.put("WLAN_IP", ip);
          props.put("WLAN_NETMASK", mask);
          if (gw.length() != 0) {
            props.put("WLAN_GW", gw);
          }
        }

        // wlan config
        props.put("WLAN_ESSID", "\"" + escape((String) getProperty("WLAN_SSID", "")) + "\"");
        // 1 = open, 2 = WEP, 3 = WPA, 4 = WPA2
        byte auth = ((Byte) getProperty("WLAN_ENCRYPTION", new Byte((byte) 1))).byteValue();
        // Code 1 writes TKIP; any other value writes AES.
        byte alg = ((Byte) getProperty("WLAN_ALG", new Byte((byte) 1))).byteValue();
        String algS = (alg == 1) ? "TKIP" : "AES";

        String psk = "";
        switch (auth) {
          case 2:
            props.put("WLAN_AUTH", "WEP");
            props.put("WLAN_PSK", "\"" + (psk = escape((String) getProperty("$WLAN_PSK", ""))) + "\"");
            // An encrypted network with an empty key is written with WLAN_START 0, which
            // loadDefaults later reads back as no network.
            if (psk.length() == 0) {
              props.put("WLAN_START", "0");
            }
            break;
          case 3:
            props.put("WLAN_AUTH", "WPAPSK");
            props.put("WLAN_PSK", "\"" + (psk = escape((String)getProperty("$WLAN_PSK", ""))) + "\"");
            if (psk.length() == 0) {
              props.put("WLAN_START", "0");
            }
            props.put("WLAN_ENCTYPE", algS);
            break;
          case 4:
            props.put("WLAN_AUTH", "WPA2PSK");
            props.put("WLAN_PSK", "\"" + (psk = escape((String)getProperty("$WLAN_PSK", ""))) + "\"");
            if (psk.length() == 0) {
              props.put("WLAN_START", "0");
            }
            props.put("WLAN_ENCTYPE", algS);
            break;
          // Open networks (code 1) and unknown codes write no WLAN_AUTH and no key.
          default:
            break;
        }
        break;
      // An unknown WLAN_LAN code writes neither START key, so loadDefaults reads both as 0.
      default:
        break;
    }

    // writing properties
    FileOutputStream fos = null;
    try {
      // Truncates and rewrites the whole file; keys come out in Properties hash order, and values
      // are written raw rather than through Properties.store, so the quoting and escaping done
      // above is exactly what ends up in the file.
      fos = new FileOutputStream(netFile);
      // ISO-8859-1 matches the encoding Properties.load uses when the file is read back.
      BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(fos, "8859_1"));
      awriter.write("# Edited by CP #");
      awriter.newLine();
      awriter.write("# " + new Date().toString());
      awriter.newLine();
      for (Enumeration keys = props.keys(); keys.hasMoreElements(); ) {
        String key = (String) keys.nextElement();
        String value = (String) props.get(key);
        awriter.write(key + "=" + value);
        awriter.newLine();
      }
      awriter.close();
    } catch (IOException e) {
      // A write failure is logged, but the update command below still runs.
      if (fos != null) {
        try {
          fos.close();
        } catch (Exception e1) {
        }
      }
      Logger.error(9, "Error while saving network configuration.", e);
    }

    // execute net-update to apply to the system
    if (NET_UPDATE[0].length() > 0) {
      try {
        if (Logger.isDebugOn(9)) {
          Logger.debug(9, "Stopping upnp bundle.");
        }
        // UPnP is stopped before the network is changed and is not restarted here.
        stopUPNP();
        if (Logger.isDebugOn(9)) {
          Logger.debug(9, "Executing proc: " + NET_UPDATE[0]);
          // the pre-shared key is not written to the log
          Properties logged = (Properties) props.clone();
          // The key is masked on a clone, so the props already written are unchanged.
          if (logged.containsKey("WLAN_PSK")) {
            logged.put("WLAN_PSK", "***");
          }
          Logger.debug(9, "/etc/sysconfig/network = \n" + logged);
        }

        // Blocks until the command exits; the return code is only logged.
        MonitoredProcess proc = new TerminalMonitoredProcess(NET_UPDATE, null, 1000, false, null);
        int res = proc.waitFor();
        if (Logger.isDebugOn(9)) {
          Logger.debug(9, "Return code [" + res + "] for proc: " + NET_UPDATE[0]);
        }
      } catch (Throwable ex) {
        ex.printStackTrace();
        Logger.error(9, "Error while updating net.", ex);
      }
    }
  }

  /**
   * Characters that keep a special meaning inside a double-quoted shell-style value; escape
   * prefixes each of them with a backslash.
   */
  private static final char[] ESCAPED_CHARS = new char[]{'\\', '$', '"', '`'};

  /**
   * Returns the input unchanged when none of the characters occur; otherwise a"b$ becomes a\"b\$.
   */
  private String escape(String s) {
    boolean shouldEscape = false;
    for (int e = 0; e < ESCAPED_CHARS.length; e++) {
      if (s.indexOf(ESCAPED_CHARS[e]) != -1) {
        shouldEscape = true;
        break;
      }
    }

    if (!shouldEscape) {
      return s;
    }

    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      for (int e = 0; e < ESCAPED_CHARS.length; e++) {
        if (c == ESCAPED_CHARS[e]) { // prefix it with backslash
          sb.append('\\');
          break;
        }
      }
      sb.append(c);
    }

    return sb.toString();
  }

  /**
   * Reads root with a fallback; only null counts as missing, so a stored empty string is returned
   * as it is.
   */
  private Object getProperty(String key, Object def) {
    Object o = root.getProperty(key);
    if (o == null) {
      o = def;
    }
    return o;
  }

  /**
   * Returns true only if parsing and the checks throw nothing; any exception is logged and yields
   * false, which makes the caller write fixed fallback values.
   */
  private boolean validateAddresses(String ip, String mask, String gw) {
    try {
      IPAddress ipAddress = new IPAddress(ip);
      Netmask netmask = new Netmask(mask);
      // An empty gateway skips the gateway check against the address and mask.
      IPAddress gwAddress = gw.length() > 0 ? new IPAddress(gw) : null;

      netmask.validate();

      if (gwAddress != null) {
        netmask.validate(ipAddress, gwAddress);
      } else {
        ipAddress.matchesNetmask(netmask);
      }
      return true;
    } catch (Exception ex) {
      Logger.error(9, "Someone provided wrong network config. ip=" + ip
              + " mask=" + mask + " gw=" + gw, ex);
      return false;
    }
  }

  /**
   * Stops each installed bundle whose symbolic name matches the UPnP core bundle; a failed stop is
   * logged and the loop goes on.
   */
  private void stopUPNP() {
    Bundle[] bundles = bc.getBundles();
    for (int i = 0; i < bundles.length; i++) {
      if ("com.zalnoren.mbs.upnp.core".equals(bundles[i].getSymbolicName())) {
        try {
          bundles[i].stop();
        } catch (Exception e) {
          Logger.error(9, "Error while stopping upnp bundle.", e);
        }
      }
    }
  }

}
