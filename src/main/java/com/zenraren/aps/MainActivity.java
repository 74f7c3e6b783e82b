/*
 * Runs the app's home screen. onCreate points the static view-model fields of PanicService and
 * BluetoothService at this activity's ViewModels, loads or seeds the stored settings, adds the
 * MainFragment tagged "home" and builds the drawer, and onStart binds to PanicService. Once bound,
 * the connection registers observers that copy general, panic and rendezvous settings changes into
 * PanicService's static models and mirror the status model onto the home buttons and progress bar.
 * Drawer items and button handlers gate each feature on the stored validation flag, feature access
 * and runtime permissions, then either open a sub-screen by hiding "home" under a back-stack entry
 * or call the bound service. A background expiration check and two Handler runnables keep
 * validation state, the On My Way toggle and the progress bar current, while isAppRestarting lets
 * most setup steps stand back when setLocale is about to recreate the activity.
 */
package com.zenraren.aps;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationCallback;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.karumi.dexter.listener.single.SnackbarOnDeniedPermissionListener;
import com.zenraren.aps.alertDialog.AlertDialogAboutFactory;
import com.zenraren.aps.alertDialog.AlertDialogPolicyFactory;
import com.zenraren.aps.bluetooth.service.BluetoothService;
import com.zenraren.aps.bluetooth.viewModel.BluetoothDeviceViewModel;
import com.zenraren.aps.bluetooth.viewModel.BluetoothSettingsViewModel;
import com.zenraren.aps.friends.fragment.FriendFragment;
import com.zenraren.aps.friends.viewModel.FriendViewModel;
import com.zenraren.aps.helper.BannerRetriever;
import com.zenraren.aps.helper.MyAdmin;
import com.zenraren.aps.helper.expiration.ExpirationChecker;
import com.zenraren.aps.helper.expiration.ExpirationManager;
import com.zenraren.aps.helper.hardware.ClickManager;
import com.zenraren.aps.helper.listener.MultiplePermissionListener;
import com.zenraren.aps.helper.listener.PermissionErrorListener;
import com.zenraren.aps.helper.listener.SinglePermissionListener;
import com.zenraren.aps.helper.location.FusedLocationHelper;
import com.zenraren.aps.helper.service.ServiceStarter;
import com.zenraren.aps.logs.fragment.LogFragment;
import com.zenraren.aps.logs.viewModel.LogViewModel;
import com.zenraren.aps.onMyWay.fragment.OnMyWaySettingsFragment;
import com.zenraren.aps.onMyWay.model.RendezVousSettingsModel;
import com.zenraren.aps.onMyWay.viewModel.RendezVousSettingsViewModel;
import com.zenraren.aps.osm.LocationIQKey;
import com.zenraren.aps.panic.fragment.PanicSettingsFragment;
import com.zenraren.aps.panic.model.PanicSettingsModel;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.panic.service.PanicServiceBinder;
import com.zenraren.aps.panic.viewModel.PanicSettingsViewModel;
import com.zenraren.aps.settings.fragment.DownloadDialogFragment;
import com.zenraren.aps.settings.fragment.LanguagesSettingsFragment;
import com.zenraren.aps.settings.model.AlarmCustomType;
import com.zenraren.aps.settings.model.GeneralSettingsModel;
import com.zenraren.aps.settings.model.StatusModel;
import com.zenraren.aps.settings.viewModel.EmailSettingsViewModel;
import com.zenraren.aps.settings.viewModel.GeneralSettingsViewModel;
import com.zenraren.aps.settings.viewModel.StatusViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself in onCreate as the NavigationView item listener, so every drawer tap arrives at
 * onNavigationItemSelected, which is also reused by the friend button and the On My Way dialogs to
 * open screens.
 */
