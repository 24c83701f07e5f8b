/*
 * Checks what MainActivity sets up as it starts: the loaded URL, WebView settings, window flags,
 * the push topic subscription and the notification permission request. Tests that need the
 * project's real nav_config.json and strings build MainActivity directly. The others go through
 * ConfiguredActivity to swap in a config or single string values.
 */
package com.lorletra.webviewapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1, 6, 17 and 18: what the start does. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithTheProjectsOwnConfigAndLoadsAppUrl() {
        // Built directly, so these expectations describe the project's own config, with the top
        // bar on and geolocation off.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();

        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getBuiltInZoomControls());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        // Mixed content is never allowed, so https pages cannot load http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(((RoboWebSettings) settings).getGeolocationEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        // Zero means FLAG_SECURE is off by default and screenshots remain possible.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void preventScreenshotsSetsFlagSecure() {
        MainActivity activity = ConfiguredActivity.start("{}", R.string.prevent_screenshots, "true");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void startSubscribesToThePushTopicAndAsksForNotifications() {
        // Built with no intent and with the real push_topic string.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the first FirebaseMessaging log line is checked; it names the topic from the
        // push_topic string.
        assertEquals("Subscribed to topic all", ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void emptyPushTopicAndHeldNotificationPermissionAskNothing() {
        // Both conditions for skipping are set at once: the permission is held and the topic
        // string is emptied. Neither a log line nor a request may then appear.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = ConfiguredActivity.start("{}", R.string.push_topic, "");
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").isEmpty());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void configTurnsZoomCacheAgentGeolocationAndClipboard() {
        // Each config key moves its setting away from the default the first test checks.
        WebView webView = ConfiguredActivity.start("{\"enable_pinch_zoom\":false,\"disable_cache\":true,"
                + "\"custom_user_agent\":\"TestAgent/1\",\"enable_geolocation\":true,\"enable_clipboard\":false}")
                .findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();

        assertFalse(settings.supportZoom());
        assertFalse(settings.getBuiltInZoomControls());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals("TestAgent/1", settings.getUserAgentString());
        assertTrue(((RoboWebSettings) settings).getGeolocationEnabled());
        // With enable_clipboard false, haptic feedback is off and a long-click listener returns
        // true, consuming the long press.
        assertFalse(webView.isHapticFeedbackEnabled());
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
    }

    @Test
    public void brokenConfigFallsBackToTheDefaults() {
        // Unparsable JSON must not crash the start; the built-in defaults apply instead.
        MainActivity activity = ConfiguredActivity.start("{ not json");
        WebView webView = activity.findViewById(R.id.webview);

        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().supportZoom());
        // The built-in defaults differ from the project's config: both bars are hidden here, while
        // the project's config shows the top bar.
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
    }
}
