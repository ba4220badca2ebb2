/*
 * Abstract race vehicle. It holds the physics body, the 3D model with cached body and wheel parts,
 * a shadow quad and the wheel animation state. load must run before updateWheels, since it caches
 * the wheel objects and computes wheelScale. Subclasses provide physics, reset and controls. The
 * static scratch vectors, matrix and quaternions are shared by every instance.
 */
package com.dorrenix.snowrallycommon;

import unnamed.Group3D;
import unnamed.TextureRenderer;
import unnamed.Material2;
import unnamed.Quad3D;
import unnamed.Object3D;
import unnamed.Bitmap2;
import unnamed.Vector3;
import unnamed.Matrix4;
import unnamed.Quaternion;
import unnamed.RigidBody;
import unnamed.AxisAngle;
import unnamed.GlUtil;

/**
 * A moving vehicle.
 */
public abstract class Vehicle
{
	public Vehicle()
	{
		controls = new RigidBody();
		new Vector3();
		new Vector3();
		
		wheelSpin = new Matrix4();

		steerValue = 0;
		wheelRotation = 0;
		distance = 0;
		
		isActive = false;
		isPlayer = false;
		hasFinished = false;

	}

	/**
	 * Only drops the references to the model, shadow and body.
	 */
	public final void clearModels()
	{
		model = null;
		shadow = null;
		controls = null;
	}
	
	public final void load(BaseScreen canvas, 
			String path, 
			String modelName, 
			float scale,
			int graphicsEngineType)
	{
		// Load the model
		model = canvas.tasks.acquire(path, modelName + ".3DS",
				2.4f, canvas.effects);
		model.owner = this;
		model.blendMode = 0;
		canvas.renderConfig.add(modelName, model); 

		// Cache contained objects and materials for easy access
		model.removeObject("dummy");
		bodyPart = model.getObject("body");
		frontLeftWheel = model.getObject("flwheel");
		frontRightWheel = model.getObject("frwheel");
		rearLeftWheel = model.getObject("rlwheel");
		rearRightWheel = model.getObject("rrwheel");
		
		bodyMaterial = model.getMaterial("body");
		wheelMaterial = model.getMaterial("wheel");
		bodyMaterial.diffuseMap = canvas.effects.load(path,
				modelName + ".jpg", true);
		Bitmap2 tex = canvas.effects.load(path,
				"common/wheel.gif", true);
		
		wheelMaterial.diffuseMap = tex;
		wheelMaterial.activeMap = tex;
		wheelMaterial.frame = wheelMaterial.diffuseMap.frame.transparentColor;
		wheelMaterial.mapLoaded = true;

		model.setVisible(true);
		model.setFrame(graphicsEngineType);
		if (graphicsEngineType > 0)
		{
			if (graphicsEngineType == 1)
			{
				TextureRenderer.applyNodeAlpha(model);
			}
			else
			{
				GlUtil.drawElements(model);		
			}
			model.update();
		}

		// store important parameters
		halfWidth = bodyPart.extent.x;
		halfLength = bodyPart.extent.y;
		halfHeight = bodyPart.extent.z;
		rideHeight = halfLength * 0.6f;
		wheelScale = 1.0f / (frontLeftWheel.extent.y * 0.5f);
		
		Bitmap2 shadowTexture = canvas.effects.load(path, "common/shadow.gif", true);
		
    // The quad size is truncated to ints, so a halfWidth of 1.5 gives 90.
    shadow = new Quad3D(0.01f, (int)(halfWidth * 60), (int)(halfHeight * 55),
        1, null, shadowTexture); 
		shadow.blendMode = 0;
		
		// Engine type 1 takes the depth offset as a 16.16 fixed-point value, and 65536 is 1.0; other
		// engines take a float.
		if (graphicsEngineType == 1)
			shadow.setDepthOffset(65536);
		else
			shadow.setDepthOffset(0.01f);
			
		shadow.enablePerspectiveCorrection(true);
		Material2 mat = ((Quad3D) shadow).getQuadMaterial();
		mat.color = 0;
		mat.textured = true;
		canvas.renderConfig.add("shadow", shadow);
	}
	
	/**
	 * Rotation accumulates forwardSpeed * dt * wheelScale, so a speed of 10, dt of 0.05 and
	 * wheelScale of 2.5 add 1.25. The rear right wheel copies the rear left transform, and neither
	 * wheel steers.
	 */
	public final void updateWheels(float dt)
	{
		// Front wheels turn in proportion to the steer value
		float wheelRatio = steerValue * 0.3f;

		// flip flop direction automatically when reversing
		if (controls.forwardSpeed < 0) 
		{
			wheelRatio = -wheelRatio;
		}
		
		wheelRotation += controls.forwardSpeed * dt * wheelScale;
		wheelSpin.makeRotationX(wheelRotation);
		
		placeWheel(frontLeftWheel, wheelRatio);
		placeWheel(frontRightWheel, wheelRatio);
		placeWheel(rearLeftWheel, 0);
		rearRightWheel.transform.set(rearLeftWheel.transform);
	}
	
	/** Calculates and sets wheel's transform. */
	private void placeWheel(Object3D wheel, float turnDegree)
	{
		Matrix4 transform = wheel.transform;
		
		Vector3 center = wheel.center;
		float cx = center.x;
		float cy = center.y;
		float cz = center.z;
		
		transform.makeTranslation(cx, cy, cz);
		if (turnDegree != 0)
		{
			mtx.makeRotationY(turnDegree);
			transform.multiply(mtx);
		}
		transform.multiply(wheelSpin);
		mtx.makeTranslation(-cx, -cy, -cz);
		transform.multiply(mtx);

		if (controls.onGround)
		{
			transform.m13 -= (halfLength * 0.03f);
		}
	}

	// variables
	public int team;
	public boolean isPlayer;
	public boolean autopilot;
	public boolean isActive;
	public boolean hasFinished;

	public float topSpeed;
	public int cellRow;
	
	/** Physics body state. */
	public RigidBody controls;
	/** The length from the front bumper to rear. */
	public float halfLength;  
	/** The width from the left bumper to right. */
	private float halfWidth;   
	/** The height from bottom to rooftop. */
	public float halfHeight;  
	public float rideHeight;

	public float steerValue;
	public float distance;
	
	public Group3D model;
	public Group3D shadow;
	
	/** Converts travelled distance to wheel rotation. */
	private float wheelScale;  
	/** Tires' relative elapsed rotation in radian. */
	private float wheelRotation;
	private Matrix4 wheelSpin;

	private Object3D bodyPart;

	private Object3D frontLeftWheel;
	private Object3D frontRightWheel;
	private Object3D rearLeftWheel;
	private Object3D rearRightWheel;			

	private Material2 bodyMaterial;
	private Material2 wheelMaterial;
	
	public int pathIndex;

	public int cellCol;
	public int pointCount;
	public int pointIndex;
	
	// abstract stuff
	public abstract void updatePhysics(float dt);
	public abstract void reset();
	public abstract void steer(int type, float angleOrAmount);
	public abstract void accelerate(float ratio);
	public abstract void applyBrake(float ratio);
	
	/**
	 * These scratch objects are static and shared by every Vehicle, as placeWheel's use of mtx
	 * shows.
	 */
	protected static Vector3 vec = new Vector3();
	protected static Vector3 vec2 = new Vector3();
	protected static Matrix4 mtx = new Matrix4();
	protected static Quaternion quat;
	protected static Quaternion quat2;

	static
	{
		new Matrix4();
		quat = new Quaternion();
		quat2 = new Quaternion();
		new AxisAngle();
	}
}
