/*
 * Shows the bridges configured in the service, with each bridge's associated light bulbs beneath
 * it, as a two-level tree in a Browser, and offers a button that starts a manual bridge search.
 * The constructor wires column, selection and job providers and a root node into the Browser. The
 * tree nodes ask the service or bridge for their children on every call, so a refresh reflects the
 * current configuration. A search runs through the service with a callback, which moves its result
 * onto the Qt event loop and then shows either a notice or the assign dialog. release() hides and
 * drops both lazily created dialogs.
 */
package com.zennotec.cp.impl.gui.philipshue.settings;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.browser.Browser;
import com.zennotec.cp.app.gui.additional.browser.BrowserColumnProvider;
import com.zennotec.cp.app.gui.additional.browser.BrowserSelectionListener;
import com.zennotec.cp.app.gui.additional.browser.BrowserUtilProvider;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.info.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.info.NoticeInfo;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.philipshue.PhilipsHueBridge;
import com.zennotec.cp.app.philipshue.PhilipsHueLightBulb;
import com.zennotec.cp.app.philipshue.SearchResultHandler;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.impl.gui.philipshue.ServiceWrapper;
import com.zennotec.cp.impl.gui.philipshue.Util;
import com.zennotec.cp.sys.utils.TreeNode;
import com.trolltech.qt.core.QCoreApplication;

public class PHBSettingsPanel extends BaseSettingsPanel {
    
    /**
     * Shared with the column provider, job provider and root node, which all read resources or
     * bridge data through it.
     */
    ServiceWrapper service;
    
    private final BrowserColumnProvider browserColumnProvider;
    private final BrowserSelectionListener browserSelectionListener;
    private BrowserUtilProvider browserUtilProvider;
    /**
     * Kept so that assignFoundBridges can reselect the top level after the assign dialog has been
     * shown.
     */
    private TreeNode root;
    private Browser objectBrowser;
    KPushButton searchButton;
    /**
     * Created on the first search that finds bridges and reused on later searches, until release()
     * destroys it and sets it to null.
     */
    private AssignBridgeDialog assignDialog;
    /**
     * Created lazily by getNoticeDialogInfo and cleared in release() so that the next use builds a
     * fresh one.
     */
    private NoticeInfo noticeDialogInfo;
    
    /**
     * Create the panel.
     */
    public PHBSettingsPanel(ServiceWrapper service) {
        
        super( null, null, null );
                
        this.service = service;
        this.browserUtilProvider = new BrowserUtilProviderImpl( service );
        this.browserColumnProvider = new BrowserColumnProviderImpl( service );
        this.browserSelectionListener = new BrowserSelectionListenerImpl();
        
        this.root = new ObjectsRoot( service );
        
        objectBrowser = new Browser();
        objectBrowser.init( 
                this.browserColumnProvider, 
                this.browserSelectionListener, 
                this.browserUtilProvider, 
                this.root, 
                false );
        // Selecting the root at start shows the list of bridges rather than an empty view.
        objectBrowser.selectItem( this.root );
        // The browser spans two cells starting at column 0, the same width the search button gets
        // below.
        objectBrowser.setBounds(this.getColumnX(0), 0, GUIConstants.getCellWidth(2), HEIGHT);
        add(objectBrowser);
        
        searchButton = this.getButton(service.getResource("button.manual.search"));
        searchButton.setLocation( GUIConstants.getCellLocation( GUIConstants.getLastCellRow(), 0) );
        searchButton.setWidth( GUIConstants.getCellWidth( 2 ) );
        // A long release and a short release both start the same search.
        searchButton.addKActionListener(new KActionAdapter() {

            @Override
            public void releasedLong(KAction action) {
                releasedShort( action );
            }

            @Override
            public void releasedShort(KAction action) {
                // The transparency change is queued on the Qt event loop, so it runs after this
                // handler returns, while the search starts right away.
                QCoreApplication.invokeLater( new QTRunnable() {

                    @Override
                    public void safeRun() {
                        searchButton.setTransparent( false );
                    }
                } );
                doManualSearch();
            }

        });
        add( searchButton );

    }
    
    private static class BrowserColumnProviderImpl implements BrowserColumnProvider {

        private ServiceWrapper service;

        public BrowserColumnProviderImpl( ServiceWrapper service ) {
            this.service = service;
        }

