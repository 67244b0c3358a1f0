/*
 * HTTP connection that decides for each URL whether to go through a proxy named in system
 * properties. usingProxy reads http.proxyHost, http.proxyEnable and http.proxyPort, and checks the
 * URL host against the http.nonProxyHost list through checkForProxyIgnore and isIgnoreHost. The
 * parsed ignore list lives in static fields shared by all instances and is reparsed only when the
 * property string changes.
 */
package com.zennotec.proxy;

import com.ibm.oti.net.www.protocol.http.HttpURLConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class HttpProxyConnection extends HttpURLConnection {

	// The last ignore list proxy provided 
    private static String ignoredHostsString = null;
	
	// The ignore host split into parts
	private static String[] ignoredHostsArr = null;
	
	/**
	 * Read once per instance, so changing the property affects only connections created
	 * afterwards.
	 */
	private boolean debug = Boolean.getBoolean("handler.http.proxy.debug");
	
	protected HttpProxyConnection(URL url) {
		this(url, 80);
	}
	
	protected HttpProxyConnection(URL url, int port) {
		super(url, port);
		if (debug) System.out.println("Created Proxy Connection for Port: "+port+
				" URL: "+url);
	}
	
	protected Socket openSocket() throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(getHostName(), getHostPort()), 10000);
		s.setSoTimeout(10000);
		if (debug) System.out.println("Socket created with connectTimeout: 10000 ms soTimeout: 10000 ms. ");
		return (s);
	}
	
	public boolean usingProxy() {
		String proxyHost = getProxyHost();
		boolean usingProxy = (proxyHost != null && proxyHost.length() > 0 && !checkForProxyIgnore(url.getHost()));
		if (usingProxy) {
			if (debug) {
				System.out.println("using proxy "+proxyHost+":"+getProxyPort()+" for "+url);
			}
		} else {
			if (debug) System.out.println("NOT using proxy for "+url);	
		}
		return (usingProxy);
	}
	
	private String getProxyHost() {
		String host = System.getProperty("http.proxyHost");
		// An empty host counts as unset; a set host is then dropped unless http.proxyEnable is
		// absent or equals "true" ignoring case.
		if (host != null && host.length() == 0) {
		    host = null;
		}
		if (host != null) {
			boolean proxyEnabled = new Boolean(System.getProperty("http.proxyEnable", "true")).booleanValue();
			if (!proxyEnabled) {
				return (null);
			}
		}
		return (host);
	}

	private int getProxyPort() {
		int port = 80;
	    String portString = System.getProperty("http.proxyPort");
	    if (portString != null) {
	        // Integer.getInteger also returns 80 when the property does not parse as an integer.
	        port = Integer.getInteger("http.proxyPort", 80).intValue();
	    }
	    return (port);		        
	}
	
	protected boolean checkForProxyIgnore(String host) {
	    String ignoredHostsProp = System.getProperty("http.nonProxyHost", "127.0.0.1, localhost");
		if (debug) System.out.println("proxy ignoring hosts: "+ignoredHostsProp);
	    StringTokenizer tokens = new StringTokenizer(ignoredHostsProp, ",;|");
	    boolean ignore = false;
	    // The property always has a value, so the first call takes the parse branch and fills
	    // ignoredHostsArr before this branch can read it.
	    if (ignoredHostsProp.equals(ignoredHostsString)) {
	    	if (debug) System.out.println("Proxy ignore list is same, do not parse again");
	    	for (int i=0; !ignore && i<ignoredHostsArr.length; i++) {
	    		String ignoredHost = ignoredHostsArr[i];
	    		ignore = isIgnoreHost(host, ignoredHost);
	    	}
	    } else {
	    	if (debug) System.out.println("Proxy ignore list is changed, parse again and check for ignore");
	    	Vector v = new Vector();
	    	while (tokens.hasMoreTokens()) {
	    		// Entries split on commas, semicolons or pipes are trimmed and lowercased; all are
	    		// stored even after a match so the cached array stays complete.
	    		String ignoredHost = tokens.nextToken().trim().toLowerCase();
	    		v.addElement(ignoredHost);
	    		ignore = ignore || isIgnoreHost(host, ignoredHost);
	    	}
	    	ignoredHostsArr = new String[v.size()];
	    	v.copyInto(ignoredHostsArr);
	    	v.removeAllElements();
	    	
	    	// save new values
	    	ignoredHostsString = ignoredHostsProp;
	    }
	    if (debug) System.out.println("Proxy Ignoring: "+ignore+" for host '"+host+"'");
		return (ignore);
	}
	
	private boolean isIgnoreHost(String host, String ignoredHost) {
		if (ignoredHost.equalsIgnoreCase(host)) {
			return true;
		} else {
			// Only the first '*' counts: text before it must be a prefix of host and text after it
			// a suffix, both compared ignoring case. For "*.local" and "printer.local", len
			// becomes 6 and ".local" is matched at offset 7; for "10.*" the prefix "10." is
			// checked and len is 0, so any host starting with "10." matches.
			int starIndex = ignoredHost.indexOf('*');
			if (starIndex != -1) {
  			    boolean match = true;
			    if (starIndex > 0) {
	  			    match = host.regionMatches(true, 0, ignoredHost, 0, starIndex);
			    }
			    if (match) {
			    	int len = ignoredHost.length() - ++starIndex;
			    	match = host.regionMatches(true, host.length() - len, ignoredHost, starIndex, len);
			    }
			    return (match);
		    } else {
		    	return (false);		    	
		    }
		}
	}
}
