/*
 * Opens context help in a HelpArea when a selection changes which kind of editor is active.
 * widgetSelected takes the IObject carried by the event, asks EditorChanger for the active editor
 * object and compares it with the one kept in oldEditObject through isEditorChanged.
 * openContextHelp then maps that object's type to a help topic. The fields keep their values
 * between events, so each decision depends on earlier selections.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public class HelpSelectionListener implements SelectionListener {
  
  HelpArea help ;
  
  IObject lastSelectedObject ;
  
  String oldEditor = null ;
  
  IObject oldEditObject ;
  
  public HelpSelectionListener(HelpArea help) {
    super() ;
    this.help = help ;
  }

  public void widgetDefaultSelected(SelectionEvent e) {
  }

  public void widgetSelected(SelectionEvent e) {
    Object dataObj = e.data ;
    if(dataObj instanceof IObject) {
      IObject iobject = (IObject)dataObj ;
      // The first IObject selection is only remembered; no help opens until a later selection
      // reaches the else branch.
      if(lastSelectedObject == null) {
        lastSelectedObject = iobject ;
      } else {
        if(!lastSelectedObject.equals(iobject)) {
          lastSelectedObject = iobject ;
        }
      
        IObject activeObject = EditorChanger.getActiveEditorObject() ;
      
        // While no editor object has been recorded yet, this branch opens help and records the
        // active editor object.
        if(oldEditObject==null) {
          openContextHelp(activeObject) ;
          oldEditObject = activeObject ;
        } else if(isEditorChanged(oldEditObject,activeObject)) {
          openContextHelp(activeObject) ;
          oldEditObject = activeObject ;
        }
      }
    } 
   }
   
   // true when the kind of editor (panel / welcome screen / other) differs
   private boolean isEditorChanged(IObject old, IObject active) {
     if(active!=null && old== null || active == null && old != null)
       return true ;
     if(active==null || old == null)
       return false ;
     if(active instanceof IPanel && !(old instanceof IPanel) ||
         old instanceof IPanel && !(active instanceof IPanel) )
       return true ;

     // From here both objects are non-null and on the same side of the panel test; unless both are
     // screens, as with a screen against an application, they count as unchanged.
     if(!(active instanceof IScreen) || !(old instanceof IScreen) )
       return false ;
     
     boolean activeWelcome = active.getSubType().equals(IScreen.Types.WELCOME_SCREEN.toString()) ;
     boolean oldWelcome = old.getSubType().equals(IScreen.Types.WELCOME_SCREEN.toString()) ;
     if(activeWelcome && ! oldWelcome || !activeWelcome && oldWelcome)
       return true ;
     return false ;
   }
   
   protected void openContextHelp(IObject editorObject) {
     // The checks run in this order, so an object that matches none of these types opens no help.
     if(editorObject instanceof IPanel) {
       help.openHelp("context.nav") ;
     } else if(editorObject instanceof IScreen) {
       if(editorObject.getSubType().equals(IScreen.Types.WELCOME_SCREEN.toString())) {
         help.openHelp("context.scr_scr_wecomescr") ;
       } else {
         help.openHelp("context.scr_ctrlscr") ;
       }
     } else if(editorObject instanceof IApplication) {
       help.openHelp("context.scr_appscr") ;
     } else if(editorObject instanceof Project) {
       help.openHelp("context.panel") ;
     }
   }
}