        @Override
        public KListColumn[] getListColumns(TreeNode parent, TreeNode[] children) {
            // The root's children are bridges, shown in one column. Any other parent, in practice
            // a bridge, lists bulbs in two columns: name and id.
            if( parent instanceof ObjectsRoot ) {
                return new KListColumn[]{ new KListColumn( service.getResource( "list.column.bridge" ) ) };
            }
            else {
                return new KListColumn[]{ 
                        new KListColumn( service.getResource( "list.column.bulb.name" ) ),
                        new KListColumn( service.getResource( "list.column.bulb.id" ) )
                        };
            }
        }

        @Override
        public KScrollableComponent getListCellComponent(TreeNode item, int column) {
            // For a bridge the column index is ignored. For a bulb only columns 0 and 1 exist and
            // any other index throws. Nodes of any other type get null.
            if( item instanceof BridgeTreeNode ) {
                return new KLabel( Util.bridge2String(((BridgeTreeNode)item).getBridge()) );
            }
            else if( item instanceof BulbTreeNode ) {
                PhilipsHueLightBulb bulb = ((BulbTreeNode)item).getBulb();
                if( column == 0 ) {
                    return new KLabel( bulb.getName() );
                }
                else if( column == 1 ) {
                    return new KLabel( bulb.getId() );
                }
                else throw new IllegalArgumentException();
            }
            else {
                return null;
            }
        }
        
    }
    
    private static class BrowserSelectionListenerImpl implements BrowserSelectionListener {

        /**
         * Selection changes are ignored; the panel does nothing when an item is picked.
         */
        @Override
        public void browserItemSelected(TreeNode item) {
        }
        
    }
    
    private static class BrowserUtilProviderImpl implements BrowserUtilProvider {
        
        private ServiceWrapper service;        

        public BrowserUtilProviderImpl( ServiceWrapper service ) {
            this.service = service;
        }

        /**
         * Only the job and its name are passed on; dialogText is dropped.
         */
        @Override
        public void executeLongJob(InterruptableJob job, String jobName,
                String dialogText) {
            service.executeLongJob( job, jobName );
        }

    }
    
    private static class ObjectsRoot implements TreeNode {
        
        private ServiceWrapper service;
        
        public ObjectsRoot( ServiceWrapper service ) {
            this.service = service;
        }

        @Override
        public String getName() {
            // A fixed label that does not come from the service's resources.
            return "Bridges";
        }

        @Override
        public TreeNode getParent() {
            return null;
        }

        @Override
        public boolean hasSubItems() {
            // A null array and an empty array both count as having no bridges.
            PhilipsHueBridge[] configuredBridges = service.getConfiguredBridges();
            return configuredBridges != null && configuredBridges.length > 0;
        }

        @Override
        public TreeNode[] getSubItems() {
            PhilipsHueBridge[] configuredBridges = service.getConfiguredBridges();
            // Builds new wrapper nodes on every call, with this root as their parent, so the list
            // follows the service's current configured bridges.
            TreeNode[] subItems = new TreeNode[configuredBridges.length];
            for( int i=0; i<subItems.length; i++ ) {
                subItems[i] = new BridgeTreeNode( this, configuredBridges[i] );
            }
            return subItems;
        }
        
    }
    
    private static class BridgeTreeNode implements TreeNode {
        
        private PhilipsHueBridge bridge;
        private TreeNode root;
        
        public BridgeTreeNode( TreeNode root, PhilipsHueBridge bridge ) {
            this.root = root;
            this.bridge = bridge;
        }
        
        public PhilipsHueBridge getBridge() {
            return bridge;
        }

        @Override
        public String getName() {
            return Util.bridge2String(this.bridge);
        }

        @Override
        public TreeNode getParent() {
            return root;
        }

        @Override
        public boolean hasSubItems() {
            // Same rule as the root: a null or empty bulb array means the node has no children.
            PhilipsHueLightBulb[] associatedLightBulbs = bridge.getAssociatedLightBulbs();
            return associatedLightBulbs != null && associatedLightBulbs.length > 0;
        }

        @Override
        public TreeNode[] getSubItems() {
            PhilipsHueLightBulb[] associatedLightBulbs = bridge.getAssociatedLightBulbs();
            // New bulb nodes are built on each call, with this bridge node as their parent.
            TreeNode[] subItems = new TreeNode[associatedLightBulbs.length];
            for( int i=0; i<subItems.length; i++ ) {
                subItems[i] = new BulbTreeNode(this, associatedLightBulbs[i] );
            }
            return subItems;
        }
        
    }
    
