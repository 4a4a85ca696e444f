/*
 * Shows a text panel as a textured plane hinged on its bottom edge. The panel swings about the x
 * axis from -90 degrees up to its rest angle, wobbles and settles. A touch inside its screen
 * rectangle, while it wobbles or rests, swings it back down as it fades out. setState starts the
 * show or the dismissal, update advances angle, fade and state each frame from elapsed time and
 * touch input, and draw renders the plane only while the state is not IDLE. layout must run first,
 * since it places the plane, builds its vertices and sets the touch rectangle; drawText and
 * showText paint into the plane's texture.
 */
package tellelio.app.TriDChess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import javax.microedition.khronos.opengles.GL10;

public class DismissMessage
{
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	/**
	 * Texture the panel is drawn with; canvas is its drawing surface, and bitmap is a 512 by 256
	 * image that drawText copies under the text when asked to refresh.
	 */
	private BitmapTexture plane;
	private Canvas canvas;
	
	private SceneState viewport;
	private float originX, originY, originZ;
	private float angle; //run-time variables
	private float restAngle; //the angle in degrees around the x axis the plane settles at
	
	private String text = "Touch to dismiss";
	private float textPosY = 0.7f, textWidth = 0.8f;
	
	/**
	 * speedFactor is the fade rate per second; setState picks it so the fade lasts as long as the
	 * 90 degree swing.
	 */
	private float targetSpeed, speedFactor;
	//the speed the message moves at (in degrees per second) to get where it's heading, where positive is toward 0 and negative is toward -90 degrees
	
	private boolean touchInside;
	/**
	 * Screen-pixel rectangle set by layout; a pointer-down inside it counts as a touch on the
	 * panel.
	 */
	private Rect bounds = new Rect();
	
	/**
	 * One of the constants below; the constructor starts in IDLE, where draw skips the panel.
	 */
	private int state;

	Paint paint = new Paint();

	private float fadeAmount;
	
	/**
	 * elapsed counts milliseconds since entering BOUNCE and drives the wobble; endTime is when the
	 * wobble stops.
	 */
	private long elapsed, endTime;
	
	private SoundManager soundManager;

	private static final int IDLE = 0;
	private static final int ANIMATE = 1;
	private static final int DISMISS = 2;
	private static final int BOUNCE = 3;
	private static final int SETTLED = 4;
	
