/*
 * Renders the portal settings page as HTML, with a form of labels, text fields and two buttons.
 * _jspService passes consecutive index ranges from 0 to 102 to the base class's _jspDecode
 * together with the writer, and between those ranges it runs the tags. The four static helpers
 * share one pattern: take a tag through _jspGetTag under a parent, set its attributes, run
 * doStartTag and doEndTag, then release it and hand it back through _jspReleaseTag in a finally
 * block, even when a tag throws. Each helper returns doEndTag's result, and the caller stops
 * rendering when that result is 5, the value of Tag.SKIP_PAGE.
 */
package com.zennotec.cp.impl.app.web.portal.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import javax.servlet.ServletException;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Portal extends JspBestPerformanceBase {

/**
 * The resource name is set in the constructor, so it is in place before any request reaches
 * _jspService.
 */
public Portal () {
    super ();
    super._jspSetResourceName ("Portal.res");
}


/**
 * Renders a label without an id; the text is a key such as "$user_label" together with the
 * "portal" resource type.
 */
public static int _jspWfLabel0 (java.lang.String restype, java.lang.String text, java.lang.Object parent, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException 
{
    WLabelTag  _jspx_th_wgui_label_0 = null;
    _jspx_th_wgui_label_0 = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
    _jspx_th_wgui_label_0.setRestype(restype);
    _jspx_th_wgui_label_0.setText(text);
    try {
        _jspx_th_wgui_label_0.doStartTag();
        return _jspx_th_wgui_label_0.doEndTag();
    } finally {
        if (_jspx_th_wgui_label_0 != null) {
            _jspx_th_wgui_label_0.release();
            JspServletBase._jspReleaseTag(_jspx_th_wgui_label_0);
        }
    }
}
/**
 * Renders the text field whose id is given; every call in this page passes the "text" CSS class.
 */
public static int _jspWfText1 (java.lang.String id, java.lang.String cssclass, java.lang.Object parent, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException 
{
    WTextFieldTag  _jspx_th_wgui_text_0 = null;
    _jspx_th_wgui_text_0 = (WTextFieldTag) JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parent);
    _jspx_th_wgui_text_0.setId(id);
    _jspx_th_wgui_text_0.setCssclass(cssclass);
    try {
        _jspx_th_wgui_text_0.doStartTag();
        return _jspx_th_wgui_text_0.doEndTag();
    } finally {
        if (_jspx_th_wgui_text_0 != null) {
            _jspx_th_wgui_text_0.release();
            JspServletBase._jspReleaseTag(_jspx_th_wgui_text_0);
        }
    }
}
/**
 * Same as _jspWfLabel0 but with an id, so the label is bound to a numbered component.
 */
public static int _jspWfLabel2 (java.lang.String id, java.lang.String restype, java.lang.String text, java.lang.Object parent, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException 
{
    WLabelTag  _jspx_th_wgui_label_0 = null;
    _jspx_th_wgui_label_0 = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
    _jspx_th_wgui_label_0.setId(id);
    _jspx_th_wgui_label_0.setRestype(restype);
    _jspx_th_wgui_label_0.setText(text);
    try {
        _jspx_th_wgui_label_0.doStartTag();
        return _jspx_th_wgui_label_0.doEndTag();
    } finally {
        if (_jspx_th_wgui_label_0 != null) {
            _jspx_th_wgui_label_0.release();
            JspServletBase._jspReleaseTag(_jspx_th_wgui_label_0);
        }
    }
}
/**
 * Renders a button whose id is given; it takes no other attributes.
 */
public static int _jspWflwButton3 (java.lang.String id, java.lang.Object parent, javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException 
{
    LWButtonTag  _jspx_th_wgui_button_0 = null;
    _jspx_th_wgui_button_0 = (LWButtonTag) JspServletBase._jspGetTag(LWButtonTag.class, pageContext, parent);
    _jspx_th_wgui_button_0.setId(id);
    try {
        _jspx_th_wgui_button_0.doStartTag();
        return _jspx_th_wgui_button_0.doEndTag();
    } finally {
        if (_jspx_th_wgui_button_0 != null) {
            _jspx_th_wgui_button_0.release();
            JspServletBase._jspReleaseTag(_jspx_th_wgui_button_0);
        }
    }
}
public void _jspService(javax.servlet.http.HttpServletRequest _jspx_request, javax.servlet.http.HttpServletResponse _jspx_response) throws java.io.IOException, javax.servlet.ServletException {

    javax.servlet.jsp.JspFactory factory = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;
    javax.servlet.jsp.JspWriter out = null;
    java.lang.Object page = this;
    try {
        factory = javax.servlet.jsp.JspFactory.getDefaultFactory ();
        (_jspx_response).setContentType("text/html;charset=UTF-8");
        // The content type with its UTF-8 charset is set before the page context hands out the
        // writer. The arguments ask for no error page URL, a session, the default buffer size (-1)
        // and auto flush.
        _jspx_page_context = factory.getPageContext (this, _jspx_request, _jspx_response, "", true, -1, true);
        out = ((javax.servlet.jsp.JspContext) _jspx_page_context).getOut ();
        
        // The cast throws ClassCastException if the writer is not a JspMagicWriter; the outer
        // catch then passes that exception to the page context.
        JspMagicWriter magicWriter = (JspMagicWriter)out;

        super._jspDecode (0, 2, magicWriter);
super._jspDecode (2, 4, magicWriter);
super._jspDecode (4, 10, magicWriter);
        // Prints the value of LtrRtl.getDirection() between two decoded ranges.
        out.print (LtrRtl.getDirection());
super._jspDecode (10, 12, magicWriter);
        WBodyTag  _jspx_th_wgui_body_0 = null;
        _jspx_th_wgui_body_0 = (WBodyTag) JspServletBase._jspGetTag(WBodyTag.class, _jspx_page_context, null);
        try {
            int _jspx_eval_wgui_body_0 = _jspx_th_wgui_body_0.doStartTag();
            // The body is written only when doStartTag asks for EVAL_BODY_INCLUDE; for any other
            // result the page goes straight to doEndTag.
            if (_jspx_eval_wgui_body_0 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    // The while condition stays true here because the evaluation result is
                    // EVAL_BODY_INCLUDE, so the loop ends only through the break after
                    // doAfterBody; the body runs once unless doAfterBody returns EVAL_BODY_AGAIN.
                    do {
super._jspDecode (12, 14, magicWriter);
                        LWFormTag  _jspx_th_wgui_form_0 = null;
                        _jspx_th_wgui_form_0 = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, _jspx_page_context, _jspx_th_wgui_body_0);
                        // The form is a child of the body tag, and every field below is a child of
                        // the form.
                        _jspx_th_wgui_form_0.setId("11699");
                        try {
                            int _jspx_eval_wgui_form_0 = _jspx_th_wgui_form_0.doStartTag();
                            if (_jspx_eval_wgui_form_0 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                                    do {
super._jspDecode (14, 20, magicWriter);
                                        if(_jspWfLabel0("portal", "$user_label", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (20, 22, magicWriter);
                                        // Id 11601 is the Activator's start index 11600 plus 1,
                                        // the offset initComponents uses for the user text field;
                                        // 11602 and 11609 below match offsets 2 and 9 for the
                                        // password and its confirmation.
                                        if(_jspWfText1("11601", "text", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (22, 28, magicWriter);
                                        if(_jspWfLabel0("portal", "$pwd_label", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (28, 30, magicWriter);
                                        if(_jspWfText1("11602", "text", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (30, 36, magicWriter);
                                        if(_jspWfLabel0("portal", "$pwd_label", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (36, 38, magicWriter);
                                        if(_jspWfText1("11609", "text", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (38, 50, magicWriter);
                                        // The master labels and fields (11605, 11603, 11606,
                                        // 11604, 11611, 11610) match offsets 5, 3, 6, 4, 11 and
                                        // 10, the components that userLogged shows or hides by
                                        // login.
                                        if(_jspWfLabel2("11605", "portal", "$master_user_label", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (50, 52, magicWriter);
                                        if(_jspWfText1("11603", "text", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (52, 58, magicWriter);
                                        if(_jspWfLabel2("11606", "portal", "$master_pwd_label", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (58, 60, magicWriter);
                                        if(_jspWfText1("11604", "text", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (60, 66, magicWriter);
                                        if(_jspWfLabel2("11611", "portal", "$master_pwd_label", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (66, 68, magicWriter);
                                        if(_jspWfText1("11610", "text", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (68, 90, magicWriter);
                                        // Two buttons, 11697 and 11698, end the form; a SKIP_PAGE
                                        // result from either one returns at once.
                                        if(_jspWflwButton3("11697", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (90, 96, magicWriter);
                                        if(_jspWflwButton3("11698", _jspx_th_wgui_form_0, _jspx_page_context)==5) return;
super._jspDecode (96, 98, magicWriter);

                                        int doAfter_form = _jspx_th_wgui_form_0.doAfterBody();
                                        if (doAfter_form != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
                                            break;
                                        }
                                    } while (_jspx_eval_wgui_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_PAGE);
                            }
                            // SKIP_PAGE from the form's end tag stops the page, so the body's
                            // remaining ranges and the final range 100 to 102 are never written.
                            if (_jspx_th_wgui_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                return;
                            }
                        } finally {
                            // The form tag is released and handed back even when rendering returns
                            // early or throws.
                            if (_jspx_th_wgui_form_0 != null) {
                                _jspx_th_wgui_form_0.release();
                                JspServletBase._jspReleaseTag(_jspx_th_wgui_form_0);
                            }
                        }
super._jspDecode (98, 100, magicWriter);

                        int doAfter_body = _jspx_th_wgui_body_0.doAfterBody();
                        if (doAfter_body != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
                            break;
                        }
                    } while (_jspx_eval_wgui_body_0 != javax.servlet.jsp.tagext.Tag.SKIP_PAGE);
            }
            // Same end-tag rule for the body tag, checked after its loop.
            if (_jspx_th_wgui_body_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                return;
            }
        } finally {
            if (_jspx_th_wgui_body_0 != null) {
                _jspx_th_wgui_body_0.release();
                JspServletBase._jspReleaseTag(_jspx_th_wgui_body_0);
            }
        }
super._jspDecode (100, 102, magicWriter);
    } catch (java.lang.Exception ex) {
        // Buffered output that has not yet been sent is discarded, so partial page content does
        // not come before the error output.
        if (out != null && out.getBufferSize() != 0) {
            out.clearBuffer ();
        }
        // Without a page context, for example when getPageContext failed, the exception is wrapped
        // in a ServletException.
        if (_jspx_page_context != null) {
            _jspx_page_context.handlePageException(ex);
        }
        else {
            throw new ServletException(ex);
        }
    } catch (java.lang.Throwable th) {
        // Throwables that are not exceptions, such as errors, are always wrapped and rethrown.
        throw new ServletException (th);
    } finally {
        // The writer is flushed on every path, including after an early return on SKIP_PAGE.
        if (out != null) {
            out.flush ();
        }
        // The page context goes back to the factory only if both were obtained.
        if (factory != null && _jspx_page_context != null) {
    	    factory.releasePageContext (_jspx_page_context);
        }
    }
}

}
