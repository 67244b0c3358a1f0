/*
 * Keeps one configuration tree, held in root, for an application type and instance id, and mirrors
 * each change into a DB through ConfigDBUtils under the key type_id unless simpleConfig is set.
 * Each mutator first edits the in-memory tree, then writes the DB (logging and swallowing any DB
 * failure), and finally calls configurationUpdated0. That method runs the overridable
 * configurationUpdated hook and posts an OSGi event. Paths are String arrays whose first element
 * stands for the root: lookups skip it, and DB calls see it replaced by the key. Typed getters
 * read properties from root or a given node, log type mismatches and return the default.
 */
package com.zennotec.cp.sys.config;

import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zennotec.cp.sys.utils.ConfigUtils;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.osgi.service.event.Event;

/**
 * This class provide a default implementation of
 * {@link com.zennotec.cp.sys.config.CPConfigurable}
 *
 */
public class DefaultCPConfigurable implements CPConfigurable, Comparable {

	/**
	 * Base topic; each instance posts on this plus "/" plus its type, and the three keys below
	 * name the event's properties.
	 */
	public static final String CONFIG_CHANGED_EVENT_TOPIC = "com/zennotec/config";
	public static final String CONFIG_TYPE_PROP = "configType";
	public static final String INSTANCE_ID_PROP = "instanceId";
	public static final String CONFIG_TREE_PROP = "config";

	/**
	 * In-memory tree; while it is null, every path lookup throws NoSuchElementException.
	 */
	protected ConfigNode root;
	protected String type;
	protected int id;
	/**
	 * DB key of the root, type + "_" + id, e.g. "light_3" for type "light" and id 3; it replaces
	 * element 0 of a path before DB calls.
	 */
	private String rootDB;
	/**
	 * One-element path to the root, used by whole-tree DB calls and returned by processTree for a
	 * null or empty path.
	 */
	private String[] rootDBTree;
	/**
	 * When true, nothing is loaded from or written to the DB at construction or on change, and no
	 * change events are posted.
	 */
	private boolean simpleConfig;
	private String thisEventTopic = null;
	private int priority = 1000;

	/**
	 * Create a DefaultCPConfigurable.
     * @param appType
     * @param appId
     */
    public DefaultCPConfigurable(String appType, int appId)
	{
		this(appType, appId, false);
	}

    /**
     * Create a DefaultCPConfigurable.
     * @param appType
     * @param appId
     * @param simpleConfig
     */
    public DefaultCPConfigurable(String appType, int appId, boolean simpleConfig) {
		type = appType;
		id = appId;
		if (Logger.isDebugOn()) {
			Logger.debug("[DefaultCPConfigurable] Create (" + type + ", " + id + ", " + simpleConfig + ")");
		}
		// For type "light" the topic becomes "com/zennotec/config/light".
		thisEventTopic = CONFIG_CHANGED_EVENT_TOPIC  + "/" + this.type;
		rootDB = type + "_" + id;
		rootDBTree = new String[] {rootDB};
		this.simpleConfig = simpleConfig;
		if (!this.simpleConfig) {
			// A failed load is only logged, so root may still be null after construction.
			loadFromDB();
		}
	}

	public String getType() {
		return type;
	}

	public int getInstanceId() {
		return id;
	}

	/**
	 * A lower priority is configured first; the default is 1000.
	 */
	public int getConfigurationPriority() {
		return priority;
	}

	protected void setConfigurationPriority(int priority) {
		if (Logger.isDebugOn()) {
			Logger.debug("[DefaultCPConfigurable] Set configuration priority: " + priority);
		}
		this.priority = priority;
	}

	/**
	 * Orders by configuration priority, the lower first; anything that is not a CPConfigurable
	 * compares as equal.
	 */
	public int compareTo(Object obj) {
		if (obj instanceof CPConfigurable) {
			// Example: priorities 500 and 1000 give -500, so this one sorts first.
			return this.getConfigurationPriority() - ((CPConfigurable) obj).getConfigurationPriority();
		}
		return 0;
	}

