/*
 * Drives MainActivity under Robolectric and checks it only from outside: what the WebView loads,
 * which intents it starts, and which toasts, dialogs and notifications appear. It also checks what
 * JavaScript the activity sends back to the page. A test that needs a network calls goOnline
 * before start, and start builds the activity and stores controller and activity for every helper.
 * The helpers find views by child index in the activity's container, call the page bridge by
 * reflection, and end scans through the stub scanner's lastScan task. The stub store server is
 * reset before each test, so no store-app.json is served unless a test asks for one.
 */
package ps.villemall.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import example.shop.StoreServer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both fields are set by start and replaced on each call; until a test calls start they are
     * null, and every view helper would then throw NullPointerException.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void routeStoreServer() throws Exception {
        StoreServer.serve(null);
    }

    @Test
    public void startsFromLauncher() {
        goOnline();
        // Resolving the real launcher intent checks that the manifest sends the launcher to
        // MainActivity, not just that the class can be started.
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ps.villemall.app");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start(launch);

        assertEquals("https://shop.example/", lastLoadedUrl());
        assertTrue(webView().getSettings().getUserAgentString().endsWith(" VilleMallAndroid/1.0"));
        assertNotNull(shadowOf(webView()).getJavascriptInterface("VilleMallAndroid"));
        assertEquals(View.VISIBLE, splash().getVisibility());
        // Robolectric's WebView never loads pages, so the test reports the finished page by hand;
        // the splash stays up until that call.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "https://shop.example/");
        assertEquals(View.GONE, splash().getVisibility());
    }

    @Test
    public void opensDeepLinksAndTargetUrls() {
        goOnline();
        start(view("https://shop.example/stores/6/items"));
        assertEquals("https://shop.example/stores/6/items", lastLoadedUrl());

        // newIntent reaches the running activity; the target_url extra wins over the intent's
        // data, so the cart loads rather than the items page.
        controller.newIntent(view("https://shop.example/stores/6/items")
                .putExtra("target_url", "https://shop.example/cart"));
        assertEquals("https://shop.example/cart", lastLoadedUrl());
        // Store 60 is not an allowed path (store 6 and its subpaths are), so the activity loads
        // the home page instead of the link.
        controller.newIntent(view("https://shop.example/stores/60"));
        assertEquals("https://shop.example/", lastLoadedUrl());
    }

    @Test
    public void storeAllowListDecidesWhatStaysInTheWebView() {
        goOnline();
        start(null);
        // False leaves the navigation to the WebView; upper-case scheme and host and a www prefix
        // don't change the answer for these paths.
        for (String allowed : new String[] {"https://shop.example", "HTTPS://WWW.shop.example/stores/6",
                "https://shop.example/stores/6/x", "https://shop.example/orders/7"}) {
            assertFalse(allowed, overrideUrlLoading(allowed));
        }
        for (String home : new String[] {"https://shop.example/shop/x", "https://shop.example/stores/60",
                "http://shop.example/cart"}) {
            // Loading the cart first makes the redirect home show up as a change of lastLoadedUrl.
            webView().loadUrl("https://shop.example/cart");
            assertTrue(home, overrideUrlLoading(home));
            assertEquals(home, "https://shop.example/", lastLoadedUrl());
        }
        // Redirecting home must start no outside app.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(overrideUrlLoading("https://www.shop.example/shop/x"));
        assertViewStarted("https://www.shop.example/shop/x");
    }

    @Test
    public void opensOutsideLinksElsewhereAndWalksBackThroughHistory() {
        goOnline();
        start(null);
        assertTrue(overrideUrlLoading("https://example.org/"));
        assertViewStarted("https://example.org/");
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // and none is registered here, so the second try takes the no-app path and shows its
        // toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(overrideUrlLoading("https://example.org/"));
        assertEquals("تعذر فتح الرابط على هذا الجهاز.", ShadowToast.getTextOfLatestToast());

        // setCanGoBack fakes history: back steps back in the WebView while there is history and
        // finishes the activity only when there is none.
        shadowOf(webView()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView()).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineStartShowsPanelUntilRetryFindsNetwork() {
        // Without goOnline the active network has no internet capability set, so this launch is
        // offline and nothing may load.
        start(null);
        assertEquals(View.VISIBLE, offlinePanel().getVisibility());
        assertEquals(View.GONE, webView().getVisibility());
        assertEquals(View.GONE, splash().getVisibility());
        assertNull(lastLoadedUrl());

        // A retry while still offline only repeats the offline toast.
        retry().performClick();
        assertEquals(activity.getString(R.string.offline_message), ShadowToast.getTextOfLatestToast());
        assertNull(lastLoadedUrl());

        // Once online, the same button hides the panel, shows the splash again and loads the home
        // page.
        goOnline();
        retry().performClick();
        assertEquals(View.GONE, offlinePanel().getVisibility());
        assertEquals(View.VISIBLE, splash().getVisibility());
        assertEquals("https://shop.example/", lastLoadedUrl());
    }

    @Test
    public void failedMainFrameShowsOfflinePanelAndRetryReloadsThePage() {
        goOnline();
        start(view("https://shop.example/orders/7"));
        final WebViewClient client = shadowOf(webView()).getWebViewClient();
        // The proxy answers isForMainFrame with the flag, so this is a subresource error, which
        // must leave the page up.
        client.onReceivedError(webView(), request("https://shop.example/logo.png", false), null);
        assertEquals(View.GONE, offlinePanel().getVisibility());
        client.onReceivedError(webView(), request("https://shop.example/orders/7", true), null);
        assertEquals(View.VISIBLE, offlinePanel().getVisibility());
        assertEquals(View.GONE, webView().getVisibility());

        // Loading the cart after the failure proves that retry does not load the deep link the
        // activity started with again.
        webView().loadUrl("https://shop.example/cart");
        retry().performClick();
        assertEquals("https://shop.example/cart", lastLoadedUrl());
        assertEquals(View.VISIBLE, webView().getVisibility());
    }

    @Test
    public void downloadsOpenOutsideOnlyFromStoreHosts() {
        goOnline();
        start(null);
        final DownloadListener downloads = shadowOf(webView()).getDownloadListener();
        // Accepted are https URLs on the store host and on cdn.files.example; plain http on the
        // store host is refused like any other host.
        for (String allowed : new String[] {"https://cdn.files.example/a.pdf", "https://shop.example/a.apk"}) {
            downloads.onDownloadStart(allowed, "", "", "application/pdf", 1);
            assertViewStarted(allowed);
        }
        for (String refused : new String[] {"http://shop.example/a.pdf", "https://evil.example/a.pdf"}) {
            // Reset so that each refused URL must raise its own toast, not pass on the one from
            // the previous iteration.
            ShadowToast.reset();
            downloads.onDownloadStart(refused, "", "", "application/pdf", 1);
            assertEquals(refused, "رابط التنزيل غير معتمد.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void fileChooserAnswersEachCallbackOnce() {
        goOnline();
        start(null);
        final List<Uri[]> first = new ArrayList<>();
        final List<Uri[]> second = new ArrayList<>();
        // The first chooser starts a GET_CONTENT picker, and its callback stays pending.
        assertTrue(showFileChooser(first::add));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());

        // Opening a second chooser answers the first callback with null at once and keeps only the
        // second.
        assertTrue(showFileChooser(second::add));
        assertEquals(1, first.size());
        assertNull(first.get(0));
        final Uri file = Uri.parse("content://files/photo.jpg");
        // The result reaches only the second callback, as an array holding the one chosen URI.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(file));
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[] {file}, second.get(0));

        final List<Uri[]> cancelled = new ArrayList<>();
        showFileChooser(cancelled::add);
        // A cancel answers null, and the earlier callback is not answered again.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
        assertEquals(1, second.size());

        // With no picker to resolve, onShowFileChooser must return false and never call the
        // callback; the lambda fails the test if it does.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(showFileChooser(value -> fail("answered a chooser that never opened")));
        assertEquals("لا يوجد تطبيق لاختيار الملف.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requiredUpdateDialogCannotBeDismissed() throws Exception {
        // Unlike the optional case below, this JSON carries minimum_supported_version_code, which
        // removes the Later button and blocks cancelling by back or by an outside touch.
        final AlertDialog dialog = updateDialogFor("{\"version_code\":12,\"minimum_supported_version_code\":10,"
                + "\"version\":\"1.2.0\",\"download_url\":\"https://www.shop.example/downloads/store.apk\"}");
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.2.0"));
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main thread before the started intent is
        // checked.
        ShadowLooper.idleMainLooper();
        assertViewStarted("https://www.shop.example/downloads/store.apk");
    }

    @Test
    public void optionalUpdateDialogOffersLater() throws Exception {
        final AlertDialog dialog = updateDialogFor(
                "{\"version_code\":12,\"version\":\"1.2.0\",\"download_url\":\"https://shop.example/store.apk\"}");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void noUpdateDialogWithoutANewerVersionOnTheStoreHost() throws Exception {
        // No dialog for version code 9, for a download URL off the store host, for a missing
        // version code, or for null, which the server answers with 404.
        for (String json : new String[] {
                "{\"version_code\":9,\"download_url\":\"https://shop.example/store.apk\"}",
                "{\"version_code\":12,\"download_url\":\"https://evil.example/store.apk\"}",
                "{\"download_url\":\"https://shop.example/store.apk\"}",
                null}) {
            // Reset so the latest dialog can only come from this iteration.
            ShadowAlertDialog.reset();
            assertNull(json, updateDialogFor(json));
        }
    }

    @Test
    public void scanBarcodeSendsEachOutcomeToThePage() {
        goOnline();
        start(view("https://shop.example/stores/6/items"));
        // The bridge answers queued at once, and the page gets the opening event before any
        // result.
        assertEquals("queued", bridge("scanBarcode"));
        assertEquals(barcodeEvent("{opening:true}"), lastJavascript());
        final Task<Barcode> first = GmsBarcodeScanning.lastScan();
        // A second request while a scan is open starts no new scan: lastScan is still the first
        // task.
        bridge("scanBarcode");
        assertSame(first, GmsBarcodeScanning.lastScan());
        // Completing the stub task runs the activity's listener at once, so the event can be
        // checked on the next line.
        first.setResult(new Barcode("4006381333931"));
        assertEquals(barcodeEvent("{barcode:\"4006381333931\"}"), lastJavascript());

        // The expected events are compared character for character, so each reason must be written
        // exactly as the activity sends it.
        scan().setResult(new Barcode("ABC123"));
        assertEquals(barcodeEvent("{error:true,reason:'invalid_result'}"), lastJavascript());
        scan().cancel();
        assertEquals(barcodeEvent("{cancelled:true}"), lastJavascript());
        scan().setException(new IllegalStateException("camera busy"));
        assertEquals(barcodeEvent("{error:true,reason:\"scanner_failed\"}"), lastJavascript());
        scan();
        // Advancing the main looper 90 seconds fires the scan timeout while the task is still
        // pending, so the timeout is no longer than that.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals(barcodeEvent("{error:true,reason:\"timeout\"}"), lastJavascript());
        scan(); // the timeout freed the scanner: a new scan opens
    }

    @Test
    public void scanBarcodeOutsideTheStoreOpensNothing() {
        goOnline();
        start(null);
        // Once the page is off the store, the bridge still answers queued but opens no scanner and
        // sends no event.
        webView().loadUrl("https://example.org/");
        final Task<Barcode> before = GmsBarcodeScanning.lastScan();
        assertEquals("queued", bridge("scanBarcode"));
        assertSame(before, GmsBarcodeScanning.lastScan());
        assertNull(lastJavascript());
    }

    @Test
    public void notifyOrderPostsOncePerKeyAndItsTapOpensTheTarget() {
        goOnline();
        start(null);
        final NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The channel exists as soon as the activity starts, before any notification is requested.
        final NotificationChannel channel = manager.getNotificationChannel("order_updates_v2");
        assertEquals(Uri.parse("android.resource://ps.villemall.app/" + R.raw.ville_mall_alert), channel.getSound());
        assertTrue(channel.shouldVibrate());

        bridge("notifyOrder", "order-7", "طلبك", "تم شحن الطلب", "https://shop.example/orders/7");
        // Without POST_NOTIFICATIONS nothing is posted.
        assertEquals(0, shadowOf(manager).size());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted, a target off the store host is still refused.
        bridge("notifyOrder", "order-8", "طلبك", "تم شحن الطلب", "https://evil.example/orders/8");
        assertEquals(0, shadowOf(manager).size());
        bridge("notifyOrder", "order-7", "طلبك", "تم شحن الطلب", "https://shop.example/orders/7");
        assertEquals(1, shadowOf(manager).size());
        final Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // After cancelAll the same key still posts nothing, so the once-per-key rule does not
        // depend on the notification still showing.
        manager.cancelAll();
        bridge("notifyOrder", "order-7", "طلبك", "تم شحن الطلب", "https://shop.example/orders/7");
        assertEquals(0, shadowOf(manager).size());

        assertEquals("order_updates_v2", notification.getChannelId());
        // The tap is replayed by delivering the pending intent's saved intent, which must load the
        // order page.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("https://shop.example/orders/7", lastLoadedUrl());
    }

    @Test
    public void notificationPermissionFollowsTheUsersAnswers() {
        goOnline();
        start(null);
        final String permission = Manifest.permission.POST_NOTIFICATIONS;
        assertEquals("prompt", bridge("getNotificationState"));
        bridge("requestNotifications");
        // requestNotifications first shows a dialog, and the system request only comes after its
        // positive button.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        // A denial shows a toast and tells the page to read the state again through the
        // permission-change event.
        activity.onRequestPermissionsResult(request.requestCode, new String[] {permission},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.notification_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals("window.dispatchEvent(new Event('ville-notification-permission-change'))", lastJavascript());

        final PackageManager packageManager = activity.getPackageManager();
        // After a denial, a rationale flag of true still gives prompt; false gives settings, and a
        // request then opens the app's notification settings instead of asking.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(permission, true);
        assertEquals("prompt", bridge("getNotificationState"));
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(permission, false);
        assertEquals("settings", bridge("getNotificationState"));
        bridge("requestNotifications");
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("ps.villemall.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(activity.getApplication()).grantPermissions(permission);
        assertEquals("granted", bridge("getNotificationState"));
        // Once the permission is granted, a request only confirms it with a toast.
        bridge("requestNotifications");
        assertEquals(activity.getString(R.string.notification_permission_granted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openApplicationSettingsShowsThisAppsDetails() {
        goOnline();
        start(null);
        bridge("openApplicationSettings");
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:ps.villemall.app"), settings.getData());
    }

    /**
     * Must run before start for the launch to be online, as the offline test shows by leaving it
     * out.
     */
    private void goOnline() {
        final ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private void start(Intent intent) {
        // setup runs create, start, resume and showing the activity; a null intent is the default
        // launch, which loads the home page.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Starts the app with the store serving storeAppJson, and waits for its update check. */
    private AlertDialog updateDialogFor(String storeAppJson) throws Exception {
        StoreServer.serve(storeAppJson);
        start(null);
        // The update check runs on a thread named store-update-check; joining it waits up to 10
        // seconds for the fetch, and a thread that already ended is simply skipped.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("store-update-check")) {
                thread.join(10_000);
            }
        }
        // Idling runs whatever the check posted to the main thread, the dialog included, before it
        // is looked up.
        ShadowLooper.idleMainLooper();
        // Null when no dialog was shown, which the no-update test relies on together with
        // ShadowAlertDialog.reset.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Calls the page bridge as the page would, by method name. */
    private Object bridge(String method, Object... args) {
        final Object bridge = shadowOf(webView()).getJavascriptInterface("VilleMallAndroid");
        // Only methods declared on the bridge's own class that carry JavascriptInterface are
        // found, so the test can call nothing the page could not.
        for (Method candidate : bridge.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(JavascriptInterface.class)) {
                try {
                    // Needed because the bridge's class itself may not be public.
                    candidate.setAccessible(true);
                    return candidate.invoke(bridge, args);
                } catch (ReflectiveOperationException exception) {
                    // An exception from the bridge method arrives wrapped in
                    // InvocationTargetException and fails the test here.
                    throw new AssertionError(exception);
                }
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    /** Starts a scan from the page and returns the scanner's pending task. */
    private Task<Barcode> scan() {
        final Task<Barcode> before = GmsBarcodeScanning.lastScan();
        bridge("scanBarcode");
        // A new task proves the previous scan was freed; without this check a refused scan would
        // return the old, already completed task.
        assertNotSame(before, GmsBarcodeScanning.lastScan());
        return GmsBarcodeScanning.lastScan();
    }

    private static String barcodeEvent(String detail) {
        // Must match the activity's script exactly, trailing semicolon included.
        return "window.dispatchEvent(new CustomEvent('ville-barcode-scanned',{detail:" + detail + "}));";
    }

    private String lastJavascript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    private static void clickLatestDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets the button's handler run its posted work before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private String lastLoadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private void assertViewStarted(String url) {
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
    }

    private boolean overrideUrlLoading(String url) {
        // Always a main-frame request, as a link click is.
        return shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), request(url, true));
    }

    private boolean showFileChooser(ValueCallback<Uri[]> callback) {
        return shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), callback,
                new WebChromeClient.FileChooserParams() {
                    @Override
                    public int getMode() {
                        return MODE_OPEN;
                    }

                    @Override
                    public String[] getAcceptTypes() {
                        return new String[] {"image/*"};
                    }

                    @Override
                    public boolean isCaptureEnabled() {
                        return false;
                    }

                    @Override
                    public CharSequence getTitle() {
                        return null;
                    }

                    @Override
                    public String getFilenameHint() {
                        return null;
                    }

                    @Override
                    public Intent createIntent() {
                        // GET_CONTENT for images is the action the chooser test expects to be
                        // started.
                        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    }
                });
    }

    /** A request for url, answering only what the WebView's client asks of it. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /** The activity's own container: the WebView, the progress bar, the offline panel, the splash. */
    private FrameLayout content() {
        // Child 0 of android.R.id.content is the activity's layout; the helpers below depend on
        // the child order given above, so reordering it breaks every test.
        return (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebView webView() {
        return (WebView) content().getChildAt(0);
    }

    private LinearLayout offlinePanel() {
        return (LinearLayout) content().getChildAt(2);
    }

    private View retry() {
        // The retry button is the third child of the offline panel.
        return offlinePanel().getChildAt(2);
    }

    private View splash() {
        return content().getChildAt(3);
    }
}
