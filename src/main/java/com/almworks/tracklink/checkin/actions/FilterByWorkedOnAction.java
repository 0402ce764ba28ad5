/*
 * A toggle bound to the BooleanWrapper found in the data context: the wrapper's value is the
 * toggle state, and toggling writes it back. Without a wrapper the action is disabled and reads as
 * unselected.
 */
package com.almworks.tracklink.checkin.actions;

import com.almworks.tracklink.util.BooleanWrapper;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.ToggleAction;

public class FilterByWorkedOnAction
		extends ToggleAction
{
	public void update(AnActionEvent e)
	{
		// ToggleAction's own update runs first, and then the enabled flag is set by whether a
		// wrapper exists.
		super.update(e);
		final DataContext dataContext = e.getDataContext();
		final BooleanWrapper wrapper = (BooleanWrapper) dataContext.getData("BooleanWrapper");
		e.getPresentation().setEnabled(wrapper != null);
	}

	public boolean isSelected(AnActionEvent e)
	{
		final DataContext dataContext = e.getDataContext();
		final BooleanWrapper wrapper = (BooleanWrapper) dataContext.getData("BooleanWrapper");
		if (wrapper != null) {
			return wrapper.getValue();
		} else {
			return false;
		}
	}

	public void setSelected(AnActionEvent e, boolean state)
	{
		final DataContext dataContext = e.getDataContext();
		final BooleanWrapper wrapper = (BooleanWrapper) dataContext.getData("BooleanWrapper");
		if (wrapper != null)
			wrapper.setValue(state);
		// The label changes even when no wrapper exists: true selects the checkin.filteraction.off
		// text, and false selects the on text.
		e.getPresentation().setText(state ? StringBundle.get("checkin.filteraction.off") : StringBundle.get("checkin.filteraction.on"));
	}
}
