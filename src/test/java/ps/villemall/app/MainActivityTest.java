package ps.villemall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import example.shop.StoreServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void routeStoreServer() throws Exception {
        StoreServer.serve(null);
    }

    @Test
    public void startsFromLauncher() {
        goOnline();
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ps.villemall.app");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start(launch);

        assertEquals("https://shop.example/", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(webView().getSettings().getUserAgentString().endsWith(" VilleMallAndroid/1.0"));
        assertNotNull(shadowOf(webView()).getJavascriptInterface("VilleMallAndroid"));
        assertEquals(View.VISIBLE, splash().getVisibility());
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "https://shop.example/");
        assertEquals(View.GONE, splash().getVisibility());
    }

    private void goOnline() {
        final ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private FrameLayout container() {
        return (FrameLayout) activity.findViewById(android.R.id.content);
    }

    private WebView webView() {
        return (WebView) ((FrameLayout) container().getChildAt(0)).getChildAt(0);
    }

    private View splash() {
        return ((FrameLayout) container().getChildAt(0)).getChildAt(3);
    }
}
