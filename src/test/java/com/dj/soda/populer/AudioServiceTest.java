/*
 * Drives AudioService under Robolectric, where ShadowMediaPlayer reports every source as 5000 ms
 * long. setUp registers a receiver for state, now-playing text, track and error broadcasts before
 * binding to reach the service instance. It then installs a playlist built from resource arrays,
 * with retries reset and auto-resume off. Each command is a start intent followed by idle(), so
 * player callbacks and broadcasts land before the assertions. states() reads the STATE extras from
 * the STATE_CHANGED broadcasts, in the order they arrived.
 */
package com.dj.soda.populer;

import static com.dj.soda.populer.ScreenTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String B = "com.dj.soda.populer.broadcast.";
	private static final String X = "com.dj.soda.populer.extra.";
	/**
	 * Track duration in milliseconds; idle(LENGTH + 100) moves the clock past a track's end so its
	 * completion runs.
	 */
	private static final int LENGTH = 5000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindWithShippedPlaylist() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(B + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);

		Intent bind = new Intent("com.dj.soda.populer.audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// onBind returns a ServiceBinder whose serviceRef holds the service, so the test calls
		// methods on it directly instead of through intents.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio550057/playlist_0";
		builder.ownerClassName = "com.dj.soda.populer.Audio550057";
		playlist = builder.addTracks(app, R.array.Audio550057_track_files, R.array.Audio550057_track_titles,
				R.array.Audio550057_track_descriptions, R.array.Audio550057_track_types).build();
		service.setPlaylist(playlist);
		// Starts from zero so the retry test can count the reopen attempts of a failing stream
		// exactly.
		service.retryCount = 0;
		service.setAutoResume(false);
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index sends no track extras, which the pause, next and stop commands use.
		if (index >= 0) {
			intent.putExtra(X + "TRACK_INDEX", index).putExtra(X + "PLAYER_TYPE", 0);
		}
		controller.withIntent(intent).startCommand(0, 1);
		idle();
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent i : broadcasts) {
			if (i.getAction().equals(B + "STATE_CHANGED")) {
				states.add(i.getStringExtra(X + "STATE"));
			}
		}
		return states;
	}

	@Test
	public void playsTheChosenTrackInTheForeground() {
		send(service.getPlayAction(), 0);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertFalse(service.isStreaming());
		// A local track passes through Preparing to Playing with no other state between.
		assertEquals("[Preparing, Playing]", states().toString());
		assertEquals(LENGTH, service.getDuration());

		send(service.getPlayAction(), 1);
		// Track 1 streams while track 0 does not, so switching tracks also changes the streaming
		// flag.
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertNotNull(n);
		// The notification opens the owner class set by builder.ownerClassName.
		assertEquals("com.dj.soda.populer.Audio550057",
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pauseNextAtTheLastTrackByRepeatModeAndStop() {
		send(service.getPlayAction(), 2);
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		send(service.getNextAction(), -1);
		assertTrue(service.isPlaying());
		// With ALL_TRACKS, next at index 2 wraps to index 0 and keeps playing.
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setCurrentIndex(2);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send(service.getPlayAction(), 2);
		// Running past the track's end under ONE_TRACK keeps index 2 playing; an explicit next
		// then stops playback instead of advancing.
		idle(LENGTH + 100);
		assertTrue(service.isPlaying());
		assertEquals(2, playlist.getCurrentIndex());
		send(service.getNextAction(), -1);
		assertTrue(service.isStopped());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		// With repeat OFF, next at index 2 stops playback and leaves the index at 2.
		assertTrue(service.isStopped());
		assertEquals(2, playlist.getCurrentIndex());

		send(service.getPlayAction(), 0);
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.isTrackLoaded());
		// Stop unloads the track, reports position -1 and leaves the foreground.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void anUnplayableSourceGivesAnError() {
		String song = playlist.getItem(1).url;
		// Makes setting this URL as the data source throw, so playback stops and the error message
		// names the track's title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(song), new IOException("unplayable"));
		send(service.getPlayAction(), 1);
		assertTrue(service.isStopped());
		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals(B + "ERROR", error.getAction());
		assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains(playlist.getItem(1).title));

		// A live stream that fails while playing is reopened three times before the error.
		String stream = playlist.getItem(2).url;
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
		// Fails the stream 100 ms into play. Five 200 ms idles give time for the first play and
		// three reopens, which accounts for four Playing states and a retryCount of 3 before the
		// final ERROR.
		failing.scheduleErrorAtOffset(100, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), failing);
		broadcasts.clear();
		send(service.getPlayAction(), 2);
		for (int i = 0; i < 5; i++) {
			idle(200);
		}
		assertEquals(3, service.retryCount);
		assertTrue(service.isStopped());
		assertEquals(B + "ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
		assertEquals(4, states().stream().filter("Playing"::equals).count());
	}

	@Test
	public void playOfAListItDoesNotHoldLoadsItThroughItsManagerFirst() throws Exception {
		new Playlist.PlaylistLoader(playlist).save(app, "Audio550057_playlist.json");
		// The playlist is saved to a file and then removed from the service, so the play request
		// must load it through the manager.
		service.setPlaylist(null);
		Intent load = Audio550057_PlaylistManager.createLoadIntent(app, "Audio550057_playlist.json");
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(X + "TRACK_INDEX", 1)
				.putExtra(X + "PLAYLIST_ID", playlist.id)
				.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio550057_PlaylistManager.getActionPrefix())
				.putExtra(X + "TITLE", "Web Song")
				.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(play).startCommand(0, 2);
		// Playback waits in Preparing until the playlist arrives.
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), started.getAction());
		// Runs the manager's intent handler by hand, since Robolectric only records the start.
		// After idle() the service plays index 1 of a playlist equal to the saved one.
		IntentServiceController.of(new Audio550057_PlaylistManager(), started).create().handleIntent();
		idle();
		assertTrue(service.isPlaying());
		assertTrue(playlist.isSamePlaylist(service.getPlaylist()));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}
}
