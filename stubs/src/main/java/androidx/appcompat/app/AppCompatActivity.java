// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves:
// a plain Activity, which is all the parts use of it.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * This is a plain Activity, whereas AndroidX's version extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
