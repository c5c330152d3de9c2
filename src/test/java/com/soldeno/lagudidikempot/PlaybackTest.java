/*
 * Robolectric tests that drive the Audio574089 screen and AudioService through views, menu items
 * and intents, then check both the service's state and what the screen shows. Host delivers the
 * screen's starts and binds and gives the shadow media player each asset's length from its WAV
 * header. That is why time only passes through idle(ms), which moves the main looper's clock
 * forward and lets tracks reach their end. The playlist checked here holds Morning Tone at row 0
 * and Evening Tone at row 1; the totals the tests show, "0:02", give a track length of about 2 s.
 * Each launched screen is kept and torn down after the test.
 */
package com.soldeno.lagudidikempot;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Holds every screen launched, including a second launch, so close() can destroy all of them.
	 */
	private final List<ActivityController<Audio574089>> screens = new ArrayList<>();
	private Audio574089 screen;

	private Audio574089 launch(Intent intent) {
		screens.add(Robolectric.buildActivity(Audio574089.class, intent).setup());
		screen = screens.get(screens.size() - 1).get();
		// Host posts the bind's connection to the main looper, so idling here lets the screen
		// reach the service before the test acts.
		ShadowLooper.idleMainLooper();
		return screen;
	}

	@After
	public void close() {
		for (ActivityController<Audio574089> controller : screens)
			controller.pause().stop().destroy();
	}

	private static AudioService service() {
		return Host.service(AudioService.class);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private View row(int i) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// RecyclerView creates no child views until it is measured and laid out. The fixed 1000 ×
		// 2000 size is meant to fit every row, so that child i is row i.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return list.getChildAt(i);
	}

	private void tap(int i) {
		row(i).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private int index() {
		return service().getPlaylist().getCurrentIndex();
	}

	private static SharedPreferences prefs() {
		// The preferences file where the screen keeps its shuffle and repeat modes between
		// launches.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.soldeno.lagudidikempot.AudioActivity", 0);
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due, including the
		// shadow player's progress and completion.
		ShadowLooper.idleMainLooper(ms, MILLISECONDS);
	}

	@Test
	public void tappingARowPlaysItAndTheControlsShowIt() {
		launch(null);
		tap(1);
		assertTrue(service().isPlaying());
		assertEquals("Evening Tone", service().getCurrentItem().title);
		assertEquals("Evening Tone", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
	}

	@Test
	public void pausePlayAndStopDriveTheServiceAndTheControlsFollow() {
		launch(null);
		tap(0);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service().getState());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		int position = service().getCurrentPosition();
		// While paused, the current time blinks: it is hidden after 500 ms and shown again after
		// the next 500 ms. The position does not change meanwhile.
		idle(500);
		assertFalse(shown(R.id.time_current));
		idle(500);
		assertTrue(shown(R.id.time_current));
		assertEquals(position, service().getCurrentPosition());

		click(R.id.play);
		assertEquals(AudioService.State.Playing, service().getState());
		assertTrue(shown(R.id.pause));
		idle(500);
		assertTrue(shown(R.id.time_current));
		assertTrue(service().getCurrentPosition() > position);

		shadowOf(screen).clickMenuItem(R.id.stop);
		ShadowLooper.idleMainLooper();
		assertEquals(AudioService.State.Stopped, service().getState());
		// A stopped service reports position -1; the seek bar and the title are reset to match.
		assertEquals(-1, service().getCurrentPosition());
		assertTrue(shown(R.id.play));
		assertEquals("", text(R.id.track_title));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void pausedTimeStopsBlinkingWhileTheScreenIsStoppedAndBlinksAgainOnReturn() {
		launch(null);
		tap(0);
		click(R.id.pause);
		screens.get(0).pause().stop();
		// Four half-second steps with the screen stopped: the time stays visible, so no blink runs
		// in the background.
		for (int i = 0; i < 4; i++) {
			idle(500);
			assertTrue(shown(R.id.time_current));
		}
		screens.get(0).restart().resume();
		ShadowLooper.idleMainLooper();
		idle(500);
		assertFalse(shown(R.id.time_current));
	}

	@Test
	public void previousAndNextMoveTheServiceOrOnlyTheIndexWhenNothingPlays() {
		launch(null);
		// With nothing playing, next moves only the playlist index (to 1 after two clicks). The
		// service stays stopped and the activated row follows the index.
		click(R.id.next);
		click(R.id.next);
		assertTrue(service().isStopped());
		assertEquals(1, index());
		assertEquals(-1, service().getCurrentPosition());
		assertTrue(row(1).isActivated());

		tap(0);
		click(R.id.prev);
		assertEquals(0, index());
		click(R.id.next);
		assertTrue(service().isPlaying());
		assertEquals("Evening Tone", service().getCurrentItem().title);
		assertEquals("Evening Tone", text(R.id.track_title));
		click(R.id.prev);
		assertTrue(service().isPlaying());
		assertEquals("Morning Tone", service().getCurrentItem().title);
	}

	@Test
	public void draggingTheSeekBarSeeksTheService() {
		launch(null);
		tap(0);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, which is what a drag would produce,
		// since the shadow does not simulate touch.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(1000, service().getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
		assertEquals(1000, bar.getProgress());
	}

	@Test
	public void shuffleFollowsTheShuffleOrderAndIsKeptForTheNextScreen() {
		launch(null);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylistMode());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		// The order is read after shuffle has been turned on; next has to follow it, step by step,
		// from the tapped row.
		List<Integer> order = service().getPlaylist().shuffleOrder;
		tap(order.get(0));
		click(R.id.next);
		assertEquals(order.get(1).intValue(), index());
		click(R.id.next);
		assertEquals(order.get(2).intValue(), index());

		// The new screen reads SHUFFLE back from the preferences, so the same click now turns
		// shuffle off.
		launch(null);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatModesCycleKeptAndDecideWhatFollowsATrack() {
		launch(null);
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
		tap(2);
		// 2100 ms carries track 2 past its roughly 2 s end. With ONE_TRACK it starts over, so the
		// position is under 1 s.
		idle(2100);
		assertTrue(service().isPlaying());
		assertEquals(2, index());
		assertTrue(service().getCurrentPosition() < 1000);

		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		// With repeat on all songs, the end of track 2 wraps around to index 0.
		idle(2000);
		assertTrue(service().isPlaying());
		assertEquals(0, index());

		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
		tap(1);
		// With repeat off, track 1 ends and track 2 plays; once track 2 ends, nothing follows and
		// the service stops.
		idle(2100);
		assertTrue(service().isPlaying());
		assertEquals(2, index());
		idle(2000);
		assertTrue(service().isStopped());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void failingTracksAreSkippedUntilTheLimitThenTheServiceStopsWithAnError() throws IOException {
		launch(null);
		// A URI that doesn't exist makes row 0 fail: the error count becomes 1 and playback moves
		// on to Evening Tone. Completing a track resets the count to 0.
		service().getPlaylist().items.get(0).uri = "missing.wav";
		tap(0);
		assertEquals(1, service().errorCount);
		assertTrue(service().isPlaying());
		assertEquals("Evening Tone", service().getCurrentItem().title);
		idle(2100);
		assertEquals(0, service().errorCount);

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		for (int i = 1; i <= 3; i++)
			try (AssetFileDescriptor afd = screen.getAssets().openFd("track_" + i + ".wav")) {
				// DataSource.toDataSource builds its key through the transform Host installs, so
				// each exception matches the source the service opens for that asset.
				ShadowMediaPlayer.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new IOException());
			}
		tap(1);
		// Starting at row 1 with repeat on all songs, each of the three tracks fails in turn. The
		// third failure stops the service, and the title shows the message naming Morning Tone.
		assertEquals(3, service().errorCount);
		assertTrue(service().isStopped());
		assertEquals(screen.getString(R.string.audio_service_unable_to_play, "Morning Tone"), text(R.id.track_title));
	}

	@Test
	public void theLaunchingIntentsTrackPlaysOnceTheServiceIsBound() {
		// The AutoPlayTrack extra names row 1, which starts only after the bind that launch()
		// idles through.
		launch(new Intent(RuntimeEnvironment.getApplication(), Audio574089.class).putExtra("AutoPlayTrack", 1));
		assertTrue(service().isPlaying());
		assertEquals("Evening Tone", text(R.id.track_title));
		assertTrue(row(1).isActivated());
	}
}
