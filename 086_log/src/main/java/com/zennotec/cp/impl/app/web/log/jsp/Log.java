/*
 * Serves an HTML page containing a form of labelled checkbox, combo box, text field and button
 * controls, each written by a JSP tag handler. _jspService sets up a UTF-8 page context and writes
 * fixed content through _jspDecode in consecutive index ranges. It inserts the text direction from
 * LtrRtl and nests a form tag inside a body tag. Each control goes through one of the static
 * _jspWf helpers, which obtain a handler for the given parent, set its attributes, run its start
 * and end tag, and release it in a finally block. A SKIP_PAGE result from any helper or tag stops
 * the page at once, while the finally blocks still release the open tags and the page context.
 */
package com.zennotec.cp.impl.app.web.log.jsp;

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
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Relies on inherited helpers, _jspGetTag and _jspDecode, which are called here without
 * qualification.
 */
public class Log extends JspBestPerformanceBase {

  public Log() {
    super();
    // Names "Log.res" as this page's resource in the constructor, so it is in place before
    // _jspService is ever called.
    super._jspSetResourceName("Log.res");
  }

  /**
   * Writes one label from a restype and text; every label except "$ch_name" and the four graph
   * names uses it. Only doEndTag's result is returned, so the caller can stop the page on
   * SKIP_PAGE. The doStartTag result is ignored, so the label never renders a body.
   */
  public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext) throws JspException {
    WLabelTag label = (WLabelTag) _jspGetTag(WLabelTag.class, pageContext, parent);
    label.setRestype(restype);
    label.setText(text);

    try {
      label.doStartTag();
      return label.doEndTag();
    }
    finally {
      // The handler is reset with release() and handed back through _jspReleaseTag even when a
      // start or end tag throws; every helper below repeats this pattern.
      if(label != null) {
        label.release();
        JspServletBase._jspReleaseTag(label);
      }
    }
  }

  /**
   * Writes the page's only checkbox (id 53001) with empty text; the CSS class the page passes is
   * "radio".
   */
  public static int _jspWfCheckbox1(String id, String text, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WCheckBoxTag checkbox = (WCheckBoxTag) _jspGetTag(WCheckBoxTag.class, pageContext, parent);
    checkbox.setId(id);
    checkbox.setText(text);
    checkbox.setCssclass(cssclass);

    try {
      checkbox.doStartTag();
      return checkbox.doEndTag();
    }
    finally {
      if(checkbox != null) {
        checkbox.release();
        JspServletBase._jspReleaseTag(checkbox);
      }
    }
  }

  /**
   * Writes a combo box with only an id and a CSS class; used for ids 53002, 53022 and 53040, all
   * with class "select".
   */
  public static int _jspWfCombobox2(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WComboBoxTag combobox = (WComboBoxTag) _jspGetTag(WComboBoxTag.class, pageContext, parent);
    combobox.setId(id);
    combobox.setCssclass(cssclass);

    try {
      combobox.doStartTag();
      return combobox.doEndTag();
    }
    finally {
      if(combobox != null) {
        combobox.release();
        JspServletBase._jspReleaseTag(combobox);
      }
    }
  }

  /**
   * Writes a text field with an id and a CSS class; every text field except 53050 goes through
   * here, because 53050 needs an inline style and uses _jspWfText5.
   */
  public static int _jspWfText3(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WTextFieldTag text = (WTextFieldTag) _jspGetTag(WTextFieldTag.class, pageContext, parent);
    text.setId(id);
    text.setCssclass(cssclass);

    try {
      text.doStartTag();
      return text.doEndTag();
    }
    finally {
      if(text != null) {
        text.release();
        JspServletBase._jspReleaseTag(text);
      }
    }
  }

  /**
   * Label variant that also sets an inline style.
   */
  public static int _jspWfLabel4(String restype, String style, String text, Object parent, PageContext pageContext) throws JspException {
    // Used once, for the "$ch_name" label, paired with the styled field 53050 so both carry
    // "margin-top: 6px;".
    WLabelTag label = (WLabelTag) _jspGetTag(WLabelTag.class, pageContext, parent);
    label.setRestype(restype);
    label.setStyle(style);
    label.setText(text);

    try {
      label.doStartTag();
      return label.doEndTag();
    }
    finally {
      if(label != null) {
        label.release();
        JspServletBase._jspReleaseTag(label);
      }
    }
  }

  /**
   * Same as _jspWfText3 plus an inline style, which is set before doStartTag so it is present when
   * the tag writes its output.
   */
  public static int _jspWfText5(String id, String cssclass, String style, Object parent, PageContext pageContext) throws JspException {
    WTextFieldTag text = (WTextFieldTag) _jspGetTag(WTextFieldTag.class, pageContext, parent);
    text.setId(id);
    text.setCssclass(cssclass);
    text.setStyle(style);

    try {
      text.doStartTag();
      return text.doEndTag();
    }
    finally {
      if(text != null) {
        text.release();
        JspServletBase._jspReleaseTag(text);
      }
    }
  }

  /**
   * Label with its own id; used for the four "$graphN_name" labels, each followed by a text field
   * whose id is one higher, e.g. label 53056 then field 53057.
   */
  public static int _jspWfLabel6(String id, String restype, String text, Object parent, PageContext pageContext) throws JspException {
    WLabelTag label = (WLabelTag) _jspGetTag(WLabelTag.class, pageContext, parent);
    label.setId(id);
    label.setRestype(restype);
    label.setText(text);

    try {
      label.doStartTag();
      return label.doEndTag();
    }
    finally {
      if(label != null) {
        label.release();
        JspServletBase._jspReleaseTag(label);
      }
    }
  }

  /**
   * Writes a button with only an id; called twice, for 53097 and 53098, after the last graph-name
   * field.
   */
  public static int _jspWflwButton7(String id, Object parent, PageContext pageContext) throws JspException {
    LWButtonTag button = (LWButtonTag) _jspGetTag(LWButtonTag.class, pageContext, parent);
    button.setId(id);

    try {
      button.doStartTag();
      return button.doEndTag();
    }
    finally {
      if(button != null) {
        button.release();
        JspServletBase._jspReleaseTag(button);
      }
    }
  }

  /**
   * The locals start as null so the catch and finally blocks can tell how far setup got: out is
   * flushed only if it was obtained, and the page context is released only if both the factory and
   * the context exist.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    JspFactory factory = null;
    JspWriter out = null;
    Object page = this;
    PageContext pageContext = null;

    try {
      factory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=UTF-8");
      // Passes an empty error page URL, requires a session, and uses the default buffer size (-1)
      // with auto flush; the content type is set just before this call.
      pageContext = factory.getPageContext(this, request, response, "", true, -1, true);
      out = pageContext.getOut();
      // The writer from the page context must be a JspMagicWriter; otherwise the cast throws
      // ClassCastException, which the catch below hands to handlePageException.
      JspMagicWriter magicWriter = (JspMagicWriter) (Object) out;
      // The _jspDecode calls use consecutive ranges from 0 to 196 with no gap or overlap, each
      // starting where the previous one ended, e.g. 0-2, 2-4, 4-10; the direction value is printed
      // between 10 and 12.
      this._jspDecode(0, 2, magicWriter);
      this._jspDecode(2, 4, magicWriter);
      this._jspDecode(4, 10, magicWriter);
      out.print(LtrRtl.getDirection());
      this._jspDecode(10, 12, magicWriter);
      WBodyTag body = null;
      // The body tag has a null parent, making it the outermost handler; the form is obtained with
      // body as its parent, and every control with form as its parent.
      body = (WBodyTag) _jspGetTag(WBodyTag.class, pageContext, null);

      try {
        int evaluateBody_0 = body.doStartTag();

        // The body content is written only when doStartTag returns EVAL_BODY_INCLUDE; any other
        // value goes straight to doEndTag.
        if(evaluateBody_0 != Tag.SKIP_BODY && evaluateBody_0 == Tag.EVAL_BODY_INCLUDE) {

          // Repeats the body content while doAfterBody returns EVAL_BODY_AGAIN; each pass obtains
          // the form handler anew and releases it before the next pass.
          do {
            this._jspDecode(12, 14, magicWriter);
            LWFormTag form = null;
            form = (LWFormTag) _jspGetTag(LWFormTag.class, pageContext, body);
            // The form id 53099 differs from every control id used inside it.
            form.setId("53099");

            try {
              int evaluateBody_1 = form.doStartTag();

              if(evaluateBody_1 != Tag.SKIP_BODY && evaluateBody_1 == Tag.EVAL_BODY_INCLUDE) {

                do {
                  this._jspDecode(14, 20, magicWriter);

                  // Each control call returns straight out of _jspService on SKIP_PAGE; the
                  // finally blocks still release the form, body and page context, but no further
                  // content, including the closing ranges, is written.
                  if(_jspWfLabel0("log", "$auto_export", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(20, 26, magicWriter);

                  if(_jspWfCheckbox1("53001", "", "radio", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(26, 32, magicWriter);

                  if(_jspWfLabel0("log", "$export_path", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(32, 34, magicWriter);

                  if(_jspWfCombobox2("53002", "select", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(34, 42, magicWriter);

                  if(_jspWfLabel0("log", "$filename", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(42, 44, magicWriter);

                  if(_jspWfText3("53020", "text", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(44, 50, magicWriter);

                  if(_jspWfLabel0("log", "$time_window_days", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(50, 52, magicWriter);

                  if(_jspWfText3("53019", "text", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(52, 60, magicWriter);

                  if(_jspWfLabel0("log", "$time_window_size", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(60, 62, magicWriter);

                  if(_jspWfText3("53021", "text", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(62, 68, magicWriter);

                  if(_jspWfLabel0("log", "$user_level_label", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(68, 70, magicWriter);

                  if(_jspWfCombobox2("53022", "select", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(70, 76, magicWriter);

                  if(_jspWfLabel0("log", "$channel_list", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(76, 80, magicWriter);

                  if(_jspWfCombobox2("53040", "select", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(80, 88, magicWriter);

                  if(_jspWfLabel4("log", "margin-top: 6px;", "$ch_name", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(88, 90, magicWriter);

                  if(_jspWfText5("53050", "text", "margin-top: 6px;", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(90, 96, magicWriter);

                  if(_jspWfLabel0("log", "$decimal_places", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(96, 98, magicWriter);

                  if(_jspWfText3("53051", "text", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(98, 104, magicWriter);

                  if(_jspWfLabel0("log", "$min_obj_value", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(104, 106, magicWriter);

                  if(_jspWfText3("53052", "text", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(106, 112, magicWriter);

                  if(_jspWfLabel0("log", "$max_obj_value", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(112, 114, magicWriter);

                  if(_jspWfText3("53053", "text", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(114, 120, magicWriter);

                  if(_jspWfLabel0("log", "$min_display_val", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(120, 122, magicWriter);

                  if(_jspWfText3("53054", "text", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(122, 128, magicWriter);

                  if(_jspWfLabel0("log", "$max_display_val", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(128, 130, magicWriter);

                  if(_jspWfText3("53055", "text", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(130, 136, magicWriter);

                  if(_jspWfLabel6("53056", "log", "$graph1_name", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(136, 138, magicWriter);

                  if(_jspWfText3("53057", "text", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(138, 144, magicWriter);

                  if(_jspWfLabel6("53058", "log", "$graph2_name", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(144, 146, magicWriter);

                  if(_jspWfText3("53059", "text", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(146, 152, magicWriter);

                  if(_jspWfLabel6("53060", "log", "$graph3_name", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(152, 154, magicWriter);

                  if(_jspWfText3("53061", "text", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(154, 160, magicWriter);

                  if(_jspWfLabel6("53062", "log", "$graph4_name", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(160, 162, magicWriter);

                  if(_jspWfText3("53063", "text", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  // Range 162-184, the widest single range, is written between the last graph-name
                  // field and the first button.
                  this._jspDecode(162, 184, magicWriter);

                  if(_jspWflwButton7("53097", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(184, 190, magicWriter);

                  if(_jspWflwButton7("53098", form, pageContext) == Tag.SKIP_PAGE) {
                    return;
                  }

                  this._jspDecode(190, 192, magicWriter);
                  // doAfterBody is called only after every control and range 190-192 have been
                  // written; any result other than EVAL_BODY_AGAIN ends the form loop.
                  int doAfterBody_1 = form.doAfterBody();

                  if(doAfterBody_1 != IterationTag.EVAL_BODY_AGAIN) {
                    break;
                  }
                }
                while(true);
              }

              // doEndTag runs whether or not the form body was written; SKIP_PAGE here ends the
              // request without writing ranges from 192 onward.
              if(form.doEndTag() == Tag.SKIP_PAGE) {
                return;
              }
            }
            finally {
              // Releasing in finally covers the early returns above as well as exceptions thrown
              // once the try has been entered.
              if(form != null) {
                form.release();
                JspServletBase._jspReleaseTag(form);
              }
            }

            this._jspDecode(192, 194, magicWriter);
            // Range 192-194 closes each pass of the body loop, after the form handler has been
            // released.
            int doAfterBody_0 = body.doAfterBody();

            if(doAfterBody_0 != IterationTag.EVAL_BODY_AGAIN) {
              break;
            }
          }
          while(true);
        }

        if(body.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
      }
      finally {
        if(body != null) {
          body.release();
          JspServletBase._jspReleaseTag(body);
        }
      }

      // The final range 194-196 is written only when no tag or control returned SKIP_PAGE.
      this._jspDecode(194, 196, magicWriter);
    }
    catch (Exception exception) {
      // An unbuffered writer reports size 0 and has nothing to discard; otherwise the partly
      // written page is cleared before the error is handled.
      if(out != null && out.getBufferSize() != 0) {
        out.clearBuffer();
      }

      if(pageContext != null) {
        // handlePageException receives the original exception; only when no page context exists
        // yet is it wrapped in a ServletException instead.
        pageContext.handlePageException(exception);
      }
      else {
        throw new ServletException(exception);
      }
    }
    catch (Throwable throwable) {
      // Throwables that are not Exceptions, such as errors, are wrapped directly, without clearing
      // the buffer or going through handlePageException.
      throw new ServletException(throwable);
    }
    finally {
      if(out != null) {
        // The flush runs on every exit, including SKIP_PAGE returns, so buffered output reaches
        // the response before the context is released.
        out.flush();
      }

      if(factory != null && pageContext != null) {
        // The page context is released last, after the flush, to the same factory that created it.
        factory.releasePageContext(pageContext);
      }
    }

    return;
  }
}
