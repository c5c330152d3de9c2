/*
 * Tests the playlist service Audio574089_PlaylistManager and the Playlist model under Robolectric.
 * send starts the service with an action, and the service's results arrive as local broadcasts. A
 * receiver registered before each test collects those broadcasts into a list, and await polls that
 * list through Host.waitFor. Remote M3U and PLS files come from a loopback HTTP server that serve
 * starts and the teardown stops. Tests that open the screen check that loaded or expanded lists
 * reach its RecyclerView adapter, and the last two tests drive Playlist navigation directly,
 * without the service.
 */
package com.soldeno.lagudidikempot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action and broadcast names are this prefix plus "action." or "broadcast." and a name, e.g.
	 * PREFIX + "broadcast.PLAYLIST_SAVED".
	 */
	private static final String PREFIX = "com.soldeno.lagudidikempot.Audio574089.PlaylistManager.";
	/**
	 * Prefix for the extras FILENAME, MAX_AGE_MILLISECS, STATUS and PLAYLIST_ID used below.
	 */
	private static final String EXTRA = "com.soldeno.lagudidikempot.PlaylistManager.extra.";
	/**
	 * File in app-private storage that SAVE writes and LOAD reads; tests look for it with
	 * getFileStreamPath.
	 */
	private static final String FILE = "Audio574089_playlist.json";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast caught during one test, in arrival order; tests clear it when an earlier
	 * broadcast of the same action would otherwise satisfy a later await.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private HttpServer server;
	private ActivityController<Audio574089> screen;

	@Before
	public void listen() {
		// ERROR plus the four PLAYLIST_ actions; await can only ever find an action registered
		// here.
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
		for (String action : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"})
			filter.addAction(PREFIX + "broadcast.PLAYLIST_" + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void stop() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Only some tests open the screen or start a server, hence the null checks.
		if (screen != null)
			screen.pause().stop().destroy();
		if (server != null)
			server.stop(0);
	}

	/**
	 * Polls until an intent with the given action is in received and returns it; when several
	 * match, the loop keeps overwriting found, so the latest wins. The one-element array lets the
	 * lambda set the result, since a lambda may only capture effectively final locals.
	 */
	private Intent await(String broadcast) {
		Intent[] found = new Intent[1];
		Host.waitFor(() -> {
			for (Intent intent : received)
				if (intent.getAction().equals(PREFIX + "broadcast." + broadcast))
					found[0] = intent;
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Every request names the same FILE; LOAD compares the file's age with the max age, so one day
	 * counts as fresh while 10 ms after a 20 ms sleep gives STALE.
	 */
	private void send(String action, long maxAge) {
		app.startService(new Intent(PREFIX + "action." + action, null, app, Audio574089_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
	}

	/**
	 * Binds port 0 so the OS picks a free port; each request path is looked up in files, and a
	 * path not in the map gets 404.
	 */
	private String serve(Map<String, String> files) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = files.get(exchange.getRequestURI().getPath());
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// In HttpServer a length of -1 means no body, while 0 would mean a chunked body of
			// unknown length, so an empty body must use -1.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// Reads back the port actually bound, since port 0 was asked for.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Used to check that the screen shows the very items held by the manager's current playlist.
	 */
	private AudioListAdapter adapter() {
		return (AudioListAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
	}

	@Test
	public void expandPutsTheEntriesOfM3uAndPlsInPlaceOfTheirTrack() throws Exception {
		// a.m3u holds a relative entry and an entry of length -1; b.pls holds one titled entry of
		// length -1 and one untitled 300-second entry.
		String base = serve(Map.of(
				"/a.m3u", "#EXTM3U\n#EXTINF:120,Song\nsong.mp3\n#EXTINF:-1,Radio\nhttp://h/live\n",
				"/b.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://h/pls\nTitle1=Pls Radio\nLength1=-1\n"
						+ "File2=http://h/tune\nLength2=300\n"));
		// Four parallel arrays give each track's file, title, description and type; PLAYLIST
		// entries are fetched from the server and replaced by their contents.
		Playlist playlist = new Playlist.PlaylistExpander("id", "").expand(
				new String[]{"track_1.wav", base + "/a.m3u", base + "/b.pls"}, new String[]{"T", "M", "P"},
				new String[]{"d", "dm", "dp"}, new String[]{"ASSET", "PLAYLIST", "PLAYLIST"}).build();
		// song.mp3 is resolved against the M3U's URL (base + "/song.mp3"), length -1 makes
		// LIVE_STREAM, the untitled PLS entry takes its parent's title "P", and each entry keeps
		// its parent's description.
		assertEquals(Arrays.asList(new AudioItem("track_1.wav", "T", "d", AudioItem.Type.ASSET),
				new AudioItem(base + "/song.mp3", "Song", "dm", AudioItem.Type.URL),
				new AudioItem("http://h/live", "Radio", "dm", AudioItem.Type.LIVE_STREAM),
				new AudioItem("http://h/pls", "Pls Radio", "dp", AudioItem.Type.LIVE_STREAM),
				new AudioItem("http://h/tune", "P", "dp", AudioItem.Type.URL)), playlist.items);
	}

	@Test
	public void savedListIsLoadedFreshIntoTheScreen() {
		screen = Robolectric.buildActivity(Audio574089.class).setup();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio574089/playlist_0", "");
		expander.addTracks(new String[]{"track_3.wav"}, new String[]{"Night Tone"}, new String[]{"saved"},
				new String[]{"ASSET"});
		// The manager's current playlist is set through a static setter, and SAVE writes whatever
		// playlist is current.
		Audio574089_PlaylistManager.setCurrentPlaylist(expander.build());
		send("SAVE", 0);
		await("PLAYLIST_SAVED");
		assertTrue(app.getFileStreamPath(FILE).isFile());

		// Cleared so the playlist seen after LOAD can only come from the file.
		Audio574089_PlaylistManager.setCurrentPlaylist(null);
		// Max age of one day (24 × 60 × 60 × 1000 = 86,400,000 ms), so the file just written is
		// fresh.
		send("LOAD", 86400000L);
		assertEquals(FILE, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
		Playlist loaded = Audio574089_PlaylistManager.getCurrentPlaylist();
		assertEquals(expander.build().items, loaded.items);
		assertEquals(1, adapter().getItemCount());
		// assertSame shows the adapter holds the loaded items themselves, not copies.
		assertSame(loaded.getItem(0), adapter().getItem(0));
	}

	@Test
	public void missingOrStaleFileIsNotLoaded() throws Exception {
		// Nothing was saved yet in this test, so LOAD reports NOT_FOUND.
		send("LOAD", 86400000L);
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		new Playlist.PlaylistFile(new Playlist.PlaylistExpander(app).build()).save(app, FILE);
		// Cleared so await cannot return the earlier NOT_FOUND broadcast.
		received.clear();
		// Sleeping 20 ms makes the file older than the 10 ms max age sent next.
		Thread.sleep(20);
		send("LOAD", 10);
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void refreshExpandsTheScreensArraysAndSavesTheList() throws Exception {
		screen = Robolectric.buildActivity(Audio574089.class).setup();
		// Refresh expands the playlist built from the screen's resource arrays and reports its id
		// in PLAYLIST_EXPANDED.
		screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals("Audio574089/playlist_0", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		await("PLAYLIST_SAVED");
		Playlist expanded = Audio574089_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.getCount());
		assertEquals(new AudioItem("track_3.wav", "Night Tone", "A short tone at 220 Hz", AudioItem.Type.ASSET),
				expanded.getItem(2));
		assertSame(expanded.getItem(0), adapter().getItem(0));

		// Reads the saved file back and rebuilds a Playlist from it, which must match the expanded
		// items.
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		assertEquals(expanded.items, new Playlist(file, app).items);

		// With the screen stopped, the manager itself hands the expanded list to the service.
		screen.pause().stop();
		// Drops the first refresh's broadcasts so await waits for the second.
		received.clear();
		screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		await("PLAYLIST_EXPANDED");
		assertSame(Audio574089_PlaylistManager.getCurrentPlaylist(), Host.service(AudioService.class).getPlaylist());
		// Destroyed here and set to null because it is already paused and stopped, so the teardown
		// skips it.
		screen.destroy();
		screen = null;
	}

	@Test
	public void refreshWithARemotePlaylistAnswering404ReportsErrorExpanding() throws Exception {
		// No files are served, so the only track URL answers 404.
		String url = serve(Map.of()) + "/gone.m3u";
		Audio574089_PlaylistManager manager = Host.service(Audio574089_PlaylistManager.class);
		Context base = manager.getBaseContext();
		Resources res = base.getResources();
		// Resources that answer the track-files and track-types arrays with the one remote URL and
		// PLAYLIST, passing every other id through.
		Resources arrays = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return id == R.array.Audio574089_track_files ? new String[]{url}
						: id == R.array.Audio574089_track_types ? new String[]{"PLAYLIST"} : super.getStringArray(id);
			}
		};
		// mBase is the field ContextWrapper delegates to, so swapping it makes the manager read
		// the arrays above.
		ReflectionHelpers.setField(manager, "mBase", new ContextWrapper(base) {
			@Override
			public Resources getResources() {
				return arrays;
			}
		});
		screen = Robolectric.buildActivity(Audio574089.class).setup();
		screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		// A failed expansion leaves no playlist file behind.
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void movesAtTheEndsFollowRepeatMode() {
		Playlist playlist = new Playlist();
		playlist.items = Arrays.asList(new AudioItem(), new AudioItem(), new AudioItem());
		playlist.setCurrentIndex(2);
		// Index 2 is the last item; with repeat OFF an automatic move past the end fails and the
		// index stays 2.
		assertFalse(playlist.moveNext(Playlist.MoveType.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays index 2 on an automatic move, but a manual move at the end still
		// fails.
		assertTrue(playlist.moveNext(Playlist.MoveType.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.moveNext(Playlist.MoveType.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: 2 to 0 forward, then 0 back to 2.
		assertTrue(playlist.moveNext(Playlist.MoveType.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.movePrevious());
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// Back in OFF mode, moving before index 0 fails and leaves it at 0.
		playlist.setCurrentIndex(0);
		assertFalse(playlist.movePrevious());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleMovesFollowShuffleOrder() {
		Playlist playlist = new Playlist();
		playlist.items = Arrays.asList(new AudioItem(), new AudioItem(), new AudioItem());
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		// Moves follow this order rather than the indexes: from item 2 to 0 to 1. At 1, the end of
		// the order, an automatic move fails; moving back goes 1 to 0 to 2 and fails at 2, the
		// head of the order.
		playlist.shuffleOrder = Arrays.asList(2, 0, 1);
		playlist.setCurrentIndex(2);
		assertTrue(playlist.moveNext(Playlist.MoveType.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveNext(Playlist.MoveType.AUTOMATIC));
		assertEquals(1, playlist.getCurrentIndex());
		assertFalse(playlist.moveNext(Playlist.MoveType.AUTOMATIC));
		assertTrue(playlist.movePrevious());
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.movePrevious());
		assertFalse(playlist.movePrevious());
		assertEquals(2, playlist.getCurrentIndex());
	}
}
