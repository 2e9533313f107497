/*
 * Runs downloads from intents. Each download intent is handled in turn on the IntentService's
 * single worker thread. A cancel intent takes effect in onStartCommand on the main thread by
 * setting cancelRequested for the uri now downloading. The worker checks the HTTP status and
 * content type, copies the body into a temporary file, then renames that file into place. Every
 * outcome goes out as a package-scoped broadcast that carries EXTRA_FROM_URI. downloadingUri and
 * cancelRequested are the state shared between the two threads, hence volatile.
 */
package com.dradario.musiksholawatoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one intent after the other, and reports each step
 * with the BROADCAST_* intents that AudioCacheService listens for. The file is written next to
 * its path with AudioCacheMap.TEMP_SUFFIX and only renamed once complete, so a cancelled or failed
 * download leaves no file at EXTRA_TO_PATH.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.dradario.musiksholawatoffline.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.dradario.musiksholawatoffline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dradario.musiksholawatoffline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.dradario.musiksholawatoffline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dradario.musiksholawatoffline.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_ACCEPT_HEADER = "com.dradario.musiksholawatoffline.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dradario.musiksholawatoffline.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The uri being downloaded, or null; a cancel for any other uri is ignored.
     */
    private volatile String downloadingUri;
    /**
     * Set on the main thread by a matching cancel and read by the copy loop between reads.
     */
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel takes effect here, on the main thread, while the download runs on the worker
     * thread; it is still queued like any intent, so the service stops once the queue is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Only a cancel whose uri matches the running download takes effect. A cancel for a
            // uri still waiting in the queue is dropped, and that download runs later anyway.
            if (intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI).equals(downloadingUri)) cancelRequested = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel already acted in onStartCommand; here it only takes its turn in the queue, so
        // the service keeps running until the queue is empty.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Reset before the uri is published, so a cancel left over from the previous download
        // cannot stop this one.
        cancelRequested = false;
        downloadingUri = fromUri;
        // For toPath /x/a.mp3, the bytes go to /x/a.mp3 followed by TEMP_SUFFIX until the rename.
        File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            Intent downloading = newBroadcast(BROADCAST_DOWNLOADING, fromUri);
            downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            // DOWNLOADING is sent before connecting, so listeners see it even when the connection
            // then fails with ERROR.
            sendBroadcast(downloading);

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 s to connect and 30 s for each read. Running past either throws an IOException,
            // which is reported as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200–299 fails. For example, 404 / 100 = 4, which sends an ERROR
            // such as "HTTP 404 Not Found". No temp file has been created at this point.
            if (code / 100 != 2) {
                sendError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (mimeType != null && refused != null) {
                // Parameters are dropped and case is ignored before comparing, so "Text/HTML;
                // charset=UTF-8" matches a refused "text/html".
                mimeType = mimeType.split(";")[0].trim();
                for (String type : refused) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        sendError(fromUri, "Unacceptable content type " + mimeType + ": " + fromUri);
                        return;
                    }
                }
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                // The cancel flag is checked before each read, so a cancel stops the copy after at
                // most one more 8192-byte chunk. A read already blocked on the network still waits
                // until it returns or times out.
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelRequested && (count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            } finally {
                // Both streams are closed even when a read or write throws; the exception then
                // reaches the IOException handler below.
                out.close();
                in.close();
            }
            // A cancelled copy leaves a partial temp file. That file is deleted, and nothing is
            // renamed.
            if (cancelRequested) {
                tempFile.delete();
                sendBroadcast(newBroadcast(BROADCAST_CANCELLED, fromUri));
            } else if (tempFile.renameTo(new File(toPath))) {
                // The rename succeeded, so the complete file now exists only at toPath. The reply
                // passes on the request's EXTRA_AUTOPLAY, or false when the request had none.
                Intent downloaded = newBroadcast(BROADCAST_DOWNLOADED, fromUri);
                downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                sendBroadcast(downloaded);
            } else {
                // The rename failed, so the temp copy is removed and the ERROR names both paths.
                tempFile.delete();
                sendError(fromUri, "Unable to rename " + tempFile + " to " + toPath);
            }
        } catch (IOException e) {
            // Whatever failed, the temp file is dropped; deleting a file that was never created
            // just returns false.
            tempFile.delete();
            // A cancel that came while a read was failing still counts as a cancel.
            if (cancelRequested) sendBroadcast(newBroadcast(BROADCAST_CANCELLED, fromUri));
            else sendError(fromUri, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
            // Cleared after every download intent, so a later cancel for this uri no longer
            // matches.
            downloadingUri = null;
        }
    }

    private Intent newBroadcast(String action, String fromUri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only this app's receivers get the reply.
        intent.setPackage(getPackageName());
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        return intent;
    }

    /**
     * The message is, for example, the HTTP status line, the refused type or the exception's text.
     */
    private void sendError(String fromUri, String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
