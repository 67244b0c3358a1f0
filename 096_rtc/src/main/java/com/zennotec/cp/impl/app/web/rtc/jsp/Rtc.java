/*
 * Builds one HTML page per request: a body tag wraps a form tag, and inside the form fixed content
 * is interleaved with labels, combo boxes, text fields, checkboxes and two buttons. The
 * constructor passes "Rtc.res" to the base class. After that, _jspService opens a page context,
 * writes fixed content through _jspDecode, prints LtrRtl.getDirection() and then nests the body
 * and form tags. Inside the form it calls five static helpers. Each helper fetches a tag from
 * JspServletBase, sets its attributes, runs start and end, and hands the tag back in a finally.
 * Any end result of Tag.SKIP_PAGE stops the page at once, while enclosing finally blocks still
 * release open tags, flush output and release the page context.
 */
package com.zennotec.cp.impl.app.web.rtc.jsp;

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
 * The class declares no fields and the helpers are static, so nothing is shared between requests
 * except what the base classes hold; each request works only on its own page context and tags.
 */
public class Rtc extends JspBestPerformanceBase {
    
    /**
     * Runs once per instance, so the resource name is already set before _jspService handles any
     * request.
     */
    public Rtc() {
        _jspSetResourceName("Rtc.res");
    }

    /**
     * Writes one label tag under _jspParent and returns its doEndTag result, so the caller can
     * stop the page on Tag.SKIP_PAGE. The tag is obtained from JspServletBase._jspGetTag by class,
     * page context and parent, and is returned through _jspReleaseTag before this method exits.
     * Every call in _jspService passes restype "rtc" and a text beginning with "$", which is
     * handed to setText unchanged.
     */
    public static int _jspWfLabel0(String _jspattribute_restype, String _jspattribute_text, Object _jspParent, PageContext _jspCtx) throws JspException {
        WLabelTag _JSPTAG1;
        _JSPTAG1 = (WLabelTag)JspServletBase._jspGetTag(WLabelTag.class, _jspCtx, _jspParent);
        ((WComponentTag)_JSPTAG1).setRestype(_jspattribute_restype);
        _JSPTAG1.setText(_jspattribute_text);
        try {
            // The doStartTag status is not examined and no body is written between start and end,
            // so only the end status reaches the caller.
            _JSPTAG1.doStartTag();
            return _JSPTAG1.doEndTag();
        } finally {
            // release() clears handler state under the Tag contract, and only after that is the
            // object passed back to _jspReleaseTag. Nothing in this class keeps a reference to the
            // tag after the method returns.
            if (_JSPTAG1 != null) {
                _JSPTAG1.release();
                JspServletBase._jspReleaseTag(_JSPTAG1);
            }
        }
    }

    /**
     * Follows the same fetch, set, start, end and release sequence as _jspWfLabel0, but sets an id
     * and a CSS class instead of restype and text. Every caller passes class "select" together
     * with an id string such as "30212".
     */
    public static int _jspWfCombobox1(String _jspattribute_id, String _jspattribute_cssclass, Object _jspParent, PageContext _jspCtx) throws JspException {
        WComboBoxTag _JSPTAG2;
        _JSPTAG2 = (WComboBoxTag)JspServletBase._jspGetTag(WComboBoxTag.class, _jspCtx, _jspParent);
        ((WComponentTag)_JSPTAG2).setId(_jspattribute_id);
        ((WComponentTag)_JSPTAG2).setCssclass(_jspattribute_cssclass);
        try {
            _JSPTAG2.doStartTag();
            return _JSPTAG2.doEndTag();
        } finally {
            if (_JSPTAG2 != null) {
                ((WInputTag)_JSPTAG2).release();
                JspServletBase._jspReleaseTag(_JSPTAG2);
            }
        }
    }

    /**
     * Text field counterpart of _jspWfCombobox1. Every caller passes class "text", and each call
     * is preceded by a _jspWfLabel0 call for the same row.
     */
    public static int _jspWfText2(String _jspattribute_id, String _jspattribute_cssclass, Object _jspParent, PageContext _jspCtx) throws JspException {
        WTextFieldTag _JSPTAG3;
        _JSPTAG3 = (WTextFieldTag)JspServletBase._jspGetTag(WTextFieldTag.class, _jspCtx, _jspParent);
        ((WComponentTag)_JSPTAG3).setId(_jspattribute_id);
        ((WComponentTag)_JSPTAG3).setCssclass(_jspattribute_cssclass);
        try {
            _JSPTAG3.doStartTag();
            // Calling doEndTag through the WComponentTag type still runs the text field's own
            // override, so the returned status is the text field's.
            return ((WComponentTag)_JSPTAG3).doEndTag();
        } finally {
            if (_JSPTAG3 != null) {
                _JSPTAG3.release();
                JspServletBase._jspReleaseTag(_JSPTAG3);
            }
        }
    }

