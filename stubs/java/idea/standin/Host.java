// The host stand-in (stubs/): IntelliJ IDEA 7 cannot run here, so this plays IDEA's part for the
// plug-in. It reads META-INF/plugin.xml, creates the application and project components with their
// constructor arguments, loads and saves their @State with openapi's XmlSerializer, registers the
// extensions and actions, and opens the project in a main window. Services are made with Stand.
package idea.standin;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.impl.MessageBusImpl;
import com.intellij.util.xmlb.XmlSerializer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.picocontainer.PicoContainer;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

public class Host {
  static final String PLUGIN_XML = "META-INF/plugin.xml";
  private static Host ourHost;

  final File myRunDir;
  final File myProjectDir;
  final Map<Class, Object> myAppServices = new LinkedHashMap<Class, Object>();
  final Map<Class, Object> myProjectServices = new LinkedHashMap<Class, Object>();
  final List<Object> myAppComponents = new ArrayList<Object>();
  final List<Object> myProjectComponents = new ArrayList<Object>();
  final List<Object> myExtensions = new ArrayList<Object>();
  final Application myApplication;
  final Project myProject;
  final HostFiles myFiles;
  final HostActions myActions;
  final HostWindow myWindow;
  final HostEditors myEditors;
  final HostFind myFind;
  final HostVcs myVcs;
  private final Element myPluginXml;

  /** Starts the host on the project folder, keeping its configuration and caches under the run folder. Call on the event thread. */
  public static Host start(File projectDir, File runDir) throws Exception {
    assert EventQueue.isDispatchThread();
    System.setProperty("idea.home.path", runDir.getAbsolutePath());
    System.setProperty("idea.system.path", new File(runDir, "system").getAbsolutePath());
    System.setProperty("idea.config.path", new File(runDir, "config").getAbsolutePath());
    new File(runDir, "system/Tracklink").mkdirs();
    new File(runDir, "config/options").mkdirs();
    Logger.setFactory(new PrintingLogger.Factory());
    Host host = new Host(projectDir.getAbsoluteFile(), runDir.getAbsoluteFile());
    ourHost = host;
    host.open();
    return host;
  }

  public static Host get() {
    return ourHost;
  }

  private Host(File projectDir, File runDir) throws Exception {
    myProjectDir = projectDir;
    myRunDir = runDir;
    myApplication = Stand.of(Application.class, new ApplicationHandler());
    AppManager.set(myApplication);
    myProject = Stand.of(Project.class, new ProjectHandler());
    myPluginXml = new SAXBuilder().build(getClass().getClassLoader().getResource(PLUGIN_XML)).getRootElement();
    myFiles = new HostFiles(this);
    myActions = new HostActions(this);
    myWindow = new HostWindow(this);
    myEditors = new HostEditors(this);
    myFind = new HostFind(this);
    myVcs = new HostVcs(this);
  }

  public Project getProject() {
    return myProject;
  }

  public HostWindow getWindow() {
    return myWindow;
  }

  public HostActions getActions() {
    return myActions;
  }

  public HostEditors getEditors() {
    return myEditors;
  }

  public HostVcs getVcs() {
    return myVcs;
  }

  public HostFind getFind() {
    return myFind;
  }

  public HostFiles getFiles() {
    return myFiles;
  }

  public <T> T getComponent(Class<T> type) {
    return (T) findComponent(type);
  }

  private void open() throws Exception {
    Extensions.getRootArea().registerExtensionPoint("com.intellij.indexPatternProvider", "com.intellij.psi.search.IndexPatternProvider");
    for (Element ext : children(myPluginXml, "extensions")) {
      for (Element e : children(ext, null)) {
        Object extension = Class.forName(e.getAttributeValue("implementation")).getDeclaredConstructor().newInstance();
        Extensions.getRootArea().getExtensionPoint("com.intellij." + e.getName()).registerExtension(extension);
        myExtensions.add(extension);
      }
    }
    myActions.load(child(myPluginXml, "actions"));
    createComponents("application-components", myAppComponents);
    createComponents("project-components", myProjectComponents);
    for (Object component : myProjectComponents) {
      if (component instanceof ProjectComponent)
        ((ProjectComponent) component).projectOpened();
    }
    myWindow.show();
  }

