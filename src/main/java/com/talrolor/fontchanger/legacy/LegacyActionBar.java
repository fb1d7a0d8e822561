/*
 * Keeps one shared tab bar, created lazily, that holds tabs in order and tracks the selected one.
 * It turns each selection change into calls to the tabs' selected, unselected or reselected hooks,
 * which pass on to each tab's listener. destroy() drops the instance, so the next
 * getLegacyActionBar() starts with no tabs.
 */
package com.talrolor.fontchanger.legacy;

import java.util.ArrayList;

public class LegacyActionBar {
	private static LegacyActionBar mLegacyActionBar;
	
	private ArrayList<LegacyTab> mTabs = new ArrayList<LegacyTab>();
	private LegacyTab mSelectedTab = null;
	
	private LegacyActionBar() {}
	
	/**
	 * Nulls the list on the old instance, so a caller still holding that instance gets a
	 * NullPointerException from addTab or selectTab.
	 */
	public static void destroy() {
		if(mLegacyActionBar!=null) {
			mLegacyActionBar.mTabs = null;
			mLegacyActionBar.mSelectedTab = null;
			mLegacyActionBar = null;
		}
	}
	
	public static LegacyActionBar getLegacyActionBar() {
		if(mLegacyActionBar == null) {
			mLegacyActionBar = new LegacyActionBar();
		}
		return mLegacyActionBar;
	}
	
	public LegacyTab newTab() {
		return new LegacyTab();
	}
	
	public void addTab(LegacyTab tab) {
		if(!mTabs.contains(tab)) {
			mTabs.add(tab);
		}
		// Auto-selects only when this call leaves exactly one tab and nothing is selected yet, so
		// the first added tab opens by itself.
		if(mSelectedTab == null && mTabs.size() == 1) {
			setSelectedNavigationItem(0);
		}
	}
	
	public void selectTab(LegacyTab tab) {
		if(!mTabs.contains(tab)) {
			mTabs.add(tab);
		}
		// An unknown tab is appended first, so indexOf finds it at the last position.
		setSelectedNavigationItem(mTabs.indexOf(tab));
	}
	
	public int getSelectedNavigationIndex() {
		return mTabs.indexOf(mSelectedTab);
	}
	
	/**
	 * The position must be inside the list, or get throws IndexOutOfBoundsException. The first
	 * selection only fires selected(), picking the current tab fires reselected(), and any other
	 * tab unselects the old one before selecting the new.
	 */
	public void setSelectedNavigationItem(int position) {
		LegacyTab selectedTab = mTabs.get(position);
		if(mSelectedTab == null) {
			mSelectedTab = selectedTab;
			mSelectedTab.selected();
		} else if(selectedTab == mSelectedTab) {
			mSelectedTab.reselected();
		} else if(selectedTab != mSelectedTab) {
			mSelectedTab.unselected();
			mSelectedTab = selectedTab;
			mSelectedTab.selected();
		}
	}

	public LegacyTab getSelectedTab() {
		return mSelectedTab;
	}
}
