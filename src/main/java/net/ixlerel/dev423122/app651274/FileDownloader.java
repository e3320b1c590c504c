/*
 * An IntentService that downloads a URI to a local file for each queued request and reports the
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR stages over LocalBroadcastManager.
 * onStartCommand runs on the main thread as each intent arrives, so a cancel request can flag the
 * download already in progress before it would reach the worker queue. onHandleIntent runs on the
 * worker thread, reads the extras and calls downloadFile, which holds a Wi-Fi lock around
 * FileTransfer.download. The volatile fields fromUri, timestamp, cancelled and progressListener
 * are shared by the two threads. Every broadcast carries the request's extras, so receivers can
 * match it to their request.
 */
package net.ixlerel.dev423122.app651274;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    // Action that cancels a running download
    private static final String ACTION_CANCEL_DOWNLOAD = "net.ixlerel.dev423122.app651274.FileDownloader.action.CANCEL";

    // Broadcast actions sent while downloading
    private static final String BROADCAST_DOWNLOADING = "net.ixlerel.dev423122.app651274.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "net.ixlerel.dev423122.app651274.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "net.ixlerel.dev423122.app651274.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "net.ixlerel.dev423122.app651274.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.ixlerel.dev423122.app651274.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "net.ixlerel.dev423122.app651274.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "net.ixlerel.dev423122.app651274.extra.TO_PATH";
    private static final String EXTRA_ACCEPTED_HEADER = "net.ixlerel.dev423122.app651274.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.ixlerel.dev423122.app651274.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "net.ixlerel.dev423122.app651274.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "net.ixlerel.dev423122.app651274.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "net.ixlerel.dev423122.app651274.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "net.ixlerel.dev423122.app651274.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "net.ixlerel.dev423122.app651274.extra.TIMESTAMP";

    /**
     * Set by onHandleIntent for the current download and read by onStartCommand to decide whether
     * a cancel request targets it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    volatile DownloadProgressListener progressListener;

    /**
     * Turns FileTransfer callbacks into PROGRESS broadcasts, and hands the cancel flag back to the
     * transfer through reportProgress.
     */
    final class DownloadProgressListener implements FileTransfer.TransferListener  {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        /**
         * Volatile because onStartCommand and onDestroy set it on the main thread while the worker
         * thread reads it.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Chunk is 5% of the total size, but at least 2 MiB (2,097,152 bytes): a
            // 100,000,000-byte file gives 5,000,000, while a 10,000,000-byte file gives 500,000
            // and so uses 2,097,152. Before setTotalBytes is called, totalBytes is 0, so the floor
            // applies.
            return Math.max((int)(0.05 * totalBytes), 2*0x100000);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // No progress is broadcast once cancelled, and the flag is returned to the transfer on
            // every call.
            if (!cancelled) {
                sendProgress(this.fromUri, progressBytes, this.totalBytes, this.intent);
            }

            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Destroying the service flags the worker and the listener, so a running transfer sees the
     * cancel at its next progress report.
     */
    @Override
    public void onDestroy() {
        // Set to cancelled
        cancelled = true;

        // Cancel the progress listener
        if (progressListener != null) progressListener.cancelled = true;

        super.onDestroy();
    }

    // We override this method to catch events received via startService()
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL_DOWNLOAD)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel applies if either timestamp is unset (0) or the cancel is not older
                    // than the download: with a download stamped 1000, a cancel stamped 900 is
                    // ignored, while one stamped 1000, 1001 or 0 applies.
                    final boolean extraIsEqualOrNewer = cancelTimestamp == 0 || timestamp == 0 || !(cancelTimestamp < timestamp);
                    // A null URI cancels whatever is running, even when nothing is, while an empty
                    // URI never matches.
                    if ((fromUri == null) || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && extraIsEqualOrNewer)) {
                        // Set to cancelled
                        cancelled = true;

                        // Cancel the progress listener
                        if (progressListener != null) progressListener.cancelled = true;

                        sendCancelled(this.fromUri, intent);

                        // Stop the file downloader
                        stopSelf();
                    }
                }
            }
        }

        // The superclass queues every intent, cancel ones included, for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A CANCEL is queued here too; it was handled in onStartCommand.
        if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
            return;
        }

        // First get whole bunch of data from intent extras...
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // fromUri and timestamp are stored in fields so that a later cancel can be matched against
        // this download.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPTED_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Do we have a valid fromUri and toPath?
        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A null file means downloadFile already sent an ERROR broadcast, so nothing more is
            // sent.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                sendDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            // Either extra being absent is reported as an error, with no download attempted.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Downloads fromUri to toPath.
     *
     * @return the local file, or null if the download failed
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        if (fromUri != null && toPath != null) {
            File localFile = new File(toPath);
            if (localFile.isDirectory()) {
                // Determine localFile from fromUri
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                localFile = new File(localFile, fileName);
            }

            // Keep an existing file unless overwriting is requested
            if (!overwrite && localFile.exists()) {
                // An existing file is returned without sending a DOWNLOADING broadcast, and the
                // caller then reports it as DOWNLOADED.
                return localFile;
            }

            // Acquire wi-fi lock
            WifiManager manager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
            // The lock keeps Wi-Fi awake during the transfer. With reference counting off, one
            // release frees it however many times it was acquired, and a failed acquire is logged
            // while the download continues.
            WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (lock != null) {
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                sendDownloading(fromUri, localFile.getAbsolutePath(), intent);
                // A copy of the request is kept so that progress broadcasts carry its extras, and
                // the field lets onStartCommand and onDestroy flag this listener.
                progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                FileTransfer.download(fromUri, localFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return localFile;
            } catch (IOException e) {
                e.printStackTrace();
                // The IOException's message becomes the ERROR broadcast, and the method then
                // returns null.
                sendError(fromUri, e.getMessage(), intent);
            } finally {
                // Releasing only a held lock keeps the release from being called when acquire
                // failed or was skipped.
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        }
        return null;
    }

    private void sendDownloading(final String fromUri, final String toPath, final Intent inIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The original extras are copied first, so the FROM_URI and TO_PATH values written after
        // them take precedence.
        if (inIntent != null) intent.putExtras(inIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(final String fromUri, long progress, long total, final Intent inIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inIntent != null) intent.putExtras(inIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        // Receivers get both the byte count and the total, and the total stays 0 until
        // FileTransfer calls setTotalBytes.
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(final String fromUri, final String toPath, final Intent inIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inIntent != null) intent.putExtras(inIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(final String fromUri, final String errorMessage, final Intent inIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inIntent != null) intent.putExtras(inIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(final String fromUri, final Intent inIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // On the cancel path inIntent is the cancel request itself, so its extras rather than the
        // download's are echoed.
        if (inIntent != null) intent.putExtras(inIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }
}
