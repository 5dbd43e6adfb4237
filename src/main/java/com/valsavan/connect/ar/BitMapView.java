/*
 * Turns an image resource into a connect-the-dots game: the constructor scales the image, traces
 * the outline of its first opaque shape into an ordered pixel path, rotates that path to a random
 * start and picks spaced dot positions along it. Touches arrive through setXY and are tested in
 * onDraw against the next dot; each hit plays a clip, advances clickCounter and lets the red path
 * grow toward that dot by DRAW_SPEED floats per frame while the activity reports its handler
 * running. After the last dot the path runs to its end, success is set, and later frames show only
 * the full image.
 */
package com.valsavan.connect.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.View;

import java.util.Random;

public class BitMapView extends View {

    private int bitmapWidth;
    private int bitmapHeight;
    private int bitmapLeft;
    private int firstX;
    private int firstY;
    int scanX;
    int scanY;
    int counter;
    /**
     * Direction offsets indexed counter-clockwise from east (0 E, 2 N, 4 W, 6 S); y grows downward
     * as in bitmap rows.
     */
    private int[] dy;
    private int[] dx;
    /**
     * Current tracing direction, 7 (SE) before the first step.
     */
    private int dir;
    private int currentX;
    private int currentY;
    private int lastX;
    private int lastY;
    private Bitmap redCircle;
    private Bitmap blueCircle;
    private Bitmap greenCircle;
    private MainActivity ctx;
    /**
     * Traced outline as flat x,y pairs, x already shifted by bitmapLeft into view coordinates;
     * rotated so index 0 is a random contour pixel.
     */
    float[] points;
    private MediaPlayer successPlayer;
    /**
     * Index into circlePoints of the next dot to touch, so dots touched is clickCounter / 2; -2
     * until the first onDraw sets it to 0.
     */
    private int clickCounter;
    /**
     * Latest touch from setXY; set to -1000 after a hit so one touch cannot advance two dots.
     */
    private float x;
    private float y;
    /**
     * Dot centres as x,y pairs relative to the bitmap's left edge, plus one trailing zero pair
     * that the draw and hit loops stop before via length - 2.
     */
    private float[] circlePoints;
    /**
     * Floats in the dot list, twice the dot count; all dots are touched when clickCounter equals
     * it.
     */
    int circlesCounter;
    private Paint circlePaint;
    private Paint fontPaint;
    private Paint pathPaint;
    /**
     * Centre of the green guide circle, the next dot to touch; -1 hides it.
     */
    private float curX;
    private float curY;
    private int DRAW_SPEED;
    private Bitmap bitmap;
    private float density;
    private int RADIUS;

    boolean done;
    private int startingNumber;
    private int difNumber;
    boolean first;
    /**
     * 0 shows the guide circle on every frame, 1 only once tryCount reaches 3, 2 never.
     */
    private int guideColor;
    private String labels;
    private int screenWidth;
    private int screenHeight;
    boolean success;
    float[] tempCirclePoints;

