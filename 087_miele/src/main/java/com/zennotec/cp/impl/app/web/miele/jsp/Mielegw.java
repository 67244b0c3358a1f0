/*
 * Renders a settings form page by alternating calls to the inherited _jspDecode with tag output,
 * all written through the page writer obtained in _jspService. The page wraps a body tag around a
 * form tag with id "62099". Inside the form it writes label and field pairs for address, port
 * number, root path, a pooling interval checkbox and value, a user level combo box, and then two
 * buttons. Each field comes from one of five static helpers that take a tag from
 * JspServletBase._jspGetTag with the form as parent, set its attributes, run it, and return it in
 * a finally block. Tags must nest strictly: the body tag starts before the form and ends after it.
 * A SKIP_PAGE result from any tag ends the page, and the finally blocks still hand back every tag
 * and the page context.
 */
package com.zennotec.cp.impl.app.web.miele.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.welnetra.services.wgui.full.WFormTag;

/**
 * Builds on the inherited _jspDecode and _jspSetResourceName and on the static tag pool calls of
 * JspServletBase.
 */
public class Mielegw extends com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase
{

    public Mielegw()
    {
        // Sets the resource name once, when the object is built, so it is in place before any
        // request reaches _jspService.
        _jspSetResourceName("Mielegw.res");
    }

    /**
     * Returns only the label's doEndTag result, because callers compare it with SKIP_PAGE and the
     * doStartTag result is discarded. For example, ("miele", "$address_label", form, ctx) gives a
     * label with restype "miele" and text "$address_label".
     */
    public static int _jspWfLabel0(String parRestype, String parText, java.lang.Object parent, PageContext pageContext)
            throws JspException
    {
        org.welnetra.services.wgui.full.WLabelTag _jsptag_0 = (org.welnetra.services.wgui.full.WLabelTag)JspServletBase._jspGetTag(org.welnetra.services.wgui.full.WLabelTag.class, pageContext, parent);
        _jsptag_0.setRestype(parRestype);
        _jsptag_0.setText(parText);
        // The try begins only after the tag is fetched and configured, so the finally block runs
        // only for a tag that was actually obtained.
        try
        {
            _jsptag_0.doStartTag();
            return _jsptag_0.doEndTag();
        }
        finally
        {
            // release() clears the tag's per-use state before _jspReleaseTag gives it back to the
            // pool, so the next borrower does not inherit this field's attributes.
            if(_jsptag_0 != null)
            {
                _jsptag_0.release();
                JspServletBase._jspReleaseTag(_jsptag_0);
            }
        }
    }

    /**
     * Follows the same borrow, set, run, release pattern as _jspWfLabel0, with id and cssclass as
     * the attributes; every text field on this page passes the class "text".
     */
    public static int _jspWfText1(String parId, String parCssclass, java.lang.Object parent, PageContext pageContext)
            throws JspException
    {
        org.welnetra.services.wgui.full.WTextFieldTag _jsptag_0 = (org.welnetra.services.wgui.full.WTextFieldTag)JspServletBase._jspGetTag(org.welnetra.services.wgui.full.WTextFieldTag.class, pageContext, parent);
        _jsptag_0.setId(parId);
        _jsptag_0.setCssclass(parCssclass);
        try
        {
            _jsptag_0.doStartTag();
            return _jsptag_0.doEndTag();
        }
        finally
        {
            if(_jsptag_0 != null)
            {
                _jsptag_0.release();
                JspServletBase._jspReleaseTag(_jsptag_0);
            }
        }
    }

    /**
     * Sets three attributes before running the tag: id, text and cssclass. The single call below
     * passes an empty text and the class "radio".
     */
    public static int _jspWfCheckbox2(String parId, String parText, String parCssclass, java.lang.Object parent,
            PageContext pageContext) throws JspException
    {
        org.welnetra.services.wgui.full.WCheckBoxTag _jsptag_0 = (org.welnetra.services.wgui.full.WCheckBoxTag)JspServletBase
                ._jspGetTag(org.welnetra.services.wgui.full.WCheckBoxTag.class,
                        pageContext, parent);
        _jsptag_0.setId(parId);
        _jsptag_0.setText(parText);
        _jsptag_0.setCssclass(parCssclass);
        try
        {
            _jsptag_0.doStartTag();
            return _jsptag_0.doEndTag();
        }
        finally
        {
            if(_jsptag_0 != null)
            {
                _jsptag_0.release();
                JspServletBase._jspReleaseTag(_jsptag_0);
            }
        }
    }

