package com.braralin.pos;

import android.app.admin.DeviceAdminReceiver;

/**
 * Kiosk modu için cihaz yöneticisi alıcısı.
 */
public final class KioskAdminReceiver extends DeviceAdminReceiver {
}
