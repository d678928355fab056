/*
 * Shows the activity_internet_check layout with a single retry handler. Each tap asks
 * Global.isOnline again with the application context, and a tap made while offline leaves the
 * screen open and shows nothing.
 */
package in.norvalix.umid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Says there is no internet connection. Retry closes it, back to the portal, once online.
 */
public class InternetCheckActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_check);
        findViewById(R.id.retry_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Global.isOnline(getApplicationContext())) {
                    finish();
                }
            }
        });
    }
}