public class
MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar = null;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    /**
     * Passed unchanged to AlertDialogAboutFactory together with PanicService.SMS_ENABLED when the
     * about item is chosen.
     */
    private static String link = "http://info.example";
    /**
     * Passed unchanged to AlertDialogPolicyFactory when the policy item is chosen.
     */
    private static String privacyLink = "http://privacy.example/policy.html";

    /**
     * The home fragment, added under the tag "home" that every sub-screen transaction looks up to
     * hide and onBackPressed looks up to show again. Most handlers and both runnables reach into
     * its views, so they depend on onCreate having got past the Play services check.
     */
    private MainFragment fragment;
    /**
     * Menu fields are taken from the drawer's first submenu by position in onCreate (1, 5, 0, 3
     * and 4 for these five), so reordering that menu resource moves which item each field holds.
     */
    public MenuItem mnuPanic;
    public MenuItem mnuFriends;
    public MenuItem mnuDownload;
    public MenuItem mnuOnMyWay;
    public MenuItem mnuContactList;
    /**
     * Written by putDisableLookNoAccessFeature from the email settings access check and read by
     * disableAppUI, so lifting the expiration block does not re-enable the friends item or group
     * button for a user without that feature.
     */
    public boolean newFeatureDisable = false;

    /**
     * Null until onServiceConnected stores it. LoadSettings returns early while it is null, but
     * the click handlers and settings observers call GetPanicService on it directly and so rely on
     * the connection having been made.
     */
    private PanicServiceBinder binder;
    private DevicePolicyManager deviceManager;
    /**
     * Each single-permission listener, built in createPermissionListeners, pairs the shared
     * SinglePermissionListener with a snackbar naming that permission; AskForPermission hands
     * Dexter one of them only when exactly one permission is missing.
     */
    private PermissionListener readStoragePermissionListener;
    private PermissionListener writeStoragePermissionListener;
    private PermissionListener accessLocationPermissionListener;
    private PermissionListener callPhonePermissionListener;
    private PermissionListener readPhoneStatePermissionListener;
    private PermissionListener sendSMSPermissionListener;
    /**
     * Used by AskForPermission whenever two or more permissions are missing at once.
     */
    private MultiplePermissionsListener allPermissionsListener;
    private PermissionRequestErrorListener errorListener;
    /**
     * Created at the start of onCreate to test Google Play services, cleared in onDestroy;
     * onResume checks it for null before testing again.
     */
    private FusedLocationHelper fusedLocationHelper;


    /**
     * Registers four LiveData observers bound to this activity's lifecycle. It is called from
     * onServiceConnected after binder is set, which matters because an observer added while the
     * activity is started receives the current value straight away and the settings observers call
     * binder at once. The created flag keeps repeated connections from adding duplicates.
     */
    public void createObserverOnSettings(){
        if(!created) {
            // Copies each new general settings value into the static model the service reads, then
            // has the service reload; LoadSettings runs before the auto-test timer is stopped and
            // started again, so the restart follows the reload.
            PanicService.generalSettingsViewModel.getSettings().observe(this, new Observer<GeneralSettingsModel>() {
                @Override
                public void onChanged(@Nullable GeneralSettingsModel settings) {
                    // A null value, such as before any row exists, is ignored and the previous
                    // static model stays in place.
                    if (settings != null) {
                        PanicService.generalSettingsModel = settings;
                        binder.GetPanicService().LoadSettings();
                        binder.GetPanicService().StopAutoTestTimer();
                        binder.GetPanicService().StartAutoTestTimer();
                        // Only the general settings observer refreshes the grayed menu items,
                        // since putDisableLookNoAccessFeature reads the download id and validation
                        // flag from this model.
                        putDisableLookNoAccessFeature();
                    }
                }
            });

            // Same reload sequence as the general settings observer, for the panic settings model.
            PanicService.panicSettingsViewModel.getSettings().observe(this, new Observer<PanicSettingsModel>() {
                @Override
                public void onChanged(@Nullable PanicSettingsModel settings) {
                    if (settings != null) {
                        PanicService.panicSettingsModel = settings;
                        binder.GetPanicService().LoadSettings();
                        binder.GetPanicService().StopAutoTestTimer();
                        binder.GetPanicService().StartAutoTestTimer();
                    }
                }
            });

            // Same reload sequence again, for the On My Way rendezvous settings model.
            PanicService.rendezVousSettingsViewModel.getSettings().observe(this, new Observer<RendezVousSettingsModel>() {
                @Override
                public void onChanged(@Nullable RendezVousSettingsModel settings) {
                    if (settings != null) {
                        PanicService.rendezVousSettingsModel = settings;
                        binder.GetPanicService().LoadSettings();
                        binder.GetPanicService().StopAutoTestTimer();
                        binder.GetPanicService().StartAutoTestTimer();
                    }
                }
            });

            // Mirrors the shared status model onto the home screen; the service is the writer of
            // status and this observer only reflects it.
            PanicService.statusViewModel.getSettings().observe(this, new Observer<StatusModel>() {
                @Override
                public void onChanged(@Nullable StatusModel settings) {
                    if (settings != null) {
                        PanicService.statusModel = settings;
                        // The progress bar is touched only when its value differs from the status.
                        // Progress 10 schedules hideTimer for 3000 ms, 1 to 9 makes the bar
                        // visible, and 0 leaves visibility as it is. For example a change from 9
                        // to 10 sets the bar to 10 and hides it three seconds later.
                        if (fragment.progressBar.getProgress() != PanicService.statusModel.getProgress()) {
                            fragment.progressBar.setProgress(PanicService.statusModel.getProgress());

                            if (PanicService.statusModel.getProgress() == 10) {
                                timerHandler.postDelayed(hideTimer, 3000);
                            } else if ((PanicService.statusModel.getProgress() > 0) && (PanicService.statusModel.getProgress() < 10)) {
                                fragment.progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        // Keeps the panic toggle in step with the service's active flag;
                        // btnPanic_Click relies on this, since it resets the toggle and leaves the
                        // flip to this observer.
                        if (fragment.btnPanic.isChecked() != PanicService.statusModel.isActive()) {
                            fragment.btnPanic.setChecked(PanicService.statusModel.isActive());
                        }

                        // The panic settings menu item is disabled while panic is active and
                        // enabled while inactive; the comparison skips the call when the item
                        // already matches.
                        if (mnuPanic.isEnabled() == PanicService.statusModel.isActive()) {
                            mnuPanic.setEnabled(!PanicService.statusModel.isActive());
                        }

                        fragment.SetPanicCircleProgressP();
                    } else {
                        // With no status value yet, the view model is given
                        // StatusModel.getInstance() rather than left empty.
                        PanicService.statusViewModel.setSettings(StatusModel.getInstance());
                    }
                }
            });

            // Set only after all four observers are registered; nothing in this class sets it back
            // to false, so a given activity instance registers them once.
            created = true;
        }
    }

    /**
     * True once createObserverOnSettings has registered its observers for this activity instance;
     * a recreated activity starts again at false.
     */
    public boolean created = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If Google Play services is unavailable, onCreate stops right after super.onCreate,
        // before setContentView, so the drawer, menu items and fragment stay null; onPostCreate
        // and onConfigurationChanged test the toggle for null and onResume shows the error dialog
        // and returns before touching them.
        fusedLocationHelper = new FusedLocationHelper(this);
        int ret = fusedLocationHelper.isGooglePlayServicesAvailable();
        if (ret != ConnectionResult.SUCCESS) {
            return;
        }

        // The permission listeners must exist before AskForPermission runs at the end of onCreate.
        createPermissionListeners();

        // PanicService.mainContext points at the live activity while one exists; onDestroy sets it
        // back to the application context and onServiceConnected fills it in if it is still null.
        if (!(PanicService.mainContext instanceof MainActivity)) {
            PanicService.mainContext = this;
        }

        // ViewModelProviders.of(this) scopes each ViewModel to this activity, so every new
        // instance overwrites these static references with its own ViewModels.
        PanicService.statusViewModel = ViewModelProviders.of(this).get(StatusViewModel.class);
        PanicService.emailSettingsViewModel = ViewModelProviders.of(this).get(EmailSettingsViewModel.class);
        PanicService.rendezVousSettingsViewModel = ViewModelProviders.of(this).get(RendezVousSettingsViewModel.class);
        PanicService.logViewModel = ViewModelProviders.of(this).get(LogViewModel.class);
        PanicService.friendViewModel = ViewModelProviders.of(this).get(FriendViewModel.class);
        deviceManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

        setContentView(R.layout.activity_main);

        PanicService.generalSettingsViewModel = ViewModelProviders.of(this).get(GeneralSettingsViewModel.class);
        PanicService.panicSettingsViewModel = ViewModelProviders.of(this).get(PanicSettingsViewModel.class);

        BluetoothService.bluetoothSettingsViewModel = ViewModelProviders.of(this).get(BluetoothSettingsViewModel.class);
        BluetoothService.bluetoothDeviceViewModel = ViewModelProviders.of(this).get(BluetoothDeviceViewModel.class);

        // BluetoothService is started only when its own static flag says it is not yet running;
        // ServiceStarter decides how to start it.
        if (!BluetoothService.serviceStarted) {
            Intent startIntent = new Intent(this, BluetoothService.class);
            ServiceStarter.startService(this, startIntent);
        }

        // Each of the three settings models uses the stored value when the view model holds one,
        // and otherwise is created with defaults and saved through addSettings, so the static
        // models are set on both paths before anything below reads them.
        if (PanicService.generalSettingsViewModel.getSettingsValue() != null) {
            PanicService.generalSettingsModel = PanicService.generalSettingsViewModel.getSettingsValue();
        } else {
            PanicService.generalSettingsModel = new GeneralSettingsModel();
            PanicService.generalSettingsViewModel.addSettings(PanicService.generalSettingsModel);
        }

        if (PanicService.panicSettingsViewModel.getSettingsValue() != null) {
            PanicService.panicSettingsModel = PanicService.panicSettingsViewModel.getSettingsValue();
        } else {
            PanicService.panicSettingsModel = new PanicSettingsModel();
            PanicService.panicSettingsViewModel.addSettings(PanicService.panicSettingsModel);
        }

        if (PanicService.rendezVousSettingsViewModel.getSettingsValue() != null) {
            PanicService.rendezVousSettingsModel = PanicService.rendezVousSettingsViewModel.getSettingsValue();
        }else{
            PanicService.rendezVousSettingsModel = new RendezVousSettingsModel();
            PanicService.rendezVousSettingsViewModel.addSettings(PanicService.rendezVousSettingsModel);
        }

        // Reuses the MainFragment already held by this field, if any, before adding it under the
        // "home" tag.
        if (fragment == null) {
            fragment = new MainFragment();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The "home" tag is the key every navigation case and onBackPressed use to find this
        // fragment again.
        transaction.add(R.id.fragment_container, fragment, "home");
        transaction.commit();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // ApsApplication.getTitle supplies the home title; onBackPressed sets the same title again
        // when returning here.
        getSupportActionBar().setTitle(ApsApplication.getTitle(this));
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Opening or closing the drawer invalidates the options menu so onPrepareOptionsMenu runs
        // again.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // This listener fires when the drawer indicator is disabled and the toolbar shows the up
        // arrow on a sub-screen, so the arrow acts like back; a tap is dropped when
        // ClickManager.cantClick() reports true.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ClickManager.cantClick()) {
                    return;
                }

                onBackPressed();
            }
        });

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // Position 2 of the submenu is not stored; the items that follow are read by index, so the
        // menu resource order is part of this code's contract.
        mnuDownload = navigationView.getMenu().getItem(0).getSubMenu().getItem(0);
        mnuPanic = navigationView.getMenu().getItem(0).getSubMenu().getItem(1);
        mnuOnMyWay = navigationView.getMenu().getItem(0).getSubMenu().getItem(3);
        mnuContactList = navigationView.getMenu().getItem(0).getSubMenu().getItem(4);
        // The contact list item starts disabled and nothing in this class enables it.
        mnuContactList.setEnabled(false);

        mnuFriends = navigationView.getMenu().getItem(0).getSubMenu().getItem(5);
        // While the locale is about to change, setLocale will recreate the activity, so the header
        // banner and key lookups are left for the recreated instance.
        if (!isAppRestarting()) {
            final View headerView = navigationView.getHeaderView(0);
            final ImageView customBanner = headerView.findViewById(R.id.customBannerIV);
            final ImageView spaceColor = headerView.findViewById(R.id.colorToSpace);
            // A banner is requested only when a download id is stored. The png request carries a
            // Runnable that asks for the same id as jpg; BannerRetriever decides whether and when
            // to run it.
            if (!PanicService.generalSettingsModel.getDownloadId().equals("")) {
                BannerRetriever.setImage(this, customBanner, PanicService.generalSettingsModel.getDownloadId(), "png", new Runnable() {
                    @Override
                    public void run() {
                        BannerRetriever.setImage(MainActivity.this, customBanner, PanicService.generalSettingsModel.getDownloadId(), "jpg", null);
                    }
                });
            }


            // Posting defers the sizing until the banner has been laid out and has a width. The
            // banner height becomes half its width and the header that height plus the color strip
            // minus 3 px; a 600 px wide banner with a 12 px strip gives 300 px and 309 px.
            customBanner.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = customBanner.getLayoutParams();
                    ViewGroup.LayoutParams headerParams = headerView.getLayoutParams();
                    params.height = customBanner.getWidth() / 2;
                    customBanner.setLayoutParams(params);
                    headerParams.height = customBanner.getWidth() / 2 + spaceColor.getHeight() - 3;
                    headerView.setLayoutParams(headerParams);
                }
            });

            // A LocationIQKey lookup starts only when no key is stored yet and a download id
            // exists to look it up with.
            if (PanicService.generalSettingsModel.getLocationIQKey().equals("") && !PanicService.generalSettingsModel.getDownloadId().equals("")) {
                LocationIQKey locationIQKey = new LocationIQKey(this);
                locationIQKey.getLocationIQKey(PanicService.generalSettingsModel.getDownloadId());
            }
        }

        // Starting PanicService here keeps it running independently of the binding made in
        // onStart.
        if (!PanicService.serviceStarted) {
            Intent startIntent = new Intent(this, PanicService.class);
            ServiceStarter.startService(this, startIntent);
        }

        // When the On My Way item is visible and this app is not an active device administrator,
        // the system's add-admin screen is opened with the lockpermission explanation; request
        // code 1 is used. LockPhone depends on this grant.
        if (mnuOnMyWay.isVisible()) {
            ComponentName admin = new ComponentName(this, MyAdmin.class);
            if (!deviceManager.isAdminActive(admin) && !isAppRestarting()) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.lockpermission));
                startActivityForResult(intent, 1);
            }
        }

        // All permissions the app uses are asked for at first launch, skipped when setLocale will
        // recreate the activity.
        if (!isAppRestarting()) {
            AskForPermission(PermissionType.ALL);
        }
    }

    /**
     * Same png then jpg pattern as onCreate, but through retrieveBanner for the current download
     * id; it reads the header from navigationView, so it needs onCreate to have run fully.
     */
    public void retrieveBanner() {
        final ImageView customBanner = navigationView.getHeaderView(0).findViewById(R.id.customBannerIV);
        BannerRetriever.retrieveBanner(this, customBanner, PanicService.generalSettingsModel.getDownloadId(), "png", new Runnable() {
            @Override
            public void run() {
                BannerRetriever.retrieveBanner(MainActivity.this, customBanner, PanicService.generalSettingsModel.getDownloadId(), "jpg", null);
            }
        });
    }

    /**
     * Hands the current general settings to the home fragment's custom alarm display.
     */
    public void updateAlarmCustom() {
        fragment.updateAlarmCustom(this, PanicService.generalSettingsModel);
    }

    /**
     * The hardware menu key toggles the drawer and is consumed; every other key goes to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                if (!mDrawerLayout.isDrawerOpen(navigationView)) {
                    mDrawerLayout.openDrawer(navigationView);
                } else {
                    mDrawerLayout.closeDrawer(navigationView);
                }
                return true;
        }

        return super.onKeyDown(keycode, e);
    }

    /**
     * Assigned in onCreate; used by onKeyDown, retrieveBanner and the On My Way dialogs, which
     * reopen item 3 of its first submenu.
     */
    private NavigationView navigationView = null;

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        if (ClickManager.cantClick()) {
            // A debounced tap still reports the item as handled, but returns before the drawer is
            // closed.
            return true;
        }

        switch (item.getItemId()) {
            // Each sub-screen case follows one pattern: turn the drawer icon into an up arrow,
            // lock the drawer closed, set the title, hide "home" and add the new fragment under
            // its own tag and back-stack entry, which onBackPressed undoes.
            case R.id.nav_onmyway: {
                // An app flagged as not validated re-runs the expiration check instead of opening
                // the screen; the break still reaches the drawer close below.
                if(!PanicService.generalSettingsModel.isAppValidate()){
                    validateExpirationDate();
                    break;
                }
                // On My Way settings need the feature enabled in the rendezvous model and a stored
                // download id; otherwise the no-access dialog is shown.
                if((PanicService.rendezVousSettingsModel.isOmwEnabled()) && !PanicService.generalSettingsModel.getDownloadId().isEmpty()) {
                    AskForPermission(PermissionType.ONMYWAYSETTINGS);
                    // The grant check right after AskForPermission reads the current state, while
                    // the system permission dialog answers later, so on a first request the screen
                    // opens only on a later tap after both location permissions are granted.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mDrawerToggle.setDrawerIndicatorEnabled(false);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        getSupportActionBar().setTitle(getString(R.string.omwsettings));
                        Fragment fragment = new OnMyWaySettingsFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        Fragment previousFragment = fragmentManager.findFragmentByTag("home");
                        transaction.hide(previousFragment);
                        transaction.add(R.id.fragment_container, fragment, "nav_onmyway");
                        transaction.addToBackStack("nav_onmyway");
                        transaction.commit();
                    }
                }else{
                    showNoAccessFeatureDialog();
                }
                break;
            }

            // The download dialog is a DialogFragment and leaves the back stack and drawer state
            // alone.
            case R.id.nav_download: {
                DownloadDialogFragment downloadDialogFragment = new DownloadDialogFragment();
                downloadDialogFragment.show(getSupportFragmentManager(), "download-tag");
                break;
            }

            case R.id.nav_about:
                AlertDialogAboutFactory.getAlertDialogBuilder(this, PanicService.SMS_ENABLED, link).show();
                break;

            case R.id.nav_policy:
                AlertDialogPolicyFactory.getAlertDialogBuilder(this, privacyLink).show();
                break;

            case R.id.nav_friends:
                // Friends needs the validation flag and access from the email settings view model;
                // setPrimaryNavigationFragment marks this screen, which onBackPressed reads when
                // two entries are on the stack.
                if(!PanicService.generalSettingsModel.isAppValidate()){
                    validateExpirationDate();
                    break;
                }
                if(!PanicService.emailSettingsViewModel.noAccessToFeature()) {
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    getSupportActionBar().setTitle(getString(R.string.friends_title));
                    Fragment fragment = new FriendFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setPrimaryNavigationFragment(fragment);
                    FragmentManager manager = getSupportFragmentManager();
                    Fragment previousFragment = manager.findFragmentByTag("home");
                    transaction.hide(previousFragment);
                    transaction.add(R.id.fragment_container, fragment, "friend_fragment");
                    transaction.addToBackStack("friend_fragment");
                    transaction.commit();
                }else{
                    showNoAccessFeatureDialog();
                }
                break;

            // The log screen has no validation or permission gate.
            case R.id.nav_log: {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                getSupportActionBar().setTitle(getString(R.string.logTitle));
                Fragment fragment = new LogFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment previousFragment = fragmentManager.findFragmentByTag("home");
                transaction.hide(previousFragment);
                transaction.add(R.id.fragment_container, fragment, "log_fragment");
                transaction.addToBackStack("log_fragment");
                transaction.commit();
                break;
            }

            // Like friends, the language screen is set as the primary navigation fragment.
            case R.id.nav_language: {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                getSupportActionBar().setTitle(getString(R.string.languageSetting));
                Fragment fragment = new LanguagesSettingsFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setPrimaryNavigationFragment(fragment);
                FragmentManager manager = getSupportFragmentManager();
                Fragment previousFragment = manager.findFragmentByTag("home");
                transaction.hide(previousFragment);
                transaction.add(R.id.fragment_container, fragment, "languages_settings_fragment");
                transaction.addToBackStack("languages_settings_fragment");
                transaction.commit();
                break;
            }

            // Panic settings require READ_PHONE_STATE; as with On My Way, a fresh grant takes
            // effect on the next tap.
            case R.id.nav_panic: {
                if(!PanicService.generalSettingsModel.isAppValidate()){
                    validateExpirationDate();
                    break;
                }
                AskForPermission(PermissionType.PANICSETTINGS);
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    getSupportActionBar().setTitle(getString(R.string.panicsettings));
                    Fragment fragment = new PanicSettingsFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    Fragment previousFragment = fragmentManager.findFragmentByTag("home");
                    transaction.hide(previousFragment);
                    transaction.add(R.id.fragment_container, fragment, "nav_panic");
                    transaction.addToBackStack("nav_panic");
                    transaction.commit();
                }
                break;
            }
            case R.id.nav_callcms:
                btnCall_Click();
                break;
        }

        // Every handled item closes the drawer, including the blocked and dialog-only cases.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public void onBackPressed() {
        // One entry means a sub-screen over home: popping it and showing "home" again in a
        // separate transaction, then unlocking the drawer and restoring the drawer icon and home
        // title, reverses what the navigation cases set up.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().beginTransaction().show(getSupportFragmentManager().findFragmentByTag("home")).commit();
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            getSupportActionBar().setTitle(ApsApplication.getTitle(this));
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 2) {
            if (getSupportFragmentManager().getPrimaryNavigationFragment() != null) {

                getSupportFragmentManager().popBackStack();
            } else {
                getSupportFragmentManager().popBackStack();
                getSupportActionBar().setTitle(getString(R.string.panicsettings));
            }
        } else {
            // With no entries, or more than two, the default back handling applies, which on the
            // home screen leaves the activity.
            super.onBackPressed();
        }
    }


    /**
     * Runs again after each invalidateOptionsMenu from the drawer toggle; it adds nothing to the
     * default behavior.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle icon is synced only after restored state has been applied. Without Google
        // Play services onCreate stopped before the toggle was made.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Both runnables touch the home fragment, so they are cancelled while paused and onResume
     * posts them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(omwProgressTimer);
        timerHandler.removeCallbacks(hideTimer);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (fusedLocationHelper != null) {
            if (fusedLocationHelper.isGooglePlayServicesAvailable() != ConnectionResult.SUCCESS) {
                fusedLocationHelper.showErrorDialogFragment(this);
                return;
            }
        }

        // Each resume refreshes the grayed items and starts a fresh expiration check, so a
        // validation change made while away is picked up.
        putDisableLookNoAccessFeature();
        validateExpirationDate();
        // Polling restarts only while On My Way is active; removing first keeps a single 500 ms
        // chain.
        if (PanicService.rendezVousSettingsModel.isOmwActive()) {
            timerHandler.removeCallbacks(omwProgressTimer);
            timerHandler.postDelayed(omwProgressTimer, 500);
        }

        // The progress bar is hidden 3000 ms after every resume, whatever its last value.
        timerHandler.removeCallbacks(hideTimer);
        timerHandler.postDelayed(hideTimer, 3000);

        fragment.SetOMWCircleProgressP();
        MainFragment.SetOmwButtonBackground();

        // An intent carrying a nonzero logId opens the log screen with that id as the fragment
        // argument, and the extra is then removed so later resumes do not reopen it. When the
        // locale is about to change the extra is kept, so the recreated activity, which gets the
        // same intent, opens the log instead.
        if (getIntent().getIntExtra("logId", 0) != 0 && !isAppRestarting()) {
            try {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                getSupportActionBar().setTitle(getString(R.string.logTitle));
                Fragment fragment = new LogFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("logId", getIntent().getIntExtra("logId", 0));
                fragment.setArguments(arguments);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment previousFragment = fragmentManager.findFragmentByTag("home");
                transaction.hide(previousFragment);
                transaction.add(R.id.fragment_container, fragment, "log_fragment");
                transaction.addToBackStack("log_fragment");
                transaction.commit();
            } catch (Exception ex){
                Log.e("MainActivity", "onResume", ex);
            }
            getIntent().removeExtra("logId");
        }
    }

    /**
     * Compares the lowercased string of the current configuration locale with new
     * Locale(language). With the language "de" and a configuration of en_US, "en_us" differs from
     * "de" and the result is true; after setLocale has applied new Locale("de") both read "de" and
     * it is false. AskForPermission repeats the same test inline.
     */
    public boolean isAppRestarting(){
        Locale myLocale = new Locale(PanicService.generalSettingsModel.getLanguage());
        Configuration conf = getResources().getConfiguration();
        if (!conf.locale.toString().toLowerCase().equals(myLocale.toString())){
            return true;
        }
        return false;
    }

    /**
     * Skipped during a locale restart. A stored invalid flag grays the UI at once, before the
     * network-bound check finishes; the check itself runs on a new thread with the stored
     * expiration time in milliseconds and the download id, and ExpirationCheckerMain updates the
     * flag and UI from there.
     */
    public void validateExpirationDate(){

        if(isAppRestarting()){
            return;
        }

        if(!PanicService.generalSettingsModel.isAppValidate()){
            disableAppUI(true);
        }

        Thread thread = new Thread(new ExpirationCheckerMain(
                new Date(PanicService.generalSettingsModel.getLongServiceExpiration()),
                PanicService.generalSettingsModel.getDownloadId()));
        thread.start();
    }

    /**
     * Created with the activity on the main thread, so both runnables below run on the main thread
     * and may touch views.
     */
    Handler timerHandler = new Handler();

    /**
     * Every 500 ms while On My Way is active this syncs the button and its menu item with the
     * rendezvous model and refreshes the progress circle. When the model turns inactive one last
     * run unchecks the button, re-enables the menu item and stops rescheduling; for example two
     * seconds of activity give about four runs plus that final one.
     */
    Runnable omwProgressTimer = new Runnable() {
        @Override
        public void run() {
            if (fragment.btnOnMyWay.isChecked() != PanicService.rendezVousSettingsModel.isOmwActive()) {
                fragment.btnOnMyWay.setChecked(PanicService.rendezVousSettingsModel.isOmwActive());
                mnuOnMyWay.setEnabled(!PanicService.rendezVousSettingsModel.isOmwActive());
                fragment.SetOmwButtonBackground();
            }
            fragment.SetOMWCircleProgressP();

            if (!PanicService.rendezVousSettingsModel.isOmwActive()) {
                return;
            }
            timerHandler.postDelayed(this, 500);
        }
    };

    /**
     * Hides the bar and drops any other pending copy, since both the status observer and onResume
     * may have posted it.
     */
    Runnable hideTimer = new Runnable() {
        @Override
        public void run() {
            fragment.progressBar.setVisibility(View.INVISIBLE);
            timerHandler.removeCallbacks(this);
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();

        // BIND_AUTO_CREATE creates PanicService if it is not running; the result arrives in
        // panicServiceConnection.onServiceConnected.
        Intent serviceIntent = new Intent(this, PanicService.class);
        // The binding is made on the application context; onDestroy ends it.
        getApplicationContext().bindService(serviceIntent, panicServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        // Setting mainContext to the application context keeps PanicService from pointing at this
        // destroyed activity.
        PanicService.mainContext = getApplicationContext();
        // Clearing the helper means nothing here tests Play services again for this instance.
        fusedLocationHelper = null;
        // The binding that onStart made on the application context ends with this activity.
        getApplicationContext().unbindService(panicServiceConnection);
        super.onDestroy();
    }

    /**
     * Hands the connection object to the next instance across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        super.onRetainCustomNonConfigurationInstance();
        return panicServiceConnection;
    }

    /**
     * Connects the bound PanicService to this activity: it stores the binder, registers the
     * settings observers and then applies the service state to the home screen through
     * LoadSettings.
     */
    public ServiceConnection panicServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Fills in mainContext only when onDestroy of an earlier instance or nothing at all
            // has set it; an existing activity context is left alone.
            if (PanicService.mainContext == null) {
                PanicService.mainContext = MainActivity.this;
            }
            PanicServiceBinder myBinder = (PanicServiceBinder) service;
            if (myBinder != null) {
                binder = myBinder;
                createObserverOnSettings();
                // An initialized value of 0 means the service has not started its setup, so DoWork
                // starts it here; any other value, including values other than 2, goes straight to
                // LoadSettings.
                if (PanicService.initialized == 0) {
                    binder.GetPanicService().DoWork();

                    // A thread waits until PanicService.initialized reaches 2, checking every
                    // 100 ms, and then hands LoadSettings to the main thread, which stays free
                    // meanwhile. LoadSettings therefore only ever sees a service that has
                    // finished the work started by DoWork.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (PanicService.initialized != 2) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    continue;
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadSettings();
                                }
                            });
                        }
                    }).start();
                } else {
                    LoadSettings();
                }
            }
        }

        // A lost connection leaves binder holding the last service reference.
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Calls the monitoring station number stored in general settings. With no number, or without
     * CALL_PHONE at the moment of the check, an information dialog with a dismiss-only OK is
     * shown; otherwise ACTION_CALL dials the tel: URI directly.
     */
    public void btnCall_Click() {

        AskForPermission(PermissionType.CALL);
        try {
            if (PanicService.generalSettingsModel.getCentralPhone().equals("")
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.callmonitoringstation)
                        .setMessage(R.string.call_station_no_phone)
                        .setIcon(R.drawable.ic_call_white_24dp)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
            } else {
                Uri number = Uri.parse("tel:" + PanicService.generalSettingsModel.getCentralPhone());
                Intent callIntent = new Intent(Intent.ACTION_CALL, number);
                startActivity(callIntent);
            }
        } catch (Exception ex) {
        }
    }

    public void btnPanic_Click(View vw) {
        // The toggle flipped itself; only a status change from PanicClick may flip it.
        fragment.btnPanic.setChecked(PanicService.statusModel.isActive());

        // Every feature button first requires the validated flag; when it is false the expiration
        // check runs again and the click does nothing else.
        if(!PanicService.generalSettingsModel.isAppValidate()){
            validateExpirationDate();
            return;
        }
        // Panic needs both location permissions, and SEND_SMS only when PanicService.SMS_ENABLED
        // is true; PanicClick runs only if they are already granted at this moment.
        AskForPermission(PermissionType.PANIC);
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED || !PanicService.SMS_ENABLED)) {

            binder.GetPanicService().PanicClick();
        }
    }

    /**
     * Routes through the same handler as a drawer tap, so the debounce, validation and
     * feature-access checks apply to the friend button too.
     */
    public void menu_btnFriend_Click() {
        onNavigationItemSelected(mnuFriends);
    }

    public void btnOnMyWay_Click(View vw) {

        if(!PanicService.generalSettingsModel.isAppValidate()){
            validateExpirationDate();
            return;
        }

        // A disabled On My Way feature shows the no-access dialog before any permission is asked.
        if(!PanicService.rendezVousSettingsModel.isOmwEnabled()){
            showNoAccessFeatureDialog();
            return;
        }
        AskForPermission(PermissionType.ONMYWAYSETTINGS);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {


            // An active rendezvous leads to a confirmation before OnMyWayCancelClick. The warning
            // gains the countermandwarning line when the status model does not report proximity IN
            // and a nonzero destination latitude is stored.
            if (PanicService.rendezVousSettingsModel.isOmwActive()) {
                PanicService.instance.registerLocationCallBack(new LocationCallback());
                String warningMessage = getString(R.string.countermandproceed);
                if (!PanicService.statusModel.getInProximity().equals(StatusModel.ProximityType.IN) && PanicService.rendezVousSettingsModel.getOmwLatitude() != 0) {
                    warningMessage = warningMessage + "\n" + getString(R.string.countermandwarning);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(warningMessage)
                        .setTitle(getString(R.string.countermand))
                        .setPositiveButton(getString(android.R.string.yes),  new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                binder.GetPanicService().OnMyWayCancelClick();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
            } else {


                // Inactive rendezvous: its calendar time is compared with now plus five minutes.
                // At 14:00 a time of 14:04 counts as expired and offers the settings screen, while
                // 14:06 offers activation through OnMyWayActivateClick or the settings screen.
                Calendar now = Calendar.getInstance();
                now.add(Calendar.MINUTE, 5);

                if (PanicService.rendezVousSettingsModel.getOmwCalendar().before(now)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.omwexpired))
                            .setTitle(getString(R.string.changesettings))
                            .setPositiveButton(getString(R.string.changesettings), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Submenu item 3 is the same item as mnuOnMyWay, so this
                                    // reopens On My Way settings with all the checks of that
                                    // drawer case.
                                    onNavigationItemSelected(navigationView.getMenu().getItem(0).getSubMenu().getItem(3));
                                }
                            })
                            .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.create().show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.omwvalid))
                            .setTitle(getString(R.string.omw))
                            .setPositiveButton(getString(R.string.activate), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    binder.GetPanicService().OnMyWayActivateClick();
                                }
                            })
                            .setNegativeButton(getString(R.string.changesettings), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onNavigationItemSelected(navigationView.getMenu().getItem(0).getSubMenu().getItem(3));
                                }
                            });
                    builder.create().show();
                }
            }
        }
    }

    /**
     * Starts the 500 ms polling chain; the chain ends on its own once On My Way is no longer
     * active.
     */
    public void startOmwProgressTimer() {
        timerHandler.postDelayed(omwProgressTimer, 500);
    }

    /**
     * Uses the same validation and permission rules as the panic button; the panic button is
     * disabled while StartTestTimer is called and enabled again right after.
     */
    public void btnTest_Click(View vw) {
        if(!PanicService.generalSettingsModel.isAppValidate()){
            validateExpirationDate();
            return;
        }
        AskForPermission(PermissionType.PANIC);
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED || !PanicService.SMS_ENABLED)) {
            fragment.btnPanic.setEnabled(false);
            binder.GetPanicService().StartTestTimer();
            fragment.btnPanic.setEnabled(true);
        }
    }
    
    /**
     * Uses the panic permission rule (both locations, plus SMS when enabled) but has no validation
     * check of its own.
     */
    public void groupFab_Click(View view) {
        AskForPermission(PermissionType.FRIENDMESSAGE);
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED || !PanicService.SMS_ENABLED)) {
            fragment.groupFabClick();
        }
    }

    /**
     * Sends the configured custom alarm type after four gates: validated app, a non-empty custom
     * type, both location permissions, and an enabled location provider. Failures in the first two
     * are caught and printed so the click ends quietly.
     */
    public void btnCustom_click(View vw) {

        if(!PanicService.generalSettingsModel.isAppValidate()){
            try {
                validateExpirationDate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if(PanicService.panicSettingsViewModel.isCustomTypeEmpty()){
            try {
                showNoAccessFeatureDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }


        AskForPermission(PermissionType.CUSTOMALARM);
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            try {
                // getBestProvider with no accuracy or power requirement and enabledOnly true
                // returns the best enabled provider; null or "passive" means no active location
                // source, so the user is asked to turn location on and nothing is sent.
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Criteria locationCriteria = new Criteria();
                locationCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
                locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
                String providerName = null;
                if (locationManager != null) {
                    providerName = locationManager.getBestProvider(locationCriteria, true);
                }

                if (providerName == null || providerName.equals("passive")) {
                    new android.app.AlertDialog.Builder(MainActivity.this).setTitle(R.string.position_disable).setMessage(R.string.request_location)
                            .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // The confirmation dialog uses the custom type's own name and icon; cancel just closes
            // it.
            AlarmCustomType alarmCustomType = PanicService.generalSettingsModel.getAlarmCustomType();
            android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(MainActivity.this);
            adb.setTitle(alarmCustomType.getName(MainActivity.this));
            adb.setMessage(R.string.send_custom);
            adb.setIcon(alarmCustomType.getIconId());
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // The alarm button stays disabled and gray until the service runs the
                        // Runnable given to StartCustomAlarmTypeTimer; runOnUiThread lets that
                        // Runnable be called from any thread while the view changes happen on the
                        // main thread.
                        fragment.alarmTypeButton.setEnabled(false);
                        fragment.setAlarmTypeButtonGray(true, getApplicationContext());
                        binder.GetPanicService().StartCustomAlarmTypeTimer(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fragment.alarmTypeButton.setEnabled(true);
                                            fragment.setAlarmTypeButtonGray(false, getApplicationContext());
                                        }
                                    });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            adb.setNegativeButton(android.R.string.cancel, null);
            adb.show();
        }
    }


    /**
     * Applies the service's current state to the home buttons once the binder exists: both buttons
     * are enabled and the panic toggle follows the status model.
     */
    public void LoadSettings() {

        if (binder == null) {
            return;
        }

        try {
            fragment.btnPanic.setEnabled(true);
            fragment.btnOnMyWay.setEnabled(true);
            if (PanicService.statusModel.isActive()) {
                fragment.btnPanic.setChecked(true);
            } else {
                fragment.btnPanic.setChecked(false);
            }

            // With a rendezvous already active, the On My Way button is checked, its menu item
            // disabled and follow-me restarted on the service with false.
            if (PanicService.rendezVousSettingsModel.isOmwActive()) {
                fragment.btnOnMyWay.setChecked(true);
                mnuOnMyWay.setEnabled(false);
                PanicService.instance.OnMyWayFollowMeStart(false);
                fragment.SetOmwButtonBackground();
            }

            // setLocale comes last because it may recreate the activity, after which nothing else
            // here should run on this instance.
            setLocale();

        } catch (Exception ex) {
        }
    }


    /**
     * Applies the language from general settings when the configuration differs, using the same
     * comparison as isAppRestarting, then sets the JVM default locale and updates the resources.
     */
    public void setLocale(){
        Locale myLocale = new Locale(PanicService.generalSettingsModel.getLanguage());
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        if (!conf.locale.toString().toLowerCase().equals(myLocale.toString())){
            conf.locale = myLocale;
            Locale.setDefault(myLocale);
            res.updateConfiguration(conf, dm);
            // All fragments are removed before recreate so the new instance does not restore them
            // next to the MainFragment its onCreate adds.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
            recreate();
        }



    }

    /**
     * Locks the screen only when this app's device admin is active; otherwise it does nothing.
     */
    public void LockPhone() {
        ComponentName deviceAdmin = new ComponentName(MainActivity.this, MyAdmin.class);

        boolean active = deviceManager.isAdminActive(deviceAdmin);
        if (active) {
            deviceManager.lockNow();
        }
    }

    /**
     * Refreshes which features look disabled; skipped during a locale restart. The friends item
     * and group button gray out without access and turn normal only when the app is also
     * validated, leaving the expired state to disableAppUI; the On My Way item grays without a
     * download id, and the custom alarm button follows the custom type in the same way as friends.
     */
    public void putDisableLookNoAccessFeature(){

        if(isAppRestarting()){
            return;
        }

        newFeatureDisable = PanicService.emailSettingsViewModel.noAccessToFeature();
        if (newFeatureDisable) {
            setMenuItemGray(mnuFriends,true);
            fragment.setGroupFabGray(true, getApplicationContext());
        } else if(PanicService.generalSettingsModel.isAppValidate()){
            setMenuItemGray(mnuFriends,false);
            fragment.setGroupFabGray(false, getApplicationContext());
        }
        if(PanicService.generalSettingsModel.getDownloadId().isEmpty()){
            setMenuItemGray(mnuOnMyWay,true);
        } else {
            setMenuItemGray(mnuOnMyWay,false);
        }
        if(PanicService.panicSettingsViewModel.isCustomTypeEmpty()){
            fragment.setAlarmTypeButtonGray(true, getApplicationContext());
        } else if(PanicService.generalSettingsModel.isAppValidate()){
            fragment.setAlarmTypeButtonGray(false, getApplicationContext());
        }
    }

    /**
     * Recolors both title and icon: the title gets a span over its whole length, gray to disable
     * or black to enable, and the icon is mutated first so the color filter does not change other
     * users of the same drawable. The item must have an icon.
     */
    public void setMenuItemGray(MenuItem item, boolean disable){
        if (disable) {
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, spanString.length(), 0);
            item.setTitle(spanString);

            Drawable drawableMenu = item.getIcon();
            drawableMenu.mutate();
            drawableMenu.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            item.setIcon(drawableMenu);
        } else {
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
            item.setTitle(spanString);

            Drawable drawableMenu = item.getIcon();
            drawableMenu.mutate();
            drawableMenu.setColorFilter(null);
            item.setIcon(drawableMenu);
        }
    }

    /**
     * Shared by every feature gate that lacks access; its OK button only closes the dialog.
     */
    public void showNoAccessFeatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.baseline_warning_black_24)
                .setMessage(getString(R.string.noAccessFeatureMessage))
                .setTitle(getString(R.string.noAccessFeatureTitle))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }

    /**
     * One SinglePermissionListener and one MultiplePermissionListener instance are shared by all
     * listeners. Each composite forwards Dexter's result to that handler and to a snackbar on the
     * content root whose button opens the app settings when a permission is denied.
     */
    private void createPermissionListeners() {
        ViewGroup contentRoot = findViewById(android.R.id.content);
        SinglePermissionListener singleListener = new SinglePermissionListener(this);
        MultiplePermissionListener multipleListener = new MultiplePermissionListener(this);
        allPermissionsListener =
                new CompositeMultiplePermissionsListener(
                        multipleListener,
                        SnackbarOnAnyDeniedMultiplePermissionsListener.Builder
                                .with(contentRoot, getString(R.string.allpermissiondetail) + getString(R.string.appname))
                                .withOpenSettingsButton(R.string.permissionchange)
                                .build());
        readStoragePermissionListener =
                new CompositePermissionListener(
                        singleListener,
                        SnackbarOnDeniedPermissionListener.Builder
                                .with(contentRoot, R.string.readpermission)
                                .withOpenSettingsButton(R.string.permissionchange)
                                .withCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onShown(Snackbar snackbar) {
                                        super.onShown(snackbar);
                                    }

                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                    }
                                })
                                .build());
        writeStoragePermissionListener =
                new CompositePermissionListener(
                        singleListener,
                        SnackbarOnDeniedPermissionListener.Builder
                                .with(contentRoot, R.string.writepermission)
                                .withOpenSettingsButton(R.string.permissionchange)
                                .withCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onShown(Snackbar snackbar) {
                                        super.onShown(snackbar);
                                    }

                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                    }
                                })
                                .build());
        accessLocationPermissionListener =
                new CompositePermissionListener(
                        singleListener,
                        SnackbarOnDeniedPermissionListener.Builder
                                .with(contentRoot, R.string.locationpermission)
                                .withOpenSettingsButton(R.string.permissionchange)
                                .withCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onShown(Snackbar snackbar) {
                                        super.onShown(snackbar);
                                    }

                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                    }
                                })
                                .build());
        callPhonePermissionListener =
                new CompositePermissionListener(
                        singleListener,
                        SnackbarOnDeniedPermissionListener.Builder
                                .with(contentRoot, R.string.callpermission)
                                .withOpenSettingsButton(R.string.permissionchange)
                                .withCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onShown(Snackbar snackbar) {
                                        super.onShown(snackbar);
                                    }

                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                    }
                                })
                                .build());
        readPhoneStatePermissionListener =
                new CompositePermissionListener(
                        singleListener,
                        SnackbarOnDeniedPermissionListener.Builder
                                .with(contentRoot, R.string.phonestatepermission)
                                .withOpenSettingsButton(R.string.permissionchange)
                                .withCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onShown(Snackbar snackbar) {
                                        super.onShown(snackbar);
                                    }

                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                    }
                                })
                                .build());
        sendSMSPermissionListener =
                new CompositePermissionListener(
                        singleListener,
                        SnackbarOnDeniedPermissionListener.Builder
                                .with(contentRoot, R.string.smspermission)
                                .withOpenSettingsButton(R.string.permissionchange)
                                .withCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onShown(Snackbar snackbar) {
                                        super.onShown(snackbar);
                                    }

                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                    }
                                })
                                .build());
        errorListener = new PermissionErrorListener();
    }

    /**
     * Each value selects a permission set in AskForPermission; DOWNLOAD shares the set of
     * PANICSETTINGS.
     */
    public enum PermissionType {
        ALL, CALL, PANIC, DOWNLOAD, PANICSETTINGS, ONMYWAYSETTINGS, CUSTOMALARM, FRIENDMESSAGE
    }

    /**
     * Collects only the permissions not yet granted for the given type. The single listener kept
     * is the one from the last missing permission. During a locale restart nothing is requested.
     * For PANIC with SMS enabled and fine location plus SEND_SMS missing, two names are collected
     * and the combined listener is used; with only coarse location missing, the location listener
     * handles the one request; with none missing nothing happens.
     */
    private void AskForPermission(PermissionType type) {
        List<String> permissions = new ArrayList<String>();
        PermissionListener listener = null;

        switch (type) {
            case CALL:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.CALL_PHONE);
                    listener = callPhonePermissionListener;
                }
                break;
            case PANIC:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    listener = accessLocationPermissionListener;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    listener = accessLocationPermissionListener;
                }
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) && PanicService.SMS_ENABLED) {
                    permissions.add(Manifest.permission.SEND_SMS);
                    listener = sendSMSPermissionListener;
                }
                break;
            case DOWNLOAD:
            case PANICSETTINGS:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_PHONE_STATE);
                    listener = readPhoneStatePermissionListener;
                }
                break;
            case ONMYWAYSETTINGS:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    listener = accessLocationPermissionListener;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    listener = accessLocationPermissionListener;
                }
                break;
            case CUSTOMALARM:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    listener = accessLocationPermissionListener;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    listener = accessLocationPermissionListener;
                }
                break;
            case FRIENDMESSAGE:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    listener = accessLocationPermissionListener;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    listener = accessLocationPermissionListener;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED && PanicService.SMS_ENABLED) {
                    permissions.add(Manifest.permission.SEND_SMS);
                    listener = sendSMSPermissionListener;
                }
                break;
            case ALL:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    listener = accessLocationPermissionListener;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    listener = accessLocationPermissionListener;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.CALL_PHONE);
                    listener = callPhonePermissionListener;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_PHONE_STATE);
                    listener = readPhoneStatePermissionListener;
                }
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) && PanicService.SMS_ENABLED) {
                    permissions.add(Manifest.permission.SEND_SMS);
                    listener = sendSMSPermissionListener;
                }
                break;
        }

        Locale myLocale = new Locale(PanicService.generalSettingsModel.getLanguage());
        Configuration conf = getResources().getConfiguration();
        if (!conf.locale.toString().toLowerCase().equals(myLocale.toString())){
            return;
        }

        if (permissions.size() == 1) {
            Dexter.withActivity(this).withPermission(permissions.get(0)).withListener(listener).withErrorListener(errorListener).check();
        } else if (permissions.size() > 1) {
            Dexter.withActivity(this).withPermissions(permissions).withListener(allPermissionsListener).withErrorListener(errorListener).check();
        }
    }

    /**
     * Picks the explanation by permission name; an unlisted name leaves the message empty. OK
     * continues and cancel stops the request, and the dismiss listener calls
     * cancelPermissionRequest whenever the dialog closes, including after either button.
     */
    public void showPermissionRationale(PermissionRequest permission, final PermissionToken token) {
        String permissionText = "";
        switch (permission.getName()) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                permissionText = getString(R.string.locationpermission);
                break;
            case Manifest.permission.CALL_PHONE:
                permissionText = getString(R.string.callpermission);
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                permissionText = getString(R.string.readpermission);
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                permissionText = getString(R.string.writepermission);
                break;
            case Manifest.permission.READ_PHONE_STATE:
                permissionText = getString(R.string.phonestatepermission);
                break;
            case Manifest.permission.SEND_SMS:
                permissionText = getString(R.string.smspermission);
                break;
        }

        new AlertDialog.Builder(this).setTitle(R.string.permissionneeded)
                .setMessage(permissionText)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        token.cancelPermissionRequest();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        token.continuePermissionRequest();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        token.cancelPermissionRequest();
                    }
                }).show();
    }

    /**
     * The multi-permission version shows one general explanation with the app name appended, with
     * the same continue, cancel and dismiss handling.
     */
    public void showPermissionRationale(final PermissionToken token) {
        new AlertDialog.Builder(this).setTitle(R.string.allpermission)
                .setMessage(getString(R.string.allpermissiondetail) + getString(R.string.appname))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        token.cancelPermissionRequest();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        token.continuePermissionRequest();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        token.cancelPermissionRequest();
                    }
                }).show();
    }

    /**
     * Runs on the main thread because ExpirationCheckerMain calls it from its own thread.
     * Disabling grays the On My Way, panic and friends items and the group button; enabling
     * restores the two items and restores friends and the group button only when newFeatureDisable
     * is false. The custom alarm button is left to putDisableLookNoAccessFeature.
     */
    public void disableAppUI(final boolean disable){
        runOnUiThread(new Runnable() {
            public void run() {
                if(disable){
                    setMenuItemGray(mnuOnMyWay, true);
                    setMenuItemGray(mnuPanic, true);
                    setMenuItemGray(mnuFriends, true);
                    fragment.setGroupFabGray(true, getApplicationContext());
                }else{
                    setMenuItemGray(mnuOnMyWay, false);
                    setMenuItemGray(mnuPanic, false);
                    if (!newFeatureDisable) {
                        setMenuItemGray(mnuFriends, false);
                        fragment.setGroupFabGray(false, getApplicationContext());
                    }
                }
            }
        });
    }

    /**
     * Builds the message from parts on the main thread. ERROR_EXPIRE_TOMORROW gives part1, a
     * space, the tomorrow text, a space, part3 and then part4 with no space; EXPIRED gives part1,
     * a space, the expired text and part4.
     */
    public void showExpiredProvisioningDialog(final ExpirationManager.ExpirationState expirationState){

        runOnUiThread(new Runnable() {
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIcon(R.drawable.baseline_warning_black_24)
                        .setTitle(R.string.expiration_title);
                String message = getString(R.string.expiration_message_part1);
                if(expirationState.equals(ExpirationManager.ExpirationState.EXPIRED) || expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRED)){
                    message += " " + getString(R.string.expiration_message_part2_expired);
                }
                if(expirationState.equals(ExpirationManager.ExpirationState.EXPIRE_TOMORROW) || expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRE_TOMORROW)){
                    message += " " + getString(R.string.expiration_message_part2_expire_tomorrow);
                }
                if(expirationState.equals(ExpirationManager.ExpirationState.EXPIRE_IN_THREE) || expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRE_IN_THREE)){
                    message += " " + getString(R.string.expiration_message_part2_expire_in_three);
                }
                if(expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRED) || expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRE_TOMORROW) || expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRE_IN_THREE)){
                    message += " " + getString(R.string.expiration_message_part3);
                }
                message += getString(R.string.expiration_message_part4);
                builder.setMessage(message)
                        .setPositiveButton(R.string.ok, null).show();
            }
        });
    }


    /**
     * Inner class so its run method can reach disableAppUI and showExpiredProvisioningDialog of
     * the activity that started it on the thread from validateExpirationDate.
     */
    public class ExpirationCheckerMain extends ExpirationChecker {

        public ExpirationCheckerMain(Date expirationDate, String downloadId) {
            super(expirationDate, downloadId);
        }

        @Override
        public void run(){
            ExpirationManager expirationManager = getExpirationManager();
            // Without an ExpirationManager the stored flag and UI stay as they were.
            if(expirationManager == null){
                return;
            }
            ExpirationManager.ExpirationState state = expirationManager.getExpirationState();
            // Only the two expired states clear the validated flag; every other state sets it, and
            // in both cases the model is saved and the UI updated to match.
            if(state.equals(ExpirationManager.ExpirationState.EXPIRED) || state.equals(ExpirationManager.ExpirationState.ERROR_EXPIRED)){
                PanicService.generalSettingsModel.setAppValidate(false);
                PanicService.generalSettingsViewModel.addSettings(PanicService.generalSettingsModel);
                disableAppUI(true);
            } else {
                PanicService.generalSettingsModel.setAppValidate(true);
                PanicService.generalSettingsViewModel.addSettings(PanicService.generalSettingsModel);
                disableAppUI(false);
            }

            // Every state except NOT_EXPIRED shows the dialog, so the expire-tomorrow and
            // expire-in-three warnings appear while the app stays validated.
            if(!state.equals(ExpirationManager.ExpirationState.NOT_EXPIRED)) {
                showExpiredProvisioningDialog(state);
            }
        }
    }
}
