/*
 * A JUnit rule that gives each test a temporary project and tracker workspace, a browser script
 * and saved plug-in settings, and afterwards tears down dialogs, the host and every running
 * tracker. Tests start the tracker and the host themselves through startTracker() and start().
 * Swing is driven through the static helpers: edt() runs a call on the event thread and rethrows
 * its failure, waitFor() polls a condition through edt(), and dialog(), find() and click() locate
 * components by title, type and text. Calls that open modal dialogs go through later(), so the
 * test thread stays free to find and click the dialog.
 */
package idea.standin;

import com.almworks.tracker.alpha.TrackerApp;
import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.toolwindow.Dashboard;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/** Starts the plug-in in the host stand-in on a project and tracker workspace of its own. */
public class HostFixture extends ExternalResource {
  /**
   * Prefix of every issue URL: issue n's URL is this followed by n.
   */
  public static final String BUG = "http://b.example.org/show_bug.cgi?id=";
  /** The host's system and config folders: openapi's PathManager keeps the first it is given. */
  private static final File RUN = new File("target/test-standin").getAbsoluteFile();

  /**
   * Holds project, tracker and browserLog, and is deleted in after().
   */
  private final TemporaryFolder myTemp = new TemporaryFolder();
  public File project;
  public File tracker;
  public File browserLog;
  /**
   * Null until start(), and set back to null in after().
   */
  public Host host;

  protected void before() throws Throwable {
    myTemp.create();
    project = myTemp.newFolder("project");
    tracker = myTemp.newFolder("tracker");
    browserLog = new File(myTemp.getRoot(), "browser.log");
    // RUN is shared by every test, so it is emptied to give each host fresh state.
    deleteAll(RUN);
    // bug#1 sits in a doc comment, bug#3 in a string literal and bug#2 in a line comment; the
    // tests rely on those places.
    write(new File(project, "src/Shop.java"),
      "/** The total keeps the discount, see bug#1. */\n" +
      "class Shop {\n" +
      "  String s = \"bug#3 in code\";\n" +
      "  // crash fixed: bug#2\n" +
      "}\n");
    // By default the saved settings integrate with the tracker application; a test may overwrite
    // them before start().
    settings("DESKZILLA");
    // Workspace data: four issues in different states and two collections, the default one holding
    // issues 1 and 2.
    write(new File(tracker, "workspace/" + TrackerApp.DATA_FILE),
      "tracker.name=Test Tracker\n" +
      issue(1, "Discount lost", "local", "Status: NEW") +
      issue(2, "Crash on empty cart", "local", "java.lang.NullPointerException<br>  at a.Cart.total(Cart.java:5)<br>  at a.Main.main(Main.java:3)<br>") +
      issue(3, "Rounding", "remote", "") +
      issue(4, "Delivery", "noconnection", "") +
      "collection.1.id=fav\ncollection.1.name=Favorites\ncollection.1.default=true\ncollection.1.urls=" + BUG + "1 " + BUG + "2\n" +
      "collection.2.id=other\ncollection.2.name=Other\ncollection.2.urls=" + BUG + "3\n");
    // Records the tracker folder in the user preferences; flush writes it out at once.
    Preferences.userRoot().node("com/almworks/applications").put("deskzilla", tracker.getPath());
    Preferences.userRoot().node("com/almworks/applications").flush();
    File browser = new File(myTemp.getRoot(), "browser.sh");
    // The script appends its first argument and a newline to browserLog, so opened URLs can be
    // read back.
    write(browser, "#!/bin/sh\necho \"$1\" >> " + browserLog.getPath() + "\n");
    browser.setExecutable(true);
    // Publishes the script's path under this system property.
    System.setProperty("standin.browser", browser.getPath());
  }

  private static String issue(int n, String summary, String state, String description) {
    // Every key shares the issue.n. prefix; short and long carry HTML, and long always starts with
    // Bug n in bold, e.g. issue 3 gives <b>Bug 3</b><br> before its description.
    String p = "issue." + n + ".";
    return p + "url=" + BUG + n + "\n" + p + "id=" + n + "\n" + p + "summary=" + summary + "\n" + p + "short=<b>" + n + "</b> " + summary + "\n" +
      p + "long=<b>Bug " + n + "</b><br>" + description + "\n" + p + "state=" + state + "\n";
  }

