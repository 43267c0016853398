/*
 * Sends broadcasts to the app's own receivers under Robolectric and checks which activity each one
 * starts: the install confirmation for an update that waits on the user, nothing for other
 * statuses, and the launcher activity after an app update. It also checks that the kiosk admin
 * receiver parses as a device admin.
 */
package com.braralin.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.*;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent broadcast(Intent intent) {
        // setPackage keeps the broadcast to this app's receivers, and idling the main looper lets
        // them run before the next started activity is read.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static Intent updateStatus(int status) {
        // EXTRA_INTENT carries the confirmation intent that the receiver is expected to start.
        return new Intent("com.braralin.pos.UPDATE_STATUS").putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
    }

    @Test
    public void updateNeedingUserOpensConfirmationInNewTask() {
        Intent started = broadcast(updateStatus(PackageInstaller.STATUS_PENDING_USER_ACTION));

        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // A receiver has no activity task of its own, so starting an activity from it needs
        // NEW_TASK.
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void otherUpdateStatusesDoNothing() {
        assertNull(broadcast(updateStatus(PackageInstaller.STATUS_SUCCESS)));
        // A missing status also has to count as nothing to do.
        assertNull(broadcast(new Intent("com.braralin.pos.UPDATE_STATUS")));
    }

    @Test
    public void appUpdateOpensLauncherActivityAgain() {
        Intent started = broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertEquals(new ComponentName(app, MainActivity.class), started.getComponent());
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void kioskAdminReceiverIsADeviceAdmin() throws Exception {
        // get(0) throws if no receiver of this app answers the admin-enabled action.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0);

        // The system reads the policy file as it makes the app device admin or owner.
        assertEquals(new ComponentName(app, KioskAdminReceiver.class), new DeviceAdminInfo(app, receiver).getComponent());
        // Requiring BIND_DEVICE_ADMIN means only holders of that permission, the system, can bind
        // the receiver.
        assertEquals("android.permission.BIND_DEVICE_ADMIN", receiver.activityInfo.permission);
    }
}
