/*
 * Robolectric tests drive the Audio550106 screen against real AudioService and AudioCacheService
 * instances whose binders are registered for the screen's bind intents. Robolectric only records
 * started services, so runPlayer replays AudioService commands, download builds and runs the next
 * FileDownloader, and nextStarted drops the intents of other classes it passes over. Context menu
 * entries are chosen by group id. Only tests that need a network start a local HTTP server, which
 * answers every path with one fixed status and body and can hold back answers on a latch.
 */
package com.dj.soda.populer;

import static com.dj.soda.populer.ScreenTests.contextMenu;
import static com.dj.soda.populer.ScreenTests.idle;
import static com.dj.soda.populer.ScreenTests.localServer;
import static com.dj.soda.populer.ScreenTests.row;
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
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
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
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio550106Test {
	/**
	 * Prefix shared by the intent actions and extras the screen and its services use.
	 */
	private static final String P = "com.dj.soda.populer.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<Audio550106> controller;
	private Audio550106 screen;
	private HttpServer server;
	/**
	 * Counted on the server thread and read on the test thread, hence atomic.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void bindServices() {
		// Every media source reports 5000 ms, so a playing track shows a total of 0:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		player = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// Robolectric returns the AudioService binder when a bindService intent with this action
		// and component is used.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + "audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.get().onBind(null));
		// The same registration for the cache service's start action.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	@After
	public void tearDown() {
		// Only some tests start a server.
		if (server != null) {
			server.stop(0);
		}
		DataSource.reset();
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	private Audio550106 start() {
		controller = Robolectric.buildActivity(Audio550106.class).setup();
		screen = controller.get();
		// Idling lets the work posted during setup run before the test looks at the screen.
		idle();
		return screen;
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The next started service of that class, dropping the others started before it. */
	private Intent nextStarted(Class<?> service) {
		// Intents of other classes are consumed and lost, so tests that need them must call this
		// with their class.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(service.getName())) {
				return i;
			}
		}
		return null;
	}

	/** Hands the AudioService the commands the screen started (Robolectric only records them). */
	private void runPlayer() {
		idle();
		for (Intent i; (i = nextStarted(AudioService.class)) != null; ) {
			// Every replayed command gets start id 1.
			player.withIntent(i).startCommand(0, 1);
			idle();
		}
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		runPlayer();
	}

	private Menu optionsMenu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void selectOption(int id) {
		// Calls the activity directly, so the item is handled even when it is not shown in the
		// toolbar.
		screen.onOptionsItemSelected(optionsMenu().findItem(id));
		runPlayer();
	}

	private List<Integer> groups(ContextMenuBuilder menu) {
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/**
	 * Picks the first item in the group and asserts the screen handled it; the failure lists the
	 * groups that were present.
	 */
	private void selectContext(int position, int group) {
		ContextMenuBuilder menu = contextMenu(screen, position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				assertTrue(screen.onContextItemSelected(menu.getItem(i)));
				idle();
				return;
			}
		}
		throw new AssertionError("no group " + group + " in " + groups(menu));
	}

	private AudioItem item(int position) {
		return ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	/** Serves that answer to every path on 127.0.0.1 (a stream's 7.html, a song); returns the base URL. */
	private String serve(int code, String page, CountDownLatch hold) throws IOException {
		server = localServer();
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// Blocks until the latch opens, letting a test keep a lookup pending.
			waitOpen(hold);
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// Paths ending in .html are sent as text/html and all others as audio/wav.
			exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/wav");
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The base URL ends in a slash, so callers append a path such as "stream" or "song.wav".
		return serverUrl(server);
	}

	/** Waits for the lookup to end in the track info dialog. */
	private Dialog trackInfoDialog() throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, about five seconds, and accepts only a showing
		// AlertDialog while the screen says it shows track info, so the progress dialog does not
		// count.
		for (int i = 0; i < 500; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (screen.showingTrackInfo && dialog instanceof AlertDialog && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no track info dialog");
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden field reads as null, so assertNull means the dialog hides that field.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void grantAll() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Runs the download the cache service started and waits until the cache holds the file. */
	private File download(String url) throws InterruptedException {
		// Builds the downloader from the next FileDownloader intent; waitFor then gives the cache
		// up to 500 ms to mark the URL as downloaded.
		Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
		waitFor(() -> cache.get().getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED, 500, 0);
		File file = new File(cache.get().getFilePath(url));
		assertTrue(file.exists());
		return file;
	}

	@Test
	public void listShowsTheTracksOfTheArrays() {
		start();
		RecyclerView list = list();
		// The arrays hold three tracks, and each row shows its title in array order.
		assertEquals(3, list.getAdapter().getItemCount());
		String[] titles = app.getResources().getStringArray(R.array.Audio550106_track_titles);
		for (int i = 0; i < titles.length; i++) {
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		}
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void rowTapPlaysThroughTheServiceAndTheControlsFollowIt() {
		start();
		row(screen, 0).performClick();
		runPlayer();
		AudioService service = player.get();
		assertTrue(service.isPlaying());
		assertEquals("Track One", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// 2100 ms of idling shows 0:02, and the seek bar progress divided by 1000 in integer
		// arithmetic is also 2.
		idle(2100);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Web Song", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Track One", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffleAndRepeatChangeTheModeTellTheUserAndAreRemembered() {
		start();
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
		selectOption(R.id.repeat_mode_all);
		// Repeat-all and shuffle-off are set through the options menu; the restart below shows
		// that both were saved.
		selectOption(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

		controller.pause().stop().destroy();
		start();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		click(R.id.indicator_repeat);
		// From repeat-all, the indicator moves on to repeat off.
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackTextFromTheOptionsAndTheContextMenu() {
		start();
		selectOption(R.id.share);
		// With nothing playing, the share text names the app's default share name.
		assertEquals(app.getString(R.string.listening_to, AppHelper.getShareName(app, AppHelper.getDefaultShareSource(app))),
				sharedText(screen));
		selectContext(1, 4);
		// Group 4 is share: a row that is not playing puts its title and URL inside the
		// listening_to text.
		assertEquals(app.getString(R.string.listening_to, "Web Song http://127.0.0.1:8765/song.wav"), sharedText(screen));

		row(screen, 1).performClick();
		runPlayer();
		selectOption(R.id.share);
		// For the playing track only the title goes into listening_to, and the URL is appended
		// after it.
		assertEquals(app.getString(R.string.listening_to, "Web Song") + " http://127.0.0.1:8765/song.wav", sharedText(screen));
	}

	@Test
	public void aTrackWithNeitherTitleNorUrlSharesTheAppInstead() {
		start();
		AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(0);
		// An empty title and a null URL leave nothing to share, so the app name is shared instead.
		item.title = "";
		item.url = null;
		selectContext(0, 4);
		assertEquals(app.getString(R.string.listening_to, AppHelper.getShareName(app, AppHelper.getDefaultShareSource(app))),
				sharedText(screen));
	}

	@Test
	public void stopFromTheOptionsMenuStopsThePlayer() {
		start();
		row(screen, 2).performClick();
		runPlayer();
		assertTrue(player.get().isPlaying());
		selectOption(R.id.stop);
		assertTrue(player.get().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Stopping resets the elapsed time to 0:00.
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsSongAndListeners() throws Exception {
		start();
		// The stream row is pointed at the local server, which answers its status page too; group
		// 6 is track info.
		item(2).url = serve(200, "<html><body>3,1,5,100,2,128,Test Song</body></html>", new CountDownLatch(0)) + "stream";
		selectContext(2, 6);
		Dialog info = trackInfoDialog();
		assertEquals("Live Stream\n\nTest Song", text(info, R.id.title_text));
		// The status page fields 3,1,5,100,2,128 appear as 3 listeners with 2 unique, a peak of 5,
		// a maximum of 100 and 128 kbps, and the song title follows the stream title.
		assertEquals(app.getString(R.string.metadata_status_online) + "\n" + app.getString(R.string.metadata_current_listeners, 3, 2)
				+ "\n" + app.getString(R.string.metadata_peak_listeners, 5) + "\n" + app.getString(R.string.metadata_max_listeners, 100)
				+ "\n" + app.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
		assertEquals("The live radio stream", text(info, R.id.description_text));
		assertNull(text(info, R.id.artist_text));
	}

	@Test
	public void aStreamWithoutAStatusPageShowsNoStatusAndIsNotAskedAgain() throws Exception {
		start();
		item(2).url = serve(404, "not found", new CountDownLatch(0)) + "stream";
		selectContext(2, 6);
		Dialog info = trackInfoDialog();
		assertEquals("Live Stream", text(info, R.id.title_text));
		// With a 404 status page the status field is hidden.
		assertNull(text(info, R.id.shoutcast_text));
		info.cancel();
		idle();

		selectContext(2, 6);
		assertEquals("Live Stream", text(trackInfoDialog(), R.id.title_text));
		// One request in all: the second lookup did not ask for the status page again.
		assertEquals(1, requests.get());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// Every file-descriptor source maps to "track1.wav", so the tags below belong to the asset
		// row.
		DataSource.setFileDescriptorTransform((fd, offset) -> "track1.wav");
		ShadowMediaMetadataRetriever.addMetadata("track1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata("track1.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
		ShadowMediaMetadataRetriever.addMetadata("track1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		start();
		selectContext(0, 6);
		Dialog info = trackInfoDialog();
		assertEquals("Track One", text(info, R.id.title_text));
		assertEquals("The Band", text(info, R.id.artist_text));
		assertEquals("First Album", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertEquals("A short tone bundled with the app", text(info, R.id.description_text));
	}

	@Test
	public void aRotationWhileAnAssetIsLookedUpAndTheListIsStillComingShowsTheTrack() throws Exception {
		// An executor that never runs the lookup, so it is still pending across the rotation.
		ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
		start();
		selectContext(0, 6);
		// The manager's saved status is set to LOADING, so the recreated screen treats the list as
		// still coming.
		app.getSharedPreferences("com.dj.soda.populer.Audio550106.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		screen = controller.recreate().get();
		screen.showDialog(3); // as Android shows the managed progress dialog again
		assertEquals("Track One", text(trackInfoDialog(), R.id.title_text));
	}

	@Test
	public void theTrackTheScreenIsStartedWithPlaysOnceAndGoesOnAfterARotation() {
		// The screen is started with a track to play at position 0.
		controller = Robolectric.buildActivity(Audio550106.class,
				new Intent(app, Audio550106.class).putExtra("AutoPlayTrack", 0)).setup();
		runPlayer();
		assertTrue(player.get().isPlaying());
		idle(2100);
		controller.recreate();
		runPlayer();
		// The position is 2000 ms or more, so playback went on after the rotation rather than
		// starting again.
		assertTrue(player.get().getCurrentPosition() >= 2000);
	}

	@Test
	public void theProgressDialogWithNoTrackToLookUpGivesTheErrorToast() {
		start();
		// Shows the managed progress dialog with no lookup behind it.
		screen.showDialog(3);
		idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
		start();
		CountDownLatch hold = new CountDownLatch(1);
		// The hold latch keeps the status page answer back until the dialog has been cancelled.
		item(2).url = serve(200, "3,1,5,100,2,128,Test Song", hold) + "stream";
		selectContext(2, 6);
		// The task is taken before the cancel, while the screen still holds it.
		MetadataTask task = screen.pendingTask;
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertTrue(task.isCancelled());
		hold.countDown();
		// About half a second for the released answer to arrive and be ignored.
		for (int i = 0; i < 50; i++) {
			idle();
			Thread.sleep(10);
		}
		assertFalse(screen.showingTrackInfo);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void notificationSoundAsksToWriteSettingsThenForStorageThenSetsTheTrack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setCanWriteSettings(false);
		start();
		// Group 2 is the notification sound on row 1; without the write-settings right an
		// explaining dialog comes first.
		selectContext(1, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// Request code 50 identifies the write-settings screen.
		assertEquals(50, settings.requestCode);

		setCanWriteSettings(true);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// After settings, storage permission is requested with request code 2.
		assertEquals(2, request.requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

		Intent set = nextStarted(SetRingtoneService.class);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Web Song", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("audio", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
	}

	@Test
	public void aLiveStreamOrMissingStorageIsNotSetAsASound() {
		grantAll();
		// The permission is granted but storage is removed, so the asset row cannot be set as a
		// sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start();
		selectContext(0, 3);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted, the stream row is still refused; group 3 is the alarm sound.
		selectContext(2, 3);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// Neither refusal started the ringtone service.
		assertNull(nextStarted(SetRingtoneService.class));
	}

	@Test
	public void downloadCancelAndDeleteAreOfferedOnTheRowsTheyApplyTo() throws Exception {
		grantAll();
		start();
		String song = serve(200, "RIFF song", new CountDownLatch(0)) + "song.wav";
		item(1).url = song;
		List<Integer> groups = groups(contextMenu(screen, 1));
		// The row offers groups 11 and 12, download-and-play and download, but not 13 or 19,
		// cancel and delete.
		assertTrue(groups.containsAll(Arrays.asList(11, 12)) && !groups.contains(13) && !groups.contains(19));
		// The stream row gets no download entry.
		assertFalse(groups(contextMenu(screen, 2)).contains(12));

		selectContext(1, 12);
		groups = groups(contextMenu(screen, 1));
		// While queued, only cancel (13) is offered.
		assertTrue(groups.contains(13) && !groups.contains(11) && !groups.contains(12) && !groups.contains(19));
		selectContext(1, 13);
		File file = download(song);
		// download() consumed the first FileDownloader intent; the cancel comes next, and the file
		// is still downloaded.
		assertEquals(P + "FileDownloader.action.CANCEL", nextStarted(FileDownloader.class).getAction());
		groups = groups(contextMenu(screen, 1));
		// Once the file is cached, only delete (19) is offered.
		assertTrue(groups.contains(19) && !groups.contains(11) && !groups.contains(12) && !groups.contains(13));

		selectContext(1, 19);
		// Polls for up to 500 ms until the cache unpins the entry.
		waitFor(() -> !cache.get().getCacheItem(song).pinned, 500, 0);
		assertFalse(file.exists());
		groups = groups(contextMenu(screen, 1));
		// After the delete, both download entries are offered again.
		assertTrue(groups.containsAll(Arrays.asList(11, 12)) && !groups.contains(19));
	}

	@Test
	public void downloadAndPlayPlaysTheTrackOnceItIsInTheCache() throws Exception {
		grantAll();
		start();
		String song = serve(200, "RIFF song", new CountDownLatch(0)) + "song.wav";
		item(1).url = song;
		selectContext(1, 11);
		// Download-and-play queues the track; once the cache holds the file, runPlayer delivers
		// the play command for row 1.
		download(song);
		runPlayer();
		assertTrue(player.get().isPlaying());
		assertEquals(1, player.get().getPlaylist().getCurrentIndex());
		assertEquals("Web Song", text(R.id.track_title));
	}

	@Test
	public void pauseResumeRestartAndStopAreOfferedForTheCurrentTrack() {
		start();
		selectContext(0, 14);
		runPlayer();
		assertTrue(player.get().isPlaying());
		// The playing row offers pause (16), stop (17) and play-from-start (18), while other rows
		// keep play (14).
		assertTrue(groups(contextMenu(screen, 0)).containsAll(Arrays.asList(16, 17, 18)));
		assertTrue(groups(contextMenu(screen, 1)).contains(14));
		idle(2100);

		selectContext(0, 16);
		runPlayer();
		assertTrue(player.get().isPaused());
		selectContext(0, 18);
		// Play-from-start sets the position back to 0 while the track stays paused.
		assertEquals(0, player.get().getCurrentPosition());
		selectContext(0, 15);
		runPlayer();
		assertTrue(player.get().isPlaying());
		selectContext(0, 17);
		runPlayer();
		assertTrue(player.get().isStopped());
		// Once stopped, the row offers play again.
		assertTrue(groups(contextMenu(screen, 0)).contains(14));
	}
}
