/*
 * Each test opens Audio574089 fresh through an ActivityController and destroys it afterwards.
 * Helpers reach rows through the RecyclerView's LinearLayoutManager, open a row's context menu
 * with a long click, read the text of a share intent, and start playback by clicking a row and
 * waiting until AudioService plays. Assertions rely on the three shipped tracks and their titles
 * and descriptions.
 */
package com.soldeno.lagudidikempot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen Audio574089: opening it, share, go to current track, and keeping state across
 * recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private ActivityController<Audio574089> controller;
	private Audio574089 activity;

	@Before
	public void open() {
		controller = Robolectric.buildActivity(Audio574089.class).setup();
		activity = controller.get();
		Host.waitFor(() -> true);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private LinearLayoutManager rows() {
		return (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
	}

	/**
	 * A long click on a row must show the context menu as an AlertDialog; the cast fails
	 * otherwise.
	 */
	private AlertDialog contextMenu(int position) {
		rows().findViewByPosition(position).performLongClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Consumes the next started activity, requires a plain-text ACTION_SEND, and returns its text.
	 */
	private String shared() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * Blocks until the service plays, so later steps see this row as the current track.
	 */
	private void play(int position) {
		rows().findViewByPosition(position).performClick();
		Host.waitFor(() -> Host.service(AudioService.class).isPlaying());
	}

	@Test
	public void opensWithShippedTracksAndNoTrack() {
		View screen = activity.getWindow().getDecorView();
		assertEquals("Audio Player", activity.getSupportActionBar().getTitle().toString());
		String[] titles = {"Morning Tone", "Evening Tone", "Night Tone"};
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < 3; i++) {
			View row = rows().findViewByPosition(i);
			assertEquals(titles[i], text(row, R.id.audio_list_item_title));
			// Descriptions step down by 110 Hz per row: 440 - 110 × i gives 440, 330 and 220 for
			// rows 0 to 2.
			assertEquals("A short tone at " + (440 - 110 * i) + " Hz", text(row, R.id.audio_list_item_description));
		}
		assertEquals("No track", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals("0:00", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
		// Controls take colorPrimary of the theme's toolbar_theme (ThemeUtils).
		assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
	}

	@Test
	public void menuShareFallsBackToScreenTitleThenNamesPlayingTrack() {
		// With nothing playing, share falls back to the screen title.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Audio Player", shared());
		play(0);
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Morning Tone", shared());
	}

	@Test
	public void rowContextMenuListsItsItemsAndSharesTheRow() {
		AlertDialog dialog = contextMenu(1);
		assertEquals("Evening Tone", shadowOf(dialog).getTitle().toString());
		ListAdapter items = dialog.getListView().getAdapter();
		// Entries in order; index 4 is Share.
		String[] expected = {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
		assertEquals(expected.length, items.getCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], items.getItem(i).toString());
		shadowOf(dialog).clickOnItem(4);
		assertEquals("Listening to Evening Tone", shared());
	}

	/**
	 * The 300dp height keeps all rows from fitting, so scrolling can move row 2 on and off screen.
	 */
	@Test
	@Config(qualifiers = "h300dp")
	public void goToCurrentTrackScrollsToItOrSaysThereIsNone() {
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		// Row 2 must have a view before it can be clicked, so it is scrolled into view first.
		rows().scrollToPosition(2);
		Host.waitFor(() -> rows().findViewByPosition(2) != null);
		play(2);
		// Waits until row 2's view is gone, so only the menu item can bring it back.
		rows().scrollToPosition(0);
		Host.waitFor(() -> rows().findViewByPosition(2) == null);
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		Host.waitFor(() -> rows().findViewByPosition(2) != null);
		// No toast this time, because a track is current.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/**
	 * Stopping playback empties the title; the shuffle and repeat modes, the scroll position and
	 * row 1's open track-info dialog must all survive recreate.
	 */
	@Test
	@Config(qualifiers = "h300dp")
	public void recreationKeepsDialogPositionModesAndStatus() {
		play(0);
		shadowOf(activity).clickMenuItem(R.id.stop);
		Host.waitFor(() -> Host.service(AudioService.class).isStopped());
		assertEquals("", text(activity.getWindow().getDecorView(), R.id.track_title));
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		rows().scrollToPosition(2);
		Host.waitFor(() -> rows().findFirstCompletelyVisibleItemPosition() == 2);
		// Item 0 of the context menu is Track info.
		shadowOf(contextMenu(1)).clickOnItem(0);
		Host.waitFor(() -> activity.showingTrackInfo);

		controller.recreate();
		activity = controller.get();
		Host.waitFor(() -> true);
		assertTrue(activity.showingTrackInfo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Row 1's description shows the dialog came back for the same row.
		assertEquals("A short tone at 330 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));
		assertEquals(2, rows().findFirstCompletelyVisibleItemPosition());
		// A fresh menu lets the test read the checked states the recreated screen sets.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals("status text", "", text(activity.getWindow().getDecorView(), R.id.track_title));
	}
}
