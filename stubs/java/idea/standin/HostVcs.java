// Part of the host stand-in (stubs/): IDEA's version control for the project, over the machine's git:
// committed change lists, file history and contents, the diff window, and the commit dialog that
// runs the registered CheckinHandlerFactory handlers before committing.
package idea.standin;

import com.intellij.openapi.diff.DiffContent;
import com.intellij.openapi.diff.DiffManager;
import com.intellij.openapi.diff.DiffRequest;
import com.intellij.openapi.diff.SimpleDiffRequest;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.CommittedChangesProvider;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.RepositoryLocation;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.history.VcsHistorySession;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vcs.versionBrowser.ChangeBrowserSettings;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class HostVcs {
  private static final String SEPARATOR = "\u0001";
  private final Host myHost;
  private final List<CheckinHandlerFactory> myFactories = new CopyOnWriteArrayList<CheckinHandlerFactory>();
  private final GitVcs myVcs;
  final VcsContextFactory myContextFactory = Stand.of(VcsContextFactory.class, this);
  private JFrame myDiffWindow;

  HostVcs(Host host) {
    myHost = host;
    myVcs = new GitVcs(host.myProject);
    host.myProjectServices.put(ProjectLevelVcsManager.class, Stand.of(ProjectLevelVcsManager.class, this));
    host.myProjectServices.put(ChangeBrowserSettings.class, new ChangeBrowserSettings());
    host.myAppServices.put(DiffManager.class, Stand.of(DiffManager.class, new Object() {
      public Object getIdeaDiffTool() {
        return Stand.of(com.intellij.openapi.diff.DiffTool.class, new Object() {
          public void show(DiffRequest request) {
            showDiff((SimpleDiffRequest) request);
          }

          public boolean canShow(DiffRequest request) {
            return request instanceof SimpleDiffRequest;
          }
        });
      }
    }));
  }

  private File root() {
    return myHost.myProjectDir;
  }

  /** Runs git in the project folder; its output, or VcsException when it fails. */
  public String git(String... args) throws VcsException {
    List<String> command = new ArrayList<String>();
    command.add("git");
    command.addAll(Arrays.asList(args));
    try {
      ProcessBuilder builder = new ProcessBuilder(command).directory(root()).redirectErrorStream(true);
      for (String who : new String[] {"AUTHOR", "COMMITTER"}) {
        builder.environment().putIfAbsent("GIT_" + who + "_NAME", "Stand-in User");
        builder.environment().putIfAbsent("GIT_" + who + "_EMAIL", "standin@example.org");
      }
      Process process = builder.start();
      process.getOutputStream().close();
      String output = read(process.getInputStream());
      if (process.waitFor() != 0)
        throw new VcsException("git " + args[0] + ": " + output.trim());
      return output;
    } catch (IOException e) {
      throw new VcsException(e);
    } catch (InterruptedException e) {
      throw new VcsException(e);
    }
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0;)
      out.write(buffer, 0, n);
    return out.toString("UTF-8");
  }

  private String relative(VirtualFile file) {
    return root().toPath().relativize(new File(file.getPath()).toPath()).toString();
  }

  // ProjectLevelVcsManager

  public void registerCheckinHandlerFactory(CheckinHandlerFactory factory) {
    myFactories.add(factory);
  }

  public void unregisterCheckinHandlerFactory(CheckinHandlerFactory factory) {
    myFactories.remove(factory);
  }

  public List<CheckinHandlerFactory> getRegisteredCheckinHandlerFactories() {
    return myFactories;
  }

  private boolean isVersioned() {
    return new File(root(), ".git").exists();
  }

  public VirtualFile[] getAllVersionedRoots() {
    return isVersioned() ? new VirtualFile[] {myHost.myFiles.findFile(root())} : new VirtualFile[0];
  }

  public VirtualFile[] getRootsUnderVcs(AbstractVcs vcs) {
    return getAllVersionedRoots();
  }

  public AbstractVcs getVcsFor(VirtualFile file) {
    return isVersioned() && file != null && file.getPath().startsWith(root().getPath()) ? myVcs : null;
  }

  public AbstractVcs getVcsFor(FilePath path) {
    return getVcsFor(path.getVirtualFile());
  }

  public AbstractVcs[] getAllActiveVcss() {
    return isVersioned() ? new AbstractVcs[] {myVcs} : new AbstractVcs[0];
  }

  // VcsContextFactory

  public FilePath createFilePathOn(VirtualFile file) {
    return filePath(new File(file.getPath()));
  }

  public FilePath createFilePathOn(File file) {
    return filePath(file);
  }

  private FilePath filePath(final File file) {
    return Stand.of(FilePath.class, new Object() {
      public VirtualFile getVirtualFile() {
        return myHost.myFiles.findFile(file);
      }

      public File getIOFile() {
        return file;
      }

      public String getPath() {
        return file.getPath();
      }

      public String getName() {
        return file.getName();
      }

      public String getPresentableUrl() {
        return file.getPath();
      }

      public boolean isDirectory() {
        return file.isDirectory();
      }

      public String toString() {
        return file.getPath();
      }
    });
  }

  /** A git commit id as IDEA's revision number; later commits compare greater. */
  private static VcsRevisionNumber revision(String id, Date date) {
    return new GitRevision(id, date);
  }

  static class GitRevision implements VcsRevisionNumber {
    private final String myId;
    private final Date myDate;

    GitRevision(String id, Date date) {
      myId = id;
      myDate = date;
    }

    public String asString() {
      return myId.substring(0, Math.min(8, myId.length()));
    }

    public int compareTo(VcsRevisionNumber other) {
      return myDate.compareTo(((GitRevision) other).myDate);
    }

    public String toString() {
      return asString();
    }
  }

  /** The committed change lists, newest first, as `git log` gives them, within the settings' dates. */
  List<CommittedChangeList> committedChanges(ChangeBrowserSettings settings) throws VcsException {
    List<String> args = new ArrayList<String>(Arrays.asList("log", "--name-status", "--format=" + SEPARATOR + "%H%n%an%n%ct%n%B" + SEPARATOR));
    if (settings != null && settings.USE_DATE_AFTER_FILTER && settings.getDateAfter() != null)
      args.add("--since=" + settings.getDateAfter().getTime() / 1000);
    if (settings != null && settings.USE_DATE_BEFORE_FILTER && settings.getDateBefore() != null)
      args.add("--until=" + settings.getDateBefore().getTime() / 1000);
    String log = git(args.toArray(new String[args.size()]));
    List<CommittedChangeList> result = new ArrayList<CommittedChangeList>();
    String[] parts = log.split(SEPARATOR);
    for (int i = 1; i + 1 < parts.length; i += 2) {
      String[] header = parts[i].split("\n", 4);
      final String id = header[0];
      final String author = header[1];
      final Date date = new Date(Long.parseLong(header[2].trim()) * 1000);
      final String comment = header.length > 3 ? header[3].trim() : "";
      final List<Change> changes = new ArrayList<Change>();
      for (String line : parts[i + 1].trim().split("\n")) {
        String[] status = line.split("\t");
        if (status.length < 2)
          continue;
        ContentRevision revision = contentRevision(new File(root(), status[status.length - 1]), id, date);
        changes.add(status[0].startsWith("A") ? new Change(null, revision) : status[0].startsWith("D") ? new Change(revision, null) : new Change(revision, revision));
      }
      result.add(Stand.of(CommittedChangeList.class, new Object() {
        public String getCommitterName() {
          return author;
        }

        public Date getCommitDate() {
          return date;
        }

        public long getNumber() {
          return date.getTime();
        }

        public String getComment() {
          return comment;
        }

        public String getName() {
          return comment;
        }

        public Collection<Change> getChanges() {
          return changes;
        }

        public AbstractVcs getVcs() {
          return myVcs;
        }

        public String toString() {
          return id + " " + comment;
        }
      }));
    }
    return result;
  }

  private ContentRevision contentRevision(final File file, final String id, final Date date) {
    return Stand.of(ContentRevision.class, new Object() {
      public String getContent() throws VcsException {
        return git("show", id + ":" + root().toPath().relativize(file.toPath()));
      }

      public FilePath getFile() {
        return filePath(file);
      }

      public VcsRevisionNumber getRevisionNumber() {
        return revision(id, date);
      }
    });
  }

  /** The file's revisions, oldest first. */
  List<VcsFileRevision> history(final File file) throws VcsException {
    final String path = root().toPath().relativize(file.toPath()).toString();
    String log = git("log", "--follow", "--format=%H%n%an%n%ct%n%s", "--", path);
    String[] lines = log.split("\n");
    List<VcsFileRevision> result = new ArrayList<VcsFileRevision>();
    for (int i = 0; i + 3 < lines.length + 1 && i + 2 < lines.length; i += 4) {
      final String id = lines[i];
      final String author = lines[i + 1];
      final Date date = new Date(Long.parseLong(lines[i + 2].trim()) * 1000);
      final String message = i + 3 < lines.length ? lines[i + 3] : "";
      result.add(0, Stand.of(VcsFileRevision.class, new Object() {
        private byte[] myContent;

        public VcsRevisionNumber getRevisionNumber() {
          return revision(id, date);
        }

        public Date getRevisionDate() {
          return date;
        }

        public String getAuthor() {
          return author;
        }

        public String getCommitMessage() {
          return message;
        }

        public void loadContent() throws VcsException {
          myContent = git("show", id + ":" + path).getBytes(StandardCharsets.UTF_8);
        }

        public byte[] getContent() throws IOException {
          if (myContent == null) {
            try {
              loadContent();
            } catch (VcsException e) {
              throw new IOException(e.getMessage());
            }
          }
          return myContent;
        }
      }));
    }
    return result;
  }

  class GitVcs extends AbstractVcs {
    GitVcs(Project project) {
      super(project);
    }

    public String getName() {
      return "git";
    }

    public String getDisplayName() {
      return "Git";
    }

    public Configurable getConfigurable() {
      return null;
    }

    public CommittedChangesProvider getCommittedChangesProvider() {
      return Stand.of(CommittedChangesProvider.class, new Object() {
        public List getCommittedChanges(ChangeBrowserSettings settings, RepositoryLocation location, int maxCount) throws VcsException {
          return committedChanges(settings);
        }
      });
    }

    public VcsHistoryProvider getVcsHistoryProvider() {
      return Stand.of(VcsHistoryProvider.class, new Object() {
        public VcsHistorySession createSessionFor(FilePath path) throws VcsException {
          final List<VcsFileRevision> revisions = history(path.getIOFile());
          return new VcsHistorySession(revisions) {
            protected VcsRevisionNumber calcCurrentRevisionNumber() {
              return revisions.isEmpty() ? null : revisions.get(revisions.size() - 1).getRevisionNumber();
            }
          };
        }
      });
    }
  }

  // The diff window

  void showDiff(SimpleDiffRequest request) {
    DiffContent[] contents = request.getContents();
    String[] titles = request.getContentTitles();
    JPanel panel = new JPanel(new GridLayout(1, contents.length));
    for (int i = 0; i < contents.length; i++) {
      JPanel side = new JPanel(new BorderLayout());
      side.add(new JLabel(titles[i]), BorderLayout.NORTH);
      String text;
      try {
        text = new String(contents[i].getBytes(), StandardCharsets.UTF_8);
      } catch (IOException e) {
        text = e.toString();
      }
      JTextArea area = new JTextArea(text);
      area.setEditable(false);
      area.setName("diff" + i);
      side.add(new JScrollPane(area), BorderLayout.CENTER);
      panel.add(side);
    }
    if (myDiffWindow != null)
      myDiffWindow.dispose();
    myDiffWindow = new JFrame(request.getWindowTitle());
    myDiffWindow.getContentPane().add(panel);
    myDiffWindow.setSize(900, 500);
    myDiffWindow.setLocationRelativeTo(myHost.myWindow.getFrame());
    myDiffWindow.setVisible(true);
  }

  public JFrame getDiffWindow() {
    return myDiffWindow;
  }

  // Commit

  /** The changed files of the project, as `git status` lists them. */
  List<VirtualFile> changedFiles() throws VcsException {
    List<VirtualFile> result = new ArrayList<VirtualFile>();
    for (String line : git("status", "--porcelain", "--untracked-files=all").split("\n")) {
      if (line.length() > 3) {
        VirtualFile file = myHost.myFiles.findFile(new File(root(), line.substring(3).trim()));
        if (file != null)
          result.add(file);
      }
    }
    return result;
  }

  public void showCommitDialog() {
    myHost.myEditors.saveAll();
    try {
      new CommitDialog(changedFiles()).show();
    } catch (VcsException e) {
      com.intellij.openapi.ui.Messages.showErrorDialog(myHost.myWindow.getFrame(), e.getMessage(), "Commit");
    }
  }

  /** The commit dialog: files, message, and the handlers' panels; OK runs the handlers, then git. */
  public class CommitDialog extends DialogWrapper {
    private final List<VirtualFile> myFiles;
    private final JTextArea myMessage = new JTextArea(5, 50);
    private final List<CheckinHandler> myHandlers = new ArrayList<CheckinHandler>();
    private final List<RefreshableOnComponent> myPanels = new ArrayList<RefreshableOnComponent>();
    private final CheckinProjectPanel myPanel = Stand.of(CheckinProjectPanel.class, new Object() {
      public Collection<VirtualFile> getVirtualFiles() {
        return myFiles;
      }

      public Collection<File> getFiles() {
        List<File> files = new ArrayList<File>();
        for (VirtualFile f : myFiles)
          files.add(new File(f.getPath()));
        return files;
      }

      public Collection<VirtualFile> getRoots() {
        return Arrays.asList(getAllVersionedRoots());
      }

      public String getCommitMessage() {
        return myMessage.getText();
      }

      public void setCommitMessage(String message) {
        myMessage.setText(message);
      }

      public Project getProject() {
        return myHost.myProject;
      }

      public JComponent getComponent() {
        return getContentPane() instanceof JComponent ? (JComponent) getContentPane() : null;
      }

      public boolean hasDiffs() {
        return !myFiles.isEmpty();
      }

      public String getCommitActionName() {
        return "Commit";
      }
    });

    CommitDialog(List<VirtualFile> files) {
      super(myHost.myWindow.getFrame(), true);
      myFiles = files;
      for (CheckinHandlerFactory factory : myFactories)
        myHandlers.add(factory.createHandler(myPanel));
      setTitle("Commit Changes");
      init();
    }

    public JTextArea getMessageArea() {
      return myMessage;
    }

    protected JComponent createCenterPanel() {
      JTextArea files = new JTextArea();
      for (VirtualFile f : myFiles)
        files.append(relative(f) + "\n");
      files.setEditable(false);
      JPanel options = new JPanel();
      options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
      for (CheckinHandler handler : myHandlers) {
        RefreshableOnComponent panel = handler.getBeforeCheckinConfigurationPanel();
        if (panel != null) {
          options.add(panel.getComponent());
          panel.restoreState();
          myPanels.add(panel);
        }
      }
      JPanel bottom = new JPanel(new BorderLayout());
      bottom.add(new JLabel("Commit message:"), BorderLayout.NORTH);
      bottom.add(new JScrollPane(myMessage), BorderLayout.CENTER);
      bottom.add(options, BorderLayout.SOUTH);
      return new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(files), bottom);
    }

    protected void doOKAction() {
      if (commit())
        super.doOKAction();
    }

    /** Runs the handlers; when none cancels, commits the files with the message they left. */
    public boolean commit() {
      for (RefreshableOnComponent panel : myPanels)
        panel.saveState();
      for (CheckinHandler handler : myHandlers) {
        if (handler.beforeCheckin() == CheckinHandler.ReturnResult.CANCEL)
          return false;
      }
      try {
        List<String> args = new ArrayList<String>(Arrays.asList("add", "--"));
        for (VirtualFile f : myFiles)
          args.add(relative(f));
        git(args.toArray(new String[args.size()]));
        git("commit", "-m", myMessage.getText());
        for (CheckinHandler handler : myHandlers)
          handler.checkinSuccessful();
        return true;
      } catch (VcsException e) {
        for (CheckinHandler handler : myHandlers)
          handler.checkinFailed(Collections.singletonList(e));
        com.intellij.openapi.ui.Messages.showErrorDialog(myHost.myWindow.getFrame(), e.getMessage(), "Commit");
        return false;
      }
    }
  }

  public String toString() {
    return "Vcs";
  }
}
