/*
 * Telephone bundle activator and application factory: it sets up the phone logger, then builds one
 * TelephoneApplicationImpl per request and keeps the platform services it depends on in static
 * fields. The call and listener classes of this package read those fields directly, through
 * `Activator.sysNotif` and `Activator.flexiSip`. Each of them can be null whenever the matching
 * service is absent. A service is stored by addingService and cleared by removedService, matched
 * by its runtime type.
 */
package com.zennotec.cp.app.impl.phone;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.app.phone.TelephoneApplication;
import com.zennotec.cp.sys.linphone.FlexisipService;
import com.zennotec.cp.sys.linphone.VoipService;
import com.zennotec.cp.sys.sound.SoundChannelFactory;
import com.zalnoren.mbs.services.db.DBManager;

public class Activator extends AbstractApplicationFactory
    implements org.osgi.framework.BundleActivator
{
    /**
     * LDAP-style OR filter with one objectClass term per stored service type, for example
     * `(|(objectClass=...DBManager)(objectClass=...SoundChannelFactory)...)`, so a service
     * matching any one of the five types qualifies.
     */
    private static final String FILTER = "(|(objectClass=" + DBManager.class.getName() + ")" + "(" + "objectClass" + "=" + SoundChannelFactory.class.getName() + ")" + "(" + "objectClass" + "=" + FlexisipService.class.getName() + ")" + "(" + "objectClass" + "=" + VoipService.class.getName() + ")" + "(" + "objectClass" + "=" + SystemNotifications.class.getName() + ")" + ")";
    /**
     * These static references are shared by every application instance and are replaced or cleared
     * as services come and go, so readers must check them for null first.
     */
    static DBManager dbm;
    static com.zennotec.cp.app.notification.SystemNotifications sysNotif;
    static com.zennotec.cp.sys.sound.SoundChannelFactory soundFactory;
    static com.zennotec.cp.sys.linphone.FlexisipService flexiSip;
    static com.zennotec.cp.sys.linphone.VoipService linphone;
    private Logger logger;
    
    public void start(org.osgi.framework.BundleContext bc)
        throws Exception
    {
        // The logger is created before the superclass starts, so the static Logger methods already
        // have a log if anything started from super.start logs.
        logger = new Logger(bc);
        super.start(bc);
    }
    
    public void stop(org.osgi.framework.BundleContext bc)
        throws Exception
    {
        // Shutdown runs in reverse order: the superclass stops first, while logging still works,
        // and only then is the log closed.
        super.stop(bc);
        logger.close();
        logger = null;
        
    }
    
    public String[] getApplicationTypes()
    {
        return TelephoneApplication.TYPES;
    }
    
    /**
     * Every application id gets instance type 1, whatever it is.
     */
    public int getInstanceType(String app_id)
    {
        return 1;
    }
    
    public com.zennotec.cp.app.appmodel.ApplicationService createApplicationService(String app_id, int instId)
    {
        // The application receives this factory and the bundle context field inherited from the
        // superclass; neither app_id nor instId is used.
        return new TelephoneApplicationImpl(this, bc);
    }

    public Object addingService(org.osgi.framework.ServiceReference servRef)
    {
        // The service object is fetched once and then matched against the types in turn, so an
        // object implementing several of them fills only the first matching field. Returning it
        // hands the same object back later to removedService.
        Object service = bc.getService(servRef);
        if(service instanceof DBManager) {
            dbm = (DBManager) service;
        } else if(service instanceof com.zennotec.cp.sys.sound.SoundChannelFactory) {
            soundFactory = (com.zennotec.cp.sys.sound.SoundChannelFactory) service;
        } else if(service instanceof com.zennotec.cp.app.notification.SystemNotifications) {
            sysNotif = (SystemNotifications) service;
        } else if(service instanceof com.zennotec.cp.sys.linphone.FlexisipService) {
            flexiSip = (com.zennotec.cp.sys.linphone.FlexisipService) service;
        } else if(service instanceof com.zennotec.cp.sys.linphone.VoipService) {
            linphone = (com.zennotec.cp.sys.linphone.VoipService) service;
        }
        return service;
    }

    public void modifiedService(org.osgi.framework.ServiceReference servRef, Object service)
    {}

    public void removedService(org.osgi.framework.ServiceReference servRef, Object service)
    {
        // Clears only the field whose type matches, using the same check order as addingService.
        if(service instanceof DBManager) {
            dbm = null;
        } else if(service instanceof com.zennotec.cp.sys.sound.SoundChannelFactory) {
            soundFactory = null;
        } else if(service instanceof com.zennotec.cp.app.notification.SystemNotifications) {
            sysNotif = null;
        } else if(service instanceof com.zennotec.cp.sys.linphone.FlexisipService) {
            flexiSip = null;
        } else if(service instanceof com.zennotec.cp.sys.linphone.VoipService) {
            linphone = null;
        }
    }

    public String getServicesFilter()
    {
        return Activator.FILTER;
    }
}
