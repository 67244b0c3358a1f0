/*
 * Keeps the browser settings for one application instance: when configuration is initialised it
 * reads the proxy mode, home page and cache limit. In manual proxy mode it also reads host, port
 * and ignore list and copies them into JVM-wide http.* system properties, while every other mode
 * clears those properties. deleteApp clears them as well. The getters return fields filled by
 * configurationInitted, so they hold their field defaults until that method has run.
 */
package com.zennotec.cp.app.impl.browser;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.browser.InternetService;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;

/**
 * Browser service instance implementation.
 */
public class InternetServiceImpl extends ApplicationService implements
    InternetService {
  /**
   * Stored values of PROXY_MODE; isProxyEnabled is true only for PROXY_MODE_MANUAL.
   */
  private static final byte PROXY_MODE_DIRECT = 1;
  private static final byte PROXY_MODE_DETECT_LAN = 2;
  private static final byte PROXY_MODE_AUTOMATIC_URL = 3;
  private static final byte PROXY_MODE_MANUAL = 4;

  /**
   * The mode for proxy: 1=direct, 2=detect, 3=auto, 4=manual parameters.
   */
  private byte proxyMode = PROXY_MODE_DIRECT;

  /**
   * The proxy host.
   */
  private String proxyHost;

  /**
   * The proxy port.
   */
  private int proxyPort;

  /**
   * The proxy ingore list.
   */
  private String proxyIgnoreList;

  /**
   * The home page.
   */
  private String homePage;
  
  /**
   * The cache limit in percents.
   */
  private byte cacheLimitPercents;

  /**
   * Creates new Browser application instance.
   */
  protected InternetServiceImpl(String appName, int appId,
                         ApplicationFactory appFactory) {
    super(appName, appId, appFactory);
  }

  /**
   * Loads the persistent data of this application instance.
   */
  protected void configurationInitted() {
    super.configurationInitted();
    proxyMode = ((DefaultCPConfigurable) this).getByte("PROXY_MODE", PROXY_MODE_DIRECT, PROXY_MODE_MANUAL,
        PROXY_MODE_DIRECT);
    // fix case when Detect LAN or automatic mode are stored in configuration
    if (proxyMode == PROXY_MODE_DETECT_LAN || proxyMode == PROXY_MODE_AUTOMATIC_URL) {
       // Only the stored value is rewritten; proxyMode keeps the read value for this run, and
       // since it is not manual the else branch below still clears the proxy properties.
       saveConfigProperty(new String[] {"CP-INTERNET"}, "PROXY_MODE", new Byte(PROXY_MODE_DIRECT));
    }
    homePage = ((DefaultCPConfigurable) this).getString("HOMEPAGE", "about:blank");
    cacheLimitPercents = ((DefaultCPConfigurable) this).getByte("CACHE_SIZE", 0, 100, (byte) 100);
    if (proxyMode == PROXY_MODE_MANUAL) {
        proxyHost = ((DefaultCPConfigurable) this).getString("PROXY_HTTP", null);
        // Port falls back to 8080 when the property is not configured.
        proxyPort = ((DefaultCPConfigurable) this).getInt("PROXY_HTTP_PORT", 8080);
        proxyIgnoreList = ((DefaultCPConfigurable) this).getString("PROXY_HTTP_EX", null);
        // System properties are shared by the whole JVM, so these values reach every piece of code
        // in the process that reads them.
        System.setProperty("http.proxyEnable", "true");
        // System.setProperty throws NullPointerException on a null value, so host and ignore list
        // are set only when configured.
        if( proxyHost != null ) {
            System.setProperty("http.proxyHost", proxyHost);
        }
        // The port is always set, as a decimal string, even when it is the 8080 fallback.
        System.setProperty("http.proxyPort", proxyPort+"");
        if( proxyIgnoreList != null ) {
            System.setProperty("http.nonProxyHost", proxyIgnoreList);
        }
    } else {
        System.setProperty("http.proxyEnable", "false");
        System.getProperties().remove("http.proxyHost");
        System.getProperties().remove("http.proxyPort");
        System.getProperties().remove("http.nonProxyHost");
    }
  }

  public void deleteApp() {
      super.deleteApp();
      // Clears the same properties as the non-manual branch, so deleting the instance leaves no
      // proxy settings behind.
      System.setProperty("http.proxyEnable", "false");
      System.getProperties().remove("http.proxyHost");
      System.getProperties().remove("http.proxyPort");
      System.getProperties().remove("http.nonProxyHost");
  }
  
  public boolean isProxyEnabled() {
    return proxyMode == PROXY_MODE_MANUAL;
  }

  public String getHomepage() {
    return homePage;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public String getProxyIgnoreList() {
    return proxyIgnoreList;
  }
  
  public byte getCachLimit() {
    return cacheLimitPercents;
  }
  
  public void handleRequest(int dpId, Object data) {
  }

  public StateNode getState() {
    return null;
  }
  
}
