/*
 * Tests the track-info dialog that the screen opens for a row through context-menu group 6. Asset
 * metadata is faked with ShadowMediaMetadataRetriever, keyed by the asset's file-descriptor range.
 * Live streams come from a Shoutcast stub or from an HTTP server that always answers 500. shown
 * returns null for a hidden field, so assertNull means the dialog hides it, and the screen's
 * public fields are read to check what it remembers between showings.
 */
package com.soldeno.lagudidikempot;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.soldeno.lagudidikempot.stubs.ShoutcastServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private ActivityController<Audio574089> screen;
	private Audio574089 activity;

	@Before
	public void setUp() {
		screen = Robolectric.buildActivity(Audio574089.class).setup();
		activity = screen.get();
		// Waits for the screen's playlist, since addStream appends to it.
		Host.waitFor(() -> ReflectionHelpers.getField(activity, "playlist") != null);
	}

	@After
	public void tearDown() {
		screen.pause().stop().destroy();
	}

	private Dialog trackInfo(int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		// Group 6 selects track info; the item id is the row position.
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		Host.waitFor(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String shown(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Appends after the three shipped tracks, so the stream is row 3.
	 */
	private String addStream(int port) {
		String uri = "http://127.0.0.1:" + port + "/live";
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		playlist.items.add(new AudioItem(uri, "Radio", "Live all night", AudioItem.Type.LIVE_STREAM));
		return uri;
	}

	/**
	 * Describes track_2.wav by its asset file descriptor, start offset and length; the metadata
	 * and the exception below are registered against this key.
	 */
	private DataSource track2() throws Exception {
		AssetFileDescriptor afd = activity.getAssets().openFd("track_2.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		return source;
	}

	/**
	 * Sends a raw HTTP/1.0 request and leaves the socket open, so the server counts a listener
	 * until it is closed.
	 */
	private static Socket listen(int port) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		OutputStream out = socket.getOutputStream();
		out.write("GET /stream HTTP/1.0\r\n\r\n".getBytes());
		out.flush();
		return socket;
	}

	@Test
	public void assetTrackShowsItsMetadataAndDescription() throws Exception {
		DataSource source = track2();
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Dusk");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Hours");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");

		// Row 1 is the Evening Tone track, track_2.wav, whose metadata was registered above.
		Dialog dialog = trackInfo(1);
		assertEquals("Dusk", shown(dialog, R.id.title_text));
		assertEquals("The Tones", shown(dialog, R.id.artist_text));
		assertEquals("Hours", shown(dialog, R.id.album_text));
		assertEquals("2024", shown(dialog, R.id.year_text));
		assertEquals("A short tone at 330 Hz", shown(dialog, R.id.description_text));
		assertNull(shown(dialog, R.id.shoutcast_text));
	}

	@Test
	public void unreadableAssetShowsThePlaylistsTitle() throws Exception {
		// Reading metadata fails, so the title falls back to the playlist's own title.
		ShadowMediaMetadataRetriever.addException(track2(), new IllegalArgumentException("bad media"));
		Dialog dialog = trackInfo(1);
		assertEquals("Evening Tone", shown(dialog, R.id.title_text));
		assertNull(shown(dialog, R.id.artist_text));
		assertEquals("A short tone at 330 Hz", shown(dialog, R.id.description_text));
	}

	@Test
	public void liveStreamShowsTheServersFiguresAndSong() throws Exception {
		// Two listeners connect and one leaves, giving 1 current and 2 peak; 32 and 128 appear as
		// max listeners and bitrate.
		try (ShoutcastServer server = new ShoutcastServer(0, new File("src/main/assets/track_1.wav"), "Night & Day", 32, 128);
				Socket first = listen(server.getPort()); Socket second = listen(server.getPort())) {
			Host.waitFor(() -> server.getCurrentListeners() == 2);
			second.close();
			Host.waitFor(() -> server.getCurrentListeners() == 1);
			addStream(server.getPort());

			Dialog dialog = trackInfo(3);
			String nl = System.lineSeparator();
			// The playlist title and the server's current song are separated by a blank line.
			assertEquals("Radio" + nl + nl + "Night & Day", shown(dialog, R.id.title_text));
			assertEquals(String.join(nl, "Stream is online", "Listeners: 1 (1 unique)", "Peak listeners: 2",
					"Max listeners: 32", "Bitrate: 128 kbps"), shown(dialog, R.id.shoutcast_text));
			assertEquals("Live all night", shown(dialog, R.id.description_text));
			assertNull(shown(dialog, R.id.artist_text));
			// lastBadHtml stays null because the status page was read.
			assertNull(activity.lastBadHtml);
		}
	}

	@Test
	public void streamWhoseStatusPageFailsShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// Every request is counted and answered with 500 and no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		try {
			String uri = addStream(server.getAddress().getPort());
			Dialog dialog = trackInfo(3);
			assertEquals("Radio", shown(dialog, R.id.title_text));
			assertEquals("Live all night", shown(dialog, R.id.description_text));
			assertNull(shown(dialog, R.id.shoutcast_text));
			// The failing stream's URI is recorded, and the server was asked exactly once.
			assertEquals(uri, activity.lastBadHtml);
			assertEquals(1, requests.get());

			// Robolectric prepares a managed dialog only once, so the second showing is read from the screen.
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			trackInfo(3);
			// The second showing has an empty Shoutcast text, and the count shows the server was
			// not asked again.
			assertEquals("Radio", activity.trackInfoTitle);
			assertEquals("", activity.trackInfoShoutcast);
			assertEquals(1, requests.get());
		} finally {
			server.stop(0);
		}
	}
}
