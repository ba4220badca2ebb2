/*
 * Camera base that holds eye, look-at and up vectors and builds view and projection matrices from
 * them lazily. Each setter marks both matrices dirty, and each getter rebuilds its matrix only
 * when dirty. setMode attaches a target matrix with a direction, follow distance, speed and
 * offset. update(delta) then moves eye, look-at and up after that target in the way the mode
 * selects, from fixed tethers to smoothed chasing. The four static scratch vectors are shared by
 * every instance, so update calls must not overlap across threads.
 */
package unnamed;

public abstract class Node {
   public Vector3 eye;
   public Vector3 lookAt;
   private Vector3 up;
   public int viewX;
   public int viewY;
   public int viewWidth;
   public int viewHeight;
   public int pixelsPerUnit;
   public float zoom;
   public float followDistance;
   public float smoothing;
   public float rotationSpeed;
   private float baseSpeed;
   private float speedFactor;
   /**
    * Direction given to setMode, normalized unless the mode is -1, where it is used as a raw
    * offset from the target.
    */
   private Vector3 anchor;
   private Vector3 offset;
   /**
    * Set by every change to eye, lookAt or up, and cleared when the matching getter rebuilds.
    */
   private boolean projectionDirty;
   private boolean viewDirty;
   private Matrix4 projection;
   private Matrix4 view;
   /**
    * The followed target; it is null in mode -2 and before the first setMode, and in both cases
    * update does nothing.
    */
   private Matrix4 sceneMatrix;
   private int mode;
   private static Vector3 scratch;
   private static Vector3 scratchB;
   private static Vector3 scratchC;
   private static Vector3 scratchD;
   public RenderConfig world;
   public int width;
   public int height;
   public int minDimension;
   /** width / height in 22.10 fixed point */
   public int lodScale;

   /**
    * After this, any call that reads eye, lookAt or up throws NullPointerException.
    */
   public void dispose() {
      this.world = null;
      this.eye = null;
      this.lookAt = null;
      this.up = null;
      this.anchor = null;
      this.offset = null;
      this.projection = null;
      this.sceneMatrix = null;
   }

   public abstract void setPerspective(float fov, float near, float far);

   /**
    * Types 100 and -100 hand back current unchanged, types 0 to 2 build a new camera, and any
    * other type returns null.
    */
   public static Node create(int type, RenderConfig world, int width, int height, float fieldOfView, float nearPlane, float farPlane, int flags, Node current) {
      Node created = null;
      switch(type) {
      case -100:
      case 100:
         created = current;
         break;
      case 0:
         created = new Camera2(world, width, height, 0, 45.0F, 1.0F, 10000.0F);
         break;
      case 1:
         created = new CameraModeOne(world, width, height, 0, 45.0F, 1.0F, 10000.0F);
         break;
      case 2:
         created = new PerspectiveCamera(world, width, height, 0, 45.0F, 1.0F, 10000.0F);
      }

      return created;
   }

   /**
    * Starts ten units back on the negative z axis, looking at the origin with +Y up. Both dirty
    * flags start true, so the first getter builds its matrix.
    */
   protected Node(RenderConfig world, int mode) {
      this.eye = new Vector3();
      this.lookAt = new Vector3();
      this.up = new Vector3();
      this.anchor = new Vector3();
      this.offset = new Vector3();
      this.projection = new Matrix4();
      this.view = new Matrix4();
      this.world = world;
      this.eye.set(0.0F, 0.0F, -10.0F);
      this.lookAt.set(0.0F, 0.0F, 0.0F);
      this.up.set(0.0F, 1.0F, 0.0F);
      this.projectionDirty = true;
      this.viewDirty = true;
      this.followDistance = 10.0F;
      this.speedFactor = 0.0F;
      this.mode = mode;
   }

   public final int getScale() {
      // Half the height is put in 22.10 fixed point and divided by pixelsPerUnit: height 480 and
      // pixelsPerUnit 240 give 1024, that is 1.0. A pixelsPerUnit of 0 throws ArithmeticException.
      return (this.height >> 1 << 10) / this.pixelsPerUnit;
   }

