/*
 * Renders the browser settings form as HTML. _jspService writes static fragments chosen by index
 * range with _jspDecode, inserts the text direction from LtrRtl, and nests a form tag inside a
 * body tag. Within the form it calls the static helpers; each one takes a tag from
 * JspServletBase._jspGetTag, sets its id, class or text, runs doStartTag and doEndTag, and
 * releases the tag in finally. Component ids such as 11402 and 11407 match those
 * BrowserCPWebApplication builds from startIndex. A helper result of 5 (Tag.SKIP_PAGE) ends
 * rendering, and exceptions go to the page context's exception handling.
 */
package com.zennotec.cp.impl.app.web.browser.jsp;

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

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WFormTag;
import org.welnetra.services.wgui.full.WInputTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 *  Compiled JSP page of the browser settings form.
 */
public class Browser extends JspBestPerformanceBase {

{this._jspSetResourceName("Browser.res"); }
/**
 * Renders a label with resource class rescls and caption key caption, such as $proxy_mode_label,
 * and returns doEndTag's result so callers can stop on Tag.SKIP_PAGE.
 */
public static int _jspWfLabel0(

   
     String rescls
    
 ,String caption
    
 ,Object parent
    
  ,PageContext $pageContext
    
 ) throws JspException {
WLabelTag $tag; 
    $tag = (WLabelTag)
JspServletBase
.
_jspGetTag(
WLabelTag.class,$pageContext,parent
)
;
    ((WComponentTag)$tag).setRestype(rescls);
    $tag.setText(caption);
try {
    $tag.doStartTag();
    return $tag.doEndTag();

}
finally {
    // The release calls run even when doStartTag or doEndTag throws.
    if($tag!=null) {
$tag.release();
JspServletBase._jspReleaseTag($tag);
    }
}
}

/**
 * Renders the combobox with the given id, for example 11402, which is startIndex+2 in
 * BrowserCPWebApplication.
 */
public static int _jspWfCombobox1(

   
     String id
    
 ,String type
    
 ,Object parent
    
  ,PageContext $pageContext
    
 ) throws JspException {
WComboBoxTag $tag; 
    $tag = (WComboBoxTag)
JspServletBase
.
_jspGetTag(
WComboBoxTag.class,$pageContext,parent
)
;
    ((WComponentTag)$tag).setId(id);
    ((WComponentTag)$tag).setCssclass(type);
try {
    $tag.doStartTag();
    return $tag.doEndTag();

}
finally {
    if($tag!=null) {
((WInputTag) $tag).release();
JspServletBase._jspReleaseTag($tag);
    }
}
}

/**
 * Renders a text field; the ids 11407 to 11409 give the proxy host, port and exception fields.
 */
public static int _jspWfText2(

   
     String id
    
 ,String type
    
 ,Object parent
    
  ,PageContext $pageContext
    
 ) throws JspException {
WTextFieldTag $tag; 
    $tag = (WTextFieldTag)
JspServletBase
.
_jspGetTag(
WTextFieldTag.class,$pageContext,parent
)
;
    ((WComponentTag)$tag).setId(id);
    ((WComponentTag)$tag).setCssclass(type);
try {
    $tag.doStartTag();
    return ((WComponentTag)$tag).doEndTag();

}
finally {
    if($tag!=null) {
$tag.release();
JspServletBase._jspReleaseTag($tag);
    }
}
}

/**
 * Renders a checkbox; the page uses it for 11410 and 11411, each preceded by its own label call.
 */
public static int _jspWfCheckbox3(

   
     String id
    
 ,String caption
    
 ,String type
    
 ,Object parent
    
  ,PageContext $pageContext
    
 ) throws JspException {
WCheckBoxTag $tag; 
    $tag = (WCheckBoxTag)
JspServletBase
.
_jspGetTag(
WCheckBoxTag.class,$pageContext,parent
)
;
    ((WComponentTag)$tag).setId(id);
    $tag.setText(caption);
    ((WComponentTag)$tag).setCssclass(type);
try {
    $tag.doStartTag();
    return $tag.doEndTag();

}
finally {
    if($tag!=null) {
$tag.release();
JspServletBase._jspReleaseTag($tag);
    }
}
}

/**
 * Renders a button by id; the form places two, 11497 and 11498.
 */
public static int _jspWflwButton4(

   
     String id
    
 ,Object parent
    
  ,PageContext $pageContext
    
 ) throws JspException {
LWButtonTag $tag; 
    $tag = (LWButtonTag)
JspServletBase
.
_jspGetTag(
LWButtonTag.class,$pageContext,parent
)
;
    ((WComponentTag)$tag).setId(id);
try {
    ((WLabelTag)$tag).doStartTag();
    return ((WLabelTag)$tag).doEndTag();

}
finally {
    if($tag!=null) {
$tag.release();
JspServletBase._jspReleaseTag($tag);
    }
}
}

public void _jspService(final HttpServletRequest request, final HttpServletResponse response)  throws IOException, ServletException
    {
    JspFactory jspxFact = null;
    PageContext pageContext = null;
    JspWriter currentOut = null;
    Object page = this;

    try {
        jspxFact = JspFactory.getDefaultFactory();
        
response.setContentType("text/html;charset=UTF-8");
// Requests a session, the default buffer size (-1) and autoflush; the page context supplies the
// writer used below.
pageContext = jspxFact.getPageContext(
this
, request, response, "", true, -1, true);

       currentOut = pageContext.getOut();
       // The cast requires the container's writer to be a JspMagicWriter, which _jspDecode writes
       // into; a mismatch throws and is handled by the catch below.
       JspMagicWriter $out = (JspMagicWriter)currentOut;

this._jspDecode(0, 2, $out);

this._jspDecode(2, 4, $out);

this._jspDecode(4, 10, $out);
// Writes the current LtrRtl direction between static fragments 4 to 10 and 10 to 12.
currentOut.print(LtrRtl.getDirection());
this._jspDecode(10, 12, $out);
{//body
    
    WBodyTag  bodyTag; 
    // The body tag has no parent; the form below is nested in it by passing bodyTag as its parent.
    bodyTag = (WBodyTag)
JspServletBase
.
_jspGetTag(
WBodyTag.class,pageContext,null
)
;
try {
    int bodyResult;
    bodyResult = bodyTag.doStartTag();
    // Body content is written only when doStartTag asks for inclusion, and it is repeated while
    // doAfterBody returns EVAL_BODY_AGAIN.
    if (bodyResult == Tag.EVAL_BODY_INCLUDE) {
        while(true) {
            {
this._jspDecode(12, 14, $out);
{//form
    
    LWFormTag  formTag; 
    // The form id 11499 follows the same startIndex-based numbering as the component ids.
    formTag = (LWFormTag)
JspServletBase
.
_jspGetTag(
LWFormTag.class,pageContext,bodyTag
)
;
    ((WComponentTag)formTag).setId("11499");
try {
    int formResult;
    formResult = ((WFormTag)formTag).doStartTag();
    if (formResult == Tag.EVAL_BODY_INCLUDE) {
        while(true) {
            {
this._jspDecode(14, 20, $out);
{//label
// Each helper gets formTag as its parent; a result of 5 (Tag.SKIP_PAGE) returns at once, and the
// finally blocks still release the form, the body and the page context.
if(this._jspWfLabel0(
         "browser"
  ,     "$proxy_mode_label"
  ,     formTag
  ,       pageContext
 )==5)return;}this._jspDecode(20, 22, $out);
{//combobox
if(this._jspWfCombobox1(
     "11402"
 ,     "select"
 ,     formTag
 ,       pageContext
 )==5)return;
}this._jspDecode(22, 28, $out);
{//label
if(this._jspWfLabel0(
         "browser"
  ,     "$proxy_http_label"
  ,     formTag
  ,       pageContext
 )==5)return;}this._jspDecode(28, 30, $out);
{//text
if(this._jspWfText2(
     "11407"
 ,     "text"
 ,     formTag
 ,       pageContext
 )==5)return;
}this._jspDecode(30, 36, $out);
{//label
if(this._jspWfLabel0(
         "browser"
  ,     "$proxy_http_port_label"
  ,     formTag
  ,       pageContext
 )==5)return;}this._jspDecode(36, 38, $out);
{//text
if(this._jspWfText2(
     "11408"
 ,     "text"
 ,     formTag
 ,       pageContext
 )==5)return;
}this._jspDecode(38, 44, $out);
{//label
if(this._jspWfLabel0(
         "browser"
  ,     "$proxy_http_ex_label"
  ,     formTag
  ,       pageContext
 )==5)return;}this._jspDecode(44, 46, $out);
{//text
if(this._jspWfText2(
     "11409"
 ,     "text"
 ,     formTag
 ,       pageContext
 )==5)return;
}this._jspDecode(46, 52, $out);
{//label
// These two labels use the webaccess resource class rather than browser.
if(this._jspWfLabel0(
         "webaccess"
  ,     "$activate_pin_on_top_label"
  ,     formTag
  ,       pageContext
 )==5)return;}this._jspDecode(52, 58, $out);
{//checkbox
if(this._jspWfCheckbox3(
       "11410"
 ,     ""
 ,     "radio"
 ,     formTag
 ,       pageContext
 )==5)return;
}this._jspDecode(58, 64, $out);
{//label
if(this._jspWfLabel0(
         "webaccess"
  ,     "$activate_screen_saver"
  ,     formTag
  ,       pageContext
 )==5)return;}this._jspDecode(64, 70, $out);
{//checkbox
if(this._jspWfCheckbox3(
       "11411"
 ,     ""
 ,     "radio"
 ,     formTag
 ,       pageContext
 )==5)return;
}this._jspDecode(70, 78, $out);
{//label
if(this._jspWfLabel0(
         "browser"
  ,     "$proxy_http_url_label"
  ,     formTag
  ,       pageContext
 )==5)return;}this._jspDecode(78, 80, $out);
{//text
// 11412, startIndex + 12: the page's class makes no proxy URL field, and 11410 and 11411 are the
// checkboxes above.
if(this._jspWfText2(
     "11412"
 ,     "text"
 ,     formTag
 ,       pageContext
 )==5)return;
}this._jspDecode(80, 102, $out);
{//button
if(this._jspWflwButton4(
         "11497"
  ,     formTag
  ,       pageContext
 )==5)return;}this._jspDecode(102, 108, $out);
{//button
if(this._jspWflwButton4(
         "11498"
  ,     formTag
  ,       pageContext
 )==5)return;}this._jspDecode(108, 110, $out);
            }
            {
                int $ret = ((TagSupport)formTag).doAfterBody();
                if ($ret != TagSupport.EVAL_BODY_AGAIN) {
                    break;
                }
            }
        }
    }
    // Tag.SKIP_PAGE from the form's end skips the rest of the page, including the closing
    // fragments.
    if(((WFormTag)formTag).doEndTag() == Tag.SKIP_PAGE) {
        return;
    }
}
finally {
    if(formTag!=null) {
formTag.release();
JspServletBase._jspReleaseTag(formTag);
    }
}
}
this._jspDecode(110, 112, $out);
            }
            {
                int $ret = ((TagSupport)bodyTag).doAfterBody();
                if ($ret != TagSupport.EVAL_BODY_AGAIN) {
                    break;
                }
            }
        }
    }
    // The same rule applies to the body: SKIP_PAGE omits the final fragment, 112 to 114.
    if(bodyTag.doEndTag() == Tag.SKIP_PAGE) {
        return;
    }
}
finally {
    if(bodyTag!=null) {
bodyTag.release();
JspServletBase._jspReleaseTag(bodyTag);
    }
}
}
this._jspDecode(112, 114, $out);
    
}
  catch(Exception exception) {
    // Discards buffered output that has not been sent before the error is handled; with an
    // unbuffered writer there is nothing to clear.
    if (currentOut != null && currentOut.getBufferSize() != 0) {
    currentOut.clearBuffer();
}
if (pageContext != null) {
    pageContext.handlePageException(exception);
    return;
}
// Reached when no page context exists, for example if getPageContext threw.
throw new ServletException(exception);
}
  catch(Throwable throwable) {
    // Errors and other throwables that are not Exceptions are wrapped the same way, without
    // page-level handling.
    throw new ServletException(throwable);
}
finally {
// Runs on every exit, including the SKIP_PAGE returns, flushing output and returning the page
// context to the factory.
if (currentOut != null) {
    currentOut.flush();
}
if (jspxFact != null && pageContext != null) {
    jspxFact.releasePageContext(pageContext);
}
}
}

}
