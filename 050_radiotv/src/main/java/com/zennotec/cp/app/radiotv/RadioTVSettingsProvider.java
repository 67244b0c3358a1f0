package com.zennotec.cp.app.radiotv;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.CustomSettingsProvider;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.additional.KFileBrowser;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.util.event.EventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class RadioTVSettingsProvider implements CustomSettingsProvider,KActionListener,KListActionListener { 

    /**
     * Button geometry. Buttons sit in one right-hand column anchored at
     * BUTTON_LAST_X/BUTTON_LAST_Y, which is the OK button, and the others stack upward in steps of
     * height plus gap: Back at 297-54=243 and Browse at 297-2*54=189.
     */
    public static final int                 BUTTON_WIDTH         = 191;
    public static final int                 BUTTON_HEIGHT        = 49;
    public static final int                 BUTTON_X             = 0;
    public static final int                 BUTTON_LAST_X        = 597;
    public static final int                 BUTTON_LAST_Y        = 297;

    /**
     * Top edge shared by the station list and the URL label, just below the page title.
     */
    public static final int                 BUTTON_Y             = 27;

    public static final int                 BUTTON_VERTICAL_GAP  = 5;

    /**
     * Localization keys handed to showErrorDialog when mount() cannot mount a storage device or a
     * network share.
     */
    public static final String              MOUNT_NET_SHARE_FAILED    = "Import.Message.MOUNT_NET_SHARE_FAILED";
    public static final String              MOUNT_STORAGE_FAILED    = "Import.Message.MOUNT_STORAGE_FAILED";
    
    
    /**
     * File extensions the file browser lists while it is in playlists mode.
     */
    private static final String[]         FILTER               = new String[]{"pls","m3u","m3u8","asx"};    
    
    protected KPanel                      mainPanel;
    protected KPanel                      overviewPanel;
    protected KFileBrowser                fileBrowser;
    protected KPushButton                   back;
    protected KPushButton                   ok;
    protected KPushButton                   browse;
    
    protected KPageTitle                    title;
    protected KSelectionList                playlistsList;
    protected KLabel                        playlistURL;
    
    /**
     * Only one close listener is kept; each addCloseListener call replaces the previous one.
     */
    protected EventListener               listener;
    
    /**
     * The file-browser application is obtained and activated lazily on the first Browse press, and
     * is deactivated again in dispose.
     */
    protected KApplication                browserApp;
    
    protected Activator                   activator;
    
    protected ApplicationWrapper          wrapper;
    
    protected ServiceRegistration         registration;

    protected Hashtable                   urlCache;

    /**
     * Lazily filled cache for the class resolved by loadClass, so the lookup happens once per
     * class loader.
     */
    static Class                          settingsProviderClass;
    
    /*___________________________________|@|_____________I N S T A N C E_____________|@|________________________________*/

    /**
     * Creates an instance of the RadioTVSettingsProvider object.
     */
    public RadioTVSettingsProvider(BundleContext bc, Activator activator, ApplicationWrapper wrapper)         {
        this.activator=activator;
        this.wrapper=wrapper;
        
        // Registers this object under the SettingsProvider class name with no service properties;
        // the registration is kept so disposeProvider can withdraw it.
        registration=bc.registerService(((settingsProviderClass == null) ? (settingsProviderClass=loadClass("com.zennotec.cp.app.appmodel.SettingsProvider")) : settingsProviderClass).getName(),this,null);
    }
    
    
    private void initFileBrowser() {
    	
        // The application must be activated before getUI returns its file browser. Adding this
        // object as listener routes the browser's actions into releasedShort, where the source
        // equals fileBrowser.
        browserApp=activator.getApplication("CP-FILE",-1);
        browserApp.activate();
        fileBrowser=(KFileBrowser)browserApp.getUI();
        fileBrowser.addKActionListener(this);
        fileBrowser.setPlaylistsMode();
        fileBrowser.setFilter(FILTER);
    }

    /*___________________________________|@|______I N I T I A L I Z A T I O N________|@|________________________________*/

    private void init()         {
        
        // A fresh cache on every build, so choices not saved with OK are lost when the page is
        // reopened.
        urlCache=new Hashtable(10);
        mainPanel=new KPanel(null,"Radio/TV Settings panel");
        // Both panels cover the whole area, and overviewPanel is child 0 of mainPanel, which
        // Browse removes with remove(0).
        mainPanel.setBounds(0,0,788,346);
        
        overviewPanel=new KPanel(null,"Radio/TV overview settings panel");
        overviewPanel.setBounds(0,0,788,346);
        mainPanel.add(overviewPanel);
        
        // The system preferences application supplies the page title and the OK/Back texts; the
        // wrapper supplies the Browse text and the list header.
        KApplication app=activator.getApplication("CP-SYS-PREFS",-1);

        title=new KPageTitle(app.getLocalizedProperty("TITLE"),Insets.getInsets(2,0,9,4));
        title.appendTitle(getCategoryName());
        overviewPanel.add(title);

        playlistsList=new KSelectionList(56);
        playlistsList.setLocation(0,BUTTON_Y);
        playlistsList.setHeaders(new String[]{wrapper.getLocalizedProperty("Header.Playlists")});
        playlistsList.setKListActionListener(this);
        overviewPanel.add(playlistsList);
        // Must run after the list exists; rows are added in the same station order that getURL
        // counts.
        readPlaylists();
        
        playlistURL=new KLabel();
        // Placed 8 px right of the list, as tall as two buttons plus one gap (2*49+5 = 103).
        playlistURL.setBounds(playlistsList.getX()+playlistsList.getWidth()+8,BUTTON_Y,390,(BUTTON_HEIGHT*2)+BUTTON_VERTICAL_GAP);
        // Shows the URL of the first configured station, or null if no station is configured.
        playlistURL.setText(getURL(0));
        playlistURL.setHorizontalAlignment(10);
        playlistURL.setVerticalAlignment(1);
        overviewPanel.add(playlistURL);
        
        browse=new KPushButton("",false,true);
        browse.setBounds(BUTTON_LAST_X,BUTTON_LAST_Y-2*(BUTTON_VERTICAL_GAP+BUTTON_HEIGHT),BUTTON_WIDTH,BUTTON_HEIGHT);
        browse.setText(wrapper.getLocalizedProperty("Button.Browse"));
        browse.addKActionListener(this);
        overviewPanel.add(browse);
        
        back=new KPushButton("",false,true);
        back.setBounds(BUTTON_LAST_X,BUTTON_LAST_Y-BUTTON_VERTICAL_GAP-BUTTON_HEIGHT,BUTTON_WIDTH,BUTTON_HEIGHT);
        back.setText(app.getLocalizedProperty("NETWORK_SETTINGS.BUTTON.BACK"));
        back.addKActionListener(this);
        overviewPanel.add(back);

        ok=new KPushButton("",false,true);
        ok.setBounds(BUTTON_LAST_X,BUTTON_LAST_Y,BUTTON_WIDTH,BUTTON_HEIGHT);
        ok.setText(app.getLocalizedProperty("NETWORK_SETTINGS.BUTTON.OK"));
        ok.addKActionListener(this);
        overviewPanel.add(ok);
        
    }
    
    
    /**
     * Scans STATION1 to STATION10, skipping missing nodes, and adds one row per station with its
     * localized name, defaulting to "<ChannelN>". With only STATION2 and STATION5 present, they
     * become rows 0 and 1.
     */
    private void readPlaylists()         {
        ConfigNode root=((DefaultCPConfigurable)wrapper).getConfig();
        ConfigNode station;
        String stationName;
        String defValue;
        
        for(int i=1; i<=10; i++)         {
        	
            station=root.getChild("STATION"+i);
            
            if(station!=null)             {
            	defValue="<Channel"+i+">";

            	stationName=wrapper.getLocalizedConfigProperty("STATION"+i+".NAME","Default",new Object[]{new Integer(i)},defValue);
                playlistsList.addRow(new Object[]{stationName});
            }
        }
    }

    /**
     * Returns the URL of the station shown in the given list row, counting only configured stations.
     */
    private String getURL(int number) {
        ConfigNode root=((DefaultCPConfigurable)wrapper).getConfig();
        ConfigNode station;
        String stationURL = null;
        
        for (int i = 1, count = 0; i <= 10; i++) {
        	
            station=root.getChild("STATION"+i);
            
            // Matching before incrementing makes count the list row of the current station. With
            // STATION2 and STATION5 present and number 1, STATION2 is skipped with count 0→1, then
            // STATION5 matches. A number outside the configured rows returns null.
            if(station!=null && number == count) {
            	stationURL = (String) station.getProperty("URL");
            	break;
            }
            
            if(station!=null)             {
            	count++;
            }
        }
        
        return stationURL;
    }
    
    /*___________________________________|@|_________________I F A C E__________|@|________________________________*/

    public void addCloseListener(EventListener listener)         {
        this.listener=listener;
    }

    public KPanel getUI()         {
        // The panel tree is rebuilt on every call; an earlier tree is not disposed here.
        init();

        return mainPanel;
    }

    public String getCategoryName()         {
        return wrapper.getLocalizedProperty("TITLE");
    }

    /*___________________________________|@|__________________U T I L___________|@|________________________________*/

    /**
     * Stores the playlist URLs chosen in this dialog into the station configuration.
     */
    private void saveConfiguration()         {
        // Each name is derived exactly as in readPlaylists so it matches the urlCache keys.
        // Stations without a cached choice keep their stored URL, and the whole tree is then
        // written back with setConfig.
        ConfigNode root=((DefaultCPConfigurable)wrapper).getConfig();
        ConfigNode station;
        String stationName;
        String url;
        String defValue;
        
        for(int i=1; i<=10; i++)         {
        	
            station=root.getChild("STATION"+i);
            
            if((station!=null) )             {
            	defValue="<Channel"+i+">";
            	
            	stationName=wrapper.getLocalizedConfigProperty("STATION"+i+".NAME","Default",new Object[]{new Integer(i)},defValue);
                
                if(stationName!=null)                 {
                	url=(String)urlCache.get(stationName);
                	
                    if(url!=null)                     {
                        station.setProperty("URL",url);
                    }
                }
            }
        }
        
        wrapper.setConfig(root);
    }

    /*___________________________________|@|______________L I F E   C Y C L E____|@|________________________________*/

    public void disposeProvider()         {
        // Clearing registration after unregistering keeps a second call from unregistering twice.
        dispose();
        
        if(registration!=null)         {
            registration.unregister();
            registration=null;
        }
    }

    public void dispose()         {
        if(overviewPanel!=null)         {
            overviewPanel.dispose();
            overviewPanel=null;
        }

        if(mainPanel!=null)         {
            mainPanel.dispose();
            mainPanel=null;
        }

        playlistsList=null;
        playlistURL=null;
        title=null;
        ok=null;
        back=null;
        browse=null;

        // With browserApp and fileBrowser cleared, the next Browse press goes through
        // initFileBrowser again.
        if(browserApp!=null)         {
            browserApp.deactivate();
            browserApp=null;
        }

        fileBrowser=null;
    }

    /*___________________________________|@|______________L I S T E N E R S________|@|________________________________*/

    private void fireEvent()         {
        // The event carries no data; it only signals that the page has closed.
        if(listener!=null)         {
            listener.event(null,null);
        }
    }

    /*___________________________________|@|__________________K   I N T E R F A C E_|@|________________________________*/

    public void longPress(KAction action)         {
    }

    public void risingEdge(KAction action)         {
    }

    /**
     * A long release is handled the same way as a short one.
     */
    public void releasedLong(KAction action)         {
        releasedShort(action);
    }

    public void releasedShort(KAction action)         {
        PComponent source=(PComponent)action.getSource();

        // The cache is saved before dispose clears the widgets, and the listener is told last,
        // once the page has been torn down.
        if(source.equals(ok))         {
            saveConfiguration();
            dispose();
            fireEvent();
        } else if(source.equals(back)) {
            dispose();
            fireEvent();
        } else if(source.equals(browse)) {
            // Replaces the overview panel with the browser. The browser is created once and
            // reused, with refreshMountInfo updating it on later visits.
            mainPanel.remove(0);

            if(fileBrowser==null)         {
                initFileBrowser();
                mainPanel.add(fileBrowser);
            } else         {
                mainPanel.add(fileBrowser);
                fileBrowser.refreshMountInfo();
            }
        } else if(source.equals(fileBrowser)) {

            // Only action type 5 imports a file; any other action from the browser just returns to
            // the overview at the end.
            if(action.getActionType()==5)             {
     
            	// An empty selection means the share root itself, which is used as the source file
            	// below.
            	String selected = fileBrowser.getSelected()[0];
                String shareName = fileBrowser.getSelectedShare();

                FSMount mount;
                File local;
                
                File sourceFile;
                
                try {
                    // If mounting fails, the method returns here and the browser stays on screen;
                    // mount() has already shown an error dialog for failures thrown by the mount
                    // manager.
                    mount=mount(shareName);
                    local=mount.getLocalPath();
                } catch (IOException ioe) {
                    return;
                }
                
                if(selected.length()==0)                 {
                    sourceFile=local;
                } else                 {
                    sourceFile=new File(local,selected);
                }
                
                // copy the chosen playlist into local storage and assign it to the highlighted station
                if( sourceFile != null && sourceFile.exists() ) {

                	// The copy keeps the source file name, so importing a file with the same name
                	// again overwrites the earlier copy.
                	File folder = new File(System.getProperty("mbs.storage.root") + "/resources/playlists");
					File destFile = new File(folder, sourceFile.getName());
					if(!destFile.exists()) {
						try {
							destFile.createNewFile();
						} catch (IOException e) {
							Logger.error("Can't create destination file: " + destFile);
							return;
						}
					}
					
					InputStream in = null;
					OutputStream out = null;
					try {
						in = new FileInputStream(sourceFile);
						out = new FileOutputStream(destFile);

						// Copies in 1 KB chunks until read reports no more bytes.
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
	                    
	                    // A highlighted station is required. Without one, the exception is caught
	                    // and logged below after the file has already been copied, and no URL is
	                    // recorded.
	                    int row = playlistsList.getHighlightedRow();
	                    if(row == -1) {
	                    	throw new IllegalStateException("No selected row");
	                    }
						selected = "cp://resources/playlists/" + destFile.getName();
	                    urlCache.put(playlistsList.getRow(row)[0],selected);
	                    playlistURL.setText(selected);
	                    
					} catch (Exception e) {
										Logger.error(e.toString(), e);
					} finally {
						 // Each stream is closed in its own try, so a failing close of the input
						 // does not skip closing the output.
						 try {
							 if(in!=null) {
								 in.close();
							 }
						 } catch (IOException e) { }
						 
						 try {
							 if(out!=null) {
								 out.close();
							 }
						 } catch (IOException e) { }
					}                    
                }
                
                // The share is unmounted whether or not the copy succeeded.
                try {
                	mount.unmount();
                } catch (IOException ioe) {
                	Logger.error("Cannot unmount!",ioe);
                }
            }
            
            // Puts the overview panel back in place of the browser.
            mainPanel.removeAll();
            mainPanel.add(overviewPanel);
        }
    }    

    
    /**
     * Row -1 means nothing is highlighted. A URL chosen in this session takes precedence over the
     * stored one.
     */
    public void highlightChanged(KSelectionList source,int row) {
        if(row==-1)         {
            return;
        }
        
        String name=(String)playlistsList.getRow(row)[0];
        String url;
        
        if(name!=null)         {
        	url=(String)urlCache.get(name);
            
        	if(url!=null)             {
        		playlistURL.setText(url);
        		
        		return;
        	}
        }
        
        // The list row equals getURL's count, because both skip missing stations in the same
        // order.
        playlistURL.setText(getURL(row));
    }
    
    public void selectionChanged(KSelectionList source,int row,int column,boolean selected) {
    	
    }
    
    /*___________________________________|@|______________________________________|@|________________________________*/
    
    private String getProperty(String shareName, String property) {
    	
        // Reads the share's settings from the CP-FILE config node named after the share; returns
        // null when that node is absent.
        ConfigNode cfNode=((DefaultCPConfigurable)browserApp).getConfig(new String[]{"CP-FILE",shareName});

        if(cfNode!=null)         {
            return (String)cfNode.getProperty(property);
        }
        
        return null;
    }

    /**
     * USB and SD shares mount local storage; any other name is mounted as a network share using
     * the path and credentials stored for it. A share named "NULL" is refused. Manager failures
     * are reported with a dialog and then surface as an IOException, because mount stays null.
     */
    private FSMount mount(String shareName) throws IOException         {
    	
        FSMountManager mountManager=activator.getFirmwareHandler().getFSMountManager();
        String shareFullName;
        String userName;
        String password;
        FSMount mount=null;
        
        if(mountManager==null)         {
            throw new IOException("Mount manager not available!");
        }

        if(shareName.equalsIgnoreCase("NULL"))         {
            throw new IOException("Mounting failed!");
        }

        try         {
            if(shareName.equalsIgnoreCase("USB"))             {
                mount=mountManager.mountUSBStorage("CP-EXPORT");
            } else if(shareName.equalsIgnoreCase("SD"))             {
                mount=mountManager.mountSDCardStorage("CP-EXPORT");
            } else             {
                shareFullName=getProperty(shareName,"NET_SHARE_PATH");
                userName=getProperty(shareName,"NET_SHARE_USER");
                password=getProperty(shareName,"NET_SHARE_PWD");
                mount=mountManager.mountNetShare(shareFullName,userName,password,"CP-EXPORT");
            }
        }
        catch(Exception e)        {
                // USB or SD failures show the storage message; all other shares show the
                // network-share message.
                activator.showErrorDialog(("usb".equalsIgnoreCase(shareName) || "sd".equalsIgnoreCase(shareName) ? MOUNT_STORAGE_FAILED : MOUNT_NET_SHARE_FAILED));
        }

        if(mount==null)         {
            throw new IOException("Mount "+shareName+" not available!");
        }

        return mount;
    }
    
   
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so the constructor need not declare
     * a checked exception for the lookup.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
