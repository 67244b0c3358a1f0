/*
 * Serves an HTML browser for control units, built from the admin and metadata services held in
 * static fields of ControlUnitBrowserActivator. A request with no known "page" parameter gets a
 * frameset that loads a shared script and two frames. The left frame emits JavaScript calls that
 * describe every type, unit, state variable and action; the script renders the list, and the right
 * frame shows the detail page picked by "page". Display preferences and the metadata language are
 * kept in the HTTP session and read back each time the left frame is built. Listener state is
 * shared across requests in two tables keyed "type id statevarid": pages with "page=addlistener"
 * fill them, and pages with "page=removelistener" or destroy empty them.
 */
package com.zalnoren.mbs.tools.control.browser;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.StateVariableListener;
import org.welnetra.services.metatype.AttributeDefinitionEx;
import org.welnetra.services.metatype.ObjectClassDefinitionEx;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * The two tables belong to the servlet instance, not to a session, so a registered listener
 * outlives the request and session that created it and is visible to every client.
 */
public class ControlUnitBrowserServlet extends HttpServlet {


  /**
   * Milliseconds passed to the JavaScript setTimeout in writeStateVarPage, so a page with a
   * listener reloads every 5 seconds until refresh is switched off.
   */
  private static final int     PERIOD_OF_REFRESH = 5000;

	/**
   * The alias under which this servlet is registered to the HTTP Service.
   */
  public String realAlias = "/controlunit";
  /**
   * Maps a key of the form type, space, id, space, state variable ID to the ServiceRegistration of
   * the EventQueue registered by writeAddListenerResult; entries leave through
   * writeRemoveListenerResult or destroy.
   */
  private Hashtable  listenerRegs;
  /**
   * Maps the same keys to the EventQueue itself; whether a key is present decides if
   * writeStateVarPage shows the event list and a remove link, or an add link.
   */
  private Hashtable svdata;

  /**
   * Both tables are created here with capacity 10 and load factor 1; every listener path reads
   * them, so this must run before any request is served.
   */
  public void init() {
    svdata = new Hashtable(10, 1F);
    listenerRegs = new Hashtable(10, 1F);
  }// init


  public void destroy() {
    try {
      // Unregisters each stored registration in turn; the inner catch keeps one failing unregister
      // from skipping the ones after it.
      for (Enumeration keys = listenerRegs.keys(); keys.hasMoreElements();) {
        try {
          ( (ServiceRegistration)listenerRegs.get(keys.nextElement())).unregister(); // stop the
          // SV
        }// try
        catch (Exception ex) {
          ex.printStackTrace();
        }// catch
      }// for
      // Both tables are cleared only after every registration was tried, so no queue stays
      // reachable without its registration being handled.
      listenerRegs.clear();
      svdata.clear();
    }// try
    catch (Exception ex) {
      ex.printStackTrace();
    }// catch
  }

  /**
   * The main method of this class. It writes the page selected by the "page" parameter,
   * using the language stored in the session for the MetaData descriptions.
   *
   * @param req HttpServletRequest
   * @param res HttpServletResponse
   * @throws IOException
   */
  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {

    // Stays null until the response writer is obtained, so the catch block writes an error page
    // only when there is somewhere to write it.
    PrintWriter writer = null;

    try {
      // getSession creates a session when none exists, so the language and the preferences saved
      // by savePreferences carry over between the frames of one browser.
      HttpSession session = req.getSession();
      String language = (String)session.getAttribute("language");
      if (language == null) {
        language = "en";
      }// if

      String page = req.getParameter("page");
      String type = req.getParameter("type");
      String id = req.getParameter("id");
      String actionid = req.getParameter("actionid"); // operation id
      String statevarid = req.getParameter("statevarid"); // state variable id

      res.setContentType("text/html");
      // Both no-cache headers stop the browser reusing an old copy of pages that change with every
      // reload, such as the auto-refreshing event list.
      res.setHeader("Cache-Control", "no-cache"); // HTTP 1.1
      res.setHeader("Pragma", "no-cache"); // HTTP 1.0

      writer = res.getWriter();

      // Both services are checked before dispatch; the message is written into the same response.
      if (ControlUnitBrowserActivator.cuAdmin == null) {
        writeError(writer, "ControlUnitAdmin Service not present");
      }// if

      if (ControlUnitBrowserActivator.mdm == null) {
        writeError(writer, "MetaDataManager Service not present");
      }// if

      // Dispatch on "page": "frameset" writes nothing, and a missing or unknown value falls
      // through to the frameset page; for example a bare request to the alias gets
      // writeFramesetPage.
      if ("frameset".equals(page)) {
        // nothing to write
      }// if
      else if ("left".equals(page)) {
        writeLeftPage(writer, session, language);
      }// if
      else if ("right".equals(page)) {
        writeRightPage(writer);
      }// if
      else if ("type".equals(page)) {
        writeTypePage(writer, type);
      }// if
      else if ("device".equals(page)) {
        writeCUPage(writer, type, id, language);
      }// if
      else if ("action".equals(page)) {
        // Opens an action with no output and the output flag false, so only the description and
        // the input form are shown.
        writeActionPage(writer, type, id, actionid, null, false, language);
      }// if
      else if ("statevar".equals(page)) {
        writeStateVarPage(writer, type, id, statevarid, req, language);
      }// if
      else if ("exec".equals(page)) {
        writeExecuteResult(writer, type, id, actionid, req, language);
      }// if
      else if ("addlistener".equals(page)) {
        writeAddListenerResult(writer, type, id, statevarid, req, language);
      }// if
      else if ("removelistener".equals(page)) {
        writeRemoveListenerResult(writer, type, id, statevarid, req, language);
      }
      else if("preferences".equals(page)) {
        savePreferences(writer, req, session);
      }
      else {
        writeFramesetPage(writer);
      } // else

      // The writer is not closed here; writeCUPage and writeStateVarPage close it themselves, and
      // the other pages leave it to the container.
      writer = null; // not close
    }// try
    catch (Throwable ex) {
      if (writer != null) {
        writeError(writer, ex.getMessage());
      }
      ex.printStackTrace();
    }// catch
  }// service

