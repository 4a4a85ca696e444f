/*
 * Holds the camera pose for the 3D board and turns touch gestures into pose changes. It keeps two
 * poses: gestures write target, rendering reads current, and animate moves current towards target
 * at per-axis speeds that computeSpeeds tunes for a glide back to cameraView. Most setters write
 * both poses so a change takes effect at once. updateCursor followed by intersectPoints casts a
 * ray from the eye through a screen position into model space and intersects it with horizontal
 * planes for picking. A static debug log forwards text to a TextOverlay.
 */
package tellelio.app.TriDChess;

import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

import static java.lang.Math.abs;

public class SceneState {	
	public boolean dirty=false;
	private CameraPose	  current;
	private CameraPose    target;
	private CameraPose    snapshot;
	private CameraPose    cameraView;
	/**
	 * Each speed is a one-element array so approach can reset it in place; speeds are in units per
	 * unit of delta.
	 */
	private float		  zoomSpeed[]={1.2f};
	private float         ySpeed[]={0.2f};
	private float         xSpeed[]={0.2f};
	private float         angleXSpeed[]={0.6f};
	private float		  angleYSpeed[]={0.6f};
	public  float         scale;
	/**
	 * depth and the four frustum bounds are written by callers and describe the near-plane
	 * rectangle at z = -depth that updateCursor and ViewTexture use.
	 */
	public  float         depth;
	public  float         frustumRight;
	public  float		  frustumLeft;
	public  float		  frustumBottom;
	public  float         frustumTop;
	public  MatrixHelper.Point3 cursorPoint;
	public  MatrixHelper.Point3 focusPoint;
	
	private float[]       viewMatrix;	
	public  int 		  screenWidth;
	public  int		      screenHeight;
	private float		  viewX;
	private float		  viewY;
	private MatrixHelper.Line3 pickLine;
	private boolean       rotating=false;
	private float		  savedAngleX;
	private float		  savedAngleY;
	private float		  savedZoom;
	private boolean       loggerReady=false;

	
    public static TextOverlay logger = null;
    
	/**
	 * x and y are pan, z is the zoom distance (negative, kept between -459 and -57.7 by setZoom),
	 * angleX is yaw about the Y axis and angleY is pitch, all in degrees; the field values are the
	 * starting pose.
	 */
	class CameraPose{
		public float 	x      = 0.36212954f;
		public float 	y      = -5.55788f;
		public float 	z      = -294.7f;
		public float    angleX = 63.178967f;		
		public float 	angleY = 11.691778f;
	
		CameraPose(){}
		
		public void copyFrom(CameraPose pose){
			z=pose.z;
			y=pose.y;
			x=pose.x;
			angleX=pose.angleX;
			angleY=pose.angleY;
		}
		
		@Override
		public String toString() {	
			return "x="+x+"  y="+y+"  z="+z+"  AngleX="+angleX+"  AngleY="+angleY;
		}
		
	}
	
    /**
     * Static and assigned by the constructor, so log must not be called before a SceneState
     * exists; only element 0 is read.
     */
    private static boolean debugFlags[];
	public SceneState(boolean debug[]){
		current   =new CameraPose();
		target    =new CameraPose();
		snapshot  =new CameraPose();
		cameraView=new CameraPose();
		cursorPoint=new MatrixHelper.Point3();
		focusPoint =new MatrixHelper.Point3();
		viewMatrix=new float[16];
		pickLine  =new MatrixHelper.Line3();
		
		if(debug[0]){Log.d("TriDChess","SceneState()");}
		debugFlags=debug;

		if(debug[0]) initLogger();
	}
	

	public static void log(String s){
		if(debugFlags[0]){
			if(logger!=null) logger.addText(s);
			System.out.println(s);
			Log.d("TriDChess",s);
		}
	}
	
	public void initLogger(){
		if(logger==null){
			logger=new TextOverlay();
		}
	}
	
	// Moves current towards target by speed*delta; wraps around circleWrap when it is non-zero.
	private float approach(long delta,float current,float target,float speed[],float defaultSpeed,float circleWrap)
	{
		// Example: current 0, target 10, speed 0.2 and delta 16 give a step of 3.2 and a result of
		// 3.2, and a step at least as large as the gap snaps to target. When the gap is already 0,
		// the speed is reset to its default, so speeds set by computeSpeeds last for one glide
		// only.
		float delta2=target-current;
		if(delta2!=0){
			float moveDelta=0;
			moveDelta=speed[0]*delta;
		    
			if(abs(moveDelta)>=abs(delta2)){
				current=target;
			}else if(delta2<0){
				current-=moveDelta;					
			}else{
				current+=moveDelta;						
			}
		
			// Wrapping applies only beyond plus or minus circleWrap, so 361 becomes 1 while values
			// from -360 to 360 are kept.
			if(circleWrap!=0){
				if(current>circleWrap){
					current-=circleWrap;
				}else if(current<-circleWrap){
					current+=circleWrap;
				}
			}

		}else{
			speed[0]=defaultSpeed;
		}
		return current;
	}
	
