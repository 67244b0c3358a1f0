/*
 * Renders one HTML page for a servlet request. _jspService obtains a PageContext, then interleaves
 * numbered ranges passed to _jspDecode with custom tags nested as body, then form, then labels,
 * fields, checkboxes, radios and buttons, followed by a dialog holding a second form. Each leaf
 * tag is obtained, rendered and released by one of the static _jspWf* helpers, which take the
 * enclosing tag as parent and return its doEndTag result. Container tags are driven inline through
 * the start, after-body and end sequence, so output order follows call order exactly. A SKIP_PAGE
 * result from any tag ends the request early, while finally blocks still release every tag already
 * obtained, flush the writer and return the PageContext.
 */
package com.zennotec.cp.impl.app.web.swtimer.jsp;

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
import javax.servlet.jsp.tagext.TagSupport;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WFormTag;
import org.welnetra.services.wgui.full.WInputTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WRadioTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWDialogTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Page class whose request handling lives entirely in _jspService; the static helpers keep no
 * state, so everything per request stays in locals and the PageContext.
 */
public class Swtimer extends JspBestPerformanceBase {
	public Swtimer() {
		super();
		// Registers the resource name with the base class during construction, so it is set before
		// any request can reach _jspService.
		_jspSetResourceName("Swtimer.res");
	}

