/*
 * Renders the PIN levels page as HTML. _jspService writes fixed text segments through _jspDecode
 * in consecutive index ranges. Between them it runs custom tags for the body, the form, labels,
 * the ringtone and level combo boxes, four buttons and the name and PIN text fields. Each _jspWf
 * helper takes a pooled tag from JspServletBase, sets its attributes, runs doStartTag and
 * doEndTag, then releases the tag and returns the end result. A doEndTag result of 5, the JSP
 * SKIP_PAGE value, makes the page stop at once.
 */
package com.zennotec.cp.impl.app.web.pin.jsp;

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

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Pin extends JspBestPerformanceBase {
  
  public Pin()
  {
    // The resource name is fixed at construction, ahead of any _jspService call.
    _jspSetResourceName("Pin.res");
  }

  /**
   * Returns doEndTag's result so the caller can test for SKIP_PAGE; the finally block releases the
   * tag back to the pool even if doStartTag or doEndTag throws.
   */
  public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext) throws JspException {
    WLabelTag _jspLabel = (WLabelTag)JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
    _jspLabel.setRestype(restype);
    _jspLabel.setText(text);
    try {
      _jspLabel.doStartTag();
      return _jspLabel.doEndTag();
    } finally {
      if (_jspLabel != null) {
        _jspLabel.release();
        JspServletBase._jspReleaseTag(_jspLabel);
      }
    }
  }

  /**
   * The id ties the rendered combo box to the WComboBox built with the same number in
   * PinCPWebApplication.
   */
  public static int _jspWfCombobox1(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WComboBoxTag _jspCombobox = (WComboBoxTag)JspServletBase._jspGetTag(WComboBoxTag.class, pageContext, parent);
    _jspCombobox.setId(id);
    _jspCombobox.setCssclass(cssclass);
    try {
      _jspCombobox.doStartTag();
      return _jspCombobox.doEndTag();
    } finally {
      if (_jspCombobox != null) {
        _jspCombobox.release();
        JspServletBase._jspReleaseTag(_jspCombobox);
      }
    }
  }

  public static int _jspWflwButton2(String id, Object parent, PageContext pageContext) throws JspException {
    LWButtonTag _jspButton = (LWButtonTag)JspServletBase._jspGetTag(LWButtonTag.class, pageContext, parent);
    _jspButton.setId(id);
    try {
      _jspButton.doStartTag();
      return _jspButton.doEndTag();
    } finally {
      if (_jspButton != null) {
        _jspButton.release();
        JspServletBase._jspReleaseTag(_jspButton);
      }
    }
  }

  /**
   * Same as _jspWfLabel0 plus an inline style.
   */
  public static int _jspWfLabel3(String restype, String style, String text, Object parent, PageContext pageContext) throws JspException {
    WLabelTag _jspLabel = (WLabelTag)JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
    _jspLabel.setRestype(restype);
    _jspLabel.setStyle(style);
    _jspLabel.setText(text);
    try {
      _jspLabel.doStartTag();
      return _jspLabel.doEndTag();
    } finally {
      if (_jspLabel != null) {
        _jspLabel.release();
        JspServletBase._jspReleaseTag(_jspLabel);
      }
    }
  }

  /**
   * Text field variant with an inline style; _jspWfText5 below is the one without.
   */
  public static int _jspWfText4(String id, String cssclass, String style, Object parent, PageContext pageContext) throws JspException {
    WTextFieldTag _jspText = (WTextFieldTag)JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parent);
    _jspText.setId(id);
    _jspText.setCssclass(cssclass);
    _jspText.setStyle(style);
    try {
      _jspText.doStartTag();
      return _jspText.doEndTag();
    } finally {
      if (_jspText != null) {
        _jspText.release();
        JspServletBase._jspReleaseTag(_jspText);
      }
    }
  }

  public static int _jspWfText5(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WTextFieldTag _jspText = (WTextFieldTag)JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parent);
    _jspText.setId(id);
    _jspText.setCssclass(cssclass);
    try {
      _jspText.doStartTag();
      return _jspText.doEndTag();
    } finally {
      if (_jspText != null) {
        _jspText.release();
        JspServletBase._jspReleaseTag(_jspText);
      }
    }
  }

  // jspService
  public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;
    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=UTF-8");
      // Arguments: no error page URL, a session is needed, the default buffer size (-1) and auto
      // flush on.
      pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
      out = pageContext.getOut();
      // The cast relies on the page context handing out a JspMagicWriter, which every _jspDecode
      // call below is given.
      JspMagicWriter _jspWriter = (JspMagicWriter)out;

      // Segment ranges run back to back from 0 to 108; changing their order changes the order of
      // the markup.
      _jspDecode(0, 2, _jspWriter);
