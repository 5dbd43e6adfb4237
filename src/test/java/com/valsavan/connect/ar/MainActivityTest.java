/*
 * Robolectric tests of the game screen, driven through real touch events and read back by drawing
 * the view into a Frame. A shared listener collects every MediaPlayer the game creates, so
 * played() can tell which clips sounded and in what order. Helpers write settings before a game is
 * built, register the clips MediaPlayer may find, tap points, and let the redraw loop run in 2 ms
 * looper steps. The tests cover dot placement, taps and sound, the end-of-picture sequence, each
 * setting, and the arrows.
 */
package com.valsavan.connect.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * The praise clips; after the last dot one of them is expected, so the test accepts any of the
	 * five.
	 */
	private static final List<Integer> PRAISE = List.of(R.raw.ahsant, R.raw.raea, R.raw.ejaba_sahiha, R.raw.maj_raea,
			R.raw.momtaz);

	/**
	 * A new test instance, and so a new empty list, for each test.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void listen() {
		// Registered before every test so that players created during game setup are caught too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	static MainActivity game() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static BitMapView view(MainActivity game) {
		return (BitMapView) ((RelativeLayout) game.findViewById(R.id.bitmap)).getChildAt(0);
	}

	static void setting(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	/** Lets MediaPlayer.create find a clip; clips not given here give null, as the code allows. */
	static void clip(int res) {
		// Registers the clip under its android.resource URI with a 60000 ms duration and no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.valsavan.connect.ar/" + res),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The clips that were created with their media found and so played, in order. */
	private List<Integer> played() {
		List<Integer> clips = new ArrayList<>();
		for (ShadowMediaPlayer player : players) {
			// A player still at INITIALIZED has not been moved on, so only players that went
			// further count as played.
			if (player.getState() != ShadowMediaPlayer.State.INITIALIZED) {
				clips.add(player.getSourceResId());
			}
		}
		return clips;
	}

	static Frame tap(MainActivity game, float x, float y) {
		long time = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, so the game sees one tap rather than a drag.
		game.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		return new Frame(view(game));
	}

	/** Draws frames while the redraw loop runs, as the screen would, and returns the last one. */
	static Frame animate(MainActivity game, Frame frame) {
		// At most 2000 steps of 2 ms, about four simulated seconds; a game that is already idle
		// returns the frame passed in.
		for (int i = 0; game.isRunning() && i < 2000; i++) {
			ShadowLooper.idleMainLooper(2, TimeUnit.MILLISECONDS);
			frame = new Frame(view(game));
		}
		return frame;
	}

	/** Checks the background and that every dot lies on the outline of the picture's shape. */
	static Frame assertShows(MainActivity game, int picture, int background) {
		Bitmap shown = ((BitmapDrawable) game.findViewById(R.id.mainLayout).getBackground()).getBitmap();
		assertTrue(shown.sameAs(BitmapFactory.decodeResource(game.getResources(), background)));

		BitMapView view = view(game);
		// Scaled without filtering, so transparent pixels stay exactly 0 and the outline test
		// below is exact.
		Bitmap shape = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(game.getResources(), picture),
				view.getBitmapWidth(), view.getBitmapHeight(), false);
		// Horizontal offset of the centred picture: a 320-wide display with a 200-wide picture
		// gives 60.
		int left = (game.getWindowManager().getDefaultDisplay().getWidth() - view.getBitmapWidth()) / 2;
		Frame frame = new Frame(view);
		assertTrue(frame.labels.size() > 2);
		// Only the first labels.size() dots are numbered dots; a guide circle, if drawn, comes
		// after them.
		for (int i = 0; i < frame.labels.size(); i++) {
			int x = (int) frame.dots.get(i).x() - left;
			int y = (int) frame.dots.get(i).y();
			assertTrue(shape.getPixel(x, y) != 0);
			boolean edge = false;
			for (int n = 0; n < 9; n++) {
				// n runs over the 3x3 block around the dot, from (-1,-1) at n=0 through the centre
				// at n=4 to (1,1) at n=8; one transparent neighbour puts the dot on the edge.
				edge |= shape.getPixel(x + n % 3 - 1, y + n / 3 - 1) == 0;
			}
			assertTrue("dot " + i + " is inside the shape, not on its outline", edge);
		}
		return frame;
	}

	@Test
	public void gameScreenShowsPictureZeroWithNumberedDotsOnItsOutline() {
		MainActivity game = game();
		Frame frame = assertShows(game, R.drawable.apple, R.drawable.kiwibg);

		for (int i = 0; i < frame.labels.size(); i++) {
			assertEquals(String.valueOf((char) ('\u0661' + i)), frame.labels.get(i));
		}
		// Before any tap the guide circle sits on the first dot.
		assertEquals(frame.dots.get(0).x(), frame.guide().x(), 0);
		assertEquals(frame.dots.get(0).y(), frame.guide().y(), 0);

		// A shape that reaches the picture's left edge is traced along that edge.
		Display display = game.getWindowManager().getDefaultDisplay();
		BitMapView edge = new BitMapView(game, android.R.drawable.presence_online, 300, display);
		float left = Float.MAX_VALUE;
		// points holds x,y pairs, so even indices are the x values.
		for (int i = 0; i < edge.points.length; i += 2) {
			left = Math.min(left, edge.points[i]);
		}
		assertEquals((display.getWidth() - edge.getBitmapWidth()) / 2, left, 0);
	}

	@Test
	public void tapOnNextDotPlaysItsNumberTurnsItRedAndDrawsThePath() {
		clip(R.raw.one);
		MainActivity game = game();
		Frame start = new Frame(view(game));
		Frame.Dot first = start.dots.get(0);
		Frame.Dot second = start.dots.get(1);

		// A tap away from every dot changes no dot, draws no path and plays nothing.
		Frame away = tap(game, 5, 350);
		assertEquals(start.dots, away.dots);
		assertNull(away.pathEnd);
		assertTrue(played().isEmpty());

		// Only the one clip is registered, so this checks both which clip played and that nothing
		// else was found.
		Frame one = animate(game, tap(game, first.x(), first.y()));
		assertEquals(List.of(R.raw.one), played());
		assertTrue(one.dots.get(0).isRed());
		assertTrue(!one.dots.get(1).isRed());
		assertEquals(second.x(), one.guide().x(), 0);

		Frame two = animate(game, tap(game, second.x(), second.y()));
		assertTrue(two.dots.get(1).isRed());
		// The path must stop at the second dot, within 1.5 pixels.
		assertEquals(second.x(), two.pathEnd[0], 1.5);
		assertEquals(second.y(), two.pathEnd[1], 1.5);
	}

	@Test
	public void lastDotDrawsTheOutlineThenThePictureAndPlaysPraiseThenTheNameOnce() {
		// With letter labels the first dot's clip is alef, not a number clip.
		setting("labelPref", "Letters");
		clip(R.raw.alef);
		clip(R.raw.apple);
		for (int praise : PRAISE) {
			clip(praise);
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity game = controller.get();
		BitMapView view = view(game);
		Frame start = new Frame(view);
		int last = start.labels.size() - 1;
		for (int i = 0; i < last; i++) {
			animate(game, tap(game, start.dots.get(i).x(), start.dots.get(i).y()));
		}
		Frame frame = tap(game, start.dots.get(last).x(), start.dots.get(last).y());
		// No looper time passes in this loop, so it relies on drawing to advance the view until it
		// reports success.
		while (!view.isSuccess()) {
			frame = new Frame(view);
		}
		// The final outline draws every point of the traced shape.
		assertEquals(view.points.length / 2, frame.pathPoints);
		assertEquals(R.raw.alef, (int) played().get(0));
		assertEquals(2, played().size());
		assertTrue(PRAISE.contains(played().get(1)));

		// One second later the dots are gone and the picture is drawn, but the name has not played
		// yet.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		Frame end = new Frame(view);
		assertTrue(end.dots.isEmpty());
		assertNotNull(end.picture);
		assertEquals(2, played().size());
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// After another second the picture's name clip plays as the third clip.
		assertEquals(R.raw.apple, (int) played().get(2));
		new Frame(view);
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		// Three more seconds add no clip, so the name plays only once.
		assertEquals(3, played().size());

		// Leaving the game while a name playback is queued must not run it on the dropped view.
		new Frame(view);
		controller.pause().stop().destroy();
		// Idling after destroy must not throw.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
	}

	@Test
	public void speedAndGuideValuesOfTheSettingsSteerTheGame() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String[] speeds = res.getStringArray(R.array.speedValues);
		// High, Medium, Low and No Animation: path points drawn in the first frame after a tap.
		int[] firstStep = { 16, 8, 4, 64 };
		for (int i = 0; i < speeds.length; i++) {
			setting("speedList", speeds[i]);
			MainActivity game = game();
			List<Frame.Dot> dots = new Frame(view(game)).dots;
			animate(game, tap(game, dots.get(0).x(), dots.get(0).y()));
			// speeds[i] is the failure message, naming the value that broke.
			assertEquals(speeds[i], firstStep[i], tap(game, dots.get(1).x(), dots.get(1).y()).pathPoints);
		}

		String[] guides = res.getStringArray(R.array.guideColorValues);
		setting("guideColorList", guides[2]);
		// guides[2] hides the guide even after a tap.
		assertNull(tap(game(), 5, 350).guide());
		setting("guideColorList", guides[1]);
		MainActivity game = game();
		assertNull(new Frame(view(game)).guide());
		// With guides[1] the guide is missing at the start and after the first two missed taps,
		// and appears on the third.
		tap(game, 5, 350);
		assertNull(tap(game, 5, 350).guide());
		assertNotNull(tap(game, 5, 350).guide());

		// At tvdpi 16 * density is odd; the low step must still stop the path at the next dot.
		RuntimeEnvironment.setQualifiers("tvdpi");
		setting("speedList", speeds[2]);
		game = game();
		List<Frame.Dot> dots = new Frame(view(game)).dots;
		animate(game, tap(game, dots.get(0).x(), dots.get(0).y()));
		Frame two = animate(game, tap(game, dots.get(1).x(), dots.get(1).y()));
		// The dots are drawn 15 * density to the left and above, which is 0.97 pixels off here.
		assertEquals(dots.get(1).x(), two.pathEnd[0], 2.5);
		assertEquals(dots.get(1).y(), two.pathEnd[1], 2.5);
		// The redraw loop has stopped once the path reached the dot.
		assertTrue(!game.isRunning());
	}

	@Test
	public void startNumberAndStepOfTheSettingsNumberTheDots() {
		// Cleared fields count as the default 1.
		setting("startNumberPref", "");
		setting("difNumberPref", "");
		// Both empty fields give labels one and two.
		assertEquals(List.of("\u0661", "\u0662"), new Frame(view(game())).labels.subList(0, 2));

		setting("startNumberPref", "0");
		setting("difNumberPref", "5");
		MainActivity game = game();
		Frame start = new Frame(view(game));
		// Start 0, step 5: labels 0, 5, 10, where 10 takes two characters.
		assertEquals(List.of("\u0660", "\u0665", "\u0661\u0660"), start.labels.subList(0, 3));
		// Numbering from zero still lets the first dot be tapped and turn red.
		assertTrue(tap(game, start.dots.get(0).x(), start.dots.get(0).y()).dots.get(0).isRed());
	}

	@Test
	public void arrowsBrowseAndWrapAtBothEnds() {
		MainActivity game = game();
		BitMapView first = view(game);

		// Left from the first picture wraps to the last one, bird on the cabin background, in a
		// new view.
		game.findViewById(R.id.left).performClick();
		assertNotSame(first, view(game));
		assertShows(game, R.drawable.bird, R.drawable.cabin);
		game.findViewById(R.id.right).performClick();
		assertShows(game, R.drawable.apple, R.drawable.kiwibg);
		// Right goes back to the first picture, then on to pears, so the arrows move in both
		// directions and wrap at the start.
		game.findViewById(R.id.right).performClick();
		assertShows(game, R.drawable.pears, R.drawable.kiwibg);
	}
}
