/*
 * Shows the store website in a full-screen WebView and adds native features around it: a top
 * progress bar, an offline panel with a retry button, and a splash panel that covers the page
 * until a load finishes. isAllowedStoreUrl limits intent targets, in-page navigation, barcode
 * events and notification targets to HTTPS store hosts and a fixed set of paths; other links go to
 * an external app. Page scripts reach native code through the VilleMallAndroid bridge, which posts
 * barcode scans and notification work to the UI thread, and scan outcomes return as
 * 'ville-barcode-scanned' DOM events. At startup a background thread reads an update manifest and
 * may show an update dialog.
 */
package ps.villemall.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "VilleMallCamera";

    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout offlinePanel;
    private FrameLayout splashPanel;
    /**
     * Holds the WebView file-chooser callback from onShowFileChooser until onActivityResult
     * answers it. It is null whenever no chooser is open.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    private static final int FILE_CHOOSER_REQUEST = 21;

    /**
     * On Android O and later, the sound and vibration set in createNotificationChannel belong to
     * the channel created under this id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "order_updates_v2";
    /**
     * One preferences file holds both the permission-requested flag and one boolean per order key
     * already notified.
     */
    private static final String NOTIFICATION_PREFERENCES = "order_notifications";

    private static final int NOTIFICATION_PERMISSION_REQUEST = 22;
    private static final String NOTIFICATION_PERMISSION_REQUESTED = "permission_requested";
    private final Handler barcodeScannerHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted for 90 seconds when a scan starts and removed on every outcome. failGoogleCodeScanner
     * matches the text of this exception's message to report the reason "timeout".
     */
    private final Runnable barcodeScannerTimeout = () -> failGoogleCodeScanner(new IllegalStateException(
            "Google Code Scanner did not respond within 90 seconds"));
    /**
     * True from the start of a scan until success, cancel, failure or timeout. Scan requests that
     * arrive while it is set are dropped without any event.
     */
    private boolean barcodeScannerLaunching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Children are stacked in the order they are added, so the WebView sits at the bottom and
        // the splash panel, added last, covers everything until onPageFinished hides it.
        final FrameLayout container = new FrameLayout(this);
        webView = new WebView(this);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

        configureWebView();
        container.addView(webView, fullScreenLayout());
        configureProgressBar(container);
        configureOfflinePanel(container);
        configureSplashPanel(container);
        setContentView(container);
        createNotificationChannel();
        checkForStoreUpdate();

        // When the device is offline at launch, no URL is loaded at all. retryLoading later falls
        // back to the home page because webView.getUrl() is still null.
        if (isOnline()) {
            loadRequestedUrl(getIntent());
        } else {
            showOfflinePanel();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the notification or deep
        // link that just arrived, not the one that launched the activity.
        setIntent(intent);
        loadRequestedUrl(intent);
    }

    @Override
    protected void onDestroy() {
        // Removes a pending scanner timeout so it cannot fire into a destroyed activity.
        barcodeScannerHandler.removeCallbacks(barcodeScannerTimeout);
        super.onDestroy();
    }

    private void configureWebView() {
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // HTTPS store pages may not load any plain-HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends a marker token that the server sees in every request's User-Agent header.
        settings.setUserAgentString(settings.getUserAgentString() + " VilleMallAndroid/1.0");
        // Exposes the bridge as window.VilleMallAndroid to scripts of any page the WebView loads.
        // Each bridge method that changes UI or uses the web page rechecks or defers the work
        // itself.
        webView.addJavascriptInterface(new VilleMallAndroidBridge(), "VilleMallAndroid");

        webView.setWebViewClient(new StoreWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides at 100 and shows again as soon as the next page reports lower
                // progress.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                    FileChooserParams fileChooserParams) {
                // Only one chooser can be pending. The earlier one is answered with null so its
                // page stops waiting before the new callback replaces it.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = callback;
                try {
                    startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST);
                    return true;
                } catch (ActivityNotFoundException exception) {
                    // The callback is cleared because no activity result will ever arrive to
                    // answer it.
                    fileChooserCallback = null;
                    Toast.makeText(MainActivity.this, "لا يوجد تطبيق لاختيار الملف.", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            final Uri uri = Uri.parse(url);
            final String host = uri.getHost();
            if ("https".equals(uri.getScheme()) && host != null
                    && (host.equals("shop.example") || host.endsWith(".files.example"))) {
                openExternal(uri);
            } else {
                Toast.makeText(this, "رابط التنزيل غير معتمد.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void checkForStoreUpdate() {
        // Runs on its own named thread because Android forbids network I/O on the main thread.
        // Both timeouts are 4 seconds, so a slow server only delays this thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://shop.example/downloads/store-app.json").openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.setRequestProperty("Cache-Control", "no-cache");
                // Any status other than 200 ends the check silently, with no dialog.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                }
                final JSONObject info = new JSONObject(body.toString());
                // getInt throws JSONException when version_code is missing, and the catch below
                // swallows it. Example: installed code 12 with manifest code 12 returns here, and
                // manifest code 13 continues.
                if (info.getInt("version_code") <= BuildConfig.VERSION_CODE) {
                    return;
                }
                // A missing minimum defaults to 0, so it never forces an update. Example:
                // installed 12 with minimum 13 gives a required update, and minimum 12 gives an
                // optional one.
                final boolean requiredUpdate = BuildConfig.VERSION_CODE < info.optInt("minimum_supported_version_code", 0);
                final Uri downloadUrl = Uri.parse(info.getString("download_url"));
                final String downloadHost = downloadUrl.getHost();
                if (!"https".equals(downloadUrl.getScheme()) || downloadHost == null
                        || (!downloadHost.equals("shop.example") && !downloadHost.equals("www.shop.example"))) {
                    return;
                }

                // Dialogs must be built on the UI thread, so the already parsed values are handed
                // over in this closure.
                runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle("يتوفر تحديث لتطبيق المتجر")
                            .setMessage("الإصدار " + info.optString("version") + " جاهز للتثبيت.")
                            .setPositiveButton("تحديث الآن", (dialog, which) -> openExternal(downloadUrl));
                    if (!requiredUpdate) {
                        builder.setNegativeButton("لاحقاً", null);
                    }
                    AlertDialog dialog = builder.create();
                    // A required update gets no "later" button and cannot be dismissed by back or
                    // by an outside touch, so the only button opens the download link.
                    dialog.setCancelable(!requiredUpdate);
                    dialog.setCanceledOnTouchOutside(!requiredUpdate);
                    dialog.show();
                });
            } catch (IOException | JSONException ignored) {
                // Update check failures are ignored.
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "store-update-check").start();
    }

    private void configureProgressBar(FrameLayout container) {
        progressBar.setMax(100);
        progressBar.setProgress(0);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 8);
        params.gravity = Gravity.TOP;
        progressBar.setLayoutParams(params);
        container.addView(progressBar);
    }

    private void configureOfflinePanel(FrameLayout container) {
        offlinePanel = new LinearLayout(this);
        offlinePanel.setOrientation(LinearLayout.VERTICAL);
        offlinePanel.setGravity(Gravity.CENTER);
        offlinePanel.setPadding(48, 48, 48, 48);
        offlinePanel.setBackgroundColor(getColor(R.color.background));
        // The panel starts hidden and is shown only by showOfflinePanel.
        offlinePanel.setVisibility(View.GONE);

        final ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ville_mall_logo_image);
        logo.setContentDescription(getString(R.string.app_name));
        final LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(260, 260);
        logoParams.bottomMargin = 32;
        offlinePanel.addView(logo, logoParams);

        final TextView message = new TextView(this);
        message.setText(R.string.offline_message);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(18);
        message.setTextColor(getColor(R.color.brand_dark));
        final LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.bottomMargin = 24;
        offlinePanel.addView(message, messageParams);

        final Button retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setOnClickListener(view -> retryLoading());
        offlinePanel.addView(retry, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 56));

        container.addView(offlinePanel, fullScreenLayout());
    }

    private void configureSplashPanel(FrameLayout container) {
        // The splash panel is never hidden here, so it is visible from launch until the first
        // onPageFinished.
        splashPanel = new FrameLayout(this);
        splashPanel.setBackgroundColor(getColor(R.color.background));

        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        final ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ville_mall_logo_image);
        logo.setContentDescription(getString(R.string.app_name));
        content.addView(logo, new LinearLayout.LayoutParams(320, 320));
        final TextView brand = new TextView(this);
        brand.setText(R.string.app_name);
        brand.setTextColor(getColor(R.color.brand_dark));
        brand.setTextSize(22);
        brand.setGravity(Gravity.CENTER);
        content.addView(brand, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        splashPanel.addView(content, fullScreenLayout());
        container.addView(splashPanel, fullScreenLayout());
    }

    /**
     * Returns a new object on every call, because each view added to a container keeps its own
     * layout params.
     */
    private FrameLayout.LayoutParams fullScreenLayout() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void loadRequestedUrl(Intent intent) {
        final String targetUrl = intent == null ? null : intent.getStringExtra("target_url");
        final String deepLink = intent == null || intent.getData() == null ? null : intent.getData().toString();
        final String resolvedUrl = targetUrl != null ? targetUrl : deepLink;
        webView.loadUrl(isAllowedStoreUrl(resolvedUrl) ? resolvedUrl : "https://shop.example/");
    }

    private void retryLoading() {
        // Connectivity is checked again so that a tap while still offline only shows a toast and
        // leaves the panel in place.
        if (!isOnline()) {
            Toast.makeText(this, R.string.offline_message, Toast.LENGTH_SHORT).show();
            return;
        }
        offlinePanel.setVisibility(View.GONE);
        // The splash panel is shown again so it covers the reload until onPageFinished hides it.
        splashPanel.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        // Reloads the page that failed, or the home page if nothing was ever loaded.
        webView.loadUrl(webView.getUrl() == null ? "https://shop.example/" : webView.getUrl());
    }

    private boolean isOnline() {
        final ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        // Reports online only when an active network exists and advertises internet capability.
        // Whether the server can actually be reached is decided later, when onReceivedError fires
        // for the main frame.
        if (connectivity == null || connectivity.getActiveNetwork() == null) {
            return false;
        }
        final NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void showOfflinePanel() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        splashPanel.setVisibility(View.GONE);
        offlinePanel.setVisibility(View.VISIBLE);
    }

    private boolean isAllowedStoreUrl(String rawUrl) {
        // Null, empty and blank strings are rejected before parsing.
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return false;
        }
        final Uri uri = Uri.parse(rawUrl);
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        if (!isStoreHost(uri.getHost())) {
            return false;
        }
        final String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        if (path.startsWith("/shop/")) {
            return path.equals("/") || path.startsWith("//");
        }
        // Store 6 matches only exactly or with a trailing slash. /stores/6/items passes, while
        // /stores/60 falls through to the list below.
        if (path.equals("/stores/6") || path.startsWith("/stores/6/")) {
            return true;
        }
        // These are plain prefix matches, so /orders/15 and /account/settings pass. Entries
        // without a trailing slash also match longer paths that begin with the same letters.
        final String[] allowedPaths = {"/cart", "/store-products/", "/login", "/register", "/logout", "/my", "/orders/", "/account", "/storage/", "/downloads/"};
        for (final String allowedPath : allowedPaths) {
            if (path.startsWith(allowedPath)) {
                return true;
            }
        }
        return path.equals("/");
    }

    private boolean isStoreHost(String host) {
        // Host names compare case-insensitively. Only the bare host and its www form pass, never
        // any other subdomain.
        return host != null && ("shop.example".equalsIgnoreCase(host)
                || "shop.example".equalsIgnoreCase(host)
                || "www.shop.example".equalsIgnoreCase(host));
    }


    private void startBarcodeScan() {
        // Scans are refused unless the page currently shown is itself an allowed store URL.
        if (!isAllowedStoreUrl(webView.getUrl())) {
            Log.w(TAG, "Rejected barcode scan outside the allowed store path");
            dispatchBarcodeScannerEvent("{error:true,reason:'page_not_allowed'}");
            return;
        }
        if (barcodeScannerLaunching) {
            return;
        }
        barcodeScannerLaunching = true;
        Log.i(TAG, "Starting Google Code Scanner from " + Uri.parse(webView.getUrl()).getPath());
        dispatchBarcodeScannerEvent("{opening:true}");
        // The timeout is posted before the scanner launches, so a scanner that never calls back
        // still clears the launching flag after 90 seconds.
        barcodeScannerHandler.postDelayed(barcodeScannerTimeout, 90_000L);

        try {
            // Only the EAN-13, EAN-8, UPC-A and UPC-E retail formats are accepted. Auto zoom lets
            // the scanner zoom in on small codes.
            final GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E)
                    .enableAutoZoom()
                    .build();

            GmsBarcodeScanning.getClient(MainActivity.this, options)
                    .startScan()
                    .addOnSuccessListener(barcode -> {
                        // Every outcome listener clears the flag and the timeout first, so a new
                        // scan can start.
                        finishBarcodeScannerRequest();
                        final String rawValue = barcode.getRawValue();
                        // The result must be 8 to 14 digits, and the page must still be allowed
                        // because it may have navigated while the scanner was open. Example:
                        // "4006381333931" passes, while "ABC-123" sends invalid_result.
                        // JSONObject.quote turns the value into a JavaScript string literal.
                        if (rawValue != null && rawValue.matches("[0-9]{8,14}")
                                && isAllowedStoreUrl(webView.getUrl())) {
                            dispatchBarcodeScannerEvent("{barcode:" + JSONObject.quote(rawValue) + "}");
                        } else {
                            dispatchBarcodeScannerEvent("{error:true,reason:'invalid_result'}");
                        }
                    })
                    .addOnCanceledListener(() -> {
                        finishBarcodeScannerRequest();
                        dispatchBarcodeScannerEvent("{cancelled:true}");
                    })
                    .addOnFailureListener(this::failGoogleCodeScanner);
        } catch (RuntimeException exception) {
            failGoogleCodeScanner(exception);
        }
    }

    /**
     * Shared by all outcomes. Calling it twice is harmless because it only resets the flag and
     * removes the runnable.
     */
    private void finishBarcodeScannerRequest() {
        barcodeScannerLaunching = false;
        barcodeScannerHandler.removeCallbacks(barcodeScannerTimeout);
    }

    private void failGoogleCodeScanner(Exception exception) {
        finishBarcodeScannerRequest();
        Log.e(TAG, "Google Code Scanner failed", exception);
        // The reason comes from the message text. Only the timeout runnable's exception contains
        // this phrase, so every other failure reports "scanner_failed".
        final String reason = exception.getMessage() != null && exception.getMessage().contains("did not respond within 90 seconds")
                ? "timeout" : "scanner_failed";
        dispatchBarcodeScannerEvent("{error:true,reason:" + JSONObject.quote(reason) + "}");
    }

    private void dispatchBarcodeScannerEvent(String detailJson) {
        // The event is sent only while the current page is allowed. detailJson is inlined as a
        // JavaScript object literal, so callers must pass a well-formed literal.
        if (webView != null && isAllowedStoreUrl(webView.getUrl())) {
            webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('ville-barcode-scanned',{detail:" + detailJson + "}));",
                    null
            );
        }
    }

    private void openExternal(Uri uri) {
        try {
            // Hands the link to whatever app handles VIEW for it. If no app handles it, the catch
            // shows a toast instead of crashing.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "تعذر فتح الرابط على هذا الجهاز.", Toast.LENGTH_LONG).show();
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only on Android O and later. Older versions get the sound
        // and vibration for each notification in showOrderNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(getString(R.string.notification_channel_description));
        // The sound is addressed as an android.resource URI built from the package name and the
        // raw resource id.
        channel.setSound(
                Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ville_mall_alert),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
        );
        channel.enableVibration(true);
        // The pattern is a 0 ms delay, 120 ms on, 70 ms off, then 180 ms on. The pre-O branch of
        // showOrderNotification repeats it.
        channel.setVibrationPattern(new long[]{0, 120, 70, 180});
        // Creating a channel whose id already exists keeps the sound and vibration it was first
        // created with.
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }


    private boolean areNotificationsEnabled() {
        // On Android 13 and later the runtime permission is checked first. Below Android N there
        // is no system query, so notifications are assumed to be enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        final NotificationManager manager = getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }

    private String notificationPermissionState() {
        // Returns one of three strings to the page: "granted", "settings" or "prompt".
        if (areNotificationsEnabled()) {
            return "granted";
        }
        final SharedPreferences preferences = getSharedPreferences(NOTIFICATION_PREFERENCES, MODE_PRIVATE);
        // "settings" means Android 13 or later, the permission is not granted, it was requested
        // before, and no rationale is offered. The code treats this combination as the system no
        // longer showing its prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && preferences.getBoolean(NOTIFICATION_PERMISSION_REQUESTED, false)
                && !shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
            return "settings";
        }
        // This value also covers devices below Android 13 with notifications switched off.
        // requestNotificationPermissionFromUser then shows the settings dialog for them.
        return "prompt";
    }

    private void requestNotificationPermissionFromUser() {
        if (areNotificationsEnabled()) {
            Toast.makeText(this, R.string.notification_permission_granted, Toast.LENGTH_SHORT).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            final SharedPreferences preferences = getSharedPreferences(NOTIFICATION_PREFERENCES, MODE_PRIVATE);
            final boolean previouslyRequested = preferences.getBoolean(NOTIFICATION_PERMISSION_REQUESTED, false);
            // Uses the same test as notificationPermissionState, so the page's "settings" state
            // and this branch agree.
            if (previouslyRequested && !shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                showNotificationSettingsDialog();
                return;
            }
            // An explanation dialog comes first. The system prompt is requested only from its
            // positive button.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notification_permission_title)
                    .setMessage(R.string.notification_permission_message)
                    .setNegativeButton("ليس الآن", null)
                    .setPositiveButton("متابعة", (dialog, which) -> {
                        requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                                NOTIFICATION_PERMISSION_REQUEST);
                    })
                    .show();
            return;
        }
        // Reached below Android 13, or when the permission is granted but notifications are
        // switched off in system settings. Both cases can only be changed from the settings
        // screen.
        showNotificationSettingsDialog();
    }

    private void showNotificationSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notification_permission_title)
                .setMessage("التنبيهات متوقفة لهذا التطبيق. فعّلها من إعدادات Ville Mall لتلقي تحديثات الطلبات.")
                .setNegativeButton("إغلاق", null)
                .setPositiveButton(R.string.notification_permission_settings, (dialog, which) -> {
                    // Opens this app's own notification settings page, identified by package name.
                    final Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // The flag is stored after any response, granted or not. notificationPermissionState
            // needs it to tell "prompt" apart from "settings".
            getSharedPreferences(NOTIFICATION_PREFERENCES, MODE_PRIVATE)
                    .edit()
                    .putBoolean(NOTIFICATION_PERMISSION_REQUESTED, true)
                    .apply();
            Toast.makeText(this,
                    areNotificationsEnabled() ? R.string.notification_permission_granted : R.string.notification_permission_denied,
                    Toast.LENGTH_LONG).show();
            // Tells the page to read getNotificationState again. It is sent regardless of the page
            // URL.
            webView.evaluateJavascript("window.dispatchEvent(new Event('ville-notification-permission-change'))", null);
        }
    }

    private void showOrderNotification(String key, String title, String body, String targetUrl) {
        // A notification never links outside the allowed store URLs, so a tap cannot open any
        // other page.
        if (!isAllowedStoreUrl(targetUrl)) {
            return;
        }
        final SharedPreferences preferences = getSharedPreferences(NOTIFICATION_PREFERENCES, MODE_PRIVATE);
        // Each order key is notified only once.
        if (preferences.getBoolean(key, false)) {
            return;
        }
        // When the permission is missing, the method returns before the key is marked, so a later
        // call for the same order can still notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // CLEAR_TOP with SINGLE_TOP delivers a tap to the running activity through onNewIntent,
        // which loads target_url.
        final Intent intent = new Intent(this, MainActivity.class)
                .putExtra("target_url", targetUrl)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The key's hash is the request code, so different orders get separate pending intents.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one that has the same code.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                key.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Before O there are no channels, so sound and vibration are set on each notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ville_mall_alert));
            builder.setVibrate(new long[]{0, 120, 70, 180});
        }
        // The notification id is also the key's hash, so a repeated hash replaces the earlier
        // notification.
        getSystemService(NotificationManager.class).notify(key.hashCode(), builder.build());
        // The key is marked only after notify, so the early returns above leave it unmarked.
        preferences.edit().putBoolean(key, true).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && fileChooserCallback != null) {
            // parseResult yields null when the chooser is cancelled. The callback is still
            // answered so the page's file input is released.
            final Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            fileChooserCallback.onReceiveValue(results);
            fileChooserCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when no earlier page
        // remains.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * WebView calls these methods on a background thread, not the UI thread. That is why the scan
     * and notification methods post their work with runOnUiThread.
     */
    private class VilleMallAndroidBridge {
        @JavascriptInterface
        public String scanBarcode() {
            Log.i(TAG, "Barcode scan request received from WebView bridge");
            runOnUiThread(MainActivity.this::startBarcodeScan);
            // The return value only confirms the request was queued. The real outcome arrives
            // later as a ville-barcode-scanned event.
            return "queued";
        }

        @JavascriptInterface
        public void notifyOrder(String key, String title, String body, String targetUrl) {
            runOnUiThread(() -> showOrderNotification(key, title, body, targetUrl));
        }

        @JavascriptInterface
        public void openApplicationSettings() {
            // Opens the system details page for this package.
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }

        @JavascriptInterface
        public String getNotificationState() {
            // Runs synchronously on the bridge thread and returns one of the three state strings.
            return notificationPermissionState();
        }

        @JavascriptInterface
        public void requestNotifications() {
            runOnUiThread(MainActivity.this::requestNotificationPermissionFromUser);
        }
    }

    private class StoreWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // Each page start hides the offline panel and shows the WebView again, undoing
            // showOfflinePanel.
            offlinePanel.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The first finished page removes the splash panel, and it stays hidden until
            // retryLoading shows it again.
            splashPanel.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError resourceError) {
            // Only main-frame failures switch to the offline panel. Failed images or scripts leave
            // the page shown.
            if (request.isForMainFrame()) {
                showOfflinePanel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            if (isAllowedStoreUrl(uri.toString())) {
                return false;
            }
            if ("shop.example".equalsIgnoreCase(uri.getHost())) {
                view.loadUrl("https://shop.example/");
                return true;
            }
            openExternal(uri);
            return true;
        }
    }
}
