package com.dj.soda.populer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a screen's playlist. The playlist managers tell it, from their worker threads, when a
 * list was reloaded or expanded.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** The running service, for the managers' hooks; touched on the main thread only. */
	private static AudioService instance;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private Playlist playlist;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** A manager loaded a saved list: the service takes it when it holds the list with that id. */
	static void onPlaylistLoaded(final Playlist loaded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (instance != null && loaded != null && loaded.isSamePlaylist(instance.playlist)) {
					instance.takeList(loaded);
				}
			}
		});
	}

	static void onPlaylistExpanded(final Playlist unexpanded) {
	}

	void takeList(Playlist list) {
		setPlaylist(list);
	}
}
