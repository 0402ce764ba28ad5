// Part of the host stand-in (stubs/): IDEA's text editor for the project's files. The Editor, its
// Document, caret and markup model stand over a JTextArea, whose painting draws the range
// highlighters; FileEditorManager opens files in tabs and tells its listeners; PsiManager gives PSI
// files whose findElementAt tells comments (Java line, block and doc comments) from code.
package idea.standin;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseEventArea;
import com.intellij.openapi.editor.event.EditorMouseMotionListener;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeChangeEvent;
import com.intellij.psi.PsiTreeChangeListener;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Position;

public class HostEditors {
  private final Host myHost;
  private final JTabbedPane myTabs = new JTabbedPane();
  private final Map<VirtualFile, HostEditor> myEditors = new LinkedHashMap<VirtualFile, HostEditor>();
  private final Map<VirtualFile, PsiFile> myPsiFiles = new LinkedHashMap<VirtualFile, PsiFile>();
  private final List<FileEditorManagerListener> myListeners = new CopyOnWriteArrayList<FileEditorManagerListener>();
  private final List<PsiTreeChangeListener> myPsiListeners = new CopyOnWriteArrayList<PsiTreeChangeListener>();
  final FileEditorManager myManager = Stand.of(FileEditorManager.class, this);
  final PsiManager myPsiManager;
  private VirtualFile mySelected;

