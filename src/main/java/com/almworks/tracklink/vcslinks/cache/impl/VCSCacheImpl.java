/*
 * Keeps a persistent index, per project, from issue-tracker URLs found in VCS commit comments to
 * the file revisions of those commits. doUpdate fetches change sets since the last check and
 * parses each comment for URLs of known link types. put then appends URL strings to one store and
 * serialized VirtualFileRevision records to another, and links them in memory by integer ids.
 * getFiles and getAllCachedURLs update first when forced or when the refresh period has passed,
 * then read from those stores. getState and loadState go through writeExternal and readExternal,
 * which save and restore the store names, the last check time and the (url id, revision id) pairs.
 */
package com.almworks.tracklink.vcslinks.cache.impl;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.TrackLinkCaches;
import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.codelinks.cache.impl.DataFile;
import com.almworks.tracklink.codelinks.cache.impl.DataInputStream;
import com.almworks.tracklink.codelinks.highlight.CodeParser;
import com.almworks.tracklink.findusages.FindUtils;
import com.almworks.tracklink.vcslinks.ChangeSet;
import com.almworks.tracklink.vcslinks.VCSUtil;
import com.almworks.tracklink.vcslinks.cache.VCSCache;
import com.almworks.tracklink.vcslinks.comments.CommentParser;
import com.almworks.util.Log;
import com.almworks.util.Procedure;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangesUtil;
import com.intellij.openapi.vcs.checkin.DifferenceType;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.xmlb.XmlSerializerUtil;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TObjectIntHashMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Three structures must agree on ids: ids from myUrlCache key myUrlToRevisionId, whose lists hold
 * ids into myRevisionsCache. ensureInitialized or readExternal must create the stores before put
 * or any lookup.
 */
@State(name = "TL_VCS_CACHE", storages = {@Storage(
  id = "TLComponents.TL_COLLECTION_CHACHE",
  file = "$PROJECT_FILE$")}
)
public class VCSCacheImpl implements VCSCache, ProjectComponent, PersistentStateComponent<VCSCacheImpl.ConfigBean> {
  /**
   * Refresh period in minutes.
   */
  private static final int DEFAULT_REFRESH_PERIOD = 15;

  @Nullable
  private Project myProject;

  // Start time of the last completed update, where 0 means never updated. It is changed in place
  // rather than replaced.
  @NotNull
  private final Date myLastCheckDate = new Date(0);


  private final IssueLinkModel myModel;
  private final CodeParser myParser;
  private final ArtifactInfoCache myCache;
  // Set by updateNextTime so the next isUpdateNeeded passes; only the end of doUpdate clears it.
  private boolean myUpdateNextTimeFlag = false;

  /**
   * url -> record
   */
  private IndexedRecordList myUrlCache;

  /**
   * revision -> record
   */
  private IndexedRecordList myRevisionsCache;

  /**
   * last check date followed by (url id, revision id) pairs
   */
  private DataFile myUrlRevisionMap;

  public static class ConfigBean {
    public String myUrlRevisionMapName;
    public String myRevisionsCacheName;
    public String myUrlCacheName;
  }

  public ConfigBean myConfigBean = new ConfigBean();

  // Rebuilt from myUrlRevisionMap in readExternal and written back to it in writeExternal.
  private final TIntObjectHashMap<TIntArrayList> myUrlToRevisionId = new TIntObjectHashMap();
  /**
   * url->id of corresponding url
   */
  private TObjectIntHashMap<String> myUrlIds;

  private static final long DAY = 24 * 60 * 60 * 1000;
  private static final int MAX_DESCRIPTION_LENGTH = 120;

  public VCSCacheImpl(Project project) {
    myProject = project;
    myCache = TrackLinkCaches.getInstance().getArtifactInfoCache();
    TrackLinkPlugin plugin = TrackLinkPlugin.getInstance(project);
    myModel = plugin.getIssueModel();
    myParser = plugin.getParser();
  }

  public void projectOpened() {
  }

  public void projectClosed() {
    myProject = null;
  }

  @NonNls
  @NotNull
  public String getComponentName() {
    return "TL_VCS_CACHE";
  }

  public void initComponent() {
  }

  public void disposeComponent() {
  }

