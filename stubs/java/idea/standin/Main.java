// The start of the host stand-in (stubs/): on its first run it copies the sample (stubs/sample) into
// the run folder and gives the sample project a git history; then it starts the sample tracker
// application and opens the project in the host, as IDEA would with the plug-in installed.
package idea.standin;

import com.almworks.tracker.alpha.TrackerApp;
import com.almworks.tracker.eapi.alpha.TrackerApplication;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Main {
  public static void main(String[] args) throws Exception {
    final File sample = new File(args.length > 0 ? args[0] : "stubs/sample").getAbsoluteFile();
    final File run = new File(args.length > 1 ? args[1] : "target/standin").getAbsoluteFile();
    boolean fresh = !new File(run, "project").exists();
    if (fresh) {
      copy(new File(sample, "project"), new File(run, "project"));
      copy(new File(sample, "tracker"), new File(run, "tracker"));
      copy(new File(sample, "prefs"), new File(run, "prefs"));
    }
    System.setProperty("java.util.prefs.userRoot", new File(run, "prefs").getPath());
    if (System.getProperty("standin.browser") == null)
      System.setProperty("standin.browser", new File(sample, "browser.sh").getPath());
    System.setProperty("standin.exitOnClose", "true");
    if (fresh)
      makeHistory(new File(run, "project"));
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        try {
          TrackerApp.start(TrackerApplication.DESKZILLA, null);
          Host.start(new File(run, "project"), run);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  static void copy(File from, File to) throws IOException {
    if (from.isDirectory()) {
      to.mkdirs();
      for (String name : from.list())
        copy(new File(from, name), new File(to, name));
    } else {
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Two commits: the sample as it is, an hour ago, then a fix whose message names bug#102. */
  static void makeHistory(File project) throws Exception {
    git(project, "init", "-q");
    git(project, "add", "-A");
    String hourAgo = (System.currentTimeMillis() / 1000 - 3600) + " +0000";
    gitAt(project, hourAgo, "commit", "-q", "-m", "Import the shop");
    FileWriter out = new FileWriter(new File(project, "src/org/example/shop/Checkout.java"), true);
    out.write("// checked for an empty cart\n");
    out.close();
    git(project, "commit", "-q", "-a", "-m", "Check the cart before checkout, fixes bug#102");
  }

  static void git(File dir, String... args) throws Exception {
    gitAt(dir, null, args);
  }

  /** Runs git as the sample's user; a date given is the commit's. */
  static void gitAt(File dir, String date, String... args) throws Exception {
    String[] command = new String[args.length + 5];
    command[0] = "git";
    command[1] = "-c";
    command[2] = "user.name=Sample User";
    command[3] = "-c";
    command[4] = "user.email=sample@example.org";
    System.arraycopy(args, 0, command, 5, args.length);
    ProcessBuilder builder = new ProcessBuilder(command).directory(dir).inheritIO();
    if (date != null) {
      builder.environment().put("GIT_AUTHOR_DATE", date);
      builder.environment().put("GIT_COMMITTER_DATE", date);
    }
    Process p = builder.start();
    if (p.waitFor() != 0)
      throw new IOException("git " + args[0] + " failed");
  }
}
