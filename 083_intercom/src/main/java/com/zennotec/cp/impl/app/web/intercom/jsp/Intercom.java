/*
 * Renders the intercom settings form as an HTML page, and Activator installs one instance as the
 * web application's page. _jspService sets a UTF-8 content type, opens a page context and writes
 * stored output ranges in ascending order through _jspDecode, with the value from
 * LtrRtl.getDirection() printed in between. It then opens a body tag, nests a form tag inside it,
 * and fills the form with labels, checkboxes, text fields, combo boxes and buttons through five
 * static helpers. Each helper gets a tag with the form as its parent, sets its attributes, runs
 * start and end, and releases the tag in a finally block. A SKIP_PAGE result from any end tag
 * stops the page, while the finally blocks still release the tags, flush the writer and release
 * the page context.
 */
package com.zennotec.cp.impl.app.web.intercom.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;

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

public class Intercom extends JspBestPerformanceBase {

	public Intercom() {
		// Runs once per instance, so the resource name is set before _jspService can be called.
		_jspSetResourceName("Intercom.res");
	}

	/**
	 * Sets restype and text on a WLabelTag with parentTag as its parent, then returns doEndTag's
	 * result so the caller can check it for SKIP_PAGE; doStartTag's return value is ignored, so
	 * any tag body is never evaluated.
	 */
	public static int _jspWfLabel0(String restype, String text, Object parentTag, PageContext pageContext) throws JspException {

		// WLabelTag
		WLabelTag labelTag = (WLabelTag)_jspGetTag( WLabelTag.class, pageContext, parentTag);
		((WComponentTag)labelTag).setRestype(restype);
		labelTag.setText(text);

		try {
			// doStartTag must run before doEndTag, as the tag lifecycle requires, even though its
			// result is discarded.
			labelTag.doStartTag();
			return labelTag.doEndTag();
		} finally {
			// The finally block releases the tag and hands it back through _jspReleaseTag even
			// when doStartTag or doEndTag throws, or when a value is returned.
			if (labelTag != null) {
				labelTag.release();
				_jspReleaseTag(labelTag);
			}
		}
	}

  /**
   * Works like _jspWfLabel0 but sets id, text and CSS class on a WCheckBoxTag; every call in this
   * page passes an empty text and the class "radio".
   */
  public static int _jspWfCheckbox1(String id, String text, String cssclass, Object parentTag, PageContext pageContext) throws JspException {

		// WCheckBoxTag
		WCheckBoxTag checkboxTag = (WCheckBoxTag)_jspGetTag( WCheckBoxTag.class, pageContext, parentTag);
		((WComponentTag)checkboxTag).setId(id);
		checkboxTag.setText(text);
		((WComponentTag)checkboxTag).setCssclass(cssclass);

		try {
			checkboxTag.doStartTag();
			return checkboxTag.doEndTag();
		} finally {
			if (checkboxTag != null) {
				checkboxTag.release();
				_jspReleaseTag(checkboxTag);
			}
		}
	}

	/**
	 * Sets only id and CSS class on a WTextFieldTag, then follows the same start, end and release
	 * order as the other helpers.
	 */
	public static int _jspWfText2(String id, String cssclass, Object parentTag, PageContext pageContext) throws JspException {

		// WTextFieldTag
		WTextFieldTag textTag = (WTextFieldTag)_jspGetTag( WTextFieldTag.class, pageContext, parentTag);
		((WComponentTag)textTag).setId(id);
		((WComponentTag)textTag).setCssclass(cssclass);

		try {
			textTag.doStartTag();
			// The cast does not change which doEndTag runs, because Java dispatches the call to
			// the object's own class either way.
			return ((WComponentTag)textTag).doEndTag();
		} finally {
			if (textTag != null) {
				textTag.release();
				_jspReleaseTag(textTag);
			}
		}
	}

  /**
   * Sets id and CSS class on a WComboBoxTag; no options are set here.
   */
  public static int _jspWfCombobox3(String id, String cssclass, Object parentTag, PageContext pageContext) throws JspException {

		// WComboBoxTag
		WComboBoxTag comboBoxTag = (WComboBoxTag)_jspGetTag( WComboBoxTag.class, pageContext, parentTag);
		((WComponentTag)comboBoxTag).setId(id);
		((WComponentTag)comboBoxTag).setCssclass(cssclass);

		try {
			comboBoxTag.doStartTag();
			return comboBoxTag.doEndTag();
		} finally {
			if (comboBoxTag != null) {
				comboBoxTag.release();
				_jspReleaseTag(comboBoxTag);
			}
		}
	}

