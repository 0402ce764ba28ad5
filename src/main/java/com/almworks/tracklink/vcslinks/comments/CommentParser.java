/*
 * Extracts issue URLs from a commit comment. Each link type with a pattern and a non-blank replace
 * pattern is run over the whole comment. Every match is expanded with appendReplacement, and the
 * expanded text is sliced back out of the buffer as a URL. The list is built on the first getUrls
 * call and cached.
 */
package com.almworks.tracklink.vcslinks.comments;

import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.codelinks.CodeLinkType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class CommentParser {
    private final String myComment;
    private final IssueLinkModel myModel;
    /**
     * Stays null until getUrls first builds the list; later calls return the same list.
     */
    private List<String> myUrls = null;

    public CommentParser(String comment, IssueLinkModel model) {
        myComment = comment == null ? "" : comment;
        myModel = model;
    }

    @NotNull
    public List<String> getUrls() {
        if (myUrls == null) {
            myUrls = buildUrls();
        }
        assert myUrls != null;
        return myUrls;
    }

    private List<String> buildUrls() {
        if (myComment.length() == 0)
            return Collections.emptyList();
        List<String> urls = new ArrayList<String>();
        List<CodeLinkType> types = myModel.getReferenceTypes();
        for (CodeLinkType type : types) {
            Pattern pattern = type.getPattern();
            if (pattern == null)
                continue;
            String replacement = type.getReplacePattern().trim();
            if (replacement.length() == 0)
                continue;
            Matcher matcher = pattern.matcher(myComment);
            int last = 0;
            StringBuffer buf = new StringBuffer();
            while (matcher.find()) {
                // appendReplacement first copies the unmatched text since the previous match, then
                // the expansion. start marks where the expansion begins. For "see X-1", the match
                // begins at 4 with an empty buffer, so start is 4.
                int extra = matcher.start() - last;
                last = matcher.end();
                int start = buf.length() + extra;
                matcher.appendReplacement(buf, replacement);
                if (buf.length() < start) {
                    assert false : buf + " " + myComment;
                    break;
                }
                String url = buf.substring(start);
                // Matches whose replacement expands to nothing add no URL.
                if (url.length() > 0)
                    urls.add(url);
            }
        }
        return urls;
    }
}
