/*
 * Shows one fragment per tab. Selecting the tab creates a fragment of the given class under the
 * tag in the activity's content view, or reattaches the one made before, and unselecting it
 * detaches that fragment. The constructor detaches any attached fragment already registered under
 * the same tag, so only the selected tab's fragment stays attached. Each hook ignores the
 * transaction passed in and commits its own.
 */
package com.talrolor.fontchanger.legacy;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class MyLegacyTabListener<T extends Fragment> implements LegacyTabListener {
	private final FragmentActivity mActivity;
	private final String mTag;
	private final Class<T> mClass;
	private Fragment mFragment;

	public MyLegacyTabListener(FragmentActivity activity, String tag, Class<T> cls) {
		mActivity = activity;
		mTag = tag;
		mClass = cls;
		
		mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
		if(mFragment != null && !mFragment.isDetached()) {
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.detach(mFragment);
			ft.commit();
		}
	}
	
	public void onTabSelected(Object tab, FragmentTransaction ft) {
		if(mFragment == null) {
			// The fragment is made on the first selection only; later selections reattach this
			// same object.
			mFragment = Fragment.instantiate(mActivity, mClass.getName());
			FragmentTransaction fragmentTransation = mActivity.getSupportFragmentManager().beginTransaction();
			fragmentTransation.add(android.R.id.content, mFragment, mTag);
			fragmentTransation.commit();
		} else {
			FragmentTransaction fragmentTransation = mActivity.getSupportFragmentManager().beginTransaction();
			fragmentTransation.attach(mFragment);
			fragmentTransation.commit();
		}
	}
	
	public void onTabUnselected(Object tab, FragmentTransaction ft) {
		if(mFragment != null) {
			FragmentTransaction fragmentTransation = mActivity.getSupportFragmentManager().beginTransaction();
			fragmentTransation.detach(mFragment);
			fragmentTransation.commit();
		}
	}
	
	public void onTabReselected(Object tab, FragmentTransaction ft) {}
}
