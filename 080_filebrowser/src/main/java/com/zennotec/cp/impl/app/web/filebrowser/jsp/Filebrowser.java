/*
 * Writes one HTML page: fixed page text is emitted by _jspDecode calls whose start and end indexes
 * run in adjacent ranges from 0 to 130, with the value of LtrRtl.getDirection printed between two
 * of them. The body tag wraps a form tag, and the form's body emits a sequence of labels, text
 * fields, one combo box and buttons. The static helpers below all follow one tag lifecycle: obtain
 * the tag, set its attributes, start it, end it, then release it. A SKIP_PAGE result from any
 * tag's end ends the request early; the finally blocks still run.
 */
package com.zennotec.cp.impl.app.web.filebrowser.jsp;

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
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WFormTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Each request is handled in _jspService; the static helpers keep no state of their own and work
 * only through the tag and PageContext they are given.
 */
public class Filebrowser
extends JspBestPerformanceBase {

	public Filebrowser() {

		// Must run before any request, since the base class is given this resource name at
		// construction.
		this._jspSetResourceName("Filebrowser.res");
	}

	/* ----- label tag with resource type and text ----- */
	public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext)
	throws JspException {

		// Obtained with the form tag as its parent; the helper returns doEndTag's result so the
		// caller can compare it with SKIP_PAGE; the result of doStartTag is not used.
		WLabelTag label = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
		label.setRestype(restype);
		label.setText(text);

		try {
			label.doStartTag();
			return label.doEndTag();
		}
		finally {

			// Runs even when doStartTag or doEndTag throws, so the tag is always released and
			// handed back through _jspReleaseTag, in that order.
			if (label != null) {

				label.release();

				JspServletBase._jspReleaseTag(label);
			}
		}
	}

	/* ----- text field tag with id and css class ----- */
	public static int _jspWfText1(String id, String cssclass, Object parent, PageContext pageContext)
	throws JspException {

		// Same lifecycle as the label helper, with an id and CSS class instead of resource type
		// and text.
		WTextFieldTag textField = (WTextFieldTag) JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parent);
		textField.setId(id);
		textField.setCssclass(cssclass);

		try {
			textField.doStartTag();
			return textField.doEndTag();
		}
		finally {

			if (textField != null) {

				textField.release();

				JspServletBase._jspReleaseTag(textField);
			}
		}
	}

	/* ----- combo box tag with id and css class ----- */
	public static int _jspWfCombobox2(String id, String cssclass, Object parent, PageContext pageContext)
	throws JspException {

		// Same lifecycle again; only id and CSS class are set on the combo box.
		WComboBoxTag comboBox = (WComboBoxTag) JspServletBase._jspGetTag(WComboBoxTag.class, pageContext, parent);
		comboBox.setId(id);
		comboBox.setCssclass(cssclass);

		try {
			comboBox.doStartTag();
			return comboBox.doEndTag();
		}
		finally {

			if (comboBox != null) {

				comboBox.release();

				JspServletBase._jspReleaseTag(comboBox);
			}
		}
	}

	/* ----- lightweight button tag with id ----- */
	public static int _jspWflwButton3(String id, Object parent, PageContext pageContext)
	throws JspException {

		// Only the id is set; every button in the form is rendered through this one helper.
		LWButtonTag button = (LWButtonTag) JspServletBase._jspGetTag(LWButtonTag.class, pageContext, parent);
		button.setId(id);

		try {
			button.doStartTag();
			return button.doEndTag();
		}
		finally {

			if (button != null) {

				button.release();

				JspServletBase._jspReleaseTag(button);
			}
		}
	}

	/* ----- label tag with resource type, inline style and text ----- */
	public static int _jspWfLabel4(String restype, String style, String text, Object parent, PageContext pageContext)
	throws JspException {

		// Differs from the first label helper only by the added inline style.
		WLabelTag label = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
		label.setRestype(restype);
		label.setStyle(style);
		label.setText(text);

		try {
			label.doStartTag();
			return label.doEndTag();
		}
		finally {

			if (label != null) {

				label.release();

				JspServletBase._jspReleaseTag(label);
			}
		}
	}

	/* ----- text field tag with id, css class and inline style ----- */
	public static int _jspWfText5(String id, String cssclass, String style, Object parent, PageContext pageContext)
	throws JspException {

		// Differs from the first text field helper only by the added inline style.
		WTextFieldTag textField = (WTextFieldTag) JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parent);
		textField.setId(id);
		textField.setCssclass(cssclass);
		textField.setStyle(style);

		try {
			textField.doStartTag();
			return textField.doEndTag();
		}
		finally {

			if (textField != null) {

				textField.release();

				JspServletBase._jspReleaseTag(textField);
			}
		}
	}

	/**
	 * Renders the whole page per request; the order of decode calls and tag helper calls fixes the
	 * order of the output.
	 */
	public void _jspService(final HttpServletRequest request, final HttpServletResponse response)
	throws IOException, ServletException {
		final Object page = this;
		JspWriter out = null;
		PageContext _jspxPage = null;
		JspFactory _jspxFactory = null;

		try {
			_jspxFactory = JspFactory.getDefaultFactory();
			response.setContentType("text/html;charset=UTF-8");
			// No error page URL, a session is required, the default buffer size is used and
			// autoflush is on.
			_jspxPage = _jspxFactory.getPageContext(this, request, response, "", true, JspWriter.DEFAULT_BUFFER, true);
			out = _jspxPage.getOut();
			// Relies on the factory's writer being a JspMagicWriter; if it is not, the
			// ClassCastException goes to the catch below.
			final JspMagicWriter _jspOwnOut = (JspMagicWriter) out;
			_jspDecode(0,  2, _jspOwnOut);
			_jspDecode(2,  4, _jspOwnOut);
			_jspDecode(4,  10, _jspOwnOut);
			// Printed between fixed text spans 4–10 and 10–12, so its value lands inside the
			// surrounding markup.
			out.print(LtrRtl.getDirection());
			_jspDecode(10,  12, _jspOwnOut);
			WBodyTag _jspxWfBody_0 = null;
			_jspxWfBody_0 = (WBodyTag) JspServletBase._jspGetTag(WBodyTag.class, _jspxPage, null);

			try {
				int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
				// Any other start result skips the body entirely and goes straight to doEndTag.
				if(_jspxEvalWfBody_0 == Tag.EVAL_BODY_INCLUDE) {
					
					do {
						_jspDecode(12,  14, _jspOwnOut);
						LWFormTag _jspxWflwForm_1 = null;
						// A fresh form tag is obtained on each pass of the body loop, with the
						// body tag as its parent, and is released at the end of that pass.
						_jspxWflwForm_1 = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, _jspxPage, _jspxWfBody_0);
						((WComponentTag) _jspxWflwForm_1).setId("12799");

						try {
							int _jspxEvalWflwForm_1 = ((WFormTag) _jspxWflwForm_1).doStartTag();
							if(_jspxEvalWflwForm_1 == Tag.EVAL_BODY_INCLUDE) {
								
								do {
									_jspDecode(14,  20, _jspOwnOut);

									// Returning here skips all remaining output, but the enclosing
									// finally blocks still release the form and body tags, flush
									// the writer and release the page context.
									if (_jspWfLabel0("filebrowser", "$storage_usb", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(20,  22, _jspOwnOut);

									if (_jspWfText1("12701", "text", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(22,  28, _jspOwnOut);

									if (_jspWfLabel0("filebrowser", "$storage_sd", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(28,  30, _jspOwnOut);

									if (_jspWfText1("12702", "text", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(30,  36, _jspOwnOut);

									if (_jspWfLabel0("filebrowser", "$share_list", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(36,  40, _jspOwnOut);

									if (_jspWfCombobox2("12703", "select", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(40,  50, _jspOwnOut);

									if (_jspWflwButton3("12795", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(50,  62, _jspOwnOut);

									if (_jspWflwButton3("12796", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(62,  68, _jspOwnOut);

									if (_jspWfLabel4("filebrowser", "margin-top: 6px;", "$net_share_name", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(68,  70, _jspOwnOut);

									if (_jspWfText5("12704", "text", "margin-top: 6px;", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(70,  76, _jspOwnOut);

									if (_jspWfLabel0("filebrowser", "$net_share_path", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(76,  78, _jspOwnOut);

									if (_jspWfText1("12705", "text", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(78,  84, _jspOwnOut);

									if (_jspWfLabel0("filebrowser", "$net_share_user", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(84,  86, _jspOwnOut);

									if (_jspWfText1("12706", "text", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(86,  92, _jspOwnOut);

									if (_jspWfLabel0("filebrowser", "$net_share_pwd", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(92,  94, _jspOwnOut);

									if (_jspWfText1("12707", "text", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(94,  118, _jspOwnOut);

									if (_jspWflwButton3("12797", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(118,  124, _jspOwnOut);

									if (_jspWflwButton3("12798", _jspxWflwForm_1, _jspxPage) == BodyTag.SKIP_PAGE) return;
									_jspDecode(124,  126, _jspOwnOut);
								}
								while (_jspxWflwForm_1.doAfterBody() == BodyTag.EVAL_BODY_AGAIN);

							}

							// Checked after the body loop exits, whether or not the body ran.
							if (((WFormTag) _jspxWflwForm_1).doEndTag() == BodyTag.SKIP_PAGE) return;
						}
						finally {

							// Releases the form tag even if a helper threw or returned early on
							// SKIP_PAGE.
							if (_jspxWflwForm_1 != null) {

								_jspxWflwForm_1.release();

								JspServletBase._jspReleaseTag(_jspxWflwForm_1);
							}
						}
						// Emitted after the form tag closes but inside the body loop, so it
						// repeats on every body pass.
						_jspDecode(126,  128, _jspOwnOut);
					}
					while (_jspxWfBody_0.doAfterBody() == BodyTag.EVAL_BODY_AGAIN);

				}

				// A SKIP_PAGE here skips the final text span 128–130.
				if (_jspxWfBody_0.doEndTag() == BodyTag.SKIP_PAGE) return;
			}
			finally {

				if (_jspxWfBody_0 != null) {

					_jspxWfBody_0.release();

					JspServletBase._jspReleaseTag(_jspxWfBody_0);
				}
			}
			// Last fixed text span, written after the body tag is released.
			_jspDecode(128,  130, _jspOwnOut);

		}
		catch (Exception e) {
			// Discards output still in the buffer so the error handling starts from a clean
			// buffer; with a zero-size buffer there is nothing to clear.
			if(out != null && out.getBufferSize() != 0) {
				out.clearBuffer();
			}
			if(_jspxPage != null) {
				// Also reached for IOException and ServletException thrown inside the try, since
				// both are Exceptions.
				_jspxPage.handlePageException(e);
			} else {
				throw new ServletException(e);
			}
		}
		catch (Throwable t) {
			// Only non-Exception throwables such as Errors reach this branch, and they are wrapped
			// without going to the page context.
			throw new ServletException(t);
		}
		finally {

			// Flushes on every exit path, including early returns and errors.
			if (out != null) {
				out.flush();
			}
			// The page context is released only if both the factory and the page context were
			// obtained.
			if (_jspxFactory != null && _jspxPage != null) {
				_jspxFactory.releasePageContext(_jspxPage);
			}
		}
	}
}
