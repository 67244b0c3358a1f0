/*
 * Wraps one plug-in class name as a MediaPlugin service and creates instances of that class on
 * demand. MediaActivator builds it with the property table and shared log, then calls register to
 * publish it. Consumers call newInstance, which loads the class by name and injects the log or
 * bundle context when the instance supports them.
 */
package com.zennotec.cp.sys.linplayer.impl.mmedia;

import com.zalnoren.mbs.services.media.LogPlugin;
import com.zalnoren.mbs.services.media.MediaPlugin;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

class MediaPluginImpl implements MediaPlugin {
    /**
     * The service is registered under the interface name.
     */
    private static final String CLAZZ = MediaPlugin.class.getName();
    private final String className;
    private final Hashtable props;
    private final Log log;
    private final BundleContext bc;
    MediaPluginImpl( final String className, final Hashtable props, final Log log, final BundleContext bc) {
	this.className = className;
	this.props = props;
	this.log = log;
	this.bc = bc;
    }

    // Implementation .....................................................

    ServiceRegistration register() {
	ServiceRegistration reg = null;
	// Without a bundle context nothing is registered and null is returned, which the activator
	// reports as a failed registration.
	if (bc != null) {
	    if (log.getDebug())
		log.debug("[linplayer] MediaPluginImpl registerservice ('"+CLAZZ+"', "+this+", prop="+props+")", null);
	    // The props table becomes the service properties, so consumers can select by
	    // mmedia.plugin.class, type, protocol and ranking.
	    reg = bc.registerService(CLAZZ, this, props);
	}
	return reg;
    }

    public Object newInstance() {
	if (log.getDebug())
	    log.debug("[linplayer] MediaPluginImpl.newInstance('"+className+"')", null);
        try {
            // Each call creates a fresh instance through the no-argument constructor.
            Object obj = Class.forName(className).newInstance();
            if (obj instanceof LogPlugin) {
                ((LogPlugin)obj).setLog(log);
            } // end of if (obj instanceof LogPlugin)
            if (obj instanceof AbstractPlayer) {
                ((AbstractPlayer)obj).bc = bc;
            } // end of if (obj instanceof AbstractPlayer)
	    return obj;
        } catch (Throwable e) {
	    log.error("Error instantiating media plugin: "+className, e);
	    return null;
        }
    }
}
