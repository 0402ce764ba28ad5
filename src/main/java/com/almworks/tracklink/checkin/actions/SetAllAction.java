/*
 * Uses ClearAllAction's enabling rule, isEmpty(false) on the SelectionMarkupProvider from the data
 * context, but calls doMarkup(true, false); the true first argument is what separates the Set
 * actions from the Clear ones.
 */
package com.almworks.tracklink.checkin.actions;

import com.almworks.tracklink.util.SelectionMarkupProvider;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;

public class SetAllAction
		extends AnAction
{
	public void update(AnActionEvent e)
	{
		final DataContext dataContext = e.getDataContext();
		final SelectionMarkupProvider markupProvider = (SelectionMarkupProvider) dataContext
				.getData("SelectionMarkupProvider");

		e.getPresentation().setEnabled(markupProvider != null);
		if (markupProvider != null) {
			e.getPresentation().setEnabled(!markupProvider.isEmpty(false));
		}
	}

	public void actionPerformed(AnActionEvent e)
	{
		final DataContext dataContext = e.getDataContext();
		final SelectionMarkupProvider markupProvider = (SelectionMarkupProvider) dataContext
				.getData("SelectionMarkupProvider");

		// With no provider there is no call, and update will already have disabled the action.
		if (markupProvider != null)
			markupProvider.doMarkup(true, false);
	}
}
