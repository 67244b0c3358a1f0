/*
 * Renders an HTML network-settings page: a body tag wraps a form holding labelled inputs for DHCP,
 * IP address, subnet mask, gateway, two DNS servers and several wireless options, plus two
 * buttons. _jspService creates the page context and writer, then alternates _jspDecode calls over
 * consecutive index ranges with the text-direction value and nested tag calls. The four static
 * helpers each drive one child tag of the form through its start and end calls. Every tag comes
 * from _jspGetTag and goes back through release and _jspReleaseTag in a finally block, so an early
 * SKIP_PAGE return or an exception still hands it back.
 */
package com.zennotec.cp.impl.app.web.network.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Page class whose constructor and static helpers feed _jspService; only _jspService is invoked
 * per request, and it reaches the helpers in a fixed order.
 */
public class Network extends JspBestPerformanceBase
{
    /**
     * Registers the resource name Network.res with the base class at construction, so it is set
     * before any request reaches _jspService.
     */
    public Network()
{
    _jspSetResourceName("Network.res");
}


    /**
     * Emits one label as a child of parent, the enclosing form here, with restype fixed by the
     * caller to "network" and text values such as "$dhcp". The doStartTag result is ignored and no
     * body is evaluated; the caller gets only the doEndTag result and compares it with SKIP_PAGE.
     */
    public static int _jspWfLabel0(final String restype, final String value, final Object parent, final PageContext pageContext) throws javax.servlet.jsp.JspException
    {
        WLabelTag tag = (WLabelTag)_jspGetTag(WLabelTag.class, pageContext, parent);
        tag.setRestype(restype);
        tag.setText(value);

        try
        {
            tag.doStartTag();
            return tag.doEndTag();
        }
        finally
        {
            // Runs whether doStartTag or doEndTag returns normally or throws, so the tag is always
            // released before the exception or return value leaves the method.
            if (tag != null)
            {
                tag.release();
                _jspReleaseTag(tag);
            }
        }
    }

    /**
     * Same lifecycle as the label helper, but sets an element id and CSS class; every call in
     * _jspService passes "select" as the class.
     */
    public static int _jspWfCombobox1(final String id, final String cssclass, final Object parent, final PageContext pageContext) throws javax.servlet.jsp.JspException
    {
        WComboBoxTag tag = (WComboBoxTag)_jspGetTag(WComboBoxTag.class, pageContext, parent);
        tag.setId(id);
        tag.setCssclass(cssclass);

        try
        {
            tag.doStartTag();
            return tag.doEndTag();
        }
        finally
        {
            if (tag != null)
            {
                tag.release();
                _jspReleaseTag(tag);
            }
        }
    }

    /**
     * Same lifecycle for a text input; each call in _jspService passes "text" as the class, so
     * only the id differs between fields.
     */
    public static int _jspWfText2(final String id, final String cssclass, final Object parent, final PageContext pageContext) throws javax.servlet.jsp.JspException
    {
        WTextFieldTag tag = (WTextFieldTag)_jspGetTag(WTextFieldTag.class, pageContext, parent);
        tag.setId(id);
        tag.setCssclass(cssclass);
        try
        {
            tag.doStartTag();
            return tag.doEndTag();
        }
        finally
        {
            if (tag != null)
            {
                tag.release();
                _jspReleaseTag(tag);
            }
        }
    }

    /**
     * Button variant that sets only the id, with no CSS class; it is called twice, after the last
     * form field.
     */
    public static int _jspWflwButton3(final String id, final Object parent, final PageContext pageContext) throws javax.servlet.jsp.JspException
    {
        LWButtonTag tag = (LWButtonTag)_jspGetTag(LWButtonTag.class, pageContext, parent);
        tag.setId(id);

        try
        {
            tag.doStartTag();
            return tag.doEndTag();
        }
        finally
        {
            if (tag != null)
            {
                tag.release();
                _jspReleaseTag(tag);
            }
        }
    }

