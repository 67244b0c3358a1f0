/*
 * Renders the recipient configuration page. _jspService writes static markup in consecutive chunks
 * through _jspDecode; the constructor names the resource Imagemsg.res. Between chunks, it calls
 * small static helpers that each fetch a pooled tag, set its attributes, run doStartTag and
 * doEndTag, and release it. A body tag encloses a form tag, which holds labels, two combo boxes,
 * four buttons and a text field, bound by id to the application's components. Any tag that returns
 * SKIP_PAGE ends rendering at once.
 */
package com.zennotec.cp.impl.app.web.imagemsg.jsp;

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

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Imagemsg extends JspBestPerformanceBase 
{
        public Imagemsg() {
                _jspSetResourceName("Imagemsg.res");
        }

/**
 * Returns the doEndTag result so the caller can stop the page on SKIP_PAGE. The doStartTag result
 * is overwritten, because these tags have no body.
 */
public static int _jspWfLabel0 (String restype,String text,Object parent,PageContext pageContext) throws JspException {

// Every tag fetched here is released in finally, even when doStartTag or doEndTag throws.
WLabelTag _jspLabel = 
(WLabelTag)JspServletBase._jspGetTag(
    WLabelTag.class,
    pageContext,
    parent
);
_jspLabel.setRestype(restype);
_jspLabel.setText(text);
try {
    int _jspTagRes = _jspLabel.doStartTag();
    _jspTagRes = _jspLabel.doEndTag();
    return _jspTagRes;
} finally {
    if (_jspLabel != null) {
        _jspLabel.release();
        JspServletBase._jspReleaseTag(_jspLabel);
    }
}
}

/**
 * The id names the server-side combo component, for example "42001" for the recipient list.
 */
public static int _jspWfCombobox1 (String id,String cssclass,Object parent,PageContext pageContext) throws JspException {

WComboBoxTag _jspCombobox = 
(WComboBoxTag)JspServletBase._jspGetTag(
    WComboBoxTag.class,
    pageContext,
    parent
);
_jspCombobox.setId(id);
_jspCombobox.setCssclass(cssclass);
try {
    int _jspTagRes = _jspCombobox.doStartTag();
    _jspTagRes = _jspCombobox.doEndTag();
    return _jspTagRes;
} finally {
    if (_jspCombobox != null) {
        _jspCombobox.release();
        JspServletBase._jspReleaseTag(_jspCombobox);
    }
}
}

/**
 * The button is configured only by id; its label comes from the component, such as
 * $add_button_label for 42002.
 */
public static int _jspWflwButton2 (String id,Object parent,PageContext pageContext) throws JspException {

LWButtonTag _jspButton = 
(LWButtonTag)JspServletBase._jspGetTag(
    LWButtonTag.class,
    pageContext,
    parent
);
_jspButton.setId(id);
try {
    int _jspTagRes = _jspButton.doStartTag();
    _jspTagRes = _jspButton.doEndTag();
    return _jspTagRes;
} finally {
    if (_jspButton != null) {
        _jspButton.release();
        JspServletBase._jspReleaseTag(_jspButton);
    }
}
}

/**
 * Used once on this page, with id "42004" for the recipient name field.
 */
public static int _jspWfText3 (String id,String cssclass,Object parent,PageContext pageContext) throws JspException {

WTextFieldTag _jspText = 
(WTextFieldTag)JspServletBase._jspGetTag(
    WTextFieldTag.class,
    pageContext,
    parent
);
_jspText.setId(id);
_jspText.setCssclass(cssclass);
try {
    int _jspTagRes = _jspText.doStartTag();
    _jspTagRes = _jspText.doEndTag();
    return _jspTagRes;
} finally {
    if (_jspText != null) {
        _jspText.release();
        JspServletBase._jspReleaseTag(_jspText);
    }
}
}

  public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;
    try {
        _jspxFactory = JspFactory.getDefaultFactory();
        response.setContentType("text/html;charset=UTF-8");
        // Standard page context settings: no error page URL, a session is required, the default
        // buffer size (-1), and autoflush on.
        pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
        out = pageContext.getOut();
        // The cast requires a JspMagicWriter, because _jspDecode writes to that type.
        JspMagicWriter _jspWriter = (JspMagicWriter)out;
       _jspDecode(0, 2, _jspWriter);
       _jspDecode(2, 4, _jspWriter);
       _jspDecode(4, 10, _jspWriter);
// The text direction from LtrRtl is printed between fixed chunks on every request.
out.print(LtrRtl.getDirection());
       _jspDecode(10, 12, _jspWriter);
{
WBodyTag _jspxWfBody_0 = null;
_jspxWfBody_0 = (WBodyTag)JspServletBase._jspGetTag(
		WBodyTag.class,
		pageContext,
		null);
try {
int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
// The body is rendered only on EVAL_BODY_INCLUDE and repeats while doAfterBody returns
// EVAL_BODY_AGAIN. The form tag below follows the same pattern, with the body tag as its parent.
if (_jspxEvalWfBody_0 == Tag.EVAL_BODY_INCLUDE) {
do {
     _jspDecode(12, 14, _jspWriter);
{
LWFormTag _jspxWflwForm_1 = null;
_jspxWflwForm_1 = (LWFormTag)JspServletBase._jspGetTag(
		LWFormTag.class,
		pageContext,
		_jspxWfBody_0);
_jspxWflwForm_1.setId("42099");
try {
int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();
if (_jspxEvalWflwForm_1 == Tag.EVAL_BODY_INCLUDE) {
do {
     _jspDecode(14, 20, _jspWriter);
// An early return on SKIP_PAGE still runs the finally blocks, which release the form and body tags
// and then flush and release the page context.
if(_jspWfLabel0("imagemsg","$user_level_label",_jspxWflwForm_1,pageContext) == Tag.SKIP_PAGE) return ;
     _jspDecode(20, 22, _jspWriter);

// Id 42005 is startIndex+5 in initComponents, the user level combo.
if(_jspWfCombobox1("42005","select",_jspxWflwForm_1,pageContext) == Tag.SKIP_PAGE) return ;

     _jspDecode(22, 24, _jspWriter);

if(_jspWfLabel0("imagemsg","$recipient_list_label",_jspxWflwForm_1,pageContext) == Tag.SKIP_PAGE) return ;

     _jspDecode(24, 30, _jspWriter);

// 42001 is the recipient list combo; the 42002 and 42003 below are the add and remove buttons.
if(_jspWfCombobox1("42001","select",_jspxWflwForm_1,pageContext) == Tag.SKIP_PAGE) return ;

     _jspDecode(30, 38, _jspWriter);

if(_jspWflwButton2("42002",_jspxWflwForm_1,pageContext) == Tag.SKIP_PAGE) return ;

     _jspDecode(38, 50, _jspWriter);

if(_jspWflwButton2("42003",_jspxWflwForm_1,pageContext) == Tag.SKIP_PAGE) return ;

     _jspDecode(50, 56, _jspWriter);

if(_jspWfLabel0("imagemsg","$recipient_label",_jspxWflwForm_1,pageContext) == Tag.SKIP_PAGE) return ;

     _jspDecode(56, 58, _jspWriter);

if(_jspWfText3("42004","text",_jspxWflwForm_1,pageContext) == Tag.SKIP_PAGE) return ;

     _jspDecode(58, 82, _jspWriter);

if(_jspWflwButton2("42097",_jspxWflwForm_1,pageContext) == Tag.SKIP_PAGE) return ;

     _jspDecode(82, 88, _jspWriter);

if(_jspWflwButton2("42098",_jspxWflwForm_1,pageContext) == Tag.SKIP_PAGE) return ;

     _jspDecode(88, 90, _jspWriter);

} while (_jspxWflwForm_1.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
}

if(_jspxWflwForm_1.doEndTag() == Tag.SKIP_PAGE) return;
} finally {
    if (_jspxWflwForm_1 != null) {
        _jspxWflwForm_1.release();
        JspServletBase._jspReleaseTag(_jspxWflwForm_1);
    }
}
}
_jspDecode(90, 92, _jspWriter);
} while (_jspxWfBody_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
}

if(_jspxWfBody_0.doEndTag() == Tag.SKIP_PAGE) return;
} finally {
    if (_jspxWfBody_0 != null) {
        _jspxWfBody_0.release();
        JspServletBase._jspReleaseTag(_jspxWfBody_0);
    }
}
_jspDecode(92, 94, _jspWriter);
}
    } catch (Exception ex) {
            // Discards buffered partial output before the page context handles the error, so the
            // error output does not follow half a page.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            if (pageContext != null) {
                pageContext.handlePageException(ex);
            } else {
                throw new ServletException(ex);
            }
    } catch (Throwable th) {
            // Non-Exception throwables are wrapped in ServletException.
            throw new ServletException(th);
    } finally {
        // Runs on success, error and early return alike, releasing the page context after the
        // flush.
        if (out != null)
            out.flush();
        if (_jspxFactory != null && pageContext != null)
            _jspxFactory.releasePageContext(pageContext);
    }
 }

}
