/*
 * Renders a page with no custom tags. It sets a UTF-8 HTML content type and writes _jspDecode
 * ranges 0–6 and 6–44, printing LtrRtl.getDirection() between them. Errors, flushing and
 * page-context release work as in the other pages.
 */
package com.zennotec.cp.impl.app.web.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;

import javax.servlet.ServletException;

public class Frameset extends com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase {

    public Frameset(){
        super._jspSetResourceName("Frameset.res");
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
        
// The two ranges meet at 6, so the direction value lands exactly between them.
_jspDecode(0, 6, _jspWriter);        
        out.print( LtrRtl.getDirection());
        
_jspDecode(6, 44, _jspWriter);        
        
    }
    catch (Exception ex) {

        // Buffered output is dropped before the page context handles the exception; when no page
        // context was obtained, the exception is wrapped instead.
        if (out != null && out.getBufferSize() != 0)
            out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(ex);
        else throw new ServletException(ex);

    }
    catch (Throwable th) {
        throw new ServletException(th);
    }
    finally {
        if (out != null)  out.flush();
        if (_jspxFactory != null && pageContext != null) _jspxFactory.releasePageContext(pageContext);
    }

}
    
}
