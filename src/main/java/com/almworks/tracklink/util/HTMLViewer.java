/*
 * A read-only HTML pane that sends each clicked link to the listener registered for that exact
 * URL, or to the system browser when there is none. Its preferred width is capped at 45 'm' widths
 * of the label font, so long text wraps instead of widening the layout. With auto-styling on,
 * setText puts a style block with the label font's family and size into the content. Each setText
 * then scrolls the view back to the top.
 */
package com.almworks.tracklink.util;

import com.intellij.ide.BrowserUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NonNls;

public class HTMLViewer extends JEditorPane {
  private static final HyperlinkListener DEFAULT_LISTENER = new HyperlinkListener() {
    public void hyperlinkUpdate(HyperlinkEvent e) {
      BrowserUtil.launchBrowser(e.getURL().toExternalForm());
    }
  };
  private boolean myAutoStyleEnabled = false;
  private final Font myFont;
  private final int myColumns = 45;
  /**
   * Created on the first addHyperlinkListener call; null means no per-URL listeners are
   * registered.
   */
  private Map<String,HyperlinkListener> myListeners;

  public HTMLViewer(String htmlContent) {
    this(htmlContent, false);
  }

  public HTMLViewer(String htmlContent, boolean autoStyleEnabled) {
    // Runs the no-arg constructor first, because setText needs myFont and the HTML content type
    // that it sets up.
    this();
    setAutoStyleEnabled(autoStyleEnabled);
    setText(htmlContent);
  }

  public HTMLViewer() {
    myFont = UIManager.getFont("Label.font");
    assert myFont != null;
    setEditable(false);
    setFocusable(true);
    setBorder(null);
    setContentType("text/html");
    addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks (ACTIVATED) on links that form a URL are handled; hover events and links
        // without a URL are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
          HyperlinkListener listener = null;
          Map<String, HyperlinkListener> listeners = HTMLViewer.this.myListeners;
          if (listeners != null)
            listener = listeners.get(e.getURL().toExternalForm());
          if (listener == null)
            listener = DEFAULT_LISTENER;
          listener.hyperlinkUpdate(e);
        }
      }
    });
  }

  public void addHyperlinkListener(String url, HyperlinkListener listener) {
    if (myListeners == null)
      myListeners = new HashMap<String, HyperlinkListener>();
    HyperlinkListener old = myListeners.put(url, listener);
    // A second listener for the same URL replaces the first, and this assertion fails when
    // assertions are enabled.
    assert old == null : old + " " + listener;
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension preferredSize = super.getPreferredSize();
    FontMetrics fontMetrics = getFontMetrics(myFont);
    // Example: if 'm' is 8 pixels wide the cap is 360, so a preferred width of 500 becomes 360 and
    // the height is kept.
    int w = fontMetrics.charWidth('m') * myColumns;
    if (preferredSize.width > w) {
      return new Dimension(w, preferredSize.height);
    } else
      return preferredSize;
  }

  public void setAutoStyleEnabled(boolean autoStyleEnabled) {
    myAutoStyleEnabled = autoStyleEnabled;
  }


  @Override
  public void setText(String t) {
    if (myAutoStyleEnabled)
      t = autoStyle(t);
    super.setText(t);
    // Deferred until after the new document is laid out, so the view lands on its top-left corner.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        scrollRectToVisible(new Rectangle(0, 0, 1, 1));
      }
    });
  }

  private String autoStyle(@NonNls String t) {
    String styleBlock = "<head><style>\n" +
      "body {margin:2px; font-family: " + myFont.getFamily() + "; font-size: " + myFont.getSize() + "pt; }\n" +
      "</style></head>";

    // The match ignores case; the style block goes right after the six-character opening tag, and
    // content without that tag is prefixed with a new html tag.
    if (t.toLowerCase().startsWith("<html>")) {
      t = t.substring(0, 6) + styleBlock + t.substring(6);
    } else {
      t = "<html>" + styleBlock + t;
    }

    return t;
  }
}