  /** Saved plug-in settings: the bug#n link type and the application to integrate with ("" for none). */
  public void settings(String application) throws IOException {
    // One case-sensitive link type whose pattern captures the digits after bug#, and whose
    // replacement puts them after BUG, e.g. bug#2 maps to BUG plus 2.
    write(new File(project, "project.ipr"),
      "<project><component name=\"TL_PLUGIN\"><option name=\"myModel\"><IssueLinkModel>" +
      "<option name=\"myReferenceTypes\"><list><CodeLinkType><option name=\"caseSensitive\" value=\"true\"/>" +
      "<option name=\"patternString\" value=\"bug#(\\d+)\"/><option name=\"replacePattern\" value=\"" + BUG + "$1\"/>" +
      "</CodeLinkType></list></option><option name=\"myApplication\" value=\"" + application + "\"/>" +
      "</IssueLinkModel></option></component></project>");
  }

  /** A git history for the project: the files as they are, then (half an hour later) a fix whose message names bug#2. */
  public void history() throws Exception {
    // gitAt takes seconds since the epoch and an offset: at 1,000,000 s now, the import is dated
    // 996,400 and the fix 998,200, both in the past and in order.
    Main.git(project, "init", "-q");
    Main.git(project, "add", "-A");
    Main.gitAt(project, (System.currentTimeMillis() / 1000 - 3600) + " +0000", "commit", "-q", "-m", "Import");
    // The second commit adds // checked to Shop.java, the line the diff tests look for.
    write(new File(project, "src/Shop.java"), read(new File(project, "src/Shop.java")) + "// checked\n");
    Main.gitAt(project, (System.currentTimeMillis() / 1000 - 1800) + " +0000", "commit", "-q", "-a", "-m", "Fix the crash, bug#2");
  }

  protected void after() {
    try {
      // Cleanup runs on the event thread: dialogs first, then the host, then the trackers.
      edt(new Callable<Object>() {
        public Object call() {
          for (Window w : Window.getWindows()) {
            if (w instanceof JDialog)
              w.dispose();
          }
          if (host != null)
            host.stop();
          for (TrackerApp app : new ArrayList<TrackerApp>(TrackerApp.getRunning()))
            app.exit();
          return null;
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      // Runs even if cleanup fails: the host reference is dropped and the temporary folders
      // deleted.
      host = null;
      myTemp.delete();
    }
  }

  public void startTracker() throws Exception {
    edt(new Callable<Object>() {
      public Object call() throws Exception {
        return TrackerApp.start(TrackerApplication.DESKZILLA, null);
      }
    });
  }

  public TrackerApp trackerApp() {
    // Null when no tracker runs; otherwise the first one in the running list.
    return TrackerApp.getRunning().isEmpty() ? null : TrackerApp.getRunning().get(0);
  }

  public Host start() throws Exception {
    host = edt(new Callable<Host>() {
      public Host call() throws Exception {
        // Always uses the shared RUN folders, so a restart reuses the same config and system
        // state.
        return Host.start(project, RUN);
      }
    });
    return host;
  }

  /** Closes the project and the application, and opens them again, as an IDE restart does. */
  public Host restart() throws Exception {
    // Stops the host on the event thread; start() then builds a new Host on the same project and
    // RUN folders, so saved state carries over while the host object is replaced.
    edt(new Callable<Object>() {
      public Object call() {
        host.stop();
        return null;
      }
    });
    return start();
  }

  /** Opens the project's file in the editor, as a double click in the project's files does; gives its text area. */
  public javax.swing.JTextArea openEditor(final String path) throws Exception {
    return edt(new Callable<javax.swing.JTextArea>() {
      public javax.swing.JTextArea call() {
        com.intellij.openapi.vfs.VirtualFile file = host.getFiles().findFile(new File(project, path));
        // true asks the editor manager to focus the opened file.
        com.intellij.openapi.fileEditor.FileEditorManager.getInstance(host.getProject()).openFile(file, true);
        return host.getEditors().getEditor(file).getTextArea();
      }
    });
  }

  public Dashboard dashboard() {
    return Dashboard.getInstance(host.getProject());
  }

  public TrackLinkPlugin plugin() {
    return TrackLinkPlugin.getInstance(host.getProject());
  }

  public static <T> T edt(final Callable<T> call) throws Exception {
    // Already on the event thread: call directly, since invokeAndWait from there throws an Error.
    if (EventQueue.isDispatchThread())
      return call.call();
    // Slot 0 holds the result and slot 1 any throwable caught on the event thread.
    final Object[] result = new Object[2];
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        try {
          result[0] = call.call();
        } catch (Throwable e) {
          result[1] = e;
        }
      }
    });
    // Exceptions are rethrown as they are, while Errors such as AssertionError are wrapped in
    // RuntimeException.
    if (result[1] instanceof Exception)
      throw (Exception) result[1];
    if (result[1] != null)
      throw new RuntimeException((Throwable) result[1]);
    return (T) result[0];
  }

