// Stand-in for the tracker desktop application (stubs/): it cannot be had here. It runs in the IDE's
// process, keeps its issues and collections in <workspace>/tracker.properties, shows them in a
// window, and serves the AlphaConnector stand-in.
package com.almworks.tracker.alpha;

import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracker.eapi.alpha.TrackerApplication;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * The data file holds, for n = 1, 2, ...: issue.n.url, issue.n.id, issue.n.summary, issue.n.short,
 * issue.n.long (HTML) and issue.n.state (local: downloaded; remote: known to the server only;
 * noconnection: its connection is not set up); collection.n.id, collection.n.name,
 * collection.n.urls (separated by spaces) and collection.n.default; and tracker.name.
 */
public class TrackerApp {
  public static final String DATA_FILE = "tracker.properties";
  private static final List<TrackerApp> ourRunning = new CopyOnWriteArrayList<TrackerApp>();
  private static final List<Runnable> ourListeners = new CopyOnWriteArrayList<Runnable>();

  private final TrackerApplication myApplication;
  private final File myWorkspace;
  private final List<AlphaConnector> myConnectors = new CopyOnWriteArrayList<AlphaConnector>();
  private final DefaultListModel myIssues = new DefaultListModel();
  private final DefaultListModel myCollections = new DefaultListModel();
  private final JTextArea myLog = new JTextArea(6, 40);
  private final JButton myAddButton = new JButton("Add to IDE");
  private final JFrame myFrame;
  private AlphaConnector myAddRequester;

  private TrackerApp(TrackerApplication application, File workspace) {
    myApplication = application;
    myWorkspace = workspace;
    myFrame = new JFrame();
    createWindow();
  }

  /** Starts the application installed for the id (the user's preferences tell where), on the workspace or its default one. */
  public static TrackerApp start(TrackerApplication application, File workspace) throws IOException {
    String home = Preferences.userRoot().node("com/almworks/applications").get(application.getId(), null);
    if (home == null)
      throw new IOException(application.getId() + " is not installed");
    if (workspace == null)
      workspace = new File(home, "workspace");
    workspace = workspace.getAbsoluteFile();
    if (!new File(workspace, DATA_FILE).isFile())
      throw new IOException("no tracker workspace at " + workspace);
    for (TrackerApp app : ourRunning) {
      if (app.myWorkspace.equals(workspace)) {
        app.myFrame.toFront();
        return app;
      }
    }
    TrackerApp app = new TrackerApp(application, workspace);
    app.refresh();
    app.myFrame.setVisible(true);
    ourRunning.add(app);
    fireChanged();
    return app;
  }

  public static List<TrackerApp> getRunning() {
    return ourRunning;
  }

  static void addListener(Runnable listener) {
    ourListeners.add(listener);
  }

  static void removeListener(Runnable listener) {
    ourListeners.remove(listener);
  }

  private static void fireChanged() {
    for (Runnable listener : ourListeners)
      listener.run();
  }

  public void exit() {
    if (ourRunning.remove(this)) {
      myFrame.dispose();
      fireChanged();
    }
  }

  public TrackerApplication getApplication() {
    return myApplication;
  }

  public File getWorkspace() {
    return myWorkspace;
  }

  public String getName() {
    return load().getProperty("tracker.name", myApplication.getId());
  }

  public JFrame getFrame() {
    return myFrame;
  }

