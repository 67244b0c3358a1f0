/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.lw.LWDialogTag):
 * the WDialog of the tag's id around the tag's body. A click on one of the components named by
 * opencmp (ids, comma-separated) shows the dialog, a click on one named by closecmp hides it.
 */
package org.welnetra.services.wgui.full.lw;

import javax.servlet.jsp.JspException;

import org.welnetra.services.wgui.AbstractWComponent;
import org.welnetra.services.wgui.WDialog;
import org.welnetra.services.wgui.WRenderContext;
import org.welnetra.services.wgui.full.WComponentTag;

public class LWDialogTag extends WComponentTag {

  private String opencmp;
  private String closecmp;

  public void setOpencmp(String opencmp) {
    this.opencmp = opencmp;
  }

  public void setClosecmp(String closecmp) {
    this.closecmp = closecmp;
  }

  public int doStartTag() throws JspException {
    render(component());
    return EVAL_BODY_INCLUDE;
  }

  public int doEndTag() throws JspException {
    AbstractWComponent component = component();
    if (component instanceof WDialog) {
      String dialog = "document.getElementById('c" + component.getComponentId() + "')";
      write("</div><script>" + showOn(opencmp, dialog, "block") + showOn(closecmp, dialog, "none") + "</script>");
    }
    return EVAL_PAGE;
  }

  /** The script that sets the dialog's display on a click of each of the components. */
  private static String showOn(String ids, String dialog, String display) {
    StringBuilder script = new StringBuilder();
    String[] id = ids == null ? new String[0] : ids.split(",");
    for (int i = 0; i < id.length; i++) {
      script.append("(function(c){if(c){c.addEventListener('click',function(){").append(dialog)
          .append(".style.display='").append(display).append("';});}})(document.getElementById('c")
          .append(WRenderContext.esc(id[i].trim())).append("'));");
    }
    return script.toString();
  }

  public void release() {
    super.release();
    opencmp = null;
    closecmp = null;
  }
}
