/*
 * Robolectric tests that launch MainActivity and check what it sets up: the Capacitor web view and
 * its start URL, the window's secure flag and transparent bars, padding from window insets, the
 * page's device interface and zoom settings. Two nested shadows replace WebView page loading and
 * ServiceWorkerController for every test. launch() must register a WebView package before building
 * the activity, and the helpers then reach the activity's web view and its parent view.
 */
package com.valdador.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.LoadedPage.class, MainActivityTest.ServiceWorkers.class})
public class MainActivityTest {

    // Host stand-in: a device's pages finish loading at full progress, which Capacitor awaits.
    @Implements(WebView.class)
    public static class LoadedPage extends ShadowWebView {
        /**
         * Runs the successful-load client callbacks, then delegates to the base shadow so
         * getLastLoadedUrl still records the URL.
         */
        @Implementation
        @Override
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }

        @Implementation
        protected int getProgress() {
            // Always reports full progress, whatever was loaded.
            return 100;
        }
    }

    // Host stand-in: a device has a service worker controller; Robolectric's getInstance throws.
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            // Each call returns a new controller whose settings are null and whose client setter
            // ignores its argument.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    // Set fresh in launch() before each test.
    private MainActivity activity;
    private WebView webView;
    // The web view's parent, which receives the dispatched insets and whose padding and background
    // the tests read.
    private View appView;

    @Before
    public void launch() {
        // Host stand-in: Capacitor reads the installed WebView's version at start.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "124.0.6367.0";
        // Must come before buildActivity, because setup() runs onCreate, which starts the bridge.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives the activity through create, start and resume, so the bridge and page
        // load exist afterwards.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        appView = (View) webView.getParent();
    }

    // Writes ANDROID_ID first, then calls the named no-argument method on the "SBDevice" object
    // registered with the web view, so the value read is the one just stored; a null id stores
    // null.
    private String device(String method, String androidId) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        Object device = shadowOf(webView).getJavascriptInterface("SBDevice");
        return ReflectionHelpers.callInstanceMethod(device, method);
    }

    // Builds one insets object carrying system bars, cutout and keyboard, then dispatches it to
    // appView and returns what its listener gives back.
    private WindowInsetsCompat applyInsets(Insets bars, Insets cutout, Insets ime) {
        return ViewCompat.dispatchApplyWindowInsets(appView, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), bars)
            .setInsets(WindowInsetsCompat.Type.displayCutout(), cutout)
            .setInsets(WindowInsetsCompat.Type.ime(), ime)
            .build());
    }

    @Test
    public void opensTheAppInCapacitorsWebView() {
        assertEquals(com.getcapacitor.android.R.id.webview, webView.getId());
        // Shows the page load in launch() went to the local app origin.
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void windowIsSecure() {
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void barsAreTransparentOverABrandRedInsetBand() {
        Window window = activity.getWindow();
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        assertFalse(window.decorFitsSystemWindows());
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
        // The background must be a ColorDrawable, or the cast throws.
        assertEquals(0xFF8B0000, ((ColorDrawable) appView.getBackground()).getColor());

        // With bars (0,60,0,48) and a left cutout of 30, padding becomes left 30, top 60, bottom
        // 48, and the insets come back consumed.
        assertTrue(applyInsets(Insets.of(0, 60, 0, 48), Insets.of(30, 0, 0, 0), Insets.NONE).isConsumed());
        assertEquals(30, appView.getPaddingLeft());
        assertEquals(60, appView.getPaddingTop());
        assertEquals(48, appView.getPaddingBottom());
    }

    @Test
    public void givesThePageTheDeviceIdAndLabel() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 1");
        // The id "a1b2c3" is returned with the "android:" prefix.
        assertEquals("android:a1b2c3", device("id", "a1b2c3"));
        // Manufacturer and model are joined by one space.
        assertEquals("Acme Phone 1", device("label", null));
    }

    @Test
    public void fitsEveryLoadedPageToThePhone() {
        WebSettings settings = webView.getSettings();
        assertFalse(settings.supportZoom());
        assertFalse(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        // The app's page has loaded in launch().
        assertEquals(ReflectionHelpers.getStaticField(MainActivity.class, "FIT_JS"),
            shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void keyboardTallerThanTheBarSetsTheBottomPadding() {
        // The keyboard's bottom 800 exceeds the bar's 48, so the bottom padding takes 800.
        applyInsets(Insets.of(0, 60, 0, 48), Insets.NONE, Insets.of(0, 0, 0, 800));
        assertEquals(800, appView.getPaddingBottom());
    }

    @Test
    public void deviceWithoutIdOrManufacturer() {
        ShadowBuild.setManufacturer("");
        ShadowBuild.setModel("Phone 1");
        // A null ANDROID_ID gives "android:unknown"; with an empty manufacturer the label is the
        // model alone.
        assertEquals("android:unknown", device("id", null));
        assertEquals("Phone 1", device("label", null));
    }
}
