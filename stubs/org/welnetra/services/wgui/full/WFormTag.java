/*
 * Stand-in for the maker's web GUI framework tag base (org.welnetra.services.wgui.full.WFormTag):
 * the form tags (lw.LWFormTag draws the lightweight form around the tag's body).
 */
package org.welnetra.services.wgui.full;

public class WFormTag extends WComponentTag {

  protected String method;

  public void setMethod(String method) {
    this.method = method;
  }

  public void release() {
    super.release();
    method = null;
  }
}
