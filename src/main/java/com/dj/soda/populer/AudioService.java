/*
 * Keeps one MediaPlayer at a time for the current track of the held Playlist. play releases any
 * old player, picks an asset, a cached file or the URL as the source and prepares it
 * asynchronously, and onPrepared starts it once audio focus is granted. Completion and NEXT move
 * on through Playlist.next, and errors reopen live streams a few times before reporting. setState
 * copies every state into the playlist, the foreground notification and a STATE_CHANGED broadcast.
 * The static instance and lastLoaded let managers hand over reloaded lists, which are always
 * applied on the main thread.
 */
package com.dj.soda.populer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer. The screens bind it to hand over their list and
 * ask about the state, and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it
 * tells them what happens through local broadcasts. While a track plays it runs in the foreground
 * with a notification that reopens the screen the list belongs to. The playlist managers tell it,
 * from their worker threads, when a list was reloaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
		AudioManager.OnAudioFocusChangeListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.dj.soda.populer.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	/**
	 * The extra under which a manager's reply names its list; waitForList accepts only a reply
	 * whose value equals the awaited id.
	 */
	private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	/** Times a failing live stream is reopened before the error is reported. */
	private static final int MAX_RETRIES = 3;
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "playback";

	/** The running service, for the managers' hooks; touched on the main thread only. */
	private static AudioService instance;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The last list a manager loaded, taken by a PLAY that waits for it. */
	private static volatile Playlist lastLoaded;

	/** Reset by the screens before each command: the retries of a failing stream so far. */
	public int retryCount;

	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean prepared;
	private boolean streaming;
	private boolean autoResume;
	private boolean pausedForFocus;
	private int playerType;
	private AudioManager audioManager;
	private LocalBroadcastManager broadcastManager;
	/** A PLAY for a list the service does not hold waits here for its manager's reply. */
	private BroadcastReceiver pendingLoad;
	private String pendingPlaylistId;
	private int pendingIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		// Lets the static manager hooks reach this object; onDestroy clears it only while it still
		// points here.
		instance = this;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		// The waiting receiver is unregistered first, so a late manager reply cannot act on a
		// destroyed service.
		dropPendingLoad();
		stopPlayback();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			PendingIntent load = intent.getParcelableExtra(EXTRA_LOAD_INTENT);
			// PLAY has three outcomes: a named list the service does not hold, sent with a load
			// intent, is fetched first; a paused track resumes when the index is -1 or already
			// current; anything else starts at the index. For example, paused on index 2, a PLAY
			// with index 2 resumes, and one with index 3 plays track 3 from the start.
			if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
				waitForList(id, index, intent.getStringExtra(EXTRA_MANAGER_PREFIX), intent.getStringExtra(EXTRA_TITLE), load);
			} else if (state == PlaybackState.Paused && playlist != null && (index == -1 || playlist.isCurrentIndex(index))) {
				resume();
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// When previous() reports no earlier track, the current one restarts from 0, which
			// takes effect only if it is prepared.
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			} else {
				seekTo(0);
			}
		} else if (ACTION_NEXT.equals(action)) {
			advance(Playlist.AdvanceReason.MANUAL);
		}
		// If the process is killed, the system does not recreate the service, so playback is not
		// restored.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is prepared, so its duration and position are known. */
	public boolean isTrackLoaded() {
		return prepared;
	}

	/** The track plays from the network rather than from a file. */
	public boolean isStreaming() {
		return streaming && state != PlaybackState.Stopped;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	/** Whether playback paused by a passing loss of audio focus starts again when it ends. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** Plays the track at index of the playlist (-1: the current one, or the first). */
	private void play(int index) {
		// An empty or missing list leaves the state and the player untouched.
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// An out-of-range index falls back to the current index if that is valid, otherwise to
			// 0: with 5 tracks and current 2, index 7 plays track 2.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// Releasing also abandons audio focus and clears prepared, so getDuration and
		// getCurrentPosition return -1 until the new track is prepared.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		setNowPlayingText(TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (currentItem.isAsset()) {
				streaming = false;
				// The folder and url are joined with a slash, e.g. folder songs and url a.mp3 give
				// songs/a.mp3; an empty folder uses the url as it is.
				String path = TextUtils.isEmpty(playlist.folder) ? currentItem.url : playlist.folder + "/" + currentItem.url;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player has been handed the descriptor's offset and length, so the asset
				// descriptor is closed straight away.
				fd.close();
			} else {
				// A file the audio cache holds (the screens' cache file is audio_cache.dat) plays instead of the URL.
				AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
				// Without a cache entry the path is empty, which is never a file, so the track
				// streams from its URL; an entry whose file is missing streams as well.
				File cached = new File(cache != null && cache.hasKey(currentItem.url) ? cache.getFilePath(currentItem.url) : "");
				streaming = !cached.isFile();
				player.setDataSource(streaming ? currentItem.url : cached.getPath());
			}
			// Preparing is announced before prepareAsync; onPrepared or onError moves the state on
			// from there.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set before the focus request, so a track that is refused focus still reports duration
		// and position and can be resumed later.
		prepared = true;
		if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				!= AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			setState(PlaybackState.Paused);
			return;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		advance(Playlist.AdvanceReason.TRACK_ENDED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Only STREAM tracks are retried. With MAX_RETRIES 3 and retryCount starting at 0, errors
		// one to three reopen the track and the fourth fails; nothing here resets the count.
		if (currentItem != null && currentItem.type.isLiveStream() && retryCount < MAX_RETRIES) {
			retryCount++;
			play(playlist.getCurrentIndex());
		} else {
			fail();
		}
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called and
		// the list does not advance.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
				.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
	}

	@Override
	public void onAudioFocusChange(int change) {
		if (change == AudioManager.AUDIOFOCUS_GAIN) {
			// Regaining focus resumes only a pause caused by a transient loss, and only while
			// autoResume is set; a pause the user made stays paused.
			if (pausedForFocus && autoResume && state == PlaybackState.Paused) {
				resume();
			}
			pausedForFocus = false;
		} else if (state == PlaybackState.Playing) {
			pause();
			// A permanent loss leaves the flag false so a later gain does not resume; transient
			// losses, the duckable one included, set it.
			pausedForFocus = change != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	/** The next track by the repeat and shuffle modes; past the end of the list playback stops. */
	private void advance(Playlist.AdvanceReason reason) {
		// next() applies the repeat and shuffle modes; a false result, or no list at all, stops
		// playback.
		if (playlist != null && playlist.next(reason)) {
			play(playlist.getCurrentIndex());
		} else {
			stopPlayback();
		}
	}

	private void pause() {
		// Only a playing track pauses; a PAUSE while Preparing is ignored, so the track still
		// starts once it is prepared.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		// Without a prepared player or granted focus nothing happens, and the state stays Paused.
		if (prepared && audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void stopPlayback() {
		releasePlayer();
		// An already Stopped state is not set again, which avoids a repeated STATE_CHANGED
		// broadcast.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		audioManager.abandonAudioFocus(this);
	}

	private void fail() {
		String title = currentItem == null ? "" : currentItem.title;
		stopPlayback();
		broadcast(new Intent(PREFIX + "broadcast.ERROR")
				.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, title)));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text == null ? "" : text;
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		if (newState == PlaybackState.Playing) {
			// Each Playing state rebuilds the notification with the current now-playing text.
			// Other states leave the foreground, and only Stopped also removes the notification,
			// so a paused track keeps it.
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			stopForeground(newState == PlaybackState.Stopped);
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
				.putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcast(Intent intent) {
		// An intent with a category only matches filters that list that category, so every
		// receiver of these broadcasts must add CATEGORY_DEFAULT, as waitForList does.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
		// A tap reopens the screen that owns the list, or the app's launch intent when the list
		// has no owner; if neither exists, the notification has no tap action.
		Intent open = playlist != null && playlist.ownerClassName != null
				? new Intent().setClassName(this, playlist.ownerClassName)
				: getPackageManager().getLaunchIntentForPackage(getPackageName());
		PendingIntent content = null;
		if (open != null) {
			open.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces
			// its extras each time; FLAG_IMMUTABLE exists only from Android M.
			content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
					| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
		}
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_audio)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setContentIntent(content)
				.setOngoing(true)
				.build();
	}

	/** Loads the list through its manager first; the track plays once the manager has it. */
	private void waitForList(String id, int index, String managerPrefix, String title, PendingIntent load) {
		// Any earlier wait is dropped and playback is stopped, then the screens see Preparing with
		// the list's title until the reply arrives.
		dropPendingLoad();
		stopPlayback();
		pendingPlaylistId = id;
		pendingIndex = index;
		setNowPlayingText(title);
		setState(PlaybackState.Preparing);
		pendingLoad = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Playlist loaded = lastLoaded;
				// The reply counts only if it is a loaded event, lastLoaded exists, and both
				// lastLoaded's id and the broadcast's id equal the awaited one; NOT_LOADED, ERROR
				// or a mismatch ends in fail().
				boolean ours = intent.getAction().endsWith("PLAYLIST_LOADED") && loaded != null
						&& pendingPlaylistId.equals(loaded.id)
						&& pendingPlaylistId.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID));
				// The index is read before dropPendingLoad clears the awaited id; unregistering
				// there also makes the receiver fire only once.
				int index = pendingIndex;
				dropPendingLoad();
				if (ours) {
					setPlaylist(loaded);
					play(index);
				} else {
					fail();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		// The action names carry the prefix the PLAY passed in, so only that manager's replies
		// reach this receiver.
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load is sent, so even an immediate reply is
		// caught.
		broadcastManager.registerReceiver(pendingLoad, filter);
		try {
			load.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load intent will never reply, so the wait is undone and an error is
			// reported.
			dropPendingLoad();
			fail();
		}
	}

	private void dropPendingLoad() {
		if (pendingLoad != null) {
			broadcastManager.unregisterReceiver(pendingLoad);
			pendingLoad = null;
		}
		pendingPlaylistId = null;
	}

	/**
	 * A manager loaded a saved list (on its worker thread). A PLAY waiting for it takes it; a
	 * service that holds the list with that id takes the fresh copy, keeping its current track.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Written on the manager's thread into a volatile field, so the main-thread receiver in
		// waitForList reads the newest list.
		lastLoaded = loaded;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Skipped while a PLAY is waiting, because that receiver takes the list; otherwise
				// the fresh copy replaces the held list only when it is the same playlist.
				if (service != null && service.pendingLoad == null && loaded.isSamePlaylist(service.playlist)) {
					// The current track is found again by its URL; no current track, or one the
					// new copy lacks, gives -1.
					int index = service.currentItem == null ? -1 : loaded.indexOfUri(service.currentItem.url);
					loaded.setCurrentIndex(index);
					loaded.playbackState = service.state;
					service.setPlaylist(loaded);
				}
			}
		});
	}

	/**
	 * A manager is about to hand out the expansion of a list (on its worker thread). The service
	 * takes it as it takes a loaded list, so it plays on from the expanded tracks.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		onPlaylistLoaded(expanded);
	}
}
