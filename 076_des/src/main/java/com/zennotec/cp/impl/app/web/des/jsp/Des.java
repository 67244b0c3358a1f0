/*
 * Renders the des settings page as an HTTP response. It sets a UTF-8 HTML content type and writes
 * consecutive _jspDecode ranges and the LtrRtl text direction. It then nests a body tag and a form
 * with id 65099 that holds labels, two text fields, two checkboxes, a combo box and two buttons.
 * Each widget comes from a static helper that gets a tag via JspServletBase._jspGetTag, sets its
 * attributes, runs doStartTag and doEndTag, and hands the tag back in a finally block. A SKIP_PAGE
 * result ends the response early; exceptions clear the buffer and go to the page context.
 */
package com.zennotec.cp.impl.app.web.des.jsp;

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

public class Des extends JspBestPerformanceBase {

    /**
     * The resource name Des.res is set once here, before any request reaches _jspService.
     */
    public Des() {
            _jspSetResourceName("Des.res");
    }

    /**
     * Emits one label: the tag is obtained under the given parent, given its resource type and
     * text, and its doEndTag result is returned so the caller can stop on SKIP_PAGE. The finally
     * block calls release and _jspReleaseTag even when doStartTag or doEndTag throws.
     */
    public static int _jspWfLabel0(String restype, String value, Object parent, PageContext __pageContext) throws JspException
    {
        WLabelTag __tag0 = (WLabelTag)JspServletBase._jspGetTag(WLabelTag.class, __pageContext, parent);

	__tag0.setRestype(restype);
	__tag0.setText(value);

            try
            {
                    __tag0.doStartTag();
                    return __tag0.doEndTag();
            }
            finally
            {
                    if (__tag0 != null)
                    {
                            __tag0.release();
                            JspServletBase._jspReleaseTag(__tag0);
                    }
            }
    }

    /**
     * Same pattern for a text field; the page passes ids 65001 and 65002, which equal startIndex
     * 65000 plus the offsets used for the two volume fields.
     */
    public static int _jspWfText1(String id, String cssclass, Object parent, PageContext __pageContext) throws JspException
    {
        WTextFieldTag __tag0 = (WTextFieldTag)JspServletBase._jspGetTag(WTextFieldTag.class, __pageContext, parent);

	__tag0.setId(id);
	__tag0.setCssclass(cssclass);

            try
            {
                    __tag0.doStartTag();
                    return __tag0.doEndTag();
            }
            finally
            {
                    if (__tag0 != null)
                    {
                            __tag0.release();
                            JspServletBase._jspReleaseTag(__tag0);
                    }
            }
    }

    /**
     * Same pattern for a checkbox; the page passes an empty label, css class radio and ids 65015
     * and 65016.
     */
    public static int _jspWfCheckbox2(String id, String label, String cssclass, Object parent, PageContext __pageContext) throws JspException
    {
        WCheckBoxTag __tag0 = (WCheckBoxTag)JspServletBase._jspGetTag(WCheckBoxTag.class, __pageContext, parent);

	__tag0.setId(id);
	__tag0.setText(label);
	__tag0.setCssclass(cssclass);

            try
            {
                    __tag0.doStartTag();
                    return __tag0.doEndTag();
            }
            finally
            {
                    if (__tag0 != null)
                    {
                            __tag0.release();
                            JspServletBase._jspReleaseTag(__tag0);
                    }
            }
    }

    /**
     * Used once, with id 65003 (65000 + 3, the user-level combo box) and css class select.
     */
    public static int _jspWfCombobox3(String id, String cssclass, Object parent, PageContext __pageContext) throws JspException
    {
        WComboBoxTag __tag0 = (WComboBoxTag)JspServletBase._jspGetTag(WComboBoxTag.class, __pageContext, parent);

	__tag0.setId(id);
	__tag0.setCssclass(cssclass);

            try
            {
                    __tag0.doStartTag();
                    return __tag0.doEndTag();
            }
            finally
            {
                    if (__tag0 != null)
                    {
                            __tag0.release();
                            JspServletBase._jspReleaseTag(__tag0);
                    }
            }
    }

    /**
     * Only the id is set; the page uses 65097 and 65098 for its two buttons.
     */
    public static int _jspWflwButton4(String id, Object parent, PageContext __pageContext) throws JspException
    {
        LWButtonTag __tag0 = (LWButtonTag)JspServletBase._jspGetTag(LWButtonTag.class, __pageContext, parent);

	__tag0.setId(id);

            try
            {
                    __tag0.doStartTag();
                    return __tag0.doEndTag();
            }
            finally
            {
                    if (__tag0 != null)
                    {
                            __tag0.release();
                            JspServletBase._jspReleaseTag(__tag0);
                    }
            }
    }

