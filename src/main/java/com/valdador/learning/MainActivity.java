package com.valdador.learning;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    // Code injected into the web app so it fits the phone screen.
    // Applied after every page load from Java; the id check keeps it from
    // being added twice to the same document.
    private static final String FIT_JS =
        "(function(){" +
        "if(document.getElementById('sb-app-fit'))return;" +
        "var s=document.createElement('style');s.id='sb-app-fit';" +
        "s.textContent='" +
        // No horizontal overflow or sideways overscroll of the page itself.
        "html,body{overflow-x:hidden!important;max-width:100%!important;overscroll-behavior-x:none}" +
        // Let rows of buttons wrap instead of running off the edge.
        ".flex.gap-2{flex-wrap:wrap}" +
        // Wide tables and code blocks scroll sideways inside their own box.
        "table{display:block;max-width:100%;overflow-x:auto}" +
        "pre{max-width:100%;overflow-x:auto}" +
        // Media/embeds must scale down to the screen rather than overflow.
        "img,video,svg,iframe{max-width:100%}" +
        "img{height:auto;-webkit-user-drag:none}" +
        // Lock the chrome against long-press but keep form fields interactive.
        "body{-webkit-user-select:none;user-select:none;-webkit-touch-callout:none}" +
        "input,textarea,select,[contenteditable],[contenteditable] *{-webkit-user-select:text;user-select:text}" +
        "';" +
        "document.head.appendChild(s);" +
        // Device-width viewport with zooming disabled.
        "var v=document.querySelector('meta[name=viewport]');" +
        "if(!v){v=document.createElement('meta');v.name='viewport';document.head.appendChild(v);}" +
        "v.content='width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no';" +
        // Block the native long-press context menu and copy, except inside
        // editable fields (so students can still type/paste in forms).
        "document.addEventListener('contextmenu',function(e){" +
        "var t=e.target;if(!(t.closest&&t.closest('input,textarea,[contenteditable]')))e.preventDefault();" +
        "},true);" +
        "document.addEventListener('copy',function(e){" +
        "var t=document.activeElement;" +
        "if(!(t&&t.closest&&t.closest('input,textarea,[contenteditable]')))e.preventDefault();" +
        "},true);" +
        "})();";

    private static final int BRAND_RED = Color.parseColor("#8B0000");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Secure: block screenshots and the recent-apps thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE);
        // The bridge and its WebView are only used below this call. FLAG_SECURE is set above it so
        // the window has the flag from its first frame.
        super.onCreate(savedInstanceState);

        // ── System bars: transparent, light icons, content inset below them ────
        // The window draws edge-to-edge with transparent bars; the WebView's
        // parent is padded by the bar insets and filled with brand-red (#8b0000),
        // so the red shows through behind the status bar without overlapping
        // the content.
        Window window = getWindow();
        // Without this the system pads the content itself, and the red band would not reach behind
        // the bars.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // Light system-bar icons (white-ish) on the dark brand-red background.
        WindowInsetsControllerCompat bars =
            WindowCompat.getInsetsController(window, window.getDecorView());
        // False selects light icons; true would put dark icons on the red.
        bars.setAppearanceLightStatusBars(false);
        bars.setAppearanceLightNavigationBars(false);

        // ── Keep the WebView out from under the system bars + match its bg ───
        View appView = (View) this.bridge.getWebView().getParent();
        appView.setBackgroundColor(BRAND_RED); // brand-red fill so the inset band never shows white
        ViewCompat.setOnApplyWindowInsetsListener(appView, (target, insets) -> {
            // Inset the web view out from under the system bars / display cutout / IME.
            Insets bar = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The IME inset already counts the navigation bar, so the larger value is used rather
            // than the sum. For example, a 48 px bar and an 800 px keyboard give 800 px of
            // padding, not 848.
            target.setPadding(bar.left, bar.top, bar.right, Math.max(bar.bottom, ime.bottom));
            // Consuming stops the insets from reaching the WebView, so the padding is not applied
            // a second time further down.
            return WindowInsetsCompat.CONSUMED;
        });
        // Insets may have been dispatched before this listener was set, so a new pass is requested
        // to make it run at least once.
        ViewCompat.requestApplyInsets(appView);

        // Expose a stable device ID + label to the web page. The id is the device's
        // android_id.
        this.bridge.getWebView().addJavascriptInterface(new DeviceInfo(), "SBDevice");

        // Zooming is disabled entirely; the injected viewport fits the page instead.
        WebSettings settings = this.bridge.getWebView().getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        this.bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                // Mobile tweaks (overflow fixes, viewport, long-press lockout) via the
                // CSS/JS injection.
                webView.evaluateJavascript(FIT_JS, null);
            }
        });
    }

    private class DeviceInfo {
        @JavascriptInterface
        public String id() {
            String aid = Settings.Secure.getString(
                MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Every device without an android_id gets the same "android:unknown" value.
            return "android:" + (aid == null ? "unknown" : aid);
        }

        @JavascriptInterface
        public String label() {
            // Trimming drops the stray space when either part is empty.
            return (Build.MANUFACTURER + " " + Build.MODEL).trim();
        }
    }
}
