/*
 * Shows a web UI from the configured server URL in a WebView, after first probing the server's
 * health endpoint, and falls back to an error panel with Tailscale and retry buttons when the
 * probe fails. Probes run on a single worker thread, and their results are posted back through
 * mainHandler so every view change happens on the UI thread. APK links from that server are queued
 * with DownloadManager into the app's external "apks" folder as appname-version.apk. The
 * SharedPreferences file "downloads" links download ids and app names to file names, and a
 * completion receiver uses it to open the package installer.
 */
package com.ixlatra.homeserver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "HomeServer";
    private static final String TAILSCALE_PACKAGE = "com.tailscale.ipn";

    private WebView webView;
    private View errorView;
    private TextView errorText;
    private SwipeRefreshLayout swipeRefresh;
    private String serverUrl;
    /**
     * One worker thread, so a probe from checkAndConnect and the polling loop in
     * retryAfterTailscale run one after the other; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Carries probe results back to the UI thread and schedules the delayed Tailscale retry.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver downloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        serverUrl = getString(R.string.server_url);
        webView = findViewById(R.id.webView);
        errorView = findViewById(R.id.errorView);
        errorText = findViewById(R.id.errorText);
        swipeRefresh = findViewById(R.id.swipeRefresh);

        setupWebView();
        setupSwipeRefresh();
        setupErrorButtons();
        registerDownloadReceiver();

        // Runs last, once the views, listeners and download receiver exist.
        checkAndConnect();
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);

        webView.setWebViewClient(new WebViewClient() {
            // Set by onReceivedError and read by onPageFinished for the same load, then reset so
            // the next load starts with no failure recorded.
            private boolean mainFrameFailed;

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors for images, scripts and other subresources are ignored; only the page
                // itself switches to the error panel.
                if (request.isForMainFrame()) {
                    mainFrameFailed = true;
                    showError("Cannot reach HomeServer\n" + error.getDescription());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Plain string-prefix match: URLs starting with serverUrl load in the WebView, and
                // anything else goes to an external ACTION_VIEW handler.
                if (url.startsWith(serverUrl)) {
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefresh.setRefreshing(false);
                // A failed load finishes too: keep its error view
                if (!mainFrameFailed) showWebView();
                mainFrameFailed = false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        // Intercept .apk downloads from the web UI
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Downloads not under serverUrl are logged and dropped.
            if (!url.startsWith(serverUrl)) {
                Log.w(TAG, "Ignoring download outside HomeServer: " + url);
                return;
            }
            // An APK is detected by its URL suffix or its MIME type; other downloads are ignored
            // without notice.
            if (url.endsWith(".apk") || "application/vnd.android.package-archive".equals(mimetype)) {
                downloadApk(url, contentDisposition, mimetype);
            }
        });
    }

    private void setupSwipeRefresh() {
        swipeRefresh.setColorSchemeResources(
            com.google.android.material.R.color.design_default_color_primary
        );
        swipeRefresh.setOnRefreshListener(() -> {
            // With the page showing, a swipe reloads it; with the error panel showing, it repeats
            // the health probe instead.
            if (webView.getVisibility() == View.VISIBLE) {
                webView.reload();
            } else {
                checkAndConnect();
            }
        });
    }

    private void setupErrorButtons() {
        findViewById(R.id.btnOpenTailscale).setOnClickListener(v -> openTailscale());
        findViewById(R.id.btnRetry).setOnClickListener(v -> checkAndConnect());
    }

    private void checkAndConnect() {
        // The spinner stays on through loadServer and is turned off by onPageFinished or by the
        // failure branches.
        swipeRefresh.setRefreshing(true);
        executor.execute(() -> {
            boolean reachable = isServerReachable();
            mainHandler.post(() -> {
                if (reachable) {
                    loadServer();
                } else {
                    swipeRefresh.setRefreshing(false);
                    if (isTailscaleInstalled()) {
                        showError("Cannot reach HomeServer.\nIs Tailscale connected?");
                        openTailscale();
                        // Gives the just-launched Tailscale app 5 seconds before polling again.
                        mainHandler.postDelayed(this::retryAfterTailscale, 5000);
                    } else {
                        showError("Cannot reach HomeServer.\nTailscale is not installed.");
                    }
                }
            });
        });
    }

    private void retryAfterTailscale() {
        // The delayed callback can fire after onDestroy; execute on a shut-down executor would
        // throw RejectedExecutionException.
        if (executor.isShutdown()) return;
        swipeRefresh.setRefreshing(true);
        executor.execute(() -> {
            // Six probes, each after a 2 s sleep, so the loop lasts at least 12 s. An interrupted
            // sleep is swallowed and the loop goes on.
            for (int i = 0; i < 6; i++) {
                try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
                if (isServerReachable()) {
                    mainHandler.post(this::loadServer);
                    return;
                }
            }
            mainHandler.post(() -> {
                swipeRefresh.setRefreshing(false);
                showError("Still cannot reach HomeServer.\nCheck Tailscale and try again.");
            });
        });
    }

    private boolean isServerReachable() {
        try {
            // Only HTTP 200 from serverUrl + "/api/health" counts as reachable. Any IOException,
            // including a malformed URL, timeout or refused connection, returns false.
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + "/api/health").openConnection();
            // 3 s to connect plus 3 s to read bounds one probe at about 6 s.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            conn.disconnect();
            return code == 200;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isTailscaleInstalled() {
        try {
            getPackageManager().getPackageInfo(TAILSCALE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void openTailscale() {
        // Null when the package is absent or has no launcher activity, which leads to the toast.
        Intent intent = getPackageManager().getLaunchIntentForPackage(TAILSCALE_PACKAGE);
        if (intent != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "Tailscale not found", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadServer() {
        // The WebView is made visible before loading, so a main-frame error can still replace it
        // with the error panel.
        showWebView();
        webView.loadUrl(serverUrl);
    }

    private void downloadApk(String url, String contentDisposition, String mimetype) {
        // Parse the URL path: /apks/{app}/{version}/...
        // On device: one APK per app, named as appname-version.apk
        // old versions are deleted before each download
        String[] pathParts = Uri.parse(url).getPathSegments().toArray(new String[0]);
        String appName = "unknown";
        String version = "unknown";
        if (pathParts.length >= 3 && "apks".equals(pathParts[0])) {
            appName  = pathParts[1];
            version  = pathParts[2];
        }

        // Used only as the notification description; the saved file name is managedFilename.
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        String managedFilename = appName + "-" + version + ".apk";

        File apkDir = new File(getExternalFilesDir(null), "apks");
        // Segments are decoded, so a name holding a slash or dot-dot parts could resolve outside
        // apkDir. Such names fail the canonical parent check and the download is skipped.
        if (!isDirectChild(apkDir, new File(apkDir, managedFilename))) {
            Log.w(TAG, "Rejected APK file name: " + managedFilename);
            return;
        }

        // Delete any existing APK for this app (one-to-one relationship)
        deleteOldVersions(appName, managedFilename);

        // Created only after cleanup; deleteOldVersions returns early when the folder does not
        // exist yet.
        if (!apkDir.exists()) apkDir.mkdirs();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("Downloading " + appName + " v" + version);
        request.setDescription(filename);
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        File destFile = new File(apkDir, managedFilename);
        // The fixed managed name lets the receiver rebuild this path from the stored file name
        // alone.
        request.setDestinationUri(Uri.fromFile(destFile));

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        long downloadId = dm.enqueue(request);

        // "dl_<id>" maps the completion broadcast back to the file. "app_<name>" marks the current
        // file for that app and is read by deleteOldVersions on the next download.
        getSharedPreferences("downloads", MODE_PRIVATE)
            .edit()
            .putString("dl_" + downloadId, managedFilename)
            .putString("app_" + appName, managedFilename)
            .apply();

        Toast.makeText(this, "Downloading " + appName + " v" + version,
            Toast.LENGTH_SHORT).show();
        Log.i(TAG, "Download started: " + managedFilename + " (id=" + downloadId + ")");
    }

    /**
     * Compares the canonical parent of file with the canonical dir; if canonicalisation fails, the
     * name is rejected.
     */
    private static boolean isDirectChild(File dir, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Delete any existing APK for the same app (same appName prefix), but none recorded for another app.
     * Ensures one app = one APK file on device.
     */
    private void deleteOldVersions(String appName, String keepFilename) {
        File apkDir = new File(getExternalFilesDir(null), "apks");
        if (!apkDir.exists()) return;
        String prefix = appName + "-";
        // A snapshot taken before the loop, so it still holds this app's previous "app_" value.
        Map<String, ?> records = getSharedPreferences("downloads", MODE_PRIVATE).getAll();
        File[] files = apkDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Example: with appName "notes" and keep "notes-1.3.apk", "notes-1.2.apk" is deleted
            // if it is the stored app_notes value or appears in no record. "notes-extra-1.0.apk"
            // is also matched by the prefix, but it stays when another record holds it.
            if (f.getName().startsWith(prefix) && f.getName().endsWith(".apk")
                    && !f.getName().equals(keepFilename)
                    && (f.getName().equals(records.get("app_" + appName)) || !records.containsValue(f.getName()))) {
                Log.i(TAG, "Deleting old version: " + f.getName());
                f.delete();
            }
        }
        // Clear stored version for this app
        getSharedPreferences("downloads", MODE_PRIVATE)
            .edit().remove("app_" + appName).apply();
    }

    private void registerDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 stands for a broadcast without a download id.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == -1) return;

                String filename = getSharedPreferences("downloads", MODE_PRIVATE)
                    .getString("dl_" + id, null);
                // Completions with no "dl_" record are not this activity's APK downloads and are
                // ignored.
                if (filename == null) return;

                // Check status
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id));
                // If the cursor is empty or null, the status check is skipped but the record is
                // still cleared below.
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        File apkFile = new File(
                            new File(getExternalFilesDir(null), "apks"), filename);
                        if (apkFile.exists()) installApk(apkFile);
                    } else {
                        Toast.makeText(context, "Download failed: " + filename,
                            Toast.LENGTH_SHORT).show();
                    }
                }
                // Cursor closing and "dl_" cleanup happen for every status; the "app_" entry stays
                // for later cleanup.
                if (cursor != null) cursor.close();
                // Clean up preference
                getSharedPreferences("downloads", MODE_PRIVATE)
                    .edit().remove("dl_" + id).apply();
            }
        };

        // RECEIVER_NOT_EXPORTED exists from API 33; older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    private void installApk(File apkFile) {
        // The authority is the package name plus ".fileprovider", which turns the file path into a
        // content URI the installer can open.
        Uri apkUri = FileProvider.getUriForFile(this,
            getApplicationContext().getPackageName() + ".fileprovider", apkFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task, and the read grant lets it open the
        // content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Without install permission, the settings page for this package opens and nothing is
        // installed. The file stays on disk, but the user must tap the download again.
        if (!getPackageManager().canRequestPackageInstalls()) {
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())));
            Toast.makeText(this, "Please allow app installs, then tap the download again",
                Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(intent);
    }

    // UI helpers
    private void showError(String message) {
        // showError and showWebView toggle the same two views in opposite directions, so exactly
        // one of them is visible.
        webView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    private void showWebView() {
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history before leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
        // Running work may finish, but new tasks are refused; a pending retryAfterTailscale then
        // stops at its isShutdown check.
        executor.shutdown();
    }
}