    public void _jspService(HttpServletRequest __request, HttpServletResponse __response) throws IOException, ServletException
    {
            JspFactory __jspxFactory = null;
            PageContext __pageContext = null;
            JspWriter out = null;
            Object page = this;

            try
            {
                    __jspxFactory = JspFactory.getDefaultFactory();
                    // Set before the page context and writer exist, so the UTF-8 charset applies
                    // to everything written.
                    __response.setContentType("text/html;charset=UTF-8");
                    // Per the JspFactory signature: no error page URL, a session is needed, buffer
                    // -1 means the default size, and autoflush is on.
                    __pageContext = __jspxFactory.getPageContext(this, __request, __response, "", true, -1, true);

                    out = __pageContext.getOut();

                // _jspDecode takes a JspMagicWriter; any other writer type throws
                // ClassCastException here, which the catch below hands to the page context.
                JspMagicWriter __jspWriter = (JspMagicWriter)out;;



                // The _jspDecode ranges across the method run without gaps from 0 to 96 on the
                // same writer, interleaved with the direction text and the tags.
                _jspDecode(0, 2, __jspWriter);



                _jspDecode(2, 4, __jspWriter);


                _jspDecode(4, 10, __jspWriter);

                // The text direction from LtrRtl goes between ranges 4..10 and 10..12.
                out.print(LtrRtl.getDirection()); 
                _jspDecode(10, 12, __jspWriter);






                WBodyTag __tag2 = null;


                // The body tag has a null parent and encloses everything up to range 94.
                __tag2 = (WBodyTag)JspServletBase._jspGetTag(WBodyTag.class, __pageContext, null);

            try
            {
                    int __i2 = __tag2.doStartTag();

                    // The test reduces to __i2 == EVAL_BODY_INCLUDE; any other start result,
                    // SKIP_BODY or EVAL_BODY_BUFFERED alike, skips the body and goes straight to
                    // doEndTag.
                    if (__i2 != Tag.SKIP_BODY && __i2 == Tag.EVAL_BODY_INCLUDE)
                    {
                            // The body, including the whole form, renders again on each pass that
                            // doAfterBody answers with EVAL_BODY_AGAIN.
                            do
                            {
                                    _jspDecode(12, 14, __jspWriter);



                                            LWFormTag __tag3 = null;




                                            // The form is obtained with the body tag as parent,
                                            // and its id 65099 is the top of the range above
                                            // startIndex 65000.
                                            __tag3 = (LWFormTag)JspServletBase._jspGetTag(LWFormTag.class, __pageContext, __tag2);

								__tag3.setId("65099");

                                    try
                                    {	
                                            int __i3 = __tag3.doStartTag();
                                            // Same reduction as for the body: only
                                            // EVAL_BODY_INCLUDE renders the form contents.
                                            if (__i3 != Tag.SKIP_BODY && __i3 == Tag.EVAL_BODY_INCLUDE)
                                            {
                                                    do
                                                    {


                                                            _jspDecode(14, 20, __jspWriter);




                                                                    // Each widget call returns its tag's doEndTag
                                                                    // result. On SKIP_PAGE the method returns at once;
                                                                    // the finally blocks still release the form and body
                                                                    // tags, and the outer finally flushes output and
                                                                    // releases the page context.
                                                                    if (_jspWfLabel0("des", "$ringtone_volume", __tag3, __pageContext) == Tag.SKIP_PAGE)
                                                                            return ;


                                                            _jspDecode(20, 22, __jspWriter);




                                                                    if (_jspWfText1("65001", "text", __tag3, __pageContext) == Tag.SKIP_PAGE)
                                                                            return ;


                                                            _jspDecode(22, 28, __jspWriter);




                                                                    if (_jspWfLabel0("des", "$call_volume", __tag3, __pageContext) == Tag.SKIP_PAGE)
                                                                            return ;


                                                            _jspDecode(28, 30, __jspWriter);




                                                                    if (_jspWfText1("65002", "text", __tag3, __pageContext) == Tag.SKIP_PAGE)
                                                                            return ;


                                                            _jspDecode(30, 36, __jspWriter);




                                                                    // The checkbox labels use resource type webaccess
                                                                    // rather than des.
                                                                    if (_jspWfLabel0("webaccess", "$activate_pin_on_top_label", __tag3, __pageContext) == Tag.SKIP_PAGE)
                                                                            return ;


                                                            _jspDecode(36, 42, __jspWriter);




                                                                    // An empty label string, so the visible text comes
                                                                    // from the label emitted just before it.
                                                                    if (_jspWfCheckbox2("65015", "", "radio", __tag3, __pageContext) == Tag.SKIP_PAGE)
                                                                            return ;


                                                            _jspDecode(42, 48, __jspWriter);




                                                                    if (_jspWfLabel0("webaccess", "$activate_screen_saver", __tag3, __pageContext) == Tag.SKIP_PAGE)
                                                                            return ;


                                                            _jspDecode(48, 54, __jspWriter);




                                                                    if (_jspWfCheckbox2("65016", "", "radio", __tag3, __pageContext) == Tag.SKIP_PAGE)
                                                                            return ;


                                                            _jspDecode(54, 60, __jspWriter);




                                                                    if (_jspWfLabel0("des", "$user_level_label", __tag3, __pageContext) == Tag.SKIP_PAGE)
                                                                            return ;


                                                            _jspDecode(60, 62, __jspWriter);




                                                                    // The user-level combo box, the only widget with css
                                                                    // class select.
                                                                    if (_jspWfCombobox3("65003", "select", __tag3, __pageContext) == Tag.SKIP_PAGE)
                                                                            return ;


                                                            _jspDecode(62, 84, __jspWriter);




                                                                    // The two buttons are separated only by the 84..90
                                                                    // range.
                                                                    if (_jspWflwButton4("65097", __tag3, __pageContext) == Tag.SKIP_PAGE)
                                                                            return ;


                                                            _jspDecode(84, 90, __jspWriter);




                                                                    if (_jspWflwButton4("65098", __tag3, __pageContext) == Tag.SKIP_PAGE)
                                                                            return ;


                                                            _jspDecode(90, 92, __jspWriter);



                                                            // Any result other than EVAL_BODY_AGAIN ends the
                                                            // form loop.
                                                            int __t3 = __tag3.doAfterBody();
                                                            if (__t3 != BodyTag.EVAL_BODY_AGAIN)
                                                                    break;
                                                    }
                                                    while (true);
                                            }
                                            // Reached whether or not the form body ran; SKIP_PAGE
                                            // here also ends the response.
                                            if (__tag3.doEndTag() == Tag.SKIP_PAGE)
                                                    return ;
                                    }
                                    finally
                                    {
                                            // Runs on every exit from the form block, early
                                            // SKIP_PAGE returns included, so the form tag is
                                            // always handed back.
                                            if (__tag3 != null)
                                            {
                                                    __tag3.release();
                                                    JspServletBase._jspReleaseTag(__tag3);
                                            }
                                    }
                                    // Range 92..94 follows the form inside each body pass.
                                    _jspDecode(92, 94, __jspWriter);



                                    // Any result other than EVAL_BODY_AGAIN ends the body loop.
                                    int __t2 = __tag2.doAfterBody();
                                    if (__t2 != BodyTag.EVAL_BODY_AGAIN)
                                            break;
                            }
                            while (true);
                    }
                    // The body's end tag can still stop the page after its contents were written.
                    if (__tag2.doEndTag() == Tag.SKIP_PAGE)
                            return ;
            }
            finally
            {
                    if (__tag2 != null)
                    {
                            __tag2.release();
                            JspServletBase._jspReleaseTag(__tag2);
                    }
            }
            // The final range 94..96 is written only after the body tag has been released.
            _jspDecode(94, 96, __jspWriter);
                    return ;

            }
        catch (Exception ex) {
            // Discards partial page output so the error handling starts from an empty buffer;
            // skipped when the buffer size is 0.
            if (out != null && out.getBufferSize() != 0) {
                out.clearBuffer();
            }
            // The page context exists only if getPageContext succeeded; a failure before that,
            // such as in getPageContext itself, is wrapped in a ServletException instead.
            if (__pageContext != null) {
                __pageContext.handlePageException(ex);
            } else {
                throw new ServletException(ex);
            }
        } catch (Throwable t) {
            // Throwables that are not Exceptions are always wrapped in a ServletException.
            throw new ServletException(t);
        } finally {
                // Runs on every exit, early returns and exceptions included: pending output is
                // flushed, then the page context goes back to the factory if both were obtained.
                if (out != null)
                {
                        out.flush();
                }
                if (__jspxFactory != null && __pageContext != null)
                {
                        __jspxFactory.releasePageContext(__pageContext);
                }
        }
    }
}