  /** Closes the project and the application as IDEA does on exit: saves, closes and disposes. */
  public void stop() {
    myEditors.closeAll();
    saveStates(myProjectComponents);
    for (Object component : myProjectComponents) {
      if (component instanceof ProjectComponent)
        ((ProjectComponent) component).projectClosed();
    }
    dispose(myProjectComponents);
    saveStates(myAppComponents);
    dispose(myAppComponents);
    for (Object extension : myExtensions)
      Extensions.getRootArea().getExtensionPoint("com.intellij.indexPatternProvider").unregisterExtension(extension);
    Extensions.getRootArea().unregisterExtensionPoint("com.intellij.indexPatternProvider");
    myWindow.dispose();
    ourHost = null;
  }

  private static void dispose(List<Object> components) {
    for (int i = components.size() - 1; i >= 0; i--) {
      if (components.get(i) instanceof BaseComponent)
        ((BaseComponent) components.get(i)).disposeComponent();
    }
  }

  private void createComponents(String section, List<Object> into) throws Exception {
    List<Object> created = new ArrayList<Object>();
    for (Element e : children(child(myPluginXml, section), "component")) {
      Class impl = Class.forName(e.getChildTextTrim("implementation-class"));
      String iface = e.getChildTextTrim("interface-class");
      Object component = create(impl);
      if (iface != null)
        (into == myAppComponents ? myAppServices : myProjectServices).put(Class.forName(iface), component);
      into.add(component);
      created.add(component);
      loadState(component);
      if (component instanceof BaseComponent)
        ((BaseComponent) component).initComponent();
    }
  }

  /** Creates the component with the constructor whose arguments the host can give. */
  private Object create(Class impl) throws Exception {
    Constructor best = null;
    for (Constructor c : impl.getConstructors()) {
      boolean resolvable = true;
      // A parameter can be filled only by the project or by a component created earlier in
      // plugin.xml order, whereas IDEA's container resolves dependencies whatever order the
      // components are declared in.
      for (Class p : c.getParameterTypes())
        resolvable &= p == Project.class || findComponent(p) != null;
      if (resolvable && (best == null || c.getParameterTypes().length > best.getParameterTypes().length))
        best = c;
    }
    if (best == null)
      throw new IllegalStateException("no constructor of " + impl + " can be satisfied");
    Object[] args = new Object[best.getParameterTypes().length];
    for (int i = 0; i < args.length; i++) {
      Class p = best.getParameterTypes()[i];
      args[i] = p == Project.class ? myProject : findComponent(p);
    }
    return best.newInstance(args);
  }

  Object findComponent(Class type) {
    for (Map<Class, Object> services : new Map[] {myProjectServices, myAppServices}) {
      if (services.containsKey(type))
        return services.get(type);
    }
    for (List<Object> components : new List[] {myProjectComponents, myAppComponents}) {
      for (Object component : components) {
        if (type.isInstance(component))
          return component;
      }
    }
    return null;
  }

  // State storage: $PROJECT_FILE$ is <project>/project.ipr, $APP_CONFIG$ is <run>/config/options.

  private File storageFile(State state) {
    String file = state.storages()[0].file();
    if (file.startsWith("$PROJECT_FILE$"))
      return new File(myProjectDir, "project.ipr");
    return new File(myRunDir, "config/options" + file.substring("$APP_CONFIG$".length()));
  }

