// Part of the host stand-in (stubs/): IDEA's ActionManager and DataManager. Actions and groups come
// from plugin.xml (and the host's own groups they add to); toolbars and popup menus update their
// actions against the data context of the Swing hierarchy, and the keyboard and mouse shortcuts of
// plugin.xml run their actions.
package idea.standin;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.util.IconLoader;

import org.jdom.Element;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class HostActions {
  /** The host's own groups that plugin.xml may add to. */
  static final String[] HOST_GROUPS = {"EditorPopupMenu", "ProjectViewPopupMenu", "UsageView.Popup", "FindMenuGroup", "UsageView.ShowRecentFindUsages"};

  private final Host myHost;
  private final Map<String, AnAction> myActions = new LinkedHashMap<String, AnAction>();
  private final Map<KeyStroke, AnAction> myKeyShortcuts = new LinkedHashMap<KeyStroke, AnAction>();
  private final Map<String, List<AnAction>> myMouseShortcuts = new LinkedHashMap<String, List<AnAction>>();
  private final List<JComponent> myMouseTargets = new ArrayList<JComponent>();
  final ActionManager myManager = Stand.of(ActionManager.class, this);
  private final java.awt.KeyEventDispatcher myKeyDispatcher = new java.awt.KeyEventDispatcher() {
    public boolean dispatchKeyEvent(KeyEvent e) {
      if (e.getID() != KeyEvent.KEY_PRESSED)
        return false;
      AnAction action = myKeyShortcuts.get(KeyStroke.getKeyStrokeForEvent(e));
      return action != null && perform(action, "keyboard", getDataContext(e.getComponent()), e);
    }
  };
  private final AWTEventListener myMouseListener = new AWTEventListener() {
    public void eventDispatched(AWTEvent event) {
      MouseEvent e = (MouseEvent) event;
      if (e.getID() != MouseEvent.MOUSE_CLICKED || e.getButton() != MouseEvent.BUTTON1 || !isMouseTarget(e.getComponent()))
        return;
      // Only a left double click and a left control-click map to mouse shortcuts here, and a
      // double click matches doubleClick whatever its modifiers; IDEA reads any mouse-shortcut
      // keystroke of plugin.xml.
      String stroke = e.getClickCount() == 2 ? "doubleClick" : (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 ? "control button1" : null;
      List<AnAction> actions = myMouseShortcuts.get(stroke);
      if (actions != null) {
        for (AnAction action : actions)
          perform(action, "mouse", getDataContext(e.getComponent()), e);
      }
    }
  };

  HostActions(Host host) {
    myHost = host;
    host.myAppServices.put(ActionManager.class, myManager);
    host.myAppServices.put(DataManager.class, Stand.of(DataManager.class, this));
    for (String id : HOST_GROUPS)
      myActions.put(id, new DefaultActionGroup());
    myActions.put("Unscramble", new UnscrambleAction());
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(myKeyDispatcher);
    Toolkit.getDefaultToolkit().addAWTEventListener(myMouseListener, AWTEvent.MOUSE_EVENT_MASK);
  }

  void dispose() {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(myKeyDispatcher);
    Toolkit.getDefaultToolkit().removeAWTEventListener(myMouseListener);
  }

  /** Registers the actions and groups of plugin.xml's actions element. */
  void load(Element actions) throws Exception {
    for (Element e : Host.children(actions, null))
      load(e, null);
  }

  private AnAction load(Element e, DefaultActionGroup parent) throws Exception {
    AnAction action;
    if (e.getName().equals("separator")) {
      action = Separator.getInstance();
    } else if (e.getName().equals("reference")) {
      action = myActions.get(e.getAttributeValue("ref"));
    } else if (e.getName().equals("group")) {
      DefaultActionGroup group = new DefaultActionGroup(e.getAttributeValue("text"), Boolean.parseBoolean(e.getAttributeValue("popup")));
      myActions.put(e.getAttributeValue("id"), group);
      for (Element child : Host.children(e, null))
        load(child, group);
      action = group;
    } else if (e.getName().equals("action")) {
      action = (AnAction) Class.forName(e.getAttributeValue("class")).getDeclaredConstructor().newInstance();
      Presentation p = action.getTemplatePresentation();
      p.setText(e.getAttributeValue("text"));
      p.setDescription(e.getAttributeValue("description"));
      if (e.getAttributeValue("icon") != null)
        p.setIcon(IconLoader.getIcon(e.getAttributeValue("icon")));
      myActions.put(e.getAttributeValue("id"), action);
      for (Element key : Host.children(e, "keyboard-shortcut"))
        myKeyShortcuts.put(KeyStroke.getKeyStroke(key.getAttributeValue("first-keystroke")), action);
      for (Element mouse : Host.children(e, "mouse-shortcut")) {
        String stroke = mouse.getAttributeValue("keystroke");
        if (!myMouseShortcuts.containsKey(stroke))
          myMouseShortcuts.put(stroke, new ArrayList<AnAction>());
        myMouseShortcuts.get(stroke).add(action);
      }
    } else {
      return null;
    }
    if (parent != null)
      parent.add(action);
    for (Element add : Host.children(e, "add-to-group"))
      addToGroup(add, action);
    return action;
  }

  private void addToGroup(Element add, AnAction action) {
    DefaultActionGroup group = (DefaultActionGroup) myActions.get(add.getAttributeValue("group-id"));
    if (group == null)
      return;
    // Only the first anchor is honoured; last, before and after all append at the end, where IDEA
    // puts before and after next to the relative-to-action.
    if ("first".equals(add.getAttributeValue("anchor")))
      group.add(action, com.intellij.openapi.actionSystem.Constraints.FIRST);
    else
      group.add(action);
  }

  /** Listens for the mouse shortcuts of plugin.xml in the component and below. */
  public void listenMouseShortcuts(JComponent component) {
    myMouseTargets.add(component);
  }

  private boolean isMouseTarget(Component c) {
    for (JComponent target : myMouseTargets) {
      if (c != null && SwingUtilities.isDescendingFrom(c, target))
        return true;
    }
    return false;
  }

  /** Updates the action as IDEA does before running it; runs it when enabled and visible. */
  public boolean perform(AnAction action, String place, DataContext context, InputEvent input) {
    AnActionEvent event = event(action, place, context, input);
    action.update(event);
    if (!event.getPresentation().isEnabled() || !event.getPresentation().isVisible())
      return false;
    action.actionPerformed(event);
    return true;
  }

  /** Runs the registered action by its id with the data context of the component. */
  public boolean perform(String id, Component component, InputEvent input) {
    return perform(getAction(id), "standin", getDataContext(component), input);
  }

  public Presentation update(String id, Component component, InputEvent input) {
    AnAction action = getAction(id);
    AnActionEvent event = event(action, "standin", getDataContext(component), input);
    action.update(event);
    return event.getPresentation();
  }

  private AnActionEvent event(AnAction action, String place, DataContext context, InputEvent input) {
    Presentation presentation = (Presentation) action.getTemplatePresentation().clone();
    return new AnActionEvent(input, context, place, presentation, myManager, input == null ? 0 : input.getModifiers());
  }

  // ActionManager

  public AnAction getAction(String id) {
    return myActions.get(id);
  }

  public AnAction getActionOrStub(String id) {
    return myActions.get(id);
  }

  public String getId(AnAction action) {
    for (Map.Entry<String, AnAction> e : myActions.entrySet()) {
      if (e.getValue() == action)
        return e.getKey();
    }
    return null;
  }

  public void registerAction(String id, AnAction action) {
    myActions.put(id, action);
  }

  public void unregisterAction(String id) {
    myActions.remove(id);
  }

  public boolean isGroup(String id) {
    return myActions.get(id) instanceof ActionGroup;
  }

  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    return Stand.of(ActionToolbar.class, new Toolbar(place, group, horizontal));
  }

  public ActionPopupMenu createActionPopupMenu(String place, ActionGroup group) {
    final JPopupMenu menu = createPopupMenu(place, group);
    return Stand.of(ActionPopupMenu.class, new Object() {
      public JPopupMenu getComponent() {
        return menu;
      }
    });
  }

  /** A popup menu that shows the group's actions enabled for the component it is shown on. */
  public JPopupMenu createPopupMenu(final String place, final ActionGroup group) {
    final JPopupMenu menu = new JPopupMenu();
    menu.addPopupMenuListener(new PopupMenuListener() {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        menu.removeAll();
        fill(menu, group, place, getDataContext(menu.getInvoker()));
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
    return menu;
  }

  /** Adds the group's actions that are visible in the context to the menu. */
  void fill(JComponent menu, ActionGroup group, final String place, final DataContext context) {
    boolean separate = false;
    for (final AnAction action : group.getChildren(event(group, place, context, null))) {
      if (action instanceof Separator) {
        separate = menu.getComponentCount() > 0;
      } else if (action instanceof ActionGroup && !((ActionGroup) action).isPopup()) {
        fill(menu, (ActionGroup) action, place, context);
      } else {
        AnActionEvent event = event(action, place, context, null);
        action.update(event);
        Presentation p = event.getPresentation();
        if (!p.isVisible())
          continue;
        if (separate && menu instanceof JPopupMenu)
          ((JPopupMenu) menu).addSeparator();
        else if (separate)
          ((JMenu) menu).addSeparator();
        separate = false;
        JMenuItem item;
        if (action instanceof ActionGroup) {
          item = new JMenu(p.getText());
          fill(item, (ActionGroup) action, place, context);
        } else {
          item = new JMenuItem(p.getText(), p.getIcon());
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              // as in IDEA, a menu pick reaches the action as a mouse event on the menu item
              Component source = (Component) e.getSource();
              perform(action, place, context, new MouseEvent(source, MouseEvent.MOUSE_PRESSED, e.getWhen(), e.getModifiers(), source.getWidth() / 2, source.getHeight() / 2, 1, false));
            }
          });
        }
        item.setEnabled(p.isEnabled());
        menu.add(item);
      }
    }
  }

  /** A toolbar of buttons that follow their actions' presentations. */
  public class Toolbar {
    private final String myPlace;
    private final ActionGroup myGroup;
    private final JPanel myPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private final Map<AnAction, AbstractButton> myButtons = new LinkedHashMap<AnAction, AbstractButton>();
    private final Timer myTimer = new Timer(500, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (myPanel.isShowing())
          updateActionsImmediately();
      }
    });

    Toolbar(String place, ActionGroup group, boolean horizontal) {
      if (!horizontal)
        myPanel.setLayout(new javax.swing.BoxLayout(myPanel, javax.swing.BoxLayout.Y_AXIS));
      myPlace = place;
      myGroup = group;
      addButtons(group);
      myTimer.start();
      updateActionsImmediately();
      // the data context is there once the toolbar is in its window
      myPanel.addHierarchyListener(new java.awt.event.HierarchyListener() {
        public void hierarchyChanged(java.awt.event.HierarchyEvent e) {
          if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0 && myPanel.isShowing())
            updateActionsImmediately();
        }
      });
    }

    private void addButtons(ActionGroup group) {
      // Children are fetched once, with a null event, so the buttons never follow a group whose
      // children change later; IDEA's toolbars ask the group again on each update.
      for (final AnAction action : group.getChildren(null)) {
        if (action instanceof ActionGroup) {
          addButtons((ActionGroup) action);
        } else if (!(action instanceof Separator)) {
          final AbstractButton button = action instanceof ToggleAction ? new JToggleButton() : new JButton();
          button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              perform(action, myPlace, getDataContext(button), null);
              updateActionsImmediately();
            }
          });
          button.setFocusable(false);
          button.setMargin(new java.awt.Insets(1, 4, 1, 4));
          myButtons.put(action, button);
          myPanel.add(button);
        }
      }
    }

    public JComponent getComponent() {
      return myPanel;
    }

    public void updateActionsImmediately() {
      DataContext context = getDataContext(myPanel);
      for (Map.Entry<AnAction, AbstractButton> e : myButtons.entrySet()) {
        AnActionEvent event = event(e.getKey(), myPlace, context, null);
        e.getKey().update(event);
        Presentation p = event.getPresentation();
        AbstractButton button = e.getValue();
        button.setVisible(p.isVisible());
        button.setEnabled(p.isEnabled());
        button.setIcon(p.getIcon());
        button.setText(p.getText());
        button.setToolTipText(p.getText());
        button.setSelected(Boolean.TRUE.equals(p.getClientProperty(ToggleAction.SELECTED_PROPERTY)));
      }
    }

    /** The button of the action with the id, for tests that click it. */
    public AbstractButton getButton(String id) {
      return myButtons.get(getAction(id));
    }
  }

  // DataManager: the DataProviders up the Swing hierarchy, then the host's project

  public DataContext getDataContext() {
    return getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
  }

  public DataContext getDataContext(Component component, int x, int y) {
    // The point is ignored and the context is that of the component itself; IDEA's DataManager
    // takes the deepest component at x and y.
    return getDataContext(component);
  }

  public DataContext getDataContext(final Component component) {
    return new DataContext() {
      public Object getData(String dataId) {
        for (Component c = component; c != null; c = c.getParent()) {
          if (c instanceof DataProvider) {
            Object data = ((DataProvider) c).getData(dataId);
            if (data != null)
              return data;
          }
          if (c instanceof com.intellij.openapi.actionSystem.TypeSafeDataProvider) {
            final Object[] data = new Object[1];
            ((com.intellij.openapi.actionSystem.TypeSafeDataProvider) c).calcData(com.intellij.openapi.actionSystem.DataKey.create(dataId),
              new com.intellij.openapi.actionSystem.DataSink() {
                public <T> void put(com.intellij.openapi.actionSystem.DataKey<T> key, T value) {
                  data[0] = value;
                }
              });
            if (data[0] != null)
              return data[0];
          }
        }
        if (DataConstants.PROJECT.equals(dataId))
          return myHost.myProject;
        if (DataConstants.VIRTUAL_FILE.equals(dataId)) {
          // as IDEA's data rules do, the file is the first of the selected files
          Object[] files = (Object[]) getData(DataConstants.VIRTUAL_FILE_ARRAY);
          if (files != null && files.length > 0)
            return files[0];
        }
        if (DataConstants.CONTEXT_COMPONENT.equals(dataId))
          return component;
        return null;
      }
    };
  }

  public String toString() {
    return "ActionManager";
  }

  /** IDEA's stack trace analyzer: here a dialog that shows the trace it takes from the clipboard. */
  static class UnscrambleAction extends AnAction {
    UnscrambleAction() {
      super("Analyze Stacktrace");
    }

    public void actionPerformed(AnActionEvent e) {
      Host.get().getWindow().showUnscramble();
    }
  }
}
