/*
 * Renders every logic scheme of the LogicCommandProvider service as nested HTML lists. A GET or a
 * POST goes to doProccess, which fetches the service and builds one item per scheme with
 * generateSchemes. Each level of a scheme lists its functions through generateFunction. The
 * service is released and the page is written in one piece. Ids, names, sources and values pass
 * through escapeHtml so they show as text.
 */
package test.bje.cp.tool;

import com.zennotec.cp.sys.automation.logic.Function;
import com.zennotec.cp.sys.automation.logic.LogicCommandProvider;
import com.zennotec.cp.sys.automation.logic.LogicScheme;
import com.zennotec.cp.sys.automation.logic.LogicSchemeStatus;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Shows the logic schemes of the automation engine: each scheme's status, and its functions level
 * by level with the sources of their inputs and the values of their outputs.
 */
public class LogicServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    
    private BundleContext bc;
    
    public LogicServlet(BundleContext bc) {
        this.bc = bc;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        doProccess(request, response);        
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        doProccess(request, response);        
    }

    protected void doProccess(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        StringBuffer res = new StringBuffer();
        
        res.append("<html><body>");
        // Without a registered provider the page carries only a notice instead of schemes.
        ServiceReference ref = bc.getServiceReference(LogicCommandProvider.class.getName());
        if (ref != null) {
            try {
                // If rendering throws, or getService returns null for a service that is gone, the
                // stack trace is printed and the page keeps only its html and body tags.
                res.append(generateSchemes((LogicCommandProvider)bc.getService(ref)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs whether or not rendering failed, balancing the getService call made for this
            // request.
            bc.ungetService(ref);
        } else {
            res.append("LogicCommandProvider service is not available");
        }
        res.append("</body></html>");

        try {
            // A failure while writing is only printed; the servlet does not send an error status.
            ServletOutputStream out = response.getOutputStream();
            out.println(res.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String generateSchemes(LogicCommandProvider lcp) {
        StringBuffer sb = new StringBuffer();
        sb.append("<ul>");
        for (Enumeration e = lcp.getLogicSchemeEnumeration(); e.hasMoreElements();) {
            LogicScheme scheme = (LogicScheme)e.nextElement();
            LogicSchemeStatus status = scheme.getStatus();
            sb.append("<li>");
                sb.append("<h3>").append(escapeHtml(status.getName())).append("&nbsp;")
                .append(status.getStatus()).append(status.isActive() ? "" : " (inactive)").append("</h3>");
                // Levels run from 0 up to getLevelsCount minus 1, and each one gets its own
                // heading and list even when it holds no functions.
                for (int level = 0; level < scheme.getLevelsCount(); level++) {
                    Function[] functions = scheme.getFunctions(level);
                    sb.append("<div>Level ").append(level).append("</div>");
                    sb.append("<ul>");
                    for (int i = 0; i < functions.length; i++) {
                        sb.append(generateFunction(functions[i]));
                    }
                    sb.append("</ul>");
                }
            sb.append("</li>");
        }
        sb.append("</ul>");
        return sb.toString();
    }

    private String generateFunction(Function f) {
        StringBuffer sb = new StringBuffer();
        sb.append("<li>").append(escapeHtml(f.getId()));
            sb.append("<ul>");
            for (Enumeration e = f.getInputIds(); e.hasMoreElements();) {
                String id = (String)e.nextElement();
                // The escaped arrow shows as "in1 <- source", naming where each input takes its
                // value from.
                sb.append("<li>").append(escapeHtml(id)).append(" &lt;- ")
                .append(escapeHtml(f.getInputSource(id))).append("</li>");
            }
            for (Enumeration e = f.getOutputIds(); e.hasMoreElements();) {
                String id = (String)e.nextElement();
                // String.valueOf turns a null value into "null", so escapeHtml always gets text
                // for outputs.
                sb.append("<li>").append(escapeHtml(id)).append(" = ")
                .append(escapeHtml(String.valueOf(f.getValue(id)))).append("</li>");
            }
            sb.append("</ul>");
        sb.append("</li>");
        return sb.toString();
    }

    // Escapes text for use inside HTML content; null stays null
    private String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added for < and > are not escaped again:
        // "a<b & c" becomes "a&lt;b &amp; c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
