/*
 * Starts the bundle by creating the logger and the cloud-services implementation, then registers
 * that implementation as a service under the CPCloudServices interface name. stop undoes this by
 * unregistering the service, clearing the implementation's tracker and listeners, and closing the
 * logger. A static initializer splits a comma-separated system property into BUNDLE_NAMES, which
 * the implementation walks when connecting.
 */
package com.zennotec.cp.impl.sys.cloudservices;

import com.zennotec.cp.sys.cloudservices.CPCloudServices;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator class for the CP Cloud Services bundle implementation.
 */
public class Activator implements BundleActivator {
    /**
     * The comma-separated list of bundle names that are to be started when the device connects.
     */
    private static final String BUNDLE_NAMES_STRING = System.getProperty("bje.mprm.agents.bundles", "com.zalnoren.mprm.osgidm.prvagent.r4,com.zalnoren.mbs.cuadmin,com.zalnoren.mprm.osgidm.core.agent,com.zalnoren.mprm.foundation.secctx,com.zalnoren.mprm.osgidm.message.transport.ssl.client,com.zalnoren.mprm.osgidm.clientcu.agent,com.zalnoren.mprm.osgidm.filetransfer.agent,com.zalnoren.mprm.osgidm.httptunnel.agent,cp.mprm.update.agent,cp.mprm.logs.agent");

    /**
     * Filled once at class load. StringTokenizer treats consecutive commas as one delimiter, so
     * "a,,b" gives two entries, and an empty property value gives an empty array.
     */
    public static final String[] BUNDLE_NAMES;

    private Logger logger;
    private ServiceRegistration cloudServicesReg;
    private CPCloudServicesImpl cpCloudServices;

    static{
        List bundleList = new LinkedList();
        StringTokenizer st = new StringTokenizer(Activator.BUNDLE_NAMES_STRING, ",");
        while(st.hasMoreTokens()){
            String bundle = st.nextToken();
            bundleList.add(bundle);
        }

        BUNDLE_NAMES = (String[]) bundleList.toArray(new String[0]);
    }

    /**
     * Starts the logger and registers the CP Cloud Services implementation.
     */
    public void start(final BundleContext bc) throws Exception {

        // Created first because it sets the static log that the implementation's constructor uses
        // if creating its filter fails.
        this.logger = new Logger(bc);

        this.cpCloudServices = new CPCloudServicesImpl(bc);

        // Registers under the interface name.
        this.cloudServicesReg = bc.registerService(CPCloudServices.class.getName(), this.cpCloudServices, null);
    }

    /**
     * Unregisters before clearing, so no new caller gets the service while its tracker closes. The
     * logger closes last because closing the tracker runs removedService, which can log listener
     * failures.
     */
    public void stop(final BundleContext bc) throws Exception {
        if (this.cloudServicesReg != null) {
            this.cloudServicesReg.unregister();
            this.cloudServicesReg = null;
        }

        if (this.cpCloudServices != null) {
            this.cpCloudServices.clear();
            this.cpCloudServices = null;
        }
        this.logger.close();
        this.logger = null;
    }
}
