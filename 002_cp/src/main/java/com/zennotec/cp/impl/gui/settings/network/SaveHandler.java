/*
 * Collects Savable panels and writes them into the network configuration as one batch. Panels join
 * through add, and setParticipating switches them on or off by id. performSave first validates
 * every participating panel. It then has each of them write into one ConfigNode taken from
 * getConfig and stores that node back with setConfig. The configurable is swapped in and out by
 * the provider as the service comes and goes.
 */
package com.zennotec.cp.impl.gui.settings.network;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SaveHandler
{
    private CPConfigurable networkConfigurable;
    
    /**
     * Keeps insertion order; add skips any savable already present by equals.
     */
    private List savables = new LinkedList();
    
    public void clear()
    {
        savables.clear();
    }
    
    public void setNetworkConfigurable(CPConfigurable configurable)
    {
        this.networkConfigurable = configurable;
    }
    
    public void add(Savable savable)
    {
        if (!savables.contains(savable))
            savables.add(savable);
    }
    
    /**
     * Changes only the first savable with a matching id, for example IP_SETTINGS (2) for the IP
     * panel; an unknown id does nothing.
     */
    public void setParticipating(int savableId, boolean participating)
    {
        for (Iterator it = savables.iterator(); it.hasNext();)
        {
            Savable savable = (Savable) it.next();
            if (savable.getId() == savableId)
            {
                savable.setParticipating(participating);
                break;
            }
        }
    }
    
    public void performSave()
    {
        // The rest of the method uses the same reference that passed the null check.
        CPConfigurable nc = networkConfigurable;
        
        // Without a configuration service, nothing is saved and no error is raised.
        if (nc == null)
            return;

        // The first invalid participant aborts the save before the config is read, so nothing is
        // written partially; non-participating panels are never validated.
        for (Iterator it = savables.iterator(); it.hasNext();)
        {
            Savable savable = (Savable) it.next();
            if (savable.isParticipating() && !savable.isValid())
                return;
        }

        ConfigNode config = nc.getConfig();

        // Only participating panels write into the node, so a panel that is not validated is not
        // saved either.
        for (Iterator it = savables.iterator(); it.hasNext();)
        {
            Savable savable = (Savable) it.next();
            if (savable.isParticipating())
                savable.save(config);
        }
        
        // Changes made by save reach the configuration only when the node is written back here.
        nc.setConfig(config);
    }
}
