/*
 * Drives MainActivity's link handling to check how URLs are routed. The launch tests build a fresh
 * MainActivity for each link and read the first URL its WebView loaded. The routing tests start a
 * ConfiguredActivity with a chosen JSON config, call shouldOverrideUrlLoading on the installed
 * WebViewClient and inspect the intent the activity started next. A true return means the app took
 * the link away from the WebView; false means the WebView keeps it.
 */
package com.lorletra.webviewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: deep links at launch, and in-page link routing. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private WebView webView;
    private WebViewClient client;
    private ShadowActivity activity;

    /**
     * Keeps the shadow activity rather than the activity because every check reads its queue of
     * started intents.
     */
    private void start(String json) {
        MainActivity started = ConfiguredActivity.start(json);
        activity = shadowOf(started);
        webView = started.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
    }

    private static String loadedAtLaunch(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Uses plain MainActivity, so the project's own raw nav_config.json decides the app host
        // and app URL.
        WebView webView = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void deepLinksOpenTheirPageOnTheAppHostElseAppUrl() {
        assertEquals("https://example.com/docs/start?x=1", loadedAtLaunch("webviewapp://docs/start?x=1"));
        assertEquals("https://shop.example.com/cart", loadedAtLaunch("https://shop.example.com/cart"));
        assertEquals("https://example.com/", loadedAtLaunch("https://other.org/page"));
    }

    @Test
    public void callMailSmsAndWhatsAppLinksGoToAnOutsideApp() {
        start("{}");
        for (String url : new String[]{"tel:+15550100", "mailto:a@example.org", "sms:+15550100", "https://wa.me/15550100"}) {
            // Each scheme must be consumed (true) and handed on as an ACTION_VIEW intent that
            // carries the exact URL.
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent intent = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
    }

    @Test
    public void appHostAndSubdomainsStayOtherHostsGoToTheBrowser() {
        start("{}");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/a"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://blog.example.com/a"));
        // Null here proves that neither in-host link started anything.
        assertNull(activity.getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.org/a"));
        Intent intent = activity.getNextStartedActivity();
        assertEquals("https://other.org/a", intent.getDataString());
        // Custom Tabs intents carry EXTRA_SESSION, so its absence marks a plain browser intent in
        // the default mode.
        assertFalse(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void inAppBrowserModeOpensHttpsInACustomTab() {
        start("{\"external_link_mode\":\"in_app_browser\"}");
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.org/a"));
        assertTrue(activity.getNextStartedActivity().hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // In this mode only https goes to a custom tab; plain http still gets an ordinary view
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.org/a"));
        assertFalse(activity.getNextStartedActivity().hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void noAppForALinkShowsAToast() {
        start("{}");
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that nothing resolves, and the test expects that to surface as this toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        assertEquals("No app found to handle this link", ShadowToast.getTextOfLatestToast());
    }
}
