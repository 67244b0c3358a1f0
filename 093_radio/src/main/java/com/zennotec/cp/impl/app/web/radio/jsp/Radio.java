/*
 * Serves one HTML page (text/html, UTF-8) by alternating static segments, written through the base
 * class's _jspDecode over consecutive index ranges from 0 to 174, with custom tags. A WBodyTag
 * contains an LWFormTag, and inside the form a fixed run of ten labels and a set of combo boxes,
 * checkboxes, text fields and buttons is written by five static helpers. Each helper gets a tag
 * from JspServletBase with the form as parent, sets its attributes, runs start and end, and
 * releases the tag in a finally block. An end result of 5 (Tag.SKIP_PAGE) from any tag stops the
 * page at once, while the finally blocks still release the open tags, flush the writer and release
 * the page context.
 */
package com.zennotec.cp.impl.app.web.radio.jsp;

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
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Servlet page class whose request handling is all in _jspService; the static helpers hold no
 * state and use only the page context passed to them.
 */
public class Radio
extends
  JspBestPerformanceBase
{
  /**
   * Gives the base class the resource name in the constructor, so it is set before any request
   * reaches _jspService.
   */
  public Radio()
  {
    this._jspSetResourceName("Radio.res");
  }

  /**
   * Writes one label from a resource type and a text key and returns the label's doEndTag result,
   * which the caller compares with 5 to decide whether to stop the page.
   */
  public static int _jspWfLabel0(String restype, String text, Object _parent, PageContext pageContext)
  throws JspException
  {
    // _parent becomes the tag's parent, so the label nests inside the caller's form.
    WLabelTag _jspLabel = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, _parent);

    _jspLabel.setRestype(restype);
    _jspLabel.setText(text);

    try
    {
      // The start result is dropped; only the end result reaches the caller.
      _jspLabel.doStartTag();
      return _jspLabel.doEndTag();
    }
    finally
    {
      if(_jspLabel != null)
      {
        // Runs even when doStartTag or doEndTag throws, so the tag is always released and handed
        // back to JspServletBase.
        _jspLabel.release();
        JspServletBase._jspReleaseTag(_jspLabel);
    }
      }
  } //end _jspwfLabel0

  /**
   * Writes a combo box with the given id and CSS class, following the same get, set, start, end
   * and release order as the label helper.
   */
  public static int _jspWfCombobox1(String id, String cssclass, Object _parent, PageContext pageContext)
  throws JspException
  {
    WComboBoxTag _jspCombobox = (WComboBoxTag) JspServletBase._jspGetTag(WComboBoxTag.class, pageContext, _parent);

    _jspCombobox.setId(id);
    _jspCombobox.setCssclass(cssclass);

    try
    {
      _jspCombobox.doStartTag();
      return _jspCombobox.doEndTag();
    }
      finally
      {
        if(_jspCombobox != null)
        {
          _jspCombobox.release();
          JspServletBase._jspReleaseTag(_jspCombobox);
        }
    }
  } //end _jspwfCombobox1

  /**
   * Writes a checkbox; the callers here always pass an empty text and the CSS class "radio".
   */
  public static int _jspWfCheckbox2(String id, String text, String cssclass, Object _parent, PageContext pageContext)
  throws JspException
  {
    WCheckBoxTag _jspCheckbox = (WCheckBoxTag) JspServletBase._jspGetTag(WCheckBoxTag.class, pageContext, _parent);

    _jspCheckbox.setId(id);
    _jspCheckbox.setText(text);
    _jspCheckbox.setCssclass(cssclass);

    try
    {
      _jspCheckbox.doStartTag();
      return _jspCheckbox.doEndTag();
    }
      finally
      {
        if(_jspCheckbox != null)
        {
          _jspCheckbox.release();
        JspServletBase._jspReleaseTag(_jspCheckbox);
      }
    }
  } //end _jspwfCheckbox2

  /**
   * Writes a text field with an id and CSS class; every caller passes the class "text".
   */
  public static int _jspWfText3(String id, String cssclass, Object _parent, PageContext pageContext)
  throws JspException
  {
    WTextFieldTag _jspText = (WTextFieldTag) JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, _parent);

    _jspText.setId(id);
    _jspText.setCssclass(cssclass);

    try
    {
      _jspText.doStartTag();
      return _jspText.doEndTag();
    }
      finally
      {
      if(_jspText != null)
      {
        _jspText.release();
        JspServletBase._jspReleaseTag(_jspText);
      }
    }
  } //end _jspwfText3

  /**
   * Writes a lightweight button, which takes only an id, under the given parent.
   */
  static public int _jspWflwButton4(String id, Object _parent, PageContext pageContext)
    throws JspException
  {
    LWButtonTag _jspButton = (LWButtonTag) JspServletBase._jspGetTag(LWButtonTag.class,pageContext,_parent);
    _jspButton.setId(id);
    try 
    {
      _jspButton.doStartTag();
      return _jspButton.doEndTag();
    }
    finally 
    {
      if (_jspButton != null) 
      {
        _jspButton.release();
        JspServletBase._jspReleaseTag(_jspButton);
      }
    }
 }

  /**
   * Emits the whole page in order, nesting the form inside the body, and returns early wherever a
   * tag ends with 5.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;

    JspWriter out = null;
    Object page = this;

    try
    {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=UTF-8");
      // An error page URL of "", a session, the default buffer size (-1) and autoflush are
      // requested from the standard JspFactory.
      pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
      out = pageContext.getOut();
      // Assumes the page context's writer is a JspMagicWriter; any other writer type throws
      // ClassCastException, which the Exception handler below catches.
      JspMagicWriter _jspWriter = (JspMagicWriter) out;
      this._jspDecode(0, 2, _jspWriter);
      this._jspDecode(2, 4, _jspWriter);
      this._jspDecode(4, 10, _jspWriter);
      // Prints the result of getDirection straight into the output, between the segments 4 to 10
      // and 10 to 12.
      out.print(com.zennotec.cp.app.web.LtrRtl.getDirection());
      this._jspDecode(10, 12, _jspWriter);

      WBodyTag _jspxWfBody_0=null;
      // Passing null as parent makes the body the outermost tag.
      _jspxWfBody_0=(WBodyTag)JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);
      try
      {
        int _jspxEvalWfBody_0=_jspxWfBody_0.doStartTag();
        // With any start result other than EVAL_BODY_INCLUDE the body content is skipped, but
        // doEndTag is still called below.
        if(_jspxEvalWfBody_0==javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        {
          // The body is written again for as long as doAfterBody returns EVAL_BODY_AGAIN, and each
          // pass creates and releases a new form tag.
          do
          {
            this._jspDecode(12, 14, _jspWriter);

            LWFormTag _jspxWflwForm_1=null;
            // The body tag is the form's parent, so the form nests inside it.
            _jspxWflwForm_1=(LWFormTag)JspServletBase._jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0);
            _jspxWflwForm_1.setId("56099");
            try
            {
              int _jspxEvalWflwForm_1=_jspxWflwForm_1.doStartTag();
              if(_jspxEvalWflwForm_1==javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
              {
                do
                {
                  this._jspDecode(14, 20, _jspWriter);

                  // Example: if this label's doEndTag returns 5, the method returns here, and the
                  // form's and body's finally blocks and the outer finally still run in that
                  // order.
                  if(_jspWfLabel0("radio", "$out_dev", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(20, 22, _jspWriter);

                  if(_jspWfCombobox1("56001", "select", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(22, 28, _jspWriter);

                  if(_jspWfLabel0("radio", "$reconnect_intvl_checkbox", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(28, 34, _jspWriter);

                  if(_jspWfCheckbox2("56005", "", "radio", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(34, 40, _jspWriter);

                  if (_jspWfLabel0("radio", "$reconnect_intvl", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(40, 42, _jspWriter);

                  if(_jspWfText3("56006","text",_jspxWflwForm_1,pageContext) == 5)
                    return;

                  this._jspDecode(42, 48, _jspWriter);

                  if(_jspWfLabel0("radio", "$default_vol", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(48, 50, _jspWriter);

                  if(_jspWfText3("56007","text",_jspxWflwForm_1,pageContext) == 5)
                    return;

                  this._jspDecode(50, 56, _jspWriter);

                  if(_jspWfLabel0("radio", "$user_level_label",_jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(56, 58, _jspWriter);

                  if(_jspWfCombobox1("56008","select",_jspxWflwForm_1,pageContext) == 5)
                    return;

                  this._jspDecode(58, 64, _jspWriter);

                  // Eight of the ten labels use restype "radio"; this one and the screen-saver
                  // label use "webaccess".
                  if(_jspWfLabel0("webaccess",
                                  "$activate_pin_on_top_label",
                                  _jspxWflwForm_1,
                                  pageContext) == 5)
                    return;

                  this._jspDecode(64, 70, _jspWriter);

                  if(_jspWfCheckbox2("56095", "", "radio", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(70, 76, _jspWriter);

                  if(_jspWfLabel0("webaccess", "$activate_screen_saver", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(76, 82, _jspWriter);

                  if(_jspWfCheckbox2("56096", "", "radio", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(82, 86, _jspWriter);

                  if(_jspWfLabel0("radio", "$station_list_label", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(86, 92, _jspWriter);

                  if(_jspWfCombobox1("56040", "select", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(92, 104, _jspWriter);

                  if(_jspWflwButton4("56021", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(104, 116, _jspWriter);

                  if(_jspWflwButton4("56022", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(116, 126, _jspWriter);

                  if(_jspWfLabel0("radio", "$name", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(126, 128, _jspWriter);

                  if(_jspWfText3("56023", "text", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(128, 136, _jspWriter);

                  if(_jspWfLabel0("radio", "$url", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(136, 138, _jspWriter);

                  if(_jspWfText3("56024", "text", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(138, 162, _jspWriter);

                  if(_jspWflwButton4("56097", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(162, 168, _jspWriter);

                  if(_jspWflwButton4("56098", _jspxWflwForm_1, pageContext) == 5)
                    return;

                  this._jspDecode(168, 170, _jspWriter);

                }
                while(_jspxWflwForm_1.doAfterBody() == javax.servlet.jsp.tagext.TagSupport.EVAL_BODY_AGAIN);
              }
              // A result of 5 from the form's end stops the page before segment 170 to 172 is
              // written.
              if(_jspxWflwForm_1.doEndTag() == 5)
                return;
            }
            finally
            {
              if(_jspxWflwForm_1 != null)
              {
                _jspxWflwForm_1.release();
                JspServletBase._jspReleaseTag(_jspxWflwForm_1);
              }
            }

            // Written after the form is released, once per pass of the body loop.
            this._jspDecode(170, 172, _jspWriter);

          }while(_jspxWfBody_0.doAfterBody()==javax.servlet.jsp.tagext.TagSupport.EVAL_BODY_AGAIN);
        }
        // A result of 5 from the body's end skips the closing segment 172 to 174.
        if(_jspxWfBody_0.doEndTag()==5)
        {
          return;
        }
      }
      finally
      {
        if(_jspxWfBody_0 != null)
        {
          _jspxWfBody_0.release();
          JspServletBase._jspReleaseTag(_jspxWfBody_0);
        }
      }

      this._jspDecode(172, 174, _jspWriter);
    }
    catch(Exception ex)
    {
      // Output left in the buffer is cleared before the exception is handled; an unbuffered or
      // missing writer has nothing to clear.
      if ((out == null)
            || (out.getBufferSize() == 0))
      {
          ;
      }
      else
      {
          out.clearBuffer();
      }
      // Without a page context, for example when getPageContext fails, the exception is wrapped in
      // a ServletException instead.
      if(pageContext!=null)
        pageContext.handlePageException(ex);
      else
        throw new ServletException(ex);
    }
    catch(Throwable t)
    {
      // Errors and other non-Exception throwables are wrapped, so callers only see IOException or
      // ServletException.
      throw new ServletException(t);
    }
    finally
    {
      // Flushes whatever is still buffered, on normal return, on an early SKIP_PAGE return and
      // after exceptions alike.
      if(out!=null)
        out.flush();
      // The page context is handed back only if both the factory and the context were obtained.
      if((_jspxFactory!=null)&&(pageContext!=null))
        _jspxFactory.releasePageContext(pageContext);
    }
  }
}
