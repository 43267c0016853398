/*
 * Handles two broadcasts. On the app's own UPDATE_STATUS action, an installer status of pending
 * user action opens the confirmation screen carried in EXTRA_INTENT. On MY_PACKAGE_REPLACED, the
 * app's launcher activity is started again.
 */
package com.braralin.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Güncelleme kullanıcı onayı beklerse onay ekranını açar; güncellemeden sonra
 * uygulamayı yeniden başlatır.
 */
public final class AppUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            switch (action) {
                case "com.braralin.pos.UPDATE_STATUS":
                    // A missing status reads as -1 and is ignored, like every status other than
                    // pending user action.
                    switch (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
                        case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not
                            // an activity.
                            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            break;
                        }
                    }
                    break;
                case Intent.ACTION_MY_PACKAGE_REPLACED: {
                    Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (open != null) context.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                }

            }
        }
    }
}
