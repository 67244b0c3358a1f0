/*
 * Renders an HTML page holding one form of labels, checkboxes, text fields, combo boxes and
 * buttons, where blocks passed to _jspDecode by consecutive index ranges alternate with calls to
 * tag handlers. _jspService gets a PageContext from the default JspFactory, writes the leading
 * ranges and the LtrRtl direction, then nests an LWFormTag inside a WBodyTag. In the form body it
 * calls the five static helpers in a fixed order. Each helper takes a pooled tag from _jspGetTag,
 * sets its attributes, runs doStartTag and then doEndTag, and hands the tag back in a finally
 * block. A SKIP_PAGE result ends rendering early; exceptions go to the page context's error
 * handling, and the writer is flushed and the context released in the outer finally.
 */
package com.zennotec.cp.impl.app.web.mplayer.jsp;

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
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Each helper is static and takes its parent tag and PageContext as arguments, so it shares no
 * state with the page instance; pooling of tags goes through the base class's _jspGetTag and
 * _jspReleaseTag.
 */
public class Mplayer extends JspBestPerformanceBase {
  
  public Mplayer() {
    // The constructor runs before any request is served, so the resource name is set before the
    // first _jspDecode call in _jspService.
    _jspSetResourceName("Mplayer.res");
  }
  
  public static int _jspWfLabel0( String restype, String text, Object parent, PageContext pageContext) throws JspException {
    // The tag's body is never evaluated: doStartTag's result is overwritten by doEndTag's. Only
    // the end result reaches the caller, which compares it against 5.
    WLabelTag tag = (WLabelTag) _jspGetTag( WLabelTag.class, pageContext, parent );
    tag.setRestype( restype );
    tag.setText( text );
    try {
      int result_tag = tag.doStartTag();
      
      result_tag = tag.doEndTag();
      return result_tag;
      
    } finally {
      // release() clears the handler's attributes before it goes back to the pool. It runs in
      // finally, so a tag whose doStartTag or doEndTag throws is still returned.
      if ( tag != null ) {
        tag.release();
        _jspReleaseTag( tag );
      }
    }
  }
  
  /**
   * Same start/end/release sequence as the label helper. The page always passes an empty text and
   * the cssclass "radio", so only the id changes between checkboxes.
   */
  public static int _jspWfCheckbox1( String id, String text, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WCheckBoxTag tag = (WCheckBoxTag) _jspGetTag( WCheckBoxTag.class, pageContext, parent );
    tag.setId( id );
    tag.setText( text );
    tag.setCssclass( cssclass );
    try {
      int result_tag = tag.doStartTag();
      
      result_tag = tag.doEndTag();
      return result_tag;
      
    } finally {
      if ( tag != null ) {
        tag.release();
        _jspReleaseTag( tag );
      }
    }
  }
  
  /**
   * Same sequence as the other helpers, with only an id and a CSS class. All four text fields on
   * the page pass the class "text".
   */
  public static int _jspWfText2( String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WTextFieldTag tag = (WTextFieldTag) _jspGetTag( WTextFieldTag.class, pageContext, parent );
    tag.setId( id );
    tag.setCssclass( cssclass );
    try {
      int result_tag = tag.doStartTag();
      
      result_tag = tag.doEndTag();
      return result_tag;
      
    } finally {
      if ( tag != null ) {
        tag.release();
        _jspReleaseTag( tag );
      }
    }
  }
  
  /**
   * Same sequence as the other helpers. The page passes the class "select" for each of its four
   * combo boxes, each with its own id.
   */
  public static int _jspWfCombobox3( String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WComboBoxTag tag = (WComboBoxTag) _jspGetTag( WComboBoxTag.class, pageContext, parent );
    tag.setId( id );
    tag.setCssclass( cssclass );
    try {
      int result_tag = tag.doStartTag();
      
      result_tag = tag.doEndTag();
      return result_tag;
      
    } finally {
      if ( tag != null ) {
        tag.release();
        _jspReleaseTag( tag );
      }
    }
  }
  
  /**
   * Buttons take only an id. The four on the page use 48020, 48021, 48097 and 48098.
   */
  public static int _jspWflwButton4( String id, Object parent, PageContext pageContext) throws JspException {
    LWButtonTag tag = (LWButtonTag) _jspGetTag( LWButtonTag.class, pageContext, parent );
    tag.setId( id );
    try {
      int result_tag = tag.doStartTag();
      
      result_tag = tag.doEndTag();
      return result_tag;
      
    } finally {
      if ( tag != null ) {
        tag.release();
        _jspReleaseTag( tag );
      }
    }
  }
  
