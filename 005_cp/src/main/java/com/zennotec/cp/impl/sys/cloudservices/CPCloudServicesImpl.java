/*
 * Tracks a thread pool and a management agent admin through one ServiceTracker filter, and turns
 * the agent's online-status property into an int state: 0 connected, 1 connecting, 2 disconnected,
 * and -1 not yet computed. connect and disconnect hand their work to the tracked pool, or to a new
 * thread when no pool is tracked, and failures reach listeners as exceptions. Tracker callbacks
 * store the agent reference and recompute the state, and listeners hear each change of value. The
 * Activator builds it with the bundle context and calls clear at stop.
 */
package com.zennotec.cp.impl.sys.cloudservices;

import com.zennotec.cp.sys.cloudservices.CPCloudServices;
import com.zennotec.cp.sys.cloudservices.ConnectionListener;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Implementation of the CP Cloud Services.
 */
public class CPCloudServicesImpl implements CPCloudServices, ServiceTrackerCustomizer {
    /**
     * Service property read from the management agent reference. Only the three string values
     * below are mapped; any other String value throws.
     */
    private static final String CORE_AGENT_ONLINE_STATUS = "online.status";
    private static final String CORE_AGENT_STATUS_CONNECTED = "status.connected";
    private static final String CORE_AGENT_STATUS_CONNECTING = "status.connecting";
    private static final String CORE_AGENT_STATUS_DISCONNECTED = "status.disconnected";

    /**
     * LDAP filter matching either the thread pool interface or the management agent admin class,
     * as (|(objectClass=...ThreadPoolManager)(objectClass=...ManagementAgentAdmin)). The agent
     * name is a literal that must match the one in isManagementAgentService.
     */
    private static final String FILTER = new StringBuffer().append("(|(objectClass=").append(ThreadPoolManager.class.getName()).append(')').append('(').append(Constants.OBJECTCLASS).append("=com.zalnoren.mprm.gateway.agent.ManagementAgentAdmin").append(')').append(')').toString();

    /**
     * The name of the core agent bundle.
     */
    private static final String CORE_AGENT_NAME = "com.zalnoren.mprm.osgidm.core.agent";

    private BundleContext bc;
    private ServiceTracker tracker;
    private ServiceReference mgmtAgent;
    private ThreadPoolManager threadPool;
    private List listeners;
    /**
     * Cached state, -1 until the first computation, which getStatus triggers lazily.
     */
    private int status = -1;
    /**
     * Guards isUpdating so that only one updateStatus pass runs at a time.
     */
    private Object updateLock = new Object();
    private boolean isUpdating;

    /**
     * Creates a new instance of the CPCloudServicesImpl class.
     * @param bc - the current bundle context.
     */
    public CPCloudServicesImpl(final BundleContext bc) {
        this.bc = bc;
        this.listeners = new LinkedList();
        try {
            // Opening the tracker calls addingService for matching services that are already
            // registered, so the status may be computed inside this constructor.
            this.tracker = new ServiceTracker(bc, bc.createFilter(CPCloudServicesImpl.FILTER), this);
            this.tracker.open();
        } catch (InvalidSyntaxException t) {
            // The tracker stays null here, and clear then skips closing it.
            Logger.error("", t);
        }
    }

    /**
     * Called by Activator.stop. Closing the tracker invokes removedService for each tracked
     * service, so listeners can still be told of a move to 2 before the list is emptied.
     */
    void clear() {
        if (this.tracker != null) {
            this.tracker.close();
            this.tracker = null;
        }
        this.listeners.clear();
    }

    /**
     * Execute a given task asynchronously.
     * @param name - the name of the task.
     * @param toRun - the task to run.
     */
    private void asyncExec(final String name, final Runnable toRun) {
        // Read once into a local, so a concurrent removedService that nulls the field between the
        // check and the call has no effect on this call.
        final ThreadPoolManager threadPool = this.threadPool;
        if (threadPool != null) {
            threadPool.execute(toRun, name);
        } else {
            new Thread(toRun, name).start();
        }
    }

