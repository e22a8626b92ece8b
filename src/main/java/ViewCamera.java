/*
 * Keeps a look-at camera for M3G rendering and for projecting points to the screen by hand.
 * translate and lookAt only record position and target and set dirty; render or projectVertices
 * rebuild the basis, inverted view, view-projection and frustum planes. The position sits in the
 * translation column of the row-major viewMatrix, at indices 3, 7 and 11. projection,
 * viewProjection and frustumPlanes are static, so all instances share them and each constructor
 * replaces them.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class ViewCamera {

	private static final float[] right = new float[3];
	private static final float[] trueUp = new float[3];
	public static final float[] frustumPlanes = new float[24];
	
	private static final float[] homogeneous = new float[4];
	private static final float[] tempMatrix = new float[16];

	private static Transform projection;
	private static Transform viewProjection;

	static {
		float[] defaults = { 1, 0, 0, 1, 0 };
	}

	private boolean dirty;
	private float fov;
	private float zNear;
	private float zFar;

	private final float[] up = new float[3];
	private final float[] forward = new float[3];
	private Camera camera = new Camera();
	private Transform viewTransform = new Transform();
	private float[] viewMatrix = new float[16];
	private float[] lookDirection = new float[3];

	public ViewCamera(){
		projection = new Transform();
		viewProjection = new Transform();

		lookDirection[0] = 0;
		lookDirection[1] = 0;
		lookDirection[2] = -1;
		up[0] = 0;
		up[1] = 1;
		up[2] = 0;
		
		// A new Transform is the identity, so the camera starts at the origin.
		viewTransform.get(viewMatrix);
		dirty = true;
		
		fov = 30;
		zNear = 50;
		zFar = 1000;
		
		float aspect = (1f * GameLoop.screenWidth) / GameLoop.screenHeight;
		camera.setPerspective(fov, aspect, zNear, zFar);
		camera.getProjection(projection);
	}

	/**
	 * update leaves the inverted view in viewTransform, but setCamera takes the camera's own
	 * placement, so the uninverted matrix is set back first.
	 */
	public final void render(Graphics3D g3d) {
		if (dirty) {
			update();
			viewTransform.set(viewMatrix);
			dirty = false;
		}
		g3d.setCamera(camera, viewTransform);
	}

	/**
	 * Overwrites each x,y,z triple with screen x and y and leaves z; the position is subtracted
	 * before the transposed view matrix and the projection are applied.
	 */
	public final void projectVertices(short[] vertices) {
		if (dirty) update();

		final int len = vertices.length;
		viewTransform.set(viewMatrix);
		viewTransform.transpose();

		for (int i=0; i<len; i+=3) {
			// Projects the 3D point to 2D by hand with the view's perspective.
			homogeneous[0] = vertices[i] - viewMatrix[3];
			homogeneous[1] = vertices[i+1] - viewMatrix[7];
			homogeneous[2] = vertices[i+2] - viewMatrix[11];
			homogeneous[3] = 1;
			
			viewTransform.transform(homogeneous);
			projection.transform(homogeneous);

			homogeneous[0] = homogeneous[0] / homogeneous[3];
			homogeneous[1] = homogeneous[1] / homogeneous[3];

			// Maps normalized -1..1 to pixels with y flipped: x=0 lands at screenWidth/2 and y=1
			// on the top row.
			vertices[i]   = (short)(((1f + homogeneous[0]) * GameLoop.screenWidth) / 2f);
			vertices[i+1] = (short)(((1f - homogeneous[1]) * GameLoop.screenHeight) / 2f);
		}
	}

	public final void translate(float x, float y, float z) {
		// Multiplying by 0 discards the old value, so the position is set absolutely.
		viewMatrix[3] = viewMatrix[3] * 0 + x;
		viewMatrix[7] = viewMatrix[7] * 0 + y;
		viewMatrix[11]= viewMatrix[11] * 0 + z;
		dirty = true;
	}

	/**
	 * The argument is a point to look at; update subtracts the position from it.
	 */
	public final void lookAt(float x, float y, float z) {
		lookDirection[0] = x;
		lookDirection[1] = y;
		lookDirection[2] = z;
		dirty = true;
	}

	private void update() {
		final float[] dir = lookDirection;

		// The normalized direction from the camera's position toward the target.
		forward[0] = dir[0] - viewMatrix[3];
		forward[1] = dir[1] - viewMatrix[7];
		forward[2] = dir[2] - viewMatrix[11];
		normalize(forward);

		// Right axis: the cross product of forward and up.
		cross(forward, up, right);
		normalize(right);
		
		// The cross product gives the orthonormal up axis.
		cross(right, forward, trueUp);
		
		// Writes the rotation basis into the matrix.
		viewMatrix[0] = right[0];    viewMatrix[4] = right[1];    viewMatrix[8] = right[2];
		viewMatrix[1] = trueUp[0];    viewMatrix[5] = trueUp[1];    viewMatrix[9] = trueUp[2];
		// The camera looks down its own -Z axis, so the third column holds the negated forward
		// vector.
		viewMatrix[2] = -forward[0];   viewMatrix[6] = -forward[1];   viewMatrix[10]= -forward[2];

		viewTransform.set(viewMatrix);
		viewTransform.invert();
		
		viewProjection.set(projection);
		viewProjection.postMultiply(viewTransform);
		viewProjection.get(tempMatrix);

		// Left 
	    frustumPlanes[0] = tempMatrix[12] + tempMatrix[0];
	    frustumPlanes[1] = tempMatrix[13] + tempMatrix[1];
	    frustumPlanes[2] = tempMatrix[14] + tempMatrix[2];
	    frustumPlanes[3] = tempMatrix[15] + tempMatrix[3];

	    // Right 
	    frustumPlanes[4] = tempMatrix[12] - tempMatrix[0];
	    frustumPlanes[5] = tempMatrix[13] - tempMatrix[1];
	    frustumPlanes[6] = tempMatrix[14] - tempMatrix[2];
	    frustumPlanes[7] = tempMatrix[15] - tempMatrix[3];

	    // Near 
	    frustumPlanes[8] = tempMatrix[12] + tempMatrix[8];
	    frustumPlanes[9] = tempMatrix[13] + tempMatrix[9];
	    frustumPlanes[10] = tempMatrix[14] + tempMatrix[10];
	    frustumPlanes[11] = tempMatrix[15] + tempMatrix[11];

	    // Far 
	    frustumPlanes[20] = tempMatrix[12] - tempMatrix[8];
	    frustumPlanes[21] = tempMatrix[13] - tempMatrix[9];
	    frustumPlanes[22] = tempMatrix[14] - tempMatrix[10];
	    frustumPlanes[23] = tempMatrix[15] - tempMatrix[11];

	    // Top 
	    frustumPlanes[12] = tempMatrix[12] - tempMatrix[4];
	    frustumPlanes[13] = tempMatrix[13] - tempMatrix[5];
	    frustumPlanes[14] = tempMatrix[14] - tempMatrix[6];
	    frustumPlanes[15] = tempMatrix[15] - tempMatrix[7];

	    // Bottom 
	    frustumPlanes[16] = tempMatrix[12] + tempMatrix[4];
	    frustumPlanes[17] = tempMatrix[13] + tempMatrix[5];
	    frustumPlanes[18] = tempMatrix[14] + tempMatrix[6];
	    frustumPlanes[19] = tempMatrix[15] + tempMatrix[7];
	}

	private static void normalize(float[] v) {
		double len = 1 / Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
		v[0] = (float)(v[0] * len);
		v[1] = (float)(v[1] * len);
		v[2] = (float)(v[2] * len);
	}

	/**
	 * out is written element by element, so it must not be either input.
	 */
	private static void cross(float[] v1, float[] v2, float[] out) {
		out[0] = v1[1]*v2[2] - v1[2]*v2[1];
		out[1] = v1[2]*v2[0] - v1[0]*v2[2];
		out[2] = v1[0]*v2[1] - v1[1]*v2[0];
	}
}
