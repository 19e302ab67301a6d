/*
 * Drives the Audio550090 screen under Robolectric against real AudioService and AudioCacheService
 * instances and a local HTTP server that the tests fill with pages and audio. setUp creates both
 * services and binds them, then starts the server, and only then sets up the activity. Tests click
 * views, menu items and row menus. runServices then hands every intent the screen started for
 * AudioService to that same service instance and files all other start intents in otherServices.
 * Ringtone and download tests read their results from otherServices. The startId counter, the
 * otherServices list and the server contexts live for a single test, because JUnit builds a new
 * instance per test.
 */
package com.dj.soda.populer;

import static com.dj.soda.populer.ScreenTests.awaitDialog;
import static com.dj.soda.populer.ScreenTests.bindServices;
import static com.dj.soda.populer.ScreenTests.clickMenuEntry;
import static com.dj.soda.populer.ScreenTests.dialogText;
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
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio550090 as Robolectric starts it, bound to a real AudioService and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class Audio550090Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Start intents for every service except AudioService, in start order; download() removes the
     * last one, and the ringtone tests inspect the last one.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * Kept so runServices can deliver start commands to the very instance the screen is bound to,
     * instead of creating a new service.
     */
    private ServiceController<AudioService> audio;
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<Audio550090> controller;
    private Audio550090 activity;
    private HttpServer server;
    /**
     * Tests append paths straight onto it, as in base + "stream" or base + "song.wav".
     */
    private String base;
    /**
     * Incremented before each delivered command, so AudioService sees start ids 1, 2, 3 and so on,
     * never a repeat.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 5000 ms duration with no preparation delay, so playback
        // starts at once; this is why a playing track shows a total of 0:05 and a seekbar max of
        // 5000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Only create() is run here; start commands arrive later through runServices with the
        // screen's own intents.
        audio = Robolectric.buildService(AudioService.class).create();
        service = audio.get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // the screen binds AudioService with its START (or PLAY) intent, the cache with a plain one
        bindServices(service, cache);
        // The server runs before the activity exists, so any address a test points a track at can
        // already answer.
        server = localServer();
        server.start();
        base = serverUrl(server);
        // setup() takes the activity through create, start and resume; it must follow bindServices
        // so the screen's bindings reach the instances created above.
        controller = Robolectric.buildActivity(Audio550090.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Stops at once without waiting for open exchanges; setUp starts a fresh server for every
        // test.
        server.stop(0);
        // Removes the file-descriptor transform that the asset track-info test installs, so it
        // cannot affect a later test.
        DataSource.reset();
    }

    /** Does what the system does with the services the screen started: AudioService runs them. */
    private void runServices() {
        // Drains the started-service queue until it returns null, so each intent is handled
        // exactly once even if handling one queues another.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Each AudioService intent goes through startCommand with flags 0 and the next
                // start id, as the system would deliver it.
                audio.withIntent(i).startCommand(0, ++startId);
            } else {
                otherServices.add(i);
            }
        }
        // Ends with idle(50); callers rely on this before asserting on the screen.
        idle(50);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The track at position as the screen's list holds it (tests point its address at their server). */
    private AudioItem track(int position) {
        // Tests set url on the returned item before picking a menu entry, so the screen's next
        // lookup or download uses that address.
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private void tapRow(int position) {
        // RecyclerView returns null here for a row that is not laid out; the tests only use
        // positions 0 to 2.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        runServices();
    }

    private List<String> rowMenuLabels(int position) {
        return menuLabels(openRowMenu(list(), position));
    }

    private void pick(int position, int label) {
        // Like tapRow and menu, this runs runServices afterwards, so service intents the choice
        // sent are handled before the caller asserts.
        clickMenuEntry(openRowMenu(list(), position), activity, position, label);
        runServices();
    }

    private void menu(int id) {
        // Clicks the activity's options menu item, not an entry of a row menu.
        shadowOf(activity).clickMenuItem(id);
        runServices();
    }

    /** Serves the body at path once the returned latch is counted down. */
    private CountDownLatch serve(String path, String body) {
        // The handler blocks in waitOpen on this latch, so a test can see the screen's pending
        // state before it counts the latch down and lets the reply go out.
        CountDownLatch answer = new CountDownLatch(1);
        server.createContext(path, exchange -> {
            waitOpen(answer);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, which matches what is written below
            // even for non-ASCII bodies.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return answer;
    }

    @Test
    public void listShowsTheTracksOfItsArrays() {
        String[] titles = app.getResources().getStringArray(R.array.Audio550090_track_titles);
        // Rows must match the string array one to one and in order.
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list().findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        // No track has been chosen yet, so the title shows the no_track string.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void theTrackTheScreenIsStartedWithPlaysOnceAndGoesOnAfterARotation() {
        // AutoPlayTrack 0 selects the first row; only controller is replaced here, and the later
        // steps use it rather than the activity field.
        controller = Robolectric.buildActivity(Audio550090.class,
                new Intent(app, Audio550090.class).putExtra("AutoPlayTrack", 0)).setup();
        runServices();
        assertTrue(service.isPlaying());
        // After 2100 ms of play, a position of at least 2000 following recreate shows the new
        // activity did not restart the track from zero.
        idle(2100);
        controller.recreate();
        runServices();
        assertTrue(service.getCurrentPosition() >= 2000);
    }

    @Test
    public void rowTapPlaysAndTheControlsFollowTheServiceThroughPauseNextAndPrevious() {
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals("Track One", text(R.id.track_title));
        // The 5000 ms duration from setUp is shown as 0:05 and used as the seekbar max.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // paused, the current time blinks; playing again, it stays
        activity.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // The visibility is sampled, then sampled again after 500 ms; while paused the two must
        // differ.
        int shown = time.getVisibility();
        idle(500);
        assertTrue(shown != time.getVisibility());

        activity.findViewById(R.id.next).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Web Song", text(R.id.track_title));
        idle(1000);
        // Once playback resumes on the next track, the time must be visible again after a full
        // second.
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Track One", text(R.id.track_title));
        // Previous must return to index 0 in the service's playlist, not only change the title.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    private boolean checked(int id) {
        // The check marks are read from the toolbar's menu, the one the screen inflates its modes
        // into.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatChangeTheModeTellTheUserAndAreRememberedAcrossARestart() {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The activity is fully torn down; clearing the service's playlist means the restored
        // marks must come from what was remembered, not from the old playlist.
        controller.pause().stop().destroy();
        service.setPlaylist(null);
        controller = Robolectric.buildActivity(Audio550090.class).setup();
        activity = controller.get();
        idle(50);
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        // The menu is invalidated and the looper idled so the check marks are rebuilt from the new
        // mode.
        activity.invalidateOptionsMenu();
        idle(50);
        assertTrue(checked(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsThePlayingTrackFromTheOptionsMenuAndAnyTrackFromItsRowMenu() {
        tapRow(1);
        menu(R.id.share);
        // A web track's share text carries its address, while the asset track below has none.
        assertEquals("Listening to Web Song http://127.0.0.1:8765/song.wav", sharedText(activity));

        pick(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Track One", sharedText(activity));
    }

    @Test
    public void rowMenuFollowsThePlayerAndStopInTheOptionsMenuStopsIt() {
        String play = activity.getString(R.string.audio_context_menu_play);
        // Before anything plays, the row offers play; once playing, the same row offers pause,
        // stop and play from start, while row 2 still offers play.
        assertTrue(rowMenuLabels(0).contains(play));
        pick(0, R.string.audio_context_menu_play);
        assertTrue(service.isPlaying());
        List<String> labels = rowMenuLabels(0);
        assertTrue(labels.contains(activity.getString(R.string.audio_context_menu_pause)));
        assertTrue(labels.contains(activity.getString(R.string.audio_context_menu_stop)));
        assertTrue(labels.contains(activity.getString(R.string.audio_context_menu_play_from_start)));
        assertTrue(rowMenuLabels(2).contains(play));
        pick(0, R.string.audio_context_menu_pause);
        assertTrue(service.isPaused());
        pick(0, R.string.audio_context_menu_resume);
        assertTrue(service.isPlaying());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        // After stop the title is an empty string, not the no_track text shown at start.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(rowMenuLabels(0).contains(play));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        // The status page is held back by the latch; the assertions below expect 12 listeners, 8
        // unique and a peak of 30 taken from its comma-separated fields.
        CountDownLatch answer = serve("/7.html", "<html><body>12,1,30,100,8,128,Song Title</body></html>");
        // The stream's address points at the local server, whose /7.html context answers the
        // screen's status request.
        track(2).url = base + "stream";
        pick(2, R.string.audio_context_menu_track_info);
        Dialog pending = ShadowDialog.getLatestDialog();
        // While the server is held, the progress dialog shows the getting_track_info message.
        assertEquals(activity.getString(R.string.getting_track_info), shadowOf((android.app.ProgressDialog) pending).getMessage().toString());
        answer.countDown();
        awaitDialog(pending, 1000);
        assertNull(shadowOf(activity).getDialogById(3)); // removed (Robolectric's removeDialog does not dismiss)
        // The title line joins the track title and the song title from the page, with a blank line
        // between them.
        assertEquals("Live Stream\n\nSong Title", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\nListeners: 12 (8 unique)\nPeak listeners: 30"));
        assertEquals("The live radio stream", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTags() throws Exception {
        // Every file-descriptor source maps to the key "asset track", so the metadata added under
        // that key is what the retriever returns for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        pick(0, R.string.audio_context_menu_track_info);
        awaitDialog(ShadowDialog.getLatestDialog(), 1000);
        assertEquals("Track One", dialogText(R.id.title_text));
        assertEquals("The Artist", dialogText(R.id.artist_text));
        assertEquals("The Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        // An asset track gets no stream status text.
        assertEquals(null, dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgainAndACancelledLookupShowsNothing() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        final CountDownLatch answer = new CountDownLatch(1);
        // The server counts requests and answers 404 with -1, meaning no response body, once the
        // latch opens.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            waitOpen(answer);
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        track(2).url = base + "stream";
        pick(2, R.string.audio_context_menu_track_info);
        Dialog pending = ShadowDialog.getLatestDialog();
        // Cancelling before the server answers must leave nothing on screen; the sleep lets the
        // request finish off the main thread before idle runs its result.
        pending.cancel();
        answer.countDown();
        Thread.sleep(300);
        idle(50);
        assertNull(shadowOf(activity).getDialogById(3));
        // No new dialog appeared, so the cancelled lookup showed no result.
        assertTrue(ShadowDialog.getLatestDialog() == pending);

        pick(2, R.string.audio_context_menu_track_info);
        awaitDialog(ShadowDialog.getLatestDialog(), 1000);
        assertEquals("Live Stream", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        // The latch is already open, so the second request fails at once; the count of 2 shows the
        // cancelled lookup was not remembered.
        assertEquals(2, asked.get());

        pick(2, R.string.audio_context_menu_track_info);
        // The third lookup shows its dialog immediately, and the count staying at 2 shows the
        // failed status page was remembered and not asked for again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live Stream", dialogText(R.id.title_text));
        assertEquals(2, asked.get());
    }

    @Test
    public void theProgressDialogRestoredWithoutALookupGivesTheErrorToast() {
        controller.recreate();
        activity = controller.get();
        // With no lookup running, showing the progress dialog must end in the error toast and
        // remove the dialog.
        activity.showDialog(3); // as Android restores a managed dialog (Robolectric's shadow keeps none)
        idle(50);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void notificationSoundGoesThroughTheWriteSettingsAndStoragePermissionsToTheRingtoneService() {
        // Write-settings access is refused first, so the positive button must lead to the system
        // settings screen with request code 50.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(false);
        pick(0, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        setCanWriteSettings(true);
        // Once the settings result comes back with access granted, the screen moves on to ask for
        // storage permission with request code 2.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, storage.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by hand; runServices then files the
        // SetRingtoneService intent in otherServices.
        activity.onRequestPermissionsResult(2, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();
        Intent set = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // All extras are keyed with the service's class name followed by a dot.
        String p = "com.dj.soda.populer.SetRingtoneService.";
        assertEquals("Track One", ((AudioItem) set.getParcelableExtra(p + "AUDIO_ITEM")).title);
        assertEquals("audio", set.getStringExtra(p + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(p + "RINGTONE_TYPE", 0));
    }

    @Test
    public void aSoundIsRefusedForALiveStreamAndWithoutExternalStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, R.string.audio_context_menu_ringtone);
        // External storage is not yet marked as mounted, so setting an asset track as ringtone is
        // refused with a toast.
        assertEquals("No external storage: unable to save the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(2, R.string.audio_context_menu_alarm_sound);
        // Even with storage mounted, row 2 is refused because it is a live stream.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // Neither refusal may have started SetRingtoneService.
        for (Intent i : otherServices) {
            assertFalse(i.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        }
    }

    /** Runs the FileDownloader the cache service started last, and idles until the cache entry is pinned or not. */
    private void download(String url, boolean pinned) throws InterruptedException {
        // Removing the intent means the next call finds the intent of the next download.
        Intent started = otherServices.remove(otherServices.size() - 1);
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        // Each download runs in a new FileDownloader built with the cache's intent, so start id 1
        // never repeats within one instance.
        Robolectric.buildService(FileDownloader.class, started).create().startCommand(0, 1);
        awaitPinned(url, pinned);
    }

    private void awaitPinned(String url, boolean pinned) throws InterruptedException {
        // The wait is followed by a plain assertion, so a timed-out wait fails with the actual
        // pinned value.
        waitFor(() -> cache.getCacheItem(url).pinned == pinned, 1000, 50);
        assertEquals(pinned, cache.getCacheItem(url).pinned);
    }

    @Test
    public void rowMenuDownloadsDeletesAndDownloadsThenPlaysAWebTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The song is 4000 zero bytes sent as audio/wav with a matching declared length.
        server.createContext("/song.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 4000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4000]);
            }
        });
        String url = base + "song.wav";
        track(1).url = url;
        // Row 2 offers no download entry at all.
        assertFalse(rowMenuLabels(2).contains(activity.getString(R.string.audio_context_menu_download)));

        pick(1, R.string.audio_context_menu_download);
        // While the download is pending, the row offers to cancel it.
        assertTrue(rowMenuLabels(1).contains(activity.getString(R.string.audio_context_menu_cancel_download)));
        download(url, true);
        // getFilePath gives where the cache keeps the file; it exists only once the entry is
        // pinned.
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        assertFalse(rowMenuLabels(1).contains(activity.getString(R.string.audio_context_menu_download)));

        pick(1, R.string.audio_context_menu_delete_download);
        awaitPinned(url, false);
        // Deleting unpins the entry and removes the file from storage.
        assertFalse(file.exists());

        pick(1, R.string.audio_context_menu_download_and_play);
        download(url, true);
        runServices(); // the download's autoplay intent
        assertTrue(service.isPlaying());
        assertEquals("Web Song", text(R.id.track_title));
        // Download and play must start the downloaded row itself, at index 1.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
