/*
 * Shows pictures one at a time: a BitMapView draws the current imageData entry over its matching
 * background, and the left and right buttons step through the table, wrapping at both ends. Each
 * step discards the old view and builds a new one plus a fresh gesture detector, because the
 * listener is bound to one view instance. The view drives its own animation through startHandler
 * and stopHandler, which share the running flag, and asks for delayed name audio through
 * startSoundHandler. Preference values, letters, Arabic-Indic numerals and sound resource IDs are
 * handed to the view on request.
 */
package com.valsavan.connect.ar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.airpush.android.Airpush;

import java.util.Random;

public class MainActivity extends Activity {

	private BitMapView bitmapView;
	private ImageButton leftButton;
	private ImageButton rightButton;
	/**
	 * True only between startHandler and stopHandler; onDown reads it to ignore touches while the
	 * redraw loop is active.
	 */
	private boolean running;
	private Display display;
	private GestureDetector gestures;

	private String speed;
	private String startingNumber;
	private String difNumber;
	private String guide;
	private String labels;

	/**
	 * Has 28 entries, matched by index with letters_sounds, which also has 28, so getLetter(i) and
	 * getLetterSound(i) refer to the same letter for i below 28.
	 */
	private String[] arabic_letters = { "\u0623", "\u0628", "\u062a", "\u062b",
			"\u062c", "\u062d", "\u062e", "\u062f", "\u0630", "\u0631",
			"\u0632", "\u0633", "\u0634", "\u0635", "\u0636", "\u0637",
			"\u0638", "\u0639", "\u063a", "\u0641", "\u0642", "\u0643",
			"\u0644", "\u0645", "\u0646", "\u0647\u0640", "\u0648", "\u064a" };

	private int[] letters_sounds = { R.raw.alef, R.raw.baa, R.raw.taa,
			R.raw.thaa, R.raw.jeem, R.raw.haa, R.raw.khaa, R.raw.dal,
			R.raw.thal, R.raw.raa, R.raw.zay, R.raw.seen, R.raw.sheen,
			R.raw.sad, R.raw.dhad, R.raw.dtaa, R.raw.dhaa, R.raw.ain,
			R.raw.ghain, R.raw.faa, R.raw.gaf, R.raw.kaf, R.raw.lam,
			R.raw.meem, R.raw.noon, R.raw.ha, R.raw.waw, R.raw.yaa };

	/**
	 * Has 30 entries where index 0 holds the sound for one, so index n plays the number n+1.
	 */
	private int[] numbers_sounds = { R.raw.one, R.raw.two, R.raw.three,
			R.raw.four, R.raw.five, R.raw.six, R.raw.seven, R.raw.eight,
			R.raw.nine, R.raw.ten, R.raw.eleven, R.raw.twelve,
			R.raw.thirteen, R.raw.forteen, R.raw.fifteen, R.raw.sixteen,
			R.raw.seventeen, R.raw.eighteen, R.raw.nineteen, R.raw.twenty,
			R.raw.twenty_one, R.raw.twenty_two, R.raw.twenty_three,
			R.raw.twenty_four, R.raw.twenty_five, R.raw.twenty_six,
			R.raw.twenty_seven, R.raw.twenty_eight, R.raw.twenty_nine,
			R.raw.thirty };

	private int[] encouragement = { R.raw.ahsant, R.raw.raea,
			R.raw.ejaba_sahiha, R.raw.maj_raea, R.raw.momtaz };

