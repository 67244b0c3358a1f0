/*
 * Renders the page as a servlet, writing static content in consecutive index ranges with
 * _jspDecode, interleaved with a text direction value and custom tags for body, form, label, combo
 * box and two buttons. Each tag is obtained with _jspGetTag, configured, run through doStartTag
 * and doEndTag, then released and handed back with _jspReleaseTag in a finally block. The static
 * helpers do this for single leaf tags, and _jspService nests them inside the body and form tags,
 * stopping the page whenever a tag returns SKIP_PAGE.
 */
package com.zennotec.cp.impl.app.web.irda.jsp;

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

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Irda extends JspBestPerformanceBase {

    public Irda() {
        super();
        _jspSetResourceName("Irda.res");
    }

    /**
     * Renders one label as a child of _param and returns doEndTag's result so the caller can
     * detect SKIP_PAGE; the finally block releases the tag even if a tag call throws.
     */
    public static int _jspWfLabel0(String restype, String text, Object _param,
        PageContext pageContext) throws JspException {
        WLabelTag _jspLabel = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, _param);
        _jspLabel.setRestype(restype);
        _jspLabel.setText(text);

        try {
            _jspLabel.doStartTag();
            return _jspLabel.doEndTag();
        } finally {
            if (_jspLabel != null) {
                _jspLabel.release();
                JspServletBase._jspReleaseTag(_jspLabel);
            }
        }
    } 

    /**
     * Same pattern as the label helper, for a combo box with an id and CSS class; doStartTag's
     * result is ignored, so no body is rendered.
     */
    public static int _jspWfCombobox1(String id, String cssclass, Object _param,
            PageContext pageContext) throws JspException {
        WComboBoxTag _jspCombobox = (WComboBoxTag) JspServletBase._jspGetTag(WComboBoxTag.class, pageContext, _param);
        _jspCombobox.setId(id);
        _jspCombobox.setCssclass(cssclass);
        try {
            _jspCombobox.doStartTag();
            return _jspCombobox.doEndTag();
        } finally {
            if (_jspCombobox != null) {
                _jspCombobox.release();
                JspServletBase._jspReleaseTag(_jspCombobox);
            }
        }
    }

    /**
     * Serves both buttons of the form, which differ only in id.
     */
    public static int _jspWflwButton2(String id, Object _param, PageContext pageContext) throws JspException {
        LWButtonTag _jspButton = (LWButtonTag) JspServletBase._jspGetTag(LWButtonTag.class, pageContext, _param);
        _jspButton.setId(id);
        try {
            _jspButton.doStartTag();
            return _jspButton.doEndTag();
        } finally {
            if (_jspButton != null) {
                _jspButton.release();
                JspServletBase._jspReleaseTag(_jspButton);
            }
        }
    } 

    
    /*******************************************************************
     *                       T H E    J S P                            *
     *******************************************************************/
    public void _jspService(HttpServletRequest request,
            HttpServletResponse response)
            throws java.io.IOException, ServletException {

        // Declared outside the try so the catch and finally blocks can tell how far setup got:
        // null means the factory, page context or writer was never obtained.
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        Object page = this;

        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // Set before getPageContext because a response charset only takes effect if set before
            // the writer is obtained.
            response.setContentType("text/html;charset=UTF-8");
            // Arguments are an empty error page URL, a session, the default buffer size (-1) and
            // autoflush.
            pageContext = _jspxFactory.getPageContext(this, request, response,
                    "", true, -1, true);
            out = pageContext.getOut();
            // The cast relies on the factory supplying a JspMagicWriter; otherwise the
            // ClassCastException goes to the generic catch below.
            JspMagicWriter _jspMagicWriter = (JspMagicWriter) out;
            /* JSP content decode*/
            _jspDecode(0, 2, _jspMagicWriter);
            // Ranges are consecutive (0-2, 2-4, 4-10 and so on up to 54), so dynamic output lands
            // between fixed slices; a new insertion point means splitting a range.
            _jspDecode(2, 4, _jspMagicWriter);
            _jspDecode(4, 10, _jspMagicWriter);
            // The only dynamic text outside tags: the direction value from LtrRtl.
            out.print(LtrRtl.getDirection());
            _jspDecode(10, 12, _jspMagicWriter);
            WBodyTag _jspxWfBody_0 = null;
            // The body tag has no parent, hence null; it becomes the parent passed to the form
            // tag.
            _jspxWfBody_0 = (WBodyTag) JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);
            { /* ActionBlockScope */
                try {
                    int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
                    // The body is rendered only when doStartTag returns EVAL_BODY_INCLUDE, so
                    // EVAL_BODY_BUFFERED is handled like SKIP_BODY.
                    if (_jspxEvalWfBody_0 != javax.servlet.jsp.tagext.BodyTag.SKIP_BODY &&
                            _jspxEvalWfBody_0 == javax.servlet.jsp.tagext.TagSupport.EVAL_BODY_INCLUDE) {
                        // Repeats the body while doAfterBody returns EVAL_BODY_AGAIN.
                        do {
                            _jspDecode(12, 14, _jspMagicWriter);
                            
                            LWFormTag _jspxWflwForm_1 = null;
                            _jspxWflwForm_1 = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0);
                            // Form id 12599 lies in the same numeric range as the combobox id
                            // 12511, which is startIndex 12500 plus 11.
                            _jspxWflwForm_1.setId("12599");
                            { /* ActionBlockScope */
                                try {
                                    int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();
                                    if (_jspxEvalWflwForm_1 != javax.servlet.jsp.tagext.BodyTag.SKIP_BODY &&
                                            _jspxEvalWflwForm_1 == javax.servlet.jsp.tagext.TagSupport.EVAL_BODY_INCLUDE) {
                                        do {
                                            _jspDecode(14, 20, _jspMagicWriter);
                                            // Each child gets the form as parent; on SKIP_PAGE the
                                            // method returns at once, but the enclosing finally
                                            // blocks still release the form and body tags, and the
                                            // outer finally flushes and releases the page context.
                                            int _jspRetValueLabel0 = _jspWfLabel0("irda", "$user_level_label", _jspxWflwForm_1, pageContext);
                                            if (_jspRetValueLabel0 == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspDecode(20, 22, _jspMagicWriter);
                                            // Id 12511 matches the user-level combo box built in
                                            // IrdaCPWebApplication when startIndex is 12500.
                                            int _jspRetValueCombobox1 = _jspWfCombobox1("12511", "select", _jspxWflwForm_1, pageContext);
                                            if (_jspRetValueCombobox1 == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspDecode(22, 42, _jspMagicWriter);
                                            // Both buttons share one helper, distinguished by ids
                                            // 12597 and 12598.
                                            int _jspRetValuelwButton2 = _jspWflwButton2("12597", _jspxWflwForm_1, pageContext);
                                            if (_jspRetValuelwButton2 == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspDecode(42, 48, _jspMagicWriter);
                                            int _jspRetValuelwButton3 = _jspWflwButton2("12598", _jspxWflwForm_1, pageContext);
                                            if (_jspRetValuelwButton3 == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspDecode(48, 50, _jspMagicWriter);
                                            int evalDoAfterBody = _jspxWflwForm_1.doAfterBody();
                                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {break;}
                                        } while (true);
                                    }
                                    // doEndTag runs even when the body was skipped; SKIP_PAGE from
                                    // it abandons the rest of the page.
                                    if (_jspxWflwForm_1.doEndTag() == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE) {
                                        return;
                                    }
                                } finally {
                                    // Releasing in finally hands the tag back even when rendering
                                    // threw or returned early.
                                    if (_jspxWflwForm_1 != null) {
                                        _jspxWflwForm_1.release();
                                        JspServletBase._jspReleaseTag(_jspxWflwForm_1);
                                    }
                                }
                            }
                            
                            _jspDecode(50, 52, _jspMagicWriter);
                            int evalDoAfterBody = _jspxWfBody_0.doAfterBody();
                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {break;}
                        } while (true);
                    }
                    if (_jspxWfBody_0.doEndTag() == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE) {
                        return;
                    }
                } finally {
                    if (_jspxWfBody_0 != null) {
                        _jspxWfBody_0.release();
                        JspServletBase._jspReleaseTag(_jspxWfBody_0);
                    }
                }
            }
            // Reached only after the body tag finished without SKIP_PAGE.
            _jspDecode(52, 54, _jspMagicWriter);
        } catch(Exception ex) {
            // Discards buffered partial output so it is not sent ahead of the error handling; an
            // unbuffered writer has nothing to clear.
            if (out != null && out.getBufferSize() != 0) {
                out.clearBuffer();
            }
            if (pageContext != null) {
                // Delegates to the page context, which was created with an empty error page URL.
                pageContext.handlePageException(ex);
            } else {
                throw new ServletException(ex);
            }
        } catch (Throwable throwable) {
            // Catches Errors and other non-Exception throwables, wrapping them so callers see a
            // ServletException.
            throw new ServletException(throwable);
        } finally {
            // Also runs after an early return on SKIP_PAGE, so output written so far is sent.
            if (out != null) {
                out.flush();
            }

            // Both must exist, because the context is released back only to the factory that
            // created it.
            if (_jspxFactory != null && pageContext != null) {
                _jspxFactory.releasePageContext(pageContext);
            }
        }
    }
}
