/*
 * Promotes a service to the foreground under the ana kasa notification id with the data-sync type,
 * using the three-argument startForeground that exists from Android Q on.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.braralin.pos.AnaKasaService;

/** Puts the ana kasa service in the foreground with the type that its manifest entry declares. */
public final class ForegroundStarter {
    public static void start(Service service, Notification notification) {
        service.startForeground(
                AnaKasaService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