    public BitMapView(final Context context, final int resID, final int imageHeight, final Display display) {

        super(context);
        tempCirclePoints = new float[200];
        first = true;
        counter = 0;
        circlesCounter = 0;
        done = false;
        scanX = 0;
        scanY = 0;
        clickCounter = -2;
        ctx = (MainActivity) context;
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        success = false;
        guideColor = 0;
        // The activity's settings are numeric strings; parseInt throws NumberFormatException on
        // anything else.
        startingNumber = Integer.parseInt(ctx.getStartingNumber());
        difNumber = Integer.parseInt(ctx.getDifNumber());
        labels = ctx.getLabels();
        final String guide = ctx.getGuide();
        if ("After 3 Attempts".equals(guide)) {
            guideColor = 1;
        } else if ("Don't Show".equals(guide)) {
            guideColor = 2;
        } else {
            guideColor = 0;
        }
        density = ctx.getResources().getDisplayMetrics().density;
        // RADIUS is half the dot bitmap from createCircle, e.g. density 2 gives RADIUS 30 and 60
        // px dots.
        RADIUS = (int) (15 * density);
        DRAW_SPEED = (int) (8 * density) * 2;
        // Dot spacing is fixed from the medium speed before the speed setting changes DRAW_SPEED;
        // e.g. density 2 gives DRAW_SPEED 32 and CIRCLES_DIST 256. The medium step is kept even so
        // that the low half step also lands on every dot.
        CIRCLES_DIST = 8 * DRAW_SPEED;
        // Each speed keeps DRAW_SPEED a divisor of CIRCLES_DIST: at density 2, High 64, Medium 32,
        // Low 16 and No Animation 256 take 4, 8, 16 and 1 frames per dot spacing; an unknown
        // string keeps Medium.
        final String speed = ctx.getSpeed();
        if ("High".equals(speed)) {
            DRAW_SPEED = DRAW_SPEED * 2;
        } else if ("Medium".equals(speed)) {
            DRAW_SPEED = DRAW_SPEED / 1;
        } else if ("Low".equals(speed)) {
            DRAW_SPEED = DRAW_SPEED / 2;
        } else if ("No Animation".equals(speed)) {
            DRAW_SPEED = CIRCLES_DIST;
        }
        // Starts one spacing below zero; the first hit adds CIRCLES_DIST so drawing begins at
        // index 0.
        currentCounter = -CIRCLES_DIST;

        fontPaint = new Paint();
        fontPaint.setColor(Color.WHITE);
        fontPaint.setTextSize(20 * density);
        fontPaint.setStrokeWidth(0.5f * density);
        fontPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Paint for drawing the traced path
        pathPaint = new Paint();
        pathPaint.setColor(getResources().getColor(R.color.red));
        pathPaint.setStrokeWidth(5 * density);
        pathPaint.setStyle(Paint.Style.STROKE);


        // Get the image
        bitmap = BitmapFactory.decodeResource(this.getResources(), resID);
        redCircle = createCircle(R.drawable.redcircle);
        blueCircle = createCircle(R.drawable.bluecircle);
        greenCircle = createCircle(R.drawable.greencircle);
        // Width keeps the aspect ratio at imageHeight, then both sides are scaled to two thirds;
        // e.g. a 400x200 image with imageHeight 600 gives 400*600/200*0.667 = 799 wide and 399
        // high. The screen-width cap does not shrink the height.
        final int imgWidth = (int) (bitmap.getWidth() * imageHeight / bitmap.getHeight() * 0.666666666666);
        final int newWidth = imgWidth > screenWidth ? screenWidth : imgWidth;
        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, (int) (imageHeight * 0.66666666666), false);
        circlePaint = new Paint();
        circlePaint.setColor(Color.BLUE);
        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();
        // Dots and touches are stored relative to this left edge, while path points already
        // include it.
        bitmapLeft = (screenWidth - bitmapWidth) / 2;

        firstY = -1;
        firstX = -1;
        dir = 7;
        dx = new int[8];

        dx[0] = 1;  // E
        dx[1] = 1;  // NE
        dx[2] = 0;  // N
        dx[3] = -1; // NW
        dx[4] = -1; // W
        dx[5] = -1; // SW
        dx[6] = 0;  // S
        dx[7] = 1;  // SE

        dy = new int[8];
        dy[0] = 0;  // E
        dy[1] = -1; // NE
        dy[2] = -1; // N
        dy[3] = -1; // NW
        dy[4] = 0;  // W
        dy[5] = 1;  // SW
        dy[6] = 1;  // S
        dy[7] = 1;  // SE
        float[] tempPoints = new float[200000];


        // Column-major scan: the first column holding a pixel whose ARGB value is not 0 gives the
        // trace start at its topmost such pixel.
        while (scanX < bitmapWidth) {
            scanY = 0;

            while ((scanY < bitmapHeight) &&
                    (bitmap.getPixel(scanX, scanY) == 0)) {

                scanY++;
            }

            if (scanY < bitmapHeight) {
                tempPoints[counter++] = bitmapLeft + scanX;
                tempPoints[counter++] = scanY;
                firstX = scanX;
                firstY = scanY;
                done = true;
                break;
            }

            if (done) {
                break;
            }
            scanX++;
        }


