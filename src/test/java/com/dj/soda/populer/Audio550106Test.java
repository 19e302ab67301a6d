package com.dj.soda.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio550106Test {
	private static final String P = "com.dj.soda.populer.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<Audio550106> controller;
	private Audio550106 screen;

	@Before
	public void bindServices() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		player = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + "audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	@After
	public void tearDown() {
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	private Audio550106 start() {
		controller = Robolectric.buildActivity(Audio550106.class).setup();
		screen = controller.get();
		idle();
		return screen;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The next started service of that class, dropping the others started before it. */
	private Intent nextStarted(Class<?> service) {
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
			player.withIntent(i).startCommand(0, 1);
			idle();
		}
	}

	private View row(int position) {
		RecyclerView list = list();
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		runPlayer();
	}

	private Menu optionsMenu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void selectOption(int id) {
		screen.onOptionsItemSelected(optionsMenu().findItem(id));
		runPlayer();
	}

	/** The row's context menu as the screen fills it on a long press. */
	private ContextMenuBuilder contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		return menu;
	}

	private List<Integer> groups(ContextMenuBuilder menu) {
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	private void selectContext(int position, int group) {
		ContextMenuBuilder menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				assertTrue(screen.onContextItemSelected(menu.getItem(i)));
				idle();
				return;
			}
		}
		throw new AssertionError("no group " + group + " in " + groups(menu));
	}

	private String sharedText() {
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		return shared.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listShowsTheTracksOfTheArrays() {
		start();
		RecyclerView list = list();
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
		row(0).performClick();
		runPlayer();
		AudioService service = player.get();
		assertTrue(service.isPlaying());
		assertEquals("Track One", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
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
		selectOption(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

		controller.pause().stop().destroy();
		start();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackTextFromTheOptionsAndTheContextMenu() {
		start();
		selectOption(R.id.share);
		assertEquals(app.getString(R.string.listening_to, AppHelper.getShareName(app, AppHelper.getDefaultShareSource(app))),
				sharedText());
		selectContext(1, 4);
		assertEquals(app.getString(R.string.listening_to, "Web Song http://127.0.0.1:8765/song.wav"), sharedText());

		row(1).performClick();
		runPlayer();
		selectOption(R.id.share);
		assertEquals(app.getString(R.string.listening_to, "Web Song") + " http://127.0.0.1:8765/song.wav", sharedText());
	}

	@Test
	public void aTrackWithNeitherTitleNorUrlSharesTheAppInstead() {
		start();
		AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(0);
		item.title = "";
		item.url = null;
		selectContext(0, 4);
		assertEquals(app.getString(R.string.listening_to, AppHelper.getShareName(app, AppHelper.getDefaultShareSource(app))),
				sharedText());
	}

	@Test
	public void stopFromTheOptionsMenuStopsThePlayer() {
		start();
		row(2).performClick();
		runPlayer();
		assertTrue(player.get().isPlaying());
		selectOption(R.id.stop);
		assertTrue(player.get().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}
}
