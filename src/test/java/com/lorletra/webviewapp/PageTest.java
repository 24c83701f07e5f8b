/*
 * Checks how MainActivity reacts to WebView callbacks and to user input around the page. Most
 * tests start a ConfiguredActivity with a JSON config, and sometimes string overrides. They then
 * call the WebViewClient or WebChromeClient the activity installed and inspect views, shadow
 * counters, started intents or toasts. The file chooser and geolocation helpers restart the
 * activity on each call, so one test can try several inputs.
 */
package com.lorletra.webviewapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5 and 7 to 10: page states, pull to refresh, file upload, geolocation, downloads, back. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Matches the app URL the activity falls back to with an empty config.
     */
    private static final String PAGE = "https://example.com/";
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    private void start(String json, Object... strings) {
        activity = ConfiguredActivity.start(json, strings);
        webView = activity.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void loaderShowsTintedOnPageStartAndHidesOnFinish() {
        start("{\"enable_custom_loader\":true,\"top_bar_color\":\"#FF0000\"}");
        View loader = activity.findViewById(R.id.custom_loader);
        client.onPageStarted(webView, PAGE, null);
        assertEquals(View.VISIBLE, loader.getVisibility());
        ProgressBar spinner = activity.findViewById(R.id.custom_loader_spinner);
        // The spinner tint comes from top_bar_color, red here; the loader has no colour key of its
        // own.
        assertEquals(Color.RED, spinner.getIndeterminateTintList().getDefaultColor());
        client.onPageFinished(webView, PAGE);
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void loaderStaysHiddenWhenNotEnabled() {
        start("{}");
        client.onPageStarted(webView, PAGE, null);
        assertEquals(View.GONE, activity.findViewById(R.id.custom_loader).getVisibility());
    }

    @Test
    public void loadErrorShowsTheConfiguredOfflineScreenAndRetryReloads() {
        start("{\"no_internet_message\":\"You are offline\",\"no_internet_bg_color\":\"#00FF00\"}");
        View offline = activity.findViewById(R.id.offline_view);
        // A device's order for a failed load: started, error, finished.
        client.onPageStarted(webView, PAGE, null);
        // ERROR_HOST_LOOKUP is the code for a host that cannot be resolved. The offline screen
        // must still be showing after onPageFinished, so finishing must not undo the error.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
        client.onPageFinished(webView, PAGE);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("You are offline", ((TextView) activity.findViewById(R.id.offline_message)).getText().toString());
        // The background comes from no_internet_bg_color, green from #00FF00.
        assertEquals(Color.GREEN, ((ColorDrawable) offline.getBackground()).getColor());

        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        // A count of exactly one catches a retry that reloads more than once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void unparsableOfflineColourLeavesTheBackgroundAlone() {
        start("{\"no_internet_bg_color\":\"not-a-colour\"}");
        // With an unparsable colour no background is set at all, so the view keeps the null
        // background it started with.
        assertNull(activity.findViewById(R.id.offline_view).getBackground());
    }

    @Test
    public void sslErrorsAreCancelled() {
        start("{}");
        List<String> calls = new ArrayList<>();
        // The handler records every call so the test can show that cancel ran and proceed never
        // did; the SslError itself is passed as null.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.add("proceed");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        }, null);
        // A list of exactly one cancel means any proceed call would have shown up here.
        assertEquals(List.of("cancel"), calls);
    }

    @Test
    public void pullToRefreshReloadsThePage() throws Exception {
        start("{}");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // Pull to refresh is on unless the string resource turns it off.
        assertTrue(swipe.isEnabled());
        // What a finished pull calls: the spinner animation that calls it needs frames Robolectric does not draw.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void pullToRefreshIsOffWhenTheStringSaysSo() {
        // String overrides come in pairs of resource id and value; only enable_pull_refresh is
        // replaced.
        start("{}", R.string.enable_pull_refresh, "false");
        assertFalse(activity.findViewById(R.id.swipe_refresh).isEnabled());
    }

    private Uri[] chooseFile(int resultCode, Intent data) {
        start("{}");
        // Starts at a non-null value so a cancel can be told apart: a callback with null replaces
        // it, while no callback at all leaves Uri.EMPTY.
        Uri[][] received = {{Uri.EMPTY}};
        // Returning true tells the WebView the app has taken the callback. The stub params
        // describe a single image pick.
        assertTrue(chrome.onShowFileChooser(webView, value -> received[0] = value, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        }));
        // The chooser must be started for a result, and its action must be the GET_CONTENT that
        // createIntent builds.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // receiveResult delivers the result back to the activity, which should pass the chosen
        // URIs to the callback.
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
        return received[0];
    }

    @Test
    public void fileInputGetsTheChosenFiles() {
        Uri file = Uri.parse("content://media/external/images/1");
        // A single pick comes back as the intent's data.
        assertArrayEquals(new Uri[]{file}, chooseFile(Activity.RESULT_OK, new Intent().setData(file)));
        Uri second = Uri.parse("content://media/external/images/2");
        ClipData several = ClipData.newRawUri(null, file);
        several.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(several);
        // Several picks come back as ClipData and must be returned in ClipData order.
        assertArrayEquals(new Uri[]{file, second}, chooseFile(Activity.RESULT_OK, picked));
    }

    @Test
    public void cancelledFileChoiceSendsNull() {
        // A cancel must still answer the callback, with null.
        assertNull(chooseFile(Activity.RESULT_CANCELED, null));
    }

    private Boolean geolocationAnswer(String json, boolean held, Integer userAnswer) {
        start(json);
        // held grants fine location before the prompt, as if the user had allowed it earlier.
        if (held) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Stays null if the callback never runs; the callers' assertTrue and assertFalse then fail
        // while unboxing it.
        Boolean[] allowed = {null};
        chrome.onGeolocationPermissionsShowPrompt(PAGE, (origin, allow, retain) -> allowed[0] = allow);
        // A non-null userAnswer means a runtime request is expected: the test checks it asks for
        // fine location and answers it with that result.
        if (userAnswer != null) {
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{userAnswer});
        }
        return allowed[0];
    }

    @Test
    public void geolocationFollowsConfigAndPermission() {
        // The cases are: granted when asked, already held, and held but disabled in config, which
        // must deny.
        assertTrue(geolocationAnswer("{\"enable_geolocation\":true}", false, PackageManager.PERMISSION_GRANTED));
        assertTrue(geolocationAnswer("{\"enable_geolocation\":true}", true, null));
        assertFalse(geolocationAnswer("{}", true, null));
    }

    @Test
    public void refusedLocationPermissionDeniesThePage() {
        assertFalse(geolocationAnswer("{\"enable_geolocation\":true}", false, PackageManager.PERMISSION_DENIED));
    }

    @Test
    public void downloadIsQueuedWithCookiesUserAgentAndFileName() {
        start("{}");
        String url = "https://example.com/files/report.pdf";
        CookieManager.getInstance().setCookie(url, "sid=42");
        // The arguments are URL, user agent, content disposition, MIME type and content length.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "Agent/1", "", "application/pdf", 100);

        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        // The title report.pdf is the file name taken from the URL.
        assertEquals("report.pdf", request.getTitle().toString());
        // The cookie header is checked under the lower-case name cookie, carrying the value
        // CookieManager holds for the URL.
        assertTrue(request.getRequestHeaders().contains(android.util.Pair.create("cookie", "sid=42")));
        assertTrue(request.getRequestHeaders().contains(android.util.Pair.create("User-Agent", "Agent/1")));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsOffInConfigRegisterNoListener() {
        start("{\"enable_downloads\":false}");
        // No listener means the WebView has no download handling at all.
        assertNull(shadowOf(webView).getDownloadListener());
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        start("{}");
        // setCanGoBack fakes history, since nothing was actually navigated.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, back falls through to finishing the activity.
        assertTrue(activity.isFinishing());
    }
}
