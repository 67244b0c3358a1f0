/*
 * Runs a full-screen file browser by building a KFileBrowser view and feeding it localized texts,
 * services and a list of mount points. init creates the view, fills 24 text slots, hands over the
 * mount manager, Atmel handle, database and file-preview flag, then builds mounts from the
 * SHARE1..SHAREn children of currentNode followed by USB and SD entries. currentNode comes from
 * configurationUpdated, so configuration must arrive before init for shares and the USB/SD flags
 * to apply. handleEvent re-reads the preview flag, getState snapshots the shown folder and items,
 * and dispose releases the view and unregisters the handler init registered.
 */
package com.zennotec.cp.app.filebrowser.impl;

import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.filebrowser.impl.activator.Activator;
import com.zennotec.cp.app.gui.additional.KFileBrowser;
import com.zennotec.cp.app.gui.additional.KFileBrowser.FSMountInfo;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mgui.PComponent;

import java.io.IOException;
import java.util.Vector;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class KFileBrowserAppl extends KFullScreenApplication
                                     implements KFileBrowser.ErrorListener, EventHandler
{

   /**
    * Passed to the superclass as the application type and reused as the name of the node getState
    * returns.
    */
   public static final String APP_TYPE = "CP-FILE";
   public static final String[] APP_TYPES = new String[] { APP_TYPE };
   /**
    * Keys from TITLE through EEPROM_C, plus KB, are resolved with getLocalizedProperty in init;
    * NET_SHARE_FAIL and STORAGE_FAIL go through the Activator's system lookup instead.
    */
   public static final String TITLE = "TITLE";
   public static final String UP_FOLDER = "BUTTON.UP";
   public static final String OPEN_FOLDER = "BUTTON.OPEN";
   public static final String ALPH_JUMP = "BUTTON.JUMP";
   public static final String BACK = "BUTTON.BACK";
   public static final String SELECT = "BUTTON.SELECT";
   public static final String NAME = "HEADER.NAME";
   public static final String DATE = "HEADER.DATE";
   public static final String PROJECT = "LABEL.PROJECT_FILE";
   public static final String MISSING_BIN = "LABEL.MISSING_BINARY";
   public static final String FIRMWARE = "LABEL.FIRMWARE_IMAGE";
   public static final String FIRMWARE_N = "LABEL.FIRMWARE_NEW";
   public static final String FIRMWARE_C = "LABEL.FIRMWARE_CURRENT";
   public static final String SIZE = "LABEL.SIZE";
   public static final String MB = "LABEL.MB";
   public static final String KB = "LABEL.KB";
   public static final String ATMEL = "LABEL.ATMEL_IMAGE";
   public static final String ATMEL_N = "LABEL.ATMEL_NEW";
   public static final String ATMEL_C = "LABEL.ATMEL_CURRENT";
   public static final String EEPROM = "LABEL.EEPROM_IMAGE";
   public static final String EEPROM_N = "LABEL.EEPROM_NEW";
   public static final String EEPROM_C = "LABEL.EEPROM_CURRENT";
   public static final String NET_SHARE_FAIL = "Message.MOUNT_NET_SHARE_FAILED";
   public static final String STORAGE_FAIL = "Message.MOUNT_STORAGE_FAILED";
   /**
    * Configuration keys: SHARE plus a 1-based number names a share child node, and the USB/SD
    * enable flags are Boolean properties on currentNode.
    */
   public static final String SHARE = "SHARE";
   public static final String SHARE_NAME = "NET_SHARE_NAME";
   public static final String SHARE_PATH = "NET_SHARE_PATH";
   public static final String SHARE_USER = "NET_SHARE_USER";
   public static final String SHARE_PASS = "NET_SHARE_PWD";
   public static final String USB_NAME = "STORAGE_USB";
   public static final String USB_ENABLED = "STORAGE_USB_ENABLE";
   public static final String SD_NAME = "STORAGE_SD";
   public static final String SD_ENABLED = "STORAGE_SD_ENABLE";

   protected KFileBrowser fileBrowserGUI;
   protected FSMountManager manager;
   protected SystemSettings settings;
   protected DB db;
   /**
    * Filled in init with one localized text per fixed index from 0 to 23; the whole array goes to
    * the view, so moving an assignment changes which text lands in which slot.
    */
   protected String[] stringValues;
   private Activator activator;


   public KFileBrowserAppl ( Activator activator)
   {
      super(APP_TYPE);
      this.activator = activator;
   }

   
   /**
    * Leaves getUI returning null and getState returning a bare node until init runs again.
    */
   public void dispose()
   {
      if (fileBrowserGUI != null)
      {
         fileBrowserGUI.dispose();
         fileBrowserGUI = null;
      }
      stringValues = null;
      activator.unregisterEventHandler();
   }
   
   
   public void activate()
   {
      // Do nothing
   }

   
   public void deactivate()
   {
      // Do nothing
   }

   
   public void handleRequest(int dpId, Object value)
   {
      // Do nothing
   }

   
   public String getName()
   {
      return "File Browser";
   }
   

   /**
    * Picks the first child of the configuration root as the node init reads shares and storage
    * flags from; with no root, currentNode keeps its old value.
    */
   protected void configurationUpdated()
   {
      if (root != null)
      {
         currentNode = root.getChildAt(0);
      }
   }
 
   
   public PComponent getUI()
   {
      return fileBrowserGUI;
   }


   public void init()
   {
      int remaining;
      FSMountInfo mountInfo = null;
      Vector mounts;
      FSMountInfo[] mountArray;
      int i;
      String name;
      String path;
      String user;
      String pass;
      int type;
      Boolean enabled;

      fileBrowserGUI = new KFileBrowser();
      fileBrowserGUI.setErrorListener(this);
      // Size 24 matches the highest index used below, 23.
      stringValues = new String[ 24 ];
      stringValues[ 0 ] = getLocalizedProperty(TITLE);          
      stringValues[ 1 ] = getLocalizedProperty(UP_FOLDER);
      stringValues[ 2 ] = getLocalizedProperty(OPEN_FOLDER);
      stringValues[ 3 ] = getLocalizedProperty(ALPH_JUMP);
      stringValues[ 4 ] = getLocalizedProperty(BACK);
      stringValues[ 5 ] = getLocalizedProperty(SELECT);
      stringValues[ 6 ] = getLocalizedProperty(NAME);
      stringValues[ 7 ] = getLocalizedProperty(DATE);
      stringValues[ 8 ] = Activator.getLocalizedSystemProperty(NET_SHARE_FAIL);
      stringValues[ 9 ] = Activator.getLocalizedSystemProperty(STORAGE_FAIL);
      stringValues[ 10 ] = getLocalizedProperty(PROJECT);
      stringValues[ 11 ] = getLocalizedProperty(FIRMWARE);
      stringValues[ 12 ] = getLocalizedProperty(MISSING_BIN);
      stringValues[ 13 ] = getLocalizedProperty(FIRMWARE_N);
      stringValues[ 14 ] = getLocalizedProperty(FIRMWARE_C);
      stringValues[ 15 ] = getLocalizedProperty(SIZE);
      stringValues[ 16 ] = getLocalizedProperty(MB);
      stringValues[ 17 ] = getLocalizedProperty(ATMEL);
      stringValues[ 18 ] = getLocalizedProperty(ATMEL_N);
      stringValues[ 19 ] = getLocalizedProperty(ATMEL_C);
      stringValues[ 20 ] = getLocalizedProperty(EEPROM);
      stringValues[ 21 ] = getLocalizedProperty(EEPROM_N);
      stringValues[ 22 ] = getLocalizedProperty(EEPROM_C);
      stringValues[ 23 ] = getLocalizedProperty(KB);
      fileBrowserGUI.setStringValues(stringValues);

      manager = Activator.getFSMountManager();
      fileBrowserGUI.setFSMountManager(manager);
      fileBrowserGUI.setAtmel(Activator.getAtmel());

      settings = Activator.getSystemSettings();
      // With no settings service, preview defaults to on; handleEvent applies the same rule.
      fileBrowserGUI.setFilePreview(settings != null? settings.isFilePreview() : true);

      db = Activator.getDB();
      fileBrowserGUI.setDB(db);
      
      mounts = new Vector();
      ConfigNode sharex;
      // Both storages are offered unless currentNode explicitly sets the matching enable property;
      // a missing node or a null property keeps them on.
      Boolean usbAvailable = true;
      Boolean sdAvailable = true;
      if (currentNode != null)
      {
         remaining = currentNode.getChildrenCount();
         // Share children are looked up by name, not position: a child count of 3 reads SHARE1,
         // SHARE2 and SHARE3.
         for (i = 1; i <= remaining; i++)
         {
            sharex = currentNode.getChild(SHARE + String.valueOf(i));
            path = (String) sharex.getProperty(SHARE_PATH);
            // The localized name falls back to the share path, so an unnamed share is listed under
            // its path.
            name = getLocalizedConfigProperty(SHARE + String.valueOf(i) + "." + SHARE_NAME, path);
            user = (String) sharex.getProperty(SHARE_USER);
            pass = (String) sharex.getProperty(SHARE_PASS);
            // Type 3 is the default for local-style paths; only a network-looking prefix switches
            // to 0.
            type = 3;
            if (path == null)
            {
               // The substitution happens before the prefix test, so a share without a path always
               // keeps type 3.
               path = "../../../";
            }
            // network share paths get mount type 0
            if (path.startsWith("//") || path.startsWith("\\"))
            {
               type = 0;
            }
            mountInfo = fileBrowserGUI.new FSMountInfo(type, name, path, user, pass);
            mounts.add(mountInfo);
         }
         enabled = (Boolean) currentNode.getProperty(USB_ENABLED);
         if (enabled != null)
         {
           usbAvailable = enabled;
         }
         enabled = (Boolean) currentNode.getProperty(SD_ENABLED);
         if (enabled != null)
         {
           sdAvailable = enabled;
         }
      }
      // USB (type 1) and SD (type 2) have no path or credentials and are always appended after all
      // shares, so the mount order is shares, then USB, then SD.
      if (usbAvailable)
      {
          // Without a localized name the entry shows as "<STORAGE_USB>".
          name =  getLocalizedConfigProperty(USB_NAME, "<" + USB_NAME + ">");
          mountInfo = fileBrowserGUI.new FSMountInfo(1, name, null, null, null);
          mounts.add(mountInfo);
      }
      if (sdAvailable)
      {
          name =  getLocalizedConfigProperty(SD_NAME, "<" + SD_NAME + ">");
          mountInfo = fileBrowserGUI.new FSMountInfo(2, name, null, null, null);
          mounts.add(mountInfo);
      }
      mountArray = new FSMountInfo[mounts.size()];
      mounts.copyInto(mountArray);
      fileBrowserGUI.setMountsInfo(mountArray);
      // Pairs with unregisterEventHandler in dispose.
      activator.registerEventHandler(fileBrowserGUI);
   }


   /**
    * Clears the stored Share and Path entries for the MP3, Image, Import and Export categories; an
    * IOException on one delete skips all later deletes and is not reported.
    */
   public void deleteDB()
   {
      if (db != null)
      {
         try
         {
            db.delete(new String[]{"FileBrowser", "MP3", "Share"});
            db.delete(new String[]{"FileBrowser", "Image", "Share"});
            db.delete(new String[]{"FileBrowser", "Import", "Share"});
            db.delete(new String[]{"FileBrowser", "Export", "Share"});
            db.delete(new String[]{"FileBrowser", "MP3", "Path"});
            db.delete(new String[]{"FileBrowser", "Image", "Path"});
            db.delete(new String[]{"FileBrowser", "Import", "Path"});
            db.delete(new String[]{"FileBrowser", "Export", "Path"});
         }
         catch (IOException ioe)
         {
            // ignored
         }
      }
   }


   public StateNode getState()
   {
      StateNode node = new StateNode();
      node.setName(APP_TYPE);
      // Before init or after dispose, the node carries only its name.
      if (fileBrowserGUI == null) { return node; }
      String folderName = fileBrowserGUI.getCurrentFolder();
      node.setProperty("@DS_CURRENT_FOLDER", folderName);

      // The three vectors are read as parallel lists (folder flag, name, selected flag), and
      // isFolder sets the item count.
      Vector[] info = fileBrowserGUI.getCurrentInfo();

      Vector isFolder = info[0];
      Vector name = info[1];
      Vector isSelected = info[2];
      int childCount = isFolder.size();
      StateNode childNode;

      for(int i = 0; i < childCount; i++)
      {
         childNode = new StateNode();
         node.addChild(childNode);
         // Children are named ITEM0 up to ITEM(n-1) in the view's order.
         childNode.setName("ITEM" + i);

         childNode.setProperty("@DS_IS_FOLDER", isFolder.elementAt(i));
         childNode.setProperty("@DS_NAME", name.elementAt(i));
         childNode.setProperty("@DS_IS_SELECTED", isSelected.elementAt(i));
      }

      return node;
   }

   
   /**
    * This and the three callbacks below serve the view's ErrorListener role by passing the request
    * on to the Activator or the superclass.
    */
   public void showSystemMessage(String messageKey)
   {
      Activator.showSystemMessage(messageKey);
   }


   public DialogInfo showNoteDialog(String message)
   {
      return Activator.showNoteDialog(message);
   }


	public void longTimeOperationStarted(boolean start) 
	{
		longTimeOperation(start);
	}


	public void execute(Runnable runnable) 
	{
		// Hands the view's work to the Activator under the label "List files".
		Activator.execute(runnable, "List files");
	}


	public void handleEvent(Event e) 
	{
        // Ignores events before init and after dispose, since only the preview flag of an existing
        // view is refreshed.
        if (fileBrowserGUI != null)
        {
        	settings = Activator.getSystemSettings();
           fileBrowserGUI.setFilePreview(settings != null? settings.isFilePreview() : true);
        }
	}
   
}