  private static Class stateClass(Class type) {
    for (Class c = type; c != null; c = c.getSuperclass()) {
      for (Type t : c.getGenericInterfaces()) {
        if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == PersistentStateComponent.class)
          return (Class) ((ParameterizedType) t).getActualTypeArguments()[0];
      }
    }
    return null;
  }

  private void loadState(Object component) throws Exception {
    State state = component.getClass().getAnnotation(State.class);
    if (state == null || !(component instanceof PersistentStateComponent))
      return;
    File file = storageFile(state);
    if (!file.isFile())
      return;
    for (Element e : children(new SAXBuilder().build(file).getRootElement(), "component")) {
      if (state.name().equals(e.getAttributeValue("name")))
        ((PersistentStateComponent) component).loadState(XmlSerializer.deserialize(e, stateClass(component.getClass())));
    }
  }

  void saveStates(List<Object> components) {
    Map<File, Element> roots = new LinkedHashMap<File, Element>();
    for (Object component : components) {
      State state = component.getClass().getAnnotation(State.class);
      if (state == null || !(component instanceof PersistentStateComponent))
        continue;
      File file = storageFile(state);
      try {
        Element root = roots.get(file);
        if (root == null) {
          root = file.isFile() ? new SAXBuilder().build(file).getRootElement() : new Element(components == myAppComponents ? "application" : "project");
          roots.put(file, root);
        }
        for (Element e : children(root, "component")) {
          if (state.name().equals(e.getAttributeValue("name")))
            root.removeContent(e);
        }
        Object bean = ((PersistentStateComponent) component).getState();
        if (bean == null)
          continue;
        Element saved = XmlSerializer.serialize(bean);
        Element element = new Element("component").setAttribute("name", state.name());
        for (Element child : children(saved, null))
          element.addContent((Element) child.clone());
        root.addContent(element);
      } catch (Exception e) {
        throw new RuntimeException("cannot save " + state.name(), e);
      }
    }
    for (Map.Entry<File, Element> entry : roots.entrySet()) {
      try {
        Element root = entry.getValue();
        if (root.getDocument() == null)
          new Document(root);
        OutputStream out = new FileOutputStream(entry.getKey());
        try {
          new XMLOutputter(Format.getPrettyFormat()).output(root.getDocument(), out);
        } finally {
          out.close();
        }
      } catch (Exception e) {
        throw new RuntimeException("cannot write " + entry.getKey(), e);
      }
    }
  }

  static List<Element> children(Element parent, String name) {
    List<Element> result = new ArrayList<Element>();
    if (parent != null)
      result.addAll(name == null ? parent.getChildren() : parent.getChildren(name));
    return result;
  }

  static Element child(Element parent, String name) {
    return parent == null ? null : parent.getChild(name);
  }

  static void runOnEventThread(Runnable runnable) {
    if (EventQueue.isDispatchThread())
      runnable.run();
    else {
      try {
        EventQueue.invokeAndWait(runnable);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** Sets the Application that ApplicationManager hands out. */
  private static class AppManager extends ApplicationManager {
    static void set(Application application) {
      ourApplication = application;
    }
  }

  /** What the application and the project have alike: components, services and a message bus. */
  abstract class ComponentsHandler extends Stand.Handler {
    private final MessageBusImpl myBus = new MessageBusImpl(this, null);
    private final PicoContainer myContainer;

    ComponentsHandler(final Map<Class, Object> services) {
      myContainer = Stand.of(PicoContainer.class, new Object() {
        public Object getComponentInstance(Object key) {
          for (Map.Entry<Class, Object> e : services.entrySet()) {
            if (e.getKey().getName().equals(key) || e.getKey().equals(key))
              return e.getValue();
          }
          return null;
        }
      });
    }

    public Object getComponent(Class type) {
      return findComponent(type);
    }

    public Object getComponent(Class type, Object defaultImplementation) {
      Object c = findComponent(type);
      return c != null ? c : defaultImplementation;
    }

    public boolean hasComponent(Class type) {
      return findComponent(type) != null;
    }

    public PicoContainer getPicoContainer() {
      return myContainer;
    }

    public com.intellij.util.messages.MessageBus getMessageBus() {
      return myBus;
    }
  }

  public class ApplicationHandler extends ComponentsHandler {
    ApplicationHandler() {
      super(myAppServices);
    }

    public Object[] getComponents(Class type) {
      List<Object> result = new ArrayList<Object>();
      for (Object c : myAppComponents) {
        if (type.isInstance(c))
          result.add(c);
      }
      return result.toArray((Object[]) java.lang.reflect.Array.newInstance(type, result.size()));
    }

    /**
     * Runs the action at once on the calling thread without a lock, whereas IDEA's application
     * first takes its read lock.
     */
    public void runReadAction(Runnable r) {
      r.run();
    }

    public Object runReadAction(Computable c) {
      return c.compute();
    }

    /**
     * Runs on whatever thread calls it, with no lock and no thread check, whereas IDEA takes the
     * write lock and requires the event thread.
     */
    public void runWriteAction(Runnable r) {
      r.run();
    }

    public Object runWriteAction(Computable c) {
      return c.compute();
    }

    public boolean isDispatchThread() {
      return EventQueue.isDispatchThread();
    }

    /**
     * Always true, whereas IDEA allows reads only on the event thread or inside a read action.
     */
    public boolean isReadAccessAllowed() {
      return true;
    }

    public boolean isWriteAccessAllowed() {
      return EventQueue.isDispatchThread();
    }

    public void invokeLater(Runnable r) {
      SwingUtilities.invokeLater(r);
    }

    /**
     * The modality state is ignored, so the runnable runs on the next event-queue turn, whereas
     * IDEA holds it back until that modality is current.
     */
    public void invokeLater(Runnable r, ModalityState state) {
      SwingUtilities.invokeLater(r);
    }

    /**
     * The modality state is ignored here too.
     */
    public void invokeAndWait(Runnable r, ModalityState state) {
      runOnEventThread(r);
    }

    /**
     * This and the next three queries always answer NON_MODAL, even while a modal dialog is open,
     * whereas IDEA reports that dialog's state.
     */
    public ModalityState getCurrentModalityState() {
      return ModalityState.NON_MODAL;
    }

    public ModalityState getModalityStateForComponent(java.awt.Component c) {
      return ModalityState.NON_MODAL;
    }

    public ModalityState getDefaultModalityState() {
      return ModalityState.NON_MODAL;
    }

    public ModalityState getNoneModalityState() {
      return ModalityState.NON_MODAL;
    }

    /**
     * Each call creates a new single-thread executor, whereas IDEA reuses one shared pool.
     */
    public Future executeOnPooledThread(Runnable r) {
      return Executors.newSingleThreadExecutor().submit(r);
    }

    /**
     * Always 0, where IDEA gives the time the application started.
     */
    public long getStartTime() {
      return 0;
    }

    public String toString() {
      return "Application";
    }
  }

  public class ProjectHandler extends ComponentsHandler {
    ProjectHandler() {
      super(myProjectServices);
    }

    public String getName() {
      return myProjectDir.getName();
    }

    public VirtualFile getBaseDir() {
      return myFiles.findFile(myProjectDir);
    }

    public String getProjectFilePath() {
      return new File(myProjectDir, "project.ipr").getPath();
    }

    public String getPresentableUrl() {
      return myProjectDir.getPath();
    }

    public String getLocation() {
      return myProjectDir.getPath();
    }

    public String getLocationHash() {
      return Integer.toHexString(myProjectDir.getPath().hashCode());
    }

    public boolean isOpen() {
      return ourHost == Host.this;
    }

    /**
     * True even while components are still being created, whereas IDEA reports false until its
     * components are initialized.
     */
    public boolean isInitialized() {
      return true;
    }

    public boolean isDisposed() {
      return ourHost != Host.this;
    }

    public String toString() {
      return "Project " + getName();
    }
  }

  /** Prints what the plug-in logs; openapi's default logger throws on errors. */
  public static class PrintingLogger extends Stand.Handler {
    private final String myCategory;

    PrintingLogger(String category) {
      myCategory = category;
    }

    public boolean isDebugEnabled() {
      return Boolean.getBoolean("standin.debug");
    }

    public void debug(String message) {
      if (isDebugEnabled())
        System.err.println("DEBUG " + myCategory + ": " + message);
    }

    public void info(String message) {
      System.err.println("INFO " + myCategory + ": " + message);
    }

    public void info(String message, Throwable t) {
      info(message);
      if (t != null)
        t.printStackTrace();
    }

    public void warn(String message, Throwable t) {
      info(message, t);
    }

    public void error(String message, Throwable t, String[] details) {
      System.err.println("ERROR " + myCategory + ": " + message);
      if (t != null)
        t.printStackTrace();
    }

    public static class Factory implements Logger.Factory {
      public Logger getLoggerInstance(String category) {
        return Stand.of(Logger.class, new PrintingLogger(category));
      }
    }
  }
}
