/*
 * Renders a form of labelled settings for one HTTP request. _jspService sets up a UTF-8 page
 * context and writes numbered segments through _jspDecode, mixed with output from nested tag
 * handlers. A WBodyTag wraps an LWFormTag. Inside the form, each row pairs a WLabelTag, given the
 * resource type "sysprefs" and a $-prefixed key, with a checkbox, text field or combo box named by
 * an id string, and two buttons end the form. The static _jspWf helpers each fetch one handler
 * parented to the form, set its attributes, run it and hand it back, returning doEndTag's result
 * so the caller can stop the page on SKIP_PAGE.
 */
package com.zennotec.cp.impl.app.web.sysprefs.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Keeps all per-request state in locals of _jspService and in the page context, not in instance
 * fields; the only setup done on the instance is naming the resource set in the constructor.
 */
public class Sysprefs extends JspBestPerformanceBase {

  /**
   * Runs one WLabelTag under parent. The handler comes from _jspGetTag and gets restype and text.
   * doStartTag's result is discarded, so whatever it asks for the body is not evaluated here. The
   * method returns doEndTag's value, which callers compare with SKIP_PAGE. The finally block runs
   * release() and then _jspReleaseTag even when a JspException leaves either tag call, so each
   * handler obtained inside the try is handed back exactly once.
   */
  public static int _jspWfLabel0(java.lang.String restype, java.lang.String text,
      Object parent, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
    WLabelTag _jspLabel;
    _jspLabel = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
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
   * The same get, set, run and release sequence as _jspWfLabel0, for a WCheckBoxTag with id, text
   * and cssclass. Every call on this page passes empty text and the class "radio", so a checkbox
   * row's only wording is the label key passed just before it.
   */
  public static int _jspWfCheckbox1(java.lang.String id, java.lang.String text,
      java.lang.String cssclass, Object parent, javax.servlet.jsp.PageContext pageContext)
      throws javax.servlet.jsp.JspException {
    WCheckBoxTag _jspCheckbox;
    _jspCheckbox = (WCheckBoxTag) JspServletBase._jspGetTag(WCheckBoxTag.class, pageContext, parent);
    _jspCheckbox.setId(id);
    _jspCheckbox.setText(text);
    _jspCheckbox.setCssclass(cssclass);
    try {
      _jspCheckbox.doStartTag();
      return _jspCheckbox.doEndTag();
    } finally {
      if (_jspCheckbox != null) {
        _jspCheckbox.release();
        JspServletBase._jspReleaseTag(_jspCheckbox);
      }
    }
  }

  /**
   * Text-field form of the helper. Only id and cssclass are set, and every caller passes the class
   * "text". No initial value is passed from this page.
   */
  public static int _jspWfText2(java.lang.String id, java.lang.String cssclass,
      Object parent, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
    WTextFieldTag _jspText;
    _jspText = (WTextFieldTag) JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parent);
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

  /**
   * Combo-box form of the helper. No option list is passed from this page, only an id and the
   * class "select", which every caller uses.
   */
  public static int _jspWfCombobox3(java.lang.String id, java.lang.String cssclass,
      Object parent, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
    WComboBoxTag _jspCombobox;
    _jspCombobox = (WComboBoxTag) JspServletBase._jspGetTag(WComboBoxTag.class, pageContext, parent);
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

  /**
   * Button helper. Only the id is set, and the form is passed as parent like the other field tags,
   * so the button is nested in the form's handler chain.
   */
  public static int _jspWflwButton4(java.lang.String id, Object parent,
      javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
    LWButtonTag _jspButton;
    _jspButton = (LWButtonTag) JspServletBase._jspGetTag(LWButtonTag.class, pageContext, parent);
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

  public Sysprefs() {
    // Runs once at construction, so the resource name is already in place before the first call to
    // _jspService.
    this._jspSetResourceName("Sysprefs.res");
  }

  /**
   * Handles one request end to end. The body tag, the form inside it and each field tag run in
   * document order. Every handler taken with _jspGetTag is released in a finally block, so an
   * early return or an exception still hands it back.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
      throws java.io.IOException, javax.servlet.ServletException {
    javax.servlet.jsp.JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;
    try {
      _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();
      // The content type and UTF-8 charset are set before the page context and its writer exist,
      // because a servlet response ignores charset changes once its writer has been obtained.
      response.setContentType("text/html;charset=UTF-8");
      // Asks for a session, the default buffer size (-1 is JspWriter.DEFAULT_BUFFER) and
      // auto-flush. With auto-flush on, a full buffer is written out instead of raising an
      // overflow error.
      pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
      out = pageContext.getOut();
      // The factory must return a JspMagicWriter. If it does not, the cast's ClassCastException is
      // an Exception, so it goes to the catch block below and on to handlePageException.
      JspMagicWriter _jspWriter = (JspMagicWriter) out;
      // The ranges passed to _jspDecode join end to start with no gaps (0-2, 2-4, 4-10, 10-12 and
      // so on up to 324), so each call carries on where the previous one stopped. New output
      // between two segments belongs at the shared boundary index.
      this._jspDecode(0, 2, _jspWriter);
      this._jspDecode(2, 4, _jspWriter);
      this._jspDecode(4, 10, _jspWriter);
      // Printed straight to the writer between two segments, so the string returned by
      // LtrRtl.getDirection() is output exactly as returned. This code applies no escaping to it.
      out.print(LtrRtl.getDirection());
      this._jspDecode(10, 12, _jspWriter);
      { // begin WBodyTag
        WBodyTag _jspxWfBody_0 = null;
        // A null parent makes the body tag the outermost handler on the page. The form below gets
        // this handler as its parent.
        _jspxWfBody_0 = (WBodyTag) JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);
        try {
          int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
          // The body, and with it the whole form, is emitted only when doStartTag returns
          // EVAL_BODY_INCLUDE. For SKIP_BODY, control goes straight to doEndTag.
          if (_jspxEvalWfBody_0 == javax.servlet.jsp.tagext.TagSupport.EVAL_BODY_INCLUDE) {
            // Repeats the entire body, including a new form and all its rows, for as long as
            // doAfterBody returns EVAL_BODY_AGAIN.
            do {
              this._jspDecode(12, 14, _jspWriter);
              { // begin LWFormTag
                LWFormTag _jspxWflwForm_1 = null;
                // A new form handler is fetched on each pass of the body loop and released by the
                // inner finally at the end of that pass. Form state therefore does not carry over
                // between passes.
                _jspxWflwForm_1 = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0);
                _jspxWflwForm_1.setId("34099");
                try {
                  int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();
                  // Same include-and-repeat protocol as the body tag: rows are produced only on
                  // EVAL_BODY_INCLUDE and repeat while the form's doAfterBody asks for it.
                  if (_jspxEvalWflwForm_1 == javax.servlet.jsp.tagext.TagSupport.EVAL_BODY_INCLUDE) {
                    do {
                      this._jspDecode(14, 20, _jspWriter);
                      // Each row follows one pattern: a segment, a label, a segment, then the
                      // input. A SKIP_PAGE from any tag returns at once. That skips later rows,
                      // both doEndTag calls and the closing segment, while both finally blocks
                      // still release the form and body handlers and the outer finally flushes and
                      // releases the page context.
                      if (_jspWfLabel0("sysprefs", "$no_automatic_return", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(20, 26, _jspWriter);
                      // Checkbox rows pass empty text and the class "radio". The id string is the
                      // only argument that tells one checkbox from another.
                      if (_jspWfCheckbox1("34001", "", "radio", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(26, 32, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$return_start_time", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(32, 34, _jspWriter);
                      // Text-field rows pass the class "text". As with checkboxes, only the id
                      // differs between one text input and the next.
                      if (_jspWfText2("34002", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(34, 40, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$system_language", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(40, 42, _jspWriter);
                      // Combo-box rows pass the class "select". This box and the next one, under
                      // neighbouring language labels, differ only by id.
                      if (_jspWfCombobox3("34003", "select", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(42, 48, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$user_language", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(48, 50, _jspWriter);
                      if (_jspWfCombobox3("34004", "select", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(50, 56, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$degault_volume", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(56, 58, _jspWriter);
                      if (_jspWfText2("34005", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(58, 64, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$button_click", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(64, 70, _jspWriter);
                      if (_jspWfCheckbox1("34006", "", "radio", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(70, 78, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$frac_separator", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(78, 80, _jspWriter);
                      if (_jspWfCombobox3("34007", "select", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(80, 86, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$1000_separator", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(86, 88, _jspWriter);
                      if (_jspWfCombobox3("34008", "select", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(88, 94, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$starting_day_of_week", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(94, 96, _jspWriter);
                      if (_jspWfCombobox3("34009", "select", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(96, 102, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$temp_unit", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(102, 104, _jspWriter);
                      if (_jspWfCombobox3("34010", "select", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(104, 110, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$info_dialog_sound", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(110, 116, _jspWriter);
                      // Several checkbox rows follow here, separated by segments six indices wide.
                      // Each follows the same row pattern and return-on-SKIP_PAGE check as the
                      // rows above.
                      if (_jspWfCheckbox1("34373", "", "radio", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(116, 122, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$warn_dialog_sound", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(122, 128, _jspWriter);
                      if (_jspWfCheckbox1("34374", "", "radio", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(128, 134, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$error_dialog_sound", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(134, 140, _jspWriter);
                      if (_jspWfCheckbox1("34375", "", "radio", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(140, 146, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$auto_hide_info", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(146, 152, _jspWriter);
                      if (_jspWfCheckbox1("34376", "", "radio", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(152, 158, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$info_dialog_timeout", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(158, 160, _jspWriter);
                      // This value goes into a plain text field. Nothing on this page checks or
                      // converts what the field holds.
                      if (_jspWfText2("34377", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(160, 166, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$file_previw", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(166, 172, _jspWriter);
                      if (_jspWfCheckbox1("34011", "", "radio", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(172, 178, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$ipp_account_active", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(178, 184, _jspWriter);
                      if (_jspWfCheckbox1("34012", "", "radio", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(184, 190, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$time_format", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(190, 192, _jspWriter);
                      if (_jspWfCombobox3("34013", "select", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(192, 198, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$date_format", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(198, 200, _jspWriter);
                      if (_jspWfCombobox3("34014", "select", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(200, 206, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$time_zone", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(206, 208, _jspWriter);
                      if (_jspWfCombobox3("34015", "select", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(208, 214, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$ntpserver_url1", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(214, 216, _jspWriter);
                      if (_jspWfText2("34016", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(216, 222, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$ntpserver_url2", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(222, 224, _jspWriter);
                      if (_jspWfText2("34017", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(224, 230, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$ntpserver_sync_interval", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(230, 232, _jspWriter);
                      if (_jspWfText2("34018", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(232, 238, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$tolerated_deviation", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(238, 240, _jspWriter);
                      if (_jspWfText2("34019", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(240, 246, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$date", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(246, 248, _jspWriter);
                      if (_jspWfText2("34020", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(248, 254, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$time", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(254, 256, _jspWriter);
                      if (_jspWfText2("34021", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(256, 262, _jspWriter);
                      // Upper-case keys are passed like the lower-case ones. This code does no
                      // case folding, so each key string reaches setText exactly as written.
                      if (_jspWfLabel0("sysprefs", "$SHOW_TEMP_INTERVAL", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(262, 264, _jspWriter);
                      if (_jspWfText2("34070", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(264, 270, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$MSM_OFFSET", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(270, 272, _jspWriter);
                      if (_jspWfText2("34071", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(272, 278, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$MSM_EMPH", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(278, 280, _jspWriter);
                      if (_jspWfText2("34072", "text", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      // This segment is eight indices wide, unlike the two- or six-wide ones
                      // around most rows. The row it introduces still uses the same
                      // label-then-input pattern.
                      this._jspDecode(280, 288, _jspWriter);
                      if (_jspWfLabel0("sysprefs", "$user_level_label", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(288, 290, _jspWriter);
                      if (_jspWfCombobox3("34022", "select", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      // This range spans twenty-two indices, far more than any single row uses,
                      // and it separates the last field row from the two buttons.
                      this._jspDecode(290, 312, _jspWriter);
                      // Two buttons close the form, each given only an id and the form as parent.
                      // The segment between them runs from 312 to 318.
                      if (_jspWflwButton4("34097", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(312, 318, _jspWriter);
                      if (_jspWflwButton4("34098", _jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                        return;
                      }
                      this._jspDecode(318, 320, _jspWriter);
                      // Reached only after every row and both buttons have run without SKIP_PAGE.
                      // Any result other than EVAL_BODY_AGAIN, such as SKIP_BODY, leaves the loop
                      // so that the form's doEndTag runs.
                      int _jspxEvalWflwForm_1_bodycheck = _jspxWflwForm_1.doAfterBody();
                      if (_jspxEvalWflwForm_1_bodycheck != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN) {
                        break;
                      }
                    } while (true);
                  }
                  // A SKIP_PAGE from the form's end returns before the body's remaining segment
                  // and its doEndTag. Both finally blocks still release their handlers on the way
                  // out.
                  if (_jspxWflwForm_1.doEndTag() == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
                    return;
                  }
                } finally {
                  if (_jspxWflwForm_1 != null) {
                    // release() runs before _jspReleaseTag, so under the JSP tag contract the
                    // handler's state is cleared before it is handed back.
                    _jspxWflwForm_1.release();
                    JspServletBase._jspReleaseTag(_jspxWflwForm_1);
                  }
                }
              } // end LWFormTag
              // Written after the form closes but still inside the body loop, so it is repeated on
              // every pass the body makes.
              this._jspDecode(320, 322, _jspWriter);
              // Asked only after the form has fully finished and been released. EVAL_BODY_AGAIN
              // starts another pass with a newly fetched form handler.
              int _jspxEvalWfBody_0_bodycheck = _jspxWfBody_0.doAfterBody();
              if (_jspxEvalWfBody_0_bodycheck != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN) {
                break;
              }
            } while (true);
          }
          // The body's doEndTag runs whether or not the body was included. Only SKIP_PAGE here
          // skips the closing segment.
          if (_jspxWfBody_0.doEndTag() == javax.servlet.jsp.tagext.BodyTag.SKIP_PAGE) {
            return;
          }
        } finally {
          if (_jspxWfBody_0 != null) {
            // Outer release, reached on normal exit, on every SKIP_PAGE return from the form or
            // its rows, and on exceptions thrown inside the try.
            _jspxWfBody_0.release();
            JspServletBase._jspReleaseTag(_jspxWfBody_0);
          }
        }
      } // end WBodyTag
      // The last segment. It is written only when no tag returned SKIP_PAGE, since every SKIP_PAGE
      // path returns before reaching it.
      this._jspDecode(322, 324, _jspWriter);
    } catch (Exception ex) {
      // Discards buffered, unflushed output before error handling so that a partial page is not
      // sent along with the error. It is skipped when the writer reports no buffer, and output
      // already flushed by auto-flush cannot be taken back.
      if ((out != null) && (out.getBufferSize() != 0)) {
        out.clearBuffer();
      }
      if (pageContext != null) {
        // handlePageException passes the exception to the page's error handling or rethrows it as
        // a ServletException or IOException. It is only usable once getPageContext has succeeded,
        // which is why the null branch wraps the exception instead.
        pageContext.handlePageException(ex);
      } else {
        throw new ServletException(ex);
      }
    } catch (Throwable t) {
      // Exceptions are caught by the clause above, so this one sees only Errors and other
      // non-Exception Throwables. These are wrapped without clearing the buffer or calling
      // handlePageException.
      throw new ServletException(t);
    } finally {
      if (out != null) {
        // Runs on every path, including early SKIP_PAGE returns and after handlePageException. If
        // flushing itself throws, that exception replaces any exception already propagating.
        out.flush();
      }
      if ((_jspxFactory != null) && (pageContext != null)) {
        // Releases the page context last, after the flush, so the output is complete before the
        // context goes back to the factory. The null checks cover failures before
        // getDefaultFactory or getPageContext returned.
        _jspxFactory.releasePageContext(pageContext);
      }
    }
  }

}
