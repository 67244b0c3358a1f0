/*
 * Renders the remote desktop settings page as UTF-8 HTML. _jspService writes fixed page content
 * through _jspDecode over contiguous index ranges from 0 to 94 and prints the text direction from
 * LtrRtl. It nests a form tag with id 51099 inside a body tag. Inside the form it draws labels, a
 * checkbox, three text fields and a combo box with ids 51001 to 51005, plus buttons 51097 and
 * 51098. Each static helper gets one tag through _jspGetTag with the form as parent, sets its
 * attributes, runs doStartTag and doEndTag, and returns the latter's code. A code of 5, the JSP
 * SKIP_PAGE value, from any tag ends rendering at once.
 */
package com.zennotec.cp.impl.app.web.rdesktop.jsp;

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
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Rdesktop extends JspBestPerformanceBase {

    public Rdesktop() {
        _jspSetResourceName("Rdesktop.res");
    }

    /**
     * Draws a label for restype and text, e.g. "rdesktop" and "$desktop_user"; doStartTag's result
     * is ignored, so no body is evaluated, and only doEndTag's code reaches the caller.
     */
    public static int _jspWfLabel0(String restype, String text,
            Object _jspxWflwForm_1, PageContext pageContext) throws JspException {
        WLabelTag tag;
        tag = ((WLabelTag) JspServletBase._jspGetTag(
                WLabelTag.class,
                pageContext, _jspxWflwForm_1));
        ((WComponentTag) tag).setRestype(restype);
        tag.setText(text);
        try {
            tag.doStartTag();
            return tag.doEndTag();
        } finally {
            if (tag != null) {
                tag.release();
                JspServletBase._jspReleaseTag(tag);
            }
        }
    }

    /**
     * Draws a checkbox by id; the page calls it with id 51001, empty text and css class "radio".
     */
    public static int _jspWfCheckbox1(String id, String text,
            String cssclass, Object _jspxWflwForm_1, PageContext pageContext) throws JspException {
        WCheckBoxTag tag;
        tag = ((WCheckBoxTag) JspServletBase._jspGetTag( WCheckBoxTag.class,
                pageContext, _jspxWflwForm_1));
        ((WComponentTag) tag).setId(id);
        tag.setText(text);
        ((WComponentTag) tag).setCssclass(cssclass);
        try {
            tag.doStartTag();
            return tag.doEndTag();
        } finally {
            if (tag != null) {
                tag.release();
                JspServletBase._jspReleaseTag(tag);
            }
        }
    }

    /**
     * Draws a text field by id and css class; the page uses it for ids 51002, 51003 and 51004, all
     * with class "text".
     */
    public static int _jspWfText2(String id, String cssclass, Object _jspxWflwForm_1,
            PageContext pageContext) throws JspException {
        WTextFieldTag tag0;
        tag0 = ((WTextFieldTag) JspServletBase._jspGetTag(
                WTextFieldTag.class,
                pageContext, _jspxWflwForm_1));
        ((WComponentTag) tag0).setId(id);
        ((WComponentTag) tag0).setCssclass(cssclass);
        try {
            tag0.doStartTag();
            return ((WComponentTag) tag0).doEndTag();
        } finally {
            if (tag0 != null) {
                tag0.release();
                JspServletBase._jspReleaseTag(tag0);
            }
        }
    }

    /**
     * Draws a combo box by id and css class; the page uses it once, for id 51005 with class
     * "select".
     */
    public static int _jspWfCombobox3(String id, String cssclass,
            Object _jspxWflwForm_1, PageContext pageContext) throws JspException {
        WComboBoxTag tag1;
        tag1 = ((WComboBoxTag) JspServletBase._jspGetTag(
                WComboBoxTag.class,
                pageContext, _jspxWflwForm_1));
        ((WComponentTag) tag1).setId(id);
        ((WComponentTag) tag1).setCssclass(cssclass);
        try {
            tag1.doStartTag();
            return tag1.doEndTag();
        } finally {
            if (tag1 != null) {
                tag1.release();
                JspServletBase._jspReleaseTag(tag1);
            }
        }
    }

    /**
     * Draws a button with only an id set, and runs its start and end calls through the WLabelTag
     * type; the page uses ids 51097 and 51098.
     */
    public static int _jspWflwButton4(String id, Object _jspxWflwForm_1, PageContext pageContext)
        throws JspException {
        LWButtonTag tag2;
        tag2 = ((LWButtonTag) JspServletBase._jspGetTag(
                LWButtonTag.class,
                pageContext, _jspxWflwForm_1));
        ((WComponentTag) tag2).setId(id);
        try {
            ((WLabelTag) tag2).doStartTag();
            return ((WLabelTag) tag2).doEndTag();
        } finally {
            if (tag2 != null) {
                tag2.release();
                JspServletBase._jspReleaseTag(tag2);
            }
        }
    }

    /**
     * All output for a request goes through one page context, whose writer is flushed and released
     * in the outer finally on a normal end, an early return or an error.
     */
    public void _jspService(final HttpServletRequest request, final HttpServletResponse response)
        throws IOException, ServletException 
    {
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        final Object page = this;
        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // The content type and charset are set before the page context and its writer exist,
            // since a servlet response ignores a charset set after the writer is obtained.
            response.setContentType("text/html;charset=UTF-8");
            // The arguments ask for no error page URL, a session, the default buffer size (-1) and
            // auto-flush.
            pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
            out = pageContext.getOut();
            // Fixed segments need the JspMagicWriter form of the writer; if the factory's writer
            // is not one, the cast fails and the error path below runs.
            final JspMagicWriter _jspWriter = (JspMagicWriter) out;
            _jspDecode(0, 2, _jspWriter);
            _jspDecode(2, 4, _jspWriter);
            _jspDecode(4, 10, _jspWriter);
            // The text direction is printed between fixed segments 4-10 and 10-12, and it is the
            // only value written straight to out.
            out.print(LtrRtl.getDirection());
            _jspDecode(10, 12, _jspWriter);
            {
                WBodyTag tag;
                int _jspxEvalWfBody_0_0;
                // The body tag has no parent because it is the outermost tag on the page.
                tag = (WBodyTag) JspServletBase._jspGetTag(
                        WBodyTag.class,
                        pageContext, null);
                try {
                    _jspxEvalWfBody_0_0 = tag.doStartTag();
                    // 1 is EVAL_BODY_INCLUDE; the body is then written and repeated as long as
                    // doAfterBody returns 2, EVAL_BODY_AGAIN.
                    if (_jspxEvalWfBody_0_0 == 1) {
                        int _jspxEvalWfBody_0_0_0;
                        do {
                            _jspDecode(12, 14, _jspWriter);
                            LWFormTag tag0;
                            // The form takes the body tag as parent and id 51099, and every
                            // control below takes the form as its parent.
                            tag0 = (LWFormTag) JspServletBase._jspGetTag(
                                    LWFormTag.class,
                                    pageContext, tag);
                            ((WComponentTag) tag0).setId("51099");
                            int _jspxEvalWflwForm_1_0;
                            try {
                                _jspxEvalWflwForm_1_0 = tag0.doStartTag();
                                if (_jspxEvalWflwForm_1_0 == 1) {
                                    int _jspxEvalWflwForm_1_0_5;
                                    do {
                                        _jspDecode(14, 20, _jspWriter);
                                        // Returning on 5 still runs the finally blocks, so the
                                        // form and body tags are released and the writer flushed
                                        // before the request ends.
                                        if (_jspWfLabel0("rdesktop", "$desktop_active", tag0, pageContext) == 5) {
                                            return;
                                        }
                                        _jspDecode(20, 26, _jspWriter);
                                        if (_jspWfCheckbox1("51001", "", "radio", tag0, pageContext) == 5) {
                                            return;
                                        }
                                        _jspDecode(26, 32, _jspWriter);
                                        if (_jspWfLabel0("rdesktop", "$desktop_user", tag0,pageContext) == 5) {
                                            return;
                                        }
                                        _jspDecode(32, 34, _jspWriter);
                                        if (_jspWfText2("51002", "text", tag0, pageContext) == 5) {
                                            return;
                                        }
                                        _jspDecode(34, 40, _jspWriter);
                                        if (_jspWfLabel0("rdesktop", "$desktop_pwd", tag0, pageContext) == 5) { 
                                            return; 
                                        }
                                        _jspDecode(40, 42, _jspWriter);
                                        if (_jspWfText2("51003", "text", tag0, pageContext) == 5) {
                                            return;
                                        }
                                        _jspDecode(42, 48, _jspWriter);
                                        if (_jspWfLabel0("rdesktop", "$desktop_pwd", tag0, pageContext) == 5) {
                                            return;
                                        }
                                        _jspDecode(48, 50, _jspWriter);
                                        if (_jspWfText2("51004", "text", tag0, pageContext) == 5) {
                                            return;
                                        }
                                        _jspDecode(50, 58, _jspWriter);
                                        if (_jspWfLabel0("rdesktop", "$user_level_label", tag0, pageContext) == 5) { 
                                            return; 
                                        }
                                        _jspDecode(58, 60, _jspWriter);
                                        // 51005, startIndex + 5: the page's class makes no
                                        // level combo box, and 51004 is the password
                                        // confirmation field above.
                                        if (_jspWfCombobox3("51005", "select", tag0, pageContext) == 5) {
                                            return;
                                        }
                                        _jspDecode(60, 82, _jspWriter);
                                        if (_jspWflwButton4("51097", tag0, pageContext) == 5) {
                                            return;
                                        }
                                        _jspDecode(82, 88, _jspWriter);
                                        if (_jspWflwButton4("51098", tag0, pageContext) == 5) {
                                            return;
                                        }
                                        _jspDecode(88, 90, _jspWriter);
                                        // The form's loop runs once unless doAfterBody returns 2,
                                        // in which case every control is drawn again.
                                        _jspxEvalWflwForm_1_0_5 = tag0.doAfterBody();
                                    } while (_jspxEvalWflwForm_1_0_5 == 2);
                                }
                                // doEndTag runs whether or not the body was shown, and a 5 from it
                                // ends the page.
                                _jspxEvalWflwForm_1_0 = tag0.doEndTag();
                                if (_jspxEvalWflwForm_1_0 == 5) {
                                    return;
                                }
                            } finally {
                                if (tag0 != null) {
                                    tag0.release();
                                    JspServletBase._jspReleaseTag(tag0);
                                }
                            }
                            // Segment 90-92 is written after the form tag is released, once per
                            // body pass.
                            _jspDecode(90, 92, _jspWriter);
                            _jspxEvalWfBody_0_0_0 = tag.doAfterBody();
                        } while (_jspxEvalWfBody_0_0_0 == 2);
                    }
                    _jspxEvalWfBody_0_0 = tag.doEndTag();
                    if (_jspxEvalWfBody_0_0 == 5) {
                        return;
                    }
                } finally {
                    if (tag != null) {
                        tag.release();
                        JspServletBase._jspReleaseTag(tag);
                    }
                }
                // The last segment, 92-94, is written only if the body tag's end code was not 5.
                _jspDecode(92, 94, _jspWriter);
            }
        }
        catch (Exception ex) {
            // Output already buffered is discarded so error handling starts from an empty buffer;
            // with a zero-size buffer there is nothing to clear.
            if (out != null && out.getBufferSize()!=0) {
                out.clearBuffer();
            }
            if (pageContext != null) {
                // With a page context, the exception goes to its handler; if the context was never
                // made, the exception is wrapped in a ServletException instead.
                pageContext.handlePageException(ex);    	
            }
            else {
                throw new ServletException(ex);
            }
        } 
        catch (Throwable th) {
            // Throwables that are not Exceptions, such as Errors, are wrapped in a
            // ServletException.
            throw new ServletException(th); 
        }
        finally {
            // Flushing here sends the output on every path, and the page context is released only
            // when both the factory and the context were obtained.
            if (out != null) {
                out.flush();
            }
            if ((_jspxFactory != null) && (pageContext!=null)) {
                _jspxFactory.releasePageContext(pageContext);
            }
        }
    }
}
