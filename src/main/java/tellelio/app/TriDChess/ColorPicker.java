/*
 * Runs a color-picking screen for chess pieces: it spins one white and one black sample piece,
 * draws a textured panel over them, and turns touches into color, lighting and palette changes.
 * Touches are scaled to fractions of the screen width and of 90% of its height, then tested
 * against fixed rectangles, and each button fires only on a release that follows a press inside
 * it. Calls must come in order. First setPieces, then createTextures and loadTextures on the GL
 * thread, then startAnimation, which captures the colors and lights that onTouch edits, restores
 * or applies. Only then onTouch and draw. startAnimation saves the layout state, onTouch restores
 * it whenever it returns true, and release deletes the textures.
 */
package tellelio.app.TriDChess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class ColorPicker {
	
	/**
	 * Indexed by piece row, then side; this class uses column 1 for the white sample and column 0
	 * for the black one, and the apply loop in onTouch checks each entry for null.
	 */
	private Board.BoardPiece[][] pieces;
	private SoundManager sound;
	private SceneState layout;
	/**
	 * Four vertices of three floats (48 bytes) for the panel quad, filled by loadTextures;
	 * texCoordBuffer holds the matching two floats per vertex.
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	
	// placement of the two sample pieces
	private float offsetX;
	private float offsetY;
	private float depthZ;
	
	// Touch Areas.
	private final RectF hueArea = new RectF(0f, 0.48f, 1f, 0.85f);
	/**
	 * All rectangles are in the normalized units onTouch computes, and RectF.contains is
	 * half-open, so x = 0.5 falls in the right-hand buttons and never in the left ones.
	 */
	private final RectF sliderRect = new RectF(0f, 0.34f, 1f, 0.45f);
	private final RectF topLeftButton = new RectF(0f, 0.88f, 0.5f, 0.98f);
	private final RectF topRightButton = new RectF(0.5f, 0.88f, 1f, 0.98f);
	private final RectF bottomLeftButton = new RectF(0f, 0.0f, 0.5f, 0.21f);
	private final RectF bottomRightButton = new RectF(0.5f, 0.0f, 1f, 0.21f);
	private final RectF prevButton = new RectF(0.060f, 0.23f, 0.26f, 0.32f);
	private final RectF nextButton = new RectF(0.74f, 0.23f, 0.93f, 0.32f);
	
	// Touch modes
	private boolean topLeftPressed;
	/**
	 * Each flag is set by a pointer-down inside its rectangle and cleared by any touch outside it,
	 * so a release fires the button only if the press also began there and never left.
	 */
	private boolean topRightPressed;
	private boolean bottomLeftPressed;
	private boolean bottomRightPressed;
	private boolean prevPressed;
	private boolean nextPressed;
	
	private int whiteImageRes;
	private int blackImageRes;

	/**
	 * Touch position as fractions: x of the screen width, y of 90% of the screen height, so a
	 * touch at the full height gives 1.11 and misses every rectangle.
	 */
	private float touchX, touchY;

	// light won't change.
	private final float[] whiteLight = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
	/**
	 * -1 until createTextures fills in a generated texture name.
	 */
	private int[] whiteTexture = new int[]{ -1 };
	private int[] blackTexture = new int[]{ -1 };
	// animation
	private float angle;
	private float alpha;
	private float progress;
	private long animStart;
	private long elapsed;
	// recording previous state
	MeshModel.Light savedWhite;
	MeshModel.Light savedBlack;
	MeshModel.Light whitePieceLight;
	MeshModel.Light blackPieceLight;
	MeshModel.Light activePieceLight;
	private int whiteColor;
	private int blackColor;
	/**
	 * Both samples come from row 3 of pieces: the white side from column 1, the black from column
	 * 0.
	 */
	private int whiteIndex = 3;
	private int blackIndex = 3;
	private float hueMidY;
	private float sliderFraction;
	/**
	 * Scratch hue, saturation, value array reused by each hue-area touch.
	 */
	private float[] hsv = new float[3];
	/**
	 * RGBA captured by startAnimation; cancel and Back write these back to the sample pieces.
	 */
	private float[] blackRgba = new float[4];
	private float[] whiteRgba = new float[4];
	private boolean whiteTurn = true;
	/**
	 * Position in Theme.PiecePalettes.piecePalettes, wrapped at both ends by the previous and next
	 * buttons.
	 */
	private int schemeIndex = 0;
	/**
	 * Set by loadTextures; draw does nothing until then.
	 */
	private boolean loaded = false;
	private boolean[] debugFlags;

	ColorPicker(boolean debugFlags[], SceneState layout, int whiteImageRes, int blackImageRes, SoundManager sound) {
		if (debugFlags[0]) Log.d("TriDChess", "ColorPiece() - start");
		this.debugFlags = debugFlags;
		this.layout = layout;
		this.sound = sound;
		this.whiteImageRes = whiteImageRes;
		this.blackImageRes = blackImageRes;
        // Direct, native-order buffers as GL requires: 4 vertices × 3 floats × 4 bytes for
        // positions and 4 × 2 × 4 bytes for texture coordinates.
        ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 3 * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
		ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
		tbb.order(ByteOrder.nativeOrder());
	    texCoordBuffer = tbb.asFloatBuffer();	
	}

	/**
	 * Draws the panel quad with the given texture after loading the identity matrix, so the quad
	 * sits in eye space at the depth loadTextures used. Blending, lighting and the white emission
	 * material stay set on return; only the texture target and the two client arrays are turned
	 * off.
	 */
	private void drawTexturedQuad(GL10 gl, int texture){
		GL11 gl11 = (GL11)gl;
		// draw texture background
		gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
		gl.glLoadIdentity();
			
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);		
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_LIGHTING);
		gl11.glColor4f(0, 0, 0, alpha);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, whiteLight, 0);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);	
		gl11.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		// Nearest filtering is set on every call, for whichever texture is bound.
		gl11.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		gl11.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
	
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		gl11.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);		
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}
	
	/**
	 * Must run before loadTextures, which binds and fills these two names.
	 */
	public void createTextures(GL10 gl) {
		GL11 gl11 = (GL11)gl;
		gl11.glGenTextures(1, whiteTexture, 0);
		gl11.glGenTextures(1, blackTexture, 0);
	}
	
	/**
	 * Uploads both panel images and fills the quad buffers, then sets loaded so draw begins; it
	 * needs a current GL context and createTextures already run.
	 */
	public void loadTextures(final GL10 gl, Context context){
		depthZ = -188.8889f;
		// With depthZ = -188.8889 the ratio depthZ / -170 is 1.1111, so offsetX = 5.0 and offsetY
		// = 11.5 × 1.1111 × 1.05 ≈ 13.42; draw places the white sample at -offsetX and the black
		// at +offsetX.
		offsetX = 4.5f * depthZ / -170f;
		offsetY = 11.5f * depthZ / -170f * 1.05f;

		final GL11 gl11 = (GL11)gl;

        // One 512 × 1024 bitmap serves both images: each texImage2D uploads its pixels before the
        // next load overwrites them, and the bitmap is recycled once both are in GL.
        final Bitmap textureBitmap = Bitmap.createBitmap(512, 1024, Bitmap.Config.ARGB_8888);
        BitmapStorage.loadBitmapFromRaw(textureBitmap, whiteImageRes, context);
        // bind the previously generated texture
        gl11.glBindTexture(GL10.GL_TEXTURE_2D, whiteTexture[0]);
        // Build Texture from loaded bitmap for the currently-bound texture id
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBitmap, 0);
        BitmapStorage.loadBitmapFromRaw(textureBitmap, blackImageRes, context);
        gl11.glBindTexture(GL10.GL_TEXTURE_2D, blackTexture[0]);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBitmap, 0);
        textureBitmap.recycle();
		gl11.glBindTexture(GL10.GL_TEXTURE_2D, 0);

		// The four corners are in triangle-strip order, and the first two get texture v = 1 while
		// the last two get v = 0. The layout values are read only here, so the quad does not follow
		// later changes to them until this method runs again.
		vertexBuffer.put(0, layout.frustumLeft);  vertexBuffer.put(1, layout.frustumBottom * 0.79999995f);  vertexBuffer.put(2, -layout.depth);
		vertexBuffer.put(3, layout.frustumRight);  vertexBuffer.put(4, layout.frustumBottom * 0.79999995f);  vertexBuffer.put(5, -layout.depth);
		vertexBuffer.put(6, layout.frustumLeft);  vertexBuffer.put(7, layout.frustumTop);  vertexBuffer.put(8, -layout.depth);
		vertexBuffer.put(9, layout.frustumRight);  vertexBuffer.put(10, layout.frustumTop); vertexBuffer.put(11, -layout.depth);
		vertexBuffer.position(0);
		
		// A relative put leaves the position at 8, hence the reset to 0, so GL reads from the
		// start and a later call writes from the start again.
		texCoordBuffer.put( new float[] { 0,1, 1,1, 0,0, 1,0 } );
		texCoordBuffer.position(0);
		loaded = true;
	}
	
	/**
	 * Opens the picker: plays sound 6, restarts the fade-in clock, selects the white side and
	 * captures the two samples' current RGBA and light for restoring. It dereferences pieces[3][0]
	 * and pieces[3][1], so setPieces must have supplied both.
	 */
	public void startAnimation(boolean resetView) {
		sound.play(6);
		whiteTurn = true;
		alpha = 0.0f;
		progress = 0.0f;
		animStart = SystemClock.uptimeMillis();
		pieces[whiteIndex][1].getRgba(whiteRgba);
		pieces[blackIndex][0].getRgba(blackRgba);
		// Channels are scaled to 0–255 and truncated, for example 0.5 gives 127, with an alpha
		// byte of 1.
		whiteColor = Color.argb(1, (int)(whiteRgba[0]*255f), (int)(whiteRgba[1]*255f), (int)(whiteRgba[2]*255f));
		blackColor = Color.argb(1, (int)(blackRgba[0]*255f), (int)(blackRgba[1]*255f), (int)(blackRgba[2]*255f));
		// The slider and the palette buttons write to these two lights.
		whitePieceLight = pieces[whiteIndex][1].getLight(GL10.GL_LIGHT1);
		blackPieceLight = pieces[blackIndex][0].getLight(GL10.GL_LIGHT1);
		// The copies are what cancel and a Back press write back through copyFrom.
		savedWhite = whitePieceLight.copy();
		savedBlack = blackPieceLight.copy();
		// Paired with layout.restoreState in onTouch once the picker finishes.
		layout.saveState();
		if (resetView) {
			layout.resetView();
		}
	}
	
	public void setPieces(Board.BoardPiece[][] pieces) {
		this.pieces = pieces;
	}
	
	/**
	 * Returns true only after apply, cancel or a Back press; in each of those cases the layout
	 * state saved in startAnimation is restored.
	 */
	public boolean onTouch(TouchController.TouchState input) {
		// Example: on a 1080 × 1920 screen a touch at (540, 864) becomes (0.5, 0.5), which lands
		// in hueArea.
		touchX = input.currentX / layout.screenWidth;
		touchY = input.currentY / (layout.screenHeight * 0.90f);
		boolean needScreenUpdate = false;
		// The middle of hueArea: (0.48 + 0.85) / 2 = 0.665.
		hueMidY = (hueArea.bottom + hueArea.top) / 2f;

		// apply the chosen colors to every piece
		if (topLeftButton.contains(touchX, touchY)) {
			// Every row gets the current whiteColor on column 1 and blackColor on column 0; only
			// colors are copied, not lights, and the true return makes onTouch restore the layout.
			if (input.pointer1Up && topLeftPressed) {
				for (int type = 0; type < pieces.length; type++) {
					if (pieces[type][1] != null) pieces[type][1].setColor(whiteColor);
					if (pieces[type][0] != null) pieces[type][0].setColor(blackColor);
				}
				needScreenUpdate = true;
			} else if (input.pointer1Down) {
				topLeftPressed = true;
			}
		} else {
			topLeftPressed = false;
		}
	
		// A Back press cancels, with the same restore as the cancel button.
		if (input.backPressed) {
			// restoring colors
			pieces[whiteIndex][1].setRgba(whiteRgba);
			pieces[blackIndex][0].setRgba(blackRgba);
			pieces[whiteIndex][1].getLight(GL10.GL_LIGHT1).copyFrom(savedWhite);
			pieces[blackIndex][0].getLight(GL10.GL_LIGHT1).copyFrom(savedBlack);
			needScreenUpdate = true;
		}
		// Allow tapping of either button to cancel
		if (topRightButton.contains(touchX, touchY)) {
			if (input.pointer1Up && topRightPressed) {
				// restoring colors
				pieces[whiteIndex][1].setRgba(whiteRgba);
				pieces[blackIndex][0].setRgba(blackRgba);
				pieces[whiteIndex][1].getLight(GL10.GL_LIGHT1).copyFrom(savedWhite);
				pieces[blackIndex][0].getLight(GL10.GL_LIGHT1).copyFrom(savedBlack);
				needScreenUpdate = true;
			} else if (input.pointer1Down) {
				topRightPressed = true;
			}
		} else {
			topRightPressed = false;
		}
		
		// Allow tapping of either button to toggle whose colors we manipulate
		if (bottomLeftButton.contains(touchX, touchY)) {
			if (input.pointer1Up && bottomLeftPressed) {
				// The same sound the palette, slider and hue controls play.
				sound.play(0);
				whiteTurn = true;
			} else if (input.pointer1Down) {
				bottomLeftPressed = true;
			}
		} else {
			bottomLeftPressed = false;
		}
		// Steps schemeIndex down, wrapping from 0 to the last entry (9 with the ten palettes in
		// Theme). That palette's colors and light values go to the two samples only, and other
		// rows change only when apply copies the colors.
		if (prevButton.contains(touchX, touchY)) {
			if (input.pointer1Up && prevPressed) {
				schemeIndex--;
				if (schemeIndex < 0) schemeIndex = Theme.PiecePalettes.piecePalettes.length - 1;
				whiteColor = Theme.PiecePalettes.piecePalettes[schemeIndex].whiteColor;
				blackColor = Theme.PiecePalettes.piecePalettes[schemeIndex].blackColor;
				pieces[whiteIndex][1].setColor(whiteColor);
				pieces[blackIndex][0].setColor(blackColor);
				// Light parameter 0 takes the ambient value, 1 the diffuse and 2 the specular, the
				// same slots the slider sets.
				whitePieceLight.setParamValue(0, Theme.PiecePalettes.piecePalettes[schemeIndex].whiteAmbient);
				whitePieceLight.setParamValue(1, Theme.PiecePalettes.piecePalettes[schemeIndex].whiteDiffuse);
				whitePieceLight.setParamValue(2, Theme.PiecePalettes.piecePalettes[schemeIndex].whiteSpecular);
                blackPieceLight.setParamValue(0, Theme.PiecePalettes.piecePalettes[schemeIndex].blackAmbient);
                blackPieceLight.setParamValue(1, Theme.PiecePalettes.piecePalettes[schemeIndex].blackDiffuse);
                blackPieceLight.setParamValue(2, Theme.PiecePalettes.piecePalettes[schemeIndex].blackSpecular);
				sound.play(0);
			} else if (input.pointer1Down) {
				prevPressed = true;
			}
		} else {
			prevPressed = false;
		}
		// Same as the previous button, with the index stepping up and wrapping from the last entry
		// to 0.
		if (nextButton.contains(touchX, touchY)) {
			if (input.pointer1Up && nextPressed) {
				schemeIndex++;
				if (schemeIndex >= Theme.PiecePalettes.piecePalettes.length) schemeIndex = 0;
				whiteColor = Theme.PiecePalettes.piecePalettes[schemeIndex].whiteColor;
				blackColor = Theme.PiecePalettes.piecePalettes[schemeIndex].blackColor;
				pieces[whiteIndex][1].setColor(whiteColor);
				pieces[blackIndex][0].setColor(blackColor);
                whitePieceLight.setParamValue(0, Theme.PiecePalettes.piecePalettes[schemeIndex].whiteAmbient);
                whitePieceLight.setParamValue(1, Theme.PiecePalettes.piecePalettes[schemeIndex].whiteDiffuse);
                whitePieceLight.setParamValue(2, Theme.PiecePalettes.piecePalettes[schemeIndex].whiteSpecular);
                blackPieceLight.setParamValue(0, Theme.PiecePalettes.piecePalettes[schemeIndex].blackAmbient);
                blackPieceLight.setParamValue(1, Theme.PiecePalettes.piecePalettes[schemeIndex].blackDiffuse);
                blackPieceLight.setParamValue(2, Theme.PiecePalettes.piecePalettes[schemeIndex].blackSpecular);
				sound.play(0);
			} else if (input.pointer1Down) {
				nextPressed = true;
			}
		} else {
			nextPressed = false;
		}
		if (bottomRightButton.contains(touchX, touchY)) {
			if (input.pointer1Up && bottomRightPressed) {
				sound.play(0);
				whiteTurn = false;
			} else if (input.pointer1Down) {
				bottomRightPressed = true;
			}
		} else {
			bottomRightPressed = false;
		}
		
		// Acts while held or dragged, so the light follows the finger; the sound plays only on the
		// initial press.
		if (sliderRect.contains(touchX, touchY) && (input.pointerHeld || input.dragging)) {
			if (input.pointer1Down) sound.play(0);
			activePieceLight = whiteTurn ? whitePieceLight : blackPieceLight;
			// sliderRect spans x from 0 to 1, so the fraction equals touchX.
			sliderFraction = (touchX - sliderRect.left) / (sliderRect.right - sliderRect.left);
            // Right half: diffuse and specular stay 1 and ambient rises, so 0.75 gives ambient
            // 0.5. Left half: ambient is 0.1 and diffuse and specular are twice the fraction, so
            // 0.25 gives 0.5.
            if (sliderFraction > 0.5) {
            	activePieceLight.setParamValue(1, 1.0f);
            	activePieceLight.setParamValue(2, 1.0f);
            	activePieceLight.setParamValue(0, 2.0f * sliderFraction - 1.0f);
            } else {
            	activePieceLight.setParamValue(1, 2.0f * sliderFraction);
            	activePieceLight.setParamValue(2, 2.0f * sliderFraction);
            	activePieceLight.setParamValue(0, 0.1f);
            }
		}
		
		if (hueArea.contains(touchX, touchY) && (input.pointerHeld || input.dragging)) {
			if (input.pointer1Down) sound.play(0);
			// For y below the middle, saturation ramps from 0 at 0.48 to 1 at 0.665 with value 1.
			// Otherwise saturation is 1 and value falls from 1 to 0 at 0.85. Example: y 0.5725
			// gives saturation 0.5, and y 0.7575 gives value 0.5.
			if (touchY < hueMidY) {
				hsv[1] = (touchY - hueArea.top) / (hueMidY - hueArea.top);
				hsv[2] = 1f;
			} else {
				hsv[1] = 1f;
				hsv[2] = 1f - (touchY - hueMidY) / (hueArea.bottom - hueMidY);
			}
			// Hue is 360 times the horizontal fraction, so x 0.25 gives 90°; contains excludes x =
			// 1, so hue stays under 360.
			hsv[0] = 360.0f * (touchX - hueArea.left) / (hueArea.right - hueArea.left);
			// Only the selected side's sample changes here; the other pieces get the color on
			// apply.
			if (whiteTurn) {
				whiteColor = Color.HSVToColor(hsv);
				pieces[whiteIndex][1].setColor(whiteColor);
			} else {
				blackColor = Color.HSVToColor(hsv);
				pieces[blackIndex][0].setColor(blackColor);
			}
		}
		// Logs both colors in hex and each light's parameters in the order 1, 2, 0, four values
		// per line.
		if (needScreenUpdate) {
			System.out.println("WHITE:  " + Integer.toHexString(whiteColor));
			System.out.print("    "); for (int ii = 0; ii < 4; ii++) System.out.print(whitePieceLight.params[1][ii]+"  "); System.out.println("");
			System.out.print("    "); for (int ii = 0; ii < 4; ii++) System.out.print(whitePieceLight.params[2][ii]+"  "); System.out.println("");
			System.out.print("    "); for (int ii = 0; ii < 4; ii++) System.out.print(whitePieceLight.params[0][ii]+"  "); System.out.println("");
			System.out.println("BLACK:  " + Integer.toHexString(blackColor));
			System.out.print("    "); for (int ii = 0; ii < 4; ii++) System.out.print(blackPieceLight.params[1][ii]+"  "); System.out.println("");
			System.out.print("    "); for (int ii = 0; ii < 4; ii++) System.out.print(blackPieceLight.params[2][ii]+"  "); System.out.println("");
			System.out.print("    "); for (int ii = 0; ii < 4; ii++) System.out.print(blackPieceLight.params[0][ii]+"  "); System.out.println("");
		}
		// Undoes the layout.saveState from startAnimation whenever the picker closes.
		if (needScreenUpdate) layout.restoreState();		
		return needScreenUpdate;
	}

	/**
	 * Both samples spin at 120° per second, and over the first 350 ms the panel alpha rises to 0.7
	 * and progress to 1; at 175 ms alpha is 0.35, progress 0.5 and angle 21°.
	 */
	public void draw(GL10 gl) {
		if(loaded) {
			final GL11 gl11 = (GL11)gl;
	    	elapsed = SystemClock.uptimeMillis() - animStart;
	    	angle = (120f * elapsed / 1000f);
			if (elapsed > 350) {
				alpha = 0.7f;
				progress = 1.0f;
			} else {
				alpha = (0.7f * elapsed) / 350f;
				progress = elapsed / 350f;
			}
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL10.GL_BLEND);
			gl.glLoadIdentity();
			
			gl.glTranslatef(-offsetX, offsetY, depthZ);
			gl.glRotatef(angle,0.0f,1.0f,0.0f);
			pieces[whiteIndex][1].draw(gl, angle, progress);
			gl.glLoadIdentity();
			
			// The black sample is mirrored to +offsetX and turned a further 180°, so the two face
			// opposite ways.
			gl.glTranslatef(offsetX, offsetY, depthZ);
			gl.glRotatef(angle+180,0.0f,1.0f,0.0f);
			pieces[blackIndex][0].draw(gl, angle+180, progress);
			// The panel image follows whiteTurn, which the bottom buttons switch; it is drawn
			// after both pieces.
			if (whiteTurn) {
				drawTexturedQuad(gl, whiteTexture[0]);
			} else {
				drawTexturedQuad(gl, blackTexture[0]);
			}
		}
	}

	/**
	 * Deletes both textures when a GL object is given, then drops the references; with a null gl
	 * only the references are cleared.
	 */
	public void release(GL10 gl) {
		if (gl != null) {
			gl.glDeleteTextures(1, whiteTexture, 0);
			gl.glDeleteTextures(1, blackTexture, 0);
		}
		sound = null;
		layout = null;
		vertexBuffer = null;
		texCoordBuffer = null;
		pieces = null;
		whitePieceLight = null;
		blackPieceLight = null;
		savedWhite = null;
		savedBlack = null;

	}

	
}