	private Random random = new Random();
	private int current = 0;
	/**
	 * Each row is {picture drawable, background drawable, name sound}; the casts to Integer
	 * elsewhere rely on every cell being a boxed resource ID.
	 */
	private Object imageData[][] = { { R.drawable.apple, R.drawable.kiwibg,
			R.raw.apple }, { R.drawable.pears, R.drawable.kiwibg, R.raw.pear },
	{ R.drawable.pencil, R.drawable.officebg, R.raw.pencil },
	{ R.drawable.light_bulb, R.drawable.officebg, R.raw.light_bulb },
	{ R.drawable.orange, R.drawable.orangebg, R.raw.orange },
	{ R.drawable.icecream, R.drawable.generalbg, R.raw.icecream },
	{ R.drawable.struberry, R.drawable.orangebg, R.raw.struaberry },
	{ R.drawable.balloon, R.drawable.generalbg, R.raw.balloon },
	{ R.drawable.parrot, R.drawable.cabin, R.raw.parrot },
	{ R.drawable.book, R.drawable.officebg, R.raw.book },
	{ R.drawable.car1, R.drawable.road, R.raw.car },
	{ R.drawable.robin, R.drawable.cabin, R.raw.bird },
	{ R.drawable.duck, R.drawable.cabin, R.raw.duck },
	{ R.drawable.cat, R.drawable.cabin, R.raw.cat },
	{ R.drawable.handbag, R.drawable.fashionbg, R.raw.handbag },
	{ R.drawable.stapler, R.drawable.officebg, R.raw.stapler },
	{ R.drawable.laptop, R.drawable.technobg, R.raw.laptop },
	{ R.drawable.wristwatch, R.drawable.fashionbg, R.raw.wristwatch },
	{ R.drawable.calculator, R.drawable.officebg, R.raw.calclulator },
	{ R.drawable.toucan, R.drawable.cabin, R.raw.bird1 },
	{ R.drawable.banana1, R.drawable.bananabg, R.raw.banana },
	{ R.drawable.basketball, R.drawable.nature, R.raw.basketball },
	{ R.drawable.humming_bird, R.drawable.cabin, R.raw.bird },
	{ R.drawable.fish, R.drawable.sea, R.raw.fish },
	{ R.drawable.police_car, R.drawable.road, R.raw.policecar },
	{ R.drawable.owl, R.drawable.cabin, R.raw.awl },
	{ R.drawable.cherries, R.drawable.orangebg, R.raw.cherry },
	{ R.drawable.eggplant, R.drawable.vegetablesbg, R.raw.eggplant },
	{ R.drawable.cake1, R.drawable.generalbg, R.raw.cake },
	{ R.drawable.bag, R.drawable.officebg, R.raw.bag },
	{ R.drawable.armchair, R.drawable.officebg, R.raw.chair },
	{ R.drawable.bus, R.drawable.road, R.raw.bus },
	{ R.drawable.dolphin, R.drawable.beach, R.raw.dolphin },
	{ R.drawable.volleyball, R.drawable.nature, R.raw.volleyball },
	{ R.drawable.football, R.drawable.nature, R.raw.football },
	{ R.drawable.onion, R.drawable.vegetablesbg, R.raw.onion },
	{ R.drawable.beans, R.drawable.vegetablesbg, R.raw.beans },
	{ R.drawable.umbrella, R.drawable.chairsbg, R.raw.umbrella },
	{ R.drawable.gift, R.drawable.generalbg, R.raw.gift },
	{ R.drawable.hat, R.drawable.fashionbg, R.raw.hat },
	{ R.drawable.shirt, R.drawable.fashionbg, R.raw.shirt },
	{ R.drawable.chair, R.drawable.officebg, R.raw.chair },
	{ R.drawable.camera, R.drawable.technobg, R.raw.camera },
	{ R.drawable.desklamp, R.drawable.officebg, R.raw.desklamp },
	{ R.drawable.watermelon, R.drawable.orangebg, R.raw.watermelon },
	{ R.drawable.kiwi, R.drawable.kiwibg, R.raw.kiwi },
	{ R.drawable.chicken, R.drawable.cabin, R.raw.chicken },
	{ R.drawable.elephant, R.drawable.cabin, R.raw.elephant },
	{ R.drawable.hippo, R.drawable.beach, R.raw.hippo },
	{ R.drawable.bull, R.drawable.cabin, R.raw.bull },
	{ R.drawable.caw, R.drawable.cabin, R.raw.cow },
	{ R.drawable.banana, R.drawable.bananabg, R.raw.banana },
	{ R.drawable.lemon, R.drawable.kiwibg, R.raw.lemon },
	{ R.drawable.pepper, R.drawable.vegetablesbg, R.raw.pepper },
	{ R.drawable.pen, R.drawable.officebg, R.raw.pen },
	{ R.drawable.coat, R.drawable.fashionbg, R.raw.coat },
	{ R.drawable.boat, R.drawable.beach, R.raw.boat },
	{ R.drawable.redbird, R.drawable.cabin, R.raw.bird },
	{ R.drawable.bells, R.drawable.generalbg, R.raw.bells },
	{ R.drawable.mouse, R.drawable.cabin, R.raw.mouse },
	{ R.drawable.fox, R.drawable.cabin, R.raw.fox },
	{ R.drawable.tomatos, R.drawable.vegetablesbg, R.raw.tomatos },
	{ R.drawable.tennis, R.drawable.nature, R.raw.tennis },
	{ R.drawable.ambulance, R.drawable.road, R.raw.ambulance },
	{ R.drawable.books, R.drawable.officebg, R.raw.books },
	{ R.drawable.sparrow, R.drawable.cabin, R.raw.bird },
	{ R.drawable.small_bee, R.drawable.cabin, R.raw.bee },
	{ R.drawable.crow, R.drawable.cabin, R.raw.crow },
	{ R.drawable.stool, R.drawable.chairsbg, R.raw.seat },
	{ R.drawable.sun, R.drawable.nature, R.raw.sun },
	{ R.drawable.swan, R.drawable.beach, R.raw.swan },
	{ R.drawable.ant, R.drawable.cabin, R.raw.ant },
	{ R.drawable.bee, R.drawable.cabin, R.raw.bee },
	{ R.drawable.carrot, R.drawable.vegetablesbg, R.raw.carrot },
	{ R.drawable.shoes, R.drawable.fashionbg, R.raw.shoes },
	{ R.drawable.fishstar, R.drawable.sea, R.raw.fishstar },
	{ R.drawable.telephone, R.drawable.officebg, R.raw.phone },
	{ R.drawable.helicopter, R.drawable.road1, R.raw.helicopter },
	{ R.drawable.bicycle, R.drawable.road, R.raw.bicycle },
	{ R.drawable.ship, R.drawable.beach, R.raw.ship },
	{ R.drawable.table, R.drawable.chairsbg, R.raw.table },
	{ R.drawable.plane, R.drawable.road1, R.raw.plane },
	{ R.drawable.vegetables, R.drawable.vegetablesbg, R.raw.vegetables },
	{ R.drawable.truck, R.drawable.road, R.raw.truck },
	{ R.drawable.chilipepper, R.drawable.vegetablesbg, R.raw.cillipepper },
	{ R.drawable.trousers, R.drawable.fashionbg, R.raw.trousers },
	{ R.drawable.bird, R.drawable.cabin, R.raw.parrot } };

