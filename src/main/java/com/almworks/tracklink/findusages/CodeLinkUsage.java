/*
 * Wraps one code-link find-usages hit in the editor and passes most Usage behaviour to an IntelliJ
 * UsageInfo2UsageAdapter built from the same UsageInfo: validity, navigation, module and library
 * lookup, and merging. Its own part is the link's text range. The constructor turns that range
 * into a document range marker. The inner presentation uses the marker to cut preview chunks and
 * the plain line text. getFile clears two VCS user-data keys each time it runs, and getElement
 * reports the containing file rather than the matched element.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.codelinks.highlight.URLTextRange;
import com.almworks.tracklink.util.PluginIcons;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.vcslinks.VCSUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.ChunkExtractor;
import com.intellij.usages.TextChunk;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageInfo2UsageAdapter;
import com.intellij.usages.UsagePresentation;
import com.intellij.usages.rules.MergeableUsage;
import com.intellij.usages.rules.PsiElementUsage;
import com.intellij.usages.rules.UsageInFile;
import com.intellij.usages.rules.UsageInLibrary;
import com.intellij.usages.rules.UsageInModule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class CodeLinkUsage implements Usage, UsageInModule, UsageInLibrary, UsageInFile, PsiElementUsage,
		MergeableUsage
{

	private final UsageInfo2UsageAdapter myAdapter;
	private final CodeLinkUsagePresentation myPresentation;
	/**
	 * Holds at most one marker, added by the constructor. It stays empty when the usage info has
	 * no element, which getStartOffset asserts against.
	 */
	private final List<RangeMarker> myRangeMarkers = new ArrayList<RangeMarker>();
	private final URLTextRange myTextRange;


	public CodeLinkUsage(UsageInfo usageInfo, URLTextRange textRange)
	{
		myTextRange = textRange;
		myAdapter = new UsageInfo2UsageAdapter(usageInfo);
		myPresentation = new CodeLinkUsagePresentation();

		final PsiElement element = usageInfo.getElement();
		if(element != null) {

			final PsiFile psiFile = element.getContainingFile();
			final Document document = PsiDocumentManager.getInstance(element.getProject()).getDocument(psiFile);
			// A range marker moves with edits, so the preview and the plain text stay on the link
			// after text is typed above it.
			myRangeMarkers.add(document.createRangeMarker(textRange.getStartOffset(), textRange.getEndOffset()));
		}
	}

	public boolean isValid()
	{
		return myAdapter.isValid();
	}

	public boolean isReadOnly()
	{
		return myAdapter.isReadOnly();
	}

	public FileEditorLocation getLocation()
	{
		return myAdapter.getLocation();
	}

	public void selectInEditor()
	{
		myAdapter.selectInEditor();
	}

	public void highlightInEditor()
	{
		myAdapter.highlightInEditor();
	}

	public UsagePresentation getPresentation()
	{
		return myPresentation;
	}

	public void navigate(boolean focus)
	{
		myAdapter.navigate(focus); 
	}

	public boolean canNavigate()
	{
		return myAdapter.canNavigate();
	}

	public boolean canNavigateToSource()
	{
		return myAdapter.canNavigateToSource();
	}

	public Module getModule() {
		return myAdapter.getModule();
	}

	public OrderEntry getLibraryEntry() {
		return myAdapter.getLibraryEntry();
	}

	public VirtualFile getFile() {
		final VirtualFile file = myAdapter.getFile();
		// Clear the VCS data stored on the file
		if (file != null) {
			// The code-link grouping rule calls getFile for each usage it groups, so grouping also
			// clears these keys.
			file.putUserData(VCSUtil.VCS_DIFFERENCE_TYPE, null);
			file.putUserData(VCSUtil.VCS_MODIFICATION_DATE, null);
		}
		return file;
	}

	/**
	 * Returns the whole containing file, not the matched element, so file-based grouping and the
	 * presentation's null checks see a file-level usage. Returns null once the adapter has no
	 * element.
	 */
	public PsiElement getElement() {
		final PsiElement element = myAdapter.getElement();
		return element != null ? element.getContainingFile() : null;
	}

	public boolean isNonCodeUsage() {
		return myAdapter.isNonCodeUsage();
	}

	public boolean merge(MergeableUsage mergeableUsage) {
		return myAdapter.merge(mergeableUsage);
	}

	public void reset() {
		myAdapter.reset();
	}

	/**
	 * Builds the usage's tooltip, preview chunks, plain text and icon from the outer usage's
	 * markers and text range.
	 */
	private class CodeLinkUsagePresentation implements UsagePresentation
	{
		public String getTooltipText()
		{
			return StringBundle.get("find.tooltip.codelink", myTextRange.getCodeLink().getUrl());
		}

		public TextChunk[] getText()
		{
			final ChunkExtractor extractor;
			// The null test uses the outer getElement, which gives the file, but the extractor
			// gets the adapter's own element with the markers. A single empty chunk is shown when
			// there is no element.
			if(CodeLinkUsage.this.getElement() == null) {
				return new TextChunk[]{new TextChunk(null, "")};
			} else {
				extractor = new ChunkExtractor(CodeLinkUsage.this.myAdapter.getElement(), myRangeMarkers);
			}

			return extractor.extractChunks();
		}

		/**
		 * Returns the smallest start among the markers, e.g. markers starting at 40 and 12 give
		 * 12. The list must be non-empty; with assertions off, an empty list yields
		 * Integer.MAX_VALUE.
		 */
		private int getStartOffset(List<RangeMarker> rangeMarkers)
		{
			assert !rangeMarkers.isEmpty();

			int minStart = Integer.MAX_VALUE;
			for(RangeMarker rangeMarker : rangeMarkers) {
				final int startOffset = rangeMarker.getStartOffset();
				if (startOffset < minStart) {
					minStart = startOffset;
				}
			}

			return minStart;
		}


		@NotNull
		public String getPlainText()
		{
			// When the constructor found no element, the list is empty and this call trips the
			// assert if assertions are enabled.
			final int startOffset = getStartOffset(myRangeMarkers);
			final PsiElement element = CodeLinkUsage.this.getElement();
			Document document;
			if(element != null && (document = PsiDocumentManager.getInstance(element.getProject())
					.getDocument(element.getContainingFile())) != null)
			{
				// Widens the marker start to its whole line, e.g. offset 57 on a line spanning 50
				// to 80 returns characters 50 to 80 without the line break.
				final int lineNumber = document.getLineNumber(startOffset);
				final int lineStart = document.getLineStartOffset(lineNumber);
				final int lineEnd = document.getLineEndOffset(lineNumber);
				return document.getCharsSequence().subSequence
						(lineStart, lineEnd).toString();
			} else {
				return "";
			}
		}

		public Icon getIcon()
		{
			return PluginIcons.BUG;
		}
	}

}
