package com.zennotec.cp.impl.app.mplayer2.util;

import com.zennotec.cp.impl.app.mplayer2.Logger;

import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * get proxy settings for url connections
 */
public class HttpProxy {

    /**
     * Debug logging for this class is also gated by Logger.isDebugOn().
     */
    public static boolean debug =
        Boolean.getBoolean("handler.http.proxy.debug");

    // caching for nonProxyHost parsed
    private static String ignoredHostsString;

    /**
     * Parsed form of ignoredHostsString; both are replaced together so the array always matches
     * the cached string.
     */
    private static String ignoredHostsArr[];

    public static boolean usingProxy(URL httpUrl) {
        boolean usingProxy = true;
        String proxyHost = getProxyHost();
        if (proxyHost == null || proxyHost.length() <= 0 ||
            checkForProxyIgnore(httpUrl.getHost())) {
            usingProxy = false;
        }

        if (usingProxy) {
            if (debug && Logger.isDebugOn()) {
                Logger.debug("using proxy " + proxyHost + ":"
                             + getProxyPort() + " for " + httpUrl);
            }
        } else {
            if (debug && Logger.isDebugOn()) {
                Logger.debug("NOT using proxy for " + httpUrl);
            }
        }
        return (usingProxy);
    }

    public static String getProxyHost() {
        String host = System.getProperty("http.proxyHost");
        // An empty host is treated the same as an unset one.
        if (host != null && host.length() == 0) {
            host = null;
        }
        if (host != null) {
            // http.proxyEnable defaults to true; only an explicit false turns the proxy off.
            Boolean bool = new Boolean(System.getProperty("http.proxyEnable",
                                                          "true"));
            boolean enabled = bool.booleanValue();
            if (!enabled) {
                // return null but preserve http.proxyHost value
                return null;
            }
        }
        return host;
    }

    public static int getProxyPort() {
        int port = 80;
        String portS = System.getProperty("http.proxyPort");
        if (portS != null) {
            // Integer.getInteger returns the default 80 when the value is not a valid number.
            port = Integer.getInteger("http.proxyPort", 80).intValue();
        }
        return port;
    }

    /**
     * use http.nonProxyHost system property
     * Check whether proxy should be ignored for the specified host.
     * by default (if the property is not set) localhost is not used
     * through the proxy.
     * <p>
     * incomming parameter is treated as a fully qualified host name
     * <p>
     * the ignore proxy property can have fully qualified host names
     * and wildcards:<br>
     * <code>*.some.site.example</code>, <code>*.com</code>, <code>15.*.*.*</code>
     * are some of the examples of valid nonProxyHosts
     * 
     * @param host - the fully qualified name
     * @return true if host is to be ignored for proxy
     */
    public static boolean checkForProxyIgnore(String host) {
        String ignoredHostsProp =
            System.getProperty("http.nonProxyHost", "127.0.0.1, localhost");

        if (debug && Logger.isDebugOn()) {
            Logger.debug("proxy ignoring hosts: " + ignoredHostsProp);
        }

        // Entries may be separated by comma, semicolon or bar.
        StringTokenizer tokens = new StringTokenizer(ignoredHostsProp, ",;|");
        boolean ignore = false;
        String ignoredHost;

        if (ignoredHostsProp.equals(ignoredHostsString)) {
            // already parsed from tokenizer
            if (debug && Logger.isDebugOn()) {
                Logger.debug("Proxy ignore list is same, do not parse again");
            }

            // Cached entries are already trimmed and lower-cased.
            for (int i = 0; !ignore && i < ignoredHostsArr.length; i++) {
                ignoredHost = ignoredHostsArr[i];
                ignore = isIgnoreHost(host, ignoredHost);
            }
        } else {
            if (debug && Logger.isDebugOn()) {
                Logger.debug("Proxy ignore list is changed, parse again " +
                             "and check for ignore");
            }

            Vector ignoredHostsList = new Vector();
            while (tokens.hasMoreTokens()) {
                ignoredHost = tokens.nextToken().trim()
                    .toLowerCase(); // ignore case
                ignoredHostsList.addElement(ignoredHost);

                // go ahead and check the ignore value
                ignore = ignore || isIgnoreHost(host, ignoredHost);
            }
            ignoredHostsArr = new String[ignoredHostsList.size()];
            ignoredHostsList.copyInto(ignoredHostsArr);
            ignoredHostsList.removeAllElements();

            ignoredHostsString =
                    ignoredHostsProp; // used for comparison next time
        }

        if (debug && Logger.isDebugOn()) {
            Logger.debug("Proxy Ignoring: " + ignore + " for host '" + host
                         + "'");
        }
        return ignore;
    }

    /**
     * Only the first '*' is treated as a wildcard. Example: "*.example" matches "a.example", with
     * the 8 chars after '*' compared against the end of the host.
     */
    public static boolean isIgnoreHost(String host, String ignoredHost) {
        if (ignoredHost.equalsIgnoreCase(host)) {
            return true;
        }

        int starIndex = ignoredHost.indexOf('*');

        if (starIndex != -1) {
            boolean match = true;

            if (starIndex > (0)) {
                // the substring before '*' should match
                match = host.regionMatches(true, 0, ignoredHost, 0,
                                           starIndex);
            }

            if (match) {
                // A negative start offset in regionMatches returns false, so hosts shorter than
                // the suffix never match.
                starIndex++;
                int len = ignoredHost.length() - starIndex;

                // now try matching the substring after '*'
                // match starting from the end, so start = length -
                // substringLength
                match = host.regionMatches(true, host.length() - len,
                                           ignoredHost, starIndex, len);
            }
            return match;
        } else {
            return false;
        }
    }

}
