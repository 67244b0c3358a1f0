/*
 * Renders one HTML page per request by writing stored text segments through _jspDecode and
 * interleaving them with custom tag components. The components form a tree: a body tag holds a
 * main form of labels, combo boxes, text fields, checkboxes, radio triples and buttons, followed
 * by a dialog that wraps a second form. Each static helper takes one tag from
 * JspServletBase._jspGetTag, sets its attributes, runs doStartTag and doEndTag, then releases it
 * in a finally block. _jspService returns early whenever a helper or container tag reports
 * SKIP_PAGE. The dialog's open and close lists name the ids of the main form's edit buttons and
 * the dialog's cancel and save buttons, so those ids must stay in step.
 */
package com.zennotec.cp.impl.app.web.wtimer.jsp;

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
import org.welnetra.services.wgui.full.WInputTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WRadioTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWDialogTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Page servlet whose _jspService writes the whole page. The static helpers hold no state and
 * depend only on their arguments and the PageContext, so one request's rendering cannot leak
 * attribute values into another's through this class.
 */
public class Wtimer extends JspBestPerformanceBase {
	/**
	 * Sets the resource name on the base class once, when the instance is created, before any
	 * request reaches _jspService and its _jspDecode calls.
	 */
	public Wtimer() {
		_jspSetResourceName("Wtimer.res");
	}

