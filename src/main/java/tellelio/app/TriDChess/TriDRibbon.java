/*
 * Draws a drop-down menu ribbon with OpenGL ES 1.1 and runs it from touch input. A fixed top
 * button opens a column of sub-buttons over a translucent background panel; the sub-buttons drop
 * with a bounce and rise again when the ribbon closes. The owner builds it, then calls init to
 * create the RibbonButton objects, initGL to generate buffer and texture names, and loadResources
 * to compute geometry, upload quads and turn drawables into textures. Until loadResources
 * finishes, update and draw return at once. Each frame, update animates every button, steps the
 * ribbon's state machine and reports results through one-element arrays. RibbonButton borrows the
 * outer canvas and bitmaps while loading, and release frees the GL names.
 */
package tellelio.app.TriDChess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Positions, sizes and speeds are in GL units once loadResources has run; touch bounds are in
 * screen pixels.
 */
public class TriDRibbon {
	/**
	 * Shared with the caller; only element 0 is read, to decide whether init logs.
	 */
	private boolean [] debugEnabled;

	private boolean initialized = false;
	/**
	 * buttons holds the sub-buttons in menu order, topButton is the visible opener and
	 * bottomButton is the panel drawn behind the sub-buttons.
	 */
	private RibbonButton topButton, bottomButton, buttons[];
	private int buttonCount;
	/**
	 * All are fractions of the visible width, set by init. widthScale sizes the help-text strip,
	 * spacing the button width and the depth step, thickness the button height, and sideScale is
	 * the z factor of each quad. ratio is the gap between buttons as a fraction of thickness.
	 */
	private float widthScale, spacing, thickness, sideScale, ratio;
	private long animDuration;
	private SceneState layout;
	private FloatBuffer texCoordBuffer;
	private FloatBuffer vertexBuffer;
	
	/**
	 * One-based indices into vertexCoords. The two triangles run top-left, top-right, bottom-right
	 * and top-left, bottom-right, bottom-left, which is clockwise with y up; RibbonButton.draw
	 * sets GL_CW as the front face to match.
	 */
	private int vertexIndices[] = { 1,2,4, 1,4,3};
	/**
	 * Corners of a unit quad centred on the origin, three coordinates each; uploadScaledBar
	 * stretches it to each bar's size.
	 */
	private double vertexCoords[] = {-0.5, 0.5, 0.0,
			0.5, 0.5, 0.0,
			-0.5, -0.5, 0.0,
			0.5, -0.5, 0.0};
	/**
	 * Extra depth behind layout.depth. Top and sub-buttons sit one zOffset back, the panel two.
	 */
	private float zOffset;

	/**
	 * White ambient and diffuse material, so lighting leaves the texture colours alone.
	 */
	private final float materialColor[] = {1,1,1,1};

	/**
	 * Ribbon states; these values are separate from RibbonButton's constants even where the names
	 * match.
	 */
	private int state = STATE_OFF;
	private boolean advanceRequested = false;
	/**
	 * One-element out parameters for RibbonButton.handleTouch. touchFlags is set when a pointer
	 * lands on any polled button, and hoverFlags while one is held. bottomSliderFlags takes the
	 * panel's slider output so the caller's flag is not overwritten.
	 */
	private boolean [] touchFlags = {false}, hoverFlags = {false}, bottomSliderFlags = {false};