	/**
	 * Computed once from the table, so prev and next wrap at this count.
	 */
	private int MAX = imageData.length;

	private Handler mHandler = new Handler();
	/**
	 * Redraws the view and reposts itself after 2 ms, giving a continuous loop until stopHandler
	 * removes it.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			bitmapView.invalidate();
			mHandler.postDelayed(this, 2);

		}
	};

	private Handler soundHandler = new Handler();

	/**
	 * Plays once per post; it reads the bitmapView field at run time, so it uses whichever view is
	 * current when the delay ends.
	 */
	private Runnable soundRunnable = new Runnable() {

		@Override
		public void run() {
			bitmapView.playName();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		new Airpush(getApplicationContext(),
				"YOUR_AIRPUSH_APP_ID", "YOUR_AIRPUSH_API_KEY", true);

		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		// Must run before setButtonClickListener, which dereferences the button fields that init
		// fills.
		init();

		RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.bitmap);
		// The drawing area's height comes from the layout params of R.id.bitmap, and display is
		// passed along for the view's own sizing.
		bitmapView = new BitMapView(this, (Integer) imageData[current][0],
				layout.getLayoutParams().height, display);
		layout.addView(bitmapView);

		RelativeLayout mainLayout = (RelativeLayout) this.findViewById(R.id.mainLayout);
		mainLayout.setBackgroundResource((Integer) imageData[current][1]);

		// Touches reach this detector only through onTouchEvent below.
		gestures = new GestureDetector(MainActivity.this,
				new GestureListener(bitmapView));

		setButtonClickListener();
		rightButton.setFocusable(true);

	}

	@Override
	protected void onResume() {
		// Reloads the buttons, which onPause cleared, and reads preferences again so settings
		// changed while paused take effect.
		init();
		super.onResume();
	}

	/**
	 * Only onDown acts; every other gesture callback does nothing.
	 */
	private class GestureListener implements GestureDetector.OnGestureListener {

		private BitMapView view;

