/*
 * Stands in for another app's document provider, which the system picker's result points at. It
 * serves the bytes and reports the MIME type of the documents it is given. install registers it
 * under a package and authority with the DOCUMENTS_PROVIDER intent filter, as that app's manifest
 * would on a phone.
 */
package com.cytezo.office.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

public class DocumentsStandIn extends ContentProvider {
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private String authority;

    static DocumentsStandIn install(Context context, String packageName, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.packageName = packageName;
        info.name = DocumentsStandIn.class.getName();
        info.authority = authority;
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(context.getPackageManager()).addIntentFilterForProvider(
            info.getComponentName(), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        DocumentsStandIn provider = Robolectric.buildContentProvider(DocumentsStandIn.class).create(info).get();
        provider.authority = authority;
        return provider;
    }

    /** Keeps a document and returns its document URI. */
    Uri add(String documentId, String type, byte[] bytes) {
        types.put(documentId, type);
        contents.put(documentId, bytes);
        return DocumentsContract.buildDocumentUri(authority, documentId);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return types.get(uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] bytes = contents.get(uri.getLastPathSegment());
        if (bytes == null) throw new FileNotFoundException(uri.toString());
        try {
            File file = File.createTempFile("document", null, getContext().getCacheDir());
            Files.write(file.toPath(), bytes);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException error) {
            throw new FileNotFoundException(error.getMessage());
        }
    }

    /**
     * query answers null for every URI, whereas a real documents provider returns a cursor of
     * document rows such as display name and size; here only getType and openFile serve anything.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
