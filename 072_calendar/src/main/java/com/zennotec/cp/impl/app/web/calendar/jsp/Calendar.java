/*
 * Renders the calendar page as HTML by writing consecutive byte ranges of static markup and
 * placing wgui tag output between them. _jspService gets a page context and writer and writes the
 * ranges through _jspDecode. It inserts the text direction, then opens a body tag with a form tag
 * nested in it. Inside the form it renders labels, checkboxes, text fields, a combo box and
 * buttons through the static helpers. Each helper gets a tag via JspServletBase._jspGetTag with
 * the form as parent, sets attributes, runs start and end, and hands the tag back in a finally
 * block. The ranges run without gaps from 0 to 10190, each starting where the previous one ended,
 * so adding or moving a widget means re-splitting them.
 */
package com.zennotec.cp.impl.app.web.calendar.jsp;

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
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * JSP page for the calendar view. Static text is read from the "Calendar.res" resource by byte
 * range, and wgui tags are rendered between those ranges.
 */
public class Calendar extends JspBestPerformanceBase {
    /**
     * Sets the resource that every _jspDecode range in _jspService reads from, so it has to be in
     * place before the first request is served.
     */
    public Calendar() {
        _jspSetResourceName("Calendar.res");
    }

    /**
     * Renders a label from a resource type and text key and returns doEndTag's result, which
     * callers compare with Tag.SKIP_PAGE. The doStartTag result is ignored, so any body the tag
     * asks for is never evaluated. The finally block calls release() and then _jspReleaseTag even
     * when doStartTag or doEndTag throws, so an exception still hands the tag back.
     */
    public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext)
            throws JspException {
        WLabelTag _jspLabel = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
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
     * Renders a checkbox with an id, text and CSS class, following the same get, set, start, end
     * and release sequence as the label helper. _jspService calls it with empty text and the class
     * "radio".
     */
    public static int _jspWfCheckbox1(String id, String text, String cssclass, Object parent,
            PageContext pageContext) throws JspException {
        WCheckBoxTag _jspCheckbox = (WCheckBoxTag) JspServletBase._jspGetTag(WCheckBoxTag.class, pageContext, parent);
        _jspCheckbox.setId(id);
        _jspCheckbox.setText(text);
        _jspCheckbox.setCssclass(cssclass);
        try {
            _jspCheckbox.doStartTag();
            return _jspCheckbox.doEndTag();
        } finally {
            if (_jspCheckbox != null) {
                _jspCheckbox.release();
                JspServletBase._jspReleaseTag(_jspCheckbox);
            }
        }
    }

    /**
     * Renders a text field with only an id and CSS class, leaving the style unset; _jspWfText5 is
     * the variant that also sets a style.
     */
    public static int _jspWfText2(String id, String cssclass, Object parent, PageContext pageContext)
            throws JspException {
        WTextFieldTag _jspText = (WTextFieldTag) JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parent);
        _jspText.setId(id);
        _jspText.setCssclass(cssclass);
        try {
            _jspText.doStartTag();
            return _jspText.doEndTag();
        } finally {
            if (_jspText != null) {
                _jspText.release();
                JspServletBase._jspReleaseTag(_jspText);
            }
        }
    }

    /**
     * Renders a button whose onclick attribute carries a script string, returning doEndTag's
     * result for the SKIP_PAGE check.
     */
    public static int _jspWflwButton3(String id, String onclick, Object parent, PageContext pageContext)
            throws JspException {
        LWButtonTag _jspButton = (LWButtonTag) JspServletBase._jspGetTag(LWButtonTag.class, pageContext, parent);
        _jspButton.setId(id);
        _jspButton.setOnclick(onclick);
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

    /**
     * Renders a combo box with an id and CSS class; the ids passed by _jspService are plain string
     * literals.
     */
    public static int _jspWfCombobox4(String id, String cssclass, Object parent, PageContext pageContext)
            throws JspException {
        WComboBoxTag _jspCombobox = (WComboBoxTag) JspServletBase._jspGetTag(WComboBoxTag.class, pageContext, parent);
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
     * Same as _jspWfText2 plus an inline style, which _jspService uses with "display: none;" to
     * emit two hidden fields.
     */
    public static int _jspWfText5(String id, String cssclass, String style, Object parent,
            PageContext pageContext) throws JspException {
        WTextFieldTag _jspText = (WTextFieldTag) JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parent);
        _jspText.setId(id);
        _jspText.setCssclass(cssclass);
        _jspText.setStyle(style);
        try {
            _jspText.doStartTag();
            return _jspText.doEndTag();
        } finally {
            if (_jspText != null) {
                _jspText.release();
                JspServletBase._jspReleaseTag(_jspText);
            }
        }
    }

    /**
     * Renders a button with only an id and no onclick attribute.
     */
    public static int _jspWflwButton6(String id, Object parent, PageContext pageContext) throws JspException {
        LWButtonTag _jspButton = (LWButtonTag) JspServletBase._jspGetTag(LWButtonTag.class, pageContext, parent);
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

    /**
     * Writes the whole page for one request; a SKIP_PAGE from any tag returns at once, but the
     * finally blocks still release the tags, flush the writer and release the page context.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        Object page = this;
        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // The content type is set before the page context and its writer exist, so the UTF-8
            // charset is in place before any output is written.
            response.setContentType("text/html;charset=UTF-8");
            // Per JspFactory.getPageContext: no error page URL, a session is required, -1 asks for
            // the default buffer size, and autoflush is on.
            pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
            out = pageContext.getOut();
            // The writer must be a JspMagicWriter for _jspDecode; any other writer type throws
            // ClassCastException, which the catch (Exception) block below hands to
            // handlePageException.
            JspMagicWriter _jspWriter = (JspMagicWriter) out;
            _jspDecode(0, 2, _jspWriter);
            _jspDecode(2, 4, _jspWriter);
            _jspDecode(4, 10, _jspWriter);
            // The direction string is spliced between byte 10 and byte 286 of the resource, so it
            // lands inside the page head.
            out.print(LtrRtl.getDirection());
            _jspDecode(10, 286, _jspWriter);
            WBodyTag _jspxWfBody_0 = null;
            // A null parent makes the body tag the outermost tag; the form below names it as
            // parent.
            _jspxWfBody_0 = (WBodyTag) JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);
            try {
                int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
                // Standard Tag constants are SKIP_BODY 0, EVAL_BODY_INCLUDE 1 and
                // EVAL_BODY_BUFFERED 2, so only 1 enters the body. A result of 2 skips the body
                // entirely, just as 0 does.
                if (_jspxEvalWfBody_0 != 0 && _jspxEvalWfBody_0 == 1) {
                    // The whole body, including the nested form, is written again each time
                    // doAfterBody returns BodyTag.EVAL_BODY_AGAIN.
                    do {
                        _jspDecode(286, 288, _jspWriter);
                        LWFormTag _jspxWflwForm_1 = null;
                        _jspxWflwForm_1 = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0);
                        // Form id given as a literal; the child widgets below carry their own
                        // literal ids.
                        _jspxWflwForm_1.setId("52099");
                        try {
                            int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();
                            if (_jspxEvalWflwForm_1 != 0 && _jspxEvalWflwForm_1 == 1) {
                                do {
                                    _jspDecode(288, 298, _jspWriter);
                                    // Twelve month labels with resource type "CP-CAL" follow. Each
                                    // is separated by a large static range of month markup, for
                                    // example 298 to 1106, which is 808 bytes.
                                    if (_jspWfLabel0("CP-CAL", "$Calendar.January", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(298, 1106, _jspWriter);
                                    if (_jspWfLabel0("CP-CAL", "$Calendar.February", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(1106, 1894, _jspWriter);
                                    if (_jspWfLabel0("CP-CAL", "$Calendar.March", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(1894, 2722, _jspWriter);
                                    if (_jspWfLabel0("CP-CAL", "$Calendar.April", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(2722, 3534, _jspWriter);
                                    if (_jspWfLabel0("CP-CAL", "$Calendar.May", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(3534, 4362, _jspWriter);
                                    if (_jspWfLabel0("CP-CAL", "$Calendar.June", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(4362, 5170, _jspWriter);
                                    if (_jspWfLabel0("CP-CAL", "$Calendar.July", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(5170, 5998, _jspWriter);
                                    if (_jspWfLabel0("CP-CAL", "$Calendar.August", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(5998, 6830, _jspWriter);
                                    if (_jspWfLabel0("CP-CAL", "$Calendar.September", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(6830, 7638, _jspWriter);
                                    if (_jspWfLabel0("CP-CAL", "$Calendar.October", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(7638, 8464, _jspWriter);
                                    if (_jspWfLabel0("CP-CAL", "$Calendar.November", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(8464, 9270, _jspWriter);
                                    if (_jspWfLabel0("CP-CAL", "$Calendar.December", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(9270, 10088, _jspWriter);
                                    // From here on the labels use resource type "calendar" and the
                                    // gaps between widgets shrink to a few bytes of markup.
                                    if (_jspWfLabel0("calendar", "$scene_active", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(10088, 10094, _jspWriter);
                                    // Checkbox 52001 is styled "radio"; 52002 below follows the
                                    // same pattern.
                                    if (_jspWfCheckbox1("52001", "", "radio", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(10094, 10100, _jspWriter);
                                    if (_jspWfLabel0("calendar", "$scene_recurrent", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(10100, 10106, _jspWriter);
                                    if (_jspWfCheckbox1("52002", "", "radio", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(10106, 10112, _jspWriter);
                                    if (_jspWfLabel0("calendar", "$scene_start_time", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(10112, 10114, _jspWriter);
                                    if (_jspWfText2("52003", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(10114, 10120, _jspWriter);
                                    // This is the only button given an onclick; the script calls
                                    // unsetSpecialDay on the selected day through the top window.
                                    if (_jspWflwButton3("52006",
                                            "top.w.main.content.unsetSpecialDay(top.w.main.content.selectedDay);",
                                            _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(10120, 10130, _jspWriter);
                                    if (_jspWfLabel0("calendar", "$user_level_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(10130, 10136, _jspWriter);
                                    if (_jspWfCombobox4("52011", "select", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(10136, 10144, _jspWriter);
                                    // Fields 52004 and 52005 are emitted with inline "display:
                                    // none;", so they are in the form but not shown.
                                    if (_jspWfText5("52004", "text", "display: none;", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(10144, 10146, _jspWriter);
                                    if (_jspWfText5("52005", "text", "display: none;", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(10146, 10164, _jspWriter);
                                    // Buttons 52097 and 52098 get only ids, through
                                    // _jspWflwButton6.
                                    if (_jspWflwButton6("52097", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(10164, 10170, _jspWriter);
                                    if (_jspWflwButton6("52098", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
                                        return;
                                    _jspDecode(10170, 10172, _jspWriter);
                                } while (_jspxWflwForm_1.doAfterBody() == BodyTag.EVAL_BODY_AGAIN);
                            }
                            // doEndTag runs whether the form body was entered or skipped, and a
                            // SKIP_PAGE here ends the page before the closing markup.
                            if (_jspxWflwForm_1.doEndTag() == Tag.SKIP_PAGE)
                                return;
                        } finally {
                            // Releases the form tag on every path out of the try, including the
                            // early returns inside the body loop.
                            if (_jspxWflwForm_1 != null) {
                                _jspxWflwForm_1.release();
                                JspServletBase._jspReleaseTag(_jspxWflwForm_1);
                            }
                        }
                        // Markup after the form but still inside the body loop, so it is repeated
                        // if the body tag asks for another pass.
                        _jspDecode(10172, 10188, _jspWriter);
                    } while (_jspxWfBody_0.doAfterBody() == BodyTag.EVAL_BODY_AGAIN);
                }
                // The body end tag gets the same SKIP_PAGE handling as the form's.
                if (_jspxWfBody_0.doEndTag() == Tag.SKIP_PAGE)
                    return;
            } finally {
                // Hands back the body tag after the form has already been handed back in its own
                // finally block.
                if (_jspxWfBody_0 != null) {
                    _jspxWfBody_0.release();
                    JspServletBase._jspReleaseTag(_jspxWfBody_0);
                }
            }
            // The last range ends at 10190, where the resource data handled by this page ends.
            _jspDecode(10188, 10190, _jspWriter);
        } catch (Exception ex) {
            // Pending buffered output is discarded before error handling so a half-written page is
            // not sent; a writer with buffer size 0 holds nothing to clear.
            if (out != null) {
                if (out.getBufferSize() != 0) {
                    out.clearBuffer();
                }
            }
            // If the page context was obtained, handlePageException handles the exception; if the
            // factory or getPageContext failed first, the exception is wrapped instead.
            if (pageContext != null) {
                pageContext.handlePageException(ex);
            } else {
                throw new ServletException(ex);
            }
        } catch (Throwable t) {
            // Throwables that are not Exceptions, such as Errors, are wrapped in ServletException
            // without the buffer clearing done above.
            throw new ServletException(t);
        } finally {
            // Flushing in finally sends buffered output on normal completion, on SKIP_PAGE returns
            // and after error handling.
            if (out != null) {
                out.flush();
            }
            // The page context is released only when the factory actually produced one.
            if (_jspxFactory != null && pageContext != null) {
                _jspxFactory.releasePageContext(pageContext);
            }
        }
    }
}
