/*
 * Drives the activity's file chooser the way the office page would. ask hands the office WebView's
 * chrome client a FileChooserParams and returns the intent the activity launched for it, and pick
 * feeds the picker's result back and waits for the page's answer. Every answer the page gets, null
 * included, is appended to answers in order. Each test starts from a committed OFFICE page with a
 * documents provider from another package installed. It then checks which picks reach the page,
 * which are refused with null and a toast, and which page or lifecycle events answer an open
 * request with null.
 */
package com.cytezo.office.cloud;

import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttachmentPickerTest {
    private static final String OFFICE = BuildConfig.OFFICE_ORIGIN + "/office/";
    /**
     * Raw document bytes served by DocumentsStandIn; tests pair them with a matching or a
     * mismatched declared MIME type.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0};
    private static final byte[] PDF = "%PDF-1.7\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity, an
     * empty answers list and its own providers.
     */
    private final ActivityController<CloudActivity> controller = Robolectric.buildActivity(CloudActivity.class).setup();
    private final CloudActivity activity = controller.get();
    /**
     * Every callback value in arrival order; a null entry is a request answered without a file.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private DocumentsStandIn documents;

    @Before
    public void showOfficePage() {
        // Package and authority differ from the app's own;
        // urisOutsideAnotherAppsDocumentsAreRefused shows that a provider under the app's own
        // package is refused.
        documents = DocumentsStandIn.install(activity, "com.example.documents", "com.example.documents");
        // Simulates the OFFICE page becoming visible; after loading another URL, or after retry
        // with no such commit, requests are refused in
        // untrustedOrUnsupportedRequestsLaunchNothing.
        shadowOf(officeView()).getWebViewClient().onPageCommitVisible(officeView(), OFFICE);
    }

    @Test
    public void checkedDocumentsReachThePage() throws InterruptedException {
        Uri png = documents.add("image", "image/png", PNG);
        Intent launched = ask(MODE_OPEN, false);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, launched.getAction());
        assertTrue(launched.hasCategory(Intent.CATEGORY_OPENABLE));
        assertArrayEquals(new String[] {"image/jpeg", "image/png", "application/pdf"},
            launched.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // The default passed is true, so an intent that left the extra out would fail here too.
        assertFalse(launched.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        pick(launched, new Intent().setData(png));
        assertArrayEquals(new Uri[] {png}, answers.get(0));

        Uri pdf = documents.add("report", "application/pdf", PDF);
        // Data and clip data naming the same single URI still count as one document.
        Intent both = new Intent().setData(pdf);
        both.setClipData(ClipData.newRawUri(null, pdf));
        pick(ask(MODE_OPEN, false), both);
        assertArrayEquals(new Uri[] {pdf}, answers.get(1));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void contentThatIsNotItsTypeIsRefusedWithAToast() throws InterruptedException {
        // A PDF type over PNG bytes and a PDF cut to its first four bytes are each refused, so the
        // check reads more than four bytes of content rather than going by the declared type
        // alone.
        pick(ask(MODE_OPEN, false),
            new Intent().setData(documents.add("fake", "application/pdf", PNG)));
        pick(ask(MODE_OPEN, false),
            new Intent().setData(documents.add("short", "application/pdf", Arrays.copyOf(PDF, 4))));
        assertEquals(Arrays.asList(null, null), answers);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.attachment_type_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledOrAmbiguousPicksGiveNull() throws InterruptedException {
        Uri png = documents.add("image", "image/png", PNG);
        Uri pdf = documents.add("report", "application/pdf", PDF);
        // A cancel is delivered without pick and must answer null with no toast.
        shadowOf(activity).receiveResult(ask(MODE_OPEN, false),
            Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
        // Two clip items for one MODE_OPEN request are refused, as is data that names a different
        // URI than the clip.
        Intent two = new Intent();
        two.setClipData(ClipData.newRawUri(null, png));
        two.getClipData().addItem(new ClipData.Item(pdf));
        pick(ask(MODE_OPEN, false), two);
        Intent differing = new Intent().setData(png);
        differing.setClipData(ClipData.newRawUri(null, pdf));
        pick(ask(MODE_OPEN, false), differing);
        assertEquals(Arrays.asList(null, null, null), answers);
    }

    @Test
    public void untrustedOrUnsupportedRequestsLaunchNothing() {
        Intent launched = ask(MODE_OPEN, false);
        // While the first launched picker is still out, a second request is refused at once.
        assertRefused(MODE_OPEN, false);
        // Cancelling answers the first request, so the requests below are refused for their own
        // reasons: multiple mode, capture, another loaded URL, and a view without a commit.
        shadowOf(activity).receiveResult(launched, Activity.RESULT_CANCELED, null);
        assertRefused(MODE_OPEN_MULTIPLE, false);
        assertRefused(MODE_OPEN, true);
        officeView().loadUrl("https://other.example/");
        assertRefused(MODE_OPEN, false);
        officeView().loadUrl(OFFICE);
        // Retry replaces the view; officeView then returns the new one, which has no committed
        // page.
        activity.findViewById(R.id.retry).performClick();
        assertRefused(MODE_OPEN, false);
    }

    @Test
    public void withNoPickerAppThePageGetsNullAndAToast() {
        // With this set, Robolectric throws ActivityNotFoundException for an intent no activity
        // resolves, as on a phone without a document picker.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertRefused(MODE_OPEN, false);
        assertEquals(activity.getString(R.string.attachment_picker_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urisOutsideAnotherAppsDocumentsAreRefused() throws InterruptedException {
        // A provider under the app's own package: its document URI is refused, as are a content
        // URI on the right authority whose path is not a document path, and a file URI.
        DocumentsStandIn own = DocumentsStandIn.install(activity, activity.getPackageName(), "com.cytezo.office.cloud.files");
        // Gives the foreign provider a real document named image, so the two hand-built URIs fail
        // on their form, not on a missing document.
        documents.add("image", "image/png", PNG);
        for (Uri uri : List.of(
            own.add("image", "image/png", PNG),
            Uri.parse("content://com.example.documents/files/image"),
            Uri.parse("file://com.example.documents/document/image")
        )) {
            pick(ask(MODE_OPEN, false), new Intent().setData(uri));
        }
        assertEquals(Arrays.asList(null, null, null), answers);
    }

    @Test
    public void aNewPageOrTheEndOfTheActivityAnswersTheRequestWithNull() throws InterruptedException {
        Intent launched = ask(MODE_OPEN, false);
        // A page start answers the open request with null at once.
        shadowOf(officeView()).getWebViewClient().onPageStarted(officeView(), OFFICE + "next", null);
        assertEquals(Collections.singletonList((Uri[]) null), answers);
        // Refused while the picker launched above has not yet returned.
        assertRefused(MODE_OPEN, false);
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK,
            new Intent().setData(documents.add("image", "image/png", PNG)));
        // The late result is processed and still adds no answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(null, null), answers);
        // A page start while the check runs drops its result; the next pick is answered alone.
        answers.clear();
        shadowOf(activity).receiveResult(ask(MODE_OPEN, false), Activity.RESULT_OK,
            new Intent().setData(documents.add("image", "image/png", PNG)));
        shadowOf(officeView()).getWebViewClient().onPageStarted(officeView(), OFFICE + "next", null);
        Uri pdf = documents.add("report", "application/pdf", PDF);
        pick(ask(MODE_OPEN, false), new Intent().setData(pdf));
        assertNull(answers.get(0));
        assertArrayEquals(new Uri[] {pdf}, answers.get(1));

        answers.clear();
        // Captured now, because after destroy the container is empty and officeView would return
        // null.
        WebView view = officeView();
        ask(MODE_OPEN, false);
        // Destroying the activity answers the pending request with null, destroys the view and
        // removes it from the container.
        controller.pause().stop().destroy();
        assertEquals(Collections.singletonList((Uri[]) null), answers);
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.office_content)).getChildCount());
    }

    private WebView officeView() {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.office_content)).getChildAt(0);
    }

    /** Asks for a file as the page would and returns the intent launched for it, if any. */
    private Intent ask(int mode, boolean capture) {
        ValueCallback<Uri[]> callback = answers::add;
        // onShowFileChooser returns true even for refused requests; a refusal shows only as a null
        // answer and no launched intent.
        assertTrue(shadowOf(officeView()).getWebChromeClient().onShowFileChooser(officeView(), callback, params(mode, capture)));
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        if (launched == null) return null;
        assertEquals(AttachmentPicker.REQUEST_CODE, launched.requestCode);
        return launched.intent;
    }

    private void assertRefused(int mode, boolean capture) {
        // A refusal answers synchronously: exactly one new entry, null, and nothing launched.
        int answered = answers.size();
        assertNull(ask(mode, capture));
        assertEquals(answered + 1, answers.size());
        assertNull(answers.get(answered));
    }

    /** Delivers the picker's answer as the system would and waits, boundedly, for the page's answer. */
    private void pick(Intent launched, Intent data) throws InterruptedException {
        int answered = answers.size();
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, data);
        // The answer can arrive after receiveResult returns; the loop idles the main looper every
        // 5 ms until a new answer appears or 10 000 ms pass, then requires exactly one new answer,
        // e.g. size 1 before means size 2 after.
        for (long deadline = System.currentTimeMillis() + 10_000;
             answers.size() == answered && System.currentTimeMillis() < deadline; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(answered + 1, answers.size());
    }

    private static WebChromeClient.FileChooserParams params(int mode, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            // Both accept types are offered on every request; createIntent returns null, so the
            // intent asserted in checkedDocumentsReachThePage cannot come from it.
            @Override public String[] getAcceptTypes() { return new String[] {"image/*", "application/pdf"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}