_jspDecode(2, 4, _jspWriter);
_jspDecode(4, 10, _jspWriter);
// The text direction from LtrRtl is printed between two fixed segments.
out.print( LtrRtl.getDirection() );
_jspDecode(10, 12, _jspWriter);
 // The body is the outermost tag, so it gets no parent; the form below uses it as parent.
 WBodyTag _jspxWfBody_0 = null; _jspxWfBody_0 = (WBodyTag)JspServletBase._jspGetTag(WBodyTag.class, pageContext, null); 
// doStartTag 0 (SKIP_BODY) skips the body, 1 (EVAL_BODY_INCLUDE) renders it, and the loop repeats
// while doAfterBody returns 2 (EVAL_BODY_AGAIN).
try { int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag(); if(_jspxEvalWfBody_0 != 0) { if(_jspxEvalWfBody_0 == 1) { do { 
_jspDecode(12, 14, _jspWriter);
 // Form id 46099 lies in the same 46000-based range as the component ids.
 LWFormTag _jspxWflwForm_1 = null; _jspxWflwForm_1 = (LWFormTag)JspServletBase._jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0); _jspxWflwForm_1.setId( "46099"); 
try { int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag(); if(_jspxEvalWflwForm_1 != 0) { if(_jspxEvalWflwForm_1 == 1) { do { 
_jspDecode(14, 20, _jspWriter);
// On SKIP_PAGE the method returns; the enclosing finally blocks still release the form and body
// tags, flush the writer and release the page context.
if(_jspWfLabel0("pin", "$ringtone", _jspxWflwForm_1, pageContext) == 5) return;

_jspDecode(20, 22, _jspWriter);
// 46002 here and 46003 below match the ringtone and level combo boxes created at startIndex+2 and
// +3.
if(_jspWfCombobox1("46002", "select", _jspxWflwForm_1, pageContext) == 5) return;

_jspDecode(22, 28, _jspWriter);
if(_jspWfLabel0("pin", "$level_list", _jspxWflwForm_1, pageContext) == 5) return;

_jspDecode(28, 32, _jspWriter);
if(_jspWfCombobox1("46003", "select", _jspxWflwForm_1, pageContext) == 5) return;

_jspDecode(32, 44, _jspWriter);
if(_jspWflwButton2("46095", _jspxWflwForm_1, pageContext) == 5) return;

_jspDecode(44, 56, _jspWriter);
if(_jspWflwButton2("46096", _jspxWflwForm_1, pageContext) == 5) return;

_jspDecode(56, 62, _jspWriter);
if(_jspWfLabel3("pin", "margin-top: 6px;", "$name", _jspxWflwForm_1, pageContext) == 5) return;

_jspDecode(62, 64, _jspWriter);
// 46004 here and 46005 below match the name and PIN text fields created at startIndex+4 and +5.
if(_jspWfText4("46004", "text", "margin-top: 6px;", _jspxWflwForm_1, pageContext) == 5) return;

_jspDecode(64, 70, _jspWriter);
if(_jspWfLabel0("pin", "$pin", _jspxWflwForm_1, pageContext) == 5) return;

_jspDecode(70, 72, _jspWriter);
if(_jspWfText5("46005", "text", _jspxWflwForm_1, pageContext) == 5) return;

_jspDecode(72, 96, _jspWriter);
if(_jspWflwButton2("46097", _jspxWflwForm_1, pageContext) == 5) return;

_jspDecode(96, 102, _jspWriter);
if(_jspWflwButton2("46098", _jspxWflwForm_1, pageContext) == 5) return;

// The form end tag is evaluated, then the form tag is released whatever the outcome.
_jspDecode(102, 104, _jspWriter); } while(_jspxWflwForm_1.doAfterBody() == 2); } } if(_jspxWflwForm_1.doEndTag() == 5){ return; } } finally { if(_jspxWflwForm_1 != null) { _jspxWflwForm_1.release(); JspServletBase._jspReleaseTag(_jspxWflwForm_1);}}
_jspDecode(104, 106, _jspWriter); 
} while(_jspxWfBody_0.doAfterBody() == 2); } } if(_jspxWfBody_0.doEndTag() == 5){ return; } } finally { if(_jspxWfBody_0 != null) { _jspxWfBody_0.release(); JspServletBase._jspReleaseTag(_jspxWfBody_0);}}
_jspDecode(106, 108, _jspWriter);
    } catch (Exception ex) {
        // Buffered output is discarded before the page context handles the exception, so a partial
        // page is not sent ahead of the error output.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null) {
          pageContext.handlePageException(ex);
        } else {
          throw new ServletException(ex);
        }
    } catch (Throwable ex) {
      throw new ServletException(ex);
    } finally {
      // Runs on every path, including early returns on SKIP_PAGE: the writer is flushed, then the
      // page context goes back to the factory.
      if (out != null) {
        out.flush();
      }
      if (_jspxFactory != null && pageContext != null) {
        _jspxFactory.releasePageContext(pageContext);
      }
    }
  }
  
}
