/*
 * Shows the web portal in a full-screen WebView and keeps it in step with network and location
 * state. The page loads only when the device is online. Two broadcast receivers are active between
 * onResume and onPause: one swaps the WebView for an offline panel, and the other hides it when
 * GPS goes off and asks Play services to turn location on. The outcome of that request comes back
 * through onActivityResult, which restores the WebView and checks the login again. Intents from
 * notifications arrive through onNewIntent, and onResume reads them to open the notification page
 * for this device.
 */
package in.norvalix.umid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

public class WelcomeActivity extends Activity {
    private static final int FCR = 1;
    public static LinearLayout internetContainer;
    private ValueCallback<Uri> mUM;
    private ValueCallback<Uri[]> mUMA;
    private String mCM;
    ProgressBar mPb;
    SharedPreferences pref;
    String responseKey;
    Button retry_btn;
    Button retry_btn_gps;
    HashMap<String, String> paramMap;
    String username;
    String password;
    RequestParams params;
    SharedPreferences.Editor editor;
    LinearLayout GpsContainer;
    LocationRequest mLocationRequest;
    com.google.android.gms.common.api.PendingResult<LocationSettingsResult> result;
    GoogleApiClient client;
    /**
     * Request code handed to startResolutionForResult in askForGPS. onActivityResult switches on
     * resultCode alone and never compares against it.
     */
    public int GPS_SETTINGS = 7;

    public WebView webView;

    private static final String TAG = WelcomeActivity.class.getSimpleName();

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Log.i("TEST", "oncreate");

        // The token is fetched only so its presence can be logged. It can be null before
        // registration completes.
        String refreshedtoken = FirebaseInstanceId.getInstance().getToken();
        Log.i("firebase", "token received=" + (refreshedtoken != null));

        // The location API client connects in onStart and disconnects in onStop. askForGPS passes
        // it to the settings check.
        client = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();
        // The progress bar and both status panels start hidden. Later they are shown by the
        // receivers, the retry button and AppWebViewClients.
        mPb = findViewById(R.id.mPb);
        mPb.setVisibility(View.INVISIBLE);
        GpsContainer = findViewById(R.id.GpsContainer);
        GpsContainer.setVisibility(View.INVISIBLE);

