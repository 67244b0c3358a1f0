/*
 * Renders an HTML page of camera settings for one request. _jspService writes fixed template
 * pieces through the page's writer, and between them it drives a body tag, a form tag nested
 * inside it, and a series of label, checkbox, text field, combo box and button tags nested in the
 * form. Each widget comes from one of five static helpers. A helper obtains a tag for the given
 * parent, sets its attributes, runs its start and end, and releases it in a finally block. When a
 * helper or a tag end returns 5, the page stops at once, and the finally blocks still release open
 * tags, flush output and release the page context.
 */
package com.zennotec.cp.impl.app.web.camera.jsp;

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

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Camera extends JspBestPerformanceBase {
	public Camera() {
		super();
		// Gives the base class the resource name "Camera.res" in the constructor, so it is set
		// before any request reaches _jspService.
		_jspSetResourceName("Camera.res");
	}

	/**
	 * Renders one label tag with a restype and text under the given parent and returns the
	 * doEndTag result, so the caller can compare it with 5 and stop the page; every label in the
	 * page uses restype "camera".
	 */
	public static int _jspWfLabel0(java.lang.String restype,
			java.lang.String text, java.lang.Object parent, PageContext pageContext)
			throws JspException {
		WLabelTag _jspLabel = null;
		_jspLabel = (WLabelTag) _jspGetTag(
				WLabelTag.class, pageContext, parent);
		_jspLabel.setRestype(restype);
		_jspLabel.setText(text);
		try {
			// The doStartTag result is not used because no body is rendered here; only the end
			// result decides whether the page continues.
			_jspLabel.doStartTag();
			return _jspLabel.doEndTag();
		} finally {
			// Runs whether the tag completes or throws, so the instance is reset with release()
			// and passed to _jspReleaseTag even when doStartTag or doEndTag fails.
			if (_jspLabel != null) {
				_jspLabel.release();
				_jspReleaseTag(_jspLabel);
			}
		}
	}

	/**
	 * Follows the same pattern as the label helper, for a checkbox with id, text and CSS class;
	 * each call in the page passes empty text and class "radio".
	 */
	public static int _jspWfCheckbox1(java.lang.String id,
			java.lang.String text, java.lang.String cssclass,
			java.lang.Object parent, PageContext pageContext)
			throws JspException {
		WCheckBoxTag _jspCheckbox = null;
		_jspCheckbox = (WCheckBoxTag) _jspGetTag(
				WCheckBoxTag.class, pageContext, parent);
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
	 * Follows the same pattern for a text field with only an id and a CSS class; each call in the
	 * page passes class "text".
	 */
	public static int _jspWfText2(java.lang.String id,
			java.lang.String cssclass, java.lang.Object parent,
			PageContext pageContext) throws JspException {
		WTextFieldTag _jspText = null;
		_jspText = (WTextFieldTag) _jspGetTag(
				WTextFieldTag.class, pageContext, parent);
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
	 * Follows the same pattern for a combo box with an id and a CSS class; each call passes
	 * "select", and no options are set here.
	 */
	public static int _jspWfCombobox3(java.lang.String id,
			java.lang.String cssclass, java.lang.Object parent,
			PageContext pageContext) throws JspException {
		WComboBoxTag _jspCombobox = null;
		_jspCombobox = (WComboBoxTag) _jspGetTag(
				WComboBoxTag.class, pageContext, parent);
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
	 * Follows the same pattern for a button, which takes only an id.
	 */
	public static int _jspWflwButton4(java.lang.String id,
			java.lang.Object parent, PageContext pageContext)
			throws JspException {
		LWButtonTag _jspButton = null;
		_jspButton = (LWButtonTag) _jspGetTag(
				LWButtonTag.class, pageContext, parent);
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
	 * Handles one request by setting up the page context and writer and emitting the page, and it
	 * routes any failure to the page context's error handling.
	 */
	public void _jspService(HttpServletRequest request,
			HttpServletResponse response) throws IOException,
			ServletException {
		JspFactory _jspxFactory = null;
		javax.servlet.jsp.PageContext pageContext = null;
		JspWriter out = null;
		Object page = this;
		try {
			_jspxFactory = JspFactory.getDefaultFactory();
			// The UTF-8 content type is set before getPageContext obtains the writer, because a
			// servlet response applies a charset only if it is set before its writer is taken.
			response.setContentType("text/html;charset=UTF-8");
			// The arguments give no error page URL, require a session, use -1 for the default
			// buffer size and turn autoflush on.
			pageContext = _jspxFactory.getPageContext(this, request, response,
					"", true, -1, true);
			out = pageContext.getOut();
			// The cast requires the page context's writer to be a JspMagicWriter; if it is not,
			// the ClassCastException falls into the catch below.
			JspMagicWriter _jspWriter = (JspMagicWriter) out;
			// Each _jspDecode call takes a start index, an end index and the writer. The ranges
			// run from 0 to 266 in call order, each starting where the previous one ended, and the
			// dynamic output is interleaved between them.
			_jspDecode(0, 2, _jspWriter);
			_jspDecode(2, 4, _jspWriter);
			_jspDecode(4, 10, _jspWriter);
			// Prints the value from LtrRtl.getDirection() between the 4–10 and 10–12 ranges; it is
			// the only value this page prints directly.
			out.print(LtrRtl.getDirection());
			_jspDecode(10, 12, _jspWriter);
			WBodyTag _jspxWfBody_0 = null;
			// The body tag has a null parent because it is the outermost tag, and it serves as the
			// parent for the form below.
			_jspxWfBody_0 = (WBodyTag) _jspGetTag(
					WBodyTag.class, pageContext, null);
			// tag results: 1 = EVAL_BODY_INCLUDE, 2 = EVAL_BODY_AGAIN, 5 = SKIP_PAGE
			try {
				int _jspEvalWfBody_0 = _jspxWfBody_0.doStartTag();
				// Body content is written only when doStartTag returns 1; any other value goes
				// straight to doEndTag.
				if (_jspEvalWfBody_0 == 1) {
					do {
						_jspDecode(12, 14, _jspWriter);
						LWFormTag _jspxWflwForm_1 = null;
						// The form tag is nested under the body tag and given id "11899", and
						// every widget helper below receives it as parent.
						_jspxWflwForm_1 = (LWFormTag) _jspGetTag(
								LWFormTag.class, pageContext,
								_jspxWfBody_0);
						_jspxWflwForm_1.setId("11899");
						try {
							int _jspEvalWflwForm_1 = _jspxWflwForm_1
									.doStartTag();
							if (_jspEvalWflwForm_1 == 1) {
								do {
									// Each widget repeats the same step: write the next template
									// range, render one tag, and return from _jspService if the
									// tag answers 5. That return skips the rest of the template,
									// but the form and body finally blocks still release their
									// tags and the outer finally flushes the writer.
									_jspDecode(14, 24, _jspWriter);
									if (_jspWfLabel0("camera",
											"$no_snapshot_intvl_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(24, 30, _jspWriter);
									if (_jspWfCheckbox1("11801", "",
											"radio", _jspxWflwForm_1,
											pageContext) == 5) {
										return;
									}
									_jspDecode(30, 36, _jspWriter);
									if (_jspWfLabel0("camera",
											"$snapshot_intvl_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(36, 38, _jspWriter);
									if (_jspWfText2("11802", "text",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(38, 44, _jspWriter);
									if (_jspWfLabel0("camera",
											"$no_limitation_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(44, 50, _jspWriter);
									if (_jspWfCheckbox1("11803", "",
											"radio", _jspxWflwForm_1,
											pageContext) == 5) {
										return;
									}
									_jspDecode(50, 56, _jspWriter);
									if (_jspWfLabel0("camera",
											"$snapshot_cnt_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(56, 58, _jspWriter);
									if (_jspWfText2("11804", "text",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(58, 64, _jspWriter);
									if (_jspWfLabel0("camera",
											"$no_thumbnail_cnt_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(64, 70, _jspWriter);
									if (_jspWfCheckbox1("11805", "",
											"radio", _jspxWflwForm_1,
											pageContext) == 5) {
										return;
									}
									_jspDecode(70, 76, _jspWriter);
									if (_jspWfLabel0("camera",
											"$thumbnail_cnt_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(76, 78, _jspWriter);
									if (_jspWfText2("11806", "text",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(78, 86, _jspWriter);
									if (_jspWfLabel0("camera",
											"$user_level_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(86, 88, _jspWriter);
									if (_jspWfCombobox3("11809", "select",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(88, 106, _jspWriter);
									if (_jspWfLabel0("camera",
											"$internal_label", _jspxWflwForm_1,
											pageContext) == 5) {
										return;
									}
									_jspDecode(106, 112, _jspWriter);
									if (_jspWfCheckbox1("11820", "",
											"radio", _jspxWflwForm_1,
											pageContext) == 5) {
										return;
									}
									_jspDecode(112, 120, _jspWriter);
									if (_jspWfLabel0("camera",
											"$camera_list_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(120, 124, _jspWriter);
									if (_jspWfCombobox3("11840", "select",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(124, 138, _jspWriter);
									if (_jspWflwButton4("11895",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(138, 150, _jspWriter);
									if (_jspWflwButton4("11896",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(150, 156, _jspWriter);
									if (_jspWfLabel0("camera", "$name_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(156, 158, _jspWriter);
									if (_jspWfText2("11851", "text",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(158, 164, _jspWriter);
									if (_jspWfLabel0("camera", "$type_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(164, 166, _jspWriter);
									if (_jspWfCombobox3("11852", "select",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(166, 172, _jspWriter);
									if (_jspWfLabel0("camera",
											"$address_label", _jspxWflwForm_1,
											pageContext) == 5) {
										return;
									}
									_jspDecode(172, 174, _jspWriter);
									if (_jspWfText2("11853", "text",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(174, 180, _jspWriter);
									if (_jspWfLabel0("camera",
											"$username_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(180, 182, _jspWriter);
									if (_jspWfText2("11854", "text",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(182, 188, _jspWriter);
									if (_jspWfLabel0("camera",
											"$passord_label", _jspxWflwForm_1,
											pageContext) == 5) {
										return;
									}
									_jspDecode(188, 190, _jspWriter);
									if (_jspWfText2("11855", "text",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(190, 196, _jspWriter);
									if (_jspWfLabel0("camera", "$port_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(196, 198, _jspWriter);
									if (_jspWfText2("11856", "text",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(198, 206, _jspWriter);
									if (_jspWfLabel0("camera",
											"$archive_label", _jspxWflwForm_1,
											pageContext) == 5) {
										return;
									}
									_jspDecode(206, 212, _jspWriter);
									if (_jspWfCheckbox1("11865", "",
											"radio", _jspxWflwForm_1,
											pageContext) == 5) {
										return;
									}
									_jspDecode(212, 220, _jspWriter);
									if (_jspWfLabel0("camera",
											"$share_name_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(220, 222, _jspWriter);
									if (_jspWfCombobox3("11866", "select",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(222, 228, _jspWriter);
									if (_jspWfLabel0("camera",
											"$share_path_label",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(228, 230, _jspWriter);
									if (_jspWfText2("11867", "text",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									// Range 230–254 is the widest template piece inside the form
									// and comes just before the last two buttons, 11897 and 11898.
									_jspDecode(230, 254, _jspWriter);
									if (_jspWflwButton4("11897",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									_jspDecode(254, 260, _jspWriter);
									if (_jspWflwButton4("11898",
											_jspxWflwForm_1, pageContext) == 5) {
										return;
									}
									// This is the last template range inside the form, written
									// once per pass, and the whole form content repeats while
									// doAfterBody returns 2.
									_jspDecode(260, 262, _jspWriter);
								} while (_jspxWflwForm_1.doAfterBody() == 2);
							}
							// An end result of 5 from the form also ends the page, after the
							// finally block below has released the form.
							if (_jspxWflwForm_1.doEndTag() == 5) {
								return;
							}
						} finally {
							// The form is released before range 262–264 and before the body's
							// doAfterBody, so tags are released innermost first.
							if (_jspxWflwForm_1 != null) {
								_jspxWflwForm_1.release();
								_jspReleaseTag(_jspxWflwForm_1);
							}
						}
						// Written after the form closes but still inside the body loop, so it
						// repeats with each pass of the body.
						_jspDecode(262, 264, _jspWriter);
					} while (_jspxWfBody_0.doAfterBody() == 2);
				}
				// An end result of 5 from the body returns here and skips the trailing 264–266
				// range.
				if (_jspxWfBody_0.doEndTag() == 5) {
					return;
				}
			} finally {
				if (_jspxWfBody_0 != null) {
					_jspxWfBody_0.release();
					_jspReleaseTag(_jspxWfBody_0);
				}
			}
			// The final template piece, written only when no tag returned 5.
			_jspDecode(264, 266, _jspWriter);
		} catch (Exception ex) {
			// Discards buffered output that has not been flushed before error handling, so a
			// partial page does not go out ahead of the error response; a writer with buffer size
			// 0 has nothing to clear.
			if (out != null && out.getBufferSize() != 0)
				out.clearBuffer();
			if (pageContext != null) {
				// When a page context exists, the exception goes to its error handling; when none
				// exists, setup failed early and the exception is wrapped in a ServletException.
				pageContext.handlePageException(ex);
			} else {
				throw new ServletException(ex);
			}
		} catch (Throwable t) {
			// Throwables that are not Exceptions, such as errors, skip the page context and are
			// wrapped directly.
			throw new ServletException(t);
		} finally {
			// Runs on every path, including the early returns on 5, so written output is flushed
			// and the page context is returned to the factory.
			if (out != null)
				out.flush();
			// Both checks cover setup failing before the factory or the page context was obtained.
			if (_jspxFactory != null && pageContext != null)
				_jspxFactory.releasePageContext(pageContext);
		}
	}
}
