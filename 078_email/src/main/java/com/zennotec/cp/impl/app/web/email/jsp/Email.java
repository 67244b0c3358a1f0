/*
 * Renders an HTML form page as a servlet: _jspService gets a PageContext and its writer, then
 * writes static text from the page resource in index ranges, with tag components in between. A
 * body tag encloses a form tag, and the form tag is the parent of every label, combo box, text
 * field, checkbox and button. The five static helpers draw those controls. Each helper gets a tag
 * with the form as parent, sets its attributes, runs doStartTag and doEndTag, and releases it in a
 * finally block. If any tag returns SKIP_PAGE, the request ends at once; exceptions go to the page
 * context, and the page context is released on every exit.
 */
package com.zennotec.cp.impl.app.web.email.jsp;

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
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;


/* JSP page extracted servlet */
public class Email extends JspBestPerformanceBase {

	/**
	 * Names the resource that the _jspDecode calls read their static text from, so it is in place
	 * before any request reaches _jspService.
	 */
	public Email() {
		_jspSetResourceName("Email.res");
	}

    /**
     * Output order follows the call order below. Every _jspDecode range starts where the previous
     * one ended, running without gaps from 0 to 308, so adding or moving a segment means keeping
     * those ranges contiguous.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		Object page = this;
		// These start as null so the catch and finally blocks can tell how far setup got before a
		// failure.
		JspFactory _jspxFactory = null;
		PageContext pageContext = null;
		JspWriter out = null;

		try {
			_jspxFactory = JspFactory.getDefaultFactory();
			// Set before the page context creates its writer, because the servlet API applies the
			// charset only to a writer obtained after it is set.
			response.setContentType("text/html;charset=UTF-8");
			// The arguments are an empty error page URL, a session is required, -1
			// (JspWriter.DEFAULT_BUFFER) for the buffer size, and autoflush on.
			pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
			out = pageContext.getOut();
			// Requires the container's writer to be a JspMagicWriter. Any other writer throws
			// ClassCastException, which the catch below hands to handlePageException.
			final JspMagicWriter _jspOut = (JspMagicWriter)out;

// static page text is written from the page resource by index range
_jspDecode(0, 2, _jspOut);
_jspDecode(2, 4, _jspOut);
_jspDecode(4, 10, _jspOut);
 // Writes the text direction value between two static segments, so the page's direction is decided
 // per request rather than stored in the resource.
 out.print(LtrRtl.getDirection()); 
_jspDecode(10, 12, _jspOut);

WBodyTag _tag_org_welnetra_services_wgui_full_WBodyTag_8 = null;
// The body tag has no parent, so null is passed.
_tag_org_welnetra_services_wgui_full_WBodyTag_8 = (WBodyTag)JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);
try {
	// If the start tag returns anything other than EVAL_BODY_INCLUDE, the whole body, including
	// the form, is skipped, but doEndTag below still runs.
	int _jsptag_eval_retval_8 = _tag_org_welnetra_services_wgui_full_WBodyTag_8.doStartTag();
	if (_jsptag_eval_retval_8 == Tag.EVAL_BODY_INCLUDE) {
		// The body is written again for as long as doAfterBody returns EVAL_BODY_AGAIN.
		do {
_jspDecode(12, 14, _jspOut);

LWFormTag _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7 = null;
// Passing the body tag as parent is what nests the form inside it.
_tag_org_welnetra_services_wgui_full_lw_LWFormTag_7 = (LWFormTag)JspServletBase._jspGetTag(LWFormTag.class, pageContext, _tag_org_welnetra_services_wgui_full_WBodyTag_8);
_tag_org_welnetra_services_wgui_full_lw_LWFormTag_7.setId("32099");
try {
	int _jsptag_eval_retval_7 = _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7.doStartTag();
	if (_jsptag_eval_retval_7 == Tag.EVAL_BODY_INCLUDE) {
		do {
_jspDecode(14, 20, _jspOut);
 // Each control helper returns its tag's doEndTag result. A SKIP_PAGE result returns at once, so
 // the remaining static text is never written, but the form and body finally blocks and the outer
 // finally still run.
 if (_jspWfLabel0 ("email", "$pop3_conn_type", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(20, 22, _jspOut);
 // Combo boxes get only an id and the css class "select", with no label text of their own; the
 // label comes from the separate _jspWfLabel0 call before them.
 if (_jspWfCombobox1 ("32035", "select", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(22, 28, _jspOut);
 if (_jspWfLabel0 ("email", "$pop3_server_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(28, 30, _jspOut);
 if (_jspWfText2 ("32001", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(30, 36, _jspOut);
 if (_jspWfLabel0 ("email", "$pop3_port_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(36, 38, _jspOut);
 if (_jspWfText2 ("32002", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(38, 44, _jspOut);
 if (_jspWfLabel0 ("email", "$pop3_secure_port_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(44, 46, _jspOut);
 if (_jspWfText2 ("32039", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(46, 52, _jspOut);
 if (_jspWfLabel0 ("email", "$account_name_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(52, 54, _jspOut);
 if (_jspWfText2 ("32004", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(54, 60, _jspOut);
 if (_jspWfLabel0 ("email", "$user_id_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(60, 62, _jspOut);
 if (_jspWfText2 ("32005", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(62, 68, _jspOut);
 if (_jspWfLabel0 ("email", "$user_password_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(68, 70, _jspOut);
 if (_jspWfText2 ("32006", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(70, 76, _jspOut);
 if (_jspWfLabel0 ("email", "$poll_cycle", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(76, 78, _jspOut);
 if (_jspWfCombobox1 ("32007", "select", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(78, 84, _jspOut);
 if (_jspWfLabel0 ("email", "$max_age_combobox_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(84, 90, _jspOut);
 // Checkboxes here are given empty text and the css class "radio"; their visible caption comes
 // from the label drawn next to them.
 if (_jspWfCheckbox3 ("32016", "", "radio", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(90, 96, _jspOut);
 if (_jspWfLabel0 ("email", "$max_age_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(96, 98, _jspOut);
 if (_jspWfText2 ("32017", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(98, 104, _jspOut);
 if (_jspWfLabel0 ("email", "$smtp_conn_type", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(104, 106, _jspOut);
 if (_jspWfCombobox1 ("32040", "select", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(106, 112, _jspOut);
 if (_jspWfLabel0 ("email", "$smtp_server_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(112, 114, _jspOut);
 if (_jspWfText2 ("32003", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(114, 120, _jspOut);
 if (_jspWfLabel0 ("email", "$smtp_port_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(120, 122, _jspOut);
 if (_jspWfText2 ("32044", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(122, 128, _jspOut);
 if (_jspWfLabel0 ("email", "$smtp_secure_port_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(128, 130, _jspOut);
 if (_jspWfText2 ("32045", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(130, 136, _jspOut);
 if (_jspWfLabel0 ("email", "$smtp_auth_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(136, 142, _jspOut);
 if (_jspWfCheckbox3 ("32046", "", "radio", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(142, 148, _jspOut);
 if (_jspWfLabel0 ("email", "$smtp_auth_same_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(148, 154, _jspOut);
 if (_jspWfCheckbox3 ("32047", "", "radio", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(154, 160, _jspOut);
 if (_jspWfLabel0 ("email", "$smtp_user_id_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(160, 162, _jspOut);
 if (_jspWfText2 ("32048", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(162, 168, _jspOut);
 if (_jspWfLabel0 ("email", "$smtp_user_password_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(168, 170, _jspOut);
 if (_jspWfText2 ("32049", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(170, 176, _jspOut);
 if (_jspWfLabel0 ("email", "$user_level_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(176, 178, _jspOut);
 if (_jspWfCombobox1 ("32021", "select", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(178, 182, _jspOut);
 if (_jspWfLabel0 ("email", "$include_list_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(182, 188, _jspOut);
 if (_jspWfCombobox1 ("32013", "select", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(188, 198, _jspOut);
 // Buttons receive only an id and the form as parent.
 if (_jspWflwButton4 ("32301", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(198, 210, _jspOut);
 if (_jspWflwButton4 ("32302", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(210, 218, _jspOut);
 if (_jspWfLabel0 ("email", "$include_list_buddy_entry_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(218, 220, _jspOut);
 if (_jspWfText2 ("32014", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(220, 228, _jspOut);
 if (_jspWfLabel0 ("email", "$exclude_list_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(228, 234, _jspOut);
 if (_jspWfCombobox1 ("32018", "select", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(234, 248, _jspOut);
 if (_jspWflwButton4 ("32303", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(248, 262, _jspOut);
 if (_jspWflwButton4 ("32304", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(262, 270, _jspOut);
 if (_jspWfLabel0 ("email", "$exclude_list_phrases_label", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(270, 272, _jspOut);
 if (_jspWfText2 ("32019", "text", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(272, 296, _jspOut);
 if (_jspWflwButton4 ("32097", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(296, 302, _jspOut);
 if (_jspWflwButton4 ("32098", _tag_org_welnetra_services_wgui_full_lw_LWFormTag_7, pageContext) == Tag.SKIP_PAGE) { return; } 
_jspDecode(302, 304, _jspOut);

		} while (_tag_org_welnetra_services_wgui_full_lw_LWFormTag_7.doAfterBody() == BodyTag.EVAL_BODY_AGAIN);
	}
	// The form's end tag runs whether or not its body was evaluated, and a SKIP_PAGE from it stops
	// the page before the closing text.
	if (_tag_org_welnetra_services_wgui_full_lw_LWFormTag_7.doEndTag() == Tag.SKIP_PAGE) { return; }
} finally {
	// Runs on normal exit, early return and exception alike. release() is always called before
	// _jspReleaseTag, the same order used for every tag in this class.
	if (_tag_org_welnetra_services_wgui_full_lw_LWFormTag_7 != null) {
		_tag_org_welnetra_services_wgui_full_lw_LWFormTag_7.release();
		JspServletBase._jspReleaseTag(_tag_org_welnetra_services_wgui_full_lw_LWFormTag_7);
	}
}
// This static text lies inside the body tag but after the form has closed.
_jspDecode(304, 306, _jspOut);

				} while (_tag_org_welnetra_services_wgui_full_WBodyTag_8.doAfterBody() == BodyTag.EVAL_BODY_AGAIN);
			}
			if (_tag_org_welnetra_services_wgui_full_WBodyTag_8.doEndTag() == Tag.SKIP_PAGE) { return; }
		} finally {
			if (_tag_org_welnetra_services_wgui_full_WBodyTag_8 != null) {
				_tag_org_welnetra_services_wgui_full_WBodyTag_8.release();
				JspServletBase._jspReleaseTag(_tag_org_welnetra_services_wgui_full_WBodyTag_8);
			}
		}
		// The closing segment is written only when no tag returned SKIP_PAGE and no exception
		// occurred.
		_jspDecode(306, 308, _jspOut);

	} catch (Exception ex) {
		// Discards buffered output that has not been sent yet, so partial page text does not mix
		// with the error handling. A buffer size of 0 means the writer is unbuffered, and then
		// there is nothing to clear.
		if (out != null && out.getBufferSize() != 0) {
			out.clearBuffer();
		}
		if (pageContext != null) {
			// If getPageContext itself failed, pageContext is null, so the exception is wrapped in
			// a ServletException instead.
			pageContext.handlePageException(ex);
		} else {
			throw new ServletException(ex);
		}
	} catch (Throwable all) {
		// Errors and other non-Exception throwables bypass page error handling and are wrapped
		// directly.
		throw new ServletException(all);
	} finally {
		// Flushing here covers early SKIP_PAGE returns as well as normal completion.
		if (out != null) {
			out.flush();
		}
		// Both are checked because either may be null if the factory lookup or the page context
		// creation failed.
		if (_jspxFactory != null && pageContext != null) {
			_jspxFactory.releasePageContext(pageContext);
		}
	}
}
	/**
	 * Draws one label from a resource type and a text key, for example "email" with
	 * "$pop3_conn_type". The doStartTag result is ignored, so no label body is ever evaluated, and
	 * only the doEndTag result reaches the caller.
	 */
	public static int _jspWfLabel0 (String restype, String text, Object parent, PageContext pageContext) throws JspException {
		WLabelTag lState = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
		((WComponentTag)lState).setRestype(restype);
		// Set before doStartTag so the tag has its attributes when it starts rendering.
		lState.setText(text);
		try {
			lState.doStartTag();
			// The return value is computed before the finally runs, so the tag is released before
			// the caller sees the result.
			return lState.doEndTag();
		} finally {
			// lState was assigned before the try, so this check only matters if _jspGetTag
			// returned null, in which case the setters above would already have thrown.
			if (lState != null) {
				lState.release();
				JspServletBase._jspReleaseTag(lState);
			}
		}
	}

