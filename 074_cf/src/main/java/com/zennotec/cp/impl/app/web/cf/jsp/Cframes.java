/*
 * Renders an HTML page by passing consecutive index ranges (0 to 2, 2 to 4, up to 34) to
 * _jspDecode with the page writer, printing the text direction from LtrRtl, and building a post
 * form with id 10103. The form holds one container (10100) and two buttons (10101, 10102). Each
 * tag is fetched from JspServletBase._jspGetTag with its parent, run through its start and end
 * calls, then released in a finally block. A SKIP_PAGE result from any tag ends the page early.
 * Failures clear buffered output and go to the page context.
 */
package com.zennotec.cp.impl.app.web.cf.jsp;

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
import javax.servlet.jsp.tagext.TagSupport;

import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WFormTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWContainerTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Cframes extends JspBestPerformanceBase {

  /**
   * Sets the resource name once per instance, before any request reaches _jspService.
   */
  public Cframes() {
    _jspSetResourceName("Cframes.res");
  }
  
  /**
   * Returns the doEndTag result so the caller can test for SKIP_PAGE. The finally block releases
   * the tag even when a tag call throws.
   */
  public static int _jspWflwContainer0(String id, Object parent, PageContext pageContext)
    throws JspException 
    
  {
    LWContainerTag _jspContainer = (LWContainerTag)JspServletBase._jspGetTag(LWContainerTag.class, pageContext, parent);
    ((WComponentTag)_jspContainer).setId(id);
    try {
      _jspContainer.doStartTag();
      return ((WComponentTag)_jspContainer).doEndTag();
    }
    finally {
        if (_jspContainer != null) {
          _jspContainer.release();
          JspServletBase._jspReleaseTag(_jspContainer);
        }
    }
  }
  
  /**
   * Used for both buttons. The doStartTag result is ignored, so the button has no body to
   * evaluate.
   */
  public static int _jspWflwButton1(String id, Object parent, PageContext pageContext)
    throws JspException 
    
  {
    LWButtonTag _jspButton = (LWButtonTag)JspServletBase._jspGetTag(LWButtonTag.class, pageContext, parent);
    ((WComponentTag)_jspButton).setId(id);
    try {
      ((WLabelTag)_jspButton).doStartTag();
      return ((WLabelTag)_jspButton).doEndTag();
    }
    finally {
        if (_jspButton != null) {
          _jspButton.release();
          JspServletBase._jspReleaseTag(_jspButton);
        }
    }
  }
  
  
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    Object page = (Object) this;
    
    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=UTF-8");
      
      // A buffer size of -1 requests the default buffer, with autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
      out = pageContext.getOut();
      // If the writer is not a JspMagicWriter, the ClassCastException reaches handlePageException
      // below.
      JspMagicWriter _jspWriter = (JspMagicWriter) (Object) out;

      _jspDecode(0, 2, _jspWriter);
      _jspDecode(2, 4, _jspWriter);
      
  _jspDecode(4, 10, _jspWriter);
  out.print(LtrRtl.getDirection());
  _jspDecode(10, 12, _jspWriter);

  	LWFormTag _jspxWflwForm_0 = null;

  _jspxWflwForm_0 = (LWFormTag)JspServletBase._jspGetTag(LWFormTag.class, pageContext, null);
  ((WComponentTag)_jspxWflwForm_0).setId("10103");
  ((WFormTag)_jspxWflwForm_0).setMethod("post");
  
  try {
    int _jspxEvalWflwForm_0 = ((WFormTag)_jspxWflwForm_0).doStartTag();
    // The body runs only for EVAL_BODY_INCLUDE. The SKIP_BODY test is already implied by that
    // check.
    if (_jspxEvalWflwForm_0 != TagSupport.SKIP_BODY && _jspxEvalWflwForm_0 == TagSupport.EVAL_BODY_INCLUDE) {
      do {
        
        _jspDecode(12, 14, _jspWriter);

  // Returning here skips the form's doEndTag, but both finally blocks still run: the form is
  // released and the output is flushed.
  if (_jspWflwContainer0("10100", _jspxWflwForm_0, pageContext) == TagSupport.SKIP_PAGE) return;
  
        
        _jspDecode(14, 24, _jspWriter);

  if (_jspWflwButton1("10101", _jspxWflwForm_0, pageContext) == TagSupport.SKIP_PAGE) return;
  
        
        _jspDecode(24, 30, _jspWriter);

  if (_jspWflwButton1("10102", _jspxWflwForm_0, pageContext) == TagSupport.SKIP_PAGE) return;
  
        
        _jspDecode(30, 32, _jspWriter);

        // The form body repeats only while doAfterBody returns EVAL_BODY_AGAIN.
        int evalDoAfterBody = ((TagSupport)_jspxWflwForm_0).doAfterBody();
        if (evalDoAfterBody != TagSupport.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (((WFormTag)_jspxWflwForm_0).doEndTag() == TagSupport.SKIP_PAGE)
  	return;
  } finally {
    if (_jspxWflwForm_0 != null) {_jspxWflwForm_0.release();JspServletBase._jspReleaseTag(_jspxWflwForm_0);}
  }
  
  _jspDecode(32, 34, _jspWriter);
      
      } catch (Exception ex) {
        // Discards partly written output so the error handling does not append to it.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null)
          pageContext.handlePageException(ex);
        else
          throw new ServletException(ex);
        }
        catch(Throwable th){
          // Non-Exception throwables are wrapped so that only ServletException or IOException
          // leave the method.
          throw new ServletException(th);
        }finally {
      if (out != null) 
        out.flush();
      // The page context is released only after the output is flushed.
      if (_jspxFactory != null && pageContext != null)
        _jspxFactory.releasePageContext(pageContext);
    }
  }

}
