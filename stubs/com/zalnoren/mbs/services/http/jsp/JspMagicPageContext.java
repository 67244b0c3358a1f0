/*
 * Part of the stand-in JSP runtime (com.zalnoren.mbs.services.http.jsp): the PageContext of a
 * page request, with page, request, session and application scopes and a JspMagicWriter as out.
 */
package com.zalnoren.mbs.services.http.jsp;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

/**
 * Keeps page-scope attributes in its own map and passes the other scopes to the request, the
 * session and the servlet context.
 */
public class JspMagicPageContext extends PageContext {

  private Servlet servlet;
  private ServletRequest request;
  private ServletResponse response;
  private HttpSession session;
  private JspMagicWriter out;
  private Exception exception;
  private final Map<String, Object> pageScope = new HashMap<String, Object>();

  /**
   * The errorPageURL argument is dropped here; a standard PageContext keeps it for
   * handlePageException.
   */
  public void initialize(Servlet servlet, ServletRequest request, ServletResponse response,
      String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush) {
    this.servlet = servlet;
    this.request = request;
    this.response = response;
    if (needsSession && request instanceof HttpServletRequest) {
      session = ((HttpServletRequest) request).getSession(true);
    }
    out = new JspMagicWriter(response, bufferSize, autoFlush);
  }

  public void release() {
    try {
      out.flush();
    } catch (IOException e) {
      // the client went away
    }
    pageScope.clear();
  }

  public HttpSession getSession() {
    return session;
  }

  public Object getPage() {
    return servlet;
  }

  public ServletRequest getRequest() {
    return request;
  }

  public ServletResponse getResponse() {
    return response;
  }

  public Exception getException() {
    return exception;
  }

  public ServletConfig getServletConfig() {
    return servlet.getServletConfig();
  }

  public ServletContext getServletContext() {
    return getServletConfig().getServletContext();
  }

  public void forward(String relativeUrlPath) throws ServletException, IOException {
    out.clearBuffer();
    request.getRequestDispatcher(relativeUrlPath).forward(request, response);
  }

  public void include(String relativeUrlPath) throws ServletException, IOException {
    include(relativeUrlPath, true);
  }

  public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
    if (flush) {
      out.flush();
    }
    request.getRequestDispatcher(relativeUrlPath).include(request, response);
  }

  /**
   * This always rethrows, wrapping other exceptions in ServletException, where a standard
   * PageContext forwards to the page's error page when one is set.
   */
  public void handlePageException(Exception e) throws ServletException, IOException {
    exception = e;
    if (e instanceof IOException) {
      throw (IOException) e;
    }
    if (e instanceof ServletException) {
      throw (ServletException) e;
    }
    throw new ServletException(e);
  }

  public void handlePageException(Throwable t) throws ServletException, IOException {
    if (t instanceof Exception) {
      handlePageException((Exception) t);
    }
    throw new ServletException(t);
  }

  public JspWriter getOut() {
    return out;
  }

  public void setAttribute(String name, Object value) {
    setAttribute(name, value, PAGE_SCOPE);
  }

  public void setAttribute(String name, Object value, int scope) {
    if (value == null) {
      removeAttribute(name, scope);
      return;
    }
    switch (scope) {
      case PAGE_SCOPE:
        pageScope.put(name, value);
        break;
      case REQUEST_SCOPE:
        request.setAttribute(name, value);
        break;
      case SESSION_SCOPE:
        if (session == null) {
          throw new IllegalStateException("Page has no session");
        }
        session.setAttribute(name, value);
        break;
      case APPLICATION_SCOPE:
        getServletContext().setAttribute(name, value);
        break;
      default:
        throw new IllegalArgumentException("Scope " + scope);
    }
  }

  public Object getAttribute(String name) {
    return getAttribute(name, PAGE_SCOPE);
  }

  public Object getAttribute(String name, int scope) {
    switch (scope) {
      case PAGE_SCOPE:
        return pageScope.get(name);
      case REQUEST_SCOPE:
        return request.getAttribute(name);
      case SESSION_SCOPE:
        return session == null ? null : session.getAttribute(name);
      case APPLICATION_SCOPE:
        return getServletContext().getAttribute(name);
      default:
        throw new IllegalArgumentException("Scope " + scope);
    }
  }

  public Object findAttribute(String name) {
    int scope = getAttributesScope(name);
    return scope == 0 ? null : getAttribute(name, scope);
  }

  public void removeAttribute(String name) {
    for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) {
      removeAttribute(name, scope);
    }
  }

  public void removeAttribute(String name, int scope) {
    switch (scope) {
      case PAGE_SCOPE:
        pageScope.remove(name);
        break;
      case REQUEST_SCOPE:
        request.removeAttribute(name);
        break;
      case SESSION_SCOPE:
        if (session != null) {
          session.removeAttribute(name);
        }
        break;
      case APPLICATION_SCOPE:
        getServletContext().removeAttribute(name);
        break;
      default:
        throw new IllegalArgumentException("Scope " + scope);
    }
  }

  public int getAttributesScope(String name) {
    for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) {
      if (getAttribute(name, scope) != null) {
        return scope;
      }
    }
    return 0;
  }

  public Enumeration getAttributeNamesInScope(int scope) {
    switch (scope) {
      case PAGE_SCOPE:
        return Collections.enumeration(pageScope.keySet());
      case REQUEST_SCOPE:
        return request.getAttributeNames();
      case SESSION_SCOPE:
        return session == null ? Collections.emptyEnumeration() : session.getAttributeNames();
      case APPLICATION_SCOPE:
        return getServletContext().getAttributeNames();
      default:
        throw new IllegalArgumentException("Scope " + scope);
    }
  }

  /**
   * This and the two methods below throw, where a standard PageContext returns the expression
   * language evaluator, resolver or context.
   */
  public ExpressionEvaluator getExpressionEvaluator() {
    throw new UnsupportedOperationException("No expression language in this runtime");
  }

  public VariableResolver getVariableResolver() {
    throw new UnsupportedOperationException("No expression language in this runtime");
  }

  public ELContext getELContext() {
    throw new UnsupportedOperationException("No expression language in this runtime");
  }
}
