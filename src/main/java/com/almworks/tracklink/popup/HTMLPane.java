/*
 * A scroll pane that renders the entries of an ArtifactInfoList as one HTML document. It
 * re-renders the whole document whenever the list reports changed contents. Entries with OK status
 * show their long HTML description, optionally highlighting a search pattern; every other status
 * shows one localized status line. After each render it keeps the scroll offset and asks the
 * owning LiveDialog to recheck its size.
 */
package com.almworks.tracklink.popup;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.util.HTMLViewer;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.almworks.util.ui.ColorUtil;

import java.awt.Font;
import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;

final class HTMLPane extends JScrollPane {

  private static final Font FONT = UIManager.getFont("Label.font");

  /**
   * Built once when the class loads, from the Label.font size. For a 12pt font, headers are
   * (int)14.4 = 14pt and comment margins are (int)13.2 = 13px.
   */
  private static final String STYLE_BLOCK =
    "<head><style>\n" +
    "body {margin:2px; background-color:#FFFFD7;}\n" +
    "body, td, pre { font-family: " + FONT.getFamily() + "; font-size: " + FONT.getSize() + "pt; }\n" +
    ".found {background-color:" + ColorUtil.SEARCH_HIGLIGHT_BACKCOLOR_LITERAL + "; color:#FFFFFF;}\n" +
    ".url { text-align: right; text-decoration: underline; margin-bottom: 8px; }\n" +
    ".header { font-weight: bold; font-size: " + ((int)(1.2f * FONT.getSize())) + "pt; }\n" +
    ".fields { margin: 8px 0px 0px 0px; }\n" +
    ".value { margin: 0px 0px 0px 16px; }\n" +
    ".ctitle, .cuser, .cwhen { font-weight: bold; margin: " + ((int)(1.1f * FONT.getSize())) + "px 0px 0px 0px;}\n" +
    ".cwhen { text-align: right; }\n" +
    "</style></head>";

  private final HTMLViewer myHTMLViewer = new HTMLViewer();
  private LiveDialog myLiveDialog;
  private String myHighlight;

  public HTMLPane(final LiveDialog liveDialog, final ArtifactInfoList model) {
    // Passing "" means no highlighting.
    this(liveDialog, model,"");
  }

  public HTMLPane(final LiveDialog liveDialog, final ArtifactInfoList model, String highlight) {
    myLiveDialog = liveDialog;
    myHighlight = highlight;
    setViewportView(myHTMLViewer);
    setBorder(null);

    model.addListDataListener(new ChangeListAdapter() {
      public void contentsChanged(ListDataEvent e) {
        // The event range is ignored; every change re-renders the whole document.
        setText(model.getValuesSnapshot());
      }
    });

    setText(model.getValuesSnapshot());
  }

  private void setText(List<ArtifactInfo> infos) {
    StringBuffer buffer = new StringBuffer("<html>");
    buffer.append(STYLE_BLOCK).append("\n").append("<body>").append("\n");
    for (ArtifactInfo artifactInfo : infos) {
      ArtifactInfoStatus currentStatus = artifactInfo.getStatus();
      if (currentStatus == ArtifactInfoStatus.OK) {
        String presentation = artifactInfo.getPresentation(GenericKeys.LONG_DESCRIPTION_HTML);
        // Highlighting runs only for a non-null, non-empty pattern.
        if (myHighlight != null && !myHighlight.equals("")) {
          String html = Utils.getHighlightedHtml(presentation, myHighlight);
          buffer.append(html);
        } else {
          buffer.append(presentation);
        }
      } else {
        // Entries without OK status show one status line instead of their content.
        buffer.append(StringBundle.get("html.status", Utils.getStatusPresentation(currentStatus))).append("<br>\n");
      }
    }
    final Point viewPosition = getViewport().getViewPosition();
    myHTMLViewer.setText(buffer.toString());
    // Setting text resets the scroll, so the offset is restored after the viewer updates.
    if (viewPosition.x > 0 || viewPosition.y > 0) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          getViewport().setViewPosition(viewPosition);
        }
      });
    }
    // This runs after every render, including the first one in the constructor.
    myLiveDialog.checkSizeAndLocation();
  }

  public JComponent getPreferredFocusedComponent() {
    return this;
  }

}
