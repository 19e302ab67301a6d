/*
 * Holds a screen's tracks, which one is current and the order they play in, and builds, shuffles,
 * steps through, saves and reloads that list. PlaylistBuilder collects AudioItems from resource
 * arrays or, in setTracks, by fetching each RSS feed entry over the network; build() then makes
 * the Playlist and shuffles it when asked. next() and previous() move currentIndex through the
 * order array under the shuffle and repeat modes. PlaylistLoader writes the items, modes, order
 * and metadata as one JSON object to a private app file, and load() rebuilds a Playlist from it.
 * The builder and loader flags are volatile so another thread can poll and cancel them.
 */
package com.dj.soda.populer;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, the track chosen in it and the order it plays in. Built from the
 * screen's four parallel resource arrays (files, titles, descriptions, types); a `feed` entry is
 * expanded by the playlist manager into the tracks its RSS feed lists.
 */
public class Playlist {

	public enum LoadMode { AUTOMATIC }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the user asked for the next track; TRACK_ENDED: the player finished one. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** The folder under the app's assets that holds the asset tracks. */
	static final String ASSET_FOLDER = "audio";

	/**
	 * One generator shared by every shuffle.
	 */
	private static final Random RANDOM = new Random();

	public String id;
	public String name;
	public String folder = ASSET_FOLDER;
	public String ownerClassName;
	/**
	 * PlaylistLoader.save writes neither loadMode nor playbackState, so a loaded list has their
	 * defaults.
	 */
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** Metadata the manager carries from a list into its expansion, saved with it. */
	public String version;
	public String source;
	public String type;
	public String flags;

	private final List<AudioItem> items;
	/** The play order: positions in it hold indexes into items. */
	private int[] order;
	/**
	 * An index into items, not a play-order position; -1 means no current track. setCurrentIndex
	 * stores any value as given.
	 */
	private int currentIndex = -1;

