package com.zennotec.cp.impl.app.web;

import com.zennotec.cp.app.web.CPWebApplication;
import com.zennotec.cp.app.web.CPWebRoomApplication;
import com.zennotec.cp.app.web.CPWebSwapApplication;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.impl.app.web.wgui.AppSelectionButton;
import com.zennotec.cp.impl.app.web.wgui.AppTreeComponent;
import com.zennotec.cp.impl.app.web.wgui.ApplicationActionListener;
import com.zennotec.cp.impl.app.web.wgui.GroupTreeComponent;
import com.zennotec.cp.impl.app.web.wgui.GroupTreeNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WCommand;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WForm;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WLink;
import org.welnetra.services.wgui.WOption;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTree;
import org.welnetra.services.wgui.WTreeNode;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.ChangeListener;
import org.welnetra.services.wgui.event.FormActionListener;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.lw.LWForm;

public class CPWebAccessComponents implements ActionListener, FormActionListener,
        ChangeListener
{
    public static final int START_COMPONENT_INDEX = 10000;
    /**
     * A system property key for the target help link.
     */
    public static final String HELP_LINK_PROPERTY_KEY = "bje.cp.webaccess.helplink";
    /**
     * The default value for the help URL.
     */
    public static final String HELP_LINK_DEFAULT = "http://www.help-portal.example/";

    
    private CPWebAccessImpl cpWebAccess;
    private WLink helpLink;
    private WLink logoutLink;
    private LWForm loginForm;
    private LWButton loginButton;
    private WTree appTree;
    private GroupTreeNode settingsTreeNode;
    private GroupTreeNode applicationTreeNode;
    private GroupTreeNode cframesTreeNode;
    private GroupTreeNode pagesTreeNode;
    private WComboBox settingsBox;
    private WComboBox applicationBox;
    private WComboBox cframesBox;
    private WComboBox pagesBox;
    private AppSelectionButton settingsBoxButton;
    private AppSelectionButton applicationBoxButton;
    private AppSelectionButton cframesBoxButton;
    private AppSelectionButton pagesBoxButton;
    private Hashtable appTreeComponents;
    private Hashtable appComboBoxComponents;
    private Hashtable appTreeNodes;
    private ApplicationActionListener appListener;
    private int lastComponentId;
    private Vector optionsToRelease;
    // the currently selected CPWebApplication in the app tree
    private CPWebApplication selectedApp = null;

    
    public CPWebAccessComponents(CPWebAccessImpl cpWebAccess)
    {
        this.cpWebAccess = cpWebAccess;
        initComponents();
    }

    
    private void initComponents()
    {
        appListener = new ApplicationActionListener(this);
        appTreeComponents = new Hashtable();
        appComboBoxComponents = new Hashtable();
        appTreeNodes = new Hashtable();
        optionsToRelease = new Vector();
        lastComponentId = 0;
        // Fixed component IDs run from 10000 to 10024: form 10000, button 10001, tree 10005 with
        // group nodes at 10007, 10009, 10011 and 10013, combo boxes 10015 to 10018, selection
        // buttons 10019 to 10022, help link 10023 and logout link 10024. IDs handed out at runtime
        // start at 10025 (see getNextId), so they never reuse one of these.
        loginForm = new LWForm(START_COMPONENT_INDEX);
        loginForm.setTarget("main");
        loginForm.setName("myform");
        loginForm.addFormActionListener(this);
        
        loginButton = new LWButton(10001);
        loginButton.setResourceType("webaccess");
        loginButton.setText("$login.button.title");
        // The button submits the form through the browser's frame path, so the form name set above
        // must stay "myform" and its target "main".
        loginButton.setOnmouseclick("top.w.main.document.myform.submit();");
        loginButton.setTabindex("3");
        loginForm.addInput(loginButton);
        
        // The tree must be built before the combo boxes and buttons, because createTree assigns
        // the four group tree node fields that the later lookups by group read.
        appTree = createTree(10005);
        // Group numbers 1 to 4 stand for settings, applications, cframes and pages. The same
        // numbers are used in getGroupTreeNode, getGroupComboBox and getAppBoxButton.
        settingsBox = createGroupComboBox(1, 10015, "select");
        applicationBox = createGroupComboBox(2, 10016, "select");
        cframesBox = createGroupComboBox(3, 10017, "select");
        pagesBox = createGroupComboBox(4, 10018, "select");
        settingsBoxButton = new AppSelectionButton(1,
                10019, settingsBox, this);
        applicationBoxButton = new AppSelectionButton(2,
                10020, applicationBox, this);
        cframesBoxButton = new AppSelectionButton(3,
                10021, cframesBox, this);
        pagesBoxButton = new AppSelectionButton(4,
                10022, pagesBox, this);
        helpLink = new WLink(10023);
        helpLink.setResourceType("webaccess");
        helpLink.setText("$help.link");
        // The system property overrides the help URL. When it is not set, HELP_LINK_DEFAULT is
        // used.
        String helpLinkPrp = System.getProperty(HELP_LINK_PROPERTY_KEY);
        if (helpLinkPrp == null)
        {
            helpLinkPrp = HELP_LINK_DEFAULT;
        }
        helpLink.setReference(helpLinkPrp);
        helpLink.setTarget("new");
        logoutLink = new WLink(10024);
        logoutLink.setResourceType("webaccess");
        logoutLink.setText("$logout.link");
        logoutLink.addActionListener(this);
        Activator.notifyChannel();
    }


    /**
     * Releases every fixed component and every combo option added at runtime, then forgets the
     * selected application. Tree components added at runtime are not released here.
     * removeAppFromTree releases them one by one.
     */
    public void release()
    {
        helpLink.release();
        logoutLink.release();
        loginForm.release();
        loginButton.release();
        appTree.release();
        settingsBox.release();
        applicationBox.release();
        cframesBox.release();
        pagesBox.release();
        settingsBoxButton.release();
        applicationBoxButton.release();
        cframesBoxButton.release();
        pagesBoxButton.release();
        WOption option = null;
        
        // Null entries in the list are skipped. After the loop the list is emptied, so a second
        // call releases no option twice.
        for (int iOption = 0; iOption < optionsToRelease.size(); iOption++)
        {
            option = (WOption)optionsToRelease.elementAt(iOption);
            
            if (option != null)
            {
                option.release();
            }
        }
        optionsToRelease.clear();
        selectedApp = null;
    }
    

    //-------------------- from FormActionListener
    
    /**
     * Reset the contents of the form.
     *
     * @param event the event that invoked the formReset method.
     */
    public void formReset(ActionEvent event)
    {
        // only used for form submit
    }


    /**
     * The login form is submitted.
     *
     * @param event the event that invoked the formSubmitted method.
     */
    public void formSubmitted(ActionEvent event)
    {
        // A missing username or password input makes indexing the returned array throw. That case
        // is logged and the event gets no forward view.
        String username = null;
        String password = null;
        
        try
        {
            username = loginForm.getInputValue("username")[0];
            password = loginForm.getInputValue("password")[0];
        }
        catch (Exception e)
        {
            Logger.error("Failed to get username and password!", e);
            return;
        }
        
        // getSession(true) creates a new HTTP session when the request has none, so the login
        // always has a session to bind to.
        HttpSession newSession =
                ((WebEvent)event).getHttpServletRequest().getSession(true);
        
        if (Activator.login(username, password, newSession))
        {
            if (Logger.isDebugOn())
            {
                Logger.debug("Login OK!");
            }
            // The session gets a new identifier on login, so an identifier known before the login
            // does not reach the logged-in session.
            ((WebEvent)event).getHttpServletRequest().changeSessionId();
            // On success, the old tree and combo selections are reset before the session is
            // registered. The next view then starts from a clean navigation state.
            clearSelection();
            SessionHandler.getInstance().setCurrentSession(newSession,
                    username);
            // The forward goes to the main view; the session travels in its cookie. A failed login
            // goes back to the login view instead.
            event.setForwardView("/web/main");
            return;
        }
        if (Logger.isDebugOn())
        {
            Logger.debug("Login failed!");
        }
        event.setForwardView("/web/login");
    }


    /**
     * Just return 0.
     *
     * @return int
     */
    public int getEventFilter()
    {
        return 0;
    }


    /**
     * If this is from AppSelectionButton then find the DisplayText fo it
     * in the ComboBox. Then get the app in the Tree and focus it, find
     * the group node and focus it too.
     *
     * @param event the event that invoked the actionPerformed method.
     */
    public void actionPerformed(ActionEvent event)
    {
        // Events whose session SessionHandler does not accept are dropped before any component
        // state changes.
        if (!SessionHandler.isValidSession(event))
        {
            if (Logger.isDebugOn())
            {
                System.out.println("Event from invalid session. Skip.");
            }
            return;
        }
        
        WComponent cmp = ((WebEvent)event).getWComponent();
        String sessionID = ((WebEvent)event).getSessionId();
        
        // Logging out only invalidates the session. No forward view is set and the channel is not
        // notified.
        if (cmp == logoutLink)
        {
            SessionHandler.getInstance().invalidateCurrentSession();
            return;
        }
        else if (cmp instanceof GroupTreeComponent)
        {
            GroupTreeComponent groupTreeComponent = (GroupTreeComponent)cmp;
            clearPrevTreeSelection();
            expandGroupTreeNode(groupTreeComponent.getGroupTreeNode());
            event.setForwardView("/web/tree");
        } 
        else if (cmp instanceof AppTreeComponent)
        {
            AppTreeComponent appTreeComponent = (AppTreeComponent)cmp;
            clearPrevAppSelection();
            selectAppTreeComponent(appTreeComponent);
        }
        else if (cmp instanceof AppSelectionButton)
        {
            AppSelectionButton appButton = (AppSelectionButton)cmp;
            WComboBox groupComboBox = appButton.getGroupComboBox();
            // The combo box value is an application alias, set in addAppInComboBox. It is the key
            // of appTreeComponents, so it finds the matching tree entry.
            String selectedOptionValue = (String)groupComboBox.getValue();
            
            if (selectedOptionValue != null)
            {
                // The tree is collapsed, expanded at the app's group and selected while this
                // session's "/web/tree" channel is unsubscribed. The subscription is restored only
                // after notifyChannel.
                SessionHandler.unsubscribeChannel("/web/tree");
                clearPrevTreeSelection();
                // An alias with no tree entry returns null here, and the tree is then left
                // collapsed.
                AppTreeComponent appTreeComponent = (AppTreeComponent)appTreeComponents.get(
                                                                        selectedOptionValue);
                if (appTreeComponent != null)
                {
                    int group = appTreeComponent.getAppGroup();
                    GroupTreeNode groupTreeNode = getGroupTreeNode(group);
                    expandGroupTreeNode(groupTreeNode);
                    selectAppTreeComponent(appTreeComponent);
                }
                Activator.notifyChannel();
                SessionHandler.subscribeChannel("/web/tree");
            }
            // The tree view is forwarded even when the combo box has no selection.
            event.setForwardView("/web/tree");
        }
        // Every handled action ends with a channel notification, including group and app clicks.
        Activator.notifyChannel();
    }


    public void stateChanged(ChangeEvent event)
    {
        if (!SessionHandler.isValidSession(event))
        {
            if (Logger.isDebugOn())
            {
                System.out.println("Event from invalid session. Skip.");
            }
            return;
        }
         
        WComponent cmp = ((WebEvent)event).getWComponent();
        String sessionID = ((WebEvent)event).getSessionId();
        
        try
        {
            String selectedValue = event.getValue();
            
            // Each combo box change is copied into its paired selection button's reference.
            // Pressing the button then acts on the value last chosen in the box.
            if (cmp == settingsBox)
            {
                ((WInput)settingsBox).setValue(selectedValue);
                ((WCommand)settingsBoxButton).setReference(selectedValue);
            }
            else if (cmp == applicationBox)
            {
                ((WInput)applicationBox).setValue(selectedValue);
                ((WCommand)applicationBoxButton).setReference(selectedValue);
            }
            else if (cmp == cframesBox)
            {
                ((WInput)cframesBox).setValue(selectedValue);
                ((WCommand)cframesBoxButton).setReference(selectedValue);
            }
            else if (cmp == pagesBox)
            {
                ((WInput)pagesBox).setValue(selectedValue);
                ((WCommand)pagesBoxButton).setReference(selectedValue);
            }
        }
        catch (Exception e)
        {
            System.out.println("Failed to set value!");
            e.printStackTrace();
        }
        Activator.notifyChannel();
    }
    

    //-------------------- helper methods
    
    /**
      * Clear selection of the currently selected element in the tree.
      * All group and application elements are clared.
      *
      */
    public void clearSelection()
    {
        clearPrevTreeSelection();
        clearPrevComboSelections();
    }


    /**
      * Add the given CPWebApplication in the tree and the combo boxes.
      *
      * @param app
      */
    public void applicationRegistered(CPWebApplication app)
    {
        addAppInTree(app);
        addAppInComboBox(app);
        Activator.notifyChannel();

        // The tree frame reload script is sent unless the system property "bje.web.update.tree" is
        // set to something other than "true". An unset property counts as "true".
        if ("true".equals(System.getProperty("bje.web.update.tree", "true")))
        {
            String reload = "<script>top.main.tree.location.reload();</script>";
            SessionHandler.sendToChannel(reload);
        }
    }


    /**
      * Remove the given CPWebApplication from the tree and the combo boxes.
      *
      * @param app
      */
    public void applicationUnregistered(CPWebApplication app)
    {
        // The selection is captured before removal. It is compared by identity with the registered
        // instance, not by alias.
        boolean removedAppIsSelected = false;
        if (selectedApp != null)
        {
            removedAppIsSelected = (selectedApp == app);
        }
        
        removeAppFromTree(app);
        removeAppFromComboBox(app);
        Activator.notifyChannel();
        
        // When the removed app was the one selected, the content frame is sent back to
        // "/web/content" and the selection is forgotten.
        if (removedAppIsSelected)
        {
            SessionHandler.sendToChannel
                    ("<script>top.main.content.location=\"/web/content\";</script>");
            selectedApp = null;
        }
        
        if ("true".equals(System.getProperty("bje.web.update.tree", "true")))
        {
            SessionHandler.sendToChannel
                    ("<script>top.main.tree.location.reload();</script>");
        }
    }


    /**
      * Update the given CPWebApplication in the tree and the combo boxes.
      *
      * @param app
      */
    public void applicationModified(CPWebApplication app)
    {
        updateAppFromTree(app);
        updateAppFromComboBox(app);
        Activator.notifyChannel();
    }


    /**
      * Select the given AppTreeComponent and mark its group node as path.
      *
      * @param appTreeComponent
      */
    private void selectAppTreeComponent(AppTreeComponent appTreeComponent)
    {
        if (appTreeComponent == null)
        {
            return;
        }
        selectedApp = appTreeComponent.getCPWebApplication();
        appTreeComponent.setSelected(true);
        // The app's group must be 1 to 4. Otherwise getGroupTreeNode returns null and the next
        // call throws.
        int group = appTreeComponent.getAppGroup();
        GroupTreeNode groupTreeNode = getGroupTreeNode(group);
        GroupTreeComponent groupTreeComponent = (GroupTreeComponent)
                                                groupTreeNode.getWComponent();
        groupTreeComponent.setSelectedCssClass("path");
    }


    /**
      * Select the given AppTreeComponent and mark its group node as path
      * for the given session ID.
      *
      * @param appTreeComponent
      * @param sessionId the session ID.
      */
    private void selectAppTreeComponent(AppTreeComponent appTreeComponent, String sessionId)
    {
        if (appTreeComponent == null)
        {
            return;
        }
        selectedApp = appTreeComponent.getCPWebApplication();
        appTreeComponent.setSelected(true, sessionId);
        int group = appTreeComponent.getAppGroup();
        GroupTreeNode groupTreeNode = getGroupTreeNode(group);
        GroupTreeComponent groupTreeComponent = (GroupTreeComponent)
                                                groupTreeNode.getWComponent();
        groupTreeComponent.setSelectedCssClass("path", sessionId);
    }


    /**
      * Deselect the last selected tree element.
      * 
      */
    private void clearPrevAppSelection()
    {
        AppTreeComponent appComponent = null;
        Enumeration e = appTreeComponents.elements();
        
        while (e.hasMoreElements())
        {
            appComponent = (AppTreeComponent)e.nextElement();
            
            try
            {
                // Only components that checkSelected reports are inspected, and only those
                // currently selected are cleared. An exception on one component is printed, and
                // the loop goes on with the rest.
                if (appComponent.checkSelected())
                {
                    if (appComponent.isSelected())
                    {
                        appComponent.setSelected(false);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    
    /**
      * Deselect the last selected tree element for the given session ID.
      * 
      * @param sessionId the specified session ID.
      */
    private void clearPrevAppSelection(String sessionId)
    {
        AppTreeComponent appComponent = null;
        Enumeration e = appTreeComponents.elements();
        
        while (e.hasMoreElements())
        {
            appComponent = (AppTreeComponent)e.nextElement();
            
            try
            {
                if (appComponent.checkSelected(sessionId))
                {
                    if (appComponent.isSelected(sessionId))
                    {
                        appComponent.setSelected(false, sessionId);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }


    /**
      * Clear all selections in the combo boxes.
      * 
      */
    private void clearPrevComboSelections()
    {
        clearPrevComboSelection(1);
        clearPrevComboSelection(2);
        clearPrevComboSelection(3);
        clearPrevComboSelection(4);
    }


    /**
      * If the given group's ComboBox has at least one option, than
      * select the fist element in the combo box, otherwise clear its value.
      * 
      * @param group the group number to select
      */
    private void clearPrevComboSelection(int group)
    {
        WComboBox groupComboBox = getGroupComboBox(group);
        AppSelectionButton appSelectionButton = getAppBoxButton(group);
        
        try
        {
            // A null first option means the box is empty. Both the box value and the button
            // reference are then cleared.
            if (groupComboBox.getOptions()[0] != null)
            {
                WOption firstOption = (WOption)groupComboBox.getOptions()[0];
                String firstOptionValue = (String)firstOption.getValue();
                groupComboBox.setValue(firstOptionValue);
                appSelectionButton.setReference(firstOptionValue);
            }
            else
            {
                groupComboBox.setValue(null);
                appSelectionButton.setReference(null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
      * Deselect previous Tree Selection (app and group)
      * 
      */
    private void clearPrevTreeSelection()
    {
        clearPrevAppSelection();
        unexpandGroupTreeNode(settingsTreeNode);
        unexpandGroupTreeNode(applicationTreeNode);
        unexpandGroupTreeNode(cframesTreeNode);
        unexpandGroupTreeNode(pagesTreeNode);
    }


    /**
      *  Deselect previous Tree Selection (app and group) for the given session ID.
      * 
      * @param sessionId the specified session ID.
      */
    private void clearPrevTreeSelection(String sessionId)
    {
        clearPrevAppSelection(sessionId);
        unexpandGroupTreeNode(settingsTreeNode, sessionId);
        unexpandGroupTreeNode(applicationTreeNode, sessionId);
        unexpandGroupTreeNode(cframesTreeNode, sessionId);
        unexpandGroupTreeNode(pagesTreeNode, sessionId);
    }


    /**
      * Expand the given group tree compnent (if not allready) and
      * highlight it including its content.
      * 
      * @param groupTreeNode the group tree node.
      */
    private void expandGroupTreeNode(GroupTreeNode groupTreeNode)
    {
        if (groupTreeNode == null)
        {
            return;
        }
        
        // Expanding a node that is already expanded does nothing, so its "act" class and selected
        // state are set only on the change from closed to open.
        WTree groupTree = groupTreeNode.getWTree();
        
        if (!groupTree.isExpanded())
        {
            groupTree.setExpanded(true);
            GroupTreeComponent groupTreeComponent = groupTreeNode.getGroupTreeComponent();
            groupTreeComponent.setSelectedCssClass("act");
            groupTreeComponent.setSelected(true);
        }
    }


    /**
      * Expand the given group tree compnent (if not allready) and
      * highlight it including its content for the given session ID..
      * 
      * @param groupTreeNode the group tree node.
      * @param sessionId the specified session ID.
      */
    private void expandGroupTreeNode(GroupTreeNode groupTreeNode, String sessionId)
    {
        if (groupTreeNode == null)
        {
            return;
        }
        
        WTree groupTree = groupTreeNode.getWTree();
        
        if (!groupTree.isExpanded(sessionId))
        {
            groupTree.setExpanded(true, sessionId);
            GroupTreeComponent groupTreeComponent = groupTreeNode
                                                    .getGroupTreeComponent();
            groupTreeComponent.setSelectedCssClass("act");
            groupTreeComponent.setSelected(true, sessionId);
        }
    }


    /**
      * Close the given group tree node and hide its content (if not
      * closed already).
      * 
      * @param groupTreeNode the group tree node.
      */
    private void unexpandGroupTreeNode(GroupTreeNode groupTreeNode)
    {
        if (groupTreeNode == null)
        {
            return;
        }
        
        WTree groupTree = groupTreeNode.getWTree();
        
        // Closing a node that is already closed does nothing. On the change, the node gets the
        // "act" class back and loses its selected state.
        if (groupTree.isExpanded())
        {
            groupTree.setExpanded(false);
            GroupTreeComponent groupTreeComponent = (GroupTreeComponent)
                                                    groupTreeNode.getWComponent();
            groupTreeComponent.setSelectedCssClass("act");
            groupTreeComponent.setSelected(false);
        }
    }


    /**
      * Close the given group tree node and hide its content (if not
      * closed already) for the given session ID.
      * 
      * @param groupTreeNode the group tree node.
      * @param sessionId the specified session ID.
      */
    private void unexpandGroupTreeNode(GroupTreeNode groupTreeNode, String sessionId)
    {
        if (groupTreeNode == null)
        {
            return;
        }
        
        WTree groupTree = groupTreeNode.getWTree();
        
        if (groupTree.isExpanded(sessionId))
        {
            groupTree.setExpanded(false, sessionId);
            GroupTreeComponent groupTreeComponent = (GroupTreeComponent)
                                                    groupTreeNode.getWComponent();
            groupTreeComponent.setSelectedCssClass("act", sessionId);
            groupTreeComponent.setSelected(false, sessionId);
        }
    }


    /**
      * Create a ComboBox with the given name and register this as its
      * change listener.
      * 
      * @param group the group number.
      * @param id the component ID to use.
      * @param name sets the string name for the element.
      * @return WCombobox the created component.
      */
    private WComboBox createGroupComboBox(int group, int id, String name)
    {
        WComboBox combo = new WComboBox(id);
        combo.setName(name);
        combo.addChangeListener(this);
        return combo;
    }


    /**
      * Create the appropriate Component for the tree and insert it in the right group.
      * 
      * @param app the CPWebApplication instance.
      */
    private void addAppInTree(CPWebApplication app)
    {
        String alias = app.getAlias();
        int group = app.getGroup();
        // The return value of getPreferedPosition is discarded, so apps are added in registration
        // order.
        app.getPreferedPosition();
        int id = getNextId();
        WComponent appComponent = new AppTreeComponent(id, app, this);
        setDisplayName(app, appComponent);
        
        // Both maps are keyed by alias. Registering a second app with the same alias replaces the
        // earlier map entries, but its tree node stays in the group tree.
        appTreeComponents.put(alias, appComponent);
        WTreeNode appNode = new WTreeNode();
        appNode.setWComponent(appComponent);
        
        WTreeNode groupTreeNode = getGroupTreeNode(group);
        WTree groupNodeTree = groupTreeNode.getWTree();
        
        // A group tree node without a subtree simply gets no child. The node is still recorded in
        // appTreeNodes.
        if (groupNodeTree != null)
        {
            groupNodeTree.addWTreeNode(appNode);
        }
        appTreeNodes.put(alias, appNode);
    }


    /**
      * Create the appropriate option for the ComboBox and insert it in the right group.
      *
      * If the new option is the only one in the combo box, it becomes the
      * selected one.
      *
      * @param app the CPWebApplication instance.
      */
    private void addAppInComboBox(CPWebApplication app)
    {
        String alias = app.getAlias();
        int group = app.getGroup();        
        app.getPreferedPosition();
        
        // If there is only one option then there was no App connected to the combo box
        // before. So I can make the new inserted App the focused one
        WComboBox groupComboBox = getGroupComboBox(group);
        int id = getNextId();
        WOption appOption = new WOption(id);
        // The option is added to the box before its text and value are set. Failures while setting
        // them are printed, and the option stays in the box.
        groupComboBox.addOption(appOption);
        Activator.notifyChannel();
        appOption.setCssClass("option");

        try
        {
            setDisplayName(app, appOption);
            appOption.setValue(app.getAlias());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Activator.notifyChannel();
        
        // The option is tracked for release() and by alias so that it can be removed or updated
        // later.
        optionsToRelease.addElement(appOption);
        appComboBoxComponents.put(alias, appOption);
        
        // select the first option if it is the only one
        if (groupComboBox.getOptions()[1] == null)
        {
            WOption firstOption;
            try
            {
                firstOption = (WOption)groupComboBox.getOptions()[0];
                String firstOptionValue = (String)firstOption.getValue();
                groupComboBox.setValue(firstOptionValue);
                AppSelectionButton appSelectionButton = getAppBoxButton(group);
                appSelectionButton.setReference(firstOptionValue);
            }
            catch (Exception e)
            {
                // ignored
            }
        }
    }


    /**
      * Remove the appropriate Component for Tree and get appnode and remove it from
      * the group node tree.
      *
      * @param app
      */
    private void removeAppFromTree(CPWebApplication app)
    {
        String alias = app.getAlias();
        int group = app.getGroup();
        WComponent wcomp = (WComponent)appTreeComponents.get(alias);
        
        if (wcomp != null)
        {
            // The tree component is released before its map entries are dropped. An unknown alias
            // skips both the release and the node removal.
            wcomp.release();
            wcomp = null;
        }
        appTreeComponents.remove(alias);
        WTreeNode appNode = (WTreeNode)appTreeNodes.remove(alias);

        if (appNode != null)
        {
            WTreeNode groupTreeNode = getGroupTreeNode(group);
            WTree groupNodeTree = groupTreeNode.getWTree();
            groupNodeTree.removeWTreeNode(appNode);
        }
    }

    
    /**
      * Update the tree entry of the given CPWebApplication instance.
      * 
      * @param app the CPWebApplication instance.
      */
    private void updateAppFromTree(CPWebApplication app)
    {
        String alias = app.getAlias();
        int group = app.getGroup();        
        AppTreeComponent treeComponent = (AppTreeComponent)appTreeComponents.get(alias);
 
        // setDisplayName is called even when the alias has no tree component. For a null component
        // neither instanceof branch matches, so nothing is changed.
        setDisplayName(app, treeComponent);
    }

 
    /**
     * Called on update of an entry from the combo boxes. 
     * 
     * @param app the CPWebApplication instance.
     */
    private void updateAppFromComboBox(CPWebApplication app)
    {
        String alias = app.getAlias();
        int group = app.getGroup();        
        WComboBox groupComboBox = getGroupComboBox(group);
        WOption appOption = (WOption)appComboBoxComponents.get(alias);
 
        if (appOption != null)
        {
            setDisplayName(app, appOption);
        }
    }


    /**
      * Remove the appropriate option from ComboBox that represents CPWebApplication.
      * If (possible) set anorhter as new entry.
      *
      * @param app
      */
    private void removeAppFromComboBox(CPWebApplication app)
    {
        String alias = app.getAlias();
        int group = app.getGroup();
        WComboBox groupComboBox = getGroupComboBox(group);
        // The option map entry is removed first. A second unregister for the same alias then finds
        // no option and leaves the box alone.
        WOption appOption = (WOption)appComboBoxComponents.remove(alias);
        
        if (appOption != null)
        {
            groupComboBox.removeOption(appOption);
            Activator.notifyChannel();
            appOption.release();
            optionsToRelease.remove(appOption);
            appOption = null;
        }
        
        // If the deleted entry was the selected one, change it as well
        try
        {
            AppSelectionButton appSelectionButton = getAppBoxButton(group);
            String selectedOption = (String)groupComboBox.getValue();
            
            // When the box's current value is the removed alias, the value falls back to the first
            // remaining option, or to null when the box is empty. A null value also clears the
            // button's reference.
            if (selectedOption != null)
            {
                if (selectedOption.equals(alias))
                {
                    if (groupComboBox.getOptions()[0] != null)
                    {
                        WOption firstOption = (WOption)groupComboBox.getOptions()[0];
                        String firstOptionValue = (String)firstOption.getValue();
                        groupComboBox.setValue(firstOptionValue);
                        appSelectionButton.setReference(firstOptionValue);
                    }
                    else
                    {
                        groupComboBox.setValue(null);
                        appSelectionButton.setReference(null);
                    }
                }
            }
            else
            {
                groupComboBox.setValue(null);
                appSelectionButton.setReference(null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Return the GroupTreeNode for the given group constant.
     * 
     * @param group the given group.
     * @return GroupTreeNode, null for an unknown group.
     */
    private GroupTreeNode getGroupTreeNode(int group)
    { 
        switch (group) 
        {
            case 1:
                return settingsTreeNode;
            case 2:
                return applicationTreeNode;
            case 3:
                return cframesTreeNode;
            case 4:
                return pagesTreeNode;
        }
        return null;
    }


    /**
     * Return the ComboBox for the given group constant.
     * 
     * @param group the given group.
     * @return WCombobox
     */
    private WComboBox getGroupComboBox(int group)
    {
        switch (group) 
        {
            case 1:
                return settingsBox;
            case 2:
                return applicationBox;
            case 3:
                return cframesBox;
            case 4:
                return pagesBox;
        }
        return null;
    }


    /**
     * Return the ComboBox Button according to the given group.
     * @param group the given group.
     * @return AppSelectionButton
     */
    private AppSelectionButton getAppBoxButton(int group)
    {
        switch (group) 
        {
            case 1:
                return settingsBoxButton;
            case 2:
                return applicationBoxButton;
            case 3:
                return cframesBoxButton;
            case 4:
                return pagesBoxButton;
        }
        return null;
    }
    
    
    /**
      * Return the last component id + 1
      *
      * @return the incremented id
      */
    private synchronized int getNextId()
    {
        int nextId = 0;        
        if (lastComponentId != 0)
        {
            nextId = lastComponentId + 1;
        }
        else
        {
            nextId = 10025;
        }
        lastComponentId = nextId;
        return nextId;
    }


    /**
      * Create a tree with the navigation groups.
      *
      * @return a tree containing the different group nodes
      * @param id the component id
      */
    private WTree createTree(int id)
    {
        WTree tree = new WTree(id);
        // The root tree is created expanded. Each group node ID is the tree ID plus 2, 4, 6 or 8,
        // which is 10007, 10009, 10011 and 10013 for tree ID 10005.
        tree.setType(1);
        tree.setExpanded(true);
        settingsTreeNode = new GroupTreeNode(1, id + 2,
                "$tree.group.settings.title", this);
        applicationTreeNode = new GroupTreeNode(2, id + 4,
                "$tree.group.applications.title", this);
        cframesTreeNode = new GroupTreeNode(3, id + 6,
                "$tree.group.cframe.title", this);
        pagesTreeNode = new GroupTreeNode(4, id + 8,
                "$tree.group.pages.title", this);
        tree.addWTreeNode(settingsTreeNode);
        tree.addWTreeNode(applicationTreeNode);
        tree.addWTreeNode(cframesTreeNode);
        tree.addWTreeNode(pagesTreeNode);
        
        return tree;
    }

    
    /**
     * Set the display text for the given webApplication to the
     * given component.
     * 
     * @param webApplication
     * @param comp
     */
    private void setDisplayName(CPWebApplication webApplication, WComponent comp)
    {
        String appType = webApplication.getApplicationType();
        int instanceId = webApplication.getInstanceId();
        String displayNameKey = null;
        
        // The text key is the page for swap apps, the room for room apps, and the instance title
        // key otherwise. The resource type is always the application type.
        if (webApplication instanceof CPWebSwapApplication)
        {
            displayNameKey = ((CPWebSwapApplication)webApplication).getPage();
        }
        else if (webApplication instanceof CPWebRoomApplication)
        {
            displayNameKey = ((CPWebRoomApplication)webApplication).getRoom();
        }
        else
        {
            displayNameKey = getStandart(instanceId);
        }
        if (comp instanceof WOption)
        {
            ((WOption)comp).setText(displayNameKey);
            ((WOption)comp).setResourceType(appType);
        }
        else if (comp instanceof AppTreeComponent)
        {
            ((AppTreeComponent)comp).setText(displayNameKey);
            ((AppTreeComponent)comp).setResourceType(appType);
        }
    }

    
    /**
     * Creates the display name to take from I18N.
     * E.g. $3.TITLE
     *
     * @param instanceId the application instance id
     * @return String with the TitleName
     */
    public String getStandart(int instanceId)
    {
        if (instanceId == -1)
        {
            return "$TITLE";
            
        }
        return "$" + instanceId + ".TITLE";        
    }
}
