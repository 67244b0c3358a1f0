/*
 * One note in the notes list: an underlined title with a delete button beside it and a preview of
 * the note text below, in a two-column grid. Clicking the title opens the editor that holds the
 * note's object and sends a NOTE_OPEN_EVENT. The delete button clears the note through an undoable
 * NoteChangeOperation and sends a NOTE_EDITED_EVENT. ID -1 marks a note attached to an object,
 * while 0 or more marks a numbered general note stored on the active project.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.help.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class SingleNote extends Composite implements MouseListener, SelectionListener {

  private Label editNoteText;
  private String note;
  private IObject data;
  private Button delete;
  private int ID;
  private Cursor cursor;
  
  public SingleNote(Composite parent, IObject data, String note) {
      this(parent, data, note, -1);
  }


  public SingleNote(Composite parent, IObject data, String note, int ID) {
    super(parent, SWT.NONE);
    this.data = data;
    this.note = note;
    this.ID = ID;
    
    // The cursor is an SWT resource owned by this widget, so dispose below frees it.
    cursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);

    GridLayout layout = new GridLayout();
    
    layout = new GridLayout();
    layout.marginBottom = 0;
    layout.marginTop = 0;
    layout.marginLeft = 0;
    layout.marginRight = 0;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.numColumns = 2;
    setLayout(layout);
    GridData gd = new GridData (GridData.FILL_BOTH);
    gd.grabExcessHorizontalSpace = true;
    gd.heightHint = 74;
    setLayoutData(gd);
    
    StyledText title = new StyledText(this, SWT.NONE);
    title.setEditable(false);
    title.getCaret().setVisible(false);
    // General notes, owned by no object or by the project, are titled with the localized label and
    // their number, such as the label plus " 3"; other notes show the object's name.
    if (data == null || data instanceof Project)
      title.setText (Messages.getString("my.notes.generalnote") + " " + ID);
    else
      title.setText(data.getName());
    StyleRange style1 = new StyleRange();
    style1.start = 0;
    style1.length = title.getText().length();
    style1.underline = true;
    title.setStyleRange(style1);

    title.setForeground(ColorHolder.headerProjectDialogColor);
    title.setFont(FontsHolder.ARIAL_11_BOLD);
    gd = new GridData ();
    gd.grabExcessHorizontalSpace = true;
    gd.heightHint = 20;
    title.setLayoutData (gd);
    title.addMouseListener(this);
    title.setCursor(cursor);
    
    delete = new Button(this, SWT.NONE);
    gd = new GridData();
    gd.heightHint = 20;
    gd.widthHint = 20;
    gd.horizontalSpan = 1;
    delete.setLayoutData(gd);
    delete.setImage(ResourceManager.getImage("IP_TB_delete_def.png", null));
    delete.addSelectionListener (this);
    
    
    editNoteText = new Label(this, SWT.NONE);
    // show at most the first three lines of the note
    String[] textInLines = note.split("\n");
    // split drops trailing empty strings, so "a\nb\nc\n" gives three lines and is shown whole.
    if (textInLines.length > 3) {
      // Finds the third newline by chaining indexOf; for "a\nb\nc\nd" the newlines sit at 1, 3 and
      // 5, so the preview is "a\nb\nc" followed by "...".
      int thirdLine = note.indexOf("\n", note.indexOf("\n", note.indexOf("\n") + 1) + 1);
      editNoteText.setText(note.substring(0, thirdLine) + "...");
    }
    else
      editNoteText.setText(note);
    gd = new GridData (GridData.FILL_HORIZONTAL);
    gd.heightHint = 44;
    gd.horizontalSpan = 2;
    editNoteText.setLayoutData(gd);
  }

  public void mouseDoubleClick(MouseEvent e) {
  }

  public void mouseDown(MouseEvent e) {
    try {
      // Notes owned by the project or by nothing open no editor, but they still fire the open
      // event below.
      if(data != null && !(data instanceof Project)){
        if(data instanceof IPanel){
          EditorChanger.setActiveEditor("panels.editor", data.getParent());
        } else if(data instanceof IScreen || data instanceof IApplication || data instanceof IContainer) {
          // Walks up to the nearest IPanel ancestor; if there is none, the navigation editor is
          // asked to open with null.
          IObject panel = data.getParent();
          while (panel != null && !(panel instanceof IPanel))
            panel = panel.getParent();
          EditorChanger.setActiveEditor("navigation.editor", panel);
        } else {
          // Any other object opens its parent in the page editor, after the parent is marked with
          // the "mynotes" property.
          data.getParent().setIppProperty("mynotes", "mynotes");
          EditorChanger.setActiveEditor("page.editor", data.getParent());
        }
      }

      MetaDataEvent evt = null;
      // The event carries the note number only for general notes.
      if (ID > -1)
        evt = new MetaDataEvent(MetaDataEvent.Type.NOTE_OPEN_EVENT, data, note, ID);
      else
        evt = new MetaDataEvent(MetaDataEvent.Type.NOTE_OPEN_EVENT, data, note);
      MetaDataManager.startPropertyUpdate(evt);
      MetaDataManager.endPropertyUpdate();
    } catch (RuntimeException e1) {
      Activator.log(IStatus.ERROR, "mouseDown() "+e, e1);
    }
  }

  public void mouseUp(MouseEvent e) {
  }

  public void widgetDefaultSelected(SelectionEvent e) {
  }

  public void widgetSelected(SelectionEvent e) {
    if (e.widget == delete) {
      // The old value is read before the operation runs so undo can restore it, and the new value
      // "" clears the note. Object notes use the plain key on data, and general notes use the
      // numbered key on the active project.
      if (ID == -1) {
        DoManager.getInstance().execute(new NoteChangeOperation(Messages.getString("my.notes.notechanged"), 
                                                                data, data.getIppProperty("my notes constant"),""));
      } else {
        DoManager.getInstance().execute(new NoteChangeOperation(Messages.getString("my.notes.notechanged"),
                                                                Project.getActiveProject(), 
                                                                Project.getActiveProject().getIppProperty("my notes constant" + ID), "", 
                                                                ID));
      }
      // Fired after execute, because NoteChangeOperation.execute sends no event itself.
      MetaDataEvent evt = new MetaDataEvent(MetaDataEvent.Type.NOTE_EDITED_EVENT, data, "");
      MetaDataManager.startPropertyUpdate(evt);
      MetaDataManager.endPropertyUpdate();
    }
  }
  
  public void dispose() {
    super.dispose();
    
    if (cursor != null) {
      cursor.dispose();
      cursor = null;
    }
  }
}