	/**
	 * The list is kept as passed, not copied. The order starts as the identity 0..n-1, so an
	 * unshuffled list plays in item order.
	 */
	Playlist(List<AudioItem> items) {
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/** True when a track type in the arrays names an entry the manager must expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Walks both arrays only as far as the shorter one, and a feed type with an empty file
		// entry does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	/** Comparisons between lists need no set-up; the screens call this before them. */
	public static void prepare() {
	}

	/** The same logical list: the same id. */
	public boolean isSamePlaylist(Playlist other) {
		// Two lists with null ids are never the same, even when both ids are null.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same list object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** The same tracks in the same play order. */
	public boolean isSameList(Playlist other) {
		// Play order counts too, so the same tracks in another shuffle are not the same list.
		if (other == null || other.size() != size() || !Arrays.equals(order, other.order)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/** A new random play order. */
	public void shuffle() {
		List<Integer> positions = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			positions.add(i);
		}
		// Only the order array changes. currentIndex keeps pointing at the same item, which now
		// sits at a new position.
		Collections.shuffle(positions, RANDOM);
		for (int i = 0; i < order.length; i++) {
			order[i] = positions.get(i);
		}
	}

	/** Where the current track stands in the play order, -1 for none. */
	private int currentPosition() {
		// In SEQUENTIAL mode, position and index are the same number and the order array is
		// ignored, so an earlier shuffle has no effect while the mode is SEQUENTIAL. In SHUFFLE
		// mode the position is found by searching the order: with order [2,0,1] and currentIndex 0
		// it is 1.
		if (shuffleMode == ShuffleMode.SEQUENTIAL) {
			return isValidIndex(currentIndex) ? currentIndex : -1;
		}
		for (int p = 0; p < order.length; p++) {
			if (order[p] == currentIndex) {
				return p;
			}
		}
		return -1;
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SEQUENTIAL ? position : order[position];
	}

	/** Moves to the previous track in play order; at the first one only ALL_TRACKS wraps round. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int position = currentPosition();
		// At the first position, ALL_TRACKS sets the position to size so that the step below lands
		// on the last position.
		if (position == 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = items.size();
		}
		// With no current track (-1), this goes to the first position rather than the one before
		// it. With order [2,0,1] in SHUFFLE and currentIndex 0 (position 1), the new position is 0
		// and currentIndex becomes 2.
		position = position == -1 ? 0 : position - 1;
		currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Moves to the next track in play order. A finished track under ONE_TRACK plays again; past
	 * the last track only ALL_TRACKS wraps round, otherwise nothing moves and this returns false.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// The index stays put, and true tells the caller to play the same track again; a MANUAL
		// request still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// A position of -1 (no current track) becomes 0, so the first call starts at the head of
		// the order. With three tracks at position 2 this gives 3: ALL_TRACKS wraps to position 0,
		// while the other modes return false and leave currentIndex as it was.
		int position = currentPosition() + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** Builds a list from a screen's resource arrays, or by expanding them (feeds fetched). */
	public static class PlaylistBuilder {
		public String id;
		public String name;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String version;
		public String source;
		public String type;
		public String flags;

		/**
		 * Filled by addTracks and setTracks in call order; build() copies it.
		 */
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * pending is true until setTracks starts, and running is true while it runs. These flags
		 * and cancelled are volatile so another thread can poll or cancel a builder that is
		 * blocked on the network.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		/**
		 * Set when a feed fails. build() then gives null, even though the tracks added before the
		 * failure remain here.
		 */
		private boolean failed;

		public PlaylistBuilder(Context context) {
			name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of four parallel string arrays as they stand. */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descs = res.getStringArray(descsRes);
			String[] types = res.getStringArray(typesRes);
			// The files array sets the count, so titles, descriptions and types must be at least
			// as long. Feed entries stay here as single FEED tracks; only setTracks expands them.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descs[i], AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks of the arrays, each feed entry replaced by the tracks its feed lists.
		 * Blocks on the network; a feed that cannot be read makes build() give null.
		 */
		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descs, String[] types) {
			pending = false;
			running = true;
			try {
				// cancelled is read between entries, and inside readFeed between XML events. A
				// cancel therefore takes effect at the next check, not in the middle of a blocking
				// read.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType trackType = AudioItem.TrackType.parse(types[i]);
					if (trackType == AudioItem.TrackType.FEED) {
						// The entry's own title and description are not used; the feed's items
						// supply them.
						readFeed(files[i]);
					} else {
						tracks.add(new AudioItem(files[i], titles[i], descs[i], trackType));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				// The catch sits outside the loop, so the first failing feed also stops every
				// later entry from being added.
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		/** RSS 2.0: each item's title, description and enclosure url make a web track. */
		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// A non-200 answer becomes an IOException, which setTracks turns into a failed
				// build.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take the encoding from the XML declaration or
				// the stream.
				parser.setInput(in, null);
				String title = null, description = null, url = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						// Opening an item clears the previous item's values, so one item's title
						// cannot carry over into the next.
						if ("item".equals(tag)) {
							inItem = true;
							title = description = url = null;
						} else if (inItem && "title".equals(tag)) {
							title = parser.nextText();
						} else if (inItem && "description".equals(tag)) {
							description = parser.nextText();
						} else if (inItem && "enclosure".equals(tag)) {
							// Only the url attribute of the enclosure is kept.
							url = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						inItem = false;
						// An item without an enclosure url makes no track, while a missing title
						// or description gives a null field.
						if (url != null) {
							tracks.add(new AudioItem(url, title, description, AudioItem.TrackType.WEB));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return pending;
		}

		/** The list, or null when an expansion failed or was cancelled. */
		public Playlist build() {
			// A cancel at any time, even after setTracks has finished, also gives null.
			if (failed || cancelled) {
				return null;
			}
			// Built from a copy, so a later addTracks on this builder does not change a list
			// already built. currentIndex starts at -1.
			Playlist playlist = new Playlist(new ArrayList<>(tracks));
			playlist.id = id;
			playlist.name = name;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.version = version;
			playlist.source = source;
			playlist.type = type;
			playlist.flags = flags;
			// The shuffle happens once here; a SEQUENTIAL list keeps the identity order.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/** Saves a list to the app's files as JSON with the time of saving, and reads it back. */
	public static class PlaylistLoader {
		public enum Action { NONE, CANCEL }

		/**
		 * Set to CANCEL from another thread. isCancelled() turns it into the sticky cancelled flag
		 * that load polls.
		 */
		public volatile Action action = Action.NONE;
		/** When the loaded file was saved, in ms since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private Playlist loaded;
		private volatile boolean loading;
		private volatile boolean saving;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String file) throws IOException {
			loading = true;
			// failed starts as true so that any exception, thrown directly or wrapped, leaves it
			// set. Only the cancel return and the full success path clear it.
			failed = true;
			try {
				InputStream in = context.openFileInput(file);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					// Reads the whole file into memory before parsing, checking for a cancel after
					// each chunk of up to 8192 bytes.
					for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
						text.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				// A cancel during the read is not a failure: failed is cleared, loaded stays as it
				// was, and no exception is thrown.
				if (isCancelled()) {
					failed = false;
					return;
				}
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				// A cancel here only shortens the loop, and the partial list is still stored as
				// loaded. Missing url, title, description, album, artist or year come back as
				// null, while a missing or unknown type fails the whole load.
				for (int i = 0; i < array.length() && !isCancelled(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
							o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
					item.album = o.optString("album", null);
					item.artist = o.optString("artist", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
				Playlist p = new Playlist(items);
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.folder = json.optString("folder", ASSET_FOLDER);
				p.ownerClassName = json.optString("ownerClassName", null);
				p.version = json.optString("version", null);
				p.source = json.optString("source", null);
				p.type = json.optString("type", null);
				p.flags = json.optString("flags", null);
				// Unknown mode names make valueOf throw IllegalArgumentException, which is caught
				// below as not a playlist.
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray order = json.getJSONArray("order");
				// Copies only as many positions as both arrays hold. Extra saved positions are
				// ignored, and missing ones keep the identity order. currentIndex is not saved, so
				// the loaded list starts with no current track.
				for (int i = 0; i < order.length() && i < p.order.length; i++) {
					p.order[i] = order.getInt(i);
				}
				loaded = p;
				failed = false;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("not a playlist: " + file, e);
			} finally {
				loading = false;
			}
		}

		public void save(Context context, String file) throws IOException {
			saving = true;
			// failed stays true unless the file is fully written.
			failed = true;
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				// org.json drops a key whose value is null, and load's optString(..., null) turns
				// that absence back into null.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("version", playlist.version);
				json.put("source", playlist.source);
				json.put("type", playlist.type);
				json.put("flags", playlist.flags);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				JSONArray order = new JSONArray();
				for (int position : playlist.order) {
					order.put(position);
				}
				json.put("order", order);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("album", item.album).put("artist", item.artist).put("year", item.year));
				}
				json.put("items", items);
				// MODE_PRIVATE replaces any earlier file of that name. The file is opened only
				// after the whole JSON is built, so a JSONException leaves an existing file as it
				// was.
				OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				failed = false;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				saving = false;
			}
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}

		/**
		 * Once action is CANCEL the cancel sticks: setting action back to NONE does not clear
		 * cancelled.
		 */
		public boolean isCancelled() {
			if (action == Action.CANCEL) {
				cancelled = true;
			}
			return cancelled;
		}

		/** True when the last load or save ended in an error. */
		public boolean hasFailed() {
			return failed;
		}

		public Playlist getPlaylist(Context context) {
			// The context is not used. The result stays null until a load has read the whole file
			// and built a list.
			return loaded;
		}
	}
}
