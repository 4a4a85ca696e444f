/*
 * Keeps the last twelve text lines in a ring and draws them as a cyan monospace block onto a
 * 512×1024 ViewTexture canvas, which prepareGl then draws with alpha blending. initialize must run
 * first: until it sets ready, addChars drops its text and prepareGl draws nothing. Each addChars
 * clears the canvas and repaints every line, oldest at the top.
 */
package tellelio.app.TriDChess;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import javax.microedition.khronos.opengles.GL10;

public class TextOverlay {
    
    /**
     * Ring of line slots. Its length sets how many lines show and, through baseY, how high the
     * block starts.
     */
    private TextLine[] lines = new TextLine[12];
    private int lineIndex;
    /**
     * Slot the next line is written into, which is also the oldest line. A full redraw advances it
     * lines.length times, so it ends on the same slot.
     */
    private int currentLine = 0;
    private Canvas canvas;
    private Paint paint = new Paint();
    private float baseY;
    private float lineSpacing;
    private float textX;
    private ViewTexture textCanvas;
    private boolean ready = false;
    private static final Typeface monospaceFont = Typeface.MONOSPACE;
    
    private class TextLine {
        
        /**
         * Text longer than 255 characters is cut to this capacity.
         */
        private char[] chars = new char[255];
        private int length = 0;
        private int index;
        
        private int getLength() {

            return length;
        }

        /**
         * Copies min(numChars, 255) characters; for example, 300 gives length 255. Slots past
         * length keep old characters but are never drawn, because drawText is bounded by
         * getLength.
         */
        private void setChars(final char[] characters, final int numChars) {
            
            for (index=0; index<numChars && index<chars.length; ++index)
                this.chars[index] = characters[index];
            length = index;
        }
        
        private char[] getChars() {
            
            return chars;
        }
    }
    
    /**
     * Wraps the last index back to 0, so with 12 slots 11 is followed by 0.
     */
    private int nextIndex(int currentIndex) {
        
        int ret = currentIndex + 1;
        if (ret >= lines.length)
            ret = 0;
        return ret;
    }
    
    TextOverlay() {
        
        for (int i=0; i<lines.length; ++i)
            lines[i] = new TextLine();
        textCanvas = new ViewTexture();        
    }
    
    public void addText(final String string) {
        
        addChars( string.toCharArray(), string.toCharArray().length );
    }
    
    public void prepareGl(GL10 gl) {
        
        if (ready) {
            gl.glMatrixMode( GL10.GL_MODELVIEW );
            gl.glLoadIdentity();
            gl.glEnable( GL10.GL_LIGHTING );
            gl.glEnable( GL10.GL_COLOR_MATERIAL );
            gl.glShadeModel( GL10.GL_SMOOTH );
            gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );            
            textCanvas.draw( gl );
        }
    }
    
    /**
     * On the 512×1024 canvas the values give lineSpacing 15.36, textX 10.24, text size 11.264 and
     * baseY 1024 − 12 × 15.36 = 839.68, so the twelfth line sits at 1008.64, just inside the
     * bottom edge.
     */
    public void initialize(GL10 gl, SceneState sceneState) {

        textCanvas.init( gl, 512, 1024, sceneState );
        canvas = textCanvas.getCanvas();

        final float verticalPadding = 0.015f;
        final float innerHorizontalPadding = 1.0f / 50.0f;
        
        lineSpacing = 1024 * verticalPadding;
        textX = 512 * innerHorizontalPadding;
        baseY = 1024 - (lines.length * lineSpacing);
        
        paint.setTextSize(1024 * 0.011f);
        paint.setColor(Color.CYAN);
        paint.setAlpha(255);
        paint.setTextAlign( Paint.Align.LEFT );
        paint.setAntiAlias( true );
        paint.setLinearText( true );
        paint.setTypeface( monospaceFont );
        paint.setFakeBoldText( true );
        
        ready = true;
    }
    
    public void addChars(final char[] characters, final int numChars) {
        
        if (ready) {
            textCanvas.clearCanvas();
            lines[currentLine].setChars( characters, numChars );
            currentLine = nextIndex( currentLine );
            // redraw all lines, oldest first, so the newest ends up at the bottom
            for (lineIndex=0; lineIndex<lines.length; ++lineIndex) {
                canvas.drawText(lines[currentLine].getChars(), 0, lines[currentLine].getLength(),
                      textX, baseY + (lineSpacing * lineIndex), paint);
                currentLine = nextIndex( currentLine );
            }
            // Tells the texture its canvas changed after the whole block is repainted.
            textCanvas.markDirty();
        }
    }
}
