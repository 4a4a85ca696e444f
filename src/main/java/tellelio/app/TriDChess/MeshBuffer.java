/*
 * Loads a triangle mesh from three raw resources into direct buffers, lets callers rescale and
 * reposition it, then moves it into OpenGL ES 1.1 buffer objects for drawing. The constructor
 * reads vertices, indices and normals and records the minimum and maximum of each axis. scale,
 * center and the align methods edit the vertex buffer in place and return this for chaining. They
 * must run before upload, which hands the data to the GPU and drops the client-side buffers; after
 * that, draw only binds the stored buffer ids. Vertices are packed as x, y, z triples, so index i
 * belongs to axis i%3.
 */
package tellelio.app.TriDChess;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class MeshBuffer
{
	FloatBuffer vertices;
	FloatBuffer normals;
	ShortBuffer indices = null;
    /**
     * Bounds are held in one-element arrays so that updateBounds can write them through its
     * parameters.
     */
    private float[] minX = {0};
	private float[] maxX = {0};
	private float[] minY = {0};
	private float[] maxY = {0};
    private float[] minZ = {0};
	private float[] maxZ = {0};
    private int indexCount;
    private int[] vertexBufferId = {0};
    private int[] normalBufferId = {0};
    private int[] indexBufferId = {0};
    private boolean useArrays = false;
	
    //Helper
	private void updateBounds(float value, float[] min, float[] max, boolean firstRun)
	{
		// firstRun seeds both bounds with an axis's first value, so earlier contents, such as the
		// zeros set in scale, never survive as a bound.
		if(firstRun)
		{
			min[0] = value;
			max[0] = value;
		}
		if(value < min[0])
		{
			min[0] = value;
		}
		if(value > max[0])
		{
			max[0] = value;
		}
	}
	
    //Get size
	public float getHeight()
	{
		return maxY[0] - minY[0];
	}
	
    //Resizing
	public MeshBuffer scaleToWidth(float fitWidth)
	{
		// One factor for all axes keeps the proportions: an X span of 2.0 fitted to 1.0 gives 0.5,
		// which halves height and depth too.
		float scaleFactor = fitWidth/(maxX[0]-minX[0]);
		this.scale(scaleFactor, scaleFactor, scaleFactor);
		return this;
	}
	public MeshBuffer scale(float multX, float multY, float multZ)
	{
		minX[0] = 0f;
		maxX[0] = 0f;
		minY[0] = 0f;
		maxY[0] = 0f;
		minZ[0] = 0f;
		maxZ[0] = 0f;
		// Index i%3==0 is X, (i+2)%3==0 is Y and the rest is Z; the bounds are rebuilt from the
		// scaled values.
		for(int i=0; i<vertices.capacity(); i++)
		{
			if(i%3 == 0)
			{
				vertices.put(i, vertices.get(i)*multX);
				updateBounds(vertices.get(i), minX, maxX, i==0);
			}
			else if((i+2)%3 == 0)
			{
				vertices.put(i, vertices.get(i)*multY);
				updateBounds(vertices.get(i), minY, maxY, i==1);
			}
			else
			{
				vertices.put(i, vertices.get(i)*multZ);
				updateBounds(vertices.get(i), minZ, maxZ, i==2);
			}
		}
		return this;
	}
	
    //Buffer Upload
    public void upload(GL10 gl)
    {
    	GL11 gl11 = (GL11)gl;
    	int size;
    	//Vertex buffer
    	gl11.glGenBuffers(1, vertexBufferId, 0);
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId[0]);
        // glBufferData takes sizes in bytes: 4 per float here, and 2 per short for the indices.
        size = vertices.capacity()*4;
        gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size, vertices.position(0), GL11.GL_STATIC_DRAW);
        //Normal buffer
        gl11.glGenBuffers(1, normalBufferId, 0);
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId[0]);
        size = normals.capacity()*4;
        gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size, normals, GL11.GL_STATIC_DRAW);
        //Index buffer
        if(useArrays)
        {
        	// Without indices, every three normal floats stand for one vertex, so this count is
        	// the number of vertices drawn.
        	indexCount = normals.capacity()/3;
        }
        else
        {
        	gl11.glGenBuffers(1, indexBufferId, 0);
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId[0]);
            size = indices.capacity()*2;
            gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, size, indices, GL11.GL_STATIC_DRAW);
            indexCount = indices.capacity();
        }
        // The client copies are dropped once uploaded; the transform methods need vertices, so
        // they must not be called after this point.
        normals = null;
        vertices = null;
        indices = null;
        // Unbinding keeps later client-array drawing independent of these buffers, because while a
        // buffer is bound, pointers are read as offsets into it.
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
	
    //Draw buffer
	public void draw(GL10 gl, float red, float green, float blue, float alpha, Vector<MeshModel.Light> lights, MeshModel.Material material, MatrixHelper matrixTransform, float cameraRotationY)
	{
		GL11 gl11 = (GL11) gl;
		//Setup all lights
		for(int l=0; l<lights.size(); l++)
		{
			// Lights are enabled for this mesh only, and are switched off again by their lightId
			// after drawing.
			lights.get(l).apply(gl11, cameraRotationY);
		}
		material.apply(gl11);
		if(matrixTransform != null)
		{
			// Multiplied into the current matrix, so the transform stacks on whatever the caller
			// has already set.
			gl.glMultMatrixf(matrixTransform.getBuffer());
		}
		gl11.glColor4f(red, green, blue, alpha);
		gl11.glFrontFace(GL11.GL_CCW);
		gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl11.glEnableClientState(GL11.GL_NORMAL_ARRAY);
		gl11.glDisableClientState(GL11.GL_COLOR_ARRAY);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId[0]);
		// With a buffer bound, the last argument is a byte offset into that buffer rather than a
		// client pointer.
		gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId[0]);
		gl11.glNormalPointer(GL11.GL_FLOAT, 0, 0);
		if(useArrays)
		{
			gl11.glDrawArrays(GL11.GL_TRIANGLES, 0, indexCount);
		}
		else
		{
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId[0]);
			// Indices are read as signed shorts but drawn as GL_UNSIGNED_SHORT, so the stored
			// values address vertex numbers up to 65535.
			gl11.glDrawElements(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_SHORT, 0);
		}
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        gl11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl11.glDisableClientState(GL11.GL_NORMAL_ARRAY);
		//Remove all lights
		for(int l=0; l<lights.size(); l++)
		{
			gl.glDisable(lights.get(l).lightId);
		}
	}
	
    //Center
	public MeshBuffer center()
	{
		// This is the midpoint of the X and Z bounds: minX -1 and maxX 3 give 1, which moves X to
		// -2..2. Y is left untouched.
		float avgX = (maxX[0] + minX[0])/2.0f;
		float avgZ = (maxZ[0] + minZ[0])/2.0f;
		for(int i=0; i<vertices.capacity(); i+=3)
		{
			vertices.put(i, vertices.get(i) - avgX);
			vertices.put(i+2, vertices.get(i+2) - avgZ);
		}
		return this;
	}
	
    //Rest
	public MeshBuffer scaleToHeight(float fitHeight)
	{
		this.scale(1, fitHeight/(maxY[0]-minY[0]), 1);
		return this;
	}
	public MeshBuffer alignYToTop()
	{
		// Shifts Y so the highest vertex lies at 0, just as alignYToBottom puts the lowest vertex
		// there. For Y bounds of -0.3 to 1.2, bottom alignment gives 0 to 1.5.
		float offsetY = maxY[0];
		for(int i=1; i<vertices.capacity(); i+=3)
		{
			vertices.put(i, vertices.get(i) - offsetY);
		}
		return this;
	}
	public MeshBuffer alignYToBottom()
	{
		float offsetY = minY[0];
		for(int i=1; i<vertices.capacity(); i+=3)
		{
			vertices.put(i, vertices.get(i) - offsetY);
		}
		return this;
	}
	public float getDepth()
	{
    	return maxZ[0] - minZ[0];
    }
	public float getExtentY()
	{
    	return maxY[0] - minY[0];
    }
    
    MeshBuffer(int vertexFileResourceId, int normalFileResourceId, int indexFileResourceId, Context contextRef)
    {
    	// Each file starts with a big-endian int count followed by that many big-endian values, as
    	// DataInputStream reads them. The values are copied into direct native-order buffers that
    	// OpenGL can read.
    	DataInputStream dIS = new DataInputStream(contextRef.getResources().openRawResource(vertexFileResourceId));
		try
    	{
			int count = dIS.readInt();
            ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(count*4);
            vertexByteBuffer.order(ByteOrder.nativeOrder());
            vertices = vertexByteBuffer.asFloatBuffer();
            for(int i=0; i<count; i++)
            {
            	float readValue = dIS.readFloat();
		        vertices.put(i, readValue);
		        // Bounds are tracked while reading, so the getters and transforms work before any
		        // call to scale.
		        if(i%3 == 0) updateBounds(readValue, minX, maxX, (i==0));
		        if((i+2)%3 == 0) updateBounds(readValue, minY, maxY, (i==1));
		        if((i+1)%3 == 0) updateBounds(readValue, minZ, maxZ, (i==2));
            }
            vertices.position(0);
            dIS.close();
    	} 
		catch(IOException e)
		{
			e.printStackTrace();
		}
		DataInputStream dIS2 = new DataInputStream(contextRef.getResources().openRawResource(indexFileResourceId));
		try
    	{
			int count = dIS2.readInt();
            ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(count*2);
            indexByteBuffer.order(ByteOrder.nativeOrder());
            indices = indexByteBuffer.asShortBuffer();
            for(int i=0; i<count; i++)
            {
            	indices.put(i, dIS2.readShort());
            }
            indices.position(0);
            dIS2.close();
    	} 
		catch(IOException e)
		{
			e.printStackTrace();
		}
		DataInputStream dIS3 = new DataInputStream(contextRef.getResources().openRawResource(normalFileResourceId));
		try
    	{
			int count = dIS3.readInt();
            ByteBuffer normalByteBuffer = ByteBuffer.allocateDirect(count*4);
            normalByteBuffer.order(ByteOrder.nativeOrder());
            normals = normalByteBuffer.asFloatBuffer();
            for(int i=0; i<count; i++)
            {
            	normals.put(i, dIS3.readFloat());
            }
            normals.position(0);
            dIS3.close();
    	} 
		catch(IOException e)
		{
			e.printStackTrace();
		}
    }
	public void release()
	{
		//Delete data
		vertices = null;
		normals = null;
		indices = null;
	}
}
