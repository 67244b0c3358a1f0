/*
 * Renders an HTML page with a form of labelled alarm settings, writing fixed content segments
 * between calls to GUI tag handlers. _jspService drives the whole response. It sets up the page
 * context and writer, opens a body tag, and nests a form tag inside it. Inside the form it emits
 * labels, text fields, combo boxes, checkboxes and two buttons through the static helper methods.
 * Each helper obtains a tag, sets its attributes, runs its start and end steps, releases it in a
 * finally block and returns the end result, so the caller can stop the page on SKIP_PAGE.
 */
package com.zennotec.cp.impl.app.web.alarm.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;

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
 * Holds no fields: per-request state lives in locals of _jspService, and the static helpers
 * receive the page context and parent tag as arguments.
 */
public class Alarm extends JspBestPerformanceBase{
	
	
	
	/**
	 * Sets the resource name Alarm.res once per instance, before any request is served.
	 */
	public Alarm() {
		_jspSetResourceName("Alarm.res");
	}
	
	/**
	 * Renders one label tag with no body. The value from doStartTag is not consulted, so only
	 * doEndTag's result reaches the caller, who compares it with Tag.SKIP_PAGE. The finally block
	 * calls release() and hands the tag to _jspReleaseTag even when doStartTag or doEndTag throws.
	 * The text field, combo box, checkbox and button helpers below repeat this shape, differing
	 * only in tag class and attributes.
	 */
	public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext) throws JspException {
		WLabelTag _jspLabel = (WLabelTag) _jspGetTag(WLabelTag.class, pageContext, parent);
		_jspLabel.setRestype(restype);
		_jspLabel.setText(text);
		try {
			_jspLabel.doStartTag();
			return _jspLabel.doEndTag();
		} finally {
			if (_jspLabel != null) {
				_jspLabel.release();
				_jspReleaseTag(_jspLabel);
			}
		}
	}
	
	/**
	 * Same lifecycle as the label helper, setting id and cssclass; every call in _jspService
	 * passes the class "text".
	 */
	public static int _jspWfText1(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
		WTextFieldTag _jspText = (WTextFieldTag) _jspGetTag(WTextFieldTag.class, pageContext, parent);
		_jspText.setId(id);
		_jspText.setCssclass(cssclass);
		try {
			_jspText.doStartTag();
			return _jspText.doEndTag();
		} finally {
			if (_jspText != null) {
				_jspText.release();
				_jspReleaseTag(_jspText);
			}
		}
	}
	
	/**
	 * Same lifecycle for a combo box; both callers pass the class "select", with ids 36002 and
	 * 36012.
	 */
	public static int _jspWfCombobox2(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
		WComboBoxTag _jspCombobox = (WComboBoxTag) _jspGetTag(WComboBoxTag.class, pageContext, parent);
		_jspCombobox.setId(id);
		_jspCombobox.setCssclass(cssclass);
		try {
			_jspCombobox.doStartTag();
			return _jspCombobox.doEndTag();
		} finally {
			if (_jspCombobox != null) {
				_jspCombobox.release();
				_jspReleaseTag(_jspCombobox);
			}
		}
	}
	
	/**
	 * Checkbox variant with id, text and cssclass; every call in _jspService passes an empty text
	 * and the class "radio".
	 */
	public static int _jspWfCheckbox3(String id, String text, String cssclass, Object parent, PageContext pageContext) throws JspException {
		WCheckBoxTag _jspCheckbox = (WCheckBoxTag) _jspGetTag(WCheckBoxTag.class, pageContext, parent);
		_jspCheckbox.setId(id);
		_jspCheckbox.setText(text);
		_jspCheckbox.setCssclass(cssclass);
		try {
			_jspCheckbox.doStartTag();
			return _jspCheckbox.doEndTag();
		} finally {
			if (_jspCheckbox != null) {
				_jspCheckbox.release();
				_jspReleaseTag(_jspCheckbox);
			}
		}
	}
	
	/**
	 * Button variant that sets only an id; the two calls use 36097 and 36098.
	 */
	public static int _jspWflwButton4(String id, Object parent, PageContext pageContext) throws JspException {
		LWButtonTag _jspButton = (LWButtonTag) _jspGetTag(LWButtonTag.class, pageContext, parent);
		_jspButton.setId(id);
		try {
			_jspButton.doStartTag();
			return _jspButton.doEndTag();
		} finally {
			if (_jspButton != null) {
				_jspButton.release();
				_jspReleaseTag(_jspButton);
			}
		}
	}
	
	/**
	 * Builds the response for one request. The writer and page context created here live until the
	 * outer finally, which flushes the writer and returns the page context to the factory on every
	 * exit, including the early returns taken when a tag answers SKIP_PAGE.
	 */
	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		JspFactory _jspxFactory = null;
		PageContext pageContext = null;
		JspWriter out = null;
		Object page = this;
		try {
			_jspxFactory = JspFactory.getDefaultFactory();
			response.setContentType("text/html;charset=UTF-8");
			// Per the JSP API these arguments mean: no error page URL, a session is required, -1
			// selects the default buffer size, and autoflush is on. The content type is set just
			// before this, ahead of any output.
			pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
			out = pageContext.getOut();
			// Requires the page writer to be a JspMagicWriter; if it is not, the
			// ClassCastException is handled by the catch below like any other page failure.
			JspMagicWriter _jspWriter = (JspMagicWriter) out;
			// The ranges handed to _jspDecode are contiguous and ascending (0-2, 2-4, 4-10 and so
			// on up to 242-244), each starting where the previous one ended; keep that chain
			// intact when inserting or removing output.
			_jspDecode(0, 2, _jspWriter);
			_jspDecode(2, 4, _jspWriter);
			_jspDecode(4, 10, _jspWriter);
			// Writes the value of LtrRtl.getDirection() between segment 4-10 and segment 10-12, so
			// it lands at exactly that position in the output.
			out.print(LtrRtl.getDirection());
			_jspDecode(10, 12, _jspWriter);

			WBodyTag _jspxWfBody_0 = null;
			// The body tag is the outermost tag, so its parent is null; it in turn becomes the
			// parent of the form tag.
			_jspxWfBody_0 = (WBodyTag) _jspGetTag(WBodyTag.class, pageContext, null);
			body: {
				try {
					int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
					// SKIP_BODY goes straight to doEndTag. The contents are written only for
					// EVAL_BODY_INCLUDE; any other start value also falls through to doEndTag
					// without writing them.
					if (_jspxEvalWfBody_0 != Tag.SKIP_BODY) {
						if (_jspxEvalWfBody_0 == Tag.EVAL_BODY_INCLUDE) {

							// The body contents repeat for as long as doAfterBody returns
							// EVAL_BODY_AGAIN; one pass is made when it returns anything else.
							do {
								_jspDecode(12, 14, _jspWriter);

								LWFormTag _jspxWflwForm_1 = null;
								_jspxWflwForm_1 = (LWFormTag) _jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0);
								// The form id 36099 is set before doStartTag, so it is in place
								// when the tag starts.
								_jspxWflwForm_1.setId("36099");
								formBlock: {
									try {
										int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();
										// Same start-value handling as for the body tag: only
										// EVAL_BODY_INCLUDE writes the form contents.
										if (_jspxEvalWflwForm_1 != Tag.SKIP_BODY) {
											if (_jspxEvalWflwForm_1 == Tag.EVAL_BODY_INCLUDE) {

												do {
													_jspDecode(14, 20, _jspWriter);

													// Each label is followed by its field. Whenever a
													// helper returns SKIP_PAGE the method returns at
													// once, and the enclosing finally blocks still
													// release the form and body tags before the outer
													// finally flushes the output.
													if (_jspWfLabel0("alarm", "$alarm_timeout_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(20, 22, _jspWriter);

													if (_jspWfText1("36001", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(22, 28, _jspWriter);

													if (_jspWfLabel0("alarm", "$ringtone_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(28, 30, _jspWriter);

													if (_jspWfCombobox2("36002", "select", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(30, 36, _jspWriter);

													if (_jspWfLabel0("alarm", "$user_level_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(36, 38, _jspWriter);

													if (_jspWfCombobox2("36012", "select", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(38, 46, _jspWriter);

													if (_jspWfLabel0("alarm", "$leadin_time_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(46, 48, _jspWriter);

													if (_jspWfText1("36022", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(48, 54, _jspWriter);

													if (_jspWfLabel0("alarm", "$snooze_time_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(54, 56, _jspWriter);

													if (_jspWfText1("36023", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(56, 64, _jspWriter);

													// The next seven groups share one layout: a label, a
													// "radio" checkbox, another label and a text field.
													// The ids step by 4 per group: checkbox 36020 and
													// field 36021 for group 0, then 36024/36025,
													// 36028/36029, up to 36044/36045 for group 6.
													if (_jspWfLabel0("alarm", "$enable0_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(64, 70, _jspWriter);

													if (_jspWfCheckbox3("36020", "", "radio", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(70, 76, _jspWriter);

													if (_jspWfLabel0("alarm", "$start_time0_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(76, 78, _jspWriter);

													if (_jspWfText1("36021", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(78, 86, _jspWriter);

													if (_jspWfLabel0("alarm", "$enable1_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(86, 92, _jspWriter);

													if (_jspWfCheckbox3("36024", "", "radio", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(92, 98, _jspWriter);

													if (_jspWfLabel0("alarm", "$start_time1_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(98, 100, _jspWriter);

													if (_jspWfText1("36025", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(100, 108, _jspWriter);

													if (_jspWfLabel0("alarm", "$enable2_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(108, 114, _jspWriter);

													if (_jspWfCheckbox3("36028", "", "radio", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(114, 120, _jspWriter);

													if (_jspWfLabel0("alarm", "$start_time2_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(120, 122, _jspWriter);

													if (_jspWfText1("36029", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(122, 130, _jspWriter);

													if (_jspWfLabel0("alarm", "$enable3_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(130, 136, _jspWriter);

													if (_jspWfCheckbox3("36032", "", "radio", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(136, 142, _jspWriter);

													if (_jspWfLabel0("alarm", "$start_time3_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(142, 144, _jspWriter);

													if (_jspWfText1("36033", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(144, 152, _jspWriter);

													if (_jspWfLabel0("alarm", "$enable4_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(152, 158, _jspWriter);

													if (_jspWfCheckbox3("36036", "", "radio", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(158, 164, _jspWriter);

													if (_jspWfLabel0("alarm", "$start_time4_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(164, 166, _jspWriter);

													if (_jspWfText1("36037", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(166, 174, _jspWriter);

													if (_jspWfLabel0("alarm", "$enable5_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(174, 180, _jspWriter);

													if (_jspWfCheckbox3("36040", "", "radio", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(180, 186, _jspWriter);

													if (_jspWfLabel0("alarm", "$start_time5_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(186, 188, _jspWriter);

													if (_jspWfText1("36041", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(188, 196, _jspWriter);

													if (_jspWfLabel0("alarm", "$enable6_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(196, 202, _jspWriter);

													if (_jspWfCheckbox3("36044", "", "radio", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(202, 208, _jspWriter);

													if (_jspWfLabel0("alarm", "$start_time6_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(208, 210, _jspWriter);

													if (_jspWfText1("36045", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(210, 232, _jspWriter);

													// Two buttons, 36097 then 36098, end the form
													// contents; their order in the output follows the
													// order of these calls.
													if (_jspWflwButton4("36097", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(232, 238, _jspWriter);

													if (_jspWflwButton4("36098", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE ) {
														return;
													}

													_jspDecode(238, 240, _jspWriter);
												} while (_jspxWflwForm_1.doAfterBody() == BodyTag.EVAL_BODY_AGAIN);
											}
										}
										// doEndTag runs whether or not the form body was written;
										// SKIP_PAGE here returns with segments 240-244 never
										// written.
										if (_jspxWflwForm_1.doEndTag() == Tag.SKIP_PAGE) {
											return;
										}
									} finally {
										// Runs on normal exit, early return or exception, so the
										// form tag is released before control leaves the body
										// tag's block.
										if (_jspxWflwForm_1 != null) {
											_jspxWflwForm_1.release();
											_jspReleaseTag(_jspxWflwForm_1);
										}
									}
								}
								// Written inside the body loop, so it repeats on each body pass,
								// after the form has been closed.
								_jspDecode(240, 242, _jspWriter);
							} while (_jspxWfBody_0.doAfterBody() == BodyTag.EVAL_BODY_AGAIN);
						}
					}
					// As for the form, SKIP_PAGE from the body's end step leaves out only the
					// final segment 242-244.
					if (_jspxWfBody_0.doEndTag() == Tag.SKIP_PAGE) {
						return;
					}
				} finally {
					if (_jspxWfBody_0 != null) {
						_jspxWfBody_0.release();
						_jspReleaseTag(_jspxWfBody_0);
					}
				}
			}
			// Closing segment, written only when no tag stopped the page.
			_jspDecode(242, 244, _jspWriter);
		} catch (Exception ex) {
			// Clears a buffered writer so that partly written page output is discarded before the
			// error is handled; with a buffer size of zero there is nothing to clear.
			if (out != null && out.getBufferSize() != 0) {
				out.clearBuffer();
			}
			// If the failure happened before getPageContext returned, there is no page context to
			// report through, so the exception is wrapped in a ServletException instead.
			if (pageContext != null) {
				pageContext.handlePageException(ex);
			} else
				throw new ServletException(ex);
		} catch (java.lang.Throwable t) {
			// Errors and other throwables that are not Exceptions bypass handlePageException; they
			// are wrapped and rethrown.
			throw new ServletException(t);
		} finally {
			// Flushing here sends whatever remains buffered, whether the method succeeded,
			// returned early or handled an exception.
			if (out != null) {
				out.flush();
			}
			// Both checks are needed because either reference may still be null when an exception
			// occurred early in the try block.
			if (_jspxFactory != null && pageContext != null) {
				_jspxFactory.releasePageContext(pageContext);
			}
		}
	}
}
