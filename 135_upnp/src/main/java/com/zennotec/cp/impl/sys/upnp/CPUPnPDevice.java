package com.zennotec.cp.impl.sys.upnp;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mbs.services.upnp.abstractdevice.AbstractUPnPDevice;
import com.zalnoren.mbs.services.upnp.abstractdevice.AbstractUPnPService;

import java.net.InetAddress;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;

/**
 * Implementation of the interface UPnPDevice described in OSGi UPnP
 * specification. This implementation holds one CPUPnPService
 * and can be registered together with it in the UPnP.
 */
public class CPUPnPDevice extends AbstractUPnPDevice {
   // ======================================
   //          Class support vars
   // ======================================

   /** Reference to <code>CPUPnPConfig</code>. */
   private CPUPnPConfig config = null;
   /**
    * Shared by every instance and placed directly into the properties, so it must not be modified.
    */
   private static String[] DEVICE_CAT = new String[] { "UPnP" };
   private Dictionary props;



   // ==============================================
   //          Constructor and configuration
   // ==============================================

   /**
    * Constructs the device with the given service.
    */
   public CPUPnPDevice(CPUPnPConfig config, CPUPnPService service) {
      // A device always wraps exactly one service; null is passed as the second argument.
      super(new AbstractUPnPService[] { service }, null);
      // Set config
      this.config   = config;
   }

   /**
    * Checks if device's properties changed.
    */
   public boolean isUpdateNeeded() {
      // Requires getDescriptions to have run first, otherwise props is null and this throws.
      return !props.equals(generateProps());
   }

   // ==============================================
   //               Implementation
   // ==============================================

   /**
    * Gets the descriptions; the locale is ignored. The properties
    * are generated on the first call and cached.
    * @return a dictionary with the UPnP properties
    */
   public Dictionary getDescriptions(String locale) {
      // The cached properties are never refreshed; a change in values means a new device object,
      // built by re-registration.
      if (props == null) {
         props = generateProps();
      }
      return props;
   }

   /**
    * Generates the UPNP props. This method uses config as information
    * provider.
    */
   private Hashtable generateProps() {
      Hashtable pr = new Hashtable(14);

      // The categories
      pr.put(UPnPDevice.DEVICE_CATEGORY, DEVICE_CAT);

      // Export
      pr.put("UPnP.export", "YES");

      pr.put(UPnPDevice.PRESENTATION_URL, getPresentationURL());
      // The serial number falls back to a fixed value when the system property is absent; the same
      // value is appended to the UDN.
      pr.put(UPnPDevice.SERIAL_NUMBER, System.getProperty("bje.cp.atmel.serial", "3412.bebafeca"));

      String model_description = "Sample ComfortPanel"   + config.getDisplaySize() + " /1";
      String model_name        = "ComfortPanel"       + config.getDisplaySize() + " /1";
      String type              = "urn:samplevendor:device:ComfortPanel" + config.getDisplaySize() + ":1";
      // Several identifiers embed the display size, e.g. size "9" gives type
      // "urn:samplevendor:device:ComfortPanel9:1" and UDN "uuid:8136/9".
      String udn               = "uuid:8136/" + config.getDisplaySize();

      // If there is no config
      if (config.getConfig() == null) {
         pr.put(UPnPDevice.MANUFACTURER, "Sample Devices Inc.");
         pr.put(UPnPDevice.MANUFACTURER_URL, "http://www.vendor.example");
         pr.put(UPnPDevice.FRIENDLY_NAME, "ComfortTouch");
         pr.put(UPnPDevice.MODEL_DESCRIPTION, model_description);
         pr.put(UPnPDevice.MODEL_NAME, model_name);
         pr.put(UPnPDevice.TYPE, type);
         pr.put(UPnPDevice.UDN, udn + "-" + System.getProperty("bje.cp.atmel.serial", "3412.bebafeca"));
      } else {
         pr.put(UPnPDevice.MANUFACTURER, getConfigProperty("MANUFACTURER_NAME", "Sample Devices Inc."));
         pr.put(UPnPDevice.MANUFACTURER_URL, correct(getConfigProperty("MANUFACTURER_URL", "http://www.vendor.example"), "http://"));
         pr.put(UPnPDevice.FRIENDLY_NAME, getConfigProperty("FRIENDLY_NAME", "ComfortTouch"));
         String modelNumber = getConfigProperty("MODEL_NUMBER", "");
         // Blank model numbers or descriptions are left out of the properties instead of being
         // published empty.
         if (modelNumber.trim().length() > 0) {
            pr.put(UPnPDevice.MODEL_NUMBER, modelNumber);
         }
         pr.put(UPnPDevice.MODEL_NAME,        getConfigProperty("MODEL_NAME", model_name));

         String modelDescription = getConfigProperty("MODEL_DESCRIPTION", model_description);
         if (modelDescription.trim().length() > 0) {
            pr.put(UPnPDevice.MODEL_DESCRIPTION, modelDescription);
         }

         pr.put(UPnPDevice.TYPE,              correct(getConfigProperty("URN",  type), "urn:"));
         pr.put(UPnPDevice.UDN, correct(getConfigProperty("UDN", udn) + "-" + System.getProperty("bje.cp.atmel.serial", "3412.bebafeca"), "uuid:"));
      }

      return pr;
   }

   /**
    * Adds prefix in front of s in case s does not already start with it.
    */
   private String correct(String s, String prefix) {
       if (!s.startsWith(prefix)) {
           s = prefix + s;
       }
       return s;
   }

   /**
    * Gets all icons, regarding the locale. The icon list
    * can be <code>null</code>, if the device has no icons.
    *
    * @return an array with the UPNP icons
    */
   public UPnPIcon[] getIcons(String locale) {
      return null;
   }

   /**
    * Gets the string property value from the config, or the default value.
    */
   private String getConfigProperty(String key, String defaultValue) {
       ConfigNode configNode = config.getConfig();
       if (configNode == null) {
           return defaultValue;
       }

       Object valueObj = configNode.getProperty(key);
       if (valueObj == null) {
           return defaultValue;
       }

       // Values that are not strings fall back to the default instead of throwing.
       if (valueObj instanceof String) {
           return (String)valueObj;
       }
       return defaultValue;
   }

   /**
    * Gets the presentation url property.
    */
   String getPresentationURL() {
       try {
           String port = System.getProperty("org.osgi.service.http.port", "80");

           // The first address resolved for the local host name wins over getLocalHost; the
           // default HTTP port 80 is omitted from the URL.
           InetAddress[] others = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
           String host = InetAddress.getLocalHost().getHostAddress();
           if (others != null && others.length > 0) {
               host = others[0].getHostAddress();
           }
           return "http://" + host + (port.equals("80") ? "" : (":" + port));
       } catch (Exception uhe) {
           // we will not throw exception. simply fix value.
           return "unknown IP";
       }
   }
}
