/*
 * Renders an HTML page holding one form of labelled text fields, combo boxes and buttons for voice
 * message settings and recipients. `_jspService` opens a page context, writes index ranges from
 * the page resource through `_jspDecode`, and inserts the text direction from `LtrRtl`. It then
 * nests a form tag inside a body tag. Inside the form it calls the four static helpers in a fixed
 * order, each rendering one widget with the form as parent. Any tag returning code 5 ends the
 * request early, while the `finally` blocks still release every tag and the page context.
 */
package com.zennotec.cp.impl.app.web.voicemsg.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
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

public class Voicemsg
  extends JspBestPerformanceBase
{
  /**
   * Gets a pooled label tag under the given parent, sets its resource type and text, and runs
   * `doStartTag` then `doEndTag` without evaluating any body. It returns the end code so the
   * caller can stop on 5. The `finally` releases the tag and hands it back to `_jspReleaseTag`
   * even when a tag method throws.
   */
  public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext)
    throws JspException
  {
    WLabelTag tag = (WLabelTag)JspServletBase._jspGetTag(
      WLabelTag.class, pageContext, parent);
    tag.setRestype(restype);
    tag.setText(text);
    WLabelTag labelTag = tag;
    try
    {
      labelTag.doStartTag();
      return labelTag.doEndTag();
    }
    finally
    {
      if (labelTag != null)
      {
        labelTag.release();
        JspServletBase._jspReleaseTag(labelTag);
      }
    }
  }
  
  /**
   * Works like the label helper, but sets an id and CSS class instead of resource type and text.
   * Every caller here passes the class "text".
   */
  public static int _jspWfText1(String id, String cssclass, Object parent, PageContext pageContext)
    throws JspException
  {
    WTextFieldTag tag = (WTextFieldTag)JspServletBase._jspGetTag(
      WTextFieldTag.class, pageContext, parent);
    tag.setId(id);
    tag.setCssclass(cssclass);
    WTextFieldTag textTag = tag;
    try
    {
      textTag.doStartTag();
      return textTag.doEndTag();
    }
    finally
    {
      if (textTag != null)
      {
        textTag.release();
        JspServletBase._jspReleaseTag(textTag);
      }
    }
  }
  
  /**
   * Works like the text helper with a combo box tag. Every caller here passes the class "select".
   */
  public static int _jspWfCombobox2(String id, String cssclass, Object parent, PageContext pageContext)
    throws JspException
  {
    WComboBoxTag tag = (WComboBoxTag)JspServletBase._jspGetTag(
      WComboBoxTag.class, pageContext, parent);
    tag.setId(id);
    tag.setCssclass(cssclass);
    WComboBoxTag comboBoxTag = tag;
    try
    {
      comboBoxTag.doStartTag();
      return comboBoxTag.doEndTag();
    }
    finally
    {
      if (comboBoxTag != null)
      {
        comboBoxTag.release();
        JspServletBase._jspReleaseTag(comboBoxTag);
      }
    }
  }
  
  /**
   * Buttons take only an id and no CSS class; the start and end sequence is the same as the other
   * helpers.
   */
  public static int _jspWflwButton3(String id, Object parent, PageContext pageContext)
    throws JspException
  {
    LWButtonTag tag = (LWButtonTag)JspServletBase._jspGetTag(
      LWButtonTag.class, pageContext, parent);
    tag.setId(id);
    LWButtonTag buttonTag = tag;
    try
    {
      buttonTag.doStartTag();
      return buttonTag.doEndTag();
    }
    finally
    {
      if (buttonTag != null)
      {
        buttonTag.release();
        JspServletBase._jspReleaseTag(buttonTag);
      }
    }
  }
  
  public Voicemsg()
  {
    // Sets the resource name at construction, so it is in place before any `_jspService` call uses
    // `_jspDecode`.
    _jspSetResourceName("Voicemsg.res");
  }
  
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    JspFactory factory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspxout = null;
    PageContext _jspxPageContext = null;
    try
    {
      factory = JspFactory.getDefaultFactory();
      ((ServletResponse)response).setContentType("text/html;charset=UTF-8");
      // Arguments are the servlet, request and response, then an empty error page URL, session
      // required, buffer size -1 (the JSP default buffer) and autoflush on. The content type is
      // set first so it is fixed before the writer is obtained.
      pageContext = factory.getPageContext(this, request, response, "", true, -1, true);
      
      _jspxPageContext = pageContext;
      out = ((JspContext)pageContext).getOut();
      _jspxout = out;
      
      // The cast requires the factory's writer to be a `JspMagicWriter`. Otherwise the
      // `ClassCastException` goes to the `catch (Exception)` below.
      JspMagicWriter magicOut = (JspMagicWriter)_jspxout;
      
      // The ranges are consecutive: each call starts where the previous one ended, running from 0
      // to 116 across the whole method.
      _jspDecode(0, 2, magicOut);
      _jspDecode(2, 4, magicOut);
      _jspDecode(4, 10, magicOut);
      // The direction text is written between ranges 4–10 and 10–12, so it lands inside that
      // surrounding output.
      out.print(LtrRtl.getDirection());
      _jspDecode(10, 12, magicOut);
      
      WBodyTag createdBodyTag = null;
      // A null parent makes the body tag the outermost tag. The form and every widget below sit
      // under it.
      createdBodyTag = (WBodyTag)JspServletBase._jspGetTag(
        WBodyTag.class, pageContext, null);
      WBodyTag bodyTag0 = createdBodyTag;
      // Tag return codes: 1 = EVAL_BODY_INCLUDE, 2 = EVAL_BODY_AGAIN, 5 = SKIP_PAGE
      try
      {
        int i = bodyTag0.doStartTag();
        // Only a start code of 1 enters the body. A 0, or any other value such as 2, goes straight
        // to `doEndTag`.
        if (i != 0) {
          if (i == 1) {
            do
            {
              _jspDecode(12, 14, magicOut);
              
              LWFormTag createdFormTag = null;
              createdFormTag = (LWFormTag)JspServletBase._jspGetTag(
                LWFormTag.class, pageContext, bodyTag0);
              // The form id is fixed. Widgets pass `lwFormTag0` as their parent so they attach to
              // this form.
              createdFormTag.setId("44099");
              LWFormTag lwFormTag0 = createdFormTag;
              try
              {
                i = lwFormTag0.doStartTag();
                if (i != 0) {
                  if (i == 1) {
                    do
                    {
                      _jspDecode(14, 20, magicOut);
                      // Returning here skips all remaining widgets and ranges. The enclosing
                      // `finally` blocks still release the form and body tags, then flush and
                      // release the page context.
                      if (_jspWfLabel0("voicemsg", "$default_vol_label", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(20, 22, magicOut);
                      if (_jspWfText1("44005", "text", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(22, 28, magicOut);
                      if (_jspWfLabel0("voicemsg", "$mic_level_label", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(28, 30, magicOut);
                      if (_jspWfText1("44006", "text", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(30, 36, magicOut);
                      if (_jspWfLabel0("voicemsg", "$user_level_label", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(36, 38, magicOut);
                      if (_jspWfCombobox2("44007", "select", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(38, 42, magicOut);
                      if (_jspWfLabel0("voicemsg", "$recipient_list_label", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(42, 48, magicOut);
                      if (_jspWfCombobox2("44001", "select", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(48, 58, magicOut);
                      if (_jspWflwButton3("44002", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(58, 70, magicOut);
                      if (_jspWflwButton3("44003", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(70, 78, magicOut);
                      if (_jspWfLabel0("voicemsg", "$recipient_label", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(78, 80, magicOut);
                      if (_jspWfText1("44004", "text", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(80, 104, magicOut);
                      if (_jspWflwButton3("44097", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(104, 110, magicOut);
                      if (_jspWflwButton3("44098", lwFormTag0, pageContext) == 5) {
                        return;
                      }
                      _jspDecode(110, 112, magicOut);
                      // A result of 2 re-renders the whole form body, from range 14 through 112,
                      // including every widget.
                      i = lwFormTag0.doAfterBody();
                    } while (i == 2);
                  }
                }
                // `i` is overwritten here, so the body tag's loop below depends only on its own
                // `doAfterBody` result.
                i = lwFormTag0.doEndTag();
                if (i == 5) {
                  return;
                }
              }
              finally
              {
                // Releasing in `finally` returns the form tag to the pool on an early return or an
                // exception as well.
                if (lwFormTag0 != null)
                {
                  lwFormTag0.release();
                  JspServletBase._jspReleaseTag(lwFormTag0);
                }
              }
              _jspDecode(112, 114, magicOut);
              // The body loop repeats the whole form, including getting a new form tag, as long as
              // `doAfterBody` returns 2.
              i = bodyTag0.doAfterBody();
            } while (i == 2);
          }
        }
        i = bodyTag0.doEndTag();
        if (i == 5) {
          return;
        }
      }
      finally
      {
        if (bodyTag0 != null)
        {
          bodyTag0.release();
          JspServletBase._jspReleaseTag(bodyTag0);
        }
      }
      // The closing range 114–116 is reached only when neither the form tag nor the body tag
      // returned 5.
      _jspDecode(114, 116, magicOut);
    }
    catch (Exception ex)
    {
      // Clearing the buffer drops output not yet flushed, so the error page does not follow a
      // half-written form. With a zero buffer size there is nothing to clear.
      if ((out != null) && (out.getBufferSize() != 0)) {
        out.clearBuffer();
      }
      if (_jspxPageContext != null) {
        // Handing the exception to the page context is possible only once the context exists. A
        // failure before that is wrapped in a `ServletException` instead.
        _jspxPageContext.handlePageException(ex);
      } else {
        throw new ServletException(ex);
      }
    }
    catch (Throwable th)
    {
      // This branch catches only non-`Exception` throwables, such as `Error`, because the earlier
      // catch takes every `Exception`.
      throw new ServletException(th);
    }
    finally
    {
      if (_jspxout != null) {
        // The flush runs on normal completion, on an early return and after an error, so buffered
        // output is sent in every case.
        _jspxout.flush();
      }
      // Both conditions are needed: the factory may be set while `getPageContext` failed, which
      // leaves no context to release.
      if ((factory != null) && (_jspxPageContext != null)) {
        factory.releasePageContext(_jspxPageContext);
      }
    }
  }
}
