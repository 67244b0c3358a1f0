/*
 * Renders one HTML page per request. _jspService sets a UTF-8 HTML content type and writes
 * consecutive _jspDecode ranges, with LtrRtl.getDirection() printed after the third range. It then
 * opens a WBodyTag holding four alike groups, each a WLabelTag, a WComboBoxTag with CSS class
 * settingsSelectBox and a WLinkTag, with more ranges between them. The three static helpers share
 * one lifecycle: get a tag with JspServletBase._jspGetTag, set its attributes, run doStartTag and
 * doEndTag, then release it, passing doEndTag's code up.
 */
package com.zennotec.cp.impl.app.web.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import javax.servlet.ServletException;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WLinkTag;

public class Content extends com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase {

    /**
     * Sets the resource name on the base class at construction, so it is in place before any call
     * to _jspService.
     */
    public Content(){
        super._jspSetResourceName("Content.res");
    }

    

    /**
     * Renders one WLabelTag under the given parent and returns its doEndTag code. The finally
     * block runs release and _jspReleaseTag whether doStartTag and doEndTag return or throw.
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
     * Same lifecycle as _jspWfLabel0, but sets an id and a CSS class on a WComboBoxTag.
     */
    public static int _jspWfCombobox1(java.lang.String id, java.lang.String cssclass, java.lang.Object parent, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
                WComboBoxTag _jspCombobox = (WComboBoxTag) JspServletBase._jspGetTag(WComboBoxTag.class, pageContext, parent);
        _jspCombobox.setId( id );
        _jspCombobox.setCssclass( cssclass );
try{
        _jspCombobox.doStartTag();
        return _jspCombobox.doEndTag();
    }finally{
        if( _jspCombobox != null ){
            _jspCombobox.release();
            JspServletBase._jspReleaseTag(_jspCombobox);
        }
    }

    }

    /**
     * Same lifecycle again, for a WLinkTag that takes only an id.
     */
    public static int _jspWfLink2(java.lang.String id, java.lang.Object parent, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException {
                WLinkTag _jspLink = (WLinkTag) JspServletBase._jspGetTag(WLinkTag.class, pageContext, parent);
        _jspLink.setId( id );
try{
        _jspLink.doStartTag();
        return _jspLink.doEndTag();
    }finally{
        if( _jspLink != null ){
            _jspLink.release();
            JspServletBase._jspReleaseTag(_jspLink);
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
        // Asks for a page context with a session, the default buffer size (-1) and auto-flush on.
        pageContext = _jspxFactory.getPageContext(this, request, response,
        		"", true, -1, true);
        
        out = pageContext.getOut();
        JspMagicWriter _jspWriter = (JspMagicWriter)out;
        
// Each _jspDecode range starts where the previous one ended, from 0 up to 184 at the end. The
// calls must therefore stay in this order relative to the tag output between them.
_jspDecode(0, 2, _jspWriter);        
_jspDecode(2, 4, _jspWriter);        
_jspDecode(4, 10, _jspWriter);        
        out.print( LtrRtl.getDirection());
        
_jspDecode(10, 12, _jspWriter);        
 // The body tag has a null parent, making it the outermost tag, and every helper call below gets
 // it as parent.
 WBodyTag _jspxWfBody_0 = null; _jspxWfBody_0 = (WBodyTag) JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);
        try{
          int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag(); 
          // Only EVAL_BODY_INCLUDE enters the body; SKIP_BODY or any other code goes straight to
          // doEndTag.
          if (_jspxEvalWfBody_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY && _jspxEvalWfBody_0 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          {
            do {	  
_jspDecode(12, 22, _jspWriter);            
  // A SKIP_PAGE from any child tag returns at once, and no later ranges are written. The finally
  // below still releases the body tag, and the outer finally flushes and releases the page
  // context.
  if(_jspWfLabel0( "webaccess" , "$box.group.settings.title" , _jspxWfBody_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(22, 28, _jspWriter);            
  // The four groups differ only in label text and in the combobox and link ids, which go up by one
  // per group.
  if(_jspWfCombobox1( "10015" , "settingsSelectBox" , _jspxWfBody_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(28, 30, _jspWriter);            
  if(_jspWfLink2( "10019" , _jspxWfBody_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(30, 54, _jspWriter);            
  if(_jspWfLabel0( "webaccess" , "$box.group.applications.title" , _jspxWfBody_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(54, 62, _jspWriter);            
  if(_jspWfCombobox1( "10016" , "settingsSelectBox" , _jspxWfBody_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(62, 64, _jspWriter);            
  if(_jspWfLink2( "10020" , _jspxWfBody_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(64, 102, _jspWriter);            
  if(_jspWfLabel0( "webaccess" , "$box.group.cframe.title" , _jspxWfBody_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(102, 110, _jspWriter);            
  if(_jspWfCombobox1( "10017" , "settingsSelectBox" , _jspxWfBody_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(110, 112, _jspWriter);            
  if(_jspWfLink2( "10021" , _jspxWfBody_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(112, 150, _jspWriter);            
  if(_jspWfLabel0( "webaccess" , "$box.group.pages.title" , _jspxWfBody_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(150, 158, _jspWriter);            
  if(_jspWfCombobox1( "10018" , "settingsSelectBox" , _jspxWfBody_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
_jspDecode(158, 160, _jspWriter);            
  if(_jspWfLink2( "10022" , _jspxWfBody_0, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
// After this last range, doAfterBody decides: EVAL_BODY_AGAIN writes the whole body, all four
// groups, again.
_jspDecode(160, 182, _jspWriter);            
            }while (_jspxWfBody_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
          }if (_jspxWfBody_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
            
        }
        finally {
          if( _jspxWfBody_0 != null ){
            _jspxWfBody_0.release();
            JspServletBase._jspReleaseTag(_jspxWfBody_0);
          }
        }
// Reached only when neither the body tag nor any child returned SKIP_PAGE.
_jspDecode(182, 184, _jspWriter);        
        
    }
    catch (Exception ex) {

        // Drops unsent buffered output before handlePageException takes over; with a zero buffer
        // there is nothing to clear.
        if (out != null && out.getBufferSize() != 0)
            out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(ex);
        else throw new ServletException(ex);

    }
    catch (Throwable th) {
        throw new ServletException(th);
    }
    finally {
        // Runs on every path, including the early SKIP_PAGE returns, so output is flushed and the
        // page context is handed back to the factory.
        if (out != null)  out.flush();
        if (_jspxFactory != null && pageContext != null) _jspxFactory.releasePageContext(pageContext);
    }

}
}
