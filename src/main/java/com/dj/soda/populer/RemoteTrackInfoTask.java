/*
 * Reads a remote file's tags with MediaMetadataRetriever off the UI thread. It then hands a
 * TrackInfo, or null on failure, to the callback on the UI thread.
 */
package com.dj.soda.populer;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file; execute it with the file's URL. */
class RemoteTrackInfoTask extends MetadataTask<TrackInfo> {

    private final TrackInfoCallback callback;

    RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers map is empty; this overload of setDataSource takes a network URL.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            // TrackInfo reads from the retriever here, before the finally block releases it.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a file the retriever can read
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs on success and failure alike, freeing the retriever's resources.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