  /**
   * Sets only the id on an LWButtonTag before running start and end.
   */
  public static int _jspWflwButton4(String id, Object parentTag, PageContext pageContext) throws JspException {

		// LWButtonTag
		LWButtonTag buttonTag = (LWButtonTag)_jspGetTag( LWButtonTag.class, pageContext, parentTag);
		((WComponentTag)buttonTag).setId(id);

		try {
			buttonTag.doStartTag();
			return buttonTag.doEndTag();
		} finally {
			if (buttonTag != null) {
				buttonTag.release();
				_jspReleaseTag(buttonTag);
			}
		}
	}

  /**
   * Handles one request; each nested tag is released in its own finally block, innermost first,
   * before the outer cleanup runs.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {
	JspFactory factory = null;
	PageContext pageContext = null;
	JspWriter out = null;
	Object _jsp = this;

	try {
		factory = JspFactory.getDefaultFactory();
		// The content type and charset are set before the page context and its writer are created,
		// so the UTF-8 charset applies to all output.
		response.setContentType("text/html;" +
			"charset=UTF-8"
		);
		// The arguments ask for a session, the default buffer size (-1, which is
		// JspWriter.DEFAULT_BUFFER) and auto-flush.
		pageContext = factory.getPageContext(this, request, response, "", true, -1, true);
		out = pageContext.getOut();
		// If the writer is not a JspMagicWriter, this cast throws ClassCastException, and the
		// catch block below handles it like any other page exception.
		JspMagicWriter magicWriter = (JspMagicWriter)(Object)out;
		// The ranges run on without gaps (0 to 2, 2 to 4, 4 to 10 and so on up to 304), so any new
		// output placed between them must keep their order.
		_jspDecode(0, 2, magicWriter);
		_jspDecode(2, 4, magicWriter);
		_jspDecode(4, 10, magicWriter);
		// Prints the value of LtrRtl.getDirection() between the ranges ending at 10 and starting
		// at 10, so where it appears depends on that split.
		out.print(LtrRtl.getDirection());
		_jspDecode(10, 12, magicWriter);

		// WBodyTag
		WBodyTag bodyTag = null;
		// The body tag is the outermost tag and has no parent, so null is passed.
		bodyTag = (WBodyTag)_jspGetTag( WBodyTag.class, pageContext, null);

		try {
			{
				int bodyStart = bodyTag.doStartTag();
				// Only EVAL_BODY_INCLUDE renders the body; a start result that is neither
				// SKIP_BODY nor EVAL_BODY_INCLUDE, such as EVAL_BODY_BUFFERED, skips the body but
				// still reaches doEndTag.
				if (bodyStart != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
					if( bodyStart == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE ) {
						do {
		_jspDecode(12, 14, magicWriter);

							// LWFormTag
							LWFormTag formTag = null;
							// The form gets the body tag as its parent, and every field helper
							// below gets the form as theirs.
							formTag = (LWFormTag)_jspGetTag( LWFormTag.class, pageContext, bodyTag);
							((WComponentTag)formTag).setId("57099");

							try {
								{
									int formStart = formTag.doStartTag();
									if (formStart != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
										if( formStart == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE ) {
											do {
		_jspDecode(14, 20, magicWriter);

												// Worked case: if this label's doEndTag returns
												// SKIP_PAGE, the method returns here, and the
												// finally blocks release formTag and then bodyTag,
												// flush out and release the page context, so nothing
												// after this label is written.
												if (_jspWfLabel0("intercom", "$STANDBY",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(20, 26, magicWriter);

												if (_jspWfCheckbox1("57001", "",
																"radio", formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(26, 32, magicWriter);

												if (_jspWfLabel0("intercom", "$TIMEOUT_CHECK",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(32, 38, magicWriter);

												if (_jspWfCheckbox1("57002", "",
																"radio", formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(38, 44, magicWriter);

												if (_jspWfLabel0("intercom", "$TIMEOUT",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(44, 46, magicWriter);

												if (_jspWfText2("57003", "text",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(46, 52, magicWriter);

												if (_jspWfLabel0("intercom", "$SILENT_LEVEL",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(52, 54, magicWriter);

												if (_jspWfText2("57024", "text",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(54, 60, magicWriter);

												if (_jspWfLabel0("intercom", "$RINGTONE",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(60, 62, magicWriter);

												if (_jspWfCombobox3("57004", "select",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(62, 68, magicWriter);

												if (_jspWfLabel0("intercom", "$RING_VOL",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(68, 70, magicWriter);

												if (_jspWfText2("57005", "text",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(70, 76, magicWriter);

												if (_jspWfLabel0("intercom", "$DEFAULT_VOL",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(76, 78, magicWriter);

												if (_jspWfText2("57006", "text",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(78, 84, magicWriter);

												// This label and the next one use the "webaccess"
												// restype rather than "intercom".
												if (_jspWfLabel0("webaccess", "$activate_pin_on_top_label",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(84, 90, magicWriter);

												if (_jspWfCheckbox1("57008", "",
																"radio", formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(90, 96, magicWriter);

												if (_jspWfLabel0("webaccess", "$activate_screen_saver",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(96, 102, magicWriter);

												if (_jspWfCheckbox1("57009", "",
																"radio", formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(102, 108, magicWriter);

												if (_jspWfLabel0("intercom", "$USER_LEVEL",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(108, 110, magicWriter);

												if (_jspWfCombobox3("57007", "select",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(110, 114, magicWriter);

												if (_jspWfLabel0("intercom", "$receiver_list_label",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(114, 120, magicWriter);

												if (_jspWfCombobox3("57020", "select",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(120, 130, magicWriter);

												if (_jspWflwButton4("57021",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(130, 142, magicWriter);

												if (_jspWflwButton4("57022",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(142, 150, magicWriter);

												if (_jspWfLabel0("intercom", "$receiver_label",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(150, 152, magicWriter);

												if (_jspWfCombobox3("57023", "select",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(152, 160, magicWriter);

												if (_jspWfLabel0("intercom", "$GROUP_LIST",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(160, 166, magicWriter);

												if (_jspWfCombobox3("57025", "select",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(166, 180, magicWriter);

												if (_jspWflwButton4("57026",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(180, 194, magicWriter);

												if (_jspWflwButton4("57027",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(194, 202, magicWriter);

												if (_jspWfLabel0("intercom", "$GROUP_NAME",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(202, 208, magicWriter);

												if (_jspWfText2("57028", "text",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(208, 216, magicWriter);

												if (_jspWfLabel0("intercom", "$receiver_list_label",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(216, 222, magicWriter);

												if (_jspWfCombobox3("57040", "select",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(222, 240, magicWriter);

												if (_jspWflwButton4("57041",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(240, 254, magicWriter);

												if (_jspWflwButton4("57042",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(254, 262, magicWriter);

												if (_jspWfLabel0("intercom", "$receiver_label",
															formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(262, 268, magicWriter);

												if (_jspWfCombobox3("57043", "select",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(268, 292, magicWriter);

												if (_jspWflwButton4("57097",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(292, 298, magicWriter);

												if (_jspWflwButton4("57098",
																formTag, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
		_jspDecode(298, 300, magicWriter);

												// For example, if doAfterBody returns SKIP_BODY, the
												// loop stops after one pass; only EVAL_BODY_AGAIN
												// writes the whole form body again.
												int formAfterBody = formTag.doAfterBody();
												if (formAfterBody != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN) break;
											} while (true);
										}
									}
									// doEndTag runs even when the body was skipped, and SKIP_PAGE
									// ends the request early.
									if (formTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
								}
							} finally {
								// Releases the form tag before control goes on to the body tag's
								// next steps, so the form tag is never still held when the body
								// tag ends.
								if (formTag != null) {
									formTag.release();
									_jspReleaseTag(formTag);
								}
							}
	_jspDecode(300, 302, magicWriter);

							// Repeats the body, including a fresh form tag, only when doAfterBody
							// asks for EVAL_BODY_AGAIN.
							int bodyAfterBody = bodyTag.doAfterBody();
							if (bodyAfterBody != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN) break;
						} while (true);
					}
				}
				if (bodyTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
			}
		} finally {
			if (bodyTag != null) {
				bodyTag.release();
				_jspReleaseTag(bodyTag);
			}
		}
	// This last range is written only when neither tag returned SKIP_PAGE.
	_jspDecode(302, 304, magicWriter);

	} catch (Exception ex) {
		// Discards buffered partial output so the error handling starts clean; an unbuffered
		// writer (size 0) has nothing held to discard.
		if ((out != null) && (out.getBufferSize() != 0)) {
			out.clearBuffer();
		}
		if (pageContext != null) {
			// Passes the exception to the page context's standard error handling.
			pageContext.handlePageException(ex);
		} else {
			// With no page context, the exception is wrapped and thrown to the container.
			throw new ServletException(ex);
		}
	} catch (Throwable th) {
		// Errors that are not Exceptions are wrapped as a ServletException.
		throw new ServletException(th);
	} finally {
		// Flushes on every path, including an early return for SKIP_PAGE.
		if (out != null) {
			out.flush();
		}
		// The page context is released only when it was created, so a failure before
		// getPageContext skips this step.
		if ((factory != null) && (pageContext != null)) {
			factory.releasePageContext(pageContext);
		}
	}
  }
}
