/*
 * Undoable change of a note stored as a property of an IObject, run through DoManager. Each
 * operation keeps the object, the old and new note values and an optional general note number that
 * selects the property key. execute and redo write the new value, and undo restores the old one.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

class NoteChangeOperation extends AbstractOperation implements IDoManagerOperation {

  private IObject data;
  private Object oldMsg;
  private Object newMsg;

  /**
   * -1 means the note belongs to the object itself; a value of 0 or more picks a numbered general
   * note, so 2 writes the key "my notes constant2".
   */
  private int generalNoteID;
  
  public NoteChangeOperation(String label, IObject data, Object oldMsg, Object newMsg) {
    this(label, data, oldMsg, newMsg, -1);
  }
  
  public NoteChangeOperation(String label, IObject data, Object oldMsg, Object newMsg, int generalNoteID) {
    super(label);
    // The operation is tagged with DoManager's default undo context before any state is stored.
    this.addContext(DoManager.getDefaultContext());
    this.data = data;
    this.oldMsg = oldMsg;
    this.newMsg = newMsg;
    
    this.generalNoteID = generalNoteID;
  }
  
  public IStatus execute(IProgressMonitor monitor, IAdaptable info)
     throws ExecutionException {

    // Only execute writes without firing a NOTE_EDITED_EVENT; the delete button in SingleNote
    // fires that event itself after executing.
    if(generalNoteID > -1) {
      data.setIppProperty("my notes constant" + generalNoteID, newMsg) ;    
    } else {
      data.setIppProperty("my notes constant", newMsg) ;
    }

    return Status.OK_STATUS;
  }

  public IStatus redo(IProgressMonitor monitor, IAdaptable info)
      throws ExecutionException {
    if(generalNoteID > -1) {
      data.setIppProperty("my notes constant" + generalNoteID, newMsg) ;    
    } else {
      data.setIppProperty("my notes constant", newMsg) ;
    }
    // Redo and undo notify listeners through the MetaDataManager start and end pair, passing the
    // value just written.
    MetaDataEvent evt = new MetaDataEvent(MetaDataEvent.Type.NOTE_EDITED_EVENT, data, newMsg);
    MetaDataManager.startPropertyUpdate(evt);
    MetaDataManager.endPropertyUpdate();
    return Status.OK_STATUS;
  }

  public IStatus undo(IProgressMonitor monitor, IAdaptable info)
      throws ExecutionException {
    if(generalNoteID > -1) {
      data.setIppProperty("my notes constant" + generalNoteID, oldMsg) ;    
    } else {
      data.setIppProperty("my notes constant", oldMsg) ;
    }
    MetaDataEvent evt = new MetaDataEvent(MetaDataEvent.Type.NOTE_EDITED_EVENT, data, oldMsg);
    MetaDataManager.startPropertyUpdate(evt);
    MetaDataManager.endPropertyUpdate();
    return Status.OK_STATUS;
  }

  /**
   * Both methods return null, so the operation reports no changed or removed IObject.
   */
  public IObject getChangedIObject() {
    return null;
  }

  public List<IObject> getRemovedIObjects() {
    return null;
  }

  public String toString () {
    // Produces for example "[subtype][a/b][set ipp propery][MY_NOTES]", with the object's path
    // joined by '/'.
    return new StringBuilder().append("[").append(data.getSubType()).append("][")
                      .append(ObjectUtil.getPath(data, '/')).append("][")
                      .append("set ipp propery").append("][")
                      .append("MY_NOTES").append("]")
                      .toString(); 
  }
}
