/*
 * Serves an HTML tool for browsing and editing the configuration trees of CPConfigurable
 * instances, choosing a view from the request parameter "a". The default view lists instances in
 * four groups, and each links to a showcp view that renders a whole node tree read-only. Node
 * names there link to showup views, which render one node with forms for its properties and
 * children. Those forms post back as a=prop or a=config, change the instance through setProperty,
 * removeProperty, setNode or deleteNode, and then redraw the same node. Node paths travel as names
 * joined by "|". For type "CP-EIB" the tree is read from a binary file and cached in cachedNode
 * and cachedInstanceId, which the showall view and each config or prop request on a found instance
 * clear.
 */
package test.bje.cp.tool;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;

/**
 * The cache fields live on the servlet object, so every request this instance serves reads and
 * replaces the same cached tree.
 */
public class ConfigServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    
    /**
     * Separator between node names in a path, for example "cfg|net|ip". Several methods below
     * write the literal "|" instead, so this value must stay equal to it.
     */
    public static final String DEL = "|";
    
    /**
     * Tree last read from a CP-EIB binary file. Null means the next CP-EIB view reloads it from
     * disk.
     */
    private ConfigNode cachedNode = null;
    
    /**
     * Instance id whose file cachedNode holds. Views compare it so that switching to another
     * instance reloads; it is only trusted while cachedNode is non-null.
     */
    private int cachedInstanceId;
    
    /**
     * Stores the bundle context in the static Utils.bc field so the static Utils lookups used
     * below have it. Constructing another servlet replaces it for all of them.
     */
    public ConfigServlet(BundleContext bc) {
        Utils.bc = bc;
    }


    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        doProccess(request, response);        
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        doProccess(request, response);        
    }

    /**
     * Builds the whole page in one buffer and writes it at the end. An exception thrown while
     * building is printed, stops the rest of the page including the footer, and whatever was
     * appended so far is still sent. An unknown action yields only header and footer.
     */
    protected void doProccess(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        String action = request.getParameter("a");
        
        StringBuffer res = new StringBuffer();
        
        try {
            res.append(generateHeader());
            // The null test comes first so a request without "a" falls to the overview instead of
            // throwing on equals.
            if (action == null || action.equals("showall")) {
                // Dropping the cache here makes the next CP-EIB view reread its binary file.
                cachedNode = null;
                res.append(generateAll());
            } else if (action.equals("showcp")) {
                String type = request.getParameter("type");
                String id = request.getParameter("id");
                res.append(generateCPConfigurable(type, id));
            } else if (action.equals("showup")) {
                String type = request.getParameter("type");
                String id = request.getParameter("id");
                String path = request.getParameter("path");
                
                res.append(generateCPConfigurableUpdate(type, id, path));
            } else if (action.equals("config")) {
                String type = request.getParameter("type");
                String id = request.getParameter("id");
                String path = request.getParameter("path");
                String child = request.getParameter("child");
                String subaction = request.getParameter("sub");
                // A missing or non-numeric id makes parseInt throw, which the outer catch prints,
                // so the page ends after the header.
                int instanceId = Integer.parseInt(id);
                
                CPConfigurable cp = Utils.getCPConfigurable(type,instanceId);
                if (cp != null) {
                    // The "sub" value comes from the clicked submit button. If it is absent,
                    // equals throws and the outer catch ends the page early.
                    if (subaction.equals("Remove")) {
                        try {
                            // Remove forms send the parent path and the child name separately, so
                            // they are joined here; for example, path "cfg|net" and child "ip"
                            // give "cfg|net|ip". The Remove button is only drawn for a non-null
                            // parent path, so path is set here.
                            String thispath = path + ConfigServlet.DEL + child;
                            String[] tree = ConfigUtils.pathToTree(thispath, ConfigServlet.DEL);
                            cp.deleteNode(tree);
                        } catch (Exception e) {
                            System.out.println("Failed to remove " + path);
                            e.printStackTrace();
                        }
                        
                    } else if (subaction.equals("Add")) {
                        // An empty or missing name adds nothing, but the cache is still cleared
                        // and the node redrawn.
                        if (child != null && child.length() > 0) {
                            try {
                                ConfigNode newChild = new ConfigNode();
                                newChild.setName(child);
                                // The tree is the parent's path, and the new node carries only its
                                // name.
                                String[] tree = ConfigUtils.pathToTree(path, ConfigServlet.DEL);
                                cp.setNode(tree, newChild);
                            } catch (Exception e) {
                                System.out.println("Failed to add new child");
                                e.printStackTrace();
                            }
                        }
                    }
                    // Cleared after any subaction so that a CP-EIB redraw rereads the file instead
                    // of showing the cached tree.
                    cachedNode = null;
                } else {
                    System.out.println("Can not find CPConfigurable " + type + " " + instanceId);
                }
                // Redraws the parent node so the user stays on the page the form came from.
                res.append(generateCPConfigurableUpdate(type, id, path));
            } else if (action.equals("prop")) {
                String type = request.getParameter("type");
                String id = request.getParameter("id");
                String path = request.getParameter("path");
                String key = request.getParameter("key");
                String subaction = request.getParameter("sub");
                int instanceId = Integer.parseInt(id);
                
                CPConfigurable cp = Utils.getCPConfigurable(type,instanceId);
                if (cp != null) {
                    // Add and Update run the same setProperty call and differ only in their log
                    // text.
                    if (subaction.equals("Add")) {
                        String valueStr = request.getParameter("value");
                        String objType = request.getParameter("objType");
                        try {
                            String[] tree = ConfigUtils.pathToTree(path, ConfigServlet.DEL);
                            // Converts the text field into the type picked in the objType select;
                            // a value that does not parse lands in the catch and the property is
                            // left unchanged.
                            Object objValue = ConfigUtils.createPropertyValue(valueStr, objType);
                            cp.setProperty(tree, key, objValue);
                        } catch (Exception e) {
                            System.out.println("Failed to add property '" + path + "' property:" + 
                                key + "=" + valueStr + "; " + objType );
                            e.printStackTrace();
                        }
                    } else if (subaction.equals("Remove")) {
                        try {
                            String[] tree = ConfigUtils.pathToTree(path, ConfigServlet.DEL);
                            cp.removeProperty(tree, key);
                        } catch (Exception e) {
                            System.out.println("Failed to remove property '" + path + "' property:" + key);
                            e.printStackTrace();
                        }
                    } else if(subaction.equals("Update")) {
                        String valueStr = request.getParameter("value");
                        String objType = request.getParameter("objType");
                        try {
                            String[] tree = ConfigUtils.pathToTree(path, ConfigServlet.DEL);
                            Object objValue = ConfigUtils.createPropertyValue(valueStr, objType);
                            cp.setProperty(tree, key, objValue);
                        } catch (Exception e) {
                            System.out.println("Failed to update property '" + path + "' property:" + 
                                key + "=" + valueStr + "; " + objType );
                            e.printStackTrace();
                        }
                    }
                    cachedNode = null;
                } else {
                    System.out.println("Can not find CPConfigurable " + type + " " + instanceId);
                }
                // Redraws the node whose path the form carried, whether or not the change
                // succeeded.
                res.append(generateCPConfigurableUpdate(type, id, path));
            }
            
            // Reached only when every step above succeeded, which keeps the head and body tags
            // balanced.
            res.append(generateFooter());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Kept apart from the building step so that a partial page is still written after a
        // generation failure.
        try {
            ServletOutputStream out = response.getOutputStream();
            out.println(res.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens html, the style rules for the node and property classes, body, and a div that
     * generateFooter closes; the two must stay paired.
     */
    private String generateHeader() {
        StringBuffer sb = new StringBuffer();
        sb.append("<html>");
        sb.append("<style type='text/css'>")
        .append("ul {")
        .append("  list-style-type: none;")
        .append("  list-style-image: none;")
        .append("  list-style-position: inside;")
        .append("}")
        .append(".node {")
        .append("  font-size: 16px;")
        .append("  font-weight:bold;")
        .append("  text-decoration:none;")
        .append("}")
        .append(".property {")
        .append("  font-size: 14px;")
        .append("  text-decoration:none;")
        .append("}")
        .append("</style>");
        sb.append("<body>");
        sb.append("<div id='navMainVert'>");

        return sb.toString();        
    }

    private String generateFooter() {
        StringBuffer sb = new StringBuffer();
        sb.append("</div>");
        sb.append("</body></html>");

        return sb.toString();
    }
    
    /**
     * Renders the four instance groups as nested lists. Exceptions from the Utils lookups
     * propagate to doProccess and cut the page short.
     */
    private String generateAll() throws Exception {
        StringBuffer sb = new StringBuffer();
        Vector apps = null;
        sb.append("<ul>");
        {
            sb.append("<li>");
            sb.append("<div class='node'>");
            sb.append("SERVICES");
            sb.append("</div>");
            
            // Services, always-on and singleton groups are plain Vectors and share generateApps;
            // only the multiple group is a Hashtable.
            apps = Utils.getCPConfigurablesServices();
            sb.append(generateApps(apps));
            
            sb.append("</li>");         
        }
        {
            sb.append("<li>");
            sb.append("<div class='node'>");
            sb.append("ALWAYS");
            sb.append("</div>");
    
            apps = Utils.getAppsAlways();
            sb.append(generateApps(apps));
            
            sb.append("</li>");
        }
        {
            sb.append("<li>");
            sb.append("<div class='node'>");
            sb.append("SINGELTON");
            sb.append("</div>");
    
            apps = Utils.getAppsSingleton();
            sb.append(generateApps(apps));
            
            sb.append("</li>");
        }
        {
            sb.append("<li>");
            sb.append("<div class='node'>");
            sb.append("MULTIPLE");
            sb.append("</div>");
    
            // Maps a type name to a Vector of its instances.
            Hashtable multiApps = Utils.getAppsMultiple();
            sb.append(generateMultipleApps(multiApps));
            
            sb.append("</li>");
        }
        sb.append("</ul>");
        
        return sb.toString();
    }

    /**
     * Emits one list entry per type key, each holding that type's instances. Hashtable enumeration
     * has no fixed order, so type order can vary. A null or empty map logs "No apps" and adds no
     * markup.
     */
    private String generateMultipleApps(Hashtable multiApps) {
        StringBuffer sb = new StringBuffer();
        
        if (multiApps != null && multiApps.size() > 0) {
            sb.append("<ul>");
                String type = null;
                Vector apps = null;
                for(Enumeration e = multiApps.keys(); e.hasMoreElements();) {
                    // The keys are cast to String and the values to Vector; other kinds would
                    // throw ClassCastException and end the page.
                    type = (String)e.nextElement();
                    
                    apps = (Vector)multiApps.get(type);
                    sb.append("<li>");
                        sb.append("<div class='node'>");
                        sb.append(type);
                        sb.append("</div>");
                        sb.append(generateMulti(apps));
                    sb.append("</li>");
                }
            sb.append("</ul>");
        } else {
            System.out.println("No apps");
        }
       
        return sb.toString();
    }

    /**
     * Emits a type heading and CONFIG link for each instance. Every element must be a
     * CPConfigurable or the cast throws. A null or empty Vector logs "No apps" and returns "".
     */
    private String generateApps(Vector apps) {
        StringBuffer sb = new StringBuffer();
        
        if (apps != null && apps.size() > 0) {
            sb.append("<ul>");
            for (int i = 0; i < apps.size(); i++) {
                CPConfigurable cpConfigurable = (CPConfigurable)apps.elementAt(i);
                sb.append(generateCPConfigurableLink(cpConfigurable.getType(), 
                    "" + cpConfigurable.getInstanceId())); 
            }
            sb.append("</ul>");
        } else {
            System.out.println("No apps");
        }
       
        return sb.toString();
    }

    /**
     * Unlike generateApps, headings here show each instance id, since the type already appears one
     * level up.
     */
    private String generateMulti(Vector apps) {
        StringBuffer sb = new StringBuffer();
        
        if (apps != null && apps.size() > 0) {
            sb.append("<ul>");
            for (int i = 0; i < apps.size(); i++) {
                CPConfigurable cpConfigurable = (CPConfigurable)apps.elementAt(i);
                sb.append("<li>");
                    sb.append("<div class='node'>");
                    sb.append(cpConfigurable.getInstanceId());
                    sb.append("</div>");
                    sb.append(generateCPConfigurableMultiLink(cpConfigurable.getType(), 
                        "" + cpConfigurable.getInstanceId()));
                sb.append("</li>");
            }
            sb.append("</ul>");
        } else {
            System.out.println("No apps");
        }
       
        return sb.toString();
    }

    /**
     * Link to the showcp view for one instance, nested in its own list under the id heading.
     */
    private String generateCPConfigurableMultiLink(String type, String insid) {
        StringBuffer sb = new StringBuffer();
        
        sb.append("<ul>");
        sb.append("<li>");
            sb.append("<div class='property'>");
            sb.append("<a href='?")
            .append("a=showcp").append("&type=").append(type).append("&id=").append(insid).append("'>")
            .append("CONFIG")
            .append("</a>");
        sb.append("</li>");
        sb.append("</ul>");
        
        return sb.toString();
    }

    /**
     * Type heading with a nested CONFIG link; the id travels only in the link, for example
     * "?a=showcp&type=X&id=2".
     */
    private String generateCPConfigurableLink(String type, String insid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<li>");
            sb.append("<div class='node'>");
            sb.append(type);
            sb.append("</div>");
            sb.append("<ul>");
                sb.append("<li>");
                    sb.append("<div class='property'>");
                    sb.append("<a href='?")
                    .append("a=showcp").append("&type=").append(type).append("&id=").append(insid).append("'>")
                    .append("CONFIG")
                    .append("</a>");
                sb.append("</li>");
            sb.append("</ul>");
            
        sb.append("</li>");
        
        return sb.toString();
    }

    /**
     * Looks up the instance from the type and id and renders its full tree from the root with a
     * null path, so the root's own name starts every path. For CP-EIB, the tree from getConfig is
     * only tested for null and then replaced by the cached binary tree.
     */
    private String generateCPConfigurable(String type, String insid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<ul>");
        sb.append(generateBackToAllLink());
            
            int instanceId = Integer.parseInt(insid);
            CPConfigurable cp = Utils.getCPConfigurable(type, instanceId);
            if (cp != null) {
                sb.append("<h3>").append(escapeHtml(type)).append("&nbsp;").append(insid).append("</h3>");
                ConfigNode root = cp.getConfig();
                if (root != null) {
                    if (type.equals("CP-EIB")) {
                        // Reloads only when nothing is cached or the cache belongs to another
                        // instance, so repeated views of one instance read the file once.
                        if (cachedNode == null || cachedInstanceId != instanceId) {
                            cachedNode = null;
                            // Set before loading, so a failed load leaves cachedNode null with
                            // this id; the next view then retries.
                            cachedInstanceId = instanceId;
                            try {
                                cachedNode = loadConfigFromBinary(type, instanceId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // After a failed load root becomes null and generateConfigNode writes the
                        // word "null".
                        root = cachedNode;
                    }
                    sb.append(generateConfigNode(type, insid, null, root));
                }
            } else {
                System.out.println("Null CPConfigurable");
            }
        sb.append("</ul>");
        return sb.toString();
    }
    
    private String generateBackToAllLink() {
        StringBuffer sb = new StringBuffer();
        sb.append("<h3>")
        .append("<a href='?")
        .append("a=showall").append("'>Back to ALL")
        .append("</a>")
        .append("</h3>");        
        return sb.toString();
    }
    
    /**
     * Link back to the full tree view of the same instance, used above the single-node page.
     */
    private String generateShowCPLink(String type, String insid) {
        StringBuffer sb = new StringBuffer();
        
        sb.append("<a href='?")
        .append("a=showcp").append("&type=").append(escapeHtml(type)).append("&id=").append(insid)
        .append("'>")
        .append("Back to ").append(escapeHtml(type)).append("&nbsp;").append(insid)
        .append("</a>");
        
        return sb.toString();
    }

    /**
     * Renders one node and a breadcrumb for it. The path's first segment names the root: CP-EIB
     * nodes are found in the cached tree by getConfigChild, and other types through
     * cp.getConfig(tree). If the lookup fails, node stays null and "null" is shown.
     */
    private String generateCPConfigurableUpdate(String type, String insid, String path) {
        StringBuffer sb = new StringBuffer();
        sb.append("<ul>");
        sb.append(generateBackToAllLink());
        
        int instanceId = Integer.parseInt(insid);
        CPConfigurable cp = Utils.getCPConfigurable(type, instanceId);
        if (cp != null) {
            String[] tree = ConfigUtils.pathToTree(path, "|");
            ConfigNode node = null;
            if (type.equals("CP-EIB")) {
                // Same reload rule as the full view, so moving between nodes of one instance
                // reuses the tree already loaded.
                if (cachedNode == null || cachedInstanceId != instanceId) {
                    cachedNode = null;
                    cachedInstanceId = instanceId;
                    try {
                        cachedNode = loadConfigFromBinary(type, instanceId); 
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    node = getConfigChild(cachedNode, tree);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                node = cp.getConfig(tree);
            }
            
            sb.append("<h3>");
            sb.append(generateShowCPLink(type, insid));
            sb.append("</h3>");
            sb.append("<h3>");
                tree = ConfigUtils.pathToTree(path, "|");
                // Builds one link per prefix; for "cfg|net|ip" the links point to "cfg", "cfg|net"
                // and "cfg|net|ip", each followed by "/".
                String subpath = "";
                for (int i=0; i<tree.length; i++) {
                    if (i == 0) {
                        subpath = tree[i];
                    } else {
                        subpath += "|" + tree[i];
                    }
                    sb.append(genTreeLink(type,insid,subpath,tree[i]));
                    sb.append("/");
                }
            sb.append("</h3>");
            // The node's own path goes along unchanged; child paths are extended in
            // generateConfigChild.
            sb.append(generateConfigNodeUpdate(type, insid, path, node)); 
        } else {
            System.out.println("Null CPConfigurable");
        }
        sb.append("</ul>");
        return sb.toString();
    }

    /**
     * Link to the single-node page for path, with type, path and label escaped; insid is a number
     * built from parseInt or getInstanceId.
     */
    private String genTreeLink(String type, String insid, String path, String name) {
        StringBuffer sb = new StringBuffer();
        sb.append("<a href='?")
        .append("a=showup").append("&type=").append(escapeHtml(type)).append("&id=").append(insid).append("&path=").append(escapeHtml(path))
        .append("'>")
        .append(escapeHtml(name));
        sb.append("</a>");
        return sb.toString();
    }
    
    /**
     * Recursive read-only render. Each call appends the node's name to the inherited path before
     * linking, so root "cfg" with child "net" produces links for "cfg" and "cfg|net". A node's
     * properties come first, then each child in its own nested list.
     */
    private String generateConfigNode(String type, String insid, String path, ConfigNode node) {
        StringBuffer sb = new StringBuffer();

        sb.append("<li>");
            if (node != null) {
                String name = node.getName();
                
                // A null path marks the root, whose path is just its name, without a leading
                // separator.
                if (path != null) {
                    path = path + "|" + name;
                } else {
                    path = name;
                }

                sb.append("<div class='node'>");
                sb.append(genTreeLink(type,insid,path,name));
                sb.append("</div>");
                
                int propsSize = node.propertiesSize();
                if (propsSize > 0) {
                    sb.append("<ul>");
                    String key = null;
                    Object value = null;
                    // The enumeration order is whatever ConfigNode.propertyKeys returns.
                    for (Enumeration e = node.propertyKeys(); e.hasMoreElements();) {
                        key = (String)e.nextElement();
                        value = node.getProperty(key);
                        sb.append(generateConfigProperty(key, value, path));
                    }
                    sb.append("</ul>");
                }
                
                int childs = node.getChildrenCount();
                for (int i=0; i<childs; i++) {
                    ConfigNode child = node.getChildAt(i);
                    sb.append("<ul>");
                    sb.append(generateConfigNode(type, insid, path, child));
                    sb.append("</ul>");
                }
            } else {
                sb.append("null");
            }
        sb.append("</li>");
        return sb.toString();
    }

    /**
     * Renders only one level: an edit form for each property, a blank form for a new property, a
     * link and optional Remove form for each child, then a blank form for a new child. Deeper
     * levels are reached by following child links.
     */
    private String generateConfigNodeUpdate(String type, String insid, String path, ConfigNode node) {
        StringBuffer sb = new StringBuffer();
        String key = null;
        Object value = null;

        sb.append("<li>");
            if (node != null) {
                String name = node.getName();

                sb.append("<div class='node'>");
                sb.append(escapeHtml(name));
                sb.append("</div>");
                
                sb.append("<ul>");                
                    int propsSize = node.propertiesSize();
                    if (propsSize > 0) {
                        for (Enumeration e = node.propertyKeys(); e.hasMoreElements();) {
                            key = (String)e.nextElement();
                            value = node.getProperty(key);
                            sb.append(generateConfigPropertyUpdate(type, insid, key, value, path));
                        }
                    }
                    
                    // Add new property
                    sb.append(generateConfigPropertyNew(escapeHtml(type), insid, path));
                sb.append("</ul>");
                
                // The root's page arrives with a path, so this only disables Remove when no path
                // was given.
                boolean addRemoveButton = (path != null);
                // Generate children
                int children = node.getChildrenCount();
                sb.append("<ul>");
                for (int i=0; i<children; i++) {
                    ConfigNode child = node.getChildAt(i);
                    sb.append(generateConfigChild(type, insid, path, child, addRemoveButton));
                }
                
                // Add new child
                sb.append(generateConfigChildNew(type, insid, path));
                sb.append("</ul>");
            } else {
                sb.append("null");
            }
        sb.append("</li>");
        return sb.toString();
    }
    
    /**
     * The link uses the child's full path, while the hidden path field keeps the parent's path
     * plus the child name separately, which the config action joins again before deleteNode.
     */
    private String generateConfigChild(String type, String insid, String path, ConfigNode child, boolean addRemoveButton) {
        StringBuffer sb = new StringBuffer();
        sb.append("<li>");
        
            String thisPath = path;
            if (path != null) {
                thisPath = path + "|" + child.getName();
            } else {
                thisPath = child.getName();
            }
            sb.append("<form action=''>");
                sb.append("<table>");
                    sb.append("<tr>");
                    sb.append("<td width='150' class='node'>")
                    .append(genTreeLink(type, insid, thisPath, child.getName()))
                    .append("</td>");
                    
                    if (addRemoveButton) {                
                        sb.append("<td>");
                            sb.append("<input type='hidden' name='a' value='config'/>");
                            sb.append("<input type='hidden' name='type' value='").append(escapeHtml(type)).append("'/>");
                            sb.append("<input type='hidden' name='id' value='").append(insid).append("'/>");
                            sb.append("<input type='hidden' name='path' value='").append(escapeHtml(path)).append("'/>");
                            sb.append("<input type='hidden' name='child' value='").append(escapeHtml(child.getName())).append("'/>");

                            sb.append("<input type='submit' name='sub' value='Remove'/>");
                        sb.append("</td>");
                    }
                    sb.append("</tr>");
                sb.append("</table>");
            sb.append("</form>");
         sb.append("</li>");
              
        return sb.toString();
    }
    
    /**
     * Blank form whose text field names the new child and whose hidden fields carry the current
     * node's path as the parent for setNode.
     */
    private String generateConfigChildNew(String type, String insid, String path) {
        StringBuffer sb = new StringBuffer();
        sb.append("<li>");
            sb.append("<form action=''>");
                sb.append("<table>");
                    sb.append("<tr>");
                    sb.append("<td width='150' class='node'>")
                    .append("<input type='text' name='child' value=''/>")
                    .append("</td>");
                    
                    sb.append("<td>");
                        sb.append("<input type='hidden' name='a' value='config'/>");
                        sb.append("<input type='hidden' name='type' value='").append(escapeHtml(type)).append("'/>");
                        sb.append("<input type='hidden' name='id' value='").append(insid).append("'/>");
                        sb.append("<input type='hidden' name='path' value='").append(escapeHtml(path)).append("'/>");
                        
                        sb.append("<input type='submit' name='sub' value='Add'/>");
                    sb.append("</td>");
                    sb.append("</tr>");
                sb.append("</table>");
            sb.append("</form>");
         sb.append("</li>");
        
        return sb.toString();
    }
    
    /**
     * Read-only line in the form "key=value {type}", with the type name taken from the value's
     * runtime class via ConfigUtils.
     */
    private String generateConfigProperty(String key, Object value, String path) {
        StringBuffer sb = new StringBuffer();
        String objType = ConfigUtils.getPropertyTypeAsString(value);
        
        sb.append("<ol>");
            sb.append("<div class='property'>");
            sb.append(escapeHtml(key)).append("=").append(escapeHtml(String.valueOf(value))).append("&nbsp;{").append(objType).append("}");
            sb.append("</div>");
        sb.append("</ol>");
        return sb.toString();
    }
    
    /**
     * Edit form for one property. Both buttons are named "sub", so the browser sends only the
     * clicked one and doProccess picks Update or Remove from its value. The current value and type
     * go with Remove too but are ignored there.
     */
    private String generateConfigPropertyUpdate(String type, String insid, String key, Object value, String path) {
        StringBuffer sb = new StringBuffer();
        String objType = ConfigUtils.getPropertyTypeAsString(value);
        
        sb.append("<ol>");
        sb.append("<form action=''>");
            sb.append("<table>");
                sb.append("<tr>");
                sb.append("<td width='150' class='property'>")
                .append(escapeHtml(key))
                .append("</td>");
                
                sb.append("<td width='150'>")
                .append("<input type='text' name='value' value='").append(escapeHtml(String.valueOf(value))).append("'/></td>");
                sb.append("<td width='100'>")
                .append(generateObjTypes(objType))
                .append("</td>");
                
                sb.append("<td>");
                    sb.append("<input type='hidden' name='a' value='prop'/>");
                    sb.append("<input type='hidden' name='type' value='").append(escapeHtml(type)).append("'/>");
                    sb.append("<input type='hidden' name='id' value='").append(insid).append("'/>");
                    sb.append("<input type='hidden' name='path' value='").append(escapeHtml(path)).append("'/>");
                    sb.append("<input type='hidden' name='key' value='").append(escapeHtml(key)).append("'/>");

                    sb.append("<input type='submit' name='sub' value='Update'/>");
                    sb.append("<input type='submit' name='sub' value='Remove'/>");
                sb.append("</td>");
                sb.append("</tr>");
            sb.append("</table>");
        sb.append("</form>");
        sb.append("</ol>");
        return sb.toString();
    }

    /**
     * Blank form for a new property under the current node; "string" is preselected in the type
     * list.
     */
    private String generateConfigPropertyNew(String type, String insid, String path) {
        StringBuffer sb = new StringBuffer();
        sb.append("<ol>");
        sb.append("<form action=''>");
            sb.append("<table>");
                sb.append("<tr>");
                sb.append("<td width='150'>")
                .append("<input type='text' name='key' value=''/>")
                .append("</td>");
                
                sb.append("<td width='150'>")
                .append("<input type='text' name='value' value=''/>")
                .append("</td>");
                sb.append("<td width='100'>")
                .append(generateObjTypes("string"))
                .append("</td>");
                
                sb.append("<td>");
                    sb.append("<input type='hidden' name='a' value='prop'/>");
                    // Type arrives escaped from generateConfigNodeUpdate, so it is written as is.
                    sb.append("<input type='hidden' name='type' value='").append(type).append("'/>");
                    sb.append("<input type='hidden' name='id' value='").append(insid).append("'/>");
                    sb.append("<input type='hidden' name='path' value='").append(escapeHtml(path)).append("'/>");

                    sb.append("<input type='submit' name='sub' value='Add'/>");
                sb.append("</td>");
                sb.append("</tr>");
            sb.append("</table>");
        sb.append("</form>");
        sb.append("</ol>");
        return sb.toString();
    }

    /**
     * Drop-down of the type names ConfigUtils.createPropertyValue is given, with the current type
     * preselected. A type name not in the list selects nothing, so the browser submits the first
     * entry, "string".
     */
    private String generateObjTypes(String objType) {
        StringBuffer sb = new StringBuffer();
        sb.append("<select name='objType' value='").append(objType).append("'>");
            sb.append(generateTypeOption("string", objType));
            sb.append(generateTypeOption("int", objType));
            sb.append(generateTypeOption("byte", objType));
            sb.append(generateTypeOption("boolean", objType));
            sb.append(generateTypeOption("long", objType));
            sb.append(generateTypeOption("double", objType));
            sb.append(generateTypeOption("float", objType));
            sb.append(generateTypeOption("byte[]", objType));
            sb.append(generateTypeOption("DPDate", objType));
            sb.append(generateTypeOption("DPDimming", objType));
            sb.append(generateTypeOption("DPScene", objType));
            sb.append(generateTypeOption("DPTime", objType));
        sb.append("</select>");
        return sb.toString();        
    }

    /**
     * Adds " selected" only on an exact, case-sensitive match; for example, option "int" with
     * objType "int" is preselected.
     */
    private String generateTypeOption(String option, String objType) {
        StringBuffer sb = new StringBuffer();
        sb.append("<option value='").append(option).append("'");
        sb.append(option.equals(objType)?" selected" : "");
        sb.append(">");
        sb.append(option);
        sb.append("</option>");
        
        return sb.toString();
    }

    // Escapes text for use inside HTML content and quoted attributes; null stays null
    private String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first so that the entities made by the later replacements are
        // not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("'", "&#39;").replace("\"", "&quot;");
    }

    /**
     * Builds the file name from the storage root property, defaulting to "storage", for example
     * "storage/configs/CP-EIB_3.bin" for instance 3, and logs how long the read takes.
     */
    private ConfigNode loadConfigFromBinary(String configType, int instanceId) throws Exception {
        String dir = System.getProperty("mbs.storage.root", "storage")+File.separator+"configs";
        String binFile = dir + File.separator + configType+ "_" + instanceId+".bin";
        System.out.println("Loading '"+binFile+"'...");
        long time = System.currentTimeMillis();
        ConfigNode binConfig = deserialize(binFile);
        System.out.println("Loaded in "+(System.currentTimeMillis() - time)+" mils");
        return binConfig;
    }

    /**
     * Reads a whole tree through ConfigNode.readExternal. A missing file or a read error
     * propagates to the caller, and the stream is closed in every case, with close failures
     * ignored.
     */
    private ConfigNode deserialize(String fromBin) throws Exception {
        DataInputStream in = null;
        try {
            in = new DataInputStream(
                new FileInputStream(fromBin));
            ConfigNode rc = new ConfigNode();
            rc.readExternal(in);
            
            return rc;
        } finally {
            if (in!=null) {
                try{in.close();}catch(Exception ignor){}
            }
        }
    }

    /**
     * Walks a path through an already loaded tree. tree[0] is taken as the root's own name and is
     * not checked, so the walk starts at index 1; for ["cfg","net","ip"] it returns
     * root.getChild("net").getChild("ip"), and a one-element path returns root.
     */
    private ConfigNode getConfigChild(ConfigNode root, String[] tree) throws Exception {
        if (root == null) {
            // A failed binary load leaves the root null; the caller catches this and shows "null".
            throw new NoSuchElementException("Parent is null");
        }
        
        ConfigNode current = root;
        for (int i = 1; i<tree.length; i++) {
            current = current.getChild(tree[i]);
            if (current == null) {
                // Names the missing child and its parent, and stops at the first name that does
                // not match.
                throw new NoSuchElementException("child '"+tree[i]+"' of parent '"+tree[i-1]+"' not found!");
            }
        }
        return current;
    }
}