	public void setZoom(float z)
	{
		// -57.7 is the nearest zoom and -459 the farthest.
		if(z>-57.7f){
			z=-57.7f;
		}else if(z<-459.0f){
			z=-459.0f;
		}
		
		target.z =z;
		current.z=z;
		// panView(0,0) re-applies the pan limit, which depends on the new zoom.
		panView(0,0);		
	}
	
	public void setScreenSize(int w,int h){
		if(debugFlags[0]){Log.d("TriDChess","SceneState.setScreenSize()   Wdith="+w+"  Hieght="+h);}
		screenWidth=w;
		screenHeight=h;
	}
	
	public void handleTouch(TouchController.TouchState ts)
	{
				
		 // A swipe right after a drag puts back the angles saved when that drag started.
		 if(ts.swipe&&rotating)
		 {
			 this.setAngleX(savedAngleX);
			 this.setAngleY(savedAngleY);
			 rotating=false;
		 }else if(ts.pinchChange)
		 {
			 if(ts.pinchStart)
			 {
				 // The zoom at pinch start is saved so scaleDelta acts as the total change since
				 // then: a saved -300 and scaleDelta 30 give -290.
				 savedZoom=this.getZoom();
			 }
			 
			 setZoom(savedZoom+ts.scaleDelta/3.0f);
			 // Screen y grows downwards, so deltaY is negated.
			 panView(ts.deltaX,-ts.deltaY);
			 
		 }else if(ts.pointer2Down)
		 {
			 panView(ts.offsetSumX,-ts.offsetSumY);
		 }else if(ts.dragging){
			 
			 if(ts.dragStarted)
			 {
				 rotating=true;
				 savedAngleX=this.getAngleX();
				 savedAngleY=this.getAngleY();
			 }
			 
			 // Horizontal drag turns yaw and vertical drag turns pitch at 0.35 degrees per unit of
			 // delta.
			 this.addYaw(0.35f*ts.deltaX);
			 this.addPitch(0.35f*ts.deltaY);
			 
		 }else{
			 // Any other touch state ends the rotation, so a later swipe no longer restores the
			 // saved angles.
			 rotating=false;
		 }
          
	}
	
	public void animate(long delta)
	{
			
		current.x=approach(delta,current.x,target.x,xSpeed,0.2f,0);
		current.y=approach(delta,current.y,target.y,ySpeed,0.2f,0);
		current.z=approach(delta,current.z,target.z,zoomSpeed,1.2f,0);
		
		current.angleX=approach(delta,current.angleX,target.angleX,angleXSpeed,0.6f,360.0f);
		current.angleY=approach(delta,current.angleY,target.angleY,angleYSpeed,0.6f,360.0f);

	}
	
	public void panView(float x,float y){
		
	    // scale is 0 at z = -459 and 1 at z = -57.7, so xyMax, which is taken before the clamp,
	    // runs from 6 to 30. The 0.7 floor limits the step size when zoomed out: at z = -459 a pan
	    // is divided by 14 instead of by 0.
	    scale=abs((current.z-(-459.0f))/401.3f);
	    float xyMax=6.0f+24*scale; 
	    
	    if(scale<0.7f){
	    	scale=0.7f;
	    }
	    
	    x/=(20*scale);
	    y/=(20*scale);
	    
	    target.x+=x;
	    target.y+=y;
	    
	    if(target.x>xyMax){target.x=xyMax;}
	    else if(target.x<-xyMax){target.x=-xyMax;}
	    
	    if(target.y>xyMax){target.y=xyMax;}
	    else if(target.y<-xyMax){target.y=-xyMax;}
	    
	    // current follows target directly, so panning is not animated.
	    current.x=target.x;
	    current.y=target.y;
	}
	
	// Maps a screen position to a point in model space and stores it with the view origin.
	public void updateCursor(float xScreen,float yScreen){
		
		// Builds the same transform as applyModelGL, then inverts it to map eye coordinates back
		// into model space.
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.translateM(viewMatrix, 0, current.x, current.y, current.z);
		Matrix.rotateM(viewMatrix, 0,current.angleX,0,1,0);
		// 57.2957795 is degrees per radian; pitch turns about the horizontal axis (cos a, 0, sin
		// a) given by the current yaw a.
		Matrix.rotateM(viewMatrix, 0,current.angleY, (float)Math.cos(current.angleX/57.2957795), 0, (float)Math.sin(current.angleX/57.2957795));
		
		Matrix.invertM(viewMatrix, 0, viewMatrix, 0);				
		
		// viewX runs from frustumLeft to frustumRight across the screen width. viewY runs from frustumTop
		// at the top to frustumBottom at the bottom.
		viewX=frustumLeft+( (xScreen / screenWidth) *(frustumRight-frustumLeft)   );
		viewY=frustumTop-((yScreen / screenHeight)*(frustumTop-frustumBottom));
		
		// The cursor lies on the near-plane rectangle at z = -depth in eye space, with w = 1 from
		// Point3.set.
		cursorPoint.set(viewX,viewY,-depth);
		Matrix.multiplyMV(cursorPoint.coords, 0, viewMatrix, 0, cursorPoint.coords, 0);
		
		// The eye origin in model space; the line from it through cursorPoint is the pick ray.
		focusPoint.set(0,0,0);
		Matrix.multiplyMV(focusPoint.coords, 0, viewMatrix, 0, focusPoint.coords, 0);
		
	}
	
