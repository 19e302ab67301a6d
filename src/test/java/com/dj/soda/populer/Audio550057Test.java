/*
 * Robolectric tests that drive the Audio550057 screen end to end against real AudioService and
 * AudioCacheService instances. A test taps rows, buttons and menus, then delivers the service
 * intents the screen started, and checks their effect on the services and the views. Web tracks
 * and the stream's status page are served from a local HttpServer, whose answers a latch can hold
 * back to catch work in flight. Robolectric's started-service queue is shared: started() drains
 * it, so every helper built on it also drops intents meant for other services.
 */
package com.dj.soda.populer;

import static com.dj.soda.populer.ScreenTests.await;
import static com.dj.soda.populer.ScreenTests.bindServices;
import static com.dj.soda.populer.ScreenTests.contextMenu;
import static com.dj.soda.populer.ScreenTests.errorStatuses;
import static com.dj.soda.populer.ScreenTests.idle;
import static com.dj.soda.populer.ScreenTests.localServer;
import static com.dj.soda.populer.ScreenTests.row;
import static com.dj.soda.populer.ScreenTests.serverUrl;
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio550057Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<Audio550057> controller;
	private Audio550057 screen;
	private HttpServer server;
	private final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * 20000 zero bytes; only the length matters, and it is checked against the downloaded file's
	 * size.
	 */
	private static final byte[] SONG = new byte[20000];

	@Before
	public void startScreenWithItsServices() {
		// Every source the player opens reports a duration of 5000 ms and no preparation delay,
		// which is where the "0:05" totals come from.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// The services are created and handed to bindServices before the activity is built,
		// because setup() starts the screen at once.
		bindServices(audio.get(), cache.get());
		controller = Robolectric.buildActivity(Audio550057.class).setup();
		screen = controller.get();
		idle();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
		// Registers null under the cache file name, so the next test does not find this test's
		// cache.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	/** Serves a web file on 127.0.0.1 and points the screen's web track at it; returns its URL. */
	private String serveSong(CountDownLatch hold) throws IOException {
		server = localServer();
		server.createContext("/song.wav", exchange -> {
			// Blocks the handler thread until the latch opens. A latch of 0 answers at once; a
			// latch of 1 keeps the download in flight until the test counts it down.
			waitOpen(hold);
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, SONG.length);
			exchange.getResponseBody().write(SONG);
			exchange.close();
		});
		server.start();
		String url = serverUrl(server) + "song.wav";
		// Item 1 is the web track, and its URL now names this server; external storage is reported
		// mounted for the downloads that follow.
		audio.get().getPlaylist().getItem(1).url = url;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return url;
	}

	/** Runs the downloads the cache service started. */
	private void runDownloads() {
		// Each FileDownloader intent is run to completion on this thread through handleIntent,
		// with idle() after each; intents for other services are drained and dropped.
		for (Intent download : started(FileDownloader.class)) {
			Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
			idle();
		}
	}

	/** Serves the stream's status page on 127.0.0.1 and points the screen's live stream at it. */
	private void serveStatusPage(String page, CountDownLatch hold) throws IOException {
		server = localServer();
		server.createContext("/7.html", exchange -> {
			waitOpen(hold);
			// The count is taken before the 404 branch, so a request for a missing page still
			// counts; one test relies on this to show the page is asked for only once.
			statusRequests.incrementAndGet();
			if (page == null) {
				// A length of -1 tells HttpServer there is no response body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Item 2 is the live stream. Only /7.html has a handler here; no context answers the
		// /stream path itself.
		audio.get().getPlaylist().getItem(2).url = serverUrl(server) + "stream";
	}

	private static boolean trackInfoShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The type is checked as well as isShowing, so a latest dialog that is not an AlertDialog,
		// or one already dismissed, reads as false.
		return dialog instanceof AlertDialog && dialog.isShowing();
	}

	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** The intents started (or bound) since the last call that name that service. */
	private List<Intent> started(Class<?> service) {
		List<Intent> started = new ArrayList<>();
		Intent intent;
		// Every intent read here is removed from Robolectric's queue, whether it matches or not,
		// so a later call sees only newer intents.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				started.add(intent);
			}
		}
		return started;
	}

	/** Hands the intents the screen started to AudioService, as the system would. */
	private void deliver() {
		for (Intent intent : started(AudioService.class)) {
			// Each intent becomes an onStartCommand on the same service instance, followed by
			// idle(), so the screen sees the resulting state before the next check.
			audio.withIntent(intent).startCommand(0, 1);
			idle();
		}
	}

	private List<String> labels(int position) {
		Menu menu = contextMenu(screen, position);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			labels.add(menu.getItem(i).getTitle().toString());
		}
		return labels;
	}

	/** Long-presses a row and picks the context-menu entry with that label. */
	private boolean choose(int position, int label) {
		Menu menu = contextMenu(screen, position);
		for (int i = 0; i < menu.size(); i++) {
			// The title is compared with the resolved string, so the label id must be the very
			// string the menu uses.
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(label))) {
				return screen.onContextItemSelected(menu.getItem(i));
			}
		}
		// false when no entry carries that label, which the tests assert against.
		return false;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTheTracksOfTheArrays() {
		String[] titles = app.getResources().getStringArray(R.array.Audio550057_track_titles);
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void rowTapPlaysThroughTheServiceAndTheControlsFollowIt() {
		row(screen, 0).performClick();
		deliver();
		assertTrue(audio.get().isPlaying());
		assertEquals("Track One", text(R.id.track_title));
		// 5000 ms from the player, shown in the m:ss form TimeFormat.format gives.
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag to 2000 ms would, with fromUser true. The progress is
		// then checked within a 100 ms window because playback may move it on.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		idle();
		assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 2100);
		assertEquals("0:02", text(R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		deliver();
		assertTrue(audio.get().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

		// next from the paused Track One moves to the web song, and prev comes back; the final
		// isPlaying check shows that playback resumed through the track changes.
		screen.findViewById(R.id.next).performClick();
		deliver();
		assertEquals("Web Song", text(R.id.track_title));
		screen.findViewById(R.id.prev).performClick();
		deliver();
		assertEquals("Track One", text(R.id.track_title));
		assertTrue(audio.get().isPlaying());
	}

	@Test
	public void stopFromTheOptionsMenu() {
		row(screen, 1).performClick();
		deliver();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		deliver();
		assertTrue(audio.get().isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatChangeTheModeTellTheUserAndAreRememberedAcrossARestart() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

		// A second activity built on the same services reads the modes back into its checked
		// toolbar menu items.
		Audio550057 restarted = Robolectric.buildActivity(Audio550057.class).setup().get();
		idle();
		Menu menu = ((Toolbar) restarted.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void shareFromTheOptionsMenuAndTheContextMenuSendsTheTrack() {
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Populer", sharedText(screen));
		row(screen, 1).performClick();
		deliver();
		shadowOf(screen).clickMenuItem(R.id.share);
		// No server runs in this test, so item 1 still has the URL the playlist was loaded with.
		assertEquals("Listening to Web Song http://127.0.0.1:8765/song.wav", sharedText(screen));
		assertTrue(choose(0, R.string.audio_context_menu_share));
		assertEquals("Listening to Track One", sharedText(screen));
	}

	@Test
	public void withTheManagerStillExpandingTheScreenWaitsForItsListAndSaysSo() {
		// Writing EXPANDING into the manager's preferences before the screen is built makes it
		// start as if a load were still running.
		app.getSharedPreferences("com.dj.soda.populer.Audio550057.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		screen = Robolectric.buildActivity(Audio550057.class).setup().get();
		assertNull(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
		screen.findViewById(R.id.next).performClick();
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCancelledExpansionIsReportedOnceAsCancelled() {
		List<String> errors = errorStatuses(Audio550057_PlaylistManager.getActionPrefix());
		String action = Audio550057_PlaylistManager.getActionPrefix() + "action.";
		IntentServiceController<Audio550057_PlaylistManager> manager = IntentServiceController.of(
				new Audio550057_PlaylistManager(), new Intent(action + "EXPAND")).create();
		// CANCEL reaches onStartCommand before the queued EXPAND is handled, so the expansion is
		// cancelled before it starts.
		manager.get().onStartCommand(new Intent(action + "CANCEL"), 0, 1);
		// A current playlist is set before handleIntent runs EXPAND. The status must still come
		// out as CANCELLED_EXPANDING, reported exactly once.
		Audio550057_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio550057/playlist_0", null).build());
		manager.handleIntent();
		idle();
		assertEquals("[CANCELLED_EXPANDING]", errors.toString());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio550057_PlaylistManager.readStatus(app));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsSongAndListenersAndSurvivesARotation() throws Exception {
		serveStatusPage("<html><body>3,1,7,100,5,128,Some Song</body></html>", new CountDownLatch(0));
		assertTrue(choose(2, R.string.audio_context_menu_track_info));
		await(Audio550057Test::trackInfoShowing, 500);
		// The dialog title is the track title, a blank line, then the song the status page names.
		String title = "Live Stream" + System.lineSeparator() + System.lineSeparator() + "Some Song";
		assertEquals(title, dialogText(R.id.title_text));
		// The expected texts take 3 and 5 from the served fields as listeners and unique
		// listeners, and 128 as the bitrate.
		assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (5 unique)"));
		assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

		// recreate() tears the activity down and rebuilds it; the dialog must come back with the
		// same title and the track's description.
		screen = controller.recreate().get();
		idle();
		assertTrue(trackInfoShowing());
		assertEquals(title, dialogText(R.id.title_text));
		assertEquals("The live radio stream", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// Every file descriptor the retriever gets maps to "track1.wav", so the metadata added for
		// that DataSource is what the asset lookup reads.
		DataSource.setFileDescriptorTransform((fd, offset) -> "track1.wav");
		DataSource asset = DataSource.toDataSource("track1.wav");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		assertTrue(choose(0, R.string.audio_context_menu_track_info));
		await(Audio550057Test::trackInfoShowing, 500);
		assertEquals("Track One", dialogText(R.id.title_text));
		assertEquals("An Artist", dialogText(R.id.artist_text));
		assertEquals("1999", dialogText(R.id.year_text));
		// No album tag was added, so the album line is hidden rather than shown empty.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void aRotationWhileAnAssetIsLookedUpAndTheListIsStillComingShowsTheTrack() throws Exception {
		// A no-op executor means the lookup task never runs, so the screen is still waiting on it
		// when it is recreated.
		ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
		assertTrue(choose(0, R.string.audio_context_menu_track_info));
		// EXPANDING is written after the lookup has started, so the recreated screen also has no
		// list yet when it must show the track.
		app.getSharedPreferences("com.dj.soda.populer.Audio550057.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		screen = controller.recreate().get();
		screen.showDialog(3); // as Android shows the managed progress dialog again
		await(Audio550057Test::trackInfoShowing, 500);
		assertEquals("Track One", dialogText(R.id.title_text));
	}

	@Test
	public void theTrackTheScreenIsStartedWithPlaysOnceAndGoesOnAfterARotation() {
		controller = Robolectric.buildActivity(Audio550057.class,
				new Intent(app, Audio550057.class).putExtra("AutoPlayTrack", 0)).setup();
		idle();
		deliver();
		assertTrue(audio.get().isPlaying());
		// 2100 ms pass on the clock before the rotation. The position checked afterwards must be
		// past 2000, so the track carried on rather than starting over.
		idle(2100);
		controller.recreate();
		idle();
		deliver();
		assertTrue(audio.get().getCurrentPosition() >= 2000);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		// The latch holds the status request, so the lookup is still in flight when its progress
		// dialog is cancelled.
		serveStatusPage("0,1,0,0,0,0,", hold);
		choose(2, R.string.audio_context_menu_track_info);
		MetadataTask task = screen.trackInfoTask;
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertTrue(task.isCancelled());
		assertNull(screen.trackInfoTask);
		// Releasing the server now lets the cancelled request finish. The sleep gives its thread
		// time and idle() runs anything it posted, yet no track info may appear.
		hold.countDown();
		Thread.sleep(200);
		idle();
		assertFalse(trackInfoShowing());
	}

	@Test
	public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
		serveStatusPage(null, new CountDownLatch(0));
		choose(2, R.string.audio_context_menu_track_info);
		await(Audio550057Test::trackInfoShowing, 500);
		assertEquals("Live Stream", dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		// Dismissed so that the second lookup's dialog can be told apart from the first.
		ShadowDialog.getLatestDialog().dismiss();

		choose(2, R.string.audio_context_menu_track_info);
		idle();
		assertTrue(trackInfoShowing());
		// The second lookup shows its dialog after only idle(), with no wait, and the server
		// counted one request in all.
		assertEquals(1, statusRequests.get());
	}

	@Test
	public void anAssetBecomesTheNotificationSoundOnceSettingsAndStorageMayBeWritten() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With settings not writable, the screen first asks for confirmation, then opens the
		// system page for that access with request code 50.
		setCanWriteSettings(false);
		choose(0, R.string.audio_context_menu_notification_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(50, settings.requestCode);

		setCanWriteSettings(true);
		// Returning from the settings page with write access granted moves on to a storage
		// permission request with code 2.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(2, storage.requestCode);
		shadowOf(app).grantPermissions(storage.requestedPermissions);
		// Robolectric only records the permission request, so the test grants the permissions and
		// calls the result handler directly.
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});

		List<Intent> set = started(SetRingtoneService.class);
		assertEquals(1, set.size());
		// The SetRingtoneService intent runs on this thread. The track is then inserted under the
		// display name track1.wav, and the default notification sound points into the external
		// audio media table.
		Robolectric.buildIntentService(SetRingtoneService.class, set.get(0)).create().handleIntent();
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals("track1.wav", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
				.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
	}

	@Test
	public void aLiveStreamOrMissingStorageIsRefusedWithItsReason() {
		// The storage permission is granted but storage is not yet mounted, so the first refusal
		// is about missing storage.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("No external storage: unable to save the alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(2, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		assertTrue(started(SetRingtoneService.class).isEmpty());
	}

	@Test
	public void theRingtoneIsOfferedOnlyOnAPhone() {
		assertTrue(labels(0).contains("Set as ringtone"));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(labels(0).contains("Set as ringtone"));
		assertTrue(labels(0).contains("Set as alarm sound"));
	}

	@Test
	public void downloadFromTheContextMenuKeepsTheFileAndDeleteRemovesIt() throws Exception {
		String url = serveSong(new CountDownLatch(0));
		assertTrue(labels(1).containsAll(Arrays.asList("Download and play", "Download")));
		assertTrue(choose(1, R.string.audio_context_menu_download));
		// While the download is queued, the row offers to cancel it and the cache service holds a
		// foreground notification.
		assertTrue(labels(1).contains("Cancel download"));
		assertNotNull(shadowOf(cache.get()).getLastForegroundNotification());
		runDownloads();
		File file = new File(cache.get().getFilePath(url));
		assertEquals(SONG.length, file.length());
		// A chosen download ends pinned and stored in full, all 20000 bytes.
		assertTrue(cache.get().getCacheItem(url).pinned);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getCacheItem(url).state);

		assertFalse(labels(1).contains("Download"));
		assertTrue(choose(1, R.string.audio_context_menu_delete_download));
		// await polls for up to 500 ms until the item is no longer pinned; only then are the file
		// and the labels checked.
		await(() -> !cache.get().getCacheItem(url).pinned, 500);
		assertFalse(file.exists());
		assertTrue(labels(1).contains("Download"));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception {
		List<DataSource> played = new ArrayList<>();
		// This provider records every source the player opens, so the last entry shows what
		// playback actually used.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(5000, 0);
		});
		String url = serveSong(new CountDownLatch(0));
		assertTrue(choose(1, R.string.audio_context_menu_download_and_play));
		runDownloads();
		deliver();
		assertTrue(audio.get().isPlaying());
		assertFalse(audio.get().isStreaming());
		assertEquals(DataSource.toDataSource(cache.get().getFilePath(url)), played.get(played.size() - 1));
		assertTrue(labels(1).containsAll(Arrays.asList("Pause", "Stop", "Play from the start")));
	}

	@Test
	public void onConnectingTheScreenDropsADownloadWhoseFileIsGone() throws Exception {
		String url = serveSong(new CountDownLatch(0));
		// Marks the item pinned and DOWNLOADED although no file was ever written.
		cache.get().setItemFlag(url, true);
		cache.get().setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
		assertTrue(labels(1).contains("Delete download"));
		// Stopping and starting the activity makes it connect to the services again; on that, it
		// must notice the missing file and unpin the item.
		controller.stop().start();
		await(() -> !cache.get().getCacheItem(url).pinned, 500);
		assertTrue(labels(1).contains("Download"));
	}

	@Test
	public void aRunningDownloadIsCancelledFromTheContextMenu() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		String url = serveSong(hold);
		choose(1, R.string.audio_context_menu_download);
		// FileDownloader runs here as a started service with start id 1, so its download is in
		// progress, held by the latch, when the cancel arrives.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
				started(FileDownloader.class).get(0)).create().startCommand(0, 1);
		assertTrue(choose(1, R.string.audio_context_menu_cancel_download));
		// The cancel intent the screen started is delivered to the same downloader instance as
		// start id 2.
		downloader.withIntent(started(FileDownloader.class).get(0)).startCommand(0, 2);
		hold.countDown();
		await(() -> cache.get().getCacheItem(url).state == CacheItem.CacheState.CANCELLED, 500);
		// A cancelled download leaves no file behind, and the row offers Download again.
		assertFalse(new File(cache.get().getFilePath(url)).exists());
		assertTrue(labels(1).contains("Download"));
	}
}
