/*
 * Renders the page for an HTTP request as UTF-8 HTML. `_jspService` opens a page context and
 * writes the output by calling `_jspDecode` over consecutive index ranges from 0 to 74. Between
 * those ranges it prints the `LtrRtl` direction twice and runs three child tags inside a body tag
 * with CSS class "frameBody". The two static helpers each fetch one tag through `JspServletBase`,
 * configure it, run its start and end callbacks and release it. Each returns the end result so the
 * caller can stop the page on `SKIP_PAGE`.
 */
package com.zennotec.cp.impl.app.web.jsp;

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
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WLinkTag;

public class Main extends JspBestPerformanceBase{
	public Main() {
		// Set in the constructor, so the resource name is already in place when `_jspService`
		// first calls `_jspDecode`.
		_jspSetResourceName("Main.res");
	}

	/**
	 * Runs a link tag that has no body. The `doStartTag` result is ignored and only the `doEndTag`
	 * result is returned. The finally block calls `release` and `_jspReleaseTag` even when a
	 * callback throws.
	 */
	public static int _jspWfLink0(String path, String style, final Object parent, PageContext pc)
			throws JspException {
		WLinkTag _jspx_th_wfaces_003flink_005f0 = (WLinkTag) JspServletBase._jspGetTag(WLinkTag.class, pc, parent);

		_jspx_th_wfaces_003flink_005f0.setId(path);
		_jspx_th_wfaces_003flink_005f0.setCssclass(style);

		try {
			_jspx_th_wfaces_003flink_005f0.doStartTag();
			return _jspx_th_wfaces_003flink_005f0.doEndTag();
		} finally {
			if (_jspx_th_wfaces_003flink_005f0 != null) {
				_jspx_th_wfaces_003flink_005f0.release();
				JspServletBase._jspReleaseTag(_jspx_th_wfaces_003flink_005f0);
			}
		}
	}

	/**
	 * Follows the same steps as `_jspWfLink0`, but for a label tag that gets a `restype` and a
	 * text; `_jspService` passes "webaccess" and "$tree.headline".
	 */
	public static int _jspWfLabel1(String resource, String resourceText, final Object parent, PageContext pc)
			throws JspException {
		WLabelTag _jspx_th_wfaces_003flabel_005f1 = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pc, parent);

		_jspx_th_wfaces_003flabel_005f1.setRestype(resource);
		_jspx_th_wfaces_003flabel_005f1.setText(resourceText);

