/*
 * Robolectric tests that drive MainActivity through its startup connection check, error screen,
 * WebView link handling, APK downloads and back navigation. Most tests go through StartApp.launch,
 * which returns once the WebView has loaded a URL or the error view is visible. Tests that need a
 * reachable HomeServer start a local HttpServer on server_url's port, either before launch or just
 * before a retry, refresh or delayed check, and stopServer releases it after every test. The
 * helpers read views by id, register a fake Tailscale package, build proxy WebResourceRequests,
 * and push a download and its completion broadcast through the activity.
 */
package com.ixlatra.homeserver;

import static com.ixlatra.homeserver.StartApp.launch;
import static com.ixlatra.homeserver.StartApp.loadedUrl;
import static com.ixlatra.homeserver.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * MIME type that the download tests hand to the listener and that the install intent must
     * carry.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Package name that installTailscale registers and that the launched intent's component must
     * name.
     */
    private static final String TAILSCALE = "com.tailscale.ipn";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the port of this URL is used by startServer, so server_url needs an explicit port:
     * without one Uri.getPort gives -1 and InetSocketAddress rejects it with
     * IllegalArgumentException.
     */
    private final String serverUrl = app.getString(R.string.server_url);
    private HttpServer server;

    @After
    public void stopServer() {
        // server stays null in tests that never start one; stop(0) closes at once without waiting
        // for open exchanges.
        if (server != null) server.stop(0);
    }

    /** A HomeServer at server_url whose /api/health answers 200. */
    private void startServer() throws Exception {
        // A backlog of 0 lets the system choose the queue length.
        server = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(serverUrl).getPort()), 0);
        // Only this path has a context, so any other request gets HttpServer's default 404.
        server.createContext("/api/health", exchange -> {
            // A length of -1 sends the 200 with no body, which is all the health check needs.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    private static String errorText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.errorText)).getText().toString();
    }

    private static int errorVisibility(MainActivity activity) {
        return activity.findViewById(R.id.errorView).getVisibility();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** Tailscale's package, with a launcher activity. */
    private void installTailscale() {
        // A MAIN/LAUNCHER filter is registered along with the component so that a lookup of
        // Tailscale's launch intent resolves to this activity.
        ComponentName main = new ComponentName(TAILSCALE, TAILSCALE + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private static WebResourceRequest request(String url) {
        // A dynamic proxy implements the interface: getUrl returns the parsed URL and every other
        // call returns true, so isForMainFrame reports a main-frame request.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : true);
    }

    @Test
    public void serverAnsweringLoadsIt() throws Exception {
        startServer();
        MainActivity activity = launch();

        // loadedUrl is the WebView shadow's last loadUrl argument, so equality means the page was
        // requested.
        assertEquals(serverUrl, loadedUrl(activity));
        assertEquals(View.GONE, errorVisibility(activity));
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
    }

    @Test
    public void noServerNoTailscaleShowsError() throws Exception {
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, errorVisibility(activity));
        assertEquals("Cannot reach HomeServer.\nTailscale is not installed.", errorText(activity));
        // Null means loadUrl was never called after the failed check.
        assertNull(loadedUrl(activity));
    }

    @Test
    public void tailscaleInstalledOpensItAndLoadsServerOnceItAnswers() throws Exception {
        installTailscale();
        MainActivity activity = launch();

        assertEquals("Cannot reach HomeServer.\nIs Tailscale connected?", errorText(activity));
        // With Tailscale present, the failed check also starts Tailscale's launcher activity.
        assertEquals(TAILSCALE, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // The server comes up only after the first failure, so a load here proves the activity
        // checks again on its own.
        startServer();
        // Advances the paused main looper's clock by five seconds so delayed callbacks posted
        // after the failure run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // waitUntil keeps pumping the looper while the activity's worker thread does the new
        // check.
        waitUntil(() -> loadedUrl(activity) != null, 10_000);
        assertEquals(serverUrl, loadedUrl(activity));
        assertEquals(View.GONE, errorVisibility(activity));
    }

    @Test
    public void tailscaleInstalledGivesUpAfterRetries() throws Exception {
        installTailscale();
        MainActivity activity = launch();

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Twenty seconds of wall time because every retry runs on the worker thread and ends in a
        // failed connection.
        waitUntil(() -> errorText(activity).startsWith("Still"), 20_000);
        assertEquals("Still cannot reach HomeServer.\nCheck Tailscale and try again.", errorText(activity));
        assertNull(loadedUrl(activity));
    }

    @Test
    public void errorScreenRetriesAndOpensTailscale() throws Exception {
        MainActivity activity = launch();

        // Without Tailscale installed, this button only shows a toast.
        activity.findViewById(R.id.btnOpenTailscale).performClick();
        assertEquals("Tailscale not found", ShadowToast.getTextOfLatestToast());

        startServer();
        // Retry runs the connection check again, now against a live server.
        activity.findViewById(R.id.btnRetry).performClick();
        waitUntil(() -> loadedUrl(activity) != null, 10_000);
        assertEquals(serverUrl, loadedUrl(activity));
        assertEquals(View.GONE, errorVisibility(activity));
    }

    @Test
    public void pullToRefreshChecksAgainThenReloads() throws Exception {
        MainActivity activity = launch();
        // The listener is read from SwipeRefreshLayout's private field so the test can fire a
        // refresh without simulating a swipe gesture.
        SwipeRefreshLayout.OnRefreshListener refresh =
            ReflectionHelpers.getField(activity.findViewById(R.id.swipeRefresh), "mListener");

        startServer();
        // While nothing is loaded, a refresh runs the connection check and ends in loadUrl.
        refresh.onRefresh();
        waitUntil(() -> loadedUrl(activity) != null, 10_000);
        assertEquals(serverUrl, loadedUrl(activity));

        refresh.onRefresh();
        // Once a page is loaded, the second refresh only reloads it, so exactly one reload is
        // counted.
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
    }

    @Test
    public void browsingKeepsServerLinksAndShowsErrors() throws Exception {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // URLs under serverUrl stay in the WebView (false); any other host returns true and goes
        // to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(serverUrl + "/apps")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/docs")));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/docs", outside.getDataString());

        // onPageFinished must hide the error view, show the WebView and stop the refresh spinner.
        client.onPageFinished(webView, serverUrl);
        assertEquals(View.GONE, errorVisibility(activity));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh)).isRefreshing());

        // The error's description is shown after a first line that, unlike the startup message,
        // has no full stop.
        client.onReceivedError(webView, request(serverUrl), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        assertEquals(View.VISIBLE, errorVisibility(activity));
        assertEquals("Cannot reach HomeServer\nnet::ERR_CONNECTION_REFUSED", errorText(activity));
    }

    /** Hands an APK link under server_url to the WebView's download listener; returns the recorded id. */
    private long download(MainActivity activity) {
        shadowOf(webView(activity)).getDownloadListener()
            .onDownloadStart(serverUrl + "/apks/notes/1.2/notes.apk", "", "", APK_TYPE, 10);
        // The activity records each enqueued download in the downloads preferences under "dl_"
        // plus its id, so a key "dl_7" gives id 7.
        for (String key : activity.getSharedPreferences("downloads", Context.MODE_PRIVATE).getAll().keySet()) {
            if (key.startsWith("dl_")) return Long.parseLong(key.substring(3));
        }
        // Reached when the listener rejected the link and recorded nothing.
        throw new AssertionError("download not recorded");
    }

    private static DownloadManager downloads(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void apkDownloadReplacesOlderVersion() throws Exception {
        MainActivity activity = launch();
        File apkDir = new File(activity.getExternalFilesDir(null), "apks");
        apkDir.mkdirs();
        // notes-1.1 is an older version of the same app and must be deleted; other-1.0 belongs to
        // another app and must stay.
        File older = new File(apkDir, "notes-1.1.apk");
        File other = new File(apkDir, "other-1.0.apk");
        older.createNewFile();
        other.createNewFile();

        long id = download(activity);

        assertEquals(1, shadowOf(downloads(activity)).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads(activity)).getRequest(id);
        // The saved name joins the app and version path segments, notes and 1.2, into
        // notes-1.2.apk instead of using the link's file name.
        assertEquals(Uri.fromFile(new File(apkDir, "notes-1.2.apk")), shadowOf(request).getDestination());
        assertFalse(older.exists());
        assertTrue(other.exists());
        assertEquals("notes-1.2.apk",
            activity.getSharedPreferences("downloads", Context.MODE_PRIVATE).getString("dl_" + id, null));
        assertEquals("Downloading notes v1.2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadIgnoresOutsideLinksOtherFilesAndEscapingNames() throws Exception {
        MainActivity activity = launch();
        DownloadListener listener = shadowOf(webView(activity)).getDownloadListener();

        // An APK path on a host other than server_url.
        listener.onDownloadStart("https://example.org/apks/notes/1.2/notes.apk", "", "", APK_TYPE, 10);
        // A non-APK path with a text MIME type.
        listener.onDownloadStart(serverUrl + "/files/notes.txt", "", "", "text/plain", 10);
        // An encoded ../ in the app segment, which would lead the saved file out of the apks
        // folder.
        listener.onDownloadStart(serverUrl + "/apks/..%2F..%2Fnotes/1.2/notes.apk", "", "", APK_TYPE, 10);

        assertEquals(0, shadowOf(downloads(activity)).getRequestCount());
    }

    /** Starts the download, lets DownloadManager end it with status and reports it complete. */
    private void complete(MainActivity activity, int status) throws Exception {
        long id = download(activity);
        // The status is set before the broadcast so the activity's receiver sees it when it
        // queries DownloadManager.
        shadowOf(shadowOf(downloads(activity)).getRequest(id)).setStatus(status);
        // Creates the file DownloadManager would have written, so the install step has something
        // to point at.
        new File(new File(activity.getExternalFilesDir(null), "apks"), "notes-1.2.apk").createNewFile();
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the queued broadcast receiver on the main looper.
        shadowOf(activity.getMainLooper()).idle();
        // Whatever the status, the receiver must drop the download's entry.
        assertFalse(activity.getSharedPreferences("downloads", Context.MODE_PRIVATE).contains("dl_" + id));
    }

    @Test
    public void completedDownloadInstallsOrAsksForPermissionOrReportsFailure() throws Exception {
        MainActivity activity = launch();

        // When installs may be requested, the APK is opened through the app's FileProvider as a
        // content URI.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        complete(activity, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.ixlatra.homeserver.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/notes-1.2.apk"));

        // Without that permission, the unknown-sources settings screen opens and a toast explains
        // the next step.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        complete(activity, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Please allow app installs, then tap the download again", ShadowToast.getTextOfLatestToast());

        // A failed download starts no activity and names the file in a toast.
        complete(activity, DownloadManager.STATUS_FAILED);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Download failed: notes-1.2.apk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackThenClosesTheApp() throws Exception {
        installTailscale();
        // The controller is kept, unlike in launch, so the test can later drive the activity
        // through pause, stop and destroy.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With Tailscale installed and no server, the check ends on the error view.
        waitUntil(() -> errorVisibility(activity) == View.VISIBLE, 10_000);
        WebView webView = webView(activity);

        shadowOf(webView).setCanGoBack(true);
        // While the WebView has history, back calls goBack and leaves the activity running.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity must unregister its download-complete receiver.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the check after Tailscale doesn't start once closed
    }
}
