// Part of the host stand-in (stubs/): IDEA's main window with the project's files, the editor area
// and the tool windows the components register; the settings dialog (ShowSettingsUtil), the peer
// that shows DialogWrappers, WindowManager, CopyPasteManager, the browser setting behind BrowserUtil,
// and the "Unscramble" stack trace dialog.
package idea.standin;

import com.intellij.ide.GeneralSettings;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.DialogWrapperPeer;
import com.intellij.openapi.ui.DialogWrapperPeerFactory;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.peer.PeerFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class HostWindow {
  private final Host myHost;
  private final JFrame myFrame = new JFrame();
  private final JTabbedPane myRight = new JTabbedPane();
  private final JTabbedPane myBottom = new JTabbedPane();
  private final Map<String, ToolWindow> myToolWindows = new LinkedHashMap<String, ToolWindow>();
  private final Map<String, ToolWindowHandler> myToolWindowHandlers = new LinkedHashMap<String, ToolWindowHandler>();
  private final JTree myFileTree = new FileTree();
  private final JSplitPane myVertical;
  private final List<Transferable> myClipboard = new ArrayList<Transferable>();
  private JTextArea myUnscrambleText;

  HostWindow(Host host) {
    myHost = host;
    host.myProjectServices.put(ToolWindowManager.class, Stand.of(ToolWindowManager.class, this));
    host.myAppServices.put(WindowManager.class, Stand.of(WindowManager.class, new Object() {
      public Window suggestParentWindow(Project project) {
        return myFrame;
      }

      public JFrame getFrame(Project project) {
        return myFrame;
      }
    }));
    host.myAppServices.put(ShowSettingsUtil.class, Stand.of(ShowSettingsUtil.class, this));
    host.myAppServices.put(CopyPasteManager.class, Stand.of(CopyPasteManager.class, new Object() {
      public void setContents(Transferable content) {
        // Unlike IDEA's CopyPasteManager, which caps its history and drops repeated contents, this
        // list keeps every content, newest first, without limit.
        myClipboard.add(0, content);
        try {
          Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
        } catch (IllegalStateException e) {
          // the system clipboard is busy; the host keeps its own copy
        }
      }

      public Transferable getContents() {
        // Only the host's own list is read, so text copied by another program is not seen here,
        // whereas IDEA takes the system clipboard's contents.
        return myClipboard.isEmpty() ? null : myClipboard.get(0);
      }

      public Transferable[] getAllContents() {
        return myClipboard.toArray(new Transferable[myClipboard.size()]);
      }
    }));
    final DialogWrapperPeerFactory peers = Stand.of(DialogWrapperPeerFactory.class, new Object() {
      public DialogWrapperPeer createPeer(DialogWrapper wrapper, Project project, boolean canBeParent) {
        return createPeer(wrapper, myFrame.isVisible() ? myFrame : null, canBeParent);
      }

      public DialogWrapperPeer createPeer(DialogWrapper wrapper, boolean canBeParent) {
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        return createPeer(wrapper, active != null ? active : myFrame, canBeParent);
      }

      public DialogWrapperPeer createPeer(DialogWrapper wrapper, Component parent, boolean canBeParent) {
        // canBeParent is ignored; every peer is a plain JDialog owned by the parent's window, or
        // by no window when parent is null.
        Window owner = parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        return Stand.of(DialogWrapperPeer.class, new DialogPeer(wrapper, owner));
      }
    });
    host.myAppServices.put(PeerFactory.class, Stand.of(PeerFactory.class, new Object() {
      public DialogWrapperPeerFactory getDialogWrapperPeerFactory() {
        return peers;
      }

      private final com.intellij.openapi.vcs.FileStatusFactory myStatuses = Stand.of(com.intellij.openapi.vcs.FileStatusFactory.class, new HostFiles.StatusFactory());

      private final com.intellij.ui.UIHelper myUIHelper = Stand.of(com.intellij.ui.UIHelper.class, new Object() {
        /** The focus mark of IDEA's tree cells. */
        public void drawDottedRectangle(java.awt.Graphics g, int x, int y, int x2, int y2) {
          for (int i = x; i <= x2; i += 2) {
            g.drawLine(i, y, i, y);
            g.drawLine(i, y2, i, y2);
          }
          for (int j = y; j <= y2; j += 2) {
            g.drawLine(x, j, x, j);
            g.drawLine(x2, j, x2, j);
          }
        }
      });

      public com.intellij.ui.UIHelper getUIHelper() {
        return myUIHelper;
      }

      public com.intellij.openapi.vcs.FileStatusFactory getFileStatusFactory() {
        return myStatuses;
      }

      public com.intellij.openapi.vcs.actions.VcsContextFactory getVcsContextFactory() {
        return myHost.getVcs().myContextFactory;
      }
    }));
    host.myAppServices.put(com.intellij.openapi.fileChooser.FileChooserFactory.class,
      Stand.of(com.intellij.openapi.fileChooser.FileChooserFactory.class, new Object() {
        public com.intellij.openapi.fileChooser.FileChooserDialog createFileChooser(final com.intellij.openapi.fileChooser.FileChooserDescriptor descriptor, final Component parent) {
          return Stand.of(com.intellij.openapi.fileChooser.FileChooserDialog.class, new Object() {
            /** A Swing file chooser for what the descriptor allows. */
            public VirtualFile[] choose(VirtualFile toSelect, Project project) {
              // The chooser opens in the project folder; toSelect, the descriptor's file filter
              // and its multiple choice are ignored, so at most one file comes back, unlike IDEA's
              // chooser.
              javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(myHost.myProjectDir);
              chooser.setDialogTitle(descriptor.getTitle());
              chooser.setFileSelectionMode(!descriptor.isChooseFiles() ? javax.swing.JFileChooser.DIRECTORIES_ONLY
                : descriptor.isChooseFolders() ? javax.swing.JFileChooser.FILES_AND_DIRECTORIES : javax.swing.JFileChooser.FILES_ONLY);
              if (chooser.showOpenDialog(parent) != javax.swing.JFileChooser.APPROVE_OPTION)
                return new VirtualFile[0];
              VirtualFile file = myHost.myFiles.findFile(chooser.getSelectedFile());
              return file == null ? new VirtualFile[0] : new VirtualFile[] {file};
            }
          });
        }
      }));
    // no popups are stacked, so DialogWrapper's Escape closes the dialog
    host.myAppServices.put(com.intellij.ui.popup.StackingPopupDispatcher.class, Stand.of(com.intellij.ui.popup.StackingPopupDispatcher.class, new Object()));
    GeneralSettings settings = new GeneralSettings();
    settings.setBrowserPath(System.getProperty("standin.browser", ""));
    host.myAppServices.put(GeneralSettings.class, settings);

    myFrame.setTitle(host.myProject.getName() + " - " + host.myProjectDir);
    JSplitPane horizontal = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(myFileTree), new JPanel());
    horizontal.setDividerLocation(180);
    JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, horizontal, myRight);
    main.setResizeWeight(1);
    main.setDividerLocation(780);
    myVertical = new JSplitPane(JSplitPane.VERTICAL_SPLIT, main, myBottom);
    myVertical.setResizeWeight(1);
    myVertical.setDividerLocation(480);
    myFrame.getContentPane().add(myVertical);
    myFrame.setJMenuBar(createMenu());
    myFrame.setSize(1280, 780);
    myFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    myFrame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        myHost.stop();
        if (Boolean.getBoolean("standin.exitOnClose"))
          System.exit(0);
      }
    });
    myHost.myActions.listenMouseShortcuts(myBottom);
  }

  /** The editor area, filled by the editors. */
  void setEditorArea(JComponent editors) {
    JSplitPane horizontal = (JSplitPane) ((JSplitPane) myVertical.getTopComponent()).getLeftComponent();
    horizontal.setRightComponent(editors);
  }

  void show() {
    refreshFiles();
    myFrame.setVisible(true);
  }

  void dispose() {
    myHost.myActions.dispose();
    myFrame.dispose();
  }

  public JFrame getFrame() {
    return myFrame;
  }

  public JTree getFileTree() {
    return myFileTree;
  }

  private JMenuBar createMenu() {
    JMenuBar bar = new JMenuBar();
    JMenu file = new JMenu("File");
    file.add(new JMenuItem(new AbstractAction("Settings...") {
      public void actionPerformed(ActionEvent e) {
        showSettings(null);
      }
    }));
    file.add(new JMenuItem(new AbstractAction("Commit Changes...") {
      public void actionPerformed(ActionEvent e) {
        myHost.getVcs().showCommitDialog();
      }
    }));
    file.add(new JMenuItem(new AbstractAction("Exit") {
      public void actionPerformed(ActionEvent e) {
        myFrame.dispatchEvent(new WindowEvent(myFrame, WindowEvent.WINDOW_CLOSING));
      }
    }));
    bar.add(file);
    final JMenu find = new JMenu("Find");
    find.getPopupMenu().addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
      public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
        find.removeAll();
        myHost.myActions.fill(find, (ActionGroup) myHost.myActions.getAction("FindMenuGroup"), "MainMenu",
          myHost.myActions.getDataContext(myFrame.getRootPane()));
      }

      public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
      }

      public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
      }
    });
    bar.add(find);
    JMenu tools = new JMenu("Tools");
    tools.add(new JMenuItem(new AbstractAction("Analyze Stacktrace...") {
      public void actionPerformed(ActionEvent e) {
        showUnscramble();
      }
    }));
    bar.add(tools);
    return bar;
  }

  // The project's files

  public void refreshFiles() {
    DefaultMutableTreeNode root = node(myHost.myFiles.findFile(myHost.myProjectDir));
    myFileTree.setModel(new DefaultTreeModel(root));
    for (int i = 0; i < myFileTree.getRowCount(); i++)
      myFileTree.expandRow(i);
  }

  private DefaultMutableTreeNode node(VirtualFile file) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(file) {
      public String toString() {
        return ((VirtualFile) getUserObject()).getName();
      }
    };
    if (file.isDirectory()) {
      for (VirtualFile child : file.getChildren()) {
        if (!child.getName().startsWith(".") && !child.getName().endsWith(".ipr"))
          node.add(node(child));
      }
    }
    return node;
  }

  /** Selects the file in the project's files. */
  public void selectFile(VirtualFile file) {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) myFileTree.getModel().getRoot();
    for (java.util.Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
      if (node.getUserObject() == file)
        myFileTree.setSelectionPath(new TreePath(node.getPath()));
    }
  }

  private class FileTree extends JTree implements DataProvider {
    FileTree() {
      addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          VirtualFile file = (VirtualFile) getData(DataConstants.VIRTUAL_FILE);
          if (e.getClickCount() == 2 && file != null && !file.isDirectory())
            myHost.myEditors.openFile(file, true);
        }

        public void mousePressed(MouseEvent e) {
          popup(e);
        }

        public void mouseReleased(MouseEvent e) {
          popup(e);
        }

        private void popup(MouseEvent e) {
          if (e.isPopupTrigger()) {
            setSelectionRow(getRowForLocation(e.getX(), e.getY()));
            myHost.myActions.createPopupMenu("ProjectViewPopup", (ActionGroup) myHost.myActions.getAction("ProjectViewPopupMenu")).show(FileTree.this, e.getX(), e.getY());
          }
        }
      });
    }

    public Object getData(String dataId) {
      TreePath path = getSelectionPath();
      if (DataConstants.VIRTUAL_FILE.equals(dataId) && path != null)
        return ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
      return null;
    }
  }

  // ToolWindowManager

  public ToolWindow registerToolWindow(String id, JComponent component, ToolWindowAnchor anchor) {
    // Every anchor other than BOTTOM, left and top included, goes to the right-hand tabs; IDEA
    // places each tool window on the side its anchor names.
    final JTabbedPane pane = anchor == ToolWindowAnchor.BOTTOM ? myBottom : myRight;
    final ToolWindowHandler handler = new ToolWindowHandler(id, component, anchor, pane);
    ToolWindow window = Stand.of(ToolWindow.class, handler);
    myToolWindows.put(id, window);
    myToolWindowHandlers.put(id, handler);
    // Registering an id twice adds a second tab and replaces the map entries, leaving the first
    // tab in place; IDEA rejects an id that is already registered with IllegalArgumentException.
    pane.addTab(id, component);
    return window;
  }

  public void unregisterToolWindow(String id) {
    myToolWindows.remove(id);
    ToolWindowHandler handler = myToolWindowHandlers.remove(id);
    if (handler != null)
      handler.myPane.remove(handler.myComponent);
  }

  public ToolWindow getToolWindow(String id) {
    return myToolWindows.get(id);
  }

  public String[] getToolWindowIds() {
    return myToolWindows.keySet().toArray(new String[myToolWindows.size()]);
  }

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  public class ToolWindowHandler {
    final String myId;
    final JComponent myComponent;
    final ToolWindowAnchor myAnchor;
    final JTabbedPane myPane;
    private String myTitle;
    private Icon myIcon;

    ToolWindowHandler(String id, JComponent component, ToolWindowAnchor anchor, JTabbedPane pane) {
      myId = id;
      myComponent = component;
      myAnchor = anchor;
      myPane = pane;
    }

    public void setTitle(String title) {
      myTitle = title;
      int index = myPane.indexOfComponent(myComponent);
      if (index >= 0)
        myPane.setTitleAt(index, title == null || title.length() == 0 ? myId : myId + ": " + title);
    }

    public String getTitle() {
      return myTitle;
    }

    public void setIcon(Icon icon) {
      myIcon = icon;
      int index = myPane.indexOfComponent(myComponent);
      if (index >= 0)
        myPane.setIconAt(index, icon);
    }

    public Icon getIcon() {
      return myIcon;
    }

    public ToolWindowAnchor getAnchor() {
      return myAnchor;
    }

    public JComponent getComponent() {
      return myComponent;
    }

    public boolean isAvailable() {
      // Always true in this stub; an IDEA tool window can be made unavailable, which hides its
      // button.
      return true;
    }

    public boolean isVisible() {
      return myPane.getSelectedComponent() == myComponent;
    }

    /**
     * show does the same as activate here; IDEA's show makes the window visible without activating
     * it.
     */
    public void show(Runnable runnable) {
      activate(runnable);
    }

    public void activate(Runnable runnable) {
      myPane.setSelectedComponent(myComponent);
      if (runnable != null)
        runnable.run();
    }

    /**
     * autoFocus is ignored; activating only selects the tab and runs the runnable, and never moves
     * keyboard focus into the window as IDEA does.
     */
    public void activate(Runnable runnable, boolean autoFocus) {
      activate(runnable);
    }
  }

  /** The title the tool window with the id shows. */
  public String getToolWindowTitle(String id) {
    ToolWindow window = myToolWindows.get(id);
    return window == null ? null : window.getTitle();
  }

  /** Shows a component in a tab of the bottom area, as IDEA's tool windows of the usage view do. */
  void showBottom(String title, JComponent component) {
    int index = myBottom.indexOfTab(title);
    if (index >= 0)
      myBottom.removeTabAt(index);
    myBottom.addTab(title, component);
    myBottom.setSelectedComponent(component);
  }

  // ShowSettingsUtil

  public boolean editConfigurable(Component parent, Configurable configurable) {
    return new SettingsDialog(parent, new Configurable[] {configurable}).showAndGetOk();
  }

  public boolean editConfigurable(Project project, Configurable configurable) {
    return editConfigurable(myFrame, configurable);
  }

  /** The settings of the project's Configurable components, the given one first when not null. */
  public boolean showSettings(Configurable first) {
    List<Configurable> configurables = new ArrayList<Configurable>();
    for (Object c : myHost.myProjectComponents) {
      if (c instanceof Configurable)
        configurables.add((Configurable) c);
    }
    return new SettingsDialog(myFrame, configurables.toArray(new Configurable[configurables.size()])).showAndGetOk();
  }

  /** Lists the Configurables; the page of the selected one is shown with OK, Cancel and Apply. */
  class SettingsDialog extends DialogWrapper {
    private final Configurable[] myConfigurables;
    private final JPanel myPage = new JPanel(new BorderLayout());
    private Configurable myCurrent;
    private final Action myApplyAction = new AbstractAction("Apply") {
      public void actionPerformed(ActionEvent e) {
        apply();
      }
    };
    private final javax.swing.Timer myTimer = new javax.swing.Timer(300, new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        myApplyAction.setEnabled(myCurrent != null && myCurrent.isModified());
      }
    });

    SettingsDialog(Component parent, Configurable[] configurables) {
      super(parent, true);
      myConfigurables = configurables;
      setTitle("Settings");
      init();
    }

    boolean showAndGetOk() {
      myTimer.start();
      show();
      myTimer.stop();
      return isOK();
    }

    protected Action[] createActions() {
      return new Action[] {getOKAction(), getCancelAction(), myApplyAction};
    }

    protected JComponent createCenterPanel() {
      final JList list = new JList(myConfigurables);
      list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
        public Component getListCellRendererComponent(JList l, Object value, int index, boolean selected, boolean focus) {
          return super.getListCellRendererComponent(l, ((Configurable) value).getDisplayName(), index, selected, focus);
        }
      });
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      list.addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          select((Configurable) list.getSelectedValue());
        }
      });
      JPanel panel = new JPanel(new BorderLayout());
      if (myConfigurables.length > 1)
        panel.add(new JScrollPane(list), BorderLayout.WEST);
      panel.add(myPage, BorderLayout.CENTER);
      panel.setPreferredSize(new Dimension(720, 480));
      list.setSelectedIndex(0);
      return panel;
    }

    private void select(Configurable configurable) {
      if (configurable == myCurrent)
        return;
      if (myCurrent != null)
        myCurrent.disposeUIResources();
      myCurrent = configurable;
      myPage.removeAll();
      if (configurable != null) {
        myPage.add(configurable.createComponent(), BorderLayout.CENTER);
        configurable.reset();
      }
      myPage.revalidate();
      myPage.repaint();
    }

    private boolean apply() {
      try {
        if (myCurrent != null && myCurrent.isModified())
          myCurrent.apply();
        return true;
      } catch (ConfigurationException e) {
        com.intellij.openapi.ui.Messages.showErrorDialog(myPage, e.getMessage(), "Settings");
        return false;
      }
    }

    protected void doOKAction() {
      if (apply()) {
        select(null);
        super.doOKAction();
      }
    }

    public void doCancelAction() {
      select(null);
      super.doCancelAction();
    }
  }

  // IDEA's stack trace analyzer

  public void showUnscramble() {
    Transferable contents = CopyPasteManager.getInstance().getContents();
    String trace = "";
    try {
      if (contents != null)
        trace = (String) contents.getTransferData(DataFlavor.stringFlavor);
    } catch (Exception e) {
      trace = e.toString();
    }
    JDialog dialog = new JDialog(myFrame, "Analyze Stacktrace");
    // The trace is shown read-only and unchanged; IDEA's Analyze Stacktrace dialog lets the trace
    // be pasted and edited, then opens it in a console with links to the source.
    myUnscrambleText = new JTextArea(trace, 20, 80);
    myUnscrambleText.setEditable(false);
    dialog.getContentPane().add(new JScrollPane(myUnscrambleText));
    dialog.pack();
    dialog.setLocationRelativeTo(myFrame);
    dialog.setVisible(true);
  }

  /** The trace the stack trace dialog shows, or null before it was opened. */
  public String getUnscrambleText() {
    return myUnscrambleText == null ? null : myUnscrambleText.getText();
  }

  /** The peer that shows a DialogWrapper in a JDialog. */
  public static class DialogPeer {
    private final DialogWrapper myWrapper;
    final JDialog myDialog;

    DialogPeer(DialogWrapper wrapper, Window owner) {
      myWrapper = wrapper;
      myDialog = new JDialog(owner);
      // IDEA's dialogs are modal unless the DialogWrapper says otherwise
      myDialog.setModal(true);
      myDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      myDialog.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          myWrapper.doCancelAction();
        }
      });
    }

    public void setUndecorated(boolean undecorated) {
      myDialog.setUndecorated(undecorated);
    }

    public void addMouseListener(java.awt.event.MouseListener l) {
      myDialog.addMouseListener(l);
    }

    public void addMouseListener(java.awt.event.MouseMotionListener l) {
      myDialog.addMouseMotionListener(l);
    }

    public void addKeyListener(java.awt.event.KeyListener l) {
      myDialog.addKeyListener(l);
    }

    public void toFront() {
      myDialog.toFront();
    }

    public void toBack() {
      myDialog.toBack();
    }

    public void dispose() {
      myDialog.setVisible(false);
      myDialog.dispose();
    }

    public Container getContentPane() {
      return myDialog.getContentPane();
    }

    public Window getOwner() {
      return myDialog.getOwner();
    }

    public Window getWindow() {
      return myDialog;
    }

    public JRootPane getRootPane() {
      return myDialog.getRootPane();
    }

    public Dimension getSize() {
      return myDialog.getSize();
    }

    public String getTitle() {
      return myDialog.getTitle();
    }

    public Dimension getPreferredSize() {
      return myDialog.getPreferredSize();
    }

    public void setModal(boolean modal) {
      myDialog.setModal(modal);
    }

    public boolean isVisible() {
      return myDialog.isVisible();
    }

    public boolean isShowing() {
      return myDialog.isShowing();
    }

    public void setSize(int width, int height) {
      myDialog.setSize(width, height);
    }

    public void setTitle(String title) {
      myDialog.setTitle(title);
    }

    public void setResizable(boolean resizable) {
      myDialog.setResizable(resizable);
    }

    public Point getLocation() {
      return myDialog.getLocation();
    }

    public void setLocation(Point p) {
      myDialog.setLocation(p);
    }

    public void setLocation(int x, int y) {
      myDialog.setLocation(x, y);
    }

    public void show() {
      if (myDialog.getWidth() == 0)
        myDialog.pack();
      if (myDialog.getX() == 0 && myDialog.getY() == 0)
        myDialog.setLocationRelativeTo(myDialog.getOwner());
      myDialog.setVisible(true);
    }

    public void setContentPane(JComponent content) {
      myDialog.setContentPane(content);
    }

    public void centerInParent() {
      myDialog.setLocationRelativeTo(myDialog.getOwner());
    }

    public void validate() {
      myDialog.validate();
    }

    public void repaint() {
      myDialog.repaint();
    }

    public void pack() {
      myDialog.pack();
    }
  }
}
