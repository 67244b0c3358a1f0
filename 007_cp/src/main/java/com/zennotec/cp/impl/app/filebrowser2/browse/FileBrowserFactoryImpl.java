/*
 * Keeps one FileBrowserImpl per application name in a map, creating it on lookup unless the caller
 * opts out, removing it on request and passing configuration changes to each cached browser; each
 * new browser receives this factory and its name.
 */
package com.zennotec.cp.impl.app.filebrowser2.browse;

import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowserFactory;
import com.zennotec.cp.impl.app.filebrowser2.FileBrowserService;

import java.util.HashMap;
import java.util.Iterator;

public class FileBrowserFactoryImpl implements FileBrowserFactory
{
    /**
     * All reads and writes go through this object's synchronized methods, so the HashMap is only
     * touched under one lock.
     */
    private HashMap fileBrowsers = new HashMap(5, (float) 0.9);

    FileBrowserService fileBrowserService;

    public FileBrowserFactoryImpl(FileBrowserService fileBrowserService)
    {
        this.fileBrowserService = fileBrowserService;
    }

    public synchronized FileBrowser getFileBrowser(String applicationName)
    {
        return getFileBrowser(applicationName, true);
    }
    
    public synchronized FileBrowser getFileBrowser(String applicationName, boolean createIfMissing)
    {
        // Returns null when no browser exists and createIfMissing is false; otherwise repeat calls
        // with one name share the same instance.
        FileBrowserImpl result = (FileBrowserImpl) fileBrowsers.get(applicationName);
        if (result == null && createIfMissing)
        {
            result = new FileBrowserImpl(this, applicationName);
            fileBrowsers.put(applicationName, result);
        }
        return result;
    }

    synchronized void removeFileBrowser(String applicationName)
    {
        // A later getFileBrowser with creation enabled builds a fresh browser for this name.
        fileBrowsers.remove(applicationName);
    }

    public synchronized void updateFileBrowsers()
    {
        // The lock is held across every configChanged call.
        Iterator i = fileBrowsers.values().iterator();
        while (i.hasNext())
        {
            FileBrowserImpl browser = (FileBrowserImpl) i.next();
            browser.configChanged();
        }
    }
}
