/*
 * Renders one HTML page for each request: static markup chunks written through _jspDecode, a text
 * direction value from LtrRtl, and a body tag wrapping a single form. Inside the form, seven
 * labels keyed by strings such as "$channel_url_label" are interleaved with two combo boxes, three
 * text fields, two checkboxes and four buttons, each addressed by a numeric id string. Each
 * control is produced by a static helper that borrows a tag with _jspGetTag, sets its properties,
 * runs doStartTag and doEndTag, and then releases it. _jspService writes everything in a fixed
 * order and stops the page as soon as any tag returns SKIP_PAGE.
 */
package com.zennotec.cp.impl.app.web.rss.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * The helpers are static and get the parent tag and PageContext as arguments, so they share
 * nothing between calls beyond what those two objects carry.
 */
public class Rss extends JspBestPerformanceBase {

  public Rss() {

    // Runs once per instance, so the resource name is in place before any request reaches
    // _jspService.
    this._jspSetResourceName("Rss.res");

  }

  //**********************
  //* Tag Handler Methods
  //**********************

  public static int _jspWfLabel0(java.lang.String restype,java.lang.String text,java.lang.Object page,javax.servlet.jsp.PageContext pageContext) throws JspException{

    WLabelTag                  _jspLabel                 = null;
    WComponentTag              component                 = null;

    // The page argument is the enclosing tag; _jspService always passes the form, so every control
    // is created as a child of that form.
    _jspLabel = (WLabelTag) _jspGetTag(WLabelTag.class, pageContext, page);

    component = (WComponentTag) _jspLabel ;
    component.setRestype(restype);
    _jspLabel.setText(text);

    // The finally block releases the tag and returns it through _jspReleaseTag even when
    // doStartTag or doEndTag throws. The doStartTag result is ignored, so no body is evaluated,
    // and the doEndTag result is what the caller compares with SKIP_PAGE.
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

  public static int _jspWfCombobox1(java.lang.String id,java.lang.String cssclass,java.lang.Object page,javax.servlet.jsp.PageContext pageContext) throws JspException{

    WComboBoxTag               _jspCombobox              = null;
    WComponentTag              component                 = null;

    // Same borrow, configure, run, release sequence as the label helper, but it sets an id and CSS
    // class instead of a resource type and text.
    _jspCombobox = (WComboBoxTag) _jspGetTag(WComboBoxTag.class, pageContext, page);

    component = (WComponentTag) _jspCombobox ;
    component.setId(id);
    component.setCssclass(cssclass);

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

  public static int _jspWflwButton2(java.lang.String id,java.lang.Object page,javax.servlet.jsp.PageContext pageContext) throws JspException{

    LWButtonTag                _jspButton                = null;
    WComponentTag              component                 = null;
    WLabelTag                  label                     = null;

    _jspButton = (LWButtonTag) _jspGetTag(LWButtonTag.class, pageContext, page);

    component = (WComponentTag) _jspButton ;
    // This cast only succeeds because LWButtonTag is a WLabelTag; the button gets no text of its
    // own here, only the id.
    label = (WLabelTag) _jspButton ;
    component.setId(id);

    try {
      // Calling the lifecycle through the label reference still runs the button's overrides,
      // because it is the same object.
      label.doStartTag();
      return label.doEndTag();
    } finally {
      if (_jspButton != null) {
        _jspButton.release();
        _jspReleaseTag(_jspButton);
      }
    }
  }

  public static int _jspWfText3(java.lang.String id,java.lang.String cssclass,java.lang.Object page,javax.servlet.jsp.PageContext pageContext) throws JspException{

    WTextFieldTag              _jspText                  = null;
    WComponentTag              component                 = null;

    _jspText = (WTextFieldTag) _jspGetTag(WTextFieldTag.class, pageContext, page);

    component = (WComponentTag) _jspText ;
    component.setId(id);
    component.setCssclass(cssclass);

    try {
      _jspText.doStartTag();
      // doEndTag is called through the component reference, but it is the same tag object, so the
      // result is identical to calling it on _jspText.
      return component.doEndTag();
    } finally {
      if (_jspText != null) {
        _jspText.release();
        _jspReleaseTag(_jspText);
      }
    }
  }

  public static int _jspWfCheckbox4(java.lang.String id,java.lang.String text,java.lang.String cssclass,java.lang.Object page,javax.servlet.jsp.PageContext pageContext) throws JspException{

    WCheckBoxTag               _jspCheckbox              = null;
    WComponentTag              component                 = null;

    _jspCheckbox = (WCheckBoxTag) _jspGetTag(WCheckBoxTag.class, pageContext, page);

    component = (WComponentTag) _jspCheckbox ;
    component.setId(id);
    // Callers always pass an empty text and the class "radio"; the label call just before each
    // checkbox supplies the nearby resource string.
    _jspCheckbox.setText(text);
    component.setCssclass(cssclass);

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

  public void _jspService(HttpServletRequest request,HttpServletResponse response) throws java.io.IOException, ServletException{

    JspFactory         _jspxFactory       = null;
    PageContext        pageContext        = null;
    Object             page               = this;
    JspWriter          out                = null;

    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      // Set before the page context and its writer exist, because the servlet API ignores a
      // charset set after the writer has been obtained.
      response.setContentType("text/html;charset=UTF-8");
      // Arguments: no error page URL, a session is required, -1 selects the default buffer size,
      // and autoflush is on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      "", true, -1, true);
      out =  pageContext.getOut();
      // The later _jspDecode calls need this writer type, so the page only works with a container
      // whose writer is a JspMagicWriter.
      JspMagicWriter     _jspWriter         = (JspMagicWriter) out;

      // Static chunks and tag output go to the same writer in sequence, so the order of these
      // calls is the order of the page; reordering them would reorder the HTML.
      this._jspDecode(0,2,_jspWriter);

      this._jspDecode(2,4,_jspWriter);

      this._jspDecode(4,10,_jspWriter);

      // The direction value is printed between two static chunks, placing it inside the
      // surrounding markup rather than in tag output.
      out.print(LtrRtl.getDirection());
      this._jspDecode(10,12,_jspWriter);

      //body
      WBodyTag _jspxWfBody_0 = null;
      // A null parent makes the body the top-level tag; the form below is created with the body as
      // its parent.
      _jspxWfBody_0 = (WBodyTag) _jspGetTag(WBodyTag.class, pageContext, null);

      // Breaking out of this block continues with the trailing markup, while falling through to
      // the return after the finally ends the page; only a doEndTag result of SKIP_PAGE leads to
      // that return.
      bodyBlock:
      {
        try {
          int _jspxEvalWfBody_0;
          _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
          // Any other start result, such as SKIP_BODY, skips the whole form, but doEndTag and the
          // release still run.
          if (_jspxEvalWfBody_0 == Tag.EVAL_BODY_INCLUDE) {
            int _jspEval;

            // begin doBody 0
            do {
              this._jspDecode(12,14,_jspWriter);
              //form
              LWFormTag _jspxWflwForm_1 = null;
              // The form is borrowed from the pool before the try, so the finally below can
              // release it on every exit path.
              _jspxWflwForm_1 = (LWFormTag) _jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0);
              ((WComponentTag)_jspxWflwForm_1).setId("11799");
              formBlock:
              {
                try {
                  {
                    int _jspxEvalWflwForm_1;
                    _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();
                    if (_jspxEvalWflwForm_1 == Tag.EVAL_BODY_INCLUDE) {

                      // begin doBody 1
                      do {
                        this._jspDecode(14,20,_jspWriter);

                        // An early return here still passes through the form's and body's finally
                        // blocks, so both tags are released, and the outer finally flushes the
                        // output.
                        if (_jspWfLabel0("rss","$user_level_label",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(20,22,_jspWriter);

                        if (_jspWfCombobox1("11710","select",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(22,24,_jspWriter);

                        if (_jspWfLabel0("rss","$channel_list_label",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(24,30,_jspWriter);

                        if (_jspWfCombobox1("11701","select",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(30,38,_jspWriter);

                        if (_jspWflwButton2("11702",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(38,50,_jspWriter);

                        if (_jspWflwButton2("11703",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(50,56,_jspWriter);

                        if (_jspWfLabel0("rss","$channel_name_label",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(56,58,_jspWriter);

                        // Text fields use the class "text" and combo boxes use "select"; only
                        // these literal class strings are ever passed to the helpers.
                        if (_jspWfText3("11704","text",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(58,62,_jspWriter);

                        if (_jspWfLabel0("rss","$channel_url_label",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(62,64,_jspWriter);

                        if (_jspWfText3("11705","text",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(64,68,_jspWriter);

                        if (_jspWfLabel0("rss","$manually_refresh_checkbox",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(68,74,_jspWriter);

                        if (_jspWfCheckbox4("11706","","radio",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(74,78,_jspWriter);

                        if (_jspWfLabel0("rss","$channel_refresh_interval_label",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(78,80,_jspWriter);

                        if (_jspWfText3("11707","text",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(80,84,_jspWriter);

                        if (_jspWfLabel0("rss","$set_top_news_checkbox",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(84,90,_jspWriter);

                        if (_jspWfCheckbox4("11708","","radio",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(90,114,_jspWriter);

                        if (_jspWflwButton2("11797",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(114,120,_jspWriter);

                        if (_jspWflwButton2("11798",_jspxWflwForm_1,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                          return;
                        }
                        this._jspDecode(120,122,_jspWriter);

                        // The form body, including every control, is written again for as long as
                        // the form asks for another pass.
                        _jspEval = _jspxWflwForm_1.doAfterBody();
                      } while (_jspEval == IterationTag.EVAL_BODY_AGAIN);
                      //end doBody 1
                    }
                    // A result other than SKIP_PAGE breaks out to the markup after the form;
                    // SKIP_PAGE releases the form and reaches the return, which ends the page.
                    if (_jspxWflwForm_1.doEndTag() != Tag.SKIP_PAGE) {
                      break formBlock;
                    }
                  }
                } finally {
                  if (_jspxWflwForm_1 != null) {
                    _jspxWflwForm_1.release();
                    _jspReleaseTag(_jspxWflwForm_1);
                  }
                }
                // Reached only when the form's doEndTag returned SKIP_PAGE.
                return;
              } // block: formBlock
              this._jspDecode(122,124,_jspWriter);

              // Each extra pass of the body rewrites the opening chunk, a fresh form and the chunk
              // after it.
              _jspEval = _jspxWfBody_0.doAfterBody();
            } while (_jspEval == IterationTag.EVAL_BODY_AGAIN);
            //end doBody 0
          }
          // Same rule as for the form: SKIP_PAGE ends the page, and anything else goes on to the
          // final chunk.
          if (_jspxWfBody_0.doEndTag() != Tag.SKIP_PAGE) {
            break bodyBlock;
          }
        } finally {
          if (_jspxWfBody_0 != null) {
            _jspxWfBody_0.release();
            _jspReleaseTag(_jspxWfBody_0);
          }
        }
        return;
      } // block: bodyBlock
      // The last chunk is written only when neither the body nor the form asked to skip the rest
      // of the page.
      this._jspDecode(124,126,_jspWriter);
      return;
      //end body

    } catch (Exception ex) {
      // Discards buffered partial output so that the error handling starts from an empty buffer;
      // with no buffer there is nothing to clear.
      if (out != null && out.getBufferSize() != 0) {
        out.clearBuffer();
      }
      if (pageContext != null) {
        // Without a page context the failure happened during setup, so it is wrapped and rethrown
        // instead.
        pageContext.handlePageException(ex);
      } else {
        throw new ServletException(ex);
      }
    } catch (Throwable th) {
      // Errors and other non-Exception throwables are always wrapped, and they bypass page-level
      // error handling.
      throw new ServletException(th);
    } finally {
      // Runs after normal completion, every early return and every failure, so the output is
      // always flushed.
      if (out != null) {
        out.flush();
      }
      if (_jspxFactory != null) {
        if (pageContext != null) {
          // The page context goes back to the same factory that created it, and only if creation
          // got that far.
          _jspxFactory.releasePageContext(pageContext);
        }
      }
    }
  }
}
