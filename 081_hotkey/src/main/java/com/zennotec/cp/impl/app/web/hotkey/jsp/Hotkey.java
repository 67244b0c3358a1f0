/*
 * Renders the hotkey page in response to a request. It interleaves _jspDecode calls over
 * consecutive index ranges 0 to 94 with the text direction and a body tag. Inside the body sits
 * form 14499, holding six label and text-field pairs with ids 14401 to 14412 and buttons 14497 and
 * 14498. Each static helper obtains a tag through _jspGetTag, sets its attributes, runs doStartTag
 * and doEndTag and releases the tag in a finally block. A SKIP_PAGE result from any tag ends the
 * rendering at once.
 */
package com.zennotec.cp.impl.app.web.hotkey.jsp;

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

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WFormTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Hotkey extends JspBestPerformanceBase {

    {
        // Runs as an instance initializer, so the resource name is set when the page object is
        // built, before any request is served.
        _jspSetResourceName("Hotkey.res");
    }

    /**
     * Returns the label's doEndTag result so the caller can stop the page on SKIP_PAGE. The
     * finally block releases the tag and hands it back through _jspReleaseTag even when a tag
     * method throws.
     */
    public static int _jspWfLabel0(String _jsp_prefix_id_, String _jsp_prefix_restype_, String _jsp_prefix_text_, Object _jsp_parent_, PageContext _jspx_page_context)
        throws JspException {
        WLabelTag labelTag = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, _jspx_page_context, _jsp_parent_);
        ((WComponentTag)labelTag).setId(_jsp_prefix_id_);
        ((WComponentTag)labelTag).setRestype(_jsp_prefix_restype_);
        labelTag.setText(_jsp_prefix_text_);
        try {
            labelTag.doStartTag();
            return labelTag.doEndTag();
        } finally {
            // Guards the release in case the tag reference is null.
            if(labelTag != null) {
                labelTag.release();
                JspServletBase._jspReleaseTag(labelTag);
            }
        }
    }
    /**
     * Follows the same pattern as the label helper, with an id and a CSS class. Only the doEndTag
     * result is returned, and the doStartTag result is ignored.
     */
    public static int _jspWfText1(String _jsp_prefix_id_, String _jsp_prefix_cssclass_, Object _jsp_parent_, PageContext _jspx_page_context)
        throws JspException {
        WTextFieldTag textTag = (WTextFieldTag) JspServletBase._jspGetTag(WTextFieldTag.class, _jspx_page_context, _jsp_parent_);
        ((WComponentTag)textTag).setId(_jsp_prefix_id_);
        ((WComponentTag)textTag).setCssclass(_jsp_prefix_cssclass_);
        try {
            textTag.doStartTag();
            return ((WComponentTag)textTag).doEndTag();
        } finally {
            if(textTag != null) {
                textTag.release();
                JspServletBase._jspReleaseTag(textTag);
            }
        }
    }
    /**
     * Buttons take only an id; the tag is driven through its WLabelTag start and end methods.
     */
    public static int _jspWflwButton2(String _jsp_prefix_id_, Object _jsp_parent_, PageContext _jspx_page_context)
        throws JspException {
        LWButtonTag buttonTag = (LWButtonTag) JspServletBase._jspGetTag(LWButtonTag.class, _jspx_page_context, _jsp_parent_);
        ((WComponentTag)buttonTag).setId(_jsp_prefix_id_);
        try {
            ((WLabelTag)buttonTag).doStartTag();
            return ((WLabelTag)buttonTag).doEndTag();
        } finally {
            if(buttonTag != null) {
                buttonTag.release();
                JspServletBase._jspReleaseTag(buttonTag);
            }
        }
    }
    /**
     * Request flow: obtain the page context and writer, write the segments and tags in order, then
     * always flush the output and release the page context.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        Object page = this;

        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // The content type is set before the page context and its writer are obtained, so the
            // output is encoded as UTF-8.
            response.setContentType("text/html;charset=UTF-8");
            // Arguments: no error page URL, a session is required, -1 selects the default buffer
            // size, and autoflush is on.
            pageContext = _jspxFactory.getPageContext(this, request, response,
                        "", true, -1, true);
            out = pageContext.getOut();
            // Segment output needs the writer as a JspMagicWriter. If the cast fails, the
            // exception goes to the catch block below.
            JspMagicWriter _jspWriter = (JspMagicWriter) (Object) out;

            _jspDecode(0, 2, _jspWriter);
            _jspDecode(2, 4, _jspWriter);
            _jspDecode(4, 10, _jspWriter);
            // The text direction is written between two segments.
            out.print(LtrRtl.getDirection());
            _jspDecode(10, 12, _jspWriter);
             WBodyTag _jspxWfBody_0 = null;
            // Passing a null parent makes the body the outermost tag.
            _jspxWfBody_0 =  (WBodyTag) JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);try {
                int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
                // The body content is written only when doStartTag asks for it. It repeats for as
                // long as doAfterBody returns EVAL_BODY_AGAIN.
                if (_jspxEvalWfBody_0 == WBodyTag.EVAL_BODY_INCLUDE) {
                    do {
		_jspDecode(12, 14, _jspWriter);
		 LWFormTag _jspxWflwForm_1 = null;
		// The form's parent is the body tag, and the form itself becomes the parent of every
		// label, field and button inside it.
		_jspxWflwForm_1 =  (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0);((WComponentTag)_jspxWflwForm_1).setId("14499");
		try {
		    int _jspxEvalWflwForm_1 = ((WFormTag)_jspxWflwForm_1).doStartTag();
		    if (_jspxEvalWflwForm_1 == WFormTag.EVAL_BODY_INCLUDE) {
		        do {
		_jspDecode(14, 20, _jspWriter);
		        // Labels use odd ids and fields even ones, 14400 + 2n - 1 and 14400 + 2n for key
		        // n. Returning on SKIP_PAGE still runs the enclosing finally blocks, so the form
		        // and body tags are released.
		        if(_jspWfLabel0("14401", "hotkey", "$key_name_label", _jspxWflwForm_1, pageContext) == WLabelTag.SKIP_PAGE) return;
		_jspDecode(20, 22, _jspWriter);
		        if(_jspWfText1("14402", "text", _jspxWflwForm_1, pageContext) == WTextFieldTag.SKIP_PAGE) return;
		_jspDecode(22, 28, _jspWriter);
		        if(_jspWfLabel0("14403", "hotkey", "$key_name_label", _jspxWflwForm_1, pageContext) == WLabelTag.SKIP_PAGE) return;
		_jspDecode(28, 30, _jspWriter);
		        if(_jspWfText1("14404", "text", _jspxWflwForm_1, pageContext) == WTextFieldTag.SKIP_PAGE) return;
		_jspDecode(30, 36, _jspWriter);
		        if(_jspWfLabel0("14405", "hotkey", "$key_name_label", _jspxWflwForm_1, pageContext) == WLabelTag.SKIP_PAGE) return;
		_jspDecode(36, 38, _jspWriter);
		        if(_jspWfText1("14406", "text", _jspxWflwForm_1, pageContext) == WTextFieldTag.SKIP_PAGE) return;
		_jspDecode(38, 44, _jspWriter);
		        if(_jspWfLabel0("14407", "hotkey", "$key_name_label", _jspxWflwForm_1, pageContext) == WLabelTag.SKIP_PAGE) return;
		_jspDecode(44, 46, _jspWriter);
		        if(_jspWfText1("14408", "text", _jspxWflwForm_1, pageContext) == WTextFieldTag.SKIP_PAGE) return;
		_jspDecode(46, 52, _jspWriter);
		        if(_jspWfLabel0("14409", "hotkey", "$key_name_label", _jspxWflwForm_1, pageContext) == WLabelTag.SKIP_PAGE) return;
		_jspDecode(52, 54, _jspWriter);
		        if(_jspWfText1("14410", "text", _jspxWflwForm_1, pageContext) == WTextFieldTag.SKIP_PAGE) return;
		_jspDecode(54, 60, _jspWriter);
		        if(_jspWfLabel0("14411", "hotkey", "$key_name_label", _jspxWflwForm_1, pageContext) == WLabelTag.SKIP_PAGE) return;
		_jspDecode(60, 62, _jspWriter);
		        if(_jspWfText1("14412", "text", _jspxWflwForm_1, pageContext) == WTextFieldTag.SKIP_PAGE) return;
		// The two buttons follow the six pairs, with a segment written between them.
		_jspDecode(62, 82, _jspWriter);
		        if(_jspWflwButton2("14497", _jspxWflwForm_1, pageContext) == LWButtonTag.SKIP_PAGE) return;
		_jspDecode(82, 88, _jspWriter);
		        if(_jspWflwButton2("14498", _jspxWflwForm_1, pageContext) == LWButtonTag.SKIP_PAGE) return;
		_jspDecode(88, 90, _jspWriter);
		        // The form body is written again only when doAfterBody returns EVAL_BODY_AGAIN.
		        int evalDoAfterBody = _jspxWflwForm_1.doAfterBody();
			if (evalDoAfterBody != WFormTag.EVAL_BODY_AGAIN)
		            break;
		        } while (true);
		    }
		    if(((WFormTag)_jspxWflwForm_1).doEndTag() == WFormTag.SKIP_PAGE)
		        return;
		} finally {
		    // The form tag is released whether its body finished, returned early or threw.
		    if (_jspxWflwForm_1 != null) {
		        _jspxWflwForm_1.release();
		        JspServletBase._jspReleaseTag(_jspxWflwForm_1);
		    }
		}
		_jspDecode(90, 92, _jspWriter);
		            // Same repeat rule as for the form, applied to the body tag.
		            int evalDoAfterBody1 = _jspxWfBody_0.doAfterBody();
                    if(evalDoAfterBody1 != WBodyTag.EVAL_BODY_AGAIN)break;
                    } while (true);
                }
                if (_jspxWfBody_0.doEndTag() == WBodyTag.SKIP_PAGE) return;
            } finally {
                if (_jspxWfBody_0 != null) {
                    _jspxWfBody_0.release();
                    JspServletBase._jspReleaseTag(_jspxWfBody_0);
                }
            }
            _jspDecode(92, 94, _jspWriter);
        } catch (Exception ex) {
            // Buffered partial output is discarded before the error is handled. If no page context
            // was created, the exception is wrapped in a ServletException instead.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            if (pageContext != null)
                pageContext.handlePageException(ex);
            else
                throw new ServletException(ex);
        } catch (Throwable t){
            // A Throwable that is not an Exception is always wrapped and rethrown.
            throw new ServletException(t);
        } finally {
            // Runs on every exit path, including the early SKIP_PAGE returns.
            if (out != null)
                out.flush();
            if (_jspxFactory != null && pageContext != null)
                _jspxFactory.releasePageContext(pageContext);
        }
    }

}