		try {
			_jspx_th_wfaces_003flabel_005f1.doStartTag();
			return _jspx_th_wfaces_003flabel_005f1.doEndTag();
		} finally {
			if (_jspx_th_wfaces_003flabel_005f1 != null) {
				_jspx_th_wfaces_003flabel_005f1.release();
				JspServletBase._jspReleaseTag(_jspx_th_wfaces_003flabel_005f1);
			}
		}
	}

	@Override
    public void _jspService(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {

        final Object page = this;
        JspWriter _jspxOut = null;
        JspFactory _jspxFactory = null;
        PageContext pc = null;

		try {
	        _jspxFactory = JspFactory.getDefaultFactory();
	        response.setContentType("text/html;charset=UTF-8");
	        // Uses an empty error page URL, a session, the default buffer and autoflush. The
	        // context must exist before `getOut`, and the catch block below needs it to route
	        // exceptions.
	        pc = _jspxFactory.getPageContext(this, request, response, "", true, JspWriter.DEFAULT_BUFFER, true);
	        _jspxOut = pc.getOut();
			// Requires the container's writer to be a `JspMagicWriter`; if it is not, the
			// `ClassCastException` is handled by the `Exception` catch.
			JspMagicWriter _jspxMW = (JspMagicWriter) _jspxOut;
			// Each range starts where the last one ended (0-2, 2-4, 4-10, 10-20 and so on), so the
			// order of these calls must be kept.
			_jspDecode(0,2,_jspxMW);
			_jspDecode(2,4,_jspxMW);
			_jspDecode(4,10,_jspxMW);
			org.welnetra.services.wgui.full.WBodyTag _jspx_th_wfaces_003fbody_005f0 = null;
			// The body tag is the outermost tag, so its parent is null; the helpers below receive
			// it as their parent.
			_jspx_th_wfaces_003fbody_005f0 = (org.welnetra.services.wgui.full.WBodyTag) JspServletBase._jspGetTag(org.welnetra.services.wgui.full.WBodyTag.class, pc, null);
			_jspx_th_wfaces_003fbody_005f0.setCssclass("frameBody");

			try {

				int _jspxWfDoStartTag0 = _jspx_th_wfaces_003fbody_005f0.doStartTag();
				// The body is written only for `EVAL_BODY_INCLUDE`; `SKIP_BODY` or any other value
				// goes straight to `doEndTag`.
				if (_jspxWfDoStartTag0 != Tag.SKIP_BODY) {
					if (_jspxWfDoStartTag0 == Tag.EVAL_BODY_INCLUDE) {
						do {

							_jspDecode(10,20,_jspxMW);
							// A `SKIP_PAGE` result returns at once. The inner finally still
							// releases the body tag, and the outer finally flushes and releases
							// the page context.
							if (_jspWfLink0("10023", "helpLink", _jspx_th_wfaces_003fbody_005f0, pc) == Tag.SKIP_PAGE)
								return;
							_jspDecode(20,22,_jspxMW);
							if (_jspWfLink0("10024", "helpLink", _jspx_th_wfaces_003fbody_005f0, pc) == Tag.SKIP_PAGE)
								return;
							_jspDecode(22,42,_jspxMW);_jspxOut.print(LtrRtl.getDirection());
							_jspDecode(42,44,_jspxMW);
							if (_jspWfLabel1("webaccess", "$tree.headline", _jspx_th_wfaces_003fbody_005f0, pc) == Tag.SKIP_PAGE)
								return;
							_jspDecode(44,46,_jspxMW);_jspxOut.print(LtrRtl.getDirection());
							_jspDecode(46,72,_jspxMW);

							// `EVAL_BODY_AGAIN` repeats the whole body, including both links, the
							// label and both direction prints; any other value ends the loop.
							int	_jspxWfDoAfterBody0 = _jspx_th_wfaces_003fbody_005f0.doAfterBody();
							if (_jspxWfDoAfterBody0 != TagSupport.EVAL_BODY_AGAIN) {
								break;
							}
						} while (true);
					}
				}
				if (_jspx_th_wfaces_003fbody_005f0.doEndTag() == Tag.SKIP_PAGE)
					return;
			} finally {
				if (_jspx_th_wfaces_003fbody_005f0 != null) {
					_jspx_th_wfaces_003fbody_005f0.release();
					JspServletBase._jspReleaseTag(_jspx_th_wfaces_003fbody_005f0);
				}
			}
			// Reached only when `doEndTag` did not return `SKIP_PAGE`, so range 72-74 is skipped
			// on an early stop.
			_jspDecode(72,74,_jspxMW);
        } catch (Exception ex) {
			// Discards the buffered partial output before the page context handles the exception;
			// a writer with buffer size 0 has nothing to clear.
			if ( _jspxOut != null && _jspxOut.getBufferSize() != 0 ) {
				_jspxOut.clearBuffer();
			}
			if (pc != null) pc.handlePageException(ex);
			else throw new ServletException(ex);
		} catch (Throwable e) {
			// Throwables that are not `Exception`s skip the page context and are wrapped directly.
			throw new ServletException(e);
		}
		finally {
			// Runs on every exit, including the `SKIP_PAGE` returns. The writer is flushed first,
			// and then the context is handed back to the factory that created it.
			if (_jspxOut != null) _jspxOut.flush();
			if (_jspxFactory != null && pc != null) _jspxFactory.releasePageContext(pc);
		}
    }

}
