/*
 * Renders one HTML form page. It sets a UTF-8 content type, gets a page context and writes the
 * template ranges 0 to 140 in order through _jspDecode, inserting the text direction from LtrRtl
 * near the start. A WBodyTag wraps an LWFormTag, whose body places labels, text fields,
 * checkboxes, combo boxes and buttons in a fixed order. Each widget comes from a static helper
 * that borrows a tag from JspServletBase, sets its attributes, runs it and hands it back in a
 * finally block. A SKIP_PAGE result from any tag stops rendering, and the outer finally always
 * flushes the writer and releases the page context.
 */
package com.zennotec.cp.impl.app.web.babyminder.jsp;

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
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * The instance initializer sets the resource name when the page object is constructed, before any
 * request is served. The five static helpers all follow one shape: borrow a tag, set its
 * attributes, call doStartTag then doEndTag, and return the doEndTag code.
 */
public class Babyminder extends JspBestPerformanceBase {

	{
		/* Resource name definition (Wgui): */
		_jspSetResourceName("Babyminder.res");
	}

	/**
	 * The tag is fetched with the form as parent so it nests inside it. The doStartTag result is
	 * ignored, so a label never evaluates a body.
	 */
	public static int _jspWfLabel0(String restype, String text,
			Object parent, PageContext pageContext) throws JspException {
		WLabelTag label = (WLabelTag) JspServletBase._jspGetTag(
			WLabelTag.class,
			pageContext, parent);
		label.setRestype(restype);
		label.setText(text);
		try {
			label.doStartTag();
			return label.doEndTag();
		} finally {
			// The finally block runs even when doStartTag or doEndTag throws, so the borrowed tag
			// is released and returned in every case.
			if (label != null) {
				label.release();
				JspServletBase._jspReleaseTag(label);
			}
		}
	}

	/**
	 * Builds a text field from an id and a CSS class and returns the doEndTag code so the caller
	 * can stop on SKIP_PAGE.
	 */
	public static int _jspWfText1(String id, String cssclass,
			Object parent, PageContext pageContext) throws JspException {
		WTextFieldTag text = (WTextFieldTag) JspServletBase._jspGetTag(
			WTextFieldTag.class,
			pageContext, parent);
		text.setId(id);
		text.setCssclass(cssclass);
		try {
			text.doStartTag();
			return text.doEndTag();
		} finally {
			if (text != null) {
				text.release();
				JspServletBase._jspReleaseTag(text);
			}
		}
	}
	
	/**
	 * The page calls this with empty text and the class "radio" for both of its checkboxes.
	 */
	public static int _jspWfCheckbox2(String id, String text, String cssclass,
			Object parent, PageContext pageContext) throws JspException {
		WCheckBoxTag checkbox = (WCheckBoxTag) JspServletBase._jspGetTag(
			WCheckBoxTag.class,
			pageContext, parent);
		checkbox.setId(id);
		checkbox.setText(text);
		checkbox.setCssclass(cssclass);
		try {
			checkbox.doStartTag();
			return checkbox.doEndTag();
		} finally {
			if (checkbox != null) {
				checkbox.release();
				JspServletBase._jspReleaseTag(checkbox);
			}
		}
	}
	
	/**
	 * Builds a combo box; the page passes the class "select" each time.
	 */
	public static int _jspWfCombobox3(String id, String cssclass, Object parent,
			PageContext pageContext) throws JspException {
		WComboBoxTag combobox = (WComboBoxTag) JspServletBase._jspGetTag(
			WComboBoxTag.class,
			pageContext, parent);
		combobox.setId(id);
		combobox.setCssclass(cssclass);
		try {
			combobox.doStartTag();
			return combobox.doEndTag();
		} finally {
			if (combobox != null) {
				combobox.release();
				JspServletBase._jspReleaseTag(combobox);
			}
		}
	}

	/**
	 * Only the id is set, so any label or style for the button must come from elsewhere.
	 */
	public static int _jspWflwButton4(String id, Object parent, PageContext pageContext)
			throws JspException {
		LWButtonTag button = (LWButtonTag) JspServletBase._jspGetTag(
			LWButtonTag.class,
			pageContext, parent);
		button.setId(id);
		try {
			button.doStartTag();
			return button.doEndTag();
		} finally {
			if (button != null) {
				button.release();
				JspServletBase._jspReleaseTag(button);
			}
		}
	}

