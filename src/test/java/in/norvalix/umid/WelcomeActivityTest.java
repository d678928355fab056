/*
 * Drives WelcomeActivity through its start, connectivity, GPS, notification, dialog and WebView
 * paths against a local HttpServer. startPortal points the Urls fields at that server before every
 * test, so the activity's requests are recorded in hits, while status and body set what every
 * reply says. Helpers switch the shadow network on and off, launch the activity, read dialogs and
 * idle the main looper. Tests that depend on an HTTP reply poll hits with a timeout and then use
 * waitFor, because those replies reach the main thread only when the looper runs.
 */
package in.norvalix.umid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs, each run from WelcomeActivity's start against a portal server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private HttpServer server;
    /**
     * Each request adds "METHOD /path" here from the server's own thread, so a thread-safe
     * blocking queue is used and tests read it with a timeout.
     */
    private final BlockingQueue<String> hits = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server thread reads status and body while the test thread may set them;
     * by default every reply is 200 with a small JSON object.
     */
    private volatile int status = 200;
    private volatile String body = "{\"ok\":true}";
    private String base;
    private ActivityController<WelcomeActivity> controller;
    private WelcomeActivity activity;
    /**
     * Saved at start so that setOnline(true) can restore it after setOnline(false) has set the
     * active network to null.
     */
    private NetworkInfo network;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at / catches every path, so any page or API call gets the same status
        // and body.
        server.createContext("/", exchange -> {
            hits.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length given is that of the UTF-8 bytes, not of the string, so the
            // Content-Length matches what is written.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // LOGIN, WEBURL and BASE_URL all point to /index.php, and tests that reassign LOGIN get it
        // reset here before the next test.
        Urls.LOGIN = Urls.WEBURL = Urls.BASE_URL = base + "/index.php";
        Urls.LOGIN_CHECK = base + "/login_check.php";
        Urls.GPS = base + "/gps.php";
        Urls.NOTIFICATION_URL = base + "/notifications.php";
        // Read before any setOnline call, so it holds the shadow's initial connected network.
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void stopPortal() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setOnline(boolean online) {
        // A null network makes Global.isOnline report offline, since it needs a non-null,
        // connected NetworkInfo.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    private WelcomeActivity launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so launch returns a resumed
        // activity whose start-up work has already run.
        controller = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        return activity = controller.get();
    }

    private WebView webView() {
        return activity.findViewById(R.id.webView);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String loaded() {
        // The shadow records the last loadUrl argument and gives null when nothing was loaded.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private AlertDialog dialog(String title) {
        // Only the most recently shown dialog is checked, and the cast fails if it is not a
        // support AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        return dialog;
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int icon(Dialog dialog) {
        // The icon is identified by the drawable resource it was created from, as recorded by the
        // shadow drawable.
        return shadowOf(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs whatever the click handler posted before the test checks the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs up to 500 rounds of a 20 ms sleep plus a looper idle, about 10 seconds, so results of
     * background requests get delivered. The final assert fails the test if the condition never
     * held.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void sendConnectivityChange(boolean online) {
        setOnline(online);
        // The broadcast is delivered to the activity's registered receiver only when the looper
        // idles.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOnlineLoadsThePortalWithItsSettings() {
        // A non-empty response_key in MyPref is what leaves the WebView VISIBLE; the next test
        // shows the case without it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                .edit().putString("response_key", "key").commit();
        launch(new Intent());
        assertEquals(Urls.LOGIN, loaded());
        assertEquals(View.VISIBLE, visibility(R.id.webView));
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertTrue(webView().getSettings().supportZoom());
        // The geolocation flag can only be read through Robolectric's RoboWebSettings, hence the
        // cast.
        assertTrue(((RoboWebSettings) webView().getSettings()).getGeolocationEnabled());
        assertEquals(View.VISIBLE, visibility(R.id.mPb));
        // The progress bar stays up until onPageFinished, which the test calls by hand because
        // Robolectric never completes a page load.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), Urls.LOGIN);
        assertEquals(View.GONE, visibility(R.id.mPb));
    }

    @Test
    public void emptyResponseKeyHidesTheWebViewButStillLoads() {
        // No response_key is written here, so the page still loads but the WebView stays
        // INVISIBLE.
        launch(new Intent());
        assertEquals(Urls.LOGIN, loaded());
        assertEquals(View.INVISIBLE, visibility(R.id.webView));
    }

    @Test
    public void startOfflineAsksToEnableInternet() {
        // When the device is offline before launch, no URL is loaded and the internet dialog shows
        // instead.
        setOnline(false);
        launch(new Intent());
        assertNull(loaded());
        AlertDialog dialog = dialog("Enable Internet?");
        assertEquals(R.drawable.ic_signal_wifi_off_black_24dp, icon(dialog));
        assertEquals("No Internet connection found on your device?", text(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Yes starts the Wi-Fi settings screen; only the action of the started intent is checked.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // Coming back online through the broadcast performs the portal load that was held back.
        sendConnectivityChange(true);
        assertEquals(Urls.LOGIN, loaded());
    }

    @Test
    public void noOnEitherDialogOnlyClosesIt() {
        setOnline(false);
        launch(new Intent());
        AlertDialog internet = dialog("Enable Internet?");
        // No on the internet dialog, and below on the closing dialog, only dismisses: the activity
        // keeps running and nothing is started.
        click(internet, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(internet.isShowing());
        activity.onBackPressed();
        AlertDialog closing = dialog("Closing App");
        click(closing, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(closing.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void retryOnlineChecksTheLoginAndReloadsThePortal() throws Exception {
        launch(new Intent());
        // Going offline shows the internet overlay, and the device is online again before retry is
        // pressed.
        sendConnectivityChange(false);
        setOnline(true);
        // Changing LOGIN after launch shows that the reload reads the field again rather than a
        // value kept at start.
        Urls.LOGIN = base + "/reloaded.php";
        activity.findViewById(R.id.retry_btn).performClick();
        assertEquals(View.INVISIBLE, visibility(R.id.internetContainer));
        assertEquals(View.VISIBLE, visibility(R.id.webView));
        // Retry first posts to login_check.php; the portal load follows only after the reply is
        // handled on the main looper, hence waitFor.
        assertEquals("POST /login_check.php", hits.poll(10, TimeUnit.SECONDS));
        waitFor(() -> Urls.LOGIN.equals(loaded()));
    }

    @Test
    public void failedLoginCheckOnlyHidesTheProgressBar() throws Exception {
        // Every request now gets HTTP 500, so the login check fails.
        status = 500;
        launch(new Intent());
        String first = loaded();
        Urls.LOGIN = base + "/reloaded.php";
        activity.findViewById(R.id.retry_btn).performClick();
        // The progress bar shows as soon as retry is clicked, before any reply.
        assertEquals(View.VISIBLE, visibility(R.id.mPb));
        assertEquals("POST /login_check.php", hits.poll(10, TimeUnit.SECONDS));
        // On failure the bar becomes INVISIBLE and the WebView keeps its URL from launch instead
        // of loading reloaded.php.
        waitFor(() -> visibility(R.id.mPb) == View.INVISIBLE);
        assertEquals(first, loaded());
    }

    @Test
    public void offlineRetriesAskForInternetAgain() {
        launch(new Intent());
        setOnline(false);
        activity.findViewById(R.id.retry_btn).performClick();
        dialog("Enable Internet?").dismiss();
        // A GPS_SETTINGS result while offline shows the internet overlay and the dialog again,
        // instead of checking the login.
        activity.onActivityResult(activity.GPS_SETTINGS, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, visibility(R.id.internetContainer));
        dialog("Enable Internet?");
        // An empty hits queue shows that neither the retry nor the settings result sent a request.
        assertTrue(hits.isEmpty());
    }

    @Test
    public void connectivityChangesSwapTheOverlayWhileResumed() {
        launch(new Intent());
        sendConnectivityChange(false);
        assertEquals(View.VISIBLE, visibility(R.id.internetContainer));
        assertEquals(View.INVISIBLE, visibility(R.id.webView));
        dialog("Enable Internet?");
        sendConnectivityChange(true);
        assertEquals(View.INVISIBLE, visibility(R.id.internetContainer));
        assertEquals(View.VISIBLE, visibility(R.id.webView));
        // After pause no receiver for CONNECTIVITY_ACTION remains, so connectivity broadcasts stop
        // changing the overlays.
        controller.pause();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void gpsTurnedOffAsksForLocationSettings() throws Exception {
        launch(new Intent());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off after launch, and idling the looper lets the activity react to the
        // change.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(R.id.GpsContainer));
        assertEquals(View.INVISIBLE, visibility(R.id.webView));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        // The Status stub's startResolutionForResult starts ACTION_LOCATION_SOURCE_SETTINGS with
        // the activity's request code, 7 here.
        assertEquals(7, request.requestCode);
        // RESULT_CANCELED keeps the GPS overlay; only RESULT_OK hides it, shows the WebView and
        // sends the login check.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, visibility(R.id.GpsContainer));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(View.INVISIBLE, visibility(R.id.GpsContainer));
        assertEquals(View.VISIBLE, visibility(R.id.webView));
        assertEquals("POST /login_check.php", hits.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void notificationExtrasLoadTheNotificationPage() {
        // ANDROID_ID is set so that the expected device_id is known.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        // isToRedirect with notification_id 5 loads
        // NOTIFICATION_URL?notification_id=5&device_id=dev1 instead of LOGIN.
        launch(new Intent().putExtra("isToRedirect", true).putExtra("notification_id", 5));
        assertEquals(Urls.NOTIFICATION_URL + "?notification_id=5&device_id=dev1", loaded());
        launch(new Intent());
        assertEquals(Urls.LOGIN, loaded());
        // A new intent that arrives while the activity is paused, with notification_activity_type
        // 2 and notification_id 9, redirects it when it resumes.
        controller.pause().newIntent(new Intent().putExtra("notification_activity_type", 2).putExtra("notification_id", 9)).resume();
        assertEquals(Urls.NOTIFICATION_URL + "?notification_id=9&device_id=dev1", loaded());
    }

    @Test
    public void backAsksBeforeClosing() {
        launch(new Intent());
        activity.onBackPressed();
        AlertDialog dialog = dialog("Closing App");
        assertEquals(R.drawable.alert_icon, icon(dialog));
        assertEquals("Are you sure you want to close this App?", text(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapsAndPhoneLinksLeaveThePortalOthersStay() {
        launch(new Intent());
        // A maps URL and a tel: link are both overridden and handed to another app as ACTION_VIEW
        // with the same data.
        for (String url : new String[]{"https://maps.example/?q=1", "tel:123"}) {
            assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // Any other URL also returns true, but it is loaded in the WebView itself and starts no
        // activity.
        String page = base + "/page.php";
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), page));
        assertEquals(page, loaded());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadsOpenInAnotherApp() {
        launch(new Intent());
        String file = base + "/report.pdf";
        // Only the URL matters here: the download becomes an ACTION_VIEW intent for it.
        shadowOf(webView()).getDownloadListener().onDownloadStart(file, "agent", "", "application/pdf", 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getDataString());
    }

    @Test
    public void geolocationOnlyForTheAppsOwnHosts() {
        launch(new Intent());
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        // Only the exact origin base is allowed. Another host, a null origin and the bare host
        // with no scheme are all denied, and no answer is retained.
        for (String origin : new String[]{base, "https://elsewhere.example", null, "127.0.0.1"}) {
            shadowOf(webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, callback);
        }
        assertEquals(List.of(base + " true false", "https://elsewhere.example false false",
                "null false false", "127.0.0.1 false false"), answers);
    }

    @Test
    public void startLogsWhetherAFirebaseTokenExists() {
        launch(new Intent());
        // With the FirebaseInstanceId stub's null token, the first firebase log line reads "token
        // received=false".
        assertEquals("token received=false", ShadowLog.getLogsForTag("firebase").get(0).msg);
    }

    @Test
    public void offlineReloadOpensInternetCheckUntilRetryFindsAConnection() throws Exception {
        launch(new Intent());
        activity.findViewById(R.id.retry_btn).performClick();
        assertEquals("POST /login_check.php", hits.poll(10, TimeUnit.SECONDS));
        // The check's reply is handled only when waitFor idles the looper, by which time the
        // device is offline, so the reload opens InternetCheckActivity.
        setOnline(false);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InternetCheckActivity.class.getName(), next.getComponent().getClassName());
        InternetCheckActivity check = Robolectric.buildActivity(InternetCheckActivity.class, next).setup().get();
        // Retry while offline keeps the check screen open; once online, the next retry finishes
        // it.
        check.findViewById(R.id.retry_btn).performClick();
        assertFalse(check.isFinishing());
        setOnline(true);
        check.findViewById(R.id.retry_btn).performClick();
        assertTrue(check.isFinishing());
    }

    @Test
    public void notificationsCallPostsAndReadsTheArray() throws Exception {
        // The server answers with a two-element JSON array, which the Gson converter reads into a
        // JsonArray.
        body = "[{\"id\":1},{\"id\":2}]";
        // The API is built directly rather than through the activity, so only the interface's
        // method, path and converter are exercised.
        RetrofitProductApi api = new Retrofit.Builder().baseUrl(base + "/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(RetrofitProductApi.class);
        // execute() runs synchronously on the test thread, and the recorded hit shows a POST to
        // get_notifications.php.
        JsonArray notifications = api.getNotifications().execute().body();
        assertEquals("POST /get_notifications.php", hits.poll(10, TimeUnit.SECONDS));
        assertEquals(2, notifications.size());
        assertEquals(2, notifications.get(1).getAsJsonObject().get("id").getAsInt());
    }
}
