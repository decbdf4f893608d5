/*
 * Lets a web page attach one JPEG, PNG or PDF by launching the system document picker and
 * returning the pick only after it passes checks. open records a Selection and starts the picker;
 * the activity passes the result to onResult, which takes one URI, checks it on a background
 * thread and answers on the UI thread. pending and pickerOpen are shared by every path. Whichever
 * path clears pending first answers that Selection's callback, so it is answered at most once.
 * close cancels and stops the executor, so it belongs at the end of the owner's life.
 */
package com.cytezo.office.cloud;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.DocumentsContract;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class AttachmentPicker {
    /**
     * The activity compares request codes with this value to route picker results to onResult.
     */
    static final int REQUEST_CODE = 105;

    private static final String JPEG = "image/jpeg";
    private static final String PNG = "image/png";
    private static final String PDF = "application/pdf";
    /**
     * These narrow what the picker offers; isSupportedDocument checks the result again against the
     * same three types.
     */
    private static final String[] TYPES = {JPEG, PNG, PDF};

    private final Activity activity;
    /**
     * One thread, so checks that read from content providers run one at a time and off the UI
     * thread.
     */
    private final ExecutorService validation = Executors.newSingleThreadExecutor();
    /**
     * The request waiting for an answer, or null when there is none.
     */
    private Selection pending;
    /**
     * Stays true from a successful launch until onResult, even after cancel clears pending, so no
     * new request starts while the picker is still on screen.
     */
    private boolean pickerOpen;

    AttachmentPicker(Activity activity) {
        this.activity = activity;
    }

    boolean open(
        ValueCallback<Uri[]> callback,
        WebChromeClient.FileChooserParams params,
        BooleanSupplier trusted
    ) {
        // Always returns true: refused requests get null at once. A request is refused while
        // another is pending or the picker is open, when the trusted supplier says false, or when
        // the page asks for anything but a single file open without capture.
        if (pickerOpen || pending != null
            || !trusted.getAsBoolean()
            || params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN
            || params.isCaptureEnabled()) {
            callback.onReceiveValue(null);
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, TYPES)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // Set before launching so that cancel in the catch block has a request to answer.
        pending = new Selection(callback, trusted);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
            pickerOpen = true;
        } catch (ActivityNotFoundException | SecurityException error) {
            cancel();
            notifyUser(R.string.attachment_picker_unavailable);
        }
        return true;
    }

    void onResult(int resultCode, Intent data) {
        // Cleared before the pending check so that a request cancelled while the picker was open
        // does not block the next one.
        pickerOpen = false;
        Selection selection = pending;
        if (selection == null) return;
        if (resultCode != Activity.RESULT_OK) {
            cancel();
            return;
        }
        // A null result here fails the check, and the page then gets null.
        Uri uri = singleUri(data);
        validation.execute(() -> {
            boolean valid = isSupportedDocument(uri);
            activity.runOnUiThread(() -> {
                // If cancel ran or a new request replaced this one during the check, the callback
                // was already answered, so the result is dropped.
                if (pending != selection) return;
                pending = null;
                // The trusted supplier is asked again because the page may have changed while the
                // check ran; if it says false, the page gets null and no message is shown.
                boolean stillTrusted = selection.trusted.getAsBoolean();
                selection.callback.onReceiveValue(valid && stillTrusted ? new Uri[] {uri} : null);
                if (!valid && stillTrusted) notifyUser(R.string.attachment_type_error);
            });
        });
    }

    void cancel() {
        Selection selection = pending;
        pending = null;
        if (selection != null) selection.callback.onReceiveValue(null);
    }

    void close() {
        cancel();
        // shutdownNow interrupts a running check and skips any queued one.
        validation.shutdownNow();
    }

    /**
     * A single URI may come from getData, from one ClipData item, or from both when they are
     * equal. A clip with two items, or data that differs from the clip item, gives null.
     */
    private static Uri singleUri(Intent intent) {
        if (intent == null) return null;
        Uri plain = intent.getData();
        ClipData clip = intent.getClipData();
        if (clip == null) return plain;
        if (clip.getItemCount() != 1) return null;
        Uri clipped = clip.getItemAt(0).getUri();
        return plain == null || plain.equals(clipped) ? clipped : null;
    }

    private boolean isSupportedDocument(Uri uri) {
        // Rejects anything other than a content URI with an authority that has no '@' and no
        // fragment. The provider must exist and belong to another package, the URI must be a
        // document URI and read permission must be held. The reported type must be one of the
        // three, and the first bytes must match. Any exception counts as a failure.
        if (uri == null || !"content".equals(uri.getScheme()) || uri.getEncodedAuthority() == null
            || uri.getEncodedAuthority().contains("@") || uri.getFragment() != null) return false;
        try {
            ProviderInfo provider = activity.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            if (provider == null || activity.getPackageName().equals(provider.packageName)
                || !DocumentsContract.isDocumentUri(activity, uri)
                || activity.checkUriPermission(uri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        != PackageManager.PERMISSION_GRANTED) return false;
            String type = activity.getContentResolver().getType(uri);
            if (!JPEG.equals(type) && !PNG.equals(type) && !PDF.equals(type)) return false;
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                return input != null && matchesHeader(input, type);
            }
        } catch (IOException | RuntimeException error) {
            return false;
        }
    }

    /**
     * Reads only as many bytes as the signature for the type has; read returns -1 at end of
     * stream, so a file shorter than the signature fails. The default branch is not reached from
     * isSupportedDocument, which checks the type first.
     */
    private static boolean matchesHeader(InputStream input, String type) throws IOException {
        int[] expected = switch (type) {
            case JPEG -> new int[] {0xff, 0xd8, 0xff};
            case PNG -> new int[] {0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
            case PDF -> new int[] {0x25, 0x50, 0x44, 0x46, 0x2d};
            default -> throw new IllegalArgumentException("Unsupported MIME type");
        };
        for (int expectedByte : expected) if (input.read() != expectedByte) return false;
        return true;
    }

    private void notifyUser(int message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private static final class Selection {
        final ValueCallback<Uri[]> callback;
        final BooleanSupplier trusted;

        Selection(ValueCallback<Uri[]> callback, BooleanSupplier trusted) {
            this.callback = callback;
            this.trusted = trusted;
        }
    }
}
