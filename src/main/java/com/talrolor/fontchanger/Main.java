package com.talrolor.fontchanger;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.talrolor.fontchanger.densitychanger.DensityChanger;
import com.talrolor.fontchanger.legacy.LegacyActionBar;
import com.talrolor.fontchanger.legacy.LegacyTab;
import com.talrolor.fontchanger.legacy.MyLegacyTabListener;
import com.talrolor.fontchanger.objects.CommandLine;
import com.talrolor.fontchanger.objects.DataHelper;
import com.talrolor.fontchanger.tasks.MainStartUpCheckTask;
import com.talrolor.fontchanger.tasks.MainStartUpTask;

import java.util.Locale;

/**
 * Entry activity. It hosts the Basic and Advanced tabs, using native ActionBar tabs from Honeycomb
 * onward and LegacyActionBar tabs below that.
 */
public class Main extends FragmentActivity {
    
    private static final String TAG = Main.class.getSimpleName();

    /**
     * These are static and shared with the fragments, which read Main.mDataHelper directly. They
     * are created once and kept across activity recreation.
     */
    public static DataHelper mDataHelper;
    public static CommandLine mCommandLine;

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // placeholder salt, replace with the app's own random bytes
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    private Locale mLocale;

    private static final String SAVED_TAB = "tab";
    private static final String TAB_TAG_BASIC = "basic";
    private static final String TAB_TAG_ADVANCED = "advanced";
    
    /**
     * These are typed as Object because they hold ActionBar types or legacy types depending on the
     * API level. Every cast must sit behind the same SDK check used when they were created.
     */
    private Object mActionBar;
    private Object mTabBasic;
    private Object mTabAdvanced;

