package com.almworks.util;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

/**
 * Performs conservative inversion of matching template.
 * Parameters:
 * <ul>
 *     <li>Source pattern: java regex (reg ex) pattern used in matching.
 *     <li>Source replacement: pattern of replacement for matched string, as used by Matcher.appendReplacement.
 * </ul>
 *
 * Inverted result:
 * <ul>
 *      <li>Inverted pattern: Pattern that matches text produced by Source replacement and results in some fragment of Source pattern.
 *      <li>Inverted replacement: pattern for which <code>invertedPattern.replaceAll(invertedReplacement)</code> produces Source pattern.
 * </ul>
 *
 * The inversion is possible only if each top-level group of source pattern is referenced in source replacement exactly once.<br/>
 * For example:
 * <table border="1" cellspacing="0">
 * <tr><th>Source:</th><td>PROJ-(\d+)</td>
 *      <td>$1-PROJ</td> <td>PROJ-123</td>
 * </tr>
 * <tr><th>Inverted:</th><td>^(\d+)\-PROJ$</td><td>PROJ-$1</td>
 *      <td>123-PROJ</td></tr>
 * </table>
 *
 * Described limitations:
 * <ul>
 * <li>Captuting groups cannot be used multiple times in Source replacement.</li>
 * <li>Only the following features are supported by inversion:
 *      <ol>
 *      <li>references to top-level groups in Source replacement;</li>
 *      <li>escaping of special characters with backslash;</li>
 *      <li>boundary matchers (\b \B \z \Z \A \G);</li>
 *      <li>beginning and end of a text (^ $).</li>
 *      </ol>
 * </li>
 * </ul>
 */
public class PatternInversion {
	/**
	 * Input regex and the replacement string applied to it.
	 */
	private final String mySourcePattern;
	private final String mySourceReplacement;

	private List<Group> myGroups;
	private String myInvertedPattern;
	private String myInvertedReplacement;
	private StringBuffer myInvPatternBuffer;
	private StringBuffer myInvReplacementBuffer;
	/**
	 * Characters escaped when copied literally into the inverted pattern.
	 */
	private static final String PATTERN_ESCAPE_CHARACTERS = "\\[](){}+*-.?&|,=^$";
	private static final String PATTERN_UNESCAPED_WILDCARDS = ".+*?[{|";
	private static final String PATTERN_BOUNDARY_MATCHERS = "bBzZAG";

	public PatternInversion(String sourcePattern, String sourceReplacement) {
		mySourcePattern = sourcePattern;
		mySourceReplacement = sourceReplacement;
	}

	public String getInvertedPattern() {
		return myInvertedPattern;
	}

	public String getInvertedReplacement() {
		return myInvertedReplacement;
	}

	/**
	 * Steps must run in this order: the pattern pass records groups that the replacement pass then
	 * resolves. An instance can be inverted only once; a second call trips the assertion in
	 * prepare.
	 */
	public PatternInversion invert() throws InversionImpossibleException {
		prepare();
		invertPattern();
		invertReplacement();
		finish();
		return this;
	}

	private void prepare() {
		assert myInvertedPattern == null && myInvertedReplacement == null;
		myInvertedPattern = null;
		myInvertedReplacement = null;
		myInvPatternBuffer = new StringBuffer();
		myInvReplacementBuffer = new StringBuffer();
		myGroups = new ArrayList<Group>();
	}

	/**
	 * Scans the source pattern. Literal text outside groups goes into the inverted replacement;
	 * each top-level group leaves a placeholder reference there. Text inside groups is skipped, as
	 * it is copied whole when the group is referenced.
	 */
	private void invertPattern() throws InversionImpossibleException {
		final int splen = mySourcePattern.length();
		Stack<Group> currentGroups = new Stack<Group>();
		boolean escape = false;
		for (int i = 0; i < splen; i++) {
			final char c = mySourcePattern.charAt(i);
			if (escape) {
				escape = false;
				if (currentGroups.size() != 0)
					continue;
				// Outside a group, only boundary matchers are allowed as escaped letters; they
				// match no text, so they add nothing.
				if (Character.isLetter(c)) {
					if (PATTERN_BOUNDARY_MATCHERS.indexOf(c) < 0)
						throw new InversionImpossibleException("ungrouped wildcard \\" + c, i);
					continue;
				}
				if (Character.isDigit(c)) {
					if (c == '0')
						throw new InversionImpossibleException("numerical chars are not supported", i);
					throw new InversionImpossibleException("back references are not supported", i);
				}

				// ordinary escaped char, add to replacement pattern
				addReplacementChar(c);
			} else {
				if (c == '\\') {
					escape = true;
				} else if (c == '(') {
					Group group = new Group(myGroups.size() + 1, i, currentGroups.size());
					myGroups.add(group);
					for (Group g : currentGroups)
						g.incrementNestedGroupCount();
					currentGroups.push(group);
				} else if (c == ')') {
					try {
						Group group = currentGroups.pop();
						group.setPattern(mySourcePattern.substring(group.getSourceStart() + 1, i));
						if (group.getLevel() == 0) {
							// Writes "$*" and records the index of '*', to be replaced by the real
							// group number later.
							myInvReplacementBuffer.append('$');
							myInvReplacementBuffer.append(INTERMEDIATE_REFERENCE);
							group.setReplacementReference(myInvReplacementBuffer.length() - 1);
						}
					} catch (EmptyStackException e) {
						throw new InversionImpossibleException("unmatched group end", i);
					}
				} else if (currentGroups.size() == 0 && c != '$' && c != '^') {
					if (PATTERN_UNESCAPED_WILDCARDS.indexOf(c) >= 0)
						throw new InversionImpossibleException("ungrouped wildcard " + c, i);
					// ordinary char (not in a group), add to replacement pattern
					addReplacementChar(c);
				}
			}
		}
		if (currentGroups.size() > 0)
			throw new InversionImpossibleException("unmatched group start", currentGroups.pop().getSourceStart());
		if (escape) {
			// add trailing backslash to replacement
			addReplacementChar('\\');
		}
	}