	/**
	 * Writes the whole current configuration to the DB, without notifying anybody.
	 */
	public void save() {
		if (!this.simpleConfig) {
			try {
				if (Logger.isDebugOn()) {
					Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Save config");
				}
				ConfigDBUtils.saveConfig(this.rootDBTree, this.root);
			} catch (Exception e) {
				Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to saveConfig in DB!", e);
			}
		}
	}

	/**
	 * Removes the configuration from memory and from the DB, without notifying anybody.
	 */
	public void delete() {
		if (!this.simpleConfig) {
			try {
				if (Logger.isDebugOn()) {
					Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Delete config");
				}
				// Passes a null tree for this key; root is cleared below whether or not this call
				// throws.
				ConfigDBUtils.saveConfig(this.rootDBTree, null);
			} catch (Exception e) {
				Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to delete config from DB!", e);
			}
		}
		this.root = null;
	}

	public synchronized void setConfig(ConfigNode root) {
		// For a whole-tree replacement the event names only the type as the changed path.
		String changedPath = type;
		if (!this.simpleConfig) {
			// Replace entire configuration in DB
			try {
				if (Logger.isDebugOn()) {
					Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Save full config! isNull=" + (root == null));
				}
				ConfigDBUtils.saveConfig(this.rootDBTree, root);
			} catch (Exception e) {
				Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to saveConfig in DB!", e);
			}
		}
		// The new tree is kept even when the DB write failed.
		this.root = root;
		configurationUpdated0(changedPath);
	}

	public ConfigNode getConfig() {
		return this.root;
	}

	public ConfigNode getConfig(String[] tree) {
		tree = this.processTree(tree);
		return getNode(tree);
	}

	public void setProperty(String[] tree, String key, Object value) {
		// The path is taken before processTree, which overwrites element 0 of the caller's array,
		// so the event reports the element the caller passed.
		String changedPath = ConfigUtils.treeToPath( tree );
		tree = this.processTree(tree);
		// Throws NoSuchElementException before anything changes if root is null or a name on the
		// path is missing.
		ConfigNode cfgNode = getNode(tree);
		cfgNode.setProperty(key, value);
		if (!this.simpleConfig) {
			// Persist to DB
			try {
				if (Logger.isDebugOn()) {
					Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Set property " + key);
				}
				// Uses the rewritten path starting with the DB key; if this fails, memory and DB
				// differ and the event is still posted.
				ConfigDBUtils.setProperty(tree, key, value);
			} catch (Exception e) {
				Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to setProperty in DB!", e);
			}

		}
		configurationUpdated0(changedPath);
	}

	public Object getProperty(String[] tree, String key) {
		tree = this.processTree(tree);
		ConfigNode cfgNode = getNode(tree);
		return cfgNode.getProperty(key);
	}

	public void removeProperty(String[] tree, String key) {
		String changedPath = ConfigUtils.treeToPath( tree );
		tree = this.processTree(tree);
		ConfigNode cfgNode = getNode(tree);
		cfgNode.removeProperty(key);
		if (!this.simpleConfig) {
			// Remove property in DB
			try {
				if (Logger.isDebugOn()) {
					Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Remove property " + key);
				}
				ConfigDBUtils.removeProperty(tree, key);
			} catch (Exception e) {
				Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to removeProperty from DB!", e);
			}
		}
		configurationUpdated0(changedPath);
	}

	/**
	 * Runs loadFromDB even with simpleConfig; if the load throws, the previous root stays.
	 */
	public void reload() {
		String changedPath = this.type;
		loadFromDB();
		configurationUpdated0(changedPath);
	}

	/**
	 * Rewrites element 0 of the caller's array in place, and a null or empty path yields the
	 * shared rootDBTree. Example: {"light", "dim"} becomes {"light_3", "dim"} for type light, id
	 * 3.
	 */
	protected String[] processTree(String[] tree)
	{
		if (tree == null || tree.length == 0)
		{
			tree = this.rootDBTree;
		}
		else
		{
			tree[0] = this.rootDB;
		}
		return tree;
	}

