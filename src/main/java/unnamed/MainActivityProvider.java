/*
 * Supplies one of MainActivity's lazily built objects, picked by which. Each get call asks the
 * system for a service or builds a new ComponentName, and the class keeps no state beyond the
 * activity and the index, so caching the result is up to the caller.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;

import com.braralin.pos.KioskAdminReceiver;
import com.braralin.pos.MainActivity;

import java.util.function.Supplier;

/** MainActivity'nin tembel değerleri: 0 DevicePolicyManager, 1 yönetici bileşeni, 2 kiosk ana ekranı. */
public final class MainActivityProvider implements Supplier<Object> {
    private final MainActivity activity;
    private final int which;

    public MainActivityProvider(MainActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public Object get() {
        switch (which) {
            case 0:
                return activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            case 1:
                // MainActivityTest passes this component as admin when it makes the app device
                // owner.
                return new ComponentName(activity, KioskAdminReceiver.class);
            case 2:
                // The activity-alias of MainActivity with the HOME category, disabled in the manifest.
                return new ComponentName(activity, "com.braralin.pos.HomeActivity");
            default:
                // An unknown which fails at the first get, not when the object is constructed.
                throw new IllegalArgumentException("which: " + which);
        }
    }
}
