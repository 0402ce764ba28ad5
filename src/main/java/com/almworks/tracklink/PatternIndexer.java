package com.almworks.tracklink;

import com.almworks.tracklink.codelinks.CodeLinkType;
import com.intellij.psi.search.IndexPatternProvider;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Gives the IDE the link patterns of all open projects to index in comments, and tells it when they
 * change.
 */
public class PatternIndexer implements IndexPatternProvider {
  private final PropertyChangeSupport mySupport = new PropertyChangeSupport(this);
  /**
   * Empty until the first patternsChanged call.
   */
  private CodeLinkType[] myPatterns = new CodeLinkType[0];

  public CodeLinkType[] getIndexPatterns() {
    return myPatterns;
  }

  /**
   * Package-private; ModelCache calls it when a model is added, applied or removed.
   */
  void patternsChanged() {
    CodeLinkType[] old = myPatterns;
    myPatterns = ModelCache.getInstance().getAllReferenceTypes();
    // getAllReferenceTypes returns a new array each time, and arrays compare by identity, so this
    // event fires even when the patterns are the same.
    mySupport.firePropertyChange(PROP_INDEX_PATTERNS, old, myPatterns);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    mySupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    mySupport.removePropertyChangeListener(listener);
  }

  /** Changes are sent as they happen, so none is pending. */
  public void dispatchPendingEvent(PropertyChangeListener listener) {
  }
}
