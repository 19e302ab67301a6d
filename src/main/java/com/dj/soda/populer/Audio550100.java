/*
 * Shows a fixed playlist of audio tracks and drives playback through a bound AudioService, with
 * downloads and cache state handled by a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks Audio550100_PlaylistManager to load or expand it. The
 * result comes back as a local broadcast to PlaylistManagerReceiver, which swaps in the new
 * playlist, hands it to the service and rebuilds the list. onStart binds both services and
 * registers the three receivers, and onStop saves, unbinds and unregisters them, so every
 * broadcast handler runs only between those two calls. Playback state reaches the screen from the
 * service broadcasts, from refreshUi after binding, and from a self-rescheduling progress
 * runnable, all sharing the playlist, audioService and cached view fields.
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
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Activity that shows an audio playlist and lets the user control playback with the music controls.
 */
public class Audio550100 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog. The loading dialog starts the metadata fetch in
     * onPrepareDialog, and when the fetch finishes onTrackInfoReady removes it and shows
     * DIALOG_TRACK_INFO with the gathered text.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Obtained at the start of onCreate; onStart and onStop use it to register and unregister
     * every receiver, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stays at its default of 0 until a swatch other than white arrives, and it is used only for
     * the music controls background.
     */
    private int toolbarColor; // set in onToolbarSwatchReady()
    /**
     * onSaveInstanceState saves this text. refreshUi and the state receivers compare it with the
     * no_track string to decide whether to replace the title or blank it.
     */
    private String statusText; // last text set by setTitleText()

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets it back to null, so each one is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Replaced on every syncCache call. onStop cancels only the task held here, so an earlier task
     * that is still running is not cancelled.
     */
    private CacheSyncTask syncTask;
    /**
     * Both service references come from the binder in the connection callbacks. onDestroy clears
     * audioService, but a disconnect leaves both fields set, so code that checks them for null can
     * still reach a service that is no longer bound.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;
    private AudioCacheApi pendingTask;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist shown in the list. It may be built locally, delivered by the playlist manager,
     * or replaced by the service's own copy when onServiceConnected finds that both hold the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * serviceBindPending is set as soon as bindService is called, and serviceBound once the
     * connection arrives. onStart checks both so a bind already in flight is not repeated, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Gates for the context menu entries. onContextItemSelected checks them again so a disabled
     * action is ignored even if its group id arrives.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept in the options menu or
     * removed.
     */
    private boolean shareOptionEnabled = true;

    /**
     * The blinker toggles this on every tick to alternate the current time view between visible
     * and invisible.
     */
    private boolean timeBlinkOn = false;

    /**
     * -1 means no share source has been chosen yet. onCreate fills it from AppHelper, and it names
     * the app in share text when there is nothing else to share.
     */
    int shareSourceId = -1;

    /**
     * Inflated in onCreateDialog for the info dialog. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll view position.
     */
    View trackInfoView;
    int trackInfoScrollY; // saved across orientation changes
    /**
     * The track info text. onTrackInfoReady fills it, the instance state bundle keeps it across
     * recreation, and onPrepareDialog shows it. A null or empty value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch. It is cancelled in onDestroy and when the loading dialog is
     * cancelled, and it is cleared when the result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is saved as a parcelable so that after recreation
     * the loading dialog's onPrepareDialog can start the fetch again for the same item.
     */
    AudioItem pendingTrackItem;

    /**
     * Holds a stream URL that isNewHtml treats as not worth fetching again. When a live stream's
     * URL matches it, onPrepareDialog reports an empty status without starting a task. It is kept
     * across recreation under its own bundle key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays must be expanded by the playlist manager service. In that case
     * the playlist is loaded, expanded and saved through that service rather than built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreateOptionsMenu only when a refresh action is wanted. While it is null,
     * startRefreshSpinner can only record a request.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu starts the
     * spinner when it finds this set, and it is saved in the bundle so the request survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When set, refreshAdapter or onServiceConnected starts playback at track 0 if the service is
     * free. onCreate resets it to false.
     */
    private boolean startFromFirstTrack;
    private boolean retainingInstance; // true if onRetainCustomNonConfigurationInstance() is called

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in the cache connection callbacks. onStart binds the cache service while it is
     * false.
     */
    private boolean cacheBound;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Only playlists that need
     * expanding get one.
     */
    private boolean needRefreshAction;

    /**
     * One checker shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Audio550100_activity_title);
	}

    @Override
	protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the music controls, wires the buttons and the list, restores saved state, and then
     * obtains the playlist. It builds the playlist directly when nothing needs expanding, or
     * leaves it to the playlist manager, whose broadcast arrives after onStart has registered the
     * receiver.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        boolean isShowingTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550100_activity_title);

        // Setting NO_ID as the inflated id makes the inflated root keep whatever id its own layout
        // gives it, rather than taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayButtons toggles their
        // visibility later. The other buttons only need this activity as their click listener.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in many later methods, so the
        // audio_main layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fills the share source when no value has been set.
        if (shareSourceId == -1) {
            shareSourceId = AppHelper.getDefaultShareSource(this);
        }

        // Reads back every key written by onSaveInstanceState. A saved pendingTrackItem counts as
        // showing track info, because its fetch will be restarted.
        if (inState != null) {
            isShowingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;

            // Restoring this value keeps a stream URL that was recorded here from being fetched
            // again after rotation.
            lastBadHtml = inState.getString("LastBad7Html");

            pendingTrackItem = inState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isShowingTrackInfo = true;
            }

            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

            // Goes through setTitleText so the restored title is shown, and statusText is set
            // again too.
            statusText = inState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Restores the spinner request and menu flags so onCreateOptionsMenu rebuilds the same
            // refresh item state.
            startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        // The launch intent is read only on a fresh start. An AutoPlayTrack value of -1, or a
        // missing extra, means no track should start on its own.
        Intent intent = getIntent();
        if (intent != null && inState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Start by setting startFromFirstTrack to false, but it might be set later.
        startFromFirstTrack = false;

        // When the manager is already loading or expanding, no new request is sent; its finishing
        // broadcast will deliver the playlist.
        if (!Audio550100_PlaylistManager.isLoadingOrExpanding(this)) {

            // Reads the track type and file arrays to decide whether the manager must expand the
            // tracks.
            playlistExpandable = Playlist
                .isExpandable(this, R.array.Audio550100_track_types, R.array.Audio550100_track_files);

            // The expandable path starts with a load. The maximum age is 24 hours, or 0 when the
            // track info dialog is being restored. A PLAYLIST_NOT_LOADED reply makes the receiver
            // fall back to expandPlaylist.
            if (playlistExpandable) {

                // The playlist needs to be loaded or expanded later.

                needRefreshAction = true;

                // Load with a maximum age of 24 hours (86,400,000 ms), unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 24L * 60 * 60000 : 0L);

            } else {

                // No expansion is required for this playlist.

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its playlist under this same id.
                builder.id = "Audio550100/playlist_3";
                // The four resource arrays are read in parallel to build one AudioItem per track.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio550100_track_files,
                        R.array.Audio550100_track_titles,
                        R.array.Audio550100_track_descriptions,
                        R.array.Audio550100_track_types);
                // The shuffle and repeat modes come from saved preferences first, so a rebuilt
                // playlist keeps the user's last choices.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                // refreshAdapter attaches the list adapter. It can also start an auto-play track,
                // but only once audioService is bound, which on a first start happens later in
                // onServiceConnected.
                playlist = trackBuilder.build();
                refreshAdapter();
            }

        } else {

            // A playlist is being loaded or expanded.

            if (inState == null) {
                // On a fresh start while the manager is busy, only the flags are computed. On
                // recreation they were already restored from the bundle.
                playlistExpandable = Playlist
                    .isExpandable(this, R.array.Audio550100_track_types, R.array.Audio550100_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The menu does not exist yet at this point, so this only sets startProgressWhenReady
            // for onCreateOptionsMenu to act on.
            if (Audio550100_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        // Remember the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set the initial control colors from the toolbar theme.
        applyToolbarTheme(Color.WHITE);
    }
    /**
     * Defaults used until applyToolbarTheme runs at the end of onCreate.
     */
    private int toolbarForeground = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tints the music controls. Color.WHITE stands for "no swatch foreground": it takes the
     * primary color of the toolbar theme, and any other value is used as the foreground as given.
     * The accent is the theme's secondary color derived from that foreground, or the foreground
     * itself when the toolbar_theme attribute does not resolve. For example, a foreground of
     * Color.BLACK with a resolvable theme gives toolbarForeground black and accentColor as
     * getSecondaryColor(theme, black).
     */
    private void applyToolbarTheme(int swatchForeground) {
        if (swatchForeground == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                toolbarForeground = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            toolbarForeground = swatchForeground;
        }
        // Starts the accent equal to the foreground, so it stays equal when no toolbar theme
        // resolves below.
        accentColor = toolbarForeground;

        int toolbarThemeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            accentColor = ThemeUtils.getSecondaryColor(themedContext, toolbarForeground);
        }

        // Play, pause, previous, next and the time and title texts get the foreground color. The
        // shuffle and repeat indicators get the accent color, which is the look updateShuffleIcon
        // and updateRepeatIcon use for the off modes.
        ImageView actionButton = (ImageView)findViewById(R.id.play);
        if (actionButton != null) {
            actionButton.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
        }

        actionButton = (ImageView)findViewById(R.id.pause);
        if (actionButton != null) {
            actionButton.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarForeground);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(toolbarForeground);
        }

        actionButton = (ImageView)findViewById(R.id.prev);
        if (actionButton != null) {
            actionButton.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
        }

        actionButton = (ImageView)findViewById(R.id.next);
        if (actionButton != null) {
            actionButton.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
        }

        actionButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (actionButton != null) {
            // Sequential playback uses the accent color.
            actionButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        actionButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (actionButton != null) {
            // Repeat off uses the accent color.
            actionButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(toolbarForeground);
        }
    }

    /**
     * Color.WHITE is the int -1, which matches the note on the next line. Without a swatch the
     * background stays as it is, but the controls are still retinted.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchForeground) {
        if (swatch != Color.WHITE) { // -1 means there is no swatch color
            toolbarColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchForeground);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds AudioService and AudioCacheService, registers the service,
     * ringtone and playlist manager receivers, and then refreshes the controls.
     */
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding when a bind is already pending or connected, so a restart while a bind is
        // in flight does not bind twice.
        if (!serviceBound && !serviceBindPending) {

            serviceBindPending = true;

            // BIND_AUTO_CREATE creates the service if it is not running. The connection result
            // arrives later in playerConnection.onServiceConnected.
            Intent playerIntent = new Intent("com.dj.soda.populer.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in the connection callback, so this check depends on that
        // callback having run.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The five actions match the branches in AudioServiceReceiver. The receiver drops all of
        // them while the service plays another playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dj.soda.populer.broadcast.STATE_CHANGED");
            filter.addAction("com.dj.soda.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dj.soda.populer.broadcast.POSITION_CHANGED");
            filter.addAction("com.dj.soda.populer.broadcast.TRACK_CHANGED");
            filter.addAction("com.dj.soda.populer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Registered for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dj.soda.populer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dj.soda.populer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Covers the playlist manager's load, save, expand and error broadcasts, which carry the
        // results of the LOAD, SAVE and EXPAND requests sent by this activity.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If audioService is still null, as on a first start, this shows the stopped state.
        // onServiceConnected calls refreshUi again once the service is bound.
        refreshUi();
    }

    /**
     * Only expandable playlists are refreshed on restart. The manager's saved status chooses the
     * action: EXPANDED re-expands the tracks, SAVED reloads them with a 24-hour maximum age, and
     * any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // Expand or reload the playlist according to its saved status.

            switch (Audio550100_PlaylistManager.readStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    break;

                case SAVED:

                    loadPlaylist(24L * 60 * 60000);
                    break;
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list scroll position and playback info each time the activity leaves the
     * foreground.
     */
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Loads the content ad again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters the receivers and drops the cached seek bar and title views.
     */
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, so two writes of the same
        // playlist file are not started together.
        if (playlistExpandable && !Audio550100_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) makes the loops in doInBackground stop at their next isCancelled check, and
        // onPostExecute skips the list redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags are cleared after unbinding so the next onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null titleView makes refreshUi replace the title on the next refresh. A null seekBar
        // stops progressRunnable and the position broadcasts from updating a detached view.
        titleView = null;
        seekBar = null;

        // Collapses the refresh item and clears any pending spinner request.
        stopRefreshSpinner();
    }

    /**
     * Cancels a metadata fetch that is still running, so its result cannot show a dialog on a
     * destroyed activity.
     */
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Records that the activity is being recreated for a configuration change. onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll position is captured only
     * while that dialog is showing, because trackInfoView's scroll view exists only then.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Refreshes trackInfoScrollY from the live view before saving. When the dialog is hidden,
        // no scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The info text is saved even when no dialog is up. The saved values are null before any
        // fetch has completed.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the playlist manager service to expand the track arrays. It first gives the manager an
     * empty playlist carrying the id and modes, then sends the resource ids and the file name.
     * When the PLAYLIST_EXPANDED broadcast arrives, the receiver adopts the result and stops the
     * spinner this method starts.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.dj.soda.populer.Audio550100.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio550100_PlaylistManager.class);

        // The builder gets the same id and owner class as the playlist built in onCreate.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio550100/playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager receives its starting playlist through a static setter rather than in the
        // intent.
        Audio550100_PlaylistManager.setLoadedPlaylist(builder.build());

        // Resource ids are sent instead of the array contents. The manager reads the arrays itself
        // and writes the result to the given file name.
        expandIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550100_track_files);
        expandIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550100_track_titles);
        expandIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550100_track_descriptions);
        expandIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550100_track_types);
        expandIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", "Audio550100_playlist.json");

        // Have the service save the playlist once it has been expanded.
        expandIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Points the list at the current playlist, restores the scroll position, starts a cache sync
     * and may start playback. The adapter is created on the first call and reused afterwards.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity as its item click and context menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio550100));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The scroll position comes from the value saveListState stored on the last pause.
        restoreListPosition();
        syncCache();

        // Auto-play waits until both the playlist and the service exist. Otherwise
        // onServiceConnected handles it when the bind completes.
        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {

                // The playlist has just been loaded, and we know which track the user wants to play.

                boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on a different
                // playlist. For example, with autoPlayTrackIndex 3 and the service paused on
                // another playlist, track 3 plays. If the service is already playing, the index is
                // dropped without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;

            } else if (startFromFirstTrack) {

                boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request pending, the method leaves startFromFirstTrack as it
                // is.
                return;
            }

            startFromFirstTrack = false;
        }
    }

    /**
     * Negative positions are ignored. Any other position is played through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            String event = getEventName();
            String activity = getActivityTitleForAnalytics();
        }
    }

    /**
     * Makes itemIndex the current track and asks the service to play it. The item is looked up
     * through the adapter, so nothing is sent when the adapter or the service is missing, although
     * the playlist's current index has already moved.
     */
    private void playTrack(int itemIndex) {

        // The index is set first so the playlist given to the service already points at the chosen
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(itemIndex);
        }

        // The retry count is reset and auto-resume is turned off before the play intent, so a
        // choice made by the user starts from a clean state.
        if (item != null && audioService != null) {

            audioService.setPlaylist(this.playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The play action name comes from the service itself. TRACK_INDEX tells it which entry
            // of the playlist it was just given to play.
            Intent selectIntent = new Intent(audioService.getPlayAction(),
                                            null, this, audioService.getClass());
            selectIntent.putExtra("com.dj.soda.populer.extra.TRACK_INDEX", itemIndex);

            startService(selectIntent);

            // Clearing titleView makes refreshUi() update the track title.
            titleView = null;

            // A service reference can outlive its binding, because onStop unbinds without clearing
            // audioService. In that case it binds again, and the connection callback refreshes the
            // screen.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(selectIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshUi();
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator icon and the saved
     * preference, then shows the tip when it is not empty. The mode is stored by enum name so
     * loadSavedRepeatMode can read it back with valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String tip) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // commit() writes the preference before returning, so getRepeatMode reads the new value
        // right away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (tip != null && tip.length() > 0) {
            showToast(tip);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
     * icon and saves the mode by name. Switching to SHUFFLE reorders the playlists, and switching
     * back to SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String tip) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the mode to the service's playlist too.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist can be a separate object with its own order, so the mode is set
        // on it as well.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when isSameList says it differs from the
                // activity's list, or when the activity has none, so a list shared with the
                // activity is not shuffled a second time.
                if (playlist != null ? (! servicePlaylist.isSameList(playlist)) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (tip != null && tip.length() > 0) {
            showToast(tip);
        }
    }

    /**
     * The saved preference comes first. Because loadSavedRepeatMode defaults to OFF when the key
     * is absent, the playlist and service fallbacks run only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode. Reading the preference defaults to SEQUENTIAL, so the saved
     * value wins whenever the preferences exist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Preference keys for the two modes. They hold enum names such as OFF or SHUFFLE.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * A named preferences file, while the list position uses getPreferences, which is keyed to
     * this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dj.soda.populer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text does not name a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result;
        if (prefs != null) {
            String repeatName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatName);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text does not name a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result;
        if (prefs != null) {
            String shuffleName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleName);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Scrolls to the item index saved by saveListState, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * Saves the list's top item, plus the playback state name and current index when a playlist
     * exists, in this activity's preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Only fully visible items count. When the rows are taller than the screen and none is
            // fully visible, NO_POSITION is returned and 0 is stored instead.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                // No item is completely visible, so use the first item.
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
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
     * Inflates the options menu and keeps or removes the share and refresh items according to the
     * flags. Holding on to refreshItem lets the spinner methods expand and collapse it later.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item appears in the action bar when there is room, with
        // the share icon.
        if (shareOptionEnabled) {
            // Show the share item in the action bar if there is room
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share menu item
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed, such as by onCreate during expansion,
        // starts here once the refresh item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, so the menu
     * always reflects the saved preferences.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem itemToCheck;
        SubMenu subMenu;

        // Check the current shuffle mode in the submenu.
        itemToCheck = menu.findItem(R.id.shuffle_mode);
        if (itemToCheck != null) {
            subMenu = itemToCheck.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem checkedItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode in the submenu.
        itemToCheck = menu.findItem(R.id.repeat_mode);
        if (itemToCheck != null) {
            subMenu = itemToCheck.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed, checks the "off" entry. For example, ONE_TRACK
                // checks repeat_mode_single.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu actions. Items it does not handle, or does not mark as handled,
     * also go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // This entry always shows the no_current_track message, whatever is playing.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Saves the scroll position first, because expanding replaces the adapter's data and
            // refreshAdapter restores the saved position afterwards.
            case R.id.refresh: {
                handled = true;
                saveListState();
                expandPlaylist();

                String event = getEventName();
                String activity = getActivityTitleForAnalytics();
                break;
            }

            // The repeat choices are applied only when a playlist exists, and they mark the item
            // as handled only then.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // Builds the share text from the service's now playing text when a track is loaded,
            // otherwise from the playlist's current item, and finally from the share source name.
            // It is sent as a plain-text ACTION_SEND.
            case R.id.share: {
                handled = true;

                String nowPlaying = "";

                // Share the now playing info if possible, otherwise the current
                // track info, and as a last resort the application's name.

                if (audioService != null && audioService.isTrackLoaded()) {
                    // A title equal to the no_track string counts as empty, so the placeholder is
                    // never shared as a song.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    // Append the URL if the item shows its URL.
                    AudioItem audioItem = audioService.getCurrentItem();
                    // A web item's url is added after the title with one space between them, or
                    // alone when there is no title.
                    if (audioItem != null && audioItem.isWebUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + ' ';
                        }
                        nowPlaying = nowPlaying + audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Uses the same title, artist, album and year format as the context menu's
                    // share action.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If we got an empty nowPlaying text, use the application's name.
                if (nowPlaying.length() == 0) {
                    // Fallback, for example when nothing is loaded and the playlist has no current
                    // index.
                    nowPlaying = getString(R.string.listening_to, AppHelper.getShareName(this, shareSourceId));
                }

                String mime = "text/plain";

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType(mime);
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Sends the service's stop action. Nothing happens while audioService is null.
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            default: {
                break;
            }
        }

        // Items marked as handled stop here, and all others go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service is playing from this activity's playlist. Many UI
     * updates and all service broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            );
    }

    /**
     * Builds the context menu for one row. Each entry uses the row index as its item id and a
     * group id naming the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
     * download and play, 12 download, 13 cancel, 14 play, 15 resume, 16 pause, 17 stop, 18 play
     * from start, 19 delete download. onContextItemSelected decodes the same numbers.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {

        // A missing playlist or an out-of-range index gives an empty menu.
        if (playlist == null) {
            return;
        } else if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        // The info entry is offered only when the item itself could be read.
        if (item != null) {
            menu.setHeaderTitle(item.title);

            int groupId = 6;
            int order = Menu.NONE;
            int itemId = index;
            int titleResId = R.string.audio_context_menu_track_info;
            menu.add(groupId, itemId, order, titleResId);

        } else {
            // Without an item, a generic header is used, and the sound, share and play entries
            // below are still added.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        int groupId;
        int order = Menu.NONE;
        int itemId = index;

        // The ringtone entry needs telephony, as judged by hasTelephony. The notification and
        // alarm entries do not.
        if (ringtoneMenuEnabled && hasTelephony()) {
            groupId = 1;
            int titleResId = R.string.audio_context_menu_ringtone;
            menu.add(groupId, itemId, order, titleResId);
        }

        if (notificationMenuEnabled) {
            groupId = 2;
            int titleResId = R.string.audio_context_menu_notification_sound;
            menu.add(groupId, itemId, order, titleResId);
        }

        if (alarmMenuEnabled) {
            groupId = 3;
            int titleResId = R.string.audio_context_menu_alarm_sound;
            menu.add(groupId, itemId, order, titleResId);
        }

        if (shareMenuEnabled) {
            groupId = 4;
            int titleResId = R.string.audio_context_menu_share;
            menu.add(groupId, itemId, order, titleResId);
        }

        // Groups 11 to 19: download, cancel or delete a downloadable file by its cache state, and play controls.
        CacheItem cached = cacheService != null && item != null ? cacheService.getCacheItem(item.url) : CacheItem.emptyItem();
        // Only downloadable items that are not live streams get cache entries. A queued or
        // downloading item gets cancel, a pinned item gets delete, and any other item gets both
        // download options.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, itemId, order, R.string.audio_context_menu_cancel_download);
            } else if (cached.pinned) {
                menu.add(19, itemId, order, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, itemId, order, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemId, order, R.string.audio_context_menu_download);
            }
        }
        // The playing or paused current track of this playlist gets pause or resume (group 16 or
        // 15), stop, and play from start. Every other row gets a plain play entry.
        if (isPlayingPlaylist() && playlist.isCurrentIndex(index) && !audioService.isStopped()) {
            menu.add(audioService.isPaused() ? 15 : 16, itemId, order,
                    audioService.isPaused() ? R.string.audio_context_menu_resume : R.string.audio_context_menu_pause);
            menu.add(17, itemId, order, R.string.audio_context_menu_stop);
            menu.add(18, itemId, order, R.string.audio_context_menu_play_from_start);
        } else {
            menu.add(14, itemId, order, R.string.audio_context_menu_play);
        }
    }

    /**
     * Decodes the group id set in onCreateContextMenu and carries out the action on the row index
     * held in the item id. Groups it does not recognise go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        // An item id of -1 is not a row index, so such an item goes straight to the superclass.
        if (itemId != -1) {

            // Groups 1 to 3 set the ringtone, notification sound and alarm sound.
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 share one flow. If the app may write system settings, it moves on
                // to the storage permission step; otherwise it first sends the user to the
                // settings screen, and onActivityResult resumes the flow.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                    break;
                }

                // Shares the chosen row's text, or shows an error message when there is no
                // playlist or no item at that index.
                case 4: {
                    // Share the selected item.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {

                                String nowPlaying = buildNowPlayingText(audioItem);

                                // If we got an empty nowPlaying text, use the application's name.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppHelper.getShareName(this, shareSourceId));
                                }

                                final String mime = "text/plain";
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType(mime);
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                default: {
                    switch (groupId) {
                        // Download and play: a PendingIntent to AudioService's play action carries
                        // the track index, playlist id, manager action prefix, title and a nested
                        // load PendingIntent. The cache service receives it as the intent to fire
                        // for auto-play.
                        case 11: {
                            // Download the item and play it.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {

                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                        // Each PendingIntent gets a fresh request code from
                                        // IdGenerator. PendingIntents with equal intents and equal
                                        // request codes are shared, so distinct codes keep
                                        // requests for different tracks apart.
                                        int requestId = IdGenerator.nextId();

                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;

                                        Intent playIntent = new Intent("com.dj.soda.populer.audio.action.PLAY",
                                            null, this, AudioService.class);
                                        playIntent.putExtra("com.dj.soda.populer.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);

                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio550100_PlaylistManager.getActionPrefix());

                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dj.soda.populer.extra.TITLE", title);
                                        }

                                        // The nested load intent names the same playlist file that
                                        // loadPlaylist and savePlaylist use.
                                        String filename = "Audio550100_playlist.json";
                                        Intent loadIntent = Audio550100_PlaylistManager.createLoadIntent(this, filename);
                                        PendingIntent loadSender = PendingIntent.getService(
                                                this, IdGenerator.nextId(), loadIntent, 0);

                                        playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_LOAD_INTENT", loadSender);

                                        PendingIntent sender = PendingIntent
                                            .getService(this, requestId, playIntent, 0);

                                        if (sender != null) {

                                            // A bound cache service takes the request directly.
                                            // Otherwise the same request goes out as a DOWNLOAD
                                            // intent with AUTOPLAY set and the play PendingIntent
                                            // attached.
                                            if (cacheService != null) {
                                                cacheService.downloadFile(audioItem.url, false, true, sender);
                                            } else {
                                                Intent downloadIntent = new Intent("com.dj.soda.populer.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);

                                                downloadIntent.putExtra("com.dj.soda.populer.extra.FROM_URI", audioItem.url);
                                                downloadIntent.putExtra("com.dj.soda.populer.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.dj.soda.populer.extra.AUTOPLAY_INTENT", sender);
                                                startService(downloadIntent);
                                            }

                                            String event = getEventName();
                                            String activity = getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        // Download only: queued through the bound service, or sent as a DOWNLOAD
                        // intent with AUTOPLAY false.
                        case 12: {
                            // Download the item only.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {

                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                        if (cacheService != null) {
                                            cacheService.enqueueDownload(audioItem.url);
                                        } else {
                                            Intent downloadIntent = new Intent("com.dj.soda.populer.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                            downloadIntent.putExtra("com.dj.soda.populer.extra.FROM_URI", audioItem.url);
                                            downloadIntent.putExtra("com.dj.soda.populer.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Cancelling needs the bound cache service. No intent fallback is sent.
                        case 13: {
                            // Cancel the item's download.
                            if (playlist != null && cacheService != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    cacheService.cancelDownload(audioItem.url);
                                }
                            }
                            break;
                        }
                        // Play and resume both go through playTrack, so resuming sends the play
                        // action for the same index.
                        case 14: {
                            playTrack(itemId);

                            String event = getEventName();
                            String activity = getActivityTitleForAnalytics();
                            break;
                        }
                        case 15: {
                            playTrack(itemId);

                            String event = getEventName();
                            String activity = getActivityTitleForAnalytics();
                            break;
                        }
                        // Pause is sent only when the service is playing this playlist and the row
                        // is its current track.
                        case 16: {
                            // Pause the item.
                            if (audioService != null && playlist != null) {
                                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean canSelect = isSamePlaylist && playlist.isCurrentIndex(itemId);
                                if (canSelect) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);

                                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                                    null, this, audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                            break;
                        }
                        // Stop has the same guard as pause.
                        case 17: {
                            // Stop the item.
                            if (audioService != null && playlist != null) {
                                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean canSelect = isSamePlaylist && playlist.isCurrentIndex(itemId);
                                if (canSelect) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);

                                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                                null, this, audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                            break;
                        }
                        // On the current track of this playlist, it seeks the service to 0 and
                        // clears the item's stored value in the cache service. On any other row,
                        // it clears only the stored value, and only when the cache service is
                        // bound. The list is redrawn only if something changed.
                        case 18: {
                            // Reset the item's play position.
                            boolean updated = false;
                            if (audioService != null && playlist != null) {
                                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean canSelect = isSamePlaylist && playlist.isCurrentIndex(itemId);
                                if (canSelect) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setItemValue(playlist.getItemUri(itemId), 0);
                                    }
                                    updated = true;
                                } else {
                                    if (cacheService != null) {
                                        cacheService.setItemValue(playlist.getItemUri(itemId), 0);
                                        updated = true;
                                    }
                                }
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        }
                        // Deletes the cached file through the bound service, or with a DELETE
                        // intent to AudioCacheService when the service is not bound.
                        case 19: {
                            // Delete the item's cached file.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteCachedFile(audioItem.url);
                                    } else {
                                        Intent deleteIntent = new Intent(
                                            "com.dj.soda.populer.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.dj.soda.populer.extra.FROM_URI", audioItem.url);
                                        startService(deleteIntent);
                                    }
                                }
                            }
                            break;
                        }
                        // Records the item and shows the loading dialog. onPrepareDialog then
                        // starts the actual fetch for pendingTrackItem.
                        case 6: {
                            // Show the track info.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    pendingTrackItem = audioItem;
                                    showDialog(DIALOG_TRACK_INFO_LOADING);
                                }
                            }
                            break;
                        }

                        // Returns directly so an unknown group is not marked as handled.
                        default: {
                            return super.onContextItemSelected(item);
                        }
                    }
                    break; // from groupId switch
                }
            }
            // Reached for every group id except the unknown ones returned above, including the
            // groups whose guard did nothing.
            handled = true;
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * The sound request waiting on a permission or the system settings screen. -1 means none. The
     * sound type (1 to 3) also serves as the permission request code.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;

    /**
     * Sets an item as ringtone, notification or alarm sound once external storage may be written.
     * With permission, it maps the type to a RingtoneManager type and clears the pending request.
     * Without it, the request is kept so onRequestPermissionsResult can finish it.
     */
    private void setSoundWithPermission(int soundType, int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, permission);

        // The write external storage permission is checked before the service is started.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Show an explanation dialog if needed, otherwise request the permission.

            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

            // When Android says a rationale should be shown, an explanation dialog comes first,
            // and only its positive button triggers the real request.
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Reads the pending field rather than soundType, so the request
                                // code is whatever is pending when the button is pressed.
                                final int REQUEST_CODE = pendingSoundType;
                                ActivityCompat.requestPermissions(Audio550100.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CODE);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // Using soundType as the request code lets onRequestPermissionsResult pick the
                // right RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Permission already granted
            switch (soundType) {
                // 1, 2 and 3 map to ringtone, notification and alarm. Any other value sets
                // nothing, and the request is still cleared.
                case 1: {
                    setSoundForItem(itemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSoundForItem(itemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSoundForItem(itemIndex, android.media.RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the button id it receives.
     * The cancel listener covers dismissal by back or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a sound request after the permission dialog. Request codes 1 to 3 are the sound
     * types, and other codes go to the superclass. An empty grantResults, as when the request is
     * interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1: {
                // Uses pendingItemIndex, which setSoundWithPermission stored before asking.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whether the permission was granted or not.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains why system settings access is needed and, on OK, opens the system screen for this
     * package. Request code 50 sends the return to onActivityResult, which then continues with the
     * storage permission step.
     */
    private void requestWriteSettingsThenSet(final int soundType, final int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case Dialog.BUTTON_POSITIVE: {
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the settings page
                        // for this app only.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dj.soda.populer"));

                        // The result is checked in onActivityResult().
                        final int REQUEST_CODE = 50;
                        startActivityForResult(intent, REQUEST_CODE);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE: {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    default: {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists from Android 6.0 (API 23). Earlier versions grant the write
     * at install time, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True while the info dialog is meant to be visible. Its OK button and its cancel clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    private static boolean sInitialized = true;

    /**
     * Receives a metadata result, from a task callback or straight from onPrepareDialog, and
     * builds the info text on the handler's thread. A null or empty result leaves only the item's
     * title and description. After the loading dialog is removed, it shows the info dialog.
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastStatus result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // The handler was created with the activity, so the posted work runs on the thread that
        // owns the dialogs.
        if (handler != null) {

            final Handler taskHandler = handler;
            final AudioItem taskItem = item;

            taskHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    // The status is compared with ShoutcastStatus.empty() by reference, so only
                    // that exact object counts as "no status".
                    if (result != null && result != ShoutcastStatus.empty()) {

                        String separator = System.getProperty("line.separator");

                        // A song title is appended after a blank line. For example, item "Radio X"
                        // with song "Tune" gives "Radio X", an empty line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = taskItem.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = taskItem.title;
                        }

                        // Five status lines: online or offline (any nonzero status counts as
                        // online), current and unique listeners, peak, maximum and bitrate, each
                        // followed by the system line separator except the last.
                        trackInfoShoutcast =
                            getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = taskItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared, so those rows stay hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = taskItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The scroll position was reset to 0 just before, so a newly fetched dialog
                    // opens at the top.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(taskItem.url);
                }
            });
        }
    }

    /**
     * A null URL is never new, and a URL equal to lastBadHtml is not new either.
     */
    private boolean isNewHtml(String url) {
        // True if the URL is not the last one that failed.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog keeps
     * the inflated trackInfoView that onPrepareDialog fills each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                Context context = this;
                LayoutInflater inflater = LayoutInflater.from(context);
                // The view is inflated without a parent because the AlertDialog becomes its
                // container through setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_TRACK_INFO_LOADING: {
                // An indeterminate progress dialog shown while the fetch runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops a running task and removes the dialog so the next request
                // builds a fresh one. When no task is running, it does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the text rows. For the loading dialog
     * it starts the metadata fetch, so each showing of the loading dialog begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skips filling when the dialog was closed or never inflated.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView;
                    View headingView;
                    View lineView;

                    // A missing or empty title falls back to the track_has_no_title string.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional row (artist, album, year, stream status, description) has a
                    // heading, a divider and a text view. All three are shown when the value is
                    // not empty and hidden with GONE otherwise.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Besides showing its row, the description restores trackInfoScrollY, the
                    // position saved across rotation, since the description is the part likely to
                    // need scrolling.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted because scrollTo before layout would be clamped
                            // to a content height of zero.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Post the scroll so it runs after the scroll view has been laid out.

                                final ScrollView scroller = scrollView;
                                Runnable mRestoreRunnable = new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Scroll the view to the last saved scrollY position.
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(mRestoreRunnable);
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Chooses how to fetch info for pendingTrackItem. With no item it posts an error task.
            // A live stream gets an HTML status fetch, or an immediate empty result when its URL
            // matches lastBadHtml. An asset is read through an AssetFileDescriptor, and anything
            // else through a remote task.
            case DIALOG_TRACK_INFO_LOADING: {
                final AudioItem item = pendingTrackItem;
                // Can happen when a managed dialog is shown again after the pending item was
                // cleared, for example after the fetch ended.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio550100_InfoErrorTask(this));
                    }
                    break;
                }
                // Live streams have no file tags, so only their status page is fetched.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;
                        HtmlMetadataTask.ResultListener listener = new Audio550100_StatusListener(this, item);
                        HtmlMetadataTask task = new HtmlMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        // Reports an empty status at once, so the dialog shows just the title and
                        // description without a network call.
                        onTrackInfoReady(item, ShoutcastStatus.empty());
                    }
                } else {

                    // Non-stream items report through a TrackInfoCallback instead of the status
                    // listener.
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Audio550100_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            AssetManager am = getAssets();
                            String path = item.url;
                            // Assets are stored below the playlist's folder when it has one. For
                            // example, folder "music" and url "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // openFd also throws for compressed assets, which lands in the same
                            // catch as a missing file.
                            AssetFileDescriptor afd = am.openFd(path);
                            task.execute(afd);
                        } catch (IOException fileNotFound) {
                            // On failure the task and pending item are cleared before the fallback
                            // task is posted, so a later cancel has nothing to stop.
                            fileNotFound.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio550100_ItemInfoTask(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read from their URL.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
                break;
            }
        }
    }

    /**
     * Request 50 is the return from the write settings screen. If the permission is now granted
     * and a sound request is pending, it continues with the storage permission step; otherwise it
     * drops the request. Every result still goes to the superclass.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case 50: {
                // Returned from the write settings screen.
                if (canWriteSettings()) {
                    // Both pending fields must be set. Either one at -1 means the request was
                    // already cleared.
                    if (pendingSoundType != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingSoundType, pendingItemIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(request, result, data);
    }

    /**
     * Reports whether the device has a phone radio. A missing TelephonyManager also counts as
     * having one, and only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasTelephony() {

        boolean hasPhone = false;

        // Check Android's TelephonyManager for the phone type.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Validates the request and starts SetRingtoneService, which does the actual work. It refuses
     * without mounted external storage, for live streams, and for ringtones on a device without a
     * phone, each with a message. The service reports back through the RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setSoundForItem(int itemIndex, int ringtoneType) {

        // Checked first, so the missing storage message wins over every other error.
        boolean mounted = isStorageMounted();
        if (!mounted) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return; // cannot save or set sound without external storage
        }

        if (playlist != null) {

            AudioItem audioItem = null;

            if (playlist.isValidIndex(itemIndex)) {
                audioItem = playlist.getItem(itemIndex);
            }

            if (audioItem != null) {

                // Live streams have no file that can be saved as a sound.
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return; // cannot set sound if URL is a stream
                }

                // Only the ringtone type needs telephony. Notification and alarm sounds go ahead
                // on any device.
                if (!hasTelephony() && (ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item itself, the playlist folder needed to locate
                    // assets, and the RingtoneManager type.
                    Intent intent = new Intent(Audio550100.this, SetRingtoneService.class);
                    intent.putExtra("com.dj.soda.populer.SetRingtoneService.AUDIO_ITEM", audioItem);

                    // Pass in the folder name to use if the item is an asset.

                    intent.putExtra("com.dj.soda.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    intent.putExtra("com.dj.soda.populer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for messages. Any type other than
     * ringtone, alarm or notification throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case android.media.RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case android.media.RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            case android.media.RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return name;
    }

    /**
     * Only MEDIA_MOUNTED passes. A read-only mount or missing media fails.
     */
    private static boolean isStorageMounted() {
        String mountState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mountState);
    }

    /**
     * Formats an item as "title (artist, album, year)", leaving out empty parts and their commas
     * and adding the url for web items. Without a title it uses the url alone. Non-empty text is
     * wrapped in the listening_to string, and empty text returns "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            // With a title present, the url can only be added after it. The url-only case applies
            // only when the title is missing.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                boolean hasNote = hasArtist || hasAlbum || hasYear;

                // For example, title "Song", artist "Ann", no album and year "1999" give "Song
                // (Ann, 1999)". Title "Song" with album "Best" alone gives "Song (Best)".
                nowPlaying += title;
                if (hasNote) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Append the URL if the item shows its URL.
                if (item.isWebUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + ' ';
                    }
                    nowPlaying = nowPlaying + item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                // Without a title, use the URL.
                nowPlaying = item.url;
            }
        }

        // An empty result stays "", so callers can test the length and fall back to the app name.
        String nowPlayingText = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

        return nowPlayingText;
    }

    /**
     * Gives a newly loaded playlist to the service without losing its place. If the service plays
     * a different playlist, it returns and leaves the service alone. If it plays the same playlist
     * under different contents, the now playing item is found in the new list, the current index
     * is moved there, and the playback state is copied before the service receives the new list.
     */
    private static void syncServicePlaylist(Audio550100 activity, Playlist playlist) {

        // Updates the playlist that is currently in use in the service.

        if (activity.audioService != null && playlist != null) {
            // With no service playlist, the new one is handed over directly below, without an
            // index search.
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // The receivers assign activity.playlist before calling this method, so here it is
                // normally the same object as the playlist argument.
                if (!servicePlaylist.matches(activity.playlist)) {

                    // The playlist in the service is not the same that is currently displayed.

                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // A playlist with another id is left playing untouched.
                        return;
                    }

                    // Find the now playing track in the new playlist, if possible.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item is still the one playing.
                    // Otherwise the item is searched first by equality and then by url. For
                    // example, a service index of 5 whose track now sits at position 2 gives
                    // newIndex 2.
                    int newIndex = currentIndex;
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
                        AudioItem nowPlaying = activity.audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            newIndex = playlist.indexOf(nowPlaying);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(nowPlaying.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }

                // Copies the playback state so the list shows the same playing or paused marks as
                // the service.
                playlist.playbackState = activity.audioService.getPlaybackState();
            }
            // Reached whenever the service exists and the playlist is not null, including the case
            // where the service had no playlist.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.retryCount = 0;
        }
    }

    /**
     * Handles the binding to AudioService. When it connects, the activity takes the service
     * reference, refreshes the controls, shares or adopts the playlist, and carries out any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, read through serviceRef.get().
            // audioService can be null if that reference is already empty, and every later use
            // checks for that.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            Audio550100.this.serviceBound = true;

            refreshUi();

            // A paused track of this playlist starts the time display blinking, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes the activity's playlist. When both hold the same
                // playlist, the activity switches to the service's copy so both work on one object
                // with one current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of the playlist.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An auto-play index from the launch intent wins over startFromFirstTrack. Both
                // are cleared after use so the track does not start again on the next connection.
                if (autoPlayTrackIndex >= 0) {

                    // We know which track the user wants to play.

                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startFromFirstTrack = false;

                } else if (startFromFirstTrack) {

                    playTrack(0);
                    startFromFirstTrack = false;
                }
            }

            // Updates both indicator icons after binding, since the service may now supply the
            // modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // onCreateOptionsMenu() has not been called yet.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a recorded request, so a spinner asked for before the menu existed will not
     * start later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and play or pause buttons. They reflect the service's
     * state when it plays this playlist, and otherwise the stopped look with the no_track title.
     */
    private void refreshUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar stays enabled for this playlist even when no track is loaded, although
            // its progress is then 0.
            if (audioService != null && isPlayingPlaylist()) {

                seekBar.setEnabled(true);

                // The seek bar's maximum and progress are set in the service's position and
                // duration units, the same values TimeFormat formats.
                if (audioService.isTrackLoaded()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the title view is not cached (after onStop
                    // or playTrack), when no text has been set, or when it shows no_track. This
                    // keeps an error message or status text from being overwritten on every
                    // refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position, shown as "0:00".
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress updates, which reschedule themselves while
                    // the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. Only touches by the user seek, and
                // only while the service still plays this playlist. Progress set by code is
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Shows pause when the service is playing, and play otherwise.
                updatePlayButtons(audioService.isPlaying());

            } else {

                // This branch covers no service and a service playing another playlist. The
                // blinker is stopped so the time is not left invisible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                showCurrentTime();

                // Redraws the rows so no item still shows a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file. The manager replies with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long threshold) {
        // threshold is the maximum age of the saved playlist in milliseconds.

        Intent loadIntent = new Intent(
            "com.dj.soda.populer.Audio550100.PlaylistManager.action.LOAD",
            null, this, Audio550100_PlaylistManager.class);

        // The manager compares the file's age with threshold. For example, 24L * 60 * 60000 is
        // 86,400,000 ms, or one day.
        loadIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", "Audio550100_playlist.json");
        loadIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", threshold);

        startService(loadIntent);
    }

    // Brings the cache entries of the list's tracks up to date (a no-op without the cache service).
    private void syncCache() {
        // A new task is created each time, and syncTask refers only to the newest one. The task
        // reads the activity's fields from a background thread.
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Asks the manager to write the current playlist to the shared file. The playlist is handed
     * over through the same static slot that expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.dj.soda.populer.Audio550100.PlaylistManager.action.SAVE",
            null, this, Audio550100_PlaylistManager.class);

        saveIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", "Audio550100_playlist.json");
        // Must be set before startService, because the manager takes the playlist from this slot
        // rather than from the intent.
        Audio550100_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when isPlaying is true and the
     * service is on this playlist, so another playlist playing still shows play here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        final boolean shouldDisplay =
            isPlaying && isPlayingPlaylist()
            ;
        int defaultVisibility = View.VISIBLE;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldDisplay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(defaultVisibility);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldDisplay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable in the accent tint. SHUFFLE only
     * changes the tint to the toolbar foreground.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    // Sequential playback shows the icon in the accent color.
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The drawable is not replaced here, so it stays the one set by the layout or an
                // earlier call.
                case SHUFFLE: {
                    // Shuffle shows the icon in the toolbar foreground color.
                    shuffle.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the accent tint. ONE_TRACK swaps in the
     * single-track icon, and ALL_TRACKS shows the plain icon, both in the foreground tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF: {
                    // Repeat off shows the icon in the accent color.
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The drawable must be swapped back for OFF and ALL_TRACKS, because this case
                // replaces it.
                case ONE_TRACK: {
                    // Repeating one track shows the single-track icon in the toolbar foreground color.
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    // Repeating all tracks shows the icon in the toolbar foreground color.
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                    repeat.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Handles the music control buttons. Play, pause and stop go to the service as intents.
     * Previous and next go to the service only while it plays this playlist, and otherwise move
     * the local current index. The shuffle and repeat buttons cycle the modes and show a short
     * tip.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Hands this activity's playlist to the service before playing, which can replace a
            // different playlist the service held.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                                null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    playIntent.putExtra("com.dj.soda.populer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String event = getEventName();
                    String activity = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Outside playback, previous and next only move the highlighted current item, and
                // the list is redrawn to show it.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL tells the playlist that the user asked for the move, as opposed to a
                    // track ending.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE using the saved mode, not the button's
                // look.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through off, one track and all tracks.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Found lazily by onCreate and updatePlayButtons. Once set, they are never looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reuses one Toast and updates its text, so a quick series of mode changes shows the latest
     * tip rather than a queue of them. Empty text shows nothing.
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
    private Toast toast = null;

    /**
     * The time views are looked up once and then cached. Unlike titleView, onStop does not clear
     * them.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even if the view is missing, so the saved state and the title checks
     * still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Each tick flips the current time view between visible and invisible. It is started when
     * playback pauses, and showCurrentTime stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Stops the blinking only when the time view has been found. Otherwise the blinker's runnable
     * has no view to change.
     */
    private void showCurrentTime() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Everything is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Prevents another playlist's state, position or title from showing in this activity.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dj.soda.populer.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dj.soda.populer.extra.STATE");
                intent.getIntExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name. A null STATE extra gives a
                // NullPointerException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped resets the progress and time, shows play, stops blinking and blanks
                    // the title. A title already showing no_track is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        showCurrentTime();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing runs a full refresh, which also restarts the progress updates, and
                    // then forces the pause button and a steady time display.
                    case Playing:

                        refreshUi();

                        updatePlayButtons(true);
                        showCurrentTime();

                        break;
                    // Paused keeps the position on screen and blinks the time.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    // Preparing shows the pause button before audio starts, so the user can
                    // cancel, and resets the position to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        showCurrentTime();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the playing mark follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dj.soda.populer.broadcast.POSITION_CHANGED".equals(action)) {

                // Only updates a seek bar that is already cached. After onStop it is null, and the
                // broadcast is ignored.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.dj.soda.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }

            } else if ("com.dj.soda.populer.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do.

            } else if ("com.dj.soda.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text becomes no_track. While the service is stopped, new text blanks the
                // title instead, unless the title already reads no_track. For example, a stopped
                // service with title "Song" receiving "Next" shows "".
                String value = intent.getStringExtra("com.dj.soda.populer.extra.NOW_PLAYING_TEXT");
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                }

                setTitleText(value);

            } else if ("com.dj.soda.populer.broadcast.ERROR".equals(action)) {

                // The error text replaces the title. refreshUi later keeps it, because it replaces
                // the title only when the title view is uncached or the text is no_track.
                String value = intent.getStringExtra("com.dj.soda.populer.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTitleText(value);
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
     * Handles the binding to AudioCacheService. After binding it selects the shared cache file,
     * merges this playlist's own cache file into it, and starts a sync so the rows reflect the
     * current download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // These calls run before syncCache so the sync reads the merged entries.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio550100_cache.dat");
            syncCache();
        }

        // The cacheService reference is kept after a disconnect, and only the bound flag and
        // pendingTask are cleared.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Applies the playlist manager's results. Loaded and expanded playlists replace the current
     * one, keep the saved modes, are synced to the service and refresh the list. A failed load
     * falls back to expanding, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // After a load, the playlist is saved again and the whole UI refreshed. The expand
            // path saves through the manager instead, using the SAVE_AFTER_EXPANDING flag.
            if ("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The service gets the new playlist if it has none or the same one.
                boolean updateService = true;

                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist. The service is updated only if it exists and holds no playlist
                // or the same one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager returns the result through its static slot, and a null result leaves
                // the current playlist in place.
                Playlist newPlaylist = Audio550100_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the field is assigned, because syncServicePlaylist reads
                    // activity.playlist as well as its argument.
                    syncServicePlaylist(Audio550100.this, playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist back to the file through the manager.
                    savePlaylist();

                    // updateService can only be true when audioService was non-null, so this call
                    // does not reach a null service.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshUi();

                    // A track of this playlist still paused in the service makes the time display
                    // blink again.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

                return;

            } else if ("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A missing or too-old playlist file is rebuilt by expanding the track arrays.
                expandPlaylist();

            } else if ("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption steps as the load path, but without saving, the full refresh or
                // the pause blink. The spinner started by expandPlaylist is stopped in every case.
                boolean updateService = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio550100_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio550100.this, playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner does not keep turning after
                // an empty result.
                stopRefreshSpinner();
                return;

            } else if ("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do.

            } else if ("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.ERROR".equals(action)) {

                // valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the UI,
                // by stopping the spinner.
                String statusName = intent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }

                return;
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither the success nor the error broadcast is acted on.
            if (!"com.dj.soda.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dj.soda.populer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Bound to the thread that constructs the activity. onTrackInfoReady and onPrepareDialog post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means no pending auto-play. It is set from the launch intent and used by whichever of
     * refreshAdapter and onServiceConnected first has both the playlist and the service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Moves the seek bar and current time to the service's position, then reschedules itself in
     * 1000 ms while the service is still playing. It stops when playback stops, when audioService
     * is null, or when onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Each run posts at most one follow-up, so a single chain runs for as long as
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Cached by refreshUi and the state receiver, and cleared in onStop.
     */
    private SeekBar seekBar;
    private int lastRotation = -1;

    /**
     * Reconciles the cache service's entries for every playlist item with the files on disk and
     * with what the service is playing, on a background thread. It returns whether anything
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio550100 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Set whenever an entry is changed, so the list is redrawn only when needed.
            boolean refreshUi = false;

            // Does nothing without both a playlist and a bound cache service, and then returns
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled, no file is checked and every exists test below stays
                // false, so pinned entries are unpinned and downloaded entries are reset to NONE.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownloadAudio = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The playing item is compared only when the service plays this playlist.
                    // Otherwise an empty item stands in for it.
                    AudioItem item = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The cancel check runs on every item, so onStop's cancel(true) stops the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.url;

                        boolean isPlayingItem = audioItem.isSameAs(item);

                        // Items with no cache entry skip the file checks but can still be marked
                        // as playing below.
                        boolean hasEntry = activity.cacheService.hasEntry(fromUri);
                        if (hasEntry) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            // A pinned entry whose file is missing is unpinned.
                            if (cacheItem.pinned) {
                                boolean exists = false;
                                if (keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String cacheDir = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(cacheDir);
                                    exists = file.exists();
                                }

                                // The entry is unpinned, and its state stays what it was.
                                if (!exists) {
                                    // The cached file is missing.
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    refreshUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry is pinned when its file exists, and reset to
                                // NONE when it does not. The list is redrawn in both cases.
                                boolean exists = false;
                                if (keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String cacheDir = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(cacheDir);
                                    exists = file.exists();
                                }

                                // The file path comes from the cache service for the entry's
                                // stored file name.
                                if (exists) {
                                    activity.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                refreshUi = true;
                            }

                            // The state comes from the entry read before any flag or status change
                            // above.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, entries still queued are handed to the
                            // download queue again, but only for downloadable items that are not
                            // live streams.
                            if (autoDownloadAudio && state == CacheItem.CacheState.QUEUED) {

                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(audioItem.url);
                                }

                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // An entry marked playing or streaming that is not the service's
                                // current item of this playlist is reset to STOPPED.
                                if (!samePlaylist || !isPlayingItem) {
                                    // The item is marked as playing but is not the current item.
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    refreshUi = true;
                                }
                            }
                        }

                        // The current item is marked STREAMING or PLAYING while it plays, and
                        // PAUSED while paused.
                        if (samePlaylist && isPlayingItem) {
                            // Mark the current item as streaming, playing or paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // state, and no redraw is requested for it.
                                continue;
                            }
                            refreshUi = true;
                        }
                    }

                } else {

                    // Without a service, only the pinned and downloaded file checks run, and no
                    // playing or queued state is changed.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String fromUri = audioItem.url;

                        boolean hasEntry = activity.cacheService.hasEntry(fromUri);
                        if (hasEntry) {
                            CacheItem item = activity.cacheService.getCacheItem(fromUri);
                            if (item.pinned) {

                                boolean exists = false;
                                if (keepCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                    String cacheDir = activity.cacheService.getFilePath(item.fileName);
                                    File file = new File(cacheDir);
                                    exists = file.exists();
                                }

                                // A pinned entry whose file still exists needs no change.
                                if (exists) {
                                    continue;
                                } else {
                                    // The cached file is missing.
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    refreshUi = true;
                                }

                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean exists = false;
                                if (keepCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                    String cacheDir = activity.cacheService.getFilePath(item.fileName);
                                    File file = new File(cacheDir);
                                    exists = file.exists();
                                }

                                if (exists) {
                                    activity.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                refreshUi = true;

                            } else {
                                // Entries in any other state are left as they are.
                                continue;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The value is boxed to a Boolean, which onPostExecute unboxes.
            return refreshUi ? true : false;
        }

        /**
         * Runs on the main thread after the work, and redraws the rows only when an entry changed
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean refreshUi = ((Boolean) result).booleanValue();
            // The recycler view is checked for null because the activity may have changed while
            // the task ran.
            if (!isCancelled() && refreshUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