   public final Matrix4 getView() {
      // The same matrix object is returned every time, so holders of it see later rebuilds.
      if (this.viewDirty) {
         this.view.setLookAt(this.eye, this.lookAt, this.up, false);
         this.viewDirty = false;
      }

      return this.view;
   }

   public final Matrix4 getProjection() {
      if (this.projectionDirty) {
         this.projection.setLookAt(this.eye, this.lookAt, this.up, true);
         this.projectionDirty = false;
      }

      return this.projection;
   }

   public final void setEye(Vector3 position) {
      // Components are copied, so the caller may pass a scratch vector and then reuse it.
      this.eye.x = position.x;
      this.eye.y = position.y;
      this.eye.z = position.z;
      this.projectionDirty = true;
      this.viewDirty = true;
   }

   private void setLookAt(Vector3 target) {
      this.lookAt.x = target.x;
      this.lookAt.y = target.y;
      this.lookAt.z = target.z;
      this.projectionDirty = true;
      this.viewDirty = true;
   }

   private void resetUp() {
      // Marks the matrices dirty only when up actually changes, so modes that call this on every
      // update do not force a rebuild.
      if (this.up.x != 0.0F || this.up.y != 1.0F || this.up.z != 0.0F) {
         this.up.x = 0.0F;
         this.up.y = 1.0F;
         this.up.z = 0.0F;
         this.up.normalize();
         this.projectionDirty = true;
         this.viewDirty = true;
      }
   }

   private void setUp(Vector3 direction) {
      this.up.x = direction.x;
      this.up.y = direction.y;
      this.up.z = direction.z;
      this.up.normalize();
      this.projectionDirty = true;
      this.viewDirty = true;
   }

   private void followTarget() {
      // Places the eye followDistance back along anchor in the target's space and resets up to +Y;
      // a distance of 0 leaves the camera as it is. sceneMatrix must be set.
      if (this.followDistance != 0.0F) {
         scratch.set(this.anchor);
         scratch.scale(-this.followDistance);
         this.sceneMatrix.transformPoint(scratch);
         this.setEye(scratch);
         scratch.set(0.0F, 1.0F, 0.0F);
         this.setUp(scratch);
      }
   }

   public final void setMode(int mode, Matrix4 target, float distance, float speed, Vector3 direction) {
      this.setMode(mode, target, distance, speed, direction, (Vector3)null);
   }

   public final void setMode(int mode, Matrix4 target, float distance, float speed, Vector3 direction, Vector3 targetOffset) {
      this.mode = mode;
      // Mode -2 only detaches the target; the other follow settings keep their values.
      if (this.mode == -2) {
         this.sceneMatrix = null;
      } else {
         this.sceneMatrix = target;
         this.followDistance = distance;
         // baseSpeed keeps the speed as the base from which modes 5 to 7 lower speedFactor.
         this.speedFactor = this.baseSpeed = speed;
         if (mode != -1) {
            // direction is normalized in place, so the caller's vector changes; it must be
            // non-null for every mode other than -2.
            direction.normalize();
         }

         this.anchor.set(direction);
         if (targetOffset != null) {
            this.offset.set(targetOffset);
         } else {
            this.offset.set(0.0F, 0.0F, 0.0F);
         }

         // Mode 0 snaps the eye into place at once, rather than waiting for the target to move
         // away.
         if (this.mode == 0) {
            this.followTarget();
         }

      }
   }

