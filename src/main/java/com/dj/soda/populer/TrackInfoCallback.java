/*
 * Single-method interface through which a tag lookup hands back its TrackInfo result.
 */
package com.dj.soda.populer;

/** Receives a tag lookup's result on the UI thread: null when the file's tags could not be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
