/*
 * Implements a touch-driven selector whose labelled items sit on the faces of an octagonal wheel,
 * 45 degrees per item, with position counted in items. onTouch turns drags into position changes
 * and velocity samples, and taps on the side zones into one-step moves. animate then runs the
 * coasting, snapping and one-step motions from elapsed time. draw shows items within two steps of
 * position plus a mask and title, and plays a sound when the selected value changes. prepare must
 * run first: it sizes the geometry, paints the masks and sets the pixel scale and touch
 * rectangles.
 */
package tellelio.app.TriDChess;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class SpinnerWheel
{
	/**
	 * A wheel-like spinner showing a list of options with text labels.
	 */
	
	private Paint labelPaint = new Paint();
	private Canvas labelCanvas;
	
	private BitmapTexture mainPlane, wheelPlane, rightPlane, leftPlane, titlePlane;
	
	/**
	 * Fractional item index under the center; it may leave 0 to item count while moving and is
	 * wrapped back at touch-down, in SNAP and in the one-step moves.
	 */
	private float position = 0;
	private float velocity; //speed in items per millisecond
	private float targetPosition;
	private float startPosition;
	
	private float centerX, centerY;
	private float offsetX, offsetY;
	private float xPos, yPos;
	
	private float radius;
		
	/**
	 * scale is pixels per item, the on-screen width of the center face, set in prepare.
	 */
	private float scale, tmpPosition;
	
	private int sampleIndex, sampleCount, searchIndex;
	private int loopIndex;
	
	private Rect bounds = new Rect();
	private Rect leftRect = new Rect();
	private Rect rightRect = new Rect();
	
	/**
	 * animStartTime marks touch-down or a one-step move and times the 200 ms arrow highlight.
	 */
	private long lastTouchTime, animStartTime;
	private int lastTouchX, touchX, touchY, action;
	private boolean inside, isMove, isDown, isUp, flagLeft, flagRight, canFlingLeft, canFlingRight;
	/**
	 * The last two drag velocities in items per millisecond, written round-robin through
	 * sampleCursor.
	 */
	private float[] velocitySamples = new float[2];
	private int sampleCursor = 0;
	private float velocitySum;
	
	private static final int IDLE = 0;
	private static final int FLING = 1;
	private static final int ANIMATE = 2;
	private static final int SNAP = 3;
	private static final int SNAPNOW = 4;
	private static final int FLINGLEFT = 5;
	private static final int FLINGRIGHT = 6;
	
	private int state = IDLE;
	
	private SpinnerItem[] items;
	
	private int selectedIndex;
	private int lastValue;
	
	SpinnerWheel(boolean[] loggingFlags, int[] vals, String[] lbls)
	{
		items = new SpinnerItem[vals.length];
		
		for(int i = 0; i < vals.length; i++) items[i] = new SpinnerItem(vals[i], lbls[i], i, vals.length);
		
		mainPlane = new BitmapTexture(loggingFlags, 128, 128);
		labelCanvas = mainPlane.getCanvas();
		
		wheelPlane = new BitmapTexture(loggingFlags, 512, 128);
		rightPlane = new BitmapTexture(loggingFlags, 512, 128);
		leftPlane = new BitmapTexture(loggingFlags, 512, 128);
		titlePlane = new BitmapTexture(loggingFlags, 512, 128);
		labelPaint.setAlpha(255);
		labelPaint.setAntiAlias(true);
		labelPaint.setLinearText(true);
		labelPaint.setFakeBoldText(true);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTypeface(Typeface.SANS_SERIF);
		labelPaint.setColor(0xffffffff);
		labelPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	public int getSelectedValue()
	{
		tmpPosition = position % items.length;
		if (tmpPosition < 0) tmpPosition += items.length;
		
		// Adding 0.1 floors the position except just below the next item: 2.5 gives index 2, 2.95
		// gives 3; the clamps keep the index valid.
		selectedIndex = (int) (tmpPosition + 0.1f);
		if (selectedIndex >= items.length) selectedIndex = items.length -1;
		if (selectedIndex < 0) selectedIndex = 0;
		
		return items[selectedIndex].value;
	}

	/**
	 * If no item has this value, the wheel rests on the first item. lastValue stores the selected
	 * value, which draw compares with getSelectedValue.
	 */
	public void selectValue(int val)
	{
		state = IDLE;
		position = 0;
		
		for(searchIndex = 0; searchIndex < items.length; searchIndex++)
		{
			if(items[searchIndex].value == val)
			{
				position = searchIndex;
				break;
			}
		}
		lastValue = getSelectedValue();
	}
	
	/**
	 * Called once per frame with milliseconds elapsed. In FLING it only turns an arrow highlight
	 * on once its zone has been held for 200 ms; the other states move the wheel and hand over to
	 * SNAPNOW, which ends in IDLE.
	 */
	public void animate(long timeElapsed)
	{
		switch(state)
		{
			case FLING:
				flagRight = (canFlingRight && (SystemClock.uptimeMillis() - animStartTime) > 200);
				flagLeft = (canFlingLeft && (SystemClock.uptimeMillis() - animStartTime) > 200);
				break;
			case ANIMATE:
				if (velocity < 0)
				{
					// Deceleration has a constant part and a part growing with the square of
					// velocity, both scaled by pixels per item; once speed drops below 4e-6 *
					// scale items per ms the wheel snaps.
					velocity = velocity + timeElapsed * scale * (7e-8f + velocity * 2e-3f * velocity);
					if (velocity >= (-4e-6f * scale))
					{
						state = SNAP;
					}
				} else
				{
					velocity = velocity - timeElapsed * scale * (7e-8f + velocity * 2e-3f * velocity);
					if (velocity < (4e-6f * scale))
					{
						state = SNAP;
					}
				}
				position = position + velocity * timeElapsed;
				break;
			case SNAP:
				position = position % items.length;
				if (position < 0) position += items.length;
				// Rounds to the nearest item: 3.6 gives 4, and 7.6 with eight items gives 8, which
				// getSelectedValue and the item draw wrap to 0.
				targetPosition = (int) (position + 0.5f);
				state = SNAPNOW;
				break;
			case SNAPNOW:
				// Velocity proportional to the remaining distance, so the approach slows
				// exponentially and finishes within 0.002 items; an arrow highlight stays on only
				// for the first 200 ms after its tap began.
				velocity = scale * 6e-5f * (targetPosition - position);
				position = position + velocity * timeElapsed;
				flagLeft = (canFlingLeft && (SystemClock.uptimeMillis() - animStartTime) < 200);
				flagRight = (canFlingRight && (SystemClock.uptimeMillis() - animStartTime) < 200);
				if (Math.abs(targetPosition - position) < 2e-3f)
				{
					position = targetPosition;
					flagLeft = flagRight = false;
					state = IDLE;
				}
				break;
			case FLINGLEFT:
				position = position % items.length;
				if (position < 0) position += items.length;
				// One item back from the rounded start; a start of 0 gives -1, which the modulo in
				// getSelectedValue and SpinnerItem.draw maps to the last item.
				targetPosition = (int) (startPosition + 0.5f) - 1;
				animStartTime = SystemClock.uptimeMillis();
				flagLeft = true;
				state = SNAPNOW;
				break;
			case FLINGRIGHT:
				position = position % items.length;
				if (position < 0) position += items.length;
				targetPosition = (int) (startPosition + 0.5f) + 1;
				animStartTime = SystemClock.uptimeMillis();
				flagRight = true;
				state = SNAPNOW;
				break;
		}
	}
	
	/**
	 * A press or move inside bounds starts a drag from every state except FLING and SNAP. A press
	 * that begins in a side zone becomes a one-step move if released in that zone without leaving
	 * it.
	 */
	public void onTouch(MotionEvent e)
	{
		touchX = (int) e.getX();
		touchY = (int) e.getY();
		action = e.getAction() & MotionEvent.ACTION_MASK;
		
		isDown = (action == MotionEvent.ACTION_DOWN);
		isUp = (action == MotionEvent.ACTION_UP);
		inside = bounds.contains(touchX, touchY);
		isMove = (action == MotionEvent.ACTION_MOVE);
		
		switch(state)
		{
			// Falls through: from IDLE velocity is cleared first, while from a running motion the
			// drag takes over.
			case IDLE:
				velocity = 0;
			case ANIMATE:
			case SNAPNOW:
			case FLINGLEFT:
			case FLINGRIGHT:
				// Resetting the cursor means only this drag's samples are averaged on release.
				sampleCursor = 0;
				if (inside && (isDown || isMove))
				{
					lastTouchX = touchX;
					lastTouchTime = e.getEventTime();
					canFlingLeft = leftRect.contains(touchX, touchY) && isDown;
					canFlingRight = rightRect.contains(touchX, touchY) && isDown;
					animStartTime = SystemClock.uptimeMillis();
					position = position % items.length;
					if (position < 0) position += items.length;
					startPosition = position;
					state = FLING;
				}
				break;
			case FLING:
				canFlingRight = canFlingRight && rightRect.contains(touchX, touchY);
				canFlingLeft = canFlingLeft && leftRect.contains(touchX, touchY);
				
				if (inside && isMove)
				{
					// Dragging left raises position: at scale 108, a 54 px move left in 10 ms adds
					// 0.5 items and samples 0.05 items per ms. Events with no time gap move the
					// wheel without a sample.
					if (e.getEventTime() - lastTouchTime != 0) velocitySamples[sampleCursor++ % velocitySamples.length] = ((lastTouchX - touchX) / scale) / (e.getEventTime() - lastTouchTime);
					position += ((lastTouchX - touchX) / scale);
					lastTouchX = touchX;
					lastTouchTime = e.getEventTime();
				} else if(canFlingLeft && isUp && leftRect.contains(touchX, touchY))
				{
					state = FLINGLEFT;
				} else if(canFlingRight && isUp && rightRect.contains(touchX, touchY))
				{
					state = FLINGRIGHT;
				} else
				{
					// Any other event, such as a release or a move outside bounds, ends the drag
					// and coasts at the average of up to two samples; with none, velocity keeps
					// its earlier value.
					velocitySum = 0;
					sampleCount = sampleCursor >= velocitySamples.length ? velocitySamples.length : sampleCursor;
					for (sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++)
						velocitySum += velocitySamples[sampleIndex];
					if (sampleCount > 0) velocity = (velocitySum / sampleCount);
					flagRight = canFlingRight = flagLeft = canFlingLeft = false;
					state = ANIMATE;
				}
				break;
		}
	}
	
	public void draw(GL10 gl, float alpha, TriDChessActivity.AppContext ctx)
	{
		// Plays sound table entry 8, through the manager's enabled check, each time the value
		// under the center changes, including while coasting.
		if(getSelectedValue() != lastValue)
		{
			ctx.soundPlayer.play(8);
			lastValue = getSelectedValue();
		}
		
		for(loopIndex = 0; loopIndex < items.length; loopIndex++) items[loopIndex].draw(gl, position, alpha, ctx);
		
		gl.glLoadIdentity();
		gl.glTranslatef(xPos, yPos, -ctx.sceneState.depth);
		if(flagRight)
		{
			rightPlane.draw(gl, 0.85f, GL10.GL_CCW);
		} else if(flagLeft)
		{
			leftPlane.draw(gl, 0.85f, GL10.GL_CCW);
		} else wheelPlane.draw(gl, 0.85f, GL10.GL_CCW);
		
		gl.glTranslatef(offsetX, offsetY, 0);
		
		titlePlane.draw(gl, alpha, GL10.GL_CCW);
	}

	/**
	 * posX and posY are offsets from the screen center in viewport widths, y upward; the wheel is
	 * 0.7 viewport widths wide and 0.1 high, and the center face takes 0.3232422 of its width.
	 */
	public void prepare(GL10 gl, float posX, float posY, int resID, TriDChessActivity.AppContext ctx)
	{
		float viewportWidth = ctx.sceneState.frustumRight - ctx.sceneState.frustumLeft;
		float wheelWidth = 0.7f * viewportWidth;
		float wheelHeight = 0.1f * viewportWidth;
		float polyWidth = wheelWidth * 0.3232422f;
		double subArc = Math.PI / 16; //11.25 degrees

		float edgeOffset = (float) (polyWidth/2 / Math.sin((float) (Math.PI - (float) (Math.PI - Math.atan(ctx.sceneState.depth / polyWidth / 2)) - subArc)) * Math.sin(subArc));
		float midRadius = (float) Math.sqrt((ctx.sceneState.depth * ctx.sceneState.depth) + polyWidth/2 * polyWidth/2);
		// Widens the center face by (midRadius + edgeOffset) / midRadius; polyHeight is 0.84375 of
		// the wheel height widened by the same ratio.
		float polygonWidth = polyWidth / midRadius * (edgeOffset + midRadius);
		float polyHeight = 0.84375f * wheelHeight / polyWidth * polygonWidth;
		
		//circumradius of an octagon with sides polygonWidth long
		radius = (float) Math.sqrt(polygonWidth * polygonWidth / (2 - (2 * Math.cos(Math.PI / 4))));

		float halfSqrt2 = (float) (Math.sqrt(2.0) / 2.0);
		// centerVertices form one octagon face, a chord from the front of a circle of this radius
		// to the point 45 degrees around, which the -22.5 degree offset in SpinnerItem.draw
		// centers.
		float polyX = radius * halfSqrt2;
		float polyZ = (1.0f - halfSqrt2) * radius;
		
		float centerVertices[] = {
			0, -polyHeight/2, 0,
			polyX, -polyHeight/2, -polyZ,
			0, polyHeight/2, 0,
			polyX, polyHeight/2, -polyZ,
		};
		
		mainPlane.init(gl, polygonWidth, polyHeight, centerVertices, true);
		wheelPlane.init(gl, wheelWidth, wheelHeight, null, true);
		rightPlane.init(gl, wheelWidth, wheelHeight, null, true);
		leftPlane.init(gl, wheelWidth, wheelHeight, null, true);
		titlePlane.init(gl, wheelWidth, wheelHeight, null, true);
		
		//render mask textures
		wheelPlane.clearCanvas();
		Drawable sampleDrawable = ctx.context.getResources().getDrawable(R.drawable.spinner_mask);
		sampleDrawable.setBounds(0, 0, wheelPlane.drawnWidth, wheelPlane.drawnHeight);
		sampleDrawable.draw(wheelPlane.getCanvas());
		wheelPlane.markDirty();
		
		rightPlane.clearCanvas();
		sampleDrawable = ctx.context.getResources().getDrawable(R.drawable.spinner_mask_right);
		sampleDrawable.setBounds(0, 0, rightPlane.drawnWidth, rightPlane.drawnHeight);
		sampleDrawable.draw(rightPlane.getCanvas());
		rightPlane.markDirty();
		
		leftPlane.clearCanvas();
		sampleDrawable = ctx.context.getResources().getDrawable(R.drawable.spinner_mask_left);
		sampleDrawable.setBounds(0, 0, leftPlane.drawnWidth, leftPlane.drawnHeight);
		sampleDrawable.draw(leftPlane.getCanvas());
		leftPlane.markDirty();
		
		titlePlane.clearCanvas();
		sampleDrawable = ctx.context.getResources().getDrawable(resID);
		sampleDrawable.setBounds(0, 0, titlePlane.drawnWidth, titlePlane.drawnHeight);
		sampleDrawable.draw(titlePlane.getCanvas());
		titlePlane.markDirty();
		
		centerX = posX * viewportWidth;
		centerY = posY * viewportWidth;
		xPos = (posX * viewportWidth) - (wheelWidth/2);
		yPos = (posY * viewportWidth) + (wheelHeight/2);
		offsetX = 0;
		offsetY = 0.150f * viewportWidth;
		
		// Example: a 480 px wide screen gives 480 * 0.7 * 0.3232422, about 108.6 px per item.
		this.scale = ctx.sceneState.screenWidth * polyWidth / viewportWidth;
		
		float tmpX = (ctx.sceneState.screenWidth/2) + (ctx.sceneState.screenWidth * posX);
		float tmpY = (ctx.sceneState.screenHeight/2) - (ctx.sceneState.screenWidth * posY);
		float tmpWidth = ctx.sceneState.screenWidth * 0.7f;
		float tmpHeight = ctx.sceneState.screenWidth * 0.1f;
		int left = (int) (tmpX - tmpWidth/2);
		int right = (int) (tmpX + tmpWidth/2);
		int top = (int) (tmpY - tmpHeight/2);
		int bottom = (int) (tmpY + tmpHeight/2);
		// The touch area reaches one wheel height below the wheel. On a 480 by 800 screen with
		// posX and posY 0: wheel 72 to 408 across and 376 to 424 down, bounds bottom 472; each
		// side zone is the 113 px strip beside the center face, so leftRect ends at 185 and
		// rightRect starts at 295.
		bounds.set(left, top, right, (int) (tmpHeight + bottom));
		leftRect.set(left, top, (int) ((tmpWidth - (tmpWidth * 0.3232422f))/2) + left, bottom);
		rightRect.set(right - (int) ((tmpWidth - (tmpWidth * 0.3232422f))/2), top, right, bottom);
	}
	
	public void release(GL11 gl)
	{
		titlePlane.release(gl);
		titlePlane = null;
		mainPlane.release(gl);
		mainPlane = null;
		wheelPlane.release(gl);
		wheelPlane = null;
		rightPlane.release(gl);
		rightPlane = null;
		leftPlane.release(gl);
		leftPlane = null;
	}

	private class SpinnerItem
	{
		public int value;
		public String label;
		private float index;
		private float offset;
		private float count;
		private float angle;

		SpinnerItem(int val, String text, float idx, float cnt)
		{
			value = val;
			label = text;
			index = idx;
			count = cnt;
		}

		public void draw(GL10 gl, float relativePos, float alpha, TriDChessActivity.AppContext ctx)
		{
			relativePos = relativePos % count;
			
			if(relativePos < 0) relativePos += count;
			
			offset = index - relativePos;
			
			// Picks the nearest copy around the wheel: with 8 items, index 0 at position 7 gives
			// -7, then 1.
			if(offset > 2)
			{
				offset -= count;
			} else if(offset < -2)
			{
				offset += count;
			}
			
			if(offset <= 2 && offset >= -2)
			{
				angle = (offset * 45) - 22.5f;
				
				// All items share mainPlane, so each visible item repaints it with its own label
				// just before drawing.
				mainPlane.clearCanvas();
				labelPaint.setTextSize(mainPlane.drawnHeight);
				labelCanvas.drawText(label, mainPlane.drawnWidth * 0.5f, mainPlane.drawnHeight * 0.85f, labelPaint);
				mainPlane.markDirty();
				
				gl.glLoadIdentity();
				// Pivots on the wheel's axis, radius behind the face, then moves back out to the
				// face.
				gl.glTranslatef(centerX, centerY, -ctx.sceneState.depth - radius);
				gl.glRotatef(angle, 0, 1, 0);
				gl.glTranslatef(0, 0, radius);
				mainPlane.draw(gl, alpha, GL10.GL_CCW);
			}
		}
	}
}
