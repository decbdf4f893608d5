/*
 * Shows the office web app in a WebView kept to one HTTPS origin, with a status panel over it
 * while loading or after a failure. openOffice always disposes of any old WebView, builds and
 * configures a new one and loads the office page. OfficeClient then hides the panel on the first
 * visible commit from the origin, or calls showFailure on main-frame errors; retry runs openOffice
 * again. Requests to other hosts are blocked, except a share link the user confirms. File-chooser
 * requests go to AttachmentPicker, and its results come back through onActivityResult. Checks on
 * loading and on officeView identity stop callbacks from a discarded WebView changing the UI.
 */
package com.cytezo.office.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

public final class CloudActivity extends Activity {
    /**
     * Parsed once; only its encoded authority is compared in isOfficeOrigin.
     */
    private static final Uri ORIGIN = Uri.parse(BuildConfig.OFFICE_ORIGIN);
    private static final String TAG = "NatOfficeCloud";
    private FrameLayout content;
    private View statusPanel;
    private TextView title;
    private TextView hint;
    private View progress;
    private View retry;
    private WebView officeView;
    private AttachmentPicker attachments;
    /**
     * True from openOffice until the first page commit from the origin or a failure;
     * onPageCommitVisible acts only while it is set.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Release builds turn off remote debugging of web contents.
        if (!BuildConfig.DEBUG) WebView.setWebContentsDebuggingEnabled(false);
        attachments = new AttachmentPicker(this);
        setContentView(R.layout.activity_main);
        content = findViewById(R.id.office_content);
        statusPanel = findViewById(R.id.status_panel);
        title = findViewById(R.id.status_title);
        hint = findViewById(R.id.status_hint);
        progress = findViewById(R.id.loading_progress);
        retry = findViewById(R.id.retry);
        retry.setOnClickListener(view -> openOffice());

        // On API 35 and later the root is padded by the system bar, cutout and keyboard insets;
        // the insets are returned unconsumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View root = findViewById(R.id.office_root);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime()
                );
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
            // Asks for insets now so the listener runs for the current window.
            root.requestApplyInsets();
        }
        openOffice();
    }

    private void openOffice() {
        // Disposing first means a retry never leaves two WebViews and any pending attachment
        // request is answered with null.
        disposeOfficeView();
        loading = true;
        // Web content is hidden from accessibility services while the status panel covers it.
        content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        statusPanel.setVisibility(View.VISIBLE);
        title.setText(R.string.loading);
        hint.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        try {
            officeView = new WebView(this);
            configureWebView(officeView);
            content.addView(officeView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));
            officeView.loadUrl(BuildConfig.OFFICE_ORIGIN + "/office/");
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not initialize the office view", error);
            disposeOfficeView();
            showFailure(R.string.webview_error);
        }
    }

    private void configureWebView(WebView webView) {
        // JavaScript and DOM storage are on; file and content access, geolocation and pop-up
        // windows are off, and mixed content is never loaded.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setBlockNetworkLoads(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Cookies are accepted, but third-party cookies are refused for this view.
        cookies.setAcceptThirdPartyCookies(webView, false);

        // These service worker settings apply process-wide, and service workers get no network
        // loads.
        ServiceWorkerWebSettings workerSettings = ServiceWorkerController.getInstance()
            .getServiceWorkerWebSettings();
        workerSettings.setBlockNetworkLoads(true);
        workerSettings.setAllowFileAccess(false);
        workerSettings.setAllowContentAccess(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                WebView view,
                ValueCallback<Uri[]> callback,
                FileChooserParams params
            ) {
                // canAttach is passed as a supplier so the picker can ask it both at open and
                // again when delivering a file.
                return attachments.open(callback, params, () -> canAttach(view));
            }
        });
        webView.setWebViewClient(new OfficeClient());
    }

    private void showFailure(int message) {
        // Cancelling an attachment and clearing loading mean a late commit can no longer hide the
        // failure panel.
        attachments.cancel();
        loading = false;
        content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        statusPanel.setVisibility(View.VISIBLE);
        title.setText(R.string.cloud_unavailable);
        hint.setText(message);
        hint.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
    }

    /**
     * When there is no view, this only cancels a pending attachment, so repeated calls are
     * harmless.
     */
    private void disposeOfficeView() {
        attachments.cancel();
        if (officeView == null) return;
        content.removeView(officeView);
        officeView.destroy();
        officeView = null;
    }

