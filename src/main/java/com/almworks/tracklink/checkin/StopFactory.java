/*
 * Supplies a checkin handler that vetoes every commit: its beforeCheckin always answers CANCEL, it
 * adds no options panel before or after the checkin, and its success and failure callbacks do
 * nothing.
 */
package com.almworks.tracklink.checkin;

import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StopFactory extends CheckinHandlerFactory
{
	@NotNull
	public CheckinHandler createHandler(CheckinProjectPanel panel)
	{
		return new CheckinHandler()
		{
			@Nullable
			public RefreshableOnComponent getBeforeCheckinConfigurationPanel()
			{
				return null;
			}

			@Nullable
			public RefreshableOnComponent getAfterCheckinConfigurationPanel()
			{
				return null;
			}

			public ReturnResult beforeCheckin()
			{
				// Returned unconditionally, whatever files or commit message the panel holds.
				return ReturnResult.CANCEL;
			}

			public void checkinSuccessful()
			{
			}

			public void checkinFailed(List<VcsException> exception)
			{
			}
		};
	}
}
