/*
 * Builds a commit message from the user's comment and a set of linked artifacts. getMessage
 * optionally keeps the trimmed user comment. It then turns each artifact into an (ID, summary)
 * pair using the model's link types. Finally it hands the pairs to one of two formatters: one
 * entry per line, or all IDs on one line followed by their joined summaries. The check-in options
 * are read on each call and decide which parts appear and how far summaries are cut.
 */
package com.almworks.tracklink.vcslinks.comments;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.CheckinOptions;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CommentMaker {
    @NotNull
	private final String myUserComment;
    private final Collection<ArtifactInfo> myInfos;
    private final IssueLinkModel myModel;
    private final CheckinOptions myCheckinOptions;

    public CommentMaker(String initialComment, Collection<ArtifactInfo> infos, IssueLinkModel model,
		    CheckinOptions checkinOptions) {
	    myCheckinOptions = checkinOptions;
	    // A null comment becomes empty, so getMessage can append it without a null check.
	    myUserComment = initialComment == null ? "" : initialComment.trim();
        myInfos = infos == null ? Collections.<ArtifactInfo>emptySet() : infos;
        myModel = model;
    }

    public String getMessage() {
        StringBuffer result = new StringBuffer();
		// When replacing, the buffer stays empty, so the formatters add no leading newline or
		// space before the first ID.
		if (!myCheckinOptions.isReplaceUserComment()) {
			result.append(myUserComment);
		}
		if (!myInfos.isEmpty()) {
			List<Pair<String, String>> idSummaryPairs = getIdSummaryPairs();
			if (myCheckinOptions.isAllowMultiline()) {
				buildMultilineMessage(result, idSummaryPairs);
			} else {
				buildOnelineMessage(result, idSummaryPairs);
			}
		}
        return result.toString();
    }

	/**
	 * Pairs come out grouped in the model's link-type order. Each artifact is taken by the first
	 * type that gives it a visual ID and then removed, so it appears at most once. Artifacts that
	 * no type recognises are dropped.
	 */
	private List<Pair<String, String>> getIdSummaryPairs() {
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
		List<CodeLinkType> linkTypes = myModel.getReferenceTypes();
		// Iterating over a copy lets matched artifacts be removed without changing the caller's
		// collection.
		ArrayList<ArtifactInfo> infos = new ArrayList<ArtifactInfo>(myInfos);
		for (CodeLinkType linkType : linkTypes) {
			for (Iterator<ArtifactInfo> ii = infos.iterator(); ii.hasNext();) {
				ArtifactInfo info = ii.next();
				String visualID = linkType.getVisualID(info.getUrl());
				if (visualID == null)
					continue;
				ii.remove();
				String summary;
				if (info.getApplicableKeys().contains(GenericKeys.SUMMARY)) {
					summary = info.getPresentation(GenericKeys.SUMMARY);
				} else
					summary = "";
				result.add(Pair.create(visualID, summary));
			}
		}
		return result;
	}

	private void buildMultilineMessage(StringBuffer result, List<Pair<String, String>> idSummaryPairs) {
		int maximumColumns = myCheckinOptions.getMaximumColumns();
		boolean includeSummary = myCheckinOptions.isIncludeSummary();
		for (Pair<String, String> pair : idSummaryPairs) {
			if (result.length() > 0)
				result.append('\n');
			String id = pair.getFirst();
			String summary = pair.getSecond();
			result.append(id);
			if (includeSummary && summary.length() > 0) {
				result.append(' ');
				// Room left after the ID and its space. For example, with 20 columns and ID
				// "AB-12" the room is 14, so a 20-character summary becomes its first 11
				// characters plus "...".
				int max = maximumColumns - (id.length() + 1);
				if (summary.length() > max) {
					result.append(summary.substring(0, Math.max(0, max - 3)))
							.append("...");
				} else
					result.append(summary);
			}
			// Every entry, including the last, ends with a space.
			result.append(' ');
		}
	}

	private void buildOnelineMessage(StringBuffer result, List<Pair<String, String>> idSummaryPairs) {
		// Separates the IDs from a kept user comment.
		if (result.length() > 0)
			result.append(' ');
		boolean first = true;
		for (Pair<String, String> pair : idSummaryPairs) {
			if (first)
				first = false;
			else
				result.append(',');
			result.append(pair.getFirst());
		}
		if (myCheckinOptions.isIncludeSummary()) {
			int maximumColumns = myCheckinOptions.getMaximumColumns();
			// The budget is measured from the whole line so far, user comment included. For
			// example, with 40 columns and "fix A-1,B-2" (11 characters) it is 28.
			int max = maximumColumns - (result.length() + 1);
			StringBuffer summaries = new StringBuffer();
			for (Pair<String, String> pair : idSummaryPairs) {
				if (summaries.length() > 0)
					summaries.append("; ");
				summaries.append(pair.getSecond());
			}
			// Several summaries are wrapped in " (" and ")". The extra 2 subtracted covers the
			// longer opening and the closing bracket.
			if (idSummaryPairs.size() == 1) {
				appendSummaries(result, max, summaries, " ", "");
			} else {
				appendSummaries(result, max - 2, summaries, " (", ")");
			}
		}
	}

	/**
	 * Text that fits is appended whole. Longer text is cut to max-3 characters plus "...", e.g.
	 * max 10 keeps 7. When max is 5 or less, the summaries are omitted entirely.
	 */
	private void appendSummaries(StringBuffer result, int max, StringBuffer summaries, String open, String close) {
		if (summaries.length() > max) {
			if (max > 5) {
				result.append(open)
						.append(summaries.substring(0, Math.max(0, max - 3)))
						.append("...")
						.append(close);
			}
		} else {
			result.append(open).append(summaries).append(close);
		}
	}
}
