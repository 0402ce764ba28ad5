/*
 * Shared constants for this package: a first-line column limit of 80, plus string markers,
 * separators and a label.
 */
package com.almworks.tracklink.vcslinks.comments;

interface CommentConstants {
    int FIRST_LINE_LIMIT = 80;
    String TRACKLINK_MARKER = "##";
	String LINK_TYPE_MARKER = "LinkType: ";
	String ARROW = "   =>   ";
    String SECTION_SEPARATOR = "--";
    String LINKED_ISSUES_LABEL = " Linked Issues:";
}