	public void setNode(String[] tree, ConfigNode newNode) {

		String changedPath = ConfigUtils.treeToPath( tree );
		// The path names the parent; newNode's name decides whether it is appended or replaces the
		// same-named child at that child's position.
		ConfigNode parent = getNode(tree);

		int pos = parent.getChildPosition(newNode.getName());
		if(pos < 0)
		{
			parent.addChild(newNode);
			if (!this.simpleConfig) {
				// Persist new node in DB
				try {
					if (Logger.isDebugOn()) {
						Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Add config " + DefaultCPConfigurable.treeToPath( tree ));
					}
					// Element 0 is rewritten only here, after the debug line has logged the
					// caller's path.
					tree[0] = this.rootDB;
					ConfigDBUtils.addConfig(tree, newNode);
				} catch (Exception e) {
					Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to addConfig in DB!", e);
				}
			}
		}
		else
		{
			parent.setChildAt(newNode, pos);
			if (!this.simpleConfig) {
				try {
					// Replace node if exists.
					tree[0] = this.rootDB;
			        // Replacement targets the child's own path, e.g. {"light_3", "ch"} plus "dim"
			        // gives {"light_3", "ch", "dim"}.
			        String[] childtree = ConfigUtils.combineTree(tree, new String[] {newNode.getName()});
			        if (Logger.isDebugOn()) {
			        	Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Replace config " + DefaultCPConfigurable.treeToPath( childtree ));
			        }
					ConfigDBUtils.replaceConfig(childtree, newNode);
				} catch (Exception e) {
					Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to replaceConfig in DB!", e);
				}
			}
		}

		this.configurationUpdated0(changedPath);
	}

	public void deleteNode(String[] tree) {
		String changedPath = ConfigUtils.treeToPath( tree );
		// A one-element path names the root itself.
		if (tree.length == 1)
		{
			throw new IllegalArgumentException("root node cannot be deleted!");
		}

		// Walks only to depth length-1, so the last name is the child to remove; for {"x", "a",
		// "b"} it descends to a and removes b.
		ConfigNode parent = this.getNode(tree,  tree.length - 1);
		if (parent == null)
		{
			throw new NoSuchElementException("child '"+tree[tree.length-1]+"' of parent '"+ tree[tree.length - 2]+"' not found!");
		}
		else
		{
			// A missing child name gives -1, and Vector.remove(-1) then throws
			// ArrayIndexOutOfBoundsException with the tree unchanged.
			int child = parent.getChildPosition(tree[tree.length-1]);
			parent.remove(child);
			if (!this.simpleConfig) {
				try {
					if (Logger.isDebugOn()) {
						Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Delete config " + DefaultCPConfigurable.treeToPath( tree ));
					}
					tree[0] = this.rootDB;
					ConfigDBUtils.deleteConfig(tree);
				} catch (Exception e) {
					Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to deleteConfig from DB!", e);
				}
			}
		}
		this.configurationUpdated0(changedPath);
	}

	public void insertNode(String[] tree, ConfigNode newNode, int index) {
		String changedPath = ConfigUtils.treeToPath( tree );
		ConfigNode parent = this.getNode(tree);

		int pos = parent.getChildPosition(newNode.getName());
		// An existing same-named child throws below, and no event is posted in that case.
		if(pos < 0)
		{
			parent.insertChildAt(newNode, index);
			if (!this.simpleConfig) {
				// Persist new node in DB
				try {
					if (Logger.isDebugOn()) {
			        	Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Insert config " + DefaultCPConfigurable.treeToPath( tree ));
					}
					tree[0] = this.rootDB;
					ConfigDBUtils.insertConfig(tree, parent, newNode, index);
				} catch (Exception e) {
					Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to insertConfig in DB!", e);
				}
			}

			this.configurationUpdated0(changedPath);
		}
		else
		{
			throw new IllegalArgumentException("Child node '"+ newNode.getName() +"' already exists in parent '" + parent.getName());
		}
	}