		public GestureListener(BitMapView view) {
			this.view = view;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Moves the touch point only while no redraw loop runs and the view has not reported
			// success, so taps during animation or after completion are ignored.
			if (!running && !bitmapView.isSuccess()) {
				view.setXY(e.getX(), e.getY());
				view.invalidate();
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hands every touch to the current detector, which updateImage replaces on each picture
		// change.
		return gestures.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// The guard makes cleanup run once. The redraw loop and any queued name playback must stop
		// before the view is dropped, because otherwise their runnables would dereference a null
		// bitmapView.
		if (bitmapView != null) {
			bitmapView.destroy();
			stopHandler();
			soundHandler.removeCallbacks(soundRunnable);
			bitmapView = null;
		}
		super.onDestroy();
	}

	public void stopHandler() {
		running = false;
		mHandler.removeCallbacks(runnable);
	}

	/**
	 * Removing the pending callback first ensures at most one redraw loop is queued, even if this
	 * is called repeatedly.
	 */
	public void startHandler(int millis) {
		running = true;
		mHandler.removeCallbacks(runnable);
		// Starts after millis; later iterations use the fixed 2 ms delay in runnable.
		mHandler.postDelayed(runnable, millis);
	}

	public void startSoundHandler(int millis) {
		// Cancels any pending name playback, so only the latest request plays.
		soundHandler.removeCallbacks(soundRunnable);
		soundHandler.postDelayed(soundRunnable, millis);
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	protected void onPause() {
		// The fields are cleared, but the click listeners stay attached to the button views; init
		// fills the fields again on resume.
		leftButton = null;
		rightButton = null;
		super.onPause();
	}

	private void init() {
		rightButton = (ImageButton) this.findViewById(R.id.right);
		leftButton = (ImageButton) this.findViewById(R.id.left);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Each setter reads one key from the default shared preferences; values stay strings and
		// are parsed by callers.
		setSpeed(prefs);
		setGuide(prefs);
		setStartingNumber(prefs);
		setDifNumber(prefs);
		setLabels(prefs);

	}

	private void setButtonClickListener() {
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				next();
			}
		});

		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				prev();
			}
		});
	}

	private void prev() {
		if (current == 0) {
			current = MAX - 1;
		} else {
			current--;
		}

		updateImage();
	}

	private void next() {
		// Pre-increments then takes the remainder, e.g. current = MAX-1 becomes MAX % MAX = 0.
		current = ++current % MAX;
		updateImage();
	}

	private void updateImage() {
		// The redraw loop is stopped before the view is replaced, and the new view starts with
		// running false.
		stopHandler();

		RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.bitmap);
		// The old view is removed from the layout and a new one is built for the new index rather
		// than reused.
		layout.removeView(bitmapView);
		bitmapView = null;
		bitmapView = new BitMapView(this, (Integer) imageData[current][0],
				layout.getLayoutParams().height, display);

		layout.addView(bitmapView);

		RelativeLayout mainLayout = (RelativeLayout) this
				.findViewById(R.id.mainLayout);
		mainLayout.setBackgroundResource((Integer) imageData[current][1]);

		// Rebuilt because GestureListener holds a reference to the view it was given.
		gestures = new GestureDetector(MainActivity.this,
				new GestureListener(bitmapView));
	}

	public int getName() {
		// Third column of the current row, the sound played for the shown picture.
		return (Integer) imageData[current][2];
	}

	public int getEncouragement() {
		// Picks uniformly among the five encouragement sounds.
		int rand = random.nextInt(encouragement.length);
		return encouragement[rand];
	}

	public String getSpeed() {
		return speed;
	}

	private void setSpeed(SharedPreferences prefs) {
		// Defaults to an empty string when unset.
		speed = prefs.getString("speedList", "");
	}

	private void setGuide(SharedPreferences prefs) {
		// Defaults to an empty string when unset.
		guide = prefs.getString("guideColorList", "");
	}

	public String getGuide() {
		return guide;
	}

	private void setStartingNumber(SharedPreferences prefs) {
		// Stored as a string, with "1" as the default when the preference is unset or cleared. The
		// same pattern applies to difNumberPref below.
		startingNumber = prefs.getString("startNumberPref", "1");
		if (startingNumber.length() == 0) {
			startingNumber = "1";
		}
	}

	public String getStartingNumber() {
		return startingNumber;
	}

	private void setDifNumber(SharedPreferences prefs) {
		difNumber = prefs.getString("difNumberPref", "1");
		if (difNumber.length() == 0) {
			difNumber = "1";
		}

	}

	public String getDifNumber() {
		return difNumber;
	}

	private void setLabels(SharedPreferences prefs) {
		// The default is returned as this exact text, so callers comparing against it must match
		// it character for character.
		labels = prefs.getString("labelPref", "Numbers (1,2,3,...)");
	}

	public String getLabels() {
		return labels;
	}

	public String getNumber(int i) {
		// 1633 is ARABIC-INDIC DIGIT ONE, so '0'..'9' map onto U+0660..U+0669
		int arabic_index = 1633;
		// Works on the decimal string, e.g. 12 gives '1','2', which map to U+0661 and U+0662.
		char[] digits = (i + "").toCharArray();
		char[] arabicDigits = new char[digits.length];

		for (int j = 0; j < digits.length; j++) {
			arabicDigits[j] = (char) (digits[j] - '1' + arabic_index);
		}
		return new String(arabicDigits);
	}

	public String getLetter(int i) {
		// Wraps the index, e.g. i = 30 gives 30 % 28 = 2.
		return arabic_letters[i % arabic_letters.length];
	}

	public int getNumberSound(int i) {
		// Unlike getLetter this does not wrap, so i must be in 0..29.
		return numbers_sounds[i];
	}

	public int getLetterSound(int i) {
		// Does not wrap, so i must be in 0..27.
		return letters_sounds[i];
	}
}
