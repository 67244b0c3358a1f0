/*
 * Stores configuration trees of ConfigNode objects in a shared config DB, addressed by
 * string-array paths, and reads them back. Each public operation calls checkDB, which counts one
 * more user, cancels any pending delayed close and opens the DB if needed; it then calls close in
 * a finally block, which drops the count and either releases the DB or schedules its release
 * through the Timer. A node is written as an entry with a null value and type 0 at its path, its
 * properties as entries under a "properties" child, and its child nodes as entries one level
 * deeper. The static fields are shared state; dbm must be set before the first operation, since
 * open dereferences it. The class also forwards OSGi events and backs up the shell and config DBs.
 */
package com.zennotec.cp.sys.utils;

import com.zennotec.cp.impl.sys.lib.Activator;
import com.zennotec.cp.impl.sys.lib.SysLibLog;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DBReader;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Enumeration;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class ConfigDBUtils {

	public static final String PROPERTIES_NODE = "properties";

	/**
	 * Current open handle, null while released; open sets it, closeImmediately clears it so the
	 * next checkDB reopens.
	 */
	public static DB db;

	public static DBManager dbm;

	/**
	 * When null, postEvent prints a message instead of sending.
	 */
	public static EventAdmin eventAdmin = null;

	/**
	 * When null, close releases the DB at once instead of after a delay.
	 */
	public static Timer timer = null;

	/**
	 * A single shared listener, so the removeListener calls in checkDB and closeImmediately cancel
	 * the one registered by close.
	 */
	private static Listener timListener = new Listener();

	/**
	 * Number of operations between checkDB and close; the DB is released only when it reaches
	 * zero. Changed only under the class lock.
	 */
	private static int users = 0;

	/**
	 * Used both to register and to remove the listener, so both calls refer to the same timer
	 * entry.
	 */
	private static int EVENT_TYPE = 5;

	public static boolean isStarting = true;

	private static class Listener implements TimerListener {

		public void timer(int timerType) {
			// The count is checked again under the class lock because checkDB may have started a
			// new operation after close scheduled this timer.
			synchronized (ConfigDBUtils.class) {
				if (users == 0) {
					closeImmediately();
				}
			}
		}

	}
	
	/**
	 * On IOException the error is logged and db keeps its previous value, which is null when
	 * called from checkDB, so checkDB then throws "No DB!".
	 */
	public static synchronized void open(){			
		debug("openDB()");
		try {
			db = dbm.getCustomDB(Activator.CONFIG_DB, true);			
		} catch (IOException e) {
			SysLibLog.error("SYS_LIB", 6, "Cannot load config db!", e);
		}
	}

	public static synchronized void close() {
		// The count never drops below zero, even if close is called more often than checkDB.
		if (users > 0) {
			users--;
		}
		// Closing is skipped while a system property named "com.zennotec.update" is true or while
		// isStarting is set, so the DB stays open across the many calls made then. It is also
		// skipped while another operation still uses the DB.
		if (db == null || Boolean.getBoolean("com.zennotec.update") || isStarting || users > 0) {
			return;
		}
		if (timer == null) {
			closeImmediately();
		} else {
			// close the DB after 10 seconds of inactivity
			timer.addNotifyListener(timListener, 5, 0, 10000L,
					EVENT_TYPE);
		}
	}

	/**
	 * Cancels any pending timer first so it cannot fire again after the release. If ungetCustomDB
	 * throws, db stays set and the error is only logged.
	 */
	public static synchronized void closeImmediately() {
		if (timer != null) {
			timer.removeListener(timListener, EVENT_TYPE);
		}
		if (db == null) {
			return;
		}
		try {
			dbm.ungetCustomDB(db);
			db = null;
			System.gc();
		} catch (IOException e) {
			SysLibLog.error("SYS_LIB", 6, "Cannot close config db!", e);
		}
		debug("DBclosed()");
	}

	public static void postEvent(Event event) {
		if (eventAdmin != null) {
			// EventAdmin.sendEvent delivers synchronously, so this returns after the handlers have
			// run.
			eventAdmin.sendEvent(event);
		} else {
			System.out
					.println("Can not post event! EventAdmin is not available.");
		}
	}

	public static void resetDB() throws Exception {
		try {
			// checkDB increments the user count as its first step, so the close in finally
			// balances it even when checkDB itself throws.
			checkDB();
			debug("resetDB()");
			db.delete(new String[0]);
		} finally {
			close();
		}
	}

	/**
	 * Saves a configuration to DB.
	 * Existing config will be removed.
	 * If node is null, only the existing config is removed.
	 */
	public static void saveConfig(String[] tree, ConfigNode node)
			throws Exception {
		try {
			debug("saveConfig(" + ConfigUtils.treeToPath(tree) + ") " + (node==null? "NULL node" : ""));
			checkDB();
			// delete old data if exist
			if (db.isPresent(tree)) {
				db.delete(tree);
			}
			if (node == null){
				return;
			}
			// insert node name
			db.setValue(tree, null, (byte) 0);
			// insert other data
			saveNode(tree, node);
		} finally {
			close();
		}
	}

	/**
	 * Throws if nothing is stored at the path; otherwise the whole subtree is rebuilt recursively
	 * by loadNode.
	 */
	public static ConfigNode loadConfig(String[] tree) throws Exception {
		try {
			debug("loadConfig(" + ConfigUtils.treeToPath(tree) + ")");
			checkDB();
			nodeExist(tree);
			return loadNode(tree);
		} finally {
			close();
		}
	}

	public static void addConfig(String[] parentTree, ConfigNode node)
			throws Exception {
		try {
			debug("addConfig(" + ConfigUtils.treeToPath(parentTree) + ") " + (node==null? "NULL node" : ""));
			checkDB();
			nodeExist(parentTree);
			// Unlike saveConfig, nothing already stored at the child path is deleted before
			// writing.
			String[] childTree = ConfigUtils.combineTree(parentTree,
					new String[] { node.getName() });
			// write node name
			db.setValue(childTree, null, (byte) 0);
			// write other data
			saveNode(childTree, node);
		} finally {
			close();
		}
	}

	/**
	 * Rewrites the parent's whole subtree from the given parent through replaceConfig. That nested
	 * call runs its own checkDB and close, so the user count goes to two and back to one, and only
	 * the outer close here can release the DB.
	 */
	public static void insertConfig(String[] parentTree, ConfigNode parent,
			ConfigNode node, int pos) throws Exception {
		try {
			debug("insertConfig(" + ConfigUtils.treeToPath(parentTree) + ")" + (node==null? "NULL node" : ""));
			checkDB();
			nodeExist(parentTree);
			// FIXME insert node - change linked-list / tree DB structure
			replaceConfig(parentTree, parent);
		} finally {
			close();
		}
	}

	public static void deleteConfig(String[] tree) throws Exception {
		try {
			debug("deleteConfig(" + ConfigUtils.treeToPath(tree) + ")");
			checkDB();
			nodeExist(tree);
			deleteNode(tree);
		} finally {
			close();
		}
	}

	/**
	 * The node's own entry at the path is kept and not rewritten; only its type-2 listed children
	 * are deleted before the new properties and children are saved below it.
	 */
	public static void replaceConfig(String[] tree, ConfigNode node)
			throws Exception {
		try {
			debug("replaceConfig(" + ConfigUtils.treeToPath(tree) + ")");
			checkDB();
			nodeExist(tree);
			deleteChildren(tree);
			saveNode(tree, node);
		} finally {
			close();
		}
	}

	public static void setProperty(String[] parentTree, String key, Object value)
			throws Exception {
		try {
			debug("setPropety(" + ConfigUtils.treeToPath(parentTree) + ")");
			checkDB();
			nodeExist(parentTree);
			// The stored path is the parent path plus "properties" and the key, the same layout
			// saveNode uses.
			String[] propertyTree = ConfigUtils.combineTree(parentTree,
					new String[] { PROPERTIES_NODE, key });
			// getPropertyDBType throws IllegalArgumentException for an unsupported class; a null
			// value also reaches its else branch and fails on getClass with a
			// NullPointerException.
			db.setValue(propertyTree, value, getPropertyDBType(value));
		} finally {
			close();
		}
	}

	public static void removeProperty(String[] parentTree, String key)
			throws Exception {
		try {
			debug("removeProperty(" + ConfigUtils.treeToPath(parentTree) + ")");
			checkDB();
			nodeExist(parentTree);
			String[] propertyTree = ConfigUtils.combineTree(parentTree,
					new String[] { PROPERTIES_NODE, key });
			db.delete(propertyTree);
		} finally {
			close();
		}
	}

	public static Object getProperty(String[] parentTree, String key)
			throws Exception {
		try {
			debug("getPropety(" + ConfigUtils.treeToPath(parentTree) + ")");
			checkDB();
			nodeExist(parentTree);
			String[] propertyTree = ConfigUtils.combineTree(parentTree,
					new String[] { PROPERTIES_NODE, key });
			// Returns the raw stored value; unlike loadNode, type-20 values are not read through
			// DBReader here.
			return db.getValue(propertyTree);
		} finally {
			close();
		}
	}

	// INNER METHODS --------------------------------------

	private static void saveNode(String[] tree, ConfigNode configNode) throws Exception {
		if (configNode == null) {
			throw new Exception(
					"Can not save NULL ConfigNode in DB for "
							+ ConfigUtils.treeToPath(tree));
		}
		debug("   saveNode(" + ConfigUtils.treeToPath(tree) + ")");
		// get 1 level deeper, to save node's properties and children
		String[] configTree = ConfigUtils.combineTree(tree, new String[] { "" });
		// insert properties
		int propertiesSize = configNode.propertiesSize();
		if (propertiesSize > 0) {
			configTree[configTree.length - 1] = PROPERTIES_NODE;
			String[] propertyTree = ConfigUtils.combineTree(configTree, new String[] { "" });
			for (Enumeration e = configNode.propertyKeys(); e
					.hasMoreElements();) {
				String key = (String) e.nextElement();
				Object value = configNode.getProperty(key);
				propertyTree[propertyTree.length - 1] = key;
				db.setValue(propertyTree, value, getPropertyDBType(value));
			}
		}
		// insert children
		int childrenCount = configNode.getChildrenCount();
		if (childrenCount > 0) {
			for (int i = 0; i < childrenCount; i++) {
				ConfigNode child = configNode.getChildAt(i);
				String childName = child.getName();
				configTree[configTree.length - 1] = childName;
				// insert child node name
				db.setValue(configTree, null, (byte) 0);
				// insert other child's data
				saveNode(configTree, child);
			}
		}

	}

	private static ConfigNode loadNode(String[] tree) throws Exception {
		debug("   loadNode(" + ConfigUtils.treeToPath(tree) + ")");
		String[] configTree = ConfigUtils.combineTree(tree,
				new String[] { "" }); // get 1 level deeper, to get node's
										// properties and children
		ConfigNode configNode = new ConfigNode();
		String name = null;
		// At depth one the name is the root key up to its first underscore, for example "lights_3"
		// gives "lights". A root key without an underscore makes indexOf return -1, and substring
		// then throws.
		if (tree.length > 1) {
			name = tree[tree.length - 1];
		} else {
			name = tree[0].substring(0, tree[0].indexOf("_"));
		}
		configNode.setName(ConfigUtils.fromPool(name));

		// load properties
		configTree[configTree.length - 1] = PROPERTIES_NODE;
		if (db.isPresent(configTree)) {
			String[] keys = db.list(configTree, (byte) 1);
			Object value;
			String[] propertyTree = ConfigUtils.combineTree(configTree, new String[] { "" });
			for (int i = 0; i < keys.length; i++) {
				propertyTree[propertyTree.length - 1] = keys[i];
				// Type 20 is the code getPropertyDBType gives every DP class, so those values are
				// rebuilt through a DBReader; every other type is read directly.
				if(db.getType(propertyTree) != 20){
					value = db.getValue(propertyTree);
				} else {
					DBReader reader = DBReader.getInstance();
					db.getValue(propertyTree, reader);
					value = reader.getObject();
				}
				configNode.setProperty(ConfigUtils.fromPool(keys[i]), ConfigUtils.fromPool(value));
			}

		}
		// load children
		String[] children = db.list(tree, (byte) 0); // nodes are
															// children
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				String childName = children[i];
				// The "properties" entry is listed among the children, so it is skipped here to
				// avoid loading it as a child node.
				if (!childName.equals(PROPERTIES_NODE)) { // properties are
															// processed
															// above
					configTree[configTree.length - 1] = childName;
					ConfigNode child = loadNode(configTree);
					if (child != null) {
						configNode.addChild(child);
					}
				}
			}
		}
		return configNode;
	}

	private static void deleteNode(String[] tree) throws Exception {
		debug("   deleteNode(" + ConfigUtils.treeToPath(tree) + ")");
		db.delete(tree);
	}

	/**
	 * Each child listed with type 2 is deleted with its subtree; the node itself stays in place.
	 */
	private static void deleteChildren(String[] tree) throws Exception {
		debug("   deleteChildren(" + ConfigUtils.treeToPath(tree) + ")");
		String[] children = db.list(tree, (byte) 2);
		String[] childrenTree = ConfigUtils.combineTree(tree,
				new String[] { "" }); // get 1 level deeper, to get node's
										// subtree
		for (int i = 0; i < children.length; i++) {
			childrenTree[childrenTree.length - 1] = children[i];
			db.delete(childrenTree);
		}
	}

	// ------inner methods----------------------------------
	private static synchronized void checkDB() throws Exception {
		// The count is increased before anything can throw, so the caller's finally close keeps
		// the count balanced.
		users++;
		if (timer != null) {
			// Cancels a delayed close scheduled by an earlier operation, so the DB is not released
			// while this one runs.
			timer.removeListener(timListener, EVENT_TYPE);
		}
		if (db == null) {
			open();
		}
		if (db == null) {
			throw new Exception("No DB!");
		}
	}

	private static void nodeExist(String[] tree) throws Exception {
		// Guard used by every operation except saveConfig, which creates the path itself.
		if (!db.isPresent(tree)) {
			throw new Exception("Configuration "
					+ ConfigUtils.treeToPath(tree) + " NOT EXIST in DB");
		}
	}

	/**
	 * Returns the DB type code for an object.
	 * 
	 * @param value
	 *            - the property value
	 * @return - DB type code
	 */
	public static byte getPropertyDBType(Object value) {
		if (value instanceof String) {
			return 2;
		} else if (value instanceof Integer) {
			return 4;
		} else if (value instanceof Byte || value instanceof byte[]) {
			return 12;
		} else if (value instanceof Boolean) {
			return 10;
		} else if (value instanceof Long) {
			return 8;
		} else if (value instanceof Double) {
			return 18;
		} else if (value instanceof Float) {
			return 16;
		} else if (value instanceof DP2Bit) {
			return 20;
		} else if (value instanceof DPDimming) {
			return 20;
		} else if (value instanceof DPScene) {
			return 20;
		} else if (value instanceof DPTime) {
			return 20;
		} else if (value instanceof DPDate) {
			return 20;
		} else if (value instanceof DPLanguage) {
			return 20;
			// TODO implement new types of datapoints
		} else {
			throw new IllegalArgumentException(
					"Object is not supported for DB. Object class: "
							+ value.getClass().getName());
		}
	}

	// BACKUP DBs
	public static final String SHELL_DB = System.getProperty("bje.cp.shell.db", "bje_shell");
	// The application manager keeps its application list in the shell db, so the backup covers it.
	public static final String APPMANAGER_DB = SHELL_DB;

	/**
	 * Uses its own DB handles, apart from the db field and the user count. The thread name carries
	 * a suffix while the backups run and is reset when the config backup ends.
	 */
	public static void backupAllDBs() {
		if (dbm == null) {
			SysLibLog.debug("SYS_LIB", 6, "DBManager is null. Cannot backup dbs.");
			return;
		}
		Thread th = Thread.currentThread();
		String oldName = th.getName();
		th.setName(oldName + " - backup DBs...");
		// shell db
		try {
			DB shellDB = dbm.getCustomDB(SHELL_DB, true);
			shellDB.backup();
			dbm.ungetCustomDB(shellDB);
		} catch (IOException e) {
			SysLibLog.error("SYS_LIB", 6,
					"Cannot backup Shell db.", e);
		}
		// config db
		try {
			DB configDB = dbm.getCustomDB(Activator.CONFIG_DB, true);
			configDB.backup();
			dbm.ungetCustomDB(configDB);
		} catch (IOException e) {
			SysLibLog.error("SYS_LIB", 6,
					"Cannot backup Config db.", e);
		} finally {
			th.setName(oldName);
		}
	}

	private static void debug(String msg) {
		// Checks the level before logging, but callers have already built the message string.
		if(SysLibLog.isDebugOn(6)){
			SysLibLog.debug("SYS_LIB", 6, msg);
		}
	}
}
