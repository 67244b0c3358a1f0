/*
 * Stand-in for the maker's JSP runtime base (com.zalnoren.mbs.services.http.jsp.JspServletBase):
 * the servlet that every compiled page extends. A request goes to the page's _jspService; tags
 * are created through _jspGetTag. The JSP factory of this runtime (JspMagicFactory) is made the
 * default factory when this class loads, so the pages' JspFactory.getDefaultFactory() gives
 * page contexts whose writer is a JspMagicWriter.
 */
package com.zalnoren.mbs.services.http.jsp;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public abstract class JspServletBase extends HttpServlet implements HttpJspPage {

  static {
    if (!(JspFactory.getDefaultFactory() instanceof JspMagicFactory)) {
      JspFactory.setDefaultFactory(new JspMagicFactory());
    }
  }

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    jspInit();
  }

  public void destroy() {
    jspDestroy();
    super.destroy();
  }

  public void jspInit() {
  }

  public void jspDestroy() {
  }

  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    _jspService(request, response);
  }

  public abstract void _jspService(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException;

  /**
   * A new tag of the given class, bound to the page context and to its parent tag (null for none).
   */
  public static Tag _jspGetTag(Class tagClass, PageContext pageContext, Object parent)
      throws JspException {
    Tag tag;
    try {
      tag = (Tag) tagClass.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new JspException("Cannot create tag " + tagClass.getName(), e);
    }
    tag.setPageContext(pageContext);
    tag.setParent(parent instanceof Tag ? (Tag) parent : null);
    return tag;
  }

  /**
   * Gives a tag back after use; tags are not pooled here, so nothing is kept.
   */
  public static void _jspReleaseTag(Tag tag) {
  }
}
