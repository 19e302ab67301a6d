/*
 * Runs playlist work on a single background worker. A LOAD request reads a stored playlist and
 * rejects it if it is older than a maximum age. An EXPAND request rebuilds the current playlist
 * with tracks from string-array resources and may save it. A SAVE request writes the current
 * playlist to a file. Each outcome is announced through local broadcasts, and the playlist itself
 * is handed over through a static field that callers read with getCurrentPlaylist(). Every status
 * change is also written to shared preferences so other components can poll it, and CANCEL arrives
 * on the main thread through onStartCommand(), which flags the running loader or builder.
 */
package com.dj.soda.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that manages the state of the playlist: loading, expanding, and saving.
 */
public class Audio550090_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onDestroy() reads it on the main thread while the worker writes it;
	 * broadcastError() copies its name into the broadcast, so the status must be set before an
	 * error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// vars modified once, during creation
	private LocalBroadcastManager broadcaster;

	/**
	 * Shared by every instance and by callers through the static accessors; it is replaced after a
	 * successful load or expansion and is the source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	// vars modified on both the main thread and the worker thread
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept in a field so that onStartCommand() and onDestroy() can cancel the builder while
	 * build() is running on the worker.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never reset on this instance, so any LOAD or EXPAND handled afterwards,
	 * before the service is destroyed, reports itself cancelled.
	 */
	private volatile boolean cancelled;

	// Constructor: we need to set the name of the worker thread.
	public Audio550090_PlaylistManager() {
		super("Audio550090_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sent by the worker goes through this manager; IntentService calls
		// onCreate() before any onHandleIntent(), so it is always set by then.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we are not currently in the middle of saving a file, then we are OK to cancel.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			// A loader that is neither loading nor saving has nothing left to stop.
			if (loader.isLoading() || loader.isSaving()) {
				loader.action = Playlist.PlaylistLoader.Action.CANCEL;
			}
		}

		if (expander != null) {
			// Only an unfinished builder is cancelled, so a build that already completed keeps its
			// result.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	// onStartCommand() is needed in order to receive and handle CANCEL operations on a thread other than
	// the service's worker thread (onHandleIntent()), so that a running load or expansion can be aborted.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set before touching the loader or builder, so the worker sees the cancellation
				// even if it has not created either of them yet.
				cancelled = true;
				if (loader != null) {
					loader.action = Playlist.PlaylistLoader.Action.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() leads to onDestroy(), which cancels again any loader or builder that
				// is still running.
				this.stopSelf();
			}
		}

		// The CANCEL intent is still passed to the superclass, so it is also queued for
		// onHandleIntent(), where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread one intent at a time. Each branch sets a working status first,
		// so polling callers see LOADING, EXPANDING or SAVING while the step runs.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Playlists older than this are treated as stale; zero or less disables the check.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, INTERVAL_DAY);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked after loadPlaylist() returns; any of the three cancellation signals
					// discards the result, even a playlist that was read successfully.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist() sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// If the playlist load failed, we also return the filename and the reason.
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist() last set, such as STALE or
						// NOT_FOUND, or still LOADING when the loader reported failure without
						// throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Copied into a local so that a concurrent setCurrentPlaylist() cannot change the
				// source partway through the expansion.
				Playlist activePlaylist = currentPlaylist;
				if (activePlaylist != null) {
					Playlist playlist = null;
					String activePlaylistId = activePlaylist.id;
					// All four IDs must be supplied: a missing extra gives 0, and getStringArray()
					// throws Resources.NotFoundException for an ID that names no array.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					// The expanded playlist is only saved if a non-empty filename was supplied.
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist() then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename)) ?
							false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A CANCEL received before the builder exists stops the expansion here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, activePlaylist.id);
						return;
					}
					else if (activePlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Published in the field before the build, so a CANCEL from the main
							// thread can reach it.
							expander = new Playlist.PlaylistBuilder(activePlaylist.id, activePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// The rebuilt playlist copies the id, name, version, source, type,
								// flags and owner class of the current one; the tracks come from
								// the resource arrays.
								expander.version = activePlaylist.version;
								expander.source = activePlaylist.source;
								expander.type = activePlaylist.type;
								expander.flags = activePlaylist.flags;
								expander.ownerClassName = activePlaylist.ownerClassName;
								playlist = expander.setTracks( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// Cancellation during build() takes priority over a non-null result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, activePlaylistId);
						return;
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast, and currentPlaylist is
						// replaced just before the broadcast is sent.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers obtain the playlist itself through getCurrentPlaylist().
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get a separate
						// PLAYLIST_SAVED or ERROR broadcast afterwards.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, activePlaylistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist() sets SAVING again when its arguments are valid; an absent current
				// playlist or filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist activePlaylist = currentPlaylist;
				savePlaylist(activePlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns the playlist only when the loader succeeded and the file is fresh; otherwise it
	 * returns null and leaves the reason in status. Age is measured from a time taken before
	 * load() starts. With a maximum of 86400000 ms, a timestamp 90000000 ms old is STALE, one
	 * 3600000 ms old is FRESH, and a future timestamp (negative age) is STALE. A maximum of zero
	 * or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		// Stored in the field before load() runs, so CANCEL and onDestroy() can set its action
		// while it works.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timestamp = loader.timestamp;
					long age = now - timestamp;
					if ((maxAgeMilliseconds > 0) &&
							((age < 0) || (age > maxAgeMilliseconds)))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this handler has to come
				// before the general one to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
	 * ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while status is SAVING, which makes onDestroy() leave the write
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change goes both to the field and to shared preferences, so the worker's
		// broadcasts and other components' getStatus() calls agree.
		persistStatus(KEY_STATUS, status);
	}

	// The status is persisted so that it can be read from other components through getStatus().
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the new value is stored
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last persisted status, or UNKNOWN if none has been stored; because it reads
	 * preferences and not the field, it reflects the last value the service wrote.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS))
				status = PlaylistStatus.valueOf(
						prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// Creates a LOAD request that accepts the stored playlist regardless of its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio550090_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness check in loadPlaylist(); without this extra, the default of
		// one day would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// PUBLIC INTERFACE FOR CALLERS
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static final String PREFERENCES_NAME = "com.dj.soda.populer.Audio550090.PlaylistManager";

	// Default maximum age of a loaded playlist: 24 hours.
	private static final long INTERVAL_DAY = 86400000L;

	// Possible Intents that can be sent to the Playlist Manager service:
	private static final String ACTION = getActionPrefix() + "action.";
	/**
	 * onHandleIntent() and onStartCommand() compare incoming actions against these with equals().
	 */
	private static final String ACTION_LOAD = ACTION + "LOAD";
	private static final String ACTION_SAVE = ACTION + "SAVE";
	private static final String ACTION_EXPAND = ACTION + "EXPAND";
	private static final String ACTION_CANCEL = ACTION + "CANCEL";

	private static final String EXTRA = "com.dj.soda.populer.PlaylistManager.extra.";

	/**
	 * The preference key under which setStatus() stores the status name and getStatus() reads it
	 * back.
	 */
	private static final String KEY_STATUS = "STATUS";
	private static final String EXTRA_STATUS = "com.dj.soda.populer.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

	// The expander reads string arrays from the resources: the values below are the resource IDs.
	private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";

	// NOTE: these are the BROADCAST action names... these are what the *recipients* are listening for.
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast." + "ERROR";

	/**
	 * The remaining broadcast actions are private, so only BROADCAST_ERROR can be named from
	 * outside this class.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast." + "PLAYLIST_SAVED";

	/**
	 * Returns the constant prefix that every action and broadcast name above begins with.
	 */
	public static String getActionPrefix() {
		return "com.dj.soda.populer.Audio550090.PlaylistManager.";
	}
}
