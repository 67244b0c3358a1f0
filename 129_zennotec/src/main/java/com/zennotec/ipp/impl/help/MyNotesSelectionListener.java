/*
 * Keeps the insert, edit and delete note actions in step with the selected object and refreshes
 * the notes view. When an IObject selection arrives, the object's note property decides which
 * actions are enabled. MyNotesComposite then lays out the notes of the active editor.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IDeleteNoteAction;
import com.zennotec.ipp.core.actions.IEditNoteAction;
import com.zennotec.ipp.core.actions.IInsertNoteAction;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.objects.IObject;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public class MyNotesSelectionListener implements SelectionListener {
  
  private MyNotesComposite myNotes;
  
  IObject lastSelectedObject ;
  
  String oldEditor = null ;
  
  IObject oldEditObject ;
  
  public MyNotesSelectionListener(MyNotesComposite myNotes) {
    super() ;
    this.myNotes = myNotes ;
  }

  public void widgetDefaultSelected(SelectionEvent e) {
  }

  public void widgetSelected(SelectionEvent e) {
	Object dataObj = e.data ;
	if(dataObj instanceof IObject) {
	  IObject iobject = (IObject)dataObj ;
	  // A note counts as present only when the property is non-null and not empty and the editor
	  // selection holds at least one item; any other case takes the else branch.
	  if(iobject.getIppProperty("my notes constant")!=null &&
	    !iobject.getIppProperty("my notes constant").equals("") &&
	    EditorChanger.getCurrentSelection().size()>0) {
  	     // Only the insert action's type is checked; the edit and delete actions are cast
  	     // directly, so they must also be Action instances or the cast throws.
  	     if(ActionRegistry.getCurrentAction(IInsertNoteAction.class) instanceof Action) {
  	       ((Action)ActionRegistry.getCurrentAction(IInsertNoteAction.class)).setEnabled(false) ;
  	       ((Action)ActionRegistry.getCurrentAction(IEditNoteAction.class)).setEnabled(true) ;
  	       ((Action)ActionRegistry.getCurrentAction(IDeleteNoteAction.class)).setEnabled(true) ;
  	       ActionRegistry.updateEditActions() ;
  	     }
	  } else {
	    if(ActionRegistry.getCurrentAction(IInsertNoteAction.class) instanceof Action) {
            ((Action)ActionRegistry.getCurrentAction(IInsertNoteAction.class)).setEnabled(true) ;
            ((Action)ActionRegistry.getCurrentAction(IEditNoteAction.class)).setEnabled(false) ;
            ((Action)ActionRegistry.getCurrentAction(IDeleteNoteAction.class)).setEnabled(false) ;
            ActionRegistry.updateEditActions() ;
          }
	  }	
      if(ActionRegistry.getCurrentAction(IInsertNoteAction.class) instanceof Action) { 
      }
	  if(iobject != null) {
	    // Runs for every IObject selection, after the actions have been set.
	    myNotes.layoutNotes(EditorChanger.getActiveEditor());
	  }
	}
  }
}
