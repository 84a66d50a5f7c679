/*
 * Downloads one file per queued request intent on the IntentService worker thread and reports each
 * stage by local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the source URI, target path and options from the intent, and downloadFile
 * resolves the target file, holds a Wi-Fi lock and hands the transfer to DownloadUtils.download
 * with a ProgressListener. The listener relays progress and returns true to stop once a cancel
 * flag is set. Cancel intents are matched in onStartCommand on the main thread, which sets the
 * volatile flags the worker reads; onDestroy sets them too. Outgoing broadcasts copy the request
 * intent's extras so receivers can match them to their request.
 */
package com.brirenex.lagutherain;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling file downloads.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of an intent sent to this service to stop the running download; the matching rules
     * are in onStartCommand.
     */
    public static final String ACTION_CANCEL =
            "com.brirenex.lagutherain.FileDownloader.action.CANCEL";

    /**
     * This and the following broadcast actions go out through LocalBroadcastManager, so only
     * receivers in this app's process get them.
     */
    public static final String ACTION_DOWNLOADING =
            "com.brirenex.lagutherain.FileDownloader.broadcast.DOWNLOADING";

    public static final String ACTION_CANCELLED =
            "com.brirenex.lagutherain.FileDownloader.broadcast.CANCELLED";

    public static final String ACTION_PROGRESS =
            "com.brirenex.lagutherain.FileDownloader.broadcast.PROGRESS";

    public static final String ACTION_ERROR =
            "com.brirenex.lagutherain.FileDownloader.broadcast.ERROR";

    public static final String ACTION_DOWNLOADED =
            "com.brirenex.lagutherain.FileDownloader.broadcast.DOWNLOADED";

    // Parameters
    public static final String EXTRA_FROM_URI =
            "com.brirenex.lagutherain.extra.FROM_URI";
    /**
     * Either the target file or an existing directory; for a directory the file name is guessed
     * from the URI.
     */
    public static final String EXTRA_TO_PATH =
            "com.brirenex.lagutherain.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.brirenex.lagutherain.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.brirenex.lagutherain.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Read with a default of true, so an existing file is replaced unless the request sets this to
     * false.
     */
    public static final String EXTRA_OVERWRITE =
            "com.brirenex.lagutherain.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.brirenex.lagutherain.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.brirenex.lagutherain.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.brirenex.lagutherain.extra.ERROR_MESSAGE";
    /**
     * Orders requests: a cancel whose timestamp is older than the running download's is ignored,
     * and 0 means none was given.
     */
    public static final String EXTRA_TIMESTAMP =
            "com.brirenex.lagutherain.extra.TIMESTAMP";

    LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a matching cancel or by onDestroy, then read and cleared on the worker thread once
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download most recently started by onHandleIntent, compared against cancel
     * requests on the main thread.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    /**
     * Listener of the most recent download; its own flag lets a cancel reach the transfer that is
     * in progress.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Connects DownloadUtils to this service: it sizes the read buffer from the total length,
     * broadcasts each progress report, and asks the transfer to stop when either cancel flag is
     * set.
     */
    final class ProgressListener implements DownloadUtils.DownloadProgressListener {

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Set from the main thread by onStartCommand or onDestroy, together with the service's own
         * flag.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public int getBufferSize() {
            // Five percent of the total, with a floor of 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 gives 500,000, so 2,097,152 is used. Before setTotalBytes runs,
            // totalBytes is 0, which also yields the floor.
            return Math.max((int)(0.05d * totalBytes), 2048 * 1024);
        }

        @Override
        public boolean onProgress(long bytesComplete) {
            // Progress is broadcast only while neither flag is set, and the return value tells the
            // caller whether to stop the transfer.
            if (!cancelled && !FileDownloader.this.cancelled) {
                sendProgressBroadcast(fromUri, bytesComplete, totalBytes, originalIntent);
            }
            return cancelled || FileDownloader.this.cancelled;
        }
    }

    /**
     * Returns the downloaded file, the existing file when overwrite is false, or null when uri or
     * path is null or an IOException occurred. An IOException is reported here as an ERROR
     * broadcast, while a directory with no guessable name throws IllegalArgumentException to the
     * caller.
     */
    private File downloadFile(String uri, String path, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalIntent) {
        File result = null;

        // If parameters are valid
        if (uri != null && path != null) {
            // If path points to a directory, guess a filename from the URI and put the file in it
            File file = new File(path);
            if (file.isDirectory()) {
                // With no content disposition or MIME type given, the name is derived from the URI
                // alone.
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename != null) {
                    file = new File(file, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // If file already exists, return it unless overwriting is enabled
            if (!overwrite && file.exists()) {
                // No DOWNLOADING broadcast is sent in this case, yet onHandleIntent still reports
                // the file as downloaded.
                return file;
            }

            // Hold a Wi-Fi lock while downloading
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "Maplebrook-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // whatever number of acquires happened.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A device that refuses the lock only logs the error, and the download
                        // goes ahead without it.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toPath = file.getAbsolutePath();

                // Broadcasts that downloading is starting
                Intent outIntent = new Intent();
                outIntent.setAction(ACTION_DOWNLOADING);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Copies the request's extras first, so the EXTRA_FROM_URI and EXTRA_TO_PATH set
                // after them override any copied values, with the path now absolute.
                if (originalIntent != null) { outIntent.putExtras(originalIntent.getExtras()); }
                outIntent.putExtra(EXTRA_FROM_URI, uri);
                outIntent.putExtra(EXTRA_TO_PATH, toPath);
                localBroadcastManager.sendBroadcast(outIntent);

                // Download file
                progressListener = new ProgressListener(uri, new Intent(originalIntent));
                DownloadUtils.download(uri, file, acceptHeader, unacceptableMimeTypes, progressListener);

                // Set result to file
                result = file;
            } catch (IOException e) {
                // Failures leave result null, so onHandleIntent sends no DOWNLOADED broadcast for
                // them.
                e.printStackTrace();
                sendErrorBroadcast(uri, e.getMessage(), originalIntent);
            }
            finally {
                // Release Wi-Fi lock
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return result;
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent outIntent = new Intent();
        outIntent.setAction(ACTION_CANCELLED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) { outIntent.putExtras(originalIntent); }
        // fromUri is the current download's URI, which is null if no download has started since
        // the service was created.
        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Sent once per onProgress call; EXTRA_TOTAL_BYTES holds what DownloadUtils passed to
     * setTotalBytes, or 0 if it never called it.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes,
                                       Intent originalIntent) {
        Intent outIntent = new Intent();
        outIntent.setAction(ACTION_PROGRESS);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) { outIntent.putExtras(originalIntent.getExtras()); }
        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        outIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Used both for download IOExceptions and for requests missing the URI or the path; in the
     * latter case fromUri may be null.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage,
                                       Intent originalIntent) {
        Intent outIntent = new Intent();
        outIntent.setAction(ACTION_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) { outIntent.putExtras(originalIntent); }
        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * EXTRA_TO_PATH is the absolute path of the resolved file, including a name guessed for a
     * directory target.
     */
    private void sendSuccessBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent outIntent = new Intent();
        outIntent.setAction(ACTION_DOWNLOADED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) { outIntent.putExtras(originalIntent.getExtras()); }
        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every send method depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Makes a running download stop at its next progress report when the service is being
        // destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on the IntentService worker thread and onStartCommand runs on the
        // main thread. The volatile fields carry the current download between the two.
        // A cancel was handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Overwrites the previous request's URI, so a cancel by URI can only match the download
        // now being handled.
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp is stored as 0, which disables the age check for cancel requests.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.
                getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (downloadUri != null && path != null) {
            File result = downloadFile(downloadUri, path, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);
            // Checked before result, so a download cancelled during transfer reports CANCELLED
            // rather than DOWNLOADED; clearing the flag keeps it from affecting the next queued
            // request. A cancel matched in onStartCommand has already sent one CANCELLED
            // broadcast, and this sends another.
            if (cancelled) {
                cancelled = false;
                sendCancelledBroadcast(downloadUri, intent);
            } else if (result != null) {
                sendSuccessBroadcast(downloadUri, result.getAbsolutePath(), intent);
            }
        }
        else {
            // downloadUri may be null here, so this broadcast can carry a null EXTRA_FROM_URI.
            sendErrorBroadcast(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String requestedUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    boolean cancel = true;
                    // A cancel older than the current download is kept from matching, e.g. request
                    // 1000 against download 2000; if either timestamp is 0 the check is skipped.
                    if (requestTimestamp != 0 && timestamp != 0 &&
                            requestTimestamp < timestamp) {
                        cancel = false;
                    }
                    // A cancel with no URI stops whatever is running and ignores the age check;
                    // one with a URI must equal the current download's URI and pass the age check,
                    // and an empty URI matches nothing.
                    if (requestedUri == null || (requestedUri.length() > 0 &&
                            requestedUri.equals(downloadUri) && cancel)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The broadcast names the current download's URI, not the URI carried by
                        // the cancel request.
                        sendCancelledBroadcast(downloadUri, intent);
                    }
                }
            }
        }
        // Every intent, cancel intents included, still reaches super, which queues it for
        // onHandleIntent. The downloads queued behind a cancel still run, and the service stops
        // itself once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }
}
