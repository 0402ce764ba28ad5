/*
 * Creates a TracklinkCheckinHandler for each commit, registers itself with the project's VCS
 * manager when the project opens, and unregisters when it closes. It is also its own persisted
 * state. The public fields are what gets saved, while handlers work on two BooleanWrappers and a
 * Dimension that readFromExtern builds from those fields. getState copies the live values back
 * into the fields, and loadState copies stored fields in and rebuilds the live objects.
 */
package com.almworks.tracklink.checkin;

import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.util.BooleanWrapper;
import com.almworks.tracklink.util.BooleanWrapperImpl;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.awt.Dimension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name="TL_CHECKIN_HANDLER", storages={@Storage(id="default", file="$PROJECT_FILE$")})
public class TracklinkCheckinHandlerFactory extends CheckinHandlerFactory implements ProjectComponent, PersistentStateComponent<TracklinkCheckinHandlerFactory> {
	// Defaults apply until loadState supplies saved values: both options on, and a dialog 580 wide
	// by 700 high.
	public boolean myCheckin = true;
	public boolean myFiltering = true;
	public int myDefaultDialogHeight = 700;
	public int myDefaultDialogWidth = 580;
	@Nullable
	private Project myProject;
	private final Dashboard myDashboard;
	private final BooleanWrapper myCheckinWrapper = new BooleanWrapperImpl();
	private final BooleanWrapper myFilteringWrapper = new BooleanWrapperImpl();
	private Dimension myDefaultDialogDimension;

	public TracklinkCheckinHandlerFactory() {
		// Leaves both dashboard and project null, so projectOpened registers nothing.
		this.myDashboard = null;
		readFromExtern();
	}

	private void readFromExtern() {
		myCheckinWrapper.setValue(myCheckin);
		myFilteringWrapper.setValue(myFiltering);
		// A new Dimension replaces the old one, so handlers created earlier keep the previous
		// object.
		myDefaultDialogDimension = new Dimension(myDefaultDialogWidth, myDefaultDialogHeight);
	}

	public TracklinkCheckinHandlerFactory(Project project, Dashboard dashboard) {
		this.myDashboard = dashboard;
		this.myProject = project;
		readFromExtern();
	}

	@NotNull
	public CheckinHandler createHandler(CheckinProjectPanel checkinProjectPanel)
	{
		return new TracklinkCheckinHandler(this.myProject,
				this.myDashboard.getArtifactInfoCache(), this.myCheckinWrapper, this.myFilteringWrapper,
				checkinProjectPanel, this.myDashboard.getIssueMonitor(), myDefaultDialogDimension);
	}

	public void projectOpened() {
		if (this.myProject == null) {
			return;
		}

		ProjectLevelVcsManager.getInstance(this.myProject).registerCheckinHandlerFactory(this);
		// When the JVM system property tracklink.stopcommit is true, a StopFactory is also
		// registered, which cancels every commit.
		if (Boolean.getBoolean("tracklink.stopcommit"))
			ProjectLevelVcsManager.getInstance(this.myProject).registerCheckinHandlerFactory(new StopFactory());
	}

	public void projectClosed() {
		ProjectLevelVcsManager.getInstance(this.myProject).unregisterCheckinHandlerFactory(this);
		this.myProject = null;
	}

	@NotNull
	public String getComponentName() {
		return "TL_CHECKIN_HANDLER";
	}

	public void initComponent() {
	}

	public void disposeComponent() {
	}

	public void loadState(TracklinkCheckinHandlerFactory handlerFactory) {
		// copyBean fills the public fields, and readFromExtern must follow so the wrappers and
		// size reflect them.
		XmlSerializerUtil.copyBean(handlerFactory, this);
		this.readFromExtern();
	}

	@Override
	public TracklinkCheckinHandlerFactory getState()
	{
		// Pulls the live values into the public fields before serialization. For example, a dialog
		// left at 800x600 is stored as width 800 and height 600.
		myCheckin = myCheckinWrapper.getValue();
		myFiltering = myFilteringWrapper.getValue();
		myDefaultDialogHeight = myDefaultDialogDimension.height;
		myDefaultDialogWidth = myDefaultDialogDimension.width;
		return this;
	}

}
