/*
 * Holds the six numbers and the title of a SHOUTCAST status line as final fields, plus one shared
 * instance that stands for a failed lookup.
 */
package com.dj.soda.populer;

/** A live stream's server status, as its status page (7.html) reports it. */
final class ShoutcastStatus {

    /**
     * Made once when the class loads, with zero counts and an empty title. HtmlMetadataTask hands
     * it to onResult whenever a lookup fails.
     */
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the server has a source, i.e. the stream is on air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Read through getSongTitle. It may contain commas, since the parser keeps everything after
     * the sixth comma.
     */
    private final String songTitle;

    /** The arguments are in the order of the status page's fields. */
    ShoutcastStatus(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no status" instance; callers compare with it by identity. */
    static ShoutcastStatus empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
