/*
 * Shows the notes that users attach to project objects, each stored as an IPP property under the
 * MY_NOTES key, split into three sections: notes for what the active editor shows, notes for all
 * other objects, and project-level general notes stored under MY_NOTES followed by a number.
 * layoutNotes rebuilds all three sections from the project tree for a given editor ID. It runs
 * from the constructor, again whenever a NOTE_EDITED_EVENT arrives through MetaDataListener, and
 * after a delete-all. The toolbar buttons handled in widgetSelected create a general note, print,
 * or clear every note as one gathered undoable operation. The static GENERAL_NOTES_ID counter is
 * shared between the constructor and the create button.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.GeneralView;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IPrintAllAction;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.help.Messages;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * MyNotes view.
 */
public class MyNotesComposite extends DefaultExpandComposite implements MetaDataListener, SelectionListener {
	/**
	 * The three section composites are built in init and are emptied and refilled by layoutNotes,
	 * which gives each one a header label as its first child.
	 */
	private Composite					currentView;										// Notes from the current element view
	private Composite					remainingObjects;									// Notes from remaining objects
	private Composite					general;											// Notes not related to an object (project)

	private ScrolledComposite			scrolled;											// Composite including all notes

	/**
	 * Registered with the editors composite in the constructor so that it can follow selection in
	 * the editor.
	 */
	private MyNotesSelectionListener	selListener;

	/**
	 * The scrolled composite does not resize this content by itself, so init and layoutNotes set
	 * its size to the computed preferred size after every rebuild.
	 */
	private Composite					content;											// Composite that fills up the scrolled field
	/**
	 * Property key under which each object keeps its note text; general notes append a number to
	 * it, e.g. "my notes constant" + 3 gives "my notes constant3".
	 */
	public final static String			MY_NOTES					= "my notes constant"; //$NON-NLS-1$
	/**
	 * Static, so every instance shares it; the constructor resets and recounts it, and the create
	 * button pre-increments it to number the next general note.
	 */
	public static int					GENERAL_NOTES_ID			= 0;								// IDs of general notes to be able to create more
	/**
	 * The three toolbar buttons; widgetSelected tells them apart by comparing the event source to
	 * these references.
	 */
	private Button						createButton;
	private Button						printButton;
	private Button						allButton;

	/**
	 * Reads the vector stored under the bare MY_NOTES key of the active project; the cast is
	 * unchecked.
	 */
	static Vector<String> getMyNotes() {
		return (Vector<String>) Project.getActiveProject().getIppProperty(MyNotesComposite.MY_NOTES);
	}

	/**
	 * The section composites used by layoutNotes must already exist when it is called here, so
	 * init has to have run by then.
	 */
	public MyNotesComposite(Composite parent) {
		super(parent);

		// Getting already used general notes numbers
		GENERAL_NOTES_ID = 0;
		// Counts every property key that starts with the prefix, so keys "my notes constant1" and
		// "my notes constant2" give 2; it is a count of keys, not the highest number in use. Every
		// key is cast to String.
		if (Project.getActiveProject() != null && Project.getActiveProject().getIppProperties() != null) {
			for (Object obj : Project.getActiveProject().getIppProperties().keySet()) {
				if (((String) obj).startsWith(MY_NOTES)) {
					GENERAL_NOTES_ID++;
				}
			}
		}

		// The editors composite can be null, for example before any editor exists; the listener is
		// then simply not linked.
		selListener = new MyNotesSelectionListener(this);
		// link to the base editor
		Control c = GeneralView.getEditorsComposite();
		if (c != null) {
			ActionRegistry.addSelectionListener(c, selListener);
		}
		// From here on, note edits anywhere trigger iObjectStateChanged and a rebuild.
		MetaDataManager.addMetaDataListener(this);

		// Initial layout for the panels editor
		layoutNotes("panels.editor");
	}

	/**
	 * laying down notes on notes composites
	 */