        // Tracing stops when the last step repeats the very first step, from (firstX, firstY) to
        // (secondX, secondY), so the start and second pixels appear again at the end of the path.
        while ((lastX != firstX) || (lastY != firstY) || (scanX != secondX) || (scanY != secondY)) {

            int i;


            // Back up from the arriving direction before sweeping: dir - 1 after an even (axis)
            // move, dir - 2 after an odd (diagonal) move, written as +7 and +6 mod 8; e.g. after a
            // NE move (1) the sweep starts at 7 (SE).
            if (dir % 2 == 0) {
                dir = (dir + 7) % 8;
            } else {
                dir = (dir + 6) % 8;
            }


            // At the top of the second pass counter is 4, so scanX/scanY hold the pixel reached by
            // the first step.
            if (counter / 2 == 2) {
                secondX = scanX;
                secondY = scanY;

            }

            lastX = scanX;
            lastY = scanY;

            // Find the first non-transparent pixel among
            // the neighbouring pixels, starting from the
            // current direction and turning counter-clockwise
            for (i = 0; i < 8; i++) {
                currentX = scanX + dx[(dir + i) % 8];
                currentY = scanY + dy[(dir + i) % 8];

                // A neighbour outside the bitmap counts as transparent, so a shape touching the
                // image edge is traced along it; getPixel would throw there.
                if (currentX >= 0 && currentY >= 0 && currentX < bitmapWidth && currentY < bitmapHeight
                        && bitmap.getPixel(currentX, currentY) != 0) {
                    dir = (dir + i) % 8;
                    scanX = currentX;
                    scanY = currentY;
                    break;
                }
            }


            // One boundary pixel per pass; tempPoints holds 100,000 pairs.
            tempPoints[counter++] = bitmapLeft + scanX;
            tempPoints[counter++] = scanY;

        }
        // Even offset into the path so it begins on a random pixel; an odd draw moves to the next
        // x index, wrapping to 0. E.g. counter 10, draw 7 becomes 8, so points[0..1] =
        // tempPoints[8..9] and points[2..3] = tempPoints[0..1].
        Random rand = new Random();
        int randNum = rand.nextInt(counter);

        if (randNum % 2 == 1) {
            randNum = (randNum + 1) % counter;
        }

        points = new float[counter];

        for (int i = 0; i < counter; i += 2) {
            points[i] = tempPoints[(i + randNum) % counter];
            points[i + 1] = tempPoints[(i + 1 + randNum) % counter];
        }


        // Candidates every CIRCLES_DIST floats, i.e. every CIRCLES_DIST / 2 path pixels (128 at
        // density 2); CIRCLES_DIST is even, so i stays on an x index. Numbers allow 30 dots, other
        // label styles 28, and rejected candidates are skipped, not moved.
        for (int i = 0; i < counter && circlesCounter < 60; i += CIRCLES_DIST) {
            int cx = (int) points[i] - bitmapLeft;
            int cy = (int) points[i + 1];
            if (!labels.equals("Numbers (1,2,3,...)") && circlesCounter >= 56) {
                break;
            }

            if (isCoolPoint(cx, cy)) {
                tempCirclePoints[circlesCounter++] = cx;
                tempCirclePoints[circlesCounter++] = cy;
            }
        }
        circlePoints = new float[circlesCounter + 2];