	/**
	 * Renders a label that has a resource type and a text but no id. Callers pass "wtimer" or
	 * "CP-TPRG" as restype and a "$"-prefixed key as text. The result of doEndTag is returned so
	 * the caller can stop the page on SKIP_PAGE.
	 */
	public static int _jspWfLabel0(final String restype, final String text,
	final Object parent, final PageContext pageContext) throws JspException {
	// The parent argument attaches the new tag to its enclosing form, so the label is placed
	// inside that form's tree.
	WLabelTag _jspLabel = (WLabelTag) JspServletBase._jspGetTag(
	WLabelTag.class, pageContext, parent);
	((WComponentTag)_jspLabel).setRestype(restype);
	_jspLabel.setText(text);

	try {
		// The return value of doStartTag is discarded, so a body is never processed here; only the
		// end-tag result reaches the caller.
		_jspLabel.doStartTag();
		return _jspLabel.doEndTag();
	} finally {
		// The finally block runs on both the normal return and an exception from either tag call,
		// so the instance is handed back even when rendering fails.
		if (_jspLabel != null) {
			// release() clears the tag's attribute state as the JSP Tag contract describes; it
			// runs before _jspReleaseTag so the instance goes back with no attributes left from
			// this use.
			_jspLabel.release();
			JspServletBase._jspReleaseTag(_jspLabel);
		}
	}
}
	/**
	 * Renders a combo box from only an id and a css class. Callers use it for ids 17001 and 17004,
	 * both with class "select".
	 */
	public static int _jspWfCombobox1(final String id, final String cssclass,
	final Object parent, final PageContext pageContext) throws JspException {
	WComboBoxTag _jspCombobox = (WComboBoxTag) JspServletBase._jspGetTag(
	WComboBoxTag.class, pageContext, parent);
	((WComponentTag)_jspCombobox).setId(id);
	((WComponentTag)_jspCombobox).setCssclass(cssclass);

	try {
		_jspCombobox.doStartTag();
		return _jspCombobox.doEndTag();
	} finally {
		if (_jspCombobox != null) {
			((WInputTag)_jspCombobox).release();
			JspServletBase._jspReleaseTag(_jspCombobox);
		}
	}
}
	/**
	 * Renders a text field with an id and a css class and nothing else; the main form uses it for
	 * 17002, 17005, 17007, 17017 and 17018, and the dialog uses it for 17101.
	 */
	public static int _jspWfText2(final String id, final String cssclass,
	final Object parent, final PageContext pageContext) throws JspException {
	WTextFieldTag _jspText = (WTextFieldTag) JspServletBase._jspGetTag(
	WTextFieldTag.class, pageContext, parent);
	((WComponentTag)_jspText).setId(id);
	((WComponentTag)_jspText).setCssclass(cssclass);

	try {
		_jspText.doStartTag();
		return _jspText.doEndTag();
	} finally {
		if (_jspText != null) {
			_jspText.release();
			JspServletBase._jspReleaseTag(_jspText);
		}
	}
}
	/**
	 * Renders a checkbox with id, text and class. Every call in this page passes "" as text and
	 * "radio" as class, so any caption comes from the neighbouring label rather than from the box
	 * itself.
	 */
	public static int _jspWfCheckbox3(final String id, final String text,
	final String cssclass, final Object parent, final PageContext pageContext)
	throws JspException {
	WCheckBoxTag _jspCheckbox = (WCheckBoxTag) JspServletBase._jspGetTag(
	WCheckBoxTag.class, pageContext, parent);
	((WComponentTag)_jspCheckbox).setId(id);
	// The text is set between the id and the class; the setters are independent, so their order
	// has no effect on the tag's result.
	_jspCheckbox.setText(text);
	((WComponentTag)_jspCheckbox).setCssclass(cssclass);

	try {
		_jspCheckbox.doStartTag();
		return _jspCheckbox.doEndTag();
	} finally {
		if (_jspCheckbox != null) {
			_jspCheckbox.release();
			JspServletBase._jspReleaseTag(_jspCheckbox);
		}
	}
}
	/**
	 * Renders a label that carries only an id, with no restype or text. It heads each of the eight
	 * validity rows, ids 17020 through 17055 in steps of five.
	 */
	public static int _jspWfLabel4(final String id, final Object parent,
	final PageContext pageContext) throws JspException {
	WLabelTag _jspLabel = (WLabelTag) JspServletBase._jspGetTag(
	WLabelTag.class, pageContext, parent);
	((WComponentTag)_jspLabel).setId(id);

	try {
		_jspLabel.doStartTag();
		return _jspLabel.doEndTag();
	} finally {
		if (_jspLabel != null) {
			_jspLabel.release();
			JspServletBase._jspReleaseTag(_jspLabel);
		}
	}
}
	/**
	 * Renders a radio input with id, text, name and class. Callers give each triple of radios one
	 * shared name, for example VALIDITY_0 for ids 17021, 17022 and 17023, and a new name for each
	 * row.
	 */
	public static int _jspWfRadio5(final String id, final String text, final String name,
	final String cssclass, final Object parent,
	final PageContext pageContext) throws JspException {
	// Only setText, doStartTag, doEndTag and release are called through the WCheckBoxTag cast, and
	// setName through WInputTag; these are the casts this code uses to reach those members on a
	// WRadioTag.
	WRadioTag _jspRadio = (WRadioTag) JspServletBase._jspGetTag(
	WRadioTag.class, pageContext, parent);
	((WComponentTag)_jspRadio).setId(id);
	((WCheckBoxTag)_jspRadio).setText(text);
	((WInputTag)_jspRadio).setName(name);
	((WComponentTag)_jspRadio).setCssclass(cssclass);

	try {
		((WCheckBoxTag)_jspRadio).doStartTag();
		return ((WCheckBoxTag)_jspRadio).doEndTag();
	} finally {
		if (_jspRadio != null) {
			((WCheckBoxTag)_jspRadio).release();
			JspServletBase._jspReleaseTag(_jspRadio);
		}
	}
}
	/**
	 * Renders a button with id, resource type and text. It is used for the eight
	 * "$edit_button_label" buttons, whose ids are listed in the dialog's opencmp, and for the
	 * dialog's cancel and save buttons, whose ids are listed in closecmp.
	 */
	public static int _jspWflwButton6(final String id, final String restype,
	final String text, final Object parent, final PageContext pageContext)
	throws JspException {
	LWButtonTag _jspButton = (LWButtonTag) JspServletBase._jspGetTag(
	LWButtonTag.class, pageContext, parent);
	((WComponentTag)_jspButton).setId(id);
	((WComponentTag)_jspButton).setRestype(restype);
	((WLabelTag)_jspButton).setText(text);

	try {
		((WLabelTag)_jspButton).doStartTag();
		return ((WLabelTag)_jspButton).doEndTag();
	} finally {
		if (_jspButton != null) {
			_jspButton.release();
			JspServletBase._jspReleaseTag(_jspButton);
		}
	}
}
	/**
	 * Renders a button from an id only, with no restype or text. The main form uses it for 17097
	 * and 17098.
	 */
	public static int _jspWflwButton7(final String id, final Object parent,
	final PageContext pageContext) throws JspException {
	LWButtonTag _jspButton = (LWButtonTag) JspServletBase._jspGetTag(
	LWButtonTag.class, pageContext, parent);
	((WComponentTag)_jspButton).setId(id);

	try {
		((WLabelTag)_jspButton).doStartTag();
		return ((WLabelTag)_jspButton).doEndTag();
	} finally {
		if (_jspButton != null) {
			_jspButton.release();
			JspServletBase._jspReleaseTag(_jspButton);
		}
	}
}
	/**
	 * Same as _jspWfText2 plus an inline style. Both callers pass "display: none;", so fields
	 * 17102 and 17103 are rendered but not shown.
	 */
	public static int _jspWfText8(final String id, final String cssclass,
	final String style, final Object parent, final PageContext pageContext)
	throws JspException {
	WTextFieldTag _jspText = (WTextFieldTag) JspServletBase._jspGetTag(
	WTextFieldTag.class, pageContext, parent);
	((WComponentTag)_jspText).setId(id);
	((WComponentTag)_jspText).setCssclass(cssclass);
	((WComponentTag)_jspText).setStyle(style);

	try {
		_jspText.doStartTag();
		return _jspText.doEndTag();
	} finally {
		if (_jspText != null) {
			_jspText.release();
			JspServletBase._jspReleaseTag(_jspText);
		}
	}
}

