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
 * Service for loading, saving, expanding, etc. Playlists.
 */
public class Audio550106_PlaylistManager extends IntentService {
	/** The prefix used by all actions and broadcasts */
	public static String getPrefix() {
		// Only actions and broadcasts use this prefix; the extras use their own fixed names.
		return "com.dj.soda.populer.Audio550106.PlaylistManager.";
	}

	/* ------ */

	// Variables holding our current status and objects
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Default constructor. Required by Android.
	 */
	public Audio550106_PlaylistManager() {
		// Name of the worker thread.
		super("Audio550106_PlaylistManager");
	}

	/** Specify the current, active Playlist */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** The current, active Playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		// Let the system manage the service
		super.onCreate();

		// Get the manager used for the local broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// A running save is left to finish, so that stopping the service does not abandon a file
		// part way through writing.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isLoading() || loader.isSaving()))
		{ loader.action = Playlist.PlaylistLoader.Action.CANCEL; }
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{ expander.cancel(); }

		// Let the system manage the service
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handle the CANCEL action right away instead of queueing it
			final String action = intent.getAction();
			// IntentService runs onHandleIntent one intent at a time on its worker thread, so a
			// queued CANCEL would only run after the current job ends. Handling it here on the
			// main thread sets the volatile flags that the running job checks.
			if (CANCEL_ACTION.equals(action)) {
				// Nothing in this class resets this flag, so every later LOAD or EXPAND handled by
				// this instance reports a cancelled status.
				cancelled = true;
				if (loader != null) loader.action = Playlist.PlaylistLoader.Action.CANCEL;
				if (expander != null) expander.cancel();
				// Stopping the service makes onDestroy run, and any intents still queued are not
				// handled.
				stopSelf();
			}
		}

		// Let the system manage the service
		return super.onStartCommand(intent, flags, startId);
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Get the action
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Load the specified Playlist
				Playlist playlist = null;

				// Get file name and maximum age
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAgeMS = intent.getLongExtra(MAX_AGE_MS_EXTRA,
				                                          DEFAULT_PLAYLIST_TTL_MILLISECS);
				// A null filename is broadcast without a FILENAME extra; an empty one is included.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Try to load the file; return if it could not be loaded
				playlist = loadPlaylistFile(filename, maxAgeMS);
				// Checked after the load, so a cancel that arrives during loading wins even if a
				// playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Let listeners know about the loading status
				if (playlist != null) {
					// Store and broadcast the playlist
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(FILENAME_EXTRA, filename);
						loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					// Let the caller know that the file could not be loaded
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylistFile: STALE, NOT_FOUND, ERROR_LOADING,
					// or still LOADING when the loader failed without throwing.
					notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
					notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist, files, titles, etc. resources
				// Expand the current playlist with given content
				final Playlist template = currentPlaylist;
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so that error broadcasts after the build can still name the playlist.
				final String playlistId = template.id;
				// Expand the template with new content
				final int filesID =
					intent.getIntExtra(FILES_RESID_EXTRA, 0);
				final int titlesID =
					intent.getIntExtra(TITLES_RESID_EXTRA, 0);
				final int descriptionsID =
					intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
				final int trackTypesID =
					intent.getIntExtra(TRACK_TYPES_RESID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null filename passes the empty-string test. If saving was requested,
				// savePlaylist then rejects the name and reports ERROR_SAVING.
				final boolean saveExpansion =
					(!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				}
				else if (template != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(template.id,
						                                        template.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesID);
							final String[] titles = res.getStringArray(titlesID);
							final String[] descriptions =
								res.getStringArray(descriptionsID);
							final String[] trackTypes =
								res.getStringArray(trackTypesID);

							// Inject the current state
							expander.version = template.version;
							expander.source = template.source;
							expander.type = template.type;
							expander.flags = template.flags;
							expander.ownerClassName = template.ownerClassName;

							// Generate the expanded playlist
							playlist = expander.setTracks(files, titles, descriptions,
							                              trackTypes).build();
						}
					}
				}

				// Indicate an error and end processing if cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Let the audio service know about the expansion
					AudioService.onPlaylistExpanded(playlist);

					// Broadcast about the new playlist
					if (playlist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, so receivers that call getCurrentPlaylist
						// see the expanded playlist.
						currentPlaylist = playlist;
						expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Save the new playlist if requested
					if (saveExpansion) savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Get the current playlist
				final Playlist playlist = currentPlaylist;

				// Get the destination file name
				final String filename = intent.getStringExtra(FILENAME_EXTRA);

				// With no current playlist or no filename, this ends as ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION.equals(action)) {
				// This is for uniformity (i.e. all valid actions dealt with).
				// Cancel messages are actually handled in onStartCommand
			}
		}
	}

