/*
 * Stands in for the phone's home screen: under Robolectric it launches the real CloudActivity, as
 * a tap on the launcher icon would, and prints what the screen then shows. The README's start
 * command runs it; its name keeps it out of the test run.
 */
package com.cytezo.office.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    @Test
    public void launch() {
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        ViewGroup content = activity.findViewById(R.id.office_content);
        WebView office = (WebView) content.getChildAt(0);
        System.out.println("status panel: " + shown(activity, R.id.status_panel));
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.status_title)).getText());
        System.out.println("hint: " + shown(activity, R.id.status_hint)
            + ", progress: " + shown(activity, R.id.loading_progress)
            + ", retry: " + shown(activity, R.id.retry));
        System.out.println("web view loads: " + (office == null ? "nothing" : shadowOf(office).getLastLoadedUrl()));
    }

    private static String shown(CloudActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
