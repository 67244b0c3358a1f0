/*
 * Renders a login page: after the UTF-8 content type, the first _jspDecode ranges and the
 * LtrRtl.getDirection() value, it opens an LWFormTag with id 10000 and method post. Inside the
 * form it writes WLabelTag texts for the keys $login.headline, $login.username.headline and
 * $login.password.headline, then an LWButtonTag with CSS class loginButton, with _jspDecode ranges
 * between them. Each tag is obtained via _jspGetTag, configured, started, ended and released in a
 * finally, and a SKIP_PAGE result ends the request early.
 */
package com.zennotec.cp.impl.app.web.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import javax.servlet.ServletException;

import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Login extends com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase {

    public Login(){
        super._jspSetResourceName("Login.res");
    }

    

    /**
     * Same label lifecycle as in Content: the tag is released and handed back through
     * _jspReleaseTag whether doStartTag and doEndTag return or throw, and doEndTag's code is
     * passed up.
     */
    public static int _jspWfLabel0(java.lang.String restype, java.lang.String text, java.lang.Object parent, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
                WLabelTag _jspLabel = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
        _jspLabel.setRestype( restype );
        _jspLabel.setText( text );
try{
        _jspLabel.doStartTag();
        return _jspLabel.doEndTag();
    }finally{
        if( _jspLabel != null ){
            _jspLabel.release();
            JspServletBase._jspReleaseTag(_jspLabel);
        }
    }

    }

    /**
     * Button counterpart of the label helper: sets an id and CSS class on an LWButtonTag and
     * returns doEndTag's code so the caller can react to SKIP_PAGE.
     */
    public static int _jspWflwButton1(java.lang.String id, java.lang.String cssclass, java.lang.Object parent, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
                LWButtonTag _jspButton = (LWButtonTag) JspServletBase._jspGetTag(LWButtonTag.class, pageContext, parent);
        _jspButton.setId( id );
        _jspButton.setCssclass( cssclass );
try{
        _jspButton.doStartTag();
        return _jspButton.doEndTag();
    }finally{
        if( _jspButton != null ){
            _jspButton.release();
            JspServletBase._jspReleaseTag(_jspButton);
        }
    }

    }

    public void _jspService(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)  throws java.io.IOException, javax.servlet.ServletException {

    javax.servlet.jsp.JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    javax.servlet.jsp.JspWriter out = null;
    Object page = this;

    try {
        _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();
	    response.setContentType("text/html;charset=UTF-8");
        pageContext = _jspxFactory.getPageContext(this, request, response,
        		"", true, -1, true);
        
        out = pageContext.getOut();
        JspMagicWriter _jspWriter = (JspMagicWriter)out;
        
_jspDecode(0, 2, _jspWriter);        
_jspDecode(2, 4, _jspWriter);        
_jspDecode(4, 10, _jspWriter);        
        out.print( LtrRtl.getDirection());
        
_jspDecode(10, 32, _jspWriter);        
 // The form is the outermost tag (null parent), and its id and method are set before doStartTag,
 // so they are in place when the start tag runs.
 LWFormTag _jspxWflwForm_0 = null; _jspxWflwForm_0 = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, pageContext, null); _jspxWflwForm_0.setId( "10000" );   _jspxWflwForm_0.setMethod( "post" );
        try{
          int _jspxEvalWflwForm_0 = _jspxWflwForm_0.doStartTag(); 
          // The body is written only on EVAL_BODY_INCLUDE, and it repeats as long as doAfterBody
          // returns EVAL_BODY_AGAIN.
          if (_jspxEvalWflwForm_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY && _jspxEvalWflwForm_0 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          {
            do {	  
_jspDecode(32, 38, _jspWriter);            
  // Any child returning SKIP_PAGE ends _jspService here. The finally still releases the form tag,
  // and the range starting at 76 is not written.
  if(_jspWfLabel0( "webaccess" , "$login.headline" , _jspxWflwForm_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(38, 48, _jspWriter);            
  if(_jspWfLabel0( "webaccess" , "$login.username.headline" , _jspxWflwForm_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(48, 60, _jspWriter);            
  if(_jspWfLabel0( "webaccess" , "$login.password.headline" , _jspxWflwForm_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(60, 74, _jspWriter);            
  // The button follows the three labels and is the last tag inside the form.
  if(_jspWflwButton1( "10001" , "loginButton" , _jspxWflwForm_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(74, 76, _jspWriter);            
            }while (_jspxWflwForm_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
          }if (_jspxWflwForm_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
        }
        finally {
          if( _jspxWflwForm_0 != null ){
            _jspxWflwForm_0.release();
            JspServletBase._jspReleaseTag(_jspxWflwForm_0);
          }
        }
// Final range, written once after the form's doEndTag unless that returned SKIP_PAGE.
_jspDecode(76, 82, _jspWriter);        
        
    }
    catch (Exception ex) {

        // Clears unsent buffered output before handlePageException takes over, so a partial page
        // is not sent first.
        if (out != null && out.getBufferSize() != 0)
            out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(ex);
        else throw new ServletException(ex);

    }
    catch (Throwable th) {
        throw new ServletException(th);
    }
    finally {
        // Flush and page-context release run on every path, the early returns included.
        if (out != null)  out.flush();
        if (_jspxFactory != null && pageContext != null) _jspxFactory.releasePageContext(pageContext);
    }

}
}