	public float getZoom(){
		return current.z;
	}
	

	public float getAngleX(){
		return current.angleX;
	}
	
	public float getAngleY(){
		return current.angleY;
	}
	
	public void applyModelGL(GL10 gl){
		gl.glTranslatef(current.x,current.y,current.z);

		gl.glRotatef(current.angleX,0,1,0);
		gl.glRotatef(current.angleY, (float)Math.cos(current.angleX/57.2957795), 0, (float)Math.sin(current.angleX/57.2957795));


	}
	
	public void applyCameraGL(GL10 gl){
		// Uses cameraView's pan with a fixed depth of -570, but the current angles.
		float moveCamZ=-570;
		gl.glTranslatef(cameraView.x,cameraView.y,moveCamZ);

		gl.glRotatef(current.angleX,0,1,0);
		gl.glRotatef(current.angleY, (float)Math.cos(current.angleX/57.2957795), 0, (float)Math.sin(current.angleX/57.2957795));
		
	}
	
	public void debugDraw(GL10 gl){
		// loggerReady makes the overlay initialize only once, on the first draw that has a GL
		// context.
		if(debugFlags[0] && !loggerReady){
			loggerReady=true;
			logger.initialize(gl,this);
			logger.addChars(new char[]{'D','e','b','u','g'},5);

		}
		
	}
	
	public void intersectPoints(MatrixHelper.Point3 points[],float yHeights[]){
		
		int i;		
		// updateCursor must run first; points needs at least yHeights.length entries, and entry i
		// gets the ray's point at height yHeights[i].
		pickLine.setEndpoints(cursorPoint, focusPoint);
		
		for(i=0;i<yHeights.length;i++){
			pickLine.pointAtY(points[i],yHeights[i]);
		}
		
	}
	
	
	public void restoreState(){
		// Writing both poses makes the restore instant, with no animation.
		current.copyFrom(snapshot);
		target.copyFrom(snapshot);
	}
	
	public void saveState(){
		snapshot.copyFrom(current);
	}
	
	public void resetView(){
		// An instant jump; computeSpeeds followed by animate glides to the same pose instead.
		current.copyFrom(cameraView);
		target.copyFrom(cameraView);
	}
	
	public void setAngleX(float angle){
		current.angleX=angle;
		target.angleX=angle;
	}
	
	public void setAngleY(float angle){
		current.angleY=angle;
		target.angleY=angle;
	}
	
	public void addPitch(float p){
	    target.angleY+=p;
	    // Pitch is clamped between -45 and 90 degrees and does not wrap.
	    if(target.angleY>90){
	    	target.angleY=90;
	    }else if(target.angleY<-45){
	    	target.angleY=-45;
	    }
	    
	    current.angleY=target.angleY;
	}
	
    public void addYaw(float y){
    	 
        target.angleX+=y;	       	       
        // Yaw wraps only outside plus or minus 360: 350 plus 20 gives 370, which becomes 10.
        if( target.angleX>360.0f){
        	target.angleX-=360.0f;
        }else if( target.angleX<-360.0f){
        	target.angleX+=360.0f;
        }
        current.angleX=target.angleX;
    }
	
    // Sets the speeds so every axis reaches the camera view at the same time (at most 600 ms).
    public void computeSpeeds(){
    	// The time each axis needs at its default speed is its distance divided by that speed, and
    	// tmin ends as the largest of these. Example: a z gap of 120 needs 100 and a yaw gap of 90
    	// needs 150, so tmin is 150 and zoomSpeed becomes 0.8. When nothing has to move, tmin is 0
    	// and each speed is NaN, but approach resets every speed to its default because no axis
    	// has a gap.
    	float  tmin=0.0f;
    	float  tmax;

    	target.copyFrom(cameraView);
    	
    	tmax=abs(target.z-current.z)/1.2f;	
    	tmin=tmax;
    	
    	tmax=abs(target.y-current.y)/0.2f;
       	if(tmax>tmin)  	  
    		tmin=tmax;
    	
    	tmax=abs(target.x-current.x)/0.2f;
       	if(tmax>tmin)
    		tmin=tmax;
       	
       	tmax=abs(target.angleX-current.angleX)/0.6f;
       	if(tmax>tmin)
       		tmin=tmax;
       	
       	tmax=abs(target.angleY-current.angleY)/0.6f;
       	if(tmax>tmin)
       		tmin=tmax;
       	
    	if(tmin>600.0f)
    		tmin=600.0f;  		
    	
    	zoomSpeed [0]=abs(target.z-current.z)/tmin;
    	ySpeed    [0]=abs(target.y-current.y)/tmin;
    	xSpeed    [0]=abs(target.x-current.x)/tmin;
    	angleXSpeed[0]=abs(target.angleX-current.angleX)/tmin;
        angleYSpeed[0]=abs(target.angleY-current.angleY)/tmin;
    }

}
