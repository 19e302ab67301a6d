/*
 * Robolectric tests that drive the playlist manager intent services and check the local broadcasts
 * they answer with, plus one test of Playlist navigation. Each test builds an action intent named
 * with a manager's prefix and runs it synchronously through IntentServiceController. It then idles
 * the main looper so the replies reach the receiver registered before every test, which stores
 * them in replies. Playlists pass to and from a manager through its static current (or loaded)
 * playlist, so a test sets that before a run and reads it afterwards. The expansion tests start a
 * local HttpServer and point the manager's resource arrays at its port; @After stops it.
 */
package com.dj.soda.populer;

import static com.dj.soda.populer.ScreenTests.arraysReplacing;
import static com.dj.soda.populer.ScreenTests.idle;
import static com.dj.soda.populer.ScreenTests.localServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action names are prefix + "action." + name and broadcast names are prefix + "broadcast." +
	 * name; the extra keys in EXTRA are shared by both managers.
	 */
	private static final String P57 = "com.dj.soda.populer.Audio550057.PlaylistManager.";
	private static final String P80 = "com.dj.soda.populer.Audio550080.PlaylistManager.";
	private static final String EXTRA = "com.dj.soda.populer.PlaylistManager.extra.";
	/**
	 * Two items, each with an enclosure; the expansion test expects them as items 3 and 4 of a
	 * five-item list, with titles, descriptions and enclosure URLs carried over.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>"
			+ "<item><title>Episode 1</title><description>First</description>"
			+ "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Episode 2</title><description>Second</description>"
			+ "<enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast received, in order. reply() returns the first match, so a test that runs a
	 * second action clears this list first.
	 */
	private final List<Intent> replies = new ArrayList<>();
	private HttpServer server;

	@Before
	public void listen() {
		// An intent's categories must all be listed in the filter, so adding the default category
		// lets broadcasts that carry it match. An intent with no categories matches either way.
		IntentFilter filter = new IntentFilter();
		for (String prefix : new String[] {P57, P80}) {
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + b);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent);
			}
		}, filter);
	}

	/**
	 * Tests that stop the server themselves set the field to null so it is not stopped twice.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void run(IntentService manager, Intent intent) {
		// create() then handleIntent() runs onHandleIntent on the test thread, so the work is done
		// when this returns. idle() then delivers the local broadcasts queued on the main looper;
		// without it replies would still be empty.
		IntentServiceController.of(manager, intent).create().handleIntent();
		idle();
	}

	private Intent intent(String prefix, String action, String file) {
		// The FILENAME extra is set for every action, including ones that may not read it.
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", file);
	}

	/**
	 * Matches on the suffix only, so a broadcast from either prefix counts. Because it throws when
	 * nothing matches, calling it on its own acts as an assertion.
	 */
	private Intent reply(String name) {
		for (Intent i : replies) {
			if (i.getAction().endsWith("broadcast." + name)) {
				return i;
			}
		}
		throw new AssertionError("no " + name + " in " + replies);
	}

	/**
	 * A playlist built from 550057's four arrays. The tests expect three tracks, with the one at
	 * index 2 of type STREAM.
	 */
	private Playlist shipped57() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio550057/playlist_0";
		return builder.addTracks(app, R.array.Audio550057_track_files, R.array.Audio550057_track_titles,
				R.array.Audio550057_track_descriptions, R.array.Audio550057_track_types).build();
	}

	@Test
	public void loadOfMissingFileIsNotFound() {
		run(new Audio550057_PlaylistManager(), intent(P57, "LOAD", "none.json"));
		assertEquals("NOT_FOUND", reply("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveThenLoadGivesTheSameTracksAndAnOldFileIsStale() throws Exception {
		Playlist saved = shipped57();
		Audio550057_PlaylistManager.setCurrentPlaylist(saved);
		run(new Audio550057_PlaylistManager(), intent(P57, "SAVE", "p.json"));
		reply("PLAYLIST_SAVED");

		// Clearing the static list makes sure the loaded list comes from the file and not from
		// what was set before the save.
		Audio550057_PlaylistManager.setCurrentPlaylist(null);
		// MAX_AGE_MILLISECS is 60000, and the file was just written, so it counts as fresh.
		run(new Audio550057_PlaylistManager(), intent(P57, "LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		assertEquals("Audio550057/playlist_0", reply("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audio550057_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, loaded.size());
		assertTrue(loaded.isSameList(saved));
		assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(2).type);

		// The manager wrote p.json into the app's private files folder under the FILENAME it was
		// given.
		File file = app.getFileStreamPath("p.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Backdating the stored timestamp by 120000 ms puts it past the 60000 ms limit, so the
		// same load must now report STALE.
		json.put("timestamp", System.currentTimeMillis() - 120000L);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		// Clearing keeps the second load's broadcasts apart from the first load's.
		replies.clear();
		run(new Audio550057_PlaylistManager(), intent(P57, "LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		assertEquals("STALE", reply("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	/** The 550080 manager, its arrays' feed address pointed at the test's server port. */
	private Audio550080_PlaylistManager managerWithFeedAt(final int port) {
		// Only getStringArray is rewritten, and the manager reads its arrays through the
		// overridden getResources, so every array entry naming the fixed feed address now names
		// this server.
		final Resources res = arraysReplacing("127.0.0.1:8765/feed.xml", "127.0.0.1:" + port + "/feed.xml");
		return new Audio550080_PlaylistManager() {
			@Override
			public Resources getResources() {
				return res;
			}
		};
	}

	private Intent expand80() {
		// An empty playlist carrying only the id. The manager expands its current list, and the
		// EXPANDED broadcast is expected to report this id.
		Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(app);
		skeleton.id = "Audio550080/playlist_1";
		Audio550080_PlaylistManager.setCurrentPlaylist(skeleton.build());
		return intent(P80, "EXPAND", "Audio550080_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio550080_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio550080_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio550080_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio550080_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandReplacesTheFeedEntryByItsEpisodes() throws Exception {
		server = localServer();
		server.createContext("/feed.xml", exchange -> {
			byte[] body = FEED.getBytes("UTF-8");
			// Passing the exact body length sends a fixed Content-Length; 0 would switch to
			// chunked encoding.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();

		run(managerWithFeedAt(server.getAddress().getPort()), expand80());
		assertEquals("Audio550080/playlist_1", reply("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		reply("PLAYLIST_SAVED");
		Playlist expanded = Audio550080_PlaylistManager.getCurrentPlaylist();
		assertEquals(5, expanded.size());
		// Entries from the arrays stay as assets, while the feed's episodes become downloadable
		// items with the enclosure URL as url.
		assertTrue(expanded.getItem(0).isAsset());
		assertEquals("Episode 1", expanded.getItem(3).title);
		assertEquals("Second", expanded.getItem(4).description);
		assertEquals("http://127.0.0.1/e2.mp3", expanded.getItem(4).url);
		assertTrue(expanded.getItem(4).isDownloadable());
	}

	@Test
	public void unreachableFeedIsAnExpansionError() throws Exception {
		// Creating a server binds a free port; stopping it at once leaves a port with nothing
		// listening, so the manager's fetch fails to connect.
		server = localServer();
		int closedPort = server.getAddress().getPort();
		server.stop(0);
		// Set to null so @After does not stop it again.
		server = null;

		run(managerWithFeedAt(closedPort), expand80());
		assertEquals("ERROR_EXPANDING", reply("ERROR").getStringExtra(EXTRA + "STATUS"));
		// The failure is also kept as the manager's status, read back through getStatus(app) and
		// not only broadcast.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio550080_PlaylistManager.getStatus(app));
		assertFalse(replies.toString().contains("PLAYLIST_EXPANDED"));
	}

	/**
	 * The service holds the manager's current list while the manager expands it (with 550057's
	 * arrays, no feed); then it holds the manager's new current list, the expansion.
	 */
	private void serviceTakesTheExpansion(AudioService service, IntentService manager, String prefix, Supplier<Playlist> current) {
		// current is a Supplier so it is read after the run. The manager replaces its current list
		// with the expansion, so a value taken earlier would be the old list. assertSame then
		// checks that the service holds that very object and not a copy.
		service.setPlaylist(current.get());
		run(manager, new Intent(prefix + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio550057_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio550057_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio550057_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio550057_track_types));
		// Three, because the 550057 arrays are used for every manager.
		assertEquals(3, service.getPlaylist().size());
		assertSame(current.get(), service.getPlaylist());
	}

	@Test
	public void everyManagerHandsTheServiceTheExpandedList() {
		// One AudioService is shared by all five managers; each check must see the service switch
		// to that manager's new list.
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		AudioService service = audio.get();
		Audio550057_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio550057/playlist_0", null).build());
		serviceTakesTheExpansion(service, new Audio550057_PlaylistManager(), P57, Audio550057_PlaylistManager::getCurrentPlaylist);
		Audio550080_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio550080/playlist_1", null).build());
		serviceTakesTheExpansion(service, new Audio550080_PlaylistManager(), P80, Audio550080_PlaylistManager::getCurrentPlaylist);
		Audio550090_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio550090/playlist_2", null).build());
		serviceTakesTheExpansion(service, new Audio550090_PlaylistManager(), Audio550090_PlaylistManager.getActionPrefix(),
				Audio550090_PlaylistManager::getCurrentPlaylist);
		// The 550100 manager keeps its list through setLoadedPlaylist and getLoadedPlaylist, not a
		// current playlist.
		Audio550100_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("Audio550100/playlist_3", null).build());
		serviceTakesTheExpansion(service, new Audio550100_PlaylistManager(), Audio550100_PlaylistManager.getActionPrefix(),
				Audio550100_PlaylistManager::getLoadedPlaylist);
		Audio550106_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio550106/playlist_4", null).build());
		serviceTakesTheExpansion(service, new Audio550106_PlaylistManager(), Audio550106_PlaylistManager.getPrefix(),
				Audio550106_PlaylistManager::getCurrentPlaylist);
		audio.destroy();
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() {
		// With three tracks at index 2, the steps are: OFF with a manual next gives false and
		// stays at 2. ONE_TRACK with a track end gives true and stays at 2, but a manual next
		// still gives false. ALL_TRACKS wraps from 2 to 0, and previous wraps from 0 to 2. OFF at
		// 0 with previous gives false.
		Playlist p = shipped57();
		p.setCurrentIndex(2);
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		// Starting at -1, the loop must visit each of the three shuffled positions once and then
		// stop when next returns false.
		p.setCurrentIndex(-1);
		List<Integer> visited = new ArrayList<>();
		while (p.next(Playlist.AdvanceReason.MANUAL)) {
			visited.add(p.getCurrentIndex());
		}
		assertEquals(3, visited.size());
		assertTrue(visited.contains(0) && visited.contains(1) && visited.contains(2));
		assertNotNull(p.getCurrentItem());
	}
}
