/*
 * Holds an audio file's artist, album and year, read once in the constructor from a
 * MediaMetadataRetriever the caller has already pointed at the file; the retriever is neither kept
 * nor released here.
 */
package com.dj.soda.populer;

import android.media.MediaMetadataRetriever;

/** The tags read from an audio file; a field is null when the file lacks that tag. */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