  /**
   * Writes the index ranges 0–192 with no gaps and in ascending order, each starting where the
   * previous one ended. Adding output between two widgets means splitting a range at that point
   * rather than shifting the others.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    JspFactory factory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;
    
    try {
      factory = JspFactory.getDefaultFactory();
      
      // Set before the page context and its writer exist, because a servlet response ignores a
      // charset given after its writer has been obtained.
      response.setContentType("text/html;charset=UTF-8");
      // Arguments: no error page URL, a session is required, -1 is JspWriter.DEFAULT_BUFFER, and
      // autoflush is on.
      pageContext = factory.getPageContext( this, request, response, "", true, -1, true ); 
      out = pageContext.getOut();
      
      // The cast assumes the factory's writer is a JspMagicWriter. If it is not, the
      // ClassCastException falls into the Exception handler below.
      JspMagicWriter __jspWriter = ( JspMagicWriter )out;
      
      _jspDecode(0, 2, __jspWriter);
      _jspDecode(2, 4, __jspWriter);
      _jspDecode(4, 10, __jspWriter);
      // The text direction from LtrRtl is printed between ranges 4–10 and 10–12.
      out.print(LtrRtl.getDirection());
      _jspDecode(10, 12, __jspWriter);
      
      {
        // s1WBodyTag0 stays null and is passed as the parent, so the body tag is the outermost
        // handler.
        WBodyTag s1WBodyTag, s1WBodyTag0 = null;
        
        s1WBodyTag = ( WBodyTag ) _jspGetTag( WBodyTag.class, pageContext, s1WBodyTag0 );
        
        try {
          int result_s1WBodyTag = s1WBodyTag.doStartTag();
          
          // The body is written only on EVAL_BODY_INCLUDE. The do/while repeats the whole form for
          // as long as doAfterBody asks for EVAL_BODY_AGAIN.
          if ( result_s1WBodyTag == Tag.EVAL_BODY_INCLUDE ) {
            do {
              _jspDecode(12, 14, __jspWriter);
              
              LWFormTag s2WFormTag;
              
              // A fresh form tag, with the body tag as its parent, is fetched on every body
              // iteration. It is released in the inner finally before the next pass.
              s2WFormTag = ( LWFormTag ) _jspGetTag( LWFormTag.class, pageContext, s1WBodyTag );
              
              s2WFormTag.setId( "48099" );
              
              try {
                int result_s2WFormTag = s2WFormTag.doStartTag();
                
                // Every widget helper below gets s2WFormTag as its parent, so the controls are
                // nested under this form.
                if ( result_s2WFormTag == Tag.EVAL_BODY_INCLUDE ) {
                  do {
                    _jspDecode(14, 20, __jspWriter);
                    
                    // a helper result of 5 (Tag.SKIP_PAGE) ends the page
                    if ( Mplayer._jspWfLabel0( "mplayer", "$reconnect_intvl_checkbox", s2WFormTag, pageContext) == 5 ) {
                      // An early return still runs both nested finally blocks, releasing the form
                      // and body tags, and then the outer finally, which flushes and releases the
                      // page context.
                      return;
                    }
                    _jspDecode(20, 26, __jspWriter);
                    
                    if ( Mplayer._jspWfCheckbox1( "48001", "", "radio", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(26, 32, __jspWriter);
                    
                    if ( Mplayer._jspWfLabel0( "mplayer", "$reconnect_intvl", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(32, 34, __jspWriter);
                    
                    if ( Mplayer._jspWfText2( "48002", "text", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(34, 40, __jspWriter);
                    
                    if ( Mplayer._jspWfLabel0( "mplayer", "$user_level_label", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(40, 42, __jspWriter);
                    
                    if ( Mplayer._jspWfCombobox3( "48003", "select", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(42, 46, __jspWriter);
                    
                    if ( Mplayer._jspWfLabel0( "mplayer", "$show_favorites_label", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(46, 52, __jspWriter);
                    
                    if ( Mplayer._jspWfCheckbox1( "48077", "", "radio", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(52, 58, __jspWriter);
                    
                    if ( Mplayer._jspWfLabel0( "mplayer", "$favorites_list_label", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(58, 60, __jspWriter);
                    
                    if ( Mplayer._jspWfCombobox3( "48004", "select", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(60, 70, __jspWriter);
                    
                    // Range 60–70 comes before this button and 70–82 between the two buttons.
                    if ( Mplayer._jspWflwButton4( "48020", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(70, 82, __jspWriter);
                    
                    if ( Mplayer._jspWflwButton4( "48021", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(82, 88, __jspWriter);
                    
                    if ( Mplayer._jspWfLabel0( "mplayer", "$share_name_label", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(88, 90, __jspWriter);
                    
                    if ( Mplayer._jspWfCombobox3( "48022", "select", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(90, 96, __jspWriter);
                    
                    if ( Mplayer._jspWfLabel0( "mplayer", "$share_path_label", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(96, 98, __jspWriter);
                    
                    if ( Mplayer._jspWfText2( "48023", "text", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(98, 106, __jspWriter);
                    
                    if ( Mplayer._jspWfLabel0( "mplayer", "$show_radio_label", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(106, 112, __jspWriter);
                    
                    if ( Mplayer._jspWfCheckbox1( "48078", "", "radio", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(112, 118, __jspWriter);
                    
                    if ( Mplayer._jspWfLabel0( "mplayer", "$radio_station_list_label", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(118, 120, __jspWriter);
                    
                    if ( Mplayer._jspWfCombobox3( "48040", "select", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(120, 126, __jspWriter);
                    
                    if ( Mplayer._jspWfLabel0( "mplayer", "$radio_station_name", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(126, 128, __jspWriter);
                    
                    if ( Mplayer._jspWfText2( "48055", "text", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(128, 134, __jspWriter);
                    
                    if ( Mplayer._jspWfLabel0( "mplayer", "$show_tv_label", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(134, 140, __jspWriter);
                    
                    if ( Mplayer._jspWfCheckbox1( "48079", "", "radio", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(140, 146, __jspWriter);
                    
                    if ( Mplayer._jspWfLabel0( "mplayer", "$tv_station_list_label", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(146, 148, __jspWriter);
                    
                    if ( Mplayer._jspWfCombobox3( "48060", "select", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(148, 154, __jspWriter);
                    
                    if ( Mplayer._jspWfLabel0( "mplayer", "$tv_station_name", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(154, 156, __jspWriter);
                    
                    if ( Mplayer._jspWfText2( "48075", "text", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    // Range 156–180 is the largest block written between two widgets.
                    _jspDecode(156, 180, __jspWriter);
                    
                    if ( Mplayer._jspWflwButton4( "48097", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(180, 186, __jspWriter);
                    
                    if ( Mplayer._jspWflwButton4( "48098", s2WFormTag, pageContext) == 5 ) {
                      return;
                    }
                    _jspDecode(186, 188, __jspWriter);
                    
                    // On EVAL_BODY_AGAIN the form body is written again, from range 14–20 through
                    // 186–188.
                    result_s2WFormTag = s2WFormTag.doAfterBody();
                  } while ( result_s2WFormTag == IterationTag.EVAL_BODY_AGAIN );
                }
                
                // doEndTag runs even when doStartTag skipped the body. Its SKIP_PAGE result ends
                // the page before range 188–190 is written.
                result_s2WFormTag = s2WFormTag.doEndTag();
                
                if ( result_s2WFormTag == Tag.SKIP_PAGE ) {
                  return;
                }
                
              } finally {
                if ( s2WFormTag != null ) {
                  s2WFormTag.release();
                  _jspReleaseTag( s2WFormTag );
                }
              }
              // Written after the form tag has been released, still inside the body tag's loop.
              _jspDecode(188, 190, __jspWriter);
              
              result_s1WBodyTag = s1WBodyTag.doAfterBody();
            } while ( result_s1WBodyTag == IterationTag.EVAL_BODY_AGAIN );
          }
          
          // As with the form, a SKIP_PAGE result here stops range 190–192 from being written.
          result_s1WBodyTag = s1WBodyTag.doEndTag();
          
          if ( result_s1WBodyTag == Tag.SKIP_PAGE ) {
            return;
          }
          
        } finally {
          if ( s1WBodyTag != null ) {
            s1WBodyTag.release();
            _jspReleaseTag( s1WBodyTag );
          }
        }
      }
      // The closing range runs only if neither tag nor any helper asked to skip the rest of the
      // page.
      _jspDecode(190, 192, __jspWriter);
      
    } catch ( Exception ex ) {
      // Clears partly written output from the buffer so that error handling does not append to
      // half a page. An unbuffered writer (size 0) has nothing to clear.
      if ( out != null && out.getBufferSize() != 0) {
        out.clearBuffer();
      }
      
      if ( pageContext != null ) {
        // Hands the exception to the page context's error handling, which uses the error page
        // setting given to getPageContext.
        pageContext.handlePageException( ex );
      } else {
        // Reached only when getPageContext itself failed, so there is no context to handle the
        // error.
        throw new ServletException( ex );
      }
    } catch ( Throwable th ) {
      // Throwables that are not Exceptions are wrapped without clearing the buffer.
      throw new ServletException( th );
    }
    finally {
      if ( out != null ) {
        // Flushes whatever was written, including after an early return or a handled error.
        out.flush();
      }
      
      if ( factory != null && pageContext != null ) {
        // Needs both the factory and the context; if getPageContext failed, pageContext is null
        // and nothing is released.
        factory.releasePageContext( pageContext );
      }
    }
  }
}
