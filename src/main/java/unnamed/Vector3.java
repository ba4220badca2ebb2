/*
 * Mutable 3-vector that adds length, cross product, normalization, angle and interpolation to the
 * component operations it inherits; lerp works through one static scratch vector shared by all
 * instances.
 */
package unnamed;

public final class Vector3 extends ReadOnlyVector3 {
   private static Vector3 scratch;

   public Vector3() {
      super(0.0F, 0.0F, 0.0F);
   }

   public Vector3(float x, float y, float z) {
      super(x, y, z);
   }

   public final float length() {
      return (float)Math.sqrt((double)(this.x * this.x + this.y * this.y + this.z * this.z));
   }

   public final float lengthSquared() {
      return this.x * this.x + this.y * this.y + this.z * this.z;
   }

   public final void cross(Vector3 first, Vector3 second) {
      // Components go to locals first, so this may be one of the arguments.
      float crossX = first.y * second.z - second.y * first.z;
      float crossY = first.z * second.x - second.z * first.x;
      float crossZ = first.x * second.y - second.x * first.y;
      this.x = crossX;
      this.y = crossY;
      this.z = crossZ;
   }

   public final void normalize() {
      float lengthSq;
      // A zero vector is left unchanged, and a vector whose squared length is within 1e-10 of 1 is
      // skipped.
      if ((lengthSq = this.x * this.x + this.y * this.y + this.z * this.z) != 0.0F && !(Math.abs(lengthSq - 1.0F) < 1.0E-10F)) {
         float inverse = 1.0F / (float)Math.sqrt((double)lengthSq);
         this.x *= inverse;
         this.y *= inverse;
         this.z *= inverse;
      }
   }

   public final float angleTo(Vector3 other) {
      float cosine;
      // Rounding can push the cosine slightly outside -1..1, where acos is undefined, so it is
      // clamped.
      if ((cosine = (this.x * other.x + this.y * other.y + this.z * other.z) / (this.length() * other.length())) < -1.0F) {
         cosine = -1.0F;
      }

      if (cosine > 1.0F) {
         cosine = 1.0F;
      }

      return MathUtils.acos(cosine);
   }

   public final void lerp(Vector3 target, float amount) {
      // amount 0 leaves this vector where it is and 1 reaches target; from (0,0,0) toward (10,0,0)
      // at 0.25 gives (2.5,0,0).
      scratch.setDifference(target, this);
      scratch.scale(amount);
      this.add(scratch);
   }

   // normalizes both arguments in place
   public static float dot(Vector3 first, Vector3 second) {
      // For nonzero inputs the result is the cosine of the angle between them: (2,0,0) and (0,3,0)
      // give 0.
      first.normalize();
      second.normalize();
      return first.x * second.x + first.y * second.y + first.z * second.z;
   }

   static {
      scratch = new Vector3();
   }
}
