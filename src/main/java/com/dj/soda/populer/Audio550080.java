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
 * Serves as the click listener for the transport buttons and as both the row-click and
 * context-menu listener that PlaylistAdapter calls back, which is why refreshAdapter passes this
 * three times to the adapter constructor.
 */
public class Audio550080 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //  context menu groups
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * The three sound-setting values 1, 2 and 3 are reused as permission request codes in
     * requestSoundPermission, so onRequestPermissionsResult can tell from the code alone which
     * sound type the user was setting.
     */
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE_TEXT = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Every MENU_ value is added as a ContextMenu group id while the item id carries the row
     * position, so onContextItemSelected switches on getGroupId and reads the position from
     * getItemId; values must therefore stay distinct from each other.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Ids for the managed showDialog mechanism: preparing the LOADING dialog starts a metadata
     * task, and that task's result later opens DIALOG_TRACK_INFO through showTrackInfo.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and, if
     * permission was granted, continues to the storage-permission step with the pending sound
     * choice.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Sentinel passed to applyToolbarColors and onToolbarSwatchReady meaning no swatch is known,
     * so the color is taken from the toolbar theme instead.
     */
    private static final int DEFAULT_SWATCH = -1;
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used as the maximum age for a
     * saved playlist file passed to loadPlaylist.
     */
    private static final long LONG_DAY_IN_MILLIS = 86400000L;
    /**
     * The progress updater reposts itself with this delay, so the seek bar and elapsed time
     * advance once per second while playing.
     */
    private static final long PROGRESS_UPDATE_DELAY = 1000L;

    /**
     * Keys stored in the shared "AudioActivity" preferences file returned by getPrefs; the mode is
     * saved as the enum constant's name and read back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * These three keys go to the activity's own getPreferences file, not to getPrefs, so
     * restoreScrollPosition must read the same file that savePlaylistState writes.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Cache file selected in AudioCacheService when the cache connection opens, before the
     * per-activity file is merged into it.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * -1 means the share source has not been looked up yet.
     */
    int shareSourceId = -1;
    private static boolean defaultFlag = true;
    /**
     * One shared checker for every instance, consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Every receiver is registered and unregistered through this single instance, created in
     * onCreate before onStart can use it.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550080_activity_title);
    }

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * one only when the field is null and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Most recent cache sync; syncCache cancels it before starting a new one and onStop cancels
     * it, so at most one task from this activity keeps running.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated when DIALOG_TRACK_INFO is first created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog sections; kept in fields and in the saved bundle so the
     * dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while track info is being fetched for this item; it is saved to the bundle so a
     * recreated activity knows a lookup was under way, and cleared once results arrive or the
     * lookup is cancelled.
     */
    AudioItem trackInfoItem;
    MetadataTask metadataTask;
    /**
     * isNewMetadata compares a live stream's URL with this value; when they are equal the HTML
     * metadata fetch is skipped and the dialog is shown with an empty status instead.
     */
    volatile String lastMetadataHtml;

    /**
     * True when the playlist comes from Audio550080_PlaylistManager rather than being built
     * directly; it decides whether onStop saves the playlist file and whether onRestart reloads or
     * expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter and the service connection start track 0 as soon as both playlist
     * and service are available, then clear it.
     */
    private boolean playlistPending;
    /**
     * Set when the framework asks for a non-configuration instance, meaning a configuration change
     * is under way, and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when the options menu was built with the refresh action; startRefreshAnimation
     * and stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it once the item is created.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh action; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;

    /**
     * The sound type and row chosen before a permission prompt, kept while dialogs, the system
     * settings screen and permission callbacks run; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi playlistLoadTask;

    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Mirror of the text last passed to setTrackTitle, kept even when the view is missing so it
     * can be saved and compared with the no_track string.
     */
    private String statusText;

    /**
     * A single Toast is reused so a new message replaces the one showing instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * ARGB white with alpha 0xdf, that is 223 of 255 or about 87 percent opaque, used until a
     * theme or swatch color replaces it.
     */
    private static final int primaryColorDefault = 0xdfffffff;
    private static final int secondaryColorDefault = 0xdfffffff;
    private int primaryColor = primaryColorDefault;
    private int secondaryColor = secondaryColorDefault;
    /**
     * Last non-default swatch, also used as the background of the player controls.
     */
    private int swatchColor;

    /**
     * Set from the service binder on connection and cleared in onDestroy; most methods check it
     * for null because actions can arrive before binding finishes.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from bindService until onServiceConnected, so onStart does not bind twice and onStop
     * can still unbind a connection that has not completed.
     */
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Feature switches read by the context and options menus and by onContextItemSelected; with
     * all true here, every entry is offered where its other conditions hold.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blinker tick so the elapsed-time view alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata callbacks touch views on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;  // -1 means unknown

    /**
     * Row index from the launching intent's AutoPlayTrack extra; -1 means none, and whichever of
     * refreshAdapter or the service connection sees it first plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the views and layout manager must exist before the playlist is built,
        // because refreshAdapter attaches the adapter to recyclerView and restores the scroll
        // position.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550080_activity_title);

        //  inflate player controls

        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id written in its own layout, so later lookups
        // such as the music_controls background in onToolbarSwatchReady use the layout's ids.
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            playerControlsStub.setInflatedId(ViewStub.NO_ID);
            View view = playerControlsStub.inflate();
            if (view == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        //  player controls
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

        //  recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when rows change, valid while row
        // changes never alter the list's own dimensions.
        recyclerView.setHasFixedSize(true);  //  performance optimization

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "not yet looked up"; once shareSourceId is set it is kept.
        if (shareSourceId == -1) {
            shareSourceId = AppHelper.getDefaultShareSource(this);
        }

        boolean showingCurrentTrack = false;
        // Only a recreated activity has a bundle; the keys read here must match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // showingCurrentTrack ends up true when the track-info dialog was open or a lookup was
            // in progress, and that later forces a fresh playlist load.
            showingCurrentTrack = showingTrackInfo;
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                showingCurrentTrack = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title on screen and, through setTrackTitle, the statusText field.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The extra is read only on a fresh start, so a rotation does not replay the autoplay
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No automatic play of track 0 is requested by default.
        playlistPending = false;

        // When the manager service is already loading or expanding, a second request is not sent;
        // its broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio550080_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550080_track_types, R.array.Audio550080_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // A day's age limit is used normally, but 0 when a track-info dialog was open,
                // e.g. showingTrackInfo true gives loadPlaylist(0), the age limit passed on to the
                // manager.
                long maxAge = (!showingTrackInfo && !showingCurrentTrack) ? LONG_DAY_IN_MILLIS : 0;

                loadPlaylist(maxAge);
            } else {

                // A fixed playlist is assembled from four parallel resource arrays of files,
                // titles, descriptions and types, under the same id string expandPlaylist uses.
                Playlist.PlaylistBuilder building = new Playlist.PlaylistBuilder(this);
                building.id = "Audio550080/playlist_1";

                Playlist.PlaylistBuilder builder = building.addTracks(this,
                        R.array.Audio550080_track_files,
                        R.array.Audio550080_track_titles,
                        R.array.Audio550080_track_descriptions,
                        R.array.Audio550080_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from getShuffleMode and getRepeatMode, which read the saved
                // preferences before any playlist exists.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // The service is usually not bound yet at this point, so refreshAdapter only fills
                // the list and the autoplay decision waits for the service connection.
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability and the refresh action are
            // still worked out so the menu matches the playlist kind.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio550080_track_types, R.array.Audio550080_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh spinner again for an expansion that was already running.
            if (Audio550080_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        //  hardware volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The first tint uses the theme colors; onToolbarSwatchReady may later repaint with a
        // swatch.
        applyToolbarColors(DEFAULT_SWATCH);
    }

    /**
     * Resolves primaryColor from the swatch or from the toolbar theme, derives secondaryColor from
     * it, then tints the controls: transport buttons, title and times get the primary color, while
     * shuffle and repeat get the secondary color that marks them as off.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == DEFAULT_SWATCH) {
            int toolbarComponentTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            // A zero resource id means the theme defines no toolbar theme, so primaryColor keeps
            // its previous value, the 0xdfffffff default on the first call.
            if (toolbarComponentTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarComponentTheme));
            }
        } else {
            primaryColor = swatchColor;
        }

        // Secondary starts equal to primary and only differs when a toolbar theme is available to
        // compute it.
        secondaryColor = primaryColor;

        int toolbarComponentTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarComponentTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarComponentTheme), primaryColor);
        }

        //  apply to play-pause buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        //  apply to title and time indicators
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        //  next/prev buttons
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        //  shuffle is off, repeat is off
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }


        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int foregroundColor) {

        // The controls' background takes the swatch, while the tints take foregroundColor; a -1
        // swatch leaves the background untouched.
        if (swatch != DEFAULT_SWATCH) {
            swatchColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        //  this is overridden to apply to player controls and text views

        applyToolbarColors(foregroundColor);

    }

    private static final String EVENT_CATEGORY = "Audio";

    /**
     * Lower-cases the category and appends a suffix, so "Audio" yields "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read each start so a preference change made elsewhere applies when
        // the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped when bound or still binding; playTrack can also start a binding, and both paths
        // share serviceBinding to avoid binding twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent bindIntent = new Intent("com.dj.soda.populer.audio.action.START",
                    null, this, AudioService.class);
            // The same player-type extra value 0 is sent by the play button and by
            // download-and-play.
            bindIntent.putExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, playConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in every onStop, so the two calls
        // stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The audio receiver only acts on broadcasts while the service plays this activity's
        // playlist; see AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dj.soda.populer.broadcast.STATE_CHANGED");
            filter.addAction("com.dj.soda.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dj.soda.populer.broadcast.POSITION_CHANGED");
            filter.addAction("com.dj.soda.populer.broadcast.TRACK_CHANGED");
            filter.addAction("com.dj.soda.populer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dj.soda.populer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dj.soda.populer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the outcome of load, save and expand requests sent to
        // Audio550080_PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        //  force refresh
        refreshSeekBar();
    }

    @Override
    protected void onRestart() {
        // Runs only when returning from the stopped state, not on first creation.
        super.onRestart();

        if (playlistExpandable) {
            // The saved status decides the path: an expanded playlist is expanded again from its
            // sources, while a saved one is reloaded from the file if it is less than a day old.
            AdManager.refresh();

            //  reload or expand the playlist depending on its saved status
            PlaylistStatus status = Audio550080_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(LONG_DAY_IN_MILLIS);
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

        // Stores the scroll position and playback index before the activity can be stopped or
        // destroyed.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Teardown mirrors onStart: save, cancel sync, unbind both services, then unregister the
        // three receivers.
        super.onStop();

        // Skipped while the manager is already saving or expanding, since an expansion requested
        // by expandPlaylist saves its own result.
        if (playlistExpandable && !Audio550080_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelled here so the task does not keep reading the services after they are unbound.
        if (syncTask != null) {
            syncTask.cancel(true);

            syncTask = null;
        }

        // Unbinding also covers a binding still in progress, after which both flags are cleared so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and refreshSeekBar look them up again
        // after the next start.
        trackTitleView = null;
        seekBar= null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stops any metadata lookup so its callback cannot try to open a dialog on a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called by the framework just before destruction for a configuration change, so the flag
        // marks that case until onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Only present while a lookup is pending; onCreate uses its presence to treat the
        // track-info dialog as active.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastMetadataHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // bundle omits it and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Installs an empty shell playlist as the manager's current one, carrying id, modes and owner,
     * then starts the manager with the resource ids of the track arrays; the manager builds the
     * tracks, saves them to the JSON file and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dj.soda.populer.Audio550080.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio550080_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio550080/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio550080_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550080_track_files);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550080_track_titles);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550080_track_descriptions);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550080_track_types);
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", "Audio550080_playlist.json");

        // The expanded playlist is written to the file straight away, which is why onStop skips
        // its own save while expansion runs.
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the scroll
     * position and starts a cache sync; once playlist and service both exist, it plays either the
     * autoplay track or, if requested, track 0.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio550080));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        syncCache();

        if (playlist == null || audioService == null) {
            return;
        }

        // e.g. AutoPlayTrack 3 with the service stopped plays row 3; with the service paused on
        // another playlist it also plays row 3; paused on this same playlist leaves it paused;
        // autoPlayTrack is reset to -1 in every case.
        if (autoPlayTrack >= 0) {

            boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // The && binds first, so this reads as stopped, or paused while on a different
            // playlist.
            if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;

        } else {
            if (!playlistPending) {
                return;
            }

            boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist) {
                playTrack(0);
            }
        }

        playlistPending = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index, hands the whole playlist to the service with retries and
     * auto-resume reset, then starts the service's play action with the row index; if the service
     * is not bound it is bound with the same intent, otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(position);
        }

        // When the adapter has no item at this row nothing is sent to the service, though the
        // playlist's current index has already been moved.
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            final Intent play = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            play.putExtra("com.dj.soda.populer.extra.TRACK_INDEX", position);

            startService(play);

            // Clearing the cached view makes refreshSeekBar treat the title as stale and fetch the
            // new now-playing text.
            trackTitleView = null;

            // Binding with the play intent lets onServiceConnected pick up the new playlist and
            // refresh the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, playConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Preferences shared by every activity that opens this file name, holding the repeat and
        // shuffle modes.
        return getSharedPreferences("com.dj.soda.populer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then persists it with
     * commit, which writes synchronously; a toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local playlist when turning shuffle on, then updates the service's playlist
     * too, shuffling it only if isSameList says it differs from the local one just shuffled; the
     * icon and saved preference follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !servicePlaylist.isSameList(playlist) : true)) {
                servicePlaylist.shuffle();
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * loadRepeatMode returns null only when no preferences object is available, because its
     * default is OFF; only then does the chain fall back to the playlist, the service and finally
     * OFF.
     */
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

    /**
     * Same order as getRepeatMode: saved preference, then local playlist, then service, then
     * SEQUENTIAL.
     */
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


    private Playlist.RepeatMode loadRepeatMode() {

        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            // The stored string must be a RepeatMode constant name, as valueOf accepts nothing
            // else; OFF is used when nothing was saved.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // Reads the activity's private preferences, the file savePlaylistState writes, and scrolls
        // to the saved first row, 0 when none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int index;

        if (prefs != null) {
            index = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null)  layoutManager.scrollToPosition(index);
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Only the first fully visible row is stored, so a partly scrolled top row is not
            // restored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, so it is stored as 0 and the list reopens at the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // Playback state is saved by enum name and the index as returned by
                        // getCurrentIndex.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add share action to menu
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh action only for expandable playlists
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the current modes: SEQUENTIAL checks shuffle off,
        // anything else checks shuffle on.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();

            if (submenu != null) {  //  just in case
                MenuItem subitem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        //  find repeat mode menu item
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();

            if (submenu != null) {  //  just in case
                int resId;

                // Repeat modes map to their radio entries, with OFF and any unknown value both
                // checking repeat off.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subitem = submenu.findItem(resId);

                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Cases that leave handled false, such as the two shuffle entries, also pass the item on
        // to super.
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.refresh: {
                // The scroll position is saved first because the expanded playlist replaces the
                // adapter data when it arrives.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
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

            case R.id.repeat_mode_off: {
                // Repeat entries are ignored without a playlist, and the item then also goes to
                // super.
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

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String shareMessage = "";

                // With a loaded track the text is "listening to" plus the now-playing text unless
                // it is empty or equals the no_track string, followed by the item's URL for web
                // items; without a loaded track the playlist's current row is described instead.
                if (audioService != null && audioService.isTrackLoaded()) {

                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {

                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += audioItem.url;
                    }

                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareMessage = describeItem(playlist.getCurrentItem());
                    }
                }

                // An empty message falls back to the app's share name, so some text is always
                // shared.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppHelper.getShareName(this, shareSourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both service and playlist exist and the service's playlist is the same
     * playlist as this one; many controls act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {

        // Nothing is added for an invalid row, so no menu appears.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;    //  don't create one if there's no selected item
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            // The row position is passed as the item id of every entry, which
            // onContextItemSelected reads back.
            menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices that report a phone type.
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(MENU_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(MENU_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (contextShareEnabled) {
            menu.add(MENU_SHARE_TEXT, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        // The download entries of a downloadable file, by the state of its cached copy.
        CacheItem cacheItem = audioItem != null && audioCacheService != null ? audioCacheService.getCacheItem(audioItem.url) : CacheItem.emptyItem();
        // Only downloadable items that are not live streams get download entries, and each state
        // gets a different choice: cancel, delete, or download.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.pinned) {
                menu.add(MENU_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }

        // The playback entries: the current track of a playing or paused player, or play.
        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
            // The current row of a playing or paused player gets resume or pause by isPaused, plus
            // stop and play from start; any other row, or a stopped player, gets play.
            menu.add(audioService.isPaused() ? MENU_RESUME : MENU_PAUSE, position, Menu.NONE,
                    audioService.isPaused() ? R.string.audio_context_menu_resume : R.string.audio_context_menu_pause);
            menu.add(MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(MENU_RESET_POSITION, position, Menu.NONE, R.string.audio_context_menu_play_from_start);
        } else {
            menu.add(MENU_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent shareIntent;

        // The item id is the row position set in onCreateContextMenu; -1 marks an entry not made
        // there.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    // Setting a sound first needs write-settings access; when it is missing the
                    // system settings screen is opened and the flow continues from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestSoundPermission(MENU_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_RINGTONE, position);
                    }
                }
                break;
            }

            case MENU_SET_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(MENU_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }

            case MENU_SET_ALARM_SOUND: {

                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(MENU_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_ALARM_SOUND, position);
                    }
                }

                break;
            }

            case MENU_SHARE_TEXT: {

                // The message comes from describeItem, with the share-name fallback for empty
                // text.
                if (contextShareEnabled) {
                    shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String shareMessage = describeItem(audioItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppHelper.getShareName(this, shareSourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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

            // Downloads the file and plays it once the download finishes, by giving the cache
            // service a PendingIntent that starts AudioService's play action with the row,
            // playlist id, manager prefix, title and a nested intent to reload the playlist file.
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        //  create play intent
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String url = audioItem.url;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.dj.soda.populer.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.dj.soda.populer.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio550080_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dj.soda.populer.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio550080_PlaylistManager.createLoadIntent(this, "Audio550080_playlist.json");

                        //  needs to be pending intent and not started service
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);

                        playIntent.putExtra("com.dj.soda.populer.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // The play intent is wrapped as a service PendingIntent so the cache
                        // service can fire it later even if this activity is gone.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // Without a bound cache service the download is requested by starting
                            // the service with a DOWNLOAD intent that carries the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dj.soda.populer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.dj.soda.populer.extra.FROM_URI", url);
                                downloadIntent.putExtra("com.dj.soda.populer.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dj.soda.populer.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            // Plain download: queued in the bound service, or requested by intent
                            // with autoplay off.
                            audioCacheService.enqueueDownload(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.dj.soda.populer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dj.soda.populer.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.dj.soda.populer.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            case MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }

                break;
            }

            case MENU_PLAY: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_RESUME: {
                // Resume goes through playTrack, which starts the play action for the row.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_PAUSE: {
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist()
                        && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    final Intent pause = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pause);
                }
                break;
            }

            case MENU_STOP: {

                if (audioService != null && playlist != null && isPlayingCurrentPlaylist()
                        && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    final Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            }

            case MENU_RESET_POSITION: {

                // For the current track the player seeks to 0 and the cached position is reset;
                // for any other row only the cached position is reset, which needs the cache
                // service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // Rows are redrawn so the reset position shows.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case MENU_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.dj.soda.populer.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dj.soda.populer.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Only the item is recorded here; preparing the loading dialog starts the lookup.
            case MENU_TRACK_INFO: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every matched group counts as handled, even when its action was skipped.
        return true;
    }


    /**
     * Records the pending choice, then either shows a rationale dialog, requests storage
     * permission with the sound type as request code, or, when already granted, sets the sound and
     * clears the pending values.
     */
    private void requestSoundPermission(int mode, int position) {

        pendingRequestCode = mode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            //  explain why the permission is needed before asking again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio550080.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending choice so a later settings
                                        // result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                //  the request code is the sound type being set
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);
            }
        } else {
            // Permission has already been granted
            switch (mode) {
                case MENU_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Uses the row stored in pendingTrackIndex because the permission callback carries only the
     * request code; pending values are cleared afterwards in every case, including codes handed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending choice and asks the user to open the system screen where this package
     * can be allowed to modify system settings.
     */
    private void requestWriteSettingsPermission(int mode, int position) {

        pendingRequestCode = mode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dj.soda.populer"));
                                // The result comes back to onActivityResult with this request
                                // code.
                                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Below API 23 write-settings access is granted at install time, so only newer versions need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears the task references, then on the UI thread closes the loading dialog, builds the
     * title and status texts from the item and the stream status, and opens the track-info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus result) {
        metadataTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);


                    // The != compares references, so only the instance returned by empty() counts
                    // as no status.
                    if (result != null && result != ShoutcastStatus.empty()) {

                        String lineSep = System.getProperty("line.separator");


                        if (result.getSongTitle().length() > 0) {
                            // e.g. item title T with song S gives T, an empty line, then S;
                            // without a song title only T is shown.
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online. Each figure goes on its own
                        // line, in the order status, current and unique listeners, peak, max,
                        // bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top; the saved offset only matters when the
                    // dialog is restored.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);


                    isNewMetadata(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastMetadataHtml; a null URL returns false.
     */
    private boolean isNewMetadata(String url) {
        return url != null && !url.equals(lastMetadataHtml);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_LOADING: {

                // Indeterminate because the metadata tasks report no progress; cancelling it with
                // back stops the running task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only when a task exists.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });

                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated with no parent because the AlertDialog provides the container; the view
                // is kept for onPrepareDialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();


                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    /**
     * For the info dialog, fills each section and hides its heading, divider and text when the
     * value is empty; for the loading dialog, starts the lookup that fits the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {

                // Nothing is filled when the dialog is not meant to be showing or its view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                View view;

                TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleLabel != null) {
                    // An empty title shows the no-title string rather than an empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleLabel.setText(trackInfoTitle);
                    } else {
                        titleLabel.setText(getString(R.string.track_has_no_title));
                    }
                }

                view  = trackInfoView.findViewById(R.id.artist_heading);
                View sep = trackInfoView.findViewById(R.id.artist_line);
                titleLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view  != null) view.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (titleLabel != null) {
                        titleLabel.setText(trackInfoArtist);

                        titleLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view  != null) view.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (titleLabel != null) titleLabel.setVisibility(View.GONE);
                }

                view  = trackInfoView.findViewById(R.id.album_heading);
                sep = trackInfoView.findViewById(R.id.album_line);
                titleLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view  != null) view.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (titleLabel != null) {
                        titleLabel.setText(trackInfoAlbum);

                        titleLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view  != null) view.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (titleLabel != null) titleLabel.setVisibility(View.GONE);
                }

                view  = trackInfoView.findViewById(R.id.year_heading);
                sep = trackInfoView.findViewById(R.id.year_line);
                titleLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view  != null) view.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (titleLabel != null) {
                        titleLabel.setText(trackInfoYear);

                        titleLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view  != null) view.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (titleLabel != null) titleLabel.setVisibility(View.GONE);
                }

                view  = trackInfoView.findViewById(R.id.shoutcast_heading);
                sep = trackInfoView.findViewById(R.id.shoutcast_line);
                titleLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view  != null) view.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (titleLabel != null) {
                        titleLabel.setText(trackInfoShoutcast);

                        titleLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view  != null) view.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (titleLabel != null) titleLabel.setVisibility(View.GONE);
                }

                view  = trackInfoView.findViewById(R.id.description_heading);
                sep = trackInfoView.findViewById(R.id.description_line);
                titleLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view  != null) view.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);

                    if (titleLabel != null) {
                        titleLabel.setText(trackInfoDescription);

                        titleLabel.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog's layout pass, when the
                        // content height allows scrolling to the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (view  != null) view.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (titleLabel != null) titleLabel.setVisibility(View.GONE);
                }

                break;
            }

            case DIALOG_TRACK_INFO_LOADING: {
                    // Live streams use the HTML status task unless isNewMetadata says the URL was
                    // already fetched; bundled assets are read through a file descriptor;
                    // everything else goes to the remote task with its URL.
                    final AudioItem item = trackInfoItem;

                    if (item != null) {

                        if (item.type.isLiveStream()) {

                            if (isNewMetadata(item.url)) {
                                trackInfoItem = item;

                                // The listener receives the status and passes it on for display,
                                // so no result handling is done here.
                                metadataTask = new HtmlMetadataTask(new Audio550080_StatusListener(this, item));

                                metadataTask.execute(item.url);
                            } else {
                                showTrackInfo(item, ShoutcastStatus.empty());
                            }
                        } else {
                            trackInfoItem = item;

                            TrackInfoCallback callback = new Audio550080_TrackInfoCallback(this, item);

                            if (item.isAsset()) {
                                metadataTask = new AssetMetadataTask(callback);

                                AssetFileDescriptor afd = null;

                                try {
                                    String path = item.url;
                                    // Asset paths are relative to the playlist's folder when it
                                    // has one, e.g. folder "audio" and URL "a.mp3" open
                                    // "audio/a.mp3".
                                    String directory = playlist != null ? playlist.folder : null;
                                    if (directory != null && !"".equals(directory)) {
                                        path = directory + "/" + path;
                                    }

                                    afd = getAssets().openFd(path);

                                    metadataTask.execute(afd);
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();

                                    metadataTask = null;
                                    trackInfoItem = null;

                                    if (uiHandler != null) {

                                        uiHandler.post(new Audio550080_ItemInfoTask(this, item));
                                    }
                                }

                            } else {
                                metadataTask = new RemoteTrackInfoTask(callback);

                                metadataTask.execute(item.url);
                            }
                        }
                    } else {
                        // Without an item, a runnable that reports an error is posted.
                        if (uiHandler != null) {
                            uiHandler.post(new Audio550080_InfoErrorTask(this));
                        }
                    }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
                // Continues to the storage-permission step only if access was granted and both
                // pending values are still set; otherwise the choice is dropped.
                if (canWriteSettings()) {

                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        // Every result is also passed to super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE marks a device without
        // telephony.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order external storage, a valid row, not a live stream, and for ringtones a phone
     * device, then starts SetRingtoneService with the item, the playlist folder and the sound
     * type; each failed check shows its own toast.
     */
    private void setAsSound(int position, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.dj.soda.populer.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dj.soda.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dj.soda.populer.SetRingtoneService.RINGTONE_TYPE", type);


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
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getSoundTypeLabel(int type) {

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        // True only when external storage is mounted for reading and writing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                // The play button hands the whole local playlist to the service each time and
                // plays its current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                final Intent play = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                play.putExtra("com.dj.soda.populer.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);

                startService(play);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                final Intent pause = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pause);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                final Intent stop = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stop);
            }

        } else if (id == R.id.prev) {

            // Previous and next go to the service when it plays this playlist; otherwise only the
            // local current index moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                final Intent prev = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prev);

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

            if (isPlayingCurrentPlaylist()) {
                final Intent next = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(next);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu item exists, otherwise leaves a pending
     * flag that onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing the flag also drops a start that was still waiting for the menu.
        startProgressPending = false;
    }

    /**
     * On connection the service reference is taken from the binder, the controls are refreshed,
     * and the playlists are reconciled: an empty service gets this playlist, while a service on
     * the same playlist lends its own object to this activity; then any autoplay or pending play
     * starts and the icons are updated.
     */
    private ServiceConnection playConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // The reference may yield null, which the checks below allow for.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshSeekBar();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // A service with no playlist gets this one with retries and auto-resume reset.
                    audioService.setPlaylist(playlist);  //  recently created service - copy playlist
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {

                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // Adopting the service's object means later index and shuffle changes here
                        // act on the list the service is actually playing.
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay takes precedence over a pending play of track 0, and both flags are
                // cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    playlistPending = false;
                } else if (playlistPending) {
                    playTrack(0);

                    playlistPending = false;
                }

            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Selects the shared cache file, merges this activity's own cache file into it, then syncs
        // so the rows show the merged states.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeCache("Audio550080_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };


    /**
     * Each tick toggles the elapsed-time view; it is started when playback pauses on this playlist
     * and stopped by resetBlink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });



    /**
     * Reposts itself through the seek bar only while the service is playing, so the loop ends by
     * itself on pause or stop; a position of -1 shows 0:00 and ProgressBar clamps the negative
     * progress to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
                    }
                }
            }
        }
    };

    //  whether the downloaded copy of a cached file is still on disk
    private boolean hasDownloadedFile(String fileName) {
        // Requires a bound cache service and a non-empty file name, then checks the path the
        // service maps that name to.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Looks up the seek bar only if it is not cached, then zeroes the bar and the elapsed time.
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

    /**
     * Runs a fresh CacheSyncTask, cancelling one still running.
     */
    private void syncCache() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        // The task reads playlist and services through this reference on its background thread.
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * On a background thread, walks the playlist and reconciles each cached row's pinned flag and
     * state with the cache settings and, when the service is bound, with what the service is
     * playing; returns whether anything changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio550080 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                // Cache settings are read once per run, so a change made mid-run applies on the
                // next sync.
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another playlist, so no row
                    // counts as the playing one.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // isCancelled is checked before each row, so cancel from syncCache or onStop
                    // stops the loop between rows.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean isPlayingTrack = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isCached(fromUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // Pinned rows lose the pin when caching is disabled as well as
                                // when the file is gone.
                                if (cacheItem.pinned) {
                                    //  downloaded file is gone, so clear the flag
                                    if (!(keepDownloaded && activity.hasDownloadedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloaded && activity.hasDownloadedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state comes from the snapshot read before the updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, rows left QUEUED are queued again if
                                // downloadable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                        activity.audioCacheService.enqueueDownload(audioItem.url);

                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isPlayingTrack)) {
                                    //  stopped playing either because a different item in the playlist is playing, or because a different playlist is being loaded
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (isPlayingCurrentPlaylist && isPlayingTrack) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded reconciliation runs.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;

                            if (activity.audioCacheService.isCached(fromUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (!(keepDownloaded && activity.hasDownloadedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloaded && activity.hasDownloadedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }



    /**
     * Asks the manager to load the JSON playlist file with the given age limit; the manager
     * answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxStaleAge) {
        Intent intent = new Intent("com.dj.soda.populer.Audio550080.PlaylistManager.action.LOAD",
                null, this, Audio550080_PlaylistManager.class);

        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", "Audio550080_playlist.json");
        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStaleAge);

        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.dj.soda.populer.Audio550080.PlaylistManager.action.SAVE",
                null, this, Audio550080_PlaylistManager.class);

        intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", "Audio550080_playlist.json");

        // The manager reads the playlist from its static current slot, so it is set before the
        // save is started.
        Audio550080_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the controls from playback broadcasts, ignoring every broadcast unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dj.soda.populer.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dj.soda.populer.extra.STATE");
                intent.getIntExtra("com.dj.soda.populer.extra.PLAYER_TYPE", 0);


                // The state extra must be a PlaybackState constant name, as valueOf accepts
                // nothing else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Preparing shows the pause button, stops blinking and zeroes the progress for
                    // the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears the title unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        refreshSeekBar();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;

                    // Paused shows the play button and starts the elapsed-time blink.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Rows are redrawn so their state indicators follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dj.soda.populer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra is shown in the same units the seek bar and
                    // TimeFormat use.
                    final int position = intent.getIntExtra("com.dj.soda.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.dj.soda.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dj.soda.populer.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while stopped with a title already shown, the new
                // text is replaced by an empty one.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);

            } else if ("com.dj.soda.populer.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dj.soda.populer.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title area.
                final String error = intent.getStringExtra("com.dj.soda.populer.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }  //  end onReceive()
    }  //  end AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }  //  end AudioCacheServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dj.soda.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dj.soda.populer.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the manager's results: a loaded or expanded playlist replaces the current one with
     * the saved modes and is passed to the service, a missing file triggers expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: true when the service has no playlist
                // or plays the same one as before.
                boolean wasPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio550080_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The saved shuffle and repeat choices override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updatePlaylist keeps the service's current track; refreshAdapter then
                    // redraws rows and may start autoplay.
                    updatePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back to the file.
                    savePlaylistFile();

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, except no save here since the expansion already saved,
                // and the spinner is stopped afterwards.
                boolean wasPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio550080_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name; only an expansion
                    // error changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the track the service is on when a new version of the same playlist arrives, copies
     * the service's playback state onto it and hands it to the service; a different playlist
     * leaves the service untouched.
     */
    private void updatePlaylist(Playlist playlist) {

        if (audioService == null || playlist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {

            // Playlist.prepare() runs before matches() is called.
            Playlist.prepare();

            // matches compares against this.playlist, the field, while the parameter is the
            // playlist being installed.
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }

                //  keep the track the service is on
                int trackIndex = servicePlaylist.getCurrentIndex();

                // The service's index is kept when its item is still the service's current item;
                // otherwise the item is looked up in the new list, first as an item and then by
                // URL, e.g. index -1 with the current URL found at row 5 selects row 5.
                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();

                    if (serviceItem != null) {
                        trackIndex = playlist.indexOf(serviceItem);

                        if (trackIndex == -1) {
                            trackIndex = playlist.indexOfUri(serviceItem.url);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                // An index that is still -1 or out of range leaves the new playlist's current
                // index unchanged.
                if (playlist.isValidIndex(trackIndex)) {
                    playlist.setCurrentIndex(trackIndex);
                }
            }

            // The new playlist takes the service's state so saving and the rows show what is
            // really playing.
            playlist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }

    /**
     * Looks up the seek bar again each time; when the service plays this playlist it enables the
     * bar, sets its range, time texts and title and starts the progress loop, otherwise it resets
     * the controls to the no-track state.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    // The max is the duration so progress uses the same units as
                    // getCurrentPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed when the view lookup was reset or no real title is
                    // showing.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1 ) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh; only user drags seek, and only when
                // the service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, int progress,
                                                  final boolean fromUser) {

                        if (!fromUser || audioService == null) {
                            return;
                        }

                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormat.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button shows only while the service is playing this playlist.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setPlayPauseVisible(boolean playing) {
        // A playing service counts only when it plays this playlist; exactly one of the two
        // buttons is visible.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the button with the primary color; off restores the plain drawable with the
     * secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use different drawables tinted with the primary color; OFF uses the
     * repeat drawable with the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    button.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));

                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty messages are ignored; the toast is created lazily and reused.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time and title views are looked up lazily and cached; onStop clears the title view so it
     * is found again.
     */
    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored before the view check so the text is kept even when the view is
        // missing.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void resetBlink() {
        // Does nothing until the time view has been looked up; then it stops the blinker and
        // leaves the time visible.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the text inside the listening_to string: with a title the result is title T with
     * album A, artist R and year Y giving "T (A, R, Y)", only year giving "T (Y)", then a web URL
     * after a space; without a title the URL alone is used.
     */
    private String describeItem(AudioItem item) {
        String title = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                title = name;

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + album;

                        if (hasArtist) {
                            title += ", ";

                            title += artist;
                        }

                        if (hasYear) {
                            title += ", ";

                            title += year;
                        }
                    } else if (hasArtist) {

                        title += artist;

                        if (hasYear) {
                            title += ", ";

                            title += year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (item.isWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }
            } else {
                String path = item.url;
                if (path != null && path.length() > 0) {
                    title = item.url;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same category that getEventName lower-cases.
        return EVENT_CATEGORY;
    }

    @Override
    protected void onUserLeaveHint() {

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
}
