// Stand-in for the project editor's (host program) BasicApplication: an application of a panel
// with its configuration, whose properties are read and written by path
// ("<cfgName>.<child>.<property>").
package com.zennotec.ipp.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.BasicObject;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class BasicApplication extends BasicObject implements IApplication, MetaDataListener {
	protected String cfgName;
	protected Configuration configuration;

	public BasicApplication(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException {
		super(parent, null, IObject.Type.APPLICATION, "Application");
		cfgName = getCfgName();
		setName(cfgName);
		configuration = new Configuration(cfgName);
	}

	protected abstract PropertyDescriptor getNamePD();

	protected abstract String getCfgName();

	protected abstract String getAppSavePath();

	protected abstract String getGenericID();

	public String getGroup() {
		return null;
	}

	public String getLocalizedGroup() {
		return getGroup();
	}

	public boolean isCompact() {
		return false;
	}

	public Status isValid() {
		return Status.OK_STATUS;
	}

	public boolean hasCustomEditor() {
		return false;
	}

	public void resetConfiguration() {
		configuration.clearAll();
	}

	public List<String> getAdditionalConfigurations() {
		return Collections.emptyList();
	}

	public String getPluginId() {
		return "com.zennotec.ipp.objects";
	}

	public ConfigNode getNode() {
		return configuration.getNode();
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public Object getProperty(String path) {
		String[] parts = split(path);
		ConfigNode node = getNode();
		for (int i = 0; i < parts.length - 1 && node != null; i++)
			node = node.getChild(parts[i]);
		return node == null ? null : node.getProperty(parts[parts.length - 1]);
	}

	public void setProperty(String path, Object value) {
		String[] parts = split(path);
		ConfigNode node = getNode();
		for (int i = 0; i < parts.length - 1; i++) {
			ConfigNode child = node.getChild(parts[i]);
			if (child == null) {
				child = new ConfigNode();
				child.setName(parts[i]);
				node.addChild(child);
			}
			node = child;
		}
		node.setProperty(parts[parts.length - 1], value);
	}

	private String[] split(String path) {
		if (path.startsWith(cfgName + '.'))
			path = path.substring(cfgName.length() + 1);
		return path.split("\\.");
	}

	public void prepareForPreview(IPanel panel) {
	}

	/** Writes the configuration as <appSavePath>/<cfgName>.xml of the panel's archive. */
	public void save(IPanel panel, ZipOutputStream out) throws IOException {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		ConfigNode.toXML(getNode(), xml);
		out.putNextEntry(new ZipEntry(getAppSavePath() + '/' + cfgName + ".xml"));
		out.write(xml.toByteArray());
		out.closeEntry();
	}

	public void iObjectStateChanged(MetaDataEvent evt) {
	}

	/** The editor's views repaint on these events; this stand-in has no views. */
	protected void fireIObjectEvent(IObjectEvent evt) {
	}

	protected static void fillGuiMutators(PropertyDescriptorGroup group, List<PropertyDescriptor> list) {
		list.clear();
		if (group != null)
			list.addAll(group.getDescriptors());
	}
}