  /**
   * Builds the page in document order: page context and writer, leading segments, then the body
   * tag with the main form and the dialog nested inside it, then the closing segment. Any return
   * on SKIP_PAGE still runs every enclosing finally block, releasing the open tags from the
   * innermost outward and then flushing and releasing the page context.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
                throws IOException, ServletException {
    // Declared null before the try so the catch and finally blocks can tell how far setup got and
    // skip what was never created.
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
	Object page = this;

    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      // The content type with its UTF-8 charset is set before the page context and writer exist;
      // the servlet API ignores a charset that is set after the response writer has been obtained.
      response.setContentType("text/html;charset=UTF-8");
    	// The arguments are the servlet, request, response, error-page URL "", needsSession true,
    	// buffer size -1 (JspWriter.DEFAULT_BUFFER) and autoFlush true.
    	pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
      out = pageContext.getOut();

      // Each _jspDecode call takes a start and end position, and each start equals the previous
      // end (0 to 2, then 2 to 4, 4 to 10, 10 to 130), so the stored text is written once, in
      // order, with no gaps. Each call casts out to JspMagicWriter, which throws
      // ClassCastException if the page context returned another writer type.
      _jspDecode(0, 2, (JspMagicWriter) out);
_jspDecode(2, 4, (JspMagicWriter) out);
 // The value of LtrRtl.getDirection() is printed between the segment that ends at position 10 and
 // the one that starts there, so it lands at that exact point in the output.
 _jspDecode(4, 10, (JspMagicWriter) out); out.print(LtrRtl.getDirection());
_jspDecode(10, 130, (JspMagicWriter) out);
    // The body tag is the root of the tag tree: it is fetched with a null parent, and both the
    // main form and the dialog use it as their parent.
    WBodyTag _jspxWfBody_0 = null;
	_jspxWfBody_0 = (WBodyTag) JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);
	try {
		// The body is written only when doStartTag returns EVAL_BODY_INCLUDE. The do-while then
		// repeats the whole body for as long as doAfterBody returns EVAL_BODY_AGAIN.
		int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
		if (_jspxEvalWfBody_0 == TagSupport.EVAL_BODY_INCLUDE) {
			do {
_jspDecode(130, 132, (JspMagicWriter) out);
    LWFormTag _jspxWflwForm_1 = null;
	// The main form takes the body tag as its parent and receives id 17099; every control below up
	// to the end of its loop takes this form as parent.
	_jspxWflwForm_1 = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0);
	((WComponentTag)_jspxWflwForm_1).setId("17099");
	try {
		int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();
		if (_jspxEvalWflwForm_1 == TagSupport.EVAL_BODY_INCLUDE) {
			do {
_jspDecode(132, 138, (JspMagicWriter) out);
    {
  	  // Each control follows the same pattern: a text segment, then one helper call inside its own
  	  // braces so the local name can be reused, then an early return if the helper reports
  	  // SKIP_PAGE.
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$program_list_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(138, 140, (JspMagicWriter) out);
    {
  	  // First label and control pair: combo box 17001. The pairs that follow alternate a "wtimer"
  	  // label with a text field, checkbox or combo box.
  	  int _jspxEvalWfCombobox1 = _jspWfCombobox1("17001", "select", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfCombobox1 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(140, 146, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$program_name_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(146, 148, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfText2 = _jspWfText2("17002", "text", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfText2 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(148, 154, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$program_enabled_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(154, 160, (JspMagicWriter) out);
    {
  	  // Enabled-style checkboxes 17003 and 17006, and the seven day checkboxes 17008 to 17014, all
  	  // take empty text and class "radio".
  	  int _jspxEvalWfCheckbox3 = _jspWfCheckbox3("17003", "", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfCheckbox3 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(160, 166, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$timer_list_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(166, 168, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfCombobox1 = _jspWfCombobox1("17004", "select", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfCombobox1 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(168, 174, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$timer_name_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(174, 176, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfText2 = _jspWfText2("17005", "text", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfText2 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(176, 182, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$timer_enabled_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(182, 188, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfCheckbox3 = _jspWfCheckbox3("17006", "", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfCheckbox3 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(188, 194, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$start_time_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(194, 196, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfText2 = _jspWfText2("17007", "text", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfText2 == TagSupport.SKIP_PAGE)
	    return;
    }
// The seven day labels and their checkboxes 17008 to 17014 run in pairs; each label is followed by
// the checkbox with the next id.
_jspDecode(196, 202, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$monday_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(202, 208, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfCheckbox3 = _jspWfCheckbox3("17008", "", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfCheckbox3 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(208, 214, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$tuesday_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(214, 220, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfCheckbox3 = _jspWfCheckbox3("17009", "", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfCheckbox3 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(220, 226, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$wednesday_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(226, 232, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfCheckbox3 = _jspWfCheckbox3("17010", "", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfCheckbox3 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(232, 238, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$thursday_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(238, 244, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfCheckbox3 = _jspWfCheckbox3("17011", "", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfCheckbox3 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(244, 250, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$friday_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(250, 256, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfCheckbox3 = _jspWfCheckbox3("17012", "", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfCheckbox3 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(256, 262, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$saturday_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(262, 268, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfCheckbox3 = _jspWfCheckbox3("17013", "", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfCheckbox3 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(268, 274, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$sunday_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(274, 280, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfCheckbox3 = _jspWfCheckbox3("17014", "", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfCheckbox3 == TagSupport.SKIP_PAGE)
	    return;
    }
// Two more checkbox rows follow the days: 17015 under "$astro_function_label" and 17016 under
// "$lock_function_label".
_jspDecode(280, 286, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$astro_function_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(286, 292, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfCheckbox3 = _jspWfCheckbox3("17015", "", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfCheckbox3 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(292, 298, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$lock_function_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(298, 304, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfCheckbox3 = _jspWfCheckbox3("17016", "", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfCheckbox3 == TagSupport.SKIP_PAGE)
	    return;
    }
// The "not before" and "not after" labels each pair with a text field, 17017 and 17018.
_jspDecode(304, 310, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$not_before_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(310, 312, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfText2 = _jspWfText2("17017", "text", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfText2 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(312, 318, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$not_after_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(318, 320, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfText2 = _jspWfText2("17018", "text", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfText2 == TagSupport.SKIP_PAGE)
	    return;
    }
// Three header labels (validity interval, include, exclude and always) come before the eight
// validity rows, with no control between them.
_jspDecode(320, 330, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$validity_interval_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(330, 336, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$interval_include_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(336, 342, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$interval_exclude_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(342, 348, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$interval_always_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(348, 360, (JspMagicWriter) out);
    {
  	  // First of eight validity rows. Each row is an id-only label, three radios that share one
  	  // VALIDITY_n name, and an edit button. Ids advance by five per row: label 17020, radios
  	  // 17021 to 17023, button 17024; the next row starts at 17025.
  	  int _jspxEvalWfLabel4 = _jspWfLabel4("17020", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel4 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(360, 366, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17021", "", "VALIDITY_0", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(366, 372, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17022", "", "VALIDITY_0", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(372, 378, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17023", "", "VALIDITY_0", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(378, 384, (JspMagicWriter) out);
    {
  	  // The edit button ids 17024, 17029, 17034, 17039, 17044, 17049, 17054 and 17059 match the
  	  // dialog's opencmp list, so adding or renumbering a row means updating that list.
  	  int _jspxEvalWflwButton6 = _jspWflwButton6("17024", "wtimer", "$edit_button_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWflwButton6 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(384, 394, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel4 = _jspWfLabel4("17025", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel4 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(394, 400, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17026", "", "VALIDITY_1", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(400, 406, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17027", "", "VALIDITY_1", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(406, 412, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17028", "", "VALIDITY_1", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(412, 418, (JspMagicWriter) out);
    {
  	  int _jspxEvalWflwButton6 = _jspWflwButton6("17029", "wtimer", "$edit_button_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWflwButton6 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(418, 428, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel4 = _jspWfLabel4("17030", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel4 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(428, 434, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17031", "", "VALIDITY_2", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(434, 440, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17032", "", "VALIDITY_2", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(440, 446, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17033", "", "VALIDITY_2", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(446, 452, (JspMagicWriter) out);
    {
  	  int _jspxEvalWflwButton6 = _jspWflwButton6("17034", "wtimer", "$edit_button_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWflwButton6 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(452, 462, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel4 = _jspWfLabel4("17035", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel4 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(462, 468, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17036", "", "VALIDITY_3", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(468, 474, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17037", "", "VALIDITY_3", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(474, 480, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17038", "", "VALIDITY_3", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(480, 486, (JspMagicWriter) out);
    {
  	  int _jspxEvalWflwButton6 = _jspWflwButton6("17039", "wtimer", "$edit_button_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWflwButton6 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(486, 496, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel4 = _jspWfLabel4("17040", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel4 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(496, 502, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17041", "", "VALIDITY_4", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(502, 508, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17042", "", "VALIDITY_4", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(508, 514, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17043", "", "VALIDITY_4", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(514, 520, (JspMagicWriter) out);
    {
  	  int _jspxEvalWflwButton6 = _jspWflwButton6("17044", "wtimer", "$edit_button_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWflwButton6 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(520, 530, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel4 = _jspWfLabel4("17045", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel4 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(530, 536, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17046", "", "VALIDITY_5", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(536, 542, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17047", "", "VALIDITY_5", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(542, 548, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17048", "", "VALIDITY_5", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(548, 554, (JspMagicWriter) out);
    {
  	  int _jspxEvalWflwButton6 = _jspWflwButton6("17049", "wtimer", "$edit_button_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWflwButton6 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(554, 564, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel4 = _jspWfLabel4("17050", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel4 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(564, 570, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17051", "", "VALIDITY_6", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(570, 576, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17052", "", "VALIDITY_6", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(576, 582, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17053", "", "VALIDITY_6", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(582, 588, (JspMagicWriter) out);
    {
  	  int _jspxEvalWflwButton6 = _jspWflwButton6("17054", "wtimer", "$edit_button_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWflwButton6 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(588, 596, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel4 = _jspWfLabel4("17055", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfLabel4 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(596, 602, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17056", "", "VALIDITY_7", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(602, 608, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17057", "", "VALIDITY_7", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(608, 614, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfRadio5 = _jspWfRadio5("17058", "", "VALIDITY_7", "radio", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWfRadio5 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(614, 620, (JspMagicWriter) out);
    {
  	  int _jspxEvalWflwButton6 = _jspWflwButton6("17059", "wtimer", "$edit_button_label", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWflwButton6 == TagSupport.SKIP_PAGE)
	    return;
    }
// The segment from 620 to 642 is the longest gap in the main form, and it comes before the two
// id-only buttons 17097 and 17098.
_jspDecode(620, 642, (JspMagicWriter) out);
    {
  	  int _jspxEvalWflwButton7 = _jspWflwButton7("17097", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWflwButton7 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(642, 648, (JspMagicWriter) out);
    {
  	  int _jspxEvalWflwButton7 = _jspWflwButton7("17098", _jspxWflwForm_1, pageContext);
	  if (_jspxEvalWflwButton7 == TagSupport.SKIP_PAGE)
	    return;
    }
// Last segment inside the form body. It is written on every pass of the loop, so a repeated body
// repeats it too.
_jspDecode(648, 650, (JspMagicWriter) out);
		} while (_jspxWflwForm_1.doAfterBody() == TagSupport.EVAL_BODY_AGAIN);
	}
	// A SKIP_PAGE result from the form's doEndTag ends the request here; the finally below still
	// releases the form, and the outer finally blocks release the body and the page context.
	if (_jspxWflwForm_1.doEndTag() == TagSupport.SKIP_PAGE)
	  return; 
    } finally {
    	// Releases the main form whether its body finished, returned early or threw, using the
    	// same release-then-return order as the helpers.
    	if (_jspxWflwForm_1 != null) {
    		_jspxWflwForm_1.release();
    		JspServletBase._jspReleaseTag(_jspxWflwForm_1);
    	}
    }        
// This segment is written after the main form is closed and before the dialog starts, so it sits
// between the two siblings under the body.
_jspDecode(650, 652, (JspMagicWriter) out);
    LWDialogTag _jspxWflwDialog_84 = null;
	// The dialog takes the body tag, not the main form, as its parent, which makes it a sibling of
	// form 17099.
	_jspxWflwDialog_84 = (LWDialogTag) JspServletBase._jspGetTag(LWDialogTag.class, pageContext, _jspxWfBody_0);
	((WComponentTag)_jspxWflwDialog_84).setId("17100");
	((WComponentTag)_jspxWflwDialog_84).setCssclass("dialog");
	// closecmp holds the ids of the dialog's cancel (17197) and save (17198) buttons, which are
	// rendered further down inside this dialog.
	_jspxWflwDialog_84.setClosecmp("17197,17198");
	// opencmp lists the eight edit buttons from the validity rows, in row order, as one
	// comma-separated string with no spaces.
	_jspxWflwDialog_84.setOpencmp("17024,17029,17034,17039,17044,17049,17054,17059");
	try {
		// Uses the same body-loop contract as the body tag: the dialog's contents are written only
		// on EVAL_BODY_INCLUDE, and again while doAfterBody returns EVAL_BODY_AGAIN.
		int _jspxEvalWflwDialog_84 = _jspxWflwDialog_84.doStartTag();
		if (_jspxEvalWflwDialog_84 == TagSupport.EVAL_BODY_INCLUDE) {
			do {
_jspDecode(652, 654, (JspMagicWriter) out);
    LWFormTag _jspxWflwForm_85 = null;
	// The inner form takes the dialog as its parent and receives id 17199; the controls up to its
	// end tag use this form as their parent.
	_jspxWflwForm_85 = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, pageContext, _jspxWflwDialog_84);
	((WComponentTag)_jspxWflwForm_85).setId("17199");
	try {
		int _jspxEvalWflwForm_85 = _jspxWflwForm_85.doStartTag();
		if (_jspxEvalWflwForm_85 == TagSupport.EVAL_BODY_INCLUDE) {
			do {
_jspDecode(654, 656, (JspMagicWriter) out);
    {
  	  // Two hidden text fields, 17102 and 17103, are placed at the start of the dialog form,
  	  // before any visible label.
  	  int _jspxEvalWfText8 = _jspWfText8("17102", "text", "display: none;", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfText8 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(656, 658, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfText8 = _jspWfText8("17103", "text", "display: none;", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfText8 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(658, 672, (JspMagicWriter) out);
    {
  	  // The special-day label is followed by the visible text field 17101.
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("wtimer", "$set_special_day_label", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(672, 674, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfText2 = _jspWfText2("17101", "text", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfText2 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(674, 692, (JspMagicWriter) out);
    {
  	  // The twelve month labels use restype "CP-TPRG" rather than "wtimer", with keys $Month.1 to
  	  // $Month.12. The segments between them are far longer than elsewhere; 692 to 1194, for
  	  // example, spans 502 positions.
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("CP-TPRG", "$Month.1", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(692, 1194, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("CP-TPRG", "$Month.2", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(1194, 1692, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("CP-TPRG", "$Month.3", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(1692, 2210, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("CP-TPRG", "$Month.4", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(2210, 2722, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("CP-TPRG", "$Month.5", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(2722, 3240, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("CP-TPRG", "$Month.6", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(3240, 3748, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("CP-TPRG", "$Month.7", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(3748, 4266, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("CP-TPRG", "$Month.8", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(4266, 4788, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("CP-TPRG", "$Month.9", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(4788, 5296, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("CP-TPRG", "$Month.10", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(5296, 5816, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("CP-TPRG", "$Month.11", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(5816, 6322, (JspMagicWriter) out);
    {
  	  int _jspxEvalWfLabel0 = _jspWfLabel0("CP-TPRG", "$Month.12", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWfLabel0 == TagSupport.SKIP_PAGE)
	    return;
    }
// The segment from 6322 to 6844 closes out the month area before the cancel button.
_jspDecode(6322, 6844, (JspMagicWriter) out);
    {
  	  // Cancel button 17197; its id appears first in the dialog's closecmp.
  	  int _jspxEvalWflwButton6 = _jspWflwButton6("17197", "wtimer", "$cancel_button_label", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWflwButton6 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(6844, 6852, (JspMagicWriter) out);
    {
  	  // Save button 17198; its id appears second in the dialog's closecmp.
  	  int _jspxEvalWflwButton6 = _jspWflwButton6("17198", "wtimer", "$save_button_label", _jspxWflwForm_85, pageContext);
	  if (_jspxEvalWflwButton6 == TagSupport.SKIP_PAGE)
	    return;
    }
_jspDecode(6852, 6854, (JspMagicWriter) out);
		} while (_jspxWflwForm_85.doAfterBody() == TagSupport.EVAL_BODY_AGAIN);
	}
	// A SKIP_PAGE result from the dialog form's doEndTag returns at once, and the enclosing
	// finally blocks release the form, the dialog and the body in that order.
	if (_jspxWflwForm_85.doEndTag() == TagSupport.SKIP_PAGE)
	  return; 
    } finally {
    	// Releases the dialog form before the dialog's own loop continues or ends, so the child
    	// goes back before its parent.
    	if (_jspxWflwForm_85 != null) {
    		_jspxWflwForm_85.release();
    		JspServletBase._jspReleaseTag(_jspxWflwForm_85);
    	}
    }        
// Segment written after the dialog form closes and still inside the dialog body, so it repeats if
// the dialog body is evaluated again.
_jspDecode(6854, 6856, (JspMagicWriter) out);
			} while (_jspxWflwDialog_84.doAfterBody() == TagSupport.EVAL_BODY_AGAIN);
	}
	// A SKIP_PAGE result from the dialog's doEndTag stops rendering before the body tag's closing
	// segment is written.
	if (_jspxWflwDialog_84.doEndTag() == TagSupport.SKIP_PAGE)
	  return; 
    } finally {
    	// The dialog is released after its inner form and before the body tag, matching the order
    	// in which they were opened.
    	if (_jspxWflwDialog_84 != null) {
    		_jspxWflwDialog_84.release();
    		JspServletBase._jspReleaseTag(_jspxWflwDialog_84);
    	}
    }        
// Last segment inside the body tag, written on each pass of the body loop.
_jspDecode(6856, 6858, (JspMagicWriter) out);
			} while (_jspxWfBody_0.doAfterBody() == TagSupport.EVAL_BODY_AGAIN);
	}
	// The body's end tag decides whether the final segment from 6858 to 6860 is written; on
	// SKIP_PAGE the method returns without it.
	if (_jspxWfBody_0.doEndTag() == TagSupport.SKIP_PAGE)
	  return; 
    } finally {
    	// Releases the root tag last among the tags, after every child has been handed back.
    	if (_jspxWfBody_0 != null) {
    		_jspxWfBody_0.release();
    		JspServletBase._jspReleaseTag(_jspxWfBody_0);
    	}
    }        
// Final segment, written only when no tag has reported SKIP_PAGE.
_jspDecode(6858, 6860, (JspMagicWriter) out);
      
    } catch (Exception ex) {
      // A buffer size of 0 means the writer is unbuffered and nothing can be discarded. Otherwise
      // clearBuffer drops any partial page that has not yet been sent, and unlike clear() it does
      // not throw if part of the buffer was already flushed.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // If the page context was never created, for example because getPageContext failed, the
      // exception is wrapped in a ServletException instead.
      if (pageContext != null) pageContext.handlePageException(ex);
      else throw new ServletException(ex);
    } catch (Throwable t) {
      // Non-Exception throwables, such as a NoClassDefFoundError, are
      // wrapped in a ServletException so they leave through the servlet's declared throws clause.
      throw new ServletException(t);
    } finally {
      // Runs after a normal finish, an early SKIP_PAGE return or an exception. It flushes buffered
      // output first and only then hands the page context back to the factory, because the writer
      // belongs to that context.
      if (out != null) out.flush();
      if (_jspxFactory != null && pageContext != null)
      	_jspxFactory.releasePageContext(pageContext);
    }
  }
}
