/*
 * Renders an HTML settings form by writing fixed index ranges through _jspDecode and mixing them
 * with label, combo box, check box, text field and button tags. A request enters _jspService,
 * which opens a PageContext, writes the leading ranges and the text direction, then nests one form
 * tag inside a body tag. Inside the form it calls the static helpers in page order, and each
 * helper drives a single tag from start to end. The helpers share only the PageContext and the
 * enclosing form tag, which is passed as parent. Every tag comes from JspServletBase and is handed
 * back to it in a finally block, so it is returned even when rendering stops early.
 */
package com.zennotec.cp.impl.app.web.tv.jsp;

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
import javax.servlet.jsp.tagext.BodyTag;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Tv extends JspBestPerformanceBase
{
  public Tv ()
  {
    // Set in the constructor so the resource name is in place before _jspService handles its first
    // request.
    _jspSetResourceName ("Tv.res");
  }

/**
 * Writes one label: gets a WLabelTag under parent, sets restype and text, runs the start and end
 * of the tag, and returns doEndTag's result so the caller can stop the page on SKIP_PAGE.
 */
public static int _jspWfLabel0 (String restype, String text, Object parent, PageContext pageContext) throws JspException
  {
    WLabelTag _jspLabel =  (WLabelTag) JspServletBase._jspGetTag (WLabelTag.class, pageContext, parent);
    _jspLabel.setRestype(restype);
    _jspLabel.setText(text);
    try
    {
      // The int from doStartTag is discarded, so no body is ever evaluated for this tag; only
      // doEndTag decides the return value.
      _jspLabel.doStartTag ();
      return _jspLabel.doEndTag();
    }
    finally
    {
      // The finally block runs both on success and when either tag call throws JspException, so
      // the tag is always released and then handed back to JspServletBase.
      if (_jspLabel != null)
      {
         _jspLabel.release();
        JspServletBase._jspReleaseTag(_jspLabel);
      }
    }
  }

/**
 * Same lifecycle as _jspWfLabel0, but for a WComboBoxTag configured by id and CSS class instead of
 * restype and text.
 */
public static int _jspWfCombobox1 (String id, String cssclass, Object parent, PageContext pageContext) throws JspException
  {
    WComboBoxTag _jspCombobox =  (WComboBoxTag) JspServletBase._jspGetTag (WComboBoxTag.class, pageContext, parent);
    _jspCombobox.setId(id);
    _jspCombobox.setCssclass(cssclass);
    try
    {
      _jspCombobox.doStartTag ();
      return _jspCombobox.doEndTag();
    }
    finally
    {
      if (_jspCombobox != null)
      {
        _jspCombobox.release();
        JspServletBase._jspReleaseTag(_jspCombobox);
      }
    }
  }

/**
 * Same lifecycle for a WCheckBoxTag; every call in _jspService passes an empty text and the class
 * "radio".
 */
public static int _jspWfCheckbox2 (String id, String text, String cssclass, Object parent, PageContext pageContext) throws JspException
  {
    WCheckBoxTag _jspCheckbox =  (WCheckBoxTag) JspServletBase._jspGetTag (WCheckBoxTag.class, pageContext, parent);
    _jspCheckbox.setId(id);
    _jspCheckbox.setText(text);
    _jspCheckbox.setCssclass(cssclass);
    try
    {
      _jspCheckbox.doStartTag ();
      return _jspCheckbox.doEndTag();
    }
    finally
    {
      if (_jspCheckbox != null)
      {
        _jspCheckbox.release();
        JspServletBase._jspReleaseTag(_jspCheckbox);
      }
    }
  }

/**
 * Same lifecycle for a WTextFieldTag; every caller passes the class "text".
 */
public static int _jspWfText3 (String id, String cssclass, Object parent, PageContext pageContext) throws JspException
  {
    WTextFieldTag _jspText =  (WTextFieldTag) JspServletBase._jspGetTag (WTextFieldTag.class, pageContext, parent);
    _jspText.setId(id);
    _jspText.setCssclass(cssclass);
    try
    {
      _jspText.doStartTag ();
      return _jspText.doEndTag();
    }
    finally
    {
      if (_jspText != null)
      {
        _jspText.release();
        JspServletBase._jspReleaseTag(_jspText);
      }
    }
  }

/**
 * Same lifecycle for an LWButtonTag, which is configured by id alone.
 */
public static int _jspWflwButton4 (String id, Object parent, PageContext pageContext) throws JspException
  {
    LWButtonTag _jspButton =  (LWButtonTag) JspServletBase._jspGetTag (LWButtonTag.class, pageContext, parent);
    _jspButton.setId(id);
    try
    {
      _jspButton.doStartTag ();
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

  public void _jspService (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;
    try
    {
      _jspxFactory = JspFactory.getDefaultFactory();
      // The content type is set before getPageContext obtains the writer, because the Servlet API
      // ignores a charset that is set after the writer exists.
      response.setContentType("text/html;charset=UTF-8");
      // The arguments are: no error page URL, a session required, the default buffer size (-1) and
      // autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
      out = pageContext.getOut();
      // The cast requires the factory's writer to be a JspMagicWriter; if it is not, the
      // ClassCastException goes to the Exception handler below.
      JspMagicWriter _jspWriter = (JspMagicWriter) out;
      // Each range starts where the previous one ended, and together they cover 0 to 174 in page
      // order, broken only by the direction and by the tag output.
      _jspDecode(0, 2, _jspWriter);
      _jspDecode(2, 4, _jspWriter);
      _jspDecode(4, 10, _jspWriter);
        // Prints the direction value between ranges 4–10 and 10–12, so it is written into the text
        // around it.
        out.print (LtrRtl.getDirection());
      _jspDecode(10, 12, _jspWriter);
      WBodyTag _jspxWfBody_0 = null;
      // The body tag is outermost, so its parent is null; it then becomes the parent of the form
      // tag.
      _jspxWfBody_0 = (WBodyTag) JspServletBase._jspGetTag (WBodyTag.class, pageContext, null);
      try
      {
        int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
        // Together the two tests reduce to "equals EVAL_BODY_INCLUDE", so any other result,
        // EVAL_BODY_BUFFERED included, skips to doEndTag.
        if (_jspxEvalWfBody_0 != BodyTag.SKIP_BODY && _jspxEvalWfBody_0 == BodyTag.EVAL_BODY_INCLUDE)
        {
          do
          {
            _jspDecode(12, 14, _jspWriter);
            LWFormTag _jspxWflwForm_1 = null;
            _jspxWflwForm_1 = (LWFormTag) JspServletBase._jspGetTag (LWFormTag.class, pageContext, _jspxWfBody_0);
            // The form id is a fixed string; controls get their own fixed ids, for example combo
            // box "55001" after the "$out_dev" label.
            _jspxWflwForm_1.setId("55099");
            try
            {
              int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();
              if (_jspxEvalWflwForm_1 != BodyTag.SKIP_BODY && _jspxEvalWflwForm_1 == BodyTag.EVAL_BODY_INCLUDE)
              {
                do
                {
                  _jspDecode(14, 20, _jspWriter);
                  // Each control follows its label. A SKIP_PAGE result returns at once, but the
                  // enclosing finally blocks still release the form and body tags and release the
                  // page context.
                  if (_jspWfLabel0("tv", "$out_dev", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(20, 22, _jspWriter);
                  if (_jspWfCombobox1("55001", "select", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(22, 28, _jspWriter);
                  if (_jspWfLabel0("tv", "$reconnect_intvl_checkbox", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(28, 34, _jspWriter);
                  // The check box helper takes id, text and class in that order, so here "55005"
                  // is the id, "" the text and "radio" the class.
                  if (_jspWfCheckbox2("55005", "", "radio", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(34, 40, _jspWriter);
                  if (_jspWfLabel0("tv", "$reconnect_intvl", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(40, 42, _jspWriter);
                  if (_jspWfText3("55006", "text", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(42, 48, _jspWriter);
                  if (_jspWfLabel0("tv", "$default_vol", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(48, 50, _jspWriter);
                  if (_jspWfText3("55007", "text", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(50, 56, _jspWriter);
                  if (_jspWfLabel0("tv", "$user_level_label", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(56, 58, _jspWriter);
                  if (_jspWfCombobox1("55008", "select", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(58, 64, _jspWriter);
                  if (_jspWfLabel0("webaccess", "$activate_pin_on_top_label", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(64, 70, _jspWriter);
                  if (_jspWfCheckbox2("55095", "", "radio", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(70, 76, _jspWriter);
                  if (_jspWfLabel0("webaccess", "$activate_screen_saver", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(76, 82, _jspWriter);
                  if (_jspWfCheckbox2("55096", "", "radio", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(82, 86, _jspWriter);
                  if (_jspWfLabel0("tv", "$station_list_label", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(86, 92, _jspWriter);
                  if (_jspWfCombobox1("55040", "select", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(92, 104, _jspWriter);
                  // Buttons take only an id; "55021" and "55022" are written with ranges 92–104
                  // and 104–116 before and after them.
                  if (_jspWflwButton4("55021", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(104, 116, _jspWriter);
                  if (_jspWflwButton4("55022", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(116, 126, _jspWriter);
                  if (_jspWfLabel0("tv", "$name", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(126, 128, _jspWriter);
                  if (_jspWfText3("55023", "text", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(128, 136, _jspWriter);
                  if (_jspWfLabel0("tv", "$url", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(136, 138, _jspWriter);
                  if (_jspWfText3("55024", "text", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(138, 162, _jspWriter);
                  if (_jspWflwButton4("55097", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(162, 168, _jspWriter);
                  if (_jspWflwButton4("55098", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) return;
                  _jspDecode(168, 170, _jspWriter);
                 // The form body repeats from range 14 onward only while doAfterBody returns
                 // EVAL_BODY_AGAIN; any other value leaves the loop.
                 int evalDoAfterBody_1 = _jspxWflwForm_1.doAfterBody();
                  if (evalDoAfterBody_1 != BodyTag.EVAL_BODY_AGAIN)
                    break;
                }
                while (true);
              }
              // The form's doEndTag runs after its body loop, or directly when the body was
              // skipped; SKIP_PAGE ends the request here.
              if (_jspxWflwForm_1.doEndTag() == BodyTag.SKIP_PAGE) return;
            }
            finally
            {
              if (_jspxWflwForm_1 != null)
              {
                _jspxWflwForm_1.release();
                JspServletBase._jspReleaseTag(_jspxWflwForm_1);
              }
            }
            _jspDecode(170, 172, _jspWriter);
           int evalDoAfterBody = _jspxWfBody_0.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          }
          while (true);
        }
        // The body tag ends after the form is released and range 170–172 is written, so closing
        // output follows the form's.
        if (_jspxWfBody_0.doEndTag() == BodyTag.SKIP_PAGE) return;
      }
      finally
      {
        if (_jspxWfBody_0 != null)
        {
          _jspxWfBody_0.release();
          JspServletBase._jspReleaseTag(_jspxWfBody_0);
        }
      }
      // This last range is written only if no tag returned SKIP_PAGE, because those paths return
      // before reaching it.
      _jspDecode(172, 174, _jspWriter);
    }
    catch (Exception ex)
    {
      // Buffered output is cleared first so that handlePageException starts from an empty buffer.
      if ((out != null) && (out.getBufferSize () != 0))
      {
         out.clearBuffer();
      }
      if (pageContext != null)
      {
        // With a PageContext, the exception is handed to the container's page error handling;
        // before the context exists, it is wrapped in a ServletException instead.
        pageContext.handlePageException(ex);
      }
      else
      {
        throw new ServletException(ex);
      }
    }
    catch (Throwable th)
    {
      // Errors and other non-Exception throwables are wrapped in a ServletException without
      // clearing the buffer.
      throw new ServletException(th);
    }
    finally
    {
      // Runs on every path, early SKIP_PAGE returns included, so buffered output is flushed before
      // the context is released.
      if (out != null)
        out.flush();
      if (_jspxFactory != null && pageContext != null) _jspxFactory.releasePageContext(pageContext);
    }
  }

}
