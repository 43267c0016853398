/*
 * Gathers what the app and the ana kasa service share: the on/off setting read from the UI layer's
 * preferences, the fixed home folder under the app's private files, and starting the service.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.braralin.pos.AnaKasaService;

import java.io.File;

/** Ana kasa ayarı, ev klasörü ve servisin başlatılması. */
public final class AnaKasaSupport {
    /** The app's UI layer writes the setting through Flutter's shared_preferences: this file, this key. */
    public static final String PREFERENCES = "FlutterSharedPreferences";
    public static final String ENABLED_KEY = "flutter.ana_kasa_enabled";

    /** Whether this device is the branch's main till; off until the UI layer turns it on. */
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(ENABLED_KEY, false);
    }

    /** The server's home: its script, durum.json, the network state and the log. */
    public static File homeDir(Context context) {
        // Only the path is built here; nothing here creates the folder.
        return new File(context.getFilesDir(), "ana-kasa");
    }

    public static void startService(Context context) {
        Intent intent = new Intent(context, AnaKasaService.class);
        // From Android O on, the start goes through startForegroundService, and after that the
        // service has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
