package com.zennotec.cp.app.browser;

/**
 * Internet settings service registered under CP_INTERNET.
 */
public interface InternetService
{
    public final static String CP_INTERNET = "CP-INTERNET"; //$NON-NLS-1$

    /**
     * Retrieves the HOME page of the browser.
     * 
     * @return the the HOME page of the browser
     */
    String getHomepage();
    
    /**
     * Checks whether the browser's proxy should be set manually
     * 
     * @return <code>true</code> if the proxy is manually set
     * and <code>false</code> otherwise
     */
    boolean isProxyEnabled();
    
    /**
     * Retrieves the proxy host of the browser.
     * 
     * @return the proxy host of the browser
     */
    String getProxyHost();
    
    /**
     * Retrieves the port where the proxy of the browser
     * listens for connections
     * 
     * @return the proxy port of the browser
     */
    int getProxyPort();
    
    /**
     * Retrieves a list of servers for which the proxy
     * of the browser should not be used.
     * 
     * @return the list of proxy ignore hosts of the browser
     */
    String getProxyIgnoreList();
    
    /**
     * Retrieves the cache limit of the browser.
     * 
     * @return the browser's cache limit
     */
    byte getCachLimit();
}
