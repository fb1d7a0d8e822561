/*
 * Callbacks a tab uses to report being selected, unselected or reselected, with a fragment
 * transaction argument.
 */
package com.talrolor.fontchanger.legacy;

import android.support.v4.app.FragmentTransaction;

public interface LegacyTabListener {
	void onTabSelected(Object tab, FragmentTransaction ft);
    void onTabUnselected(Object tab, FragmentTransaction ft);
    void onTabReselected(Object tab, FragmentTransaction ft);
}
