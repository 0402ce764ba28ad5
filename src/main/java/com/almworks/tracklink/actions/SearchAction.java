/*
 * Action that asks for comma-separated issue references and rewrites each one through the pattern
 * indexer's link types. It then searches the project for usages of the results.
 */
package com.almworks.tracklink.actions;

import com.almworks.tracklink.PatternIndexer;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.findusages.FindUtils;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;

import java.util.regex.Matcher;

public class SearchAction extends AnAction {

  public void update(AnActionEvent e) {
    super.update(e);

    DataContext dataContext = e.getDataContext();
    Project project = DataKeys.PROJECT.getData(dataContext);
    // Disabled when there is no project or no pattern indexer.
    e.getPresentation().setEnabled(project != null && FindUtils.getPatternIndexer() != null);
  }

  public void actionPerformed(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    final Project project = DataKeys.PROJECT.getData(dataContext);
    if(project == null)
      return;

    String[] initialURLs = getURLs(project);

    // A cancelled or empty input yields an empty array, so nothing is searched.
    if(initialURLs.length == 0)
      return;

    PatternIndexer patternIndexer = FindUtils.getPatternIndexer();

    if(patternIndexer != null) {
      CodeLinkType[] types = patternIndexer.getIndexPatterns();
      // Types are applied in order, so a value rewritten by one type can be matched and rewritten
      // again by a later one. Only whole-string matches are rewritten, with group references in
      // the replace pattern filled from the match.
      for (CodeLinkType type : types) {
        for (int j = 0; j < initialURLs.length; j++) {
          Matcher matcher = type.getPattern().matcher(initialURLs[j]);
          if (matcher.matches())
            initialURLs[j] = matcher.replaceAll(type.getReplacePattern());
        }
      }
    }

    FindUtils.findUsages(project, initialURLs);

  }

  private String[] getURLs(Project project) {
    String raw = Messages.showInputDialog(project, StringBundle.get("search.message"),
      StringBundle.get("search.title"), Messages.getQuestionIcon());
    // A null result from a cancelled dialog and an empty string both count as empty.
    if(StringUtil.isEmpty(raw))
      return new String[0];

    // Example: " A-1 , B-2," splits into " A-1 " and " B-2 " because split drops the trailing
    // empty piece, and trimming gives "A-1" and "B-2"; an empty entry between two commas stays as
    // an empty string.
    String[] urls = raw.split(",");
    for (int i = 0; i < urls.length; i++) {
      urls[i] = urls[i].trim();
    }

    return urls;
  }
}