    /**
     * Sets only id and cssclass; the one use below passes id "62010" with the class "select".
     */
    public static int _jspWfCombobox3(String parId, String parCssclass, java.lang.Object parent, PageContext pageContext)
            throws JspException
    {
        org.welnetra.services.wgui.full.WComboBoxTag _jsptag_0 = (org.welnetra.services.wgui.full.WComboBoxTag)JspServletBase
                ._jspGetTag(org.welnetra.services.wgui.full.WComboBoxTag.class,
                        pageContext, parent);
        _jsptag_0.setId(parId);
        _jsptag_0.setCssclass(parCssclass);
        try
        {
            _jsptag_0.doStartTag();
            return _jsptag_0.doEndTag();
        }
        finally
        {
            if(_jsptag_0 != null)
            {
                _jsptag_0.release();
                JspServletBase._jspReleaseTag(_jsptag_0);
            }
        }
    }

    /**
     * Takes only an id, so the two buttons on the page differ solely by id, "62097" and "62098".
     */
    public static int _jspWflwButton4(String parId, java.lang.Object parent, PageContext pageContext) throws JspException
    {
        org.welnetra.services.wgui.full.lw.LWButtonTag _jsptag_0 = (org.welnetra.services.wgui.full.lw.LWButtonTag)JspServletBase
                ._jspGetTag(org.welnetra.services.wgui.full.lw.LWButtonTag.class,
                        pageContext, parent);
        _jsptag_0.setId(parId);
        try
        {
            _jsptag_0.doStartTag();
            return _jsptag_0.doEndTag();
        }
        finally
        {
            if(_jsptag_0 != null)
            {
                _jsptag_0.release();
                JspServletBase._jspReleaseTag(_jsptag_0);
            }
        }
    }

