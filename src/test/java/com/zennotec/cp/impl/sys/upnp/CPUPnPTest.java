/*
 * Checks against the running panel that a UPnP device matching the export filter is registered
 * with the expected type and a MAC service with its state variables. It also checks for a
 * description file on disk whose XML repeats the registered properties. A second test swaps in a
 * new CP-UPNP configuration and announces it with a posted update event, which EventAdmin delivers
 * asynchronously. It then waits for the device to reappear under the new name and type,
 * deactivates it, and expects both the registration and the file to go away. Polling helpers wait
 * up to ten seconds each for these effects.
 */
package com.zennotec.cp.impl.sys.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.upnp.exporter.Activator;
import com.zennotec.cp.launcher.Launcher;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;

/**
 * The panel as a UPnP device with its MAC-address service: registered for export by the CP-UPNP
 * configuration and exported by the UPnP host with the panel's description.
 */
public class CPUPnPTest {

    /**
     * Matches only devices that carry the export property and whose UDN begins with the fixed
     * prefix, so other UPnP devices in the framework are ignored.
     */
    private static final String FILTER = "(&(" + UPnPDevice.UPNP_EXPORT + "=*)(" + UPnPDevice.UDN + "=uuid:8136/*))";

    @Test
    public void panelIsExportedWithItsDescription() throws Exception {
        ServiceReference ref = device(true);
        UPnPDevice device = (UPnPDevice) Panel.context().getService(ref);
        assertEquals("urn:samplevendor:device:ComfortPanel9:1", ref.getProperty(UPnPDevice.TYPE));
        UPnPService mac = device.getService("urn:samplevendor:serviceId:MACService");
        assertNotNull(mac);
        assertEquals("urn:samplevendor:service:MACService:301", mac.getType());
        assertNotNull(mac.getStateVariable("MACAddress"));
        // assertEquals against a String passes only if the default value is itself the string "9",
        // not a number.
        assertEquals("9", mac.getStateVariable("DisplaySize").getDefaultValue());

        String xml = new String(Files.readAllBytes(description(ref).toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<deviceType>urn:samplevendor:device:ComfortPanel9:1</deviceType>"));
        // The friendly name and UDN come from the service properties, so the file must agree with
        // the live registration rather than with fixed text.
        assertTrue(xml, xml.contains("<friendlyName>" + ref.getProperty(UPnPDevice.FRIENDLY_NAME) + "</friendlyName>"));
        assertTrue(xml, xml.contains("<UDN>" + ref.getProperty(UPnPDevice.UDN) + "</UDN>"));
        assertTrue(xml, xml.contains("<serviceType>urn:samplevendor:service:MACService:301</serviceType>"));
    }

    @Test
    public void projectUpdateAppliesTheUPnPConfiguration() throws Exception {
        BundleContext bc = Panel.context();
        device(true);
        CPConfigurable config = (CPConfigurable) bc.getService(
                bc.getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-UPNP)")[0]);
        ConfigNode old = config.getConfig();
        try {
            ConfigNode root = new ConfigNode();
            root.setProperty("FRIENDLY_NAME", "Hall panel");
            root.setProperty("URN", "urn:acme:device:Panel:1");
            config.setConfig(root);
            updated();
            // Waits on the new friendly name rather than on mere presence, because the device from
            // the previous configuration can still be registered when polling starts.
            ServiceReference ref = awaitDevice("Hall panel");
            assertEquals("urn:acme:device:Panel:1", ref.getProperty(UPnPDevice.TYPE));
            UPnPDevice device = (UPnPDevice) bc.getService(ref);
            assertEquals("urn:acme:service:MACService:301", device.getServices()[0].getType());

            // Located while the device is still registered, because once it is gone there is no
            // reference left to read its UDN from.
            File file = description(ref);
            root.setProperty("ACTIVE", Boolean.FALSE);
            config.setConfig(root);
            updated();
            assertNull("device still registered", device(false));
            assertFalse("description still exported", file.exists());
        } finally {
            // Restores the earlier tree, or an empty node if there was none, and re-announces it
            // so the default device comes back for later tests.
            config.setConfig(old != null ? old : new ConfigNode());
            updated();
        }
        assertNotNull(device(true));
    }

    /** Posts the event of a finished complete project update. */
    private static void updated() {
        Hashtable props = new Hashtable();
        props.put("id", Integer.valueOf(2));
        Panel.service(EventAdmin.class).postEvent(new Event("com/zennotec/update", props));
    }

    /** @return the panel's exported device, waiting until it is there (or gone) */
    private static ServiceReference device(boolean present) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        ServiceReference[] refs;
        do {
            refs = Panel.context().getServiceReferences(UPnPDevice.class.getName(), FILTER);
            // Stops as soon as presence matches the wanted state; otherwise the loop ends at the
            // deadline and the assertion below fails the test.
            if ((refs != null) == present) {
                break;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        assertEquals(present, refs != null);
        // Only the first match is returned when several are registered.
        return refs == null ? null : refs[0];
    }

    private static ServiceReference awaitDevice(String friendlyName) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ServiceReference[] refs = Panel.context().getServiceReferences(UPnPDevice.class.getName(), FILTER);
            if (refs != null && friendlyName.equals(refs[0].getProperty(UPnPDevice.FRIENDLY_NAME))) {
                return refs[0];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no device named " + friendlyName);
    }

    /** @return the description file the UPnP host wrote for the device, waiting for it */
    private static File description(ServiceReference ref) throws Exception {
        File file = Activator.descriptionFile(new File(Launcher.getRunDir(), "upnp"),
                (String) ref.getProperty(UPnPDevice.UDN));
        long end = System.currentTimeMillis() + 10000;
        while (!file.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(file + " not written", file.exists());
        return file;
    }
}
