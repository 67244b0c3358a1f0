/*
 * Chooses a network proxy for each web view request: requests go through one configured HTTP
 * caching proxy unless the target host is excluded. Exclusions come from a comma-separated list
 * given at construction. Entries that resolve are matched by IP address, and the rest become
 * patterns for a wildcard matcher. queryProxy resolves each request's host and returns a
 * one-element list holding either the no-proxy entry or the configured proxy.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.sys.impl.pac.AppEntry;
import com.trolltech.qt.network.QNetworkProxy;
import com.trolltech.qt.network.QNetworkProxyFactory;
import com.trolltech.qt.network.QNetworkProxyQuery;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/** Proxy support for the web view's network requests. */
public class KWebViewProxyFactory extends QNetworkProxyFactory {

    private QNetworkProxy proxy;
    private QNetworkProxy noProxy = new QNetworkProxy(QNetworkProxy.ProxyType.NoProxy);
    /**
     * Keyed by the resolved IP address text, so a host name and any other name resolving to the
     * same address are excluded together.
     */
    private HashMap exclusions = new HashMap();
    private AppEntry wildcardMatcher = null;

    public KWebViewProxyFactory(String proxyHost, int proxyPort, String exc) {
        this.proxy = new QNetworkProxy(QNetworkProxy.ProxyType.HttpCachingProxy,proxyHost, proxyPort);
        setExclusions(exc);
    }

    /** A list of host names separated by a comma (e.g. "www.foo.us,www.foo.bg"), with optional wildcards (*). */
    private void setExclusions(String list) {
        if (list != null && list.length() > 0) {
            ArrayList wildcardsList = new ArrayList();
            StringTokenizer tokenizer = new StringTokenizer(list, ",");
            while (tokenizer.hasMoreTokens()) {
                String next = tokenizer.nextToken().trim();
                try {
                    // Each entry costs a DNS lookup at construction; entries that fail to resolve,
                    // such as a pattern like "*.foo.bg", go to the wildcard list instead.
                    InetAddress address = InetAddress.getByName(next);
                    exclusions.put(address.getHostAddress(), address);
                } catch (UnknownHostException e) {
                    wildcardsList.add(next);
                }
            }
            // Construct wildcard matcher
            if (wildcardsList.size() > 0) {
                String[] wildcards = new String[wildcardsList.size()];
                wildcardsList.toArray(wildcards);
                wildcardMatcher = new AppEntry(null, wildcards, null);
            }
        }
    }
    
    @Override
    public List queryProxy(QNetworkProxyQuery query) {
        List result = new ArrayList();
        // Look for excluded hosts by ip address
        try {
            // If the requested host cannot be resolved, neither exclusion check runs and the
            // exception path falls through to the configured proxy.
            InetAddress address = InetAddress.getByName(query.peerHostName());
            if (this.exclusions.get(address.getHostAddress())!= null) {
                result.add(this.noProxy);
                return result;
            }
            // Look for wildcard exclusions, if non-null
            if (this.wildcardMatcher != null) {
                // Wildcards are tested against the requested host name, not its address.
                if (wildcardMatcher.isMatching(query.peerHostName())) {
                    result.add(this.noProxy);
                    return result;
                }
            }
            // Otherwise consider proxy usable
        } catch (UnknownHostException e) {
            // ignored
        }
        result.add(this.proxy);
        return result;
    }
}
