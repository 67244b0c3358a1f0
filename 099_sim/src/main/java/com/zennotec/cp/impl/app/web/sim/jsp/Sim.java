/*
 * Renders the simulation settings page as HTML. A body tag wraps form 11399, which holds label and
 * control pairs for active, timeout check, timeout value and user level, followed by buttons 11397
 * and 11398. Fixed output comes from _jspDecode ranges over the resource named in the constructor,
 * and the LtrRtl direction is printed between two of those segments. Each control is drawn by a
 * static helper that takes a pooled tag, sets its attributes, runs start and end, and returns the
 * tag to the pool. A helper result of SKIP_PAGE ends the page at once.
 */
package com.zennotec.cp.impl.app.web.sim.jsp;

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

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Sim extends JspBestPerformanceBase  {

	public Sim(){
		super();
		// Names the resource from which every _jspDecode index range in _jspService is read.
		_jspSetResourceName("Sim.res");
	}

	/**
	 * restype picks the resource group (the page always passes "sim") and text the label key, e.g.
	 * $timeout_label; the doEndTag result is returned so the caller can stop on SKIP_PAGE.
	 */
	public static int _jspWfLabel0(String restype, String text,
			Object parent, PageContext pageContext) throws JspException {
		WLabelTag _jspLabel = (WLabelTag) _jspGetTag(
				WLabelTag.class, pageContext, parent);
		((WComponentTag) _jspLabel).setRestype(restype);
		_jspLabel.setText(text);
		try {
			_jspLabel.doStartTag();
			return (_jspLabel.doEndTag());
		} finally {
			if (_jspLabel != null) {
				_jspLabel.release();
				_jspReleaseTag(_jspLabel);
			}
		}
	}

	/**
	 * The page passes empty text and renders a separate label before each checkbox.
	 */
	public static int _jspWfCheckbox1(String id, String text, String cssclass,
			Object parent, PageContext pageContext) throws JspException {
		WCheckBoxTag _jspCheckbox = (WCheckBoxTag) _jspGetTag(
				WCheckBoxTag.class, pageContext, parent);
		((WComponentTag) _jspCheckbox).setId(id);
		_jspCheckbox.setText(text);
		((WComponentTag) _jspCheckbox).setCssclass(cssclass);
		try {
			_jspCheckbox.doStartTag();
			return (_jspCheckbox.doEndTag());
		} finally {
			if (_jspCheckbox != null) {
				_jspCheckbox.release();
				_jspReleaseTag(_jspCheckbox);
			}
		}
	}

	/**
	 * Id 11303 from the page binds this field to the timeout text field in SimCPWebApplication.
	 */
	public static int _jspWfText2(String id, String cssclass, Object parent,
			PageContext pageContext) throws JspException {
		WTextFieldTag _jspText = (WTextFieldTag) _jspGetTag(
				WTextFieldTag.class, pageContext, parent);
		((WComponentTag) _jspText).setId(id);
		((WComponentTag) _jspText).setCssclass(cssclass);
		try {
			_jspText.doStartTag();
			return (((WComponentTag) _jspText).doEndTag());
		} finally {
			if (_jspText != null) {
				_jspText.release();
				_jspReleaseTag(_jspText);
			}
		}
	}
	
	public static int _jspWfCombobox3(String id, String cssclass, Object parent,
            PageContext pageContext) throws JspException {
        WComboBoxTag _jspCombobox = (WComboBoxTag) _jspGetTag(
                WComboBoxTag.class, pageContext, parent);
        ((WComponentTag) _jspCombobox).setId(id);
        ((WComponentTag) _jspCombobox).setCssclass(cssclass);
        try {
            _jspCombobox.doStartTag();
            return (_jspCombobox.doEndTag());
        } finally {
            if (_jspCombobox != null) {
                _jspCombobox.release();
                _jspReleaseTag(_jspCombobox);
            }
        }
    }

	/**
	 * Only the id is set; start and end are called through the WLabelTag cast.
	 */
	public static int _jspWflwButton4(String id,
			Object parent, PageContext pageContext) throws JspException {
		LWButtonTag _jspButton = (LWButtonTag) _jspGetTag(
				LWButtonTag.class, pageContext, parent);
		((WComponentTag) _jspButton).setId(id);
		try {
			((WLabelTag)_jspButton).doStartTag();
			return (((WLabelTag)_jspButton).doEndTag());
		} finally {
			if (_jspButton != null) {
				_jspButton.release();
				_jspReleaseTag(_jspButton);
			}
		}
	}

	///////////////////// service method
	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		// Declared before the try so the catch and finally blocks can test them for null if setup
		// fails early.
		JspFactory _jspxFactory = null;
		PageContext pageContext = null;
		JspWriter out = null;
		Object page = this;

		try {
			_jspxFactory = JspFactory.getDefaultFactory();
			response.setContentType("text/html;charset=UTF-8");
			// No error page URL, session required, default buffer size (-1) and autoflush on.
			pageContext = _jspxFactory.getPageContext(this, request, response,
					"", true, -1, true);
			out = pageContext.getOut();

			// _jspDecode needs a JspMagicWriter; any other writer type fails this cast and goes to
			// the catch below.
			JspMagicWriter _jspWriter = (JspMagicWriter) (Object) out;
			// The index ranges continue from one another (0-2, 2-4, 4-10, ...), so the output
			// order follows the call order.
			_jspDecode(0, 2, _jspWriter);
			_jspDecode(2, 4, _jspWriter);
			_jspDecode(4, 10, _jspWriter);
			out.print(LtrRtl.getDirection());
			_jspDecode(10, 12, _jspWriter);

			WBodyTag _jspxWfBody_0 = null;
			_jspxWfBody_0 = (WBodyTag) _jspGetTag(
					WBodyTag.class, pageContext, null);
			try {
				int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();

				// The form is written only when the body tag asks for its content; the loop
				// repeats while doAfterBody returns EVAL_BODY_AGAIN.
				if (_jspxEvalWfBody_0 == BodyTag.EVAL_BODY_INCLUDE) {
					do {
						_jspDecode(12, 14, _jspWriter);

						LWFormTag _jspxWflwForm_1 = null;
						_jspxWflwForm_1 = (LWFormTag) _jspGetTag(
								LWFormTag.class, pageContext, _jspxWfBody_0);
						((WComponentTag) _jspxWflwForm_1).setId("11399");
						try {
							int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();

							if (_jspxEvalWflwForm_1 == BodyTag.EVAL_BODY_INCLUDE) {
								do {
									_jspDecode(14, 20, _jspWriter);
									// Returning here still runs the finally blocks that release
									// the form and body tags, and the outer one that flushes and
									// frees the page context.
									if(_jspWfLabel0("sim", "$active_label", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE)return;
									_jspDecode(20, 26, _jspWriter);
									// Ids 11301 to 11304 are startIndex 11300 plus the offsets 1
									// to 4 used in SimCPWebApplication, which ties these tags to
									// its widgets.
									if(_jspWfCheckbox1("11301", "", "radio", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE)return;
									_jspDecode(26, 32, _jspWriter);
									if(_jspWfLabel0("sim", "$timeout_chekbox", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE)return;
									_jspDecode(32, 38, _jspWriter);
									if(_jspWfCheckbox1("11302", "", "radio", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE)return;
									_jspDecode(38, 44, _jspWriter);
									if(_jspWfLabel0("sim", "$timeout_label", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE)return;
									_jspDecode(44, 46, _jspWriter);
									if(_jspWfText2("11303", "text", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE)return;
									_jspDecode(46, 52, _jspWriter);
									if(_jspWfLabel0("sim", "$user_level_label", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE)return;
									_jspDecode(52, 54, _jspWriter);
									if(_jspWfCombobox3("11304", "select", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE)return;
									_jspDecode(54, 76, _jspWriter);
									// The two buttons use ids 11397 and 11398, next to the form id
									// 11399 and apart from the field ids.
									if(_jspWflwButton4("11397", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE)return;
									_jspDecode(76, 82, _jspWriter);
									if(_jspWflwButton4("11398", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE)return;
									_jspDecode(82, 84, _jspWriter);
									int evalDoAfterBody = _jspxWflwForm_1.doAfterBody();

									if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
										break;
									}
								} while (true);
							}
							if (_jspxWflwForm_1.doEndTag() == BodyTag.SKIP_PAGE) {
								return;
							}
						} finally {
							if (_jspxWflwForm_1 != null) {
								_jspxWflwForm_1.release();
								_jspReleaseTag(_jspxWflwForm_1);
							}
						}
						_jspDecode(84, 86, _jspWriter);
						int evalDoAfterBody = _jspxWfBody_0.doAfterBody();

						if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
							break;
						}
					} while (true);
				}
				if (_jspxWfBody_0.doEndTag() == BodyTag.SKIP_PAGE) {
					return;
				}
			} finally {
				if (_jspxWfBody_0 != null) {
					_jspxWfBody_0.release();
					_jspReleaseTag(_jspxWfBody_0);
				}
			}
			_jspDecode(86, 88, _jspWriter);
		} catch (Exception ex) {
			// Buffered output not yet sent is discarded, so a half-written page does not precede
			// the error handling.
			if (out != null && out.getBufferSize() != 0) {
				out.clearBuffer();
			}
			if (pageContext != null) {
				pageContext.handlePageException(ex);
			} else {
				throw new ServletException(ex);
			}
		} catch (Throwable t) {
			// Throwables that are not Exceptions skip the page-context handling and are wrapped as
			// a ServletException.
			throw new ServletException(t);
		} finally {
			// Runs on success, on an early SKIP_PAGE return and on error, so output is flushed and
			// the page context is always given back to the factory.
			if (out != null) {
				out.flush();
			}
			if (_jspxFactory != null && pageContext != null) {
				_jspxFactory.releasePageContext(pageContext);
			}
		}
	}
	
}
