/*
 * Checks CloudActivity under Robolectric through the WebViewClient attached to the office WebView,
 * which is always read as the first child of office_content so that retries are followed. Each
 * test calls the client's callbacks directly with hand-built requests, errors and responses. It
 * then reads the outcome from the status panel, launched intents, dialogs, toasts and the root's
 * padding. status() flattens the panel into one string: the title followed by whichever of hint,
 * progress and retry show, or hidden.
 */
package com.cytezo.office.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {
    private static final String OFFICE = BuildConfig.OFFICE_ORIGIN + "/office/";

    private final CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
    /**
     * status() for the launch state: the loading title with only the progress bar shown.
     */
    private final String loadingPanel = activity.getString(R.string.loading) + " progress";

    @Test
    public void launchShowsLoadingPanelAndLoadsOfficePage() {
        assertEquals(loadingPanel, status());
        WebView view = officeView();
        assertEquals(OFFICE, shadowOf(view).getLastLoadedUrl());
        WebSettings settings = view.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        // File access is off and, through ShadowServiceWorkerController, service-worker network
        // loads are blocked.
        assertFalse(settings.getAllowFileAccess());
        assertTrue(ServiceWorkerController.getInstance().getServiceWorkerWebSettings().getBlockNetworkLoads());
    }

    @Test
    public void firstVisibleCommitFromOriginRevealsThePage() {
        View content = activity.findViewById(R.id.office_content);
        WebView view = officeView();
        // A commit from another origin neither hides the panel nor exposes the content to
        // accessibility.
        client().onPageCommitVisible(view, "https://other.example/office/");
        assertEquals(loadingPanel, status());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, content.getImportantForAccessibility());

        client().onPageCommitVisible(view, OFFICE);
        assertEquals("hidden", status());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, content.getImportantForAccessibility());
    }

    @Test
    public void mainFrameFailuresShowRetryAndRetryReloads() {
        WebView first = officeView();
        WebViewClient client = client();
        String failed = activity.getString(R.string.cloud_unavailable) + " hint retry";
        // A failed subresource and a main-frame 404 leave the loading panel; only the main-frame
        // 500 below shows the failure.
        client.onReceivedError(first, request(OFFICE + "app.js", false, false, false), error());
        client.onReceivedHttpError(first, request(OFFICE, true, false, false), response(404));
        assertEquals(loadingPanel, status());
        client.onReceivedHttpError(first, request(OFFICE, true, false, false), response(500));
        assertEquals(failed, status());
        assertEquals(activity.getString(R.string.cloud_retry_hint), text(R.id.status_hint));
        // A late commit can no longer hide the failure panel.
        client.onPageCommitVisible(first, OFFICE);
        assertEquals(failed, status());

        // Retry destroys the old view and puts exactly one new view loading OFFICE in its place.
        activity.findViewById(R.id.retry).performClick();
        WebView second = officeView();
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertNotSame(first, second);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.office_content)).getChildCount());
        assertEquals(OFFICE, shadowOf(second).getLastLoadedUrl());
        assertEquals(loadingPanel, status());
        // Callbacks from the discarded view change nothing.
        client.onPageCommitVisible(first, OFFICE);
        client.onReceivedError(first, request(OFFICE, true, false, false), error());
        assertEquals(loadingPanel, status());

        client().onReceivedError(second, request(OFFICE, true, false, false), error());
        assertEquals(failed, status());
        activity.findViewById(R.id.retry).performClick();
        WebView third = officeView();
        // Returning true tells the WebView the lost renderer was handled; the dead view is
        // destroyed and the failure panel shows with the webview_error hint.
        assertTrue(client().onRenderProcessGone(third, null));
        assertTrue(shadowOf(third).wasDestroyCalled());
        assertEquals(activity.getString(R.string.webview_error), text(R.id.status_hint));
        assertEquals(failed, status());
    }

    @Test
    public void navigationStaysOnTheOrigin() {
        WebView view = officeView();
        // false lets the view load the link itself; a same-origin path followed with a gesture is
        // allowed.
        assertFalse(client().shouldOverrideUrlLoading(view, request(OFFICE + "doc/1", true, true, false)));
        for (String url : List.of(
            "http://office.example/office/",
            "https://other.example/office/",
            "https://www.office.example/office/",
            "https://office.example:8443/office/"
        )) {
            // true keeps the view where it is; each of these URLs is expected to be kept out.
            assertTrue(url, client().shouldOverrideUrlLoading(view, request(url, true, true, false)));
        }
    }

    @Test
    public void confirmedShareLinkOpensAChooser() {
        WebView view = officeView();
        String link = "https://wa.me/123456789012345?text=hi";
        // A share link followed with a user gesture is held back behind a dialog; only its
        // positive button starts the chooser.
        assertTrue(client().shouldOverrideUrlLoading(view, request(link, true, true, false)));
        clickOpen();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_VIEW of the exact link, query included.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals(Uri.parse(link), target.getData());

        // Now no activity resolves, so starting the chooser fails and the share_unavailable toast
        // shows.
        shadowOf(activity.getApplication()).checkActivities(true);
        client().shouldOverrideUrlLoading(view, request(link, true, true, false));
        clickOpen();
        assertEquals(activity.getString(R.string.share_unavailable), ShadowToast.getTextOfLatestToast());

        // None of the links below opens a dialog: a redirect, a link without a gesture, one with a
        // fragment, one with seven digits and one with a leading zero are each overridden
        // silently.
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertTrue(client().shouldOverrideUrlLoading(view, request("https://wa.me/12345678", true, true, true)));
        assertTrue(client().shouldOverrideUrlLoading(view, request("https://wa.me/12345678", true, false, false)));
        for (String url : List.of("https://wa.me/12345678#x", "https://wa.me/1234567", "https://wa.me/01234567")) {
            assertTrue(url, client().shouldOverrideUrlLoading(view, request(url, true, true, false)));
        }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void requestsOffTheOriginGetAnEmptyForbidden() throws IOException {
        WebView view = officeView();
        // null lets the WebView fetch normally: a same-origin script and a data: image subresource
        // both pass.
        assertNull(client().shouldInterceptRequest(view, request(OFFICE + "app.js", false, false, false)));
        assertNull(client().shouldInterceptRequest(view, request("data:image/png;base64,AA==", false, false, false)));
        for (WebResourceRequest blocked : List.of(
            request("data:text/html,hi", true, false, false),
            request("https://other.example/app.js", false, false, false)
        )) {
            // A data: HTML main frame and another origin's script each get a 403 with no-store
            // caching and an empty body.
            WebResourceResponse response = client().shouldInterceptRequest(view, blocked);
            assertEquals(403, response.getStatusCode());
            assertEquals("Forbidden", response.getReasonPhrase());
            assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
            assertEquals(-1, response.getData().read());
        }
    }

    @Test
    public void insetsPadTheRootAndStayUnconsumed() {
        View root = activity.findViewById(R.id.office_root);
        // Worked example: system bars give top 40 and bottom 20, the cutout left 30 and the
        // keyboard bottom 300; the expected padding is left 30, top 40, right 0, bottom 300, so
        // the bottom is 300, not the sum 320.
        WindowInsets insets = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 20))
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
            .build();
        // Unconsumed insets still reach the root's children.
        assertFalse(root.dispatchApplyWindowInsets(insets).isConsumed());
        assertEquals(List.of(30, 40, 0, 300),
            List.of(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
    }

    /**
     * Index 0 of office_content is the current view; after a retry it is the new one.
     */
    private WebView officeView() {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.office_content)).getChildAt(0);
    }

    private WebViewClient client() {
        return shadowOf(officeView()).getWebViewClient();
    }

    private void clickOpen() {
        // The latest dialog is the share confirmation; idling runs whatever the click posted to
        // the main looper.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The status title, then which of hint, progress and retry show, or "hidden" with no panel. */
    private String status() {
        if (activity.findViewById(R.id.status_panel).getVisibility() != View.VISIBLE) return "hidden";
        StringBuilder status = new StringBuilder(text(R.id.status_title));
        if (activity.findViewById(R.id.status_hint).getVisibility() == View.VISIBLE) status.append(" hint");
        if (activity.findViewById(R.id.loading_progress).getVisibility() == View.VISIBLE) status.append(" progress");
        if (activity.findViewById(R.id.retry).getVisibility() == View.VISIBLE) status.append(" retry");
        return status.toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * mainFrame, gesture and redirect set the three flags the client's callbacks receive; the URL
     * goes through Uri.parse.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, boolean redirect) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // A host-lookup failure, the error reported when a name does not resolve.
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private static WebResourceResponse response(int status) {
        // Carries only a status code; the body stream is null.
        return new WebResourceResponse("text/html", "UTF-8", status, "Status", Collections.emptyMap(), null);
    }
}
