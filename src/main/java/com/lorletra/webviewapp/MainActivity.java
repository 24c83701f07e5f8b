/*
 * Shows one configured website in a WebView and builds the screens around it (top bar menu, bottom
 * bar, floating buttons, offline screen) from a JSON raw resource and string resources. onCreate
 * loads the config first, then sets up the WebView. It installs a client that decides which links
 * stay in the WebView and which go to other apps or a Custom Tab. It also installs a chrome client
 * that passes file uploads and geolocation prompts on to Android activities and runtime
 * permissions. It then picks a start URL from the launch intent and builds the bars and buttons.
 * Pending upload, location and camera requests wait in fields until onActivityResult or
 * onRequestPermissionsResult resolves them.
 */
package com.lorletra.webviewapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All UI state lives in this one activity; the anonymous WebView and chrome clients created in
 * onCreate read and write its fields directly.
 */
public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout offlineView;
    private View customLoader;
    /**
     * Holds the WebView's upload callback between onShowFileChooser and onActivityResult; it is
     * null whenever no chooser is open.
     */
    private ValueCallback<Uri[]> uploadCallback;
    /**
     * Set by onReceivedError and cleared by onPageStarted, so onPageFinished can tell whether the
     * page that just ended had failed.
     */
    private boolean loadFailed;

    private static final int FILE_CHOOSER_REQUEST = 51426;
    private static final int LOCATION_PERMISSION_REQUEST = 51427;

    /**
     * Geolocation prompt waiting on the runtime location permission; one slot, so a second prompt
     * before the result replaces the first.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    private static final int CAMERA_PERMISSION_REQUEST = 51428;

    /**
     * Parsed nav_config; never null after onCreate starts, so every optX call below falls back to
     * its default when a key is absent.
     */
    private JSONObject appConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The config is read before any view work because the screenshot flag, WebView settings
        // and link handling all depend on it.
        appConfig = readNavConfig();
        // A missing or malformed nav_config yields an empty object, so the app still runs with
        // every default.
        if (appConfig == null) appConfig = new JSONObject();

        // FLAG_SECURE is applied before the layout is inflated.
        if ("true".equals(getString(R.string.prevent_screenshots))) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            );
        }

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        offlineView = findViewById(R.id.offline_view);
        customLoader = findViewById(R.id.custom_loader);
        TextView retryButton = findViewById(R.id.retry_button);

        // Apply config overrides to the no-internet screen: custom message text and background colour.
        TextView offlineMessage = findViewById(R.id.offline_message);
        offlineMessage.setText(appConfig.optString("no_internet_message", "No connection"));
        // Color.parseColor throws on a malformed value such as "blue-ish"; the catch keeps
        // whatever background the layout defines.
        try {
            String bg = appConfig.optString("no_internet_bg_color", "#FFFFFF");
            offlineView.setBackgroundColor(Color.parseColor(bg));
        } catch (Exception ignored) {
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Block plain HTTP subresources embedded in HTTPS pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Respect the pinch-zoom toggle: when off, lock the zoom controls and the
        // built-in gesture zoom so the page cannot be scaled at all.
        boolean pinchZoomEnabled = appConfig.optBoolean("enable_pinch_zoom", true);
        settings.setSupportZoom(pinchZoomEnabled);
        settings.setBuiltInZoomControls(pinchZoomEnabled);
        // Hides the on-screen zoom buttons while still allowing the pinch gesture when zoom is
        // enabled.
        settings.setDisplayZoomControls(false);

        boolean disableCache = appConfig.optBoolean("disable_cache", false);
        // With disable_cache true, every load goes to the network; otherwise the WebView uses its
        // normal HTTP cache rules.
        settings.setCacheMode(disableCache ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);

        // Advanced settings: user agent, geolocation, dark mode and clipboard.
        String customUserAgent = appConfig.optString("custom_user_agent", "");
        // An empty value keeps the WebView's default user agent.
        if (!customUserAgent.isEmpty()) {
            settings.setUserAgentString(customUserAgent);
        }
        settings.setGeolocationEnabled(appConfig.optBoolean("enable_geolocation", false));
        if (appConfig.optBoolean("enable_dark_mode", false)) {
            // Darkening is applied only when the config flag is on, the system is in night mode at
            // this moment and the WebView supports algorithmic darkening; all three must hold.
            int nightFlags = getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            if (nightFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES
                    && androidx.webkit.WebViewFeature.isFeatureSupported(
                            androidx.webkit.WebViewFeature.ALGORITHMIC_DARKENING)) {
                androidx.webkit.WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true);
            }
        }
        if (!appConfig.optBoolean("enable_clipboard", true)) {
            webView.setLongClickable(false);
            // Returning true consumes the long press, so the WebView never starts text selection
            // or the copy menu.
            webView.setOnLongClickListener(v -> true);
            webView.setHapticFeedbackEnabled(false);
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();

                // tel:, mailto: and sms: links always open the device's own call/mail/messaging app.
                if ("tel".equals(scheme) || "mailto".equals(scheme) || "sms".equals(scheme)) {
                    return launchExternal(new Intent(Intent.ACTION_VIEW, uri), false);
                }

                // WhatsApp (wa.me / api.whatsapp.com links) - always open in the WhatsApp app.
                String host = uri.getHost();
                // Uses contains, so any host whose name includes "wa.me" or "api.whatsapp.com" is
                // sent out as well.
                if (host != null && (host.contains("wa.me") || host.contains("api.whatsapp.com"))) {
                    return launchExternal(new Intent(Intent.ACTION_VIEW, uri), false);
                }

                // The app host and its subdomains stay inside this WebView; any other host is
                // an external link handled according to external_link_mode.
                String appHost = getString(R.string.app_host);
                // Example with app_host "example.com": "shop.example.com" and "EXAMPLE.com" stay
                // in the WebView, while "other.org" goes to launchExternal. A URL with no host, or
                // an empty app_host, falls through to false.
                if (host != null && appHost != null && !appHost.isEmpty()
                        && !host.equalsIgnoreCase(appHost) && !host.endsWith("." + appHost)) {
                    return launchExternal(new Intent(Intent.ACTION_VIEW, uri), true);
                }

                // Returning false lets the WebView load the URL itself.
                return false;
            }

            // Every path returns true, so the WebView never loads a link it has handed off, even
            // when no app can open it. intent.getData() is non-null here because each caller
            // builds the intent from a parsed Uri.
            private boolean launchExternal(Intent intent, boolean supportsInAppBrowser) {
                String mode = appConfig.optString("external_link_mode", "external_browser");
                try {
                    // Only https links may open in a Custom Tab; everything else goes through
                    // startActivity().
                    if (!supportsInAppBrowser || !"in_app_browser".equals(mode)
                            || !"https".equals(intent.getData().getScheme())) {
                        startActivity(intent);
                        return true;
                    }
                    new CustomTabsIntent.Builder().build().launchUrl(MainActivity.this, intent.getData());
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "No app found to handle this link", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Resetting here lets a later load, such as the retry button's reload, succeed and
                // clear the offline screen in onPageFinished.
                loadFailed = false;
                if (appConfig.optBoolean("enable_custom_loader", false)) {
                    showCustomLoader();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefresh.setRefreshing(false);
                // onPageFinished also runs after a failed load, so this check keeps the offline
                // screen visible instead of showing an error page.
                if (!loadFailed) {
                    offlineView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
                hideCustomLoader();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Swaps the WebView for the offline screen and stops the refresh spinner and
                // loader, so the user is left with the retry button.
                loadFailed = true;
                offlineView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                hideCustomLoader();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, android.net.http.SslError error) {
                // cancel() stops the load of the page with the certificate error; because there is
                // no proceed path, such pages never show.
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                              FileChooserParams fileChooserParams) {
                // The callback is kept until onActivityResult hands back the chosen files.
                uploadCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                } catch (Exception e) {
                    // If no activity can take the chooser intent, the callback is dropped and
                    // false tells the WebView the request was not handled.
                    uploadCallback = null;
                    return false;
                }
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (!appConfig.optBoolean("enable_geolocation", false)) {
                    // The third argument false means the choice is not remembered, so the WebView
                    // asks again on the next request.
                    callback.invoke(origin, false, false);
                    return;
                }
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The app already holds fine location, so the origin is allowed at once
                    // without a system dialog.
                    callback.invoke(origin, true, false);
                } else {
                    // The origin and callback are parked until onRequestPermissionsResult answers
                    // the system dialog.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            LOCATION_PERMISSION_REQUEST);
                }
            }
        });

        if (appConfig.optBoolean("enable_downloads", true)) {
            // Inside this lambda, this is the activity, which provides the Toast context and
            // getSystemService.
            webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                try {
                    android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    // Forwards the WebView's cookies and user agent so the server sees the
                    // download as the same session as the page.
                    request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    // guessFileName derives the name from Content-Disposition, the URL and the
                    // MIME type; the same name is used for the notification title and the file in
                    // Downloads.
                    String filename = android.webkit.URLUtil.guessFileName(url, contentDisposition, mimeType);
                    request.setTitle(filename);
                    request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, filename);
                    android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(this, "Downloading " + filename, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(this, "Could not start download", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // The listener is always installed; setEnabled below decides whether the gesture can fire
        // it.
        swipeRefresh.setOnRefreshListener(() -> webView.reload());
        boolean pullToRefreshEnabled = "true".equals(getString(R.string.enable_pull_refresh));
        swipeRefresh.setEnabled(pullToRefreshEnabled);

        retryButton.setOnClickListener(v -> {
            // The WebView is shown again before reload; if the load fails again, onReceivedError
            // brings the offline screen back.
            offlineView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.reload();
        });

        String startUrl = getString(R.string.app_url);
        Intent launchIntent = getIntent();
        Uri launchData = launchIntent != null ? launchIntent.getData() : null;
        if (launchData != null) {
            String scheme = launchData.getScheme();
            String urlScheme = appConfig.optString("url_scheme", "");
            if (!urlScheme.isEmpty() && urlScheme.equals(scheme)) {
                String ssp = launchData.getSchemeSpecificPart();
                if (ssp != null && ssp.startsWith("//")) {
                    ssp = ssp.substring(2);
                }
                startUrl = "https://" + getString(R.string.app_host) + "/" + (ssp != null ? ssp : "");
            } else if (("https".equals(scheme) || "http".equals(scheme))
                    && isAppHost(launchData.getHost())) {
                startUrl = launchData.toString();
            }
        }
        // The load starts before the bars and buttons are built; those steps only add views and do
        // not touch navigation.
        webView.loadUrl(startUrl);

        setupNavBars();
        setupFloatingButtons();

        // Subscribe this install to the app's push topic.
        String pushTopic = getString(R.string.push_topic);
        // An empty push_topic string skips the subscription.
        if (pushTopic != null && !pushTopic.isEmpty()) {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic(pushTopic);
        }

        // Android 13+ requires a runtime permission before the app can post notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // The result of this request matches neither branch in onRequestPermissionsResult, so
            // the answer is not acted on here.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
        }
    }

    /** True when the host is the app host or one of its subdomains (or no app host is set). */
    private boolean isAppHost(String host) {
        String appHost = getString(R.string.app_host);
        if (appHost == null || appHost.isEmpty()) return true;
        if (host == null) return false;
        return host.equalsIgnoreCase(appHost)
                || host.toLowerCase(java.util.Locale.ROOT).endsWith("." + appHost.toLowerCase(java.util.Locale.ROOT));
    }

    private void showCustomLoader() {
        if (customLoader == null) return;
        try {
            // The spinner reuses the top bar colour; if that value fails to parse, the catch
            // leaves the spinner's tint as it was and the loader is still shown.
            String loaderColor = appConfig.optString("top_bar_color", "#2196F3");
            ProgressBar spinner = findViewById(R.id.custom_loader_spinner);
            spinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(
                    Color.parseColor(loaderColor)));
        } catch (Exception ignored) {}
        customLoader.setVisibility(View.VISIBLE);
    }

    private void hideCustomLoader() {
        // Called from both onPageFinished and onReceivedError, so the loader hides whether the
        // load succeeds or fails.
        if (customLoader != null) customLoader.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The pending callback check also guards against a result arriving after the callback was
        // already answered.
        if (requestCode == LOCATION_PERMISSION_REQUEST && pendingGeoCallback != null) {
            // An empty grantResults array, as when the request is interrupted, is treated as
            // denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Both fields are cleared so a later prompt starts fresh and the old callback cannot
            // be answered twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }

        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                // Resumes the scan that startQrScan stopped to ask for the camera permission.
                runQrScanner();
            } else {
                Toast.makeText(this, "Camera permission is needed to scan QR codes", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // A result with no stored callback, for example after a failed launch, is ignored.
            if (uploadCallback == null) return;
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                // Multi-select pickers return their files in ClipData; single-select ones put one
                // Uri in getData. A cancelled or empty result leaves results null.
                if (clip != null) {
                    results = new Uri[clip.getItemCount()];
                    for (int i = 0; i < results.length; i++) results[i] = clip.getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
            // The WebView receives exactly one value per chooser, null meaning nothing chosen, and
            // the field is cleared so the next chooser can register.
            uploadCallback.onReceiveValue(results);
            uploadCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and only leaves the activity when there is
        // no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------------------
    // Navigation bars (top bar + bottom bar).
    // ---------------------------------------------------------------------------

    private void setupNavBars() {
        // appConfig is set to an empty object in onCreate, so this guard only matters if the
        // method is called before that.
        if (appConfig == null) return;

        boolean showTop = appConfig.optBoolean("enable_top_bar", false);
        boolean showBottom = appConfig.optBoolean("enable_bottom_bar", false);

        if (showTop) setupTopBar(appConfig);
        if (showBottom) setupBottomBar(appConfig);
    }

    private JSONObject readNavConfig() {
        try {
            java.io.InputStream is = getResources().openRawResource(R.raw.nav_config);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops the line breaks; JSON treats them as whitespace between tokens, so
            // joining without separators still parses.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            // Any read or parse failure returns null, which onCreate replaces with an empty
            // config.
            return null;
        }
    }

    private void setupTopBar(JSONObject config) {
        LinearLayout topBar = findViewById(R.id.top_bar);
        View hamburger = findViewById(R.id.hamburger_button);
        LinearLayout logoLayout = findViewById(R.id.logo_container);
        TextView title = findViewById(R.id.top_bar_title);

        topBar.setVisibility(View.VISIBLE);

        String bgColor = config.optString("top_bar_color", "#2196F3");
        try {
            // A bad colour keeps the layout's default background; the same pattern is used for the
            // title and icon colours below.
            topBar.setBackgroundColor(Color.parseColor(bgColor));
        } catch (Exception ignored) {
        }

        title.setVisibility(config.optBoolean("enable_top_bar_title", true) ? View.VISIBLE : View.GONE);
        // top_bar_font_size is in sp, so the text scales with the user's font-size setting.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.optInt("top_bar_font_size", 17));
        try {
            title.setTextColor(Color.parseColor(config.optString("top_bar_title_color", "#FFFFFF")));
        } catch (Exception ignored) {
        }

        int hamburgerColor = Color.WHITE;
        try {
            hamburgerColor = Color.parseColor(config.optString("hamburger_icon_color", "#FFFFFF"));
        } catch (Exception ignored) {
        }
        if (hamburger instanceof ViewGroup) {
            // The hamburger icon is made of plain child views; tinting sets their background
            // colour rather than an image tint.
            tintHamburgerBars((ViewGroup) hamburger, hamburgerColor);
        }

        String position = config.optString("top_bar_position", "left");
        // For "right", the hamburger becomes the first child of the bar and the logo area aligns
        // to its end; "center" and the default only change the logo gravity.
        if ("right".equals(position)) {
            topBar.removeView(hamburger);
            topBar.addView(hamburger, 0);
            logoLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else if ("center".equals(position)) {
            logoLayout.setGravity(Gravity.CENTER);
        } else {
            logoLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        // menuItems may be null when the key is missing; every menu builder accepts null and shows
        // only its fixed entries.
        JSONArray menuItems = config.optJSONArray("menu_items");
        String menuStyle = config.optString("menu_style", "dropdown");
        int menuBgColor = parseColorSafe(config.optString("menu_bg_color", "#FFFFFF"), Color.WHITE);
        int menuFontColor = parseColorSafe(config.optString("menu_font_color", "#12203B"), Color.parseColor("#12203B"));
        // Style and colours are resolved once here and captured by the click listener, so each tap
        // reuses the same values.
        hamburger.setOnClickListener(v -> showMenu(menuStyle, menuItems, hamburger, menuBgColor, menuFontColor));
    }

    /**
     * Depth-first walk that paints every leaf view; nested groups are walked rather than painted.
     */
    private void tintHamburgerBars(ViewGroup group, int color) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                tintHamburgerBars((ViewGroup) child, color);
            } else {
                child.setBackgroundColor(color);
            }
        }
    }

    /**
     * Returns the fallback for any value Color.parseColor rejects, including null.
     */
    private int parseColorSafe(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    private void showMenu(String style, JSONArray items, View anchor, int bgColor, int fontColor) {
        // An unknown or misspelled menu_style falls through to the dropdown.
        switch (style) {
            case "panel":
                showMenuPanel(items, bgColor, fontColor);
                break;
            case "bottom_sheet":
                showMenuBottomSheet(items, bgColor, fontColor);
                break;
            case "fullscreen":
                showMenuFullscreen(items, bgColor, fontColor);
                break;
            case "grid":
                showMenuGrid(items, bgColor, fontColor);
                break;
            case "dropdown":
            default:
                showMenuDropdown(items, anchor);
                break;
        }
    }

    private void showMenuDropdown(JSONArray items, View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor, Gravity.END);
        if (items != null) {
            // The item index is the menu id and order, so entries keep their JSON order; null
            // entries are skipped but still use up an index.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String label = item.optString("label", "");
                final String url = item.optString("url", "");
                popup.getMenu().add(0, i, i, label).setOnMenuItemClickListener(mi -> {
                    webView.loadUrl(url);
                    return true;
                });
            }
        }
        if (appConfig.optBoolean("enable_sharing", false)) {
            // Ids 9998 and 9999 are also used as order values, which places Share and Clear Cache
            // after the configured entries.
            popup.getMenu().add(0, 9998, 9998, "\u2197 Share this app").setOnMenuItemClickListener(mi -> {
                shareCurrentPage();
                return true;
            });
        }
        popup.getMenu().add(0, 9999, 9999, "\u21bb Clear Cache").setOnMenuItemClickListener(mi -> {
            forceRefreshClearCache();
            return true;
        });
        popup.show();
    }

    private void shareCurrentPage() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String currentUrl = webView.getUrl();
        // If the WebView has no current URL yet, the configured start URL is shared instead.
        sendIntent.putExtra(Intent.EXTRA_TEXT, currentUrl != null ? currentUrl : getString(R.string.app_url));
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    private void showMenuPanel(JSONArray items, int bgColor, int fontColor) {
        final Dialog dialog = new Dialog(this);
        // The title bar is removed before setContentView so the dialog shows only the rows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(bgColor);
        container.setPadding(0, 40, 0, 40);
        addMenuRowsToContainer(container, items, dialog, true, fontColor);
        dialog.setContentView(container);

        Window window = dialog.getWindow();
        if (window != null) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            window.setGravity(Gravity.END);
            // A right-side panel 72% of the screen wide and full height; on a 1080 px screen that
            // is 777 px, since 777.6 is cut down by the cast.
            window.setLayout((int) (screenWidth * 0.72), ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(bgColor));
        }
        dialog.show();
    }

    private void showMenuBottomSheet(JSONArray items, int bgColor, int fontColor) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(0, 24, 0, 40);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        // The radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the two top corners are rounded by 28 px.
        bg.setCornerRadii(new float[]{28, 28, 28, 28, 0, 0, 0, 0});
        container.setBackground(bg);

        // Drag-handle indicator, centred horizontally.
        View handle = new View(this);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(120, 8);
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = 20;
        handle.setLayoutParams(handleParams);
        handle.setBackgroundColor(Color.parseColor("#CCCCCC"));
        container.addView(handle);

        addMenuRowsToContainer(container, items, dialog, true, fontColor);
        dialog.setContentView(container);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The window is made transparent so the container's rounded top corners show instead
            // of a square window background.
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    private void showMenuFullscreen(JSONArray items, int bgColor, int fontColor) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // Rows are centred on the screen and the window below is stretched to full width and
        // height.
        container.setGravity(Gravity.CENTER);
        container.setBackgroundColor(bgColor);
        container.setPadding(40, 40, 40, 40);
        addMenuRowsToContainer(container, items, dialog, true, fontColor);
        dialog.setContentView(container);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(bgColor));
        }
        dialog.show();
    }

    private void showMenuGrid(JSONArray items, int bgColor, int fontColor) {
        final Dialog dialog = new Dialog(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(bgColor);
        container.setPadding(24, 24, 24, 24);

        android.widget.GridLayout grid = new android.widget.GridLayout(this);
        // Two columns; each cell is 35% of the screen width, so 1080 px gives 378 px cells plus 8
        // px margins on each side.
        grid.setColumnCount(2);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String label = item.optString("label", "");
                final String url = item.optString("url", "");
                TextView cell = new TextView(this);
                cell.setText(label);
                cell.setTextColor(fontColor);
                cell.setPadding(28, 28, 28, 28);
                cell.setGravity(Gravity.CENTER);
                // Cell backgrounds are a fixed colour; only the text uses the configured font
                // colour.
                cell.setBackgroundColor(Color.parseColor("#EEF1F4"));
                android.widget.GridLayout.LayoutParams params = new android.widget.GridLayout.LayoutParams();
                params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.35);
                params.setMargins(8, 8, 8, 8);
                cell.setLayoutParams(params);
                cell.setOnClickListener(v -> {
                    webView.loadUrl(url);
                    dialog.dismiss();
                });
                grid.addView(cell);
            }
        }

        // The grid adds its own Clear Cache entry below the grid, since it does not go through
        // addMenuRowsToContainer.
        TextView clearCache = new TextView(this);
        clearCache.setText("\u21bb Clear Cache");
        clearCache.setTextColor(Color.parseColor("#FF6B35"));
        clearCache.setPadding(0, 20, 0, 0);
        clearCache.setGravity(Gravity.CENTER);
        clearCache.setOnClickListener(v -> {
            forceRefreshClearCache();
            dialog.dismiss();
        });

        container.addView(grid);
        container.addView(clearCache);
        dialog.setContentView(container);
        dialog.show();
    }

    /** Shared row-building used by the panel, bottom-sheet and fullscreen menu styles. */
    private void addMenuRowsToContainer(LinearLayout container, JSONArray items, Dialog dialog, boolean showClearCache, int fontColor) {
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String label = item.optString("label", "");
                final String url = item.optString("url", "");
                TextView row = new TextView(this);
                row.setText(label);
                row.setTextColor(fontColor);
                row.setTextSize(16);
                row.setPadding(32, 28, 32, 28);
                row.setOnClickListener(v -> {
                    webView.loadUrl(url);
                    dialog.dismiss();
                });
                container.addView(row);
            }
        }
        // Every current caller passes true, so the Clear Cache row is always added last.
        if (showClearCache) {
            TextView clearCache = new TextView(this);
            clearCache.setText("\u21bb Clear Cache");
            clearCache.setTextColor(Color.parseColor("#FF6B35"));
            clearCache.setTextSize(16);
            clearCache.setPadding(32, 28, 32, 28);
            clearCache.setOnClickListener(v -> {
                forceRefreshClearCache();
                dialog.dismiss();
            });
            container.addView(clearCache);
        }
    }

    private void forceRefreshClearCache() {
        // true also removes the disk cache, not only memory.
        webView.clearCache(true);
        // Clearing history first means Back cannot return to pages loaded before the reset.
        webView.clearHistory();
        // All cookies are removed, so any signed-in site session is lost before the start URL
        // loads again.
        CookieManager.getInstance().removeAllCookies(null);
        Toast.makeText(this, "Cache cleared, reloading...", Toast.LENGTH_SHORT).show();
        webView.loadUrl(getString(R.string.app_url));
    }

    private void setupBottomBar(JSONObject config) {
        LinearLayout bottomBar = findViewById(R.id.bottom_bar);
        // The bar is made visible before the item check, so an empty or missing bottom_bar_items
        // list leaves a visible but empty bar.
        bottomBar.setVisibility(View.VISIBLE);

        String bgColor = config.optString("bottom_bar_color", "#2196F3");
        try {
            bottomBar.setBackgroundColor(Color.parseColor(bgColor));
        } catch (Exception ignored) {
        }

        int fontSize = config.optInt("bottom_bar_font_size", 10);
        int fontColor = Color.WHITE;
        try {
            fontColor = Color.parseColor(config.optString("bottom_bar_font_color", "#FFFFFF"));
        } catch (Exception ignored) {
        }

        JSONArray items = config.optJSONArray("bottom_bar_items");
        if (items == null || items.length() == 0) return;

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;

            String label = item.optString("label", "");
            String actionType = item.optString("action_type", "url");
            String actionValue = item.optString("value", "");
            boolean hasIcon = item.optBoolean("has_icon", false);
            // Icons are looked up as nav_icon_<index> using the JSON index, so a skipped null
            // entry does not shift later icon names; getIdentifier returns 0 when no such drawable
            // exists.
            int iconRes = hasIcon ? getResources().getIdentifier("nav_icon_" + i, "drawable", getPackageName()) : 0;

            // Zero width with weight 1 gives every button an equal share of the bar width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);

            View button;
            if (iconRes != 0) {
                LinearLayout buttonContainer = new LinearLayout(this);
                buttonContainer.setOrientation(LinearLayout.VERTICAL);
                buttonContainer.setGravity(Gravity.CENTER);
                buttonContainer.setLayoutParams(params);

                ImageView icon = new ImageView(this);
                icon.setImageResource(iconRes);
                int iconSize = (int) (24 * getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                icon.setLayoutParams(iconParams);

                TextView labelView = new TextView(this);
                labelView.setText(label);
                labelView.setTextColor(fontColor);
                labelView.setTextSize(fontSize);
                labelView.setGravity(Gravity.CENTER);
                labelView.setSingleLine(true);

                buttonContainer.addView(icon);
                buttonContainer.addView(labelView);
                button = buttonContainer;
            } else {
                // Without an icon, a glyph for the action type goes before the label, and the text
                // is drawn 2 sp larger to make up for the missing icon.
                String emoji = emojiForAction(actionType);
                TextView textButton = new TextView(this);
                textButton.setText(emoji + " " + label);
                textButton.setTextColor(fontColor);
                textButton.setTextSize(fontSize + 2);
                textButton.setGravity(Gravity.CENTER);
                textButton.setSingleLine(true);
                textButton.setLayoutParams(params);
                button = textButton;
            }
            button.setLayoutParams(params);

            button.setOnClickListener(v -> handleBottomBarAction(actionType, actionValue));
            bottomBar.addView(button);
        }
    }

    private String emojiForAction(String actionType) {
        // action types other than whatsapp, call and email get the same glyph as "url".
        switch (actionType) {
            case "url":
                return "\uD83D\uDD17";
            case "whatsapp":
                return "\uD83D\uDCAC";
            case "call":
                return "\uD83D\uDCDE";
            case "email":
                return "\u2709";
            default:
                return "\uD83D\uDD17";
        }
    }

    private void handleBottomBarAction(String actionType, String value) {
        // Shared by the bottom bar and the floating buttons; each non-URL action opens another app
        // through an intent and shows a toast if none can handle it.
        switch (actionType) {
            case "url":
                webView.loadUrl(value);
                return;
            case "whatsapp": {
                String digits = value.replaceAll("[^0-9]", "");
                Intent waIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + digits));
                try {
                    startActivity(waIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No app found to handle this action", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case "call": {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value));
                try {
                    startActivity(callIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No app found to handle this action", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case "email": {
                // SENDTO with a mailto: URI opens only apps that handle mailto: links.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value));
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No app found to handle this action", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                // Any other action_type is treated as a URL.
                webView.loadUrl(value);
        }
    }

    // ---------------------------------------------------------------------------
    // Floating buttons (main FAB, QR scan, back-to-top).
    // Corner containers already exist in activity_main.xml; this populates
    // them from the same config the rest of this file reads.
    // ---------------------------------------------------------------------------

    private void setupFloatingButtons() {
        // Lift the bottom corner containers above the bottom bar when it is shown.
        boolean bottomBarEnabled = appConfig.optBoolean("enable_bottom_bar", false);
        // Lifts the bottom corners clear of the bottom bar when it is shown. Example at density
        // 2.75: 72 dp gives 198 px, and 16 dp without the bar gives 44 px.
        int navClearancePx = (int) (getResources().getDisplayMetrics().density * (bottomBarEnabled ? 72f : 16f));

        adjustCornerBottomMargin(R.id.floating_bottom_left, navClearancePx);
        adjustCornerBottomMargin(R.id.floating_bottom_right, navClearancePx);

        String fabStyle = appConfig.optString("fab_style", "none");
        if (!"none".equals(fabStyle)) {
            // An unknown fab_position lands in the bottom-right corner; see getCornerContainer.
            setupMainFab(getCornerContainer(appConfig.optString("fab_position", "bottom_right")));
        }

        if (appConfig.optBoolean("enable_qr_scan", false)) {
            LinearLayout qrCorner = getCornerContainer(appConfig.optString("qr_scan_position", "top_right"));
            int qrColor = parseColorSafe(appConfig.optString("qr_scan_color", "#12203B"),
                    Color.DKGRAY);
            View qrButton = createCircleButton("\uD83D\uDCF7", "qr_scan_icon", qrColor, 48);
            qrButton.setOnClickListener(v -> startQrScan());
            qrCorner.addView(qrButton);
            // A spacer follows the button so a later button in the same corner does not touch it.
            addSpacing(qrCorner);
        }

        if (appConfig.optBoolean("enable_back_to_top", false)) {
            LinearLayout backToTopCorner = getCornerContainer(appConfig.optString("back_to_top_position", "bottom_left"));
            int backToTopColor = parseColorSafe(appConfig.optString("back_to_top_color", "#6B7688"),
                    Color.GRAY);
            View backToTopButton = createCircleButton("\u2191", "back_to_top_icon", backToTopColor, 44);
            // Starts hidden; the scroll listener below shows it once the page has scrolled down.
            backToTopButton.setVisibility(View.GONE);
            backToTopButton.setOnClickListener(v -> webView.evaluateJavascript(
                    "window.scrollTo({top:0,behavior:'smooth'})", null));
            backToTopCorner.addView(backToTopButton);
            addSpacing(backToTopCorner);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Shown only when the vertical scroll is past 400 px. On systems below API 23 no
                // listener is set, so the button stays hidden.
                webView.setOnScrollChangeListener((v, scrollX, scrollY, oldX, oldY) ->
                        backToTopButton.setVisibility(scrollY > 400 ? View.VISIBLE : View.GONE));
            }
        }
    }

    private LinearLayout getCornerContainer(String position) {
        // Any value other than the three named corners maps to bottom_right.
        switch (position) {
            case "top_left":
                return findViewById(R.id.floating_top_left);
            case "bottom_left":
                return findViewById(R.id.floating_bottom_left);
            case "top_right":
                return findViewById(R.id.floating_top_right);
            case "bottom_right":
            default:
                return findViewById(R.id.floating_bottom_right);
        }
    }

    /** Sets the bottom margin of a floating corner container, if it exists. */
    private void adjustCornerBottomMargin(int layoutId, int extraBottomPx) {
        View corner = findViewById(layoutId);
        if (corner == null) return;
        // The cast requires the corner's parent to be a FrameLayout; the margin is replaced
        // outright, not added to the layout's value.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) corner.getLayoutParams();
        params.bottomMargin = extraBottomPx;
        corner.setLayoutParams(params);
    }

    private void addSpacing(LinearLayout corner) {
        View spacer = new View(this);
        int size = (int) (10 * getResources().getDisplayMetrics().density);
        // A 1 px wide, 10 dp tall invisible view used as a vertical gap between buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, size);
        spacer.setLayoutParams(params);
        corner.addView(spacer);
    }

    private void setupMainFab(LinearLayout corner) {
        JSONArray items = appConfig.optJSONArray("fab_items");
        // With no fab_items, nothing is added to the corner, even though fab_style asked for a
        // button.
        if (items == null || items.length() == 0) return;

        String style = appConfig.optString("fab_style", "none");
        int fabColor = parseColorSafe(appConfig.optString("fab_color", "#25D366"),
                Color.parseColor("#25D366"));

        if ("single".equals(style)) {
            // "single" uses only the first entry; if that entry is not an object, no button
            // appears.
            JSONObject single = items.optJSONObject(0);
            if (single == null) return;
            final String actionType = single.optString("action_type", "url");
            final String actionValue = single.optString("value", "");
            View button = createCircleButton(emojiForAction(actionType), "fab_icon_0", fabColor, 56);
            button.setOnClickListener(v -> handleBottomBarAction(actionType, actionValue));
            corner.addView(button);
            return;
        }

        // Other styles: a small column of sub-buttons, toggled open/closed by a + button.
        LinearLayout subButtonsColumn = new LinearLayout(this);
        subButtonsColumn.setOrientation(LinearLayout.VERTICAL);
        subButtonsColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        subButtonsColumn.setVisibility(View.GONE);

        // At most four sub-buttons; the limit counts JSON indexes, so null entries still use up a
        // slot.
        for (int i = 0; i < items.length() && i < 4; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            final String actionType = item.optString("action_type", "url");
            final String actionValue = item.optString("value", "");
            View subButton = createCircleButton(emojiForAction(actionType), "fab_icon_" + i, fabColor, 44);
            subButton.setOnClickListener(v -> handleBottomBarAction(actionType, actionValue));
            subButtonsColumn.addView(subButton);
            addSpacing(subButtonsColumn);
        }

        // The column is added before the main button, so it sits above it in the corner's stacking
        // order.
        corner.addView(subButtonsColumn);
        addSpacing(corner);

        View mainFab = createCircleButton("+", null, fabColor, 56);
        // A one-element array gives the click lambda state it can change while the captured
        // variable stays effectively final.
        final boolean[] expanded = {false};
        mainFab.setOnClickListener(v -> {
            expanded[0] = !expanded[0];
            subButtonsColumn.setVisibility(expanded[0] ? View.VISIBLE : View.GONE);
            // Rotating the "+" by 45 degrees marks the open state; the 150 ms animation goes back
            // to 0 when closed.
            mainFab.animate().rotation(expanded[0] ? 45 : 0).setDuration(150).start();
        });
        corner.addView(mainFab);
    }

    /**
     * Creates a circular button of the given color/size. Prefers a bundled drawable
     * (iconName, e.g. "fab_icon_2") when one is supplied and exists; otherwise falls
     * back to a centered text glyph.
     */
    private View createCircleButton(String glyph, String iconName, int bgColor, int sizeDp) {
        float density = getResources().getDisplayMetrics().density;
        // Size is given in dp and converted here; for example, 56 dp at density 3 gives 168 px
        // square.
        int sizePx = (int) (sizeDp * density);

        FrameLayout circle = new FrameLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizePx, sizePx);
        circle.setLayoutParams(params);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(bgColor);
        circle.setBackground(bg);
        // Elevation is given in dp, so the shadow depth scales with screen density.
        circle.setElevation(8f * density);
        circle.setClickable(true);
        circle.setFocusable(true);

        // A null iconName skips the lookup, and a name with no matching drawable also yields 0,
        // which selects the text glyph.
        int iconRes = (iconName != null)
                ? getResources().getIdentifier(iconName, "drawable", getPackageName())
                : 0;

        if (iconRes != 0) {
            ImageView icon = new ImageView(this);
            icon.setImageResource(iconRes);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int pad = (int) (10 * density);
            icon.setPadding(pad, pad, pad, pad);
            icon.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            circle.addView(icon);
        } else {
            TextView text = new TextView(this);
            text.setText(glyph);
            text.setTextColor(Color.WHITE);
            text.setTextSize(18);
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            circle.addView(text);
        }

        return circle;
    }

    /** QR scanning uses the Google Play services code scanner; needs the camera permission first. */
    private void startQrScan() {
        // Without the camera permission the scan is deferred; onRequestPermissionsResult calls
        // runQrScanner if the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
            return;
        }
        runQrScanner();
    }

    private void runQrScanner() {
        try {
            GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build();
            // The try below covers only setting up the scan; scan errors arrive later through the
            // failure listener.
            GmsBarcodeScanning.getClient(this, options)
                    .startScan()
                    .addOnSuccessListener(barcode -> {
                        String value = barcode.getRawValue();
                        if (value == null || value.isEmpty()) {
                            Toast.makeText(this, "No data found in that code", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A plain URL opens directly; anything else is appended to the current
                        // URL as a "qr" query parameter.
                        if (value.startsWith("http://") || value.startsWith("https://")) {
                            webView.loadUrl(value);
                        } else {
                            String current = webView.getUrl();
                            if (current == null) current = getString(R.string.app_url);
                            String separator = current.contains("?") ? "&" : "?";
                            webView.loadUrl(current + separator + "qr=" + Uri.encode(value));
                        }
                    })
                    .addOnCanceledListener(() ->
                            Toast.makeText(this, "Scan cancelled", Toast.LENGTH_SHORT).show())
                    .addOnFailureListener(e ->
                            Toast.makeText(this, "Could not scan QR code: " + e.getMessage(), Toast.LENGTH_LONG).show());
        } catch (Exception e) {
            // Reached when the scanner client cannot be created or started at all.
            Toast.makeText(this, "QR scanner is unavailable on this device", Toast.LENGTH_SHORT).show();
        }
    }
}