  /**
   * Writes a complete small HTML document with the message in red; when other output came first,
   * this markup is simply appended to it.
   */
  private void writeError(PrintWriter writer, String message) {
    writer.println("<html><body><br><br><center>");
    writer.println("ERROR! Details:<br><font color='#FF0000'>" + message);
    writer.println("</font></center></body></html>");
  }


  private void writeRightPage(PrintWriter writer) {
    writer.println(
            "<html><body><br><br><br><br><CENTER>Click an item to the left.</center></body></html>");
  }// writeRightPage


  /**
   * ALIAS and RESOURCE_ALIAS are declared as script globals before units.js loads, then two frames
   * named leftbrowser and rightbrowser load this servlet again with page=left and page=right; the
   * left frame takes 40 percent of the width.
   */
  private void writeFramesetPage(PrintWriter writer) {
    writer.print("<html><script type='text/javascript' language='JavaScript'>\n"
            + "var ALIAS = '");
    writer.print(realAlias);
    writer.print("';\n"
            + "var RESOURCE_ALIAS = '");
    writer.print("/controlunitbrowserres");
    writer.print("';\n"
            + "</script>\n"
            + "<script type='text/javascript' language='JavaScript' src='");
    writer.print("/controlunitbrowserres");
    writer.println("/units.js'></script>");
    writer.print(
            "<frameset cols='40%,*' border='0' frameborder='0'>" +
            "<frame src='");
    writer.print(realAlias);
    writer.print("?page=left' name='leftbrowser' frameborder='no' " +
            "framespacing='0' marginheight='0' marginwidth='0'>\n" +
            "<frame src='");
    writer.print(realAlias);
    writer.println(
            "?page=right' name='rightbrowser' frameborder='no' " +
            "framespacing='0' marginheight='0' marginwidth='0'>\n" + "</frameset></html>");
  }// writeFramesetPage


  /**
   * Builds the left frame: a link that reloads the whole frameset, a preferences form posted to
   * page=preferences in the parent window, then a script that feeds every type and unit to the
   * parent, sets the display options from the session and finally calls parent.init and
   * parent.renderList.
   */
  private void writeLeftPage(PrintWriter writer, HttpSession session, String language) {

    writer.println(
            "<html><head><style type='text/css'>\n"
            + ".table {border:1 solid black}");
    writer.println(
            ".small_underlined {font-size:12px; font-weight:bold}\n"
            );
    writer.println(
            ".selected {background-color:rgb(200, 200, 200); font-weight:bold}\n"
            +"</style>");
    writer.print("</head><body bgcolor='#CECFE4'>" +
            "<br><center><a href='");
    writer.print(realAlias);
    writer.println(
            "' target='_parent' title='Refresh list'>Control Units</a></center><br>");
    writer.print(
            "<div id='content_layer'></div>\n" +
            "<form name='options' method='post' action='");
    writer.print(realAlias);
    writer.println(
            "?page=preferences' target='_parent'>");
    writer.println(
            "<table width='331' cellpadding='2' cellspacing='0' class='table' border=1>" +
            "<tr>");
    writer.println(
            "<td align='center' class='small_underlined'><u>Show</u></td>");
    writer.println(
            "<td width='40' align='center' nowrap class='small_underlined'>" +
            "<u>Sort By</u></td>" +
            "<td width='31'>&nbsp;</td>");
    writer.println(
            "<td width='30' rowspan='3'>&nbsp;</td>" +
            "<td class='small_underlined'><u>Language</u></td>" +
            "</tr><tr>");
    writer.println(
            "<td align='center'>" +
            "<input type='checkbox' name='showNames' value='true' onClick='parent.renderList()'>" +
            "</td>");
    writer.println(
            "<td align='center'>" +
                  "<input type='radio' name='sorting' value='name' onClick='parent.renderList()'>" +
                  "</td>");
    writer.println(
            "<td class='small_underlined'>Name</td>");
    writer.print(
                  "<td><input type='TEXT' size='4' name='language' value='");
    // The language comes from the session, where savePreferences stores whatever was posted, so it
    // is cleaned before going into the attribute value.
    writer.print(Utils.cleanTagAttributeValue(language));
    writer.println(
                  "'></td></tr><tr>");
    writer.println(
              "<td align='center'>" +
              "<input type='checkbox' name='showIDs' value='true' onClick='parent.renderList()'>" +
              "</td>");
    writer.println(
              "<td align='center'>" +
              "<input type='radio' name='sorting' value='id' onClick='parent.renderList()'>" +
              "</td>");
    writer.println(
              "<td class='small_underlined'>ID</td><td>&nbsp;</td></tr>");
    writer.println(
            "<tr><td align='center'>" +
            "<input type='checkbox' name='showTypes' value='true' onClick='parent.renderList()'>" +
            "</td>");
    writer.println(
            "<td align='center'>&nbsp;</td>");
    writer.println(
            "<td class='small_underlined'>Type</td><td class='small_underlined'>&nbsp;</td>");
    writer.println(
                  "<td><input type='SUBMIT' class='small_underlined' name='go' " +
                  "value='Save Preferences'>");
    writer.println(
            "</td></tr></table></form>");

    writer.println(
            "<script type='text/javascript' language='JavaScript'>");
    // With a null result no addType calls are written, and the frame still gets the preferences
    // and the init and render calls.
    String[] types = ControlUnitBrowserActivator.cuAdmin.getControlUnitTypes();
    if(types!=null) {
      for(int i=0;i<types.length;i++) {
        writeTypeJS(writer, types[i], language);
      }
    }
    writer.print("parent.sorting = '");
    // Sorting is "id" only when the session holds exactly "id"; any other value or none, for
    // example "type", gives "name".
    writer.print("id".equals(session.getAttribute("sorting"))?"id":"name");
    writer.print("';\nparent.showNames = ");
    // Each show flag is true when the session attribute is present at all; savePreferences stores
    // it only for the value "true" and removes it otherwise.
    writer.println(
            session.getAttribute("showNames")!=null?"true;":"false;");
    writer.print( "parent.showIDs = ");
    writer.println(
            session.getAttribute("showIDs")!=null?"true;":"false;");
    writer.print("parent.showTypes = ");
    writer.println(
            session.getAttribute("showTypes")!=null?"true;":"false;");
    writer.println("parent.init();\n"
                   +"parent.renderList();\n"
                   + "</script>\n"
                   + "</body></html>");
  }// writeLeftPage