	public void _jspService(HttpServletRequest request,
			HttpServletResponse response) throws java.io.IOException,
			ServletException {
		JspFactory factory = null;
		PageContext pageContext = null;
		JspWriter out = null;
		Object page = this;
		try {
			factory = JspFactory.getDefaultFactory();
			// The content type is set before the page context and writer exist, so it applies to
			// all output.
			response.setContentType("text/html;charset=UTF-8");
			// No error page URL, a session is required, the default buffer size is used and
			// autoflush is on.
			pageContext = factory.getPageContext(this, request, response, "",
					true, JspWriter.DEFAULT_BUFFER, true);
			out = pageContext.getOut();
			// The cast assumes the context's writer is a JspMagicWriter; if it is not, the
			// ClassCastException reaches the catch below.
			JspMagicWriter _magicOut = (JspMagicWriter) out;
			// The index ranges are contiguous (0-2, 2-4, 4-10, ...), and each call starts where
			// the previous one ended, so they must stay in this order.
			_jspDecode(0, 2, _magicOut);
			_jspDecode(2, 4, _magicOut);
			_jspDecode(4, 10, _magicOut);
			// The direction value goes out between ranges 4-10 and 10-12.
			out.print(LtrRtl.getDirection());
			_jspDecode(10, 12, _magicOut);
			{
				boolean doBodyTag;
				WBodyTag body_2 = null;
				body_2 = (WBodyTag) JspServletBase
						._jspGetTag(
								WBodyTag.class, pageContext, null);
				try {
					int doStartTag_body_2_result;
					// The two tests together admit only EVAL_BODY_INCLUDE. Any other result,
					// EVAL_BODY_BUFFERED included, skips the body, but doEndTag is still called.
					if (((doStartTag_body_2_result = body_2.doStartTag()) != Tag.SKIP_BODY)
							&& (doStartTag_body_2_result == Tag.EVAL_BODY_INCLUDE)) {
						doBodyTag = true;
						// The body runs once and then repeats while doAfterBody returns
						// EVAL_BODY_AGAIN; each pass writes ranges 12 to 138 again.
						do {
							_jspDecode(12, 14, _magicOut);
							/* id=58099 */
							{
								boolean doBodyTag_0;
								LWFormTag form_3 = null;
								form_3 = (LWFormTag) JspServletBase
										._jspGetTag(
												LWFormTag.class,
												pageContext, body_2);
								// The form tag gets its parent from body_2, so it nests inside the
								// body.
								form_3.setId("58099");
								try {
									int doStartTag_form_3_result;
									if (((doStartTag_form_3_result = form_3
											.doStartTag()) != Tag.SKIP_BODY)
											&& (doStartTag_form_3_result == Tag.EVAL_BODY_INCLUDE)) {
										doBodyTag_0 = true;
										do {
											_jspDecode(14, 20, _magicOut);
											// If r is SKIP_PAGE, the return still runs the form
											// and body finally blocks and the outer finally, so
											// tags are released and output is flushed.
											int r = _jspWfLabel0("babyminder","$default_vol_label", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(20, 22, _magicOut);
											r = _jspWfText1("58005","text", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(22, 28, _magicOut);
											r = _jspWfLabel0("babyminder","$mic_level_label", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(28, 30, _magicOut);
											r = _jspWfText1("58006","text", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(30, 36, _magicOut);
											r = _jspWfLabel0("webaccess","$activate_pin_on_top_label", form_3,pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(36, 42, _magicOut);
											// The checkbox gets an empty text, so the label
											// written just before it is its only visible caption.
											r = _jspWfCheckbox2("58018","", "radio", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(42, 48, _magicOut);
											r = _jspWfLabel0("webaccess","$activate_screen_saver", form_3,pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(48, 54, _magicOut);
											r = _jspWfCheckbox2("58019","", "radio", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(54, 60, _magicOut);
											r = _jspWfLabel0("babyminder","$user_level_label", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(60, 62, _magicOut);
											// Combo boxes 58007, 58001 and 58004 are each preceded
											// by a label and a template range.
											r = _jspWfCombobox3("58007","select", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(62, 66, _magicOut);
											r = _jspWfLabel0("babyminder","$receiver_list_label", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(66, 72, _magicOut);
											r = _jspWfCombobox3("58001","select", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(72, 82, _magicOut);
											// The two button pairs (58002/58003 and 58097/58098)
											// are separated by the receiver label and combo box.
											r = _jspWflwButton4("58002", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(82, 94, _magicOut);
											r = _jspWflwButton4("58003", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(94, 102, _magicOut);
											r = _jspWfLabel0("babyminder","$receiver_label", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(102, 104, _magicOut);
											r = _jspWfCombobox3("58004","select", form_3, pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(104, 128, _magicOut);
											r = _jspWflwButton4("58097", form_3,pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(128, 134, _magicOut);
											r = _jspWflwButton4("58098", form_3,pageContext);
											if (r == Tag.SKIP_PAGE) {
												return;
											}
											_jspDecode(134, 136, _magicOut);
										} while ((doBodyTag_0)
												&& ((doBodyTag_0 = (form_3
														.doAfterBody() == IterationTag.EVAL_BODY_AGAIN))));
									}
									// The form's doEndTag is checked even when its body was
									// skipped.
									if (form_3.doEndTag() == Tag.SKIP_PAGE) {
										return;
									}
								} finally {
									if (form_3 != null) {
										form_3.release();
										JspServletBase._jspReleaseTag(form_3);
									}
								}
							}
							_jspDecode(136, 138, _magicOut);
						} while ((doBodyTag)
								&& ((doBodyTag = (body_2.doAfterBody() == IterationTag.EVAL_BODY_AGAIN))));
					}
					// SKIP_PAGE here skips the final range 138-140.
					if (body_2.doEndTag() == Tag.SKIP_PAGE) {
						return;
					}
				} finally {
					if (body_2 != null) {
						body_2.release();
						JspServletBase._jspReleaseTag(body_2);
					}
				}
			}
			_jspDecode(138, 140, _magicOut);
		} catch (Exception e) {
			// If the writer buffers, the partial page is cleared before the error goes to the page
			// context, so half-rendered HTML is not sent with the error output.
			if ((out != null) && (out.getBufferSize() != 0)) {
				out.clearBuffer();
			}
			if (pageContext != null) {
				pageContext.handlePageException(e);
			} else {
				// Without a page context, which happens when getPageContext itself failed, the
				// exception is wrapped and rethrown.
				throw new ServletException(e);
			}
		} catch (Throwable t) {
			// Errors and other non-Exception throwables skip the page context and are wrapped
			// directly.
			throw new ServletException(t);
		} finally {
			// The flush and the release run after success, an early SKIP_PAGE return or an
			// exception alike; the release needs both a factory and a context.
			if (out != null) {
				out.flush();
			}
			if ((factory != null) && (pageContext != null)) {
				factory.releasePageContext(pageContext);
			}
		}
	}

}
