/*
 * Plain mutable holder of four find-usages options. By default it searches both code and VCS
 * links, opens results in a new tab and skips refresh. The dialog writes the public fields
 * directly; the getters only read them.
 */
package com.almworks.tracklink.findusages;

public class FindUsagesSettings
{
	public boolean mySearchInCode = true;
	public boolean mySearchInVCS = true;

	public boolean myOpenInNewTab = true;
	public boolean myRefresh = false;

	public FindUsagesSettings()
	{
	}

	public FindUsagesSettings(boolean searchInCode, boolean searchInVCS, boolean openInNewTab, boolean refresh)
	{
		mySearchInCode = searchInCode;
		mySearchInVCS = searchInVCS;
		myOpenInNewTab = openInNewTab;
		myRefresh = refresh;
	}

	public boolean needSearchInCode()
	{
		return mySearchInCode;
	}

	public boolean needSearchInVCS()
	{
		return mySearchInVCS;
	}

	public boolean openInNewTab()
	{
		return myOpenInNewTab;
	}

	public boolean getRefresh()
	{
		return myRefresh;
	}
}
