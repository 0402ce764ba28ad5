/*
 * Maps version-control history onto the IDE's file model: it collects committed change sets for
 * every versioned root of a project, finds the history revisions of a file, and opens revisions or
 * diffs in the editor. getVirtualFileByIOFile turns a repository path into a local VirtualFile.
 * When the file is not on disk, it returns a MockVirtualFile. That mock file reads its content
 * from the revision dated nearest to a given time, via getAppropriateRevisionPair and
 * getRevisionsFromVcsHistory. getModuleRoots feeds both the change-set query and the search for a
 * path's enclosing root.
 */
package com.almworks.tracklink.vcslinks;

import com.almworks.tracklink.util.StringBundle;
import com.almworks.util.Log;
import com.almworks.util.Procedure;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.diff.DiffManager;
import com.intellij.openapi.diff.DiffTool;
import com.intellij.openapi.diff.SimpleDiffRequest;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.CommittedChangesProvider;
import com.intellij.openapi.vcs.DefaultRepositoryLocation;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.RepositoryLocation;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.checkin.DifferenceType;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.history.VcsHistorySession;
import com.intellij.openapi.vcs.versionBrowser.ChangeBrowserSettings;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import com.intellij.openapi.vcs.vfs.AbstractVcsVirtualFile;
import com.intellij.openapi.vcs.vfs.VcsFileSystem;
import com.intellij.openapi.vcs.vfs.VcsVirtualFile;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.peer.PeerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VCSUtil {
  private static final Logger LOG = Logger.getInstance("#com.almworks.tracklink.vcslinks.VCSUtil");
  /**
   * One minute in milliseconds; MockVirtualFile uses it as the widest allowed gap between a wanted
   * date and a revision date.
   */
  public static final long MIN_DIFF = 60 * 1000L;
  /**
   * User-data keys for a file's modification date and difference type.
   */
  public static final Key<Date> VCS_MODIFICATION_DATE = new Key<Date>("TrackLink.VcsModificationDate");
  public static final Key<DifferenceType> VCS_DIFFERENCE_TYPE = new Key<DifferenceType>("TrackLink.VcsDifferenceType");
  private static final String CVS_VCS_NAME = "cvs";

    /**
     * Passes one ChangeSet per committed change list of every versioned root to sink. It
     * configures the project's own ChangeBrowserSettings component, so the date filters set here
     * stay on that shared object after the call. A root without a committed-changes provider is
     * skipped, and a VcsException for one root is logged without stopping the others.
     */
    @Nullable
  public static void getAllChangeSets(Project project, @Nullable Date dateAfter, @Nullable Date dateBefore, Procedure<ChangeSet> sink) {
    Log.debug("getAllChangeSets(project:" + project + ", after:" + dateAfter + ", before:" + dateBefore + ")");
    ChangeBrowserSettings settings =
      project.getComponent(ChangeBrowserSettings.class);
    if (settings == null) {
      Log.warn("no ChangeBrowserSettings");
      return;
    }
    // A date at epoch zero is treated as no bound, so its filter is switched off instead of
    // filtering from 1970.
    if (dateAfter != null && dateAfter.getTime() == 0L)
      dateAfter = null;
    settings.setDateAfter(dateAfter);
    settings.USE_DATE_AFTER_FILTER = dateAfter != null;
      if (dateBefore != null && dateBefore.getTime() == 0L)
          dateBefore = null;
      settings.setDateBefore(dateBefore);
      settings.USE_DATE_BEFORE_FILTER = dateBefore != null;
    // User and change-number filters are cleared so that only the date range limits the result.
    settings.USE_USER_FILTER = false;
    settings.USE_CHANGE_AFTER_FILTER = false;
    settings.USE_CHANGE_BEFORE_FILTER = false;
    List<Pair<VirtualFile, AbstractVcs>> moduleRoots = getModuleRoots(project);
    Log.debug("getModuleRoots() = #" + moduleRoots.size());
    for (Pair<VirtualFile, AbstractVcs> pair : moduleRoots) {
      Log.debug("querying for " + pair);
      if (pair == null)
        continue;
      VirtualFile contentRoot = pair.getFirst();
      AbstractVcs vcs = pair.getSecond();
      if (contentRoot == null || vcs == null) {
        Log.warn("Bad pair (Module content root, AbstractVCS): " + pair);
        continue;
      }
        // Each root is queried with its own location.
        RepositoryLocation repositoryLocation = new DefaultRepositoryLocation(contentRoot.getPresentableUrl());
      LOG.debug("Loading history from: " + vcs.getDisplayName() + " root: " + contentRoot);

        CommittedChangesProvider committedChangesProvider = vcs.getCommittedChangesProvider();
        if (committedChangesProvider == null) {
            Log.warn("versions provider == null for " + contentRoot);
            continue;
        }
        try {
            // Settings are shared across roots, so each root sees the same date window.
            List<CommittedChangeList> changeLists = committedChangesProvider.getCommittedChanges(settings, repositoryLocation, 0);
            Log.debug("getFilteredVersions() = #" + changeLists.size());
            for (CommittedChangeList repositoryVersion : changeLists) {
                sink.process(new ChangeSet(contentRoot, vcs, repositoryVersion));
            }
        } catch (VcsException e) {
            Log.debug("getFilteredVersions() got an exception, ignoring: " + e);
        }

    }
  }

  /**
   * Returns the file's revisions, each wrapped so that its content loads once, ordered by
   * RevisionComparator. The block history provider is preferred, with the plain history provider
   * as fallback.
   */
  public static List<VcsFileRevision> getRevisionsFromVcsHistory(VirtualFile virtualFile, Project project) throws VcsException {
      List <VcsFileRevision> result = new ArrayList<VcsFileRevision>();
      FilePath filePath = PeerFactory.getInstance().getVcsContextFactory().createFilePathOn(virtualFile);
      AbstractVcs vcsFor = getVcsFor(project, virtualFile);
      // A file that no VCS manages has no history.
      if (vcsFor == null)
          return result;
      VcsHistoryProvider historyProvider = vcsFor.getVcsBlockHistoryProvider();
      if (historyProvider == null) {
          historyProvider = vcsFor.getVcsHistoryProvider();
      }
      VcsHistorySession session = historyProvider.createSessionFor(filePath);
      final List<VcsFileRevision> revisionList = session.getRevisionList();
      Collections.sort(revisionList, new RevisionComparator());
      for (VcsFileRevision revision : revisionList) {
          result.add(new VcsFileRevisionWrapper(virtualFile, project, revision));
      }
      return result;
  }

  /**
   * Both revisions are loaded before the request is built, so a load failure surfaces as an
   * exception and no dialog opens; the panes are titled with the revision numbers.
   */
  public static void showDiffDialog(VcsFileRevision v1, VcsFileRevision v2, Project project, VirtualFile file) throws VcsException, IOException {
      v1.loadContent();
      v2.loadContent();
      DiffManager diff = DiffManager.getInstance();
      DiffTool ideaDiffTool = diff.getIdeaDiffTool();
      SimpleDiffRequest request = new SimpleDiffRequest(project, file.getPath());
      request.setContents(new CustomDiffContent(file,v1),
                          new CustomDiffContent(file, v2));
      request.setContentTitles(v1.getRevisionNumber().asString(), v2.getRevisionNumber().asString());
      ideaDiffTool.show(request);
  }

  /**
   * Opens the given revision read-only in an editor through a VCS-backed virtual file at the same
   * path.
   */
  public static void showRevision(Project project, VirtualFile file, VcsFileRevision revision) {
      VcsVirtualFile vcsVirtualFile = new VcsVirtualFile(file.getPath(), revision, VcsFileSystem.getInstance());
      new OpenFileDescriptor(project, vcsVirtualFile).navigate(true);
  }

  /**
   * Mock files carry the VCS chosen when they were created, since the manager cannot resolve a
   * path that is absent on disk. For other files, any Throwable from the manager yields null.
   */
  private static AbstractVcs getVcsFor(Project project, VirtualFile file) {
      AbstractVcs vcs = null;
      ProjectLevelVcsManager projectLevelVcsManager = ProjectLevelVcsManager.getInstance(project);
      if (file instanceof MockVirtualFile) {
          vcs = ((MockVirtualFile)file).getVcs();
      } else {
          try {
              vcs = projectLevelVcsManager.getVcsFor(file);
          }
          catch (Throwable e) {
              //ignore
          }
      }
      return vcs;
  }

  /**
   * Pairs each versioned root with its VCS, dropping roots the manager maps to no VCS; an empty
   * list means nothing is versioned.
   */
  private static List<Pair<VirtualFile, AbstractVcs>> getModuleRoots(Project project) {
      List<Pair<VirtualFile, AbstractVcs>> result = new ArrayList<Pair<VirtualFile, AbstractVcs>>();
      ProjectLevelVcsManager vcsManager = ProjectLevelVcsManager.getInstance(project);
      VirtualFile[] roots = vcsManager.getAllVersionedRoots();
      for (int i = 0; i < roots.length; i++) {
          VirtualFile root = roots[i];
          AbstractVcs vcs = vcsManager.getVcsFor(root);
          if (vcs != null) {
              result.add(Pair.create(root, vcs));
          }
      }
      return result;
  }


  /**
   * Resolves a repository file path to a local VirtualFile, or to a MockVirtualFile when nothing
   * exists on disk but the path lies under a versioned root. Directories give null. The path is
   * built in one of three ways: it is already absolute, it is matched against moduleRoot, or it is
   * appended to the project base dir.
   */
  @Nullable
  public static VirtualFile getVirtualFileByIOFile(Project project, File file, @Nullable VirtualFile moduleRoot,
    @Nullable AbstractVcs vcs, Date date)
  {
    String path = file.getPath();
    if (path == null)
      path = "/";
    // Paths starting with two slashes or two backslashes are never used as-is, even when File
    // calls them absolute.
    boolean perforceHack = path.startsWith("\\\\") || path.startsWith("//");
    String newPath;
    if (Comparing.strEqual(path, file.getAbsolutePath()) && !perforceHack)
      newPath = file.getAbsolutePath();
    else if (moduleRoot != null) {
      String nmp = normalizePath(moduleRoot.getPath());
      String nrp = normalizePath(path);
      final int nrpLen = nrp.length();
      int copyFrom = -1;
      // Grows a suffix of the root path one segment at a time, for as long as it occurs in the
      // repository path at segment boundaries. Example: root /home/u/proj/src and path
      // proj/src/a/B.java match "src" and then "proj/src", each ending at index 8; "u/proj/src"
      // fails. The result is /home/u/proj/src/a/B.java.
      for (int e, f, k = nmp.length(); k > 0;) {
        k = nmp.lastIndexOf('/', k - 1);
        final String sought = nmp.substring(Math.max(0, k + 1));
        f = nrp.indexOf(sought);
        // A match must start at the beginning of the path or right after a '/'.
        if (f < 0 || f > 0 && nrp.charAt(f - 1) != '/')
          break;
        e = f + sought.length();
        // A match must also end at a '/' or at the end of the path, so "src" does not match inside
        // "srcs".
        if (e < nrpLen && nrp.charAt(e) != '/')
          break;
        copyFrom = e;
      }
      if (copyFrom < 0) {
        Log.debug("cannot guess VirtualFile from repository path [" + moduleRoot.getPath() + ", " + path + "]");
        return null;
      }
      // The root path plus whatever follows the longest matched suffix.
      newPath = nmp + nrp.substring(copyFrom);
      // For CVS, the "/Attic/" segment (7 characters) is removed only when it is the last
      // directory. So /x/Attic/F.java becomes /x/F.java.
      if (vcs != null && CVS_VCS_NAME.equalsIgnoreCase(vcs.getName())) {
        int attic = newPath.lastIndexOf("/Attic/");
        if (attic >= 0) {
          if (newPath.indexOf('/', attic + 7) < 0) {
            newPath = newPath.substring(0, attic + 1) + newPath.substring(attic + 7);
          }
        }
      }
      // The path was built with '/' and is turned back into platform separators for the
      // java.io.File lookup.
      if (File.separatorChar != '/')
        newPath = newPath.replace('/', File.separatorChar);
      Log.debug("mapped " + path + " to " + newPath);
    } else {
      // Without a module root, everything from the path's first separator onward goes under the
      // project base dir. For example, proj/a/B.java gives base/a/B.java and a bare B.java gives
      // base/B.java.
      VirtualFile baseDir = project.getBaseDir();
      if (baseDir == null) {
        newPath = path;
      } else {
        String projectFilePath = baseDir.getPath();
        String filePath = path;
        int pos = firstSeparatorIndex(filePath);
        if (pos > -1) {
          filePath = filePath.substring(pos);
        } else {
          filePath = File.separator + filePath;
        }
        newPath = projectFilePath + filePath;
      }
    }

    // Real files on disk take precedence; a mock is made only when the local lookup finds nothing.
    VirtualFile result = LocalFileSystem.getInstance().findFileByIoFile(new File(newPath));
    if (result == null) {
      result = createMockVirtualFile(project, newPath, date);
    }
    if (result != null && result.isDirectory())
      return null;
    if (result == null)
      Log.debug("cannot find VirtualFile " + newPath);
    return result;
  }

  /**
   * Returns a MockVirtualFile bound to the VCS of the nearest versioned root enclosing path, or
   * null when no root encloses it.
   */
  @Nullable
  public static VirtualFile createMockVirtualFile(Project project, String path, Date date) {
    Pair<VirtualFile,AbstractVcs> pair = getAppropriateModuleRoot(project, path);
    if (pair != null) {
      Log.debug("creating mock VirtualFile " + path);
      return new MockVirtualFile(project, path, LocalFileSystem.getInstance(), pair.getSecond(), date);
    } else {
      Log.debug("file is under no content root: " + path);
      return null;
    }
  }

  /**
   * Collapses each run of '/' or '\' into one '/' and drops a single trailing '/'; for example
   * C:\a\\b\ becomes C:/a/b.
   */
  private static String normalizePath(@NotNull String path) {
    if (path.length() == 0)
      return path;
    String result = path.replaceAll("[\\\\\\/]+", "/");
    int l = result.length();
    if (l > 0 && result.charAt(l - 1) == '/')
      result = result.substring(0, l - 1);
    return result;
  }

  /**
   * Index of the first '/' or '\', whichever comes first; gives -1 only when neither occurs.
   */
  private static int firstSeparatorIndex(String path) {
    int f = path.indexOf('/');
    int b = path.indexOf('\\');
    return (f >= 0 && b >= 0 ? Math.min(f, b) : Math.max(f, b));
  }

  private static int lastSeparatorIndex(String path) {
    return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
  }

  /**
   * Roots are keyed by java.io.File, so the match uses File equality. Walking up from the path
   * through its parents returns the innermost enclosing root first.
   */
  private static Pair<VirtualFile,AbstractVcs> getAppropriateModuleRoot(Project project, String filePath) {
      List<Pair<VirtualFile, AbstractVcs>> roots = getModuleRoots(project);
      Map<File, Pair<VirtualFile, AbstractVcs>> ioRoots = new TreeMap<File, Pair<VirtualFile, AbstractVcs>>();
      for (Pair<VirtualFile, AbstractVcs> pair : roots) {
          ioRoots.put(new File(pair.getFirst().getPath()), pair);
      }
    for (File f = new File(filePath); f != null; f = f.getParentFile()) {
      Pair<VirtualFile,AbstractVcs> pair = ioRoots.get(f);
      if (pair != null)
        return pair;
    }
    return null;
  }

  /**
   * Finds the revision whose date is closest to date and strictly less than minAllowedDiff away.
   * It returns that revision with the one listed just before it, which is null when the match is
   * first. Example: date 12:00:30, revisions at 11:00, 12:00 and 12:05, and a one-minute limit:
   * only 12:00 qualifies (30 s), so the pair is (11:00, 12:00). It returns null on a VcsException
   * or when no revision is close enough.
   */
  @Nullable
    public static Pair<VcsFileRevision, VcsFileRevision> getAppropriateRevisionPair(Project project, VirtualFile file, Date date, long minAllowedDiff) {
      long minDiff = minAllowedDiff;
      List<VcsFileRevision> revisionList = null;
      try {
          revisionList = VCSUtil.getRevisionsFromVcsHistory(file, project);
      } catch (VcsException e) {
          return null;
      }
      VcsFileRevision candidate = null;
      VcsFileRevision candidatePrev = null;
      VcsFileRevision prevRevision = null;
      // The strict comparison keeps the earliest of revisions that are equally close.
      for (VcsFileRevision currentRevision : revisionList) {
          long currentDiff = Math.abs(currentRevision.getRevisionDate().getTime() - date.getTime());
          if (currentDiff < minDiff) {
              minDiff = currentDiff;
              candidate = currentRevision;
              candidatePrev = prevRevision;
          }
          prevRevision = currentRevision;
      }
      if (minDiff <= minAllowedDiff && candidate != null) {
          return Pair.create(candidatePrev, candidate);
      } else
          return null;
  }

  /**
   * A non-directory file standing for a path absent on disk. It remembers its VCS and a target
   * date, and its contents are those of the revision nearest that date. Equality and hashing use
   * the URL, so it equals any VirtualFile with the same URL.
   */
  public static class MockVirtualFile extends AbstractVcsVirtualFile {
    private final Project myProject;
      private AbstractVcs myVcs;
      private Date myDate;

    public MockVirtualFile(Project project, String path, VirtualFileSystem fileSystem, AbstractVcs vcsFor, Date date) {
      super(path, fileSystem);
      myProject = project;
        myVcs = vcsFor;
        myDate = date;
    }

    /**
     * Looks up the history each time it is called; if no revision lies within one minute of the
     * stored date, it throws an IOException.
     */
    public byte[] contentsToByteArray() throws IOException {
        Pair<VcsFileRevision, VcsFileRevision> revisionPair = getAppropriateRevisionPair(myProject, this, myDate, MIN_DIFF);
        if (revisionPair != null) {
            return revisionPair.getSecond().getContent();
        } else {
            throw new IOException(StringBundle.get("errors.vcs.cannot.get.content"));
        }
    }

    public boolean isDirectory() {
      return false;
    }

      public AbstractVcs getVcs() {
          return myVcs;
      }

      public boolean equals(Object obj) {
          if (this == obj) {
              return true;
          }
          if (obj instanceof VirtualFile) {
              return Comparing.strEqual(getUrl(), ((VirtualFile)obj).getUrl());
          }
          return false;
      }

      public int hashCode() {
          return getUrl().hashCode();
      }

      public String toString() {
          return getPath() + "{VCS: " + myVcs + "; Date: " + myDate + "}";
      }
  }
}
