/*
 * Static helpers for the plugin: normalizing Bugzilla and JIRA server URLs to a base that ends in
 * a slash, turning tracker statuses and connection states into bundle strings, editor offset and
 * caret-to-screen geometry, and finding project components and issue links from an action's data
 * context. Other helpers start the tracker application, read JDOM attributes, and process text to
 * pull stack traces out of HTML and highlight query matches. The class keeps no mutable state; its
 * shared values are constants and precompiled patterns. Several lookups chain: getConnector goes
 * through getDashboard, and getIssueLink falls back from the context's own link to the parser and
 * then to the dashboard selection.
 */
package com.almworks.tracklink.util;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.ConnectionState;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracker.eapi.alpha.TrackerConnectionStatus;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracker.eapi.alpha.TrackerStarter;
import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.TrackLinkCaches;
import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.codelinks.highlight.URLTextRange;
import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.toolwindow.table.model.ArtifactInfoRow;
import com.almworks.tracklink.vcslinks.cache.VCSCache;
import com.almworks.util.Log;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.WindowManager;

import gnu.trove.TObjectHashingStrategy;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Utils {
  /**
   * Shared zero-length array that getUrls returns for null or empty input.
   */
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  @NonNls
  public static final String HTML_PREFIX = "<html><body>";
  public static final String UTF_8 = "UTF-8";

  /**
   * Matches a single frame such as "at pkg.Cls.method(args)"; hasStackTrace uses it as a cheap
   * test.
   */
  public static final Pattern STACK_TRACE_MATCH_FAST_PATTERN = Pattern.compile("at\\s+([\\w\\$]*\\.)+([\\w\\$<>]*\\(.+\\))\\s*");
  /**
   * An optional leading line (the exception header) followed by two or more frames; frame
   * arguments may not contain '&', so a leftover entity ends the match.
   */
  public static final Pattern STACK_TRACE_MATCH_LONG_PATTERN = Pattern.compile("([^\n]*\\n+\\s*)?(at\\s+([\\w\\$]*\\.)+([\\w\\$<>]*\\([^&]+\\))\\s*){2,}");
  /**
   * Open or close tags for td, tr, table, span and div, plus <br> and entities such as &nbsp;;
   * removeHTMLEntities deletes every match.
   */
  public static final Pattern ANTIHTML_PATTERN = Pattern.compile("(<(/)?td[^>]*>)|(<(/)?tr[^>]*>)|(<(/)?table[^>]*>)|(<(/)?span[^>]*>)|(<(/)?div[^>]*>)|(<br>)|(&\\w*;)");
  /**
   * Anchored to the whole string: http, https or ftp only, a host containing a dot with a 2 to 4
   * letter suffix, and an optional path with no whitespace. A string without a scheme never
   * matches.
   */
  public static final Pattern URL_MATCHER = Pattern.compile("^(http|https|ftp)\\://[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(/\\S*)?$");
  /**
   * Two or more uppercase letters then a hyphen, e.g. "ABC-" in "ABC-123", so getNumericID is left
   * with "123".
   */
  public static final Pattern JIRA_REPLACER = Pattern.compile("\\p{Upper}{2,}\\-");
  /**
   * Case-insensitive "status:" followed by resolved, closed or verified, found anywhere in the
   * text.
   */
  public static final Pattern HAPPY_END_PATTERN = Pattern.compile("status:((resolved)|(closed)|(verified))", Pattern.CASE_INSENSITIVE);

  /**
   * Treats artifacts as equal when their URLs are equal, for trove collections; a null URL hashes
   * to 0 and two null URLs are equal, so hash and equality agree.
   */
  public static final TObjectHashingStrategy<ArtifactInfo> ARTIFACT_URL_EQUALITY = new TObjectHashingStrategy<ArtifactInfo>() {
    public int computeHashCode(ArtifactInfo object) {
      String s = object.getUrl();
      return s != null ? s.hashCode() : 0;
    }

    public boolean equals(ArtifactInfo o1, ArtifactInfo o2) {
      return Utils.equals(o1.getUrl(), o2.getUrl());
    }
  };


  /**
   * Null-aware equality: two nulls are equal, and null never equals a non-null value.
   */
  public static boolean equals(Object o1, Object o2) {
    return o1 == null ? o2 == null : o1.equals(o2);
  }


  public static String normalizeBugzillaURL(@NonNls String urlString) throws MalformedURLException {
    if (urlString == null)
      throw new MalformedURLException("Null URL");
    urlString = urlString.trim();
    if (urlString.length() == 0)
      throw new MalformedURLException("Empty URL");
    URL url;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      if (urlString.indexOf("://") >= 0)
        throw e;
      urlString = "http://" + urlString;
      url = new URL(urlString);
    }
    String path = url.getPath();
    // Only one trailing slash is removed, so the .cgi test sees the last segment.
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    // A last segment ending in .cgi is a script page, not part of the base; it is cut at the last
    // slash.
    if (path.endsWith(".cgi")) {
      int slashIndex = path.lastIndexOf('/');
      if (slashIndex >= 0)
        path = path.substring(0, slashIndex);
    }
    // Port -1 stays out of the rebuilt URL, so a default port is not written out.
    url = new URL(url.getProtocol(), url.getHost(), url.getPort(), path);
    String result = url.toExternalForm();
    if (!result.endsWith("/"))
      result = result + "/";
    // Checked after rebuilding because a URL can parse with an empty host (for example a file
    // URL).
    if (StringUtil.isEmpty(url.getHost()))
      throw new MalformedURLException("Empty host");
    return result;
  }


  public static String normalizeJIRAURL(@NonNls String urlString) throws MalformedURLException {
    if (urlString == null)
      throw new MalformedURLException("Null URL");
    urlString = urlString.trim();
    if (urlString.length() == 0)
      throw new MalformedURLException("Empty URL");
    URL url;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      if (urlString.indexOf("://") >= 0)
        throw e;
      urlString = "http://" + urlString;
      url = new URL(urlString);
    }
    String path = url.getPath();
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    // strip JIRA page paths such as /browse/... and /secure/...
    int i = path.lastIndexOf("/browse/");
    if (i != -1) path = path.substring(0, i);
    // Applied to the path already cut at /browse/, so both cuts can apply one after the other.
    i = path.lastIndexOf("/secure/");
    if (i != -1) path = path.substring(0, i);

    url = new URL(url.getProtocol(), url.getHost(), url.getPort(), path);
    String result = url.toExternalForm();
    if (!result.endsWith("/"))
      result = result + "/";
    if (StringUtil.isEmpty(url.getHost()))
      throw new MalformedURLException("Empty host");
    return result;
  }


  @NotNull
  public static void setMnemonicIfNeed(AbstractButton button) {
    if (button.getMnemonic() != 0)
      return;
    String t = button.getText();
    StringBuffer b = new StringBuffer();
    boolean andS = false;
    int k = 0;
    int mnemIndex = -1;
    // k advances with i but goes back one for each consumed '&', so it stays equal to the index in
    // b where the current character lands.
    for (int i = 0; i < t.length(); i++, k++) {
      char c = t.charAt(i);
      if (andS) {
        k--;
        if (c == '&') {
          b.append(c);
        } else {
          mnemIndex = k;
          b.append(c);
        }
        andS = false;
      } else {
        if (c != '&') {
          b.append(c);
        } else {
          andS = true;
        }
      }
    }
    button.setText(b.toString());
    char mnem = 0;
    if (mnemIndex != -1) {
      mnem = b.charAt(mnemIndex);
      if (mnem >= 'a' && mnem <= 'z') {
        mnem += ('A' - 'a');
      }
    }
    button.setMnemonic(mnem);
  }


  /**
   * A null status looks up the key "artifact.status.UNKNOWN".
   */
  public static String getStatusPresentation(ArtifactInfoStatus status) {
    return StringBundle.get("artifact.status." + (status != null ? status.getExternalName() : "UNKNOWN"));
  }


  @Nullable
  public static String getConnectionStatePresentation(ConnectionState connectionState) {
    if (connectionState == ConnectionState.CONNECTED)
      return StringBundle.get("connectionstate.connected");
    if (connectionState == ConnectionState.CONNECTION_CLOSED)
      return StringBundle.get("connectionstate.connection_closed");
    if (connectionState == ConnectionState.CONNECTION_FAILED)
      return StringBundle.get("connectionstate.connection_failed");
    if (connectionState == ConnectionState.NOT_CONNECTED)
      return StringBundle.get("connectionstate.not_connected");
    return null;
  }


  /**
   * Clamps the offset to 0..text length; an offset equal to the text length maps to the last line.
   * If the line index falls outside the document's lines, 0 is returned instead of calling the
   * document.
   */
  public static int getStartLineOffset(@NotNull Editor editor, int curOffset) {
    curOffset = ensureInBounds(editor, curOffset);

    Document document = editor.getDocument();
    int lineCount = document.getLineCount();
    int textLength = document.getTextLength();
    int line;
    if (curOffset < 0)
      line = 0;
    else if (curOffset < textLength)
      line = document.getLineNumber(curOffset);
    else
      line = lineCount - 1;

    if (line < 0 || line >= lineCount)
      return 0;

    return document.getLineStartOffset(line);
  }


  /**
   * Same line lookup as getStartLineOffset, but returns that line's end offset.
   */
  public static int getEndLineOffset(@NotNull Editor editor, int curOffset) {
    curOffset = ensureInBounds(editor, curOffset);

    Document document = editor.getDocument();
    int lineCount = document.getLineCount();
    int textLength = document.getTextLength();
    int line;
    if (curOffset < 0)
      line = 0;
    else if (curOffset < textLength)
      line = document.getLineNumber(curOffset);
    else
      line = lineCount - 1;

    if (line < 0 || line >= lineCount)
      return 0;

    return document.getLineEndOffset(line);
  }


  public static int ensureInBounds(@NotNull Editor editor, int curOffset) {
    return ensureInBounds(curOffset, 0, editor.getDocument().getTextLength());
  }


  /**
   * Works whichever of min and max is larger. Example: (15, 10, 0) gives min(15,10)=10, then
   * max(10,0)=10; (-3, 10, 0) gives -3, then max(-3,0)=0.
   */
  public static int ensureInBounds(int curOffset, int min, int max) {
    return Math.max(
      Math.min(curOffset, Math.max(min, max)),
      Math.min(min, max));
  }


  /**
   * Closed ranges, so ranges that only touch count: (0,5) and (5,8) give 5 <= 5, which is true.
   */
  public static boolean intersectOrBound(int aStart, int aEnd, int bStart, int bEnd) {
    int max = Math.max(aStart, bStart);
    int min = Math.min(aEnd, bEnd);
    return max <= min;
  }


  /**
   * Half-open ranges: (0,5) and (5,8) give 5 < 5, which is false, unlike intersectOrBound.
   */
  public static boolean intersect(int aStart, int aEnd, int bStart, int bEnd) {
    // todo объединить в одном методе
    int max = Math.max(aStart, bStart);
    int min = Math.min(aEnd, bEnd);
    return max < min;
  }


  public static boolean isControlOrMetaPressed(InputEvent e) {
    // On Mac the Meta (Command) key counts, elsewhere Ctrl; other modifiers may be held as well.
    if (SystemInfo.isMac) {
      return (e.getModifiersEx() & InputEvent.META_DOWN_MASK) == InputEvent.META_DOWN_MASK;
    } else {
      return (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK;
    }
  }


  public static boolean isAltPressed(InputEvent e) {
    return (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK;
  }


  @Nullable
  public static Point getCaretScreenPoint(@NotNull Editor editor) {
    Point p = editor.logicalPositionToXY(editor.getCaretModel().getLogicalPosition());
    p.translate(0, editor.getLineHeight());
    JScrollPane scrollPane = getJScrollPaneParent(editor.getContentComponent());
    if (scrollPane != null) {
      Point l = scrollPane.getVisibleRect().getLocation();
      p.translate(-l.x, -l.y);
    }
    SwingUtilities.convertPointToScreen(p, editor.getContentComponent());
    return p;
  }


  /**
   * @return lower JScrollPane parent or null if no parents
   */
  @Nullable
  private static JScrollPane getJScrollPaneParent(Component parent) {
    // Walks up the parent chain recursively and returns the nearest enclosing JScrollPane.
    if (parent == null)
      return null;
    if (parent instanceof JScrollPane)
      return (JScrollPane) parent;
    return getJScrollPaneParent(parent.getParent());
  }


  /**
   * Returns false if the connector, project, plugin, context component or configured application
   * is missing. When the tracker is not connected it starts the application, in the workspace
   * directory if one is set. An IOException shows an error dialog and returns false. It returns
   * true when already connected or when the start call returned without throwing.
   */
  public static boolean startDeskzilla(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    TrackerConnector connector = getConnector(dataContext);
    if (connector == null) return false;
    Project project = DataKeys.PROJECT.getData(dataContext);
    if (project == null) return false;
    TrackLinkPlugin plugin = project.getComponent(TrackLinkPlugin.class);
    if (plugin == null) return false;
    Component component = DataKeys.CONTEXT_COMPONENT.getData(dataContext);
    if (component == null) return false;
    IssueLinkModel model = plugin.getIssueModel();
    String workspace = model.getDeskzillaWorkspaceSelector();
    TrackerApplication application = model.getApplication();
    if (application == null) {
      return false;
    }
    TrackerStarter starter = connector.getTrackerStarter();
    TrackerConnectionStatus connectionStatus = starter.getConnectionStatus().getValue();
    if (connectionStatus == null || !connectionStatus.isConnected()) {
      try {
        if (workspace != null && workspace.length() != 0) {
          File workspaceDirectory = new File(workspace);
          starter.startTracker(application, workspaceDirectory);
        } else {
          starter.startTracker(application);
        }
      } catch (IOException ioe) {
        String appName = plugin.getIssueModel().getApplicationDisplayNameNotNull();
        Messages.showErrorDialog(component, StringBundle.get("popup.cannot_start_app", appName),
          StringBundle.get("popup.cannot_start_app.title", appName));
        return false;
      }
    }
    return true;
  }


  @NotNull
  public static <T> T notNull(@Nullable T value, @NotNull T defaultValue) {
    return value != null ? value : defaultValue;
  }


  /**
   * Takes the text after the last '/', or after the first '=' following that slash. Example:
   * ".../show_bug.cgi?id=42" gives "42" and ".../browse/ABC-7" gives "ABC-7". With no slash, or a
   * slash as the last character, it returns "~" plus the last three characters, e.g. "abc/" gives
   * "~bc/".
   */
  public static String getHackedID(String url) {
    int i = url.lastIndexOf('/');
    if (i > -1 && i < url.length() - 1) {
      int j = url.indexOf('=', i);
      // An '=' as the last character would give an empty id, so the whole segment after the slash
      // is used.
      if (j > -1 && j < url.length() - 1)
        return url.substring(j + 1);

      return url.substring(i + 1);
    }

    return "~" + (url.length() > 3 ? url.substring(url.length() - 3) : url);
  }

  /**
   * Only the first uppercase prefix is removed: "ABC-123" gives 123 and "42" gives 42, while
   * "ABC-12x" throws NumberFormatException.
   */
  public static int getNumericID(String strId) {
    String out = JIRA_REPLACER.matcher(strId).replaceFirst("");
    return Integer.parseInt(out);
  }


  public static boolean isDeskzillaConnected(DataContext dataContext) {
    TrackerConnector connector = getConnector(dataContext);
    // False if there is no project, dashboard, connector or status value.
    TrackerConnectionStatus status = connector == null ? null : connector.getTrackerStarter().getConnectionStatus().getValue();
    return status != null && status.isConnected();
  }


  @Nullable
  public static TrackerConnector getConnector(DataContext dataContext) {
    Dashboard dashboard = getDashboard(dataContext);
    return dashboard == null ? null : dashboard.getConnector();
  }


  @Nullable
  public static Dashboard getDashboard(DataContext dataContext) {
    Project project = DataKeys.PROJECT.getData(dataContext);
    if (project == null) return null;
    return project.getComponent(Dashboard.class);
  }


  @Nullable
  public static TrackLinkPlugin getTrackLinkPlugin(@NotNull DataContext dataContext) {
    Project project = DataKeys.PROJECT.getData(dataContext);
    if (project == null) return null;
    return project.getComponent(TrackLinkPlugin.class);
  }


  @Nullable
  public static IssueLink getIssueLink(DataContext dataContext, boolean fromSelection) {
    // Lookup order: a link placed in the context under "IssueLink", then the parser's link found
    // from the context, then, only if fromSelection is set, the dashboard's single selected
    // artifact.
    IssueLink issueLink = (IssueLink) dataContext.getData("IssueLink");
    if (issueLink != null) return issueLink;
    TrackLinkPlugin plugin = getTrackLinkPlugin(dataContext);
    if (plugin == null) return null;
    issueLink = plugin.getParser().getURLTextRange(dataContext);
    if (issueLink != null) return issueLink;
    if (fromSelection) {
      Dashboard dashboard = getDashboard(dataContext);
      if (dashboard == null) return null;
      ArtifactInfo artifactInfo = dashboard.getToolPanel().getSingleSelectedArtifact();
      if (artifactInfo != null)
        return getIssueLink(artifactInfo);
    }
    return null;
  }

  @Nullable
  public static IssueLink getIssueLinks(DataContext dataContext) {
    // Differs from getIssueLink: it looks first for an ArtifactInfoRow under "ArtifactInfoNodes",
    // then the parser, and never falls back to the dashboard.
    ArtifactInfoRow artifactInfoRow = (ArtifactInfoRow) dataContext.getData("ArtifactInfoNodes");
    if (artifactInfoRow != null) {
      return getIssueLink(artifactInfoRow.getArtifactInfo());
    }
    TrackLinkPlugin plugin = getTrackLinkPlugin(dataContext);
    if (plugin == null) return null;
    return plugin.getParser().getURLTextRange(dataContext);
  }


  @NotNull
  private static IssueLink getIssueLink(@NotNull final ArtifactInfo artifactInfo) {
    // A live view: the URL and summary are read from the artifact on each call, not captured when
    // the link is created.
    return new IssueLink() {
      @NotNull
      public String getURL() {
        return artifactInfo.getUrl();
      }

      @Nullable
      public String getIssueName() {
        return artifactInfo.getPresentation(GenericKeys.SUMMARY);
      }
    };
  }

  public static void checkVisibility(AnActionEvent e) {
    if (e == null) return;
    // Only in the "TracklinkPopups" place are disabled actions hidden; visibility elsewhere is
    // left as it is.
    if ("TracklinkPopups".equals(e.getPlace())) {
      e.getPresentation().setVisible(e.getPresentation().isEnabled());
    }
  }


  @Nullable
  public static ActionToolbar createActionToolbar(@NonNls String actionGroupId) {
    // Returns null and logs an error when the id is unknown or names a plain action; the toolbar
    // is horizontal with place "unknown".
    AnAction anAction = ActionManager.getInstance().getAction(actionGroupId);
    if (anAction instanceof ActionGroup)
      return ActionManager.getInstance().createActionToolbar("unknown", (ActionGroup) anAction, true);
    Log.error("Cannot find ActionGroup by id: " + actionGroupId);
    return null;
  }


  public static boolean getBooleanValue(Element element, String attName) {
    // A missing attribute gives false; only "true", in any letter case, gives true.
    return Boolean.parseBoolean(element.getAttributeValue(attName));
  }


  public static int getIntValue(Element element, String attName, int defaultValue) {
    try {
      // A missing attribute passes null to parseInt, which throws NumberFormatException, so the
      // default is returned as for unparsable text.
      return Integer.parseInt(element.getAttributeValue(attName));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }


  @Nullable
  public static ArtifactInfoCache getArtifactInfoCache() {
    // Read from an application-level component, unlike the project-level components looked up
    // above.
    TrackLinkCaches trackLinkCaches = ApplicationManager.getApplication().getComponent(TrackLinkCaches.class);
    if (trackLinkCaches == null)
      return null;
    return trackLinkCaches.getArtifactInfoCache();
  }

  @Nullable
  public static VCSCache getVCSCache(Project project) {
    return project.getComponent(VCSCache.class);
  }

  public static boolean getBooleanAttribute(Element element, String name, boolean def) {
    String attValue = element.getAttributeValue(name);
    // Unlike getBooleanValue, a missing attribute gives the caller's default instead of false.
    return attValue == null ? def : Boolean.parseBoolean(attValue);
  }


  public static void toFront(Window window) {
    window.toFront();
    window.requestFocus();
    window.toFront();
  }


  @Nullable
  public static <T> T asClass(Class<T> clazz, Object object) {
    if (object == null) return null;
    // The cast is reached only after isInstance passes, so it cannot throw ClassCastException; a
    // null object or another type gives null.
    if (clazz.isInstance(object)) return (T) object;
    return null;
  }

  public static void toFront(Project project) {
    if (project != null) {
      // Does nothing for a null project or when no window is suggested.
      Window window = WindowManager.getInstance().suggestParentWindow(project);
      if (window != null) Utils.toFront(window);
    }
  }

  /**
   * URLs come out in the collection's iteration order; the null check runs only when assertions
   * are enabled.
   */
  public static String [] getUrls (Collection<IssueLink> allIssues) {
    if (allIssues == null) return EMPTY_STRING_ARRAY;
    int size = allIssues.size();
    if (size == 0) return EMPTY_STRING_ARRAY;
    String[] result = new String[size];
    int i = 0;
    for (Iterator<IssueLink> ii = allIssues.iterator(); ii.hasNext();) {
      String url = ii.next().getURL();
      assert url != null;
      result[i++] = url;
    }
    return result;
  }

  public static void setupApiLog(TrackerConnector c) {
    final String API_DUMP_PROPERTY = "api.dump";

    // Logging is configured only when the system property "api.dump" is set and names an existing
    // directory; otherwise nothing happens.
    String dumpLog = System.getProperty(API_DUMP_PROPERTY);
    if (dumpLog != null) {
      File dir = null;
      try {
        dir = new File(dumpLog);
      } catch (Exception e) {
      }

      if (dir != null) {
        if (dir.isDirectory()) {
          c.configureLogging(dir);
        }
      }
    }
  }

  private static final Pattern HTML_BR_PATTERN = Pattern.compile("<br>|</br>");

  private static final Pattern NEW_LINE_PATTERN = Pattern.compile("\n");

  private static final Pattern AT_PATTERN = Pattern.compile("\\s*at\\s+");

  /**
   * Replaces both "<br>" and "</br>" with a newline; matching is case-sensitive.
   */
  public static String replaceBRwithN(String in) {
    Matcher m = HTML_BR_PATTERN.matcher(in);
    return m.replaceAll("\n");
  }

  public static String removeHTMLEntities(String in) {
    Matcher m = ANTIHTML_PATTERN.matcher(in);
    return m.replaceAll("");
  }

  /**
   * Removes every newline, then replaces each "at" with its surrounding whitespace by newline,
   * tab, "at ", so each frame lands on its own line. Example: "Ex\n  at a.B.c(B.java:1)" gives
   * "Ex\n\tat a.B.c(B.java:1)".
   */
  public static String normalizeStackTrace(String stackTrace) {
    String withoutN = NEW_LINE_PATTERN.matcher(stackTrace).replaceAll("");
    Matcher st = AT_PATTERN.matcher(withoutN);
    return st.replaceAll("\n\tat ");
  }

  public static String extractStackTrace(String in) {
    // <br> is turned into newlines before tags are stripped, so the frames stay on separate lines
    // for the long pattern.
    String cleanTRA = removeHTMLEntities(replaceBRwithN(in));
    Matcher matcher = STACK_TRACE_MATCH_LONG_PATTERN.matcher(cleanTRA);
    // The long pattern needs two frames; with fewer, the whole cleaned text is taken.
    return normalizeStackTrace(matcher.find() ? matcher.group(0) : cleanTRA);
  }

  public static boolean hasStackTrace(String in) {
    // One frame is enough here, unlike the two frames extractStackTrace needs.
    Matcher matcher = STACK_TRACE_MATCH_FAST_PATTERN.matcher(in);
    return matcher.find();
  }

  private static final Pattern HTML_FINDER = Pattern.compile("(<(/)?table>)|(<(/)?td[^>]*>)|(<(/)?tr[^>]*>)|(<(/)?table[^>]*>)|(<(/)?span[^>]*>)|(<(/)?div[^>]*>)|(<br>)|(&\\w*;)");

  public static String getHighlightedHtml (String htmlString, String query) {
    // Matches of the query, compiled as a case-insensitive regex, are wrapped in a span only in
    // the text between tags and entities, so markup is never split. Example: "<td>foo bar</td>"
    // with query "bar" gives "<td>foo <span class=\"found\">bar</span></td>".
    String replacementPattern = "<span class=\"found\">$0</span>";
    Pattern replacer = Pattern.compile(query, Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
    Matcher m = HTML_FINDER.matcher(htmlString);
    StringBuffer buffer = new StringBuffer();
    int lastEnd = 0;
    // find(int) resets the matcher and searches from lastEnd, so each loop goes on after the last
    // copied tag.
    while (m.find(lastEnd)){
      final int start = m.start(0);
      final int end = m.end(0);
      if (start - lastEnd > 0) {
        String nonHtml = htmlString.substring(lastEnd, start);
        String res = replacer.matcher(nonHtml).replaceAll(replacementPattern);
        buffer.append(res);
      }
      String html = htmlString.substring(start, end);
      buffer.append(html);
      lastEnd = end;
    }
    // Text after the last tag, or the whole string when there are no tags, gets the same
    // highlighting.
    if (lastEnd < htmlString.length()) {
      String nonHtml = htmlString.substring(lastEnd);
      buffer.append(replacer.matcher(nonHtml).replaceAll(replacementPattern));
    }
    return buffer.toString();
  }

  /**
   * Escapes plain text for HTML and wraps every match of the pattern in the open and close tags.
   */
  public static String escapeAndMarkMatches(Pattern pattern, String text, String open, String close) {
    // Text before, between and after matches is escaped as well. Example: pattern "b", text "a<b",
    // open "[", close "]" gives "a&lt;[b]".
    StringBuilder buffer = new StringBuilder();
    Matcher m = pattern.matcher(text);
    int lastEnd = 0;
    while (m.find()) {
      buffer.append(StringUtil.escapeXml(text.substring(lastEnd, m.start()))).append(open);
      buffer.append(StringUtil.escapeXml(m.group())).append(close);
      lastEnd = m.end();
    }
    return buffer.append(StringUtil.escapeXml(text.substring(lastEnd))).toString();
  }

  public static boolean isBrowseableURL(String url){
    // The pattern is anchored, so find succeeds only when the whole string is a URL.
    Matcher m = URL_MATCHER.matcher(url);
    return m.find();
  }

  public static boolean isResolved(String text){
    // Finds the status marker anywhere in the text, in any letter case.
    Matcher m = HAPPY_END_PATTERN.matcher(text);
    return m.find();
  }
}
