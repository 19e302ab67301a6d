/*
 * Robolectric tests drive the Audio550100 screen with real AudioService and AudioCacheService
 * instances and a local HTTP server that serves the feed, a stream's status page and file bodies.
 * Robolectric only records started services, so after each user action runServices drains the
 * recorded intents. It replays AudioService commands into the service controller, runs the
 * playlist manager as an IntentService whose resources point at the local server, and keeps every
 * other intent in otherServices. The server threads read the mutable fields, so a test changes
 * what the server answers by assigning them before it acts.
 */
package com.dj.soda.populer;

import static com.dj.soda.populer.ScreenTests.arraysReplacing;
import static com.dj.soda.populer.ScreenTests.awaitDialog;
import static com.dj.soda.populer.ScreenTests.bindServices;
import static com.dj.soda.populer.ScreenTests.clickMenuEntry;
import static com.dj.soda.populer.ScreenTests.dialogText;
import static com.dj.soda.populer.ScreenTests.errorStatuses;
import static com.dj.soda.populer.ScreenTests.idle;
import static com.dj.soda.populer.ScreenTests.localServer;
import static com.dj.soda.populer.ScreenTests.menuLabels;
import static com.dj.soda.populer.ScreenTests.openRowMenu;
import static com.dj.soda.populer.ScreenTests.serverUrl;
import static com.dj.soda.populer.ScreenTests.setCanWriteSettings;
import static com.dj.soda.populer.ScreenTests.sharedText;
import static com.dj.soda.populer.ScreenTests.waitFor;
import static com.dj.soda.populer.ScreenTests.waitOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Audio550100 as Robolectric starts it, bound to a real AudioService and AudioCacheService. Its list
 * has a feed entry, so the screen gets it through its playlist manager, which the tests run with the
 * arrays' addresses pointed at their own server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio550100Test {
    /**
     * %1$s is filled with the server's base URL, so both enclosures resolve to the local server;
     * %2$s lets a test append further items, which is how a refresh grows the list.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<item><title>Episode 1</title><description>First</description><enclosure url=\"%1$se1.wav\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"%1$se2.wav\"/></item>"
            + "%2$s</channel></rss>";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started services that runServices neither replays nor runs, such as SetRingtoneService and
     * FileDownloader intents; tests read the last one, and runDownloads takes the FileDownloader
     * ones out and runs them.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private AudioService service;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private ActivityController<Audio550100> controller;
    private Audio550100 activity;
    private HttpServer server;
    private String base;
    /**
     * Extra feed items, read on every request; null makes /feed.xml answer with status 500, which
     * the refresh test uses as a failing expansion.
     */
    private String moreEpisodes = "";
    /**
     * Volatile because the server thread reads it; null makes /7.html answer 404 with no body, as
     * a stream server without a status page would.
     */
    private volatile String statusPage = "<html><body>12,1,30,100,8,128,Song Title</body></html>";
    /**
     * Counts /7.html requests, so a test can show that a stream without a status page is not asked
     * for again.
     */
    private volatile int asked;
    /**
     * The /7.html handler waits on this before it answers: a count of 0 answers at once, and a
     * test sets 1 to keep a lookup pending while it looks at the progress dialog.
     */
    private CountDownLatch answer = new CountDownLatch(0);
    /**
     * Incremented for every replayed command, so each startCommand gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Every media source reports 5000 ms with no preparation delay, which is why a playing
        // track shows 0:05 and a seek bar maximum of 5000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        service = audio.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        bindServices(service, cache);
        server = localServer();
        server.createContext("/feed.xml", exchange -> {
            // The body is formatted per request, so a change to moreEpisodes takes effect on the
            // next refresh; base is set before the screen can ask for the feed.
            byte[] bytes = String.format(FEED, base, moreEpisodes).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(moreEpisodes == null ? 500 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // Counts the request first, then blocks on the latch, so asked grows even while an answer
        // is held back.
        server.createContext("/7.html", exchange -> {
            asked++;
            waitOpen(answer);
            byte[] bytes = statusPage == null ? new byte[0] : statusPage.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which is the 404 case;
            // otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(statusPage == null ? 404 : 200, statusPage == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // Every other path, such as e1.wav, song.wav or the stream, gets 4000 zero bytes; the
        // download test checks that the cached file is exactly that long.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4000);
            exchange.getResponseBody().write(new byte[4000]);
            exchange.close();
        });
        server.start();
        // base must be known before start(), because the screen's first start expands the feed
        // against it.
        base = serverUrl(server);
        start();
    }

    @After
    public void tearDown() {
        // the local broadcast manager outlives the test: its receivers go with their components
        controller.pause().stop().destroy();
        // The services go after the activity that was bound to them.
        audio.destroy();
        cacheController.destroy();
        server.stop(0);
        // Clears the file-descriptor transform that the asset test installs, so later tests see
        // plain data sources.
        DataSource.reset();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void start() {
        // setup() takes the activity through create, start and resume; runServices then runs the
        // manager's first load and any player command that this started.
        controller = Robolectric.buildActivity(Audio550100.class).setup();
        activity = controller.get();
        runServices();
    }

    /** The screen's manager, its arrays' addresses (127.0.0.1:8765) pointed at the test's server. */
    private Audio550100_PlaylistManager manager() {
        final Resources local = arraysReplacing("http://127.0.0.1:8765/", base);
        // A fresh manager per call whose only change is getResources, so the manager reads the
        // arrays with their addresses rewritten to the test server.
        return new Audio550100_PlaylistManager() {
            @Override
            public Resources getResources() {
                return local;
            }
        };
    }

    /** Does what the system does with the services the screen started: runs the manager and AudioService. */
    private void runServices() {
        // Idling first lets work posted by the action run and start its services before the queue
        // is read.
        idle(50);
        // getNextStartedService removes each intent it returns, so the loop ends on an empty queue
        // and also picks up services started while an earlier one was handled.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(i).startCommand(0, ++startId);
            } else if (name.equals(Audio550100_PlaylistManager.class.getName())) {
                // handleIntent runs the manager synchronously on the test thread, so its status is
                // saved and its broadcasts are posted before the next idle delivers them.
                IntentServiceController.of(manager(), i).create().handleIntent();
            } else {
                otherServices.add(i);
            }
            idle(50);
        }
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Titles are read from the adapter rather than from row views, so rows that are off screen
        // count too.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((PlaylistAdapter) list().getAdapter()).getItem(i).title);
        }
        return titles;
    }

    private MenuItem optionsItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menu(int id) {
        // clickMenuItem returns whether the activity handled the item; this only idles, so a
        // service the item started is still queued afterwards.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        idle(50);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Every click is followed by runServices, so the command the screen sent reaches
        // AudioService before the test checks its state.
        activity.findViewById(id).performClick();
        runServices();
    }

    private void tapRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        runServices();
    }

    /** The row's context menu, opened by a long press. */
    private ListView rowMenu(int position) {
        // Scrolling first makes sure the row has a view holder to long-press.
        list().scrollToPosition(position);
        return openRowMenu(list(), position);
    }

    private List<String> rowMenuLabels(int position) {
        return menuLabels(rowMenu(position));
    }

    private void pick(int position, int label) {
        clickMenuEntry(rowMenu(position), activity, position, label);
        runServices();
    }

    @Test
    public void firstStartLoadsThenExpandsTheFeedThroughTheManagerAndRefreshExpandsAgain() {
        // Three rows come from the arrays, and the feed's two enclosures are appended by the
        // manager's expansion.
        assertEquals("[Track One, Web Song, Live Stream, Episode 1, Episode 2]", titles().toString());
        View row = list().findViewHolderForAdapterPosition(1).itemView;
        assertEquals("A file served over http", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // The enclosure URL was formatted from base, so row 4 plays e2.wav from the local server.
        assertEquals(base + "e2.wav", ((PlaylistAdapter) list().getAdapter()).getItem(4).url);
        assertEquals(PlaylistStatus.SAVED, Audio550100_PlaylistManager.readStatus(app));
        assertFalse(optionsItem(R.id.refresh).isActionViewExpanded());

        // Refresh: the spinner turns while the manager expands the feed again
        moreEpisodes = "<item><title>Episode 3</title><enclosure url=\"" + base + "e3.wav\"/></item>";
        // menu() only idles, so the manager intent is still queued here, and the spinner can be
        // seen turning before runServices runs the expansion.
        menu(R.id.refresh);
        assertTrue(optionsItem(R.id.refresh).isActionViewExpanded());
        runServices();
        assertFalse(optionsItem(R.id.refresh).isActionViewExpanded());
        // 6 is the three array rows plus Episodes 1 to 3.
        assertEquals(6, list().getAdapter().getItemCount());

        // a feed that fails to expand stops the spinner and keeps the list
        moreEpisodes = null;
        menu(R.id.refresh);
        runServices();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio550100_PlaylistManager.readStatus(app));
        assertFalse(optionsItem(R.id.refresh).isActionViewExpanded());
        assertEquals(6, list().getAdapter().getItemCount());

        // a restart within a day takes the saved list as it is
        controller.pause().stop().destroy();
        // If the restart expanded the feed again, the restored feed would give 5 rows; 6 shows
        // that the saved list was used.
        moreEpisodes = "";
        start();
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void rowTapPlaysAndTheControlsFollowTheServiceThroughPauseNextPreviousAndStop() {
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals("Track One", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // paused, the elapsed time blinks; playing again, it stays
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // After 500 ms of idling while paused, the elapsed-time view has changed its visibility.
        idle(500);
        assertTrue(shown != time.getVisibility());

        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Web Song", text(R.id.track_title));
        idle(1000);
        // Once the next track is playing, the elapsed time stays visible after a full second.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.prev);
        assertEquals("Track One", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // The stop item only idles in menu(), so runServices has to replay the stop command before
        // the service can be stopped.
        menu(R.id.stop);
        runServices();
        assertTrue(service.isStopped());
        // After a stop the title is empty, not the no_track text shown before anything was played.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    private boolean checked(int id) {
        return optionsItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatChangeTheModeTellTheUserAndAreRememberedAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        controller.pause().stop().destroy();
        // Dropping the service's playlist makes the restarted screen hand over a new one, so the
        // modes checked below must come from what the screen saved.
        service.setPlaylist(null);
        start();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off); // handled, though it answers false
        // Redraws the menu so that the checked state reflects the mode that was just set.
        activity.invalidateOptionsMenu();
        idle(50);
        assertTrue(checked(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsThePlayingTrackOrTheAppNameFromTheOptionsMenuAndAnyTrackFromItsRowMenu() {
        menu(R.id.share);
        // With nothing playing, the shared text names the app.
        assertEquals("Listening to Populer", sharedText(activity));
        tapRow(1);
        menu(R.id.share);
        // The playing http track adds its URL after the title.
        assertEquals("Listening to Web Song " + base + "song.wav", sharedText(activity));
        pick(0, R.string.audio_context_menu_share);
        // The row menu shares any row, even one that is not playing; the asset row gives its title
        // alone.
        assertEquals("Listening to Track One", sharedText(activity));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPageAndOneWithoutIsNotAskedAgain() throws Exception {
        // Holds the status page answer so the progress dialog can be seen before the info arrives.
        answer = new CountDownLatch(1);
        pick(2, R.string.audio_context_menu_track_info);
        Dialog pending = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.getting_track_info), shadowOf((ProgressDialog) pending).getMessage().toString());
        answer.countDown();
        // Releasing the latch lets the server answer; awaitDialog then waits up to 500 ms for the
        // pending dialog.
        awaitDialog(pending, 500);
        // Dialog 3 is the managed progress dialog, which is gone once the info is shown.
        assertNull(shadowOf(activity).getDialogById(3));
        // The expected text uses the platform line separator to join its lines.
        String nl = System.lineSeparator();
        assertEquals("Live Stream" + nl + nl + "Song Title", dialogText(R.id.title_text));
        // The status page fields appear as the dialog shows them: 12 listeners with 8 unique, a
        // peak of 30, a maximum of 100 and 128 kbps.
        assertEquals("Stream is online" + nl + "Listeners: 12 (8 unique)" + nl + "Peak listeners: 30" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
        assertEquals("The live radio stream", dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // a server without a status page: the title alone, and the page is not asked for again
        // (Robolectric prepares a managed dialog only when it creates it, so the fields are read)
        statusPage = null;
        pick(2, R.string.audio_context_menu_track_info);
        awaitDialog(ShadowDialog.getLatestDialog(), 500);
        assertEquals("Live Stream", activity.trackInfoTitle);
        assertEquals("", activity.trackInfoShoutcast);
        // The stream row's URL is base plus "stream", and it is recorded as the URL whose status
        // page failed.
        assertEquals(base + "stream", activity.lastBadHtml);
        // Clearing the title lets the next assertion show that a third lookup did complete.
        activity.trackInfoTitle = null;
        pick(2, R.string.audio_context_menu_track_info);
        awaitDialog(ShadowDialog.getLatestDialog(), 500);
        assertEquals("Live Stream", activity.trackInfoTitle);
        // Two requests were made, one for the first lookup and one for the 404; the third lookup
        // made none.
        assertEquals(2, asked);
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTags() throws Exception {
        // Every file-descriptor source maps to the key "asset track", so the metadata below
        // attaches to the bundled asset row.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        pick(0, R.string.audio_context_menu_track_info);
        awaitDialog(ShadowDialog.getLatestDialog(), 500);
        assertEquals("Track One", dialogText(R.id.title_text));
        assertEquals("The Artist", dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aRotationWhileAnAssetIsLookedUpAndTheSavedListReloadsShowsTheTrack() throws Exception {
        // An executor that never runs its task, so the asset lookup is still pending when the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        pick(0, R.string.audio_context_menu_track_info);
        // The recreated instance replaces activity, so later reads go to the new screen.
        activity = controller.recreate().get();
        activity.showDialog(3); // as Android shows the managed progress dialog again
        // Polls every 50 ms for up to 500 ms until the new screen shows the track info.
        assertTrue(waitFor(() -> activity.showingTrackInfo, 500, 50));
        assertEquals("Track One", dialogText(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        answer = new CountDownLatch(1);
        pick(2, R.string.audio_context_menu_track_info);
        // The task is captured before the cancel, because the screen clears trackInfoTask when the
        // lookup is cancelled.
        MetadataTask task = activity.trackInfoTask;
        Dialog pending = ShadowDialog.getLatestDialog();
        pending.cancel();
        idle(50);
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        answer.countDown();
        // Gives the server thread time to answer once it is released; the latest dialog is still
        // the cancelled progress dialog, so no info dialog appeared.
        Thread.sleep(300);
        idle(50);
        assertTrue(ShadowDialog.getLatestDialog() == pending);
    }

    @Test
    public void aProgressDialogRestoredWithNoLookupLeftSaysItCouldNotGetTheInfo() {
        // Android shows a managed dialog again after a rotation; here the lookup ended before it
        activity.showDialog(3);
        // With no lookup behind dialog 3, the screen gives the error toast and removes the dialog.
        idle(50);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    /**
     * Clicks a button of the latest dialog, which must be a support AlertDialog.
     */
    private void button(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(50);
    }

    @Test
    public void soundsFromTheRowMenuAskForWriteSettingsThenStorageAndStartTheRingtoneService() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        setCanWriteSettings(false);
        // Without the write-settings right, the row menu first shows an explaining dialog, and its
        // positive button opens the system settings screen.
        pick(1, R.string.audio_context_menu_alarm_sound);
        button(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.dj.soda.populer", settings.getDataString());

        // back from the settings screen with the right granted: the storage permission is asked for
        setCanWriteSettings(true);
        // Returning from settings triggers the storage permission request with request code 3.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(3, new String[] {storage}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Storage has not been mounted yet, so even with the permission granted the alarm sound is
        // refused with the no-external-storage toast.
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(1, R.string.audio_context_menu_alarm_sound);
        // The most recent unhandled start is the ringtone service, which carries the row's item,
        // the "audio" folder and the sound type.
        Intent set = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(base + "song.wav", ((AudioItem) set.getParcelableExtra("com.dj.soda.populer.SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("audio", set.getStringExtra("com.dj.soda.populer.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.dj.soda.populer.SetRingtoneService.RINGTONE_TYPE", 0));
        pick(0, R.string.audio_context_menu_ringtone);
        // The asset row can also be set, here as a ringtone.
        assertEquals(RingtoneManager.TYPE_RINGTONE, otherServices.get(otherServices.size() - 1)
                .getIntExtra("com.dj.soda.populer.SetRingtoneService.RINGTONE_TYPE", 0));

        // a live stream cannot be a sound
        int started = otherServices.size();
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // No service was started for the stream.
        assertEquals(started, otherServices.size());
    }

    /** Runs the downloads the cache service started, as the system would. */
    private void runDownloads() {
        // Iterates over a copy, so the FileDownloader intents can be removed from otherServices
        // while the loop runs.
        for (Intent i : new ArrayList<>(otherServices)) {
            if (i.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                otherServices.remove(i);
                // Each download runs synchronously on the test thread; runServices then handles
                // whatever it started.
                IntentServiceController.of(new FileDownloader(), i).create().handleIntent();
            }
        }
        runServices();
    }

    @Test
    public void rowMenuDownloadsAFileCancelsOrDeletesItAndDownloadAndPlayPlaysIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String download = activity.getString(R.string.audio_context_menu_download);
        assertFalse(rowMenuLabels(2).contains(download)); // not for a live stream
        assertFalse(rowMenuLabels(0).contains(download)); // nor for an asset

        pick(1, R.string.audio_context_menu_download);
        // The download is only queued until runDownloads runs the downloader.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(base + "song.wav").state);
        pick(1, R.string.audio_context_menu_cancel_download);
        assertEquals(base + "song.wav", otherServices.get(otherServices.size() - 1).getStringExtra("com.dj.soda.populer.extra.FROM_URI"));
        // The cancel intent is taken out here, so runDownloads still runs the queued download, and
        // the file is fetched and pinned below.
        assertEquals("com.dj.soda.populer.FileDownloader.action.CANCEL", otherServices.remove(otherServices.size() - 1).getAction());
        runDownloads();
        assertTrue(cache.getCacheItem(base + "song.wav").pinned);
        File file = new File(cache.getFilePath(base + "song.wav"));
        // 4000 bytes is what the server's catch-all path returns.
        assertEquals(4000, file.length());

        pick(1, R.string.audio_context_menu_delete_download);
        // The deletion may finish off the test thread, so this polls for up to 300 ms.
        waitFor(() -> !file.exists(), 300, 50);
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(base + "song.wav").pinned);

        // while the player holds another screen's list, the episode plays from the cached file
        ActivityController<Audio550057> other = Robolectric.buildActivity(Audio550057.class).setup();
        other.get().findViewById(R.id.play).performClick();
        runServices();
        // The player now holds the other screen's list, so the episode has to be played from this
        // screen's row menu.
        assertEquals("Audio550057/playlist_0", service.getPlaylist().id);
        other.pause().stop().destroy();
        // Row 3 is Episode 1, whose enclosure is base plus "e1.wav".
        pick(3, R.string.audio_context_menu_download_and_play);
        runDownloads();
        assertTrue(cache.getCacheItem(base + "e1.wav").pinned);
        // Playing but not streaming shows the episode came from the downloaded file.
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals("Episode 1", service.getCurrentItem().title);
        assertEquals("Episode 1", text(R.id.track_title));
    }

    @Test
    public void rowMenuOfThePlayingTrackPausesResumesRewindsAndStopsIt() {
        pick(0, R.string.audio_context_menu_play);
        assertTrue(service.isPlaying());
        // Another row still offers a plain play while row 0 is playing.
        assertTrue(rowMenuLabels(1).contains(activity.getString(R.string.audio_context_menu_play)));
        pick(0, R.string.audio_context_menu_pause);
        assertTrue(service.isPaused());
        pick(0, R.string.audio_context_menu_resume);
        assertTrue(service.isPlaying());
        // Advances the clock by 3 s, so the position is at least 3000 of the track's 5000 ms.
        idle(3000);
        assertTrue(service.getCurrentPosition() >= 3000);
        // Playing from the start drops the position back below one second.
        pick(0, R.string.audio_context_menu_play_from_start);
        assertTrue(service.getCurrentPosition() < 1000);
        pick(0, R.string.audio_context_menu_stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadWhoseFileWentMissingIsOfferedAgainOnceTheScreenSyncsTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(1, R.string.audio_context_menu_download);
        runDownloads();
        // The file is deleted behind the cache's back, while its entry still says pinned.
        assertTrue(new File(cache.getFilePath(base + "song.wav")).delete());

        controller.pause().stop().destroy();
        start();
        // The restarted screen syncs the cache; this polls for up to 300 ms for the entry to lose
        // its pin.
        waitFor(() -> !cache.getCacheItem(base + "song.wav").pinned, 300, 50);
        assertTrue(rowMenuLabels(1).contains(activity.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void aCancelledExpansionIsReportedOnceAsCancelled() {
        // Collects the error statuses broadcast under the manager's action prefix.
        final List<String> errors = errorStatuses(Audio550100_PlaylistManager.getActionPrefix());
        menu(R.id.refresh);
        // The expansion intent is taken from the queue by hand, so runServices never runs it.
        Intent expand = shadowOf(app).getNextStartedService();
        Intent cancel = new Intent(Audio550100_PlaylistManager.getActionPrefix() + "action.CANCEL");
        IntentServiceController<Audio550100_PlaylistManager> manager = IntentServiceController.of(manager(), expand).create();
        // The cancel reaches the manager through onStartCommand before handleIntent starts the
        // expansion, so the expansion sees it at once.
        manager.get().onStartCommand(cancel, 0, 1);
        manager.handleIntent();
        idle(50);
        // Exactly one status arrives, the cancellation, and no further error follows it.
        assertEquals("[CANCELLED_EXPANDING]", errors.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio550100_PlaylistManager.readStatus(app));
    }
}
