/*
 * Defines the bookmarks application object, tied to the "CP-BROWSER" configuration and the
 * "Bookmarks" metadata group. A static block loads the property metadata from the bundled XML and
 * language file once per class load and fills guiMutators from it. iObjectStateChanged later
 * checks each changed property descriptor against that list. isValid collects every problem into
 * one message instead of stopping at the first. resetConfiguration removes both the saved file and
 * the in-memory configuration.
 */
package com.zennotec.ipp.impl.bookmarks;

import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the Bookmarks application.
 */
public class Bookmarks extends BasicApplication implements MetaDataListener {

    private static final String GENERIC_ID = "Bookmarks"; //$NON-NLS-1$

    protected PropertyDescriptor getNamePD() {
        // The cast assumes this metadata key maps to a single PropertyDescriptor, not a group.
        return (PropertyDescriptor) MetaDataManager.get(cfgName + "." //$NON-NLS-1$
                + "TITLE");
    }

    private static final String[] ADD_CFGS = {"browser"};
    static final String CONFIG_NAME = "CP-BROWSER"; //$NON-NLS-1$
    protected String getCfgName() {
        return CONFIG_NAME;
    }

    static final String APP_SAVE_PATH = "singletons"; //$NON-NLS-1$
    protected String getAppSavePath() {
        return APP_SAVE_PATH;
    }

    protected String getGenericID() {
        return GENERIC_ID;
    }

    /** Application group */
    public String getGroup() {
        return "app.group.extras";
    }

    public boolean isCompact() {
        return false;
    }

    public Status isValid() {
        return isValid(ObjectUtil.getParentPanel(this));
    }

