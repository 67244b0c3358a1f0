/*
 * Starts the project editor's OSGi framework once for the class on the example data folder, then
 * checks its plug-ins. It looks at the bookmarks resource provider's locales and texts, at the
 * validity messages of a Bookmarks and an Intercom object on a fresh active Project, and at the
 * skin name mapping and skin files. Two tests run ProjectEditor's main in a separate JVM and
 * inspect its output: one with a language that has no texts, one with a missing install folder.
 * The framework from start() is shared by all tests in between and is stopped in stop().
 */
package com.zennotec.ipp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.ProjectEditor;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.cpresource.CPResourceProviderImpl;
import com.zennotec.ipp.core.cpresource.Skins;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.resources.Skin;
import com.zennotec.ipp.impl.bookmarks.Bookmarks;
import com.zennotec.ipp.impl.bookmarks.CPBookmarksResourceProviderImpl;
import com.zennotec.ipp.impl.intercom.Intercom;
import com.zennotec.ipp.impl.objects.Panel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * The project editor's plug-ins (129, 141, 142), started by the example host on its data folder.
 */
public class EditorPluginsTest {

  private static final File DIR = new File("src/example/editor");
  private static Framework framework;

  @BeforeClass
  public static void start() throws Exception {
    // Runs once before any test of the class. The second folder lies under target, so the run
    // writes there.
    framework = ProjectEditor.start(DIR, new File("target/run/editor-test"));
  }

  @AfterClass
  public static void stop() throws Exception {
    framework.stop();
    // Waits at most 10000 ms for the stop to finish, so the class ends even if stopping does not
    // complete.
    framework.waitForStop(10000);
  }

  @Test
  public void resourceProviderListsLocalesAndReturnsText() {
    CPBookmarksResourceProviderImpl provider = new CPBookmarksResourceProviderImpl();
    String[] locales = provider.listSupportedLocales("CP-BROWSER");
    // Sorted so the comparison does not depend on the order in which the provider lists the
    // locales.
    Arrays.sort(locales);
    assertArrayEquals(new String[] {"de", "en"}, locales);
    assertEquals("Lesezeichen", provider.getLocale("de", "CP-BROWSER").getProperty("CP-BROWSER.TITLE"));
  }

  @Test
  public void bookmarksModelChecksEachOfTwoBookmarks() throws Exception {
    Project project = new Project("test");
    Project.setActiveProject(project);
    Bookmarks bookmarks = new Bookmarks(new Panel(project, "Level 1", "Kitchen"), false);
    // BOOKMARK holds the number of bookmarks as a byte. With 2, both BOOKMARK1 and BOOKMARK2 are
    // checked.
    bookmarks.setProperty("CP-BROWSER.BOOKMARK", (byte) 2);
    bookmarks.setProperty("CP-BROWSER.BOOKMARK1.URL", "http://127.0.0.1/weather");
    // A URL of only a space counts as unset. So bookmark 2 yields the error and bookmark 1, with a
    // real URL, yields none.
    bookmarks.setProperty("CP-BROWSER.BOOKMARK2.URL", " ");
    Status status = bookmarks.isValid();
    assertEquals(Status.ERROR, status.getSeverity());
    assertTrue(status.getMessage(), status.getMessage().contains("No URL is set for bookmark 2"));
    assertFalse(status.getMessage().contains("bookmark 1"));
  }

  @Test
  public void intercomCheckPassesOverReceiversWithoutAName() throws Exception {
    Project project = new Project("test");
    Project.setActiveProject(project);
    Intercom intercom = new Intercom(new Panel(project, "Level 1", "Hall"), false);
    // Two receivers are counted but only receiver 1 gets a name.
    intercom.setProperty("CP-INTCOM.$RECEIVER_COUNT", (byte) 2);
    intercom.setProperty("CP-INTCOM.$RECEIVER1_NAME", "Garage");
    // Group 1 also counts one receiver without a name, which the check must likewise pass over.
    intercom.setProperty("CP-INTCOM.GROUP", (byte) 1);
    intercom.setProperty("CP-INTCOM.GROUP1.$RECEIVER_COUNT", (byte) 1);
    Status status = intercom.isValid();
    // trim() ignores surrounding whitespace. The whole message must be this one sentence, so
    // neither unnamed receiver may add to it.
    assertEquals("Receiver panel Garage does not exist.", status.getMessage().trim());
  }

  @Test
  public void aLanguageWithNoTextsShowsTheEnglishOnes() throws Exception {
    // Starts a fresh JVM with this JVM's java binary and class path, with the language set to fr
    // and its own run folder. Standard error is merged into standard output and both go to one log
    // file.
    ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-DIPP.language=fr", "-Dcp.run.dir=target/run-editor-fr", "-cp", System.getProperty("java.class.path"),
        ProjectEditor.class.getName()).redirectErrorStream(true).redirectOutput(new File("target/run-editor-fr.log"));
    // The child gets no DISPLAY variable, so it runs without a graphical display.
    builder.environment().remove("DISPLAY");
    Process editor = builder.start();
    try {
      // waitFor returns false if the process still runs after 60 seconds, which fails the test.
      // The finally block then kills the process.
      assertTrue("the example ends", editor.waitFor(60, TimeUnit.SECONDS));
      String out = new String(Files.readAllBytes(new File("target/run-editor-fr.log").toPath()));
      // The English wording of both messages shows the texts used when fr has none of its own.
      assertTrue(out, out.contains("warning: CP-INTCOM: Receiver panel Garage does not exist."));
      assertTrue(out, out.contains("error: CP-BROWSER: The panel has no internet access application."));
    } finally {
      editor.destroyForcibly();
    }
  }

  @Test
  public void skinNameMapsToItsSkinAndUnknownIsRefused() {
    // The skin name LIGHT maps to the constant BRIGHT. The constant's own name is not a valid skin
    // name and gives null.
    assertEquals(Skins.BRIGHT, Skins.forString("LIGHT"));
    assertNull(Skins.forString("BRIGHT"));
    // A TreeSet sorts the file names and drops duplicates, so its toString is stable whatever
    // order the skins come in.
    TreeSet<String> files = new TreeSet<>();
    for (Skin skin : new CPResourceProviderImpl().listSkins()) {
      files.addAll(skin.getFiles());
    }
    assertEquals("[black.skin, blue.skin, light.skin]", files.toString());
  }

  @Test
  public void theExampleOnAMissingInstallFolderSaysWhyAndEnds() throws Exception {
    // Made absolute so the path in the expected message matches the one the child prints.
    File missing = new File("target/no-editor").getAbsoluteFile();
    // Error output is merged into standard output, so the message is found whichever stream it is
    // printed on.
    Process editor = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dipp.editor.dir=" + missing, "-Dcp.run.dir=target/run-editor", "-cp", System.getProperty("java.class.path"),
        ProjectEditor.class.getName()).redirectErrorStream(true).start();
    try {
      assertTrue("the example ends", editor.waitFor(60, TimeUnit.SECONDS));
      String out = new String(editor.getInputStream().readAllBytes());
      // The message names the plugins folder under the missing install folder given by
      // ipp.editor.dir.
      assertTrue(out, out.contains("Referenced file does not exist: " + missing + "/plugins/"));
    } finally {
      editor.destroyForcibly();
    }
  }
}
