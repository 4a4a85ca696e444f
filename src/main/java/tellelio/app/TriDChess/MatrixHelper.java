/*
 * Keeps one 4x4 float matrix whose backing array is also exposed as a FloatBuffer for GL calls,
 * along with small 3D point and line types. Point3 holds homogeneous coordinates with w = 1, so
 * android.opengl.Matrix.multiplyMV can transform it. Line3 copies its two endpoints and caches
 * length and unit direction, which pointAtY uses to intersect the line with a horizontal plane.
 */
package tellelio.app.TriDChess;

import android.opengl.Matrix;

import java.nio.FloatBuffer;

public class MatrixHelper {
	private float       scratch[];
    private FloatBuffer buffer;
    private float[]     matrix;
    
	public MatrixHelper(){
		scratch = new float[16];
		buffer  = FloatBuffer.allocate(16);
		// matrix is the buffer's backing array, so changes made by setIdentityM and rotateM are
		// visible through getBuffer without copying.
		matrix  = buffer.array();
		Matrix.setIdentityM(matrix, 0);
	}
	
	public void reset(){
		Matrix.setIdentityM(matrix, 0);
	}	
	
	public void rotate(float angle,float x,float y,float z){
		// Matrix.rotateM takes the angle in degrees and post-multiplies, so successive calls
		// rotate in the already-rotated frame.
		Matrix.rotateM(matrix,0,angle,x,y,z);
	}
	
	public FloatBuffer getBuffer(){
		return buffer;
	}
	
	@Override
	public String toString(){
		String s="";
		for(int c=0;c<matrix.length;c++){				
			s=s+matrix[c]+", ";
		}
		return s;
	}
	
	public static class Point3 {
		/**
		 * w = 1 so that a 4x4 transform applies its translation part to the point.
		 */
		public float coords[]={0.0f,0.0f,0.0f,1.0f};
		
		/**
		 * Euclidean distance over x, y and z only; w is ignored.
		 */
		public float distanceTo(Point3 point){
			return (float)Math.sqrt((coords[0]-point.coords[0])*(coords[0]-point.coords[0])+
					                (coords[1]-point.coords[1])*(coords[1]-point.coords[1])+
					                (coords[2]-point.coords[2])*(coords[2]-point.coords[2]));			
		}
		
		public Point3 set(float x,float y,float z){
			coords[0]=x;
			coords[1]=y;
			coords[2]=z;
			coords[3]=1.0f;
			return this;
		}
		
		@Override
		public String toString(){
			return "Point  "+coords[0]+", "+coords[1]+", "+coords[2];
		}
	}
	
	public static class Line3 {
		public float coords[];
		public float dirX;
		public float dirY;
		public float dirZ;
		public float length;		
		public Point3 start;
		public Point3 end;
		
		public Line3(){
			coords=new float[6];
			start =new Point3();
			end   =new Point3();
		}
		
		private void updateDirection(){
			coords[0]=start.coords[0];
			coords[1]=start.coords[1];
			coords[2]=start.coords[2];
			coords[3]=end.coords[0];
			coords[4]=end.coords[1];
			coords[5]=end.coords[2];

			length    = start.distanceTo(end);
			// The direction points from end towards start. If the endpoints coincide, length is 0
			// and the direction components come out NaN.
			dirX      =(start.coords[0]-end.coords[0])/length;
			dirY      =(start.coords[1]-end.coords[1])/length;
			dirZ      =(start.coords[2]-end.coords[2])/length;	
		}
		
		// Point on the line at the given height.
		public void pointAtY(MatrixHelper.Point3 output,float yTarget){
			// Solves end.y + t*dirY = yTarget. Example: start (2,4,0), end (0,0,0) gives dirX
			// 0.447, dirY 0.894, and yTarget 2 gives t 2.236 and x 1.0. A horizontal line (dirY 0)
			// gives an infinite t, and output's w is left as it is.
			float t=(yTarget - end.coords[1]) / dirY;
			output.coords[0]=end.coords[0] + t * dirX;
			output.coords[1]=yTarget;
			output.coords[2]=end.coords[2] + t * dirZ;
		}
		
		public void setEndpoints(Point3 a,Point3 b){
			start.set(a.coords[0],a.coords[1],a.coords[2]);
			end.set(b.coords[0],b.coords[1],b.coords[2]);
			updateDirection();		
		}
		
	}
}
