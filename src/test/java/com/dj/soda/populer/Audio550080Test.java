/*
 * Robolectric tests that run the Audio550080 screen against a local HttpServer serving an RSS
 * feed, a stream status page and audio bytes. Real AudioService and AudioCacheService instances
 * are wired to the screen's bind intents. runStarted() is the pump: after each user action it
 * drains Robolectric's started-service queue in order and runs each intent on the matching
 * component. That way the playlist manager, playback, caching and downloads all happen inside the
 * test. The hold latch and the feedMissing flag let a test delay or break the server's answers.
 */
package com.dj.soda.populer;

import static com.dj.soda.populer.ScreenTests.arraysReplacing;
import static com.dj.soda.populer.ScreenTests.await;
import static com.dj.soda.populer.ScreenTests.idle;
import static com.dj.soda.populer.ScreenTests.localServer;
import static com.dj.soda.populer.ScreenTests.setCanWriteSettings;
import static com.dj.soda.populer.ScreenTests.sharedText;
import static com.dj.soda.populer.ScreenTests.waitOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Audio550080 as Robolectric starts it, its services run from the intents it sends them. */
@RunWith(RobolectricTestRunner.class)
public class Audio550080Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * The server's host:port, used to build the feed's enclosure URL and the URLs the tests
     * expect.
     */
    private String host;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio550080> controller;
    private Audio550080 activity;
    /**
     * Start ids increase across every command runStarted delivers, whichever service it goes to.
     */
    private int startId;
    /** Set: the server answers 404 for the feed. */
    private boolean feedMissing;
    /** The server answers once this is open. */
    private CountDownLatch hold = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        server = localServer();
        host = "127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // The handler reads hold and feedMissing as fields on each request, so a test may
            // replace them after setUp and the next request sees the new values.
            String path = exchange.getRequestURI().getPath();
            waitOpen(hold);
            // One handler answers every path: the feed's single item encloses /e1.wav on this
            // server, /7.html returns the status page, and any other path gets 4000 zero bytes as
            // audio.
            byte[] body = path.equals("/feed.xml")
                    ? ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><item><title>Episode 1</title>"
                    + "<description>First</description><enclosure url=\"http://" + host + "/e1.wav\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8")
                    : path.equals("/7.html") ? "<html><body>3,1,9,50,2,128,Song Now</body></html>".getBytes("UTF-8")
                    : new byte[4000];
            // With feedMissing set, only the feed gets 404; its body is still written.
            exchange.sendResponseHeaders(feedMissing && path.equals("/feed.xml") ? 404 : 200, body.length);
            // Closing the response body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every source reports 65000 ms, so the total reads "1:05" and the seek bar's maximum is
        // 65000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Robolectric returns each service's own binder when an intent matching one of these is
        // bound; the audio intent carries the START action and the cache intent none.
        Intent bindAudio = new Intent("com.dj.soda.populer.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, bindAudio.getComponent(), audio.get().onBind(bindAudio));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.get().onBind(bindCache));
    }

    /** The screen and services go, so that their receivers and statics do not reach the next test. */
    @After
    public void tearDown() {
        // Releases any request still waiting on the latch before the server stops.
        hold.countDown();
        // Clears the file descriptor transform that some tests install.
        DataSource.reset();
        // controller is set only once a test has built the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        server.stop(0);
    }

    /** The manager with the track arrays pointed at the test's server instead of the stand-in's port. */
    private Audio550080_PlaylistManager manager() {
        // The replacement is made in the resources the manager reads its track arrays from, so the
        // playlist's URLs name this test's server.
        final Resources res = arraysReplacing("127.0.0.1:8765", host);
        return new Audio550080_PlaylistManager() {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    /**
     * Runs what the screen and the services started, in order: the manager, AudioService,
     * AudioCacheService and FileDownloader's downloads (Robolectric lists the binds among them: the
     * cache's has no action); returns the intents for other components.
     */
    private List<Intent> runStarted() {
        List<Intent> others = new ArrayList<>();
        // The loop idles before the first read and after every intent, so intents started while
        // one is handled are picked up in the same call.
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(Audio550080_PlaylistManager.class.getName())) {
                IntentServiceController.of(manager(), i).create().handleIntent();
            } else if (name.equals(AudioService.class.getName())) {
                audio.withIntent(i).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName()) && i.getAction() != null) {
                cache.withIntent(i).startCommand(0, ++startId);
            } else if (name.equals(FileDownloader.class.getName()) && i.getAction() == null) {
                IntentServiceController.of(new FileDownloader(), i).create().handleIntent();
            } else if (!name.equals(AudioCacheService.class.getName())) {
                others.add(i);
            }
        }
        return others;
    }

    /** Starts the screen as the home screen does and lets its first load run. */
    private void start() {
        // setup() runs the activity to a resumed state; runStarted() then lets the manager load or
        // expand the list.
        controller = Robolectric.buildActivity(Audio550080.class).setup();
        activity = controller.get();
        runStarted();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private List<String> rowTitles() {
        RecyclerView list = list();
        // A 480 x 2000 measure and layout makes the RecyclerView create its row views, which the
        // helpers below need before they can find a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runStarted();
    }

    @Test
    public void firstStartLoadsThenExpandsTheFeedAndRefreshExpandsAgain() {
        start();
        // The three rows from the arrays, plus the feed's one episode.
        assertEquals("[Track One, Web Song, Live Stream, Episode 1]", rowTitles().toString());
        assertEquals(PlaylistStatus.SAVED, Audio550080_PlaylistManager.getStatus(activity));

        MenuItem refresh = menuItem(R.id.refresh);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh action view stays expanded while the EXPAND intent waits; peeking leaves
        // that intent queued for runStarted().
        assertTrue(refresh.isActionViewExpanded());
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.dj.soda.populer.Audio550080.PlaylistManager.action.EXPAND", expand.getAction());
        runStarted();
        // Once the expansion has run, the action view collapses and the list still has four
        // tracks.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void rowTapPlaysThroughTheServiceAndTheControlsFollowIt() {
        start();
        rowTitles();
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        runStarted();
        AudioService service = audio.get();
        assertTrue(service.isPlaying());
        assertEquals("Track One", text(R.id.track_title));
        // 65000 ms shown as m:ss: 65 s is 1 minute and 5 seconds.
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(65000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // The elapsed time is hidden right after the pause and is back 500 ms later, so its
        // visibility keeps changing while paused.
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.next);
        assertEquals("Web Song", service.getCurrentItem().title);
        assertEquals("Web Song", text(R.id.track_title));
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Track One", service.getCurrentItem().title);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    /** The screen the playback notification opens. */
    private String notificationOpens() {
        // Reads the last foreground notification's content PendingIntent and the component of the
        // intent saved in it.
        return shadowOf(shadowOf(audio.get()).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void theNotificationOfTheExpandedListAndOfTheSavedOneReloadedOpensTheScreen() {
        start();
        // Episode 1 exists only after the feed was expanded; the second start below builds the
        // screen again over the saved list.
        play(3);
        assertEquals("Episode 1", audio.get().getCurrentItem().title);
        assertEquals(Audio550080.class.getName(), notificationOpens());

        controller.pause().stop().destroy();
        start();
        play(0);
        assertEquals("Track One", audio.get().getCurrentItem().title);
        assertEquals(Audio550080.class.getName(), notificationOpens());
    }

    private int icon(int id) {
        // The resource id the indicator's drawable was created from, so the repeat icon can be
        // compared by resource.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void select(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        runStarted();
    }

    @Test
    public void shuffleAndRepeatChangeTheModeTellTheUserAndAreRememberedAfterARestart() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // The repeat indicator cycles from off to one track, to all tracks, then off again, with
        // its icon following.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());

        // A full teardown and a new start; the modes must survive it, as seen in the checked menu
        // items and the repeat icon.
        controller.pause().stop().destroy();
        start();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
    }

    /** A row's long-press menu as the framework builds it; the entry of the given group, or null. */
    private MenuItem contextItem(int position, int group) {
        rowTitles();
        // ContextMenuBuilder is the framework's own menu class; createContextMenu has the row's
        // listener fill it as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item in that group is returned, so a group missing from this row's menu
            // yields null.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int position, int group) {
        // The screen must report the item as handled before whatever it started is run.
        assertTrue(activity.onContextItemSelected(contextItem(position, group)));
        runStarted();
    }

    private void play(int position) {
        rowTitles();
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        runStarted();
    }

    @Test
    public void shareSendsTheTracksTextFromTheOptionsAndTheContextMenu() {
        start();
        select(R.id.share);
        assertEquals("Listening to Populer", sharedText(activity));
        choose(3, 4);
        // The episode's shared text carries its enclosure URL on this server.
        assertEquals("Listening to Episode 1 http://" + host + "/e1.wav", sharedText(activity));

        play(1);
        select(R.id.share);
        assertEquals("Listening to Web Song http://" + host + "/song.wav", sharedText(activity));
    }

    @Test
    public void stopFromTheOptionsMenuStopsThePlayer() {
        start();
        play(0);
        select(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    /** The track info dialog once it shows, with the texts of its visible sections. */
    private String trackInfo() throws InterruptedException {
        // Waits up to 1000 ms for the screen's showingTrackInfo flag and a showing AlertDialog. It
        // then joins the texts of the visible sections with '|', so hidden sections leave no
        // trace.
        await(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                shown.append(view.getText()).append('|');
            }
        }
        return shown.toString();
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsSongAndListeners() throws Exception {
        start();
        choose(2, 6);
        String sep = System.getProperty("line.separator");
        // In the expected text the served fields read as listeners 3, peak 9, maximum 50, unique 2
        // and bitrate 128, with "Song Now" under the title.
        assertEquals("Live Stream" + sep + sep + "Song Now|Stream is online" + sep + "Listeners: 3 (2 unique)" + sep
                + "Peak listeners: 9" + sep + "Maximum listeners: 50" + sep + "Bitrate: 128 kbps|The live radio stream|", trackInfo());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Any descriptor maps to "asset", so all three tags added under that key are found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        start();
        choose(0, 6);
        assertEquals("Track One|The Band|First Album|1999|A short tone bundled with the app|", trackInfo());
    }

    @Test
    public void aRotationWhileAnAssetIsLookedUpAndTheSavedListReloadsShowsTheTrack() throws Exception {
        start();
        // The executor override stops the lookup from ever running, so the recreated screen must
        // show the track from what it kept.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        choose(0, 6);
        activity = controller.recreate().get();
        activity.showDialog(3); // as Android shows the managed progress dialog again
        assertEquals("Track One|A short tone bundled with the app|", trackInfo());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookupAndNoTrackGivesTheErrorToast() throws Exception {
        start();
        // The handler reads this new latch on the next request, so the stream's status lookup
        // stays in flight.
        hold = new CountDownLatch(1);
        choose(2, 6);
        MetadataTask task = activity.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.metadataTask);
        // The managed dialog 3 is removed as well, not only hidden.
        assertNull(shadowOf(activity).getDialogById(3));
        hold.countDown();
        // The sleep lets the released request finish on the server thread; idle() then runs
        // whatever the cancelled task posted.
        Thread.sleep(200);
        idle();
        assertFalse(activity.showingTrackInfo);

        // The progress dialog shown with no track to look up (as one restored after its lookup ended)
        activity.showDialog(3);
        idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void notificationSoundAsksForWriteSettingsThenStorageThenSetsTheTrack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(false);
        start();
        choose(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // runStarted() does not run SetRingtoneService, so its intent comes back first among the
        // others and is run here.
        Intent set = runStarted().get(0);
        assertEquals("Track One", ((AudioItem) set.getParcelableExtra("com.dj.soda.populer.SetRingtoneService.AUDIO_ITEM")).title);
        IntentServiceController.of(new SetRingtoneService(), set).create().handleIntent();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // The live stream row is refused with a toast and starts nothing.
        choose(2, 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(runStarted().isEmpty());
    }

    @Test
    public void downloadCancelDownloadAndPlayAndDeleteFromTheContextMenu() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        // Group 12 is missing on rows 0 and 2 and present only on row 1, the web song.
        assertNull(contextItem(0, 12));
        assertNull(contextItem(2, 12));
        String song = "http://" + host + "/song.wav";
        activity.onContextItemSelected(contextItem(1, 12));
        idle();
        assertEquals(CacheItem.CacheState.QUEUED, cache.get().getCacheItem(song).state);
        assertNull(contextItem(1, 12));
        activity.onContextItemSelected(contextItem(1, 13));
        // The queue is drained by hand rather than through runStarted(), so the queued download
        // never runs and the last intent left is the cancel.
        Intent cancel = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            cancel = i;
        }
        assertEquals("com.dj.soda.populer.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(song, cancel.getStringExtra("com.dj.soda.populer.extra.FROM_URI"));

        choose(3, 11);
        String episode = "http://" + host + "/e1.wav";
        await(() -> audio.get().isPlaying(), 1000);
        assertEquals("Episode 1", audio.get().getCurrentItem().title);
        File file = new File(cache.get().getFilePath(episode));
        assertTrue(file.exists() && cache.get().getCacheItem(episode).pinned);
        choose(3, 16);
        assertTrue(audio.get().isPaused());
        choose(3, 15);
        assertTrue(audio.get().isPlaying());

        choose(3, 19);
        // the file goes on a background thread before the result reaches the main looper
        await(() -> !file.exists() && !cache.get().getCacheItem(episode).pinned, 1000);
        assertNotNull(contextItem(3, 12));
    }

    @Test
    public void withoutAListStorageOrFeedTheScreenSaysSoOrKeepsWhatItHas() {
        // Built without runStarted(), so the manager has not run and the screen has no playlist
        // yet.
        controller = Robolectric.buildActivity(Audio550080.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        runStarted();

        // Both permissions are granted but storage is never marked mounted, so the refusal names
        // missing storage and nothing is started.
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, 2);
        assertEquals("No external storage: unable to save the notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(runStarted().isEmpty());

        // The refresh now gets 404 for the feed: the status becomes ERROR_EXPANDING, the refresh
        // action view collapses, and the four tracks already loaded stay.
        feedMissing = true;
        select(R.id.refresh);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio550080_PlaylistManager.getStatus(activity));
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
    }
}
