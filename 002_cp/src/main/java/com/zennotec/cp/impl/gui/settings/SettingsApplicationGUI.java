/*
 * Links OSGi services that publish SingleEntry or MultipleEntries to the settings tree of a
 * SettingsGUI, and selects the date or time node when the activation properties ask for it. The
 * constructor builds the GUI, opens a ServiceTracker whose callbacks come back to this object,
 * then initialises the tree and applies the starting properties. Tracker callbacks fetch the
 * service on their own thread and then add or remove tree nodes through invokeAndWait on the Qt
 * thread, while later show requests are queued with invokeLater. Every Qt-thread task checks
 * settingsGUI for null, which deactivate sets before closing the tracker.
 */
package com.zennotec.cp.impl.gui.settings;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.gui.settings.MultipleEntries;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zennotec.cp.impl.gui.settings.datetime.DateTimeSettingsProvider;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The settings manager: the SettingsGUI whose tree holds the registered
 * SingleEntry and MultipleEntries services.
 */
public class SettingsApplicationGUI implements ApplicationGUI,
        ServiceTrackerCustomizer
{
    /**
     * Activation property naming the node to show: "date" or "time".
     */
    public static final String SHOW_DATETIME = "settings.show.datetime";
    
    /**
     * A service registered under both interfaces matches once, and addingService then runs both
     * instanceof branches for it.
     */
    private static final String ENTRIES_FILTER = "(|(objectClass="
            + SingleEntry.class.getName() + ")(objectClass="
            + MultipleEntries.class.getName() + "))";
    
    private final BundleContext bc;
    private final ApplicationContext applicationContext;
    private final DateTimeSettingsProvider dateTimeSettingsProvider;
    private SettingsGUI settingsGUI;
    private ServiceTracker entriesTracker;
    
    public SettingsApplicationGUI(BundleContext bc,
            ApplicationContext applicationContext,
            DateTimeSettingsProvider dateTimeSettingsProvider)
    {
        this.bc = bc;
        this.applicationContext = applicationContext;
        this.dateTimeSettingsProvider = dateTimeSettingsProvider;
        // Built before the tracker opens, because open() can call addingService at once, and that
        // writes nodes into settingsGUI.
        settingsGUI = new SettingsGUI(bc, applicationContext);
        try
        {
            entriesTracker = new ServiceTracker(bc,
                    bc.createFilter(ENTRIES_FILTER), this);
            entriesTracker.open();
        }
        catch (InvalidSyntaxException e)
        {
            // With a bad filter entriesTracker stays null, the tree starts without entries, and
            // deactivate skips closing the tracker.
            Logger.error("Cannot track settings entries", e);
        }
        // The tree lists the entries found so far
        settingsGUI.initTree(true);
        show(applicationContext.getActivationProperties());
    }
    
    public String getType()
    {
        // The application service must be a DefaultCPConfigurable, or this cast throws
        // ClassCastException; getInstanceId relies on the same cast.
        return ((DefaultCPConfigurable) applicationContext.getApplicationService()).getType();
    }
    
    public int getInstanceId()
    {
        return ((DefaultCPConfigurable) applicationContext.getApplicationService()).getInstanceId();
    }
    
    public StateNode getState()
    {
        return null;
    }
    
    public KComponent getUI()
    {
        return settingsGUI;
    }
    
    public ApplicationGUI[] getChildren()
    {
        return null;
    }
    
    public void deactivate()
    {
        // The tree is gone before the entries are let go, so it is not rebuilt
        settingsGUI.destroy();
        settingsGUI = null;
        if (entriesTracker != null)
        {
            entriesTracker.close();
            entriesTracker = null;
        }
    }
    
    public void accessLevelChanged(int accessLevel)
    {
    }
    
    public void showApplicationGUI(final Dictionary activationProperties)
    {
        // The work is queued on the Qt event loop, so this returns before any node is selected.
        QCoreApplication.invokeLater(new QTRunnable()
        {
            public void safeRun()
            {
                show(activationProperties);
            }
        });
    }
    
    /**
     * Selects the date or the time node, if the properties ask for it.
     */
    private void show(Dictionary activationProperties)
    {
        // A null dictionary, a missing property or any other value leaves the selection unchanged;
        // the match is case-sensitive, so "Date" selects nothing.
        Object node = activationProperties != null
                ? activationProperties.get(SHOW_DATETIME) : null;
        // After deactivate, settingsGUI is null, so a show that was still queued does nothing.
        if (settingsGUI == null || dateTimeSettingsProvider == null)
        {
            return;
        }
        if ("date".equals(node))
        {
            settingsGUI.selectNode(dateTimeSettingsProvider.getDateSettingsPath());
        }
        else if ("time".equals(node))
        {
            settingsGUI.selectNode(dateTimeSettingsProvider.getTimeSettingsPath());
        }
    }
    
    /*
     * Implementation of ServiceTrackerCustomizer: each entry service becomes
     * nodes of the tree, on the Qt thread.
     */
    
    public Object addingService(final ServiceReference reference)
    {
        // The service is returned at the end, so the tracker keeps it and passes this same object
        // to removedService.
        final Object service = bc.getService(reference);
        // Only a Boolean TRUE sets the flag; the string "true" or a missing property leaves it
        // false.
        final boolean forbidSorting = Boolean.TRUE.equals(
                reference.getProperty(MultipleEntries.FORBID_SORTING_PROPERTY));
        // invokeAndWait blocks until the nodes exist, so the tracker records the service only
        // after the tree holds it.
        QCoreApplication.invokeAndWait(new QTRunnable()
        {
            public void safeRun()
            {
                // If the GUI is already destroyed, no nodes are added, but the service is still
                // returned and tracked.
                if (settingsGUI == null)
                {
                    return;
                }
                if (service instanceof SingleEntry)
                {
                    addSingleEntry((SingleEntry) service, forbidSorting);
                }
                // Not an else, so a service that implements both interfaces gets both kinds of
                // node.
                if (service instanceof MultipleEntries)
                {
                    addMultipleEntries((MultipleEntries) service, forbidSorting);
                }
            }
        });
        return service;
    }
    
    public void modifiedService(ServiceReference reference, Object service)
    {
    }
    
    public void removedService(final ServiceReference reference,
            final Object service)
    {
        QCoreApplication.invokeAndWait(new QTRunnable()
        {
            public void safeRun()
            {
                if (settingsGUI == null)
                {
                    return;
                }
                if (service instanceof SingleEntry)
                {
                    settingsGUI.removeSettingsEntry(((SingleEntry) service).getTreePath());
                }
                if (service instanceof MultipleEntries)
                {
                    settingsGUI.removeSettingsEntry(((MultipleEntries) service).getRootPath());
                }
            }
        });
        // Balances the getService call in addingService, and runs only after the nodes are gone,
        // so the tree no longer calls into the service.
        bc.ungetService(reference);
    }
    
    private void addSingleEntry(final SingleEntry entry, boolean forbidSorting)
    {
        // A single entry gets a panel manager that forwards to the entry and no tree lifecycle
        // manager.
        settingsGUI.addSettingsEntry(entry.getTreePath(),
                entry.getNodesDisplayNames(),
                new PanelLifecycleManager()
                {
                    public KComponent createPanel()
                    {
                        return entry.createPanel();
                    }
                    
                    public void destroyPanel(KComponent panel)
                    {
                        entry.destroyPanel(panel);
                    }
                    
                    public void setTreeRow(TreeRow row)
                    {
                        entry.setTreeRow(row);
                    }
                }, null, forbidSorting);
    }
    
    /**
     * The root path becomes a category, each child ID a node below it.
     */
    private void addMultipleEntries(final MultipleEntries entries,
            boolean forbidSorting)
    {
        String[] rootPath = entries.getRootPath();
        String[] rootNames = entries.getRootDisplayNames();
        // The root node gets no panel, only the tree enter and exit callbacks, and it alone uses
        // forbidSorting; each child is added with false.
        settingsGUI.addSettingsEntry(rootPath, rootNames, null,
                new TreeLifecycleManager()
                {
                    public void onTreeEnter()
                    {
                        entries.onTreeEnter();
                    }
                    
                    public void onTreeExit()
                    {
                        entries.onTreeExit();
                    }
                }, forbidSorting);
        
        String[] ids = entries.getChildrenIDs();
        String[] names = entries.getChildrenDisplayNames();
        // names must have at least ids.length elements, and rootNames at least rootPath.length, or
        // an ArrayIndexOutOfBoundsException follows. For example, root {"system","network"} with
        // ids {"lan","wlan"} gives the paths {"system","network","lan"} and
        // {"system","network","wlan"}.
        for (int i = 0; i < ids.length; i++)
        {
            // Copied into a final local on each pass, so each anonymous manager captures its own
            // id.
            final String id = ids[i];
            String[] path = new String[rootPath.length + 1];
            String[] displayNames = new String[rootPath.length + 1];
            System.arraycopy(rootPath, 0, path, 0, rootPath.length);
            System.arraycopy(rootNames, 0, displayNames, 0, rootPath.length);
            path[rootPath.length] = id;
            displayNames[rootPath.length] = names[i];
            settingsGUI.addSettingsEntry(path, displayNames,
                    new PanelLifecycleManager()
                    {
                        public KComponent createPanel()
                        {
                            return entries.createPanel(id);
                        }
                        
                        public void destroyPanel(KComponent panel)
                        {
                            entries.destroyPanel(id, panel);
                        }
                        
                        public void setTreeRow(TreeRow row)
                        {
                            entries.setTreeRow(id, row);
                        }
                    }, null, false);
        }
    }
}
