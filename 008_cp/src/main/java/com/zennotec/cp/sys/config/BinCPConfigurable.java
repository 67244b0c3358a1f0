/*
 * Keeps one configuration tree per application type and instance in a binary file under the
 * configs storage directory, loading it at construction and on reload. Each mutating call changes
 * the in-memory tree, directly or through the superclass, then rewrites the whole file with
 * writeExternal, so the file follows the tree after every change. Load and save failures are
 * logged, not thrown.
 */
package com.zennotec.cp.sys.config;

import com.zennotec.cp.sys.utils.ConfigUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class BinCPConfigurable extends DefaultCPConfigurable {
    protected File dbFile = null;

    /**
     * Resolves to the mbs.storage.root property, or "storage", plus /configs; the static block
     * creates it when the class loads and only logs on failure.
     */
    public final static String DB_DIR = System.getProperty("mbs.storage.root",
        "storage") + File.separator + "configs";

    static {
        try {
            ConfigUtils.createDir(BinCPConfigurable.DB_DIR);
        } catch (Throwable t) {
			Logger.error("[BinCPConfigurable] Failed to create dir: "
                + DB_DIR,
                t);
        }
    }

    public BinCPConfigurable(String appType, int appId) {
        super(appType, appId, true);
        // File name is type_id.bin, for example type "lights" and id 3 give lights_3.bin.
        dbFile = new File(new StringBuffer(
            DB_DIR).append(File.separator).append(type).append("_"
            ).append(id).append(".bin").toString());
        // A missing or unreadable file leaves root null.
        root = loadFromFile();
    }

    public synchronized void setConfig(ConfigNode rootNode) {
        String changedPath = type;
        if (rootNode != null) {
            // A null root deletes the file, so a later load also yields null.
            saveToFile(rootNode);
        } else {
            dbFile.delete();
        }
        root = rootNode;
        // The whole tree was replaced, so the type itself is passed as the changed path.
        configurationUpdated0(changedPath);
    }

    public void setProperty(String[] tree, String key, Object value) {
        String changedPath = ConfigUtils.treeToPath(tree);
        // Unlike the other mutators, this one sets the value itself instead of through the
        // superclass and reports the path built from tree.
        getNode(tree).setProperty(key, value);
        saveToFile(root);
        configurationUpdated0(changedPath);
    }

    /**
     * These four mutators let the superclass change the tree, then persist the whole tree.
     */
    public void removeProperty(String[] tree, String key) {
        super.removeProperty(tree, key);
        saveToFile(root);
    }

    public void setNode(String[] tree, ConfigNode newNode) {
        super.setNode(tree, newNode);
        saveToFile(root);
    }

    public void deleteNode(String[] tree) {
        super.deleteNode(tree);
        saveToFile(root);
    }

    public void insertNode(String[] tree, ConfigNode newNode, int index) {
        super.insertNode(tree, newNode, index);
        saveToFile(root);
    }

    public void reload() {
        String changedPath = type;
        root = loadFromFile();
        configurationUpdated0(changedPath);
    }

    protected ConfigNode loadFromFile() {
        DataInputStream in = null;
        // An absent file means no configuration yet, not an error.
        if (!dbFile.exists()) {
            return null;
        }
        try {
            in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(dbFile)));
            ConfigNode configNode = new ConfigNode();
            configNode.readExternal(in);
            return configNode;
        } catch (Exception e) {
            Logger.error("[DefaultCPConfigurable](" + type + ", " + id +
                ") Failed to load from file: " + dbFile, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e1) {
                    // ignore
                }
            }
        }
        return null;
    }

    protected void saveToFile(ConfigNode rootNode) {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(dbFile), 2 * 1024));
            rootNode.writeExternal(out);
        } catch (Exception e) {
            Logger.error("[DefaultCPConfigurable](" + type + ", " + id +
                ") Failed to saveConfig in file: " + dbFile, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e1) {
                    // ignore
                }
            }
        }
    }
}
