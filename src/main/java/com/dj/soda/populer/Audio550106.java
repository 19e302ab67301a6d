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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Implements the click listener for the control bar buttons and indicators, plus the
 * PlaylistAdapter callbacks for row clicks and row context menus. Its context menu entries use the
 * group id to name the action and the item id to carry the playlist row, which is why
 * onContextItemSelected reads the row from getItemId() and switches on getGroupId().
 */
public class Audio550106 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Context menu group ids
    private static final int ID_MENU_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm ids (1 to 3) are also used as runtime permission
     * request codes, so onRequestPermissionsResult can tell from the request code alone which kind
     * of sound to set once storage access is granted.
     */
    private static final int ID_MENU_NOTIFICATION_SOUND = 2;
    private static final int ID_MENU_ALARM_SOUND = 3;
    private static final int ID_MENU_SHARE = 4;
    private static final int ID_MENU_TRACK_INFO = 6;
    /**
     * Groups 11 to 13 are offered only for downloadable rows that are not live streams, and which
     * of them appear depends on the state of the row's CacheItem.
     */
    private static final int ID_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_MENU_DOWNLOAD = 12;
    private static final int ID_MENU_DOWNLOAD_CANCEL = 13;
    /**
     * Groups 14 to 18 depend on whether the row is the player's loaded track: 14 when it is not,
     * otherwise 15 or 16 depending on the paused state, together with 17 and 18.
     */
    private static final int ID_MENU_PLAY_TRACK = 14;
    private static final int ID_MENU_RESUME = 15;
    private static final int ID_MENU_PAUSE = 16;
    private static final int ID_MENU_STOP = 17;
    private static final int ID_MENU_RESTART = 18;
    /**
     * Offered in place of the download entries when the row's cache item is pinned.
     */
    private static final int ID_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Ids for the dialogs managed through showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO shows a spinner while onPrepareDialog starts a metadata task; the
     * result reaches showTrackInfo, which removes the spinner and shows DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult checks it before
     * continuing the pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Reported as the analytics activity type and lowercased by getEventPrefix.
     */
    private static final String ITEM_TYPE = "Audio";

    /**
     * Milliseconds between progressUpdater runs. The updater reposts itself at this interval only
     * while the service reports that it is playing.
     */
    private static final int TIME_UPDATE_DELAY = 1000;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. onCreate and onRestart pass it to loadPlaylist
     * as the maximum age; the product fits easily in an int before it is widened to long.
     */
    private static final int PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;  // how many milliseconds before refreshing the playlist

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     * STATE_GETTING_TRACK_INFO holds the pending AudioItem as a parcelable, and its presence is
     * how onCreate learns that a track-info lookup was under way when the activity was torn down.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESC = "TrackInfoDescription";
    /**
     * Written only while the info dialog is showing; onCreate reads it with a default of 0, so the
     * dialog then opens at the top.
     */
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keeps a refresh spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start the spinner after a recreation.
     */
    private static final String STATE_PROGRESS_BAR_FLAG = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_LIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String AUDIO_EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Last swatch given to onToolbarSwatchReady, used as the background of the control panel. A
     * swatch of -1 never reaches this field.
     */
    private int swatchColor;
    /**
     * Copy of the text last passed to setTrackTitle. It is saved across recreation and compared
     * with the no_track string to decide whether the service's now-playing text or a stop may
     * replace the title.
     */
    private String statusText;
    /**
     * Checked after autoPlayTrack in onServiceConnected and bindPlaylistAdapter, which play row 0
     * when it is set; onCreate resets it to false, and whichever of those two acts on it clears it
     * again.
     */
    private boolean pendingAutoPlay;
    // Services and services-related
    private boolean cacheServiceBound;
    /**
     * Taken from the binder in cacheServiceConnection. While it is null, the download and delete
     * actions start AudioCacheService with intents instead, and the cancel action does nothing.
     */
    @Nullable
    private AudioCacheService audioCacheService;
    /**
     * Created in onCreate; every receiver registered through it in onStart is unregistered through
     * it in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The CacheSyncTask started most recently. onStop cancels it and clears the field.
     */
    @Nullable
    private CacheSyncTask cacheSyncTask;
    @Nullable
    private AudioCacheApi cacheLoader;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the scroll position.
     */
    private View trackInfoView;

    /**
     * True when the track arrays describe a playlist that must be loaded or expanded by the
     * PlaylistManager. It decides whether onStop saves the playlist and whether onRestart reloads
     * or expands it, and it is carried across recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Set by startRefreshProgress when refreshMenuItem is still null, cleared once the spinner
     * starts or is stopped; onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set to true whenever
     * playlistExpandable is computed as true.
     */
    private boolean needRefreshAction;
    /**
     * True while DIALOG_TRACK_INFO is open; its OK button and its cancel listener clear it. It is
     * saved so that onPrepareDialog still fills the dialog after recreation, and so that onCreate
     * then loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Set when bindService is called for AudioService and cleared in onStop. Together with
     * serviceBound it keeps onStart from binding a second time while a connection is still
     * pending.
     */
    private boolean serviceBinding;
    /**
     * Feature switches for the context menu entries. All four start true in the constructor, and
     * each is checked again when its entry is picked.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Tint for the play, pause, previous and next buttons, the title and time texts, and for the
     * shuffle or repeat indicator while that mode is on.
     */
    private int primaryColor;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from primaryColor.
     */
    private int secondaryColor;
    /**
     * When true the share item becomes an action bar button; when false onCreateOptionsMenu
     * removes it from the menu.
     */
    private boolean showShareAction;
    /**
     * Flipped by each blinker tick. The time view takes the visibility matching the value the flag
     * had before the flip.
     */
    private boolean blinkVisible;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop.
     */
    private boolean serviceBound;
    /**
     * The ringtone, notification or alarm id waiting for a permission, or -1 when nothing is
     * pending. Together with pendingRequestIndex it outlives the permission dialog or the system
     * settings screen, and the dialog listeners and result callbacks reset both fields to -1 once
     * the request ends.
     */
    private int pendingRequestType;
    private int pendingRequestIndex;
    /**
     * Looked up in onCreate only while still -1; the name of this share source is shared when no
     * track text can be built.
     */
    int shareSourceId;
    @Nullable
    MetadataTask pendingTask;
    @Nullable
    AudioItem pendingItem;
    @Nullable
    private AudioService audioService;
    @Nullable
    private AudioServiceReceiver serviceReceiver;
    /**
     * Dialog contents produced by fillTrackInfo and kept in fields, so onSaveInstanceState can
     * carry them across recreation and onPrepareDialog can refill the views from them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Marked volatile so a write made on another thread is seen by the reader. isNewStatus
     * compares a live stream's URL with it: when they are equal, onPrepareDialog skips the HTML
     * metadata fetch and shows the dialog with empty metadata.
     */
    volatile String lastBadHtml;
    @Nullable
    private Playlist playlist;

    /**
     * Found in onCreate. playTrack, updatePlaybackUi, onClick and the receivers dereference it
     * without a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int displayRotation;
    /**
     * Created in the constructor with no looper argument, so it posts to the looper of the thread
     * that constructs the activity; the track-info dialog work is posted through it.
     */
    private final Handler handler;
    /**
     * Row index from the AutoPlayTrack extra on a first start, or -1. The first of
     * onServiceConnected and bindPlaylistAdapter that finds both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack;

    // The player type to use for streams
    private PlayerType playerType;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Receives the results of setting a ringtone, notification sound or alarm sound
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The refresh action item, or null before the menu exists or when the menu has no refresh
     * item. startRefreshProgress and stopRefreshProgress expand and collapse its action view.
     */
    @Nullable
    private MenuItem refreshMenuItem;

    public Audio550106() {
        // -1 in these fields means "not set": no share source yet, and no pending ringtone request.
        shareSourceId = -1;
        pendingRequestType = -1;
        pendingRequestIndex = -1;
        // Streams use PlayerType.STREAM until onStart reads the stored preference.
        playerType = PlayerType.STREAM;
        toast = null;
        // Both colors start with the same value; applyThemeColors at the end of onCreate replaces
        // them whenever the toolbar theme attribute resolves.
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Receives the AudioService binder. On connect it brings the UI up to date and then reconciles
     * playlists: when the player already holds this playlist the activity adopts the player's
     * copy, and when the player has none the activity's playlist is handed over. A non-empty
     * playlist that belongs elsewhere stays with the player unless a pending autoplay then calls
     * playTrack, which hands the activity's playlist over.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the binder is the ServiceBinder returned by this app's
            // AudioService; the dereferenced service may still be null, which the later checks
            // allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // We may have missed the initial playback state broadcasts, so we need to bring the UI
            // to sync with the current state
            updatePlaybackUi();
            // A paused player on this playlist gets the blinking time display, the same response
            // AudioServiceReceiver gives to a Paused broadcast.
            if (audioService != null && hasActivePlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // Get the player's current playlist, if any
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null &&
                        playerPlaylist.size() != 0) {
                    // If the player's playlist is the activity's own playlist, use the player's copy
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        // From here on the activity and the player share one Playlist object, so
                        // index and mode changes made by either side are seen by both.
                        playlist = playerPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    // The player has no tracks, so it takes the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An AutoPlayTrack index takes precedence over pendingAutoPlay. Each is consumed
                // once, so a later reconnect does not start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Sync shuffle/repeat indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder and clears the bound flag and the loader when the
     * connection drops.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache files are set up before startCacheSync, because CacheSyncTask reads and
            // updates entries through this service and the rows would otherwise be synced against
            // an empty cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Load cache files
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio550106_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the visibility of the current time view; stopBlinking restores
            // VISIBLE so the text is never left hidden after blinking ends.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Playback Progress Bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs from the seek bar's message queue. It stops rescheduling itself as soon as the
            // service is gone or no longer playing, and updatePlaybackUi posts it again when
            // playback resumes.
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 from the service means none is known; the label then shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, TIME_UPDATE_DELAY);
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return ITEM_TYPE;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return Audio550106.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550106_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order of steps matters. The layout and controls are wired first, then saved state is
     * restored, then the playlist is loaded through the PlaylistManager, built from resources, or
     * left to a manager operation already running, and finally the theme colors are applied to the
     * views that now exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the Local Broadcast Manager for communicating with the services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio550106_activity_title);

        // inflate() removes the stub from the hierarchy, so this lookup finds the stub only on the
        // first pass through the layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // playButton may already be set; findViewById is used only while it is null, the same lazy
        // lookup updatePlayButtons performs.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout manager is kept in a field because saveListPosition and restoreListPosition
        // read and set the scroll position through it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Let the RecyclerView know it should expect content with a fixed size
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Set the layout manager to use
        recyclerView.setLayoutManager(layoutManager);

        // Get the share source if not set yet
        if (shareSourceId == -1) {
            shareSourceId = AppHelper.getDefaultShareSource(this);
        }

        boolean gettingTrackInfo = false;
        // Saved state takes precedence over intent extras. When it is present, the dialog,
        // track-info and refresh flags are restored, and a saved pendingItem marks a track-info
        // lookup that was interrupted.
        if (savedInstanceState != null) {
            /* restore activity state on reconfigure */

            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restoring the title through setTrackTitle also resets statusText to the same value.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_BAR_FLAG);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_LIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not trigger autoplay a second
        // time.
        if (intent != null && savedInstanceState == null) {
            // Determine if a specific track is to be auto-played (on the first start only)
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra(AUDIO_EXTRA_FROM_NOTIFICATION, false);
        }

        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new request is sent; the result
        // arrives later as a broadcast for PlaylistManagerReceiver. Only a fresh start recomputes
        // playlistExpandable in that case, while a recreation keeps the saved flags.
        if (!Audio550106_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio550106_track_types, R.array.Audio550106_track_files);

            if (playlistExpandable) {
                // An expandable playlist needs the refresh action in the options menu.
                needRefreshAction = true;

                // Load the saved playlist; don't let it expire while track info is being shown
                long max_age_millisecs = 0;
                // Example: a fresh start with no dialog open passes 86,400,000 ms, while a
                // recreation during a track-info lookup or with the info dialog open passes 0.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    max_age_millisecs = PLAYLIST_MAX_AGE;
                }
                loadPlaylist(max_age_millisecs);
            } else {
                // Build the playlist from the preset list
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays, with the stored or default shuffle and repeat modes, and bound to the
                // list at once. expandPlaylist builds its template with the same id string.
                builder.id = "Audio550106/playlist_4";
                builder = builder.addTracks(this,
                        R.array.Audio550106_track_files,
                        R.array.Audio550106_track_titles,
                        R.array.Audio550106_track_descriptions,
                        R.array.Audio550106_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                bindPlaylistAdapter();
            }
        } else {
            // A recreation keeps the flags restored above; only a fresh start recomputes
            // expandability here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio550106_track_types, R.array.Audio550106_track_files);
            }

            // Shows the spinner again for an expansion that is still running; stopRefreshProgress
            // runs when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            if (Audio550106_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adParent);

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Default swatch color
        applyThemeColors(-1);
    }

    /**
     * A foregroundColor of -1 means the primary color is taken from the toolbar theme. If that
     * theme attribute is missing, primaryColor keeps its previous value. In both cases the
     * secondary color is derived from the primary one.
     */
    private void applyThemeColors(int foregroundColor) {
        // Get the colors from the theme
        if (foregroundColor == -1) {
            // The toolbar theme is resolved twice, once for the primary color and once for the
            // secondary color; a result of 0 means the attribute is absent, in which case the
            // primary color is not changed.
            int toolbarTheme = ThemeUtils.resolveAttributeResourceId(Audio550106.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio550106.this, toolbarTheme));
            }
        } else {
            primaryColor = foregroundColor;
        }
        // secondaryColor falls back to primaryColor when no toolbar theme exists, so the
        // indicators then look the same whether their mode is on or off.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Update the playback status buttons
        ImageView view = (ImageView) findViewById(R.id.play);
        // Each view is looked up and null-checked, so a layout without some of these controls is
        // tolerated.
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the text colors
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(primaryColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }

        // Update the navigation buttons
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the shuffle and repeat indicators
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators start with the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the primary tint when their mode is on.
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int foregroundColor) {
        // A swatch of -1 leaves the panel background and swatchColor unchanged, while the colors
        // below are still reapplied.
        if (swatch != -1) {
            swatchColor = swatch;

            // Update the background of the audio control panel
            LinearLayout musicControlsLayout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }
        }

        // A foreground color of -1 falls back to the theme colors.
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Example: ITEM_TYPE "Audio" becomes "audio_event".
     */
    private static String getEventPrefix() {
        return ITEM_TYPE.toLowerCase() + "_event";
    }

    /**
     * Binds AudioService unless a bind is done or pending, binds AudioCacheService unless it is
     * bound, registers the three local receivers, and then refreshes the control bar with whatever
     * service state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the default player type for streams
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type extra 0 go to AudioService through the bind;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.dj.soda.populer.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Connect the AudioCacheService too; the cache entries of the context menu use it.
        if (!cacheServiceBound) {
            bindService(new Intent("com.dj.soda.populer.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the AudioService
        if (serviceReceiver == null) {
            // The filter lists every action AudioServiceReceiver handles; an action left out here
            // never reaches the receiver.
            IntentFilter intentFilter = new IntentFilter("com.dj.soda.populer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dj.soda.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dj.soda.populer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dj.soda.populer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dj.soda.populer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        // Listen for broadcasts from the SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.soda.populer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dj.soda.populer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listen for broadcasts from the Playlist Manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.soda.populer.Audio550106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dj.soda.populer.Audio550106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dj.soda.populer.Audio550106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dj.soda.populer.Audio550106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dj.soda.populer.Audio550106.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService may still hold the instance from an earlier start, since onStop does not
        // clear it, so this can show that state before the new connection completes.
        updatePlaybackUi();
    }

    /**
     * Coming back from a stop, an expandable playlist is refreshed according to the manager's last
     * status: EXPANDED starts a new expansion, SAVED reloads with the one-day maximum age, and any
     * other status changes nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio550106_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long max_age_millisecs = PLAYLIST_MAX_AGE;
                loadPlaylist(max_age_millisecs);
            }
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
        super.onPause();

        // The scroll position, playback state and current index are written on every pause, so
        // restoreListPosition can later return to the same row.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adParent);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The save request is skipped while the manager is already saving or expanding.
            if (!Audio550106_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        // Stop any cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the background thread; doInBackground checks
            // isCancelled between rows, and a cancelled task does not reach onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect the AudioService.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        // Disconnect the AudioService Broadcast Receiver.
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        // Disconnect the SetRingtoneService Broadcast Receiver.
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Disconnect the PlaylistManager Broadcast Receiver.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Force the next activation to re-initialize these UI elements
        trackTitleView = null;
        // The title view and seek bar are dropped, while currentTimeView and totalTimeView stay
        // cached.
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Drops the metadata task and the service reference before the base class finishes destroying
     * the activity.
     */
    @Override
    public void onDestroy() {
        // Drop any references to the pending task
        if (pendingTask != null) {
            // Cancelling here ends the lookup the spinner dialog was waiting for, and the field is
            // cleared so nothing holds the task after destruction.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Clear references to the AudioService to avoid memory leaks
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog contents, the pending lookup item and the refresh and
     * expandability flags under the keys that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the pending item, if any
        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is sampled only while the dialog is up; otherwise the key is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll y value for track information
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESC, trackInfoDescription);

        // Save if progress bar should start on resume
        savedInstanceState.putBoolean(STATE_PROGRESS_BAR_FLAG, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_LIST_IS_EXPANDABLE, playlistExpandable);

        // Save the status text
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the PlaylistManager service to rebuild the playlist from the resource arrays and to
     * save the result, then shows the refresh spinner. The outcome comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast for PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dj.soda.populer.Audio550106.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio550106_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.id = "Audio550106/playlist_4";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();
        // The template carries the id, load mode, shuffle and repeat modes and owner class, but no
        // tracks.
        Playlist templatePlaylist = builder.build();

        // Set the Playlist so PlaylistManager can compare them.
        Audio550106_PlaylistManager.setCurrentPlaylist(templatePlaylist);

        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio550106_track_files);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio550106_track_titles);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio550106_track_descriptions);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio550106_track_types);
        // The same file name is used by loadPlaylist and savePlaylistState, so all three requests
        // act on the same stored playlist.
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", "Audio550106_playlist.json");
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on the first call and swapping the
     * playlist on later ones, then restores the scroll position, resyncs cache state and applies a
     * pending autoplay request. It returns early without a RecyclerView.
     */
    private void bindPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // Use the default layout for each item
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio550106);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            // Update the playlist adapter
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            // An autoplay request starts playback only when the player is stopped, or paused on a
            // different playlist, so it never interrupts a track that is playing. The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            // Auto-play request was explicitly set
            else if (pendingAutoPlay) {
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // No auto-play request is pending
                return;
            }
            // Reached only when a request was handled, since the branch without a request returns
            // first.
            pendingAutoPlay = false;
        }
    }

    // PlaylistAdapter.ItemClickListener
    @Override
    public final void onItemClick(int adapter_position) {
        // RecyclerView reports NO_POSITION, which is -1, for a row with no current position; such
        // clicks are ignored.
        if (adapter_position < 0)
            return;

        playTrack(adapter_position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, hands the playlist to the player and starts the play
     * action for that row. Nothing happens past the index change when the adapter has no item at
     * that position, or when the service is not connected.
     */
    private void playTrack(int playlist_position) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlist_position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(playlist_position);
        }
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            // Always ensure current playlist is the active one.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The play intent is addressed to the service's own class with its play action;
            // TRACK_INDEX tells it which row to play.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio550106.this,
                    audioService.getClass());
            // Provide the index to attempt playing
            intent.putExtra("com.dj.soda.populer.extra.TRACK_INDEX", playlist_position);
            startService(intent);

            // Clearing trackTitleView makes the next updatePlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;

            // Bind to the audio service if needed, otherwise update the UI immediately
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.dj.soda.populer.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the stored
     * preferences, in that order, and shows status_message as a toast when it is non-empty. The
     * service gets the mode through its own setter, while setShuffleMode edits the service's
     * playlist directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, @Nullable String status_message) {
        // Service
        if (audioService != null) {
            audioService.setRepeatMode(repeat_mode);
        }

        // Activity
        if (playlist != null) {
            playlist.repeatMode = repeat_mode;
        }

        // GUI
        updateRepeatIndicator(repeat_mode);

        // Store the new value
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeat_mode.name());
                // commit() writes the preference synchronously on the calling thread and returns
                // whether the write succeeded.
                prefsEditor.commit();
            }
        }

        // Inform the user via Toast notification
        if (status_message != null && status_message.length() > 0) {
            showToast(status_message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * the stored preferences, then toasts status_message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, @Nullable String status_message) {
        // Activity
        if (playlist != null) {
            playlist.shuffleMode = shuffle_mode;
            // Switching shuffle on reorders the activity's playlist; switching it off only changes
            // the mode and leaves the current order as it is.
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Service
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle_mode;

            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it already has the activity's order
                if (playlist == null || !servicePlaylist.isSameList(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // GUI
        updateShuffleIndicator(shuffle_mode);

        // Store the new value
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffle_mode.name());
                prefsEditor.commit();
            }
        }

        // Inform the user via Toast notification
        if (status_message != null && status_message.length() > 0) {
            showToast(status_message);
        }
    }

    /**
     * The stored preference comes first. Because getSavedRepeatMode already falls back to OFF when
     * nothing is stored, the playlist, service and OFF fallbacks are reached only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeat_mode = getSavedRepeatMode();
        if (repeat_mode == null) {
            if (playlist != null) {
                repeat_mode = playlist.repeatMode;
            } else if (audioService != null) {
                repeat_mode = audioService.getRepeatMode();
            } else {
                repeat_mode = Playlist.RepeatMode.OFF;
            }
        }
        return repeat_mode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffle_mode = getSavedShuffleMode();
        if (shuffle_mode == null) {
            if (playlist != null) {
                shuffle_mode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle_mode = audioService.getShuffleMode();
            } else {
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_mode;
    }

    @Nullable
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Null only if the preferences are unavailable
        Playlist.RepeatMode repeat_mode = null;
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // RepeatMode.
            repeat_mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat_mode;
    }

    @Nullable
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Null only if the preferences are unavailable
        Playlist.ShuffleMode shuffle_mode = null;
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // ShuffleMode.
            shuffle_mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle_mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Get the saved first-visible list position
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state and current index. Nothing is written when there is no layout
     * manager.
     */
    private void saveListPosition() {
        int index = 0;
        if (layoutManager != null) {
            // Get the currently-visible list position
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
        } else {
            return;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Builds the options menu and decides whether the share and refresh items stay in it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            // Show the Share menu item as an actionbar button
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; keeping a reference to it lets a
        // spinner requested before the menu existed start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the selected Shuffle option
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int menuItemId = getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the selected Repeat option
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat_mode = getRepeatModeOrDefault();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (repeat_mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The shuffle entries leave result false and so are also
     * passed to super.onOptionsItemSelected, as are the repeat entries when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Repeat Actions
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one they fall through to the base class.
                if (playlist == null)
                    break;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist == null)
                    break;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist == null)
                    break;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
                break;
            // Shuffle Actions
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Audio Actions
            case R.id.share:
                // Share text is built from the player when it has a loaded track, else from the
                // playlist's current item, and finally falls back to the app's share name.
                String trackText = "";

                // If the audioService has a track, then provide info about it.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track string is treated like an empty now-playing text and is not
                    // shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlaying);
                    }
                    // If the currently-playing track has a remote URL, then also append it.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isWebUri()) {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            // Example: now playing "Song" from a web URL gives the listening_to
                            // text for "Song", then a space and the URL.
                            trackText += audioItem.url;
                        }
                    }
                } else {
                    // The playlist may have a current track
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackText = buildShareText(playlist.getCurrentItem());
                    }
                }

                // If the text is still empty, then share the app instead
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppHelper.getShareName(this, shareSourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                result = true;
                break;
            // Refresh the audio list
            case R.id.refresh:
                // Saving the scroll position first lets bindPlaylistAdapter restore the same row
                // once the refreshed list arrives.
                saveListPosition();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        if (!result)
            result = super.onOptionsItemSelected(menuItem);

        return result;
    }

    /**
     * Every AudioServiceReceiver broadcast and the previous, next and seek controls are gated on
     * this, so a player running another playlist leaves this screen's control bar in its idle
     * state.
     */
    private boolean hasActivePlaylist() {
        // The activity's playlist is active when the player is using it
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // PlaylistAdapter.ContextMenuListener
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int adapter_position) {
        // Returns without adding entries when there is no playlist or the row index is not valid
        // for it.
        if (playlist == null ||
                !playlist.isValidIndex(adapter_position))
            return;

        AudioItem audioItem = playlist.getItem(adapter_position);

        if (audioItem != null) {
            // Puts the title of the current track in the context menu
            menu.setHeaderTitle(audioItem.title);

            menu.add(ID_MENU_TRACK_INFO, adapter_position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, as judged by isPhoneDevice.
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(ID_MENU_RINGTONE, adapter_position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(ID_MENU_NOTIFICATION_SOUND, adapter_position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ID_MENU_ALARM_SOUND, adapter_position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(ID_MENU_SHARE, adapter_position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // Download and playback entries (groups 11-19), each on the rows it applies to
        CacheItem cacheItem = audioItem != null && audioCacheService != null ? audioCacheService.getCacheItem(audioItem.url) : CacheItem.emptyItem();
        // A row counts as loaded when the player uses this playlist, the row is its current index
        // and the player is not stopped. audioService is non-null whenever hasActivePlaylist() is
        // true, so the dereference is guarded.
        boolean isLoaded = hasActivePlaylist() && playlist.isCurrentIndex(adapter_position) && !audioService.isStopped();
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Queued or downloading rows get only cancel, pinned rows get only delete, and any
            // other row gets download-and-play and plain download.
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(ID_MENU_DOWNLOAD_CANCEL, adapter_position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.pinned) {
                menu.add(ID_MENU_DELETE_DOWNLOAD, adapter_position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(ID_MENU_DOWNLOAD_AND_PLAY, adapter_position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(ID_MENU_DOWNLOAD, adapter_position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
        if (!isLoaded) {
            menu.add(ID_MENU_PLAY_TRACK, adapter_position, Menu.NONE, R.string.audio_context_menu_play);
        } else {
            // Pause or resume is chosen from the player's paused state; stop and play-from-start
            // are always added for the loaded row.
            menu.add(audioService.isPaused() ? ID_MENU_RESUME : ID_MENU_PAUSE, adapter_position, Menu.NONE,
                    audioService.isPaused() ? R.string.audio_context_menu_resume : R.string.audio_context_menu_pause);
            menu.add(ID_MENU_STOP, adapter_position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(ID_MENU_RESTART, adapter_position, Menu.NONE, R.string.audio_context_menu_play_from_start);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int adapter_position = menuItem.getItemId(); // The playlist position of the selected track
        // Items added in onCreateContextMenu always use a valid row position as item id, so -1 is
        // left to the base class.
        if (adapter_position == -1)
            return super.onContextItemSelected(menuItem);

        int id = menuItem.getGroupId(); // The selected action
        Intent intent = null;
        AudioItem audioItem = null;
        switch (id) {
            // Setting a sound needs two grants: write-settings first, through the system screen,
            // and then storage, through a runtime request. ensureStoragePermission performs the
            // action once both are held.
            case ID_MENU_RINGTONE:
                if (!ringtoneEnabled)
                    break;
                // Do we already have permission to write/modify settings?
                if (canWriteSettings()) {
                    ensureStoragePermission(ID_MENU_RINGTONE, adapter_position);
                } else {
                    ensureWriteSettingsPermission(ID_MENU_RINGTONE, adapter_position);
                }
                break;
            case ID_MENU_NOTIFICATION_SOUND:
                if (!notificationEnabled)
                    break;
                if (canWriteSettings()) {
                    ensureStoragePermission(ID_MENU_NOTIFICATION_SOUND, adapter_position);
                } else {
                    ensureWriteSettingsPermission(ID_MENU_NOTIFICATION_SOUND, adapter_position);
                }
                break;
            case ID_MENU_ALARM_SOUND:
                if (!alarmEnabled)
                    break;
                if (canWriteSettings()) {
                    ensureStoragePermission(ID_MENU_ALARM_SOUND, adapter_position);
                } else {
                    ensureWriteSettingsPermission(ID_MENU_ALARM_SOUND, adapter_position);
                }
                break;
            case ID_MENU_SHARE:
                if (!shareEnabled)
                    break;
                if (playlist != null) {
                    audioItem = playlist.getItem(adapter_position);
                    if (audioItem != null) {
                        String extraText = buildShareText(audioItem);
                        if (extraText.length() == 0) {
                            extraText = getString(R.string.listening_to, AppHelper.getShareName(this, shareSourceId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, extraText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            case ID_MENU_TRACK_INFO:
                if (playlist == null)
                    break;
                audioItem = playlist.getItem(adapter_position);
                if (audioItem == null) {
                    break;
                }
                // The item is handed over through pendingItem; onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO picks it up and starts the lookup.
                pendingItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                break;
            case ID_MENU_DOWNLOAD_AND_PLAY:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioInfo = playlist.getItem(adapter_position);
                    if (audioInfo != null &&
                            audioInfo.isDownloadable() &&
                            !audioInfo.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents whose intents differ only in extras are otherwise treated
                        // as the same one by the system.
                        int actionRequestId = IdGenerator.nextId();
                        Playlist current_playlist = playlist;
                        String trackTitle = audioInfo.title;

                        Intent playIntent = new Intent("com.dj.soda.populer.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dj.soda.populer.extra.TRACK_INDEX", adapter_position);
                        playIntent.putExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);
                        if (current_playlist != null) {
                            playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_ID", current_playlist.id);
                        }
                        playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio550106_PlaylistManager.getPrefix());
                        // Supply track title if any.
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dj.soda.populer.extra.TITLE", trackTitle);
                        }

                        // The playlist must be loaded again before playing
                        Intent loadIntent =
                                Audio550106_PlaylistManager.createLoadIntent(this,
                                        "Audio550106_playlist.json");
                        // The load request goes along as a PendingIntent extra of the play intent,
                        // with a request code of its own.
                        playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent audioPendingIntent = PendingIntent.getService(this, actionRequestId,
                                playIntent, 0);

                        if (audioPendingIntent != null) {
                            // A connected cache service takes the request directly; otherwise the
                            // same download is requested by starting AudioCacheService with a
                            // DOWNLOAD intent carrying the URL and the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioInfo.url, false, true,
                                        audioPendingIntent);
                            } else {
                                // Build the service start intent
                                Intent downloadIntent = new Intent("com.dj.soda.populer.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.dj.soda.populer.extra.FROM_URI", audioInfo.url);
                                downloadIntent.putExtra("com.dj.soda.populer.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dj.soda.populer.extra.AUTOPLAY_INTENT",
                                        audioPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ID_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioInfo = playlist.getItem(adapter_position);
                    if (audioInfo != null &&
                            audioInfo.isDownloadable() &&
                            !audioInfo.type.isLiveStream()) {
                        // Same fallback as download-and-play, but with AUTOPLAY false and no
                        // autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioInfo.url);
                        } else {
                            // Build the service start intent
                            intent = new Intent("com.dj.soda.populer.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dj.soda.populer.extra.FROM_URI", audioInfo.url);
                            intent.putExtra("com.dj.soda.populer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case ID_MENU_DOWNLOAD_CANCEL:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioInfo = playlist.getItem(adapter_position);
                    if (audioInfo != null) {
                        audioCacheService.cancelDownload(audioInfo.url);
                    }
                }
                break;
            case ID_MENU_PLAY_TRACK:
                playTrack(adapter_position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case ID_MENU_RESUME:
                // Resuming goes through playTrack with the same row, which sends the play action
                // for that index again.
                playTrack(adapter_position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case ID_MENU_PAUSE:
                if (audioService == null || playlist == null)
                    break;

                // Pause acts only when the row is the player's current track on this playlist; for
                // any other row the entry does nothing.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(adapter_position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case ID_MENU_STOP:
                if (audioService == null || playlist == null)
                    break;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(adapter_position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case ID_MENU_RESTART:
                if (audioService == null || playlist == null)
                    break;

                // Restart the track from the beginning
                boolean doUpdateLayout = false;
                // For the player's current row the player seeks to 0 and the row's cache value is
                // reset; for any other row only the cache value is reset, which needs the cache
                // service. The list is redrawn whenever either happened.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(adapter_position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getItemUri(adapter_position), 0);
                    }

                    doUpdateLayout = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemValue(playlist.getItemUri(adapter_position), 0);
                    doUpdateLayout = true;
                }

                if (doUpdateLayout) {
                    RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case ID_MENU_DELETE_DOWNLOAD:
                // Remove the track from the audio cache
                if (playlist != null) {
                    AudioItem audioInfo = playlist.getItem(adapter_position);
                    if (audioInfo != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioInfo.url);
                        } else {
                            // Build the service start intent
                            intent = new Intent("com.dj.soda.populer.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dj.soda.populer.extra.FROM_URI",
                                    audioInfo.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Turns PlaylistManager results into the activity's playlist. LOADED and EXPANDED replace the
     * field with the manager's current playlist while keeping the user's shuffle and repeat modes,
     * NOT_LOADED falls back to an expansion, and ERROR stops the spinner only for expansion
     * errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceHasPlaylist = false;
            if ("com.dj.soda.populer.Audio550106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceHasPlaylist is computed against the old playlist, before the field is
                // replaced below.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceHasPlaylist = true;
                }

                // Keep the current shuffle/repeat settings
                Playlist.RepeatMode repeat_mode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffle_mode = getShuffleModeOrDefault();

                // Replace the activity's current playlist with the freshly-loaded one
                Playlist loadedPlaylist = Audio550106_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // mergeServicePlaylist runs before the adapter is bound, so the new playlist
                    // already carries the player's current index and playback state when the rows
                    // are drawn.
                    mergeServicePlaylist(playlist);

                    // Refresh the contents
                    bindPlaylistAdapter();

                    updateModeIndicators();

                    // Only the LOADED path saves again; the EXPANDED path asked the manager to
                    // save after expanding through SAVE_AFTER_EXPANDING.
                    savePlaylistState();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update the UI to reflect the latest status
                    updatePlaybackUi();

                    if (audioService != null && hasActivePlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // When the manager could not load a stored playlist, the activity expands one from the
            // resource arrays instead.
            if ("com.dj.soda.populer.Audio550106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dj.soda.populer.Audio550106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceHasPlaylist = true;
                }

                // Keep the current shuffle/repeat settings
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                // Replace the activity's current playlist with the freshly-expanded one
                Playlist loadedPlaylist = Audio550106_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    // Refresh the contents
                    bindPlaylistAdapter();

                    updateModeIndicators();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();
                return;
            }
            // A PLAYLIST_SAVED broadcast fails the first test and EXPANDED, LOADED and NOT_LOADED
            // returned earlier, so only ERROR reaches the status handling. valueOf throws if the
            // STATUS extra is not a PlaylistStatus name.
            if (!"com.dj.soda.populer.Audio550106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dj.soda.populer.Audio550106.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Save and load errors return quietly; only an expansion error clears the
                        // refresh spinner.
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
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

    /**
     * Treats the device as a phone unless the telephony service reports PHONE_TYPE_NONE; when no
     * TelephonyManager is returned the result stays true.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager telMan = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null &&
                telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Performs the pending sound action when WRITE_EXTERNAL_STORAGE is already granted. Otherwise
     * it requests the permission, showing an explanation dialog first when Android reports that a
     * rationale should be shown. The request code is the sound type id, so
     * onRequestPermissionsResult can resume the action.
     */
    private void ensureStoragePermission(int request_type, int adapter_index) {
        // Remember the pending operation so it can be resumed after the permission is granted
        pendingRequestType = request_type;
        pendingRequestIndex = adapter_index;

        // Do we have permission to write files to the device?
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation, then request the permission again if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The default case is listed first, but Java still matches
                                // BUTTON_POSITIVE and BUTTON_NEGATIVE by value before falling back
                                // to it.
                                switch (which) {
                                    default:
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio550106.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        return; // this ensures flags are not reset
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }

                        });

            } else {
                // The request code is the operation type, so the operation can be resumed.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request_type);
            }
        } else {
            // The permission is already held, so the action runs right away; a type other than the
            // three sound ids does nothing but clear the pending fields.
            switch (request_type) {
                case ID_MENU_RINGTONE:
                    setAsRingtoneOrSound(adapter_index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ID_MENU_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(adapter_index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ID_MENU_ALARM_SOUND:
                    setAsRingtoneOrSound(adapter_index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissing the dialog with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder alert =
                new AlertDialog.Builder(this);
        alert.setMessage(message)
                // Set up the buttons
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Resumes the sound action recorded by ensureStoragePermission when the storage permission was
     * granted, using pendingRequestIndex as the row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ID_MENU_RINGTONE:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retry the operation that triggered the permissions request.
                    setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ID_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ID_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, including request codes passed on to
        // the base class.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Explains why write-settings access is needed, then on OK opens the system screen for this
     * package with REQUEST_WRITE_SETTINGS; onActivityResult continues the pending request on
     * return. Cancel or back clears it.
     */
    private void ensureWriteSettingsPermission(int request_type, int adapter_index) {
        // Remember the pending operation so it can be resumed after the permission is granted
        pendingRequestType = request_type;
        pendingRequestIndex = adapter_index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The "Write Settings" permission is granted on a separate system
                                // screen; the result is checked in onActivityResult().
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen for this app
                                // directly rather than the full list.
                                writeSettingsIntent.setData(
                                        Uri.parse("package:com.dj.soda.populer"));
                                startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }

                });
    }

    /**
     * Before Android 6.0 (API 23) changing system settings needs no runtime grant, so true is
     * returned; from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                // Runtime permission
                Settings.System.canWrite(this) :
                // No runtime permission needed
                true;
    }

    /**
     * Called with the metadata result. The dialog swap is posted to handler rather than done
     * inline, so it always runs on the handler's thread. Clearing pendingTask and pendingItem
     * first means a later onSaveInstanceState no longer records a lookup in progress.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(audioItem.url);
                }
            });
        }
    }

    /**
     * Fills the track-info fields from the item and, when present, from the stream metadata.
     * Example: item title "Radio" with song title "Tune" gives "Radio", two line separators, then
     * "Tune". Artist, album and year are always set empty, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastStatus metadata) {
        // The != test compares references, so only the very object returned by
        // ShoutcastStatus.empty() counts as no metadata.
        if (metadata != null && metadata != ShoutcastStatus.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A status of 0 reads as offline and any other value as online; the current and unique
            // listener line, the peak, maximum and bitrate lines follow, each on its own line.
            trackInfoShoutcast = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSep +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                    lineSep +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lineSep +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    lineSep +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // No metadata was retrieved.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = audioItem.description;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL is never treated as new.
     */
    private boolean isNewStatus(@Nullable String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Creates each managed dialog; onPrepareDialog fills it every time it is shown. removeDialog
     * discards the created instance, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Build the layout
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                result = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Add the "Getting track info" dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner also cancels the running lookup and clears the pending
                // fields, so no result opens the info dialog afterwards.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;
            default:
                result = super.onCreateDialog(dialogId);
                break;
        }
        return result;
    }

    /**
     * For the spinner dialog this is where the lookup starts: live streams get HTML status
     * metadata unless their URL matches lastBadHtml, assets are read with an AssetMetadataTask,
     * and other items with a RemoteTrackInfoTask. For the info dialog it copies the fields into
     * the views and hides every section whose text is null or empty.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        TextView textView;
        View headerView;
        View lineView;
        ScrollView scrollView;

        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingItem;
                // With no item to look up, Audio550106_InfoErrorTask is posted instead of starting
                // a task.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Audio550106_InfoErrorTask(Audio550106.this));
                    }
                    break;
                }

                if (audioItem.type.isLiveStream()) {
                    if (isNewStatus(audioItem.url)) {
                        pendingItem = audioItem;
                        Audio550106_StatusListener listener = new Audio550106_StatusListener(Audio550106.this, audioItem);
                        HtmlMetadataTask onlineInfoTask =
                                new HtmlMetadataTask(listener);
                        pendingTask = onlineInfoTask;
                        onlineInfoTask.execute(audioItem.url);
                        break;
                    }
                    // A URL equal to lastBadHtml skips the fetch and shows the dialog with empty
                    // metadata.
                    showTrackInfo(audioItem, ShoutcastStatus.empty());
                } else {
                    pendingItem = audioItem;
                    Audio550106_TrackInfoCallback callback = new Audio550106_TrackInfoCallback(Audio550106.this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask localInfoTask =
                                new AssetMetadataTask(callback);
                        pendingTask = localInfoTask;
                        try {
                            String path = audioItem.url;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "music" and url "a.mp3" give "music/a.mp3".
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                path = playlistFolder + "/" + path;
                            }
                            // openFd throws IOException for an asset that does not exist and also
                            // for one stored compressed in the package; the catch clears the
                            // lookup and posts Audio550106_ItemInfoTask for the item.
                            localInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio550106_ItemInfoTask(Audio550106.this, audioItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.url);
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Skipped once the dialog has been dismissed, and when the view has not been
                // inflated.
                if (!showingTrackInfo)
                    break;

                if (trackInfoView == null)
                    break;

                boolean shouldShow;

                // A null or empty title shows the track_has_no_title string instead.
                if (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle);
                    }
                } else {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Hide headers/items that have no content
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    shouldShow = true;

                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    shouldShow = false;

                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                }
                // shouldShow carries the decision made for the heading and divider over to the
                // text view of the same section; the album, year, stream status and description
                // sections repeat this pattern.
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (textView != null) {
                    if (shouldShow) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    shouldShow = true;
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    shouldShow = false;
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (textView != null) {
                    if (shouldShow) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    shouldShow = true;
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    shouldShow = false;
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (textView != null) {
                    if (shouldShow) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    shouldShow = true;
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    shouldShow = false;
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (textView != null) {
                    if (shouldShow) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    shouldShow = true;
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    shouldShow = false;
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (textView != null) {
                    if (shouldShow) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll-y value after the text-view has been laid out
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollView0 = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // trackInfoScrollY is read when the Runnable runs, after the
                                    // text view has been laid out, not when it is posted.
                                    scrollView0.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Returning from the write-settings screen: when the grant is now held, the pending sound
     * request continues with the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Check if the app can change settings now
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    ensureStoragePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, a non-live item and telephony
     * for ringtones, showing a toast for the first check that fails. It then passes the item, the
     * playlist folder and the ringtone type to SetRingtoneService, which answers with a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtoneOrSound(final int audioIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An index that isValidIndex rejects yields null and the could-not-get-item toast.
        final AudioItem audioItem = playlist.isValidIndex(audioIndex) ?
                playlist.getItem(audioIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream can't be used as a ringtone
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Devices without telephony can't have a ringtone
        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The AudioItem travels as an intent extra, and the folder lets the service locate asset
        // tracks relative to the playlist.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dj.soda.populer.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.dj.soda.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dj.soda.populer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Example: title "Song", artist "Band" and album "Live" give "Song (Band, Live)". A remote
     * item adds a space and its URL. With no title, the URL alone is used. A non-empty result is
     * wrapped in the listening_to string; with neither title nor URL it stays empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: no artist, album "Live" and year "1999" give "Song (Live, 1999)".
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a web item always gets the title, one
                // space and the URL.
                text = audioItem.isWebUri() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Dispatches the control bar buttons by view id. Play always hands the activity's playlist to
     * the player and plays its current index, while previous and next drive the player only when
     * it is on this playlist and otherwise just move the playlist's index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Replace the service's current playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            int playlistPosition = 0;
            if (playlist != null) {
                // The playlist's current index is sent as TRACK_INDEX unchanged; 0 is used only
                // when there is no playlist.
                playlistPosition = playlist.getCurrentIndex();
            }
            intent.putExtra("com.dj.soda.populer.extra.TRACK_INDEX",
                    playlistPosition);
            intent.putExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventPrefix();
            getActivityTitleForAnalytics();
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            if (hasActivePlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
                return;
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (hasActivePlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
                return;
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between the two shuffle modes, reading the current one the
            // same way the options menu does.
            if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            // Each tap moves the repeat mode one step through OFF, ONE_TRACK and ALL_TRACKS and
            // back to OFF, with a toast naming the new mode.
            switch (repeatMode) {
                case OFF:
                    // No repeat -> Repeat current song
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Repeat current song -> Repeat all songs
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Repeat all songs -> No repeat
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu starts the spinner once the menu is
     * built.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, even when no item was expanded.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. Without a service playing this playlist it shows
     * the idle state: a disabled bar, 0:00 times, the no_track title and redrawn rows. Otherwise
     * it sets the bar's range to the track duration, refreshes title, times and buttons, restarts
     * progressUpdater while playing and installs a seek listener.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !hasActivePlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Update the track state in the playlist
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title view was dropped
                    // or the current status is null or no_track, so an error message shown earlier
                    // is kept while the view exists.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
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
                    if (audioService.isPlaying()) {
                        // The first progress tick is queued one second ahead on the seek bar;
                        // progressUpdater then reposts itself while playing.
                        seekBar.postDelayed(progressUpdater, TIME_UPDATE_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the player uses this
                        // playlist, but the time label follows the drag whenever a service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (hasActivePlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Requests an asynchronous load of the stored playlist file with the given maximum age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED for PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.dj.soda.populer.Audio550106.PlaylistManager.action.LOAD",
                null, this, Audio550106_PlaylistManager.class);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", "Audio550106_playlist.json");
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylistState() {
        // Saves any modifications made to the playlist
        Intent intent = new Intent(
                "com.dj.soda.populer.Audio550106.PlaylistManager.action.SAVE",
                null, this, Audio550106_PlaylistManager.class);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", "Audio550106_playlist.json");
        // The playlist goes to the manager through its static current playlist rather than the
        // intent, so it is set before the service is started.
        Audio550106_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Nullable
    private ImageButton playButton;
    @Nullable
    private ImageButton pauseButton;

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * player is on this playlist. Example: playing another playlist shows the play button.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isActivePlaylist = isPlaying && hasActivePlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActivePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActivePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to primaryColor and keeps the current drawable; SEQUENTIAL and
     * any other mode reset the shuffle icon and apply the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffle_mode) {
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default: {
                    Drawable icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(icon);
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in secondaryColor, ONE_TRACK switches to the
     * repeat-one icon, and ALL_TRACKS uses the plain icon in primaryColor; returns early when the
     * indicator is absent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null)
            return;
        switch (repeat_mode) {
            case OFF:
                Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                imageView.setImageDrawable(icon);
                // The secondary color shows that repeat is off
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            // The repeat modes that are on use the primary color
            case ONE_TRACK:
                Drawable iconOne = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                imageView.setImageDrawable(iconOne);
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                Drawable iconAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                imageView.setImageDrawable(iconAll);
                imageView.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                Drawable iconDefault = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                imageView.setImageDrawable(iconDefault);
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    @Nullable
    private Toast toast;

    /**
     * One Toast object is created on first use and reused, with its text replaced on each call;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Nullable
    private TextView totalTimeView;

    /**
     * Looks the view up on first use and keeps it for later calls.
     */
    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    @Nullable
    private TextView currentTimeView;

    private void setCurrentTime(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    @Nullable
    private SeekBar seekBar;
    @Nullable
    private TextView trackTitleView;

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track checks
     * always see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Restoring VISIBLE is needed because the blinker may have stopped on a tick that hid the
     * time.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null or empty name or without a cache service; otherwise it checks on the file
     * system whether the service's path for that name exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the rows' cache states in line with the cache (CacheSyncTask)
    private void startCacheSync() {
        // owner is set before execute so doInBackground can read the activity's playlist and
        // services. This runs from bindPlaylistAdapter and after the cache service connects.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Used on Stopped broadcasts; it also looks up the seek bar again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Gives the service's playing position to the given playlist and makes the service use it
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's old playlist, the
                // service's position is carried over: its current index if that still points at
                // the playing item, else the playing item's position in the new list found by item
                // and then by URI. A service whose playlist is not the same playlist as the new
                // one returns early and is handed nothing.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            index = newPlaylist.indexOf(serviceAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceAudioItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new playlist, such as -1 when the playing
                    // item is not found, is not applied, and the new playlist keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // it matched and no index was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dj.soda.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dj.soda.populer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the control bar and the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the player is on this activity's playlist.
            if (!hasActivePlaylist()) {
                return;
            }
            if ("com.dj.soda.populer.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dj.soda.populer.extra.STATE");
                intent.getIntExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or isn't a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button at once and resets the
                    // position to 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing rebuilds the whole bar so the duration, title and
                        // progressUpdater are refreshed for the new track.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each one shows its current play state.
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dj.soda.populer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dj.soda.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.dj.soda.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dj.soda.populer.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // While stopped, a now-playing update blanks the title instead of showing its
                    // text, unless the title is null or no_track; a missing or empty text always
                    // shows no_track.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // A TRACK_CHANGED broadcast passes the first test but fails the second, so it changes
            // nothing; an ERROR broadcast puts its message in the title, where updatePlaybackUi
            // leaves it while the title view exists.
            if (!"com.dj.soda.populer.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dj.soda.populer.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dj.soda.populer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings cache entries in line with the files and the
     * player: pinned entries lose their flag when caching is off or the file is gone, DOWNLOADED
     * entries become pinned or go back to NONE, and PLAYING or STREAMING entries for rows that are
     * not current become STOPPED. With a player connected the current track is then marked
     * STREAMING, PLAYING or PAUSED. doInBackground returns true when it changed an entry, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio550106 owner;

        @Override
        protected final void onPostExecute(Boolean dirty) {
            // Android does not call onPostExecute for a task that was cancelled, so the
            // isCancelled check is an extra guard; the owner's list may have lost its adapter in
            // the meantime, which the null check covers.
            if (!isCancelled() && dirty && owner.recyclerView != null) {
                RecyclerView.Adapter audioAdapter = owner.recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Update the cache status of each track
            Playlist ownerPlaylist = owner.playlist;
            boolean result = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // isCurrentPlaylist also gates every use of isCurrent below, so no row is
                    // treated as current when the player is on another playlist.
                    AudioItem currentTrack = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    result = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String filename = audioItem.url;
                        boolean isCurrent = audioItem.isSameAs(currentTrack);
                        if (owner.audioCacheService.hasEntry(filename)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);
                            if (cacheItem.pinned) {
                                // Clear the flag if the saved file is gone
                                if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemFlag(filename, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(filename, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a queued entry is enqueued again only if the
                            // item is downloadable and not a live stream.
                            if (autoDownload &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.enqueueDownload(audioItem.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrent)) {
                                owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // Mark the current track with the player's state
                        if (isCurrentPlaylist &&
                                isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                // A current track that is neither playing nor paused keeps its
                                // cache state and does not mark the result as changed.
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without a player only the pinned and DOWNLOADED checks run; entries that are
                    // already consistent are skipped without setting the result.
                    int trackCount = owner.playlist.size();
                    result = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String filename = audioItem.url;
                        if (owner.audioCacheService.hasEntry(filename)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemFlag(filename, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(filename, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