  HostEditors(Host host) {
    myHost = host;
    host.myProjectServices.put(FileEditorManager.class, myManager);
    myPsiManager = Stand.of(PsiManager.class, new PsiManagerHandler());
    host.myProjectServices.put(PsiManager.class, myPsiManager);
    host.myProjectServices.put(PsiDocumentManager.class, Stand.of(PsiDocumentManager.class, new Object() {
      public Document getDocument(PsiFile file) {
        return HostEditors.this.getDocument(file.getVirtualFile());
      }

      public PsiFile getPsiFile(Document document) {
        for (HostEditor editor : myEditors.values()) {
          if (editor.myDocument == document)
            return myPsiManager.findFile(editor.myFile);
        }
        return null;
      }
    }));
    // openapi's OpenFileDescriptor takes the file's document from it, for the usage view's navigation
    host.myAppServices.put(com.intellij.openapi.fileEditor.FileDocumentManager.class, Stand.of(com.intellij.openapi.fileEditor.FileDocumentManager.class, new Object() {
      public Document getDocument(VirtualFile file) {
        return HostEditors.this.getDocument(file);
      }
    }));
    host.myProjectServices.put(com.intellij.psi.SmartPointerManager.class, Stand.of(com.intellij.psi.SmartPointerManager.class, new Object() {
      public com.intellij.psi.SmartPsiElementPointer createSmartPsiElementPointer(final PsiElement element) {
        return Stand.of(com.intellij.psi.SmartPsiElementPointer.class, new Object() {
          public PsiElement getElement() {
            return element;
          }

          public PsiFile getContainingFile() {
            return element.getContainingFile();
          }
        });
      }
    }));
    host.myAppServices.put(com.intellij.openapi.editor.EditorFactory.class, Stand.of(com.intellij.openapi.editor.EditorFactory.class, new Object() {
      public Document createDocument(CharSequence text) {
        return Stand.of(Document.class, new TextDocument(text.toString()));
      }
    }));
    myTabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        select(selectedTabFile());
      }
    });
    // a middle click on a tab closes its file, as in IDEA
    myTabs.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        int index = myTabs.indexAtLocation(e.getX(), e.getY());
        if (index >= 0 && e.getButton() == MouseEvent.BUTTON2) {
          java.awt.Component tab = myTabs.getComponentAt(index);
          for (HostEditor editor : new ArrayList<HostEditor>(myEditors.values())) {
            if (editor.myScroll == tab)
              closeFile(editor.myFile);
          }
        }
      }
    });
    host.myWindow.setEditorArea(myTabs);
  }

  private VirtualFile selectedTabFile() {
    for (HostEditor editor : myEditors.values()) {
      if (myTabs.getSelectedComponent() == editor.myScroll)
        return editor.myFile;
    }
    return null;
  }

  private void select(VirtualFile file) {
    VirtualFile old = mySelected;
    if (old == file)
      return;
    mySelected = file;
    FileEditorManagerEvent event = new FileEditorManagerEvent(myManager, old, fileEditor(old), file, fileEditor(file));
    for (FileEditorManagerListener l : myListeners)
      l.selectionChanged(event);
  }

  private FileEditor fileEditor(VirtualFile file) {
    HostEditor editor = file == null ? null : myEditors.get(file);
    return editor == null ? null : editor.myFileEditor;
  }

  /** Writes the open editors' text to their files, as IDEA saves documents before a commit and on exit. */
  void saveAll() {
    for (HostEditor editor : myEditors.values()) {
      try {
        java.nio.file.Files.write(new java.io.File(editor.myFile.getPath()).toPath(), editor.myArea.getText().getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  void closeAll() {
    saveAll();
    for (VirtualFile file : new ArrayList<VirtualFile>(myEditors.keySet()))
      closeFile(file);
  }

  /** The editor of the open file, for tests that type or point in it. */
  public HostEditor getEditor(VirtualFile file) {
    return myEditors.get(file);
  }

  // FileEditorManager

  public FileEditor[] openFile(VirtualFile file, boolean focus) {
    HostEditor editor = myEditors.get(file);
    if (editor == null) {
      try {
        editor = new HostEditor(file);
      } catch (IOException e) {
        return new FileEditor[0];
      }
      myEditors.put(file, editor);
      for (FileEditorManagerListener l : myListeners)
        l.fileOpened(myManager, file);
      myTabs.addTab(file.getName(), editor.myScroll);
    }
    myTabs.setSelectedComponent(editor.myScroll);
    select(file);
    if (focus)
      editor.myArea.requestFocusInWindow();
    return new FileEditor[] {editor.myFileEditor};
  }

  public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focus) {
    openFile(descriptor.getFile(), focus);
    HostEditor editor = myEditors.get(descriptor.getFile());
    // Only the descriptor's offset is read; a line and column in it are ignored, where IDEA
    // navigates to them.
    if (editor != null && descriptor.getOffset() >= 0)
      editor.myArea.setCaretPosition(Math.min(descriptor.getOffset(), editor.myArea.getDocument().getLength()));
    return editor == null ? null : editor.myEditor;
  }

  public void closeFile(VirtualFile file) {
    HostEditor editor = myEditors.remove(file);
    if (editor == null)
      return;
    myTabs.remove(editor.myScroll);
    if (mySelected == file)
      select(selectedTabFile());
    editor.myDisposed = true;
    for (FileEditorManagerListener l : myListeners)
      l.fileClosed(myManager, file);
  }

  public Editor getSelectedTextEditor() {
    HostEditor editor = mySelected == null ? null : myEditors.get(mySelected);
    return editor == null ? null : editor.myEditor;
  }

  public boolean isFileOpen(VirtualFile file) {
    return myEditors.containsKey(file);
  }

  public VirtualFile[] getOpenFiles() {
    return myEditors.keySet().toArray(new VirtualFile[myEditors.size()]);
  }

  public VirtualFile[] getSelectedFiles() {
    return mySelected == null ? new VirtualFile[0] : new VirtualFile[] {mySelected};
  }

  public FileEditor getSelectedEditor(VirtualFile file) {
    return fileEditor(file);
  }

  public FileEditor[] getEditors(VirtualFile file) {
    FileEditor editor = fileEditor(file);
    return editor == null ? new FileEditor[0] : new FileEditor[] {editor};
  }

  public void addFileEditorManagerListener(FileEditorManagerListener l) {
    myListeners.add(l);
  }

  public void removeFileEditorManagerListener(FileEditorManagerListener l) {
    myListeners.remove(l);
  }

  public Project getProject() {
    return myHost.myProject;
  }

  public String toString() {
    return "FileEditorManager";
  }

  /** The open editor's document of the file, else a document of its content. */
  Document getDocument(VirtualFile file) {
    HostEditor editor = myEditors.get(file);
    return editor != null ? editor.myDocument : Stand.of(Document.class, new TextDocument(getText(file)));
  }

  /** A document of text alone, for files not open in an editor and the diff contents. */
  public static class TextDocument extends Stand.Handler {
    private final String myText;

    TextDocument(String text) {
      myText = text;
    }

    public String getText() {
      return myText;
    }

    public CharSequence getCharsSequence() {
      return myText;
    }

    public int getTextLength() {
      return myText.length();
    }

    public int getLineCount() {
      return getLineNumber(myText.length()) + 1;
    }

    public int getLineNumber(int offset) {
      int line = 0;
      for (int i = 0; i < offset && i < myText.length(); i++) {
        if (myText.charAt(i) == '\n')
          line++;
      }
      return line;
    }

    public int getLineStartOffset(int line) {
      int offset = 0;
      for (int l = 0; l < line && offset >= 0; l++)
        offset = myText.indexOf('\n', offset) + 1;
      return Math.max(0, offset);
    }

    public int getLineEndOffset(int line) {
      int end = myText.indexOf('\n', getLineStartOffset(line));
      return end < 0 ? myText.length() : end;
    }

    public com.intellij.openapi.editor.RangeMarker createRangeMarker(final int start, final int end) {
      final Document document = Stand.of(Document.class, this);
      return Stand.of(com.intellij.openapi.editor.RangeMarker.class, new Stand.Handler() {
        public int getStartOffset() {
          return start;
        }

        public int getEndOffset() {
          return end;
        }

        public boolean isValid() {
          return true;
        }

        public Document getDocument() {
          return document;
        }
      });
    }
  }

  /** The text of the file: the open editor's, else the file's content. */
  String getText(VirtualFile file) {
    HostEditor editor = myEditors.get(file);
    if (editor != null)
      return editor.myArea.getText();
    try {
      return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }

  // PSI

  public class PsiManagerHandler {
    public PsiFile findFile(VirtualFile file) {
      if (file == null || file.isDirectory() || !file.isValid())
        return null;
      PsiFile psi = myPsiFiles.get(file);
      if (psi == null) {
        // Any valid non-directory file gets a PSI file that finds comments the Java way whatever
        // its file type; IDEA builds the PSI from the file type's language.
        psi = Stand.of(PsiFile.class, new HostPsiFile(file));
        myPsiFiles.put(file, psi);
      }
      return psi;
    }

    public void addPsiTreeChangeListener(PsiTreeChangeListener l) {
      myPsiListeners.add(l);
    }

    public void removePsiTreeChangeListener(PsiTreeChangeListener l) {
      myPsiListeners.remove(l);
    }

    public com.intellij.psi.search.PsiSearchHelper getSearchHelper() {
      return myHost.getFind().mySearchHelper;
    }

    public Project getProject() {
      return myHost.myProject;
    }

    public boolean isInProject(PsiElement element) {
      // Every element counts as in the project here; IDEA checks whether the element's file lies
      // in the project's content.
      return true;
    }
  }

  /** The comments of Java source text: line, block and doc comments, outside string and char literals. */
  static List<TextRange> findComments(String text) {
    List<TextRange> result = new ArrayList<TextRange>();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c == '"' || c == '\'') {
        int j = i + 1;
        while (j < text.length() && text.charAt(j) != c && text.charAt(j) != '\n')
          j += text.charAt(j) == '\\' ? 2 : 1;
        i = j + 1;
      } else if (text.startsWith("//", i)) {
        int end = text.indexOf('\n', i);
        end = end < 0 ? text.length() : end;
        result.add(new TextRange(i, end));
        i = end;
      } else if (text.startsWith("/*", i)) {
        int end = text.indexOf("*/", i + 2);
        end = end < 0 ? text.length() : end + 2;
        result.add(new TextRange(i, end));
        i = end;
      } else {
        i++;
      }
    }
    return result;
  }

  public class HostPsiFile extends Stand.Handler {
    final VirtualFile myFile;

    HostPsiFile(VirtualFile file) {
      myFile = file;
    }

    PsiFile self() {
      return myPsiManager.findFile(myFile);
    }

    public String getText() {
      return HostEditors.this.getText(myFile);
    }

    public String getName() {
      return myFile.getName();
    }

    public VirtualFile getVirtualFile() {
      return myFile;
    }

    public PsiManager getManager() {
      return myPsiManager;
    }

    public Project getProject() {
      return myHost.myProject;
    }

    public boolean isValid() {
      return myFile.isValid();
    }

    public boolean isPhysical() {
      return true;
    }

    public PsiFile getContainingFile() {
      return self();
    }

    public TextRange getTextRange() {
      return new TextRange(0, getText().length());
    }

    public int getTextLength() {
      return getText().length();
    }

    public int getTextOffset() {
      return 0;
    }

    public int getStartOffsetInParent() {
      return 0;
    }

    public PsiElement getNavigationElement() {
      return self();
    }

    public PsiElement getOriginalElement() {
      return self();
    }

    public com.intellij.openapi.fileTypes.FileType getFileType() {
      return myFile.getFileType();
    }

    public com.intellij.psi.PsiDirectory getContainingDirectory() {
      // Null even for a file inside a folder, where IDEA gives the parent directory.
      return null;
    }

    /** A comment element inside comments, a code element elsewhere; null outside the text. */
    public PsiElement findElementAt(int offset) {
      String text = getText();
      if (offset < 0 || offset >= text.length())
        return null;
      for (TextRange comment : findComments(text)) {
        if (comment.getStartOffset() <= offset && offset < comment.getEndOffset())
          return new Element(this, comment).make(PsiComment.class);
      }
      // Code is split only into identifier runs and single other characters, so whitespace or a
      // string literal gives a one-character element, and each call makes a new object; IDEA
      // returns the parsed tree's leaf token. Example: in foo.bar at offset 5, start goes back to
      // 4 and end forward to 7, giving bar.
      int start = offset, end = offset + 1;
      while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1)) && Character.isJavaIdentifierPart(text.charAt(offset)))
        start--;
      while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end)) && Character.isJavaIdentifierPart(text.charAt(offset)))
        end++;
      return new Element(this, new TextRange(start, end)).make(PsiElement.class);
    }

    public String toString() {
      return "PsiFile:" + myFile.getName();
    }
  }

  /** A piece of a file: a comment or a token of code. */
  public static class Element extends Stand.Handler {
    private final HostPsiFile myFile;
    private final TextRange myRange;
    private PsiElement mySelf;

    Element(HostPsiFile file, TextRange range) {
      myFile = file;
      myRange = range;
    }

    PsiElement make(Class<? extends PsiElement> type) {
      mySelf = Stand.of(type, this);
      return mySelf;
    }

    public PsiElement getNavigationElement() {
      return mySelf;
    }

    public PsiElement getOriginalElement() {
      return mySelf;
    }

    public TextRange getTextRange() {
      return myRange;
    }

    public int getTextOffset() {
      return myRange.getStartOffset();
    }

    public int getStartOffsetInParent() {
      return myRange.getStartOffset();
    }

    public int getTextLength() {
      return myRange.getLength();
    }

    public String getText() {
      return myRange.substring(myFile.getText());
    }

    public PsiFile getContainingFile() {
      return myFile.self();
    }

    public PsiElement getParent() {
      // The parent is always the file, with no tree between, unlike IDEA's PSI, where a token's
      // parent is its enclosing node.
      return myFile.self();
    }

    public Project getProject() {
      return myFile.getProject();
    }

    public PsiManager getManager() {
      return myFile.getManager();
    }

    public boolean isValid() {
      return myFile.isValid();
    }

    public boolean isPhysical() {
      return true;
    }

    public String toString() {
      return "PsiElement:" + getText();
    }
  }

  /** An open file: the text area, and the Editor, Document and markup model over it. */
  public class HostEditor extends Stand.Handler {
    final VirtualFile myFile;
    final EditorArea myArea;
    final JScrollPane myScroll;
    final Editor myEditor = Stand.of(Editor.class, this);
    final Document myDocument;
    final MarkupModel myMarkup;
    final CaretModel myCaret;
    final FileEditor myFileEditor;
    private final List<DocumentListener> myDocumentListeners = new CopyOnWriteArrayList<DocumentListener>();
    private final List<EditorMouseMotionListener> myMotionListeners = new CopyOnWriteArrayList<EditorMouseMotionListener>();
    private final List<RangeHighlighter> myHighlighters = new CopyOnWriteArrayList<RangeHighlighter>();
    private boolean myDisposed;

    HostEditor(VirtualFile file) throws IOException {
      myFile = file;
      myArea = new EditorArea(new String(file.contentsToByteArray(), StandardCharsets.UTF_8));
      myScroll = new JScrollPane(myArea);
      myDocument = Stand.of(Document.class, new DocumentHandler());
      myMarkup = Stand.of(MarkupModel.class, new MarkupHandler());
      myCaret = Stand.of(CaretModel.class, new Object() {
        public int getOffset() {
          return myArea.getCaretPosition();
        }

        public void moveToOffset(int offset) {
          myArea.setCaretPosition(offset);
        }

        public LogicalPosition getLogicalPosition() {
          return offsetToLogicalPosition(myArea.getCaretPosition());
        }

        public VisualPosition getVisualPosition() {
          LogicalPosition p = getLogicalPosition();
          return new VisualPosition(p.line, p.column);
        }
      });
      final HostEditor handler = this;
      myFileEditor = Stand.of(TextEditor.class, new Stand.Handler() {
        public Editor getEditor() {
          return myEditor;
        }

        public JComponent getComponent() {
          return myScroll;
        }

        public JComponent getPreferredFocusedComponent() {
          return myArea;
        }

        public String getName() {
          return "Text";
        }

        public boolean isValid() {
          return !handler.myDisposed;
        }
      });
      ((AbstractDocument) myArea.getDocument()).setDocumentFilter(new ChangeNotifier());
      myArea.addMouseMotionListener(new MouseAdapter() {
        public void mouseMoved(MouseEvent e) {
          for (EditorMouseMotionListener l : myMotionListeners)
            l.mouseMoved(new EditorMouseEvent(myEditor, e, EditorMouseEventArea.EDITING_AREA));
        }

        public void mouseDragged(MouseEvent e) {
          for (EditorMouseMotionListener l : myMotionListeners)
            l.mouseDragged(new EditorMouseEvent(myEditor, e, EditorMouseEventArea.EDITING_AREA));
        }
      });
      myArea.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          popup(e);
        }

        public void mouseReleased(MouseEvent e) {
          popup(e);
        }

        private void popup(MouseEvent e) {
          if (e.isPopupTrigger()) {
            myArea.setCaretPosition(myArea.viewToModel2D(e.getPoint()));
            showContextMenu(e.getX(), e.getY());
          }
        }
      });
      myHost.myActions.listenMouseShortcuts(myArea);
    }

    /** IDEA's editor context menu at the point. */
    public void showContextMenu(int x, int y) {
      myHost.myActions.createPopupMenu("EditorPopup", (ActionGroup) myHost.myActions.getAction("EditorPopupMenu")).show(myArea, x, y);
    }

    public JTextArea getTextArea() {
      return myArea;
    }

    public List<RangeHighlighter> getHighlighters() {
      return myHighlighters;
    }

    // Editor

    public Document getDocument() {
      return myDocument;
    }

    public JComponent getContentComponent() {
      return myArea;
    }

    public JComponent getComponent() {
      return myScroll;
    }

    public MarkupModel getMarkupModel() {
      return myMarkup;
    }

    public CaretModel getCaretModel() {
      return myCaret;
    }

    public Project getProject() {
      return myHost.myProject;
    }

    public boolean isDisposed() {
      return myDisposed;
    }

    public boolean isViewer() {
      return false;
    }

    public int getLineHeight() {
      return myArea.getFontMetrics(myArea.getFont()).getHeight();
    }

    public LogicalPosition xyToLogicalPosition(Point p) {
      return offsetToLogicalPosition(myArea.viewToModel2D(p));
    }

    public VisualPosition xyToVisualPosition(Point p) {
      LogicalPosition l = xyToLogicalPosition(p);
      return new VisualPosition(l.line, l.column);
    }

    public Point logicalPositionToXY(LogicalPosition p) {
      try {
        Rectangle r = myArea.modelToView2D(logicalPositionToOffset(p)).getBounds();
        return new Point(r.x, r.y);
      } catch (BadLocationException e) {
        return new Point();
      }
    }

    public Point visualPositionToXY(VisualPosition p) {
      return logicalPositionToXY(new LogicalPosition(p.line, p.column));
    }

    public int logicalPositionToOffset(LogicalPosition p) {
      try {
        int start = myArea.getLineStartOffset(Math.min(p.line, myArea.getLineCount() - 1));
        int end = myArea.getLineEndOffset(Math.min(p.line, myArea.getLineCount() - 1));
        return Math.min(start + p.column, end);
      } catch (BadLocationException e) {
        return 0;
      }
    }

    public LogicalPosition offsetToLogicalPosition(int offset) {
      try {
        int line = myArea.getLineOfOffset(offset);
        return new LogicalPosition(line, offset - myArea.getLineStartOffset(line));
      } catch (BadLocationException e) {
        return new LogicalPosition(0, 0);
      }
    }

    public void addEditorMouseMotionListener(EditorMouseMotionListener l) {
      myMotionListeners.add(l);
    }

    public void removeEditorMouseMotionListener(EditorMouseMotionListener l) {
      myMotionListeners.remove(l);
    }

    public String toString() {
      return "Editor:" + myFile.getName();
    }

    /** Tells the document's listeners before and after each change, then the PSI listeners. */
    class ChangeNotifier extends DocumentFilter {
      public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
        replace(fb, offset, 0, text, attr);
      }

      public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        replace(fb, offset, length, "", null);
      }

      public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        String old = fb.getDocument().getText(offset, length);
        DocumentEvent event = new Change(myDocument, offset, old, text == null ? "" : text);
        for (DocumentListener l : myDocumentListeners)
          l.beforeDocumentChange(event);
        fb.replace(offset, length, text, attrs);
        for (DocumentListener l : myDocumentListeners)
          l.documentChanged(event);
        // PSI listeners hear only childrenChanged, with no file or element in the event; IDEA also
        // sends the before-change events and names the changed file.
        PsiTreeChangeEvent psiEvent = new TreeChange(myPsiManager);
        for (PsiTreeChangeListener l : myPsiListeners)
          l.childrenChanged(psiEvent);
      }
    }

    public class DocumentHandler extends Stand.Handler {
      public String getText() {
        return myArea.getText();
      }

      public CharSequence getCharsSequence() {
        return myArea.getText();
      }

      public int getTextLength() {
        return myArea.getDocument().getLength();
      }

      public int getLineCount() {
        return myArea.getLineCount();
      }

      public int getLineNumber(int offset) throws BadLocationException {
        return myArea.getLineOfOffset(offset);
      }

      public int getLineStartOffset(int line) throws BadLocationException {
        return myArea.getLineStartOffset(line);
      }

      /** Without the line break, as IDEA's document gives it. */
      public int getLineEndOffset(int line) throws BadLocationException {
        int end = myArea.getLineEndOffset(line);
        return end > myArea.getLineStartOffset(line) && myArea.getText(end - 1, 1).equals("\n") ? end - 1 : end;
      }

      /**
       * Edits run without any write-action check; IDEA rejects document changes made outside a
       * write action.
       */
      public void insertString(int offset, CharSequence s) {
        myArea.insert(s.toString(), offset);
      }

      public void deleteString(int start, int end) {
        myArea.replaceRange("", start, end);
      }

      public void replaceString(int start, int end, CharSequence s) {
        myArea.replaceRange(s.toString(), start, end);
      }

      public void setText(CharSequence s) {
        myArea.setText(s.toString());
      }

      public boolean isWritable() {
        return true;
      }

      public long getModificationStamp() {
        // The stamp is the text's hash, so undoing a change brings the old stamp back and two
        // texts may share one; IDEA's stamp grows with each change.
        return myArea.getText().hashCode();
      }

      public com.intellij.openapi.editor.RangeMarker createRangeMarker(int start, int end) throws BadLocationException {
        final Position startPosition = myArea.getDocument().createPosition(start);
        final Position endPosition = myArea.getDocument().createPosition(end);
        return Stand.of(com.intellij.openapi.editor.RangeMarker.class, new Stand.Handler() {
          public int getStartOffset() {
            return startPosition.getOffset();
          }

          public int getEndOffset() {
            return endPosition.getOffset();
          }

          /** Kept offsets stay valid after the editor closes: in IDEA the file's document outlives it. */
          public boolean isValid() {
            return true;
          }

          public Document getDocument() {
            return myDocument;
          }
        });
      }

      public void addDocumentListener(DocumentListener l) {
        myDocumentListeners.add(l);
      }

      public void removeDocumentListener(DocumentListener l) {
        myDocumentListeners.remove(l);
      }

      public String toString() {
        return "Document:" + myFile.getName();
      }
    }

    public class MarkupHandler {
      public RangeHighlighter addRangeHighlighter(int start, int end, int layer, TextAttributes attributes, HighlighterTargetArea area) throws BadLocationException {
        // The target area is ignored, so LINES_IN_RANGE paints only the given characters, not
        // whole lines as in IDEA.
        RangeHighlighter highlighter = Stand.of(RangeHighlighter.class, new Highlighter(start, end, layer, attributes));
        myHighlighters.add(highlighter);
        myArea.repaint();
        return highlighter;
      }

      public void removeHighlighter(RangeHighlighter highlighter) {
        myHighlighters.remove(highlighter);
        myArea.repaint();
      }

      public void removeAllHighlighters() {
        myHighlighters.clear();
        myArea.repaint();
      }

      public RangeHighlighter[] getAllHighlighters() {
        return myHighlighters.toArray(new RangeHighlighter[myHighlighters.size()]);
      }

      public Document getDocument() {
        return myDocument;
      }
    }

    /** A highlighter whose ends move with the text; text typed at its end stays outside, as in IDEA. */
    public class Highlighter extends Stand.Handler {
      private final Position myStart;
      private final Position myEnd;
      /** At the last character: a Swing position at the end would move with text inserted there. */
      private final Position myLast;
      private final int myLayer;
      private final TextAttributes myAttributes;
      private String myTooltip;
      private Color myStripeColor;

      Highlighter(int start, int end, int layer, TextAttributes attributes) throws BadLocationException {
        myStart = myArea.getDocument().createPosition(start);
        myEnd = myArea.getDocument().createPosition(end);
        myLast = myArea.getDocument().createPosition(Math.max(end - 1, 0));
        myLayer = layer;
        myAttributes = attributes;
      }

      public int getStartOffset() {
        return myStart.getOffset();
      }

      public int getEndOffset() {
        return Math.min(myEnd.getOffset(), myLast.getOffset() + 1);
      }

      public int getLayer() {
        return myLayer;
      }

      public TextAttributes getTextAttributes() {
        return myAttributes;
      }

      public boolean isValid() {
        // Always valid, even once its text is deleted and its ends meet; IDEA invalidates a
        // highlighter whose range is removed.
        return true;
      }

      public Document getDocument() {
        return myDocument;
      }

      public void setErrorStripeTooltip(Object tooltip) {
        // The tooltip is kept as its string form, so the getter returns a String, and "null" for
        // null, where IDEA returns the object given.
        myTooltip = String.valueOf(tooltip);
      }

      public Object getErrorStripeTooltip() {
        return myTooltip;
      }

      public void setErrorStripeMarkColor(Color color) {
        myStripeColor = color;
      }

      public Color getErrorStripeMarkColor() {
        return myStripeColor;
      }
    }

    /** A text area that paints the highlighters' colours and underlines over its text. */
    class EditorArea extends JTextArea implements DataProvider {
      EditorArea(String text) {
        super(text);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        setCaretPosition(0);
      }

      public Object getData(String dataId) {
        if (DataConstants.EDITOR.equals(dataId))
          return myEditor;
        if (DataConstants.PSI_FILE.equals(dataId))
          return myPsiManager.findFile(myFile);
        if (DataConstants.VIRTUAL_FILE.equals(dataId))
          return myFile;
        return null;
      }

      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        List<RangeHighlighter> sorted = new ArrayList<RangeHighlighter>(myHighlighters);
        java.util.Collections.sort(sorted, new java.util.Comparator<RangeHighlighter>() {
          public int compare(RangeHighlighter a, RangeHighlighter b) {
            return a.getLayer() - b.getLayer();
          }
        });
        for (RangeHighlighter h : sorted) {
          try {
            int start = h.getStartOffset(), end = h.getEndOffset();
            if (start >= end || end > getDocument().getLength())
              continue;
            Rectangle a = modelToView2D(start).getBounds();
            Rectangle b = modelToView2D(end).getBounds();
            // A highlighter over more than one line is not painted at all; IDEA paints it on each
            // line.
            if (a.y != b.y)
              continue;
            TextAttributes attributes = h.getTextAttributes();
            int baseline = a.y + g.getFontMetrics().getAscent();
            // The background is painted only when a foreground colour is set, while IDEA paints a
            // background on its own.
            if (attributes.getForegroundColor() != null) {
              g.setColor(attributes.getBackgroundColor() != null ? attributes.getBackgroundColor() : getBackground());
              g.fillRect(a.x, a.y, b.x - a.x, a.height);
              g.setColor(attributes.getForegroundColor());
              g.setFont(getFont());
              g.drawString(getText(start, end - start), a.x, baseline);
            }
            // Only a plain underline is drawn; other effects such as a wavy underline or a box
            // show nothing here, unlike IDEA.
            if (attributes.getEffectType() == EffectType.LINE_UNDERSCORE && attributes.getEffectColor() != null) {
              g.setColor(attributes.getEffectColor());
              g.drawLine(a.x, baseline + 1, b.x, baseline + 1);
            }
          } catch (BadLocationException e) {
            // the highlighter is out of the text until it is removed
          }
        }
      }
    }
  }

  static class Change extends DocumentEvent {
    private final Document myDoc;
    private final int myOffset;
    private final String myOld;
    private final String myNew;

    Change(Document document, int offset, String old, String text) {
      super(document);
      myDoc = document;
      myOffset = offset;
      myOld = old;
      myNew = text;
    }

    public Document getDocument() {
      return myDoc;
    }

    public int getOffset() {
      return myOffset;
    }

    public int getOldLength() {
      return myOld.length();
    }

    public int getNewLength() {
      return myNew.length();
    }

    public CharSequence getOldFragment() {
      return myOld;
    }

    public CharSequence getNewFragment() {
      return myNew;
    }

    public long getOldTimeStamp() {
      // Always 0, where IDEA gives the document's stamp from before the change.
      return 0;
    }
  }

  static class TreeChange extends PsiTreeChangeEvent {
    TreeChange(PsiManager manager) {
      super(manager);
    }
  }
}
