/*
 * Drives AnaKasaService under Robolectric on a device where the Node library cannot load. The
 * tests cover the disabled path; the notification, the locks and the status file on the enabled
 * path; ag.json and its callback; and the cleanup on destroy.
 */
package com.braralin.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.*;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import unnamed.AnaKasaSupport;

/** The service on a device where the Node library can't be loaded. */
@RunWith(RobolectricTestRunner.class)
public class AnaKasaServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    private ServiceController<AnaKasaService> controller;

    /**
     * Calls onStartCommand directly because its int return value, sticky or not, is what the tests
     * check. Each call builds a new controller, so each call gets a fresh service.
     */
    private int start() {
        controller = Robolectric.buildService(AnaKasaService.class, new Intent(app, AnaKasaService.class)).create();
        return controller.get().onStartCommand(controller.getIntent(), 0, 1);
    }

    private String read(String name) throws Exception {
        // Reads a file in the service's home, and throws if that file was never written.
        return Files.readString(new File(AnaKasaSupport.homeDir(app), name).toPath());
    }

    private static LinkProperties link(String address) throws Exception {
        LinkProperties link = new LinkProperties();
        // The link uses a /24 prefix, but only the address itself ends up in ag.json.
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 24));
        return link;
    }

    @Test
    public void disabledServiceShowsNotificationThenStops() {
        // Even with the setting off, the service goes to the foreground before it stops, as a
        // service started through startForegroundService must call startForeground.
        assertEquals(Service.START_NOT_STICKY, start());

        assertEquals(AnaKasaService.NOTIFICATION_ID, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The disabled path never creates a wake lock, so the field stays null.
        assertNull(controller.get().wakeLock);
    }

    @Test
    public void enabledServiceWithoutEngineHoldsLocksAndRecordsFailure() throws Exception {
        MainActivityTest.setEnabled(app);
        assertEquals(Service.START_STICKY, start());
        AnaKasaService service = controller.get();

        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels().size());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Braralin ana kasa", shadowOf(notification).getContentTitle());
        // The ongoing flag keeps the user from swiping the notification away.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(service.wakeLock.isHeld() && service.wifiLock.isHeld());
        // The first 16 characters cover the brace, the quoted key, the colon, the empty brackets
        // and the comma, so the changing timestamp is left out of the check.
        assertEquals("{\"addresses\":[],", read("ag.json").substring(0, 16));
        // A missing Node library shows up as a failed state with a message, while the service
        // itself keeps running.
        assertTrue(read("durum.json").startsWith("{\"state\":\"failed\",\"message\":\"Bu cihazda ana kasa programı yok"));
    }

    @Test
    public void networkStateIsWrittenAtStartAndOnEachChange() throws Exception {
        MainActivityTest.setEnabled(app);
        Network network = connectivity.getActiveNetwork();
        // The active network's link is set before start, so the service's first write has to pick
        // it up at once without waiting for a callback.
        shadowOf(connectivity).setLinkProperties(network, link("192.0.2.10"));
        start();
        assertTrue(read("ag.json").startsWith("{\"addresses\":[\"192.0.2.10\"],\"at\":"));

        // Takes the callback the service registered and drives it by hand.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onLinkPropertiesChanged(network, link("192.0.2.20"));
        assertTrue(read("ag.json").startsWith("{\"addresses\":[\"192.0.2.20\"],"));
        callback.onLost(network);
        assertTrue(read("ag.json").startsWith("{\"addresses\":[],"));
    }

    @Test
    public void destroyReleasesEverythingAndEndsProcessOnlyIfStarted() {
        // The first start runs with the setting off, and its destroy must leave the process alive.
        start();
        controller.destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        MainActivityTest.setEnabled(app);
        start();
        AnaKasaService service = controller.get();
        // Destroying an enabled service ends the whole process, after it has unregistered the
        // callback and released both locks.
        controller.destroy();

        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertFalse(service.wakeLock.isHeld() || service.wifiLock.isHeld());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
