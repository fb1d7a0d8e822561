/*
 * Holds a tab's text and tag through setters that return the tab for chaining, and passes the
 * selection hooks called by LegacyActionBar to its listener with itself and a null transaction.
 */
package com.talrolor.fontchanger.legacy;

public class LegacyTab {
	private String mText;
	private Object mTag;
	private LegacyTabListener mTabListener;
	
	public String getText() {
	    return mText;
	}

	public LegacyTab setText(String text) {
	    mText = text;
	    return this;
	}
	
	public Object getTag() {
	    return mTag;
	}

	public LegacyTab setTag(Object tag) {
	    mTag = tag;
	    return this;
	}
	
	public LegacyTab setTabListener(LegacyTabListener tabListener) {
		mTabListener = tabListener;
		return this;
	}
	
	/**
	 * A tab with no listener set throws NullPointerException here once it is selected.
	 */
	protected void selected() {
		mTabListener.onTabSelected(this, null);
	}
	
	protected void unselected() {
		mTabListener.onTabUnselected(this, null);
	}
	
	protected void reselected() {
		mTabListener.onTabReselected(this, null);
	}
}
