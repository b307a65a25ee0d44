// Stand-in for the UI engine's host activity: the engine can't be had here, so this is a plain Activity.
package base;

import android.app.Activity;

public class BaseActivity extends Activity {
}
