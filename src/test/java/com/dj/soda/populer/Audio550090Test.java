package com.dj.soda.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Audio550090 as Robolectric starts it, bound to a real AudioService and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class Audio550090Test {
    private static final String X = "com.dj.soda.populer.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<Audio550090> controller;
    private Audio550090 activity;
    private HttpServer server;
    private String base;
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        service = audio.get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // the screen binds AudioService with its START (or PLAY) intent, the cache with a plain one
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        controller = Robolectric.buildActivity(Audio550090.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Does what the system does with the services the screen started: AudioService runs them. */
    private void runServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.withIntent(i).startCommand(0, ++startId);
            } else {
                otherServices.add(i);
            }
        }
        idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The track at position as the screen's list holds it (tests point its address at their server). */
    private AudioItem track(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private void tapRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        runServices();
    }

    /** The row's context menu, opened by a long press. */
    private ListView rowMenu(int position) {
        idle();
        assertTrue(list().findViewHolderForAdapterPosition(position).itemView.performLongClick());
        idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> rowMenuLabels(int position) {
        ListView items = rowMenu(position);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        ShadowDialog.getLatestDialog().dismiss();
        return labels;
    }

    private void pick(int position, int label) {
        ListView items = rowMenu(position);
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(activity.getString(label))) {
                shadowOf(items).performItemClick(i);
                runServices();
                return;
            }
        }
        fail("no " + activity.getString(label) + " for row " + position);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        runServices();
    }

    private void serve(String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** Idles the main thread until the background task has posted its result and it ran. */
    private void awaitDialog(Dialog previous) throws InterruptedException {
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == previous; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsTheTracksOfItsArrays() {
        String[] titles = app.getResources().getStringArray(R.array.Audio550090_track_titles);
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list().findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void rowTapPlaysAndTheControlsFollowTheServiceThroughPauseNextAndPrevious() {
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals("Track One", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // paused, the current time blinks; playing again, it stays
        activity.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());

        activity.findViewById(R.id.next).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Web Song", text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Track One", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    private boolean checked(int id) {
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

        controller.pause().stop().destroy();
        service.setPlaylist(null);
        controller = Robolectric.buildActivity(Audio550090.class).setup();
        activity = controller.get();
        idle();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(checked(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsThePlayingTrackFromTheOptionsMenuAndAnyTrackFromItsRowMenu() {
        tapRow(1);
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Web Song http://127.0.0.1:8765/song.wav", send.getStringExtra(Intent.EXTRA_TEXT));

        pick(0, R.string.audio_context_menu_share);
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Track One", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuFollowsThePlayerAndStopInTheOptionsMenuStopsIt() {
        String play = activity.getString(R.string.audio_context_menu_play);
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
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(rowMenuLabels(0).contains(play));
    }
}
