/*
 * Part of the stand-in JSP runtime (com.zalnoren.mbs.services.http.jsp): the JspFactory that
 * JspServletBase makes the default; its page contexts write through a JspMagicWriter.
 */
package com.zalnoren.mbs.services.http.jsp;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * Hands out JspMagicPageContext instances and releases them; it has no expression language
 * support.
 */
public class JspMagicFactory extends JspFactory {

  public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
      String errorPageURL, boolean needsSession, int buffer, boolean autoflush) {
    JspMagicPageContext pc = new JspMagicPageContext();
    try {
      pc.initialize(servlet, request, response, errorPageURL, needsSession, buffer, autoflush);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return pc;
  }

  public void releasePageContext(PageContext pc) {
    if (pc != null) {
      pc.release();
    }
  }

  public JspEngineInfo getEngineInfo() {
    return new JspEngineInfo() {
      public String getSpecificationVersion() {
        return "2.1";
      }
    };
  }

  public JspApplicationContext getJspApplicationContext(ServletContext context) {
    // This throws, whereas a JspFactory normally returns the application's JspApplicationContext.
    throw new UnsupportedOperationException("No expression language in this runtime");
  }
}
