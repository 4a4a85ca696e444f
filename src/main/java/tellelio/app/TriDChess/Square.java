/*
 * Represents one cell of the three-level board: grid coordinates, a 3D position centred on the
 * board, the pieces it holds and the colour it is drawn with. The constructor fixes the position
 * and the pick radius. configure attaches a mesh and copies its colour into baseColor.
 * setColorMode chooses the activeColor that draw applies to that mesh. Pieces sit in a main slot
 * or in front/back side slots, which assignPiece, releasePiece and removePiece manage. The nested
 * SquareLabel draws a file, rank or level caption into a bitmap sprite and lays it flat on a given
 * square.
 */
package tellelio.app.TriDChess;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.engine.Move.UndoState;

import javax.microedition.khronos.opengles.GL10;

public class Square
{
   public boolean visible=false;
   public long[][] cells;
   protected int variant;
   public float posX;
   public float posY;
   public float posZ; 
   public boolean oddLevel=false;
   protected int level;
   private Board.Piece piece=null;
   private Board.Piece releasedPiece;
   private Board.Piece marker=null;
   private Board.Piece frontPiece=null;
   private Board.Piece backPiece=null;
   protected int file;
   protected int rank;  
   protected MeshModel model=null;
   protected float baseColor[]=new float[4];
   protected float radius; 
   /**
    * Starts as the same array object as baseColor, so when configure fills baseColor in place,
    * activeColor shows the new colour while mode 1 is in effect.
    */
   protected float activeColor[]=baseColor;
   protected boolean useBaseColor=true;
   protected MatrixHelper.Point3 position=new MatrixHelper.Point3();
   
   public Square(int file, int rank, int level, float sizeFile, float sizeLevel) 
   {  
      // Half the diagonal of a square of side sizeFile: sqrt(2*s*s)/2, so s=2 gives about 1.414.
      // isNear uses it as the picking threshold.
      radius=(float)Math.sqrt(2f*sizeFile*sizeFile)/2f;
      this.file=file; 
      this.rank=rank;
      this.level=level;
      // Level 2 counts as odd, level 3 as even, level 4 as odd.
      oddLevel=((level-1)%2!=0);
      // Centres the board on the origin: rank 6.5 maps to x=0, level 5 to y=0 and file 4.5 to z=0.
      // For example, rank 2 with sizeFile 1 gives posX=-4.5.
      posX=(rank-6.5f)*sizeFile;
      posY=(level-5)*sizeLevel;
      posZ=(file-4.5f)*sizeFile;
      position.set(posX,posY,posZ);
   }
   
   public float distanceTo(MatrixHelper.Point3 newPos)
   {
      return (newPos.distanceTo(position));
   }
   
   public Board.Piece getMarker()
   {
      return (marker);
   }
   
   public Board.Piece getSidePiece(boolean front)
   {
      if (front) return (frontPiece);
      return (backPiece);
   }
   
   public Square configure(boolean visible, int variant, MeshModel model)
   { 
      this.visible=visible;
      this.variant=variant;
      this.model=model;
      if (model!=null)
         model.getRgba(baseColor);
      return(this); 
   }
   
   public void setColorMode(int mode)
   {
      // Cleared first so only mode 1 sets it back. An unknown mode keeps the current colour but
      // still leaves this false, so draw raises the alpha.
      useBaseColor=false;
      switch (mode)
      {
         case 1:
            activeColor=baseColor;
            useBaseColor=true;
            break;           
         case 2:
            activeColor=Theme.Colors.yellow;
            break;
         case 3:
            activeColor=Theme.Colors.red;
            break;
         case 4:
            activeColor=Theme.Colors.green;
            break;
         case 5:
            activeColor=Theme.Colors.blue;
            break;
         case 6:
            activeColor=Theme.Colors.cyan;
            break;
         case 7:
            activeColor=Theme.Colors.orange;
            break;
         case 8:
            activeColor=Theme.Colors.deepBlue;
            break; 
         default:
            // other modes keep the current colour
            break;
      }   
   }
   
   public void setMarker(Board.Piece marker)
   {
      this.marker=marker;
   }

   public void assignPiece(Board.Piece pc, boolean bSide)
   {
      // A piece whose status is 6 goes into a side slot: front when bSide is true, back otherwise.
      // Any other status replaces the main slot.
      if (pc.getStatus()==6)
      {
         if (bSide) 
            frontPiece=pc;       
         else 
            backPiece=pc;
      }
      else 
         piece=pc;
   }

   public void releasePiece(UndoState undoState, boolean bDraw)
   {
      // The main slot is emptied before the piece's own removeFromSquare runs with the undo state.
      // Side slots and the marker are not touched.
      releasedPiece=piece;
      piece=null;
      if (releasedPiece!=null)
         releasedPiece.removeFromSquare(bDraw,undoState);
   }
   
   public void applyTranslation(GL10 gl)
   {
      gl.glTranslatef(posX,posY,posZ);
   }
   
