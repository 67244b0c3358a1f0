/*
 * Creates a projects folder with a .cp and a .txt file under the run directory's USB mount path,
 * starts the shell, shows CP-IMPORT and walks its file browser widget. The walk finds the mount of
 * type 1, opens it, opens "projects" and picks "house.cp". The static helpers look up a list
 * element by its CustomFile name and touch that element's row. After each touch the test waits,
 * since the list reloads asynchronously. It checks that the .txt file is not listed and that
 * choosing the project enables the import action.
 */
package com.zennotec.cp.impl.gui.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.MountFile;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.impl.gui.filebrowser2.ui.FileBrowserWidgetImpl;
import com.zennotec.cp.impl.gui.shell.Activator;
import com.zennotec.cp.impl.gui.shell.ShellGUITest;
import com.zennotec.cp.launcher.Panel;

import java.io.File;

import org.junit.Test;

/**
 * The import screen (CP-IMPORT) with the file browser's widget (CP-FILE), opened as the shell opens
 * it and touched row by row: the mounts, the USB stick's folder, its project file.
 */
public class ImportGUITest {

  /** The element of the list's row whose name is given, or null. */
  static Object element(KList list, String name) {
    // Elements are null before the list is loaded; the loop condition then falls through to return
    // null instead of throwing.
    Object[] elements = list.getElements();
    for (int i = 0; elements != null && i < elements.length; i++) {
      // Every element is cast to CustomFile, so the lookup only works on lists of files or mounts.
      if (name.equals(((CustomFile) elements[i]).getName())) {
        return elements[i];
      }
    }
    return null;
  }

  /**
   * True only once browserList exists and holds an element of that name; used as the waitFor
   * condition after each navigation step.
   */
  static boolean listed(FileBrowserWidgetImpl widget, String name) {
    return widget.browserList != null && element(widget.browserList, name) != null;
  }

  static void touch(FileBrowserWidgetImpl widget, String name) {
    // The row is looked up on the GUI thread through Gui.call and then touched at (5,5) inside it.
    Gui.touch(Gui.call(() -> widget.browserList.getListRow(element(widget.browserList, name))), 5, 5);
  }

  @Test
  public void listsTheMountsOpensAFolderAndSelectsAProject() throws Exception {
    File projects = new File(Panel.context().getProperty("cp.run.dir"), "dev/disk/usbdisk-part1/projects");
    projects.mkdirs();
    new File(projects, "house.cp").createNewFile();
    new File(projects, "notes.txt").createNewFile();
    ShellGUITest.shell();
    Activator.showApplication("CP-IMPORT", -1);
    assertTrue("the import screen shows", Gui.waitFor(() -> Activator.getActiveApplicationGUI() instanceof GUIImpl));
    GUIImpl gui = (GUIImpl) Activator.getActiveApplicationGUI();
    FileBrowserWidgetImpl widget = (FileBrowserWidgetImpl) gui.fBrowserWidget;
    assertNotNull(widget);

    assertTrue("the mounts are listed", Gui.waitFor(() -> widget.browserList != null && widget.browserList.getElements().length > 0
        && widget.browserList.getElements()[0] instanceof MountFile));
    MountFile usb = null;
    Object[] mounts = Gui.call(() -> widget.browserList.getElements());
    // Every element is cast to MountFile, which the wait above checked only for the first; if
    // several mounts have type 1, the last one is kept.
    for (int i = 0; i < mounts.length; i++) {
      if (((MountFile) mounts[i]).getMountType() == 1) {
        usb = (MountFile) mounts[i];
      }
    }
    assertNotNull("the USB stick is a mount", usb);
    touch(widget, usb.getName());
    assertTrue("the USB stick is opened", Gui.waitFor(() -> listed(widget, "projects")));
    touch(widget, "projects");
    assertTrue("the folder is opened", Gui.waitFor(() -> listed(widget, "house.cp")));
    // One element, because notes.txt is left out while house.cp is listed.
    assertEquals("only project files and images are listed", 1, (int) Gui.call(() -> widget.browserList.getElements().length));
    touch(widget, "house.cp");
    assertTrue("a project file enables the import", Gui.waitFor(() -> gui.action.isEnabled()));
  }
}
