/*
 * Converts mobile device events, controller info, configuration trees, timestamps, localizations,
 * data point values and group address values into org.json structures. Several exports share one
 * layout, type -> instance id -> object, built by folding each configurable into a single
 * accumulator JSONObject through private helpers that return that same object. Config trees are
 * converted recursively by configNodeToJSON, with every property value written as a string.
 * Localization properties files and a binary CP-EIB config file are read from storage folders
 * fixed when the class loads. The instance field maxTimestamp is reset by
 * exportConfigurablesTimestamps and raised by createTimestampJSON. Failures other than
 * MobileException are wrapped into MobileException with code 500.
 */
package com.zennotec.cp.impl.app.mobile;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.mobile.MobileException;
import com.zennotec.cp.impl.app.mobile.event.AppConfigChangedEvent;
import com.zennotec.cp.impl.app.mobile.event.GAValueEvent;
import com.zennotec.cp.impl.app.mobile.event.MobileDeviceEvent;
import com.zennotec.cp.impl.app.mobile.event.UserLanguageChangedEvent;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPColor;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.cp.sys.utils.ConfigUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHandler {

    /**
     * Level passed to every Logger call here; debug text is built only after Logger.isDebugOn
     * confirms it, so the string concatenation is skipped when debug is off.
     */
    private static final int LOG_LEVEL = 4;
    
    private static final String CP_EIB = "CP-EIB";
    /**
     * Storage folders are resolved once when the class loads, from system properties with relative
     * defaults, so setting mbs.storage.root or bje.cp.locale.dir later does not move them. The EIB
     * binary file is read from configsDir and localization files from subfolders of
     * localizationDir.
     */
    private static File storageDir = new File(System.getProperty("mbs.storage.root", "storage"));
    private static File configsDir = new File(storageDir, "configs");
    private static File localizationDir = new File(storageDir, System.getProperty("bje.cp.locale.dir", "localization"));
    
    /**
     * These folder names are public and not final, and localizationsToJSON reads them on every
     * lookup, so a reassignment changes where later localization files are searched.
     */
    public static String ALWAYS_PRESENT_DIRNAME = "always_present";
    
    public static String ALWAYS_PRESENT_SERVICES_DIRNAME = "services";
    public static String ALWAYS_PRESENT_APPS_DIRNAME = "applications";
    public static String SINGLETONS_DIRNAME = "singletons";
    public static String MULTIPLES_DIRNAME = "multiples";
    
    
    
    /**
     * Keys inside the events object; entries whose value is an empty string act as flags with no
     * payload.
     */
    public static final String KEEP_ALIVE_KEY = "KEEP_ALIVE";
    public static final String GA_VALUE_KEY = "GA_VALUE";
    public static final String PROJECT_IMPORT_STARTED_KEY = "PROJECT_IMPORT_STARTED";
    public static final String APP_CONFIG_CHANGED_KEY = "APP_CONFIG_CHANGED";
    public static final String USER_LANG_CHANGED_KEY = "USER_LANG_CHANGED";
    public static final String DEVICE_UNPAIRED_KEY = "DEVICE_UNPAIRED";

    /**
     * System property read on each exportConfigurables call; exactly "json", the default, selects
     * the JSONObject form, and any other value selects the hand-built string form.
     */
    public static final String EXPORT_CONFIGS_TYPE_KEY = "com.zennotec.mobile.export";
    public static final String DEFAULT_EXPORT_CONFIG_TYPE = "json";
    
    /**
     * Largest $TS seen during the current exportConfigurablesTimestamps call; reset to -1 there
     * and raised by createTimestampJSON, so it is state shared by those two methods on this
     * instance.
     */
    private long maxTimestamp;

    /**
     * Builds {"events": {...}} from a list of MobileDeviceEvent objects. A null or empty list
     * yields only KEEP_ALIVE. Events of unlisted types are skipped, so a list holding only those
     * gives an empty events object without KEEP_ALIVE. Any failure, including a ClassCastException
     * from an element of the wrong class, becomes MobileException 500.
     */
    public JSONObject exportEvents(ArrayList events) throws MobileException {
        if (Logger.isDebugOn(LOG_LEVEL)) debug("Export events as JSON: " + (events != null ? ("" + events.size()) : "0"));
        JSONObject json = new JSONObject();
        JSONObject eventsJSON = new JSONObject();
        
        try {
            if (events == null || events.size() == 0) {
                eventsJSON.put(KEEP_ALIVE_KEY, "");
            } else {
                MobileDeviceEvent event = null;
                for (int i = 0; i < events.size(); i++) {
                    event = (MobileDeviceEvent) events.get(i);
                    
                    byte eventType = event.getType();
                    
                    // Flag keys written twice overwrite the same entry, so two DEVICE_UNPAIRED
                    // events give one key, and for USER_LANG_CHANGED the last event's language
                    // wins. GA values and app config changes instead accumulate across events.
                    switch (eventType) {
                        case MobileDeviceEvent.GA_VALUE:
                            eventsJSON = exportGAValueEvent(eventsJSON, (GAValueEvent) event);
                            break;
                        case MobileDeviceEvent.PROJECT_IMPORT_STARTED:
                            eventsJSON.put(PROJECT_IMPORT_STARTED_KEY, "");
                            break;
                        case MobileDeviceEvent.APP_CONFIG_CHANGED:
                            eventsJSON = exportAppConfigChangedEvent(eventsJSON, (AppConfigChangedEvent) event);
                            break;
                        case MobileDeviceEvent.USER_LANG_CHANGED:
                            eventsJSON.put(USER_LANG_CHANGED_KEY, ((UserLanguageChangedEvent) event).getLanguage());
                            break;
                        case MobileDeviceEvent.DEVICE_UNPAIRED:
                            eventsJSON.put(DEVICE_UNPAIRED_KEY, "");
                            break;
                        default:
                            break;
                    }
                }
            }
            
            json.put("events", eventsJSON);
        } catch (Exception e) {
            throw new MobileException(e.getMessage(), 500);
        }

        return json;
    }

    /**
     * Copies every table entry into {"info": {...}}; a null table gives an empty info object. Keys
     * are cast to String, so a key of another class ends in MobileException 500.
     */
    public JSONObject exportCPInfo(Hashtable infoTable) throws MobileException {
        if (Logger.isDebugOn(LOG_LEVEL)) debug("Export cp info as JSON: " + (infoTable != null ? ("" + infoTable.size()) : "0"));
        JSONObject json = new JSONObject();
        JSONObject jsonInfo = new JSONObject();
        
        try {
            if (infoTable != null) {
                String key = null;
                Object value = null;
                
                for (Enumeration e = infoTable.keys() ; e.hasMoreElements();) {
                    key = (String) e.nextElement();
                    value = infoTable.get(key);
                    jsonInfo.put(key, value);
                }
            }
            
            json.put("info", jsonInfo);
        } catch (Exception e) {
            throw new MobileException(e.getMessage(), 500);
        }

        return json;
    }
    
    /**
     * Appends one single-key object {address: data} per event to the GA_VALUE array, creating the
     * array on the first event. Addresses are not merged: events for address A, then B, then A
     * again give three array elements in that order.
     */
    private JSONObject exportGAValueEvent(JSONObject json, GAValueEvent event) throws Exception {
        JSONArray gaEventsJSON = null;
        JSONObject eventJSON = null;
                
        if (json.has(GA_VALUE_KEY)) {//there are other GA events
            gaEventsJSON = (JSONArray) json.get(GA_VALUE_KEY);
        } else {//first GA event 
            gaEventsJSON = new JSONArray();
        }

        eventJSON = new JSONObject();
        eventJSON.put(event.getAddress(), event.getData());
        gaEventsJSON.put(eventJSON);
        json.put(GA_VALUE_KEY, gaEventsJSON);

        return json;
    }

    /**
     * Merges the changed configurable's config into APP_CONFIG_CHANGED as type -> instance id ->
     * config, the same layout as the full configuration export. If the factory finds no
     * configurable for the event's type and id, the event is dropped and json is returned
     * unchanged. Two changes to the same instance keep only the later config.
     */
    private JSONObject exportAppConfigChangedEvent(JSONObject json, AppConfigChangedEvent event) throws Exception {
        JSONObject eventJSON = null;
        
        if (json.has(APP_CONFIG_CHANGED_KEY)) {//there are other APP config changed events
            eventJSON = json.getJSONObject(APP_CONFIG_CHANGED_KEY);
        } else {
            eventJSON = new JSONObject();//first event
        }
        
        CPConfigurable configurable = MobileApplicationFactory.getCPConfigurable(event.getAppType(), event.getAppId());
        if (configurable == null) {
            return json;
        }
        
        eventJSON = configurableToJSON(eventJSON, configurable);

        json.put(APP_CONFIG_CHANGED_KEY, eventJSON);
        return json;
    }
    
    /**
     * Returns the distinct configurable types as a JSONArray in first-seen order, the
     * LinkedHashSet dropping repeats: types T, U, T give [T, U]. CP-EIB entries are listed like
     * any other type here.
     */
    public Object exportConfigurablesTypes(ArrayList configurables, boolean exportEIB, ArrayList gaList) throws MobileException {
        CPConfigurable configurable = null;
        LinkedHashSet types = new LinkedHashSet();
        for (int i = 0; i < configurables.size(); i++) {
            configurable = (CPConfigurable) configurables.get(i);
            String type = configurable.getType();
            types.add(type);
        }
        
        JSONArray res = new JSONArray();
        
        String type = null;
        Iterator iter = types.iterator();
        while(iter.hasNext()) {
            type = (String) iter.next(); 
            res.put(type);
        }
        return res;
    }
    
    /**
     * Chooses the output form from the system property on each call, so callers receive either a
     * JSONObject or a String.
     */
    public Object exportConfigurables(ArrayList configurables, boolean exportEIB, ArrayList gaList) throws MobileException {
        String exportType = System.getProperty(EXPORT_CONFIGS_TYPE_KEY, DEFAULT_EXPORT_CONFIG_TYPE);
        if (exportType.equals("json")) {
            return exportConfigurablesAsJSONObject(configurables, exportEIB, gaList);
        } else {
            return exportConfigurablesAsString(configurables, exportEIB, gaList);
        }
    }
    
    /**
     * Builds the same type -> id -> config layout as exportConfigurablesAsJSONObject, but writes
     * the outer two levels by hand with a StringBuffer and takes each inner config from
     * JSONObject.toString. Type and instance order follow HashMap iteration, not input order. A
     * null or empty list returns "{}" at once, even when exportEIB is set.
     */
    public Object exportConfigurablesAsString(ArrayList configurables, boolean exportEIB, ArrayList gaList) throws MobileException {
        if (Logger.isDebugOn(LOG_LEVEL)) debug("Export configurables as JSON string: " + (configurables != null ? ("" + configurables.size()) : "0"));
        if (configurables == null || configurables.size() == 0) {
            return "{}";
        }
        
        /* configurables stores in the following format
         * 
         * {
         *  type1 : {
         *      id1: JSONObject,
         *      id2: JSONObject,
         *   },
         *  type2 : {
         *      id1: JSONObject,
         *      id2: JSONObject,
         *      id3: JSONObject,
         *      id4: JSONObject,
         *   },
         *  type3 : {
         *      id1: JSONObject,
         *      id2: JSONObject,
         *      id3: JSONObject,
         *      id4: JSONObject,
         *      id5: JSONObject,
         *      id6: JSONObject,
         *   },
         *   
         * }
         */
        Map /*<String, Map<String, JSONObject> >*/ types = new HashMap();
        CPConfigurable configurable = null;
        
        try {
            for (int i = 0; i < configurables.size(); i++) {
                configurable = (CPConfigurable) configurables.get(i);
                if (CP_EIB.equals(configurable.getType())) {//we will export EIB separately
                    continue;
                }

                String type = configurable.getType();
                String id = "" + configurable.getInstanceId();
                
                if (Logger.isDebugOn(LOG_LEVEL)) debug("Export [" + type + "," + id + "]");
                
                // Instances of one type collect in a map created when the type is first seen and
                // put back into types on each pass.
                Map /*<String, JSONObject>*/ instances = (Map) types.get(type);
                if (instances == null) {
                    instances = new HashMap();
                } 
                
                JSONObject jsonConfig = configNodeToJSON(configurable.getConfig());
                // A configurable with no config gives no entry, as JSONObject.put leaves it out of
                // the JSON export.
                if (jsonConfig != null) {
                    instances.put(id, jsonConfig);
                }
                
                // Runs even when the config was null, so a type whose only instances have no
                // config still appears as an empty object, e.g. "T":{}.
                types.put(type, instances);
                jsonConfig = null;
            }
            
            // The EIB part is built from gaList and stored under instance id "-1", standing in for
            // the CP-EIB configurables skipped in the loop.
            if (exportEIB) {
                JSONObject jsonConfig = exportEIBValues(gaList);
                Map /*<String, JSONObject>*/ instances = new HashMap();
                instances.put("-1", jsonConfig);
                // The type key is CP_EIB ("CP-EIB"), as in the JSON export.
                types.put(CP_EIB, instances);
                jsonConfig = null;
            }
        } catch(MobileException me) {
            throw me;
        } catch (Exception e) {
            throw new MobileException(e.getMessage(), 500);
        }
        
        
        //now create the string
        
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        //iterate over types
        String type = null;
        Iterator iter = types.keySet().iterator();
        while(iter.hasNext()) {
            type = (String) iter.next();
            sb.append("\"").append(type).append("\"").append(":");
            sb.append("{");
            //now iterate over instances
            Map /*<String, JSONObject>*/ instances = (Map) types.get(type);
            String id = null;
            JSONObject json = null;
            Iterator iter2 = instances.keySet().iterator();
            while(iter2.hasNext()) {
                id = (String) iter2.next();
                json = (JSONObject) instances.get(id);
                sb.append("\"").append(id).append("\"").append(":");
                sb.append(json.toString());
                json = null;
                //add , if there's more elements
                if (iter2.hasNext()) {
                    sb.append(",");
                }
            }
            sb.append("}");
            //add , if there's more elements
            if (iter.hasNext()) {
                sb.append(",");
            }
        }
        sb.append("}");
        
        types.clear();
        types = null;
        return sb.toString();
    }
    
    /**
     * Folds each non-EIB configurable into one JSONObject through configurableToJSON. Only a null
     * list returns early, so an empty list with exportEIB set still yields
     * {"CP-EIB":{"-1":{...}}}. Two configurables with the same type and id leave only the later
     * config.
     */
    public JSONObject exportConfigurablesAsJSONObject(ArrayList configurables, boolean exportEIB, ArrayList gaList) throws MobileException {
        if (Logger.isDebugOn(LOG_LEVEL)) debug("Export configurables as JSON: " + (configurables != null ? ("" + configurables.size()) : "0"));
        if (configurables == null) {
            return new JSONObject();
        }
        CPConfigurable configurable = null;
        JSONObject json = new JSONObject();
        
        try {
            for (int i = 0; i < configurables.size(); i++) {
                configurable = (CPConfigurable) configurables.get(i);
                if (CP_EIB.equals(configurable.getType())) {//we will export EIB separately
                    continue;
                }
                json = configurableToJSON(json, configurable);
            }
            
            if (exportEIB) {
                json = exportEIB(json, configurables, gaList);
            }
            
        } catch(MobileException me) {
            throw me;
        } catch (Exception e) {
            throw new MobileException(e.getMessage(), 500);
        }
        
        return json;
    }
    
    
    /**
     * Produces type -> id -> {"$TS": timestamp string} for every configurable, CP-EIB included,
     * plus a SUMMARY type whose instance "-1" holds the largest timestamp. Example: $UPDATED
     * values 1000 and 2500 and one config without it give "1000", "2500" and "-1", and SUMMARY $TS
     * "2500"; an empty list gives SUMMARY "-1".
     */
    public JSONObject exportConfigurablesTimestamps(ArrayList configurables, boolean exportEIB) throws MobileException {
        if (Logger.isDebugOn(LOG_LEVEL)) debug("Export configurables timestamps as JSON: " + (configurables != null ? ("" + configurables.size()) : "0"));
        if (configurables == null) {
            return new JSONObject();
        }
        CPConfigurable configurable = null;
        JSONObject json = new JSONObject();
        // Reset here because createTimestampJSON only ever raises it; without this the summary
        // could carry a value from an earlier call.
        maxTimestamp = -1;
        
        try {
            for (int i = 0; i < configurables.size(); i++) {
                configurable = (CPConfigurable) configurables.get(i);
                json = timestampToJSON(json, configurable);
            }
           
            //summary entry with the latest timestamp under the -1 instance
            JSONObject jsonId = new JSONObject();
            JSONObject timestampJSON = new JSONObject();
            timestampJSON.put("$TS", "" + maxTimestamp);
            jsonId.put("-1", timestampJSON);
            json.put("SUMMARY", jsonId);
            
        } catch(MobileException me) {
            throw me;
        } catch (Exception e) {
            throw new MobileException(e.getMessage(), 500);
        }
        
        return json;
    }
    
    /**
     * Returns {"language": [...]} with userLanguage first, then the available languages in list
     * order with every copy of userLanguage left out. Example: "en" with " en, de ,fr" gives
     * ["en","de","fr"]. A null availableLanguages fails in trim and, like any error here, becomes
     * MobileException 500.
     */
    public JSONObject exportUserLanguages(String userLanguage, String availableLanguages) throws MobileException {
        if (Logger.isDebugOn(LOG_LEVEL)) debug("Export user languages(" + userLanguage + "," + availableLanguages + ")");
        JSONObject languageJSON = new JSONObject();
        JSONArray languageListJSON = new JSONArray();
        
        try {
            languageListJSON.put(0, userLanguage);
            int count = 1;
            
            ArrayList languages = parseAvailableLanguages(availableLanguages);
    
            String lang = null;
            for (int i = 0; i < languages.size(); i++) {
                lang = (String) languages.get(i);
                if (!userLanguage.equals(lang)) {//make sure we don't add the user app language
                    languageListJSON.put(count, lang);
                    count ++;
                }
            }
            
            languageJSON.put("language", languageListJSON);
        } catch (Exception e) {
            throw new MobileException(e.getMessage(), 500);
        }
        return languageJSON;
    }

    /**
     * Collects localization strings per configurable type as type -> {language -> {key -> text}}.
     * All configurables of one type share a single entry, because localizationsToJSON reads files
     * only for the first one it meets.
     */
    public JSONObject exportLocalizations(ApplicationManager appManager, ArrayList configurables,
            String language) throws MobileException {
        if (Logger.isDebugOn(LOG_LEVEL)) debug("Export localizations as JSON language(" + language + "). CPConfigurables: " + (configurables != null ? ("" + configurables.size()) : "0"));
        if (configurables == null) {
            return new JSONObject();
        }
        CPConfigurable configurable = null;
        JSONObject json = new JSONObject();
        
        try {
            for (int i = 0; i < configurables.size(); i++) {
                configurable = (CPConfigurable) configurables.get(i);
                json = localizationsToJSON(appManager, json, configurable, language);
            }
        } catch(MobileException me) {
            throw me;
        } catch (Exception e) {
            throw new MobileException(e.getMessage(), 500);
        }
        
        return json;
    }

   
    /**
     * Builds type -> id -> {data point number -> raw value} from configurables that are
     * ApplicationService instances with a DATA_POINTS node; all others add nothing. A data point
     * child whose name after "DP" is not a number makes Integer.parseInt throw, which ends as
     * MobileException 500.
     */
    public JSONObject exportDPValues(ArrayList configurables) throws MobileException {
        if (Logger.isDebugOn(LOG_LEVEL)) debug("Export DP values. CPConfigurables: " + (configurables != null ? ("" + configurables.size()) : "0"));
        if (configurables == null) {
            return new JSONObject();
        }
        CPConfigurable configurable = null;
        JSONObject json = new JSONObject();
        
        try {
            for (int i = 0; i < configurables.size(); i++) {
                configurable = (CPConfigurable) configurables.get(i);
                json = dpConfigurableToJSON(json, configurable);
            }
            
        } catch(MobileException me) {
            throw me;
        } catch (Exception e) {
            throw new MobileException(e.getMessage(), 500);
        }
        
        return json;
    }

    /**
     * Maps each group address in gaList to the raw value returned by
     * eibComm.getCurrentGroupValueNoDefault. Addresses already present are not queried again; an
     * address whose value is null gets no key, so a later repeat of it is queried again.
     */
    public JSONObject exportGAValues(DPProtocolCommunicator eibComm, ArrayList gaList) throws MobileException {
        if (Logger.isDebugOn(LOG_LEVEL)) debug("Export GA values");
        if (gaList == null) {
            return new JSONObject();
        }
        
        JSONObject json = new JSONObject();
        
        try {
            String groupAddress = null;
            for (int i = 0; i < gaList.size(); i++) {
                groupAddress = (String) gaList.get(i);
                if (!json.has(groupAddress)) {
                    byte[] raw = eibComm.getCurrentGroupValueNoDefault(groupAddress);
                    if (raw != null) {
                        json.put(groupAddress, raw);
                    }
                }
            }
        } catch (Exception e) {
            throw new MobileException(e.getMessage(), 500);
        }
        
        return json;
    }
    
    /**
     * Picks the localization folder from the instance type reported by the application manager and
     * stores the language map under the configurable's type. The has(type) check makes the first
     * configurable of each type the only one that triggers file reads.
     */
    private JSONObject localizationsToJSON(ApplicationManager appManager, JSONObject json, CPConfigurable configurable, String language) throws Exception {
        String type = configurable.getType();
        
        if (json.has(type)) {
            //localizations for this type were already exported, skip
            return json;
        }
        
        //check if service or application
        int instanceType = appManager.getInstanceType(type);
        File localizationPath = null;
        // Only -1, 0, 1 and 2 are handled; any other value leaves localizationPath null.
        switch (instanceType) {
        case -1://always present service
            localizationPath = new File(new File(localizationDir, ALWAYS_PRESENT_DIRNAME),
                    ALWAYS_PRESENT_SERVICES_DIRNAME);
            break;
        case 0://always present application
            localizationPath = new File(new File(localizationDir, ALWAYS_PRESENT_DIRNAME),
                    ALWAYS_PRESENT_APPS_DIRNAME);
            break;
        case 1://singleton
            localizationPath = new File(localizationDir, SINGLETONS_DIRNAME);
            break;
        case 2://multiple
            localizationPath = new File(localizationDir, MULTIPLES_DIRNAME);
            break;
        }
        
        JSONObject localizationJSON = createLocalizationJSON(configurable, language, localizationPath);
        json.put(type, localizationJSON);

        return json;
    }

    /**
     * Reads <type>.properties and then <type>_<language>.properties from localizationPath and
     * returns {language: merged keys}. Because the locale file is loaded second, its entries
     * overwrite default ones: a default TITLE=A with a locale TITLE=B gives TITLE=B, while keys
     * found only in the default file remain.
     */
    private JSONObject createLocalizationJSON(CPConfigurable configurable,
            String language, File localizationPath) throws Exception {

        if (Logger.isDebugOn(LOG_LEVEL)) debug("Create localizations for " + configurable.getType() + " language: " + language);
        
        File defaultFile = new File(localizationPath, configurable.getType() + ".properties");
        File localeFile = new File(localizationPath, configurable.getType() + "_" + language + ".properties");
        
        //always include the default localization
        boolean exportDefault = true;
        JSONObject localizationJSON = new JSONObject();
        JSONObject json = loadLocalizations(new JSONObject(), exportDefault, defaultFile, localeFile);
        localizationJSON.put(language, json);
        
        return localizationJSON;
    }

    /**
     * Loads the default file only when exportDefaut is true, then always the locale file, adding
     * both into json. A missing or unreadable file contributes nothing instead of failing, because
     * loadProperties returns null and includeLocalizations ignores null.
     */
    public static JSONObject loadLocalizations(JSONObject json, boolean exportDefaut, File defaultFile, File localeFile) throws Exception {
        Properties props = null;
        if (exportDefaut) {
            props = loadProperties(defaultFile);
            if (Logger.isDebugOn(LOG_LEVEL)) debug("Loaded " + defaultFile.getAbsolutePath() + ": " + (props != null ? "yes" : "no"));
            json = includeLocalizations(json, props);
        }
        
        props = loadProperties(localeFile);
        if (Logger.isDebugOn(LOG_LEVEL)) debug("Loaded " + localeFile.getAbsolutePath() + ": " + (props != null ? "yes" : "no"));
        json = includeLocalizations(json, props);
        
        return json;
    }

    
    /**
     * Copies every property into json as key -> value, overwriting keys already present; null
     * props leave json unchanged.
     */
    public static JSONObject includeLocalizations(JSONObject json, Properties props) throws Exception {
        if (props == null) {
            return json;
        }
        
        String key = null;
        String value = null;
        for(Enumeration e = props.keys() ; e.hasMoreElements();) {
            key = (String) e.nextElement();
            value = props.getProperty(key);
            json.put(key, value);
        }
        
        return json;
    }

    /**
     * Returns a loaded UTF8Properties, or null after logging when the file does not exist or
     * loading throws. The stream is closed in finally, and errors from close are ignored so they
     * cannot replace the result.
     */
    public static Properties loadProperties(File propsFile) {
        if (!propsFile.exists()) {
            Logger.info(LOG_LEVEL, "Localization file: " + propsFile.getAbsolutePath() + " not exists");
            return null;
        }

        FileInputStream fis = null;
        try {
            Properties props = new UTF8Properties();
            fis = new FileInputStream(propsFile);
            props.load(fis);
            return props;
        } catch (Exception e) {
            Logger.error(LOG_LEVEL, "Error loading localization file: " + propsFile + ". Reason: " + e.getMessage());
            return null;
        } finally {
            if (fis != null) {
                try { fis.close(); } catch(Exception e) { }
            }
        }
    }

    /**
     * Splits on commas and trims each part. StringTokenizer treats adjacent commas as one
     * separator, so "de,,fr" gives [de, fr], but "de, ,fr" gives an empty string in the middle
     * because the space is a token until trimmed; a blank input gives an empty list.
     */
    private ArrayList parseAvailableLanguages(
            String availableLanguages) {
        ArrayList list = new ArrayList();
        StringTokenizer st = new StringTokenizer(availableLanguages.trim(), ",");
        String lang = null;
        while (st.hasMoreElements()) {
            lang = (String) st.nextElement();
            list.add(lang.trim());
        }
        return list;
    }

    /**
     * Places the EIB group address configs under CP_EIB with instance id "-1", the same slot the
     * string export uses.
     */
    private JSONObject exportEIB(JSONObject json, ArrayList configurables, ArrayList gaList) throws Exception {
        JSONObject jsonEIB = exportEIBValues(gaList);
        JSONObject jsonId = new JSONObject();
        jsonId.put("-1", jsonEIB);
        json.put(CP_EIB, jsonId);
        return json;
    }

    /**
     * Reads the CP-EIB binary config on every call and, for each distinct address in gaList,
     * stores the converted child node of that name. An address with no child node gets null from
     * configNodeToJSON, and org.json's put with null removes the key, so that address is absent.
     */
    private JSONObject exportEIBValues(ArrayList gaList) throws Exception {
        if (Logger.isDebugOn(LOG_LEVEL)) debug("Export EIB");

        ConfigNode eibConfigNode = loadEIBConfigNode();
        JSONObject jsonEIB = new JSONObject();
        if (eibConfigNode != null) {//no group addresses if the EIB file could not be loaded
            //iterate over ga list
            String groupAddress = null;
            for (int i = 0; i < gaList.size(); i++) {
                groupAddress = (String) gaList.get(i);

                if (!jsonEIB.has(groupAddress)) {//skip duplicate addresses
                    jsonEIB.put(groupAddress, configNodeToJSON(eibConfigNode.getChild(groupAddress)));
                }
            }
        }
        return jsonEIB;
    }

    /**
     * Adds one configurable into json under type -> instance id, reusing the type object when
     * present so instances of one type share it. A null config makes configNodeToJSON return null,
     * and put with null removes the id, so that instance is absent.
     */
    private JSONObject configurableToJSON(JSONObject json, CPConfigurable configurable) throws Exception {
        String type = configurable.getType();
        String id = "" + configurable.getInstanceId();
        
        if (Logger.isDebugOn(LOG_LEVEL)) debug("Export [" + type + "," + id + "]");

        JSONObject jsonId = json.has(type) ? json.getJSONObject(type) : new JSONObject(); 
        
        JSONObject jsonConfig = configNodeToJSON(configurable.getConfig());
        jsonId.put(id, jsonConfig);
        
        json.put(type, jsonId);
        
        return json;
    }
    
    /**
     * Uses the same type -> id placement as configurableToJSON, but the value is the {"$TS": ...}
     * object from createTimestampJSON.
     */
    private JSONObject timestampToJSON(JSONObject json, CPConfigurable configurable) throws Exception {
        String type = configurable.getType();
        String id = "" + configurable.getInstanceId();

        if (Logger.isDebugOn(LOG_LEVEL)) debug("Export timestamp [" + type + "," + id + "]");

        JSONObject jsonId = json.has(type) ? json.getJSONObject(type) : new JSONObject(); 

        JSONObject jsonTimestamp = createTimestampJSON(configurable.getConfig());
        jsonId.put(id, jsonTimestamp);
        
        json.put(type, jsonId);
        
        return json;
    }
    
    /**
     * Reads $UPDATED from the root node as a Number and writes it as a string; a null root or
     * missing property gives -1, and a non-Number value throws ClassCastException. Each call also
     * raises maxTimestamp, so the summary depends on the caller having reset it first.
     */
    private JSONObject createTimestampJSON(ConfigNode root) throws Exception {
        JSONObject timestampJSON = new JSONObject();
        long timestamp = -1;
        
        if (root != null) {
            Object updated = root.getProperty("$UPDATED");
            if (updated != null) {
                timestamp = ((Number)updated).longValue();
            }
        }
        
        timestampJSON.put("$TS", "" + timestamp);
        
        if (timestamp > maxTimestamp) {
            maxTimestamp = timestamp;
        }
        
        return timestampJSON;
    }

    /**
     * Converts a config tree recursively: properties become string entries, then each non-null
     * child becomes a nested object under its name. Children are written after properties, so a
     * child named like a property replaces it, and of two children with the same name the later
     * one wins. Returns null only for a null node.
     */
    private JSONObject configNodeToJSON(ConfigNode node) throws Exception {
        if (node == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json = propertiesToJSON(json, node);
        json = childrenToJSON(json, node);
        return json;
    }
    
    private JSONObject childrenToJSON(JSONObject json, ConfigNode node) throws Exception {
        ConfigNode child = null;
        JSONObject childJSON = null;
        
        for (int i = 0; i < node.getChildrenCount(); i++) {
            child = node.getChildAt(i);
            if (child == null) {
                continue;//skip
            }
            childJSON = configNodeToJSON(child);
            json.put(child.getName(), childJSON);
        }

        return json;
    }

    /**
     * All property values are stored as strings produced by objectToString, whatever their
     * original class.
     */
    private JSONObject propertiesToJSON(JSONObject json, ConfigNode node) throws Exception {
        if (node.propertiesSize() == 0) {
            return json;
        }
        
        String key = null;
        Object value = null;
        for (Enumeration e = node.propertyKeys() ; e.hasMoreElements();) {
            key = (String) e.nextElement();
            value = node.getProperty(key);
            json.put(key, propertyToJSON(key, value));
        }
        return json;
    }

    private String propertyToJSON(String key, Object value) throws Exception {
        return objectToString(value);
    }

    /**
     * Chooses a string form from the type name ConfigUtils reports: byte arrays as hex through
     * ConfigUtils.toHex, the DP value classes through their getAsString, short arrays through
     * ConfigUtils.arrayToString, and anything else through toString.
     */
    private String objectToString(Object value) {
        
        String valueStr = null;
        
        String type = ConfigUtils.getPropertyTypeAsString(value);
        
        if (type == "byte[]") {
            valueStr = ConfigUtils.toHex((byte[]) value);
        } else if (type == "DP2Bit") {
            valueStr = ((DP2Bit)value).getAsString();
        } else if (type == "DPDate") {
            valueStr = ((DPDate)value).getAsString();
        } else if (type == "DPDimming") {
            valueStr = ((DPDimming)value).getAsString();
        } else if (type == "DPScene") {
            valueStr = ((DPScene)value).getAsString();
        } else if (type == "DPTime") {
            valueStr = ((DPTime)value).getAsString();
        } else if (type == "DPLanguage") {
            valueStr = ((DPLanguage)value).getAsString();
        } else if (type == "DPColor") {
            valueStr = ((DPColor)value).getAsString();
        } else if (type == "short[]") {
            valueStr = ConfigUtils.arrayToString((short[]) value);
        } else {
            valueStr = value.toString();
        }
        
        return valueStr;
    }
    
    /**
     * Reads CP-EIB_-1.bin from configsDir. Any failure is logged and turned into null, which
     * exportEIBValues treats like a missing file, exporting no addresses.
     */
    private ConfigNode loadEIBConfigNode() {
        File binFile = new File(configsDir, CP_EIB + "_-1.bin");

        try {
            return configNodeFromBin(binFile);
        } catch (Exception e) {
            Logger.error(LOG_LEVEL, "Failed to load EIB configuration from file: " + binFile, e);
        }
        
        return null;
    }
    
    /**
     * Returns null when the file does not exist; otherwise fills a new ConfigNode through
     * readExternal and returns it, letting read errors reach the caller. The stream is closed in
     * finally, ignoring errors from close.
     */
    private ConfigNode configNodeFromBin(File binFile) throws Exception {
        if (!binFile.exists()) {
            return null;
        }
        
        DataInputStream in = null;
        
        try {
            in = new DataInputStream(new FileInputStream(binFile));
            ConfigNode configNode = new ConfigNode();
            configNode.readExternal(in);
            return configNode;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch(Exception e) {
                    
                }
            }
        }
    }
    
    /**
     * Adds the data point values of one ApplicationService under type -> id; configurables of
     * other classes or without a DATA_POINTS node leave json unchanged. A repeated type and id
     * replaces the earlier values.
     */
    private JSONObject dpConfigurableToJSON(JSONObject json, CPConfigurable configurable) throws Exception {
        
        if (!(configurable instanceof ApplicationService)) {
            return json;//skip , only Application services have data points
        }
        String type = configurable.getType();
        String id = "" + configurable.getInstanceId();
       
        ConfigNode dataPointsConfig = getDataPointsNode(configurable);
        
        if (dataPointsConfig == null) {
            return json;//skip
        }
        
        if (Logger.isDebugOn(LOG_LEVEL)) debug("Export DP [" + type + "," + id + "]");
        
        JSONObject jsonId = null;
        
        if (json.has(type)) {
            jsonId = json.getJSONObject(type);
        } else {
            jsonId = new JSONObject();
        }
        
        JSONObject jsonDPs = dpNodeToJSON((ApplicationService) configurable, dataPointsConfig);
        jsonId.put(id, jsonDPs);
        
        json.put(type, jsonId);
        
        return json;
    }
    
    /**
     * Reads the current raw value for each child named DP followed by a number, using that number
     * as both the service's data point id and the JSON key: a child "DP12" gives
     * getDataPointRawValue(12) stored under "12". Children with other names hold configuration and
     * are skipped.
     */
    private JSONObject dpNodeToJSON(ApplicationService appService, ConfigNode dataPointsConfig) throws Exception {
        JSONObject json = new JSONObject();
        
        ConfigNode dpConfig = null;
        
        for (int i = 0; i < dataPointsConfig.getChildrenCount(); i++) {
            dpConfig = dataPointsConfig.getChildAt(i);
            String name = dpConfig.getName();
            if (name == null || !name.startsWith("DP")) {
                continue;//we only get data point current state, not configuration
            }
            int dpId = Integer.parseInt(name.substring(2, name.length()));
            byte[] value = appService.getDataPointRawValue(dpId);
            json.put("" + dpId, value);
        }

        return json;
    }
    
    
    /**
     * Looks for DATA_POINTS on the root, then on each direct child of the root in child order,
     * returning the first match; deeper levels are not searched. A null config gives null.
     */
    private ConfigNode getDataPointsNode(CPConfigurable configurable) {
        ConfigNode root = configurable.getConfig();
        
        if (root == null) {
            return null;
        }
        
        ConfigNode dpNode = root.getChild("DATA_POINTS");
        if (dpNode != null) {
            return dpNode;
        }
        
        //DATA_POINTS not on root, check level 1
        ConfigNode child = null;
        
        for (int i = 0; i < root.getChildrenCount(); i++) {
            child = root.getChildAt(i);
            dpNode = child.getChild("DATA_POINTS");
            if (dpNode != null) {
                return dpNode;
            }
        }
        
        return null;
    }

    private static void debug(String msg) {
        Logger.debug(LOG_LEVEL, msg);
    }
    
}