   public void draw(GL10 gl, float lamda, float alpha, float objectReflect)
   {
      if (visible)
      {
         // Squares in a highlight colour have alpha remapped from 0..1 to 0.5..1. For example, 0.2
         // becomes 0.6.
         if (!useBaseColor) alpha=0.5f+0.5f*alpha;
         gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
         gl.glEnable(GL10.GL_BLEND);
         gl.glPushMatrix();
         gl.glTranslatef(posX,posY,posZ);
         // The shared mesh colour is overwritten on every draw, so each square sets its own colour
         // first. A visible square must have a non-null model.
         model.setRgba(activeColor);
         model.draw(gl,null,lamda,alpha*objectReflect);
         gl.glPopMatrix();
      }
   }
   
   public Board.Piece getPiece()
   {
      return(piece);
   }
   
   public void removePiece(Board.Piece pc)
   {
      // A null argument clears all four slots, including the marker. Otherwise only the first slot
      // holding pc is cleared, and the marker is left as it is.
      if (pc==null)
      {
         piece=null;
         frontPiece=null;
         backPiece=null;
         marker=null;
      }
      else
      {
         if (piece==pc) piece=null;
         else if (frontPiece==pc) frontPiece=null;
         else if (backPiece==pc) backPiece=null;
      }
   }
   
   public boolean isNear(MatrixHelper.Point3 point)
   {
      return(distanceTo(point)<radius);
   }
   
   public int getFile()
   {
      return (file);
   }

   public int getRank()
   {
      return (rank);
   }
   
   public int getLevel()
   {
     return(level);
   }
   
   public void release()
   {
      cells=null;
      if (model!=null)
      {
         model.release();
         model=null;
      }
      if (piece!=null) 
         piece=null;
      if (marker!=null)
         marker=null;
      if (frontPiece!=null) 
         frontPiece=null;
      if (backPiece!=null)
         backPiece=null;
   }
   
   @Override
   public String toString()
   {
      // Coordinates are offset by 2: file 2 prints as 'A', rank 2 as '0' and level 2 as '1'.
      char chrFile=(char)(file-2+'A');
      char chrRank=(char)(rank-2+'0');
      char chrLevel=(char)(level-2+'1');
      return("Square: FILE_"+Character.toString(chrFile) +
             "  RANK_"+Character.toString(chrRank) +
             "  LEVEL_"+Character.toString(chrLevel));
   }
   
   /**
    * Reuses one 64x64 sprite and its canvas for every label. initPaint must run with a GL context
    * before drawLabel, because the text size depends on sprite.drawnHeight after init.
    */
   static public class SquareLabel
   {
      private BitmapTexture sprite;
      private Canvas canvas;
      private char[] textChars=new char[2];
      private Paint paint=new Paint();
      private int textLength;
    
      SquareLabel(boolean[] debug)
      {
         sprite=new BitmapTexture(debug,64,64);
         canvas=sprite.getCanvas();
      }
      
      public void initPaint(GL10 gl)
      {
         sprite.init(gl,3.4f,3.4f,null,true);
         paint.setTextSize(sprite.drawnHeight*0.6f);
         paint.setAlpha(255);  
         paint.setTextAlign(Paint.Align.CENTER);
         paint.setAntiAlias(true);      
         paint.setLinearText(true);
         paint.setFakeBoldText(true);   
         paint.setStyle(Paint.Style.FILL);
         paint.setTypeface(Typeface.SANS_SERIF);
      }
      
      public void drawLabel(GL10 gl, float lamda, Square square, boolean isRank, boolean isLevel)
      {       
         // The canvas is cleared and redrawn on every call, and markDirty flags the sprite so the
         // new text is uploaded. Level 3, for example, draws "L2".
         sprite.clearCanvas();
         if (isLevel)
         {
            paint.setColor(Color.YELLOW);
            textLength=2;
            textChars[0]='L';
            textChars[1]=(char)(square.level-2+'1'); 
         }
         else
         {
            paint.setColor(Color.MAGENTA);
            textLength=1;
            if (isRank)
            {
               textChars[0]=(char)(square.rank-2+'0'); 
            }
            else
            {
               textChars[0]=(char)(square.file-2+'A'); 
            } 
         }
         canvas.drawText(textChars, 0, textLength,  
            sprite.drawnWidth/2, 
            (int)(sprite.drawnHeight*0.72f), paint);
         sprite.markDirty(); 
         gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
         gl.glEnable(GL10.GL_BLEND);
         gl.glPushMatrix();
         gl.glTranslatef(square.posX,square.posY,square.posZ);
         // The two rotations lay the sprite flat on the square. The translation then shifts it by
         // half of its 3.4 size so it is centred, and lifts it slightly above the surface.
         gl.glRotatef(-90.0f,1,0,0);
         gl.glRotatef(-90.0f,0,0,1);
         gl.glTranslatef(-1.7f,1.7f,0.017f);
         sprite.draw(gl,lamda*0.8f,GL10.GL_CCW);
         gl.glPopMatrix(); 
      } 
 
      /**
       * Needs the GL context, because the sprite frees its GL resources.
       */
      public void release(GL10 gl)
      {
         canvas=null;
         paint=null; 
         sprite.release(gl);   
         sprite=null;
      }
   }
   
}// class SQUARE
