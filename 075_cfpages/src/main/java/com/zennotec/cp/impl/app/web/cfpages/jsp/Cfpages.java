/*
 * Renders an HTML page. Fixed text segments from the Cfpages.res resource are written through
 * _jspDecode in ascending index ranges, and the text direction from LtrRtl is inserted among them.
 * A post form tag encloses a container and two buttons, and each tag instance is obtained from and
 * returned to JspServletBase around its start and end calls. If any tag's end call returns 5,
 * rendering of the rest of the page stops.
 */
package com.zennotec.cp.impl.app.web.cfpages.jsp;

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

import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWContainerTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Cfpages extends JspBestPerformanceBase {

    public Cfpages()
    {
        _jspSetResourceName("Cfpages.res");
    }

    /**
     * Renders one empty-bodied container tag with the given id under parent and returns its
     * doEndTag result; the tag is always released and returned to JspServletBase, even when a tag
     * call throws.
     */
    public static int _jspWflwContainer0 (
            String id,
            Object parent,
            PageContext pageContext
    ) throws JspException {
        LWContainerTag _jspContainer = (LWContainerTag) JspServletBase._jspGetTag (LWContainerTag.class, pageContext, parent);
        _jspContainer.setId(id);
        try {
            _jspContainer.doStartTag();
            return _jspContainer.doEndTag();
        }
        finally {
            if (_jspContainer != null) {
                _jspContainer.release();
                JspServletBase._jspReleaseTag (_jspContainer);
            }
        }
    }

    /**
     * Same pattern as the container helper, used for both buttons, which differ only in the id
     * passed.
     */
    public static int _jspWflwButton1 (
            String id,
            Object parent,
            PageContext pageContext
    ) throws JspException {
        LWButtonTag _jspButton = (LWButtonTag) JspServletBase._jspGetTag (LWButtonTag.class, pageContext, parent);
        _jspButton.setId(id);
        try {
            _jspButton.doStartTag();
            return _jspButton.doEndTag();
        }
        finally {
            if (_jspButton != null) {
                _jspButton.release();
                JspServletBase._jspReleaseTag (_jspButton);
            }
        }
    }

    public void _jspService (
            HttpServletRequest request,
            HttpServletResponse response
    ) throws IOException, ServletException {
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        PageContext _jspxPageContext = null;
        Object page = this;
        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html;charset=UTF-8");
            // Arguments ask for no error page URL, a session, the default buffer size (-1) and
            // automatic flushing.
            pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
            _jspxPageContext = pageContext;
            out = pageContext.getOut();
            // The cast requires the container's writer to be a JspMagicWriter, which _jspDecode
            // writes into.
            JspMagicWriter _jspWriter = (JspMagicWriter) out;

            _jspDecode(0, 2, _jspWriter);
            _jspDecode(2, 4, _jspWriter);
            _jspDecode(4, 10, _jspWriter);
            out.print(LtrRtl.getDirection());
            _jspDecode(10, 12, _jspWriter);
            LWFormTag _jspxWflwForm_0 = null;
            _jspxWflwForm_0 = (LWFormTag) JspServletBase._jspGetTag (LWFormTag.class, _jspxPageContext, null);

            _jspxWflwForm_0.setId("20103");

            _jspxWflwForm_0.setMethod("post");
            try {
                int _jspxEvalWflwForm_0 = _jspxWflwForm_0.doStartTag();
                // The body runs only for EVAL_BODY_INCLUDE; any other non-skip result skips
                // straight to doEndTag.
                if ((_jspxEvalWflwForm_0 != BodyTag.SKIP_BODY) && (_jspxEvalWflwForm_0 == BodyTag.EVAL_BODY_INCLUDE)) {
                    do {

                        _jspDecode(12, 14, _jspWriter);
                        // 5 is Tag.SKIP_PAGE; returning here still runs the finally blocks, which
                        // release the form, flush and free the page context.
                        if (_jspWflwContainer0("20100", _jspxWflwForm_0, _jspxPageContext) == 5) return;
                        _jspDecode(14, 24, _jspWriter);
                        if (_jspWflwButton1("20101", _jspxWflwForm_0, _jspxPageContext) == 5) return;
                        _jspDecode(24, 30, _jspWriter);
                        if (_jspWflwButton1("20102", _jspxWflwForm_0, _jspxPageContext) == 5) return;
                        _jspDecode(30, 32, _jspWriter);
                        // Repeats the form body while the form tag asks for EVAL_BODY_AGAIN.
                        int _jspEvalAfter = _jspxWflwForm_0.doAfterBody();
                        if (_jspEvalAfter != BodyTag.EVAL_BODY_AGAIN) break;
                    }
                    while (true);
                }
                if (_jspxWflwForm_0.doEndTag() == 5) return;
            }
            finally {
                if (_jspxWflwForm_0 != null) {
                    _jspxWflwForm_0.release();
                    JspServletBase._jspReleaseTag (_jspxWflwForm_0);
                }
            }
            _jspDecode(32, 34, _jspWriter);
        }
        catch (Exception ex) {
            // Discards buffered output so the page exception handler starts from an empty buffer.
            if (out != null && out.getBufferSize() != 0) out.clearBuffer();
            if (pageContext != null) {
                pageContext.handlePageException (ex);
            } else {
                throw new ServletException(ex);
            }
        }
        catch (Throwable t) {
            // Errors that are not Exceptions skip the buffer clearing and are wrapped directly.
            throw new ServletException(t);
        }
        finally {
            // Runs on success and on failure alike, flushing output and then returning the page
            // context to the factory.
            if (out != null) out.flush();
            if (_jspxFactory != null && pageContext != null) {
                _jspxFactory.releasePageContext (pageContext);
            }
        }
    }

}