  /** Runs later on the event thread, for calls that open a modal dialog. */
  public static void later(Runnable runnable) {
    // Returns at once; the runnable waits in the event queue.
    EventQueue.invokeLater(runnable);
  }

  /** Waits for the condition, checked on the event thread, for up to ten seconds. */
  public static <T> T waitFor(Callable<T> condition) throws Exception {
    // 100 tries, 100 ms apart, give the ten seconds.
    for (int i = 0; i < 100; i++) {
      T value = edt(condition);
      // Null and Boolean.FALSE mean not yet; any other value, even an empty list, ends the wait
      // and is returned.
      if (value != null && !Boolean.FALSE.equals(value))
        return value;
      Thread.sleep(100);
    }
    // Fails the test with the condition's toString.
    throw new AssertionError("waited in vain for " + condition);
  }

  /** The showing dialog whose title contains the text. */
  public static JDialog dialog(final String title) throws Exception {
    return waitFor(new Callable<JDialog>() {
      public JDialog call() {
        for (Window w : Window.getWindows()) {
          // String.valueOf turns a null title into text; the first showing match in window order
          // is returned.
          if (w instanceof JDialog && w.isShowing() && String.valueOf(((JDialog) w).getTitle()).contains(title))
            return (JDialog) w;
        }
        return null;
      }
    });
  }

  /** The components of the type under the container, in order. */
  public static <T> List<T> find(Container container, Class<T> type) {
    List<T> result = new ArrayList<T>();
    // Depth-first, parent before children, so indices follow the component tree; a matching
    // container is still searched inside.
    for (Component c : container.getComponents()) {
      if (type.isInstance(c))
        result.add((T) c);
      if (c instanceof Container)
        result.addAll(find((Container) c, type));
    }
    return result;
  }

  /** Clicks the button with the text under the container, on the event thread. */
  public static void click(final Container container, final String text) throws Exception {
    final AbstractButton button = waitFor(new Callable<AbstractButton>() {
      public AbstractButton call() {
        for (AbstractButton b : find(container, AbstractButton.class)) {
          // The text must match exactly and the button must be showing, so the wait also covers a
          // dialog still being laid out.
          if (text.equals(b.getText()) && b.isShowing())
            return b;
        }
        return null;
      }
    });
    // The click is queued rather than run, since it may open a modal dialog that would block the
    // caller.
    later(new Runnable() {
      public void run() {
        button.doClick();
      }
    });
  }

  public static void write(File file, String text) throws IOException {
    // Parent folders are created first, so nested paths such as src/Shop.java can be written into
    // a new folder.
    file.getParentFile().mkdirs();
    FileWriter out = new FileWriter(file);
    out.write(text);
    out.close();
  }

  public static String read(File file) throws IOException {
    // A missing file reads as empty text, as browserLog does before any browser call.
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
  }

  private static void deleteAll(File file) {
    // listFiles gives null for a plain file or a missing path, which ends the recursion; children
    // are deleted before their folder.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children)
        deleteAll(child);
    }
    file.delete();
  }
}
