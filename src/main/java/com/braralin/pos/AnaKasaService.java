/*
 * Runs the branch server in the foreground. Each start command shows an ongoing notification. On
 * the first start only, and only when AnaKasaSupport reports the feature enabled, onStartCommand
 * creates the home directory, holds CPU and Wi-Fi locks, records network state there, copies the
 * start script from assets, exports environment variables and launches NodeRunner on its own
 * thread. The started flag is shared by onStartCommand and onDestroy: it prevents a second launch
 * and decides whether destroying the service also ends the process.
 */
package com.braralin.pos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import unnamed.AnaKasaSupport;
import unnamed.ForegroundStarter;
import unnamed.IoUtils;
import unnamed.NetworkStateWriter;
import unnamed.NetworkWatcher;
import unnamed.NodeRunner;
import unnamed.NotificationApi;

/**
 * Şubenin sunucusunu (Node) bu cihazda ön plan servisi olarak çalıştırır.
 */
public final class AnaKasaService extends Service {

    public static final int NOTIFICATION_ID = 3000;

    public static final int STATUS_IDLE = 0;

    public boolean started;

    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    public NetworkWatcher networkCallback;

    public final IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Writes a JSON object with state "failed", the reason and the current epoch milliseconds.
     * Double quotes become single quotes so the reason cannot close the message string early: a
     * reason of say "hi" is stored as say 'hi'. Any write error is swallowed, so this never throws
     * to its caller.
     */
    public static void writeFailureStatus(File home, String reason) {
        String safe = reason.replace("\"", "'");

        String body = "{\"state\":\"failed\",\"message\":\"" + safe + "\",\"at\":" + System.currentTimeMillis() + "}";
        try { IoUtils.writeText(new File(home, "durum.json"), body); } catch (Exception e) { }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notifications =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && NotificationApi.findChannel(notifications) == null) {
            NotificationApi.prepareChannel();
            notifications.createNotificationChannel(NotificationApi.createChannel());
        }

        Notification.Builder notification =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? NotificationApi.newBuilder(this)
                        : new Notification.Builder(this);

        Intent launcher = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        notification
                .setContentTitle("Braralin ana kasa")
                .setContentText("Şubenin sunucusu bu cihazda çalışıyor")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(
                        this,
                        0,
                        launcher,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Notification builtNotification = notification.build();

        // Foreground is entered before the enabled check, so startForeground is called promptly
        // even on the path that stops right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundStarter.start(
                    this,
                    builtNotification);
        } else {
            startForeground(
                    NOTIFICATION_ID,
                    builtNotification);
        }

        // A disabled feature stops the service, and START_NOT_STICKY keeps the system from
        // recreating it.
        if (!AnaKasaSupport.isEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Repeated start commands end here, so locks, the network callback and the server thread
        // are set up at most once per service instance.
        if (started) return START_STICKY;
        started = true;

        File home = AnaKasaSupport.homeDir(this);
        home.mkdirs();

        // İşlemci ve Wi-Fi uykuya dalmasın
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "braralin:ana-kasa");
        wakeLock.acquire();

        WifiManager wifi =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Low-latency mode exists only from Android 10, so older versions use high-performance
        // mode.
        wifiLock = wifi.createWifiLock(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "braralin:ana-kasa");
        wifiLock.acquire();

        ConnectivityManager connectivity =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // The active network's link properties are written once up front, and the NetworkWatcher
        // registered next gets the same writer for later default-network changes.
        NetworkStateWriter networkState = new NetworkStateWriter(home);
        networkState.update(connectivity.getLinkProperties(connectivity.getActiveNetwork()));
        networkCallback = new NetworkWatcher(networkState);
        connectivity.registerDefaultNetworkCallback(networkCallback);

        if (!(Boolean) AnaKasaNode.engine.get()) {
            writeFailureStatus(home,
                    "Bu cihazda ana kasa programı yok (işlemci desteklenmiyor ya da uygulama eski)");
            return START_STICKY;
        }

        // The script is copied out of the assets on each first start, overwriting any earlier
        // copy. An IOException is rethrown unchecked and ends onStartCommand.
        File script = new File(home, "baslat.js");
        try (InputStream asset = getAssets().open("flutter_assets/assets/ana-kasa/baslat.js");
             FileOutputStream out = new FileOutputStream(script)) {
            IoUtils.copy(asset, out);
        } catch (IOException e) {
            throw rethrow(e);
        }

        // The variables are set with overwrite on before the thread starts, so they are already in
        // the process environment when NodeRunner runs. TZ takes the device's default time zone
        // ID.
        try {
            Os.setenv("BRARALIN_HOME", home.getPath(), true);

            Os.setenv("HAVADISYON_HOME", home.getPath(), true);

            Os.setenv("ANA_KASA_LOG", new File(home, "sunucu.log").getPath(), true);
            Os.setenv("TZ", TimeZone.getDefault().getID(), true);
        } catch (ErrnoException e) {
            throw rethrow(e);
        }

        // The server runs on a dedicated thread with a 16 MiB stack (16 * 1024 * 1024 = 16,777,216
        // bytes).
        new Thread(
                null /* group */ ,
                new NodeRunner(script, home, this),
                "ana-kasa-node",
                16 * 1024 * 1024 /* stack size, bytes */
        ).start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each step checks for null or isHeld, which also covers the paths that returned before
        // the callback or the locks were created.
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback(networkCallback);
        }

        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();

        super.onDestroy();

        // Sunucu başlatıldıysa süreç de sonlandırılır.
        if (started) android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Denetlenen bir istisnayı bildirmeden yeniden fırlatır. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, and T is inferred as RuntimeException at each call
        // site. A checked IOException or ErrnoException therefore escapes without being declared.
        // The return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