	/**
	 * USER_LEVEL of the root node, between 0 and 8; a missing, mistyped or out-of-range value
	 * yields 0.
	 */
	public byte getAccessLevel() {
		return getAccessLevel(root);
	}

	public byte getAccessLevel(ConfigNode node) {
		// Example: a USER_LEVEL of 12 is outside 0..8, so it is logged and 0 returned.
		return (byte) getInt(node, "USER_LEVEL", 0, 8, 0);
	}

	public String getString(String property, String defValue) {
		return getString(root, property, defValue);
	}

	public String getString(ConfigNode node, String property, String defValue) {
		if (node == null) {
			return defValue;
		}
		Object prop = node.getProperty(property);
		if (prop == null) {
			return defValue;
		}
		if (prop instanceof String) {
			return (String) prop;
		}
		invalidPropertyValue(property, prop, "String");
		return defValue;
	}

	public int getInt(String property, int defValue) {
		return getInt(root, property, defValue);
	}

	public int getInt(String property, int min, int max, int defValue) {
		return getInt(root, property, min, max, defValue);
	}

	public int getInt(ConfigNode node, String property, int min, int max, int defValue) {
		int result = getInt(node, property, defValue);
		// An out-of-range value is logged and replaced by the default.
		if (result < min || result > max) {
			invalidRange(property, result, min, max);
			result = defValue;
		}
		return result;
	}

	public int getInt(ConfigNode node, String property, int defValue) {
		if (node == null) {
			return defValue;
		}
		Object prop = node.getProperty(property);
		if (prop == null) {
			return defValue;
		}
		// Only Integer and Byte values are accepted; any other type is logged and gives the default.
		if (prop instanceof Integer || prop instanceof Byte) {
			return ((Number) prop).intValue();
		}
		invalidPropertyValue(property, prop, "int");
		return defValue;
	}

	public byte getByte(String property, byte defValue) {
		// The full byte range still rejects an Integer such as 300, which gives the default
		// instead of a wrapped byte.
		return getByte(root, property, Byte.MIN_VALUE, Byte.MAX_VALUE, defValue);
	}

	public byte getByte(String property, int min, int max, byte defValue) {
		return getByte(root, property, min, max, defValue);
	}

	public byte getByte(ConfigNode node, String property, int min, int max, byte defValue) {
		// The cast to byte happens only after the range check against min and max.
		return (byte) getInt(node, property, min, max, defValue);
	}

	public byte getByte(ConfigNode node, String property, byte defValue) {
		return getByte(node, property, Byte.MIN_VALUE, Byte.MAX_VALUE, defValue);
	}

	public Object getObject(String property, Object defValue) {
		return getObject(root, property, defValue);
	}

	public Object getObject(ConfigNode node, String property, Object defValue) {
		if (node == null) {
			return defValue;
		}
		Object prop = node.getProperty(property);
		if (prop == null) {
			return defValue;
		}
		// No type check here: whatever object is stored comes back as is.
		return prop;
	}

	public boolean getBoolean(String property, boolean defValue) {
		return getBoolean(root, property, defValue);
	}

	public double getDouble(String property, double defValue) {
		// Reads only from root and, unlike getInt, accepts any Number, so a stored Long or Float
		// converts too.
		Object prop = root == null ? null : root.getProperty(property);
		if (prop == null) {
			return defValue;
		}
		if (prop instanceof Number) {
			return ((Number) prop).doubleValue();
		}
		invalidPropertyValue(property, prop, "double");
		return defValue;
	}

	public boolean getBoolean(ConfigNode node, String property, boolean defValue) {
		if (node == null) {
			return defValue;
		}
		Object prop = node.getProperty(property);
		if (prop == null) {
			return defValue;
		}
		if (prop instanceof Boolean) {
			return ((Boolean) prop).booleanValue();
		}
		invalidPropertyValue(property, prop, "boolean");
		return defValue;
	}

