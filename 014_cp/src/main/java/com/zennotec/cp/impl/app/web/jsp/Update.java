/*
 * Renders a UTF-8 HTML page whose body tag holds only `_jspDecode` output, with no child tags and
 * no direction text. `_jspService` opens a page context and writes ranges 0 to 26 in order around
 * the body tag. It releases the tag and the page context on every exit. Exceptions clear the
 * buffer and go to the page context.
 */
package com.zennotec.cp.impl.app.web.jsp;

import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class Update extends JspBestPerformanceBase {
	public Update() {
		// Set in the constructor, so the name is in place before `_jspService` runs `_jspDecode`.
		_jspSetResourceName("Update.res");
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
			pc = _jspxFactory.getPageContext(this, request, response, "", true, JspWriter.DEFAULT_BUFFER, true);
			_jspxOut = pc.getOut();
			JspMagicWriter _jspxMW = (JspMagicWriter) _jspxOut;
			_jspDecode(0,2,_jspxMW);
			_jspDecode(2,4,_jspxMW);
			_jspDecode(4,10,_jspxMW);
			org.welnetra.services.wgui.full.WBodyTag _jspx_th_wfaces_003fbody_005f0 = null;
			// The body tag gets a null parent and no CSS class.
			_jspx_th_wfaces_003fbody_005f0 = (org.welnetra.services.wgui.full.WBodyTag) JspServletBase._jspGetTag(org.welnetra.services.wgui.full.WBodyTag.class, pc, null);


			try {

				int _jspxWfDoStartTag0 = _jspx_th_wfaces_003fbody_005f0.doStartTag();
				if (_jspxWfDoStartTag0 != Tag.SKIP_BODY) {
					// Only `EVAL_BODY_INCLUDE` writes range 10-24; other start results go straight
					// to `doEndTag`.
					if (_jspxWfDoStartTag0 == Tag.EVAL_BODY_INCLUDE) {
						do {

							_jspDecode(10,24,_jspxMW);

							int	_jspxWfDoAfterBody0 = _jspx_th_wfaces_003fbody_005f0.doAfterBody();
							// `EVAL_BODY_AGAIN` writes range 10-24 once more; any other value ends
							// the loop.
							if (_jspxWfDoAfterBody0 != TagSupport.EVAL_BODY_AGAIN) {
								break;
							}
						} while (true);
					}
				}
				// On `SKIP_PAGE` the method returns before range 24-26, and both finally blocks
				// still run.
				if (_jspx_th_wfaces_003fbody_005f0.doEndTag() == Tag.SKIP_PAGE)
					return;
			} finally {
				if (_jspx_th_wfaces_003fbody_005f0 != null) {
					_jspx_th_wfaces_003fbody_005f0.release();
					JspServletBase._jspReleaseTag(_jspx_th_wfaces_003fbody_005f0);
				}
			}
			_jspDecode(24,26,_jspxMW);
		} catch (Exception ex) {
			// Buffered partial output is discarded before the page context handles the exception;
			// if `pc` is null, a `ServletException` is thrown instead.
			if ( _jspxOut != null && _jspxOut.getBufferSize() != 0 ) {
				_jspxOut.clearBuffer();
			}
			if (pc != null) pc.handlePageException(ex);
			else throw new ServletException(ex);
		} catch (Throwable e) {
			throw new ServletException(e);
		}
		finally {
			// The flush runs before the release, on normal exit, early return or exception.
			if (_jspxOut != null) _jspxOut.flush();
			if (_jspxFactory != null && pc != null) _jspxFactory.releasePageContext(pc);
		}
    }
}
