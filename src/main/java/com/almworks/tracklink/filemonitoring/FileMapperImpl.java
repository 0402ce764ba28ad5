/*
 * Keeps, for one project, a map from file URLs to sets of URL strings and a set of active URLs,
 * and grows the map as files change while URLs are active. fileChanged copies the active URLs into
 * the changed file's set, while associate, deassociate, forgetURLs and forgetFiles edit the map
 * directly. Changes to the active set run the Runnable listeners, and map changes notify
 * association listeners with the affected valid files. A listener is removed when its Lifespan
 * detaches. writeExternal and readExternal save and restore the state through JDOM elements.
 */
package com.almworks.tracklink.filemonitoring;

import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.localVcs.LocalVcs;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.almworks.util.detach.Detach;
import org.almworks.util.detach.Lifespan;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileMapperImpl implements FileMapper {
  private static final String FILE_ELEM = "fileAssociations";
  private static final String FILE_URL_ATTR = "fileURL";
  private static final String URL_ELEM = "URL";
  private static final String URL_VALUE_ATTR = "urlValue";
  private static final String ACTIVE_URL_ELEM = "activeURL";

  /**
   * URLs that fileChanged copies into a changed file's set; only a real change to this set runs
   * the activity listeners.
   */
  private final Set<String> myActiveUrls = new HashSet<String>();
  /**
   * Keyed by VirtualFile URL; forgetURLs and deassociate drop a file's entry once its set is
   * empty, though associate with an empty collection can still leave an empty set.
   */
  private final Map<String, Set<String>> myFileMap = new HashMap<String, Set<String>>();
  private final List<Runnable> myListeners = new ArrayList<Runnable>();
  private final List<Listener> myAssociationChangeListeners = new ArrayList<Listener>(4);

  /**
   * Base directory URL of the owning project, matched by getProject; it is null from the
   * no-argument constructor, so getProject finds no project and fileChanged records no local
   * history action.
   */
  private final String myProjectUrl;

  public FileMapperImpl(String projectUrl) {
    myProjectUrl = projectUrl;
  }

  public FileMapperImpl() {
    myProjectUrl = null;
  }

  public boolean isURLActive(String url) {
    return myActiveUrls.contains(url);
  }

  /**
   * addAll is true only if some URL was new, so activating {"a"} while "a" is already active runs
   * no listener.
   */
  public void activateURLs(Collection<String> urls) {
    if(myActiveUrls.addAll(urls))
      for (Runnable runnable : myListeners)
        runnable.run();
  }

  public void deactivateURLs(Collection<String> urls) {
    if(myActiveUrls.removeAll(urls))
      for (Runnable runnable : myListeners)
        runnable.run();
  }

  /**
   * Fires even if none of the files had an entry; invalid files are filtered out before the
   * listeners see them.
   */
  public void forgetFiles(@NotNull VirtualFile[] files) {
    for (VirtualFile file : files)
      myFileMap.remove(file.getUrl());
    fireAssociationsChanged(Arrays.asList(files));
  }

  /**
   * Returns a copy, so changes the caller makes don't reach the active set.
   */
  public Collection<String> getActiveUrls() {
    return new ArrayList<String>(myActiveUrls);
  }

  @Nullable
  public Collection<String> getURLs(@NotNull VirtualFile file) {
    // Returns the stored set itself, or null when the file has no entry; changes made through it
    // fire no listener.
    return myFileMap.get(file.getUrl());
  }

  public boolean hasNoAssociations() {
    return myFileMap.isEmpty();
  }

  /**
   * True only when there are no file entries and no active URLs.
   */
  public boolean hasNoData() {
    return myFileMap.isEmpty() && myActiveUrls.isEmpty();
  }

  public void addActivityChangeListener(final Runnable runnable, Lifespan lifespan) {
    myListeners.add(runnable);
    lifespan.add(new Detach() {
      protected void doDetach() {
        myListeners.remove(runnable);
      }
    });
  }

  public void addAssociationsChangeListener(Lifespan life, final Listener listener) {
    myAssociationChangeListeners.add(listener);
    life.add(new Detach() {
      protected void doDetach() {
        myAssociationChangeListeners.remove(listener);
      }
    });
  }

  /**
   * Invalid files may appear in the argument; they are dropped before listeners are notified.
   */
  private void fireAssociationsChanged(Collection<VirtualFile> files) {
    // Stays null unless an invalid file is found; the first invalid file triggers one filtering
    // pass over all files and ends the loop, so [a valid, b invalid, c valid] becomes [a, c].
    List<VirtualFile> fixedList = null;
    for (VirtualFile file : files) {
      if (file.isValid())
        continue;
      fixedList = new ArrayList<VirtualFile>(files.size());
      for (VirtualFile fileCopied : files){
        if (fileCopied.isValid())
          fixedList.add(fileCopied);
      }
      break;
    }
    if (fixedList != null)
      files = fixedList;

    // Iterates over an array snapshot, so a listener whose lifespan detaches during notification
    // doesn't disturb the loop.
    Listener[] listeners = myAssociationChangeListeners.toArray(new Listener[myAssociationChangeListeners.size()]);
    for (Listener listener : listeners)
      listener.onAssociationsChanged(files);
  }

  private void fireAssociationChanged(VirtualFile file) {
    fireAssociationsChanged(Collections.singleton(file));
  }

  public void forgetURLs(Collection<String> urls) {
    // Only the given urls are dropped; a file left with none loses its entry, and files no longer
    // resolvable are left out of the notification.
    Set<String> fileURLs = new HashSet<String>();
    for (Iterator<Map.Entry<String, Set<String>>> it = myFileMap.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, Set<String>> entry = it.next();
      // removeAll is true only when the entry held at least one of the given URLs, so only those
      // files are reported.
      if (entry.getValue().removeAll(urls))
        fileURLs.add(entry.getKey());
      if (entry.getValue().isEmpty())
        it.remove();
    }
    Collection<VirtualFile> files = findVirtualFiles(fileURLs);
    fireAssociationsChanged(files);
  }

  private Collection<VirtualFile> findVirtualFiles(Collection<String> fileURLs) {
    ArrayList<VirtualFile> files = new ArrayList<VirtualFile>();
    for (String fileURL : fileURLs) {
      VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(fileURL);
      if (file != null && file.isValid())
        files.add(file);
    }
    return files;
  }

  public void fileChanged(@NotNull VirtualFile file) {
    // With no active URL there is nothing to copy into the file's set.
    if (myActiveUrls.isEmpty())
      return;
    String fileURL = file.getUrl();
    Set<String> urls = myFileMap.get(fileURL);
    boolean changed;
    if (urls == null) {
      // The early return guarantees active URLs exist here, so a new entry always counts as a
      // change.
      changed = !myActiveUrls.isEmpty();
      // A copy, so later activation changes don't alter this file's set.
      urls = new HashSet<String>(myActiveUrls);
      myFileMap.put(fileURL, urls);

      Project project = getProject();
      if (!urls.isEmpty() && project != null) {
        TrackLinkPlugin linkPlugin = project.getComponent(TrackLinkPlugin.class);
        // Each URL is labelled by the first reference type that yields a visual ID; URLs that no
        // type recognises are left out of both the label and the count.
        List<CodeLinkType> codeLinkTypes = linkPlugin.getIssueModel().getReferenceTypes();
        StringBuffer label = new StringBuffer();
        int typedCount = 0;
        for (String url : urls) {
          for (CodeLinkType codeLinkType : codeLinkTypes) {
            String visualID = codeLinkType.getVisualID(url);
            if (visualID == null)
              continue;
            label.append(visualID).append(", ");
            ++typedCount;
            break;
          }
        }
        // Trims the trailing separator, so "A-1, B-2, " becomes "A-1, B-2"; an empty label gives
        // -1 against -2 and nothing is deleted.
        int pos = label.lastIndexOf(", ");
        if (pos == label.length() - 2)
          label.delete(pos, pos + 2);

        // Records a labelled local history action on the file's path and finishes it at once.
        LocalVcs.getInstance(project)
          .startAction(StringBundle.get("working.on", typedCount, label.toString()), file.getPath(), false).finish();
      }
    } else {
      // True only if some active URL was missing; urls {a} with active {a, b} gains b and fires.
      changed = !urls.containsAll(myActiveUrls);
      urls.addAll(myActiveUrls);
    }
    if (changed)
      fireAssociationChanged(file);
  }

  /**
   * Creates the entry on first use and fires even when every given URL was already present.
   */
  public void associate(VirtualFile file, Collection<String> newUrls) {
    String fileUrl = file.getUrl();
    Set<String> urls = myFileMap.get(fileUrl);
    if (urls == null) {
      urls = new HashSet<String>();
      myFileMap.put(fileUrl, urls);
    }
    urls.addAll(newUrls);
    fireAssociationChanged(file);
  }

  /**
   * With no entry the argument itself is returned; otherwise a new list of the given URLs the file
   * lacks, in input order, or an immutable empty set when it has them all.
   */
  public Collection<String> chooseNotAssociated(VirtualFile file, Collection<String> urls) {
    Set<String> associations = myFileMap.get(file.getUrl());
    if (associations == null)
      return urls;
    Collection<String> result = null;
    for (String url : urls) {
      if (associations.contains(url))
        continue;
      if (result == null) 
        result = new ArrayList<String>();
      result.add(url);
    }
    return result != null ? result : Collections.<String>emptySet();
  }

  /**
   * Returns a new list of the given URLs that the file already has, in input order, or an
   * immutable empty set when there are none or the file has no entry.
   */
  public Collection<String> chooseAssociated(VirtualFile file, Collection<String> urls) {
    Set<String> associations = myFileMap.get(file.getUrl());
    if (associations == null)
      return Collections.emptySet();
    Collection<String> result = null;
    for (String url : urls) {
      if (!associations.contains(url))
        continue;
      if (result == null)
        result = new ArrayList<String>();
      result.add(url);
    }
    return result != null ? result : Collections.<String>emptySet();
  }

  public void deassociate(VirtualFile file, Collection<String> removeUrls) {
    String fileUrl = file.getUrl();
    Set<String> urls = myFileMap.get(fileUrl);
    if(urls != null)
      urls.removeAll(removeUrls);
    // Fires even when the file had no entry; an emptied set leaves the map, so the file no longer
    // counts as having associations.
    if(urls != null && urls.isEmpty())
      myFileMap.remove(fileUrl);
    fireAssociationChanged(file);
  }

  @Nullable
  private Project getProject() {
    // Looks for the open project whose base directory URL equals myProjectUrl, and returns null
    // when none matches.
    Project[] projects = ProjectManager.getInstance().getOpenProjects();
    for(Project project : projects) {
      VirtualFile baseDir = project.getBaseDir();
      if(baseDir != null) {
        String projectUrl = baseDir.getUrl();
        if(projectUrl != null && Comparing.strEqual(projectUrl, myProjectUrl))
          return project;
      }
    }
    return null;
  }

  /**
   * Scans every entry for the URL and resolves each matching file; files that don't resolve are
   * skipped, with no validity check here.
   */
  public Collection<VirtualFile> getModifiedFiles(String url) {
    Collection<VirtualFile> result = new ArrayList<VirtualFile>();
    Set<String> files = myFileMap.keySet();
    for(String fileURL : files) {
      if(myFileMap.get(fileURL).contains(url)) {
        VirtualFile vFile = VirtualFileManager.getInstance().findFileByUrl(fileURL);
        if(vFile != null)
          result.add(vFile);
      }
    }
    return result;
  }

  public void readExternal(Element element) throws InvalidDataException {
    // Merges into the current state: a file URL already present gets its set replaced, active URLs
    // are added to the existing set, and URL children without urlValue are skipped.
    List<Element> fileElements = element.getChildren(FILE_ELEM);
    for (Element fileElement : fileElements) {
      HashSet<String> urls = new HashSet<String>();
      String fileURL = fileElement.getAttributeValue(FILE_URL_ATTR);
      List<Element> urlElements = fileElement.getChildren(URL_ELEM);
      for (Element urlElement : urlElements) {
        String url = urlElement.getAttributeValue(URL_VALUE_ATTR);
        if (url != null)
          urls.add(url);
      }
      myFileMap.put(fileURL, urls);
    }

    List<Element> activeURLs = element.getChildren(ACTIVE_URL_ELEM);
    for (Element el : activeURLs) {
      String url = el.getAttributeValue(URL_VALUE_ATTR);
      if (url != null)
        myActiveUrls.add(url);
    }

    // Reports every stored file that resolves to a valid file, not only the ones just loaded.
    fireAssociationsChanged(findVirtualFiles(myFileMap.keySet()));
  }

  /**
   * Writes one fileAssociations element per file, holding a URL child per associated URL, then one
   * activeURL element per active URL; this is the layout readExternal reads back.
   */
  public void writeExternal(Element element) throws WriteExternalException {
    Set<String> fileURLs = myFileMap.keySet();
    for (String fileURL : fileURLs) {
      Element fileElement = new Element(FILE_ELEM);
      fileElement.setAttribute(FILE_URL_ATTR, fileURL);
      Set<String> urls = myFileMap.get(fileURL);
      for (String url : urls) {
        Element urlElement = new Element(URL_ELEM);
        urlElement.setAttribute(URL_VALUE_ATTR, url);
        fileElement.addContent(urlElement);
      }
      element.addContent(fileElement);
    }

    for (String activeURL : myActiveUrls) {
      Element urlElement = new Element(ACTIVE_URL_ELEM);
      urlElement.setAttribute(URL_VALUE_ATTR, activeURL);
      element.addContent(urlElement);
    }
  }
}