	/**
	 * Renders a text-only label: restype and text are set, then the tag is started and ended.
	 * Every caller passes text beginning with "$" together with a restype of "swtimer" or
	 * "CP-TPRG". Returns doEndTag's result so the caller can stop the page on SKIP_PAGE.
	 */
	public static int _jspWfLabel0(String restype,String text,Object parent,PageContext pageContext) throws JspException {
		WLabelTag _jspLabel=null;
		// The parent is the enclosing form tag from _jspService, form 66099 or form 66199
		// depending on the call.
		_jspLabel=(WLabelTag)JspServletBase._jspGetTag(WLabelTag.class,pageContext,parent);
		((WComponentTag)_jspLabel).setRestype(restype);
		_jspLabel.setText(text);
		// The doStartTag result is not checked because no body content is written between start
		// and end, so the only value passed back is doEndTag's.
		try {
			_jspLabel.doStartTag();
			return _jspLabel.doEndTag();
		}
		finally {
			// In this helper and the others, release() runs before _jspReleaseTag. The finally
			// block also runs when doStartTag or doEndTag throws JspException; that exception then
			// reaches the catch in _jspService.
			if (_jspLabel!=null) {
				_jspLabel.release();
				JspServletBase._jspReleaseTag(_jspLabel);
			}
		}
	}
	/**
	 * Renders a combo box that has only an id and a CSS class. The two call sites differ only in
	 * id (66001 and 66004) and both pass "select".
	 */
	public static int _jspWfCombobox1(String id,String cssclass,Object parent,PageContext pageContext) throws JspException {
		WComboBoxTag _jspCombobox=null;
		_jspCombobox=(WComboBoxTag)JspServletBase._jspGetTag(WComboBoxTag.class,pageContext,parent);
		((WComponentTag)_jspCombobox).setId(id);
		((WComponentTag)_jspCombobox).setCssclass(cssclass);
		try {
			_jspCombobox.doStartTag();
			return _jspCombobox.doEndTag();
		}
		finally {
			// The tag is released through a WInputTag cast, but the release steps are the same as
			// in the other helpers.
			if (_jspCombobox!=null) {
				((WInputTag)_jspCombobox).release();
				JspServletBase._jspReleaseTag(_jspCombobox);
			}
		}
	}
	/**
	 * Renders a text field with an id and a CSS class. All callers pass "text" as the class, so
	 * the id alone tells the fields apart.
	 */
	public static int _jspWfText2(String id,String cssclass,Object parent,PageContext pageContext) throws JspException {
		WTextFieldTag _jspText=null;
		_jspText=(WTextFieldTag)JspServletBase._jspGetTag(WTextFieldTag.class,pageContext,parent);
		((WComponentTag)_jspText).setId(id);
		((WComponentTag)_jspText).setCssclass(cssclass);
		try {
			_jspText.doStartTag();
			return ((WComponentTag)_jspText).doEndTag();
		}
		finally {
			if (_jspText!=null) {
				_jspText.release();
				JspServletBase._jspReleaseTag(_jspText);
			}
		}
	}
	/**
	 * Renders a checkbox with an id, text and class. Every call in _jspService passes an empty
	 * text and the class "radio", so the only nearby text is the label rendered by the call just
	 * before.
	 */
	public static int _jspWfCheckbox3(String id,String text,String cssclass,Object parent,PageContext pageContext) throws JspException {
		WCheckBoxTag _jspCheckbox=null;
		_jspCheckbox=(WCheckBoxTag)JspServletBase._jspGetTag(WCheckBoxTag.class,pageContext,parent);
		((WComponentTag)_jspCheckbox).setId(id);
		_jspCheckbox.setText(text);
		((WComponentTag)_jspCheckbox).setCssclass(cssclass);
		try {
			_jspCheckbox.doStartTag();
			return _jspCheckbox.doEndTag();
		}
		finally {
			if (_jspCheckbox!=null) {
				_jspCheckbox.release();
				JspServletBase._jspReleaseTag(_jspCheckbox);
			}
		}
	}
	/**
	 * Renders a label that has only an id, with no restype or text. It heads each VALIDITY_n block
	 * in the main form (ids 66020, 66025, ..., 66055).
	 */
	public static int _jspWfLabel4(String id,Object parent,PageContext pageContext) throws JspException {
		WLabelTag _jspLabel=null;
		_jspLabel=(WLabelTag)JspServletBase._jspGetTag(WLabelTag.class,pageContext,parent);
		((WComponentTag)_jspLabel).setId(id);
		try {
			_jspLabel.doStartTag();
			return _jspLabel.doEndTag();
		}
		finally {
			if (_jspLabel!=null) {
				_jspLabel.release();
				JspServletBase._jspReleaseTag(_jspLabel);
			}
		}
	}
	/**
	 * Renders a radio that gets id, text, name and class. Callers pass three radios per name
	 * value, VALIDITY_0 through VALIDITY_7, so each trio shares a name.
	 */
	public static int _jspWfRadio5(String id,String text,String name,String cssclass,Object parent,PageContext pageContext) throws JspException {
		WRadioTag _jspRadio=null;
		_jspRadio=(WRadioTag)JspServletBase._jspGetTag(WRadioTag.class,pageContext,parent);
		((WComponentTag)_jspRadio).setId(id);
		((WCheckBoxTag)_jspRadio).setText(text);
		((WInputTag)_jspRadio).setName(name);
		((WComponentTag)_jspRadio).setCssclass(cssclass);
		try {
			((WCheckBoxTag)_jspRadio).doStartTag();
			return ((WCheckBoxTag)_jspRadio).doEndTag();
		}
		finally {
			if (_jspRadio!=null) {
				((WCheckBoxTag)_jspRadio).release();
				JspServletBase._jspReleaseTag(_jspRadio);
			}
		}
	}
	/**
	 * Renders a button with id, restype and text. The edit, cancel and save buttons all use
	 * restype "swtimer" and come through here.
	 */
	public static int _jspWflwButton6(String id,String restype,String text,Object parent,PageContext pageContext) throws JspException {
		LWButtonTag _jspButton=null;
		_jspButton=(LWButtonTag)JspServletBase._jspGetTag(LWButtonTag.class,pageContext,parent);
		((WComponentTag)_jspButton).setId(id);
		((WComponentTag)_jspButton).setRestype(restype);
		((WLabelTag)_jspButton).setText(text);
		try {
			((WLabelTag)_jspButton).doStartTag();
			return ((WLabelTag)_jspButton).doEndTag();
		}
		finally {
			if (_jspButton!=null) {
				_jspButton.release();
				JspServletBase._jspReleaseTag(_jspButton);
			}
		}
	}
	/**
	 * Renders a button that has only an id. It is used for 66097 and 66098 at the end of the main
	 * form, which get no restype or text.
	 */
	public static int _jspWflwButton7(String id,Object parent,PageContext pageContext) throws JspException {
		LWButtonTag _jspButton=null;
		_jspButton=(LWButtonTag)JspServletBase._jspGetTag(LWButtonTag.class,pageContext,parent);
		((WComponentTag)_jspButton).setId(id);
		try {
			((WLabelTag)_jspButton).doStartTag();
			return ((WLabelTag)_jspButton).doEndTag();
		}
		finally {
			if (_jspButton!=null) {
				_jspButton.release();
				JspServletBase._jspReleaseTag(_jspButton);
			}
		}
	}
	/**
	 * Same as _jspWfText2 but also sets an inline style. It is the only helper that does so, and
	 * both callers pass "display: none;".
	 */
	public static int _jspWfText8(String id,String cssclass,String style,Object parent,PageContext pageContext) throws JspException {
		WTextFieldTag _jspText=null;
		_jspText=(WTextFieldTag)JspServletBase._jspGetTag(WTextFieldTag.class,pageContext,parent);
		((WComponentTag)_jspText).setId(id);
		((WComponentTag)_jspText).setCssclass(cssclass);
		((WComponentTag)_jspText).setStyle(style);
		try {
			_jspText.doStartTag();
			return ((WComponentTag)_jspText).doEndTag();
		}
		finally {
			if (_jspText!=null) {
				_jspText.release();
				JspServletBase._jspReleaseTag(_jspText);
			}
		}
	}
	/**
	 * Produces the whole response in one pass. The ranges given to _jspDecode and the tag calls
	 * alternate in a fixed order, container tags wrap their children through doStartTag, repeated
	 * doAfterBody and doEndTag, and any SKIP_PAGE from doEndTag returns early. Exceptions go to
	 * the PageContext's error handling, and the finally block always flushes and releases.
	 */
	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException  {
		JspFactory _jspxFactory = null;
		javax.servlet.jsp.PageContext pageContext = null;
		JspWriter out = null;
		Object page = this;
		try  {
			// The factory is kept in a local so the finally block can return the PageContext to
			// the same factory.
			_jspxFactory = JspFactory.getDefaultFactory();
			// The content type and UTF-8 charset are set before the PageContext and its writer
			// exist, because the Servlet API ignores a charset set after the response writer has
			// been obtained.
			response.setContentType("text/html;charset=UTF-8");
			// The arguments after the error page are: a session is required, the buffer size is -1
			// (JspWriter.DEFAULT_BUFFER), and autoflush is on.
			pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
			out=pageContext.getOut();
			// The double cast through Object lets the writer be used as the JspMagicWriter that
			// _jspDecode takes. If the factory supplies another writer type, the
			// ClassCastException is handled by the catch below like any other exception.
			JspMagicWriter _jspWriter=(JspMagicWriter)(Object)out;
			// Across this method the _jspDecode ranges are contiguous, from 0-2 up to 6858-6860,
			// each starting where the previous one ended, so every range is tied to its place in
			// the call order.
			_jspDecode(0,2,_jspWriter);
			_jspDecode(2,4,_jspWriter);
			_jspDecode(4,10,_jspWriter);
			// This is the only value written directly with out.print. It falls between ranges 4-10
			// and 10-130, so moving it changes where it lands in the output.
			out.print(LtrRtl.getDirection());
			_jspDecode(10,130,_jspWriter);
			WBodyTag _jspxWfBody_0=null;
			// The body tag gets a null parent because it is the outermost tag; both the main form
			// and the dialog are obtained with it as their parent.
			_jspxWfBody_0=(WBodyTag)JspServletBase._jspGetTag(WBodyTag.class,pageContext,null);
			try {
				int _jspxEvalWfBody_0=_jspxWfBody_0.doStartTag();
				// The body is written only when doStartTag returns EVAL_BODY_INCLUDE. Any other
				// result, such as SKIP_BODY, goes straight to doEndTag at the end of this try.
				if (_jspxEvalWfBody_0 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
					// The do/while writes the body at least once and repeats it only while
					// doAfterBody returns EVAL_BODY_AGAIN. A repeat re-creates the form and the
					// dialog from the start.
					do {
						_jspDecode(130,132,_jspWriter);
						LWFormTag _jspxWflwForm_1=null;
						// Form 66099 is obtained inside the body loop, so each pass of the body
						// gets a fresh form tag, which its own finally block releases.
						_jspxWflwForm_1=(LWFormTag)JspServletBase._jspGetTag(LWFormTag.class,pageContext,_jspxWfBody_0);
						((WComponentTag)_jspxWflwForm_1).setId("66099");
						try {
							// The same EVAL_BODY_INCLUDE test as for the body decides whether the
							// fields below are written at all.
							int _jspxEvalWflwForm_1=((WFormTag)_jspxWflwForm_1).doStartTag();
							if (_jspxEvalWflwForm_1 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
								do {
									_jspDecode(132,138,_jspWriter);
									// Every child call follows this pattern: if the helper's
									// doEndTag returned SKIP_PAGE, _jspService returns at once.
									// For example, SKIP_PAGE here would skip every later range and
									// field, yet the finally blocks would still release form 66099
									// and the body tag, flush out and release the PageContext.
									if (_jspWfLabel0("swtimer", "$program_list_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(138,140,_jspWriter);
									// The first of two combo boxes; the second, 66004, follows the
									// same label-then-list layout a few calls later.
									if (_jspWfCombobox1("66001", "select", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(140,146,_jspWriter);
									if (_jspWfLabel0("swtimer", "$program_name_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(146,148,_jspWriter);
									if (_jspWfText2("66002", "text", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(148,154,_jspWriter);
									if (_jspWfLabel0("swtimer", "$program_enabled_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(154,160,_jspWriter);
									// The checkbox ids follow one another from 66003; the day
									// checkboxes use 66008 to 66014, and the two after them use
									// 66015 and 66016.
									if (_jspWfCheckbox3("66003", "", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(160,166,_jspWriter);
									if (_jspWfLabel0("swtimer", "$timer_list_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(166,168,_jspWriter);
									if (_jspWfCombobox1("66004", "select", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(168,174,_jspWriter);
									if (_jspWfLabel0("swtimer", "$timer_name_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(174,176,_jspWriter);
									if (_jspWfText2("66005", "text", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(176,182,_jspWriter);
									if (_jspWfLabel0("swtimer", "$timer_enabled_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(182,188,_jspWriter);
									if (_jspWfCheckbox3("66006", "", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(188,194,_jspWriter);
									if (_jspWfLabel0("swtimer", "$start_time_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(194,196,_jspWriter);
									if (_jspWfText2("66007", "text", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(196,202,_jspWriter);
									// Seven label and checkbox pairs follow, for $monday_label
									// through $sunday_label, each separated by a six-unit range
									// such as 202-208.
									if (_jspWfLabel0("swtimer", "$monday_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(202,208,_jspWriter);
									if (_jspWfCheckbox3("66008", "", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(208,214,_jspWriter);
									if (_jspWfLabel0("swtimer", "$tuesday_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(214,220,_jspWriter);
									if (_jspWfCheckbox3("66009", "", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(220,226,_jspWriter);
									if (_jspWfLabel0("swtimer", "$wednesday_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(226,232,_jspWriter);
									if (_jspWfCheckbox3("66010", "", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(232,238,_jspWriter);
									if (_jspWfLabel0("swtimer", "$thursday_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(238,244,_jspWriter);
									if (_jspWfCheckbox3("66011", "", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(244,250,_jspWriter);
									if (_jspWfLabel0("swtimer", "$friday_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(250,256,_jspWriter);
									if (_jspWfCheckbox3("66012", "", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(256,262,_jspWriter);
									if (_jspWfLabel0("swtimer", "$saturday_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(262,268,_jspWriter);
									if (_jspWfCheckbox3("66013", "", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(268,274,_jspWriter);
									if (_jspWfLabel0("swtimer", "$sunday_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(274,280,_jspWriter);
									if (_jspWfCheckbox3("66014", "", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(280,286,_jspWriter);
									if (_jspWfLabel0("swtimer", "$astro_function_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(286,292,_jspWriter);
									if (_jspWfCheckbox3("66015", "", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(292,298,_jspWriter);
									if (_jspWfLabel0("swtimer", "$lock_function_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(298,304,_jspWriter);
									if (_jspWfCheckbox3("66016", "", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(304,310,_jspWriter);
									// Two label and text pairs follow, for ids 66017 and 66018,
									// each with a two-unit range between label and field.
									if (_jspWfLabel0("swtimer", "$not_before_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(310,312,_jspWriter);
									if (_jspWfText2("66017", "text", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(312,318,_jspWriter);
									if (_jspWfLabel0("swtimer", "$not_after_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(318,320,_jspWriter);
									if (_jspWfText2("66018", "text", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(320,330,_jspWriter);
									// Four labels are written in a row with no field between them,
									// separated only by six-unit ranges (330-336, 336-342,
									// 342-348).
									if (_jspWfLabel0("swtimer", "$validity_interval_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(330,336,_jspWriter);
									if (_jspWfLabel0("swtimer", "$interval_include_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(336,342,_jspWriter);
									if (_jspWfLabel0("swtimer", "$interval_exclude_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(342,348,_jspWriter);
									if (_jspWfLabel0("swtimer", "$interval_always_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(348,360,_jspWriter);
									// Eight blocks follow, one per name from VALIDITY_0 to
									// VALIDITY_7. Each has an id-only label, three radios sharing
									// that name, and an edit button. Ids step by five per block;
									// for example, the VALIDITY_2 block uses 66030 for the label,
									// 66031 to 66033 for the radios and 66034 for the button.
									if (_jspWfLabel4("66020", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(360,366,_jspWriter);
									if (_jspWfRadio5("66021", "", "VALIDITY_0", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(366,372,_jspWriter);
									if (_jspWfRadio5("66022", "", "VALIDITY_0", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(372,378,_jspWriter);
									if (_jspWfRadio5("66023", "", "VALIDITY_0", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(378,384,_jspWriter);
									// The edit button ids 66024, 66029, 66034, 66039, 66044,
									// 66049, 66054 and 66059 are exactly the list given to the
									// dialog's setOpencmp, so an id changed here must be changed
									// in that string too.
									if (_jspWflwButton6("66024", "swtimer", "$edit_button_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(384,394,_jspWriter);
									if (_jspWfLabel4("66025", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(394,400,_jspWriter);
									if (_jspWfRadio5("66026", "", "VALIDITY_1", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(400,406,_jspWriter);
									if (_jspWfRadio5("66027", "", "VALIDITY_1", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(406,412,_jspWriter);
									if (_jspWfRadio5("66028", "", "VALIDITY_1", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(412,418,_jspWriter);
									if (_jspWflwButton6("66029", "swtimer", "$edit_button_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(418,428,_jspWriter);
									if (_jspWfLabel4("66030", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(428,434,_jspWriter);
									if (_jspWfRadio5("66031", "", "VALIDITY_2", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(434,440,_jspWriter);
									if (_jspWfRadio5("66032", "", "VALIDITY_2", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(440,446,_jspWriter);
									if (_jspWfRadio5("66033", "", "VALIDITY_2", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(446,452,_jspWriter);
									if (_jspWflwButton6("66034", "swtimer", "$edit_button_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(452,462,_jspWriter);
									if (_jspWfLabel4("66035", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(462,468,_jspWriter);
									if (_jspWfRadio5("66036", "", "VALIDITY_3", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(468,474,_jspWriter);
									if (_jspWfRadio5("66037", "", "VALIDITY_3", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(474,480,_jspWriter);
									if (_jspWfRadio5("66038", "", "VALIDITY_3", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(480,486,_jspWriter);
									if (_jspWflwButton6("66039", "swtimer", "$edit_button_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(486,496,_jspWriter);
									if (_jspWfLabel4("66040", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(496,502,_jspWriter);
									if (_jspWfRadio5("66041", "", "VALIDITY_4", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(502,508,_jspWriter);
									if (_jspWfRadio5("66042", "", "VALIDITY_4", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(508,514,_jspWriter);
									if (_jspWfRadio5("66043", "", "VALIDITY_4", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(514,520,_jspWriter);
									if (_jspWflwButton6("66044", "swtimer", "$edit_button_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(520,530,_jspWriter);
									if (_jspWfLabel4("66045", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(530,536,_jspWriter);
									if (_jspWfRadio5("66046", "", "VALIDITY_5", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(536,542,_jspWriter);
									if (_jspWfRadio5("66047", "", "VALIDITY_5", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(542,548,_jspWriter);
									if (_jspWfRadio5("66048", "", "VALIDITY_5", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(548,554,_jspWriter);
									if (_jspWflwButton6("66049", "swtimer", "$edit_button_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(554,564,_jspWriter);
									if (_jspWfLabel4("66050", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(564,570,_jspWriter);
									if (_jspWfRadio5("66051", "", "VALIDITY_6", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(570,576,_jspWriter);
									if (_jspWfRadio5("66052", "", "VALIDITY_6", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(576,582,_jspWriter);
									if (_jspWfRadio5("66053", "", "VALIDITY_6", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(582,588,_jspWriter);
									if (_jspWflwButton6("66054", "swtimer", "$edit_button_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(588,596,_jspWriter);
									if (_jspWfLabel4("66055", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(596,602,_jspWriter);
									if (_jspWfRadio5("66056", "", "VALIDITY_7", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(602,608,_jspWriter);
									if (_jspWfRadio5("66057", "", "VALIDITY_7", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(608,614,_jspWriter);
									if (_jspWfRadio5("66058", "", "VALIDITY_7", "radio", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(614,620,_jspWriter);
									if (_jspWflwButton6("66059", "swtimer", "$edit_button_label", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(620,642,_jspWriter);
									// The last two buttons of the main form use the id-only helper
									// and are separated by a six-unit range.
									if (_jspWflwButton7("66097", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(642,648,_jspWriter);
									if (_jspWflwButton7("66098", _jspxWflwForm_1, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									_jspDecode(648,650,_jspWriter);
									// doAfterBody decides whether the whole form body above is
									// written again. Any result other than EVAL_BODY_AGAIN leaves
									// the loop, and a repeat calls every helper again, each with a
									// new tag.
									int _jspxEvalWflwForm_since_1 = ((TagSupport)_jspxWflwForm_1).doAfterBody();
									if (_jspxEvalWflwForm_since_1 != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN) break;
								} while(true);
							}
							// doEndTag is reached after the loop and also when doStartTag skipped
							// the body, so the form is always ended unless an exception or an
							// earlier SKIP_PAGE return cut the path short.
							if (((WFormTag)_jspxWflwForm_1).doEndTag()==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
						}
						finally {
							// This runs on every exit from the try, including the early SKIP_PAGE
							// returns, so form 66099 is released before the body tag's own finally
							// block runs.
							if (_jspxWflwForm_1 != null) {
								_jspxWflwForm_1.release();
								JspServletBase._jspReleaseTag(_jspxWflwForm_1);
							}
						}
						// The dialog is a sibling of form 66099, since both take the body tag as
						// parent, and it is obtained only after the form has been released.
						_jspDecode(650,652,_jspWriter);
						LWDialogTag _jspxWflwDialog_84=null;
						_jspxWflwDialog_84=(LWDialogTag)JspServletBase._jspGetTag(LWDialogTag.class,pageContext,_jspxWfBody_0);
						((WComponentTag)_jspxWflwDialog_84).setId("66100");
						((WComponentTag)_jspxWflwDialog_84).setCssclass("dialog");
						// The ids 66197 and 66198 match the two buttons created at the end of this
						// dialog's inner form.
						_jspxWflwDialog_84.setClosecmp("66197,66198");
						// This list repeats the eight edit button ids from the main form, in the
						// same order as they are rendered.
						_jspxWflwDialog_84.setOpencmp("66024,66029,66034,66039,66044,66049,66054,66059");
						try {
							// The dialog follows the same start, body loop and end sequence as the
							// body and form tags, with its own EVAL_BODY_INCLUDE check.
							int _jspxEvalWflwDialog_84=_jspxWflwDialog_84.doStartTag();
							if (_jspxEvalWflwDialog_84 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
								do {
									_jspDecode(652,654,_jspWriter);
									LWFormTag _jspxWflwForm_85=null;
									// Form 66199 takes the dialog as parent, so its children are
									// two levels below the body rather than one.
									_jspxWflwForm_85=(LWFormTag)JspServletBase._jspGetTag(LWFormTag.class,pageContext,_jspxWflwDialog_84);
									((WComponentTag)_jspxWflwForm_85).setId("66199");
									try {
										int _jspxEvalWflwForm_85=((WFormTag)_jspxWflwForm_85).doStartTag();
										if (_jspxEvalWflwForm_85 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
											do {
												_jspDecode(654,656,_jspWriter);
												// Two hidden text fields, 66102 and 66103, come
												// first in the dialog form. They are the only tags
												// in the page given an inline style.
												if (_jspWfText8("66102", "text", "display: none;", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(656,658,_jspWriter);
												if (_jspWfText8("66103", "text", "display: none;", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(658,672,_jspWriter);
												// A label and text field pair (66101) follows the
												// hidden fields, using the same two-unit gap between
												// label and field as the main form.
												if (_jspWfLabel0("swtimer", "$set_special_day_label", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(672,674,_jspWriter);
												if (_jspWfText2("66101", "text", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(674,692,_jspWriter);
												// Twelve labels use restype "CP-TPRG" instead of
												// "swtimer", with keys $Month.1 to $Month.12. The
												// ranges between them are far wider than elsewhere:
												// 692-1194 spans 502 units, against at most 22
												// inside form 66099.
												if (_jspWfLabel0("CP-TPRG", "$Month.1", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(692,1194,_jspWriter);
												if (_jspWfLabel0("CP-TPRG", "$Month.2", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(1194,1692,_jspWriter);
												if (_jspWfLabel0("CP-TPRG", "$Month.3", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(1692,2210,_jspWriter);
												if (_jspWfLabel0("CP-TPRG", "$Month.4", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(2210,2722,_jspWriter);
												if (_jspWfLabel0("CP-TPRG", "$Month.5", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(2722,3240,_jspWriter);
												if (_jspWfLabel0("CP-TPRG", "$Month.6", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(3240,3748,_jspWriter);
												if (_jspWfLabel0("CP-TPRG", "$Month.7", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(3748,4266,_jspWriter);
												if (_jspWfLabel0("CP-TPRG", "$Month.8", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(4266,4788,_jspWriter);
												if (_jspWfLabel0("CP-TPRG", "$Month.9", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(4788,5296,_jspWriter);
												if (_jspWfLabel0("CP-TPRG", "$Month.10", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(5296,5816,_jspWriter);
												if (_jspWfLabel0("CP-TPRG", "$Month.11", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(5816,6322,_jspWriter);
												if (_jspWfLabel0("CP-TPRG", "$Month.12", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(6322,6844,_jspWriter);
												// The cancel and save buttons are the ids named in
												// setClosecmp, separated by an eight-unit range
												// (6844-6852).
												if (_jspWflwButton6("66197", "swtimer", "$cancel_button_label", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(6844,6852,_jspWriter);
												if (_jspWflwButton6("66198", "swtimer", "$save_button_label", _jspxWflwForm_85, pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
												_jspDecode(6852,6854,_jspWriter);
												// Same repeat rule as the main form: only
												// EVAL_BODY_AGAIN writes the dialog form's body
												// again, from the hidden fields down to the save
												// button.
												int _jspxEvalWflwForm_since_85 = ((TagSupport)_jspxWflwForm_85).doAfterBody();
												if (_jspxEvalWflwForm_since_85 != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN) break;
											} while(true);
										}
										// Ending form 66199 can also stop the page. A SKIP_PAGE
										// return here still passes through the finally blocks for
										// this form, the dialog and the body.
										if (((WFormTag)_jspxWflwForm_85).doEndTag()==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
									}
									finally {
										if (_jspxWflwForm_85 != null) {
											_jspxWflwForm_85.release();
											JspServletBase._jspReleaseTag(_jspxWflwForm_85);
										}
									}
									_jspDecode(6854,6856,_jspWriter);
									// Repeating the dialog body rebuilds form 66199 from scratch,
									// since the form is obtained inside this loop.
									int _jspxEvalWflwDialog_since_84 = ((TagSupport)_jspxWflwDialog_84).doAfterBody();
									if (_jspxEvalWflwDialog_since_84 != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN) break;
								} while(true);
							}
							// The dialog's doEndTag is checked like the others; SKIP_PAGE here
							// skips the closing ranges 6856-6858 and 6858-6860.
							if (_jspxWflwDialog_84.doEndTag()==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
						}
						finally {
							if (_jspxWflwDialog_84 != null) {
								_jspxWflwDialog_84.release();
								JspServletBase._jspReleaseTag(_jspxWflwDialog_84);
							}
						}
						// A two-unit range closes the body's content before the body tag decides
						// whether to repeat.
						_jspDecode(6856,6858,_jspWriter);
						int _jspxEvalWfBody_since_0 = ((TagSupport)_jspxWfBody_0).doAfterBody();
						if (_jspxEvalWfBody_since_0 != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN) break;
					} while(true);
				}
				// The body's doEndTag is the last tag check. If it returns SKIP_PAGE, only the
				// final range 6858-6860 is lost.
				if (_jspxWfBody_0.doEndTag()==javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
			}
			finally {
				// The body tag is released last among the tags, after every child tag's finally
				// block has run.
				if (_jspxWfBody_0 != null) {
					_jspxWfBody_0.release();
					JspServletBase._jspReleaseTag(_jspxWfBody_0);
				}
			}
			// This final range is written only when no tag stopped the page and nothing threw.
			_jspDecode(6858,6860,_jspWriter);
		}
		catch (Exception e) {
			// Partly written output is discarded before the error is handled. The buffer-size
			// check avoids clearBuffer on an unbuffered writer, where getBufferSize returns 0.
			if (out != null && out.getBufferSize() != 0)
				out.clearBuffer();
			// When the PageContext exists, it handles the exception. If getPageContext itself
			// failed, the exception is wrapped and rethrown as a ServletException instead.
			if (pageContext != null) pageContext.handlePageException(e);
			else throw new ServletException(e);
		}
		catch (Throwable tt) {
			// Throwables that are not Exceptions skip the buffer clearing and page-exception
			// handling and are only wrapped.
			throw new ServletException(tt);
		}
		finally {
			// The flush runs on every exit, including SKIP_PAGE returns and rethrown errors, so
			// output written before an early stop is still sent.
			if (out != null) {
				out.flush();
			}
			// The PageContext goes back to the factory that created it, and only when both exist,
			// since either can still be null if setup failed early.
			if (_jspxFactory != null && pageContext != null) {
				_jspxFactory.releasePageContext(pageContext);
			}
		}
	}
}
