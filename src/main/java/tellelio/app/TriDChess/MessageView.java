/*
 * Shows a textured message plane that flies in, settles and offers touch buttons, driven frame by
 * frame by the state machine in update. drawPlane must run first to size the quad and set the
 * start and landing depths. start then picks an entry: fade then drop, spin then drop, or a timed
 * fade in place. update advances angle, depth and alpha from elapsed milliseconds and returns a
 * chosen button's index, 0 when the timed fade ends, or -1 otherwise. loadBitmap and drawText
 * paint into the bitmap behind the texture, draw renders it at the current pose, and buttons test
 * touch state against pixel rectangles scaled from screen fractions.
 */
package tellelio.app.TriDChess;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

public class MessageView {

	/**
	 * Sound ids passed to SoundManager.play for the spin, the landing, an enabled button press and
	 * a disabled button release.
	 */
	private final int soundRotate = 9;
	private final int soundDrop = 10;
	private final int soundPress = 11;
	private final int soundClick = 7;

	/**
	 * Landing distance from the near plane as a fraction of the view width, used by drawPlane.
	 */
	private float shrinkRatio = 0.5f;
	/**
	 * Start distance beyond the near plane in view widths, so the message begins 30 widths away.
	 */
	private final int startRatio = 30;
	private final int slideDistance = 250;
	private final int texWidth = 512;
	private final int texHeight = 1024;
	/**
	 * Speeds are per second and are multiplied by deltaTime / 1000, with deltaTime in
	 * milliseconds; the durations below are in milliseconds.
	 */
	private final float rotateSpeed = 700.0f;
	private final float dropSpeed = 270.0f;
	private final float slideSpeed = 700.0f;
	private final float fadeDuration = 200.0f;
	/**
	 * Amplitude, decay per second and angular frequency in radians per second of the damped sine
	 * that wobbles the angle after the spin; the drop constants do the same for the depth after
	 * landing.
	 */
	private final double bounceAmplitude = 30.0;
	private final double bounceDecay = 3.5;
	private final double bounceFreq = 18.0;
	private final double dropAmplitude = 1.0;
	private final double dropDecay = 10.0;
	private final double dropFreq = 20.0;
	/**
	 * Timed fade of start type 3: in over 0 to 1000 ms, full until 3000 ms, out until 4000 ms.
	 */
	private final float stage1Ms = 1000.0f;
	private final float stage2Ms = 3000.0f;
	private final float fadeOutEnd = 4000.0f;

	/**
	 * State codes: 1 fade in, 2 spin, 3 spin wobble, 4 drop, 5 landing bounce, 6 slide away, 7
	 * waiting for buttons, 9 timed fade. Code 8 has no case in update, so the view stays idle
	 * there until start.
	 */
	private int state = 8;
	private BitmapTexture texture = null;
	private float alpha = 1.0f;
	private float startDepth, landDepth;
	private float offsetX, offsetY, depth, angle;
	private long fadeTime, spinTime, dropTime, spinEnd, dropEnd;
	/**
	 * One-slot out parameter that Button calls fill with the button's enabled flag.
	 */
	private boolean[] enabledOut;
	private boolean[] flags;
	private SoundManager sound;
	private Bitmap bitmap;
	private ArrayList<Button> buttons = new ArrayList<Button>();
	private int pressedIndex;
	/**
	 * Resource id of the last image painted, which loadBitmap compares to skip repainting; -1
	 * means none yet.
	 */
	private int lastBitmapId = -1;
	private boolean dirty = false;

	MessageView(boolean[] flags, SoundManager soundManager)
	{
		this.enabledOut = new boolean[1];
		this.enabledOut[0] = false;
		this.flags = flags;
		this.sound = soundManager;
		this.texture = new BitmapTexture(
			this.flags, this.texWidth, this.texHeight);
		// The bitmap belongs to the texture, so painting into it changes what the texture shows
		// once it is marked dirty.
		this.bitmap = this.texture.getBitmap();
	}

	/**
	 * Also writes the button's enabled flag into enabledOut[0].
	 */
	public int getButtonId(int buttonIndex, boolean[] enabledOut)
	{
		return this.buttons.get(buttonIndex).getId(enabledOut);
	}

	public String getButtonLabel(int buttonIndex)
	{
		return this.buttons.get(buttonIndex).getLabel();
	}

	public void invalidate()
	{
		this.texture.markDirty();
		this.dirty = true;
	}

