/*
 * Builds and runs an OpenGL ES 1.x menu of button rows that slide in, flip on touch and slide out,
 * plus three concrete menus that supply their row images. Subclass constructors call layout to
 * create a MenuButton per image and one shared MenuBackground. allocateGl then generates GL names,
 * and loadTextures sizes everything from the SceneState frustum, uploads textures, sets screen hit
 * rectangles and parks the buttons out of view. Each frame, update consumes an external command in
 * state[0], runs the menu state machine, starts and advances per-button animations, and returns a
 * row index when a choice completes. draw renders a background slab per row, the header and each
 * row's selected face; releaseGl frees the GL objects and drops the scene.
 */
package tellelio.app.TriDChess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class MenuScene {
    /**
     * Optional title button, null when layout gets headerId 0, and every use checks for null; it
     * sits one row step above the first row and enters and leaves vertically instead of sideways.
     */
    private MenuButton header = null;
    private MenuBackground background;

    private SoundManager soundPlayer;

    /**
     * Material ambient and diffuse colour applied to both faces in draw.
     */
    private final float[] whiteColor = {1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Scratch canvas and bitmaps shared by every button (512x256) and the background (512x512)
     * while their drawables are rendered for upload; loadTextures recycles and nulls them at its
     * end.
     */
    private Canvas canvas = new Canvas();
    private Bitmap smallBitmap = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
    private Bitmap largeBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

    /**
     * One-based indices into vertexCoords: triangles (1,2,4) and (1,4,3) cover the square, and
     * MenuBackground expands them into 6 unindexed vertices that the buttons also draw with.
     */
    private int[] faceIndices = {
            1, 2, 4,
            1, 4, 3
    };

    /**
     * Corners of a unit square centred on the origin in the z=0 plane, three values each:
     * top-left, top-right, bottom-left, bottom-right.
     */
    private double[] vertexCoords = {
            -0.5, 0.5, 0,
            0.5, 0.5, 0,
            -0.5, -0.5, 0,
            0.5, -0.5, 0
    };

    /**
     * Last drawable rendered into the shared canvas; shared by the background and every button.
     */
    private Drawable drawable;
    /**
     * Supplies frustum extents, depth and screen size; read by loadTextures and draw.
     */
    private SceneState layout;

    /**
     * One array per menu row; a row with several entries is a toggle whose entries are alternative
     * faces at the same spot, and only buttons[row][selected[row]] is drawn. The first entry of
     * each row handles touches and carries the background slab.
     */
    private MenuButton[][] buttons;
    /**
     * Index of the face shown in each row; starts at 0, advanced with wraparound by update state
     * 7.
     */
    private int[] selected;

    private int rowCount;

    /**
     * One-element out parameter that receives checkTouch's click result; after the touch loop it
     * holds the clicked row's result, or the last probed row's when nothing was clicked.
     */
    private boolean[] hitFlag = {false};
    private boolean[] loggingFlags = null;

    /**
     * Menu state machine step: 0 idle, 1 start entrance, 2 entrance running, 5 arm input, 4
     * interactive, 6 single-button row picked, 7 toggle row picked, 3 exit running.
     */
    private int state = 0;
    /**
     * Row reported when an exit finishes or a toggle advances.
     */
    private int pickedRow;
    /**
     * Loop counters kept as fields: update uses row, col and probeRow, draw uses drawRow.
     */
    private int row;
    private int col;
    private int probeRow;
    private int drawRow;

    /**
     * True for a frame in which a single-button row is held down; it suppresses the roll-back that
     * state 4 otherwise sends to every button.
     */
    private boolean ready;
    /**
     * Set at the end of loadTextures; before that update ignores state[0] commands and draw
     * renders nothing.
     */
    private boolean laidOut = false;

    // layout parameters
    private float topFraction;
    /**
     * Horizontal shift of the column as a fraction of width, applied both in world units and in
     * pixels.
     */
    private float offsetX;
    /**
     * widthRatio, heightRatio, depthRatio and spacingY are all fractions of a width, the scaled
     * world width for geometry and the screen width for hit rectangles, so button proportions
     * don't depend on screen height.
     */
    private float widthRatio;
    private float heightRatio;
    private float depthRatio;
    private float spacingY;

    /**
     * Alpha given to disabled buttons and their row backgrounds.
     */
    private float buttonAlpha;
    /**
     * Chooses slide directions: when set, even rows get direction +1 and odd rows -1.
     */
    private boolean mirrored;

    // derived layout values
    private float buttonWidth;
    private float buttonHeight;
    /**
     * z scale for the background quad; the quad lies in z=0, so it leaves positions unchanged.
     */
    private float depth;

    private float rowStep;
    /**
     * World y of the header centre; row r is centred at firstY - (r+1)*(buttonHeight+rowStep).
     */
    private float firstY;
    /**
     * Extra distance beyond layout.depth at which draw places the menu.
     */
    private float depthMargin;
    /**
     * How far each button face stands out from its background along the button's own z axis.
     */
    private float depthOffset;

    /**
     * Sound id played when the entrance starts.
     */
    private int entranceSound;
    private String menuName;

    // idle time that triggers the periodic bounce
    private long elapsedMs;

    /**
     * Stores only; layout must run before allocateGl, since allocateGl walks the objects layout
     * creates.
     */
    MenuScene(boolean[] loggingFlags, SoundManager soundPlayer, int entranceSound, String menuName) {
        this.loggingFlags = loggingFlags;
        this.soundPlayer = soundPlayer;
        this.entranceSound = entranceSound;
        this.menuName = menuName;
    }

    /**
     * Single textured quad sized to a button, drawn behind each row's first button with that
     * button's position and rotations. Its position buffer is also the vertex source for every
     * MenuButton draw, because buttons bind only texture coordinates.
     */
    private class MenuBackground {
        /**
         * -1 marks a name not yet generated; releaseBuffers deletes only names that differ from
         * it.
         */
        private int[] positionBufferIds = {-1};
        private int[] texCoordBufferIds = {-1};
        private int[] textureIds = {-1};

        private FloatBuffer positions;
        private FloatBuffer texCoords;

        private int vertexCount;
        private int resId;

        MenuBackground(int resId) {
            this.resId = resId;

            // 6 indices / 3 = 2 triangles, times 9 floats (three xyz vertices), times 4 bytes = 72
            // bytes or 18 floats; the texture-coordinate buffer gets 2 × 6 × 4 = 48 bytes or 12
            // floats. Native order lets GL read the direct buffers as floats.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(faceIndices.length / 3 * 9 * 4);
            byteBuffer.order(ByteOrder.nativeOrder());
            positions = byteBuffer.asFloatBuffer();

            byteBuffer = ByteBuffer.allocateDirect(faceIndices.length / 3 * 6 * 4);
            byteBuffer.order(ByteOrder.nativeOrder());
            texCoords = byteBuffer.asFloatBuffer();
        }

        /**
         * Must run before loadTextures, which binds the names generated here.
         */
        public void allocateBuffers(GL10 gl) {
            GL11 GL11 = (GL11) gl;
            GL11.glGenBuffers(1, texCoordBufferIds, 0);
            GL11.glGenBuffers(1, positionBufferIds, 0);
            GL11.glGenTextures(1, textureIds, 0);
        }

        public void loadTextures(GL10 gl, Context context) {
            // Clearing to transparent first keeps pixels of an earlier drawable out of this
            // texture.
            canvas.setBitmap(largeBitmap);
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            drawable = context.getResources().getDrawable(resId);
            drawable.setBounds(0, 0, 512, 512);
            drawable.draw(canvas);

            // Expands the indexed square into 6 vertices: index 4 reads offsets (4-1)*3 = 9..11,
            // giving (0.5, -0.5, 0).
            int i = 0;
            for (int j = 0; j < faceIndices.length; j++) {
                positions.put(i++, (float) vertexCoords[(faceIndices[j] - 1) * 3]);
                positions.put(i++, (float) vertexCoords[(faceIndices[j] - 1) * 3 + 1]);
                positions.put(i++, (float) vertexCoords[(faceIndices[j] - 1) * 3 + 2]);
            }

            positions.position(0);

            GL11 GL11 = (GL11) gl;

            // Scales the unit square to button size in world units, using buttonWidth,
            // buttonHeight and depth that MenuScene.loadTextures sets before calling here; with
            // buttonWidth 1.25, x -0.5 becomes -0.625.
            for (int l = 0; l < positions.capacity(); l += 3) {
                positions.put(l, positions.get(l) * buttonWidth);
                positions.put(l + 1, positions.get(l + 1) * buttonHeight);
                positions.put(l + 2, positions.get(l + 2) * depth);
            }

            positions.position(0);

            GL11.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
            // Uploads the bitmap as mip level 0, then unbinds so later texture calls start
            // unbound.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, largeBitmap, 0);
            GL11.glBindTexture(GL10.GL_TEXTURE_2D, 0);

            GL11.glBindBuffer(GL11.GL_ARRAY_BUFFER, positionBufferIds[0]);
            // capacity × 4 bytes: 18 floats give 72 bytes in a static VBO.
            GL11.glBufferData(GL11.GL_ARRAY_BUFFER, positions.capacity() * 4,
                    positions.position(0), GL11.GL_STATIC_DRAW);
            GL11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

            fillTexCoords(texCoords);

            GL11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferIds[0]);
            GL11.glBufferData(GL11.GL_ARRAY_BUFFER, texCoords.capacity() * 4,
                    texCoords.position(0), GL11.GL_STATIC_DRAW);
            GL11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

            // 18 floats / 3 = 6 vertices, the same count MenuButton.draw passes.
            vertexCount = positions.capacity() / 3;
        }

        /**
         * Leaves the vertex pointer on this quad's position VBO; MenuScene.draw calls this for
         * every row before drawing the header and buttons, and MenuButton.draw relies on that
         * pointer.
         */
        public void drawBackground(GL10 gl, MenuButton button) {
            GL11 GL11 = (GL11) gl;
            // Enabled rows are drawn opaque; disabled ones use buttonAlpha.
            if (button.enabled) {
                GL11.glColor4f(0.0F, 1.0F, 0.0F, 1.0F);
            } else {
                GL11.glColor4f(0.0F, 1.0F, 0.0F, buttonAlpha);
            }

            gl.glPushMatrix();

            // Follows the row's first button in position and rotation but without its depthOffset
            // push, so the face sits in front of this slab and both roll together.
            gl.glTranslatef(button.x, button.y, 0.0F);
            gl.glRotatef(button.rotationX, 1.0F, 0.0F, 0.0F);
            gl.glRotatef(button.rotationY, 0.0F, 1.0F, 0.0F);

            GL11.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
            GL11.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            GL11.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            GL11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferIds[0]);
            GL11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
            GL11.glBindBuffer(GL11.GL_ARRAY_BUFFER, positionBufferIds[0]);
            GL11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);

            // Drawn with both windings so that, if face culling is on, one pass shows the quad
            // whichever way it faces after rotation.
            gl.glFrontFace(GL10.GL_CW);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount);
            gl.glFrontFace(GL10.GL_CCW);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount);

            gl.glPopMatrix();
        }

        /**
         * With gl null the GL deletions are skipped and only the client buffers are dropped.
         */
        public void releaseBuffers(GL11 gl) {
            if (gl != null) {
                if (textureIds[0] != -1) {
                    gl.glDeleteTextures(1, textureIds, 0);
                }

                if (positionBufferIds[0] != -1) {
                    gl.glDeleteBuffers(1, positionBufferIds, 0);
                }

                if (texCoordBufferIds[0] != -1) {
                    gl.glDeleteBuffers(1, texCoordBufferIds, 0);
                }
            }

            positions = null;
            texCoords = null;
        }
    }

    /**
     * Writes texture coordinates in 12-float blocks, one per two-triangle square, choosing the set
     * by the block's ordinal i. The background buffer holds 12 floats, so the loop runs once and
     * writes the case 1 set, mapping the square onto the top half of the bitmap (v 0 to 0.5) in
     * loadTextures' vertex order: top-left, top-right, bottom-right, top-left, bottom-right,
     * bottom-left.
     */
    private void fillTexCoords(FloatBuffer floatBuffer) {
        int i = 0;
        int j = 0;

        for (int k = 0; k < floatBuffer.capacity(); k += 12) {
            i++;

            switch (i) {
                case 1:
                    floatBuffer.put(j++, 0.0F);
                    floatBuffer.put(j++, 0.0F);
                    floatBuffer.put(j++, 1.0F);
                    floatBuffer.put(j++, 0.0F);
                    floatBuffer.put(j++, 1.0F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.0F);
                    floatBuffer.put(j++, 0.0F);
                    floatBuffer.put(j++, 1.0F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.0F);
                    floatBuffer.put(j++, 0.5F);
                    break;

                case 2:
                    floatBuffer.put(j++, 0.0F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 1.0F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 1.0F);
                    floatBuffer.put(j++, 1.0F);
                    floatBuffer.put(j++, 0.0F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 1.0F);
                    floatBuffer.put(j++, 1.0F);
                    floatBuffer.put(j++, 0.0F);
                    floatBuffer.put(j++, 1.0F);
                    break;

                case 3:
                case 4:
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.25F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.25F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.25F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.25F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.25F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.25F);
                    break;

                case 5:
                case 6:
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.25F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.25F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.25F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.25F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.25F);
                    floatBuffer.put(j++, 0.5F);
                    floatBuffer.put(j++, 0.25F);
                    break;
            }
        }
    }

    /**
     * One textured face of a menu row with its animation state machine: setAnimation picks a mode
     * and initial values, advance steps that mode by elapsed milliseconds, and draw renders the
     * face at x, y, rolling about the horizontal axis by rotationX and spinning about the vertical
     * by rotationY.
     */
    private class MenuButton {
        private FloatBuffer buffer;

        // animation state
        public int animState = 0;
        /**
         * Degrees; draw hides the face while this lies strictly between 160 and 200, and a roll to
         * 360 ends at 0.
         */
        public float rotationX = 0.0F;
        public float rotationY = 0.0F;
        /**
         * Current world centre; setLayout starts it at the home position.
         */
        public float x;
        public float y;

        private float baseX;                      // home position
        private float baseY;
        private float velocity;                   // horizontal speed
        private float velocityY;                  // vertical speed
        private float width;
        private float height;
        /**
         * Visible world extent at the menu's drawing distance, used for off-view starting points
         * and exit limits.
         */
        private float viewWidth;
        private float viewHeight;

        private int[] textureIds = {-1};
        private int[] texCoordBufferIds = {-1};

        public boolean enabled;
        private boolean pending = false;
        /**
         * Screen rectangle in pixels, y growing downward, tested against touch coordinates.
         */
        private Rect hitRect = new Rect();
        private boolean touched = false;
        private int resId;

        /**
         * Sub-step of the current mode: 1 fast roll, 2 damped swing, 3 side slide, 4 side settle,
         * 5 top slide, 6 top settle; it keeps its last value after an animation ends.
         */
        private int phase;

        // internal animation tracking
        private long elapsedTimeMs = 0L;
        private float targetAngle;            // target angle or slide direction
        /**
         * For rolls and bounces, nonzero keeps the damped swing going until duration and zero
         * snaps to the target once reached; for spins, the number of full turns.
         */
        private float targetProgress;
        private float speed;                          // degrees per second
        private float radius;                         // off-screen x distance
        private long duration;                  // milliseconds

        /**
         * Maps the whole bitmap onto the quad in the background's vertex order: (0,0), (1,0),
         * (1,1), (0,0), (1,1), (0,1).
         */
        private void fillUnitQuad(FloatBuffer floatBuffer) {
            floatBuffer.put(0, 0.0F);
            floatBuffer.put(1, 0.0F);
            floatBuffer.put(2, 1.0F);
            floatBuffer.put(3, 0.0F);
            floatBuffer.put(4, 1.0F);
            floatBuffer.put(5, 1.0F);
            floatBuffer.put(6, 0.0F);
            floatBuffer.put(7, 0.0F);
            floatBuffer.put(8, 1.0F);
            floatBuffer.put(9, 1.0F);
            floatBuffer.put(10, 0.0F);
            floatBuffer.put(11, 1.0F);
        }

        /**
         * radius is half the view plus a little over half the button, so a button centred at
         * ±radius is fully out of view; viewWidth 5 and width 1.25 give 2.5 + 0.658 = 3.158.
         */
        public void setLayout(float width, float height, float baseX, float baseY, float viewWidth, float viewHeight) {
            this.width = width;
            this.height = height;
            this.baseY = baseY;
            this.baseX = baseX;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.x = baseX;
            this.y = baseY;
            this.radius = (this.viewWidth / 2.0F + this.width / 1.9F);
        }

        MenuButton(int resId) {
            this.resId = resId;
            this.enabled = true;
            // 48 bytes = 12 floats, six texture coordinate pairs.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(48);
            byteBuffer.order(ByteOrder.nativeOrder());
            this.buffer = byteBuffer.asFloatBuffer();
        }

        /**
         * direction is the target angle for rolls, ±1 for side slides and the period in ms for
         * spins; value becomes targetProgress. Every call ends by overwriting animState,
         * targetAngle and targetProgress, so the early breaks in case 1 only skip resetting speed
         * and phase. Modes 4 and 6 reposition at once and leave the button at rest.
         */
        public void setAnimation(int mode, float direction, float value) {
            switch (mode) {
                case 1: // Rolling
                    // Already rolling to this target: keep speed and phase so update's repeated
                    // per-frame calls don't restart the roll.
                    if (this.animState == mode && this.targetAngle == direction) break;
                    // Resting at an equivalent angle, such as rotationX 0 with target 360 (both 0
                    // mod 360): nothing to roll.
                    if (this.animState == 0 && this.rotationX % 360.0F == direction % 360.0F)
                        break;
                    // Rolls only increase rotationX, so a roll redirected below its current angle
                    // unwinds a turn: at 190 toward 180 it becomes -170 and rolls forward to 180.
                    if (this.animState == mode && this.rotationX > direction)
                        this.rotationX -= 360.0F;
                    // 1200 degrees per second, so a half turn takes about 150 ms.
                    this.speed = 1200.0F;
                    this.phase = 1;
                    break;

                case 2: // Spinning
                    this.elapsedTimeMs = 0L;
                    break;

                // Starts straight in the swing phase, so the face wobbles about targetAngle for
                // 4188 ms without turning.
                case 3: // Bouncing
                    this.elapsedTimeMs = 0L;
                    this.duration = 4188L;
                    this.phase = 2;
                    break;

                case 4: // place off to the side
                    this.rotationX = 180.0F;
                    // Direction +1 parks the button beyond the left edge, -1 beyond the right.
                    this.x = -this.radius * direction;
                    mode = 0;
                    break;

                case 5: // EnteringFromSide
                    this.rotationX = 180.0F;
                    this.x = -this.radius * direction;
                    // World units per second toward the home position.
                    this.velocity = 6.75F * direction;
                    this.phase = 3;
                    break;

                case 6: // place above the view
                    this.y = this.viewHeight / 2.0F + this.height;
                    mode = 0;
                    break;

                case 7: // EnteringFromTop
                    this.y = this.viewHeight / 2.0F + this.height;
                    // Scaled so the drop takes the same time as covering radius sideways at 6.75:
                    // time = (y - baseY) / |velocityY| = radius / 6.75.
                    this.velocityY = -6.75F * (this.y - this.baseY) / this.radius;
                    this.phase = 5;
                    break;

                case 8: // ExitingToTop
                    // Same time scaling as the entrance, over the distance from home to just above
                    // the view.
                    this.velocityY = (this.viewHeight / 2.0F + this.height - this.baseY) * 6.75F / this.radius;
                    break;

                case 9: // ExitingToSide
                    this.velocity = 6.75F * direction;
                    break;
            }

            this.animState = mode;

            this.targetAngle = direction;
            this.targetProgress = value;
        }

        /**
         * Adds elapsed ms to elapsedTimeMs first, so swing and settle curves read the time since
         * their phase began; a button at rest (mode 0) is left unchanged.
         */
        public void advance(long elapsed) {
            this.elapsedTimeMs += elapsed;
            animation:
            switch (this.animState) {
                case 1: // Rolling
                case 3: // Bouncing
                    switch (this.phase) {
                        case 1:
                            // 16 ms at 1200 degrees per second adds 19.2 degrees.
                            this.rotationX += elapsed / 1000.0F * this.speed;
                            if (this.rotationX > this.targetAngle) {
                                this.duration = 2617L;
                                this.phase = 2;
                                // Carries the overshoot into the swing as elapsed time, so the
                                // swing starts where the roll crossed the target: 10 degrees past
                                // at 1200 gives 8 ms.
                                this.elapsedTimeMs = (long) ((this.rotationX - this.targetAngle) / this.speed * 1000.0F);
                                // Leaves only the inner switch, so the swing below is applied in
                                // this same frame.
                                break;
                            }
                            break animation;

                        case 2:
                            break;

                        default:
                            break animation;
                    }

                    // damped swing around the target angle
                    this.rotationX = this.targetAngle + (float) (20.0D * Math.exp(-1.0D * this.elapsedTimeMs / 1000.0D) * Math.sin(6.0D * this.elapsedTimeMs / 1000.0D));
                    // The offset is 20·e^(-t)·sin(6t) degrees with t in seconds, near 15.4 at t =
                    // 0.26. A nonzero targetProgress keeps swinging until duration (2617 ms after
                    // a roll, 4188 for a bounce); with zero the face snaps to the target the frame
                    // the roll passes it.
                    if ((this.targetProgress != 0.0F) && (this.elapsedTimeMs < this.duration))
                        break;

                    // A roll to 360 is stored as 0, so the mod-360 rest check and later rolls
                    // start from the base turn.
                    if (this.targetAngle == 360.0F) {
                        this.rotationX = 0.0F;
                    } else {
                        this.rotationX = this.targetAngle;
                    }

                    this.animState = 0;
                    break;

                case 2: // Spinning
                    // targetAngle acts as the period in ms: with 1000 and 250 ms elapsed,
                    // rotationY is 90; the spin stops after targetProgress turns and resets to 0.
                    this.rotationY = this.elapsedTimeMs / this.targetAngle * 360.0F;
                    if (this.rotationY >= this.targetProgress * 360.0F) {
                        this.rotationY = 0.0F;
                        this.animState = 0;
                    }
                    break;

                case 5: // EnteringFromSide
                    switch (this.phase) {
                        case 3:
                            this.x += this.velocity * elapsed / 1000.0F;
                            // The arrival test follows the slide direction, since a +1 button
                            // moves right toward baseX and a -1 button moves left.
                            if ((this.targetAngle > 0.0F) && (this.x >= this.baseX)
                                    || (this.targetAngle < 0.0F) && (this.x <= this.baseX)) {
                                this.x = this.baseX;
                                this.elapsedTimeMs = 0L;
                                this.duration = 174L;
                                this.phase = 4;
                            }
                            break;

                        case 4: // settling
                            // Wobble of 0.12·e^(-5t)·sin(18t) world units, signed by the slide
                            // direction, for 174 ms before settling exactly at baseX.
                            this.x = this.baseX + this.targetAngle * (float) (0.12D * Math.exp(-5.0D * this.elapsedTimeMs / 1000.0D) * Math.sin(18.0D * this.elapsedTimeMs / 1000.0D));
                            if (this.elapsedTimeMs >= this.duration) {
                                this.x = this.baseX;
                                this.animState = 0;
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case 7: // EnteringFromTop
                    switch (this.phase) {
                        case 5:
                            this.y += this.velocityY * elapsed / 1000.0F;
                            if (this.y <= this.baseY) {
                                this.y = this.baseY;
                                this.elapsedTimeMs = 0L;
                                this.duration = 349L;
                                this.phase = 6;
                            }
                            break;

                        case 6: // settling
                            // The same wobble below baseY, for 349 ms.
                            this.y = this.baseY - (float) (0.12D * Math.exp(-5.0D * this.elapsedTimeMs / 1000.0D) * Math.sin(18.0D * this.elapsedTimeMs / 1000.0D));
                            if (this.elapsedTimeMs >= this.duration) {
                                this.y = this.baseY;
                                this.animState = 0;
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case 8: // ExitingToTop
                    this.y += this.velocityY * elapsed / 1000.0F;
                    // Stops at the height the top entrance starts from, fully above the view.
                    if (this.y >= this.viewHeight / 2.0F + this.height) {
                        this.animState = 0;
                    }
                    break;

                case 9: // ExitingToSide
                    this.x += this.velocity * elapsed / 1000.0F;
                    // x·direction ≥ radius detects the far side for both signs: direction -1 with
                    // x -3.2 and radius 3.158 gives 3.2.
                    if (this.x * this.targetAngle >= this.radius) {
                        this.animState = 0;
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Rect.set copies the values, so loadTextures can keep moving one Rect between rows.
         */
        public void setBounds(Rect rect) {
            this.hitRect.set(rect);
        }

        /**
         * No position buffer: the button draws with the background's quad.
         */
        public void allocateBuffers(GL10 gl) {
            GL11 GL11 = (GL11) gl;
            GL11.glGenBuffers(1, texCoordBufferIds, 0);
            GL11.glGenTextures(1, textureIds, 0);
        }

        /**
         * Renders into the shared 512x256 bitmap and uploads it before returning, so the next
         * button can reuse the same bitmap.
         */
        public void loadTexture(GL10 gl, Context context) {
            GL11 GL11 = (GL11) gl;
            canvas.setBitmap(smallBitmap);
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            drawable = context.getResources().getDrawable(resId);
            drawable.setBounds(0, 0, 512, 256);
            drawable.draw(canvas);

            GL11.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, smallBitmap, 0);
            GL11.glBindTexture(GL10.GL_TEXTURE_2D, 0);

            fillUnitQuad(this.buffer);

            GL11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferIds[0]);
            GL11.glBufferData(GL11.GL_ARRAY_BUFFER, this.buffer.capacity() * 4,
                    this.buffer.position(0), GL11.GL_STATIC_DRAW);
            GL11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        }

        /**
         * With gl null the GL deletions are skipped and only the client buffer is dropped.
         */
        public void releaseBuffers(GL11 gl) {
            if (gl != null) {
                if (textureIds[0] != -1) {
                    gl.glDeleteTextures(1, textureIds, 0);
                }

                if (texCoordBufferIds[0] != -1) {
                    gl.glDeleteBuffers(1, texCoordBufferIds, 0);
                }
            }

            this.buffer = null;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Returns true while the button is held. Sets clicked[0] on a release inside the rect
         * after a press. A disabled button (enabled false) always returns false and never clicks.
         * A press that moves but stays inside keeps touched unchanged.
         */
        public boolean checkTouch(TouchController.TouchState touchState, boolean[] clicked) {
            // clicked[0] is cleared on every call, disabled buttons included, so callers can read
            // it right after.
            boolean held = false;
            clicked[0] = false;
            if (enabled) {
                if ((touchState.pointer1Down) && (hitRect.contains((int) touchState.currentX, (int) touchState.currentY))) {
                    touched = true;
                } else if ((!touched) || (!touchState.pointerHeld) || (!hitRect.contains((int) touchState.currentX, (int) touchState.currentY))) {
                    // A release inside while armed reports the click and disarms; any other input
                    // here disarms.
                    if (((!touched) || (!touchState.pointer1Up) || (!hitRect.contains((int) touchState.currentX, (int) touchState.currentY))) && (!pending)) {
                        touched = false;
                    } else {
                        pending = false;
                        touched = false;
                        clicked[0] = true;
                    }
                }
                held = touched;
            }
            return held;
        }

        /**
         * Skips the face while it is turned away around the half roll, which hides it during
         * entrance and face swaps. It draws with the vertex pointer that
         * MenuBackground.drawBackground leaves, so it must follow a background draw in the same
         * frame.
         */
        public void draw(GL10 gl) {
            if (!((this.rotationX > 160.0F) && (this.rotationX < 200.0F))) {
                GL11 GL11 = (GL11) gl;
                if (this.enabled) {
                    GL11.glColor4f(0.0F, 1.0F, 0.0F, 1.0F);
                } else {
                    GL11.glColor4f(0.0F, 1.0F, 0.0F, buttonAlpha);
                }
                gl.glPushMatrix();
                gl.glTranslatef(x, y, 0.0F);
                gl.glRotatef(rotationX, 1.0F, 0.0F, 0.0F);
                gl.glRotatef(rotationY, 0.0F, 1.0F, 0.0F);
                // Pushes the face out along its rotated z, so a roll swings it around the slab's
                // centre instead of turning it in place.
                gl.glTranslatef(0.0F, 0.0F, depthOffset);
                GL11.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
                GL11.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                GL11.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                GL11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferIds[0]);
                GL11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);

                gl.glFrontFace(GL10.GL_CW);
                gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
                gl.glFrontFace(GL10.GL_CCW);
                gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
                gl.glPopMatrix();
            }
        }
    }

    public int getState() {
        return state;
    }

    /**
     * elapsedTime is in ms. state[0] is an external command consumed only after loadTextures: 1
     * starts the entrance, 2 forces an exit. Returns -1 until a choice completes: pickedRow when
     * the exit animation ends, or the toggled row with result[0] set to its new face.
     * isContinuous[0] is true only during state 3. Several steps read buttons[0][0], so at least
     * one non-empty row is needed.
     */
    public int update(long elapsedTime, TouchController.TouchState touchState, int[] state, boolean[] isContinuous, int[] result) {
        int returnValue = -1;
        isContinuous[0] = false;

        if ((state[0] == 2) && (laidOut)) {
            state[0] = 0;

            if (header != null) {
                header.setAnimation(8, 0.0F, 0.0F);
            }

            row = 0;
            while (row < rowCount) {
                col = 0;
                while (col < buttons[row].length) {
                    // Forced exit: direction is +1 only for even rows when not mirrored, otherwise
                    // -1; the header leaves upward.
                    buttons[row][col].setAnimation(9, (!mirrored) && (row % 2 == 0) ? 1.0F : -1.0F, 0.0F);

                    col++;
                }
                row++;
            }

            this.state = 3;
        }

        // Only sets state 1; the switch below launches the entrance in this same call.
        if ((state[0] == 1) && (laidOut)) {
            state[0] = 0;
            this.state = 1;
        }

        switch (this.state) {
            case 0:
                elapsedMs = 0L;
                break;

            case 1: // start the entrance animation
                if (header != null) {
                    header.setAnimation(7, 0.0F, 0.0F);
                }

                row = 0;
                while (row < rowCount) {
                    col = 0;
                    while (col < buttons[row].length) {
                        // Same direction rule as the off-side placement in loadTextures, so each
                        // row starts on the side it was parked on and slides toward home.
                        buttons[row][col].setAnimation(5, (mirrored) && (row % 2 == 0) ? 1.0F : -1.0F, 0.0F);

                        col++;
                    }
                    row++;
                }

                soundPlayer.play(entranceSound);
                this.state = 2;
                break;

            case 2: // wait for the entrance animation
                elapsedMs = 0L;
                // Only buttons[0][0] is watched for the end of the entrance.
                if (buttons[0][0].animState == 0) {
                    // Goes through 5, which resets the idle timer, before becoming interactive.
                    this.state = 5;
                }
                break;

            case 3: // wait for the exit animation
                // Leaves once row 0's first button stops sliding out, reporting pickedRow as last
                // set.
                if (buttons[0][0].animState != 9) {
                    returnValue = this.pickedRow;
                    this.state = 0;
                }
                isContinuous[0] = true;
                break;

            case 4: // wait for a touch on a button
                // Probes each row's first button; all faces of a row share its rectangle. Holding
                // a single-button row flips every other row away (roll to 180 with swing). A click
                // ends the probe: a multi-button row rolls its faces to 180 without swing and goes
                // to 7, a single-button row goes to 6, and both play sound 7.
                ready = false;
                probeRow = 0;
                while (probeRow < rowCount) {
                    // Held this frame without a click yet.
                    if ((buttons[probeRow][0].checkTouch(touchState, hitFlag)) && (!hitFlag[0])) {
                        elapsedMs = 0L;
                        if (buttons[probeRow].length == 1) {
                            ready = true;
                            row = 0;
                            while (row < rowCount) {
                                if (row != probeRow) {
                                    col = 0;
                                    while (col < buttons[row].length) {
                                        buttons[row][col].setAnimation(1, 180.0F, 1.0F);

                                        col++;
                                    }
                                }
                                row++;
                            }
                        }
                    }

                    // hitFlag[0] is this row's click result from the checkTouch call just above.
                    if (!hitFlag[0]) {
                        probeRow++;
                    } else {
                        if (buttons[probeRow].length > 1) {
                            pickedRow = probeRow;
                            col = 0;
                            while (col < buttons[probeRow].length) {
                                // Value 0 stops the faces at 180 without a swing, so phase leaves
                                // 1 as soon as the roll passes 180, which state 7 waits for.
                                buttons[probeRow][col].setAnimation(1, 180.0F, 0.0F);

                                col++;
                            }
                            this.state = 7;
                        } else {
                            pickedRow = probeRow;
                            this.state = 6;
                        }
                        soundPlayer.play(7);
                        break;
                    }
                }

                // With no click and no single-button hold, every button rolls back to 360; faces
                // already there or heading there are left as they are by setAnimation's early
                // checks.
                if ((!hitFlag[0]) && (!ready)) {
                    probeRow = 0;
                    while (probeRow < rowCount) {
                        col = 0;
                        while (col < buttons[probeRow].length) {
                            buttons[probeRow][col].setAnimation(1, 360.0F, 1.0F);

                            col++;
                        }
                        probeRow++;
                    }
                }

                elapsedMs += elapsedTime;
                // After more than 8 s in this state without a held row, every button wobbles about
                // 360 and the timer restarts.
                if ((elapsedMs > 8000L) && (!hitFlag[0])) {
                    elapsedMs = 0L;
                    probeRow = 0;
                    while (probeRow < rowCount) {
                        col = 0;
                        while (col < buttons[probeRow].length) {
                            buttons[probeRow][col].setAnimation(3, 360.0F, 1.0F);

                            col++;
                        }

                        probeRow++;
                    }
                }

                break;
            // Arms input: the idle timer restarts and touches are handled from the next frame.
            case 5:
                elapsedMs = 0L;
                this.state = 4;
                break;

            case 6: // single button picked: leave once the rows stop rolling
                // Proceeds once rows 0 and 1 have left the fast roll phase, or at once with a
                // single row. Exit directions match the entrance ones, so rows keep moving the way
                // they came in and leave on the far side.
                if ((buttons.length == 1) || ((buttons[0][0].phase != 1) && (buttons[1][0].phase != 1))) {
                    if (header != null) {
                        header.setAnimation(8, 0.0F, 0.0F);
                    }
                    row = 0;
                    while (row < rowCount) {
                        col = 0;
                        while (col < buttons[row].length) {
                            buttons[row][col].setAnimation(9, (mirrored) && (row % 2 == 0) ? 1.0F : -1.0F, 0.0F);

                            col++;
                        }
                        row++;
                    }
                    this.state = 3;
                }

                break;
            case 7: // toggle button picked: advance to its next face
                // Waits until the picked row's first face has finished rolling to 180, so the swap
                // happens while hidden, then selects the next face with wraparound: with 2 faces,
                // 1 becomes 0. State 5 leads back to 4, whose roll to 360 turns the new face
                // forward.
                if (buttons[pickedRow][0].phase != 1) {
                    probeRow = selected[pickedRow];
                    probeRow++;
                    if (probeRow >= buttons[pickedRow].length) {
                        probeRow = 0;
                    }
                    selected[pickedRow] = probeRow;
                    returnValue = this.pickedRow;
                    result[0] = selected[pickedRow];

                    this.state = 5;
                }

                break;

            default:
                break;
        }

        // Animations advance after the state logic, so those started in this call take their first
        // step now.
        if (header != null) {
            header.advance(elapsedTime);
        }

        probeRow = 0;
        while (probeRow < rowCount) {
            col = 0;
            while (col < buttons[probeRow].length) {
                buttons[probeRow][col].advance(elapsedTime);

                col++;
            }

            probeRow++;
        }
        return returnValue;
    }

    /**
     * column must index into that row's array, since draw uses buttons[row][selected[row]].
     */
    public void setSelection(int row, int column) {
        selected[row] = column;
    }

    /**
     * Disabled buttons ignore touches and draw with buttonAlpha.
     */
    public void setRowEnabled(int row, boolean enabled) {
        for (int i = 0; i < buttons[row].length; i++) {
            buttons[row][i].setEnabled(enabled);
        }
    }

    /**
     * Builds the MenuBackground and one MenuButton per drawable id and stores the ratios; it makes
     * no GL calls, and all sizes are computed later in loadTextures. headerId 0 means no header.
     */
    public void layout(SceneState sceneState, int[][] buttonIds, int backgroundId, int headerId,
                       float widthRatio, float heightRatio, float depthRatio, float spacingY,
                       float topFraction, float offsetX, float buttonAlpha, boolean mirrored) {

        this.mirrored = mirrored;
        layout = sceneState;

        this.topFraction = topFraction;
        this.offsetX = offsetX;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.depthRatio = depthRatio;
        this.spacingY = spacingY;
        this.buttonAlpha = buttonAlpha;

        background = new MenuBackground(backgroundId);

        rowCount = buttonIds.length;

        buttons = new MenuButton[rowCount][];
        selected = new int[rowCount];

        for (int row = 0; row < rowCount; row++) {
            selected[row] = 0;
            buttons[row] = new MenuButton[buttonIds[row].length];
            for (int col = 0; col < buttonIds[row].length; col++) {
                buttons[row][col] = new MenuButton(buttonIds[row][col]);
            }
        }

        if (headerId != 0) {
            header = new MenuButton(headerId);
        }
    }

    /**
     * Call after layout and before loadTextures.
     */
    public void allocateGl(GL10 gl10) {
        background.allocateBuffers(gl10);
        if (header != null) {
            header.allocateBuffers(gl10);
        }
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < buttons[row].length; col++) {
                buttons[row][col].allocateBuffers(gl10);
            }
        }
    }

    /**
     * Sizes are worked in world units at the distance layout.depth + depthMargin that draw uses:
     * scaledWidth = worldWidth·(depth+margin)/depth. With worldWidth 2, layout.depth 4 and
     * widthRatio 0.5, depthMargin is 1, scaledWidth 2.5 and buttonWidth 1.25. Needs allocateGl
     * first, and can run only once per instance because it recycles the shared bitmaps.
     */
    public void loadTextures(GL10 gl, Context context) {
        float worldWidth = layout.frustumRight - layout.frustumLeft;
        float worldHeight = layout.frustumTop - layout.frustumBottom;

        Rect rect = new Rect();
        depthMargin = widthRatio * worldWidth;

        float scaledHeight = (layout.depth + this.depthMargin) / layout.depth * worldHeight;
        float scaledWidth = (layout.depth + this.depthMargin) / layout.depth * worldWidth;

        buttonWidth = widthRatio * scaledWidth;
        // Height, depth and row gap are also fractions of the width.
        buttonHeight = heightRatio * scaledWidth;

        depth = depthRatio * scaledWidth;
        rowStep = spacingY * scaledWidth;

        // Centres the block of header plus rows: rowCount+1 heights and rowCount gaps. With
        // scaledHeight 10, buttonHeight 1, rowStep 0.5 and 4 rows the block is 7 and each margin
        // 1.5, so the header centre is 3 and the last row centre -3.
        if (topFraction == 0.0F) {
            float halfHeight = buttonHeight / 2.0F;
            float vMargin = (scaledHeight - (rowStep * rowCount + buttonHeight * (rowCount + 1))) * 0.5F;
            firstY = scaledHeight / 2.0F - (halfHeight + vMargin);
        } else {
            // Otherwise the header's top edge sits topFraction of the height below the top of the
            // view.
            firstY = scaledHeight / 2.0F - scaledHeight * topFraction - buttonHeight * 0.5F;
        }

        depthOffset = (buttonHeight * 0.26F);

        // The background reads buttonWidth, buttonHeight and depth, so it must come after they are
        // set above.
        background.loadTextures(gl, context);

        if (header != null) {
            header.loadTexture(gl, context);
            header.setLayout(
                    buttonWidth,
                    buttonHeight,
                    offsetX * scaledWidth,
                    firstY,
                    worldWidth * (layout.depth + depthMargin) / layout.depth,
                    worldHeight * (layout.depth + depthMargin) / layout.depth
            );
        }

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < buttons[row].length; col++) {
                buttons[row][col].loadTexture(gl, context);
                buttons[row][col].setLayout(
                        buttonWidth,
                        buttonHeight,
                        offsetX * scaledWidth,
                        firstY - (row + 1) * (buttonHeight + rowStep),
                        worldWidth * (layout.depth + depthMargin) / layout.depth,
                        worldHeight * (layout.depth + depthMargin) / layout.depth
                );
            }
        }

        // Hit rectangles repeat the world layout in screen pixels, y growing downward, using the
        // same ratios against screenWidth and the same centring rule.
        float heightPx = heightRatio * layout.screenWidth;
        float widthPx = widthRatio * layout.screenWidth;
        float rowStepPx = spacingY * layout.screenWidth;
        float offsetPx = offsetX * layout.screenWidth;

        int left = (int) ((layout.screenWidth - widthPx) / 2.0F + offsetPx);

        int vPadding;
        if (topFraction == 0.0F) {
            float totalHeight = (rowCount + 1) * heightPx + rowCount * rowStepPx;
            vPadding = (int) ((layout.screenHeight - totalHeight) / 2.0F);
        } else {
            vPadding = (int) (layout.screenHeight * topFraction);
        }

        // Starts as the header's screen box; each row moves it one step down before use, so row 0
        // lands one step below the header as in world space, and all faces of a row share it.
        rect.set(left, vPadding, (int) widthPx + left, (int) heightPx + vPadding);

        for (int row = 0; row < rowCount; row++) {
            rect.offset(0, (int) (heightPx + rowStepPx));
            for (int col = 0; col < buttons[row].length; col++) {
                buttons[row][col].setBounds(rect);
            }
        }

        // Parks everything out of view: the header above, and rows beyond the side they enter
        // from, turned to 180 so their faces stay hidden until state 4 rolls them to 360.
        if (header != null) {
            header.setAnimation(6, 0.0F, 0.0F);
        }

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < buttons[row].length; col++) {
                buttons[row][col].setAnimation(4, (mirrored) && (row % 2 == 0) ? 1.0F : -1.0F, 0.0F);
            }
        }

        // Drops the shared scratch objects; a later loadTextures or button loadTexture call would
        // find the canvas null.
        drawable = null;
        canvas = null;
        smallBitmap.recycle();
        largeBitmap.recycle();
        smallBitmap = null;
        largeBitmap = null;
        laidOut = true;
    }

    /**
     * The scene can't be updated or redrawn after this. Buttons, background, layout and soundPlayer
     * are all dropped.
     */
    public void releaseGl(GL11 gl) {
        // With gl null the release methods skip GL deletions and only drop references.
        soundPlayer = null;
        background.releaseBuffers(gl);
        background = null;
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < buttons[row].length; col++) {
                buttons[row][col].releaseBuffers(gl);
                buttons[row][col] = null;
            }
        }
        buttons = null;
        if (header != null) {
            header.releaseBuffers(gl);
        }
        header = null;
        layout = null;
    }

    /**
     * Draws in three passes over state set here: the background slab of every row first, which
     * also leaves the vertex pointer on the quad VBO that the header and button passes use, then
     * the header, then each row's selected face. Draws nothing until loadTextures has finished.
     */
    public void draw(GL10 gl) {
        if (laidOut) {
            GL11 gl11 = (GL11) gl;

            gl.glLoadIdentity();
            // Moves the menu back to the distance loadTextures sized everything for.
            gl.glTranslatef(0.0F, 0.0F, -layout.depth - depthMargin);
            gl.glEnable(GL10.GL_LIGHTING);

            gl11.glColor4f(0.0F, 1.0F, 0.0F, 1.0F);

            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT_AND_DIFFUSE, whiteColor, 0);
            gl.glEnable(GL10.GL_BLEND);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            // The quad draws read only the vertex and texture-coordinate arrays.
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glEnable(GL10.GL_TEXTURE_2D);

            drawRow = 0;
            while (drawRow < rowCount) {
                background.drawBackground(gl, buttons[drawRow][0]);
                drawRow++;
            }

            if (header != null) {
                header.draw(gl);
            }

            drawRow = 0;
            while (drawRow < rowCount) {
                buttons[drawRow][selected[drawRow]].draw(gl);
                drawRow++;
            }

            // Resets arrays, texturing and bindings, so drawing that follows starts with no
            // texture or buffer bound.
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Main menu with one single-button row per entry; the ads flag decides whether a no-ads row
     * exists, and MenuIds records each entry's row index, which is the value update returns on a
     * pick.
     */
    public static class MainMenu extends MenuScene {
        private int[][] layoutIds;

        MainMenu(boolean[] loggingFlags, SceneState sceneState, float widthRatio, float heightRatio, float depthRatio, float spacingY, float topFraction, float offsetX, SoundManager soundPlayer, boolean showAds) {
            super(loggingFlags, soundPlayer, 5, "TriDMenuMain");
            if (showAds) {
                // With the no-ads row present, the six entries are rows 0 to 5 in layout order.
                MenuIds.PLAY = 0;
                MenuIds.OPTIONS = 1;
                MenuIds.QUICK_TIPS = 2;
                MenuIds.NO_ADS = 3;
                MenuIds.HELP = 4;
                MenuIds.EXIT = 5;

                this.layoutIds = new int[][]{{R.drawable.mainmenu_play},
                        {R.drawable.mainmenu_options},
                        {R.drawable.mainmenu_quick_tips},
                        {R.drawable.mainmenu_no_ads},
                        {R.drawable.mainmenu_help},
                        {R.drawable.mainmenu_exit}};
            } else {
                MenuIds.PLAY = 0;
                MenuIds.OPTIONS = 1;
                MenuIds.QUICK_TIPS = 2;
                MenuIds.HELP = 3;
                MenuIds.EXIT = 4;
                // No-ads row absent: 999 matches no row index of this five-row layout, so a pick
                // never equals it.
                MenuIds.NO_ADS = 999;

                this.layoutIds = new int[][]{{R.drawable.mainmenu_play},
                        {R.drawable.mainmenu_options},
                        {R.drawable.mainmenu_quick_tips},
                        {R.drawable.mainmenu_help},
                        {R.drawable.mainmenu_exit}};
            }
            // Disabled alpha 0.35 and mirrored on: even rows enter from the left and odd rows from
            // the right.
            super.layout(sceneState, layoutIds, R.drawable.mainmenu_background, R.drawable.mainmenu_title, widthRatio, heightRatio, depthRatio, spacingY, topFraction, offsetX, 0.35F, true);
        }

        /**
         * Static, so it is shared across instances and holds the values from the most recent
         * MainMenu construction.
         */
        public static class MenuIds {
            static int PLAY;
            static int OPTIONS;
            static int HELP;
            static int EXIT;
            static int NO_ADS;
            static int QUICK_TIPS;
        }
    }

    /**
     * Four two-face toggle rows followed by two single-button rows; a tap on a toggle row returns
     * that row with result[0] set to its new face, and a tap on either of the last two rows exits
     * the menu.
     */
    public static class OptionMenu extends MenuScene {
        static final int[][] layoutIds = {
                {R.drawable.optionmenu_sound_yes, R.drawable.optionmenu_sound_no},
                {R.drawable.optionmenu_show_moves_yes, R.drawable.optionmenu_show_moves_no},
                {R.drawable.optionmenu_show_threats_yes, R.drawable.optionmenu_show_threats_no},
                {R.drawable.optionmenu_show_stars_yes, R.drawable.optionmenu_show_stars_no},
                {R.drawable.optionmenu_player_colors},
                {R.drawable.optionmenu_done}
        };

        OptionMenu(boolean[] loggingFlags, SceneState scene, float widthRatio, float heightRatio, float depthRatio, float spacingY, float topFraction, float offsetX, SoundManager soundPlayer) {
            super(loggingFlags, soundPlayer, 6, "TriDMenuOption");
            super.layout(scene, layoutIds, R.drawable.optionmenu_background, R.drawable.optionmenu_title, widthRatio, heightRatio, depthRatio, spacingY, topFraction, offsetX, 0.35F, true);
        }
    }

    /**
     * Row 4 lists the same drawable twice, so it takes the toggle path: a tap flips it, returns
     * row 4 with result[0] alternating 1 and 0, and keeps the menu open, while taps on the other
     * rows exit.
     */
    public static class PlayMenu extends MenuScene {
        static int[][] layoutIds = {
                {R.drawable.playmenu_resume},
                {R.drawable.playmenu_one_player},
                {R.drawable.playmenu_two_player},
                {R.drawable.playmenu_ai_vs_ai},
                {R.drawable.playmenu_past_matches, R.drawable.playmenu_past_matches},
                {R.drawable.playmenu_main_menu}};

        PlayMenu(boolean[] loggingFlags, SceneState scene, float widthRatio, float heightRatio,
                 float depthRatio, float spacingY, float topFraction, float offsetX,
                 SoundManager soundPlayer) {
            super(loggingFlags, soundPlayer, 6, "TriDMenuPlay");
            super.layout(scene, layoutIds, R.drawable.playmenu_background, R.drawable.playmenu_title, widthRatio, heightRatio, depthRatio, spacingY, topFraction, offsetX, 0.35F, true);
        }


    }

}
