/*
 * Runs work that MainActivity posts to run later, chosen by which. Only code 4 acts, and any other
 * code does nothing. Code 4 reads and clears the awaitingPayment flag and the pendingCallback that
 * the activity's payment return also uses, so one payment gets at most one result.
 */
package unnamed;

import com.braralin.pos.MainActivity;

import java.util.Collections;

/** MainActivity'nin ana iş parçacığında sonradan çalışan işleri. */
public final class ActivityTask implements Runnable {
    private final int which;
    private final MainActivity activity;

    public ActivityTask(int which, MainActivity activity) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (which) {
            case 4:
                // The payment app was left without a result: if the return is still awaited, the wait
                // ends and the pending callback gets an empty result.
                if (!activity.awaitingPayment) return;
                activity.awaitingPayment = false;
                ResultCallback callback = activity.pendingCallback;
                // The field is cleared before delivery, so the same callback cannot be reached
                // again through the activity.
                activity.pendingCallback = null;
                if (callback != null) callback.deliver(Collections.emptyMap());
                break;
        }
    }
}
