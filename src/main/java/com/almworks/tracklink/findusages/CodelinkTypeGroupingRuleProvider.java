/*
 * Application component that adds issue grouping to find-usages views and stores the plugin's
 * find-usages state. A toggle action flips myRuleToggleFlag and tells the view to regroup; the
 * action is offered only on views whose presentation is IssueLinkUsageViewPresentation.
 * getActiveRules returns the VCS-link and code-link rules only while the flag is set. The
 * component is its own persisted state: getState returns this, and loadState copies the flag and
 * settings and installs the settings as FindUsagesActionUtil's shared default.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.util.PluginIcons;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageView;
import com.intellij.usages.impl.UsageViewImpl;
import com.intellij.usages.rules.UsageGroupingRule;
import com.intellij.usages.rules.UsageGroupingRuleProvider;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;

@State(
		name = "TL_CODELINK_TYPE_PROVIDER",
		storages = {@Storage(id = "other", file = "$APP_CONFIG$/tlsettings.xml")})
public class CodelinkTypeGroupingRuleProvider implements UsageGroupingRuleProvider, ApplicationComponent,
		PersistentStateComponent<CodelinkTypeGroupingRuleProvider>
{
	private static final String RULE_TOGGLE_ATTR = "rule_toggle";
	// These fields are public because getState returns this component, and its public fields are
	// what the platform's state serializer saves.
	public boolean myRuleToggleFlag = false;

	// Starts as the same object as the shared default, so dialog edits made before any loadState
	// are saved with this component too.
	public FindUsagesSettings myFindUsageSettings = FindUsagesActionUtil.getDefaultFindUsagesSettings();


	@NonNls
	public String getComponentName()
	{
		return "TL_CODELINK_TYPE_PROVIDER";
	}

	public void initComponent()
	{
	}

	public void disposeComponent()
	{
	}

	public UsageGroupingRule[] getActiveRules(Project project)
	{
		final List<UsageGroupingRule> rules = new ArrayList<UsageGroupingRule>();
		// The flag is off by default, so a fresh install adds no grouping rules until the toggle
		// is turned on.
		if(myRuleToggleFlag) {
			rules.add(new VCSLinkGroupingRule(project));
			rules.add(new CodeLinkGroupingRule(project));
		}
		return rules.toArray(new UsageGroupingRule[rules.size()]);
	}

	public AnAction[] createGroupingActions(UsageView view)
	{
		// Other usage views get no action, so the toggle shows only in the plugin's own issue-link
		// searches.
		if(!(view.getPresentation() instanceof IssueLinkUsageViewPresentation)) {
			return AnAction.EMPTY_ARRAY;
		}
		// The cast assumes the view is a UsageViewImpl; rulesChanged is needed from it when the
		// toggle flips.
		final UsageViewImpl viewImpl = (UsageViewImpl) view;

		return new AnAction[]{
				new CustomRuleAction(viewImpl, StringBundle.get("usages.group.by.issue"), PluginIcons.BUG)};
	}

	public void readExternal(Element element) throws InvalidDataException
	{
		// A missing attribute gives null, which parses as false, so an absent value means grouping
		// off.
		myRuleToggleFlag = Boolean.parseBoolean(element.getAttributeValue(RULE_TOGGLE_ATTR));
	}

	public void writeExternal(Element element) throws WriteExternalException
	{
		element.setAttribute(RULE_TOGGLE_ATTR, String.valueOf(myRuleToggleFlag));
	}

	public CodelinkTypeGroupingRuleProvider getState()
	{
		// The saved state is every public field of this component, including the settings object
		// shared with the dialog.
		return this;
	}

	// The loaded settings object becomes this component's and the shared default. Dialog changes then
	// go into the same object that getState() saves.
	public void loadState(CodelinkTypeGroupingRuleProvider codelinkTypeGroupingRuleProvider)
	{
		myRuleToggleFlag = codelinkTypeGroupingRuleProvider.myRuleToggleFlag;
		myFindUsageSettings = codelinkTypeGroupingRuleProvider.myFindUsageSettings;
		FindUsagesActionUtil.setDefaultFindUsagesSettings(myFindUsageSettings);
	}

	private static class VCSLinkGroupingRule implements UsageGroupingRule
	{
		private final Project myProject;

		public VCSLinkGroupingRule(Project project)
		{
			myProject = project;
		}

		/**
		 * Puts VCS-link usages into one group per file. Returning null leaves every other usage
		 * type ungrouped by this rule.
		 */
		public UsageGroup groupUsage(Usage usage)
		{
			if(usage instanceof VCSLinkUsage) {
				return new VCSLinkUsageGroup(myProject, ((VCSLinkUsage) usage).getFile());
			} else {
				return null;
			}
		}

	}

	private static class CodeLinkGroupingRule implements UsageGroupingRule
	{
		private final Project myProject;

		public CodeLinkGroupingRule(Project project)
		{
			myProject = project;
		}

		/**
		 * Puts code-link usages into one group per file; CodeLinkUsage.getFile also clears that
		 * file's VCS keys.
		 */
		public UsageGroup groupUsage(Usage usage)
		{
			if(usage instanceof CodeLinkUsage) {
				return new CodeLinkUsageGroup(myProject, ((CodeLinkUsage) usage).getFile());
			} else {
				return null;
			}
		}

	}

	private class CustomRuleAction extends ToggleAction
	{
		private final UsageViewImpl myView;

		public CustomRuleAction(UsageViewImpl view, String text, Icon icon)
		{
			super(text, null, icon);
			myView = view;
		}

		protected boolean getOptionValue()
		{
			return myRuleToggleFlag;
		}

		public boolean isSelected(AnActionEvent e)
		{
			return myRuleToggleFlag;
		}

		public void setSelected(AnActionEvent e, boolean state)
		{
			// Store the toggle state as the rule flag
			myRuleToggleFlag = state;

			// Makes the view regroup now, using what getActiveRules returns for the new flag.
			myView.rulesChanged();
		}
	}

}
