/*
 * Registers media plug-in services from bundle headers when the bundle starts and unregisters them
 * when it stops. For each of the six plug-in kinds, start reads the matching manifest header, or a
 * system property of the same name if the header is absent, and hands it to processEntry.
 * processEntry turns each comma-separated entry into a property table and registers a
 * MediaPluginImpl wrapper for it. The resulting registrations are collected in regs so stop can
 * unregister them all and then close the shared log.
 */
package com.zennotec.cp.sys.linplayer.impl.mmedia;

import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

public class MediaActivator implements BundleActivator {

    /**
     * Registrations made by processEntry; created lazily on the first successful registration and
     * set back to null by stop.
     */
    private Vector regs;

    private BundleContext bc;
    private String location;
    private Log log;

    /**
     * Indices must stay parallel to CLASS_NAMES: the header at index i yields the
     * mmedia.plugin.class value at the same index.
     */
    private static final String[] HEADERS = {
        "MMedia-Stream-Parsers",
        "MMedia-Audio-Codecs",
        "MMedia-Audio-Devices",
        "MMedia-Video-Codecs",
        "MMedia-Video-Devices",
        "MMedia-Players",
    };
    private static final String[] CLASS_NAMES = {
        "parser",
        "acodec",
        "adevice",
        "vcodec",
        "vdevice",
        "player",
    };

    // BundleActivator methods ...............................................
    
    public void start(final BundleContext bc) {

        this.bc = bc;
	log = new Log(bc);
	log.setDebug(Boolean.getBoolean("mmedia.linplayer.debug"));
	log.setPrintOnConsole(Boolean.getBoolean("mmedia.linplayer.console"));

        Bundle bundle = bc.getBundle();
	location = bundle.getLocation();
	Dictionary headers = bundle.getHeaders();
        for (int i = 0, n = HEADERS.length; i < n; i++) {
	    // The bundle header takes precedence; the system property is consulted only when the
	    // header is missing.
	    Object tmp = headers.get(HEADERS[i]) != null ? headers.get(HEADERS[i]) : System.getProperty(HEADERS[i]);
            if (tmp != null) {
                // The loop index doubles as the plug-in kind, so index 3 selects the video-codec
                // handling in processEntry.
                processEntry(tmp.toString(), i);
            } // end of if (tmp != null)
        } // end of for (int i = 0, ...)
    }

    public void stop(final BundleContext bc) {
        this.bc = null;
        if (regs != null) {
            // stop must run after start, since log is only created there and is closed
            // unconditionally below.
            for (int i = 0; i < regs.size(); i++) {
                ServiceRegistration reg = (ServiceRegistration)regs.elementAt(i);
                reg.unregister();
            }
            regs.removeAllElements();
            regs = null;
        }
        log.close();
    }

    private final void processEntry(final String header, final int type) {
	if (log.getDebug())
	    log.debug("Processing header '"+header+"' from type "+HEADERS[type], null);
	// For example "class=x.Mp3;type=mp3;ranking=5, class=x.Wav" yields two separate registrations,
	// one per comma-separated entry.
	StringTokenizer commaTok = new StringTokenizer(header, ",");
        while (commaTok.hasMoreTokens()) {
	    Hashtable props = new Hashtable(3);
            String single = commaTok.nextToken().trim();
            Vector types = new Vector(10);
            Vector protocols = new Vector(10);
            String clazz = null;
            Integer ranking = null;
            StringTokenizer tok = new StringTokenizer(single, ";");
            while (tok.hasMoreTokens()) {
                String code = tok.nextToken().trim();
                if (code.startsWith("class=")) {
                    // The first class= field wins; later duplicates are logged and skipped.
                    if (clazz != null) {
                        log.error("Duplicate 'class' field in bundle: "+location, null);
                        continue;
                    }
                    clazz = code.substring(6).trim();
                } else if (code.startsWith("type=")) {
                    //--- Fix Video Format Name Length
                    if (type == 3) {
                        if (code.length() > 9) {
                            code = code.substring(0, 9).trim();
                        } else {
                            while (code.length() < 9) code += ' ';
                        } // end of else
                    } // end of if (type == 3)

                    // Multiple type= fields accumulate, so one plug-in can declare several types.
                    types.addElement(code.substring(5).trim());
                } else if (code.startsWith("protocol=")) {
                    protocols.addElement(code.substring(9).trim());
                } else if (code.startsWith("ranking=")) {
                    try {
                        // Integer.decode also accepts hex and octal forms such as "0x10"; with
                        // several ranking fields the last valid one is kept, and an invalid one
                        // leaves the earlier value.
                        ranking = Integer.decode(code.substring(8).trim());
                    } catch (Throwable t) {
                        log.error("Invalid ranking attribute in "+code, t);
                    } // end of catch
                } // end of else if (code.startsWith("ranking="))
            } // end of while (tok.hasMoreTokens())

            int size = types.size();
            if (size > 0) {
                String[] tmp = new String[size];
                types.copyInto(tmp);
                props.put("mmedia.plugin.type", tmp);
            } // end of if (size > 0)

            size = protocols.size();
            if (size > 0) {
                String[] tmp = new String[size];
                protocols.copyInto(tmp);
                props.put("mmedia.plugin.protocol", tmp);
            } // end of if (size > 0)

            // An entry is registered even when it has no class= field, in which case the wrapper
            // receives a null class name.
            props.put("mmedia.plugin.class", CLASS_NAMES[type]);
            if (ranking != null) {
                props.put(Constants.SERVICE_RANKING, ranking);
            } // end of if (ranking != null)

	    if (log.getDebug())
		log.debug("new MediaPluginImpl('"+clazz+"', prop="+props+")", null);
	    MediaPluginImpl wrapper = new MediaPluginImpl(clazz, props, log, bc);
	    // A null registration is logged below and not tracked, so stop never unregisters it.
	    ServiceRegistration reg = wrapper.register();
	    if (reg != null) {
                if (regs == null) {
                    regs = new Vector(2, 1);
                }
                regs.addElement(reg);
            } // end of if (reg != null)
            else log.error("Failed to register plug-in '"+CLASS_NAMES[type]+"' for bundle: "+location, null);
        } // end of while (commaTok.hasMoreTokens())
    }
}