  /**
   * Writes parent.addType for the type, then one block per unit found by findControlUnits with
   * both filters null. A failed lookup is printed and leaves only the addType call; a unit that no
   * longer resolves is skipped; a failure while writing one unit is printed so the units after it
   * are still listed.
   */
  private void writeTypeJS(PrintWriter writer, String type, String language) {
    writer.print("parent.addType('");
    writer.print(type);
    writer.println("');");
    String[] ids = null;
    try {
      ids = ControlUnitBrowserActivator.cuAdmin.findControlUnits(type, null, null);
    } catch (Throwable t){
      t.printStackTrace();
    }
    if(ids!=null) {
      for(int j=0;j<ids.length;j++){
        ControlUnit unit = ControlUnitBrowserActivator.cuAdmin.getControlUnit(type, ids[j]);
        if(unit!=null) {
          try {
            writeSingleUnit(writer, type, ids[j], language, unit);
          } catch (Exception e){
              e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Emits parent.addCU with type, readable ID, readable name, a fourth argument that is true when
   * no metadata was found, and the "info" state variable; then, with metadata, one addStateVar
   * call per attribute and one addAction call per nested definition.
   */
  private void writeSingleUnit(PrintWriter writer, String type, String id,
                               String language, ControlUnit unit) throws IOException {
    ObjectClassDefinition ocd = Utils.getFullOCD(type, id, language);

    writer.print("parent.addCU('");
    writer.print(type);
    writer.print("', '");
    writer.print(Utils.getUFID(id, false));
    writer.print("', '");
    writer.print(Utils.getUFName(ocd, id, true));
    writer.print("', ");
    writer.print(ocd==null?"true":"false");
    // The cast needs the "info" value to be a String; a null value is concatenated as the text
    // null inside the quotes.
    String info = (String)unit.queryStateVariable("info");
    writer.print(", '" + info);    
    writer.println("');");

    if (ocd!= null) {
      AttributeDefinition[] stateVars =
              ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
      if (stateVars != null) {
        for (int i = 0;i<stateVars.length; i++) {
          // The attribute with ID "super" is left out of the state variable list.
          if ("super".equals(stateVars[i].getID())) {
            continue;
          }
          // parent.types['P'].cus['2'].addStateVar('id1', 'name1');
          writer.print("parent.types['");
          writer.print(type);
          writer.print("'].cus['");
          writer.print(id);
          writer.print("'].addStateVar('");
          writer.print(Utils.getUFID(stateVars[i].getID(), false));
          writer.print("', '");
          writer.print(Utils.getUFName(stateVars[i].getName(), stateVars[i].getID(), false));
          writer.println("');\n");
        }
      }

      // Actions exist only on the extended definition type, as nested object class definitions; a
      // plain definition yields state variables but no actions.
      if (ocd instanceof ObjectClassDefinitionEx) {
        ObjectClassDefinitionEx ocdex = (ObjectClassDefinitionEx)ocd;
        ObjectClassDefinition[] actions = ocdex.getObjectClassDefinitions();
        if (actions != null) {
          // parent.types[type].cus[id].addAction(aid, 'aname')
          for (int i = 0;i<actions.length; i++) {
            writer.print("parent.types['");
            writer.print(type);
            writer.print("'].cus['");
            writer.print(id);
            writer.print("'].addAction('");
            writer.print(Utils.getUFID(actions[i].getID(), false));
            writer.print("', '");
            writer.print(Utils.getUFName(actions[i].getName(), actions[i].getID(), false));
            writer.print("');\n");
          }
        }
      }// if

    } // if ocd != null
  }

  /**
   * Write hierarchy of types for a certain type
   *
   * @param writer PrintWriter
   */
  private void writeTypePage(PrintWriter writer, String type) {

    writer.println(
            "<html><head></head><title></title><body>" +
            "<center><BR><BR><BR><BR><BR>Type: <i>");
        writer.println(Utils.cleanTextBetweenTags(type));
    writer.println(
            "</i><br><br>");

    String[] subTypes = ControlUnitBrowserActivator.cuAdmin.getSubControlUnitTypes(type);
    if (subTypes != null) {
      writer.println(
              "Sub-types of this type:<br>");
      writer.println(
              "<table width='350' border='1' bgcolor='#CECFE4' " +
              "cellpadding='2' cellspacing='0'>");
      writeSubTypes(writer, subTypes, 0);
      writer.print(
              "</table>");
    } else {
      writer.println("NO SUB-TYPES");
    }
    writer.println(
            "</center><script type='text/javascript' language='JavaScript'>");
    writer.print("setTimeout(\"parent.mark('");
    writer.print(escapeJavaScript(escapeJavaScript(type)));
    writer.print("')\", 200);\n"
                 + "</script>"
                 + "</body></html>");
  }// writeTypePage

  /**
   * Each level adds two non-breaking spaces before the link to that sub-type's page, then recurses
   * into its own sub-types; recursion ends at types whose lookup returns null or an empty array.
   */
  private void writeSubTypes(PrintWriter writer, String[] subTypes, int indent) {
    for (int i = 0;i<subTypes.length; i++) {
      writer.print("<tr><td>");
      for (int j = 0;j<indent; j++) {
        writer.print("&nbsp;&nbsp;");
      }
      writer.print(
              "<a href='");
      writer.print(realAlias);
      writer.print(
              "?page=type&type=");
      writer.print(subTypes[i]);
      writer.print("'>");
      writer.print(subTypes[i]);
      writer.println("</a></td></tr>");
      String[] subSubTypes =
              ControlUnitBrowserActivator.cuAdmin.getSubControlUnitTypes(subTypes[i]);
      if (subSubTypes != null) {
        writeSubTypes(writer, subSubTypes, indent+1);
      }
    }
  }

  /**
   * A missing language keeps the stored one, while a missing sorting value removes it; each show
   * flag is stored only for exactly "true", and unchecked boxes send nothing, so they are removed.
   * Example: only showIDs=true posted leaves showIDs set and clears showNames, showTypes and
   * sorting. The form targets the parent, so the frameset is written again.
   */
  private void savePreferences(PrintWriter writer, HttpServletRequest req, HttpSession session) {
    String language = req.getParameter("language");
    if(language!=null) {
      session.setAttribute("language", language);
    }
    String sorting = req.getParameter("sorting");
    if(sorting!=null) {
      session.setAttribute("sorting", sorting);
    } else {
      session.removeAttribute("sorting");
    }
    String showNames = req.getParameter("showNames");
    if("true".equals(showNames)) {
      session.setAttribute("showNames", showNames);
    } else {
      session.removeAttribute("showNames");
    }
    String showIDs = req.getParameter("showIDs");
    if("true".equals(showIDs)) {
      session.setAttribute("showIDs", showIDs);
    } else {
      session.removeAttribute("showIDs");
    }
    String showTypes = req.getParameter("showTypes");
    if("true".equals(showTypes)) {
      session.setAttribute("showTypes", showTypes);
    } else {
      session.removeAttribute("showTypes");
    }
    writeFramesetPage(writer);
  }


  /**
   * Shows one unit: its description table and trees of parent and child units. When the unit no
   * longer exists the refresh script reloads the whole browser, which rebuilds the left list.
   */
  private void writeCUPage(PrintWriter writer, String type, String id, String language) {
    ControlUnit cu = ControlUnitBrowserActivator.cuAdmin.getControlUnit(type, id);
    if (cu == null) {
      writeRefreshScript(writer);
      return;
    }

    ObjectClassDefinition ocd = null;
    try {
      ocd = Utils.getOCD(type, type, null);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

    // Without type metadata only the error page is written and the parent and child trees are
    // skipped.
    if (ocd==null) {
      writeError(writer, "No MetaData for this ControlUnit");
      return;
    }


    writer.println(
            "<html><head><script type='text/javascript' language='JavaScript'>");
    // Both values are escaped twice, as in writeTypePage, because they end up in code that
    // setTimeout evaluates a second time.
    writer.println("setTimeout(\"parent.mark('"+escapeJavaScript(escapeJavaScript(type))+"', '"
                   +escapeJavaScript(escapeJavaScript(id))+"')\", 200);");
    writer.println(
            "</script></head><body><br><center>");
    writer.println(Utils.getUFName(ocd.getName(), id, true));
    writer.println("<br><br>");
    writeOCDTable(writer, ocd, type, id);
    writer.println("<br><br>Parent Control Units:<br>");

    // Only the direct parents come from this call; writeCUs walks further up from each of them.
    Vector parents = getCUs(type, id, true);

    if (parents != null && parents.size()>0) {
      writer.println(
              "<table width='350' border='1' bgcolor='#CECFE4' " +
              "cellpadding='2' cellspacing='0'>");
      writeCUs(writer, parents, true, 0);
      writer.println("</table>");
    } else {
      writer.println("NO PARENT CONTROL UNITS");
    }

    writer.println("<br><br>Child Control Units:<br>");

    Vector childs = getCUs(type, id, false);

    if (childs != null && childs.size()>0) {
        writer.println(
                "<table width='350' border='1' bgcolor='#CECFE4' " +
                "cellpadding='2' cellspacing='0'>");
      writeCUs(writer, childs, false, 0);
      writer.println("</table>");
    } else {
      writer.println("NO CHILD CONTROL UNITS");
    }

    writer.println(
            "</center></body></html>");
    // The writer is flushed and closed, which ends the response; service writes nothing more after
    // this page.
    writer.flush();
    writer.close();
  }

  /**
   * Writes one linked row per unit and then recurses in the same direction with one more indent
   * level. Example for children: unit A with child B, which has child C, gives rows A, then B
   * after two spaces, then C after four.
   */
  private void writeCUs(PrintWriter writer, Vector cus, boolean parent, int indent) {
    int size = cus.size();
    for (int i = 0;i<size; i++) {
      ControlUnit cu = (ControlUnit)cus.elementAt(i);

      writer.print("<tr><td>");
      for (int j = 0;j<indent; j++) {
        writer.print("&nbsp;&nbsp;");
      }
      writer.print(
              "<a href='");
      writer.print(realAlias);
      writer.print(
              "?page=device&type=");
      writer.print(cu.getType());
      writer.print("&id=");
      writer.print(cu.getId());
      writer.print("'>");
      writer.print(cu.getId());
      writer.println("</a></td></tr>");

      Vector types = getCUs(cu.getType(), cu.getId(), parent);
      if (types != null) {
        writeCUs(writer, types, parent, indent+1);
      }
    }
  }



  /**
   * Looks up the related types in the chosen direction, then the related unit IDs of each type,
   * and resolves each ID to a ControlUnit. Returns null when there are no types or no type yields
   * IDs; the vector is sized by the first non-empty ID list and still may be empty when every
   * resolve returns null, which is why callers test both null and size.
   */
  private Vector getCUs(String type, String id, boolean parent) {
    String[] types = null;
    if (parent) {
      types = ControlUnitBrowserActivator.cuAdmin.getParentControlUnitTypes(type);
    }// if
    else {
      types = ControlUnitBrowserActivator.cuAdmin.getSubControlUnitTypes(type);
    }// else

    Vector cus = null;
    if (types != null) {
      for (int i = 0;i<types.length; i++) {
        String[] units = null;
        if (parent) {
          units = ControlUnitBrowserActivator.cuAdmin.getParentControlUnits(type, id, types[i]);
        }// if
        else {
          units = ControlUnitBrowserActivator.cuAdmin.getSubControlUnits(type, id, types[i]);
        }// else
        if (units == null || units.length == 0) {
          continue;
        }
        if (cus == null) {
          cus = new Vector(units.length);
        }
        for (int j = 0;j < units.length; j++) {
          ControlUnit toAdd =
                  ControlUnitBrowserActivator.cuAdmin.getControlUnit(types[i], units[j]);
          if (toAdd != null) {
            cus.addElement(toAdd);
          }
        }// for j
      }// for i
      return cus;
    }// if
    return cus;
  }


  /**
   * Points the parent window at the servlet alias, so the whole frameset, including the left list,
   * is rebuilt.
   */
  private void writeRefreshScript(PrintWriter writer) {
    writer.println(
            "<script language='JavaScript'><!--");
    writer.println("parent.document.location.href='"+realAlias+"';");
    writer.print(
            "//--></script>");
  }



  /**
   * Shows one state variable: its definition table, its current value with any warning, and an
   * event box that either lists queued events with a remove link or offers an add link.
   */
  private void writeStateVarPage(PrintWriter writer, String type, String id, String statevarID,
                                 HttpServletRequest req, String language) {
    ControlUnit cu = ControlUnitBrowserActivator.cuAdmin.getControlUnit(type, id);
    if (cu == null) {
      writeRefreshScript(writer);
      return;
    }

    ObjectClassDefinition ocd = null;
    try {
      ocd = Utils.getFullOCD(type, id, language);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

    AttributeDefinition svar = null;
    if (ocd != null) {

      // The extended definition looks the attribute up by ID directly; otherwise the full list is
      // scanned and the first exact ID match is taken.
      if (ocd instanceof ObjectClassDefinitionEx) {
        svar = ((ObjectClassDefinitionEx)ocd).getAttributeDefinition(statevarID);
      } else {
        AttributeDefinition[] stateVars = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
        if (stateVars != null) {
          for (int i = 0;i< stateVars.length; i++) {
            if (stateVars[i].getID().equals(statevarID)) {
              svar = stateVars[i];
              break;
            }
          }
        }
      }
    }

    writer.println("<html><body><center><br><br><br><b>");
    writer.println(Utils.getUFName(svar.getName(), svar.getID(), true));
    writer.println("</b><br><br>");
    writeTable(writer, svar);


    writer.println("<br><br>");
    writer.println(
            "<table border='1' bgcolor='#CECFE4' cellpadding='2'>" +
            "<tr><td>&nbsp;<img src='/controlunitbrowserres/statevar.gif' border='0'>" +
            "&nbsp;Value of the State Variable<br><br>" +
            "<center>");

    // Element 0 is the displayed value and element 1 a warning that is shown in red only when set.
    String[] valueAndNote = getStateVarValue(cu, svar, statevarID);
    writer.println(Utils.cleanTagAttributeValue(valueAndNote[0]));
    if(valueAndNote[1]!=null) {
      writer.print("<br><font color='#FF0000'>");
      writer.print(valueAndNote[1]);
      writer.println("</font>");
    }
    writer.println("</center></td></tr></table>");

    writer.println("<br><br>");

    // The key matches the one built in writeAddListenerResult and writeRemoveListenerResult; a
    // non-null queue means a listener is currently registered for this variable.
    EventQueue q = (EventQueue)svdata.get(type+' '+id+' '+statevarID);
    // Refresh stays on unless the parameter is "no" in any case; the stop link below sets exactly
    // that.
    boolean toRefresh = !"no".equalsIgnoreCase(req.getParameter("refresh"));
    writer.print(
            "<table border='1' cellpadding='1' bgcolor='#CECFE4'>" +
            "<tr><td bgcolor='#CECFE4' >&nbsp;");

    // stop refresh sign
    if(toRefresh) {
      writer.print(
            "<a href='"+realAlias+"?page=statevar&refresh=no&type="+URLEncoder.encode(type)+"&id="+
            URLEncoder.encode(id)+"&statevarid="+URLEncoder.encode(statevarID)+"' >");
    }
    // The icon is statevar.gif when no listener exists, stop.gif while refreshing and stop_dis.gif
    // once refresh was stopped.
    writer.print(
            "<img src='/controlunitbrowserres/"+(q==null?"statevar":
                                        (toRefresh?"stop":"stop_dis"))+
                                        ".gif' name='stop' alt='Stop the refresh' border='0'>");
    if(toRefresh) {
      writer.print("</a>");
    }

    writer.print("&nbsp;Events from the State Variable<br><br><center>");

    // events values
    if (q != null) {
      if(toRefresh) {
        writer.println(
                "<script language='JavaScript'><!--");
        // The reload URL carries no refresh parameter, so each automatic reload keeps refreshing
        // until the stop link is used.
        writer.println("myTimer = setTimeout(\"self.document.location.href = '"+
                       realAlias+"?page=statevar&type="+URLEncoder.encode(type)+
                       "&id="+URLEncoder.encode(id)+
                       "&statevarid="+URLEncoder.encode(statevarID)+"'\","+PERIOD_OF_REFRESH+");");
        writer.print("//--></script>");
      }
      writer.println("</center></td></tr>");
      // Holds the queue's monitor while initReading and the nextEvent loop run, so other code
      // synchronizing on the same queue waits; the loop ends at the first null event.
      synchronized (q) {
        q.initReading();
        String nextEvent = null;
        while ((nextEvent = q.nextEvent()) != null) {
          writer.println("<tr><td>");
          writer.print(Utils.cleanTextBetweenTags(nextEvent));
          writer.println("</td></tr>");
        }
        writer.println("<tr><td><center><br>" + 
             "<a href='"+realAlias+"?page=removelistener&type="+URLEncoder.encode(type)+
             "&id="+URLEncoder.encode(id)+"&statevarid="+URLEncoder.encode(statevarID)+"'>"+
             "Remove this listener</a><br>");
      }
    }// if
    else {
      writer.println("<a href='"+
              realAlias+"?page=addlistener&type="+URLEncoder.encode(type)+
              "&id="+URLEncoder.encode(id)+"&statevarid="+URLEncoder.encode(statevarID)+"'>"+
              "Add a listener</a>");
    }

    writer.println("</center></td></tr></table>");
    writer.println("</center></body></html>");
    // Closing here ends the response just as in writeCUPage.
    writer.close();
  }// writeStateVarPage


  /**
   * Shows one action: its description, a table per input and per output parameter, a form posting
   * to page=exec, and, when displayActionOutput is true, the values in outputArgs.
   */
  private void writeActionPage(PrintWriter writer, String type, String id, String actionID,
                               Object outputArgs, boolean displayActionOutput, String language) {
    ControlUnit cu = ControlUnitBrowserActivator.cuAdmin.getControlUnit(type, id);
    if (cu == null) {
      writeRefreshScript(writer);
      return;
    }

    ObjectClassDefinition ocd = null;
    try {
      ocd = Utils.getFullOCD(type, id, language);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    if (ocd == null) {
      writeError(writer, "No MetaData for this action");
      return;
    }
    ObjectClassDefinition ocdAction = null;
    if (ocd instanceof ObjectClassDefinitionEx) {
      ocdAction = ((ObjectClassDefinitionEx)ocd).getObjectClassDefinition(actionID);
    }

    String actionName = Utils.getUFName(ocd.getName(), ocdAction.getID(), true);

    writer.println("<html><body><br><center>");
    writer.println(actionName);
    writer.println("<br><br>");
    // Type and unit ID are passed as null, so writeOCDTable prints the action's own readable ID
    // and no Type row.
    writeOCDTable(writer, ocdAction, null, null);

    // input parameters of the action
    AttributeDefinition[] inputParams =
            ocdAction.getAttributeDefinitions(3);

    if (inputParams != null && inputParams.length!=0) {
      for (int i = 0;i<inputParams.length; i++) {
        writer.print("<br><center>Input Parameter ");
        writer.print(Utils.getUFName(inputParams[i].getName(), inputParams[i].getID(), true));
        writer.print("<center><br>");
        writeTable(writer, inputParams[i]);
      }
    }

    // output parameters of the action
    AttributeDefinition[] outputParams =
            ocdAction.getAttributeDefinitions(4);

    if (outputParams != null && outputParams.length!=0) {
      for (int i = 0;i<outputParams.length; i++) {
        writer.print("<br><center>Output Parameter ");
        writer.print(Utils.getUFName(outputParams[i].getName(), outputParams[i].getID(), true));
        writer.print("<center><br>");
        writeTable(writer, outputParams[i]);
      }
    }

    writer.println("<form action='"+realAlias+
            "?page=exec&type="+URLEncoder.encode(type)+"&id="+
            URLEncoder.encode(id)+
            "&actionid="+URLEncoder.encode(actionID)+"' method='POST'>");

    writer.print(
            "<table border='1' cellspacing='1' cellpadding='1'>" +
            "<tr><td bgcolor='#CECFE4'>&nbsp;<img src='");
    writer.print("/controlunitbrowserres");
    writer.print("/action.gif' border='0'>&nbsp;");
    writer.print( actionName);
    writer.println(
            "<br><br><center>");


    // print the texts and value fields
    if (inputParams != null && inputParams.length!=0) {
      // The hidden count tells writeExecuteResult how many values to expect; each
      // writeInputElement adds a hidden inputID and one field named input, so the two arrive as
      // parallel arrays in the same order.
      writer.print(
              "<input type='hidden' name='numofargs' value='");
      writer.print(inputParams.length);
      writer.print("'>");
      for (int i = 0;i<inputParams.length; i++) {
        writer.print(Utils.getUFName(inputParams[i].getName(), inputParams[i].getID(), true));
        writer.print("&nbsp;");
        writeInputElement(writer, inputParams[i]);
        writer.print("<br>");
      }
    } else {
      writer.println("<input type='hidden' name='numofargs' value='0'>");
      writer.println("no input parameters<br>");
    }

    writer.println(
            "<br><input type='SUBMIT' name='Execute' value='Execute'>");
    writer.println("</center></td></tr></table></form>");

    if (displayActionOutput) {
      writer.print(
              "<table border='1' cellspacing='1' cellpadding='1' bgcolor='#CECFE4'>" +
              "<tr><td bgcolor='#CECFE4'>&nbsp;<img src='");
      writer.print("/controlunitbrowserres");
      writer.println("/action.gif' border='0'>" +
              "&nbsp;Output from execution<br><br></td></tr>");
      if (outputArgs ==null) {
        writer.println("<tr><td>No output arguments</td></tr>");
      } else {
        // A single output object is wrapped in a one-element array, so both shapes are written as
        // one row per value.
        Object[] args = outputArgs instanceof Object[] ? (Object[])outputArgs : new Object[] {outputArgs};
        for (int i = 0;i<args.length; i++) {
          writer.println("<tr><td>");
          writer.print(Utils.cleanTextBetweenTags(Utils.getObjectValue(args[i])));
          writer.println("</td></tr>");
        }
      }
      writer.println("</table>");
    }
    writer.println("</center></body></html>");
  }

  /**
   * Rebuilds the input arguments from the posted form, invokes the action through the admin
   * service and shows the action page again with the result.
   */
  private void writeExecuteResult(PrintWriter writer, String type, String id,
                                  String actionID, HttpServletRequest req,
                                  String language) throws Exception {
    ControlUnit cu = ControlUnitBrowserActivator.cuAdmin.getControlUnit(type, id);
    if (cu == null) {
      writeRefreshScript(writer);
      return;
    }

    ObjectClassDefinition ocd = null;
    try {
      ocd = Utils.getFullOCD(type, id, language);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

    ObjectClassDefinition ocdAction = null;
    if (ocd instanceof ObjectClassDefinitionEx) {
      ocdAction = ((ObjectClassDefinitionEx)ocd).getObjectClassDefinition(actionID);
    }

    // The count is converted by Utils.stringToInt from the hidden numofargs field written by
    // writeActionPage.
    int numOfArgs = Utils.stringToInt(req.getParameter("numofargs"));
    // input parameters of the action
    AttributeDefinition[] inputs =
            ocdAction.getAttributeDefinitions(3);

    // A count of zero skips the check; any other count must equal the number of input definitions,
    // otherwise the exception reaches service and becomes an error page.
    if (inputs != null && numOfArgs!=0 && numOfArgs!=inputs.length) {
      throw new Exception("Wrong number of input arguments");
    }

    Object inputArgs = null;
    if (numOfArgs != 0) {
      String[] inputIDs = req.getParameterValues("inputID");
      String[] inputVals = req.getParameterValues("input");
      // One argument is passed as a bare object converted with the first definition; two or more
      // are passed as an Object array.
      if (numOfArgs ==1) {
        inputArgs = Utils.getObjectValue(inputVals[0], inputs[0]);
      } else {
        if (numOfArgs!=0) {
          Object[] inputArgsArray = new Object[numOfArgs];
          if (inputs != null) {
            // Each slot first takes the value at the same position, converted without a
            // definition, then is replaced by the value whose posted inputID equals the
            // definition's ID. Example: definitions a, b with posted inputIDs b, a and inputs "1",
            // "2" give slot 0 from "2" and slot 1 from "1".
            for (int i = 0;i<inputs.length; i++) {
              inputArgsArray[i] = Utils.getObjectValue(inputVals[i], null);
              for (int j = 0;j<inputIDs.length; j++) {
                if (inputIDs[j].equals(inputs[i].getID())) {
                  inputArgsArray[i] = Utils.getObjectValue(inputVals[j], inputs[i]);
                }
              }
            }
          }
          inputArgs = inputArgsArray;
        }
      }
    }

    Object outputArgs = null;
    // A failed invocation is printed and leaves the output null, so the page shows "No output
    // arguments", the same as an action that returns nothing.
    try {
      outputArgs = ControlUnitBrowserActivator.cuAdmin.invokeAction(type, id, actionID, inputArgs);
    } catch (Exception e) {
      e.printStackTrace();
    }

    writeActionPage(writer, type, id, actionID, outputArgs, true, language);
  }

  /**
   * Registers a fresh EventQueue as a StateVariableListener service whose filter property selects
   * this unit and variable, stores it and its registration under the shared key, then renders the
   * state variable page, which now finds the queue.
   */
  private void writeAddListenerResult(PrintWriter writer, String type, String id,
                                      String stateVarID, HttpServletRequest req, String language) {
    // Example: type t, id 7 and variable v give
    // (&(mbs.control.type=t)(mbs.control.id=7)(mbs.control.var.id=v)).
    String filter =
            "(&(mbs.control.type=" + type + ")(" +
            "mbs.control.id" + '=' + id + ")(" +
            "mbs.control.var.id" + '=' + stateVarID + "))";
    Dictionary props = new Hashtable(2, 1F);
    props.put("mbs.control.event.filter", filter);
    EventQueue q = new EventQueue();
    BundleContext bc = ControlUnitBrowserActivator.bc;


    ServiceRegistration listenerReg = bc.registerService(StateVariableListener.class.getName(), q, props);

    String key = type+' '+id+' '+stateVarID;
    listenerRegs.put(key, listenerReg);

    svdata.put(key, q);

    writeStateVarPage(writer, type, id, stateVarID, req, language);
  }


  /**
   * Unregisters and forgets the listener for this key; a key with no entry is simply ignored. The
   * page rendered afterwards finds no queue and offers the add link.
   */
  protected void writeRemoveListenerResult(PrintWriter writer, String type, String id,
                                       String stateVarID, HttpServletRequest req, String language) {
    String key = type+' '+id+' '+stateVarID;
    Object listener = listenerRegs.remove(key);
    if (listener != null) {
      ( (ServiceRegistration)listener).unregister();
      listener = null;
    }
    svdata.remove(key);

    writeStateVarPage(writer, type, id, stateVarID, req, language);
  }



  /**
   * Writes ID, name, readable type, cardinality and description rows, a default value row only
   * when one exists, and for the extended attribute type every extra property as its own key and
   * value row.
   */
  private void writeTable(PrintWriter writer, AttributeDefinition attr) {

    writer.println(
            "<table bgcolor='#CECFE4' border='1' cellpadding='2'>");
    writer.println(
            "<tr><td align='right'><i>ID</i></td><td>");
    writer.print(attr.getID());
    writer.print(
            "</td></tr><td align='right'><i>Name</i></td><td>");
    writer.print(attr.getName());
    writer.print(
            "</td></tr><td align='right'><i>Type</i></td><td>");
    writer.print(Utils.getUFTypeName(attr));
    writer.print(
            "</td></tr><td align='right'><i>Cardinality</i></td><td>");
    writer.print(Utils.getUFCardinality(attr));
    writer.print(
            "</td></tr><td align='right'><i>Description</i></td><td>");
    writer.print(attr.getDescription());
    if (attr.getDefaultValue() != null) {
      writer.print(
              "</td></tr><td align='right'><i>Default Value</i></td><td>");
      writer.print(Utils.getObjectValue(attr.getDefaultValue()));
      writer.println("</td></tr>");
    }

    if (attr instanceof AttributeDefinitionEx) {
      AttributeDefinitionEx attrEx = (AttributeDefinitionEx)attr;
      Dictionary props = attrEx.getProperties();
      if (props != null) {
        writer.println("<tr><td colspan='2' align='center'><b>Additional properties:</b></td></tr>");
        Enumeration keys = props.keys();
        Object key;
        while(keys.hasMoreElements()) {
          key = keys.nextElement();
        writer.print("<tr><td align='right'><i>");
        writer.print(key);
        writer.print("</i></td><td>");
        writer.print(props.get(key));
        writer.println("</td></tr>");
        }
      }
    }

    writer.println("</table>");
  }

  /**
   * The ID row shows the cleaned unit ID when one is given, otherwise the definition's readable
   * ID; the Type row appears only for a non-null type, and a missing description prints N/A.
   */
  private void writeOCDTable(PrintWriter writer, ObjectClassDefinition ocd,
                             String type, String cuId) {

    String id = ocd.getID();
    String description = ocd.getDescription();

    writer.println(
            "<table bgcolor='#CECFE4' border='1' cellpadding='2'>");
    writer.println(
            "<tr><td align='right'><i>ID</i></td><td>");
    writer.print(cuId!=null?Utils.cleanTextBetweenTags(cuId):Utils.getUFID(ocd.getID(), false));
    writer.print(
            "</td></tr><td align='right'><i>Name</i></td><td>");
    writer.print(Utils.getUFName(ocd.getName(), id, false));
    if(type!=null) {
      writer.print(
              "</td></tr><td align='right'><i>Type</i></td><td>");
      writer.print(Utils.cleanTextBetweenTags(type));
    }
    writer.print(
            "</td></tr><td align='right'><i>Description</i></td><td>");
    writer.print(description==null?"N/A":description);
    writer.println("</td></tr>");
    writer.println("</table>");
  }

  /**
   * Used as both option values and labels for boolean parameters that define none, so the select
   * offers false first and then true.
   */
  private static final String[] BOOLEAN_VALUES = new String[] {"false", "true"};

  private static String escapeJavaScript(String s) {
    if (s == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
        sb.append(c);
      } else {
        String hex = Integer.toHexString(c);
        sb.append("\\u");
        for (int k = hex.length(); k < 4; k++) {
          sb.append('0');
        }
        sb.append(hex);
      }
    }
    return sb.toString();
  }

   /**
    * Writes a hidden inputID field, then a select when labels and option values are both present
    * with equal, non-zero length, otherwise a text field, or a password field when the extended
    * property "hidden" is "true" in any case.
    */
   private void writeInputElement(PrintWriter writer, AttributeDefinition attrDef) {

    writer.print(
            "<input type='hidden' name='inputID' value='");
    writer.print(attrDef.getID());
    writer.println("'>");
    String[] labels = attrDef.getOptionLabels();
    String[] allowedValues = attrDef.getOptionValues();
    String value = "";
    // Cardinality 0 means a single value, so only then is the first default used and are boolean
    // options filled in; for lists or arrays the field starts empty.
    if(attrDef.getCardinality() == 0) {
      String defaultValue[] = attrDef.getDefaultValue();
      if(defaultValue!=null && defaultValue.length>0 ) {
        value = " value='"+Utils.cleanTagAttributeValue(defaultValue[0])+"'";
      }
      if(attrDef.getType() == AttributeDefinition.BOOLEAN) {
        if(allowedValues == null) {
          allowedValues = BOOLEAN_VALUES;
        }
        if(labels == null) {
          labels = BOOLEAN_VALUES;
        }
      }
    }
    // The default value is written only on text and password fields; the select marks no option as
    // selected, so the browser shows the first one.
    if (labels!= null && allowedValues!=null && labels.length == allowedValues.length &&
        labels.length > 0 ) {

      writer.print("<select name='input'>");
      for(int i=0;i<allowedValues.length;i++) {
        writer.print("<option value='");
        writer.print(Utils.cleanTagAttributeValue(allowedValues[i]));
        writer.print("'>");
        writer.print(Utils.cleanTextBetweenTags(labels[i]));
        writer.println("</option>");
      }
      writer.println("</select>");
    } else {
      if(attrDef instanceof AttributeDefinitionEx) {
        Dictionary props = ((AttributeDefinitionEx)attrDef).getProperties();
        if(props!=null) {
          String masked = (String)props.get("hidden");
          if("true".equalsIgnoreCase(masked)) {
            writer.print("<input type='password' size='25' name='input'" + value + ">");
            return;
          } 
        }
      }
      writer.println("<input type='text' size='25' name='input'" + value + ">");
    }
  }


  /**
   * Queries the value through the admin service, takes a warning from Utils.checkValue and
   * converts the value to text. When option values exist, a match with labels of equal length is
   * shown as label plus raw value, and no match adds a warning if none was set. Any Throwable is
   * printed and null is returned.
   */
  private String[] getStateVarValue(ControlUnit unit, AttributeDefinition attrDef, String stateVarID) {
    String[] valueAndNote = null;
    try {
    Object stateVarValue;
    String note;
    String value;
    stateVarValue = ControlUnitBrowserActivator.cuAdmin.
            queryStateVariable(unit.getType(), unit.getId(), stateVarID);
    note = Utils.checkValue(stateVarValue, attrDef);
    value = Utils.getObjectValue(stateVarValue);
    String[] allowedValues = attrDef.getOptionValues();
    // Example: options 0 and 1 with labels Off and On and a value of 1 give "On(raw value: 1)"; a
    // null value skips this check, so only Utils.checkValue can warn about it.
    if(stateVarValue!=null && allowedValues!=null) {
      int found = -1;
      for(int i=0;i<allowedValues.length;i++) {
        if(value.equals(allowedValues[i])) {
          found = i;
          break;
        }
      }
      if(found!=-1) {
        String[] labels = attrDef.getOptionLabels();
        if(labels!=null && labels.length == allowedValues.length) {
          value = labels[found]+
                  "(raw value: "+value+")";
        } 
      } else {
        if(note==null) {
          note="Value is not one of the allowed values";
        }
      }
    }
    
    // The value comes first and the note second, the order writeStateVarPage reads them in.
    valueAndNote = new String[] {value, note};
    } catch (Throwable ex) {
      ex.printStackTrace();
    }// catch
    return valueAndNote;
  }
}