  // Example: a last check at time T gives T + 15 * 60 * 1000 = T + 900000 ms. Never checked gives
  // 0, which is not later than the current time, so an update is due.
  private long getNextCheckDate() {
    if (myLastCheckDate.getTime() == 0) return 0L;
    return myLastCheckDate.getTime() + DEFAULT_REFRESH_PERIOD * 60 * 1000;
  }

  public long getLastUpdateTime() {
    return myLastCheckDate.getTime();
  }

  public void updateNextTime() {
    myUpdateNextTimeFlag = true;
  }

  public boolean isUpdateNeeded() {
    return myUpdateNextTimeFlag || getNextCheckDate() <= System.currentTimeMillis();
  }

  // Without a parser or an open project, nothing changes, including the check date and the force
  // flag.
  private void doUpdate() {
    final Project project = myProject;
    if (myParser == null || project == null) return;
    ensureInitialized();
    Log.debug("doUpdate()");
    // Captured before the fetch, so the stored check time is the moment the update started.
    long updateTime = System.currentTimeMillis();

    Date dateBefore = null;
    long longDateAfter = myLastCheckDate.getTime();
    // The lower bound is rounded down to a whole epoch day. A last check at 129600000 ms (36
    // hours) becomes 86400000 ms, so that whole day is fetched again; 0 means no lower bound.
    Date dateAfter = longDateAfter == 0 ? null : new Date((longDateAfter / DAY) * DAY);
    VCSUtil.getAllChangeSets(project, dateAfter, dateBefore, new Procedure<ChangeSet>() {
      public void process(ChangeSet changeSet) {
        Log.debug("got change set " + changeSet);
        CommittedChangeList repositoryVersion = changeSet.getVcsChangeSet();
        String description = repositoryVersion.getComment();

        Collection<ArtifactInfo> infos = getArtifactInfos(description);
        Log.debug("getArtifactInfos() = #" + infos.size());
        if (infos.isEmpty()) return;
        changeSet.getVcs();
        changeSet.getContentRoot();
        Date date = repositoryVersion.getCommitDate();
        Collection<Change> changes = repositoryVersion.getChanges();
        String firstLine = getFirstLine(description);
        // The same revision list is attached to every URL found in this comment.
        List<VirtualFileRevision> virtualFileRevisions = getVirtualFileRevisions(changes, date, firstLine);
        for (ArtifactInfo info : infos)
          put(info.getUrl(), virtualFileRevisions);
      }
    });
    myLastCheckDate.setTime(updateTime);
    myUpdateNextTimeFlag = false;
  }

  // Flattens the comment to one line. Past 120 characters it is cut to 120 and padded to three
  // trailing dots. A cut ending in "x." gets two dots ("x...", 122 characters); one ending in a
  // letter gets three (123 characters).
  private String getFirstLine(String description) {
    String inline = StringUtil.convertLineSeparators(description).replace('\n', ' ');
    if (inline.length() > MAX_DESCRIPTION_LENGTH) {
      inline = inline.substring(0, MAX_DESCRIPTION_LENGTH);
      int dots = 3;
      for (; dots > 0 && inline.charAt(inline.length() - 4 + dots) == '.'; dots--) ;
      for (int i = 0; i < dots; i++)
        inline += '.';
    }
    return inline;
  }

  // An empty list returns before the map is marked dirty or the URL is registered. Each revision
  // is appended as a new record, even if equal bytes were stored before, and its id joins the
  // URL's list.
  private void put(@NotNull String url, @NotNull List<VirtualFileRevision> fileRevisions) {
    if (fileRevisions.isEmpty()) return;
    // writeExternal rewrites the pair file only when this flag is set.
    myUrlRevisionMap.setDirty();
    int urlId;
    if (myUrlIds.containsKey(url))
      urlId = myUrlIds.get(url);
    else {
      urlId = myUrlCache.addUFT8String(url);
      myUrlIds.put(url, urlId);
    }

    TIntArrayList revisionIds = myUrlToRevisionId.get(urlId);
    if (revisionIds == null) {
      revisionIds = new TIntArrayList();
      myUrlToRevisionId.put(urlId, revisionIds);
    }

    for (VirtualFileRevision revision : fileRevisions) {
      int revisionId = myRevisionsCache.addRecord(revision.getBytes());
      revisionIds.add(revisionId);
    }
  }

