/*
 * Drives the Harmonica activity under Robolectric on an 800x480 landscape screen and checks,
 * through synthetic touch events and direct menu calls, which raw samples the view's sound engine
 * plays, at what rate and volume, and where the ad banner sits and when it is replaced. Each test
 * gets a fresh activity from start, which also draws the view once. Helpers turn a fraction of the
 * width into a pixel x, aim at a strip near the bottom edge, and count the playbacks that
 * ShadowSoundPool records. idle advances the main looper's clock so queued fade steps and banner
 * refreshes run.
 */
package com.weltevex.android.harmonicaads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HarmonicaTest {
	/**
	 * Kept beside the activity so a test can later drive lifecycle steps such as pause.
	 */
	private ActivityController<Harmonica> controller;
	private Harmonica harmonica;
	private HarmonicaView view;
	private HarmonicaSoundEngine engine;
	private ViewGroup mainLayout;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(Harmonica.class).setup();
		harmonica = controller.get();
		mainLayout = harmonica.findViewById(R.id.main_layout);
		// The HarmonicaView must be the first child of main_layout; the banner test expects the ad
		// banner as the second.
		view = (HarmonicaView) mainLayout.getChildAt(0);
		engine = view.harmonicaSoundEngine;
		// The first draw happens before any test runs, so every test starts with the banner
		// already in place.
		draw();
	}

	private Bitmap draw() {
		// Needs the view laid out: createBitmap throws IllegalArgumentException on a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event whose down time and event time are the same instant, with meta
		// state 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A touch on a button, lifted again; the buttons stay toggled. */
	private void press(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** x of a chamber's centre; the harmonica is as wide as the view. */
	private float chamber(float normalizedX) {
		// The screen is 800 px wide, so chamber(0.458f) is 366.4 px.
		return view.getWidth() * normalizedX;
	}

	private float strip() {
		// 10 px above the bottom edge, where touches play notes rather than hit the top buttons.
		return view.getHeight() - 10;
	}

	private ShadowSoundPool pool() {
		return shadowOf(engine.soundPool);
	}

	private int plays(int rawId) {
		// Counts accumulate over the whole test, so each assertion sees every earlier play of that
		// sample.
		return pool().getResourcePlaybacks(rawId).size();
	}

	private void idle(long millis) {
		// Runs every message due on the main looper within that much simulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void startHandsTheEngineToTheViewInMainLayout() {
		assertSame(harmonica.harmonicaSoundEngine, engine);
		assertEquals(AudioManager.STREAM_MUSIC, harmonica.getVolumeControlStream());
	}

	@Test
	public void touchPlaysTheBlowNoteAndLiftFadesItToAStop() {
		touch(MotionEvent.ACTION_DOWN, chamber(0.458f), strip());
		assertEquals(1, plays(R.raw.blow_4));
		// A rate of 1.0 is the default key, D.
		assertEquals(1.0f, pool().getResourcePlaybacks(R.raw.blow_4).get(0).rate, 0.001f);
		touch(MotionEvent.ACTION_UP, chamber(0.458f), strip());
		// The lift starts a fade at once, but the stream keeps its id until the fade finishes.
		assertTrue(engine.volume[4] < 1.0f);
		assertNotEquals(0, engine.streamId[4]);
		idle(1000);
		assertEquals(0, engine.streamId[4]);
	}

	@Test
	public void slidePlaysTheNewNoteAndFadesTheOld() {
		touch(MotionEvent.ACTION_DOWN, chamber(0.458f), strip());
		// Sliding from 0.458 to 0.535 of the width moves into chamber 5 without a new down event.
		touch(MotionEvent.ACTION_MOVE, chamber(0.535f), strip());
		assertEquals(1, plays(R.raw.blow_5));
		assertTrue(engine.volume[4] < 1.0f);
		assertEquals(1.0f, engine.volume[5], 0f);
	}

	@Test
	public void drawButtonSwitchesToDrawNotes() {
		press(10, 10);
		touch(MotionEvent.ACTION_DOWN, chamber(0.305f), strip());
		assertEquals(1, plays(R.raw.draw_2));
		assertEquals(0, plays(R.raw.blow_2));
	}

	@Test
	public void chordButtonAddsBothNeighbours() {
		press(view.getWidth() - 10, 10);
		touch(MotionEvent.ACTION_DOWN, chamber(0.458f), strip());
		assertEquals(1, plays(R.raw.blow_3));
		assertEquals(1, plays(R.raw.blow_4));
		assertEquals(1, plays(R.raw.blow_5));
	}

	@Test
	public void screenShowsTheDrawButtonDownWhenDrawIsOn() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only pixel (4,4) is compared, so the up and down images must differ at that point.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		int up = BitmapFactory.decodeResource(harmonica.getResources(), R.drawable.draw_up, options).getPixel(4, 4);
		int down = BitmapFactory.decodeResource(harmonica.getResources(), R.drawable.draw_down, options).getPixel(4, 4);
		assertEquals(up, draw().getPixel(4, 4));
		// A down with no lift is enough to switch draw on and show the pressed image.
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(down, draw().getPixel(4, 4));
	}

	/** The options menu as the window builds it each time it opens. */
	private Menu openMenu() {
		// A new menu each time, so the checked key comes from onPrepareOptionsMenu and not from an
		// earlier menu.
		Menu menu = new MenuBuilder(harmonica);
		harmonica.onCreateOptionsMenu(menu);
		harmonica.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void choose(int itemId) {
		harmonica.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, openMenu().findItem(itemId));
	}

	@Test
	public void keyMenuSetsThePitchAndChecksTheKey() {
		assertTrue(openMenu().findItem(R.id.harmonica_key_d).isChecked());
		choose(R.id.harmonica_key_e);
		assertEquals(HarmonicaSoundEngine.KEY_E, engine.getCurrentKey());
		touch(MotionEvent.ACTION_DOWN, chamber(0.458f), strip());
		// E is a whole tone above D: 2^(2/12) is about 1.12246, the playback rate checked here.
		assertEquals(1.1225f, pool().getResourcePlaybacks(R.raw.blow_4).get(0).rate, 0.001f);
		assertTrue(openMenu().findItem(R.id.harmonica_key_e).isChecked());
	}

	@Test
	public void aboutShowsTheVersion() {
		choose(R.id.about);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Harmonica", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Ad Supported\nVersion 1.0."));
	}

	@Test
	public void adBannerSitsBelowTheButtonsAndIsRebuiltWhileResumed() {
		assertEquals(2, mainLayout.getChildCount());
		View ad = mainLayout.getChildAt(1);
		// Buttons scale as 96 units of a 1024-unit width: 96 * 800 / 1024 = 75 px, so the banner's
		// top margin should be 76, give or take 1.
		int buttonHeight = Math.round(96 * view.getWidth() / 1024f);
		assertEquals(buttonHeight + 1, ((ViewGroup.MarginLayoutParams) ad.getLayoutParams()).topMargin, 1);
		// After 30 s the banner is removed; the next draw adds a new banner instance.
		idle(30000);
		assertEquals(1, mainLayout.getChildCount());
		draw();
		assertEquals(2, mainLayout.getChildCount());
		assertNotEquals(ad, mainLayout.getChildAt(1));
		// Once paused, the removed banner is not added back on the next draw.
		controller.pause();
		idle(30000);
		draw();
		assertEquals(1, mainLayout.getChildCount());
	}

	@Test
	public void chamberEdgesMapToTheEndChambers() {
		touch(MotionEvent.ACTION_DOWN, 0, strip());
		assertEquals(1, plays(R.raw.blow_0));
		// The last threshold, 0.808 of the width, is 646.4 px: 646 is chamber 8, 647 is 9.
		touch(MotionEvent.ACTION_MOVE, 646, strip());
		assertEquals(1, plays(R.raw.blow_8));
		touch(MotionEvent.ACTION_MOVE, 647, strip());
		assertEquals(1, plays(R.raw.blow_9));
	}

	@Test
	public void chordAtTheEndChambersAddsOnlyTheOneNeighbour() {
		press(view.getWidth() - 10, 10);
		touch(MotionEvent.ACTION_DOWN, chamber(0.151f), strip());
		assertEquals(1, plays(R.raw.blow_0));
		assertEquals(1, plays(R.raw.blow_1));
		// 0.843 of the width is 674.4 px, beyond the 646.4 px threshold, so this is chamber 9,
		// which has only chamber 8 as a neighbour.
		touch(MotionEvent.ACTION_MOVE, chamber(0.843f), strip());
		assertEquals(1, plays(R.raw.blow_8));
		assertEquals(1, plays(R.raw.blow_9));
		assertEquals(0, plays(R.raw.draw_0));
	}

	@Test
	public void heldNoteCarriesOverWhenChordIsTurnedOn() {
		touch(MotionEvent.ACTION_DOWN, chamber(0.458f), strip());
		long now = SystemClock.uptimeMillis();
		// The second pointer, id 1, touches the chord button in the top right while pointer 0
		// still holds chamber 4.
		MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pointers[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = chamber(0.458f);
		coords[0].y = strip();
		coords[1].x = view.getWidth() - 10;
		coords[1].y = 10;
		// The pointer index 1 is shifted into the action; the remaining arguments set meta and
		// button state 0, x and y precision 1, and device, edge flags, source and flags 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now,
				MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(1, plays(R.raw.blow_3));
		assertEquals(1, plays(R.raw.blow_5));
		// The held note is not replayed and stays at full volume while its neighbours 3 and 5 join
		// it.
		assertEquals(1, plays(R.raw.blow_4));
		assertEquals(1.0f, engine.volume[4], 0f);
	}

	@Test
	public void noteReplayedWhileFadingIsNotStoppedByTheQueuedFadeStep() {
		touch(MotionEvent.ACTION_DOWN, chamber(0.458f), strip());
		touch(MotionEvent.ACTION_UP, chamber(0.458f), strip());
		// The touch lands while the fade from the lift is still queued; after a second has passed,
		// the new stream must still be live at full volume.
		touch(MotionEvent.ACTION_DOWN, chamber(0.458f), strip());
		idle(1000);
		assertEquals(2, plays(R.raw.blow_4));
		assertNotEquals(0, engine.streamId[4]);
		assertEquals(1.0f, engine.volume[4], 0f);
	}
}