	/**
	 * Same sequence as the label helper, but it sets an id and css class instead of restype and
	 * text.
	 */
	public static int _jspWfCombobox1 (String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
		WComboBoxTag lState = (WComboBoxTag) JspServletBase._jspGetTag(WComboBoxTag.class, pageContext, parent);
		((WComponentTag)lState).setId(id);
		((WComponentTag)lState).setCssclass(cssclass);
		try {
			lState.doStartTag();
			return lState.doEndTag();
		} finally {
			if (lState != null) {
				lState.release();
				JspServletBase._jspReleaseTag(lState);
			}
		}
	}

	/**
	 * The end tag is called through a WComponentTag cast, while the start tag uses the
	 * WTextFieldTag reference.
	 */
	public static int _jspWfText2 (String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
		WTextFieldTag lState = (WTextFieldTag) JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parent);
		((WComponentTag)lState).setId(id);
		((WComponentTag)lState).setCssclass(cssclass);
		try {
			lState.doStartTag();
			return ((WComponentTag)lState).doEndTag();
		} finally {
			if (lState != null) {
				lState.release();
				JspServletBase._jspReleaseTag(lState);
			}
		}
	}

	/**
	 * Sets id, text and css class in that order before starting the tag. The service method passes
	 * "" as text for every checkbox.
	 */
	public static int _jspWfCheckbox3 (String id, String text, String cssclass, Object parent, PageContext pageContext) throws JspException {
		WCheckBoxTag lState = (WCheckBoxTag) JspServletBase._jspGetTag(WCheckBoxTag.class, pageContext, parent);
		((WComponentTag)lState).setId(id);
		lState.setText(text);
		((WComponentTag)lState).setCssclass(cssclass);
		try {
			lState.doStartTag();
			return lState.doEndTag();
		} finally {
			if (lState != null) {
				lState.release();
				JspServletBase._jspReleaseTag(lState);
			}
		}
	}

	/**
	 * Start and end are called through a WLabelTag cast, which throws ClassCastException at run
	 * time if the button tag instance is not a WLabelTag.
	 */
	public static int _jspWflwButton4 (String id, Object parent, PageContext pageContext) throws JspException {
		LWButtonTag lState = (LWButtonTag) JspServletBase._jspGetTag(LWButtonTag.class, pageContext, parent);
		((WComponentTag)lState).setId(id);
		try {
			((WLabelTag)lState).doStartTag();
			return ((WLabelTag)lState).doEndTag();
		} finally {
			if (lState != null) {
				lState.release();
				JspServletBase._jspReleaseTag(lState);
			}
		}
	}

}
