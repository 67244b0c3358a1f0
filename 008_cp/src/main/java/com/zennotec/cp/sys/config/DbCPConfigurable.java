package com.zennotec.cp.sys.config;

import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zennotec.cp.sys.utils.ConfigUtils;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.osgi.service.event.Event;

/**
 * Holds one configuration tree in memory. Unless simpleConfig is set, each change is also written
 * to the database. Every change then runs the update hook, stamps the time and, in most cases,
 * posts an event.
 */
public class DbCPConfigurable implements CPConfigurable, Comparable
{
	
	protected ConfigNode root;		// The configuration root node
	
	protected String type;			// application type
	protected int id;				// application id
	private String rootDB; 			// used for database
	private String[] rootDBTree;	// used for database
	private boolean simpleConfig;
	
	/** Topic for the configuration event */
	private String	thisEventTopic = null;

	private int priority;
	
	
	
	/**
	 * Constructs a DbCPConfigurable for this type and instanceId.<p>
	 * 
	 * <ul>
	 * 	<li> sets configurationPriority to 1000 by default
	 *  <li> loads the configuration from the database unless simpleConfig is set
	 * </ul>
	 * 
	 * @param type the type of the calling application
	 * @param instanceId the instanceId of the calling application
	 */
	public DbCPConfigurable(String type, int instanceId)
	{
		this(type, instanceId, false);
	}
	
	public DbCPConfigurable(String type, int instanceId, boolean simpleConfig)
	{
		this.type = type;
		this.id = instanceId;
		this.priority = 1000;
		
		if (Logger.isDebugOn())
			Logger.debug("[DefaultCPConfigurable] Create (" + type + ", " + id + ", " + simpleConfig
					+ "). Priority: " + priority);
		
		thisEventTopic = "com/zennotec/config/" + type;
		
		// The database key is type and id joined by an underscore, e.g. type "player" and id 3
		// give "player_3". processTree puts this value in element 0 of every tree.
		rootDB = type + "_" + instanceId;
		rootDBTree = new String[] {rootDB};
		
		this.simpleConfig = simpleConfig;
		
		if (!simpleConfig)
		{
			loadFromDB();
		}
	}

	
	//------------------------------------------------------------------------------
	// Comparable interface methods
	//------------------------------------------------------------------------------
		
	public int compareTo(Object obj) 
	{
		if (obj instanceof CPConfigurable)
		{
			int _prio = ((CPConfigurable)obj).getConfigurationPriority();

			// A lower priority sorts first, e.g. 500 sorts before 1000. Any object that is not a
			// CPConfigurable compares as equal.
			return (this.getConfigurationPriority() - _prio);
		}

		return 0;
	}

	
	
	//------------------------------------------------------------------------------
	// CPConfigurable interface methods
	//------------------------------------------------------------------------------
		
	public String getType()
	{
		return type;
	}

	public int getInstanceId()
	{
		return id;
	}

	public int getConfigurationPriority() 
	{
		return priority;
	}

	protected void setConfigurationPriority(int priority)
	{
		if (Logger.isDebugOn()) {
			Logger.debug("[DefaultCPConfigurable] Set configuration priority: " + priority);
		}

		this.priority = priority;
	}

	
	public synchronized void setConfig(ConfigNode rootNode)
	{
		String changedPath = type;
		
		if (!simpleConfig)
		{
			try
			{
				if (Logger.isDebugOn())
					Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + 
								") Save full config! isNull=" + (rootNode == null) );

				// A failed database save is only logged. The in-memory root is still replaced and
				// listeners are still notified.
				ConfigDBUtils.saveConfig(rootDBTree, rootNode);
			}
			catch (Exception e)
			{
				Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to saveConfig in DB!", e);
			}
		}
		
		root = rootNode;
		