/* -------------------------------------------------------------- */

	/** Load the playlist associated with the given file path. */
	private Playlist loadPlaylistFile(final String filename, long maxAgeMS) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the load, so the time spent loading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					// Fall through to return null
				}
				else {
					// Verify freshness of the playlist
					final long age = now - loader.timestamp;
					// A maxAgeMS of 0 or less turns the check off. A negative age, meaning a
					// timestamp in the future, also counts as stale. With the default of
					// 86,400,000 ms, a file stamped 25 hours ago has an age of 90,000,000 and is
					// STALE, so null is returned.
					if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Return the loaded playlist
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Let the audio service know about the loaded playlist
						AudioService.onPlaylistLoaded(ret);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Is the playlist valid?
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Create a loader and save the playlist; return on success
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets onDestroy see the saving loader, and onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				// Notify that the file has been saved successfully
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the ERROR_SAVING path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Notify that there was an error saving the file
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field must be set first, because broadcastError broadcasts this.status. The copy kept
	 * in preferences is what the static getStatus readers see.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// Store the given status in the SharedPreferences
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is visible to getStatus as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}

/* -------------------------------------------------------------- */

	/**
	 * Get the current status from the Playlist manager
	 *
	 * @param context The context to be used for retrieving SharedPreferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
			context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A missing key, for example before any action has run, reads as UNKNOWN.
		if (prefs != null && prefs.contains(STATUS)) {
			// valueOf throws if the stored text is not a constant name; this class only ever
			// writes status.name().
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	/**
	 * Check whether the Playlist is being expanded.
	 *
	 * @param context The context to be used for retrieving SharedPreferences
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check whether the Playlist is being loaded or expanded.
	 *
	 * @param context The context to be used for retrieving SharedPreferences
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
		        status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check whether the Playlist is being saved or expanded.
	 *
	 * @param context The context to be used for retrieving SharedPreferences
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
		        status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Create an Intent that will trigger the loading of a Playlist.
	 *
	 * @param context  The context used to address the service
	 * @param filename The file name of the playlist to load
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(LOAD_ACTION, null, context,
		                                 Audio550106_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A TTL of 0 disables the freshness check. Intents without this extra fall back to the
		// 24-hour default.
		intent.putExtra(MAX_AGE_MS_EXTRA, UNLIMITED_PLAYLIST_TTL_MILLISECS);
		return intent;
	}

	/**
	 * Broadcast that the Playlist has been saved.
	 *
	 * @param filename The name of the saved playlist file
	 */
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast the current status as an error.
	 *
	 * @param filename   The name of the playlist file (null to ignore)
	 * @param playlistId The ID of the current playlist (null to ignore)
	 */
	private void broadcastError(final String filename,
	                         final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{ intent.putExtra(FILENAME_EXTRA, filename); }
		if (playlistId != null)
		{ intent.putExtra(PLAYLIST_ID_EXTRA, playlistId); }
		broadcastManager.sendBroadcast(intent);
	}

/* -------------------------------------------------------------- */

	/** Default playlist TTL */
	static final long DEFAULT_PLAYLIST_TTL_MILLISECS = 24*60*60*1000;
	/** Playlist TTL that disables the freshness check */
	static final long UNLIMITED_PLAYLIST_TTL_MILLISECS = 0;

	// The base actions expected by this Service
	static final String LOAD_ACTION = getPrefix() + "action.LOAD";
	static final String EXPAND_ACTION = getPrefix() + "action.EXPAND";
	static final String SAVE_ACTION = getPrefix() + "action.SAVE";
	static final String CANCEL_ACTION = getPrefix() + "action.CANCEL";

	// Broadcasts by the playlist manager
	static final String BROADCAST_PLAYLIST_LOADED =
		getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
		getPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
		getPrefix() + "broadcast.ERROR";

	// Extras used by the Intents sent to/from the Service
	static final String STATUS_EXTRA = "com.dj.soda.populer.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID_EXTRA = "com.dj.soda.populer.PlaylistManager.extra.PLAYLIST_ID";
	static final String FILENAME_EXTRA = "com.dj.soda.populer.PlaylistManager.extra.FILENAME";
	static final String MAX_AGE_MS_EXTRA = "com.dj.soda.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String FILES_RESID_EXTRA = "com.dj.soda.populer.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RESID_EXTRA = "com.dj.soda.populer.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RESID_EXTRA =
		"com.dj.soda.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RESID_EXTRA =
		"com.dj.soda.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA =
		"com.dj.soda.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Name of the SharedPreferences holding the manager's status
	static final String PREFERENCES_NAME = "com.dj.soda.populer.Audio550106.PlaylistManager";

	// Status that the Preferences use to keep track of the manager
	static final String STATUS = "STATUS";
}
