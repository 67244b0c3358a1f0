/*
 * Renders an HTML page by alternating _jspDecode calls, whose index ranges run on without gaps,
 * with output from custom UI tags that sit inside one body tag. _jspService owns each request. It
 * opens a page context, writes the leading chunks and a direction value, and then drives the body
 * tag. That body holds a form with labels, a container and two buttons, then a dialog whose own
 * form holds text fields, labels, a combo box and two buttons. The static helpers each drive one
 * tag with no body under a given parent and return its doEndTag code, which the caller checks
 * against 5 to stop the page early. Every tag comes from _jspGetTag and goes back through
 * _jspReleaseTag in a finally block.
 */
package com.zennotec.cp.impl.app.web.miele.jsp;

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
import javax.servlet.jsp.tagext.TagSupport;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WFormTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWContainerTag;
import org.welnetra.services.wgui.full.lw.LWDialogTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * The static helpers keep no fields, so all state for a request lives in the PageContext and in
 * the tags fetched for it.
 */
public class Mieleframes extends JspBestPerformanceBase {
    public Mieleframes() {
        // Set in the constructor, so the resource name is in place before any request reaches
        // _jspService.
        _jspSetResourceName("Mieleframes.res");
    }

    /**
     * Fetches a label tag under parent, sets its resource type and text, runs start then end, and
     * returns the end code. The start result is ignored, so no body is ever evaluated. Release
     * sits in finally, so the tag is handed back even when either phase throws a JspException. The
     * other helpers follow the same steps and differ only in the tag class and the attributes they
     * set.
     */
    public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext) throws JspException {
        
        WLabelTag _jspLabel  = (WLabelTag)_jspGetTag(WLabelTag.class, pageContext, parent);

        _jspLabel.setRestype(restype);
        _jspLabel.setText(text);
        
        try {
            _jspLabel.doStartTag();
            return _jspLabel.doEndTag();
        } finally {
            if (_jspLabel != null) { _jspLabel.release() ; _jspReleaseTag(_jspLabel); }
        }
    }
    /**
     * Container variant that takes only an id. The form uses it once, with id 63001.
     */
    public static int _jspWflwContainer1(String id, Object parent, PageContext pageContext) throws JspException {
        
        LWContainerTag _jspContainer  = (LWContainerTag)_jspGetTag(LWContainerTag.class, pageContext, parent);

        _jspContainer.setId(id);
        
        try {
            _jspContainer.doStartTag();
            return _jspContainer.doEndTag();
        } finally {
            if (_jspContainer != null) { _jspContainer.release() ; _jspReleaseTag(_jspContainer); }
        }
    }
    /**
     * Button variant that takes only an id. The outer form calls it twice, for ids 63097 and
     * 63098, with no text set here.
     */
    public static int _jspWflwButton2(String id, Object parent, PageContext pageContext) throws JspException {
        
        LWButtonTag _jspButton  = (LWButtonTag)_jspGetTag(LWButtonTag.class, pageContext, parent);

        _jspButton.setId(id);
        
        try {
            _jspButton.doStartTag();
            return _jspButton.doEndTag();
        } finally {
            if (_jspButton != null) { _jspButton.release() ; _jspReleaseTag(_jspButton);}
        }
    }
    /**
     * Text-field variant that takes only an id. The dialog's form uses it for 63018.
     */
    public static int _jspWfText3(String id, Object parent, PageContext pageContext) throws JspException {
        
        WTextFieldTag _jspText  = (WTextFieldTag)_jspGetTag(WTextFieldTag.class, pageContext, parent);

        _jspText.setId(id);
        
        try {
            _jspText.doStartTag();
            return _jspText.doEndTag();
        } finally {
            if (_jspText != null) { _jspText.release() ; _jspReleaseTag(_jspText);}
        }
    }
    /**
     * Label variant with an id and a resource type but no text. The dialog's form uses it for
     * 63015.
     */
    public static int _jspWfLabel4(String id, String restype, Object parent, PageContext pageContext) throws JspException {
        
        WLabelTag _jspLabel  = (WLabelTag)_jspGetTag(WLabelTag.class, pageContext, parent);

        _jspLabel.setId(id);
        _jspLabel.setRestype(restype);
        
        try {
            _jspLabel.doStartTag();
            return _jspLabel.doEndTag();
        } finally {
            if (_jspLabel != null) { _jspLabel.release() ; _jspReleaseTag(_jspLabel); }
        }
    }
    /**
     * Combo box with an id and a CSS class. The dialog's form calls it with class "select".
     */
    public static int _jspWfCombobox5(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
        
        WComboBoxTag _jspCombobox  = (WComboBoxTag)_jspGetTag(WComboBoxTag.class, pageContext, parent);

        _jspCombobox.setId(id);
        _jspCombobox.setCssclass(cssclass);
        
        try {
            _jspCombobox.doStartTag();
            return _jspCombobox.doEndTag();
        } finally {
            if (_jspCombobox != null) { _jspCombobox.release() ; _jspReleaseTag(_jspCombobox);}
        }
    }
    /**
     * Text field with an id and a CSS class. The dialog's form calls it with class "text".
     */
    public static int _jspWfText6(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
        
        WTextFieldTag _jspText  = (WTextFieldTag)_jspGetTag(WTextFieldTag.class, pageContext, parent);

        _jspText.setId(id);
        _jspText.setCssclass(cssclass);
        
        try {
            _jspText.doStartTag();
            return _jspText.doEndTag();
        } finally {
            if (_jspText != null) { _jspText.release() ; _jspReleaseTag(_jspText);}
        }
    }
    /**
     * Button with id, resource type and text. It builds the cancel and ok buttons 63012 and 63013,
     * whose ids the dialog's closecmp lists.
     */
    public static int _jspWflwButton7(String id, String restype, String text, Object parent, PageContext pageContext) throws JspException {
        
        LWButtonTag _jspButton  = (LWButtonTag)_jspGetTag(LWButtonTag.class, pageContext, parent);

        _jspButton.setId(id);
        _jspButton.setRestype(restype);
        _jspButton.setText(text);
        
        try {
            _jspButton.doStartTag();
            return _jspButton.doEndTag();
        } finally {
            if (_jspButton != null) { _jspButton.release() ; _jspReleaseTag(_jspButton);}
        }
    }

    /**
     * Any Exception clears a non-empty buffer and goes to pageContext.handlePageException, or
     * becomes a ServletException if no page context exists yet. Any other Throwable is wrapped in
     * a ServletException. The outer finally always flushes out and releases the page context,
     * including after the early returns below.
     */
    public void _jspService( HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        Object page = this;


        try {
            // The content type is set before the page context is created, so the writer obtained
            // from it already uses UTF-8.
            _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();
            response.setContentType("text/html;charset=UTF-8");
            // The arguments give an empty error page URL, require a session, and turn autoflush
            // on.
            pageContext = _jspxFactory.getPageContext(this, request, response,"",true,-1,true);
            out = pageContext.getOut();
            // Reinterprets the container's writer as a JspMagicWriter for _jspDecode. If the
            // writer is another type, the ClassCastException reaches the Exception handler.
            JspMagicWriter _jspWriter = (JspMagicWriter) (Object) out;
            
            // The ranges are contiguous (0–2, 2–4, 4–10, and so on up to 190), so the order of
            // these calls fixes the order of the static markup around each tag.
            _jspDecode(0, 2, _jspWriter);
            
            _jspDecode(2, 4, _jspWriter);
            
            _jspDecode(4, 10, _jspWriter);
            // Inserts the value of LtrRtl.getDirection() between ranges 4–10 and 10–12. It is the
            // only dynamic text printed directly rather than through a tag.
            out.print(LtrRtl.getDirection());
            _jspDecode(10, 12, _jspWriter);
            
            
            WBodyTag _jspxWfBody_0 = null;
            // The null parent makes this the outermost tag. Both the outer form and the dialog are
            // fetched with it as their parent.
            _jspxWfBody_0 = (WBodyTag)_jspGetTag(WBodyTag.class, pageContext, null);
            
            try {
                int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
                
                // The body runs only when doStartTag returns EVAL_BODY_INCLUDE. Any other code
                // skips straight to doEndTag, so neither the form nor the dialog is rendered.
                if ( _jspxEvalWfBody_0 == Tag.EVAL_BODY_INCLUDE ) {
                    
                    // The whole body repeats while doAfterBody returns EVAL_BODY_AGAIN. Each pass
                    // fetches fresh form and dialog tags, because they are obtained inside the
                    // loop.
                    do {
                        _jspDecode(12, 14, _jspWriter);
                        
                        LWFormTag _jspxWflwForm_1 = null;
                        
                        // The form's parent is the body tag, and its id must be set before
                        // doStartTag runs.
                        _jspxWflwForm_1 = (LWFormTag)_jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0);
                        
                        ((WComponentTag)_jspxWflwForm_1).setId("63099");
                        
                        try {
                            // Same start, repeat and end pattern as the body tag, one level down.
                            // The labels, container and buttons are only emitted when the form
                            // includes its body.
                            int _jspxEvalWflwForm_1 = ((WFormTag)_jspxWflwForm_1).doStartTag();
                            
                            if (_jspxEvalWflwForm_1 == Tag.EVAL_BODY_INCLUDE) {
                                
                                do {
                                    _jspDecode(14, 20, _jspWriter);
                                    
                                    // A code of 5 returns at once. The finally blocks still
                                    // release the form and the body tag, the trailing chunks are
                                    // never written, and the outer finally flushes what was
                                    // produced.
                                    if( _jspWfLabel0("miele", "$devices_label", _jspxWflwForm_1, pageContext) == 5) {
                                        return;
                                    }
                                    _jspDecode(20, 34, _jspWriter);
                                    
                                    if( _jspWfLabel0("miele", "$device_label", _jspxWflwForm_1, pageContext) == 5) {
                                        return;
                                    }
                                    _jspDecode(34, 44, _jspWriter);
                                    
                                    if( _jspWfLabel0("miele", "$uid_label", _jspxWflwForm_1, pageContext) == 5) {
                                        return;
                                    }
                                    _jspDecode(44, 54, _jspWriter);
                                    
                                    // These two labels get an empty text value, unlike the three
                                    // before them, which carry "$..." keys.
                                    if( _jspWfLabel0("miele", "", _jspxWflwForm_1, pageContext) == 5) {
                                        return;
                                    }
                                    _jspDecode(54, 64, _jspWriter);
                                    
                                    if( _jspWfLabel0("miele", "", _jspxWflwForm_1, pageContext) == 5) {
                                        return;
                                    }
                                    _jspDecode(64, 82, _jspWriter);
                                    
                                    // The container takes no other attributes here. Its output
                                    // lands between ranges 64–82 and 82–106.
                                    if( _jspWflwContainer1("63001", _jspxWflwForm_1, pageContext) == 5) {
                                        return;
                                    }
                                    _jspDecode(82, 106, _jspWriter);
                                    
                                    if( _jspWflwButton2("63097", _jspxWflwForm_1, pageContext) == 5) {
                                        return;
                                    }
                                    _jspDecode(106, 112, _jspWriter);
                                    
                                    if( _jspWflwButton2("63098", _jspxWflwForm_1, pageContext) == 5) {
                                        return;
                                    }
                                    _jspDecode(112, 114, _jspWriter);
                                    
                                    // The form's own repeat check. It is separate from the body
                                    // tag's check at the bottom of the outer loop.
                                    int evalDoAfterBody = ((TagSupport)_jspxWflwForm_1).doAfterBody();
                                    
                                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                        break;
                                    }
                                } while (true);
                            }
                            
                            // A SKIP_PAGE result from the form ends the whole page, not just the
                            // form.
                            if ( ((WFormTag)_jspxWflwForm_1).doEndTag() == Tag.SKIP_PAGE ) {
                                return;
                            }
                        } finally {
                            // Runs on normal exit, on an early return and on an exception, so the
                            // form tag is never kept past its use.
                            if (_jspxWflwForm_1 != null) { _jspxWflwForm_1.release() ; _jspReleaseTag(_jspxWflwForm_1); }
                        }
                        _jspDecode(114, 116, _jspWriter);
                        
                        LWDialogTag _jspxWflwDialog_10 = null;
                        
                        // The dialog is a sibling of the first form, parented on the body tag. Its
                        // attributes must all be set before doStartTag.
                        _jspxWflwDialog_10 = (LWDialogTag)_jspGetTag(LWDialogTag.class, pageContext, _jspxWfBody_0);
                        
                        ((WComponentTag)_jspxWflwDialog_10).setId("63010");
                        ((WComponentTag)_jspxWflwDialog_10).setCssclass("dialog");
                        ((WComponentTag)_jspxWflwDialog_10).setStyle("height: 150px;");
                        // Lists 63012 and 63013, the ids given to the cancel and ok buttons built
                        // inside this dialog's form below.
                        _jspxWflwDialog_10.setClosecmp("63012, 63013");
                        _jspxWflwDialog_10.setOpencmp("");
                        
                        try {
                            int _jspxEvalWflwDialog_10 = _jspxWflwDialog_10.doStartTag();
                            
                            if (_jspxEvalWflwDialog_10 == Tag.EVAL_BODY_INCLUDE) {
                                
                                do {
                                    _jspDecode(116, 118, _jspWriter);
                                    
                                    LWFormTag _jspxWflwForm_11 = null;
                                    
                                    // This form's parent is the dialog, so its controls nest under
                                    // the dialog rather than under the body tag.
                                    _jspxWflwForm_11 = (LWFormTag)_jspGetTag(LWFormTag.class, pageContext, _jspxWflwDialog_10);
                                    
                                    ((WComponentTag)_jspxWflwForm_11).setId("63011");
                                    
                                    try {
                                        int _jspxEvalWflwForm_11 = ((WFormTag)_jspxWflwForm_11).doStartTag();
                                        
                                        if (_jspxEvalWflwForm_11 == Tag.EVAL_BODY_INCLUDE) {
                                            
                                            do {
                                                _jspDecode(118, 120, _jspWriter);
                                                
                                                // First control in the dialog form. Its output comes
                                                // before the status label and range 120–134.
                                                if( _jspWfText3("63018", _jspxWflwForm_11, pageContext) == 5) {
                                                    return;
                                                }
                                                _jspDecode(120, 134, _jspWriter);
                                                
                                                if( _jspWfLabel0("miele", "$scan_status_label", _jspxWflwForm_11, pageContext) == 5) {
                                                    return;
                                                }
                                                _jspDecode(134, 136, _jspWriter);
                                                
                                                // Passes id 63015 and resource type "miele" with no
                                                // text, unlike the keyed labels around it.
                                                if( _jspWfLabel4("63015", "miele", _jspxWflwForm_11, pageContext) == 5) {
                                                    return;
                                                }
                                                _jspDecode(136, 142, _jspWriter);
                                                
                                                if( _jspWfLabel0("miele", "$dialog_uid_list_label", _jspxWflwForm_11, pageContext) == 5) {
                                                    return;
                                                }
                                                _jspDecode(142, 144, _jspWriter);
                                                
                                                // Combo box 63017, styled "select", placed right
                                                // after the label keyed $dialog_uid_list_label.
                                                if( _jspWfCombobox5("63017", "select", _jspxWflwForm_11, pageContext) == 5) {
                                                    return;
                                                }
                                                _jspDecode(144, 150, _jspWriter);
                                                
                                                if( _jspWfLabel0("miele", "$dialog_uid_label", _jspxWflwForm_11, pageContext) == 5) {
                                                    return;
                                                }
                                                _jspDecode(150, 152, _jspWriter);
                                                
                                                // Text field 63016, styled "text", placed right
                                                // after the label keyed $dialog_uid_label.
                                                if( _jspWfText6("63016", "text", _jspxWflwForm_11, pageContext) == 5) {
                                                    return;
                                                }
                                                _jspDecode(152, 174, _jspWriter);
                                                
                                                // The cancel button. It is rendered before the ok
                                                // button, and both ids are named in the dialog's
                                                // closecmp.
                                                if( _jspWflwButton7("63012", "miele", "$cancel_button_label", _jspxWflwForm_11, pageContext) == 5) {
                                                    return;
                                                }
                                                _jspDecode(174, 182, _jspWriter);
                                                
                                                if( _jspWflwButton7("63013", "miele", "$ok_button_label", _jspxWflwForm_11, pageContext) == 5) {
                                                    return;
                                                }
                                                _jspDecode(182, 184, _jspWriter);
                                                

                                                // Repeat check for the inner form. Each repeat emits
                                                // every dialog control again, from range 118 onward.
                                                int evalDoAfterBody = ((TagSupport)_jspxWflwForm_11).doAfterBody();
                                                
                                                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                    break;
                                                }
                                            } while (true);
                                        }
                                        
                                        if ( ((WFormTag)_jspxWflwForm_11).doEndTag() == Tag.SKIP_PAGE ) {
                                            return;
                                        }
                                    } finally {
                                        if (_jspxWflwForm_11 != null) { _jspxWflwForm_11.release() ; _jspReleaseTag(_jspxWflwForm_11); }
                                    }
                                    // Written after the inner form is released but still inside
                                    // the dialog's body.
                                    _jspDecode(184, 186, _jspWriter);
                                    
                                    // Repeat check for the dialog. Each repeat fetches a new inner
                                    // form tag.
                                    int evalDoAfterBody = ((TagSupport)_jspxWflwDialog_10).doAfterBody();
                                    
                                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                        break;
                                    }
                                } while (true);
                            }
                            
                            // A SKIP_PAGE result from the dialog ends the page. The release in
                            // finally still runs.
                            if ( _jspxWflwDialog_10.doEndTag() == Tag.SKIP_PAGE ) {
                                return;  
                            }
                        } finally {
                            if (_jspxWflwDialog_10 != null) { _jspxWflwDialog_10.release() ; _jspReleaseTag(_jspxWflwDialog_10) ; } 
                        }
                        _jspDecode(186, 188, _jspWriter);
                        
                        // Repeat check for the outermost body. It is the last step of each pass
                        // through the form and dialog.
                        int evalDoAfterBody = ((TagSupport)_jspxWfBody_0).doAfterBody();
                        
                        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                            break;
                        }
                    } while (true);
                }
                
                // A SKIP_PAGE result here skips the final chunk 188–190.
                if ( _jspxWfBody_0.doEndTag() == Tag.SKIP_PAGE ) {
                    return;  
                }
            } finally {
                if (_jspxWfBody_0 != null) { _jspxWfBody_0.release() ; _jspReleaseTag(_jspxWfBody_0) ; } 
            }
            // Reached only after the body tag ends without asking to skip, so this is the last
            // static output of a complete page.
            _jspDecode(188, 190, _jspWriter);
            
        } catch (Exception ex) { if (out != null && out.getBufferSize() != 0) out.clearBuffer(); if (pageContext != null) pageContext.handlePageException(ex); else throw new ServletException(ex);
        } catch (Throwable throwable) { throw new ServletException(throwable); } finally {if (out != null) out.flush(); if (_jspxFactory != null && pageContext != null) { _jspxFactory.releasePageContext(pageContext); }}
    }

}