	/**
	 * Both timers grow on every call, so each stage that uses one resets it when the stage is
	 * entered.
	 */
	public int update(long deltaTime, TriDChessActivity.AppContext context)
	{
		int action = -1;
		this.spinTime += deltaTime;
		this.dropTime += deltaTime;

		switch (this.state) {
		case 1:
			this.fadeTime += deltaTime;

			// After 200 ms of fade, a message already at 360 degrees skips the spin and goes
			// straight to the drop.
			if (this.fadeTime > this.fadeDuration) {
				this.alpha = 1.0f;

				if (this.angle == 360.0f) {
					this.state = 4;
				} else {
					this.state = 2;
				}
			} else {
				this.alpha = this.fadeTime / this.fadeDuration;
			}

			break;

		case 2:
			// At 16 ms per frame the angle grows by 11.2 degrees, so a start at 180 reaches 360 in
			// 17 frames.
			this.angle += (this.rotateSpeed * deltaTime) / 1000;

			if (this.angle >= 360.0f) {
				this.angle = 360.0f;
				this.spinTime = 0;
				this.spinEnd = 174;
				this.sound.play(soundRotate);
				this.state = 3;
			}

			break;

		case 3:
			// Damped sine around 360: 30 degrees times exp(-3.5 t) times sin(18 t), with t in
			// seconds. At 174 ms the sine term is sin(3.132), about 0.01, so the snap to 360 moves
			// it by a fraction of a degree.
			this.angle = (float) (this.bounceAmplitude *
			    Math.exp(-this.bounceDecay *
			    this.spinTime / 1000.0) *
			    Math.sin(this.bounceFreq *
			    this.spinTime / 1000.0)) + 360.0f;

			if (this.spinTime >= this.spinEnd) {
				this.angle = 360.0f;
				this.state = 4;
			}

			break;

		case 4:
			this.depth += (this.dropSpeed * deltaTime) / 1000;

			if (this.depth >= this.landDepth) {
				this.depth = this.landDepth;
				this.dropTime = 0;
				this.dropEnd = 942;
				this.sound.play(soundDrop);
				this.state = 5;
			}

			break;

		case 5:
			// Same damped form around landDepth with amplitude 1; at 942 ms the sine term is
			// sin(18.84), close to 0, so the snap to landDepth is small.
			this.depth = this.landDepth + (float) (
			    this.dropAmplitude *
			    Math.exp(-this.dropDecay *
			    this.dropTime / 1000.0) * Math.sin(this.dropFreq *
			    this.dropTime / 1000.0));

			if (this.dropTime >= this.dropEnd) {
				this.angle = 360.0f;
				this.depth = this.landDepth;
				this.state = 7;
			}

			// fall through: buttons already react while landing
		case 7:
			for (Iterator<Button> it = this.buttons.iterator();
			    it.hasNext(); ) {
				Button btn = it.next();

				// The first button that reports a hit wins. An enabled button starts the slide
				// away with a press sound, and its index is returned when the slide ends. A
				// disabled button returns its index at once.
				if (btn.handleTouch(this.enabledOut, context)) {
					this.pressedIndex = this.buttons.indexOf(btn);
					if (this.enabledOut[0]) {
						this.sound.play(soundPress);
						this.state = 6;
					} else {
						action = this.pressedIndex;
					}
					break;
				}
			}

			break;

		case 6:
			this.depth -= (this.slideSpeed * deltaTime) / 1000;
			// Alpha falls linearly as depth goes toward -250, e.g. 0.5 at depth -125; the clamp
			// covers a last frame that overshoots -250.
			this.alpha = 1.0f - this.depth / (-slideDistance);

			if (this.alpha < 0.0f) {
				this.alpha = 0.0f;
			}

			if (this.depth <= (-slideDistance)) {
				action = this.pressedIndex;
				this.state = 8;
			}

			break;

		case 9:
			this.fadeTime += deltaTime;

			// Example: at 3500 ms alpha is 1 - 500/1000 = 0.5, and at 500 ms it is also 0.5 while
			// fading in.
			if (this.fadeTime > fadeOutEnd) {
				this.alpha = 0.0f;
				action = 0;
				this.state = 8;
			} else if (this.fadeTime > stage2Ms) {
				this.alpha = 1.0f -
				    ((this.fadeTime - stage2Ms) / stage1Ms);
			} else if (this.fadeTime > stage1Ms) {
				this.alpha = 1.0f;
			} else {
				this.alpha = this.fadeTime / stage1Ms;
			}

			break;
		}

		return action;
	}

	/**
	 * Bounds are given as fractions of the screen and are turned into pixels right away from the
	 * current screen size.
	 */
	public void addButton(float left, float top, float right, float bottom,
	    int buttonId, String label, boolean enabled,
	    TriDChessActivity.AppContext context)
	{
		this.buttons.add(new Button(buttonId, label, enabled).layout(
		    left, top, right, bottom, context));
	}

