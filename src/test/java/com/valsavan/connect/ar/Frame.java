package com.valsavan.connect.ar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Draws one frame of a view on a screen-sized canvas and notes its dots, labels, path and picture. */
class Frame extends Canvas {

	/**
	 * A dot's colour is sampled at its centre pixel. It counts as red when red beats both green
	 * and blue.
	 */
	record Dot(float x, float y, int colour) {
		boolean isRed() {
			return Color.red(colour) > Color.blue(colour) && Color.red(colour) > Color.green(colour);
		}
	}

	/** Each dot, then the guide circle if it shows. */
	final List<Dot> dots = new ArrayList<>();
	final List<String> labels = new ArrayList<>();
	/** The last point of the path drawn, and how many points it has. */
	float[] pathEnd;
	int pathPoints;
	Bitmap picture;
	private final int dotSize;

	Frame(View view) {
		super(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		// Dot bitmaps are 30 dp wide, and any bitmap of another width is taken as the picture.
		dotSize = (int) (30 * view.getResources().getDisplayMetrics().density);
		view.draw(this);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
		super.drawBitmap(bitmap, left, top, paint);
		if (bitmap.getWidth() == dotSize) {
			// At density 1, a dot drawn at left 100 has its centre at x 115.
			int half = dotSize / 2;
			dots.add(new Dot(left + half, top + half, bitmap.getPixel(half, half)));
		} else {
			picture = bitmap;
		}
	}

	@Override
	public void drawText(String text, float x, float y, Paint paint) {
		super.drawText(text, x, y, paint);
		labels.add(text);
	}

	@Override
	public void drawPoints(float[] points, int offset, int count, Paint paint) {
		super.drawPoints(points, offset, count, paint);
		// Points come as x, y pairs, so 8 floats are 4 points. An empty path leaves pathEnd null.
		pathPoints = count / 2;
		pathEnd = count == 0 ? null : new float[] { points[offset + count - 2], points[offset + count - 1] };
	}

	/** The green guide circle, drawn after the dots, or null. */
	Dot guide() {
		// The guide is the only dot without a label, so one extra dot means it was drawn last.
		return dots.size() > labels.size() ? dots.get(dots.size() - 1) : null;
	}
}