   public final void update(float delta) {
      if (this.mode != -2 && this.sceneMatrix != null) {
         // Modes not listed below leave the camera as it is.
         switch(this.mode) {
         case -1:
            // Mode -1 only aims: the look-at becomes target position plus anchor plus offset, and
            // the eye does not move.
            this.sceneMatrix.getTranslation(scratch);
            scratch.add(this.anchor);
            scratchD.setSum(scratch, this.offset);
            this.setLookAt(scratchD);
            return;
         case 0:
            this.sceneMatrix.getTranslation(scratch);
            scratchD.setSum(scratch, this.offset);
            this.setLookAt(scratchD);
            // scratch now points from the eye to the target position without offset. With
            // followDistance 10, a target 12 units away gives 144 > 100 and the eye is moved;
            // nearer targets leave it alone.
            scratch.subtract(this.eye);
            if (!(scratch.lengthSquared() > this.followDistance * this.followDistance)) {
               return;
            }

            this.followTarget();
            return;
         case 1:
         case 2:
         case 3:
            this.sceneMatrix.getTranslation(scratch);
            scratchD.setSum(scratch, this.offset);
            this.setLookAt(scratchD);
            // Modes 1 to 3 place the eye at followDistance from the target, along anchor as the
            // target's matrix turns it.
            scratchB.set(this.anchor);
            this.sceneMatrix.transformVector(scratchB);
            // Mode 2 keeps only the turned vertical part plus a small negative z. Modes 1 and 3
            // restore anchor's own height, so only the horizontal direction turns.
            if (this.mode == 2) {
               scratchB.x = 0.0F;
               scratchB.z = -0.001F;
            } else {
               scratchB.y = this.anchor.y;
            }

            // A near-zero direction is not normalized, and the eye then sits at the target
            // position.
            if (scratchB.lengthSquared() > 1.0E-18F) {
               scratchB.normalize();
               scratchB.scale(this.followDistance);
               scratch.add(scratchB);
            }

            this.setEye(scratch);
            this.resetUp();
            return;
         case 4:
            scratch.setScaled(this.followDistance, this.anchor);
            this.sceneMatrix.transformPoint(scratch);
            this.setEye(scratch);
            float extent;
            // The look-at lies further along anchor, at a third of the eye's summed absolute
            // coordinates but never under 10: an eye at (3, 6, 0) gives 3, which is raised to 10.
            if ((extent = 0.33333F * (Math.abs(scratch.x) + Math.abs(scratch.y) + Math.abs(scratch.z))) < 10.0F) {
               extent = 10.0F;
            }

            scratch.setScaled(extent, this.anchor);
            this.sceneMatrix.transformPoint(scratch);
            this.setLookAt(scratch);
            scratch.set(0.0F, 1.0F, 0.0F);
            this.sceneMatrix.transformVector(scratch);
            this.setUp(scratch);
            break;
         case 5:
         case 6:
         case 7:
            // speedFactor stays within 0..100, so blend runs from 1 at speed 0 down to 0 at speed
            // 100. At speed 20 the eye covers 80% of the gap to its goal each call.
            float blend = 1.0F - this.speedFactor * 0.01F;
            this.sceneMatrix.getTranslation(scratch);
            scratchD.setSum(scratch, this.offset);
            this.setLookAt(scratchD);
            scratch.set(this.anchor);
            scratch.scale(this.followDistance);
            // Mode 7 places the goal at anchor times followDistance from the look-at point without
            // turning it; modes 5 and 6 turn it with the target's matrix.
            if (this.mode == 7) {
               scratch.add(this.lookAt);
            } else {
               this.sceneMatrix.transformPoint(scratch);
            }

            scratchB.set(this.eye);
            scratchB.lerp(scratch, blend);
            this.setEye(scratchB);
            scratchC.setDifference(this.eye, this.lookAt);
            float distanceSq = this.followDistance * this.followDistance;
            // stretch grows as the eye falls behind. With followDistance 10, a squared gap of 150
            // and delta 1, it is 0.5, so a base speed of 20 drops to 19.5; this raises blend and
            // lets the eye catch up faster.
            float stretch = (scratchC.lengthSquared() - distanceSq) / distanceSq * delta;
            this.speedFactor = this.baseSpeed - stretch;
            this.speedFactor = MathUtils.clamp(this.speedFactor, 0.0F, 100.0F);
            if (this.mode == 6) {
               scratch.set(0.0F, 1.0F, 0.0F);
               this.sceneMatrix.transformVector(scratch);
               // Mode 6 takes the target's +Y and moves it back toward the current up by 1 -
               // blend, so up turns at the same rate as the eye; modes 5 and 7 reset it to +Y.
               scratch.lerp(this.up, 1.0F - blend);
               this.setUp(scratch);
            } else {
               this.resetUp();
            }

            return;
         }

      }
   }

   static {
      scratch = new Vector3();
      scratchB = new Vector3();
      scratchC = new Vector3();
      scratchD = new Vector3();
   }
}
