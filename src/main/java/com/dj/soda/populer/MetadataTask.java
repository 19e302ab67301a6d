package com.dj.soda.populer;

import android.os.AsyncTask;

/**
 * The common base of the track-info lookups, so a screen can hold and cancel whichever one runs.
 * The parameter is an Object: a URL for the stream and remote lookups, an AssetFileDescriptor for
 * an asset.
 */
abstract class MetadataTask<Result> extends AsyncTask<Object, Void, Result> {
}
