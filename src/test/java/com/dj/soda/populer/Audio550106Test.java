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
import android.view.MenuItem;
import android.view.View;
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
}