	/**
	 * Repaints only when the resource id changed or dirty is set. The drawable path scales the
	 * drawable to the full 512 by 1024 texture and saves the result, while the raw path loads
	 * pixels straight into the bitmap. The texture is marked dirty in every case.
	 */
	public void loadBitmap(Theme.MessageInfo msg, Context context)
	{
		/**
		 * Render the message bitmap from a drawable or a raw resource
		 */
		if (Theme.Messages.shown) {
			if (msg.drawableRes != this.lastBitmapId || this.dirty) {
				this.texture.clearCanvas();
				Canvas canvas = new Canvas();
				canvas.setBitmap(this.bitmap);
				Resources res = context.getResources();
				Drawable draw =
				    res.getDrawable(msg.drawableRes);
				draw.setBounds(0, 0, this.texWidth, this.texHeight);
				draw.draw(canvas);
				BitmapStorage
				    .saveBitmapToSdCard(this.bitmap,
				    "message_bitmap_" + msg.drawableRes);
				this.lastBitmapId = msg.drawableRes;
				this.dirty = false;
			}
		} else {
			if (msg.rawRes != this.lastBitmapId || this.dirty) {
				this.texture.clearCanvas();
				BitmapStorage
				    .loadBitmapFromRaw(this.bitmap,
				    msg.rawRes, context);
				this.lastBitmapId = msg.rawRes;
				this.dirty = false;
			}
		}

		this.texture.markDirty();
	}

	/**
	 * Positions and width are fractions of the texture size, and posY is the text baseline.
	 */
	public void drawText(String text, int color, float posX,
	    float posY, float width)
	{
		// Empty text returns before the size search.
		if (text.length() < 1) {
			return;
		}

		Paint paint = new Paint();
		paint.setAlpha(255);
		paint.setAntiAlias(true);
		paint.setLinearText(true);
		paint.setFakeBoldText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setColor(color);
		paint.setTextAlign(Paint.Align.CENTER);
		float scale = 1.0f, step = 0.1f;
		/*
		 * Make sure to span the text fill the expected width,
		 * if too small, try to make it larger with 1px step.
		 */
		paint.setTextSize(scale);

		// Grows the size by 1 until the text is wider than width times 512 pixels, then the next
		// loop steps back by 0.1 until it fits; e.g. width 0.5 aims at 256 pixels.
		while (paint.measureText(text) <= width * this.texWidth) {
			scale += 1.0f;
			paint.setTextSize(scale);
		}

		/*
		 * Then if width exceed the expected width,
		 * try to fit it with 0.1px step.
		 */
		while (paint.measureText(text) > width * this.texWidth) {
			scale -= step;
			paint.setTextSize(scale);
		}

		// Draw the text onto the message bitmap
		Canvas canvas = new Canvas(this.bitmap);
		canvas.drawText(text, posX * this.texWidth,
		    posY * this.texHeight, paint);
		// The bitmap no longer matches its resource, so the next loadBitmap redraws it.
		this.dirty = true;
	}

	public void draw(GL10 gl)
	{
		// Replaces the current matrix, so the message is placed only by its own offset, depth and
		// Y rotation, not by any transform set earlier.
		gl.glLoadIdentity();
		gl.glTranslatef(this.offsetX, this.offsetY, this.depth);
		gl.glRotatef(this.angle, 0.0f, 1.0f, 0.0f);
		this.texture.draw(gl, this.alpha, GL10.GL_CCW);
		this.texture.draw(gl, this.alpha, GL10.GL_CW);
	}

	public void drawPlane(GL10 gl, TriDChessActivity.AppContext context) {
		// View size at the near plane, taken from the frustum bounds.
		float viewWidth = context.sceneState.frustumRight - context.sceneState.frustumLeft;
		float viewHeight = context.sceneState.frustumTop - context.sceneState.frustumBottom;
		float landDistance = this.shrinkRatio * viewWidth;
		this.startDepth = -context.sceneState.depth - startRatio * viewWidth;
		// Both depths come from here, so this must run before start() or they stay zero. Example:
		// near 1 and a view 2 wide give landDistance 1, landDepth -2 and startDepth -61.
		this.landDepth = -context.sceneState.depth - landDistance;
		float renderDistance = landDistance + context.sceneState.depth;
		// Scaling by (landDistance + near) / near makes the quad at landDepth cover the same view as
		// the near-plane window. With the numbers above, the plane is 4 wide.
		float scale = renderDistance / context.sceneState.depth;
		float scaledWidth = viewWidth * scale;
		float scaledHeight = viewHeight * scale;
		float[] coord = new float[] {
			-scaledWidth / 2.0f, -scaledHeight / 2.0f, 0.0f,
			scaledWidth / 2.0f, -scaledHeight / 2.0f, 0.0f,
			-scaledWidth / 2.0f, scaledHeight / 2.0f, 0.0f,
			scaledWidth / 2.0f, scaledHeight / 2.0f, 0.0f
		};
		this.texture.init(gl, scaledWidth, scaledHeight, coord, false);
	}

