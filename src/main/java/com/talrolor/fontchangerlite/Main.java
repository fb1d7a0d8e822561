/*
 * Hosts the app's main screen as two action-bar tabs, "basic" and "advanced", each backed by a
 * fragment that is created on its first selection and afterwards only hidden and shown, so its
 * state survives tab switches. onCreate applies the stored language and turns on the indeterminate
 * progress indicator. It then creates the static DataHelper and CommandLine and starts
 * MainStartUpTask before building the tabs. The options menu shows the item group that matches the
 * selected tab, and any item the activity does not handle itself goes to the selected tab's
 * fragment. Results from the settings screen are passed to the basic fragment, and every pause
 * starts a SystemROTask.
 */
package com.talrolor.fontchangerlite;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.util.Log;
import android.widget.Toast;

import com.talrolor.fontchangerlite.densitychanger.DensityChanger;
import com.talrolor.fontchangerlite.objects.CommandLine;
import com.talrolor.fontchangerlite.objects.DataHelper;
import com.talrolor.fontchangerlite.tasks.MainStartUpCheckTask;
import com.talrolor.fontchangerlite.tasks.MainStartUpTask;
import com.talrolor.fontchangerlite.tasks.SystemROTask;

import java.util.Locale;

public class Main extends FragmentActivity {

	// public variables
	public static DataHelper mDataHelper;
	/**
	 * Static, so they can be reached without an instance of the activity; onCreate assigns fresh
	 * instances each time the activity is created, replacing any earlier ones.
	 */
	public static CommandLine mCommandLine;
	// private variables
	private static final String TAG = Main.class.getSimpleName();
	/**
	 * These tags name the fragments inside the fragment manager, and onActivityResult uses
	 * TAB_TAG_BASIC to find the basic fragment again.
	 */
	private static final String TAB_TAG_BASIC = "basic";
	private static final String TAB_TAG_ADVANCED = "advanced";
	private Locale mLocale;
	private ActionBar mActionBar;
	private ActionBar.Tab mTabBasic;
	private ActionBar.Tab mTabAdvanced;

	/**
	 * Inner rather than static so it can call the activity's getSupportFragmentManager; it ignores
	 * the transaction the action bar passes in and builds and commits its own for each event.
	 */
	private class MyTabListener<T extends Fragment> implements ActionBar.TabListener {
		/**
		 * Stays null until the tab is first selected; onOptionsItemSelected reads it directly to
		 * forward menu items.
		 */
		private Fragment mFragment;
		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		private final int mContainerViewId;
		private final Bundle mBundle;

		public MyTabListener(Activity activity, String tag, Class<T> clz, int containerViewId) {
			this(activity, tag, clz, null, containerViewId);
		}

		/**
		 * args may be null, as the four-argument constructor passes; it becomes the fragment's
		 * arguments when the fragment is instantiated.
		 */
		public MyTabListener(Activity activity, String tag, Class<T> clz, Bundle args, int containerViewId) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			mBundle = args;
			mContainerViewId = containerViewId;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			Log.d(TAG, "onTabSelected: " + mTag);
			FragmentTransaction fragmentTransation = getSupportFragmentManager().beginTransaction();

			if (mFragment == null) {
				// onCreate
				mFragment = Fragment.instantiate(mActivity, mClass.getName(), mBundle);
				fragmentTransation.add(mContainerViewId, mFragment, mTag);
			} else {
				// onResume
				mFragment.onResume();
				fragmentTransation.show(mFragment);
			}
			fragmentTransation.commit();
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Log.d(TAG, "onTabReselected: " + mTag);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// onPause
			Log.d(TAG, "onTabUnselected: " + mTag);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransation = fragmentManager.beginTransaction();
			// Hiding keeps the fragment attached to the manager, so the next onTabSelected finds
			// mFragment set and only shows it again.
			fragmentTransation.hide(mFragment);
			fragmentTransation.commit();
			// not destroying it (else: FT.hide -> FT.remove)
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(5L); // indeterminate progress feature
		// The returned locale is kept so onConfigurationChanged can apply it again; it may be
		// null, and then configuration changes are left as they are.
		mLocale = Functions.updateLanguage(this);
		setContentView(R.layout.main);
		setProgressBarIndeterminateVisibility(Boolean.TRUE);