    private static class BulbTreeNode implements TreeNode {
        
        private TreeNode parent;
        private PhilipsHueLightBulb bulb;

        public BulbTreeNode( TreeNode parent, PhilipsHueLightBulb bulb ) {
            this.parent = parent;
            this.bulb = bulb;
        }
        
        public PhilipsHueLightBulb getBulb() {
            return bulb;
        }

        @Override
        public String getName() {
            return bulb.getName();
        }

        @Override
        public TreeNode getParent() {
            return parent;
        }

        @Override
        public boolean hasSubItems() {
            // Bulbs are leaves, which ends the tree at two levels below the root.
            return false;
        }

        @Override
        public TreeNode[] getSubItems() {
            return null;
        }
        
    }

    @Override
    protected void release() {
        // The base release runs first. Then each dialog that exists is hidden and its reference
        // dropped, so a later search creates a new one.
        super.release();
        
        if( assignDialog != null ) {
            assignDialog.hideDialog();
            assignDialog.destroy();
            assignDialog = null;
        }
        
        if( noticeDialogInfo != null ) {
            DialogManager.getInstance().hideDialog(noticeDialogInfo);
            noticeDialogInfo = null;
        }
    }

    final void doManualSearch() {
        // The callback may run on a thread other than the Qt thread, so the work that touches the
        // GUI is posted through invokeLater.
        service.doManualBridgeSearch( new SearchResultHandler() {
            
            @Override
            public void searchResult(PhilipsHueBridge[] foundBridges) {
            	
            	// The configured list is read when the result arrives, before the GUI work is
            	// queued, so the dialog compares the found bridges against that snapshot.
            	PhilipsHueBridge[] configuredBridges = service.getConfiguredBridges();

                QCoreApplication.invokeLater( new QTRunnable() {
                    
                    @Override
                    public void safeRun() {
                        
                        // Example: a search that returns 0 bridges shows the notice. A search that
                        // returns 2 bridges passes both arrays to the assign dialog.
                        if( foundBridges.length == 0 ) {
                            noBridgesFound();
                        }
                        else {
                            assignFoundBridges(configuredBridges, foundBridges);
                        }
                    }
                } );
            }
        } );        
    }
    
    final void noBridgesFound() {
        DialogManager dm = DialogManager.getInstance();
        dm.showDialog( getNoticeDialogInfo() );
    }
    
    private DialogInfo getNoticeDialogInfo() {
        // The title and button text are set only when the info is first created. The timestamp and
        // message below are refreshed on every call, so repeated empty searches reuse one info
        // with a new timestamp.
        if( noticeDialogInfo == null ) {
            /*
             * Create the info for the dialog
             */
            noticeDialogInfo = new NoticeInfo("CP-MSGCNTR");
            ((DialogInfo)noticeDialogInfo).setTitle(service.getResource("dialog.notice.title"));
            ((DialogInfo)noticeDialogInfo).setButtonText(service.getResource("button.ok"));
        }
        ((DialogInfo)noticeDialogInfo).setTimestamp(System.currentTimeMillis());
        ((DialogInfo)noticeDialogInfo).setMessage(service.getResource("dialog.no.bridges.found.message"));
        return noticeDialogInfo;
    }    
    
    final void assignFoundBridges( PhilipsHueBridge[] configuredBridges, 
    		PhilipsHueBridge[] foundBridges ) {
                
        if( assignDialog == null ) { 
            assignDialog = new AssignBridgeDialog(service);
        }
        // Replaces whatever bridges the reused dialog held from an earlier search.
        assignDialog.setBridges(configuredBridges, foundBridges);
        
        // The dialog is shown through the service's async executor, in a job named "Assign
        // dialog", not directly on the current thread.
        service.asyncExec( new Runnable() {
            
            @Override
            public void run() {
                assignDialog.showDialog(true, true);                
                // The panel may have been disposed while the dialog was showing. The browser is
                // reselected and refreshed only if it still exists, so that the tree is rebuilt
                // from the configured bridges.
                if( objectBrowser != null && !objectBrowser.isDisposed() ) {
                    objectBrowser.selectItem( root );
                    objectBrowser.refresh();
                }
            }
        }, "Assign dialog" );
    }
}
