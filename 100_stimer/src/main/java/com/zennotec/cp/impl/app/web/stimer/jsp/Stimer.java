/*
 * Renders one HTML page as a servlet: _jspService writes static fragments in a fixed order, with
 * UI tags rendered between them inside a form tag that is nested in a body tag. Each static helper
 * takes a tag of one class from the pool through JspServletBase._jspGetTag, sets its attributes,
 * runs doStartTag and then doEndTag, and in a finally block releases the tag and hands it back.
 * The page context and its writer are created once per request and shared by every step. A tag
 * result of 5 ends the request early, and the surrounding finally blocks still release the tags
 * and the page context.
 */
package com.zennotec.cp.impl.app.web.stimer.jsp;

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
import javax.servlet.jsp.PageContext;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Stimer extends JspBestPerformanceBase {


    public Stimer() {
        // Runs once per servlet instance, so the resource name is set with the base class before
        // any request reaches _jspService.
        super._jspSetResourceName("Stimer.res");
    }

    /**
     * Renders one unstyled label and returns its doEndTag result; _jspService calls it six times,
     * always with restype "stimer" and a "$"-prefixed text key.
     */
    public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext) throws JspException {
        // Every caller passes the form tag as parent, so the pooled label is linked to the
        // enclosing form.
        WLabelTag label = (WLabelTag)JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
        label.setRestype(restype);
        label.setText(text);
        try
        {
            // The result of doStartTag is dropped because these tags are rendered without a body;
            // only doEndTag's result reaches the caller, which compares it with 5.
            label.doStartTag();
            return label.doEndTag();
        } finally
        {
            // Runs on a normal return and on an exception, so each pooled tag goes back exactly
            // once per call; release clears the tag's state, as the JSP Tag contract requires,
            // before _jspReleaseTag returns it to the pool.
            if(label != null)
            {
                label.release();
                JspServletBase._jspReleaseTag(label);
            }
        }
    }

    /**
     * Used for ids 50001, 50007 and 50094, each time with the class "select".
     */
    public static int _jspWfCombobox1(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
        WComboBoxTag comboBox = (WComboBoxTag)JspServletBase._jspGetTag(WComboBoxTag.class, pageContext, parent);
        comboBox.setId(id);
        comboBox.setCssclass(cssclass);
        try
        {
            comboBox.doStartTag();
            return comboBox.doEndTag();
        } finally
        {
            if(comboBox != null)
            {
                comboBox.release();
                JspServletBase._jspReleaseTag(comboBox);
            }
        }
    }

    /**
     * Used for ids 50005 and 50019 with the class "text"; the same pattern of acquire, set, start,
     * end and release as the label helper.
     */
    public static int _jspWfText2(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
        WTextFieldTag textField = (WTextFieldTag)JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parent);
        textField.setId(id);
        textField.setCssclass(cssclass);
        try
        {
            textField.doStartTag();
            return textField.doEndTag();
        } finally
        {
            if(textField != null)
            {
                textField.release();
                JspServletBase._jspReleaseTag(textField);
            }
        }
    }

    /**
     * Lightweight button that takes only an id. All four buttons on the page use it.
     */
    public static int _jspWflwButton3(String id, Object parent, PageContext pageContext) throws JspException {
        // Unlike the other helpers, no CSS class or style is set, so only the id is passed on to
        // the tag.
        LWButtonTag button = (LWButtonTag)JspServletBase._jspGetTag(LWButtonTag.class, pageContext, parent);
        button.setId(id);
        try
        {
            button.doStartTag();
            return button.doEndTag();
        } finally
        {
            if(button != null)
            {
                button.release();
                JspServletBase._jspReleaseTag(button);
            }
        }
    }

    /**
     * Same as the plain label helper but also sets an inline style.
     */
    public static int _jspWfLabel4(String restype, String style, String text, Object parent, PageContext pageContext) throws JspException {
        // Called once, for "$name_label" with "margin-top: 6px;", the same style that the text
        // field with id 50018 gets.
        WLabelTag styledLabel = (WLabelTag)JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
        styledLabel.setRestype(restype);
        styledLabel.setStyle(style);
        styledLabel.setText(text);
        try
        {
            styledLabel.doStartTag();
            return styledLabel.doEndTag();
        } finally
        {
            if(styledLabel != null)
            {
                styledLabel.release();
                JspServletBase._jspReleaseTag(styledLabel);
            }
        }
    }

    /**
     * Text field variant with an inline style.
     */
    public static int _jspWfText5(String id, String cssclass, String style, Object parent, PageContext pageContext) throws JspException {
        // Called once, for id 50018, which lines this field up with the styled label before it.
        WTextFieldTag styledTextField = (WTextFieldTag)JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parent);
        styledTextField.setId(id);
        styledTextField.setCssclass(cssclass);
        styledTextField.setStyle(style);
        try
        {
            styledTextField.doStartTag();
            return styledTextField.doEndTag();
        } finally
        {
            if(styledTextField != null)
            {
                styledTextField.release();
                JspServletBase._jspReleaseTag(styledTextField);
            }
        }
    }

    /**
     * Called once, for id 50020 with empty text and the class "radio".
     */
    public static int _jspWfCheckbox6(String id, String text, String cssclass, Object parent, PageContext pageContext) throws JspException {
        WCheckBoxTag checkBox = (WCheckBoxTag)JspServletBase._jspGetTag(WCheckBoxTag.class, pageContext, parent);
        checkBox.setId(id);
        checkBox.setText(text);
        checkBox.setCssclass(cssclass);
        try
        {
            checkBox.doStartTag();
            return checkBox.doEndTag();
        } finally
        {
            if(checkBox != null)
            {
                checkBox.release();
                JspServletBase._jspReleaseTag(checkBox);
            }
        }
    }

    /**
     * Handles every request: it builds a page context, writes the page, and always flushes and
     * releases the context in the outer finally, whether rendering completes, stops early on 5, or
     * throws.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        JspFactory factory;
        PageContext pageContext;
        factory = null;
        pageContext = null;
        javax.servlet.jsp.JspWriter out = null;
        java.lang.Object page = this;
        try
        {
            factory = JspFactory.getDefaultFactory();
            // Set before the page context creates its writer, because a response's character
            // encoding cannot change once its writer has been obtained.
            response.setContentType("text/html;charset=UTF-8");
            // No error page URL, a session is required, -1 is JspWriter.DEFAULT_BUFFER, and
            // autoflush is on.
            pageContext = factory.getPageContext(this, request, response, "", true, -1, true);
            out = pageContext.getOut();
            // If the factory supplies a different writer type, this cast throws
            // ClassCastException, which the catch for Exception below handles like any other
            // rendering failure.
            JspMagicWriter writer = (JspMagicWriter)out;
            // Static page fragments are written from the encoded resource by index range
            _jspDecode(0, 2, writer);
            _jspDecode(2, 4, writer);
            _jspDecode(4, 10, writer);
            // The direction value is printed raw between two static fragments, so whatever
            // LtrRtl.getDirection returns ends up in the markup unchanged.
            out.print(LtrRtl.getDirection());
            _jspDecode(10, 12, writer);
            {
                WBodyTag body = null;
                // A null parent makes the body the outermost tag; the form below names it as its
                // parent.
                body = (WBodyTag)JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);
                try
                {
                    int bodyEval = body.doStartTag();
                    // The body is rendered only when doStartTag returns 1 (EVAL_BODY_INCLUDE); 0
                    // or any other value skips straight to doEndTag.
                    if(bodyEval != 0 && bodyEval == 1)
                        do
                        {
                            // The loop repeats while doAfterBody returns 2 (EVAL_BODY_AGAIN), and
                            // each pass writes the fragments again and takes a fresh form tag from
                            // the pool.
                            _jspDecode(12, 14, writer);
                            {
                                LWFormTag form = null;
                                form = (LWFormTag)JspServletBase._jspGetTag(LWFormTag.class, pageContext, body);
                                // The form id is fixed, and it is different from every field and
                                // button id set inside the form.
                                form.setId("50099");
                                try
                                {
                                    int formEval = form.doStartTag();
                                    // The same rule as for the body: only a result of 1 renders
                                    // the fields, and otherwise the form is ended at once.
                                    if(formEval != 0 && formEval == 1)
                                        do
                                        {
                                            // A tag result of 5 (SKIP_PAGE) stops rendering the rest of the page
                                            _jspDecode(14, 24, writer);
                                            if(_jspWfLabel0("stimer", "$ringtone_label", form, pageContext) == 5)
                                                return;
                                            _jspDecode(24, 26, writer);
                                            if(_jspWfCombobox1("50001", "select", form, pageContext) == 5)
                                                return;
                                            _jspDecode(26, 32, writer);
                                            if(_jspWfLabel0("stimer", "$ring_duration_lbel", form, pageContext) == 5)
                                                return;
                                            _jspDecode(32, 34, writer);
                                            if(_jspWfText2("50005", "text", form, pageContext) == 5)
                                                return;
                                            _jspDecode(34, 40, writer);
                                            if(_jspWfLabel0("stimer", "$user_level_label", form, pageContext) == 5)
                                                return;
                                            _jspDecode(40, 42, writer);
                                            if(_jspWfCombobox1("50007", "select", form, pageContext) == 5)
                                                return;
                                            _jspDecode(42, 48, writer);
                                            if(_jspWfLabel0("stimer", "$stimer_list_label", form, pageContext) == 5)
                                                return;
                                            _jspDecode(48, 52, writer);
                                            if(_jspWfCombobox1("50094", "select", form, pageContext) == 5)
                                                return;
                                            _jspDecode(52, 66, writer);
                                            // The first two of the four lightweight buttons follow
                                            // the list combo box with id 50094.
                                            if(_jspWflwButton3("50095", form, pageContext) == 5)
                                                return;
                                            _jspDecode(66, 78, writer);
                                            if(_jspWflwButton3("50096", form, pageContext) == 5)
                                                return;
                                            _jspDecode(78, 84, writer);
                                            if(_jspWfLabel4("stimer", "margin-top: 6px;", "$name_label", form, pageContext) == 5)
                                                return;
                                            _jspDecode(84, 86, writer);
                                            if(_jspWfText5("50018", "text", "margin-top: 6px;", form, pageContext) == 5)
                                                return;
                                            _jspDecode(86, 92, writer);
                                            if(_jspWfLabel0("stimer", "$default_time_label", form, pageContext) == 5)
                                                return;
                                            _jspDecode(92, 94, writer);
                                            if(_jspWfText2("50019", "text", form, pageContext) == 5)
                                                return;
                                            _jspDecode(94, 102, writer);
                                            if(_jspWfLabel0("stimer", "$time_retain_label", form, pageContext) == 5)
                                                return;
                                            _jspDecode(102, 108, writer);
                                            // The check box is the only field after the
                                            // "$time_retain_label" label, so the fragments on
                                            // either side must stay in this order.
                                            if(_jspWfCheckbox6("50020", "", "radio", form, pageContext) == 5)
                                                return;
                                            _jspDecode(108, 132, writer);
                                            if(_jspWflwButton3("50097", form, pageContext) == 5)
                                                return;
                                            _jspDecode(132, 138, writer);
                                            if(_jspWflwButton3("50098", form, pageContext) == 5)
                                                return;
                                            // This closing fragment is written once per pass,
                                            // before doAfterBody decides whether the form body
                                            // repeats.
                                            _jspDecode(138, 140, writer);
                                        } while(form.doAfterBody() == 2);
                                    // Returning here skips the fragments from 140 onward; the
                                    // finally blocks still release the form, then the body, and
                                    // then flush and release the page context.
                                    if(form.doEndTag() == 5)
                                        return;
                                } finally
                                {
                                    if(form != null)
                                    {
                                        form.release();
                                        JspServletBase._jspReleaseTag(form);
                                    }
                                }
                            }
                            // Written after the form's tag has been released and before the body's
                            // doAfterBody check.
                            _jspDecode(140, 142, writer);
                        } while(body.doAfterBody() == 2);
                    if(body.doEndTag() == 5)
                        return;
                } finally
                {
                    if(body != null)
                    {
                        body.release();
                        JspServletBase._jspReleaseTag(body);
                    }
                }
            }
            // Reached only when no tag returned 5, so this last fragment is missing from any page
            // that ended early.
            _jspDecode(142, 144, writer);
        } catch(Exception ex)
        {
            // Discards buffered partial output so that the error handling starts from an empty
            // response; with no buffer (size 0) there is nothing to clear.
            if(out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            // Without a page context, for example when getPageContext itself failed, the exception
            // is wrapped instead.
            if(pageContext != null)
                pageContext.handlePageException(ex);
            else
                throw new ServletException(ex);
        } catch(Throwable th)
        {
            // Catches Errors and other non-Exception throwables; a ServletException thrown in the
            // catch above is not caught again here, because sibling catch clauses do not cover
            // each other.
            throw new ServletException(th);
        } finally
        {
            // Flushing happens on every path, including the early returns on 5, so whatever is
            // still buffered is sent.
            if(out != null)
                out.flush();
            // Both checks are needed because either value may still be null if the failure
            // happened before getPageContext returned.
            if(factory != null && pageContext != null)
                factory.releasePageContext(pageContext);
        }
    }
}
