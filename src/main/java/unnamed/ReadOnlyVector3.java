/*
 * Mutable float triple despite the name: every field is public, and every method writes its result
 * into this vector and returns nothing.
 */
package unnamed;

public class ReadOnlyVector3 {
   public float x;
   public float y;
   public float z;

   public ReadOnlyVector3() {
      this.x = this.y = this.z = 0.0F;
   }

   public ReadOnlyVector3(float x, float y, float z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public final void set(float x, float y, float z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public final void set(ReadOnlyVector3 other) {
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
   }

   // components given in 16.16 fixed point
   public final void setFromFixed(int fixedX, int fixedY, int fixedZ) {
      // 65536 maps to 1.0 and 32768 maps to 0.5.
      this.x = (float)fixedX * 1.0F / 65536.0F;
      this.y = (float)fixedY * 1.0F / 65536.0F;
      this.z = (float)fixedZ * 1.0F / 65536.0F;
   }

   public final void setSum(ReadOnlyVector3 first, ReadOnlyVector3 second) {
      // Each component reads only the same component of the inputs, so this may also be first or
      // second; the same holds for setDifference.
      this.x = first.x + second.x;
      this.y = first.y + second.y;
      this.z = first.z + second.z;
   }

   public final void add(ReadOnlyVector3 other) {
      this.x += other.x;
      this.y += other.y;
      this.z += other.z;
   }

   public final void setDifference(ReadOnlyVector3 first, ReadOnlyVector3 second) {
      this.x = first.x - second.x;
      this.y = first.y - second.y;
      this.z = first.z - second.z;
   }

   public final void subtract(ReadOnlyVector3 other) {
      this.x -= other.x;
      this.y -= other.y;
      this.z -= other.z;
   }

   public final void negate() {
      this.x = -this.x;
      this.y = -this.y;
      this.z = -this.z;
   }

   /**
    * The factor comes first; other is left unchanged unless it is this vector.
    */
   public final void setScaled(float factor, ReadOnlyVector3 other) {
      this.x = factor * other.x;
      this.y = factor * other.y;
      this.z = factor * other.z;
   }

   public final void scale(float factor) {
      this.x *= factor;
      this.y *= factor;
      this.z *= factor;
   }
}
