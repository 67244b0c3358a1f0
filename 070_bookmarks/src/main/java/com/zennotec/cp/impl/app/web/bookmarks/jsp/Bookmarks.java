/*
 * Renders an HTML page with a form of labels, combo boxes, radio-styled checkboxes, text fields
 * and buttons. _jspService writes fixed markup segments through _jspDecode, inserts the text
 * direction from LtrRtl, and nests a form tag inside a body tag. Each widget is drawn by a static
 * helper that obtains a tag with _jspGetTag, sets its attributes, runs doStartTag and doEndTag,
 * and hands the tag back through _jspReleaseTag in a finally block. The helpers return the end-tag
 * result, and the caller stops the response as soon as any of them reports SKIP_PAGE.
 */
package com.zennotec.cp.impl.app.web.bookmarks.jsp;

import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Bookmarks extends JspBestPerformanceBase {

  public Bookmarks() {
    // Set at construction, so the resource name is in place before any request reaches
    // _jspService.
    _jspSetResourceName("Bookmarks.res");
  }

  /**
   * Label helper. The start-tag result is ignored, so no label body is ever evaluated; the end-tag
   * result is returned so the caller can abort on SKIP_PAGE. The finally block releases the tag
   * even when doStartTag or doEndTag throws.
   */
  public static int _jspWfLabel0(java.lang.String restype,java.lang.String text,Object parent,PageContext pageContext) throws JspException {
    WLabelTag _jspLabel = (WLabelTag) _jspGetTag(WLabelTag.class,pageContext,parent);
    _jspLabel.setRestype(restype);
    _jspLabel.setText(text);
    try {
      _jspLabel.doStartTag();
      return _jspLabel.doEndTag();
    } finally {
      if (_jspLabel != null) {
        _jspLabel.release();
        _jspReleaseTag(_jspLabel);
      }
    }
  }

    /**
     * Combo box helper with the same start, end and release sequence as the label helper,
     * configured only by id and CSS class.
     */
    public static int _jspWfCombobox1(java.lang.String id,java.lang.String cssclass,Object parent,PageContext pageContext) throws JspException {
    WComboBoxTag _jspCombobox = (WComboBoxTag) _jspGetTag(WComboBoxTag.class,pageContext,parent);
    _jspCombobox.setId(id);
    _jspCombobox.setCssclass(cssclass);
    try {
      _jspCombobox.doStartTag();
      return _jspCombobox.doEndTag();
    } finally {
      if (_jspCombobox != null) {
        _jspCombobox.release();
        _jspReleaseTag(_jspCombobox);
      }
    }
  }

    /**
     * Checkbox helper; every call in this page passes empty text and the "radio" CSS class.
     */
    public static int _jspWfCheckbox2(java.lang.String id,java.lang.String text,java.lang.String cssclass,Object parent,PageContext pageContext) throws JspException {
    WCheckBoxTag _jspCheckbox = (WCheckBoxTag) _jspGetTag(WCheckBoxTag.class,pageContext,parent);
    _jspCheckbox.setId(id);
    _jspCheckbox.setText(text);
    _jspCheckbox.setCssclass(cssclass);
    try {
      _jspCheckbox.doStartTag();
      return _jspCheckbox.doEndTag();
    } finally {
      if (_jspCheckbox != null) {
        _jspCheckbox.release();
        _jspReleaseTag(_jspCheckbox);
      }
    }
  }

    /**
     * Text field helper, configured by id and CSS class only.
     */
    public static int _jspWfText3(java.lang.String id,java.lang.String cssclass,Object parent,PageContext pageContext) throws JspException {
    WTextFieldTag _jspText = (WTextFieldTag) _jspGetTag(WTextFieldTag.class,pageContext,parent);
    _jspText.setId(id);
    _jspText.setCssclass(cssclass);
    try {
      _jspText.doStartTag();
      return _jspText.doEndTag();
    } finally {
      if (_jspText != null) {
        _jspText.release();
        _jspReleaseTag(_jspText);
      }
    }
  }


    /**
     * Button helper; only an id is set before the tag runs.
     */
    public static int _jspWflwButton4(java.lang.String id,Object parent,PageContext pageContext) throws JspException {
    LWButtonTag _jspButton = (LWButtonTag) _jspGetTag(LWButtonTag.class,pageContext,parent);
    _jspButton.setId(id);
    try {
      _jspButton.doStartTag();
      return _jspButton.doEndTag();
    } finally {
      if (_jspButton != null) {
        _jspButton.release();
        _jspReleaseTag(_jspButton);
      }
    }
  }

    /**
     * Emits the page in a fixed order. The _jspDecode ranges are contiguous, running 0–2, 2–4,
     * 4–10 and so on up to 182–184, each starting where the previous one ended. Moving a call
     * therefore moves that markup in the output.
     */
    public void _jspService(HttpServletRequest request,HttpServletResponse response) throws java.io.IOException,ServletException {
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;

    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      // Set before the PageContext builds its writer, so the UTF-8 charset applies to everything
      // written.
      response.setContentType("text/html;charset=UTF-8");
      // The arguments are this servlet, the request and response, an empty error-page URL, session
      // required, default buffer size (-1) and autoflush on.
      pageContext = _jspxFactory.getPageContext(this,request,response,"",true,-1,true);
      out = pageContext.getOut();
      // Output must be a JspMagicWriter for _jspDecode. A failed cast is caught below and passed
      // to handlePageException.
      JspMagicWriter _jspWriter = (JspMagicWriter)out;
      _jspDecode(0,2,_jspWriter);
      _jspDecode(2,4,_jspWriter);
      _jspDecode(4,10,_jspWriter);
      // The direction value is printed between segments 4–10 and 10–12, inside the surrounding
      // markup.
      out.print(com.zennotec.cp.app.web.LtrRtl.getDirection());
_jspDecode(10,12,_jspWriter);
      WBodyTag _jspxWfBody_0 = null;
      // A null parent makes the body tag the outermost tag of the page.
      _jspxWfBody_0 = (WBodyTag) _jspGetTag(WBodyTag.class,pageContext,null);

      // The loop body ends with an unconditional break, so it runs exactly once.
      do {
        try {
          int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
          // the body is only evaluated for EVAL_BODY_INCLUDE
          if (_jspxEvalWfBody_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY && _jspxEvalWfBody_0 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
              do {
               _jspDecode(12,14,_jspWriter);
LWFormTag _jspxWflwForm_1= null;
                // The body tag is the form's parent, and the id is set before doStartTag runs.
                _jspxWflwForm_1 = (LWFormTag) _jspGetTag(LWFormTag.class,pageContext,_jspxWfBody_0);
                _jspxWflwForm_1.setId("64099");
                try {
                   int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();
                    if (_jspxEvalWflwForm_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY && _jspxEvalWflwForm_1 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                      do {
                        _jspDecode(14,20,_jspWriter);
                        // Returning on SKIP_PAGE still runs every enclosing finally. The form and
                        // body tags are released, the writer is flushed and the page context is
                        // released.
                        if (_jspWfLabel0("bookmarks","$user_level_label", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(20,22,_jspWriter);
if (_jspWfCombobox1("64001","select", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(22,28,_jspWriter);
                  if (_jspWfLabel0("bookmarks","$mobile_ver_label", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(28,34,_jspWriter);
// Each pair of calls writes markup, then a widget. The widget's id must stay in step with the one
// its label describes.
if (_jspWfCheckbox2("64018","","radio", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(34,40,_jspWriter);
                  if (_jspWfLabel0("bookmarks","$use_custom_browserid_label", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(40,46,_jspWriter);
if (_jspWfCheckbox2("64019","","radio", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(46,52,_jspWriter);
                  if (_jspWfLabel0("bookmarks","$custom_browserid_label", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(52,58,_jspWriter);
if (_jspWfText3("64020","text", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(58,74,_jspWriter);
                  if (_jspWfLabel0("bookmarks","$bookmarks_list_label", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(74,78,_jspWriter);
if (_jspWfCombobox1("64030","select", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(78,88,_jspWriter);
if (_jspWflwButton4("64095", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(88,100,_jspWriter);
if (_jspWflwButton4("64096", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(100,106,_jspWriter);
                  if (_jspWfLabel0("bookmarks","$name_label", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(106,108,_jspWriter);
if (_jspWfText3("64021","text", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(108,114,_jspWriter);
                  if (_jspWfLabel0("bookmarks","$shortname_label", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(114,116,_jspWriter);
if (_jspWfText3("64022","text", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(116,122,_jspWriter);
                  if (_jspWfLabel0("bookmarks","$url_label", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(122,124,_jspWriter);
if (_jspWfText3("64023","text", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(124,130,_jspWriter);
                  if (_jspWfLabel0("bookmarks","$fullscreen_label", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(130,136,_jspWriter);
if (_jspWfCheckbox2("64024","","radio", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(136,142,_jspWriter);
                  if (_jspWfLabel0("bookmarks","$autofit_label", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(142,148,_jspWriter);
if (_jspWfCheckbox2("64025","","radio", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(148,172,_jspWriter);
if (_jspWflwButton4("64097", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(172,178,_jspWriter);
if (_jspWflwButton4("64098", _jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(178,180,_jspWriter);

                        // While doAfterBody returns EVAL_BODY_AGAIN, the whole form content, from
                        // segment 14 through 180, is written again.
                        int _jspxaFW125 = _jspxWflwForm_1.doAfterBody();
                        if (_jspxaFW125 != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) break;
                      } while (true);
                    }
                  // Runs whether or not the form body was evaluated.
                  if (_jspxWflwForm_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                } finally {
                  if (_jspxWflwForm_1 != null) {
                    _jspxWflwForm_1.release();
                    _jspReleaseTag(_jspxWflwForm_1);
                  }
                }
                // This markup is written once per pass of the body tag's loop, after the form is
                // closed and released.
                _jspDecode(180,182,_jspWriter);
                // If EVAL_BODY_AGAIN is returned, a fresh form tag is obtained and the form is
                // rendered again.
                int _jspxaWfBody125 = _jspxWfBody_0.doAfterBody();
                if (_jspxaWfBody125 != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) break;
              } while (true);
            }
          // The body tag's end tag can still abort the page before the closing segment is written.
          if (_jspxWfBody_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
        } finally {
          if (_jspxWfBody_0 != null) {
            _jspxWfBody_0.release();
            _jspReleaseTag(_jspxWfBody_0);
          }
        }
        break;
      } while (true);
      // This closing markup is written only when no tag returned SKIP_PAGE.
      _jspDecode(182,184,_jspWriter);
      return;
    } catch (Exception ex) {
      // Discards buffered output so a partial page is not sent ahead of the error handling. A
      // buffer size of 0 means unbuffered output, with nothing to clear.
      if (out != null && out.getBufferSize() != 0) out.clearBuffer();
      // A null pageContext means getPageContext itself failed, so the exception is wrapped in a
      // ServletException instead.
      if (pageContext != null) pageContext.handlePageException(ex);
      else throw new ServletException(ex);
    } catch (Throwable ex) {
      // Throwables that are not Exceptions, such as Errors, are always wrapped and rethrown.
      throw new ServletException(ex);
    } finally {
      // Flushes on every exit path, including early returns on SKIP_PAGE and exceptions.
      if (out != null) out.flush();
      // Released only when both the factory and the context were obtained.
      if (_jspxFactory != null && pageContext != null) _jspxFactory.releasePageContext(pageContext);
    }
  }

}
