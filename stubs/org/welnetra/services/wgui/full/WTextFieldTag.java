/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.WTextFieldTag):
 * draws the WTextField of the tag's id (a text or password field).
 */
package org.welnetra.services.wgui.full;

import org.welnetra.services.wgui.WRenderContext;

public class WTextFieldTag extends WComponentTag {

  private String maxlength;

  public void setMaxlength(String maxlength) {
    this.maxlength = maxlength;
  }

  protected WRenderContext context() {
    WRenderContext context = super.context();
    context.setTagMaxlength(maxlength);
    return context;
  }

  public void release() {
    super.release();
    maxlength = null;
  }
}
