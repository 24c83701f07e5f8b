/*
 * Exercises the navigation views MainActivity builds from its JSON config: top bar, hamburger
 * menus, bottom bar, floating buttons, back to top and QR scanning. Each test starts a
 * ConfiguredActivity with its own config and finds views by id or by child position. It then
 * clicks them and reads either the WebView's last loaded URL or the next started intent. The QR
 * tests pass the camera's text through the qr.camera system property, which the After method
 * clears so it cannot leak into a later test.
 */
package com.lorletra.webviewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 to 16: top bar, menu, bottom bar, floating buttons, back to top and QR scan. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * A single menu entry; the menu tests count it alongside the share and clear-cache entries.
     */
    private static final String ITEMS = "[{\"label\":\"About\",\"url\":\"https://example.com/about\"}]";
    private MainActivity activity;
    private WebView webView;

    private void start(String json) {
        activity = ConfiguredActivity.start(json);
        webView = activity.findViewById(R.id.webview);
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Casts without checking, so it fails with ClassCastException if the view's background is not
     * a plain colour drawable.
     */
    private static int colourOf(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks only the first match. findViewsWithText matches text that contains the string,
        // ignoring case, so the label needs to be unique in the dialog; no match throws
        // IndexOutOfBoundsException.
        found.get(0).performClick();
    }

    @After
    public void forgetTheCamerasText() {
        System.clearProperty("qr.camera");
    }

    @Test
    public void topBarTakesItsColoursSizeAndPositionRight() {
        start("{\"enable_top_bar\":true,\"top_bar_color\":\"#FF0000\",\"top_bar_title_color\":\"#00FF00\","
                + "\"top_bar_font_size\":20,\"hamburger_icon_color\":\"#0000FF\",\"top_bar_position\":\"right\"}");
        ViewGroup topBar = activity.findViewById(R.id.top_bar);
        TextView title = activity.findViewById(R.id.top_bar_title);
        ViewGroup hamburger = activity.findViewById(R.id.hamburger_button);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        assertEquals(Color.RED, colourOf(topBar));
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(Color.GREEN, title.getCurrentTextColor());
        assertEquals(20f, title.getTextSize(), 0.01f);
        // The hamburger's first child takes the icon colour, blue from #0000FF.
        assertEquals(Color.BLUE, colourOf(hamburger.getChildAt(0)));
        // Position right puts the hamburger first in the bar and moves the logo container's
        // content to the end.
        assertEquals(hamburger, topBar.getChildAt(0));
        assertEquals(Gravity.END | Gravity.CENTER_VERTICAL, ((LinearLayout) activity.findViewById(R.id.logo_container)).getGravity());
    }

    @Test
    public void topBarCentresHidesTitleAndFallsBackOnABadColour() {
        start("{\"enable_top_bar\":true,\"enable_top_bar_title\":false,\"top_bar_position\":\"center\","
                + "\"hamburger_icon_color\":\"blue-ish\"}");
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar_title).getVisibility());
        assertEquals(Gravity.CENTER, ((LinearLayout) activity.findViewById(R.id.logo_container)).getGravity());
        // The unparsable colour blue-ish is expected to fall back to white, checked here on the
        // hamburger's third child.
        assertEquals(Color.WHITE, colourOf(((ViewGroup) activity.findViewById(R.id.hamburger_button)).getChildAt(2)));
    }

    @Test
    public void dropdownMenuLoadsItemsSharesAndClearsCache() {
        start("{\"enable_top_bar\":true,\"enable_sharing\":true,\"menu_items\":" + ITEMS + "}");
        // Set before the menu opens so the clear-cache action can be seen removing it.
        CookieManager.getInstance().setCookie("https://example.com", "sid=1");
        activity.findViewById(R.id.hamburger_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Three entries: the one item from ITEMS plus, as the later actions show, share and clear
        // cache.
        assertEquals(3, popup.getMenu().size());

        // Id 0 is the first configured entry; performIdentifierAction runs the menu's click
        // handling without the popup being drawn.
        popup.getMenu().performIdentifierAction(0, 0);
        assertEquals("https://example.com/about", loaded());

        popup.getMenu().performIdentifierAction(9998, 0);
        // Sharing starts a chooser whose wrapped EXTRA_INTENT carries the current page's URL as
        // text, which is the About page just loaded.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.com/about", shared.getStringExtra(Intent.EXTRA_TEXT));

        popup.getMenu().performIdentifierAction(9999, 0);
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
        // After clearing, the app URL is loaded afresh.
        assertEquals("https://example.com/", loaded());
    }

    @Test
    public void dialogMenusInEveryStyleLoadItemsAndClearCache() {
        // Every style runs in one test with a freshly started activity each time, and the style
        // name labels any failing assertion.
        for (String style : new String[]{"panel", "bottom_sheet", "fullscreen", "grid"}) {
            start("{\"enable_top_bar\":true,\"menu_style\":\"" + style + "\",\"menu_items\":" + ITEMS + "}");
            activity.findViewById(R.id.hamburger_button).performClick();
            Dialog menu = ShadowDialog.getLatestDialog();
            clickText(menu.getWindow().getDecorView(), "About");
            assertEquals(style, "https://example.com/about", loaded());
            // Picking an entry must also dismiss its dialog.
            assertTrue(style, shadowOf(menu).hasBeenDismissed());

            // The menu is reopened because the first choice dismissed it.
            activity.findViewById(R.id.hamburger_button).performClick();
            clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Clear Cache");
            assertTrue(style, shadowOf(webView).wasClearCacheCalled());
            assertEquals(style, "https://example.com/", loaded());
        }
    }

    @Test
    public void bottomBarButtonsShowIconOrEmojiAndDoTheirActions() {
        start("{\"enable_bottom_bar\":true,\"bottom_bar_items\":["
                + "{\"label\":\"Home\",\"action_type\":\"url\",\"value\":\"https://example.com/home\",\"has_icon\":true},"
                + "{\"label\":\"Chat\",\"action_type\":\"whatsapp\",\"value\":\"+1 555-0100\",\"has_icon\":true},"
                + "{\"label\":\"Call\",\"action_type\":\"call\",\"value\":\"5550100\"},"
                + "{\"label\":\"Mail\",\"action_type\":\"email\",\"value\":\"a@example.org\"}]}");
        ViewGroup bar = activity.findViewById(R.id.bottom_bar);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(4, bar.getChildCount());
        // The first cell is a container whose first child is an ImageView for the icon.
        assertTrue(((ViewGroup) bar.getChildAt(0)).getChildAt(0) instanceof ImageView);
        // Chat also sets has_icon, yet it is expected as a single TextView: a fixed prefix, a
        // space, then its label.
        assertEquals("\uD83D\uDCAC Chat", ((TextView) bar.getChildAt(1)).getText().toString());

        bar.getChildAt(0).performClick();
        assertEquals("https://example.com/home", loaded());
        bar.getChildAt(1).performClick();
        assertEquals("https://wa.me/15550100", shadow.getNextStartedActivity().getDataString());
        bar.getChildAt(2).performClick();
        Intent dial = shadow.getNextStartedActivity();
        // Call uses ACTION_DIAL, which opens the dialer with the number rather than placing the
        // call. Action and data are joined so one assertion checks both.
        assertEquals(Intent.ACTION_DIAL + " tel:5550100", dial.getAction() + " " + dial.getDataString());
        bar.getChildAt(3).performClick();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:a@example.org", mail.getAction() + " " + mail.getDataString());
    }

    @Test
    public void singleFloatingButtonDoesItsItemsAction() {
        // A single-style button goes in the corner that fab_position names, here the top-left
        // container.
        start("{\"fab_style\":\"single\",\"fab_position\":\"top_left\",\"fab_items\":[{\"action_type\":\"call\",\"value\":\"123\"}]}");
        ViewGroup corner = activity.findViewById(R.id.floating_top_left);
        assertEquals(1, corner.getChildCount());
        corner.getChildAt(0).performClick();
        assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void expandingFloatingButtonTogglesUpToFourSubButtonsAboveTheBottomBar() {
        String item = "{\"action_type\":\"url\",\"value\":\"https://example.com/fab\"}";
        // Five items are given so the limit can be seen dropping the fifth.
        start("{\"fab_style\":\"expand\",\"enable_bottom_bar\":true,\"fab_items\":["
                + String.join(",", item, item, item, item, item) + "]}");
        ViewGroup corner = activity.findViewById(R.id.floating_bottom_right);
        ViewGroup subButtons = (ViewGroup) corner.getChildAt(0);
        // The toggle is taken as the corner's last child, after the sub-button column.
        View plus = corner.getChildAt(corner.getChildCount() - 1);
        float density = activity.getResources().getDisplayMetrics().density;
        // With the bottom bar on, the corner is lifted 72 dp, converted to pixels and truncated;
        // at density 2.0 that is a 144 px bottom margin.
        assertEquals((int) (72 * density), ((ViewGroup.MarginLayoutParams) corner.getLayoutParams()).bottomMargin);
        assertEquals(8, subButtons.getChildCount()); // four buttons, each with its spacer
        // Sub-buttons start hidden until the toggle is tapped.
        assertEquals(View.GONE, subButtons.getVisibility());

        plus.performClick();
        assertEquals(View.VISIBLE, subButtons.getVisibility());
        // Child 0 is the first sub-button, because each button is followed by its spacer.
        subButtons.getChildAt(0).performClick();
        assertEquals("https://example.com/fab", loaded());
        plus.performClick();
        assertEquals(View.GONE, subButtons.getVisibility());
    }

    @Test
    public void backToTopShowsPast400AndScrollsThePageUp() {
        start("{\"enable_back_to_top\":true}");
        // The back-to-top button is the first child of the bottom-left corner.
        View button = ((ViewGroup) activity.findViewById(R.id.floating_bottom_left)).getChildAt(0);
        assertEquals(View.GONE, button.getVisibility());
        // Scrolling to 500 crosses the 400 mark, which should show the button within the scroll
        // call itself, with no looper idling.
        webView.scrollTo(0, 500);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The page is scrolled back up by JavaScript run in the page, not by WebView.scrollTo.
        assertEquals("window.scrollTo({top:0,behavior:'smooth'})", shadowOf(webView).getLastEvaluatedJavascript());
    }

    /** Taps the scan button with the camera allowed and seeing the given text (null: nothing, a cancel). */
    private void scan(String seen) {
        // With the permission already granted, the click goes straight to scanning instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        if (seen != null) System.setProperty("qr.camera", seen);
        ((ViewGroup) activity.findViewById(R.id.floating_top_right)).getChildAt(0).performClick();
        // Idling the main looper runs any work the click posted, so the result is in place before
        // the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrScanAsksForTheCameraThenLoadsAUrlOrAddsTextAsQr() {
        start("{\"enable_qr_scan\":true}");
        ((ViewGroup) activity.findViewById(R.id.floating_top_right)).getChildAt(0).performClick();
        // Without the permission, the first tap must ask for the camera; the test never answers,
        // so nothing is scanned.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        scan("https://example.com/scanned");
        assertEquals("https://example.com/scanned", loaded());
        scan("table 7");
        // Text that is not a URL is appended to the current page as the qr query parameter,
        // URL-encoded so the space becomes %20. The current page here is the one the previous scan
        // loaded.
        assertEquals("https://example.com/scanned?qr=table%207", loaded());
    }

    @Test
    public void qrScanRefusedEmptyCancelledAndFailedEachShowAToast() {
        start("{\"enable_qr_scan\":true}");
        String[] camera = {Manifest.permission.CAMERA};
        // The permission result is delivered by hand with the request code the test expects the
        // scan to use; a refusal shows the permission toast.
        activity.onRequestPermissionsResult(51428, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is needed to scan QR codes", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(51428, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Only the callback says granted; the shadow application still holds no camera permission,
        // and the scan that follows is expected to fail with this toast.
        assertEquals("Could not scan QR code: camera permission not granted", ShadowToast.getTextOfLatestToast());

        scan("");
        // An empty read counts as no data rather than as text to append.
        assertEquals("No data found in that code", ShadowToast.getTextOfLatestToast());
        // Cleared by hand because the earlier scan set it to empty text, and scan(null) does not
        // reset it.
        System.clearProperty("qr.camera");
        scan(null);
        assertEquals("Scan cancelled", ShadowToast.getTextOfLatestToast());
    }
}
