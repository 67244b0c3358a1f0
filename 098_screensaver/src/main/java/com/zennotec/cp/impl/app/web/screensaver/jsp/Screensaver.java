/*
 * Renders an HTML settings form in UTF-8, with labels keyed like $timeout_start and $clock_type.
 * _jspService writes fixed segments through the base class's _jspDecode and places between them a
 * direction value and nested custom tags: a body tag holding a form tag, which holds twelve
 * label-and-control pairs and two buttons. Each static _jspWf helper takes a tag from
 * JspServletBase._jspGetTag under a given parent, sets its attributes, runs its start and end, and
 * hands it to _jspReleaseTag in a finally block. A SKIP_PAGE from any end tag stops the page at
 * once, while finally blocks still release the tags and the page context.
 */
package com.zennotec.cp.impl.app.web.screensaver.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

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
 * Requests go through _jspService; the class has no fields of its own, so per-request state lives
 * in locals and the page context.
 */
public class Screensaver extends JspBestPerformanceBase
{
  public Screensaver()
  {
    // The resource name is set once at construction, before any request reaches _jspService and
    // its _jspDecode calls.
    super._jspSetResourceName("Screensaver.res");
  }

  /**
   * Emits one label under the given parent tag. The label gets no body: the doStartTag result is
   * ignored, and the caller receives doEndTag's result, which it checks for SKIP_PAGE. Once the
   * try block is entered, the finally block releases the tag whether doEndTag returns or throws.
   */
  public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext) throws JspException
  {
    WLabelTag _jspLabel = (WLabelTag)JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
    _jspLabel.setRestype(restype);
    _jspLabel.setText(text);

    try
    {
      _jspLabel.doStartTag();
      return _jspLabel.doEndTag();
    }
    finally
    {
      // release() runs before _jspReleaseTag, the same order every helper and _jspService use.
      if (_jspLabel != null)
      {
        _jspLabel.release();
        JspServletBase._jspReleaseTag(_jspLabel);
      }
    }

  }

  /**
   * Same start, end and release sequence as _jspWfLabel0, for a combo box set by id and cssclass;
   * the page calls it for seven controls, all with class "select".
   */
  public static int _jspWfCombobox1(String id, String cssclass, Object parent, PageContext pageContext) throws JspException
  {
    WComboBoxTag _jspCombobox = (WComboBoxTag)JspServletBase._jspGetTag(WComboBoxTag.class, pageContext, parent);
    _jspCombobox.setId(id);
    _jspCombobox.setCssclass(cssclass);

    try
    {
      _jspCombobox.doStartTag();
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
   * Check box variant; the page passes empty text and class "radio" for both of its check boxes,
   * 12303 and 12311.
   */
  public static int _jspWfCheckbox2(String id, String text, String cssclass, Object parent, PageContext pageContext) throws JspException
  {
    WCheckBoxTag _jspCheckbox = (WCheckBoxTag)JspServletBase._jspGetTag(WCheckBoxTag.class, pageContext, parent);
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
      if (_jspCheckbox != null)
      {
        _jspCheckbox.release();
        JspServletBase._jspReleaseTag(_jspCheckbox);
      }
    }
    
  }

  /**
   * Text field variant, used for three controls, 12305, 12306 and 12308, all with class "text".
   */
  public static int _jspWfText3(String id, String cssclass, Object parent, PageContext pageContext) throws JspException
  {
    WTextFieldTag _jspText = (WTextFieldTag)JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parent);
    _jspText.setId(id);
    _jspText.setCssclass(cssclass);

    try
    {
      _jspText.doStartTag();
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
   * Button variant taking only an id; the form ends with two of these, 12397 then 12398.
   */
  public static int _jspWflwButton4(String id, Object parent, PageContext pageContext) throws JspException
  {
    LWButtonTag _jspButton = (LWButtonTag)JspServletBase._jspGetTag(LWButtonTag.class, pageContext, parent);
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
   * Builds the whole response for one request. The order matters: content type first, then page
   * context and writer, then the body and form tags in document order, each closed by its own
   * doEndTag before its enclosing tag's doAfterBody runs.
   */
  public void _jspService(final HttpServletRequest request, final HttpServletResponse response) throws java.io.IOException, ServletException
  {
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;

    try
    {
      _jspxFactory = JspFactory.getDefaultFactory();
      // The content type and charset are set before the page context obtains the writer, since a
      // servlet response's charset must be fixed before its writer is taken.
      response.setContentType("text/html;charset=UTF-8");
      // Standard JspFactory arguments: no error page URL, a session is needed, buffer size -1 asks
      // for the default buffer, and autoflush is on.
      pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
      
      out = pageContext.getOut();
      // All fixed output goes through this cast writer; if the factory returns another JspWriter
      // type, the cast throws and the catch block below handles it.
      JspMagicWriter _jspWriter = (JspMagicWriter)out;

      // Each _jspDecode range starts where the previous one ended, so the pairs run from 0 to 156
      // without gaps, and every dynamic piece of output sits at a boundary between two ranges.
      super._jspDecode(0,2,_jspWriter);
      super._jspDecode(2,4,_jspWriter);
      super._jspDecode(4,10,_jspWriter);
      // The only direct out.print on the page; everything else comes from decoded segments or
      // tags.
      out.print(LtrRtl.getDirection());
      super._jspDecode(10,12,_jspWriter);
      WBodyTag _jspxWfBody_0 = null;
      // The body tag has a null parent, making it the root of the tag tree; the form below names
      // it as parent, and every field names the form.
      _jspxWfBody_0 = (WBodyTag)JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);

      try 
      {
        int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();

        // The body runs only when doStartTag returns EVAL_BODY_INCLUDE; SKIP_BODY or any other
        // value goes straight to doEndTag at the end of this try.
        if ((_jspxEvalWfBody_0 != Tag.SKIP_BODY) && (_jspxEvalWfBody_0 == Tag.EVAL_BODY_INCLUDE))
        {
          do
          {
            super._jspDecode(12,14,_jspWriter);
            LWFormTag _jspxWflwForm_1 = null;
            // The form tag is obtained inside the body loop, so each repeated body pass gets its
            // own form tag and releases it in its own finally block.
            _jspxWflwForm_1 = (LWFormTag)JspServletBase._jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0);
            _jspxWflwForm_1.setId("12399");

            try 
            {
              int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();

              if ((_jspxEvalWflwForm_1 != Tag.SKIP_BODY) && (_jspxEvalWflwForm_1 == Tag.EVAL_BODY_INCLUDE))
              {
                do
                {
                  super._jspDecode(14,20,_jspWriter);
                  // Each field is a label followed by its control, with fixed segments between
                  // them. One int variable is reused for every helper result, and each result is
                  // checked at once, so a SKIP_PAGE stops output before the next segment is
                  // written.
                  int _jspxRecvWfLabel0 = _jspWfLabel0("screensaver", "$timeout_start", _jspxWflwForm_1, pageContext);
                  // Returning here still runs the enclosing finally blocks, which release the form
                  // and body tags, then flush the writer and release the page context.
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(20,22,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfCombobox1("12301", "select", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(22,28,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfLabel0("screensaver", "$timeout_display_off", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(28,30,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfCombobox1("12302", "select", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(30,36,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfLabel0("screensaver", "$show_statusbar", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(36,42,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfCheckbox2("12303", "", "radio", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(42,48,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfLabel0("screensaver", "$type", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(48,50,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfCombobox1("12304", "select", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(50,58,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfLabel0("screensaver", "$image", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(58,60,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfText3("12305", "text", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(60,68,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfLabel0("screensaver", "$dia_path", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(68,70,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfText3("12306", "text", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(70,76,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfLabel0("screensaver", "$dia_trans_efect", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(76,78,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfCombobox1("12307", "select", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(78,84,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfLabel0("screensaver", "$dia_interval", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(84,86,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfText3("12308", "text", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(86,92,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfLabel0("screensaver", "$dia_random", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(92,94,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfCombobox1("12309", "select", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(94,100,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfLabel0("screensaver", "$clock_type", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(100,102,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfCombobox1("12310", "select", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(102,108,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfLabel0("screensaver", "$clockshow_secs", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(108,114,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfCheckbox2("12311", "", "radio", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(114,120,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfLabel0("screensaver", "$user_level_label", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(120,122,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWfCombobox1("12312", "select", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(122,144,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWflwButton4("12397", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(144,150,_jspWriter);
                  _jspxRecvWfLabel0 = _jspWflwButton4("12398", _jspxWflwForm_1, pageContext);
                  if (_jspxRecvWfLabel0 == Tag.SKIP_PAGE)
                    return ;
                  super._jspDecode(150,152,_jspWriter);
                  // After the last button the form decides whether to repeat: EVAL_BODY_AGAIN
                  // writes segments 14 to 152 and all fields again; any other value leaves the
                  // loop.
                  int eval1 = ((javax.servlet.jsp.tagext.TagSupport)_jspxWflwForm_1).doAfterBody();
                  
                  if (eval1 != IterationTag.EVAL_BODY_AGAIN)
                    break;
                } while (true);
              }

              // The form's end tag runs whether or not its body was shown; SKIP_PAGE returns
              // without writing segment 152 to 154 or anything after it.
              if (_jspxWflwForm_1.doEndTag() == Tag.SKIP_PAGE)
                return ;
            }
            finally
            {
              // Runs on normal exit, early return and exceptions, so the form tag is released even
              // when a helper throws JspException.
              if (_jspxWflwForm_1 != null)
              {
                _jspxWflwForm_1.release();
                JspServletBase._jspReleaseTag(_jspxWflwForm_1);
              }
              
            }
            super._jspDecode(152,154,_jspWriter);
            // Same repeat rule one level up: EVAL_BODY_AGAIN from the body tag writes segment 12
            // to 14 again and obtains a new form.
            int eval = _jspxWfBody_0.doAfterBody();
            
            if (eval != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }

        // SKIP_PAGE from the body's end tag skips the closing segment 154 to 156.
        if (_jspxWfBody_0.doEndTag() == Tag.SKIP_PAGE)
          return ;
      }
      finally
      {
        if (_jspxWfBody_0 != null)
        {
          _jspxWfBody_0.release();
          JspServletBase._jspReleaseTag(_jspxWfBody_0);
        }
        
      }
      super._jspDecode(154,156,_jspWriter);
    }
    catch (Exception ex)
    {
      // Output still in the buffer is discarded before the error is handled; with an unbuffered
      // writer, size 0, there is nothing to clear.
      if ((out != null) && (out.getBufferSize() != 0))
        out.clearBuffer();

      // With a page context the exception goes to handlePageException; if it arose before the page
      // context existed, for example inside getPageContext, it is wrapped in a ServletException
      // instead.
      if (pageContext != null) pageContext.handlePageException(ex); else throw new ServletException(ex);

    }
    catch (Throwable th)
    {
      // Errors and other non-Exception throwables skip buffer clearing and are rethrown wrapped in
      // a ServletException.
      throw new ServletException(th);
    }
    finally
    {
      // Flushes what remains, even after an exception was handled, and before the page context is
      // released.
      if (out != null) out.flush();

      // The page context goes back to the factory that created it on every path, including early
      // returns for SKIP_PAGE.
      if ((_jspxFactory != null) && 
        (pageContext != null)) _jspxFactory.releasePageContext(pageContext);
    }

  }
}