        internetContainer = findViewById(R.id.internetContainer);
        internetContainer.setVisibility(View.INVISIBLE);

        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(Color.WHITE);
        // When offline at launch nothing is loaded. The page loads once the connection returns,
        // or after a retry's login check succeeds.
        if (!Global.isOnline(getApplicationContext())) {
            AlertForInternet();
        } else {

            plantWebview();

        }
        retry_btn = findViewById(R.id.retry_btn);
        retry_btn_gps = findViewById(R.id.retry_btn_gps);
        retry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Global.isOnline(getApplicationContext())) {
                    webView.setVisibility(View.VISIBLE);
                    requestCheckLogin();
                    internetContainer.setVisibility(View.INVISIBLE);

                } else {
                    AlertForInternet();

                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after this and reads getIntent(). Without setIntent it would still see the
        // launching intent and miss the new notification extras.
        setIntent(intent);
        Log.i("TEST", "intent set successful");
    }

    /**
     * Online, this goes straight to the login check. Offline, it shows the offline panel and the
     * Wi-Fi alert. onActivityResult calls it once the location dialog succeeds.
     */
    public void requestloginFirst() {
        if (!Global.isOnline(getApplicationContext())) {
            internetContainer.setVisibility(View.VISIBLE);
            AlertForInternet();

        } else {
            requestCheckLogin();
        }
    }

    public void AlertForInternet() {
        // Each call builds and shows a new dialog. "Yes" opens the system Wi-Fi settings, and "No"
        // only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_signal_wifi_off_black_24dp)
                .setTitle("Enable Internet?")
                .setMessage("No Internet connection found on your device?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    public String getAndroidId() {
        // The result is sent as device_id in the notification URL that onResume builds.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void requestCheckLogin() {
        mPb.setVisibility(View.VISIBLE);
        // A new HTTP client is made on each call, separate from the GoogleApiClient field of the
        // same name.
        AsyncHttpClient client = new AsyncHttpClient();

        client.post(Urls.LOGIN_CHECK, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("ResponseLogin", "Response=> " + response);
                mPb.setVisibility(View.INVISIBLE);
                try {
                    plantWebview();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // On either failure overload, only the spinner is hidden, so the WebView keeps
            // whatever it last showed.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                mPb.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mPb.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onRetry(int retryNo) {
                super.onRetry(retryNo);
            }
        });


    }

    private void plantWebview() {
        // getString falls back to "" when response_key was never stored, so a missing key and an
        // empty one both hide the WebView. The page still loads below it while online.
        pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        responseKey = pref.getString("response_key", "");
        if (responseKey.equals("")) {
            webView.setVisibility(View.INVISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
        }

        if (Global.isOnline(getApplicationContext())) {
            pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            responseKey = pref.getString("response_key", "");
            String url = Urls.LOGIN;

            // Setting the client makes the spinner visible at once, through the AppWebViewClients
            // constructor. It is hidden again when the page finishes.
            webView.setWebViewClient(new AppWebViewClients(mPb));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setGeolocationEnabled(true);
            // Geolocation must be enabled in the settings and also granted per origin by
            // GeoWebChromeClient before pages can read location.
            webView.setWebChromeClient(new GeoWebChromeClient());
            webView.loadUrl(url);
            // Downloads are not kept in the WebView. Each one is handed by URL to whichever app
            // handles ACTION_VIEW.
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        } else {
            // Offline at this point, control goes to InternetCheckActivity, and this activity
            // stays underneath it.
            Intent internet_check = new Intent(WelcomeActivity.this, InternetCheckActivity.class);
            startActivity(internet_check);
        }

    }

    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("Changed", "ChangedChangedChangedChanged");
            // The connectivity receiver calls this on each network change while the activity is
            // resumed.
            boolean online = Global.isOnline(context);
            if (online) {
                try {
                    webView.setVisibility(View.VISIBLE);
                    internetContainer.setVisibility(View.INVISIBLE);
                } catch (Exception e) {

                }
                // A null URL means nothing has been loaded yet, such as after an offline launch.
                // Only then is the page planted, so a page already open is not reloaded.
                if (webView.getUrl() == null) {
                    plantWebview();
                }
            } else {
                try {
                    internetContainer.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);

                } catch (Exception e) {

                }
                AlertForInternet();
            }
        }
    };

    /*
     *
     *Asks to enable GPS when the location providers change and GPS is OFF
     *
     *  */

    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("broadcastGps", "ChangedChangedChangedChanged");

            // Only the off state is handled here. Turning GPS back on does not re-show the
            // WebView; that happens in onActivityResult after RESULT_OK.
            boolean gps_value = Global.checkGPS(getApplicationContext());

            Log.d("gpsvaluesss", gps_value + "");

            if (gps_value != true) {
                webView.setVisibility(View.INVISIBLE);
                GpsContainer.setVisibility(View.VISIBLE);
                askForGPS();
            }


        }

    };



    @Override
    protected void onResume() {
        super.onResume();
        Log.i("TEST", "onresume");
        Log.i("TEST", "intentt=" + getIntent().getBooleanExtra("isToRedirect", false));
        // The logged value uses -1 as its missing default, while the redirect test below uses 0. A
        // missing extra therefore never matches 2 in either case.
        int keyIntExtra = getIntent().getIntExtra("notification_activity_type", -1);
        Log.i("TEST", "notification_activity_type=" + keyIntExtra);
        // Example: type 2 with notification_id 15 loads
        // NOTIFICATION_URL?notification_id=15&device_id=<Android ID>. A missing id becomes 0.
        // Nothing clears these extras, so the same page loads again on every resume until a new
        // intent replaces them.
        if (getIntent().getBooleanExtra("isToRedirect", false) || getIntent().getIntExtra("notification_activity_type", 0) == 2) {
            int notification_id = getIntent().getIntExtra("notification_id", 0);
            webView.loadUrl(Urls.NOTIFICATION_URL + "?notification_id=" + notification_id + "&device_id=" + getAndroidId());
        }


        // Registering here and unregistering in onPause keeps both receivers limited to the
        // foreground. The two lists must stay paired, because unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(myBroadcastReceiver, filter);
        registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("TEST", "onpause");
        unregisterReceiver(myBroadcastReceiver);
        unregisterReceiver(gpsReceiver);
    }

    public void onBackPressed() {
        // Back never navigates the WebView history. It always asks before finishing the activity,
        // and super.onBackPressed is not called.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_icon)
                .setTitle("Closing App")
                .setMessage("Are you sure you want to close this App?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        WelcomeActivity.this.finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }



    public class GeoWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // The grant is not retained (the third argument is false), so the WebView asks again
            // on later requests.
            callback.invoke(origin, isAppOrigin(origin), false);
        }

        private boolean isAppOrigin(String origin) {
            if (origin == null) {
                return false;
            }
            // Matching uses scheme and host only, ignoring port and path. An origin on a listed
            // host over http fails when the listed URL is https, and any page on a listed host and
            // scheme passes.
            Uri originUri = Uri.parse(origin);
            String host = originUri.getHost();
            String scheme = originUri.getScheme();
            if (host == null || scheme == null) {
                return false;
            }
            String[] appUrls = {Urls.WEBURL, Urls.LOGIN, Urls.LOGIN_CHECK, Urls.BASE_URL, Urls.GPS, Urls.NOTIFICATION_URL};
            for (String appUrl : appUrls) {
                // Blank or null entries are skipped because these Urls fields are mutable and
                // could be cleared.
                if (appUrl == null || appUrl.isEmpty()) {
                    continue;
                }
                Uri appUri = Uri.parse(appUrl);
                if (host.equalsIgnoreCase(appUri.getHost()) && scheme.equalsIgnoreCase(appUri.getScheme())) {
                    return true;
                }
            }
            return false;
        }

    }



    public class AppWebViewClients extends WebViewClient {
        private ProgressBar progressBar;


        public AppWebViewClients(ProgressBar progressBar) {
            this.progressBar = progressBar;

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching is by substring, so any URL containing "maps" anywhere leaves the WebView,
            // as do tel: links. In that branch, both arms start the same ACTION_VIEW intent.
            if (url.contains("maps") || url.contains("tel:")) {
                if (url.contains("download.php")) {
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent1);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            } else {
                // All other links load in this same WebView. Returning true tells the WebView the
                // load has already been handled here.
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here keeps the client available for askForGPS, which the GPS receiver
        // triggers between onResume and onPause.
        client.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        client.disconnect();
    }




    private void askForGPS() {
        // The request asks for high accuracy, updates every 30 s and at most every 5 s. It is used
        // only to ask whether the current settings can meet it.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        // setAlwaysShow(true) makes the resolution dialog offer only "OK" and "No thanks", with no
        // "never" option.
        builder.setAlwaysShow(true);
        // The pending result is kept in a field and answered asynchronously. Only
        // RESOLUTION_REQUIRED leads anywhere further: a system dialog whose answer arrives in
        // onActivityResult.
        result = LocationServices.SettingsApi.checkLocationSettings(client, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.

                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(WelcomeActivity.this, GPS_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.

                        break;
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult()", Integer.toString(resultCode));
        // The switch reads resultCode only, so any activity result with RESULT_OK takes the
        // restore path. It hides the GPS panel, then requestloginFirst rechecks the login and
        // reloads the portal when online. RESULT_CANCELED only logs, leaving the GPS panel
        // showing.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                webView.setVisibility(View.VISIBLE);
                GpsContainer.setVisibility(View.INVISIBLE);
                requestloginFirst();

                Log.d("RESULT_OK", "success");
            }
            break;
            case Activity.RESULT_CANCELED: {
                Log.d("RESULT_OK", "Not success");
            }
            break;
        }
    }


}
