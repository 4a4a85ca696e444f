/*
 * Draws a full-view overlay: a bitmap and Canvas backed by a texture whose power-of-two size
 * depends on screen orientation, mapped onto the near-plane rectangle taken from SceneState's
 * frustum. init, which needs the GL context and SceneState's frustum and depth to be set, sizes
 * the bitmap, builds the buffers and generates the texture name. draw uploads the bitmap only
 * after markDirty and renders it, fading in over 2 s after prepare.
 */
package tellelio.app.TriDChess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class ViewTexture {	
	private float          scaleU;
	private float          scaleV;
	private FloatBuffer    vertexBuffer;
	private FloatBuffer    texCoordBuffer;
	private Canvas		   canvas;
	private Bitmap         bitmap;
	private int            textureId[];
	/**
	 * The texture is 1024x512 or 512x1024; drawWidth and drawHeight give the sub-rectangle that
	 * matches the view's aspect.
	 */
	private int 		   texWidth,drawWidth,texHeight,drawHeight;
	private final float	   white[]={1.0f,1.0f,1.0f,1.0f};
	private boolean		   dirty=false;
	private long   lastTime=0;
	private float alpha=1.0f;
	
	
	public int getWidth(){
		return drawWidth;
	}
	
	public int getHeight(){
		return drawHeight;
	}
    public void markDirty(){
    	dirty=true;
    }
	
	// Starts the 2 s fade-in that draw() runs while lastTime is set.
	public void prepare(){
		lastTime=SystemClock.uptimeMillis();
	}
	
    public Canvas getCanvas(){    	
    	return canvas;
    }
	
	public ViewTexture(){
		textureId=new int[1];
		textureId[0]=0;
		canvas=new Canvas();
		bitmap=null;
		
	}
	
	public void draw(GL10 gl){
	
		GL11 gl11 = (GL11)gl;
		
		// lastTime 0 means no fade is running.
		if(lastTime!=0)
		{
			// Example: 500 ms after prepare, alpha is 0.25. Once it passes 1, lastTime is cleared
			// so later draws stay at full alpha.
			alpha=(float)(SystemClock.uptimeMillis()-lastTime)/2000.f;
			if(alpha>1){
				lastTime=0;
				alpha=1;
			}
		}else{
			alpha=1.0f;
		}
		
		gl11.glBindTexture(GL10.GL_TEXTURE_2D,textureId[0]);
        gl11.glTexParameteri(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
        gl11.glTexParameteri(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_NEAREST);        
        
        if(dirty)
        {
        	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        	dirty=false;
        }

	    gl.glEnable(GL10.GL_TEXTURE_2D);    
	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	    gl.glEnable(GL10.GL_LIGHTING);
	    gl.glEnable(GL10.GL_BLEND);            
		
		// The fade alpha goes into the current colour; the white emission keeps the texture at
		// full brightness under lighting.
		gl11.glColor4f(0,0,0,alpha);
	    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, white,0);

	    // The first strip triangle (bottom-left, bottom-right, top-left) winds counter-clockwise
	    // as seen from the viewer, matching GL_CCW.
	    gl.glFrontFace(GL10.GL_CCW);	
	    gl.glVertexPointer(3,GL10.GL_FLOAT, 0,vertexBuffer);
	    gl.glTexCoordPointer(2,GL10.GL_FLOAT, 0,texCoordBuffer);
	    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);	    
        
	    gl11.glBindTexture(GL10.GL_TEXTURE_2D,0);
	    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	    gl.glDisable(GL10.GL_TEXTURE_2D);	    
		
	}
	
	public void clearCanvas(){
		canvas.drawColor(Color.BLACK,PorterDuff.Mode.CLEAR);
	}
	
	public void release(GL10 gl){
		// Passing a null gl frees only the bitmap side and skips texture deletion.
		if(bitmap!=null){
			  bitmap.recycle();				
		}
		bitmap=null;
		canvas=null;
		
		texCoordBuffer=null;
		vertexBuffer=null;
		
		if(gl!=null){
			gl.glDeleteTextures(1,textureId,0);
		}
	}	
	
	public void init(GL10 gl,int w,int h,SceneState s)
	{
		// Landscape uses 1024x512 (ratio 2) and portrait uses 512x1024 (ratio 0.5).
		if(w>h)
		{
			texWidth =1024;
			texHeight=1024/2;
		}else{
			texWidth =512;
			texHeight=512*2;			
		}
		
		float ratioView=(float)w/(float)h;
		float ratioTex =(float)texWidth/(float)texHeight;
		
		if(bitmap!=null){
			bitmap.recycle();
		}
		
		// A failure here is only logged.
		try{
			bitmap=Bitmap.createBitmap(texWidth,texHeight,Bitmap.Config.ARGB_8888);
		}catch(Exception e){
			 Log.d("TriDChess","createBitmap() ERROR");
			 e.printStackTrace();
		}
		canvas.setBitmap(bitmap);
		
	    // Only the part of the texture matching the view's aspect is used. For 1280x720, ratioView
	    // is 1.78, which is below 2, so drawWidth is 910 and scaleU is about 0.89.
	    if(ratioView>ratioTex){ // letterbox 
	    	// Example: a 720x1280 portrait view (ratio 0.5625) on 512x1024 (ratio 0.5) gives
	    	// drawWidth 512, drawHeight 910 and scaleV about 0.89.
	    	drawWidth =texWidth;
	    	drawHeight=(int)(texWidth/ratioView);
	    	
	    	scaleU=1; 
	    	scaleV=(float)drawHeight/(float)texHeight;	    	
	    }else{ // pillarbox 
	    	drawWidth =(int)(ratioView*texHeight);
	    	drawHeight=texHeight;
	    	
	    	scaleU=(float)drawWidth/(float)texWidth;
	    	scaleV=1;	    	
	    }
	    
	    
		// 4 vertices times 2 floats times 4 bytes; native byte order is needed because GL reads
		// the buffer as raw floats.
		ByteBuffer cbb = ByteBuffer.allocateDirect(4*2*4);
	    cbb.order(ByteOrder.nativeOrder());
        
	    texCoordBuffer = cbb.asFloatBuffer();	           
	    float texCoordReal[]={ 0,scaleV,
        		               scaleU,scaleV,
        		               0,0,
        		               scaleU,0};
	    
	    texCoordBuffer.put(texCoordReal);
	    texCoordBuffer.position(0);
	    
	    ByteBuffer bb = ByteBuffer.allocateDirect(4*3*4);               
	    bb.order(ByteOrder.nativeOrder());
	           
	    vertexBuffer=bb.asFloatBuffer();
	    // The strip corners are (frustumLeft, frustumBottom), (frustumRight, frustumBottom), (frustumLeft,
	    // frustumTop) and (frustumRight, frustumTop), all at z = -depth. This is the same rectangle
	    // that updateCursor maps screen positions into.
	    vertexBuffer.put(0, s.frustumLeft);
	    vertexBuffer.put(1, s.frustumBottom);
	    vertexBuffer.put(2, -s.depth);
	    vertexBuffer.put(3, s.frustumRight);
	    vertexBuffer.put(4, s.frustumBottom);
	    vertexBuffer.put(5, -s.depth);
	    vertexBuffer.put(6, s.frustumLeft);
	    vertexBuffer.put(7, s.frustumTop);
	    vertexBuffer.put(8, -s.depth);
	    vertexBuffer.put(9, s.frustumRight);
	    vertexBuffer.put(10, s.frustumTop);
	    vertexBuffer.put(11, -s.depth);
	    vertexBuffer.position(0);          

	    ((GL11)gl).glGenTextures(1,textureId,0);
	    clearCanvas();
	    // Marking the texture dirty makes the first draw upload the freshly cleared bitmap.
	    dirty=true;    
	}
	
}
