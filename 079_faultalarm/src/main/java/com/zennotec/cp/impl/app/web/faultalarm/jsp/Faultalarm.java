/*
 * Renders one HTML page by passing the index ranges 0 to 254 to _jspDecode, in order and without
 * gaps, mixed with the value of LtrRtl.getDirection() and a fixed run of custom tags. _jspService
 * handles the whole request: it opens a WBodyTag, nests an LWFormTag inside it, and then calls the
 * static helpers. Each helper builds one tag with the form as its parent, runs it and releases it.
 * A tag that returns SKIP_PAGE ends the request early, but the finally blocks still release the
 * open tags, flush the output and free the page context.
 */
package com.zennotec.cp.impl.app.web.faultalarm.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;

/**
 * Declares no fields of its own, so per-request state lives only in the locals of _jspService and
 * in the tag objects.
 */
public class Faultalarm extends com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase {
  public Faultalarm() {
    // Runs at construction, so the resource name is set before _jspService can be called.
    _jspSetResourceName("Faultalarm.res");
  }

  /**
   * Gets a WLabelTag under the given parent, sets restype and text, and calls doStartTag then
   * doEndTag. The start result is ignored, so no tag body is ever evaluated. The end result is
   * returned so the caller can stop on SKIP_PAGE. Every call in _jspService passes "faultalarm" as
   * restype and a key starting with "$" as text.
   */
  public static int _jspWfLabel0(java.lang.String _jspWfc1_restype_1, java.lang.String _jspWfc1_text_2, java.lang.Object _jspwflwForm_6, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
    org.welnetra.services.wgui.full.WLabelTag _jspWfc1_1 = null;
    // The parent passed to _jspGetTag is the LWFormTag from _jspService, so the label is attached
    // to that form.
    _jspWfc1_1 = (org.welnetra.services.wgui.full.WLabelTag) com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(org.welnetra.services.wgui.full.WLabelTag.class, pageContext, _jspwflwForm_6);
    _jspWfc1_1.setRestype(_jspWfc1_restype_1);
    _jspWfc1_1.setText(_jspWfc1_text_2);
    try {
      _jspWfc1_1.doStartTag();
      return _jspWfc1_1.doEndTag();
    }
    finally {
      // Runs whether doStartTag or doEndTag returns or throws, so the tag is released after each
      // use, with release() called before _jspReleaseTag.
      if (_jspWfc1_1 != null) {
        _jspWfc1_1.release();
        com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspWfc1_1);
      }
    }
  }

  /**
   * Follows the same pattern as _jspWfLabel0 for a WCheckBoxTag. _jspService passes empty text and
   * the class "radio" for ids 40002, 40007, 40008 and 40009.
   */
  public static int _jspWfCheckbox1(java.lang.String _jspWfc2_id_3, java.lang.String _jspWfc2_text_4, java.lang.String _jspWfc2_cssclass_5, java.lang.Object _jspwflwForm_6, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
    org.welnetra.services.wgui.full.WCheckBoxTag _jspWfc2_1 = null;
    _jspWfc2_1 = (org.welnetra.services.wgui.full.WCheckBoxTag) com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(org.welnetra.services.wgui.full.WCheckBoxTag.class, pageContext, _jspwflwForm_6);
    _jspWfc2_1.setId(_jspWfc2_id_3);
    _jspWfc2_1.setText(_jspWfc2_text_4);
    _jspWfc2_1.setCssclass(_jspWfc2_cssclass_5);
    try {
      _jspWfc2_1.doStartTag();
      return _jspWfc2_1.doEndTag();
    }
    finally {
      if (_jspWfc2_1 != null) {
        _jspWfc2_1.release();
        com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspWfc2_1);
      }
    }
  }

  /**
   * Follows the same pattern for a WComboBoxTag. Ids 40003, 40040 and 40006 are each rendered once
   * with the class "select".
   */
  public static int _jspWfCombobox2(java.lang.String _jspWfc3_id_7, java.lang.String _jspWfc3_cssclass_8, java.lang.Object _jspwflwForm_6, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
    org.welnetra.services.wgui.full.WComboBoxTag _jspWfc3_1 = null;
    _jspWfc3_1 = (org.welnetra.services.wgui.full.WComboBoxTag) com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(org.welnetra.services.wgui.full.WComboBoxTag.class, pageContext, _jspwflwForm_6);
    _jspWfc3_1.setId(_jspWfc3_id_7);
    _jspWfc3_1.setCssclass(_jspWfc3_cssclass_8);
    try {
      _jspWfc3_1.doStartTag();
      return _jspWfc3_1.doEndTag();
    }
    finally {
      if (_jspWfc3_1 != null) {
        _jspWfc3_1.release();
        com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspWfc3_1);
      }
    }
  }

  /**
   * Follows the same pattern for a WTextFieldTag. Ids 40004 and 40001 are each rendered once with
   * the class "text".
   */
  public static int _jspWfText3(java.lang.String _jspWfc4_id_10, java.lang.String _jspWfc4_cssclass_11, java.lang.Object _jspwflwForm_6, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
    org.welnetra.services.wgui.full.WTextFieldTag _jspWfc4_1 = null;
    _jspWfc4_1 = (org.welnetra.services.wgui.full.WTextFieldTag) com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(org.welnetra.services.wgui.full.WTextFieldTag.class, pageContext, _jspwflwForm_6);
    _jspWfc4_1.setId(_jspWfc4_id_10);
    _jspWfc4_1.setCssclass(_jspWfc4_cssclass_11);
    try {
      _jspWfc4_1.doStartTag();
      return _jspWfc4_1.doEndTag();
    }
    finally {
      if (_jspWfc4_1 != null) {
        _jspWfc4_1.release();
        com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspWfc4_1);
      }
    }
  }

  /**
   * Follows the same pattern for an LWButtonTag, setting only the id. It is called four times,
   * with 40095, 40096, 40097 and 40098.
   */
  public static int _jspWflwButton4(java.lang.String _jspWfc5_id_12, java.lang.Object _jspwflwForm_6, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
    org.welnetra.services.wgui.full.lw.LWButtonTag _jspWfc5_1 = null;
    _jspWfc5_1 = (org.welnetra.services.wgui.full.lw.LWButtonTag) com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(org.welnetra.services.wgui.full.lw.LWButtonTag.class, pageContext, _jspwflwForm_6);
    _jspWfc5_1.setId(_jspWfc5_id_12);
    try {
      _jspWfc5_1.doStartTag();
      return _jspWfc5_1.doEndTag();
    }
    finally {
      if (_jspWfc5_1 != null) {
        _jspWfc5_1.release();
        com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspWfc5_1);
      }
    }
  }
  /**
   * Unlike _jspWfLabel0, this helper sets only an id on the WLabelTag, leaving restype and text
   * untouched. It is used for ids 40102 to 40106.
   */
  public static int _jspWfLabel5(java.lang.String _jspWfc6_id_13, java.lang.Object _jspwflwForm_6, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
    org.welnetra.services.wgui.full.WLabelTag _jspWfc6_1 = null;
    _jspWfc6_1 = (org.welnetra.services.wgui.full.WLabelTag) com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(org.welnetra.services.wgui.full.WLabelTag.class, pageContext, _jspwflwForm_6);
    _jspWfc6_1.setId(_jspWfc6_id_13);
    try {
      _jspWfc6_1.doStartTag();
      return _jspWfc6_1.doEndTag();
    }
    finally {
      if (_jspWfc6_1 != null) {
        _jspWfc6_1.release();
        com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspWfc6_1);
      }
    }
  }

  /**
   * Follows the same pattern for an LWContainerTag. It is called once, for id 40101, after the
   * five id-only labels.
   */
  public static int _jspWflwContainer6(java.lang.String _jspWfc7_id_14, java.lang.Object _jspwflwForm_6, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
    org.welnetra.services.wgui.full.lw.LWContainerTag _jspWfc7_1 = null;
    _jspWfc7_1 = (org.welnetra.services.wgui.full.lw.LWContainerTag) com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(org.welnetra.services.wgui.full.lw.LWContainerTag.class, pageContext, _jspwflwForm_6);
    _jspWfc7_1.setId(_jspWfc7_id_14);
    try {
      _jspWfc7_1.doStartTag();
      return _jspWfc7_1.doEndTag();
    }
    finally {
      if (_jspWfc7_1 != null) {
        _jspWfc7_1.release();
        com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspWfc7_1);
      }
    }
  }

  /**
   * Writes the whole page for one request. The locals start as null so that the catch and finally
   * blocks can tell how far setup got before a failure.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {
    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;
    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      // The charset is set before the page context and its writer are obtained, because a charset
      // given after the writer is taken would not apply.
      response.setContentType("text/html;charset=UTF-8");
      // The arguments are an empty error-page URL, a session required, buffer size -1 (the
      // JspWriter default buffer) and autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
      out = pageContext.getOut();
      // Casting to JspMagicWriter is required because _jspDecode takes that type. If the factory
      // returned another writer, the ClassCastException would reach the Exception handler below.
      JspMagicWriter _jspWriter = (JspMagicWriter) out;
      // Each call starts where the previous one ended (0-2, 2-4, 4-10 and so on up to 252-254).
      // Moving or reordering a call shifts the page text around the tags.
      _jspDecode(0, 2, _jspWriter);
      _jspDecode(2, 4, _jspWriter);
      _jspDecode(4, 10, _jspWriter);
      // Printed between ranges 4-10 and 10-12, so it lands inside the page markup that comes
      // before the body tag.
      out.print(LtrRtl.getDirection());
      _jspDecode(10, 12, _jspWriter);
      org.welnetra.services.wgui.full.WBodyTag _jspxWfBody_0 = null;
      // A null parent makes the body tag the top-level tag. The form tag below uses it as its
      // parent.
      _jspxWfBody_0 = (org.welnetra.services.wgui.full.WBodyTag) com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(org.welnetra.services.wgui.full.WBodyTag.class, pageContext, null);
      try {
        int _jspEvalWfBody_0 = _jspxWfBody_0.doStartTag();
        // the body is only rendered when included directly into the page output
        if(_jspEvalWfBody_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY && _jspEvalWfBody_0 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          // The body is written again for as long as doAfterBody returns EVAL_BODY_AGAIN. Each
          // pass re-emits ranges 12-14 and 250-252 and builds a fresh form tag.
          do {
            _jspDecode(12, 14, _jspWriter);
            org.welnetra.services.wgui.full.lw.LWFormTag _jspxWflwForm_1 = null;
            // The body tag is the form's parent. The form in turn is passed to every helper call
            // as the parent of its child tags.
            _jspxWflwForm_1 = (org.welnetra.services.wgui.full.lw.LWFormTag) com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(org.welnetra.services.wgui.full.lw.LWFormTag.class, pageContext, _jspxWfBody_0);
            _jspxWflwForm_1.setId("40099");
            try {
              int _jspEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();
              // Uses the same test as for the body tag: the form's children are rendered only on
              // EVAL_BODY_INCLUDE.
              if(_jspEvalWflwForm_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY && _jspEvalWflwForm_1 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                // Each pass writes ranges 14 to 250 and every child tag in a fixed order. A repeat
                // from doAfterBody therefore duplicates the whole form content.
                do {
                  _jspDecode(14, 20, _jspWriter);
                  // A SKIP_PAGE result returns at once. For example, if this first label returns
                  // it, ranges 20 to 254 are never written, yet the finally blocks still release
                  // the form and body tags, flush and free the page context.
                  if( _jspWfLabel0("faultalarm", "$export_enable_label", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(20, 26, _jspWriter);
                  // A checkbox follows each enable label. The range written between them separates
                  // the label and its input.
                  if( _jspWfCheckbox1("40002", "", "radio", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(26, 32, _jspWriter);
                  if( _jspWfLabel0("faultalarm", "$export_path_label", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(32, 34, _jspWriter);
                  if( _jspWfCombobox2("40003", "select", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(34, 40, _jspWriter);
                  if( _jspWfLabel0("faultalarm", "$filename_label", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(40, 42, _jspWriter);
                  if( _jspWfText3("40004", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(42, 48, _jspWriter);
                  if( _jspWfLabel0("faultalarm", "$user_level_label", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(48, 50, _jspWriter);
                  if( _jspWfCombobox2("40040", "select", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(50, 58, _jspWriter);
                  if( _jspWfLabel0("faultalarm", "$channel_list", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(58, 62, _jspWriter);
                  if( _jspWfCombobox2("40006", "select", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(62, 74, _jspWriter);
                  if( _jspWflwButton4("40095", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(74, 86, _jspWriter);
                  if( _jspWflwButton4("40096", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(86, 92, _jspWriter);
                  if( _jspWfLabel0("faultalarm", "$email_enable_label", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(92, 98, _jspWriter);
                  if( _jspWfCheckbox1("40007", "", "radio", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(98, 104, _jspWriter);
                  if( _jspWfLabel0("faultalarm", "$email_addr_label", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(104, 106, _jspWriter);
                  if( _jspWfText3("40001", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(106, 112, _jspWriter);
                  if( _jspWfLabel0("faultalarm", "$blip_enable_label", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(112, 118, _jspWriter);
                  if( _jspWfCheckbox1("40008", "", "radio", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(118, 126, _jspWriter);
                  if( _jspWfLabel0("faultalarm", "$scene_enable_label", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(126, 132, _jspWriter);
                  if( _jspWfCheckbox1("40009", "", "radio", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  // This is the widest range in the form, 132-152. It sits between the last
                  // checkbox and the messages label.
                  _jspDecode(132, 152, _jspWriter);
                  if( _jspWfLabel0("faultalarm", "$messages_label", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(152, 164, _jspWriter);
                  // Five id-only labels, 40102 to 40106, are each preceded by a ten-index range.
                  // They are followed by the container 40101.
                  if( _jspWfLabel5("40102", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(164, 174, _jspWriter);
                  if( _jspWfLabel5("40103", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(174, 184, _jspWriter);
                  if( _jspWfLabel5("40104", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(184, 194, _jspWriter);
                  if( _jspWfLabel5("40105", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(194, 204, _jspWriter);
                  if( _jspWfLabel5("40106", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(204, 206, _jspWriter);
                  if( _jspWflwContainer6("40101", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(206, 238, _jspWriter);
                  if( _jspWflwButton4("40097", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(238, 244, _jspWriter);
                  if( _jspWflwButton4("40098", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  _jspDecode(244, 250, _jspWriter);
                } while(_jspxWflwForm_1.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
              }
              // doEndTag is called even when the body was skipped. A SKIP_PAGE result here skips
              // range 250-252 and everything after it.
              if(_jspxWflwForm_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return;
            } finally {
              // This finally releases the form before control returns to the body loop, so each
              // body pass gets its own form tag.
              if (_jspxWflwForm_1 != null) {
                _jspxWflwForm_1.release();
                com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspxWflwForm_1);
              }
            }
            // Written after the form tag has been released and before the body decides whether to
            // repeat.
            _jspDecode(250, 252, _jspWriter);
          } while(_jspxWfBody_0.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
        }
        // A SKIP_PAGE result from the body's end tag skips only the closing range 252-254.
        if(_jspxWfBody_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
          return;
      } finally {
        // This finally releases the body tag even if a child or the form threw, before the outer
        // handlers run.
        if (_jspxWfBody_0 != null) {
          _jspxWfBody_0.release();
          com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspxWfBody_0);
        }
      }
      // The closing range is written only when the body finished without SKIP_PAGE.
      _jspDecode(252, 254, _jspWriter);
    } catch (Exception ex) {
      // Partial output is discarded only when the writer has a buffer. With no buffer, whatever
      // was already written stays in the response.
      if (out != null && out.getBufferSize() != 0) {
        out.clearBuffer();
      }
      if (pageContext != null) {
        // The page context delegates the exception to its error handling. The outer finally still
        // flushes and releases the context afterwards.
        pageContext.handlePageException(ex);
      } else {
        // A null pageContext means the failure happened before the page context was obtained, so
        // only wrapping and rethrowing is possible.
        throw new ServletException(ex);
      }
    } catch (Throwable th) {
      // Errors land here rather than in the handler above. They reach the container as a
      // ServletException without clearing the buffer.
      throw new ServletException(th);
    } finally {
      if (out != null) {
        // Flushes on every exit, normal, early SKIP_PAGE return or failure, so the buffered output
        // reaches the response.
        out.flush();
      }
      if (_jspxFactory != null && pageContext != null) {
        // Releasing returns the context to the factory, after which pageContext must not be used.
        // Both checks cover failures that happen before either was set.
        _jspxFactory.releasePageContext(pageContext);
      }
    }
  }
}
