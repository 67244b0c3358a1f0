/*
 * Renders a UTF-8 HTML page that holds a single tree tag inside a body tag. `_jspService` writes
 * `_jspDecode` ranges 0 to 18 in order and prints the `LtrRtl` direction once, before the body tag
 * opens. The static helper runs the tree tag with the body tag as its parent. It returns the tree
 * tag's end result so the page can stop early on `SKIP_PAGE`.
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

import org.welnetra.services.wgui.full.lw.LWTreeTag;

public class Tree extends JspBestPerformanceBase{
	public Tree() {
		// Set before any request, so the `_jspDecode` calls in `_jspService` run with this
		// resource name in place.
		_jspSetResourceName("Tree.res");
	}

	/**
	 * Fetches the tree tag, sets its id and runs `doStartTag` and then `doEndTag`. Only the end
	 * result is returned. The finally block releases the tag even when a callback throws.
	 */
	public static int _jspWflwTree0(final String path, final Object parent, PageContext pc)
			throws JspException {
		LWTreeTag _jspx_th_wfaces_003flwmenu_005ftree_005f0 = (LWTreeTag) JspServletBase._jspGetTag(LWTreeTag.class, pc, parent);

		_jspx_th_wfaces_003flwmenu_005ftree_005f0.setId(path);

		try {
			_jspx_th_wfaces_003flwmenu_005ftree_005f0.doStartTag();
			return _jspx_th_wfaces_003flwmenu_005ftree_005f0.doEndTag();
		} finally {
			if (_jspx_th_wfaces_003flwmenu_005ftree_005f0 != null) {
				_jspx_th_wfaces_003flwmenu_005ftree_005f0.release();
				JspServletBase._jspReleaseTag(_jspx_th_wfaces_003flwmenu_005ftree_005f0);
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
			pc = _jspxFactory.getPageContext(this, request, response, "", true, JspWriter.DEFAULT_BUFFER, true);
			_jspxOut = pc.getOut();
			JspMagicWriter _jspxMW = (JspMagicWriter) _jspxOut;
			_jspDecode(0,2,_jspxMW);
			_jspDecode(2,4,_jspxMW);
			// Unlike in `Main`, the direction is printed outside the body tag, so it appears once
			// per request even when the body repeats.
			_jspDecode(4,10,_jspxMW);_jspxOut.print(LtrRtl.getDirection());
			_jspDecode(10,12,_jspxMW);
			org.welnetra.services.wgui.full.WBodyTag _jspx_th_wfaces_003fbody_005f0 = null;
			// No CSS class is set on this body tag; it has a null parent because it is the
			// outermost tag.
			_jspx_th_wfaces_003fbody_005f0 = (org.welnetra.services.wgui.full.WBodyTag) JspServletBase._jspGetTag(org.welnetra.services.wgui.full.WBodyTag.class, pc, null);

			try {

				int _jspxWfDoStartTag0 = _jspx_th_wfaces_003fbody_005f0.doStartTag();
				if (_jspxWfDoStartTag0 != Tag.SKIP_BODY) {
					// Only `EVAL_BODY_INCLUDE` writes the body; any other start result goes
					// directly to `doEndTag`.
					if (_jspxWfDoStartTag0 == Tag.EVAL_BODY_INCLUDE) {
						do {

							_jspDecode(12,14,_jspxMW);
							// On `SKIP_PAGE` the method returns at once, and both finally blocks
							// still run.
							if (_jspWflwTree0("10005",_jspx_th_wfaces_003fbody_005f0, pc) == Tag.SKIP_PAGE)
								return;
							_jspDecode(14,16,_jspxMW);

							// `EVAL_BODY_AGAIN` writes ranges 12-16 and the tree tag again; any
							// other value leaves the loop.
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
			// Skipped when the body's `doEndTag` returned `SKIP_PAGE`.
			_jspDecode(16,18,_jspxMW);
		} catch (Exception ex) {
			// Clears the partial output before `handlePageException`; when no page context exists,
			// the exception is wrapped in a `ServletException` instead.
			if ( _jspxOut != null && _jspxOut.getBufferSize() != 0 ) {
				_jspxOut.clearBuffer();
			}
			if (pc != null) pc.handlePageException(ex);
			else throw new ServletException(ex);
		} catch (Throwable e) {
			throw new ServletException(e);
		}
		finally {
			// The flush comes before the page context release and runs on every exit path.
			if (_jspxOut != null) _jspxOut.flush();
			if (_jspxFactory != null && pc != null) _jspxFactory.releasePageContext(pc);
		}
    }

}