  @NotNull
  public Set<VirtualFileRevision> getFiles(String url, @Nullable Boolean refresh) {
    Log.debug("getFiles(" + url + ", " + refresh + ")");
    Project project = myProject;
    if (project == null) {
      Log.debug("null project");
      return Collections.emptySet();
    }
    // A non-null refresh overrides the schedule: TRUE always updates, FALSE never does, and null
    // defers to isUpdateNeeded.
    final boolean update;
    if (refresh != null) update = refresh;
    else update = isUpdateNeeded();
    if (update)
      doUpdate();
    // Needed even after doUpdate, which returns without initializing when there is no parser.
    ensureInitialized();
    if (!myUrlIds.containsKey(url)) {
      return Collections.emptySet();
    }
    int urlId = myUrlIds.get(url);
    TIntArrayList revisionIds = myUrlToRevisionId.get(urlId);
    if (revisionIds == null) {
      return Collections.emptySet();
    }
    // Records that decode to the same file, date and change type collapse into one entry here.
    HashSet<VirtualFileRevision> result = new HashSet();
    try {
      for (int i = 0; i < revisionIds.size(); i++) {
        VirtualFileRevision revision = VirtualFileRevision
          .fromBytes(myRevisionsCache.getRecord(revisionIds.get(i)), project);
        if (revision != null) result.add(revision);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return result;
  }

  public Set<String> getAllCachedURLs() {
    Log.debug("getAllCachedURLs()");
    if (isUpdateNeeded())
      doUpdate();
    return new HashSet(Arrays.asList(myUrlIds.keys()));
  }

  public boolean isEmpty() {
    return myUrlIds == null || myUrlIds.isEmpty();
  }

  // Returns artifact snapshots for the distinct comment URLs that match at least one of the
  // model's reference link types. The result is empty for a null or empty comment or when there is
  // no artifact cache.
  private Collection<ArtifactInfo> getArtifactInfos(String description) {
    if (description == null || description.length() == 0) return Collections.emptyList();
    Set<String> urls = new HashSet();
    CommentParser commentParser = new CommentParser(description, myModel);
    urls.addAll(commentParser.getUrls());

    Collection<ArtifactInfo> result = new HashSet<ArtifactInfo>();
    if (myCache == null) return result;
    List<CodeLinkType> referenceTypes = myModel.getReferenceTypes();
    CodeLinkType[] codeLinkTypes = referenceTypes.toArray(new CodeLinkType[referenceTypes.size()]);
    for (String url : urls) {
      if (FindUtils.filterCodeLinkTypes(codeLinkTypes, url).length > 0)
        result.add(myCache.getArtifactInfoSnapshot(url));
    }

    return result;
  }

  // Makes one revision per change that has a local virtual file, all sharing the commit date and
  // the shortened comment. NEW maps to INSERTED, DELETED to DELETED, and any other type to
  // MODIFIED.
  private List<VirtualFileRevision> getVirtualFileRevisions(Collection<Change> changes, @NotNull Date date, String description) {
    Project project = myProject;
    if (project == null) return Collections.emptyList();
    List<VirtualFileRevision> result = new ArrayList();
    for (Change change : changes) {
      VirtualFile virtualFile = ChangesUtil.getFilePath(change).getVirtualFile();
      if (virtualFile == null) continue;
      DifferenceType differenceType;
      if (change.getType() == Change.Type.NEW)
        differenceType = DifferenceType.INSERTED;
      else if (change.getType() == Change.Type.DELETED)
        differenceType = DifferenceType.DELETED;
      else differenceType = DifferenceType.MODIFIED;
      VirtualFileRevision fileRevision = new VirtualFileRevision(virtualFile, description, date, differenceType);
      result.add(fileRevision);
    }
    return result;
  }

  // Either all four fields are set or none are, which the assertion checks. Fresh stores are keyed
  // by the project's hash code; with no project, the fields stay null.
  private void ensureInitialized() {
    if (myRevisionsCache != null && myUrlCache != null && myUrlRevisionMap != null && myUrlIds != null) return;
    assert (myRevisionsCache == null && myUrlCache == null && myUrlRevisionMap == null && myUrlIds == null)
                     : "" + myRevisionsCache + myUrlCache + myUrlRevisionMap + myUrlIds;
    final Project project = myProject;
    if (project == null) return;
    final File dataHome = TrackLinkPlugin.getSystemHome();

    try {
      myUrlCache = IndexedRecordList.newUnique(dataHome, "url", project.hashCode());
      myRevisionsCache = IndexedRecordList.newUnique(dataHome, "rev", project.hashCode());
      myUrlRevisionMap = DataFile.newUnique(dataHome, "map", project.hashCode());
      myUrlIds = new TObjectIntHashMap();

    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  // Reopens the three stores named in myConfigBean and rebuilds the URL id map. The map file is an
  // 8-byte check date followed by 8-byte int pairs, so a 24-byte file yields the date and two
  // pairs.
  public void readExternal() {
    final File dataHome = TrackLinkPlugin.getSystemHome();
    try {
      myUrlCache = IndexedRecordList.fromConfig(myConfigBean.myUrlCacheName, dataHome, "url");
      myRevisionsCache = IndexedRecordList.fromConfig(myConfigBean.myRevisionsCacheName, dataHome, "rev");
      myUrlRevisionMap = DataFile.fromConfig(myConfigBean.myUrlRevisionMapName, dataHome, "map");

      // Under 8 bytes cannot hold the leading 8-byte check date, so all stores are discarded and
      // rebuilt empty.
      if (myUrlRevisionMap.length() < 8) {
        myUrlIds = new TObjectIntHashMap();
        // file corrupted
        resetCaches();
        return;
      }
      myUrlIds = myUrlCache.loadToIdMap(IndexedRecordList.UTF8_STRING_LOADER);
      DataInputStream inputStream = myUrlRevisionMap.getInputStream();
      myLastCheckDate.setTime(inputStream.readLong());
      while (!inputStream.atEnd()) {
        int urlId = inputStream.readInt();
        int revId = inputStream.readInt();
        TIntArrayList revisionIds = myUrlToRevisionId.get(urlId);
        if (revisionIds == null) {
          revisionIds = new TIntArrayList();
          myUrlToRevisionId.put(urlId, revisionIds);
        }
        revisionIds.add(revId);
      }
    } catch (IOException e) {
      // Stores that cannot be read are dropped and rebuilt empty, as for a corrupted pair file.
      Log.warn("cannot read the VCS link cache", e);
      myUrlCache = null;
      myRevisionsCache = null;
      myUrlRevisionMap = null;
      myUrlIds = null;
      myUrlToRevisionId.clear();
      resetCaches();
    }
  }

  // From the short-file path all four fields are set, so ensureInitialized does nothing and the
  // existing stores are emptied. After the catch nulls them, new stores are created first. A check
  // date of 0 makes the next update fetch with no date bound.
  private void resetCaches() {
    ensureInitialized();
    myUrlCache.reset();
    myRevisionsCache.reset();
    myUrlRevisionMap.reset();
    myLastCheckDate.setTime(0);
    myUrlIds = new TObjectIntHashMap();
  }

  // Does nothing until the stores exist. Saves their names for readExternal and flushes both
  // record stores. The map file is rewritten only when dirty, in the layout readExternal expects:
  // the check date, then one int pair per list entry.
  public void writeExternal() {
    if (myUrlCache == null || myRevisionsCache == null || myUrlRevisionMap == null) return;
    myConfigBean.myUrlCacheName = this.myUrlCache.getReferenceName();
    myConfigBean.myRevisionsCacheName = this.myRevisionsCache.getReferenceName();
    myConfigBean.myUrlRevisionMapName = myUrlRevisionMap.getReferenceName();
    try {
      myUrlCache.flush();
      myRevisionsCache.flush();
      if (myUrlRevisionMap.isDirty()) {
        ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
        DataInputStream.writeLong(dataOut, myLastCheckDate.getTime());
        int[] urlIds = myUrlToRevisionId.keys();
        for (int urlId : urlIds) {
          TIntArrayList revIds = myUrlToRevisionId.get(urlId);
          for (int i = 0; i < revIds.size(); i++) {
            DataInputStream.writeInt(dataOut, urlId);
            DataInputStream.writeInt(dataOut, revIds.get(i));
          }
        }
        myUrlRevisionMap.write(dataOut.toByteArray());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  // Writes the stores first, so the returned names match data just written.
  public ConfigBean getState() {
    writeExternal();
    return myConfigBean;
  }

  // Copies into the existing bean instead of replacing it, then reopens the stores by those names.
  public void loadState(ConfigBean object) {
    XmlSerializerUtil.copyBean(object, myConfigBean);
    readExternal();
  }
}