    public void connect() {
        this.asyncExec("connect thread", new Runnable() {
                @SuppressWarnings("synthetic-access")
				public void run() {
                    try {
                        CPCloudServicesImpl.this.doConnect();
                    } catch (Exception t) {
                        Logger.error("", t);
                        CPCloudServicesImpl.this.notifyConnectionListeners(t);
                    }
                }
            });
    }

    /**
     * Stops the core agent bundle, then starts each listed bundle that is installed and not
     * ACTIVE. When the core agent is in BUNDLE_NAMES, as in the default list, this restarts it.
     * Status is not recomputed here; it follows from tracker callbacks.
     */
    private void doConnect() throws Exception {
        Logger.debug("connect");
        final int status = this.getStatus();
        // Returns when status is 0 or 1; the "disconnected" property value maps to 2.
        if(status == 0 | status == 1){
            return;
        }

        Bundle b = getBundle(CORE_AGENT_NAME);
        b.stop();

        // Names with no installed bundle are skipped. A start failure throws out of the loop,
        // leaves later bundles unstarted, and reaches listeners through connect.
        for(int i = 0; i < Activator.BUNDLE_NAMES.length; i++){
            Bundle bundle = getBundle(Activator.BUNDLE_NAMES[i]);
            if(bundle != null && bundle.getState() != Bundle.ACTIVE){
                bundle.start();
            }
        }
    }

    public void disconnect() {
        this.asyncExec("disconnect thread", new Runnable() {
                @SuppressWarnings("synthetic-access")
				public void run() {
                    try {
                        CPCloudServicesImpl.this.doDisconnect();
                    } catch (Exception t) {
                        Logger.error("", t);
                        CPCloudServicesImpl.this.notifyConnectionListeners(t);
                    }
                }
            });
    }

    /**
     * Stops the core agent unless the state is already 2. The finally recomputes status even when
     * the stop throws, so listeners see the resulting state.
     */
    public void doDisconnect() throws Exception {
        Logger.debug("disconnect");
        final int status = this.getStatus();
        // Already at 2, meaning no management agent service is tracked or it reports disconnected,
        // so there is nothing to stop.
        if (status == 2) {
            return;
        }
        try {
            final Bundle b = this.getBundle(CPCloudServicesImpl.CORE_AGENT_NAME);
            // this should not happen
            if (b == null) {
                throw new IllegalStateException("Bundle " + CPCloudServicesImpl.CORE_AGENT_NAME + " could not be found!");
            }

            b.stop();
        } finally {
            this.updateStatus();
        }
    }

