package com.zennotec.cp.impl.app.web.alarmcu.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;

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
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WFormTag;
import org.welnetra.services.wgui.full.WInputTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * The servlet class for alarmcu.jsp
 * @generated
 */
public class Alarmcu extends JspBestPerformanceBase {
  
  /**
   * Creates a new instance of 'alarmcu.jsp' servlet. 
   * @generated
   */
  public Alarmcu ()
  {
		_jspSetResourceName("Alarmcu.res");
  }
  
  public static int _jspWfLabel0 (String restype, String text, Object parent, PageContext pageContext) throws JspException
  {
    WLabelTag _jspLabel = (WLabelTag)_jspGetTag(WLabelTag.class, pageContext, parent);
    ((WComponentTag)_jspLabel).setRestype(restype);    
    _jspLabel.setText(text);    
    try 
    {
      //  WLabel
      _jspLabel.doStartTag();
      // End WLabel
      {
        return _jspLabel.doEndTag();
      }
    } 
    finally
    {
      if (_jspLabel != null)
      {
        _jspLabel.release();
        _jspReleaseTag(_jspLabel);
      }
    }
  }
//-------------------------------------------  
  public static int _jspWfText1 (String id, String cssclass, Object parent, PageContext pageContext) throws JspException
  {
    WTextFieldTag _jspText = (WTextFieldTag)_jspGetTag(WTextFieldTag.class, pageContext, parent);
    ((WComponentTag)_jspText).setId(id);    
    ((WComponentTag)_jspText).setCssclass(cssclass);    
    try 
    {
      //  WText
      _jspText.doStartTag();
      // End WText
      {
        return ((WComponentTag)_jspText).doEndTag();
      }
    } 
    finally
    {
      if (_jspText != null)
      {
        _jspText.release();
        _jspReleaseTag(_jspText);
      }
    }
  }
//-------------------------------------------  
  public static int _jspWfCombobox2 (String id, String cssclass, Object parent, PageContext pageContext) throws JspException
  {
    WComboBoxTag _jspCombobox = (WComboBoxTag)_jspGetTag(WComboBoxTag.class, pageContext, parent);
    ((WComponentTag)_jspCombobox).setId(id);    
    ((WComponentTag)_jspCombobox).setCssclass(cssclass);    
    try 
    {
      //  WComboBox
      _jspCombobox.doStartTag();
      // End WComboBox
      {
        return _jspCombobox.doEndTag();
      }
    } 
    finally
    {
      if (_jspCombobox != null)
      {
        ((WInputTag)_jspCombobox).release();
        _jspReleaseTag(_jspCombobox);
      }
    }
  }
//-------------------------------------------  
  public static int _jspWflwButton3 (String id, Object parent, PageContext pageContext) throws JspException
  {
    LWButtonTag _jspButton = (LWButtonTag)_jspGetTag(LWButtonTag.class, pageContext, parent);
    ((WComponentTag)_jspButton).setId(id);    
    try 
    {
      //  WLabel
      ((WLabelTag)_jspButton).doStartTag();
      // End WLabel
      {
        return ((WLabelTag)_jspButton).doEndTag();
      }
    } 
    finally
    {
      if (_jspButton != null)
      {
        _jspButton.release();
        _jspReleaseTag(_jspButton);
      }
    }
  }
//-------------------------------------------  
  public static int _jspWfText4 (String id, String cssclass, String maxlength, Object parent, PageContext pageContext) throws JspException
  {
    WTextFieldTag _jspText = (WTextFieldTag)_jspGetTag(WTextFieldTag.class, pageContext, parent);
    ((WComponentTag)_jspText).setId(id);    
    ((WComponentTag)_jspText).setCssclass(cssclass);    
    _jspText.setMaxlength(maxlength);    
    try 
    {
      //  WText
      _jspText.doStartTag();
      // End WText
      {
        return ((WComponentTag)_jspText).doEndTag();
      }
    } 
    finally
    {
      if (_jspText != null)
      {
        _jspText.release();
        _jspReleaseTag(_jspText);
      }
    }
  }
//-------------------------------------------  
  public void _jspService (HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException
  {
    // Declare standard JSP implicit objects and such.
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;
    
    try
    {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=UTF-8");
      pageContext = _jspxFactory.getPageContext(this, request, response, "", true, JspWriter.DEFAULT_BUFFER, true);
      
      out = pageContext.getOut();
      JspMagicWriter _jspWriter = (JspMagicWriter)out;
      
      /* End of initialization. */
      
      /** Start of the jsp page output. **/
  _jspDecode(0, 2, _jspWriter);
  _jspDecode(2, 4, _jspWriter);
  _jspDecode(4, 10, _jspWriter);
out.print(LtrRtl.getDirection());  _jspDecode(10, 12, _jspWriter);
// Def start
      WBodyTag _jspxWfBody_0 = null;
      
      
      _jspxWfBody_0 = (WBodyTag)_jspGetTag(WBodyTag.class, pageContext, null);
      
      try 
      {
        int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
        
        if (_jspxEvalWfBody_0 != Tag.SKIP_BODY)
        {
          if (_jspxEvalWfBody_0 == Tag.EVAL_BODY_INCLUDE)
          {
            do
            {
  
              _jspDecode(12, 14, _jspWriter);
              ;
              LWFormTag _jspxWflwForm_1 = null;
              
              
              _jspxWflwForm_1 = (LWFormTag)_jspGetTag(LWFormTag.class, pageContext, _jspxWfBody_0);
              ((WComponentTag)_jspxWflwForm_1).setId("38099");
              
              try 
              {
                int _jspxEvalWflwForm_1 = ((WFormTag)_jspxWflwForm_1).doStartTag();
                
                if (_jspxEvalWflwForm_1 != Tag.SKIP_BODY)
                {
                  if (_jspxEvalWflwForm_1 == Tag.EVAL_BODY_INCLUDE)
                  {
                    do
                    {
  
                      _jspDecode(14, 20, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$pin_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(20, 26, _jspWriter);
                      ;
                      if (_jspWfText1 ("38001", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(26, 32, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$pin_silent_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(32, 38, _jspWriter);
                      ;
                      if (_jspWfText1 ("38002", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(38, 44, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$ringtone_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(44, 50, _jspWriter);
                      ;
                      if (_jspWfCombobox2 ("38003", "select", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(50, 56, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$ring_duration_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(56, 62, _jspWriter);
                      ;
                      if (_jspWfText1 ("38004", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(62, 68, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$mon_time_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(68, 74, _jspWriter);
                      ;
                      if (_jspWfText1 ("38006", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(74, 80, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$delay_arm_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(80, 86, _jspWriter);
                      ;
                      if (_jspWfText1 ("38007", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(86, 92, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$delay_alarm_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(92, 98, _jspWriter);
                      ;
                      if (_jspWfText1 ("38008", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(98, 104, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$time_ext_signal_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(104, 110, _jspWriter);
                      ;
                      if (_jspWfText1 ("38009", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(110, 116, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$user_level_acu_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(116, 122, _jspWriter);
                      ;
                      if (_jspWfCombobox2 ("38016", "select", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(122, 128, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$input_list_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(128, 136, _jspWriter);
                      ;
                      if (_jspWfCombobox2 ("38010", "select", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(136, 146, _jspWriter);
                      ;
                      if (_jspWflwButton3 ("38095", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(146, 158, _jspWriter);
                      ;
                      if (_jspWflwButton3 ("38096", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(158, 164, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$in_dsc_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(164, 170, _jspWriter);
                      ;
                      if (_jspWfText1 ("38011", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(170, 176, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$in_txt_on_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(176, 182, _jspWriter);
                      ;
                      if (_jspWfText1 ("38012", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(182, 188, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$in_txt_fail_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(188, 194, _jspWriter);
                      ;
                      if (_jspWfText1 ("38013", "text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(194, 200, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$in_txt_release_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(200, 206, _jspWriter);
                      ;
                      if (_jspWfText4 ("38014", "text", "14", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(206, 212, _jspWriter);
                      ;
                      if (_jspWfLabel0 ("alarmcu", "$in_txt_failure_label", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(212, 218, _jspWriter);
                      ;
                      if (_jspWfText4 ("38015", "text", "14", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(218, 242, _jspWriter);
                      ;
                      if (_jspWflwButton3 ("38097", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(242, 248, _jspWriter);
                      ;
                      if (_jspWflwButton3 ("38098", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;  
                      _jspDecode(248, 250, _jspWriter);
;
                    } while (((TagSupport)_jspxWflwForm_1).doAfterBody() == TagSupport.EVAL_BODY_AGAIN);
                  }
                }
                if (((WFormTag)_jspxWflwForm_1).doEndTag() == Tag.SKIP_PAGE) return;
              } 
              finally
              {
                if (_jspxWflwForm_1 != null)
                {
                  _jspxWflwForm_1.release();
                  _jspReleaseTag(_jspxWflwForm_1);
                }
              }
;
              _jspDecode(250, 252, _jspWriter);
              ;
            } while (((TagSupport)_jspxWfBody_0).doAfterBody() == TagSupport.EVAL_BODY_AGAIN);
          }
        }
        if (_jspxWfBody_0.doEndTag() == Tag.SKIP_PAGE) return;
      } 
      finally
      {
        if (_jspxWfBody_0 != null)
        {
          _jspxWfBody_0.release();
          _jspReleaseTag(_jspxWfBody_0);
        }
      }
// Def end
_jspDecode(252, 254, _jspWriter);
;
      
      /** End of the jsp page output. **/
    } 
    catch (Exception ex)
    {
      /* Clean the buffer if some data is flushed. */
      if (out != null && out.getBufferSize() != 0) out.clearBuffer();
      if (pageContext != null) {
        /* Handle the exception. */
        pageContext.handlePageException(ex);
      } else {
        throw new ServletException(ex);
      }
    }
    catch (Throwable th)
    {
      throw new ServletException(th);
    }
    finally
    {
      if (out != null) out.flush();
      if (_jspxFactory != null && pageContext != null)
      {
        _jspxFactory.releasePageContext(pageContext);
      }
    }
  }
}
