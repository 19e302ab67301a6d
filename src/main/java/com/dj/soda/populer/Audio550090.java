/*
 * Shows one playlist in a RecyclerView and controls its playback through a bound AudioService.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio550090_PlaylistManager to load or expand it, and bindPlaylist hands the result to the
 * adapter. onStart binds the playback and cache services and registers local broadcast receivers;
 * onStop saves, unbinds and unregisters them. Service broadcasts drive the title, seek bar, time
 * labels and play/pause buttons, but only while isOurPlaylistActive reports that the service holds
 * this playlist. Context menu actions set sounds after settings and storage permission checks,
 * share tracks, manage cached downloads, and open a track info dialog filled by background
 * metadata tasks. Shuffle and repeat modes are stored in shared preferences and applied to both
 * the local playlist and the service's playlist.
 */
package com.dj.soda.populer;

import android.Manifest;
import android.app.Activity;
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

// Shows the tracks of a playlist in a RecyclerView and controls their playback through the AudioService.

@SuppressWarnings({"deprecation","SameParameterValue","unused"})
public class Audio550090 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    private static boolean enabled = true;
    // One helper shared by every instance; isParentReachable asks it whether a parent screen is
    // reachable, using the "material" key.
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    // -1 means not resolved yet; onCreate fills it from AppHelper.getDefaultShareSource, and share
    // text falls back to the share name for this id when no track text can be built.
    int shareSourceId = -1;
    private int swatchColor;

    // pendingRequestType holds the menu group of a set-sound request and pendingTrackIndex holds
    // the track position, kept while a settings or storage permission grant is outstanding. Both
    // are -1 when nothing is pending, and every completion, denial or cancel path resets them
    // together.
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    // Context menu group ids. The group says which action an entry runs, and the entry's item id
    // carries the track position. The ringtone, notification and alarm values are also passed as
    // permission request codes, so onRequestPermissionsResult switches on the same constants.
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_MAKE_AVAILABLE_OFFLINE = 12;
    private static final int MENU_GROUP_REMOVE_FROM_OFFLINE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_START = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Ids for showDialog: DIALOG_TRACK_INFO is the filled info dialog, and
    // DIALOG_PENDING_TRACK_INFO is the progress dialog shown while metadata is fetched.
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_PENDING_TRACK_INFO = 3;

    // Name of the shared preferences file that holds the repeat and shuffle modes. The list
    // position uses getPreferences instead, which is a separate, activity-private file.
    private static final String SETTINGS_FILENAME = "com.dj.soda.populer.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAYER_STATE = "playerState";
    // PLAYER_STATE and PLAYLIST_INDEX are written by saveListPosition together with LIST_INDEX.
    private static final String PLAYLIST_INDEX = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    // Keys of values kept in the saved instance state bundle across recreation.
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";

    // Key and file name under which this activity's playlist is stored.
    private static final String playlistKey = "Audio550090/playlist_2";
    // Passed to the playlist manager for load, save and expand requests, and to createLoadIntent
    // for the download-and-play callback.
    private static final String playlistFilename = "Audio550090_playlist.json";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    // True while the track info dialog is open. It is saved across recreation, and in onCreate it
    // makes the reload pass a max age of 0.
    boolean showingTrackInfo;
    private View trackInfoView;
    // Scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from the view,
    // onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for newly fetched info.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private Playlist playlist;
    // True when the track resources need expanding by the playlist manager. In that case the
    // playlist is loaded, expanded and saved through the manager, and the refresh menu entry is
    // kept.
    private boolean playlistExpandable;
    // When true, bindPlaylist or onServiceConnected plays index 0. onCreate sets it to false, and
    // each branch that uses it clears it again.
    private boolean startFromFirstTrack;
    // Set when the activity hands over its non-configuration instance and cleared in onPause.
    private boolean configChanging;
    // Records a request to show refresh progress made before the refresh menu item existed;
    // onCreateOptionsMenu honours it once the item is found.
    private boolean startProgressPending;
    // Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
    // and survives recreation through the bundle.
    private boolean refreshNeeded;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private MenuItem refreshMenuItem;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // Last text passed to setTrackTitle, kept even when the title view is missing. Several checks
    // compare it with R.string.no_track to tell whether a real title is on screen.
    private String statusText;

    // serviceBinding is true from the bindService call until onServiceConnected sets serviceBound.
    // onStart binds only when both are false, and onStop unbinds when either is true, so a
    // connection still in progress is released too.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Track whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
    // sees it and the pending dialog can resume.
    AudioItem pendingItem;
    // The running metadata task. It is cancelled in onDestroy and when the progress dialog is
    // cancelled, and cleared by showTrackInfo.
    MetadataTask metadataTask;
    // Live-stream URL compared by isNewBadHtml; when the stream's URL equals it, onPrepareDialog
    // shows empty status instead of fetching HTML. volatile makes a write from one thread visible
    // to readers on another.
    volatile String lastBadHtml;

    // Flipped on each run of the blink runnable so that the label alternates between visible and
    // invisible.
    private boolean timeBlinkOn = false;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistCacheTask cacheTask;

    // Created during construction, so it posts to the thread that built the activity. Metadata
    // callbacks use it to run dialog work there.
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;

    // Track index from the AutoPlayTrack extra on a fresh start; -1 means none. bindPlaylist or
    // onServiceConnected uses it once and then resets it to -1.
    private int autoPlayTrack = -1;
    private AudioCacheApi infoTask;

    // Each run toggles the current-time label's visibility. blinkCurrentTime starts this timer
    // when playback pauses, and showCurrentTime stops it and leaves the label visible.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // If paused, flash the time text.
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

    @Override
    protected boolean isParentReachable() {
        // Reachability of a parent screen is decided by the shared ParentChecker.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550090_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: views and listeners first, then the saved state, then the choice of
        // playlist path (which reads the restored flags), and finally the control colours.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set content area title.
        setToolbarTitle(R.string.Audio550090_activity_title);

        // Inflate the music controls bar.
        final ViewStub musicControls = findViewById(R.id.music_controls);
        // The stub may be absent from the layout; if it is present but inflating gives no view,
        // the stub is hidden so it takes no space.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            musicControls.setInflatedId(View.NO_ID);
            final View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The fields start out null; a view found here is cached, and later calls reuse it.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the RecyclerView and set its LayoutManager.
        recyclerView = findViewById(R.id.recycler);
        // The row count changes do not resize the RecyclerView itself, so it can skip relayout of
        // its own bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = AppHelper.getDefaultShareSource(this);
        }

        /* Restore saved instance state, if any. */
        boolean pendingTrackInfo = false;

        // Restores the dialog, title and progress flags. pendingTrackInfo records whether info was
        // being fetched, which later forces a fresh reload.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The last shown title is put back at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);

        }

        final Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreating the activity (for example after
        // rotation) does not start autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirstTrack = false;

        // If the manager is already loading or expanding, no new request is sent; the flags are
        // only restored, and its result broadcast will deliver the playlist.
        if (!Audio550090_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio550090_track_types,
                    R.array.Audio550090_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age in milliseconds passed to the manager: 24*60*60*1000 = 86,400,000 (one
                // day), or 0 when track info was showing or pending.
                long maxAge = (showingTrackInfo || pendingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A playlist that does not need expanding is built directly from the four resource
                // arrays with the saved modes, and is bound at once without the manager.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = playlistKey;
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio550090_track_files, R.array.Audio550090_track_titles, R.array.Audio550090_track_descriptions, R.array.Audio550090_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                bindPlaylist();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they keep the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio550090_track_types,
                        R.array.Audio550090_track_files);
            }

            // Progress is shown again for an expansion that is still running; if the menu is not
            // built yet, this only sets startProgressPending.
            if (Audio550090_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Tell Android to route volume keys to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display of the window manager.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyControlColors to take the colours from the toolbar theme.
        applyControlColors(-1);
    }

    // Sets primaryColor from the toolbar theme (argument -1) or from the given colour.
    // secondaryColor starts equal to primaryColor and, when the toolbar theme attribute resolves
    // to a non-zero id, is derived from the themed context and primaryColor. The controls are then
    // tinted: the transport buttons and time labels take the primary colour, and the shuffle and
    // repeat icons take the secondary one.
    private void applyControlColors(int foregroundColor) {

        // Determine the primary and secondary colors. If foregroundColor is -1,
        // take them from the toolbar theme. Otherwise, use foregroundColor as the
        // primary color.
        if (foregroundColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            // A zero id means the theme attribute did not resolve, so primaryColor keeps its
            // previous value.
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }

        } else {
            primaryColor = foregroundColor;
        }

        // Without a toolbar theme the secondary colour stays identical to the primary one.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        // Apply the primary color to some text views and icons.

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the secondary color to the shuffle and repeat icons.

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, final int foregroundColor) {

        // -1 means no swatch. The background is set only for a real swatch, but the control
        // colours are reapplied in both cases.
        if (swatch != -1) {
            swatchColor = swatch;

            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyControlColors(foregroundColor);
    }

    // Gives the lower-cased activity type followed by "_event", that is "audio_event".
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // Binds both services, registers the three local receivers and refreshes the controls. The
        // matching teardown is in onStop.
        super.onStart();

        // The player type is re-read on every start, so a preference change takes effect when the
        // screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService so we have a handle to it.
        if (!serviceBound && !serviceBinding) {
            // The flag is raised before bindService, so that another onStart or playTrackAt seen
            // before the connection completes does not bind a second time.
            serviceBinding = true;

            final Intent intent = new Intent("com.dj.soda.populer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);

            // Use BIND_AUTO_CREATE to start the service if it isn't already running.
            bindService(intent, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        // The cache binding is made whenever cacheBound is false; onServiceConnected sets the
        // flag.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop unregisters it and
        // nulls the field, so every start and stop pair registers it once.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.dj.soda.populer.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dj.soda.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dj.soda.populer.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dj.soda.populer.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dj.soda.populer.broadcast.ERROR");
            audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.dj.soda.populer.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dj.soda.populer.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.dj.soda.populer.Audio550090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dj.soda.populer.Audio550090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dj.soda.populer.Audio550090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dj.soda.populer.Audio550090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dj.soda.populer.Audio550090.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // At this point audioService may still be null; updateControls then shows the disabled,
        // no-track state until onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed here. EXPANDED status triggers a new expansion,
        // and SAVED status reloads the file with a one-day max age; other statuses leave the
        // playlist alone.
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();

        final PlaylistStatus status = Audio550090_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {

            expandPlaylist();

        } else if (status == PlaylistStatus.SAVED) {
            long maxAge = 24 * 60 * 60 * 1000;
            loadPlaylist(maxAge);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The list position is stored whenever the activity leaves the foreground, so bindPlaylist
        // can scroll back to it.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, to avoid
        // starting a second write of the same file.
        if (playlistExpandable && !Audio550090_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        // The cache task is cancelled so its loop stops checking entries, and isCancelled makes
        // onPostExecute skip the adapter refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds both a finished and a half-made connection, then clears both flags together.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = serviceBinding = false;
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

        // Clearing the cached views makes the next updateControls and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        // Hides any refresh progress and clears the pending flag, so a restarted screen does not
        // show a stale spinner.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {

        // A metadata task still running is cancelled before the activity goes away, and the item
        // and service references are released.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything that onCreate reads back is written here under the same keys.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is left out, and onCreate's getInt default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean(START_PROGRESS, startProgressPending);
        outState.putBoolean(REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    // Builds a playlist shell with this screen's id, the saved modes and the owner class, and
    // makes it the manager's current playlist. It then sends an EXPAND request with the four
    // resource array ids and the file name. Because SAVE_AFTER_EXPANDING is true, the manager is
    // asked to save the result as well. The result arrives as a PLAYLIST_EXPANDED or ERROR
    // broadcast, handled by PlaylistManagerReceiver.
    private void expandPlaylist() {

        // The application context is used, so the request is not tied to this activity instance.
        final Intent intent = new Intent("com.dj.soda.populer.Audio550090.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio550090_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = playlistKey;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        final Playlist playlist = builder.build();
        Audio550090_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550090_track_files);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550090_track_titles);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550090_track_descriptions);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550090_track_types);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // stopRefreshProgress.
        startRefreshProgress();
    }

    // Shows the current playlist in the list and, once both the playlist and the service are
    // present, handles a pending autoplay request. It is called on the first build and again after
    // every load or expansion.
    private void bindPlaylist() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls swap its playlist instead, so the adapter
        // object is kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio550090));

        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the saved first visible row, then starts a cache pass for the new playlist.
        restoreListPosition();
        syncCache();

        // Without both the playlist and the service, autoPlayTrack is kept, so that
        // onServiceConnected can act on it later.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean newPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so this plays when the service is stopped, or when it is
            // paused and this is a different playlist. A service paused on this same playlist is
            // not restarted.
            if (audioService.isStopped() || audioService.isPaused() && newPlaylist) {
                playTrackAt(autoPlayTrack);
            }
            // The request is used up even when playback was not started, so it never fires twice.
            autoPlayTrack = -1;
            startFromFirstTrack = false;

        } else if (startFromFirstTrack) {
            boolean newPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && newPlaylist) {
                playTrackAt(0);
            }
            startFromFirstTrack = false;
        }

    }

    // Negative positions are ignored; any other row starts that track.
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        final String eventName = getEventName();
        final String eventCategory = getActivityTitleForAnalytics();
    }

    // Makes the given position current and asks the service to play it. The local index is set
    // first, so the selection changes even when the service is not there yet. The item is looked
    // up through the adapter; if there is none, or no service, nothing is sent. Retry count and
    // auto-resume are reset before the play intent. If the service is not bound yet, the same
    // intent is also used to bind it.
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }

        // The service is given this playlist, so a play request from another playlist switches it
        // over.
        audioService.setPlaylist(playlist);
        // retryCount and auto-resume are reset before every explicit play request.
        audioService.retryCount = 0;
        audioService.setAutoResume(false);

        // The play action and the service class come from the service itself, and TRACK_INDEX
        // names the position.
        final Intent intent = new Intent(audioService.getPlayAction(), null, Audio550090.this, audioService.getClass());
        intent.putExtra("com.dj.soda.populer.extra.TRACK_INDEX", position);
        startService(intent);

        // Clearing trackTitleView makes updateControls fetch the now-playing text from the
        // service, because its title check treats a null view as no title shown.
        trackTitleView = null;

        // If the service is not bound, binding with the play intent starts it, and
        // onServiceConnected refreshes the controls later.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);

        } else {
            updateControls();
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Keeps the service reference and reconciles playlists. An empty service playlist is given
        // ours; a service on the same playlist lends us its instance, so both share one current
        // index and state. A service on some other playlist keeps it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {

            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder holds a reference to the service, and the result may be null, so later
            // code checks audioService before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();

            // If the service is paused on our playlist when we connect, the time label starts
            // blinking at once.
            if (audioService != null && isOurPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on, the activity and the service hold the same Playlist object,
                    // and the adapter is pointed at it.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending autoplay or start-from-first request now runs, because bindPlaylist
                // could not act without the service.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirstTrack = false;
                } else if (startFromFirstTrack) {
                    playTrackAt(0);
                    startFromFirstTrack = false;
                }
            }

            // The indicators are redrawn now that the service can supply its modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Turns playback broadcasts from the service into control updates. It is registered in onStart
    // and removed in onStop.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // If some other player is active, don't do anything. Otherwise, set the state
            // of the controls according to the broadcast.
            if (!isOurPlaylistActive()) {
                return;
            }

            if ("com.dj.soda.populer.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dj.soda.populer.extra.STATE");
                intent.getIntExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws IllegalArgumentException for a name that is not a
                // constant and NullPointerException for a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blinking, and
                    // resets the seek bar and the time to zero.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the position and shows the play button. A real title is
                    // blanked, but the no-track text stays.
                    case Stopped:

                        resetPosition();
                        updatePlayPauseButtons(false);
                        showCurrentTime();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing goes through updateControls, which also reposts the once-a-second
                    // progress updater.
                    case Playing:

                        updateControls();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;

                    case Paused:

                        // Paused shows the play button and starts the time label blinking.
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn, so that each row can reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dj.soda.populer.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position is in milliseconds and is used both as seek bar progress and,
                    // after formatting with TimeFormat, as the time label.
                    int msec = intent.getIntExtra("com.dj.soda.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormat.format(msec));
                }
            } else if ("com.dj.soda.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String value = intent.getStringExtra("com.dj.soda.populer.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a real title is
                // shown, the title is blanked instead.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);

                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    value = "";

                }
                setTrackTitle(value);

            } else if (!"com.dj.soda.populer.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dj.soda.populer.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.dj.soda.populer.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Private preferences file for the modes, with the name set in SETTINGS_FILENAME.
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
    }

    // Applies the new repeat mode to the service and the local playlist, redraws the indicator and
    // commits the mode to preferences. A toast is shown only for non-empty text. commit writes
    // synchronously before the method returns.
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        // Save the mode in settings.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Applies the new shuffle mode to the local playlist, shuffling it when the mode is SHUFFLE,
    // and then to the service's playlist. The indicator is redrawn, the mode is committed to
    // preferences, and a toast is shown for non-empty text. Switching to SEQUENTIAL sets only the
    // mode here; it does not reshuffle or reorder anything.
    private void setShuffleMode(Playlist.ShuffleMode origMode, String toastText) {

        Playlist.ShuffleMode newMode = origMode;

        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newMode;

            // Our playlist was already shuffled above. The service's list is shuffled separately
            // only when isSameList does not report it as ours, or when there is no local
            // playlist.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.isSameList(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        // Save the mode in settings.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // loadRepeatMode returns a value whenever preferences are available, using OFF when nothing is
    // stored. The playlist, service and OFF fallbacks are therefore reached only when getPrefs
    // gives null.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    // Like getRepeatMode: stored preferences win, with SEQUENTIAL as the stored default. The
    // playlist, service and SEQUENTIAL fallbacks apply only when getPrefs gives null.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    // The stored enum name is parsed with valueOf, which throws for a name that is not a
    // RepeatMode constant.
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    // Scrolls to the first visible position saved by saveListPosition, or to 0 if none was saved.
    private void restoreListPosition() {
        SharedPreferences activityPrefs = getPreferences(Activity.MODE_PRIVATE);
        if (activityPrefs != null) {
            int firstVisiblePosition = activityPrefs.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
        // for example in an empty list, so 0 is stored instead.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }

        SharedPreferences activityPrefs = getPreferences(Activity.MODE_PRIVATE);
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, firstVisible);
                // The playback state and current index are stored only when a playlist exists; the
                // list position is stored either way.
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PLAYLIST_INDEX, playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the value is on disk before onPause returns.
                editor.commit();
            }
        }
    }

    // Inflates the options menu, then keeps or removes the share and refresh entries according to
    // the flags. refreshMenuItem is kept for startRefreshProgress and stopRefreshProgress, and a
    // progress request made before the menu existed is applied here.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for playlists that need refreshing; otherwise
        // refreshMenuItem is null, and progress requests only set startProgressPending.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Checks the shuffle and repeat radio entries that match the current modes each time the menu
    // is shown.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                // OFF, and any mode not listed, leaves repeat_mode_off checked.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Menu actions that set handled to true return true; every other item goes to
    // super.onOptionsItemSelected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.refresh:
                handled = true;

                saveListPosition(); // Save the current first visible item.
                // Expanding rebuilds the playlist from the resources and shows progress until the
                // result broadcast arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                handled = true;

                String txt = "";

                // Share text comes from the service's loaded track first (its now-playing text
                // plus its URL for web items), then from the local current item, then from the
                // app's share name. Example: the now-playing text "Song" with a web URL gives the
                // listening_to text for "Song", followed by a space and the URL.
                if (audioService != null && audioService.isTrackLoaded()) {

                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        txt = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUri()) {
                        if (txt.length() > 0) {
                            txt += " ";
                        }
                        txt += audioItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    txt = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (txt.length() == 0) {
                    txt = getString(R.string.listening_to, AppHelper.getShareName(this, shareSourceId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
                startActivity(sendIntent);
                break;

            // The shuffle cases leave handled false, so after the mode is set the item is also
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                // Shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries act only when a playlist exists; otherwise handled stays false and
            // the item goes to super.
            case R.id.repeat_mode_off:
                // Repeat off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat single
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Repeat all
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                // Stop the playback completely.

                if (audioService != null) {
                    // Stop is sent as an intent with the service's own stop action.
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio550090.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;

                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    // True only when the service is bound and its playlist counts as the same playlist as ours;
    // receivers and controls use it to ignore a service playing another list.
    private boolean isOurPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Each entry's item id is the row position, and its group id picks the action that
    // onContextItemSelected runs. Entries are added only for a valid index of an existing
    // playlist.
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The download entries for a downloadable file, by the state of its cached copy.
            CacheItem cached = cacheService != null && item != null ? cacheService.getCacheItem(item.url) : CacheItem.emptyItem();
            // With no cache service or no item, cached is CacheItem.emptyItem(). A queued or
            // downloading file offers cancel, a pinned one offers delete, and any other
            // downloadable file offers both download-and-play and download-only.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_REMOVE_FROM_OFFLINE, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (cached.pinned) {
                    menu.add(MENU_GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_MAKE_AVAILABLE_OFFLINE, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }

            // The playback entries: the current track of a playing or paused player, or play.
            if (isOurPlaylistActive() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
                // The group and the label are chosen together: a paused player gets START with the
                // resume text, and a playing one gets PAUSE with the pause text.
                menu.add(audioService.isPaused() ? MENU_GROUP_START : MENU_GROUP_PAUSE, position, Menu.NONE,
                        audioService.isPaused() ? R.string.audio_context_menu_resume : R.string.audio_context_menu_pause);
                menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_play_from_start);
            } else {
                menu.add(MENU_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
            }

        }
    }

    // The item id carries the row position set in onCreateContextMenu; -1 and unknown groups go to
    // super. Every group handled here returns true, even when its checks made it do nothing.
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        final int origItemId = item.getItemId();
        if (origItemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // When settings can be written, the storage permission step follows at once. Otherwise
            // the user is first sent to the write-settings screen, and onActivityResult continues
            // the request.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSave(MENU_GROUP_SET_RINGTONE, origItemId);
                    } else {
                        requestWriteSettings(MENU_GROUP_SET_RINGTONE, origItemId);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSave(MENU_GROUP_SET_NOTIFICATION, origItemId);
                    } else {
                        requestWriteSettings(MENU_GROUP_SET_NOTIFICATION, origItemId);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSave(MENU_GROUP_SET_ALARM, origItemId);
                    } else {
                        requestWriteSettings(MENU_GROUP_SET_ALARM, origItemId);
                    }
                }
                break;

            // Share builds its text from the selected row, not from the track that is playing.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(origItemId);
                        if (audioItem != null) {
                            String txt = buildNowPlayingText(audioItem);
                            if (txt.length() == 0) {
                                txt = getString(R.string.listening_to, AppHelper.getShareName(this, shareSourceId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Builds a play intent for this track and wraps it in a PendingIntent that runs once
            // the download is done: either as the callback of a direct downloadFile call, or as
            // AUTOPLAY_INTENT when the cache service is not bound. The intent carries the playlist
            // id, the manager prefix, the title and a second PendingIntent that reloads the saved
            // playlist file.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(origItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Request codes from IdGenerator keep each PendingIntent distinct from
                        // earlier ones built from an equal intent, so the new extras are not lost.
                        int requestCode = IdGenerator.nextId();

                        Playlist tempList = playlist;
                        String tempTitle = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.dj.soda.populer.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.dj.soda.populer.extra.TRACK_INDEX", origItemId);
                        playIntent.putExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);

                        if (tempList != null) {
                            playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_ID", tempList.id);
                        }
                        playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio550090_PlaylistManager.getActionPrefix());

                        if (tempTitle != null && !tempTitle.isEmpty()) {
                            playIntent.putExtra("com.dj.soda.populer.extra.TITLE", tempTitle);
                        }

                        Intent loadIntent = Audio550090_PlaylistManager.createLoadIntent(this, playlistFilename);
                        int loadRequest = IdGenerator.nextId();
                        // The load intent is wrapped as a service PendingIntent, so the playlist
                        // can be loaded again from its file without this activity.
                        PendingIntent callback = PendingIntent.getService(this, loadRequest, loadIntent, 0);
                        playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_LOAD_INTENT", callback);

                        final PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.dj.soda.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dj.soda.populer.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.dj.soda.populer.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dj.soda.populer.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(Audio550090.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the file for offline use without playing it, directly through the bound
            // service or through a DOWNLOAD intent with AUTOPLAY false.
            case MENU_GROUP_MAKE_AVAILABLE_OFFLINE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(origItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.url);
                        } else {
                            final Intent downloadIntent = new Intent("com.dj.soda.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dj.soda.populer.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.dj.soda.populer.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this entry does nothing.
            case MENU_GROUP_REMOVE_FROM_OFFLINE:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(origItemId);
                    if (audioItem != null) {

                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // PLAY and START both go through playTrackAt, which restarts the service with this
            // index.
            case MENU_GROUP_PLAY:
                playTrackAt(origItemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_START:
                playTrackAt(origItemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the current track of our own playlist, so an entry left
            // from a stale menu cannot touch another player.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(origItemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    final Intent intent = new Intent(audioService.getPauseAction(), null, Audio550090.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(origItemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio550090.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // On the current track of our playlist it seeks to 0 and resets the cached value for
            // the URI; on any other track it only resets the cached value, when the cache service
            // is bound. Rows are redrawn whenever either path ran.
            case MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(origItemId)) {

                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getItemUri(origItemId), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getItemUri(origItemId), 0);
                        handled = true;
                    }

                    if (handled) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly or with a DELETE intent when the cache service is
            // not bound.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(origItemId);
                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            final Intent deleteIntent = new Intent("com.dj.soda.populer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dj.soda.populer.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Stores the item and opens the progress dialog; onPrepareDialog then starts the
            // metadata fetch for pendingItem.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(origItemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PENDING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Accepts a user's response to a request permissions dialog and completes the requested file save.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the menu group used in requestPermissions, so it selects the sound
        // type. An empty result array (a cancelled request) or a denial does nothing.
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case MENU_GROUP_SET_NOTIFICATION: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case MENU_GROUP_SET_ALARM: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    // Saves the sound for the given track once storage write permission is held. Without it, a
    // rationale dialog or a direct permission request is shown, and the request waits in the
    // pending fields until onRequestPermissionsResult. With permission already granted,
    // setRingtone runs at once and the pending fields are cleared.
    private void requestPermissionAndSave(final int type, final int index) {
        // Remember the request until it can be completed.
        pendingRequestType = type;
        pendingTrackIndex = index;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // When the platform says an explanation is due, a confirm dialog comes first; OK asks
            // for the permission, and cancel or dismiss drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // pendingRequestType equals type here, so the request code
                                        // is again the menu group.
                                        ActivityCompat.requestPermissions(Audio550090.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {

            // Each sound group maps to its RingtoneManager type; any other type does nothing.
            switch (type) {
                case MENU_GROUP_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_SET_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_SET_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset pending request
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Records the request and asks for confirmation; on OK it opens the system write-settings page
    // for this package with request code 50, and onActivityResult picks the request up again.
    // Cancel or dismiss clears the pending fields.
    private void requestWriteSettings(final int type, final int index) {

        // Remember the request until it can be completed.
        pendingRequestType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dj.soda.populer"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Before Android M no special write-settings grant exists, so this is true there.
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // One listener serves both buttons; it tells them apart by the button constant it receives.
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)

                .setMessage(msg)

                .setPositiveButton(android.R.string.ok, listener)

                .setNegativeButton(android.R.string.cancel, listener)

                .setOnCancelListener(cancelListener)

                .create()

                .show();
    }

    // Code 50 is the write-settings request from requestWriteSettings. If the grant now holds and
    // a request is still pending, it moves on to the storage permission step; otherwise the
    // request is dropped.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handle return from Settings.ACTION_MANAGE_WRITE_SETTINGS
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSave(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    // Handles results from the playlist manager. Loaded and expanded playlists replace the local
    // one and are pushed to the service, a failed load starts an expansion, and an expansion error
    // hides the progress.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            String strStatus;

            if ("com.dj.soda.populer.Audio550090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: the service is pushed the new list when
                // it has no playlist or is on the same one as our old local list.
                boolean same = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes are read before the field is replaced and then put onto the
                // loaded list, so the user's choice wins over what the file holds.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist loaded = Audio550090_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    bindPlaylist();
                    updateModeIndicators();
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    if (audioService != null && isOurPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }

                }

            } else if ("com.dj.soda.populer.Audio550090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A load that found no usable file falls back to expanding from the resources.
                expandPlaylist();

            } else if ("com.dj.soda.populer.Audio550090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, without saving here, since the expand request itself
                // asked for a save. It also ends the refresh progress.
                boolean same = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist loaded = Audio550090_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    bindPlaylist();
                    updateModeIndicators();

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();

            } else if (!"com.dj.soda.populer.Audio550090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dj.soda.populer.Audio550090.PlaylistManager.broadcast.ERROR".equals(action)) {

                strStatus = intent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch(status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
    // phone.
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Checks, in order, mounted external storage, a playlist, a valid index, a track that is not a
    // live stream, and a phone for ringtones, with a toast for each failure. It then hands the
    // item, the folder and the type to SetRingtoneService, which reports back by broadcast.
    private void setRingtone(int index, int type) {

        // First, check to see that external storage is mounted.

        if (isExternalStorageMounted()) {
            // Second, check to see that we have a playlist.
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // Third, validate the index we were given.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Fourth, check if this is a live stream, which can't be set as a sound.
            if (item.type.isLiveStream()) {

                String strType = getRingtoneTypeName(type);
                String txt = getString(R.string.unable_to_set_live_stream, strType);
                Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
                return;
            }

            // Fifth, a ringtone can only be set on a device with a phone.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // Let a background service set the sound; it reports back by broadcast.
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dj.soda.populer.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dj.soda.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dj.soda.populer.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);

        } else {
            String strType = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, strType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Maps the three RingtoneManager types to display names; any other value throws
    // IllegalArgumentException.
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));

        }
    }

    /**
     * Receives status messages from the SetRingtoneService background task.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!"com.dj.soda.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dj.soda.populer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // True only when the external storage state is exactly MEDIA_MOUNTED.
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Builds the share text for one item. A title gets a bracket of whichever of artist, album and
    // year are non-empty, plus the URL for web items. Example: "Song" with artist "A" and year
    // "1999" gives "Song (A, 1999)". Without a title, the URL is used. The result is then placed
    // in the listening_to string.
    private String buildNowPlayingText(AudioItem item) {
        String txt = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean blnArtist = (artist != null && artist.length() > 0);
                final boolean blnAlbum = (album != null && album.length() > 0);
                final boolean blnYear = (year != null && year.length() > 0);

                if (blnArtist || blnAlbum || blnYear) {

                    title += " (";
                    if (blnArtist) {
                        title += artist;
                        if (blnAlbum) {
                            title += ", " + album;
                        }
                        if (blnYear) {
                            title += ", " + year;
                        }
                    } else if (blnAlbum) {
                        title += album;
                        if (blnYear) {
                            title += ", " + year;
                        }
                    } else if (blnYear) {
                        title += year;
                    }
                    title += ")";
                }

                txt = title;

                if (item.isWebUri()) {

                    if (txt.length() > 0) {
                        txt += " ";
                    }
                    txt += item.url;
                }

            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    txt = item.url;
                }
            }
        }

        // The text goes through listening_to even when empty, so a null item still gives the
        // formatted string.
        txt = getString(R.string.listening_to, txt);
        return txt;
    }

    // Routes the transport and mode buttons. Play, pause and stop go to the service as intents;
    // prev and next go to the service when our playlist is active, and otherwise only move the
    // local index.
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Play gives the service this playlist and starts its current index, or index 0 when there
        // is no playlist.
        if (id == R.id.play) {

            if (audioService == null) {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio550090.this,
                    audioService.getClass());

            intent.putExtra("com.dj.soda.populer.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);

            startService(intent);

            final String eventName = getEventName();
            final String eventCategory = getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        // Handle the next, previous, shuffle, and repeat buttons.
        else if (id == R.id.prev) {
            // If our playlist is not the active one, only the local selection moves and the rows
            // are redrawn, without starting playback.
            if (isOurPlaylistActive()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isOurPlaylistActive()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, showing a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                // Switch to repeating just the current song.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                // Switch to repeating all songs.
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                // Switch repeat off.
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    // Expanding the refresh item's action view shows the progress. If the menu has not been
    // created yet, the request is kept in startProgressPending for onCreateOptionsMenu.
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    // Collapses the progress view if the menu exists, and always drops a pending request.
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    // Creates the info dialog around an inflated layout, or a progress dialog whose cancel stops
    // the metadata task. Any other id goes to super.
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dlg = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept, so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PENDING_TRACK_INFO:
                ProgressDialog pendingDialog = new ProgressDialog(this);
                dlg = pendingDialog;
                pendingDialog.setMessage(getString(R.string.getting_track_info));
                pendingDialog.setIndeterminate(true);
                pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling has an effect only while a task exists: the task is stopped,
                        // the item dropped and the dialog removed, so it is built fresh next time.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PENDING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    // Runs each time a dialog is shown. The info dialog is filled from the trackInfo fields, and
    // the pending dialog starts the right metadata fetch for pendingItem.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its value is non-empty; otherwise all
                // three are GONE.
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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

                        // The scroll is posted, so it runs after the dialog has laid out its
                        // content; a direct scrollTo before layout would have no effect.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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

        } else if (id == DIALOG_PENDING_TRACK_INFO) {
            // Live streams fetch HTML status unless the URL equals lastBadHtml, in which case
            // empty status is shown. Asset tracks read metadata from an asset file descriptor, and
            // other tracks use a remote task. Every task reports to a listener that leads to
            // showTrackInfo.
            final AudioItem trackItem = pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.url)) {

                        pendingItem = trackItem;

                        // Shows the track info once the stream status has been read.
                        HtmlMetadataTask.ResultListener listener =
                                new Audio550090_StatusListener(Audio550090.this, trackItem);

                        final HtmlMetadataTask htmlTask = new HtmlMetadataTask(listener);
                        metadataTask = htmlTask;
                        htmlTask.execute(new String[] {trackItem.url});

                    } else {
                        showTrackInfo(trackItem, ShoutcastStatus.empty());
                    }

                } else {
                    pendingItem = trackItem;

                    // Shows the track info once the track's metadata has been read.
                    TrackInfoCallback listener =
                            new Audio550090_TrackInfoCallback(Audio550090.this, trackItem);

                    if (trackItem.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String filename = trackItem.url;
                            // A non-empty playlist folder is put before the file name; for example
                            // folder "sounds" and URL "a.mp3" open "sounds/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {

                                filename = playlist.folder + "/" + filename;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {

                            // If the asset cannot be opened, the fetch is dropped and
                            // Audio550090_ItemInfoTask is posted with the item instead.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {

                                handler.post(new Audio550090_ItemInfoTask(Audio550090.this, trackItem));
                            }
                        }

                    } else {
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[] {trackItem.url});
                    }
                }
            } else {
                // Without a pending item, for example when the dialog is shown again after the
                // fetch finished, Audio550090_InfoErrorTask is posted.
                if (handler != null) {

                    handler.post(new Audio550090_InfoErrorTask(Audio550090.this));
                }
            }

        }

    }

    // Called when metadata arrives. It clears the task and the item at once, then on the handler's
    // thread removes the progress dialog, fills the info fields, resets the scroll, and shows the
    // info dialog.
    void showTrackInfo(final AudioItem track, final ShoutcastStatus metadata) {

        metadataTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_PENDING_TRACK_INFO);

                    setTrackInfo(track, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(track.url);
                }
            });
        }
    }

    // Fills the fields shown by onPrepareDialog. metadata is compared by reference with
    // ShoutcastStatus.empty(). Real metadata adds the current song under the track title, for
    // example "Radio", two line breaks, then "Tune", and builds a five-line status block. Artist,
    // album and year are always cleared here.
    private void setTrackInfo(AudioItem track, ShoutcastStatus metadata) {
        if (metadata != null && metadata != ShoutcastStatus.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }

            // Any non-zero value of `status` counts as online.
            String onOffline = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast =
                    onOffline + newline +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);

        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    // True for a non-null URL that differs from lastBadHtml; a null URL gives false.
    private boolean isNewBadHtml(String urlSource) {
        return urlSource != null && !urlSource.equals(lastBadHtml) ? true : false;
    }

    // Static and given the activity, so the cache task can call it. True only with a bound cache
    // service, a non-empty file name and an existing file at the service's path for it.
    private static boolean isCachedFile(Audio550090 activity, String fileName) {
        return activity.cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    // Looks up the seek bar if onStop cleared it, then sets progress and time back to zero.
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void blinkCurrentTime() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already has a playlist that does not match ours but is the same
        // playlist as the new one, the new list is pointed at the service's current track. The
        // service's own index is used if it still names the playing item; otherwise the item is
        // searched in the new list by identity, then by URI. If the service is on an unrelated
        // playlist, the method returns without changing anything.
        if (audioService != null && newPlaylist != null) {

            final Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows show whether it is
                // playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // Brings the cache entries in line with the playlist; it does nothing without the cache service.
    private void syncCache() {
        // A new task is started on each call; only the last one is kept in cacheTask, so onStop
        // cancels just that one.
        cacheTask = new PlaylistCacheTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /*
     * Brings the cache entries of the playlist's tracks in line with the cached files
     * and with the state of the player.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio550090 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            // doInBackground works through the playlist one row at a time and stops early when
            // cancelled. It returns whether any cache entry changed, and onPostExecute then
            // redraws the rows.
            Playlist ownerPlaylist = owner.playlist;
            boolean dirty = false;

            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean offlineEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean same = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // On another player's playlist, the empty item matches no row, so no row is
                    // treated as the current song.
                    AudioItem currentItem = same ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String filepath = item.url;
                        boolean isSongItem = item.isSameAs(currentItem);

                        if (owner.cacheService.hasEntry(filepath)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(filepath);

                            // A pinned entry is unpinned when offline caching is off or its file
                            // no longer exists. An unpinned DOWNLOADED entry is pinned when its
                            // file is usable, and otherwise reset to NONE.
                            if (cacheItem.pinned) {
                                // The corresponding file is no longer usable; mark the entry as not pinned.
                                if (!(offlineEnabled && isCachedFile(owner, cacheItem.fileName))) {
                                    owner.cacheService.setItemFlag(filepath, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (offlineEnabled && isCachedFile(owner, cacheItem.fileName)) {
                                    owner.cacheService.setItemFlag(filepath, true);
                                } else {
                                    owner.cacheService.setItemStatus(filepath, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // With auto-download on, entries still QUEUED are queued again, but
                            // only for downloadable items that are not live streams.
                            if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.enqueueDownload(item.url);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING) && (!same || !isSongItem)) {
                                owner.cacheService.setItemStatus(filepath, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // Make the current item's entry match the state of the player.
                        if (same && isSongItem) {
                            // The current song's entry becomes STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused; in a stopped state it
                            // is left as is.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(filepath, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(filepath, CacheItem.CacheState.PLAYING);
                                }
                                dirty = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(filepath, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }

                } else {
                    // Without the playback service only the pin and DOWNLOADED checks run; play
                    // states are left alone.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String filepath = item.url;
                        if (owner.cacheService.hasEntry(filepath)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(filepath);

                            if (cacheItem.pinned) {
                                if (!(offlineEnabled && isCachedFile(owner, cacheItem.fileName))) {
                                    owner.cacheService.setItemFlag(filepath, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (offlineEnabled && isCachedFile(owner, cacheItem.fileName)) {
                                    owner.cacheService.setItemFlag(filepath, true);
                                } else {
                                    owner.cacheService.setItemStatus(filepath, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }

            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // The Boolean returned by doInBackground arrives here; rows are redrawn only when
            // something changed and the task was not cancelled.
            boolean dirty = ((Boolean) o).booleanValue();
            if (!isCancelled() && dirty && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    // Looks the seek bar up again and fills it from the service while our playlist is active.
    // Otherwise the controls show the disabled no-track state.
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isOurPlaylistActive()) {

                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {

                    // The seek bar's range is the track duration in milliseconds, so progress
                    // values are positions in milliseconds.
                    seekBar.setMax(audioService.getDuration());

                    // If no title is shown yet, get it from the audio service.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String value = audioService.getNowPlayingText();
                        setTrackTitle(value);
                    }

                    // Set the information about the current seek position.
                    int msec = audioService.getCurrentPosition();
                    // -1 means the service has no position, which is shown as 0:00.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormat.format(msec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Update the timer if we should still be playing.
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater is posted one second later and keeps
                        // reposting itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh; it captures nothing from the call, so
                // replacing it loses no state.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek, and only on our own playlist; programmatic
                        // setProgress calls from the updater do not loop back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isOurPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // A service on another playlist, or no service at all, leaves the seek bar
                // disabled and the rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Copies the service position into the seek bar and time label, then reposts itself after 1000
    // ms for as long as the service reports playing.
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormat.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once bound, the cache service selects the shared cache file, merges this screen's own
        // cache file into it, and a cache pass is started.
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {

            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio550090_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // On an unexpected disconnect, cacheService keeps its old reference; only the flag and
            // infoTask are cleared.
            infoTask = null;
        }
    };

    // Asks the manager to load the playlist file no older than the given age in milliseconds. The
    // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.dj.soda.populer.Audio550090.PlaylistManager.action.LOAD",
                null,
                this,
                Audio550090_PlaylistManager.class);

        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    // The manager reads the playlist to save from its current-playlist slot, so it is set there
    // before the SAVE request is sent.
    private void savePlaylist() {
        final Intent intent = new Intent("com.dj.soda.populer.Audio550090.PlaylistManager.action.SAVE",
                null,
                this,
                Audio550090_PlaylistManager.class);

        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", playlistFilename);

        Audio550090_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // The pause button is shown only when play is true and our playlist is active; otherwise the
    // play button is shown.
    private void updatePlayPauseButtons(boolean play) {
        boolean blnPlaying = play && isOurPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {

            if (blnPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (blnPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // SHUFFLE keeps the current drawable and only tints it with the primary colour; SEQUENTIAL and
    // any other mode reset the drawable and use the secondary colour.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                // Display shuffle button as disabled
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Display shuffle button as enabled
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // ONE_TRACK shows the repeat-one icon, and ALL_TRACKS the plain repeat icon, both in the
    // primary colour; OFF shows the plain icon in the secondary colour.
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // One Toast is reused, so a new message replaces the one on screen instead of queueing behind
    // it. Empty or null text shows nothing.
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // The view is looked up lazily and cached, and the call does nothing if the layout lacks it.
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // statusText is updated even when no title view exists, so later checks and the saved state
    // still see the last title.
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Stops the blinking and makes the label visible, but only once the label has been found;
    // before that the blink timer is left running.
    private void showCurrentTime() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