    /**
     * Duplicates are ignored by an equals check, so a listener added twice is notified once per
     * change.
     */
    public void addConnectionListener(final ConnectionListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeConnectionListener(final ConnectionListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Computes the state lazily on the first call and afterwards returns the cached value, which
     * only tracker callbacks and doDisconnect refresh. If another update is in progress,
     * updateStatus returns early and -1 can come back.
     */
    public int getStatus() {
        if (this.status == -1) {
            this.updateStatus();
        }
        return this.status;
    }

    /**
     * Nested or concurrent calls made while a pass is running are dropped, not queued. The flag is
     * cleared in finally, so an exception from doUpdateStatus does not block later updates.
     */
    private void updateStatus() {
        synchronized (this.updateLock) {
            // in case we are called while already updating our status...
            if (this.isUpdating) {
                return;
            }
            this.isUpdating = true;
        }

        try {
            this.doUpdateStatus();
        } finally {
            synchronized (this.updateLock) {
                this.isUpdating = false;
            }
        }
    }

    /**
     * With no tracked agent the state is 2. A String property gives 0, 1 or 2, or throws for any
     * other text. A missing or non-String property leaves -1, which is handled below.
     */
    private void doUpdateStatus() {
        final int currentStatus = this.status;
        int newStatus = -1;
        // we do not have the MgmtAgentAdmin service; we are not connected
        if (this.mgmtAgent == null) {
            newStatus = 2;
        } else {
            final Object property = this.mgmtAgent.getProperty(CPCloudServicesImpl.CORE_AGENT_ONLINE_STATUS);
            if (property instanceof String) {
                if (CPCloudServicesImpl.CORE_AGENT_STATUS_CONNECTED.equals(property)) {
                    newStatus = 0;
                } else if (CPCloudServicesImpl.CORE_AGENT_STATUS_CONNECTING.equals(property)) {
                    newStatus = 1;
                } else if (CPCloudServicesImpl.CORE_AGENT_STATUS_DISCONNECTED.equals(property)) {
                    newStatus = 2;
                } else {
                    throw new IllegalStateException("Unknown online status: " + property);
                }
            }
        }

        // An absent or non-String property ends up as 0. For example, a null property with a
        // cached status of 2 sets the status to 0 and notifies listeners with 0.
        if(newStatus == -1){
            newStatus = 0;
            if (newStatus != currentStatus) {
                this.status = newStatus;
                this.notifyConnectionListeners(newStatus);
            }
            return;
        }

        // Listeners are told only on a change. For example, two agent updates that both read
        // status.connected notify listeners once.
        if (newStatus != currentStatus) {
            this.status = newStatus;
            this.notifyConnectionListeners(newStatus);
        }
    }

    /**
     * A listener that throws is logged, and the remaining listeners are still called.
     */
    private void notifyConnectionListeners(final int newState) {
        final Iterator listenersIterator = this.listeners.iterator();
        while (listenersIterator.hasNext()) {
            final ConnectionListener next = (ConnectionListener) listenersIterator.next();
            try {
                next.connectionStateChanged(newState);
            } catch (Exception exc) {
                Logger.error("", exc);
            }
        }
    }

    private void notifyConnectionListeners(final Exception exception) {
        final Iterator listenersIterator = this.listeners.iterator();
        while (listenersIterator.hasNext()) {
            final ConnectionListener next = (ConnectionListener) listenersIterator.next();
            try {
                next.connectionStateException(exception);
            } catch (Exception exc) {
                Logger.error("", exc);
            }
        }
    }

    /**
     * Scans the installed bundles by symbolic name and returns the first match, or null if none
     * matches. If several bundles share a name, the one the framework lists first wins.
     */
    private Bundle getBundle(final String symbolicName) {
        final Bundle[] bundles = this.bc.getBundles();
        for (int i = 0; i < bundles.length; i++) {
            if (symbolicName.equals(bundles[i].getSymbolicName())) {
                return bundles[i];
            }
        }
        return null;
    }

    /**
     * Each matching service is fetched with getService and returned so the tracker keeps it. The
     * pool is kept as an object, but the agent is kept as a reference so its properties can be
     * read again on each update.
     */
    public Object addingService(final ServiceReference reference) {
        final Object service = this.bc.getService(reference);
        if (service instanceof ThreadPoolManager) {
            this.threadPool = (ThreadPoolManager) service;
        } else if (this.isManagementAgentService(reference)) {
            this.mgmtAgent = reference;
            this.updateStatus();
        }
        return service;
    }

    /**
     * Property changes on the agent, such as its online status, arrive here and trigger a
     * recomputation.
     */
    public void modifiedService(final ServiceReference reference, final Object service) {
        if (this.isManagementAgentService(reference)) {
            this.mgmtAgent = reference;
            this.updateStatus();
        }
    }

    /**
     * The pool is recognised by the service object that addingService returned to the tracker.
     */
    public void removedService(final ServiceReference reference, final Object service) {
        if (service instanceof ThreadPoolManager) {
            this.threadPool = null;
        } else if (this.isManagementAgentService(reference)) {
            this.mgmtAgent = null;
            this.updateStatus();
        }
    }

    /**
     * Reads the reference's objectClass array. A service registered under several interfaces
     * matches if any one of them is the agent admin name.
     */
    private boolean isManagementAgentService(final ServiceReference reference) {
        if (reference == null) {
            return false;
        }
        final String[] classes = (String[]) reference.getProperty(Constants.OBJECTCLASS);
        for (int i = 0; i < classes.length; i++) {
            if ("com.zalnoren.mprm.gateway.agent.ManagementAgentAdmin".equals(classes[i])) {
                return true;
            }
        }
        return false;
    }
}
