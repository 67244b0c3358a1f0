// Stand-in for the project editor's (host program) IDBAccess: its database of localized texts.
package com.zennotec.ipp.core.properties.db;

import com.zennotec.ipp.core.UTF8Properties;

import java.util.List;

public interface IDBAccess {
	/** The texts of a configuration and locale; null or "" matches any. */
	List<UTF8Properties> getAll(String cfgName, String locale);

	void close();
}
