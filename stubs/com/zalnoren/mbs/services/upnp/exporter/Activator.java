/*
 * Stand-in for the platform's UPnP host (the base driver that exports local OSGi UPnPDevice
 * services to the network). Plain: nothing is announced on the network. Each UPnPDevice service
 * that has the UPnP.export property is "exported" by writing its UPnP device description, and one
 * service description per service, to the folder "upnp" of the run folder (system property
 * cp.run.dir, default "run"), as <UDN>.xml and <UDN>.<n>.xml (characters other than letters,
 * digits, '.' and '-' of the UDN become '_'); the files are deleted when the device goes away.
 */
package com.zalnoren.mbs.services.upnp.exporter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPLocalStateVariable;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

  /** Device properties written to the description, with their element names, in schema order. */
  private static final String[][] FIELDS = {
    {UPnPDevice.TYPE, "deviceType"},
    {UPnPDevice.FRIENDLY_NAME, "friendlyName"},
    {UPnPDevice.MANUFACTURER, "manufacturer"},
    {UPnPDevice.MANUFACTURER_URL, "manufacturerURL"},
    {UPnPDevice.MODEL_DESCRIPTION, "modelDescription"},
    {UPnPDevice.MODEL_NAME, "modelName"},
    {UPnPDevice.MODEL_NUMBER, "modelNumber"},
    {UPnPDevice.MODEL_URL, "modelURL"},
    {UPnPDevice.SERIAL_NUMBER, "serialNumber"},
    {UPnPDevice.UDN, "UDN"},
    {UPnPDevice.UPC, "UPC"},
  };

  private ServiceTracker tracker;
  private File dir;

  public void start(BundleContext bc) throws Exception {
    dir = new File(System.getProperty("cp.run.dir", "run"), "upnp");
    tracker = new ServiceTracker(bc, bc.createFilter("(&(objectClass=" + UPnPDevice.class.getName()
        + ")(" + UPnPDevice.UPNP_EXPORT + "=*))"), null) {
      public Object addingService(ServiceReference ref) {
        UPnPDevice device = (UPnPDevice) super.addingService(ref);
        export(ref, device);
        return device;
      }

      public void modifiedService(ServiceReference ref, Object device) {
        export(ref, (UPnPDevice) device);
      }

      public void removedService(ServiceReference ref, Object device) {
        unexport(ref);
        super.removedService(ref, device);
      }
    };
    tracker.open();
  }

  public void stop(BundleContext bc) {
    if (tracker != null) {
      tracker.close();
      tracker = null;
    }
  }

  /**
   * @return the description file of the device with that UDN
   */
  public static File descriptionFile(File dir, String udn) {
    return new File(dir, udn.replaceAll("[^A-Za-z0-9.-]", "_") + ".xml");
  }

  private void export(ServiceReference ref, UPnPDevice device) {
    String udn = (String) ref.getProperty(UPnPDevice.UDN);
    if (udn == null) {
      System.out.println("[ERROR] UPnP exporter: device without " + UPnPDevice.UDN + " not exported");
      return;
    }
    File file = descriptionFile(dir, udn);
    String base = file.getName().substring(0, file.getName().length() - 4);
    dir.mkdirs();
    try (Writer w = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
      w.write("<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n");
      w.write("  <specVersion><major>1</major><minor>0</minor></specVersion>\n  <device>\n");
      for (int i = 0; i < FIELDS.length; i++) {
        element(w, "    ", FIELDS[i][1], ref.getProperty(FIELDS[i][0]));
      }
      UPnPService[] services = device.getServices();
      if (services != null && services.length > 0) {
        w.write("    <serviceList>\n");
        for (int i = 0; i < services.length; i++) {
          String scpd = base + "." + i + ".xml";
          w.write("      <service>\n");
          element(w, "        ", "serviceType", services[i].getType());
          element(w, "        ", "serviceId", services[i].getId());
          element(w, "        ", "SCPDURL", scpd);
          // Nothing in this stub answers the control and event paths written here; an OSGi UPnP
          // base driver serves them, invoking the device's actions for control requests and
          // delivering state variable events to subscribers.
          element(w, "        ", "controlURL", base + "." + i + "/control");
          element(w, "        ", "eventSubURL", base + "." + i + "/events");
          w.write("      </service>\n");
          writeService(new File(dir, scpd), services[i]);
        }
        w.write("    </serviceList>\n");
      }
      element(w, "    ", "presentationURL", ref.getProperty(UPnPDevice.PRESENTATION_URL));
      w.write("  </device>\n</root>\n");
    } catch (IOException e) {
      System.out.println("[ERROR] UPnP exporter: cannot write " + file + ": " + e);
      return;
    }
    System.out.println("[INFO] UPnP exporter: exported " + ref.getProperty(UPnPDevice.TYPE) + " as " + file);
  }

  private void writeService(File file, UPnPService service) throws IOException {
    try (Writer w = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
      w.write("<?xml version=\"1.0\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">\n");
      w.write("  <specVersion><major>1</major><minor>0</minor></specVersion>\n  <serviceStateTable>\n");
      // The service description written here has only the state table, with each variable's name,
      // type, value and event flag; the actions from getActions and the variables' allowed values,
      // minimum, maximum and step, which a UPnP service description carries, are left out.
      UPnPStateVariable[] vars = service.getStateVariables();
      for (int i = 0; vars != null && i < vars.length; i++) {
        w.write("    <stateVariable sendEvents=\"" + (vars[i].sendsEvents() ? "yes" : "no") + "\">\n");
        element(w, "      ", "name", vars[i].getName());
        element(w, "      ", "dataType", vars[i].getUPnPDataType());
        element(w, "      ", "defaultValue", vars[i] instanceof UPnPLocalStateVariable
            ? ((UPnPLocalStateVariable) vars[i]).getCurrentValue() : vars[i].getDefaultValue());
        w.write("    </stateVariable>\n");
      }
      w.write("  </serviceStateTable>\n</scpd>\n");
    }
  }

  private void unexport(ServiceReference ref) {
    String udn = (String) ref.getProperty(UPnPDevice.UDN);
    if (udn == null) {
      return;
    }
    File file = descriptionFile(dir, udn);
    String base = file.getName().substring(0, file.getName().length() - 4);
    file.delete();
    File[] scpds = dir.listFiles((d, name) -> name.startsWith(base + ".")
        && name.substring(base.length()).matches("\\.[0-9]+\\.xml"));
    for (int i = 0; scpds != null && i < scpds.length; i++) {
      scpds[i].delete();
    }
  }

  private static void element(Writer w, String indent, String name, Object value) throws IOException {
    if (value == null) {
      return;
    }
    String s = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    w.write(indent + "<" + name + ">" + s + "</" + name + ">\n");
  }
}
