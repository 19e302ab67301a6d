/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek and skip commands to a bound AudioService as start intents. A
 * second bound service, AudioCacheService, keeps per-URL download state, and CacheUpdateTask
 * reconciles that state in the background with files on disk and with the playing track.
 * Audio550057_PlaylistManager loads, expands and saves the playlist and reports back through local
 * broadcasts; PlaylistManagerReceiver then swaps in the new list and syncs it with the service.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so audioService and cacheService are set only after their connection
 * callbacks.
 */
package com.dj.soda.populer;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player screen: lists the playlist tracks and controls playback through
 * {@link AudioService}. The playlist is loaded, expanded and saved by
 * {@link Audio550057_PlaylistManager}.
 */
public class Audio550057 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the parent screens under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarBackgroundColor;
	/**
	 * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
	 * and it is compared with the no_track string to decide whether the title should be reloaded
	 * from the service.
	 */
	private String statusText;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the screens that may act as this one's parent, read from a string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio550057_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * @see com.dj.soda.populer.AndromoActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getEventName() {
		// "Audio" lowercased joined with "_" and "event" always gives "audio_event".
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState The saved state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the three receivers with this manager, and
		// before onStop, which unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio550057_activity_title);

		// Inflate music controls layout
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// Inflating replaces the stub with music_controls. setInflatedId(NO_ID) leaves the
		// inflated root with the id from its own layout instead of renaming it.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflate = musicControls.inflate();
			if (inflate == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are cached in fields because updatePlayButtons toggles them;
		// the other buttons are only wired to onClick here.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// The layout must contain this view. It is used here and in later methods (playTrack,
		// onClick, receivers) without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Text for sharing
		if (shareSourceId == -1) {
			// -1 marks that no share source has been chosen yet, so the default is fetched only
			// once per instance.
			shareSourceId = AppHelper.getDefaultShareSource(this);
		}

		// Records whether a track-info lookup was in progress before recreation. It later makes
		// the saved playlist load with a max age of 0.
		boolean haveItem = false;
		// These keys must match the ones written in onSaveInstanceState; a missing key reads as
		// false, null or the given default 0.
		if (savedInstanceState != null) {
			// Get track info
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				haveItem = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the last status back on the title view before the service reconnects and
				// updatePlaybackUi runs.
				setTrackTitle(statusText);
			}

			// Restore refresh state
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play request is read only on first creation, so rotating the screen does not
		// restart the track. -1 means no track was requested.
		if (intent != null && savedInstanceState == null) {
			// Get track to play
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is still busy from an earlier request, no new one is sent; its
		// completion broadcast, handled by PlaylistManagerReceiver, delivers the playlist.
		if (Audio550057_PlaylistManager.isLoadingOrExpanding(this)) {
			// On a fresh start both flags come from the track resources. On recreation they were
			// already restored from the bundle above.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio550057_track_types,
								R.array.Audio550057_track_files);
			}

			// Show progress on the refresh icon while the playlist manager is busy
			if (Audio550057_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// Determine whether to expand or use the base resource
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio550057_track_types,
							R.array.Audio550057_track_files);

			// Expandable lists come from the saved JSON file through the manager, and
			// refreshNeeded makes onCreateOptionsMenu keep the refresh item.
			if (playlistExpandable) {
				refreshNeeded = true;
				// Maximum age of the saved playlist to accept
				long maxAgeMillis = 0;
				// Example: a plain launch accepts a saved list up to DateUtils.DAY_IN_MILLIS old.
				// When the track info dialog was showing or a lookup item was restored, 0 is
				// passed instead.
				if (!showingTrackInfo && !haveItem) {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAgeMillis);
			} else {

				// Start off with the fixed list
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Uses the same id as the template in expandPlaylist, so both paths describe the
				// same playlist.
				builder.id = "Audio550057/playlist_0";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(
						this,
						R.array.Audio550057_track_files,
						R.array.Audio550057_track_titles,
						R.array.Audio550057_track_descriptions,
						R.array.Audio550057_track_types);
				// Shuffle and repeat come from the saved preferences first (see getShuffleMode),
				// so a rebuilt list keeps the user's modes.
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				// Creates the adapter on the first call, starts a cache pass and scrolls to the
				// saved row.
				refreshList();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load content ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get initial rotation
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 tells applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * -1 means use the primary color of the toolbar theme; any other value is used as given.
	 * Because opaque white is also the int -1, white cannot be passed as a literal color. The
	 * accent becomes the theme's secondary color with themeColor as its fallback, or equals
	 * themeColor when the attribute does not resolve. Play, pause, skip and time views get
	 * themeColor; the shuffle and repeat indicators get accentColor.
	 */
	private void applyThemeColors(int iconColor) {
		if (iconColor == -1) {
			// Use the toolbar theme's color
			int attrToolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			// 0 means the attribute did not resolve, so themeColor keeps whatever value it already
			// had.
			if (attrToolbarTheme != 0) {
				themeColor =
						ThemeUtils.getPrimaryColor(
								ThemeUtils.getThemedContext(
										this, attrToolbarTheme));
			}
		} else {
			// Use the given icon color
			themeColor = iconColor;
		}

		// Accent color from theme
		accentColor = themeColor;
		// The accent is resolved again from the same attribute, so it follows the toolbar theme
		// even when an explicit icon color was given.
		int attrToolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		if (attrToolbarTheme != 0) {
			accentColor =
					ThemeUtils.getSecondaryColor(
							ThemeUtils.getThemedContext(
									this, attrToolbarTheme),
							themeColor);
		}

		// Control button icons
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}

		// Time position text
		TextView timePosition = (TextView) findViewById(R.id.time_current);
		if (timePosition != null) {
			timePosition.setTextColor(themeColor);
		}

		// Previous/next buttons
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle/repeat icons
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(themeColor);
		}
	}


	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int iconColor) {
		// -1 means no swatch color, so only the icon colors are reapplied.
		if (swatchRgb != -1) {
			toolbarBackgroundColor = swatchRgb;

			// The cast requires the inflated controls root to be a LinearLayout with this id.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarBackgroundColor);
			}
		}

		applyThemeColors(iconColor);
	}

	/**
	 * Called when the activity is about to become visible.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Read again on every start, so a change to the preference takes effect the next time the
		// screen becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !bindRequested) {
			// bindRequested blocks a second bind while the first one is still pending. onStop
			// clears both flags.
			bindRequested = true;

			Intent bindIntent =
					new Intent(
							"com.dj.soda.populer.audio.action.START",
							null,
							Audio550057.this,
							AudioService.class);
			// Starts the service with the START action and player type 0. audioService is filled
			// in later by serviceConnection.onServiceConnected.
			bindIntent.putExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (!cacheBound) {
			// The cache service is bound on each start until cacheConnection's callback sets
			// cacheBound.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive service status broadcasts
		if (audioServiceReceiver == null) {
			// Each receiver field is null between onStop and the next onStart, so each receiver is
			// registered once per visible period.
			IntentFilter broadcastFilter = new IntentFilter("com.dj.soda.populer.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.dj.soda.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.dj.soda.populer.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.dj.soda.populer.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.dj.soda.populer.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver,
						broadcastFilter);
			}
		}

		// Register to receive ringtone setting broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter("com.dj.soda.populer.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.dj.soda.populer.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						ringtoneReceiver,
						broadcastFilter);
			}
		}

		// Register to receive playlist manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter("com.dj.soda.populer.Audio550057.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.dj.soda.populer.Audio550057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.dj.soda.populer.Audio550057.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.dj.soda.populer.Audio550057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.dj.soda.populer.Audio550057.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistReceiver,
						broadcastFilter);
			}
		}

		// Draws the stopped state until the service connects; onServiceConnected calls this again
		// with audioService set.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Runs only when coming back from the stopped state, and only for expandable playlists. An
		// EXPANDED status asks for a fresh expansion, SAVED reloads the file if it is at most a
		// day old, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			// Check the expansion state
			PlaylistStatus status = Audio550057_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Called when the activity is about to start interacting with the user.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when the activity screen is about to become inactive.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save list index so that we can return to the same place.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Makes the same content ad call as onCreate for the case where ads load late.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when the activity is no longer visible.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it
		if (playlistExpandable) {
			// Skipped while the manager is saving or expanding. An expansion started by
			// expandPlaylist already asks the manager to save when it finishes
			// (SAVE_AFTER_EXPANDING).
			if (!Audio550057_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancel the cache status update if it's in progress
		if (cacheTask != null) {
			// The pending cache pass holds this activity and uses cacheService, which is unbound
			// just below.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested covers a bind whose callback has not arrived yet; unbindService is needed
		// in that case too.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		unbindService(cacheConnection);
		// Cleared so that the next onStart binds the cache service again.
		cacheBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Both cached views are dropped; updatePlaybackUi and setTrackTitle look them up again on
		// the next start.
		trackTitleView = null;
		seekBar = null;

		// Also resets refreshPending, so a later onCreateOptionsMenu does not restart the
		// animation.
		stopRefreshAnimation();
	}

	/**
	 * Performs final cleanup when the activity is finishing.
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running metadata lookup is cancelled so that its result does not reach a finished
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember that the activity is being retained across a configuration change
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only a pending lookup item is stored. onCreate uses its presence (haveItem) to force a
		// max age of 0.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is shown; onCreate
		// reads 0 when the key is absent.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save refresh state
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status line
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager service to rebuild the playlist from the four resource arrays and to write
	 * it to Audio550057_playlist.json afterwards. The template playlist has no tracks added here
	 * and carries the id, load mode and current shuffle and repeat modes. The result comes back as
	 * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent(
						"com.dj.soda.populer.Audio550057.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio550057_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio550057/playlist_0";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The template goes through a static on the manager class, not through the intent, and
		// must be set before startService.
		Audio550057_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.dj.soda.populer.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio550057_track_files);
		intent.putExtra(
				"com.dj.soda.populer.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio550057_track_titles);
		intent.putExtra(
				"com.dj.soda.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio550057_track_descriptions);
		intent.putExtra(
				"com.dj.soda.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio550057_track_types);
		intent.putExtra(
				"com.dj.soda.populer.PlaylistManager.extra.FILENAME",
				"Audio550057_playlist.json");
		intent.putExtra(
				"com.dj.soda.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// If the menu does not exist yet, this only sets refreshPending and onCreateOptionsMenu
		// starts the animation later.
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist, starts a cache pass, scrolls to the saved row and then handles
	 * any pending auto-play. Auto-play starts only when the service is stopped, or paused on a
	 * different playlist, so a paused track of this same list is not replaced.
	 */
	private void refreshList() {
		// Null only if called before onCreate has found the view.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this, this,
							playlist,
							R.layout.audio_list_row_audio550057));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The cache entries follow the new list
		cacheTask = new CacheUpdateTask();
		cacheTask.activity = this;
		// The task reads playlist, audioService and cacheService from this activity on a
		// background thread and redraws the list if any entry changed.
		cacheTask.execute();

		// Restore list scroll position
		restoreListPosition();

		// Auto-play needs both the list and the service. If either is missing, autoPlayTrack stays
		// set and onServiceConnected plays it later.
		if (playlist != null && audioService != null) {
			// Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays
			// and autoPlayTrack goes back to -1. If the service is paused on this same list,
			// nothing plays but the request is still cleared.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped())
						|| (audioService.isPaused()
						&& !samePlaylist)) {
					// Play selected track
					playTrack(autoPlayTrack);
				}

				// Reset auto play
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped())
						|| (audioService.isPaused()
						&& !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// No auto-play was requested, so the method returns before autoPlayPending is
				// cleared.
				return;
			}

			// Reset auto play
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored before they reach setCurrentIndex and the adapter.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the row as current, then sends the service this playlist and a play intent with
	 * TRACK_INDEX, but only if the adapter has an item at that row and the service is connected.
	 * Retry count and auto-resume are reset before the play intent goes out.
	 */
	private void playTrack(int position) {
		// Make this track the current track
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		// recyclerView is set in onCreate and used here without a null check.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		// Without the service, only the list selection changes and nothing is sent.
		if (item == null || audioService == null) {
			return;
		}

		// Send the playlist to the Audio Service
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoResume(false);

		// Start playing it
		Intent audioIntentAutoPlay = new Intent(audioService.getPlayAction(),
				null, Audio550057.this, audioService.getClass());
		audioIntentAutoPlay.putExtra("com.dj.soda.populer.extra.TRACK_INDEX", position);
		startService(audioIntentAutoPlay);

		// Force the title to be reloaded
		trackTitleView = null;

		// Bind if not bound
		if (!serviceBound) {
			// audioService can still be set after onServiceDisconnected has cleared serviceBound;
			// in that case the play intent is also used to bind. When bound, the title is reloaded
			// because trackTitleView was just cleared.
			bindRequested = true;
			bindService(audioIntentAutoPlay, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * One private file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the getPreferences
	 * file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dj.soda.populer.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then stores its name under
	 * REPEAT_MODE, which getRepeatMode reads first. A non-empty description is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String description) {
		// Update the service if it's bound and ready
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Update the playlist if it exists
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the display of the button
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show a toast if we were given a description
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * Turning shuffle on shuffles our playlist. The service's playlist is shuffled separately only
	 * when isSameList says it differs from ours. The mode name is stored under PLAYLIST_MODE, and
	 * a non-empty description is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
		Playlist current = null;

		// Update our playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// If the service is bound, get the playlist it's using.
		if (audioService != null) {
			current = audioService.getPlaylist();
		}

		// Update the playlist the service is using.
		if (current != null) {
			current.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// If the service's list is different to ours, re-shuffle it.
				if (playlist == null || !current.isSameList(playlist)) {
					current.shuffle();
				}
			}
		}

		// Update the display of the button
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show a toast if we were given a description
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * Order of precedence: saved preference, local playlist, service, then OFF. loadRepeatMode
	 * supplies OFF as its own default, so the preference gives the value whenever
	 * getSharedPreferences returns a non-null file.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference takes precedence over active settings
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference takes precedence over active settings
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException for any stored text that is not a RepeatMode
	 * constant name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null ? Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null);
	}

	/**
	 * Same as loadRepeatMode but under PLAYLIST_MODE with SEQUENTIAL as the default; unknown text
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null ? Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	/**
	 * Reads the per-activity file written by saveListPosition; the index is 0 if nothing has been
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, and also the playlist's playback state name and current
	 * index when a playlist exists. Called from onPause and before a manual refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible and is saved as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Runs whenever the options menu is created. refreshMenuItem is captured here so that
	 * startRefreshAnimation and stopRefreshAnimation can reach it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show/hide share menu item
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Show/hide refresh menu item
		if (refreshNeeded) {
			// The refresh item stays only for expandable playlists. refreshPending covers an
			// animation requested before the menu existed or one saved across recreation.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {// we were animating when we saved state
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the current modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				MenuItem menuItemSub =
						subMenu.findItem(
								shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
										? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItemSub != null) {
					menuItemSub.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				// Modes without an entry of their own fall back to checking the off entry.
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItemSub = subMenu.findItem(id);
				if (menuItemSub != null) {
					menuItemSub.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled true returns without calling super. The shuffle entries, and the repeat entries
		// when there is no playlist, leave it false and fall through to super.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(
							new Intent(audioService.getStopAction(),
									null, Audio550057.this,
									audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// The row is saved first so that restoreListPosition can scroll back once the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Share text, in order of preference: the service's now-playing text plus the web
				// URL of its item, then describeTrack of the list's current item, then
				// listening_to with the share source name.
				String currentTrack = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						// The no_track placeholder is never shared as a title.
						currentTrack = getString(R.string.listening_to, nowPlaying);
					}

					// Append the track's address where it has one
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isWebUri()) {
							if (currentTrack.length() > 0) {
								currentTrack += " ";
							}
							currentTrack += currentItem.url;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// An index of -1 means the list has no current track.
					currentTrack = describeTrack(playlist.getCurrentItem());
				}
				//If there is no current track information, use the share source name
				if (currentTrack.length() == 0) {
					currentTrack =
							getString(R.string.listening_to,
									AppHelper.getShareName(this, shareSourceId));
				}

				// Send intent to display sharing options
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is connected and isSamePlaylist matches its playlist with ours.
	 * It gates skip, seek, the context playback entries and every AudioServiceReceiver update.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * The group id encodes the action and the item id carries the track index, and
	 * onContextItemSelected decodes both. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share, 11 download and play, 12 download, 13 cancel download, 19 delete download, 14 play,
	 * 15 resume, 16 pause, 17 stop, 18 play from start.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// An invalid index or a missing playlist leaves the menu with no entries.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						6,
						index,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				// The ringtone entry appears only when isPhoneDevice is true, which also covers a
				// missing TelephonyManager.
				if (isPhoneDevice()) {
					menu.add(
							1,
							index,
							Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(
						2,
						index,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(
						3,
						index,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(
						4,
						index,
						Menu.NONE,
						R.string.audio_context_menu_share);
			}

			// Download, cancel and delete (groups 11-13, 19) for a file the cache can hold; the
			// playback entries (14-18) by the state of the track
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// Before the cache service connects, CacheItem.emptyItem() is checked instead of a
				// real entry.
				CacheItem cached = cacheService != null ? cacheService.getCacheItem(item.url) : CacheItem.emptyItem();
				// Queued and downloading both count as in progress, so those rows offer only
				// cancel.
				boolean downloading = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
				if (downloading) {
					menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
				} else if (cached.pinned) {
					menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
			// The row the service is playing gets resume or pause plus stop and play-from-start.
			// Every other row, and every row while stopped, gets play.
			if (isPlayingPlaylist() && playlist.isCurrentIndex(index) && !audioService.isStopped()) {
				if (audioService.isPaused()) {
					menu.add(15, index, Menu.NONE, R.string.audio_context_menu_resume);
				} else {
					menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
				}
				menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
				menu.add(18, index, Menu.NONE, R.string.audio_context_menu_play_from_start);
			} else {
				menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index set in onCreateContextMenu. An id of -1 goes to
		// super.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		// Groups not listed below go to super.
		int group = item.getGroupId();
		switch (group) {
			case 1:
				// Groups 1 to 3 need WRITE_SETTINGS first on Android 6 and up, then storage
				// permission in ensureStorageAndSet. The group number is passed along as the
				// setting type.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStorageAndSet(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStorageAndSet(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStorageAndSet(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem itemCurrent = playlist.getItem(index);
						if (itemCurrent != null) {
							String song = describeTrack(itemCurrent);
							if (song.length() == 0) {
								song = getString(R.string.listening_to,
										AppHelper.getShareName(this, shareSourceId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, song);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem info = playlist.getItem(index);
					if (info != null) {
						// Show the track information progress dialog
						trackInfoItem = info;
						// Dialog 3 is the progress dialog. onPrepareDialog starts the metadata
						// lookup for trackInfoItem when it shows.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download the file and play it once it's ready
						int id = IdGenerator.nextId();
						// The play command uses id as its request code, and the load intent gets a
						// fresh nextId. The distinct codes keep the two PendingIntents from
						// matching each other.
						Playlist list = playlist;
						String title = audioItem.title;
						// The play command carries the track index, player type 0, the playlist
						// id, the manager's action prefix, the title if any, and a pending load
						// intent for Audio550057_playlist.json.
						Intent playIntent =
								new Intent(
										"com.dj.soda.populer.audio.action.PLAY",
										null, Audio550057.this,
										AudioService.class);
						playIntent.putExtra(
								"com.dj.soda.populer.extra.TRACK_INDEX",
								index);
						playIntent.putExtra(
								"com.dj.soda.populer.extra.PLAYER_TYPE",
								0);
						if (list != null) {
							playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_ID",
									list.id);
						}
						playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_MANAGER_PREFIX",
								Audio550057_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dj.soda.populer.extra.TITLE",
									title);
						}
						Intent playlistLoadIntent = Audio550057_PlaylistManager.createLoadIntent(
								Audio550057.this, "Audio550057_playlist.json");
						playIntent.putExtra(
								"com.dj.soda.populer.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this, IdGenerator.nextId(),
										playlistLoadIntent, 0));

						PendingIntent pendingActionIntent = PendingIntent.getService(this, id,
								playIntent, 0);
						// When connected, the cache service is called directly; otherwise a
						// DOWNLOAD intent with AUTOPLAY true and the same pending play command
						// goes to AudioCacheService.
						if (pendingActionIntent != null) {
							// Use the cache service to do the work
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.url, false, true,
										pendingActionIntent);
							} else {
								Intent download = new Intent(
										"com.dj.soda.populer.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.dj.soda.populer.extra.FROM_URI",
										audioItem.url);
								download.putExtra("com.dj.soda.populer.extra.AUTOPLAY", true);
								download.putExtra("com.dj.soda.populer.extra.AUTOPLAY_INTENT",
										pendingActionIntent);
								startService(download);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									Audio550057.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Plain download: direct enqueue when connected, otherwise a DOWNLOAD
						// intent with AUTOPLAY false and no play command.
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.url);
						} else {
							Intent download = new Intent("com.dj.soda.populer.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							download.putExtra("com.dj.soda.populer.extra.FROM_URI",
									audioItem.url);
							download.putExtra("com.dj.soda.populer.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				break;
			case 13:
				// Cancel needs the bound service; there is no intent fallback for it.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Resume sends play for the same index, as group 14 does.
			case 15: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
				// Pause and stop act only on the service's current track of this same playlist;
				// otherwise the click does nothing.
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio550057.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio550057.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Play from start: on the current track, seeks to 0 and zeroes the cache value for
				// its URI. On another row, only the cache value is zeroed, and only when the cache
				// service is bound. The list redraws when either branch ran.
				if (audioService != null && playlist != null) {
					boolean changedView = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						// Reset the playhead
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemValue(playlist.getItemUri(index), 0);
						}

						// Redraw view
						changedView = true;
					} else if (cacheService != null) {
						cacheService.setItemValue(playlist.getItemUri(index), 0);
						changedView = true;
					}

					if (changedView) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent delete = new Intent("com.dj.soda.populer.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							delete.putExtra("com.dj.soda.populer.extra.FROM_URI",
									audioItem.url);
							startService(delete);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * permission is the menu group, 1 to 3, and also serves as the permission request code.
	 * onRequestPermissionsResult maps it back: groups 1, 2 and 3 become TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM, as named in ringtoneTypeName. The index is kept in
	 * pendingPermValue until the request finishes.
	 */
	private void ensureStorageAndSet(int permission, int index) {
		// Save state info in case we need permission later
		pendingPermType = permission;
		pendingPermValue = index;

		// When permission is already granted, the setter runs at once. Otherwise
		// onRequestPermissionsResult gets the same code and reads the index back from
		// pendingPermValue.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier refusal, a dialog explains first. OK requests the permission
				// with the stored type; cancel, back or any other button clears the pending pair.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio550057.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermType = -1;
										pendingPermValue = -1;
										break;
								}
								return;
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermType = -1;
								pendingPermValue = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permission);
			}
		} else {
			// Permission has already been granted, perform the specified task.

			switch (permission) {
				case 1:
					// pendingPermValue was set to index at the top, so it equals the row chosen in
					// the menu.
					setRingtone(pendingPermValue, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pendingPermValue, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pendingPermValue, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after the direct path so that onActivityResult cannot replay the request.
			pendingPermType = -1;
			pendingPermValue = -1;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from ensureStorageAndSet and run the setter only when the first result
		// is granted. Other codes go to super. The pending pair is cleared afterwards in every
		// case.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermType = -1;
		pendingPermValue = -1;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult continues with the stored pair if access was granted.
	 */
	private void requestWriteSettings(int permission, int index) {
		// Save state info in case we need permission later
		pendingPermType = permission;
		pendingPermValue = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Call up permission activity
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The URI must name this app's package so that the settings screen
								// opens on its entry.
								intent.setData(Uri.parse("package:com.dj.soda.populer"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermType = -1;
								pendingPermValue = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermType = -1;
						pendingPermValue = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			// Permission exists by default before Android 6
			return true;
		}
	}

	/**
	 * Clears the pending task and item first, so the progress dialog's cancel listener and
	 * onSaveInstanceState no longer see a lookup. The UI work is posted to handler, which was
	 * created with the activity, so it runs on the main thread whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// With no handler, nothing is shown and the progress dialog stays up.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the progress dialog
					removeDialog(3);

					// Title
					if (status != null && status != ShoutcastStatus.empty()) {
						// line.separator is the platform line break, which is "\n" on Android.
						String lineFeed = System.getProperty("line.separator");
						// Example: item title "Radio" and song title "Song" give "Radio", two line
						// breaks, then "Song". An empty song title leaves just the item title.
						if (status.getSongTitle().length() > 0) {
							trackInfoTitle =
									item.title
											+ lineFeed
											+ lineFeed
											+ status.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Shoutcast
						StringBuilder shoutcastInfo = new StringBuilder();
						// A status value other than 0 is shown as online, followed by current and
						// unique listeners, peak, maximum and bitrate, each on its own line.
						shoutcastInfo.append(getString(
								status.status != 0
										? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(lineFeed)
								.append(getString(R.string.metadata_current_listeners,
										status.currentListeners, status.uniqueListeners))
								.append(lineFeed)
								.append(getString(R.string.metadata_peak_listeners, status.peakListeners))
								.append(lineFeed)
								.append(getString(R.string.metadata_max_listeners, status.maxListeners))
								.append(lineFeed)
								.append(getString(R.string.metadata_bitrate, status.bitrate));
						trackInfoShoutcast = shoutcastInfo.toString();
					} else {// No Shoutcast data
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album, year
					trackInfoArtist = "";
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// rows.
					trackInfoAlbum = "";
					trackInfoYear = "";

					// Description
					trackInfoDescription = item.description;

					// Start at the top
					trackInfoScrollY = 0;

					// Display the dialog
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. onPrepareDialog uses false to show
	 * empty stream status instead of fetching the page again.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 shows the gathered info, and dialog 3 is the progress dialog whose cancel stops the
	 * lookup. These ids must match every showDialog and removeDialog call.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// Kept in trackInfoView so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public final void onClick(
													DialogInterface dialog, int which) {
												showingTrackInfo = false;
											}
										})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								});
				dialog = builder.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Acts only while a lookup runs. After showTrackInfo has cleared
								// the task, a cancel changes nothing here.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(3);
								}
							}
						});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Prepares dialogs prior to showing
	 *
	 * @param id     id of the dialog
	 * @param dialog the dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs are prepared each time they show, including after recreation, so dialog
		// 3 restarts the lookup from the restored trackInfoItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section shows its heading, divider and text only when its string is
				// non-empty; otherwise all three are set to GONE.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						// Title
						TextView titleText =
								(TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleText
										.setText(trackInfoTitle);
							} else {
								titleText.setText(getString(R.string.track_has_no_title));
							}
						}

						// Artist
						View artistHeading =
								trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText =
								(TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}

						// Album
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText =
								(TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}

						// Year
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}

						// Shoutcast
						View shoutcastHeading =
								trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText =
								(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}

						// Description
						View descriptionHeading =
								trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine =
								trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText =
								(TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								final ScrollView scrollView =
										(ScrollView) trackInfoView.findViewById(R.id.scrollview);
								// The scroll is posted so that it runs after layout, once the
								// description's height is known; scrolling earlier could be
								// clamped.
								if (scrollView != null) {
									// Scroll to the previous location
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				if (trackInfoItem != null) {
					AudioItem item = trackInfoItem;
					// Live streams fetch page metadata unless the URL equals lastBadHtml. In that
					// case the info is shown at once with empty stream status.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.url)) {
							trackInfoItem = item;
							AudioItemCallback callback =
									new AudioItemCallback(
											Audio550057.this,
											item);

							// Get metadata
							HtmlMetadataTask task =
									new HtmlMetadataTask(callback);
							trackInfoTask = task;
							task.execute(item.url);
						} else {
							showTrackInfo(item, ShoutcastStatus.empty());
						}
					} else {
						trackInfoItem = item;
						AudioInfoCallback callback =
								new AudioInfoCallback(
										Audio550057.this,
										item);

						// Get metadata
						if (item.isAsset()) {
							// Asset file
							AssetMetadataTask task = new AssetMetadataTask(callback);
							trackInfoTask = task;
							try {
								// Add playlist root
								String path = item.url;
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
								// null or empty folder, or no playlist yet, opens the uri as is.
								String root = playlist != null ? playlist.folder : null;
								if (root != null && !"".equals(root)) {
									path = root + "/" + path;
								}
								// openFd throws an IOException for a missing asset and for an
								// asset stored compressed.
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(afd);
							} catch (IOException e) {
								// On failure the lookup state is cleared and an AudioTrackLoadTask
								// for the item is posted instead.
								e.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new AudioTrackLoadTask(Audio550057.this, item));
								}
							}
						} else {
							// Any other track that is not an asset is looked up remotely by its
							// URL.
							RemoteTrackInfoTask task =
									new RemoteTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.url);
						}
					}
				} else {
					// With no item to look up, an error task is posted to the handler.
					if (handler != null) {
						handler.post(new AudioInfoErrorTask(Audio550057.this));
					}
				}

				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code from requestWriteSettings. If access now exists, the stored type
		// and index continue to the storage permission step; otherwise the pair is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermType != -1 &&
							pendingPermValue != -1) {
						ensureStorageAndSet(pendingPermType, pendingPermValue);
					}
				} else {
					pendingPermType = -1;
					pendingPermValue = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True when the device has a phone radio, and also when getSystemService returns no
	 * TelephonyManager.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager phoneService =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (phoneService == null
				|| phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks run in this order: mounted storage, a playlist, a valid index, not a live stream, and
	 * a phone for a ringtone. Each failure shows its own toast. The service gets the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int index, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						boolean ok = true;
						// Only the ringtone type requires a phone; notification and alarm sounds
						// are set on any device.
						if (!isPhoneDevice()) {
							if (type == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(
										this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG)
										.show();
								ok = false;
							}
						}
						if (ok) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dj.soda.populer.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dj.soda.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dj.soda.populer.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					} else {
						// ringtoneTypeName throws for unknown types, so type must be one of the
						// three RingtoneManager constants here.
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
								Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String type;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				type = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				type = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return type;
	}

	/**
	 * Checks the primary external storage state. setRingtone does nothing but show a toast unless
	 * it is MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (album, artist, year)" from the parts that are present, appends the URL for
	 * web items, and wraps the result in listening_to. Example: title "T", artist "B", year "Y",
	 * no album and web URL u give "T (B, Y) u". With no title the URL alone is used; with neither,
	 * an empty string is returned, which callers replace with the share source name.
	 */
	private String describeTrack(AudioItem item) {
		String track = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveAlbum
						|| haveArtist
						|| haveYear) {
					title += " (";

					if (haveAlbum) {
						title += album;

						if (haveArtist) {
							title += ", " + artist;
						}

						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;

						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}

					title += ")";
				}
				if (item.isWebUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				track = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					track = item.url;
				}
			}
		}
		return track.length() > 0 ? getString(R.string.listening_to, track) : "";
	}

	/**
	 * Called when the user clicks on an item in the UI.
	 *
	 * @param view The view that was clicked
	 */
	@Override
	public void onClick(View view) {
		// One listener serves every control button and dispatches on the view id; a null view is
		// ignored.
		if (view == null)
			return;

		int id = view.getId();
		// Play hands the service this playlist first, then starts from the list's current index,
		// or from 0 when there is no playlist.
		if (id == R.id.play) {
			// Send the playlist to the audio service
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				// Start up the service with a command of "Play".
				Intent audioIntentPlay =
						new Intent(audioService.getPlayAction(),
								null, Audio550057.this,
								audioService.getClass());
				audioIntentPlay.putExtra(
						"com.dj.soda.populer.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				audioIntentPlay.putExtra(
						"com.dj.soda.populer.extra.PLAYER_TYPE",
						0);
				startService(audioIntentPlay);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Start up the service with a command of "Pause"
			if (audioService != null) {
				Intent audioIntentPause =
						new Intent(audioService.getPauseAction(),
								null, Audio550057.this,
								audioService.getClass());
				startService(audioIntentPause);
			}
		} else if (id == R.id.stop) {
			// Start up the service with a command of "Stop"
			if (audioService != null) {
				Intent audioIntentStop =
						new Intent(audioService.getStopAction(),
								null, Audio550057.this,
								audioService.getClass());
				startService(audioIntentStop);
			}
		} else if (id == R.id.prev) {
			// While this list is playing, previous and next go to the service. Otherwise only the
			// list's selection moves and the rows redraw.
			if (isPlayingPlaylist()) {
				// Go to the previous track
				Intent audioIntentPrevious =
						new Intent(audioService.getPreviousAction(),
								null, Audio550057.this,
								audioService.getClass());
				startService(audioIntentPrevious);
			} else if (playlist != null) {
				// Move the selection to the previous track
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				// Go to the next track
				Intent audioIntentNext =
						new Intent(audioService.getNextAction(),
								null, Audio550057.this,
								audioService.getClass());
				startService(audioIntentNext);
			} else if (playlist != null) {
				// Move the selection to the next track
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
			// getShuffleMode, with a toast for the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycle through the different modes: off, single and all
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					// Repeat the current song
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Repeat all the songs
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Repeat off
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Starts the animation for the action
	 */
	private void startRefreshAnimation() {
		// expandActionView needs the menu item. Before the item exists, refreshPending makes
		// onCreateOptionsMenu start the animation.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Stops the animation for the action
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Updates the user interface to reflect changes in the audio status.
	 */
	private void updatePlaybackUi() {
		// Update the seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// seekBar is looked up again on every call, restoring it after onStop cleared it. When
		// this list is playing, the seek bar is enabled and sized and shows position and duration;
		// otherwise every control is reset to the stopped look.
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				// Show progress if there is already media loaded
				if (audioService.isTrackLoaded()) {
					// Progress, position and duration all use the service's units, so progress
					// values can go straight to seekTo.
					seekBar.setMax(audioService.getDuration());

					// Set the track title
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						// The title is reloaded from the service when the view was dropped or when
						// no real title is shown yet.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Start updating the progress bar
					int position = audioService.getCurrentPosition();
					// -1 from the service means no position, which is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTimeTotal(TimeFormat.format(total));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						// progressUpdater reposts itself every second for as long as the service
						// reports that it is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this list is playing. The time text follows
				// the thumb whenever the service is connected.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setTimeCurrent(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				// Stopped look: seek bar disabled at 0, play shown, both times 0:00, no_track
				// title, blinking stopped, rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Show/hide play/pause buttons
				updatePlayButtons(false);

				// Clear the timers
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));

				// Stop current track time blink
				stopProgressBlink();

				// Redraw the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Loads the saved playlist (if there is one)
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load Audio550057_playlist.json if it is not older than maxAgeMillis.
		// The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
		Intent intent =
				new Intent("com.dj.soda.populer.Audio550057.PlaylistManager.action.LOAD",
						null, this, Audio550057_PlaylistManager.class);
		intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME",
				"Audio550057_playlist.json");
		intent.putExtra(
				"com.dj.soda.populer.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Saves the playlist
	 */
	private void savePlaylist() {
		// The playlist is placed in the manager's static field before the SAVE intent starts; the
		// manager answers with PLAYLIST_SAVED or ERROR.
		Intent intent = new Intent("com.dj.soda.populer.Audio550057.PlaylistManager.action.SAVE",
				null, this, Audio550057_PlaylistManager.class);
		intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME",
				"Audio550057_playlist.json");
		Audio550057_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Pause is shown only when the service reports playing and this list is the one playing;
	 * otherwise play is shown. The buttons are looked up lazily if onCreate did not find them.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		// Show pause only while this playlist is playing
		boolean playing = false;
		if (isPlaying && isPlayingPlaylist()) {
			playing = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current drawable and tints it themeColor. Off, and any other mode,
	 * restores the shuffle icon tinted accentColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SHUFFLE:
					// Show the current state
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					// Show the current state
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
	 * differ only in tint, themeColor against accentColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case ONE_TRACK:
					// Show the current state
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					// Show the current state
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					// Repeat disabled
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queueing several
	 * toasts. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Needs timeCurrentView, which the first setTimeCurrent call finds. The time is left visible
	 * whatever blink phase it stopped in.
	 */
	private void stopProgressBlink() {
		if (progressBlinker != null && timeCurrentView != null) {
			// Stop the blinking and leave the time visible
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves the position of the service's playlist over to the new playlist and hands the new
	 * playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list matches the current playlist, only the playback state is copied.
		// Otherwise a service list that isSamePlaylist does not link to the new one ends the
		// method before the new list is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.prepare();
				if (!activePlaylist.matches(playlist)) {
					if (!activePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item; otherwise that item is looked up in the new list, first by
					// equality, then by URL. Example: the service is at index 4 but its current
					// item now sits at 2 in the new list, so the new list's current index becomes
					// 2.
					int servicePlaylistIndex = activePlaylist.getCurrentIndex();
					if (servicePlaylistIndex == -1
							|| !AudioItem.areSame(
							activePlaylist.getItem(servicePlaylistIndex),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Look the item up in the new list
							servicePlaylistIndex = newPlaylist.indexOf(item);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = newPlaylist.indexOfUri(item.url);
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}

					// Update the current track
					if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
						// A result of -1 or past the end leaves the new list's current track
						// unchanged.
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}

				// Update state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Update AudioService
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Pending permission request: the menu group and the track index
	 */
	private int pendingPermType = -1;
	private int pendingPermValue = -1;

	/**
	 * -1 until onCreate fills it with the default share source; it names the source in share
	 * texts.
	 */
	int shareSourceId = -1;

	/**
	 * The type of player used to stream the audio
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The toast used for mode changes
	 */
	private Toast toast = null;

	/**
	 * Colors
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Whether a bind to the service has been requested
	 */
	private boolean bindRequested = false;
	/**
	 * Settings
	 */

	private boolean ringtoneEnabled = true;
	/**
	 * These flags decide which context menu entries appear and whether their handlers in
	 * onContextItemSelected act.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Whether the cache service is connected
	 */
	private boolean cacheBound;

	/**
	 * Track info dialog state, saved and restored across recreation. trackInfoTask and
	 * trackInfoItem are non-null only while a lookup runs.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	MetadataTask trackInfoTask;
	AudioItem trackInfoItem;
	/**
	 * The URL compared in isNewHtml; it is restored from "LastBad7Html" in onCreate.
	 */
	volatile String lastBadHtml;

	private Audio550057.CacheUpdateTask cacheTask;

	private int lastRotation = -1;
	/**
	 * -1 means none. An index of 0 or more is played once both the list and the service are ready,
	 * then reset.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh item captured by onCreateOptionsMenu; it is null while the menu is not built or
	 * when the list is not expandable.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean refreshNeeded;
	private boolean playlistExpandable;

	/**
	 * The bound audio service
	 */
	private AudioService audioService;
	/**
	 * Information on the current playlist, together with the current index
	 */
	private Playlist playlist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Whether the audio service is bound
	 */
	private boolean serviceBound = false;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheApi cacheLoader;
	private AudioCacheService cacheService;
	/**
	 * Dialog info
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * The layout elements
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Blinks the current position while paused
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current time between visible and invisible; blinkState holds the
			// phase the next tick applies.
			if (timeCurrentView != null) {
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	private boolean blinkState = false;

	// Handler to hold runnables
	private final Handler handler = new Handler();

	// Updates the audio track progress.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling once the service is gone or the seek bar was dropped in onStop;
			// updatePlaybackUi starts it again.
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setTimeCurrent(TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setTimeCurrent("0:00");

			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Handler for the service connection
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		/**
		 * Called when a connection to the Service has been established, with the IBinder of the
		 * communication channel to the Service.
		 *
		 * @param className the name of the class
		 * @param service   The IBinder interface
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef. A null from get() is tolerated,
			// because later steps check audioService.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Redraws first so a paused track shows its position before the blinking starts.
			updatePlaybackUi();

			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes our playlist. If the service already holds the same
				// playlist, its copy replaces ours and the adapter's, so the screen shows the
				// service's current index and order.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Set the service's playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else {
					// Use the service's copy of the playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A pending auto-play from the launch intent runs here when the service connected
				// after the list was ready.
				if (autoPlayTrack >= 0) {
					// Start playing the new track
					playTrack(autoPlayTrack);

					// Reset auto play
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);

					// Reset auto play
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcasts are received but not acted on
			String action = intent.getAction();
			if (!"com.dj.soda.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dj.soda.populer.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Runs on the main thread through LocalBroadcastManager. Loaded and expanded lists
			// replace playlist, keep the user's repeat and shuffle modes, and are synced with the
			// service. A missing file falls back to expansion, and an expansion error stops the
			// refresh animation.
			if ("com.dj.soda.populer.Audio550057.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Hand the new playlist to the service only if it is playing ours or nothing
				boolean updateService = true;
				// Decided before playlist is replaced, comparing the service's list with the old
				// one. The new list is pushed only when the service holds no list or the same one.
				if (audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				// Modes are read before the swap, so the preference or the old list decides them,
				// not the loaded file.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio550057_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Update the playlist
					playlist = newPlaylist;

					// Repeat/shuffle
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list, now with the user's modes applied, is written back through
					// the manager.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Make sure the UI is synchronised with upcoming list redraw
					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService
								.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.dj.soda.populer.Audio550057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the list is built from the resources instead.
				expandPlaylist();
			} else if ("com.dj.soda.populer.Audio550057.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Hand the new playlist to the service only if it is playing ours or nothing
				boolean updateService = true;
				// Same rule as for PLAYLIST_LOADED; expansion does not save here because
				// expandPlaylist asked the manager to save.
				if (audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio550057_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Update the playlist
					playlist = newPlaylist;

					// Repeat/shuffle
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Make sure refresh animation is stopped
				stopRefreshAnimation();
			} else if ("com.dj.soda.populer.Audio550057.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				return;
			} else if ("com.dj.soda.populer.Audio550057.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless this screen's playlist is the one playing.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dj.soda.populer.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlaybackState state;
				String stateString =
						intent.getStringExtra("com.dj.soda.populer.extra.STATE");

				intent.getIntExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException when the STATE extra is missing, and
				// IllegalArgumentException for an unknown name.
				state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					// Preparing shows pause early, stops any blinking and zeroes the time before
					// playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);

						stopProgressBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");

						break;
					// Playing calls updatePlaybackUi, which sets the seek bar's range and starts
					// progressUpdater.
					case Playing:
						// Refresh to make sure that the seekbar range is set
						updatePlaybackUi();
						updatePlayButtons(true);

						stopProgressBlink();
						break;
					// Paused shows play and starts blinking the current time.
					case Paused:
						updatePlayButtons(false);

						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// Stopped resets the seek bar and time. A real title is blanked, while the
					// no_track placeholder stays.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayButtons(false);
						stopProgressBlink();

						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows so that per-track state shows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dj.soda.populer.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dj.soda.populer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.format(position));
				}
			} else if ("com.dj.soda.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. While the service is stopped and a real title is
				// already shown, the new title is blanked instead.
				String trackTitle = intent.getStringExtra("com.dj.soda.populer.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService
								.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.dj.soda.populer.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("com.dj.soda.populer.broadcast.ERROR".equals(action)) {
				// A message without text leaves the title unchanged.
				String message = intent.getStringExtra("com.dj.soda.populer.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Callback for the cache service connection
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				/**
				 * Called when a connection to the Service has been established, with the IBinder
				 * of the communication channel to the Service.
				 *
				 * @param className The classname for the service
				 * @param service   The IBinder interface
				 */
				@Override
				public final void onServiceConnected(ComponentName className, IBinder service) {
					// Get the Service interface
					ServiceBinder binder = (ServiceBinder) service;
					cacheService = (AudioCacheService) binder.serviceRef.get();
					cacheBound = true;

					// Selects the shared audio_cache.dat and merges Audio550057_cache.dat, then
					// starts a cache pass now that cacheService exists; a pass started by
					// refreshList before the connection finds no cacheService and changes nothing.
					cacheService.selectFile("audio_cache.dat");
					cacheService.mergeCache("Audio550057_cache.dat");

					// Bring the cache entries of the list up to date
					cacheTask = new CacheUpdateTask();
					cacheTask.activity = Audio550057.this;
					cacheTask.execute();
				}

				@Override
				public final void onServiceDisconnected(ComponentName className) {
					cacheBound = false;
					cacheLoader = null;
				}
			};

	/**
	 * Runs on a background thread and walks every track of activity.playlist to correct its cache
	 * entry. Downloaded entries get setItemFlag(true) if the file exists or go back to NONE.
	 * Flagged entries whose file is gone get the flag cleared. Queued entries are re-enqueued when
	 * auto download is on. The playing row is marked PLAYING, STREAMING or PAUSED. activity must
	 * be set before execute. The result tells whether anything changed, and onPostExecute redraws
	 * only then.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio550057 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// playingTrack is AudioItem.empty() when another list is playing, so no row
					// matches it.
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingTrack =
							(playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem
									.empty());
					int count = activity.playlist.size();
					// isCancelled is checked on every step, so the cancel in onStop ends the walk
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String trackFile = track.url;
							boolean match = false;
							if (track.isSameAs(playingTrack)) {
								match = true;
							}
							boolean cached = activity.cacheService.hasEntry(trackFile);
							if (cached) {
								CacheItem item = activity.cacheService.getCacheItem(trackFile);
								if (!item.pinned) {
									CacheItem.CacheState status = item.state;
									if (status == CacheItem.CacheState.DOWNLOADED) {
										// Check that the cached file is present
										boolean fileExists = false;
										// With caching turned off, the file counts as missing, so
										// the entry is reset to NONE.
										if (cacheEnabled && activity.cacheService != null && item.fileName != null &&
												item.fileName.length() > 0) {
											String path = activity.cacheService.getFilePath(item.fileName);
											File file = new File(path);
											if (file.exists()) {
												fileExists = true;
											}
										}

										// Reset to none if cache or file check fails
										if (fileExists) {
											activity.cacheService.setItemFlag(trackFile, true);
										} else {
											activity.cacheService.setItemStatus(trackFile, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								} else {
									// Check that the cached file is present
									boolean fileExists = false;
									if (cacheEnabled && activity.cacheService != null && item.fileName != null &&
											item.fileName.length() > 0) {
										String path = activity.cacheService.getFilePath(item.fileName);
										File file = new File(path);
										if (file.exists()) {
											fileExists = true;
										}
									}

									// Remove when cache is off or if file is missing
									if (!fileExists) {
										activity.cacheService.setItemFlag(trackFile, false);
										updated = true;
									}
								}
								CacheItem.CacheState state = item.state;
								// With auto download on, queued entries are enqueued again when
								// they are downloadable and not live. PLAYING or STREAMING entries
								// that are not the current track of this list go to STOPPED.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(track.url);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// Reset tracks that are no longer the one being played
									if (!playlistPlaying || !match) {
										activity.cacheService.setItemStatus(trackFile, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// Marks the current track of this list: STREAMING or PLAYING while
							// playing, PAUSED while paused, otherwise unchanged.
							if (playlistPlaying && match) {
								// Update status of the track being played
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(trackFile,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(trackFile,
												CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(trackFile,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the service only the file checks run; the play states are left as
					// they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String trackFile = track.url;
							boolean cached = activity.cacheService.hasEntry(trackFile);
							if (cached) {
								CacheItem item = activity.cacheService.getCacheItem(trackFile);
								if (!item.pinned) {
									CacheItem.CacheState status = item.state;
									if (status == CacheItem.CacheState.DOWNLOADED) {
										// Check that the cached file is present
										boolean fileExists = false;
										if (cacheEnabled && activity.cacheService != null && item.fileName != null &&
												item.fileName.length() > 0) {
											String path = activity.cacheService.getFilePath(item.fileName);
											File file = new File(path);
											if (file.exists()) {
												fileExists = true;
											}
										}

										// Reset to none if cache or file check fails
										if (fileExists) {
											activity.cacheService.setItemFlag(trackFile, true);
										} else {
											activity.cacheService.setItemStatus(trackFile, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								} else {
									// Check that the cached file is present
									boolean fileExists = false;
									if (cacheEnabled && activity.cacheService != null && item.fileName != null &&
											item.fileName.length() > 0) {
										String path = activity.cacheService.getFilePath(item.fileName);
										File file = new File(path);
										if (file.exists()) {
											fileExists = true;
										}
									}

									// Remove when cache is off or if file is missing
									if (!fileExists) {
										activity.cacheService.setItemFlag(trackFile, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground. A cancelled task skips the redraw.
			boolean changed = (Boolean) result;
			if (!isCancelled()) {
				boolean updated = changed;
				if (updated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
