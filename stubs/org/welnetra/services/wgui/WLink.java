/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WLink): a link with a
 * text or an image (see AbstractWCommand for how it is drawn and clicked).
 */
package org.welnetra.services.wgui;

public class WLink extends AbstractWCommand {

  private String imageSource;
  private int imageWidth = -1;
  private int imageHeight = -1;

  public WLink(int componentId) {
    this(componentId, null);
  }

  public WLink(int componentId, String instanceId) {
    super(componentId, instanceId);
  }

  public void setImageSource(String imageSource) {
    this.imageSource = imageSource;
  }

  public void setImageWidth(int width) {
    this.imageWidth = width;
  }

  public void setImageHeight(int height) {
    this.imageHeight = height;
  }

  protected void renderContent(StringBuilder html, WRenderContext context) {
    if (imageSource == null) {
      super.renderContent(html, context);
      return;
    }
    html.append("<img");
    WRenderContext.attr(html, "src", imageSource);
    WRenderContext.attr(html, "width", imageWidth < 0 ? null : String.valueOf(imageWidth));
    WRenderContext.attr(html, "height", imageHeight < 0 ? null : String.valueOf(imageHeight));
    WRenderContext.attr(html, "alt", getDisplayText(context));
    html.append(">");
  }
}
