/*
 * Defines the intercom telephony application object. A static block loads its property metadata
 * and localized labels from the classpath once, and collects the descriptors whose change must
 * repaint the GUI. Each instance starts with two byte-typed data-point properties and a "GROUP1"
 * child node, a state that resetConfiguration restores as an undoable operation. isValid compares
 * receiver names, top-level and per group, with the active project's panels and checks predefined
 * message file sizes. save and prepareForPreview write the names of panels holding this
 * application into "$RECIPIENT_LIST" before saving.
 */
package com.zennotec.ipp.impl.intercom;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceDescriptor;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.intercom.Messages;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

public class Intercom extends BasicApplication
{

	private static final String GENERIC_ID = "Intercom"; //$NON-NLS-1$
	public static final String PKG_PATH = "/com/zennotec/ipp/impl/intercom"; //$NON-NLS-1$

	/// Application Save path relative to the base resources path.
	final static String APP_SAVE_PATH = "singletons"; //$NON-NLS-1$

	/// Configuration Node Name.
	final static String CONFIG_NAME = "CP-INTCOM"; //$NON-NLS-1$

	/// Additional configurations to descend into during decoding.
	private final static String[] ADD_CFGS = {"intercom"}; //$NON-NLS-1$

	/**
	 * Shared by all instances. Filled in the static block and refilled whenever a listed
	 * descriptor changes in iObjectStateChanged.
	 */
	private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

