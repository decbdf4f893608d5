package com.cytezo.office.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {
    private static final String OFFICE = BuildConfig.OFFICE_ORIGIN + "/office/";

    private final CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
    private final String loadingPanel = activity.getString(R.string.loading) + " progress";

    @Test
    public void launchShowsLoadingPanelAndLoadsOfficePage() {
        assertEquals(loadingPanel, status());
        WebView view = officeView();
        assertEquals(OFFICE, shadowOf(view).getLastLoadedUrl());
        WebSettings settings = view.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertTrue(ServiceWorkerController.getInstance().getServiceWorkerWebSettings().getBlockNetworkLoads());
    }

    private WebView officeView() {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.office_content)).getChildAt(0);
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
}