    /**
     * Sets id, text and CSS class in that order, then runs the same start, end and release
     * sequence. In _jspService every call passes an empty text and class "radio". Each checkbox
     * follows its own _jspWfLabel0 call.
     */
    public static int _jspWfCheckbox3(String _jspattribute_id, String _jspattribute_text, String _jspattribute_cssclass, Object _jspParent, PageContext _jspCtx) throws JspException {
        WCheckBoxTag _JSPTAG4;
        _JSPTAG4 = (WCheckBoxTag)JspServletBase._jspGetTag(WCheckBoxTag.class, _jspCtx, _jspParent);
        ((WComponentTag)_JSPTAG4).setId(_jspattribute_id);
        _JSPTAG4.setText(_jspattribute_text);
        ((WComponentTag)_JSPTAG4).setCssclass(_jspattribute_cssclass);
        try {
            _JSPTAG4.doStartTag();
            return _JSPTAG4.doEndTag();
        } finally {
            if (_JSPTAG4 != null) {
                _JSPTAG4.release();
                JspServletBase._jspReleaseTag(_JSPTAG4);
            }
        }
    }

    /**
     * Sets only an id, then starts and ends the button tag. The two calls, with ids "30197" and
     * "30198", come last in the form body, after every label and input.
     */
    public static int _jspWflwButton4(String _jspattribute_id, Object _jspParent, PageContext _jspCtx) throws JspException {
        LWButtonTag _JSPTAG5;
        _JSPTAG5 = (LWButtonTag)JspServletBase._jspGetTag(LWButtonTag.class, _jspCtx, _jspParent);
        ((WComponentTag)_JSPTAG5).setId(_jspattribute_id);
        try {
            ((WLabelTag)_JSPTAG5).doStartTag();
            return ((WLabelTag)_JSPTAG5).doEndTag();
        } finally {
            if (_JSPTAG5 != null) {
                _JSPTAG5.release();
                JspServletBase._jspReleaseTag(_JSPTAG5);
            }
        }
    }

