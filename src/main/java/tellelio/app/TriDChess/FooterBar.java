/*
 * Draws a textured bar across the bottom of the screen and turns touches on it into three buttons:
 * left, center and right. init must run first, because it sizes the bar and its buttons from
 * SceneState and loads the default bitmap. handleTouch is then called each frame with the elapsed
 * time and reports which button fired. The loaded bitmap decides whether the left and right
 * buttons play their sound.
 */
package tellelio.app.TriDChess;

import android.content.Context;
import android.graphics.Rect;

import javax.microedition.khronos.opengles.GL10;

public class FooterBar
{
	private boolean pressed;
	private int bitmapId = 0;
	private BitmapTexture sprite;
	private RepeatButton leftButton;
	private RepeatButton rightButton;
	private RepeatButton centerButton;
	private Rect bounds = new Rect();
	private SoundManager sound;
	private SceneState layout;
	private float baseY;
	
	public void setBitmap(int rawId, Context context)
	{
		// The bitmap is reloaded and marked for upload only when the id changes, so repeated calls
		// with the same id do nothing.
		if(this.bitmapId!=rawId)
		{
			this.bitmapId = rawId;
			BitmapStorage.loadBitmapFromRaw(sprite.getBitmap(), this.bitmapId, context);
			sprite.markDirty();
		}
	}
	public void draw(GL10 gl)
	{
		gl.glLoadIdentity();
		gl.glTranslatef(layout.frustumLeft, baseY, -layout.depth);
		sprite.draw(gl, 1, GL10.GL_CCW);
	}
	
	FooterBar(boolean[] debugFlags, SceneState layout, SoundManager soundRef)
	{
		this.layout = layout;
		this.sound = soundRef;
		sprite = new BitmapTexture(debugFlags, 1024, 256);
	}
	
	public void init(GL10 gl, Context context)
	{
		// The bar is screenWidth/6.25 pixels tall. On a screen 1080 wide and 1920 high that is 172
		// pixels, so the bar starts at y 1748.
		int offsetY = this.layout.screenHeight-(int)(this.layout.screenWidth/6.25f);
		// Left covers the first 16% of the width, right the last 16%, and center runs from 42% to
		// 58%. For a width of 1080 these spans are 0 to 172, 907 to 1080 and 453 to 626.
		leftButton = new RepeatButton(new Rect(0, offsetY, (int)(this.layout.screenWidth*0.16f), this.layout.screenHeight), 7, sound);
		rightButton = new RepeatButton(new Rect((int)(this.layout.screenWidth*0.84f), offsetY, this.layout.screenWidth, this.layout.screenHeight), 7, sound);
		centerButton = new RepeatButton(new Rect((int)(this.layout.screenWidth*0.42f), offsetY, (int)(this.layout.screenWidth*0.58f), this.layout.screenHeight), 0, sound);
		bounds.set(0, offsetY, layout.screenWidth, layout.screenHeight);
		float width = layout.frustumRight - layout.frustumLeft;
		float height = width/6.25f;
		sprite.init(gl, width, height, null, false);
		// The sprite is placed one bar height above the bottom of the frustum, using the same
		// width/6.25 ratio as the pixel layout.
		baseY = layout.frustumBottom+(layout.frustumRight - layout.frustumLeft)/6.25f;
		this.bitmapId = R.raw.review_footer_right_greyed_bitmap;
		BitmapStorage.loadBitmapFromRaw(sprite.getBitmap(), this.bitmapId, context);
		sprite.markDirty();
	}
	public boolean handleTouch(long delta, TouchController.TouchState input, int[] buttonState, boolean[] blockInput)
	{
		pressed = false;
		blockInput[0] = false;
		// If more than one button fires in the same frame, the later check wins: right overrides
		// center, and left overrides both.
		if(centerButton.update(delta, input, true, blockInput))
		{
			buttonState[0] = 3;
			pressed = true;
		}
		// A button whose greyed bitmap is shown still fires and sets buttonState; only its sound
		// is suppressed.
		if(rightButton.update(delta, input, bitmapId != R.raw.review_footer_right_greyed_bitmap, blockInput))
		{
			buttonState[0] = 1;
			pressed = true;
		}
		if(leftButton.update(delta, input, bitmapId != R.raw.review_footer_left_greyed_bitmap, blockInput))
		{
			buttonState[0] = 2;
			pressed = true;
		}
		// The reset comes after all three buttons have read the input, so each of them sees the
		// same touch.
		if(bounds.contains((int)input.currentX, (int)input.currentY)) TouchController.reset(input);
		return pressed;
	}
	public void release(GL10 gl)
	{
		layout = null;
		sound = null;
		sprite.release(gl);
		sprite = null;
		rightButton = null;
		leftButton = null;
		centerButton = null;
		bounds = null;
	}
	
	/**
	 * Tap-and-hold button with three states: 0 waits for a press in its area, 1 holds, and 2
	 * repeats. Leaving the area or swiping cancels it without firing.
	 */
	private static class RepeatButton
	{
		private Rect area;
		private int state = 0;
		private int soundId;
		private SoundManager sound;
		private boolean fired;
		private long holdTime;
		private long repeatTimer;
		private long repeatInterval;
		
		RepeatButton(Rect rect, int soundId, SoundManager sound)
		{
			this.area = rect;
			this.soundId = soundId;
			this.sound = sound;
		}
		public boolean update(long delta, TouchController.TouchState input, boolean playSound, boolean[] blockInput)
		{
			fired = false;
			switch(state)
			{
				case 0://Waiting for down
					holdTime = 0;
					if(input.pointer1Down && area.contains((int)input.currentX, (int)input.currentY))
					{
						state = 1;
					}
					break;
				case 1://Holding
					holdTime += delta;
					if(!area.contains((int)input.currentX, (int)input.currentY))
					{
						state = 0;
					}
					else if(input.swipe)
					{
						state = 0;
					}
					else if(input.pointer1Up)
					{
						// A release before 500 ms of holding counts as a tap and fires once.
						if(playSound) sound.play(soundId);
						fired = true;
						state = 0;
					}
					else if(holdTime>500)
					{
						// With the timer already at the interval, the first repeat fires on the
						// next frame with a positive delta. At 16 ms frames, the hold passes 500
						// at 512 ms, then repeats every 13 frames (208 ms) until the hold exceeds
						// 1500 ms, and every 5 frames (80 ms) after that.
						repeatTimer = 200;
						repeatInterval = 200;
						state = 2;
					}
					break;
				case 2://Repeat
					// blockInput stays raised on each repeat frame; handleTouch lowers it at the
					// start of every call.
					blockInput[0] = true;
					holdTime += delta;
					repeatTimer += delta;
					if(holdTime>1500) repeatInterval = 75;
					if(!area.contains((int)input.currentX, (int)input.currentY))
					{
						state = 0;
					}
					else if(input.pointer1Up || input.swipe)
					{
						// Releasing during a repeat only stops it; the release itself does not
						// fire again.
						state = 0;
					}
					else if(repeatTimer>repeatInterval)
					{
						repeatTimer = 0;
						if(playSound) sound.play(soundId);
						fired = true;
					}
					break;
			}
			return fired;
		}
	}
}