	public static class ButtonSpec {
		float left, top, right, bottom;
		int id;
		String label;
		boolean enabled;

		ButtonSpec(float left, float top, float right, float bottom,
		    int buttonAction, String label, boolean enabled) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.id = buttonAction;
			this.label = label;
			this.enabled = enabled;
		}
	}

	public void setButtons(ButtonSpec[] buttonSpec, TriDChessActivity.AppContext context)
	{
		/**
		 * Create controller button group
		 */
		this.clearButtons();

		// Buttons are added in array order, which is the order update tests them in.
		for (ButtonSpec button : buttonSpec) {
			addButton(button.left, button.top, button.right,
			    button.bottom, button.id, button.label,
			    button.enabled, context);
		}
	}

	public void clearButtons() {
		for (int i = 0; i < this.buttons.size(); i++) {
			this.buttons.get(i).reset();
		}

		this.buttons.clear();
	}

	/**
	 * Needs drawPlane first for startDepth and landDepth. Type 1 fades in already at 360 degrees
	 * and then drops, and any other unlisted type leaves the state as it was.
	 */
	public void start(int type) {
		this.offsetX = 0.0f;
		this.offsetY = 0.0f;
		this.fadeTime = 0;
		this.alpha = 0.0f;

		switch (type) {
		case 1:
			this.angle = 360.0f;
			this.depth = this.startDepth;
			this.state = 1;
			break;
		case 2:
			// starts turned away and spins into view
			this.angle = 180.0f;
			this.depth = this.startDepth;
			this.state = 1;
			break;
		case 3:
			// fades in and out in place
			this.angle = 360.0f;
			this.depth = this.landDepth;
			this.state = 9;
			break;
		default:
			break;
		}
	}

	/**
	 * Afterwards sound, texture and buttons are null, so update, draw and loadBitmap must not be
	 * called.
	 */
	public void destroy() {
		this.sound = null;
		this.bitmap = null;

		if (this.texture != null) {
			this.texture.release(null);
			this.texture = null;
		}

		for (int i = 0; i < this.buttons.size(); i++) {
			this.buttons.get(i).reset();
		}

		this.buttons.clear();
		this.buttons = null;
	}

	/**
	 * Touch target with a rectangle in screen pixels; pressed remembers a touch that began inside
	 * it.
	 */
	private class Button {
		private Rect bounds = new Rect();
		private boolean pressed = false;
		private boolean enabled;
		private int id;
		private String label;

		Button(int buttonId, String label, boolean enabled) {
			this.id = buttonId;
			this.label = label;
			this.enabled = enabled;
		}

		public int getId(boolean[] enabledOut)
		{
			enabledOut[0] = this.enabled;
			return this.id;
		}

		public Button layout(float left, float top, float right,
		    float bottom, TriDChessActivity.AppContext context)
		{
			// Fractions times screen size, truncated to int; e.g. left 0.25 on a 1080-pixel-wide
			// screen gives 270.
			this.bounds.set((int) (left * context.sceneState.screenWidth),
			    (int) (top * context.sceneState.screenHeight),
			    (int) (right * context.sceneState.screenWidth),
			    (int) (bottom * context.sceneState.screenHeight));

			return this;
		}

		public String getLabel()
		{
			return this.label;
		}

		public void reset() {
		}

		/**
		 * Returns true for a press that starts inside an enabled button, or for a release inside
		 * any pressed button, which also plays the click sound. Holding inside keeps pressed set,
		 * and any other event clears it.
		 */
		public boolean handleTouch(boolean[] enabledOut,
		    TriDChessActivity.AppContext context)
		{
			// The caller reads this after a hit to tell an enabled press from a disabled release.
			enabledOut[0] = this.enabled;

			if (context.touchGestures.pointer1Down &&
			    this.bounds.contains(
			    (int) context.touchGestures.currentX,
			    (int) context.touchGestures.currentY)) {
				this.pressed = true;

				if (this.enabled) {
					return true;
				}
			} else {
				if (this.pressed &&
					context.touchGestures.pointerHeld &&
				    this.bounds.contains(
				    (int) context.touchGestures.currentX,
				    (int) context.touchGestures.currentY)) {
					return false;
				} else if (this.pressed &&
					context.touchGestures.pointer1Up &&
				    this.bounds.contains(
				    (int) context.touchGestures.currentX,
				    (int) context.touchGestures.currentY)) {
					this.pressed = false;
					sound.play(soundClick);
					return true;
				}

				this.pressed = false;
			}

			return false;
		}
	}
}
