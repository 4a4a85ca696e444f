/*
 * Pairs a MeshBuffer with the color, lights and material it is drawn with, and defines the
 * Appearance, Light and Material value types used for that. Each Light keeps its OpenGL parameters
 * as arrays wrapped by FloatBuffers, so values changed through setParamValue reach OpenGL on the
 * next apply. A fixed light first rotates its position by the negated camera Y rotation. The
 * model's setters return this for chaining. draw hands everything to MeshBuffer.draw, with alpha
 * scaled by a global factor, and release gives the mesh back and clears the state.
 */
package tellelio.app.TriDChess;

import android.graphics.Color;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class MeshModel {

	/**
	 * Plain holder for a color and three lighting factors per side, one set prefixed white and one
	 * black; it only stores the values it is given.
	 */
	public static class Appearance {
		public int whiteColor;
		public float whiteDiffuse;
		public float whiteSpecular;
		public float whiteAmbient;
		public int blackColor;
		public float blackDiffuse;
		public float blackSpecular;
		public float blackAmbient;

		Appearance(int whiteColor, float whiteDiffuse, float whiteSpecular, float whiteAmbient,
		    int blackColor, float blackDiffuse, float blackSpecular, float blackAmbient)
		{
			this.whiteColor = whiteColor;
			this.whiteDiffuse = whiteDiffuse;
			this.whiteSpecular = whiteSpecular;
			this.whiteAmbient = whiteAmbient;
			this.blackColor = blackColor;
			this.blackDiffuse = blackDiffuse;
			this.blackSpecular = blackSpecular;
			this.blackAmbient = blackAmbient;
		}
	}

	/**
	 * Keeps one OpenGL light's settings as float arrays and as FloatBuffers that wrap those same
	 * arrays, so a value written into params is what the next apply sends, without building new
	 * buffers.
	 */
	public static class Light {
		public int lightId;
		/**
		 * Indexed 0 ambient, 1 diffuse, 2 specular, 3 position, 4 spot direction, 5 spot cutoff;
		 * each array is this light's own clone, filled by initialize.
		 */
		public float[][] params = new float[6][];
		/**
		 * Slots 0 to 5 wrap the matching params arrays and slot 10 holds the spot exponent; apply
		 * reads only those slots.
		 */
		private FloatBuffer[] buffers = new FloatBuffer[11];
		private float[] matrix = new float[16];
		/**
		 * Receives the camera-compensated position of a fixed light and is reused on every apply,
		 * so no array is allocated per frame.
		 */
		private float[] rotatedPosition = new float[4];
		private FloatBuffer rotatedPositionBuffer;
		/**
		 * When true, apply rotates the position by the negated camera Y rotation before sending
		 * it.
		 */
		private boolean fixed;

		/**
		 * Bundles the constructor arguments; any null array makes initialize use its default.
		 */
		static class LightParams {
			float[] ambient;
			float[] diffuse;
			float[] specular;
			float[] position;
			float[] spotDirection;
			float[] spotCutoff;
			boolean fixed;

			LightParams(
					float[] lightAmbient,
					float[] lightDiffuse,
					float[] lightSpecular,
					float[] lightPosition,
					float[] lightDirection,
					float[] lightCutoff,
					boolean fixedLight) {
				this.ambient = lightAmbient;
				this.diffuse = lightDiffuse;
				this.specular = lightSpecular;
				this.position = lightPosition;
				this.spotDirection = lightDirection;
				this.spotCutoff = lightCutoff;
				this.fixed = fixedLight;
			}
		}

		Light(int id, float[] lightAmbient, float[] lightDiffuse,
				float[] lightSpecular, float[] lightPosition,
				float[] lightDirection, float[] lightCutoff,
				boolean fixedLight) {
			// Wrapped once here so that each later multiplyMV into rotatedPosition is seen through
			// this buffer; initialize never replaces either of them.
			this.rotatedPositionBuffer = FloatBuffer.wrap(this.rotatedPosition);
			this.initialize(id, lightAmbient, lightDiffuse,
					lightSpecular, lightPosition, lightDirection,
					lightCutoff, fixedLight);
		}

		Light(int id, LightParams params) {
			this.rotatedPositionBuffer = FloatBuffer.wrap(this.rotatedPosition);
			this.initialize(id, params.ambient, params.diffuse,
					params.specular, params.position,
					params.spotDirection, params.spotCutoff,
					params.fixed);
		}

		/**
		 * Each non-null array is cloned, so later changes to the caller's arrays do not reach this
		 * light. Null entries get the usual OpenGL light defaults: black ambient, white diffuse
		 * and specular, a directional position along +Z (w is 0), direction -Z and cutoff 180,
		 * which means no spotlight cone. Calling it again, as copyFrom does, replaces every array
		 * and buffer.
		 */
		private void initialize(int id, float[] lightAmbient,
				float[] lightDiffuse,
				float[] lightSpecular, float[] lightPosition,
				float[] lightDirection, float[] lightCutoff,
				boolean lightFixed) {
			this.lightId = id;

			if (lightAmbient == null) {
				this.params[0] =
						new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
				this.buffers[0] =
						FloatBuffer.wrap(this.params[0]);
			} else {
				this.params[0] =
						lightAmbient.clone();
				this.buffers[0] =
						FloatBuffer.wrap(this.params[0]);
			}

			if (lightDiffuse == null) {
				this.params[1] =
						new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
				this.buffers[1] =
						FloatBuffer.wrap(this.params[1]);
			} else {
				this.params[1] =
						lightDiffuse.clone();
				this.buffers[1] =
						FloatBuffer.wrap(this.params[1]);
			}

			if (lightSpecular == null) {
				this.params[2] =
						new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
				this.buffers[2] =
						FloatBuffer.wrap(this.params[2]);
			} else {
				this.params[2] =
						lightSpecular.clone();
				this.buffers[2] =
						FloatBuffer.wrap(this.params[2]);
			}

			if (lightPosition == null) {
				this.params[3] =
						new float[] { 0.0f, 0.0f, 1.0f, 0.0f };
				this.buffers[3] =
						FloatBuffer.wrap(this.params[3]);
			} else {
				this.params[3] =
						lightPosition.clone();
				this.buffers[3] =
						FloatBuffer.wrap(this.params[3]);
			}

			if (lightDirection == null) {
				this.params[4] =
						new float[] { 0.0f, 0.0f, -1.0f };
				this.buffers[4] =
						FloatBuffer.wrap(this.params[4]);
			} else {
				this.params[4] =
						lightDirection.clone();
				this.buffers[4] =
						FloatBuffer.wrap(this.params[4]);
			}

			if (lightCutoff == null) {
				this.params[5] =
						new float[] { 180.0f };
				this.buffers[5] =
						FloatBuffer.wrap(this.params[5]);
			} else {
				this.params[5] =
						lightCutoff.clone();
				this.buffers[5] =
						FloatBuffer.wrap(this.params[5]);
			}

			// The spot exponent is 10 for every light and is not part of params, so copies rebuild
			// it instead of taking it from the source.
			this.buffers[10] =
					FloatBuffer.wrap(
							new float[] { 10.0f });

			this.fixed = lightFixed;
		}

		/**
		 * Reads only the first (red) channel of ambient, diffuse or specular for component 0, 1 or
		 * 2; any other component returns 0.
		 */
		public float getParam(int component) {
			float value = 0.0f;

			switch (component) {
				case 0:
					value = this.params[0][0];
					break;

				case 1:
					value = this.params[1][0];
					break;

				case 2:
					value = this.params[2][0];
					break;
			}

			return value;
		}

		/**
		 * Writes one value into the red, green and blue channels and leaves alpha as it was, e.g.
		 * 0.3 on diffuse (1,1,1,1) gives (0.3,0.3,0.3,1). Because the buffers wrap these arrays,
		 * the next apply uploads it. Other components are ignored.
		 */
		public void setParamValue(int component, float value) {
			switch (component) {
				case 0:
					this.params[0][0] = value;
					this.params[0][1] = value;
					this.params[0][2] = value;
					break;

				case 1:
					this.params[1][0] = value;
					this.params[1][1] = value;
					this.params[1][2] = value;
					break;

				case 2:
					this.params[2][0] = value;
					this.params[2][1] = value;
					this.params[2][2] = value;
					break;
			}
		}

		/**
		 * Clones every array of the source, so afterwards the two lights share no arrays and can
		 * be changed separately.
		 */
		public void copyFrom(Light source) {
			this.initialize(source.lightId, source.params[0],
							source.params[1], source.params[2],
							source.params[3], source.params[4],
							source.params[5], source.fixed);
		}

		/**
		 * Goes through the array constructor, which clones, giving a light that shares no arrays
		 * with this one.
		 */
		public Light copy() {
			return new Light(this.lightId, this.params[0],
					this.params[1], this.params[2], this.params[3],
					this.params[4], this.params[5], this.fixed);
		}

		/**
		 * Enables the light and uploads each parameter from its buffer, with position last;
		 * cameraRotationY is in degrees and only fixed lights use it.
		 */
		public void apply(GL10 gl, float cameraRotationY) {
			gl.glEnable(this.lightId);
			gl.glLightfv(this.lightId,
					GL10.GL_AMBIENT,
					this.buffers[0]);

			gl.glLightfv(this.lightId,
					GL10.GL_DIFFUSE,
					this.buffers[1]);

			gl.glLightfv(this.lightId,
					GL10.GL_SPECULAR,
					this.buffers[2]);

			gl.glLightfv(this.lightId,
					GL10.GL_SPOT_DIRECTION,
					this.buffers[4]);

			gl.glLightfv(this.lightId,
					GL10.GL_SPOT_CUTOFF,
					this.buffers[5]);

			gl.glLightfv(this.lightId,
					GL10.GL_SPOT_EXPONENT,
					this.buffers[10]);

			if (this.fixed) {
				/**
				 * Rotate the light position around the Y axis
				 * against the camera rotation.
				 */
				Matrix.setIdentityM(this.matrix, 0);

				Matrix.rotateM(this.matrix,
						0, -cameraRotationY, 0.0f, 1.0f, 0.0f);

				// The rotated result goes into rotatedPosition, which rotatedPositionBuffer wraps, and
				// params[3] stays unchanged. Position must hold four floats here. Example: (0, 0,
				// 1, 0) at a camera rotation of 90 becomes (-1, 0, 0, 0).
				Matrix.multiplyMV(this.rotatedPosition, 0,
						this.matrix, 0, this.buffers[3].array(),
						0);

				gl.glLightfv(this.lightId,
						GL10.GL_POSITION,
					this.rotatedPositionBuffer);
			} else {
				gl.glLightfv(this.lightId,
						GL10.GL_POSITION,
						this.buffers[3]);
			}
		}

		/**
		 * Returns the same deep copy as copy() instead of a field-by-field Object.clone.
		 */
		@Override
		public Object clone() {
			return this.copy();
		}
	}

	/**
	 * Holds five material values and sends them to OpenGL for both faces.
	 */
	public static class Material {
		private float[][] colors;
		private int index = 0;

		static class MaterialParams {
			float[] ambient;
			float[] diffuse;
			float[] specular;
			float[] emission;
			float[] shininess;

			MaterialParams(
					float[] materialAmbient,
					float[] materialDiffuse,
					float[] materialSpecular,
					float[] materialEmission,
					float[] materialShininess) {
				this.ambient = materialAmbient;
				this.diffuse = materialDiffuse;
				this.specular = materialSpecular;
				this.emission = materialEmission;
				this.shininess = materialShininess;
			}
		}

		/**
		 * Clones each given array and uses the usual OpenGL material defaults for nulls: ambient
		 * 0.2, diffuse 0.8, no specular or emission, and shininess 0. apply relies on the slot
		 * order 0 ambient, 1 diffuse, 2 specular, 3 emission, 4 shininess.
		 */
		private void setColors(
				float[] materialAmbient,
				float[] materialDiffuse,
				float[] materialSpecular,
				float[] materialEmission,
				float[] materialShininess) {
			this.colors = new float[5][];

			if (materialAmbient == null) {
				this.colors[0] =
						new float[] { 0.2f, 0.2f, 0.2f, 1.0f };
			} else {
				this.colors[0] =
						materialAmbient.clone();
			}

			if (materialDiffuse == null) {
				this.colors[1] =
						new float[] { 0.8f, 0.8f, 0.8f, 1.0f };
			} else {
				this.colors[1] =
						materialDiffuse.clone();
			}

			if (materialSpecular == null) {
				this.colors[2] =
						new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
			} else {
				this.colors[2] =
						materialSpecular.clone();
			}

			if (materialEmission == null) {
				this.colors[3] =
						new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
			} else {
				this.colors[3] =
						materialEmission.clone();
			}

			if (materialShininess == null) {
				this.colors[4] =
						new float[] { 0.0f };
			} else {
				this.colors[4] =
						materialShininess.clone();
			}
		}

		Material(MaterialParams params) {
			this.setColors(params.ambient, params.diffuse,
					       params.specular, params.emission, params.shininess);
		}

		/**
		 * The same values go to front and back faces through the array-with-offset overload, so no
		 * buffers are needed.
		 */
		public void apply(GL10 gl) {
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK,
			                GL10.GL_AMBIENT, this.colors[0], 0);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK,
			                GL10.GL_DIFFUSE, this.colors[1], 0);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK,
			                GL10.GL_SPECULAR, this.colors[2], 0);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK,
			                GL10.GL_EMISSION, this.colors[3], 0);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK,
			                GL10.GL_SHININESS, this.colors[4], 0);
		}
	}

	private MeshBuffer mesh;
	/**
	 * Lights handed to the mesh on every draw, in insertion order.
	 */
	private Vector<Light> lights = new Vector<Light>();
	private Material material;
	/**
	 * Channels are in 0 to 1 and stay 0 until setColor or setRgba runs.
	 */
	private float red;
	private float green;
	private float blue;
	private float alpha;

	public MeshModel(MeshBuffer mesh)
	{
		this.mesh = mesh;
	}

	public float getHeight()
	{
		return this.mesh.getHeight();
	}

	/**
	 * Scales each 0 to 255 channel down to 0 to 1 and forces alpha to 1; e.g. red 128 gives about
	 * 0.502.
	 */
	public MeshModel setColor(int color)
	{
		this.red = Color.red(color) / 255.0f;
		this.green = Color.green(color) / 255.0f;
		this.blue = Color.blue(color) / 255.0f;
		this.alpha = 1.0f;
		return this;
	}

	/**
	 * Reads four values in r, g, b, a order, so the array needs at least four entries; the values
	 * are not clamped.
	 */
	public MeshModel setRgba(float[] rgba)
	{
		this.red = rgba[0];
		this.green = rgba[1];
		this.blue = rgba[2];
		this.alpha = rgba[3];
		return this;
	}

	/**
	 * Fills the caller's array, which must hold at least four entries.
	 */
	public void getRgba(float[] rgba)
	{
		rgba[0] = this.red;
		rgba[1] = this.green;
		rgba[2] = this.blue;
		rgba[3] = this.alpha;
	}

	/**
	 * Appends without checking for a light with the same id; getLight then finds only the first
	 * one.
	 */
	public MeshModel addLight(Light light)
	{
		this.lights.add(light);
		return this;
	}

	public MeshModel setMaterial(Material modelMaterial)
	{
		this.material = modelMaterial;
		return this;
	}

	/**
	 * Returns the first light with this GL light id, or null when none matches.
	 */
	public Light getLight(int lightId)
	{
		for (int i = 0; i < this.lights.size(); i++) {
			if (this.lights.get(i).lightId == lightId) {
				return this.lights.get(i);
			}
		}

		return null;
	}

	/**
	 * Passes the model's alpha times globalAlpha, e.g. 0.8 and 0.5 give 0.4, together with the
	 * lights, material and camera rotation, to the mesh, which does the drawing.
	 */
	public void draw(GL10 gl, MatrixHelper matrixHelper,
	    float cameraRotationY, float globalAlpha)
	{
        this.mesh.draw(gl,
                this.red, this.green, this.blue,
                this.alpha * globalAlpha, this.lights,
                this.material, matrixHelper, cameraRotationY);
	}

	public void release()
	{
		// After release the model must not be drawn, because mesh and lights are null.
		this.lights = null;
		this.material = null;

		// The null check lets release run a second time without failing.
		if (this.mesh != null) {
			this.mesh.release();
			this.mesh = null;
		}
	}
}
