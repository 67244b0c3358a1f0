// Stand-in for the project editor's (host program) MetaDataManager: the property meta data of each
// object type (kept by id, with the localized labels it is handed), and the listeners told of
// property and note updates.
package com.zennotec.ipp.core.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetaDataManager {
	private static final Map<String, Object> META = new ConcurrentHashMap<String, Object>();
	private static final List<MetaDataListener> LISTENERS = new CopyOnWriteArrayList<MetaDataListener>();
	private static final List<MetaDataEvent> PENDING = new ArrayList<MetaDataEvent>();

	public static Object get(String id) {
		return META.get(id);
	}

	public static void put(String id, PropertyDescriptor pd) {
		META.put(id, pd);
	}

	public static String getLocalizationLanguage() {
		return System.getProperty("IPP.language", "en");
	}

	/** Registers the group of a type; each localized label becomes a descriptor "<key>". */
	public static void load(String genericId, InputStream properties, InputStream localization) {
		Properties labels = new Properties();
		try {
			if (localization != null)
				labels.load(localization);
		} catch (IOException e) {
			labels.clear();
		} finally {
			close(properties);
			close(localization);
		}
		PropertyDescriptorGroup group = new PropertyDescriptorGroup(genericId, labels.getProperty(genericId, genericId));
		for (String key : labels.stringPropertyNames()) {
			PropertyDescriptor pd = new PropertyDescriptor(key, labels.getProperty(key));
			group.getDescriptors().add(pd);
			META.put(key, pd);
		}
		META.put(genericId, group);
	}

	public static void addMetaDataListener(MetaDataListener l) {
		LISTENERS.add(l);
	}

	public static void removeMetaDataListener(MetaDataListener l) {
		LISTENERS.remove(l);
	}

	public static void startPropertyUpdate(MetaDataEvent evt) {
		synchronized (PENDING) {
			PENDING.add(evt);
		}
	}

	public static void endPropertyUpdate() {
		List<MetaDataEvent> events;
		synchronized (PENDING) {
			events = new ArrayList<MetaDataEvent>(PENDING);
			PENDING.clear();
		}
		for (MetaDataEvent evt : events)
			for (MetaDataListener l : LISTENERS)
				l.iObjectStateChanged(evt);
	}

	private static void close(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
	}
}
