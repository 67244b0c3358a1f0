/*
 * Renders the Scenes page as HTML. _jspService writes fixed page segments through _jspDecode in
 * consecutive index ranges from 0 to 54 and puts dynamic output between them: the text direction,
 * then a body tag that wraps a form holding a label, a combo box and two buttons. Each tag is
 * taken from a pool with _jspGetTag and run through the standard start/body/end lifecycle. Its
 * release and return to the pool happen in a finally block, so a tag is always returned even when
 * rendering stops early.
 */
package com.zennotec.cp.impl.app.web.scenes.jsp;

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
import javax.servlet.jsp.tagext.Tag;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * JSP page of the Scenes CP Web Application.
 */
public class Scenes extends JspBestPerformanceBase
{

    public Scenes()
    {
        // Names the resource the page's fixed segments are read from; _jspService relies on it.
        this._jspSetResourceName("Scenes.res");
    }

    /**
     * Runs one label tag under the given parent and returns its doEndTag result, so the caller can
     * stop the page on SKIP_PAGE. The tag is released and returned to the pool whether or not the
     * start or end step throws.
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
            if (_jspLabel != null)
            {
                _jspLabel.release();
                JspServletBase._jspReleaseTag(_jspLabel);
            }
        }
    }

    /**
     * Same lifecycle as the label helper, with id and CSS class set before doStartTag.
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
     * Shared by both buttons on the form; the caller passes the id, 12297 or 12298.
     */
    public static int _jspWflwButton2(String id, Object parent, PageContext pageContext) throws JspException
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

    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        Object page = this;
        try
        {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html;charset=UTF-8");
            // The empty error page URL, needsSession true, buffer size -1
            // (JspWriter.DEFAULT_BUFFER) and autoFlush true select the page context's behaviour.
            pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
            out = pageContext.getOut();
            // Assumes the container's writer is a JspMagicWriter; any other type throws
            // ClassCastException, which the Exception handler below reports.
            JspMagicWriter _jspWriter = (JspMagicWriter)(Object)out;
            _jspDecode(0, 2, _jspWriter);
            {
                {
                    _jspDecode(2, 4, _jspWriter);
                    // The direction value is printed between two fixed segments, placing it inside
                    // the fixed markup around it.
                    _jspDecode(4, 10, _jspWriter); {
                        out.print(LtrRtl.getDirection());
                    }
                    _jspDecode(10, 12, _jspWriter);
                    WBodyTag _jspxWfBody_0 = null;
                    // The body tag has no parent (null), so it is the outermost tag; the form
                    // below is attached to it as parent.
                    _jspxWfBody_0 = (WBodyTag)JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);
                    try
                    {
                        int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
                        // Per the JSP Tag contract, SKIP_BODY goes straight to doEndTag. Only
                        // EVAL_BODY_INCLUDE renders the body, and the loop repeats it while
                        // doAfterBody returns EVAL_BODY_AGAIN.
                        if (_jspxEvalWfBody_0 != Tag.SKIP_BODY)
                        {
                            if (_jspxEvalWfBody_0 == Tag.EVAL_BODY_INCLUDE)
                            {
                                do
                                {
                                    _jspDecode(12, 14, _jspWriter);
                                    LWFormTag _jspxWflwForm_1 = null;
                                    _jspxWflwForm_1 = (LWFormTag)JspServletBase._jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0);
                                    // The form id is fixed at 12299; with the 12200 base it is
                                    // base + 99, next to the button ids 12297 and 12298.
                                    _jspxWflwForm_1.setId("12299");
                                    try
                                    {
                                        int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();
                                        if (_jspxEvalWflwForm_1 != Tag.SKIP_BODY)
                                        {
                                            if (_jspxEvalWflwForm_1 == Tag.EVAL_BODY_INCLUDE)
                                            {
                                                do
                                                {
                                                    _jspDecode(14, 20, _jspWriter); {
                                                        // On SKIP_PAGE the method returns at once. The
                                                        // enclosing finally blocks still release the form
                                                        // and body tags, and the outer finally flushes
                                                        // output and releases the page context.
                                                        if (_jspWfLabel0("scenes", "$user_level_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                                        {
                                                            return;
                                                        }
                                                    }
                                                    _jspDecode(20, 22, _jspWriter); {
                                                        // The id 12211 matches startIndex + 11 used when the
                                                        // application builds its user-level combo box.
                                                        if (_jspWfCombobox1("12211", "select", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                                        {
                                                            return;
                                                        }
                                                    }
                                                    _jspDecode(22, 42, _jspWriter); {
                                                        if (_jspWflwButton2("12297", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                                        {
                                                            return;
                                                        }
                                                    }
                                                    _jspDecode(42, 48, _jspWriter); {
                                                        if (_jspWflwButton2("12298", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                                        {
                                                            return;
                                                        }
                                                    }
                                                    _jspDecode(48, 50, _jspWriter);
                                                    // Any value other than EVAL_BODY_AGAIN (for example
                                                    // SKIP_BODY) ends the form body loop.
                                                    int evalDoAfterBody = _jspxWflwForm_1.doAfterBody();
                                                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                                    {
                                                        break;
                                                    }
                                                }
                                                while (true);
                                            }
                                        }
                                        // The form's end result is checked after the body loop, so
                                        // SKIP_PAGE from the form skips the closing segments and
                                        // the rest of the body.
                                        if (_jspxWflwForm_1.doEndTag() == Tag.SKIP_PAGE)
                                        {
                                            return;
                                        }
                                    }
                                    finally
                                    {
                                        if (_jspxWflwForm_1 != null)
                                        {
                                            _jspxWflwForm_1.release();
                                            JspServletBase._jspReleaseTag(_jspxWflwForm_1);
                                        }
                                    }
                                    _jspDecode(50, 52, _jspWriter);
                                    // The body tag's own repeat check runs after the form is
                                    // released, so each repeat gets a fresh form tag from the
                                    // pool.
                                    int evalDoAfterBody = _jspxWfBody_0.doAfterBody();
                                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                    {
                                        break;
                                    }
                                }
                                while (true);
                            }
                        }
                        if (_jspxWfBody_0.doEndTag() == Tag.SKIP_PAGE)
                        {
                            return;
                        }
                    }
                    finally
                    {
                        if (_jspxWfBody_0 != null)
                        {
                            _jspxWfBody_0.release();
                            JspServletBase._jspReleaseTag(_jspxWfBody_0);
                        }
                    }
                    _jspDecode(52, 54, _jspWriter);
                }
            }
        }
        catch (Exception ex)
        {
            // Buffered output is discarded before error handling so a partly written page is not
            // sent ahead of the error response.
            if (out != null && out.getBufferSize() != 0)
            {
                out.clearBuffer();
            }
            // A null page context means the failure came before it was created, so there is
            // nothing to handle the exception and it is wrapped instead.
            if (pageContext == null)
            {
                throw new ServletException(ex);
            }
            pageContext.handlePageException(ex);
        }
        catch (Throwable th)
        {
            // Reached only for Throwables that are not Exceptions, such as Errors, which are
            // wrapped rather than passed to the page context.
            throw new ServletException(th);
        }
        finally
        {
            // Runs on every path, including the early SKIP_PAGE returns, so the rendered output is
            // always flushed.
            if (out != null)
            {
                out.flush();
            }
            // The page context is released only if both it and the factory were obtained; a
            // failure before getPageContext leaves nothing to release.
            if (_jspxFactory != null && pageContext != null)
            {
                _jspxFactory.releasePageContext(pageContext);
            }
        }
    }
}
