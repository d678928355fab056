/*
 * Finds the launcher activity by querying the package manager with a MAIN/LAUNCHER intent. It
 * builds that activity through Robolectric's full setup, passing the same intent. It then prints
 * the WebView's last loaded URL and whether three views are visible.
 */
package in.norvalix.umid;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric as Android would: the launcher activity that the manifest names,
 * then prints what the screen holds. Not a test: run it with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // get(0) takes the first match, so a manifest with no launcher entry makes this throw
        // IndexOutOfBoundsException.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        Class<? extends Activity> launcher = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        System.out.println("activity: " + launcher.getName());
        // The cast assumes R.id.webView is a WebView, and the URL prints as null if nothing has
        // been loaded yet.
        System.out.println("loaded: " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        // getResourceEntryName turns each id back into its resource name, so the lines read like
        // "webView visible: true".
        for (int id : new int[]{R.id.webView, R.id.internetContainer, R.id.GpsContainer}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + " visible: "
                    + (activity.findViewById(id).getVisibility() == View.VISIBLE));
        }
    }
}