    @Override
    protected void onDestroy() {
        // The view is disposed of before close stops the picker's executor.
        disposeOfficeView();
        attachments.close();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes get only the superclass handling.
        if (requestCode == AttachmentPicker.REQUEST_CODE) attachments.onResult(resultCode, data);
    }

    @Override
    protected void onPause() {
        // Writes cookies to storage before the activity goes to the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /**
     * Needs the https scheme and an exact encoded authority match, so http, another subdomain or
     * an explicit port that the origin lacks all fail.
     */
    private static boolean isOfficeOrigin(Uri uri) {
        return "https".equals(uri.getScheme())
            && ORIGIN.getEncodedAuthority().equals(uri.getEncodedAuthority());
    }

    private boolean canAttach(WebView view) {
        // Attaching is allowed only from the current view, only while the status panel is hidden,
        // and only when its current URL is on the office origin.
        String pageUrl = view == officeView && statusPanel.getVisibility() == View.GONE ? view.getUrl() : null;
        return pageUrl != null && isOfficeOrigin(Uri.parse(pageUrl));
    }

    /**
     * Matches https links to the exact share host whose path is a slash and 8 to 15 digits not
     * starting with 0, with no fragment; a query is allowed. "/12345678" passes, but "/1234567"
     * and "/01234567" fail.
     */
    private static boolean isWhatsAppShare(Uri uri) {
        String path = uri.getEncodedPath();
        return "https".equals(uri.getScheme())
            && "wa.me".equals(uri.getEncodedAuthority())
            && path != null
            && path.matches("/[1-9][0-9]{7,14}")
            && uri.getEncodedFragment() == null;
    }

    private void confirmShare(Uri uri) {
        // Only the positive button opens the link, through a chooser; if nothing can handle it, a
        // toast is shown.
        new AlertDialog.Builder(this)
            .setTitle(R.string.share_title)
            .setMessage(R.string.share_hint)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.share_open, (dialog, which) -> {
                try {
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), getString(R.string.share_title)));
                } catch (ActivityNotFoundException error) {
                    Toast.makeText(this, R.string.share_unavailable, Toast.LENGTH_SHORT).show();
                }
            })
            .show();
    }

    private final class OfficeClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Any new page load in the current view answers a pending file request with null, so a
            // file is never handed to a page other than the one that asked.
            if (view == officeView) attachments.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Main-frame loads on the office origin go on in the WebView, and every other load is
            // stopped. Only a user-started GET to a share link that is not a redirect brings up
            // the confirmation dialog.
            if (request.isForMainFrame() && isOfficeOrigin(uri)) return false;
            if (request.isForMainFrame() && request.hasGesture()
                && "GET".equals(request.getMethod())
                && !request.isRedirect()
                && isWhatsAppShare(uri)) {
                confirmShare(uri);
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Office origin requests and data: subresources pass through. Everything else,
            // including main-frame data: URLs and other hosts, gets an empty 403 marked no-store.
            if (isOfficeOrigin(uri) || (!request.isForMainFrame() && "data".equals(uri.getScheme()))) return null;
            return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                HttpURLConnection.HTTP_FORBIDDEN,
                "Forbidden",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0])
            );
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cookies are written to storage after each office page finishes.
            if (view == officeView && isOfficeOrigin(Uri.parse(url))) CookieManager.getInstance().flush();
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Only the first visible commit from the origin while loading is set hides the panel
            // and lets accessibility services see the web content.
            if (view == officeView && loading && isOfficeOrigin(Uri.parse(url))) {
                loading = false;
                statusPanel.setVisibility(View.GONE);
                content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource errors are ignored; only a failed main-frame load shows the failure
            // panel.
            if (view == officeView && request.isForMainFrame()) {
                showFailure(R.string.cloud_retry_hint);
            }
        }

        @Override
        public void onReceivedHttpError(
            WebView view,
            WebResourceRequest request,
            WebResourceResponse response
        ) {
            // Only main-frame 5xx responses count as failures; other HTTP errors are shown by the
            // page itself.
            if (view == officeView && request.isForMainFrame() && response.getStatusCode() >= 500) {
                showFailure(R.string.cloud_retry_hint);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (view == officeView) {
                disposeOfficeView();
                showFailure(R.string.webview_error);
            }
            return true;
        }
    }
}