    /**
     * Handles one request. It writes content in a fixed order, nests the form inside the body tag,
     * and always flushes the writer and releases the page context in the outer finally.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException,
            ServletException
    {
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        Object page = this;
        try
        {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html;charset=UTF-8");
            // The arguments are an empty error page URL, needsSession true, buffer -1
            // (JspWriter.DEFAULT_BUFFER) and autoflush true.
            pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
            out = pageContext.getOut();
            // The cast requires the factory's writer to be a JspMagicWriter. If it is not, a
            // ClassCastException goes to the catch block and is handled like any other page
            // exception.
            JspMagicWriter __jspMW__ = (JspMagicWriter)out;
            // The index ranges given to _jspDecode run one after another from 0 to 100, each
            // starting where the last one ended, so a new range must fit into this sequence.
            _jspDecode(0, 2, __jspMW__);
            _jspDecode(2, 4, __jspMW__);
            _jspDecode(4, 10, __jspMW__);
            // Writes the value of LtrRtl.getDirection() between the decoded ranges 4 to 10 and 10
            // to 12.
            out.print(LtrRtl.getDirection());
            _jspDecode(10, 12, __jspMW__);
            org.welnetra.services.wgui.full.WBodyTag _jsptag_0 = null;
            // The body tag is fetched with a null parent because it is the outermost tag; the form
            // below names it as its parent.
            _jsptag_0 = (org.welnetra.services.wgui.full.WBodyTag)JspServletBase._jspGetTag(org.welnetra.services.wgui.full.WBodyTag.class,
                    pageContext, null);
            try
            {
                int _jspeval0 = _jsptag_0.doStartTag();
                // The body is written only when doStartTag returns EVAL_BODY_INCLUDE. In every
                // other case control goes straight to doEndTag.
                if(_jspeval0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY &&
                        _jspeval0 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
                {
                    int _jspevalon;
                    do
                    {
                        _jspDecode(12, 14, __jspMW__);
                        org.welnetra.services.wgui.full.lw.LWFormTag _jsptag_1 = null;
                        _jsptag_1 = (org.welnetra.services.wgui.full.lw.LWFormTag)JspServletBase._jspGetTag(org.welnetra.services.wgui.full.lw.LWFormTag.class,
                                pageContext, _jsptag_0);
                        // The form gets a fixed id, and every field helper below receives this
                        // form tag as its parent.
                        _jsptag_1.setId("62099");
                        try
                        {
                            int _jspeval0_1 = ((WFormTag)_jsptag_1).doStartTag();
                            if(_jspeval0_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY &&
                                    _jspeval0_1 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
                            {
                                int _jspevalon0;
                                do
                                {
                                    // any nested tag returning SKIP_PAGE ends the page
                                    _jspDecode(14, 20, __jspMW__);
                                    // Each row is a label, then its control, separated by decoded
                                    // ranges. Here the restype "miele" and text "$address_label"
                                    // come before text field "62001".
                                    if(_jspWfLabel0("miele", "$address_label", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(20, 22, __jspMW__);
                                    if(_jspWfText1("62001", "text", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(22, 28, __jspMW__);
                                    if(_jspWfLabel0("miele", "$port_number_label", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(28, 30, __jspMW__);
                                    if(_jspWfText1("62002", "text", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(30, 36, __jspMW__);
                                    if(_jspWfLabel0("miele", "$root_path_label", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(36, 38, __jspMW__);
                                    if(_jspWfText1("62003", "text", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(38, 44, __jspMW__);
                                    if(_jspWfLabel0("miele", "$pooling_interval_checkbox", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(44, 50, __jspMW__);
                                    // This is the only checkbox on the page. Its label row uses
                                    // "$pooling_interval_checkbox", and the text field "62005"
                                    // after it is labelled "$pooling_interval_label".
                                    if(_jspWfCheckbox2("62004", "", "radio", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(50, 56, __jspMW__);
                                    if(_jspWfLabel0("miele", "$pooling_interval_label", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(56, 58, __jspMW__);
                                    if(_jspWfText1("62005", "text", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(58, 64, __jspMW__);
                                    if(_jspWfLabel0("miele", "$user_level_label", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(64, 66, __jspMW__);
                                    if(_jspWfCombobox3("62010", "select", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(66, 88, __jspMW__);
                                    if(_jspWflwButton4("62097", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(88, 94, __jspMW__);
                                    if(_jspWflwButton4("62098", _jsptag_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(94, 96, __jspMW__);
                                    // The whole form body, including every field, is written again
                                    // each time doAfterBody returns EVAL_BODY_AGAIN.
                                    _jspevalon0 = ((TagSupport)_jsptag_1).doAfterBody();
                                }
                                while(_jspevalon0 == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
                            }
                            // A SKIP_PAGE result from the form's end tag returns at once. Its
                            // finally block still releases the form, and the outer finally blocks
                            // release the body tag and the page context.
                            if(((WFormTag)_jsptag_1).doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                            {
                                return;
                            }
                        }
                        finally
                        {
                            // The form is released here, inside the body loop, before the body
                            // tag's own doAfterBody and doEndTag run, so the pool gets tags back
                            // innermost first.
                            if(_jsptag_1 != null)
                            {
                                _jsptag_1.release();
                                JspServletBase._jspReleaseTag(_jsptag_1);
                            }
                        }
                        _jspDecode(96, 98, __jspMW__);
                        _jspevalon = ((TagSupport)_jsptag_0).doAfterBody();
                    }
                    while(_jspevalon == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
                }
                if(_jsptag_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                {
                    return;
                }
            }
            finally
            {
                if(_jsptag_0 != null)
                {
                    _jsptag_0.release();
                    JspServletBase._jspReleaseTag(_jsptag_0);
                }
            }
            // This last range is written only when no tag returned SKIP_PAGE, because each such
            // case returns before reaching this line.
            _jspDecode(98, 100, __jspMW__);
        }
        catch(Exception ex)
        {
            // The buffer is cleared only when it has a nonzero size, so output that was already
            // partly written is dropped before the error is handled.
            if(out != null && out.getBufferSize() != 0)
            {
                out.clearBuffer();
            }
            if(pageContext != null)
            {
                // When the page context was never created, for example because getPageContext
                // failed, the exception is wrapped in a ServletException instead of being passed
                // to handlePageException.
                pageContext.handlePageException(ex);
            } else
            {
                throw new ServletException(ex);
            }
        }
        catch(Throwable t)
        {
            // Errors and other non-Exception throwables are always wrapped in a ServletException
            // and never given to the page context.
            throw new ServletException(t);
        }
        finally
        {
            if(out != null)
            {
                // The writer is flushed on every exit path, including a SKIP_PAGE return and a
                // handled exception.
                out.flush();
            }
            if(_jspxFactory != null && pageContext != null)
            {
                // The context is handed back only when both the factory and the page context
                // exist, which guards early failures before either was set.
                _jspxFactory.releasePageContext(pageContext);
            }
        }
    }
}
