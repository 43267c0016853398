package unnamed;

import android.app.Activity;

/** Uygulamanın etkinliklerinin temel sınıfı. */
public abstract class BaseActivity extends Activity {
}