    /**
     * Checks the bookmark URLs, the kiosk mode bookmark and the presence of
     * internet access on the panel.
     * 
     * @param p
     *            IPanel
     * @return Status
     */
    public Status isValid(IPanel p) {
        // Bookmarks are numbered from 1, so the loop reads CP-BROWSER.BOOKMARK1.URL up to
        // CP-BROWSER.BOOKMARK<count>.URL, where count is the parsed text of the BOOKMARK property.
        int countBookmarks = Integer.parseInt(
                getProperty("CP-BROWSER.BOOKMARK").toString());
        String errorMessage = ""; //$NON-NLS-1$
        for (int i = 0; i < countBookmarks; i++) {
            Object mandatoryProperty = getProperty("CP-BROWSER.BOOKMARK"
                    + (i + 1) + ".URL"); //$NON-NLS-1$ //$NON-NLS-2$
            // A missing or blank URL adds one line ending in the bookmark's 1-based number; for
            // example, an empty BOOKMARK2.URL adds the invalid-url text followed by " 2".
            if (mandatoryProperty == null
                    || ((String) mandatoryProperty).trim().equals("")) //$NON-NLS-1$
                errorMessage += Messages.getString("consistency.check.error.invalid.url") //$NON-NLS-1$
                        + " " + (i + 1) + System.getProperty("line.separator"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        Object mandatoryProperty = getProperty("CP-BROWSER.DEDICATED_KIOSK_MODE"); //$NON-NLS-1$
        // Only when kiosk mode is on must the kiosk bookmark index lie between 1 and the count.
        // With 3 bookmarks, 0 or a missing value adds the no-bookmark message, and 5 adds the
        // wrong-bookmark message.
        if (mandatoryProperty != null
                && Boolean.TRUE.equals(mandatoryProperty)) {
            mandatoryProperty = getProperty("CP-BROWSER.DEDICATED_KIOSK_MODE_BOOKMARK"); //$NON-NLS-1$
            if (mandatoryProperty == null || ((Byte) mandatoryProperty).byteValue()==0) {
                errorMessage += Messages.getString("consistency.check.error.no.bookmark") //$NON-NLS-1$
                        + System.getProperty("line.separator"); //$NON-NLS-1$
            } else if (((Byte) mandatoryProperty).byteValue() > countBookmarks) {
                errorMessage += Messages.getString("consistency.check.error.wrong.bookmark") //$NON-NLS-1$
                        + System.getProperty("line.separator"); //$NON-NLS-1$
            }
        }

        // Check internet access at panel level
        boolean hasInternetAccess = false;
        // Internet access counts as present when some application on the panel has a node named
        // "CP-INTERNET". With a null panel the check fails and its message is added.
        if (p != null) {
            List<IApplication> applications = p.getApplications();
            for (IApplication app : applications) {
                if (app.getNode().getName().equals("CP-INTERNET")) {
                    hasInternetAccess = true;
                    break;
                }
            }
        }

        if (!hasInternetAccess)
            errorMessage += Messages.getString("consistency.check.error.missing.internetaccess"); //$NON-NLS-1$

        // Any accumulated text turns the result into a Status that carries all the messages and
        // this object; otherwise the shared OK status is returned.
        if (!"".equals(errorMessage)) //$NON-NLS-1$
            return new Status(4, "dummy", //$NON-NLS-1$
                    errorMessage, this);

        return Status.OK_STATUS;
    }

    public boolean hasCustomEditor() {
        return false;
    }

    public void resetConfiguration() {
        // delete cpl file first
        CPResourceManager.delete(this);
        // The clearing is not done directly. It runs inside a ConfigurationUpdateOperation
        // executed by DoManager, between a matching startBackwardBatch and stopBackwardBatch.
        Runnable op = new Runnable() {
            public void run() {
                Bookmarks.this.configuration.clearAll();
            }
        };
        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(new ConfigurationUpdateOperation(Bookmarks.this, op, true));
        DoManager.getInstance().stopBackwardBatch();
    }

    public List<String> getAdditionalConfigurations() {
        // Arrays.asList returns a fixed-size view of ADD_CFGS, so callers cannot add or remove
        // entries.
        return Arrays.asList(ADD_CFGS);
    }

    public Bookmarks() throws IPPObjectOperationException {
        // Creates the object with no parent container and not as a library template.
        this(null, false);
    }

    public Bookmarks(IGenericContainer parent, boolean libraryTemplate)
            throws IPPObjectOperationException {
        super(parent, libraryTemplate);
    }

    
    private static final List<PropertyDescriptor> guiMutators 
        = new ArrayList<PropertyDescriptor>();
    static {
        // Runs once when the class loads. The language file name comes from MetaDataManager's
        // localization language, for example Bookmarks_en.properties for "en".
        MetaDataManager.load(GENERIC_ID,
                Bookmarks.class.getResourceAsStream("/com/zennotec/ipp/impl/bookmarks/Bookmarks_properties.xml"), //$NON-NLS-1$
                Bookmarks.class.getResourceAsStream("/com/zennotec/ipp/impl/bookmarks/Bookmarks_" //$NON-NLS-1$
                        + MetaDataManager.getLocalizationLanguage()
                        + ".properties")); //$NON-NLS-1$
        // guiMutators has to be filled here, after the metadata is loaded, because
        // iObjectStateChanged reads it on every metadata event.
        fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID),
                guiMutators);
    }

    public static final String PKG_PATH = "/com/zennotec/ipp/impl/bookmarks"; //$NON-NLS-1$
    
    public void iObjectStateChanged(final MetaDataEvent evt) {
        // Only property-descriptor changes on this very object are handled; events for other
        // objects or other source types are ignored.
        if (evt.getUpdated() == this 
                && evt.getSourceType() == MetaDataEvent.Source.PD) {
            final PropertyDescriptor src = (PropertyDescriptor)evt.getSource();
            if (src == null)
                return;
            
            // A change to any property listed in guiMutators fires a CF_REPAINT_REQUEST event from
            // this object; changes to other properties fire nothing.
            if (guiMutators.contains(src)) {
                IObjectEvent repaintEvent = new IObjectEvent(this, 
                        IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);
                fireIObjectEvent(repaintEvent);
            }
        }
    }
}