        for (int i = 0; i < circlesCounter; i++) {
            circlePoints[i] = tempCirclePoints[i];
        }
        curX = circlePoints[0];
        curY = circlePoints[1];
        tempCirclePoints = null;
    }


    private Bitmap createCircle(final int resID) {

        final Bitmap circle = BitmapFactory.decodeResource(this.getResources(), resID);
        return Bitmap.createScaledBitmap(circle, (int) (30 * density), (int) (30 * density), false);

    }

    /**
     * Accepts a centre at least RADIUS inside the screen size (not the bitmap size) that is not
     * too close to an accepted dot.
     */
    private boolean isCoolPoint(final int cx, final int cy) {
        if (cx < RADIUS || cy < RADIUS || cx > screenWidth - RADIUS || cy > screenHeight - RADIUS) {
            return false;
        }

        return !intersect(cx, cy);
    }

    /**
     * Square test: a candidate conflicts when both its x and y lie within RADIUS + 10 of a stored
     * dot, e.g. RADIUS 30 rejects anything up to 39 px off on both axes.
     */
    private boolean intersect(final int cx, final int cy) {
        int r = RADIUS + 10;
        for (int i = 0; i <= circlesCounter; i += 2) {

            final int x = (int) tempCirclePoints[i];
            final int y = (int) tempCirclePoints[i + 1];
            if (cx < x + r && cx > x - r && cy < y + r && cy > y - r) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        // Counts draws while the activity's handler is not running, from -1 up to 3; a hit resets
        // it to 0.
        if (tryCount < 3 && !ctx.isRunning()) {
            tryCount++;
        }
        if (!success) {
            if (clickCounter == -2) {
                clickCounter = 0;
            }
            float cX = bitmapLeft + circlePoints[clickCounter];
            float cY = circlePoints[clickCounter + 1];

            // A touch counts if within two radii of the next dot. playAudio blocks for 1.6 s and
            // always returns true, so it only runs after the hit test and the bound check pass.
            if (!(x < cX - RADIUS * 2 || x > cX + RADIUS * 2 || y < cY - RADIUS * 2 || y > cY + RADIUS * 2) && clickCounter < circlePoints.length - 2 && playAudio()) {
                clickCounter += 2;
                curX = circlePoints[clickCounter];
                curY = circlePoints[clickCounter + 1];
                x = -1000;
                y = -1000;
                ctx.stopHandler();
                ctx.startHandler(1);
                tryCount = 0;
            }

            if (clickCounter > 1) {

                // The first hit only arms the path: currentCounter goes from -CIRCLES_DIST to 0
                // and the handler stops, so zero points are drawn until the next hit.
                if (clickCounter == 2 && firstTime) {
                    firstTime = false;
                    currentCounter += CIRCLES_DIST;
                    ctx.stopHandler();
                } else if (clickCounter == circlesCounter) {
                    if (ctx.isRunning()) {
                        currentCounter += DRAW_SPEED;
                    }
                    // Setting success sends later frames to the image-only branch.
                    if (currentCounter >= points.length) {
                        canvas.drawPoints(points, 0, points.length, pathPaint);
                        success = true;
                        playEncouragement();
                        curY = -1;
                        curX = -1;
                        ctx.stopHandler();
                        ctx.startHandler(1000);
                    } else {
                        canvas.drawPoints(points, 0, currentCounter, pathPaint);
                    }
                } else {
                    if (ctx.isRunning()) {
                        currentCounter += DRAW_SPEED;
                    }
                    // The path halts when its head pixel equals the dot just touched; since
                    // currentCounter moves in divisors of CIRCLES_DIST from 0, it lands exactly on
                    // dot positions. Path x includes bitmapLeft and dot x does not, hence the
                    // subtraction.
                    if (points[currentCounter] - bitmapLeft == circlePoints[clickCounter - 2] && points[currentCounter + 1] == circlePoints[clickCounter - 1]) {
                        ctx.stopHandler();
                        if (clickCounter == circlesCounter) {
                            canvas.drawBitmap(bitmap, bitmapLeft, 0, pathPaint);
                            success = true;
                        }
                    }

                    // drawPoints counts floats, so currentCounter floats are currentCounter / 2
                    // pixels.
                    canvas.drawPoints(points, 0, currentCounter, pathPaint);
                }

            }


            int length = circlePoints.length;

            circlePaint.setColor(Color.RED);
            int i;
            // Dots before clickCounter are done and drawn red, the rest blue; 15 * density is half
            // the dot bitmap, centring it on the stored point.
            for (i = 0; i < clickCounter; i += 2) {
                canvas.drawBitmap(redCircle, bitmapLeft + circlePoints[i] - 15 * density, circlePoints[i + 1] - 15 * density, circlePaint);
            }

            circlePaint.setColor(Color.BLUE);
            for (i = clickCounter; i < length - 2; i += 2) {

                canvas.drawBitmap(blueCircle, bitmapLeft + circlePoints[i] - 15 * density, circlePoints[i + 1] - 15 * density, circlePaint);

            }

            if (curX > 0 && curY > 0) {
                // The guide circle is hidden once the shape is complete (curX/curY set to -1).
                circlePaint.setColor(Color.MAGENTA);
                // Mode 2 has no case, so its guide is never drawn.
                switch (guideColor) {
                    case 0:
                        canvas.drawBitmap(greenCircle, bitmapLeft + curX - 15 * density, curY - 15 * density, circlePaint);
                        break;
                    case 1:
                        if (tryCount == 3) {
                            canvas.drawBitmap(greenCircle, bitmapLeft + curX - 15 * density, curY - 15 * density, circlePaint);
                        }
                        break;
                }


            }

            // Number labels are start + index * step, e.g. start 5 and step 2 label the third dot
            // (i = 4) as 9; from the sixth dot (i > 9) the text moves 3 px left instead of 2 px
            // right.
            int deviation = 0;
            for (i = 0; i < length - 2; i += 2) {
                if (labels.equals("Numbers (1,2,3,...)")) {
                    if (i > 9) {
                        deviation = 3;
                    } else {
                        deviation = -2;
                    }
                    canvas.drawText(ctx.getNumber(startingNumber + i / 2 * difNumber), bitmapLeft + circlePoints[i] - RADIUS / 2 - deviation, circlePoints[i + 1] + RADIUS / 2 - 3, fontPaint);
                } else {
                    canvas.drawText(ctx.getLetter(i / 2), bitmapLeft + circlePoints[i] - RADIUS / 2 + 3, circlePoints[i + 1] + RADIUS / 2 - 3, fontPaint);
                }

            }

            super.onDraw(canvas);
        } else {
            ctx.stopHandler();
            canvas.drawBitmap(bitmap, bitmapLeft, 0, null);
            super.onDraw(canvas);
            ctx.startSoundHandler(1000);
        }
    }

    /**
     * Plays the encouragement clip while repeatCounter is below 3; the player stays in
     * successPlayer for destroy to release.
     */
    private void playEncouragement() {

        if (repeatCounter < 3) {
            successPlayer = MediaPlayer.create(ctx, ctx.getEncouragement());
            if (successPlayer != null) {
                successPlayer.start();
            }
        }

    }

    /**
     * Plays the clip for the dot just touched, as clickCounter has not advanced yet; for numbers
     * from 1 up the index is (number - 1) mod 30, so 31 uses the same clip as 1.
     */
    private boolean playAudio() {

        if (labels.equals("Numbers (1,2,3,...)")) {
            // Sound index wraps at 30, matching the dot cap for numbers; 0 wraps to the clip of 30.
            successPlayer = MediaPlayer.create(ctx, ctx.getNumberSound((startingNumber + (clickCounter / 2) * difNumber + 29) % 30));
        } else {
            successPlayer = MediaPlayer.create(ctx, ctx.getLetterSound(clickCounter / 2));
        }

        if (successPlayer != null) {
            successPlayer.start();
            try {
                Thread.sleep(1600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            successPlayer.release();
        }
        return true;
    }

    /**
     * Plays the name clip at most once and only after all dots are touched; returns true in every
     * case.
     */
    public boolean playName() {

        if (!isNameAnnounced && clickCounter == circlesCounter) {
            successPlayer = MediaPlayer.create(ctx, ctx.getName());
            if (successPlayer != null) {
                successPlayer.start();
            }
            isNameAnnounced = true;
        }
        return true;
    }

    boolean isNameAnnounced = false;

    public boolean isSuccess() {
        return success;
    }

    /**
     * Read by the next onDraw, which compares it with bitmapLeft plus the dot x, so it is in view
     * coordinates.
     */
    public void setXY(final float x, final float y) {

        this.x = x;
        this.y = y;

    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    /**
     * Changes only the stored width; the bitmap, trace and bitmapLeft are not recomputed.
     */
    public void setBitmapWidth(int bitmapWidth) {
        this.bitmapWidth = bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public void setBitmapHeight(int bitmapHeight) {
        this.bitmapHeight = bitmapHeight;
    }

    private int secondX;
    private int secondY;
    private int repeatCounter = 0;
    /**
     * Floats of points drawn so far, grown by DRAW_SPEED per frame while the handler runs.
     */
    int currentCounter;
    private int CIRCLES_DIST;

    /**
     * Releases whichever player was created last and clears the reference.
     */
    public void destroy() {
        if (successPlayer != null) {
            successPlayer.release();
            successPlayer = null;
        }
    }

    private int tryCount = -1;
    /**
     * Cleared on the first hit so the -CIRCLES_DIST offset is undone once.
     */
    private boolean firstTime = true;


}
