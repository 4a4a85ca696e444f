/*
 * Builds a textured star backdrop on a sphere of radius r. The constructor projects 32 points onto
 * that sphere, expands the 60 triangles into a flat vertex list with texture coordinates for each
 * triangle, and loads a 1024x512 bitmap from a raw resource. uploadBuffers must then be called
 * once with a GL11 context: it creates the texture and two vertex buffers and drops the CPU
 * copies. drawStars draws from those buffers while animate[0] is true, fading alpha toward a
 * requested value over a given duration. The debug and animate arrays are shared flags, read each
 * time they are used.
 */
package tellelio.app.TriDChess;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Stars 
{ 
   private int vertexCount;  
   private float previousAlpha;
   private float alpha;
   private float progress;
   private FloatBuffer vertexData;
   private FloatBuffer texCoordData;
   private final int bitmapResId=R.raw.stars_bitmap; 
   /**
    * One-element arrays that the glGen* calls fill with GL object names.
    */
   private int[] vertexBufferId={0};
   private int[] texCoordBufferId={0};
   private Bitmap starBitmap; 
   private int[] textureId={0};
   private float[] materialColor={1f,1f,1f,1f};
   private boolean[] debug;
   private boolean[] animate;
   /**
    * targetAlpha is the last alpha requested with a nonzero duration. A transitionStart of 0 means
    * no fade is running.
    */
   private float targetAlpha=0f; 
   private long transitionStart=0;
   
   // 32 vertices, scaled to the given radius in the constructor
   private double[] vertices = 
   {  1.618033989, 4.236067977,        0.0,
      0.0,         4.236067977,       -2.618033989,
     -1.618033989, 4.236067977,        0.0,
      0.0,         4.236067977,        2.618033989,
      2.618033989, 2.618033989,        2.618033989,
      4.236067977, 2.618033989,        0.0,
      2.618033989, 2.618033989,       -2.618033989,
     -2.618033989, 2.618033989,       -2.618033989,
     -4.236067977, 2.618033989,        0.0,
     -2.618033989, 2.618033989,        2.618033989,
      0.0,         1.618033989,        4.236067977,
      0.0,         1.618033989,       -4.236067977,
      2.618033989, 0.0,                4.236067977,
      4.236067977, 0.0,                1.618033989,
      4.236067977, 0.0,               -1.618033989,
      2.618033989, 0.0,               -4.236067977,
     -2.618033989, 0.0,               -4.236067977,
     -4.236067977, 0.0,               -1.618033989,
     -4.236067977, 0.0,                1.618033989,
     -2.618033989, 0.0,                4.236067977,
      0.0,        -1.618033989,        4.236067977,
      0.0,        -1.618033989,       -4.236067977,
      2.618033989,-2.618033989,        2.618033989,
      4.236067977,-2.618033989,        0.0,
      2.618033989,-2.618033989,       -2.618033989,
     -2.618033989,-2.618033989,       -2.618033989,
     -4.236067977,-2.618033989,        0.0,
     -2.618033989,-2.618033989,        2.618033989,
      0.0,        -4.236067977,        2.618033989,
      1.618033989,-4.236067977,        0.0,
      0.0,        -4.236067977,       -2.618033989,
     -1.618033989,-4.236067977,        0.0};  
   
   // 60 triangular faces, 1-based vertex indices
   private int[] faceIndices =
   { 1, 4, 3,   1, 3, 2,   1, 5, 4,   1, 6, 5,   1, 7, 6,   1, 2, 7,   2, 3, 8,
     3, 9, 8,   3,10, 9,   3, 4,10,   4,11,10,  11,20,10,   4, 5,11,   5,13,11,
     2,12, 7,  12,16, 7,   2, 8,12,   8,17,12,   5, 6,14,   5,14,13,   7,16,15,
     7,15, 6,   8, 9,18,   8,18,17,   9,10,19,  10,20,19,   6,15,14,  14,15,24,
    12,17,22,  12,22,16,   9,19,18,  18,19,27,  11,13,21,  11,21,20,  19,20,28,
    19,28,27,  13,14,23,  14,24,23,  15,16,25,  15,25,24,  16,22,25,  25,22,31,
    17,18,26,  18,27,26,  17,26,22,  22,26,31,  20,21,28,  21,29,28,  13,23,21,
    21,23,29,  32,31,26,  32,26,27,  30,24,25,  30,25,31,  29,23,30,  30,23,24,
    32,27,28,  32,28,29,  30,31,32,  30,32,29};

  
   Stars(boolean[] debug, double r, boolean animate[], Context context)
   {  
      double length;
      int index;
      if (debug[0]) Log.d("TriDChess","Stars() - start");
      this.debug=debug;
      this.animate=animate;
      
      // Divides each vertex by its own length and multiplies by r, so every point lies exactly on
      // the sphere.
      for (int i=0;i<vertices.length;i+=3)
      {  
         length=Math.sqrt(vertices[i]*vertices[i]+
            vertices[i+1]*vertices[i+1]+vertices[i+2]*vertices[i+2]);
         vertices[i]*=(r/length);
         vertices[i+1]*=(r/length);
         vertices[i+2]*=(r/length);
      } 
         
      // Allocate a vertex buffer
      ByteBuffer vbb=ByteBuffer.allocateDirect(faceIndices.length/3*9*Float.SIZE/8);
      // Sized for 60 triangles x 3 vertices x 3 floats x 4 bytes = 2160 bytes. GL reads these
      // direct buffers in native byte order.
      vbb.order(ByteOrder.nativeOrder());
      vertexData=vbb.asFloatBuffer();
      index=0;
     
      // Each 1-based index becomes the 0-based offset (index-1)*3. Triangles are written out in
      // full, 180 vertices, so no index buffer is needed.
      for (int i=0;i<faceIndices.length;i++) 
      {        
         vertexData.put(index++,(float)vertices[(faceIndices[i]-1)*3]);
         vertexData.put(index++,(float)vertices[(faceIndices[i]-1)*3+1]); 
         vertexData.put(index++,(float)vertices[(faceIndices[i]-1)*3+2]);           
      } 
      vertexData.position(0);
      
      //Allocate texture buffer
      ByteBuffer tbb=ByteBuffer.allocateDirect(faceIndices.length/3*6*Float.SIZE/8);
      // Holds 2 floats per vertex x 3 vertices x 60 triangles = 1440 bytes.
      tbb.order(ByteOrder.nativeOrder());
      texCoordData=tbb.asFloatBuffer();
      index=0;
      int triangle=0;
      
      // Each pass fills one triangle's 6 floats, counting triangles from 1. Triangle 9 gets one
      // mapping. Triangles 11, 22, 33, 44 and 55 get another. All the rest use the default
      // mapping, which covers u 0 to 0.5 of the texture.
      for (int i=0;i<texCoordData.capacity();i+=6)
      {
         triangle++;
         if (triangle==9)
         {
            texCoordData.put(index++,0.5f);
            texCoordData.put(index++,0.0f);
            texCoordData.put(index++,0.75f);
            texCoordData.put(index++,1.0f);
            texCoordData.put(index++,0.25f);
            texCoordData.put(index++,1.0f);
         }
         else
         { 
            if ((triangle%11)==0)
            {
               texCoordData.put(index++,0.5f);
               texCoordData.put(index++,0.0f);
               texCoordData.put(index++,1.0f);
               texCoordData.put(index++,0.0f);
               texCoordData.put(index++,0.75f);
               texCoordData.put(index++,1.0f);
            }
            else
            {
               texCoordData.put(index++,0.0f);
               texCoordData.put(index++,0.0f);
               texCoordData.put(index++,0.5f);
               texCoordData.put(index++,0.0f);
               texCoordData.put(index++,0.25f);
               texCoordData.put(index++,1.0f);
            }
         }  
      }   
      texCoordData.position(0);

      // Filled in place from the raw resource. The bitmap is only needed until uploadBuffers
      // copies it into the texture.
      starBitmap=Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888); 
      BitmapStorage.loadBitmapFromRaw(starBitmap,bitmapResId,context);  
      
      if (debug[0]) Log.d("TriDChess","Stars() - complete");
      
   }

   
   /**
    * Frees only the CPU-side buffers and bitmap. After uploadBuffers these are already null, so
    * the call then has no effect.
    */
   public void release()
   {
      vertexData=null;
      texCoordData=null;
      if (starBitmap!=null)
      {
         starBitmap.recycle();
         starBitmap=null; 
      }
   }
   

   public void uploadBuffers(GL10 gl) 
   {
      if (debug[0]) Log.d("TriDChess","createVbo() - start"); 
      
      // Vertex buffer objects need the GL11 interface, so the context must support it.
      GL11 gl11=(GL11)gl;

      // bind to texture
      gl11.glGenTextures(1,textureId,0);
      gl11.glBindTexture(GL10.GL_TEXTURE_2D,textureId[0]);      
      // Uploads the bitmap as level 0 of the bound texture. The texture is unbound afterwards so
      // later calls do not change it.
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D,0,starBitmap,0);
      gl11.glBindTexture(GL10.GL_TEXTURE_2D,0); 

      // bind to vertex buffer
      gl11.glGenBuffers(1,vertexBufferId,0);
      gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER,vertexBufferId[0]);
      // The byte size is capacity*4 because each float is 4 bytes. position(0) returns the buffer
      // itself, reset to its start.
      gl11.glBufferData(GL11.GL_ARRAY_BUFFER,vertexData.capacity()*4, 
         vertexData.position(0),GL11.GL_STATIC_DRAW);
      gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER,0);
         
     // bind to texture buffer
      gl11.glGenBuffers(1,texCoordBufferId,0);
      gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER,texCoordBufferId[0]);
      gl11.glBufferData(GL11.GL_ARRAY_BUFFER,texCoordData.capacity()*4,
         texCoordData.position(0),GL11.GL_STATIC_DRAW);
      gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER,0);
        
      // 540 floats / 3 = 180 vertices, read by glDrawArrays.
      vertexCount=vertexData.capacity()/3;

      // The data now lives in GL objects, so the CPU copies are dropped. A second call to
      // uploadBuffers would reach the null bitmap.
      starBitmap.recycle();
      starBitmap=null; 
      vertexData=null;
      texCoordData=null;

      if (debug[0]) Log.d("TriDChess","createVbo() - complete");    
   }
  
   
   public void drawStars(GL10 gl, float alphaTo, long duration)
   { 
      // When animate[0] is false, nothing is drawn and the fade state is not advanced.
      if (animate[0])
      {  
         // A fade starts only when the requested alpha differs from the current target and the
         // duration is nonzero. The old target becomes the starting value.
         if ((alphaTo!=targetAlpha)&&(duration!=0))
         {
            previousAlpha=targetAlpha;
            transitionStart=SystemClock.uptimeMillis(); 
            targetAlpha=alphaTo;
         }
         // Alpha is interpolated linearly during a fade. For example, from 0 to 1 over 1000 ms,
         // after 250 ms progress is 0.25, so alpha = 1 - 1*0.75 = 0.25. Once progress exceeds 1,
         // the fade ends and alpha stays at the requested value.
         alpha=alphaTo;
         if (transitionStart!=0)
         {
            progress=(float)(SystemClock.uptimeMillis()-transitionStart)/duration;
            if (progress>1.0f)
               transitionStart=0;
            else
               alpha=alphaTo-(alphaTo-previousAlpha)*(1.0f-progress);
         } 
    
         GL11 gl11=(GL11)gl;
         gl.glPushMatrix(); 
         gl.glTranslatef(0,0,0);      
         gl.glEnable(GL10.GL_LIGHTING);
         gl11.glColor4f(0.0f,1.0f,0.0f,alpha);
         gl.glMaterialfv(GL10.GL_FRONT_AND_BACK,GL10.GL_AMBIENT, materialColor,0);
         gl.glFrontFace(GL10.GL_CCW);
         gl.glEnable(GL10.GL_BLEND);
         gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
         gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
         gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
         gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
         gl.glEnable(GL10.GL_TEXTURE_2D);
         gl11.glBindTexture(GL10.GL_TEXTURE_2D,textureId[0]);
         // Nearest filtering is set again on every draw while the texture is bound.
         gl11.glTexParameteri(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
         gl11.glTexParameteri(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_NEAREST); 
         // With a buffer bound, a pointer offset of 0 refers to the start of that buffer. So each
         // buffer is bound just before its pointer call.
         gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER,texCoordBufferId[0]); 
         gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);  
         gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER,vertexBufferId[0]);    
         gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0); 
         gl.glDrawArrays(GL10.GL_TRIANGLES,0,vertexCount);
         // Client states, texturing and both bindings are reset afterwards, so later draws do not
         // read from these buffers.
         gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
         gl.glDisable(GL10.GL_TEXTURE_2D);
         gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
         gl.glBindTexture(GL10.GL_TEXTURE_2D,0);
         gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER,0);
         gl.glPopMatrix();
      }
     
   }
    
}// STARS CLASS