    /*
     * OVERRIDDEN METHODS !!!
     * 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        mLocale = Functions.updateLanguage(this);

        setContentView(R.layout.main);

        setProgressBarIndeterminateVisibility(true);

        /* LICENCE INTEGRATION */
        if (Functions.isFullVersion(this)) {
            LicenseCheckerCallback mLicenseCheckerCallback;
            LicenseChecker mChecker;
            mLicenseCheckerCallback = new MyLicenseCheckerCallback();
            mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(
                    SALT, getPackageName(), android.provider.Settings.Secure.getString(getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID))), BASE64_PUBLIC_KEY);
            mChecker.checkAccess(mLicenseCheckerCallback);
        }

        if (mDataHelper == null) {
            // Built on the application context so that the static field does not hold on to this
            // activity.
            mDataHelper = new DataHelper(this.getApplicationContext());
        }

        if (mCommandLine == null) {
            mCommandLine = new CommandLine();
        }

        new MainStartUpTask(this).execute();

        // Recreate tab structure
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // use native tabs in Honeycomb and beyond
            mActionBar = getActionBar();
            mTabBasic = ((ActionBar) mActionBar).newTab().setText(R.string.tab_basic)
                    .setTag(TAB_TAG_BASIC)
                    .setTabListener(new MyTabListener<ListBasic>(this, TAB_TAG_BASIC, ListBasic.class));
            mTabAdvanced = ((ActionBar) mActionBar).newTab().setText(R.string.tab_advanced)
                    .setTag(TAB_TAG_ADVANCED)
                    .setTabListener(new MyTabListener<ListAdvanced>(this, TAB_TAG_ADVANCED, ListAdvanced.class));

            // layout everything
            ((ActionBar) mActionBar).setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            ((ActionBar) mActionBar).setDisplayShowHomeEnabled(true);
            ((ActionBar) mActionBar).setDisplayShowTitleEnabled(false);
            ((ActionBar) mActionBar).addTab((ActionBar.Tab) mTabBasic);
            ((ActionBar) mActionBar).addTab((ActionBar.Tab) mTabAdvanced);

            // restore previous tab
            if (savedInstanceState != null) {
                ((ActionBar) mActionBar).setSelectedNavigationItem(savedInstanceState.getInt(Main.SAVED_TAB, 0));
            }
        } else {
            // use custom tabs for pre-honeycomb devices
            mActionBar = getLegacyActionBar();
            mTabBasic = ((LegacyActionBar)mActionBar).newTab()
                    .setText(getString(R.string.tab_basic))
                    .setTag(TAB_TAG_BASIC)
                    .setTabListener(new MyLegacyTabListener<ListBasic>(this, TAB_TAG_BASIC, ListBasic.class));
            mTabAdvanced = ((LegacyActionBar)mActionBar).newTab()
                    .setText(getString(R.string.tab_advanced))
                    .setTag(TAB_TAG_ADVANCED)
                    .setTabListener(new MyLegacyTabListener<ListAdvanced>(this, TAB_TAG_ADVANCED, ListAdvanced.class));

            // layout everything
            ((LegacyActionBar)mActionBar).addTab((LegacyTab)mTabBasic);
            ((LegacyActionBar)mActionBar).addTab((LegacyTab)mTabAdvanced);

            // restore previous tab
            if (savedInstanceState != null) {
                ((LegacyActionBar)mActionBar).setSelectedNavigationItem(savedInstanceState.getInt(Main.SAVED_TAB, 0));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // The index saved here is read back in onCreate to restore the selected tab.
            outState.putInt(SAVED_TAB, ((ActionBar) mActionBar).getSelectedNavigationIndex());
        } else {
            outState.putInt(SAVED_TAB, ((LegacyActionBar)mActionBar).getSelectedNavigationIndex());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // support-v4 hands a result only to a fragment that started the activity itself, so the
        // settings' result is handed on to the Basic tab here.
        Fragment basicFragment = getSupportFragmentManager().findFragmentByTag(TAB_TAG_BASIC);
        if (requestCode == Strings.REQUESTCODE_PREFERENCES && basicFragment != null)
            basicFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the check task starts, so the task runs once for each time
        // the flag is set.
        if (Functions.isPrefRemove(this)) {
            Functions.setPrefRemove(this, false);
            new MainStartUpCheckTask(this).execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // LegacyActionBar is obtained statically, so it is released together with this activity.
        LegacyActionBar.destroy();
    }

    @Override
    public void onBackPressed() {
        // Below Honeycomb, Back from the Advanced tab returns to Basic before it can leave the app.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            super.onBackPressed();
        } else {
            // on the legacy tabs, back from the advanced tab returns to the basic tab
            if (((LegacyActionBar)mActionBar).getSelectedTab() == mTabAdvanced)
                ((LegacyActionBar)mActionBar).selectTab((LegacyTab)mTabBasic);
            else
                super.onBackPressed();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mLocale != null) {
            newConfig.locale = mLocale;
            getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Below Honeycomb an extra menu provides Basic and Advanced items for switching tabs.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            getMenuInflater().inflate(R.menu.menu_prev11, menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean basicTab;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Tabs are compared by reference against the objects stored in onCreate.
            basicTab = ((ActionBar) mActionBar).getSelectedTab() == mTabBasic;
        } else {
            basicTab = ((LegacyActionBar)mActionBar).getSelectedTab() == mTabBasic;
        }
        // Exactly one of the two menu groups is visible, matching the selected tab.
        if (basicTab) {
            menu.setGroupVisible(R.id.menu_group_basic, true);
            menu.setGroupVisible(R.id.menu_group_advanced, false);
        } else {
            menu.setGroupVisible(R.id.menu_group_basic, false);
            menu.setGroupVisible(R.id.menu_group_advanced, true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_item_density:
            if (Functions.getDeviceType() == Functions.DeviceType.MIUI) {
                Toast.makeText(this, R.string.toastDensityMIUI, Toast.LENGTH_LONG).show();
            } else {
                Intent intentLaunch = new Intent(this, DensityChanger.class);
                startActivity(intentLaunch);
            }
            break;
        case R.id.menu_item_settings:
            startActivityForResult(new Intent(this, Preferences.class), Strings.REQUESTCODE_PREFERENCES);
            break;
        case R.id.menu_item_quit:
            finish();
            break;
        // This item exists only in menu_prev11, which is inflated only below Honeycomb, so the
        // legacy cast holds here.
        case R.id.menu_item_advanced:
            ((LegacyActionBar)mActionBar).selectTab((LegacyTab)mTabAdvanced);
            break;
        case R.id.menu_item_basic:
            ((LegacyActionBar)mActionBar).selectTab((LegacyTab)mTabBasic);
            break;
        default:
            // Items not handled here go to the fragment of the selected tab. The lookup uses the
            // tab's tag, which is the same string passed to that tab's listener.
            Fragment currentFragment;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                currentFragment = getSupportFragmentManager().findFragmentByTag((String) ((ActionBar) mActionBar).getSelectedTab().getTag());
            } else {
                currentFragment = getSupportFragmentManager().findFragmentByTag((String)((LegacyActionBar)mActionBar).getSelectedTab().getTag());
            }
            if (currentFragment != null) {
                return currentFragment.onOptionsItemSelected(item);
            } else {
                Log.w(TAG, "Current fragment null, cannot delegate options menu item to activity");
                return false;
            }
        }
        return true;
    }
    
    public LegacyActionBar getLegacyActionBar() {
        return LegacyActionBar.getLegacyActionBar();
    }

    /*
     * CUSTOM CLASSES !!!
     * 
     */

    /**
     * Listener of the native tabs. It shows the tab's support fragment under its tag in
     * android.R.id.content just as MyLegacyTabListener does for the legacy tabs, so the platform's
     * transaction is not used.
     */
    private class MyTabListener<T extends Fragment> extends MyLegacyTabListener<T> implements ActionBar.TabListener {

        public MyTabListener(FragmentActivity activity, String tag, Class<T> cls) {
            super(activity, tag, cls);
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
            super.onTabSelected(tab, null);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
            super.onTabUnselected(tab, null);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
            super.onTabReselected(tab, null);
        }
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
        }

        @Override
        public void dontAllow(int reason) {
            // The check reports back asynchronously, so the dialog is skipped if the activity is
            // already finishing.
            if (isFinishing()) {
                return;
            }
            // Access not allowed: offer to buy the app, get the free version or quit.
            AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
            // The dialog is not cancelable, and every button finishes the activity.
            builder.setTitle("License error").setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Could not retrieve product's license from Google's servers. Please make sure that you have an active network connection and try again later. If the problem persists please contact the developer.")
                    .setCancelable(false)
                    .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("http://market.android.com/details?id=" + getPackageName()));
                            startActivity(marketIntent);
                            finish();
                        }
                    }).setNeutralButton("Free", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("http://market.android.com/details?id=" + getPackageName() + "lite"));
                            startActivity(marketIntent);
                            finish();
                        }
                    }).setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public void applicationError(int errorCode) {
            // Same guard as above, so nothing is shown on an activity that is going away.
            if (isFinishing()) {
                return;
            }
            // the license check could not be run: tell the user and close
            Toast.makeText(Main.this, "Error. Please contact the developer.", Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