		mDataHelper = new DataHelper(getApplicationContext()); // needs context
		mCommandLine = new CommandLine();

		// Runs while the progress indicator turned on above is visible.
		new MainStartUpTask(this).execute();

		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mTabBasic = mActionBar.newTab().setText(R.string.tab_basic)
				.setTabListener(new MyTabListener<ListBasic>(this, TAB_TAG_BASIC, ListBasic.class, R.id.main_content_basic));
		// Passing true selects this tab at once, which runs its listener and adds the ListBasic
		// fragment right away; the advanced tab is added unselected, so its fragment is not
		// created until the user first picks it.
		mActionBar.addTab(mTabBasic, true);
		mTabAdvanced = mActionBar.newTab().setText(R.string.tab_advanced)
				.setTabListener(new MyTabListener<ListAdvanced>(this, TAB_TAG_ADVANCED, ListAdvanced.class, R.id.main_content_advanced));
		mActionBar.addTab(mTabAdvanced, false);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		// recheck everything when the remove preference is set
		if (Functions.isPrefRemove(this)) {
			// Runs only while Functions.isPrefRemove reports true, and then on every resume,
			// including the first one after onCreate.
			new MainStartUpCheckTask(this).execute(true);
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// Started on every pause, whether the activity is being left for another screen or
		// finished.
		new SystemROTask().execute();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Writes the kept locale into the new configuration, so a change such as a rotation does
		// not switch resources back to the system language.
		if (mLocale != null) {
			newConfig.locale = mLocale;
			getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The null check covers a menu prepared before onCreate has stored the action bar; in that
		// case the basic group is shown.
		if (mActionBar != null && mActionBar.getSelectedTab() == mTabAdvanced) {
			menu.setGroupVisible(R.id.menu_group_basic, false);
			menu.setGroupVisible(R.id.menu_group_advanced, true);
		} else {
			// standard behaviour => switch according to mActionBar
			menu.setGroupVisible(R.id.menu_group_basic, true);
			menu.setGroupVisible(R.id.menu_group_advanced, false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The activity started the settings, so their result is handed on to the Basic tab, which
		// refreshes its list from it.
		Fragment basicFragment = getSupportFragmentManager().findFragmentByTag(TAB_TAG_BASIC);
		// Only the preferences request code is forwarded, and only once the basic fragment exists
		// in the manager.
		if (requestCode == Strings.REQUESTCODE_PREFERENCES && basicFragment != null)
			basicFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == R.id.menu_item_density) {
			// When Functions.isMIUI() reports true, the density screen is not opened and a toast
			// is shown instead.
			if (Functions.isMIUI() == false) {
				startActivity(new Intent(Main.this, DensityChanger.class)); // in new activity
			} else {
				Toast.makeText(this, R.string.toastDensityMIUI, Toast.LENGTH_LONG).show();
			}
		} else if (item.getItemId() == R.id.menu_item_settings) {
			// Started for a result with REQUESTCODE_PREFERENCES so that onActivityResult can
			// recognise the reply and forward it.
			startActivityForResult(new Intent(Main.this, Preferences.class), Strings.REQUESTCODE_PREFERENCES);
		} else if (item.getItemId() == R.id.menu_item_quit) {
			finish();
		} else {
			// pass down the selected item to the visible tab fragment
			ActionBar.Tab actualTab = mActionBar.getSelectedTab();
			// Every tab created in onCreate has a MyTabListener, which is what makes this cast
			// hold; the fragment's return value becomes this method's result.
			MyTabListener<? extends Fragment> tabListener = (MyTabListener<? extends Fragment>) actualTab.getTabListener();
			handled = tabListener.mFragment.onOptionsItemSelected(item);
		}
		return handled;
	}
}
