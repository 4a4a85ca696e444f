/*
 * Pairs an ARGB bitmap and a Canvas for 2D drawing with an OpenGL ES 1.x texture, and draws that
 * texture on a four-vertex quad. The constructor creates the bitmap, and init, which needs the GL
 * context, builds the texture-coordinate and vertex buffers and generates the texture name.
 * Callers draw through getCanvas and call markDirty; draw re-uploads the bitmap only when it is
 * dirty and then renders the quad. release frees the bitmap and the texture, and after it
 * getCanvas and getBitmap return null.
 */
package tellelio.app.TriDChess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class BitmapTexture {
		private Canvas	       canvas;
		private Bitmap         bitmap;
		private int            textureId[];	    
		public  int            bitmapWidth;
		public  int            bitmapHeight;	    
		public  int		       drawnWidth;
		public  int		       drawnHeight;	
		private FloatBuffer    texCoordBuffer;
		private FloatBuffer    vertexBuffer;	    	
		/**
		 * Set by init and markDirty and cleared by draw once the bitmap has been uploaded.
		 */
		private boolean        dirty=false;
		private final float	   white[]={1.0f,1.0f,1.0f,1.0f};
		private boolean        debugFlags[];
		public Canvas        getCanvas(){return canvas;}
	    public Bitmap        getBitmap(){return bitmap;}
	    public boolean       isDirty(){return dirty;}
			    
		BitmapTexture(boolean dFlags[],int bWidth,int bHeight){
			
			bitmapWidth=bWidth;
			bitmapHeight=bHeight;

			canvas=new Canvas();
			textureId=new int[1];
			textureId[0]=0;
			debugFlags=dFlags;
			
			if(bitmap!=null){
				bitmap.recycle();
			}		
			// The canvas is bound to this bitmap, so anything drawn through getCanvas lands in the
			// texture's pixels.
			bitmap=Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.ARGB_8888);
			canvas.setBitmap(bitmap);			
		}
		
		public void clearCanvas(){
			// PorterDuff CLEAR ignores the colour and sets every pixel to fully transparent.
			canvas.drawColor(Color.BLACK,PorterDuff.Mode.CLEAR);
		}
		
		public void markDirty(){
			dirty=true;
		}
		
		/**
		 * Passing a null gl frees only the bitmap side and skips texture deletion.
		 */
		public void release(GL10 gl){
		  bitmap.recycle();				
		
		  bitmap=null;
		  canvas=null;

		  texCoordBuffer=null;
		  vertexBuffer=null;

		  if(gl!=null)
			  gl.glDeleteTextures(1,textureId,0);
		}
		
		/**
		 * ratioViewWidth and ratioViewHeight give the aspect ratio and the size of the default
		 * quad. fitAspect chooses aspect fitting over mapping the whole bitmap.
		 */
		public void init(GL10 gl,float ratioViewWidth,float ratioViewHeight,float vertexCoords[],boolean fitAspect)
		{
			// scaleU stays 1 unless the pillarbox branch narrows the used width.
			float scaleU=1.0f; 
			float scaleV;
			
			float ratioView=ratioViewWidth/ratioViewHeight;
			float ratioTex =(float)bitmapWidth/(float)bitmapHeight;

			if(fitAspect){
				// Example: a 512x512 bitmap (ratioTex 1) and a 16:9 view (ratioView 1.78) give
				// drawnWidth 512, drawnHeight 288 and scaleV 0.5625, so only the top 288 rows are
				// mapped.
				if(ratioView>ratioTex){ // letterbox 
					drawnWidth=bitmapWidth;
					drawnHeight=(int)(bitmapWidth/ratioView);
					scaleV=(float)drawnHeight/(float)bitmapHeight;
				}else{ // pillarbox 
					// Example: a 1:2 view (ratioView 0.5) on a 512x512 bitmap gives drawnWidth 256
					// and scaleU 0.5, so only the left half of the bitmap is mapped.
					drawnWidth =(int)(ratioView*bitmapHeight);
					drawnHeight=bitmapHeight;
					scaleU=(float)drawnWidth/(float)bitmapWidth;
					scaleV=1;	    	
				}				
			}else{
		    	drawnWidth=bitmapWidth;
		    	drawnHeight=bitmapHeight;
				scaleV=1;
			}
			
			// 4 vertices times 2 floats times 4 bytes; native byte order is needed because GL
			// reads these direct buffers as raw floats.
			ByteBuffer cbb = ByteBuffer.allocateDirect(4*2*4);
			cbb.order(ByteOrder.nativeOrder());
		    
		    texCoordBuffer = cbb.asFloatBuffer();	           
		    // Order is bottom-left, bottom-right, top-left, top-right, matching the vertex order.
		    // v = 0 is the bitmap's first row after GLUtils.texImage2D, so the top vertices get v
		    // = 0 and the image appears upright.
		    float texCoordReal[]={ 0,scaleV,
		    		               scaleU,scaleV,
					               0,0,
		    		               scaleU,0};
		    
		    texCoordBuffer.put(texCoordReal);
		    texCoordBuffer.position(0);
		    
		    // 4 vertices times 3 floats times 4 bytes, so vertexCoords may hold at most 12 floats;
		    // an absolute put past index 11 throws IndexOutOfBoundsException.
		    ByteBuffer bb = ByteBuffer.allocateDirect(4*3*4);               
		    bb.order(ByteOrder.nativeOrder());
		           
		    vertexBuffer=bb.asFloatBuffer();
		    // The default quad spans x from 0 to ratioViewWidth and y from -ratioViewHeight to 0,
		    // with its top-left corner at the origin.
		    if(vertexCoords==null){
			    vertexBuffer.put(0,0);
			    vertexBuffer.put(1,-ratioViewHeight);
			    vertexBuffer.put(2,0);
			    vertexBuffer.put(3,ratioViewWidth);
			    vertexBuffer.put(4,-ratioViewHeight);
			    vertexBuffer.put(5,0);
			    vertexBuffer.put(6,0);
			    vertexBuffer.put(7,0);
			    vertexBuffer.put(8,0);
			    vertexBuffer.put(9,ratioViewWidth);
			    vertexBuffer.put(10,0);
			    vertexBuffer.put(11,0);
		    }else{
		    	for(int c=0;c<vertexCoords.length;c++){
		    		vertexBuffer.put(c,vertexCoords[c]);
		    	}
		    }
		    vertexBuffer.position(0);          

		    ((GL11)gl).glGenTextures(1,textureId,0);
		    clearCanvas();
		    // Marking the texture dirty makes the first draw upload the freshly cleared bitmap.
		    dirty=true;    
		}
	
		public void draw(GL10 gl,float alpha,int frontFace){

			((GL11)gl).glBindTexture(GL10.GL_TEXTURE_2D,textureId[0]);
			((GL11)gl).glTexParameteri(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
	        ((GL11)gl).glTexParameteri(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_NEAREST);        
	        

	        // texImage2D re-specifies the whole texture, so it is done only after the bitmap has
	        // changed.
	        if(dirty)
	        {
	        	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0,bitmap, 0);
	        	dirty=false;
	        }

		    gl.glEnable(GL10.GL_TEXTURE_2D);    
		    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		    gl.glEnable(GL10.GL_LIGHTING);
		    gl.glEnable(GL10.GL_BLEND);            
			
			((GL11)gl).glColor4f(0,0,0,alpha);
		    // With lighting on, a white emission makes the lit colour clamp to white, so the
		    // texture shows at full brightness whatever lights are set.
		    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, white,0);

		    // The caller picks the winding that counts as front, which matters when face culling
		    // is on.
		    gl.glFrontFace(frontFace);	
		    gl.glVertexPointer(3,GL10.GL_FLOAT, 0,vertexBuffer);
		    gl.glTexCoordPointer(2,GL10.GL_FLOAT, 0,texCoordBuffer);
		    // Four vertices as a triangle strip make the two triangles of the quad.
		    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);	    
	        
		    ((GL11)gl).glBindTexture(GL10.GL_TEXTURE_2D,0);
		    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		    gl.glDisable(GL10.GL_TEXTURE_2D);	    
			
		}
}
