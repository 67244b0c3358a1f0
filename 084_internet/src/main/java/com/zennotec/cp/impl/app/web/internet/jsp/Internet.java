/*
 * Renders the proxy settings page as HTML. A body tag wraps a form with id 11499 holding labels
 * and widgets: combo box 11402, text fields 11407 to 11410 and buttons 11497 and 11498. Each
 * widget is drawn by a static helper that gets a tag handler via _jspGetTag, sets its attributes,
 * runs doStartTag and doEndTag, then releases it and hands it back via _jspReleaseTag in a finally
 * block. A SKIP_PAGE result from any helper or end tag stops output at once. Errors clear the
 * buffer and go to the page context's handler, and the writer is flushed and the context released
 * on every path.
 */
package com.zennotec.cp.impl.app.web.internet.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public class Internet extends JspBestPerformanceBase
{  
  public Internet (){
    super();
  	_jspSetResourceName ("Internet.res");  
  }
  /**
   * Draws one label: restype selects the resource group and text is a key such as
   * "$proxy_mode_label". Returns doEndTag's result so the caller can detect SKIP_PAGE.
   */
  public static int _jspWfLabel0 (java.lang.String restype, java.lang.String text, Object parentTag, PageContext pageContext) throws javax.servlet.jsp.JspException
   {
    // Local variables
    org.welnetra.services.wgui.full.WLabelTag label;
    // Create and initialize tag handlers
    label = (org.welnetra.services.wgui.full.WLabelTag) _jspGetTag (org.welnetra.services.wgui.full.WLabelTag.class, pageContext, parentTag);

    ((org.welnetra.services.wgui.full.WComponentTag)label).setRestype (restype);
    label.setText (text);
    try {
      label.doStartTag ();
      return label.doEndTag ();
    } finally {
      // Tag.release clears handler state before the handler goes back via _jspReleaseTag, even
      // when doStartTag or doEndTag threw.
      if (label != null) {
        label.release ();
        _jspReleaseTag (label);
      }
    }
  }
  /**
   * Draws a combo box with the given component id and CSS class, using the same acquire, run and
   * release steps as the label helper.
   */
  public static int _jspWfCombobox1 (java.lang.String id, java.lang.String cssclass, Object parentTag, PageContext pageContext) throws javax.servlet.jsp.JspException
   {
    // Local variables
    org.welnetra.services.wgui.full.WComboBoxTag comboBox;
    // Create and initialize tag handlers
    comboBox = (org.welnetra.services.wgui.full.WComboBoxTag) _jspGetTag (org.welnetra.services.wgui.full.WComboBoxTag.class, pageContext, parentTag);

    ((org.welnetra.services.wgui.full.WComponentTag)comboBox).setId (id);
    ((org.welnetra.services.wgui.full.WComponentTag)comboBox).setCssclass (cssclass);
    try {
      comboBox.doStartTag ();
      return comboBox.doEndTag ();
    } finally {
      if (comboBox != null) {
        ((org.welnetra.services.wgui.full.WInputTag)comboBox).release ();
        _jspReleaseTag (comboBox);
      }
    }
  }
  /**
   * Draws a text input; the page uses it for fields 11407 to 11410, all with class "text".
   */
  public static int _jspWfText2 (java.lang.String id, java.lang.String cssclass, Object parentTag, PageContext pageContext) throws javax.servlet.jsp.JspException
   {
    // Local variables
    org.welnetra.services.wgui.full.WTextFieldTag text;
    // Create and initialize tag handlers
    text = (org.welnetra.services.wgui.full.WTextFieldTag) _jspGetTag (org.welnetra.services.wgui.full.WTextFieldTag.class, pageContext, parentTag);

    ((org.welnetra.services.wgui.full.WComponentTag)text).setId (id);
    ((org.welnetra.services.wgui.full.WComponentTag)text).setCssclass (cssclass);
    try {
      text.doStartTag ();
      return text.doEndTag ();
    } finally {
      if (text != null) {
        text.release ();
        _jspReleaseTag (text);
      }
    }
  }
  /**
   * Draws an LWButtonTag identified by id alone, with no CSS class.
   */
  public static int _jspWflwButton3 (java.lang.String id, Object parentTag, PageContext pageContext) throws javax.servlet.jsp.JspException
   {
    // Local variables
    org.welnetra.services.wgui.full.lw.LWButtonTag button;
    // Create and initialize tag handlers
    button = (org.welnetra.services.wgui.full.lw.LWButtonTag) _jspGetTag (org.welnetra.services.wgui.full.lw.LWButtonTag.class, pageContext, parentTag);

    ((org.welnetra.services.wgui.full.WComponentTag)button).setId (id);
    try {
      button.doStartTag ();
      return button.doEndTag ();
    } finally {
      if (button != null) {
        button.release ();
        _jspReleaseTag (button);
      }
    }
  }
  public void _jspService (javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
    throws java.io.IOException, javax.servlet.ServletException
   {
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;
    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      // Set before the page context and writer exist, so the UTF-8 charset covers all output.
      response.setContentType("text/html;charset=UTF-8");
      // Per the JspFactory contract: no error page URL, session enabled, default buffer size (-1)
      // and autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
      out = pageContext.getOut();
      // Requires the container's writer to be a JspMagicWriter; otherwise the ClassCastException
      // is handled by the catch below.
      JspMagicWriter __wr2__ = (JspMagicWriter) out;

      // Local variables
      org.welnetra.services.wgui.full.WBodyTag body;
      org.welnetra.services.wgui.full.lw.LWFormTag form;

      _jspDecode (0, 2, __wr2__);
      
      _jspDecode (2, 4, __wr2__);
      
      _jspDecode (4, 10, __wr2__);
      // Text direction from LtrRtl is written between the static markup pieces.
      out.print (LtrRtl.getDirection());
      _jspDecode (10, 12, __wr2__);

      body = null;
      // The body has no parent tag (null) and becomes the parent of the form.
      body = (org.welnetra.services.wgui.full.WBodyTag) _jspGetTag (org.welnetra.services.wgui.full.WBodyTag.class, pageContext, null);
      try {
        int __evalBody2 = body.doStartTag ();
        // Body content is written only when doStartTag asks to include it; otherwise the loop is
        // skipped and doEndTag runs directly.
        if (__evalBody2 == Tag.EVAL_BODY_INCLUDE) {
          do {
            _jspDecode (12, 14, __wr2__);
            form = null;
            form = (org.welnetra.services.wgui.full.lw.LWFormTag) _jspGetTag (org.welnetra.services.wgui.full.lw.LWFormTag.class, pageContext, body);
            ((org.welnetra.services.wgui.full.WComponentTag)form).setId ("11499");
            try {
              int __evalBody4 = form.doStartTag ();
              if (__evalBody4 == Tag.EVAL_BODY_INCLUDE) {
                do {
                  _jspDecode (14, 20, __wr2__);
// Returning on SKIP_PAGE still runs the finally blocks, so form and body handlers are released and
// the writer is flushed.
if (_jspWfLabel0 ("internet", "$proxy_mode_label", form, pageContext) == Tag.SKIP_PAGE) return;
                  _jspDecode (20, 22, __wr2__);
if (_jspWfCombobox1 ("11402", "select", form, pageContext) == Tag.SKIP_PAGE) return;
                  _jspDecode (22, 28, __wr2__);
if (_jspWfLabel0 ("internet", "$proxy_http_label", form, pageContext) == Tag.SKIP_PAGE) return;
                  _jspDecode (28, 30, __wr2__);
if (_jspWfText2 ("11407", "text", form, pageContext) == Tag.SKIP_PAGE) return;
                  _jspDecode (30, 36, __wr2__);
if (_jspWfLabel0 ("internet", "$proxy_http_port_label", form, pageContext) == Tag.SKIP_PAGE) return;
                  _jspDecode (36, 38, __wr2__);
if (_jspWfText2 ("11408", "text", form, pageContext) == Tag.SKIP_PAGE) return;
                  _jspDecode (38, 44, __wr2__);
if (_jspWfLabel0 ("internet", "$proxy_http_ex_label", form, pageContext) == Tag.SKIP_PAGE) return;
                  _jspDecode (44, 46, __wr2__);
if (_jspWfText2 ("11409", "text", form, pageContext) == Tag.SKIP_PAGE) return;
                  _jspDecode (46, 54, __wr2__);
// Only this label uses the "browser" resource type, and its field 11410 (startIndex + 10) is not
// among the components created in BrowserCPWebApplication.initComponents.
if (_jspWfLabel0 ("browser", "$proxy_http_url_label", form, pageContext) == Tag.SKIP_PAGE) return;
                  _jspDecode (54, 56, __wr2__);
if (_jspWfText2 ("11410", "text", form, pageContext) == Tag.SKIP_PAGE) return;
                  _jspDecode (56, 78, __wr2__);
// Buttons 11497 and 11498 are startIndex + 97 and startIndex + 98.
if (_jspWflwButton3 ("11497", form, pageContext) == Tag.SKIP_PAGE) return;
                  _jspDecode (78, 84, __wr2__);
if (_jspWflwButton3 ("11498", form, pageContext) == Tag.SKIP_PAGE) return;
                  _jspDecode (84, 86, __wr2__);
                } while (form.doAfterBody () == form.EVAL_BODY_AGAIN);
              }
              // SKIP_PAGE at the form's end drops the rest of the page, including the closing
              // markup after the body.
              if (form.doEndTag () == Tag.SKIP_PAGE) {
                return;
              }
            } finally {
              if (form != null) {
                form.release ();
                _jspReleaseTag (form);
              }
            }
            _jspDecode (86, 88, __wr2__);
          } while (body.doAfterBody () == body.EVAL_BODY_AGAIN);
        }
        if (body.doEndTag () == Tag.SKIP_PAGE) {
          return;
        }
      } finally {
        if (body != null) {
          body.release ();
          _jspReleaseTag (body);
        }
      }
      _jspDecode (88, 90, __wr2__);
    } catch (Exception e) {
      // Buffered output is discarded so the error handler starts with an empty buffer; an
      // unbuffered writer (size 0) has nothing to clear.
      if (out != null && out.getBufferSize () != 0)
        out.clearBuffer ();
      // Without a page context, as when getPageContext itself failed, the exception is wrapped in
      // a ServletException and thrown instead.
      if (pageContext != null) pageContext.handlePageException (e);
      else throw new ServletException (e);
    } catch (Throwable e) {
      // Throwables that are not Exceptions, such as Error subclasses, are wrapped as
      // ServletException.
      throw new ServletException (e);
    } finally {
      // Runs on every path, including SKIP_PAGE returns and exceptions, so output reaches the
      // client and the page context is released.
      if (out != null) out.flush ();
      if (_jspxFactory != null && pageContext != null)
         _jspxFactory.releasePageContext (pageContext);
    }
  }
}