	DismissMessage(boolean[] debugFlags, SceneState vport, SoundManager soundMgr)
	{
		viewport = vport;
		soundManager = soundMgr;
		state = IDLE;
		
		plane = new BitmapTexture(debugFlags, 512, 256);
		canvas = plane.getCanvas();
		
		bitmap = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas();
		bitmapCanvas.setBitmap(bitmap);
		
		paint.setAlpha(255);
		paint.setAntiAlias(true);
		paint.setLinearText(true);
		paint.setFakeBoldText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void release()
	{
		soundManager = null;
		viewport = null;
		plane = null;
		canvas = null;
		bitmap.recycle();
		bitmap = null;
		bitmapCanvas = null;
	}
	
	public void showText(int color)
	{
		drawText(text, color, 0.5f, textPosY, textWidth, false);
	}
	
	/**
	 * Called once per frame with the milliseconds since the last call. ANIMATE raises the angle
	 * until it passes restAngle, then switches to BOUNCE and breaks into the wobble code in the
	 * same call; DISMISS lowers it until it drops below -90 and goes IDLE; SETTLED holds the pose
	 * and waits for a touch.
	 */
	public void update(long timeElapsed, TouchController.TouchState input)
	{
		elapsed += timeElapsed;
		touchInside = input.pointer1Down && bounds.contains((int) input.currentX, (int) input.currentY);
		
		switch (state)
		{
			case ANIMATE:
				if(fadeAmount < 1.0f) if((fadeAmount += (timeElapsed / 1000f * speedFactor)) > 1.0f) fadeAmount = 1.0f;
				
				angle += (timeElapsed / 1000f * targetSpeed);
				if (angle > restAngle)
				{
					// At 1745 ms, 9t is close to 5 pi, where the sine below is near zero, so
					// pinning the angle to restAngle in SETTLED barely jumps.
					endTime = 1745;
					state = BOUNCE;
					// Starts the wobble clock at the time already spent past the rest angle: a 2
					// degree overshoot at 400 degrees per second gives 5 ms.
					elapsed = (long) (((angle - restAngle) / targetSpeed * 1000f));
					break;
				}
				return;
			case DISMISS:
				if(fadeAmount > 0.0f) if((fadeAmount -= (timeElapsed / 1000f * speedFactor)) < 0.0f) fadeAmount = 0.0f;
				
				angle += (timeElapsed / 1000f * targetSpeed);
				if (angle < restAngle) state = IDLE;
				return;
			case BOUNCE:
				break;
			case SETTLED:
				fadeAmount = 1.0f;
				angle = restAngle;
				if (touchInside) setState(DISMISS);
				return;
			default:
				return;
		}
		
		//damped oscillation around the rest angle
		if(fadeAmount < 1.0f) if((fadeAmount += (timeElapsed / 1000f * speedFactor)) > 1.0f) fadeAmount = 1.0f;
		// A 20 degree swing that shrinks by a factor of e each second at 9 radians per second; at
		// elapsed 0 it equals restAngle.
		angle = (restAngle + (float)(20 * Math.exp(-1.0 * elapsed / 1000.0) * Math.sin(9.0 * elapsed / 1000.0)));
		if (elapsed >= endTime) state = SETTLED;
		else if (touchInside) setState(DISMISS);
	}

	/**
	 * txtOffset and posY are fractions of the 512 by 256 texture: the text is centered at
	 * txtOffset*512 across with its baseline at posY*256. With refresh false the text goes over
	 * whatever the texture already holds; an empty string returns before touching the texture.
	 */
	public void drawText(String str, int color, float txtOffset, float posY, float width, boolean refresh)
	{
		if(str.length() < 1) return;
		
		float txtX = txtOffset * 512;
		int txtY = 256;
		
		paint.setColor(color);
		
		if(refresh)
		{
			plane.clearCanvas();
			canvas.drawBitmap(bitmap, 0, 0, null);
		}

		//grow the text past the allowed width, then shrink it until it fits
		paint.setTextSize(1f);
		
		// Text size grows in steps of 1 until the text is wider than width of the 512 px
		// texture, then shrinks in steps of 0.1 until it fits.
		while(paint.measureText(str) <= (width * 512))
		{
			paint.setTextSize(paint.getTextSize()+1);
		}
		
		// Example: with width 0.8 the limit is 409.6 px, and the loops end at the first size, in
		// 0.1 steps down, whose text fits.
		while(paint.measureText(str) > (width * 512))
		{
			paint.setTextSize(paint.getTextSize()-0.1f);
		}
		
		canvas.drawText(str, txtX, txtY * posY, paint);
		
		plane.markDirty();
	}
	
	public void draw(GL10 gl)
	{
		if(state != IDLE)
		{
			gl.glLoadIdentity();
			gl.glTranslatef(originX, originY, originZ);
			gl.glRotatef(angle, 1, 0, 0);
			plane.draw(gl, fadeAmount, GL10.GL_CCW);
			plane.draw(gl, fadeAmount, GL10.GL_CW);
		}
	}

	/**
	 * width and height are fractions of the frustum width; posX is a fraction across from the
	 * left, posY a fraction down from the top, together giving the bottom-center hinge point. The
	 * plane sits halfMax behind depth, so its width is enlarged by (depth + halfMax) / depth to
	 * offset that extra distance.
	 */
	public void layout(GL10 gl, float width, float height, float posX, float posY, TriDChessActivity.AppContext ctx)
	{
		float realHeight = ((ctx.sceneState.frustumRight - ctx.sceneState.frustumLeft) * height);
		float maxHeight = ctx.sceneState.depth * realHeight / (ctx.sceneState.depth - (realHeight * 0.5f));
		float halfMax = maxHeight/2;
		float realWidth = (ctx.sceneState.frustumRight - ctx.sceneState.frustumLeft) * width * (ctx.sceneState.depth + halfMax) / ctx.sceneState.depth;
		originX = ctx.sceneState.frustumLeft + ((ctx.sceneState.frustumRight - ctx.sceneState.frustumLeft) * posX);
		originY = ctx.sceneState.frustumTop - ((ctx.sceneState.frustumTop - ctx.sceneState.frustumBottom) * posY);
		originZ = -ctx.sceneState.depth - halfMax;
		
		float vertices[] =
		{
			-realWidth/2, 0, 0,
			realWidth/2, 0, 0,
			-realWidth/2, maxHeight, 0,
			realWidth/2, maxHeight, 0,
		};
		
		// Centered on posX, bottom edge at posY of the screen height, and height screen widths
		// tall, matching realHeight's use of the frustum width.
		bounds.set((int) (viewport.screenWidth * (posX - width/2)),
			(int) ((viewport.screenHeight * posY) - (viewport.screenWidth * height)),
			(int) (viewport.screenWidth * (posX + width/2)),
			(int) (viewport.screenHeight * posY));
		
		plane.init(gl, realWidth, maxHeight, vertices, false);
	}
	
	/**
	 * DISMISS swings toward -90 at 400 degrees per second; IDLE only changes state; any other
	 * value restarts the show from -90 degrees with zero fade. In both moving cases speedFactor is
	 * 400/90, about 4.44 per second, so the fade takes 0.225 s, the time of the 90 degree swing.
	 */
	public void setState(int nextState)
	{
		switch(nextState)
		{
			case DISMISS:
				targetSpeed = -400;
				restAngle = -90;
				speedFactor = 1f / (90f / -targetSpeed);
				state = DISMISS;
				break;
			case IDLE:
				state = IDLE;
				break;
			default:
				fadeAmount = 0.0f;
				targetSpeed = 400;
				speedFactor = 1f / (90f / targetSpeed);
				angle = -90;
				restAngle = 0;
				state = ANIMATE;
				break;
		}
	}
}