    /**
     * Serves one request by writing the whole page into the JSP writer. Any SKIP_PAGE from a tag
     * ends the method at once, but the nested finally blocks still release the form and body tags,
     * flush the writer and release the page context.
     */
    public void _jspService(final HttpServletRequest request, final HttpServletResponse response) throws java.io.IOException, ServletException
    {
        final Object page = this;
        javax.servlet.jsp.JspFactory jspxFactory = null;
        javax.servlet.jsp.PageContext pageContext = null;
        javax.servlet.jsp.JspWriter out = null;

        try
        {
            jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();
            // The content type with its UTF-8 charset is set before the page context and its
            // writer exist, because a charset set after the writer is obtained has no effect under
            // the servlet rules.
            response.setContentType("text/html;charset=UTF-8");
            // In order the arguments give no error page URL, request a session, pass -1 for the
            // default buffer size and turn on autoflush.
            pageContext = jspxFactory.getPageContext(this, request, response, "", true, -1, true);
            out = pageContext.getOut();
            // The cast assumes the writer handed back by the factory is a JspMagicWriter; any
            // other writer throws ClassCastException, which the catch for Exception below routes
            // to handlePageException.
            JspMagicWriter magicWriter = (JspMagicWriter)out;
            // The index ranges passed to _jspDecode run end to end from 0 to 148 over the whole
            // method (0-2, 2-4, 4-10, 10-12 and so on), so any new range inserted here must split
            // an existing one rather than overlap it.
            _jspDecode(0, 2, magicWriter);
            _jspDecode(2, 4, magicWriter);
            _jspDecode(4, 10, magicWriter);
            // The direction value from LtrRtl is written between ranges 4-10 and 10-12, the only
            // dynamic text printed directly rather than through a tag.
            out.print(LtrRtl.getDirection());
            _jspDecode(10, 12, magicWriter);
            {WBodyTag tag = null;
            // The body tag gets a null parent because it is the outermost tag; the form below
            // names it as its parent.
            tag = (WBodyTag)_jspGetTag(WBodyTag.class, pageContext, null);
            // The initial EVAL_BODY_INCLUDE is overwritten by doStartTag, and it matters only if
            // doStartTag throws, in which case the finally block still releases the tag.
            int evalResult2 = javax.servlet.jsp.tagext.TagSupport.EVAL_BODY_INCLUDE;
            try
            {
                evalResult2 = tag.doStartTag();
                if (evalResult2 == javax.servlet.jsp.tagext.TagSupport.EVAL_BODY_INCLUDE)
                {
                    // A do-while so the body runs once after EVAL_BODY_INCLUDE and repeats for as
                    // long as doAfterBody returns EVAL_BODY_AGAIN; each repeat re-emits ranges 12
                    // to 146 and the whole form a second time.
                    do
                    {
                        _jspDecode(12, 14, magicWriter);
                        {LWFormTag tag3 = null;
                        // The form is nested under the body tag, and it becomes the parent passed
                        // to every field helper below.
                        tag3 = (LWFormTag)_jspGetTag(LWFormTag.class, pageContext, tag);
                        tag3.setId("12699");
                        int evalResult4 = javax.servlet.jsp.tagext.TagSupport.EVAL_BODY_INCLUDE;
                        try
                        {
                            // If the form's doStartTag returns anything other than
                            // EVAL_BODY_INCLUDE, such as SKIP_BODY, none of the fields are
                            // written, yet doEndTag still runs below.
                            evalResult4 = tag3.doStartTag();
                            if (evalResult4 == javax.servlet.jsp.tagext.TagSupport.EVAL_BODY_INCLUDE)
                            {
                                do
                                {
                                    // Each field follows one pattern: a decode range, a label, a
                                    // short two-index range, then the input; ranges 14-20 and
                                    // 20-22 frame the DHCP label and its combo box.
                                    _jspDecode(14, 20, magicWriter);
                                    // A SKIP_PAGE result here returns at once, so the remaining
                                    // fields, both buttons and ranges 20 to 148 are never written.
                                    if (_jspWfLabel0("network","$dhcp", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(20, 22, magicWriter);
                                    // Combo boxes are used for the DHCP, WLAN/LAN, encryption and
                                    // algorithm fields; the rest are text inputs.
                                    if (_jspWfCombobox1("12601","select", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(22, 28, magicWriter);
                                    if (_jspWfLabel0("network","$ip_address", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(28, 30, magicWriter);
                                    if (_jspWfText2("12605","text", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(30, 36, magicWriter);
                                    if (_jspWfLabel0("network","$subnetmask", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(36, 38, magicWriter);
                                    if (_jspWfText2("12606","text", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(38, 44, magicWriter);
                                    if (_jspWfLabel0("network","$gateway", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(44, 46, magicWriter);
                                    if (_jspWfText2("12607","text", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(46, 52, magicWriter);
                                    if (_jspWfLabel0("network","$prim_dns", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(52, 54, magicWriter);
                                    if (_jspWfText2("12608","text", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(54, 60, magicWriter);
                                    if (_jspWfLabel0("network","$sec_dns", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(60, 62, magicWriter);
                                    if (_jspWfText2("12609","text", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(62, 68, magicWriter);
                                    if (_jspWfLabel0("network","$wlan_lan", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(68, 70, magicWriter);
                                    if (_jspWfCombobox1("12610","select", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(70, 76, magicWriter);
                                    if (_jspWfLabel0("network","$wlan_ssid", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(76, 78, magicWriter);
                                    if (_jspWfText2("12614","text", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(78, 86, magicWriter);
                                    if (_jspWfLabel0("network","$wlan_channel", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(86, 88, magicWriter);
                                    if (_jspWfText2("12615","text", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(88, 96, magicWriter);
                                    if (_jspWfLabel0("network","$wlan_encryption", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(96, 98, magicWriter);
                                    if (_jspWfCombobox1("12616","select", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(98, 104, magicWriter);
                                    if (_jspWfLabel0("network","$wlan_alg", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(104, 106, magicWriter);
                                    if (_jspWfCombobox1("12626","select", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(106, 112, magicWriter);
                                    if (_jspWfLabel0("network","$wlan_key", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(112, 114, magicWriter);
                                    if (_jspWfText2("12625","text", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    // Range 114-136 is the widest single span, written between the
                                    // key input and the first button.
                                    _jspDecode(114, 136, magicWriter);
                                    // The two buttons differ only by id and share the form as
                                    // parent, with range 136-142 written between them.
                                    if (_jspWflwButton3("12697", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(136, 142, magicWriter);
                                    if (_jspWflwButton3("12698", tag3, pageContext) == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                                    {
                                        return;
                                    }
                                    _jspDecode(142, 144, magicWriter);
                                    // Asks the form whether to write its body again; any result
                                    // other than EVAL_BODY_AGAIN leaves the loop.
                                    evalResult4 = tag3.doAfterBody();
                                } while (evalResult4 == javax.servlet.jsp.tagext.TagSupport.EVAL_BODY_AGAIN);
                            }
                            // doEndTag runs whether the body was written or skipped; a SKIP_PAGE
                            // result ends the page before range 144-146 and the body tag's own end
                            // call.
                            if (tag3.doEndTag() == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                            {
                                return;
                            }
                        }
                        finally
                        {
                            // Releasing in finally covers both the early returns above and
                            // exceptions, and it runs before the body tag is released, so the
                            // inner tag is always handed back first.
                            if (tag3 != null)
                            {
                                tag3.release();
                                _jspReleaseTag(tag3);
                            }
                        }
                        }
                        // Range 144-146 sits inside the body loop, so it is written again on every
                        // body repeat.
                        _jspDecode(144, 146, magicWriter);
                        evalResult2 = tag.doAfterBody();
                    } while (evalResult2 == javax.servlet.jsp.tagext.TagSupport.EVAL_BODY_AGAIN);
                }
                // A SKIP_PAGE from the body's end call skips only the closing range 146-148,
                // because the finally blocks still run.
                if (tag.doEndTag() == javax.servlet.jsp.tagext.TagSupport.SKIP_PAGE)
                {
                    return;
                }
            }
            finally
            {
                if (tag != null)
                {
                    tag.release();
                    _jspReleaseTag(tag);
                }
            }}
            // The last range, 146-148, is written once after the body tag closes and is reached
            // only when no tag asked to skip the page.
            _jspDecode(146, 148, magicWriter);
            return;
        }
        catch (final java.lang.Exception exc)
        {
            // A buffer size of 0 means unbuffered output with nothing held back to clear;
            // otherwise the partial page is discarded before the error is handled.
            if (out != null && out.getBufferSize() != 0)
            {
                out.clearBuffer();
            }
            if (pageContext != null)
            {
                // The page context passes the exception to the page's error handling; without a
                // page context, meaning setup itself failed, the exception is wrapped in a
                // ServletException instead.
                pageContext.handlePageException(exc);
            }
            else
            {
                throw new ServletException(exc);
            }
        }
        catch (final java.lang.Throwable t)
        {
            // Errors and other non-Exception throwables skip buffer clearing and page error
            // handling and are only wrapped, though the finally block still flushes and releases.
            throw new ServletException(t);
        }
        finally
        {
            // Runs on every exit path, including the SKIP_PAGE returns, so whatever was written up
            // to that point reaches the response.
            if (out != null)
            {
                out.flush();
            }
            // Both checks are needed because either the factory lookup or getPageContext may have
            // failed and left its variable null.
            if (jspxFactory != null && pageContext != null)
            {
                jspxFactory.releasePageContext(pageContext);
            }
        }
    }
}
