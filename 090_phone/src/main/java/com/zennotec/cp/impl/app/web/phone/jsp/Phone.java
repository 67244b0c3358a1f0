/*
 * Renders one HTML page of phone settings by running servlet tag handlers in a fixed order.
 * _jspService sets up a UTF-8 response and page context. It then alternates _jspDecode calls over
 * consecutive index ranges with tag output: a body tag wraps a form tag, and the form's body holds
 * label, text field, combo box, check box and button tags, each run by one of the five static
 * helpers. Every tag is obtained from JspServletBase._jspGetTag with its parent and handed back
 * through _jspReleaseTag in a finally block. A SKIP_PAGE result from any tag ends the request at
 * once, while the finally blocks still release tags, flush output and release the page context.
 */
package com.zennotec.cp.impl.app.web.phone.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;

/**
 * Page class with no fields of its own; the only per-instance setting is the resource name given
 * in the constructor, and the static helpers keep no state between calls.
 */
public class Phone extends JspBestPerformanceBase {

  /**
   * Obtains a WLabelTag under the given parent, sets its resource type and text, runs start then
   * end, and returns the end result so the caller can stop on SKIP_PAGE. The start result is not
   * checked, so no tag body is evaluated here. Release in finally hands the handler back even when
   * a tag call throws.
   */
  public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext) throws JspException {
    WLabelTag _jspx_th = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
    _jspx_th.setRestype(restype);
    _jspx_th.setText(text);
    try {
      _jspx_th.doStartTag();
      return _jspx_th.doEndTag();
    } finally {
      if (_jspx_th != null) {
        _jspx_th.release();
        JspServletBase._jspReleaseTag(_jspx_th);
      }
    }
  }

  /**
   * Same sequence as _jspWfLabel0 but for a text field; the page always passes cssclass "text"
   * together with a numeric id string.
   */
  public static int _jspWfText1(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WTextFieldTag _jspx_th = (WTextFieldTag) JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parent);
    _jspx_th.setId(id);
    _jspx_th.setCssclass(cssclass);
    try {
      _jspx_th.doStartTag();
      return _jspx_th.doEndTag();
    } finally {
      if (_jspx_th != null) {
        _jspx_th.release();
        JspServletBase._jspReleaseTag(_jspx_th);
      }
    }
  }

  /**
   * Same sequence for a combo box; every call on this page passes cssclass "select".
   */
  public static int _jspWfCombobox2(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WComboBoxTag _jspx_th = (WComboBoxTag) JspServletBase._jspGetTag(WComboBoxTag.class, pageContext, parent);
    _jspx_th.setId(id);
    _jspx_th.setCssclass(cssclass);
    try {
      _jspx_th.doStartTag();
      return _jspx_th.doEndTag();
    } finally {
      if (_jspx_th != null) {
        _jspx_th.release();
        JspServletBase._jspReleaseTag(_jspx_th);
      }
    }
  }

  /**
   * Same sequence for a check box; this page calls it with empty text and cssclass "radio".
   */
  public static int _jspWfCheckbox3(String id, String text, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WCheckBoxTag _jspx_th = (WCheckBoxTag) JspServletBase._jspGetTag(WCheckBoxTag.class, pageContext, parent);
    _jspx_th.setId(id);
    _jspx_th.setText(text);
    _jspx_th.setCssclass(cssclass);
    try {
      _jspx_th.doStartTag();
      return _jspx_th.doEndTag();
    } finally {
      if (_jspx_th != null) {
        _jspx_th.release();
        JspServletBase._jspReleaseTag(_jspx_th);
      }
    }
  }

  /**
   * Same sequence for a button, with the id as its only attribute.
   */
  public static int _jspWflwButton4(String id, Object parent, PageContext pageContext) throws JspException {
    LWButtonTag _jspx_th = (LWButtonTag) JspServletBase._jspGetTag(LWButtonTag.class, pageContext, parent);
    _jspx_th.setId(id);
    try {
      _jspx_th.doStartTag();
      return _jspx_th.doEndTag();
    } finally {
      if (_jspx_th != null) {
        _jspx_th.release();
        JspServletBase._jspReleaseTag(_jspx_th);
      }
    }
  }

  /**
   * Sets the resource name once per instance, before any request is served, through the
   * superclass.
   */
  public Phone() {
    super._jspSetResourceName("Phone.res");
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // These are declared null outside the try block so that the catch and finally blocks can test
    // how far setup got. For example, if getPageContext throws, pageContext stays null and the
    // catch wraps the exception instead of calling handlePageException.
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;
    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      // The content type and charset are set before the page context creates the writer, so the
      // page is sent as UTF-8.
      response.setContentType("text/html;charset=UTF-8");
      // Arguments: no error page URL, a session is required, the default buffer size is used, and
      // autoflush is on.
      pageContext = _jspxFactory.getPageContext(this, request, response, "", true, JspWriter.DEFAULT_BUFFER, true);
      out = pageContext.getOut();
      // The cast assumes the container's writer is a JspMagicWriter; otherwise the
      // ClassCastException reaches the Exception handler below.
      JspMagicWriter _jspx_hw = (JspMagicWriter) out;
      // The ranges run back to back (0-2, 2-4, 4-10, ... up to 214), each starting where the
      // previous one ended.
      _jspDecode(0, 2, _jspx_hw);
      _jspDecode(2, 4, _jspx_hw);
      _jspDecode(4, 10, _jspx_hw);
      // Writes the value of LtrRtl.getDirection() between ranges 4-10 and 10-12.
      out.print(LtrRtl.getDirection());
      _jspDecode(10, 12, _jspx_hw);
      org.welnetra.services.wgui.full.WBodyTag _jspx_th_0 = (org.welnetra.services.wgui.full.WBodyTag) null;
      // The body tag gets a null parent, which makes it the root of the tag tree; the form tag
      // below names it as its parent.
      _jspx_th_0 = (org.welnetra.services.wgui.full.WBodyTag) JspServletBase._jspGetTag(org.welnetra.services.wgui.full.WBodyTag.class, pageContext, null);
      try {
        int _jspx_eval__jspx_th_0 = _jspx_th_0.doStartTag();
        // The body runs only when doStartTag returns EVAL_BODY_INCLUDE; SKIP_BODY, or any other
        // value, goes straight to doEndTag.
        if (_jspx_eval__jspx_th_0 != Tag.SKIP_BODY) {
          if (_jspx_eval__jspx_th_0 == Tag.EVAL_BODY_INCLUDE) {
            // The body is rendered once and repeated while doAfterBody returns EVAL_BODY_AGAIN;
            // each pass obtains and releases a fresh form tag.
            do {
              _jspDecode(12, 14, _jspx_hw);
              org.welnetra.services.wgui.full.lw.LWFormTag _jspx_th_1 = (org.welnetra.services.wgui.full.lw.LWFormTag) null;
              _jspx_th_1 = (org.welnetra.services.wgui.full.lw.LWFormTag) JspServletBase._jspGetTag(org.welnetra.services.wgui.full.lw.LWFormTag.class, pageContext, _jspx_th_0);
              _jspx_th_1.setId("54099");
              try {
                int _jspx_eval__jspx_th_1 = _jspx_th_1.doStartTag();
                if (_jspx_eval__jspx_th_1 != Tag.SKIP_BODY) {
                  if (_jspx_eval__jspx_th_1 == Tag.EVAL_BODY_INCLUDE) {
                    do {
                      _jspDecode(14, 20, _jspx_hw);
                      // Each setting is a label followed by its control, with a _jspDecode range
                      // between them. A SKIP_PAGE from any helper returns at once, and the
                      // enclosing finally blocks still release the form and body tags.
                      if (_jspWfLabel0("phone", "$REDIAL_COUNT", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(20, 22, _jspx_hw);
                      if (_jspWfText1("54001", "text", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(22, 28, _jspx_hw);
                      if (_jspWfLabel0("phone", "$RINGTONE", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(28, 30, _jspx_hw);
                      if (_jspWfCombobox2("54002", "select", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(30, 36, _jspx_hw);
                      if (_jspWfLabel0("phone", "$phone_volume", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(36, 38, _jspx_hw);
                      if (_jspWfText1("54003", "text", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(38, 44, _jspx_hw);
                      if (_jspWfLabel0("phone", "$audio_volume", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(44, 46, _jspx_hw);
                      if (_jspWfText1("54004", "text", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(46, 52, _jspx_hw);
                      if (_jspWfLabel0("phone", "$EMERGENCY_NO", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(52, 54, _jspx_hw);
                      if (_jspWfText1("54005", "text", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(54, 60, _jspx_hw);
                      if (_jspWfLabel0("phone", "$USER_LEVEL", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(60, 62, _jspx_hw);
                      if (_jspWfCombobox2("54006", "select", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(62, 68, _jspx_hw);
                      if (_jspWfLabel0("phone", "$SIP_ID", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(68, 70, _jspx_hw);
                      if (_jspWfText1("54018", "text", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(70, 76, _jspx_hw);
                      if (_jspWfLabel0("phone", "$SIP_DOMAIN", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(76, 78, _jspx_hw);
                      if (_jspWfText1("54022", "text", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(78, 84, _jspx_hw);
                      if (_jspWfLabel0("phone", "$SIP_REGISTRY", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(84, 86, _jspx_hw);
                      if (_jspWfText1("54016", "text", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(86, 92, _jspx_hw);
                      if (_jspWfLabel0("phone", "$SIP_PASSWORD", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(92, 94, _jspx_hw);
                      if (_jspWfText1("54017", "text", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(94, 100, _jspx_hw);
                      if (_jspWfLabel0("phone", "$SIP_EXPIRATION_TIMEOUT", _jspx_th_1
                          , pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(100, 102, _jspx_hw);
                      if (_jspWfText1("54021", "text", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(102, 108, _jspx_hw);
                      // These two labels pass resource type "webaccess", while every other label
                      // on the page passes "phone".
                      if (_jspWfLabel0("webaccess", "$activate_pin_on_top_label", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(108, 114, _jspx_hw);
                      if (_jspWfCheckbox3("54023", "", "radio", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(114, 120, _jspx_hw);
                      if (_jspWfLabel0("webaccess", "$activate_screen_saver", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(120, 126, _jspx_hw);
                      if (_jspWfCheckbox3("54024", "", "radio", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(126, 130, _jspx_hw);
                      if (_jspWfLabel0("phone", "$contact_list_label", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(130, 136, _jspx_hw);
                      if (_jspWfCombobox2("54040", "select", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(136, 148, _jspx_hw);
                      // Two pairs of buttons, 54301/54302 and 54097/54098, each follow wider
                      // decode ranges than the field rows do.
                      if (_jspWflwButton4("54301", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(148, 160, _jspx_hw);
                      if (_jspWflwButton4("54302", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(160, 168, _jspx_hw);
                      if (_jspWfLabel0("phone", "$contact_name_label", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(168, 170, _jspx_hw);
                      if (_jspWfText1("54019", "text", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(170, 176, _jspx_hw);
                      if (_jspWfLabel0("phone", "$contact_phone_label", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(176, 178, _jspx_hw);
                      if (_jspWfText1("54020", "text", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(178, 202, _jspx_hw);
                      if (_jspWflwButton4("54097", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      _jspDecode(202, 208, _jspx_hw);
                      if (_jspWflwButton4("54098", _jspx_th_1, pageContext) == Tag.SKIP_PAGE) {
                        return;
                      }
                      // Closing range of the form body, written on each pass before doAfterBody is
                      // asked whether to repeat.
                      _jspDecode(208, 210, _jspx_hw);
                    } while (_jspx_th_1.doAfterBody() == TagSupport.EVAL_BODY_AGAIN);
                  }
                }
                // doEndTag runs even when the body was skipped; SKIP_PAGE here ends the request
                // before ranges 210-214 are written.
                if (_jspx_th_1.doEndTag() == Tag.SKIP_PAGE) {
                  return;
                }
              } finally {
                // Releasing in finally hands the form tag back on every exit path, including the
                // early returns inside its body.
                if (_jspx_th_1 != null) {
                  _jspx_th_1.release();
                  JspServletBase._jspReleaseTag(_jspx_th_1);
                }
              }
              // Written after each form tag has finished, inside the body tag's repeat loop.
              _jspDecode(210, 212, _jspx_hw);
            } while (_jspx_th_0.doAfterBody() == TagSupport.EVAL_BODY_AGAIN);
          }
        }
        // The same end check applies to the body tag; a SKIP_PAGE here skips the last range.
        if (_jspx_th_0.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
      } finally {
        if (_jspx_th_0 != null) {
          _jspx_th_0.release();
          JspServletBase._jspReleaseTag(_jspx_th_0);
        }
      }
      // Final range, reached only when no tag returned SKIP_PAGE.
      _jspDecode(212, 214, _jspx_hw);
    } catch (Exception ex) {
      // Drops output that is still buffered so the error handling does not mix with a half-written
      // page; an unbuffered writer (size 0) is left alone.
      if ((out != null) && (out.getBufferSize() != 0)) {
        out.clearBuffer();
      }
      if (pageContext != null) {
        // handlePageException passes the exception to the page context's error handling; without a
        // page context it is wrapped as a ServletException instead.
        pageContext.handlePageException(ex);
      } else {
        throw new ServletException(ex);
      }
    }
    catch (Throwable t) {
      // Throwables that are not Exceptions are wrapped as ServletException without clearing the
      // buffer.
      throw new ServletException(t);
    } finally {
      // Runs on every exit, including the early returns on SKIP_PAGE, so output is flushed and the
      // page context goes back to the factory.
      if (out != null) {
        out.flush();
      }
      // Both checks are needed because a failure before or during getPageContext leaves
      // pageContext null, and there is nothing to release.
      if ((_jspxFactory != null) && (pageContext != null)) {
        _jspxFactory.releasePageContext(pageContext);
      }
    }
  }
}