  /** Reads the data file anew, so a changed file changes the answers. */
  Properties load() {
    Properties p = new Properties();
    try {
      InputStream in = new FileInputStream(new File(myWorkspace, DATA_FILE));
      try {
        p.load(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      myLog.append("cannot read " + DATA_FILE + ": " + e + "\n");
    }
    return p;
  }

  /** The key prefix ("issue.n.") of the issue with the URL, or null. */
  String findIssue(Properties p, String url) {
    for (int i = 1; p.getProperty("issue." + i + ".url") != null; i++) {
      if (url.equals(p.getProperty("issue." + i + ".url")))
        return "issue." + i + ".";
    }
    return null;
  }

  /** Downloading and setting up a connection change the issue's state in the data file. */
  void setIssueState(String url, String state) {
    Properties p = load();
    String prefix = findIssue(p, url);
    if (prefix == null)
      return;
    p.setProperty(prefix + "state", state);
    try {
      OutputStream out = new FileOutputStream(new File(myWorkspace, DATA_FILE));
      try {
        p.store(out, null);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      myLog.append("cannot write " + DATA_FILE + ": " + e + "\n");
    }
    refresh();
  }

  List<CollectionData> getCollections(boolean defaultsOnly) {
    Properties p = load();
    List<CollectionData> result = new ArrayList<CollectionData>();
    for (int i = 1; p.getProperty("collection." + i + ".id") != null; i++) {
      if (!defaultsOnly || Boolean.parseBoolean(p.getProperty("collection." + i + ".default")))
        result.add(new CollectionData(p.getProperty("collection." + i + ".id"), true,
          Collections.singletonMap(CollectionData.COLLECTION_NAME, p.getProperty("collection." + i + ".name"))));
    }
    return result;
  }

  /** The URLs of the collection, or null when the tracker has no such collection. */
  Collection<String> getCollectionUrls(String id) {
    Properties p = load();
    for (int i = 1; p.getProperty("collection." + i + ".id") != null; i++) {
      if (id.equals(p.getProperty("collection." + i + ".id"))) {
        String urls = p.getProperty("collection." + i + ".urls", "").trim();
        return urls.length() == 0 ? Collections.<String>emptyList() : Arrays.asList(urls.split("\\s+"));
      }
    }
    return null;
  }

  void connect(AlphaConnector connector) {
    myConnectors.add(connector);
  }

  void disconnect(AlphaConnector connector) {
    myConnectors.remove(connector);
    if (myAddRequester == connector)
      setAddRequester(null);
  }

  /** Shows which issues the IDE asked to open and selects them. */
  void openArtifacts(Collection<String> urls) {
    myLog.append("Asked to open: " + urls + "\n");
    refresh();
    List<Integer> indices = new ArrayList<Integer>();
    for (int i = 0; i < myIssues.size(); i++) {
      if (urls.contains(((String[]) myIssues.get(i))[0]))
        indices.add(i);
    }
    int[] selection = new int[indices.size()];
    for (int i = 0; i < selection.length; i++)
      selection[i] = indices.get(i);
    myIssueList.setSelectedIndices(selection);
    myFrame.toFront();
  }

  /** As the real application does, the user chooses the collection to add in the tracker's window. */
  void requestAddCollection(AlphaConnector connector) {
    myLog.append("Choose a collection to add to " + connector.getName() + "\n");
    setAddRequester(connector);
    myFrame.toFront();
  }

  /** The user's choice of the collection to add, for the IDE that asked. */
  public void addCollection(String collectionId) {
    AlphaConnector requester = myAddRequester;
    if (requester == null)
      return;
    for (CollectionData data : getCollections(false)) {
      if (data.getCollectionId().equals(collectionId)) {
        setAddRequester(null);
        requester.acceptAddCollection(data);
      }
    }
  }

  /** Asks the connected IDEs to find the issues' usages. */
  public void findInIde(Collection<String> urls) {
    myLog.append("Find usages in the IDE: " + urls + "\n");
    for (AlphaConnector connector : myConnectors)
      connector.acceptFindArtifacts(urls);
  }

  public String getLog() {
    return myLog.getText();
  }

  private void setAddRequester(AlphaConnector connector) {
    myAddRequester = connector;
    myAddButton.setEnabled(connector != null);
  }

  private void refresh() {
    Properties p = load();
    myIssues.clear();
    for (int i = 1; p.getProperty("issue." + i + ".url") != null; i++) {
      String prefix = "issue." + i + ".";
      myIssues.addElement(new String[] {p.getProperty(prefix + "url"),
        p.getProperty(prefix + "id") + "  " + p.getProperty(prefix + "summary") + "  [" + p.getProperty(prefix + "state", "local") + "]"});
    }
    myCollections.clear();
    for (CollectionData data : getCollections(false))
      myCollections.addElement(data);
    myFrame.setTitle(getName() + " - " + myWorkspace);
  }

  private JList myIssueList;
  private JList myCollectionList;

  private void createWindow() {
    myIssueList = new JList(myIssues);
    myIssueList.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
      public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean sel, boolean focus) {
        return super.getListCellRendererComponent(list, ((String[]) value)[1], index, sel, focus);
      }
    });
    myCollectionList = new JList(myCollections);
    myCollectionList.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
      public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean sel, boolean focus) {
        return super.getListCellRendererComponent(list, ((CollectionData) value).getProperty(CollectionData.COLLECTION_NAME), index, sel, focus);
      }
    });
    JButton findButton = new JButton("Find usages in IDE");
    findButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        List<String> urls = new ArrayList<String>();
        for (Object o : myIssueList.getSelectedValues())
          urls.add(((String[]) o)[0]);
        findInIde(urls);
      }
    });
    myAddButton.setEnabled(false);
    myAddButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        CollectionData data = (CollectionData) myCollectionList.getSelectedValue();
        if (data != null)
          addCollection(data.getCollectionId());
      }
    });
    JPanel issues = new JPanel(new BorderLayout());
    issues.add(new JLabel("Issues"), BorderLayout.NORTH);
    issues.add(new JScrollPane(myIssueList), BorderLayout.CENTER);
    issues.add(findButton, BorderLayout.SOUTH);
    JPanel collections = new JPanel(new BorderLayout());
    collections.add(new JLabel("Collections"), BorderLayout.NORTH);
    collections.add(new JScrollPane(myCollectionList), BorderLayout.CENTER);
    collections.add(myAddButton, BorderLayout.SOUTH);
    JPanel top = new JPanel(new GridLayout(1, 2));
    top.add(issues);
    top.add(collections);
    myLog.setEditable(false);
    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(myLog));
    myFrame.getContentPane().add(split);
    myFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    myFrame.addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent e) {
        exit();
      }
    });
    myFrame.setSize(640, 420);
  }
}