	public void layoutNotes(String editorID) {
		// Current object
		for (Control c : currentView.getChildren()) {
			// Every child is disposed, header labels included, so that notes from an earlier
			// layout do not pile up; each header is then recreated so it stays the first child of
			// its section.
			c.dispose();
		}
		// Same header as in init except that no width hint of 218 is set here.
		Label s1 = new Label(currentView, SWT.NONE);
		s1.setText(Messages.getString("my.notes.currentview")); //$NON-NLS-1$
		s1.setForeground(ColorHolder.textColor);
		s1.setFont(FontsHolder.ARIAL_12_BOLD);
		GridData gd = new GridData();
		gd.heightHint = 22;
		gd.grabExcessHorizontalSpace = true;
		gd.verticalIndent = 14;
		s1.setLayoutData(gd);
		s1.setBackground(ColorHolder.helpViewsBackgroundColor);

		// Remaining objects
		for (Control c : remainingObjects.getChildren()) {
			c.dispose();
		}
		Label s2 = new Label(remainingObjects, SWT.NONE);
		s2.setText(Messages.getString("my.notes.remaining")); //$NON-NLS-1$
		s2.setForeground(ColorHolder.textColor);
		s2.setFont(FontsHolder.ARIAL_12_BOLD);
		gd = new GridData();
		gd.heightHint = 22;
		gd.grabExcessHorizontalSpace = true;
		gd.verticalIndent = 14;
		s2.setLayoutData(gd);
		s2.setBackground(ColorHolder.helpViewsBackgroundColor);

		// General notes
		for (Control c : general.getChildren()) {
			c.dispose();
		}
		Label s3 = new Label(general, SWT.NONE);
		s3.setText(Messages.getString("my.notes.general")); //$NON-NLS-1$
		s3.setForeground(ColorHolder.textColor);
		s3.setFont(FontsHolder.ARIAL_12_BOLD);
		gd = new GridData();
		gd.heightHint = 22;
		gd.grabExcessHorizontalSpace = true;
		gd.verticalIndent = 14;
		s3.setLayoutData(gd);
		s3.setBackground(ColorHolder.helpViewsBackgroundColor);

		// Compared by equals against panels, welcome screens and screens below to decide which
		// notes belong to the current view.
		IObject edited = EditorChanger.getActiveEditorObject();

		// In the panels editor each panel's own note goes to the current view, and every note
		// below panel level goes to the remaining section, whatever is selected. An active project
		// is assumed here, unlike in the constructor.
		if (editorID.equals("panels.editor")) { //$NON-NLS-1$
			// Panel notes go to the "current" section, all other notes to the remaining one
			for (String c : Project.getActiveProject().getLevels()) {
				for (IPanel panel : Project.getActiveProject().getPanels(c)) {
					Object nt = panel.getIppProperty(MyNotesComposite.MY_NOTES);
					// Null or empty text means no note, so no widget is built for that object.
					if (nt != null && (!nt.equals(""))) {
						// The reference is not kept; the first argument picks the section that the
						// note appears in.
						SingleNote note = new SingleNote(currentView, panel, (String) nt);
					}
					nt = panel.getWelcomeScreen().getIppProperty(MyNotesComposite.MY_NOTES);
					if (nt != null && (!nt.equals(""))) {
						SingleNote note = new SingleNote(remainingObjects, panel.getWelcomeScreen(), (String) nt);
					}
					for (IObject obj : panel.getWelcomeScreen().getChildren()) {
						nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
						if (nt != null && (!nt.equals(""))) {
							SingleNote note = new SingleNote(remainingObjects, obj, (String) nt);
						}
					}
					// Children are walked three levels deep at most: applications, screens with
					// their frames, and containers with their screens and those screens' frames.
					for (IObject obj : panel.getChildren()) {
						if (obj instanceof IApplication) {
							nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
							if (nt != null && (!nt.equals(""))) {
								SingleNote note = new SingleNote(remainingObjects, obj, (String) nt);
							}
							continue;
						} else if (obj instanceof IScreen) {
							nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
							if (nt != null && (!nt.equals(""))) {
								SingleNote note = new SingleNote(remainingObjects, obj, (String) nt);
							}
							IScreen screen = (IScreen) obj;
							for (IObject frame : screen.getChildren()) {
								nt = frame.getIppProperty(MyNotesComposite.MY_NOTES);
								if (nt != null && (!nt.equals(""))) {
									SingleNote note = new SingleNote(remainingObjects, frame, (String) nt);
								}
							}
						} else if (obj instanceof IContainer) {
							nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
							if (nt != null && (!nt.equals(""))) {
								SingleNote note = new SingleNote(remainingObjects, obj, (String) nt);
							}

							for (IObject screen : obj.getChildren()) {
								nt = screen.getIppProperty(MyNotesComposite.MY_NOTES);
								if (nt != null && (!nt.equals(""))) {
									SingleNote note = new SingleNote(remainingObjects, screen, (String) nt);
								}

								if (screen instanceof IScreen) {
									for (IObject frame : screen.getChildren()) {
										nt = frame.getIppProperty(MyNotesComposite.MY_NOTES);
										if (nt != null && (!nt.equals(""))) {
											SingleNote note = new SingleNote(remainingObjects, frame, (String) nt);
										}
									}
								}
							}
						}
					}
				}
			}
		} else if (editorID.equals("navigation.editor") || editorID.equals("template.editor")) { //$NON-NLS-1$ //$NON-NLS-2$
			// In the navigation and template editors panel notes always go to the remaining
			// section; the edited panel's welcome screen and its direct children, screens,
			// applications and containers are listed as current.
			for (String c : Project.getActiveProject().getLevels()) {
				for (IPanel panel : Project.getActiveProject().getPanels(c)) {
					Object nt = panel.getIppProperty(MyNotesComposite.MY_NOTES);
					if (nt != null && (!nt.equals(""))) {
						SingleNote note = new SingleNote(remainingObjects, panel, (String) nt);
					}
					nt = panel.getWelcomeScreen().getIppProperty(MyNotesComposite.MY_NOTES);
					if (nt != null && (!nt.equals(""))) {
						// Only the welcome screen of the panel being edited counts as current; its
						// children still go to the remaining section a few lines below.
						if (panel.equals(edited)) {
							SingleNote note = new SingleNote(currentView, panel.getWelcomeScreen(), (String) nt);
						} else {
							SingleNote note = new SingleNote(remainingObjects, panel.getWelcomeScreen(), (String) nt);
						}
					}
					for (IObject obj : panel.getWelcomeScreen().getChildren()) {
						nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
						if (nt != null && (!nt.equals(""))) {
							SingleNote note = new SingleNote(remainingObjects, obj, (String) nt);
						}
					}
					for (IObject obj : panel.getChildren()) {
						// The edited panel's screens, applications and containers go to the
						// current view, but frames inside its screens go to the remaining section.
						if (panel.equals(edited)) {
							if (obj instanceof IApplication) {
								nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
								if (nt != null && (!nt.equals(""))) {
									SingleNote note = new SingleNote(currentView, obj, (String) nt);
								}
								continue;
							} else if (obj instanceof IScreen) {
								nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
								if (nt != null && (!nt.equals(""))) {
									SingleNote note = new SingleNote(currentView, obj, (String) nt);
								}

								IScreen screen = (IScreen) obj;
								for (IObject frame : screen.getChildren()) {
									nt = frame.getIppProperty(MyNotesComposite.MY_NOTES);
									if (nt != null && (!nt.equals(""))) {
										SingleNote note = new SingleNote(remainingObjects, frame, (String) nt);
									}
								}
							} else if (obj instanceof IContainer) {
								nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
								if (nt != null && (!nt.equals(""))) {
									SingleNote note = new SingleNote(currentView, obj, (String) nt);
								}

								for (IObject screen : obj.getChildren()) {
									nt = screen.getIppProperty(MyNotesComposite.MY_NOTES);
									if (nt != null && (!nt.equals(""))) {
										SingleNote note = new SingleNote(currentView, screen, (String) nt);
									}

									if (screen instanceof IScreen) {
										for (IObject frame : screen.getChildren()) {
											nt = frame.getIppProperty(MyNotesComposite.MY_NOTES);
											if (nt != null && (!nt.equals(""))) {
												SingleNote note = new SingleNote(remainingObjects, frame, (String) nt);
											}
										}
									}
								}
							}
						} else {
							// Panels not being edited put every note from their subtree into the
							// remaining section.
							if (obj instanceof IApplication) {
								nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
								if (nt != null && (!nt.equals(""))) {
									SingleNote note = new SingleNote(remainingObjects, obj, (String) nt);
								}
								continue;
							} else if (obj instanceof IScreen) {
								nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
								if (nt != null && (!nt.equals(""))) {
									SingleNote note = new SingleNote(remainingObjects, obj, (String) nt);
								}
								IScreen screen = (IScreen) obj;
								for (IObject frame : screen.getChildren()) {
									nt = frame.getIppProperty(MyNotesComposite.MY_NOTES);
									if (nt != null && (!nt.equals(""))) {
										SingleNote note = new SingleNote(remainingObjects, frame, (String) nt);
									}
								}
							} else if (obj instanceof IContainer) {
								nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
								if (nt != null && (!nt.equals(""))) {
									SingleNote note = new SingleNote(remainingObjects, obj, (String) nt);
								}
								for (IObject screen : obj.getChildren()) {
									nt = screen.getIppProperty(MyNotesComposite.MY_NOTES);
									if (nt != null && (!nt.equals(""))) {
										SingleNote note = new SingleNote(remainingObjects, screen, (String) nt);
									}
									if (screen instanceof IScreen) {
										for (IObject frame : screen.getChildren()) {
											nt = frame.getIppProperty(MyNotesComposite.MY_NOTES);
											if (nt != null && (!nt.equals(""))) {
												SingleNote note = new SingleNote(remainingObjects, frame, (String) nt);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} else if (editorID.equals("page.editor")) { //$NON-NLS-1$

			// In the page editor only frames count as current: children of the welcome screen or
			// of a screen that equals the edited object; panels, screens, applications and
			// containers always go to the remaining section. Any other editor ID lists no object
			// notes, only general ones.
			for (String c : Project.getActiveProject().getLevels()) {
				for (IPanel panel : Project.getActiveProject().getPanels(c)) {
					Object nt = panel.getIppProperty(MyNotesComposite.MY_NOTES);
					if (nt != null && (!nt.equals(""))) {
						SingleNote note = new SingleNote(remainingObjects, panel, (String) nt);
					}
					nt = panel.getWelcomeScreen().getIppProperty(MyNotesComposite.MY_NOTES);
					if (nt != null && (!nt.equals(""))) {
						SingleNote note = new SingleNote(remainingObjects, panel.getWelcomeScreen(), (String) nt);
					}
					for (IObject obj : panel.getWelcomeScreen().getChildren()) {
						nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
						if (nt != null && (!nt.equals(""))) {
							// The test is on the welcome screen, not on the child, so all notes of
							// an edited welcome screen's children land together in the current
							// view.
							if (panel.getWelcomeScreen().equals(edited)) {
								SingleNote note = new SingleNote(currentView, obj, (String) nt);
							} else {
								SingleNote note = new SingleNote(remainingObjects, obj, (String) nt);
							}
						}
					}
					for (IObject obj : panel.getChildren()) {
						if (obj instanceof IApplication) {
							nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
							if (nt != null && (!nt.equals(""))) {
								SingleNote note = new SingleNote(remainingObjects, obj, (String) nt);
							}
							continue;
						} else if (obj instanceof IScreen) {
							nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
							if (nt != null && (!nt.equals(""))) {
								SingleNote note = new SingleNote(remainingObjects, obj, (String) nt);
							}
							IScreen screen = (IScreen) obj;
							for (IObject srn : screen.getChildren()) {

								// The screen is compared, not the child, so every note inside the
								// edited screen moves to the current view together.
								if (screen.equals(edited)) {
									nt = srn.getIppProperty(MyNotesComposite.MY_NOTES);
									if (nt != null && (!nt.equals(""))) {
										SingleNote note = new SingleNote(currentView, srn, (String) nt);
									}
								} else {
									nt = srn.getIppProperty(MyNotesComposite.MY_NOTES);
									if (nt != null && (!nt.equals(""))) {
										SingleNote note = new SingleNote(remainingObjects, srn, (String) nt);
									}
								}
							}
						} else if (obj instanceof IContainer) {
							nt = obj.getIppProperty(MyNotesComposite.MY_NOTES);
							if (nt != null && (!nt.equals(""))) {
								SingleNote note = new SingleNote(remainingObjects, obj, (String) nt);
							}
							for (IObject screen : obj.getChildren()) {
								nt = screen.getIppProperty(MyNotesComposite.MY_NOTES);
								if (nt != null && (!nt.equals(""))) {
									SingleNote note = new SingleNote(remainingObjects, screen, (String) nt);
								}

								if (screen instanceof IScreen) {
									for (IObject frame : screen.getChildren()) {
										nt = frame.getIppProperty(MyNotesComposite.MY_NOTES);
										if (nt != null && (!nt.equals(""))) {
											// Same rule for screens held inside a container:
											// frames move to the current view only when their
											// screen is the edited one.
											SingleNote note = new SingleNote(screen.equals(edited) ? currentView : remainingObjects, frame, (String) nt);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// General notes
		Project pr = Project.getActiveProject();
		// General notes are read from numbered project properties; without a property map this
		// section stays empty.
		if (pr.getIppProperties() != null) {
			// The number runs from 0 up to and including the number of project properties; with 4
			// properties the keys tried are "my notes constant0" to "my notes constant4", so a
			// general note whose number is above that count is not shown.
			for (int i = 0; i <= pr.getIppProperties().size(); i++) {
				if (pr.getIppProperty(MyNotesComposite.MY_NOTES + i) != null
								&& (!pr.getIppProperty(MyNotesComposite.MY_NOTES + i).equals(""))) {
					// Unlike object notes, general notes also pass their number so that later
					// edits go back to the same key.
					SingleNote note = new SingleNote(
									general,
									pr,
									(String) pr.getIppProperty(MyNotesComposite.MY_NOTES
													+ i), i);
				}
			}
		}

		// Each section is laid out with all descendants, since its children were just replaced.
		currentView.layout(true, true);
		currentView.redraw();
		remainingObjects.layout(true, true);
		remainingObjects.redraw();
		general.layout(true, true);
		general.redraw();

		// Recomputing the size after the rebuild keeps the scroll range in step with the new
		// number of notes.
		content.setSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		content.layout(true, true);

	}

	@Override
	protected void init() {
		// Builds the scrolled area with the three sections, each followed by a one-pixel separator
		// except the last, then the toolbar; the field assignments here are what layoutNotes and
		// widgetSelected rely on.
		super.init();
		expandComposite.setBackground(ColorHolder.libraryBackgroundColor);

		// Only the content composite is scrolled; the toolbar is created later directly in
		// expandComposite.
		scrolled = new ScrolledComposite(expandComposite, SWT.V_SCROLL | SWT.H_SCROLL);
		content = new Composite(scrolled, SWT.NONE);
		GridLayout l = new GridLayout();
		l.marginBottom = 0;
		l.marginTop = 0;
		l.marginLeft = 11;
		l.marginRight = 0;
		l.marginWidth = 0;
		l.marginHeight = 0;
		content.setLayout(l);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		scrolled.setLayoutData(gd);
		scrolled.setContent(content);
		// Each click on the arrows of the vertical scroll bar moves the view by 20 pixels.
		scrolled.getVerticalBar().setIncrement(20);
		scrolled.setBackground(ColorHolder.helpViewsBackgroundColor);
		// INHERIT_FORCE makes every descendant, note widgets included, draw on the help-view
		// background.
		scrolled.setBackgroundMode(SWT.INHERIT_FORCE);
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		content.setLayoutData(gd);

		// No FILL style is set on the sections, so each one keeps its preferred width inside the
		// grid.
		currentView = new Composite(content, SWT.NONE);
		l = new GridLayout();
		l.marginBottom = 0;
		l.marginTop = 0;
		l.marginLeft = 0;
		l.marginRight = 0;
		l.marginWidth = 0;
		l.marginHeight = 0;
		currentView.setLayout(l);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		currentView.setLayoutData(gd);

		Label s1 = new Label(currentView, SWT.NONE);
		s1.setText(Messages.getString("my.notes.currentview")); //$NON-NLS-1$
		s1.setForeground(ColorHolder.textColor);
		s1.setFont(FontsHolder.ARIAL_12_BOLD);
		gd = new GridData();
		gd.heightHint = 22;
		gd.grabExcessHorizontalSpace = true;
		// The fixed width hint of 218 sets a minimum width for the first layout before any notes
		// exist.
		gd.widthHint = 218;
		gd.verticalIndent = 14;
		s1.setLayoutData(gd);
		s1.setBackground(ColorHolder.helpViewsBackgroundColor);

		// A blank label with a height of 1 and the group background colour serves as a horizontal
		// separator line.
		Label sep1 = new Label(content, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		gd.heightHint = 1;
		sep1.setLayoutData(gd);
		sep1.setBackground(ColorHolder.groupBackgroundColor);

		remainingObjects = new Composite(content, SWT.NONE);
		l = new GridLayout();
		l.marginBottom = 0;
		l.marginTop = 0;
		l.marginLeft = 0;
		l.marginRight = 0;
		l.marginWidth = 0;
		l.marginHeight = 0;
		remainingObjects.setLayout(l);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		remainingObjects.setLayoutData(gd);

		Label s2 = new Label(remainingObjects, SWT.NONE);
		s2.setText(Messages.getString("my.notes.remaining")); //$NON-NLS-1$
		s2.setForeground(ColorHolder.textColor);
		s2.setFont(FontsHolder.ARIAL_12_BOLD);
		gd = new GridData();
		gd.heightHint = 22;
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 218;
		gd.verticalIndent = 14;
		s2.setLayoutData(gd);
		s2.setBackground(ColorHolder.helpViewsBackgroundColor);

		Label sep2 = new Label(content, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		gd.heightHint = 1;
		sep2.setLayoutData(gd);
		sep2.setBackground(ColorHolder.groupBackgroundColor);

		general = new Composite(content, SWT.NONE);
		l = new GridLayout();
		l.marginBottom = 0;
		l.marginTop = 0;
		l.marginLeft = 0;
		l.marginRight = 0;
		l.marginWidth = 0;
		l.marginHeight = 0;
		general.setLayout(l);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		general.setLayoutData(gd);

		Label s3 = new Label(general, SWT.NONE);
		s3.setText(Messages.getString("my.notes.general")); //$NON-NLS-1$
		s3.setForeground(ColorHolder.textColor);
		s3.setFont(FontsHolder.ARIAL_12_BOLD);
		gd = new GridData();
		gd.heightHint = 22;
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 218;
		gd.verticalIndent = 14;
		s3.setLayoutData(gd);
		s3.setBackground(ColorHolder.helpViewsBackgroundColor);

		// The toolbar is created after the scrolled area, so in expandComposite's layout it
		// follows the notes.
		ToolBarView bar = new ToolBarView(expandComposite);

		createButton = bar.createButton(ResourceManager.getImage("IP_TB_insert-note_def.png", null)); //$NON-NLS-1$
		// All three buttons share this composite as listener; widgetSelected tells them apart by
		// source.
		createButton.addSelectionListener(this);

		printButton = bar.createButton(ResourceManager.getImage("IP_MENU_print_def.png", null)); //$NON-NLS-1$
		printButton.addSelectionListener(this);

		allButton = bar.createButton(Messages.getString("my.notes.deleteall")); //$NON-NLS-1$
		allButton.addSelectionListener(this);

		// Same sizing step as at the end of layoutNotes, here for the headers alone.
		content.setSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		content.layout(true, true);
	}

	/**
	 * Disposes the expand area that holds all widgets and clears the reference so a second call
	 * does nothing to it.
	 */
	public void dispose() {
		if (this.expandComposite != null) {
			this.expandComposite.dispose();
			this.expandComposite = null;
		}
		// Unregistering means later NOTE_EDITED_EVENTs no longer call layoutNotes on disposed
		// sections.
		MetaDataManager.removeMetaDataListener(this);
	}

	public void iObjectStateChanged(MetaDataEvent evt) {
		// Other event types, including the NOTE_OPEN_EVENT fired by the create button, are ignored
		// here.
		if (evt.getType().equals(MetaDataEvent.Type.NOTE_EDITED_EVENT)) {
			String editor = EditorChanger.getActiveEditor();

			// Rebuilds for whatever editor is active now, so the current-view section follows
			// editor switches on the next edit.
			layoutNotes(editor);
		}
	}

	/**
	 * Required by SelectionListener; default selection does nothing.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Buttons are matched by identity against the stored fields; any other source is ignored.
		Object src = e.getSource();
		if (src == this.createButton) {
			MetaDataEvent evt = null;

			// The counter is pre-incremented, so with 2 general notes counted the event carries 3;
			// the object is null and the text empty because the note does not exist yet.
			evt = new MetaDataEvent(
							MetaDataEvent.Type.NOTE_OPEN_EVENT,
							null, "", (++GENERAL_NOTES_ID)); //$NON-NLS-1$
			// Every event in this class is sent as a start/end property update pair.
			MetaDataManager.startPropertyUpdate(evt);
			MetaDataManager.endPropertyUpdate();
			content.redraw();
		} else if (src == this.printButton) {
			// Does nothing when no IPrintAllAction is registered at the moment.
			IPrintAllAction act = (IPrintAllAction) ActionRegistry.getCurrentAction(IPrintAllAction.class);
			if (act != null) {
				act.printAll(ActionRegistry.getFocusedControl(), null, 8);
			}
		} else if (src == this.allButton) {
			// Clears all notes, general and per object, as one undoable step.
			deleteAll();
		}
	}

	private void deleteAll() {
		// Read once, so every event fired below matches the editor that was active when the button
		// was pressed.
		String editor = EditorChanger.getActiveEditor();

		// Operations executed between this call and executeGatheredOperations are collected into a
		// single undoable step for the project.
		DoManager.getInstance().startGatherOperations(Project.getActiveProject());
		// Creating an operation for every note, general notes first
		Project pr = Project.getActiveProject();

		// Numbers start at 1, matching the IDs handed out by the create button, and stop at the
		// number of project properties; only numbers that have a property get an operation.
		for (int i = 1; pr.getIppProperties() != null && i <= pr.getIppProperties().size(); i++) {
			if (pr.getIppProperty(MyNotesComposite.MY_NOTES + i) != null) {
				DoManager.getInstance().execute(
								new NoteChangeOperation(Messages.getString("my.notes.notechanged"), //$NON-NLS-1$
												pr,
												pr.getIppProperty(MyNotesComposite.MY_NOTES
																+ i), "", i));
			}
		}

		for (String c : Project.getActiveProject().getLevels()) {
			for (IPanel panel : Project.getActiveProject().getPanels(c)) {
				// Each object gets an operation whether or not it has a note, with its current
				// value, possibly null, as the old value and "" as the new one.
				DoManager.getInstance().execute(
								new NoteChangeOperation(Messages.getString("my.notes.notechanged"), panel, //$NON-NLS-1$
												panel.getIppProperty(MyNotesComposite.MY_NOTES),
												""));
				DoManager.getInstance().execute(
								new NoteChangeOperation(Messages.getString("my.notes.notechanged"), //$NON-NLS-1$
												panel.getWelcomeScreen(),
												panel.getWelcomeScreen()
																.getIppProperty(MyNotesComposite.MY_NOTES),
												""));
				// Change events are fired only for the object kinds that match the active editor:
				// panels for the panels editor; welcome screens, screens, applications, containers
				// and container children for the navigation editor; frames for the page editor.
				// The template editor gets none.
				if (editor.equals("panels.editor")) {
					MetaDataEvent evt = new MetaDataEvent(
									MetaDataEvent.Type.NOTE_EDITED_EVENT,
									panel, "");
					MetaDataManager.startPropertyUpdate(evt);
					MetaDataManager.endPropertyUpdate();
				}
				if (editor.equals("navigation.editor")) {
					MetaDataEvent evt = new MetaDataEvent(
									MetaDataEvent.Type.NOTE_EDITED_EVENT,
									panel.getWelcomeScreen(), "");
					MetaDataManager.startPropertyUpdate(evt);
					MetaDataManager.endPropertyUpdate();
				}

				// The welcome screen's direct children are cleared one level deep; they are
				// treated as frames for the page-editor event.
				for (IObject frame : panel.getWelcomeScreen().getChildren()) {
					DoManager.getInstance().execute(
									new NoteChangeOperation(Messages.getString("my.notes.notechanged"), //$NON-NLS-1$
													frame,
													frame.getIppProperty(MyNotesComposite.MY_NOTES),
													""));
					if (editor.equals("page.editor")) {
						MetaDataEvent evt = new MetaDataEvent(
										MetaDataEvent.Type.NOTE_EDITED_EVENT,
										frame, "");
						MetaDataManager.startPropertyUpdate(evt);
						MetaDataManager.endPropertyUpdate();
					}
				}

				// Follows the same three-level walk as layoutNotes, so every note that layoutNotes
				// can list is also cleared.
				for (IObject obj : panel.getChildren()) {
					if (obj instanceof IScreen) {
						IScreen screen = (IScreen) obj;
						DoManager.getInstance().execute(
										new NoteChangeOperation(Messages.getString("my.notes.notechanged"), //$NON-NLS-1$
														obj, obj.getIppProperty(MyNotesComposite.MY_NOTES),
														""));
						if (editor.equals("navigation.editor")) {
							MetaDataEvent evt = new MetaDataEvent(
											MetaDataEvent.Type.NOTE_EDITED_EVENT,
											obj, "");
							MetaDataManager.startPropertyUpdate(evt);
							MetaDataManager.endPropertyUpdate();
						}

						for (IObject frame : screen.getChildren()) {
							DoManager.getInstance().execute(
											new NoteChangeOperation(Messages.getString("my.notes.notechanged"), //$NON-NLS-1$
															frame,
															frame.getIppProperty(MyNotesComposite.MY_NOTES),
															""));
							if (editor.equals("page.editor")) {
								MetaDataEvent evt = new MetaDataEvent(
												MetaDataEvent.Type.NOTE_EDITED_EVENT,
												frame, "");
								MetaDataManager.startPropertyUpdate(evt);
								MetaDataManager.endPropertyUpdate();
							}
						}
					}
					else if (obj instanceof IApplication) {
						DoManager.getInstance().execute(
										new NoteChangeOperation(Messages.getString("my.notes.notechanged"), //$NON-NLS-1$
														obj, obj.getIppProperty(MyNotesComposite.MY_NOTES),
														""));
						if (editor.equals("navigation.editor")) {
							MetaDataEvent evt = new MetaDataEvent(
											MetaDataEvent.Type.NOTE_EDITED_EVENT,
											obj, "");
							MetaDataManager.startPropertyUpdate(evt);
							MetaDataManager.endPropertyUpdate();
						}
					} else if (obj instanceof IContainer) {
						DoManager.getInstance().execute(
										new NoteChangeOperation(Messages.getString("my.notes.notechanged"), //$NON-NLS-1$
														obj, obj.getIppProperty(MyNotesComposite.MY_NOTES),
														""));
						if (editor.equals("navigation.editor")) {
							MetaDataEvent evt = new MetaDataEvent(
											MetaDataEvent.Type.NOTE_EDITED_EVENT,
											obj, "");
							MetaDataManager.startPropertyUpdate(evt);
							MetaDataManager.endPropertyUpdate();
						}
						for (IObject screen : obj.getChildren()) {
							DoManager.getInstance().execute(
											new NoteChangeOperation(Messages.getString("my.notes.notechanged"), //$NON-NLS-1$
															screen,
															screen.getIppProperty(MyNotesComposite.MY_NOTES),
															""));
							if (editor.equals("navigation.editor")) {
								MetaDataEvent evt = new MetaDataEvent(
												MetaDataEvent.Type.NOTE_EDITED_EVENT,
												screen, "");
								MetaDataManager.startPropertyUpdate(evt);
								MetaDataManager.endPropertyUpdate();
							}

							if (screen instanceof IScreen) {
								for (IObject frame : screen.getChildren()) {
									DoManager.getInstance().execute(
													new NoteChangeOperation(Messages.getString("my.notes.notechanged"), //$NON-NLS-1$
																	frame,
																	frame.getIppProperty(MyNotesComposite.MY_NOTES),
																	""));
									if (editor.equals("page.editor")) {
										MetaDataEvent evt = new MetaDataEvent(
														MetaDataEvent.Type.NOTE_EDITED_EVENT,
														frame, "");
										MetaDataManager.startPropertyUpdate(evt);
										MetaDataManager.endPropertyUpdate();
									}
								}
							}
						}
					}

				}
			}
		}
		// Commits the gathered operations as one unit, so a single undo brings back every note
		// cleared above.
		DoManager.getInstance().executeGatheredOperations(Project.getActiveProject());
		// Always rebuilds as for the panels editor, whatever editor was active when the button was
		// pressed.
		this.layoutNotes("panels.editor"); //$NON-NLS-1$
	}
}
