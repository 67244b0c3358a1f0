package com.zennotec.cp.app.radiotv;

import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class HttpProxy {
	public static boolean debug = Boolean
			.getBoolean("handler.http.proxy.debug");

	private static String ignoredHostsString = null;
	private static String[] ignoredHostsArr = null;

	/**
	 * checks whether we need to use proxy for specified host
	 */
	public static boolean usingProxy(URL httpUrl) {
		boolean usingProxy = false;
		String proxy = getProxyHost();
		usingProxy = (proxy != null && proxy.length() > 0);
		if (usingProxy) {
			if (checkForProxyIgnore(httpUrl.getHost())) {
				usingProxy = false;
			}
		}

		if (usingProxy) {
			if (debug) {
				System.out
						.println("using proxy " + proxy + ":" + getProxyPort()
								+ " for " + httpUrl);
			}
		} else {
			if (debug) {
				System.out.println("NOT using proxy for " + httpUrl);
			}
		}
		return usingProxy;
	}

	/**
	 * gets the proxy host
	 */
	public static String getProxyHost() {
		String host = System.getProperty("http.proxyHost");
		if (host != null && host.length() == 0) {
			host = null;
		}

		if (host != null) {
			// A proxy is used only when http.proxyEnable is unset or parses as true; any other
			// value disables it.
			boolean proxyEnabled = (new Boolean(System.getProperty(
					"http.proxyEnable", "true"))).booleanValue();
			if (!proxyEnabled) {
				host = null;
			}
		}
		return host;
	}

	/**
	 * gets the proxy port
	 */
	public static int getProxyPort() {
		int port = 80;
		String portStr = System.getProperty("http.proxyPort");
		if (portStr != null) {
			// Rereads the property as an int and falls back to 80 when it is not a valid number.
			port = Integer.getInteger("http.proxyPort", port).intValue();
		}
		return port;
	}

	/**
	 * checks whether taking directly from initial URL not through proxy
	 */
	public static boolean checkForProxyIgnore(String host) {
		// Entries may be separated by comma, semicolon or pipe; surrounding spaces are trimmed and
		// entries are lowercased.
		String prop = System.getProperty("http.nonProxyHost",
				"127.0.0.1, localhost");
		if (debug)
			System.out.println("proxy ignoring hosts: " + prop);
		StringTokenizer st = new StringTokenizer(prop, ",;|");

		boolean ignore = false;

		// The parsed list is cached in statics and reparsed only when the property string changes.
		// The cache is unsynchronized.
		if (prop.equals(ignoredHostsString)) {
			if (debug)
				System.out
						.println("Proxy ignore list is same, do not parse again");

			String ignoredHost = null;
			for (int i = 0; !ignore && i < ignoredHostsArr.length; i++) {
				ignoredHost = ignoredHostsArr[i];
				ignore = ignore || isIgnoreHost(host, ignoredHost);
			}
		} else {
			if (debug)
				System.out
						.println("Proxy ignore list is changed, parse again and check for ignore");

			String ignoredHost = null;
			Vector v = new Vector();
			while (st.hasMoreTokens()) {
				ignoredHost = st.nextToken().trim().toLowerCase();
				v.addElement(ignoredHost);
				// Matching continues past the first hit so the complete list is stored in the
				// cache.
				ignore = ignore || isIgnoreHost(host, ignoredHost);
			}
			ignoredHostsArr = new String[v.size()];
			v.copyInto(ignoredHostsArr);
			v.removeAllElements();
			ignoredHostsString = prop;
		}

		if (debug)
			System.out.println("Proxy Ignoring: " + ignore + " for host '"
					+ host + "'");
		return ignore;
	}

	/**
	 * Matches proxy host with ignored proxy host
	 */
	public static boolean isIgnoreHost(String host, String ignoredHost) {
		boolean isIgnore = false;

		// Without a wildcard, only the exact host matches, ignoring case.
		if (ignoredHost.equalsIgnoreCase(host)) {
			isIgnore = true;
		} else {

			// see if we have a hostname with a wildcard
			int wcIndex = ignoredHost.indexOf('*');
			if (wcIndex != -1) {
				isIgnore = true;

				// make sure that the first part of the hostname before
				// the wildcard matches with the hostname part.
				// if not, no match found (always true at the beginning)
				if (wcIndex > 0) {
					// Prefix check. For "10.*" the host must start with "10.".
					isIgnore = host.regionMatches(true, 0, ignoredHost, 0,
							wcIndex);
				}

				if (isIgnore) {
					// make sure the hostname part after the wildcard
					// '*' matches as well
					wcIndex++;
					// Suffix check against the text after the first '*'. For "*.local", length 6
					// compares the last 6 host characters. A shorter host yields a negative
					// offset, which regionMatches rejects.
					int length = ignoredHost.length() - wcIndex;
					isIgnore = host.regionMatches(true,
							host.length() - length, ignoredHost, wcIndex,
							length);
				}
			}
		}

		return isIgnore;
	}

}
