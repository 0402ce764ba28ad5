/*
 * Adds a checkbox to the commit options and, when it is ticked, shows a dialog before the commit
 * that lists the artifacts the issue monitor tracks and lets the user edit the message. The
 * checkbox state passes through a BooleanWrapper shared with the factory. beforeCheckin answers
 * COMMIT or CANCEL and records the committed files only on an OK exit. checkinSuccessful reads
 * that record to decide whether to touch the VCS cache.
 */
package com.almworks.tracklink.checkin;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracklink.CheckinOptions;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.ModelCache;
import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.toolwindow.IssueMonitor;
import com.almworks.tracklink.util.BooleanWrapper;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.almworks.tracklink.vcslinks.cache.VCSCache;
import com.almworks.util.Log;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.HashSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.Nullable;

public class TracklinkCheckinHandler extends CheckinHandler {

	private final Project myProject;
	private final ArtifactInfoCache myCache;
	/**
	 * Shared with every handler the factory creates, so the checkbox choice outlives a single
	 * commit.
	 */
	private final BooleanWrapper myCheckinWrapper;
	private final BooleanWrapper myFilteringWrapper;
	private final CheckinProjectPanel myCheckinProjectPanel;
	private final IssueMonitor myIssueMonitor;
	/**
	 * Mutable object owned by the factory: each dialog opens at this size and writes its final
	 * size back. For example, a 580x700 default resized by the user to 800x600 makes the next
	 * dialog open at 800x600.
	 */
	private final Dimension myDefaultDialogDimension;
	private final JCheckBox myCheckBox = createCheckbox();

	/**
	 * Set only when the dialog exits with OK; checkinSuccessful treats null as nothing to refresh.
	 */
	private VirtualFile[] myVirtualFiles;

	private static JCheckBox createCheckbox() {
		final JCheckBox checkBox = new JCheckBox(StringBundle.get("checkin.checkbox.text"));
		checkBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		checkBox.setHorizontalAlignment(SwingConstants.LEFT);
		return checkBox;
	}

	public TracklinkCheckinHandler(Project project, ArtifactInfoCache cache, BooleanWrapper checkinWrapper,
			BooleanWrapper filteringWrapper, CheckinProjectPanel panel, IssueMonitor monitor,
			Dimension defaultDialogDimension)
	{
		myProject = project;
		myCache = cache;
		myCheckinWrapper = checkinWrapper;
		myFilteringWrapper = filteringWrapper;
		myCheckinProjectPanel = panel;
		myIssueMonitor = monitor;
		myDefaultDialogDimension = defaultDialogDimension;
	}

	public boolean isCheckerSelected() {
		return this.myCheckBox.isSelected();
	}

	@Nullable
	public RefreshableOnComponent getBeforeCheckinConfigurationPanel() {
		return new RefreshableOnComponent() {
			private final JPanel myPanel = new JPanel(new BorderLayout());

			{
				this.myPanel.add(myCheckBox, BorderLayout.WEST);
				// An empty filler in the center takes the remaining width, so the checkbox keeps
				// its preferred size at the left edge.
				final JPanel panel = new JPanel();
				this.myPanel.add(panel, BorderLayout.CENTER);
			}

			public JComponent getComponent() {
				return this.myPanel;
			}

			public void refresh() {
			}

			public void saveState() {
				myCheckinWrapper.setValue(myCheckBox.isSelected());
			}

			public void restoreState() {
				myCheckBox.setSelected(myCheckinWrapper.getValue());
			}
		};
	}

	@Nullable
	public RefreshableOnComponent getAfterCheckinConfigurationPanel() {
		return null;
	}

	public ReturnResult beforeCheckin() {
		// Cleared first so files from an earlier commit are not reused when this call skips or
		// cancels.
		myVirtualFiles = null;
		if (!this.myCheckBox.isSelected())
			return ReturnResult.COMMIT;
		final Set<String> workedOnURLs = new HashSet();
		Set<ArtifactInfo> linkedArtifactsInfos = new HashSet(this.myIssueMonitor.getAllMonitoringArtifactInfos());
		final Set<ArtifactInfo> curSelectedInfos = new HashSet();

		// Each URL whose cache snapshot has an OK status is preselected, and it is added to the
		// list only if no entry with the same URL is already there.
		for(String url : workedOnURLs) {
			final ArtifactInfo snapshot = myCache.getArtifactInfoSnapshot(url);

			if ((snapshot.getStatus() != null) && (snapshot.getStatus().isOk())) {
				if (notAddedYet(snapshot, linkedArtifactsInfos)) {
					linkedArtifactsInfos.add(snapshot);
				}
				curSelectedInfos.add(snapshot);
			}
		}

		// Nothing to show, so the commit goes ahead without a dialog.
		if (linkedArtifactsInfos.isEmpty()) {
			return ReturnResult.COMMIT;
		}

		final IssueLinkModel model = ModelCache.getInstance().getModel(this.myProject);
		final Collection<VirtualFile> collection = this.myCheckinProjectPanel.getVirtualFiles();
		final VirtualFile[] virtualFiles = collection.toArray(new VirtualFile[collection.size()]);
		TrackLinkPlugin component = this.myProject.getComponent(TrackLinkPlugin.class);
		final CheckinOptions checkinOptions;
		if (component != null) {
			checkinOptions = component.getCheckinOptions();
		} else {
			// Without the project component, default options are used; the assertion fires only
			// when assertions are enabled.
			assert false : this;
			checkinOptions = new CheckinOptions();
		}
		final BeforeCheckinDialog dialog = new BeforeCheckinDialog(this.myCheckBox, false,
			new ArrayList(linkedArtifactsInfos),
			new ArrayList(curSelectedInfos), this.myFilteringWrapper,
			this.myCheckinProjectPanel.getCommitMessage(), model, virtualFiles, checkinOptions);
		dialog.getWindow().setPreferredSize(myDefaultDialogDimension);
		dialog.show();
		// Read back after show returns, which is how the shared size follows the user's resizing.
		myDefaultDialogDimension.setSize(dialog.getSize());

		// Only OK commits, and the dialog's comment then replaces the commit message. Any other exit
		// code cancels the commit.
		if (DialogWrapper.OK_EXIT_CODE == dialog.getExitCode()) {
			this.myVirtualFiles = virtualFiles;
			this.myCheckinProjectPanel.setCommitMessage(dialog.getComment());
			return ReturnResult.COMMIT;
		} else {
			return ReturnResult.CANCEL;
		}
	}

	/**
	 * Matches on the URL string alone, not on ArtifactInfo equality, so two infos for one URL
	 * count as duplicates.
	 */
	private boolean notAddedYet(ArtifactInfo snapshot, Set<ArtifactInfo> allInfos) {
		for(ArtifactInfo info : allInfos)
			if (Comparing.strEqual(snapshot.getUrl(), info.getUrl()))
				return false;
		return true;
	}

	public void checkinSuccessful() {
		// Null means the checkbox was off, nothing was linked, or the dialog was not accepted.
		if (this.myVirtualFiles == null) {
			return;
		}

		VCSCache vcsCache = Utils.getVCSCache(this.myProject);
		if (vcsCache != null)
			vcsCache.updateNextTime();
	}

	/**
	 * Only logged; myVirtualFiles is left as is until the next beforeCheckin clears it.
	 */
	public void checkinFailed(List<VcsException> exception) {
		Log.debug("checkinFailed");
	}

}