	private void invalidRange(String property, int value, int min, int max) {
		Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Bad property value " + property + "=" + value
				+ ", range[" + min + "," + max + "]", null);
	}

	private void invalidPropertyValue(String property, Object value, String expectedType) {
		Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") [" + expectedType + "] Bad property value "
				+ property + "=" + value + "  " + (value != null ? value.getClass().getName() : "null"), null);
	}

	protected void dispose() {
    	if (Logger.isDebugOn()) {
			Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Dispose");
		}
		// Only the in-memory tree is dropped; the DB is not touched.
		this.root = null;
	}

	/**
	 * Hook for subclasses, run after every change and reload.
	 */
	protected void configurationUpdated() {
	}

	protected ConfigNode getNode(String[] tree) {
		// tree must not be null; depth equals its length, so the node named by the last element is
		// returned.
		return getNode(tree, tree.length);
	}

	private ConfigNode getNode(String[] tree, int depth) {
		if (this.root == null)
		{
			throw new NoSuchElementException("Parent is null");
		}

		ConfigNode current = this.root;
		// Starts at 1 because tree[0] stands for root and is never compared, so either the
		// caller's name or the DB key works there. Example: {"light_3", "ch", "dim"} walks root,
		// then ch, then dim.
		for (int i = 1; i < depth; i++)
		{
		    current = current.getChild(tree[i]);
		    if (current == null) {
		    	throw new NoSuchElementException("child '"+tree[i]+"' of parent '"+ tree[i-1]+"' not found!");
		    }
		}

		return current;
	}

	private void loadFromDB() {
		// Update configNode tree with new config
		try {
   			// On failure root keeps its previous value, which is null at construction.
   			root = ConfigDBUtils.loadConfig(rootDBTree);
		}
		catch (Exception e) {
			// A configuration not yet in the DB is the usual case at the first start.
			if (Logger.isDebugOn()) {
				Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") No config loaded from DB: " + e.getMessage());
			}
		}
	}

	protected void configurationUpdated0(String changedPath) {
    	try {
	        // The hook runs in its own try, so an exception from a subclass is logged and the
	        // event below is still posted.
	        configurationUpdated();
    	} catch (Exception e) {
    		Logger.error("[DefaultCPConfigurable](" + type + ", " + id + "). Calling configurationUpdated() throws Exception!!!", e);
    	}
        // Setting the system property com.zennotec.update to true suppresses change events during a
        // full update.
        boolean isFullUpdate = Boolean.getBoolean("com.zennotec.update");
        /*
         * Only fire event if this is partial update and simple config is NOT used.
         */
        if(!isFullUpdate && !this.simpleConfig)
        {
	        Dictionary eventProps = new Hashtable();
	   	    eventProps.put(CONFIG_TYPE_PROP, this.type);
	   	    eventProps.put(INSTANCE_ID_PROP, new Integer(this.id));
	   	    // For setProperty, removeProperty and the node methods this is the path computed
	   	    // before element 0 was rewritten.
	   	    eventProps.put(CONFIG_TREE_PROP, changedPath);

	   	    try
	   	    {
				Event configChangedEvent = new Event(thisEventTopic, eventProps);
	        	if (Logger.isDebugOn()) {
	        		Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + "). Configuration updated. Changed tree ["+ changedPath +"]");
	        	}
				// A failure to post is logged and not rethrown to the caller.
				ConfigDBUtils.postEvent(configChangedEvent);
			}
			catch (Exception e) {
				Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") FAILED TO POST EVENT!", e);
			}
        }
	}

	/**
	 * Joins names with "/", e.g. {"a", "b", "c"} gives "a/b/c"; null or empty gives "", and a null
	 * element shows as "null".
	 */
	static public String treeToPath( String[] path )
	{
		if (path == null)
		{
			return "";
		}
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < path.length; i++)
		{
			sb.append(path[i]);
			if (i < path.length -1)
			{
				sb.append("/");
			}
		}
		return sb.toString();
	}

}
