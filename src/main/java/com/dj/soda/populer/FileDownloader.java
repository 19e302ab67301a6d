/*
 * IntentService runs one request at a time on its worker thread, while onStartCommand records a
 * CANCEL's time on the calling thread before the CANCEL joins the queue. A request passes the
 * cancel check, connects with an optional Accept header, and rejects replies that are not 200 or
 * that carry an unwanted MIME type. It then sends DOWNLOADING, copies the body while checking for
 * cancels and throttling PROGRESS, and renames the part file before sending DOWNLOADED. Any
 * IOException ends in ERROR, with the part file deleted.
 */
package com.dj.soda.populer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, writing to TO_PATH + ".part"
 * until it is complete. CANCEL is handled in onStartCommand so it reaches the running download; it
 * cancels the downloads of its URI requested before it. The outcome goes out as local broadcasts
 * that echo FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.dj.soda.populer.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final int TIMEOUT = 30000;

    /** Cancel times by URI. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    private LocalBroadcastManager localBroadcast;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without a timestamp uses the current time, so it cancels every download of that
        // URI requested earlier.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancels.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
                        intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        // super queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancels.get(fromUri);
        // A download requested at 1000 and cancelled at 1500 stops, since 1500 >= 1000; one
        // requested at 2000 after that cancel goes ahead.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        // A queued CANCEL runs after every download queued before it, so its mark is spent.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancels.remove(fromUri);
            return;
        }
        // A request without a timestamp gets 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // Checking before connecting means a download cancelled while still queued makes no
            // request.
            if (isCancelled(fromUri, timestamp)) {
                send("CANCELLED", intent);
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Every status other than 200 goes to the error path.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so the list's entries must be lower-case.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type);
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            send("DOWNLOADING", intent);

            // The result of mkdirs is not checked; a missing directory makes FileOutputStream
            // throw, which leads to ERROR.
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0, lastReport = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Cancels are checked once per chunk of up to 8192 bytes; the return still
                    // runs the inner finally and the disconnect in the outer one.
                    if (isCancelled(fromUri, timestamp)) {
                        out.close();
                        part.delete();
                        send("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most every 500 ms, and the first chunk reports at once
                    // because lastReport starts at 0.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent progress = reply("PROGRESS", intent);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        localBroadcast.sendBroadcast(progress);
                    }
                }
            }
            finally {
                in.close();
                out.close();
            }
            // The final name appears only after the whole body is written, so a file at TO_PATH is
            // always complete.
            if (!part.renameTo(new File(toPath)))
                throw new IOException("Unable to rename " + part);
            Intent downloaded = reply("DOWNLOADED", intent);
            // The autoplay extras are echoed only on DOWNLOADED.
            downloaded.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            downloaded.putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                                (Parcelable) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
            localBroadcast.sendBroadcast(downloaded);
        }
        catch (IOException e) {
            part.delete();
            Intent error = reply("ERROR", intent);
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString());
            localBroadcast.sendBroadcast(error);
        }
        finally {
            // Runs on every path, including the early returns for a cancel.
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent reply(String event, Intent request) {
        // The action is the event appended to the prefix, e.g. FileDownloader.broadcast.PROGRESS,
        // with CATEGORY_DEFAULT so that filters listing that category match.
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.FROM_URI", request.getStringExtra(PREFIX + "extra.FROM_URI"));
        intent.putExtra(PREFIX + "extra.TO_PATH", request.getStringExtra(PREFIX + "extra.TO_PATH"));
        intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME",
                        request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(String event, Intent request) {
        localBroadcast.sendBroadcast(reply(event, request));
    }
}
