package com.braralin.pos;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ActivityTask;
import unnamed.AnaKasaSupport;
import unnamed.BaseActivity;
import unnamed.CollectionUtils;
import unnamed.LangUtils;
import unnamed.LazyValue;
import unnamed.MainActivityProvider;
import unnamed.MapUtils;
import unnamed.ResultCallback;

public final class MainActivity extends BaseActivity {

    public static final int STATE_IDLE = 0;

    /** Ödeme uygulamasından dönüş bekleniyor mu. */
    public boolean awaitingPayment;
    public ResultCallback pendingCallback;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Judging by the casts below, index 0 yields the DevicePolicyManager, 1 the admin component
     * and 2 the home component.
     */
    public final LazyValue devicePolicyProvider = new LazyValue(new MainActivityProvider(this, 0));
    public final LazyValue adminComponentProvider = new LazyValue(new MainActivityProvider(this, 1));
    public final LazyValue homeComponentProvider = new LazyValue(new MainActivityProvider(this, 2));

    /**
     * Returns true as soon as any supported ABI is arm64-v8a or armeabi-v7a. A device listing only
     * x86_64 gets false, so onCreate does not start the service there.
     */
    public static boolean hasSupportedAbi() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("arm64-v8a".equals(abi) || "armeabi-v7a".equals(abi)) return true;
        }
        return false;
    }

    /**
     * Does nothing when the app is already exempt. Otherwise it opens the system request for this
     * package and swallows any exception from starting it.
     */
    public void requestBatteryOptimizationExemption() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) return;

        try {
            startActivity(new Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) { }
    }

    public ComponentName adminComponent() {
        return (ComponentName) this.adminComponentProvider.get();
    }

    public DevicePolicyManager devicePolicyManager() {
        return (DevicePolicyManager) this.devicePolicyProvider.get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (hasSupportedAbi() && AnaKasaSupport.isEnabled(this)) AnaKasaSupport.startService(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a pending payment schedules work: ActivityTask 4 runs on the main looper 1500 ms
        // after resume.
        if (!this.awaitingPayment) return;

        // Ödeme beklenirken dönüşte gecikmeli bir iş planlanır.
        this.mainHandler.postDelayed(new ActivityTask(4, this), 1500L);
    }

    /**
     * Ödeme uygulaması braralin://viva adresiyle döner; sorgu parametreleri
     * bekleyen çağrıya iletilir.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri data = intent.getData();
        if (data == null || !LangUtils.equal(data.getScheme(), "braralin") || !LangUtils.equal(data.getHost(), "viva")) {
            return;
        }

        Set<String> keys = data.getQueryParameterNames();


        Map<String, String> params = new LinkedHashMap<>(Math.max(16, MapUtils.capacityFor(keys.size())));

        for (String key : keys) {
            params.put(key, data.getQueryParameter(key));
        }

        // The callback is cleared before it is called, so a later return intent cannot reach it
        // again. With no pending callback the parameters are dropped.
        if (this.pendingCallback != null) {
            ResultCallback callBack = this.pendingCallback;
            this.pendingCallback = null;
            this.awaitingPayment = false;
            callBack.deliver(params);
        }
    }

    public boolean isLockTaskActive() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    public void enableKioskMode() {
        // Lock task packages, keyguard, status bar, restrictions and preferred activities are
        // changed only by the device owner. Otherwise only startLockTask below runs.
        if (devicePolicyManager().isDeviceOwnerApp(getPackageName())) {
            String[] ownPackage = {getPackageName()};

            // vivapayclient:// adresini açabilen ödeme uygulamaları da kilitli görevde çalışabilsin
            List<ResolveInfo> handlers = getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("vivapayclient://pay/v1")),
                    0);
            List<String> handlerPackages = new ArrayList<>(handlers.size());
            for (ResolveInfo resolveInfo : handlers) {
                handlerPackages.add(resolveInfo.activityInfo.packageName);
            }
            // The array holds this package first, then each payment handler package once, in
            // first-seen order. Handlers from a, a, b give [own package, a, b]. copyOf pads with
            // nulls that arraycopy then fills.
            String[] payPackages = CollectionUtils.toList(new LinkedHashSet<>(handlerPackages))
                    .toArray(new String[0]);
            String[] packages = Arrays.copyOf(ownPackage, 1 + payPackages.length);
            System.arraycopy(payPackages, 0, packages, 1, payPackages.length);
            devicePolicyManager().setLockTaskPackages(adminComponent(), packages);

            this.devicePolicyManager().setKeyguardDisabled(this.adminComponent(), true);
            this.devicePolicyManager().setStatusBarDisabled(this.adminComponent(), true);

            this.devicePolicyManager().addUserRestriction(
                    this.adminComponent(), UserManager.DISALLOW_SAFE_BOOT
            );

            this.devicePolicyManager().addUserRestriction(
                    this.adminComponent(), UserManager.DISALLOW_FACTORY_RESET
            );


            // Enabling the home component and making it the persistent preferred MAIN/HOME/DEFAULT
            // activity sends Home presses back to this app.
            this.getPackageManager().setComponentEnabledSetting(
                    (ComponentName) this.homeComponentProvider.get(),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

            IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addCategory(Intent.CATEGORY_DEFAULT);

            this.devicePolicyManager().addPersistentPreferredActivity(
                    this.adminComponent(), home, (ComponentName) this.homeComponentProvider.get()
            );
        }

        if (!this.isLockTaskActive()) this.startLockTask();
    }

    public void disableKioskMode() {

        // Lock task is left first. Then, for the device owner, the home preference, home
        // component, status bar, keyguard and both restrictions set in enableKioskMode are undone.
        if (this.isLockTaskActive()) this.stopLockTask();
        if (this.devicePolicyManager().isDeviceOwnerApp(this.getPackageName())) {


            this.devicePolicyManager().clearPackagePersistentPreferredActivities(
                    this.adminComponent(), this.getPackageName()
            );

            this.getPackageManager().setComponentEnabledSetting(
                    (ComponentName) this.homeComponentProvider.get(),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            this.devicePolicyManager().setStatusBarDisabled(this.adminComponent(), false);
            this.devicePolicyManager().setKeyguardDisabled(this.adminComponent(), false);

            this.devicePolicyManager().clearUserRestriction(
                    this.adminComponent(), UserManager.DISALLOW_SAFE_BOOT
            );
            this.devicePolicyManager().clearUserRestriction(
                    this.adminComponent(), UserManager.DISALLOW_FACTORY_RESET
            );

        }

    }

}
