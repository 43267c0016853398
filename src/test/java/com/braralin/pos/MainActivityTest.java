/*
 * Checks MainActivity under Robolectric: the screen-on flag and the service start at launch, the
 * payment return through a VIEW intent and its delayed fallback, kiosk mode with and without
 * device owner, and the battery-exemption request. The payment tests set pendingCallback and
 * awaitingPayment by hand, as the code that starts a payment would, and collect each delivered map
 * in results.
 */
package com.braralin.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.*;

import unnamed.AnaKasaSupport;

/**
 * Robolectric gives each test a fresh application, so the setting, the started services and the
 * package manager's state start empty.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Map<String, String>> results = new ArrayList<>();
    /**
     * The home alias, checked against the package manager's enabled state and the persistent home
     * activities.
     */
    private final ComponentName home = new ComponentName(app, "com.braralin.pos.HomeActivity");

    /** Writes the setting as the app's UI layer does. */
    static void setEnabled(Application app) {
        // commit writes synchronously, so the setting is in place before the next launch reads it.
        app.getSharedPreferences(AnaKasaSupport.PREFERENCES, 0).edit().putBoolean(AnaKasaSupport.ENABLED_KEY, true).commit();
    }

    private static ActivityController<MainActivity> launch() {
        // setup takes the activity through create, start, resume and visible in one call.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private ActivityController<MainActivity> awaitingPayment() {
        ActivityController<MainActivity> controller = launch();
        // The caller that starts a payment hands in the callback.
        controller.get().pendingCallback = results::add;
        // The flag is set after launch, so nothing that launch does sees a payment in progress.
        controller.get().awaitingPayment = true;
        return controller;
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void startKeepsScreenOnAndStartsServiceWhenEnabledOnArm() {
        setEnabled(app);
        MainActivity activity = launch().get();

        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(new ComponentName(app, AnaKasaService.class), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void startStartsNoServiceWhenDisabledOrWithoutArmAbi() {
        launch();
        assertNull(shadowOf(app).getNextStartedService());

        setEnabled(app);
        // With only x86 ABIs the launch must skip the service even though the setting is on. The
        // first test relies on the default ABI list including an Arm one.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "x86"});
        launch();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void paymentReturnDeliversFirstValuesInOrderOnce() {
        ActivityController<MainActivity> controller = awaitingPayment();
        // A pause followed by a resume is how the return from the payment app looks, and the
        // resume schedules the delayed fallback check.
        controller.pause().resume();

        // Repeated keys keep their first value: status=success stays and status=fail is dropped,
        // giving {status=success, txn=42} in query order.
        controller.newIntent(view("braralin://viva?status=success&txn=42&status=fail"));
        // This intent arrives after delivery, when nothing is awaited, so it is ignored.
        controller.newIntent(view("braralin://viva?status=late"));
        // The delayed check after the resume finds the payment no longer awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("[{status=success, txn=42}]", results.toString());
        assertFalse(controller.get().awaitingPayment);
    }

    @Test
    public void paymentReturnIgnoresOtherSchemesAndHosts() {
        ActivityController<MainActivity> controller = awaitingPayment();

        // The first intent has the right host but the wrong scheme. The second has the right
        // scheme but the wrong host. The third carries no data at all.
        controller.newIntent(view("https://viva?status=success"));
        controller.newIntent(view("braralin://other?status=success"));
        controller.newIntent(new Intent(Intent.ACTION_MAIN));

        assertTrue(results.isEmpty());
        // Intents that do not match leave the wait in place for the real return.
        assertTrue(controller.get().awaitingPayment);
    }

    @Test
    public void paymentAppLeftWithoutResultDeliversEmptyResultAfterDelay() {
        ActivityController<MainActivity> controller = awaitingPayment();
        controller.pause().resume();

        // 1400 ms after the resume nothing has arrived. 100 ms more, at 1500 ms, fires the
        // fallback, so its delay is above 1400 and at most 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The empty map stands for a payment that came back with no result.
        assertEquals("[{}]", results.toString());
        assertFalse(controller.get().awaitingPayment);
    }

    private void addPaymentApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".PayActivity";
        // Each call adds one more resolve entry for the payment URI, so the same package can be
        // listed twice.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view("vivapayclient://pay/v1"), info);
    }

    private List<ComponentName> persistentHomes() {
        List<ComponentName> homes = new ArrayList<>();
        List<IntentFilter> filters = new ArrayList<>();
        // Fills filters and homes with the persistent preferred activities of this package.
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, homes, app.getPackageName());
        // Every persistent preference has to be for the HOME category.
        assertTrue(filters.stream().allMatch(filter -> filter.hasCategory(Intent.CATEGORY_HOME)));
        return homes;
    }

    @Test
    public void kioskModeAsDeviceOwnerIsSetUpThenUndone() {
        MainActivity activity = launch().get();
        DevicePolicyManager dpm = activity.devicePolicyManager();
        ComponentName admin = activity.adminComponent();
        // Making the app device owner in the shadow opens the full kiosk path.
        shadowOf(dpm).setDeviceOwner(admin);
        addPaymentApp("com.viva.pay");
        addPaymentApp("com.other.pay");
        // A duplicate resolve entry, which the lock-task list must hold only once.
        addPaymentApp("com.viva.pay");
        PackageManager pm = app.getPackageManager();
        UserManager users = app.getSystemService(UserManager.class);

        activity.enableKioskMode();

        // The app's own package comes first, then the payment packages in resolve order with the
        // repeat dropped.
        assertArrayEquals(new String[] {"com.braralin.pos", "com.viva.pay", "com.other.pay"}, dpm.getLockTaskPackages(admin));
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT) && users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(home));
        // The alias becomes the persistent home, so the HOME intent goes to the app.
        assertEquals(List.of(home), persistentHomes());
        assertTrue(activity.isLockTaskActive());

        activity.disableKioskMode();

        assertFalse(activity.isLockTaskActive());
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT) || users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(home));
        assertTrue(persistentHomes().isEmpty());
    }

    @Test
    public void kioskModeWithoutDeviceOwnerOnlyLocksTask() {
        MainActivity activity = launch().get();

        // Without device owner, lock task still starts, but the alias stays at its default state.
        activity.enableKioskMode();

        assertTrue(shadowOf(activity).isLockTask());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(home));
        activity.disableKioskMode();
        assertFalse(shadowOf(activity).isLockTask());
    }

    @Test
    public void batteryExemptionOpensRequestScreenUnlessExemptAndDropsFailure() {
        MainActivity activity = launch().get();
        PowerManager power = app.getSystemService(PowerManager.class);

        activity.requestBatteryOptimizationExemption();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // With no exemption yet, the system's request screen is opened for this package.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals(Uri.parse("package:com.braralin.pos"), request.getData());

        shadowOf(power).setIgnoringBatteryOptimizations("com.braralin.pos", true);
        activity.requestBatteryOptimizationExemption();
        // Once the app is exempt, nothing is opened.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // No screen to open: the request is dropped.
        shadowOf(power).setIgnoringBatteryOptimizations("com.braralin.pos", false);
        // With activity checking on, starting an intent that no activity handles throws, so the
        // call has to absorb that failure and start nothing.
        shadowOf(app).checkActivities(true);
        activity.requestBatteryOptimizationExemption();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
