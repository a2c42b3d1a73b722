/*
 * Turns a picked URI into a readable local file path. getPath dispatches on the scheme,
 * documentPath parses document ids by provider authority, and dataColumn queries the content
 * resolver for the _data column. Every branch yields null rather than throwing, and getPath makes
 * the final readability check once for all of them.
 */
package com.elrovan.ggsupport;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Finds the file on disk behind a URI that the chooser picked: a file URI, a document of the
 * external storage, downloads or media providers, or a content URI whose provider names its file
 * in the _data column. Null when there is no readable file; the caller then copies the content.
 */
class ProviderPathConverter {

    static String getPath(Context context, Uri uri) {
        String path = null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Document URIs go through documentPath; any other content URI is queried directly,
            // with no selection.
            path = DocumentsContract.isDocumentUri(context, uri)
                    ? documentPath(context, uri) : dataColumn(context, uri, null, null);
        }
        // The readability check is the last gate: a path that a provider reports but the app
        // cannot read, such as a missing file, still gives null.
        return path != null && new File(path).canRead() ? path : null;
    }

    // Document ids are "volume:relative/path" (external storage), a row id or "raw:/path"
    // (downloads), or "type:row id" (media).
    private static String documentPath(Context context, Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        // The limit of 2 keeps any further colons in the path part: "primary:a:b.txt" splits into
        // "primary" and "a:b.txt".
        String[] split = id.split(":", 2);
        // String.valueOf turns a null authority into "null", which falls to default instead of
        // making the String switch throw.
        switch (String.valueOf(uri.getAuthority())) {
            case "com.android.externalstorage.documents":
                // Only the primary volume maps to a path: "primary:Download/x.pdf" becomes
                // Download/x.pdf under the external storage directory, and any other volume gives
                // null.
                return "primary".equalsIgnoreCase(split[0]) && split.length == 2
                        ? new File(Environment.getExternalStorageDirectory(), split[1]).getPath() : null;
            case "com.android.providers.downloads.documents":
                // An id with a colon is used as a path only under the "raw" prefix, so
                // "raw:/storage/a.txt" gives "/storage/a.txt"; any other prefix gives null.
                if (split.length == 2) {
                    return "raw".equals(split[0]) ? split[1] : null;
                }
                // An id without a colon is read as a row id in the public downloads table; a
                // non-numeric id ends in null.
                try {
                    return dataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            case "com.android.providers.media.documents":
                // The type prefix picks the media table: "image:42" queries the images table with
                // _ID = 42, and an unknown type gives null without any query.
                Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
                return contentUri == null || split.length < 2 ? null
                        : dataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[] {split[1]});
            default:
                return null;
        }
    }

    private static String dataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor on every path, and a null cursor is skipped both by
        // the close and by the check below.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 when the column is absent, which gives null here.
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (IllegalArgumentException | SecurityException e) {
            // The provider has no such column, or refuses the query: no path.
        }
        return null;
    }
}