	/**
	 * Backslash and $ are special in replacement strings and must be escaped.
	 */
	private void addReplacementChar(char c) {
		if (c == '\\' || c == '$') {
			myInvReplacementBuffer.append('\\');
		}
		myInvReplacementBuffer.append(c);
	}

	/**
	 * Turns the source replacement into an anchored pattern: literal characters are escaped and
	 * each $n becomes the captured group's own regex.
	 */
	private void invertReplacement() throws InversionImpossibleException {
		myInvPatternBuffer.append('^');
		final int srlen = mySourceReplacement.length();
		boolean escape = false;
		int groupCounter = 1;
		for (int i = 0; i < srlen; i++) {
			final char c = mySourceReplacement.charAt(i);
			if (escape) {
				escape = false;
				addPatternChar(c);
			} else {
				if (c == '\\') {
					escape = true;
				} else if (c == '$') {
					// Takes every following digit, so "$12" means group 12, never group 1 followed
					// by "2".
					int j = i + 1;
					while (j < srlen) {
						if (Character.isDigit(mySourceReplacement.charAt(j))) j++;
						else break;
					}
					int reference = 0;
					if (j > i+1) {
						try {
							reference = Integer.parseInt(mySourceReplacement.substring(i+1, j));
						} catch (NumberFormatException e) {
						}
					}
					if (reference <= 0) {
						addPatternChar(c);	// $ without a group number is not a reference
					} else if (reference > myGroups.size()) {
						// reference to non-existent group
						throw new InversionImpossibleException("bad reference to group " + reference, i);
					} else {
						Group group = myGroups.get(reference - 1);
						if (group.getLevel() != 0)
							throw new InversionImpossibleException("reference to a nested group is not supported", i);
						myInvPatternBuffer.append('(');
						myInvPatternBuffer.append(group.getPattern());
						myInvPatternBuffer.append(')');
						group.setUsed(true);
						i = j-1;
						int r = group.getReplacementReference();
						// The placeholder is still '*' only on the first reference; a second
						// reference to the same group fails here.
						if (myInvReplacementBuffer.charAt(r) != INTERMEDIATE_REFERENCE)
							throw new InversionImpossibleException("multiple references are not supported", i);
						String number = String.valueOf(groupCounter);
						myInvReplacementBuffer.replace(r, r + 1, number);
						// A number of several digits moves the placeholders recorded after it.
						for (Group g : myGroups) {
							if (g.getReplacementReference() > r)
								g.setReplacementReference(g.getReplacementReference() + number.length() - 1);
						}
						// Groups nested inside this one also count in the inverted pattern. With
						// "$1$2" where group 1 holds one nested group, group 2 becomes number 3.
						groupCounter += group.getNestedGroupCount() + 1;
					}
				} else {
					addPatternChar(c);
				}
			}
		}
		if (escape) {
			addPatternChar('\\');
		}
		// Every top-level group must be referenced, or the inverted replacement would hold an
		// unresolved placeholder.
		for (Group group : myGroups) {
			if (group.getLevel() == 0 && !group.isUsed())
				throw new InversionImpossibleException("group " + group.getGroupNumber() + " is not used", group.getSourceStart());
		}
		myInvPatternBuffer.append('$');
	}

	private void addPatternChar(char c) {
		if (PATTERN_ESCAPE_CHARACTERS.indexOf(c) >= 0)
			myInvPatternBuffer.append('\\');
		myInvPatternBuffer.append(c);
	}

	/**
	 * Publishes results and drops working state.
	 */
	private void finish() {
		myInvertedPattern = myInvPatternBuffer.toString();
		myInvertedReplacement = myInvReplacementBuffer.toString();
		myGroups = null;
		myInvReplacementBuffer = null;
		myInvPatternBuffer = null;
	}




	public static class InversionImpossibleException extends Exception {
		public InversionImpossibleException(String message, int position) {
			// A negative position leaves the message without a position suffix.
			super(message + (position >= 0 ? " (" + position + ")" : ""));
		}
	}

	/**
	 * A capturing group found in the source pattern; level 0 means top-level.
	 */
	private static class Group {
		private final int myGroupNumber;
		private final int myLevel;
		private final int mySourceStart;
		private String myPattern;
		private boolean myUsed;
		private int myReplacementReference;
		private int myNestedGroupCounter = 0;

		public Group(int groupNumber, int sourceStart, int level) {
			myGroupNumber = groupNumber;
			mySourceStart = sourceStart;
			myLevel = level;
		}

		public int getGroupNumber() {
			return myGroupNumber;
		}

		public int getLevel() {
			return myLevel;
		}

		public String getPattern() {
			return myPattern;
		}

		public void setPattern(String pattern) {
			myPattern = pattern;
		}

		public int getSourceStart() {
			return mySourceStart;
		}

		public boolean isUsed() {
			return myUsed;
		}

		public void setUsed(boolean used) {
			myUsed = used;
		}

		public void setReplacementReference(int replacementReference) {
			myReplacementReference = replacementReference;
		}

		public int getReplacementReference() {
			return myReplacementReference;
		}

		public int getNestedGroupCount() {
			return myNestedGroupCounter;
		}

		public void incrementNestedGroupCount() {
			myNestedGroupCounter++;
		}
	}

	/**
	 * Placeholder for a group number in the inverted replacement until the number is known.
	 */
	public static final char INTERMEDIATE_REFERENCE = '*';
}