	static
	{
		// The labels file name depends on the current localization language. For "en" it is
		// "/com/zennotec/ipp/impl/intercom/Intercom_en.properties".
		MetaDataManager.load(GENERIC_ID, Intercom.class
		        .getResourceAsStream(PKG_PATH + "/" + GENERIC_ID //$NON-NLS-1$
		                + "_properties.xml"), //$NON-NLS-1$
		        Intercom.class.getResourceAsStream(PKG_PATH + "/" + GENERIC_ID //$NON-NLS-1$
		                + "_" + MetaDataManager.getLocalizationLanguage() //$NON-NLS-1$
		                + ".properties")); //$NON-NLS-1$
		fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID),
		        guiMutators);
	}

	/**
	 * Creates a new top level object.
	 * 
	 * @throws IPPObjectOperationException
	 */
	public Intercom() throws IPPObjectOperationException
	{
		this(null, false);
	}

	public Intercom(IGenericContainer parent, boolean libraryTemplate)
	        throws IPPObjectOperationException
	{
		super(parent, libraryTemplate);
		// Runs after the superclass constructor, and resetConfiguration calls it again after
		// clearing, so both paths start from the same defaults.
		initConfiguration();
	}

	private void initConfiguration()
	{
		// The (byte) casts store Byte objects rather than Integer ones.
		setProperty("$DP0_DATATYPE", (byte) 5);
		setProperty("$DP0_VALUE_FORMAT", (byte) 2);
		ConfigNode node = new ConfigNode();
		// isValid looks up groups by the names "GROUP1", "GROUP2" and so on, so a new object
		// always has the first group node.
		node.setName("GROUP1");
		getNode().addChild(node);

	}

	/**
	 * Path where the GUI resources for the application will be extracted to.
	 */
	@Override
	protected String getAppSavePath()
	{
		return APP_SAVE_PATH;
	}

	/**
	 * Return Generic ID
	 * 
	 * @see com.zennotec.ipp.core.objects.IObject#getGenericID()
	 */
	@Override
	protected String getGenericID()
	{
		return GENERIC_ID;
	}

	/**
	 * Get the name PropertyDescriptor for this control point type.
	 * 
	 * @return PropertyDescriptor object associated with the Name property.
	 */
	@Override
	protected PropertyDescriptor getNamePD()
	{
		// The key is the cfgName field plus ".TITLE"; for example "CP-INTCOM" gives
		// "CP-INTCOM.TITLE".
		return (PropertyDescriptor) MetaDataManager.get(cfgName
		        + "." + "TITLE"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns Configuration name used when importing, exporting or creating
	 * templates.
	 */
	@Override
	protected String getCfgName()
	{
		return CONFIG_NAME;
	}

	/**
	 * @return the logical fixed group this application belongs to.
	 */
	@Override
	public String getGroup()
	{
		return "app.group.telephony"; //$NON-NLS-1$
	}

	/**
	 * @return the localized group this application belongs to.
	 */
	@Override
	public String getLocalizedGroup()
	{
		return com.zennotec.ipp.intercom.Messages.getString("Intercom.localizedGroup");
	}

	/**
	 * Is this a compact application? Compact applications have only one
	 * template for both grid and list modes of the browser.
	 * 
	 * @return true if this is a compact application.
	 */
	@Override
	public boolean isCompact()
	{
		return false;
	}

	/**
	 * Validates this object.
	 * 
	 */
	@Override
	public com.zennotec.ipp.core.objects.Status isValid()
	{
		// The top-level receiver count is cast to Byte below, so it must be stored as a Byte.
		Object mandatoryProperty = getProperty("CP-INTCOM.$RECEIVER_COUNT"); //$NON-NLS-1$
		String errorMessage = ""; //$NON-NLS-1$
		String warnMessage = ""; //$NON-NLS-1$
		String partMsg = ""; //$NON-NLS-1$
		int i = 0;
		// Collects the name of every panel on every level of the active project, used to detect
		// receivers that name no existing panel.
		Vector<String> allPanels = new Vector<String>();
		Project project = Project.getActiveProject();
		Vector<String> v = project.getLevels();
		if (v != null)
		{
			for (String level : v)
			{
				Vector<IPanel> panels = project.getPanels(level);
				if (panels != null)
				{
					for (IPanel nextPanel : panels)
					{
						allPanels.add(nextPanel.getName());
					}
				}
			}
		}
		String allPanelsWithIntercom = ""; //$NON-NLS-1$
		// Each panel name is wrapped in 0x1F characters so the indexOf checks below only match
		// whole names. With panels "A" and "AB", searching for 0x1F+"A"+0x1F does not match inside
		// "AB".
		Vector<IObject> panels = ObjectUtil.getPanelsWithApp(this, this
		        .getRoot(this));
		// If no list of panels with this application is returned, every check is skipped and the
		// status is OK.
		if (panels != null)
		{

			for (int j = 0; j < panels.size(); j++)
			{
				allPanelsWithIntercom += (char) 0x1F + panels.get(j).getName()
				        + (char) 0x1F;
			}
			if (mandatoryProperty != null
			        && (Byte) mandatoryProperty > 0)
			{
				IPanel parentPanel = ObjectUtil.getParentPanel(this);
				int t = (Byte) mandatoryProperty;

				// Each receiver gets at most one warning, checked in order: it names this object's
				// own panel, no such panel exists, or that panel lacks this application. Receivers
				// without a name are skipped.
				for (i = 0; i < t; i++)
				{
					String panel_name = (String) getProperty("CP-INTCOM.$RECEIVER"
					        + i + "_NAME");
					if (panel_name == null)
					{
						continue;
					}
					if (parentPanel != null
					        && panel_name.equals(parentPanel.getName()))
					{
						partMsg += panel_name
						        + " "
						        + Messages
						                .getString("consistency.check.warn.samepanel")
						        + System.getProperty("line.separator");
					} else if (!allPanels.contains(panel_name))
					{
						partMsg += Messages.getString(
						        "consistency.check.warn.no.panel").replaceAll(
						        "_", panel_name)
						        + System.getProperty("line.separator");
					} else if (allPanelsWithIntercom.indexOf((char) 0x1F
					        + panel_name + (char) 0x1F) == -1)
					{
						partMsg += Messages.getString(
						        "consistency.check.warn.no.application")
						        .replaceAll("_", panel_name)
						        + System.getProperty("line.separator");
					}
				}
			} else
			{
				warnMessage += Messages.getString("consistency.check.warn.invilid.count") + System.getProperty("line.separator");
				
			}
			// Groups are numbered from 1 up to this value inclusive, so a value of 0 checks no
			// groups. A missing "GROUPi" child node adds the invalid-count warning for that group
			// number.
			byte value = (Byte)getProperty("CP-INTCOM.GROUP");
			for (i = 1; i <=value; i++)
			{
				ConfigNode child=getNode().getChild("GROUP"+i);
				if(child==null)
				{
					warnMessage += Messages.getString("consistency.check.warn.group.invilid.count").replaceAll("_", i+"")+System.getProperty("line.separator");
					continue;
				}
				mandatoryProperty = child.getProperty("$RECEIVER_COUNT");
				if(null!=mandatoryProperty)
				{
					// The count is parsed from its text form, so it works whatever numeric or
					// string type the node stores. A value of 0 or less counts as invalid.
					int val=Integer.parseInt(mandatoryProperty.toString());
					if(val<=0)
					{
						warnMessage += Messages.getString("consistency.check.warn.group.invilid.count").replaceAll("_", i+"")+System.getProperty("line.separator");
					}
					else
					{
						for(int t=0;t<val;t++)
						{
							// Group receivers use the path "CP-INTCOM.GROUP<i>.$RECEIVER<t>_NAME".
							// Unlike the top-level receivers, they are not checked against this
							// object's own panel.
							String panel_name = (String)getProperty("CP-INTCOM.GROUP"+i+".$RECEIVER"+t+"_NAME");
							if(panel_name==null)
							{
								continue;
							}
							if(!allPanels.contains(panel_name))
							{
								partMsg += Messages.getString(
										"consistency.check.warn.no.panel").replaceAll(
										"_", panel_name)
										+ System.getProperty("line.separator");
								
							}
							else if (allPanelsWithIntercom.indexOf((char) 0x1F
							        + panel_name + (char) 0x1F) == -1)
							{
								partMsg += Messages.getString(
										"consistency.check.warn.no.application")
										.replaceAll("_", panel_name)
										+ System.getProperty("line.separator");
							}
						}
					}
				}
				else
				{
					warnMessage += Messages.getString("consistency.check.warn.group.invilid.count").replaceAll("_", i+"")+System.getProperty("line.separator");
				}
				
				// A non-empty predefined message names a file in the descriptor's base directory.
				// A matching file over 1024*1024 = 1048576 bytes adds an error with the group
				// number appended, and the search stops at the first name match.
				mandatoryProperty = getProperty("CP-INTCOM.GROUP"+i+".PREDEFINED_MSG");
				if(mandatoryProperty!=null&&!"".equals(mandatoryProperty))
				{
					CPResourceDescriptor cprd = (CPResourceDescriptor) MetaDataManager
					        .get("CP-INTCOM.GROUP"+i+".PREDEFINED_MSG"); //$NON-NLS-1$ //$NON-NLS-2$
					File baseDir = cprd.getBaseDirectory(this);
					File[] files = baseDir.listFiles();
					for (int k = 0; k < files.length; k++)
					{
						File file = files[k];
						if (file.getName().equals(mandatoryProperty))
						{
							if (file.length() > (1024 * 1024))
							{
								errorMessage += Messages.getString(
								        "consistency.check.error.long.message")+ i
								        + System.getProperty("line.separator");
							}
							break;
						}
					}
				}
			}
			// Receiver messages are added to the warnings. Only an oversized message file produces
			// an error.
			warnMessage += partMsg;
			if ("".equals(errorMessage) && "".equals(warnMessage))
			{
				return Status.OK_STATUS;
			} else
			{
				return new com.zennotec.ipp.core.objects.Status("dummy", errorMessage,
				        warnMessage, this);
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * @see BasicApplication#save(com.zennotec.ipp.core.objects.IPanel,
	 *      java.util.zip.ZipOutputStream)
	 */
	@Override
	public void save(IPanel panel, ZipOutputStream out) throws IOException
	{
		// The recipient list is refreshed first, so the saved configuration holds the current
		// panel names.
		prepareForPreview(panel);
		super.save(panel, out);
	}

	/**
	 * Does the generic application have a custom editor?
	 */
	@Override
	public boolean hasCustomEditor()
	{
		return false;
	}

	/**
	 * Deletes the application's resources and restores the initial
	 * configuration as an undoable operation.
	 */
	@Override
	public void resetConfiguration()
	{
		// Resources are deleted before the undoable operation is built, outside it. Only the
		// configuration reset runs inside the backward batch.
		CPResourceManager.delete(this);
		Runnable op = new Runnable()
		{
			@Override
			public void run()
			{
				configuration.clearAll();
				initConfiguration();
			}
		};
		DoManager.getInstance().startBackwardBatch();
		DoManager.getInstance().execute(
		        new ConfigurationUpdateOperation(this, op, true));
		DoManager.getInstance().stopBackwardBatch();
	}

	/**
	 * There has been a change in the PropertyDescriptor values for this object.
	 * 
	 * @see com.zennotec.ipp.core.properties.MetaDataEventListener#iObjectStateChanged(com.zennotec.ipp.core.properties.MetaDataEvent)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void iObjectStateChanged(MetaDataEvent evt)
	{
		// Reacts only to property-descriptor events about this object.
		if ((evt.getUpdated() == this)
		        && (evt.getSourceType() == MetaDataEvent.Source.PD))
		{
			PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
			if (src == null)
			{
				return;
			}

			if (guiMutators.contains(src))
			{
				// A change to a GUI-affecting descriptor asks listeners to repaint, and then the
				// shared list is rebuilt from the current metadata.
				IObjectEvent evt1 = new IObjectEvent(this,
				        IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);

				this.fireIObjectEvent(evt1);
				fillGuiMutators((PropertyDescriptorGroup) MetaDataManager
				        .get(GENERIC_ID), guiMutators);
			}
		}
	}

	@Override
	public List<String> getAdditionalConfigurations()
	{
		// Arrays.asList returns a fixed-size view of ADD_CFGS, so callers cannot add to or remove
		// from it.
		return Arrays.asList(ADD_CFGS);
	}

	@Override
	public void prepareForPreview(IPanel panel)
	{

		Vector<IObject> panels = ObjectUtil.getPanelsWithApp(this, panel);
		StringBuffer buffer = new StringBuffer();
		if (panels != null)
		{
			for (IObject object : panels)
			{
				buffer.append(object.getName());
				buffer.append(',');
			}
		}
		// Names are joined with a trailing comma. For example, panels "Hall" and "Door" give
		// "Hall,Door,", and no panels give an empty string.
		getNode().setProperty("$RECIPIENT_LIST", buffer.toString());

	}
	
	@Override
	public String getPluginId()
	{
		return Activator.PLUGIN_ID;
	}
}
