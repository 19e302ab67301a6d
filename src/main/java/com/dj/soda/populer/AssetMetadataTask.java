/*
 * Background task that reads an audio asset's tags with MediaMetadataRetriever. It passes the
 * resulting TrackInfo, or null on failure, to the callback given at construction.
 */
package com.dj.soda.populer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the assets; execute it with the file's
 * AssetFileDescriptor, which it closes when done.
 */
class AssetMetadataTask extends MetadataTask<TrackInfo> {

    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are needed because an asset is a slice of a larger file,
            // not a file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure, so the retriever and the descriptor are always
            // released; a close error is only logged.
            try {
                retriever.release();
                afd.close();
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