	/**
	 * frame is also reused as a loop counter in update and draw. pressedButton is the sub-button
	 * index followed in STATE_HOLD.
	 */
	private int frame, pressedButton;
	final private static int STATE_OFF = 0;
	final private static int STATE_ON1 = 1;
	final private static int STATE_ON = 4;
	final private static int STATE_HOLD = 11;
	final private static int STATE_TURNING_OFF1 = 2;
	final private static int STATE_TURNING_OFF2 = 5;
	final private static int STATE_TURNING_OFF3 = 6;
	/**
	 * Scratch objects shared by every RibbonButton.setupTextures call: a drawable is painted into
	 * a bitmap, which is then uploaded. loadResources discards them after its last setupTextures,
	 * so textures can be loaded only once per instance.
	 */
	private Canvas canvas = new Canvas();
	private Drawable drawable;
	private Bitmap backgroundBitmap = Bitmap.createBitmap(256, 512, Bitmap.Config.ARGB_8888);
	private Bitmap iconBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);

	/**
	 * Ribbon with eight sub-buttons. The last row of buttonIds is the help button, which update
	 * recognises by its index.
	 */
	public static class RibbonMenu extends TriDRibbon {
		
		/**
		 * Index 0 is -1, so no background texture is made for the top button; index 1 is its icon.
		 */
		static final int iconIds[] = { -1, R.drawable.trid_icon };
		/**
		 * Same layout for the panel: no background texture, and the panel picture becomes its
		 * normal texture.
		 */
		static final int backgroundIds[] = { -1, R.drawable.ribbonmenu_background };
		
		RibbonMenu(boolean debugEnabled[], 
				SceneState layout,
				SoundManager listener) {
			super(listener);
			
			// Setup input buttons
			// { helptext, normal, not_pressed }
			final int buttonIds[][] = {
					{ R.drawable.ribbonmenu_undo_helptext,
						R.drawable.ribbonmenu_undo },
					{ R.drawable.ribbonmenu_board_alpha_helptext,
						R.drawable.ribbonmenu_board_alpha },
					{ R.drawable.ribbonmenu_coordinates_helptext,
						R.drawable.ribbonmenu_coordinates_on,
						R.drawable.ribbonmenu_coordinates_off },
					{ R.drawable.ribbonmenu_options_helptext,
						R.drawable.ribbonmenu_options },
					{ R.drawable.ribbonmenu_menu_helptext,
						R.drawable.ribbonmenu_menu },
					{ R.drawable.ribbonmenu_review_helptext,
						R.drawable.ribbonmenu_review },
					{ R.drawable.ribbonmenu_show_captures_helptext,
						R.drawable.ribbonmenu_show_captures_on,
						R.drawable.ribbonmenu_show_captures_off },
					{ R.drawable.ribbonmenu_help_helptext,
						R.drawable.ribbonmenu_help }
					};
			// RibbonButton types in buttonIds order: 0 is a slider, 1 a switch and 2 fixed. Only
			// the switch rows carry a third, toggled drawable, which setupTextures reads for that
			// type.
			final int buttonTypes[] = { 2, 0, 1, 2, 2, 2, 1, 2 };

			// Ribbon proportions
			float w=.7f, ww=0.13125001f, r=0.3f;

			// w sets the help strip width and ww serves as spacing, thickness and side scale. r
			// makes each gap 30 percent of a button's height. 200 ms is the animDuration from
			// which loadResources derives the drop speed.
			super.init(debugEnabled, layout, iconIds, backgroundIds, 
					buttonIds, buttonTypes,
					w, ww, ww, ww, r, 
					200);
		}
		
		/**
		 * The same factor passed as spacing, so this is a button's width as a fraction of the
		 * visible width.
		 */
		public float getWidth() {
			return 0.13125001F;
		}

	}
	
	/**
	 * Writes six u,v pairs, one for each vertex that uploadScaledBar emits in the same order. v is
	 * 0 at the quad's top, so bitmaps, whose first row is the top, appear upright.
	 */
	private void initTexCoords(FloatBuffer buffer) {
		// Prepare the ribbon button texture coordinates
		int coordIndex = 0;
		buffer.put(coordIndex++, 0);
		buffer.put(coordIndex++, 0);
		buffer.put(coordIndex++, 1);
		buffer.put(coordIndex++, 0);
		buffer.put(coordIndex++, 1);
		buffer.put(coordIndex++, 1);
		buffer.put(coordIndex++, 0);
		buffer.put(coordIndex++, 0);
		buffer.put(coordIndex++, 1);
		buffer.put(coordIndex++, 1);
		buffer.put(coordIndex++, 0);
		buffer.put(coordIndex++, 1);
	}
	
	/**
	 * Expands the indexed quad into six vertices, multiplies x by x and y by y, and uploads the 18
	 * floats to bufferId. Every z coordinate is 0, so the z factor leaves them unchanged. Needs
	 * vertexBuffer from init and bufferId from initGL.
	 */
	private void uploadScaledBar(GL11 gl, float x, float y, float z, int bufferId) {
		int verticeIndex = 0;
		for(int verc = 0; verc < vertexIndices.length; verc ++) {
			vertexBuffer.put(verticeIndex++, (float)vertexCoords[(vertexIndices[verc]-1)*3+0]);
			vertexBuffer.put(verticeIndex++, (float)vertexCoords[(vertexIndices[verc]-1)*3+1]);
			vertexBuffer.put(verticeIndex++, (float)vertexCoords[(vertexIndices[verc]-1)*3+2]);
		}

		// Make texture fit the button by scaling vertices
		for (verticeIndex = 0; verticeIndex < vertexBuffer.capacity(); verticeIndex += 3) {
			vertexBuffer.put(verticeIndex, vertexBuffer.get(verticeIndex) * x);
			vertexBuffer.put(verticeIndex+1, vertexBuffer.get(verticeIndex+1) * y);
			vertexBuffer.put(verticeIndex+2, vertexBuffer.get(verticeIndex+2) * z);
		}
		vertexBuffer.position(0);
		
		// Store our opengl buffer
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferId);
		// Size in bytes is the float count times four: 18 floats give 72 bytes.
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertexBuffer.capacity()*4, vertexBuffer.position(0), GL11.GL_STATIC_DRAW);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	}
	
	RibbonButton getButton(int index) {
		return buttons[index];
	}
	
	/**
	 * Closes the ribbon at once, with no animation; the next update's STATE_OFF branch then moves
	 * it to STATE_ON1.
	 */
	public void reset() {
		state = STATE_OFF;

		for(int i = 0; i < buttonCount; i++) {
			buttons[i].setAnimState(RibbonButton.STATE_OFF);
		}
		topButton.setAnimState(RibbonButton.STATE_OFF);
		bottomButton.setAnimState(RibbonButton.STATE_OFF);
	}
	
	public void setButtonEnabled(int index, boolean enabled) {
		buttons[index].setEnabled(enabled);
	}
	
	/**
	 * Names start at -1 so release can tell whether initGL ran. bufferIds holds the texture
	 * coordinates shared by all quads, and sizeBufferIds the panel quad. topBufferIds holds the
	 * wide help-strip quad and bottomBufferIds the square button quad.
	 */
	private int bufferIds[] = {-1};
	private int sizeBufferIds[] = {-1};

	private int topBufferIds[] = {-1};
	private int bottomBufferIds[] = {-1};

	/**
	 * Must run before loadResources, which binds every name generated here.
	 */
	public void initGL(GL10 gl) {
		GL11 gl11 = (GL11)gl;

		// Generate the texture coordinate and vertex buffers
		gl11.glGenBuffers(1, bufferIds, 0);
		gl11.glGenBuffers(1, topBufferIds, 0);
		gl11.glGenBuffers(1, bottomBufferIds, 0);
		gl11.glGenBuffers(1, sizeBufferIds, 0);
		
		for(int i = 0; i < buttonCount; i++) {
			buttons[i].genTextures(gl11);
		}

		topButton.genTextures(gl11);
		bottomButton.genTextures(gl11);
	}
	
	/**
	 * Whether the last update needs a redraw.
	 */
	private boolean changed;

	/**
	 * Outputs follow. touchedButton is the first sub-button under a new pointer-down, and
	 * pressedButton the sub-button activated or held this frame; both are -1 when there is none.
	 * sliderChanged and sliderFraction come from a slider button. sliderFraction keeps its value
	 * between calls, since handleTouch adds to it.
	 */
	public boolean update(long elapsedMilliSec, TouchController.TouchState touch,
			int [] touchedButton, int [] pressedButton, boolean [] sliderChanged, float [] sliderFraction) {
		if(!initialized) {
			return false;
		}

		// Assume there will be changes to redraw
		changed = true;
		
		// We assume no button is being pressed for this session
		pressedButton[0] = -1; touchedButton[0] = -1;

		// Utility variable used in event handling
		int i;

		// Animate the buttons
		for(i = 0; i < buttonCount; i++) {
			// Animation runs before the state switch, so a state set in this call takes visible
			// effect on the next one.
			buttons[i].animate(elapsedMilliSec);
		}
		topButton.animate(elapsedMilliSec);
		bottomButton.animate(elapsedMilliSec);
		
		// Updating ribbon based on it's internal state
		switch(state) {
		// Snaps every button back to its start position, then moves to STATE_ON1 on the next
		// frame, with nothing to redraw.
		case STATE_OFF:
			for(i = 0; i < buttonCount; i++) {
				buttons[i].setAnimState(RibbonButton.STATE_OFF);
			}

			topButton.setAnimState(RibbonButton.STATE_OFF);
			state = STATE_ON1;
			bottomButton.setAnimState(RibbonButton.STATE_OFF);
			changed = false;
			break;
		// Closed ribbon. Releasing the top button, or a pending requestAdvance, starts the
		// sub-buttons and panel dropping; otherwise a redraw is needed only while a finger rests
		// on the top button.
		case STATE_ON1:
			if(topButton.handleTouch(touch, touchFlags, hoverFlags, sliderChanged, sliderFraction) ||
					advanceRequested) {
				for(i = 0; i < buttonCount; i++) {
					buttons[i].setAnimState(RibbonButton.STATE_DROPPING);
				}
				state = STATE_TURNING_OFF1;
				bottomButton.setAnimState(RibbonButton.STATE_DROPPING);
				listener.play(7);
			} else {
				if(!hoverFlags[0]) changed = false;
			}
			break;
		// One frame passes before sub-buttons are polled for touches.
		case STATE_TURNING_OFF1:
			state = STATE_ON;
			break;
		case STATE_ON:
			// handleTouch only ever sets this flag, so it is cleared here to reflect this frame's
			// pointer-down alone.
			touchFlags[0] = false;
			if(topButton.handleTouch(touch, touchFlags, hoverFlags, sliderChanged, sliderFraction) ||
					advanceRequested) {
				state = STATE_TURNING_OFF2;
			}
			// A pointer down on the top button is on no sub-button.
			boolean topTouched = touchFlags[0];
			for(i = 0; i < buttonCount; i++) {
				if(buttons[i].handleTouch(touch, touchFlags, hoverFlags, sliderChanged, sliderFraction)) {
					// Was the help button pressed? Toggle the help texts
					if(i == buttonCount - 1) {
						for(frame = 0; frame < buttonCount; frame ++) {
							buttons[frame].setHighlighted(!buttons[frame].isHighlighted());
						}
						listener.play(3);
					} else {
						// A slider that has started moving is followed in STATE_HOLD; highlights
						// are cleared so the strips do not cover it.
						if(sliderChanged[0]) {
							// The slider is being moved, keep tracking this button
							this.pressedButton = pressedButton[0] = i;
							for(frame = 0; frame < buttonCount; frame ++) {
								buttons[frame].setHighlighted(false);
							}
							state = STATE_HOLD;
						} else {
							// Pressed a normal button
							pressedButton[0] = i;
							for(frame = 0; frame < buttonCount; frame ++) {
								buttons[frame].setHighlighted(false);
							}
							// A switch flips in place and the ribbon stays open; any other type
							// closes the ribbon after its press.
							if(buttons[i].getRibbonType() != RibbonButton.TYPE_SWITCH) {
								state = STATE_TURNING_OFF2;
							} else {
								listener.play(3);
							}
						}
					}
					// Polling stops after an activation, so at most one sub-button reports per
					// frame.
					break;
				}
				// Remember the first button being touched
				if(touchFlags[0] && !topTouched && touchedButton[0] == -1) {
					touchedButton[0] = i;
				}
			}

			// Polled only for its flag, so a touch on the background does not count as outside the
			// ribbon. Its slider output is its own, so a slider change found above stays reported.
			bottomButton.handleTouch(touch, touchFlags, hoverFlags, bottomSliderFlags, sliderFraction);

			// A pointer-down that no polled button claimed lies outside the ribbon and closes it.
			// Disabled buttons still set the flag, so tapping one does not close the ribbon.
			if(touch.pointer1Down && !touchFlags[0]) {
				state = STATE_TURNING_OFF2;
			}

			// One sound covers every way out of STATE_ON here: top button, normal press, slider
			// hold and outside tap.
			if(state != STATE_ON) {
				listener.play(3);
			}
			break;
		// The ribbon stays here while the same button keeps reporting slider movement. handleTouch
		// returns true with sliderChanged only while sliding, so lifting the finger or leaving the
		// bounds closes the ribbon.
		case STATE_HOLD:
			if(buttons[this.pressedButton].handleTouch(touch, touchFlags, hoverFlags, sliderChanged, sliderFraction)
					&& sliderChanged[0]) {
				pressedButton[0] = this.pressedButton;
			} else {
				state = STATE_TURNING_OFF2;
			}
			break;
		// Sub-buttons and panel start rising; the top button stays where it is.
		case STATE_TURNING_OFF2:
			for(i = 0; i < buttonCount; i++) {
				buttons[i].setAnimState(RibbonButton.STATE_TURNING_OFF2);
			}
			bottomButton.setAnimState(RibbonButton.STATE_TURNING_OFF2);
			state = STATE_TURNING_OFF3;
			break;
		// Waits for every sub-button to be idle again. A rising button turns to its OFF state at
		// baseY, and its next animate call makes it idle. The panel's state is not checked.
		case STATE_TURNING_OFF3:
			state = STATE_OFF;
			for(i = 0; i < buttonCount; i++) {
				if(buttons[i].getAnimState() != RibbonButton.STATE_IDLE) {
					state = STATE_TURNING_OFF3;
				}
			}
			break;
		}
		
		// The advance request has been handled, clear it so it
		// doesn't carry over to the next frame.
		advanceRequested = false;
		
		// Tell the world about status of the ribbon
		return changed;
	}

	/**
	 * Acts on the next update like a top-button release: it opens a closed ribbon or closes an
	 * open one. While uninitialized the request stays pending, because update returns before
	 * clearing it.
	 */
	public void requestAdvance() {
		advanceRequested = true;
	}
	
	/**
	 * alpha scales only the top button; sub-buttons set their own colour and the panel uses a
	 * fixed 0.7.
	 */
	public void draw(GL10 gl, float alpha) {
		if(!initialized) return;
		
		GL11 gl11 = (GL11)gl;

		gl.glLoadIdentity();
		// Same depth that loadResources used to place the top button and sub-buttons.
		gl.glTranslatef(0, 0, -layout.depth-zOffset);
		
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT_AND_DIFFUSE, materialColor, 0);

		gl.glEnable(GL10.GL_BLEND);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		
		// Draw the main ribbon button, more
		// translucent while the ribbon is closed
		if(state == STATE_ON1 || state == STATE_OFF) {
			gl11.glColor4f(0,1,0, 0.5f*alpha);
		} else {
			gl11.glColor4f(0,1,0, alpha);
		}
		topButton.draw(gl11);

		// The panel and sub-buttons are skipped only in STATE_ON1.
		if(state != STATE_ON1) {

			// Apply translucency to bottom part of ribbon
			gl.glPushMatrix();
			gl.glLoadIdentity();
			// The panel sits two zOffsets back, matching the thicknessFactor2 used for its
			// positions.
			gl.glTranslatef(0, 0, -layout.depth-zOffset*2.0f);
			gl11.glColor4f(0,1,0,0.7f);

			// Render the translucent ribbon part
			bottomButton.draw(gl);

			// End of translucent part
			gl.glPopMatrix();

			// Draw all sub-buttons
			for(frame = 0; frame < buttonCount; frame++) {
				buttons[frame].draw(gl);
			}
		}
		
		// Unbind these states
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	}

	/**
	 * Turns the fractions into GL sizes and positions at each depth, uploads the three quads,
	 * places every button and sets its pixel touch bounds. Needs initGL first.
	 */
	public void loadResources(GL10 gl, Context context) {
		GL11 gl11 = (GL11)gl;
		
		Rect buttonBounds = new Rect();
		
		// Size of the ribbon connector
		final float w = layout.frustumRight-layout.frustumLeft;
		final float l = layout.frustumTop-layout.frustumBottom;

		// Firstly apply the translation to the depth
		zOffset = spacing*w;

		// Then transformate ("de-scale") to screen scale
		final float ws = (layout.depth+zOffset)*w/layout.depth;
		float widthCoef = ws*widthScale,
		spacingCoef = ws*spacing,
		thicknessCoef = ws*thickness,
		sideCoef = ws*sideScale,
		ratioCoef = thicknessCoef*ratio;

		// This is the bottom ribbon size
		final float w3 = w*(layout.depth+zOffset*2.0f)/layout.depth,
		l3 = thickness*w3*ratio + thickness*w3;
		final float heightCoef = buttonCount*l3,
		spacing2Coef = spacing*w3,
		side2Coef = sideScale*w3;

		initTexCoords(texCoordBuffer);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordBuffer.capacity()*4, texCoordBuffer.position(0), GL11.GL_STATIC_DRAW);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

		// Panel quad, help-strip quad and button quad, in that order.
		uploadScaledBar(gl11, spacing2Coef, heightCoef, side2Coef, sizeBufferIds[0]);
		uploadScaledBar(gl11, widthCoef, thicknessCoef, sideCoef, topBufferIds[0]);
		uploadScaledBar(gl11, spacingCoef, thicknessCoef, sideCoef, bottomBufferIds[0]);

		float thicknessFactor = (layout.depth+zOffset)/layout.depth;
		float thicknessFactor2 = (layout.depth+zOffset*2.0f)/layout.depth;
		
		// idFirstX puts a button's left edge on the visible left edge, and idFirstY puts its top
		// on the visible top. idFirstZ is the distance from a button's centre to its help strip's
		// centre: half a button, half a strip, plus one gap.
		float 
		idFirstX = layout.frustumLeft*thicknessFactor+spacingCoef/2, 
		idFirstY = thicknessFactor*layout.frustumTop-thicknessCoef/2,
		idFirstZ = widthCoef/2+spacingCoef/2+ratioCoef,
		
		idFirstX2 = layout.frustumLeft*thicknessFactor2+spacing2Coef/2,
		idFirstY2 = layout.frustumTop*thicknessFactor2-heightCoef/2-spacing2Coef;
		
		// Pixel bounds. With screenWidth 480, textHeight is 63 and ratio2 is 18, so button 0 spans
		// rows 81 to 144, the top button 0 to 63 and the panel 0 to 729.
		int textHeight = (int)(thickness*layout.screenWidth);
		final int ratio2 = (int)(thickness*layout.screenWidth*ratio);
		
		// GL units per millisecond: 8·0.2694/200 is about 0.0108.
		final float speed = buttonCount*thicknessCoef/animDuration;
		for (int idX = 0; idX < buttonCount; idX++) {
			// Each sub-button starts at the top button's spot and rests idX+1 steps below it, one
			// step being a thickness plus a gap (0.3502 in the example).
			buttons[idX].setupTextures(gl11, idFirstX, idFirstY, 
					idFirstX, idFirstY-(thicknessCoef+ratioCoef)*(idX+1), 
					idFirstZ, speed
					, bufferIds[0], bottomBufferIds[0], topBufferIds[0], context);
			buttons[idX].setAnimState(RibbonButton.STATE_OFF);
			buttonBounds.set(0, (idX+1)*(textHeight+ratio2), (int)(spacing*layout.screenWidth), (idX+1)*(textHeight+ratio2)+textHeight);
			buttons[idX].setBounds(buttonBounds);
		}
		// Start and rest coincide, so the top button never moves.
		topButton.setupTextures(gl11, idFirstX, idFirstY, 
				idFirstX, idFirstY, 
				idFirstZ, speed
				, bufferIds[0], bottomBufferIds[0], topBufferIds[0], context);
		topButton.setAnimState(RibbonButton.STATE_OFF);
		buttonBounds.set(0,0, 
				(int)(spacing*layout.screenWidth), textHeight);
		topButton.setBounds(buttonBounds);

		// The panel starts heightCoef+spacing2Coef above its rest, which puts its lower edge on
		// the visible top edge. At rest its top edge is spacing2Coef below that edge.
		bottomButton.setupTextures(gl11, idFirstX2, heightCoef+idFirstY2+spacing2Coef, 
				idFirstX2, idFirstY2, 
				idFirstZ, speed
				, bufferIds[0], sizeBufferIds[0], topBufferIds[0], context);
		bottomButton.setAnimState(RibbonButton.STATE_OFF);
		buttonBounds.set(0,0, 
				(int)(spacing*layout.screenWidth), (ratio2+textHeight)*(buttonCount+1));
		bottomButton.setBounds(buttonBounds);		
		
		drawable = null;
		canvas = null;
		backgroundBitmap.recycle();
		backgroundBitmap = null;
		iconBitmap.recycle();
		iconBitmap = null;
		
		// From here on update and draw do their work.
		initialized = true;
	}

	/**
	 * Deletes only names that initGL generated; with a null gl it just drops references. The
	 * instance cannot be used afterwards.
	 */
	public void release(GL11 gl) {
		if(gl != null) {
			// Delete buffers
			if(topBufferIds[0] != -1) {
				gl.glDeleteBuffers(1, topBufferIds, 0);
			}
			if(bottomBufferIds[0] != -1) {
				gl.glDeleteBuffers(1, bottomBufferIds, 0);
			}
			if(sizeBufferIds[0] != -1) {
				gl.glDeleteBuffers(1, sizeBufferIds, 0);
			}
			if(bufferIds[0] != -1) {
				gl.glDeleteBuffers(1, bufferIds, 0);
			}
		}
		for(int i = 0; i < buttonCount; i++) {
			buttons[i].deleteTextures(gl);
			buttons[i] = null;
		}
		buttons = null;
		topButton.deleteTextures(gl);
		topButton = null;
		bottomButton.deleteTextures(gl);
		bottomButton = null;
		layout = null;
		listener = null;
	}
	
	private SoundManager listener;

	/**
	 * Stores only the sound player; init must follow.
	 */
	TriDRibbon(SoundManager listener) {
		this.listener = listener;
	}

	/**
	 * Sets the proportions, allocates direct buffers for six vertices and creates the buttons.
	 * buttonTypes needs at least as many entries as buttonIconIds; widthMovePerc is kept as ratio.
	 */
	public void init(boolean debugEnabled[], 
			SceneState layout,
			int [] topIconIds, int backgroundId[], 
			int buttonIconIds[][], int buttonTypes[], 
			float widthScale, float spacing, float thickness, float sideScale, float widthMovePerc, 
			long animDuration) {
		if(debugEnabled[0]) Log.d("TriDChess", "TriDRibbon()");
		this.debugEnabled = debugEnabled;
		
		this.buttonCount = buttonIconIds.length;
		this.layout = layout;
		this.widthScale = widthScale;
		this.spacing = spacing;
		this.thickness = thickness;
		this.sideScale = sideScale;
		this.ratio = widthMovePerc;
		this.animDuration = animDuration;
		
		ByteBuffer tv0 = ByteBuffer.allocateDirect(4*12);
		tv0.order(ByteOrder.nativeOrder());
		texCoordBuffer = tv0.asFloatBuffer();

		// vertexIndices gives 6/3·9 = 18 floats, three per vertex.
		ByteBuffer vbb = ByteBuffer.allocateDirect(4*(vertexIndices.length/3*9));
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		
		buttons = new RibbonButton[buttonCount];
		for(int i = 0; i < buttonCount; i++) {
			buttons[i] = new RibbonButton(buttonIconIds[i], buttonTypes[i], false);
		}
		topButton = new RibbonButton(topIconIds, RibbonButton.TYPE_FIXED, true);
		bottomButton = new RibbonButton(backgroundId, RibbonButton.TYPE_BOTTOM, true);
	}

	/**
	 * toggled is filled by the caller through getToggleState. While it is null, a switch press
	 * flips nothing.
	 */
	public class ButtonState {
		float floatValues[] = null;
		boolean toggled[] = null;
	}
	
	/**
	 * One textured quad with its own drop and flip animation, touch tracking and an optional help
	 * strip drawn beside it.
	 */
	public class RibbonButton {
		private int [] backgroundTextureIds = {-1}, normalTextureIds = {-1}, toggledTextureIds = {-1};
		private int[] activeTextureIds;
		/**
		 * base is the closed position, restY the open one and current the animated one.
		 * sliderOffset holds the idFirstZ given to setupTextures, and draw uses it as the help
		 * strip's x offset.
		 */
		private float 
		currentX = 0, currentY = 0,
		restY, baseX, baseY, 
		targetX, tiltX, tiltY;
		private float 
		rotationY = 0, rotationX = 0,
		sliderOffset, sliderDirection, speed;
		private int [] drawableResIds;
		private int vertexBufferId, texCoordBufferId, highlightBufferId; 
		private long pressTime, currentTime, animTime, tiltEndTime, bounceEndTime;
		private boolean activated, flipped, fixed;
		private int ribbonType; 
		
		final public static int TYPE_SLIDER = 0;
		final public static int TYPE_FIXED = 2;
		final public static int TYPE_SWITCH = 1;
		final public static int TYPE_BOTTOM = 4;

		private boolean highlighted = false;
		private int animState = STATE_IDLE;
		final private static int STATE_OFF = 0;
		final private static int STATE_IDLE = 1;
		final private static int STATE_DROPPING = 2;
		final private static int STATE_SETTLING = 3;
		final private static int STATE_ON = 4;
		final private static int STATE_TURNING_OFF2 = 6;
		final private static int STATE_TURNING_OFF_FLIP = 7;
		final private static int STATE_TURNING_OFF_FLIP1 = 8;
		final private static int STATE_TURNING_OFF_FLIP2 = 9;
		final private static int STATE_WOBBLE = 10;

		private int touchState = STATE_NOTOUCH;
		private Rect bounds = new Rect();
		/**
		 * Milliseconds a slider button must be held before sliding starts.
		 */
		final static private long TIME_PRESSED = 400;
		final static private int 
			STATE_TOUCH = 2,
			STATE_NOTOUCH = 1,
			STATE_SLIDING = 3;
		private ButtonState toggleState = new ButtonState();
		private boolean enabled = true;
		
		/**
		 * Every call clears the highlight. Only DROPPING, OFF and TURNING_OFF2 change the state;
		 * OFF also snaps the button back to its start.
		 */
		public void setAnimState(int state) {
			highlighted = false;
			switch(state) {
			case STATE_DROPPING:
				animState = state;
				break;
			case STATE_OFF:
				resetPosition();
				animState = STATE_OFF;
				break;
			case STATE_TURNING_OFF2:
				animState = state;
				break;
			}
		}

		private void resetPosition() {
			currentX = baseX;
			currentY = baseY;
			rotationX = 0;
			rotationY = 0;	
			highlighted = false;
		}
		
		public void animate(long elapsedMilliSec) {
			switch(animState) {
			case STATE_OFF:
				resetPosition();
				
				animState = STATE_IDLE;
				break;
			case STATE_DROPPING:
				// Falls at speed until it reaches or passes restY.
				currentY -= elapsedMilliSec*speed;
				if(currentY <= restY) {
					// The overshoot is turned back into time, so the bounce starts that far along.
					// At speed 0.0108, an overshoot of 0.03 gives 2 ms.
					animTime = (long)((restY-currentY)/speed);
					bounceEndTime = 523;
					tiltEndTime = 2094;
					
					// Select which directions we should flip
					tiltX = (Math.random()>0.5)?1:-1;
					tiltY = (Math.random()>0.5)?1:-1;

					if(ribbonType != TYPE_BOTTOM) {
						animState = STATE_SETTLING;
					} else {
						// The bottom part doesn't bounce
						animState = STATE_ON;
					}
				}
				break;
			// Bounce is 0.12·e^(-5t)·sin(12t) and tilt is 40°·e^(-t)·sin(5t), with t in seconds
			// and a random sign per axis. At 523 ms, sin(6.276) is about -0.007, so snapping to
			// restY barely moves the button.
			case STATE_SETTLING:
				animTime += elapsedMilliSec;
				currentY = restY-(float)(0.12*Math.exp(-5.0*animTime/1000.0)*Math.sin(12.0*animTime/1000.0));
				rotationX = tiltX*(float)(40.0*Math.exp(-1.0*animTime/1000.0)*Math.sin(5.0*animTime/1000.0));
				rotationY = tiltY*(float)(40.0*Math.exp(-1.0*animTime/1000.0)*Math.sin(5.0*animTime/1000.0));
				if(animTime >= bounceEndTime) {
					currentY = restY;
				}
				if(animTime >= tiltEndTime) {
					rotationX = 0;
					rotationY = 0;
				}
				if(animTime >= bounceEndTime && animTime >= tiltEndTime) {
					animState = STATE_ON;
				}
				break;
			case STATE_ON:
				rotationX = 0;
				rotationY = 0;
				currentY = restY;
				break;
			// Rises at the drop speed; reaching baseY returns it to OFF, then IDLE.
			case STATE_TURNING_OFF2:
				rotationX = 0;
				rotationY = 0;
				currentY += elapsedMilliSec*speed;
				if(currentY >= baseY) {
					animState = STATE_OFF;
				}
				break;
			// The flip turns from 0 to 90 degrees in 200 ms, then back down to 0 by 400 ms on the
			// same clock. A 1570 ms wobble follows before the button settles in ON.
			case STATE_TURNING_OFF_FLIP:
				animTime = 0;
				rotationX = 0;
				rotationY = 0;
				currentY = restY;
				animState = STATE_TURNING_OFF_FLIP1;
				break;
			case STATE_TURNING_OFF_FLIP1:
				animTime += elapsedMilliSec;
				rotationY = 180.0f*animTime/400f;
				if(rotationY >= 90) {
					animState = STATE_TURNING_OFF_FLIP2;
				}
				break;
			case STATE_TURNING_OFF_FLIP2:
				animTime += elapsedMilliSec;
				rotationY = 180-180f*animTime/400f;
				if(rotationY <= 0) {
					animTime = 0;
					tiltEndTime = 1570;
					animState = STATE_WOBBLE;
				}
				break;
			case STATE_WOBBLE:
				animTime += elapsedMilliSec;
				rotationY = (float)(40.0*Math.exp(-1.0*animTime/1000.0)*Math.sin(5.0*animTime/1000.0));
				if(animTime >= tiltEndTime) {
					animState = STATE_ON;
				}
				break;
			}
		}

		public void setBounds(Rect buttonBounds) {
			bounds.set(buttonBounds);
		}

		public void genTextures(GL10 gl) {
			GL11 gl11 = (GL11)gl;

			gl11.glGenTextures(1, backgroundTextureIds, 0);
			gl11.glGenTextures(1, normalTextureIds, 0);
			gl11.glGenTextures(1, toggledTextureIds, 0);
		}

		/**
		 * The -1 checks skip names that genTextures never produced.
		 */
		public void deleteTextures(GL11 gl) {
			if(gl != null) {
				if(backgroundTextureIds[0] != -1) {
					gl.glDeleteTextures(1, backgroundTextureIds, 0);
				}
				if(normalTextureIds[0] != -1) {
					gl.glDeleteTextures(1, normalTextureIds, 0);
				}
				if(toggledTextureIds[0] != -1) {
					gl.glDeleteTextures(1, toggledTextureIds, 0);
				}
			}
		}

		/**
		 * Stores positions, speed and the three buffer names, then makes textures.
		 * drawableResIds[0] goes into the 256x512 background texture unless it is -1, [1] into the
		 * 256x256 normal texture, and [2] into the toggled texture for switches only.
		 */
		public void setupTextures(GL11 gl, float idFirstX, float idFirstY, float targetX, float targetY, float idFirstZ, float speed, 
				int bufferId, int bottomBufferId, int topBufferId, Context context) {
			baseX = idFirstX;
			currentX = baseX;
			baseY = idFirstY;
			currentY = baseY;
			this.targetX = targetX;
			this.restY = targetY;
			sliderOffset = idFirstZ;
			this.speed = speed;
			texCoordBufferId = bufferId;
			vertexBufferId = bottomBufferId;
			highlightBufferId = topBufferId;

			if(drawableResIds[0] != -1) {
				canvas.setBitmap(backgroundBitmap);
				// The bitmap is reused between buttons, so it is cleared to transparent first.
				canvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
				drawable = context.getResources().getDrawable(drawableResIds[0]);
				drawable.setBounds(0, 0, 256, 512);
				drawable.draw(canvas);
				gl.glBindTexture(GL11.GL_TEXTURE_2D, backgroundTextureIds[0]);
				GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, backgroundBitmap, 0);
				gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			}
			
			// Draw the icon onto the texture
			canvas.setBitmap(iconBitmap);
			canvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
			drawable = context.getResources().getDrawable(drawableResIds[1]);
			drawable.setBounds(0, 0, 256, 256);
			drawable.draw(canvas);
			
			gl.glBindTexture(GL11.GL_TEXTURE_2D, normalTextureIds[0]);
			GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, iconBitmap, 0);
			gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			
			if(ribbonType == TYPE_SWITCH) {
				// Draw the toggled icon onto the texture
				canvas.setBitmap(iconBitmap);
				canvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
				drawable = context.getResources().getDrawable(drawableResIds[2]);
				drawable.setBounds(0, 0, 256, 256);
				drawable.draw(canvas);
				
				gl.glBindTexture(GL11.GL_TEXTURE_2D, toggledTextureIds[0]);
				GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, iconBitmap, 0);
				gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			}
		}

		RibbonButton(int[] drawableResIds, int ribbonType, boolean fixed) {
			this.drawableResIds = drawableResIds;
			this.ribbonType = ribbonType;
			this.fixed = fixed;
		}

		public void setHighlighted(boolean highlighted) {
			this.highlighted = highlighted;
		}

		public boolean isHighlighted() {
			return highlighted;
		}

		/**
		 * Returns true on a release inside the bounds and on every frame of sliding. flag is only
		 * set, never cleared, so callers reset it.
		 */
		public boolean handleTouch(TouchController.TouchState touch, boolean [] flag, boolean [] hover, 
				boolean [] sliderChanged, float [] sliderFraction) {
			activated = false;
			sliderChanged[0] = false;
			hover[0] = false;
			
			// Only accept touches while the button is in place
			if(!fixed && animState != STATE_ON && animState != STATE_SETTLING
					&& animState != STATE_WOBBLE) {
				touchState = STATE_NOTOUCH;
			}
			if(fixed && (animState != STATE_ON && animState != STATE_IDLE)) {
				touchState = STATE_NOTOUCH;
			}

			switch(touchState) {
			case STATE_NOTOUCH:
				if(touch.pointer1Down &&
						bounds.contains((int)touch.currentX, (int)touch.currentY)) {
					// The flag is set even when the button is disabled, marking the touch as
					// inside the ribbon.
					flag[0] = true;
					if(enabled) {
						touchState = STATE_TOUCH;
						pressTime = SystemClock.uptimeMillis();
					}
				} 
				break;
			case STATE_TOUCH:
				hover[0] = true;
				if(touch.pointer1Up
						&& bounds.contains((int)touch.currentX, (int)touch.currentY)) {
					touchState = STATE_NOTOUCH;
					// Press...
					if(ribbonType == TYPE_SWITCH && toggleState.toggled != null) {
						toggleState.toggled[0] = !toggleState.toggled[0];

						// Start animation
						animState = STATE_TURNING_OFF_FLIP;
					}
					activated = true;
				} else if(!touch.pointerHeld) {
					touchState = STATE_NOTOUCH;
				} else if(!bounds.contains((int)touch.currentX, (int)touch.currentY)) {
					touchState = STATE_NOTOUCH;
				} else if(ribbonType == TYPE_SLIDER && touch.pointerHeld &&
						bounds.contains((int)touch.currentX, (int)touch.currentY) &&
						SystemClock.uptimeMillis()-pressTime > TIME_PRESSED) {
					sliderChanged[0] = true;
					pressTime = SystemClock.uptimeMillis();
					// Default to moving slider up
					sliderDirection = 1;
					touchState = STATE_SLIDING;
				}
				break;
			case STATE_SLIDING:
				// Make sure we are still in range... else release button
				if(touch.pointerHeld &&
						bounds.contains((int)touch.currentX, (int)touch.currentY)) {
					sliderChanged[0] = true;
					activated = true;
					currentTime = SystemClock.uptimeMillis();
					// One full sweep takes 2 seconds; 100 ms held adds 0.05. At 0 or 1 the value
					// is clamped and the direction reverses.
					sliderFraction[0] += sliderDirection*(currentTime-pressTime)/2000.0f;
					if(sliderFraction[0] > 1) {
						sliderFraction[0] = 1;
						sliderDirection *= -1;
					}
					else if(sliderFraction[0] < 0) {
						sliderFraction[0] = 0;
						sliderDirection *= -1;
					}
					pressTime = currentTime;
				} else {
					touchState = STATE_NOTOUCH;
				}
				break;
			}

			return activated;
		}

		public int getAnimState() {
			return animState;
		}

		public void draw(GL10 gl) {
			// To make some buttons look active.
			GL11 gl11 = (GL11)gl;

			// Fixed buttons keep the colour the caller set.
			if(!fixed) {
				float colorLight;
				if(enabled) {
					colorLight = 1;
				} else {
					colorLight = 0.15f;
				}
				gl11.glColor4f(0,1,0, colorLight);
			}

			gl.glPushMatrix();

			gl.glTranslatef(currentX, currentY, 0);

			gl.glRotatef(rotationX, 1,0,0);
			gl.glRotatef(rotationY, 0,1,0);
			activeTextureIds = normalTextureIds;
			// Switch buttons read toggled[0], so the caller must set the array before the first
			// draw. During FLIP and FLIP1 the opposite face is shown.
			if(ribbonType == TYPE_SWITCH) {
				flipped = (animState == STATE_TURNING_OFF_FLIP) || 
				(animState == STATE_TURNING_OFF_FLIP1);
				if(!flipped && toggleState.toggled[0] || 
						flipped && !toggleState.toggled[0]) {
					activeTextureIds = normalTextureIds;
				} else {
					activeTextureIds = toggledTextureIds;
				}
			}

			gl11.glBindTexture(GL11.GL_TEXTURE_2D, activeTextureIds[0]);
			gl11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			gl11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
			gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
			gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
			gl.glFrontFace(GL11.GL_CW);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);

			// Popping and pushing the matrix drops the rotation. The strip is drawn upright at
			// full opacity, sliderOffset to the right, using the background texture.
			if(highlighted) {
				gl11.glColor4f(0,1,0, 1);
				gl.glPopMatrix();
				gl.glPushMatrix();

				gl.glTranslatef(currentX+sliderOffset, currentY, 0);
				gl11.glBindTexture(GL11.GL_TEXTURE_2D, backgroundTextureIds[0]);
				gl11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
				gl11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
				gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, highlightBufferId);
				gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
				gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
			}    	

			gl.glPopMatrix();
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		public int getRibbonType() {
			return ribbonType;			
		}
		
		ButtonState getToggleState() {
			return toggleState;
		}
	}

}