		configurationUpdated0(changedPath);
	}
	
	public ConfigNode getConfig()
	{
		return root;
	}

	public ConfigNode getConfig(String[] tree)
	{
		tree = processTree(tree);

		return getNode(tree);
	}
		
	public void setProperty(String[] tree, String key, Object value)
	{
		// The path is built before processTree because processTree overwrites element 0 of the
		// caller's array.
		String changedPath = ConfigUtils.treeToPath(tree);
		tree = processTree(tree);
		
		// The in-memory node is changed first. getNode throws NoSuchElementException for a missing
		// path, so the database is never touched in that case.
		getNode(tree).setProperty(key, value);
		if (!simpleConfig)
		{
			try
			{
				if (Logger.isDebugOn())
					Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Set property " + key );
				
				ConfigDBUtils.setProperty(tree, key, value);
			}
			catch (Exception e)
			{
				Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to setProperty in DB!", e);
			}
		}
		
		configurationUpdated0(changedPath);
	}

	public Object getProperty(String[] tree, String key)
	{
		tree = processTree(tree);

		return getNode(tree).getProperty(key);
	}
	
	public void removeProperty(String[] tree, String key)
	{
		String changedPath = ConfigUtils.treeToPath(tree);
		tree = processTree(tree);
		
		getNode(tree).removeProperty(key);
		if (!simpleConfig)
		{
			try
			{
				if (Logger.isDebugOn())
					Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Remove property " + key );
				
				ConfigDBUtils.removeProperty(tree, key);
			}
			catch (Exception e)
			{
				Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to removeProperty from DB!", e);
			}
		}

		configurationUpdated0(changedPath);
	}

	public void reloadConfig()
	{
		String changedPath = type;
		
		// If loading fails, the previous root is kept, but the update notification is still sent.
		loadFromDB();
		
		configurationUpdated0(changedPath);
	}

	
	public void reload()
	{
		reloadConfig();
	}

	/** processes the "absolute" tree to the "real" tree used as a key to the root
	 * 
	 * @param tree "absolute" tree
	 * @return "real" tree
	 */
	protected String[] processTree(String[] tree) 
	{
		// A null or empty tree means the root. Any other tree has element 0 overwritten in place,
		// so the caller's array is changed.
		if (tree == null || tree.length == 0)
		{
			tree = rootDBTree;
		} 
		else
		{
			tree[0] = rootDB;
		}

		return tree;
	}
	
	protected void configurationUpdated()
	{
		
	}
	
	/**
	 * Adds 'childNode' to parent in tree or replace the child node if such node already exists.
	 *
	 * @param tree a string array that represents a path to the node to which the child will be added
	 * @param childNode a new child to be added to the parent in tree
	 */

	public void setNode(String[] tree, ConfigNode childNode)
	{
		// getNode skips tree[0], so the first element here only affects the event path and the
		// logged path.
		String changedPath = ConfigUtils.treeToPath(tree);
		
		ConfigNode parent = getNode(tree);
		int pos = parent.getChildPosition(childNode.getName());
		if (pos < 0)
		{
			parent.addChild(childNode);
			if (!simpleConfig)
			{
				try
				{
					if (Logger.isDebugOn())
						Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Add config "
								+ treeToPath(tree));

					// The database expects rootDB as the first path element, whatever the caller
					// passed.
					tree[0] = rootDB;
					ConfigDBUtils.addConfig(tree, childNode);
				}
				catch (Exception e)
				{
					Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to addConfig in DB!", e);
				}
			}
		}
		else
		{
			parent.setChildAt(childNode, pos);
			if (!simpleConfig)
			{
				try
				{
					tree[0] = rootDB;
					String[] childtree = ConfigUtils.combineTree(tree, new String[] {childNode.getName()});

					if (Logger.isDebugOn())
						Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Replace config "
								+ treeToPath(childtree));

					ConfigDBUtils.replaceConfig(childtree, childNode);
				}
				catch (Exception e)
				{
					Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to replaceConfig in DB!", e);
				}
			}
		}

		configurationUpdated0(changedPath);
	}
	
	/**
	 * Deletes the node (and it's children) at given tree.
	 *
	 * @param tree a string array that represents a path to the node to be deleted
	 */

	public void deleteNode(String[] tree)
	{
		String changedPath = ConfigUtils.treeToPath(tree);
		
		// A one-element path points at the root itself.
		if (tree.length == 1)
			throw new IllegalArgumentException("root node cannot be deleted!");

		// Walks only to the parent, e.g. ["t","a","b"] stops at node a. A missing parent makes
		// getNode throw before any removal.
		ConfigNode parent = getNode(tree, tree.length - 1);
		if (parent == null)
			throw new NoSuchElementException("child '" + tree[tree.length - 1] + "' of parent '" + tree[tree.length - 2] + "' not found!");
		
		int child = parent.getChildPosition(tree[tree.length - 1]);
		parent.remove(child);
		if (!simpleConfig)
		{
			try
			{
				if (Logger.isDebugOn())
					Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Delete config " + treeToPath(tree) );
				
				tree[0] = rootDB;
				ConfigDBUtils.deleteConfig(tree);
			}
			catch (Exception e)
			{
				Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to deleteConfig from DB!", e);
			}
		}
		
		configurationUpdated0(changedPath);
	}
	
	/**
	 * Inserts 'childNode' to parent in tree at index.
	 *
	 * @param tree a string array that represents a path to the node to which the child will be added
	 * @param childNode a new child to be added to the parent in tree
	 */

	public void insertNode(String[] tree, ConfigNode childNode, int index)
	{
		String changedPath = ConfigUtils.treeToPath(tree);
		
		ConfigNode parent = getNode(tree);
		int pos = parent.getChildPosition(childNode.getName());
		if (pos < 0)
		{
			parent.insertChildAt(childNode, index);
			
			if (!simpleConfig)
			{
				try
				{
					if (Logger.isDebugOn())
						Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Insert config " + treeToPath(tree));
					
					tree[0] = rootDB;
					// The in-memory parent already holds the child at index when it is passed to
					// the database.
					ConfigDBUtils.insertConfig(tree, parent, childNode, index);
				}
				catch (Exception e)
				{
					Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") Failed to insertConfig in DB!", e);
				}
			}
			
			configurationUpdated0(changedPath);
		}
		else
			throw new IllegalArgumentException("Child node '" + childNode.getName() + "' already exists in parent '" + parent.getName()); 
	}

	//------------------------------------------------------------------------------
	// Methods
	//------------------------------------------------------------------------------

	public byte getAccessLevel()
	{
		return getAccessLevel(root);
	}

	public byte getAccessLevel(ConfigNode node)
	{
		// USER_LEVEL must be between 0 and 8. A missing, mistyped or out-of-range value yields 0.
		return (byte) getInt(node, "USER_LEVEL",
				0, 8, 0);
	}

	protected void dispose()
	{
		if (Logger.isDebugOn())
			Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + ") Dispose" );

		root = null;
	}

	public int getInt(ConfigNode node, String property, int min, int max, int defValue)
	{
		int result = getInt(node, property, defValue);

		// An out-of-range value is logged and replaced by the default, e.g. 9 with range [0,8]
		// returns defValue.
		if (result < min || result > max) 
		{
			invalidRange(property, result, min, max); 
			result = defValue;
		}

		return result;
	}

	public int getInt(ConfigNode node, String property, int defValue)
	{
		if (node == null)
			return defValue;

		Object prop = node.getProperty(property);
		if (prop == null)
			return defValue;

		int result;

		try
		{
			// Only Integer and Byte values are accepted. Any other type, such as Long or String,
			// is logged and the default is returned.
			if (prop instanceof Integer)
				result = ((Integer)prop).intValue();

			else if (prop instanceof Byte)
				result = ((Byte)prop).intValue();

			else 
			{
				invalidPropertyValue(property, prop, "int");
				result = defValue;
			}
		}
		catch (Exception ex)
		{
			invalidPropertyValue(property, prop, "int");
			result = defValue;
		}

		return result;
	}

	private void invalidRange(String property, int value, int min, int max)
	{
		String msg = "Bad property value " +
			property + "=" + value + ", " + "range[" + min + "," + max + "]";
		Logger.error(msg, new Exception(msg));
	}

	private void invalidPropertyValue(String property, Object value, String expectedType)
	{
		String msg = "[" + expectedType + "] Bad property value " + property + "=" +
			value + "  " + (value != null? value.getClass().getName() : "null");
		Logger.error(msg, new Exception(msg));
	}
	
	protected ConfigNode getNode(String[] tree)
	{
		return getNode(tree, tree.length);
	}
	
	private ConfigNode getNode(String[] tree, int depth)
	{
		if (root == null)
			throw new NoSuchElementException("Parent is null");

		ConfigNode current = root;
		// Starts at 1 because tree[0] names the root itself. depth limits the walk, e.g.
		// ["t","a","b"] with depth 2 returns child a.
		for (int i = 1; i < depth; i++)
		{
			current = current.getChild(tree[i]);
			if (current == null)
				throw new NoSuchElementException("child '" + tree[i] + "' of parent '" + tree[i - 1] + "' not found!");
		}
		
		return current;
	}
	
	private void loadFromDB()
	{
		try
		{
			root = ConfigDBUtils.loadConfig(rootDBTree);
		}
		catch (Exception e)
		{
			// on failure the previous configuration is kept
		}
	}

	protected void configurationUpdated0(String changedPath)
	{
		try
		{
			configurationUpdated();
		}
		catch (Exception e)
		{
			Logger.error("[DefaultCPConfigurable](" + type + ", " + id + "). Calling configurationUpdated() throws Exception!!!", e);
		}

		// update timestamp
		updateTimestamp();

		
		// When the system property com.zennotec.update is "true", no change event is posted. In simple
		// mode no event is posted either.
		boolean isFullUpdate = Boolean.getBoolean("com.zennotec.update");
		if (!isFullUpdate && !simpleConfig)
		{
			// post an event for this particular change
			Dictionary eventProps = new Hashtable();

			// put the type and id as properties in the event
			eventProps.put("configType", type);
			eventProps.put("instanceId", new Integer(id));
			eventProps.put("config", changedPath);

			try
			{
				Event configChangedEvent = new Event(thisEventTopic, eventProps);
				
				if (Logger.isDebugOn())
					Logger.debug("[DefaultCPConfigurable](" + type + ", " + id + "). Configuration updated. Changed tree ["
							+ changedPath + "]");
				
				ConfigDBUtils.postEvent(configChangedEvent);
			}
			catch (Exception e)
			{
				Logger.error("[DefaultCPConfigurable](" + type + ", " + id + ") FAILED TO POST EVENT!", e);
			}
		}
	}
	
	private void updateTimestamp()
	{
		if (root != null)
		{
			// Every change stamps the root with the current time. A failed database write of the
			// stamp is ignored.
			String key = "$UPDATED";
			Long value = new Long(System.currentTimeMillis());
			
			root.setProperty(key, value);
			
			if (!simpleConfig)
			{
				try
				{
					ConfigDBUtils.setProperty(rootDBTree, key, value);
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	public static String treeToPath(String[] path)
	{
		// A null path gives "". ["a","b"] gives "a/b".
		if (path == null)
			return "";

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < path.length; i++)
		{
			sb.append(path[i]);
			if (i < path.length - 1)
				sb.append("/");
		}

		return sb.toString();
	}
	
	public void resetConfig()
	{
		// Stores a null root. After this, tree lookups throw NoSuchElementException until a new
		// config is set or loaded.
		setConfig(null);
	}
	
	public void importConfig(ConfigNode rootNode) 
	{
		setConfig(rootNode);
	}
	
}
