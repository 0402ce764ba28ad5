/*
 * Holds the plugin's shared find-usages settings and the modal dialog that edits them before a
 * search. getFindUsageSettings shows the dialog, whose checkboxes start from the shared object. OK
 * stays enabled only while code or VCS search is checked. On OK, dispose writes all four checkbox
 * values back into the same object, which is then returned. The dialog also reads the project's
 * VCS cache to preselect the refresh option and to say when the cache was last refreshed.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.util.ItemAdapter;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.almworks.tracklink.vcslinks.cache.VCSCache;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.GuiUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemListener;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class FindUsagesActionUtil
{
	/**
	 * setDefaultFindUsagesSettings can replace this object; the dialog reads and writes whichever
	 * object is current when it runs.
	 */
	private static FindUsagesSettings ourSettings = new FindUsagesSettings();

	public static FindUsagesSettings getDefaultFindUsagesSettings()
	{
		return ourSettings;
	}

	public static void setDefaultFindUsagesSettings(FindUsagesSettings settings)
	{
		ourSettings = settings;
	}

	/**
	 * Shows the modal dialog and returns the shared settings, whose fields change only when the
	 * dialog closes with OK; Cancel returns null, so nothing is searched.
	 */
	static FindUsagesSettings getFindUsageSettings(Project project, String... url)
	{
		final UsageTypeDialogWrapper dialog = new UsageTypeDialogWrapper(project, url);
		dialog.show();
		return dialog.isOK() ? ourSettings : null;
	}


	private static class UsageTypeDialogWrapper extends DialogWrapper
	{
		/**
		 * Initial states are read when each dialog is built, so a new dialog starts from the last
		 * values confirmed with OK.
		 */
		private final JCheckBox myCodeCheckbox = new JCheckBox(StringBundle.get("find.dialog.codelinks"),
				ourSettings.needSearchInCode());
		private final JCheckBox myVcsCheckbox = new JCheckBox(StringBundle.get("find.dialog.vcslinks"),
				ourSettings.needSearchInVCS());
		/**
		 * The refresh box starts unchecked here, but the constructor then sets it from the VCS
		 * cache.
		 */
		private final JCheckBox myRefreshCheckbox = new JCheckBox(StringBundle.get("find.dialog.refresh"), false);
		private final JCheckBox myOpenInNewTabCheckbox = new JCheckBox(StringBundle.get("find.dialog.openInNewTab"),
				ourSettings.openInNewTab());
		private final String[] myURL;

		/**
		 * Runs checkOKAction whenever the code or VCS checkbox changes, so OK and the refresh
		 * controls follow the selection.
		 */
		private final ItemListener myItemListener = new ItemAdapter()
		{
			protected void fireSelected(boolean selected)
			{
				checkOKAction();
			}
		};
		private JPanel myPanel;
		private final JLabel myLastRefresh;

		public UsageTypeDialogWrapper(Project project, String[] url)
		{
			super(project, true);
			myLastRefresh= new JLabel();
			myURL = url;
			// Each mnemonic is the first character of its bundle string.
			myCodeCheckbox.setMnemonic(StringBundle.get("find.dialog.codelinks.mnemonic").charAt(0));
			myVcsCheckbox.setMnemonic(StringBundle.get("find.dialog.vcslinks.mnemonic").charAt(0));
			myRefreshCheckbox.setMnemonic(StringBundle.get("find.dialog.refresh.mnemonic").charAt(0));
			myOpenInNewTabCheckbox.setMnemonic(StringBundle.get("find.dialog.openInNewTab.mnemonic").charAt(0));
			myCodeCheckbox.addItemListener(myItemListener);
			myVcsCheckbox.addItemListener(myItemListener);

			setTitle(StringBundle.get("find.dialog.title"));
			VCSCache vcsCache = Utils.getVCSCache(project);
			myRefreshCheckbox.setSelected(vcsCache.isUpdateNeeded());
			long lastUpdateTime = vcsCache.getLastUpdateTime();
			String labelText;
			// A zero or negative time means the cache has never been refreshed.
			if (lastUpdateTime <= 0) {
				labelText = StringBundle.get("find.dialog.last.refresh.never");
			} else {
				// 86400000 ms in a day, counted in the local time zone
				TimeZone zone = TimeZone.getDefault();
				long now = System.currentTimeMillis();
				// The zone offset is added before dividing so whole local days are compared. With
				// UTC+3, 22:30 UTC yesterday becomes 01:30 local today, the same day number as
				// now, so the label says today.
				if ((lastUpdateTime + zone.getOffset(lastUpdateTime)) / 86400000L == (now + zone.getOffset(now)) / 86400000L) {
					labelText = StringBundle.get("find.dialog.last.refresh.today", new Date(lastUpdateTime));
				} else {
					labelText = StringBundle.get("find.dialog.last.refresh.otherday", new Date(lastUpdateTime));
				}
			}
			myLastRefresh.setText(labelText);
			// init builds the panel through createCenterPanel. checkOKAction runs after it so OK
			// and the refresh controls match the starting checkbox states.
			init();
			pack();
			checkOKAction();
		}


		private void checkOKAction()
		{
			// Refresh only applies to VCS search, so the refresh checkbox and its label grey out
			// while VCS is unchecked.
			setOKActionEnabled(myCodeCheckbox.isSelected() || myVcsCheckbox.isSelected());
			myRefreshCheckbox.setEnabled(myVcsCheckbox.isSelected());
			myLastRefresh.setEnabled(myVcsCheckbox.isSelected());
		}

		protected void dispose()
		{
			myCodeCheckbox.removeItemListener(myItemListener);
			myVcsCheckbox.removeItemListener(myItemListener);
			// Values are written only on an OK exit, so Cancel or closing the window leaves the
			// shared settings untouched.
			if(getExitCode() == OK_EXIT_CODE) {
				ourSettings.mySearchInCode = myCodeCheckbox.isSelected();
				ourSettings.mySearchInVCS = myVcsCheckbox.isSelected();
				ourSettings.myOpenInNewTab = myOpenInNewTabCheckbox.isSelected();
				ourSettings.myRefresh = myRefreshCheckbox.isSelected();
			}
			super.dispose();
		}

		public JComponent getPreferredFocusedComponent()
		{
			return myPanel;
		}

		protected Action getOKAction()
		{
			Action action = super.getOKAction();
			action.putValue(Action.NAME, StringBundle.get("find.dialog.okbutton"));
			action.putValue(Action.SMALL_ICON, IconLoader.getIcon("/actions/find.png"));
			return action;
		}


		public boolean isOKActionEnabled()
		{
			// Uses the same condition as checkOKAction, so the OK state does not depend on which
			// path is asked.
			return myCodeCheckbox.isSelected() || myVcsCheckbox.isSelected();
		}

		/**
		 * Puts the message on top, two titled columns in the middle (which links to find, and
		 * refresh options), and the new-tab checkbox at the bottom right.
		 */
		protected JComponent createCenterPanel()
		{
			Box what = Box.createVerticalBox();
			Box how = Box.createVerticalBox();
			enbox(what, myCodeCheckbox, 0f, 0);
			enbox(what, myVcsCheckbox, 0f, 0);
			enbox(how, myRefreshCheckbox, 0f, 0);
			enbox(how, myLastRefresh, 0f, 10);
			JPanel panelWhat = GuiUtils.makeTitledPanel(what, StringBundle.get("find.dialog.find.bordertitle"));
			JPanel panelHow = GuiUtils.makeTitledPanel(how, StringBundle.get("find.dialog.options.bordertitle"));
			JPanel decisionPanel = new JPanel(GuiUtils.createGridLayout(1, 2));
			decisionPanel.add(panelWhat);
			decisionPanel.add(panelHow);
			myPanel = new JPanel(GuiUtils.createBorderLayout());
			JLabel message;
			// A single URL is named in the message; any other count uses a general message.
			if(myURL.length == 1) {
				message = new JLabel(StringBundle.get("find.dialog.message", myURL[0]));
			} else {
				message = new JLabel(StringBundle.get("find.dialog.multimessage"));
			}
			final JPanel checkboxPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			checkboxPanel.add(myOpenInNewTabCheckbox);
			myPanel.add(message, BorderLayout.NORTH);
			myPanel.add(decisionPanel, BorderLayout.CENTER);
			myPanel.add(checkboxPanel, BorderLayout.SOUTH);
			return myPanel;

		}

		/**
		 * Pads the component 2 px above and below and by indent on the left, keeping any existing
		 * border inside the padding. An indent of 10 sets the last-refresh label in under the
		 * refresh checkbox.
		 */
		private void enbox(Box box, JComponent c, float alignment, int indent)
		{
			Border b1 = c.getBorder();
			Border b2 = new EmptyBorder(2, indent, 2, 0);
			Border b = b1 == null ? b2 : new CompoundBorder(b2, b1);
			c.setBorder(b);
			c.setAlignmentX(alignment);
			box.add(c);
		}
	}
}