    /**
     * Serves one request top to bottom: it sets the UTF-8 HTML content type, obtains a page
     * context, writes the page and returns early whenever a tag end reports Tag.SKIP_PAGE.
     * factory, _jspCtx and out start as null so the catch and finally blocks can tell how far
     * setup got before a failure.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        JspFactory factory = null;
        PageContext _jspCtx = null;
        JspWriter out = null;
        Object _jspParent = this;
        try {
            factory = JspFactory.getDefaultFactory();
            // The content type is set before the page context and its writer are created.
            response.setContentType("text/html;charset=UTF-8");
            // Under the JspFactory contract, true asks for a session, -1 is
            // JspWriter.DEFAULT_BUFFER, and the last true turns on autoflush. A nonzero buffer is
            // what lets the catch block below discard partial output.
            _jspCtx = factory.getPageContext(this, request, response, "", true, -1, true);
            out = _jspCtx.getOut();
            // Casting through Object means the line compiles whatever the declared types are. If
            // the container's writer is not a JspMagicWriter, the ClassCastException is caught
            // below and passed to handlePageException.
            JspMagicWriter writer = (JspMagicWriter)(Object)out;
            // The index pairs given to _jspDecode chain from 0 up to 544, each starting where the
            // previous one ended. Reordering or inserting calls anywhere in this method should
            // keep that chain unbroken.
            _jspDecode(0,2,writer);
            _jspDecode(2,4,writer);
            _jspDecode(4,10,writer);
            // The value of LtrRtl.getDirection() is printed between the segments ending at 10 and
            // starting at 10. It is the only computed text this method writes directly.
            out.print(LtrRtl.getDirection());
            _jspDecode(10,12,writer);
            WBodyTag _JSPTAG6 = null;
            // The body tag gets a null parent, which makes it the root of the tag tree. The form
            // tag below names it as parent, and every widget names the form.
            _JSPTAG6 = (WBodyTag)JspServletBase._jspGetTag(WBodyTag.class, _jspCtx, null);
            try {
                // Only EVAL_BODY_INCLUDE leads into the body. Any other start status goes straight
                // to doEndTag, so the form and all its fields are skipped.
                int _jspStatus7 = _JSPTAG6.doStartTag();
                if (_jspStatus7 == Tag.EVAL_BODY_INCLUDE) {
                    // The body is written again for as long as doAfterBody returns
                    // EVAL_BODY_AGAIN. Each pass fetches a fresh form tag and releases it at the
                    // end of that pass.
                    do {
                        _jspDecode(12,14,writer);
                        LWFormTag _JSPTAG8 = null;
                        _JSPTAG8 = (LWFormTag)JspServletBase._jspGetTag(LWFormTag.class, _jspCtx, _JSPTAG6);
                        ((WComponentTag)_JSPTAG8).setId("30199");
                        try {
                            // As with the body tag, only EVAL_BODY_INCLUDE writes the fields. Any
                            // other status goes directly to the form's doEndTag.
                            int _jspStatus9 = ((WFormTag)_JSPTAG8).doStartTag();
                            if (_jspStatus9 == Tag.EVAL_BODY_INCLUDE) {
                                do {
                                    // Each widget row is fixed content, then a label, more fixed
                                    // content, then an input, with every helper result checked
                                    // against Tag.SKIP_PAGE. A return here passes through both
                                    // finally blocks, so the form and body tags are released, out
                                    // is flushed and the page context is released. The rest of the
                                    // content, including the closing segments, is not written.
                                    _jspDecode(14,20,writer);
                                    // The label is created with restype "rtc" and text
                                    // "$user_level_label". The parent is the form tag, so the
                                    // label is nested inside it.
                                    if (_jspWfLabel0("rtc", "$user_level_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(20,22,writer);
                                    // Example of an early stop: if this combo box with id "30212"
                                    // ends with SKIP_PAGE, _jspService returns before segment
                                    // 22–34 and before the "$mode_reset_label" label.
                                    if (_jspWfCombobox1("30212", "select", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(22,34,writer);
                                    if (_jspWfLabel0("rtc", "$mode_reset_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(34,36,writer);
                                    if (_jspWfCombobox1("30101", "select", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(36,42,writer);
                                    if (_jspWfLabel0("rtc", "$temp_dysp_unit_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(42,44,writer);
                                    if (_jspWfCombobox1("30106", "select", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(44,66,writer);
                                    if (_jspWfLabel0("rtc", "$heat_cool_reset_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(66,68,writer);
                                    if (_jspWfCombobox1("30109", "select", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(68,90,writer);
                                    if (_jspWfLabel0("rtc", "$single_setp_hyst_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(90,92,writer);
                                    // This is the first text field; from here most rows pair a
                                    // label with _jspWfText2 and class "text".
                                    if (_jspWfText2("30112", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(92,98,writer);
                                    if (_jspWfLabel0("rtc", "$single_setp_mode_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(98,100,writer);
                                    if (_jspWfText2("30113", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(100,106,writer);
                                    if (_jspWfLabel0("rtc", "$base_setp_heat_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(106,108,writer);
                                    if (_jspWfText2("30114", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(108,114,writer);
                                    if (_jspWfLabel0("rtc", "$dec_heat_standby_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(114,116,writer);
                                    if (_jspWfText2("30115", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(116,122,writer);
                                    if (_jspWfLabel0("rtc", "$dec_heat_eco_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(122,124,writer);
                                    if (_jspWfText2("30116", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(124,130,writer);
                                    if (_jspWfLabel0("rtc", "$setp_frost_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(130,132,writer);
                                    if (_jspWfText2("30117", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(132,138,writer);
                                    if (_jspWfLabel0("rtc", "$base_setp_cool_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(138,140,writer);
                                    if (_jspWfText2("30118", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(140,146,writer);
                                    if (_jspWfLabel0("rtc", "$inc_cool_standby_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(146,148,writer);
                                    if (_jspWfText2("30119", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(148,154,writer);
                                    if (_jspWfLabel0("rtc", "$inc_cool_eco_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(154,156,writer);
                                    if (_jspWfText2("30120", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(156,162,writer);
                                    if (_jspWfLabel0("rtc", "$setp_heat_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(162,164,writer);
                                    if (_jspWfText2("30121", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(164,170,writer);
                                    if (_jspWfLabel0("rtc", "$send_setp_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(170,172,writer);
                                    // A combo box row sits inside the run of text fields. Its id
                                    // "30122" is followed by "30125" in the next row, so ids here
                                    // do not rise by one each row.
                                    if (_jspWfCombobox1("30122", "select", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(172,178,writer);
                                    if (_jspWfLabel0("rtc", "$setp_cyl_time_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(178,180,writer);
                                    if (_jspWfText2("30125", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(180,202,writer);
                                    if (_jspWfLabel0("rtc", "$setp_heat_max_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(202,204,writer);
                                    if (_jspWfText2("30126", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(204,210,writer);
                                    if (_jspWfLabel0("rtc", "$setp_heat_min_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(210,212,writer);
                                    if (_jspWfText2("30127", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(212,218,writer);
                                    if (_jspWfLabel0("rtc", "$setp_cool_max_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(218,220,writer);
                                    if (_jspWfText2("30128", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(220,226,writer);
                                    if (_jspWfLabel0("rtc", "$setp_cool_min_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(226,228,writer);
                                    if (_jspWfText2("30129", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(228,234,writer);
                                    if (_jspWfLabel0("rtc", "$setp_bhv_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(234,240,writer);
                                    // The first checkbox row. Each checkbox is called with empty
                                    // text and class "radio", and the same call shape recurs for
                                    // 30131, 30132, 30133, 30144, 30151 and 30153.
                                    if (_jspWfCheckbox3("30130", "", "radio", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(240,246,writer);
                                    if (_jspWfLabel0("rtc", "$reset_on_mode_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(246,252,writer);
                                    if (_jspWfCheckbox3("30131", "", "radio", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(252,258,writer);
                                    if (_jspWfLabel0("rtc", "$reset_on_object_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(258,264,writer);
                                    if (_jspWfCheckbox3("30132", "", "radio", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(264,270,writer);
                                    if (_jspWfLabel0("rtc", "$save_man_setp_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(270,276,writer);
                                    if (_jspWfCheckbox3("30133", "", "radio", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(276,296,writer);
                                    // After the four checkbox rows, the field list returns to the
                                    // label-plus-text-field pattern.
                                    if (_jspWfLabel0("rtc", "$cur_tempwd_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(296,298,writer);
                                    if (_jspWfText2("30134", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(298,304,writer);
                                    if (_jspWfLabel0("rtc", "$fault_mode_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(304,306,writer);
                                    // A combo box, id "30135", with the same "select" class as the
                                    // earlier ones.
                                    if (_jspWfCombobox1("30135", "select", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(306,312,writer);
                                    if (_jspWfLabel0("rtc", "$fault_value_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(312,314,writer);
                                    if (_jspWfText2("30138", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(314,336,writer);
                                    // This starts a run of five heat fan threshold fields, ids
                                    // "30139" to "30143", followed by a checkbox and a text field
                                    // for the heat fan limit.
                                    if (_jspWfLabel0("rtc", "$heat_fan_thres1_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(336,338,writer);
                                    if (_jspWfText2("30139", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(338,344,writer);
                                    if (_jspWfLabel0("rtc", "$heat_fan_thres2_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(344,346,writer);
                                    if (_jspWfText2("30140", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(346,352,writer);
                                    if (_jspWfLabel0("rtc", "$heat_fan_thres3_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(352,354,writer);
                                    if (_jspWfText2("30141", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(354,360,writer);
                                    if (_jspWfLabel0("rtc", "$heat_fan_thres4_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(360,362,writer);
                                    if (_jspWfText2("30142", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(362,368,writer);
                                    if (_jspWfLabel0("rtc", "$heat_fan_thres5_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(368,370,writer);
                                    if (_jspWfText2("30143", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(370,376,writer);
                                    if (_jspWfLabel0("rtc", "$heat_fan_limit_avail_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(376,382,writer);
                                    if (_jspWfCheckbox3("30144", "", "radio", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(382,388,writer);
                                    if (_jspWfLabel0("rtc", "$heat_fan_limit_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(388,390,writer);
                                    if (_jspWfText2("30145", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(390,396,writer);
                                    // A parallel run of five cool fan threshold fields, ids
                                    // "30146" to "30150", again followed by a checkbox and a limit
                                    // field.
                                    if (_jspWfLabel0("rtc", "$cool_fan_thres1_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(396,398,writer);
                                    if (_jspWfText2("30146", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(398,404,writer);
                                    if (_jspWfLabel0("rtc", "$cool_fan_thres2_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(404,406,writer);
                                    if (_jspWfText2("30147", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(406,412,writer);
                                    if (_jspWfLabel0("rtc", "$cool_fan_thres3_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(412,414,writer);
                                    if (_jspWfText2("30148", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(414,420,writer);
                                    if (_jspWfLabel0("rtc", "$cool_fan_thres4_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(420,422,writer);
                                    if (_jspWfText2("30149", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(422,428,writer);
                                    if (_jspWfLabel0("rtc", "$cool_fan_thres5_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(428,430,writer);
                                    if (_jspWfText2("30150", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(430,436,writer);
                                    if (_jspWfLabel0("rtc", "$cool_fan_limit_avail_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(436,442,writer);
                                    if (_jspWfCheckbox3("30151", "", "radio", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(442,448,writer);
                                    if (_jspWfLabel0("rtc", "$cool_fan_limit_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(448,450,writer);
                                    if (_jspWfText2("30152", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(450,472,writer);
                                    // The "$setp_crt_label" checkbox row, followed by four text
                                    // fields with ids "30154" to "30157".
                                    if (_jspWfLabel0("rtc", "$setp_crt_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(472,478,writer);
                                    if (_jspWfCheckbox3("30153", "", "radio", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(478,484,writer);
                                    if (_jspWfLabel0("rtc", "$ext_temp_min_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(484,486,writer);
                                    if (_jspWfText2("30154", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(486,492,writer);
                                    if (_jspWfLabel0("rtc", "$ext_offset_entry_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(492,494,writer);
                                    if (_jspWfText2("30155", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(494,500,writer);
                                    if (_jspWfLabel0("rtc", "$ext_offset_max_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(500,502,writer);
                                    if (_jspWfText2("30156", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(502,508,writer);
                                    if (_jspWfLabel0("rtc", "$ext_offset_exit_label", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(508,510,writer);
                                    if (_jspWfText2("30157", "text", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(510,532,writer);
                                    // Both buttons take the form as parent and are checked for
                                    // SKIP_PAGE like every other widget.
                                    if (_jspWflwButton4("30197", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(532,538,writer);
                                    if (_jspWflwButton4("30198", _JSPTAG8, _jspCtx) == Tag.SKIP_PAGE) return;
                                    _jspDecode(538,540,writer);
                                } while (((TagSupport)_JSPTAG8).doAfterBody() == TagSupport.EVAL_BODY_AGAIN);
                            }
                            // The form's end status is checked as well. SKIP_PAGE here returns
                            // after the form content is written, but before segment 540–542.
                            if (((WFormTag)_JSPTAG8).doEndTag() == Tag.SKIP_PAGE) return;
                        } finally {
                            // The form tag is released on every exit from its try, including early
                            // returns from the widget checks and exceptions.
                            if (_JSPTAG8 != null) {
                                _JSPTAG8.release();
                                JspServletBase._jspReleaseTag(_JSPTAG8);
                            }
                        }
                        // This segment is written after the form closes but still inside the body
                        // loop, so it repeats on every body pass.
                        _jspDecode(540,542,writer);
                    } while (((TagSupport)_JSPTAG6).doAfterBody() == TagSupport.EVAL_BODY_AGAIN);
                }
                // SKIP_PAGE from the body end skips only the final segment 542–544, because
                // everything else is already written.
                if (_JSPTAG6.doEndTag() == Tag.SKIP_PAGE) return;
            } finally {
                // The body tag is released after the form tag, the reverse of the order in which
                // they were fetched.
                if (_JSPTAG6 != null) {
                    _JSPTAG6.release();
                    JspServletBase._jspReleaseTag(_JSPTAG6);
                }
            }
            // The last segment in the chain, written only when neither tag ended the page early.
            _jspDecode(542,544,writer);
        } catch (Exception e) {
            // When buffering is on, partial page output is discarded so that handlePageException
            // can write its own response.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            // A null _jspCtx means getPageContext never returned. In that case there is no page
            // context to handle the error, so it is wrapped and rethrown to the container.
            if (_jspCtx != null)
                _jspCtx.handlePageException(e);
            else
                throw new ServletException(e);
        } catch (Throwable t) {
            // Throwables that are not Exceptions, such as Errors, skip page-level handling and are
            // always wrapped in a ServletException.
            throw new ServletException(t);
        } finally {
            // Flushing happens on normal finish, on an early SKIP_PAGE return and after error
            // handling alike, so whatever remains in the buffer reaches the client.
            if (out != null)
                out.flush();
            // The page context goes back to the same factory that created it. This step is skipped
            // if setup failed before either value was assigned.
            if (factory != null && _jspCtx != null)
                factory.releasePageContext(_jspCtx);
        }
    }
}
