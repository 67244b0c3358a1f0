/*
 * Renders the display settings page as HTML. _jspService writes stored segments through _jspDecode
 * in consecutive index ranges from 0 to 54, prints the text direction from LtrRtl, and nests a
 * body tag around a form holding a brightness label, a text field and two buttons. Each of the
 * three static helpers gets a tag from JspServletBase._jspGetTag under the given parent, sets its
 * attributes, runs doStartTag and doEndTag, and hands the tag back through _jspReleaseTag in a
 * finally block. The helpers return the end status so the caller can stop the page on SKIP_PAGE.
 */
package com.zennotec.cp.impl.app.web.display.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Display extends JspBestPerformanceBase    {
    public Display(){
        this._jspSetResourceName("Display.res");
    }


	// Renders a label tag with the given resource type and text.
	public static  int _jspWfLabel0(java.lang.String restype , java.lang.String text , java.lang.Object parentObject , javax.servlet.jsp.PageContext pageContext ) throws javax.servlet.jsp.JspException    { 
		int returnStatus = 0;
		
		org.welnetra.services.wgui.full.WLabelTag _jspLabel;
		_jspLabel = (org.welnetra.services.wgui.full.WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, parentObject);
		
        ((org.welnetra.services.wgui.full.WComponentTag)_jspLabel).setRestype( restype ); 
        _jspLabel.setText(text);
		try {
			// The start status is discarded; only doEndTag's status reaches the caller.
			_jspLabel.doStartTag();
			returnStatus = _jspLabel.doEndTag();
		}
		finally {
			if (_jspLabel != null) {
				// Running in finally means the tag is released and handed back even when
				// doStartTag or doEndTag throws.
				_jspLabel.release();
				JspServletBase._jspReleaseTag(_jspLabel);
			}
		}
		return returnStatus;
    }

	// Renders a text field tag with the given id and CSS class.
	public static  int _jspWfText1(java.lang.String id , java.lang.String cssclass , java.lang.Object parentObject , javax.servlet.jsp.PageContext pageContext ) throws javax.servlet.jsp.JspException    { 
		int returnStatus = 0;
		
		org.welnetra.services.wgui.full.WTextFieldTag _jspText;
		// parentObject links the new tag to its enclosing tag; _jspService passes the form tag.
		_jspText = (org.welnetra.services.wgui.full.WTextFieldTag) JspServletBase._jspGetTag(WTextFieldTag.class, pageContext, parentObject);
		
        ((org.welnetra.services.wgui.full.WComponentTag)_jspText).setId(id); 
        ((org.welnetra.services.wgui.full.WComponentTag)_jspText).setCssclass(cssclass);
		try {
			_jspText.doStartTag();
			returnStatus = ((org.welnetra.services.wgui.full.WComponentTag)_jspText).doEndTag();
		}
		finally {
			if (_jspText != null) {
				_jspText.release();
				JspServletBase._jspReleaseTag(_jspText);
			}
		}
		return returnStatus;
    }

	// Renders a button tag with the given id.
	public static  int _jspWflwButton2(java.lang.String id , java.lang.Object parentObject , javax.servlet.jsp.PageContext pageContext ) throws javax.servlet.jsp.JspException    { 
		int returnStatus = 0;
		
		org.welnetra.services.wgui.full.lw.LWButtonTag _jspButton;
		_jspButton = (org.welnetra.services.wgui.full.lw.LWButtonTag) JspServletBase._jspGetTag(LWButtonTag.class, pageContext, parentObject);
		
        ((org.welnetra.services.wgui.full.WComponentTag)_jspButton).setId(id); 
		try {
			((org.welnetra.services.wgui.full.WLabelTag)_jspButton).doStartTag();
			returnStatus = ((org.welnetra.services.wgui.full.WLabelTag)_jspButton).doEndTag();
		}
		finally {
			if (_jspButton != null) {
				_jspButton.release();
				JspServletBase._jspReleaseTag(_jspButton);
			}
		}
		return returnStatus;
    }

          /**
           * For each request, gets a PageContext with a session, the default buffer size (-1) and
           * autoflush, renders the page, then releases the context in the outer finally.
           */
          public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {
        javax.servlet.jsp.JspFactory _jspxFactory = null;
        javax.servlet.jsp.PageContext pageContext = null;
        javax.servlet.jsp.JspWriter out = null;
        Object page = this;
        try {
            _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();
            response.setContentType("text/html;charset=UTF-8");         
            pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
            out = pageContext.getOut();
            final JspMagicWriter wr = (JspMagicWriter) out;
  
    
            // The ranges 0-2, 2-4, ... 52-54 do not overlap and must stay in this order,
            // interleaved with the tag calls, or the markup lands out of place.
            _jspDecode( 0, 2, wr);

            _jspDecode( 2, 4, wr);

            _jspDecode( 4, 10, wr);

            out.print(LtrRtl.getDirection()); 

            _jspDecode( 10, 12, wr);

            WBodyTag _jspxWfBody_0 = null;
			int _jspxEvalWfBody_0;					
			// The body tag has no parent, so it is the root of the tag tree; the form below takes
			// it as parent.
			_jspxWfBody_0 = (WBodyTag) JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);			
			try {
				_jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
				// The body renders only for EVAL_BODY_INCLUDE; any other start status, such as
				// SKIP_BODY or EVAL_BODY_BUFFERED, goes straight to doEndTag.
				if (_jspxEvalWfBody_0 != Tag.SKIP_BODY && _jspxEvalWfBody_0 == Tag.EVAL_BODY_INCLUDE){
					int evalDoAfterBody;
					// The body content is repeated for as long as doAfterBody returns
					// EVAL_BODY_AGAIN.
					do{

                _jspDecode( 12, 14, wr);

					LWFormTag _jspxWflwForm_1 = null;
					int _jspxEvalWflwForm_1;					
					// The form id 59099 and the button ids 59097 and 59098 fall in the same
					// 59000-based range as the Activator's start index.
					_jspxWflwForm_1 = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0);
                    ((org.welnetra.services.wgui.full.WComponentTag)_jspxWflwForm_1).setId("59099"); 					
					try {
						_jspxEvalWflwForm_1 = ((org.welnetra.services.wgui.full.WFormTag)_jspxWflwForm_1).doStartTag();
						if (_jspxEvalWflwForm_1 != Tag.SKIP_BODY && _jspxEvalWflwForm_1 == Tag.EVAL_BODY_INCLUDE){
							int evalFormDoAfterBody;
							do{

                _jspDecode( 14, 20, wr);

        							// The restype "display" matches the Activator's resource type
        							// and the key matches the setting DisplayCPWebApplication
        							// registers. A SKIP_PAGE return ends the response at once, but
        							// the enclosing finally blocks still release the form and body
        							// tags.
        							if (_jspWfLabel0("display", "$DISPLAY_BRIGHTNESS",_jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
        								return;

                _jspDecode( 20, 22, wr);

            							// 59001 is the start index 59000 plus one, the id
            							// DisplayCPWebApplication gives its brightness WTextField.
            							if (_jspWfText1("59001", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
        								return;

                _jspDecode( 22, 42, wr);

        							if (_jspWflwButton2("59097",_jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
        								return;

                _jspDecode( 42, 48, wr);

                                    if (_jspWflwButton2("59098",_jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE)
        								return;
                                    
                _jspDecode( 48, 50, wr);

								evalFormDoAfterBody = _jspxWflwForm_1.doAfterBody();
							} while (evalFormDoAfterBody == BodyTag.EVAL_BODY_AGAIN);
						}
						// The form's end tag runs even when its body was skipped.
						if (((org.welnetra.services.wgui.full.WFormTag)_jspxWflwForm_1).doEndTag() == Tag.SKIP_PAGE)
							return;
					}
					finally{
						if(_jspxWflwForm_1 != null){
							_jspxWflwForm_1.release();
    						JspServletBase._jspReleaseTag(_jspxWflwForm_1);
						}
					}
                    
                _jspDecode( 50, 52, wr);

						evalDoAfterBody = _jspxWfBody_0.doAfterBody();
					} while (evalDoAfterBody == BodyTag.EVAL_BODY_AGAIN);
				}
				if (_jspxWfBody_0.doEndTag() == Tag.SKIP_PAGE)
					return;
			}
			finally{
				if(_jspxWfBody_0 != null) {
					_jspxWfBody_0.release();
		   			JspServletBase._jspReleaseTag(_jspxWfBody_0);
				}
			}

            // The last segment is written after the body tag has been released.
            _jspDecode( 52, 54, wr);

 
        } catch (Exception e) {
            // Buffered output that has not yet been flushed is discarded so the error handling
            // does not follow partial markup.
            if (out != null && out.getBufferSize() != 0) {
                out.clearBuffer();
            }
            if (pageContext != null) {
                pageContext.handlePageException(e);
            } else {
                throw new ServletException(e);
            }
        } catch (Throwable t) {
            // Throwables that are not Exceptions, such as Errors, are wrapped and rethrown without
            // clearing the buffer.
            throw new ServletException(t);
        } finally {

            // This runs on every path, including SKIP_PAGE returns, so output is always flushed
            // and the PageContext returned to the factory.
            if (out != null) {
                out.flush();
            }
            if ( _jspxFactory != null && pageContext != null){
                _jspxFactory.releasePageContext(pageContext);
            }   
        }
    }
}
