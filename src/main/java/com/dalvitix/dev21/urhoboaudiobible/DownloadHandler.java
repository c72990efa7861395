/*
 * Passes each download link the web view reports to whatever app handles viewing that URL; the
 * user agent, content disposition, MIME type and length are ignored.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/** Hands a download started in the web view to the system. */
final class DownloadHandler implements DownloadListener {

    private final Activity activity;

    DownloadHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        // With no app able to view the URL, startActivity throws ActivityNotFoundException, which
        // is not caught here.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
